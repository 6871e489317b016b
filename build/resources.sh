#!/bin/bash
# Runs Debian's aapt over src/main/res: writes R for the manifest package and the packages that
# import R, the resource table, ResourceIds (copies of R under the name the code imports) and the
# test_config.properties through which Robolectric finds the app.
set -e
cd "$(dirname "$0")/.."
out=target/generated-sources/r
rm -rf "$out" && mkdir -p "$out" target/test-config/com/android/tools
aapt package -f -m -J "$out" \
  --extra-packages com.zenrivio.resources:com.zenrivio.res:com.zenrivio.csp:com.zenrivio.i \
  -M src/main/AndroidManifest.xml -S src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
for pkg in com.zenrivio.resources com.zenrivio.res com.zenrivio.i; do
  dir="$out/${pkg//.//}"
  sed 's/public final class R {/public final class ResourceIds {/' "$dir/R.java" > "$dir/ResourceIds.java"
done
rm "$out/com/zenrivio/i/R.java"
cat > target/test-config/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
PROPS
