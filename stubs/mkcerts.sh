#!/usr/bin/env bash
# Stand-in's certificates: a local CA made on this machine (nothing secret is committed), a
# server certificate for the channel's host names signed by it, a PKCS12 key store for the
# stand-in, a trust store holding the CA for the JVM, and the hosts file that points the names
# at 127.0.0.1. Usage: mkcerts.sh OUT_DIR (kept if already made).
set -euo pipefail
out=${1:-target/stubs}
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$out"; cd "$out"
cp "$here/hosts" hosts
[ -f server.p12 ] && [ -f truststore.p12 ] && exit 0
names="api.velvenia.tv velvenia.tv wl.velvenia.tv wv.velvenia.tv epg.pw wl.media.example localhost"
san=$(for n in $names; do printf 'DNS:%s,' "$n"; done)IP:127.0.0.1
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=Stand-in Local CA" \
  -addext "basicConstraints=critical,CA:TRUE" -addext "keyUsage=critical,keyCertSign,cRLSign" \
  -keyout ca.key -out ca.pem 2>/dev/null
openssl req -newkey rsa:2048 -nodes -subj "/CN=api.velvenia.tv" -keyout server.key -out server.csr 2>/dev/null
printf 'subjectAltName=%s\nbasicConstraints=CA:FALSE\nkeyUsage=critical,digitalSignature,keyEncipherment\nextendedKeyUsage=serverAuth\n' "$san" > ext.cnf
openssl x509 -req -in server.csr -CA ca.pem -CAkey ca.key -CAcreateserial -days 825 -extfile ext.cnf -out server.pem 2>/dev/null
openssl pkcs12 -export -in server.pem -inkey server.key -certfile ca.pem -name server -passout pass:changeit -out server.p12
rm -f truststore.p12
keytool -importcert -noprompt -alias standin-ca -file ca.pem -keystore truststore.p12 -storetype PKCS12 -storepass changeit >/dev/null
