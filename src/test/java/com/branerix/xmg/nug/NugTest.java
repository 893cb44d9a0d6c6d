/*
 * Exercises Nug, a node holding a value, a label, attributes, metadata and an ordered child list
 * with its own cursor, along with Lug's label table and NugCur cursors. Labels come from
 * Lug.really, which gives back one shared instance per spelling and folds case only after
 * setCase(true). The cursor tests rely on del removing the current child, after which getAt yields
 * its successor and getNext moves on from there.
 */
package com.branerix.xmg.nug;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import org.junit.jupiter.api.Test;

class NugTest {
  static final Nug lA = Lug.really("A"), lB = Lug.really("B"), lC = Lug.really("C");

  @Test
  void labelsAreInternedAndFoldedOnlyWhenCaseIsIgnored() {
    assertSame(Lug.really("Order"), Lug.Really("Order"));
    assertSame(Lug.lRow, Lug.really("Row"));
    assertEquals("Order", Lug.really("Order").eS());
    assertSame(Lug.lbLt, Lug.really("Order").eLabel());
    assertNotSame(Lug.really("Order"), Lug.really("ORDER"));
    Lug.setCase(true);
    try {
      // With case ignored, another casing resolves to the existing Order label.
      assertSame(Lug.really("Order"), Lug.really("oRDER"));
      // a spelling that has a label of its own keeps it
      assertEquals("ORDER", Lug.really("ORDER").eS());
    } finally {
      Lug.setCase(false);
    }
    // really also accepts a Nug and resolves it by its text.
    assertSame(Lug.really("Order"), Lug.really(new Nug("Order")));
  }

  private static Nug abc() {
    Nug n = new Nug("", Lug.really("List"));
    n.insTail(new Nug("1", lA));
    n.insTail(new Nug("2", lB));
    n.insTail(new Nug("3", lC));
    return n;
  }

  @Test
  void cursorWalksFindsAndDeletes() {
    Nug n = abc();
    assertEquals("1", n.getNext().eS());
    assertEquals("2", n.getNext().eS());
    assertEquals("1", n.getHead().eS());
    assertEquals("2", n.getL(lB).eS());
    // After two getNext calls the cursor stands on B, so del removes and returns B.
    assertEquals("2", n.del().eS());
    // the successor of a deleted child is handed out next, once
    assertEquals("3", n.getAt().eS());
    // The cursor now stands on C, the last child, so getNext gives null and keeps giving null.
    assertNull(n.getNext());
    assertNull(n.getNext());
    assertEquals("1", n.getHead().eS());
    assertEquals("3", n.getNext().eS());

    Nug m = abc();
    // Deleting through getAt removes the head each time until the list is empty.
    for (Nug c = m.getHead(); c != null; c = m.getAt())
      m.del();
    assertNull(m.getHead());

    Nug k = abc();
    Nug b = k.getL(lB);
    // delThis removes the given child and returns it; a second call finds nothing and gives null.
    assertSame(b, k.delThis(b));
    assertNull(k.delThis(b));
    // getNext then yields C, the successor of the removed B.
    assertEquals("3", k.getNext().eS());
    assertEquals("1", k.delL(lA).eS());
    assertNull(k.getL(lA));
  }

  @Test
  void cursorsShareTheListOfTheirCollection() {
    Nug n = abc();
    // Two cursors over one collection each keep their own position, since both start at 1, but
    // their inserts and deletes change the collection's list.
    NugCur nc = NugCur.getInst(n);
    NugCur nc2 = NugCur.getInst(n);
    assertEquals("1", nc.getNext().eS());
    assertEquals("1", nc2.getNext().eS());
    nc.insTail(new Nug("4", lA));
    assertNotNull(nc.getL(lC));
    // nc stands on C after getL, so del removes C; with 4 appended the list becomes 1, 2, 4.
    nc.del();
    assertSame(n, nc.getColl());
    nc.release();
    nc2.release();
    StringBuilder s = new StringBuilder();
    for (Nug c = n.getHead(); c != null; c = n.getNext())
      s.append(c.eS());
    assertEquals("124", s.toString());
    // replL replaces in place, replHead moves to the head
    n.replL(new Nug("9", lB));
    n.replHead(new Nug("0", lC));
    s.setLength(0);
    for (Nug c = n.getHead(); c != null; c = n.getNext())
      s.append(c.eS());
    // replL put 9 in B's place, giving 1, 9, 4; replHead added 0 at the head because no C child
    // was left.
    assertEquals("0194", s.toString());
  }

  @Test
  void attributesAndMetadataAreSeparate() {
    Nug n = new Nug("x", lA);
    // getInstaTell is null on a fresh node, and each getIA overload returns its default for an
    // absent attribute.
    assertNull(n.getInstaTell());
    assertEquals("d", n.getIA(lB, "d"));
    assertEquals(-1, n.getIA(lB, -1));
    assertFalse(n.getIA(lB, false));
    n.setIA(lB, true);
    n.setIA(lC, 5);
    assertTrue(n.getIA(lB, false));
    assertEquals(5, n.getIA(lC, 0));
    // A true boolean attribute reads back as the text T.
    assertEquals("T", n.getIA(lB).eS());
    // setTA stores under the label C without touching the attribute C, which still reads 5 below.
    n.setTA(lC, "meta");
    assertEquals("meta", n.getTA(lC, ""));
    assertEquals(5, n.getIA(lC, 0));
    // getHead stays null, so the child list is empty, even though getL finds the getTellMe node
    // under Lug.lTellMe.
    assertNull(n.getHead());
    assertSame(n.getTellMe(), n.getL(Lug.lTellMe));
    // Changing C on the clone leaves the original at 5, and the clone still carries the metadata.
    Nug copy = (Nug) n.clone();
    copy.setIA(lC, 6);
    assertEquals(5, n.getIA(lC, 0));
    assertEquals("meta", copy.getTA(lC, ""));
  }

  @Test
  void valuesConvertBetweenTypes() {
    Nug n = new Nug(42, lA);
    assertEquals("42", n.eS());
    assertEquals(42L, n.eL());
    n.aS("17");
    assertEquals(1, n.eType());
    assertEquals(17, n.eI());
    assertFalse(n.aS("abc"));
    // After the failed aS, eI reads 42, the constructor's number, not the 17 set before.
    assertEquals(42, n.eI());
    assertEquals(0, new Nug("", lA).eI());
    assertEquals(new BigDecimal("12.50"), new Nug("12.50", lA).eBD());
    // The replace allows for a locale that writes the decimal separator as a comma.
    assertEquals("1.5", new Nug(1.5, lA).eS().replace(',', '.'));
    assertTrue(new Nug(true, lA).eBoo());
    Nug e = new Nug("", lA);
    assertFalse(e.eBoo());
    // An empty string reads as false and is then shown as F.
    assertEquals("F", e.eS());
    assertEquals("A", new Nug(lA, lB).eS());
    // Built from a label alone, a node has no value object and type 0.
    assertNull(new Nug(lA).eO());
    assertEquals(0, new Nug(lA).eType());
  }

  @Test
  void hashIndexFindsByValue() {
    Nug h = new Nug("", lA);
    // crtHash is called before addHash; lookups go by child value, and delL drops the entry too.
    h.crtHash();
    h.addHash(new Nug("10", lB));
    assertTrue(h.isColl());
    assertNotNull(h.getHash(new Nug("10")));
    assertNull(h.getHash(new Nug("11")));
    h.delL(lB);
    assertNull(h.getHash(new Nug("10")));
  }
}
