package com.branerix.xmg.nug;

/**
 * A cursor over the children of another Nug (its collection): every list operation acts on the
 * collection, while the position is the cursor's own. Pooled through getInst and release.
 */
public class NugCur extends Nug {
  static protected InstFact instFact = new InstFact("com.branerix.xmg.nug.NugCur");
  protected long id = -1;
  protected Nug coll;

  public NugCur(){}

  public NugCur( Nug coll ){
    setColl(coll);
  }

  public static InstFact getInstFact(){ return instFact; }

  public static NugCur getInst(){
    NugCur r = (NugCur) instFact.getInst();
    if (r.id < 0l) r.id = instFact.getTotCrt();
    return r;
  }

  public static NugCur getInst( Nug coll ){
    NugCur r = getInst();
    r.setColl(coll);
    return r;
  }

  /**
   * Detaches from the collection (which keeps its children) and goes back to the pool.
   */
  public void release(){
    setColl(null);
    if (id > -1l) instFact.addObjList(this);
  }

  public long getId(){
    return id;
  }

  public void setColl( Nug n ){
    coll = n;
    super.setColl(n);
  }

  public Nug getColl(){
    return coll == null ? this : coll;
  }

  Nug tmHolder(){
    return coll == null ? this : coll.tmHolder();
  }

  /**
   * Rewinds: the next getNext gives the head.
   */
  public void clear(){
    cur = null;
    pend = false;
  }

  public Nug getNextIgn(){
    return getNext();
  }

  public Nug getCur(){
    return getAt();
  }
}
