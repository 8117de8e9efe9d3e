#!/bin/bash
# android-prep.sh: run by maven-antrun-plugin at generate-sources, after maven-dependency-plugin copied
# every AAR (main ones come through android-libs) to target/aar/all and the test-only ones to target/aar/test.
# 1. classes of the test-only AARs -> target/test-classes
# 2. aapt: ../src/main/res + the res of every AAR that has an R.txt, linked against Debian's framework-res.apk,
#    into target/resources.ap_ (with ../src/main/assets); R.java for every library package. The app's own
#    R.java is the committed one: its ids are pinned in res/values/public.xml.
# 3. target/test-classes/com/android/tools/test_config.properties for Robolectric
set -euo pipefail
B=$(pwd)/target
SRC=$(cd .. && pwd)/src/main
FW=/usr/share/android-framework-res/framework-res.apk
bash ../android-libs/aar-classes.sh "$B/aar/test" "$B/test-classes"

FW_ATTRS=$B/fw-attrs.txt   # android: attributes that the API-29 framework-res.apk defines
aapt dump resources "$FW" | grep -o 'android:attr/[A-Za-z_0-9]*' | sed 's#android:attr/##' | sort -u > "$FW_ATTRS"
RES_ARGS=(); PKGS=()
for a in "$B"/aar/all/*.aar; do
  d=$B/aar/x/$(basename "$a" .aar); rm -rf "$d"; mkdir -p "$d"
  unzip -qqo "$a" 'R.txt' 'AndroidManifest.xml' 'res/*' -d "$d" 2>/dev/null || true
  [ -s "$d/R.txt" ] || continue
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] || continue
  # aapt (v1) does not know the <id name=".."/> shorthand of aapt2-era AARs
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
  # drop android: attributes newer than API 29 (e.g. android:lStar in androidx.core)
  for at in $(grep -rhoE '(attr|item) name="android:[A-Za-z_0-9]+"' "$d/res" | sed -E 's/.*android:([A-Za-z_0-9]+)"/\1/' | sort -u | comm -23 - "$FW_ATTRS"); do
    find "$d/res" -name '*.xml' -exec sed -i -E "/(attr|item) name=\"android:$at\"/d" {} +
  done
  RES_ARGS+=(-S "$d/res")
done
ASSETS=(); [ -d "$SRC/assets" ] && ASSETS=(-A "$SRC/assets")
# the manifest aapt links and Robolectric reads: the app's, plus what ui-test-manifest's AAR
# would merge in (androidx.activity.ComponentActivity, used by createComposeRule())
sed 's#</application>#  <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n  </application>#' \
  "$SRC/AndroidManifest.xml" > "$B/AndroidManifest.xml"
rm -rf "$B/generated-sources/r"; mkdir -p "$B/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/AndroidManifest.xml" -S "$SRC/res" "${RES_ARGS[@]}" "${ASSETS[@]}" -I "$FW" \
  -F "$B/resources.ap_" -J "$B/generated-sources/r" \
  --extra-packages "$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)"
rm "$B/generated-sources/r/com/evvivio/android/R.java"
mkdir -p "$B/test-classes/com/android/tools"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/AndroidManifest.xml
android_resource_apk=$B/resources.ap_
android_custom_package=com.evvivio.android
PROPS
echo "android-prep: ${#RES_ARGS[@]} res args, $(printf '%s\n' "${PKGS[@]}" | sort -u | wc -l) library R packages"
