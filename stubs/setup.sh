#!/usr/bin/env bash
# Lays out on this machine what the program expects on a pharmacy PC, and starts the stand-ins in the
# background: Firebird 3 (SYSDBA/masterkey), PostgreSQL with Chifa 2's CHIFA_OFFICINE, the install folder
# (APP_CHIFA.mdb, fbcopy.exe, Updater.exe, frpc.exe), Chifa's folder (OFFICINE.GDB, LOCAL.GDB, STOCK.MDB,
# CHIFA_OFFICINE_DB, cnas_signed, config.xml), the preferences, hosts file, certificate and truststore,
# then the cloud (:443, :80), FRP server (:7000) and Chifa client backup service (:58381) stand-ins.
# Idempotent; run as root from the repository: sudo stubs/setup.sh   (folder: $CHIFA_ROOT, default /CHIFA;
# keep it upper case: the code upper-cases the Chifa paths)
# The code joins Windows paths with "\": those names are laid out as they are, as links to the real files.
set -euo pipefail
STUBS=$(cd "$(dirname "$0")" && pwd)
ROOT=${CHIFA_ROOT:-/CHIFA}
INSTALL=$ROOT/server                 # preference chifamobilepath
CHIFA=$ROOT/CHIFA_OFFICINE           # preferences path (OFFICINE.GDB) and pathChifa2 (STOCK.MDB)
CNAS="$CHIFA\\cnas_signed"           # MyUtil.getCnasSignedPath()
PY=/usr/bin/python3
FB="isql-fb -q -user SYSDBA -password masterkey"
mkdir -p "$INSTALL" "$CHIFA/CHIFA_OFFICINE_DB/data" "$CHIFA/CHIFA_OFFICINE_DB/bin" "$ROOT"/{etc,prefs,run,log,cloud,client-backups}
chmod 777 "$ROOT" "$INSTALL" "$CHIFA"

# Firebird 3 server, with the code's SYSDBA password; GTK 3 for JavaFX's windows
if ! command -v isql-fb >/dev/null || ! command -v nft >/dev/null || [ ! -x /usr/sbin/fbguard ] || ! dpkg -s libgtk-3-0 >/dev/null 2>&1; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq firebird3.0-server firebird3.0-utils libgtk-3-0 nftables
fi
# No router stand-in: the program's UPnP search (SSDP multicast) is kept on this machine
nft list table inet chifa >/dev/null 2>&1 || nft -f - <<'EOF'
table inet chifa {
  chain out { type filter hook output priority 0; ip daddr 239.255.255.250 drop; ip6 daddr { ff02::c, ff05::c } drop; }
}
EOF
if ! pgrep -x firebird >/dev/null || { $FB localhost:/nonexistent.fdb </dev/null 2>&1 || true; } | grep -q 28000; then
  for pid in $(pgrep -x fbguard) $(pgrep -x firebird); do kill "$pid"; done
  sleep 2
  echo "CREATE OR ALTER USER SYSDBA PASSWORD 'masterkey'; COMMIT;" | isql-fb -q -user SYSDBA /var/lib/firebird/3.0/system/security3.fdb
fi
if ! pgrep -x firebird >/dev/null; then
  su -s /bin/sh firebird -c "/usr/sbin/fbguard -daemon -forever"
  sleep 2
fi
newdb() { echo "CREATE DATABASE 'localhost:$1' USER 'SYSDBA' PASSWORD 'masterkey' DEFAULT CHARACTER SET ISO8859_1;" | isql-fb -q; }

# PostgreSQL: Chifa 2's database (reloaded)
pg_isready -q -h 127.0.0.1 || pg_ctlcluster --skip-systemctl-redirect "$(ls /etc/postgresql)" main start
psql -h 127.0.0.1 -U postgres -tAc "SELECT 1 FROM pg_roles WHERE rolname='pharm'" | grep -q 1 \
  || psql -q -h 127.0.0.1 -U postgres -c "CREATE ROLE pharm LOGIN SUPERUSER"
psql -h 127.0.0.1 -U postgres -tAc "SELECT 1 FROM pg_database WHERE datname='CHIFA_OFFICINE'" | grep -q 1 \
  || createdb -h 127.0.0.1 -U postgres -O pharm CHIFA_OFFICINE
PGOPTIONS='-c client_min_messages=warning' psql -q -h 127.0.0.1 -U pharm -d CHIFA_OFFICINE -v ON_ERROR_STOP=1 \
  -f "$STUBS/chifa2/chifa_officine.sql"

# The project's classpath (Jaybird for fbcopy, UCanAccess for STOCK.MDB)
(cd "$STUBS/.." && mvn -q -B dependency:build-classpath -Dmdep.outputFile="$ROOT/classpath.txt")
CP=$(cat "$ROOT/classpath.txt")

# Install folder: an empty APP_CHIFA (Liquibase makes the tables), the programs, and their "\" names
[ -f "$INSTALL\\APP_CHIFA.mdb" ] || newdb "$INSTALL\\APP_CHIFA.mdb"
ln -sfn "$INSTALL\\APP_CHIFA.mdb" "$INSTALL/APP_CHIFA.mdb"
install -m 755 "$STUBS/install/Updater.exe" "$INSTALL/Updater.exe"
ln -sfn "$STUBS/frp/frpc.py" "$INSTALL/frpc.exe"
install -m 644 "$STUBS/install/FbCopy.java" "$INSTALL/FbCopy.java"
printf '#!/bin/sh\n# fbcopy.exe stand-in launcher: runs FbCopy.java (beside it) with Jaybird\nexec java -cp "%s" "%s" "$@"\n' \
  "$(tr ':' '\n' <<<"$CP" | grep jaybird)" "$INSTALL/FbCopy.java" > "$INSTALL/fbcopy.exe"
chmod 755 "$INSTALL/fbcopy.exe"
for exe in Updater.exe frpc.exe fbcopy.exe; do ln -sfn "$INSTALL/$exe" "$INSTALL\\$exe"; done
# AppChifaMdbService's backups folder and its cloud subfolder: the Firebird server writes the backups there
mkdir -p "$INSTALL\\backups/cloud" && chmod 777 "$INSTALL\\backups" "$INSTALL\\backups/cloud"
touch "$INSTALL/updater.log" && chmod 666 "$INSTALL/updater.log"

# Chifa 1: OFFICINE.GDB and LOCAL.GDB (recreated)
for db in OFFICINE LOCAL; do
  [ ! -f "$CHIFA/$db.GDB" ] || echo 'DROP DATABASE;' | $FB "localhost:$CHIFA/$db.GDB"
  newdb "$CHIFA/$db.GDB"
  $FB -i "$STUBS/chifa1/${db,,}.sql" "localhost:$CHIFA/$db.GDB"
done

# Chifa 2: STOCK.MDB (recreated), CHIFA_OFFICINE_DB's pg_hba.conf and pg_dump, the CNAS signed folder
rm -f "$CHIFA/STOCK.MDB"
java -cp "$CP" "$STUBS/chifa2/StockMdb.java" "$CHIFA/STOCK.MDB" >"$ROOT/log/stock-mdb.log" 2>&1 \
  || { cat "$ROOT/log/stock-mdb.log"; exit 1; }
[ -f "$CHIFA/CHIFA_OFFICINE_DB/data/pg_hba.conf" ] || printf '%s\n' '# TYPE  DATABASE        USER            ADDRESS                 METHOD' \
  'local   all             all                                     trust' \
  'host    all             all             127.0.0.1/32            trust' > "$CHIFA/CHIFA_OFFICINE_DB/data/pg_hba.conf"
chmod 666 "$CHIFA/CHIFA_OFFICINE_DB/data/pg_hba.conf"
ln -sfn "$(ls /usr/lib/postgresql/*/bin/pg_dump | tail -1)" "$CHIFA/CHIFA_OFFICINE_DB/bin/pg_dump"
ln -sfn "$CHIFA/CHIFA_OFFICINE_DB/data/pg_hba.conf" "$CHIFA/CHIFA_OFFICINE_DB\\data\\pg_hba.conf"
ln -sfn "$CHIFA/CHIFA_OFFICINE_DB/bin/pg_dump" "$CHIFA/CHIFA_OFFICINE_DB\\bin\\pg_dump"
$PY "$STUBS/chifa2/cnas_signed.py" "$CNAS"
# CLIENT build: Chifa client's config.xml (ServerIP, read by ConfigFileService) and a backup to download
printf '<?xml version="1.0" encoding="UTF-8"?>\n<Config>\n  <ServerIP>127.0.0.1</ServerIP>\n</Config>\n' > "$CHIFA\\config.xml"
ls "$ROOT/client-backups"/*.backup >/dev/null 2>&1 \
  || pg_dump -h 127.0.0.1 -U pharm -Fc -f "$ROOT/client-backups/CHIFA_OFFICINE_$(date +%Y%m%d).backup" CHIFA_OFFICINE

# Preferences the installer sets (file-based, for -Djava.util.prefs.userRoot)
java -Djava.util.prefs.userRoot="$ROOT/prefs" "$STUBS/install/InstallerPrefs.java" chifamobilepath="$INSTALL" \
  path="$CHIFA/OFFICINE.GDB" pathChifa2="$CHIFA/STOCK.MDB" ssh_server=127.0.0.1 chifaClientFolderPath="$CHIFA" 2>/dev/null
chmod -R a+rwX "$ROOT/prefs"

# Host names of the cloud on this machine, its certificate and the truststore that trusts it
HOSTS="www.googleapis.com securetoken.googleapis.com europe-west1-your-project-id.cloudfunctions.net cloud-functions.example push-functions.example checkip.amazonaws.com"
echo "127.0.0.1 localhost $(hostname) $HOSTS" > "$ROOT/etc/hosts"
if [ ! -f "$ROOT/etc/truststore.p12" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=cloud stand-in" -keyout "$ROOT/etc/cloud-key.pem" \
    -out "$ROOT/etc/cloud-cert.pem" -addext "subjectAltName=$(sed 's/\([^ ]*\)/DNS:\1/g; s/ /,/g' <<<"$HOSTS")" 2>/dev/null
  keytool -importcert -noprompt -alias cloud -file "$ROOT/etc/cloud-cert.pem" -keystore "$ROOT/etc/truststore.p12" \
    -storetype PKCS12 -storepass changeit >/dev/null
fi

# The stand-ins, (re)started in the background; logs in $ROOT/log
start() {
  local name=$1; shift
  if [ -f "$ROOT/run/$name.pid" ] && grep -q "$name" "/proc/$(cat "$ROOT/run/$name.pid")/cmdline" 2>/dev/null; then
    kill "$(cat "$ROOT/run/$name.pid")"; sleep 1
  fi
  setsid nohup "$@" >"$ROOT/log/$name.log" 2>&1 < /dev/null &
  echo $! > "$ROOT/run/$name.pid"
}
start cloud.py $PY "$STUBS/cloud/cloud.py" "$ROOT/cloud" "$ROOT/etc/cloud-cert.pem" "$ROOT/etc/cloud-key.pem"
start frps.py $PY "$STUBS/frp/frps.py" 7000
start backup_service.py $PY "$STUBS/client/backup_service.py" "$ROOT/client-backups"
sleep 2
for name in cloud.py frps.py backup_service.py; do
  kill -0 "$(cat "$ROOT/run/$name.pid")" 2>/dev/null || { cat "$ROOT/log/$name.log"; exit 1; }
done
echo "Ready under $ROOT. Start the program with: stubs/run.sh"
