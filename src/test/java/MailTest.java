/*
 * Each test builds a fresh base with mail routing rows, starts its own SSAIX server with the SMTP
 * port set through a system property, and sends one Widget message that its map fails. It then
 * checks the reply, the LXCERRLOG rows and what GreenMail received. failWidget does all the server
 * work and shuts the server down before returning, so the tests only inspect the log string and
 * the received mail. A mail that cannot be sent still leaves the failing reply and a Fail row in
 * the log.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.branerix.xmg.msghandler.SimpleSock;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/**
 * Error mail: a map-driven message that fails, on a server started with the shipped base (whose
 * ThreadPool has the lxconnectr group) and the README's mail rows, with GreenMail as the SMTP server.
 */
class MailTest {
  /**
   * dynamicPort lets the SMTP port be chosen at start; tests read it back with getSmtp().getPort()
   * and pass it to failWidget.
   */
  @RegisterExtension
  static GreenMailExtension smtp = new GreenMailExtension(new ServerSetup(0, "localhost", ServerSetup.PROTOCOL_SMTP).dynamicPort());

  @TempDir
  Path base;

  /**
   * Sends a failing Widget with the attributes to a server that mails through mailPort, its
   * database given the rows first; gives the LXCERRLOG rows.
   */
  String failWidget(int mailPort, String attributes, String... rows) throws Exception {
    // The caller's rows go in first, ahead of the fixed mail setup. That setup is a mail gateway
    // host, a sender for group lxconnectr, and two WIDGETERR event rows: one with a direct address
    // and one naming distribution list SUPPORT, which ZDL expands to one address.
    HostTest.makeBase(base, Stream.concat(Stream.of(rows), Stream.of(
      "INSERT INTO MAILGATE VALUES ('localhost')",
      "INSERT INTO ZEG VALUES ('EG', 'lxconnectr', 'adapter@example.com')",
      "INSERT INTO ZEM VALUES ('EM', 'WIDGETERR', 'lxconnectr', 'ops@example.com', ''), ('EM', 'WIDGETERR', 'lxconnectr', '', 'SUPPORT')",
      "INSERT INTO ZDL VALUES ('DL', 'SUPPORT', 'support@example.com')")).toArray(String[]::new));
    // The map the Widget Create runs; every test expects it to fail with MessageId -112.
    HostTest.write(base.resolve("Widget.xml"), "<Widget><Create><Action><ProgramName>WID100</ProgramName></Action></Create></Widget>");
    ServerTest server = new ServerTest();
    server.base = base;
    // mail.smtp.port is the standard Jakarta Mail property for the SMTP port, so the server sends
    // to GreenMail or, in the failure test, to a closed port.
    server.props = new String[] {"-Dmail.smtp.port=" + mailPort};
    server.start("SSAIX", "-i", "LX");
    SimpleSock sock = server.client();
    String reply = server.ask(sock, "<Widget actionType=\"Create\" " + attributes + " sourceName=\"TRIAL\"><Name>X</Name></Widget>");
    // Read after the reply, ordered by DATTIME, so the caller gets every log row the failed
    // message left.
    String log = server.ask(sock, "<BpcsDoc>Execute<Statement>SELECT PASS, SOURCE_NAME, DESCRIPTION, IDENTIFIER FROM LXCERRLOG"
      + " ORDER BY DATTIME</Statement></BpcsDoc>");
    // The asserts follow the shutdown, so a failing assert still leaves the server stopped.
    sock.closeSocket();
    server.shutdown();
    assertTrue(reply.startsWith("<Widget " + attributes + " sourceName=\"TRIAL\"><MessageDetails><Error><MessageId>-112</MessageId>"), reply);
    assertTrue(log.contains("<PASS>Fail</PASS><SOURCE_NAME>TRIAL</SOURCE_NAME><DESCRIPTION>&lt;MessageId&gt;-112"), log);
    assertFalse(log.contains("<PASS>Pass"), log);
    return log;
  }

  @Test
  void failingMessageIsLoggedAndMailedToTheEventsRecipients() throws Exception {
    String log = failWidget(smtp.getSmtp().getPort(), "identifier=\"W-1\"");
    assertFalse(log.contains("MailConnectException"), log);
    MimeMessage[] mails = smtp.getReceivedMessages();
    assertEquals(2, mails.length); // one mail, delivered to each recipient
    MimeMessage mail = mails[0];
    assertEquals("adapter@example.com", ((InternetAddress) mail.getFrom()[0]).getAddress());
    // The first address comes straight from a ZEM row, the second through the SUPPORT list.
    assertEquals("[ops@example.com, support@example.com]", Arrays.toString(mail.getAllRecipients()));
    // With an identifier set, the subject ends in XMG; the U2 test shows it naming the user when
    // there is no identifier.
    assertEquals("Widget error while processing for XMG", mail.getSubject());
    Multipart parts = (Multipart) mail.getContent();
    // The first part is the failing reply; the second is the inbound message attached as
    // Widget.xml.
    String body = GreenMailUtil.getBody(parts.getBodyPart(0));
    assertTrue(body.startsWith("<Widget identifier=\"W-1\" sourceName=\"TRIAL\">") && body.contains("<MessageId>-112</MessageId>"), body);
    BodyPart attached = parts.getBodyPart(1);
    assertEquals("Widget.xml", attached.getFileName());
    String inbound = GreenMailUtil.getBody(attached);
    assertTrue(inbound.contains("identifier=\"W-1\"") && inbound.contains("<Name>X</Name>"), inbound);
  }

  @Test
  void malformedAddressOfTheEventLeavesTheOtherRecipients() throws Exception {
    // The extra ZEM row holding "not an address" is inserted before the valid rows, and the mail
    // still reaches the two good recipients.
    failWidget(smtp.getSmtp().getPort(), "identifier=\"W-1\"", "INSERT INTO ZEM VALUES ('EM', 'WIDGETERR', 'lxconnectr', 'not an address', '')");
    assertEquals("[ops@example.com, support@example.com]", Arrays.toString(smtp.getReceivedMessages()[0].getAllRecipients()));
  }

  @Test
  void mailFailureIsLoggedAndTheReplyStillComes() throws Exception {
    // The port is bound and then released, so nothing listens there and the server's SMTP connect
    // fails.
    int closed;
    try (ServerSocket ss = new ServerSocket(0)) {
      closed = ss.getLocalPort();
    }
    String log = failWidget(closed, "identifier=\"W-1\"");
    // The connect failure is written to LXCERRLOG with the host and the closed port, while
    // failWidget has already checked that the reply still came.
    assertTrue(log.matches("(?s).*<PASS>Fail</PASS><SOURCE_NAME>TRIAL</SOURCE_NAME><DESCRIPTION>&lt;MessageDetails&gt;"
      + "com.sun.mail.util.MailConnectException: Couldn&apos;t connect to host, port: localhost, " + closed + ".*"), log);
    assertEquals(0, smtp.getReceivedMessages().length);
  }

  @Test
  void messageWithAUserAndNoIdentifierIsMailedForTheUserUnderTheIdentifierOfItsRows() throws Exception {
    // With user U2 and no identifier, the subject names U2, and the identifier the server gave the
    // message must match the one in its LXCERRLOG rows.
    String log = failWidget(smtp.getSmtp().getPort(), "user=\"U2\"");
    MimeMessage mail = smtp.getReceivedMessages()[0];
    assertEquals("Widget error while processing for U2", mail.getSubject());
    String inbound = GreenMailUtil.getBody(((Multipart) mail.getContent()).getBodyPart(1));
    // Captures the identifier attribute's value from the attached inbound message.
    Matcher id = Pattern.compile("identifier=\"([^\"]+)\"").matcher(inbound);
    assertTrue(id.find(), inbound);
    assertTrue(log.contains("<IDENTIFIER>" + id.group(1) + "</IDENTIFIER>"), log);
  }
}
