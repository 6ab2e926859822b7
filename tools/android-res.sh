#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes for javac and surefire, res for aapt) and runs Debian's aapt:
# R classes for the app's packages and the libraries, the resource apk and Robolectric's test_config.
# Arguments: project base directory, build directory.
set -euo pipefail
B=$1; O=$2; A=$O/aars; G=$O/generated-sources/r
rm -rf "$A" "$G"; mkdir -p "$A" "$G" "$O/classes" "$O/test-classes/com/android/tools"
S=()
for f in "$O"/aar-files/main/*.aar; do
  d=$A/$(basename "$f" .aar); unzip -qo "$f" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$O/classes"; fi
  for j in "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$O/classes"; fi; done
  if [ -d "$d/res" ]; then  # aapt1 lacks aapt2's <id name="x"/>
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    S+=(-S "$d/res")
  fi
done
for f in "$O"/aar-files/all/*.aar; do  # test-only AARs
  if [ -f "$O/aar-files/main/$(basename "$f")" ]; then continue; fi
  t=$(mktemp -d); unzip -qo "$f" classes.jar -d "$t" || true
  if [ -f "$t/classes.jar" ]; then unzip -qo "$t/classes.jar" -d "$O/test-classes"; fi; rm -rf "$t"
done
# R for each library package whose bytecode uses <pkg>/R$
P=$(for j in "$A"/*/classes.jar; do unzip -p "$j"; done | grep -aoE '[A-Za-z0-9_/]+/R\$' |
    sed 's#/R\$##' | grep -vx android | sort -u | tr / . | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" \
  -S "$B/src/main/res" "${S[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$G" --extra-packages "cz.neonproject.core:$P" -F "$O/resources.apk"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=cz.neonproject.neonbase\n' \
  "$B/src/main/AndroidManifest.xml" "$O/resources.apk" > "$O/test-classes/com/android/tools/test_config.properties"
