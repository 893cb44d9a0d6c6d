package com.branerix.xmg.runtime;

import com.branerix.xmg.inoutbox.BatchEntry;
import com.branerix.xmg.inoutbox.InboxErrorLog;
import com.branerix.xmg.nug.InstFact;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import java.util.Stack;
import java.util.Vector;

/**
 * Executes program instructions against an inbound message.
 */
public class ExpressionEvaluator {
    /**
     * This counter is static, so every evaluator in the process shares one value.
     */
    public static int sequenceNumber = 0;

    // Expression instructions
    public static final Nug IF_CONDITION = Lug.Really("IfCondition");
    public static final Nug EXECUTE_STATEMENT = Lug.Really("ExecuteStatement");
    public static final Nug EXECUTE_INSTRUCTION = Lug.Really("ExecuteInstruction");
    public static final Nug ELSE_CONDITION = Lug.Really("ElseCondition");
    public static final Nug ELSE_IF_CONDITION = Lug.Really("ElseIfCondition");

    public static final Nug lCONDITION = Lug.Really("Condition");
    public static final Nug lEXPRESSION = Lug.Really("expression");
    public static final Nug lINSTRUCTION = Lug.Really("Instruction");
    public static final Nug lNAME = Lug.Really("name");
    public static final Nug lTYPE = Lug.Really("type");
    public static final Nug lSTATEMENT = Lug.Really("Statement");
    public static final Nug lEXECUTE_WORK_ELEMENT = Lug.Really("ExecuteWorkElement");
    public static final Nug lWORK_ELEMENT = Lug.Really("WorkElement");
    public static final Nug lExecuteMethod = Lug.Really("executeMethod");
    public static final Nug lInsertNonExisting = Lug.Really("InsertNonExisting");
    public static final Nug lADD_ELEMENT = Lug.Really("addElement");
    public static final Nug lXPATH = Lug.Really("xpath");
    public static final Nug lVALUE = Lug.Really("value");
    public static final Nug lprocessed = Lug.Really("processed");
    public static final Nug lCONDITIONAL_LOOP = Lug.Really("ConditionalLoop");
    public static final Nug lELEMENT = Lug.Really("element");
    public static final Nug lElement = Lug.Really("Element");
    public static final Nug lCALCULATE_VALUE = Lug.Really("calculateValue");
    public static final Nug lMETHOD = Lug.Really("method");
    public static final Nug lBPCSDOC = Lug.Really("BpcsDoc");
    public static final Nug lRESULTS = Lug.Really("Results");
    public static final Nug lCRITERIA = Lug.Really("Criteria");
    public static final Nug lEQUAL = Lug.Really("Equal");
    public static final Nug lELEMENTS = Lug.Really("Elements");
    public static final Nug lBpcsDoc = Lug.Really("BpcsDoc");
    public static final Nug lsequence = Lug.Really("sequence");
    public static final Nug lMessageDetails = Lug.Really("MessageDetails");
    public static final Nug lErrMsg = Lug.really("ErrMsg");
    public static final Nug lMessageId = Lug.really("MessageId");
    public static final Nug lParameter = Lug.Really("Parameter");
    public static final Nug llooptype = Lug.Really("looptype");
    public static final Nug lwidget = Lug.Really("widget");
    public static final Nug lfield = Lug.Really("field");
    public static final Nug llocaterow = Lug.Really("locaterow");
    public static final Nug lTrigger = Lug.Really("Trigger");
    public static final Nug laction = Lug.Really("action");
    public static final Nug lactionCode = Lug.Really("actionCode");
    public static final Nug lsql = Lug.Really("sql");
    public static final Nug lVariables = Lug.Really("Variables");
    public static final Nug lVariableType = Lug.Really("VariableType");
    public static final Nug lvariableType = Lug.Really("variableType");
    public static final Nug lvalue = Lug.Really("value");
    public static final Nug ldefaultValue = Lug.Really("defaultValue");
    public static final Nug lNamespaceDefinition = Lug.Really("NamespaceDefinition");
    public static final Nug lCurrentElement = Lug.Really("CurrentElement");
    public static final Nug lpriority = Lug.really("priority");
    public static final Nug ltranslation = Lug.Really("translation");
    public static final Nug ltranslate = Lug.Really("translate");
    public static final Nug lConcatenation = Lug.Really("Concatenation");
    public static final Nug lrepeatingElement = Lug.really("repeatingElement");
    public static final Nug lremoveElement = Lug.really("removeElement");
    public static final Nug lExternalInstruction = Lug.Really("ExternalInstruction");
    public static final Nug lpiName = Lug.Really("piName");
    public static final Nug lVerbInstruction = Lug.really("VerbInstruction");
    public static final Nug lverb = Lug.Really("verb");
    public static final Nug lVerb = Lug.Really("Verb");
    public static final Nug lEnvelope = Lug.Really("Envelope");
    public static final Nug lIsInboundLoop = Lug.Really("isInboundLoop");
    public static final Nug lLoopElement = Lug.Really("loopElement");
    public static final Nug lRemoveElement = Lug.Really("removeElement");
    public static final Nug lmakeSubfileElement = Lug.Really("makeSubfileElement");
    public static final Nug lSearchElement = Lug.Really("searchElement");
    public static final Nug lExp_Ev_Processed = Lug.Really("Exp_Ev_Processed");
    public static final Nug lexitInstructionName = Lug.Really("exitInstructionName");
    public static final Nug lsubstring = Lug.Really("substring");
    public static final Nug lSubstring = Lug.Really("Substring");
    public static final Nug lexecuteProgram = Lug.Really("executeProgram");
    public static final Nug lParameters = Lug.Really("Parameters");
    public static final Nug lapiField = Lug.Really("apiField");
    public static final Nug lWorkElements = Lug.Really("WorkElements");
    public static final Nug lMapping = Lug.Really("Mapping");
    public static final Nug linboundPath = Lug.Really("inboundPath");
    public static final Nug lsearchElement = Lug.Really("searchElement");
    public static final Nug lSubstringField = Lug.Really("SubstringField");
    public static final Nug lResetElement = Lug.really("ResetElement");
    public static final Nug lExitProcessInstruction = Lug.really("ExitProcessInstruction");
    public static final Nug lversionid = Lug.Really("versionID");
    public static final Nug lreleaseID = Lug.Really("releaseID");
    public static final Nug ldocumentRootPrefix = Lug.Really("documentRootPrefix");
    public static final Nug lprefix = Lug.Really("prefix");
    public static final Nug ldefaultNamespace = Lug.Really("defaultNamespace");
    public static final Nug lurl = Lug.Really("url");
    public static final Nug lschemaLocation = Lug.Really("schemaLocation");
    public static final Nug lReturnEnv = Lug.Really("ReturnEnv");
    public static final Nug lend = Lug.Really("end");
    public static final Nug llength = Lug.really("length");
    public static final Nug lstart = Lug.Really("start");
    public static final Nug lAcknowledge = Lug.Really("Acknowledge");
    public static final Nug lProcess = Lug.Really("Process");
    public static final Nug lApplicationArea = Lug.Really("ApplicationArea");
    public static final Nug lschemeAgencyID = Lug.Really("schemeAgencyID");
    public static final Nug lnode = Lug.Really("node");
    public static final Nug lBODID = Lug.Really("BODID");
    public static final Nug lBODNames = Lug.Really("BODNames");
    public static final Nug lfromFortress = Lug.Really("fromFortress");
    public static final Nug lmessageID = Lug.Really("messageID");
    public static final Nug lformatRule = Lug.Really("formatRule");
    public static final Nug lUpdateHeader = Lug.Really("UpdateHeader");
    public static final Nug lvariationID = Lug.Really("variationID");
    public static final Nug llid = Lug.Really("lid");
    public static final Nug lentryPoint = Lug.Really("entryPoint");
    public static final Nug lbodName = Lug.Really("bodName");
    public static final Nug lprogramName = Lug.Really("programName");
    public static final Nug lparentSearch = Lug.Really("parentSearch");
    public static final Nug lreturnStatus = Lug.Really("returnStatus");
    public static final Nug lDataArea = Lug.Really("DataArea");
    public static final Nug lprecision = Lug.Really("precision");
    public static final Nug lreturnPI = Lug.really("returnPI");
    public static final Nug lblankPad = Lug.really("blankPad");
    public static final Nug lzeroPad = Lug.Really("zeroPad");
    public static final Nug llastInstruction = Lug.Really("lastInstruction");

    public static final Nug lLXAProcessed = Lug.Really("LXAProcessed");
    public static final Nug lLXAEmptyProcessed = Lug.Really("LXAEmptyProcessed");
    public static final Nug lactionType = Lug.Really("actionType");
    public static final Nug llocation = Lug.Really("location");
    public static final Nug laccountingEntity = Lug.Really("accountingEntity");
    public static final Nug lremovePreviousResults = Lug.Really("removePreviousResults");
    public static final Nug lbatchTotal = Lug.Really("batchTotal");

    // Batch aspects
    public static final Nug lBatches = Lug.Really("Batches");
    public static final Nug lforEachElement = Lug.Really("forEachElement");
    public static final Nug lHugeBodBatchInstruction = Lug.Really("HugeBodBatchInstruction");

    // For BatchEntry
    public static final Nug lHugeBodEntry = Lug.Really("HugeBodEntry");
    public static final Nug lnumberOfLinesPerBatch = Lug.Really("numberOfLinesPerBatch");
    public static final Nug lNUMBEROFLINESPERBATCH = Lug.Really("NUMBEROFLINESPERBATCH");
    public static final Nug lBatchIdentifier = Lug.Really("BatchIdentifier");

    public static final Nug lbatchMessageType = Lug.Really("batchMessageType");
    public static final Nug lbatchIdentifier = Lug.Really("batchIdentifier");
    public static final Nug lbatchStatus = Lug.Really("batchStatus");
    public static final Nug lbodIdVerb = Lug.Really("bodIdVerb");
    public static final Nug lremoveInforNid = Lug.Really("removeInforNid");
    public static final Nug lbatchSequence = Lug.Really("batchSequence");

    public static final Nug lbatchMode = Lug.Really("batchMode");
    public static final Nug lbatchSize = Lug.Really("batchSize");
    public static final Nug lBatchSize = Lug.Really("BatchSize");
    public static final Nug lnounID = Lug.Really("nounID");
    public static final Nug lnounIdentifier = Lug.Really("nounIdentifier");
    public static final Nug lStatement = Lug.really("Statement");
    public static final Nug lCollection = Lug.really("Collection");
    public static final Nug lBatchSequence = Lug.Really("BatchSequence");

    public static final Nug lsetHugeBodMessageType = Lug.Really("setHugeBodMessageType");
    public static final Nug lbatchSizeField = Lug.Really("batchSizeField");
    public static final Nug lProcessAsBatch = Lug.Really("ProcessAsBatch");
    public static final Nug lsetBatchId = Lug.Really("setBatchId");
    public static final Nug lCurrentSequence = Lug.Really("CurrentSequence");
    public static final Nug lBatchCount = Lug.Really("BatchCount");
    public static final Nug lLastBatch = Lug.Really("LastBatch");

    // Triggers
    public static final Nug lInsert = Lug.Really("Insert");
    public static final Nug lExtract = Lug.Really("Extract");
    public static final Nug lExtractAll = Lug.Really("ExtractAll");
    public static final Nug lSendOutbox = Lug.Really("SendOutbox");
    public static final Nug lreleaseAll = Lug.Really("releaseAll");
    public static final Nug lsetReleaseAll = Lug.Really("setReleaseAll");
    public static final Nug lsetBodStatus = Lug.Really("setBodStatus");
    public static final Nug lpass = Lug.Really("pass");

    public static final Nug lError = Lug.really("Error");

    public static final int SQL_ERROR = 100;

    public static final Nug lThreadPool = Lug.really("ThreadPool");
    public static final Nug lHugeBodSettings = Lug.really("HugeBodSettings");
    public static final Nug lLinesPerBatch = Lug.Really("LinesPerBatch");
    public static final Nug lSqlResultSet = Lug.really("SqlResultSet");
    public static final Nug lstartPosition = Lug.really("startPosition");
    public static final Nug lnumberOfCharacters = Lug.really("numberOfCharacters");

    public static final Nug lSQLFailure = Lug.Really("SQLFailure");
    public static final Nug lSQLSuccess = Lug.Really("SQLSuccess");
    public static final Nug lSqlResultSetVariable = Lug.really("SqlResultSetVariable");
    public static final Nug lexpressionRule = Lug.Really("expressionRule");
    public static final Nug ldatabaseVariable = Lug.really("databaseVariable");
    public static final Nug lSQLERRORCODE = Lug.really("SQLErrorCode");
    public static final Nug lxpath = Lug.really("xpath");
    public static final Nug lNormalAttribute = Lug.really("NormalAttribute");
    public static final Nug lAttribute = Lug.really("Attribute");
    public static final Nug lExecuteInstruction = Lug.really("ExecuteInstruction");
    public static final Nug lIsWebService = Lug.really("IsWebService");
    public static final Nug lEmailErrorEvents = Lug.really("EmailErrorEvents");
    public static final Nug lgroup = Lug.really("group");
    public static final Nug lLXComponentLID = Lug.really("LXComponentLID");

    public static final Nug lreset = Lug.really("reset");
    public static final Nug lEqual = Lug.really("Equal");
    public static final Nug lCountElements = Lug.really("CountElements");

    public static String[] operators = { "<", ">", ">=", "<=", "==", "!=", "/", "&&", "||" };
    public static String[] operation = { "+", "-", "*", "/" };
    public static String[] classes = { "substring", "concat" };
    public static char OPEN_PAREN = '(';
    public static char CLOSE_PAREN = ')';
    public static final int MAX_TRIES = 5;
    private Nug inbM = null;
    private NugCur pi = null;
    private Nug result;
    private Nug loopme;
    private Nug loopchild;
    private Nug gotoinstruction;
    private Nug bpcsdoc = null;
    private Nug tempBpcsDoc = null;
    private Nug outbound = null;
    private Nug header = null;
    private NugCur totalPi = null;
    protected Stack expressionStack;
    protected Stack temp;
    private String name;
    private String noun;

    private String currentExpression = null;
    private String deleteProcess = null;
    private String method = null;

    private StringBuffer srid = null;
    private SOAPIHandler handler;

    private BatchEntry be = null;

    private LXBODTranslation lxbodT = null;

    private BodBuilder bld = null;
    private Nug security = null;
    private Nug fortressId = null;

    private OutboundEvent obE = null;

    private Vector piCache = null;

    private Nug errors = null;
    private String msgType = null;

    private String fortid = null;

    /**
     * gEl is fetched once, when the object is constructed. release sets it to null, and initialize
     * does not fetch it again.
     */
    private LXGlobalElements gEl = LXGlobalElements.getInstance();

    private Nug parentN = null;

    protected MsgXCtrl rsMsgx = null;
    private MsgXCtrl sqlMsgXCtrl = null;

    private Nug applicationArea = null;

    private NugCur wsMsg = null;
    private boolean is_ws = false;

    private static InstFact instFact = new InstFact(
            "com.branerix.xmg.runtime.ExpressionEvaluator");

    public static InstFact getInstFact() {
        return instFact;
    }

    /**
     * Constructor
     *
     * @param handler
     *            SOAPIHandler
     */
    public ExpressionEvaluator(Object handler) {
        temp = new Stack<Nug>();
        expressionStack = new Stack<Nug>();
        this.handler = (SOAPIHandler) handler;
        outbound = null;
        bpcsdoc = null;
        piCache = null;

        if (loopme != null)
            loopme.delAll();
        loopme = null;
        inbM = null;
        result = null;
        loopchild = null;
    }

    /**
     * This constructor leaves both stacks and the handler null, so initialize must run before
     * execute, clear or release.
     */
    public ExpressionEvaluator() {
    }

    /**
     * The result is cast to this class. The factory is built with this class's fully qualified
     * name.
     */
    public static ExpressionEvaluator getInst() {
        return (ExpressionEvaluator) instFact.getInst();
    }

    /**
     * release expects initialize to have run. It calls clear on temp and expressionStack and
     * delAll on result without checking them for null. Afterwards every field it nulls must be set
     * again through initialize before execute is called.
     */
    public void release() {
        temp.clear();
        temp = null;

        expressionStack.clear();
        expressionStack = null;

        if (bpcsdoc != null)
            bpcsdoc.delAll();
        bpcsdoc = null;

        if (piCache != null)
            piCache.removeAllElements();
        piCache = null;

        if (loopme != null)
            loopme.delAll();

        msgType = null;
        loopme = null;
        gotoinstruction = null;

        if (header != null) {
            header.delAll();
            header = null;
        }

        lxbodT = null;

        if (tempBpcsDoc != null) {
            tempBpcsDoc.delAll();
            tempBpcsDoc = null;
        }

        if (currentExpression != null)
            currentExpression = null;

        if (loopchild != null) {
            loopchild.delAll();
            loopchild = null;
        }

        if (loopme != null) {
            loopme.delAll();
            loopme = null;
        }

        if (outbound != null) {
            outbound.delAll();
            outbound = null;
        }

        if (errors != null)
            errors.delAll();
        errors = null;

        if (parentN != null) {
            parentN.delAll();
            parentN = null;
        }

        pi = null;

        gEl = null;

        handler = null;

        if (wsMsg != null) {
            wsMsg.release();
            wsMsg = null;
        }

        totalPi = null;
        security = null;
        method = null;
        name = null;

        if (obE != null)
            obE.clear();
        be = null;

        obE = null;
        result.delAll();
        result = null;

        // The controller's return envelope is set to null before the controller is released, so
        // the envelope is no longer held by it when release runs.
        if (rsMsgx != null) {
            rsMsgx.setRetEnv(null);
            rsMsgx.release();
        }

        rsMsgx = null;

        // The SQL controller gets the same treatment as rsMsgx: its return envelope is detached,
        // then it is released.
        if (sqlMsgXCtrl != null)
        {
			sqlMsgXCtrl.setRetEnv(null);
			sqlMsgXCtrl.release();
			sqlMsgXCtrl = null;
        }

        if (bld != null)
            bld.release();
    }

    /**
     * The previous bpcsdoc is replaced without delAll. initialize replaces it again with a new
     * empty BpcsDoc.
     */
    public void setResultSet(Nug res) {
        bpcsdoc = res;
    }

    /**
     * Constructor
     *
     * @param handler
     *            SOAPIHandler
     * @param results
     *            a Nug containing the result set
     */
    public ExpressionEvaluator(Object handler, Nug results) {
        temp = new Stack<Nug>();
        expressionStack = new Stack<Nug>();
        this.handler = (SOAPIHandler) handler;
        outbound = null;
        bpcsdoc = results;
    }

    public void setHandler(Object soaa) {
        handler = (SOAPIHandler) soaa;
    }

    /**
     * Clears the bpcsdoc and the temporary stacks. Can't be undone.
     */
    public void clear() {
        // clear needs a non-null bpcsdoc. The constructor that takes only a handler leaves it
        // null. After clear, temp and expressionStack are null until initialize runs.
        bpcsdoc.delAll();
        bpcsdoc = null;
        temp.clear();
        temp = null;
        expressionStack.clear();
        expressionStack = null;
    }

    /**
     * Constructor
     *
     * @param resultSet
     *            a Nug containing the result set
     */
    public ExpressionEvaluator(Nug resultSet) {
        // No handler is set here. execute calls handler.getMsgXCtrl(), so setHandler or initialize
        // must supply one first.
        temp = new Stack<Nug>();
        expressionStack = new Stack<Nug>();
        outbound = null;
        bpcsdoc = resultSet;
    }

    public void setExpression(String currentExpression) {
        this.currentExpression = currentExpression;
    }

    /**
     * Sets the program instruction, result set and xml (envelope) holding the
     * instructions to translate. Needs to be called before execute.
     *
     * @param piIn
     *            Nug holding the program instruction
     */
    public void initialize(Object soapi, Nug piIn, Nug exitPtPi, Nug secStuff) {

        // The handler argument is cast to SOAPIHandler. Any other type fails with a
        // ClassCastException.
        this.handler = (SOAPIHandler) soapi;

        security = secStuff;

        FactMap fm = new FactMap();

        // Only the fortress id is kept from the security Nug. The cursor opened on it is cleared
        // and released straight away. secStuff must not be null here.
        NugCur sc = NugCur.getInst(secStuff);
        fortressId = sc.getL(BodBuilder.lFortessId);
        sc.clear();
        sc.release();

        rsMsgx = null;

        String piname = exitPtPi.eSLabel();
        Nug piType = exitPtPi.getIA(lTYPE);
        if (piType == null)
            msgType = "";
        else
            msgType = piType.eS();

        // The map key is the exit point's label followed by its type value. For example, label
        // "ProcessOrder" with type "Sync" loads "ProcessOrderSync". Without a type attribute the
        // label alone is used.
        Nug mypi = fm.factLoadMap(Lug.Really(piname + msgType));

        // pi walks piIn itself, not a copy. totalPi keeps the loaded map reachable after the local
        // mypi is dropped.
        this.pi = new NugCur(piIn);
        this.totalPi = new NugCur(mypi);

        bld = BodBuilder.getInst();

        // Every call builds fresh stacks, result, bpcsdoc, outbound and srid. An evaluator that
        // was cleared or released can be used again after this call, except for gEl.
        temp = new Stack<Nug>();
        expressionStack = new Stack<Nug>();
        // Each run gets new Results, BpcsDoc and Envelope holders, so nothing built by an earlier
        // message carries over.
        result = new Nug(" ", lRESULTS);
        bpcsdoc = new Nug("", lBpcsDoc);
        outbound = new Nug("", lEnvelope);
        srid = new StringBuffer();

        tempBpcsDoc = null;
        loopme = null;
        piCache = null;

        mypi = null;
        loopchild = null;
    }

    /**
     * Navigates the program instruction for the inbound message. The
     * translated envelope is placed on the handler's return envelope.
     *
     * @return always null
     */

    public Nug execute(Nug inmsg) {
        Nug c = null; // the current program instruction
        // current is a clone of the instruction root, so condition processing on it does not
        // change the collection that pi walks.
        Nug current = (Nug) pi.getColl().clone();
        boolean done = false;
        boolean pass = false;
        Nug retEnv = null;
        Nug type = current.getIA(lTYPE);
        obE = new OutboundEvent();

        // Will navigate each instruction in a loop, until PI is complete.
        // Assigns the current instruction to c. Will not navigate the
        // loop when it is done.

        while (!done && (c = pi.getNext()) != null) {
            Nug tN = c.getIA(lTYPE);

            // Once a message carrying IsWebService is seen, is_ws stays true. Nothing in this
            // class sets it back to false.
            if (inmsg.getL(lIsWebService) != null)
                is_ws = true;
            // This branch applies when the root of the program instruction is itself a Condition.
            // In that case the whole instruction is evaluated once, on the first pass, and done
            // stops the loop, so no child instruction is examined on its own.
            if (!done && current != null && type != null && type.eS().equalsIgnoreCase("Condition")) {

                // ApplicationArea is copied and then removed from the inbound message, so
                // processCondition sees the message without it. The copy is kept in the
                // applicationArea field until the condition has run and the outbound is attached,
                // and is then deleted.
                if (inmsg.getL(lApplicationArea) != null) {
                    applicationArea = (Nug) inmsg.getL(lApplicationArea).clone();
                    inmsg.delL(lApplicationArea);
                }


                pass = processCondition(current, false, inmsg);
                done = true;

                Nug out = getOutbound();

                // The error log is written only when the ThreadPool map has an EmailErrorEvents
                // entry whose group attribute equals "lxconnectr", ignoring case. It is also
                // skipped when either lookup returns null.
                Nug map = handler.getMsgXCtrl().getFactMap().factLoadMap(lThreadPool);

                if (map != null) {
                    map = map.getL(lEmailErrorEvents);

                    if (map != null && map.getIA(lgroup) != null && map.getIA(lgroup).eS().equalsIgnoreCase("lxconnectr"))
                        new InboxErrorLog(out, inmsg, security, map);
                }

                // Collected errors go at the tail of the outbound envelope before it is copied to
                // the return envelope.
                if (out != null && errors != null) {
                    out.insTail(errors);
                }

                // The outbound envelope is cloned before it is attached, because out.delAll()
                // below empties the original. An existing return envelope gets the copy at its
                // head; otherwise the copy becomes the return envelope.
                if (handler.getMsgXCtrl().getRetEnv() != null && out != null)
                    handler.getMsgXCtrl().getRetEnv().insHead((Nug) out.clone());
                else if (out != null)
                    handler.getMsgXCtrl().setRetEnv((Nug) getOutbound().clone());

                if (applicationArea != null) {
                    applicationArea.delAll();
                    applicationArea = null;
                }

                out.delAll();
                out = null;
                map = null;
                // done is already true here, so the loop ends on the next test. The continue only
                // skips the child-level Condition check below.
                continue;
            }

            // This check only runs when the root is not a Condition. The first child whose type is
            // Condition is evaluated on a clone, and that ends the loop. Children before it are
            // read and passed over.
            if (!done && c != null && tN != null && tN.eS().equalsIgnoreCase("Condition")) {
                pass = processCondition((Nug) c.clone(), false, inmsg);
                done = true;
            }
        }

        if (!done && c != null && c.eLabel() == EXECUTE_INSTRUCTION) {

            Nug instruction = fetchExpression(c);

            if (instruction != null && instruction.getIA(lTYPE) != null && instruction.getIA(lTYPE).eS().equalsIgnoreCase("SQL")) {

        		handler.attemptToUseNewSOAPIHandler(instruction);

            }  else if (instruction != null && instruction.getIA(lTYPE) != null && instruction.getIA(lTYPE).eS().equalsIgnoreCase("Condition") && !done ) {
        		pass = processCondition(instruction, false, inmsg);
        		if (!pass)  {
        			done = true;
        		}

        	}

        }

        // obE is only set for the duration of one execute call. release clears it only if a call
        // left it set.
        obE = null;
        current = null;
        inmsg = null;

        return retEnv;
    }

    public void setPI(NugCur nccPI, NugCur nccTotPI) {
        pi = nccPI;
        totalPi = nccTotPI;
        pi.clear();
        totalPi.clear();
    }

    public void setDeleteProcess(String element) {
        deleteProcess = element;
    }

    public String getDeleteProcess() {
        return deleteProcess;
    }
}
