#!/usr/bin/env bash
# Build step run by the pom (generate-sources). Unpacks the androidx AARs that Maven copied to
# target/aar/{main,test}: their classes go onto the class paths (target/classes, target/test-classes);
# their resources, rewritten where Debian's aapt 1 cannot read them, are compiled with src/main/res into
# one resource table: R for the app and for every library package, and the resource APK that Robolectric
# loads through target/test-classes/com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/assets $T/test-classes/com/android/tools
if [ ! -f $T/aar-x/.stamp ] || [ pom.xml -nt $T/aar-x/.stamp ]; then
  rm -rf $T/aar-x
  for scope in main test; do
    out=$T/classes; [ $scope = test ] && out=$T/test-classes
    [ -d $T/aar/$scope ] || continue
    find $T/aar/$scope -name '*.aar' | sort | while IFS= read -r aar; do
      d=$T/aar-x/$scope/$(basename "$(dirname "$(dirname "$aar")")")__$(basename "$aar" .aar)
      d=$d-$(echo "$aar" | md5sum | cut -c1-6)
      mkdir -p "$d"; unzip -qo "$aar" -d "$d"
      for j in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d $out -x 'META-INF/MANIFEST.MF'
      done
      # aapt 1 knows neither AAPT2's <id name="x"/> nor android:lStar (API 31).
      if [ -d "$d/res" ]; then
        find "$d/res" -name '*.xml' -path '*values*' -print0 | xargs -0 -r sed -i \
          -e 's#<id name="\([^"]*\)"[ ]*/>#<item name="\1" type="id"/>#g' \
          -e 's#<attr name="android:lStar"[ ]*/>#<attr name="android_lStar" format="float"/>#g' \
          -e 's#\(<item name="\)android:lStar"#\1android_lStar"#g'
      fi
    done
  done
  touch $T/aar-x/.stamp
fi
res=(-S src/main/res); pkgs=()
for d in $T/aar-x/main/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J $T/generated-sources/r -F $T/resources.ap_
top=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/$T/resources.ap_
android_merged_assets=$top/$T/assets
android_custom_package=com.raldavia.shopyaar
PROPS
