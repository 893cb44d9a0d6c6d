/*
 * Starts one adapter with the LXCInbound load class and Derby's network server on a free port,
 * over a temporary base seeded with inbox rows, maps and three client folders. It then drives the
 * adapter from child JVMs and reads the results back through a socket to the same server. start
 * runs once before all tests and builds the shared state: base, server, sock and the client
 * folders. stop closes the socket before shutting the server down. The PER_CLASS lifecycle is what
 * lets @BeforeAll and @AfterAll be instance methods that fill and release these fields. Tests wait
 * with until because the inbox rows are written by the server's own poller, not by the call that
 * queued them.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.branerix.lx.xmg.bean.LxIntegratorConnection;
import com.branerix.xmg.inoutbox.LXCOutboundRequester;
import com.branerix.xmg.inoutbox.LXCRequester;
import com.branerix.xmg.msghandler.SimpleSock;
import com.branerix.xmg.nug.FormatXML;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import java.io.File;
import java.io.StringReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

/**
 * LXAdapterProgram in its own JVM posts through ExternalMessage and LxIntegratorConnection into
 * LXC_INBOX_ENTRY, on the database of an adapter started with -c LXCInbound and Derby's network
 * server, which processes the rows and writes the replies.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class LxcInboxTest {
  /**
   * Temporary base of the whole class, assigned once in start; every map, config and source file
   * is written under it.
   */
  Path base;
  final ServerTest server = new ServerTest();
  /**
   * Opened once in start and closed in stop; ask and until send all their queries over it.
   */
  SimpleSock sock;

  /**
   * Binding port 0 lets the system pick a port; the socket is closed on return, so the number can
   * be handed to a server or a client config.
   */
  static int freePort() throws Exception {
    try (ServerSocket ss = new ServerSocket(0)) {
      return ss.getLocalPort();
    }
  }

  /**
   * Takes a FormatXML with getInst and hands it back with release once the parse is done.
   */
  static Nug read(String xml) {
    FormatXML fx = FormatXML.getInst();
    Nug n = fx.xRead(new StringReader(xml));
    fx.release();
    return n;
  }

  /**
   * The XML is encoded as UTF-8 and written as a hex literal cast to BLOB, so quotes or text that
   * is no XML need no escaping; for example "AB" becomes X'4142'. The messageId is spliced between
   * single quotes as given, so it must not contain one. C_WAS_PROCESSED starts at 0, the state the
   * tests later wait to see turn into 1, or into 9 for the unreadable row.
   */
  static String row(String xml, String messageId) {
    return "INSERT INTO LXC_INBOX_ENTRY (C_XML, C_CREATED_DATE_TIME, C_MESSAGE_PRIORITY, C_WAS_PROCESSED, C_MESSAGEID) VALUES (CAST(X'"
      + HexFormat.of().formatHex(xml.getBytes(StandardCharsets.UTF_8)) + "' AS BLOB), CURRENT TIMESTAMP, 4, 0, '" + messageId + "')";
  }

  @BeforeAll
  void start(@TempDir Path dir) throws Exception {
    base = dir;
    // Signed by the outbound requester, then altered after signing: the "changed" row swaps
    // ItemCode A for B, so its content no longer matches the signature, and
    // changedOrUnreadableRowsFail expects it to fail.
    String signed = LXCOutboundRequester.getInstance().getMsg(read("<Inventory actionType=\"Post\">Post<ItemCode>A</ItemCode></Inventory>"));
    // The two tables are the targets of the Inventory and POReceipt maps written below; the inbox
    // rows are named "changed" and "broken" for the failure test.
    HostTest.makeBase(base,
      "CREATE TABLE INVTX (ITEMCODE VARCHAR(35), TXQTY VARCHAR(15))",
      "CREATE TABLE POR (PO VARCHAR(15), TXTYPE VARCHAR(2))",
      row(signed.replace("<ItemCode>A<", "<ItemCode>B<"), "changed"),
      row("this is no XML", "broken"));
    // The Post instruction inserts the message's ItemCode and TxQty into INVTX, where the other
    // tests read what the client programs posted.
    HostTest.write(base.resolve("Inventory.xml"), "<Inventory name=\"Inventory\" type=\"inbound\"><Instruction name=\"Post\" type=\"SQL\">"
      + "<Statement>INSERT INTO INVTX VALUES (':var.ItemCode', ':var.TxQty')</Statement></Instruction></Inventory>");
    HostTest.write(base.resolve("POReceipt.xml"), "<POReceipt name=\"POReceipt\" type=\"inbound\"><Instruction name=\"Create\" type=\"SQL\">"
      + "<Statement>INSERT INTO POR VALUES (':var.purchaseOrderCode', ':var.txTypeCode')</Statement></Instruction></POReceipt>");
    // A PollTime of 200 in the inbound thread pool makes the inbox poller pick up new rows soon
    // enough for the waits in the tests.
    HostTest.write(base.resolve("LxcTopology.xml"), "<LxcTopology><InboundThreadPool><PollTime>200</PollTime></InboundThreadPool></LxcTopology>");
    int dbPort = freePort();
    Path conn = base.resolve("Connections.xml");
    // Connections.xml from makeBase points at port 1527; it is rewritten to dbPort before the
    // server starts, so the adapter reaches the network server it launches itself on a free port.
    HostTest.write(conn, new String(Files.readAllBytes(conn), StandardCharsets.UTF_8).replace("localhost:1527", "localhost:" + dbPort));
    server.base = base;
    server.props = new String[] {"-Dderby.drda.startNetworkServer=true", "-Dderby.drda.portNumber=" + dbPort};
    // Instance LX with load class LXCInbound, which polls LXC_INBOX_ENTRY.
    server.start("LXConnector", "-i", "LX", "-c", "LXCInbound");
    sock = server.client();
    // cfg reaches the real server as instance LXC. nothing points at a port that was freed and has
    // no listener. unknown reaches the real server under instance NONE. The last two feed
    // noAdapterOrUnknownInstanceGivesTheLogonError.
    config("cfg", server.port, "LXC");
    config("nothing", freePort(), "LXC");
    config("unknown", server.port, "NONE");
    // A single-file program run through client with one argument, the PO code passed to poReceipt;
    // it prints "Result: " followed by what poReceipt returns, so the tests can find that value in
    // the output.
    HostTest.write(base.resolve("Post.java"), "class Post { public static void main(String[] a) { System.out.println(\"Result: \""
      + " + LXAdapterProgram.poReceipt(\"0042\", a[0], \"0003\", \"QA\", \"LOC1\", \"\", \"0001500\", \"+\", \"\", \"\", \"R\")); } }");
  }

  /** an ibcConfig.xml in base/dir pointing at the port, the base and the client instance */
  void config(String dir, int port, String instance) throws Exception {
    Files.createDirectories(base.resolve(dir));
    HostTest.write(base.resolve(dir).resolve("ibcConfig.xml"), "<IBCConfig><Connectorhost>localhost</Connectorhost><connectorInPort>" + port
      + "</connectorInPort><connectorHome>" + base + "</connectorHome><connectorInst>" + instance + "</connectorInst></IBCConfig>");
  }

  /** runs a program (a class, or a source file) with base/dir first on the classpath */
  String client(String dir, String... args) throws Exception {
    // Two slots more than args, for -cp and its value; args follow them unchanged.
    String[] cmd = new String[args.length + 2];
    cmd[0] = "-cp";
    cmd[1] = base.resolve(dir) + File.pathSeparator + System.getProperty("java.class.path");
    System.arraycopy(args, 0, cmd, 2, args.length);
    return ToolsTest.run(cmd);
  }

  String ask(String sql) {
    return server.sql(sock, sql);
  }

  /** the answer to the query once it holds part, else the last answer after 60 s */
  String until(String sql, String part) throws Exception {
    return server.sqlUntil(sock, sql, r -> r.contains(part));
  }

  @AfterAll
  void stop() throws Exception {
    // The client socket is closed before the server it talks to is shut down.
    sock.closeSocket();
    server.shutdown();
  }

  @Test
  void postedTransactionsAreProcessedAndAnswered() throws Exception {
    // Runs LXAdapterProgram's main in a child JVM with cfg's ibcConfig.xml first on the classpath;
    // the output must carry the Envelope reply and no ErrMsgId.
    String out = client("cfg", "LXAdapterProgram");
    assertTrue(out.contains("Responce From LX : <Envelope>\n   <Inventory actionType=\"Post\" identifier=") && !out.contains("ErrMsgId"), out);
    assertTrue(ask("SELECT * FROM INVTX").contains("<ITEMCODE>CJGBODY</ITEMCODE><TXQTY>3.000</TXQTY>"));
    // Posting returns before the poller marks the row, so the query is repeated until
    // C_WAS_PROCESSED reads 1.
    String inbox = until("SELECT C_WAS_PROCESSED, C_PASS_FAIL, C_REPLY, C_USER FROM LXC_INBOX_ENTRY WHERE C_NOUN_ID = 'Inventory'", "<C_WAS_PROCESSED>1<");
    assertTrue(inbox.contains("<C_WAS_PROCESSED>1</C_WAS_PROCESSED><C_PASS_FAIL>Pass</C_PASS_FAIL><C_REPLY>&lt;Envelope&gt;"), inbox);

    // the reply is logged too, on a connection as the instance's DatabaseUser
    assertTrue(ask("SELECT DESCRIPTION FROM LXCERRLOG WHERE PASS = 'Pass'").contains("&lt;Inventory&gt;Post&lt;/Inventory&gt;"));
    // "0000PO100" comes back as "PO100", and that is also the value stored in POR.
    assertTrue(client("cfg", base.resolve("Post.java").toString(), "0000PO100").contains("Result: PO100"));
    assertTrue(ask("SELECT * FROM POR").contains("<PO>PO100</PO><TXTYPE>R</TXTYPE>"));
    inbox = until("SELECT C_WAS_PROCESSED, C_PASS_FAIL FROM LXC_INBOX_ENTRY WHERE C_NOUN_ID = 'POReceipt'", "<C_WAS_PROCESSED>1<");
    assertTrue(inbox.contains("<C_WAS_PROCESSED>1</C_WAS_PROCESSED><C_PASS_FAIL>Pass</C_PASS_FAIL>"), inbox);
  }

  @Test
  void aQuantityUnderATenthPostsItsThreeDecimals() throws Exception {
    // Quantity "0000031" with sign "+" is expected in INVTX as .031, that is 31 thousandths.
    HostTest.write(base.resolve("Trans.java"), "class Trans { public static void main(String[] a) { LXAdapterProgram.invTrans(\"1\", \"SMALL\","
      + " \"QA\", \"LOC1\", \"\", \"\", \"\", \"\", \"0000031\", \"+\", \"\", \"\", \"065\", \"LXUSER\", \"\", \"\", \"\", \"\"); } }");
    client("cfg", base.resolve("Trans.java").toString());
    assertTrue(ask("SELECT TXQTY FROM INVTX WHERE ITEMCODE = 'SMALL'").contains("<TXQTY>.031</TXQTY>"));
  }

  @Test
  void changedOrUnreadableRowsFail() throws Exception {
    LxIntegratorConnection c = new LxIntegratorConnection();
    c.setSecurity(base.toString(), "LXC");
    FormatXML fx = FormatXML.getInst();
    // Waits for the reply to message id "changed", the row whose ItemCode was altered after
    // signing in start.
    String reply = fx.toEntireXString(c.waitForReply(new Nug("changed", Lug.really("identifier"))), false);
    fx.release();
    assertTrue(reply.contains("<ErrMsgId>LXCERR</ErrMsgId>"), reply);
    String inbox = until("SELECT C_WAS_PROCESSED, C_PASS_FAIL FROM LXC_INBOX_ENTRY WHERE C_MESSAGEID = 'changed'", "<C_WAS_PROCESSED>1<");
    assertTrue(inbox.contains("<C_WAS_PROCESSED>1</C_WAS_PROCESSED><C_PASS_FAIL>Fail</C_PASS_FAIL>"), inbox);
    assertTrue(ask("SELECT PASS, EL_ID FROM LXCERRLOG WHERE IDENTIFIER = 'changed'").contains("<PASS>Fail</PASS>"));
    // XML that does not parse marks the row failed
    assertTrue(until("SELECT C_WAS_PROCESSED FROM LXC_INBOX_ENTRY WHERE C_MESSAGEID = 'broken'", ">9<").contains("<C_WAS_PROCESSED>9<"));
  }

  @Test
  void noAdapterOrUnknownInstanceGivesTheLogonError() throws Exception {
    // nothing's port has no listener, so the logon fails and poReceipt returns LOGONERROR.
    String out = client("nothing", base.resolve("Post.java").toString(), "PO200");
    assertTrue(out.contains("Result: " + LxIntegratorConnection.LOGONERROR), out);
    // an instance that the base's Connections.xml lacks is refused the same way
    out = client("unknown", base.resolve("Post.java").toString(), "PO300");
    assertTrue(out.contains("Result: " + LxIntegratorConnection.LOGONERROR), out);
  }

  @Test
  void outboundSignatureIsAcceptedUnchangedOnly() {
    // A message compares true only as getMsg produced it; changing Qty from 1 to 2 after signing,
    // or writing an Envelope by hand, makes compare return false.
    String signed = LXCOutboundRequester.getInstance().getMsg(read("<Item actionType=\"Add\">Add<Code>A</Code><Qty>1</Qty></Item>"));
    assertTrue(LXCRequester.getInstance().compare(read(signed)));
    assertFalse(LXCRequester.getInstance().compare(read(signed.replace("<Qty>1<", "<Qty>2<"))));
    assertFalse(LXCRequester.getInstance().compare(read("<Envelope><Item actionType=\"Add\">Add<Code>A</Code></Item></Envelope>")));
  }
}
