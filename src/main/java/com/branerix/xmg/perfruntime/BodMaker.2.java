package com.branerix.xmg.perfruntime;

import bsh.Interpreter;
import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import com.branerix.xmg.runtime.BodCreator;
import com.branerix.xmg.runtime.BpcsDoc;
import com.branerix.xmg.runtime.FactBug;
import com.branerix.xmg.runtime.FactCrossReference;
import com.branerix.xmg.runtime.LXBODTranslation;
import com.branerix.xmg.runtime.MsgXCtrl;

public class BodMaker extends BpcsDoc {
    public static final Nug lDataArea = Lug.Really("DataArea");
    public static final Nug lInstruction = Lug.Really("Instruction");
    public static final Nug ltype = Lug.Really("type");
    public static final Nug lname = Lug.Really("name");
    public static final Nug lExecuteInstruction = Lug.Really("ExecuteInstruction");
    public static final Nug lxpath = Lug.Really("xpath");
    public static final Nug lCondition = Lug.Really("Condition");
    public static final Nug lexecuteMethod = Lug.Really("executeMethod");
    public static final Nug lexpression = Lug.Really("expression");
    public static final Nug lWorkElement = Lug.Really("WorkElement");
    public static final Nug lvalue = Lug.Really("value");
    public static final Nug lSqlDefinition = Lug.Really("SqlDefinition");
    public static final Nug lmethod = Lug.Really("method");
    public static final Nug lConditionedMappings = Lug.Really("ConditionedMappings");
    public static final Nug lEnvelope = Lug.Really("Envelope");
    public static final Nug lNamespaceDefinition = Lug.Really("NamespaceDefinition");
    public static final Nug lHugeBodEntry = Lug.Really("HugeBodEntry");
    public static final Nug llastInstruction = Lug.Really("lastInstruction");
    public static final Nug lLXGlobal = Lug.Really("LXGlobal");
    public static final Nug lLXComponentLID = Lug.Really("LXComponentLID");
    public static final Nug lCriteria = Lug.Really("Criteria");
    public static final Nug lEqual = Lug.Really("Equal");
    public static final Nug lBpcsDoc = Lug.Really("BpcsDoc");
    public static final Nug llid = Lug.Really("lid");
    public static final Nug lTenantID = Lug.Really("TenantID");
    public static final Nug lpass = Lug.Really("pass");
    public String tmpCBase = System.getProperty("user.dir") + "logs/";
    public Nug lSender = Lug.Really("Sender");
    public Nug lLogicalID = Lug.Really("LogicalID");
    public Nug lApplicationArea = Lug.Really("ApplicationArea");
    public Nug lIsWebService = Lug.Really("IsWebService");
    public Nug lreturnStatus = Lug.Really("returnStatus");
    private Nug loopTypeInstruction = null;
    Nug instanceRef = null;
    private Nug outbound = null;
    private NugCur rootC = null;
    private MsgXCtrl rsMsgx = null;
    private Nug baseLanguage = null;
    private LXBODTranslation lxbodT = null;
    private Nug security = null;
    private Nug senderReference = null;
    private Expression expC = new Expression();
    private BodWorkElement bwe = new BodWorkElement();
    private HugeBodEntry hugeBodEntry = null;
    private Nug tempFileNames = null;
    private NugCur tempFileNamesC = null;
    private String noun = null;
    private NugCur pimap = null;
    private Nug inMsgDet = null;
    private static boolean EXIT_PI = false;
    private NugCur msgxv = null;
    protected int priority = 4;
    String bodname = null;
    boolean sendMessage = false;
    Interpreter intrp;
    String versionID = "";
    Nug logicalID = null;
    Nug accountingentity = null;
    Nug variationType = null;
    String bodid = null;
    FactBug bug = null;
    StaxWriter staxWriter;
    StaxWriter hugeBod_staxWriter;
    boolean startStax = false;
    Nug applicationArea = null;
    Nug inbMsg = null;
    Nug lxOutMsg = null;
    Nug namSpDef = null;
    Nug toLogicalId = null;
    Nug confirmBod = null;
    NugCur secC = null;
    boolean updatedXID = false;


    public Nug fetMessageDetails(Nug out) {
        if (out.getHead() == null) {
            return null;
        } else {
            NugCur nc = NugCur.getInst(out);
            Nug nxt = null;
            boolean done = false;
            // !done is tested first, so the loop stops without calling getNext again and nxt still
            // holds the match. Reversing the test would move the cursor past it. If nothing
            // matches, nxt ends as null.
            while (!done && (nxt = nc.getNext()) != null) {
                if (nxt.eSLabel().equalsIgnoreCase("messagedetails")) {
                    done = true;
                }
            }
            nc.release();
            return nxt;
        }

    }

    public synchronized boolean startHugeBodStax(int sequence) {
        hugeBod_staxWriter = new StaxWriter();
        String fileName = hugeBod_staxWriter.createTempFile(noun + "_" + sequence + "_");

        // Created lazily and shared with startStaxWriter, so both streaming paths record their
        // temp files in one list.
        if (tempFileNamesC == null) {
            tempFileNamesC = NugCur.getInst(new Nug("", lBpcsDoc));
        }

        // The file name is recorded before setFile runs, so it stays listed even when opening the
        // file fails and this returns false.
        tempFileNamesC.getColl().insTail(new Nug(fileName, lvalue));
        try {
            hugeBod_staxWriter.setFile(fileName, noun);
            hugeBod_staxWriter.saveConfig();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void endHugeBodWriter() {
        hugeBod_staxWriter.closeLines();
    }

    public synchronized boolean startStaxWriter() {
        staxWriter = new StaxWriter();
        // startStax is set before the file is created and is what this method returns on success.
        startStax = true;

        if (tempFileNamesC == null) {
            tempFileNamesC = NugCur.getInst(new Nug("", lBpcsDoc));
        }

        // The "_1_" suffix matches the sequence part of the huge-BOD file names made by
        // startHugeBodStax.
        String fileName = staxWriter.createTempFile(noun + "_1" + "_");
        tempFileNamesC.getColl().insTail(new Nug(fileName, lvalue));
        try {
            staxWriter.setFile(fileName, noun);
            staxWriter.saveConfig();
        } catch (Exception e) {
            System.out.println("ErrorCreatingTempFile" + e.getMessage());
            return false;
        }

        return startStax;
    }


    public Nug Execute(Nug security, String entryPoint, Nug lxOutMsg, Nug inbound, Nug pimapx) {

        Nug isWebService = inbound.getL(lIsWebService);

        secC = NugCur.getInst((Nug)security.clone());

        // Returns before any processing unless applicationArea was set beforehand; the Sender
        // LogicalID below is read from it.
        if (applicationArea == null) {
            return null;
        }
        FactCrossReference.getInstance(secC.getColl());

        inMsgDet = fetMessageDetails(lxOutMsg);

        pimap = new NugCur((Nug)pimapx.clone());

        this.security = secC.getColl();
        toLogicalId = applicationArea.getL(lSender).getL(lLogicalID);
        bodname = pimap.getColl().eSLabel();
        logicalID = security.getL(lLXComponentLID);
        // noun is the label text before "Outbound", so "SalesOrderOutbound" gives "SalesOrder". A
        // label without "Outbound" makes indexOf return -1, and substring then throws
        // StringIndexOutOfBoundsException.
        noun = bodname.substring(0, bodname.indexOf("Outbound"));

        startStax = false;
        Nug retMsg = new Nug();
        bug = getAConnection(retMsg);
        updatedXID = false;
        Nug nounN = Lug.really(noun);
        rootC = NugCur.getInst(nounN);
        Nug rootn = rootC.getColl();

        Nug resultSets = null;
        NugCur headerResults = makeGlobalData();

        makeConnection(secC.getColl());
        setVariationUseType(inbound);
        lxbodT = new LXBODTranslation(secC.getColl());
        Nug lid = new Nug(logicalID.eS(), llid);
        headerResults.getHead().getL(lLXGlobal).insTail(lid);

        resultSets = headerResults.getColl();

        inbMsg = inbound;
        Log.addLog(311, inbMsg, "BodMaker:Execute:inbound");
        this.lxOutMsg = lxOutMsg;
        Nug entryI = getEntryInstruction(entryPoint);
        // A backslash in the base path means all forward slashes are turned into backslashes, so
        // the path uses one separator.
        if (tmpCBase.indexOf("\\") != -1) {
            tmpCBase = tmpCBase.replace("/", "\\");
        }
        namSpDef = pimap.getL(lNamespaceDefinition);

        rootn = processEntry(entryI, resultSets, inbound);
        // A DataArea-bearing BOD that was not already sent and was not streamed is written only
        // when it is an Acknowledge. A web-service BOD is instead returned to the caller. In stax
        // mode the BOD is always written. confirmBod is a field, so it is returned unchanged when
        // no branch assigns it.
        if (rootn.getL(lDataArea) != null && !sendMessage && !startStax) {
            if (rootn.eSLabel().startsWith("Acknowledge")) {
                WriteOutbox(rootC.getColl(), bodname, versionID, logicalID, security);
            } else if (isWebService != null && isWebService.eBoo()) {
                confirmBod = rootn;
            }
        } else if (startStax) {
            Nug appA = rootn.getL(lApplicationArea);
            Nug ssender = appA.getL(lSender);
            Nug fromLogicalId = ssender.getL(lLogicalID);
            Nug verb = rootn.getL(lDataArea).getHead();
            String bodtype = verb.eSLabel() + "." + noun;

            Nug tenantId = (rootn.getL(lDataArea).getHead()).getL(lTenantID);
            String version = versionID;
            WriteOutbox(rootC.getColl(), bodname, versionID, logicalID, security);
        } else if (isWebService != null && isWebService.eBoo()) {
            confirmBod = rootn;
        }
        headerResults.release();
        resultSets.delAll();
        resultSets = null;
        lid = null;
        bodname = null;
        retMsg = null;
        nounN = null;
        pimap = null;
        toLogicalId = null;
        logicalID = null;
        if (rootC != null) {
            rootC.release();
        }
        rootC = null;
        secC.release();
        clean();
        return confirmBod;
    }

    /**
     * Releases the pooled connection, the MsgXCtrl entries and the FactBug, then nulls the
     * per-call state. Because expC, bwe and tmpCBase are nulled as well, and Execute and
     * processEntry depend on them, an instance handles only one Execute call.
     */
    public void clean() {
        if (lxbodT != null) {
            lxbodT = null;
        }
        if (rsMsgx != null) {
            closeConnection(rsMsgx);
        }
        if (msgxv != null) {
            if (msgxv.getHead() != null) {
                removeAll();
            }
            msgxv.release();
        }
        if (staxWriter != null) {
            staxWriter = null;
        }
        tmpCBase = null;
        if (expC != null) {
            expC = null;
        }
        if (bwe != null) {
            bwe = null;
        }
        versionID = null;
        accountingentity = null;
        noun = null;
        logicalID = null;
        outbound = null;
        instanceRef = null;
        if (bug != null) {
            bug.release();
            bug = null;
        }
        if (tempFileNames != null) {
            tempFileNames = null;
        }
        if (hugeBod_staxWriter != null) {
            hugeBod_staxWriter = null;
        }
        if (hugeBodEntry != null) {
            hugeBodEntry = null;
        }
        if (loopTypeInstruction != null) {
            loopTypeInstruction = null;
        }
        if (baseLanguage != null) {
            baseLanguage = null;
        }
        intrp = null;
        if (senderReference != null) {
            senderReference.delAll();
            senderReference = null;
        }
        variationType = null;

    }

    synchronized void removeAll() {
        msgxv.clear();
        Nug x = null;
        while ((x = msgxv.getNext()) != null) {

            MsgXCtrl m = (MsgXCtrl)x.eO();
            m.release();
        }
        msgxv.delAll();
    }

    public Nug getEntryInstruction(String entry) {
        NugCur nc = NugCur.getInst(pimap.getColl());

        boolean done = false;
        Nug next = null;
        Nug entryI = null;

        while (!done && (next = nc.getNext()) != null) {

            if (next.eLabel() == lInstruction) {
                // Every top-level Instruction must carry type and name attributes, or eS() on the
                // missing one throws. Only the first condition-type match counts, and the name is
                // compared ignoring case. Null is returned when there is no match.
                if (next.getIA(ltype).eS().equalsIgnoreCase("condition")) {
                    Nug name = next.getIA(lname);

                    if (name.eS().equalsIgnoreCase(entry)) {
                        done = true;
                        entryI = next;
                    }
                }
            }
        }
        nc.release();

        return entryI;
    }

    public Nug getNextInstruction(String instName) {
        pimap.clear();
        Nug x = pimap.getColl();
        NugCur nc = new NugCur(x);
        boolean done = false;
        Nug next = null;
        Nug entryI = null;

        while (!done && (next = nc.getNext()) != null) {
            // Matches by label identity or by label text ignoring case. Names are trimmed and
            // compared ignoring case, and the first match wins. A miss is logged and returns null,
            // which doExecInstruction reports as INSTNULL.
            if (next.eLabel() == lInstruction || next.eSLabel().equalsIgnoreCase("instruction")) {

                Nug name = next.getInstaTellMe().getL(lname);
                if (name != null) {

                    if (name.eS().trim().equalsIgnoreCase(instName.trim())) {
                        done = true;
                        entryI = next;
                    }
                }
            }
        }
        if (!done) {
            System.out.println("InstNotFound:" + instName);
            Log.addLog(311, instName, "BodMaker:GetNextInst");
        }
        pimap.clear();
        nc = null;
        return entryI;
    }

    public Nug processEntry(Nug entryI, Nug resultSets, Nug inbound) {
        NugCur nc1 = NugCur.getInst(entryI);

        Nug nxt = null;

        Nug passN = new Nug(false, lpass);
        boolean pass = passN.eBoo();
        boolean done = false;

        // EXIT_PI is static, so setting it stops instruction processing in every BodMaker at once.
        // A null expC, left by clean(), also ends the loop before any instruction runs.
        while (!EXIT_PI && (expC != null) && !done && (nxt = nc1.getNext()) != null) {
            Log.addLog(311, nxt, "BodMaker:ProcessEntry");
            if (nxt.eLabel() == lCondition) {
                Nug execMethod = nxt.getIA(lexecuteMethod);

                pass = processSingleCondition(nxt, null, resultSets, inbound, passN);

                if (execMethod != null) {
                    String em = execMethod.eS();
                    if (em.equals("ExitProcessInstruction")) {
                        if (pass) {
                            done = true;
                        }
                    }
                }
                if (!pass && passN.eBoo()) {
                    passN.aBoo(pass);
                }
            } else if (nxt.eLabel() == lExecuteInstruction && nxt.getIA(llastInstruction) != null) {
                WriteOutbox(rootC.getColl(), bodname, versionID, logicalID, secC.getColl());
                sendMessage = true;
            } else if (nxt.eLabel() == lExecuteInstruction) {
                Nug name = nxt.getIA(lname);
                setReturnsStatus(resultSets, nxt);
                Nug ei = getNextInstruction(name.eS().trim());

                resultSets = doExecInstruction(nxt, ei, null, resultSets, inbound, null, null);
            } else if (nxt.eLabel() == lSqlDefinition) {
                resultSets = processSqlDefinitionStatement(nxt, resultSets, inbound);
            } else if (nxt.eLabel() == lWorkElement) {
                bwe.setWorkElement(null, null, nxt, null, resultSets, inbound);
            }
        }
        // The cursor is released only when its id is not negative.
        if (nc1 != null) {
            if (nc1.getId() > -1) {
                nc1.release();
            }
        }
        // WriteOutbox swaps rootC for a fresh empty root. After a lastInstruction has been
        // handled, the root returned here is that new one and not the BOD that was sent.
        return rootC.getColl();
    }

    /**
     * Stores the instruction's name, not the returnStatus attribute's value, in
     * LXGlobal/returnStatus. An existing entry is overwritten; otherwise one is added. resultSets
     * must have a head that contains LXGlobal.
     */
    public void setReturnsStatus(Nug resultSets, Nug ei) {
        Nug ret = ei.getIA(lreturnStatus);
        Nug name = ei.getIA(lname);
        if (ret != null) {
            if (resultSets.getHead().getL(lLXGlobal).getL(lreturnStatus) != null) {
                resultSets.getHead().getL(lLXGlobal).getL(lreturnStatus).aS(name.eS());
            } else {
                resultSets.getHead().getL(lLXGlobal).insTail(new Nug(name.eS(), lreturnStatus));
            }
        }
    }

    /**
     * The outbound parameter hides the field of the same name, so reassigning it below changes
     * only the local. When an ApplicationArea is present, DataArea must have a head element (the
     * verb), or this throws.
     */
    public synchronized void WriteOutbox(Nug outbound, String pin, String versionID, Nug logicalId, Nug ss) {
        if (outbound != null && outbound.getL(BodCreator.lApplicationArea) != null) {
            String bodid = (outbound.getL(BodCreator.lApplicationArea)).getL(BodCreator.lBODID).eS();
            Nug verb = outbound.getL(lDataArea).getHead();
            // For example, verb "Sync" with noun "SalesOrder" gives "Sync.SalesOrder".
            String bodtype = verb.eSLabel() + "." + noun;
            Nug tenantId = (outbound.getL(lDataArea).getHead()).getL(lTenantID);
            String version = versionID;
            writeOutboundEvent(outbound, false, bodtype, true, tenantId, version, logicalId, ss, bodid, priority);
            Nug nounN = Lug.really(noun);
            outbound = new Nug("", nounN);
            // The next BOD starts from an empty root with the same noun label, so data from the
            // BOD just written does not carry into it.
            if (rootC != null) {
                rootC.release();
                rootC = NugCur.getInst(new Nug("", nounN));
            }

            updatedXID = false;
        } else if (logicalId != null && logicalId.eS().equals("lid://LXC")) {
            writeOutboundEvent(outbound, true, null, true, null, null, logicalId, ss, bodid, 4);
        } else {
            Log.addLog(311, outbound, "BodMaker:NoApplicationArea");
        }
    }

    public synchronized Nug processChildInstructions(Nug condChildren, Nug resultSets, Nug inbound) {
        NugCur nc = NugCur.getInst(condChildren);
        Nug nxt = null;
        boolean pass = false;
        Nug passN = new Nug("false", lpass);

        while (!EXIT_PI && (nxt = nc.getNext()) != null) {
            Log.addLog(311, nxt, "BodMaker:processChildInstructions");
            if (nxt.eLabel() == lExecuteInstruction) {
                resultSets = doInstruction(nxt, null, resultSets, inbound, null);
            } else if (nxt.eLabel() == lConditionedMappings) {
                // conditioned mappings are skipped here
            } else if (nxt.eLabel() == lCondition && nxt.getIA(ltype) != null && ((nxt.getIA(ltype).eS().equals("while")))) {
                processAWhileLoop(nxt, null, resultSets, inbound);
            } else if (nxt.eLabel() == lCondition) {
                pass = processSingleCondition(nxt, null, resultSets, inbound, passN);
                if (!pass && passN.eBoo()) {
                    passN.aBoo(pass);
                }
            } else if (nxt.eLabel() == lSqlDefinition) {
                resultSets = processSqlDefinitionStatement(nxt, resultSets, inbound);
            } else if (nxt.eLabel() == lWorkElement) {
                // A WorkElement with a method attribute goes through setGlobalData. One without it
                // is treated as a constant.
                if (nxt.getIA(lmethod) != null) {
                    resultSets = setGlobalData(nxt, resultSets, inbound);
                } else {
                    updateConstantGlobalData(inbound, resultSets, nxt);
                }
            }
        }
        nc.release();
        return resultSets;
    }

    /**
     * Does nothing unless resultSets is an Envelope that contains BpcsDoc; otherwise resultSets is
     * returned as is.
     */
    public Nug setGlobalData(Nug we, Nug resultSets, Nug inbound) {
        Nug n = null;
        Nug method = we.getIA(lmethod);
        Nug xp = we.getIA(lxpath);
        Nug value = we.getIA(lvalue);
        Nug type = we.getIA(ltype);

        if (resultSets.eLabel() == lEnvelope && resultSets.getL(lBpcsDoc) != null) {
            if (method != null && xp != null && method.eS().equals("InsertNonExistingXpathElement")) {
                setSimpleWorkElement(we, null, resultSets, inbound);

            } else if (method != null && xp != null && method.eS().equalsIgnoreCase("empty")) {
                Nug val = (xp);
                removeXpath(val, inbound, resultSets);
            } else if (type != null && type.eS().equals("database")) {
                int k = value.eS().indexOf(".");
                String table = null;
                String field = value.eS();
                if (k != -1) {
                    table = field.substring(0, k);
                    // The field keeps the dot: "ITH.TQTY" gives table "ITH" and field ".TQTY".
                    // Without a dot, table stays null and field is the whole value.
                    field = field.substring(k);
                }

                getValueFromResults(resultSets, table, field);
            }
        }
        Log.addLog(311, resultSets, "BodMaker:setGlobalData");
        return resultSets;
    }

    public void removeXpath(Nug xpath, Nug inbound, Nug resultSets) {
        Nug l = Lug.really(xpath.eS());
        // inbound must contain Criteria/Equal. Only one element is removed, taken from the
        // criteria first and from the result head only when the criteria lack it.
        if (inbound.getL(lCriteria).getL(lEqual).getL(Lug.really(l)) != null) {
            inbound.getL(lCriteria).getL(lEqual).delL(l);
        } else if (resultSets.getHead().getL(l) != null) {
            resultSets.getHead().delL(l);
        }
    }

    public Nug processChildInstructions(Nug condChildren, Nug results, Nug resultSets, Nug inbound) {
        NugCur nc = NugCur.getInst(condChildren);
        Nug nxt = null;

        while (!EXIT_PI && (nxt = nc.getNext()) != null) {
            Log.addLog(311, nxt, "BodMaker:processChildInstructions");
            if (nxt.eLabel() == lExecuteInstruction) {
                Nug li = nxt.getIA(llastInstruction);
                Nug name = nxt.getIA(lname);
                // returnStatus is recorded only for ordinary instructions, not for the last one.
                if (li == null) {
                    setReturnsStatus(resultSets, nxt);
                }
                if (li != null && name.eS().equals("SendMessage")) {
                    WriteOutbox(rootC.getColl(), bodname, versionID, logicalID, secC.getColl());
                    sendMessage = true;
                } else {
                    Nug ei = getNextInstruction(name.eS().trim());
                    resultSets = doInstruction(ei, results, resultSets, inbound, null);
                }

            } else if (nxt.eLabel() == lCondition) {
                Nug exp = nxt.getIA(lexpression);
                Nug method = nxt.getIA(lexecuteMethod);
                // A condition with an expression must also have executeMethod, or method.eS()
                // throws.
                if (exp != null && executeExpression(null, exp.eS(), method.eS(), results, resultSets, inbound)) {
                    processChildInstructions(nxt, results, resultSets, inbound);
                }
            } else if (nxt.eLabel() == lSqlDefinition) {
                resultSets = processSqlDefinitionStatement(nxt, resultSets, inbound);
            }

        }
        nc.release();
        return resultSets;
    }

    public Nug doExecInstruction(Nug curI, Nug inst, Nug results, Nug resultSets, Nug inbound, Nug child, Nug lines) {

        if (inst == null) {
            System.out.println("INSTNULL");
            if (curI != null) {
                curI.diagnose();
            }
            return resultSets;
        }

        Log.addLog(311, inst, "BodMaker:doExecInstruction");

        Nug type = inst.getIA(ltype);
        Nug aName = inst.getIA(lname);

        Nug we = curI.getL(lWorkElement);

        // The type checks are case-sensitive except for PCML, and their order matters. For
        // GENERAL, HugeBodEntry takes precedence over SqlDefinition, which takes precedence over
        // Condition; plain GENERAL comes last.
        if (type.eS().equals("DATAAREA") && we != null) {

            Nug xp = we.getIA(lxpath);
            String xpS = xp.eS();

            Nug apiE = we.getIA(lvalue);
            String apiS = apiE.eS();
            Nug apiN = Lug.Really(apiS);
            Nug value = fetchDataArea(inst);

            Nug ret = value.getL(apiN);
            int k = xpS.indexOf("Criteria");
            // When the xpath mentions Criteria, the fetched value replaces the criteria element
            // named by the value attribute.
            if (k != -1) {
                Nug myval = ret.getIA(lvalue);
                inbound.getL(lCriteria).getL(lEqual).replL(new Nug(myval.eS(), apiN));
            }
        } else if (type.eS().equals("GENERAL") && inst.getL(lHugeBodEntry) != null) {

            setHugeBodData(inst);
        } else if (type.eS().equals("SQL") && inst.eLabel() == lInstruction) {

            // An SQL instruction labelled Instruction leaves resultSets unchanged, because this
            // call's return is not kept.
            doInstruction(inst, results, resultSets, inbound, child);
        } else if (type.eS().equals("SQL")) {
            resultSets = doInstruction(inst, results, resultSets, inbound);
        } else if (type.eS().equals("VERB")) {
            AddVerbToBod(inst, resultSets, inbound);
        } else if (type.eS().equals("GENERAL") && inst.getL(lSqlDefinition) != null) {
            resultSets = processSqlDefinition(inst, resultSets, inbound);

        } else if (type.eS().equals("GENERAL") && inst.getL(lCondition) != null) {
            processGeneral(inst, results, resultSets, inbound, lines);
        } else if (type.eS().equals("GENERAL")) {
            resultSets = doInstruction(inst, results, resultSets, inbound);
        } else if (type.eS().equals("external")) {
            sendMessage(inst, resultSets, inbound);

        } else if (type.eS().equalsIgnoreCase("PCML")) {
            executeApi(aName.eS().trim(), child, curI, results, resultSets, inbound);
        }
        return resultSets;
    }

}
