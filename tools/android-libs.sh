#!/usr/bin/env bash
# The Android part of the build, run by Maven in generate-sources (see pom.xml):
# 1. target/app-sources: src/main/java as links, less the files named in tools/excluded-sources.txt.
# 2. The AARs that Maven copied into target/aars: their classes.jar onto the class path
#    (target/classes), their res into the app's resource table.
# 3. Debian's aapt builds that table into target/android/resources.ap_ (the file Robolectric
#    loads, see src/test/resources/com/android/tools/test_config.properties) and writes the R
#    classes of the app, of the packages the code imports R from, and of every AAR with res.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf "$T/app-sources" "$T/aar-x" "$T/generated-sources/r"
# javac compiles every Java source each time: the R classes' ids are constants it inlines, and its
# memory of the classes it wrote last time would have it delete those that kotlinc writes now.
rm -rf "$T/maven-status"
mkdir -p "$T/app-sources" "$T/aar-x" "$T/generated-sources/r" "$T/classes" "$T/android"

# 1. The compiled tree.
cp -rs "$PWD/src/main/java/." "$T/app-sources/"
while read -r f; do
  case "$f" in ''|'#'*) continue ;; esac
  [ -e "src/main/java/$f" ] || { echo "tools/excluded-sources.txt: no such file: $f" >&2; exit 1; }
  rm "$T/app-sources/$f"
done < tools/excluded-sources.txt

# 2. The AARs. Their classes go into target/classes once for each set of AARs: a new set starts
# target/classes afresh (the compilers then write the app's classes and the stand-ins, which
# replace some library classes, over them).
stamp=$(ls "$T"/aars/*.aar | xargs -n1 basename | sort | md5sum | cut -d' ' -f1)
fresh=""
if [ "$(cat "$T/classes/.aars" 2>/dev/null)" != "$stamp" ]; then
  rm -rf "$T/classes" && mkdir -p "$T/classes" && fresh=1
fi
res_args=()
packages=(ly.img.android ly.img.android.pesdk.ui ly.img.android.pesdk.ui.all
  ly.img.android.pesdk.ui.brush ly.img.android.pesdk.ui.frame ly.img.android.pesdk.ui.sticker
  ly.img.android.pesdk.ui.transform ly.img.android.pesdk.backend.brush
  ly.img.android.pesdk.backend.text_design com.selrovik.reactnative.audioplayer)
for aar in "$T"/aars/*.aar; do
  x="$T/aar-x/$(basename "$aar" .aar)"
  mkdir -p "$x"
  unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$x" 2>/dev/null || true
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do
    # unzip exits 1 on a warning, such as an empty jar.
    if [ -n "$fresh" ] && [ -f "$jar" ]; then unzip -qq -o "$jar" -d "$T/classes" || [ $? = 1 ]; fi
  done
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    # Debian's aapt takes <item type="id" name=".."/>, not the newer <id name=".."/>, and
    # refuses a format on a framework attribute that a styleable only names.
    find "$x/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
    res_args+=(-S "$x/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
done
echo "$stamp" > "$T/classes/.aars"
# Maven copies the current set again on the next build; none of an older set stays.
rm -rf "$T/aars"

# 3. The resource table and the R classes.
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/android/resources.ap_" \
  --extra-packages "$extra"
