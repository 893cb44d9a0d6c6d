/*
 * Runs the ERP document handlers end to end as JUnit 5 tests. The class starts one server on a
 * temporary base seeded with host rows, then sends XML frames over one socket. Each test checks
 * the reply through ask and the resulting table rows through select. The PER_CLASS lifecycle lets
 * the @BeforeAll and @AfterAll methods be instance methods that share server and sock. Every test
 * therefore works on the same database and connection, and the shown code fixes no order among the
 * tests.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.branerix.xmg.msghandler.SimpleSock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ERP document handlers (lx package) on a server started with the shipped base and -i LX.
 * The rows the host's programs would have written are put there before start, as host data.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ErpDocumentTest {
  final ServerTest server = new ServerTest();
  SimpleSock sock;

  /**
   * JUnit creates this directory once for the class and removes it after the last test.
   */
  @BeforeAll
  void start(@TempDir Path base) throws Exception {
    HostTest.makeBase(base,
      "INSERT INTO RCM VALUES (100, 'Acme', '')",
      // the work headers ORD702B writes for 1001 (as order, as quote), the posted order and quote, a work line
      "INSERT INTO ECHW (HORD, WKTYOR, HCUST, HLINS) VALUES (1001, 0, 100, 0), (1001, 1, 100, 0)",
      "INSERT INTO ECH VALUES (1001, 100, 'N', 'W1', 0, 0)",
      "INSERT INTO EQH VALUES (1001, 100, 'N', 'W1', 0, 0)",
      "INSERT INTO ECLW (LID, LORD, LLINE, LPROD, LQORD, XTYOR) VALUES ('CL', 1001, 1, 'ITEM1', 5, '0')",
      // the event header GHH02IG writes for event 5001, transaction 7001; the ledger's book, chart, account
      "INSERT INTO GHH (HHID, HHTRNO, HHTSN, HHEVNT, HHLDGR, HHBOOK, HHYEAR, HHPERD, HHJNEN, HHSTAT, HHUSER)"
        + " VALUES ('HH', 5001, 7001, 'EV1', 'L1', 'B1', 2024, 3, 1, 1, 'QUSER')",
      "INSERT INTO GTY VALUES ('L1', 'B1', 2024, 0)",
      "INSERT INTO GDS VALUES ('DS', 'L1', 'C1')",
      "INSERT INTO GCR (CRID, CRLDGR, CRCOA, CRIAN, CRSTAT, CRSG01) VALUES ('CR', 'L1', 'C1', 4711, 0, 'S1')",
      // the error BOM500B1 left on a line of formula F1 version 1
      "INSERT INTO ZBI (BIPROD, BIDRAW, BICHLD, BIERRN, BIERRD) VALUES ('F1', '1', 'I9', 'BOM0002', 'Unknown ingredient')");
    // a BOM500B1 that refuses the formula, and the instance's Error folder
    HostTest.write(base.resolve("BOM500B1.xml"), new String(Files.readAllBytes(base.resolve("BOM500B1.xml")),
      StandardCharsets.UTF_8).replace("Pcml=\"BOM500B1\"", "Pcml=\"BOM500B1E\""));
    // The Optiva test lists this folder for the error file of a refused formula, so it must exist
    // before the server starts.
    Files.createDirectories(base.resolve("Error"));
    server.base = base;
    server.start("SSAIX", "-i", "LX");
    sock = server.client();
  }

  String ask(String frame) {
    return server.ask(sock, frame);
  }

  String select(String sql) {
    return server.sql(sock, sql);
  }

  @AfterAll
  void stop() throws Exception {
    server.shutdown(sock);
  }

  @Test
  void customerOrderIsCreatedChangedAndDeleted() {
    // The expected code 1001 is the one in the seeded ECHW work headers.
    assertEquals("<CustomerOrder><CustomerOrderCode>1001</CustomerOrderCode></CustomerOrder>",
      ask("<CustomerOrder actionType=\"Create\"><CustomerCode>100</CustomerCode><WarehouseCode>W1</WarehouseCode>"
        + "<RequestShipDate>2024-03-05</RequestShipDate><Note><Description>Call first</Description></Note>"
        + "<Line><ItemCode>ITEM1</ItemCode><Quantity>5</Quantity></Line></CustomerOrder>"));
    // The request date 2024-03-05 is stored as 20240305, and the created header has work type 6.
    assertTrue(select("SELECT WKTYOR, HCUST, HSTAT, HWHSE, HRDTE FROM ECHW WHERE WKTYOR = 6").contains(
      "<WKTYOR>6</WKTYOR><HCUST>100</HCUST><HSTAT>V</HSTAT><HWHSE>W1</HWHSE><HRDTE>20240305</HRDTE>"));
    // The quantity 5 is stored with five decimals.
    assertTrue(select("SELECT LLINE, LPROD, LQORD FROM ECLW WHERE XTYOR = '6'").contains(
      "<LLINE>1</LLINE><LPROD>ITEM1</LPROD><LQORD>5.00000</LQORD>"));
    // The header note becomes a note row with line code 0 and sequence 1.
    assertTrue(select("SELECT * FROM ESNW").contains("<CustomerOrderCode>1001</CustomerOrderCode><LineCode>0</LineCode>"
      + "<NoteSeqCode>1</NoteSeqCode><InstanceStatus>SN</InstanceStatus><NoteCode>O</NoteCode>"));

    assertEquals("<CustomerOrder><CustomerOrderCode>1001</CustomerOrderCode></CustomerOrder>",
      ask("<CustomerOrder actionType=\"Change\"><CustomerOrderCode>1001</CustomerOrderCode>"
        + "<Line><LineCode>1</LineCode><Quantity>7</Quantity></Line></CustomerOrder>"));
    // The change updates the seeded line (LID 'CL'), whose quantity goes from 5 to 7.
    assertTrue(select("SELECT LQORD, XCTABL FROM ECLW WHERE LID = 'CL' AND XTYOR = '6'").contains(
      "<LQORD>7.00000</LQORD><XCTABL> 01</XCTABL>"));

    assertEquals("<CustomerOrder><CustomerOrderCode>1001</CustomerOrderCode></CustomerOrder>",
      ask("<CustomerOrder actionType=\"Delete\"><CustomerOrderCode>1001</CustomerOrderCode></CustomerOrder>"));
    // Delete leaves the rows in place but changes their status fields, and the line's LID becomes
    // ZL.
    assertTrue(select("SELECT HSTAT, CHSTS5 FROM ECHW WHERE WKTYOR = 0").contains("<HSTAT>E</HSTAT><CHSTS5>1</CHSTS5>"));
    assertTrue(select("SELECT LID, CLSTS5 FROM ECLW WHERE XTYOR = '0'").contains("<LID>ZL</LID><CLSTS5>1</CLSTS5>"));
  }

  @Test
  void customerOrderChecksCustomerLinesAndTheHostsErrors() {
    String order = "<CustomerOrder actionType=\"Create\">";
    // The customer is checked before the lines: this request has a line but no customer, customer
    // 999 has no RCM row, and customer 100 without a line fails on the lines.
    assertTrue(ask(order + "<Line/></CustomerOrder>").contains("<MessageId>-106</MessageId><ErrMsg>Bad Customer Code</ErrMsg>"));
    assertTrue(ask(order + "<CustomerCode>999</CustomerCode><Line/></CustomerOrder>").contains("<MessageId>-610</MessageId>"));
    assertTrue(ask(order + "<CustomerCode>100</CustomerCode></CustomerOrder>").contains("<MessageId>-106</MessageId><ErrMsg>Line missing</ErrMsg>"));
    // an error the host's validation left in ZEF, not among the map's exceptions
    select("INSERT INTO ZEF VALUES (0, 1001, 'ORD0001')");
    // The ZEF row is inserted right before this request so that the handler reports the host's
    // error code.
    String r = ask(order + "<CustomerCode>100</CustomerCode><Line><ItemCode>ITEM2</ItemCode></Line></CustomerOrder>");
    assertTrue(r.startsWith("<CustomerOrder><MessageDetails><Error>ORD0001<MessageId>ORD0001</MessageId>"), r);
    assertFalse(r.contains("<CustomerOrderCode>"), r);
    // Only the bare Execute element comes back, which is the reply with no rows, so the ZEF entry
    // was removed after being reported.
    assertEquals("<BpcsDoc>Execute</BpcsDoc>", select("SELECT * FROM ZEF"));
  }

  @Test
  void customerQuoteIsCreatedAndChangedOnItsOwnHeader() {
    // Quotes use work type 7 where orders use 6, so these rows are separate from the order's rows.
    assertEquals("<CustomerQuote><CustomerOrderCode>1001</CustomerOrderCode></CustomerQuote>",
      ask("<CustomerQuote actionType=\"Create\"><CustomerCode>100</CustomerCode><Line><ItemCode>ITEM3</ItemCode></Line></CustomerQuote>"));
    assertTrue(select("SELECT HSTAT FROM ECHW WHERE WKTYOR = 7").contains("<HSTAT>V</HSTAT>"));
    assertTrue(select("SELECT LPROD FROM ECLW WHERE XTYOR = '7'").contains("<LPROD>ITEM3</LPROD>"));
    assertEquals("<CustomerQuote><CustomerOrderCode>1001</CustomerOrderCode></CustomerQuote>",
      ask("<CustomerQuote actionType=\"Change\"><CustomerOrderCode>1001</CustomerOrderCode><Line><ItemCode>ITEM4</ItemCode></Line></CustomerQuote>"));
    assertTrue(select("SELECT LPROD FROM ECLW WHERE XTYOR = '7'").contains("<LPROD>ITEM4</LPROD>"));
  }

  @Test
  void customerOrderWithALineThatCannotBeReadIsNotPosted() throws Exception {
    // Only console output written after this point is searched, so earlier tests cannot satisfy
    // the check.
    int seen = server.console().length();
    // The line code 1.5 is not a whole line number. No order code may come back, and ORD701B must
    // not be called.
    String r = ask("<CustomerOrder actionType=\"Create\"><CustomerCode>100</CustomerCode>"
      + "<Line><LineCode>1.5</LineCode><Quantity>2</Quantity></Line></CustomerOrder>");
    assertFalse(r.contains("<CustomerOrderCode>"), r);
    assertFalse(server.console().substring(seen).contains("Calling ORD701B"));
  }

  @Test
  void customerQuoteCodeIsComparedAsAValue() {
    // The text "1000+1" does not equal the existing quote code 1001 as a value, so it is reported
    // as -612.
    assertTrue(ask("<CustomerQuote actionType=\"Change\"><CustomerOrderCode>1000+1</CustomerOrderCode></CustomerQuote>")
      .contains("<MessageId>-612</MessageId>"));
  }

  @Test
  void customerOrdersAndQuotesOfACustomerAreListed() {
    String list = "GetList<Criteria><Equal><CustomerCode>100</CustomerCode></Equal></Criteria>";
    assertTrue(ask("<CustomerOrder>" + list + "</CustomerOrder>").startsWith(
      "<CustomerOrder>GetList<CustomerOrder>0<CustomerOrderCode>1001</CustomerOrderCode><CustomerCode>100</CustomerCode>"));
    assertTrue(ask("<CustomerQuote>" + list + "</CustomerQuote>").contains("<CustomerOrderCode>1001</CustomerOrderCode>"));
  }

  @Test
  void wmSalesOrderIsCreatedFromItsElementMaps() {
    String order = "<WMSalesOrder actionType=\"Create\"><CustomerCode>100</CustomerCode>";
    // Each SalesOrderLine becomes its own ECLW row with its own item and quantity, checked below
    // for ITEM5 and ITEM6.
    assertEquals("<WMSalesOrder><CustomerOrderCode>1001</CustomerOrderCode></WMSalesOrder>", ask(order
      + "<WarehouseCode>W2</WarehouseCode><SalesOrderLine><ItemCode>ITEM5</ItemCode><Quantity>3</Quantity></SalesOrderLine>"
      + "<SalesOrderLine><ItemCode>ITEM6</ItemCode><Quantity>4</Quantity></SalesOrderLine></WMSalesOrder>"));
    assertTrue(select("SELECT HSTAT FROM ECHW WHERE WKTYOR = 6 AND HWHSE = 'W2'").contains("<HSTAT>V</HSTAT>"));
    // each line its own fields
    assertTrue(select("SELECT LID, LQORD FROM ECLW WHERE LPROD = 'ITEM5'").contains("<LID>CH</LID><LQORD>3.00000</LQORD>"));
    assertTrue(select("SELECT LQORD FROM ECLW WHERE LPROD = 'ITEM6'").contains("<LQORD>4.00000</LQORD>"));
    // With no SalesOrderLine, the -106 error comes back inside a generic message that names the
    // element.
    assertTrue(ask(order + "</WMSalesOrder>").contains("<Message>Unknown Error -106 SalesOrderLine</Message>"));
    assertTrue(ask("<WMSalesOrder actionType=\"Create\"><CustomerCode>999</CustomerCode><SalesOrderLine/></WMSalesOrder>")
      .contains("<MessageId>-610</MessageId>"));
  }

  @Test
  void ceaEventPostsTheJournalThroughItsProgramsAndWritesItsLines() throws Exception {
    String event = "<CeaEvent actionType=\"Create\"><Event>EV1</Event><TransactionDate>2024-03-05</TransactionDate><Currency>USD</Currency>";
    // The placeholders are, in order, debit transaction, debit book, credit transaction and credit
    // book. So format(amounts, 10, 10, 0, 0) is a balanced debit of 10.
    String amounts = "<Debit_Trans>%s</Debit_Trans><Debit_Book>%s</Debit_Book><Credit_Trans>%s</Credit_Trans><Credit_Book>%s</Credit_Book>";
    // after refused events on the same connection
    assertTrue(ask("<CeaEvent actionType=\"Create\"><Currency>USD</Currency></CeaEvent>").contains("<MessageId>-204</MessageId>"));
    // An event without Row elements is refused with -205.
    assertTrue(ask(event + "</CeaEvent>").contains("<MessageId>-205</MessageId><ErrMsg>No Lines</ErrMsg>"));
    // The event and transaction numbers come from the seeded GHH header (5001, 7001).
    assertEquals("<CeaEvent><EventNum>5001</EventNum><TransactionId>7001</TransactionId></CeaEvent>", ask(event
      + "<Row><Line>1</Line>" + String.format(amounts, 10, 10, 0, 0) + "<Segment_1>S1</Segment_1><Description>Rent</Description></Row>"
      + "<Row><Line>2</Line>" + String.format(amounts, 0, 0, 10, 10) + "<Segment_1>S2</Segment_1></Row></CeaEvent>"));
    String lines = select("SELECT LHJNLN, LHLDGR, LHDRAT, LHCRAM, LHLSTS, LHUSER, LHIAN, LHLDES FROM GLH ORDER BY LHJNLN");
    assertTrue(lines.contains("<LHJNLN>1</LHJNLN><LHLDGR>L1</LHLDGR><LHDRAT>10.00</LHDRAT><LHCRAM>0.00</LHCRAM><LHLSTS>2</LHLSTS>"
      + "<LHUSER>XMG</LHUSER><LHIAN>4711</LHIAN><LHLDES>Rent</LHLDES>"), lines);
    // no account for the second row's segments: it keeps its status and gets no account number
    assertTrue(lines.contains("<LHJNLN>2</LHJNLN><LHLDGR>L1</LHLDGR><LHDRAT>0.00</LHDRAT><LHCRAM>10.00</LHCRAM><LHLSTS>2</LHLSTS>"
      + "<LHUSER>XMG</LHUSER><LHIAN>0</LHIAN>"), lines);
    // The header ends with a count of 2 lines, lock 0, and the user XMG.
    assertTrue(select("SELECT HHTOLN, HHLOCK, HHUSER FROM GHH").contains("<HHTOLN>2</HHTOLN><HHLOCK>0</HHLOCK><HHUSER>XMG</HHUSER>"));
    // the closing header call (line 0) goes to the host as the line calls do
    assertTrue(server.console().contains("Setting GHH01VG.LINE : 0"));

    // a debit without its book amount: its line comes back and the transaction's header and lines are removed
    String bad = ask(event + "<Row><Line>1</Line>" + String.format(amounts, 10, 0, 0, 0) + "</Row></CeaEvent>");
    assertTrue(bad.startsWith("<CeaEvent><Line>1</Line><MessageDetails><Error><MessageId>-212</MessageId>"), bad);
    // The bare Execute element shows GLH has no rows left.
    assertEquals("<BpcsDoc>Execute</BpcsDoc>", select("SELECT * FROM GLH"));
  }

  @Test
  void optivaCallsItsProgramsAndWritesARefusedFormulaToTheErrorFolder() throws Exception {
    assertEquals("<Optiva></Optiva>", ask("<Optiva actionType=\"Create\"><FSITEM><ITEM>I1</ITEM><UOM>KG</UOM></FSITEM></Optiva>"));
    assertTrue(server.console().contains("Setting INV100B1.IMPROD : I1"));
    // The formula is refused because the startup code rewrote BOM500B1.xml to name BOM500B1E.
    assertEquals("<Optiva></Optiva>", ask("<Optiva actionType=\"Create\"><FSFORMULA><FORMULA>F1</FORMULA><VERSION>1</VERSION>"
      + "<FSFORMULAINGR><ITEM>I1</ITEM><QUANTITY>2</QUANTITY></FSFORMULAINGR></FSFORMULA></Optiva>"));
    Path[] errors;
    try (Stream<Path> files = Files.list(server.base.resolve("Error"))) {
      errors = files.toArray(Path[]::new);
    }
    // The refusal produces exactly one file, named after the FSFORMULA element.
    assertEquals(1, errors.length);
    assertTrue(errors[0].getFileName().toString().startsWith("FSFORMULA"));
    String error = new String(Files.readAllBytes(errors[0]), StandardCharsets.UTF_8);
    assertTrue(error.contains("<Message>Formula refused</Message>") && error.contains("<MessageId>BOM0001</MessageId>"), error);
    // BOM0002 and its text come from the ZBI row seeded for formula F1 version 1.
    assertTrue(error.contains("<Message>Unknown ingredient</Message>") && error.contains("<MessageId>BOM0002</MessageId>"), error);
    // The error row for version 1 is gone once it has been written to the file.
    assertFalse(select("SELECT * FROM ZBI").contains("<BIDRAW>1</BIDRAW>"));
  }

  @Test
  void variationIdsTakenInARowAreAllDifferent() {
    java.util.Set<String> ids = new java.util.HashSet<>();
    // Across 1000 ids taken back to back, each must be 18 characters long and none may repeat.
    for (int i = 0; i < 1000; i++) {
      String id = com.branerix.xmg.runtime.GlobalVariation.getDateTimeVariationId();
      assertEquals(18, id.length(), id);
      assertTrue(ids.add(id), "repeated " + id + " after " + i + " ids");
    }
  }
}
