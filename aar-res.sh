# Unpacks the AARs that maven-dependency-plugin copied to target/aar: their classes go to target/classes,
# their resources are compiled with the app's by aapt into target/app.ap_ (and library R classes into target/gen).
set -e
cd target
mkdir -p gen classes test-classes/com/android/tools
res= pkgs=
for a in aar/*.aar; do
  d=aar/$(basename "$a" .aar)
  rm -rf "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res="$res -S $d/res"
  fi
  [ -s "$d/R.txt" ] && pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
main=$(cd ../src/main && pwd)
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" -S "$main/res" $res -A "$main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J gen -F app.ap_ \
  --custom-package androidx.appcompat --extra-packages "${pkgs#:}"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/app.ap_" "$main/AndroidManifest.xml" \
  > test-classes/com/android/tools/test_config.properties
