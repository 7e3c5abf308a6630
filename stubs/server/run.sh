#!/usr/bin/env bash
# Starts the stand-in for the code's content servers (stubs/src/main/java/stubserver/StubServer.java)
# on ports 443 and 80 (needs root) of a loopback address, answering from stubs/server/data.
#   stubs/server/run.sh           prepare, then run the server in the foreground
#   stubs/server/run.sh prepare   only make what a client JVM needs, in target/stubserver/ (kept if present):
#     keystore.p12 (self-signed certificate for every host below), truststore.p12 (that certificate),
#     hosts (those hosts at this copy's loopback address, which is kept in address).
# A JVM that talks to it (tests, the program): -Djdk.net.hosts.file=target/stubserver/hosts
#   -Djavax.net.ssl.trustStore=target/stubserver/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
set -e
cd "$(dirname "$0")/../.."
GEN=target/stubserver
HOSTS="definitions.example dexservices.example wotd-services.example services.example words-service.example dexonline.ro author.example dexservices.author.example blog.example"
mkdir -p $GEN
# made again when the host list changes
if [ ! -f $GEN/keystore.p12 ] || [ ! -f $GEN/truststore.p12 ] || [ "$(cat $GEN/hosts.list 2>/dev/null)" != "$HOSTS" ]; then
    rm -f $GEN/keystore.p12 $GEN/truststore.p12
    SAN=$(printf 'dns:%s,' $HOSTS)
    keytool -genkeypair -keystore $GEN/keystore.p12 -storetype PKCS12 -storepass changeit -alias stubserver \
        -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubserver -ext "SAN=${SAN%,}"
    keytool -exportcert -keystore $GEN/keystore.p12 -storepass changeit -alias stubserver -file $GEN/stubserver.crt
    keytool -importcert -noprompt -keystore $GEN/truststore.p12 -storetype PKCS12 -storepass changeit \
        -alias stubserver -file $GEN/stubserver.crt
    echo "$HOSTS" > $GEN/hosts.list
fi
# a loopback address of this copy's own (all of 127.0.0.0/8 is this machine), so that copies of the
# project here can each run their server at once
C=$(pwd | cksum | cut -d' ' -f1)
ADDR=127.$((C / 256 % 256)).$((C % 256)).1
echo $ADDR > $GEN/address
{ echo "127.0.0.1 localhost $(hostname)"; for h in $HOSTS; do echo "$ADDR $h"; done; } > $GEN/hosts
[ "${1:-}" = prepare ] && exit 0
javac -d $GEN/classes stubs/src/main/java/stubserver/*.java
exec java -Djava.awt.headless=true -cp $GEN/classes stubserver.StubServer
