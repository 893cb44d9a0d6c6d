package com.branerix.xmg.nug;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Holds a value in two cells, committed (iN) and working (cN), which share one Nuglet until an
 * assignment changes a cell that already has a type; that assignment first gives the working cell
 * its own Nuglet, so the committed value stays untouched.
 */
public class Nugget {
  // iN is the committed cell, cN the working cell
  protected Nuglet iN, cN;
  protected Nug label = null;


  public Nug getLabel() {
    return label;
  }

  /**
   * Clears the label and both cells, then drops the cell references.
   */
  public void clean(){
    label = null;
    if( cN != null )
      cN.clean();
    // When both fields point at the same Nuglet it is cleaned only once.
    if( iN != null && iN != cN)
      iN.clean();
    iN = cN = null;
  }

  /**
   * Drops every uncommitted change by pointing the working cell back at the committed one.
   */
  void unDo(){
    if(cN != iN){
      cN = iN;
    }
  }

  /**
   * Commits by making the working cell the committed one; both then share it again.
   */
  void stamp(){
    if(cN != iN){
      iN = cN;
    }
  }

  public Nugget(){
    cN =
      iN = new Nuglet();
  }
  /**
   * Copies only the other Nugget's working value, so this object starts with that value committed.
   */
  public Nugget( Nugget n ){
    cN =
      iN = new Nuglet(n.cN);
  }
  public Nugget( int i ){
    cN =
      iN = new Nuglet(i);
  }
  public Nugget( String s ){
    cN =
      iN = new Nuglet(s);
  }
  public Nugget( Object o ){
    cN =
      iN = new Nuglet(o);
  }
  public Nugget( long l ){
    cN =
      iN = new Nuglet(l);
  }
  public Nugget( byte[] l ){
    cN =
      iN = new Nuglet(l);
  }
  public Nugget( double l ){
    cN =
      iN = new Nuglet(l);
  }
  public Nugget( BigDecimal l ){
      cN =
	iN = new Nuglet(l);
  }

  public Nugget( Date l ){
      cN =
	iN = new Nuglet(l);
  }
  public Nugget(boolean b) {
    String s = b ? "T" : "F";
    cN =
      iN = new Nuglet(s);
  }

  // The following are the "assign" equivalents

  /**
   * Assign a String using the type of the committed cell.
   * @param data - a non-null String
   * @return always true
   */

  public boolean aType( String data ){
    return aType(data,iN.eType());
  }
  public boolean aType( String data, int type){
    boolean result = true;
    // An untyped cell (type 0) is written in place even while shared; a typed shared cell is
    // replaced first so the committed cell is not changed.
    if ( cN.nuglType != 0 ) {
      if(cN == iN)
	cN = new Nuglet();
    }
    cN.aType(data,type);
    return result;
  }
  public boolean aType( Object data, int type){
    boolean result = true;
    if ( cN.nuglType != 0 ) {
      if(cN == iN)
        cN = new Nuglet();
    }
    cN.aType(data,type);
    return result;
  }
  public boolean aType( Nug data ){
    boolean result = true;
    // Assigning a Nugget to itself does nothing.
    if(data != this){
      if ( cN.nuglType != 0 ) {
	if ( cN == iN ) {
	  cN = (Nuglet) iN.clone();
	}
      }
      cN.aNlToMe(data.cN);
    }
    return result;
  }

  /**
   * Sets both cells at once, so the value is committed at once and unDo cannot revert it.
   */
  public boolean aOrgType( String data, int type){
    boolean result = true;
    iN = new Nuglet();
    iN.aType(data,type);
    cN = iN;
    return result;
  }
  public boolean aOrgType( Object data, int type){
    boolean result = true;
    iN = new Nuglet();
    iN.aType(data,type);
    cN = iN;
    return result;
  }

  public boolean aNu( Nugget n ){
    boolean result = true;
    if ( cN.nuglType != 0 ) {
      if ( cN == iN ) {
	cN = (Nuglet) iN.clone();
      }
    }
    cN.aNlToMe(n.cN);
    return result;
  }

  /**
   * an int version
   */
  public void aI( int i ){
    if ( cN.nuglType == 0 ){
      cN.aI(i);
    }
    else if ( iN.nuglType == 1 ){
      // The committed cell already has the int type, so a new int Nuglet serves as the working
      // cell.
      if(cN == iN)
	cN = new Nuglet(i);
      cN.aI(i);
    }
    else {
      // need a copy of the committed cell
      if(cN == iN)
	cN = (Nuglet) iN.clone();
      // Otherwise the value is converted into a copy of the committed cell, which keeps the
      // committed type.
      cN.aNlToMe(new Nuglet(i));
    }
  }

  /**
   * a String version
   */
  public boolean aS( String s ){
    boolean result = true;
    if ( cN.nuglType == 0 ){
      cN.aS(s);
    }
    else if ( cN.nuglType == 2 ){
      if(cN == iN)
	cN = new Nuglet(s);
      else
	cN.aS(s);
    }
    else {
      if ( cN == iN ) {
	cN = (Nuglet) iN.clone();
      }
      // on a failed conversion fall back to the committed cell
      if(!cN.aType(s,cN.nuglType)){
	// Resetting to the committed cell also discards any earlier uncommitted edits, not just this
	// one.
	cN = iN;
	result = false;
      }
    }
    return result;
  }

  /**
   * A boolean version of aS
   */
  public boolean aBoo( boolean boo ) {
    String s = boo ? "T" : "F";
    return aS(s);
  }


  /**
   * an Object version
   */
  public void aO( Object o ){
    if ( cN.nuglType == 0 ){
      cN.aO(o);
    }
    else {
      // Any typed working cell is replaced, even one not shared with the committed cell.
      cN = new Nuglet(o);
    }
  }

  /**
   * a long version
   */
  public void aL( long value ){
    if ( cN.nuglType == 0 ){
      cN.aL(value);
    }
    else if ( iN.nuglType == 4 ) {
      if(cN == iN)
	cN = new Nuglet(value);
      cN.aL(value);
    }
    else {
      if(cN == iN)
	// need a copy of the committed cell
	cN = (Nuglet) iN.clone();
      cN.aNlToMe(new Nuglet(value));
    }
  }

  /*
   * a byte[] version
   */
  public void aB( byte[] value ) {
    if ( cN.nuglType == 0 )
      cN.aB(value);
    else if ( iN.nuglType == 5 ) {
      if ( cN == iN )
	cN = new Nuglet(value);
      cN.aB(value);
    }
    else {
      if ( cN == iN )
	// need a copy of the committed cell
	cN = (Nuglet) iN.clone();
      cN.aNlToMe(new Nuglet(value));
    }
  }

  /*
   * a Double version
   */
  public void aD( double value ) {
    if ( cN.nuglType == 0 )
      cN.aD(value);
    else if ( iN.nuglType == 6 ) {
      if ( cN == iN )
	cN = new Nuglet(value);
      cN.aD(value);
    }
    else {
      if ( cN == iN )
	cN = (Nuglet)iN.clone();
      cN.aNlToMe(new Nuglet(value));
    }
  }

  /*
   * a BigDecimal version of the assign api
   */
  public void aBD( BigDecimal value ) {
    if ( cN.nuglType == 0 )
      cN.aBD(value);
    else if ( iN.nuglType == 9 ) {
      if ( cN == iN )
        cN = new Nuglet(value);
      cN.aBD(value);
    }
    else {
      if ( cN == iN )
        cN = (Nuglet)iN.clone();
      cN.aNlToMe(new Nuglet(value));
    }
  }

  /*
   * a Date version
   */
  public void aDt( Date value ) {
    if ( cN.nuglType == 0 )
      cN.aDt(value);
    else if ( iN.nuglType == 8 ) {
      if ( cN == iN )
	cN = (Nuglet) iN.clone();
      cN.aDt(value);
    }
    else {
      if ( cN == iN )
	cN = (Nuglet)iN.clone();
      cN.aNlToMe(new Nuglet(value));
    }
  }

  /**
   * returns the Nuglet of the working cell
   */
  public Nuglet eNl(){
    return cN.eNl();
  }

  /**
   * @return itself.
   */
  public Nugget eNu() {
    return this;
  }

  public int eI() {
    return cN.eI();
  }

  public Object eO() {
    return cN.eO();
  }


  /**
   * Represents the Nugget value as a Java String value.
   * <ul>
   * <li>An empty string becomes "0".
   * <li>When the decimal separator is not a period, the first comma is mapped to a period.
   * </ul>
   */
  public String eNs(){
    String text = eS(null);
    // An empty value reads as "0" here.
    if(text.equals(""))
      text = "0";
    if (DecForm.getDecimalSeparator().charAt(0) != '.') {
      // Only the first comma is mapped, so "1,234,5" becomes "1.234,5" and "1,5" becomes "1.5".
      int commaIndex = text.indexOf(",");
      if (commaIndex >= 0) {
        String head = text.substring(0, commaIndex);
        head += '.';
        if(commaIndex < text.length())
          text = head += text.substring(commaIndex+1, text.length());
      }
    }
    return text;
  }

  /**
   * Represents the Nugget value as a Java String value,
   * formatted by the working cell with the given DecForm.
   */
  public String eS( DecForm d ){
    return cN.eS(d);
  }

  /**
   * Represents the Nugget value as a boolean.
   * Looks at the first character of the string to determine the
   * return value.
   * <ul>
   * <li>If the first character of the string is "t" or "T" the return value is true.
   * <li>If the string is empty, "F" is assigned and false is returned.
   * <li>Anything else returns false.
   * </ul>
   */
  public boolean eBoo() {
    String s = eS(null);
    // Reading an empty value also assigns "F", which can give the working cell its own Nuglet.
    if(s.length() == 0) {
      aS("F");
      return false;
    }
    boolean result = false;
    if (s != null) {
      char x = s.charAt(0);
      result =  (x == 'T' || x == 't');
    }
    return result;
  }

  public long eL() {
    return cN.eL();
  }

  /**
   * Represents the Nugget value as a java byte array.
   */
  public byte[] eB() {
    return cN.eB();
  }

  /*
   * Represents the Nugget value as a double.
   */
  public double eD() {
    return cN.eD();
  }

  /**
   * Represents the Nugget value as a BigDecimal.
   */
  public BigDecimal eBD() {
    return cN.eBD();
  }

  /*
   * Represents the Nugget value as a Date.
   */
  public Date eDt() {
    return cN.eDt();
  }

  /**
   * Reports the type as an int, or 0 when no cell is set.
   */
  public int eType(){
    // Both cells are null only after clean().
    if(cN == null && iN == null)
      return 0;
    else
      return cN.eType();
  }

  /**
   * Delegates to the working cell's edLen.
   */
  public int edLen(){
    return cN.edLen();
  }

  /**
   * Compares the working cell with another value.
   */
  public int compareTo( Nug n ){
    return cN.compareTo(n);
  }
}
