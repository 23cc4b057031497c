-- MariaDB schema of the tables the programs read and write (database asdb)
CREATE TABLE IF NOT EXISTS s_schedule (
  cnname VARCHAR(100), task VARCHAR(200), stime VARCHAR(100), etime VARCHAR(50),
  period INT, counter INT, param VARCHAR(500)
);
CREATE TABLE IF NOT EXISTS i_error (code INT PRIMARY KEY, message VARCHAR(255));
CREATE TABLE IF NOT EXISTS k_black (id VARCHAR(64));
CREATE TABLE IF NOT EXISTS k_white (id VARCHAR(64));
CREATE TABLE IF NOT EXISTS p_policytype (id INT PRIMARY KEY, name VARCHAR(100));
CREATE TABLE IF NOT EXISTS p_policy (
  id INT AUTO_INCREMENT PRIMARY KEY, title VARCHAR(500), wordnum VARCHAR(200),
  senddate VARCHAR(100), content MEDIUMTEXT, validity VARCHAR(10), db VARCHAR(10),
  policytype VARCHAR(20)
);
CREATE TABLE IF NOT EXISTS c_subjectentry (accpackageid VARCHAR(20), summary VARCHAR(200), amount DECIMAL(14,2));
-- DAOUniversal2 metadata: a table, its fields, each field's element and the element's type
CREATE TABLE IF NOT EXISTS s_table (pk1 VARCHAR(32) PRIMARY KEY, enname VARCHAR(64));
CREATE TABLE IF NOT EXISTS s_tablefield (
  pk1 VARCHAR(32) PRIMARY KEY, tablecode VARCHAR(32), fieldcode VARCHAR(32), property VARCHAR(20)
);
CREATE TABLE IF NOT EXISTS s_element (pk1 VARCHAR(32) PRIMARY KEY, enname VARCHAR(64), length INT, type1 VARCHAR(32));
CREATE TABLE IF NOT EXISTS s_elmenttype (pk1 VARCHAR(32) PRIMARY KEY, enname VARCHAR(64));
