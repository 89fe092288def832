#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes, where the
# compiler and Surefire see them, and aapt links their res with src/main/res into
# target/resources.ap_ (read by Robolectric), writing the libraries' R classes.
# The app's own R is src/main/java/dranerex/smart/home/R.java; values/public.xml pins its values.
set -e
out=target
rm -rf "$out/aar-x" "$out/generated-sources/r"
mkdir -p "$out/aar-x" "$out/classes" "$out/generated-sources/r"
res=() packages=()
for aar in "$out"/aar/*.aar; do
    dir="$out/aar-x/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$out/classes"
    done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    if [ -d "$dir/res" ]; then
        # aapt1 does not know aapt2's <id name="..."/> shorthand.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' {} +
        res+=(-S "$dir/res")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$out/resources.ap_" -J "$out/generated-sources/r" --extra-packages "$extra"
rm "$out/generated-sources/r/dranerex/smart/home/R.java"
