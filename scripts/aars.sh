#!/usr/bin/env bash
# Maven puts no AAR on a class path: this explodes the classes of the AARs that the build lists
# (target/aars-*.txt) into target/classes and target/test-classes, then runs Debian's aapt to make
# R and target/resources.ap_, the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD/target
explode() { # list of AARs, folder for their classes
  local aar dir jar
  for aar in $(tr ':' ' ' < "$1"); do
    dir=$top/aars/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" "$2"
      (cd "$dir" && jar xf "$aar" classes.jar libs res AndroidManifest.xml)
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$2" && jar xf "$jar")
      done
      # aapt v1 reads neither aapt2's <id/> nor the API 31 attribute android:lStar.
      find "$dir" -path '*/res/values*' -name '*.xml' -exec sed -i \
        -e 's|<id name="\([^"]*\)"[^>]*/>|<item type="id" name="\1"/>|g' \
        -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|g' {} +
    fi
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    local package
    package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
    # androidx.lifecycle.process's R stands in the sources already.
    [ "$package" != androidx.lifecycle.process ] && packages+=("$package")
  done
  return 0
}

explode "$top/aars-test.txt" "$top/test-classes"
res=() packages=() # R is made for the main AARs only
explode "$top/aars-main.txt" "$top/classes"

mkdir -p "$top/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" -A src/main/assets \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$top/generated-sources/r" -F "$top/resources.ap_"
