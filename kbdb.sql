-- The sheet server's database and account; KDServer.startup makes the tables.
CREATE DATABASE IF NOT EXISTS kbdb CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'kbserver'@'localhost' IDENTIFIED BY '<db-password>';
CREATE USER IF NOT EXISTS 'kbserver'@'127.0.0.1' IDENTIFIED BY '<db-password>';
GRANT ALL PRIVILEGES ON kbdb.* TO 'kbserver'@'localhost';
GRANT ALL PRIVILEGES ON kbdb.* TO 'kbserver'@'127.0.0.1';
