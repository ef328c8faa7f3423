#!/bin/sh
# Starts the local PostgreSQL server and creates the app's and the tests' role and database where
# they are missing; each role's password is its name.
set -e
service postgresql start
cd /tmp
ensure() {
    runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 -v role="$1" -v db="$2" <<'SQL'
SELECT format('CREATE ROLE %I LOGIN PASSWORD %L', :'role', :'role')
WHERE NOT EXISTS (SELECT FROM pg_roles WHERE rolname = :'role') \gexec
SELECT format('CREATE DATABASE %I OWNER %I', :'db', :'role')
WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = :'db') \gexec
SQL
}
ensure allowance_planner allowance_planner
ensure test allowance_planner_test
