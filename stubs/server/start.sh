#!/usr/bin/env bash
# Starts the stand-in for the app's server and the Google Books API (StandInServer.java beside this
# file) in its own JVM, with TLS on 127.0.0.1:PORT, and prints the options the app's JVM needs.
#   stubs/server/start.sh [PORT [UPDATE_VERSION]]     PORT default 443; UPDATE_VERSION (selectUpdate) default 1.0
# A server started before by this script is stopped first. Stop: stubs/server/stop.sh.
# In target/server: the classes, server.p12 (key), trust.p12 (its certificate), hosts, pid, server.log, jvm.args.
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/../.." && pwd)
SRC=$ROOT/stubs/server
OUT=$ROOT/target/server
PORT=${1:-443}
IP=${STANDIN_IP:-127.0.0.1}   # another loopback address lets two checkouts run side by side
PASS=standin
# every host the code names (grep https:// in src/main/java), less play.google.com (links only)
HOSTS="www.quotes.example www.api-host.example www.facts-backend.example www.photoquotes.example
www.service.example www.statusmaster.app www.appserver.example www.vendor.example www.sample-app.example
www.quotes-app.example www.media-host.example www.api-server.example www.media-app.example
api.service.example www.appsite.example app.example www.app-site.example www.googleapis.com"

mkdir -p "$OUT"
"$SRC/stop.sh"

if [ ! -f "$OUT/StandInServer.class" ] || [ "$SRC/StandInServer.java" -nt "$OUT/StandInServer.class" ]; then
    javac -d "$OUT" "$SRC/StandInServer.java" >&2
fi

# The JVM resolves names from this file only, so localhost is in it too.
WANT=$(echo "127.0.0.1 localhost"; for h in $HOSTS; do echo "$IP $h"; done)
if [ ! -f "$OUT/server.p12" ] || [ ! -f "$OUT/trust.p12" ] || [ "$(cat "$OUT/hosts" 2>/dev/null)" != "$WANT" ]; then
    rm -f "$OUT/server.p12" "$OUT/trust.p12" "$OUT/server.crt"
    SAN=$(for h in $HOSTS; do printf 'dns:%s,' "$h"; done)
    keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=www.quotes.example" \
        -ext "SAN=${SAN%,}" -storetype PKCS12 -keystore "$OUT/server.p12" -storepass "$PASS" -keypass "$PASS" >&2
    keytool -exportcert -alias standin -keystore "$OUT/server.p12" -storepass "$PASS" -file "$OUT/server.crt" >&2
    keytool -importcert -noprompt -alias standin -file "$OUT/server.crt" -storetype PKCS12 \
        -keystore "$OUT/trust.p12" -storepass "$PASS" >&2
    echo "$WANT" > "$OUT/hosts"
fi

nohup java -Djava.awt.headless=true -Dstandin.ip="$IP" -cp "$OUT" StandInServer "$OUT/server.p12" "$PASS" "$PORT" ${2:+"$2"} \
    > "$OUT/server.log" 2>&1 < /dev/null &
PID=$!
echo "$PID" > "$OUT/pid"
for _ in $(seq 150); do
    if ! kill -0 "$PID" 2>/dev/null; then
        echo "stand-in server did not start:" >&2; cat "$OUT/server.log" >&2; rm -f "$OUT/pid"; exit 1
    fi
    if grep -q '^listening' "$OUT/server.log" && (exec 3<>"/dev/tcp/$IP/$PORT") 2>/dev/null; then
        break
    fi
    sleep 0.2
done
grep -q '^listening' "$OUT/server.log" || { echo "stand-in server not ready" >&2; exit 1; }

echo "-Djdk.net.hosts.file=$OUT/hosts -Djavax.net.ssl.trustStore=$OUT/trust.p12 -Djavax.net.ssl.trustStorePassword=$PASS -Djavax.net.ssl.trustStoreType=PKCS12" \
    | tee "$OUT/jvm.args"
