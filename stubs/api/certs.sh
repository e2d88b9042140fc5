#!/usr/bin/env bash
# Stand-in replacement of the police API for local runs and tests: certificate maker.
# Usage: certs.sh DIR. Makes, if missing, with the JDK's keytool, a self-signed certificate for
# news-api.example, police.prilavia.nz, localhost and 127.0.0.1:
#   DIR/server.p12      PKCS12 key + certificate for server.js (node's pfx), passphrase changeit
#   DIR/truststore.p12  PKCS12 trust store holding only the certificate, password changeit (JVM)
#   DIR/server.crt      the certificate in PEM (curl --cacert, node's ca)
set -euo pipefail
dir=${1:?usage: certs.sh DIR}
pass=changeit
mkdir -p "$dir"
if [ -s "$dir/server.p12" ] && [ -s "$dir/truststore.p12" ] && [ -s "$dir/server.crt" ]; then exit 0; fi
rm -f "$dir/server.p12" "$dir/truststore.p12" "$dir/server.crt"
keytool -genkeypair -alias stub-api -keyalg RSA -keysize 2048 -sigalg SHA256withRSA -validity 3650 \
  -dname "CN=news-api.example, OU=Stub police API, O=Local tests" \
  -ext "SAN=dns:news-api.example,dns:police.prilavia.nz,dns:localhost,ip:127.0.0.1" \
  -storetype PKCS12 -keystore "$dir/server.p12" -storepass "$pass" -keypass "$pass" 2>/dev/null
keytool -exportcert -rfc -alias stub-api -keystore "$dir/server.p12" -storepass "$pass" -file "$dir/server.crt" 2>/dev/null
keytool -importcert -noprompt -alias stub-api -file "$dir/server.crt" \
  -storetype PKCS12 -keystore "$dir/truststore.p12" -storepass "$pass" 2>/dev/null
echo "certs.sh: made $dir/server.p12, $dir/truststore.p12, $dir/server.crt" >&2
