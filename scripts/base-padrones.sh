#!/bin/bash
# Prepara la base que leen PadronARBA y PadronCABA: instala PostgreSQL si falta, lo inicia en
# localhost:5432, asigna al usuario postgres la clave que usa el código, crea la base padrones y
# carga src/main/resources/padrones.sql. Corre como root y se puede repetir.
set -e
cd "$(dirname "$0")/.."

if ! command -v pg_lsclusters >/dev/null; then
	apt-get update -q
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
if [ -z "$(pg_lsclusters -h)" ]; then
	pg_createcluster "$(ls /usr/lib/postgresql | sort -n | tail -1)" main
fi
read -r version cluster _ <<< "$(pg_lsclusters -h | head -1)"
pg_ctlcluster "$version" "$cluster" status >/dev/null || pg_ctlcluster "$version" "$cluster" start
until runuser -u postgres -- pg_isready -q; do sleep 1; done

psql_postgres() { PGOPTIONS=--client-min-messages=warning runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 "$@"; }
psql_postgres -c "alter user postgres password 'DB_PASSWORD'"
if [ -z "$(psql_postgres -tA -c "select 1 from pg_database where datname = 'padrones'")" ]; then
	runuser -u postgres -- createdb padrones
fi
psql_postgres -d padrones < src/main/resources/padrones.sql
echo "Base padrones lista en localhost:5432"
