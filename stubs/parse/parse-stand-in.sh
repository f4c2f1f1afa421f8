#!/usr/bin/env bash
# Stand-in for the Parse backend: the real Parse Server 9 (npm) on Debian's PostgreSQL, on 127.0.0.1:1337/parse.
#   bash stubs/parse/parse-stand-in.sh start   # install what is missing, start PostgreSQL and Parse Server, seed ServerIP
#   bash stubs/parse/parse-stand-in.sh stop    # stop the Parse Server this script started (by its PID) and the cluster
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
APP_ID=${PARSE_APP_ID:-test-app}
MASTER_KEY=${PARSE_MASTER_KEY:-test-master}
URL=http://127.0.0.1:1337/parse
PIDFILE=$here/parse-server.pid
LOG=$here/parse-server.log

pg_version() { ls /usr/lib/postgresql | sort -V | tail -1; }
as_postgres() { (cd / && runuser -u postgres -- "$@"); }

start() {
  # 1. PostgreSQL from Debian (bookworm: 15); the package makes cluster <ver>/main
  if ! command -v pg_ctlcluster >/dev/null || ! command -v curl >/dev/null; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y --no-install-recommends postgresql curl
  fi
  local ver; ver=$(pg_version)
  pg_lsclusters -h | grep -q "^$ver main " || pg_createcluster "$ver" main
  pg_ctlcluster "$ver" main status >/dev/null || pg_ctlcluster "$ver" main start
  # a fresh database every run; role parse/parse owns it (PostgreSQL 15: the owner may create in schema public)
  as_postgres psql -qv ON_ERROR_STOP=1 -c "DROP DATABASE IF EXISTS parse" \
    -c "DO \$\$BEGIN IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname='parse') THEN CREATE ROLE parse LOGIN PASSWORD 'parse'; END IF; END\$\$" \
    -c "CREATE DATABASE parse OWNER parse"

  # 2. Parse Server, pinned by package-lock.json
  (cd "$here" && npm ci --no-audit --no-fund)
  (cd "$here" && exec node index.js >"$LOG" 2>&1) &
  echo $! >"$PIDFILE"
  for _ in $(seq 1 120); do
    curl -sf "$URL/health" >/dev/null && break
    kill -0 "$(cat "$PIDFILE")" 2>/dev/null || { cat "$LOG"; exit 1; }
    sleep 0.5
  done
  curl -sf "$URL/health" >/dev/null || { cat "$LOG"; echo "Parse Server did not come up" >&2; exit 1; }

  # 3. the row the app reads with ParseQuery.getQuery("ServerIP").getFirst(), made with the master key
  curl -sf -X POST "$URL/classes/ServerIP" -H "X-Parse-Application-Id: $APP_ID" -H "X-Parse-Master-Key: $MASTER_KEY" \
    -H 'Content-Type: application/json' -d '{"serverIP":"127.0.0.1","serverPort":"6543","loadBalancerAddr":"localhost"}'
  echo
}

stop() {
  if [ -f "$PIDFILE" ]; then
    kill "$(cat "$PIDFILE")" 2>/dev/null || true
    for _ in $(seq 1 20); do kill -0 "$(cat "$PIDFILE")" 2>/dev/null || break; sleep 0.5; done
    rm -f "$PIDFILE"
  fi
  local ver; ver=$(pg_version)
  pg_ctlcluster "$ver" main status >/dev/null && pg_ctlcluster "$ver" main stop || true
}

"${1:?start or stop}"
