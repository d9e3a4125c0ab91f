#!/usr/bin/env bash
# Stand-in for the MySQL server of the larger server: installs MariaDB from Debian's packages when
# it is missing, starts it on localhost unless it runs, and creates the database and the user that
# stubs/src/main/resources/application.properties names, and the tests' database beside it.
set -euo pipefail
settings="$(dirname "$0")/src/main/resources/application.properties"
setting() { sed -n "s/^$1=//p" "$settings"; }
database=$(setting spring.datasource.url | sed 's|.*/||; s|?.*||')
user=$(setting spring.datasource.username)
password=$(setting spring.datasource.password)

if ! command -v mysqld_safe >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mysqladmin -uroot ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    (mysqld_safe --user=mysql --bind-address=127.0.0.1 </dev/null >/dev/null 2>&1 &)
    for _ in $(seq 60); do mysqladmin -uroot ping >/dev/null 2>&1 && break; sleep 1; done
fi
mysql -uroot <<SQL
CREATE USER IF NOT EXISTS '$user'@'localhost' IDENTIFIED BY '$password';
CREATE DATABASE IF NOT EXISTS \`$database\`;
GRANT ALL PRIVILEGES ON \`$database\`.* TO '$user'@'localhost';
CREATE DATABASE IF NOT EXISTS \`${database}_test\`;
GRANT ALL PRIVILEGES ON \`${database}_test\`.* TO '$user'@'localhost';
SQL
echo "MariaDB runs on localhost with database $database"
