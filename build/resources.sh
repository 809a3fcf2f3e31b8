#!/usr/bin/env bash
# Compiles Ume's resources with Debian's aapt2 against the API 29 framework, so that every resource
# keeps the id that the hand-written src/main/java/evmedor/ume/R.java gives it. Run by Maven in the
# generate-sources phase, after the AARs are copied to target/aar (main: the app's libraries; all:
# the test ones too). It:
#  - unpacks each library AAR's classes into target/classes, and the test-only AARs' into
#    target/test-classes;
#  - links the libraries' resources and src/main/res into target/ume.apk, generating the
#    libraries' R classes into target/generated-sources/r (the app's own R is the hand-written one);
#  - checks that each resource the code names got its R.java id;
#  - writes the test_config.properties through which Robolectric finds the manifest and the APK.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
R_JAVA=src/main/java/evmedor/ume/R.java

rm -rf "$T/aar/unpacked" "$T/flat" "$T/generated-sources/r"
mkdir -p "$T/aar/unpacked" "$T/flat" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

inputs=()
packages=()
for aar in "$T"/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar/unpacked/$name"
    unzip -qo "$aar" -d "$dir"
    classes="$T/test-classes"
    [ -f "$T/aar/main/$name.aar" ] && classes="$T/classes"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    # Only the app's libraries are linked: the test AARs have no resources that the app uses.
    if [ "$classes" = "$T/classes" ] && [ -d "$dir/res" ]; then
        aapt2 compile --dir "$dir/res" -o "$T/flat/$name.zip"
        inputs+=("$T/flat/$name.zip")
        [ -f "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

# R.java's ids as aapt2 stable ids: "evmedor.ume:layout/activity_home = 0x7f0c001f". A style field's
# '_' stands for the '.' of the resource name.
awk '/static final class/ { type = $5 }
     /public static int/ { name = $4; id = $6; sub(";", "", id);
                           if (type == "style") gsub("_", ".", name);
                           printf "evmedor.ume:%s/%s = 0x%08x\n", type, name, id }' "$R_JAVA" > "$T/stable-ids.txt"

aapt2 compile --dir src/main/res -o "$T/flat/ume.zip"
aapt2 link -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml --auto-add-overlay \
    --stable-ids "$T/stable-ids.txt" --java "$T/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" --output-text-symbols "$T/R.txt" \
    -o "$T/ume.apk" "${inputs[@]}" -R "$T/flat/ume.zip"
rm "$T/generated-sources/r/evmedor/ume/R.java"

# Every R.type.name that the code uses must have been linked with R.java's id.
missing=0
for ref in $(grep -rhoE '(^|[^.A-Za-z_])R\.[a-z]+\.[A-Za-z0-9_]+' src/main/java --exclude=R.java | sed 's/^[^R]*//' | sort -u); do
    IFS=. read -r _ type name <<< "$ref"
    resource=$name
    [ "$type" = style ] && resource=${name//_/.}
    id=$(grep -m1 ":$type/$resource = " "$T/stable-ids.txt" | sed 's/.* = //')
    if [ -z "$id" ] || ! grep -q "^int $type $name $id\$" "$T/R.txt"; then
        echo "resources.sh: $ref is not linked with the id that R.java gives it" >&2
        missing=1
    fi
done
[ "$missing" = 0 ]

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/ume.apk
android_custom_package=evmedor.ume
PROPERTIES
