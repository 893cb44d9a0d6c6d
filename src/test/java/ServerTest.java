/*
 * Launches the adapter server programs as child JVMs and talks to them through SimpleSock;
 * ScreenTest keeps an instance as its server driver. start picks a free port, builds the command
 * line and waits until the port accepts connections; client opens a socket, ask sends one frame
 * and reads one reply, and shutdown runs the Shutdown tool and waits for the process to end. base,
 * props and inFolder must be set before start, which fills port and server for the other helpers.
 * The tests here cover option parsing, console and log output, administration frames and the JDBC
 * options.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.branerix.xmg.msghandler.SimpleSock;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The adapter server, started as a user starts it and spoken to through the project's own client.
 */
class ServerTest {
  @TempDir
  Path base;
  int port;
  Process server;
  /**
   * Extra JVM arguments placed after the Derby home and before -cp; empty unless a test sets them.
   */
  String[] props = {};
  /** Start in the base folder without -m, so the base is the working directory. */
  boolean inFolder;

  void start(String program, String... options) throws Exception {
    try (ServerSocket ss = new ServerSocket(0)) {
      port = ss.getLocalPort();
    }
    // The order is java, headless and Derby home, props, class path and program, -m base unless
    // inFolder, -p port, then the options, so the options are parsed after -m and -p.
    String[] cmd = Stream.of(Stream.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
        "-Djava.awt.headless=true", "-Dderby.system.home=" + base), Stream.of(props), Stream.of("-cp", System.getProperty("java.class.path"), program),
      inFolder ? Stream.<String>empty() : Stream.of("-m", base.toString()), Stream.of("-p", "" + port),
      Stream.of(options)).flatMap(s -> s).toArray(String[]::new);
    // The working directory is the base in every case, so with inFolder the server finds its base
    // there.
    server = new ProcessBuilder(cmd).directory(base.toFile()).redirectErrorStream(true)
      .redirectOutput(base.resolve("console.txt").toFile()).start();
    // Tries to connect up to 300 × 100 ms = 30 s; the first connection that succeeds ends start,
    // and a dead server fails with its console text.
    for (int i = 0; i < 300; i++) {
      try (Socket s = new Socket("localhost", port)) {
        return;
      } catch (java.io.IOException e) {
        assertTrue(server.isAlive(), console());
        Thread.sleep(100);
      }
    }
    fail("no listener on " + port);
  }

  String console() throws Exception {
    return new String(Files.readAllBytes(base.resolve("console.txt")), StandardCharsets.UTF_8);
  }

  String ask(SimpleSock sock, String frame) {
    // send must report more than zero; a null reply from read is passed on as null.
    assertTrue(sock.send(frame) > 0);
    byte[] b = sock.read();
    return b == null ? null : new String(b, StandardCharsets.UTF_8);
  }

  /** The rows of a SQL statement, run through the adapter. */
  String sql(SimpleSock sock, String statement) {
    return ask(sock, "<BpcsDoc>Execute<Statement>" + statement + "</Statement></BpcsDoc>");
  }

  /** The rows of a query, asked again until they pass done or 60 s have gone (pollers write from threads). */
  String sqlUntil(SimpleSock sock, String statement, Predicate<String> done) throws Exception {
    String got = sql(sock, statement);
    // Up to 300 × 200 ms = 60 s of retries; the last result is returned even if done never passed.
    for (int i = 0; i < 300 && !done.test(got); i++) {
      Thread.sleep(200);
      got = sql(sock, statement);
    }
    return got;
  }

  SimpleSock client() {
    SimpleSock sock = new SimpleSock();
    sock.setHost("localhost");
    sock.setPort(port);
    // openSock gives 0 on success.
    assertEquals(0, sock.openSock());
    return sock;
  }

  void shutdown(SimpleSock sock) throws Exception {
    // The client socket is closed before Shutdown is sent.
    sock.closeSocket();
    shutdown();
  }

  void shutdown() throws Exception {
    String out = ToolsTest.run("Shutdown", "-s", "localhost", "-p", "" + port);
    // The reply must echo ShutDown with BpcsInst 0, and the process must then exit within 20 s.
    assertTrue(out.contains("Received = <Connection>ShutDown<BpcsInst>0</BpcsInst>"), out);
    assertTrue(server.waitFor(20, TimeUnit.SECONDS), "server still running");
  }

  @Test
  void everyServerProgramStartsAndEndsOnShutdown() throws Exception {
    for (String program : new String[] {"SSAIX", "BpcsIX", "LXAdapter", "LXConnector"}) {
      // With -l and -k 1 each program must print its port and base, the base with a trailing
      // slash, and write a Log file under Logs.
      start(program, "-l", "-k", "1");
      shutdown();
      String console = console();
      assertTrue(console.contains("Port          : " + port), program + console);
      assertTrue(console.contains("PI Base       : " + base + "/"), program + console);
      try (Stream<Path> logs = Files.list(base.resolve("Logs"))) {
        assertTrue(logs.anyMatch(p -> p.getFileName().toString().startsWith("Log")), program);
      }
    }
  }

  @Test
  void everyServerProgramStartsPastBadOrMissingOptionValues() throws Exception {
    for (String program : new String[] {"SSAIX", "BpcsIX", "LXAdapter", "LXConnector"}) {
      // A non-numeric port, a non-numeric log level and a -p with no value must each be reported
      // while the server still starts on the port start chose.
      start(program, "-p", "90x3", "-k", "x1", "-p");
      shutdown();
      String console = console();
      assertTrue(console.contains("Bad port value") && console.contains("Bad Log level value"), program + console);
      assertTrue(console.contains("Port          : " + port), program + console);
    }
  }

  @Test
  void runningServerAnswersAdministrationAndBadFrames() throws Exception {
    start("SSAIX");
    SimpleSock sock = client();
    assertEquals("<Connection>Ping<Ping>1</Ping></Connection>", ask(sock, "<Connection>Ping</Connection>"));
    String engine = ask(sock, "<Connection>Engine</Connection>");
    // Receive is expected to be 2 when Engine is the second frame the new server has received.
    assertTrue(engine.startsWith("<Connection>Engine") && engine.contains("<Runtime><Receive>2</Receive>"), engine);
    String bad = ask(sock, "this is no XML");
    assertTrue(bad.contains("<MessageId>-105</MessageId>"), bad);
    String conn = ask(sock, "<Connection>Connections</Connection>");
    assertTrue(conn.contains("<Message>Port          : " + port + "</Message>"), conn);
    // the verb is matched without regard to case; an unknown verb comes back as it was sent
    assertTrue(ask(sock, "<Connection>ping</Connection>").startsWith("<Connection>ping<Ping>"));
    assertEquals("<Connection>Bogus</Connection>", ask(sock, "<Connection>Bogus</Connection>"));
    sock.closeSocket();
    shutdown();
  }

  @Test
  void optionsSetTheServerSettings() {
    // parseMe gives how many tokens the option used: 2 for an option with a value, 1 for a flag.
    assertEquals(2, SSAIX.parseMe("-p", "9040"));
    assertEquals(9040, SSAIX.port);
    assertEquals(1, SSAIX.parseMe("-x", "-l"));
    assertTrue(com.branerix.xmg.nug.Lug.getCase());
    // The case setting is static, so it is put back before the remaining checks and later tests.
    com.branerix.xmg.nug.Lug.setCase(false);
    // -l takes the next token as its file only when it is not an option
    assertEquals(1, SSAIX.parseMe("-l", "-k"));
    assertEquals("Log.xml", SSAIX.logFile);
    assertEquals(2, SSAIX.parseMe("-l", "my.xml"));
    assertEquals("my.xml", SSAIX.logFile);
    assertEquals(2, SSAIX.parseMe("-w", "false"));
    assertFalse(SSAIX.logEnabled);
    assertEquals(2, SSAIX.parseMe("-c", "SOAInbound"));
    assertEquals("SOAInbound", SSAIX.loadClass);
    // An unknown option with a value still uses both tokens.
    assertEquals(2, SSAIX.parseMe("-q", "skipped"));
  }

  @Test
  void jdbcOptionsServeAnInstanceWithoutItsOwnDriver() throws Exception {
    HostTest.makeBase(base, "INSERT INTO WEB_ENV VALUES ('XMGLIB', 'LX1', 'Main environment')");
    Path conn = base.resolve("Connections.xml");
    // The backreference makes each closing tag match its opening, removing both JDBCDriver and
    // JDBCBase so only -j and -b can give the driver.
    HostTest.write(conn, Files.readString(conn).replaceAll("<JDBC(Driver|Base)>[^<]*</JDBC\\1>", ""));
    start("SSAIX", "-j", "org.apache.derby.jdbc.EmbeddedDriver", "-b", "jdbc:derby:");
    SimpleSock sock = client();
    ask(sock, "<Connection>Logon<Instance>LX</Instance></Connection>");
    assertEquals("<BpcsDoc>Execute<WEB_ENV>0<CODE>LX1</CODE></WEB_ENV></BpcsDoc>", sql(sock, "SELECT CODE FROM WEB_ENV"));
    shutdown(sock);
  }

  @Test
  void autoLoadClassRunsBesideTheServer() throws Exception {
    start("LXConnector", "-l", "-k", "1", "-c", "SOAInbound");
    SimpleSock sock = client();
    assertTrue(ask(sock, "<Connection>Ping</Connection>").contains("<Ping>"));
    sock.closeSocket();
    shutdown();
    StringBuilder log = new StringBuilder();
    try (Stream<Path> logs = Files.list(base.resolve("Logs"))) {
      // Joins every file in Logs, since the entry may be in any of them.
      for (Path p : (Iterable<Path>) logs::iterator)
        log.append(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
    }
    // The auto-loaded class must appear in the log as a ClassId.
    assertTrue(log.indexOf("<ClassId>SOAInbound.autoLoad</ClassId>") > 0, log.toString());
  }
}
