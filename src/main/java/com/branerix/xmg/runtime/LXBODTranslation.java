/*
 * Translates values between an LX side and a BOD side by running SQL lookups against the mapping
 * tables XOU, XIN, XEN and XID, and keeps a batch counter in ZPA. Every query goes through
 * execSQLStatement, which wraps the SQL text in a message Nug and routes it through a new MsgXCtrl
 * carrying this object's security Nug. Single-value lookups take the first row of the reply and
 * mostly fall back to the input value when no row matched, while the load methods copy whole
 * tables into a caller's map. The XEN-based translations first call getXENEntry, which leaves the
 * element's xpath in the shared buffer sb, and isAttribute then reads that buffer, so the xpath
 * must be loaded before isAttribute is called. One static field caches the LX-to-BOD hierarchy
 * result for the empty value across all instances.
 */
package com.branerix.xmg.runtime;

import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

public class LXBODTranslation
{
     /**
      * Passed to every MsgXCtrl through setSecStuff and read by getLID; the constructor stores a
      * clone, whereas setSecurity stores the reference it is given.
      */
     private Nug security;
     /**
      * Scratch buffer for the current xpath, shared by getXENEntry, both Old translation methods
      * and isAttribute; each writer resets it with setLength(0), and isAttribute reads whatever
      * the last writer left.
      */
     StringBuffer sb = new StringBuffer();
     /**
      * Static, so one cached value serves every instance; it is written only by
      * getLXToBODEnterpriseHierarchyTranslation and never cleared here.
      */
     private static String defLXToBODHierarchy;
     private static int MAX_TRIES=5;

     public Nug getSecurity()
     {
          return security;
     }

     public void setSecurity(Nug x)
     {
          security = x;
     }

     public LXBODTranslation( Nug securityData )
     {
          security = (Nug) securityData.clone();
     }

     // doubles single quotes so a value can sit inside a quoted SQL literal
     private static String sqlQuote(String value)
     {
          // Example: O'Neil becomes O''Neil. A null stays null, and string concatenation then
          // writes the four letters null into the SQL text.
          return value == null ? null : value.replace("'", "''");
     }
         
     /**
      * Appends one Nug per XOU row whose OUID trims to OU, ignoring case: the value is OUBOD and
      * the label is OULX_OUOBJN_OUTABL passed through Lug.Really. Example: OULX A1, OUOBJN CUST
      * and a blank OUTABL give the label A1_CUST_.
      */
     public void loadZou(Nug map)
     {
          String sql = "select OUID, OUOBJN, OUTABL, OULX, OUBOD fROM XOU";
          Nug resultSet = execSQLStatement( sql );
          NugCur nc = NugCur.getInst(resultSet);
          // A reply carrying MessageDetails is treated as a failure. The map is left unchanged and
          // the cursor is released.
          if (nc.getL(lMessageDetails) != null) {
            nc.release();
            return;
          }
          String tabl = null;
          String lxval = null;
          String rid = null;
          String name = null;
          Nug n;
          while ((n = nc.getNext()) != null ) {
               rid = n.getL(lOUID).eS();
               lxval = n.getL(lOULX).eS();
               tabl = n.getL(lOUOBJN).eS();
               name = n.getL(lOUTABL).eS();
               // Whitespace-only values become empty so a label never holds a blank segment;
               // non-blank values keep their surrounding spaces.
               if (lxval.trim().length() == 0) {
                    lxval = "";
               }
               if (tabl.trim().length() == 0) {
                    tabl = "";
               }
               if (name.trim().length() == 0) {
                    name = "";
               }
               if (rid != null &&  rid.trim().equalsIgnoreCase("OU"))
                    map.insTail(new Nug(n.getL(lOUBOD).eS(), Lug.Really(lxval + "_" + tabl  + "_" + name)));
          }
          // Empties the reply only after every row has been copied into map; the cursor is
          // released last.
          if (resultSet != null){
               resultSet.delAll();
          }
          resultSet = null;
          nc.release();
     }

     /**
      * Mirror of loadZou in the other direction: for XIN rows whose INID trims to IN, ignoring
      * case, it appends a Nug whose value is INLX, labelled INBOD_INOBJN_INTABL, with
      * whitespace-only parts reduced to empty.
      */
     public void loadXin(Nug map)
     {
          String sql = "select INID, INOBJN,INTABL, INLX,  INBOD FROM XIN";
          Nug resultSet = execSQLStatement( sql );
          NugCur nc = NugCur.getInst(resultSet);
           if (nc.getL(lMessageDetails) != null) {
             nc.release();
             return;
           }
          String tabl = null;
          String bodVal = null;
          String lxval = null;
          String rid = null;
          String name = null;
          Nug n;
          while ((n = nc.getNext()) != null ) {
               rid = n.getL(lINID).eS();
               lxval = n.getL(lINLX).eS();
               tabl = n.getL(lINOBJN).eS();
               name = n.getL(lINTABL).eS();
               bodVal = n.getL(lINBOD).eS();

               if (lxval.trim().length() == 0) {
                    lxval = "";
               }
               if (tabl.trim().length() == 0) {
                    tabl = "";
               }
               if (name.trim().length() == 0) {
                    name = "";
               }
               if (bodVal.trim().length() == 0) {
                    bodVal = "";
               }
              if (rid != null && rid.trim().equalsIgnoreCase("IN")) {
                    map.insTail(new Nug(lxval, Lug.Really(bodVal + "_" + tabl  + "_" + name)));
               }
          }
          if (resultSet != null){
               resultSet.delAll();
          }
          resultSet = null;
          nc.release();
     }

     /**
      * Appends, for ENID EN rows in ENNOUN order, a Nug whose value is type_noun_ENOBJN_ENTABL and
      * whose label comes from ENENT, or from ENQUAL when ENENT is blank; rows with both blank are
      * skipped. Example: ENETYP 0, blank noun, ENOBJN X, ENTABL T and ENENT a.b give the value
      * ENT_None_X_T labelled a.b.
      */
     public void loadXenCrossRef( Nug map )
     {
          String sql = "select ENID, ENETYP, ENENT, ENTABL, ENOBJN, ENNOUN, ENQUAL fROM XEN ORDER BY ENNOUN";
          Nug resultSet = execSQLStatement( sql);
          Nug enid = null;
          Nug noun = null;
          Nug type = null;
          Nug entL = null;
          Nug attL = null;
          NugCur nc =  NugCur.getInst(resultSet);
           if (nc.getL(lMessageDetails) != null) {
             nc.release();
             return;
           }
          Nug tabl = null;
          String name = null;
          String rid = null;
          String nounS = null;
          // Declared outside the loop, as rid is, so a row whose ENETYP is absent or is neither 0
          // nor 1 keeps the type of the previous row, or ATTRIB before any.
          String mytype = "ATTRIB";
          Nug n;
          while ((n = nc.getNext()) != null ) {
               enid = n.getL(lENID);
               tabl = n.getL(lENOBJN);
               entL = n.getL(lENENT);
               Nug t = n.getL(lENTABL);
               noun = n.getL(lENNOUN);
               type = n.getL(lENETYP);
               attL = n.getL(lENQUAL);

               if (enid != null) {
                    rid = enid.eS();
               }
               name = t.eS();
               if (name.trim().length() == 0) {
                    name = "";
               }
               // A missing or blank noun is written as None so the value always has four segments.
               if (noun == null || noun.eS().trim().length() == 0) {
                    nounS = "None";
               } else {
                    nounS = noun.eS().trim();
               }
               if (type != null) {
                    if (type.eI() == 0 ) {
                         mytype = "ENT";
                    }
                    if (type.eI() == 1 ) {
                         mytype  = "ATTRIB";
                    }
               }

              if (entL != null && entL.eS().trim().length() > 0  && rid != null && rid.trim().equalsIgnoreCase("EN")) {
                    map.insTail(new Nug(mytype + "_" + nounS+ "_" +  tabl.eS()  + "_" + name, Lug.Really(entL.eS())));
              } else if (attL != null && attL.eS().trim().length() > 0  && rid != null && rid.trim().equalsIgnoreCase("EN")) {
                    map.insTail(new Nug(mytype + "_" + nounS+ "_" +  tabl.eS()  + "_" + name, Lug.Really(attL.eS())));
               }
          }
          nc.release();
    }


     public String OldgetBODToLXTranslation(String bodValue, NugCur element )
     {
          sb.setLength(0);
          sb.append( element.getColl().getIA( lxpath, "" ) );

          String sql = "Select * from XIN" + " WHERE INBOD" + " = '" + sqlQuote(bodValue) + "'";

          Nug resultSet = execSQLStatement( sql );
          String rv = null;
          int ind = 0;
          int beginingWildDelete = 0;

          Lug.buzz( "LXBODTranslation getBODToLXTranslation xpath:" + sb.toString() );

          if( resultSet != null )
          {
               while( rv == null  && sb.length() > 0)
               {
                    // Each pass restarts from the head of the same reply and walks it with
                    // resultSet.getNext.
                    Nug crs = resultSet.getHead();
                    while( rv == null  && crs != null )
                    {
                         if( crs.getL( lINENT).eS().equals( sb.toString() ) )
                         {
                              rv = crs.getL( lINLX).eS();
                         }
                         else
                         {
                              crs = resultSet.getNext();
                         }
                    }
                    if( rv == null )
                    {
                         if(((ind = sb.indexOf(".", beginingWildDelete)) < 0) &&
                         ((ind = sb.indexOf("@", beginingWildDelete)) < 0 ))
                         {
                              sb.setLength(0);
                         }else
                         {
                              sb.delete( beginingWildDelete, ind );
                              sb.insert( beginingWildDelete, "*" );
                              // Skips past the inserted * and its separator so the next pass
                              // wildcards the following segment.
                              beginingWildDelete = beginingWildDelete + 2;
                         }
                    }
               }
          }
          return rv == null ? bodValue : rv;
     }

    /**
     * Returns the value under the LXComponentLID label of the security Nug, or an empty string
     * when either is missing.
     */
    public String getLID()
    {
        if(security != null && security.getL(lFortressId) != null){
            return security.getL(lFortressId).eS();
        }
        else
            return "";

    }

    /**
     * Reads OUBOD from the first XOU row with OUETYP 3 and OUID OU; unlike the translators it
     * returns null when no row comes back.
     */
    public String getTenantID(){
    	 String rv = null;
         String sql = "Select OUBOD from XOU" + " WHERE OUETYP" + "='3' AND OUID" + "='OU'";
         Nug resultSet;
         Nug crs; 
         if( (resultSet = execSQLStatement( sql )) != null && (crs = resultSet.getHead()) != null ) 
         {
        	 rv = crs.getL( lOUBOD ).eS();  
         }
         return rv;
    }
    
    /**
     * A null or blank bodV is matched as an empty INBOD. The result is null, not the input, when
     * nothing matches.
     */
    public String getBodToLxTenantID(String bodV)
    {
         String rv = null;
         String sql;
         
         if (bodV != null && bodV.trim().length() != 0){
         	sql = "Select INLX from XIN" + " WHERE INETYP" + "='3' AND INID" + "='OU' AND INBOD"
    	 			+ "='"+ sqlQuote(bodV) +"'"
    				;
         }else{
    	 	sql = "Select INLX from XIN" + " WHERE INETYP" + "='3' AND INID" + "='OU' AND INBOD"
		 			+ "=''"
			;
         }

         Nug resultSet;
         Nug crs; 
         
         if( (resultSet = execSQLStatement( sql )) != null && (crs = resultSet.getHead()) != null ) 
         {
        	 rv = crs.getL( lINLX ).eS(); 
         }
         return rv;
    }

      /**
       * The non-blank branch filters on INID IN, while the blank branch filters on INID OU with an
       * empty INBOD. Either way the input is returned when no row matches.
       */
      public String getBodToLxLocation(String lxValue)
     {
         String rv = null;
         String sql;
         if (lxValue != null &&  lxValue.trim().length() > 0) {
              sql = "Select INLX from XIN WHERE INBOD='"+  sqlQuote(lxValue) + " '  AND INETYP='5' AND INID='IN'" ;
         } else {
              sql = "Select INLX from XIN" + " WHERE INETYP" + "='5' AND INID" + "='OU' AND INBOD" + "=''";
         }

         Nug resultSet;
         Nug crs;

         if( (resultSet = execSQLStatement( sql )) != null && (crs = resultSet.getHead()) != null ) 
         {
        	 rv = crs.getL( lINLX ).eS(); 
         }
         return rv == null ? lxValue : rv;
     }

     /**
      * Same shape as getBodToLxLocation against XOU, matching OULX and returning OUBOD, or the
      * input when no row matches.
      */
     public String getLxToBodLocation(String lxValue)
     {
          String rv = null;
          String sql;
          if (lxValue != null &&  lxValue.trim().length() > 0) {
               sql = "Select OUBOD from XOU WHERE OULX='"+  sqlQuote(lxValue) + " '  AND OUETYP='5' AND OUID='OU'" ;
          } else {
               sql = "Select OUBOD from XOU" + " WHERE OUETYP" + "='5' AND OUID" + "='OU' AND OULX"  + "=''";
          }

          Nug resultSet;
          Nug crs; 
          if( (resultSet = execSQLStatement( sql )) != null && (crs = resultSet.getHead()) != null ) 
          {
        	  rv = crs.getL( lOUBOD ).eS(); 
          }
          return rv == null ? lxValue : rv;
     }


     /**
      * Emptiness is tested by length without trimming, so a whitespace-only value goes to the
      * first branch and is matched literally.
      */
     public String getBodToLxAccountingEntity(String lxValue)
     {
          String rv = null;
          String sql;
          if (lxValue != null && lxValue.length() > 0) {
              sql = "Select INLX from XIN WHERE INETYP='4' AND INID='IN' AND INBOD='" + sqlQuote(lxValue) + "'";
          } else {
               sql = "Select INLX from XIN" + " WHERE INETYP" + "='4' AND INID" + "='IN' AND INBOD"  + "=''";
          }

          Nug resultSet;
          Nug crs;
     

          if( (resultSet = execSQLStatement( sql )) != null && (crs = resultSet.getHead()) != null ) 
          {
        	  rv = crs.getL( lINLX ).eS(); 
          }

          return rv == null ? lxValue : rv;
     }

    public String getLxToBodAccountingEntity(String lxValue)
    {
        String sql = null;
        String rv = null;
        // A null input becomes empty, so it is both queried as OULX '' and returned as an empty
        // string when nothing matches.
        if (lxValue == null) {
            lxValue = "";
        }
        sql = "Select OUBOD from XOU " +
              "WHERE OUETYP='4' AND OUID='OU' AND OULX='" + sqlQuote(lxValue) + "'";
     

        Nug resultSet;
        Nug crs;
        
        
        if( (resultSet = execSQLStatement( sql )) != null && (crs = resultSet.getHead()) != null ) 
        {
       	 rv = crs.getL( lOUBOD ).eS();  
        }
        return rv == null ? lxValue : rv;
   }

 /**
  * Picks the XEN row whose ENENT equals the element's xpath attribute. The first row is kept
  * unless a later one has ENNOUN equal to noun, ignoring case, so the last matching row wins.
  * Example: rows with nouns X, Item, Y and noun item give the Item row. With no rows at all and an
  * xpath ending in an attribute, it tries generic attribute rows with empty ENENT and ENETYP 1,
  * first for this noun and then with an empty noun. Returns null when all of these fail.
  */
 public Nug getXENEntry( Nug element, String noun )
 {
      Nug resultSet = null;
      Nug row = null;
      if (element.getIA( lxpath, "" ) != null ) {
           sb.setLength(0);
           sb.append( element.getIA( lxpath, "" ) );
           String isAtt = null;
           String sql = "Select * from XEN WHERE ENID = 'EN' AND ENENT = '" + sqlQuote(sb.toString()) + "'";
           if( (resultSet = execSQLStatement( sql )) != null )
           {
                Nug crs = resultSet.getHead();
                while( crs  != null ) // keep the first row unless a later one matches the noun
                {
                     if (row == null || crs.getL( lENNOUN ).eS().equalsIgnoreCase(noun)) {
                               row = crs;
                        }
                     crs = resultSet.getNext();
                }
           }
           // isAttribute reads sb, which must already hold this element's xpath from the lines
           // above.
           if (row == null && ((isAtt = isAttribute()) != null)) {
                        //checking for a possible equivalent attribute...try
                       sql = "Select * from XEN WHERE ENID = 'EN' AND ENENT = ''" +
                                  " AND ENETYP = '1' AND ENNOUN = '" + sqlQuote(noun)  + "' AND ENQUAL = '" + sqlQuote(isAtt) + "'";
                     Nug crs;
                     if( (resultSet = execSQLStatement( sql ) ) != null && (crs = resultSet.getHead()) != null) {
                          row =  crs;
                     } else {
                          // try without the noun
                           sql = "Select * from XEN WHERE ENID = 'EN' AND ENENT = ''" +
                                  " AND ENETYP = '1' AND ENNOUN = '' AND ENQUAL = '" +  sqlQuote(isAtt) + "'";
                           Nug crs1;
                           if( (resultSet = execSQLStatement( sql )) != null && (crs1 = resultSet.getHead()) != null) {
                                row =  crs1;
                           }
                     }
             }
       
        }
       return row;
 }

 /**
  * Same lookup as the Nug overload, but the xpath comes from the cursor's collection via getColl.
  */
 public Nug getXENEntry( NugCur element, String noun )
 {
        Nug resultSet = null;
        Nug row = null;
        if( element.getColl().getIA( lxpath, "" ) != null )
        {
             sb.setLength(0);
             sb.append( element.getColl().getIA( lxpath, "" ) );
             String isAtt = null;
             String sql = "Select * from XEN WHERE ENID = 'EN' AND ENENT = '" + sqlQuote(sb.toString()) + "'";
             Lug.buzz( "LXBODTranslation getBODToLXTranslation xpath:" + sb.toString() );
             if( (resultSet = execSQLStatement( sql )) != null )
             {
                  Nug crs = resultSet.getHead();
                  while( crs  != null ) // keep the first row unless a later one matches the noun
                  {
                       if (row == null || crs.getL( lENNOUN ).eS().equalsIgnoreCase(noun)) {
                                 row = crs;
                          }
                       crs = resultSet.getNext();
                  }
             }
            if (row == null && (isAtt = isAttribute()) != null) {
                       //checking for a possible equivalent attribute...try
                      sql = "Select * from XEN WHERE ENID = 'EN' AND ENENT = ''" +
                                 " AND ENETYP = '1' AND ENNOUN = '" + sqlQuote(noun)  + "' AND ENQUAL = '" + sqlQuote(isAtt) + "'";

                    Nug crs;
                    if( (resultSet = execSQLStatement( sql ) ) != null && (crs = resultSet.getHead()) != null) {
                         row =  crs;
                    } else {
                         // try without the noun
                          sql = "Select * from XEN WHERE ENID = 'EN' AND ENENT = ''" +
                                 " AND ENETYP = '1' AND ENNOUN = '' AND ENQUAL = '" +  sqlQuote(isAtt) + "'";
                          Nug crs1;
                          if( (resultSet = execSQLStatement( sql )) != null && (crs1 = resultSet.getHead()) != null) {
                               row =  crs1;
                          }
                    }
            }
        }
       return row;
 }


/**
 * Uses the XEN entry's ENOBJN and ENTABL to narrow the XIN rows for bodValue, and returns the
 * first row's INLX. It returns bodValue when either lookup finds nothing.
 */
public String getBODToLXTranslation(String bodValue, NugCur element, String noun )
{
     String rv = null;
     Nug crs;
     if((crs = getXENEntry( element, noun)) != null) {
          String sql = "Select * from XIN WHERE INID = 'IN' AND INBOD = '"
          + sqlQuote(bodValue) + "' AND INOBJN = '" + sqlQuote(crs.getL( lENOBJN ).eS())
          + "' AND INTABL = '" + sqlQuote(crs.getL( lENTABL).eS()) + "'";
          Nug resultSet;
          // crs is reused here: it now points at the XIN row, not the XEN entry.
          if( (resultSet = execSQLStatement( sql )) != null && (crs = resultSet.getHead()) != null )
          {
               rv = crs.getL( lINLX ).eS();
          }
     }
     return rv == null ? bodValue : rv;
}


/**
 * Looks for an XIN row with empty INOBJN and INTABL. On a miss with a non-empty value, it retries
 * once with the empty value, and that call cannot recurse again. If neither row exists, the inner
 * call returns an empty string, which is non-null, so the outer result is an empty string rather
 * than bodValue.
 */
public String getBODToLXEnterpriseHierarchyTranslation(String bodValue)
{
     String rv = null;

     String sql = "Select * from XIN" + " WHERE INID" + " = 'IN' AND INBOD"+ " = '" +
                            sqlQuote(bodValue) + "' AND INOBJN" + " = '' AND INTABL"
                            + " = ''";

     Nug resultSet;
     Nug crs;
     if( (resultSet = execSQLStatement( sql )) != null && (crs = resultSet.getHead()) != null )
     {
          rv = crs.getL( lINLX ).eS();
     }
     else if( !"".equals(bodValue) )
     {
          // fall back to the default (empty) hierarchy entry
          rv = getBODToLXEnterpriseHierarchyTranslation("");
     }
     return rv == null ? bodValue : rv;
}


    public String isAttribute()
    { // returns the trailing attribute name of the xpath in sb, or null
         String r = null;
         int index = sb.indexOf("@");
         int len = sb.length();
         if ( index > -1) {
              int ind;
              // Stops before the last character so indexOf is never asked to search past the end.
              while ( index + 1 < len && (ind = sb.indexOf("@", index + 1)) > -1) {
                   index = ind;
              }
              if (++index < len &&
                    ((ind = sb.substring(index).indexOf("=")) < 0 && (ind = sb.substring(index).indexOf(".")) < 0)) {
                    r = sb.substring(index, len);
              }
         }
         return r;
    }

     /**
      * XOU counterpart of OldgetBODToLXTranslation: OULX rows are compared on OUENT, skipping rows
      * without that column, with the same segment-by-segment * widening and OUBOD as the result.
      */
     public String OldgetLXToBODTranslation(String lxValue, NugCur element )
     {
          String rv = null;
          int ind = 0;
          int beginingWildDelete = 0;
          sb.setLength(0);
          sb.append( element.getColl().getIA( lxpath, "" ) );

          String sql = "Select * from XOU WHERE OULX = '" + sqlQuote(lxValue) + "'";


          Nug resultSet = execSQLStatement( sql );

          Lug.buzz("LXBODTranslation getLXToBODTranslation: " + sb.toString());

          if( resultSet != null )
          {
               while( rv == null  && sb.length() > 0)
               {
                    Nug crs = resultSet.getHead();
                    while( rv == null  && crs != null )
                    {
                         if( crs.getL( lOUENT) != null && crs.getL( lOUENT ).eS().equals( sb.toString() ) )
                         {
                              rv = crs.getL( lOUBOD ).eS(); 
                         }
                         else
                         {
                              crs = resultSet.getNext();
                         }
                    }

                    if( rv == null )
                    {
                         if (((ind = sb.indexOf(".", beginingWildDelete)) < 0) &&
                             ((ind = sb.indexOf("@", beginingWildDelete)) < 0))  
                         {
                              sb.setLength(0);
                         }else
                         {
                              sb.delete( beginingWildDelete, ind );
                              sb.insert( beginingWildDelete, "*" );
                              beginingWildDelete = beginingWildDelete + 2;
                         }
                    }
               }
          }
          return rv == null ? lxValue : rv;
     }


    /**
     * A null lxValue skips the query and returns null. Otherwise the XEN entry's ENOBJN and ENTABL
     * narrow the XOU rows for lxValue, and OUBOD is taken only if the first row carries it.
     */
    public String getLXToBODTranslation(String lxValue, Nug element, String noun)
    {
          String rv = null;
          Nug crs = null;
          Nug resultSet = null;

          if((crs = getXENEntry(element, noun)) != null  && lxValue != null) {
              String sql =
                      "Select * from XOU WHERE OUID = 'OU' AND OULX = '" + sqlQuote(lxValue) + "' AND OUOBJN = '" +
                      sqlQuote(crs.getL(lENOBJN).eS()) + "' AND OUTABL = '" + sqlQuote(crs.getL(lENTABL).eS()) + "'";

                  resultSet = execSQLStatement(sql);

              if (resultSet != null && (crs = resultSet.getHead()) != null && crs.getL(lOUBOD) != null) {
                  rv = crs.getL(lOUBOD).eS();
              }
          }

          return rv == null ? lxValue : rv;
      }

    /**
     * Cursor overload of the method above; the xpath comes from element.getColl() inside
     * getXENEntry.
     */
    public String getLXToBODTranslation(String lxValue, NugCur element, String noun )
    {
         String rv = null;
         Nug crs = null;
         Nug resultSet = null;

         if((crs = getXENEntry( element, noun)) != null && lxValue != null) {
              String sql = "Select * from XOU WHERE OUID = 'OU' AND OULX = '"
                      + sqlQuote(lxValue) + "' AND OUOBJN = '" + sqlQuote(crs.getL(lENOBJN ).eS())
                      + "' AND OUTABL = '" + sqlQuote(crs.getL(lENTABL ).eS()) + "'";

                  resultSet = execSQLStatement( sql );

              if( resultSet != null && (crs = resultSet.getHead()) != null && crs.getL( lOUBOD ) != null )
              {
                     rv = crs.getL( lOUBOD ).eS();
              }
          }

         return rv == null ? lxValue : rv;
    }


    /**
     * Reads the reply in three possible shapes, in order: the first child under a BpcsDoc child,
     * then the first child under an XID child, then the reply's own first child. A blank result
     * falls back to lxValue.
     */
    public String getSorToLxValue(String lxValue, String ae, String loc, String noun)
    {
         String rv = null;

  		 String wh = "IDEA='" + sqlQuote(ae) + "' AND IDLOC='" + sqlQuote(loc) + "' AND IDNOUN='" + sqlQuote(noun) +"'" + " AND IDBOD='" + sqlQuote(lxValue) + "'";

          String sql = "Select IDLX from XID" + " WHERE " + wh;

          Nug resultSet = execSQLStatement( sql );

          if(resultSet != null && resultSet.getL(lBpcsDoc) != null && resultSet.getL(lBpcsDoc).getHead() != null )
          {
               rv = resultSet.getL(lBpcsDoc).getHead().eS();
          }
          else if (resultSet != null)
          {
	      	if (resultSet.getL(lXID) != null && resultSet.getL(lXID).getHead() != null){
	    	    rv = resultSet.getL(lXID).getHead().eS();
	    	      	    
	    	    // In the XID shape a value of 0 also counts as no match, so lxValue is returned.
	    	    if (rv.trim().length() > 0 && !rv.equals("0"))
	    	      	    return rv;
	    	    else
	    	      		return lxValue;
	    	    
	          }
	       	
	        if(resultSet.getHead() != null)
	      		rv = resultSet.getHead().eS();
           }
          if( rv != null && rv.trim().length() > 0)
               return rv;
          else 
              return lxValue;
    }


 /**
  * Returns the next SOABATCH number from ZPA. Example: a stored DATA of 41 returns 42 and updates
  * the row to 42. With no row, it inserts DATA 1 and returns 1.
  */
 public int getNextBatchIdentifier()
 {
  /** Get the current value. If not present, create the record **/
  String sql = "SELECT DATA from ZPA WHERE PKEY = 'SOABATCH'";
  Nug resultSet = execSQLStatement( sql );
  int i = 1;
  Nug results = null;

  if( resultSet  != null && resultSet.getHead() != null )
  {
   results = resultSet.getHead();
  }

  if( results == null )
  {
      sql = "INSERT into ZPA (IDPA, PKEY,DATA) VALUES ('BA','SOABATCH',1)"; 
      
  }
  else
  {
   // The row's first child is DATA, the only column selected.
   i = results.getHead().eI() + 1;

   sql = "update ZPA set DATA" + "=" + i + " where PKEY" + "='SOABATCH'";
  }
  // Runs either the insert or the update; its reply is not checked, so the number is returned even
  // if the write fails.
  execSQLStatement( sql );
  return i;
 }


    /**
     * Looks up the XID row for this accounting entity, location, noun and LX value and returns
     * IDBOD, or lxValue when no row comes back. As a side effect, it appends to sor those of
     * IDLID, IDEA, IDLOC and IDVAR that the row carries, with IDLID added twice, under
     * schemeAgencyID and under lid.
     */
    public String getSorFromLx(String lxValue, String noun, Nug sor, String  loc, String ae)
    {
         String rv = null;
     	 String wh = "IDEA" + "='" + sqlQuote(ae) + "' AND " + "IDLOC" + "='" + sqlQuote(loc) + "' AND IDNOUN" + "='" + sqlQuote(noun) +"'" + " AND IDLX" + "='"
         + sqlQuote(lxValue) + "'";

          String sql = "Select IDBOD from XID" + " WHERE " + wh;

          Nug resultSet;
          Nug crs;

          if( (resultSet = execSQLStatement( sql )) != null && (crs = resultSet.getHead()) != null )
          {
               if(crs.getL( lIDLID )!= null){
                    sor.insTail(new Nug( crs.getL( lIDLID ).eS(),lschemeAgencyID));
                    sor.insTail(new Nug( crs.getL( lIDLID ).eS(),llid));
               }
               if(crs.getL( lIDEA )!= null){
                    sor.insTail(new Nug( crs.getL( lIDEA ).eS(), laccountingEntityID));
               }
               if(crs.getL( lIDLOC) != null){
                    sor.insTail(new Nug( crs.getL( lIDLOC ).eS(), llocationID));
               }if(crs.getL( lIDVAR )!= null){
                    sor.insTail(new Nug( crs.getL( lIDVAR ).eS(), lvariationID));
               }
               rv = crs.getL(lIDBOD).eS();
         }
          return rv == null ? lxValue : rv;
    }


  /**
   * Same as the five-argument overload, plus a tenant match done case-insensitively by
   * upper-casing both tenant and IDTNNT; a null tenant throws NullPointerException at toUpperCase.
   */
  public String getSorFromLx(String lxValue, String noun, Nug sor, String loc, String ae, String tenant)
    {
         String rv = null;
         String uTenant = tenant.toUpperCase();
  	 String wh = "upper(IDTNNT)='" + sqlQuote(uTenant) + "' AND IDEA" + "='" + sqlQuote(ae) + "' AND " + "IDLOC" + "='" + sqlQuote(loc) + "' AND IDNOUN" + "='" + sqlQuote(noun) +"'" + " AND IDLX" + "='"
         + sqlQuote(lxValue) + "'";

          String sql = "Select IDBOD from XID" + " WHERE " + wh;

          Nug resultSet;
          Nug crs;

          if( (resultSet = execSQLStatement( sql )) != null && (crs = resultSet.getHead()) != null )
          {
               if(crs.getL( lIDLID )!= null){
                    sor.insTail(new Nug( crs.getL( lIDLID ).eS(),lschemeAgencyID));
                    sor.insTail(new Nug( crs.getL( lIDLID ).eS(),llid));
               }
               if(crs.getL( lIDEA )!= null){
                    sor.insTail(new Nug( crs.getL( lIDEA ).eS(), laccountingEntityID));
               }
               if(crs.getL( lIDLOC) != null){
                    sor.insTail(new Nug( crs.getL( lIDLOC ).eS(), llocationID));
               }if(crs.getL( lIDVAR )!= null){
                    sor.insTail(new Nug( crs.getL( lIDVAR ).eS(), lvariationID));
               }
               rv = crs.getL(lIDBOD).eS();
         }
          return rv == null ? lxValue : rv;
    }

    /**
     * A non-blank value must match OULX exactly with empty OUOBJN and OUTABL. A null or blank
     * value takes the first OUETYP 3 row whatever its OULX. The input is returned when no row
     * carries OUBOD.
     */
    public String getLXToBODTenantIdTranslation(String lxValue)
    {
          String rv = null;
          String sql;

         if (lxValue != null && lxValue.trim().length() != 0){
     		sql = "Select OUBOD from XOU" + " WHERE OUID" + " = 'OU' AND OUETYP='3' AND OULX"  + " = '"+ sqlQuote(lxValue) + "'"+  "" + " AND OUOBJN" + " = ''" + " AND OUTABL"
                 + " = ''";
         }else{
     	 	sql = "Select OUBOD from XOU" + " WHERE OUETYP='3' AND OUID"+ "='OU'" ;
         }

          Nug resultSet;
		    Nug crs; 
		    
         if( (resultSet = execSQLStatement( sql )) != null && (crs = resultSet.getHead()) != null && crs.getL( lOUBOD ) != null) 
         {
        	 rv = crs.getL( lOUBOD ).eS(); 
         }
         return rv == null ? lxValue : rv;
    }

    public String getLXToBODEnterpriseHierarchyTranslation(String lxValue)
    {
         String rv = null;
         // The == test holds only when lxValue is the very same String object as the empty
         // literal; then the cached value is returned without a query.
         if( lxValue  == "" &&  defLXToBODHierarchy != null) {
              return defLXToBODHierarchy;
         }

         String sql = "Select * from XOU" + " WHERE OUID" + " = 'OU' AND OULX" + " = '"
                 + sqlQuote(lxValue) + "'" + " AND OUOBJN" + " = ''" + " AND OUTABL"
                 + " = ''";
         
        Nug resultSet;
        Nug crs;
        
        if( (resultSet = execSQLStatement( sql )) != null && (crs = resultSet.getHead()) != null ) 
         {
        	 rv = crs.getL( lOUBOD ).eS();  
         }
         // The cache is filled only from a real row for the empty value, never from the fallback.
         if( rv != null && defLXToBODHierarchy == null && lxValue.equals("")) {
              defLXToBODHierarchy = rv;
         }
             
         return rv == null ? lxValue : rv;
    }

    /**
     * Wraps the statement as a Statement child of an Execute Nug labelled BpcsDoc and routes it
     * through a fresh MsgXCtrl each call, with this object's security and an empty Envelope as the
     * return envelope. Callers treat a null reply as no result, and the load methods treat a
     * MessageDetails child as failure.
     */
    public Nug execSQLStatement(String statement)
    {
         Nug r = null;
         Nug bpcsDoc = new Nug( "Execute", lBpcsDoc);

         bpcsDoc.insTail( new Nug(statement, lStatement));
         Lug.buzz("lxBodTranslation execSqlStatement "+ statement);
         MsgXCtrl cMsgXCtrl = new MsgXCtrl();
         cMsgXCtrl.init( null, null, null, null, false, null);
         cMsgXCtrl.setSecStuff( security );
         Nug retEnv = new Nug("",lEnvelope);
         cMsgXCtrl.setRetEnv(retEnv);
         r = cMsgXCtrl.routeMsg(bpcsDoc);
         return r;
    }

     /**
      * Label Nugs used both to read named columns and attributes from query replies and to label
      * the Nugs this class builds.
      */
     public static final Nug lBpcsDoc = Lug.Really( "BpcsDoc" );
     public static final Nug lExecute = Lug.Really( "Execute" );
     public static final Nug lStatement = Lug.Really( "Statement" );
     public static final Nug lxpath = Lug.Really( "xpath" );
     public static final Nug lOUENT = Lug.Really( "OUENT" );
     public static final Nug lINENT = Lug.Really( "INENT" );
     public static final Nug lINLX = Lug.Really( "INLX" );
     public static final Nug lOUID = Lug.really( "OUID" );
     public static final Nug lOUBOD = Lug.Really( "OUBOD" );
     public static final Nug lENID = Lug.Really( "ENID" );
     public static final Nug lENOBJN = Lug.Really("ENOBJN" );
     public static final Nug lENENT = Lug.Really( "ENENT" );
     public static final Nug lENTABL = Lug.Really( "ENTABL" );
     public static final Nug lINOBJN = Lug.Really("INOBJN" );
     public static final Nug lENQUAL = Lug.Really( "ENQUAL" );
     public static final Nug lENETYP = Lug.Really( "ENETYP" );
     public static final Nug lINTABL = Lug.Really( "INTABL" );
     public static final Nug lOUOBJN = Lug.Really("OUOBJN" );
     public static final Nug lOUTABL = Lug.Really( "OUTABL" );
     public static final Nug lENNOUN = Lug.Really( "ENNOUN" );
     public static final Nug lOULX = Lug.Really( "OULX" );
     public static final Nug lFortressId = Lug.Really( "LXComponentLID" );
     public static final Nug lIDNOUN = Lug.Really("IDNOUN");
     public static final Nug lIDLX = Lug.Really("IDLX");
     public static final Nug lIDBOD = Lug.Really("IDBOD");
     public static final Nug lIDEA = Lug.Really("IDEA");
     public static final Nug lIDLID = Lug.Really("IDLID");
     public static final Nug lIDLOC= Lug.Really("IDLOC");
     public static final Nug lIDVAR = Lug.Really("IDVAR");
     public static final Nug lschemeAgencyID = Lug.Really("schemeAgencyID");
     public static final Nug llocationID = Lug.Really("locationID");
     public static final Nug laccountingEntityID = Lug.Really("accountingEntityID");
     public static final Nug lvariationID = Lug.Really("variationID");
     public static final Nug llid = Lug.Really("lid");
     public static final Nug lHash = Lug.Really("Hash");
     public static final Nug lEnvelope = Lug.Really("Envelope"); 
     public static final Nug lMessageDetails = Lug.Really("MessageDetails");
     public static final Nug lINID = Lug.Really("INID");
     public static final Nug lINBOD = Lug.Really("INBOD");
     public static final Nug lXID = Lug.really("XID");

    
  }
