package com.branerix.xmg.perfruntime;
import com.branerix.xmg.inoutbox.XIDDao;
import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import com.branerix.xmg.runtime.BpcsDoc;
import com.branerix.xmg.runtime.GlobalVariation;
import com.branerix.xmg.runtime.LXBODTranslation;
import com.branerix.xmg.runtime.LxLocalDataArea;
import com.branerix.xmg.runtime.MsgXCtrl;
import java.util.StringTokenizer;

/***********************************************************************************************
 * Description:
 *   Create/enhance BOD
 ***********************************************************************************************/
public class BodMaker extends BpcsDoc {

    public static final Nug ltype = Lug.Really("type");
    public static final Nug lname = Lug.Really("name");
    public static final Nug lExecuteInstruction = Lug.Really("ExecuteInstruction");
    public static final Nug lStatement = Lug.Really("Statement");
    public static final Nug lElements = Lug.Really("Elements");
    public static final Nug lfield = Lug.Really("field");
    public static final Nug lxpath = Lug.Really("xpath");
    public static final Nug lCondition = Lug.Really("Condition");
    public static final Nug lexecuteMethod = Lug.Really("executeMethod");
    public static final Nug lexpression = Lug.Really("expression");
    public static final Nug lWorkElement = Lug.Really("WorkElement");
    public static final Nug lvalue = Lug.Really("value");
    public static final Nug lSqlDefinition = Lug.Really("SqlDefinition");
    public static final Nug lParameters = Lug.Really("Parameters");
    public static final Nug llooptype = Lug.Really("looptype");
    public static final Nug lmethod = Lug.Really("method");
    public static final Nug lexecuteProgram = Lug.Really("executeProgram");
    public static final Nug lLXGlobal = Lug.Really("LXGlobal");
    public static final Nug lCriteria = Lug.Really("Criteria");
    public static final Nug lEqual = Lug.Really("Equal");
    public static final Nug laccountingEntity = Lug.Really("accountingEntity");
    public static final Nug lvariationID = Lug.Really("variationID");
    public static final Nug llid = Lug.Really("lid");
    public static final Nug lTenantID = Lug.Really("TenantID");
    public Nug llocation = Lug.Really("location");
    private NugCur rootC = null;
    private LXBODTranslation lxbodT = null;
    private Expression expC = new Expression();
    private BodWorkElement bwe = new BodWorkElement();
    private String noun = null;
    boolean processingHeader = false;
    boolean sendMessage = false;
    Nug variationType = null;
    NugCur secC = null;
    boolean updatedXID = false;

    public Nug getConditionedInstruction(Nug parent, Nug child, Nug results, Nug resultSets, Nug inbound, Nug element, Nug value, Nug lines) {
        NugCur nc = NugCur.getInst(element);
        Nug condI = null;
        Nug nxt = null;
        boolean special = false;
        boolean pass = false;
        while ((nxt = nc.getNext()) != null) {
            if (nxt.eLabel() == lCondition) {
                Nug exp = nxt.getIA(lexpression);
                Nug type = nxt.getIA(ltype);
                Nug method = nxt.getIA(lexecuteMethod);
                if (type.eS().equals("if")) {
                    if (method != null && method.eS().equals("Exist") && pathLExists(exp.eS(), lines)) {
                        pass = true;
                        child = updateElement(child, condI, results, resultSets, inbound, lines);
                        continue;
                    }
                    if (method != null && method.eS().equals("Exist") && isInbound(inbound, exp.eS())) {
                        pass = true;
                        child = updateElement(child, condI, results, resultSets, inbound, lines);
                        continue;
                    }
                    if (method != null && !method.eS().equals("Exist") && executeExpression(parent, exp.eS(), method.eS(), results, resultSets, inbound)) {
                        pass = true;
                        if (condI != null && condI.getL(lCondition) != null && condI.getL(lCondition).getIA(ltype).eS().equals("ArithmeticExpression")) {
                            special = true;
                            condI.insTail(nxt.getHead());
                        } else if (condI != null && condI.getL(lExecuteInstruction) != null && nxt.getHead().eLabel() == lWorkElement) {
                            special = true;
                            condI.insTail(nxt.getHead());
                        } else {
                            condI = nxt;
                        }
                        if (condI.getL(lCondition) != null && !special) {
                            if (condI.getL(lWorkElement) != null && condI.getL(lExecuteInstruction) != null && condI.getL(lCondition) != null) {
                                child = doNonConditionals(child, condI, results, resultSets, inbound, element, lines);
                                condI = child;
                                pass = true;
                                continue;
                            } else if (condI.getL(lWorkElement) != null && condI.getL(lWorkElement).getIA(ltype).eS().equals("Arithmeticexpression")) {
                                child = updateElement(child, condI, results, resultSets, inbound, lines);
                                pass = true;
                                condI = child;
                                nc.clear();
                                nc.setColl(condI);
                                continue;
                            } else if (condI != null && condI.getL(lExecuteInstruction) != null) {
                                results = executeAll(nxt, child, element, results, resultSets, inbound);
                                nc.clear();
                                nc.setColl(condI);
                                pass = false;
                                continue;
                            } else if (condI.getL(lSqlDefinition) != null) {
                                child = doNonConditionals(child, condI, results, resultSets, inbound, element, lines);
                                condI = child;
                                continue;
                            } else {
                                pass = false;
                                nc.clear();
                                nc.setColl(condI);
                                condI = null;
                                continue;
                            }
                        } else {
                            if (condI != null && condI.getL(lExecuteInstruction) != null) {
                                Nug t = condI.getL(lExecuteInstruction).getIA(ltype);
                                if (t == null) {
                                    results = executeAll(nxt, child, element, results, resultSets, inbound);
                                    if (condI.getL(lCondition) != null) {
                                        nc.clear();
                                        nc.setColl(condI);
                                    } else {
                                        condI = null;
                                    }
                                    if (results != null && results.eSLabel().indexOf(noun) != -1) {
                                        pass = true;
                                    } else {
                                        pass = false;
                                    }
                                }
                                continue;
                            } else if (condI != null && condI.getL(lWorkElement) != null && condI.getL(lWorkElement).getIA(ltype) != null && condI.getL(lWorkElement).getIA(ltype).eS().equals("Arithmeticexpression")) {
                                child = updateElement(child, condI, results, resultSets, inbound, lines);
                                pass = true;
                                condI = null;
                                continue;
                            } else {
                                nc.clear();
                                nc.setColl(condI);
                                pass = true;
                                continue;
                            }
                        }
                    }
                }// if
                else if (type.eS().equals("ArithmeticExpression") && !pass) {
                    expC.processCalculateEpxression(parent, nxt, results, resultSets, inbound);
                    Log.addLog(30, parent, "BodMaker", child);
                }
                else if (type.eS().equals("elseif") && !pass) {
                    if (executeExpression(parent, exp.eS(), method.eS(), results, resultSets, inbound)) {
                        pass = true;
                        condI = nxt;
                        if (condI != null && condI.getL(lExecuteInstruction) != null) {
                            results = executeAll(nxt, child, element, results, resultSets, inbound);
                            nc.clear();
                            nc.setColl(condI);
                            pass = false;
                            continue;
                        }
                        else if (condI.getL(lWorkElement) != null && condI.getL(lExecuteInstruction) == null) {
                            child = doNonConditionals(child, condI, results, resultSets, inbound, element, lines);
                            condI = child;
                            pass = true;
                            continue;
                        } else if (condI.eLabel() == lCondition && condI.getL(lCondition) != null) {
                            pass = false;
                            nc.clear();
                            nc.setColl(nxt);
                            condI = null;
                            continue;
                        }
                    }
                } else if (!pass) {
                    if (nxt.getL(lCondition) != null && !nxt.getL(lCondition).getIA(ltype).eS().equals("ArithmeticExpression")) {
                        condI = getConditionedInstruction(parent, child, results, resultSets, inbound, nxt, value, lines);
                        continue;
                    } else {
                        condI = nxt;
                        if (condI.getL(lWorkElement) != null && condI.getL(lExecuteInstruction) == null) {
                            child = doNonConditionals(child, condI, results, resultSets, inbound, element, lines);
                            condI = child;
                            pass = true;
                            continue;
                        } else {
                            pass = true;
                            continue;
                        }
                    }
                }
            }// if
        }// while
        nc.release();
        return condI;
    }
//************************************************************************
 /** doNonConditionals  */
    public Nug doNonConditionals(Nug child, Nug condI, Nug results, Nug resultSets, Nug inbound, Nug element, Nug lines) {
        child = updateElement(child, condI, results, resultSets, inbound, lines);
        return child;
    }//doNonConditionals
//***********************************************************************
/** executeAll */
    public Nug executeAll(Nug nxt, Nug child, Nug element, Nug results, Nug resultSets, Nug inbound) {
        NugCur nc = NugCur.getInst(nxt);
        Nug n = null;
        while ((n = nc.getNext()) != null) {
            if (n.eLabel() == lExecuteInstruction) {
               Log.addLog(311,n,"BodMaker:executeAll");
                results = executeInstruction(n.getIA(lname).eS(),child,element,results,resultSets,inbound);
            }//if
        }//while
        nc.release();
        return results;
    }//executeAll
//******************************************************************
   /** checkParent */
    public Nug checkParent(Nug xpath,Nug name,Nug child,Nug parent)
    {
        String xp = xpath.eS();
        StringTokenizer st = new StringTokenizer(xp,".");
        Nug p = parent;
        String s = null;
        boolean found = false;
        while (st.hasMoreTokens()) {
            s = st.nextToken();
            if (s.equals(parent.eSLabel())) {
                p = parent;
                found = true;
                continue;
            }
            if (found && !s.equals(name.eS())) {
                 Nug nn = new Nug("",Lug.Really(s));
                 p = p.insTail(nn);
            }
        }//while
        return p;
    }//checkParent
//****************************************************************
  /** executeDateTimeApi */
    public Nug executeDateTimeApi(String apiName, Nug child, Nug element, Nug results, Nug resultSets, Nug inbound, Nug format) 
    {
        String defFormat = "YYYYMMDD";
        Nug nxte = null;
        // get format
        if (format != null) {
            defFormat = format.eS();
        }
        Nug apiN = makePcmlApi(apiName,results,resultSets,inbound);
        if (apiN != null) {
            Nug parms = element.getL(lParameters);
            NugCur pc = NugCur.getInst(parms);
            while ((nxte = pc.getNext()) != null) {
                Nug chlN = bwe.getApiFieldValue(nxte,results,resultSets,inbound);
                if (chlN != null) {
                    apiN.replL(chlN);
                }
            }//while
            pc.release();
            Log.addLog(318,apiN,"BodMaker:ExecuteAPI",element);
            apiN = executeAPI(apiN);
            int err = LxLocalDataArea.getErrorCode(apiN);
            if (err == 0) {
                String v = LxLocalDataArea.getFormattedDate(apiN)+"T"+LxLocalDataArea.getFormattedTime(apiN)+"Z";
             child.aS(v);
            }
            Log.addLog(319,apiN,"BodMaker:ExecuteAPI",child);
            apiN = null;
        }//if
        return child;
    }//executeDateTimeApi
//*********************************************************************
   /** executeInstruction */
    public synchronized Nug executeInstruction(String name, Nug child, Nug element, Nug results, Nug resultSets, Nug inbound) 
    {    
        Nug api = getNextInstruction(name.trim());
        if (api == null) {
            return results;
        }
        Nug looptype = api.getIA(llooptype);
        Nug type = api.getIA(ltype);
        if (type != null && type.eS().equalsIgnoreCase("SQL") && api.getL(lElements) != null) {
            if (api.getL(lStatement) != null && (looptype != null && !looptype.eBoo())) {
                resultSets = executeSql(api,resultSets,inbound);
                Nug elements = api.getL(lElements);
                processingHeader = true;
                if (rootC != null && rootC.getColl().getHead() != null) {
                    Nug nn = new Nug("",Lug.really(noun));
                    rootC.setColl(nn);
                }
                Nug rootn = buildBod(elements,results,resultSets,inbound,null);
                if (rootC != null) {
                    rootC.setColl(rootn);
                }
            }
            else if (looptype != null && !looptype.eBoo()) {
                Nug elements = api.getL(lElements);
                processingHeader = true;
                if (rootC != null && rootC.getColl().getHead() != null) {
                    Nug nn = new Nug("",Lug.really(noun));
                    rootC.setColl(nn);
                }
                Nug rootn = buildBod(elements,results,resultSets,inbound,null);
                if (rootC != null) {
                    rootC.setColl(rootn);
                }
                results = rootC.getColl();
            }
            else if (api.getL(lStatement) != null && api.getIA(llooptype).eBoo()) {
                processingHeader = false;
                buildLineSql(api,resultSets,inbound);
            }
        }
        else if (type.eS().equals("VERB")) {
            Nug root = AddVerbToBod(api,resultSets,inbound);
            results = root;
        }
        else if (!processingHeader && rootC.getColl().getHead() == null && type.eS().equals("SQL")) {
            resultSets = executeSql(api,resultSets,inbound);
        }
        else if (!processingHeader && type != null && type.eS().equals("SQL")) {
            NugCur nc = NugCur.getInst(api);
            results = getChildData(nc,results,resultSets,inbound);
            nc.release();
        }
        else {
            if (type.eS().equals("SQL")) {
                resultSets = executeSql(api,resultSets,inbound);
                return resultSets;
            }
            if (type.eS().equals("external")) {
                sendMessage(api,resultSets,inbound);
            }
        }
        return results;
    }//executeInstruction
//**************************************************************************************************
 /** makePcmlApi */
    public Nug makePcmlApi(String apiName, Nug results, Nug resultSets, Nug inbound) {
    Nug api = getNextInstruction(apiName);
    Nug apiN = null;
    if (api != null) {
        Nug program = api.getIA(lexecuteProgram);
        Nug method = api.getIA(lmethod);
        Nug apiL = Lug.really(program.eS());
        apiN = new Nug(method.eS(),apiL);
        NugCur nc = NugCur.getInst(api);
        Nug nxte = null;
        String fld = null;
        while ((nxte = nc.getNext()) != null) {
            Nug field = nxte.getIA(lfield);
            Nug value = nxte.getIA(lvalue);
            Nug xpath = nxte.getIA(lxpath);
            Nug type = nxte.getIA(ltype);
            Nug val = null;
            String table = null;
            String fldS = field.eS();
            int k = fldS.indexOf('.');
            if (k != -1) {
                fldS = fldS.substring(k+1);
            }
            if (type != null && type.eS().equals("database") && value != null && value.eS().trim().length() > 0) {
                k = value.eS().indexOf(".");
                if (k != -1) {
                    table = value.eS().substring(0,k);
                    fld = value.eS().substring(k+1);
                }
                else {
                    fld = value.eS();
                }
                val = getValueFromSomewhere(table,fld,results,resultSets,inbound);
                if (val != null) {
                    apiN.insTail(new Nug(val.eS(),Lug.Really(fldS)));
                }
            }
            else if (type != null && type.eS().equals("constant") && value != null && value.eS().trim().length() > 0) {
                apiN.insTail(new Nug(value.eS(),Lug.Really(fldS)));
            }
            else if (type != null && type.eS().equals("APIField")) {
                val = getValueFromSomewhere(table,fldS,results,resultSets,inbound);
                if (val != null) {
                    apiN.insTail(new Nug(val.eS(),Lug.Really(value.eS())));
                }
            }
            else if (xpath != null && xpath.eS().trim().length() > 0) {
                apiN.insTail(new Nug(xpath.eS(),Lug.Really(fldS)));
            }
        }// while
        nc.release();
    }//if
    return apiN;
  }//makePcmlApi
//**************************************************************************
  /** executeAPI */
    public synchronized Nug executeAPI(Nug apiN) {
        MsgXCtrl rsMsgx = addToList();
        fm = rsMsgx.getFactMap();
        rsMsgx.getBpcsDoc().sendBpcs(apiN);
        Log.addLog(311,apiN,"BodMakder,executeAPI");
        removeLast();
        return apiN;
    }//executeAPI
//***********************************************************************************************
 /** executeApi */
    public Nug executeApi(String apiName, Nug child, Nug element, Nug results, Nug resultSets, Nug inbound) {
        NugCur pc = null;
        Nug apiN = makePcmlApi(apiName,results,resultSets,inbound);
        Nug parms = element.getL(lParameters);
        if (parms == null) {
            parms = element;
        }
        if (parms != null) {
        pc = NugCur.getInst(parms);
        Nug nxte = null;
            while ((nxte = pc.getNext()) != null) {
                Nug chlN = bwe.getApiFieldValue(nxte,results,resultSets,inbound);
                if (chlN != null) {
                    if (apiN.getL(chlN.eLabel()) == null) {
                        apiN.replL(chlN);
                    }
                    else if (chlN.eS().length() > 0) {
                        apiN.replL(chlN);
                    }
                }
            }//while
         }
        Log.addLog(318,apiN,"BodMaker:ExecuteAPI",element);
        apiN = executeAPI(apiN);
        if (pc != null) {
            pc.clear();
            pc.setColl(element);
        }
        child = updateChildWithApiResult(pc,apiN,child,results,resultSets,inbound);
        Log.addLog(318,apiN,"BodMaker:ExecuteAPI",child);
        pc.release();
        apiN = null;
        return child;
    }//executeApi
//**************************************************************************
 /** updateChildWithApiResult */
    public synchronized Nug updateChildWithApiResult(NugCur pc,Nug apiN,Nug child, Nug results, Nug resultSets, Nug inbound) {
        Nug p = null;
        while (pc != null && (p = pc.getNext()) != null) {
            if (p.eLabel() == lWorkElement) {
                Nug xpath = p.getIA(lxpath);
                Nug val = p.getIA(lvalue);
                Nug type = p.getIA(ltype);
                if (type.eS().equals("Apifield") && val != null) {
                    String s = xpath.eS().trim();
                    if (s.equalsIgnoreCase(child.eSLabel()) && val != null && !val.eS().equals(child.eSLabel())) {
                        s = val.eS();
                    }
                    Nug lval = Lug.really(s);
                    Nug apiv = apiN.getL(lval);
                    if (child != null && (val.eS().equals(child.eSLabel()) || (xpath != null && xpath.eS().equalsIgnoreCase(child.eSLabel())))) {
                        child.aS(apiv.eS());
                        bwe.addValueIntoResults(apiv,lval,results,resultSets);
                    }
                    else {
                        if (results != null && results.getL(lval) != null) {
                            results.getL(lval).aS(apiv.eS());
                        }
                        else if (results != null) {
                            results.insTail(new Nug(apiv.eS(),lval));
                        }
                        else {
                            if (resultSets.getHead().getL(lval) != null) {
                                resultSets.getHead().getL(lval).aS(apiv.eS());
                            }
                            else {
                                resultSets.getHead().insTail(new Nug(apiv.eS(),lval));
                            }
                        }
                        if (child != null) {
                            if (results != null) {
                                child.aS(results.getL(lval).eS());
                            }
                            else {
                                child.aS(resultSets.getHead().getL(lval).eS());
                            }
                        }
                    }
                }//if apifield
                else if (type.eS().equalsIgnoreCase("database") && val != null && xpath != null) {    //global variable
                    String s = val.eS().trim();
                    int j = s.indexOf("_");
                    Nug lval = null;
                    if (j == -1) {
                        lval = Lug.really(s);
                    }
                    else {
                        lval = Lug.Really(s.substring(j+1));
                    }
                    Nug apiv = apiN.getL(lval);
                    Nug xp = Lug.Really(xpath.eS());
                    if (resultSets.getHead().getL(lLXGlobal) != null) {
                        if (resultSets.getHead().getL(lLXGlobal).getL(xp) == null) {
                            resultSets.getHead().getL(lLXGlobal).insTail(new Nug(apiv.eS(),xp));
                        }
                        else {
                            resultSets.getHead().getL(lLXGlobal).getL(xp).aS(apiv.eS());
                        }
                    }//if
                }
            }//if
        }// while
        return child;
    }//updateChildWithApiResult
 //**************************************************************************
  public Nug addAddSRIDAttributes(Nug child, Nug resultSets, Nug inbound)
 {
     Nug varId = null;
        if (variationType != null && variationType.eS().equals("datetime")){
            String var = GlobalVariation.getDateTimeVariationId();
            if (inbound.getL(lCriteria) != null) {
             if (inbound.getL(lCriteria).getL(lEqual).getL(lvariationID) == null) {
             inbound.getL(lCriteria).getL(lEqual).insTail(new Nug(var,lvariationID));
             }
             else {
                inbound.getL(lCriteria).getL(lEqual).getL(lvariationID).aS(var);
             }
            }
             varId = new Nug (var,lvariationID);
             child.setIA(varId);
        }
        Nug lid = resultSets.getHead().getL(lLXGlobal).getL(llid);
        child.setIA(lid);
        return child;
 }//addAddSRIDAttributes
//****************************************************************************************
   /** changeVariationToxid */
    public Nug changeVariationToxid(Nug child, Nug inbound) {
        String tenantid = lxbodT.getLXToBODTenantIdTranslation("");
        Nug ten = new Nug(tenantid,lTenantID);
        Nug cpy = (Nug)child.clone();
        cpy.setIA(ten);
        long k = XIDDao.updateXID(cpy, secC.getColl(), noun);
        if (k < 0) {
            k = 0;
        }
        String var = String.valueOf(k+1);
        if (child.getIA(lvariationID) != null) {
            child.getIA(lvariationID).aS(var);
        }
        else {
            Nug varId = new Nug (var,lvariationID);
            child.setIA(varId);
        }
        if (inbound.getL(lCriteria).getL(lEqual).getL(lvariationID) != null) {
            inbound.getL(lCriteria).getL(lEqual).getL(lvariationID).aS(var);
        }
        else {
            inbound.getL(lCriteria).getL(lEqual).insTail(new Nug(var,lvariationID));
        }
        updatedXID = true;
        cpy = null;
        return child;
    }//changeVariationToxid
//*************************************************************************************************
  /** getVariationFromXid */  
    public Nug getVariationFromXid(Nug senderRef, Nug inbound) {
        // single quotes are doubled so values cannot break out of the SQL literals
        String key = senderRef.eS().replace("'", "''");
        Nug ae = senderRef.getIA(laccountingEntity);
        Nug loc = senderRef.getIA(llocation);
        String sql = null;
        if (ae != null && loc != null) {
            sql = "SELECT IDVAR FROM XID WHERE IDEA='"+ae.eS().replace("'", "''")+"' AND IDLOC='"+loc.eS().replace("'", "''")+"' AND IDLX= '"+key+"'";
        }//both ae and location
        else if (ae != null) {
            sql = "SELECT IDVAR FROM XID WHERE IDEA='"+ae.eS().replace("'", "''")+"' AND IDLX= '"+key+"'";
        }
        else {
            sql = "SELECT IDVAR FROM XID WHERE IDLX= '"+key+"'";
        }
        return getFromXid(sql);        
    }//getVariationFromXid
//*************************************************************************************
}// class
//***********************************************************************************
