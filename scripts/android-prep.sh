#!/bin/sh
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied the AARs to target/aar/{main,test}.
# $1 = project basedir, $2 = build directory (target)
set -eu
BASE=$1; T=$2
FW=/usr/share/android-framework-res/framework-res.apk
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -n1)
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

# 1. unzip each AAR (copied by maven-dependency-plugin), classes.jar (+ libs/*.jar) onto the class paths
for scope in main test; do
  if [ $scope = main ]; then out="$T/classes"; else out="$T/test-classes"; fi
  for a in "$T/aar/$scope"/*.aar; do
    [ -f "$a" ] || continue
    d="${a%.aar}"
    rm -rf "$d"; unzip -qo "$a" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$out"
    done
  done
  rm -f "$out/META-INF/MANIFEST.MF"
done

# 2. aapt: app res + every main AAR's res, R.java for the app and each AAR package
RES=""; PKGS=""
for d in "$T/aar/main"/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES="$RES -S $d/res"; fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  [ -n "$p" ] && PKGS="$PKGS${PKGS:+:}$p"
done
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" $RES \
  -I "$FW" \
  -J "$T/generated-sources/r" \
  --extra-packages "$PKGS" \
  -F "$T/resources.ap_"

# 3. compile the generated R classes straight into target/classes; kotlinc sees them as binaries
find "$T/generated-sources/r" -name R.java > "$T/r-sources.txt"
"${JAVA_HOME:+$JAVA_HOME/bin/}javac" -nowarn -encoding UTF-8 -d "$T/classes" @"$T/r-sources.txt"

# 4. Tell Robolectric where the binary resources are
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
