#!/usr/bin/env bash
# Android build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/android/aars,
# merges their classes into target/android/libs.jar, links the app's resources with theirs through Debian's aapt
# (R.java for the app and every library package, and the resource table app.ap_), and writes Robolectric's
# test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
out=$PWD/target/android
mkdir -p "$out/unpacked" "$out/gen" "$out/test-config/com/android/tools"

res_args=(); packages=()
for aar in "$out"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$out/unpacked/$name
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  packages+=("$package")
  # The old support library's res clashes with androidx's attrs: its R classes come from androidx's res.
  case "$package" in android.support.*|android.arch.*) continue ;; esac
  res_args+=(-S "$dir/res")
done

if [ ! -f "$out/libs.jar" ]; then
  merge=$out/merge; rm -rf "$merge"; mkdir -p "$merge"
  for dir in "$out"/unpacked/*; do
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && (cd "$merge" && unzip -qo "$jar" -x 'META-INF/*')
    done
  done
  (cd "$merge" && jar cf "$out/libs.jar" .)
  rm -rf "$merge"
fi

extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx 'com.welsalia.app' | paste -sd:)
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  "${assets[@]}" --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/gen" -F "$out/app.ap_"

cat > "$out/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.welsalia.app
PROPS
