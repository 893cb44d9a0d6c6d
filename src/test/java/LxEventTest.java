/*
 * Runs the LxEvent data-queue loop of a server started with -i LX and acts as the host's programs
 * by writing entry files into the queue folder XMGLIB/EVTQ. Each entry should become one XML file
 * of the matching CUSTOMER row in Inbound. The server, the queue and Inbound are shared by all
 * tests, so published counts only files not yet in seen. The loop is started once in start by
 * sending LxEvent Start on a connection that then stays open. The last test starts a second server
 * with -c LxEvent on its own base.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.branerix.xmg.lx.DirectoryPublisher;
import com.branerix.xmg.msghandler.SimpleSock;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

/**
 * Data-queue events on the shipped base: a server started with -i LX runs the LxEvent loop over
 * the stand-in's queue XMGLIB/EVTQ; the test plays the host's programs by writing queue entries.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class LxEventTest {
  /**
   * Two rows share number 1003, so only an entry that also gives CITY selects exactly one of them.
   */
  static final String ROWS = "INSERT INTO CUSTOMER VALUES ('1001', 'Smith', 'Springfield'), ('1002', 'Jones', 'Shelbyville'),"
    + " ('1003', 'Brown', 'Ogdenville'), ('1003', 'Brown Jr', 'North Haverbrook'), ('1004', 'Lee', 'Capital City')";
  Path base;
  final ServerTest server = new ServerTest();
  SimpleSock loop;
  /**
   * Inbound files already counted; it makes every published call see only files written since the
   * previous call.
   */
  final Set<Path> seen = new HashSet<>();

  static Path lib(Path base) {
    return base.resolve("ibmi/QSYS.LIB/XMGLIB.LIB");
  }

  static String entry(String keys) {
    return "<Envelope><LxEvent>" + keys + "</LxEvent></Envelope>";
  }

  /** Puts an entry on the queue as the host's programs do: a file written into its folder. */
  static void put(Path base, String entry) throws Exception {
    // The entry is written under a dot name and then renamed atomically, so the loop never reads
    // half a file; nanoTime keeps the names of entries written in a row distinct.
    Path tmp = lib(base).resolve("EVTQ.DTAQ/.tmp");
    HostTest.write(tmp, entry);
    Files.move(tmp, tmp.resolveSibling("e" + System.nanoTime()), StandardCopyOption.ATOMIC_MOVE);
  }

  /**
   * Polls every 100 ms for up to 300 rounds (about 30 s), then asserts once more so a timeout
   * fails with the given text.
   */
  static void await(BooleanSupplier done, String what) throws Exception {
    for (int i = 0; i < 300 && !done.getAsBoolean(); i++)
      Thread.sleep(100);
    assertTrue(done.getAsBoolean(), what);
  }

  /**
   * A missing or unreadable directory counts as empty.
   */
  static List<Path> files(Path dir) {
    try (Stream<Path> s = Files.list(dir)) {
      return s.toList();
    } catch (Exception e) {
      return List.of();
    }
  }

  /** Waits for n files in Inbound not seen before, and gives their texts. */
  List<String> published(int n) throws Exception {
    // After waiting for at least n new files, every new one is read and added to seen; the
    // exact-count assert fails if more than n appeared.
    await(() -> files(base.resolve("Inbound")).stream().filter(p -> !seen.contains(p)).count() >= n, n + " new files");
    List<String> texts = new ArrayList<>();
    for (Path p : files(base.resolve("Inbound")))
      if (seen.add(p))
        texts.add(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
    assertEquals(n, texts.size(), texts.toString());
    return texts;
  }

  /**
   * The text expected in a published file, with three-space indents and no trailing newline.
   */
  static String customer(String number, String name, String city) {
    return "<Customer>\n   <Number>" + number + "</Number>\n   <Name>" + name + "</Name>\n   <City>" + city + "</City>\n</Customer>";
  }

  @BeforeAll
  void start(@TempDir Path dir) throws Exception {
    base = dir;
    HostTest.makeBase(base, ROWS);
    Files.createDirectories(base.resolve("Inbound"));
    Files.createDirectories(base.resolve("Outbound"));
    server.base = base;
    server.start("SSAIX", "-i", "LX");
    loop = server.client();
    // send must report bytes written; no reply is read, and the connection stays open while the
    // loop runs.
    assertTrue(loop.send("<LxEvent>Start</LxEvent>") > 0);
  }

  @AfterAll
  void stop() throws Exception {
    server.shutdown();
    loop.closeSocket();
  }

  @Test
  void eachEntryBecomesAFileOfItsRowSelectedByAllItsKeys() throws Exception {
    // 1001 needs only its number, while 1003 needs CITY as well to pick the second row.
    put(base, entry("<CUSTOMER><CUSNO>1001</CUSNO><Action>A</Action></CUSTOMER>"));
    put(base, entry("<CUSTOMER><CUSNO>1003</CUSNO><CITY>North Haverbrook</CITY><Action>C</Action></CUSTOMER>"));
    List<String> texts = published(2);
    assertTrue(texts.contains(customer("1001", "Smith", "Springfield")), texts.toString());
    assertTrue(texts.contains(customer("1003", "Brown Jr", "North Haverbrook")), texts.toString());
    // Apart from dot-named files, the queue folder must be empty, so each entry was taken off the
    // queue.
    assertEquals(List.of(), files(lib(base).resolve("EVTQ.DTAQ")).stream().filter(p -> !p.getFileName().toString().startsWith(".")).toList());
  }

  @Test
  void anEntryWhoseRowIsGoneDoesNotStopTheLoop() throws Exception {
    // No row has number 9999; the next entry must still be published, and only that one.
    put(base, entry("<CUSTOMER><CUSNO>9999</CUSNO><Action>C</Action></CUSTOMER>"));
    put(base, entry("<CUSTOMER><CUSNO>1004</CUSNO><Action>A</Action></CUSTOMER>"));
    assertEquals(List.of(customer("1004", "Lee", "Capital City")), published(1));
  }

  @Test
  void documentsPublishedAtOnceGetFilesOfTheirOwn(@TempDir Path dir) {
    // The publisher is used directly, with no server; two documents under the same name published
    // back to back must not overwrite each other.
    DirectoryPublisher pub = new DirectoryPublisher(new Nug(dir.toString(), Lug.Really("Inbound")), null);
    pub.publishDocument(new Nug("1", Lug.Really("A")), "Doc");
    pub.publishDocument(new Nug("2", Lug.Really("A")), "Doc");
    assertEquals(2, files(dir).size());
  }

  @Test
  void aFileInOutboundIsRoutedAsParentCreateAndDeleted() throws Exception {
    // The file is written outside Outbound and moved in atomically, so it is never picked up
    // half-written.
    Path f = base.resolve("NEW.xml");
    HostTest.write(f, "<BpcsInstance><Instance>NEW<User>U</User></Instance></BpcsInstance>");
    Files.move(f, base.resolve("Outbound/NEW.xml"), StandardCopyOption.ATOMIC_MOVE);
    // An empty Outbound shows the file was routed and deleted; GetList then shows the instance it
    // created.
    await(() -> files(base.resolve("Outbound")).isEmpty(), "Outbound file routed");
    SimpleSock sock = server.client();
    String list = server.ask(sock, "<BpcsInstance>GetList</BpcsInstance>");
    sock.closeSocket();
    assertTrue(list.contains("<Instance>NEW<User>U</User></Instance>"), list);
  }

  @Test
  void tablesTheMapDoesNotConfigureAreSkipped() throws Exception {
    // ORDERS is not configured in the map, so only the CUSTOMER entry yields a file.
    put(base, entry("<ORDERS><ID>1002</ID><Action>A</Action></ORDERS>"));
    put(base, entry("<CUSTOMER><CUSNO>1002</CUSNO><Action>D</Action></CUSTOMER>"));
    assertEquals(List.of(customer("1002", "Jones", "Shelbyville")), published(1));
  }

  @Test
  void theOverflowFileIsReadInEbcdicWhenTheQueueStateAsks() throws Exception {
    Path overflow = base.resolve("ibmi/lxevent/EVTQ.txt");
    Files.createDirectories(overflow.getParent());
    // Two entries on lines ending in CRLF, stored in code page 037; the loop reads them only when
    // the queue state asks for it.
    Files.write(overflow, (entry("<CUSTOMER><CUSNO>1004</CUSNO><Action>A</Action></CUSTOMER>") + "\r\n"
      + entry("<CUSTOMER><CUSNO>1002</CUSNO><Action>A</Action></CUSTOMER>")).getBytes("Cp037"));
    // state 0: the loop goes on with the queue and leaves the overflow file alone
    put(base, entry("<CUSTOMER><CUSNO>1001</CUSNO><Action>A</Action></CUSTOMER>"));
    assertEquals(List.of(customer("1001", "Smith", "Springfield")), published(1));
    assertTrue(Files.exists(overflow));
    // Setting the state data area to 1 makes the loop read the overflow file and publish both of
    // its entries, delete the file, and then write 0 back.
    Path state = lib(base).resolve("EVTQDA.DTAARA");
    HostTest.write(base.resolve("state"), "1");
    Files.move(base.resolve("state"), state, StandardCopyOption.ATOMIC_MOVE);
    List<String> texts = published(2);
    assertTrue(texts.contains(customer("1004", "Lee", "Capital City")) && texts.contains(customer("1002", "Jones", "Shelbyville")), texts.toString());
    await(() -> files(overflow.getParent()).isEmpty(), "overflow file deleted");
    await(() -> {
      try {
        return new String(Files.readAllBytes(state), StandardCharsets.UTF_8).equals("0");
      } catch (Exception e) {
        return false;
      }
    }, "state back to 0");
  }

  @Test
  void aServerStartedWithTheLoopStopsOnShutdown(@TempDir Path dir) throws Exception {
    // A separate base and server, so the shared server's Inbound and queue are untouched.
    HostTest.makeBase(dir, ROWS);
    Files.createDirectories(dir.resolve("Inbound"));
    ServerTest other = new ServerTest();
    other.base = dir;
    // -c LxEvent starts the loop when the server starts, without a client sending Start.
    other.start("SSAIX", "-i", "LX", "-c", "LxEvent");
    try {
      put(dir, entry("<CUSTOMER><CUSNO>1004</CUSNO><Action>A</Action></CUSTOMER>"));
      await(() -> files(dir.resolve("Inbound")).size() == 1, "published under -c");
      // Shutdown must finish within 60 s even with the loop running; the finally block kills the
      // process whatever happens.
      assertTimeoutPreemptively(Duration.ofSeconds(60), () -> other.shutdown());
    } finally {
      other.server.destroyForcibly();
    }
  }
}
