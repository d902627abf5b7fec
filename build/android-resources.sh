#!/usr/bin/env bash
# Unpacks the AAR dependencies, links the app's and the libraries' resources with aapt v1 (making
# each package's R), and writes Robolectric's test_config.properties.
# Usage: android-resources.sh <project dir> <target dir> <framework-res.apk>
set -euo pipefail
base=$1 target=$2 framework=$3

# aapt v1 rejects a few newer resource forms: rewrite them in copies.
patch_res() {
  find "$1" -name '*.xml' -print0 | xargs -0 -r perl -pi -e '
    s/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
    s/(<attr\b[^>]*name="android:[^"]*"[^>]*?)\s+format="[^"]*"/$1/g;
    s/(<attr\b[^>]*?)\s+format="[^"]*"([^>]*name="android:)/$1$2/g;
    s/"\@id\//"\@+id\//g if $ARGV =~ m{/layout[^/]*/};'
}

rm -rf "$target/aar-exploded" "$target/aar-classes" "$target/aar-res" "$target/app-res" "$target/assets"
mkdir -p "$target/aar-classes/main" "$target/aar-classes/test" "$target/aar-res" "$target/assets" \
  "$target/generated-sources/r" "$target/test-classes/com/android/tools"

packages=() res_args=()
for scope in main test; do
  for aar in "$target/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir="$target/aar-exploded/$scope/$name"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$target/aar-classes/$scope"
    done
    [ "$scope" = main ] || continue
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      cp -r "$dir/res" "$target/aar-res/$name"
      patch_res "$target/aar-res/$name"
      res_args+=(-S "$target/aar-res/$name")
    fi
    [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$target/assets/"
  done
done

cp -r "$base/src/main/res" "$target/app-res"
patch_res "$target/app-res"
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$target/assets/"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$target/app-res" "${res_args[@]}" -A "$target/assets" -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_custom_package=com.elbelix.app
PROPS
