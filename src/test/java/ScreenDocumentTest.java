import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

/**
 * SMG and LXScreen on a server started with the shipped base and -i LX, the NWI screen server's
 * stand-in started as the README starts it and the NWI instance pointed at it.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ScreenDocumentTest {
  final ScreenTest screens = new ScreenTest();
  int nwi;

  @BeforeAll
  void start(@TempDir Path base) throws Exception {
    screens.base = base;
    // the customer and the work header ORD702B writes for order 1001
    HostTest.makeBase(base, "INSERT INTO RCM VALUES (100, 'Acme', '')",
      "INSERT INTO ECHW (HORD, WKTYOR, HCUST, HLINS) VALUES (1001, 0, 100, 0)");
    nwi = screens.standIn("screens.NwiScreens");
    Path conn = base.resolve("Connections.xml");
    HostTest.write(conn, new String(Files.readAllBytes(conn), StandardCharsets.UTF_8).replace("<Port>9035</Port>", "<Port>" + nwi + "</Port>"));
    // an AP invoice entered on the screens of a program API100
    HostTest.write(base.resolve("APInvoice.xml"), "<APInvoice><Create>"
      + "<Action>1<ProgramName>API100</ProgramName><PanelName>PANEL01</PanelName><Return>Enter</Return></Action>"
      + "<Action>2<ProgramName>API100</ProgramName><PanelName>PANEL02</PanelName><Derive><Vendor/></Derive></Action></Create>"
      + "<Mapping><Program>API100<Panel>PANEL01<Vendor>VEND</Vendor></Panel><Panel>PANEL02<Vendor>VEND</Vendor></Panel></Program></Mapping></APInvoice>");
    screens.server.base = base;
    screens.server.start("SSAIX", "-i", "LX");
  }

  @AfterAll
  void stop() throws Exception {
    screens.stop();
  }

  static String smg(String verb, String message, String object, String data) {
    return "<SMG actionType=\"" + verb + "\"><MsgData>[SMG]\"\" {[M]\"\" {[Message]\"" + message + "\" [Object]\"" + object
      + "\" {[Data]\"\" {" + data + "}}}}</MsgData></SMG>";
  }

  @Test
  void smgRoutesTheDocumentsItTranslates() throws Exception {
    String order = "[CustomerCode]\"%s\" [Line]\"\" {[ItemCode]\"ITEM1\"}";
    List<String> r = screens.session("NWI", smg("Create", "create", "1|CustomerOrderGw", String.format(order, 100)),
      "<BpcsDoc>Execute<Statement>SELECT HCUST FROM ECHW WHERE WKTYOR = 6</Statement></BpcsDoc>",
      smg("Create", "create", "1|CustomerOrderGw", String.format(order, 999)),
      smg("Translate", "create", "1|APInvoiceGw", "[Vendor]\"v1\""));
    assertTrue(r.get(0).startsWith("<SMG><MsgData>Sending message, post to the object, 1|CustomerOrderGw...</MsgData><MsgData>1.0 Inbound Data:"), r.get(0));
    assertTrue(r.get(0).contains("<MsgData>1.0 Reply Data:</MsgData>") && !r.get(0).contains("OMS Error"), r.get(0));
    assertTrue(r.get(1).contains("<HCUST>100</HCUST>"), r.get(1));
    // the handler's error is copied into the reply data
    assertTrue(r.get(2).contains("<MsgData>**  OMS Error in sending create to 1|CustomerOrderGw object</MsgData>"), r.get(2));
    assertTrue(r.get(2).contains("[MessageId,1]&quot;-610&quot;"), r.get(2));
    // Translate: the AP invoice is played on the screens; the first value of its reply names the object
    assertEquals("<SMG><MsgData>[] {\n   [Object]&quot;V1No External Message Id Supplied|&quot;\n}\n</MsgData></SMG>", r.get(3));
    // no screen server: -112 gives no object
    assertEquals("<SMG></SMG>", screens.session("NWI<Port>" + ScreenTest.freePort() + "</Port>", smg("Translate", "create", "1|APInvoiceGw", "")).get(0));
  }

  @Test
  void lxScreenGetScreenReturnsTheScreen() throws Exception {
    String get = "<LXScreen>GetScreen<BpcsDoc/><Action>1<ProgramName>ORD100</ProgramName><PanelName>PANEL01</PanelName></Action><Mapping/></LXScreen>";
    String screen = "<LXScreen>GetScreen<BobMsg ProgramName=\"ORD100\" PanelName=\"PANEL01\"><Field><Name>XPGMN</Name><Value>ORD100</Value></Field></BobMsg></LXScreen>";
    // the screen session stays open for the next GetScreen of the connection
    assertEquals(List.of(screen, screen), screens.session("NWI", get, get));
  }

  @Test
  void smgLogonLogsOnWithItsFieldsBeforeTheNextMessage() throws Exception {
    // on a connection whose screen server is not there, a Logon naming the stand-in's port
    String logon = smg("Translate", "Logon", "1|ConnectionGw", "[Port]\"" + nwi + "\"");
    String then = logon.replace("}}}}</MsgData>", "}}} [M]\"\" {[Message]\"create\" [Object]\"1|APInvoiceGw\" {[Data]\"\" {[Vendor]\"v1\"}}}}</MsgData>");
    assertEquals("<SMG><MsgData>[] {\n   [Object]&quot;V1No External Message Id Supplied|&quot;\n}\n</MsgData></SMG>",
      screens.session("NWI<Port>" + ScreenTest.freePort() + "</Port>", then).get(0));
  }
}
