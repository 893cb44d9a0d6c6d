/*
 * Checks that FormatXML parses one document from a path, bytes, bytes with a named charset, a
 * stream, a reader and a StringBuilder into the same Nug tree, writes it compactly and as an
 * indented file, and gives null for a missing file. It also checks that FormatTranslator instances
 * taken with getInst and handed back with release still keep nesting, and that an element flagged
 * with FormatXML.lEncryption is written without its clear text yet read back to it.
 */
package com.branerix.xmg.nug;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FormatTranslatorTest {
  static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
    + "<Order id=\"7\"><soap:Id>42</soap:Id><Name>A &amp; B &#65;<Sub>x</Sub></Name><Empty/></Order>";
  /**
   * The expected compact form drops the XML declaration, writes the reference &#65; as the plain
   * character, keeps &amp; escaped and the prefixed name soap:Id, and gives the empty element an
   * explicit end tag.
   */
  static final String OUT = "<Order id=\"7\"><soap:Id>42</soap:Id><Name>A &amp; B A<Sub>x</Sub></Name><Empty></Empty></Order>";

  @Test
  void readsFromEverySourceAndWritesBack(@TempDir Path dir) throws Exception {
    Path f = dir.resolve("order.xml");
    Files.write(f, XML.getBytes(StandardCharsets.UTF_8));
    FormatXML fx = FormatXML.getInst();
    Nug[] read = {
      fx.xRead(f.toString()),
      fx.xRead(XML.getBytes(StandardCharsets.UTF_8)),
      fx.xRead(XML.getBytes(StandardCharsets.UTF_8), "UTF-8"),
      fx.xRead(new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8))),
      fx.xRead(new StringReader(XML)),
      fx.xRead(new StringBuilder(XML)) };
    for (Nug n : read) {
      assertEquals("Order", n.eSLabel());
      assertEquals("7", n.getIA(Lug.really("id"), ""));
      assertEquals("x", n.getL(Lug.really("Name")).getL(Lug.really("Sub")).eS());
      assertEquals(OUT, fx.toEntireXString(n, false));
    }
    assertEquals(OUT, read[0].toEntireDXString());
    // A file that does not exist gives null, not an exception.
    assertNull(fx.xRead(dir.resolve("none.xml").toString()));

    Path out = dir.resolve("out.xml");
    // A result of 0 is expected here, and the file gets a spaced-out declaration and three spaces
    // of indentation per level, as the assertions below check.
    assertEquals(0, fx.xWrite(out.toString(), read[0], true, null));
    fx.release();
    String written = new String(Files.readAllBytes(out), StandardCharsets.UTF_8);
    assertTrue(written.startsWith("<?xml version = \"1.0\" encoding = \"UTF-8\" ?>"), written);
    assertTrue(written.contains("\n   <Name>A &amp; B A\n      <Sub>x</Sub>\n   </Name>"), written);
  }

  @Test
  void pooledTranslatorKeepsNestingAfterRelease() {
    // Two rounds, so the second getInst and parse run after a release.
    for (int i = 0; i < 2; i++) {
      FormatTranslator ft = FormatTranslator.getInst();
      Nug n = ft.xRead("<a><b><c>1</c></b></a>".getBytes());
      assertEquals("<a><b><c>1</c></b></a>", ft.toEntireXString(n, false));
      ft.release();
    }
  }

  @Test
  void encryptedElementsAreClearInMemoryOnly() {
    FormatTranslator ft = FormatTranslator.getInst();
    Nug n = ft.xRead("<I><Password>pw</Password></I>".getBytes());
    n.getL(Lug.really("Password")).setIA(FormatXML.lEncryption, true);
    String enc = ft.toEntireXString(n, false);
    // The clear value must not appear as element text in the written form, yet parsing that form
    // gives pw again.
    assertFalse(enc.contains(">pw<"), enc);
    Nug back = ft.xRead(enc.getBytes());
    assertEquals("pw", back.getL(Lug.really("Password")).eS());
    ft.release();
  }
}
