#!/bin/sh
# Runs from Maven (exec-maven-plugin, generate-sources) in the project directory, after
# maven-dependency-plugin has copied the AAR files into target/aar/{main,test}/.
#  1. unpacks each AAR (plexus-archiver has no 'aar' unarchiver, so unpack-dependencies fails) and
#     puts its classes.jar (and libs/*.jar) into target/classes (main AARs) or target/test-classes
#     (test-only AARs), because Maven puts no AAR on a class path and javac takes one -classpath;
#  2. compiles the resources of the AARs, of Capacitor (node_modules) and of the app with aapt2
#     and links them against Debian's framework-res.apk into target/android/resources.ap_,
#     the file Robolectric reads as android_resource_apk;
#  3. generates R classes for the library packages only; the app keeps its hand-written R, whose
#     ids are pinned with --stable-ids generated from that R.java.
set -eu

CAPACITOR=node_modules/@capacitor/android/capacitor/src/main
APP_R=src/main/java/com/cyvania/offlinetoolbox/R.java
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
OUT=target/android
GEN=target/generated-sources/android-r

rm -rf "$OUT" "$GEN"
mkdir -p "$OUT/compiled" "$GEN" target/classes target/test-classes

unpack_classes() { # aar-dir destination
  for jar in "$1/classes.jar" "$1"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
  done
}

packages=com.getcapacitor.android
overlays=
for file in target/aar/main/*.aar target/aar/test/*.aar; do
  [ -f "$file" ] || continue
  rm -rf "${file%.aar}"
  unzip -qo "$file" -d "${file%.aar}"
done

for aar in target/aar/main/*/; do
  unpack_classes "$aar" target/classes
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
  # Generate an R class only for libraries whose bytecode uses one (androidx.core.R, ...).
  if [ -f "$aar/classes.jar" ] && unzip -p "$aar/classes.jar" | grep -aq "$(echo "$pkg" | tr . /)/R\\$"; then
    packages="$packages:$pkg"
  fi
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    name=$(basename "$aar")
    aapt2 compile --dir "$aar/res" -o "$OUT/compiled/$name.flata"
    overlays="$overlays -R $OUT/compiled/$name.flata"
  fi
done
for aar in target/aar/test/*/; do
  if [ -d "$aar" ]; then unpack_classes "$aar" target/test-classes; fi
done

# androidx.core >= 1.7 references android:lStar (API 31), which the API 29 framework-res.apk lacks.
# A second -I supplies just that attribute, under package "android" (id 0x01) and with its real
# id 0x01010647 (android.R.attr.lStar), so the linked table matches the API 35 framework that
# Robolectric runs and the AAR resources stay untouched.
mkdir -p "$OUT/lstar/res/values"
echo '<manifest package="android"/>' > "$OUT/lstar/AndroidManifest.xml"
echo '<resources><public type="attr" name="lStar" id="0x01010647"/><attr name="lStar" format="float"/></resources>' \
  > "$OUT/lstar/res/values/attrs.xml"
aapt2 compile --dir "$OUT/lstar/res" -o "$OUT/lstar/res.flata"
aapt2 link --manifest "$OUT/lstar/AndroidManifest.xml" -o "$OUT/lstar/lstar.apk" "$OUT/lstar/res.flata"

aapt2 compile --dir "$CAPACITOR/res" -o "$OUT/compiled/capacitor.flata"
aapt2 compile --dir src/main/res -o "$OUT/compiled/app.flata"

# "package:type/name = 0x7f......" for every int field of the hand-written R.java.
awk '
  / class [a-z_]+ *[{]/ { for (i = 1; i < NF; i++) if ($i == "class") type = $(i + 1) }
  / int [A-Za-z0-9_]+ *= *[0-9]+;/ {
    field = $0; sub(/.* int /, "", field); split(field, kv, /[ =;]+/)
    if (type == "style") gsub(/_/, ".", kv[1])
    printf "com.cyvania.offlinetoolbox:%s/%s = 0x%08x\n", type, kv[1], kv[2]
  }
' "$APP_R" > "$OUT/stable-ids.txt"

aapt2 link -I "$FRAMEWORK" -I "$OUT/lstar/lstar.apk" \
  --manifest src/main/AndroidManifest.xml \
  $overlays -R "$OUT/compiled/capacitor.flata" -R "$OUT/compiled/app.flata" --auto-add-overlay \
  --stable-ids "$OUT/stable-ids.txt" \
  -A "$CAPACITOR/assets" \
  --java "$GEN" --extra-packages "$packages" \
  -o "$OUT/resources.ap_"

# The app's R is the hand-written one.
rm -f "$GEN/com/cyvania/offlinetoolbox/R.java"
