package com.branerix.xmg.nug;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Pooled DecimalFormat with the symbols of Lug's locale and no grouping.
 */
public class DecForm {
  static protected InstFact instFact = new InstFact("com.branerix.xmg.nug.DecForm");
  protected long id = -1;
  protected DecimalFormat decimalFormat;

  public DecForm(){
    reset();
  }

  private void reset(){
    decimalFormat = new DecimalFormat("0.###############", new DecimalFormatSymbols(Lug.getLocale()));
    decimalFormat.setGroupingUsed(false);
  }

  public static String getDecimalSeparator(){
    return String.valueOf(new DecimalFormatSymbols(Lug.getLocale()).getDecimalSeparator());
  }

  public DecimalFormat getDecimalFormat(){
    return decimalFormat;
  }

  public static InstFact getInstFact(){ return instFact; }

  public static DecForm getInst(){
    DecForm r = (DecForm) instFact.getInst();
    if (r.id < 0l) r.id = instFact.getTotCrt();
    return r;
  }

  /**
   * Restores the defaults that callers may have changed and returns this to the pool.
   */
  public void release(){
    reset();
    instFact.addObjList(this);
  }
}
