package com.branerix.xmg.runtime;

import com.branerix.xmg.nug.FormatTranslator;
import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

/**
 * Handles host messages for a bob session. In private mode it steps past unexpected host panels
 * until one of three end panels is reached, then releases.
 */
public class BobXMe implements RoutSockListener {
    //member variables

	protected FactSock bpcsFS; 

	protected MsgXCtrl msgXCtrl;

	private Nug retMsg;

	protected Nug pbob;

	protected Nug bobsBack; //blank bob message(s) to be sent to host

	private Nug fullMsg;
	private FormatTranslator cnvFormatTranslator = new FormatTranslator(false); 
	
	boolean privateMode; //private or public mode

	private boolean f3or12 = true;
    
    private Nug lineAlias = lLine;
    
    private String lgpro; 
    private String lgpan;
    private Nug lgpanNum; 
    private String lgpanName;
	
    private BobXMe parentBobXMe;

	private int deathScreenTries; // count of number of death panel tries.


	//local scratch cursors used by methods
    private NugCur gbooc = new NugCur();
    private NugCur gbobs = new NugCur();
    private NugCur ncfbrcoc = new NugCur();

    public static final Nug 
    lReturn = Lug.really("Return"),
    lField = Lug.really("Field"),
    lValue = Lug.really("Value"),
    lBobMsg = Lug.really("BobMsg"),
    lProgramName = Lug.really("ProgramName"),
    lPanelName = Lug.really("PanelName"),
    lReply = Lug.really("Reply"), 

    lSubfile = Lug.really("Subfile"),
    lOccurrence = Lug.really("Occurrence"),
	lName = Lug.really("Name"),
    lType = Lug.really("Type"),
	lLength = Lug.really("Length"),
    lIndex = Lug.really("Index"),
    lAlias = Lug.really("Alias"),
    lDataType = Lug.really("DataType"),

    lschemeAgencyID = Lug.really("schemeAgencyID"),
    lschemeAgencyName = Lug.really("schemeAgencyName"),
    lschemeName = Lug.really("schemeName");

   
    /**
     * Get the value for the decimal separator of the user's region and set the date format.
     */
    protected int getDecimalSeparator(String user) {
        Nug lXURGCD = Lug.Really("XURGCD");
        final int DEFUALT_DEC_SEP = 0;
        Nug lBpcsDoc = Lug.Really("BpcsDoc");
        Nug lStatement = Lug.Really("Statement");
        Nug r = new Nug(); 
        Nug bpcsDoc = new Nug("Execute", lBpcsDoc);
        // quotes are doubled so the value stays inside the SQL string literal
        String sql = "SELECT XURGCD FROM ZXU"+ " WHERE XUUSER =  '" + (user == null ? null : user.replace("'", "''")) + "'";
        bpcsDoc.insTail(new Nug(sql, lStatement));
        MsgXCtrl msgx = new MsgXCtrl();
        msgx.init(null, null, null, null, false, null);
        msgx.setSecStuff(this.msgXCtrl.getSecStuff());
        // The query runs on a separate MsgXCtrl that only takes over this instance's security
        // settings.
        r = msgx.routeMsg(bpcsDoc);
        
        if ((r!= null) && (r.getHead() != null)) { //file found
            Nug regCode = r.getHead().getL(lXURGCD);
            if (regCode != null && regCode.eS().trim().length() > 0) {
                sql = "SELECT RADEC, RADFMT FROM ZRA"+ " WHERE RAKEY =  '" +  regCode.eS().trim().replace("'", "''") + "'";
                // The same request is reused, with only its statement text replaced.
                bpcsDoc.getL(lStatement).aS(sql);

                r = msgx.routeMsg(bpcsDoc);
                if (r != null && r.getHead() != null) { //file found
                    // Setting the date format is a side effect. If the user or the region is not
                    // found, the date format is left unchanged and 0 is returned.
                    this.bpcsFS.setDateFormat(r.getHead().getL(Lug.Really("RADFMT")).eS());
                    return r.getHead().getL(Lug.Really("RADEC")).eI();
                }
            }
        }
        return DEFUALT_DEC_SEP; 
    }
    
    public String removeTrailingZeroes(String number) {
        StringBuffer b = new StringBuffer(number);
        int l = b.toString().length() - 1;
        boolean done = false;
      
        // The first character is never removed, so "000" becomes "0". Zeros are stripped whether
        // or not a decimal point is present, so "1.500" gives "1.5" and "100" gives "1".
        for (int i = l; !done && (i > 0) ; i--) {
            if (b.charAt(i) == '0')
                b.deleteCharAt(i);
            else
                done = true;
        }
        // Only an empty input reaches here with nothing left; it returns "0".
        if (b.length() == 0)
            b.append("0");
        return (b.toString());
    }
    
    /**
     * Get the field with the desired name from a bob cursor.
     * 
     * @param ncbob Cursor for layout similar to that returned by IDF.
     * @param cf Element whose name to search for.
     * @return Field found, or null. 
     */
    private Nug findBobField(NugCur ncbob, Nug cf) {
        Nug cur, coc, r = null;
        NugCur nccur = NugCur.getInst();

        boolean dt = false;
        
        // The cursor is cleared so the search always starts at the first element. The first Field
        // whose Name matches case-insensitively wins.
        ncbob.clear();

        if ((cf.getL(lType) != null) && (cf.getL(lType).eS().equalsIgnoreCase("date"))) dt = true;

        while ((r == null) && ((cur = ncbob.getNext()) != null)) {
            if (cur.eLabel() == lField) { //value found
                nccur.setColl(cur);
                if ( ((coc = nccur.getL(lName)) != null)
                        && (coc.eS().equalsIgnoreCase((cf.eS())))) {
                    r = cur;
                } 
             }
         }
        nccur.release();
        return r;
    }

    /**
     * Get the value of a field in the subfile occurrence with the given index.
     * 
     * @param ncb Cursor for layout similar to that returned by IDF.
     * @param occurenceIndex Index of the occurrence to search in.
     * @param cmf Element to search for; its alias, if any, is used as the name.
     * @return Value for field specified, or null. 
     */
    private Nug getBobOccurrence(NugCur ncb, int occurenceIndex, Nug cmf) {
        Nug bobsub = ncb.getL(lSubfile);
        Nug r = null, c, i, f, n;

        if (bobsub != null) {
            // This uses the member cursors gbobs and gbooc, so calls on one instance must not
            // overlap.
            gbobs.setColl(bobsub);
            while ((r == null) && ((c = gbobs.getNext()) != null)) {
                if ((c.eLabel() == lOccurrence) &&
                        ((i = c.getL(lIndex)) != null) && 
                        (i.eI() == occurenceIndex)) {
                    gbooc.setColl(c);
                    String a = cmf.getIA(lAlias, cmf.eS());
                    while ((r == null) && ((f = gbooc.getNext()) != null)) {
                        if (((n = f.getL(lName)) != null) && (n.eS().equalsIgnoreCase(a))) {
                            r = f.getL(lValue);
                        } 
                    } 
               }
            }
        
        }
        return r;
    }
        
    /**
     * Get the component that matches the name given and 
     *     an occurrence component that matches a value in one of its decendants of VARYING depth. 
     * @param ncbobSubfile Cursor for layout similar to that returned by IDF.
     * @param cmf Element to search for.
     * @param value Value of field to search for. 
     * @param row Further elements to match for nested searches.
     * @return Occurrence found, or null. 
     */
    private Nug findBobRow(NugCur ncbobSubfile, Nug cmf, Nug value, Nug row) {
        Nug cOcc, coc, cn;

        /* return value */
        Nug r = null;
        
        String cfn, strOrNum;
        Nug son, val, temp = null;

        int cnt  =0;

        boolean foundEmpty = false;

        int cntEmpty = 0;

        if (cmf == null) { //nothing to do?
            Lug.buzz("BobXMe findBobRow cmf Entry is NULL");
            return null;
        }
        cfn = cmf.eS();

        NugCur oc = NugCur.getInst();
        NugCur rowC = NugCur.getInst();
        // row must not be null. An empty row means a single-level search.
        if (row.getHead() != null)
            rowC.setColl(row);

        Lug.buzz("BobXMe FindBobRow " + (cmf == null?"NULL":cmf.eLabel().eS()) 
                + " " +(value == null?"NULL":value.eS()));
        
        ncbobSubfile.clear();
        while ((r == null) && ((cOcc = ncbobSubfile.getNext()) != null)) {
            oc.setColl(cOcc);
            boolean foundIt = false;
            while ((r == null) && !foundIt && !foundEmpty   && ((coc = oc.getNext()) != null)) {
                ncfbrcoc.setColl(coc);
                if ((coc.eLabel() == lField) && ((cn = ncfbrcoc.getL(lName)) != null)
                        && (cfn.equalsIgnoreCase(cn.eS()))) { //value found
                  strOrNum = null;
                  if ((value != null) && (((val = ncfbrcoc.getL(lValue)) != null))) {
                      if ( ((son = coc.getIA(lType)) == null) ) {
                          if ((son = cmf.getL(lDataType)) != null) 
                              strOrNum = son.eS();
                      } else	strOrNum = son.eS();
                      if (strOrNum == null)
                          strOrNum = coc.getIA(lType, "");
                      // Numeric values compare through eI, Decimal values through eBD, and
                      // anything else as case-insensitive text. The type comes from the field's
                      // Type attribute, then from the element's DataType.
                      if (strOrNum.equalsIgnoreCase("Numeric")) {
                          if (val.eI() == value.eI()){
                              r = cOcc;
                              foundIt = true;
                          }
                      } else if (strOrNum.equalsIgnoreCase("Decimal")) { //decimal check
                          Nug dValue = null;
                          // For a date element, the incoming value is also reordered to the host
                          // date order from getZPA, and either form may match.
                          if ((cmf.getL(lType) != null)	// check the metadata type 
                            && (cmf.getL(lType).eS().equalsIgnoreCase("date"))) {
                              int dt = this.bpcsFS.getZPA(); 
                              dValue = formatDate(value, cmf.getL(lLength).eI(), dt);
                          }
                          if (((dValue != null) && (val.eBD().equals(dValue.eBD())))
                                  || (val.eBD().equals(value.eBD()))) {
                              r = cOcc;
                              foundIt = true;
                          }
                      } else if ((val.eS()).equalsIgnoreCase(value.eS())) {
                          r = cOcc;
                          foundIt = true;
                      } else if ((val.eS()).equalsIgnoreCase("")) { //empty value
                          cntEmpty++;
                          // Two empty values in a row end the whole search. The occurrence holding
                          // the second one is returned with its own value overwritten to "empty",
                          // and foundEmpty stops both loops.
                          if ((cntEmpty > 1) ) {
                              r = cOcc;
                              r.aS("empty");
                              foundEmpty = true;
                          }
                      } else cntEmpty = 0;
                      
                      //recursive search return Occurrence partially for nested subfiles
                      if ((rowC!= null) && foundIt) {
                          cmf = rowC.getNext();
                          if (cmf != null) { //recursive search
                              temp = value;
                              value = temp.getHead();
                              temp.delHead();
                              cfn = cmf.eS();
                              r = null;
                              foundIt = false;
                          } else if (temp != null) //restore to current poistion 
                              value = temp;
                      }
                      
                      if (foundIt || foundEmpty) {
                          // The matched occurrence is removed from the subfile cursor, so a later
                          // search over the same cursor cannot return it again.
                          ncbobSubfile.del();	/* remove the occ found. */
                      }
                  }
                 }
              } //end while
            
        }//end outer while
        
        oc.release();
        rowC.release();
            
        return r;
    }

    /**
     * Get the value for the panel cursor to panel map field given.
     * 
     * @param ncpanel Cursor on the panel map for the panel.
     * @param cf Element to search for. 
     * @return Value for field specified. 
     */
    private Nug getPanelMapField(NugCur ncpanel, Nug cf) {
        Nug r = null;
        r = ncpanel.getL(cf.eLabel());
        return r;
    }
    
    
    public Nug formatDate(Nug value, int len, int izpa) {
        Nug dValue;
        String val = value.eS(); 
        dValue = new Nug(value.eS(), value.eLabel());
        
        String year, month, day;
        
        
        // A value of ten or more characters is read as yyyy-mm-dd, and one of eight characters as
        // yyyymmdd. A len below 10 (or up to 8 for the short form) keeps only the two-digit year.
        // Any other length yields all zeros.
        if (val.length() >= 10) {
            if (len < 10) year = val.substring(2, 4);
            else year = val.substring(0, 4);
            month = val.substring(5, 7);
            day = val.substring(8, 10);
        } else if (val.length() == 8) {
            if (len <=8) year = val.substring(2, 4);
            else year = val.substring(0, 4);
            month = val.substring(4, 6);
            day = val.substring(6, 8);
        } else {
            year = "00";
            month = "00";
            day = "00"; 
        }
        // izpa 1 gives year, month, day; 3 gives day, month, year; any other value gives month,
        // day, year. No separators are used.
        if (izpa == 1)
            val = year + month + day;
        else if (izpa == 3)
            val = day + month + year;
        else
            val = month + day + year;
        
        dValue.aS(val);

        return dValue;
    }


    /**
     * Send the modified bob returned from host message. 
     */
    protected synchronized int nwiXSend() {
        int rcode = -1;

        String s;
        logBob(pbob);
        // Text is printed only in web-service mode. In that mode a non-null pbob replaces the
        // bobsBack text as what is sent.
        String y = cnvFormatTranslator.toEntireXmlNwiStr(this.bobsBack);
        if (this.bobsBack != null ) {
            if (this.bpcsFS.isWebService) {	
            System.out.println(y);
            }
        }
        if (this.pbob != null ) {
            if (this.bpcsFS.isWebService) {
            y = cnvFormatTranslator.toEntireXmlNwiStr(this.pbob);
            System.out.println(y);
            }
}
        // The last character of the serialized text is replaced by a return code of "0" before
        // sending.
        s = y.substring(0, y.length()-1)  + "<returncode>\"0\")";
        Lug.buzz("BobXMe nwiXSend", s);
        // A negative send result marks the socket dead. bobsBack is cleared either way, so the
        // next reply starts empty.
        if ((rcode = this.bpcsFS.send(s)) < 0) FactSock.deadSock(bpcsFS); 
        this.bobsBack = null;
            return rcode;
    }

    /** 
     * See if at a required panel
     * 
     * @param bob
     * @param atpro required program name
     * @param atpan required panel name
     * @return
     */
    private boolean atPanel(Nug bob, String atpro, String atpan) {
        boolean correctPan = false;
        Nug proName, panName;
        Nug atpanNum; String atpanName;
        if (atpan !=null ) {
            // Panel ids split into a five-character name and a suffix, so "PANEL01" gives name
            // "PANEL" and suffix "01". The suffixes are compared through eI, not as text.
            atpanNum = new Nug(atpan.substring(5, atpan.length()));
            atpanName = atpan.substring(0, 5);
        } else {
            atpanNum = new Nug("0");
            atpanName = "";
        }
        // As a side effect, the last program and panel seen are kept in lgpro, lgpan, lgpanName
        // and lgpanNum. They are reset first, so a null bob leaves them null.
        lgpan = null;
        lgpro= null;
        lgpanNum = null; lgpanName = null;
        
        if ((bob != null)
                && (proName = bob.getIA(lProgramName)) != null
                && (panName = bob.getIA(lPanelName)) != null) {
            lgpro = proName.eS();
            lgpan = panName.eS();
            if (lgpan.length() > 5) {
                lgpanNum = new Nug(lgpan.substring(5, lgpan.length()));
                lgpanName = lgpan.substring(0, 5);
            } else {
                lgpanNum = new Nug(0);
                lgpanName = "PANEL";
            }
            if (lgpro.equals(atpro)  
                    && (lgpanName.equalsIgnoreCase(atpanName)) && (lgpanNum.eI() == atpanNum.eI())) {
                correctPan = true; 
            }
        }
        return correctPan;
    }

   
    /**
     * Click the F key needed to exit a death screen.
     * 
     * @param x BobMessage incoming from host, or a message holding it.
     */
    public void hdlPrivateMode(Nug x) {
        boolean sndMsgX = true;
        Nug bob;
        if (x.eLabel() == lBobMsg) 
            bob = x;
        else
            bob = x.getL(lBobMsg);
        // There are at most 99 tries per instance. After that, or when the message has no program
        // name, the socket is marked dead and error -1000 is reported.
        if (++deathScreenTries < 100 && !bob.getIA(lProgramName, "").equals("")) { 
            // These three program and panel pairs end the loop. A nested instance leaves the final
            // send to its parent.
            if (atPanel(bob, "SYS500D", "SYS50006") ||
                    atPanel(bob, "SYS500XF", "PANEL01") ||
                    atPanel(bob, "SYS500X1", "PANEL0")
                    ) {
                if (parentBobXMe != null) sndMsgX = false;
                release(sndMsgX);
            } else if (!bpcsFS.getWebTop() && bob.getL(lField) == null ) {
                if (bobsBack == null) bobsBack = new Nug("", lReply);
                bobsBack.insHead(new Nug("enter", lReturn));
                nwiXSend();
            } else {
                attemptF(getDeathKey(bob));
            }
        } else { // oh dear, something went wrong timied out
            FactSock.deadSock(bpcsFS);
            bob.getIA(lProgramName);
            String pn = "Panel not found. Check if the ERPLX environment requires a valid IDF Environment" ;
            if (parentBobXMe != null) 
                sndMsgX = false;
            Log.addLog(9, pn, "BobXMe.hdlPrivateMode");
            msgXCtrl.reportError(retMsg, -1000, pn, null);
            release(sndMsgX);
        }
    }

    public boolean isAccept(Nug bob) {
        boolean found = false;
        String ind = "";

        Nug n, name, val;
        NugCur nc = NugCur.getInst(bob); 

        if (bob != null) {
            while (!found && ((n = nc.getNext()) != null)) {
                name = n.getL(lName); 
                if (name != null && name.eS().equalsIgnoreCase("XFKYL1")) {
                    val = n.getL(lValue);
                    ind = val.eS();

                    // Only a panel that offers F6 without offering F3 or F12 counts as accept.
                    if (ind.indexOf("F6")!= -1 
                            && ind.indexOf("F3") == -1 &&  ind.indexOf("F12") == -1)
                    found = true;
                }
              }
        }
        nc.release();
        return found;
    }
    public String getDeathKey(Nug bob) {
        Nug n, name, val;
        NugCur nc = NugCur.getInst(bob);
        String ind = "";
        String deathKey = null;
        boolean f6 = false,
            f12 = false,
            f3 = false;

        while (deathKey == null
                && ((n = nc.getNext()) != null)) {
            if (((name = n.getL(lName)) != null) && (name.eS().equalsIgnoreCase("XFKYL1"))
                    && ((val = n.getL(lValue)) != null)) {
                ind = val.eS();
                if (ind.indexOf("F3")> -1) f3 = true;
                if (ind.indexOf("F12")> -1)  f12 = true;
                if (ind.indexOf("F6")> -1) f6 = true;
                // The priority is F3, then F12, then F6. The flags carry over between fields, but
                // the scan stops at the first XFKYL1 field that offers any of them.
                if (f3) deathKey = "F3";
                else if (f12) deathKey = "F12";
                else if (f6) deathKey = "F6";
            } 
        } 
        nc.release();

        // When no key is offered, F12 and F3 alternate across calls, starting with F12 because
        // f3or12 starts true.
        if (deathKey == null)
            if (!f3or12) {
                deathKey = "F3";
                f3or12 = true;
            } else {
                deathKey = "F12";
                f3or12 = false;
            }
        return deathKey;
    }
 
    /*
     * Receive a message( sent from the host as a result of MsgXCtrl).
     * 
     * @see com.branerix.xmg.runtime.RoutSockListener#recvHostMsg(com.branerix.xmg.runtime.RoutSockEvent)
     */
    @Override
    public void recvHostMsg(RoutSockEvent e) {
        Nug bob = null;
        boolean sndMsgX = true;
        NugCur ncx = NugCur.getInst();
        NugCur ncbob = NugCur.getInst();

        // Host messages are acted on only in private mode; otherwise they are only logged.
        if (privateMode) {
            Lug.buzz("BobXMe recvHostMsg Private Mode", "");
            // A zero-length event means the host connection ended. A nested instance detaches from
            // its parent and leaves the send to it.
            if (e.getLength() == 0) {
                Lug.buzz("BobXMe recvHostMsg", " bpcs died");
                FactSock.deadSock(bpcsFS); 
                if (parentBobXMe != null) {
                	parentBobXMe.setInclBobXMe(null);
                    sndMsgX = false;
                }
                release(sndMsgX);
            } else {
                Nug x = e.getNug(); //incoming data from host
                if (x.eLabel() == lBobMsg) 
                    bob = x;
                else {
                    ncx.setColl(x);	
                    bob = ncx.getL(lBobMsg);
                }
                ncbob.setColl(bob);

                if (bob.getIA(lProgramName) == null) {
                    FactSock.deadSock(bpcsFS);
                    if (parentBobXMe != null) {
                        parentBobXMe.setInclBobXMe(null);
                        sndMsgX = false;
                    }
                    release(sndMsgX);
                } else if (atPanel(bob, "SYS500D", "SYS50006") ||
                        atPanel(bob, "SYS500XF", "PANEL01") ||
                        atPanel(bob, "SYS500X1", "PANEL0")
                        ) {
                    if (parentBobXMe != null) {
	                    parentBobXMe.setInclBobXMe(null);
	                    sndMsgX = false;
                    }
                    release(sndMsgX);
                } else if (ncbob.getL(lField) == null)  {
                    if (bobsBack == null) bobsBack = new Nug("", lReply);
                    bobsBack.insHead(new Nug("enter", lReturn));
                    nwiXSend();
                } else {
                    attemptF(getDeathKey(bob));
                }

            }
        } else {
            Lug.buzz("BobXMe RecvHostMsg", "NOT Handling Host message");
        }
        ncx.release();
        ncbob.release();
    }

    /**
     * Copy the acknowledged values from the processed message into the return message.
     * 
     * @param ack Message naming the elements to acknowledge.
     * @param cur Current message that was processed.
     */
    private void hdlAcks(Nug ack, Nug cur) {
        if ((ack == null) || (cur == null)) return;
        
        Nug ac, acl, it;
        Nug replyLine = null;
        NugCur ncack = NugCur.getInst(ack);
        NugCur nccur = NugCur.getInst(cur); 
        NugCur ncackLine = NugCur.getInst();

        // For line records, each acknowledged child found in cur is copied into one reply line.
        // That line is created and enveloped only when the first match is found.
        if ((cur.eLabel() == lineAlias) && (ac = ack.getL(lineAlias))!= null  ){
            ncackLine.setColl(ac);
            while ((acl = ncackLine.getNext()) != null) {
                if ((it = nccur.getL(acl.eLabel())) != null) {
                    if  (replyLine == null) {
                        replyLine = new Nug("", lineAlias);
                        makeEnvelope(replyLine); //root element for line only records
                    }
                    replyLine.replL(it); //Alias will already be id'ed
                }
             }
        } else {
            while ((ac = ncack.getNext()) != null) {
                // line entries are skipped here
                if ((ac.eLabel() != lineAlias) && (it = getPathValue(fullMsg, ac)) != null) {
                    // All other entries are read from fullMsg by path and written to retMsg
                    // without the scheme attributes.
                    it.getInstaTellMe().delL(lschemeAgencyName); //should not be returned
                    it.getInstaTellMe().delL(lschemeAgencyID); //should not be returned
                    it.getInstaTellMe().delL(lschemeName); //should not be returned

                    setPathValue(retMsg, ac,  it);
                }
            }
        }
        ncack.release();
        nccur.release();
        if (ncackLine != null) ncackLine.release();
    }

    private void logBob(Nug pbob) {
        if (pbob != null) {
            Nug c = pbob.getHead();
            if (c != null) {
                String reference = "";
                String detail;
                detail = "Program: " + pbob.getIA(lProgramName, "") 
                + " Panel: " + pbob.getIA(lPanelName, "");
                // Without a socket, the reference falls back to fixed text. Nothing is logged
                // without a message controller or when the bob has no children.
                if(bpcsFS != null)
                    reference = bpcsFS.getHost() + " " + bpcsFS.getPort() + " " + bpcsFS.getInstance() + " ";
                else
                    reference = "SSAERP LX ";
                if (msgXCtrl != null) {
                    Log.addLog(335, reference + detail, msgXCtrl.getReference(), null, "BobXMe");
                    Log.addLog(401, reference + detail, msgXCtrl.getReference(), pbob, "BobXMe");
                }
            }
        }
    }
    

}
