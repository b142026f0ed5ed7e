#!/usr/bin/env bash
# Android resources for a plain-Maven build, with Debian's aapt (1:10.0.0) and framework-res (API 29).
#
#   aapt.sh TARGET MANIFEST RES_DIR ASSETS_DIR MERGER_CLASSPATH
#
# TARGET/aar-files/*.aar   in:  the AARs (maven-dependency-plugin copy-dependencies, includeTypes=aar)
# TARGET/aar/<name>/       out: each AAR unpacked (plexus-archiver, hence unpack-dependencies, knows no .aar)
# TARGET/AndroidManifest.xml   out: app manifest merged with the AARs' (Google's manifest-merger)
# TARGET/generated-sources/r   out: R.java of the app package + library R classes (same ids)
# TARGET/resources.ap_         out: compiled resources + merged manifest + assets, for Robolectric
#
# Steps: 0 unpack, 1 make the AARs' res fit aapt 1 (in place, idempotent), 2 merge manifests,
#        3 one aapt run over the app's res and every AAR's res, 4 library R classes.
# Needs: apt-get install aapt android-framework-res unzip
set -euo pipefail
T=$1 MANIFEST=$2 RES=$3 ASSETS=$4 MERGER_CP=${5:-}
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AARFILES=$T/aar-files AAR=$T/aar GEN=$T/generated-sources/r APK=$T/resources.ap_ MERGED=$T/AndroidManifest.xml

command -v aapt >/dev/null && [ -f "$FW" ] || {
  echo "aapt.sh: needs Debian's aapt and $FW: apt-get install aapt android-framework-res" >&2; exit 1; }

shopt -s nullglob
# up to date: same set of AARs (the pom's copy-dependencies keeps their timestamps), no input newer
STAMP=$GEN/.aapt-stamp
AARLIST=$(cd "$AARFILES" && ls)
if [ -f "$STAMP" ] && [ -f "$APK" ] && [ "$(cat "$STAMP")" = "$AARLIST" ] && \
   [ -z "$(find "$AARFILES"/*.aar "$MANIFEST" "$RES" "$ASSETS" "$0" -newer "$STAMP" -print -quit 2>/dev/null)" ]; then
  echo "aapt.sh: resources up to date"; exit 0
fi

# ---------- 0. unpack AARs (again only when the .aar is newer than its directory) ----------------
mkdir -p "$AAR"
for d in "$AAR"/*/; do d=${d%/}; [ -f "$AARFILES/$(basename "$d").aar" ] || rm -rf "$d"; done   # dropped deps
for f in "$AARFILES"/*.aar; do
  d=$AAR/$(basename "$f" .aar)
  if [ ! -f "$d/.unpacked" ] || [ "$f" -nt "$d/.unpacked" ]; then
    rm -rf "$d"; mkdir -p "$d"
    if command -v unzip >/dev/null; then unzip -q -o "$f" -d "$d"; else (cd "$d" && jar xf "$f"); fi
    touch "$d/.unpacked"
  fi
done

# ---------- 1. AAR resources -> aapt 1 / API 29 -------------------------------------------------
LIBRES=("$AAR"/*/res)
if [ ${#LIBRES[@]} -gt 0 ]; then
  # a) qualifiers -v30 and up (API 30+ only: dynamic colours, android:lStar, system_* colours):
  #    dropped; the app's resources then resolve as on API 29
  find "${LIBRES[@]}" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended \
       -regex '.*-v(3[0-9]|[4-9][0-9]|[1-9][0-9][0-9])' -exec rm -rf {} +
  # b) aapt2-only value syntax: <id name=..>, format= on android: attrs, <dimen>30%</dimen>
  find "${LIBRES[@]}" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' \
    -e 's#<dimen name="([^"]+)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen">\2</item>#g'
  # c) aapt 1 rejects @id/x before @+id/x in the same file (aapt2 allows it)
  find "${LIBRES[@]}" -not -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E 's#"@id/#"@+id/#g'
  # d) aapt2 <macro> (material 1.6+): inline each @macro/NAME, drop the definitions
  MAC=$T/aapt-macros.sed
  { grep -rhoE '<macro name="[^"]+">[^<]*</macro>' "${LIBRES[@]}" --include='*.xml' || true; } \
    | sed -E 's#<macro name="([^"]+)">([^<]*)</macro>#s\#@macro/\1\\b\#\2\#g#' > "$MAC"
  if [ -s "$MAC" ]; then
    grep -rlE '@macro/' "${LIBRES[@]}" --include='*.xml' | xargs -r sed -i -E -f "$MAC"
    find "${LIBRES[@]}" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E 's#<macro name="[^"]+">[^<]*</macro>##g'
  fi
  # e) android: attrs newer than API 29 in declare-styleables (android:lStar in core 1.7+):
  #    made local attrs named android_X, so the R field (Styleable_android_X) the library code
  #    reads still exists; they never match an android: attribute, as on API 29.
  NEWATTRS=$(comm -23 \
    <({ grep -rhoE '<attr name="android:[A-Za-z0-9_]+"' "${LIBRES[@]}" --include='*.xml' || true; } | sed -E 's/.*android:([A-Za-z0-9_]+)"/\1/' | sort -u) \
    <(aapt dump resources "$FW" | sed -nE 's#.*spec resource 0x[0-9a-f]+ android:attr/([A-Za-z0-9_]+):.*#\1#p' | sort -u))
  for a in $NEWATTRS; do
    grep -rlE "<attr name=\"android:$a\"" "${LIBRES[@]}" --include='*.xml' | xargs -r sed -i -E \
      "s#<attr name=\"android:$a\"[^>]*/>#<attr name=\"android_$a\" format=\"float|integer|boolean|reference|color|dimension|string\"/>#g"
  done
fi

# ---------- 2. manifest: the app's merged with every AAR's ---------------------------------------
APPPKG=$(tr '\n' ' ' < "$MANIFEST" | grep -oE '<manifest[^>]*' | sed -nE 's/.*[[:space:]]package="([^"]+)".*/\1/p')
LIBMF=("$AAR"/*/AndroidManifest.xml)
if [ -n "$MERGER_CP" ] && [ ${#LIBMF[@]} -gt 0 ]; then
  # the merger (AGP 8.13's) rejects <uses-sdk> in the main manifest: its values go in as properties
  SDK=(); MAIN=$T/main-manifest.xml
  USES=$(tr '\n' ' ' < "$MANIFEST" | grep -oE '<uses-sdk[^>]*>' || true)
  for k in minSdkVersion targetSdkVersion maxSdkVersion; do
    v=$(sed -nE "s/.*android:$k=\"([^\"]+)\".*/\1/p" <<< "$USES")
    [ -n "$v" ] && SDK+=(--property "$(sed -E 's/([a-z])([A-Z])/\1_\2/g' <<< "$k" | tr a-z A-Z)=$v")
  done
  perl -0pe 's#<uses-sdk[^>]*>##s' "$MANIFEST" > "$MAIN"
  java -cp "$MERGER_CP" com.android.manifmerger.Merger --main "$MAIN" \
    --libs "$(IFS=:; echo "${LIBMF[*]}")" --placeholder "applicationId=$APPPKG" "${SDK[@]}" \
    --remove-tools-declarations --log WARNING --out "$MERGED"
else
  cp "$MANIFEST" "$MERGED"
fi

# ---------- 3. aapt ------------------------------------------------------------------------------
S=(-S "$RES")
for d in "${LIBRES[@]}"; do [ -n "$(ls -A "$d")" ] && S+=(-S "$d"); done
A=(); [ -d "$ASSETS" ] && A=(-A "$ASSETS")
PKGS=$(for m in "${LIBMF[@]}"; do tr '\n' ' ' < "$m" | grep -oE '<manifest[^>]*' \
       | sed -nE 's/.*[[:space:]]package="([^"]+)".*/\1/p'; done | grep -vx "$APPPKG" | sort -u | paste -sd: -)
rm -rf "$GEN"; mkdir -p "$GEN"
# Library R classes (androidx.appcompat.R, com.google.android.material.R, ...) must carry the ids of
# this merged table.  LIBRARY_R=aapt: aapt writes a full copy per package (--extra-packages; ~3 MB
# of source each, ~70 packages: slow javac).  LIBRARY_R=inherit (default): step 4.
EXTRA=(); [ "${LIBRARY_R:-inherit}" = aapt ] && [ -n "$PKGS" ] && EXTRA=(--extra-packages "$PKGS")
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MERGED" "${S[@]}" "${A[@]}" \
  -I "$FW" \
  -J "$GEN" "${EXTRA[@]}" \
  -F "$APK"
{ set +x; } 2>/dev/null

# ---------- 4. library R classes: the app's R, inherited -----------------------------------------
# The app R's nested classes are made non-final and each library gets
#   package androidx.appcompat; public final class R { public static final class attr extends <app>.R.attr {} ... }
# Library bytecode reads androidx/appcompat/R$attr.foo with getstatic; the JVM resolves a static
# field through the superclass, so these are the very fields (and ids) of the app's R.
if [ ${#EXTRA[@]} -eq 0 ]; then
  APPR=$GEN/${APPPKG//.//}/R.java
  sed -i -E 's/^    public static final class ([a-z_]+) \{/    public static class \1 {/' "$APPR"
  TYPES=$(sed -nE 's/^    public static class ([a-z_]+) \{/\1/p' "$APPR")
  for p in ${PKGS//:/ }; do
    f=$GEN/${p//.//}/R.java; mkdir -p "$(dirname "$f")"
    { echo "package $p;"
      echo "/** Generated by tools/aapt.sh: the ids of $APPPKG.R, inherited. */"
      echo "public final class R {"
      echo "    private R() {}"
      for t in $TYPES; do echo "    public static final class $t extends $APPPKG.R.$t {}"; done
      echo "}"; } > "$f"
  done
fi
echo "$AARLIST" > "$STAMP"
