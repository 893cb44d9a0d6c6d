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

-- inbox of the connector's posted transactions (InboxErrorLog sets C_PASS_FAIL and C_REPLY)
CREATE TABLE LXC_INBOX_ENTRY (C_ID BIGINT GENERATED ALWAYS AS IDENTITY PRIMARY KEY, C_XML BLOB,
  C_CREATED_DATE_TIME TIMESTAMP, C_MESSAGE_PRIORITY INTEGER, C_WAS_PROCESSED INTEGER,
  C_NOUN_ID VARCHAR(50), C_MESSAGEID VARCHAR(100), C_SOURCE_NAME VARCHAR(50), C_USER VARCHAR(30),
  C_BODID VARCHAR(100), C_REPLY BLOB, C_PASS_FAIL CHAR(4));

-- error log of the connector's replies, keyed by the message identifier (InboxErrorLog, MailSender)
CREATE TABLE LXCERRLOG (IDENTIFIER VARCHAR(254), PASS CHAR(4), DESCRIPTION VARCHAR(500),
  EL_ID VARCHAR(20), DATTIME TIMESTAMP, SOURCE_NAME VARCHAR(50));
