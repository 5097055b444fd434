#!/bin/sh
# Run by Maven at generate-sources: unpacks the AARs that Maven copied to target/aar-*, builds the
# resources with Debian's aapt and writes Robolectric's test_config.properties.
set -e
T=$(pwd)/target
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/gen"
rm -rf "$T/aar" "$T/res"
S=""; P=""
for a in "$T"/aar-test/*.aar; do
  n=$(basename "$a" .aar); x="$T/aar/$n"
  d="$T/classes"; [ -f "$T/aar-main/$n.aar" ] || d="$T/test-classes"
  mkdir -p "$x" && unzip -qo "$a" -d "$x"
  for j in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$d"; done
  if [ -d "$x/res" ]; then
    mkdir -p "$T/res" && cp -r "$x/res" "$T/res/$n"
    find "$T/res/$n" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    S="$S -S $T/res/$n"
  fi
  if [ -s "$x/R.txt" ]; then
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res $S \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J "$T/gen" \
  --extra-packages "${P#:}" --output-text-symbols "$T" -F "$T/resources.ap_"
rm -f "$T/gen/com/weltenia/futmago/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<FINE
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_merged_assets=$(pwd)/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.weltenia.futmago
FINE
