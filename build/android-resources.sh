#!/usr/bin/env bash
# Runs before javac: puts the classes of the AARs that Maven copied on the class paths, then runs
# aapt over res/ and theirs for the R classes and the resource package that Robolectric loads.
# Usage: android-resources.sh <AARs dir, with main/ and test/> <target dir> [host manifest]
# The host manifest, the tests' by default, declares the activities that Robolectric starts.
set -euo pipefail
aars=$1 target=$2
root=$(cd "$(dirname "$0")/.." && pwd)
host=${3:-$root/src/test/AndroidManifest.xml}
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/aar-test-classes" "$target/generated-sources/r" \
    "$target/robolectric-config/com/android/tools"

package_of() { grep -o 'package="[^"]*"' "$1" | head -1 | cut -d'"' -f2; }

res=(-S "$root/res") packages=()
for file in "$aars"/main/*.aar "$aars"/test/*.aar; do
  dir=${file%.aar} out=$target/classes
  [[ $file == "$aars"/test/* ]] && out=$target/aar-test-classes
  mkdir -p "$dir" && (cd "$dir" && jar xf "$file")
  [ -f "$dir/classes.jar" ] && (cd "$out" && jar xf "$dir/classes.jar")
  [ "$out" = "$target/classes" ] || continue
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(package_of "$dir/AndroidManifest.xml")")
  fi
done
rm -rf "$target/classes/META-INF" "$target/aar-test-classes/META-INF"

aapt() { command aapt package -f --auto-add-overlay --non-constant-id "${res[@]}" -I "$framework" "$@"; }
aapt -m -M "$root/AndroidManifest.xml" -J "$target/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
aapt -M "$host" -F "$target/resources.ap_"
printf 'android_resource_apk=%s\nandroid_custom_package=%s\n' "$target/resources.ap_" \
    "$(package_of "$host")" \
    > "$target/robolectric-config/com/android/tools/test_config.properties"
