#!/usr/bin/env bash
# Does the Android part of the build that Maven has no plugin for, run by maven-antrun-plugin in
# generate-sources after maven-dependency-plugin has copied the AARs and the apklib to target/aars:
# unpacks the libraries' classes onto the class path, and runs Debian's aapt on the app's and the
# libraries' resources to make R and the resource apk that Robolectric loads.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/unpacked" "$T/apklib" "$T/generated-sources/r"
mkdir -p "$T/unpacked" "$T/apklib" "$T/generated-sources/r" "$T/classes" "$T/test-aar-classes" \
    "$T/test-classes/com/android/tools"

# unzip exits 11 when a jar holds nothing but META-INF (support-v4's classes.jar).
unjar() { unzip -qo "$1" -x 'META-INF/*' -d "$2" || [ $? = 11 ]; }

res=() packages=(com.viewpagerindicator)
for aar in "$T"/aars/main/*.aar "$T"/aars/test/*.aar; do
    [ -f "$aar" ] || continue
    dir=$T/unpacked/$(basename "$aar" .aar)
    out=$T/classes
    case "$aar" in */aars/test/*) out=$T/test-aar-classes ;; esac
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unjar "$dir/classes.jar" "$out"
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unjar "$jar" "$out"; done
    if [ "$out" = "$T/classes" ]; then
        [ -d "$dir/res" ] && res+=(-S "$dir/res")
        # Libraries with resources get an R of their own, with the ids of the app's R.
        [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

# The apklib is Java sources and res/; its libs/ holds an old support jar that is left out.
unzip -qo "$T"/aars/main/*.apklib -x 'libs/*' -d "$T/apklib"
res+=(-S "$T/apklib/res")
# android-all carries LinearLayout's hidden hasDividerBeforeChildAt, which the private method of
# the same name would clash with.
sed -i 's/hasDividerBeforeChildAt/hasDividerBefore/g' \
    "$T/apklib/src/com/viewpagerindicator/IcsLinearLayout.java"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    -S src/main/res "${res[@]}" -A src/main/assets \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"

# Robolectric finds the app's manifest and resources through this file on the test class path.
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=camera.vintage.vhs.video
PROPS
