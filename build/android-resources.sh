#!/usr/bin/env bash
# Runs before javac: puts the classes of the AARs that Maven copied on the class paths, then runs
# aapt over res/ and theirs for the R classes and the resource package that Robolectric loads.
# Usage: android-resources.sh <AARs dir, with main/ and test/> <target dir>
set -euo pipefail
aars=$1 target=$2
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/aar-test-classes" "$target/generated-sources/r" \
    "$target/robolectric-config/com/android/tools"

res=(-S "$root/res") packages=()
for file in "$aars"/main/*.aar "$aars"/test/*.aar; do
  dir=${file%.aar} out=$target/classes
  [[ $file == "$aars"/test/* ]] && out=$target/aar-test-classes
  mkdir -p "$dir" && (cd "$dir" && jar xf "$file")
  [ -f "$dir/classes.jar" ] && (cd "$out" && jar xf "$dir/classes.jar")
  [ "$out" = "$target/classes" ] || continue
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
rm -rf "$target/classes/META-INF" "$target/aar-test-classes/META-INF"

aapt() { command aapt package -f --auto-add-overlay --non-constant-id "${res[@]}" -I "$framework" "$@"; }
aapt -m -M "$root/AndroidManifest.xml" -J "$target/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The tests' manifest declares the host activities that they start
aapt -M "$root/src/test/AndroidManifest.xml" -F "$target/resources.ap_"
printf 'android_resource_apk=%s\nandroid_custom_package=com.norbelor.lib\n' "$target/resources.ap_" \
    > "$target/robolectric-config/com/android/tools/test_config.properties"
