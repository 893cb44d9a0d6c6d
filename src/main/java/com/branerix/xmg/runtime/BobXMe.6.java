package com.branerix.xmg.runtime;

import com.branerix.xmg.nug.DecForm;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * This class contains the utility methods to translate the values from the ISF to PCML
 */
public class BobXMe implements RoutSockListener {

  private String orgInstructionName = "";

  protected FactSock bpcsFS;
  protected MsgXCtrl msgXCtrl;
  protected Nug bobsBack;
  private Nug fullMsg;

  boolean webTop = false;

  private Nug validateElement;
  private Nug validateElementDef;
  
  public static final Nug lPath = Lug.really("Path");
  public static final Nug lField = Lug.really("Field");
  public static final Nug lValue = Lug.really("Value");
  public static final Nug lClass = Lug.really("Class");
  public static final Nug lChanged = Lug.really("Changed");
  public static final Nug lTranslate = Lug.really("Translate");
  public static final Nug lTo = Lug.really("To");

  public static final Nug lSubfile = Lug.really("Subfile");
  public static final Nug lOccurrence = Lug.really("Occurrence");
  public static final Nug lType = Lug.really("Type");
  public static final Nug lLength = Lug.really("Length");
  public static final Nug lUSubfile = Lug.really("_s_u_b_f_i_l_e_");
  public static final Nug lIndex = Lug.really("Index");
  public static final Nug lPrecision = Lug.really("Precision");
  public static final Nug lReadOnly = Lug.really("ReadOnly");
  public static final Nug lDbType = Lug.really("DbType");
  public static final Nug lAlias = Lug.really("Alias");
  public static final Nug lDataType = Lug.really("DataType");
  public static final Nug lxpath = Lug.really("xpath");
  public static final Nug lAttribute = Lug.really("Attribute");
  
  public static final Nug lname = Lug.really("name");
  public static final Nug lEnumerations = Lug.really("Enumerations");
  public static final Nug ltranslate = Lug.really("translate");
  public static final Nug lvalue = Lug.really("value");
  public static final Nug ltruncateallowed = Lug.really("truncateallowed");
  public static final Nug lExecuteInstruction = Lug.really("ExecuteInstruction");
  public static final Nug ldefaultValue = Lug.really("defaultValue");
  public static final Nug lValidateElement = Lug.really("ValidateElement");
  public static final Nug lConcatenation = Lug.really("Concatenation");
  public static final Nug lreject = Lug.really("reject");
  public static final Nug lmessageId = Lug.really("messageId");

  /**
   *
   * @param ncCurPanMap NugCur of panhandle mapping
   * @param bobOcc Map of Occurrence field of subfile
   * @param cMsgLine message we are creating
   * @param curMsgFind not used by this method
   * @param subActionField subfile action field added to a new occurrence
   * @param locateEmptyRow passed on to the field translation
   * @return status of creating subfile
   */
  private boolean subFileInsert(NugCur ncCurPanMap, Nug bobOcc
	      , Nug cMsgLine, Nug curMsgFind, Nug subActionField, boolean locateEmptyRow) {
	    if (ncCurPanMap == null || bobOcc == null) {
	      return false;
	    }
	    ncCurPanMap.clear();

	    Nug cf;
	    Nug cLabel;
	    Nug cOcc = null;
	    Nug cSub = bobsBack.getL(lSubfile);
	    NugCur nccf = NugCur.getInst();
	    NugCur ncve = NugCur.getInst();
	    NugCur ncBobOcc = NugCur.getInst();
	    boolean issoamethod = isSoaMethod(orgInstructionName);
	    String writeCharacter = null;

	    if (issoamethod) {
	    	writeCharacter = (orgInstructionName !=  null && orgInstructionName.length() > 0) ? orgInstructionName.substring(0, 1) :
	    	    null;
	    } 
	    // The first value found for each xpath is stored in validateElementDef, which persists
	    // across calls. Any later value for that xpath must equal it, otherwise the insert fails
	    // with the given messageId, defaulting to UM01152.
	    if (validateElement != null) {
	      Nug fved;
	      Nug nm;
	      Nug xp;
	      ncve.setColl(validateElement);
	      if (validateElementDef == null) {
	        validateElementDef = new Nug("", lValidateElement);
	      }
	      Nug cve;
	      while ((cve = ncve.getNext()) != null) {
	        Nug cvxp = cve.getIA(lxpath);
	        fved = null;
	        Nug cved = validateElementDef.getHead();
	        while (fved == null && cved != null) {
	          if (cved.getIA(lxpath, "").equals(cvxp.eS())) {
	            fved = cved;
	          } else {
	            cved = validateElementDef.getNext();
	          }
	        }
	        if (fved == null) {
	          if ((fved = getPathValue(fullMsg, cve)) != null) {
	            validateElementDef.insTail(fved);
	            if ((xp = fved.getIA(lxpath)) == null) {
	              fved.setIA(lxpath, cvxp.eS());
	            }
	          }
	        } else if ((nm = getPathValue(fullMsg, cve)) != null) {
	          if (!nm.eS().equals(fved.eS())) {
	            msgXCtrl.getBpcsDoc().addBpcsMsg(cve.getIA(lmessageId, "UM01152")
	                                             , fved.eS());
	            return false;
	          }
	        }
	      }
	    }

	    while ((cf = ncCurPanMap.getNext()) != null) {
	      Lug.buzz("subFileInsert cPanMap" + cf.eLabel().eS() + " " + cf.eS() + " " + cf.getIA(lxpath, ""));
	      nccf.setColl(cf);
	      cLabel = cf;
	      
	      if (cLabel.getIA(lSubfile, false)) {
	        Nug defaultValue = null;
	        Nug x1 = null;
	        Nug x0 = null;
	        int indie;
	        // When the xpath contains the message line label after its start, a clone keyed from
	        // that label is added once and reused. For example, "Order.Line.Item" with label
	        // "Line" gives "Line.Item".
	        if ((x0 = cLabel.getIA(lxpath)) != null
	            && (indie = x0.eS().indexOf(cMsgLine.eLabel().eS())) > 0) {
	          if ((x1 = cLabel.getL(cLabel.eLabel())) == null) {
	            x1 = (Nug) cLabel.clone();
	            x1.setIA(lxpath, x0.eS().substring(indie));
	            cLabel.insTail(x1);
	          }
	        }
	        if (x1 != null) {
	          cLabel = x1;
	        }
	        Nug cmf;
	        // A field already present in the current occurrence is not written again.
	        if (cOcc == null || cOcc.getStr(cLabel.eS(), false) == null) {
	          if ((cmf = getPathValue(cMsgLine, cLabel)) != null ||
	              (cmf == null && (defaultValue = cf.getL(ldefaultValue))
	               != null)) {
	            Nug nm;
	            // The field is written when there is no write character or no name, when its name
	            // contains that character, or when its name is "M" on a C or R instruction.
	            if (writeCharacter == null ||
	               ( ( nm = cLabel.getIA(lname)) == null) ||
	                nm.eS().indexOf(writeCharacter) > -1 ||
	               (nm.eS().equalsIgnoreCase("M")  &&
	                (writeCharacter.charAt(0) == 'C' || writeCharacter.charAt(0)
	                 == 'R'))) {
	            	// The occurrence is created only when its first field is written. The subfile
	            	// node is added to bobsBack if it is missing.
	            	if (cOcc == null) {
	            		if (cSub == null) {
	            			cSub = new Nug(lUSubfile.eS(), lSubfile);
	            			bobsBack.insTail(cSub);
	            		}
	            		Nug index = bobOcc.getL(lIndex);
	            		cOcc = new Nug(index.eS(), lOccurrence);
	            		cSub.insTail(cOcc);
	            		cOcc.insTail(subActionField);
	            	}
	            	if (defaultValue != null) {
	            		// change the default value to a value that we can map
	            		cmf = new Nug(defaultValue.eS(), cf.eLabel());
	            	}
	            	ncBobOcc.setColl(bobOcc);
	            	Nug newField;
	            	// A NotSet or read-only field also yields null here, which ends the whole
	            	// insert with false.
	            	if ((newField = translateField(locateEmptyRow, cmf, nccf, findBobField(ncBobOcc, cf))) != null) {
	            		cOcc.insTail(newField);
	            		// The field is removed from the message line only when it is mapped by
	            		// neither xpath nor Path.
	            		if (x0 == null && cLabel.getL(lPath) == null) {
	            			cMsgLine.delL(cf.eLabel());
	            		}
	            	} else {
	            		return false;
	            	}
	            } //if writeCharacter
	          } // if cmf
	        } // if cOcc
	      }
	    }
	    nccf.release();
	    ncve.release();
	    ncBobOcc.release();
	    return true;
	  }


  StringBuffer tfb = new StringBuffer();
  ByteArrayOutputStream sbaos;
  OutputStreamWriter sosw;
  BufferedWriter sbw;

  /**
   * Translate a field from the values available to the PCML Field Map Element
   *
   * @param locateEmptyRow Whether to use an existing MSG or not
   * @param cmf Current PCML Field Map Element
   * @param nccf Current XML Field Map Element
   * @param cBobField Current BOB Field Element
   * @return The PCML Field Map Element, or null if the field is not to be sent
   */
  private Nug translateField(boolean locateEmptyRow, Nug cmf, NugCur nccf, Nug cBobField) {
    Nug cls = null;
    int izpa = 2;
    int minus = -1;
    DecimalFormat bdf;
    DecimalFormatSymbols dfs = null;
    char ds, ods;
    ds = ods = '.';
    NugCur ncenum = NugCur.getInst();
    NugCur ncct = NugCur.getInst();
    int cannotChange = -1;
    
    // Change and retrieve instructions: note whether the field name marks it as unchangeable
    if (orgInstructionName != null &&
        (orgInstructionName.charAt(0) == 'C'
         || orgInstructionName.charAt(0) == 'R')) {
      cannotChange = nccf.getColl().getIA(lname, "").indexOf("M");
    }
    
    // A value of "NotSet" in any case leaves the field out of the message.
    if (cmf.eS().equalsIgnoreCase("NotSet")) {
      return null;
    }
    
    // Determine if field value is read only
    if (cBobField != null) {
      // Read-only BOB fields are never sent.
      if (cBobField.getIA(lReadOnly, "No").equalsIgnoreCase("Yes")) {
        return null;
      }
    }
    
    Nug field = new Nug(nccf.getColl().eS(), lField);
    Nug alias = nccf.getColl().getIA(lAlias);
    
    // Check if aliasing is needed
    if (alias != null) {
      field.mustHaveAInstaTellMe().insTail(alias);
    }
    field.insTail(new Nug("Yes", lChanged));
 
    // Ok. Get the original value. Make that our initial replacement value.
    // If there is translation needed, this new value must adhere to it.
    String cv = cmf.eS();
    Nug xp = nccf.getColl().getIA(lxpath);
    // Take the value from the attribute named after '@' in the xpath
	if (xp != null && (xp.eS().indexOf('@') > -1)) {
    	int ind = xp.eS().indexOf('@');
    	int eq = xp.eS().indexOf('=');
    	int last = xp.eS().lastIndexOf(".");
    	Nug l = null;
    	// Condition for extra nugget level when it has attributes
	    // XmlAmerica.PurchaseOrder.SupplierParty.Address.Attribute@typeCode
        if (last != -1 && (eq == -1 || (last >= eq))) {
	   		if (eq == -1) {
	   			l = Lug.Really(xp.eS().substring(ind + 1));
	   			Nug v = cmf.getIA(l);
	   			if (v != null) {
	   	    		cv = v.eS();
	   			}
	   		}
    	} else {
	    	if (eq == -1) {
	    		l = Lug.Really(xp.eS().substring(ind + 1));
	    	} else {
	    		l = Lug.Really(xp.eS().substring(ind + 1, eq));
	    	}
	    	Nug v = cmf.getIA(l);
	    	if (v != null) {
	    		cv = v.eS();
	    	}
    	}
    }
    // Condition for Attributes
    if (cmf.getL(lAttribute) != null) {
	    cv = cmf.getL(lAttribute).eS();
	    // Only the head child is deleted, so this relies on Attribute being cmf's first child.
	    cmf.delHead();
    }
    String ev = null;
    
    if ((cls = nccf.getColl().getTellMe().getL(lClass)) != null) {
      // cls is kept only for the BPCSDate and BPCSTime classes, which select the date and time
      // branches below.
      if (!cls.eS().equalsIgnoreCase("BPCSDate") && !cls.eS().equalsIgnoreCase("BPCSTime")) {
        cls = null;
      }
    }
    
    // Cross-reference translation runs when translate is true or names anything other than "none".
    // An empty result keeps cv.
    if (nccf.getColl().getIA(ltranslate) != null && (
          nccf.getColl().getIA(ltranslate, false) || !nccf.getColl().getIA(ltranslate)
              .eS().equalsIgnoreCase("none")) &&
        xp != null
    ) {
      String tm = FactCrossReference.getLxValueFromBodValue(cv, xp.eS(), fullMsg.eLabel().eS());

      if (tm != null && tm.length() > 0) {
        cv = tm;
      }
    }
    // Determine if there is enumeration process
    Nug ct;

    // Process concatenation, enumeration and translation elements until a value is found
    while (ev == null &&  (ct = nccf.getNext()) != null) {
    	
    	if (ct.eLabel() == lConcatenation) {
    		tfb.setLength(0);
    		ncenum.setColl(ct);
    		Nug enumn;
    		while ((enumn = ncenum.getNext()) != null) {
    			Nug to;
    			if ((to = getPathValue(fullMsg, enumn)) != null) {
    				tfb.append(to.eS());
    			}
    		}
    		ev = (tfb.length() > 0) ? tfb.toString() : "";
    	} else if (ct.eLabel() == lEnumerations) {
    		ncenum.setColl(ct);
    		Nug enumn;
    		
    		while (ev == null && (enumn = ncenum.getNext()) != null) {
    			// Enumeration names are matched against cv ignoring case.
    			if (enumn.getIA(lname, "").equalsIgnoreCase(cv)) {
    				ev = enumn.getIA(lvalue, "");
    			}
    		}
    	}
    	
    	if (ev == null && ct.eLabel() == lTranslate && cv.equalsIgnoreCase(ct.eS())) {
    		ncct.setColl(ct);
    		Nug to = ncct.getL(lTo);
    		if (to != null) {
    			ev = to.eS();
    		}
    	}
    }
    if (ev == null) {
      ev = cv;
    }
    Nug type;
    // Check field type and take necessary action
    if ((((type = nccf.getL(lType)) == null && (type = nccf.getL(lDataType)) == null) ||
             !type.eS().equalsIgnoreCase("Date")) && cls == null) {
      boolean numType = false;
      int precision = 0;
      int len = -1;

      // Get the CIM field type
      if ( (type = nccf.getL(lDataType)) != null) {
        numType = type.eS().equalsIgnoreCase("Decimal");
        Nug nl;
        if ( (nl = nccf.getL(lLength)) != null) {
          len = nl.eI();
        }
        if (numType) {
          if ( (nl = nccf.getL(lPrecision)) != null) {
            precision = nl.eI();
          }
          if (precision > 0) {
            // One extra position is reserved for the decimal point.
            len++;
          }
        }
      }
      // Get our version of the field type.
      else if (cBobField != null) {
        type = cBobField.getIA(lType);
        if (type == null) {
          Nug fieldLabel = nccf.getColl().eLabel();
          if (fieldLabel != null) {
            Nug mapLabel = fieldLabel;
            len = mapLabel.getIA(lLength, cv.length());
            int bl;
            // A non-negative BOB Length overrides the map length.
            if ( (bl = cBobField.getIA(lLength, -1)) >= 0) {
              len = bl;
            }
            
            int dbtype = mapLabel.getIA(lDbType, Types.CHAR);
            // DbType defaults to CHAR. Only CHAR, VARCHAR, BINARY and DATE are treated as text;
            // every other type is numeric.
            if (dbtype == Types.CHAR ||
                dbtype == Types.VARCHAR ||
                dbtype == Types.BINARY ||
                dbtype == Types.DATE) {
              numType = false;
            } else {
              numType = true;
            }
            precision = mapLabel.getIA(lPrecision, 0);
          } else {
            BORG(cBobField, lType);
          }
        } else {
          len = cBobField.getIA(lLength, cv.length());
          numType = type.eS().equalsIgnoreCase("Numeric");
          precision = cBobField.getIA(lPrecision, 0);
        }
      }
      Nug value;
      // On change and retrieve instructions, a field whose name contains "M" must keep the BOB
      // value. Any other value, or a missing BOB value, is refused with UM01156 unless
      // locateEmptyRow is set.
      if (cannotChange > -1 && !locateEmptyRow &&
          ((value = cBobField.getL(lValue)) == null || !ev.equals(value.eS()))) {
        msgXCtrl.getBpcsDoc().addBpcsMsg("UM01156",
                                         nccf.getColl().getIA(lxpath,
            nccf.getColl().eSLabel()));
        return null;
      }

      // If our field length is > 0
      if (len >= 0) {
        int strLen = ev.length();
        tfb.setLength(0);

        // Decimal type
        if (numType) {
          // maxO is the number of integer digits allowed. For DataType Decimal with Length 7 and
          // Precision 2, len is already 8, so maxO = 8 - 2 - 1 = 5.
          int maxO = len - precision - 1;
          int i;
          int k = ev.indexOf('.');
          if (k == -1) {
            k = ev.indexOf(',');
          }
          int neg = ev.indexOf('-');
          // A minus sign, or no fraction at all, gives the integer part one more position, e.g.
          // Length 5 with Precision 0 allows 5 digits.
          if (neg > -1 || precision == 0) {
            maxO = len - precision;
          }
          String mynum = ev;
          // A trailing minus such as "12.50-" is cut off so only "50" is taken as the fraction.
          // With no separator, k is -1 and the whole string is taken, but it is then only used
          // when k > -1.
          if (neg > 0) {
            mynum = ev.substring(k + 1, neg);
          } else {
            mynum = ev.substring(k + 1);
          }
          mynum = removeTrailingZeroes(mynum);
          if (nccf.getColl().getIA(lreject) != null ||
              nccf.getColl().getIA(ltruncateallowed) == null) {
            // The value is rejected when it has too many fraction or integer digits. This check is
            // skipped only when truncateallowed is present and reject is absent.
            if (k > -1 && (mynum.length() > precision ||
                           (ev.substring(0, k).length() > maxO))
                    || k == -1 && (ev.substring(0).length() > maxO)) {
              msgXCtrl.getBpcsDoc().addBpcsMsg("UM01153",
                                               nccf.getColl().eSLabel() +
                  " : " + ev);
              return null;
            }
          }
          if (precision > 0) {
            // Format the number to the proper decimal separator for the database
            int dec_sep = getDecimalSep();
            DecForm dcf = DecForm.getInst();
            bdf = dcf.getDecimalFormat();
            bdf.setMaximumFractionDigits(precision);
            bdf.setMinimumFractionDigits(precision);
            dfs = bdf.getDecimalFormatSymbols();
            ods = dfs.getDecimalSeparator();

            ds = bpcsFS.getDecimalSeparator();
            if (dec_sep > 1) {
              ds = ',';
              dfs = bdf.getDecimalFormatSymbols();
              dfs.setDecimalSeparator(ds);
              bdf.setDecimalFormatSymbols(dfs);
              ods = dfs.getDecimalSeparator();
            }
            if (ods != ds) {
              dfs.setDecimalSeparator(ods);
              bdf.setDecimalFormatSymbols(dfs);
              bdf = dcf.getDecimalFormat();
            }
            // The number formatted here is cmf.eD(), the original map value, not the translated
            // ev.
            String pix = bdf.format(cmf.eD());
            dcf.release();
            // Unless on webTop, drop the '.' decimal separator from the formatted number
            if (!webTop && (i = pix.indexOf('.')) >= 0) {
              ev = pix.substring(0, i);
              if (i + 1 < pix.length()) {
                ev = ev + pix.substring(i + 1, pix.length());
              }
            } else {
              ev = pix;
            }

            strLen = ev.length();
            // strLen counts only the digits, so the padding below ignores the sign. minus is set
            // only on this path; with precision 0, a sign stays where it is in ev.
            if ( (minus = ev.indexOf("-")) >= 0) {
              strLen--;
            }
          }
          // Build a number for BPCS with leading zeroes and a trailing minus sign
          if (strLen <= len || len != -1) {
            for (i = 0; i < len - (strLen); i++) {
              tfb.append('0');
            }
            if (minus >= 0) {
              tfb.append(ev.substring(minus + 1, strLen + 1));
            } else {
              tfb.append(ev);
            }
            if (minus >= 0) {
              tfb.append('-');
            }
          } // if
        } //
        else {
          int bl;
          // A negative result from getEncodedLen rejects the field; otherwise bl is the number of
          // characters kept.
          if ( (bl = getEncodedLen(ev, len, nccf.getColl().getIA(ltruncateallowed, false), nccf.getColl().getIA(lxpath, ""))) < 0) {
            Lug.buzz("Truncation error " + ev);
            msgXCtrl.getBpcsDoc().addBpcsMsg("UM01153",
                                             nccf.getColl().eSLabel() + " : " +
                                             ev);
            return null;
          }
          if (strLen > bl) {
            tfb.append(ev.substring(0, bl));
          } else {
            tfb.append(ev);
          }
        }
        ev = tfb.toString();
      } // if
    }
    
    else if ((type == null || !type.eS().equalsIgnoreCase("Date"))
        && (cls == null || !cls.eS().equalsIgnoreCase("BPCSDate"))) {
      if (cls != null && cls.eS().equalsIgnoreCase("BpcsTime")) {
        Nug exeIns;
        String pcmlDate;
        // Check ExecuteInstruction while building PCML
        if ( ( (exeIns = nccf.getL(lExecuteInstruction)) != null)
            && (pcmlDate = getPcmlDateTime(exeIns, ev, cBobField.getIA(lLength, 10), true)) != null) {
          ev = pcmlDate;
        } else {
    	    // "2007-07-25T13:45:30" and "13:45:30" both become "134530"; any other length becomes
    	    // "000000".
    	    if (ev.length() >= 19) {
    	      // TODO: This is Yucky. Fix this with serious regular expression
    	      //    or use something that can convert date time XML format
    	      ev = ev.substring(11, 13) + ev.substring(14, 16) + ev.substring(17, 19);
    	    } else if (ev.length() == 8) {
    		    ev = ev.substring(0,2) + ev.substring(3,5) + ev.substring(6,8);
    	    } else {
    	      ev = "000000";
    	    }
        }
      }
    }
    
    else {
      Nug exeIns;
      String pcmlDate;
      // Check ExecuteInstruction while building PCML
      if ( ( (exeIns = nccf.getL(lExecuteInstruction)) != null)
          && (pcmlDate = getPcmlDateTime(exeIns, ev, cBobField.getIA(lLength, 8), false)) != null) {
        ev = pcmlDate;
      } else {
    	  	izpa = bpcsFS.getZPA();
    	  	if (cBobField != null) {
    	  		String year;
    	  		String month;
    	  		String day;
    		    // With a field length below 10, "2007-07-25" gives year "07"; with 10 or more it
    		    // gives "2007". An 8 character value like "20070725" takes a two digit year up to
    		    // length 8.
    		    if (ev.length() >= 10) {
    		    	// A value such as 2007-07-25 is split into its parts; short fields take a two digit year
    		    	if (cBobField.getIA(lLength, 8) < 10) {	
    		    		year = ev.substring(2, 4);
    		    	}
    		    	else {
    		    		year = ev.substring(0, 4);    		    		
    		    	}
    		    	month = ev.substring(5, 7);
    		    	day = ev.substring(8, 10);
    		    } else if (ev.length() == 8) {

    		    	if (cBobField.getIA(lLength, 8) <= 8) {
    		    		year = ev.substring(2, 4);	
    		    	}
    		    	else {
    		    		year = ev.substring(0, 4);    		    		
    		    	}
    		    
    		    	month = ev.substring(4, 6);
    		    	day = ev.substring(6, 8);
    		    } else {
    		    	day = month = year = "00";
    		    }
    		    // izpa 1 gives YYMMDD, 3 gives DDMMYY, and anything else gives MMDDYY. For
    		    // example, izpa 1 with "2007-07-25" in a short field gives "070725".
    		    if (izpa == 1) {
    		    	ev = year + month + day;
    		    } else if (izpa == 3) {
    		    	ev = day + month + year;
    		    } else {
    		      ev = month + day + year;
    		    }
    	  	}
    	  }
    }
    field.insTail(new Nug(ev, lValue));
    ncenum.release();
    ncct.release();
    return field;
  }

}
