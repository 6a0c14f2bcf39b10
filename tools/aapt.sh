#!/usr/bin/env bash
# Unpacks the AndroidX/Material AARs and runs Debian's aapt: R classes into target/generated-sources/aapt,
# the resource apk that Robolectric reads into target/aapt/resources.ap_.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aar_dir="$target/aar"
mkdir -p "$aar_dir" "$target/classes" "$target/test-classes" "$target/generated-sources/aapt" "$target/aapt"

res_args=(-S "$base/src/main/res" -S "$base/src/main/res-onboarding")
extra=com.calrozo.onboardinglibrary
IFS=: read -r -a aars < <(cat "$target/aars.txt"; echo)
for aar in "${aars[@]}"; do
    [ -n "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir="$aar_dir/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        # aapt v1 can't read three forms that AAR resources use
        if [ -d "$dir/res" ]; then
            find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
                -e 's/<id name="\([^"]*\)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' \
                -e 's/\(<attr name="android:[^"]*"\)[[:space:]]*format="[^"]*"/\1/g' \
                -e 's/<attr format="[^"]*"[[:space:]]*\(name="android:[^"]*"\)/<attr \1/g' {} +
            find "$dir/res" -name '*.xml' ! -path '*/values*/*' -exec sed -i -e 's/"@id\//"@+id\//g' {} +
        fi
    fi
    # test-only AARs go to the test classpath
    case "$aar" in */androidx/test/*) out="$target/test-classes" ;; *) out="$target/classes" ;; esac
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        # exit 11: the jar has no META-INF to leave out
        [ ! -f "$jar" ] || unzip -q -o "$jar" -d "$out" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]
    done
    case "$aar" in */androidx/test/*) continue ;; esac
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        extra="$extra:$pkg"
    fi
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res_args[@]}" "${assets[@]}" \
    -J "$target/generated-sources/aapt" -F "$target/aapt/resources.ap_" \
    --extra-packages "$extra"
