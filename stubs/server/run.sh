#!/usr/bin/env bash
# Starts the stand-in for the code's content servers (stubs/src/main/java/stubserver/StubServer.java)
# on ports 443 and 80 (needs root), answering from stubs/server/data.
#   stubs/server/run.sh           prepare, then run the server in the foreground
#   stubs/server/run.sh prepare   only make what a client JVM needs, in target/stubserver/:
#     keystore.p12 (self-signed certificate for every host below), truststore.p12 (that certificate),
#     hosts (those hosts at 127.0.0.1). The key is made once per host list and machine (under /tmp)
#     and copied from there, so that every copy of the project here trusts whichever copy's server
#     holds the ports.
# A JVM that talks to it (tests, the program): -Djdk.net.hosts.file=target/stubserver/hosts
#   -Djavax.net.ssl.trustStore=target/stubserver/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
set -e
cd "$(dirname "$0")/../.."
GEN=target/stubserver
HOSTS="definitions.example dexservices.example wotd-services.example services.example words-service.example dexonline.ro auth-service.example author.example dexservices.author.example"
KEYS=/tmp/stubserver-keys-$(echo $HOSTS | cksum | cut -d' ' -f1)
mkdir -p $GEN
if [ ! -f $KEYS/truststore.p12 ]; then
    NEW=$(mktemp -d /tmp/stubserver-keys.XXXXXX)
    SAN=$(printf 'dns:%s,' $HOSTS)
    keytool -genkeypair -keystore $NEW/keystore.p12 -storetype PKCS12 -storepass changeit -alias stubserver \
        -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubserver -ext "SAN=${SAN%,}"
    keytool -exportcert -keystore $NEW/keystore.p12 -storepass changeit -alias stubserver -file $NEW/stubserver.crt
    keytool -importcert -noprompt -keystore $NEW/truststore.p12 -storetype PKCS12 -storepass changeit \
        -alias stubserver -file $NEW/stubserver.crt
    # another copy may have made it meanwhile: the first one stays
    mv -T $NEW $KEYS 2>/dev/null || rm -rf $NEW
fi
cp $KEYS/keystore.p12 $KEYS/truststore.p12 $KEYS/stubserver.crt $GEN/
{ echo "127.0.0.1 localhost $(hostname)"; for h in $HOSTS; do echo "127.0.0.1 $h"; done; } > $GEN/hosts
[ "${1:-}" = prepare ] && exit 0
javac -d $GEN/classes stubs/src/main/java/stubserver/*.java
exec java -Djava.awt.headless=true -cp $GEN/classes stubserver.StubServer
