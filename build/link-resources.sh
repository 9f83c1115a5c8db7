#!/usr/bin/env bash
# Links the app's resources with Debian's aapt (R for the app and every library package, and the
# resource package Robolectric reads), and puts each AAR's classes on the class path.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
rm -rf $out/generated-sources/r
mkdir -p $out/generated-sources/r $out/classes $out/test-classes $out/aar
res=(); pkgs=()
for file in $out/aars/*.aar; do
  name=$(basename "$file" .aar)
  aar=$out/aar/$name
  rm -rf "$aar" && unzip -qo "$file" -d "$aar"
  # Robolectric's own AARs go on the test class path only
  case $name in monitor|espresso-idling-resource) test=1; dest=$out/test-classes;; *) test=; dest=$out/classes;; esac
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$dest"
  [ -n "$test" ] && continue
  # aapt rejects <id name="x"/> in a library's values
  for v in "$aar"/res/values/values.xml; do
    [ -f "$v" ] && sed -i -E 's|<id name="([^"]*)"[^/]*/>|<item type="id" name="\1"/>|g' "$v"
  done
  [ -d "$aar/res" ] && res+=(-S "$aar/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $out/generated-sources/r \
  --extra-packages "$extra" -F $out/resources.ap_
