#!/bin/sh
# Unpacks the support-library aars onto the classpath and makes R and the resource package with aapt.
set -e
T=target
for kind in main test; do
  classes=$T/classes; [ $kind = test ] && classes=$T/test-classes
  mkdir -p $classes
  for aar in $T/aar/$kind/*.aar; do
    [ -f "$aar" ] || continue
    dir=$T/aar/$kind/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "../$(basename "$aar")")
    [ -f "$dir/classes.jar" ] && (cd $classes && jar xf "../../$dir/classes.jar")
  done
done
res=""; pkgs=""
for dir in $T/aar/main/*/; do
  [ -d "${dir}res" ] && res="$res -S ${dir}res"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${dir}AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && pkgs="$pkgs${pkgs:+:}$pkg"
done
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets \
  --extra-packages "$pkgs" -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
