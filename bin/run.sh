#!/bin/sh
# Starts an application: ./run.sh <profile> [-name value ...]
# Runs from bin/, so the run-time files are read from ../res/.
cd "$(dirname "$0")" || exit 1
CP="../target/classes:../target/lib/*"
exec java ${JAVA_OPTS} \
    --add-exports java.base/sun.security.provider=ALL-UNNAMED \
    --add-exports java.xml/com.sun.org.apache.xpath.internal=ALL-UNNAMED \
    -cp "$CP" no.dravivio.common.as.ApplicationRunner "$@"
