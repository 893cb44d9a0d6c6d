package com.branerix.xmg.nug;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;

/**
 * A Nugget with a label, an ordered list of children with its own cursor, attributes (instaTell),
 * metadata (tellMe) and an optional hash index of its children.
 * The list is a ring of LListEle around an anchor; setColl shares the anchor with another Nug, so
 * both see the same children while each keeps its own cursor.
 */
public class Nug extends Nugget implements Cloneable {
  // the anchor of the child ring, made on first use
  LListEle anchor;
  // the cursor: null before the head, anchor after the tail; pend marks an element that a delete
  // left under the cursor and that getNext has not handed out yet
  LListEle cur;
  boolean pend;
  Nug instaTell, tellMe;
  HashMap<String,Nug> hash;

  public Nug(){ super(); }
  public Nug( String v, Nug l ){ super(v); label = l; }
  public Nug( int v, Nug l ){ super(v); label = l; }
  public Nug( long v, Nug l ){ super(v); label = l; }
  public Nug( double v, Nug l ){ super(v); label = l; }
  public Nug( byte[] v, Nug l ){ super(v); label = l; }
  public Nug( BigDecimal v, Nug l ){ super(v); label = l; }
  public Nug( Date v, Nug l ){ super(v); label = l; }
  public Nug( boolean v, Nug l ){ super(v); label = l; }
  public Nug( Object v, Nug l ){ super(v); label = l; }
  /**
   * A copy of v's working value, with the label l.
   */
  public Nug( Nug v, Nug l ){ super(v); label = l; }
  /**
   * An empty node with the label l.
   */
  public Nug( Nug l ){ super(); label = l; }
  public Nug( String v ){ super(v); }
  public Nug( int v ){ super(v); }
  public Nug( long v ){ super(v); }
  public Nug( Object o ){ super(o); }

  public Nug eLabel(){
    return label;
  }

  public String eSLabel(){
    return label == null ? "" : label.eS();
  }

  public void aLabel( Nug l ){
    label = l;
  }

  public String eS(){
    return eS(null);
  }

  public String toString(){
    return eS();
  }

  /**
   * Drops the value, the label and the children; a shared child list is left to its other holders.
   */
  public void clean(){
    anchor = cur = null;
    super.clean();
    hash = null;
    instaTell = null;
    tellMe = null;
  }

  // ---- the child list

  synchronized LListEle list(){
    if (anchor == null) {
      anchor = new LListEle();
      anchor.next = anchor.prev = anchor;
    }
    return anchor;
  }

  private static Nug stuff( LListEle e ){
    return (Nug) e.stuff;
  }

  /**
   * The node that holds the tellMe for the list operations.
   */
  Nug tmHolder(){
    return this;
  }

  private void link( LListEle after, Nug n ){
    LListEle e = new LListEle(n);
    e.prev = after;
    e.next = after.next;
    after.next.prev = e;
    after.next = e;
    if (hash != null)
      hash.putIfAbsent(n.eS(), n);
  }

  private Nug unlink( LListEle e ){
    e.prev.next = e.next;
    e.next.prev = e.prev;
    if (cur == e) {
      cur = e.next;
      pend = true;
    }
    Nug n = stuff(e);
    if (hash != null)
      hash.remove(n.eS(), n);
    return n;
  }

  private LListEle find( Nug l ){
    LListEle a = list();
    for (LListEle e = a.next; e != a; e = e.next)
      if (stuff(e).eLabel() == l)
        return e;
    return null;
  }

  private Nug moveTo( LListEle e ){
    pend = false;
    if (e == list()) {
      cur = null;
      return null;
    }
    cur = e;
    return stuff(e);
  }

  public Nug getHead(){
    synchronized (list()) {
      return moveTo(anchor.next);
    }
  }

  public Nug getTail(){
    synchronized (list()) {
      return moveTo(anchor.prev);
    }
  }

  public Nug getNext(){
    synchronized (list()) {
      if (cur == anchor)
        return null;
      if (pend) {
        pend = false;
        return stuff(cur);
      }
      cur = cur == null ? anchor.next : cur.next;
      return cur == anchor ? null : stuff(cur);
    }
  }

  /**
   * The next child after the cursor with the label l.
   */
  public Nug getNext( Nug l ){
    Nug n;
    while ((n = getNext()) != null)
      if (n.eLabel() == l)
        return n;
    return null;
  }

  public Nug getAt(){
    synchronized (list()) {
      if (cur == null || cur == anchor)
        return null;
      pend = false;
      return stuff(cur);
    }
  }

  public Nug insTail( Nug n ){
    if (n == null)
      return null;
    if (n.eLabel() == Lug.lTellMe) {
      tmHolder().tellMe = n;
      return n;
    }
    synchronized (list()) {
      link(anchor.prev, n);
    }
    return n;
  }

  public Nug insHead( Nug n ){
    if (n == null)
      return null;
    if (n.eLabel() == Lug.lTellMe) {
      tmHolder().tellMe = n;
      return n;
    }
    synchronized (list()) {
      link(anchor, n);
    }
    return n;
  }

  /**
   * Inserts n after the cursor element (at the head when there is none) and moves the cursor to n.
   */
  public void insAfter( Nug n ){
    synchronized (list()) {
      link(cur == null || cur == anchor ? anchor : cur, n);
      moveTo(cur == null || cur == anchor ? anchor.next : cur.next);
    }
  }

  /**
   * Inserts n before the cursor element (at the tail when there is none) and moves the cursor to n.
   */
  public void insBefore( Nug n ){
    synchronized (list()) {
      LListEle at = cur == null ? anchor : cur;
      link(at.prev, n);
      moveTo(at.prev);
    }
  }

  /**
   * Removes the element at the cursor; the cursor stays on its successor, not yet visited.
   */
  public Nug del(){
    synchronized (list()) {
      if (cur == null || cur == anchor)
        return null;
      return unlink(cur);
    }
  }

  public Nug delHead(){
    synchronized (list()) {
      return anchor.next == anchor ? null : unlink(anchor.next);
    }
  }

  public Nug delTail(){
    synchronized (list()) {
      return anchor.prev == anchor ? null : unlink(anchor.prev);
    }
  }

  public Nug delL( Nug l ){
    if (l == Lug.lTellMe) {
      Nug t = tmHolder().tellMe;
      tmHolder().tellMe = null;
      return t;
    }
    synchronized (list()) {
      LListEle e = find(l);
      return e == null ? null : unlink(e);
    }
  }

  /**
   * Removes n by identity; null when n is not a child.
   */
  public Nug delThis( Nug n ){
    synchronized (list()) {
      for (LListEle e = anchor.next; e != anchor; e = e.next)
        if (e.stuff == n)
          return unlink(e);
    }
    return null;
  }

  /**
   * Removes every child and the tellMe; a hashed node stays hashed.
   */
  public void delAll(){
    synchronized (list()) {
      anchor.next = anchor.prev = anchor;
      cur = null;
      pend = false;
      if (hash != null)
        hash.clear();
    }
    tmHolder().tellMe = null;
  }

  /**
   * Replaces the first child with n's label by n, in place, or appends n.
   * @return the replaced child or null
   */
  public Nug replL( Nug n ){
    if (n.eLabel() == Lug.lTellMe) {
      Nug t = tmHolder().tellMe;
      tmHolder().tellMe = n;
      return t;
    }
    synchronized (list()) {
      LListEle e = find(n.eLabel());
      if (e == null) {
        link(anchor.prev, n);
        return null;
      }
      return replace(e, n);
    }
  }

  private Nug replace( LListEle e, Nug n ){
    Nug old = stuff(e);
    e.stuff = n;
    if (hash != null) {
      hash.remove(old.eS(), old);
      hash.putIfAbsent(n.eS(), n);
    }
    return old;
  }

  /**
   * Removes the children with n's label and puts n at the head.
   */
  public Nug replHead( Nug n ){
    synchronized (list()) {
      LListEle e;
      while ((e = find(n.eLabel())) != null)
        unlink(e);
      link(anchor, n);
    }
    return n;
  }

  public Nug replObj( Nug old, Nug neu ){
    synchronized (list()) {
      for (LListEle e = anchor.next; e != anchor; e = e.next)
        if (e.stuff == old)
          return replace(e, neu);
    }
    return null;
  }

  /**
   * Shares the child list of other from now on; the cursor is rewound.
   */
  public void setColl( Nug other ){
    anchor = other == null ? null : other.list();
    cur = null;
    pend = false;
  }

  public NugCur getNCColl(){
    return NugCur.getInst(this);
  }

  // ---- lookups

  /**
   * The first child with the label l (by identity); the cursor moves to it.
   */
  public Nug getL( Nug l ){
    if (l == Lug.lTellMe)
      return tmHolder().tellMe;
    synchronized (list()) {
      LListEle e = find(l);
      return e == null ? null : moveTo(e);
    }
  }

  /**
   * The first node with the label l among the children, then depth first in each child.
   */
  public Nug getLR( Nug l ){
    Nug r = getL(l);
    if (r != null)
      return r;
    LListEle a = list();
    for (LListEle e = a.next; e != a && r == null; e = e.next)
      if (stuff(e).eLabel() != Lug.lbLt)
        r = stuff(e).getLR(l);
    return r;
  }

  /**
   * The first child whose value is s; the cursor moves to it.
   */
  public Nug getStr( String s, boolean ignoreCase ){
    synchronized (list()) {
      for (LListEle e = anchor.next; e != anchor; e = e.next) {
        String v = stuff(e).eS();
        if (ignoreCase ? v.equalsIgnoreCase(s) : v.equals(s))
          return moveTo(e);
      }
    }
    return null;
  }

  public Nug getData( Nug l, Nug value ){
    synchronized (list()) {
      for (LListEle e = anchor.next; e != anchor; e = e.next)
        if (stuff(e).eLabel() == l && stuff(e).eS().equals(value.eS()))
          return moveTo(e);
    }
    return null;
  }

  // ---- attributes

  public Nug getInstaTell(){
    return instaTell;
  }

  public Nug getInstaTellMe(){
    if (instaTell == null)
      instaTell = new Nug();
    return instaTell;
  }

  public Nug mustHaveAInstaTellMe(){
    return getInstaTellMe();
  }

  public Nug crtInstaTellMe(){
    return getInstaTellMe();
  }

  public void setInstaTell( Nug n ){
    instaTell = n;
  }

  public Nug getIA( Nug l ){
    return instaTell == null ? null : instaTell.getL(l);
  }

  public String getIA( Nug l, String def ){
    Nug a = getIA(l);
    return a == null ? def : a.eS();
  }

  public int getIA( Nug l, int def ){
    Nug a = getIA(l);
    return a == null ? def : a.eI();
  }

  public boolean getIA( Nug l, boolean def ){
    Nug a = getIA(l);
    return a == null ? def : a.eBoo();
  }

  /**
   * The attribute l, or the label's attribute l when this node has none.
   */
  public Nug getIALevel( Nug l ){
    Nug a = getIA(l);
    return a == null && label != null && label != this ? label.getIA(l) : a;
  }

  /**
   * Puts the attribute node attr (keyed by its label) into the attributes.
   * @return attr
   */
  public Nug setIA( Nug attr ){
    if (attr != null)
      getInstaTellMe().replL(attr);
    return attr;
  }

  public Nug setIA( Nug l, String v ){ return setIA(new Nug(v, l)); }
  public Nug setIA( Nug l, boolean v ){ return setIA(new Nug(v, l)); }
  public Nug setIA( Nug l, int v ){ return setIA(new Nug(v, l)); }
  public Nug setIA( Nug l, long v ){ return setIA(new Nug(v, l)); }
  public Nug setIA( Nug l, Nug v ){ return setIA(new Nug(v, l)); }

  // ---- metadata

  public Nug getTellMe(){
    if (tellMe == null)
      tellMe = new Nug("", Lug.lTellMe);
    return tellMe;
  }

  public void setTellMe( Nug t ){
    tellMe = t;
  }

  /**
   * The metadata l of this node, or else of its label.
   */
  public Nug getTA( Nug l ){
    Nug r = tellMe == null ? null : tellMe.getL(l);
    if (r == null && label != null && label != this && label.tellMe != null)
      r = label.tellMe.getL(l);
    return r;
  }

  public String getTA( Nug l, String def ){
    Nug t = getTA(l);
    return t == null ? def : t.eS();
  }

  public int getTA( Nug l, int def ){
    Nug t = getTA(l);
    return t == null ? def : t.eI();
  }

  public Nug setTA( Nug l, String v ){
    Nug t = new Nug(v, l);
    getTellMe().replL(t);
    return t;
  }

  // ---- hash index

  public void crtHash(){
    hash = new HashMap<String,Nug>();
    LListEle a = list();
    for (LListEle e = a.prev; e != a; e = e.prev)
      hash.put(stuff(e).eS(), stuff(e));
  }

  public Nug addHash( Nug n ){
    return insTail(n);
  }

  public Nug getHash( Nug key ){
    return hash == null ? null : hash.get(key.eS());
  }

  public boolean isColl(){
    return hash != null;
  }

  public void addToColl( Nug n ){
    insTail(n);
  }

  // ---- copies and dumps

  /**
   * A deep copy; labels and object values are shared.
   */
  public Object clone(){
    Nug c = cloneNoKids();
    LListEle a = list();
    for (LListEle e = a.next; e != a; e = e.next) {
      Nug n = stuff(e);
      c.insTail(n.eLabel() == Lug.lbLt ? n : (Nug) n.clone());
    }
    if (hash != null)
      c.crtHash();
    return c;
  }

  public Nug cloneNoKids(){
    Nug c = new Nug(this, label);
    if (instaTell != null)
      c.instaTell = (Nug) instaTell.clone();
    if (tellMe != null)
      c.tellMe = (Nug) tellMe.clone();
    return c;
  }

  /**
   * The tree as compact XML, on one line.
   */
  public String toEntireDXString(){
    FormatXML fx = FormatXML.getInst();
    String s = fx.toEntireXString(this, false);
    fx.release();
    return s;
  }

  public void diagnose(){
    diagnose("Nug");
  }

  public void diagnose( String title ){
    Lug.buzz(title, this, null);
  }

  /**
   * Frees a finished tree; labels are left alone.
   */
  public void discard(){
    LListEle a = list();
    for (LListEle e = a.next; e != a; e = e.next)
      if (stuff(e).eLabel() != Lug.lbLt && stuff(e) != this)
        stuff(e).discard();
    delAll();
    instaTell = null;
    tellMe = null;
  }
}
