#!/usr/bin/env bash
# Stand-in servers for this tool's tests and tries: starts two private PostgreSQL clusters on
# 127.0.0.1 in place of PolarDB (target on STANDIN_PORT, default 54330; a PolarDB source on
# STANDIN_PORT+1) and creates, on each, database "polar" with PolarDB's Oracle-compatible views
# (polardb-views.sql). The target cluster also holds databases "oracle" and "oracle11" with an
# Oracle dictionary (oracle-dictionary.sql) in place of an Oracle server; "oracle11" lacks the
# columns an Oracle 11 dictionary lacks. Running it again does no harm.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
port=${STANDIN_PORT:-54330}
dir=${STANDIN_DIR:-/tmp/polar-verify-standins}
bin=${PG_BIN:-$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)}

# The PostgreSQL server refuses to run as root, so root runs it as the postgres user.
as_server() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
sql() { PGOPTIONS="-c client_min_messages=warning" psql -X -q -v ON_ERROR_STOP=1 -h 127.0.0.1 -p "$1" -U postgres -d "$2" "${@:3}"; }
database() {
  [ -n "$(sql "$1" postgres -tAc "SELECT 1 FROM pg_database WHERE datname='$2'")" ] || sql "$1" postgres -c "CREATE DATABASE $2"
  sql "$1" "$2" -f "$3"
  sql "$1" postgres -c "ALTER DATABASE $2 SET search_path = $4"
}

mkdir -p "$dir"
[ "$(id -u)" = 0 ] && chown postgres "$dir"
for cluster in target source; do
  p=$port; [ $cluster = source ] && p=$((port + 1))
  data=$dir/$cluster
  [ -f "$data/PG_VERSION" ] || as_server "$bin/initdb" -D "$data" -U postgres --auth=trust -E UTF8 --locale=C >/dev/null
  # A server killed with the machine leaves its lock files, whose process id may by now be another's.
  "$bin/pg_isready" -q -h 127.0.0.1 -p $p || { rm -f "$data/postmaster.pid" "$data/.s.PGSQL.$p.lock"
    as_server "$bin/pg_ctl" -D "$data" -l "$data/server.log" -w \
      -o "-p $p -k $data -c listen_addresses=127.0.0.1" start >/dev/null; }
  # sys comes before pg_catalog so that its pg_namespace, with PolarDB's nsppkgns, is the one read.
  database $p polar "$here/polardb-views.sql" '"$user", public, sys, pg_catalog'
done
database $port oracle "$here/oracle-dictionary.sql" 'sys, public'
database $port oracle11 "$here/oracle-dictionary.sql" 'sys, public'
sql $port oracle11 -c "ALTER TABLE sys.dba_users DROP COLUMN IF EXISTS oracle_maintained" \
  -c "ALTER TABLE sys.dba_roles DROP COLUMN IF EXISTS oracle_maintained" \
  -c "ALTER TABLE sys.dba_tab_privs DROP COLUMN IF EXISTS type"
echo "Stand-ins ready: PolarDB target 127.0.0.1:$port/polar, PolarDB source 127.0.0.1:$((port + 1))/polar, Oracle 127.0.0.1:$port/oracle and /oracle11"
