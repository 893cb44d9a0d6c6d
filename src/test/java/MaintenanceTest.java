/*
 * Each test gives the shared ServerTest a fresh base, starts SSAIX, edits instances or maps over a
 * socket, saves, restarts and checks that the restarted server loads what was saved. restart
 * closes the current socket and shuts the server down only when a socket exists, so its first call
 * just starts; each test closes and shuts down itself at the end. Saves go to Instance.xml in the
 * base, or into LXBean.jar when the base holds one.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.branerix.xmg.msghandler.SimpleSock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.JarFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The maps and instances kept by a running server, edited through BpcsInstance, InstanceDoc and
 * SSAPI, saved and found again after a restart.
 */
class MaintenanceTest {
  final ServerTest server = new ServerTest();
  SimpleSock sock;

  String ask(String frame) {
    return server.ask(sock, frame);
  }

  /**
   * sock is null before the first start, so there is nothing to close.
   */
  void restart() throws Exception {
    if (sock != null) {
      sock.closeSocket();
      server.shutdown();
    }
    server.start("SSAIX");
    sock = server.client();
  }

  /**
   * The JarFile is closed by the try block once the entry is read as UTF-8.
   */
  static String jarEntry(Path jar, String name) throws Exception {
    try (JarFile j = new JarFile(jar.toFile())) {
      return new String(j.getInputStream(j.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  @Test
  void bpcsInstanceSavesInstanceXmlThatALogonFindsAfterARestart(@TempDir Path base) throws Exception {
    server.base = base;
    restart();
    // A fresh base lists only the instance named Instance.
    assertEquals("<BpcsInstance>GetList<Instance>Instance</Instance></BpcsInstance>", ask("<BpcsInstance>GetList</BpcsInstance>"));
    ask("<BpcsInstance>Create<Instance>LX2<Host>h2</Host></Instance></BpcsInstance>");
    assertEquals("<BpcsInstance>Get<Instance>LX2<Host>h2</Host></Instance></BpcsInstance>",
      ask("<BpcsInstance>Get<Criteria><Equal><Instance>LX2</Instance></Equal></Criteria></BpcsInstance>"));
    // Save writes the created LX2 into Instance.xml in the base, which the next line reads from
    // disk.
    ask("<BpcsInstance>Save</BpcsInstance>");
    assertTrue(Files.readString(base.resolve("Instance.xml")).contains("<Instance>LX2<Host>h2</Host></Instance>"));
    restart();
    // After the restart, a Logon to LX2 finds host h2, so the saved file was loaded.
    String logon = ask("<Connection>Logon<Instance>LX2</Instance></Connection>");
    assertTrue(logon.startsWith("<Connection>Logon<Instance>LX2<") && logon.contains("<Host>h2</Host>"), logon);
    sock.closeSocket();
    server.shutdown();
  }

  @Test
  void instanceDocAndSsapiSaveIntoTheMapJarThatTheStartLoads(@TempDir Path base) throws Exception {
    // The shipped LXBean.jar is copied in, so InstanceDoc and SSAPI saves go into this copy.
    Files.copy(Paths.get("src/main/base/LXBean.jar"), base.resolve("LXBean.jar"));
    server.base = base;
    restart();
    ask("<InstanceDoc>Create<Instance>LX3<Host>h3</Host></Instance></InstanceDoc>");
    assertEquals("<InstanceDoc>Get<Instance>LX3<Host>h3</Host></Instance></InstanceDoc>",
      ask("<InstanceDoc>Get<Criteria><Equal><Instance>LX3</Instance></Equal></Criteria></InstanceDoc>"));
    ask("<InstanceDoc>Save</InstanceDoc>");
    assertTrue(jarEntry(base.resolve("LXBean.jar"), "Instance.xml").contains("<Instance>LX3<Host>h3</Host></Instance>"));

    String map = "<MyMap>M<Create><A>1</A></Create></MyMap>";
    // The criteria tail closes the SSAPI frame, so it is appended right after the verb:
    // "<SSAPI>GetList" + byName is a whole frame.
    String byName = "<Criteria><Equal><MyMap/></Equal></Criteria></SSAPI>";
    assertTrue(ask("<SSAPI>GetList</SSAPI>").contains("<Instance>Instance</Instance>"));
    ask("<SSAPI>Create" + map + "</SSAPI>");
    assertEquals("<SSAPI>GetList" + map + "</SSAPI>", ask("<SSAPI>GetList" + byName));
    assertEquals("<SSAPI>Get" + map + "</SSAPI>", ask("<SSAPI>Get" + byName));
    ask("<SSAPI>Save</SSAPI>");
    // After the restart, both the map and instance LX3 are read back from the jar.
    restart();
    assertEquals("<SSAPI>GetList" + map + "</SSAPI>", ask("<SSAPI>GetList" + byName));
    assertTrue(ask("<Connection>Logon<Instance>LX3</Instance></Connection>").contains("<Host>h3</Host>"));
    sock.closeSocket();
    server.shutdown();
  }
}
