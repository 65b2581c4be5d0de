#!/usr/bin/env bash
# Installs (when missing), starts and prepares PostgreSQL and MariaDB on localhost for the database tests:
# on each, user cli with password cli owning database clitest. Idempotent, as root, no prompts.
set -euo pipefail
export DEBIAN_FRONTEND=noninteractive

if ! command -v pg_ctlcluster >/dev/null || ! command -v mariadbd >/dev/null; then
  apt-get update -q
  apt-get install -y -q postgresql mariadb-server
fi

# PostgreSQL: the newest installed cluster, on port 5432.
ver=$(ls /etc/postgresql | sort -V | tail -1)
pg_ctlcluster "$ver" main status >/dev/null 2>&1 || pg_ctlcluster "$ver" main start
for _ in $(seq 30); do pg_isready -q -h 127.0.0.1 && break; sleep 1; done
psql_root() { runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 -tAc "$1"; }
[ "$(psql_root "select 1 from pg_roles where rolname = 'cli'")" = 1 ] || psql_root "create user cli password 'cli'"
[ "$(psql_root "select 1 from pg_database where datname = 'clitest'")" = 1 ] || psql_root "create database clitest owner cli"

# MariaDB on port 3306; root logs in through the unix socket.
mariadb-admin ping >/dev/null 2>&1 || service mariadb start
for _ in $(seq 30); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
mariadb -e "create database if not exists clitest;
  create user if not exists 'cli'@'localhost' identified by 'cli';
  create user if not exists 'cli'@'127.0.0.1' identified by 'cli';
  grant all on clitest.* to 'cli'@'localhost';
  grant all on clitest.* to 'cli'@'127.0.0.1';"
echo "databases ready: postgresql $ver and mariadb on localhost (user cli, database clitest)"
