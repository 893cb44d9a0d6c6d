/*
 * Builds one output element node from a mapping definition node and records whether the element
 * passed its conditions. execute creates a pass flag node and hands it to processLineElement,
 * which walks the definition's children in order and sends each kind to a helper that fills the
 * child through BodWorkElement, sometimes followed by translateValue. Conditions go through
 * doMyCondition, which builds a statement with Expression, strips backslashes and evaluates it
 * with a BeanShell Interpreter. A passing branch is filled by processMe, which can call
 * doMyCondition again for nested conditions. execute nulls bwe, expC and intrp at its end, so it
 * must be the last call made on an instance.
 */
package com.branerix.xmg.perfruntime;

import bsh.EvalError;
import bsh.Interpreter;

import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import com.branerix.xmg.runtime.FactCrossReference;

import java.util.Vector;

public class MakeElementThread {

	/**
	 * Passed to every FactCrossReference lookup and to addAttributes, together with an xpath.
	 */
	private String noun = null;

	private BodWorkElement bwe;

	private Expression expC;

	/**
	 * Only read and written through setPass and getPass; execute keeps its result in its own passN
	 * node instead.
	 */
	boolean pass = true;

	Nug xpath = null;

	/**
	 * Evaluates the joined condition statements in executeCondition.
	 */
	Interpreter intrp;

	/**
	 * Holds the node built by the latest execute call, or whatever setChild stored.
	 */
	private Nug childN;

	public MakeElementThread(String noun) {
		this.noun = noun;
		bwe = new BodWorkElement();
		expC = new Expression();
		intrp = new Interpreter();
	}

	public void setChild(Nug chld) {
		childN = chld;
	}

	public void setPass(boolean p) {
		pass = p;
	}

	public boolean getPass() {
		return pass;
	}

	/**
	 * The pass flag starts false and is set true up front only when the definition has no
	 * Condition child. After building, a child whose eS() trims to empty fails unless the
	 * expression rule is AlwaysAddElement, which forces a pass. A failing flag is appended to the
	 * returned child with insTail, so the failure travels with it. Example: no condition and a
	 * field lookup yields "": passN becomes false and is inserted.
	 */
	public Nug execute(Nug parent, Nug element, Nug results, Nug resultSets, Nug inbound) {
		Nug cond = element.getL(BodMaker.lCondition);
		Nug expRule = element.getIA(BodMaker.lexpressionRule);
		boolean always = expRule != null && expRule.eS().equals("AlwaysAddElement");
		Nug passN = new Nug("false", BodMaker.lpass);
		if (cond == null)
			passN.aBoo(true);
		childN = processLineElement(parent, element, results, resultSets, inbound, passN);
		if (!always && childN.eS().trim().length() == 0)
			passN.aBoo(false);
		if (always)
			passN.aBoo(true);
		if (!passN.eBoo())
			childN.insTail(passN);

		bwe = null;
		expC = null;
		intrp = null;
		passN = null;
		return childN;
	}

	public Nug getChild() {
		return childN;
	}

	/**
	 * Dispatch order matters: a WorkElement holding a Substring child is tested before the plain
	 * WorkElement branch, so substring work never reaches doMyWorkElement.
	 */
	public Nug processLineElement(Nug parent, Nug element, Nug results, Nug resultSets, Nug inbound,
			Nug passN) {
		Nug name = element.getIA(BodMaker.lname);
		Nug nameL = Lug.Really(name.eS().trim());
		Nug child = new Nug("", nameL);
		Nug xpath = element.getIA(BodMaker.lxpath);
		Nug translation = element.getIA(BodMaker.ltranslation);
		Nug expRule = element.getIA(BodMaker.lexpressionRule);
		Nug value = element.getIA(BodMaker.lvalue);
		Nug format = element.getIA(BodMaker.lformat);
		Nug field = element.getIA(BodMaker.lfield);
		Nug datetime = element.getL(BodMaker.lDateTime);
		NugCur nc = NugCur.getInst(element);
		boolean always = expRule != null && expRule.eS().equals("AlwaysAddElement");
		boolean translateme = (translation != null && translation.eS().equals("DataElement"));
		Nug nxtI = null;
		boolean exit = false;
		boolean processedC = false;
		// A definition with no children takes its content directly from its field or literal
		// value.
		if (element.getHead() == null)
			child = noChildElements(child, field, results, resultSets, inbound, value, translateme, xpath);
		while (!exit && (nxtI = nc.getNext()) != null) {
			// Only the first Condition child is handled here, because doMyCondition itself walks
			// every Condition sibling (if, elseif, else). Running it again for each sibling would
			// re-evaluate the whole chain.
			if (nxtI.eLabel() == BodMaker.lCondition && !processedC) {
				Nug type = nxtI.getIA(BodMaker.ltype);
				child = doTheCondition(parent, child, type, passN, element, results, resultSets, inbound, nxtI);
				// When the condition chain failed, the child is blanked unless AlwaysAddElement
				// keeps it.
				if (!passN.eBoo() && !always)
					child.aS("");
				processedC = true;
			} else if (nxtI.eLabel() == BodMaker.lNormalAttribute) {
				child = addAttribute(nxtI, child, results, resultSets, inbound, noun, field, value, translation, xpath);
			} else if (nxtI.eLabel() == BodMaker.lConcatenation) {
				child = doConcatenation(nxtI, child, results, resultSets, inbound, translation, xpath);
			} else if (nxtI.eLabel() == BodMaker.lWorkElement && nxtI.getL(BodMaker.lSubstring) != null) {
				child = doWorkELementString(child, nxtI, results, resultSets, inbound, translateme, xpath);
			} else if (nxtI.eLabel() == BodMaker.lWorkElement) {
				// The literal value acts as a fallback before the work element runs.
				child = checkDefault(value, child);
				child = doMyWorkElement(parent, child, nxtI, results, resultSets, inbound, datetime, format, translateme, xpath);
			} else if (nxtI.eLabel() == BodMaker.lEnumerations) {
				child = doEnumeration(field, nxtI, child, results, resultSets, inbound, translateme, xpath);
			}
		}
		// The cursor obtained from NugCur.getInst is released once the walk ends.
		nc.release();
		return child;
	}

	/**
	 * A field lookup takes precedence over a literal value. Translation runs after either one, and
	 * also runs when neither is present.
	 */
	public Nug noChildElements(Nug child, Nug field, Nug results, Nug resultSets, Nug inbound,
			Nug value, boolean translateme, Nug xpath) {
		if (field != null) {
			child = bwe.addSimpleChild(child, field, results, resultSets, inbound);
		} else if (value != null) {
			child.aS(value.eS());
		}
		if (translateme)
			child = translateValue(child, xpath);
		return child;
	}

	public Nug addAttribute(Nug nxtI, Nug child, Nug results, Nug resultSets, Nug inbound,
			String noun, Nug field, Nug value, Nug translation, Nug xpath) {
		child = addAttributes(nxtI, child, results, resultSets, inbound, noun);
		if (field != null) {
			child = bwe.addSimpleChild(child, field, results, resultSets, inbound);
		} else if (value != null)
			child.aS(value.eS());
		if (translation != null && translation.eS().equals("DataElement"))
			child = translateValue(child, xpath);
		return child;
	}

	/**
	 * Replaces the child's content with FactCrossReference's mapping of it for this xpath and
	 * noun. xpath must be non-null whenever translation is requested.
	 */
	public Nug translateValue(Nug child, Nug xpath) {
		String trV = FactCrossReference.getBodValueFromLxValue(child.eS(), xpath.eS(), noun);
		child.aS(trV);
		return child;
	}

	/**
	 * Each attribute definition is matched against branches in priority order: literal value
	 * without translation, translation without field, index, field, then concatenation.
	 * resultSets' head must carry an LXGlobal node with a ReverseLanguage child, because that node
	 * is read before the loop even when nothing uses it.
	 */
	public Nug addAttributes(Nug normalAttN, Nug chldN, Nug results, Nug resultSets, Nug inbound,
			String noun) {
		NugCur cc = NugCur.getInst(normalAttN);
		Nug nxt = null;
		Nug REVERSELANGUAGE = resultSets.getHead().getL(BodMaker.lLXGlobal).getL(BodMaker.lReverseLanguage);
		// ind is never changed in this loop, so every indexed attribute receives 0.
		int ind = 0;
		while ((nxt = cc.getNext()) != null) {
			Nug atName = nxt.getIA(BodMaker.lname);
			Nug atXP = nxt.getIA(BodMaker.lxpath);
			Nug trans = nxt.getIA(BodMaker.ltranslation);
			Nug value = nxt.getIA(BodMaker.lvalue);
			Nug field = nxt.getIA(BodMaker.lfield);
			Nug concat = nxt.getL(BodMaker.lConcatenation);
			Nug index = nxt.getL(BodMaker.lWorkElement);
			Nug inboundPath = nxt.getIA(BodMaker.linboundPath);
			String att = atName.eS();

			Nug attN = Lug.really(att);

			if (trans == null && value != null) {
				if (index == null)
					chldN.setIA(new Nug(value.eS(), attN));
				else
					chldN.setIA(new Nug(ind, attN));
			} else if (trans != null && field == null) {
				// A translated languageid with no literal value is looked up from the global
				// reverse-language value instead.
				if (value == null && atName.eS().equalsIgnoreCase("languageid")) {
					String trV = FactCrossReference.getBodValueFromLxValue(REVERSELANGUAGE.eS(), atXP.eS(), noun);
					chldN.setIA(new Nug(trV, attN));
				} else {
					if (value != null) {
						String trV = FactCrossReference.getBodValueFromLxValue(value.eS(), atXP.eS(), noun);
						chldN.setIA(new Nug(trV, attN));
					}
				}
			} else if (index != null) {
				chldN.setIA(new Nug(ind, attN));
			} else if (field != null) {
				// Splits an optional table prefix from the field name. Example: "T_ORD.QTY" gives
				// k=5 and j=1, so table="ORD" and fldS="QTY". "ORD.QTY" gives table "ORD". "X_QTY"
				// has no dot, so fldS becomes "QTY" and table stays null.
				String fldS = field.eS();
				int k = fldS.indexOf(".");
				int j = fldS.indexOf("_");
				String table = null;
				if (k != -1) {
					if (j != -1 && j < k)
						table = fldS.substring(j + 1, k);
					else
						table = fldS.substring(0, k);
					fldS = fldS.substring(k + 1);
				} else if (j != -1)
					fldS = fldS.substring(j + 1);
				Nug fieldN = Lug.really(fldS);
				Nug val = null;
				val = getValueFromSomewhere(table, fldS, results, resultSets, inbound);
				if (val != null) {
					if (trans != null) {
						// For accountingEntity the looked-up value only gates the branch; the
						// attribute gets the global default accounting entity.
						if (trans.eS().equalsIgnoreCase("accountingEntity"))
							chldN.setIA(new Nug(resultSets.getHead().getL(BodMaker.lLXGlobal).getL(BodMaker.lDefaultAccountingEntity).eS(), attN));
						else {
							String trV = FactCrossReference.getBodValueFromLxValue(val.eS(), atXP.eS(), noun);
							chldN.setIA(new Nug(trV, attN));
						}
					} else
						chldN.setIA(new Nug(val.eS(), attN));
				}
			} else if (concat != null) {
				// Unlike the other branches, this one can change chldN itself:
				// makeConcatenatedAttribute's result replaces it, and a translation then
				// overwrites its content.
				chldN = bwe.makeConcatenatedAttribute(nxt, chldN, results, resultSets, inbound);
				if (trans != null && trans.eS().equalsIgnoreCase("accountingentity"))
					chldN.aS(resultSets.getHead().getL(BodMaker.lLXGlobal).getL(BodMaker.lDefaultAccountingEntity).eS());
				else if (trans != null) {
					String trV = FactCrossReference.getBodValueFromLxValue(chldN.eS(), atXP.eS(), noun);
					chldN.aS(trV);
				}
			}
		}
		cc.release();
		return chldN;
	}

	/**
	 * Lookup order is inbound first, then results with the table and then without it, then
	 * resultSets the same way. The first non-null value wins. results may be null, but inbound is
	 * dereferenced unconditionally.
	 */
	protected Nug getValueFromSomewhere(String table, String fldS, Nug results, Nug resultSets, Nug inbound) {
		Nug val = null;
		if (val == null)
			val = fetchFromInbound(inbound, fldS);
		if (results != null && val == null) {
			val = getValueFromResults(results, table, fldS);
			if (val == null)
				val = getValueFromResults(results, null, fldS);
		}
		if (val == null) {
			val = getValueFromResults(resultSets, table, fldS);
			if (val == null)
				val = getValueFromResults(resultSets, null, fldS);
		}
		return val;
	}
	
	/**
	 * With a Criteria child the search runs over its Equal node; otherwise it runs over inbound's
	 * own collection cursor. Labels match case-insensitively, and the first match is returned.
	 */
	protected Nug fetchFromInbound(Nug inbound, String s){
		NugCur nc = null;
		if(inbound.getL(BodMaker.lCriteria)!=null)
			nc = NugCur.getInst(inbound.getL(BodMaker.lCriteria).getL(BodMaker.lEqual));
		else
			nc = inbound.getNCColl();
		Nug nxt = null;
		Nug value = null;

		while (value==null && (nxt = nc.getNext()) != null) {
			if (nxt.eSLabel().equalsIgnoreCase(s))
				value=nxt;
		}
		nc.release();
		return value;	
	}

	/**
	 * A leaf node answers for itself, matching only when its label equals the field name, ignoring
	 * case. When the first child is labelled BpcsDoc, the search runs over that child's entries
	 * instead of the node's own children.
	 */
	public Nug getValueFromResults(Nug result, String table, String field) {
		Nug val = null;
		Nug lBpcsDoc = Lug.really("BpcsDoc");
		NugCur nc = null;
		if (result.getHead() == null) {
			if (result.eSLabel().equalsIgnoreCase(field))
				return result;
			else
				return val;
		} else if (result.getHead().eLabel() == lBpcsDoc)
			nc = NugCur.getInst(result.getHead()); // get element from table
		else
			nc = NugCur.getInst(result);
		Nug n = Lug.Really(field);
		String upcField = field.toUpperCase();
		Nug nUC = Lug.really(upcField);
		Nug nxt = null;
		boolean found = false;
		// With a table, the first child labelled exactly as the table ends the search, even if
		// neither the field nor its upper-case form exists under it. Example: table "ORD" and
		// field "qty" try ORD/qty, then ORD/QTY. A child labelled like the field also matches.
		if (table != null) {
			while (!found && (nxt = nc.getNext()) != null) {
				if (nxt.eSLabel().equals(table)) {
					val = nxt.getL(n);
					if (val == null)
						val = nxt.getL(nUC);
					found = true;
				} else {
					if (nxt.eSLabel().equalsIgnoreCase(field)) {
						val = nxt;
						found = true;
					}
				}
			}
		} else {
			// Without a table, the first child holding the field, or its upper-case form, wins. A
			// child whose own label matches the field name also wins.
			while (!found && (nxt = nc.getNext()) != null) {
				if (nxt.getL(n) != null) {
					val = nxt.getL(n);
					found = true;
				} else if (nxt.getL(nUC) != null) {
					val = nxt.getL(nUC);
					found = true;
				} else {
					if (nxt.eSLabel().equalsIgnoreCase(field)) {
						val = nxt;
						found = true;
					}
				}
			}
		}
		nc.release();
		return val;
	}

	/**
	 * Only the DataElement translation triggers translateValue; other translation values leave the
	 * concatenation as built.
	 */
	public Nug doConcatenation(Nug nxtI, Nug child, Nug results, Nug resultSets, Nug inbound,
			Nug translation, Nug xpath) {
		child = bwe.makeConcatenated(nxtI, child, results, resultSets, inbound);
		if (translation != null) {
			if (translation.eS().equals("DataElement")) {
				child = translateValue(child, xpath);
			}
		}
		return child;
	}

	public Nug doEnumeration(Nug field, Nug nxtI, Nug child, Nug results, Nug resultSets,
			Nug inbound, boolean translateme, Nug xpath) {
		child = bwe.makeEnumeration(field, nxtI, child, results, resultSets, inbound);
		if (translateme)
			child = translateValue(child, xpath);
		return child;
	}

	public Nug doWorkELementString(Nug child, Nug nxtI, Nug results, Nug resultSets, Nug inbound,
			boolean translate, Nug xpath) {
		child = bwe.getSubstringValue(child, nxtI, results, resultSets, inbound);
		if (translate)
			child = translateValue(child, xpath);
		return child;
	}

	/**
	 * Fills the child only when the value is non-blank and the child's eS() is blank. Example:
	 * child "  " with value "N" becomes "N", while child "X" keeps "X".
	 */
	public Nug checkDefault(Nug value, Nug child) {
		if (value != null && value.eS().trim().length() > 0 && child.eS().trim().length() == 0)
			child.aS(value.eS());
		return child;
	}

	/**
	 * A work element without a type attribute leaves the child untouched.
	 */
	public Nug doMyWorkElement(Nug parent, Nug child, Nug nxtI, Nug results, Nug resultSets,
			Nug inbound, Nug datetime, Nug format, boolean translateme, Nug xpath) {
		Nug type = nxtI.getIA(BodMaker.ltype);
		if (type != null) {
			child = bwe.setWorkElement(null, child, nxtI, results, resultSets, inbound);
			if (translateme)
				child = translateValue(child, xpath);
		}
		return child;
	}

	/**
	 * A chain whose first condition is typed elseif, or has no type, is skipped entirely.
	 * Otherwise the literal value seeds an empty child before evaluation, and any widget is
	 * attached to the pass flag.
	 */
	public Nug doTheCondition(Nug parent, Nug child, Nug type, Nug passN, Nug element,
			Nug results, Nug resultSets, Nug inbound, Nug nxtI) {
		Nug expRule = element.getIA(BodMaker.lexpressionRule);
		Nug value = element.getIA(BodMaker.lvalue);
		Nug xpathXX = element.getIA(BodMaker.lxpath);
		Nug widget = element.getIA(BodMaker.lwidget);
		Nug repeat = element.getIA(BodMaker.lrepeatingElement);
		boolean always = expRule != null && expRule.eS().equals("AlwaysAddElement");

		if (type != null && !type.eS().equalsIgnoreCase("elseif")) {
			if (child != null && child.eS().trim().length() == 0 && value != null)
				child.aS(value.eS());
			if (type != null) {
				if (passN == null)
					passN = new Nug(false, BodMaker.lpass);
				if (widget != null)
					passN.insTail(widget);
				child = doMyCondition(parent, element, nxtI, child, results, resultSets, inbound, passN);
			}
		}
		return child;
	}

	/**
	 * Walks every Condition child of element as an if/elseif/else chain. "if" always proceeds,
	 * while "elseif" and "else" proceed only while pass is false. Example: with passN false, a
	 * failing if sets pass false; a true elseif sets pass and passN true and runs processMe; the
	 * following else is then skipped.
	 */
	public Nug doMyCondition(Nug parent, Nug element, Nug inst, Nug child, Nug results,
			Nug resultSets, Nug inbound, Nug passN) {
		NugCur nc = NugCur.getInst(element);
		Nug nxt = null;
		boolean pass = true;
		if (passN != null)
			pass = passN.eBoo();
		boolean proceed = false;
		while ((nxt = nc.getNext()) != null) {
			if (nxt.eLabel() == BodMaker.lCondition) {
				Nug type = nxt.getIA(BodMaker.ltype);
				Nug method = nxt.getIA(BodMaker.lexecuteMethod);
				Nug exp = nxt.getIA(BodMaker.lexpression);
				if (type != null && type.eS().equals("if"))
					proceed = true;
				if (type != null && type.eS().equals("elseif")) {
					if (pass)
						proceed = false;
					else
						proceed = true;
				}
				if (type != null && type.eS().equals("else")) {
					if (pass)
						proceed = false;
					else
						proceed = true;
				}
				// Branches whose method is missing or equals "Exist" are never evaluated, so they
				// count as failures unless typed else. exp must be present when a method is given.
				if (proceed && method != null && !method.eS().equals("Exist")
						&& executeExpression(parent, exp.eS(), method.eS(), results, resultSets, inbound)) {
					pass = true;
					passN.aBoo(true);
					child = processMe(parent, element, child, nxt, results, resultSets, inbound, passN);
				} else if (type.eS().equals("else") && !pass && proceed) {
					passN.aBoo(true);
					child = processMe(parent, element, child, nxt, results, resultSets, inbound, passN);
				} else if (proceed)
					pass = false;
			}
		}
		// If the last branch considered failed after an earlier one passed, the flag is reset to
		// false. Example: a passing if followed by a failing second if leaves passN false.
		if (proceed && !pass && passN.eBoo())
			passN.aBoo(false);
		nc.release();
		return child;
	}

	/**
	 * expC fills v from the expression and the available data, and its entries are joined in order
	 * into the statement that executeCondition evaluates.
	 */
	public boolean executeExpression(Nug parent, String exp, String method, Nug results, Nug resultSets,
			Nug inbound) {
		Vector<String> v = new Vector<String>();
		expC.setList(v, exp);
		expC.setVariables1(null, v, results, resultSets, inbound, method, null);
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < v.size(); i++)
			buf.append(v.get(i));
		v.clear();
		v = null;
		return executeCondition(buf.toString());
	}

	/**
	 * An empty statement yields false without evaluation. An EvalError is logged under code 305
	 * and also yields false. The result is cast to Boolean, so the statement must evaluate to a
	 * boolean.
	 */
	public boolean executeCondition(String statement) {
		Log.addLog(305, statement, null, null, "ExpressionEvaluator:exectueCondtionstatement");

		boolean pass = false;
		if (statement.length() > 0) {
			try {
				String statement2 = validateIntStatement(statement);
				Object obj = intrp.eval(statement2);
				Boolean b = (Boolean) obj;
				pass = b.booleanValue();
			} catch (EvalError e) {
				Log.addLog(305, statement, null, null, "ExpressionEvaluator:invalidbooleanexpression");
			}
		}
		return pass;
	}

	/**
	 * Drops every backslash. Example: x == \"A\" becomes x == "A" before BeanShell parses it.
	 */
	protected String validateIntStatement(String condStm) {
		StringBuffer buf = new StringBuffer();
		int len = condStm.length();
		for (int i = 0; i < len; i++) {
			if (condStm.charAt(i) != '\\')
				buf.append(condStm.charAt(i));
		}
		return buf.toString();
	}

	/**
	 * Fills the child from the children of the branch that passed, using the enclosing element's
	 * attributes for translation and defaults.
	 */
	public Nug processMe(Nug parent, Nug element, Nug child, Nug condI, Nug results,
			Nug resultSets, Nug inbound, Nug passN) {
		Nug repeat = element.getIA(BodMaker.lrepeatingElement);
		Nug xpath = element.getIA(BodMaker.lxpath);
		Nug translation = element.getIA(BodMaker.ltranslation);
		Nug expRule = element.getIA(BodMaker.lexpressionRule);
		Nug value = element.getIA(BodMaker.lvalue);
		Nug widget = element.getIA(BodMaker.lwidget);
		Nug srid = element.getIA(BodMaker.lsrid);
		Nug format = element.getIA(BodMaker.lformat);
		Nug field = element.getIA(BodMaker.lfield);
		boolean translateme = (translation != null && translation.eS().equals("DataElement"));
		Nug concat = element.getL(BodMaker.lConcatenation);
		NugCur nc = NugCur.getInst(condI);
		Nug nxtI = null;
		boolean processedCondition = false;
		while ((nxtI = nc.getNext()) != null) {
			if (nxtI.eLabel() == BodMaker.lNormalAttribute) {
				child = addAttribute(nxtI, child, results, resultSets, inbound, noun, field, value, translation, xpath);
			} else if (nxtI.eLabel() == BodMaker.lConcatenation) {
				// A concatenation is appended to any existing content instead of replacing it.
				// Example: current "AB" and a built "CD" give "ABCD".
				String curr = child.eS();
				child.aS("");
				child = doConcatenation(nxtI, child, results, resultSets, inbound, translation, xpath);
				if (curr != null && curr.length() > 0)
					child.aS(curr + child.eS());

			} else if (nxtI.eLabel() == BodMaker.lWorkElement && nxtI.getL(BodMaker.lSubstring) != null) {
					child = doWorkELementString(child, nxtI, results, resultSets, inbound, translateme, xpath);
					
			} else if (nxtI.eLabel() == BodMaker.lWorkElement) {
				// Translation is passed as false here and applied once afterwards, so the value is
				// translated a single time.
				child = doMyWorkElement(parent, child, nxtI, results, resultSets, inbound, null, format, false, xpath);
				if (translateme)
					child = translateValue(child, xpath);
			} else if (nxtI.eLabel() == BodMaker.lEnumerations) {
				child = doEnumeration(field, nxtI, child, results, resultSets, inbound, translateme, xpath);
			} else if (nxtI.eLabel() == BodMaker.lCondition && !processedCondition) {
				child = doMyCondition(parent, condI, condI, child, results, resultSets, inbound, passN);
				processedCondition = true;
			}
		}
		nc.release();
		return child;
	}
}
