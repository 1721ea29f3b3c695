#!/usr/bin/env bash
# Android build steps that Maven has no plugin for. Run by exec-maven-plugin in phase
# generate-sources, after maven-dependency-plugin has written the AAR lists and unpacked the
# framework resource table. Needs aapt2 (Debian package "aapt"; tools/setup.sh installs it).
#
#  1. unpacks every AAR of the build (main: compile+runtime scope, test: test-only scope);
#  2. puts the classes of each AAR (classes.jar and libs/*.jar) into target/classes (main AARs)
#     or target/test-classes (test-only AARs, e.g. androidx.test:monitor), so that kotlinc,
#     javac and surefire all see them without any AAR on a Maven class path;
#  3. compiles the res/ of every AAR and of src/main/res with aapt2 and links them, with the
#     assets of src/main/assets, against the API 34 framework resource table into
#     target/android/resources.ap_, writing the app's R.java
#     (aapt2 --java) and one R.java per AAR package (from that AAR's R.txt, with the app's final
#     ids) into target/generated-sources/aapt;
#  4. writes com/android/tools/test_config.properties into target/test-classes, which is where
#     Robolectric (DefaultManifestFactory) looks for the manifest, resource APK and R package.
set -euo pipefail

BASEDIR=$(cd "$1" && pwd)
mkdir -p "$2"; TARGET=$(cd "$2" && pwd)
A=$TARGET/android
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_RES=$BASEDIR/src/main/res
APP_ASSETS=$BASEDIR/src/main/assets
GEN=$TARGET/generated-sources/aapt
JOBS=$(nproc 2>/dev/null || echo 2)

AAPT2=${AAPT2:-$(command -v aapt2 || true)}
if [ -z "$AAPT2" ]; then
  echo "android-prepare: aapt2 not found. Install it with: bash tools/setup.sh (Debian package 'aapt')" >&2
  exit 1
fi

mkdir -p "$A" "$TARGET/classes" "$TARGET/test-classes" "$GEN"

# xzip: extract zip $1 into the current directory; lzip: list its entries.
# unzip is ~30x faster than starting a JVM (jar) per archive; jar is the fallback.
if command -v unzip >/dev/null; then
  xzip() { unzip -qo "$1"; }; lzip() { unzip -Z1 "$1"; }
else
  xzip() { jar xf "$1"; }; lzip() { jar tf "$1"; }
fi

# ---- 0: the sources to build: src/main/java less the files listed in tools/not-built.txt,
# plus the stand-ins of stubs/android (libraries that no registry here serves) ------------------
SRC=$TARGET/main-src
rm -rf "$SRC"; mkdir -p "$SRC"
cp -r "$BASEDIR/src/main/java/." "$SRC/"
cp -r "$BASEDIR/stubs/android/." "$SRC/"
sed -e 's/[[:space:]]*#.*$//' -e '/^$/d' "$BASEDIR/tools/not-built.txt" | while IFS= read -r f; do rm -f "$SRC/$f"; done
echo "android-prepare: $(find "$SRC" -name '*.kt' -o -name '*.java' | wc -l) source files to build"

# ---- 1+2: unpack AARs and their classes -----------------------------------------------------
# Lists are written by dependency:build-classpath (':'-separated). The order is Maven's class
# path order: a library comes before its own dependencies.
read_list() { if [ -s "$1" ]; then { tr ':' '\n' < "$1"; echo; } | sed '/^$/d'; fi; }

unpack_aars() { # $1 list file, $2 kind (main|test), $3 classes dir
  local list=$1 kind=$2 classes=$3 stamp="$A/unpacked-$2.stamp" files="$A/unpacked-$2.files"
  local want; want=$(cat "$list" 2>/dev/null; echo; ls -d "$classes" 2>/dev/null)
  if [ -f "$stamp" ] && [ "$(cat "$stamp")" = "$want" ] && [ -f "$classes/.aar-classes-$kind" ]; then
    return 0
  fi
  # the AAR set changed: first remove what the previous set put there (no stale classes)
  if [ -f "$files" ]; then (cd "$classes" && tr '\n' '\0' < "$files" | xargs -0 rm -f --); fi
  rm -rf "$A/aar-$kind"; mkdir -p "$A/aar-$kind"; : > "$files"
  local i=0 aar dir jar
  while IFS= read -r aar; do
    i=$((i + 1))
    dir=$A/aar-$kind/$(printf '%03d' $i)-$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && xzip "$aar")
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] || continue
      (cd "$classes" && xzip "$jar")
      lzip "$jar" | grep -v '/$' >> "$files" || true
    done
  done < <(read_list "$list")
  rm -f "$classes/META-INF/MANIFEST.MF"
  touch "$classes/.aar-classes-$kind"
  echo "$want" > "$stamp"
  echo "android-prepare: unpacked $i $kind AAR(s) into $classes"
}
unpack_aars "$A/aars-main.txt" main "$TARGET/classes"
unpack_aars "$A/aars-test.txt" test "$TARGET/test-classes"

APP_PACKAGE=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)

# ---- 3: resources ----------------------------------------------------------------------------
FRAMEWORK=$A/android-34.apk
if [ ! -f "$FRAMEWORK" ]; then
  (cd "$A/framework" && jar cfM0 "$FRAMEWORK" AndroidManifest.xml resources.arsc)
fi

res_inputs() {
  cat "$A/aars-main.txt" 2>/dev/null
  for f in "$MANIFEST" "$APP_RES" "$APP_ASSETS"; do
    if [ -e "$f" ]; then find "$f" -type f -printf '%p %s %T@\n' | sort; fi
  done
}
RES_STAMP=$A/resources.stamp
want=$(res_inputs | md5sum)
if [ -f "$RES_STAMP" ] && [ "$(cat "$RES_STAMP")" = "$want" ] && [ -f "$A/resources.ap_" ]; then
  echo "android-prepare: resources up to date"
else
  rm -rf "$A/flat" "$GEN"; mkdir -p "$A/flat" "$GEN"
  # compile each AAR's res/ (in parallel)
  ls -d "$A"/aar-main/*/res 2>/dev/null | while read -r r; do
    [ -n "$(ls -A "$r")" ] && echo "$r"
  done > "$A/res-dirs.txt" || true
  xargs -a "$A/res-dirs.txt" -P "$JOBS" -I{} sh -c \
    'n=$(basename "$(dirname "$1")"); "$2" compile --dir "$1" -o "$3/$n.zip"' _ {} "$AAPT2" "$A/flat"
  if [ -d "$APP_RES" ]; then "$AAPT2" compile --dir "$APP_RES" -o "$A/flat/zzz-app.zip"; fi

  # overlays: the last one wins, so libraries go deepest-first (reverse class path order), app last
  overlays=()
  for z in $(ls "$A"/flat/[0-9]*.zip 2>/dev/null | sort -r); do overlays+=(-R "$z"); done
  [ -f "$A/flat/zzz-app.zip" ] && overlays+=(-R "$A/flat/zzz-app.zip")

  assets=()
  [ -d "$APP_ASSETS" ] && assets+=(-A "$APP_ASSETS")
  for d in "$A"/aar-main/*/assets; do [ -d "$d" ] && assets+=(-A "$d"); done

  "$AAPT2" link -o "$A/resources.ap_" \
    -I "$FRAMEWORK" \
    --manifest "$MANIFEST" \
    --auto-add-overlay \
    --java "$GEN" \
    --output-text-symbols "$A/R.txt" \
    "${assets[@]}" \
    "${overlays[@]}"

  # An R class for every AAR package, as AGP makes them: only the symbols named in that AAR's
  # R.txt, with the final ids from the app's R.txt (AAR bytecode reads R fields at run time).
  nlib=0
  for pkg in $(for m in "$A"/aar-main/*/AndroidManifest.xml; do
                 sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$m" | head -1
               done | sort -u); do
    rtxts=()
    for d in "$A"/aar-main/*/; do
      [ -s "$d/R.txt" ] || continue
      [ "$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)" = "$pkg" ] || continue
      rtxts+=("$d/R.txt")
    done
    [ ${#rtxts[@]} -gt 0 ] || continue
    [ "$pkg" = "$APP_PACKAGE" ] && continue
    out="$GEN/${pkg//.//}/R.java"; mkdir -p "$(dirname "$out")"
    awk -v pkg="$pkg" -v app="$A/R.txt" '
      FILENAME != app { want[$2 " " $3] = 1; next }
      !(($2 " " $3) in want) { next }
      { found[$2 " " $3] = 1 }
      {
        type = $2; name = $3
        if (!(type in seen)) { seen[type] = 1; types[++nt] = type }
        if ($1 == "int[]") {
          v = $0; sub(/^[^{]*/, "", v)
          body[type] = body[type] "    public static final int[] " name " = " v ";\n"
        } else {
          body[type] = body[type] "    public static final int " name " = " $4 ";\n"
        }
      }
      END {
        print "package " pkg ";\n\n/** Generated by tools/android-prepare.sh from the AAR R.txt and the app R.txt. */"
        print "public final class R {\n  private R() {}"
        for (i = 1; i <= nt; i++) {
          t = types[i]
          printf "\n  public static final class %s {\n    private %s() {}\n%s  }\n", t, t, body[t]
        }
        print "}"
        for (k in want) if (!(k in found)) missing++
        # names that the AAR was built against but the newer dependency versions no longer have:
        # dropped, as AGP does (harmless unless that AAR code reads them: NoSuchFieldError)
        if (missing) printf "android-prepare: note: %s R: %d symbols of older dependency versions dropped\n", pkg, missing > "/dev/stderr"
      }' "${rtxts[@]}" "$A/R.txt" > "$out"
    nlib=$((nlib + 1))
  done
  echo "$want" > "$RES_STAMP"
  echo "android-prepare: linked $(wc -l < "$A/res-dirs.txt") AAR res dirs + app res into $A/resources.ap_; R for $APP_PACKAGE + $nlib AAR packages"
fi

# ---- 3b: resource holders -------------------------------------------------------------------
# The code names its resources through holder classes (resources.StringRes.ok,
# app.request.ViewerLayouts.VIEWER, ...) and through R classes in other packages. Each holder is
# written here with the names that the built sources use, each field pointing at the aapt-made R:
# value resources keep their name, file resources (layouts, drawables, ...) take it in snake case.
# A name used without its resource in src/main/res fails the build at that field.
APP_R="${APP_PACKAGE}.R"
for pkg in resources app app.request; do
  out="$GEN/${pkg//.//}/R.java"; mkdir -p "$(dirname "$out")"
  sed "s/^package ${APP_PACKAGE//./\\.};/package $pkg;/" "$GEN/${APP_PACKAGE//.//}/R.java" > "$out"
done
snake() { sed -E 's/([a-z0-9])([A-Z])/\1_\2/g' | tr 'A-Z' 'a-z'; }
holder() { # $1 package.Class, $2 resource type, $3 file (snake case names) or value
  local cls=${1##*.} pkg=${1%.*} out="$GEN/${1//.//}.java" names
  names=$(grep -rhoE "\\b$cls\\.[A-Za-z_][A-Za-z0-9_]*" "$SRC" | sed "s/^$cls\\.//" | sort -u || true)
  mkdir -p "$(dirname "$out")"
  {
    echo "package $pkg;"; echo
    echo "/** Generated by tools/android-prepare.sh: the $2 resources that the sources name as $cls.x. */"
    echo "public final class $cls {"; echo "  private $cls() {}"
    for n in $names; do
      if [ "$3" = file ]; then r=$(echo "$n" | snake); else r=$n; fi
      echo "  public static final int $n = $APP_R.$2.$r;"
    done
    echo "}"
  } > "$out"
}
for h in resources.IdRes resources.Ids res.Ids app.request.ViewerIds; do holder $h id value; done
for h in resources.StringRes resources.Strings res.Strings app.request.ResString app.request.ViewerStrings; do holder $h string value; done
for h in resources.LayoutRes resources.Layouts res.Layouts app.request.ViewerLayouts; do holder $h layout file; done
for h in resources.NotificationDrawableRes res.NotificationDrawableRes app.request.ViewerDrawables; do holder $h drawable file; done
for h in resources.XmlRes app.request.ViewerPreferences; do holder $h xml file; done
holder resources.ColorRes color value; holder resources.DimenRes dimen value
holder resources.ArrayIds array value; holder app.request.ResourceIds array value
holder app.request.StyleIds style value; holder resources.RawRes raw file
holder resources.MenuRes menu file; holder app.request.ResourceLayouts anim file

# ---- 4: Robolectric's build-system API file ------------------------------------------------
mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$A/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS
