#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the Android libraries that the pom copied to
# target/aar, compiles the app's, Capacitor's and the libraries' resources with Debian's aapt into
# the apk that Robolectric loads, and writes the libraries' R classes.
set -euo pipefail
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/res-libs $t/assets $t/gen && mkdir -p $t/classes $t/res-libs $t/assets $t/gen
res=()
pkgs=
for f in $t/aar/*; do
  n=$(basename "${f%.*}")
  case "$f" in
    *.jar) unzip -qo "$f" -d $t/classes ;;
    *.aar)
      d=$t/res-libs/$n
      unzip -qo "$f" -d "$d"
      [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
      if [ -d "$d/res" ]; then
        # aapt v1 with the API 29 framework knows neither aapt2's <id name=".."/> nor API 31's
        # attributes: android:lStar becomes a local attr, splash-screen's values-v31 is dropped.
        rm -rf "$d/res/values-v31"
        find "$d/res" -path '*values*' -name '*.xml' -exec sed -i \
          -e 's/<id name=/<item type="id" name=/g' \
          -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' {} +
        res+=(-S "$d/res")
        pkgs+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
      fi ;;
  esac
done
cp -r $cap/assets/. src/main/assets/. $t/assets/
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S $cap/res "${res[@]}" -A $t/assets -F $t/app.apk -J $t/gen \
  --custom-package com.getcapacitor.android --extra-packages "${pkgs#:}"
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.apk
android_custom_package=ru.cydaren.app
PROPS
