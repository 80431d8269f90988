#!/usr/bin/env bash
# Compiles src/main/res with the res/ of each unpacked AAR through Debian's aapt: writes R.java for the
# app and for every library package, the resources apk, and the test config that points Robolectric at it
# and at the manifest (whose receivers it then registers).
# The old support library's res/ stays out: AndroidX core defines the same attributes, and its R is written
# from the merged table like every other library's.
# Arguments: AAR folder, R.java folder, resources apk, test-config folder, app package, framework-res.apk
set -euo pipefail
aar_dir=$1 r_dir=$2 ap_file=$3 config_dir=$4 app_package=$5 framework=$6
cd "$(dirname "$0")/.."
res_args=(-S src/main/res)
packages=()
for lib in "$aar_dir"/*/; do
  if [ -d "$lib/res" ] && [ -n "$(ls -A "$lib/res")" ] && [[ $lib != */support-* ]]; then
    res_args+=(-S "$lib/res")
  fi
  if [ -f "$lib/AndroidManifest.xml" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
mkdir -p "$r_dir" "$config_dir/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" "${assets[@]}" \
  -I "$framework" -J "$r_dir" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$ap_file"
cat > "$config_dir/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$ap_file
android_custom_package=$app_package
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
PROPS
