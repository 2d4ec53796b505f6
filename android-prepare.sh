#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied (Maven puts no AAR on a class path),
# compiles the app's resources with theirs through Debian's aapt into R sources and a resource
# apk, and writes the test_config.properties through which Robolectric finds them.
set -euo pipefail
build=$1
base=$(cd "$(dirname "$0")" && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$build/classes" "$build/test-classes/com/android/tools" "$build/generated-sources/r" "$build/aar-res"

# The support library parts that material-dialogs runs on give classes only; their R classes
# come from the androidx resource table (--extra-packages).
classes_only='^(appcompat-v7|recyclerview-v7|support-compat|runtime)-'
packages=com.cgnb.tfpay:android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat
res_args=()
unpack() { # aar, target classes dir
    local tmp; tmp=$(mktemp -d)
    unzip -q -o "$1" -d "$tmp"
    [ -f "$tmp/classes.jar" ] && unzip -q -o "$tmp/classes.jar" -d "$2" -x 'META-INF/*' 2>/dev/null || true
    for jar in "$tmp"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*' 2>/dev/null || true; done
    echo "$tmp"
}
for aar in "$build"/aars/main/*.aar; do
    name=$(basename "$aar" .aar)
    tmp=$(unpack "$aar" "$build/classes")
    if ! [[ $name =~ $classes_only ]]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1)
        packages="$packages:$pkg"
        if [ -d "$tmp/res" ]; then
            rm -rf "$build/aar-res/$name"; mv "$tmp/res" "$build/aar-res/$name"
            # aapt 1 knows ids only in the <item type="id"> form
            find "$build/aar-res/$name" -path '*values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
            res_args+=(-S "$build/aar-res/$name")
        fi
    fi
    rm -rf "$tmp"
done
for aar in "$build"/aars/test/*.aar; do
    [ -f "$build/aars/main/$(basename "$aar")" ] && continue
    rm -rf "$(unpack "$aar" "$build/test-classes")"
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -I "$framework" -J "$build/generated-sources/r" --extra-packages "$packages" \
    -F "$build/resources.ap_"

cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$build/resources.ap_
android_custom_package=com.renvizo.xmej
PROPS
