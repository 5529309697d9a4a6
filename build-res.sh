#!/usr/bin/env bash
# Unpacks the AARs onto the class path and makes R with Debian's aapt (shared/android-build.md).
set -euo pipefail
cd "$(dirname "$0")"
t=target; out=$t/generated-sources/r
rm -rf $t/aar-x "$out"; mkdir -p $t/aar-x $t/classes "$out"
res=(); pkgs=()
for a in $t/aars/*.aar; do
  d=$t/aar-x/$(basename "$a" .aar); mkdir -p "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J "$out" \
  --extra-packages "$extra" -F $t/resources.ap_
