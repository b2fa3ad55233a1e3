# Compiles res/ with Debian's aapt into R classes and target/resources.ap_, puts the AARs' classes on the
# classpath, writes BuildConfig and the file through which Robolectric finds the app.
set -e
T=target; mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
RES=(); PK=(com.fenmelio.appconsent.ui)
for a in $T/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; mkdir -p $d; (cd $d && unzip -qo ../$(basename $a) 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml 2>/dev/null || true)
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes -x META-INF/MANIFEST.MF 2>/dev/null || true
  for j in $d/libs/*.jar; do [ -f "$j" ] && unzip -qo $j -d $T/classes -x META-INF/MANIFEST.MF 2>/dev/null || true; done
  [ -d $d/res ] && find $d/res -path "*/values*/*.xml" -exec sed -i -E "s#<id name=\"([^\"]+)\" ?/>#<item type=\"id\" name=\"\1\"/>#g" {} +
  if [ -d $d/res ]; then RES+=(-S $d/res); PK+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)); fi
done
[ -d stubs/res ] && RES=(-S stubs/res "${RES[@]}") && PK+=(com.roughike.bottombar)
EXTRA=$(IFS=:; echo "${PK[*]}")
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" "${ASSETS[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$EXTRA" -J $T/generated-sources/r -F $T/resources.ap_
V=$(grep -o 'android:versionName="[^"]*"' src/main/AndroidManifest.xml | cut -d'"' -f2)
cat > $T/generated-sources/r/fr/fenbelix/crosswords/BuildConfig.java <<J
package fr.fenbelix.crosswords;
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "fr.fenbelix.crosswords";
  public static final String VERSION_NAME = "$V";
}
J
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=fr.fenbelix.crosswords
P
for a in $T/test-aar/*.aar; do unzip -p $a classes.jar > $T/tmp.jar && unzip -qo $T/tmp.jar -d $T/test-classes -x META-INF/MANIFEST.MF 2>/dev/null || true; done
