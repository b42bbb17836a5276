#!/usr/bin/env bash
# Stand-in, no part of DataMigration: starts one local PostgreSQL cluster (127.0.0.1:54329) that
# stands in for both Amazon Redshift and Eltara, and in front of it stubs/WarehouseStandIn.java
# (127.0.0.1:5439), which speaks what the real JDBC drivers need and keeps S3 and OSS as one
# folder, $STANDIN_DIR/storage. Login migrator/migrator, a superuser, by md5 password (the Redshift
# driver does no SCRAM). The client JVM needs
#   -Djavax.net.ssl.trustStore=$STANDIN_DIR/truststore.p12 -Djavax.net.ssl.trustStorePassword=standin
# Usage: bash stubs/standin.sh [stop]
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
dir=${STANDIN_DIR:-${TMPDIR:-/tmp}/datamigration-standin}
pg_port=54329
proxy_port=5439

# PostgreSQL will not run as root
as_owner() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
answers() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

if ! command -v initdb >/dev/null && ! ls -d /usr/lib/postgresql/*/bin >/dev/null 2>&1; then
  apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
pgbin=$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1)
[ -z "$pgbin" ] || PATH="$pgbin:$PATH"

if [ "${1:-}" = stop ]; then
  [ ! -f "$dir/proxy.pid" ] || kill "$(cat "$dir/proxy.pid")" 2>/dev/null || true
  rm -f "$dir/proxy.pid"
  for _ in $(seq 50); do answers "$proxy_port" || break; sleep 0.2; done
  [ ! -d "$dir/data" ] || as_owner pg_ctl -D "$dir/data" -m fast stop || true
  exit 0
fi

mkdir -p "$dir/storage"
[ "$(id -u)" != 0 ] || chown postgres: "$dir" "$dir/storage"

fresh=
if [ ! -s "$dir/data/PG_VERSION" ]; then
  echo migrator > "$dir/pwfile"
  [ "$(id -u)" != 0 ] || chown postgres: "$dir/pwfile"
  as_owner initdb -D "$dir/data" -U migrator --pwfile="$dir/pwfile" --auth=md5 -E UTF8 >/dev/null
  rm -f "$dir/pwfile"
  printf "listen_addresses = '127.0.0.1'\nport = %s\nunix_socket_directories = '%s'\nmax_connections = 300\n" \
    "$pg_port" "$dir" >> "$dir/data/postgresql.conf"
  fresh=1
fi
if ! as_owner pg_ctl -D "$dir/data" status >/dev/null; then
  as_owner pg_ctl -D "$dir/data" -l "$dir/postgres.log" -w start >/dev/null
fi
if [ -n "$fresh" ]; then
  for db in template1 postgres; do
    PGPASSWORD=migrator PGOPTIONS='-c allow_system_table_mods=on' \
      psql -q -h 127.0.0.1 -p "$pg_port" -U migrator -d "$db" -v ON_ERROR_STOP=1 -f "$here/standin.sql"
  done
  # Redshift's first database, where RedshiftInstance lists the others
  PGPASSWORD=migrator psql -q -h 127.0.0.1 -p "$pg_port" -U migrator -d postgres -c 'CREATE DATABASE dev' \
    -c "SET password_encryption = 'md5'" -c "ALTER ROLE migrator PASSWORD 'migrator'"
fi

if [ ! -f "$dir/truststore.p12" ]; then
  rm -f "$dir/keystore.p12"
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost,ip:127.0.0.1 -keystore "$dir/keystore.p12" -storetype PKCS12 -storepass standin
  keytool -exportcert -alias standin -keystore "$dir/keystore.p12" -storepass standin -file "$dir/standin.crt"
  keytool -importcert -noprompt -alias standin -file "$dir/standin.crt" -keystore "$dir/truststore.p12" \
    -storetype PKCS12 -storepass standin
fi

if ! answers "$proxy_port"; then
  nohup java "$here/WarehouseStandIn.java" "$proxy_port" "$pg_port" "$dir/keystore.p12" "$dir/storage" \
    >> "$dir/proxy.log" 2>&1 < /dev/null &
  echo $! > "$dir/proxy.pid"
  for _ in $(seq 60); do answers "$proxy_port" && break; sleep 1; done
  answers "$proxy_port" || { echo "the stand-in did not start, see $dir/proxy.log" >&2; exit 1; }
fi
echo "stand-in up: PostgreSQL on 127.0.0.1:$pg_port, warehouses on 127.0.0.1:$proxy_port, storage in $dir/storage"
