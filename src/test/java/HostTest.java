/*
 * Starts one server for the whole class on a temporary copy of the shipped base, then drives it
 * with XML frames and checks the replies. The base gets a Derby database built from the shipped
 * DDL plus test rows, a second empty Derby database registered as instance EMPTY, and written map
 * and instruction files; all of this is done before the server starts. Under the per-class
 * lifecycle every test shares the server, its databases and one client socket. Some tests
 * therefore put back what they change, such as the data area and the logon. makeBase, shutdown and
 * write are static so that LxEventTest can reuse them.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.branerix.xmg.msghandler.SimpleSock;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.stream.Stream;
import org.apache.derby.tools.ij;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

/**
 * A server started with the shipped base and -i LX, on a fresh Derby database made from the
 * shipped DDL, with the IBM i stand-in as its host.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class HostTest {
  /**
   * Root of the temporary base, set once in start; tests rewrite files under it while the server
   * runs.
   */
  Path base;
  /**
   * One server for all tests, because the lifecycle is per class rather than per method.
   */
  final ServerTest server = new ServerTest();
  /**
   * Shared connection, so state kept per connection (logon, GetList cursor, cached maps) carries
   * from one ask to the next and across tests.
   */
  SimpleSock sock;

  /** Copies the shipped base into dir and makes its database from the shipped DDL plus rows. */
  static void makeBase(Path dir, String... rows) throws Exception {
    // A relative path resolved against the working directory, so the tests must run from the
    // project root.
    Path shipped = Paths.get("src/main/base");
    // The walk yields the root and every subdirectory as well as files; directories are skipped
    // because createDirectories makes each parent on demand. Files.copy without REPLACE_EXISTING
    // throws if dir already holds one of these paths, so dir must start empty.
    try (Stream<Path> files = Files.walk(shipped)) {
      // The cast turns the stream into a one-shot Iterable so a for-each can run over it inside
      // the try that closes the stream.
      for (Path p : (Iterable<Path>) files::iterator)
        if (!Files.isDirectory(p)) {
          Path to = dir.resolve(shipped.relativize(p));
          Files.createDirectories(to.getParent());
          Files.copy(p, to);
        }
    }
    // The database lives in the directory dir/db, which the server later reaches as the Database
    // value db.
    String db = "jdbc:derby:" + dir.resolve("db");
    try (Connection c = DriverManager.getConnection(db + ";create=true", "XMG", "xmg");
         InputStream ddl = Files.newInputStream(Paths.get("src/main/resources/sql/adapter.sql"));
         Statement s = c.createStatement()) {
      // runScript returns how many statements raised errors, so any failing DDL statement fails
      // setup; the script's echo is thrown away.
      assertEquals(0, ij.runScript(c, ddl, "UTF-8", OutputStream.nullOutputStream(), "UTF-8"));
      // The rows run after the DDL, so they may use its tables; a failing row throws and fails
      // setup.
      for (String row : rows)
        s.executeUpdate(row);
    }
    // The embedded database is booted in this JVM and must be shut down here, since embedded Derby
    // lets only one JVM boot a database at a time.
    shutdown(db);
  }

  /**
   * Shutting down a Derby database always ends in an SQLException, so the catch is the normal
   * path; any other failure is swallowed with it.
   */
  static void shutdown(String db) {
    try {
      DriverManager.getConnection(db + ";shutdown=true");
    } catch (SQLException closed) {
    }
  }

  /**
   * Creates the file or truncates an existing one, always writing UTF-8.
   */
  static void write(Path f, String text) throws Exception {
    Files.write(f, text.getBytes(StandardCharsets.UTF_8));
  }

  @BeforeAll
  void start(@TempDir Path dir) throws Exception {
    base = dir;
    // ZPA gets keys K1..K5 with DATA 1..5. Table T holds timestamps of now, 29 days ago, 31 days
    // ago and a fixed old one, so a 30-day purge keeps IDs 1 and 2 and deletes 3 and 4.
    makeBase(base,
      "INSERT INTO WEB_ENV VALUES ('XMGLIB', 'LX1', 'Main environment')",
      "INSERT INTO ZPA VALUES ('PA', 'K1', 1), ('PA', 'K2', 2), ('PA', 'K3', 3), ('PA', 'K4', 4), ('PA', 'K5', 5)",
      "CREATE TABLE T (ID INTEGER, C_CREATED_DATE_TIME TIMESTAMP)",
      "INSERT INTO T VALUES (1, CURRENT TIMESTAMP), (2, {fn TIMESTAMPADD(SQL_TSI_DAY, -29, CURRENT_TIMESTAMP)}),"
        + " (3, {fn TIMESTAMPADD(SQL_TSI_DAY, -31, CURRENT_TIMESTAMP)}), (4, '2020-01-01 00:00:00')");
    // A database with no tables at all, so a connection test on instance EMPTY connects but finds
    // nothing to work with.
    DriverManager.getConnection("jdbc:derby:" + base.resolve("empty") + ";create=true").close();
    shutdown("jdbc:derby:" + base.resolve("empty"));
    // The EMPTY instance is spliced in by text replacement before the closing tag; if the file
    // lacked that tag, nothing would be added.
    Path conn = base.resolve("Connections.xml");
    write(conn, new String(Files.readAllBytes(conn), StandardCharsets.UTF_8).replace("</Connections>",
      "<Instance>EMPTY<User>XMG</User><Password>xmg</Password><Database>empty</Database>"
        + "<JDBCDriver>org.apache.derby.jdbc.EmbeddedDriver</JDBCDriver><JDBCBase>jdbc:derby:</JDBCBase></Instance></Connections>"));
    // Maps the Item verbs Create, Change and Delete to Insert, Update and Delete over ZPA.
    write(base.resolve("Item.xml"), "<Item><Create><ExecDB><Action>Insert</Action><Maps><ZPA/></Maps></ExecDB></Create>"
      + "<Change><ExecDB><Action>Update</Action><Maps><ZPA/></Maps></ExecDB></Change>"
      + "<Delete><ExecDB><Action>Delete</Action><Maps><ZPA/></Maps></ExecDB></Delete></Item>");
    // A program-call map whose Create returns the CCSID field as output.
    write(base.resolve("SYS659W.xml"), "<SYS659W><Create Pcml=\"SYS659W\"><CCSID Output=\"Y\">CCSID</CCSID></Create></SYS659W>");
    // Points at a program name that the host does not have, so calls through it reply with an
    // error.
    write(base.resolve("Missing.xml"), "<Missing><Create Pcml=\"NOSUCH\"><A>A</A></Create></Missing>");
    write(base.resolve("LT.xml"), "<LT><Instruction name=\"I\" type=\"SQL\">"
      + "<Statement>SELECT PKEY FROM ZPA WHERE IDPA = ':var.IDPA' AND DATA &lt; 3 ORDER BY PKEY</Statement>"
      + "<Statement>SELECT DATA FROM ZPA WHERE PKEY = ':db.PKEY'</Statement>"
      + "<Elements><Element field=\"ZPA.PKEY\" xpath=\"Row.Key\"/><Element field=\"ZPA.DATA\" xpath=\"Row.Data\"/></Elements>"
      + "</Instruction><Instruction name=\"S\" type=\"SQL\"><Statement>SELECT PKEY FROM ZPA WHERE DATA = 4</Statement>"
      + "<Elements><Element field=\"ZPA.PKEY\" xpath=\"Row.Key\"/></Elements>"
      + "</Instruction><Instruction name=\"L\" type=\"Condition\"><Condition type=\"if\" expression=\"1 == 1\"><ExecuteInstruction name=\"Items\"/></Condition>"
      + "</Instruction><Instruction name=\"Items\" type=\"Condition\" isInboundLoop=\"true\"><E loopElement=\"Item\" searchElement=\"T\"/>"
      + "<Condition type=\"if\" expression=\"1 == 1\"><S loopElement=\"Item.Note\" searchElement=\"T\"/><ExecuteInstruction name=\"Put\"/></Condition>"
      + "</Instruction><Instruction name=\"Put\" type=\"SQL\"><Statement>INSERT INTO ZPA VALUES ('LP', ':Item.Code' , 9 )</Statement>"
      + "</Instruction><Instruction name=\"C\" type=\"Condition\">"
      + "<Condition type=\"if\" expression=\"1 == 1\" executeMethod=\"ExitProcessInstruction\"/></Instruction></LT>");
    // The base must be set before start so the server launches on it.
    server.base = base;
    // -i LX makes LX the instance the server logs on at start.
    server.start("SSAIX", "-i", "LX");
    // The client is opened only after start returns, so the server is listening by then.
    sock = server.client();
  }

  @AfterAll
  void stop() throws Exception {
    // The socket is closed before the server goes down.
    sock.closeSocket();
    server.shutdown();
  }

  String ask(String frame) {
    return server.ask(sock, frame);
  }

  @Test
  void startsLoggedOnAsTheDefaultInstance() throws Exception {
    // The console holds the server's output so far; these two queries show the default instance
    // logging on at start. The casing "fROM" is matched exactly as the server prints it.
    String console = server.console();
    assertTrue(console.contains("fROM XEN ORDER BY ENNOUN") && console.contains("FROM XIN"), console);
    // A new connection that never sent Logon can still query, because the default instance is
    // already in use.
    SimpleSock fresh = server.client();
    assertEquals("<BpcsDoc>Execute<WEB_ENV>0<CODE>LX1</CODE></WEB_ENV></BpcsDoc>",
      server.ask(fresh, "<BpcsDoc>Execute<Statement>SELECT CODE FROM WEB_ENV</Statement></BpcsDoc>"));
    fresh.closeSocket();
  }

  @Test
  void logonGivesTheInstanceWithLibrariesAndEnvironment() {
    // The reply echoes the instance without its password, and the Database value carries the
    // library list taken from the data area.
    String r = ask("<Connection>Logon<Instance>LX</Instance></Connection>");
    assertTrue(r.startsWith("<Connection>Logon<Instance>LX<"), r);
    assertFalse(r.contains("<Password>"), r);
    assertTrue(r.contains("<Database>db;naming=system;libraries=XMGLIB,QGPL;</Database>"), r);
    assertTrue(r.contains("<BpcsInst>LX1</BpcsInst>") && r.contains("<Description>Main environment</Description>"), r);
    // An unknown instance answers with message -110.
    assertTrue(ask("<Connection>Logon<Instance>NONE</Instance></Connection>").contains("<MessageId>-110</MessageId>"));
  }

  @Test
  void logonPasswordsStayOutOfTheConnectionsListingAndTheTrace() throws Exception {
    String r = ask("<Connection>Connections</Connection>");
    // Only the part from the last closing Connections tag is checked, which is where the settings
    // follow the listing.
    String settings = r.substring(r.lastIndexOf("</Connections>"));
    assertTrue(settings.contains("<User>"), r);
    assertFalse(settings.contains("<Password>") || settings.contains("<DatabasePassword>"), r);
    SimpleSock fresh = server.client();
    // A failing logon on its own connection, so the shared socket's logon is untouched; the
    // password must then be absent from the console trace.
    server.ask(fresh, "<Connection>Logon<Instance>NONE<User>U</User><Password>s3cr3tPw</Password></Instance></Connection>");
    fresh.closeSocket();
    assertFalse(server.console().contains("s3cr3tPw"));
  }

  @Test
  void testReachesTheDatabaseOrReportsItsFailure() {
    // LX reaches its database and reports success; EMPTY connects but is told that database access
    // is needed, with message -111.
    String ok = ask("<Connection>Test<Criteria><Equal><Instance>LX</Instance></Equal></Criteria></Connection>");
    assertTrue(ok.contains("<Status>Successful Database Connection</Status>"), ok);
    String bad = ask("<Connection>Test<Criteria><Equal><Instance>EMPTY</Instance></Equal></Criteria></Connection>");
    assertTrue(bad.contains("<Status>Must have Database Access to continue Tests</Status>"), bad);
    assertTrue(bad.contains("<MessageId>-111</MessageId>"), bad);
    // Logs the shared socket on to LX again, so the tests that follow run against LX whatever Test
    // on EMPTY left behind.
    ask("<Connection>Logon<Instance>LX</Instance></Connection>");
  }

  @Test
  void databaseReadsTheLibraryListFromTheDataArea() throws Exception {
    // The given URL keeps its host part, while its own ;x=1 option is replaced by naming and the
    // library list.
    String db = "<Connection>Database<Instance>LX<Database>//h;x=1</Database></Instance></Connection>";
    assertTrue(ask(db).contains("<Database>//h;naming=system;libraries=XMGLIB,QGPL;</Database>"));
    // Writing the data area changes the next reply, so the list is read again on each Database
    // request.
    write(base.resolve("ibmi/QSYS.LIB/XMGLIB.LIB/INLIBL.DTAARA"), "XMGLIB LIBA LIBB");
    assertTrue(ask(db).contains("<Database>//h;naming=system;libraries=XMGLIB,LIBA,LIBB;</Database>"));
    // Writes back a list that yields the same libraries as before, for the tests that follow.
    write(base.resolve("ibmi/QSYS.LIB/XMGLIB.LIB/INLIBL.DTAARA"), "XMGLIB QGPL");
  }

  @Test
  void purgeDeletesOnlyRowsOlderThanTheDays() {
    // With 30 days, IDs 3 and 4 are deleted. The select reply puts the first row under the table
    // name with index 0 and later rows under BpcsDoc with their index.
    assertEquals("<Connection>Purge</Connection>",
      ask("<Connection>Purge<Instance><PurgeNumberOfDays>30</PurgeNumberOfDays><FileName>T</FileName></Instance></Connection>"));
    assertEquals("<BpcsDoc>Execute<T>0<ID>1</ID></T><BpcsDoc>1<ID>2</ID></BpcsDoc></BpcsDoc>",
      ask("<BpcsDoc>Execute<Statement>SELECT ID FROM T ORDER BY ID</Statement></BpcsDoc>"));
  }

  @Test
  void documentsRunAsSqlAndListsPage() {
    // Collection 2 is the page size. Each GetNext on the same connection continues after the last
    // page: 5 rows give pages K1–K2, K3–K4, K5, and then an empty reply.
    String first = ask("<BpcsDoc>GetList<Maps><ZPA/></Maps><Criteria><Equal><IDPA>PA</IDPA></Equal></Criteria><Collection>2</Collection></BpcsDoc>");
    assertTrue(first.contains("<PKEY>K1</PKEY>") && first.contains("<PKEY>K2</PKEY>") && !first.contains("K3"), first);
    String next = ask("<BpcsDoc>GetNext<Collection>2</Collection></BpcsDoc>");
    assertTrue(next.contains("<PKEY>K3</PKEY>") && next.contains("<PKEY>K4</PKEY>") && !next.contains("K5"), next);
    assertTrue(ask("<BpcsDoc>GetNext<Collection>2</Collection></BpcsDoc>").contains("<PKEY>K5</PKEY>"));
    assertEquals("<BpcsDoc>GetNext</BpcsDoc>", ask("<BpcsDoc>GetNext<Collection>2</Collection></BpcsDoc>"));

    String select = "<BpcsDoc>Execute<Statement>SELECT DATA FROM ZPA WHERE PKEY = 'K9'</Statement></BpcsDoc>";
    // The Create goes through Item.xml, and MethodType picks the BpcsDoc handler for the map.
    ask("<Item>Create<MethodType>BpcsDoc</MethodType><ResultSet><IDPA>IT</IDPA><PKEY>K9</PKEY><DATA>9</DATA></ResultSet></Item>");
    // the same label and verb again on the connection runs the map again
    ask("<Item>Create<MethodType>BpcsDoc</MethodType><ResultSet><IDPA>IT</IDPA><PKEY>K8</PKEY><DATA>8</DATA></ResultSet></Item>");
    assertTrue(ask(select).contains("<DATA>9</DATA>"));
    assertTrue(ask("<BpcsDoc>Execute<Statement>SELECT DATA FROM ZPA WHERE PKEY = 'K8'</Statement></BpcsDoc>").contains("<DATA>8</DATA>"));
    // Change updates only the row matched by the criteria; Delete then removes it, so the select
    // comes back empty.
    ask("<Item>Change<MethodType>BpcsDoc</MethodType><ResultSet><DATA>99</DATA></ResultSet><Criteria><Equal><PKEY>K9</PKEY></Equal></Criteria></Item>");
    assertTrue(ask(select).contains("<DATA>99</DATA>"));
    ask("<Item>Delete<MethodType>BpcsDoc</MethodType><Criteria><Equal><PKEY>K9</PKEY></Equal></Criteria></Item>");
    assertEquals("<BpcsDoc>Execute</BpcsDoc>", ask(select));

    // A table that does not exist answers with message -111 instead of failing the connection.
    String missing = ask("<BpcsDoc>Execute<Statement>SELECT * FROM NOSUCH</Statement></BpcsDoc>");
    assertTrue(missing.contains("<MessageId>-111</MessageId>"), missing);
  }

  @Test
  void programCallsBringTheirOutputBack() {
    // An unknown verb on the program map answers -115.
    assertTrue(ask("<BpcsDoc>Execute<SYS659W>Bogus</SYS659W></BpcsDoc>").contains("<MessageId>-115</MessageId>"));
    // the pooled session answers each call with its own errors only
    String missing = ask("<BpcsDoc>Execute<Missing>Create<A>1</A></Missing></BpcsDoc>");
    // Asserting that -115 is absent shows the previous call's error did not stay attached to the
    // pooled session.
    assertTrue(missing.contains("<MessageId>-114</MessageId>") && !missing.contains("-115"), missing);
    // The output field marked Output="Y" comes back with the value the host program returned.
    assertEquals("<BpcsDoc>Execute<CCSID>37</CCSID></BpcsDoc>", ask("<BpcsDoc>Execute<SYS659W>Create</SYS659W></BpcsDoc>"));
    // the licence program never answers installed
    String lic = ask("<BpcsDoc>Execute<SYS618B>Add<W1VERSION>V8R3</W1VERSION><W1INSTALLED>1</W1INSTALLED></SYS618B></BpcsDoc>");
    // The reply carries 0 in W1INSTALLED even though the request sent 1.
    assertTrue(lic.contains("<W1INSTALLED>0</W1INSTALLED>"), lic);
  }

  @Test
  void instructionsRunSqlAndConditions() {
    // Only K1 and K2 have DATA below 3. Each PKEY from the first statement feeds the second, and
    // the two results are merged into one Row through the Elements xpaths.
    assertEquals("<L name=\"I\" type=\"T\"><Row><Key>K1</Key><Data>1</Data></Row><Row><Key>K2</Key><Data>2</Data></Row></L>",
      ask("<L name=\"I\" type=\"T\"><IDPA>PA</IDPA></L>"));
    // The exit method replies with the processed flag instead of echoing the document.
    assertEquals("<LXAEmptyProcessed>true</LXAEmptyProcessed>",
      ask("<L name=\"C\" type=\"T\"><A>1</A><NamespaceDefinition versionid=\"1\"/></L>"));
  }

  @Test
  void anInstructionOfOneStatementAnswersItsRows() {
    // A single statement's rows are mapped through Elements just like a chain; only K4 has DATA 4.
    assertEquals("<L name=\"S\" type=\"T\"><Row><Key>K4</Key></Row></L>", ask("<L name=\"S\" type=\"T\"/>"));
  }

  @Test
  void anInboundLoopRunsEachItemThoughItLacksTheSearchedChild() {
    // Neither Item has the searched child T, yet both are processed, so B is the last LP row
    // inserted.
    ask("<L name=\"L\" type=\"T\"><Item><Code>A</Code></Item><Item><Code>B</Code></Item></L>");
    assertTrue(server.sql(sock, "SELECT PKEY FROM ZPA WHERE IDPA = 'LP'").endsWith("<PKEY>B</PKEY></BpcsDoc></BpcsDoc>"));
  }

  @Test
  void closeDeleteAndEngineCountThePools() {
    // Close first empties the pools left by earlier tests, so the counts below come from just
    // these two calls: one program call and one SQL statement.
    ask("<Connection>Close</Connection>");
    ask("<BpcsDoc>Execute<SYS659W>Create</SYS659W></BpcsDoc>");
    ask("<BpcsDoc>Execute<Statement>SELECT CODE FROM WEB_ENV</Statement></BpcsDoc>");
    String engine = ask("<Connection>Engine</Connection>");
    assertTrue(engine.contains("<CurrentDatabaseInst>1</CurrentDatabaseInst>") && engine.contains("<TotalPCMLInst>1</TotalPCMLInst>"), engine);
    // Close reports what it freed and keeps the pools, while Delete afterwards reports zero for
    // every pool plus an Unload entry.
    assertEquals("<Connection>Close<BpcsInst>0</BpcsInst><Database>1</Database><PCMLInst>1</PCMLInst></Connection>",
      ask("<Connection>Close</Connection>"));
    assertTrue(ask("<Connection>Delete</Connection>").matches("<Connection>Delete<BpcsInst>0</BpcsInst><Database>0</Database><Unload>.*</Unload><PCMLInst>0</PCMLInst></Connection>"));
  }
}
