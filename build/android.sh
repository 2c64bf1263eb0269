#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml). Puts the classes of the androidx AARs on the class
# paths, builds the app's and the libraries' resources with Debian's aapt, checks aapt's ids
# against the committed R.java, compiles the libraries' R classes and tells Robolectric where the
# manifest and the resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
t=$top/target
rm -rf "$t/aar/x" "$t/gen"
mkdir -p "$t/aar/x" "$t/gen" "$t/classes" "$t/test-classes/com/android/tools"

res=()
pkgs=()
for aar in "$t"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  x=$t/aar/x/$name
  unzip -q -o "$aar" -d "$x"
  # Test-only AARs go on the test class path alone.
  out=$t/test-classes
  [ -e "$t/aar/main/$name.aar" ] && out=$t/classes
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -e "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/MANIFEST.MF'
  done
  if [ -d "$x/res" ]; then
    # aapt 1 (API 29) reads neither <id name=…/> nor the API 31 attribute android:lStar.
    find "$x/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' \
      -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
    res+=(-S "$x/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
  fi
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$t/gen" -F "$t/resources.apk"

# R.java is the app's R: every id it names must be the one that aapt gave.
ids() { grep -o 'int [A-Za-z_]* *= *0x[0-9a-fA-F]*' "$1" | tr -d ' ' | sort; }
wrong=$(comm -23 <(ids src/main/java/app/melneto/R.java) <(ids "$t/gen/app/melneto/R.java"))
if [ -n "$wrong" ]; then
  echo "aapt gave other ids than R.java for: $wrong" >&2
  exit 1
fi
rm "$t/gen/app/melneto/R.java"
find "$t/gen" -name R.java -print0 | xargs -0 javac -nowarn -d "$t/classes"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.apk
android_custom_package=app.melneto
CONFIG
