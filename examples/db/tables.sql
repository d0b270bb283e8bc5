-- Map and shape tables read by GMConv (mariadb -ulambda -plambda lambdatest < tables.sql)
DROP TABLE IF EXISTS Forme;
CREATE TABLE Forme (Name VARCHAR(32), Vertex VARCHAR(255));
INSERT INTO Forme VALUES ('square', '0,0:40,0:40,40:0,40'), ('pipe', '0,0:100,20');
DROP TABLE IF EXISTS Mappe;
CREATE TABLE Mappe (Id VARCHAR(64), Description VARCHAR(128), Plant VARCHAR(32), Shape VARCHAR(32),
  Locate VARCHAR(32), Vertex VARCHAR(255), Scalable VARCHAR(8));
INSERT INTO Mappe VALUES
  ('AREA@north@1', 'North pump', 'P1', 'POLYGON', '20,40', '#square', 'Yes'),
  ('LINE@main@2', 'Main pipe', 'P1', 'POLYLINE', '80,60', '#pipe', 'No'),
  ('AREA@south@3', NULL, 'P1', 'POLYGON', '20,200', '10,10:50,10:30,40', 'x'),
  ('AREA@east@4', 'Other plant', 'P2', 'POLYGON', '0,0', '#square', 'Yes'),
  ('AREA@west@5', 'Unknown shape', 'P1', 'POLYGON', '0,0', '#nosuch', 'Yes');
