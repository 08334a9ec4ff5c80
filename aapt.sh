#!/usr/bin/env bash
# Unpacks the AARs in target/aars into target/classes and links the app's, Capacitor's and the AARs'
# resources and assets with Debian's aapt into target/santral.ap_, with R for each library package.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
cd target
rm -rf aar assets generated-sources/r; mkdir -p aar assets classes generated-sources/r
res=() pkgs=()
for f in aars/*.aar; do
  d=aar/$(basename "$f" .aar); mkdir -p "$d"; unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'
  [ -d "$d/res" ] || continue
  # aapt1 rejects <id name=...>; it takes the same entry as <item type="id">.
  [ -f "$d/res/values/values.xml" ] && sed -i 's/<id name=/<item type="id" name=/' "$d/res/values/values.xml"
  res+=(-S "$d/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
cp -r ../src/main/assets/. ../$cap/assets/. assets/
aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res -S ../$cap/res "${res[@]}" \
  -A assets -F santral.ap_ -m -J generated-sources/r --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
