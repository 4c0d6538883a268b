#!/usr/bin/env bash
# Runs in the build's generate-sources phase (pom.xml): puts the AARs' classes on the class path, makes the R
# classes and the resource package with aapt, and tells Robolectric where they are.
set -euo pipefail
target=$1
android_all=$2
base=$(cd "$(dirname "$0")/../.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res_args=()
packages=()
for file in "$target"/test-aar/*.aar; do
    [ -d "${file%.aar}" ] || unzip -qo "$file" -d "${file%.aar}"
done
for file in "$target"/aar/*.aar; do
    aar=${file%.aar}
    if [ ! -d "$aar" ]; then
        unzip -qo "$file" -d "$aar"
        unzip -qo "$aar/classes.jar" -d "$target/classes"
    fi
    if [ -d "$aar/res" ]; then
        res_args+=(-S "$aar/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done
# The Android API without the two int methods that clash with the app's own getUserId() and getDeviceId()
# (strip-methods.py says why); the process-classes phase deletes these copies again.
python3 "$base/src/build/strip-methods.py" "$android_all" "$target/classes" \
    'android/content/Context:getUserId:()I' 'android/content/Context:getDeviceId:()I' \
    'android/content/ContextWrapper:getUserId:()I' 'android/content/ContextWrapper:getDeviceId:()I'

# The meeting SDK's stand-in and the payment SDK read their resources through R classes of their own packages.
packages+=(us.zoom.videomeetings us.zoom.androidlib com.razorpay)
# libphonenumber-android reads its number data from its AAR's assets.
assets_args=()
[ -d "$target/aar/libphonenumber-android/assets" ] && assets_args=(-A "$target/aar/libphonenumber-android/assets")
extra=$(printf "%s\n" "${packages[@]}" | sort -u | paste -sd:)

# jQuery and MathJax, which the pages inline as raw files, come from the npm registry.
bash "$base/src/build/raw-libs.sh" "$target"

aapt package -f -m --auto-add-overlay --no-version-vectors -0 js -0 css \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" -S "$target/raw-res" "${res_args[@]}" "${assets_args[@]}" \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$extra"

# The stand-in for the native key library (every function refuses), on java.library.path in the tests.
bash "$base/stubs/native/build.sh" "$target"

# The backend stand-in's certificate for localhost, and the trust store the tests give the app.
bash "$base/stubs/backend/keys.sh" "$target"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOT
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.galridex.neeraj.reader
EOT
