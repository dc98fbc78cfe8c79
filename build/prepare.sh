#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run in generate-sources:
# puts the classes of the unpacked AARs on the class paths, links the resources with
# Debian's aapt (R classes + the resource package Robolectric loads) and writes
# Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
rm -rf $T/aar $T/aar-test-*
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r

# AAR classes: main ones beside the compiled classes, test ones beside the test classes.
for scope in main test; do
    out=$T/classes; [ $scope = test ] && out=$T/test-classes
    for aar in $T/aar-files/$scope/*.aar; do
        dir=$T/aar/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" AndroidManifest.xml 'classes.jar' 'libs/*' 'res/*' -d "$dir" 2>/dev/null || true
        [ $scope = test ] && rm -rf "$dir/res" && mv "$dir" "$T/aar-test-$(basename "$dir")"
    done
done
for jar in $T/aar/*/classes.jar $T/aar/*/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' 2>/dev/null -d $T/classes
done
for jar in $T/aar-test-*/classes.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' 2>/dev/null -d $T/test-classes
done

# aapt 1 reads neither android-all 15's resources nor Debian's Android 10 ones (androidx core
# 1.9.0 needs android:lStar): link against Android 14's manifest and resources.arsc.
(cd $T/android-res && rm -f ../android-res.zip && jar cfM ../android-res.zip AndroidManifest.xml resources.arsc)

# constraintlayout's res comes from 1.1.3; material's time pickers use what aapt 1 rejects.
rm -f $T/aar/material-*/res/layout*/material_clock_* $T/aar/material-*/res/layout*/material_time* \
      $T/aar/material-*/res/layout*/material_textinput_timepicker.xml \
      $T/aar/material-*/res/layout*/material_radial_view_group.xml

# aapt 1 knows ids only as <item type="id">; each AAR package gets its R, as its classes read it.
args=(); packages=fr.raldario.core
for dir in $T/aar/*; do
    [ -d "$dir/res" ] && args+=(-S "$dir/res") && \
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name=("[^"]*")( ?/>|></id>)#<item type="id" name=\1/>#g' {} +
    package=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$package" ] && packages=$packages:$package
done
aapt package -f -m --auto-add-overlay \
    -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
    --extra-packages $packages \
    -I $T/android-res.zip -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(realpath $T)/resources.ap_
android_custom_package=fr.raldario.thuitcoursier
PROPS
