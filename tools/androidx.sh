#!/usr/bin/env bash
# Android build steps that Maven can't do by itself.
#   tools/androidx.sh fetch  - on a fresh checkout and after the AAR lists in pom.xml change:
#                              download the AARs, unpack them into .androidx/ and merge their
#                              classes into .androidx/androidx-{main,test}.jar (system-scope deps)
#   tools/androidx.sh res    - run by Maven (generate-sources): aapt -> R.java, resources.ap_ (with src/main/assets),
#                              and com/android/tools/test_config.properties for Robolectric
set -euo pipefail
cd "$(dirname "$0")/.."
D=.androidx
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_PACKAGE=de.melsatro.sentinel

stamp() { grep -o '<artifactItem>.*</artifactItem>' pom.xml | sha1sum; }

case "${1:-}" in
fetch)
  rm -rf "$D"
  mvn -q -B -Dstyle.color=never dependency:copy@androidx-main dependency:copy@androidx-test
  for scope in main test; do
    mkdir -p "$D/classes-$scope"
    for aar in "$D/aar-$scope"/*.aar; do
      lib="$D/libs/$(basename "$aar" .aar)"          # AndroidManifest.xml, res/, R.txt, classes.jar ...
      mkdir -p "$lib" && unzip -qo "$aar" -d "$lib"
      for jar in "$lib/classes.jar" "$lib"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$D/classes-$scope"
      done
      rm -rf "$lib/classes.jar" "$lib/libs"            # kept: manifest, res/, R.txt
    done
    rm -f "$D/classes-$scope/META-INF/MANIFEST.MF"
    jar --create --file "$D/androidx-$scope.jar" -C "$D/classes-$scope" .
    rm -rf "$D/classes-$scope" "$D/aar-$scope"
  done
  # Two fixes so that Debian's aapt 1 (with framework-res of API 29) takes the libraries' res:
  # aapt2's <id name="x"/> is written the aapt 1 way, and androidx.core's android:lStar (API 31)
  # becomes a local attribute with the same R field name (R.styleable.ColorStateListItem_android_lStar).
  find "$D/libs" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
    -e 's|<id name="([^"]*)" */>|<item name="\1" type="id"/>|g' \
    -e 's|<attr name="android:lStar" */>|<attr name="android_lStar" format="float"/>|g' {} +
  stamp > "$D/stamp"
  ;;
res)
  [ "$(cat "$D/stamp" 2>/dev/null)" = "$(stamp)" ] || { echo "AAR list changed: run tools/androidx.sh fetch" >&2; exit 1; }
  command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || { echo "apt-get install aapt android-framework-res" >&2; exit 1; }
  gen=target/generated-sources/aapt; cfg=target/generated-test-resources/aapt/com/android/tools
  rm -rf "$gen" target/aapt; mkdir -p "$gen" "$cfg" target/aapt
  args=(); pkgs=()
  for lib in "$D"/libs/*; do
    [ -d "$lib/res" ] && args+=(-S "$lib/res")
    # an R class for each library that has resources of its own
    [ -s "$lib/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -n1)")
  done
  # The manifest for Robolectric (it reads the one packaged in resources.ap_): the app's plus what
  # androidx.compose.ui:ui-test-manifest would merge in (ComponentActivity, host of createComposeRule()).
  sed 's|</application>|    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>|' \
    src/main/AndroidManifest.xml > target/aapt/AndroidManifest.xml
  aapt package -f -m --auto-add-overlay \
    -M target/aapt/AndroidManifest.xml -S src/main/res "${args[@]}" -I "$FRAMEWORK" -A src/main/assets \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$gen" -F target/aapt/resources.ap_
  cat > "$cfg/test_config.properties" <<PROPS
android_merged_manifest=$PWD/target/aapt/AndroidManifest.xml
android_resource_apk=$PWD/target/aapt/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS
  ;;
*) echo "usage: $0 fetch|res" >&2; exit 2 ;;
esac
