package com.branerix.xmg.runtime;

import bsh.EvalError;
import bsh.Interpreter;
import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import java.util.StringTokenizer;
import java.util.Vector;

public class ExpressionEvaluator {

    public static final Nug lEXPRESSION = Lug.Really("expression");

    public static final Nug lNAME = Lug.Really("name");

    public static final Nug lTYPE = Lug.Really("type");

    public static final Nug lSTATEMENT = Lug.Really("Statement");

    public static final Nug lWORK_ELEMENT = Lug.Really("WorkElement");

    public static final Nug lExecuteMethod = Lug.Really("executeMethod");

    public static final Nug lADD_ELEMENT = Lug.Really("addElement");

    public static final Nug lXPATH = Lug.Really("xpath");

    public static final Nug lBpcsDoc = Lug.Really("BpcsDoc");

    public static final Nug lvariableType = Lug.Really("variableType");

    public static final Nug lvalue = Lug.Really("value");

    public static final Nug lLoopElement = Lug.Really("loopElement");

    private Nug inbM = null;

    private NugCur totalPi = null;

    private String currentExpression = null;

    private SOAPIHandler handler;

    private Nug security = null;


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

    protected boolean processParentExistenceCheck(Nug current, Nug resultSet, Nug inbound,
            String method) {
        Nug loopElement = current.getIA(lLoopElement);
        Nug sql = current.getIA(lEXPRESSION);
        int mutiple = sql.eS().indexOf("&&");
        boolean success = false;

        if (mutiple != -1) {
            return multipleSearch(sql, inbound, method);
        }

        if (hasExpression(sql)) {
            success = doComplexExistenceCheck(sql, current, resultSet, inbound, loopElement);
        } else {
            StringTokenizer st = new StringTokenizer(sql.eS(), "(,.,)");
            Nug n = null;
            String att = null;
            while (st.hasMoreElements()) {
                String el = st.nextToken();
                int in = el.indexOf('@');
                if (in > -1) {
                    att = el.substring(in + 1);
                    el = el.substring(0, in);
                }
                n = fetchElement(inbound, el, att);
                if (n != null) {
                    inbound = n;

                    if (in > -1 && att != null && att.indexOf('=') == -1) {
                        n = n.getIA(Lug.Really(att));
                    }
                }
            }
            if (n != null) {
                if (method.equalsIgnoreCase("isempty"))
                    return false;
                return true;
            }

        }

        return success;
    }

    public boolean multipleSearch(Nug exp, Nug inbound, String method) {
        String sql = exp.eS();

        sql = sql.replaceAll("&&", "&");
        boolean found = true;
        StringTokenizer st = new StringTokenizer(sql, "&");
        while (found && st.hasMoreTokens()) {
            String val = st.nextToken();

            if (val.startsWith("((")) {
                val = val.substring(1);

            }
            if (val.endsWith("))")) {
                val = val.substring(0, val.lastIndexOf(')'));
            }

            found = existance(val, inbound, method);

        }

        return found;

    }

    public boolean existance(String sql, Nug inbound, String method) {

        StringTokenizer st = new StringTokenizer(sql, "(,.,)");
        Nug n = null;
        String att = null;
        while (st.hasMoreElements()) {
            String el = st.nextToken();
            int in = el.indexOf('@');
            if (in > -1) {
                att = el.substring(in + 1);
                el = el.substring(0, in);
            }
            n = fetchElement(inbound, el, att);
            if (n != null) {
                inbound = n;

                if (in > -1 && att != null) {
                    n = n.getIA(Lug.Really(att));
                }
            }
        }
        if (n != null) {
            if (method.equalsIgnoreCase("isempty"))
                return false;
            return true;
        }

        return false;
    }

    public boolean hasExpression(Nug ifExpr) {

        String s = ifExpr.eS();

        if (s.indexOf("==") != -1)
            return true;
        if (s.indexOf("!=") != -1)
            return true;
        if (s.indexOf("<=") != -1)
            return true;
        if (s.indexOf(">=") != -1)
            return true;
        if (s.indexOf("&&") != -1)
            return true;
        if (s.indexOf("||") != -1)
            return true;
        if (s.indexOf(">") != -1)
            return true;
        if (s.indexOf("<") != -1)
            return true;

        return false;
    }

    public boolean doComplexExistenceCheck(Nug ifExp, Nug currentExp, Nug resultSet,
            Nug inbound, Nug loopElement) {
        boolean success = false;

        if (loopElement != null) {
            Nug n = null;

            StringTokenizer st = new StringTokenizer(loopElement.eS(), ".");

            String searchme = "";
            while (st.hasMoreTokens()) {
                String el = st.nextToken();
                searchme = el;
                if (st.hasMoreTokens()) {
                    n = fetchElement(inbound, el, null);
                }
            }

            NugCur nec = NugCur.getInst(n);
            Nug x = null;

            while (!success && (x = nec.getNext()) != null) {
                if (x.eSLabel().equalsIgnoreCase(searchme)) {
                    success = processIfCondition(currentExp, resultSet, x);
                }
            }
            nec.release();
        }
        return success;
    }

    public boolean hasInforNid(Nug currentExpr, Nug inbound) {

        boolean found = false;
        String xpath = currentExpr.getIA(lEXPRESSION).eS();
        StringTokenizer st = new StringTokenizer(xpath, ".");
        String el = null;
        el = st.nextToken();

        return found;
    }

    public boolean isEmpty(Nug current, Nug resultSet, Nug inbound, String method) {
        boolean empty = true;
        if (!method.equalsIgnoreCase("isempty"))
            empty = false;

        NugCur nc = NugCur.getInst(inbound);
        Nug nxt = null;
        Nug sql = current.getIA(lEXPRESSION);
        String mylable = null;

        StringTokenizer t = new StringTokenizer(sql.eS(), "(,.,)");
        if (t.hasMoreTokens()) {
            String s = t.nextToken();

            while ((nxt = nc.getNext()) != null) {
                mylable = nxt.eSLabel();

                if (mylable.equalsIgnoreCase(s) && t.hasMoreTokens()) {
                    s = t.nextToken();
                    nc.setColl(nxt);
                    nc.clear();
                } else if (mylable.equalsIgnoreCase(s) && nxt.getHead() != null) {
                    if (method.equalsIgnoreCase("isempty"))
                        empty = false;
                    else
                        empty = true;
                } else if (mylable.equalsIgnoreCase(s) && (nxt.eS() == null || nxt.eS().trim().length() != 0)) {
                    empty = false;
                }
            }
        }
        nc.release();
        return empty;
    } 

    public void setCount(Nug workElment, Nug inbound) {

        Nug value = workElment.getIA(lvalue);
        String s = value.eS();
        Nug xp = workElment.getIA(lXPATH);
        Nug type = workElment.getIA(lvariableType);
        Nug addto = workElment.getIA(lADD_ELEMENT);

        String lastEl = s.substring(s.lastIndexOf('.') + 1);
        String fstEl = s.substring(0, s.indexOf('.'));
        String val = null;

        NugCur nc = NugCur.getInst(inbound);
        Nug nxt = null;
        Nug inc = null;
        int count = 0;

        while ((inc = nc.getNext()) != null) {
            if (inc.eSLabel().equalsIgnoreCase(fstEl)) {
                StringTokenizer st = new StringTokenizer(s, ".");
                while (st.hasMoreElements()) {
                    val = st.nextToken();

                    if (!val.equalsIgnoreCase(lastEl) && val.equalsIgnoreCase(fstEl)) {
                        nxt = inc;
                    } else if (!val.equalsIgnoreCase(lastEl)) {
                        nxt = nxt.getL(Lug.Really(val));

                    }
                }
                count = 0;
                NugCur nc2 = NugCur.getInst(nxt);
                Nug n = null;
                while ((n = nc2.getNext()) != null) {
                    if (n.eSLabel().equalsIgnoreCase(val)) {
                        count++;
                    }
                }
                String v = String.valueOf(count);
                if (addto != null && xp != null) {
                    addToInbound(xp.eS(), inbound, v);
                }
                nc2.release();
            }
        }
        nc.release();

    }

    public Nug processCalculateEpxression(Nug n, Nug resultSet, Nug inbound,
            Nug value) {

        Vector v = new Vector();

        if (n.eLabel() == ExpressionEvaluator.lWORK_ELEMENT) {
            currentExpression = n.getIA(ExpressionEvaluator.lvalue).eS();
        } else {
            if (n.getIA(ExpressionEvaluator.lEXPRESSION) != null) {
                currentExpression = n.getIA(ExpressionEvaluator.lEXPRESSION).eS();
            }
        }

        setArithmeticList(v, currentExpression);
        setArithVariables(v, resultSet, inbound, value);

        Nug ans = calculateArithmeticExpression(v);

        v.removeAllElements();
        v = null;

        return ans;

    }

    public Nug processWECalculateEpxression(Nug n, Nug resultSet, Nug inbound) {
        currentExpression = n.eS();
        Vector v = new Vector();
        setArithmeticList(v, currentExpression);
        setArithVariables(v, resultSet, inbound, null);
        return calculateArithmeticExpression(v);

    }

    protected boolean processIfCondition(Nug n, Nug resultSet, Nug inbound) {
        Nug count = n.getIA(lExecuteMethod);
        Vector v = new Vector();

        if (n.getIA(lEXPRESSION) != null)
            currentExpression = n.getIA(lEXPRESSION).eS().trim();

        setList(v, currentExpression);
        setVariables1(v, resultSet, inbound, count);

        boolean pass = false;

        Log.addLog(305, currentExpression, null, n, "ExpressionEvaluator:processIfCondition");

        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < v.size(); i++) {
           
            buf.append((String) v.get(i));
        }

        pass = executeCondition(buf.toString());

        Log.addLog(305, buf.toString() + ":" + pass, null, null, "ExpressionEvaluator:processIfCondition");

        v.clear();
        v.removeAllElements();
        v = null;

        return pass;
    }

    public boolean validateExpression(String expr, String transString) {

        StringBuffer b = new StringBuffer();
        String s = "(String)";
        int k = transString.indexOf(s);
        int i = 0;

        if (k > -1) {

            String myexpr = expr;

            myexpr = removeBLANK(expr);
            for (; i < k; i++) {
                b.append(transString.charAt(i));
            }

            String p = transString.substring(k + s.length() - 1);

            while (k != -1) {
                int t = p.indexOf("\"");
                k = p.indexOf(s);
                for (int l = t; l < k; l++) {
                    if (p.charAt(l) != '\"')
                        b.append(p.charAt(l));
                }
                if (k != -1) {
                    p = p.substring(k + s.length() - 1);
                } else {
                    int y = p.length();
                    for (i = t; i < y; i++) {
                        if (p.charAt(i) != '\"')
                            b.append(p.charAt(i));
                    }
                }
            }

            if (b.toString().equalsIgnoreCase(myexpr)) {

                return false;
            }
        }

        return true;
    }

    public String removeBLANK(String exp) {
        StringBuffer s = new StringBuffer();
        String BLANK = "BLANK";
        int k = exp.indexOf(BLANK);

        if (k != -1) {
            String p = exp.substring(0, k);
            String r = exp.substring(k + BLANK.length());

            while (k != -1) {
                int max = k - 1;
                for (int i = 0; i < k; i++) {
                    if ((i == max) && p.charAt(i) != '*') {
                        s.append(p.charAt(i));
                    } else {
                        if (i < max) {
                            s.append(p.charAt(i));
                        }
                    }
                }

                s.append("  ");
                k = r.indexOf(BLANK);

                if (k == -1) {

                    s.append(r);
                } else {
                    p = r.substring(0, k);
                    r = r.substring(k + BLANK.length());
                }
            }
            return s.toString();
        }
        return exp;
    }

    public boolean executeCondition(String statement) {

        Log.addLog(305, statement, null, null, "ExpressionEvaluator:exectueCondtionstatement");

        if (statement.length() > 0) {

            Interpreter intrp = new Interpreter();

            try {
                String statement2 = validateIntStatement(statement);
                Object obj = intrp.eval(statement2);
                Boolean b = (Boolean) obj;
                boolean pass = b.booleanValue();
                return pass;
            } catch (EvalError e) {
                Log.addLog(305, statement, null, null, "ExpressionEvaluator:invalidbooleanexpression");
                return false;
            }
        }

        return false;
    }

    protected String validateIntStatement(String condStm) {
        StringBuffer buf = new StringBuffer();

        int len = condStm.length();
        for (int i = 0; i < len; i++) {
            if (condStm.charAt(i) != '\\' && condStm.charAt(i) != '\n' && condStm.charAt(i) != '\t'
                    && condStm.charAt(i) != '\r') {
                buf.append(condStm.charAt(i));
            }
        }
        return buf.toString();
    }

    protected boolean convertToDecimal(String statement) {
        int c = 0;
        boolean end = false;
        StringBuffer buf = new StringBuffer();

        for (int i = 0; !end && i < statement.length(); i++) {
            char cs = statement.charAt(i);
            if (!Character.isDigit(cs) && cs != '(') {
                end = true;
                c = i;
            } else {
                buf.append(statement.charAt(i));
            }
        }

        buf.append(".0");
        end = false;
        for (int i = c; !end && i < statement.length(); i++) {

            if (statement.charAt(i) != ')' ) {
                buf.append(statement.charAt(i));
            } else {
                buf.append(".0)");
                end = true;
            }
        }

      
        return executeCondition(buf.toString());

    }

    protected void setArithVariables(Vector v, Nug resultsSet, Nug inbound, Nug value) {
        for (int i = 0; i < v.size(); i++) {
            String s = (String) v.get(i);
            char c = s.charAt(0);
            String val = "";
            if (c == ':') {
                val = getValueFromMsg(s, resultsSet, inbound);
                if (val == null && value != null) {
                    if (value.getL(ExpressionEvaluator.lBpcsDoc) != null) {
                        val = getValueFromMsg(s.trim(), value, inbound);
                    }
                }
                if (val != null && val.trim().length() == 0)
                    val = " ";

                v.set(i, val);
            }
        }
    }

    protected void setVariables(Vector v, Nug resultsSet, Nug inbound, Nug count) {
        boolean isTrueCount = count != null && count.eS().equalsIgnoreCase("count");
        boolean isCount = false;

        for (int i = 0; i < v.size(); i++) {
            String s = (String) v.get(i);
            String val = "";
            if (!isTrueCount) {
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
                val = getValueFromMsg(s, resultsSet, inbound);
                if (val != null) {
                    if (val.trim().length() == 0)
                        val = " ";
                    v.set(i, val);
                } else if (isCount && !areDigits(s)) {
                    v.set(i, "0");
                } else {
                    v.set(i, s);
                }
            }
        }
    }

    protected void setVariables1(Vector v, Nug resultsSet, Nug inbound, Nug count) {
        boolean isTrueCount = count != null && count.eS().equalsIgnoreCase("count");
        boolean isCount = false;
        int left = 0;
        int right = 0;
        boolean switchme = false;

        for (int i = 0; i < v.size(); i++) {
            String s = (String) v.get(i);
            String val = "";
            if (!isTrueCount) {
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
                val = getValueFromMsg(s, resultsSet, inbound);
                if (val != null) {
                    if (val.trim().length() == 0) {
                        val = "(String)\" \"";
                    } else {
                        if (areDigits(val) && val.length() > 8) {
                            val = val + ".0";
                        }
                        if (!isDecimal(val)) {
                            if (val != null && val.trim().length() == 0) {
                                val = "0";
                            } else if (areDigits(val)) {
                                // strip leading zeros
                                boolean done = false;
                                int ii;
                                for (ii = 0; !done && ii < val.length(); ii++) {
                                    if (val.charAt(ii) != '0') {
                                        done = true;
                                    }
                                }
                                val = val.substring(ii - 1);
                            } else {
                                if (val.equalsIgnoreCase("blank") || val.equalsIgnoreCase("*blank")) {
                                    val = " ";
                                }
                                val = clenseValue(val);
                                if (!val.equals(" ")) {
                                    val = val.toLowerCase();
                                }
                                val = "(String)\"" + val + "\"";
                            }
                        }
                    }
                    v.set(i, val);
                } else if (isCount && !areDigits(s)) {
                    v.set(i, "0");
                } else {
                    if (!s.equalsIgnoreCase("blank") && !s.equalsIgnoreCase("*blank")) {
                        if (!isDecimal(s)) {
                            if (!areDigits(s)) {
                                s = "(String)\"" + s.toLowerCase() + "\"";
                            } else if (val != null && val.trim().length() > 0) {
                                int ii = 0;
                                boolean done = false;
                                for (; !done && val != null && ii < val.length(); ii++) {
                                    if (val.charAt(ii) != '0') {
                                        done = true;
                                    }
                                }
                                val = val.substring(ii - 1);
                            } else if (val != null && val.trim().length() == 0) {
                                val = "0";
                            } else if (areDigits(s) && s.length() > 8) {
                                s = s + ".0";
                            }
                        }
                    } else {
                        s = "(String)\" \" ";
                    }
                    v.set(i, s);
                }

                // if one side of a comparison is a string, quote the other side as well
                if (switchme) {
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
            } else if (s.charAt(0) != '(' && s.charAt(0) != ')') {
                if (!switchme) {
                    left = i - 1;
                    switchme = true;
                } else {
                    right = i + 1;
                }
            }
        }
    }

    public String clenseValue(String val) {
        int i = val.indexOf("\"");
        StringBuffer buf = new StringBuffer();

        if (i != -1) {
            for (int k = 0; k < val.length(); k++) {
                if (val.charAt(k) != '\"')
                    buf.append(val.charAt(k));
            }
            return buf.toString();
        }
        return val;
    }

    protected boolean operator(char exp) {
        if (exp == ')')
            return true;
        else if (exp == '=')
            return true;
        else if (exp == '<')
            return true;
        else if (exp == '>')
            return true;
        else if (exp == '&')
            return true;
        else if (exp == '!')
            return true;
        return false;
    }

    protected Nug executeInstruction(String name) {
        Nug n = fetchInstruction(name, 5);
        if (n != null) {
            return executeStatement(n);
        }
        return null;
    }

    public Nug getNamespace() {
        Nug x = null;

        boolean done = false;
        totalPi.clear();
        while (!done && (x = totalPi.getNext()) != null) {
            if (x.eLabel().eS().equalsIgnoreCase("NamespaceDefinition")) {
                done = true;
            }
        }
        totalPi.clear();
        return x;
    }

    public Nug fetchInstruction(String name, int numTries) {

        MsgXCtrl msgX = FactMsgX.getFactMsgXInst();

        msgX.init(null, null, null, null, false, null);
        msgX.setSecStuff(security);

        Nug ni = null;
        totalPi.clear();
        boolean found = false;
        Nug res = null;
        int tryme = 0;

        while (!found && (ni = totalPi.getNext()) != null) {
            Nug nn = ni.getIA(lNAME);
            tryme++;
            if (nn != null && nn.eS().trim().equalsIgnoreCase(name.trim())) {
                found = true;
                res = ni;
            }
        }

        msgX.release();
        msgX = null;
        if (!found && numTries != 0) {
            numTries--;
            res = fetchInstruction(name, numTries);
        } else if (!found) {
            Log.addLog(348, name, "ExpressionEvaluator:fetchInstruction:namenotfound");
        }

        return res;
    }

    public Nug fetchInstruction(String name, NugCur pi) {
        Nug x = null;
        pi.clear();
        while (name != null && (x = pi.getNext()) != null) {
            if (x.getIA(lNAME) != null && x.getIA(lNAME).eS().equalsIgnoreCase(name.trim())) {
                return x;
            }
        }
        pi.clear();
        return x;
    }

    protected Nug executeStatement(Nug n) {
        Nug result = null;

        if (n != null && n.getIA(lTYPE) != null && n.getIA(lTYPE).eS().equalsIgnoreCase("SQL")) {
            if (n.getL(lSTATEMENT) != null) {
                String sql = n.getL(lSTATEMENT).eS();
                result = handler.execSQLStatement(sql);
                if (result == null) {
                    result = new Nug("1", Lug.Really("ItemType"));
                }
            }
        } else if (n.getIA(lTYPE) != null && n.getIA(lTYPE).eS().equalsIgnoreCase("SNAPI")) {
            Nug retEnv = new Nug();
            handler.routeMsg(inbM, n, retEnv);
        }

        return result;
    }
}
