#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs' classes, links the app's resources with Debian's
# aapt into R classes and a resource APK, and points Robolectric at them.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
rm -rf "$target/aar-res" && mkdir -p "$target/aar-res"

res_args=()
packages=android.support.compat
for aar in "$target"/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  # main code's AARs go with the classes, the tests' own ones with the test classes
  if [ -e "$target/aars/main/$name.aar" ]; then out=$target/classes; else out=$target/test-classes; fi
  unzip -p "$aar" classes.jar > "$target/aar-res/classes.jar"
  (cd "$out" && unzip -o -q "$target/aar-res/classes.jar" -x 'META-INF/*' 2>/dev/null)
  # support-compat 28's resources are a subset of androidx.core's: its R comes from --extra-packages
  case "$name" in com.android.support.support-compat-*) continue;; esac
  [ -n "$(unzip -Z1 "$aar" | grep '^res/.*\.xml$')" ] || continue
  dir=$target/aar-res/$name
  unzip -o -q "$aar" 'res/*' AndroidManifest.xml -d "$dir"
  # Debian's aapt (API 29) reads neither android:lStar nor the <id name=".."/> form
  find "$dir/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
      -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
  res_args+=(-S "$dir/res")
  packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
done

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" --custom-package player.com.player.mobile --extra-packages "$packages" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=player.com.player.mobile
PROPS
