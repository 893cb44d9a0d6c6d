import static org.junit.jupiter.api.Assertions.*;

import com.branerix.xmg.msghandler.SimpleSock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HexFormat;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The pollers of the inbox, SAFE_BOX and LXCSAFEBOX, each in a server started on the shipped base
 * with -i LX -c CLASS, fed with rows put in the database before the start.
 */
class PollerTest {
  @TempDir
  Path base;
  final ServerTest server = new ServerTest();
  SimpleSock sock;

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
    if (sock == null)
      sock = server.client();
    return server.ask(sock, "<BpcsDoc>Execute<Statement>" + sql + "</Statement></BpcsDoc>");
  }

  /** The rows of a query, asked until they read as expected (the pollers write from threads). */
  String poll(String sql, String expected) throws Exception {
    String got = ask(sql);
    for (int i = 0; i < 300 && !expected.equals(got); i++) {
      Thread.sleep(200);
      got = ask(sql);
    }
    return got;
  }

  static String blob(byte[] b) {
    return "CAST(X'" + HexFormat.of().formatHex(b) + "' AS BLOB)";
  }

  /** An inbox row with its BODType and MessageId headers; ids count from 1 in a fresh base. */
  static String[] inbox(int id, int status, String bodType, String xml) {
    return new String[] {
      "INSERT INTO COR_INBOX_ENTRY (C_XML, C_WAS_PROCESSED) VALUES (" + blob(xml.getBytes(StandardCharsets.UTF_8)) + ", " + status + ")",
      "INSERT INTO COR_INBOX_HEADERS (C_INBOX_ID, C_HEADER_KEY, C_HEADER_VALUE) VALUES (" + id + ", 'BODType', '" + bodType
        + "'), (" + id + ", 'MessageId', 'M" + id + "')"};
  }

  static final String AREA = "<ApplicationArea><Sender><LogicalID>lid://other</LogicalID></Sender><BODID>B1</BODID></ApplicationArea>";

  static String sync(String id, String quantity) {
    return "<SyncItem>" + AREA + "<DataArea><Sync><ActionCriteria><ActionExpression actionCode=\"Add\"/></ActionCriteria></Sync>"
      + "<Item><ID>" + id + "</ID><Quantity>" + quantity + "</Quantity></Item></DataArea></SyncItem>";
  }

  static String[] concat(String[]... parts) {
    return java.util.Arrays.stream(parts).flatMap(java.util.Arrays::stream).toArray(String[]::new);
  }

  @Test
  void soaInboundProcessesTheInboxAndConfirmsWhatTheMapRejects() throws Exception {
    String ack = "<AcknowledgeItem>" + AREA + "<DataArea><Acknowledge><OriginalApplicationArea><BODID>B1</BODID></OriginalApplicationArea>"
      + "<ResponseCriteria><ResponseExpression actionCode=\"Accepted\"/></ResponseCriteria></Acknowledge><Item><ID>A1</ID></Item></DataArea></AcknowledgeItem>";
    start("SOAInbound", concat(inbox(1, 0, "Sync.Item", sync("A1", "5")), inbox(2, 0, "Sync.Item", sync("A2", "many")),
      inbox(3, 0, "Acknowledge.Item", ack), inbox(4, 0, "Sync.Item", "<SyncItem>" + AREA + "</SyncItem>")));
    String states = "<BpcsDoc>Execute<CORINENT>0<C_WAS_PROCESSED>1</C_WAS_PROCESSED></CORINENT><BpcsDoc>1<C_WAS_PROCESSED>1</C_WAS_PROCESSED></BpcsDoc>"
      + "<BpcsDoc>2<C_WAS_PROCESSED>1</C_WAS_PROCESSED></BpcsDoc><BpcsDoc>3<C_WAS_PROCESSED>9</C_WAS_PROCESSED></BpcsDoc></BpcsDoc>";
    assertEquals(states, poll("SELECT C_WAS_PROCESSED FROM CORINENT ORDER BY C_ID", states));
    // the accepted item is stored by the map; the rejected one gets a Confirm BOD
    assertTrue(ask("SELECT PKEY FROM ZPA").contains("<PKEY>A1</PKEY>"));
    String headers = ask("SELECT C_HEADER_KEY, C_HEADER_VALUE FROM COR_OUTBOX_HEADERS");
    assertTrue(headers.contains("<C_HEADER_VALUE>Confirm.BOD</C_HEADER_VALUE>") && headers.contains("<C_HEADER_VALUE>lid://xmg.lx</C_HEADER_VALUE>"), headers);
    assertTrue(ask("SELECT COUNT(*) AS N FROM COR_OUTBOX_ENTRY WHERE C_TENANT_ID = 'T1'").contains("<N>1</N>"));
    String xid = ask("SELECT IDBOD FROM XID WHERE IDTNNT = 'T1' ORDER BY IDBOD");
    assertTrue(xid.contains("<IDBOD>A1</IDBOD>") && xid.contains("<IDBOD>A2</IDBOD>"), xid);
  }

  @Test
  void soaInboundTestRerunsTheFlaggedRowsThenStopsTheServer() throws Exception {
    start("SOAInboundTest", concat(inbox(1, 7, "Sync.Item", sync("A1", "5")), inbox(2, 0, "Sync.Item", sync("A2", "6"))));
    // it shuts the server down: the listener closes at once, the process ends after its poll wait
    boolean listening = true;
    for (int i = 0; i < 300 && listening; i++) {
      Thread.sleep(200);
      try (java.net.Socket s = new java.net.Socket("localhost", server.port)) {
      } catch (java.io.IOException refused) {
        listening = false;
      }
    }
    assertFalse(listening, server.console());
    server.server.destroy();
    assertTrue(server.server.waitFor(20, TimeUnit.SECONDS));
    String db = "jdbc:derby:" + base.resolve("db");
    try (Connection c = DriverManager.getConnection(db, "XMG", "xmg");
         ResultSet r = c.createStatement().executeQuery("SELECT C_WAS_PROCESSED FROM CORINENT ORDER BY C_ID")) {
      assertTrue(r.next());
      assertEquals(3, r.getInt(1));
      assertTrue(r.next());
      assertEquals(0, r.getInt(1));
    }
    HostTest.shutdown(db);
  }
}
