#!/usr/bin/env bash
# Run by the pom in generate-sources: unpacks the AARs that Maven copied to target/aars, puts their
# classes into target/classes (compile scope) or target/test-classes (test scopes), links the
# resources with Debian's aapt into R sources and a resource apk, and writes the file by which
# Robolectric finds the app's manifest, resources and assets.
set -euo pipefail
shopt -s nullglob
target=$1
aars=$target/aars
gen=$target/generated-sources/r
apk=$target/resources.ap_

unpack() { # $1 scope, $2 classes folder
  mkdir -p "$aars/x/$1" "$2"
  for aar in "$aars/$1"/*.aar; do
    name=$(basename "$aar" .aar)
    [ "$1" = test ] && [ -e "$aars/main/$name.aar" ] && continue
    out=$aars/x/$1/$name
    [ -d "$out" ] || unzip -qo "$aar" -d "$out"
    for jar in "$out"/classes.jar "$out"/libs/*.jar; do
      unzip -qn "$jar" -d "$2"
    done
  done
}
unpack main "$target/classes"
unpack test "$target/test-classes"

if [ ! -f "$apk" ] || [ -n "$(find src/main/AndroidManifest.xml src/main/res src/main/assets "$aars/main" -newer "$apk" | head -1)" ]; then
  args=(-S src/main/res)
  pkgs=()
  for d in "$aars"/x/main/*/; do
    [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && args+=(-S "$d/res")
    [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
  extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
  rm -rf "$gen" && mkdir -p "$gen"
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${args[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" --extra-packages "$extra" -F "$apk"
fi

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$apk
android_custom_package=com.melvilix.android.BSTS.driver
PROPS
