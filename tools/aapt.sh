#!/usr/bin/env bash
# Runs Debian's aapt (v1) over the app's res + the res of every unpacked AAR.
# Produces: target/generated-sources/aapt/**/R.java for every AAR package (NOT for the app package:
# its R.java is committed in src/main/java), target/resources.ap_ (compiled resources + manifest)
# for Robolectric, and target/aapt/app-R.java (the app R aapt would have generated, for id checks).
set -euo pipefail
BASE=$1; TARGET=$2; FRAMEWORK=$3
MANIFEST=$BASE/src/main/AndroidManifest.xml
GEN=$TARGET/generated-sources/aapt
WORK=$TARGET/aapt
rm -rf "$GEN" "$WORK"; mkdir -p "$GEN" "$WORK"

# explode each AAR (target/aars/{main,test}/X.aar -> target/aars/{main,test}/X/) and put its classes
# (classes.jar + libs/*.jar) into target/classes (main) or target/test-classes (test-only AARs)
explode() { # $1 = aar dir, $2 = classes output dir
  mkdir -p "$2"
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    d="${f%.aar}"
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$f" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$2"; fi
    done
  done
}
explode "$TARGET/aars/main" "$TARGET/classes"
explode "$TARGET/aars/test" "$TARGET/test-classes"

app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
res_args=(-S "$BASE/src/main/res")
pkgs=()
for aar in "$TARGET"/aars/main/*/; do
  [ -f "$aar/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res" 2>/dev/null)" ]; then
    # aapt v1 cannot read some aapt2-era syntax: work on a sanitised copy
    name=$(basename "$aar")
    mkdir -p "$WORK/res"; cp -r "$aar/res" "$WORK/res/$name"
    find "$WORK/res/$name" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id( |/|>)#<item type="id"\1#g' -e 's#</id>#</item>#g' \
      -e 's#<attr name="android:lStar" */>##g' -e 's#<attr name="android:lStar"></attr>##g'
    res_args+=(-S "$WORK/res/$name")
  fi
  # a library needs an R class if it declares symbols (R.txt non-empty)
  if [ -s "$aar/R.txt" ] && [ -n "$pkg" ] && [ "$pkg" != "$app_pkg" ]; then
    pkgs+=("$pkg")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
echo "aapt: ${#res_args[@]} res args, extra packages: $extra"

aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  "${res_args[@]}" \
  -I "$FRAMEWORK" \
  -J "$GEN" \
  --extra-packages "$extra" \
  --output-text-symbols "$WORK" \
  -F "$TARGET/resources.ap_"

# android:lStar (API 31) is not in the API-29 framework-res that aapt links against: it was dropped from
# <declare-styleable> above; give library code the field it references, aliased to the library's own lStar attr
find "$GEN" -name R.java -print0 | xargs -0 -r sed -i -E \
  's#^( *)public static (final )?int ColorStateListItem_lStar ?= ?([0-9]+);#&\n\1public static \2int ColorStateListItem_android_lStar = \3;#'

# the app's own R is committed in src/main/java: keep aapt's copy aside (for id checks) and drop it from sources
app_r="$GEN/${app_pkg//.//}/R.java"
mv "$app_r" "$WORK/app-R.java"
rmdir -p "$(dirname "$app_r")" 2>/dev/null || true
# every id in the committed R.java must be what aapt assigned (public.xml pins them); fail loudly otherwise
# ids in decimal (the committed R.java) or hex (aapt's) compare as numbers
ids() { awk '/class [a-z]+ *\{/ { match($0, /class [a-z]+/); cls = substr($0, RSTART + 6, RLENGTH - 6) }
             /int [A-Za-z0-9_]+ *= *[0-9x]/ { l = $0; gsub(/[ ;]/, "", l); sub(/.*int/, "", l); split(l, kv, "=");
                                          print cls "." tolower(kv[1]), kv[2] }' "$1" |
        while read -r k v; do echo "$k=$((v))"; done | sort; }
committed_r="$BASE/src/main/java/${app_pkg//.//}/R.java"
if [ -f "$committed_r" ]; then
  bad=$(comm -23 <(ids "$committed_r") <(ids "$WORK/app-R.java"))
  if [ -n "$bad" ]; then
    echo "aapt: ERROR: committed R.java ids differ from aapt's (pin them in res/values/public.xml):" >&2
    echo "$bad" >&2
    exit 1
  fi
  echo "aapt: committed R.java ids match aapt ($(ids "$committed_r" | wc -l) ids)"
fi
echo "aapt: generated $(find "$GEN" -name R.java | wc -l) library R.java files; resources.ap_ $(stat -c %s "$TARGET/resources.ap_") bytes"
