#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (classes of the main ones into target/classes,
# of the test-only ones into target/test-classes) and compiles the app's and the AARs' resources
# with Debian's aapt into target/wfc.apk, the apk Robolectric loads, with the libraries' R classes
# in target/generated-sources/r. The app keeps its hand-written R.java.
set -euo pipefail
gen=target/generated-sources/r
res=(-S src/main/res)
packages=()
rm -rf "$gen" target/aar
mkdir -p "$gen" target/aar
for scope in main test; do
  classes=target/classes
  [ "$scope" = test ] && classes=target/test-classes
  mkdir -p "$classes"
  for aar in target/aars/"$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F target/wfc.apk -J "$gen" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm "$gen"/de/jalvirix/wfcwidget/R.java
