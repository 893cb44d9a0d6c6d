/*
 * Builds and evaluates condition and arithmetic expressions, and fills placeholders in SQL text,
 * by looking values up in trees of Nug nodes. For conditions, setList splits the text into tokens,
 * setVariables1 replaces each operand with a value found by getValueSomeHow, and executeCondition
 * runs the joined text in a BeanShell Interpreter. Arithmetic goes through
 * processCalculateEpxression: setArithmeticList tokenizes, setArithVariables substitutes
 * colon-prefixed operands, and calculateArithmeticExpression turns the text into a stack that
 * processArithmeticStack and calculateValue fold with BigInteger or BigDecimal. The
 * makeInboundVariable overloads replace each colon marker in SQL with a found value, and getFrom
 * extracts the table name. The static label fields are set once at class load and shared; lvalue
 * belongs to each instance.
 */
package com.branerix.xmg.perfruntime;

import bsh.EvalError;
import bsh.Interpreter;

import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

public class Expression {

	/**
	 * Tokens accepted by isOperator(String), compared ignoring case; isOperator(char) uses its own
	 * character set, which also includes the arithmetic signs.
	 */
	public static String operators[] = { "<", ">", ">=", "<=", "==", "!=", "/", "&&", "||" };
	/**
	 * Arithmetic tokens that isOperation recognizes while processArithmeticStack folds the popped
	 * tokens.
	 */
	public static String operation[] = { "+", "-", "*", "/" };
	public static String classes[] = { "substring", "concat" };

	public static Nug lCriteria = null;
	public static Nug lEqual = null;
	public static Nug lAccountingEntity = null;
	public static Nug lWorkElement = null;
	public static Nug lBpcsDoc = null;
	/**
	 * Per-instance label "value". It labels the nodes this class creates, and it is the attribute
	 * read for a WorkElement's expression text.
	 */
	Nug lvalue = null;
	public static Nug lArithmeticExpression = null;

	public static char OPEN_PAREN = '(';
	public static char CLOSE_PAREN = ')';

	static {
		// Resolved once when the class loads and shared by every instance. Code such as n.eLabel()
		// == lWorkElement compares against these objects by identity, not by text.
		lCriteria = Lug.really("Criteria");
		lEqual = Lug.really("Equal");
		lAccountingEntity = Lug.Really("AccountingEntity");
		lWorkElement = Lug.really("WorkElement");
		lBpcsDoc = Lug.really("BpcsDoc");
		lArithmeticExpression = Lug.really("ArithmeticExpression");
	}

	public Expression() {

		lvalue = Lug.really("value");
	}

	/**
	 * Splits exp into tokens for setVariables1 and appends them to expV. Each character accepted
	 * by isOpChar, including space and apostrophe, becomes its own token and ends any operand
	 * being buffered. From an '@' up to the next ')', operator characters stay inside the operand,
	 * so "x@id==5)" yields "x@id==5" and ")". "*BLANK" becomes "BLANK" only when an operator
	 * follows it; a trailing operand is added as it stands. Example: "A.B>=10" gives A.B, >, =,
	 * 10. No empty token is ever added, which later charAt(0) calls rely on.
	 */
	public void setList(Vector expV, String exp) {
		StringBuffer buffer = new StringBuffer();
		int att = 0;
		for (int i = 0; i < exp.length(); i++) {
			char c = exp.charAt(i);
			if (exp.charAt(i) == '@') {
				att = 1;
			}
			if (exp.charAt(i) == ')' && att == 1) {
				att = 0;
			}
			if (isOpChar(c) && att == 0) {
				if (buffer.length() > 0) {
					String s = buffer.toString();
					if (s.equalsIgnoreCase("*BLANK")) {
						s = "BLANK";
					}
					expV.add(s);
					buffer.delete(0, buffer.length());
					expV.add(String.valueOf(c));
				} else {
					expV.add(String.valueOf(c));
				}
			} else {
				buffer.append(c);
			}
		}
		if (buffer.length() > 0) {
			expV.add(buffer.toString());
			buffer.delete(0, buffer.length());
		}
	}

	/**
	 * Separator set for setList, also used by setVariables1 to tell operators from operands by
	 * their first character. Unlike isOperator(char), it counts parentheses, space and the
	 * apostrophe, and it leaves out the arithmetic signs.
	 */
	private boolean isOpChar(char c) {
		if (c == '=')
			return true;
		if (c == '!')
			return true;
		if (c == '(')
			return true;
		if (c == ')')
			return true;
		if (c == '>')
			return true;
		if (c == '<')
			return true;
		if (c == '&')
			return true;
		if (c == '|')
			return true;
		if (c == ' ')
			return true;
		if (c == '\'')
			return true;
		return false;
	}

	/**
	 * Replaces every operand token in v, in place, with expression text ready for
	 * executeCondition. Each operand's value comes from getValueSomeHow and is formatted by
	 * setVectorValue. The switchme, left and right variables then pair the two operands around a
	 * comparison. If only one side was formatted as a (String) literal, the other side is wrapped
	 * as well, so both sides of the comparison are string literals.
	 */
	public void setVariables1(Nug parent, Vector v, Nug results, Nug resultSets,
			Nug inbound, String count, Nug root) {
		// When count is "count", in any case, every operand is in count mode. Otherwise the mode
		// is decided for each token below.
		boolean isTrueCount = count.trim().length() > 0 && count.equalsIgnoreCase("count");
		boolean isCount = false;
		int left = 0, right = 0;
		boolean switchme = false;
		for (int i = 0; i < v.size(); i++) {
			String s = (String) v.get(i);
			String sav = s;
			String val = "";
			if (!isTrueCount) {
				// A leading colon marks a single operand as a count and is stripped. Tokens
				// starting with ":var" or ":db" keep their colon and are not counts.
				if (s.charAt(0) == ':' && !s.startsWith(":var") && !s.startsWith(":db")) {
					isCount = true;
					s = s.substring(1);
				} else {
					isCount = false;
				}
			} else {
				isCount = true;
			}
			if (!isOpChar(s.charAt(0))) {
				int j = s.indexOf('.');
				int t = s.indexOf("_");
				String table = null;
				Nug VAL;
				// The table is the text before the first dot, or the text between '_' and the dot
				// when the underscore comes first. Example: "ORD_HDR.QTY" has '_' at 3 and '.' at
				// 7, so the table is "HDR".
				if (j != -1) {
					if (t != -1 && j > t) {
						table = s.substring(t + 1, j);
					} else {
						table = s.substring(0, j);
					}
				}
				// Numeric tokens keep their dot, so 1.5 is not cut down to 5. Other dotted names
				// keep only the part after the first dot as the field name, while sav keeps the
				// whole token for path lookups.
				if (!isDecimal(s)) {
					if (!areDigits(s)) {
						if (j != -1) {
							s = s.substring(j + 1);
						}
					}
				}
				// When no source resolves an operand, its own original text is used, so literals
				// such as 10 or BLANK pass through to setVectorValue.
				VAL = getValueSomeHow(results, resultSets, inbound, parent, root, s, sav, table);
				if (VAL != null) {
					val = VAL.eS();
				} else {
					val = sav;
				}
				setVectorValue(isCount, i, val, v, s);
				// Example with tokens [A, =, =, 5]: the first '=' sets left=0, the second sets
				// right=3, and at i=3 the two sides are compared. If v[0] is (String)"abc" and
				// v[3] is 5, v[3] becomes (String)"5".
				if (switchme == true) {
					String v1 = (String) v.get(left);
					if (right == 0 || right < left) {
						right = i;
					}
					String v2 = (String) v.get(right);
					int s1 = v1.indexOf("(String)");
					int s2 = v2.indexOf("(String)");
					if (s1 >= 0 && s2 == -1) {
						v2 = "(String)\"" + v2 + "\"";
						v.set(right, v2);
					} else if (s2 >= 0 && s1 == -1) {
						v1 = "(String)\"" + v1 + "\"";
						v.set(left, v1);
					}
					switchme = false;
				}
			} else {
				// Parentheses do not take part in the pairing. The first other operator records
				// the operand before it as left. A second adjacent operator character, such as the
				// second '=' of ==, records the operand after it as right.
				if (s.charAt(0) != '(' && s.charAt(0) != ')') {
					if (switchme == false) {
						left = i - 1;
						switchme = true;
					} else {
						right = i + 1;
					}
				}
			}
		}
	}

	/**
	 * Writes the final expression text for token i. With a value: blank text becomes a one-space
	 * string literal, integers have their leading zeros stripped, and decimals stay as they are.
	 * BLANK or *BLANK becomes a space, and any other text is wrapped as (String)"..." with its
	 * double quotes removed, unless it already has the comparison form built by
	 * fetchSequencedValue.
	 */
	protected void setVectorValue(boolean isCount, int i, String val, Vector v, String s) {
		int ii;
		boolean done;
		if (val != null) {
			if (val.trim().length() == 0) {
				val = "(String)\" \"";
			} else {
				// Integers longer than 8 characters get ".0" appended, so the interpreter reads
				// them as floating-point literals rather than integer literals.
				if (areDigits(val) && val.length() > 8) {
					val = val + ".0";
				}
				if (!isDecimal(val)) {// can be negative
					if (val != null && val.trim().length() == 0) {
						val = "0";
					} else {
						// Leading zeros are skipped up to the first nonzero character. "007"
						// becomes "7", and "000" ends with ii=3 and keeps its last character "0".
						// A leading '-' stops the scan at once, so "-05" is kept as it is.
						if (areDigits(val)) {
							ii = 0;
							done = false;
							while (!done && ii < val.length()) {
								if (val.charAt(ii) != '0') {
									done = true;
								}
								ii++;
							}
							val = val.substring(ii - 1);
						} else {
							if (val.equalsIgnoreCase("blank") || val.equalsIgnoreCase("*blank")) {
								val = " ";
							}
							if (!isStringLiteral(val)) {
								val = "(String)\"" + clenseValue(val) + "\"";
							}
						}
					}
				}
			}
			v.set(i, val);
		} else {
			if (isCount && !areDigits(s)) {
				v.set(i, "0");
			} else {
				if (s.equalsIgnoreCase("blank") || s.equalsIgnoreCase("*blank")) {
					s = "(String)\" \" ";
				} else {
					if (!isDecimal(s)) {
						if (!areDigits(s)) {
							s = "(String)\"" + s + "\"";
						} else {
							if (val != null && val.trim().length() > 0) {
								ii = 0;
								done = false;
								while (!done && val != null && ii < val.length()) {
									if (val.charAt(ii) != '0') {
										done = true;
									}
									ii++;
								}
								val = val.substring(ii - 1);
							} else if (val != null && val.trim().length() == 0) {
								val = "0";
							} else if (areDigits(s) && s.length() > 8) {
								s = s + ".0";
							}
						}
					}
				}
				v.set(i, s);
			}
		}
	}

	/**
	 * Matches (String)"x" on its own or (String)"x"==(String)"y", the form fetchSequencedValue
	 * produces. Values of either form are not wrapped a second time.
	 */
	private boolean isStringLiteral(String val) {
		return val.matches("\\(String\\)\"[^\"]*\"(==\\(String\\)\"[^\"]*\")?");
	}

	/**
	 * Tries the sources in a fixed order until one gives a value: Criteria/Equal of inbound, a
	 * path walk of inbound when it has no Criteria, results with and without the table, resultSets
	 * with and without the table, then path walks of parent and root for dotted names. A value
	 * found under parent or root is also appended to results as a new node labelled with the
	 * trimmed path. Synchronized on the instance, like the other lookup methods.
	 */
	public synchronized Nug getValueSomeHow(Nug results, Nug resultSets, Nug inbound,
			Nug parent, Nug root, String s, String sav, String table) {
		Nug VAL = fetchFromInbound(inbound, s);

		if (VAL == null) {
			// The Criteria case was already covered by fetchFromInbound, so inbound is walked as a
			// path only when it has no Criteria child.
			if (inbound.getL(lCriteria) == null) {
				VAL = searchPath(inbound, sav);
			}
		}
		if (VAL == null) {
			if (results != null) {
				VAL = getValueFromResults(results, table, s);
			}
			if (VAL == null) {
				if (results != null && sav.indexOf('.') != -1) {
					// A name with at least two dots is also looked up as one whole label. That is
					// the same form of label that the parent and root fallbacks below append to
					// results.
					if (sav.lastIndexOf('.') != sav.indexOf('.')) {
						VAL = results.getL(Lug.really(sav));
					}
				}
			}

			if (results != null && VAL == null && table == null) {
				VAL = getValueFromResults(results, null, s);
			}
			/*
			 * Next do resultsSets
			 */
			if (VAL == null)
				VAL = getValueFromResults(resultSets, table, s);

			if (VAL == null && table == null)
				VAL = getValueFromResults(resultSets, null, s);
		}
		// Parent and root are walked only for names that contain a dot.
		if ((VAL == null) && (parent != null) && sav.indexOf(".") != -1) {
			VAL = searchPath(parent, sav);
			if (VAL != null && results != null) {
				results.insTail(new Nug(VAL.eS(), Lug.really(sav.trim())));
			}
		}

		if ((VAL == null) && (root != null) && sav.indexOf(".") != -1) {
			VAL = searchPath(root, sav);
			if (VAL != null && results != null) {
				results.insTail(new Nug(VAL.eS(), Lug.really(sav.trim())));
			}
		}
		return VAL;
	}

	/**
	 * Returns null when inbound has no Criteria child; inbound itself must not be null. Otherwise
	 * it scans the children of Criteria/Equal and returns the first whose label text matches s,
	 * ignoring case. The cursor is released after the scan.
	 */
	protected Nug fetchFromInbound(Nug inbound, String s) {
		if (inbound.getL(lCriteria) == null) {
			return null;
		}
		// A name such as "X.Criteria.Equal.QTY" is reduced to its last segment, "QTY", before the
		// scan.
		if (s.indexOf("Criteria.Equal") != -1) {
			s = s.substring(s.lastIndexOf(".") + 1);
		}
		NugCur nc = NugCur.getInst(inbound.getL(lCriteria).getL(lEqual));
		Nug nxt = null;
		Nug value = null;
		while (value == null && (nxt = nc.getNext()) != null) {
			if (nxt.eSLabel().equalsIgnoreCase(s))
				value = nxt;
		}
		nc.release();
		return value;
	}

	/**
	 * Walks a dotted path from parent and returns the node the last token reaches, or null. A
	 * token of the form "Line@seq==2" descends into Line and then uses fetchSequencedValue to pick
	 * the sibling whose seq attribute is 2. found reflects only the latest token: a token that
	 * does not match sets it false without moving p, and a later token that matches sets it true
	 * again.
	 */
	protected Nug searchPath(Nug parent, String s) {
		if (s.startsWith(":")) {
			s = s.substring(1);
		}
		int li = s.lastIndexOf(".");
		int fi = s.indexOf(".");
		int j = s.lastIndexOf("@");
		String el = null;
		if (li != -1) {
			el = s.substring(li + 1);
		}
		Nug x = null;
		boolean found = false;
		// A one-dot name with no '@', such as "Doc.Qty", is read directly from parent when
		// parent's own label text equals the last segment.
		if (li == fi && j == -1) {
			if (parent.eSLabel().equals(el)) {
				Nug lel = Lug.Really(el);
				if (parent.getL(lel) != null) {
					return parent.getL(lel);
				} else
					return null;
			}
		}
		StringTokenizer st = new StringTokenizer(s, ".");
		String tok = null;
		String attV = null;
		String value = null;
		Nug p = parent;
		Nug lv;
		Nug previous = null;
		int atti, vali;
		while (st.hasMoreTokens()) {
			tok = st.nextToken();
			atti = tok.indexOf("@");
			vali = tok.indexOf("==");
			// The attribute name and the compared value are split off the token, and only the
			// element name before '@' is used to descend.
			if (atti != -1 && vali != -1) {
				attV = tok.substring(atti + 1, vali);
				value = tok.substring(vali + 2);
				tok = tok.substring(0, atti);
			}
			lv = Lug.really(tok);
			if (p.getL(lv) != null) {
				p = p.getL(lv);
				// fetchSequencedValue never returns null, so an attribute token always counts as
				// found.
				if (atti != -1) {
					x = fetchSequencedValue(previous, p, attV, value);
					if (x != null)
						found = true;
				} else {
					if (p != null) {
						x = p;
						found = true;
					}
				}
				previous = p;
			} else {
				found = false;
			}
		}
		if (found == false) {
			x = null;
		}
		return x;
	}

	/**
	 * Scans the children of previous that have the same label object as current, and takes the
	 * first one whose attV attribute text equals value. It returns a clone of that attribute whose
	 * text is replaced by (String)"v"==(String)"v". When nothing matches, it returns a new value
	 * node with a two-space left side, (String)"  "==(String)"v". Either way the result is
	 * non-null and already has the comparison form that isStringLiteral recognizes.
	 */
	protected Nug fetchSequencedValue(Nug previous, Nug current, String attV, String value) {
		NugCur nc = NugCur.getInst(previous);
		Nug nxt = null;
		boolean found = false;
		Nug x = null;
		Nug atE;
		String val = "(String)";
		while (found == false && (nxt = nc.getNext()) != null) {
			atE = nxt.getIA(Lug.really(attV));
			if (current.eLabel() == nxt.eLabel() && atE != null) {
				if (atE.eS().equals(value)) {
					found = true;
					x = (Nug) atE.clone();
					// Double quotes are removed from both sides so that the quotes added here
					// delimit the literals.
					x.aS(val + "\"" + clenseValue(atE.eS()) + "\"==" + val + "\"" + clenseValue(value) + "\"");
				}
			}
		}
		if (x == null) {
			x = new Nug("", lvalue);
			x.aS(val + "\"  \"==" + val + "\"" + clenseValue(value) + "\"");
		}
		nc.release();
		return x;
	}

	/**
	 * True when every character after an optional leading '-' is a digit; "-" alone also passes. s
	 * must not be empty, because charAt(0) is read first.
	 */
	private boolean areDigits(String op1) {
		boolean dig = true;

		boolean isNeg = (op1.charAt(0) == '-');
		int i = 0;
		if (isNeg) {
			i = 1;
		}

		for (; i < op1.length(); i++) {
			if (!Character.isDigit(op1.charAt(i)))
				dig = false;
		}
		return dig;
	}

	/**
	 * True when the string contains a dot and has only digits and dots after an optional '-'.
	 * "1.5" and "-0.2" pass, "1.2.3" also passes, and "12" fails because it has no dot.
	 */
	private boolean isDecimal(String op) {
		boolean isdec = (op.indexOf('.') != -1);
		int i = 0;
		if (op.charAt(0) == '-') {
			i++;
		}
		for (; i < op.length(); i++) {
			if (!Character.isDigit(op.charAt(i))) {
				if (op.charAt(i) != '.') {
					isdec = false;
					break;
				}
			}
		}
		return isdec;
	}

	/**
	 * True only when both strings are non-empty and made of digits alone, with no sign. "12" and
	 * "3" pass; "-2" and "3" fail, which sends calculateValue past its BigInteger branches.
	 */
	private boolean areDigits(String op1, String op2) {
		boolean dig = true;
		if (op1.length() == 0) {
			return false;
		}
		for (int i = 0; i < op1.length(); i++) {
			if (!Character.isDigit(op1.charAt(i)))
				dig = false;
		}
		if (op2.length() == 0) {
			return false;
		}
		if (dig) {
			for (int i = 0; i < op2.length(); i++) {
				if (!Character.isDigit(op2.charAt(i)))
					dig = false;
			}
		}
		return dig;
	}

	// Removes double quotes from a value so that the expression built from it
	// can be evaluated.
	public String clenseValue(String val) {
		int i = val.indexOf("\"");
		StringBuffer buf = new StringBuffer();
		if (i != -1) {
			for (int k = 0; k < val.length(); k++) {
				if (val.charAt(k) != '"') {
					buf.append(val.charAt(k));
				}
			}
			return buf.toString();
		}
		return val;
	}

	/**
	 * Returns null for null or blank sql; otherwise the placeholders are filled by the
	 * makeInboundVariable overload with the matching parameters.
	 */
	public String fetchSubstitutedData(String sql, Nug resultSets, Nug inbound) {
		String value = null;
		if (sql != null && sql.trim().length() > 0) {
			value = makeInboundVariable(sql, resultSets, inbound);
		}
		return value;
	}

	public String fetchSubstitutedData(String sql, Nug results, Nug resultSets, Nug inbound,
			Nug root, Nug lines) {
		String value = null;
		if (sql != null && sql.trim().length() > 0) {
			value = makeInboundVariable(sql, results, resultSets, inbound, root, lines);
		}
		return value;
	}

	public String fetchSubstitutedData(String sql, Nug results, Nug resultSets, Nug inbound) {
		String value = null;
		if (sql != null && sql.trim().length() > 0) {
			value = makeInboundVariable(sql, results, resultSets, inbound);
		}
		return value;
	}

	/**
	 * Replaces colon markers in sql with values from inbound or resultSets. Scanning starts at the
	 * first ":var_", or else the first ':'. A marker at index 0 is never replaced, because the
	 * loop needs k > 0. Text before each marker is copied with newlines turned into spaces.
	 * Example: "WHERE A = :var_ORD.QTY AND B = 1" looks up table ORD, field QTY; with the value 5
	 * it returns "WHERE A = 5 AND B = 1". Scanning stops at the first marker whose value is not
	 * found.
	 */
	public synchronized String makeInboundVariable(String sql, Nug resultSets, Nug inbound) {
		StringBuffer buffer = new StringBuffer();
		int k = sql.indexOf(":var_");
		if (k == -1) {
			k = sql.indexOf(":");
		}
		int apos = -1;
		String ss = null;
		String s = null;
		boolean done = false;
		String value = null;
		int i = 0, x;
		while (k > 0 && done == false) {
			for (x = i; x < k; x++) {
				char c = sql.charAt(x);
				if (c == '\n') {
					buffer.append(" ");
				} else
					buffer.append(sql.charAt(x));
			}
			s = sql.substring(k);
			int end = s.indexOf(' ');
			// A marker preceded by an apostrophe, as in ':x', ends at the next apostrophe instead
			// of at a space. apos then makes the code append a closing apostrophe after the value.
			if (s.startsWith("'") || sql.substring(k - 1).startsWith("'")) {
				end = s.indexOf("'");
				apos = 1;
			}
			if (end == -1) {
				ss = s.substring(0);
			} else {
				ss = s.substring(0, end);
			}
			// Only the text after the first underscore, or else after the colon, is kept as the
			// name, so ":A_B" is looked up as "B".
			if (ss.indexOf("_") > -1) {
				ss = ss.substring(ss.indexOf('_') + 1);
			} else if (ss.indexOf(':') != -1) {
				ss = ss.substring(ss.indexOf(':') + 1);
			}
			// The name is cut at the first space, newline, ')' or carriage return. A dot then
			// splits it into table and field.
			String ssx = removeSpecialCharacters(ss);
			int y = ssx.indexOf(".");
			String table = null;
			if (y != -1) {
				table = ssx.substring(0, y);
				ssx = ssx.substring(y + 1);
			}
			Nug lssx = Lug.Really(ssx);
			Nug valueN = null;
			// With Criteria present, only Criteria/Equal is searched, with a second try under the
			// AccountingEntity label for "accountingentity". Without Criteria, a direct child of
			// inbound is used.
			if (inbound.getL(lCriteria) != null) {
				valueN = inbound.getL(lCriteria).getL(lEqual).getL(lssx);
			} else {
				if (inbound.getL(lssx) != null) {
					valueN = inbound.getL(lssx);
				}
			}
			if (valueN == null && ssx.equalsIgnoreCase("accountingentity") && inbound.getL(lCriteria) != null) {
				valueN = inbound.getL(lCriteria).getL(lEqual).getL(lAccountingEntity);
			}
			if (valueN == null) {
				valueN = getValueFromResults(resultSets, table, ssx);
			}
			if (valueN != null)
				value = valueN.eS();
			else
				value = null;
			if (value == null) {
				done = true;
				break;
			}
			value = setInternalApos(value);
			buffer.append(value);
			// For a quoted marker, the remaining sql resumes after the original closing
			// apostrophe, at the following space, so this appended apostrophe takes its place: "A
			// = ':x' AND" becomes "A = 'v' AND".
			if (apos > -1) {
				buffer.append("'"); // do not bother with enclosing double quote
			}
			i = 0;
			// A marker with no space or ')' after it ends the sql, so nothing is left to scan.
			if (s.indexOf(' ') == -1 && s.indexOf(')') == -1) {
				sql = "";
				k = 0;
				continue;
			}
			int ep = s.indexOf(')');
			int si = s.indexOf(' ');
			int ki = s.indexOf('\n');
			// The rest of the sql resumes after a newline that comes no later than the next space,
			// with a space added in its place. Otherwise it resumes at a ')' before the space, or
			// at the space.
			if (si >= ki && ki != -1) {
				buffer.append(" ");
				sql = s.substring(s.indexOf('\n') + 1);
			} else if ((ep != -1 && ep < si) || (si == -1)) {
				sql = s.substring(s.indexOf(')'));
			} else {
				sql = s.substring(s.indexOf(' '));
			}
			k = sql.indexOf(":");
			apos = -1;
		}

		s = buffer.toString() + sql;
		buffer = null;
		return s;
	}

	/**
	 * At each level, a child whose label text equals the first path segment is searched
	 * recursively with the rest of the path, and a child labelled with the last segment is taken
	 * as the result. The loop runs over every child, so later children can replace the result. A
	 * path with no dot returns null.
	 */
	public Nug fetchValueFromLx(Nug lxOutMsg, String path) {
		NugCur nc = new NugCur(lxOutMsg);
		Nug nxt = null;
		String val = null;
		String current = path;
		int k = path.indexOf(".");
		int lst = path.lastIndexOf('.');
		if (lst != -1) {
			val = path.substring(lst + 1);
		}
		Nug valN = null;
		while (k != -1 && (nxt = nc.getNext()) != null) {
			String child = current.substring(0, k);
			if (nxt.eSLabel().equals(child)) {
				valN = fetchValueFromLx(nxt, current.substring(k + 1));
			} else {
				if (nxt.eSLabel().equals(val)) {
					valN = nxt;
				}
			}
		}
		return valN;
	}

	/**
	 * Uses the same marker scanning as the two-source overload. Each name is looked up first in
	 * lines, when lines has children, by its full dotted form. Then it goes through
	 * getValueSomeHow with no parent, and finally through a plain dotted walk of root.
	 */
	public String makeInboundVariable(String sql, Nug results, Nug resultSets, Nug inbound,
			Nug root, Nug lines) {
		StringBuffer buffer = new StringBuffer();
		int k = sql.indexOf(":var_");
		if (k == -1) {
			k = sql.indexOf(":");
		}
		int apos = -1;
		String ss = null;
		String s = null;
		boolean done = false;
		String value = null;
		int i = 0, x;
		while (k > 0 && done == false) {
			for (x = i; x < k; x++) {
				char c = sql.charAt(x);
				if (c == '\n') {
					buffer.append(" ");
				} else
					buffer.append(sql.charAt(x));
			}
			s = sql.substring(k);
			int end = s.indexOf(' ');
			if (s.startsWith("'") || sql.substring(k - 1).startsWith("'")) {
				end = s.indexOf("'");
				apos = 1;
			}
			if (end == -1) {
				ss = s.substring(0);
			} else {
				ss = s.substring(0, end);
			}
			if (ss.indexOf("_") > -1) {
				ss = ss.substring(ss.indexOf('_') + 1);
			} else if (ss.indexOf(':') != -1) {
				ss = ss.substring(ss.indexOf(':') + 1);
			}
			String ssx = removeSpecialCharacters(ss);
			String sav = ssx;
			int y = ssx.indexOf(".");
			String table = null;
			if (y != -1) {
				table = ssx.substring(0, y);
				ssx = ssx.substring(y + 1);
			}
			Lug.Really(ssx);
			Nug valueN = null;
			if (lines != null && lines.getHead() != null) {
				valueN = fetchValueFromLx(lines, sav);
			}

			if (valueN == null) {
				valueN = getValueSomeHow(results, resultSets, inbound, null, root, ssx, sav, table);
			}
			if (valueN == null & root != null) {
				valueN = getValueFromXpath(sav, root);
			}

			if (valueN != null)
				value = valueN.eS();
			else
				value = null;
			if (value == null) {
				done = true;
				break;
			}
			value = setInternalApos(value);
			buffer.append(value);
			if (apos > -1) {
				buffer.append("'"); // do not bother with enclosing double quote
			}
			i = 0;
			if (s.indexOf(' ') == -1 && s.indexOf(')') == -1) {
				sql = "";
				k = 0;
				continue;
			}
			int ep = s.indexOf(')');
			int si = s.indexOf(' ');
			int ki = s.indexOf('\n');
			if (si >= ki && ki != -1) {
				buffer.append(" ");
				sql = s.substring(s.indexOf('\n') + 1);
			} else if ((ep != -1 && ep < si) || (si == -1)) {
				sql = s.substring(s.indexOf(')'));
			} else {
				sql = s.substring(s.indexOf(' '));
			}
			k = sql.indexOf(":");
			apos = -1;
		}

		s = buffer.toString() + sql;
		buffer = null;
		return s;
	}

	/**
	 * Walks root one dotted token at a time and returns the node reached, or null when the last
	 * token does not match. A token that does not match leaves p where it was.
	 */
	public Nug getValueFromXpath(String ssx, Nug root) {
		Nug p = root;
		StringTokenizer st = new StringTokenizer(ssx, ".");
		String tok = null;
		boolean found = false;
		while (st.hasMoreTokens()) {
			tok = st.nextToken();
			Nug ltok = Lug.really(tok);
			if (p.getL(ltok) != null) {
				p = p.getL(ltok);
				found = true;
			} else {
				found = false;
			}
		}
		if (found == false) {
			return null;
		}
		return p;
	}

	/**
	 * Uses the same marker scanning as the two-source overload, but a name also ends at the
	 * earliest of a space or an operator-colon pair found by getPossibleEnd. Sources are tried in
	 * this order: a direct child of results, results with and without the table, Criteria/Equal of
	 * inbound, a direct child of inbound, then resultSets with and without the table.
	 */
	public String makeInboundVariable(String sql, Nug results, Nug resultSets, Nug inbound) {
		StringBuffer buffer = new StringBuffer();
		int k = sql.indexOf(":var_");
		if (k == -1) {
			k = sql.indexOf(":");
		}
		int apos = -1;
		String ss = null;
		String s = null;
		boolean done = false;
		String value = null;
		int i = 0, x, ep;
		while (k > 0 && done == false) {
			for (x = i; x < k; x++) {
				char c = sql.charAt(x);
				if (c == '\n') {
					buffer.append(" ");
				} else
					buffer.append(sql.charAt(x));
			}
			s = sql.substring(k);
			// The end is taken from getPossibleEnd only when it comes before the first space. In
			// ":A*:B rest", end1=2 is less than 5, so the name is ":A".
			int end1 = getPossibleEnd(s);
			int end = s.indexOf(' ');
			if (end1 < end && end1 != -1) {
				end = end1;
			}
			if (s.startsWith("'") || sql.substring(k - 1).startsWith("'")) {
				end = s.indexOf("'");
				apos = 1;
			}
			if (end == -1) {
				ss = s.substring(0);
			} else {
				ss = s.substring(0, end);
			}
			if (ss.indexOf("_") > -1) {
				ss = ss.substring(ss.indexOf('_') + 1);
			} else if (ss.indexOf(':') != -1) {
				ss = ss.substring(ss.indexOf(':') + 1);
			}
			String ssx = removeSpecialCharacters(ss);
			int y = ssx.indexOf(".");
			String table = null;
			if (y != -1) {
				table = ssx.substring(0, y);
				ssx = ssx.substring(y + 1);
			}
			Nug lssx = Lug.really(ssx);
			Nug valueN = null;
			if (results != null) {
				valueN = results.getL(lssx);
			}
			if (valueN == null && results != null) {
				valueN = getValueFromResults(results, table, ssx);
			}
			if (valueN == null && results != null) {
				valueN = getValueFromResults(results, null, ssx);
			}
			if (valueN == null) {
				if (inbound.getL(lCriteria) != null) {
					valueN = inbound.getL(lCriteria).getL(lEqual).getL(lssx);
				}
			}
			if (valueN == null) {
				if (inbound.getL(lssx) != null) {
					valueN = inbound.getL(lssx);
				}
			}
			if (valueN == null) {
				valueN = getValueFromResults(resultSets, table, ssx);
			}
			if (valueN == null) {
				valueN = getValueFromResults(resultSets, null, ssx);
			}
			if (valueN != null)
				value = valueN.eS();
			else
				value = null;
			if (value == null) {
				done = true;
				break;
			}
			value = setInternalApos(value);
			buffer.append(value);
			if (apos > -1) {
				buffer.append("'");
			}
			i = 0;
			if (s.indexOf(' ') == -1 && s.indexOf(')') == -1) {
				sql = "";
				k = 0;
				continue;
			}
			ep = s.indexOf(')');
			int si = s.indexOf(' ');
			int ki = s.indexOf('\n');
			if (si >= ki && ki != -1) {
				buffer.append(" ");
				sql = s.substring(s.indexOf('\n') + 1);
			} else if ((ep != -1 && ep < si) || (si == -1)) {
				sql = s.substring(s.indexOf(')'));
			} else {
				sql = s.substring(s.indexOf(' '));
			}

			k = sql.indexOf(":");
			apos = -1;
		}
		s = buffer.toString() + sql;
		buffer = null;
		return s;
	}

	/**
	 * Checks the pairs in the fixed order "/:", "*:", "+:", "-:" and returns the index of the
	 * first kind found, not the earliest position. For "x+:a/:b" it returns 4, not 1. Returns -1
	 * when none is present.
	 */
	public int getPossibleEnd(String s) {
		if (s.indexOf("/:") != -1) {
			return s.indexOf("/:");
		}
		if (s.indexOf("*:") != -1) {
			return s.indexOf("*:");
		}
		if (s.indexOf("+:") != -1) {
			return s.indexOf("+:");
		}
		if (s.indexOf("-:") != -1) {
			return s.indexOf("-:");
		}
		return -1;
	}

	/**
	 * Doubles every apostrophe, so O'Neil becomes O''Neil and can sit inside a quoted SQL string.
	 */
	public String setInternalApos(String value) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			if (value.charAt(i) == '\'') {
				buf.append('\'');
			}
			buf.append(value.charAt(i));
		}
		String s = buf.toString();
		buf = null;
		return s;
	}

	/**
	 * Keeps the prefix before the first space, newline, ')' or carriage return, so "QTY)\n"
	 * becomes "QTY".
	 */
	public String removeSpecialCharacters(String variable) {
		StringBuffer buffer = new StringBuffer();
		char c;
		for (int i = 0; i < variable.length(); i++) {
			c = variable.charAt(i);
			if (c != ' ' && c != '\n' && c != ')' && c != '\r') {
				buffer.append(c);
			} else {
				break;
			}
		}
		String s = buffer.toString();
		buffer = null;
		return s;
	}

	/**
	 * Searches an uppercase copy but copies characters from sql, so the name keeps its original
	 * case. The name starts five characters after FROM or INTO, or seven after UPDATE (fi = update
	 * + 2, then + 5). Leading spaces are skipped, and the name ends at a comma or at the first
	 * space after it. Example: "SELECT A FROM T1, T2 WHERE X=1" returns "T1". The search stops at
	 * WHERE, at '(' for INSERT, at SET for UPDATE, or else at the end of the trimmed sql.
	 */
	public String getFrom(String sql) {
		String up = sql.toUpperCase();
		StringBuffer frm = new StringBuffer();
		int fi = up.indexOf("FROM ");
		int ws = up.indexOf("WHERE ");
		int insert = up.indexOf("INSERT");
		int update = up.indexOf("UPDATE");
		boolean done = false;
		int cc = 0;
		if (insert != -1 && insert < fi) {
			int into = up.indexOf("INTO");
			fi = into;
			ws = up.indexOf("(");
		} else if (update != -1 && update < fi) {
			ws = up.indexOf("SET");
			fi = update + 2;
		} else if (insert != -1 && fi == -1) {
			int into = up.indexOf("INTO");
			fi = into;
			ws = up.indexOf("(");
		} else if (update != 1 && fi == -1) {
			ws = up.indexOf("SET");
			fi = update + 2;
		}

		if (ws == -1) {
			ws = sql.trim().length();
		}
		// Null is returned when the start marker does not lie before the stop marker.
		if (fi < ws) {
			int start = fi + 5;
			for (int i = start; done == false && i < ws; i++) {
				if (sql.charAt(i) == ',') {
					done = true;
				} else if (sql.charAt(i) != ' ') {
					frm.append(sql.charAt(i));
					cc = 1;
				} else if (cc == 1 && sql.charAt(i) == ' ') {
					done = true;
				}
			}
			String from = frm.toString();
			from = verifyFrom(from, up, fi);
			frm = null;
			return from;
		}
		return null;
	}

	/**
	 * A name of "(SELECT" means a subquery. The uppercase text after that FROM is searched for a
	 * later FROM followed by WHERE, and the non-space text between them becomes the name. The
	 * result is then uppercase, unlike a plain name.
	 */
	public String verifyFrom(String from, String up, int fromI) {
		if (from.equals("(SELECT") || from.equals("( SELECT")) {
			String nxt = up.substring(fromI + 4);
			boolean found = false;
			while (found == false && nxt != null) {
				int t = nxt.indexOf("FROM");
				int whI = nxt.indexOf("WHERE");
				if (t != -1 && whI != -1 && t < whI) {
					int start = t + 4;
					StringBuffer buf = new StringBuffer();
					for (int k = start; k < whI; k++) {
						if (nxt.charAt(k) != ' ') {
							buf.append(nxt.charAt(k));
						}
					}
					if (!buf.toString().equals(from)) {
						found = true;
						from = buf.toString();
					} else {
						nxt = nxt.substring(t + 4);
					}
				} else {
					nxt = null;
				}
			}
		}
		return from;
	}

	/**
	 * Logs the statement, returns false for an empty one, removes backslashes, and evaluates the
	 * text with a new Interpreter on each call. The cast requires the expression to produce a
	 * Boolean. A syntax or evaluation error is logged and returns false.
	 */
	public boolean executeCondition(String statement) {
		Log.addLog(305, statement, null, null, "ExpressionEvaluator:exectueCondtionstatement");
		if (statement.length() > 0) {
			Interpreter intrp = new Interpreter();
			try {
				String statement2 = validateIntStatement(statement);
				Object obj = intrp.eval(statement2);
				Boolean b = (Boolean) obj;
				boolean pass = b.booleanValue();
				intrp = null;
				return pass;
			} catch (EvalError e) {
				Log.addLog(305, statement, null, null, "ExpressionEvaluator:invalidbooleanexpression");
				intrp = null;
				return false;
			}
		}
		return false;
	}

	// Removes backslashes so that escaped quotes in the statement are
	// evaluated as plain quotes
	protected String validateIntStatement(String condStm) {
		StringBuffer buf = new StringBuffer();
		int len = condStm.length();
		for (int i = 0; i < len; i++) {
			if (condStm.charAt(i) != '\\')
				buf.append(condStm.charAt(i));
		}
		return buf.toString();
	}

	// Arithmetic Expression
	public Nug processCalculateEpxression(Nug parent, Nug n, Nug resultSet,
			Nug inbound, Nug value) {
		// The expression text is the value attribute of a WorkElement node, or else n's expression
		// attribute, or empty. The resultSet argument is searched as results and value as
		// resultSets in setArithVariables.
		Vector v = new Vector();
		Nug ans = null;
		Nug lexpression = Lug.really("expression");
		String currentExpression = "";
		if (n.eLabel() == lWorkElement) {
			currentExpression = n.getIA(lvalue).eS();
		} else if (n.getIA(lexpression) != null) {
			currentExpression = n.getIA(lexpression).eS();
		}
		setArithmeticList(v, currentExpression);
		setArithVariables(parent, v, resultSet, inbound, value);
		ans = calculateArithmeticExpression(v);
		v.removeAllElements();
		v = null;

		return ans;
	}

	/**
	 * Splits exp on isOperator(char) characters and parentheses; unlike setList, a space is not a
	 * separator. When exp has an '@' before its first '=', operator characters after the '@' stay
	 * inside operands. Example: "A+B*2" gives A, +, B, *, 2.
	 */
	private void setArithmeticList(Vector expV, String exp) {
		StringBuffer buffer = new StringBuffer();
		int att = exp.indexOf('@');
		int eq = exp.indexOf('=');
		char c;

		for (int i = 0; i < exp.length(); i++) {
			c = exp.charAt(i);
			boolean isop = isOperator(c);
			if (att != -1 && eq != -1 && att < eq && isop && i > att)
			{
				isop = false;
			}
			if (isop || c == '(' || c == ')') {

				if (buffer.length() > 0) {
					String s = buffer.toString();
					if (s.equalsIgnoreCase("*BLANK")) {
						s = "BLANK";
					}
					expV.add(s);
					buffer.delete(0, buffer.length());
					expV.add(String.valueOf(c));
				} else {
					expV.add(String.valueOf(c));
				}
			} else {
				buffer.append(c);
			}
		}

		if (buffer.length() > 0) {
			expV.add(buffer.toString());
			buffer.delete(0, buffer.length());
		}

	}

	/**
	 * True when obj equals one of the operators entries, ignoring case; null gives false.
	 */
	public boolean isOperator(String obj) {

		boolean op = false;

		for (int i = 0; i < operators.length; i++) {

			if (obj != null && obj.equalsIgnoreCase(operators[i])) {

				op = true;

			}
		}
		return op;
	}

	// Arithmetic Expression
	protected void setArithVariables(Nug parent, Vector v, Nug results, Nug resultSets,
			Nug inbound) {
		// Only tokens starting with ':' are replaced, after the colon is stripped. Sources are
		// tried in order: results, resultSets, a path walk of parent, then Criteria/Equal of
		// inbound. "T.F" is looked up as table T, field F. An unresolved operand becomes a single
		// space. inbound must be non-null when the earlier sources find nothing.
		String table = null;
		String fld = null;
		for (int i = 0; i < v.size(); i++) {
			String s = (String) v.get(i);
			String sav = s;
			char c = s.charAt(0);
			Nug val = null;
			if (c == ':') {
				s = s.substring(1);
				sav = s;
				int k = s.indexOf('.');
				if (k != -1) {
					table = s.substring(0, k);
					fld = s.substring(k + 1);
				} else {
					fld = s;
					table = null;
				}
				if (results != null) {
					val = getValueFromResults(results, table, fld);
				}
				if (val == null) {
					val = getValueFromResults(resultSets, table, fld);
				}
				if (val == null && parent != null) {
					val = searchPath(parent, sav);
				}
				if (val == null && inbound.getL(lCriteria) != null) {
					val = inbound.getL(lCriteria).getL(lEqual).getL(Lug.Really(fld));
				}
				if (val != null) {
					v.set(i, val.eS());
				} else {
					v.set(i, " ");
				}
			}
		}
	}

	/**
	 * Finds a field among the children of result. A result with no children is returned itself
	 * when its label text matches field, ignoring case. If the first child is labelled BpcsDoc,
	 * that child's children are scanned instead. With a table, the first child labelled table that
	 * holds field, or its uppercase form, wins, or else a child labelled field. Without a table,
	 * the first child holding field or its uppercase form, or itself labelled field, wins.
	 */
	public synchronized Nug getValueFromResults(Nug result, String table, String field) {

		Nug val = null;
		Nug lBpcsDoc = Lug.really("BpcsDoc");
		boolean isAccountingEntity = false;
		if (field.equalsIgnoreCase("ACCOUNTINGENTITY")) {
			isAccountingEntity = true;
		}

		NugCur nc = null;
		if (result != null) {

			if (result.getHead() == null)
				if (result.eSLabel().equalsIgnoreCase(field))
					return result;
				else
					return null;
			if (result.getHead().eLabel() == lBpcsDoc)
				nc = NugCur.getInst(result.getHead());
			else
				nc = NugCur.getInst(result);

			Nug n = Lug.Really(field);
			String upcField = field.toUpperCase();
			Nug nUC = Lug.Really(upcField);
			Nug nxt = null;
			boolean found = false;

			if (table != null) {

				while (found == false && (nxt = nc.getNext()) != null) {

					if (nxt.eSLabel().equalsIgnoreCase(table) && nxt.getL(n) != null) {

						val = nxt.getL(n);
						found = true;
					} else if (nxt.eSLabel().equals(table) && nxt.getL(nUC) != null) {
						val = nxt.getL(nUC);
						found = true;
					} else if (nxt.eSLabel().equalsIgnoreCase(field)) {

						val = nxt;
						found = true;
					}

				}
			} else {

				while (found == false && (nxt = nc.getNext()) != null) {
					if (nxt.getL(n) != null) {
						val = nxt.getL(n);
						// For ACCOUNTINGENTITY a blank value does not end the search. A later
						// non-blank one is preferred, but the last blank one is still returned if
						// nothing else is found.
						if (val.eS().trim().length() == 0 && isAccountingEntity) {
							found = false;
						} else {
							found = true;
						}
					} else if (nxt.getL(nUC) != null) {
						val = nxt.getL(nUC);
						if (val.eS().trim().length() == 0 && isAccountingEntity) {
							found = false;
						} else {
							found = true;
						}
					} else if (nxt.eLabel() == n) {
						val = nxt;
						if (val.eS().trim().length() == 0 && isAccountingEntity) {
							found = false;
						} else {
							found = true;
						}
					}

				}
			}
			nc.release();
		}
		return val;
	}

	// Arithmetic Expression
	public synchronized Nug calculateArithmeticExpression(Vector v) {
		// Joins the tokens into one string, logs it, builds a stack with createThreadSafeStack and
		// folds it with processArithmeticStack. Synchronized on the instance.
		StringBuffer exp = new StringBuffer();
		for (int i = 0; i < v.size(); i++) {
			exp.append(v.get(i));
		}
		Log.addLog(303, exp.toString(), "ExpressionEvaluator:calculateArithmeticExpression");
		Stack expressionStack = createThreadSafeStack(exp.toString());
		Nug res = processArithmeticStack(expressionStack);
		expressionStack.clear();
		expressionStack = null;
		return res;
	}

	// Arithmetic Expression
	public Nug processArithmeticStack(Stack expressionStack) {

		// Pops tokens in left-to-right order and folds each operand into valueNug with the pending
		// operation, without operator precedence. For "(2+3*4)", 2 plus 3 gives 5 and 5 times 4
		// gives 20, so expResult becomes ["(", "20", ")"]. Values reach expResult only at a ')',
		// so an expression with no parentheses yields an empty list and a null result.
		Nug valueNug = new Nug("EMPTY", lvalue);
		String operation = null;
		String o = null;
		Vector expResult = new Vector();
		boolean neg = false;

		while (expressionStack.isEmpty() == false) {
			Object o1 = expressionStack.pop();
			if (o1 instanceof Character) {
				o = String.valueOf(((Character) o1).charValue());
			} else if (o1 instanceof String) {
				o = (String) o1;
			}

			if (neg == true) {
				o = "-" + o;
				neg = false;
			}

			// A two-character token ending in '-', such as "*-" from pushOperator, is reduced to
			// its operator. The next popped token then gets a '-' prefix as its sign.
			if (o.length() == 2 && o.charAt(1) == '-') {
				o = o.substring(0, 1);
				neg = true;
			}

			if (o.charAt(0) == OPEN_PAREN) {
				// When a new group opens after earlier groups, the operator still pending is
				// recorded between them as "(", op, ")".
				if (expResult.isEmpty() == false && operation != null) {
					expResult.add("(");
					expResult.add(operation);
					expResult.add(")");
				}
				expResult.add("(");
				continue;
			}
			if (o.charAt(0) == CLOSE_PAREN) {
				expResult.add(valueNug.eS());
				expResult.add(")");
				valueNug.aS("EMPTY");
				operation = null;
				continue;
			}
			if (isOperation(o)) {
				operation = o;
				continue;
			}
			if (valueNug.eS().equalsIgnoreCase("EMPTY")) {
				valueNug.aS(o);
				continue;
			}
			if (!valueNug.eS().equalsIgnoreCase("EMPTY") && operation != null) {
				calculateValue(valueNug, o, operation);
				operation = null;
				continue;
			}

		}
		return processResult(expResult);
	}

	// Arithmetic Expression
	public Nug processResult(Vector expResult) {
		// Walks expResult counting '(' and ')'. The first numeric item starts valN, and later
		// items are combined into it with the last operator while the parentheses are unbalanced.
		// "EMPTY" items are ignored, and an item starting with '-' and not followed by ')' counts
		// as a number. A ')' followed by another ')' enters group mode. Then the next operator, or
		// a ')' once every '(' has been counted, moves a clone of valN into grpN and starts a new
		// value.
		char OP = '(';
		char CP = ')';
		char ADD = '+';
		char MINUS = '-';
		char MULT = '*';
		char DIV = '/';
		char NEG = 'N';
		char G = '0';
		int cp = 0;
		int op = 0;
		int cnt = getOPCount(expResult);
		String opr = null;
		int num = expResult.size();
		String itm = null;
		String nxt = null;
		Nug grpN = new Nug("", lvalue);
		Nug valN = null;
		boolean group = false;
		StringBuffer b = new StringBuffer();
		for (int k = 0; k < expResult.size(); k++) {
			b.append((String) expResult.get(k));
		}
		for (int i = 0; i < expResult.size(); i++) {
			itm = (String) expResult.get(i);
			if (i + 1 < num) {
				nxt = (String) expResult.get(i + 1);
			}
			char first = itm.charAt(0);
			// A leading '-' followed by a digit marks a negative number, not the minus operator.
			if (itm.charAt(0) == '-') {
				if (itm.length() > 1 && itm.charAt(1) != ')') {
					first = NEG;
				}
			}
			if (first == OP) {
				op++;
			} else if (first == CP) {
				cp++;
				if (group) {
					if (grpN.getHead() != null && op == cnt && valN != null) {
						if (op != cnt) {
							Nug x = new Nug(opr, lvalue);
							valN.insTail(x);
						}
						Nug y = (Nug) valN.clone();
						grpN.insTail(y);
						valN = null;
						group = false;
					}
				}
				if (nxt.charAt(0) == CP) {
					group = true;
				}
			}
			else if (first == ADD || first == MINUS || first == MULT || first == DIV) {
				opr = itm;
				if (group) {
					if (valN != null) {
						Nug x = new Nug(opr, lvalue);
						valN.insTail(x); // re add the operation to the nugget
						Nug y = (Nug) valN.clone();
						grpN.insTail(y);// add the current value to group nugget because we have just
										// left a group
						valN = null;
						group = false;
					}
				}
			} else {
				if (itm.equalsIgnoreCase("empty") == false) {

					if (valN == null) {
						valN = new Nug(itm, lvalue);
					} else {
						if (opr != null && op != cp) {
							calculateValue(valN, itm, opr);
						}
					}
				}
			}
		} // end for
		// grpN is folded by getGroupValue and then cleared; the returned value is valN.
		if (grpN.getHead() != null) {
			getGroupValue(grpN);
			grpN.delAll();
			grpN = null;
		}
		Log.addLog(303, b.toString(), null, valN, "ExpressionEvaluator:processResult");
		return valN;

	}

	// Arithmetic Expression
	private int getOPCount(Vector expResult) {
		// Counts the "(" entries. processResult compares this count with the opens seen so far, to
		// know when every group has been entered.
		int k = 0;
		String s = null;
		for (int i = 0; i < expResult.size(); i++) {
			s = (String) expResult.get(i);
			if (s != null && s.equalsIgnoreCase("(")) {
				k++;
			}
		}
		return k;
	}

	// Arithmetic Expression
	private boolean getGroupValue(Nug grpN) {

		// Folds the children of grpN as booleans read with eBoo. The first child that has children
		// starts the value, and its first child's text supplies the operator. Each later child is
		// combined with && when that text is "&&" and with || otherwise, and then supplies the
		// next operator. grpN needs such a child, or nval stays null.
		NugCur nc = NugCur.getInst(grpN);
		Nug nxt = null;
		Nug nval = null;
		Nug op = null;
		while ((nxt = nc.getNext()) != null) {
			boolean b = nxt.eBoo();
			if (nval == null && nxt.getHead() != null) {
				nval = new Nug(b, lvalue);
				op = nxt.getHead();
				continue;
			} else {
				if (op != null) {
					if (op.eS().equals("&&")) {
						nval.aBoo((nval.eBoo() && b));
					} else {
						nval.aBoo((nval.eBoo() || b));
					}
					op = nxt.getHead();
				}
			}
		}
		nc.release();
		return nval.eBoo();
	}

	// Arithmetic Expression
	public void calculateValue(Nug val, String op, String operation) {
		// Updates val in place with val op operand. Digit-only pairs use BigInteger: "12" + "30"
		// gives "42", and "7" / "2" gives "3". Numeric pairs with a dot use BigDecimal: "1.5" +
		// "2" gives "3.5". For +, other pairs are handled by the two single-decimal branches or
		// are joined as text, so "A" + "1" gives "A1". For -, * and /, a pair that fits no branch
		// leaves val unchanged.
		String op1 = val.eS();
		BigDecimal bd = null;
		String ns = null;
		if (operation.equalsIgnoreCase("+")) {
			if (areDigits(op1, op)) {
				ns = new BigInteger(op1).add(new BigInteger(op)).toString();
				val.aS(ns);

			} else if (!isString(op) && !isString(op1) && (op.indexOf('.') != -1 || op1.indexOf('.') != -1)) {
				bd = new BigDecimal(op); // instead of double use BigDecimal
				bd = bd.add(new BigDecimal(op1));
				val.aS(bd.toPlainString());
			}

			else if (op1.indexOf('.') != -1 && op.indexOf('.') == -1) {
				if (op.trim().length() == 0) {
					val.aS(new BigDecimal(op1).toPlainString());
				}
			} else if (op.indexOf('.') != -1 && op1.indexOf('.') == -1) {
				val.aS(new BigDecimal(op).toPlainString());
			} else {
				val.aS(op1 + op);
			}
		} else if (operation.equalsIgnoreCase("-")) {
			if (areDigits(op1, op)) {
				ns = new BigInteger(op1).subtract(new BigInteger(op)).toString();
				val.aS(ns);
			} else if (!isString(op) && !isString(op1) && (op1.indexOf('.') > 0 || op.indexOf('.') > 0)) {
				bd = new BigDecimal(op1);
				bd = bd.subtract(new BigDecimal(op));
				val.aS(bd.toPlainString());
			}

		} else if (operation.equalsIgnoreCase("*")) {
			if (areDigits(op1, op)) {
				ns = new BigInteger(op1).multiply(new BigInteger(op)).toString();
				val.aS(ns);

			} else if (!isString(op) && !isString(op1) && (op1.indexOf('.') > 0 || op.indexOf('.') > 0)) {
				bd = new BigDecimal(op);
				bd = bd.multiply(new BigDecimal(op1));
				val.aS(bd.toPlainString());
			}

		} else if (operation.equalsIgnoreCase("/")) {
			if (areDigits(op1, op)) {
				// Integer division, truncating, runs only for a positive divisor; otherwise val is
				// left as it was.
				if (new BigInteger(op).signum() > 0) {
					ns = new BigInteger(op1).divide(new BigInteger(op)).toString();
					val.aS(ns);
				}
			} else if (!isString(op) && !isString(op1) && (op1.indexOf('.') > 0 || op.indexOf('.') > 0)) {
				// A zero on either side gives "0". Otherwise the scale is the larger count of
				// fraction digits, rounded half up: "10.00" / "3" has scales 2 and -1, so the
				// result is "3.33".
				if (!isZero(op1) && !isZero(op)) {
					bd = new BigDecimal(op1);
					BigDecimal bd2 = new BigDecimal(op);
					int kk = op1.indexOf('.');
					int j1 = op.indexOf('.');
					if (kk != -1) {
						kk = op1.substring(kk + 1).length(); // length of number after the decimal
					}
					if (j1 != -1) {
						j1 = op.substring(j1 + 1).length();
					}
					if (kk > j1) {
						bd = bd.divide(bd2, kk, BigDecimal.ROUND_HALF_UP);
					} else {
						bd = bd.divide(bd2, j1, BigDecimal.ROUND_HALF_UP);
					}
					val.aS(bd.toPlainString());
				} else {
					val.aS("0");
				}

			}
		}

		Log.addLog(303, val, "ExpressionEvaluator:calculateValue: op1=" + op1 + ":op2=" + op);
	}

	// Arithmetic Expression
	public boolean isZero(String op) {
		// True when every character is '0' or '.', so "0.00" and "." are zero, and so is the empty
		// string.
		boolean iszero = true;
		for (int i = 0; i < op.length(); i++) {
			if (!(op.charAt(i) == '0' || op.charAt(i) == '.')) {
				iszero = false;
			}
		}
		return iszero;
	}

	// Arithmetic Expression
	public boolean isString(String op) {
		// True when any character after an optional leading '-' is neither a digit nor a dot:
		// "-1.5" gives false and "1e5" gives true.
		boolean isString = false;
		int i = 0;
		if (op != null && op.length() > 0) {
			if (op.charAt(0) == '-') {
				i = 1;
			}
		}
		for (int k = i; k < op.length(); k++) {
			if (!Character.isDigit(op.charAt(k)) && op.charAt(k) != '.') {
				isString = true;
			}
		}
		return isString;
	}

	/**
	 * True when obj is one of +, -, * or /.
	 */
	public boolean isOperation(String obj) {

		boolean op = false;
		for (int i = 0; i < operation.length; i++) {
			if (obj != null && obj.equalsIgnoreCase(operation[i])) {
				op = true;
			}
		}
		return op;
	}

	/**
	 * Tokenizes an arithmetic expression into a stack that pops in left-to-right order.
	 * Parentheses are pushed as Character objects. An operator is pushed through pushOperator
	 * unless it is a '-' acting as a sign: at the start, after '=', after '(' or after another
	 * operator. Such a sign and everything else start an operand through pushOperand. '&' counts
	 * as an operator only after ')' or '&'. Example: "(2+3)" pushes '(', "2", "+", "3", ')' and
	 * then reverses them.
	 */
	@SuppressWarnings("rawtypes")
	protected Stack createThreadSafeStack(String currentExpression) {
		char c;
		int i = 0;
		int k = 0;
		Stack expressionStack = new Stack();
		Stack temp = new Stack();
		boolean quotedvalue = false;
		boolean neg;
		char prev = 'X';
		char nxt = 'X';
		boolean isop;

		int max = currentExpression.length();
		while (i < max) {
			quotedvalue = false;
			c = currentExpression.charAt(i);

			neg = false;
			if (i > 0 && c == '-') {
				if (currentExpression.charAt(i - 1) == '=') {
					neg = true;
				}
			}
			if (i == 0) {
				prev = c;
			} else {
				prev = currentExpression.charAt(i - 1);
			}
			if (i + 1 < max) {
				nxt = currentExpression.charAt(i + 1);
			} else {
				nxt = c;
			}
			if (prev == '(' && c == '-') {
				neg = true;
			}
			if (isOperator(prev)) {
				if (c == '-') {
					neg = true;
				}
			}
			if (c == '"') { // we want all a-z between double quotes.
				quotedvalue = true;
			}
			isop = isOperator(c);
			if (isop) {
				if (c == '&') {
					if ((prev == ')' && c == '&') || (prev == '&' && c == '&')) {
						isop = true;
					} else {
						isop = false;
					}
				}
			}

			if ((quotedvalue == false && c == OPEN_PAREN) || c == CLOSE_PAREN) {

				temp.push(c);
				i++;
				continue;
			}
			if (quotedvalue == false && neg == false && isop) {
				k = pushOperator(currentExpression, i, temp);
				i = k;

				continue;
			} else {

				k = pushOperand(currentExpression, i, quotedvalue, temp);
				i = k;
				continue;

			}
		}
		reverseThreadSafeStack(expressionStack, temp); // moves the stack to the correct order
		temp.clear();
		temp = null;
		return expressionStack;
	}

	// Arithmetic Expression
	@SuppressWarnings("unchecked")
	public int pushOperand(String currentExpression, int i, boolean isquote, @SuppressWarnings("rawtypes") Stack temp) {
		// Reads an operand from i and pushes it, returning the index where reading stopped.
		// Reading stops at a parenthesis, at an operator character that is not a sign, or at a
		// double quote. A '-' sign is kept, so "-5+2" yields "-5". In quoted mode, every character
		// except a quote is taken, so the opening quote stays in the operand and reading stops
		// before the next quote.
		StringBuffer buffer = new StringBuffer();
		char c;
		int k = i;
		boolean isop = true;
		boolean neg = false;
		int len = currentExpression.length();
		while (k < len) {
			c = currentExpression.charAt(k);
			isop = isOperator(c);
			if (isop) {
				if (c == '&') {
					isop = currentExpression.charAt(k - 1) == ')' || currentExpression.charAt(k - 1) == '&';
				}
			}

			neg = false;
			if (k > 0) {
				if (currentExpression.charAt(k - 1) == '=' && c == '-') {
					neg = true;
				}
			}
			if (neg == false) {
				neg = c == '-' && (k == 0 || currentExpression.charAt(k - 1) == '(');
			}
			if (neg == false) {
				neg = c == '-' && isOperator(currentExpression.charAt(k - 1));
			}
			if (c == OPEN_PAREN || c == CLOSE_PAREN) {
				break;
			}
			if (isquote && c != '"') {
				buffer.append(c);
				k++;
				continue;
			}
			if (neg == false && isop == false) {
				buffer.append(c);
				k++;
				continue;
			} else if (c == '"') {
				break;
			} else if (isop && neg == false) {
				break;
			} else {
				buffer.append(c);
				k++;
				continue;
			}
		}
		temp.push(buffer.toString());
		return k;
	}

	/**
	 * Moves every token from temp onto expresionStack. This reverses their order, so the token
	 * scanned first ends up on top.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void reverseThreadSafeStack(Stack expresionStack, Stack temp) {
		while (!temp.isEmpty()) {
			expresionStack.push(temp.pop());
		}
	}

	/**
	 * Pushes the operator at i, together with the next character when that is also an operator
	 * character, and returns the index after what was pushed. ">=" and "==" stay whole, and "*-"
	 * is pushed as one token that processArithmeticStack later splits into "*" and a sign.
	 */
	@SuppressWarnings("unchecked")
	public int pushOperator(String currentExpression, int i, Stack temp) {
		StringBuffer buffer = new StringBuffer();
		char c = currentExpression.charAt(i);
		buffer.append(c);
		int k = i;
		if (k + 1 < currentExpression.length()) {
			char next = currentExpression.charAt(k + 1);
			if (isOperator(next) == false) {
				temp.push(buffer.toString());
				k++;
				return k;
			} else {
				buffer.append(next);
			}
			k++;
			temp.push(buffer.toString());
			k++;
			return k;
		} else {
			temp.push(buffer.toString());
			k++;
			return k;
		}
	}

	/**
	 * Operator characters for arithmetic tokenizing: comparison, arithmetic, '!', '&' and '|'.
	 * Parentheses, space and quotes are not included.
	 */
	public boolean isOperator(char c) {
		if (c != '<' && c != '>' && c != '=' && c != '+' && c != '-' && c != '/' && c != '*' && c != '!' && c != '&'
				&& c != '|') {
			return false;
		}

		return true;
	}
}
