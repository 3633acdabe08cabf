#!/usr/bin/env bash
# Run by Maven before compiling: puts the AndroidX aars' classes on the classpath and runs
# Debian's aapt to make R for the app and the aars, and the resource table Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
# Packages whose R.java the repository already holds
HELD=" androidx.recyclerview androidx.cardview androidx.test.core androidx.test.ext.junit "

rm -rf "$T/aar-res" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/test-aar-classes" "$T/aar-res" "$T/generated-sources/r"

resdirs=()
packages=()
shopt -s nullglob
for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar-res/$name"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$T/classes" -x 'META-INF/*'
    if [ -d "$dir/res" ]; then
        # aapt v1 wants ids declared as items
        find "$dir/res" -name 'values*.xml' -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
        resdirs+=(-S "$dir/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    case "$HELD" in *" $pkg "*) ;; *) packages+=("$pkg") ;; esac
done

# The aars that only the tests bring (androidx.test:monitor) go on the test classpath (surefire)
for aar in "$T"/test-aars/*.aar; do
    [ -f "$T/aars/$(basename "$aar")" ] && continue
    unzip -qo "$aar" classes.jar -d "$T/test-aars/$(basename "$aar" .aar)"
    unzip -qo "$T/test-aars/$(basename "$aar" .aar)/classes.jar" -d "$T/test-aar-classes" -x 'META-INF/*'
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml \
    -S src/main/res "${resdirs[@]}" --extra-packages "$extra" -I "$FRAMEWORK" -F "$T/resources.ap_"

# Tells Robolectric where the app's resources and manifest are
mkdir -p "$T/test-aar-classes/com/android/tools"
cat > "$T/test-aar-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.zalveza.ian.zalveza
EOF
