package com.branerix.xmg.nug;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Pool of reusable instances of one class, with counts of requests, releases and creations.
 * Instances are made through the public no-argument constructor of the class.
 */
public class InstFact {
  private final String className;
  private final ArrayDeque<Object> free = new ArrayDeque<Object>();
  // the instances now in the free list, so a second release of one is ignored
  private final Set<Object> queued = Collections.newSetFromMap(new IdentityHashMap<Object,Boolean>());
  private long totReq = 0, totRel = 0, totCrt = 0;

  public InstFact( String className ){
    this.className = className;
  }

  public synchronized Object getInst(){
    totReq++;
    Object o = free.pollFirst();
    if (o != null) {
      queued.remove(o);
      return o;
    }
    try {
      o = Class.forName(className).getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("InstFact cannot create " + className, e);
    }
    totCrt++;
    return o;
  }

  public synchronized void addObjList( Object o ){
    if (o == null || !queued.add(o))
      return;
    totRel++;
    free.addFirst(o);
  }

  public synchronized long getTotCrt(){
    return totCrt;
  }

  /**
   * A row of the counts of this pool.
   */
  public synchronized Nug getStats(){
    Nug data = new Nug("", Lug.lRow);
    data.insTail(new Nug(className, Lug.lDetail));
    data.insTail(new Nug((long) free.size(), Lug.lTotQueIns));
    data.insTail(new Nug(totReq, Lug.lTotReqIns));
    data.insTail(new Nug(totRel, Lug.lTotRelIns));
    data.insTail(new Nug(totCrt, Lug.lTotCrt));
    data.insTail(new Nug(0, Lug.lTotContainers));
    return data;
  }
}
