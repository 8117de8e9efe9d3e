#!/bin/bash
# aar-classes.sh AAR_DIR DEST: unzips classes.jar and libs/*.jar of every AAR_DIR/*.aar into DEST,
# concatenating META-INF/services files instead of overwriting them.
set -euo pipefail
src=$1; dest=$2; tmp=$(mktemp -d); mkdir -p "$dest"
put() {
  unzip -qqo "$1" -d "$dest" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*/module-info.class' 'META-INF/services/*' || [ $? -eq 11 ]
  for s in $(unzip -Z1 "$1" 'META-INF/services/*' 2>/dev/null | grep -v '/$' || true); do
    mkdir -p "$dest/META-INF/services"; unzip -p "$1" "$s" >> "$dest/$s"; echo >> "$dest/$s"
  done
}
n=0
for a in "$src"/*.aar; do
  rm -rf "$tmp"/*; unzip -qqo "$a" 'classes.jar' 'libs/*' -d "$tmp" 2>/dev/null || true
  [ -f "$tmp/classes.jar" ] && put "$tmp/classes.jar"
  for j in "$tmp"/libs/*.jar; do [ -f "$j" ] && put "$j"; done
  n=$((n+1))
done
rm -rf "$tmp"; echo "aar-classes: $n AARs into $dest"
