#!/bin/bash
# Run by Maven: puts every AAR's classes in target/classes, links the app's res and assets with
# every AAR's res into target/app.ap_ (the resource apk that Robolectric loads) and compiles R.
set -e
t=target
rm -rf $t/aar $t/r
mkdir -p $t/classes $t/r $t/aar
res=()
packages=()
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $t/classes
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  if [ -d "$d/res" ]; then
    # aapt v1 knows no <id> tag in values.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/app.ap_ -J $t/r
javac -nowarn -d $t/classes $(find $t/r -name R.java)
