#!/usr/bin/env bash
# Stand-in replacement of the police API for local runs and tests: runs CMD [ARGS...] from the repo
# root while stubs/api/server.js serves https://news-api.example and https://police.prilavia.nz on
# 127.0.0.1:${STUB_API_PORT:-443}; stops the server afterwards and exits with CMD's exit code.
# Certificates: target/stub-api (made if missing); server log: target/stub-api/server.log.
# JVM flags for the caller: -Djdk.net.hosts.file=<repo>/stubs/hosts
#   -Djavax.net.ssl.trustStore=<repo>/target/stub-api/truststore.p12
#   -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12
set -u
[ $# -ge 1 ] || { echo "usage: with-api.sh CMD [ARGS...]" >&2; exit 2; }
here=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
repo=$(cd "$here/../.." && pwd)
out="$repo/target/stub-api"
export STUB_API_PORT=${STUB_API_PORT:-443}
export STUB_API_PFX="$out/server.p12"

bash "$here/certs.sh" "$out" || { echo "with-api.sh: making certificates failed" >&2; exit 1; }

node "$here/server.js" >"$out/server.log" 2>&1 &
pid=$!
trap 'kill "$pid" 2>/dev/null; wait "$pid" 2>/dev/null' EXIT
trap 'exit 130' INT
trap 'exit 143' TERM

# Wait (max ~10 s) until this server listens (not some other process on the port) and answers
# HTTPS for police.prilavia.nz with the made certificate.
ready=
for _ in $(seq 1 50); do
  if ! kill -0 "$pid" 2>/dev/null; then break; fi
  if grep -q "listening on" "$out/server.log" && node -e '
    const [ca, port] = process.argv.slice(1);
    require("https").get({ host: "127.0.0.1", port, servername: "police.prilavia.nz",
        headers: { host: "police.prilavia.nz" }, path: "/api/v1/districts",
        ca: require("fs").readFileSync(ca), timeout: 1000 },
      (r) => process.exit(r.statusCode === 200 ? 0 : 1)).on("error", () => process.exit(1));
  ' "$out/server.crt" "$STUB_API_PORT" 2>/dev/null; then ready=1; break; fi
  sleep 0.2
done
if [ -z "$ready" ]; then
  echo "with-api.sh: stub API did not start on port $STUB_API_PORT; log $out/server.log:" >&2
  tail -n 20 "$out/server.log" >&2
  exit 1
fi

cd "$repo"
"$@"
exit $?
