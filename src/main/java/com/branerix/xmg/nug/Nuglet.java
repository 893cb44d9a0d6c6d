/*
 * Holds one value together with a numeric type code. The aX setters store a value and set its
 * code, while the aType methods parse text or another object into a chosen type. The eX getters
 * convert whatever is stored into the requested form, falling back on the text form eS or on eBD
 * when the value is not already of that kind. aNlToMe copies a value from another cell, and
 * compareTo compares numerically only when both sides hold Numbers. The helper number() normalizes
 * numeric text before every parse.
 */
package com.branerix.xmg.nug;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A typed value cell of a Nugget.
 * Types: 0 empty, 1 int, 2 String, 3 Object, 4 long, 5 byte[], 6 double, 8 Date, 9 BigDecimal
 * (7 is read as 2).
 */
public class Nuglet implements Cloneable {
  /**
   * Starts at 0 (empty) and goes back to 0 in clean; each setter overwrites it together with
   * value.
   */
  int nuglType = 0;
  Object value = null;

  public Nuglet(){}
  /**
   * Shares the value reference with n; clone is what copies byte[] and Date values.
   */
  public Nuglet( Nuglet n ){
    nuglType = n.nuglType;
    value = n.value;
  }
  public Nuglet( int i ){ aI(i); }
  public Nuglet( long l ){ aL(l); }
  public Nuglet( double d ){ aD(d); }
  public Nuglet( String s ){ aS(s); }
  public Nuglet( byte[] b ){ aB(b); }
  public Nuglet( BigDecimal b ){ aBD(b); }
  public Nuglet( Date d ){ aDt(d); }
  public Nuglet( Object o ){ aO(o); }

  public int eType(){
    return nuglType;
  }

  public void aI( int i ){ nuglType = 1; value = Integer.valueOf(i); }
  public void aL( long l ){ nuglType = 4; value = Long.valueOf(l); }
  public void aD( double d ){ nuglType = 6; value = Double.valueOf(d); }
  /**
   * A null String is stored as "", so a type-2 cell made here never holds null.
   */
  public void aS( String s ){ nuglType = 2; value = s == null ? "" : s; }
  public void aB( byte[] b ){ nuglType = 5; value = b; }
  public void aBD( BigDecimal b ){ nuglType = 9; value = b; }
  public void aDt( Date d ){ nuglType = 8; value = d; }
  public void aO( Object o ){ nuglType = 3; value = o; }

  /**
   * Converts s to type and stores both; false when the conversion fails, the cell then stays
   * unchanged. A null or empty s gives the zero value of the type.
   */
  public boolean aType( String s, int type ){
    boolean empty = s == null || s.length() == 0;
    try {
      switch (type) {
      // The setter runs only after parsing succeeds, which is why a failed parse leaves the cell
      // as it was. For example, "+12" becomes 12, but "1,5" turns into "1.5", which parseInt
      // rejects, so the result is false.
      case 1: aI(empty ? 0 : Integer.parseInt(number(s))); break;
      case 3: aO(s); break;
      case 4: aL(empty ? 0 : Long.parseLong(number(s))); break;
      case 5: aB(empty ? new byte[0] : s.getBytes()); break;
      case 6: aD(empty ? 0 : Double.parseDouble(number(s))); break;
      case 8: aDt(empty ? null : new SimpleDateFormat("yyyy-MM-dd").parse(s.trim())); break;
      case 9: aBD(empty ? BigDecimal.ZERO : new BigDecimal(number(s))); break;
      // Covers type 2 and 7 and any unknown code, all of which are stored as type 2.
      default: aS(s); break;
      }
    } catch (NumberFormatException | ParseException e) {
      return false;
    }
    return true;
  }

  public boolean aType( Object o, int type ){
    if (o == null || o instanceof String)
      return aType((String) o, type);
    if (type == 3) {
      aO(o);
      return true;
    }
    // Any other object is first turned into text through a temporary type-3 cell. For example,
    // Integer 5 asked as type 4 goes through "5" and becomes 5L.
    return aType(new Nuglet(o).eS(null), type);
  }

  /**
   * Assigns the value of src; a typed cell keeps its own type.
   */
  public void aNlToMe( Nuglet src ){
    if (nuglType == 0) {
      nuglType = src.nuglType;
      value = src.value;
    } else if (nuglType == 3) {
      value = src.eO();
    } else if (!aType(src.eS(null), nuglType)) {
      aS(src.eS(null));
    }
  }

  /**
   * Text form of the value, never null; decimals use the separator of d (or of the locale).
   */
  public String eS( DecForm d ){
    if (value == null)
      return "";
    switch (nuglType) {
    case 6: {
      // A DecForm taken from the pool here is released here; one passed in by the caller is left
      // to the caller.
      DecForm f = d == null ? DecForm.getInst() : d;
      String s = f.getDecimalFormat().format(value);
      if (d == null)
        f.release();
      return s;
    }
    case 9: {
      String sep = d == null ? DecForm.getDecimalSeparator()
        : String.valueOf(d.getDecimalFormat().getDecimalFormatSymbols().getDecimalSeparator());
      // toPlainString avoids exponent notation, so 1.5 with separator "," gives "1,5".
      return ((BigDecimal) value).toPlainString().replace(".", sep);
    }
    case 8: return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
    case 5: return new String((byte[]) value);
    case 3: return value instanceof Nug ? ((Nug) value).eS() : value.toString();
    default: return value.toString();
    }
  }

  public int eI(){
    if (value instanceof Number)
      return ((Number) value).intValue();
    return (int) eD();
  }

  public long eL(){
    if (value instanceof Number)
      return ((Number) value).longValue();
    return eBD().longValue();
  }

  public double eD(){
    if (value instanceof Number)
      return ((Number) value).doubleValue();
    return eBD().doubleValue();
  }

  public BigDecimal eBD(){
    if (value instanceof BigDecimal)
      return (BigDecimal) value;
    // Integral Numbers convert exactly through longValue. A Double goes through its toString
    // instead, so 0.1 gives BigDecimal 0.1.
    if (value instanceof Number && nuglType != 6 && !(value instanceof Double || value instanceof Float))
      return BigDecimal.valueOf(((Number) value).longValue());
    try {
      return new BigDecimal(number(value instanceof Number ? value.toString() : eS(null)));
    } catch (NumberFormatException e) {
      // Text that is not numeric, including "", reads as zero.
      return BigDecimal.ZERO;
    }
  }

  public Date eDt(){
    if (value instanceof Date)
      return (Date) value;
    try {
      return new SimpleDateFormat("yyyy-MM-dd").parse(eS(null).trim());
    } catch (ParseException e) {
      return null;
    }
  }

  public byte[] eB(){
    if (nuglType == 5)
      return (byte[]) value;
    return eS(null).getBytes();
  }

  public Object eO(){
    return value;
  }

  public Nuglet eNl(){
    return this;
  }

  public int edLen(){
    return eS(null).length();
  }

  /**
   * Compares with the working cell of n, as numbers when both are numeric.
   */
  public int compareTo( Nug n ){
    Nuglet o = n.cN;
    // BigDecimal compareTo ignores scale, so int 2 and double 2.0 compare equal. Text compares
    // lexically, so "10" sorts before "9".
    if (value instanceof Number && o.value instanceof Number)
      return eBD().compareTo(o.eBD());
    return eS(null).compareTo(o.eS(null));
  }

  public Object clone(){
    Nuglet n = new Nuglet(this);
    // Copies the mutable byte[] and Date so the clone does not share them; other values stay
    // shared.
    if (value instanceof byte[])
      n.value = ((byte[]) value).clone();
    else if (value instanceof Date)
      n.value = ((Date) value).clone();
    return n;
  }

  public void clean(){
    nuglType = 0;
    value = null;
  }

  /**
   * Trims s and takes a comma as the decimal point.
   */
  private static String number( String s ){
    s = s.trim();
    // A comma becomes the point only when no dot is present: "1,5" gives "1.5", while "1.000,5"
    // stays as it is.
    if (s.indexOf('.') < 0)
      s = s.replace(',', '.');
    if (s.startsWith("+"))
      s = s.substring(1);
    return s;
  }
}
