/*
 * Builds SQL text for select, update, insert and delete from trees of Nug nodes: a set of maps
 * (tables), a resultset of fields or field values, criteria grouped under And/Or conjunction
 * nodes, and an order-by list. Callers fill this state with addMap, addAction, addResultset and
 * the addCriteria variants, then call getStatement or a crt method. Each builder reloads the maps
 * through the FactMap, resolves every field against them with whatMapSet and mapsSearch, and
 * appends clauses to a shared StringBuffer. SQL set directly through setStatement can be turned
 * back into an action, and getMapsFromStatement can turn it into maps. Instances come from a
 * static InstFact pool, and release clears all state before handing one back.
 */
package com.branerix.xmg.runtime;

import com.branerix.xmg.nug.InstFact;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Holds the parts of one statement under construction; the crt methods share rotundBuf, the date
 * formats and the calendar kept here, so an instance builds one statement at a time, and a nested
 * IN query is a separate Squirrel taken from the criterion node.
 */
public class Squirrel {

 /**
  * Labels made once through Lug.really; the builders compare them with == against eLabel()
  * results, so a node only matches when it carries the very object obtained here, for instance
  * act.eLabel() == lQuery in getStatement.
  */
 protected static final Nug llength = Lug.really("Length");
 protected static final Nug lsql = Lug.really("Sql");
 protected static final Nug lclass = Lug.really("Class");
 protected static final Nug lmaps = Lug.really("maps");
 protected static final Nug lequal = Lug.really("Equal");
 protected static final Nug lgreaterThan = Lug.really("GreatThan");
 protected static final Nug lnotEqual = Lug.really("NotEqual");
 protected static final Nug llessThan = Lug.really("LessThan");
 protected static final Nug lresultset = Lug.really("Resultset");
 protected static final Nug lcriteria = Lug.really("Criteria");
 protected static final Nug lvalue = Lug.really("Value");
 protected static final Nug lfield = Lug.really("Field");
 protected static final Nug lin = Lug.really("In");
 protected static final Nug lassociate = Lug.really("Associate");
 protected static final Nug ldbtype = Lug.really("DbType");
 protected static final Nug lorderBy = Lug.really("Orderby");
 protected static final Nug lupdate = Lug.really("Update");
 protected static final Nug linsert = Lug.really("Insert");
 protected static final Nug land = Lug.really("And");
 protected static final Nug lor = Lug.really("Or");
 protected static final Nug lfraction = Lug.really("Fraction");
 protected static final Nug ldictionary = Lug.really("Dictionary");
 protected static final Nug ldatatype = Lug.really("DataType");
 protected static final Nug lBPCSDate = Lug.really("BPCSDate");
 protected static final Nug lBPCSTime = Lug.really("BPCSTime");
 protected static final Nug lquantity = Lug.really("Quantity");
 protected static final Nug lamount = Lug.really("Amount");
 protected static final Nug lindex = Lug.really("Index");
 protected static final Nug luseage = Lug.really("Useage");
 protected static final Nug ltransset = Lug.really("Transset");
 protected static final Nug lprefix = Lug.really("Prefix");
 protected static final Nug lopenP = Lug.really("OpenP");
 protected static final Nug lcloseP = Lug.really("CloseP");
 protected static final Nug lFormat = Lug.really("Format");
 protected static final Nug lExternalFormat = Lug.really("ExternalFormat");
 protected static final Nug lBpcsValue = Lug.really("BpcsValue");
 protected static final Nug lQuery = Lug.really("Query");
 protected static final Nug lUpdate = Lug.really("Update");
 protected static final Nug lInsert = Lug.really("Insert");
 protected static final Nug lDelete = Lug.really("Delete");
 protected static final Nug lResultMap = Lug.really("ResultMap");
 
 
 

  /**
   * ltAND and ltOR are the joiners placed before each WHERE term after the first; every constant
   * carries its own leading and trailing space so text can be appended without extra spacing.
   */
  public static final String ltAND= " AND ";
  public static final String ltOR= " OR ";
  public static final String eq= " = ";
  public static final String gt= " > ";
  public static final String lt= " < ";
  public static final String neq= " <> ";
  
  /**
   * Scratch buffers reused across calls: insertBuf by insertParse, rotundBuf as the statement text
   * of every crt method, valtundBuf for the VALUES part of crtInsert; each user resets the length
   * to zero before writing.
   */
  private StringBuffer insertBuf = new StringBuffer();
  private StringBuffer rotundBuf = new StringBuffer();
  private StringBuffer valtundBuf = new StringBuffer();
  /**
   * sdf is set to null and rebuilt before each date or time parse because its pattern depends on
   * the class and the value; csdf is created once and re-patterned with applyPattern; gc is
   * created on first use and reset with setTime.
   */
  private SimpleDateFormat sdf;
  private SimpleDateFormat csdf;
  private GregorianCalendar gc;
  /**
   * statement holds the finished Sql node; getStatement builds it on demand, and crtQuery,
   * crtDelete and crtInsert set it back to null before rebuilding.
   */
  private Nug statement;
  /**
   * mapset is a maps node with one child per table, crit a Criteria node whose children are
   * conjunction nodes holding comparison nodes with the field beneath, order an Orderby list; each
   * is created by its first add and set back to null when its last child is deleted.
   */
  private Nug mapset;
  private Nug crit;
  /**
   * resultset lists the fields to select, or for insert and update the field values whose labels
   * name map fields; crtQuery fills it from the maps when it is null and splat is false.
   */
  private Nug resultset;
  private Nug act;
  private Nug order;
  /**
   * transset is rebuilt by every crtQuery: the resolved map fields of the resultset, or on a
   * wildcard select a copy of all top-level map columns.
   */
  private Nug transset;
  /**
   * member, when set, is appended after an underscore to each table name in a query's FROM list
   * and an insert's INTO list, e.g. T1 with member M gives T1_M; delete and update write plain
   * names.
   */
  private Nug member;
  /**
   * resultMap receives each field selected by handleSelect, or every flattened map field on a
   * wildcard select; crtQuery keeps it across calls unless another is passed in.
   */
  private Nug resultMap;
  private boolean distinct;
  /**
   * splat true stops crtQuery from deriving a resultset out of the maps' translated fields.
   */
  private boolean splat;
  private String compareOp = "";   // comparison operator last used by whereMe
  /**
   * in is a nested statement read only by dispdiagnose and checkInit; the IN subqueries inside the
   * criteria are separate Squirrel objects carried by the criterion nodes.
   */
  private Squirrel in;
  /**
   * factMap loads each map named through addMap, and reloads the whole mapset at the start of
   * every crt method.
   */
  private FactMap factMap = new FactMap();

  /**
   * Shared pool of Squirrel instances: getInst takes one and release clears it and puts it back.
   */
  private static InstFact instFact = new InstFact("com.branerix.xmg.runtime.Squirrel");


  /**
   * clear runs before the instance goes back, so the next getInst caller never sees this
   * statement's maps, criteria or text.
   */
  public void release() {                   // Stuff an instance back in the instance factory
    clear();
    instFact.addObjList(this);
  }
  public static InstFact getInstFact() {return instFact;}           // static instFact accessor
  public static Squirrel getInst(){                                 // static Squirrel instFactor
    return (Squirrel) instFact.getInst();
  }



 /*  Methods Contructors and accessors
 */
 public void clear(){   // set pointers to null, clear StringBuffer not delete
   // Fields set to null here are recreated lazily by the add methods; buffers are emptied with
   // setLength(0) so their capacity is kept; sdf, csdf and gc survive, as each is reset before its
   // next use, and factMap is kept as it is.
   resultset = null;
   crit = null;
   mapset = null;
   statement = null;
   resultMap = null;
   member = null;
   transset = null;
   order = null;
   act = null;
   distinct = false;
   splat = false;
   compareOp = "";
   in = null;
   insertBuf.setLength(0);
   valtundBuf.setLength(0);
   rotundBuf.setLength(0);
 }

  public Nug getResultSet() {
    return resultset;
  }
  public void setResultSet(Nug x){resultset = x;}
  public void setMember(Nug x){member = x;}
  public Nug getMember(){return member;}
  public void setDistinct(boolean x){distinct = x;}
  public boolean getDistinct(){return distinct;}
  public boolean getSplat(){return splat;}
  public void setSplat(boolean x){splat = x;}
  public Nug getCriteria(){return crit;}
  public Nug getResultMap(){return resultMap;}


 /*  Method dispdiagnose
  *  Method is for debugging only.
  */
 void dispdiagnose(){
	// Dumps each non-null part through diagnose, and recurses into the nested in statement.
	if (mapset != null) {
		mapset.diagnose("mapset");
	}
	if (crit != null) {
		crit.diagnose("crit");
	}
	if (resultset != null) {
	  resultset.diagnose("resultset");
	}
	if (act != null) {
	  act.diagnose("act");
	}
	if (order != null) {
		order.diagnose("order");
	}
	if (in != null) {
		in.dispdiagnose();
	}
	if (transset != null) {
		transset.diagnose("Transset");
	}
 }

  public Nug getResultset(){
    return resultset;
  }

  public Nug getTransset(){
    return transset;
  }

  /**
   * Stores SQL written by the caller and derives act from its keywords, so getStatement then
   * returns this text instead of building one; returns the derived label or null.
   */
  public Nug setStatement(Nug x){
    statement = x;
    return updActionFromStatement();
  }

  /**
   * Builds the statement lazily from act only while none is stored; e.g. with act labelled Query
   * and no statement, crtQuery(null) runs and its result is returned again on later calls until
   * clear, setStatement or a rebuild replaces it.
   */
  public Nug getStatement(){
    if (statement == null
         &&
        act != null){
      if (act.eLabel() == lQuery)          crtQuery(null);
      else      
      if (act.eLabel() == lUpdate)         crtUpdate();
      else      
      if (act.eLabel() == lInsert)         crtInsert();
      else      
      if (act.eLabel() == lDelete)         crtDelete();
    }
    return statement;
 }


  /*
  getMapsFromStatement
  parses the map names from the FROM, UPDATE or INTO clause of the statement
  and adds them to the mapset.
  */
  public Nug getMapsFromStatement(){
    // Picks the word after which table names start: FROM normally, but UPDATE, or failing that
    // INTO, when FROM is missing or an INTO comes before it. Searches run on an upper-case copy
    // while names are cut from the original text, so they keep their case. E.g. INSERT INTO T1 (A)
    // VALUES (1) has no FROM or UPDATE, so INTO at index 7 is used, names start at 12 and T1 is
    // added. Without any of the three words the maps come back unchanged.
    String sIndex = "FROM";
    String sWhere = "WHERE";
    int bint;
    int cint;
    int strt;
    int len;
    int where;
    int into;
    int  com = 0;
    int fromIndex;  
    String updStr = statement.eS().toUpperCase();
    fromIndex = updStr.indexOf(sIndex);
    into = updStr.indexOf("INTO");
    where = updStr.indexOf(sWhere);
    if (
        fromIndex < 0
        ||
        (into > 0 && into < fromIndex)
       ){
       sIndex = "UPDATE";
       fromIndex = updStr.indexOf(sIndex);
       if (fromIndex < 0){
         sIndex = "INTO";
         fromIndex = updStr.indexOf(sIndex);
       }
    }
    else    
    if (where > 0){
      // With a WHERE after FROM, getFromIndex moves to the last FROM before the WHERE, so a FROM
      // inside a subquery in the select list is passed over.
      strt = fromIndex + sIndex.length();
      if (fromIndex < where){
        fromIndex = getFromIndex( updStr,   strt,   fromIndex,   where);
      }
    }
    if (fromIndex > -1){
      // Skips whitespace after the keyword, then cuts one name per pass up to the next whitespace
      // and adds it through addMap. In FROM T1 , T2 WHERE the comma sets com so T2 is read next,
      // while the W of WHERE ends the scan with com still 0.
      bint = fromIndex + sIndex.length();
      len = updStr.length();
      // Parse elements split by spaces and commas.
      while(bint < len
            &&
            ( Character.isSpaceChar(statement.eS().charAt(bint))
              ||
              Character.isWhitespace(statement.eS().charAt(bint))
            )
          ){
            bint++;
      }
      do{
        cint = bint + 1;
        while(cint < len
              &&
              !Character.isSpaceChar(statement.eS().charAt(cint))
              &&
              !Character.isWhitespace(statement.eS().charAt(cint))
              ){
          cint++;
        }
        // com is reset for each name; only a comma seen while stepping to the next letter or digit
        // keeps the do-while going.
        com = 0;
        String map = statement.eS().substring(bint,cint);
        addMap(Lug.really(map));
        bint = cint + 1;
        while(bint < len
              &&
              !Character.isLetterOrDigit(statement.eS().charAt(bint))
              ){ // loop to prepare for next elem
          if (statement.eS().charAt(bint) == ','){
            com = 1;
          }
          bint++;
        }
      }
      while(com == 1);
    }
    return getMaps();
  }

  /**
   * Scans from strt up to where for the letters FROM starting one position further on, keeping the
   * last hit; e.g. for SELECT (SELECT X FROM A) FROM B WHERE it returns the index of the second
   * FROM. Returns fromI when no hit is found, and expects the upper-cased text.
   */
  public int getFromIndex(String updStr, int strt, int fromI, int where)
    {
      int fromIndex = fromI;
                      while(strt < where){
                      if (updStr.charAt(strt + 1) == 'F'
                          &&
                          updStr.charAt(strt + 2) == 'R'
                          &&
                          updStr.charAt(strt + 3) == 'O'
                          &&
                          updStr.charAt(strt + 4) == 'M'
                    ){
                        fromIndex = strt+1;
                        strt += 4;
                        continue;
                      }
                      strt++;
                }
     return fromIndex;
    }  


  /**
   * Loads the map through factMap and files the loaded node, not the argument, under mapset with
   * replHead; returns null when theMap is null or the load yields nothing, and mapset is then left
   * as it was.
   */
  public Nug addMap(Nug theMap){
    if (theMap == null) return null;
    Nug gotcha = null;
    if (theMap != null){
      gotcha = factMap.factLoadMap(theMap);
      if (gotcha != null){
        if (mapset == null)mapset = new Nug(0,lmaps);
        mapset.replHead(gotcha);
      }
    }
    return gotcha;
  }

  /**
   * Removes theMap from mapset and drops mapset once it has no head, so every crt method then
   * returns null; returns null when either is null.
   */
  public Nug delMap(Nug theMap){
    if (theMap != null && mapset != null){
      mapset.delL(theMap);
      Nug it = mapset.getHead();
      if (it == null) mapset = null;
    }
    else  theMap = null;
    return theMap;
  }


  public Nug getMaps(){
    return mapset;
  }

  public Nug getAction(){
    return act;
  }

  /**
   * Replaces any previous action: act is a new node made from the action's eS with the action as
   * label, and that label is what getStatement tests and what crtDelete, crtInsert and crtUpdate
   * write as the SQL verb. Null is ignored.
   */
  public Nug addAction(Nug action){
    if (action == null) return null;
    act = new Nug(action.eS(), action);
    return action;
  }

  public Nug delAction(){
    Nug theMap = act;
    act = null;
    return theMap;
  }

  /**
   * Order fields are only resolved against the maps when crtQuery runs; ones not found are left
   * out of ORDER BY.
   */
  public Nug addOrderBy(Nug action){
    if (action != null){
      if (order == null){
        order = new Nug(0,lorderBy);
      }
      order.replL(action);
    }
    return action;
  }

  public Nug delOrderBy(Nug theMap){
    if (theMap != null
         &&
        order != null){
      order.delL(theMap);
      Nug it = order.getHead();
      if (it == null) order = null;
    }
    return theMap;
  }

  /**
   * Adds a new node made from theMap's eS and labelled theMap, not theMap itself, and returns it
   * so a value can be hung beneath, as addResultset(Nug, Nug) does.
   */
  public Nug addResultsetLabel(Nug theMap){
    Nug result = null;
    if (theMap != null){
      if (resultset == null){
        resultset = new Nug(0,lresultset);
      }
      result = new Nug(theMap.eS(), theMap);
      resultset.replL(result);
    }
    return result;
  }


  /**
   * With x null the map field itself is listed; otherwise a new node holding x and labelled by the
   * field, which insert and update later resolve by that label.
   */
  public Nug addResultset(Nug theMap, String x) {
    Nug result = null;
    if (theMap != null){
      if (resultset == null){
        resultset = new Nug(0,lresultset);
      }
      if (x == null) result = theMap;
      else
      result = new Nug(x, theMap);
      
      resultset.replL(result);
    }
    return result;
  }

  /* adds the column itself to the resultset; always returns null
  */
  public Nug addResultset(Nug theCol) {
    Nug result = null;
    if (theCol != null){
      if (resultset == null){
        resultset = new Nug(0,lresultset);
      }
      resultset.replL(theCol);
    }
    return result;
  }

  /**
   * value goes under the new labelled node through replL; returns null when theMap is null.
   */
  public Nug addResultset(Nug theMap, Nug value) {
    Nug result = addResultsetLabel(theMap);
    if (result != null) {
    	result.replL(value);
    }
    return result;
  }



  /**
   * Drops resultset once it has no head, which lets crtQuery derive fields from the maps again;
   * returns null when nothing could be removed.
   */
  public Nug delResultset(Nug theMap){
    if (theMap != null && resultset != null){
      resultset.delL(theMap);
      Nug it = resultset.getHead();
      if (it == null) resultset = null;
    }
    else theMap = null;
    return theMap;
  }

  /**
   * The addCriteria overloads differ only in the comparison label (lequal, lgreaterThan,
   * lnotEqual, llessThan) and in how the field is given; a null conj means And.
   */
  public Nug addCriteriaEQ(Nug theMap, Nug value,
                                   Nug conj) {
    return addCriteria(   theMap,  value,  lequal,  conj);
  }

  /**
   * Files x itself as the field under an Equal node, so x must carry both the field label and the
   * value; null adds nothing.
   */
  public Nug addCriteriaEQ(Nug x) {
    if (x == null) return null;
    return addCriteria(  x, null,  lequal,  null);
  }

/* Convenience method used to save creating a field
 */
  public Nug addCriteriaEQ(Nug theMap, String value) {
    // Wraps value in a node labelled theMap, e.g. addCriteriaEQ(custNo, "42") files a node made
    // from 42 and labelled custNo, which whereMe later writes as the resolved column compared to
    // '42' when that column's type is quoted.
    return addCriteria(   new Nug(value, theMap),
                          null,
                          lequal,
                          null);
  }

  public Nug addCriteriaEQ(Nug theMap, String value,
                                   Nug conj) {
    return addCriteria(   new Nug(value, theMap),
                          null,
                          lequal,
                          conj
                          );
  }

  /**
   * Removes the whole conjunction node holding the Equal match; see delCriteria.
   */
  public Nug delCriteriaEQ(Nug themap,Nug conj){
    return delCriteria(  themap,  lequal,  conj);
   }

  /**
   * Greater-than forms mirror the Equal ones; whereMe renders their label as " > ".
   */
  public Nug addCriteriaGT(Nug theMap,Nug value,Nug conj)
   {
    return addCriteria(   theMap,  value,
                          lgreaterThan,
                          conj);
   }

   public Nug addCriteriaGT(Nug theMap,String value){
     return addCriteria(  new Nug(value, theMap),
                         null,
                         lgreaterThan,
                         null
                         );
   }

  public Nug addCriteriaGT(Nug theMap, String value,
                                   Nug conj) {
    return addCriteria(   new Nug(value, theMap),
                          null,
                          lgreaterThan,
                          conj
                          );
  }

   public Nug delCriteriaGT(Nug themap,Nug conj){
     return delCriteria(  themap,  lgreaterThan,  conj);
   }

   /**
    * Not-equal forms; whereMe renders their label as " <> ".
    */
   public Nug addCriteriaNEQ(Nug theMap,Nug value,
                                     Nug conj) {
     return addCriteria(   theMap,  value,  lnotEqual,  conj);
   }

  public Nug addCriteriaNEQ(Nug theMap, String value) {
    return addCriteria(   new Nug(value, theMap),
                          null,
                          lnotEqual,
                          null
                          );
  }

  public Nug addCriteriaNEQ(Nug theMap, String value,
                                    Nug conj) {
    return addCriteria(   new Nug(value, theMap),
                          null,
                          lnotEqual,
                          conj
                          );
  }

   public Nug delCriteriaNEQ(Nug themap,Nug conj){
     return delCriteria(  themap,  lnotEqual,  conj);
   }

   /**
    * Less-than forms; whereMe renders their label as " < ".
    */
   public Nug addCriteriaLT(Nug theMap,Nug value,
                                    Nug conj) {
     return addCriteria(   theMap,  value,  llessThan,  conj);
   }

  public Nug addCriteriaLT(Nug theMap, String value) {
    return addCriteria(   new Nug(value, theMap),
                          null,
                          llessThan,
                          null
                          );
  }

  public Nug addCriteriaLT(Nug theMap, String value,
                                   Nug conj) {
    return addCriteria(   new Nug(value, theMap),
                          null,
                          llessThan,
                          conj
                          );
  }

   public Nug delCriteriaLT(Nug themap,Nug conj){
     return delCriteria(  themap,  llessThan,  conj);
   }

   /**
    * Builds Criteria, then a conjunction node, then a comparison node, then the field. With a
    * value, the field is a new node labelled theMap holding the value; without one, theMap itself.
    * Each call appends its own conjunction node, so criteria keep the order they were added in and
    * each brings its own AND or OR joiner. When findCriteria already finds theMap under the same
    * comparison and conjunction, nothing is added and theMap is returned.
    */
   public Nug addCriteria(Nug theMap,
                                  Nug value,
                                  Nug what,
                                  Nug conj) {
    Nug theKey = null;
    Nug conjunt = null;
    if (conj == null) conj = land;
    if ((conjunt = findCriteria(  theMap,  what,  conj)) != null) return theMap;
    if (theMap != null) {
      if (crit == null) crit = new Nug(0,lcriteria);
      conjunt = new Nug(conj.eS(), conj);
      crit.insTail(conjunt);
      Nug eq = new Nug(0,what);
      conjunt.insTail(eq);
      if (value != null) {
        theKey = new Nug("", theMap);
        theKey.replL(value);
        eq.replL(theKey);
      }
      else {
        eq.replL(theMap);
        theKey = theMap;
      }
    }
    return theKey;
  }

  
  /* addCritCl(field class, what, conj)
   * Used to add a field from another class to a WHERE CLAUSE
   */

   
  public Nug addCritCl(Nug theMap,Nug what,
                               Nug conj) {
    // Same layout as addCriteria without a value, but the comparison holds a clone of theMap, so
    // the criterion node is a separate object from the caller's.
    Nug theKey = null;
    Nug conjunt = null;
    if (conj == null) conj = land;
    if ((conjunt = findCriteria(  theMap,  what,  conj)) != null)  return theMap;
    if (theMap != null) {
      if (crit == null)   crit = new Nug(0, lcriteria);
      conjunt = new Nug(conj.eS(), conj);
      crit.insTail(conjunt);
      Nug eq = new Nug(0, what);
      conjunt.insTail(eq);

      theKey = (Nug) theMap.clone();
      eq.replL(theKey);
    }
    return theKey;
  }

  

  /**
   * Walks the conjunction nodes in order, looks only at those labelled conj (And by default),
   * takes the node labelled what in each and asks it for field; the first hit is returned. A null
   * crit or what gives null without scanning.
   */
  public Nug findCriteria(Nug field, Nug what,
                                  Nug conj) {
    Nug keyField = null;
    Nug conjunt = null;
    NugCur nccrit = NugCur.getInst();
    if (conj == null) conj = land;
    if (crit != null && what != null) {
      nccrit.setColl(crit);
      while (keyField == null && (conjunt = nccrit.getNext()) != null) {
        if (conjunt.eLabel() == conj) {
          Nug eq;
          if ( (eq = conjunt.getL(what)) != null) {
            keyField = eq.getL(field);
          }
        }
      }
    }
    nccrit.release();
    return keyField;
  }

  public Nug delCriteria(Nug theMap,Nug what,
                                 Nug conj) {
    // Finds the match as findCriteria does, then deletes the whole conjunction node that holds it;
    // as addCriteria gives each criterion its own conjunction, that removes one criterion. crit
    // goes back to null when emptied, so crtQuery writes no WHERE.
    Nug keyField = null;
    Nug conjunt = null;
    NugCur nccrit = NugCur.getInst();
    if (conj == null) conj = land;
    if (crit != null && what != null) {
      nccrit.setColl(crit);
      while (keyField == null && (conjunt = nccrit.getNext()) != null) {
        if (conjunt.eLabel() == conj) {
          Nug eq;
          if ( (eq = conjunt.getL(what)) != null) {
            if ( (keyField = eq.getL(theMap)) != null) {
              crit.delL(conjunt);
              Nug it = crit.getHead();
              if (it == null) {
                crit = null;
              }
            }
          }
        }
      }
    }
    nccrit.release();
    return keyField;
  }

  /**
   * Replaces the nested statement; null keeps the current one.
   */
  public Squirrel addIn(Squirrel action){
    if (action != null){
      in = action;
    }
    return action;
  }

  public Squirrel delIn(){
    Squirrel theMap = in;
    in = null;
    return theMap;
  }

  /*
   * The SELECT side of crtQuery
   * recurses through cNug & iNug and inserts field into
    SELECT
      ?????
    FROM
   */
  public boolean handleSelect(Nug cNug,
                              Nug iNug,
                              Nug maps,
                              StringBuffer rotund,
                              Nug theCnt,
                              NugCur inSelect) {

    // Resolves cNug in the maps unless iNug is given, then takes one of three paths: an Associate
    // node recurses into each associated field; a field whose Class is datatype recurses into its
    // parts instead of selecting itself; any other field is written once. theCnt is a Nug used as
    // a counter shared through the recursion, so only the very first field written gets SELECT
    // (and DISTINCT) and each later one a comma.
    Nug dataType = null;
    NugCur ncINug = NugCur.getInst();
    boolean rCode = false;
    NugCur ncmaps = NugCur.getInst(maps);
    if (iNug != null
          ||
        (iNug = mapsSearch(cNug , whatMapSet(cNug,ncmaps))) != null) {
      dataType = iNug.getL(lclass);
      if (iNug.eLabel() == lassociate) {
        ncINug.setColl(iNug);
        Nug iKid;
        while ( (iKid = ncINug.getNext()) != null) {
          Nug iAsscKid;
          if ((iAsscKid = mapsSearch(iKid, whatMapSet(iKid, ncmaps))) != null) {
            rCode = handleSelect(iKid, iAsscKid, maps, rotund, theCnt, inSelect);
          }
        }
      }
      else {
        if (dataType != null && dataType.eS().equalsIgnoreCase("datatype")) {
          ncINug.setColl(iNug);
          Nug iKid;
          while ( (iKid = ncINug.getNext()) != null) {
            if (iKid.eLabel() != lclass) {
              rCode = handleSelect(cNug, iKid, maps, rotund, theCnt, inSelect);
            }
          }
        }
        else {
          // UseSearch on inSelect skips a field already selected with the same label, Index and
          // Useage; crtQuery passes the resultMap cursor here, so each selected field is also
          // recorded in resultMap. E.g. fields with eS A (prefix T1) and then B give SELECT T1.A,
          // B.
          Nug inSelectAlready = null;
          if ( (inSelectAlready = UseSearch(iNug, inSelect)) == null) {
            if (theCnt.eI() == 0) {
              rotund.append("SELECT ");
              if (getDistinct()) rotund.append("DISTINCT ");
            }
            else rotund.append(", ");
            rotund.append(getPrefix(iNug));
            rotund.append(iNug.eS());
            theCnt.aI(theCnt.eI() + 1);
            inSelect.insTail(iNug);
            rCode = true;

            // also select the fields of a field that has a class
            
             if (dataType != null) {
                    ncINug.setColl(iNug);
                    Nug iKid;
                    while ( (iKid = ncINug.getNext()) != null) {
                      if (iKid.eLabel() != lclass) {
                        rCode = handleSelect(cNug, iKid, maps, rotund, theCnt,
                        inSelect);
                      }
                    }
                  }

            
          }
        }
      }
    }
    ncmaps.release();
    ncINug.release();
    // rCode holds the result of the last call made on this path, recursive ones included.
    return rCode;
  }

  /* Used by the select, insert and update builders
  */
  public Nug UseSearch(Nug thisField, NugCur nc) {
    // Looks for thisField's label among the entries of nc only, with no descent, matching Index
    // and Useage when thisField has them; used to spot fields already selected, inserted or
    // updated.
    Nug thisLabel = thisField.eLabel();
    return mapLevelSearch(  thisLabel,
                          nc,
                          thisField.getIA(lindex),
                          thisField.getIA(luseage),
                          false
                          );
  }


  /*
   * mapsSearch looks the field up in littleMaps, comparing index and useage.
   * A found field without a prefix gets the name of the current map as prefix.
   */
  public Nug mapsSearch(Nug thisField,
                                Nug littleMaps) {
    // Searches littleMaps, and one level at a time its elements, for thisField's label with
    // matching Index and Useage. A found field lacking a Prefix gets one named after the element
    // the cursor stopped on, which is the containing map when the match came from the nested pass,
    // stored through getInstaTellMe(); getPrefix writes a prefix and a dot before the column.
    Nug iNug = null;
    Nug thisLabel = thisField.eLabel();
    NugCur ncnick = NugCur.getInst();
    NugCur nc = NugCur.getInst(littleMaps);
    if ( (iNug = mapLevelSearch(  thisLabel,
                                nc,
                                thisField.getIA(lindex),
                                thisField.getIA(luseage),
                                true
                                )) != null) {
      Nug prefix;
      if ( (prefix = iNug.getIA(lprefix)) == null) {
        Nug cmap;
        if ( (cmap = nc.getCur()) != null) {

           ncnick.setColl(iNug.getInstaTellMe());
          ncnick.insTail(new Nug(cmap.eLabel().eS(), lprefix));
        }
      }

    }
    ncnick.release();
    nc.release();
    return iNug;
  }

/*  Searches the level for a field with the label, matching index and useage
 *   when given; optionally recurses into the elements of the level.
 */
  public Nug mapLevelSearch(Nug thisLabel,
                                    NugCur ncLevel,
                                    Nug labelInd,
                                    Nug labelUse,
                                    boolean recurse) {
    // First pass: the first entry with the label that passes the Index check (same eI) and the
    // Useage check (same eS in any case) is returned; a check is skipped when labelInd or labelUse
    // is null, while a given one fails on an entry lacking it. Second pass, only with recurse:
    // each entry is searched as a level, depth first, so a match on this level always beats a
    // deeper one.
    Nug iInd;
    Nug iUse;
    Nug iNug = null;
    NugCur nccElem = NugCur.getInst();
    Nug cElem;
    ncLevel.clear();
    while ( (iNug = ncLevel.getNext()) != null) {
        if (iNug.eLabel() == thisLabel) {
        if (labelInd != null
            &&
            ((iInd = iNug.getIA(lindex)) == null 
              || iInd.eI() != labelInd.eI())
              ) {
          iNug = null;
        }
        if (labelUse != null
            && iNug != null
            &&
            (
            ( (iUse = iNug.getIA(luseage)) == null) 
             ||
             !iUse.eS().equalsIgnoreCase(labelUse.eS()))) {
          iNug = null;
        }
         if  (iNug != null) return iNug;
      }
    }
    if (recurse) {
      // Search the elements of this level if nothing found
      ncLevel.clear();
      while (iNug == null 
              &&
              (cElem = ncLevel.getNext()) != null) {
        nccElem.setColl(cElem);
        iNug = mapLevelSearch(thisLabel, nccElem, labelInd, labelUse, recurse); 
      }
    }
    nccElem.release();
    return iNug;
  }

  private Nug oldmapLevelSearch(Nug thisLabel,
                                        NugCur ncLevel,
                                        Nug labelInd,
                                        Nug labelUse) {
      Nug iInd;
      Nug iUse;
        Nug iNug = null;
        NugCur mc = NugCur.getInst();
        NugCur nccElem = NugCur.getInst();
        Nug cElem;
        ncLevel.clear();
        while (iNug == null && (cElem = ncLevel.getNext()) != null) {
          mc.setColl(cElem);
          if ( (iNug = mc.getL(thisLabel)) != null) {
            if (labelInd != null) {
              if ( (iInd = iNug.getIA(lindex)) == null
                || iInd.eI() != labelInd.eI()) {
                iNug = null;
              }
            }
            if (labelUse != null) {
              if ( (iUse = iNug.getIA(luseage)) != null
                && iUse.eI() == labelUse.eI()) {}
              else iNug = null;
            }
          }
        }
        if (iNug == null) {
          // Search the elements of this level if nothing found
          ncLevel.clear();
          while (iNug == null && (cElem = ncLevel.getNext()) != null) {
            nccElem.setColl(cElem);
              iNug = mapLevelSearch(thisLabel, nccElem, labelInd, labelUse, true);

          }
        }
        nccElem.release();
        mc.release();
        return iNug;
      }


   /**
    * Fills resultFlatArea with every column of every map, descending into columns that have a
    * Class child; crtQuery uses it to fill resultMap on a wildcard select.
    */
   public Nug insertFlatmaps(Nug resultFlatArea, Nug maps) {
      NugCur ncmaps = NugCur.getInst(maps);
      NugCur nccm = NugCur.getInst();
      Nug cMap;
      while ( (cMap = ncmaps.getNext()) != null) {
        nccm.setColl(cMap);
        insertFlatMap(resultFlatArea, nccm);
      }
      ncmaps.release(); nccm.release();
      return resultFlatArea;
   }
   /**
    * Class nodes are not copied, but a column with a Class child is copied and then its own
    * children are walked, so such a column contributes itself followed by its parts.
    */
   public Nug insertFlatMap(Nug resultFlatArea,NugCur ncmap){
     Nug ccol;
     NugCur nccc = NugCur.getInst();
     ncmap.clear();
     while ( (ccol = ncmap.getNext()) != null) {
       if (ccol.eLabel() != lclass){
         resultFlatArea.insTail(ccol);
       }
      nccc.setColl(ccol);
      if (nccc.getL(lclass) != null){
        insertFlatMap( resultFlatArea,nccc);
      }
     }
     nccc.release();
       return resultFlatArea;
   }
/*
    insertmaps
 */
  public Nug insertmaps(Nug resultArea, Nug maps) {
    // Copies only the top-level entries of each map, Class nodes included, without descent;
    // crtQuery uses it to make transset on a wildcard select.
    Nug ccol;
    NugCur ncmaps = NugCur.getInst(maps);
    NugCur nccm = NugCur.getInst();
    Nug cMap;
    
      while ( (cMap = ncmaps.getNext()) != null) {
        nccm.setColl(cMap);
        while ( (ccol = nccm.getNext()) != null) {
          resultArea.insTail(ccol);
        }
      }
    ncmaps.release(); nccm.release();
    return resultArea;
  }

  /*
   *  stringMaps
   *  returns strings of maps and members for FROM statment.
   */
  public String stringMaps(Nug maps){
    // Joins the map label names for the FROM clause with a leading space, e.g. maps T1 and T2 with
    // member M give " T1_M, T2_M"; no maps gives null, which crtQuery treats as failure.
    Nug cMap;
    String result = null;
    NugCur nc = NugCur.getInst(maps);
    while ( (cMap = nc.getNext()) != null) {
      if (result == null) {result = " ";}
      else result = result + ", ";
      result = result + cMap.eLabel().eS();
      if (member != null){
        result = result + "_" + member.eS();
      }
    }
    nc.release();
    return result;
  }

  public StringBuffer whereMe(int cnt,
                              StringBuffer rotund,
                              Nug iNug,
                              Nug keyField,
                              Nug equ,
                              String where,
                              String and,
                              NugCur ncmapset,
                              String paran){

      // Appends one WHERE term: where for the first term (cnt 0) and the joiner after it, then the
      // pending parentheses in paran, then column, operator and operand. compareOp comes from
      // equ's label, with " = " for Equal and any other label. A keyField not labelled Field is a
      // literal, quoted when the column has no DbType or one of the listed codes and written from
      // eNs() otherwise; a Field keyField names another column.
      compareOp = " = ";
      NugCur ncTellMe = NugCur.getInst();
      if (equ.eLabel() == llessThan) compareOp = " < ";
      else
      if (equ.eLabel() == lgreaterThan) compareOp = " > ";
      else
      if (equ.eLabel() == lnotEqual) compareOp = " <> ";
      if (cnt > 0) rotund.append(and);
      else rotund.append(where);
      rotund.append(paran);
      if (keyField.eLabel() != lfield) {
        ncTellMe.setColl(iNug.getTellMe());
        Nug cType = ncTellMe.getL(ldbtype);
        // Example: a column with eS CUSNO and prefix T1, literal A'B and cnt 0 give " WHERE
        // T1.CUSNO = 'A''B' ", as insertParse doubles the quote and with length -1 cuts nothing.
        if (cType == null
             || cType.eI() == 1
             || cType.eI() == 12
             || cType.eI() == -2 || cType.eI() == 93
             || cType.eI() == -3
             || cType.eI() == -1
             || cType.eI() == 91
             ){
          rotund.append(getPrefix(iNug));
          // insertParse with -1 adds no padding, so without this swap an empty value would be
          // compared against ''.
          String chkStr = keyField.eS().equals("") ? " " : keyField.eS(); // an empty value is quoted as a single space
          rotund.append(iNug.eS() + compareOp + "'" + insertParse(chkStr,-1) + "' ");
        }
        else {
          rotund.append(getPrefix(iNug));
          rotund.append(iNug.eNs() + compareOp + keyField.eNs());
        }
      }
      else{
        // The Field value's eS is turned into a label, and the column it names is searched in the
        // maps whatMapSet picks for keyField, giving a column-to-column term such as T1.A = T2.B.
        Nug fieldLabel = Lug.really(keyField.eS());
        Nug fieldConv;
        if ((fieldConv = mapsSearch(new Nug(0,fieldLabel),whatMapSet(keyField,ncmapset)))!= null){
          rotund.append(getPrefix(iNug));
          rotund.append(iNug.eS() + compareOp + getPrefix(fieldConv) + fieldConv.eS());
        }
      }
      ncTellMe.release();
      return rotund;
    }

    /* whatMapSet
     * filters the maps apropriate for the conditions;
     * linkage between conditions and maps is local passed
     * in keyField from parent where as global is in the Squirrel instance;
     */
    Nug whatMapSet(Nug keyField,NugCur ncmapset){
      // Chooses the maps to search for one field: when it carries a maps child whose first entry's
      // label is in mapset, only that map; else when it carries a Dictionary whose eS names a map
      // in mapset, only that one; otherwise all of mapset. A hint naming a map outside mapset
      // falls back to all maps.
      Nug justOne;
      Nug littleMap = null;
      Nug cMap;
      // developers can put maps on field that are not in mapset
      if ((littleMap = keyField.getL(lmaps)) != null
           &&
           (justOne = littleMap.getHead()) != null
           &&
          (cMap = ncmapset.getL(justOne.eLabel())) != null){
            littleMap = new Nug(0, lmaps);
            littleMap.insTail(cMap);
      }
      else
      // developers can put dictionaries on the field that are not in mapset
      if ((littleMap = keyField.getL(ldictionary)) != null
           &&
           (cMap = ncmapset.getL(Lug.really(littleMap.eS()))) != null){
            littleMap = new Nug(0, lmaps);
            littleMap.insTail(cMap);
      }
      else {
          littleMap = ncmapset.getColl();
      }
      return littleMap;
    }

    /*
     crtQuery
     builds a SELECT statement from the maps, the resultset, the criteria
     and the order by.
     if there is no resultset the translated fields of the maps are selected,
     and if none are found all fields are selected.
     */
    public Nug crtQuery(Nug refResultMap) {
      // Builds SELECT, FROM, WHERE and ORDER BY in rotundBuf and keeps the result as statement. No
      // maps returns null before any cursor is taken. A resultMap passed in replaces the kept one;
      // otherwise the kept one is reused or a new one made. mapset is swapped for the node
      // factLoadMassMaps returns, so later calls see the loaded maps.
      statement = null;
      int cnt = 0;
      StringBuffer rotund = rotundBuf;
      rotund.setLength(0);
      String frombund = null;
      Nug theCnt = new Nug(0);
      String andOr = ltAND;
      String addP = "";
      if (mapset == null) return null;

      NugCur nceq = NugCur.getInst();
      NugCur ncMasterCrit = NugCur.getInst();
      NugCur nckeyField = NugCur.getInst();
      NugCur ncmapset = NugCur.getInst();
      NugCur ncTableCri = NugCur.getInst();
      NugCur ncresultmaps = NugCur.getInst();
      NugCur ncMap = null;
      NugCur ncTableCrit = NugCur.getInst();

      transset = new Nug(0, lresultset);
      NugCur nctransset = NugCur.getInst(transset);

      if (refResultMap != null) resultMap = refResultMap;
      else
      if (resultMap == null) resultMap = new Nug("", lResultMap);
      ncresultmaps.setColl(resultMap);

      mapset = factMap.factLoadMassMaps(mapset);
      ncmapset.setColl(mapset);

      //create resultset from the translated fields of the maps.
      if (!getSplat() && resultset == null){
        boolean translatedMap = true;
        Nug cCol;
        Nug cNug = null;
      cnt = 0;
        while (translatedMap && (cNug = ncmapset.getNext()) != null) {
          if (ncMap == null) ncMap = NugCur.getInst(cNug);
          else ncMap.setColl(cNug);
          while (translatedMap && (cCol = ncMap.getNext()) != null) {
            if (cnt == 0
                &&
                cCol.eS().equalsIgnoreCase(cCol.eLabel().eS())){
                    translatedMap = false;
            }
            if (!cCol.eS().equalsIgnoreCase(cCol.eLabel().eS())
                && cCol.eS() != null && cCol.eS().length() > 0){
              addResultset(cCol);
              cnt++;
            }
          }
        }
      }

      Nug cNug;
      if (resultset != null) {
        cNug = resultset.getHead();
        Nug rNug;
        // Each resultset entry is written into the SELECT list by handleSelect and, when it
        // resolves, recorded in transset; an entry that resolves nowhere is skipped.
        while (cNug != null) {
          handleSelect(   cNug,  null,  mapset,  rotund,  theCnt,  ncresultmaps);

          if ( (rNug = mapsSearch(  cNug,  whatMapSet(cNug,ncmapset))) != null) {
            nctransset.insTail(rNug);
          }

          cNug = resultset.getNext();
        }
      }
      //nothing selected means wildcard - still needs Label's
      if (theCnt.eI() == 0) {
        rotund.append("SELECT ");
        if (getDistinct()) rotund.append(" DISTINCT ");
        rotund.append("* ");
        insertFlatmaps(resultMap,mapset);

      transset = new Nug(0, lmaps);
      insertmaps(transset, mapset);

      }

      // FROM lists the map labels through stringMaps, so the member suffix applies here.
      if (  (frombund = stringMaps(mapset))  == null) return null;
       rotund.append(" FROM" + frombund);
      Nug ccrit;
      cnt = 0;
      if (crit != null) {
        ncTableCrit.setColl(crit);
        // Each conjunction node sets the joiner for its own terms: Or, compared by eS in any case,
        // gives OR and anything else AND. cnt counts terms over all conjunctions, so only the
        // first term gets WHERE; e.g. And[Equal a] then Or[Equal c] give WHERE a ... OR c ....
        while ( (ccrit = ncTableCrit.getNext()) != null) {
        if (ccrit.eS().equalsIgnoreCase(lor.eS())){
          andOr = ltOR;
        }
        else andOr = ltAND;
        ncMasterCrit.setColl(ccrit);
        Nug eq;
          while ( (eq = ncMasterCrit.getNext()) != null) {
            // Only comparison and In nodes make terms; OpenP and CloseP add ( or ) to addP, which
            // is written in front of the next term and then cleared, and whatever is left goes
            // after the conjunction's terms; other labels are ignored.
            if (eq.eLabel() == lequal
                 || eq.eLabel() == lgreaterThan
                 || eq.eLabel() == lnotEqual
                 || eq.eLabel() == llessThan
                 || eq.eLabel() == lin
                 ) {
              Nug aNug;
              Nug iNug;
              nceq.setColl(eq);
              while ( (aNug = nceq.getNext()) != null) {
                if ((iNug = mapsSearch(  aNug,  whatMapSet(aNug,ncmapset))) != null) {
                  if (eq.eLabel() != lin) {
                     nckeyField.setColl(aNug);
                     Nug keyField = null;

                     // The operand is the entry's Field child when it has one, else the entry
                     // itself, which holds the literal.
                     if ( (keyField = nckeyField.getL(lfield)) == null) {
                       keyField = aNug;
                     }
                     whereMe(  cnt++,  rotund,  iNug , keyField, eq, " WHERE ", andOr, ncmapset, addP);
                     addP = "";
                   }
                   else {
                     // For In the entry carries another Squirrel, whose own query, built in its
                     // own buffer, is wrapped as column in(...); the column is written without
                     // prefix, pending parentheses stay in addP, and a null subquery writes
                     // nothing.
                     Squirrel sqin = (Squirrel) aNug.eO();
                     Nug inRotund;
                     if ((inRotund = sqin.crtQuery(null)) != null ) {
                       rotund.append(" ");
                       if (cnt++ > 0)  rotund.append(andOr);
                       else rotund.append(" WHERE ");
                       rotund.append(iNug.eS() + " in(" + inRotund.eS() + ")");
                     }
                   }
                }
              }
            }
            else
            if (eq.eLabel() == lopenP) {
                    addP=addP+" (" ;
                    continue;
            }else
            if (eq.eLabel() == lcloseP) {
                    addP = addP + ") ";
                    continue;
                  }
          }  //end while
        }
         rotund.append(addP);
      }
      //begin order by
      Nug aNug;
      Nug iNug;
      // ORDER BY lists each order entry that resolves, with its prefix and separated by commas;
      // unresolved entries are dropped.
      if (order != null) {
        cnt = 0;
        nceq.setColl(order);
        while ( (aNug = nceq.getNext()) != null) {
          if ((iNug = mapsSearch(  aNug,  whatMapSet(aNug,ncmapset))) != null) {
            if (cnt > 0) rotund.append(", ");
            else rotund.append(" ORDER BY ");
            cnt++;
            rotund.append(getPrefix(iNug));
            rotund.append(iNug.eS());
          }
        }
      }
    // toString copies the text, so later reuse of rotundBuf does not change the statement.
    if (rotund.length() > 0) statement = new Nug(rotund.toString(),lsql);
        nceq.release();
        ncMasterCrit.release();
        nckeyField.release();
        ncmapset.release();
        ncTableCri.release();
        ncresultmaps.release();
        if (ncMap != null) ncMap.release();
        nctransset.release();
        ncTableCrit.release();
    return statement;
    }

    public String inSQL(Nug iNug, int cnt){
      String lotund = "";
      String inSql = "";
      lotund = lotund + " ";
      if (cnt++ > 0) lotund = lotund + "and ";
      lotund = lotund + iNug.eS() + " in(" +inSql + ")";
      return lotund;
    }

    /* crt delete sql statement
    */
    public Nug crtDelete() {
      // Builds the verb, FROM and the table names, then WHERE, with act's label as the verb, so
      // act must be set; tables get no member suffix. The WHERE part follows crtQuery's rules
      // except that In nodes make no term and the operand is the entry's first child of any label,
      // or the entry itself when it has none. No maps gives null.
      statement = null;
      int cnt = 0;
      StringBuffer rotund = rotundBuf;
      rotund.setLength(0);
      String andOr = ltAND;
      String addP = "";

      NugCur nceq = NugCur.getInst();
      NugCur ncMasterCrit = NugCur.getInst();
      NugCur nckeyField = NugCur.getInst();
      NugCur ncmapset = NugCur.getInst();
      NugCur ncTableCrit = NugCur.getInst();

      if (mapset == null) return null;
      mapset = factMap.factLoadMassMaps(mapset);
      ncmapset.setColl(mapset);

      rotund.append(act.eLabel().eS() + " FROM ");
      cnt = 0;

      Nug iNug;
      while ( (iNug = ncmapset.getNext()) != null) {
      if (cnt++ != 0) rotund.append(", ");
        rotund.append(
            iNug.eLabel().eS());
      }
      Nug ccrit;
      cnt = 0;
      if (crit != null) {
        ncTableCrit.setColl(crit);

      while ( (ccrit = ncTableCrit.getNext()) != null) {
        ncMasterCrit.setColl(ccrit);
        if (ccrit.eS().equalsIgnoreCase(lor.eS())){
          andOr = ltOR;
        }
        else andOr = ltAND;
        Nug eq;
          while ( (eq = ncMasterCrit.getNext()) != null) {
            if (eq.eLabel() == lequal
                 || eq.eLabel() == lgreaterThan
                 || eq.eLabel() == lnotEqual
                 || eq.eLabel() == llessThan
                 ) {
              Nug aNug;
              Nug keyField = null;

              nceq.setColl(eq);
              while ( (aNug = nceq.getNext()) != null) {
                if ((iNug = mapsSearch(  aNug,  whatMapSet(aNug,ncmapset))) != null) {
                       nckeyField.setColl(aNug);
                       if ( (keyField = nckeyField.getNext()) == null) {
                         keyField = aNug;
                       }
                       whereMe(  cnt++,  rotund,  iNug , keyField, eq, " WHERE ", andOr, ncmapset, addP);
                       addP = "";
                }
              }
            }
            else
            if (eq.eLabel() == lopenP) {
                    addP = addP +" (" ;
                    continue;
            }
            else
            if (eq.eLabel()==lcloseP) {
                    addP = addP + ") ";
                    continue;
            }
          }
        }
        rotund.append(addP);
      }
      if (rotund.length() > 0) statement = new Nug(rotund.toString(),lsql);
      nceq.release();
      ncMasterCrit.release();
      nckeyField.release();
      ncmapset.release();
      ncTableCrit.release();
      return statement;
    }

  /* checkInit
   * runs bug.checkInit on the maps of this statement, of its IN statement
   * and of the statements in IN criteria; returns null as soon as one fails.
   */
    public Nug checkInit( SQLBug bug) {
       // A null bug gives null at once; otherwise the result is the last non-null value from
       // bug.checkInit, or null when there were no maps anywhere. Each In entry must carry a
       // Squirrel, as its eO() is cast to one.
       Nug mop;
        Nug cNug;
        Nug r = null;
        if (bug == null) return r;
        NugCur nccrit = NugCur.getInst();
        NugCur ncandOr = NugCur.getInst();
        NugCur nceq = NugCur.getInst();
        if (bug != null) {
            if ( (mop = getMaps()) != null) {
              if ((r = bug.checkInit(mop)) == null) return null;
            }
            if (in != null) {
              if ((mop = in.getMaps()) != null) {
                if ((r = bug.checkInit(mop)) == null) return null;
              }
            }
            if (crit != null) {
              Nug andor;
              nccrit.setColl(crit);
              while ( (andor = nccrit.getNext()) != null) {
                ncandOr.setColl(andor);
                Nug eq;
                while ( (eq = ncandOr.getNext()) != null) {
                  if (eq.eLabel() == lin) {
                    nceq.setColl(eq);
                    while ( (cNug = nceq.getNext()) != null) {
                      Squirrel asq = (Squirrel) cNug.eO();
                      if ( (mop = asq.getMaps()) != null) {
                        if ((r = bug.checkInit(mop)) == null) return null;
                      }
                    }
                  }
                }
              }
            }
        }
        nccrit.release();
        ncandOr.release();
        nceq.release();
        return r;
    }

    /*  crtInsert
     *  builds an INSERT statement from the maps and the resultset.
     */
  public Nug crtInsert() {
    // Builds the verb, INTO, the tables with any member suffix, a column list and VALUES, with
    // act's label as the verb, so act must be set. VALUES is written first into valtundBuf by
    // insertValLp, which adds each map field to insList as its value is written; the column list
    // is then read from insList, so columns follow the value order. No resultset, or no value
    // written, gives null.
    StringBuffer rotund = rotundBuf;
    rotund.setLength(0);
    Nug cnt = new Nug(0);
    statement = null;
    Nug cNug = null;
    Nug insList = new Nug();
    StringBuffer valtund = valtundBuf;
    valtund.setLength(0);

    NugCur ncmapset = NugCur.getInst();
    NugCur ncresultset = NugCur.getInst();
    NugCur ncinsList = NugCur.getInst(insList);

    if (mapset == null)
           return null;
    mapset = factMap.factLoadMassMaps(mapset);
    ncmapset.setColl(mapset);

    if (resultset != null){
      ncresultset.setColl(resultset);
      rotund.append(act.eLabel().eS() + " INTO ");
      cnt.aI(0);
      Nug iNug;
      while( (iNug = ncmapset.getNext()) != null){
        if (cnt.eI() > 0) rotund.append(", ");
          cnt.aI(cnt.eI() +1);
          rotund.append(iNug.eLabel().eS());
        if (member != null) {
          rotund.append("_" + member.eS());
        }
      }
      rotund.append(" ");
      cnt.aI(0);
      valtund.append(" VALUES (");
      insertValLp(  valtund,  cnt,  ncresultset,  ncmapset,  ncinsList);
      valtund.append(")");
      if (cnt.eI() == 0) return null;
      rotund.append(" (");
      cnt.aI(0);
      ncinsList.clear();
      while ( (cNug = ncinsList.getNext()) != null) {
        if (cnt.eI() > 0) rotund.append(", ");
        cnt.aI(cnt.eI() +1);
        // Columns are written by their eS, without prefix.
        rotund.append(cNug.eS());
      }
      rotund.append(")");
      rotund.append(valtund.toString());
      if (rotund != null) statement = new Nug(rotund, lsql);
    }
    ncmapset.release();
    ncresultset.release();
    ncinsList.release();
    return statement;
  }

   /*  insertValLp
    *  A chip off crtInsert.
    */
  StringBuffer insertValLp(StringBuffer rotund,
                           Nug cnt,
                           NugCur ncresultset,
                           NugCur ncmapset,
                           NugCur ncinsList
                           ){
    // For each value: its map field is resolved, skipping values that resolve nowhere; a map field
    // with a Class attribute or child goes to insertClass; a value with no children is written by
    // insertValue. Otherwise its first child is the value, skipped when the map field is already
    // listed, written unquoted as another field's eS when it names one in the maps, else written
    // by insertValue. insertClass and insertAssociates call back here on nested values, sharing
    // cnt and the insert list.
    Nug cNug ;
    Nug aClass;
    Nug fieldValue;
    Nug mapField;
    Nug convField;
    NugCur ncmapFld = NugCur.getInst();

    ncresultset.clear();
      while ( (fieldValue = ncresultset.getNext()) != null) {
        if ((mapField = mapsSearch(fieldValue,whatMapSet(fieldValue,ncmapset)))== null) continue;
        ncmapFld.setColl(mapField);
        if ( (aClass = ncmapFld.getColl().getIA(lclass)) != null
              || (aClass = ncmapFld.getL(lclass)) != null
         ) {
          insertClass(  rotund,
                        cnt,
                        fieldValue,
                        ncmapFld,
                        ncmapset,
                        ncinsList,
                        aClass);
        }
        else {
          cNug = fieldValue.getHead();
          if (cNug == null)
            {
              insertValue(rotund, cnt, fieldValue, ncmapFld, ncinsList);
              continue;
            }
            if (UseSearch(mapField, ncinsList) != null) continue;
            if ((convField = mapsSearch(cNug,whatMapSet(cNug,ncmapset))) != null){
              if (cnt.eI() > 0) rotund.append(", ");
              cnt.aI(cnt.eI() + 1);
              rotund.append(convField.eS());
            }
            else {
              insertValue(  rotund,  cnt,  cNug,  ncmapFld,  ncinsList);
            }
          }
        }
    ncmapFld.release();
    return rotund;
   }


    StringBuffer insertClass(StringBuffer rotund,
                             Nug cnt,
                             Nug fieldValue,
                             NugCur ncmapFld,
                             NugCur ncmapset,
                             NugCur ncinsList,
                             Nug aClass) {
    // Dispatches on the class name: datatype and unknown names recurse into the value's children
    // and then its associates; Quantity and Amount write the value and then its associates;
    // BPCSDate and BPCSTime turn the text into a number or formatted text before insertValue.
    // Dates and times are skipped when their map field is already in the insert list.
    Date date = null;
    Nug time = null;
    Nug assc;
    Nug tclass;
    NugCur ncassc = null;
    NugCur ncfieldValue = NugCur.getInst();

    if (aClass.eS().equalsIgnoreCase(ldatatype.eS())) {
      ncfieldValue.setColl(fieldValue);
      insertValLp(  rotund,  cnt,  ncfieldValue,  ncmapset,  ncinsList);
      insertAssociates(  rotund,  cnt,  fieldValue,  ncmapFld,  ncmapset,  ncinsList);
    }
    else
    if (aClass.eS().equalsIgnoreCase(lBPCSDate.eS())){
      Nug inList = null;
      // don't insert date it bears the stamp of an ancestor field
      if ( (inList = UseSearch(ncmapFld.getColl(), ncinsList)) == null) {
        // Each associated BPCSTime field gets a clone, given fieldValue.eS() through aS and put
        // under the value, so insertAssociates fills the time column from the same input text.
        if ( (assc = ncmapFld.getL(lassociate)) != null) {
          if (ncassc == null)
            ncassc = new NugCur(assc);
          else
            ncassc.setColl(assc);
          while ( (time = ncassc.getNext()) != null) {
            if ( ( (tclass = time.getL(lclass)) != null)
                && tclass.eS().equalsIgnoreCase(lBPCSTime.eS())) {
              Nug fakeTime = (Nug) time.clone();
              fakeTime.aS(fieldValue.eS());
              fieldValue.replL(fakeTime);
              insertAssociates(  rotund,  cnt,  fieldValue,  ncmapFld,  ncmapset,  ncinsList);
            }
          }
        }
        /*
         * Class has "Format" to use in output. (Externally)
         * "ExternalFormat" (used for parsing data input values) optional; if none, will use
         * self-determined one
         */
        Nug format = aClass.getL(lFormat);
        Nug externalFormat = aClass.getL(lExternalFormat);
        sdf = null;  // the parse pattern depends on the class and the value
        if (sdf == null) {
                        // use external format for parsing, but internal format for storing
            if (externalFormat != null)
                sdf = new SimpleDateFormat(externalFormat.eS());
            else {
            // Without ExternalFormat the pattern is taken from the text: yyyy-MM-dd, and when the
            // text is longer than 10 characters a time part joined by 'T' if a T appears after
            // position 0, else by a space; e.g. a 19-character value with T at index 10 is parsed
            // with yyyy-MM-dd'T'HH:mm:ss.
            String ds = fieldValue.eS();
            int dsl = ds.length();
            int indie;
            String t;
            if ((indie = ds.indexOf("T")) > 0) {
                t = "'T'";
                }
            else
                t = "' '";
                        String parsepup = "yyyy-MM-dd";
                        if (dsl > 10) parsepup = parsepup + t + "HH:mm:ss";
                        Lug.buzz("Squirrel", "pattern " + parsepup + " " + ds);
                        sdf = new SimpleDateFormat(parsepup);
            }

        }

        // An unparsable date becomes the current time when a format is given.


          if (fieldValue.eS().indexOf("0000") >= 0) {  // treated as no date
              date = null;
          } else {
            try {
              date = sdf.parse(fieldValue.eS());
              Lug.buzz("Squirrel", date.toString());
            } catch (ParseException pe) {
              if (format != null) {
                date = new Date();
              } else
                date = null;
            }
          }
          Nug fakeVal;
          if (date != null) {
            // Without Format the date becomes a number of year digits then month and day padded to
            // two digits each, e.g. month 3 and day 7 end the number in 0307; with Format it
            // becomes text written by csdf.
            if (format == null) {
              if (gc == null) {
                gc = new GregorianCalendar();
              }
              gc.setTime(date);
              int iy = gc.get(Calendar.YEAR);
              int im = gc.get(Calendar.MONTH) + 1;
              int id = gc.get(Calendar.DATE);
              Lug.buzz("Squirrel", iy + ":" + im + ":" + id);
              String bdate = Integer.toString(iy);
              if (im < 10) {
                bdate = bdate + "0";
              }
              bdate = bdate + im;
              if (id < 10) {
                bdate = bdate + "0";
              }
              bdate = bdate + id;
              Long ll = new Long(bdate);
              long javaTime = ll.longValue();
              fakeVal = new Nug(javaTime,
                  fieldValue.eLabel());
            } else {
              if (csdf == null)
                csdf = new SimpleDateFormat(format.eS());
              else
                csdf.applyPattern(format.eS());
              String cformat = csdf.format(date);
              Lug.buzz("Squirrel", "Date Formated " + cformat);
              fakeVal = new Nug(cformat,
                                        fieldValue.eLabel());
            }
          } else {
            // A missing or unparsable date still writes the column, as 0.
            fakeVal = new Nug(0, fieldValue.eLabel());
          }
          insertValue(rotund, cnt, fakeVal, ncmapFld, ncinsList);
      }
    }
    else
    if (aClass.eS().equalsIgnoreCase(lBPCSTime.eS())) {
      Nug inList = null;
      // don't insert time it bears the stamp of an ancestor field
      if ( (inList = UseSearch(ncmapFld.getColl(), ncinsList)) == null) {
        // A time field writes its associates first, then its own value.
        insertAssociates(  rotund,  cnt,  fieldValue,  ncmapFld,  ncmapset,  ncinsList);
        sdf = null;  // the parse pattern depends on the class and the value
        if (sdf == null) {
          /*
                   * "ExternalFormat" (used for parsing data input values) optional; if none, will use
                   * self-determined one
                   */
                  Nug externalFormat = aClass.getL(lExternalFormat);
                  if (externalFormat != null) {
            sdf = new SimpleDateFormat(externalFormat.eS());
                  } else {
            String ds = fieldValue.eS();
            int dsl = ds.length();
            int indie;
            String t;
            if ((indie = ds.indexOf("T")) > 0) {
              t = "'T'";
            } else
              t = "' '";
            String parsepup = "yyyy-MM-dd";
            if (dsl > 10)
              parsepup = parsepup + t + "HH:mm:ss";
                Lug.buzz("Squirrel", "pattern " + parsepup + " " + ds);
            sdf = new SimpleDateFormat(parsepup);
            }
        }
        // A time that fails to parse stores 0.
        try {
          date = sdf.parse(fieldValue.eS());
        } catch (ParseException pe) {
          date = null;
        }

        Nug fakeVal;
        if (date != null) {
          if (gc == null) {
            gc = new GregorianCalendar();
          }
          gc.setTime(date);
          // Hour, minute and second become one number with minute and second padded but not the
          // hour: 5:06:07 gives 50607, 14:30:00 gives 143000, and text with no time part parses to
          // midnight and gives 0.
          int ih = gc.get(Calendar.HOUR_OF_DAY);
          int im = gc.get(Calendar.MINUTE);
          int is = gc.get(Calendar.SECOND);
          String bdate = Integer.toString(ih);

          if (im < 10)
            bdate = bdate + "0";
          bdate = bdate + im;
          if (is < 10)
            bdate = bdate + "0";
          bdate = bdate + is;
          Long ll = new Long(bdate);
          long javaTime = ll.longValue();
          fakeVal = new Nug(javaTime, fieldValue.eLabel());
        } else {
          fakeVal = new Nug(0, fieldValue.eLabel());
        }
        insertValue(rotund, cnt, fakeVal, ncmapFld, ncinsList);
      }
    }
    else
        if (aClass.eS().equalsIgnoreCase(lquantity.eS())) {

      insertValue(rotund, cnt, fieldValue, ncmapFld, ncinsList);
      insertAssociates(  rotund,  cnt,  fieldValue,  ncmapFld,  ncmapset,  ncinsList);

        } else
        if (aClass.eS().equalsIgnoreCase(lamount.eS())) {

           insertValue(rotund, cnt, fieldValue, ncmapFld, ncinsList);
           insertAssociates(  rotund,  cnt,  fieldValue,  ncmapFld,  ncmapset,  ncinsList);

        }
        else {
      // Any other class name is handled like datatype.
      ncfieldValue.setColl(fieldValue);
      insertValLp(  rotund,  cnt,  ncfieldValue,  ncmapset,  ncinsList);
      insertAssociates(  rotund,  cnt,  fieldValue,  ncmapFld,  ncmapset,  ncinsList);
    }
    if (ncassc != null) ncassc.release();
    ncfieldValue.release();
    return rotund;
   }

/*  Inserts the values of the field value that belong to
 *   the associates of the map field.
 */
  StringBuffer insertAssociates(StringBuffer rotund,
                                Nug cnt,
                                Nug fieldValue,
                                NugCur ncmapFld,
                                NugCur ncmapset,
                                NugCur ncinsList) {
    // Gathers the children of fieldValue whose labels match the map field's Associate entries, in
    // Associate order, and passes them to insertValLp as one list; nothing is written when the map
    // field has no Associate node or no child matches.
    Nug cassc;
    Nug assc;
    Nug chdnVal;
    Nug asscLp = null;
    NugCur ncassc = NugCur.getInst();
    NugCur ncasscLp = NugCur.getInst();
    if ( (assc = ncmapFld.getL(lassociate)) != null) {
      ncassc.setColl(assc);
      while ( (cassc = ncassc.getNext()) != null) {
        if ( (chdnVal = fieldValue.getL(cassc.eLabel())) != null) {
          if (asscLp == null) {
            asscLp = new Nug();
           }
           asscLp.insTail(chdnVal);
        }
      }
      if (asscLp != null) {
        ncasscLp.setColl(asscLp);
        insertValLp(  rotund,  cnt,  new NugCur(asscLp),  ncmapset,  ncinsList);
    }
  }
  ncassc.release();  ncasscLp.release();
    return rotund;
  }

  /* Appends the value of the map field unless the field is already
   * in the insert list; strings are quoted and cut to the field length.
   */
  StringBuffer insertValue(StringBuffer rotund,
                           Nug cnt,
                           Nug cNug,
                           NugCur ncmapFld,
                           NugCur ncinsList) {
    // Writes one value unless UseSearch finds its map field already in the insert list; the map
    // field is added before writing so crtInsert's column list matches. Text-like columns (no
    // DbType, or one of the listed codes) are quoted and cut to Length, using the value's own
    // length and a log line when Length is missing; code 2004 is wrapped as BLOB('...') around
    // eB(); any other code is written unquoted from eNs().
    Nug cType, in, spac;
    Nug mapFld = ncmapFld.getColl();
    int spaceLen;
    if ( (in = UseSearch(mapFld,ncinsList)) == null) {
        ncinsList.insTail(mapFld);
        NugCur ncTellMe = NugCur.getInst();
        ncTellMe.setColl(mapFld.getTellMe());
        if (cnt.eI() > 0) rotund.append(", ");
        cnt.aI(cnt.eI() + 1);
            if ((cType = ncTellMe.getL(ldbtype)) == null
                 || cType.eI() == 1
                 || cType.eI() == 12
                 || cType.eI() == -2 || cType.eI() == 93
                 || cType.eI() == -3
                 || cType.eI() == -1
                 || cType.eI() == 91) {
              if ((spac = ncTellMe.getL(llength)) != null) {
                spaceLen = spac.eI();
              } else {
                spaceLen = cNug.eS().length();
                Lug.buzz("Squirrel No length",cNug.getTellMe(), "Field " + spaceLen);
              }
              rotund.append("'" + insertParse(cNug.eS(),spaceLen) + "' ");
            } else if (cType.eI() == 2004) {
              rotund.append("BLOB('" + cNug.eB() + "')");
            } else {
              rotund.append(cNug.eNs());
            }
          ncTellMe.release();
      }
     return rotund;
   }

    String insertParse(String initCol, int spaceLen) {

      // Cuts initCol to spaceLen when it is longer and spaceLen is not negative, then doubles each
      // single quote. E.g. (O'Neil, 4) keeps O'Ne and returns O''Ne, so the quoted text can exceed
      // spaceLen; an empty result is padded to spaceLen spaces, so ("", 3) gives three spaces
      // while -1 gives an empty string. The result is copied out of the shared insertBuf.
      int l = initCol.length();
      insertBuf.setLength(0);
      String col;
      if (spaceLen >= 0 && l > spaceLen){
        if (spaceLen > -1) {
          col = initCol.substring(0,spaceLen);
          l = spaceLen;
        }
        else col = initCol.substring(0);
        Lug.buzz("Squirrel insertParse","parsing to " + col);
      }
      else col = initCol;

      int i;
      for (i = 0; i < l; i++){
        char c = col.charAt(i);
        if (c == '\''){
          insertBuf.append('\'');
          insertBuf.append(c);
        }
        else insertBuf.append(c);
      }
      if (insertBuf.length() == 0)
        for (i = 0; i < spaceLen; i++)  insertBuf.append(" ");
      return insertBuf.toString();
    }

    String getPrefix(Nug iNug){
      Nug nPfx;
      // Returns the Prefix and a dot, e.g. T1., or an empty string when the field has no Prefix or
      // an empty one.
      StringBuffer prefix = new StringBuffer("");
       if ( (nPfx = iNug.getIA(lprefix)) != null
            &&
            nPfx.eS().length() > 0){
        prefix.append(nPfx.eS());
        prefix.append(".");
      }
        return prefix.toString();
    }

   /*  crtUpdate
    *  builds an UPDATE statement from the maps, the resultset and the criteria.
    */
  public Nug crtUpdate() {
    // Builds the verb, the table names without member suffix, SET and WHERE, with act's label as
    // the verb, so act must be set. SET pairs come from updatevalLp, one per resolved resultset
    // entry. The WHERE part follows crtQuery's rules, In subqueries included, with the operand
    // taken from the entry's head, or the entry itself when it has none.
    StringBuffer rotund = rotundBuf;
    rotund.setLength(0);
    Nug cnt = new Nug(0);
    Nug insList = new Nug();
    String andOr = ltAND;
    String addP = "";

    NugCur ncmapset = NugCur.getInst();
    NugCur ncresultset = NugCur.getInst();
    NugCur ncinsList = NugCur.getInst(insList);
    NugCur nceq = NugCur.getInst();
    NugCur ncTableCrit = NugCur.getInst();
    NugCur ncMasterCrit = NugCur.getInst();
    NugCur nckeyFld = NugCur.getInst();

    if (mapset == null)
      return null;

       mapset = factMap.factLoadMassMaps(mapset);
       ncmapset.setColl(mapset);

    if (resultset != null){
      ncresultset.setColl(resultset);
      rotund.append(act.eLabel().eS() + " ");
      cnt.aI(0);

      Nug iNug;
      while( (iNug = ncmapset.getNext()) != null){
          if (cnt.eI() > 0) rotund.append(", ");
          cnt.aI(cnt.eI() +1 );
            rotund.append(iNug.eLabel().eS());
      }
      rotund.append(" ");
      cnt.aI(0);
      rotund.append(" SET ");
      updatevalLp(rotund,cnt,ncresultset,ncmapset,ncinsList);
      statement = new Nug(rotund, lsql);
    }
    Nug ccrit;
    cnt.aI(0);
    if (crit != null) {
      ncTableCrit.setColl(crit);
      while ( (ccrit = ncTableCrit.getNext()) != null) {
        if (ccrit.eS().equalsIgnoreCase(lor.eS())){
          andOr = ltOR;
        }
        else andOr = ltAND;
        ncMasterCrit.setColl(ccrit);
        Nug eq;
        while ( (eq = ncMasterCrit.getNext()) != null) {
          if (eq.eLabel() == lequal
              || eq.eLabel() == lgreaterThan
              || eq.eLabel() == lnotEqual
              || eq.eLabel() == llessThan
              || eq.eLabel() == lin
              ){
            Nug aNug;
            Nug iNug;
            nceq.setColl(eq);
            while ( (aNug = nceq.getNext()) != null) {
              if ((iNug = mapsSearch(  aNug,  whatMapSet(aNug,ncmapset))) != null){
                if (eq.eLabel() != lin) {
                  nckeyFld.setColl(aNug);
                  Nug keyFld;
                  if ((keyFld = nckeyFld.getHead()) == null){
                    keyFld = aNug;
                  }
                  whereMe(  cnt.eI(),  rotund,  iNug, keyFld, eq, " WHERE ", andOr, ncmapset, addP);
                  addP = "";
                  cnt.aI(cnt.eI() + 1);
                  }
                else {
                  Squirrel sqin = (Squirrel) aNug.eO();
                  Nug inRotund;
                  if ((inRotund = sqin.crtQuery(null)) != null) {
                    rotund.append(" ");
                    if (cnt.eI() > 0)
                    rotund.append(andOr);
                    else rotund.append(" WHERE ");
                    cnt.aI(cnt.eI() + 1);
                    rotund.append(iNug.eS() + " in(" + inRotund.eS() + ")");
                  }
                }
              }
            }
          }

        else
        if (eq.eLabel() == lopenP) {
                    addP = addP + " (";
                    continue;
            }else
            if (eq.eLabel() == lcloseP) {
                    addP = addP + ") ";
                    continue;
            }
          }  //end while
        }
      rotund.append(addP);
    }
    ncmapset.release();
    ncresultset.release();
    ncinsList.release();
    nceq.release();
    ncTableCrit.release();
    ncMasterCrit.release();
    nckeyFld.release();
    return statement;
  }

  /*  updatevalLp
  *   A chip off crtUpdate.
  */
  StringBuffer updatevalLp(StringBuffer rotund,
                           Nug cnt,
                           NugCur ncresultset,
                           NugCur ncmapset,
                           NugCur ncinsList){

    // Same walk as insertValLp, but writes column = value pairs; a value naming another map field
    // gives the map column with its prefix, " = " and that field's eS.
    Nug cNug ;
    Nug aClass;
    Nug fieldValue;
    Nug mapField;
    Nug convField;
    NugCur ncmapFld = NugCur.getInst();

    ncresultset.clear();
    while ( (fieldValue = ncresultset.getNext()) != null) {
      if (  (mapField = mapsSearch(fieldValue,whatMapSet(fieldValue,ncmapset)))
           == null) continue;
      ncmapFld.setColl(mapField);
      if ((aClass = ncmapFld.getColl().getIA(lclass)) != null
          || (aClass = ncmapFld.getL(lclass)) != null) {
      updateClass(  rotund,  cnt,  fieldValue,  ncmapFld,  ncmapset,  ncinsList,  aClass);
    }
    else {
        cNug = fieldValue.getHead();
        if (cNug == null){
        updatevalue(rotund,cnt,fieldValue,ncmapFld,ncinsList);
        continue;}
        if (UseSearch(mapField,ncinsList) != null) continue;
           if ((convField = mapsSearch(cNug,whatMapSet(cNug,ncmapset))) != null){
              if (cnt.eI() > 0) rotund.append(", ");
              cnt.aI(cnt.eI() + 1);
              rotund.append(getPrefix(mapField));
              rotund.append(mapField.eS() + " = " + convField.eS());
            }
            else
            updatevalue(rotund,cnt,cNug,ncmapFld,ncinsList);
        }
      }
    ncmapFld.release();
   return rotund;
  }


  StringBuffer updateClass(StringBuffer rotund,
                             Nug cnt,
                             Nug fieldValue,
                             NugCur ncmapFld,
                             NugCur ncmapset,
                             NugCur ncinsList,
                             Nug aClass) {
    // Same dispatch as insertClass, writing through updatevalue and updateAssociates, with one
    // more class, BpcsModel.
    Date date = null;
    Nug time = null;
    Nug assc;
    Nug tclass;
    Nug foundIt = null;
    NugCur ncassc = null;
    NugCur ncfieldValue = NugCur.getInst();
    NugCur ncac = NugCur.getInst();

    if (aClass.eS().equalsIgnoreCase(ldatatype.eS())) {
      ncfieldValue.setColl(fieldValue);
      updatevalLp(  rotund,  cnt,  ncfieldValue,  ncmapset,  ncinsList);
      updateAssociates(  rotund,  cnt,  fieldValue,  ncmapFld,  ncmapset,  ncinsList);
    }
    else {
      if (aClass.eS().equalsIgnoreCase(lBPCSDate.eS())) {
              Nug inList = null;
              // don't update date it bears the stamp of an ancestor field
              if ( (inList = UseSearch(ncmapFld.getColl(), ncinsList)) == null) {
                if ( (assc = ncmapFld.getL(lassociate)) != null) {
                      if (ncassc == null)
                        ncassc = NugCur.getInst(assc) ;
                      else
                        ncassc.setColl(assc);
                      while ( (time = ncassc.getNext()) != null) {
                        if ( ( (tclass = time.getL(lclass)) != null)
                              && tclass.eS().equalsIgnoreCase(lBPCSTime.eS())) {
                          Nug fakeTime = (Nug) time.clone();
                          fakeTime.aS(fieldValue.eS());
                          fieldValue.replL(fakeTime);
                          updateAssociates(  rotund,  cnt,  fieldValue,  ncmapFld,  ncmapset,  ncinsList);
                        }
                      }
                }
                /*
                 * Class has "Format" to use in output. (Externally)
                 * "ExternalFormat" (used for parsing data input values) optional; if none, will use
                 * self-determined one
                 */
                 Nug format = aClass.getL(lFormat);
                 Nug externalFormat = aClass.getL(lExternalFormat);
                 sdf = null;  // the parse pattern depends on the class and the value
                 if (sdf == null) {
                                 // use external format for parsing, but internal format for storing
                     if (externalFormat != null) {
                         sdf = new SimpleDateFormat(externalFormat.eS());
                     } else {
                     String ds = fieldValue.eS();
                     int dsl = ds.length();
                     int indie;
                     String t;
                     if ((indie = ds.indexOf("T")) > 0) {
                         t = "'T'";
                         }
                     else
                         t = "' '";
                                 String parsepup = "yyyy-MM-dd";
                                 if (dsl > 10) parsepup = parsepup + t + "HH:mm:ss";
                                 Lug.buzz("Squirrel", "pattern " + parsepup + " " + ds);
                                 sdf = new SimpleDateFormat(parsepup);
                     }

                 }

                 // An unparsable date becomes the current time when a format is given.

                   try {
                    // The 0000 check sits inside the try here, with the same effect as in
                    // insertClass.
                    if (fieldValue.eS().indexOf("0000") >= 0)
                         // treated as no date
                         date = null;
                      else {
                        date = sdf.parse(fieldValue.eS());
                          Lug.buzz("Squirrel",date.toString());
                      }
                   } catch (ParseException pe) {
                       if (format != null) date = new Date(); else date = null;
                   }
                 Nug fakeVal;
                 if (date != null) {
                   if (format == null) {
                     if (gc == null) gc = new GregorianCalendar();
                     gc.setTime(date);
                     int iy = gc.get(Calendar.YEAR);
                     int im = gc.get(Calendar.MONTH) + 1;
                     int id = gc.get(Calendar.DATE);
                     Lug.buzz("Squirrel",iy + ":" + im + ":" + id);
                     String bdate = Integer.toString(iy);
                     if (im < 10) bdate = bdate + "0";
                     bdate = bdate + im;
                     if (id < 10) bdate = bdate + "0";
                     bdate = bdate + id;
                     Long ll = new Long(bdate);
                     long javaTime = ll.longValue();
                     fakeVal = new Nug(javaTime, fieldValue.eLabel());
                   } else {
                     if (csdf == null)
                       csdf = new SimpleDateFormat(format.eS());
                     else csdf.applyPattern(format.eS());
                     String cformat = csdf.format(date);
                     fakeVal = new Nug(cformat,
                         fieldValue.eLabel());
                   }
                 } else {
                   fakeVal = new Nug(0, fieldValue.eLabel());
                 }

                 updatevalue(rotund, cnt, fakeVal, ncmapFld, ncinsList);

              }
      }
      else
          if (aClass.eS().equalsIgnoreCase(lBPCSTime.eS())) {
            Nug inList = null;
            // don't update time it bears the stamp of an ancestor field
            if ( (inList = UseSearch(ncmapFld.getColl(), ncinsList)) == null) {
               updateAssociates(  rotund,  cnt,  fieldValue,  ncmapFld,  ncmapset,  ncinsList);
              sdf = null;  // the parse pattern depends on the class and the value
              if (sdf == null) {
                /*
                                   * "ExternalFormat" (used for parsing data input values) optional; if none, will use
                                   * self-determined one
                                   */
                                  Nug externalFormat = aClass.getL(lExternalFormat);
                                  if (externalFormat != null) {
                    sdf = new SimpleDateFormat(externalFormat.eS());
                                  } else {
                    String ds = fieldValue.eS();
                    int dsl = ds.length();
                    int indie;
                    String t;
                    if ((indie = ds.indexOf("T")) > 0) {
                      t = "'T'";
                    } else
                      t = "' '";
                    String parsepup = "yyyy-MM-dd";
                    if (dsl > 10)
                      parsepup = parsepup + t + "HH:mm:ss";
                        Lug.buzz("Squirrel", "pattern " + parsepup + " " + ds);
                    sdf = new SimpleDateFormat(parsepup);
                    }
                }
                try {
                  date = sdf.parse(fieldValue.eS());
                } catch (ParseException pe) {
                  date = null;
                }

                Nug fakeVal;
                if (date != null) {
                  if (gc == null) {
                    gc = new GregorianCalendar();
                  }
                  gc.setTime(date);
                  int ih = gc.get(Calendar.HOUR_OF_DAY);
                  int im = gc.get(Calendar.MINUTE);
                  int is = gc.get(Calendar.SECOND);
                  String bdate = Integer.toString(ih);

                  if (im < 10)
                    bdate = bdate + "0";
                  bdate = bdate + im;
                  if (is < 10)
                    bdate = bdate + "0";
                  bdate = bdate + is;
                  Long ll = new Long(bdate);
                  long javaTime = ll.longValue();
                  fakeVal = new Nug(javaTime, fieldValue.eLabel());
                }
                else {
                  fakeVal = new Nug(0, fieldValue.eLabel());
                }
                updatevalue(rotund, cnt, fakeVal, ncmapFld, ncinsList);
              }
           }
           else
               if (aClass.eS().equalsIgnoreCase(lquantity.eS())) {

             updatevalue(rotund, cnt, fieldValue, ncmapFld, ncinsList);
             updateAssociates(  rotund,  cnt,  fieldValue,  ncmapFld,  ncmapset,  ncinsList);

               } else
               if (aClass.eS().equalsIgnoreCase(lamount.eS())) {

                  updatevalue(rotund, cnt, fieldValue, ncmapFld, ncinsList);
                  updateAssociates(  rotund,  cnt,  fieldValue,  ncmapFld,  ncmapset,  ncinsList);

               }
               else
                   if (aClass.eS().equalsIgnoreCase("BpcsModel") ) {
                     // For BpcsModel the value is looked up by eS, in any case, among the class's
                     // children; on a hit that child's BpcsValue attribute, empty by default, is
                     // passed to fieldValue.aOrgType with 2 before writing; without a hit the
                     // value is written as given.
                     ncac.setColl(aClass);
                     foundIt  = null;
                     Nug v;
                     while (foundIt == null
                         &&
                         (v = ncac.getNext()) != null) {
                       if (v.eS().equalsIgnoreCase(fieldValue.eS()))
                         foundIt = v;
                     }
                     if (foundIt != null) {
                       fieldValue.aOrgType(foundIt.getIA(lBpcsValue,""),2);
                     }
                     updatevalue(rotund, cnt, fieldValue, ncmapFld, ncinsList);
                   } else
          {
        ncfieldValue.setColl(fieldValue);
        updatevalLp(rotund,cnt,ncfieldValue,ncmapset,ncinsList);
        updateAssociates(rotund,cnt,fieldValue,ncmapFld,ncmapset,ncinsList);
        }
    }
    if (ncassc != null) ncassc.release();
    ncfieldValue.release();
    ncac.release();
    return rotund;
   }

/*  Updates the values of the field value that belong to
 *   the associates of the map field.
 */
  StringBuffer updateAssociates(
                             StringBuffer rotund,
                             Nug cnt,
                             Nug fieldValue,
                             NugCur ncmapFld,
                             NugCur ncmapset,
                             NugCur ncinsList) {
        // Mirror of insertAssociates that hands the matching children to updatevalLp.
        Nug cassc;
        Nug assc;
        Nug chdnVal;
        Nug asscLp = null;
        NugCur ncassc = NugCur.getInst();
        NugCur ncasscLp = NugCur.getInst();
        if ( (assc = ncmapFld.getL(lassociate)) != null) {
          ncassc.setColl(assc);
          while ( (cassc = ncassc.getNext()) != null) {
            if ( (chdnVal = fieldValue.getL(cassc.eLabel())) != null) {
              if (asscLp == null) {
                asscLp = new Nug();
              }
              asscLp.insTail(chdnVal);
              }
          }
          if (asscLp != null) {
            ncasscLp.setColl(asscLp);
            updatevalLp(  rotund,  cnt,  ncasscLp,  ncmapset,  ncinsList);
        }
    }
    ncassc.release();  ncasscLp.release();
    return rotund;
  }

  StringBuffer updatevalue(StringBuffer rotund,
                          Nug cnt,
                          Nug cNug,
                          NugCur ncmapFld,
                          NugCur ncinsList) {
    Nug cType, in, spac;
    // Writes column = value for a map field not yet in the list, adding it to the list first; the
    // column is the map field's eS without prefix. Quoting, BLOB and unquoted cases follow
    // insertValue, except that a missing Length uses the value's length without a log line.
    int spaceLen=0;
    Nug mapFld = ncmapFld.getColl();
    if (   (in = UseSearch(mapFld,ncinsList))
        ==
        null) {
        ncinsList.insTail(mapFld);
        NugCur ncTellMe = NugCur.getInst();
        ncTellMe.setColl(mapFld.getTellMe());
        if (cnt.eI() > 0) rotund.append(", ");
        cnt.aI(cnt.eI() + 1);
        rotund.append(
            ncmapFld.getColl().eS() + " = ");
          if ((cType = ncTellMe.getL(ldbtype)) == null
               || cType.eI() == 1
               || cType.eI() == 12
               || cType.eI() == -2 || cType.eI() == 93
               || cType.eI() == -3
               || cType.eI() == -1
               || cType.eI() == 91) {
            if ((spac = ncTellMe.getL(llength)) != null) {
              spaceLen = spac.eI();
            } else {
              spaceLen = cNug.eS().length();
            }
            rotund.append("'" + insertParse(cNug.eS(),spaceLen) + "' ");
          } else if (cType.eI() == 2004) {
            rotund.append("BLOB('" + cNug.eB() + "')");
          } else {
            rotund.append(cNug.eNs());
          }
      ncTellMe.release();
    }
    return rotund;
  }

  public void clrSql( Nug actL,
                      Nug mapL,
                      Nug crit1,
                      Nug crit2,
                      Nug crit3){
    // Resets the instance and sets up a one-table statement: the action, one map, and up to three
    // Equal criteria, each under its own And node, skipping null ones; each criterion must carry
    // its own value, as addCriteriaEQ(Nug) expects.
    clear();
    addAction(actL);
    addMap(mapL);
    if (crit1 != null)
      addCriteriaEQ(crit1);
    if (crit2 != null)
      addCriteriaEQ(crit2);
    if (crit3 != null)
      addCriteriaEQ(crit3);
  }

   public Nug updActionFromStatement(){
     // Looks in the upper-cased text for SELECT, INSERT, UPDATE and DELETE anywhere, in that
     // order, so INSERT INTO T SELECT ... yields the Query label. Text under 6 characters returns
     // null; text with none of the words also returns null and, as addAction ignores null, leaves
     // act unchanged.
     Nug actLabel = null;
     String s;
     if (statement != null
          && (s = statement.eS()) != null && s.length() >= 6){
        s = s.toUpperCase();
        if (s.indexOf("SELECT") >= 0) actLabel = lQuery;
        else
        if (s.indexOf("INSERT") >= 0) actLabel = lInsert;
        else
        if (s.indexOf("UPDATE") >= 0) actLabel = lUpdate;
        else
        if (s.indexOf("DELETE") >= 0) actLabel = lDelete;
        addAction(actLabel);
     }
     return actLabel;
   }


} //  end class Squirrel
