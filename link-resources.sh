#!/bin/bash
# Unpacks the AARs in target/aar, puts their classes on the class path, and links their resources with
# the app's and Capacitor's into R classes and target/resources.ap_.
set -e
res=(-S src/main/res -S node_modules/@capacitor/android/capacitor/src/main/res)
for aar in target/aar/*.aar; do
 dir=${aar%.aar}
 unzip -qo "$aar" -d "$dir"
 [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d target/classes
 # This aapt reads ids only as items, and knows no android:lStar (API 31).
 [ ! -f "$dir/res/values/values.xml" ] || sed -i 's/<id name=/<item type="id" name=/g
  s/"android:lStar"/"android_lStar" format="float"/' "$dir/res/values/values.xml"
 [ ! -d "$dir/res" ] || res+=(-S "$dir/res")
 pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
 -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -F target/resources.ap_ \
 --custom-package com.getcapacitor.android --extra-packages "${pkgs#:}"
