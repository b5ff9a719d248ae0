#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the support-library AARs, puts their
# classes into target/classes, links all resources with Debian's aapt into R and resources.ap_,
# writes Robolectric's test_config.properties and makes the stand-in server's TLS key pair.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
t=$root/target
mkdir -p "$t/classes/com/android/tools" "$t/generated-sources/r" "$t/aar-unpacked"
res_dirs=()
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar-unpacked/$name
  # target/classes is remade by "mvn clean" alone, together with the unpacked folders
  if [ ! -f "$dir/.unpacked" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$t/classes"; fi
    touch "$dir/.unpacked"
  fi
  [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.mediacompat:android.support.coordinatorlayout \
  -F "$t/resources.ap_"
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=de.garmenia.foodlogger
PROPS
# Self-signed certificate of the stand-in API server (stubs/), trusted by the app's JVM.
if [ ! -f "$t/stub-keystore.p12" ]; then
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost,ip:127.0.0.1 -keystore "$t/stub-keystore.p12" -storetype PKCS12 \
    -storepass changeit -keypass changeit >/dev/null 2>&1
  keytool -exportcert -alias stub -keystore "$t/stub-keystore.p12" -storepass changeit -file "$t/stub.cer" >/dev/null 2>&1
  keytool -importcert -noprompt -alias stub -file "$t/stub.cer" -keystore "$t/stub-truststore.p12" \
    -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
