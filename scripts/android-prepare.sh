#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (classes into target/classes), links the
# app's and the AARs' resources with Debian's aapt into R classes and target/resources.ap_, and
# writes Robolectric's test_config.properties.  Usage: android-prepare.sh <basedir> <target dir> [JDK]
set -euo pipefail
base="$1"; target="$2"
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] || {
  echo "aapt and android-framework-res are needed: apt-get install aapt android-framework-res" >&2; exit 1; }
mkdir -p "$target/classes" "$target/unpacked" "$target/generated-sources/r"
res_args=(); packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar); dir="$target/unpacked/$name"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    # Kotlin finds an AAR's top-level functions and properties (lifecycleScope) through its module file.
    [ -f "$dir/classes.jar" ] && { unzip -q -o "$dir/classes.jar" 'META-INF/*.kotlin_module' -d "$target/classes" 2>/dev/null || true; }
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    [ "$pkg" != "androidx.recyclerview" ] && packages+=("$pkg")
  fi
done
manifest_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml" | head -1)
for pkg in com.chat.base com.chat.uikit com.chat.login com.chat.video cn.telrenix.im.crystalgift cn.telrenix.im.livekit; do
  [ "$pkg" != "$manifest_pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res_args[@]}" -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$extra"
# The native RNNoise library's stand-in (stubs/native) for RNNoiseProcessor; without gcc or the JDK's
# JNI headers calls run without noise suppression.
jdk="${3:-$(dirname "$(dirname "$(readlink -f "$(command -v javac || command -v java)")")")}"
if command -v gcc >/dev/null && [ -f "$jdk/include/jni.h" ]; then
  mkdir -p "$target/native"
  gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" "$base/stubs/native/rongyan_rnnoise.c" \
    -o "$target/native/librongyan_rnnoise.so" || echo "rongyan_rnnoise stand-in not built" >&2
fi
config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$manifest_pkg
EOF
