#!/bin/bash
# Called by exec-maven-plugin in generate-sources, after dependency:copy-dependencies
# has copied every (transitive) AAR into $BUILD/aar-files/.
#  1. extracts each AAR's classes.jar (+ libs/*.jar) into target/classes  -> on compile & test class path
#  2. runs aapt (v1) over app res + all AAR res: R.java for the app package and every AAR package,
#     plus a binary resources apk (with the app's assets) for Robolectric.
set -euo pipefail
BASE=$1; BUILD=$2; PKG=$3; EXTRA=${4:-}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
AARS=$BUILD/aars
CLASSES=$BUILD/classes
OUT=$BUILD/android
GEN=$BUILD/generated-sources/android-r
mkdir -p "$CLASSES" "$OUT/assets" "$GEN"
rm -rf "$AARS"; mkdir -p "$AARS"
for a in "$BUILD"/aar-files/*.aar; do
  unzip -qo "$a" -d "$AARS/$(basename "$a" .aar)" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' 2>/dev/null || true
done

res_args=(-S "$BASE/src/main/res")
pkgs=(${EXTRA//:/ })
for d in "$AARS"/*/; do
  d=${d%/}
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$CLASSES"; fi
  if [ -d "$d/libs" ]; then for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$CLASSES"; done; fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  [ -n "$p" ] && [ "$p" != "$PKG" ] && pkgs+=("$p")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
echo "aapt: ${#res_args[@]} res args; extra packages: $extra"
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" "${res_args[@]}" -A "$BASE/src/main/assets" \
  -I "$FRAMEWORK" -J "$GEN" --extra-packages "$extra" \
  --output-text-symbols "$OUT" \
  -F "$OUT/resources.ap_"
