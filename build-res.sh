#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that copy-dependencies put in target/aar, puts their
# classes on the class path (androidx.test's on the test one), and makes the resource table
# target/resources.ap_ and the libraries' R classes with aapt. The app's R.java is checked in.
set -euo pipefail
cd "$(dirname "$0")"
t=target
trap 'rm -f $t/aar/*.aar' EXIT # the next build copies them anew, so an old version never stays
rm -rf $t/aar/x && mkdir -p $t/aar/x
mkdir -p $t/classes $t/test-classes $t/generated-sources/aapt
res=(-S src/main/res)
pkgs=()
for a in $t/aar/*.aar; do
  d=$t/aar/x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  case $(basename "$a") in androidx.test.*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $out; fi
  if [ -d "$d/res" ]; then
    # aapt1 takes no <id name="x"/> in values
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ -J $t/generated-sources/aapt \
  --custom-package androidx.core --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
