#!/usr/bin/env bash
# Run by Maven: puts the AARs' classes on the class path, packs their resources and the app's into
# target/app.ap_ for Robolectric with Debian's aapt, and compiles the libraries' R classes.
set -euo pipefail
t=target; res=(); pkgs=()
for aar in $t/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d"; unzip -qo "$aar" -d "$d"
  unzip -qo "$d/classes.jar" -d $t/classes
  if [ -d "$d/res" ]; then
    # aapt v1 reads no <id name=…/>, and Android 10's framework-res has no android:lStar.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
rm -rf $t/r
mkdir -p $t/r
aapt package -f --auto-add-overlay -m -J $t/r -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/app.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm $t/r/com/elvedex/app/R.java # the app's R stays src/main/java/com/elvedex/app/R.java
javac -nowarn -d $t/classes $(find $t/r -name R.java)
