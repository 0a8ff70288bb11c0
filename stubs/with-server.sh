#!/bin/bash
# Runs "$@" with the stand-in image server (stubs/server/StandInServer.java) up on 127.0.0.1:443.
# Makes the keys in stubs/keys/ on first use; stops the server afterwards if this script started it.
# Usage: bash stubs/with-server.sh CMD ARGS...
cd "$(dirname "$0")/.." || exit 1
keys=stubs/keys

if [ ! -f $keys/trust.p12 ]; then
    mkdir -p $keys
    rm -f $keys/server.p12 $keys/server.crt
    keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 1825 \
        -dname CN=isee.ssec.valdezo.edu \
        -ext SAN=dns:isee.ssec.valdezo.edu,dns:realearth.ssec.valdezo.edu,dns:localhost \
        -storetype PKCS12 -keystore $keys/server.p12 -storepass standin -keypass standin || exit 1
    keytool -exportcert -rfc -alias standin -keystore $keys/server.p12 -storepass standin \
        -file $keys/server.crt || exit 1
    keytool -importcert -noprompt -alias standin -file $keys/server.crt \
        -storetype PKCS12 -keystore $keys/trust.p12 -storepass standin || exit 1
fi

listening() {
    timeout 2 bash -c 'exec 3<>/dev/tcp/127.0.0.1/443' 2>/dev/null
}

pid=
if ! listening; then
    java stubs/server/StandInServer.java $keys/server.p12 standin >$keys/server.log 2>&1 &
    pid=$!
    trap 'kill $pid 2>/dev/null; wait $pid 2>/dev/null' EXIT
    trap 'exit 130' INT TERM
    for i in $(seq 120); do
        listening && break
        if ! kill -0 $pid 2>/dev/null || [ $i = 120 ]; then
            echo "with-server.sh: the stand-in server did not start; see $keys/server.log:" >&2
            cat $keys/server.log >&2
            exit 1
        fi
        sleep 0.5
    done
fi

"$@"
exit $?
