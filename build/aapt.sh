#!/usr/bin/env bash
# Unzips the AARs that Maven copied, puts their classes on the class path (Robolectric's own AARs
# on the test class path), and runs Debian's aapt to make R for the app and each library and the
# resource package that Robolectric loads through test_config.properties.
#   build/aapt.sh <project dir> <build dir> <framework-res.apk>
set -euo pipefail
base=$1 target=$2 framework=$3
aars=$target/aar
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$aars/$name
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"
        unzip -q -o "$aar" -d "$dir"
        classes=$target/classes
        case $name in monitor|espresso-idling-resource) classes=$target/test-classes ;; esac
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
    fi
done

# The first -S wins: the app, then each library before those it depends on.
res=(-S "$base/src/main/res")
for lib in fab design cardview-v7 appcompat-v7 recyclerview-v7 transition support-core-ui \
           support-compat support-media-compat support-fragment support-core-utils \
           support-vector-drawable animated-vector-drawable; do
    [ -d "$aars/$lib/res" ] && res+=(-S "$aars/$lib/res")
done

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" "${res[@]}" \
    --extra-packages android.support.v7.appcompat:android.support.design:android.support.v7.cardview:android.support.v7.recyclerview:android.support.transition:com.github.clans.fab \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=telbetec.cloudvault
PROPS
