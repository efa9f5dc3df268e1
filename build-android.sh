#!/usr/bin/env bash
# Run by Maven at generate-sources: installs Capacitor from npm, fetches the AndroidX and Cordova
# AARs, unpacks their classes into target/classes and compiles all resources with Debian's aapt.
set -euo pipefail
AARS="androidx.activity:activity:1.11.0 androidx.annotation:annotation-experimental:1.4.1
androidx.appcompat:appcompat:1.7.1 androidx.appcompat:appcompat-resources:1.7.1
androidx.arch.core:core-runtime:2.2.0 androidx.coordinatorlayout:coordinatorlayout:1.3.0
androidx.core:core:1.17.0 androidx.core:core-ktx:1.17.0 androidx.core:core-splashscreen:1.0.1
androidx.core:core-viewtree:1.0.0 androidx.cursoradapter:cursoradapter:1.0.0
androidx.customview:customview:1.0.0 androidx.drawerlayout:drawerlayout:1.0.0
androidx.emoji2:emoji2:1.3.0 androidx.emoji2:emoji2-views-helper:1.3.0 androidx.fragment:fragment:1.8.9
androidx.interpolator:interpolator:1.0.0 androidx.lifecycle:lifecycle-livedata:2.6.2
androidx.lifecycle:lifecycle-livedata-core:2.6.2 androidx.lifecycle:lifecycle-process:2.6.2
androidx.lifecycle:lifecycle-runtime:2.6.2 androidx.lifecycle:lifecycle-viewmodel:2.6.2
androidx.lifecycle:lifecycle-viewmodel-savedstate:2.6.2 androidx.loader:loader:1.0.0
androidx.profileinstaller:profileinstaller:1.4.0 androidx.savedstate:savedstate:1.2.1
androidx.startup:startup-runtime:1.1.1 androidx.tracing:tracing:1.2.0
androidx.vectordrawable:vectordrawable:1.1.0 androidx.vectordrawable:vectordrawable-animated:1.1.0
androidx.versionedparcelable:versionedparcelable:1.1.1 androidx.viewpager:viewpager:1.0.0
androidx.webkit:webkit:1.14.0 org.apache.cordova:framework:14.0.1 androidx.test:monitor:1.8.0"
T=$PWD/target CAP=node_modules/@capacitor/android/capacitor/src/main
[ -d $CAP ] || npm ci
if [ ! -f $T/aar/done ]; then
  items=
  for c in $AARS; do
    IFS=: read -r g a v <<< "$c"
    items+="<artifactItem><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type></artifactItem>"
  done
  mkdir -p $T/aar
  echo "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>aars</artifactId><version>1</version>
<build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version><configuration>
<outputDirectory>$T/aar</outputDirectory><artifactItems>$items</artifactItems></configuration></plugin></plugins></build></project>" > $T/aars.xml
  mvn -B -q -f $T/aars.xml dependency:copy
  for f in $T/aar/*.aar; do
    d=${f%.aar}
    unzip -q -o $f -d $d
    for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -q -o $j -d $T/classes; done
  done
  # aapt v1 with API 29's framework: long-form ids, no v31 splash attributes, no android:lStar.
  sed -i 's/<id name=/<item type="id" name=/g' $T/aar/*/res/values*/*.xml
  rm -rf $T/aar/core-splashscreen-*/res/values-v31
  sed -i '/name="android:lStar"/d' $T/aar/*/res/values/values.xml
  touch $T/aar/done
fi
rm -rf $T/gen $T/assets && mkdir -p $T/gen $T/assets
cp -r $CAP/assets/. src/main/assets/. $T/assets
res= pkgs=com.getcapacitor.android
for d in $T/aar/*/; do
  [ -d $d/res ] && res+=" -S $d/res"
  pkgs+=:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S $CAP/res $res -A $T/assets -J $T/gen --extra-packages $pkgs -F $T/resources.ap_
rm $T/gen/ru/raldatro/superigra/R.java
# Put android:lStar (0x01010647) back into ColorStateListItem, which androidx.core's code reads.
find $T/gen -name R.java | xargs perl -0pi -e 's/(ColorStateListItem = \{\s*0x010101a5, 0x0101031f,)/$1 0x01010647,/;
  s/(ColorStateListItem_alpha = )2;/${1}3;/; s/(ColorStateListItem_lStar = )3;/${1}4; public static final int ColorStateListItem_android_lStar = 2;/'
mkdir -p $T/classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_custom_package=ru.raldatro.superigra\n' \
  $T/resources.ap_ $PWD/src/main/AndroidManifest.xml $T/assets > $T/classes/com/android/tools/test_config.properties
