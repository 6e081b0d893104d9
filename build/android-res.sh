#!/usr/bin/env bash
# Maven-only Android resource step (called by exec-maven-plugin, see pom.xml).
#
#   android-res.sh main   (phase generate-sources)
#       1. unzips every main-scope AAR (copied by dependency:copy-dependencies to
#          target/aar-files/main) into target/aar/main/<groupId.artifactId-version>/
#       2. unzips each AAR's classes.jar and libs/*.jar into target/classes, so javac
#          and surefire see them (Maven puts no AAR on a class path)
#       3. runs aapt (v1) once: app res first, then every AAR res/ as an overlay; writes
#          R.java for the app package plus, via --extra-packages, an R class for every
#          library whose R.txt is non-empty (library bytecode does getstatic on its own R);
#          packs resources.arsc + compiled XML + assets (with Chart.min.js) into target/<artifactId>.ap_
#   android-res.sh test   (phase generate-test-sources)
#       unzips test-only AARs (androidx.test:monitor, espresso-idling-resource, ...)
#       and their classes into target/test-classes
#
# Inputs (environment, set in pom.xml): BASEDIR TARGET_DIR AAPT FRAMEWORK_RES RESOURCE_APK
set -euo pipefail

mode=${1:?usage: android-res.sh main|test}
: "${BASEDIR:?}" "${TARGET_DIR:?}" "${AAPT:=aapt}" \
  "${FRAMEWORK_RES:=/usr/share/android-framework-res/framework-res.apk}" "${RESOURCE_APK:?}"

extract() {  # extract ZIP DEST  (unzip if present, else the JDK's jar tool)
  mkdir -p "$2"
  if command -v unzip >/dev/null 2>&1; then
    unzip -q -o "$1" -d "$2"
  else
    (cd "$2" && jar xf "$1")
  fi
}

case $mode in
  main) aar_files=$TARGET_DIR/aar-files/main; aar_dir=$TARGET_DIR/aar/main; classes=$TARGET_DIR/classes ;;
  test) aar_files=$TARGET_DIR/aar-files/test; aar_dir=$TARGET_DIR/aar/test; classes=$TARGET_DIR/test-classes ;;
  *) echo "unknown mode $mode" >&2; exit 2 ;;
esac

mkdir -p "$aar_dir" "$classes"
shopt -s nullglob
for aar in "$aar_files"/*.aar; do
  dir=$aar_dir/$(basename "$aar" .aar)
  rm -rf "$dir"
  extract "$aar" "$dir"
  # aapt v1 does not know aapt2's <id name="x"/> shorthand ("Found tag id where item is expected")
  for xml in "$dir"/res/values*/*.xml; do
    sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$xml"
  done
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && extract "$jar" "$classes"
  done
done
rm -f "$classes/META-INF/MANIFEST.MF"
[ "$mode" = main ] || exit 0

command -v "$AAPT" >/dev/null 2>&1 || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }

res_args=()
packages=()
for dir in "$aar_dir"/*/; do
  dir=${dir%/}
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done
extra_packages=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

gen=$TARGET_DIR/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen"
# the app's assets plus Chart.min.js from the chartjs webjar (unpacked by maven-dependency-plugin)
assets=$TARGET_DIR/assets
rm -rf "$assets"; mkdir -p "$assets"
[ -d "$BASEDIR/src/main/assets" ] && cp -R "$BASEDIR/src/main/assets/." "$assets/"
cp "$TARGET_DIR"/webjars/META-INF/resources/webjars/chartjs/*/Chart.min.js "$assets/"

cmd=("$AAPT" package -f -m --auto-add-overlay
  -M "$BASEDIR/src/main/AndroidManifest.xml"
  -I "$FRAMEWORK_RES"
  -S "$BASEDIR/src/main/res" "${res_args[@]}"
  -A "$assets"
  -J "$gen"
  -F "$RESOURCE_APK"
  --output-text-symbols "$TARGET_DIR"
  --extra-packages "$extra_packages")
printf '%q ' "${cmd[@]}" > "$TARGET_DIR/aapt-command.txt"
if ! "${cmd[@]}" > "$TARGET_DIR/aapt.log" 2>&1; then
  cat "$TARGET_DIR/aapt.log" >&2
  echo "aapt failed; command: $(cat "$TARGET_DIR/aapt-command.txt")" >&2
  exit 1
fi
