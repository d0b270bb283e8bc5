-- Test database and user for the database tools (run as the server's root: mariadb < setup.sql)
CREATE DATABASE IF NOT EXISTS lambdatest;
CREATE USER IF NOT EXISTS 'lambda'@'localhost' IDENTIFIED BY 'lambda';
CREATE USER IF NOT EXISTS 'lambda'@'127.0.0.1' IDENTIFIED BY 'lambda';
GRANT ALL ON lambdatest.* TO 'lambda'@'localhost';
GRANT ALL ON lambdatest.* TO 'lambda'@'127.0.0.1';
