#!/bin/sh
# Starts the program (target/*.jar; built first when missing) under the current DISPLAY with the settings
# that point it at what stubs/setup.sh laid out: preferences, hosts file (cloud host names on this
# machine) and the truststore of the cloud stand-in's certificate. Usage: stubs/run.sh
ROOT=${CHIFA_ROOT:-/CHIFA}
cd "$(dirname "$0")/.." || exit 1
ls target/*.jar >/dev/null 2>&1 || mvn -q -B -DskipTests package || exit 1
# Files and folders the program makes (backups) stay writable by the Firebird server, which writes them.
umask 000
exec java -Djava.util.prefs.userRoot="$ROOT/prefs" -Djdk.net.hosts.file="$ROOT/etc/hosts" \
  -Djavax.net.ssl.trustStore="$ROOT/etc/truststore.p12" -Djavax.net.ssl.trustStorePassword=changeit \
  -Dserver.address=127.0.0.1 -jar "$(ls target/*.jar | grep -v '\.original$' | head -1)" "$@"
