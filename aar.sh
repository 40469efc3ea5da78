#!/bin/bash
# Unpacks the AARs that Maven resolved (target/aars.txt) and links the resources with Debian's aapt.
set -e
cd target
rm -rf classes aar gen && mkdir -p classes aar gen
pkgs=""
res=""
for f in $(tr ':' ' ' < aars.txt); do
  d=aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d classes; done
  if [ -d "$d/res" ]; then
    v=$d/res/values/values.xml
    [ -f "$v" ] && sed -i -e 's/<id name=/<item type="id" name=/g' -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' "$v"
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
    res="$res -S $d/res"
    pkgs="$pkgs:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" -J gen -F resources.ap_
javac -nowarn -d classes $(find gen -name R.java)
