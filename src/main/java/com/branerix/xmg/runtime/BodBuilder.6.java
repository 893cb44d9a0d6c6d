package com.branerix.xmg.runtime;
import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

public class BodBuilder implements Runnable {

	final public static Nug lfield = Lug.Really("field");

	final public static Nug lname = Lug.Really("name");

	final public static Nug lxpath = Lug.Really("xpath");

	final public static Nug lvalue = Lug.Really("value");

	final public static Nug lConcatenation = Lug.Really("Concatenation");

	final public static Nug lNormalAttribute = Lug.Really("NormalAttribute");
	
	final public static Nug lDateTime = Lug.Really("DateTime");
	
	final public static Nug ldateTime = Lug.Really("dateTime");	

	final public static Nug lExpressions = Lug.Really("Expressions");

	final public static Nug lsimpleexpression = Lug.Really("SimpleExpression");

	final public static Nug ltranslation = Lug.Really("translation");

	final public static Nug lExecuteInstruction = Lug.Really("ExecuteInstruction");

	final public static Nug lqualifierElement = Lug.Really("qualifierElement");

	final public static Nug lcalculateAttribute = Lug.Really("calculateAttribute");

	final public static Nug lAttribute = Lug.Really("Attribute");

	final public static Nug lCondition = Lug.Really("Condition");

	final public static Nug lWorkElement = Lug.Really("WorkElement");

	final public static Nug lInboundPath = Lug.Really("InboundPath");

	final public static Nug linboundPath = Lug.Really("inboundPath");

	final public static Nug ltype = Lug.Really("type");

	final public static Nug lclasstype = Lug.Really("classtype");

	final public static Nug lRepeatingElement = Lug.Really("repeatingElement");

	final public static Nug lInstruction = Lug.Really("Instruction");

	final public static Nug ltranslate = Lug.Really("translate");

	final public static Nug lUseVariation = Lug.really("UseVariation");

	final public static Nug lExternalInstruction = Lug.really("ExternalInstruction");

	Nug inbound = null;

	Nug expRule = null;

	Nug security = null;

	LXBODTranslation lxbodT = null;

	String fortress_id = null;

	String noun;

	protected String variationID = null;

	public Nug addAttributesToNug(Nug cEl, Nug value, Nug resN, Nug parent,
			ExpressionEvaluator ee, Nug resultSet) {
		if (cEl == null || cEl.getL(lNormalAttribute) == null)
			return value;

		NugCur nc = NugCur.getInst(cEl.getL(lNormalAttribute));
		if (nc == null || nc.getHead() == null) {
			nc.release();
			return value;
		}

		nc.clear();
		Nug nxtA = null;
		String name = "";
		Nug fld = null;
		Nug defVal = null;
		Nug classtype = null;
		Nug tranN = null;
		Nug concat = null;
		Nug we = null;

		// name, fld and classtype are only overwritten when the entry carries them, so an entry
		// without them keeps the values of the previous matching entry.
		while ((nxtA = nc.getNext()) != null) {
			// Only entries whose xpath equals the target's xpath, ignoring case, are applied; the
			// others are skipped.
			if (nxtA.getIA(lxpath) == null || value.getIA(lxpath) == null
					|| !(nxtA.getIA(lxpath).eS().equalsIgnoreCase(value.getIA(lxpath).eS())))
				continue;

			boolean setField = false;
			we = nxtA.getL(lWorkElement);
			Nug cond = nxtA.getL(lCondition);
			Nug inboundP = nxtA.getIA(linboundPath);
			concat = nxtA.getL(lConcatenation);
			defVal = nxtA.getIA(lvalue);
			if (nxtA.getIA(lname) != null) {
				name = nxtA.getIA(lname).eS();
			}
			if (nxtA.getIA(lfield) != null) {
				fld = nxtA.getIA(lfield);
			}
			if (nxtA.getIA(lclasstype) != null) {
				classtype = nxtA.getIA(lclasstype);
			}
			if (we != null && we.getIA(ltype) != null
					&& we.getIA(ltype).eS().equalsIgnoreCase("Index")) {
				nxtA.setIA(we.getIA(lvalue));
				defVal = we.getIA(lvalue);
			}
			tranN = nxtA.getIA(ltranslation);

			boolean translate = false;
			if (tranN != null && tranN.eS() != null) {
				translate = tranN.eS().equalsIgnoreCase("true") || !tranN.eS().equalsIgnoreCase("none");
			}
			Nug na = new Nug(" ", Lug.Really(name));
			if (cond != null) {
				Nug xvalue = doConditionProcessing(nxtA, cEl, value, resultSet, inbound, true, ee);
				if (xvalue != null) {
					if (translate) {
						na = translateAttribute(tranN, fld, xvalue, defVal, na, lxbodT, nxtA, resN, resultSet);
						setField = true;
					} else {
						na = xvalue.getIA(na.eLabel());
					}
					if (na != null) {
						value.setIA(na);
						setField = true;
					}
				}
			} else if (translate) {
				na = translateAttribute(tranN, fld, null, defVal, na, lxbodT, nxtA, resN, resultSet);
				value.setIA(na);
			}
			if (!translate && fld != null) {
				Nug r = null;
				if (resN != null) {
					r = getDbResult(resN, fld);
				}
				// A database row value takes precedence; otherwise the first collected field value
				// is used.
				if (r != null)
					na.aS(r.eS());
				else {
					r = getFieldValues(fld, resultSet);
					NugCur evC = r.getNCColl();
					if (evC != null && evC.getHead() != null) {
						na.aS(evC.getHead().eS());
					}
				}
				value.setIA(na);
			}
			// The steps below run in order and each may overwrite na, so the default value,
			// timestamp, concatenation and inbound path each replace what came before, and the
			// last one that applies wins.
			if (defVal != null) {
				if (na != null) {
					na.aS(defVal.eS());
				}
				if (value != null)
					value.setIA(na);
			} else if ((na != null && setField == false && translate == false)
					&& (fld == null && defVal == null && inboundP == null && classtype == null)) {
				na.aS("");
				if (value != null) {
					value.setIA(na);
				}
			}
			if (classtype != null && classtype.eS().equalsIgnoreCase("timestamp")) {
				String val = SoaWidget.getTimeStamp();
				na.aS(val);
				value.setIA(na);
			}

			if (concat != null) {
				Nug concV = processConcatenation(nxtA, na, ee, resultSet);
				na.aS(concV.eS());
				value.setIA(na);
			}
			if (inboundP != null) {
				Nug ret = getInboundValue(inboundP.eS());
				if (ret != null) {
					na.aS(ret.eS());
					value.setIA(na);
				}
			}

		}
		nc.release();
		return value;
	}

	protected Nug translateAttribute(Nug tranN, Nug fld, Nug xvalue,
			Nug defVal, Nug na, LXBODTranslation lxbodT, Nug nxtA, Nug resN,
			Nug resultSet) {
		String s = null;
		// A lid translation always yields the fortress id, and accounting entity values are passed
		// through unchanged.
		if (tranN != null && tranN.eS().equalsIgnoreCase("lid")) {
			na.aS(getFortressId());
		}
		else if (tranN != null && tranN.eS().equalsIgnoreCase("accountingentity")) {
			// accounting entity values are left as they are
		}
		else {
			if (fld != null && xvalue != null) {
				getMyField(fld, nxtA, na, true, resultSet);
				s = fetchAttValue(xvalue.eS(), tranN.eS(), na, nxtA);
				na.aS(s);
			} else if (fld != null) {
				if (resN != null) {
					// For a dotted field such as "tbl.col", only the part after the first dot,
					// "col", is looked up in the database row.
					int i = fld.eS().indexOf(".");
					Nug l = null;
					if (i != -1) {
						l = Lug.really(fld.eS().substring(i + 1));
					} else {
						l = Lug.Really(fld.eS());
					}
					Nug x = resN.getL(l);
					if (x != null) {
						s = fetchAttValue(x.eS(), tranN.eS(), nxtA, nxtA);
						na.aS(s);
					}	
					else
						getMyField(fld, nxtA, na, true, resultSet);
				} else {
					getMyField(fld, nxtA, na, true, resultSet);
				}
			} else if (defVal != null) {
				s = fetchAttValue(defVal.eS(), tranN.eS(), na, nxtA);
				na.aS(s);

			} else {
				s = fetchAttValue("", tranN.eS(), nxtA, nxtA);
				na.aS(s);
			}
		}
		return na;
	}

	/*
	 * Reads the parts of the external instruction; no result is produced yet.
	 */
	public Nug ProcessExternalInstuction(Nug extInst){
		Nug lpiName = Lug.really("piName");
		Nug lbodName  = Lug.really("bodName");
		Nug lentryPoint = Lug.really("entryPoint");
		Nug lmapping = Lug.really("Mapping");
		Nug exI  = extInst.getL(lExternalInstruction);
		exI.getIA(lpiName);
		Nug ins = exI.getL(lInstruction);
		ins.getIA(lbodName);
		ins.getIA(lentryPoint);
		NugCur nc = NugCur.getInst(ins);
		Nug nxt = null;
		Nug v = null;
		return null;
	}

	public String concatlid(String compID, Nug attN) {
		NugCur nc = NugCur.getInst(attN.getL(lConcatenation));
		StringBuffer buf = new StringBuffer();
		Nug nxt;
		while ((nxt = nc.getNext()) != null) {
			Nug type = nxt.getIA(ltype);
			Nug fld = nxt.getIA(lfield);
			if (type != null && type.eS().equalsIgnoreCase("CONSTANT")) {
				buf.append(fld.eS());
			}
		}
		buf.append(compID);
		nc.release();
		return buf.toString();
	}

	public Nug setAttributes(Nug cLabel, Nug value, ExpressionEvaluator ee, Nug resultSet) {
		Nug nAtt = cLabel.getL(lNormalAttribute);
		Nug isRepeating = cLabel.getIA(lRepeatingElement);
		Nug translation = cLabel.getIA(ltranslation);
		Nug currentElement = cLabel;

		Nug conditional = cLabel.getL(lCondition);
		Nug inboundPath = cLabel.getL(lInboundPath);
		Nug executeIns = cLabel.getL(lExecuteInstruction);

		NugCur nc = null;

		if (nAtt != null)
			nc = NugCur.getInst(nAtt);

		if (nc == null) {
			// if the cursor is null, check whether this is a normal attribute
			if (cLabel.eLabel() == lNormalAttribute && nAtt == null) {
				nc = NugCur.getInst(cLabel);
			}
		}
		// Without a NormalAttribute list, the Attribute child is wrapped in a new NormalAttribute
		// node so the loop below always has a cursor.
		if (nc == null || nc.getHead() == null) {
			if (nc != null)
				nc.release();

			Nug env = new Nug(" ", lNormalAttribute);
			env.insTail(cLabel.getL(lAttribute));
			nc = NugCur.getInst(env);
		}

		Nug n = null;
		nc.clear();
		boolean isattribute = false;
		boolean emptyme = false;
		boolean calcme = false;

		// Instructions run up front only when there is no Condition.
		if (executeIns != null && conditional == null) {
			executeAllInstructions(cLabel, value, false, resultSet, true, cLabel, ee);
		}

		if (inboundPath != null) {
			Nug ret = getInboundValue(inboundPath.getIA(lxpath).eS());
			if (ret != null) {
				value.aS(ret.eS());
			}
		}

		while (emptyme == false && nc != null && (n = nc.getNext()) != null) {
			isattribute = (n.eLabel() == lAttribute);
			if (n.getIA(lcalculateAttribute) != null
					&& n.getIA(lcalculateAttribute).eS().equalsIgnoreCase("true")) {
				// calcme is never reset inside the loop, so once one entry has calculateAttribute
				// "true", every later entry skips the first branch as well.
				calcme = true;
			}
			Nug defValue = n.getIA(lvalue);
			Nug inboundpath = n.getIA(linboundPath);
			Nug simpleex = n.getL(lsimpleexpression);
			Nug wrkEl = n.getHead();
			Nug cond = n.getL(lCondition);
			Nug concatN = n.getL(lConcatenation);
			Nug expressions = n.getL(lExpressions);
			Nug classtype = n.getIA(lclasstype);
			Nug transN = n.getIA(ltranslation);
			Nug translateN = n.getIA(ltranslate);
		    Nug atName = n.getIA(lname);

            String url = "lid://";
            // A lid translation with a concatenation is finished in the concatenation step, so
            // isUrl keeps the generic translate step below from overwriting it.
            boolean isUrl = transN != null && transN.eS().equalsIgnoreCase("lid") && concatN != null;			
			// Any translation value other than "none", compared without case, enables translation,
			// so "lid" or "tenantid" count as true; the "true" test adds nothing beyond that.
			boolean translate = (transN != null
					&& (transN.eS().equalsIgnoreCase("true") || !transN.eS().equalsIgnoreCase("none")));

			if (!translate) {
				// Unlike translation, the translate attribute is compared with case, so only an
				// exact "none" leaves translation off.
				translate = translateN != null && !(translateN.eS().equals("none"));
			}

			boolean isdatetime = (n.getIA(ldateTime) != null
					&& n.getIA(ldateTime).eS().equalsIgnoreCase("true")) || (n.getIA(lDateTime) != null
							&& n.getIA(lDateTime).eS().equalsIgnoreCase("true"));
			if (!calcme
					&& !isdatetime
					&& (n.getIA(lfield) != null || inboundpath != null || translate || cond != null || classtype != null
							|| wrkEl != null || concatN != null)) {
				Nug fld = n.getIA(lfield);
				if (fld != null) {
					// A field starting with "LXGlobal." is taken from the global elements, not
					// from the result set.
					String s = checkGlobalValue(fld);
					if (s == null) {
						value = processField(value, atName, fld, n, translate, cLabel, isRepeating, resultSet);
					} else {
						Nug att = Lug.Really(atName.eS());
						value.setIA(new Nug(s, att));
					}
				} else if (concatN != null) {
					Nug att = Lug.Really(atName.eS());
					Nug x = processConcatenation(n, new Nug("", value.eLabel()), ee, resultSet);
					if (x != null && x.eS().equalsIgnoreCase(url) && translate && transN.eS().equalsIgnoreCase("lid")) {
						value.setIA(new Nug(x.eS() + getFortressId(), att));
					} else if (x != null) {
						value.setIA(new Nug(x.eS(), att));
					}
					x = null;
				} else if (wrkEl != null) {
					Nug att = Lug.Really(n.getIA(lname).eS());
					if (wrkEl.getIA(ltype) != null
							&& wrkEl.getIA(ltype).eS().equalsIgnoreCase("Index")) {
						value.setIA(new Nug(getChldSequence(), att));
					}
					att = null;
				}
				if (classtype != null && classtype.eS().equalsIgnoreCase("timestamp")) {
					String val = SoaWidget.getTimeStamp();
					Nug att = Lug.Really(atName.eS());
					if (val != null) {
						value.setIA(new Nug(val, att));
					}
				}
				if (cond != null) {
					Nug att = Lug.Really(atName.eS());
					Nug xVal = doConditionProcessing(currentElement, n, new Nug("", att), resultSet, inbound, false, ee);
					if (xVal != null) {
						// A "remove_element" result marks the whole element with "REMOVE_ELEMENT"
						// instead of setting an attribute.
						if (xVal.eS().equalsIgnoreCase("remove_element")) {
							value.aS("REMOVE_ELEMENT");
						} else {
							value.setIA(xVal);
						}
						if (xVal.getHead() != null && xVal.getHead().eLabel() == lAttribute) {
							xVal.delHead();
						}
					}
					xVal = null;
				}
				if (translate && fld == null && !isUrl) {
					String trV;
					String type = null;
					if (transN != null) {
						type = transN.eS();
					} else if (translateN != null) {
						type = translateN.eS();
					}
					Nug att = Lug.Really(atName.eS());
					if (value.getIA(att) != null) {
						Nug ma = value.getIA(att);
						trV = fetchAttValue(ma.eS(), type, n, cLabel);
						ma.aS(trV);
						value.setIA(ma);
					} else {
						if (att != null) {
							trV = "";
							if (type.equalsIgnoreCase("variationid")) {
								String vtype = "datetime";
								// The variation type defaults to "datetime" unless the result set
								// carries UseVariation.
								if (resultSet.getL(lUseVariation) != null) {
									vtype = resultSet.getL(lUseVariation).eS();
								}
								trV = updateXID(n, security, noun, vtype);
							} else if (defValue != null) {
								trV = fetchAttValue(defValue.eS(), type, n, cLabel);
							} else {
								trV = fetchAttValue("", type, n, cLabel);
							}
							value.setIA(new Nug(trV, att));
						} else {
							trV = fetchAttValue(value.eS(), type, n, cLabel);
							value.aS(trV);
						}
					}
					att = null;
				}
				// An inbound path is ignored when the entry has a qualifierElement.
				if (inboundpath != null && n.getIA(lqualifierElement) == null) {
					Nug nm = n.getIA(lname);
					Nug ret = getInboundValue(inboundpath.eS());
					if (ret != null) {
						value.setIA(new Nug(ret.eS(), Lug.Really(nm.eS())));
					}
					nm = null;
				}
			} else if (simpleex != null) {
				Nug att = Lug.Really(n.getIA(lname).eS());
				String val = SoaWidget.simpleExpression(value, simpleex, resultSet, inbound, expRule);
				if (val != null) {
					value.setIA(new Nug(val, att));
				}
			} else if (cond != null) {
				Nug att = Lug.Really(atName.eS());
				Nug xVal = doConditionProcessing(currentElement, n, new Nug("", att), resultSet, inbound, false, ee);
				if (xVal != null) {
					if (xVal.getHead() != null && xVal.getHead().eLabel() == lAttribute) {
						xVal.delHead();
					}
					value.setIA(xVal);
				}
				att = null;
			} else if (expressions != null) {
				Nug att = null;
				if (isattribute) {
					att = Lug.Really(n.getIA(lname).eS());
					String val = SoaWidget.calculateAttrExpressions(value, n, resultSet, inbound, expRule);
					if (val != null && att != null) {
						// Expression results starting with ":db_" name a result set field, and its
						// first value is used.
						if (val.startsWith(":db_")) {
							Nug res = getFieldNug(val, resultSet);
							if (res != null && res.getHead() != null) {
								res = res.getHead();
								val = res.eS();
								value.setIA(new Nug(res.eS(), att));
							}
						} else
							value.setIA(new Nug(val, att));
						if (translate) {
							String s = getTranslation(val, n);
							value.setIA(new Nug(s, att));
						}
					}
					att = null;
				}
			} else {
				if (!isdatetime) {
					Nug att = null;
					if (n.getIA(lname) != null) {
						att = Lug.Really(n.getIA(lname).eS());
					}
					if (defValue != null) {
						String lcdefv = defValue.eS().toLowerCase();
						// This prefix test ignores case and passes the whole default value, prefix
						// included, to the global lookup; checkGlobalValue strips the prefix
						// first.
						if (lcdefv.startsWith("lxglobal")) {
							String v = LXGlobalElements.getElement(defValue.eS());
							if (v != null) {
								defValue.aS(v);
							}
						}
						value.setIA(new Nug(defValue.eS(), att));
					} else if (att != null) {
						value.setIA(new Nug("", att));
					}
				} else {
					setDateTimeAttribute(value, n, resultSet);
				}
			}
			Log.addLog(322, value, "BodBuilder:setAttributes");
		}
		nc.release();
		// The SOR conversion runs only after all attributes have been set.
		if (isSorNoun(translation)) {
			value = makeSorSystem(value);
		}
		return value;
	}

	public String fetchAttValue(String ma, String type, Nug n, Nug cLabel) {
		String trV;
		Nug xp = n.getIA(lxpath);
		// type must not be null. A lid type returns fortress_id as stored, even when it is null.
		if (type.equalsIgnoreCase("lid")) {
			trV = fortress_id;
		} else if (type.equalsIgnoreCase("tenantid")) {
			trV = getTranslation(ma, n);
		} else if (type.equalsIgnoreCase("variationid")) {
			trV = getVariationId();
		} else if (xp != null) {
			trV = FactCrossReference.getBodValueFromLxValue(ma, xp.eS(), noun);
			// With no cross reference, the value is resolved through getLxToBodId; a blank cross
			// reference falls back to the global element named after the attribute.
			if (trV == null) {
				trV = getLxToBodId(ma, type, n, cLabel);
			} else if (trV.trim().length() == 0 && n.getIA(lname) != null) {
				trV = LXGlobalElements.getElement(n.getIA(lname).eS());
			}
		} else {
			// With no xpath the value passes through untranslated and the gap is logged.
			trV = ma;
			Log.addLog(327, "WorkElement missing:crossref " + ma, "BodBuilder:fetchAttrValue");
		}
		return trV;
	}

	public String checkGlobalValue(Nug nA) {
		if (nA != null) {
			String path = nA.eS();
			// "LXGlobal.a.b" looks up "a.b"; null input or any other prefix returns null.
			if (path.startsWith("LXGlobal.")) {
				return LXGlobalElements.getElement(path.substring(path.indexOf('.') + 1));
			}
		}
		return null;
	}
	
	  public void setVariationId(String id){
		  variationID = id;
	  }
	  
	  public String getVariationId(){
		  return variationID;
	  }	

	public Nug processField(Nug value, Nug atName, Nug fld, Nug n,
			boolean translate, Nug cLabel, Nug isRepeating, Nug resultSet) {
		Nug transN = n.getIA(ltranslation);
		Nug translateN = n.getIA(ltranslate);
		Nug ncc = null;
		Nug x = Lug.Really(atName.eS());
		// An attribute already present on the definition under the same name is copied as is, and
		// the field is not read.
		if (n.getIA(x) != null) {
			value.setIA(n.getIA(x));
		}else if (fld != null) {
			Nug r = getFieldValues(fld, resultSet);
			NugCur evC = NugCur.getInst(r);
			
			// Only the field value at position getAttCount(), counting from zero, is used, and the
			// loop stops right after it. With getAttCount() of 2 the third value is taken; with
			// fewer values the attribute is left unset.
			for (int k = 0; k <= getAttCount() && (ncc = evC.getNext()) != null; k++) {
				if (k == getAttCount() && atName != null && ncc.eS() != null) {
					Nug att = Lug.Really(atName.eS());
					value.setIA(new Nug(ncc.eS(), att));
					if (translate) {
						String type;
						if (transN != null) {
							type = transN.eS();
						} else {
							// When translation is on and transN is null, translateN must be
							// non-null here, or this throws.
							type = translateN.eS();
						}
						if (!type.equalsIgnoreCase("none")) {
							String s = fetchAttValue(ncc.eS(), type, n, cLabel);
							if (s != null) {
								value.setIA(new Nug(s, att));
							}
						} else if (translateN != null && translateN.eS().equalsIgnoreCase("lid")) {
							value.setIA(new Nug(getFortressId(), att));
						}
					}
				}
			}
			// For repeating elements every field value is appended to the target, not just the one
			// chosen above.
			if (isRepeating != null) {
				value.insTail(r);
			}
			evC.release();
		}
		return value;
	}

}
