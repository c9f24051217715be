#!/usr/bin/env bash
# Unpacks each AAR under target/aar/<name>/ (res/ and AndroidManifest.xml for aapt) and puts its classes in target/classes.
set -euo pipefail
cd target
rm -rf aar && mkdir -p aar classes
for f in aarfiles/*.aar; do
    n=$(basename "$f" .aar)
    unzip -q -o "$f" -d "aar/$n"
    for j in "aar/$n/classes.jar" aar/"$n"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -q -o "$j" -x 'META-INF/*' -d classes; fi
    done
done
