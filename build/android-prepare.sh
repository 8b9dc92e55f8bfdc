#!/usr/bin/env bash
# Run by Maven at initialize. Maven puts no AAR on a class path, so each AAR that
# maven-dependency-plugin copied to target/aars is unpacked here: its classes go to target/classes,
# its resources are linked with the app's by Debian's aapt, which writes the R classes to
# target/generated-sources/r and the resource package that Robolectric loads to target/aapt.
set -euo pipefail
target=$1
project=$(cd "$target/.." && pwd)
classes=$target/classes
mkdir -p "$target/aar" "$target/aar-res" "$classes" "$target/generated-sources/r" "$target/aapt"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then (cd "$classes" && jar xf "$jar"); fi
        done
        if [ -d "$dir/res" ]; then
            # aapt v1 reads neither android:lStar (API 31) nor aapt2's <id name="x"/>: fix a copy.
            cp -r "$dir/res" "$target/aar-res/$name"
            find "$target/aar-res/$name" -name '*.xml' -path '*values*' -exec sed -i -E \
                -e '/<attr name="android:lStar"\/>/d' \
                -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
        fi
    fi
    if [ -d "$target/aar-res/$name" ]; then res_args+=(-S "$target/aar-res/$name"); fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

if [ -d "$project/src/main/res" ]; then res_args=(-S "$project/src/main/res" "${res_args[@]}"); fi
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$project/src/main/AndroidManifest.xml" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/aapt/resources.ap_"
