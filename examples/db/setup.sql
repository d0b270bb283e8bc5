-- Test database and user for the database tools (run as the server's root: mariadb < setup.sql)
CREATE DATABASE IF NOT EXISTS lambdatest;
CREATE USER IF NOT EXISTS 'lambda'@'localhost' IDENTIFIED BY 'lambda';
CREATE USER IF NOT EXISTS 'lambda'@'127.0.0.1' IDENTIFIED BY 'lambda';
GRANT ALL ON lambdatest.* TO 'lambda'@'localhost';
GRANT ALL ON lambdatest.* TO 'lambda'@'127.0.0.1';
-- Logger's DBASE table keeps Message VARCHAR(255) and counts on the server to cut a longer message
-- (a stack trace): no strict mode, which refuses it (the destination's ?jdbcCompliantTruncation=false
-- keeps the driver from setting it again). SET GLOBAL lasts until the server restarts.
SET GLOBAL sql_mode = REPLACE(@@GLOBAL.sql_mode, 'STRICT_TRANS_TABLES', '');
