#!/usr/bin/env bash
# Creates the databases telvozo and telvozo_test and their user APP (run as MariaDB's root; safe to run again).
set -e
mariadb -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS telvozo CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci;
CREATE DATABASE IF NOT EXISTS telvozo_test CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci;
CREATE USER IF NOT EXISTS 'APP'@'localhost' IDENTIFIED BY '<db-password>';
CREATE USER IF NOT EXISTS 'APP'@'127.0.0.1' IDENTIFIED BY '<db-password>';
GRANT ALL PRIVILEGES ON telvozo.* TO 'APP'@'localhost';
GRANT ALL PRIVILEGES ON telvozo.* TO 'APP'@'127.0.0.1';
GRANT ALL PRIVILEGES ON telvozo_test.* TO 'APP'@'localhost';
GRANT ALL PRIVILEGES ON telvozo_test.* TO 'APP'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
