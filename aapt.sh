#!/bin/sh
# Run by pom.xml in generate-sources: unpacks the AARs that maven-dependency-plugin copied
# (classes into target/classes or target/test-classes, res for aapt), then makes R and the
# resource table target/resources.ap_ with Debian's aapt.
set -e
t=target
res=""
for scope in compile test; do
    out=$t/classes
    [ $scope = compile ] || out=$t/test-classes
    for a in $t/aar/$scope/*.aar; do
        [ -f "$a" ] || continue
        d=$t/aar-x/$scope/$(basename "$a" .aar)
        mkdir -p "$d" "$out"
        unzip -qo "$a" -d "$d"
        [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$out"
        [ ! -d "$d/res" ] || res="$res -S $d/res"
    done
done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
    -M src/main/AndroidManifest.xml -S src/main/res $res \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
    --custom-package com.soltavia.android.fishsize3 -J $t/generated-sources/r -F $t/resources.ap_
