#!/usr/bin/env bash
# Run by Maven (generate-sources) after the AARs are copied to target/aar/<scope>/.
# Unpacks each AAR's classes onto the class path, links the app's and the libraries' resources
# with Debian's aapt into target/resources.ap_ and the R classes, and tells Robolectric where
# the resource APK and manifest are.
set -euo pipefail
cd "$(dirname "$0")"
out=target
rm -rf "$out/aar-unpacked" "$out/generated-sources/r"
mkdir -p "$out/aar-unpacked" "$out/generated-sources/r" "$out/classes" "$out/test-classes/com/android/tools"
res=() packages=()
for scope in compile runtime test; do
    classes=$out/classes
    [ "$scope" = test ] && classes=$out/test-classes
    for aar in "$out/aar/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$out/aar-unpacked/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
        [ "$scope" = test ] && continue
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            # aapt v1 rejects <id name="..."/>; write it in the form it reads.
            find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
            res+=(-S "$dir/res")
            package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
            # src/main/java holds androidx.coordinatorlayout.R already.
            [ "$package" = androidx.coordinatorlayout ] || packages+=("$package")
        fi
    done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_" \
    -J "$out/generated-sources/r" ${extra:+--extra-packages "$extra"}
# The app's own R class is src/main/java/com/pellavex/seller/R.java.
rm "$out/generated-sources/r/com/pellavex/seller/R.java"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' \
    "$PWD/$out/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
    > "$out/test-classes/com/android/tools/test_config.properties"
