package com.branerix.xmg.runtime;

import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Tokenises an expression into a stack and evaluates it as boolean, arithmetic, concat or
 * substring; the expression and both stacks are instance state, so one instance handles one
 * expression at a time.
 */
public class ExpressionEvaluator {

	/**
	 * Attribute labels read from the child nodes handed to the concat and substring methods.
	 */
	public static final Nug lTYPE = Lug.Really("type");
	public static final Nug lXPATH = Lug.Really("xpath");
	
	public static final Nug lfield = Lug.Really("field");
	public static final Nug lvalue = Lug.Really("value");
	public static final Nug lend = Lug.Really("end"); 
	public static final Nug llength = Lug.really("length");
	public static final Nug lstart = Lug.Really("start");
	public static final Nug lparentSearch = Lug.Really("parentSearch");
    public static final Nug lblankPad = Lug.really("blankPad");
	public static final Nug lzeroPad = Lug.Really("zeroPad");
	public static final Nug lstartPosition = Lug.really("startPosition");
	public static final Nug lnumberOfCharacters = Lug.really("numberOfCharacters");
	public static char OPEN_PAREN = '(';
	public static char CLOSE_PAREN = ')';

	protected Stack expressionStack;
	protected Stack temp;

	private String  currentExpression =null;
	
	
	private String validateSql(String sql){
		if (specialCharacters(sql)){
			int ind = sql.indexOf("&apos;");
			if(ind >-1){
				StringBuffer buffer = new StringBuffer();
				String ss = sql.substring(ind);
				int i = 0;
				for(i = 0; i < ind; i++){
					buffer.append(sql.charAt(i));
				}
				buffer.append("'");
				for(;ss.charAt(i) !=';';i++){	
				}
				buffer.append(ss.charAt(i+1));
				validateSql(buffer.toString());
			}
		}
		return sql;
	}
	private boolean specialCharacters(String sql){
		if(sql.indexOf("&apos;")>0)
			return true;
		else if((sql.indexOf("&lt;")>0) || (sql.indexOf("&gt;")>0))
			return true;
		else if(sql.indexOf("&amp;")>0)
			return true;
		else if(sql.indexOf("&quot;")>0)
			return true;
		else
			return false;	
	}
	


	/**
	 * Fills temp left to right, then reverses it so the first token sits on top of
	 * expressionStack. Parentheses go in as Character, everything else as String; both stacks are
	 * cleared first so tokens from an earlier expression never leak in.
	 */
	protected void createStack() {
		char c;
		char prev;
		char nxt;
		int i = 0;
		int next = 0;
		boolean neg = false;
		boolean quotedvalue = false;

		if(!temp.isEmpty())
			temp.clear();

		if(!expressionStack.isEmpty())
			expressionStack.clear();

		prev = nxt = 'X';
		int max = currentExpression.length();
		while (i < max) {
			quotedvalue = false;
			c = currentExpression.charAt(i);
			neg = false;
			//Following check is when we have -1
			if(i>0 && c=='-' && (currentExpression.charAt(i-1)=='='))
				neg = true;
			if (i == 0)
				prev = c;
			else
				prev = currentExpression.charAt(i - 1);
			if (i + 1 < max)
				nxt = currentExpression.charAt(i + 1);
			else
				nxt = c;
			if(prev=='(' && c=='-')
				neg = true;
			//integergt1=-1 or integergt1 = -123
			if(isOperator(prev) && c=='-')
				neg = true;
			if(c=='"')
				quotedvalue = true;
			boolean isop = isOperator(c);
			//This check is when we have && as a valid operator. But if A & & B is in the test criteria,
			//then & will be taken as operator, for which there is no operation applicable thus result is blank
			//So the following checks are for handling special cases.
			if(isop && c=='&'){
				if((prev==')'&&c=='&') || (prev=='&'&&c=='&'))
					isop = true;
				else
					isop = false;
			}
			// A '(' is pushed as a token only outside quotes; a ')' is always pushed.
			if ( ((!quotedvalue)&&(c == OPEN_PAREN)) || (c == CLOSE_PAREN)) {
				temp.push(new Character(c));
				i++;
				continue;
			}

			if(!quotedvalue && !neg && isop) {
				next = pushOperator(i);
				i = next;
				continue;
			} else {
				next = pushOperand(i,quotedvalue);
				i = next;
			}

		}
		reverseStack();
	}
	private void reverseStack() {
		while (!temp.isEmpty()) {
			expressionStack.push(temp.pop());
		}

	}
	public boolean isOperator( char c) {
		if(c == '<' || 
				c == '>' || 
				c == '=' || 
				c == '+' || 
				c == '-' || 
				c == '/' || 
				c == '*' ||
				c == '!' || 
				c == '&' || 
				c == '|') {
			return true;
		}
		
		return false;
	}
	/**
	 * Takes one operator character, or two when the next is also an operator, and returns the
	 * index just past what it consumed. For example "a=-1" yields "a", "=-", "1"; the evaluators
	 * later split "=-" into "=" and a negated "-1".
	 */
	public int  pushOperator(int i) {
		StringBuffer buffer = new StringBuffer();
		char c = currentExpression.charAt(i);

		buffer.append(c);

		int pos = i;
		if (pos+1 < currentExpression.length()){
			
			char next = currentExpression.charAt(pos+1);
			if (isOperator(next)) {
				buffer.append(next);
				pos++;
				temp.push(buffer.toString());
				pos++; //Go past the character last pushed in
		        return pos;
				
			}

		} else {
			
			temp.push(buffer.toString());
			pos++; //Go past the character last pushed in
		    return pos;
			
		}

		temp.push(buffer.toString());
		pos++; //Go past the character last pushed in
        return pos;
	}
	/**
	 * Reads one operand from index i and returns the index where it stopped. Parentheses always
	 * end it. In quoted mode, operator characters are kept as part of the value.
	 */
	public int pushOperand(int i, boolean isquote) {
		char c; 
		boolean neg = false;
        boolean isop = false;
		StringBuffer buffer = new StringBuffer();

		int pos = i;
		int len = currentExpression.length();

		while (pos < len) {
		    c = currentExpression.charAt(pos);
		    isop = isOperator(c);
		    //Following check is when we have first char of string at 0 
		    //And also the previous element is ) which might lead to && operator which is allowed
		    //If the previous char is & then there is possibility of 2 consecutive operators
			if(isop && c=='&'){
				isop = currentExpression.charAt(pos-1)==')' ||	currentExpression.charAt(pos-1)=='&';
			}
			//Following check is when we have =-1 to separate out the negative sign. Same applies to (-
			neg=false;
			if(pos>0 && currentExpression.charAt(pos-1)=='=' && c=='-')
				neg=true;
			if(!neg && c=='-' && currentExpression.charAt(pos-1)=='(')
				neg=true;
			//Following check is when we have check=-1 or check--1
			if(!neg && c=='-' && isOperator(currentExpression.charAt(pos-1)))
				neg=true;
		    if ( (c == OPEN_PAREN) || (c == CLOSE_PAREN) ) {
		    		break;
		    }else if(isquote && c!='"'){
		    	buffer.append(c);
				pos++;
		    }
			else if(neg || !isop){
				buffer.append(c);
				pos ++;
			}else if((c=='"') ||  (isop) ) {
				break;
			}
			
		}

		temp.push(buffer.toString());


		return pos;
	}
	/**
	 * Builds one string from every child of ce, in cursor order. "inbound" reads the message
	 * variable named by xpath; "constant" uses the field text, else the xpath text; otherwise the
	 * field is looked up in result and then in the document.
	 */
	public String  getConcatenatedValue( Nug ce, Nug result, Nug inbound) {
		Nug n = null ;
		Nug fld = null;
		Nug type = null;
		Nug xp = null;
		Nug pad=null;
		Nug len = null;
		Nug blkPad = null;
		NugCur nc = NugCur.getInst(ce);
		StringBuffer buf = new StringBuffer();
		String value = "";
		while( (n = nc.getNext()) != null) {
			fld = n.getIA(lfield);
			type = n.getIA(lTYPE);
			pad = n.getIA(lzeroPad);
			len = n.getIA(llength);
			blkPad = n.getIA(lblankPad);
			xp = n.getIA(lXPATH);
			value = "";
			if (type != null && type.eS().equalsIgnoreCase("inbound") && xp !=null){
				value = getValueFromMsg(":var_"+xp.eS(),result,inbound);
			}else if(type.eS().equalsIgnoreCase("constant") && (xp != null || fld!=null)){
				if(fld!=null)
					value = fld.eS();
				else
					value = xp.eS();
			}else if (fld !=null){
				value = getValueFromNug(fld.eS(), result);
				if(value==null){
					value=getValueFromBpcsDoc(fld.eS());
				}
			}
			// zeroPad takes precedence over blankPad when both are set.
			if(pad !=null){
				value = addLeading0(value, len);	
			}else if(blkPad !=null){
				value = addBlanks(value, len);
			}
			buf.append(value);
		     
		}
		nc.release();
		Log.addLog(309, buf.toString(),"ExpressionEvaluator:getConcatenatedValue");
		return buf.toString();
	}

	/**
	 * Left-pads with zeros up to len, e.g. "42" with length 5 gives "00042". Longer values are
	 * returned unchanged, never cut. A null value gives "", and a null len leaves the value as is.
	 */
	public String addLeading0(String value, Nug len){

		if(value!=null){
			StringBuffer buf = new StringBuffer();
			int l = value.length();
			int width =0;
			if(len!=null){
				width = len.eI();
			}
			if(l < width){
				for(int i=0;i<width-l;i++){
					buf.append("0");
				}
				buf.append(value);
			}else{
				buf.append(value);
			}
		     return buf.toString();
		}else
			return "";
	}
	
	/**
	 * Right-pads with blanks up to len, e.g. "ab" with length 4 gives "ab  ". value must not be
	 * null; nothing is truncated.
	 */
	public String addBlanks(String value, Nug len){
		
		int t=0;
		int l = value.length();
		int width =0;
		if(len!=null){
			width = len.eI();
		}
		StringBuffer buf = new StringBuffer();
		for(t=0; t<l; t++){
			buf.append(value.charAt(t));
		}
		for(; t<width; t++){
			buf.append(" ");
		}

	     return buf.toString();
	}

	/**
	 * start and end keep their previous values when a child has neither start nor startPosition.
	 * Only the value computed for the last child is returned.
	 */
	public String getSubstringValue(Nug ce, Nug result, Nug inbound) {
		Nug n = null;
		int start = 0;
		int end = 0;
		String s=null;
		Nug xpath = null;
		String value = "";

		NugCur nc = NugCur.getInst(ce);

		while ((n = nc.getNext()) != null){
			if(n.getIA(lstart) != null){
				start =n.getIA(lstart).eI();
				end = n.getIA(lend).eI();
				
			}else if (n.getIA(lstartPosition)!=null){
				start =n.getIA(lstartPosition).eI();
				end = n.getIA(lnumberOfCharacters).eI();
				// numberOfCharacters becomes an end offset by subtracting one, e.g. startPosition
				// 2 with 3 characters gives start 2, end 2; zero stays zero.
				if(end >0)
					end--;
			}
			
			xpath = n.getIA(lXPATH);
			s = xpath.eS();
			Nug parentS = n.getIA(lparentSearch);
			int k = s.indexOf('@');
			if (k != -1 && parentS != null)
				value = getNodeFromAttribute(s, inbound, parentS);
			else if (xpath != null) {
				// With parentSearch and no '@', every occurrence is rewritten in place in inbound.
				// The marker returned here makes the trimming step below skip the value.
				if (parentS != null)
				{
					substringAllOccurrences(parentS, n, inbound, result, start, end);
					value = "LXA_ALL_OCCUR";
				}
				else 
					value = getValueFromMsg(":var_"+s,result,inbound);
			}else if(n.getIA(lfield)!=null){
				value = getValueFromMsg(":db_"+s,result,inbound);
			}
			if(value!=null && !value.equalsIgnoreCase("LXA_ALL_OCCUR")){
				// A value shorter than start becomes a single blank. An end past the value's
				// length is only logged, and the value is kept whole.
				if(value.length() < start)
					value = " ";
				else if(end <= value.length() ){
					value = SoaWidget.getSubstringValue(start, end,value);
				}else{
					Log.addLog(308, value+"end greater than value length", null, ce,"ExpressionEvaluator:getSubstringValue");
				}
			}
		}
		nc.release();
		
		Log.addLog(308, value, null, ce,"ExpressionEvaluator:getSubstringValue");
		return value;
	}

	/**
	 * For each node whose label is the parent label, follows the dot-separated xpath down one
	 * child per segment, skipping a segment equal to the parent label, and replaces that node's
	 * text with its substring.
	 */
	public void substringAllOccurrences(Nug parent, Nug xpath, Nug inbound, Nug result, int start, int end)
	{
		NugCur in = NugCur.getInst(inbound);
		Nug parentL = Lug.really(parent.eS());
		Nug cur = null;
		Nug nxt = null;
		Nug xp = xpath.getIA(lXPATH);
		String s = null;

		while ((nxt = in.getNext())!= null)
		{
			// Labels are compared with ==, so the path segments are looked up through Lug.really
			// in the same way as the parent label.
			if (nxt.eLabel() == parentL)
			{
				StringTokenizer t = new StringTokenizer(xp.eS(),".");
				cur = nxt;
				while(t.hasMoreTokens())
				{
					Nug l = Lug.really(t.nextToken());
					if (parentL != l)
						cur = findMyChild(cur,l);
				} 
				if(cur != null)
				{
					s = SoaWidget.getSubstringValue(start, end,cur.eS());
					cur.aS(s);
				}
			}
		} 
		in.release();
	}

	/**
	 * Returns the first direct child with the given label, or null when there is none, because the
	 * cursor then ends on null.
	 */
	public Nug findMyChild(Nug parent, Nug child)
	{
		NugCur nc = NugCur.getInst(parent);
		Nug n = null;
		boolean found = false;

		while(!found && (n = nc.getNext())!= null)
		{
			if (n.eLabel() == child)
			{found = true;
			} } nc.release();
		return n;
	} 

	/**
	 * numconcat and numsubstring count how deeply concat and substring calls are nested. At each
	 * ')' the running op1 becomes the value while a call is still open.
	 */
	public String getCalculatedValue(Nug result, Nug inbound) {
		String operator = null;
		String operation = null;
		String op1 = null;

		String op2 = null;
		boolean op = false;

		boolean isconcat = false;
		boolean issubstring = false;
		String classType = "none";
		
		int numsubstring = 0;
		int numconcat = 0;

		String token = null;
		Object item = null;
		String value = null;
		while (!expressionStack.isEmpty()) {
			item = expressionStack.pop();
			if (item instanceof Character) {
				token = String.valueOf(((Character)item).charValue());
			} else if (item instanceof String) {
				token = (String)item;
			}

			if (token.charAt(0) == OPEN_PAREN) {
			} else if (token.charAt(0) == CLOSE_PAREN) {
				if(op1!=null && numsubstring >0 && classType.equalsIgnoreCase("substring")){
					value = op1;}
				else if(op1!=null && numconcat >0 && classType.equalsIgnoreCase("concat"))
					value = op1;
				if(op1!=null && issubstring && numsubstring==0 && classType.equalsIgnoreCase("substring"))
					op1 = null;
				else if(op1!=null && isconcat && numconcat==0 && classType.equalsIgnoreCase("concat"))
					op1 = null;
				else{
					if(classType.equalsIgnoreCase("substring"))
						numsubstring--;
					else if(classType.equalsIgnoreCase("concat"))
						numconcat--;
				}
				op2 = null;
			} else if (isOperation(token)) {
				operation = token;
				operator = null;
			} else if(isClass(token)){
				if(token.equalsIgnoreCase("concat")){
					numconcat++;
					isconcat = true;
					classType = "concat";
				}
				else if(token.equalsIgnoreCase("substring")){
					numsubstring++;
					issubstring = true;
					classType = "substring";
				}
			} else if (isOperator(token)) {
				operator = token;
				operation = null;
			} else {
				if((isconcat || issubstring)&&(op1==null)){
					op1 = getValueFromMsg(isconcat,issubstring,token,result,inbound);
				}else if (op1 == null) {
					op1 = getValueFromMsg(token,result,inbound);
				}else if(!isconcat && !issubstring){
					op2 = getValueFromMsg(token, result,inbound);
				}else{
					op2 = getValueFromMsg(isconcat,issubstring,token,result,inbound);
				}

			}
			// Folds left: the result replaces op1, so "a+b+c" is computed as (a+b)+c.
			if (op1 != null && op2 != null) {
				if (operation != null) {
					op1 = calculateValue(op1, op2, operation);
				} 
			}
			
		}

		if (op1 != null)
			value = op1;
		return value;
	} 
	public Nug calculateArithmeticExpression(Vector v) {
		int i;
		StringBuffer exp = new StringBuffer();
		for (i = 0; i < v.size(); i++)
		{
			exp.append(v.get(i));
		}

		Log.addLog(303, exp.toString(),"ExpressionEvaluator:calculateArithmeticExpression");
		setExpression(exp.toString());
		createStack();
		return processArithmeticStack();  
	}
	/**
	 * Elements are joined with no separator, e.g. ["a", "=", "1"] becomes "a=1", before they are
	 * tokenised.
	 */
	public boolean calculateExpression( Vector v){
		int i;
		StringBuffer exp = new StringBuffer();
		for (i = 0; i < v.size(); i++)
		{
			exp.append(v.get(i));
		}
		
		currentExpression = null;

		Log.addLog(303, exp.toString(),"ExpressionEvaluator:calculateExpression");
		setExpression(exp.toString());
		createStack();
		return processStack();
	}
	/**
	 * Reduces each parenthesised group to "true", "false" or its value. Operators are copied only
	 * between groups, e.g. "(a=1)&&(b=2)" gives "(", result, ")", "&&", "(", result, ")" for
	 * calculateResult.
	 */
	public boolean processStack(){
		String operator = null;
		String operation = null;
		Object item;
		String op1 = null;
		String preop = "";

		String op2 = null;
		boolean op = false;

		boolean neg = false;
		String token = null;

		Vector expResult = new Vector();

		while (!expressionStack.isEmpty()) {
			item = expressionStack.pop();
			if (item instanceof Character) {
				token = String.valueOf(((Character)item).charValue());
			} else if (item instanceof String) {
				token = (String)item;
			}
			
			if(neg){
				token = "-"+token;
				neg = false;
			}

			// A two-character operator ending in '-', such as "=-" or "--", is cut to its first
			// character, and the next token is negated.
			if(token.length()==2 && token.charAt(1)=='-'){
				token = token.substring(0, 1);
				neg = true;
			}

			if (token.charAt(0) == OPEN_PAREN) {
				preop = "";
				expResult.add("(");
			} else if (token.charAt(0) == CLOSE_PAREN) {
				// preop stops a second consecutive ')' from adding the group's value again.
				if(!preop.equalsIgnoreCase(token)){
					if(operator!=null){
						if(op)
							expResult.add("true");
						else
							expResult.add("false");
					}
					else
						expResult.add(op1);
				}
				preop = token;
				expResult.add(")");
				op1 = null;
				op2 = null;
			} else if (isOperation(token)) {
				operation = token;
				operator = null;
			} else if (isOperator(token)) {
				if(op1==null&&op2==null)
					expResult.add(token);
				operator = token;
				operation = null;
			} else {
				if(op1==null)
					op1=token;
				else
					op2=token;
			} 
			if (op1 != null && op2 != null) {
				if (operation != null) {
					op1 = calculateValue(op1, op2, operation);
				} else if (operator != null) {
					op = calculateBooleanExp(op1, op2, operator);
				}
			}

		} 
		return calculateResult(expResult);
	}
	/**
	 * valueNug holds "EMPTY" until a group's first operand arrives. Later operands in the same
	 * group are folded into it.
	 */
	public Nug processArithmeticStack(){
		String token=null;
		String operation = null;
		Object item=null;
		boolean neg = false;

		Nug valueNug = new Nug("EMPTY",lvalue);

		Vector expResult = new Vector();

		while (!expressionStack.isEmpty()) {
			item = expressionStack.pop();
			if (item instanceof Character) {
				token = String.valueOf(((Character)item).charValue());
			} else if (item instanceof String) {
				token = (String)item;
			}

			if(neg){
				token = "-"+token;
				neg = false;
			}

			if(token.length()==2 && token.charAt(1)=='-'){
				token = token.substring(0, 1);
				neg = true;
			}

			if (token.charAt(0) == OPEN_PAREN) {
				// An operation pending when a new group opens is emitted as its own "(op)" group,
				// so processResult can see it between values.
				if(!expResult.isEmpty()){
					if(operation != null){
						expResult.add("(");
						expResult.add(operation);
						expResult.add(")");
					}
				}
				expResult.add("(");
			} else if (token.charAt(0) == CLOSE_PAREN) {
				expResult.add(valueNug.eS());
				expResult.add(")");
				valueNug.aS("EMPTY");
				operation = null;
			}else if (isOperation(token)) {
				operation = token;
			} else {
				if(valueNug.eS().equalsIgnoreCase("EMPTY")){
					valueNug.aS(token);
				}else if(!valueNug.eS().equalsIgnoreCase("EMPTY") && operation !=null){
					calculateValue(valueNug,token,operation);
					operation = null;
				}
			} 
		}
		return processResult(expResult); 
	} 

	public Nug processResult(Vector expResult){
		char OP = '(';
		char CP = ')';
		char ADD = '+';
		char MINUS = '-';
		char MULT = '*';
		char DIV = '/';
		char NEG = 'N';
		char G = '0';
		char first;
		int cp = 0;
		int op = 0;
		int cnt = getOPCount(expResult);
		String opr = null;
		String itm = null;
		String nxt = null;

		Nug grpN = new Nug("",lvalue);
		Nug valN = null;
		Nug opNug = null;
		Nug copy = null;
		
		boolean group = false;
		
		// b is built only for the log entry at the end.
		StringBuffer b = new StringBuffer();
		for(int k=0;k<expResult.size();k++){
			b.append((String)expResult.get(k));
		}

		for(int i=0;i<expResult.size();i++){
			itm = (String)expResult.get(i);
			if(i+1<expResult.size())
				nxt = (String)expResult.get(i+1);
			first = itm.charAt(0);
			// An item starting with '-' that is not followed by ')' is read as a negative value
			// rather than a minus sign.
			if(itm.charAt(0)=='-' && itm.charAt(1)!=')')
				first = NEG;
			if(first==OP){
				op++;					
			}else if (first==CP){
				cp++;
				if(group && grpN.getHead()!=null && op==cnt){
					if(valN != null){
						if(op!=cnt){
							opNug = new Nug(opr,lvalue);
							valN.insTail(opNug);
						}
						copy = (Nug)valN.clone();
						grpN.insTail(copy);
						valN=null;
						group = false;
					}
				}
				// A ')' directly followed by another ')' marks the end of a group. The next
				// operator or close then copies valN into grpN.
				if(nxt.charAt(0)==CP)
					group = true; 
			}else if((first==ADD) || (first==MINUS) || (first==MULT) || (first==DIV) ){
				opr = itm;
				if(group && valN!=null){
					opNug = new Nug(opr,lvalue);
					valN.insTail(opNug);
					copy = (Nug)valN.clone();
					grpN.insTail(copy);
					valN=null;
					group = false;
				}
			}else{
				if(!itm.equalsIgnoreCase("empty")){
					if(valN==null){
						valN = new Nug(itm,lvalue);
					}else if(opr!=null && op!=cp){
						calculateValue(valN,itm,opr);
					}
				}
			}
		}
		if(grpN.getHead()!=null){
			getGroupValue(grpN);
			grpN.delAll();
			grpN = null;
		}

		Log.addLog(303, b.toString(), null, valN,"ExpressionEvaluator:processResult");
		return valN;  
	}
	//This method is used to evaluate the expression by popping out the operator and operand.
	public boolean calculateExpression(Nug result, Nug inbound) {
		String operator = null;
		String operation = null;
		Object item;
		String op1 = null;
		String preop = "";
		String op2 = null;
		boolean op = false;

		String token = null;

		Vector expResult = new Vector();

		while (!expressionStack.isEmpty()) {
			item = expressionStack.pop();

			if (item instanceof Character) {
				token = String.valueOf(((Character)item).charValue());
			}else if (item instanceof String) {
				token = (String)item;
			}

			if (token.charAt(0) == OPEN_PAREN) {
				preop = "";
				expResult.add("(");
			} else if (token.charAt(0) == CLOSE_PAREN) {
				if(!preop.equalsIgnoreCase(token)){
					if(operator!=null){
						if(op)
							expResult.add("true");
						else
							expResult.add("false");
					}
					else
						expResult.add(op1);
				}
				preop = token;
				expResult.add(")");

				op1 = null;
				op2 = null;

			} else if (isOperation(token)) {
				operation = token;
				operator = null;
			} else if (isOperator(token)) {
				if(op1==null&&op2==null)
					expResult.add(token);
				operator = token;
				operation = null;

			} else if (isVariable(token)) {
				if (op1 == null) {
					op1 = getValueFromBpcsDocMsg(token,result,inbound);
				} else {
					op2 = getValueFromBpcsDocMsg(token,result,inbound);
				}
			} else {
				if(op1==null)
					op1=token;
				else
					op2=token;


			} 

			if (op1 != null && op2 != null) {
				if (operation != null) {
					op1 = calculateValue(op1, op2, operation);
				} else if (operator != null) {
					op = calculateBooleanExp(op1, op2, operator);
				}
			}
		} 
		boolean p = calculateResult(expResult);
		expResult.removeAllElements();
		expResult = null;
		return p;
	}

	
}
