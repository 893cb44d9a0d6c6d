package com.branerix.xmg.runtime;

import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

public class BodBuilder implements Runnable {

	public static final Nug lfield = Lug.Really("field");
	public static final Nug lname = Lug.Really("name");
	public static final Nug lxpath = Lug.Really("xpath");
	public static final Nug lBpcsDoc = Lug.Really("BpcsDoc");
	public static final Nug lvalue = Lug.Really("value");
	public static final Nug lConcatenation = Lug.Really("Concatenation");
	public static final Nug lNormalAttribute = Lug.Really("NormalAttribute");
	public static final Nug lDateTime = Lug.Really("DateTime");
	public static final Nug ltranslation = Lug.Really("translation");
	public static final Nug lsrid = Lug.Really("srid");
	public static final Nug lExecuteInstruction = Lug.Really("ExecuteInstruction");
	public static final Nug lexpressionRule = Lug.Really("expressionRule");
	public static final Nug lCondition = Lug.Really("Condition");
	public static final Nug lexpression = Lug.Really("expression");
	public static final Nug lWorkElement = Lug.Really("WorkElement");
	public static final Nug ltype = Lug.Really("type");
	public static final Nug lmethod = Lug.Really("method");
	public static final Nug lexecuteMethod = Lug.Really("executeMethod");
	public static final Nug lclasstype = Lug.Really("classtype");

	public static final Nug lRepeatingElement = Lug.Really("repeatingElement");
	public static final Nug lConditionedMappings = Lug.Really("ConditionedMappings");
	public static final Nug lFortressId = Lug.Really("LXComponentLID");
	public static final Nug lpass = Lug.Really("pass");
	public static final Nug lprocesschild = Lug.Really("processchild");
	public static final Nug lStatement = Lug.Really("Statement");
	public static final Nug lSqlDefinition = Lug.really("SqlDefinition");
	public static final Nug lisSqlArrayType = Lug.Really("isSqlArrayType");
	public static final Nug lsql = Lug.Really("sql");

	Nug inbound = null;
	Nug security = null;
	LXBODTranslation lxbodT = null;

	RepeatingElement re;

	/**
	 * Applies an element's date, translation and srid settings, then runs its Condition tree;
	 * returns the value carrier, which may be a replaced node.
	 */
	public Nug doConditionProcessing(Nug currentElement, Nug curEl, Nug value,
			Nug resultSet, Nug inbound, boolean pass, ExpressionEvaluator ee) {
		Nug rule = currentElement.getIA(lexpressionRule);
		boolean isDateTime = currentElement.getL(lDateTime) != null;

		Nug defValue = currentElement.getIA(lvalue);

		Nug dateTimeClass = currentElement.getIA(lclasstype);
		// A classtype of "datetime", in any case, marks the element as a date even without a
		// DateTime child.
		if (isDateTime == false && dateTimeClass != null) {
			isDateTime = dateTimeClass.eS().equalsIgnoreCase("datetime");
		}
		// Blank values are left as they are, so an empty field is never passed to date formatting.
		if (isDateTime && value.eS().trim().length() > 0) {
			String s = makeLxDate(value.eS(), "YYYYMMDD", "-");
			value.aS(s);
		}

		Nug trans = currentElement.getIA(ltranslation);
		// A translation of "none" counts as no translation.
		if (trans != null && trans.eS().equalsIgnoreCase("none")) {
			trans = null;
		}

		Nug srid = currentElement.getIA(lsrid);

		// Work elements take the element's xpath only when a translation is set.
		if (trans != null) {
			curEl = setWorkElements(curEl);
		}
		value = processConditionedElement(srid, trans, curEl, value, resultSet, inbound, false, defValue, rule,
				isDateTime, ee);
		return value;
	}

	/**
	 * Copies this element's xpath onto the WorkElement of every Condition child; an element
	 * without an xpath is left unchanged.
	 */
	protected Nug setWorkElements(Nug curEl) {
		if (curEl.getL(lCondition) != null && curEl.getL(lCondition).getL(lWorkElement) != null) {
			Nug xp = curEl.getIA(lxpath);

			NugCur nc = NugCur.getInst(curEl);
			Nug nxt = null;

			while ((nxt = nc.getNext()) != null) {
				if (nxt.eLabel() == lCondition) {
					if (nxt.getL(lWorkElement) != null && xp != null) {
						nxt.getL(lWorkElement).setIA(xp);
					}
				}
			}
			nc.release();
		}
		return curEl;
	}

	/**
	 * Walks the children in order and mutates value as it goes: its text can carry the markers
	 * REMOVE_ELEMENT, ADAPTER_EMPTY_ME and REPEATING_ELEMENT, and a pass child carries the branch
	 * outcome between recursive calls.
	 */
	public Nug processConditionedElement(Nug srid, Nug trans, Nug currentElement,
			Nug value, Nug resultSet, Nug inbound, boolean pass, Nug defValue,
			Nug rule, boolean isDateTime, ExpressionEvaluator ee) {

		NugCur nc = NugCur.getInst();
		nc.setColl(currentElement);
		Nug nxt = null;
		Nug method = currentElement.getIA(lmethod);
		Nug eMethod = currentElement.getIA(lexecuteMethod);

		while ((nxt = nc.getNext()) != null) {
			if (nxt.eLabel() == lCondition) {
				Nug type = nxt.getIA(ltype);
				Nug met = nxt.getIA(lexecuteMethod);

				if (type != null && type.eS().equalsIgnoreCase("arithmeticexpression")) {
					Nug v = ee.processCalculateEpxression(nxt, resultSet, inbound, value);
					// A result starting with "null" becomes the default value if there is one,
					// otherwise "0".
					if (v != null && v.eS().startsWith("null") && defValue != null) {
						value.aS(defValue.eS());
					} else if (v != null && v.eS().startsWith("null")) {
						value.aS("0");
					} else {
						value.aS(v.eS());
					}
					if (nxt.getHead() != null) {
						processConditionedElement(srid, trans, nxt, value, resultSet, inbound, pass, defValue, rule,
								isDateTime, ee);
					}
				} else if (met != null && !met.eS().equalsIgnoreCase("none") && !met.eS().equalsIgnoreCase("count")) {
					if (met != null) {
						if (met.eS().equalsIgnoreCase("Empty") && pass)
							value.aS("ADAPTER_EMPTY_ME");
						else if (met.eS().equalsIgnoreCase("IsEmpty"))
							pass = isResultSetEmpty(nxt, resultSet);
						else if (met.eS().equalsIgnoreCase("startswith")) {
							if (type.eS().equalsIgnoreCase("if")
									|| (type.eS().equalsIgnoreCase("elseif") && pass == false)) {
								pass = ee.isStartsWtih(nxt, resultSet);
							}
						} else if (met.eS().equalsIgnoreCase("Exist")) {
							pass = ee.processParentExistenceCheck(nxt, resultSet, inbound, met.eS());
						}
					}
					if (pass && nxt.getHead() != null) {
						processConditionedElement(srid, trans, nxt, value, resultSet, inbound, pass, defValue, rule,
								isDateTime, ee);
					}
				} else if (!pass && type != null && type.eS().equalsIgnoreCase("else")) {
					pass = true;
					if (value.eS().equalsIgnoreCase("REMOVE_ELEMENT")) {
						value.aS("");
					}
					if (nxt.getHead() != null) {
						value = processConditionedElement(srid, trans, nxt, value, resultSet, inbound, pass,
								defValue, rule, isDateTime, ee);
					}
				} else if (!pass || (pass && type != null && type.eS().equalsIgnoreCase("if"))) {
					boolean bdoc = false;

					Nug rep = currentElement.getIA(lRepeatingElement);
					if (rep != null) {
						value.replL(rep);
					}
					// Inside a BpcsDoc with repeating rows, the condition is queued on value for
					// later evaluation instead of being tested now.
					if (pass && value.getL(lBpcsDoc) != null && value.getL(lRepeatingElement) != null) {
						value.insHead(nxt);
						while (value.getL(lRepeatingElement) != null) {
							value.delL(lRepeatingElement);
						}
						bdoc = true;
					} else {
						if (value.eS().equalsIgnoreCase("REMOVE_ELEMENT")) {
							value.aS("");
						}
						pass = processCondition(nxt, resultSet, inbound, ee);
					}
					if (pass && nxt.getHead() != null && bdoc == false) {
						if (value.eS().equalsIgnoreCase("REMOVE_ELEMENT")) {
							value.aS("");
						}
						// The pass child is replaced by one flagged processchild, so the next
						// failed sibling clears the flag once instead of reading a stale result.
						value.replL(new Nug(true, lpass));
						value.getL(lpass).setIA(new Nug(true, lprocesschild));
						// A nested Condition that owns ConditionedMappings is queued on value
						// rather than walked here.
						if (nxt.getHead().eLabel() == lCondition
								&& nxt.getHead().getL(lConditionedMappings) != null) {
							value.insTail(nxt);
						} else {

							value = processConditionedElement(srid, trans, nxt, value, resultSet, inbound, pass,
									defValue, rule, isDateTime, ee);
						}
					} else if (value.getL(lpass) != null && bdoc == false) {
						Nug x = value.getL(lpass).getIA(lprocesschild);
						if (x != null) {
							if (x.eBoo() == false) {
								pass = value.getL(lpass).eBoo();
							} else {
								value.getL(lpass).aBoo(false);
								value.getL(lpass).delThis(x);
							}
						} else {
							pass = value.getL(lpass).eBoo();
						}
					}
				}
				// When the rule ends in "True" and nothing passed, the element is marked for
				// removal, unless it is an if branch whose value already has text.
				if (pass == false && rule != null && rule.eS().endsWith("True")
						&& value.getL(lConditionedMappings) == null) {
					if ((type != null && type.eS().equalsIgnoreCase("if") == false) || value.eS() == null
							|| value.eS().trim().length() == 0) {
						value.aS("REMOVE_ELEMENT");
					}
				} else if (!pass && nxt.getL(lConditionedMappings) != null
						&& value.getL(lConditionedMappings) == null) {
					value.insTail(nxt.getHead());
				}

			} else if (nxt.eLabel() == lExecuteInstruction) {
				nxt.getIA(lname);
				value = executeInstruction(nxt, value, isDateTime, resultSet, ee);
				if (nxt.getHead() != null) {
					value = processConditionedElement(srid, trans, nxt, value, resultSet, inbound, pass, defValue, rule,
							isDateTime, ee);
				}
			} else if (nxt.eLabel() == lConcatenation) {
				// A passing branch that produces content cancels a removal marker left by an
				// earlier failed branch.
				if (pass && value.eS().equalsIgnoreCase("remove_element")) {
					value.aS("");
				}
				value = processConcatenation(nxt, value, ee, resultSet);
			} else if (nxt.eLabel() == lWorkElement) {
				if (pass && value.eS().equalsIgnoreCase("remove_element")) {
					value.aS("");
				}
				if (isDateTime) {
					value.insHead(new Nug("datetime", lvalue));
				}
				if (trans != null && !trans.eS().equalsIgnoreCase("none")) {
					nxt.setIA(trans);
				}
				if (srid != null && srid.eS().equalsIgnoreCase("true")) {
					nxt.setIA(srid);
				}

				value = setWorkElement(nxt, resultSet, inbound, value, ee);
				// The delete method combined with the sum execute method always drops the element
				// after computing it.
				if (method != null && method.eS().equalsIgnoreCase("delete") && eMethod != null
						&& eMethod.eS().equalsIgnoreCase("sum")) {
					value.aS("REMOVE_ELEMENT");
				}
			} else if (nxt.eLabel() == lConditionedMappings && pass) {
				// Only one pass child is kept; later mappings are merged into the first
				// ConditionedMappings node.
				if (value.getL(lpass) != null) {
					value.delL(lpass);
				}
				value.insTail(new Nug(pass, lpass));
				if (value.getL(lConditionedMappings) == null) {
					value.insTail(nxt);
				} else {
					value.getL(lConditionedMappings).insTail(nxt.getHead());
				}
				if (value.eS().equalsIgnoreCase("Remove_ELEMENT")) {
					value.aS("");
				}

			} else if (nxt.eLabel() == lNormalAttribute) {
				value = setAttributes(nxt, value, ee, resultSet);
			} else if (nxt.eLabel() == lSqlDefinition && value.getL(lRepeatingElement) == null) {
				value = processSqlDefinition(nxt, value, ee, resultSet);
			} else if ((nxt.eLabel() == lSqlDefinition) && (nxt.getIA(lisSqlArrayType) != null
					|| value.getL(lRepeatingElement) != null)) {
				if (pass) {

					if (value.getL(lpass) != null) {
						value.getL(lpass).aBoo(true);
					} else {
						value.insTail(new Nug(true, lpass));
					}
					nxt.aS("ExecuteSql");
					value.aS("");
					value.insTail(nxt);
				}
			}

		}
		// A failed walk always leaves a false pass child, either updated in place or inserted at
		// the head.
		if (pass == false) {
			if (value != null && value.getL(lpass) != null) {
				value.getL(lpass).aBoo(false);
			} else {
				value.insHead(new Nug("false", lpass));
			}
		}
		// Repeating-element markers never leave this call.
		while (value.getL(lRepeatingElement) != null) {
			value.delL(lRepeatingElement);
		}
		nc.release();

		return value;
	}

	/**
	 * Takes the field name between the first '(' and the last ')'; for example "isEmpty(ORDNO)"
	 * gives "ORDNO". With no '(' it reads up to ')', and with no ')' it reads from after '(' to
	 * the end. A missing expression counts as not empty.
	 */
	public boolean isResultSetEmpty(Nug cond, Nug resultSet) {
		Nug exp = cond.getIA(lexpression);

		if (exp != null) {
			String expr = exp.eS();
			int start = expr.indexOf('(');
			int end = expr.lastIndexOf(')');

			if (start != -1 && end != -1)
				expr = expr.substring(start + 1, end);
			else if (start == -1 && end != -1)
				expr = expr.substring(0, end);
			else if (end == -1)
				expr = expr.substring(start + 1);

			Nug x = getFieldNug(expr, resultSet);
			if (x == null || x.eS() == null || x.eS().trim().length() == 0) {
				return true;
			}
		}
		return false;
	}

	public boolean processCondition(Nug condition, Nug resultSet, Nug inbound,
			ExpressionEvaluator ee) {

		// No type means the condition fails; a type without an expression always passes.
		boolean pass = false;
		Nug expr = condition.getIA(lexpression);
		Nug type = condition.getIA(ltype);

		if (type != null) {
			if (expr != null) {
				// The expression and its stack must be set up before evaluation.
				ee.setExpression(expr.eS());
				ee.createStack();
				pass = ee.processIfCondition(condition, resultSet, inbound);
			} else {
				pass = true;
			}
		}
		return pass;
	}

	/**
	 * Accepts either the SqlDefinition node itself or a parent that has one as a child.
	 */
	public Nug processSqlDefinition(Nug cEl, Nug value, ExpressionEvaluator ee,
			Nug resultSet) {

		NugCur nc = null;
		boolean isrepeatingChild = false;
		boolean isArray = false;

		if (cEl.eLabel() == lSqlDefinition) {
			if (cEl.getIA(lRepeatingElement) != null) {
				isrepeatingChild = true;
			}

			if (cEl.getIA(lisSqlArrayType) != null) {
				isArray = true;
			}

			nc = NugCur.getInst(cEl);

		} else {
			if (cEl.getL(lSqlDefinition).getIA(lRepeatingElement) != null) {
				isrepeatingChild = true;
			}

			if (cEl.getL(lSqlDefinition).getIA(lisSqlArrayType) != null) {
				isArray = true;
			}
			nc = NugCur.getInst(cEl.getL(lSqlDefinition));

		}
		Nug nxt = null;
		while (nc != null && (nxt = nc.getNext()) != null) {
			value = getSqlValue(cEl, nxt, value, ee, resultSet);
		}
		if (nc != null) {
			nc.release();
		}
		return value;
	}

	public Nug getSqlValue(Nug cEl, Nug nxt, Nug value, ExpressionEvaluator ee,
			Nug resultSet) {

		Nug condM = nxt.getL(lConditionedMappings);
		Nug repeating = cEl.getIA(lRepeatingElement);
		Nug cpy = null;
		Nug ret = null;

		if (nxt != null) {
			if (nxt.eLabel() == lStatement) {
				nxt.getIA(lsql);
				// The statement is wrapped in an ExecuteInstruction node for evaluation; when it
				// owns ConditionedMappings, a childless clone is wrapped instead, so the mappings
				// are not part of the instruction.
				Nug n = new Nug("", lExecuteInstruction);
				if (condM != null) {
					cpy = (Nug) nxt.clone();
					cpy.delAll();
					n.insHead(cpy);
				} else {
					n.insHead(nxt);
				}
				ret = executeInstruction(n, resultSet, ee);
				if (ret != null && ret.getHead() != null) {
					// With repeating rows and mappings, the rows, the mappings and any nested
					// SqlDefinition are queued on value, and the statement's own children are
					// skipped.
					if (repeating != null && condM != null) {
						value.insTail(condM);
						value.insTail(ret); // copy results
						if (nxt.getL(lSqlDefinition) != null) {
							value.insTail(nxt.getL(lSqlDefinition));
						}
						cpy.del();
						cpy = null;
						return value;
					} else if (repeating != null && ret != null) {
						// Rows without mappings are collected under one BpcsDoc child at the head
						// of value.
						if (value.getL(lBpcsDoc) == null) {
							value.insHead(new Nug("", lBpcsDoc));
						}
						if (value.getL(lBpcsDoc) != null) {
							value.getL(lBpcsDoc).insTail(ret);
						}
					}
				}
				n = null;
				if (nxt.getHead() != null) {
					NugCur ch = NugCur.getInst(nxt);
					Nug c = null;
					// Child Conditions are gathered under a childless clone of cEl and evaluated
					// as one group.
					cpy = (Nug) cEl.clone();
					cpy.delAll();
					while ((c = ch.getNext()) != null) {
						if (c.eLabel() == lCondition) {
							cpy.insTail(c);
						} else if (c.eLabel() == lWorkElement) {
							value = setWorkElement(c, resultSet, n, value, ee);
						}
					}
					if (cpy != null && cpy.getHead() != null) {
						cpy.getHead();
						value = getSqlValue(cpy, cpy.getHead(), value, ee, resultSet);
					}
					ch.release();
				}
			} else if (nxt.eLabel() == lCondition) {
				value = processConditional(value, cEl, false, null, ee, resultSet);
			} else if (nxt.eLabel() == lWorkElement) {
				value = setWorkElement(nxt, resultSet, inbound, value, ee);
			}
		}
		// A leading passed flag is dropped so it does not reach the caller.
		if (value != null && value.getHead() != null) {
			Nug p = value.getHead();
			if (p.eSLabel().equalsIgnoreCase("pass") && p.eBoo())
				value.delHead();
		}
		cpy = null;
		return value;
	}

	/**
	 * Translates v's text when v is given, otherwise n's own text; the result goes into attribute
	 * att if given, else becomes value's text.
	 */
	public Nug fetchCrossReferenceValue(String type, Nug value, Nug v, Nug n,
			Nug att) {
		if (v != null) {
			String s = getTranslation(v.eS(), n);
			if (att != null) {
				value.setIA(new Nug(s, att));
			} else {
				value.aS(s);
			}
		} else {
			String s = getTranslation(n.eS(), n);
			if (att != null) {
				value.setIA(new Nug(s, att));
			} else {
				value.aS(s);
			}
		}
		return value;
	}

	/**
	 * Requires security to be set; returns an empty string when it has no LXComponentLID child.
	 */
	public String getLogicalId() {
		Nug sec = security;
		if (sec.getL(lFortressId) != null) {
			return sec.getL(lFortressId).eS();
		}
		return "";
	}

	public Nug processRepeatingElement(Nug cel, Nug value, Nug parent,
			ExpressionEvaluator ee, Nug resultSet, Nug nonExisting) {
		boolean countme = false;
		Nug n = getBatchInfo();

		NugCur celAL = NugCur.getInst(cel.getInstaTellMe());
		Nug l = Lug.really(celAL.getL(lxpath).eS());
		// Rows are added to the running count only when the batch info has a child labelled with
		// this element's xpath.
		if (n != null && n.getL(l) != null) {
			countme = true;
		}
		re.setElement(cel, value, parent, inbound);
		re.setNonExisting(nonExisting);
		value = re.execute(countme, ee, resultSet);

		if (countme) {
			setCount(getCount() + re.getRepeatingCount());
		}
		celAL.release();
		return value;
	}

	public Nug processConditionedMappings(Nug v, Nug cond, Nug value, Nug parent,
			ExpressionEvaluator ee, Nug resultSet) {

		Nug repeatElements = cond.getL(lConditionedMappings);

		// Mappings already queued on v take precedence over those of cond.
		if (v.getL(lConditionedMappings) != null) {
			repeatElements = v.getL(lConditionedMappings);
		}

		addChildElements(repeatElements, value, 0, null, parent, ee, resultSet);

		value.aS("REPEATING_ELEMENT");
		return value;
	}

	/**
	 * A field of the form "A.B" is looked up as "B" in instance; attributes without a field get
	 * seqcnt only when it is above zero.
	 */
	public Nug reValue(Nug instance, Nug value, Nug cel, int seqcnt) {
		NugCur nc = NugCur.getInst(cel.getL(lNormalAttribute));
		Nug nxt = null;
		while ((nxt = nc.getNext()) != null) {
			Nug nameN = nxt.getIA(lname);
			Nug field = nxt.getIA(lfield);

			if (field != null) {
				String fld = field.eS();

				int ind = fld.indexOf('.');
				if (ind != -1) {
					fld = fld.substring(ind + 1);
				}
				Nug val = instance.getL(Lug.Really(fld));
				if (val != null) {
					Nug newat = new Nug(val.eS(), Lug.Really(nameN.eS()));
					value.setIA(newat);
				}
			} else if (seqcnt > 0) {
				Nug newat = new Nug(seqcnt, Lug.Really(nameN.eS()));
				value.setIA(newat);
			}
		}
		nc.release();
		return value;
	}

	public int numAttributes(Nug cel) {
		NugCur nc = NugCur.getInst(cel.getL(lNormalAttribute));
		int cnt = 0;
		Nug nxt = null;
		while ((nxt = nc.getNext()) != null) {
			cnt++;
		}
		nc.release();
		return cnt;
	}

	/**
	 * Returns the result for the last attribute processed, falling back to setAttributes when
	 * nothing else produced one.
	 */
	public Nug setMyAttributes(Nug normAtt, Nug value, Nug cel, Nug resultSet,
			Nug parent, ExpressionEvaluator ee) {
		NugCur nc = NugCur.getInst(normAtt);
		Nug at = null;
		Nug attName = null;
		Nug attN = null;
		Nug attribs = null;
		while ((at = nc.getNext()) != null) {
			attName = at.getIA(lname);
			attN = new Nug(" ", Lug.really(attName.eS()));
			NugCur attL = NugCur.getInst(at);
			Nug nxt = null;
			while ((nxt = attL.getNext()) != null) {

				if (nxt.eLabel() == lWorkElement) {
					attribs = nxt;
				} else if (nxt.eLabel() == lExecuteInstruction) {
					attribs = executeInstruction(nxt, value, false, resultSet, ee);
					attribs = setAttributes(cel, value, ee, resultSet);
				} else if (nxt.eLabel() == lCondition) {
					attribs = processConditional(new NugCur(at), value, cel, false, at, null, parent, ee, resultSet);
				} else {
					attribs = setAttributes(cel, value, ee, resultSet);
				}
			}
			attL.release();
			if (attribs == null) {
				attribs = setAttributes(cel, value, ee, resultSet);
			}

		}
		nc.release();
		return attribs;
	}

	public void setCrossReference() {
		Nug sec = security;
		// The translation object is built once; later calls keep it even if security has changed.
		if (lxbodT == null) {
			lxbodT = new LXBODTranslation(sec);
		}
	}

	public LXBODTranslation getLXBodTranslation() {
		return lxbodT;
	}

	public Nug executeInstruction(Nug mapInst, Nug resultSet, ExpressionEvaluator ee) {
		// The result set must be given to the evaluator before the statement is processed.
		ee.setResultSet(resultSet);
		return ee.processSqlStatement(mapInst, inbound, resultSet);

	}

	public Nug fetchInstruction(String name) {
		String myname = name;

		return fetchPiInstruction(myname);
	}
}
