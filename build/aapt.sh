#!/usr/bin/env bash
# Resources: R.java and the resource apk (resources + assets) that Robolectric reads.
# assets/cacerts.pem is the machine's CA bundle (Debian's ca-certificates), copied here rather
# than kept in git. Test runs get a second apk whose cacerts.pem also holds the stand-in's CA
# (stubs/mkcerts.sh), so that only tests trust it.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/assets $T/test-assets
mkdir -p $T/generated-sources/r $T/test-classes/com/android/tools $T/assets
cp -r src/main/assets/. $T/assets/
cp /etc/ssl/certs/ca-certificates.crt $T/assets/cacerts.pem
pack() { aapt package -f "$@" -M src/main/AndroidManifest.xml -S src/main/res -I /usr/share/android-framework-res/framework-res.apk; }
pack -m -J $T/generated-sources/r -A $T/assets -F $T/resources.ap_
bash stubs/mkcerts.sh $T/stubs
cp -r $T/assets $T/test-assets
cat $T/stubs/ca.pem >> $T/test-assets/cacerts.pem
pack -A $T/test-assets -F $T/test-resources.ap_
echo "android_resource_apk=$PWD/$T/test-resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
