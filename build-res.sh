#!/usr/bin/env bash
# Unpacks the support library AARs that Maven copied to target/aar, puts their classes into
# target/classes (androidx.test's into target/aar-test), and links their res/ with the app's
# resources in one aapt run: R into target/generated-sources/r, the resource package and
# test_config.properties (which Robolectric reads) into target/.
set -euo pipefail
cd "$(dirname "$0")"
T=$(realpath -m "${1:-target}")
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/aar-test" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res=() pkgs=()
for aar in "$T"/aar/*.aar; do
    d=$T/aar-x/$(basename "$aar" .aar)
    if [ ! -d "$d" ]; then
        mkdir -p "$d" && (cd "$d" && jar xf "$aar")
    fi
    out="$T/classes"
    case "$aar" in *androidx.test*) out="$T/aar-test" ;; esac
    [ -f "$d/classes.jar" ] && (cd "$out" && jar xf "$d/classes.jar" && rm -rf META-INF)
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
    -I $FRAMEWORK -J "$T/generated-sources/r" -F "$T/resources.ap_" \
    --extra-packages "$extra"
root=$(pwd)
cat > "$T"/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.tsc.passconnect
PROPS
