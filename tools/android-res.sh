#!/usr/bin/env bash
# Android resource/AAR step for a plain Maven build (run by exec-maven-plugin in generate-sources).
# Input : target/aars/*.aar       compile/runtime AARs } copied there by maven-dependency-plugin
#         target/test-aars/*.aar  test-scoped AARs     } copy-dependencies, includeTypes=aar
# Output: target/classes/**            classes of every compile/runtime AAR (classes.jar + libs/*.jar)
#         target/test-classes/**       classes of every test AAR
#         target/generated-sources/aapt R.java for the app package and every AAR package
#         target/resources.ap_          compiled resources + manifest, read by Robolectric
#                                       (via com/android/tools/test_config.properties)
#         R.java of com.renvonix.sdk too: the backup module's own R, from the same res
set -euo pipefail
TARGET="${1:-target}"
BASE="$(cd "$(dirname "$0")/.." && pwd)"
GEN="$TARGET/generated-sources/aapt"
FRAMEWORK="${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] \
  || { echo "need Debian's aapt + framework: apt-get install -y aapt android-framework-res" >&2; exit 1; }
shopt -s nullglob
mkdir -p "$TARGET/classes" "$TARGET/test-classes"

# 1. unzip each AAR once (again when the .aar is newer than its folder)
for f in "$TARGET"/aars/*.aar "$TARGET"/test-aars/*.aar; do
  d="${f%.aar}"
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
    # aapt v1 does not know aapt2's short form <id name="x"/> (lifecycle, savedstate, ...)
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' \
        -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    fi
  fi
done

# 2. classes onto the class path (target/classes is on javac's, kotlinc's and surefire's class path)
res_args=()
pkgs=(com.renvonix.sdk)
for f in "$TARGET"/aars/*.aar "$TARGET"/test-aars/*.aar; do
  aar="${f%.aar}"
  case "$f" in */test-aars/*) CLASSES="$TARGET/test-classes" ;; *) CLASSES="$TARGET/classes" ;; esac
  # keep META-INF/*.kotlin_module: without it kotlinc cannot see the AAR's top-level functions (workDataOf, ...)
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$CLASSES" -x 'META-INF/MANIFEST.MF' 2>/dev/null || true
  for j in "$aar"/libs/*.jar; do unzip -qo "$j" -d "$CLASSES" -x 'META-INF/MANIFEST.MF' 2>/dev/null || true; done
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then res_args+=(-S "$aar/res"); fi
  pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)"
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
extra="$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)"

# 3. framework attrs newer than the API-29 framework-res.apk, with their real ids
#    (android:lStar, API 31, is used by androidx.core >= 1.6.0)
STUB="$TARGET/android-stub"
if [ ! -f "$STUB/stub.apk" ]; then
  mkdir -p "$STUB/res/values"
  echo '<manifest package="android"/>' > "$STUB/AndroidManifest.xml"
  cat > "$STUB/res/values/public.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
  aapt package -f -x -M "$STUB/AndroidManifest.xml" -S "$STUB/res" -F "$STUB/stub.apk"
fi

# 4. aapt: app res first (wins), then each AAR's res as overlay; R.java for every package
rm -rf "$GEN" && mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${res_args[@]}" \
  -I "$FRAMEWORK" -I "$STUB/stub.apk" \
  --extra-packages "$extra" \
  -J "$GEN" \
  -F "$TARGET/resources.ap_" 2>&1 | { grep -v 'ResourceType W' || true; }
exit "${PIPESTATUS[0]}"
