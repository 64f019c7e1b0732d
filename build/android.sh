#!/usr/bin/env bash
# The Android part of the build, run by Maven after it copied the AARs into target/aar:
# puts their classes on the class path (test-only AARs on the test class path), makes R for the
# app and every library with Debian's aapt (and target/res.apk for Robolectric), compiles the
# AIDL interfaces with Debian's aidl, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
gen=target/generated-sources
res=()
packages=()
for scope in main test; do
  classes=target/classes
  [ "$scope" = test ] && classes=target/test-classes
  mkdir -p "$classes"
  for aar in target/aar/"$scope"/*.aar; do
    dir=target/aar/unpacked/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
    done
    if [ "$scope" = main ] && [ -d "$dir/res" ]; then
      # aapt 1 knows neither <id name="x"/> in values files nor android:lStar (API 31): the
      # first becomes an id item, the second an app attribute with the same R field name.
      find "$dir/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
        -e 's#<attr name="android:lStar"/>#<attr format="float" name="android_lStar"/>#g' {} +
      res+=(-S "$dir/res")
      packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done

mkdir -p "$gen/r" "$gen/aidl"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$gen/r" -F target/res.apk
aidl --lang=java -I src/main/aidl -o "$gen/aidl" $(find src/main/aidl -name '*.aidl')

mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/res.apk
android_custom_package=io.nekohasekai.sagernet
EOF
