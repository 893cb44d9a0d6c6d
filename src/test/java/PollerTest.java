/*
 * Each test builds a fresh base with HostTest.makeBase, seeds it with rows and starts LXConnector
 * with a load class, or sends that class's AutoLoad frame. It then waits for the pollers' writes
 * by querying again through the adapter. Rows are built as SQL text: inbox entries with header
 * rows keyed by inbox id, and host event blobs of EBCDIC XML carrying a packed quantity. ask opens
 * the socket lazily, and stop shuts the server down only when a socket was opened, so a test that
 * shuts down on its own, or never queries, leaves sock null.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.branerix.xmg.msghandler.SimpleSock;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The pollers of the inbox, SAFE_BOX and LXCSAFEBOX, each in a server started on the shipped base
 * with -i LX and -c CLASS (or its AutoLoad message), fed with rows put in the database before the
 * start and read back through the adapter.
 */
class PollerTest {
  @TempDir
  Path base;
  /**
   * One ServerTest per test instance; a test may start it twice, as the SOAOutbound test does.
   */
  final ServerTest server = new ServerTest();
  SimpleSock sock;

  /**
   * The rows are inserted while the base is built, so the poller finds them as soon as the server
   * starts.
   */
  void start(String loadClass, String... rows) throws Exception {
    HostTest.makeBase(base, rows);
    server.base = base;
    server.start("LXConnector", "-i", "LX", "-c", loadClass);
  }

  @AfterEach
  void stop() throws Exception {
    if (sock != null) {
      sock.closeSocket();
      server.shutdown();
    }
  }

  /** The rows of a query, asked through the running adapter. */
  String ask(String sql) {
    // The first query opens the socket; stop relies on it being set to know that a server needs
    // shutting down.
    if (sock == null)
      sock = server.client();
    return server.sql(sock, sql);
  }

  /** The rows of a query, asked until they read as expected (the pollers write from threads). */
  String poll(String sql, String expected) throws Exception {
    // Called first so that sock is open before it is passed to sqlUntil.
    ask(sql);
    return server.sqlUntil(sock, sql, expected::equals);
  }

  /**
   * For example, bytes 0x41 0x42 give CAST(X'4142' AS BLOB).
   */
  static String blob(byte[] b) {
    return "CAST(X'" + HexFormat.of().formatHex(b) + "' AS BLOB)";
  }

  /** An inbox row with its BODType and MessageId headers; ids count from 1 in a fresh base. */
  static String[] inbox(int id, int status, String bodType, String xml) {
    // The entry gets its id from the database, so the header rows must use the id the fresh base
    // will assign: the Nth inbox call in a base must pass N. For id 3 the MessageId header is
    // 'M3'.
    return new String[] {
      "INSERT INTO COR_INBOX_ENTRY (C_XML, C_WAS_PROCESSED) VALUES (" + blob(xml.getBytes(StandardCharsets.UTF_8)) + ", " + status + ")",
      "INSERT INTO COR_INBOX_HEADERS (C_INBOX_ID, C_HEADER_KEY, C_HEADER_VALUE) VALUES (" + id + ", 'BODType', '" + bodType
        + "'), (" + id + ", 'MessageId', 'M" + id + "')"};
  }

  /**
   * Shared by the sync messages and the acknowledgement, whose OriginalApplicationArea points back
   * at BODID B1.
   */
  static final String AREA = "<ApplicationArea><Sender><LogicalID>lid://other</LogicalID></Sender><BODID>B1</BODID></ApplicationArea>";

  /**
   * quantity is spliced as given, so a value that is no number, such as "many", can be sent.
   */
  static String sync(String id, String quantity) {
    return "<SyncItem>" + AREA + "<DataArea><Sync><ActionCriteria><ActionExpression actionCode=\"Add\"/></ActionCriteria></Sync>"
      + "<Item><ID>" + id + "</ID><Quantity>" + quantity + "</Quantity></Item></DataArea></SyncItem>";
  }

  /**
   * The host's blob of an event at exit point AFTER of a program: XML in EBCDIC whose fields (the
   * ID, char 10, and a quantity, packed 5,0) start at byte 110, or 132 after a SYS500X1 element.
   */
  static String event(String table, int status, String program, boolean sys500x1, String id, String packedHex) {
    // SAINUSE carries the status the poller starts from, and SANOUN is always Item.
    return "INSERT INTO " + table + " (SAXMLBLOB, SAINUSE, SANOUN) VALUES (" + blob(event(program, sys500x1, id, packedHex)) + ", " + status + ", 'Item')";
  }

  static byte[] event(String program, boolean sys500x1, String id, String packedHex) {
    // Padding to 110 characters places the fields at byte 110. This holds only while the head
    // stays within 110 characters, which limits the program name to 36. The SYS500X1 element adds
    // 22 characters, so the fields move to 132.
    String head = String.format("%-110s", "<OutboundEvent>Create<Program>" + program + "</Program><ExitPoint>AFTER</ExitPoint><Data>");
    if (sys500x1)
      head = head.replace("<Data>", "<SYS500X1>0</SYS500X1><Data>");
    // IBM037 uses one byte per character, so character positions equal byte offsets.
    Charset ebcdic = Charset.forName("IBM037");
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    // The id is padded to 10 characters, for example "A1" followed by eight spaces.
    b.writeBytes(String.format("%s%-10s", head, id).getBytes(ebcdic));
    // Raw packed bytes: "00123F" holds digits 00123 with sign F, read back as 123, and "00005D"
    // holds 5 with sign D, read back as -5.
    b.writeBytes(HexFormat.of().parseHex(packedHex));
    b.writeBytes("</Data></OutboundEvent>".getBytes(ebcdic));
    return b.toByteArray();
  }

  /**
   * Flattens the arrays in order, so inbox ids follow the order of the parts.
   */
  static String[] concat(String[]... parts) {
    return Arrays.stream(parts).flatMap(Arrays::stream).toArray(String[]::new);
  }

  @Test
  void soaInboundProcessesTheInboxAndConfirmsWhatTheMapRejects() throws Exception {
    String ack = "<AcknowledgeItem>" + AREA + "<DataArea><Acknowledge><OriginalApplicationArea><BODID>B1</BODID></OriginalApplicationArea>"
      + "<ResponseCriteria><ResponseExpression actionCode=\"Accepted\"/></ResponseCriteria></Acknowledge><Item><ID>A1</ID></Item></DataArea></AcknowledgeItem>";
    // Rows: A1 with quantity 5, A2 with quantity "many", an acknowledgement, and a SyncItem with
    // no DataArea, which is expected to end at 9 while the other three end at 1.
    start("SOAInbound", concat(inbox(1, 0, "Sync.Item", sync("A1", "5")), inbox(2, 0, "Sync.Item", sync("A2", "many")),
      inbox(3, 0, "Acknowledge.Item", ack), inbox(4, 0, "Sync.Item", "<SyncItem>" + AREA + "</SyncItem>")));
    String states = "<BpcsDoc>Execute<CORINENT>0<C_WAS_PROCESSED>1</C_WAS_PROCESSED></CORINENT><BpcsDoc>1<C_WAS_PROCESSED>1</C_WAS_PROCESSED></BpcsDoc>"
      + "<BpcsDoc>2<C_WAS_PROCESSED>1</C_WAS_PROCESSED></BpcsDoc><BpcsDoc>3<C_WAS_PROCESSED>9</C_WAS_PROCESSED></BpcsDoc></BpcsDoc>";
    assertEquals(states, poll("SELECT C_WAS_PROCESSED FROM CORINENT ORDER BY C_ID", states));
    // the accepted item is stored by the map; the rejected one gets a Confirm BOD
    assertTrue(ask("SELECT PKEY FROM ZPA").contains("<PKEY>A1</PKEY>"));
    String headers = ask("SELECT C_HEADER_KEY, C_HEADER_VALUE FROM COR_OUTBOX_HEADERS");
    assertTrue(headers.contains("<C_HEADER_VALUE>Confirm.BOD</C_HEADER_VALUE>") && headers.contains("<C_HEADER_VALUE>lid://xmg.lx</C_HEADER_VALUE>"), headers);
    // Exactly one outbox entry for tenant T1, the Confirm BOD.
    assertTrue(ask("SELECT COUNT(*) AS N FROM COR_OUTBOX_ENTRY WHERE C_TENANT_ID = 'T1'").contains("<N>1</N>"));
    // Both sync items are recorded in XID under tenant T1, the rejected one too.
    String xid = ask("SELECT IDBOD FROM XID WHERE IDTNNT = 'T1' ORDER BY IDBOD");
    assertTrue(xid.contains("<IDBOD>A1</IDBOD>") && xid.contains("<IDBOD>A2</IDBOD>"), xid);
  }

  @Test
  void soaInboundTestRerunsTheFlaggedRowsThenStopsTheServer() throws Exception {
    // Row 1 is flagged 7 and row 2 is left at 0; there is no -c, so nothing polls until the
    // AutoLoad frame arrives.
    HostTest.makeBase(base, concat(inbox(1, 7, "Sync.Item", sync("A1", "5")), inbox(2, 0, "Sync.Item", sync("A2", "6"))));
    server.base = base;
    server.start("LXConnector", "-i", "LX");
    // started by its AutoLoad message, it re-runs the rows at 7 and then shuts the server down
    SimpleSock client = server.client();
    assertTrue(client.send("<SOAInboundTest>AutoLoad</SOAInboundTest>") > 0);
    // The server process must exit on its own within 60 s; the console output is shown on failure.
    assertTrue(server.server.waitFor(60, TimeUnit.SECONDS), server.console());
    client.closeSocket();
    String db = "jdbc:derby:" + base.resolve("db");
    // The server is gone, so the database is opened directly with the embedded driver; only row 1,
    // the one at 7, changed, ending at 3.
    try (Connection c = DriverManager.getConnection(db, "XMG", "xmg");
         ResultSet r = c.createStatement().executeQuery("SELECT C_WAS_PROCESSED FROM CORINENT ORDER BY C_ID")) {
      assertTrue(r.next());
      assertEquals(3, r.getInt(1));
      assertTrue(r.next());
      assertEquals(0, r.getInt(1));
    }
    HostTest.shutdown(db);
  }

  @Test
  void soaOutboundPrioritisesTheEventThenWritesItsBod() throws Exception {
    // Row 1, at 0, is an ITM500 event whose SANOUN is then cleared. Row 2, at 1, names a program
    // with no map. Row 3, at 1, holds a blob that is no XML.
    HostTest.makeBase(base, event("SAFE_BOX", 0, "ITM500", true, "A1", "00123F"), event("SAFE_BOX", 1, "NOPGM", true, "A2", "00007F"),
      "UPDATE SAFE_BOX SET SANOUN = '' WHERE SAID = 1", "INSERT INTO SAFE_BOX (SAXMLBLOB, SAINUSE, SANOUN) VALUES (" + blob("no xml".getBytes()) + ", 1, 'Item')");
    // a Topology without Criteria makes the priority instance: the row at 0 gets 1, its noun and program
    Path topology = base.resolve("Topology.xml");
    String shipped = new String(Files.readAllBytes(topology), StandardCharsets.UTF_8);
    // (?s) lets .* span lines, and the greedy match removes everything from the first <Criteria>
    // to the last </Criteria>.
    HostTest.write(topology, shipped.replaceAll("(?s)<Criteria>.*</Criteria>", ""));
    server.base = base;
    server.start("LXConnector", "-i", "LX", "-c", "SOAOutbound");
    String priority = "<BpcsDoc>Execute<SAFE_BOX>0<SAINUSE>1</SAINUSE><SANOUN>Item</SANOUN><SAPROG>ITM500</SAPROG><SATREX>AFTER</SATREX></SAFE_BOX></BpcsDoc>";
    // Row 1 is moved to 1, and its noun, program and exit point are taken from its blob.
    assertEquals(priority, poll("SELECT SAINUSE, SANOUN, SAPROG, SATREX FROM SAFE_BOX WHERE SAID = 1", priority));
    sock.closeSocket();
    server.shutdown();
    // the noun instance of Item turns it into a BOD and deletes it; a program without a map ends 8,
    // a blob that is no XML 9
    HostTest.write(topology, shipped);
    server.start("LXConnector", "-i", "LX", "-c", "SOAOutbound");
    // The old socket was closed with the first server, so poll's ask opens a new one to this
    // start.
    sock = null;
    String left = "<BpcsDoc>Execute<SAFE_BOX>0<SAID>2</SAID><SAINUSE>8</SAINUSE></SAFE_BOX><BpcsDoc>1<SAID>3</SAID><SAINUSE>9</SAINUSE></BpcsDoc></BpcsDoc>";
    // Row 1 is gone, turned into a BOD; row 2 ends at 8 and row 3 at 9.
    assertEquals(left, poll("SELECT SAID, SAINUSE FROM SAFE_BOX ORDER BY SAID", left));
    // TenantId is waited for before the header checks below run.
    String headers = server.sqlUntil(sock, "SELECT C_HEADER_KEY, C_HEADER_VALUE FROM COR_OUTBOX_HEADERS ORDER BY C_ID", r -> r.contains("TenantId"));
    for (String h : new String[] {"<C_HEADER_KEY>FromLogicalId</C_HEADER_KEY><C_HEADER_VALUE>lid://xmg.lx</C_HEADER_VALUE>",
        "<C_HEADER_KEY>ToLogicalId</C_HEADER_KEY>", "<C_HEADER_KEY>BODType</C_HEADER_KEY><C_HEADER_VALUE>Sync.Item</C_HEADER_VALUE>",
        "<C_HEADER_KEY>BODId</C_HEADER_KEY>", "<C_HEADER_KEY>MessageId</C_HEADER_KEY>", "<C_HEADER_KEY>TenantId</C_HEADER_KEY><C_HEADER_VALUE>T1</C_HEADER_VALUE>"})
      assertTrue(headers.contains(h), h + " in " + headers);
    String bod = ask("SELECT C_XML FROM COR_OUTBOX_ENTRY");
    // The quantity 123 comes from the packed bytes 00123F.
    assertTrue(bod.contains("&lt;ID lid=&quot;lid://xmg.lx&quot;&gt;A1&lt;/ID&gt;&lt;Quantity&gt;123&lt;/Quantity&gt;"), bod);
  }

  @Test
  void lxcOutboundWritesTheLxcOutboxAndPurgesOldRows() throws Exception {
    String outbox = "INSERT INTO LXC_OUTBOX_ENTRY (C_NOUN_ID, C_CREATED_DATE_TIME) VALUES ";
    // The LXCSAFEBOX event has no SYS500X1 element, so its fields sit at byte 110; 00005D becomes
    // -5. The outbox rows are dated 29 and 31 days back, and only Day29 is expected to remain.
    start("LXCOutbound", event("LXCSAFEBOX", 1, "ITM500", false, "A3", "00005D"),
      outbox + "('Day29', {fn TIMESTAMPADD(SQL_TSI_DAY, -29, CURRENT_TIMESTAMP)}), ('Day31', {fn TIMESTAMPADD(SQL_TSI_DAY, -31, CURRENT_TIMESTAMP)})");
    String rows = "<BpcsDoc>Execute<LXC_OUTBOX_ENTRY>0<C_NOUN_ID>Day29</C_NOUN_ID><C_SOURCE_NAME></C_SOURCE_NAME></LXC_OUTBOX_ENTRY>"
      + "<BpcsDoc>1<C_NOUN_ID>Item</C_NOUN_ID><C_SOURCE_NAME>lid://LXC</C_SOURCE_NAME></BpcsDoc></BpcsDoc>";
    assertEquals(rows, poll("SELECT C_NOUN_ID, C_SOURCE_NAME FROM LXC_OUTBOX_ENTRY ORDER BY C_ID", rows));
    // The event row is removed from LXCSAFEBOX once it has been written to the outbox.
    assertEquals("<BpcsDoc>Execute</BpcsDoc>", poll("SELECT SAID FROM LXCSAFEBOX", "<BpcsDoc>Execute</BpcsDoc>"));
    String bod = ask("SELECT C_XML FROM LXC_OUTBOX_ENTRY WHERE C_NOUN_ID = 'Item'");
    assertTrue(bod.contains("&lt;LogicalID&gt;lid://LXC&lt;/LogicalID&gt;") && bod.contains("&lt;Quantity&gt;-5&lt;/Quantity&gt;"), bod);
  }

  @Test
  void lxcEventOfAnInstructionIsWrittenInTheFolderOfAServerStartedThere() throws Exception {
    HostTest.makeBase(base, "INSERT INTO ZPA VALUES ('PA', 'K1', 1)");
    // Instruction D is a Condition that runs E, which selects PKEY from ZPA into L.Key.
    HostTest.write(base.resolve("LT.xml"), "<LT><Instruction name=\"D\" type=\"Condition\"><ExecuteInstruction name=\"E\"/></Instruction>"
      + "<Instruction name=\"E\" type=\"SQL\"><Statement>SELECT PKEY FROM ZPA</Statement>"
      + "<Elements><Element field=\"ZPA.PKEY\" xpath=\"L.Key\" name=\"Key\"/></Elements></Instruction></LT>");
    Path events = Files.createDirectories(base.resolve("outboundevents"));
    server.base = base;
    server.inFolder = true;
    server.start("LXConnector", "-i", "LX");
    sock = server.client();
    // The criteria ask for an outbound event written to a file under identifier X1. A file ending
    // in _L.xml must appear in outboundevents, and the reply still carries K1.
    String reply = server.ask(sock, "<L name=\"D\" type=\"T\" method=\"Add\"><Criteria><Equal><LXCOutbound>1</LXCOutbound><UseOutbox>file</UseOutbox>"
      + "<LXCidentifier>X1</LXCidentifier></Equal></Criteria><NamespaceDefinition versionid=\"1\"/></L>");
    try (java.util.stream.Stream<Path> files = Files.list(events)) {
      assertTrue(files.anyMatch(f -> f.getFileName().toString().endsWith("_L.xml")), server.console());
    }
    assertTrue(reply.contains("<Key>K1</Key>"), reply);
  }

  @Test
  void outboundEventsFromFramesAndSafeBoxRowsBecomeBods() throws Exception {
    // One event comes from a SAFE_BOX row at 0 (E1) and one from a socket frame (F1).
    start("OutboundEvent", event("SAFE_BOX", 0, "ITM500", true, "E1", "00009F"));
    byte[] frame = event("ITM500", true, "F1", "00042F");
    try (Socket s = new Socket("localhost", server.port)) {
      DataOutputStream out = new DataOutputStream(s.getOutputStream());
      // The frame is a 4-byte big-endian length followed by the bytes; the reply is read the same
      // way and decoded as IBM037.
      out.writeInt(frame.length);
      out.write(frame);
      DataInputStream in = new DataInputStream(s.getInputStream());
      byte[] reply = new byte[in.readInt()];
      in.readFully(reply);
      assertEquals("<OutboundEvent>Complete</OutboundEvent>", new String(reply, "IBM037"));
    }
    // Ordered by header value, so E1 comes before F1.
    String bods = "<BpcsDoc>Execute<COR_OUTBOX_HEADERS>0<C_HEADER_VALUE>infor-nid:T1:::E1?Item&amp;verb=Sync</C_HEADER_VALUE></COR_OUTBOX_HEADERS>"
      + "<BpcsDoc>1<C_HEADER_VALUE>infor-nid:T1:::F1?Item&amp;verb=Sync</C_HEADER_VALUE></BpcsDoc></BpcsDoc>";
    assertEquals(bods, poll("SELECT C_HEADER_VALUE FROM COR_OUTBOX_HEADERS WHERE C_HEADER_KEY = 'BODId' ORDER BY C_HEADER_VALUE", bods));
    // The SAFE_BOX row is deleted once its BOD is written.
    assertEquals("<BpcsDoc>Execute</BpcsDoc>", ask("SELECT SAID FROM SAFE_BOX"));
  }
}
