#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml). Unpacks the AARs that the dependency plugin copied:
# their classes into target/classes (test-only ones into target/test-classes), their res into
# copies that Debian's aapt v1 reads. aapt then links the app's res, Capacitor's and the AARs' into
# target/resources.ap_ and writes the R classes of Capacitor and of each AAR; the app's own R.java is
# committed, and res/values/public.xml keeps its ids. Last, Robolectric is told where all of it is.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/aar-res" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/aar-res" "$t/generated-sources/r"

res=() packages=()
for aar in "$t"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar-res/$name
    unzip -q -o "$aar" -d "$dir"
    unzip -q -o "$dir/classes.jar" -d "$t/classes"
    for jar in "$dir"/libs/*.jar; do [ -e "$jar" ] && unzip -q -o "$jar" -d "$t/classes"; done
    [ -d "$dir/res" ] || continue
    # aapt v1 knows neither folders for API 31 and later, nor <id name=.../>, nor android:lStar.
    find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[1-9]\|[4-9][0-9]\)' -exec rm -rf {} +
    find "$dir/res" -name '*.xml' -exec sed -i -e 's|<id name=|<item type="id" name=|g' \
        -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$dir/res")
    [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
for aar in "$t"/aar-test/*.aar; do
    [ -e "$t/aar/$(basename "$aar")" ] && continue
    unzip -q -o -p "$aar" classes.jar > "$t/test.jar"
    unzip -q -o "$t/test.jar" -d "$t/test-classes"
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res -S "$cap/res" "${res[@]}" -A "$cap/assets" -J "$t/generated-sources/r" \
    --custom-package com.getcapacitor.android \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$cap/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.torralia.fueldetails
PROPS
