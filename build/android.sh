# Unzips the AARs copied by maven-dependency-plugin (classes.jar of the main ones into target/classes,
# of the test ones into target/aar-test-classes), makes R with Debian's aapt from src/main/res and
# the support libraries' res, and packs the resources and assets for Robolectric.
set -e
mkdir -p target/generated-sources/r target/classes/com/android/tools target/aar-test-classes src/main/assets
res=(-S src/main/res); pk=(com.altero.pugpig.products.lib)
for f in target/aar/*.aar target/aar-test/*.aar; do
  [ -f "$f" ] || continue
  a=${f%.aar}; [ -d "$a" ] || unzip -qo "$f" -d "$a"
  case "$f" in target/aar-test/*) out=target/aar-test-classes;; *) out=target/classes;; esac
  [ -f "$a/classes.jar" ] && (cd "$out" && unzip -qo "$OLDPWD/$a/classes.jar")
  [ "$out" = target/classes ] || continue
  [ -d "$a/res" ] && [ -n "$(ls -A "$a/res")" ] && res+=(-S "$a/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$a/AndroidManifest.xml" | head -1); [ -n "$p" ] && pk+=("$p")
done
extra=$(IFS=:; echo "${pk[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -J target/generated-sources/r \
  -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F target/classes/resources.ap_
# The app's permission class is committed under src/main/java: keep aapt's copies out of the compile path.
find target/generated-sources/r -name Manifest.java -delete
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n' \
  "$PWD/target/classes/resources.ap_" "$PWD/src/main/AndroidManifest.xml" "$PWD/src/main/assets" \
  > target/classes/com/android/tools/test_config.properties
