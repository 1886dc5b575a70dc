#!/usr/bin/env bash
# android-prepare.sh BASEDIR TARGETDIR: run by exec-maven-plugin in generate-sources.
# 1. AAR classes.jar (+libs/*.jar) -> target/classes (test-scope AARs -> target/test-classes)
# 2. aapt: R.java for the app and every AAR package + compiled resources (resources.ap_)
# 3. com/android/tools/test_config.properties: where Robolectric finds manifest + resources
# Needs: apt-get install -y aapt android-framework-res unzip
set -euo pipefail
BASEDIR=$(cd "$1" && pwd)
TARGET=$2
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
RES=$BASEDIR/src/main/res
ASSETS=$BASEDIR/src/main/assets
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

for tool in aapt unzip; do
  command -v "$tool" >/dev/null || { echo "android-prepare: $tool missing: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$FRAMEWORK_RES" ] || { echo "android-prepare: $FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }

EXPLODED=$TARGET/aar/exploded
GEN=$TARGET/generated-sources/r
rm -rf "$EXPLODED" "$GEN"
mkdir -p "$EXPLODED" "$GEN" "$TARGET/classes" "$TARGET/test-classes" "$TARGET/robolectric"

# 1.
for scope in main test; do
  out=$TARGET/classes; [ $scope = test ] && out=$TARGET/test-classes
  for aar in "$TARGET/aar/$scope"/*.aar; do
    [ -f "$aar" ] || continue
    dir=$EXPLODED/$scope/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out"; done
  done
done

# 2. app res first (first -S wins), then each main-scope AAR's res
manifest_package() { sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$1" | head -1; }
APP_PACKAGE=$(manifest_package "$MANIFEST")
[ -n "$APP_PACKAGE" ] || { echo "android-prepare: no package=\"...\" in $MANIFEST" >&2; exit 1; }
RES_ARGS=()
PACKAGES=()
# support 28 and androidx 1.0 hold the same resources; aapt rejects the duplicate attrs, so
# with both present androidx res is left out (R classes are still made for both).
HAVE_SUPPORT=no
if compgen -G "$EXPLODED/main/com.android.support.support-compat-*" >/dev/null; then HAVE_SUPPORT=yes; fi
for dir in "$EXPLODED/main"/*/; do
  [ -d "$dir" ] || continue
  dir=${dir%/}
  name=$(basename "$dir")
  pkg=$(manifest_package "$dir/AndroidManifest.xml")
  if [ -s "$dir/R.txt" ] && [ "$pkg" != "$APP_PACKAGE" ]; then PACKAGES+=("$pkg"); fi
  if [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f -print -quit)" ]; then
    if [ $HAVE_SUPPORT = yes ] && [[ $name == androidx.* ]]; then continue; fi
    RES_ARGS+=(-S "$dir/res")
  fi
done
EXTRA=$(printf '%s\n' "${PACKAGES[@]}" | sort -u | paste -sd: -)
ASSET_ARGS=()
if [ -d "$ASSETS" ]; then ASSET_ARGS=(-A "$ASSETS"); fi
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" -S "$RES" "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" --extra-packages "com.callebex.sdk:eu.wellevex.sdk.video${EXTRA:+:$EXTRA}" \
  -F "$TARGET/robolectric/resources.ap_"

# 3.
mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$TARGET/robolectric/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS
echo "android-prepare: $(ls "$EXPLODED/main" | wc -l) main AARs, $(ls "$EXPLODED/test" 2>/dev/null | wc -l) test AARs, $(find "$GEN" -name R.java | wc -l) R.java (app + AAR packages)"
