package com.branerix.xmg.perfruntime;

import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import com.branerix.xmg.runtime.BpcsDoc;
import com.branerix.xmg.runtime.MsgXCtrl;
import java.util.StringTokenizer;

public class BodMaker extends BpcsDoc {

    public static final Nug ltype = Lug.Really("type");
    public static final Nug lname = Lug.Really("name");
    public static final Nug lStatement = Lug.Really("Statement");
    public static final Nug lsql = Lug.Really("sql");
    public static final Nug lfield = Lug.Really("field");
    public static final Nug lxpath = Lug.Really("xpath");
    public static final Nug lCondition = Lug.Really("Condition");
    public static final Nug lWorkElement = Lug.Really("WorkElement");
    public static final Nug lvalue = Lug.Really("value");
    public static final Nug lSqlDefinition = Lug.Really("SqlDefinition");
    public static final Nug lSQLFailure = Lug.Really("SQLFailure");
    public static final Nug lSQLSuccess = Lug.Really("SQLSuccess");
    public static final Nug lConcatenation = Lug.Really("Concatenation");
    public static final Nug lmethod = Lug.Really("method");
    public static final Nug lConditionedMappings = Lug.Really("ConditionedMappings");
    public static final Nug lpassSingle = Lug.Really("passSingle");
    public static final Nug lLXGlobal = Lug.Really("LXGlobal");
    public static final Nug lCriteria = Lug.Really("Criteria");
    public static final Nug lEqual = Lug.Really("Equal");
    public static final Nug lBpcsDoc = Lug.Really("BpcsDoc");
    public static final Nug lCollection = Lug.Really("Collection");
    public static final Nug lAccountingEntityID = Lug.Really("AccountingEntityID");
    public static final Nug llocationID = Lug.Really("LocationID");
    public static final Nug lpass = Lug.Really("pass");
    public static final Nug laddElement = Lug.Really("addElement");
    public static String EXECUTE = "Execute";
    private Nug loopTypeInstruction = null;
    private NugCur rootC = null;
    private MsgXCtrl rsMsgx = null;
    private Expression expC = new Expression();
    private BodWorkElement bwe = new BodWorkElement();
    private String noun = null;
    boolean processingHeader = false;

    public String getError(Nug inMsgDet) {
        Nug lErrMsg = Lug.really("ErrMsg");
        NugCur nc = NugCur.getInst(inMsgDet.getL(lError));
        Nug nxt = null;
        String msgId = null;
        String desc = null;
        if (nc.getL(lErrMsgId) != null) {
            msgId = nc.getL(lErrMsgId).eS();
        }
        nc.clear();
        while ((nxt = nc.getNext()) != null) {
            if ((nxt.eLabel() != lMessageId && nxt.eLabel() != lErrMsgId) || msgId != null) {
                if (nxt.eLabel() == lErrMsg && msgId != null && !msgId.equals(nxt.eS())) {
                    desc = nxt.eS();
                } else if (nxt.eLabel() != lMessageId && nxt.eLabel() != lErrMsg) {
                    desc = desc + " " + nxt.eSLabel() + ":" + nxt.eS();
                }
            } else {
                msgId = nxt.eS();
            }
        }
        nc.clear();
        if (msgId != null && msgId.trim().length() > 0) {
            nc.delAll();
            nc.insTail(new Nug(msgId, lMessageId));
            nc.insTail(new Nug(desc, lErrMsg));
        }
        nc.release();
        if (msgId == null || msgId.trim().length() == 0) {
            return null;
        }
        return msgId + ":" + desc;
    }

    public Nug getAccountingEntity(Nug vN, Nug resultSets, Nug inbound) {
        NugCur nc = NugCur.getInst(vN);
        Nug n = null;
        Nug ae = new Nug("", lAccountingEntityID);
        Nug val = null;
        while ((n = nc.getNext()) != null) {
            Nug nme = n.getIA(lname);
            Nug concat = n.getL(lConcatenation);
            if (nme.eS().trim().equalsIgnoreCase("AccountingEntityID")) {

                if (concat != null) {
                    val = bwe.makeConcatenated(concat, n, null, resultSets, inbound);
                    if (val != null) {
                        ae.aS(val.eS());
                    }
                } else if (n.getL(lCondition) != null
                        && n.getL(lCondition).getL(lSqlDefinition) != null) {
                    ae = processAttCondition(ae, n, null, resultSets, inbound, null);
                } else {
                    val = getFieldValue(n, null, resultSets, inbound);
                    if (val != null) {
                        ae.aS(val.eS());
                    }
                }
            }
        }
        nc.release();
        return ae;
    }

    public Nug getLocationId(Nug vN, Nug resultSets, Nug inbound) {
        NugCur nc = NugCur.getInst(vN);
        Nug n = null;
        Nug ae = new Nug("", llocationID);
        while ((n = nc.getNext()) != null) {
            Nug nme = n.getIA(lname);
            Nug concat = n.getL(lConcatenation);
            if (nme.eS().equalsIgnoreCase("locationid")) {

                if (concat != null) {
                    Nug val = bwe.makeConcatenated(concat, n, null, resultSets, inbound);
                    if (val != null) {
                        ae.aS(val.eS());
                    }
                } else if (n.getL(lCondition) != null
                        && n.getL(lCondition).getL(lSqlDefinition) != null) {
                    ae = processAttCondition(ae, n, null, resultSets, inbound, null);
                } else if (n.getL(lCondition) != null) {
                    ae = processAttCondition(ae, n, null, resultSets, inbound, null);
                } else if (nme.eS().trim().equalsIgnoreCase("LocationID")) {
                    Nug val = getFieldValue(n, null, resultSets, inbound);
                    ae.aS(val.eS());
                }
            }
        }
        nc.release();
        return ae;
    }

    public void setSimpleWorkElement(Nug weinst, Nug results, Nug resultSets, Nug inbound) {
        Nug method = weinst.getIA(lmethod);
        Nug value = weinst.getIA(lvalue);
        Nug xpath = weinst.getIA(lxpath);
        Nug adde = weinst.getIA(laddElement);
        Nug type = weinst.getIA(ltype);
        Nug lxp = null;
        Nug val = null;
        if (method != null && method.eS().equals("InsertNonExistingXpathElement") && adde != null && adde.eBoo()) {
            if (type != null && type.eS().equalsIgnoreCase("database")) {
                if (xpath != null) {
                    lxp = Lug.really(xpath.eS());
                }
                int k = value.eS().indexOf("_");
                int j = value.eS().indexOf(".");
                if (k != -1 && j == -1) {
                    String fld = value.eS().substring(k + 1);
                    val = getValueFromResults(resultSets, null, fld);
                    if (val != null) {
                        resultSets.getHead().getL(lLXGlobal).insTail(new Nug(val.eS(), lxp));
                    } else {
                        resultSets.getHead().getL(lLXGlobal).insTail(new Nug(fld, lxp));
                    }
                    Log.addLog(311, resultSets, "BodMaker:simpleWorkElement");
                }
            } else if (type != null && type.eS().equals("constant")) {
                if ((value != null) && (xpath != null)) {
                    updateConstantGlobalData(inbound, resultSets, weinst);
                }
            } else {
                bwe.setWorkElement(null, null, weinst, null, resultSets, inbound);
            }
        }
    }

    public void updateConstantGlobalData(Nug inbound, Nug resultSets,
            Nug wrkEl) {
        Nug value = wrkEl.getIA(lvalue);
        Nug xpath = wrkEl.getIA(lxpath);
        Nug adde = wrkEl.getIA(laddElement);
        Nug type = wrkEl.getIA(ltype);
        Nug lxp = null;
        if (adde != null && adde.eBoo() && xpath != null && type != null && type.eS().equalsIgnoreCase("constant")) {
            int addme = xpath.eS().lastIndexOf('.');
            if (xpath.eS().indexOf("Criteria.Equal") != -1) {
                if (addme != -1) {
                    lxp = Lug.really(xpath.eS().substring(addme + 1));
                    Nug insm = new Nug(value.eS(), lxp);
                    if (inbound.getL(lCriteria).getL(lEqual).getL(lxp) == null) {
                        inbound.getL(lCriteria).getL(lEqual).insTail(insm);
                    } else {
                        inbound.getL(lCriteria).getL(lEqual).getL(lxp).aS(value.eS());
                    }
                    Log.addLog(333, inbound, "BodMaker:updateConstantGlobal");
                }
            } else if (addme == -1) {
                bwe.addValueIntoResults(value, xpath, null, resultSets);
            }
        } else if (xpath != null && xpath.eS().startsWith("LXGlobal")) {
            int las = xpath.eS().lastIndexOf('.');
            int k = value.eS().lastIndexOf(".");
            Nug val = null;
            if (k != -1) {
                val = getValueFromSomewhere(null, value.eS().substring(k + 1), null, resultSets, inbound);
            } else {
                val = getValueFromSomewhere(null, value.eS(), null, resultSets, inbound);
            }
            if (val != null) {
                Nug t = null;
                if (las != -1) {
                    t = Lug.really(xpath.eS().substring(las + 1));
                } else {
                    t = Lug.really(xpath.eS());
                }
                Nug rs = resultSets.getHead().getL(lLXGlobal);
                if (rs.getL(t) == null) {
                    resultSets.getHead().getL(lLXGlobal).insTail(new Nug(val.eS(), t));
                } else {
                    resultSets.getHead().getL(lLXGlobal).getL(t).aS(val.eS());
                }
                Log.addLog(333, resultSets, "BodMaker:updateConstantGlobal");
            }
        } else if (value != null && xpath != null && type != null && (!type.equals("constant"))) {
            int k = value.eS().indexOf(".");
            int x = xpath.eS().indexOf(".");
            Nug val = null;
            Nug xp = null;
            String tbl = null;
            int ti = -1;
            if (k == -1) {
                String myval = value.eS();
                if (myval.startsWith(":") && ((myval.indexOf("var_") != -1)
                        || (myval.indexOf("db_") != -1))) {
                    myval = myval.substring(myval.indexOf("_") + 1);
                }
                if (myval != null) {
                    ti = myval.indexOf('.');
                }
                if (ti != -1) {
                    tbl = myval.substring(0, ti);
                    myval = myval.substring(ti + 1);
                }
                val = getValueFromSomewhere(tbl, myval, null, resultSets, inbound);
            } else if (k != -1) {
                String myval = value.eS();
                if (myval.startsWith(":") && ((myval.indexOf("var_") != -1)
                        || (myval.indexOf("db_") != -1))) {
                    myval = myval.substring(myval.indexOf("_") + 1);
                }
                if (myval != null) {
                    ti = myval.indexOf('.');
                }
                if (ti != -1) {
                    tbl = myval.substring(0, ti);
                    myval = myval.substring(ti + 1);
                }
                val = getValueFromSomewhere(tbl, myval, null, resultSets, inbound);
            }
            if (x == -1) {
                xp = getValueFromSomewhere(null, xpath.eS(), null, resultSets, inbound);
                if (xp != null) {
                    lxp = Lug.really(xp.eS());
                }
            }
            if (x != -1 && k != -1 && adde != null && type.eS().equalsIgnoreCase("database")) {
                resetDBElement(resultSets, value, xpath);
            }
            if (val != null && xp != null) {
                if (inbound.getL(lCriteria).getL(lEqual).getL(lxp) == null) {
                    inbound.getL(lCriteria).getL(lEqual).insTail(new Nug(val.eS(), lxp));
                } else {
                    inbound.getL(lCriteria).getL(lEqual).getL(lxp).aS(val.eS());
                }
            } else if (val != null) {
                lxp = Lug.really(xpath.eS());
                inbound.getL(lCriteria).getL(lEqual).insTail(new Nug(val.eS(), lxp));
            }
        }
    }

    public void resetDBElement(Nug resultSet, Nug value, Nug xpath) {
        int j = value.eS().indexOf('_');
        int k = value.eS().indexOf('.');
        String pref = null;
        String fld = value.eS();
        if (j != -1 && k != -1) {
            pref = value.eS().substring(j + 1, k);
        } else if (k != -1) {
            pref = value.eS().substring(0, k);
        }
        if (k != -1) {
            fld = value.eS().substring(k + 1);
        }
        Nug overrideV = getValueFromResults(resultSet, pref, fld);

        if (overrideV != null) {
            setResultSet(overrideV, resultSet, xpath);
        }
    }

    public void setResultSet(Nug overrideV, Nug resultSet, Nug xpath) {
        int k = xpath.eS().indexOf('.');
        String pref = null;
        String targ = xpath.eS();
        if (k != -1) {
            pref = xpath.eS().substring(0, k);
        }
        NugCur nc = NugCur.getInst(resultSet.getHead());
        Nug el = null;
        if (pref != null) {
            el = nc.getL(Lug.Really(pref));
            targ = xpath.eS().substring(k + 1);
        }
        if (el != null) {
            el.getL(Lug.really(targ)).aS(overrideV.eS());
        } else {
            nc.getL(Lug.really(targ)).aS(overrideV.eS());
        }
        nc.release();
    }

    public Nug getFieldValue(Nug element, Nug results, Nug resultSets, Nug inbound) {
        Nug fld = element.getIA(lfield);
        Nug concat = element.getL(lConcatenation);
        Nug value = element.getIA(lvalue);
        Nug val = null;
        String table = null;
        if (concat != null) {
            val = bwe.makeConcatenated(concat, element, results, resultSets, inbound);
        } else if (fld != null) {
            String field = fld.eS();
            int k = field.indexOf(".");
            int j = field.indexOf("_");
            if (k != -1) {
                if (j != -1 && k > j) {
                    table = field.substring(j + 1, k);
                } else {
                    table = field.substring(0, k);
                }
                field = field.substring(k + 1);
            } else if (j != -1) {
                field = field.substring(j + 1);
            }
            val = getValueFromSomewhere(table, field, results, resultSets, inbound);
        } else if (value != null) {
            val = value;
        }
        return val;
    }

    public Nug buildBod(Nug elements, Nug results, Nug resultSets, Nug inbound, Nug passN) {
        processingHeader = true;
        NugCur nc = NugCur.getInst(elements);
        Nug nxt = null;
        Nug condMap = null;
        Nug single = null;
        if (passN != null) {
            condMap = passN.getL(lConditionedMappings);
            single = passN.getL(lpassSingle);
        }
        while ((nxt = nc.getNext()) != null) {
            Nug xpath = nxt.getIA(lxpath);
            Nug name = nxt.getIA(lname);
            StringTokenizer st = new StringTokenizer(xpath.eS().trim(), ".");
            Nug p = rootC.getColl();
            Nug cp = null;
            while (st.hasMoreElements()) {
                String s = st.nextToken().trim();
                if (!s.trim().equalsIgnoreCase(name.eS().trim())) {
                    Nug elN = Lug.Really(s);
                    if (p.getL(elN) == null) {
                        p.insTail(new Nug("", elN));
                    }
                    NugCur pc = NugCur.getInst(p);
                    while ((cp = pc.getNext()) != null) {
                        if (cp.eLabel() == elN) {
                            p = cp;
                        }
                    }
                    pc.release();
                }
            }
            st = null;

            processLineElement(p, nxt, results, resultSets, inbound, passN, null);
            if ((condMap != null) && (passN.getL(lConditionedMappings) == null)) {
                passN.insTail(condMap);
            }
            if ((single != null) && (passN.getL(lpassSingle) == null)) {
                passN.insTail(single);
            }
        }
        nc.release();

        return rootC.getColl();
    }

    public Nug getNextLineElement(Nug nxt, int k, Nug parXpath, String rootN, Nug lines) {
        if (nxt == null) {
            return null;
        }
        Nug xpath = nxt.getIA(lxpath);
        if (parXpath != null && k != -1) {
            String par = xpath.eS().substring(0, k);
            if (!par.equals(rootN)) {
                xpath.aS(rootN + '.' + xpath.eS());
            }
        }
        Nug name = nxt.getIA(lname);
        String path = xpath.eS().trim();
        StringTokenizer st = new StringTokenizer(path, ".");
        Nug p = null;
        if (processingHeader) {
            p = rootC.getColl();
        } else {
            p = lines;
        }
        Nug cp = null;
        while (st.hasMoreElements()) {
            String s = st.nextToken().trim();
            if (!s.trim().equalsIgnoreCase(name.eS().trim())) {
                Nug elN = Lug.Really(s.trim());
                if (p.getL(elN) == null) {
                    p.insTail(new Nug("", elN));
                }
                NugCur pc = NugCur.getInst(p);
                while ((cp = pc.getNext()) != null) {
                    if (cp.eLabel() == elN) {
                        p = cp;
                    }
                }
                pc.release();
            }
        }
        return p;
    }

    public synchronized Nug buildLineBod(Nug elements, Nug results, Nug resultSets, Nug inbound, Nug parXpath, Nug passN, Nug lines) {
        NugCur nc = NugCur.getInst(elements);
        Nug nxt = null;
        String rootN = null;
        int k = -1;
        if (parXpath != null) {
            k = parXpath.eS().indexOf('.');
            if (k != -1) {
                rootN = parXpath.eS().substring(0, k);
            }
        }
        boolean done = false;
        boolean normal = false;
        Nug single = null;
        Nug condMap = null;
        if (passN != null) {
            condMap = passN.getL(lConditionedMappings);
            single = passN.getL(lpassSingle);
        }
        nxt = nc.getNext();
        if (passN != null && condMap != null) {
            normal = true;
        }
        while (true) {
            if (!done && !normal && isSimpleElement(nxt)) {
                executeElementThread(nxt, results, resultSets, inbound, k, parXpath, rootN, lines);
                nxt = nc.getNext();
                if (nxt == null) {
                    done = true;
                }
                continue;
            }
            if (!done && (normal || !isSimpleElement(nxt))) {
                Nug p = getNextLineElement(nxt, k, parXpath, rootN, lines);
                processLineElement(p, nxt, results, resultSets, inbound, passN, lines);
                nxt = nc.getNext();
            }
            if ((passN != null) && (passN.getL(lConditionedMappings) == null) && (condMap != null)) {
                passN.insTail(condMap);
            }
            if ((single != null) && (passN.getL(lpassSingle) == null)) {
                passN.insTail(single);
            }
            if (nxt == null) {
                done = true;
            }
            if (done) {
                nc.release();
                return lines;
            }
        }
    }

    public void executeElementThread(Nug met2, Nug results, Nug resultSets, Nug inbound, int k, Nug parXpath, String rootN, Nug lines) {
        Nug p = getNextLineElement(met2, k, parXpath, rootN, lines);
        MakeElementThread met = new MakeElementThread(noun);
        Nug child = met.execute(p, met2, results, resultSets, inbound);
        if ((p != null) && (child.getL(lpass) == null)) {
            p.insTail(child);
        } else {
            Nug cpy = (Nug) met2.getIA(lxpath).clone();
            removeParent(cpy, p, lines);
            cpy = null;
        }
        met = null;
    }

    public void processAWhileLoop(Nug inst, Nug results,
            Nug resultSets, Nug inbound) {
        processWhileLoopSqlDefinition(inst, loopTypeInstruction, results, resultSets, inbound);
    }

    public synchronized void processWhileLoopSqlDefinition(Nug nextI, Nug sqlInst, Nug results, Nug resultSets, Nug inbound) {
        NugCur nc = NugCur.getInst(sqlInst);
        Nug next = null;
        Nug temp = null;
        while ((next = nc.getNext()) != null) {
            if (next.eLabel() == lStatement) {
                Nug sqln = next.getIA(lsql);
                String sql = null;
                if (sqln != null) {
                    sql = sqln.eS();
                } else {
                    sql = next.eS();
                }
                Nug sqlF = next.getL(lSQLFailure);
                Nug sqlS = next.getL(lSQLSuccess);
                next.getL(lCondition);
                next.getL(lWorkElement);
                String subSql = expC.fetchSubstitutedData(sql, results,
                        resultSets, inbound);
                String up = subSql.toUpperCase();
                String from = expC.getFrom(sql);
                Nug lFrom = Lug.really(from);
                int where = up.indexOf(" WHERE");
                boolean valid = true;
                if (where != -1) {
                    valid = IsWherevalid(up, results, resultSets, sql, sqlF, lFrom);
                }
                up = null;
                if (valid) {
                    Nug execmsg = new Nug(EXECUTE, lBpcsDoc);
                    Nug statement = new Nug(subSql, lStatement);
                    Nug collection = new Nug("1", lCollection);
                    execmsg.insTail(statement);
                    execmsg.insTail(collection);
                    MsgXCtrl rsMsgx = addToList();
                    Nug retenv = new Nug();
                    rsMsgx.getBpcsDoc().routeMsg(execmsg, lExecute, retenv);
                    if (retenv != null) {
                        temp = null;
                        boolean done = false;
                        int cnt = 0;
                        temp = moreRows(rsMsgx, lFrom);
                        do {
                            if (temp.getHead() == null) {
                                done = true;
                            }
                            if ((cnt == 0) && done) {
                                temp = makeNoRows(temp, sql, sqlF);
                                Log.addLog(325, temp, "BodMakder:whileLoopSql");
                                if (!processingHeader && (results != null)) {
                                    results = addToResultSet(temp, results);
                                } else {
                                    resultSets = addToResultSet(temp, resultSets);
                                }
                            } else {
                                temp = addSuccess(sqlS, temp);
                                Nug env = new Nug("rows", lFrom);
                                env.insTail(temp);
                                if (!processingHeader && (results != null)) {
                                    results = addToResultSet(env, results);
                                } else {
                                    resultSets = addToResultSet(env, resultSets);
                                }
                                Log.addLog(325, env, "BodMakder:whileLoopSql");
                                processChildInstructions(nextI, results, resultSets, inbound);
                                env.delAll();
                                rsMsgx = getLastMsgX();
                                env = null;
                                temp = moreRows(rsMsgx, lFrom);
                                if (temp == null || temp.getHead() == null) {
                                    done = true;
                                }
                            }
                            cnt++;
                        } while (!done);
                    }
                    removeLast();
                }
            }
        }
        nc.release();
    }
}
