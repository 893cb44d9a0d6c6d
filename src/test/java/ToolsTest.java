/*
 * Runs the command-line tools in their own JVMs through run, which puts this JVM's java and class
 * path before the arguments, merges standard error into the output and returns all of it once the
 * process ends. The Encrypt tests check that only the named element of the named instance is
 * rewritten and marked, and that FormatTranslator reads it back in clear; other tests cover
 * Encryptor, TopologyBldr and Shutdown against a one-reply socket server.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.branerix.xmg.nug.FormatTranslator;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command-line tools, run as a user runs them: in their own JVM.
 */
class ToolsTest {
  /**
   * Two instances with different users and passwords let the tests tell which one a tool changed.
   */
  static final String CONN = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Connections>"
    + "<Instance>ONE<User>u1</User><Password>secret1</Password></Instance>"
    + "<Instance>TWO<User>u2</User><Password>secret2</Password></Instance></Connections>";

  static String run(String... args) throws Exception {
    String[] cmd = new String[args.length + 3];
    cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    cmd[1] = "-cp";
    cmd[2] = System.getProperty("java.class.path");
    System.arraycopy(args, 0, cmd, 3, args.length);
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    // Reading all output before waitFor keeps the child from blocking on a full pipe.
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    p.waitFor();
    return out;
  }

  /**
   * getInst is paired with release once the file has been read.
   */
  static Nug readClear(Path f) {
    FormatTranslator ft = FormatTranslator.getInst();
    Nug n = ft.xRead(f.toString());
    ft.release();
    return n;
  }

  @Test
  void encryptMarksOnePasswordAndReadsBackClear(@TempDir Path dir) throws Exception {
    // The tool must work under both its short name and its full class name.
    for (String tool : new String[] {"Encrypt", "com.branerix.xmg.runtime.Encrypt"}) {
      Path f = dir.resolve(tool + ".xml");
      Files.write(f, CONN.getBytes(StandardCharsets.UTF_8));
      run(tool, "-f", f.toString(), "-i", "TWO", "-p", "Password");
      String text = new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
      assertTrue(text.contains("<Password>secret1</Password>"), text);
      assertFalse(text.contains("secret2"), text);
      assertTrue(text.contains("Encryption=\"T\""), text);
      Nug two = readClear(f).getStr("TWO", true);
      assertEquals("secret2", two.getL(Lug.really("Password")).eS());
      assertEquals("u2", two.getL(Lug.really("User")).eS());

      // A missing file, an unknown instance and an element the instance lacks each give their own
      // output.
      assertTrue(run(tool, "-f", dir.resolve("none.xml").toString(), "-i", "TWO", "-p", "Password").contains("Could Not Read file"));
      assertTrue(run(tool, "-f", f.toString(), "-i", "THREE", "-p", "Password").contains("<Instance>THREE</Instance>"));
      assertTrue(run(tool, "-f", f.toString(), "-i", "ONE", "-p", "Secret").contains("<Secret/>"));
    }
  }

  @Test
  void encryptorRewritesThePasswords(@TempDir Path dir) throws Exception {
    Path f = dir.resolve("c.xml");
    Files.write(f, CONN.getBytes(StandardCharsets.UTF_8));
    // Encryptor takes the file as its only argument and rewrites both passwords while leaving
    // users as they are.
    run("com.branerix.xmg.runtime.Encryptor", f.toString());
    String text = new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
    assertFalse(text.contains("secret1") || text.contains("secret2"), text);
    assertTrue(text.contains("<User>u2</User>"), text);
  }

  @Test
  void topologyBldrRenamesTablesAndAddsAutomation(@TempDir Path dir) throws Exception {
    Files.write(dir.resolve("Topology.xml"), ("<Topology><InboundThreadPool><Statement>select * from COR_INBOX_ENTRY, COR_INBOX_HEADERS</Statement>"
      + "</InboundThreadPool><OutboundThreadPool><UseVariation type=\"T\"/></OutboundThreadPool></Topology>").getBytes());
    run("TopologyBldr", dir.toString());
    String text = new String(Files.readAllBytes(dir.resolve("Topology.xml")));
    // The long table names are replaced by their short forms, and the Automation block is added
    // with AutoRestart and EmailValidation.
    assertTrue(text.contains("CORINENT") && text.contains("CORINHDR"), text);
    assertFalse(text.contains("COR_INBOX_ENTRY"), text);
    assertTrue(text.contains("<Automation>") && text.contains("<AutoRestart") && text.contains("<EmailValidation>"), text);
  }

  @Test
  void shutdownSendsOneFrameAndPrintsTheReply() throws Exception {
    // Without arguments Shutdown reports an argument failure.
    assertTrue(run("Shutdown").contains("Argument Failure"));
    try (ServerSocket ss = new ServerSocket(0)) {
      Thread server = new Thread(() -> {
        try (Socket s = ss.accept()) {
          DataInputStream in = new DataInputStream(s.getInputStream());
          // The fake server reads a four-byte length and then the frame, and answers in the same
          // framing with the frame wrapped in Got.
          byte[] b = new byte[in.readInt()];
          in.readFully(b);
          byte[] reply = ("<Got>" + new String(b) + "</Got>").getBytes();
          DataOutputStream out = new DataOutputStream(s.getOutputStream());
          out.writeInt(reply.length);
          out.write(reply);
          out.flush();
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      });
      server.start();
      String out = run("Shutdown", "-s", "localhost", "-p", "" + ss.getLocalPort());
      // The join waits at most 10 s, so a hung accept cannot stall the test.
      server.join(10000);
      assertTrue(out.contains("Received = <Got><Connection>ShutDown</Connection></Got>"), out);
    }
    int free;
    try (ServerSocket ss = new ServerSocket(0)) { free = ss.getLocalPort(); }
    // Nothing listens on the free port, so Shutdown reports a socket failure.
    assertTrue(run("Shutdown", "-s", "localhost", "-p", "" + free).contains("Socket failure"));
  }
}
