#!/usr/bin/env bash
# Android resources without Gradle: unpacks the AARs that Maven copied to target/aars,
# puts their classes on the class path (target/classes), runs aapt once over the app's
# resources and every AAR's, writing R for the app, its modules and each AAR package,
# and tells Robolectric where the resource table, manifest and assets are.
set -euo pipefail
base=$1 target=$2
fw=/usr/share/android-framework-res/framework-res.apk
app_pkg=com.calvinia.trip.android.client
modules=com.evterel.common:com.evterel.personal:com.garvoza.airline:com.garvoza.bus:com.garvoza.dzbus:com.garvoza.pinche:com.quanora.cityline:com.quanora.zhuanche:com.evterel.component:cn.projcet.hf.securitycenter
command -v aapt >/dev/null && [ -f $fw ] || { echo "aapt.sh: needs Debian's aapt and android-framework-res"; exit 1; }
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r"
res_args=() pkgs=$modules
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar) dir="$target/aar/$name"
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; (cd "$dir" && unzip -qo "$aar")
    [ -f "$dir/classes.jar" ] && (cd "$target/classes" && unzip -qo "$dir/classes.jar" -x 'META-INF/*')
    for j in "$dir"/libs/*.jar; do [ -f "$j" ] && (cd "$target/classes" && unzip -qo "$j" -x 'META-INF/*'); done
    touch "$dir/.done"
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs="$pkgs:$pkg"
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
done
# AARs that only the tests use (Robolectric's androidx.test): classes only
mkdir -p "$target/test-classes"
for aar in "$target"/test-aars/*.aar; do
  [ -f "$aar" ] && [ ! -f "$target/aars/$(basename "$aar")" ] || continue
  unzip -p "$aar" classes.jar > "$target/test-aar.jar" && (cd "$target/test-classes" && unzip -qo "$target/test-aar.jar" -x 'META-INF/*')
done
rm -f "$target/test-aar.jar"
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" -I $fw \
  -F "$target/resources.ap_" -J "$target/generated-sources/r" --extra-packages "$pkgs"
# the app keeps its own Manifest class (src/main/java)
find "$target/generated-sources/r" -name Manifest.java -delete
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=$app_pkg
PROPS
