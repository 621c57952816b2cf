#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that copy-dependencies put in target/aars,
# puts their classes on the class path (test-only AARs on the test class path), links the app's
# and the AARs' resources with Debian's aapt into R.java and target/android/resources.ap_, and gives
# each AAR package an R whose nested classes extend the app's.
set -euo pipefail
t=target
app=com.mp3.ringtone.maker.bassbooster.equalizer
gen=$t/generated-sources/aapt
rm -rf "$t/aar" "$gen"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/android" "$gen"

res=() pkgs=()
# The first -S wins a clash: the app's own resources, then material, then appcompat, then the rest.
for f in $(ls $t/aars/all/material-*.aar $t/aars/all/appcompat-*.aar; ls $t/aars/all/*.aar) ; do
  n=$(basename "$f" .aar) d=$t/aar/$(basename "$f" .aar)
  [ -d "$d" ] && continue
  unzip -qo "$f" -d "$d"
  out=$t/test-classes
  [ -f "$t/aars/main/$n.aar" ] && out=$t/classes
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
  if [ "$out" = "$t/classes" ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F $t/android/resources.ap_

r=$gen/${app//.//}/R.java
sed -i 's/public static final class/public static class/' "$r"
classes=$(sed -n 's/.*public static class \([a-z]*\) .*/\1/p' "$r")
for p in $(printf '%s\n' "${pkgs[@]}" | sort -u); do
  [ "$p" = "$app" ] && continue
  mkdir -p "$gen/${p//.//}"
  {
    echo "package $p;"
    echo "public final class R {"
    for c in $classes; do echo "  public static class $c extends $app.R.$c {}"; done
    echo "}"
  } > "$gen/${p//.//}/R.java"
done
