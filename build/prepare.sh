#!/usr/bin/env bash
# Run by Maven (generate-sources): brings the AARs' classes and RoboGuice into target/classes,
# and lets aapt make the R classes and the resource APK that Robolectric reads.
# $1: the framework-res.apk that aapt links against.
set -euo pipefail
T=target
mkdir -p $T/classes $T/aar-x $T/generated-sources/r $T/test-classes/com/android/tools
for a in $T/aar/*.aar; do
  n=$(basename "$a" .aar); rm -rf "$T/aar-x/$n"; unzip -qo "$a" -d "$T/aar-x/$n"
  [ -f "$T/aar-x/$n/classes.jar" ] && unzip -qo "$T/aar-x/$n/classes.jar" -d $T/classes -x 'META-INF/*'
done
# RoboGuice 2.0 extends support-v4 classes; rename them to androidx as the jetifier does.
printf 'rule android.support.v4.app.** androidx.fragment.app.@1\nrule android.support.v4.content.** androidx.loader.content.@1\n' > $T/tools/jetify.rules
java -jar $T/tools/jarjar.jar process $T/tools/jetify.rules $T/tools/roboguice.jar $T/tools/roboguice-androidx.jar
unzip -qo $T/tools/roboguice-androidx.jar -d $T/classes -x 'META-INF/*'
# Assets: the app's own, plus what the build takes from Debian and npm.
rm -rf $T/assets; cp -r src/main/assets $T/assets
# The fonts Fonts loads: Debian's fonts-open-sans files, under the names it asks for.
cp /usr/share/fonts/truetype/open-sans/OpenSans-{Bold,Semibold,Regular}.ttf $T/assets/
# The rich-text page data1.html: jQuery 1.11.0 and SCEditor 1.5.2 from the npm registry, packed
# once into target/npm, then the files the page names copied under the paths it uses.
command -v npm >/dev/null || { echo "prepare.sh: npm is needed to fetch jquery and sceditor" >&2; exit 1; }
mkdir -p $T/npm
[ -f $T/npm/jquery-1.11.0.tgz ] && [ -f $T/npm/sceditor-1.5.2.tgz ] \
  || (cd $T/npm && npm pack -q jquery@1.11.0 sceditor@1.5.2 >/dev/null)
tar -xzf $T/npm/jquery-1.11.0.tgz -O package/dist/jquery.min.js > $T/assets/jquery.min.js
tar -xzf $T/npm/sceditor-1.5.2.tgz -C $T/assets --strip-components=1 package/minified/jquery.sceditor.min.js \
  package/minified/jquery.sceditor.default.min.css package/minified/themes/default.min.css \
  package/minified/themes/famfamfam.png
res=(-S src/main/res)
[ -d src/main/res ] || res=()
aapt package -f -m -J $T/generated-sources/r -M src/main/AndroidManifest.xml "${res[@]}" \
  -S $T/aar-x/core-1.0.0/res -S $T/aar-x/coordinatorlayout-1.0.0/res --auto-add-overlay \
  --extra-packages androidx.core:androidx.coordinatorlayout -A $T/assets -I "$1" -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/$T/assets
android_custom_package=com.welrolor.fieldapp
P
