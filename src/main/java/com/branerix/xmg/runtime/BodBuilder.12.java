package com.branerix.xmg.runtime;
import com.branerix.xmg.inoutbox.XIDDao;
import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Turns mapped element definitions into values using result-set fields, translations, substrings
 * and called programs. It is Runnable so that the next result set can be fetched on a separate
 * thread.
 */
public class BodBuilder implements Runnable {

    public static final Nug lfield = Lug.Really("field");
    public static final Nug lname = Lug.Really("name");
    public static final Nug lxpath = Lug.Really("xpath");
    public static final Nug lvalue = Lug.Really("value");
    public static final Nug lConcatenation = Lug.Really("Concatenation");
    public static final Nug lNormalAttribute = Lug.Really("NormalAttribute");
    public static final Nug lDateTime = Lug.Really("DateTime");
    public static final Nug lAmount = Lug.Really("Amount");
    public static final Nug lExpressions = Lug.Really("Expressions");
    public static final Nug ltranslation = Lug.Really("translation");
    public static final Nug ldefaultTime = Lug.Really("defaultTime");
    public static final Nug lExecuteInstruction = Lug.Really("ExecuteInstruction");
    public static final Nug lexecuteProgram = Lug.Really("executeProgram");
    public static final Nug lParameters = Lug.Really("Parameters");
    public static final Nug lapiField = Lug.Really("apiField");
    public static final Nug lrule = Lug.Really("rule");
    public static final Nug lAttribute = Lug.Really("Attribute");
    public static final Nug lCondition = Lug.Really("Condition");
    public static final Nug lWorkElement = Lug.Really("WorkElement");
    public static final Nug ltype = Lug.Really("type");
    public static final Nug lmethod = Lug.Really("method");
    public static final Nug lclasstype = Lug.Really("classtype");
    public static final Nug ltranslationRequired = Lug.Really("translationRequired");
    public static final Nug lnumberOfCharacters = Lug.really("numberOfCharacters");
    public static final Nug lstartPosition = Lug.really("startPosition");
    public static final Nug lSenderReference = Lug.Really("SenderReference");
    public static final Nug lLXVariationID = Lug.Really("LXVariationID");
    Nug inbound = null;
    Nug expRule = null;
    Nug security = null;
    Nug rsBucket = null;
    StringBuffer srid;
    String noun;
    Nug curResultSet = null;
    MsgXCtrl msgX = null;
    RepeatingElement re;
    ExpressionEvaluator eEval = null;
    LXGlobalElements gEl = null;
    Nug lMsg = null;

    private String revisionid = null;

    /**
     * Takes the first source that applies: an ExecuteInstruction, then DateTime Expressions, then
     * a DateTime field, then the element's own field. With none of these it uses the current
     * timestamp. A value with field and time parts comes out as e.g. 20240131 plus 93015 giving
     * 2024-01-31T09:30:15Z.
     */
    public Nug processDateTime(Nug cEl, Nug value,
                                       Nug resultSet, ExpressionEvaluator ee) {
        String df = "YYYYMMDD";
        String tf = "HHMMSS";
        String ds = "-";
        String ts = ":";
        Nug fld = null;
        Nug dt = cEl.getL(lDateTime);
        Nug execI = null;
        Nug parms = null;
        // A DateTime child with content supplies the field, instruction and parameters. Otherwise
        // the instruction is read from the element itself.
        if (dt != null && dt.getHead() != null) {
            fld = dt.getIA(lfield);
            execI = dt.getL(lExecuteInstruction);
            parms = dt.getL(lParameters);
        } else {
            execI = cEl.getL(lExecuteInstruction);
            if (execI != null) {
                parms = execI.getL(lParameters);
            }
        }
        if (execI != null) {
            if (parms != null) {
                value = getPcmlDateTime(execI, value, parms, resultSet, ee);
            } else {
                Nug xval = null;
                if (execI != null) {
                    xval = getPcmlDateTime(execI, value, null, resultSet, ee);
                }

                // A null result from getPcmlDateTime means the instruction has type SQL, so the
                // value is built by running the element's instructions instead.
                if (xval == null) {
                    Nug svalue = executeAllInstructions(cEl, value, true,
                            resultSet, true, cEl,  ee);
                    if (dt != null) {
                        // svalue is rebuilt from value, not from the instruction result, and then
                        // copied back into value in place.
                        svalue = new Nug(makeLxDate(value.eS(), df, ds),
                        svalue.eLabel());
                        value.aS(svalue.eS());
                    }
                } else {
                    value.aS(xval.eS());
                }
            }
        } else if (dt != null && dt.getL(lExpressions) != null) {
            Nug execIns = 
                SoaWidget.getExpInst(value, dt, inbound, resultSet, expRule);
            // The instruction is called only when the expression rule is "pass". Any other outcome
            // just reformats the date.
            if (expRule != null && expRule.getL(lrule).eS().equalsIgnoreCase("pass") && 
                execIns != null) {
                parms = execIns.getL(lParameters);
                if (parms != null) {
                    value = getPcmlDateTime(execIns, value, parms, resultSet, ee);
                } else {
                    value = getPcmlDateTime(execIns, value, null, resultSet, ee);
                }
            } else {
                if (value != null) {
                    value = new Nug(makeLxDate(value.eS(), df, ds),
                                                value.eLabel());
                }
            }
        } else if (fld != null) {
            Nug tm;
            if (fld.eS().indexOf(":db_" ) != -1) {
                tm = getFieldNug(fld.eS(), resultSet);}
            else
                tm = getFieldValues(fld, resultSet);
            if (tm != null && (tm = tm.getHead()) != null &&
                dt != null && value != null) {
                // A zero time with a defaultTime attribute uses that default. A zero time without
                // one yields the date alone with no time part.
                if (tm.eI() == 0 && dt.getIA(ldefaultTime) != null) {
                    String s = dt.getIA(ldefaultTime).eS();
                    tm = new Nug(s, tm.eLabel());
                } else if (tm.eI()==0) {
                    value = new Nug(makeLxDate(value.eS(), df, ds),
                    value.eLabel());
                    return value;
                }
                value = new Nug(makeLxDate(value.eS(), df, ds),
                                value.eLabel());
                value =
 new Nug(value.eS() + "T" + makeLxDate(tm.eS(), tf, ts) +
 "Z", value.eLabel());
            }
        } else if (value != null) {
            // Reached only when no DateTime field was found. An element without its own field gets
            // the current timestamp.
            fld = cEl.getIA(lfield);
            if (fld != null) {
                Nug tm = getFieldValues(fld, resultSet);
                if (tm!=null && (tm=tm.getHead())!=null)
                  value = new Nug(makeLxDate(tm.eS(), df, ds), value.eLabel());
            } else {
                value.aS(getCurrentDate());
            }
        }
        return value;
    }


    protected String getCurrentDate() {
        Date d = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat();
        // SimpleDateFormat formats in the JVM default time zone; the trailing Z is appended as
        // literal text.
        sdf.applyPattern("yyyy-MM-dd'T'HH:mm:ss");
        String s = sdf.format(d);
        return s + ("Z");

    }


    /**
     * Attaches the amount's attribute, such as a currency or unit, to a fresh copy of value. The
     * incoming node itself is not modified.
     */
    public Nug processAmount(Nug cEl, Nug value, 
                                     Nug resultSet) {
        Nug amt = cEl.getL(lAmount);
        Nug normalAtt = cEl.getL(lNormalAttribute);
        // Without an Amount child, an element whose classtype is amount or quantity serves as its
        // own amount definition.
        if (amt == null && cEl.getIA(lclasstype) != null &&
            (cEl.getIA(lclasstype).eS().equalsIgnoreCase("amount") ||
            cEl.getIA(lclasstype).eS().equalsIgnoreCase("quantity")))
            amt = cEl;
        Nug amtF = amt.getIA(lfield);
        Nug amtN = amt.getIA(lname);
        Nug tranNug = cEl.getL(ltranslation);
        String tval = null;
        if (tranNug != null)
            tval = getTranslation(value.eS(), cEl);
        if (amtF != null) {
            String fld = amtF.eS();
            Nug n = Lug.Really(fld);
            Nug re = getFieldValues(n, resultSet);
            if (re != null && re.getHead() != null) {
                String attvalue = re.getHead().eS();
                n = Lug.Really(amtN.eS());
                value = new Nug(value.eS(), value.eLabel());
                // A NormalAttribute child overrides both the attribute name and, when it has a
                // field, the attribute value.
                if (normalAtt != null) {
                    amt = normalAtt.getL(lAttribute);
                    n = Lug.Really(amt.getIA(lname).eS());
                    if (amt.getIA(lfield) != null) {
                        re = getFieldValues(amt.getIA(lfield), resultSet);
                        if (re != null && re.getHead() != null) {
                            attvalue = re.getHead().eS();
                        }
                    }
                }
                if (amt.getIA(ltranslation) != null) {
                    String s = getTranslation(attvalue, amt);
                    attvalue = s;
                }
                value.setIA(new Nug(attvalue, n));
            }
        }
        return value;
    }


    public Nug processTranslation(Nug cEl, Nug value) {
        String s = getTranslation(value.eS(), cEl);
        value.aS(s);
        return value;
    }


    /**
     * Each call appends to srid, so values "A" then "B" give a SenderReference of "AB". The
     * Repeating_Element marker is never appended.
     */
    public void setSrid(Nug cEl, Nug value) {
        Nug xpath = cEl.getIA(lxpath);
        if (value.eS() != null &&
            !value.eS().equalsIgnoreCase("Repeating_Element")) {
            if (srid == null)
                srid = new StringBuffer();
            srid.append(value.eS());
            NugCur nc = NugCur.getInst(inbound);
            Nug next = nc.getL(lSenderReference);
            // An existing SenderReference on the inbound message is updated in place. A new one is
            // created carrying the element's xpath.
            if (next != null) {
                next.aS(srid.toString());
            } else {
                next = new Nug(srid.toString(), lSenderReference);
                next.setIA(new Nug(xpath.eS(), lxpath));
                nc.insTail(next);
            }
            nc.release();
        }
    }

  public Nug executePcml(Nug instruction, Nug value, 
                                 Nug parms, Nug resultSet, 
                                 ExpressionEvaluator ee) {
    Nug myinst = 
      fetchInstruction(instruction.getIA(lname).eS());
    if (myinst != null && myinst.getIA(lexecuteProgram) != null) {
      String pcmlCallProgram = myinst.getIA(lexecuteProgram).eS();
      String method = myinst.getIA(lmethod).eS();
      Nug buffy =
        new Nug(method, Lug.Really(pcmlCallProgram));
      NugCur nc = NugCur.getInst(myinst);
      nc.clear();
      Nug n;
      Nug val, fn;
      // Each entry of the looked-up instruction becomes one named parameter of the program call.
      while ((n = nc.getNext()) != null) {
        boolean db = (n.getIA(ltype) != null && 
                      n.getIA(ltype).eS().equalsIgnoreCase("database"));
        boolean con = (n.getIA(ltype) != null && 
                       n.getIA(ltype).eS().equalsIgnoreCase("constant"));
        boolean inb = (n.getIA(ltype) != null && 
                       n.getIA(ltype).eS().equalsIgnoreCase("inbound"));
        boolean apiF = (n.getIA(ltype) != null && 
                        n.getIA(ltype).eS().equalsIgnoreCase("apifield"));
        val = n.getIA(lvalue);
        fn = n.getIA(lfield);
        // With parameters present, db is taken from setParm, so an entry counts as a database
        // field only if a parameter maps it.
        if (parms != null) {
          Nug newval = new Nug("", lvalue);
          db = setParm(fn, newval, parms);
          // Only a mapped field name longer than one character replaces the configured value.
          if (newval.eS().length() > 1)
            val = newval;
        }
        String fname = null;
        if (fn != null) {
          fname = fn.eS();
          if (fname.indexOf('.') != -1) //drop the qualifier before the first '.'
            fname = fname.substring(fname.indexOf('.') + 1);
        }
        if (db && fname != null) {
          Nug fval = getFieldValues(val, resultSet);
          if (fval != null && fval.getHead() != null)
            buffy.insTail(new Nug(fval.getHead().eS(), 
                                          Lug.Really(fname)));

        } else if (con && fname != null)
          buffy.insTail(new Nug(val.eS(), Lug.Really(fname)));
        else if (inb && fname != null) {
          Nug defval = getFieldValues(fn, resultSet);
          if (defval != null && defval.getHead() != null) {
            value.aS(defval.getHead().eS());
            buffy.insTail(new Nug(value.eS(), Lug.Really(fname)));
          }
        }
        else if (apiF && val != null && !val.eS().equals("null") && 
                 fname != null) {
          // For apifield entries the value is sought in three places, in this order: a child of
          // value labelled with the configured name, value itself when its label matches and it is
          // not blank, and the WorkElement xpath.
          Nug we = value.getL(lWorkElement);
          Nug nn = Lug.Really(val.eS());
            if(value.getL(nn)!=null){
                buffy.insTail(new Nug(value.getL(nn).eS(),Lug.Really(fname)));
            }else if (value.eSLabel().equalsIgnoreCase (val.eS()) && value.eS().trim().length() >0 && fname != null) {
                if (!value.eS().equals("null"))
                    buffy.insTail(new Nug(value.eS(), 
                                          Lug.Really(fname)));                
            } else if (we != null && fname != null) {
                Nug xp = we.getIA(lxpath);

                if (value != null && xp != null &&
                    value.eSLabel().equalsIgnoreCase(xp.eS())) {
              buffy.insTail(new Nug(value.eS(), Lug.Really(fname)));

          } else if (xp != null && val != null &&
              val.eS().equalsIgnoreCase(xp.eS())) {
            buffy.insTail(new Nug(value.eS(), Lug.Really(fname)));
          }
        }
        if (value != null && 
            value.eS().equalsIgnoreCase("Remove_ELEMENT"))
          value.aS("0");
        // Removing the WorkElement here means later entries in this loop no longer see it.
        if (value != null && value.getL(lWorkElement) != null)
          value.delL(lWorkElement);
      }
    }
      
      Log.addLog(318,buffy,"BodBuilder:executePcml");
      
    ee.getSoapi().sendBpcs(buffy);
      
    Log.addLog(319,buffy,"BodBuilder:executePcml");
      
    if (nc != null)
        nc.release();
    return buffy;
  }
      return null;
  }

  /**
   * Calls the named date/time program and, on error code 0, sets value to date T time Z. For an
   * SQL-type instruction it returns null; otherwise value comes back unchanged when no call is
   * made or the call fails.
   */
  public Nug getPcmlDateTime(Nug instruction, Nug value, 
                                 Nug parms, Nug resultSet, 
                                 ExpressionEvaluator ee) {
    if (instruction != null) {
      String insN = instruction.getIA(lname).eS();
      Nug myinst = fetchPiInstruction(insN);
      Nug type = myinst != null ? myinst.getIA(ltype) : null;
      if (myinst != null && type != null && !type.eS().equals("SQL")) {
        String pcmlCallProgram = myinst.getIA(lexecuteProgram).eS();
        String method = myinst.getIA(lmethod).eS();
        Nug buffy =
          new Nug(method, Lug.Really(pcmlCallProgram));
        NugCur nc = NugCur.getInst(myinst);
        // fname lives outside the loop, so an entry without a field reuses the previous entry's
        // name.
        String fname = null;
        Nug n;
        while ((n = nc.getNext()) != null) {
          boolean db = (n.getIA(ltype) != null && 
                        n.getIA(ltype).eS().equalsIgnoreCase("database"));
          boolean con = (n.getIA(ltype) != null && 
                         n.getIA(ltype).eS().equalsIgnoreCase("constant"));
          Nug val = n.getIA(lvalue);
          Nug fn = n.getIA(lfield);
          if (parms != null) {
            Nug newval = new Nug("", lvalue);
            db = setParm(fn, newval, parms);
            if (newval.eS().length() > 1)
              val = newval;
          }
          if (fn != null)
            fname = fn.eS();
          if (fname != null && fname.indexOf('.') != -1)
            fname = fname.substring(fname.indexOf('.') + 1);
          if (db && fname != null) {
            Nug fval = getFieldValues(val, resultSet);
            if (fval != null && fval.getHead() != null)
              buffy.insTail(new Nug(fval.getHead().eS(), 
                                    Lug.Really(fname)));
            // A database entry never falls through to the constant handling below.
            continue;
          }
          if (con && val != null && fname != null)
            buffy.insTail(new Nug(val.eS(), Lug.Really(fname)));
        }
        nc.release();
        // The current security settings are copied to msgX before every call.
        if (msgX != null && FactCrossReference.getSecurity() != null)
          msgX.setSecStuff(FactCrossReference.getSecurity());
        BpcsDoc bd = new BpcsDoc();
        bd.setMsgXCtrl(msgX);
        if (buffy != null) {
          bd.sendBpcs(buffy);
          int err = LxLocalDataArea.getErrorCode(buffy);
          if (err == 0)
            value.aS(LxLocalDataArea.getFormattedDate(buffy) + "T" +
                     LxLocalDataArea.getFormattedTime(buffy) + "Z");
          Log.addLog(322,"Date",value,buffy,"BodBuilder:getPCMLDateTime");
        }
        bd = null;
      } else if (type != null && type.eS().equals("SQL")) {
        return null;
      }
    }
    return value;
  }

  public void setMsgXCtrl() {
    msgX = FactMsgX.getFactMsgXInst();
    msgX.init(null, null, null, null, false, null);
    msgX.setRetEnv(new Nug());
    msgX.setSecStuff(security);
  }

  // Looks up the outbound map entry whose "name" attribute matches the given name
  public Nug fetchPiInstruction(String name) {
    Nug x = null;
    boolean found = false;
    Nug res = null;
    String s = null;
    if (msgX == null)
      setMsgXCtrl();
    // For noun SalesOrder this loads the map named SalesOrderOutbound. The first entry whose name
    // matches after trimming, ignoring case, wins.
    Nug nsp = Lug.Really(noun + "Outbound");
    Nug map = msgX.getFactMap().factLoadMap(nsp);
    NugCur piMap = NugCur.getInst(map);
    while (!found && name != null && (x = piMap.getNext()) != null) {
      Nug attL = x.getInstaTellMe();
      if (attL != null) {
        NugCur nc = NugCur.getInst(attL);
        if (nc.getL(lname) != null) {
          s = nc.getL(lname).eS().trim();
          if (s != null && s.equalsIgnoreCase(name.trim())) {
            found = true;
            res = x;
          }
        }
        nc.release();
      }
    }
    piMap.release();
    map = null;
    return res;
  }

  /**
   * Strips any qualifier before the first '.', for example LIB.FIELD becomes FIELD. It then writes
   * the field of the first parameter whose apiField matches, ignoring case, into val. Returns true
   * only on a match and false for a null field.
   */
  public boolean setParm(Nug fld, Nug val, Nug parms) {
    if (fld == null)
      return false;
    NugCur nc = NugCur.getInst(parms);
    boolean db = false;
    Nug n = null;
    String fldn = fld.eS();
    if (fldn.indexOf('.') > -1)
      fldn = fldn.substring(fldn.indexOf('.') + 1);
    boolean found = false;
    while (!found && (n = nc.getNext()) != null) {
      Nug apin = n.getIA(lapiField);
      if (fldn.equalsIgnoreCase(apin.eS())) {
        found = true;
        val.aS(n.getIA(lfield).eS());
        db = true;
      }
    }
    nc.release();
    return db;
  }

  // Inserts the separator between the year/hour, month and day/second groups of the format
  public String makeLxDate(String fielddate, String dateFormat, String sep) {
    // Examples: ("20240131", "YYYYMMDD", "-") gives 2024-01-31, and ("93015", "HHMMSS", ":") gives
    // 09:30:15.
    if (fielddate != null) {
      int len = fielddate.length();
      int dfl = dateFormat.length();
      // Only time formats are padded, and by a single leading zero, so a time hour below 10 must
      // arrive with five digits.
      if (len < dateFormat.length() && dateFormat.charAt(0) == 'H') {
        fielddate = "0" + fielddate;
        len = fielddate.length();
      }
      int i = 0;
      StringBuffer buffer = new StringBuffer();
      while (i < len && (dateFormat.charAt(i) == 'Y' || dateFormat.charAt(i) == 'H') && i < dfl)
        buffer.append(fielddate.charAt(i++));
      if (i > 0 && sep != null)
        buffer.append(sep);
      while (i < len && dateFormat.charAt(i) == 'M' && i < dfl)
        buffer.append(fielddate.charAt(i++));
      if (i > 0 && sep != null)
        buffer.append(sep);
      while (i < len && (dateFormat.charAt(i) == 'D' || dateFormat.charAt(i) == 'S') && i < dfl)
        buffer.append(fielddate.charAt(i++));
      return buffer.toString();
    }
    return null;
  }
    
    
    
/**
 * Steps run in this order: the field value, then any Condition, then translation, concatenation or
 * a constant value. Translation wins over the other two, and a constant overwrites the field
 * value.
 */
public Nug processVerbElement(Nug ce, Nug value, ExpressionEvaluator ee, Nug resultSet) {
    Nug field = ce.getIA(lfield);
    Nug trans = ce.getIA(ltranslationRequired);
    Nug cv = ce.getIA(lvalue);
    Nug condition = ce.getL(lCondition);
    Nug concat = ce.getL(lConcatenation);
    
    if(field!=null){
      Nug x =getFieldValues(field, resultSet);
      if (x!=null && x.getHead()!=null)
        value.aS(x.getHead().eS());
    }

    if(condition!=null){
        value = processConditional(value, ce, false, null, ee, resultSet);
        
    }
    if(trans!=null) {
    value.aS(getTranslation(value.eS(), ce));
    } else if (concat!=null) {
        value = processConcatenation(ce, value, ee, resultSet);
    } else if (cv!=null)
        value.aS(cv.eS());
    return value;
}

    
public Nug processSubstring(Nug subsL, Nug value, 
                                    Nug resultSet) {
    NugCur nc = NugCur.getInst(subsL);
    Nug elemN = null;
    Nug field = null;
    Nug xp = null;
    Nug numC = null;
    Nug startP = null;
    String s = null;
    // Every element writes into value, so the last one yielding text decides the result. s carries
    // over, so an element that yields nothing re-applies the previous text.
    while ((elemN = nc.getNext()) != null) {
        field = elemN.getIA(lfield);
        xp = elemN.getIA(lxpath);
        numC = elemN.getIA(lnumberOfCharacters);
        startP = elemN.getIA(lstartPosition);
        if (field != null) {
            Nug fldV = getFieldValues(field, resultSet);
            if (fldV != null) {
                if (fldV.getHead() != null)
                s = fldV.getHead().eS();
                else s = fldV.eS();
            }}
        else if (xp != null) {
            String lcs = xp.eS().toLowerCase();
            
                // An xpath starting with lxglobal, in any case, reads a global element instead of
                // the inbound message.
                if (lcs.startsWith("lxglobal")){
                  LXGlobalElements gEl = this.gEl;
                  s = LXGlobalElements.getElement(xp.eS());
                }
            else {
          Nug xpN = getInboundValue(xp.eS());
          if (xpN != null)
              s = xpN.eS();}}
        if (s != null) {
            int sp = startP.eI();
            int sl = s.length();
            // The substring is taken only when the text reaches the start position. Shorter text
            // is set whole.
            if (sl >= sp) {
                s =SoaWidget.getSubstringValue(startP.eI(),numC.eI(),s);
            }
            value.aS(s);
        }}
    nc.release();
    Log.addLog(320,s,subsL,value,"BodBuilder:processSubstring");
    return value;
    
    }


public String updateXID(Nug sridNug, Nug security,
                        String noun,String vtype) {
  String s = "";
  // A datetime type takes its id from GlobalVariation; any other type takes the number returned by
  // XIDDao.updateXID.
  if(vtype.equalsIgnoreCase("datetime"))
    s = GlobalVariation.getDateTimeVariationId();
  else {
      long k = XIDDao.updateXID(sridNug, security, noun);
      s = String.valueOf(k);
  }
  setVariationId(s);
  //update LXVariationID in the inbound message
  Nug varid = getInbound().getL(lLXVariationID);
  if(varid==null)
    getInbound().insTail(new Nug(gerVariationId(), lLXVariationID));
  else
    varid.aS(getVariationId());
  return s;
}

    public void setRevisionId(Nug n){
        revisionid = n.eS();        
    }
    
    public String getRevisionId(){
        return revisionid;
    }
    
    public void setExpressionEvaluator(ExpressionEvaluator ee){
        eEval = ee;
    }        
    
    /**
     * Returns after a 10 ms pause without joining the thread. curResultSet is assigned by run
     * whenever getNextChild completes.
     */
    public void executeNextResultSet(){
        Thread mt = new Thread(this);
        mt.start();
        try{Thread.sleep(10L);}catch(Exception e){}
    }
        
    @Override
    public void run() {
      curResultSet = eEval.getNextChild(lMsg, rsBucket); }
}
