#!/bin/bash
# Creates database asdb, its user and the schema on the local MariaDB server (run as root).
set -e
cd "$(dirname "$0")"
mariadb -e "CREATE DATABASE IF NOT EXISTS asdb CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'asdb'@'localhost' IDENTIFIED BY 'asdb';
GRANT ALL ON asdb.* TO 'asdb'@'localhost';"
mariadb asdb < schema.sql
