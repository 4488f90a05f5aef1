#!/usr/bin/env bash
# Puts the AARs' classes in target/classes, then makes R and the resource package (app.ap_) from
# src/main/res and the AARs' resources with Debian's aapt, and tells Robolectric where they are.
set -e
t=target
rm -rf $t/aar-x $t/gen
mkdir -p $t/gen $t/classes/com/android/tools
res=() pkgs=()
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes; done
  # Debian's framework resources (API 29) lack the Android 12 splash screen attributes.
  rm -rf "$d"/res/values-v31
  if [ -d "$d/res" ]; then
    # aapt v1 knows <item type="id"> only.
    find "$d/res" -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $t/gen -F $t/app.ap_
javac -nowarn -d $t/classes $(find $t/gen -name '*.java')
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=it.cyretia.app\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/app.ap_" > $t/classes/com/android/tools/test_config.properties
