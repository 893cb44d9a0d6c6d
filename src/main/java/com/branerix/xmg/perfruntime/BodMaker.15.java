package com.branerix.xmg.perfruntime;

import bsh.EvalError;
import bsh.Interpreter;
import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import com.branerix.xmg.runtime.BpcsDoc;
import com.branerix.xmg.runtime.FactBug;
import com.branerix.xmg.runtime.MsgXCtrl;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.StringTokenizer;
import java.util.Vector;

public class BodMaker extends BpcsDoc {

    // labels used throughout the class
	public static final Nug ltype = Lug.Really("type");
	public static final Nug lExecuteInstruction = Lug.Really("ExecuteInstruction");
	public static final Nug lStatement = Lug.Really("Statement");
	public static final Nug lsql = Lug.Really("sql");
	public static final Nug lsrid = Lug.Really("srid");
	public static final Nug lxpath = Lug.Really("xpath");
	public static final Nug lRepeatingChildren = Lug.Really("RepeatingChildren");
	public static final Nug lNormalAttribute = Lug.Really("NormalAttribute");
	public static final Nug lAttribute = Lug.Really("Attribute");
	public static final Nug lCondition = Lug.Really("Condition");
	public static final Nug lexecuteMethod = Lug.Really("executeMethod");
	public static final Nug lexpression = Lug.Really("expression");
	public static final Nug lWorkElement = Lug.Really("WorkElement");
	public static final Nug lvalue = Lug.Really("value");
	public static final Nug lSqlDefinition = Lug.Really("SqlDefinition");
	public static final Nug lSQLFailure = Lug.Really("SQLFailure");
	public static final Nug lSQLSuccess = Lug.Really("SQLSuccess");
	public static final Nug lmethod = Lug.Really("method");
	public static final Nug lConditionedMappings = Lug.Really("ConditionedMappings");
	public static final Nug lEnvelope = Lug.Really("Envelope");
	public static final Nug lwidget = Lug.Really("widget");
	public static final Nug lBpcsDoc = Lug.Really("BpcsDoc");
    public static final Nug lCollection = Lug.Really("Collection");
	public static final Nug lInboundPath = Lug.Really("InboundPath");
	public static final Nug linboundPath = Lug.Really("inboundPath");

    private NugCur rootC = null;
    private MsgXCtrl rsMsgx = null;
    private Expression expC = new Expression();

    // The following is used to abort BizInt
    private static boolean EXIT_PI = false;
    
    boolean processingHeader = false;
    
    Interpreter intrp;

    FactBug bug = null;


    public boolean isSimpleElement(Nug element) {
        if((element.getIA(lwidget) != null) && (element.getIA(lwidget).eS().equalsIgnoreCase("DateTime"))) return false;
    	if(element.getIA(lsrid).eBoo()) return false;
        NugCur nc = NugCur.getInst(element);
        Nug nxt = nc.getNext();
        boolean done = false;
        boolean simple = true;
        if(nxt == null) return true; // has only attributes
        do{
            if(nxt.eLabel() == lNormalAttribute) {
                if (nxt.getL(lCondition) != null)  simple = false; // Conditioned Mappings
                else {
                    if(nxt.getL(lAttribute).getL(lCondition) != null) simple = false;
                    else if(!checkAttribute(nxt)) simple = false;
                    else simple = true;
                }
            }
            else if ((nxt.eLabel() == lWorkElement) && (nxt.getIA(ltype) != null) && 
                    ((nxt.getIA(ltype).eS().equalsIgnoreCase("Arithmeticexpression")) || (nxt.getIA(ltype).eS().equalsIgnoreCase("OUTBOUND")) || (nxt.getIA(ltype).eS().equalsIgnoreCase("INBOUND"))))
                    simple = false;
            else if ((nxt.eLabel() == lWorkElement) && (nxt.getIA(lmethod) != null) && 
                    (nxt.getIA(lmethod).eS().equals("InsertNonExistingXpathElement"))) simple = false;
            else if (nxt.eLabel() == lCondition) {
                if(nxt.getIA(lexpression) != null && nxt.getIA(lexpression).eS().indexOf("@") != -1) simple = false; // has absolute
                else if(!nxt.getIA(lexecuteMethod).eS().equals("none") && !nxt.getIA(lexecuteMethod).eS().equals("Count")) simple = false;
                else simple = checkCondition(nxt);
            }
            else if(nxt.eLabel() == lSqlDefinition) simple = false;
            else if(nxt.eLabel() == lRepeatingChildren) simple = false;
            else if(nxt.eLabel() == lInboundPath) simple = false;
            else if(nxt.eLabel() == lExecuteInstruction) simple = false;
            nxt = nc.getNext();
            if(nxt == null) done = true;
            if(!simple) done = true;
        } while (!done);
        nc.release();
        return simple;
    }
    public boolean checkAttribute(Nug natt) {
        NugCur nc = NugCur.getInst(natt);
        Nug n = null;
        boolean simple = true;
        while((n = nc.getNext()) != null) {
        	if(n.getIA(linboundPath) != null) simple = false;
        	else if((n.getIA(lexpression) != null) && (n.getIA(lexpression).eS().indexOf("@") != -1)) simple = false;
        	else if(n.getIA(lCondition) != null) simple = false;
        	else if(n.getL(lCondition) != null) simple = false;
        }
        nc.release();
        return simple;
    }
    public boolean checkCondition(Nug nxt) {
        NugCur nc = NugCur.getInst(nxt);
        Nug n = null;
        boolean simple = true;
        while(simple && (n = nc.getNext()) != null) {
        	if ((n.eLabel() == lWorkElement) && (n.getIA(ltype) != null) && ((n.getIA(ltype).eS().equalsIgnoreCase("ArithmeticExpression")) || (n.getIA(ltype).eS().equalsIgnoreCase("OUTBOUND")) || (n.getIA(ltype).eS().equalsIgnoreCase("INBOUND"))))
        		simple = false;
            else if ((n.eLabel() == lWorkElement) && (n.getIA(lmethod) != null) && 
            		(n.getIA(lmethod).eS().equals("InsertNonExistingXpathElement"))) simple = false;
        	else if(n.eLabel() == lSqlDefinition) simple = false;
        	else if (n.eLabel() == lCondition) simple = checkCondition(n);
        	else if(n.eLabel() == lConditionedMappings) simple = false;
        	else if(n.eLabel() == lExecuteInstruction) simple = false;
        }
        nc.release();
        return simple;
    }
    
    public synchronized Nug addToResultSet(Nug results, Nug resultSets) {
        NugCur nc = null;
        if(resultSets.eLabel() == lEnvelope) nc = NugCur.getInst(resultSets.getHead());
        else nc = NugCur.getInst(resultSets);
        Nug nxt =  null;
        Nug match = null;
        boolean found = false;
        while(!found && (nxt = nc.getNext()) != null) {
            match = fetchFromResult(nxt, results);
            if(match != null) {
                NugCur nc2 = NugCur.getInst(match);
                Nug n =  null;
                found = true;
                while ((n = nc2.getNext()) != null) {
                    if(nxt.getL(n.eLabel()) == null)
                    	nxt.insTail(n);
                    else nxt.getL(n.eLabel()).aS(n.eS());
                }
                nc2.release();
            }
        }
        match = null;
        nc.release();
        if(!found) {
            if(resultSets.eLabel() == lEnvelope) resultSets.getHead().insTail(results.getHead());
            else resultSets.insTail(results.getHead());
        }
        return resultSets;
    }
    public Nug fetchFromResult(Nug nxt, Nug results) {
        NugCur nc2 = NugCur.getInst(results);
        Nug n =  null;
        boolean found = false;
        while(!found && (n = nc2.getNext()) != null) {
            if(nxt.eLabel() == n.eLabel()) found = true;
        }
        nc2.release();
        return n;
    }
    public boolean executeExpression(Nug parent, String exp, String method, Nug results, Nug resultSets, Nug inbound) {
        if(EXIT_PI) return false;
    	if(expC == null) return false;
        Vector v = new Vector();
        expC.setList(v, exp);
        if(rootC != null) expC.setVariables1(parent, v, results, resultSets, inbound, method, rootC.getColl());
        else expC.setVariables1(parent, v, results, resultSets, inbound, method, null);
        StringBuffer buf = new StringBuffer();
        for(int i = 0; i < v.size(); i++) { // build up condition string
            buf.append( (String)v.get(i) );
        }
        v.clear();
        v = null;
        boolean pass = executeCondition(buf.toString());
		if(pass) Log.addLog(322, "true", buf.toString());
		else Log.addLog(322, "false", buf.toString());
        return pass;
    }

    public boolean executeCondition(String statement) {
		Log.addLog(305, statement, null, null, "ExpressionEvaluator:exectueCondtionstatement");
        if(statement.length() > 0) {
            try{
                String statement2 = validateIntStatement(statement);
                Object obj = intrp.eval(statement2);
                Boolean b = (Boolean) obj;
                boolean pass = b.booleanValue();
                return pass;
            }
            catch(EvalError e) {
		       Log.addLog(305, statement, null, null, "ExpressionEvaluator:invalidbooleanexpression");
                return false;
            }
        } else return false;
       
    }
    // strips backslashes before the statement is evaluated
    protected String validateIntStatement(String condStm){
        StringBuffer buf = new StringBuffer();
        int len = condStm.length();
        for(int i = 0; i < len; i++){
            if(condStm.charAt(i) != '\\'){
                buf.append(condStm.charAt(i));
            }
        }
        return buf.toString();
    }

    public synchronized Nug executeLineChildSqlDefinitionSave(Nug parent, Nug sqlDef, Nug child, Nug results, Nug resultSets, Nug inbound,
    		Nug value, Nug element, Nug norows, Nug passN, Nug lines) {
    	Nug xpath = element.getIA(lxpath);
        NugCur nc = NugCur.getInst(sqlDef);
        Nug next = null;
        Nug temp = null;
        while((next = nc.getNext()) !=null) {
            if(next.eLabel() == lStatement) {
                Nug sqln = next.getIA(lsql);
                String sql = null;
                if(sqln != null) sql = sqln.eS();
                else sql = next.eS();
                Nug sqlF = next.getL(lSQLFailure);
                Nug sqlS = next.getL(lSQLSuccess);
                Nug cond = next.getL(lCondition);
                Nug we = next.getL(lWorkElement);
                String subSql = expC.fetchSubstitutedData (sql, results, resultSets, inbound);
                String up = subSql.toUpperCase();
                int where = up.indexOf(" WHERE");
                String from = expC.getFrom(sql);
                Nug lFrom = Lug.really(from);
                boolean valid = true;
                if(where != -1) valid = IsWherevalid(up, null, resultSets, sql, sqlF, lFrom);
                up = null;
                if(!valid) continue;
                Nug execmsg = new Nug("execute", lBpcsDoc);
                Nug statment = new Nug(subSql,  lStatement);
                Nug collection = new Nug("1",  lCollection);
                execmsg.insTail(statment);
                execmsg.insTail(collection);
                MsgXCtrl rsMsgx = addToList();
                Nug ret = new Nug();
                rsMsgx.getBpcsDoc().routeMsg(execmsg, lExecute, ret);

                if(ret != null) {
                    temp = null;
                    boolean done = false;
                    int cnt = 0;
                    temp = moreRows(rsMsgx, lFrom);
                    do {
                    	if(temp.getHead() == null) done = true;
                        if((cnt == 0) && done) { // no rows - add default row
                            temp = makeNoRows(temp, sql, sqlF); // make a row out of SQLFailure Attributes
                            norows.aBoo(true);
                            if((!processingHeader) && (results != null)) results = addToResultSet(temp, results); 
            				else resultSets = addToResultSet(temp, resultSets);
                            if(cond != null) 
                            {
                            	if(xpath != null)
                            	{
	                        		if(passN.getL(lxpath) == null) passN.insTail(xpath);
	                        		else passN.getL(lxpath).aS(xpath.eS());
                            	}
                            	child = doMyCondition(parent, element, next, cond, child, results, resultSets, inbound, passN, lines);
            				}
                            if(passN.getL(lxpath) != null) passN.delL(lxpath);
                        } else {
                            temp = addSuccess(sqlS, temp);// throw SQLSuccess nodes into ExecRow
                            Nug env = new Nug("rows",  lFrom);
                            env.insTail(temp);
                            if((!processingHeader) && (results != null)) results = addToResultSet(env, results); 
            				else resultSets = addToResultSet(env, resultSets);
                            if(cond != null) {
                            	child = doMyCondition(parent, element, next, cond, child, results, resultSets, inbound, passN, lines);
            				}
                            if(we != null) {
                                child = processMe(parent, element, child, next, results, resultSets, inbound, passN, lines);
                            }
                            env.delAll();
                            env = null;
                            rsMsgx = getLastMsgX();
                            temp = moreRows(rsMsgx, lFrom);
                            if((temp== null) || (temp.getHead() == null)) {
                            	done = true;
                            }
                        }
                        cnt++;
                    } while(!done);
                }
            	removeLast();
            }
        }
        if(element != null) xpath = element.getIA(lxpath);
        if(passN.getL(lxpath) != null) passN.delL(lxpath);
        xpath = null;
        nc.release();
        return child;               
    }


    public synchronized Nug executeSimpleSqlDefinition(Nug sqlDef, Nug child, Nug results, Nug resultSets, Nug inbound,
    		Nug element, Nug passN, Nug lines) {
        NugCur nc = NugCur.getInst(sqlDef);
        Nug next = null;
        Nug temp = null;
        while((next = nc.getNext()) !=null) {
            if(next.eLabel() == lStatement) {
                Nug sqln = next.getIA(lsql);
                String sql = null;
                if(sqln != null) sql = sqln.eS();
                else sql = next.eS();
                Nug sqlF = next.getL(lSQLFailure);
                Nug sqlS = next.getL(lSQLSuccess);
                Nug cond = next.getL(lCondition);
                Nug we = next.getL(lWorkElement);
                String subSql = expC.fetchSubstitutedData (sql, results, resultSets, inbound);
                String up = subSql.toUpperCase();
                int where = up.indexOf(" WHERE");
                String from = expC.getFrom(sql);
                Nug lFrom = Lug.really(from);
                boolean valid = true;
                if(where != -1) valid = IsWherevalid(up, null, resultSets, sql, sqlF, lFrom);
                up = null;
                if(!valid) continue;
                Nug execmsg = new Nug("execute", lBpcsDoc);
                Nug statement = new Nug(subSql,  lStatement);
                Nug collection = new Nug("1",  lCollection);
                execmsg.insTail(statement);
                execmsg.insTail(collection);
                MsgXCtrl rsMsgx = addToList();
                Nug ret = new Nug();
                rsMsgx.getBpcsDoc().routeMsg(execmsg, lExecute, ret);
                if(ret != null) {
                    temp = null;
                    boolean done = false;
                    int cnt = 0;
                    temp = moreRows(rsMsgx, lFrom);
                    do {
                        if(temp.getHead() == null) done = true;
                        if((cnt == 0) && done) { // no rows - add default row
                            temp = makeNoRows(temp, sql, sqlF); // make a row out of SQLFailure Attributes
                            if((!processingHeader) && (results != null)) results = addToResultSet(temp, results); 
            				else resultSets = addToResultSet(temp, resultSets);
                            if(cond != null) {
                                child = processAttCondition(child, next, results, resultSets, inbound, lines);
                            }
                            if(passN.getL(lxpath) != null) passN.delL(lxpath);
                        } else {
                            temp = addSuccess(sqlS, temp);// throw SQLSuccess nodes into ExecRow
                            Nug env = new Nug("rows",  lFrom);
                            env.insTail(temp);
                            if((!processingHeader) && (results != null)) results = addToResultSet(env, results); 
            				else resultSets = addToResultSet(env, resultSets);
                            if(cond != null) {
                                child = processAttCondition(child, next, results, resultSets, inbound, lines);
                            }
                            if(we != null) {
                                child = updateElement(child, next, results, resultSets, inbound, lines);
                            }
                            env.delAll();
                            env = null;
                            rsMsgx = getLastMsgX();
                            temp = moreRows(rsMsgx, lFrom);
                            if((temp== null) || (temp.getHead() == null)) {
                            	done = true;
                            }
                        }
                        cnt++;
                    } while(!done);
                }
                removeLast();
            }
        }
        nc.release();
        return child;               
    }
    
    protected Nug makeExecMsg(String sql) {
        Nug execmsg = new Nug("" , lBpcsDoc);
        Nug statement = new Nug("",  lStatement);
        statement.aS(sql);
        Nug collection = new Nug("1",  lCollection);
        execmsg.aS("execute");
        execmsg.insTail(statement);
        execmsg.insTail(collection);
        return execmsg;
    }
    
    protected Nug updateNoRows(Nug temp, String sql) {
        String lower = sql.toLowerCase();
        String from = getFrom(sql);
        int sel = lower.indexOf("select");
        int frm = lower.indexOf("from");
        int all = lower.indexOf(" * ");
        Nug chld = null;
        chld = new Nug("", Lug.Really(from));
        if((sel == 0) && (frm != -1)) {
            String ss = sql.substring(7, frm);
            int comma = ss.indexOf(',');
            if ((comma == -1) && (isCount(ss))) {
                chld = setCount(chld, ss);
            } else if((all != -1) && (sel < all) && (all < frm)) {
                chld = addAll(chld);
            } else {
                StringTokenizer st = new StringTokenizer(ss,",");
                String t = null;
                int per = -1;
                String lab = null;
                while(st.hasMoreElements()) {
                    t = ((String)st.nextToken()).trim();
                    per = t.indexOf('.');
                    if (isCount(t)) chld = setCount(chld, t);
                    else if(isAs(t)) chld = setAs(chld, t);
                    else if((isSUBS(t))|| (per != -1)) {
                        if ((t.startsWith(from)) && (per != -1)) {
                            lab = t.substring(per + 1);
                            if(!areDigits(lab)) chld.insTail(new Nug(" " , Lug.Really(lab)));
                        }
                    }
                    else {
                        if(!areDigits(t)) chld.insTail(new Nug(" ", Lug.Really(t)));
                    }
                }
            }
        }
        if(chld.getHead() != null) temp.insTail(chld);
        return temp;
    }

    public int getSequence(Nug element) {
        int seq = -1;
        if(element.getL(lNormalAttribute) != null) {
            NugCur nc = NugCur.getInst(element.getL(lNormalAttribute));
            Nug n = null;
            while((n = nc.getNext()) != null) {
                Nug we = n.getL(lWorkElement);
                Nug val;
                if((we != null) && (we.getIA(ltype) != null) && (we.getIA(ltype).eS().equals("Index"))) {
                    val = we.getIA(lvalue);
                    if(val != null) seq = val.eI();
                    else seq = 1;
                }
            }
            nc.release();
        }
        return seq;
    }

    public String getFrom(String sql) {
        String up = sql.toUpperCase();
        StringBuffer frm = new StringBuffer();
        int fi = up.indexOf("FROM ");
        int ws = up.indexOf("WHERE ");
        boolean done = false;
        if(fi < ws) {
            int start = fi +5;
            boolean foundFirst = false; 
            for(int i = start; !done && (i < ws); i++) {
                if(foundFirst && ((sql.charAt(i) == ',') || (sql.charAt(i) == ' '))) done = true;
                else if(sql.charAt(i) != ' ') {
                    if(!foundFirst) foundFirst = true;
                    frm.append(sql.charAt(i));
                }
            }
            return frm.toString();
        } 
        up = null;
        return null;
    }

 
    private boolean areDigits(String op1) {
        boolean dig = true;
        boolean isNeg = false;
        if((op1 == null) || (op1.length() == 0)) isNeg = false;
        else isNeg = ((op1.charAt(0)) == '-') ;
        int i = 0;
        if(isNeg) i = 1;
        for(; i < op1.length(); i++) {
            if(!Character.isDigit(op1.charAt(i))) dig = false;
        }
        return dig;
    }

    // count(*)
    private boolean isCount(String tok) {
        String lower = tok.toLowerCase();
        if(lower.indexOf("count(") != -1) return true;
        else return false;
    }
    private Nug setCount(Nug chld, String sql) {
        String lower = sql.toLowerCase();
        int ind = lower.indexOf("count(");
        String s = sql.substring(ind);
        int asi = lower.indexOf(" as ");
        if(asi != -1) {
            s = sql.substring(asi + 4);
            chld.insTail(new Nug(0, Lug.Really(s.trim())));
        }
        return chld;
    }
    private Nug addAll(Nug child) {
        if(bug != null) {
            try {
                Statement st1 = bug.getConnection().createStatement();
                String sql = "SELECT * FROM " + child.eSLabel();
                ResultSet rs = st1.executeQuery(sql);
                ResultSetMetaData rsMetaData = rs.getMetaData();
                int numberOfColumns = rsMetaData.getColumnCount();
                String col = null;
                int ct = 0;
                for (int i = 1; i <= numberOfColumns; i++) {
                	col = rsMetaData.getColumnName(i);
                	ct = rsMetaData.getColumnType(i);
                	if((ct != Types.DECIMAL)&&(ct != Types.INTEGER)) child.insTail(new Nug(" ",  Lug.Really(col)));
                	else child.insTail(new Nug("0",  Lug.Really(col)));
                }
                rs.close();
                st1.close();
            } catch (Exception e) {
            	Log.addLog(310, child , "AddAll:ExpressionEvaluator");
            }
        }
        return child;
    }
}
