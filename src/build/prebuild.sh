#!/usr/bin/env bash
# Called by Maven (generate-sources) from the project dir: prebuild.sh <target-dir> <java.home>
# 1) AARs (copied by maven-dependency-plugin into <target>/aars/<scope>/): classes.jar + libs/*.jar
#    are unzipped into target/classes (compile/runtime scope) or target/test-classes (test scope).
# 2) aapt: R.java for the app + every library package that has resources; packaged resources app.ap_.
# 3) Robolectric build-system config (com/android/tools/test_config.properties).
# 4) gcc: the native stand-ins stubs/c/<name>.c into target/native/lib<name>.so.
set -euo pipefail
T=$(cd "$1" && pwd); JH=$2; [ -f "$JH/include/jni.h" ] || JH=$(dirname "$JH")  # java.home may be a JDK 8 jre/
FW=/usr/share/android-framework-res/framework-res.apk
APK=$T/app.ap_ GEN=$T/generated-sources/r

if [ ! -f "$APK" ] || [ -n "$(find pom.xml src/main/res src/main/AndroidManifest.xml "$T/aars" -newer "$APK" | head -1)" ]; then
  rm -rf "$T/aar" "$GEN"; mkdir -p "$GEN" "$T/classes" "$T/test-classes"
  RES=(-S src/main/res); PKGS=()
  for aar in "$T"/aars/*/*.aar; do
    scope=$(basename "$(dirname "$aar")"); d=$T/aar/$(basename "$aar" .aar)
    mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && { unzip -qq -o "$j" -x 'META-INF/*' -d "$out" 2>/dev/null || [ $? = 11 ]; }; done  # 11: only META-INF in jar
    [ "$scope" = test ] && continue
    [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && RES+=(-S "$d/res")
    [ -s "$d/R.txt" ] && PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  done
  EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
  aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -I "$FW" "${RES[@]}" -J "$GEN" --extra-packages "$EXTRA" -F "$APK"
fi

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$APK
android_custom_package=com.tallevik.sports
P

mkdir -p "$T/native"
for c in stubs/c/*.c; do
  [ -f "$c" ] || continue
  so=$T/native/lib$(basename "$c" .c).so
  [ "$so" -nt "$c" ] || gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o "$so" "$c" -lm
done
