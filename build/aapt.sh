#!/usr/bin/env bash
# Turns the AARs into something javac and Robolectric can use: each classes.jar is
# unzipped into the classes (androidx.test:monitor into test-libs), and one aapt call compiles
# src/main/res with every AAR's res/ into R classes and the resources apk for the tests.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/test-libs" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res=() packages=()
for file in "$target"/aars/*.aar; do
    aar=${file%.aar}
    unzip -qo "$file" -d "$aar"
    if [ -f "$aar/classes.jar" ]; then
        case $aar in
            */monitor-*|*/espresso-*) unzip -qo "$aar/classes.jar" -d "$target/test-libs" ;;
            *) unzip -qo "$aar/classes.jar" -d "$target/classes" ;;
        esac
    fi
    case $aar in */monitor-*|*/espresso-*) continue ;; esac
    [ -d "$aar/res" ] && res+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -J "$target/generated-sources/r" -M "$root/src/main/AndroidManifest.xml" \
    -S "$root/src/main/res" "${res[@]}" --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=torvador.net.mydiarymylife
PROPS
