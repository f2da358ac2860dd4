#!/bin/bash
# Unpacks the AARs onto the class paths and builds the resource table and the library R classes
# with Debian's aapt. Its framework (API 29) lacks the manifest's newer attributes: aapt gets a copy
# without them, while Robolectric reads the real manifest. $1 is the framework-res.apk.
set -e
T=target; rm -rf $T/aar $T/generated-sources/r; mkdir -p $T/aapt $T/aar $T/classes $T/test-classes $T/generated-sources/r
for a in $T/test-aars/*.aar; do [ ! -f $T/aars/$(basename $a) ] || rm $a; done
for a in $T/aars/*.aar $T/test-aars/*.aar; do [ -f $a ] || continue; d=$T/aar/$(basename $(dirname $a))/$(basename $a .aar); mkdir -p $d; unzip -qo $a -d $d; done
for d in $T/aar/*/*; do out=$T/classes; case $d in */test-aars/*) out=$T/test-classes;; esac
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $out || true; done; done
find $T/aar/aars -path '*/res/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g; /android:lStar/d' {} +
RES=; PKGS=
for d in $T/aar/aars/*; do [ -d $d/res ] && RES="$RES -S $d/res"; PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"; done
sed -E '/android:(localeConfig|dataExtractionRules)=/d; s/systemExempted/dataSync/' src/main/AndroidManifest.xml > $T/aapt/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --non-constant-id -M $T/aapt/AndroidManifest.xml -S src/main/res $RES -A src/main/assets -I "$1" -F $T/resources.ap_ -J $T/generated-sources/r --extra-packages ${PKGS#:}
rm -f $T/generated-sources/r/com/bradevel/android/R.java
