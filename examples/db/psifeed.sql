-- Feed table read by PSIfeed's srctable= line (mariadb -ulambda -plambda lambdatest < psifeed.sql):
-- name, class, clear (INT), area, args, then link sources up to the first NULL
DROP TABLE IF EXISTS psifeed;
CREATE TABLE psifeed (name VARCHAR(32), class VARCHAR(64), clear INT, area BIGINT, args VARCHAR(128),
  src1 VARCHAR(32), src2 VARCHAR(32));
INSERT INTO psifeed VALUES
  ('D1', '*digital', 2, 50, 'k=1', 'T1', 'T2'),
  ('D2', '*digital', 0, 10, NULL, 'D1', NULL),
  ('D3', '*analog', 4, 80, 'u=3', NULL, NULL);
