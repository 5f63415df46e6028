#!/bin/bash
# Maven puts no AAR on a class path and compiles no Android resources, so this step, run in
# generate-sources after the AARs are copied to target/aar, does both: it unpacks each AAR, puts
# the classes of its classes.jar into target/classes, and runs Debian's aapt once over the app's,
# Capacitor's and every AAR's resources. That writes the R classes of Capacitor and of each AAR
# (the app keeps its own R.java, whose ids res/values/public.xml pins) and target/resources.ap_,
# the resource package that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
cap=node_modules/@capacitor/android/capacitor/src/main
out=target/aar-unpacked
rm -rf "$out" target/generated-sources/r
mkdir -p "$out" target/classes target/generated-sources/r
res=(-S src/main/res -S "$cap/res")
packages=
for aar in target/aar/*.aar; do
    dir="$out/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d target/classes
    fi
    if [ -d "$dir/res" ]; then
        # Debian's aapt reads <item type="id" .../> but not the newer <id .../> form.
        find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -f "$dir/R.txt" ]; then
        packages+=":$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    fi
done
# Debian's framework-res (API 29) lacks android:dataExtractionRules (API 31); aapt gets the manifest
# without it, while Robolectric reads the whole src/main/AndroidManifest.xml.
sed '/android:dataExtractionRules/d' src/main/AndroidManifest.xml > target/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M target/AndroidManifest.xml "${res[@]}" -A "$cap/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --custom-package com.getcapacitor.android --extra-packages "${packages#:}" \
    -J target/generated-sources/r -F target/resources.ap_
