#!/usr/bin/env bash
# Expands the androidx AARs onto the class paths and makes R and the resource apk with aapt.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/unpacked"

expand() { # aar, class folder
  local name dir
  name="$(basename "$1" .aar)"
  dir="$target/unpacked/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$1" -d "$dir"
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
  done
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  return 0
}

res_args=()
for aar in "$target"/aars/*.aar; do expand "$aar" "$target/classes"; done
app_res=("${res_args[@]}")
res_args=()
for aar in "$target"/test-aars/*.aar; do [ -f "$aar" ] && expand "$aar" "$target/test-classes"; done

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$base/src/main/res" "${app_res[@]}" \
  -A "$base/src/main/assets" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.recyclerview:androidx.swiperefreshlayout:androidx.fragment:androidx.viewpager

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.beltato.mooo.android
PROPS

# The native face tracker stand-in (stubs/jni): libjni_module.so for NativeModule's System.loadLibrary("jni_module").
jdk="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
mkdir -p "$target/native"
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" "$base/stubs/jni/jni_module.c" -o "$target/native/libjni_module.so"
