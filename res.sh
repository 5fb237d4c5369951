#!/bin/sh
# Run by Maven before compiling: unpacks the AARs, links resources with aapt (fixing what it can't
# read) and gathers the sources in target/src, the pom's source folder.
set -e
[ -d node_modules ] || npm ci
mvn -q dependency:copy-dependencies -DincludeTypes=aar -DoutputDirectory=target/aar
cap=node_modules/@capacitor/android/capacitor/src/main
mkdir -p target/src/r
ln -sfn ../../src/main/java target/src/app
ln -sfn ../../$cap/java target/src/capacitor
for aar in target/aar/*.aar; do
    unzip -qo "$aar" -d "${aar%.aar}"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${aar%.aar}/AndroidManifest.xml")"
done
for jar in target/aar/*/classes.jar; do unzip -qo "$jar" -d target/classes; done
sed -i 's/<id name=/<item type="id" name=/; /android:lStar/d' target/aar/*/res/values/*.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $(printf ' -S %s' src/main/res $cap/res target/aar/*/res) \
    -A src/main/assets -A $cap/assets -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ \
    -J target/src/r --custom-package com.getcapacitor.android --extra-packages "${pkgs#:}"
