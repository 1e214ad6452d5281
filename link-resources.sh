#!/usr/bin/env bash
# Build step that pom.xml runs before compiling: unpacks the AndroidX AARs that Maven copied to
# target/aar, puts their classes on the class path, and links their resources with the app's
# through aapt into the R classes (target/generated-sources/r) and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar-unpacked generated-sources/r
mkdir -p aar-unpacked classes test-classes generated-sources/r
res=() packages=()
for aar in aar/*.aar; do
  dir=aar-unpacked/$(basename "$aar" .aar)
  unzip -q "$aar" -d "$dir"
  case $aar in aar/monitor-*|aar/espresso-*) classes=test-classes ;; *) classes=classes ;; esac
  # classes.jar keeps its META-INF/*.kotlin_module files, so Kotlin sees top-level functions.
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$classes"; fi
  if [ -d "$dir/res" ]; then
    # Debian's aapt 1 rejects <id name="x"/>; <item name="x" type="id"/> is the same resource.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)" */>|<item name="\1" type="id"/>|g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(grep -o -m1 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  --extra-packages "$extra" -I android-all-14.jar -J generated-sources/r -F resources.ap_
