#!/usr/bin/env bash
# Runs in generate-sources: puts the AARs' classes into target/classes, makes R for the app, its
# core package and every library with one aapt run, builds the sample .apk files the tests and the
# start install, and tells Robolectric where the app's manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar-unpacked
res=(-S src/main/res)
pkgs=asia.eldeto.appmanager.core
for aar in $T/aars/*.aar; do
  d=$T/aar-unpacked/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
    done
  fi
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I $FW \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$pkgs"
# Sample archives: one manifest built under two package names and versions.
for s in "com.example.sample 1.0" "com.example.other 2.1"; do
  set -- $s
  aapt package -f -M src/test/sample/AndroidManifest.xml -I $FW --rename-manifest-package "$1" \
    --version-name "$2" -F $T/test-classes/$1.apk
done
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=asia.eldeto.appmanager.free
PROPS
