#!/usr/bin/env bash
# Generates R.java for the app and for every AAR package with Debian's aapt (v1), the app's
# BuildConfig.java (its version from the manifest), the compiled resource APK and Robolectric's
# com/android/tools/test_config.properties.
# usage: gen-r.sh <project.basedir> <project.build.directory> <app package>
# needs: apt-get install -y aapt android-framework-res unzip
set -euo pipefail
base=$1; build=$2; app_pkg=$3
aar=$build/aar; gen=$build/generated-sources/r; res_out=$build/aapt
fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$fw" ] || { echo "$fw missing: apt-get install -y android-framework-res" >&2; exit 1; }
rm -rf "$gen" "$res_out"; mkdir -p "$gen" "$res_out/res-patched"
args=(-S "$base/src/main/res"); pkgs=()
for d in "$aar"/*/; do
  n=$(basename "$d")
  m="$d/AndroidManifest.xml"
  if [ -f "$m" ]; then
    p=$(tr '\n' ' ' < "$m" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
    [ -n "$p" ] && [ "$p" != "$app_pkg" ] && pkgs+=("$p")
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 only knows framework-res.apk of API 29: drop attributes newer than that
    # (android:lStar, API 31, used by androidx.core's ColorStateListItem styleable).
    cp -r "$d/res" "$res_out/res-patched/$n"
    { grep -rl 'android:lStar' "$res_out/res-patched/$n" || true; } | xargs -r sed -i '/android:lStar/d'
    # aapt v1 does not know aapt2's <id name="x"/> shorthand: rewrite to <item type="id" .../>
    { grep -rl '<id ' "$res_out/res-patched/$n" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
    args+=(-S "$res_out/res-patched/$n")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" "${args[@]}" \
  -I "$fw" -J "$gen" --extra-packages "$extra" \
  -F "$res_out/resources.ap_"
version=$(tr '\n' ' ' < "$base/src/main/AndroidManifest.xml" | sed -n 's/.*android:versionName="\([^"]*\)".*/\1/p')
mkdir -p "$gen/${app_pkg//.//}"
cat > "$gen/${app_pkg//.//}/BuildConfig.java" <<EOB
package $app_pkg;

public final class BuildConfig {
    public static final String APPLICATION_ID = "$app_pkg";
    public static final String VERSION_NAME = "$version";
}
EOB
props=$build/test-classes/com/android/tools/test_config.properties
mkdir -p "$(dirname "$props")"
cat > "$props" <<EOP
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$res_out/resources.ap_
android_custom_package=$app_pkg
EOP
echo "gen-r: $(find "$gen" -name R.java | wc -l) R.java files, $(echo "$extra" | tr ':' '\n' | wc -l) extra packages"
