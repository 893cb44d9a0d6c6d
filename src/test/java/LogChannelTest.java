/*
 * Checks how a running server sends log events: to a separate LogMonitor JVM named in a LogList
 * row, and to a client that asked for them with MonitorLog. The monitor runs in its own process on
 * a free port and writes everything it receives to a file, which waitFor polls. The rows added by
 * one test stay in the server's list for the tests after it, and the debug row is deleted again.
 * The last two tests work on the MChan singleton in the test JVM and put back its log file, death
 * flag and routing thread afterwards.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.branerix.xmg.msghandler.MChan;
import com.branerix.xmg.msghandler.SimpleSock;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.Predicate;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

/**
 * The log channels of a running server: a LogList row naming the stand-in log monitor, started
 * as the README starts it, and a connection that asks for the events with MonitorLog.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class LogChannelTest {
  final ServerTest server = new ServerTest();
  Process monitor;
  Path monitorOut;
  int monitorPort;
  SimpleSock sock;

  @BeforeAll
  void start(@TempDir Path dir) throws Exception {
    // Binding port 0 gives a free port; the socket is closed so the monitor can bind it.
    try (ServerSocket ss = new ServerSocket(0)) {
      monitorPort = ss.getLocalPort();
    }
    monitorOut = dir.resolve("monitor.txt");
    // Runs the monitor on this JVM's java binary and classpath, with its stdout and stderr merged
    // into one file.
    monitor = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
      "-cp", System.getProperty("java.class.path"), "LogMonitor", "-p", "" + monitorPort)
      .redirectErrorStream(true).redirectOutput(monitorOut.toFile()).start();
    // The server starts only once the monitor is listening, so the first events are not lost.
    waitFor(out -> out.contains("listening on port " + monitorPort));
    server.base = dir;
    server.start("SSAIX");
    sock = server.client();
  }

  @AfterAll
  void stop() throws Exception {
    sock.closeSocket();
    server.shutdown();
    monitor.destroy();
  }

  /**
   * Polls every 100 ms for up to 200 rounds (about 20 s), rereading the whole file each time; on
   * timeout it fails showing the last content.
   */
  String waitFor(Predicate<String> seen) throws Exception {
    String out = "";
    for (int i = 0; i < 200 && !seen.test(out); i++) {
      Thread.sleep(100);
      out = Files.readString(monitorOut, StandardCharsets.UTF_8);
    }
    assertTrue(seen.test(out), out);
    return out;
  }

  static long rows(String out) {
    return out.lines().filter(l -> l.contains(" row: ")).count();
  }

  /**
   * LogWriteInterval 0 sends each event as it comes, while a positive value batches them. The
   * level argument becomes the LogId of the one Level entry.
   */
  static String row(String host, int port, int interval, int level) {
    return "<LogStatus>T</LogStatus><LogHost>" + host + "</LogHost><LogPort>" + port + "</LogPort><LogLevel>2<BroadcastLog/>"
      + "<LogEnabled>T</LogEnabled><LogWriteInterval>" + interval + "</LogWriteInterval></LogLevel><LogDebug>F<BroadcastDebug/></LogDebug>"
      + "<LogText>T<Level LogId=\"" + level + "\" Content=\"T\">T</Level></LogText>";
  }

  /** Reads frames until one holds the text; returns it. */
  static String readUntil(SimpleSock s, String text) {
    String f;
    do {
      byte[] b = s.read();
      // A null frame means the socket gave nothing more before the text appeared, which fails the
      // test.
      assertNotNull(b, "no frame with " + text);
      f = new String(b, StandardCharsets.UTF_8);
    } while (!f.contains(text));
    return f;
  }

  @Test
  void aLogListRowSendsTheEventsOfItsLevelToTheMonitor() throws Exception {
    // Interval 0, so the monitor receives the handshake and then each event of the ping as a
    // separate row.
    server.ask(sock, "<Connection>Log<LogList>Add<Row>" + row("localhost", monitorPort, 0, 2) + "</Row></LogList></Connection>");
    server.ask(sock, "<Connection>Ping</Connection>");
    String out = waitFor(o -> o.contains("<LogId>205</LogId>") && o.contains("<Content><Connection>Ping<Ping>"));
    assertTrue(out.contains(" handshake: <Msg Post=\"F\">rmINeedA<ReturnAddress>"), out);
    assertTrue(out.contains("<LogId>204</LogId>") && out.contains("<Content><Connection>Ping</Connection></Content>"), out);

    // with a write interval, the rows come ten at a time and each keeps its content
    server.ask(sock, "<Connection>Log<LogList>Add<Row>" + row("localhost", monitorPort, 10, 2) + "</Row></LogList></Connection>");
    // Counted from the text already seen, so only rows caused by the next pings are waited for.
    long before = rows(out);
    for (int i = 0; i < 5; i++)
      server.ask(sock, "<Connection>Ping</Connection>");
    // Five pings must bring at least ten more rows, and no batched Row may arrive empty.
    out = waitFor(o -> rows(o) >= before + 10);
    assertFalse(out.matches("(?s).*<Row Transactions=\"\\d+\"></Row>.*"), out);

    // the server's own row stays in the list as it was
    String list = server.ask(sock, "<Connection>Log<LogView/></Connection>");
    // The server's own row is the one marked Host="T", and the text up to the first closing Row
    // tag is taken as that row.
    String own = list.substring(list.indexOf("<Row Host=\"T\">"), list.indexOf("</Row>"));
    // Nine is the length of "<LogHost>".
    String host = own.substring(own.indexOf("<LogHost>") + 9, own.indexOf("</LogHost>"));
    // A Delete naming the server's own host and port must leave that row in the reply exactly as
    // it was.
    String kept = server.ask(sock, "<Connection>Log<LogList>Delete<Row><LogHost>" + host + "</LogHost><LogPort>" + server.port
      + "</LogPort></Row></LogList></Connection>");
    assertTrue(kept.contains(own + "</Row>"), kept);
  }

  @Test
  void aRowWithBroadcastDebugReceivesTheDebugLines() throws Exception {
    // Turns LogDebug on with its own interval of 0, so debug lines are sent one at a time.
    String debugRow = "<Row>" + row("localhost", monitorPort, 0, 2).replace("<LogDebug>F", "<LogDebug>T<LogWriteInterval>0</LogWriteInterval>") + "</Row>";
    server.ask(sock, "<Connection>Log<LogList>Add" + debugRow + "</LogList></Connection>");
    server.ask(sock, "<Connection>Ping</Connection>");
    waitFor(o -> o.contains("routeMsgRouting Message"));
    // The debug row is removed so the tests that follow are not flooded with debug lines.
    server.ask(sock, "<Connection>Log<LogList>Delete" + debugRow + "</LogList></Connection>");
  }

  @Test
  void monitorLogSendsTheEventsToTheConnectionThatAskedUntilFalse() throws Exception {
    SimpleSock a = server.client(), b = server.client();
    // Bounds each read on a, so readUntil cannot block forever.
    a.getSocket().setSoTimeout(20000);
    assertTrue(server.ask(a, "<Connection>Log<MonitorLog>true</MonitorLog><Level>2</Level></Connection>").startsWith("<Connection>Log<LogList>"));
    server.ask(b, "<Connection>Ping</Connection>");
    // Events reach a as rmUpdAttrib messages carrying the frame that b sent.
    assertTrue(readUntil(a, "<Content><Connection>Ping</Connection></Content>").startsWith("<Msg>rmUpdAttrib<Event>"));

    // Sent without waiting for the reply, since event frames may arrive first; readUntil skips
    // them.
    a.send("<Connection>Log<MonitorLog>false</MonitorLog></Connection>");
    readUntil(a, "<Connection>Log<LogList>");
    server.ask(b, "<Connection>Ping</Connection>");
    a.send("<Connection>Ping</Connection>");
    // After false, b's ping must not reach a, so the first frame on a that holds "Ping" has to be
    // a's own reply.
    String f = readUntil(a, "Ping");
    assertTrue(f.startsWith("<Connection>Ping<Ping>"), f);
    a.closeSocket();
    b.closeSocket();
  }

  @Test
  void levelAndBroadcastAnswerAsTheCodeSays() {
    // Level answers with the LogList, starting with the server's own row.
    assertTrue(server.ask(sock, "<Connection>Log<Level>3</Level></Connection>").startsWith("<Connection>Log<LogList><Row Host=\"T\">"));
    assertEquals("<Connection>Broadcast</Connection>",
      server.ask(sock, "<Connection>Broadcast" + row("127.0.0.1", monitorPort, 0, 3) + "</Connection>"));
    // The Broadcast settings show up in LogView as a row that keeps the Broadcast tag.
    assertTrue(server.ask(sock, "<Connection>Log<LogView/></Connection>").contains("<Connection>Broadcast<LogStatus>T</LogStatus><LogHost>127.0.0.1</LogHost>"));
  }

  @Test
  void aMessageChannelLogStartedAnewKeepsItsOpeningTag(@TempDir Path dir) throws Exception {
    MChan m = MChan.getMChan();
    String file = MChan.getLogFile();
    // Points the channel at a temporary file; the finally block puts back the earlier file and
    // turns logging off.
    MChan.setLogFile(dir.resolve("Log.xml").toString());
    try {
      m.setLog(true, false);
      m.writeLogFile(m.getLogRow());
      String log = Files.readString(dir.resolve("Log.xml"));
      // A freshly started log must begin with the opening Transactions tag followed by the first
      // row.
      assertTrue(log.startsWith("<Transactions>\n<Row"), log);
    } finally {
      m.setLog(false, false);
      MChan.setLogFile(file);
    }
  }

  @Test
  void theMessageChannelsRoutingThreadStopsWhenToldToDie() throws Exception {
    MChan m = MChan.getMChan();
    Thread routing = null;
    // Finds the routing thread by a stack frame of MChan.run, polling up to 50 times at 100 ms.
    for (int i = 0; i < 50 && routing == null; i++) {
      Thread.sleep(100);
      routing = Thread.getAllStackTraces().entrySet().stream().filter(e -> Arrays.stream(e.getValue())
        .anyMatch(f -> f.getClassName().equals(MChan.class.getName()) && f.getMethodName().equals("run"))).map(e -> e.getKey()).findFirst().orElse(null);
    }
    assertNotNull(routing);
    // After the thread has ended, the death flag is cleared and startup runs again, so later users
    // of the singleton have a routing thread.
    m.setDeath(true);
    routing.join(5000);
    assertFalse(routing.isAlive());
    m.setDeath(false);
    m.startup();
  }
}
