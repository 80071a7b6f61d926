#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar, puts their classes on the class paths
# (main ones in target/classes, test-only ones in target/test-classes) and makes R with aapt.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
unpacked=$target/aar/unpacked
rm -rf "$unpacked" "$target/generated-r"
mkdir -p "$unpacked" "$target/classes" "$target/test-classes" "$target/generated-r"
res_args=()
packages=()
for scope in main test; do
  out=$target/classes
  [[ $scope == test ]] && out=$target/test-classes
  for aar in "$target"/aar/$scope/*.aar; do
    [[ -e $aar ]] || continue
    dir=$unpacked/$scope/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [[ -f $jar ]] && unzip -q -o "$jar" -d "$out"
    done
    if [[ -d $dir/res ]]; then
      # Debian's aapt reads neither <id name="x"/> nor the API 31 attribute android:lStar.
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
        -e 's|<id name="\([^"]*\)"[^>]*/>|<item name="\1" type="id"/>|g' \
        -e '/<attr name="android:lStar"/d' {} +
      res_args+=(-S "$dir/res")
    fi
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [[ -n $pkg ]] && packages+=("$pkg")
  done
done
extra=$(printf '%s\n' "${packages[@]}" com.talritor.launcher | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res_args[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/resources.ap_" -J "$target/generated-r" --extra-packages "$extra"
find "$target/generated-r" -name R.java > "$target/generated-r/sources.txt"
javac -nowarn -d "$target/classes" @"$target/generated-r/sources.txt"
