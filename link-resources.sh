#!/usr/bin/env bash
# Run by Maven: installs the npm packages and Debian's aapt when missing, unpacks the AARs' classes,
# links all resources and assets into target/resources.apk and writes the libraries' R classes.
set -eu
fw=/usr/share/android-framework-res/framework-res.apk
cap=node_modules/@capacitor/android/capacitor/src/main
[ -d node_modules ] || npm ci
[ -f $fw ] && command -v aapt >/dev/null || { apt-get update && apt-get install -y aapt android-framework-res; }
res=() pkgs=
for aar in target/aar/*.aar; do
  d=${aar%.aar}; rm -rf $d; unzip -q $aar -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d target/classes
  [ ! -d $d/res ] || res+=(-S $d/res)
  [ ! -s $d/R.txt ] || pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
mkdir -p target/generated-sources/r
sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|' target/aar/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $fw \
  -S src/main/res -S $cap/res "${res[@]}" -A src/main/assets -A $cap/assets \
  -J target/generated-sources/r --custom-package com.getcapacitor.android --extra-packages ${pkgs#:} -F target/resources.apk
