#!/usr/bin/env bash
# Android's part of the build, run by Maven in generate-sources:
# - expands the classes of the AAR libraries onto the class paths (target/classes, target/test-classes),
# - links src/main/res with the libraries' resources into R (aapt2) and the resource apk Robolectric reads,
# - turns src/main/aidl into Java (aidl).
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "${1:-$base/target}"; target=$(cd "${1:-$base/target}" && pwd)
gen=$target/generated-sources/android
work=$target/android
mkdir -p "$gen" "$work/res" "$target/classes" "$target/test-classes/com/android/tools"

expand() { # aar dir, classes dir
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$work/aar/$name
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
      done
    fi
  done
}
expand "$target/aars/main" "$target/classes"
expand "$target/aars/test" "$target/test-classes"

# Debian's framework-res.apk (API 29) lacks android:attr/lStar, which androidx.core's resources use: the
# framework resources of android-all 14 (copied by Maven, never on a class path) are zipped into an apk.
framework=$work/framework.apk
if [ ! -f "$framework" ]; then
  rm -rf "$work/framework" && mkdir -p "$work/framework"
  unzip -q -o "$work/framework.jar" AndroidManifest.xml resources.arsc 'res/*' -d "$work/framework"
  (cd "$work/framework" && zip -q -r -0 "$framework" .)
fi
resources=()
packages=()
for dir in "$work"/aar/*/; do
  name=$(basename "$dir")
  [ -f "$target/aars/main/$name.aar" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    [ -f "$work/res/$name.zip" ] || aapt2 compile --dir "$dir/res" -o "$work/res/$name.zip"
    resources+=(-R "$work/res/$name.zip")
    packages+=("$pkg")
  fi
done
aapt2 compile --dir "$base/src/main/res" -o "$work/res/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I "$framework" --manifest "$base/src/main/AndroidManifest.xml" --auto-add-overlay \
  "${resources[@]}" -R "$work/res/app.zip" ${extra:+--extra-packages "$extra"} \
  --java "$gen" -o "$work/resources.apk"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$work/resources.apk
android_custom_package=cc.relive.reliveapp
EOF

find "$base/src/main/aidl" -name '*.aidl' -print0 |
  xargs -0 -r -n 1 aidl --lang=java -I "$base/src/main/aidl" -o "$gen"
