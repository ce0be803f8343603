#!/bin/bash
# Run by Maven before compiling: unpacks the androidx and Cordova AARs (their classes into
# target/classes), links all resources with Debian's aapt into target/app.apk, generates the
# library R classes into target/gen and points Robolectric at the manifest and the apk.
set -e
cd "$(dirname "$0")"
[ -d node_modules ] || npm ci
cap=node_modules/@capacitor/android/capacitor/src/main
t=$PWD/target
rm -rf "$t/aar-res" "$t/gen"
mkdir -p "$t/classes" "$t/gen" "$t/test-classes/com/android/tools"
res=() packages=()
for aar in "$t"/aar/*.aar; do
  d=$t/aar-res/$(basename "$aar" .aar)
  mkdir -p "$d"
  (cd "$d" && jar xf "$aar")
  (cd "$t/classes" && jar xf "$d/classes.jar")
  if [ -d "$d/res/values" ]; then
    # aapt v1 reads neither aapt2's <id name="x"/> nor android:lStar, which API 29 lacks.
    sed -i -e 's|<id name="\([^"]*\)" */>|<item name="\1" type="id"/>|g' -e '/android:lStar/d' "$d"/res/values*/*.xml
    res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -S src/main/res -S "$cap/res" "${res[@]}" -A src/main/assets -A "$cap/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/app.apk" -J "$t/gen" \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")"
# androidx.core reads ColorStateListItem_android_lStar: the same index as the app's lStar.
sed -i 's/^\(.*int ColorStateListItem_\)\(lStar = .*\)$/&\n\1android_\2/' $(grep -rl 'ColorStateListItem_lStar =' "$t/gen")
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$t/app.apk" > "$t/test-classes/com/android/tools/test_config.properties"
