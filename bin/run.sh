#!/bin/sh
# Starts an application: ./run.sh <profile> [-name value ...]
# Runs from bin/, so the run-time files are read from ../res/ (and from the project root on the
# class path, e.g. res/lang); the data of the server goes to ../datastore/.
cd "$(dirname "$0")" || exit 1
mkdir -p ../datastore
CP="../target/classes:..:../target/lib/*"
exec java ${JAVA_OPTS} \
    -Djava.rmi.server.hostname=127.0.0.1 \
    --add-exports java.base/sun.security.provider=ALL-UNNAMED \
    --add-exports java.xml/com.sun.org.apache.xpath.internal=ALL-UNNAMED \
    -cp "$CP" no.dravivio.common.as.ApplicationRunner "$@"
