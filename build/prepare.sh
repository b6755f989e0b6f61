#!/usr/bin/env bash
# Run by Maven in generate-sources. Maven cannot put AARs on a class path, so this fetches every
# library of build/deps.txt (transitives excluded), unpacks the jars and the AARs' classes into
# target/classes (test-only ones into target/test-classes), then runs aapt over src/main/res and
# the AARs' res to make R.java for the app and each library, and the resource APK Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target

deps_pom() { # $1: main|test -> a pom that lists those libraries
  echo '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
  echo "<groupId>local</groupId><artifactId>deps-$1</artifactId><version>1</version><dependencies>"
  grep -v '^#' build/deps.txt | while read -r coord scope; do
    [ "${scope:-main}" = "$1" ] || continue
    IFS=: read -r g a v type <<< "$coord"
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${type:-jar}</type>"
    echo '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
  done
  echo '</dependencies></project>'
}

unpack() { # $1: jar, $2: directory
  unzip -qo "$1" -d "$2" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' '*module-info.class' 2>/dev/null
}

if [ ! -f "$T/deps/done" ] || [ build/deps.txt -nt "$T/deps/done" ]; then
  for scope in main test; do
    dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
    rm -rf "$T/deps/$scope"; mkdir -p "$T/deps/$scope" "$dest"
    deps_pom $scope > "$T/deps/$scope.xml"
    mvn -B -q -f "$T/deps/$scope.xml" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
      -DoutputDirectory="$T/deps/$scope"
    for f in "$T/deps/$scope"/*; do
      case $f in
        *.jar) unpack "$f" "$dest" ;;
        *.aar)
          d=$T/aar/$(basename "$f" .aar); rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
          [ -f "$d/classes.jar" ] && unpack "$d/classes.jar" "$dest"
          for j in "$d"/libs/*.jar; do [ -f "$j" ] && unpack "$j" "$dest"; done ;;
      esac
    done
  done
  # aapt v1 rejects <id name=…/> and API 31's android:lStar in the AARs' resources.
  find "$T/aar" -path '*/res/values*' -name '*.xml' -exec sed -i \
    -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' \
    -e '/<item name="android:lStar"/d' {} +
  find "$T/aar" -path '*/res/*' -name '*.xml' -exec sed -i -e 's# android:lStar="[^"]*"##g' {} +
  touch "$T/deps/done"
fi

res=() pkgs=()
for d in "$T"/aar/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
mkdir -p "$T/generated-sources/r" "$T/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/app.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=com.talvivia.app
PROPS
