import static org.junit.jupiter.api.Assertions.*;

import com.branerix.xmg.msghandler.SimpleSock;
import com.branerix.xmg.webtop.MessageCache;
import com.branerix.xmg.webtop.MessageContext;
import com.branerix.xmg.webtop.MessageRecord;
import com.branerix.xmg.webtop.MessageTemplateManager;
import com.branerix.xmg.webtop.SocketMessageRouter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

/**
 * Screen flows: a server started on the shipped base with -i LX, the two screen servers' stand-ins
 * started as the README starts them, and the NWI and WEBTOP instances pointed at them.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ScreenTest {
  /**
   * Closes each mapping panel by mapping Customer to screen field CUST and Item to PART; MAPPING
   * appends it after both panel names.
   */
  static final String PANEL = "<Customer>CUST</Customer><Item>PART</Item></Panel>";
  /**
   * Panel 1 is only entered; panel 2 is entered and then Customer and Item are derived back from
   * the screen, which is where the reply values come from.
   */
  static final String ACTIONS = "<Action>1<ProgramName>ORD100</ProgramName><PanelName>PANEL01</PanelName><Return>Enter</Return></Action>"
    + "<Action>2<ProgramName>ORD100</ProgramName><PanelName>PANEL02</PanelName><Return>Enter</Return><Derive><Customer/><Item/></Derive></Action>";
  static final String MAPPING = "<Mapping><Program>ORD100<Panel>PANEL01" + PANEL + "<Panel>PANEL02" + PANEL + "</Program></Mapping>";
  /**
   * The lowercase values here are expected back in uppercase as VALUES once the screens have been
   * played.
   */
  static final String ORDER = "<Order actionType=\"Create\"><Customer>c100</Customer><Item>i200</Item></Order>";
  static final String VALUES = "<Customer>C100</Customer><Item>I200</Item>";
  /**
   * Start of the reply when the customer is blank; callers append the instance's text ending and
   * the closing tags.
   */
  static final String BLANK = "<Order><MessageDetails><Error>SCR0001<ErrMsgId>SCR0001</ErrMsgId><ErrMsg>CUST must not be blank";
  final ServerTest server = new ServerTest();
  final List<Process> standIns = new ArrayList<>();
  Path base;

  static int freePort() throws Exception {
    try (ServerSocket ss = new ServerSocket(0)) {
      return ss.getLocalPort();
    }
  }

  String output(String standIn) throws Exception {
    return new String(Files.readAllBytes(base.resolve(standIn + ".txt")), StandardCharsets.UTF_8);
  }

  /** Starts a stand-in on a free port, its output in the base, and gives the port. */
  int standIn(String program, String... options) throws Exception {
    int port = freePort();
    List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
      "-cp", System.getProperty("java.class.path"), program, "-p", "" + port));
    cmd.addAll(List.of(options));
    // Standard error is merged into the same file so a failed start shows up in the assertion
    // message.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(base.resolve(program + ".txt").toFile()).start();
    standIns.add(p);
    for (int i = 0; i < 300 && !output(program).contains("on port"); i++) {
      assertTrue(p.isAlive(), output(program));
      Thread.sleep(100);
    }
    return port;
  }

  @BeforeAll
  void start(@TempDir Path dir) throws Exception {
    base = dir;
    HostTest.makeBase(base);
    int nwi = standIn("screens.NwiScreens");
    int webTop = standIn("screens.WebTopScreens", "-l", base.resolve("pa.xml").toString(), "-f", "CUST,PART");
    Path conn = base.resolve("Connections.xml");
    HostTest.write(conn, new String(Files.readAllBytes(conn), StandardCharsets.UTF_8)
      .replace("<Port>9035</Port>", "<Port>" + nwi + "</Port>").replace("<Port>5926</Port>", "<Port>" + webTop + "</Port>"));
    // An Order with actionType Create plays these actions, since they sit under Create.
    HostTest.write(base.resolve("Order.xml"), "<Order><Create>" + ACTIONS + "</Create>" + MAPPING + "</Order>");
    HostTest.write(base.resolve("Screen.xml"), "<Screen><Instruction name=\"I\" type=\"SNAPI\"><Actions>" + ACTIONS + "</Actions>" + MAPPING
      + "</Instruction></Screen>");
    // Note has a Create with no actions, which the verbWithoutAction tests rely on.
    HostTest.write(base.resolve("Note.xml"), "<Note><Create/></Note>");
    server.base = base;
    server.start("SSAIX", "-i", "LX");
  }

  @AfterAll
  void stop() throws Exception {
    try {
      SimpleSock sock = server.client();
      server.ask(sock, "<Connection>Close</Connection>");
      server.shutdown();
    } finally {
      server.server.destroy();
      standIns.forEach(Process::destroy);
    }
  }

  /** The answers to the frames on a fresh connection logged on to the instance. */
  List<String> session(String instance, String... frames) throws Exception {
    SimpleSock sock = server.client();
    // A 60 s read timeout keeps a stuck screen flow from hanging the test forever.
    sock.getSocket().setSoTimeout(60000);
    String logon = server.ask(sock, "<Connection>Logon<Instance>" + instance + "</Instance></Connection>");
    // The logon reply must echo the Logon; otherwise the frames would run without an instance.
    assertTrue(logon.startsWith("<Connection>Logon<Instance>"), logon);
    List<String> r = new ArrayList<>();
    for (String f : frames)
      r.add(server.ask(sock, f));
    // Closing the socket makes each session call a fresh connection, so no screen state carries
    // over between calls.
    sock.closeSocket();
    return r;
  }

  /** A screen flow that could not connect leaves no screen player busy. */
  void assertNoScreenPlayerBusy() {
    SimpleSock sock = server.client();
    String engine = server.ask(sock, "<Connection>Engine</Connection>");
    sock.closeSocket();
    // The lazy .*? pairs the FactBob TotQueIns with the first TotCrt after it; the test reads
    // equal counts as no player held by a flow.
    Matcher m = Pattern.compile("FactBob</Detail><TotQueIns>(\\d+)</TotQueIns>.*?<TotCrt>(\\d+)</TotCrt>").matcher(engine);
    assertTrue(m.find(), engine);
    assertEquals(m.group(2), m.group(1), engine);
  }

  /** An order played on the instance's screens: their values, a blank field's error, -112 where nothing listens. */
  void ordersGiveBackTheScreensValuesAndErrors(String instance, String errorEnd) throws Exception {
    // The second order blanks the customer with a space to draw the screen's not-blank error.
    List<String> r = session(instance, ORDER, ORDER.replace("c100", " "));
    assertEquals("<Order>" + VALUES + "</Order>", r.get(0));
    assertEquals(BLANK + errorEnd + "</ErrMsg></Error></MessageDetails></Order>", r.get(1));
    // A free port has no listener, so the flow cannot connect and the reply carries -112.
    assertTrue(session(instance + "<Port>" + freePort() + "</Port>", ORDER).get(0).contains("<MessageId>-112</MessageId>"));
    assertNoScreenPlayerBusy();
  }

  @Test
  void nwiScreensGiveBackTheirValuesAndErrors() throws Exception {
    // The NWI error text has nothing after the message.
    ordersGiveBackTheScreensValuesAndErrors("NWI", "");
  }

  @Test
  void webTopScreensGiveBackTheirValuesAndErrors() throws Exception {
    // the WebTop client ends the error text with a space
    ordersGiveBackTheScreensValuesAndErrors("WEBTOP", " ");
  }

  @Test
  void snapiInstructionPlaysTheScreens() throws Exception {
    String screen = "<Screen name=\"I\"><Customer>c100</Customer><Item>i200</Item></Screen>";
    // The reply keeps the instruction's name attribute.
    assertEquals("<Screen name=\"I\">" + VALUES + "</Screen>", session("NWI", screen).get(0));
    assertTrue(session("NWI<Port>" + freePort() + "</Port>", screen).get(0).contains("<MessageId>-112</MessageId>"));
    assertNoScreenPlayerBusy();
  }

  @Test
  void mappingTypesOnlyTheElementsTheMessageHas() throws Exception {
    assertEquals("<Order><Customer>C105</Customer></Order>",
      session("NWI", "<Order actionType=\"Create\"><Customer>c105</Customer></Order>").get(0));
    String out = output("screens.NwiScreens");
    String typed = out.substring(out.indexOf("\"c105\""));
    assertFalse(typed.substring(0, typed.indexOf('\n')).contains("PART"), typed);
  }

  @Test
  void verbWithoutActionGoesToTheUploadSession() throws Exception {
    session("NWI", "<Note actionType=\"Create\"><Text>hello</Text></Note>");
    for (int i = 0; i < 50 && !output("screens.NwiScreens").contains("<Text>hello</Text></Note>"); i++)
      Thread.sleep(100);
    String out = output("screens.NwiScreens");
    assertTrue(out.contains("-w XMLUPLOAD") && out.contains("NWI received: <Note ActionType=\"Create\">"), out);
    assertTrue(out.contains("<Text>hello</Text></Note>"), out);
  }

  @Test
  void verbWithoutActionOnWebTopGoesToTheUploadSessionAtItsPort() throws Exception {
    String r = session("WEBTOP", "<Note actionType=\"Create\"><Text>web</Text></Note>").get(0);
    for (int i = 0; i < 50 && !output("screens.WebTopScreens").contains("<Text>web</Text></Note>"); i++)
      Thread.sleep(100);
    assertTrue(output("screens.WebTopScreens").contains("NWI received: <Note ActionType=\"Create\">"), r);
  }

  @Test
  void webTopRecordLayoutsComeFromPaXml() throws Exception {
    MessageCache mc = new MessageCache();
    // Loads the shipped pa.xml from the source tree, not the copy in the temporary base.
    mc.loadCommonMessages(null, new String(Files.readAllBytes(Paths.get("src/main/base/pa.xml")), StandardCharsets.UTF_8));
    // a screen as a screen server sends it: its layout, then its record (display file at 10,
    // library at 20, format at 40, then each field after a 2-character spacer)
    int header = 0;
    // The header width is the sum of W3M's field lengths; the format is padded to header − 30 so
    // the record's header ends header characters after its 10-character name, and "  c100"
    // follows.
    for (String l : (String[]) ((HashMap) MessageTemplateManager.getInstance().getTemplate("W3M")).get("fieldLengths"))
      header += Integer.parseInt(l);
    String screen = String.format("%-10s%-10s", "W3MXML", "DATADEF")
      + "<d n=\"ORD100\"><ft n=\"ORD10001\" QLIBRARY=\"LIB\" QDISPLAY=\"ORD100\" QFORMAT=\"PANEL01\"><f n=\"CUST\" l=\"8\"/></ft></d>\0"
      + String.format("%-10s%-10s%-10s%-10s%-" + (header - 30) + "s  c100", "ORD10001", "ORD100", "LIB", "ORD10001", "PANEL01");
    // A frame is a two-byte length followed by the text in UTF-16BE, as written here.
    byte[] text = screen.getBytes(StandardCharsets.UTF_16BE);
    ByteArrayOutputStream frame = new ByteArrayOutputStream(), sent = new ByteArrayOutputStream();
    new DataOutputStream(frame).writeShort(text.length);
    frame.write(text);
    MessageContext ctx = new MessageContext(new DataInputStream(new ByteArrayInputStream(frame.toByteArray())), new DataOutputStream(sent), "");
    // Index 1 is the record that follows the layout ending in the NUL character.
    MessageRecord panel = (MessageRecord) ctx.receiveMessage(mc.getCache(), mc).get(1);
    assertEquals("PANEL01", panel.getFieldString("QFORMAT").trim());
    assertEquals("c100", panel.getFieldString("CUST").trim());
    // the job record takes the values WebTopRoutSock sets
    MessageRecord job = ctx.getMessageRecord("W3MJOB", mc.getCache(), null);
    job.setField("JOBSYS", "83");
    job.setField("JOBUNIQ", "0.0.0.0:-410f2658:1a28232");
    job.setField("JOB_PARM", "ConsolidatedMsg IP=QZRCSRVS");
    job.send();
    // Skips the two-byte length the send put in front before decoding the record.
    String out = new String(sent.toByteArray(), 2, sent.size() - 2, StandardCharsets.UTF_16BE);
    // JOBSYS sits right after the 10-character record name, padded to 10 characters.
    assertTrue(out.startsWith("W3MJOB    83        "), out);
    assertTrue(out.contains("0.0.0.0:-410f2658:1a28232") && out.contains("ConsolidatedMsg IP=QZRCSRVS"), out);
  }

  @Test
  void webTopFramesOver32767BytesComeBackWhole() throws Exception {
    // 20000 characters go out as 40000 bytes of UTF-16 under the two-byte length
    String screen = String.format("%-10s%-10s", "W3MXML", "DATADEF") + "x".repeat(19979) + "e";
    ByteArrayOutputStream frame = new ByteArrayOutputStream();
    new SocketMessageRouter(null, new DataOutputStream(frame)).send(screen.toCharArray());
    SocketMessageRouter router = new SocketMessageRouter(new DataInputStream(new ByteArrayInputStream(frame.toByteArray())), null);
    assertEquals(screen, new String(router.receive()));
  }

  @Test
  void aWebTopSendThatCannotConnectTellsTheCaller() throws Exception {
    SocketMessageRouter router = new SocketMessageRouter("localhost", freePort());
    // Nothing listens on the free port, so the failure must surface to the caller as an
    // IOException.
    assertThrows(IOException.class, () -> router.send("W3MJOB".toCharArray()));
  }
}
