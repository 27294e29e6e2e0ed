#!/bin/bash
# Maven's generate-sources step (see pom.xml). Maven puts no AAR on a class path and has no Android
# resource step, so this unpacks each AAR that Maven copied to target/aar, puts its classes on the
# class path (target/classes), links src/main/res with every AAR's res/ through Debian's aapt (aapt1)
# into R for com.velnoto and each library package and the resource apk, and tells Robolectric where
# the manifest and that apk are.
set -e
cd "$(dirname "$0")"
t=$PWD/target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=() pkgs=()
for f in $t/aar/*.aar; do
  a=${f%.aar}
  if [ ! -d $a ]; then
    # Once per AAR: unpack it beside itself, put its classes on the class path, and rewrite what
    # aapt1 can't read: <id name=".."/> and a format on an android: attr in a declare-styleable.
    rm -rf $a.part && mkdir $a.part && (cd $a.part && jar xf $f)
    for j in $a.part/classes.jar $a.part/libs/*.jar; do
      if [ -f "$j" ]; then (cd $t/classes && jar xf "$j"); fi
    done
    if [ -d $a.part/res ]; then
      find $a.part/res -path '*/values*/*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/;
        /<declare-styleable/,/<\/declare-styleable>/{/<attr [^>]*name="android:/s/ format="[^"]*"//}' {} +
    fi
    mv $a.part $a
  fi
  if [ -d $a/res ]; then res+=(-S $a/res); fi
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $a/AndroidManifest.xml | head -1))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.apk
android_custom_package=com.velnoto
END
