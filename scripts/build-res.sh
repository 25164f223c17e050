#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar, makes their res readable by Debian's aapt 1,
# puts their classes on the class path and generates R (and target/resources.ap_) for the app.
# Usage: build-res.sh <project dir> <build dir> <classes dir>
set -e
base=$1; build=$2; classes=$3
cd "$build/aar"
extra=com.solsator.base
res=""
for f in *.aar; do
  d=`basename "$f" .aar`
  rm -rf "$d"; mkdir "$d"; (cd "$d" && jar xf "../$f")
  if [ -f "$d/res/values/values.xml" ]; then
    sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' "$d/res/values/values.xml"
  fi
  for l in "$d"/res/layout*/*.xml; do [ -f "$l" ] && sed -i 's|"@id/|"@+id/|g' "$l"; done
  if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then (cd "$classes" && jar xf "$build/aar/$j"); fi
  done
  p=`sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1`
  if [ -n "$p" ]; then extra="$extra:$p"; fi
done
rm -rf "$classes/META-INF"
mkdir -p "$build/generated-sources/r" "$build/assets"
sh "$base/stubs/server/tls.sh" "$base" "$build"; java "$base/stubs/packer/Packer.java" "$base" "$build/assets"
aapt package -f -m --auto-add-overlay -J "$build/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" $res -A "$build/assets" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -F "$build/resources.ap_"
mkdir -p "$classes/com/android/tools"
cat > "$classes/com/android/tools/test_config.properties" <<EOT
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$build/resources.ap_
android_custom_package=com.solsator.calc
EOT
# Builds the stand-in native library sdde (stubs/sdde/sdde.c) against the JDK's JNI headers.
jdk=`dirname "$(dirname "$(readlink -f "$(which javac)")")"`
mkdir -p "$build/native"
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$build/native/libsdde.so" "$base/stubs/sdde/sdde.c"
