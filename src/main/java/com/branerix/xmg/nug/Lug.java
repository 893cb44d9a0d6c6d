package com.branerix.xmg.nug;

import java.util.HashMap;
import java.util.Locale;

/**
 * The label registry and the global switches of the nug library.
 * A label is a Nug whose value is its text and whose label is lbLt; really gives the same object
 * for the same text, so labels are compared with ==.
 */
public class Lug {
  private static final HashMap<String,Nug> labels = new HashMap<String,Nug>();
  // the first spelling of each label, by its lower-case text, for the ignore-case lookups of a
  // spelling that has no label of its own
  private static final HashMap<String,Nug> folded = new HashMap<String,Nug>();
  private static boolean ignoreCase = false, debug = false, debugConsole = false, inBuzz = false, useMarks = false, useTags = false;
  private static long persistent = 0;
  private static Nug systemSet = null;

  // the label of labels comes first; it is its own label
  public static final Nug lbLt = crtLabel("Lt");
  public static final Nug lTellMe = really("tellMe"),
    lPrs = really("Prs"),
    lRow = really("Row"),
    lDetail = really("Detail"),
    lTotQueIns = really("TotQueIns"),
    lTotReqIns = really("TotReqIns"),
    lTotRelIns = really("TotRelIns"),
    lTotCrt = really("TotCrt"),
    lTotContainers = really("TotContainers"),
    lLabels = really("Labels"),
    lPersistent = really("Persistent");

  private static synchronized Nug crtLabel( String s ){
    Nug l = new Nug(s);
    l.aLabel(lbLt == null ? l : lbLt);
    labels.put(s, l);
    folded.putIfAbsent(s.toLowerCase(), l);
    return l;
  }

  public static synchronized Nug really( String s ){
    if (s == null)
      s = "";
    Nug l = labels.get(s);
    if (l == null && ignoreCase)
      l = folded.get(s.toLowerCase());
    return l != null ? l : crtLabel(s);
  }

  /**
   * The label of s; with persist the label is marked persistent (tellMe Prs).
   */
  public static synchronized Nug really( String s, boolean persist ){
    Nug l = really(s);
    if (persist && (l.tellMe == null || l.tellMe.getL(lPrs) == null)) {
      l.setTA(lPrs, "T");
      persistent++;
    }
    return l;
  }

  public static Nug Really( String s ){
    return really(s, true);
  }

  public static Nug really( Nug n ){
    return n.eLabel() == lbLt ? n : really(n.eS());
  }

  public static void setCase( boolean b ){ ignoreCase = b; }
  public static boolean getCase(){ return ignoreCase; }
  public static void setDebug( boolean b ){ debug = b; }
  public static boolean getDebug(){ return debug; }
  public static void setDebugConsole( boolean b ){ debugConsole = b; }
  public static void setUseMarks( boolean b ){ useMarks = b; }
  public static void setUseTags( boolean b ){ useTags = b; }
  public static void setSystemSet( Nug n ){ systemSet = n; }
  public static Nug getSystemSet(){ return systemSet; }
  public static Locale getLocale(){ return Locale.getDefault(); }

  public static String getBuild(){
    String v = Lug.class.getPackage().getImplementationVersion();
    return v == null ? "1.0" : v;
  }

  /**
   * The registry as a Nug holding every label.
   */
  public static synchronized Nug getMom(){
    Nug mom = new Nug("", lLabels);
    for (Nug l : labels.values())
      mom.insTail(l);
    return mom;
  }

  public static synchronized Nug getStats(){
    Nug data = new Nug("", lRow);
    data.insTail(new Nug("com.branerix.xmg.nug.Lug", lDetail));
    data.insTail(new Nug((long) labels.size(), lLabels));
    data.insTail(new Nug(persistent, lPersistent));
    return data;
  }

  /**
   * Prints a console line; with debug on, the line also goes to Log, which sends it to the log
   * rows that take debug lines.
   */
  public static void buzz( String s ){
    System.out.println(s);
    if (debug && !inBuzz) {
      inBuzz = true;
      try {
        Log.getInst().addDebugMessage(s);
      } finally {
        inBuzz = false;
      }
    }
  }

  public static void buzz( String src, String msg ){
    buzz(src + ": " + msg);
  }

  public static void buzz( String title, Nug n, String tail ){
    String tree = "null";
    if (n != null) {
      FormatXML fx = FormatXML.getInst();
      tree = fx.toEntireXString(n, true);
      fx.release();
    }
    buzz(title + "\n" + tree + (tail == null ? "" : tail));
  }
}
