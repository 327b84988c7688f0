#!/usr/bin/env bash
# Unpacks the support library AARs (classes into target/classes), runs aapt once over the app's
# and the AARs' resources (R sources and target/resources.ap_), and writes Robolectric's
# test_config.properties.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target="$base/target"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aar-unpacked"
res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar-unpacked/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
  fi
  if [ -f "$dir/classes.jar" ]; then
    unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
  fi
  if [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
assets=()
if [ -d "$base/src/main/assets" ]; then
  assets=(-A "$base/src/main/assets")
fi
aapt package -f -m -J "$target/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -F "$target/resources.ap_"
{
  echo "android_resource_apk=$target/resources.ap_"
  echo "android_merged_manifest=$base/src/main/AndroidManifest.xml"
  echo "android_custom_package=com.mivorio.musik.instrumental"
  if [ -d "$base/src/main/assets" ]; then echo "android_merged_assets=$base/src/main/assets"; fi
} > "$target/test-classes/com/android/tools/test_config.properties"
