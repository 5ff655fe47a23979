#!/usr/bin/env bash
# The start command: brings up the XMPP server (xmpp/prosody.sh) and, inside AppLauncher, the REST
# server's replacement, then launches the app's launcher activity under Robolectric through
# AppLauncher, which follows the screens the app opens, prints their texts and writes a PNG of each
# to target/screens.
set -euo pipefail
cd "$(dirname "$0")"
xmpp/prosody.sh start
mvn -q -ntp test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
