#!/bin/sh
# Run by the build (pom.xml, generate-sources): what the Android build tools would do for this plain Maven build.
# - Maven puts no AAR classes on the class path: each AAR's classes.jar is unpacked into target/classes (the ones
#   only tests need, such as androidx.test:monitor, into target/test-classes).
# - R classes and the resource package that Robolectric reads are made by Debian's aapt from src/main/res and the
#   resources of the AARs the app runs with (their own R classes, e.g. androidx.core.R, come out with the same ids).
set -e
target=$1; base=$2; framework=$3
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/aar-res"
res="-S $base/src/main/res"; packages=""
for aar in "$target"/aars-all/*.aar; do
  [ -f "$aar" ] || continue
  name=$(basename "$aar" .aar)
  if [ -f "$target/aars/$name.aar" ]; then dest="$target/classes"; else dest="$target/test-classes"; fi
  unzip -p "$aar" classes.jar > "$target/aar.jar"
  unzip -o -q "$target/aar.jar" -d "$dest"
  if [ "$dest" = "$target/classes" ] && unzip -l "$aar" 'res/*' >/dev/null 2>&1; then
    rm -rf "$target/aar-res/$name"; mkdir -p "$target/aar-res/$name"
    unzip -o -q "$aar" 'res/*' AndroidManifest.xml -d "$target/aar-res/$name"
    res="$res -S $target/aar-res/$name/res"
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$target/aar-res/$name/AndroidManifest.xml" | head -1)
    packages="$packages${packages:+:}$package"
  fi
done
extra=""; [ -n "$packages" ] && extra="--extra-packages $packages"
aapt package -f -m --auto-add-overlay $extra -J "$target/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" $res -I "$framework"
aapt package -f --auto-add-overlay -F "$target/resources.ap_" -M "$base/src/main/AndroidManifest.xml" $res -A "$base/src/main/assets" -I "$framework"
