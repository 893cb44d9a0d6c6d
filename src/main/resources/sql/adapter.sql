-- The ERP tables the adapter reads and writes, for Apache Derby (the database stand-in).
-- Run with Derby's ij while connected as the instance's user: the tables land in that
-- user's schema and are found by their plain names, as on the host's library list.
-- DAYS is DB2's built-in; here it is a Java function (stubs/derby, class db2.Days).

CREATE FUNCTION DAYS(T TIMESTAMP) RETURNS INTEGER
  PARAMETER STYLE JAVA NO SQL LANGUAGE JAVA EXTERNAL NAME 'db2.Days.days';

-- ERP environments (Logon of an instance with an ECLibrary and no BpcsInst)
CREATE TABLE WEB_ENV (LIB VARCHAR(10), CODE VARCHAR(10), "DESC" VARCHAR(50));

-- system parameters (Test reads SYS100DT; SOABATCH counts batches)
CREATE TABLE ZPA (IDPA VARCHAR(2), PKEY VARCHAR(30), DATA INTEGER);

-- cross references loaded at start
CREATE TABLE XEN (ENID VARCHAR(2), ENETYP VARCHAR(1), ENENT VARCHAR(254), ENTABL VARCHAR(10),
  ENOBJN VARCHAR(30), ENNOUN VARCHAR(50), ENQUAL VARCHAR(50));
CREATE TABLE XOU (OUID VARCHAR(2), OUETYP VARCHAR(1), OUENT VARCHAR(254), OUOBJN VARCHAR(30),
  OUTABL VARCHAR(10), OULX VARCHAR(254), OUBOD VARCHAR(254));
CREATE TABLE XIN (INID VARCHAR(2), INETYP VARCHAR(1), INENT VARCHAR(254), INOBJN VARCHAR(30),
  INTABL VARCHAR(10), INLX VARCHAR(254), INBOD VARCHAR(254));

-- an ERP table whose rows LxEvent publishes (the shipped LxEvent map)
CREATE TABLE CUSTOMER (CUSNO VARCHAR(10), NAME VARCHAR(30), CITY VARCHAR(30));
