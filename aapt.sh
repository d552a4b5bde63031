#!/bin/bash
# Build step run by pom.xml: unpacks the AARs that maven-dependency-plugin copied, makes R for the
# app and every AAR with resources by Debian's aapt, and writes Robolectric's test_config.properties.
set -e
cd "$(dirname "$0")/target"
mkdir -p classes test-classes/com/android/tools generated-sources/r
res=(-S ../src/main/res)
packages=()
for aar in aar/*.aar aar-test/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    if [[ $aar == aar-test/* ]]; then
        unzip -qo "$dir/classes.jar" -d test-classes
        continue
    fi
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    [ -s "$dir/R.txt" ] && packages+=($(grep -o ' package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2))
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.velvanix.rambala\n' \
    "$PWD/resources.ap_" "$(cd .. && pwd)/src/main/AndroidManifest.xml" > test-classes/com/android/tools/test_config.properties
