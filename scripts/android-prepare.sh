#!/usr/bin/env bash
# Does for the Maven build what the Android Gradle plugin would: unpacks the AARs that Maven
# copied to TARGET/aar (their classes into the class folders, test-scoped ones into the test
# classes), then compiles and links the resources of the AARs, Capacitor and the app with Debian's
# aapt2 into TARGET/android/app.ap_, the APK that Robolectric loads. The ids of the committed
# R classes are kept (--stable-ids); R is generated for the other packages only.
# Usage: android-prepare.sh TARGET
set -euo pipefail
cd "$(dirname "$0")/.."
target=$1
aapt2=/usr/lib/android-sdk/build-tools/debian/aapt2
framework=/usr/share/android-framework-res/framework-res.apk
capacitor=node_modules/@capacitor/android/capacitor/src/main
app_package=ltd.huntinginfo.feng.crm
out=$target/android
gen=$target/generated-sources/r
rm -rf "$out" "$gen"
mkdir -p "$out/aar" "$out/flat" "$gen" "$target/classes" "$target/test-classes"

compile() { # name res-dir
  "$aapt2" compile --dir "$2" -o "$out/flat/$1.zip"
  overlays+=(-R "$out/flat/$1.zip")
}

overlays=()
packages=()
for scope in compile test; do
  classes=$target/classes
  [ "$scope" = test ] && classes=$target/test-classes
  for aar in "$target/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$out/aar/$name
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    [ "$scope" = compile ] || continue
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && compile "$name" "$dir/res"
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # coordinatorlayout's R is committed with the app's ids.
    if [ -s "$dir/R.txt" ] && [ "$package" != androidx.coordinatorlayout ]; then
      packages+=("$package")
    fi
  done
done
compile capacitor "$capacitor/res"
compile app src/main/res
packages+=(com.getcapacitor.android)

# The framework-res.apk at hand predates a few attributes that the AARs use: a link-only package
# "android" declares them under their public ids.
mkdir -p "$out/framework-extra/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' \
  > "$out/framework-extra/AndroidManifest.xml"
{
  echo '<resources>'
  for attr in lStar:0x01010647:float windowSplashScreenBackground:0x0101062c:color \
      windowSplashScreenAnimatedIcon:0x0101062d:reference \
      windowSplashScreenAnimationDuration:0x0101062e:integer \
      windowSplashScreenIconBackgroundColor:0x01010630:color; do
    IFS=: read -r attr_name attr_id attr_format <<< "$attr"
    echo "<attr name=\"$attr_name\" format=\"$attr_format\"/><public type=\"attr\" name=\"$attr_name\" id=\"$attr_id\"/>"
  done
  echo '</resources>'
} > "$out/framework-extra/res/values/attrs.xml"
"$aapt2" compile --dir "$out/framework-extra/res" -o "$out/framework-extra/res.zip"
"$aapt2" link -x -I "$framework" --manifest "$out/framework-extra/AndroidManifest.xml" \
  -o "$out/framework-extra.apk" "$out/framework-extra/res.zip"

# One "package:type/name = id" line for each entry of the committed R classes; style names take
# dots where R has underscores.
awk -v pkg="$app_package" '
  /static final class/ { type = $5 }
  /public static int [A-Za-z0-9_]+ = / && type != "styleable" {
    name = $4; value = $6; sub(/;/, "", value)
    if (type == "style") gsub(/_/, ".", name)
    if (value !~ /^0x/) value = sprintf("0x%08x", value)
    print pkg ":" type "/" name " = " value
  }' src/main/java/ltd/huntinginfo/feng/crm/R.java src/main/java/androidx/coordinatorlayout/R.java \
  > "$out/stable-ids.txt"

"$aapt2" link -o "$out/app.ap_" -I "$framework" -I "$out/framework-extra.apk" \
  --manifest src/main/AndroidManifest.xml --auto-add-overlay --no-version-vectors --non-final-ids \
  --stable-ids "$out/stable-ids.txt" --java "$gen" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -A src/main/assets -A "$capacitor/assets" "${overlays[@]}"
# The app's R is committed.
rm -f "$gen/${app_package//.//}/R.java"
