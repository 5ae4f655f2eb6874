#!/usr/bin/env bash
# Stand-in for the ERP's Oracle database: on the MariaDB server of this machine, creates the database
# (named after the SID, plataforma) and the login user (base, senha) that src/main/resources/base.properties
# names, and loads src/main/sql/schema.sql in sql_mode=ORACLE. It can run again on a database left from
# an earlier run: what exists is kept.
set -euo pipefail
cd "$(dirname "$0")/.."
setting() { sed -n "s/^$1=//p" src/main/resources/base.properties; }
db=$(setting plataforma); user=$(setting base); senha=$(setting senha)
mariadb -uroot <<SQL
CREATE DATABASE IF NOT EXISTS \`$db\`;
CREATE USER IF NOT EXISTS '$user'@'localhost' IDENTIFIED BY '$senha';
CREATE USER IF NOT EXISTS '$user'@'127.0.0.1' IDENTIFIED BY '$senha';
GRANT ALL ON \`$db\`.* TO '$user'@'localhost';
GRANT ALL ON \`$db\`.* TO '$user'@'127.0.0.1';
SQL
if [ -z "$(mariadb -uroot -N -e "SELECT 1 FROM information_schema.tables WHERE table_schema = '$db' AND table_name = 'CONSUMO'")" ]; then
  { echo "SET sql_mode = ORACLE;"; cat src/main/sql/schema.sql; } | mariadb -uroot "$db"
fi
