#!/usr/bin/env bash
# Android resource step for a plain Maven build (no Android SDK, no Gradle).
# Run by Maven (exec-maven-plugin, phase generate-sources) as:
#   android-build.sh <project basedir> <project build dir> <app package>
# Needs: aapt + android-framework-res (Debian), unzip.
# Input : <build dir>/aar-list.txt       ':'-separated .aar files of scopes compile+runtime, classpath order
#         <build dir>/aar-list-test.txt  same for all scopes (adds test-only AARs, e.g. androidx.test:monitor)
#         (both written by maven-dependency-plugin:build-classpath with includeTypes=aar)
# Output: <build dir>/aars/NNN-<name>/           each AAR unpacked (res/ patched for aapt v1)
#         <build dir>/classes/                    classes.jar + libs/*.jar of every compile/runtime AAR
#         <build dir>/test-classes/               classes of test-only AARs
#         <build dir>/generated-sources/r/        R.java of the app and of every library package
#         <build dir>/resources.ap_               resource APK: binary manifest, resources.arsc, res/, assets/
#         <build dir>/R.txt                       the app's resource symbols
set -euo pipefail
base=$(cd "$1" && pwd)
target=$2
app_pkg=$3
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

need() { echo "android-build.sh: $1 not found; run: apt-get install -y $2" >&2; exit 1; }
command -v aapt >/dev/null 2>&1 || need aapt "aapt android-framework-res"
[ -f "$framework" ] || need "$framework" android-framework-res
command -v unzip >/dev/null 2>&1 || need unzip unzip

exploded=$target/aars
gen=$target/generated-sources/r
rm -rf "$exploded" "$gen"
mkdir -p "$exploded" "$gen" "$target/classes" "$target/test-classes"

read_list() { tr -d '\n' < "$1" | tr ':' '\n' | sed '/^$/d'; }
mapfile -t main_aars < <(read_list "$target/aar-list.txt")
mapfile -t test_only_aars < <(read_list "$target/aar-list-test.txt" | grep -vxF -f <(read_list "$target/aar-list.txt") || true)

res_args=()
[ -d "$base/src/main/res" ] && res_args+=(-S "$base/src/main/res")
asset_args=()
[ -d "$base/src/main/assets" ] && asset_args+=(-A "$base/src/main/assets")
extra=()
n=0

unpack_classes() { # <exploded aar dir> <classes dir>
  local jar
  for jar in "$1/classes.jar" "$1"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}

for aar in "${main_aars[@]}"; do
  n=$((n + 1))
  dir=$exploded/$(printf '%03d' "$n")-$(basename "$aar" .aar)
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  unpack_classes "$dir" "$target/classes"
  has_res=false
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    has_res=true
    # Make AGP-era library resources acceptable to aapt v1 (same meaning):
    #  - <id name="x"/>  -> <item type="id" name="x"/>   (aapt v1 has no <id> tag)
    #  - <attr format=".." name="android:x"/> -> <attr name="android:x"/>   (aapt v1 reads it as a redefinition)
    #  - layout/menu/xml files: ="@id/x" -> ="@+id/x"   (aapt v1 wants an id declared before it is used)
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    find "$dir/res" -name '*.xml' ! -path '*/values*/*' -exec sed -i -e 's#="@id/#="@+id/#g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -d "$dir/assets" ]; then asset_args+=(-A "$dir/assets"); fi
  # the library's own R class (androidx.appcompat.R, ...) if it has or uses resources
  if $has_res || [ -s "$dir/R.txt" ]; then
    pkg=$(tr '\n' ' ' < "$dir/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
    if [ -n "$pkg" ] && [ "$pkg" != "$app_pkg" ]; then extra+=("$pkg"); fi
  fi
done

for aar in "${test_only_aars[@]}"; do
  n=$((n + 1))
  dir=$exploded/$(printf '%03d' "$n")-$(basename "$aar" .aar)
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  unpack_classes "$dir" "$target/test-classes"
done

extra_arg=()
if [ ${#extra[@]} -gt 0 ]; then
  extra_arg=(--extra-packages "$(printf '%s\n' "${extra[@]}" | sort -u | paste -sd: -)")
fi

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" \
  "${res_args[@]}" "${asset_args[@]}" \
  -I "$framework" \
  -J "$gen" "${extra_arg[@]}" \
  --output-text-symbols "$target" \
  -F "$target/resources.ap_"
