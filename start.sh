#!/usr/bin/env bash
# Builds the module, starts the encryption machine stand-in, then the stand-in host on deploy/.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
[ -f deploy/conf/pki.p12 ] || keytool -genkeypair -alias eai -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=eai -storetype PKCS12 -keystore deploy/conf/pki.p12 -storepass changeit -keypass changeit
java -cp "$CP" device.JmjDevice deploy/conf/magic.properties &
trap 'kill $! 2>/dev/null' EXIT
until (echo > /dev/tcp/127.0.0.1/9100) 2>/dev/null; do sleep 0.2; done
java -Dmagic.home=deploy -cp "$CP" com.gd.magic.MagicServer
