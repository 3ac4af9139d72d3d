#!/usr/bin/env bash
# Does the Android Gradle plugin's part of the build with Debian's aapt2: unpacks the AARs'
# classes into target/classes, compiles and links every resource into target/app.ap_ (keeping the
# ids of the committed R.java files), compiles the libraries' R classes, and writes the
# test_config.properties through which Robolectric finds the resources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/res-flat" "$T/r-gen"
mkdir -p "$T/aar-x" "$T/res-flat" "$T/r-gen" "$T/classes" "$T/assets" "$T/test-classes/com/android/tools"

libs=(); extra=()
for aar in "$T"/aar/*.aar; do
  n=$(basename "$aar" .aar); d=$T/aar-x/$n
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes"
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    aapt2 compile --dir "$d/res" -o "$T/res-flat/$n.zip"
    libs+=(-R "$T/res-flat/$n.zip")
  fi
  if [ -s "$d/R.txt" ]; then
    pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ "$pkg" = androidx.fragment ] || extra+=("$pkg")
  fi
done
aapt2 compile --dir src/main/res -o "$T/res-flat/app.zip"

# Every id of the committed R classes stays as it is.
awk '
  /static final class [A-Za-z_]+/ { for (i = 1; i <= NF; i++) if ($i == "class") type = $(i + 1); next }
  /public static int [A-Za-z0-9_]+ = [0-9]+;/ && type != "styleable" {
    name = $4; value = $6; sub(/;/, "", value)
    if (type == "style") gsub(/_/, ".", name)
    key = type "/" name
    if (!(key in seen)) { seen[key] = 1; printf "com.lorralia.pan:%s = 0x%08x\n", key, value }
  }' src/main/java/com/lorralia/pan/R.java src/main/java/androidx/fragment/R.java > "$T/stable-ids.txt"

aapt2 link -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  "${libs[@]}" -R "$T/res-flat/app.zip" --java "$T/r-gen" \
  --extra-packages "$(IFS=:; echo "${extra[*]}")" --non-final-ids \
  --stable-ids "$T/stable-ids.txt" -o "$T/app.ap_"

# javac compiles the committed R classes; the libraries' come from aapt2.
rm -f "$T/r-gen/com/lorralia/pan/R.java" "$T/r-gen/androidx/fragment/R.java"
javac -nowarn -encoding UTF-8 -d "$T/classes" $(find "$T/r-gen" -name R.java)

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_custom_package=com.lorralia.pan
EOF
