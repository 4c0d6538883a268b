#!/usr/bin/env bash
# Makes the backend stand-in's certificate for localhost (TARGET/backend/server.p12) and a trust store holding it
# (TARGET/backend/truststore.p12), which runs and tests give the app's JVM as javax.net.ssl.trustStore.
set -euo pipefail
dir=$1/backend
[ -s "$dir/truststore.p12" ] && exit 0
mkdir -p "$dir"
rm -f "$dir/server.p12" "$dir/server.crt"
keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost,ip:127.0.0.1 -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit \
    -keypass changeit -noprompt 2>/dev/null
keytool -exportcert -alias localhost -keystore "$dir/server.p12" -storepass changeit -file "$dir/server.crt" 2>/dev/null
keytool -importcert -alias localhost -file "$dir/server.crt" -keystore "$dir/truststore.p12.tmp" -storetype PKCS12 \
    -storepass changeit -noprompt 2>/dev/null
mv "$dir/truststore.p12.tmp" "$dir/truststore.p12"
