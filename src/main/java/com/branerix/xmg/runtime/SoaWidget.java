/*
 * Supplies static helpers that value mapping rules call to derive a field value from Nug trees:
 * joining one field across result-set records, timestamps, substrings, attribute values from a
 * rule element or its xpath, first non-blank field, conditional and arithmetic expressions,
 * defaults, and decimal scaling. The label nodes declared first are the keys the helpers pass to
 * getIA and getL. simpleExpression writes Pass or Fail into a rule child of expRul, which
 * getExpInst and calculateAttrExpressions read after each call to stop at an entry marked or.
 */
package com.branerix.xmg.runtime;

import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * Class Name: SoaWidget<br>
 * Description: Static helper functions used by the value mapping rules.
 */
public class SoaWidget {
	/**
	 * Label nodes built once at class load and passed as keys to getIA for attributes and getL for
	 * children in the helpers below.
	 */
	public static final Nug lmark = Lug.Really("Mark");
	public static final Nug lxpath = Lug.Really("xpath");
	public static final Nug lNormalAttribute = Lug.Really("NormalAttribute");
	public static final Nug lvalue = Lug.Really("value");
	public static final Nug lname = Lug.Really("name");
	public static final Nug lfield = Lug.Really("field");
	public static final Nug lvar1 = Lug.Really("var1");
	public static final Nug lvar2 = Lug.Really("var2");
	public static final Nug lsep = Lug.Really("sep");
	public static final Nug lvariable1 = Lug.Really("variable1");
	public static final Nug lvariable2 = Lug.Really("variable2");
	public static final Nug loperator = Lug.Really("operator");
	public static final Nug ldefaultValue = Lug.Really("defaultValue");
	public static final Nug llogicalOperator = Lug.Really("logicalOperator");
	public static final Nug ltype = Lug.Really("type");
	public static final Nug lend = Lug.Really("END");
	public static final Nug lendif = Lug.Really("endif");
	public static final Nug lrule = Lug.Really("rule");
	public static final Nug lSimpleExpression = Lug.really("SimpleExpression");
	public static final Nug lExecuteInstruction = Lug.really("ExecuteInstruction");
	public static final Nug lParameters = Lug.really("Parameters");

	/**----------------------------------------------------------------------------------------
	 * Description: This is fuction will ConcatNotes.
	 * @param resultset
	 * @param field
	 * @param row
	 * @return
	 *---------------------------------------------------------------------------------------*/
	public static Nug ConcatNotes(Nug resultset, String field, String row){
		// The text of each child labeled with the field name is appended, plus one space, to
		// confMes across all records, so NOTE reading "a" in one record and "b" in the next gives
		// "a b ". That joined text is added as one extra child labeled with the field to the node
		// returned.
		NugCur cursor = NugCur.getInst(resultset);
		Nug sno = null;
		Nug result = null;
		boolean matched = true;
		StringBuffer confMes = new StringBuffer();
		// Only the text after the first dot is kept, so "T.NOTE" is matched as "NOTE".
		int k = field.indexOf('.');
		Nug rs=null;

		if (k > -1){
			field = field.substring(k+1);
		}

		Nug fieldNameLabel = Lug.Really(field);
		while((sno = cursor.getNext()) != null){
			// A record matches when row is "start" and its int value is 0, or when its text equals
			// row ignoring case; each match builds a fresh rs with the record's label and Mark
			// attribute, so the last matching record is the one returned.
			if((sno.eI() == 0 && row != null && row.equalsIgnoreCase("start")) || sno.eS().equalsIgnoreCase(row)){
				rs = new Nug(sno.eI(), sno.eLabel());
				rs.setIA(sno.getIA(lmark));
			}
			else{
				result = new Nug(sno.eI(), sno.eLabel());
				result.setIA(sno.getIA(lmark));
				matched = false;
			}

			NugCur insCur = NugCur.getInst(sno);
			Nug inS;

			// Children other than the field go to rs while matched is still true, that is before
			// any record failed to match, and to result only when row is "last"; otherwise they
			// are dropped.
			while((inS=insCur.getNext()) != null){
				if(inS.eLabel().eS().equalsIgnoreCase(field)){
					confMes.append(inS.eS()+" ");
				}
				else if(matched){
					rs.insTail(inS);
				}
				else{
					if("last".equalsIgnoreCase(row)){
						result.insTail(inS);
					}
				}
			}
			insCur.release();
		}
		cursor.release();

		if(rs != null){
			rs.insTail(new Nug(confMes.toString(), fieldNameLabel));
			return rs;
		}
		else if(result != null){
			result.insTail(new Nug(confMes.toString(), fieldNameLabel));
			return result;
		}
		else
			return null;
	}
	
	/**--------------------------------------------------------------------------------------
	 * Description: This is fuction will getTimeStamp.
	 * @return
	 *-------------------------------------------------------------------------------------*/
	public static String getTimeStamp(){
		// Formats the current local time as 14 digits, year first down to seconds; a formatter is
		// created per call, so no SimpleDateFormat is shared between callers.
		Date d = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat();
		sdf.applyPattern("yyyyMMddHHmmss");
		return sdf.format(d);
	}
	
	/**--------------------------------------------------------------------------------------
	 * Description: This is fuction will getTimeStampMS.
	 * @param length
	 * @return
	 *-------------------------------------------------------------------------------------*/
	 public static String getTimeStampMS(Nug length){
		// When length is given and shorter than the millisecond string, only its last length
		// digits are kept, so length 4 on a value ending in 0123 returns "0123"; otherwise all
		// digits are returned.
		String raw = String.valueOf(System.currentTimeMillis());
	    if(length != null){
	    	int len = length.eI();
	    	int l = raw.length();
	    	if(l > len)
	    		return raw.substring(l-len);
	    }
	    return raw;
	}
	
	/**--------------------------------------------------------------------------------------
	 * Description: This is fuction will getSubstringValue.
	 * @param start
	 * @param end
	 * @param sval
	 * @return
	 *-------------------------------------------------------------------------------------*/
	public static String getSubstringValue(int start, int end, String sval){
		// end 0 means up to the end of the string; a null sval or end past its length returns sval
		// unchanged. Example: start 2, end 5 on "ABCDEFG" gives "CDE", and end 0 gives "CDEFG".
		if (sval != null && end <= sval.length()){
			String val = sval;
			if(end == 0)
				sval = val.substring(start);
			else 
				sval = val.substring(start, end);
		}
		return sval;
	}
	
	/**--------------------------------------------------------------------------------------
	 * Description: This is fuction will setAttributes.
	 * @param value
	 * @param cEl
	 * @return
	 *-------------------------------------------------------------------------------------*/
	public static Nug setAttributes(Nug value, Nug cEl) {
		// Returns a node with value's label and one attribute labeled by cEl's name attribute, or
		// the tryxpath result on cEl's xpath when value is null, or blank with no value attribute
		// on cEl.
		Nug subVal = null;
		Nug xlate = cEl.getIA(lxpath);
		String attName = cEl.getIA(lname).eS();
		Nug attNug = Lug.Really(attName);

		String valValue = null;
		if(value != null){
			valValue = value.eS();
			if(valValue != null && valValue.trim().length() > 0){
				Lug.Really(valValue);
				// An attribute of cEl keyed by value's label wins: the node's text is emptied and
				// that attribute's text becomes the named attribute.
				subVal = cEl.getIA(value.eLabel());
				if(subVal != null){
					value = new Nug("", value.eLabel());
					Nug n1 = new Nug(subVal.eS(), attNug);
					value.setIA(n1);
				}
				else{
					subVal = cEl.getIA(lvalue);
					Nug n1;
					// With no value attribute, or one starting with ":db", the incoming text moves
					// into the named attribute on an empty node; otherwise the text stays and the
					// value attribute fills the attribute. Example: name "code", value "X",
					// incoming "7" gives node "7" with code="X".
					if((subVal == null) || (subVal != null && subVal.eS().startsWith(":db"))) {
						value = new Nug("", value.eLabel());
						n1 = new Nug(valValue, attNug);
					}
					else{
						value = new Nug(valValue, value.eLabel());
						n1 = new Nug(subVal.eS(), attNug);
					}
					value.setIA(n1);
				}
			}
			else{
				subVal = cEl.getIA(lvalue);
				if(subVal != null){
					value = new Nug("", value.eLabel());
					Nug n1 = new Nug(subVal.eS(), attNug);
					value.setIA(n1);
				}
				else{
					value = tryxpath(xlate, cEl);
				}
			}
		}
		else{
			value = tryxpath(xlate, cEl);
		}

		return value;
	}

	/**--------------------------------------------------------------------------------------
	 * Description: This is fuction will tryxpath.
	 * @param xp
	 * @param cEl
	 * @return
	 *-------------------------------------------------------------------------------------*/
	public static Nug tryxpath(Nug xp, Nug cEl) {
		String attName = cEl.getIA(lname).eS();
		Nug attNug = Lug.Really(attName);
		Nug result = null;
		if(xp != null){
			// With '@', the part between the last dot (or the start) and '@' names the attribute,
			// so "a.b.KEY@x" returns an empty node labeled KEY whose attribute, labeled by cEl's
			// name, holds KEY's text; null when cEl lacks it.
			int at=xp.eS().indexOf('@');
			int dot=xp.eS().lastIndexOf('.');
			if(at>-1) {
				String val=xp.eS();
				if(dot>-1)
					val=val.substring(dot+1,at);
				else
					val=val.substring(0,at);

				Nug xl=Lug.Really(val);
				if(cEl.getIA(xl) != null) {
					Nug n1=new Nug(cEl.getIA(xl).eS(),attNug);
					result = new Nug("", xl);
					result.setIA(n1);
				}
			}
			else {
				// Without '@', everything after the last dot is used, or the whole xpath when dot
				// is -1, and the returned node carries that name as label and the attribute's
				// text.
				String val = xp.eS().substring(dot+1);
				Nug xl = Lug.Really(val);
				if(cEl.getIA(xl) != null) {
					Nug n1 = new Nug(cEl.getIA(xl).eS(),xl);
					result=n1;
				}
			}
		}
		return result;
	}
	
	/**------------------------------------------------------------------------------------------
	 * Description: This is fuction will firstNonBlank.
	 * @param value
	 * @param resultSet
	 * @param fldLst
	 * @return
	 *----------------------------------------------------------------------------------------*/
	public static Nug firstNonBlank(Nug value, Nug resultSet, Nug fldLst){
		// Only the head of the first record is read, so resultSet must not be empty. The loop
		// stops at the first listed field that is non-blank in that row and keeps its value. If
		// none is, the returned node holds null.
		NugCur dbCursor = null;
		NugCur cursor = NugCur.getInst(resultSet);
		Nug result = cursor.getNext();
		Nug inS;
		Nug row = result.getHead();
		
		String val = null;
		
		dbCursor = NugCur.getInst(fldLst);
		while((inS = dbCursor.getNext()) != null){
			String attName = inS.getIA(lname).eS();
			// Text up to the first dot is dropped, so "R.AMT" is looked up as "AMT" in the row.
			int k = attName.indexOf('.');
			String cName = null;
			
			if(k != -1){
				cName = attName.substring(k+1);
			}
			else 
				cName = attName;
			
			Nug valLabel = Lug.Really(cName);
			if(row.getL(valLabel) != null && row.getL(valLabel).eS().trim().length() > 0){
				val = row.getL(valLabel).eS();
				break;
			}
		}
		
		dbCursor.release();
		cursor.release();
		return new Nug(val, value.eLabel());
	}
	
	/**------------------------------------------------------------------------------------------
	 * Description: This is fuction will calculateArithmetcExpression.
	 * @param sen
	 * @param value
	 * @param resultSet
	 * @param inbound
	 * @return
	 *----------------------------------------------------------------------------------------*/
	public static Nug calculateArithmetcExpression(Nug sen, Nug value, Nug resultSet, Nug inbound){
		// Each sen entry with a type appends "(var1 operator var2)" after an opening parenthesis,
		// and an END logical operator closes it; no operator goes between terms, so (A,+,B) then
		// (C,*,D,END) give "((A+B)(C*D))". The evaluated text is stored into value with aS.
		ArithmeticExpressionEvaluator expEvaluator = new ArithmeticExpressionEvaluator(resultSet);
		StringBuffer expression = new StringBuffer();
		Nug result = null;
		NugCur inSen = new NugCur(sen);
		Nug logOp = null;
		Nug type = null;
		boolean abort = false, move = true;
		while(!abort && (result = inSen.getNext()) != null){
			if(type == null)
				expression.append("(");
			
			type = result.getIA(ltype);
			Nug var1 = result.getIA(lvariable1);
			Nug var2 = result.getIA(lvariable2);
			Nug operator = result.getIA(loperator);
			logOp = result.getIA(llogicalOperator);
			if(type != null && move){
				expression.append("(");
				expression.append(var1.eS());
				expression.append(operator.eS());
				expression.append(var2.eS());
				expression.append(")");
				
				if(logOp.eS().equalsIgnoreCase("END")){
					expression.append(")");
				}
				
				// An END on an endif entry stops appending; later entries are still read but add
				// nothing.
				if(logOp.eS().equalsIgnoreCase("END") && type.eS().equalsIgnoreCase("endif")){
					move = false;
				}
			}
		}
		expEvaluator.setExpression(expression.toString());
		expEvaluator.createStack();

		String strValue = expEvaluator.calculateArthitmeticExpression(resultSet, inbound);
		value.aS(strValue);
		return value;
	}
	
	/*-----------------------------------------------------------------------------------------
	 * Description: This is fuction will getExpInst.
	 * @param value
	 * @param dt
	 * @param inbound
	 * @param resultSet
	 * @param expRul
	 * @return
	 *---------------------------------------------------------------------------------------*/
	public static Nug getExpInst(Nug value, Nug dt, Nug inbound, Nug resultSet, Nug expRul) {
		// Each dt entry's SimpleExpression is run through simpleExpression; after a pass on an
		// entry whose value attribute is or, the result is its ExecuteInstruction child with
		// Parameters appended, or a field node when the returned text starts with ":db".
		NugCur cur = NugCur.getInst(dt);
		Nug sexp = null;
		Nug expl = null;
		Nug exp = null;
		Nug inst = null;
		Nug parms = null;
		Nug result = null;
		String s = "";
		if(value != null) s = value.eS();
		
		while((sexp = cur.getNext()) != null) {
			exp = sexp.getIA(lvalue);
			expl = sexp.getL(lSimpleExpression);
			// inst and parms are not reset per entry, so they keep the children of the last entry
			// that had a SimpleExpression.
			if(expl != null) {
				inst = expl.getL(lExecuteInstruction);
				parms = expl.getL(lParameters);
			}
	 
			s = simpleExpression(value, expl, resultSet, inbound, expRul);
			if(expRul != null && expRul.getL(lrule) != null &&
				expRul.getL(lrule).eS().equalsIgnoreCase("pass")) {
				if(exp != null && exp.eS().equalsIgnoreCase("or")) {
					if(inst != null) {
						result = inst;
						if(parms != null)
							result.insTail(parms);
					} else if(s.startsWith(":db")) {
						result = new Nug(s,lfield);
					}
					break;
				}
			}
		}
		cur.release();
		// With no or-entry passing, the instruction found last is returned with its parameters, or
		// null when no entry had one.
		if(result == null && inst != null) {
			result  = inst;
			if(parms != null)
				result.insTail(parms);
		}
		return result;
	}
	
	/*-----------------------------------------------------------------------------------------
	 * Description: This is fuction will calculateAttrExpressions.
	 * @param value
	 * @param att
	 * @param resultSet
	 * @param bob
	 * @param expRul
	 * @return
	 *---------------------------------------------------------------------------------------*/
	public static String calculateAttrExpressions(Nug value, Nug att, Nug resultSet, Nug bob, Nug expRul){
		// Runs simpleExpression on each att entry's SimpleExpression and returns the text of the
		// last run, stopping early after a pass on an entry whose value attribute is or; with no
		// entries it returns value's text, or "" for a null value.
		NugCur cur = NugCur.getInst(att);
		Nug sexp = null;
		Nug expl = null;
		String s = "";
		if(value != null) s = value.eS();
		Nug exp = null;
		
		while((sexp = cur.getNext()) != null){
			exp = sexp.getIA(lvalue);
			expl = sexp.getL(lSimpleExpression);
			
			s = simpleExpression(value, expl, resultSet, bob, expRul);
			if(expRul != null && expRul.getL(lrule) != null && expRul.getL(lrule).eS().equalsIgnoreCase("pass")){
				if(exp != null && exp.eS().equalsIgnoreCase("or"))
					break;
			}
		}
		cur.release();
		return s;
	}
	
	/**----------------------------------------------------------------------------------------
	 * Description: This is fuction will simpleExpression.
	 * @param value
	 * @param expl
	 * @param resultSet
	 * @param xml
	 * @param expRul
	 * @return
	 *---------------------------------------------------------------------------------------*/
	public static String simpleExpression(Nug value, Nug expl, Nug resultSet, Nug xml, Nug expRul){
		// Expression children form groups: each adds "(var1 operator var2)" with trimmed
		// variables, joined by && for AND or || for OR, and END closes the group. A group ends at
		// END on an endif entry and is evaluated; (A,==,B,AND) then (C,!=,D,END,endif) gives
		// "((A==B)&&(C!=D))". The first passing group stops the scan; a failing one is discarded.
		NugCur cursor = NugCur.getInst(expl);
		Nug result = null, logOp = null;
		Nug type = null;

		String strValue = "";
		if(value != null) strValue = value.eS();

		StringBuffer expression = new StringBuffer();
		boolean move = true;
		ExpressionEvaluator expEvaluator = new ExpressionEvaluator(resultSet);
		Vector defV = new Vector();
		boolean abort = false;
		while(!abort && (result = cursor.getNext()) != null){
			if(result.eLabel().eS().equalsIgnoreCase("Expression")){
				if(type == null)
					expression.append("(");

				type = result.getIA(ltype);
				Nug var1 = result.getIA(lvariable1);
				Nug var2 = result.getIA(lvariable2);
				Nug operator = result.getIA(loperator);
				Nug defaultValue = result.getIA(ldefaultValue);
				logOp = result.getIA(llogicalOperator);

				if(type != null && move){
					expression.append("(");
					expression.append(var1.eS().trim());
					expression.append(operator.eS());

					expression.append(var2.eS().trim());
					expression.append(")");

					if(defaultValue != null)
						defV.add(defaultValue.eS());

					if(logOp.eS().equalsIgnoreCase("AND"))
						expression.append("&&");
					else if(logOp.eS().equalsIgnoreCase("OR"))
						expression.append("||");
					else if(logOp.eS().equalsIgnoreCase("END"))
						expression.append(")");

					if(logOp.eS().equalsIgnoreCase("END") && type.eS().equalsIgnoreCase("endif")){
						move = false;
					}
				}
			}
			if(!move){
				// The rule child is created on first evaluation so the Pass or Fail writes below
				// and the callers' getL reads find it.
				if(expRul != null && expRul.getL(lrule) == null){
					expRul.insTail(new Nug("",lrule));
				}
				expEvaluator.setExpression(expression.toString());
				expEvaluator.createStack();

				Lug.buzz(expression.toString());
				// strValue stays as value's text, or "", when no group passes or the passing group
				// had no default.
				if(expEvaluator.calculateExpression(resultSet, xml)){
					if(defV != null && !defV.isEmpty()){
						// defV holds only the defaults of the current group, since it is cleared
						// when a group fails, so the first default of the passing group is used.
						strValue = (String)defV.get(0);
					}
					abort = true;
					if(expRul != null)
						expRul.getL(lrule).aS("Pass");
				}
				else{
					if(expRul != null)
						expRul.getL(lrule).aS("Fail");
					expression.delete(0, expression.length());
					defV.clear();
					type = null;
					move = true;
				}
			}
		}
		cursor.release();
		return strValue;
	}
	
	/**----------------------------------------------------------------------------------------
	 * Description: This is fuction will defaultIfEqual.
	 * @param value
	 * @param varList
	 * @param resultSet
	 * @param ee
	 * @param def
	 * @return
	 *---------------------------------------------------------------------------------------*/
	public static Nug defaultIfEqual(Nug value, Nug varList, Nug resultSet, SOAPIHandler ee, String def){
		// def, when given, replaces value first; then every entry whose var1 and var2 are equal
		// ignoring case replaces value with its value attribute, and with no break the last equal
		// entry wins.
		NugCur cursor = NugCur.getInst(varList);
		Nug result = null;

		if(def != null) {
			value = new Nug(def, value.eLabel());
		}
		while((result = cursor.getNext()) != null){
			String val1 = result.getIA(lvar1).eS();
			String val2 = result.getIA(lvar2).eS();
			String value1 = result.getIA(lvalue).eS();

			Nug res = null;

			// A ":db_" variable names the field after the first underscore (":db_CUST_ID" gives
			// "CUST_ID"); when ee returns no head, the literal text is compared.
			if(val1.startsWith(":db_")){
				res = Lug.Really(val1.substring(val1.indexOf('_')+1));
				res = ee.getFieldValues(res, resultSet);
				if(res.getHead() != null)
					val1 = res.getHead().eS();
			}

			if(val2.startsWith(":db_")){
				res = Lug.Really(val2.substring(val2.indexOf('_')+1));
				res = ee.getFieldValues(res, resultSet);
				if(res.getHead() != null)
					val2 = res.getHead().eS();
			}

			if(val1.equalsIgnoreCase(val2))
				value = new Nug(value1, value.eLabel());
		}
		cursor.release();
		return value;
	}
	
	/**-----------------------------------------------------------------------------------------
	 * Description: This is fuction will getValue.
	 * @param var
	 * @param resultSet
	 * @param ee
	 * @return
	 *---------------------------------------------------------------------------------------*/
	public static String getValue(Nug var, Nug resultSet, SOAPIHandler ee){
		// When ":db_" occurs anywhere in the text, the field name is everything after the first
		// underscore; the head of its field values is returned, else var's own text.
		String value = var.eS();
		int k = value.indexOf(":db_");
		if(k > -1){
			Nug n = Lug.Really(value.substring(value.indexOf('_')+1));
			Nug val = ee.getFieldValues(n, resultSet);
			if(val != null && val.getHead() != null){
				return val.getHead().eS();
			}
		}
		return value;
	}
	
	/**---------------------------------------------------------------------------------
	 * Description: This is fuction will defaultIfBlank.
	 * @param value
	 * @param resultSet
	 * @param cEl
	 * @return
	 *--------------------------------------------------------------------------------*/
	public static Nug defaultIfBlank(Nug value, Nug resultSet, Nug cEl)  {
		// Both field and value attributes must be present. The default replaces value only when
		// that field in the head of the first record reads blank after trimming.
		if(cEl.getIA(lfield) != null && cEl.getIA(lvalue) != null)  {
			String val = cEl.getIA(lfield).eS();
			String def = cEl.getIA(lvalue).eS();

			Nug fldn = Lug.Really(val);
			NugCur rsCursor = NugCur.getInst(resultSet);
			Nug sno = rsCursor.getNext();
			// Only the first record is read, so its cursor is released at once; no records, or a
			// head lacking the field, leaves value unchanged.
			rsCursor.release();
			if(sno != null && sno.getHead() != null)
				fldn = sno.getHead().getL(fldn);
			else
				fldn = null;
			if(fldn != null && fldn.eS() !=null && fldn.eS().trim().length() == 0)  {
				value = new Nug(def, value.eLabel());
			}
		}
		return value;
	}
	
	/**----------------------------------------------------------------------------------------
	 * Description: This is fuction will processRule.
	 * @param pre
	 * @param length
	 * @param rawV
	 * @param rule
	 * @return
	 *---------------------------------------------------------------------------------------*/
	public static String processRule(Nug pre, Nug length, String rawV, Nug rule) {
		// Only a value with a dot and more fraction digits than pre's int changes: truncate cuts
		// down, rules starting with "Round" (case-sensitive) go to roundMe, reject gives "0.0",
		// others keep rawV. Example: "12.3456", pre 2 gives "12.34" on truncate and "12.35" on
		// RoundHalfUp.
		int k = rawV.indexOf('.');
		if (k != -1) {
			String pref = rawV.substring(k + 1);
			int scale = pre.eI();
			if (pref.length() > scale) {
				if (rule.eS().equalsIgnoreCase("truncate")) {
					return truncateMe(rawV, pre.eI());
				} else if (rule.eS().startsWith("Round")) {
					return roundMe(rawV, (pre.eI()), rule.eS());
				} else if (rule.eS().equalsIgnoreCase("reject")) {
					return "0.0";
				}
			}
		}
		return rawV;
	}

	/**-----------------------------------------------------------------------
	 * Description: This is fuction will truncateMe.
	 * @param rawV
	 * @param precision
	 * @return
	 *----------------------------------------------------------------------*/
	public static String truncateMe(String rawV, int precision) {
		// ROUND_DOWN drops digits toward zero, so "-1.239" at precision 2 gives "-1.23"; a
		// non-numeric rawV makes the BigDecimal constructor throw NumberFormatException.
		BigDecimal bd = new BigDecimal(rawV);
		bd = bd.setScale(precision, BigDecimal.ROUND_DOWN);
		return bd.toPlainString();
	}

	/**----------------------------------------------------------------------------
	 * Discription: This is fuction will roundMe.
	 * @param rawV
	 * @param precision
	 * @param rule
	 * @return
	 *---------------------------------------------------------------------------*/
	public static String roundMe(String rawV, int precision, String rule) {
		// Names are compared ignoring case; only roundup (away from zero), rounddown and
		// roundhalfup apply, any other returns the parsed value unscaled. Example "1.231" at 2:
		// roundup gives "1.24", the other two "1.23".
		BigDecimal bd = new BigDecimal(rawV);
		if (rule.equalsIgnoreCase("roundup"))
			bd = bd.setScale(precision, BigDecimal.ROUND_UP);
		if (rule.equalsIgnoreCase("rounddown"))
			bd = bd.setScale(precision, BigDecimal.ROUND_DOWN);
		if (rule.equalsIgnoreCase("roundhalfup"))
			bd = bd.setScale(precision, BigDecimal.ROUND_HALF_UP);
		return bd.toPlainString();
	}
	
	/**-------------------------------------------------------------------------
	 * Discription: Returns the value of the first entry whose two variables
	 * 				are equal, resolving :db_ references from the first row
	 * 				of the result set.
	 * @param value
	 * @param varList
	 * @param resultSet
	 * @param sh
	 * @return
	 *------------------------------------------------------------------------*/
	public static Nug choice(Nug value, Nug varList, Nug resultSet, SOAPIHandler sh){
		// resultSet must hold a record with a head containing every ":db_" name, since the row and
		// each field are dereferenced directly; unlike defaultIfEqual the scan stops at the first
		// match.
		Nug result = null;
		Nug sno;
		NugCur cursor;
		NugCur rsCursor=NugCur.getInst(resultSet);
		sno=rsCursor.getNext();
		Nug row =  sno.getHead();
		cursor = new NugCur(varList);
		boolean done=false;

		while(!done && (result = cursor.getNext()) != null){
			String val1 = result.getIA(lvar1).eS();
			String val2 = result.getIA(lvar2).eS();
			String value1 = result.getIA(lvalue).eS();

			if(val1.startsWith(":db_") ) {
				Nug lab = Lug.Really(val1.substring(val1.indexOf('_')+1));
				val1 = row.getL(lab).eS();
			}
			if(val2.startsWith(":db_") ) {
				Nug lab = Lug.Really(val2.substring(val2.indexOf('_')+1));
				val2 = row.getL(lab).eS();
			}
			if(val1.equalsIgnoreCase(val2)) {
				value = new Nug(value1, value.eLabel());
				done=true;
			}
		}
		rsCursor.release();
		return value;
	}
}
