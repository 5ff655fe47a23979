#!/usr/bin/env bash
# Unpacks the Android library archives (AARs) that Maven copied, and links src/main/res with their
# res/ through Debian's aapt. The main archives' classes go to target/classes (the compile class
# path), the test archives' to target/test-aar-classes (surefire's extra class path). aapt writes
# R.java for the app and for each library package, and the resource package that Robolectric reads.
# Usage: build/aapt.sh <folder of copied archives> <build folder>
set -euo pipefail
aars=$1
out=$2
unpack() { # <archive folder> <class folder>
    for aar in "$1"/*.aar; do
        dir=${aar%.aar}
        [ -d "$dir" ] || unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
        done
    done
}
unpack "$aars/main" "$out/classes"
if [ -d "$aars/test" ]; then unpack "$aars/test" "$out/test-aar-classes"; fi
args=()
packages=()
for dir in "$aars"/main/*/; do
    if [ -d "$dir/res" ]; then args+=(-S "$dir/res"); fi
    if [ -d "$dir/assets" ]; then args+=(-A "$dir/assets"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
mkdir -p "$out/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -J "$out/generated-sources/r" \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${args[@]}" \
    --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$out/resources.ap_"
