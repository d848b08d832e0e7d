#!/usr/bin/env bash
# Run by Maven in generate-sources (no Android SDK here): puts the classes of the AARs that Maven copied to
# target/aar on the class path, makes the R classes and the resource apk with Debian's aapt, and tells
# Robolectric where they are.
set -euo pipefail
t=target cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar-x $t/generated-sources/r
mkdir -p $t/aar-x $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/android/lstar/res/values
res=() pkgs=com.getcapacitor.android
for aar in $t/aar/*/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar) out=$t/classes
  [[ $aar == */test/* ]] && out=$t/test-classes
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $out; done
  [ -s "$d/R.txt" ] && pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  if [ -d "$d/res" ]; then
    # aapt 1 knows no <id name="x"/> in values
    find "$d/res" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item name="\1" type="id"\/>/g' {} +
    res+=(-S "$d/res")
  fi
done
# framework-res.apk (API 29) lacks android:lStar, which androidx.core reads: declare it with its API 35 id
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $t/android/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $t/android/lstar/res/values/lstar.xml
aapt package -f -x -M $t/android/lstar/AndroidManifest.xml -S $t/android/lstar/res -F $t/android/lstar.apk
# The apk is Robolectric's, so it is linked with the test manifest (the same package, and an AppCompat theme)
aapt package -f -m --auto-add-overlay --non-constant-id -M src/test/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -I $t/android/lstar.apk \
  -S $cap/res "${res[@]}" -A $cap/assets -J $t/generated-sources/r --extra-packages "$pkgs" -F $t/android/resources.ap_ 2> >(grep -v 'lStar\|0x01010647\|ResTable_typeSpec' >&2)
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/android/resources.ap_
android_merged_manifest=$PWD/src/test/AndroidManifest.xml
android_merged_assets=$PWD/$cap/assets
android_custom_package=clinic.felt.embeddedcare
PROPS
