#!/usr/bin/env bash
# Puts the classes of every AAR dependency into target/classes, and links the app's and the AARs'
# resources with Debian's aapt2 into target/resources.ap_ and R classes (target/generated-sources/r).
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
work=$target/aar-unpacked
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work/flat" "$target/classes/com/android/tools" "$target/generated-sources/r"
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$work/$name
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o "$work/flat/$name.zip"
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
    fi
done
aapt2 compile --dir "$base/src/main/res" -o "$work/flat/app.zip"
args=()
for z in "$work"/flat/*.zip; do [ "$z" != "$work/flat/app.zip" ] && args+=(-R "$z"); done
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -o "$target/resources.ap_" -I "$target"/link/android-all-*.jar \
    --manifest "$base/src/main/AndroidManifest.xml" --auto-add-overlay "${args[@]}" "$work/flat/app.zip" \
    --extra-packages "$extra" --java "$target/generated-sources/r" --non-final-ids
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=id.pelrelor.app
PROPS
