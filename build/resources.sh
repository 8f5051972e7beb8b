#!/usr/bin/env bash
# Runs at generate-sources (see pom.xml). Explodes the AARs that Maven copied to target/aars, puts
# their classes on the class paths (androidx.test ones into target/test-aar-classes, which only
# surefire's class path holds) and runs Debian's aapt over the app's resources, the AARs' res/
# folders and the assets. aapt writes R.java for the app and every library package, and
# target/resources.ap_, which Robolectric loads.
set -euo pipefail
target=$1
project=$(dirname "$target")
gen=$target/generated-sources/r
mkdir -p "$gen" "$target/classes" "$target/test-aar-classes"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aars/exploded/$name
  rm -rf "$dir"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  case $name in
    androidx.test*) classes=$target/test-aar-classes ;;
    *) classes=$target/classes ;;
  esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then
      unzip -q -o "$jar" -d "$classes"
    fi
  done
  if [ "$classes" = "$target/classes" ] && [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay \
  -M "$project/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$project/src/main/res" "${res_args[@]}" \
  -A "$project/src/main/assets" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$gen" -F "$target/resources.ap_"
