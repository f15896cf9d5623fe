#!/bin/bash
# Unpacks the AAR dependencies, puts their classes on the class paths, links the app's and the
# AARs' resources with Debian's aapt (R classes + resources.ap_) and makes the server stand-in's
# self-signed key and the trust store that holds its certificate.
set -e
target="$1"; framework="$2"; base="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$target/classes" "$target/test-classes" "$target/aar" "$target/generated-sources/r" "$target/server"
res_args=(); packages=()
for aar in "$target"/aars/test/*.aar; do
  name="$(basename "$aar" .aar)"; dir="$target/aar/$name"
  [ -f "$target/aars/main/$name.aar" ] && classes="$target/classes" || classes="$target/test-classes"
  if [ ! -d "$dir" ]; then
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$classes"
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$classes"; done
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} + 2>/dev/null || true
  fi
  [ "$classes" = "$target/classes" ] || continue
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay --no-version-vectors --extra-packages "$extra" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_"
if [ ! -f "$target/server/trust.jks" ]; then
  keytool -genkeypair -noprompt -alias server -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=weather-portal.example" -ext "SAN=dns:weather-portal.example,dns:weather-mirror.example,dns:forecast.example,dns:weather.example" \
    -keystore "$target/server/server.jks" -storepass changeit -keypass changeit
  keytool -exportcert -alias server -keystore "$target/server/server.jks" -storepass changeit -file "$target/server/server.cer"
  keytool -importcert -noprompt -alias server -file "$target/server/server.cer" -keystore "$target/server/trust.jks" -storepass changeit
fi
