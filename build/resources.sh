#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class path (target/classes),
# links their resources with the app's through Debian's aapt into target/resources.ap_ and the R classes,
# and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-x $T/generated-sources/r
mkdir -p $T/aar-x $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
RES_ARGS=()
PKGS=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-x/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -q -o "$dir/classes.jar" -d $T/classes
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    find "$dir/res" -path '*values*' -name '*.xml' -print0 | xargs -0 -r sed -i \
      -e '/android:lStar/d' \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g'
    RES_ARGS+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && PKGS+=("$pkg")
  fi
done
mkdir -p $T/merged
python3 build/merge_manifest.py src/main/AndroidManifest.xml $T/aar-x/* $T/merged/AndroidManifest.xml
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
# The app's assets with the tests' own (src/test/assets) merged over them.
rm -rf $T/merged/assets && mkdir -p $T/merged/assets
for d in src/main/assets src/test/assets; do if [ -d $d ]; then cp -r $d/. $T/merged/assets/; fi; done
ASSETS=(-A $T/merged/assets)
aapt package -f -m --auto-add-overlay -0 mp4 -0 ogg -0 mp3 -0 wav -0 zip \
  -M $T/merged/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$EXTRA"
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/$T/merged/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/$T/merged/assets
android_custom_package=jp.co.obraria.appli.android.sgk.en
PROPS
# The server stand-in's certificate (127.0.0.1 and localhost); the test JVM trusts this key store.
if [ ! -f $T/stub.jks ]; then
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext san=ip:127.0.0.1,dns:localhost -keystore $T/stub.jks -storepass changeit -keypass changeit -noprompt
fi
