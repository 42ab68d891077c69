#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts each AAR's classes on the class path, links the app's
# res with every library's res through Debian's aapt (R for each package, and the .ap_ that Robolectric
# loads), and makes the hosts file and trust store that point the code's outside hosts at stubs/.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t=$base/target
mkdir -p "$t/classes/com/android/tools" "$t/generated-sources/r" "$t/stubs"

# AARs: unpack once per dependency set
if [ ! -f "$t/aar/.done" ] || [ "$base/pom.xml" -nt "$t/aar/.done" ]; then
  rm -rf "$t/aar"; mkdir -p "$t/aar"
  for a in "$t"/aars/*.aar; do
    d=$t/aar/$(basename "$a" .aar)
    mkdir -p "$d"; unzip -qq -o "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qq -o "$j" -x 'META-INF/*' -d "$t/classes" 2>/dev/null || [ $? -eq 11 ]; fi
    done
    # aapt 1 does not take AAPT2's <id name="x"/>
    if [ -d "$d/res" ]; then grep -rl '<id name=' "$d/res" || true; fi | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
  done
  touch "$t/aar/.done"
fi

# aapt: one link of the app's res and every library's res
args=(); pkgs=()
for d in "$t"/aar/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then args+=(-S "$d/res"); fi
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -n "$p" ]; then pkgs+=("$p"); fi
done
python3 "$base/build/pins.py"
rm -rf "$t/r-new" "$t/assets"; mkdir -p "$t/r-new" "$t/assets"
if [ -d "$base/src/main/assets" ]; then cp -r "$base/src/main/assets/." "$t/assets/"; fi
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$t/framework" \
  -S "$base/src/main/res" "${args[@]}" -A "$t/assets" \
  -J "$t/r-new" --custom-package com.personal.iptv \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" -F "$t/app.ap_"
# only a changed R is written again, so the compiler leaves the others alone
(cd "$t/r-new" && find . -name '*.java') | while read -r f; do
  if ! cmp -s "$t/r-new/$f" "$t/generated-sources/r/$f"; then
    mkdir -p "$(dirname "$t/generated-sources/r/$f")"; cp "$t/r-new/$f" "$t/generated-sources/r/$f"
  fi
done
cat > "$t/classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$t/app.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_custom_package=com.personal.iptv
P

# The code's outside hosts resolve to this machine; one certificate covers them for the HTTPS stand-ins
names=$(cat "$base/stubs/hosts.txt")
echo "127.0.0.1 $names" > "$t/stubs/hosts"
if [ ! -f "$t/stubs/trust.p12" ] || [ "$base/stubs/hosts.txt" -nt "$t/stubs/trust.p12" ]; then
  san=$(for n in $names; do printf 'DNS:%s,' "$n"; done)
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=stubs -addext "subjectAltName=${san%,}" \
    -keyout "$t/stubs/key.pem" -out "$t/stubs/cert.pem" 2>/dev/null
  rm -f "$t/stubs/trust.p12"
  keytool -importcert -noprompt -alias stubs -file "$t/stubs/cert.pem" -keystore "$t/stubs/trust.p12" \
    -storetype PKCS12 -storepass stubs-trust >/dev/null
fi
