#!/usr/bin/env bash
# The app's XMPP server: Debian's prosody on loopback, port 5222, virtual host "localhost", with its
# configuration and data under target/prosody. No TLS is offered and plain SASL is allowed, so
# Smack 4.0.7's SecurityMode.enabled connects without a certificate.
#   xmpp/prosody.sh start              installs prosody if needed, starts it, waits for port 5222
#   xmpp/prosody.sh register USER PASS creates an account (what the REST replacement calls)
#   xmpp/prosody.sh stop
set -euo pipefail
cd "$(dirname "$0")/.."
dir=$PWD/target/prosody
config=$dir/prosody.cfg.lua

write_config() {
    mkdir -p "$dir/data"
    cat > "$config" <<CFG
admins = { }
daemonize = false
run_as_root = true
pidfile = "$dir/prosody.pid"
data_path = "$dir/data"
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster", "saslauth", "disco", "ping" }
modules_disabled = { "s2s", "tls" }
authentication = "internal_plain"
allow_unencrypted_plain_auth = true
c2s_require_encryption = false
s2s_require_encryption = false
log = { info = "$dir/prosody.log"; error = "$dir/prosody.err" }
VirtualHost "localhost"
CFG
}

case "${1:-}" in
    start)
        if ! command -v prosody >/dev/null; then
            apt-get update -qq
            DEBIAN_FRONTEND=noninteractive apt-get install -y -qq prosody >/dev/null
        fi
        write_config
        if [ -f "$dir/prosody.pid" ] && kill -0 "$(cat "$dir/prosody.pid")" 2>/dev/null; then
            exit 0
        fi
        if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then
            echo "another XMPP server answers on port 5222; stop it first" >&2
            exit 1
        fi
        nohup prosody --config "$config" >"$dir/console.log" 2>&1 &
        for _ in $(seq 1 100); do
            if [ -f "$dir/prosody.pid" ] && (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; then
                exit 0
            fi
            sleep 0.1
        done
        echo "prosody did not start; see $dir" >&2
        exit 1
        ;;
    register)
        prosodyctl --config "$config" register "$2" localhost "$3"
        ;;
    stop)
        [ -f "$dir/prosody.pid" ] && kill "$(cat "$dir/prosody.pid")" 2>/dev/null || true
        ;;
    *)
        echo "usage: $0 start|register USER PASS|stop" >&2
        exit 2
        ;;
esac
