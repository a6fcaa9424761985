#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs that Maven copied into target/aar (their classes go
# to target/classes), packages the app's, Capacitor's and the AARs' resources and assets with Debian's
# aapt, writes the libraries' R classes and points Robolectric at the manifest and resource apk.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-unpacked" "$t/generated-sources/r" "$t/lstar"
mkdir -p "$t/aar-unpacked" "$t/generated-sources/r" "$t/classes" "$t/lstar/res/values"

res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for aar in "$t"/aar/*.aar; do
    d="$t/aar-unpacked/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$t/classes"; fi
    done
    packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
    if [ -d "$d/res" ]; then
        # aapt reads no aapt2-style <id name="x"/> in values files.
        find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$d/res")
    fi
done

# androidx.core names android:lStar (API 31), which Debian's API 29 framework-res.apk lacks.
echo '<manifest package="android"/>' > "$t/lstar/AndroidManifest.xml"
cat > "$t/lstar/res/values/lstar.xml" <<'EOF'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
# aapt's "entry count inconsistent" warnings about that attribute are harmless.
quiet() { grep -v '^ResourceType W' || true; }
aapt package -f -x -M "$t/lstar/AndroidManifest.xml" -S "$t/lstar/res" -I "$fw" -F "$t/lstar/lstar.apk" 2>&1 | quiet

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -A src/main/assets -A "$cap/assets" -I "$fw" -I "$t/lstar/lstar.apk" \
    -J "$t/generated-sources/r" --extra-packages "$packages" -F "$t/resources.apk" \
    2>&1 | quiet
# The app's R is the committed src/main/java/com/selrato/geoyan/R.java.
rm "$t/generated-sources/r/com/selrato/geoyan/R.java"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=com.selrato.geoyan
EOF
