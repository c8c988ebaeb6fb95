#!/usr/bin/env bash
# Maven's generate-sources step: explodes the AARs that Maven copied into target/aars (and
# target/test-aars), puts their classes on the class paths, and has Debian's aapt compile
# src/main/res with every AAR's res into the R sources and the resource package that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
res_args=() packages=()

# explode AAR CLASSES_DIR: unpacks the AAR and its jars into CLASSES_DIR, sets $exploded
explode() {
  exploded=$target/exploded/$(basename "$1" .aar)
  rm -rf "$exploded" && mkdir -p "$exploded" "$2"
  (cd "$exploded" && jar xf "$1")
  for jar in "$exploded"/classes.jar "$exploded"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$2" && jar xf "$jar")
  done
  return 0
}

for aar in "$target"/aars/*.aar; do
  explode "$aar" "$target/classes"
  [ -n "$(ls -A "$exploded/res" 2>/dev/null)" ] || continue
  # aapt 1 takes neither <id name=".."/> nor format= on android: attrs in declare-styleable
  find "$exploded/res" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name=#<item type="id" name=#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
    -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
  res_args+=(-S "$exploded/res")
  packages+=("$(grep -o 'package="[^"]*"' "$exploded/AndroidManifest.xml" | cut -d'"' -f2)")
done
for aar in "$target"/test-aars/*.aar; do
  [ -f "$aar" ] && explode "$aar" "$target/test-classes"
done

mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$extra"

mkdir -p "$target/test-classes/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$target/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
  > "$target/test-classes/com/android/tools/test_config.properties"
