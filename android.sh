#!/usr/bin/env bash
# The Android part of the build, run by Maven (antrun, generate-sources) as: bash android.sh <target dir>
# Unpacks the AARs that copy-dependencies put in <target>/aar, compiles the vendor AIDL of stubs/aidl
# with Debian's aidl, and packages the manifest with the app's and the libraries' resources into
# <target>/resources.apk with Debian's aapt, writing R.java for the library packages. The app's own
# R.java stays the committed one. Robolectric finds the manifest and the APK through test_config.
set -euo pipefail
t=$1
gen=$t/generated-sources
work=$t/android
rm -rf "$work" "$gen/aidl" "$gen/r"
mkdir -p "$work/res" "$gen/aidl" "$gen/r" "$t/classes" "$t/test-classes/com/android/tools"

res=(-S src/main/res)
pkgs=()
for aar in "$t"/aar/*/*.aar; do
    scope=$(basename "$(dirname "$aar")")
    name=$(basename "$aar" .aar)
    d=$work/$name
    unzip -qo "$aar" -d "$d"
    out=$t/classes
    [ "$scope" = test ] && out=$t/test-classes
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
    [ "$scope" = test ] && continue
    if [ -d "$d/res" ]; then
        # This aapt (Android 10) rejects <id name="X"/> and the API 31 attribute android:lStar.
        find "$d/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
            -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done

find stubs/aidl -name '*.aidl' -exec aidl -Istubs/aidl -o"$gen/aidl" {} \;

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$extra" -J "$gen/r" -F "$t/resources.apk"
rm "$gen/r/com/cylarex/pos/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.apk
android_custom_package=com.cylarex.pos
PROPS
