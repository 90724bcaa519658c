#!/usr/bin/env bash
# Makes the TLS material of the NATS stand-in in folder $1 (default target/stubs): a self-signed
# certificate for localhost with its key, for nats-server, and a JVM truststore (password
# changeit) that trusts it. A folder that already holds them is left as it is.
set -euo pipefail
dir=${1:-target/stubs}
mkdir -p "$dir"
[ -f "$dir/truststore.jks" ] && exit 0
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=localhost" \
    -addext "subjectAltName=DNS:localhost,IP:127.0.0.1" \
    -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
keytool -importcert -noprompt -alias nats-localhost -file "$dir/cert.pem" \
    -keystore "$dir/truststore.jks" -storepass changeit >/dev/null 2>&1
