#!/bin/bash
set -euo pipefail
cd "$(dirname "$0")/.."
B=${BUILD_DIR:-$PWD/target}
FW=/usr/share/android-framework-res/framework-res.apk
CAP=$PWD/node_modules/@capacitor/android/capacitor/src/main
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
rm -rf "$B/classes" "$B/aar" "$B/res-lib" "$B/generated-sources/r" "$B/assets"
mkdir -p "$B/aar" "$B/res-lib" "$B/generated-sources/r" "$B/assets" "$B/classes"
# Two jars that carry the same META-INF/*.kotlin_module would hide each other's top-level functions.
dup=$(for f in "$B"/aar-files/*.aar; do unzip -p "$f" classes.jar > "$B/tmp.jar" 2>/dev/null && unzip -Z1 "$B/tmp.jar" 'META-INF/*.kotlin_module' 2>/dev/null || true; done | sort | uniq -d)
rm -f "$B/tmp.jar"
[ -z "$dup" ] || { echo "duplicate kotlin_module in AARs: $dup" >&2; exit 1; }
for f in "$B"/aar-files/*.aar; do
  d="$B/aar/$(basename "$f" .aar)"
  unzip -q -o "$f" -d "$d" 'classes.jar' 'libs/*' 'res/*' 'assets/*' AndroidManifest.xml R.txt 2>/dev/null || true
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$B/classes"
  done
done
# Android's dexer takes newer class files; the Java 17 test JVM does not. backdrop 1.0.0 ships Java 21 (major 65)
# class files that use no newer bytecode: mark them Java 17 (major 61).
python3 - "$B/classes" <<'PY'
import os, sys
for d, _, fs in os.walk(sys.argv[1]):
    for f in fs:
        if f.endswith('.class'):
            p = os.path.join(d, f)
            with open(p, 'r+b') as h:
                head = h.read(8)
                if int.from_bytes(head[6:8], 'big') > 61:
                    h.seek(6); h.write((61).to_bytes(2, 'big'))
PY
S=(-S src/main/res -S "$CAP/res")          # first -S wins; later ones are overlays
PKGS=com.getcapacitor.android              # Capacitor's R package (its Gradle namespace)
for d in "$B"/aar/*/; do
  [ -d "$d/res" ] || continue
  n=$(basename "$d"); cp -r "$d/res" "$B/res-lib/$n"; S+=(-S "$B/res-lib/$n")
  PKGS+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
python3 tools/newer-attrs.py strip "$B/res-lib"          # API>29 android: attrs, see below
grep -rl '<id name=' "$B/res-lib" | xargs -r sed -i 's/<id name="\([^"]*\)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g'
# Robolectric's binary resource mode reads assets only from the resource APK, hence -A.
cp -r src/main/assets/. "$B/assets/"; cp -r "$CAP/assets/." "$B/assets/"
for d in "$B"/aar/*/; do [ -d "$d/assets" ] && cp -rn "$d/assets/." "$B/assets/"; done
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
  -M src/main/AndroidManifest.xml "${S[@]}" -I "$FW" \
  -A "$B/assets" -F "$B/resources.ap_" -J "$B/generated-sources/r" --extra-packages "$PKGS"
python3 tools/newer-attrs.py patch "$B/generated-sources/r" "$ANDROID_ALL"
rm -f "$B/generated-sources/r/${APP_PKG//.//}/R.java"    # the app keeps its hand-written R.java
mkdir -p "$B/test-classes/com/android/tools"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$B/assets
android_resource_apk=$B/resources.ap_
android_custom_package=$APP_PKG
PROPS
