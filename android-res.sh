#!/usr/bin/env bash
# Called by Maven (generate-sources). Maven puts no AAR on a class path, so this unpacks the
# AARs it copied into target/aar (classes to target/classes) and target/aar-test (classes to
# target/test-classes), packages the app's and the libraries' res/ with Debian's aapt2 against
# framework-res.apk (ids pinned to those of the checked-in R classes), writes R for the library packages
# that have none in src/, and tells Robolectric where the packaged resources lie.
set -eu
t=target fw=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aar-x $t/flat $t/generated-sources/r
mkdir -p $t/aar-x $t/flat $t/classes $t/test-classes/com/android/tools
pk=androidx.core base=() over=()
for a in $t/aar/*.aar $t/aar-test/*.aar; do
  n=$(basename "$a" .aar) d=$t/aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  out=$t/classes; [[ $a == $t/aar-test/* ]] && out=$t/test-classes
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
  # R of these two is checked in under src/main/java.
  case $p in androidx.recyclerview|androidx.lifecycle.runtime) ;; *) [ -s "$d/R.txt" ] && pk="$pk:$p" ;; esac
  [ -d "$d/res" ] || continue
  # Android 10's aapt2 knows neither <id> tags nor the API 31 attribute android:lStar.
  for v in $(find "$d/res" -path "*/values/*.xml"); do
    sed -i -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' -e 's#<attr name="android:lStar"/>##' "$v"
  done
  aapt2 compile --dir "$d/res" -o $t/flat/$n.zip
  # media3-session redefines androidx.media's notification styles: media goes under it.
  case $n in media-1*) over+=(-R $t/flat/$n.zip) ;; *) base+=($t/flat/$n.zip) ;; esac
done
aapt2 compile --dir src/main/res -o $t/flat/app.zip
# The ids of the checked-in R classes stay: a public.xml pins each of them.
mkdir -p $t/pub/values
{ echo '<resources>'
  awk '/ class [a-z]+ \{/ { t = $5 } /int [A-Za-z_]+=0x7f/ && t != "styleable" {
    split($4, a, /[=;]/); n = a[1]; if (t == "style") gsub(/_/, ".", n)
    printf "<public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", t, n, a[2] }' $(find src/main/java -name R.java)
  echo '</resources>'; } > $t/pub/values/public.xml
aapt2 compile $t/pub/values/public.xml -o $t/flat
aapt2 link -o $t/resources.ap_ -I $fw --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  --java $t/generated-sources/r --custom-package androidx.core --extra-packages $pk \
  $t/flat/app.zip $t/flat/values_public.arsc.flat "${base[@]}" "${over[@]}"
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.bravovia.musik
P
