package com.branerix.xmg.runtime;

import com.branerix.xmg.inoutbox.BatchEntry;
import com.branerix.xmg.inoutbox.InboxErrorLog;
import com.branerix.xmg.nug.InstFact;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import java.util.Stack;
import java.util.Vector;
import com.branerix.xmg.nug.Log;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.StringTokenizer;
import java.text.SimpleDateFormat;
import java.util.Date;
import com.branerix.xmg.inoutbox.BatchEntryDao;
import com.branerix.xmg.nug.FormatXML;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import com.branerix.xmg.nug.FormatTranslator;
import com.branerix.xmg.perfruntime.BodMaker;
import bsh.EvalError;
import bsh.Interpreter;
import java.math.BigDecimal;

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
	/**
	 * Child labels are matched against these with ==, not by name.
	 */
    public static final Nug EXECUTE_INSTRUCTION = Lug.Really("ExecuteInstruction");
    public static final Nug ELSE_CONDITION = Lug.Really("ElseCondition");
    public static final Nug ELSE_IF_CONDITION = Lug.Really("ElseIfCondition");

    public static final Nug lCONDITION = Lug.Really("Condition");
	/**
	 * Labels in this class are compared by identity (==) with these constants, so each must be the
	 * very Nug that Lug returns for that name.
	 */
    public static final Nug lEXPRESSION = Lug.Really("expression");
	/**
	 * This <code>Nug</code> is a singleton reference holding the <code>Nug</code> for the string "Instruction".
	 */
    public static final Nug lINSTRUCTION = Lug.Really("Instruction");
	/**
	 * This <code>Nug</code> is a singleton reference holding the <code>Nug</code> for the string "name".
	 */
  /** Label for name */
    public static final Nug lNAME = Lug.Really("name");
	/**
	 * This <code>Nug</code> is a singleton reference holding the <code>Nug</code> for the string "type".
	 */
	/**
	 * Attribute labels read from the child nodes handed to the concat and substring methods.
	 */
     //Class name constants
  /** Label for type */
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
    /**
     * ConditionalLoop
     */
    public static final Nug lCONDITIONAL_LOOP = Lug.Really("ConditionalLoop");
    public static final Nug lELEMENT = Lug.Really("element");
    public static final Nug lElement = Lug.Really("Element");
    public static final Nug lCALCULATE_VALUE = Lug.Really("calculateValue");
    public static final Nug lMETHOD = Lug.Really("method");
    public static final Nug lBPCSDOC = Lug.Really("BpcsDoc");
    public static final Nug lRESULTS = Lug.Really("Results");
    public static final Nug lCRITERIA = Lug.Really("Criteria");
    public static final Nug lEQUAL = Lug.Really("Equal");
	/**
	 * This <code>Nug</code> is a singleton reference holding the <code>Nug</code> for the string "Elements".
	 */
    public static final Nug lELEMENTS = Lug.Really("Elements");
  /** Label for BpcsDoc */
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
	/**
	 * Same name as lVALUE.
	 */
  /** Label for value */
    public static final Nug lvalue = Lug.Really("value");
    public static final Nug ldefaultValue = Lug.Really("defaultValue");
    public static final Nug lNamespaceDefinition = Lug.Really("NamespaceDefinition");
    public static final Nug lCurrentElement = Lug.Really("CurrentElement");
    public static final Nug lpriority = Lug.really("priority");
  /** Label for translation */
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
  /** Label for length */
    public static final Nug llength = Lug.really("length");
  /** Label for start */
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
  /** Label for DataArea */
    public static final Nug lDataArea = Lug.Really("DataArea");
  /** Label for precision */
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

	/**
	 * This <code>Nug</code> is a singleton reference holding the <code>Nug</code> for the string "HugeBodEntry".
	 */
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

    //valid comparison and logical operators
    public static String[] operators = { "<", ">", ">=", "<=", "==", "!=", "/", "&&", "||" };
    //valid operations in Compute object
    public static String[] operation = { "+", "-", "*", "/" };
    //valid classes
    public static String[] classes = { "substring", "concat" };
    public static char OPEN_PAREN = '(';
    public static char CLOSE_PAREN = ')';
    public static final int MAX_TRIES = 5;
	// incoming message.
    private Nug inbM = null;
    private NugCur pi = null;
	// messages from added instructions.
    private Nug result;
    private Nug loopme;
    private Nug loopchild;
	/**
	 * Envelope holding the instruction to repeat for a looping SQL instruction.
	 */
    private Nug gotoinstruction;
	/**
	 * This <code>Nug</code> holds the inbound document with the batch size and batch identifier.
	 */
	// bpcs db work file
    private Nug bpcsdoc = null;
	// temporary bpcs db work file that contains the old data.
    private Nug tempBpcsDoc = null;
	/**
	 * this holds an outbound BOD.
	 */
	//  generated message for dataArea handleing.
    private Nug outbound = null;
    private Nug header = null;
    private NugCur totalPi = null;
    protected Stack expressionStack;
    protected Stack temp;
    private String name;
	/**
	 * Used as the label that selects this noun's entry under HugeBodSettings.
	 */
	// aclv term for this conversion if any.
    private String noun;

    private String currentExpression = null;
    private String deleteProcess = null;
    private String method = null;

    private StringBuffer srid = null;
	// xml message compiler and translator					
    private SOAPIHandler handler;

	/**
	 * This <code>BatchEntry</code> is used to hold the batch entry.
	 */
	//  event processor.
    private BatchEntry be = null;

    private LXBODTranslation lxbodT = null;

	//  outbound message builder
    private BodBuilder bld = null;
	// security tags and values for the outbound message.
    private Nug security = null;
    private Nug fortressId = null;

	/**
	 * This <code>OutboundEvent</code> is used to send outbound BODs.
	 */
    private OutboundEvent obE = null;

	// holds cur's for blocks.
    private Vector piCache = null;

	//keep errors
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

	// keep the inbound message for web service processing.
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
     * @return the outbound envelope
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

                retEnv = (Nug) out.clone();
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

        return retEnv == null ? getOutbound() : retEnv;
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




	public Nug fetchExpression(Nug n) {
		if(n.getIA(lNAME) != null && n.eLabel() == ExpressionEvaluator.EXECUTE_INSTRUCTION) {
			return fetchInstruction(n.getIA(lNAME).eS(), 5);
		}
		return null;
	}
    


    public void syncData() {
        if (tempBpcsDoc != null && bpcsdoc != null) {
            NugCur nc = NugCur.getInst(tempBpcsDoc);
            Nug nxt = null;
            while((nxt = nc.getNext()) != null) {
                updateBD(nxt);
            }
            nc.release();
        }
    }

    public void updateBD(Nug n) {
        boolean hasc = n != null &&  n.getHead() != null;
        NugCur nc = NugCur.getInst(bpcsdoc);
        Nug nxt = null;
        boolean found = false;
        while (!found && (nxt = nc.getNext()) != null) {
            if (nxt.eLabel() == n.eLabel()) {
                found = true;
            }
        }
        nc.release();
        if (!found) {
            bpcsdoc.insHead(n);
        }
        if (found && hasc) {
            NugCur nt = NugCur.getInst(n);
            Nug c = null;
            while ((c = nt.getNext()) !=null) {
                if (nxt.getL(c.eLabel()) == null) {
                    nxt.insTail(c);
                }
            }
            nt.release();
        }

    }

    public Nug processSqlStatement(Nug instN,
                                            Nug msg,
                                            Nug resultset) {

        Nug ins = (Nug)instN.clone();
        NugCur nc = NugCur.getInst(ins);
        Nug current = null;
        Nug statement = null;
        Nug p = null;
        Nug x = null;
        boolean isresltset = instN.eLabel() == lSqlResultSet;
        boolean isSqlDef = instN.eLabel() == BodBuilder.lSqlDefinition;
        String sql = null;
        syncData();

        if (isSqlDef) {
            resetGotoInstruction(ins);
        }
        while (nc != null &&  (statement = nc.getNext()) != null ) {

            if (statement.eLabel() == ExpressionEvaluator.lSTATEMENT) {
                Nug sqla = statement.getIA(lsql);
                Nug wrkEl = statement.getL(BodBuilder.lWorkElement);

                //check for type = sqlerrorcode
                boolean sqlErr = false;
                if (wrkEl != null) {
                    NugCur weAL = NugCur.getInst(wrkEl);
                    Nug type = weAL.getL(lTYPE);
                    sqlErr = type != null &&
                            type.eS().equals("Sqlerrorcode");
                    weAL.release();
                }

                Nug widget = statement.getIA(lwidget);
                sql = makeSqlStatment(sqla, statement, msg);
                x = getOutbound();
                Nug looptype = statement.getIA(llooptype);
                if (bpcsdoc != null && bpcsdoc.getHead() == null && tempBpcsDoc != null) {
                    bpcsdoc = (Nug) tempBpcsDoc.clone();
                    x = bpcsdoc;
                }

                if (bpcsdoc.getNCColl().getHead() != null) {

                    boolean isForLoop = looptype != null && looptype.eS().equalsIgnoreCase("forloop");
                    boolean isIterateRows = looptype != null && looptype.eS().equalsIgnoreCase("iteraterows");

                    Nug isloopme = null;
                    if (loopme != null)
                        loopme.getNCColl().getHead();

                    if (looptype != null && (isForLoop || isIterateRows) ||
                            (isloopme != null && instN.getIA(llooptype).eS().equalsIgnoreCase("true")  && loopme != null)) {
                        loopchild = setLoopData(looptype,
                                                sql, instN, msg, x, loopme, statement);
                    }
                    else if(widget !=null) {
                        fetchWidgetData(widget,
                                        sql, msg, x, statement);
                    }
                    else {
                        current = fetchSqlData(sql, bpcsdoc, x, msg, statement, sqlErr, wrkEl);
                    }
                }/** end if(bpcsdoc.getNCcoll la) **/ else {
                    current = fetchGenSqlStatement(sql, wrkEl, statement,
                                                    msg, sqlErr, x, widget);
                } /** end else(bpcsdoc.getNCcoll la) **/
            }
			else if (statement.eLabel() == lEXECUTE_WORK_ELEMENT) {
				Nug val = statement.getIA(lVALUE);
				if (val !=  null && statement.getIA(lADD_ELEMENT) != null &&
						statement.getIA(lCALCULATE_VALUE) != null) {
					String value = val.eS();
					currentExpression = value;
					createStack();
					// evaluate the value based on the rule
					value = getCalculatedValue(bpcsdoc, msg);
					// add the value back into the inbound message
					addToInbound(statement.getIA(lXPATH).eS(), msg, value);
				}
			}
            else if (statement.eLabel() == ExpressionEvaluator.lELEMENTS) {
                Nug elements = statement;
                Nug namespacedata = getNamespace();
                if (statement.getIA(llooptype) != null &&
                        statement.getIA(llooptype).eS().
                                                equalsIgnoreCase("true") ) {

                    Nug temp;
                    int batchs = 0;
                    int batchseq = 0;
                    if (be != null) {
                        batchs = be.getBatchSize();
                        batchseq = be.getBatchSequence();
                    }
                    if (batchs > 0 && batchseq > 1) {
                        temp = new Nug("", ExpressionEvaluator.lEnvelope);
                        temp.insHead(header);
                        header = temp;
                    }
                    else {
                        if (header != null) {
                            temp = header;
                        }
                        else{
                            temp = getOutbound();
                        }
                        header = outbound;
                    }
                    if (loopchild != null && loopchild.getL(ExpressionEvaluator.lBpcsDoc) != null && loopchild.getL(ExpressionEvaluator.lBpcsDoc).eS().equalsIgnoreCase("getnext")) {
                        loopchild = loopchild.getL(ExpressionEvaluator.lBpcsDoc);
                    }
                    if (loopchild != null) {

                        loopchild = updateTempBpcsDoc(bpcsdoc, loopchild);

                    }
                    outbound = bld.makeLineBod(temp, loopchild, elements, noun,
                                                        namespacedata, msg, this,
                                                        header,
                                                        security, be);
                    setOutbound(outbound);
                    if (batchs > 0) {
                        NugCur mc = NugCur.getInst(outbound);
                        boolean done = false;
                        Nug n;
                        while (!done && (n = mc.getNext()) != null) {
                            if (n.eLabel() == temp.getHead().eLabel()) {
                                header.replL(n);

                                done = true;
                            }
                        }
                        mc.release();
                        header =
                                (Nug) header.getHead().clone();
                    }
                    temp = null;
                } else {
                    tempBpcsDoc = makeBpcsData(msg, bpcsdoc);
                    header = makeHeader(bpcsdoc, outbound, msg, elements, namespacedata);
                    setOutbound(header);
                }
                elements = null;
                namespacedata = null;
                handler.getMsgXCtrl().setRetEnv(null);
            }

        else if (!isresltset && statement.eLabel() == EXECUTE_INSTRUCTION) {
			Nug n = fetchInstruction(statement.getIA(lNAME).eS(), 5);
			processCondition(n, false, msg);
        }
        } /** while */
        nc.release();
        ins = null;
		return current;
	}

    public void resetGotoInstruction(Nug sqlDefInst) {
        Nug fst = sqlDefInst.getL(lStatement);
        Nug looptype = fst.getIA(llooptype);
        if (looptype != null &&
                looptype.eS().equalsIgnoreCase("forloop") &&
                gotoinstruction != null) {
            gotoinstruction.delAll();
            gotoinstruction.insTail(sqlDefInst);
        }
    }

    public String makeSqlStatment(Nug sqla, Nug statement,
                                   Nug msg) {
        String sql = null;

        if (sqla != null) {

                sql = sqla.eS();
            if (statement.getL(lVariables) != null) {
               sql = replaceVariablesInSql(statement, msg, sql);

            }


        } else {
            sql = statement.eS();
        }
        return sql;
    }

    public Nug setLoopData(Nug looptype,
                                    String sql,
                                    Nug instN,
                                    Nug msg,
                                    Nug bd,
                                    Nug loopme,
                                    Nug statement) {

        boolean isForLoop = looptype != null && looptype.eS().equalsIgnoreCase("forloop");
        boolean isIterateRows = looptype != null && looptype.eS().equalsIgnoreCase("iteraterows");

        Nug loopT = instN.getIA(llooptype);
        if ((isForLoop || isIterateRows)) {

            if (tempBpcsDoc == null) {
                tempBpcsDoc = bpcsdoc;
            }
            loopchild = getSqlData(sql, tempBpcsDoc, msg, bd);
            if (loopchild != null) {

            insertDoc(loopchild, false);
            }
        } else if (loopme != null && loopme.getNCColl().getHead() !=
                     null &&
                     loopT.eS().equalsIgnoreCase("true") ) {
            loopchild = updateChild(sql, loopchild, msg, bd, statement);
        } /** end else if(loopme... **/

        return loopchild;
    } /** end method **/

    public void fetchWidgetData(Nug widget, String sql, Nug msg,
                                 Nug x,
                                 Nug statement){

        Nug rs;
        boolean concatNotes = widget.eS().equalsIgnoreCase("concatnotes") ;
        if (concatNotes) {
            rs = execSQLStatement(parseSqlStatement(sql, msg , x));
            if (rs != null && rs.getHead() != null) {
                Nug fld = statement.getIA(lfield);
                Nug locRow = statement.getIA(llocaterow);
                Nug temp = null;
                if (fld != null && locRow != null) {
                    temp = SoaWidget.ConcatNotes(rs, fld.eS(), locRow.eS());
                }
                else if (fld != null) {
                    temp = SoaWidget.ConcatNotes(rs, fld.eS(), "first"); //default locaterow to "first"
                }
                if (temp != null && temp.getHead() != null && temp.getHead().eS() != null)
                insertDoc(temp, false);
            }
            rs = null;
        }

    }

	public Nug fetchSqlData(String sql, Nug bd, Nug x,
									 Nug msg, Nug statement,
									 boolean sqlErr, Nug wrkEl) {
		Nug sqlF = statement.getL(lSQLFailure);

		Nug sqlS = statement.getL(lSQLSuccess);
		Nug error = null;
		Nug temp = fetchData(sql, bd, x, msg);
		if (sqlErr) {
			error =
					new Nug(0, Lug.Really(wrkEl.getIA(lvalue).eS()));
		}
		String t = getFrom(sql);
		if (temp != null && temp.getHead() != null) {
			temp = temp.getHead();
		}
		if (sqlErr) {
			temp.insTail(error);
		}
		if ((sqlF != null && temp.getHead() == null)) {
			if (t != null && t.trim().length() > 0) {
				temp = addSqlSInst(sqlF, temp);
				temp = temp.getHead();
			} else if (sqlS != null) {
				temp = getValFromSuccess(sqlS);
			}
		} 
		else if (sqlF != null &&
					temp.getL(lMessageDetails) != null) {
			temp = addSqlSInst(sqlF, temp);
		} 
		else if (sqlS != null && temp.getHead() != null) {
			temp = addSqlSInst(sqlS, temp);
		}
		else if (temp.getHead() == null) {
			temp = makeErrorFromStatement(sql, temp);
		}
		insertDoc(temp, false);
		
		if(statement.getL(lWorkElements) != null) {
			setStatementWorkElements(statement, msg , temp);
		}
		else if (wrkEl != null && wrkEl.getIA(lTYPE).
				equals("Sqlerrorcode")) {
			error.aI(100);
			temp.insTail(error);
			insertDoc(temp, false);
		}
		
		Log.addLog(310, sql, temp, null,
				"ExpressionEvaluator:processSqlStatement");
		
		return temp;
	}
    
    protected Nug getValFromSuccess (Nug suc) {
		Nug dbvar = suc.getHead().getIA(ldatabaseVariable);
		Nug val = suc.getHead().getIA(ldefaultValue);
		Nug ret = null;
		int k = dbvar.eS().indexOf('.');
		if (k != -1) {
			String tab = dbvar.eS().substring(0, k);
			ret = new Nug("", Lug.really(tab));
			String var = dbvar.eS().substring(k + 1);
			ret.insHead(new Nug(val.eS(), Lug.really(var)));
			return ret;
		}
		return suc;
    }
    
	protected Nug makeErrorFromStatement(String sql,
		Nug temp){

		String lower = sql.toLowerCase();
		String from = getFrom(sql);
		int sel = lower.indexOf("select");
		int frm = lower.indexOf("from");
		int all = lower.indexOf(" * ");
		Nug chld = null;
		chld = new Nug("", Lug.Really(from));
		String ss,lab;
		if(sel == 0) {
			ss = sql.substring(7, frm);
			int comma = ss.indexOf(',');

				if(comma == -1 && isCount(ss)) {
					chld = setCount(chld, ss);
				}
				else if(all != -1 && sel < all && all < frm) {
					 chld = addAll(chld);
				}
				else {
				StringTokenizer st = new StringTokenizer(ss, ",");
				String t=null;
				int per = -1;
				lab = null;
				while(st.hasMoreElements()) {
				t = st.nextToken().trim();
				per = t.indexOf('.');
				if(isCount(t)) {
					chld = setCount(chld, t);
				}
				else if(isAs(t)) {
						chld = setAs(chld, t);				 	
				}
				else if(isSUBS(t) || per != -1) {
						if ((!t.startsWith(from)) || per == -1) {
							continue;
						}
						lab = t.substring(per + 1);
						if (!areDigits(lab))
						 chld.insTail(new Nug(" ", Lug.Really(lab)));
					}
					else if(!areDigits(t)) {
						chld.insTail(new Nug(" ", Lug.Really(t)));
					}
				}
				}
		}
		
		if(chld.getHead() != null)
		    temp.insTail(chld);
		return temp;
	}
    
    private Nug addAll(Nug child) {
    	
		Nug retMsg = new Nug();
		FactBug bug = getAConnection(retMsg);
		if (bug != null) {
			Statement st1 = null;
			ResultSet rs = null;
			try {
				st1 = bug.getConnection().createStatement();
				String sql = "SELECT * FROM " + child.eSLabel();
				rs = st1.executeQuery(sql);
				ResultSetMetaData rsMetaData = rs.getMetaData();
				int numberOfColumns = rsMetaData.getColumnCount();
				String col = null;
				for (int i = 1; i <= numberOfColumns; i++) {
					col = rsMetaData.getColumnName(i);
					child.insTail(new Nug(" ", Lug.Really(col)));
				}
				rs.close();
				st1.close();
				bug.release();
			}
			catch (Exception e) {
				Log.addLog(310, child, "AddAll:ExpressionEvaluator");
				closeQuietly(rs, st1);
				bug.release();
			}
		}
    	return child;
    }

    
    private void closeQuietly(ResultSet rs, Statement st) {
    	try {
    		if (rs != null) rs.close();
    	} catch (SQLException e) {
    	}
    	try {
    		if (st != null) st.close();
    	} catch (SQLException e) {
    	}
    }

    private boolean isSUBS(String tok) {
    	String lower = tok.toLowerCase();
    	if(lower.indexOf("substr(") != -1)
    		return true;
    	else
    		return false;
    }
    
    private boolean isAs(String tok) {
    	String lower = tok.toLowerCase();
    	if(lower.indexOf(" as ") != -1)
    		return true;
    	else
    		return false;
    }
    
    private Nug setAs(Nug chld, String tok) {
    	String lower = tok.toLowerCase();
    	int ind = lower.indexOf(" as ");
    	if(ind != -1) {
	    	String s = tok.substring(ind+4);
	    	int k = s.indexOf('.');
	    	if(k == -1) {
	    		chld.insTail(new Nug("", Lug.Really(s.trim())));
	    	}
	    	else {
	    		s = s.substring(k+1);
	    		chld.insTail(new Nug("", Lug.Really(s.trim())));
	    	}
	    }
    	return chld;
    }
    
    private boolean isCount(String tok) {
    	String lower = tok.toLowerCase();
    	if(lower.indexOf("count(") != -1)
    		return true;
    	else
    		return false;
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

    public Nug addSqlEInst(Nug sqlE, Nug reply) {
        NugCur nc = NugCur.getInst(sqlE);
        Nug nxt = null;
        if (reply == null) {
            reply = new Nug();
        }
        if (reply.getHead() == null) {
            reply.insHead(new Nug("Execute", ExpressionEvaluator.lBpcsDoc));
        }
        while((nxt = nc.getNext()) != null) {
            if (nxt.eLabel() != ExpressionEvaluator.lBpcsDoc) {
	  	        if (nxt.eLabel() == ExpressionEvaluator.lSqlResultSetVariable) {
    	            Nug vart = nxt.getIA(lvariableType);
					Nug expR = nxt.getIA(lexpressionRule);
    	            Nug defValue = nxt.getIA(ldefaultValue);
    	            Nug var = nxt.getIA(ldatabaseVariable);
					Nug xpa = nxt.getIA(lxpath);
    	            if (vart != null && vart.eS().equalsIgnoreCase("SQLERRORCODE")) {
						Nug x = new Nug(lSQLERRORCODE);
						if (var != null) {
							x.aS(var.eS());
						}
						if (expR != null) {
							x.insTail(new Nug(expR.eS(), lexpressionRule));
						}
						reply.getL(ExpressionEvaluator.lBpcsDoc).insHead(x);
					}
                    else if (defValue != null && var != null && vart != null && vart.eS().equalsIgnoreCase("database")) {
	                int in = var.eS().indexOf('.');
	                if (in != -1) {
		                Nug varL = Lug.Really(var.eS().substring(in + 1));
	                    Nug rowL = Lug.Really(var.eS().substring(0,
	                        in));
	                    Nug row = new Nug("0", rowL);
	                    row.insTail(new Nug(defValue.eS(), varL));
	                    reply.getL(ExpressionEvaluator.lBpcsDoc).insHead(row);
	                }
	                else {
		            Nug varL = Lug.Really(var.eS());
		            reply.getL(ExpressionEvaluator.lBpcsDoc).insHead(new Nug(defValue, varL));
		        }
		    }
                }/** end if(nxt.label... **/
            }/** end if(nxt.label... **/
        }/** end while **/
        nc.release();
        return reply;
    }


    public Nug addSqlSInst(Nug sqlS,Nug reply)
    {

    	NugCur nc = NugCur.getInst(sqlS);
    	Nug nxt = null;
    	NugCur ncR = null;
    	Nug newChld  = null;

    	if (reply != null && reply.getHead()== null ) {
    		reply.insHead(new Nug("",lBpcsDoc));
    	}
    	while ((nxt = nc.getNext())!=null)
    	{
    		if (nxt.eLabel() == lSqlResultSetVariable) {

    			Nug vart = nxt.getIA(lvariableType);
    			Nug expR = nxt.getIA(lexpressionRule);
    			Nug defValue = nxt.getIA(ldefaultValue);
    			Nug var = nxt.getIA(ldatabaseVariable);
    			String dbname = null;
    			String table  = null;
    			Nug xpath = nxt.getIA(lxpath);
    			Nug row = null;
    			Nug e =null;
    			int k = -1;

    			if (vart!=null && vart.eS().equalsIgnoreCase("database")) {
    				if (var!= null)
    					k =var.eS().indexOf('.');
    				if (k!=-1)
    				  row = Lug.Really(var.eS().substring(0,k) );
    				if (row != null) {
        				if (reply.eLabel()==row && reply.getL(lMessageDetails)!=null)
        				{
        					reply.delL(lMessageDetails);
        					Nug v = new Nug(defValue.eS(),Lug.really(var.eS().substring(k+1)));
        					reply.insTail(v);
        					return reply;

        				}
    					if (reply.eLabel() != lBpcsDoc && reply.getL(lBpcsDoc)== null ) {
    						reply.insTail(new Nug("",lBpcsDoc));
    					}

    		    		if (reply.eLabel() == lBpcsDoc)
    		    			e = reply.getL(row);
    		    		else
    						e = reply.getL(lBpcsDoc).getL(row);
    		    		dbname = var.eS().substring(k+1);
    		    		table = var.eS().substring(0,k);


    				}
    				else {
    					row = Lug.really(var.eS());
        				e = reply.getL(lBpcsDoc).getL(row);
            			dbname = var.eS();
            			table = dbname;
    				}
    			Nug n = null;

    			boolean found = (e!=null);
    			if (!found) {
    					if (expR!=null && (!expR.eS().equalsIgnoreCase("AddElementIfNotBlank") && !expR.eS().equalsIgnoreCase("NeverAddElement"))) {

    						if (defValue != null) {
    							e = reply.getL(lBpcsDoc);
    							// a qualified variable gets its own table element holding the default value
    							if (e!=null && !table.equalsIgnoreCase(dbname)) {
                						Nug t =  new Nug("",Lug.really(table));
                						t.insTail(new Nug(defValue.eS(),Lug.really(dbname)));
                						e.insHead(t);
                				}
    						}
    					}
    				continue;

    			}
    			else {

    				if (expR!=null && (expR.eS().equalsIgnoreCase("AddElementIfNotBlank") || expR.eS().equalsIgnoreCase("NeverAddElement"))) {
    					if (e.eS().trim().length()==0)
    						e.del();
            			continue;
    				}
    				else
    				if (defValue!=null) {
    					if (e.getL(Lug.Really(dbname))!= null)

    						e.getL(Lug.Really(dbname)).aS(defValue.eS());
    					else
    						e.insTail(new Nug(defValue.eS(),Lug.really(dbname)));
    					continue;
    				}
    			}
    			}


    		}

    	}
    	nc.release();
    	return reply;
    }

    public synchronized Nug fetchGenSqlStatement(String sql, Nug wrkEl,
    		Nug statement,Nug msg, boolean sqlErr,Nug x, Nug widget)
    {
    	Nug rs = null;
    	Nug error = null;
    	Nug sqlF = statement.getL(lSQLFailure);
    	Nug sqlS= statement.getL(lSQLSuccess);

    	if (sqlErr) {
           	error = new Nug(0,Lug.Really(wrkEl.getIA(lvalue).eS()));
    	}

      	 String mySqlS = parseSqlStatement(sql,msg,x);
         Log.addLog(325, mySqlS, "SubstitutedsqL" );

         rs = execSQLStatement(mySqlS);


         if (rs!=null && rs.getHead()!=null) {

        	if ( statement.getL(lWorkElements)!=null && !sqlErr) {
        		setStatementWorkElements(statement,msg,rs);
        		insertDoc(rs, false);
        	}
        	else
        	if (widget !=null && widget.eS().equalsIgnoreCase("concatnotes")) {
        		Nug temp = SoaWidget.ConcatNotes(rs,statement.getIA(lfield).eS(),statement.getIA(llocaterow).eS());
        		insertDoc(temp, false);
        	}
        	else {
        		insertDoc(rs, false);
        	}
        }
        else
        if (sqlErr) {
        	rs.insTail(error);
    		insertDoc(rs, false);
        }

        if (sqlF!=null && rs!=null && rs.getHead()== null) {
        	rs = addSqlSInst(sqlF,rs);
        	insertDoc(rs, false);
        }
        else
        if (sqlS!=null && rs!=null && rs.getHead()!=null) {
        	rs = addSqlSInst(sqlS,rs);
        	insertDoc(rs, false);
        }
        return rs;

    }

    public void updateChild(Nug bd,Nug newChild)
    {
       	NugCur nc = NugCur.getInst(bd);
    	Nug n = null;
    	boolean found =false;

    	while ( !found && (n=nc.getNext())!=null)
    	{
    		if (n.eLabel() == newChild.eLabel()) {
    			NugCur nc2 = new NugCur(n);
    			Nug c=null;
    			while ((c=nc2.getNext())!=null) {
    	        	Nug lab = Lug.really(c.eSLabel());
    	        	if (newChild.getL(lab) == null)
      	        		newChild.insTail(c);


    	        }
    			found = true;
    			nc.del();
    			nc.insHead(newChild);

    		}
    	}
    	nc.release();
    }

    public Nug updateTempBpcsDoc(Nug bpcsDoc,Nug loopchld)
    {
       	NugCur ncBD = NugCur.getInst(bpcsDoc);
       	Nug n ;
    	while ( (n=ncBD.getNext()) !=null)
    	{
           	NugCur ncLC = NugCur.getInst(loopchld);
           	Nug lc;
           	boolean added = false;
           	while ((lc = ncLC.getNext()) !=null)
           	{
           		if (n.eLabel() == lc.eLabel() && n.getHead()!=null && n.eI() == lc.eI() )
           		{
           			NugCur ncCE = NugCur.getInst(n);
           			Nug nce;
               		while ((nce = ncCE.getNext())!= null)
               		{
               			Nug ce = lc.getL(nce.eLabel());
               			if (ce == null)
               				lc.insTail(nce);


               		}

               		added = true;
               		ncCE.release();
           		}
           		else if (n.eLabel() == lc.eLabel())
           		{
           			added = true;
           		}

           	}
           	if (added == false)
           	{
           		ncLC.insTail(n);
           	}
           	if (ncLC!= null)
           	{
           		ncLC.release();
           	}




    	}
    	ncBD.release();
    	return loopchld;

    }



    public boolean matchedValues(Nug currentEl, Nug match)
    {
    	NugCur nc = NugCur.getInst(match);
    	Nug n;
    	boolean found = true;

    	while ((n=nc.getNext())!=null) {
    		Nug nx = currentEl.getL(n.eLabel());
    		if (nx == null || !nx.eS().equalsIgnoreCase(n.eS()))
    			found = false;

    	}
    	if (nc!= null) nc.release();
    	return found;
    }

    public String replaceVariablesInSql(Nug statement, Nug msg, String sql) {

    	NugCur sc = NugCur.getInst(statement.getL(lVariables));
    	Nug x = null;

        while ((x = sc.getNext()) != null) {


        	Nug tr = x.getIA(ltranslation);
        	Nug varName = x.getIA(lNAME);
			Nug elname = x.getIA(lXPATH);
			Nug type = x.getIA(lTYPE);
			Nug value= x.getIA(lvalue);
			Nug defV = x.getIA(ldefaultValue);
			String myname = null;

			if (elname != null)
				myname = elname.eS();

			if (tr != null  && type != null && elname!=null ) {

				String s = null;

				if (type.eS().equalsIgnoreCase("inbound")) {

					value = fetchInboundTranslation(x,msg);

				if (!tr.eS().equalsIgnoreCase("none")) {
					msg.replL(new Nug(value.eS(), Lug.Really(elname.eS())));
				}
				else {
					if (value ==null || (value.eS().trim().length()==0 || value.eS().equalsIgnoreCase(myname)))
						if (defV.eS().equalsIgnoreCase("*BLANK") || defV.eS().equalsIgnoreCase("blank") || defV.eS().equalsIgnoreCase("*blank") || defV.eS().equalsIgnoreCase("null"))
							value.aS(" ");
						else
						value.aS(defV.eS());
				}
					if (value.eS() != null)
						value.aS(escapeSingleQuote(value.eS()));
					sql = makeSubstitution(value, varName, sql);
				} else
				if (type.eS().equalsIgnoreCase("constant")) {
					sql = makeSubstitution(value, varName, sql);
				} else if (type.eS().equalsIgnoreCase("dataelement")) {
					s = getBodTranslation(s, lxbodT, x);
					value.aS(s);
					sql = makeSubstitution(value, varName, sql);
				} else if ((type.eS().equals("Location") || type.eS().equals("AccountingEntity") ||
						    type.eS().equals("TenantId"))) {
					s = getVerbId(type.eS(),msg);

					value.aS(s);
					sql = makeSubstitution(value, varName, sql);
				} else if (type.eS().equalsIgnoreCase("currentelement")) {
					Nug cel = statement.getL(lCurrentElement).getHead();

					if (tr != null) {

						if (tr.eS().equalsIgnoreCase("none") & elname!=null)
							s= cel.eS();
						else
						if (tr.eS().equalsIgnoreCase("Location")) {
							s = cel.getIA(llocation).eS();
						} else if (tr.eS().equalsIgnoreCase("accountingentity")) {
							s = cel.getIA(laccountingEntity).eS();
						}
					}
					value.aS(s);
					sql = makeSubstitution(value, varName, sql);
				}
			}

        }
    	if (sc!=null) sc.release();
        return sql;

    }


    public Nug fetchInboundTranslation(Nug x, Nug msg) {

    	Nug tr = x.getIA(ltranslation);
    	Nug elname = x.getIA(lXPATH);
    	Nug value = x.getIA(lvalue);
    	Nug substr = x.getIA(lsubstring);
    	Nug parent = x.getIA(lparentSearch);
    	String s = (":var_" + elname.eS());


    	if (s.indexOf('@') != -1) {
    		s = getNodeFromAttribute(elname.eS(), msg, parent);
    	}
    	else
    		s = getValueFromMsg(s, null, msg, outbound);

    	if (s != null) {

    		if (tr.eS().equalsIgnoreCase("true") || tr.eS().equalsIgnoreCase("dataelement")) {
    			s = getBodTranslation(s, lxbodT, x);

    		}

    		if (substr != null && substr.eS().trim().length() > 0) {
    			String sv = substr.eS();
    			int k = sv.indexOf(',');
    			if (k == -1)
    				s = s.substring(Integer.valueOf(sv));
    			else {
    				int fir = Integer.valueOf(sv.substring(0, k));
    				int lst = Integer.valueOf(sv.substring(k + 1));

    				s = s.substring(fir, lst);
    			}
    		}
    	}
        value.aS(s);
    	return value;

    }

    public Nug fetchInboundTranslation(Nug x, Nug msg, Nug defV) {

    	Nug tr = x.getIA(ltranslation);
    	Nug elname = x.getIA(lXPATH);
    	Nug value = x.getIA(lvalue);
    	Nug substr = x.getIA(lsubstring);
    	Nug parent = x.getIA(lparentSearch);
    	String s = (":var_" + elname.eS());


    	if (s.indexOf('@') != -1) {
    		s = getNodeFromAttribute(elname.eS(), msg, parent);
    	}
    	else
    		s = getValueFromMsg(s, null, msg, outbound);

    	if (s != null) {

//    		A blank element comes back as the element name; the default value is used instead

    		if (s.equalsIgnoreCase(elname.eS()) && defV!= null && !defV.eS().equalsIgnoreCase("null")) {
    			if (defV.eS().equalsIgnoreCase("BLANK") || defV.eS().equalsIgnoreCase("BLANK"))
    				defV.aS(" ");
    			s = defV.eS();

    		}


    		if (tr.eS().equalsIgnoreCase("true") || tr.eS().equalsIgnoreCase("dataelement")) {
    			s = getBodTranslation(s, lxbodT, x);

    		}

    		if (substr != null && substr.eS().trim().length() > 0) {
    			String sv = substr.eS();
    			int k = sv.indexOf(',');
    			if (k == -1)
    				s = s.substring(Integer.valueOf(sv));
    			else {
    				int fir = Integer.valueOf(sv.substring(0, k));
    				int lst = Integer.valueOf(sv.substring(k + 1));

    				s = s.substring(fir, lst);
    			}
    		}
    	}


        value.aS(s);
    	return value;

    }


    public Nug makeBpcsData(Nug msg, Nug bpcsdoc) {

		if (msg.getL(lCRITERIA) != null && msg.getL(lCRITERIA).getL(lEQUAL) != null) {
			Nug head = msg.getL(lCRITERIA).getL(lEQUAL);
			NugCur nc = NugCur.getInst(head);
			Nug nxt = null;
			while ((nxt = nc.getNext()) != null) {
				bpcsdoc.insTail(nxt);
			}
			nc.release();

		}

        bpcsdoc.aI(1);
        return bpcsdoc;
    }

    public Nug makeTempData(Nug msg, Nug bpcsdoc) {

		Nug tempBpcsDoc = null;

    	NugCur nc1 = bpcsdoc.getNCColl();

		//		Make temp bpcsdoc

		if (bpcsdoc.getL(lBpcsDoc) != null) {
			nc1 = bpcsdoc.getL(lBpcsDoc).getNCColl();

		}
		Nug n1 = null;
		if (tempBpcsDoc == null)
			tempBpcsDoc = new Nug("", lBpcsDoc);

		while ((n1 = nc1.getNext()) != null) {

			tempBpcsDoc.insTail(n1);

		}

		if (bpcsdoc.getL(lEQUAL) != null) {
			tempBpcsDoc.insTail(bpcsdoc.getL(lEQUAL));
		}


        bpcsdoc.aI(1);
        return tempBpcsDoc;
    }

    protected Nug makeHeader(Nug bpcsdoc,Nug out, Nug msg, Nug elements, Nug namespacedata)
    {
	   	Nug outbound = bld.makeBod(out,bpcsdoc,elements,noun,namespacedata,null,msg,this,null,security);
	   	if (bpcsdoc.getL(lverb) != null)
	   		outbound.insTail(bpcsdoc.getL(lverb));
	   	return outbound;
    }


    public void setOutbound(Nug out)
    {
    	outbound = out;
    }

    public String getTime()
    {
    	SimpleDateFormat sdf = new SimpleDateFormat();
    	sdf.applyPattern("yyyy-MM-dd'T'HH:mm:ss");
     	String s = sdf.format(new Date());
     	return s;
    }

    public void insertDoc(Nug temp,boolean insHead)
     {

    	 if (bpcsdoc != null)
    	 {
         	NugCur nc2 = NugCur.getInst(bpcsdoc);
    		insertDoc(temp,nc2,insHead);
    		if (nc2!= null)
    			nc2.release();
    	 }
     }

     public void insertDoc(Nug newone,NugCur nc2,boolean insHead)
     {
    	 Nug nxt;
    	 Nug elN = newone.getHead();

    	 if (elN==null)
    		 return;

    	 boolean found = false;


    	 if (bpcsdoc != null && bpcsdoc.getHead() == null)
         {
     		if (insHead) {
     			bpcsdoc.insHead(newone.getHead());
     		}
     		else {
     			if (newone.eLabel() ==  lEqual) {
     	           	NugCur nc = NugCur.getInst(newone);

     	            Nug c = null;

     	            while ((c = nc.getNext()) != null) {
     	            	bpcsdoc.insTail(c);
     	            }
     	            nc.release();


     			}
     			else
     				bpcsdoc.insTail(newone.getHead());

     		}
         }
     	 else
     	 if (bpcsdoc != null) {
    			while (elN!=null && (nxt= nc2.getNext())!=null)
    			{
                		if (elN!=null && (nxt.eLabel() ==elN.eLabel() && nxt.eI() == elN.eI())) {
                    	        NugCur nc = NugCur.getInst(elN);
                    			found = true;

                                Nug n;

                                while ((n=nc.getNext())!=null)
                                {
                                   Nug cn = nxt.getL(n.eLabel());
                                    if (cn != null) {
                                        cn.aS(n.eS());
                                    }
                                    else {
                                        nxt.insTail( n);
                                    }

                                }
                                nc.release();

                		}
    					else
                		if (nxt.eLabel()== lBpcsDoc) {
                			nc2 = new NugCur(nxt);
                			insertDoc(newone,nc2,insHead);
                		}

    			}
    			if (found==false || elN.getHead() == null) {
                	if (elN.getHead() == null) {
                		insertAll(newone,nc2);


                	}
                	else
                	if (found==false) {
                    	if (insHead)

                    		nc2.insHead(elN);
                    	else
                    		nc2.insTail(elN);
            		}

                }


    	 }
    }





     public void removeDoc()     {
 		synchronized(this) {
  		 	bpcsdoc.delAll();
 		}
     }


      public void insertAll(Nug insDoc,NugCur bpcsC)
      {
         NugCur nc = NugCur.getInst(insDoc);
         Nug n;
         bpcsC.clear();
         while ((n=nc.getNext())!=null)
         {
            boolean found = false;
            bpcsC.clear();
             Nug y;
            while ((y=bpcsC.getNext())!=null)
            {
                if ((y.eLabel() == n.eLabel()))
                 {
                     y.aS(n.eS());
                    found = true;
                 }
            }
            if (found == false) {
                bpcsC.insHead(n);
        		}

        }
        if (nc != null)
            nc.release();
    }

    public void setStatementWorkElements(Nug statement,Nug inbound,Nug resultSet)
    {
    	NugCur wrkelN = NugCur.getInst(statement.getL(lWorkElements));
    	Nug n = null;
    	while (wrkelN != null &&  (n=wrkelN.getNext())!=null && inbound!=null && resultSet!=null)
    	{
    		setWorkElement(n,inbound,resultSet);
    	}
    	wrkelN.release();
    }

    public String getNodeFromAttribute(String xpath, Nug inbMsg, Nug parentS)
	{

	    String searchM = null;
	    String valueS = null;
	    if (parentS !=null) {
	        Nug cn = null;
	        searchM = parentS.eS();


	        int ind = searchM.lastIndexOf('.');

	         Nug inbS = getInboundToSearch(searchM, inbMsg);

	          if (ind!=-1)
	            searchM = searchM.substring(ind+1);

	         String ch =  xpath.substring( xpath.lastIndexOf('.') + 1);
	         int ati = ch.indexOf('@');
	         if (ati!=-1) {
	        	 cn = Lug.Really(ch.substring(0,ati));
	         }
	         else
	        	 cn = Lug.really(ch);

	        Nug pn =Lug.Really(searchM);
	        if (inbS!=null)
	        {
	            NugCur nc = NugCur.getInst(inbS);
	            Nug parent = null;
	            boolean match = false;
	            Nug x = null;

	            while (match == false &&  (parent=nc.getNext())!=null)
	            {

	            	if (parent.eLabel()==pn) {
	                    x = parent.getL(cn);
	                    if (x == null && parent.getHead()!= null)
	                    {
	                    	// see if we can find cn as a child
	                    	NugCur nc2 = NugCur.getInst(parent);
	                    	Nug t = null;
	                    	boolean found = false;
	                    	while (found == false && (t=nc2.getNext())!=null) {

	                        	if (t.eLabel()==cn) {
	                        		x = t;
	                        		found = true;
	                        	}
	                        	else
	                        		nc2.setColl(t);
	                    	}
	                    	nc2.release();


	                    }
	                	if (x!=null)
	                	{
	                		if (ati != -1) {

	                			StringTokenizer st1 = new StringTokenizer(ch.substring(ati),"@");
	                			String at = null;

		                		while (st1.hasMoreTokens())
	                			{
	                				String value = null;
	                				at = st1.nextToken();
	                				int eq =  at.indexOf('=');
	                				Nug atn = Lug.Really(at);
	                				if (eq != -1) {
	                					atn =  Lug.Really(at.substring(0,eq));
	                					value = at.substring(eq+1);
	                					if (x.getIA(atn)!= null && x.getIA(atn).eS().equalsIgnoreCase(value)) {
	                						 match =  true;
	                					}
	                					else
	                						match = false;

	                				}
	                				else
	                					if (x.getIA(atn)!= null)
	                						match =  true;
	                			}

	                		}
	                		else
	                		match = true;
	                	}
	            	}
	           }
	           nc.release();
	           if (match) {
	            	 return x.eS();
	           }


	         }
	      }

	     return valueS;
    }



    protected Nug getInboundToSearch(String searchFor, Nug inboundMessage)
    {
        StringTokenizer st = new StringTokenizer(searchFor, ".");
        Nug inb = inboundMessage;
        String s = null;

        while (st.hasMoreTokens())
        {
            s = st.nextToken();

            if (st.hasMoreTokens())
                inb = fetchElement(inb, s, null);
        }
        return inb;
    }
    
    // return changed chd
    // version with Nug chd directly input
    public Nug updateChild(String sql, Nug chld, Nug msg, Nug x, Nug statement)
    {

        Nug sqlvalues = new Nug();
        Nug p = null;

        makeSql(chld, sql, msg, x, sqlvalues);

        if ((sqlvalues != null) && (sqlvalues.getHead() != null))
        {
            NugCur sqlc = sqlvalues.getNCColl();

            while ((p = sqlc.getNext()) != null)
            {
                Nug rs = execSQLStatement(p.eS());

                if (statement.getIA(lwidget) != null)
                {
                    String name = statement.getIA(lwidget).eS();

                    if (name.equalsIgnoreCase("concatnotes"))
                    {
                        String fld = null;
                        String locrow = "first";

                        if (statement.getIA(lfield) != null)
                            fld = statement.getIA(lfield).eS();

                        if (statement.getIA(llocaterow) != null)
                            locrow = statement.getIA(llocaterow).eS();

                        Nug temp = (fld == null) ? null : SoaWidget.ConcatNotes(rs, fld, locrow);

                        if ((temp != null) && (temp.getHead() != null))
                            chld.insTail(temp);
                    }
                }
                else
                {
                    if ((chld != null) && (rs != null) && (rs.getHead() != null) && (rs.getHead().getL(lMessageDetails) == null))
                        chld.insTail(rs);
                }
            }
            sqlvalues.del();
            sqlvalues = null;
        }
        return chld;
    }


    public Nug fetchData(String sql, Nug bpcsdoc, Nug x, Nug msg)
    {
        Nug temp = new Nug();
        NugCur ncbd = NugCur.getInst(bpcsdoc);
        Nug y = null;
        Nug p = null;
        boolean processed = false;

        while ((sql != null) && (sql.trim().length() > 0) && (y = ncbd.getNext()) != null && (!processed))
        {
            if ( y.getHead() == null)
            	y = bpcsdoc;
            
            if ( y.eLabel() == BodBuilder.lNonExisting )
            {
            	Nug cpy = (Nug)y.clone();
            	y.delAll();
            	ncbd.insTail(cpy);
            	ncbd.clear();
            	cpy = null;
            	continue;
            }
            
            Nug sqlvalues = new Nug("", lEnvelope);
            makeSql(y, sql, msg, x, sqlvalues);

            if ((sqlvalues != null) && (sqlvalues.getHead() != null))
            {
            	NugCur sqlc = NugCur.getInst(sqlvalues);

                while ((p = sqlc.getNext()) != null && p.eS() != null)
                {
                    Log.addLog(312, p.eS(), "ExpressionEvalutor:sql");

            		Nug rs = execSQLStatement(p.eS().trim());
                    if ((rs != null) && (rs.getHead() != null) && (rs.getHead().getL(lMessageDetails) == null))
                    {
                        temp.insTail(rs);
                        processed = true;
                    }
                    else
                        processed = true;
                }
                sqlvalues.del();
                sqlc.release();
            }
        }

        ncbd.release();
        return temp;
    }


    public String fetchSubstitutedData(String sql, Nug bpcsdoc, Nug x, Nug msg)
    {
        Nug temp = new Nug();
        NugCur ncbd = NugCur.getInst(bpcsdoc);
        Nug y = null;
        Nug p = null;
        boolean processed = false;
        boolean done = false;
        while ((!done) && (sql != null) && (sql.trim().length() > 0) && (y = ncbd.getNext()) != null && (!processed))
        {
            if ( y.getHead() == null)
            	y = bpcsdoc;
            
            if ( y.eLabel() == BodBuilder.lNonExisting )
            {
            	Nug cpy = (Nug)y.clone();
            	y.delAll();
            	ncbd.insTail(cpy);
            	ncbd.clear();
            	cpy = null;
            	continue;
            }
            
            Nug sqlvalues = new Nug("", lEnvelope);
            makeSql(y, sql, msg, x, sqlvalues);
    
            if ((sqlvalues != null) && (sqlvalues.getHead() != null))
            {
            	NugCur sqlc = NugCur.getInst(sqlvalues);
                if (((p = sqlc.getNext()) != null) && (p.eS() != null))
                {
            		done = true;
            		sql = p.eS();
                }
                sqlvalues.del();
                sqlc.release();
            }
        }
        ncbd.release();
        return sql;
    }

    public Nug getSqlData(String sql, Nug bpcsdoc, Nug msg, Nug x)
    {
        if (loopme != null)
        {
        	loopme.delAll();
        	loopme = null;
        }

        loopme = new Nug("", lEnvelope);

        Nug loopchild = null;
        Nug p = null;
        NugCur sqlc = NugCur.getInst();

        if (rsMsgx == null)
        {
            rsMsgx = FactMsgX.getFactMsgXInst();
            rsMsgx.init(null, null, null, null, false, null);
            rsMsgx.setSecStuff(security);
        }

        int batchs = 0;

        if ( be != null )
        	batchs = be.getBatchSize();

        if ((batchs > 0) && (be.getBatchSequence() > 1))
        {
            loopchild = rsMsgx.getRetEnv();

            if (loopchild.eLabel() == lEnvelope)
                loopchild = loopchild.getHead().getHead();
        }
        else
            loopchild = fetchRowFromCollection();


        if ((loopchild == null) || ((loopchild != null) && (isEmpty(loopchild))))
        {
        	Nug sqlvalues = new Nug("", lEnvelope);
            makeSql(bpcsdoc, sql, msg, x, sqlvalues);

            if ((sqlvalues != null) && (sqlvalues.getHead() != null))
            {
                sqlc = sqlvalues.getNCColl();


                while ((p = sqlc.getNext()) != null)
                {
                    Nug execmsg = new Nug("", lBpcsDoc);
                    Nug statement = new Nug("", lStatement);
                    statement.aS(p.eS());

                    Nug collection = new Nug("1", lCollection);
                    execmsg.aS("execute");
                    execmsg.insTail(statement);
                    execmsg.insTail(collection);
                    rsMsgx.routeMsg(execmsg);
                    execmsg.delAll();
                    execmsg = null;

                    Nug rs = fetchRowFromCollection();

                    if (rs != null)
                    {
                        String fr = getFrom(sql);

                        if ((fr != null) && (rs.eLabel() == lBpcsDoc))
                        {
                            if ((loopme != null) && (loopme.getL(lBpcsDoc) == null))
                                loopme.insTail( new Nug("", lBpcsDoc));

                            rs.aLabel(Lug.Really(fr));
                            rs.setIA(new Nug(fr, loopchild));
                        }

                        loopme.getL(lBpcsDoc).insTail(rs);
                    }
                }
                sqlvalues.del();
                sqlvalues = null;

                if ((loopme != null) && (loopme.getHead() != null))
                {
                    loopchild = loopme.getHead();
                    loopme.delHead();
                }
            }
        }

        return loopchild;
    }


    	public String getFrom(String sql)
	    {
	        String up = sql.toUpperCase();
	        StringBuffer frm = new StringBuffer();
	        int fi = up.indexOf("FROM ");
	        int ws = up.indexOf("WHERE ");
	        int us = up.indexOf("UNION");
	        boolean done = false;
	
	        if ((ws == -1) && (us != -1))
	            ws = us;
	        else
	            if (ws == -1)
	                ws = (fi == -1) ? fi + 2 : up.length();
	
	        if (fi < ws)
	        {
	            int start = fi + 5;
	            boolean foundFirst = false;
	
	            for (int i = start; !done && (i < ws); i++)
	            {
	                if (foundFirst && ((sql.charAt(i) == ',') || (sql.charAt(i) == ' ')))
	                    done = true;
	                else
	                    if (sql.charAt(i) != ' ')
	                    {
	                        if (!foundFirst)
	                            foundFirst = true;
	
	                        frm.append(sql.charAt(i));
	                    }
	            }
	            return frm.toString();
	        }
	        return null;
	    }

    protected boolean isEmpty(Nug loopchild)
    {
        boolean empty = false;
        if((loopchild == null) || (loopchild.getHead() == null))
        	empty = true;
        	
        return empty;
    }

    public Nug fetchRowFromCollection()
    {
        Nug execmsg = new Nug("", lBpcsDoc);
        execmsg.aS("GetNext");
        
        if ( rsMsgx == null )
        	return null;
        	
        rsMsgx.routeMsg(execmsg);

        if (loopchild != null)
        {
        	loopchild.delAll();
        	loopchild = null;
        }

        Nug loopchild = rsMsgx.getRetEnv();  

        if (loopchild != null && loopchild.getHead() != null)
        	loopchild = loopchild.getHead();

        if (loopchild != null && loopchild.getL(lBpcsDoc) != null)
            loopchild = loopchild.getL(lBpcsDoc);

        execmsg = null;
	    return loopchild;
    }

    public void deleteChild()
    {
        NugCur nc = NugCur.getInst(loopme.getHead());
        Nug xx;
        while ((xx = nc.getNext()) != null)
            if (xx.getHead() != null)
            {
                xx.delAll();
                break;
            }
        nc.release();
    }




    public SOAPIHandler getSoapi()
    {
        return handler;
    }

    public Nug getNextChild(Nug msg, Nug bucket)
    {
    	if ( gotoinstruction != null )
    	{
	        if (loopchild != null)
	        	loopchild.delAll();
	        	
	        loopchild = null;
	        loopchild =  fetchRowFromCollection();
	        
	        if ( bucket != null && !isEmpty( loopchild ) )
  			{
  				loopchild.aLabel( Lug.Really(bucket.eS()));
  				Nug s = new Nug( "0", lBpcsDoc );
  	    		s.insTail(loopchild);
  	    		loopchild = s;
  			}
  			
  			if ( isEmpty( loopchild ) )
  			{
  				loopchild = null;
  			}
  		
	        if (loopchild != null)
	        {
	            NugCur instc = NugCur.getInst(gotoinstruction.getHead());
	            Nug p;
	
	            while ((loopchild != null) && ((p = instc.getNext()) != null))
	            {
	                String sql = null;
	
	                if ((p.eLabel() == lSTATEMENT) && (p.getIA(llooptype) != null) &&
	                        (p.getIA(llooptype).eS().equalsIgnoreCase("foreachloop")) &&
	                        (loopchild != null))
	                {
	                    if ((p.getIA(lsql) == null) && (p.getIA(llooptype) != null) && (p.eS() != null) &&
	                            (p.eS().trim().length() > 0))
	                    {
	                        sql = p.eS();
	                    }
	                    else if (p.getIA( lsql ) != null)
	                    	sql = p.getIA(lsql).eS();
	
	
	                    Nug sqlvalues = new Nug();
	                    makeSql(loopchild, sql, msg, outbound, sqlvalues);
	
	                    if ((sqlvalues != null) && (sqlvalues.getHead() != null))
	                    {
	                        NugCur sqlc = NugCur.getInst(sqlvalues);
	                        Nug sqls;
	
	                        while ( ((sqls = sqlc.getNext()) != null) && (sqls.eS().trim().length() > 0) )
	                        {
	                            Nug rs = execSQLStatement(sqls.eS());
	
	                            if (p.getIA(lwidget) != null)
	                            {
	                                String field = p.getIA(lfield).eS();
	                                String locrow = p.getIA(llocaterow).eS();
	                                String wid = p.getIA(lwidget).eS();
	
	                                if (wid.equalsIgnoreCase("concatnotes"))
	                                {
	                                    Nug temp = SoaWidget.ConcatNotes(rs, field, locrow);
	
	                                    if ((temp != null) && (temp.getHead() != null))
	                                        loopchild.insTail(temp);
	                                }
	                            }
	                            else
	                            {
	                                if ((loopchild != null) && (rs != null) && (rs.getHead() != null))
	                                {
	                                	if (tempBpcsDoc != null)
	                            	    {
	                            		    inTempBpcsDoc(rs, tempBpcsDoc);
	                            		    inTempBpcsDoc(rs, loopchild);
	                                	}
	                                	else
	                                    loopchild.insTail(rs);
	                            	}
	                            }
	                            rs = null;
	                        }
		        			sqlvalues.delAll();
	                        sqlvalues = null;
	                        sqlc.release();
	                    }
	                }
	            }
	
	            instc.clear();
	            instc.release();
	        }

		    if (loopchild != null)
		    {
		    	updateTempBpcsDoc(tempBpcsDoc, loopchild);
		    	updateChild(tempBpcsDoc, loopchild);
		    }
		    
		    rsMsgx.setRetEnv( null );
            handler.getMsgXCtrl().setRetEnv( null );
	        if (loopchild == null)
	        {
	        	rsMsgx.release();
	        	rsMsgx = null;
	        }
               
	        return loopchild;
        }
        else
        {
        	rsMsgx.setRetEnv( null );
        	rsMsgx.release();
        	rsMsgx = null;
	        return null;
    	}
    }

    public void inTempBpcsDoc( Nug rs, Nug tempBpcsDoc )
    {
    	NugCur nc = NugCur.getInst(tempBpcsDoc);
    	Nug hd = rs.getHead();
    	boolean found = false;
    	Nug n;
    	
    	while ( hd != null && ( n = nc.getNext() ) != null )
    	{
    		if ( n.eLabel() == hd.eLabel() &&
    		     n.eI()     == hd.eI()     )
    	    {
    			NugCur hdC = NugCur.getInst( hd );

    			Nug s;
    			while ( ( s = hdC.getNext() ) != null )
    			{
				    Nug t = n.getL( s.eLabel() );
				    if ( t != null )
				    	t.aS(s.eS());
				    else
                        n.insTail(s);
			    }
                hdC.release();
                found = true;
    	    }
    	}
		
	    if ( !found )          
		    nc.insTail(hd);
    		
        nc.release();
        
        return;
	}

    public String makeInboundVariable(Nug loop, String sql, Nug inbound, Nug outbound)
    {
        StringBuffer buffer = new StringBuffer();
        
        int k = sql.indexOf(":var_");
        
        if ( k == -1)
        	k = sql.indexOf(":");
                
        int apos = -1;
        String ss = null;
        String s = null;
        boolean done = false;
        String value = null;
        int i = 0;

        while ((k > 0) && (!done))
        {
			for (int x = i; x < k; x++)
	        {
	        	char c = sql.charAt( x );
	        	if ( c == '\n')
	        		buffer.append(" ");
	        	else	
	            	buffer.append(sql.charAt(x));
	        }
            s = sql.substring(k);
            
            int end = s.indexOf(' ');

            if ((s.startsWith("'") || (sql.substring(k - 1).startsWith("'"))))
            {
                end = s.indexOf("'");
                apos = 1;
            }

            if (end == -1)
                ss = s.substring(0);
            else
                ss = s.substring(0, end);

            if (ss.indexOf("_") > -1)
                ss = ss.substring(ss.indexOf('_') + 1);
            else
                if (ss.indexOf(':') != -1)
                    ss = ss.substring(ss.indexOf(':') + 1);
            
			String ssx = removeSpecialCharacters( ss );
            value = getValueFromMsg(ssx, loop, inbound, outbound);

            if (value == null)
            {           
                done = true;
                break;
            }

            value = setInternalApos(value);

            buffer.append(value);

            if (apos > -1)
                buffer.append("'");

            i = 0;
            if ((s.indexOf(' ') == -1) && (s.indexOf(')') == -1))
            {
                sql = "";
                k = 0;
                continue;
            }
            else
            {
                int ep = s.indexOf(')');
                int si = s.indexOf(' ');
                int ki = s.indexOf('\n');

                if ((si >= ki) && (ki != -1))
                {
                    buffer.append(" ");
                    sql = s.substring(s.indexOf('\n') + 1);
                }
                else
                    if (((ep != -1) && (ep < si)) || (si == -1))
                        sql = s.substring(s.indexOf(')'));
                    else
                        sql = s.substring(s.indexOf(' '));
            }
            k = sql.indexOf(":");
            apos = -1;
        }

        if ( value == null )
        	return null;
        
        return buffer.toString() + sql;
    }
    
    
    public String setInternalApos( String value )
    {
    	StringBuffer buf = new StringBuffer();
    	
    	for ( int i = 0; i < value.length(); i++ )
    	{
    		if ( value.charAt( i ) == '\'' )
    			buf.append('\'');
    		buf.append( value.charAt( i ) );
    	}
    	
    	return buf.toString();
    }
    
    public String removeSpecialCharacters( String variable )
    {
    	StringBuffer buffer = new StringBuffer();
    	
    	for ( int i = 0; i < variable.length(); i++)
    	{
    		char c = variable.charAt(i);
    		
    		if ( (c == ' ') ||
    			 (c == '\n') ||
    			 (c == ')') ||
    			 (c == '\r'))
    			break;
    			
    		buffer.append(c);
    	}
    	return buffer.toString();
    }

    public void makeSql(Nug y, String sql, Nug inbound, Nug outbound, Nug sqlvalues)
    {
        int k = sql.indexOf(":var_");           
		String value = null;
		
        if (k > -1)
        {
            value = makeInboundVariable(y, sql, inbound, outbound);

            if ( value != null )
	            sqlvalues.insTail(new Nug(value, lVALUE));
        }
        else
        {           
            value = makeInboundVariable(y, sql, inbound, outbound);

            if ( value != null )
				sqlvalues.insTail(new Nug(value, lVALUE));
            else
                makeDbVariables(y, sql, y, sqlvalues);
        }
    }


    public void makeDbVariables(Nug lineData, String sql, Nug y, Nug sqlvalues)
    {
        if (y != null)
        {
            Nug temp = (Nug) y.clone();
            
            if ( lineData != null && bpcsdoc != null )
            {
            	temp.delAll();
            	temp = (Nug) bpcsdoc.clone();
            	
            	if ( !lineData.eSLabel().equalsIgnoreCase("bpcsdoc") )
            	{
            		insertDoc( lineData, false );
            		temp.insTail(lineData);
            	}
            }
            
            int k = sql.indexOf(":");
            int apos = sql.indexOf("':");
            StringTokenizer st = new StringTokenizer(sql, ":");
            StringBuffer buffer = new StringBuffer();
            int i = 0;

            String column = null;
            String var = null;
	        Nug values;
	            
            if (k == -1)
            {
                sqlvalues.insTail(new Nug(sql, lVALUE));
                return;
            }

            for (int j = 0; (j < st.countTokens() - 1) && (k != -1); j++)
            {
                for (i = 0; (i < k) && (k >= 0); i++)
                    buffer.append(sql.charAt(i));

                column = sql.substring(k);

                int end = column.indexOf(' ');

                if (apos > -1)
                    end = column.indexOf("'");

                if (end == -1)
                    var = column.substring(0);
                else
                    var = column.substring(0, end);

                if (var.indexOf("_") > -1)
                    var = var.substring(var.indexOf('_') + 1);
                else
                    if (k >= 0 )
                        var = var.substring(k+1);
                        

				values = getValueFromResult(var, temp);

                if ((values != null) && (values.getHead() != null))
                {
                	NugCur nc = values.getNCColl();
                	Nug c = null;
                	NugCur nc1 = sqlvalues.getNCColl();
                	nc1.clear();
                	nc1 = null;
					String prev = null;
                	Nug v;
                	
                	while ((v = nc.getNext()) != null)
                	{
                		boolean processme = !(v.eS().equalsIgnoreCase(prev));
                		
                		if ( c == null || !( c.eSLabel().equalsIgnoreCase( v.eSLabel() ) ) )
                		{
                    	    buffer.append(setInternalApos(v.eS()));
							c = (Nug)v.clone();
							prev = v.eS();
                    	}
                    	
                    	if ( apos > -1 && processme )
                            buffer.append("'");
                    }
                    
                    i = 0;

                    if ((column != null) && (column.indexOf(' ') > -1))
                        sql = column.substring(column.indexOf(' '));
                    else
                        sql = "";
                    k = sql.indexOf(":");
                    if ( k == -1 )
                    {
                    	buffer.append( sql );
                    	sqlvalues.insTail(new Nug(buffer.toString(), lVALUE));
                    }
                }
            }
            if ( temp != null )
            {
            	temp.delAll();
            	temp = null;
            }
        }
    }
/**
 * This class provides a condition evaluator for processing condition
 * statements for an object. A condition object contains zero or more
 * condition items. A condition item has a type such as if, else, none,
 * while, ArithmeticExpression or external. An if statement carries an
 * expression that is not empty. The else branch is evaluated when the
 * current pass state is false.
 */
	  
	 

	private String parseSqlStatement(String sql, Nug Inbound,Nug outbound) {
		String ss = null;
		StringBuffer buffer = new StringBuffer();
		// fetch the value from the current sql statement
		String value =null;
		int k = sql.indexOf(':');
		int endp = -1;
		int apos = -1;

		int i = 0;
		while (k > 0) {
			int x = 0;
			for (x = i; x < k; x++) {
				buffer.append(sql.charAt(x));
			}

			String s = sql.substring(k);
			int end = s.indexOf(' ');
			if (end == -1) {
				ss = s.substring(0);
			} else {
				ss = s.substring(0, end);
			}
			// at this point ss should contain the ":CUENUM) or ':CUENUM' or
			// :CUENUM or more
			if (ss.indexOf('\'') != -1 || ss.lastIndexOf(')') != -1) {
				// fix the case there there is a problem with the single quote
				// or parentheses
				int l = ss.indexOf('\'');
				x = ss.lastIndexOf(')');

				if (x != -1) {
					int y = ss.indexOf(')');
					if (y <= x) {
						// cut off the closing parentheses, they are appended again later
						ss = ss.substring(0, y);
						endp = (x - y) + 1;
					} else {
						endp = x + 1;
					}
				} else if (l != -1) {
					if (end == -1) {
						apos = ss.lastIndexOf('\'');
					} else {
						apos = end - 1;
					}

					ss = ss.substring(0, ss.length() - 1);
				}
			}
			// check if value is inside a string literal within the sql
			// if the next item from the buffer is a char, it is in a string
			// literal

			char ch = buffer.charAt(buffer.length() - 1);
			if (ss.equals(":") // single adhoc ':' or beginning of
								// a message tag:MsgTag1
					|| (ss.indexOf(":") != ss.lastIndexOf(":")) 
					|| Character.isLetterOrDigit(ch)) {
				// there are multiple ':' occurrences or it is nested in a literal,
				// pass it out unmodified.
				value =ss;
			} else {
				// fetch the value of the msg element
				value = getValueFromMsg(ss,null,Inbound,outbound);
			}
			if (value != null) {
				// replace all the single quotes with 2 single quotes
				value = escapeSingleQuote(value);
				buffer.append(value);
			}else{
				buffer.append(value);
			}

			if (apos > -1 && !value.startsWith("'")) {
				buffer.append("'");
			}else if (apos >-1 && value.startsWith("'")){
				buffer.append("'");
			}
			// closing parentheses

			if (endp != -1) {
				for (int c = 0; c < endp; c++) {
					buffer.append(")");
				}
			}

			i = 0;
			apos = -1;
			endp = -1;
			if (s.indexOf(' ') > -1) {
				sql = s.substring(s.indexOf(' '));
				k = sql.indexOf(':');
			} else {
				k = 0;
				sql = "";
			}
		}

		return buffer.toString() + sql;
	}

	public String escapeSingleQuote(String value) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			if (value.charAt(i) == '\'') buf.append('\'');
			buf.append(value.charAt(i));
		}
		return buf.toString();
	}

	/**
	 * Runs a condition tree against an inbound message. The root condition
	 * or any of the inner conditions can be passed in.
	 * 
	 * @param condition -
	 *            a tree consisting of condition logic
	 * @param pass -
	 *            a boolean indicating a success match
	 * @param inbound -
	 *            an inbound message
	 * @return the pass state after processing
	 */
	public boolean processCondition(Nug condition, boolean pass,
			Nug inbound) {
		String expType = null;
		boolean done = false;
		
		   Nug a = inbound.getL(lExitProcessInstruction);
	       
		if (condition != null && condition.getHead() == null) {
			// this should add an envelope to the top
			// of the head so it can properly scan
			// the next level.
			
			Nug n = new Nug("", lEnvelope);
			n.insTail(condition);
			condition = n;
		}
		  Nug resN = new Nug("", lBpcsDoc);
	   
		final NugCur nc = NugCur.getInst(condition);
		Nug currentCondition = null;
		noun = inbound.eLabel().eS();
		Nug type=null;
		Nug mnug = inbound.getIA(lNAME);
	    if (mnug == null && inbound.getHead() != null) {
	    	mnug = inbound.getHead().getIA(lNAME);
	    }
		if (mnug != null) {
			method = mnug.eS();
			result.replL(new Nug(method, lMETHOD));
		}
	
		while (!done && (currentCondition = nc.getNext()) != null ) {
			type = currentCondition.getIA(lTYPE);
			done = checkInboundLoop(type, currentCondition,  inbound);
			
			Nug met = currentCondition.getIA(lMETHOD);
			if (type != null && !type.eS().equalsIgnoreCase("none")) {
				Nug action = currentCondition.getIA(laction);
				Nug exp = currentCondition.getIA(lEXPRESSION);
				expType = type.eS();
				if (action != null && exp == null && !type.eS().equalsIgnoreCase("else")) {
					pass = processActionType(type,currentCondition,inbound);
					if (pass) {
						// then process any
						// child actions
						processCondition(currentCondition, pass,inbound);
					}
				}
				
				if ((exp != null && exp.eS().trim().length() > 0)
						|| (!pass && 
								expType.equalsIgnoreCase("ELSE"))) {
				   
				  
				  Nug execM = currentCondition.getIA(lExecuteMethod);
					if (expType.equalsIgnoreCase("ArithmeticExpression")) {
						 Nug we = currentCondition.getL( lWORK_ELEMENT);
						 Nug   v = processCalculateEpxression(currentCondition, bpcsdoc, inbound,null);
						 if (we != null && v != null) {
							 we.setIA(v);
							 setWorkElement(we,outbound,resN);
						 }
					} else if (expType.equalsIgnoreCase("while")) {
					  pass=processTheWhile( currentCondition, inbound,   outbound);
					}else if (expType.equalsIgnoreCase("if")
							|| (!pass)) {
						pass = processIfConditions(type,currentCondition,inbound,exp,pass,expType);
						
						if (pass) {
							boolean batchAbort = (be != null && be
									.getBatchAbort() == 1);

							if (execM != null && execM.eS().equalsIgnoreCase("exitprocessinstruction")) {
								
								if (outbound!= null && !batchAbort) outbound.insTail(new Nug("true",lLXAEmptyProcessed));
								done=true;
								Log.addLog(350, "exitingPI",
										"ExpressionEvaluator");

							} else if (met != null
									&& met.eS().equalsIgnoreCase(
											"exitprocessinstruction")) {
								if (outbound != null && !batchAbort)
									outbound.insTail(new Nug("true",
											lLXAEmptyProcessed));
	
								
								checkForReturnStatus(currentCondition,
										outbound, inbound);
								
								done=true;
								inbound.insTail(new Nug("true",lExitProcessInstruction));
								Log.addLog(350, "exitingPI",
										"ExpressionEvaluator");
		
							} else { 
								
								pass  = processCondition(currentCondition, pass, inbound);
								 if (getOutbound().getHead() != null && wsMsg != null){ 
									if (!inbound.eSLabel().equals(wsMsg.getColl().eSLabel())	){
										 a = inbound.getInstaTellMe();
									     NugCur ac = NugCur.getInst(a);
									     inbound = wsMsg.getColl();								     
									     Nug k = null;
									     while ((k = ac.getNext())!= null) {
									    	 inbound.setIA(k);
									     }
									     ac.release();
								 }
								}
								if (outbound.eLabel() == lMessageDetails) { 
									setOutbound(outbound);
									// in this case, we ran across a message details in work element
									// we need to stop running at this point and let the results be
									// processed
									if (outbound.getL(lExitProcessInstruction) != null ) {
										done = true;
									}
								}
						    }
						}
					}
				}

				  if (expType.equalsIgnoreCase("external")) {
					Log.addLog(312, "ExternalInst:" + expType,
							"ExpressionEvalutor:hasExternal");
					processExternalCondition(currentCondition, inbound);
				}
				if (currentCondition.getIA(lNAME) != null) {
					Nug nxtInstruction;
					Nug returnPi = currentCondition.getIA(lreturnPI);
					final String name = currentCondition.getIA(lNAME).eS();
					nxtInstruction = null;
					if (returnPi != null) {
						nxtInstruction = getCachedPI(currentCondition, returnPi);
					} else {
						nxtInstruction = fetchInstruction(name.trim(), 5);
					}
					inbound = doNxtInstruction(nxtInstruction,currentCondition,inbound,null);
				    Nug amethd=nxtInstruction.getIA(lMETHOD);
				    boolean processed = inbound.getL(lprocessed).eBoo();
                    if (amethd!= null && amethd.eS().equalsIgnoreCase("exitprocessinstruction")) {	
                    	done=true;
                    	pass=false;
                    	processed=true;
                    }	
				    if (!processed) {
   					    processCondition(nxtInstruction, pass, inbound);
   				    }
   				    inbound.delL(lprocessed);	
				   
				} else if (currentCondition.eLabel() == lWORK_ELEMENT) {
				    setWorkElement( currentCondition, inbound, resN);
			    }	
			} else {
				// none type
				if (currentCondition.getIA(lRemoveElement)!= null) {
					Nug n = new Nug(
				    currentCondition.getIA(lLoopElement).eS(),lRemoveElement);
				    Nug node = currentCondition.getIA(lnode);
				    if (node != null) {
				    		n.setIA(node);
				    }
				    if (met != null)  n.setIA(met);
				    if (node == null && met == null) removeMe(n,inbound);
					inbound.insTail(n);
			    } else if (currentCondition.getIA(lmakeSubfileElement)!= null) {
			    
					Nug n = new Nug(
				    currentCondition.getIA(lLoopElement).eS(),lmakeSubfileElement);
				    Nug node = currentCondition.getIA(lnode);
				    if (node != null) {
				    		n.setIA(node);
				    }
				    if (met != null)  n.setIA(met);
					inbound.insHead(n);
			    } else if (currentCondition.getIA(lsearchElement)!= null) {
			    
					Nug n = new Nug(
				    currentCondition.getIA(lLoopElement).eS(),lsearchElement);
				    Nug node = currentCondition.getIA(lnode);
				    if (node != null) {
				    		n.setIA(node);
				    }
				    if (met != null)  n.setIA(met);
					inbound.insHead(n);
			    } else if (currentCondition.getIA(lforEachElement)!= null) {
				   processTheForEachElement(currentCondition, inbound);
				 } else if (currentCondition.getIA(lNAME) != null) {
				 // insert a verb into results
							Nug returnPi = currentCondition.getIA(lreturnPI); 
							Nug last     = currentCondition.getIA(llastInstruction);
					
					       if (currentCondition.eLabel() == lVerbInstruction) {
																  
							   insertDoc( new Nug(currentCondition.getIA(lNAME).eS() ,lverb),false);
							   outbound.insTail(new Nug(currentCondition.getIA(lNAME).eS() ,lverb));
					                                       }
							else if (last != null) {
							   if (!isInbound(inbound)) senddMesToOutbox(outbound, inbound);
							}
							   
						     else {	
						       Nug nxtInstruction = null;
											if (returnPi != null) {
												nxtInstruction = getCachedPI(currentCondition, returnPi);
											} else {
												nxtInstruction = fetchInstruction(currentCondition.getIA(
														lNAME).eS(), 5);
											}
											Nug returnStatus = currentCondition.getIA(lreturnStatus);
			                  inbound = doNxtInstruction(nxtInstruction,currentCondition,inbound,resN);								
							
										if (nxtInstruction == null) {
											Log.addLog(300, currentCondition,
													"ExpressionEval:missing instruction name");
									    }
								     Nug amethd=null;
									    if (nxtInstruction != null)  amethd=nxtInstruction.getIA(lMETHOD);
									    boolean processed = inbound.getL(lprocessed).eBoo();
				                        if (amethd!= null && amethd.eS().equalsIgnoreCase("exitprocessinstruction")) {	
				                        	done=true;
				                        	pass=false;
				                        	processed=true;
				                        }	
									    if (!processed) {
					    				    processCondition(nxtInstruction, pass, inbound);
					    			    }
					    			    inbound.delL(lprocessed);	
				}	
			  } else if ((currentCondition.eLabel() == lEXECUTE_WORK_ELEMENT ||
					   currentCondition.eLabel() == lWORK_ELEMENT) && currentCondition.getIA(lADD_ELEMENT) != null) {
					setWorkElement(currentCondition,inbound,resN);
					 					
			} else if (currentCondition.eLabel() == lHugeBodEntry) {

				 processTheEntry(currentCondition, inbound);
			}
			
			 else if (currentCondition.eLabel() == BodBuilder.lSqlDefinition) {
				Nug isrepeating = currentCondition.getIA(lrepeatingElement);
	           if (isrepeating != null && isrepeating.eS().equalsIgnoreCase("true")) {
				 processCursorSqlStatement(currentCondition,inbound,bpcsdoc);
	           }else {
	            processSqlStatement(currentCondition,inbound,bpcsdoc);
	            // query has a condition apply the condition to any values returned
				    if (currentCondition.getL(lStatement)!= null &&
						currentCondition.getL(lStatement).getL(lCONDITION) != null ) { 
					      pass=processCondition(currentCondition.getL(lStatement),pass,inbound);
					    
				    }
	           }
			}
		}
		}
		nc.release();

		return pass;
    }
	public void removeMe(final Nug loopEl, final Nug inbound) {
		
		final int pi = loopEl.eS().indexOf(".");
		
			deleteFromInbound(loopEl, inbound);
	
	}
	public void processCursorSqlStatement(final Nug condN, Nug inbound,Nug resultSet){
	    
		    
		Nug nxt = condN.getL(lStatement);
		Nug fs = nxt != null ? nxt.getL(lSQLFailure) : null;
		Nug suc = nxt != null ? nxt.getL(lSQLSuccess) : null;
		Nug lFromSqlDef = Lug.really("FromSqlDef");
	    Nug n = null;
	    Nug val=null;
	    if (nxt != null && nxt.eLabel() == lStatement) {
	    Nug execmsg = new Nug("",lBpcsDoc);
        Nug statement = new Nug("",lStatement);
        String mysql = "";
	    if (resultSet != null && resultSet.getHead() == null) {
	      	mysql = fetchSubstitutedData(nxt.getIA(lsql).eS(),inbound,inbound,inbound);
	    } else {
	      	mysql = fetchSubstitutedData(nxt.getIA(lsql).eS(),resultSet,inbound,inbound);
	    }
	    statement.aS(mysql);
        String table  =  getFrom(mysql);
        Nug collection = new Nug("1",lCollection);
        execmsg.aS("execute");
        execmsg.insTail(statement);
        execmsg.insTail(collection);
   	    MsgXCtrl msgx = FactMsgX.getFactMsgXInst();
   	    msgx.init(null,null,null,null,false,null); 
   	    msgx.setSecStuff(security);
   	    msgx.routeMsg(execmsg);
   	    boolean done = false;       
       	int cnt = 0;
       	Nug saveMe = (Nug)bpcsdoc.clone();
    	if (saveMe.getHead() != null) {
    		saveMe.insHead(new Nug(true,lFromSqlDef));
    	}
    	while (!done && 	(n = getNext(msgx)) != null) {
   	  		  resultSet = n;
   	  		  done= (n.getHead() == null);
   	  		  if (!done){ 
   	  		  if (suc!= null) resultSet=addToResult(resultSet,suc,table);
   	  		  }
   	  		  else {
      	   	  		// add failure to result set
   	  			  if (fs!=null && resultSet != null) resultSet=addToResult(resultSet,fs,table);
   	  		 }
   	  		NugCur ncc = NugCur.getInst(nxt);
          if (nxt.getL(lCONDITION) != null ) {
   	  		  // process the condition
   	  		  inTempBpcsDoc(bpcsdoc,tempBpcsDoc);
   	  		  if (resultSet !=null) {
   	  			resultSet = addSaveMe(resultSet,saveMe);
   	  			bpcsdoc = resultSet;
   	  		  } 
   	  		  if (tempBpcsDoc != null) inTempBpcsDoc(bpcsdoc,tempBpcsDoc);
   	  		  processCondition(nxt,true,inbound);
   	  	  }
          ncc.release();
   	  	  resultSet = clearTemp(resultSet,table);
	      resultSet = null;
	   }
       msgx.setRetEnv(null);
       msgx.release();
       msgx = null;
    	if (saveMe.getL(lFromSqlDef)!= null) saveMe.delL(lFromSqlDef);
    	bpcsdoc = saveMe;

	  }

	}
	protected Nug addSaveMe(final Nug resultN,final Nug sav) {
		NugCur nc=  NugCur.getInst(sav);
		Nug nxt = null;
		while ((nxt = nc.getNext())!= null) {
			resultN.insTail(nxt);
		}
		nc.release();
		return resultN;
	}
	
	     
	public  void checkForReturnStatus(final Nug currentCondition,final  Nug outbound, Nug inbound) {
		NugCur nc = NugCur.getInst(currentCondition);
		Nug nxt = null;
		
		while ((nxt = nc.getNext())!= null) {
		  Nug retStat = nxt.getIA(lreturnStatus);
		    if (nxt.eLabel() == lExecuteInstruction 
				  && retStat != null) {
		    	Nug error = makeError(nxt,inbound);
		    	outbound.insTail(error);
		  } else if (nxt.eLabel() == lExecuteInstruction) {
			  Nug nxtInstruction = fetchInstruction(nxt.getIA(lNAME).eS(), 5);
			  inbound = doNxtInstruction(nxtInstruction,currentCondition,inbound,outbound);
		  }
		}
		nc.release();
	}
    public Nug makeError(Nug  n, Nug inbound) {
    	NugCur nc = new NugCur(n);
    	Nug nxt = null;
    	Nug errM = new Nug("",lMessageDetails);
    	Nug eror = new Nug("",lError);
    	Nug type = null;
    	while ((nxt = nc.getNext())!= null) {
    		 type = nxt.getIA(lvariableType);
    		Nug val = nxt.getIA(lvalue);
    		Nug err = fetchValueFromMsg(val.eS(), inbound);
    		if (err != null && type != null) {
    			if (type.eS().equalsIgnoreCase("MessageID")) {
    			    eror.insTail(new Nug(err.eS(),lMessageId));
      			    eror.insTail(new Nug(err.eS(),lErrMsg));
    			} else {
    				// just insert value........
    				eror.insTail(new Nug(err.eS(),Lug.Really(err.eSLabel())));
    			}
    		}
    	}
    	errM.insTail(eror);
    	return errM;
    }
    public Nug getNext(MsgXCtrl msgx) {
    	if (msgx != null ) {
    		Nug execmsg = new Nug("",lBpcsDoc);
    		execmsg.aS("GetNext");
    		msgx.routeMsg(execmsg);
    		if  (msgx.getRetEnv()!= null && msgx.getRetEnv().getHead() != null) return msgx.getRetEnv().getHead();
    		
    	}
    	return null;
    }
    public Nug clearTemp(Nug resultSet,String table) {
    	NugCur nc = NugCur.getInst(resultSet);
    	Nug n = null;
    	while ((n = nc.getNext())!= null) {
    		if (n.eSLabel().equalsIgnoreCase(table)  && n.eS().equalsIgnoreCase("temp")) {
    			nc.del();
    		}
    	}
    	nc.release();
    	return resultSet;
    }
    public Nug addToResult(Nug rs, Nug rsv, String table) {
  	  if (rsv != null) {
  		  NugCur nc = NugCur.getInst(rsv);
  		  Nug nn = null;
  		  Nug eLabel = Lug.Really(table);
  		  while ((nn = nc.getNext())!= null) {
     		    Nug dv = nn.getIA(ldefaultValue);
  			    Nug  dbv = nn.getIA(ldatabaseVariable);
  			    if (dv != null && dbv != null)  {
  			      String fld =  dbv.eS();
  			      int col = dbv.eS().indexOf(".");
  			      if (col != -1) fld = fld.substring(col+1);
  			      if (rs.eLabel()==lBpcsDoc && rs.getL(lBpcsDoc) != null) {
  			    	  rs.getL(lBpcsDoc).aS("temp");
  		              rs.getL(lBpcsDoc).aLabel(Lug.Really(table));
  		          } else if (rs.eLabel() == lBpcsDoc && rs.getL(lBpcsDoc) == null) {
     		          rs.insTail(new Nug("temp",Lug.really(table)));   			  	  
  		          }
     		      Nug inN = new Nug(dv.eS(),Lug.Really(fld));
     		      if (rs.getL(inN.eLabel()) == null) {
     		    	 rs.getL(eLabel).insTail(inN);
     		      } else {
     		    	 rs.getL(eLabel).replL(inN);
     		      }
  			    }
  		  }
  		  nc.release();
  	  }
  	  	return rs;
    }
// This file is an excerpt of the ExpressionEvaluator class. It holds the constants and fields,
// plus the methods that walk conditions, run instructions, and merge and update elements.
// Members used here but declared elsewhere in the class:
//   public void insertDoc(Nug temp, boolean insHead)
//   public void insertDoc(Nug newone, NugCur nc2, boolean insHead)
//   public boolean processCondition(Nug condition, boolean pass, Nug inbound)
//   public void updateMe(NugCur parent, NugCur newInb)
//   public void updateInbound(Nug newInb, Nug oldInb, Nug elOrder)
//   protected Nug getMatchFromNew(Nug match, Nug newInb)
//   protected Nug getMatchFromNew(Nug match, NugCur nc)
//   public void processNestedChild(Nug loopel, Nug foreach, Nug inbound, Nug condition)
//   public int getElementCount(Nug loopel)
//   public void processTheEntry(Nug currentCondition, Nug inbound)
//   public void senddMesToOutbox(Nug outbound, Nug inbound)
//   public boolean processTheWhile(Nug currentCondition, Nug inbound, Nug outbound)
//   protected void setWorkElement(Nug currentCondition, Nug inbound, Nug resN)
//   public boolean isInbound(Nug inbound)
//   protected Nug doNxtInstruction(Nug nxtInstruction, Nug currentCondition, Nug inbound, Nug resN)
//   protected Nug getCachedPI(Nug nxtInstruction, Nug returnPI)
//   protected boolean checkInboundLoop(Nug type, Nug currentCondition, Nug inbound)
//   protected boolean processActionType(Nug type, Nug currentCondition, Nug inbound)
//   protected boolean processIfConditions(Nug type, Nug currentCondition, Nug inbound, Nug exp, boolean pass, String expType)
//   protected void processExternalCondition(Nug currentCondition, Nug inbound)
//   public boolean isInbound(String value, NugCur nc, String name)
//   public Nug processCalculateEpxression(Nug n, Nug resultSet, Nug inbound, Nug value)
//   public Nug fetchInstruction(String name, int numTries)
//   public Nug fetchInstruction(String name, NugCur pi)

	/**
	 * Walks the remaining conditions under nc and returns the pass value of the last one
	 * evaluated, which lets a later ELSE run only after a failed test. The walk ends early on
	 * exitprocessinstruction.
	 */
	public boolean doTheCondition(Nug currentCondition, NugCur nc, boolean pass,
			Nug inbound, Nug resN)
	{
		boolean done = false;
		Nug type = null;
		String expType = null;
		while (!done && (currentCondition = nc.getNext()) != null)
		{
			type = currentCondition.getIA(lTYPE);
			checkInboundLoop(type, currentCondition, inbound);
			Nug met = currentCondition.getIA(lMETHOD);
			if (type != null && !type.eS().equalsIgnoreCase("none"))
			{
				Nug action = currentCondition.getIA(laction);
				Nug exp = currentCondition.getIA(lEXPRESSION);
				expType = type.eS();
				// An action without an expression is evaluated directly. ELSE is excluded because
				// it depends on the previous pass value.
				if (action != null && exp == null && !type.eS().equalsIgnoreCase("else"))
				{
					pass = processActionType(type, currentCondition, inbound);
					if (pass)
						processCondition(currentCondition, pass, inbound);
				}
				// ELSE gets in here only when the preceding condition did not pass.
				if (exp != null || (!pass && expType.equalsIgnoreCase("ELSE")))
				{
					Nug execM = currentCondition.getIA(lExecuteMethod);
					if (expType.equalsIgnoreCase("ArithmeticExpression"))
					{
						Nug we = currentCondition.getL(lWORK_ELEMENT);
						Nug v = processCalculateEpxression(currentCondition, bpcsdoc, inbound, null);
						if (we != null && v != null)
						{
							we.setIA(v);
							setWorkElement(we, outbound, resN);
						}
					} else if (expType.equalsIgnoreCase("while"))
					{
						pass = processTheWhile(currentCondition, inbound, outbound);
					} else
					{
						pass = processIfConditions(type, currentCondition, inbound, exp, pass, expType);
						if (pass)
						{
							// A batch abort (flag 1) still ends processing but skips marking
							// outbound as empty-processed.
							boolean batchAbort = (be != null && be.getBatchAbort() == 1);
							if (execM != null && execM.eS().equalsIgnoreCase("exitprocessinstruction"))
							{
								if (outbound != null && !batchAbort)
									outbound.insTail(new Nug("true", lLXAEmptyProcessed));
								done = true;
							} else if (met != null && met.eS().equalsIgnoreCase("exitprocessinstruction"))
							{
								if (outbound != null && !batchAbort)
									outbound.insTail(new Nug("true", lLXAEmptyProcessed));
								done = true;
							} else
							{
								pass = processCondition(currentCondition, pass, inbound);
							}
						}
					}
				}
				if (expType.equalsIgnoreCase("external"))
				{
					Log.addLog(312, ("ExternalInst:" + expType), "ExpressionEvalutor:hasExternal");
					processExternalCondition(currentCondition, inbound);
				}
				if (currentCondition.getIA(lNAME) != null)
				{ // doing external PI here
					Nug returnPi = currentCondition.getIA(lreturnPI);
					String name = currentCondition.getIA(lNAME).eS();
					Nug nxtInstruction = null;
					// A returnPI attribute selects a cached instruction. Otherwise the instruction
					// is fetched by name with numTries 5.
					if (returnPi != null)
						nxtInstruction = getCachedPI(currentCondition, returnPi);
					else
						nxtInstruction = fetchInstruction(name.trim(), 5);
					// The returned inbound replaces the caller's for the rest of the loop. Its
					// processed flag decides whether nxtInstruction's own conditions still need to
					// run, and the flag is removed so it cannot affect the next instruction.
					Nug myinbound = doNxtInstruction(nxtInstruction, currentCondition, inbound, null);
					inbound = myinbound;
					boolean processed = inbound.getL(lprocessed).eBoo();
					if (!processed)
					{
						processCondition(nxtInstruction, pass, inbound);
					}
					inbound.delL(lprocessed);
				} else if (currentCondition.eLabel() == lWORK_ELEMENT)
				{
					setWorkElement(currentCondition, inbound, resN);
				}
			} else if (currentCondition.getIA(lRemoveElement) != null)
			{
				Nug n = new Nug(currentCondition.getIA(lLoopElement).eS(), lRemoveElement);
				Nug node = currentCondition.getIA(lnode);
				if (node != null)
					n.setIA(node);
				if (met != null)
					n.setIA(met);
				inbound.insTail(n);
			} else if (currentCondition.getIA(lmakeSubfileElement) != null)
			{
				Nug n = new Nug(currentCondition.getIA(lLoopElement).eS(), lmakeSubfileElement);
				Nug node = currentCondition.getIA(lnode);
				if (node != null)
					n.setIA(node);
				if (met != null)
					n.setIA(met);
				// Unlike removeElement, which is appended, makeSubfileElement and searchElement
				// markers go to the head of inbound.
				inbound.insHead(n);
			} else if (currentCondition.getIA(lsearchElement) != null)
			{
				Nug n = new Nug(currentCondition.getIA(lLoopElement).eS(), lsearchElement);
				Nug node = currentCondition.getIA(lnode);
				if (node != null)
					n.setIA(node);
				if (met != null)
					n.setIA(met);
				inbound.insHead(n);
			} else if (currentCondition.getIA(lforEachElement) != null)
			{
				processTheForEachElement(currentCondition, inbound);
			} else if (currentCondition.getIA(lNAME) != null)
			{
				Nug returnPi = currentCondition.getIA(lreturnPI);
				Nug last = currentCondition.getIA(llastInstruction);
				if (currentCondition.eLabel() == lVerbInstruction)
				{
					Nug x = new Nug(currentCondition.getIA(lNAME).eS(), lverb);
					insertDoc(x, false);
					outbound.insTail(new Nug(currentCondition.getIA(lNAME).eS(), lverb));
				} else if (last != null)
				{
					// The last instruction sends to the outbox only when isInbound(inbound) is
					// false.
					if (!isInbound(inbound))
						senddMesToOutbox(outbound, inbound);
				} else
				{
					Nug nxtInstruction = null;
					if (returnPi != null)
						nxtInstruction = getCachedPI(currentCondition, returnPi);
					else
						nxtInstruction = fetchInstruction(currentCondition.getIA(lNAME).eS(), 5);
					currentCondition.getIA(lreturnStatus);
					Nug myinbound = doNxtInstruction(nxtInstruction, currentCondition, inbound, resN);
					inbound = myinbound;
					boolean processed = inbound.getL(lprocessed).eBoo();
					if (!processed)
					{
						processCondition(nxtInstruction, pass, inbound);
					}
					inbound.delL(lprocessed);
				}
			} else if ((currentCondition.eLabel() == lEXECUTE_WORK_ELEMENT || currentCondition
					.eLabel() == lWORK_ELEMENT) && currentCondition.getIA(lADD_ELEMENT) != null)
			{
				setWorkElement(currentCondition, inbound, resN);
			} else if (currentCondition.eLabel() == lHugeBodEntry)
				processTheEntry(currentCondition, inbound);
		}
		return pass;
	}

	/**
	 * Returns null unless both statement and security are set. The message control is created once
	 * and reused, and its return envelope is cleared after each call. An Envelope result is
	 * unwrapped to its first child.
	 */
	public Nug execSQLStatement(String statement)
	{
		Nug r = null;
		if (statement != null && security != null)
		{
			Log.addLog(325, statement, "SubstitutedsqL");
			Nug bpcsDoc = new Nug("Execute", lBpcsDoc);
			Nug lExecute = Lug.really("Execute");
			bpcsDoc.insTail(new Nug(statement, lStatement));
			if (security != null && sqlMsgXCtrl == null)
			{
				sqlMsgXCtrl = FactMsgX.getFactMsgXInst();
				sqlMsgXCtrl.init(null, null, null, null, false, null);
				sqlMsgXCtrl.setSecStuff(security);
			}
			Nug retEnv = new Nug("", lBpcsDoc);
			new Nug("", lEnvelope);
			BpcsDoc bd = new BpcsDoc();
			bd.setMsgXCtrl(sqlMsgXCtrl);
			bd.routeMsg(bpcsDoc, lExecute, retEnv);
			r = bd.getRetEnv();
			if (r != null && r.eLabel() == lEnvelope && r.getHead() != null)
				r = r.getHead();
			sqlMsgXCtrl.setRetEnv(null);
			bd = null;
			bpcsDoc.delAll();
			bpcsDoc = null;
		}
		return r;
	}

	/**
	 * The last dotted segment of the loop element names the parent; for example, "A.B.C" gives
	 * "C". Conditions run once for each child whose label equals the forEachElement value.
	 */
	public Nug updateforeach(Nug currentCondition, Nug inbound)
	{
		Nug foreach = currentCondition.getIA(lforEachElement);
		Nug loopel = currentCondition.getIA(lLoopElement);
		int parentI = loopel.eS().lastIndexOf('.');
		String parentS = loopel.eS().substring(parentI + 1);
		getMyParent(inbound, parentS);
		NugCur nc = NugCur.getInst(parentN);
		Nug n = null;
		while ((n = nc.getNext()) != null)
		{
			if (n.eSLabel().equals(foreach.eS()))
				processCondition(currentCondition, true, n);
		}
		nc.release();
		return parentN;
	}

	/**
	 * Depth-first search that stores the last node labelled parent into parentN. A matching node
	 * is not searched below. parentN is not cleared here, so it keeps its earlier value when
	 * nothing matches.
	 */
	private void getMyParent(Nug inbound, String parent)
	{
		NugCur nc = NugCur.getInst(inbound);
		Nug n;
		while ((n = nc.getNext()) != null)
		{
			if (n.eSLabel().equals(parent))
				parentN = n;
			else if (n.getHead() != null)
				getMyParent(n, parent);
		}
		nc.release();
	}

	public void processTheForEachElement(Nug currentCondition, Nug inbound)
	{
		Nug loopel = currentCondition.getIA(lLoopElement);
		Nug foreach = currentCondition.getIA(lforEachElement);
		int cont = getElementCount(loopel);
		if (cont > 2)
		{
			processNestedChild(loopel, foreach, inbound, currentCondition);
		} else
		{
			// For a path of at most two segments, parent is the text before the first dot; for
			// example, "Order.Line" gives "Order". With no dot, the loop element is a direct child
			// of inbound.
			int pi = loopel.eS().indexOf('.');
			String parent = "";
			if (pi == -1)
				parent = loopel.eS();
			else
				parent = loopel.eS().substring(0, loopel.eS().indexOf('.'));
			if (pi == -1)
			{
				processChildren(foreach, inbound, currentCondition);
				return;
			} else
			{
				Nug lcomponent = Lug.Really(foreach.eS());
				Nug lparent = Lug.Really(parent);
				NugCur nc = NugCur.getInst(inbound);
				NugCur ccI = NugCur.getInst(currentCondition);
				Nug temp = new Nug("", inbound.eLabel());
				int count = 0;
				Nug myorder = new Nug("", lvalue);
				Nug nxt;
				// First pass: temp gets clones of every top-level node except the parent. myorder
				// records, in document order, the labels of nodes that have children.
				while ((nxt = nc.getNext()) != null)
				{
					if (nxt.eLabel() != lparent)
						temp.insTail((Nug) nxt.clone());
					if (nxt.getHead() != null)
						myorder.insTail(new Nug("", Lug.really(nxt.eSLabel())));
				}
				// Rewinds the cursor for a second pass over inbound. pos is the 1-based child
				// position passed to updateInbound.
				nc.clear();
				int pos = 0;
				while ((nxt = nc.getNext()) != null)
				{
					pos++;
					if (nxt.eLabel() == lparent)
					{
						// The parent copy goes to the head of temp when its label is the first one
						// recorded in myorder. Otherwise it follows the cloned siblings.
						if (myorder != null && myorder.getHead().eSLabel().equals(nxt.eSLabel()))
							temp.insHead((Nug) nxt.clone());
						else
							temp.insTail((Nug) nxt.clone());
						// Strips every component from the parent copy so that temp holds only
						// context. count adds up the components removed, is not reset between
						// parents, and bounds the loop below.
						while (temp.getL(lparent).getL(lcomponent) != null)
						{
							temp.getL(lparent).delL(lcomponent);
							count++;
						}
						int k = 0;
						NugCur pc = null;
						pc = NugCur.getInst(nxt);
						Nug nxt2;
						// Each component of the parent is handled alone. It is put into temp's
						// parent, every condition runs against temp, the result is merged into
						// inbound at pos, and the processed component replaces one in the original
						// parent.
						while (pi != -1 && k != count && (nxt2 = pc.getNext()) != null)
						{
							if (nxt2.eLabel() == lcomponent)
							{
								temp.getL(lparent).insTail(nxt2);
								Nug nxt3;
								while ((nxt3 = ccI.getNext()) != null)
								{
									processCondition(nxt3, true, temp);
								}
								ccI.clear();
								updateInbound(temp, inbound, myorder, pos);
								nxt.delL(lcomponent);
								nxt.insTail(temp.getL(lparent).getL(lcomponent));
								temp.getL(lparent).delL(lcomponent);
								k++;
							}
						}
						pc.release();
					}
				}
				temp.delAll();
				temp = null;
				nc.release();
				ccI.release();
			}
		}
	}

	public void processChildren(Nug loopI, Nug inbound, Nug currentCondition)
	{
		NugCur nc = NugCur.getInst(inbound);
		Nug lComponent = Lug.Really(loopI.eS());
		Nug nxt = null;
		Nug nxt2 = null;
		Nug temp = new Nug("", inbound.eLabel());
		NugCur ccI = NugCur.getInst(currentCondition);
		int cnt = 0;
		Nug myorder = new Nug("", lvalue);
		while ((nxt = nc.getNext()) != null)
		{
			if (nxt.eLabel() != lComponent)
				temp.insTail((Nug) nxt.clone());
			myorder.insTail(new Nug("", Lug.really(nxt.eSLabel())));
		}
		nc.clear();
		int pos = 0;
		Nug lindex = Lug.Really("index");
		while ((nxt = nc.getNext()) != null)
		{
			pos++;
			if (nxt.eLabel() == lComponent)
			{
				// A component with no attribute other than Prs and no index tag is stamped with
				// its 1-based position as index; for example, the third child gets index 3. This
				// lets matchMe tell repeated components apart when they are merged back.
				if (!hasAttribute(nxt) && nxt.getTA(lindex) == null)
					nxt.setIA(new Nug(pos, lindex));
				if (nxt.eLabel() == myorder.getHead().eLabel())
					temp.insHead(nxt);
				else
					temp.insTail(nxt);
				// Every condition under currentCondition runs against temp, which holds this one
				// component plus context. ccI is rewound afterwards for the next component.
				while ((nxt2 = ccI.getNext()) != null)
				{
					processCondition(nxt2, true, temp);
				}
				updateInbound(temp, inbound, myorder, pos);
				// Takes the component out of temp again so that the next iteration sees only its
				// own.
				temp.delL(lComponent);
				ccI.clear();
			}
		}
		nc.clear();
		ccI.release();
		nc.release();
	}

	/**
	 * True when el has any attribute other than Prs.
	 */
	protected boolean hasAttribute(Nug el)
	{
		NugCur nc = NugCur.getInst(el.getInstaTellMe());
		Nug x = null;
		boolean found = false;
		Nug lprs = Lug.really("Prs");
		while ((x = nc.getNext()) != null)
		{
			if (x.eLabel() != lprs)
			{
				found = true;
				break;
			}
		}
		nc.release();
		return found;
	}

	public void updateInbound(Nug temp, Nug inbound, Nug order, int pos)
	{
		NugCur tempC = NugCur.getInst(temp);
		Nug nxt = null;
		int k = 0;
		String prev = null;
		while ((nxt = tempC.getNext()) != null)
		{
			// When a label occurs more than once in order, cnt becomes this node's ordinal within
			// its run of same-labelled nodes in temp, so a second adjacent B gets 2. A unique
			// label keeps 1, and a label absent from order keeps 0.
			int cnt = getCount(order, nxt);
			if (cnt > 1)
			{
				if (prev == null)
				{
					k++;
					prev = nxt.eSLabel().trim();
				} else
				{
					if (nxt.eSLabel().equalsIgnoreCase(prev))
						k++;
					else if (prev != null && !prev.equalsIgnoreCase(nxt.eSLabel()))
					{
						k = 1;
						prev = nxt.eSLabel();
					} else
					{
						prev = null;
						k = cnt;
					}
				}
				cnt = k;
			}
			updateInbound(inbound, nxt, pos, cnt);
		}
		if (tempC != null)
			tempC.release();
	}

	/**
	 * Finds the inbound child that cur should be merged into and merges it, or appends cur when
	 * none fits. row is the 1-based position among all children; i is the length of the current
	 * run of adjacent children with cur's label, reset by any other label. Example: for children
	 * X, L, L and cnt 2, the search stops at the third child, where i reaches 2.
	 */
	public void updateInbound(Nug inbound, Nug cur, int pos, int cnt)
	{
		NugCur nc = NugCur.getInst(inbound);
		Nug nxt = null;
		boolean done = false;
		int row = 0;
		int i = 0;
		while (!done && (nxt = nc.getNext()) != null)
		{
			row++;
			if (nxt.eLabel() == cur.eLabel())
			{
				i++;
				boolean ok = matchMe(nxt, cur);
				if (ok && cnt == row && cnt < 2)
				{
					done = true;
				} else if (ok && row == pos)
				{
					done = true;
				} else if (ok && (cnt == 0 || (row > cnt && i == cnt)))
				{
					done = true;
				} else if (ok && i == cnt)
				{
					done = true;
				}
			} else
				i = 0;
		}
		if (done)
			updateMe(nxt, cur);
		if (!done)
			inbound.insTail(cur);
		if (nc != null)
			nc.release();
	}

	/**
	 * Case-sensitive. The result is false only when an attribute of inb also exists on cur with a
	 * different value. Attributes missing on either side, or none on inb, still match.
	 */
	public boolean matchMe(Nug inb, Nug cur)
	{
		Nug il = inb.getInstaTellMe();
		Nug cl = cur.getInstaTellMe();
		NugCur inbC = null;
		if (il != null)
			inbC = NugCur.getInst(il);
		Nug n = null;
		boolean ok = true;
		while (ok && inbC != null && (n = inbC.getNext()) != null)
		{
			Nug x = cl.getL(Lug.really(n.eSLabel()));
			if (x != null && !x.eS().equals(n.eS()))
			{
				ok = false;
			}
		}
		if (inbC != null)
			inbC.release();
		return ok;
	}

	/**
	 * Merges cur into inb recursively. Leaf text is copied over when attributes match, and
	 * children missing from inb are appended.
	 */
	public void updateMe(Nug inb, Nug cur)
	{
		NugCur nc = new NugCur(cur);
		Nug n = null;
		if (inb.eSLabel().equals(cur.eSLabel()) && inb.getHead() == null && !inb.eS().equals(cur.eS()))
			inb.aS(cur.eS());
		Nug x = null;
		int k = 0;
		while ((n = nc.getNext()) != null)
		{
			int cnt = getCount(inb, n);
			Nug l = Lug.really(n.eSLabel());
			if (cnt > 1)
			{
				x = fetchMe(n, k, inb);
				k++;
				if (x != null && x.getHead() == null && n.getHead() == null && !n.eS().equals(x.eS()))
				{
					boolean ok = matchMe(n, x);
					if (ok)
						inb.getL(l).aS(n.eS());
				} else if (x == null)
				{
					if (inb.getL(n.eLabel()) == null)
						inb.insTail(n);
				} else
				{
					updateMe(n, x);
				}
			} else
			{
				x = inb.getL(Lug.really(l));
				if (x != null && x.getHead() == null && n.getHead() == null && !n.eS().equals(x.eS()))
				{
					boolean ok = matchMe(n, x);
					if (ok)
						inb.getL(l).aS(n.eS());
				} else if (x == null)
					inb.insTail(n);
				else if (x != null && n.eLabel() == x.eLabel() && n.getHead() != null)
				{
					boolean ok = matchMe(n, x);
					if (ok)
						updateMe(n, x);
				}
			}
		}
	}

	/**
	 * Returns the child of in at absolute position pos (0-based, counting every child) if it has
	 * c's label and its attributes agree with c's. Otherwise it returns null.
	 */
	protected Nug fetchMe(Nug c, int pos, Nug in)
	{
		Nug cl = c.getInstaTellMe();
		Nug me = null;
		NugCur nc = NugCur.getInst(in);
		int cnt = 0;
		boolean done = false;
		while (!done && (me = nc.getNext()) != null)
		{
			if (me.eSLabel().equals(c.eSLabel()) && cnt == pos && cnt <= pos)
			{
				Nug meal = me.getInstaTellMe();
				if (attMatch(cl, meal))
				{
					done = true;
				}
			}
			cnt++;
		}
		nc.release();
		return me;
	}

	/**
	 * Attributes found only in currALst are ignored, and values are compared case-insensitively,
	 * unlike matchMe.
	 */
	public boolean attMatch(Nug currALst, Nug inAL)
	{
		boolean match = true;
		NugCur nc = NugCur.getInst(currALst);
		Nug n = null;
		while (match && (n = nc.getNext()) != null)
		{
			Nug j = inAL.getL(n.eLabel());
			if (j != null && !j.eS().equalsIgnoreCase(n.eS()))
			{
				match = false;
			}
		}
		nc.release();
		return match;
	}

	/**
	 * Counts the direct children of order whose label is the same Nug as cur's label. An empty
	 * order gives 0.
	 */
	public int getCount(Nug order, Nug cur)
	{
		int cnt = 0;
		NugCur nc = NugCur.getInst(order);
		Nug nxt = null;
		while ((nxt = nc.getNext()) != null)
		{
			if (nxt.eLabel() == cur.eLabel())
				cnt++;
		}
		nc.release();
		return cnt;
	}

	/**
	 * One-level merge from newInb into oldInb. For an old child with children, the matching new
	 * child's children overwrite differing text (compared case-insensitively) or are appended. For
	 * a leaf, differing text is copied.
	 */
	public void updateInbound(Nug newInb, Nug oldInb)
	{
		NugCur ncb = NugCur.getInst(oldInb);
		NugCur ncN = NugCur.getInst(newInb);
		Nug n = null;
		Nug y = null;
		while ((n = ncb.getNext()) != null)
		{
			y = getMatchFromNew(n, ncN);
			if (y != null && n.eLabel() == y.eLabel() && n.getHead() != null)
			{
				NugCur cc = NugCur.getInst(y);
				Nug t = null;
				while ((t = cc.getNext()) != null)
				{
					Nug h = n.getL(t.eLabel());
					if (h != null && !h.eS().equalsIgnoreCase(t.eS()))
						n.getL(t.eLabel()).aS(t.eS());
					else if (h == null)
						n.insTail(t);
				}
				cc.release();
			} else if (y != null && n.eLabel() == y.eLabel() && !y.eS().equals(n.eS()))
			{
				n.aS(y.eS());
			}
		}
		ncb.release();
		ncN.release();
	}
/**
 * This class executes the run time instruction stream embedded within Expression nuggets. 
 */

	/**
	 * This method synchs two branches or trees in an XML message, child by child in order.
	 * @param parent The cursor over the tree being synched into.
	 * @param newInb The cursor over the tree being synched from.
	 */
	public void updateMe( NugCur parent, NugCur newInb)
	{
		Nug nxt = null;
		Nug cld = null;
		// Children are paired by position. A child that has children of its own is merged
		// recursively, a leaf takes the new value, and extra new children are appended at the
		// tail.
		while((nxt=newInb.getNext()) != null)
		{
			
			cld = parent.getNext();			
			if(cld != null)
			{
				if(cld.getHead() != null)
					updateMyChild(cld,nxt);
				else
					cld.aS(nxt.eS());
			}
			else
				parent.insTail( nxt );
		}
	}

	// only update if the element labels match
	public void updateMyChild(Nug newP, Nug newD)
	{
		NugCur nc = NugCur.getInst(newD);
		NugCur p = null;
		Nug d = null,
				n = null;
		if(newP.eSLabel().equals(newD.eSLabel()))
		{
			while((d=nc.getNext()) != null)
			{
				if(p == null)
					p = NugCur.getInst(newP);
				n = p.getNext();
				if(n != null && n.eSLabel().equals(d.eSLabel()) && n.getHead() == null)
				{
					Nug att = n.getInstaTellMe();
					Nug att2 = d.getInstaTellMe();
					if(att != null && att2 != null)
					{
						NugCur ac = NugCur.getInst(att);
						Nug y = null;
						boolean found = true;
						// n takes d's value only if every attribute of n exists on d with an equal
						// value. If either side has no attributes, the value is copied without
						// this check.
						while(found && ((y = ac.getNext()) != null))
						{
							Nug a2 = att2.getL(Lug.really(y.eSLabel()));
			
							if(a2 != null && a2.eS().equals(y.eS()))
							{
								found = true;
							}
							else
								found = false;
						}
						ac.release();
						if(found)
							n.aS(d.eS());
		
					}
					else
						n.aS(d.eS());
				}
				else
					doChildren(n, d);
			}
			nc.release();
			if(p != null)
				p.release();
		}
	}
	
	public void doChildren(Nug par, Nug newS)
	{
		NugCur p = null;
		Nug d = null;
		
		// Either argument may be null, which does nothing. This covers a missing counterpart
		// passed from updateMyChild.
		if(newS != null && par != null)
		{
			if(newS.eSLabel().equals(par.eSLabel()))
			{
				NugCur nc = NugCur.getInst(newS);
				while((d=nc.getNext()) != null)
				{
					if(p == null)
						p = NugCur.getInst(par);
					Nug n = p.getNext();
					if(n != null && d != null && n.eSLabel().equals(d.eSLabel()) && n.getHead() == null)
					{
						Nug att = n.getInstaTellMe();
						Nug att2 = d.getInstaTellMe();
						if(att != null && att2 != null)
						{
							NugCur ac = NugCur.getInst(att);
							Nug y = null;
							boolean found = true;
							while(found && ((y = ac.getNext()) != null))
							{
								Nug a2 = att2.getL(Lug.really(y.eSLabel()));
				
								if(a2 != null && a2.eS().equals(y.eS()))
								{
									found = true;
								}
								else
									found = false;
							}
							ac.release();
							if(found)
								n.aS(d.eS());
						}
						else
							n.aS(d.eS());
					}
				}
				nc.release();
				if(p != null)
					p.release();
			}
		}
	}
	
	/**
	 * elOrder drives the walk. oldInb is advanced one child per entry in elOrder, so oldInb must
	 * have at least that many children in the same order, or orig is null.
	 */
	public void updateInbound(Nug newInb, Nug oldInb, Nug elOrder)
	{
		// first make sure what is the order of the children in the top level.
		NugCur ordC = NugCur.getInst(elOrder);
		NugCur ncb = NugCur.getInst(oldInb);
		NugCur ncN = NugCur.getInst(newInb);
		
		Nug o = null,
				orig = null,
				ni = null;
		while((o = ordC.getNext()) != null)
		{
			boolean found = false;
			orig = ncb.getNext();
			if(orig.eSLabel().equals(o.eSLabel()))
			{
				while(!found && (ni = ncN.getNext()) != null)
				{
					if(ni.eSLabel().equals(o.eSLabel()))
					{
						NugCur ncO = NugCur.getInst(orig);
						NugCur niO = NugCur.getInst(ni);
						updateMe(ncO, niO);
						found = true;
						ncO.release();
						niO.release();
					}	
				}
				// If no match is found after the cursor's current position, the cursor is cleared
				// and newInb is scanned again.
				if(!found)
				{
					ncN.clear();
					while(!found && (ni=ncN.getNext()) != null)
					{
						if(ni.eSLabel().equals(o.eSLabel()))
						{
							NugCur ncO = NugCur.getInst(orig);
							NugCur niO = NugCur.getInst(ni);
							
							updateMe(ncO, niO);	
							found = true;
						}
					}
				}
			}
		}
		ordC.release();
		ncb.release();
		ncN.release();		
	}
	
	
	protected Nug getMatchFromNew(Nug match, Nug newInb)
	{
		NugCur nc = NugCur.getInst(newInb);
		Nug n = null;
		boolean found = false;
		while(!found && (n = nc.getNext()) != null)
		{
			if(n.eLabel() == match.eLabel())
				found = true;
		}
		nc.release();
		// Returns null when no child has match's label. Labels are compared by reference, like the
		// singleton label Nugs above.
		return n;
	}
	
	// finds the next child with the same label whose attributes agree with those of match.
	protected Nug getMatchFromNew(Nug match, NugCur nc)
	{
		Nug n = null;
		boolean found = false;
		//iterate through this list. if it has come to this if then it wants to be synched with forsure.
		 Nug att = match.getInstaTellMe();
		 
		while(!found && (n = nc.getNext()) != null)
		{
			if(n.eLabel() == match.eLabel())
			{		
				Nug na = n.getInstaTell();
				//if the have attributes then do the following
				if(att != null && na != null)
				{
					NugCur nc2 = NugCur.getInst(att);
					Nug x = null;
					found = true;
					while(found && (x = nc2.getNext()) != null)
					{
						Nug c = na.getL(Lug.Really(x.eSLabel()));
						if(c != null)
						{
							if(c.eS().equals(x.eS()))
							{
								found = true;
							}
							else
								found = false;
						}
					}
					nc2.release();
				}
				else found = true;
			}
		}

		// Returns null when no child matches. The cursor is left at the match and is not released
		// here, because the caller owns it.
		return n;
	}
	
	public void processNestedChild(Nug loopel, Nug foreach, Nug inbound, Nug condition)
	{
		
		// loopel must contain a dot. Without one, indexOf gives -1 and substring throws
		// StringIndexOutOfBoundsException. The text before the first dot names the top-level
		// parent element.
		String parent = loopel.eS().substring(0,loopel.eS().indexOf('.'));
	
		NugCur nc = NugCur.getInst(inbound);
		
		// create a temprory Nug to hold the children values for processing
		Nug temp = new Nug("", inbound.eLabel());
		
		String childc = loopel.eS();
		StringTokenizer st = new StringTokenizer(childc, ".");
		
		Nug nxt = null;
		
		// put the children in the temp nugget minus the loop child.(will be added when removed below.)
		Nug lparent = Lug.Really(parent);
		
		Nug myorder = new Nug( "", lvalue );
		while((nxt=nc.getNext()) != null)
		{
			if(nxt.eLabel() != lparent)
			{
				temp.insTail((Nug)nxt.clone());
			}
			// set up order because books has to be in order of its children.
			myorder.insTail( new Nug( "", Lug.really( nxt.eSLabel() ) ) );
		}	
		nc.clear();
		Nug tnxt =null;

		int count = 0;
		Nug cpy = null;
		NugCur ccI = NugCur.getInst(condition);
		while((nxt = nc.getNext()) != null)
		{
			if(nxt.eSLabel().equalsIgnoreCase(parent))
			{
				// Keeps the parent first in temp when it was first in the inbound document.
				if( myorder.getHead().eSLabel().equalsIgnoreCase( parent ) )
					temp.insHead((Nug)nxt.clone());
				else
					temp.insTail((Nug)nxt.clone());
				Nug y = temp;
				boolean done = false;
				while(st.hasMoreTokens())
				{
					String s = st.nextToken();
						
					if(!s.equalsIgnoreCase(foreach.eS()))
					{
						
						tnxt = y.getL(Lug.Really(s));
						if(tnxt != null)
							y = tnxt;
						else
						{
							done = true;
						}
					}
					else
					{
						if(!done)
						{
					
							cpy = (Nug)tnxt.clone();
							//clone it up
							Nug lcpy = Lug.really(s); 
							// Every repeated foreach child is removed from the working copy. They
							// are then put back one at a time, and the conditions are run and
							// merged into inbound for each.
							while(tnxt.getL(Lug.really(s)) != null)
							{
									
								y.delL(Lug.Really(s));
								
								count++;
							}
					 			
							NugCur ncc = NugCur.getInst(cpy);
							
							Nug n = null;
							for(int i=0;i<count;i++)
							{
								n = cpy.delL(lcpy);
								if( n.eSLabel().equalsIgnoreCase( s ) )
									y.replL(n);
								Nug nxt3 = null;
								
								while( ( nxt3 = ccI.getNext() ) != null )
								{
									
									processCondition( nxt3, true, temp );	
									updateInbound(temp, inbound, myorder);
								}
							}
							
							y = null;
							if(ncc != null) ncc.release();
						}
					}
					
				}	
			}
		}
		
		nc.release();
		
		ccI.release();
		
		temp = null;
		cpy = null; tnxt = null;
	}
	
	public boolean istop(Nug order, Nug p)
	{
		NugCur nc = NugCur.getInst(order);
		
		Nug n = null;
		
		boolean istop = false;
		while((n=nc.getNext()) != null)
		{
			// True when any entry in order is the same label Nug as p's label.
			if(n == p.eLabel())
				istop = true;
		}
		nc.release();
		return istop;
	}
	
	public int getElementCount(Nug loopel)
	{
		int i = 0;
		String s = loopel.eS();
		for(int k=0;k<s.length();k++)
		{
			if(s.charAt(k) == '.')
			i++;
		}
		// Returns the number of dot-separated parts. For example, "a.b.c" gives 3.
		return ++i;
	}

	public void processTheEntry(Nug currentCondition, Nug inbound)
	{
		Nug usable = currentCondition.getIA(lsetBodStatus);
		Nug release = currentCondition.getIA(lsetReleaseAll);
		
		Nug mode = currentCondition.getIA(lbatchMode);
		
        // Only an exact "UpdateHeader" falls through to set-up, release or send. "insert" and
        // "SendOutbox" are matched ignoring case, and any other mode does nothing.
        if( mode != null && !mode.eS().equals("UpdateHeader"))
		{
        	if(mode.eS().equalsIgnoreCase("insert"))
        		insertHugeBod(currentCondition, inbound);
        	else if(mode.eS().equalsIgnoreCase("SendOutbox"))
        		sendOutbox(currentCondition, inbound);
		}
		else// either set up, release or send to the batch.
		{
			Nug batchSize = currentCondition.getIA(lbatchSizeField);
			Nug type = currentCondition.getIA(lsetHugeBodMessageType);
			// A batch is set up only for a non-blank batch size that is not the literal text
			// "null", and only when the message type is exactly "Outbound".
			if(batchSize != null && batchSize.eS().trim().length() > 0 && !batchSize.eS().equals("null") && type != null && type.eS().equals("Outbound") )
			{
				checkForOveride(batchSize);
				initializeBatchEntry(batchSize.eI(), type.eS(), mode, currentCondition);
			}
			else
			if(release != null && release.eS().equals("true") && usable != null  && usable.eS().equals("Usable"))
			{
				releaseBatch(inbound);
			}	
			else
		   	if(usable != null && usable.eS().equals("Usable"))
		   		sendToBatch(inbound, outbound, true);
			else
				sendToBatch(inbound, outbound, false);
		}
	}

	// check to see if there is an override to the batch size
	protected void checkForOveride(Nug batchInfo)
	{
		FactMap fm = new FactMap();
		Nug top = fm.factLoadMap(lThreadPool);
		NugCur nc = NugCur.getInst(top.getL(lHugeBodSettings));
		Nug nm = Lug.Really(noun);
		Nug n = null;
		
		while((n=nc.getNext()) != null)
		{
			// If several settings entries carry the noun's label, the last one's LinesPerBatch
			// wins. The passed Nug is updated in place, so the caller reads the new size from it.
			if(n.eLabel() == nm)
				batchInfo.aI(n.getL(lLinesPerBatch).eI());
		}
		
		top = null;
		fm = null; 
		
		nc.release();
		
	}
	
	public void initializeBatchEntry(int batchSize, String msgT, Nug mode, Nug currentCondition)
	{
		// A batch identifier is reserved before the entry is built, even when fortressId is null
		// and no entry is created.
		int id = getBatchId();

		boolean isHeader = mode != null && mode.eS().equalsIgnoreCase("UpdateHeader")? true : false;
		Nug elNames = new Nug("", lELEMENTS);
			
		NugCur nc = NugCur.getInst(currentCondition);
		if(nc.getL(lElement) != null)
			getChildElementsToCount(currentCondition, elNames);
		nc.release();

		if(fortressId != null)
		{
	      	//set up the forId in a generic way.
			Nug forId = security.getL(Lug.Really("LXComponentLID"));
			//set up entry.
			be = BatchEntry.getInst();
			// A new entry always starts at sequence 1, and setBatchField resets its abort flag,
			// lines per batch and count to zero.
			be.initialize(1, id, false, forId.eS(), elNames, batchSize, msgT, isHeader);
			setBatchField(be, 1);
		}
	}

	public void releaseBatchEntry()
	{
		// be must already be set by initializeBatchEntry.
		be.release();
	}

	public void releaseBatch(Nug inbound)
	{
		be.releaseAllToOutbox(be.getBatchIdentifier(), security, handler.getSQL().getConnection());
		be.clearBod();
		be.releaseEntry();
	}
	
	public void sendToBatch(Nug inbound, Nug outbound, boolean outbox)
	{
		// Does nothing until initializeBatchEntry has created an entry. The abort flag is reset
		// before every send.
		if(be != null)
		{
			be.setBatchAbort(0);
			sendBatch(inbound, outbound, outbox);
		}
	}
	
	protected void setBatchField(BatchEntry be, int seq)
	{
		be.setBatchAbort(0);
		be.setBatchBodId(null);
		be.setBatchSequence(seq);
		be.setNumLinesPerBatch(0);
		be.setBatchCount(0);
	}
	
	public int getBatchId()
	{
		return getNextBatchIdentifier();
	}
	
	public FactBug getAConnection(Nug retMsg)
	{	
		FactBug fb = FactBug.getFactBugInst(security, retMsg);
		int i = 0;
		// At most four connection attempts are made: the first plus three retries. The result may
		// still be unconnected or null.
		while(fb != null && ! fb.connected() && i < 3)
		{
			fb = FactBug.getFactBugInst(security, retMsg);
			i++;
		}	
		return fb;
	}

	/**
	 * Synchronized so that two callers in this JVM do not read and increment the SOABATCH counter
	 * at the same time. Returns 1 when security is null or no counter row exists yet, and 0 on an
	 * encoding or read failure.
	 */
	public synchronized int getNextBatchIdentifier()
	{
		Nug retMsg = new Nug("", lEnvelope);
		int i = 1;
		if(security != null)
		{
			FactBug fb = getAConnection(retMsg);
			String sql = "";
			Statement st1 = null;
			ResultSet r = null;
			try
			{
				if(fb != null && fb .connected())
				{
					st1 = fb.getConnection().createStatement();
					st1.setCursorName("ZPACUR");
					sql = "SELECT DATA from ZPA WHERE PKEY = 'SOABATCH' FOR UPDATE OF DATA";
					r = st1.executeQuery(sql);
					if(r.next()) // if this result has something in it then we have set the key value.
					{
						InputStream is = new ByteArrayInputStream(r.getBytes(1));
						// DATA is read as bytes and decoded with the EBCDIC code page cp037 before
						// being parsed as an integer.
						InputStreamReader isr = new InputStreamReader(is, "cp037");
						BufferedReader br = new BufferedReader(isr);
						String dizzy = br.readLine();
						i = Integer.valueOf(dizzy.trim()).intValue();
						i++;
						// The cursor was opened as ZPACUR on a SELECT ... FOR UPDATE, so WHERE
						// CURRENT OF writes back to the same locked row. For example, a stored 41
						// is read, written back as 42, and 42 is returned.
						String sql3 = "UPDATE ZPA set DATA="+String.valueOf(i)+" where CURRENT OF ZPACUR";
						PreparedStatement ps = fb.getConnection().prepareStatement(sql3);
						ps.execute();
						ps.close();
						st1.close();
						r.close();
					}
					else
					{
						//just check that there is not already
						//a batch entry for the key
						Nug resultSet = execSQLStatement
							("SELECT COUNT(1) FROM ZPA WHERE PKEY='SOABATCH' AND IDPA='BA'");
						if(resultSet != null && resultSet.getHead() != null)
						{
							Nug results = resultSet.getHead();
							// The counter row is created only when none exists. The method then
							// returns the default of 1 as the first batch.
							if (results.eI() == 0) // nothing exists, so insert
							{
								sql = "INSERT into ZPA (IDPA, PKEY,DATA) VALUES ('BA','SOABATCH',1)";
								execSQLStatement(sql);
							}
						}
						// in either case is the default first batch
						//that has to be sent
					}
					
				}
				if(fb != null)
					fb.setBusy(false);
			}
			catch(SQLException e)
			{
				// An SQLException restarts the whole lookup on a fresh connection.
				closeQuietly(r, st1);
				i = getNextBatchIdentifier();
			}
			catch(UnsupportedEncodingException e)
			{
				fb.setBusy(false);
				i = 0;
			}
			catch(IOException e)
			{
				i = 0;
				fb.setBusy(false);
			}
			finally
			{
				closeQuietly(r, st1);
			}
		}
		return i;
	}

	protected void getChildElementsToCount(Nug current, Nug elNames)
	{
		NugCur nc = NugCur.getInst(current);
		Nug t = null,
				nxt = null;
		while((nxt=nc.getNext()) != null)
		{
			t = nxt.getIA(lTYPE);
			if(t != null && t.eS().equalsIgnoreCase("ChildElement"))
			{
				elNames.insTail(new Nug("", Lug.Really(nxt.getIA(lNAME).eS())));
			}	
		}
		nc.release();
	}
	
	
	// collects the elements to count from the fact file settings for this noun, if there are any.
	public boolean checkForOverrideElements(Nug elNames)
	{
		FactMap fm = new FactMap();
		Nug map = fm.factLoadMap(lThreadPool);
		NugCur nc = NugCur.getInst(map.getL(lHugeBodSettings));
		Nug l = Lug.really(noun);
		boolean found = false;
		Nug n = null;
		
		while((n=nc.getNext()) != null)
		{
			if(n.eLabel() == l)
			{
				// Returns true when the noun's settings entry has a CountElements child, whose
				// children are appended to elNames.
				NugCur nce = NugCur.getInst(n.getL(lCountElements));
				if(nce != null)
				{
					found = true;
					Nug y = null;
					while((y=nce.getNext())!= null)
						elNames.insTail(y);
				}
				nce.release();
			}
		}
	
		map = null;
		fm = null;
		nc.release();
	
		return found;
	}
	// adds a fixed UserArea with load properties under the ShipmentHeader.
	public void insertFakeOne(Nug inbound, int sequence)
	{
		Nug userA = Lug.really("UserArea");
		Nug property = Lug.really("Property");
		Nug nameV = Lug.Really("NameValue");
		Nug name = Lug.really("name");
		
		Nug att = new Nug("wm.LoadID", name);
		Nug att2 = new Nug("wm.LoadSequence", name);
		Nug att3 = new Nug("wm.LoadSize", name);
		Nug shipHead = Lug.really("ShipmentHeader");
		
		// Adds a UserArea under ShipmentHeader holding wm.LoadID, wm.LoadSequence and wm.LoadSize
		// properties. ShipmentHeader must exist in inbound.
		Nug load = new Nug(5555, nameV);
		Nug seq = new Nug(sequence, nameV);
		Nug batchS = new Nug(2, nameV);
		load.setIA(att);
		seq.setIA(att2);
		batchS.setIA(att3);
		
		Nug p =new Nug("", userA);
		Nug prop = new Nug("", property);
		prop.insTail(load);
		Nug prop2 = new Nug("", property);
		prop2.insTail(seq);
		Nug prop3 = new Nug("", property);
		prop3.insTail(batchS);
		p.insTail(prop);
		p.insTail(prop2);
		p.insTail(prop3);
	
		inbound.getL(shipHead).insTail(p);
	}
	
	public void sendOutbox(Nug batchInst, Nug inbound)
	{
		
		FormatXML formatT = FormatXML.getInst();
				
		Nug releaseAll = batchInst.getL(lHugeBodEntry).getIA(lreleaseAll);
		
		Nug batchsize = bpcsdoc.getL(lBatchSize);
		Nug security = this.security;
		Nug batchId = bpcsdoc.getL(lBatchIdentifier);
		
		// Runs only when the HugeBodEntry carries a releaseAll attribute. bpcsdoc must hold
		// BatchSize and BatchIdentifier.
		if(releaseAll != null)
		{
			// to send it out.
			OutboundEvent obE = new OutboundEvent();

			// Entries are read by sequence 1 through BatchSize. For example, a size of 3 reads
			// sequences 1, 2 and 3.
			for(int i=0;i<batchsize.eI();i++)
			{
				
				BatchEntry bentry = BatchEntry.getInst();
				BatchEntry entry = bentry.extractEntry(batchId.eS(), i+1,  security);
				
				
				Nug extinbound = formatT.xRead(entry.getXml());
				
				Nug outBIns = batchInst.getL(lHugeBodEntry).getL(lINSTRUCTION);
				NugCur nc = NugCur.getInst(batchInst);
				Nug nxt = null;
				while((nxt=nc.getNext()) != null)
				{
					
					// Outbound instructions and the HugeBodEntry itself are skipped. Every other
					// child is wrapped in an Envelope and applied to the rebuilt message.
					if(nxt.eLabel() == lINSTRUCTION && nxt.getIA(lTYPE) != null && nxt.getIA(lTYPE).eS().equalsIgnoreCase("outbound"))
						continue;
					else if(nxt.eLabel() == lHugeBodEntry)
						continue;
					Nug n = new Nug("", lEnvelope);
					n.insTail(nxt);
					processCondition(n,true, extinbound);
				}
				
				if( outBIns.getL( lMapping )!= null )
				{
					processMapping(outBIns.getL(lMapping), extinbound);
				}
				
				obE.sendModifiedMessage(extinbound, outBIns, entry,  security);
				bentry.release();
				nc.clear();
				nc.release();
			}
			// The stored batch entries are deleted only after every sequence has been sent.
			BatchEntryDao.deleteBatchEntry(batchId.eS(), security);
			obE.clear();
			obE = null;
		}
		formatT.release();
	}
	
	public void processMapping(Nug bodM, Nug msg)
	{
		//This is where mapping for the BOD takes place.
		NugCur nc = NugCur.getInst(bodM);
		Nug n = null;
		while((n=nc.getNext())!=null)
		{
			Nug l = Lug.Really(n.getIA(lNAME).eS());
			// Only mapping entries with a removeElement attribute act. Each one removes every
			// direct child of msg with that name.
			if(n.getIA(lremoveElement)!= null)
			{
				removeElementFromBod(l, msg);
			}
		}
		nc.release();
	}
	
	public void removeElementFromBod(Nug el, Nug msg)
	{
		NugCur nc = NugCur.getInst(msg);
		Nug n = null;
		while((n=nc.getNext()) != null)
		{
			if(n.eLabel() == el)
			{
				// Only direct children are matched, and every match is deleted.
				nc.del();				
			}
		}
		nc.release();
	}
/**
 * Walks a tree of instruction conditions against an inbound message and drives batch handling
 * through a BatchEntry. The fields hold per-message state that senddMesToOutbox and the
 * lastInstruction branch reset.
 */


   /**
    * Builds one BatchEntry from the Insert instruction's WorkElements and stores it. Each
    * element's variableType is matched case-insensitively to BatchIdentifier, BatchSequence or
    * BatchSize; any other type still yields an empty node, which is written into bpcsdoc when
    * addElement is set.
    */
   public void insertHugeBod(Nug currentCondition, Nug inbound) {
      BatchEntry batchEntry = new BatchEntry();
      Nug status = currentCondition.getIA(lbatchStatus);
      Nug msg_type = currentCondition.getIA(lbatchMessageType);
      Nug insertIns = currentCondition.getL(lInsert);
      String bodid = null;
      NugCur nc = NugCur.getInst(insertIns.getL(lWorkElements));

      if (status != null) batchEntry.setBatchStatus(status.eS());
      if (msg_type != null) batchEntry.setBatchMessageType(msg_type.eS());
      Nug nxt;
      int count = 0;
      FormatXML formatT = FormatXML.getInst();

      while ((nxt = nc.getNext()) != null) {

         Nug varT = nxt.getIA(lvariableType);
         Nug xpath = nxt.getIA(lXPATH);
         Nug add = nxt.getIA(lADD_ELEMENT);
         Nug value = fetchValueFromMsg(xpath.eS(), inbound);
         Nug newone = new Nug("", Lug.Really(varT.eS()));
         if (varT.eS().equalsIgnoreCase("BatchIdentifier")) {
            batchEntry.setBatchIdentifier(value.eS());
            newone.aS(value.eS());
         } else if (varT.eS().equalsIgnoreCase("BatchSequence")) {
            batchEntry.setBatchSequence(value.eI());
            newone.aI(value.eI());
         } else if (varT.eS().equalsIgnoreCase("BatchSize")) {
            batchEntry.setBatchSize(value.eI());
            newone.aI(value.eI());
         }
         if (add != null) {
            bpcsdoc.replL(newone);
         }
      }
      nc.release();
      // Example: BODID "B1", nounID "N7", label "Sync" and verb "Process" give
      // infor-nid:B1:N7:?Syncamp;verb="Process.
      bodid = "infor-nid:" + inbound.getIA(lBODID).eS() + ":"
            + inbound.getIA(lnounID).eS() + ":?"
            + inbound.eSLabel() + "amp;verb=\""
            + inbound.getIA(lverb).eS();
      batchEntry.setBatchBodId(bodid);
      batchEntry.setBatchBodType(inbound.getIA(lverb).eS() + "."
            + inbound.eSLabel());
      batchEntry.setBatchKeyData(inbound.getIA(lnounID).eS());
      batchEntry.setBatchSORId(lnounID.eS());
      batchEntry.setBatchAbort(0);

      // Created once with the current security node and reused by later calls on this evaluator.
      if (lxbodT == null) {
         lxbodT = new LXBODTranslation(security);
      }


      // count starts at 0 on every call, so the suffix is always 1. Ids from calls in the same
      // millisecond differ only if getLID does.
      batchEntry.setBatchMessageId(lxbodT.getLID() + ":"
            + new Date().getTime() + ":" + (++count));
      batchEntry.setBatchXml(formatT.toEntireXString(inbound, true));
      batchEntry.setRevision(0);
      batchEntry.storeBatchMessage(security);
      batchEntry.clearBod();
      batchEntry = null;
      formatT.release();
   }

   /**
    * Acts only when a batch entry exists and already has an identifier.
    */
   public void createBatchEntry(Nug inbound, Nug currentCondition) {

      if (be != null && be.getBatchIdentifier() != null) {

         setBatchField(be, 1);
      }
   }

   /**
    * Moves numberOfLinesPerBatch and BatchCount from outbound into the batch entry and deletes
    * them from outbound before any send.
    */
   public boolean sendBatch(Nug inbound, Nug outbound,
                            boolean outbox) {
      boolean pass = true;
      NugCur nc = NugCur.getInst(inbound);
      String pin = nc.getColl().eSLabel();
      NugCur onc = NugCur.getInst(outbound);
      int batchSeq = be.getBatchSequence();
      int abort = be.getBatchAbort();
      Nug next = onc.getL(lnumberOfLinesPerBatch);
      int numinbatch = 0;
      if (next != null) {
         numinbatch = next.eI();
         be.setNumLinesPerBatch(numinbatch);
         onc.getL(lnumberOfLinesPerBatch).del();
      }
      onc.clear();
      next = onc.getL(lBatchCount);
      int batchs = 0;
      if (next != null) {
         batchs = next.eI();
         be.setBatchCount(batchs);
         onc.getL(lBatchCount).del();

      }
      if (errors != null) {
         outbound.insTail(errors);
      }
      // Sending is skipped when the entry is aborted, or on sequence 1 when lines per batch is
      // below the batch count. Example: sequence 1, 2 lines, 5 batches means no send.
      if (abort != 1 && !(batchSeq == 1 && numinbatch < batchs)) {

         // ApplicationArea and Verb must exist as children before the send. The skip branch below
         // removes them instead.
         if (nc.getL(lApplicationArea) == null) {
            nc.insTail(new Nug("", lApplicationArea));
         }
         if (nc.getL(lVerb) == null) {
            nc.insTail(new Nug("", lVerb));
         }
         be.getPriority();

         if (outbound.getL(lpriority) != null) {
            be.setPriority(outbound.getL(lpriority).eI());
         }
         pass = obE.sendBatchMessage(outbound, inbound, inbound.getIA(lMETHOD).eS(), security, pin, be, outbox);
         // A failed send sets abort to 1, so later calls on the same entry take the skip branch.
         if (!pass) {
            be.setBatchAbort(1);
         }
         // After a send, outbound keeps only an LXAProcessed=true marker.
         if (outbound != null) {
            outbound.delAll();
            outbound.insHead(new Nug(true, lLXAProcessed));
         }
         onc.release();
      } else {
         if (nc.getL(lApplicationArea) != null)
            nc.getL(lApplicationArea).del();
         if (nc.getL(lVerb) != null)
            nc.getL(lVerb).del();
      }
      nc.release();
      return pass;
   }

   /**
    * Reuses an existing OutboundEvent. Otherwise it makes a temporary one and drops it after this
    * single send. Afterwards all per-message state is cleared, so result must be non-null.
    */
   public void senddMesToOutbox(Nug outbound, Nug inbound) {
      String pin = inbound.eSLabel();
      Nug nspdef = inbound.getL(OutboundEvent.lNamespaceDefinition);
      boolean isnew = false;
      if (obE == null) {
         obE = new OutboundEvent();
         isnew = true;
      }
      obE.sendMessage(outbound, inbound, inbound.getIA(lMETHOD).eS(), security, pin, nspdef, false);
      if (isnew) {
         obE.clear();
         obE = null;
      }
      outbound.replL(new Nug("true", lLXAProcessed));
      result.delAll();

      if (loopchild != null) {
         loopchild.delAll();
         loopchild = null;
      }
      if (loopme != null) {
         loopme.delAll();
         loopme = null;
      }


      if (bpcsdoc != null) {
         bpcsdoc.delAll();
      }

      if (tempBpcsDoc != null) {
         tempBpcsDoc.delAll();
      }
   }


   /**
    * Recursive walk over the children of a condition. The returned inbound may be a different node
    * than the one passed in, so callers must use the return value.
    */
   public Nug processInboundCondition(Nug condition,
                                      boolean pass, Nug inbound) {
      String expType = null;
      boolean done = false;
      Nug type = condition.getIA(lTYPE);
      // A condition with no children is wrapped in an Envelope, so the cursor visits the condition
      // itself as its only entry.
      if (condition != null && condition.getHead() == null) {
         Nug n = new Nug("", lEnvelope);
         n.insTail(condition);
         condition = n;
      }
      Nug resN = new Nug("", lBpcsDoc);
      NugCur nc = condition.getNCColl();
      Nug currentCondition = null;
      noun = inbound.eLabel().eS();
      // The method name comes from the inbound's name attribute, or from its first child's when
      // the inbound has none.
      Nug mnug = inbound.getIA(lNAME);
      if (mnug == null) {
         mnug = inbound.getHead().getIA(lNAME);
      }
      if (mnug != null) {
         method = mnug.eS();
         result.replL(new Nug(method, lMETHOD));
      }
      // done is set only by an exit method, and it stops the walk after the current condition.
      while (!done && (currentCondition = nc.getNext()) != null) {
         type = currentCondition.getIA(lTYPE);
         checkInboundLoop(type, currentCondition, inbound);
         // Untyped or "none" conditions are structural instructions. Every one of them ends in the
         // continue below and never reaches expression handling.
         if (type == null || type.eS().equalsIgnoreCase("none")) {
            if (currentCondition.getIA(lRemoveElement) != null) {
               Nug n = new Nug(currentCondition
                     .getIA(lLoopElement).eS(), lRemoveElement);
               Nug l = Lug.really(n.eS());
               Nug node = currentCondition.getIA(lnode);
               Nug met = currentCondition.getIA(lMETHOD);
               if (node != null) {
                  n.setIA(node);
               }
               if (met != null) {
                  n.setIA(met);
               }
               // The removeElement marker goes to the head of the named loop element when inbound
               // has one, otherwise to the head of inbound.
               if (inbound.getL(l) != null) {
                  inbound.getL(l).insHead(n);
               } else
                  inbound.insHead(n);
            } else if (currentCondition.getIA(lmakeSubfileElement) != null) {
               Nug n = new Nug(currentCondition
                     .getIA(lLoopElement).eS(), lmakeSubfileElement);
               Nug node = currentCondition.getIA(lnode);
               Nug met = currentCondition.getIA(lMETHOD);
               if (node != null) {
                  n.setIA(node);
               }
               if (met != null) {
                  n.setIA(met);
               }
               inbound.insHead(n);
            } else if (currentCondition.getIA(lsearchElement) != null) {
               Nug n = new Nug(currentCondition
                     .getIA(lLoopElement).eS(), lsearchElement);
               Nug node = currentCondition.getIA(lnode);
               Nug met = currentCondition.getIA(lMETHOD);
               if (node != null) {
                  n.setIA(node);
               }
               if (met != null) {
                  n.setIA(met);
               }
               inbound.insHead(n);
            } else if (currentCondition.getIA(lNAME) != null) {
               Nug returnPi = currentCondition.getIA(lreturnPI);
               Nug nxtInstruction = null;
               Nug last = currentCondition.getIA(llastInstruction);
               if (currentCondition.eLabel() == lVerbInstruction) {
                  insertDoc(new Nug(currentCondition.getIA(lNAME).eS(), lverb), false);
                  outbound.insTail(new Nug(currentCondition.getIA(lNAME).eS(), lverb));
               } else if (last != null) {
                  if (!isInbound(inbound)) {
                     String pin = inbound.eSLabel();
                     Nug nspdef = inbound
                           .getL(OutboundEvent.lNamespaceDefinition);

                     outbound.replL(new Nug("true", lLXAProcessed));

                     obE.sendMessage(outbound, inbound, inbound
                           .getIA(lMETHOD).eS(), security, pin, nspdef, false);
                     removeDoc();
                     result.delAll();

                     if (loopchild != null) {
                        loopchild.delAll();
                        loopchild = null;
                     }
                     if (loopme != null) {
                        loopme.delAll();
                        loopme = null;
                     }
                     outbound.delAll();
                  }
               } else {
                  boolean processed = false;
                  // A returnPI attribute selects the cached instruction instead of fetching it by
                  // name.
                  if (returnPi != null) {
                     nxtInstruction = getCachedPI(currentCondition, returnPi);
                  } else
                     nxtInstruction = fetchInstruction(currentCondition.getIA(lNAME).eS(), 5);
                  currentCondition.getIA(lreturnStatus);
                  if (nxtInstruction != null) {
                     inbound = doNxtInstruction(nxtInstruction, currentCondition, inbound, resN);
                     Nug amethd = nxtInstruction.getIA(lMETHOD);
                     if (amethd != null) {
                        if (amethd.eS().equalsIgnoreCase(
                              "exitprocessinstruction")) {
                           done = true;
                        }
                     }
                  }

                  // A false processed marker makes the same instruction walk again recursively.
                  // The marker is deleted so the next condition does not see it.
                  if (inbound.getL(lprocessed) != null) {
                     processed = inbound.getL(lprocessed).eBoo();
                     if (!processed) {
                        inbound = processInboundCondition(nxtInstruction, pass,
                              inbound);
                     }
                     inbound.delL(lprocessed);
                  }
               }
            } else {
               if (currentCondition.eLabel() == lEXECUTE_WORK_ELEMENT
                     || currentCondition.eLabel() == lWORK_ELEMENT) {
                  if (currentCondition.getIA(lADD_ELEMENT) != null) {
                     setWorkElement(currentCondition, inbound, resN);
                  }
               }
            }
            continue;
         }

         Nug action = currentCondition.getIA(laction);
         Nug exp = currentCondition.getIA(lEXPRESSION);
         expType = type.eS();
         // An action without an expression is evaluated first. Its outcome stays in pass for a
         // following ELSE.
         if (action != null && exp == null
                 && !(type.eS().equalsIgnoreCase("else"))) {
            pass = processActionType(type, currentCondition, inbound);
            if (pass) {
               processCondition(currentCondition, pass, inbound);
            }
         }
         // Runs for any condition with an expression, or for ELSE only when the previous pass was
         // false.
         if (exp != null || !pass && expType.equalsIgnoreCase("ELSE")) {
            Nug execM = currentCondition.getIA(lExecuteMethod);
            if (expType.equalsIgnoreCase("ArithmeticExpression")) {
               if (execM != null && execM.eS().equalsIgnoreCase("SUM")) {
                  setSum(currentCondition, inbound, outbound);
               } else {
                  // A computed value is attached to the condition's WorkElement child and then
                  // written out through setWorkElement.
                  Nug we = currentCondition.getL(lWORK_ELEMENT);
                  Nug v = processCalculateEpxression(currentCondition, bpcsdoc, inbound, null);
                  if (we != null && v != null) {
                     we.setIA(v);
                     setWorkElement(we, outbound, resN);
                  }
               }
            } else if (expType.equalsIgnoreCase("while")) {
               pass = processTheWhile(currentCondition, inbound, outbound);
            } else {
               pass = processIfConditions(type, currentCondition, inbound,
                     exp, pass, expType);
               if (pass) {
                  if (execM != null) {
                     if (execM.eS().equalsIgnoreCase("exitprocessinstruction")) {
                        done = true;
                     }
                  }
                  // Marks inbound with pass=true before descending into the passing condition's
                  // children.
                  if (inbound.getL(lpass) != null) {
                     inbound.getL(lpass).aBoo(true);
                  } else {
                     inbound.insHead(new Nug(true, lpass));
                  }
                  inbound = processInboundCondition(currentCondition, pass, inbound);
               }
            }
         }
         if (expType.equalsIgnoreCase("external")) {
            Log.addLog(312, "ExternalInst:" + expType, "ExpressionEvalutor:hasExternal");
            processExternalCondition(currentCondition, inbound);
         }
         if (currentCondition.getIA(lNAME) != null) {
            Nug returnPi = currentCondition.getIA(lreturnPI);
            Nug nxtInstruction = null;
            if (returnPi != null) {
               nxtInstruction = getCachedPI(currentCondition, returnPi);
            } else
               nxtInstruction = fetchInstruction(currentCondition.getIA(lNAME)
                     .eS().trim(), 5);
            inbound = doNxtInstruction(nxtInstruction, currentCondition,
                  inbound, null);
            // Here the processed marker is read without a null check, so it must be present after
            // doNxtInstruction.
            boolean processed = inbound.getL(lprocessed).eBoo();
            if (!processed) {
               inbound = processInboundCondition(nxtInstruction, pass, inbound);
            }
            inbound.delL(lprocessed);
         }

      }
      return inbound;
   }


   /**
    * Checks in order: ProcessAsBatch above 0, batchMode "extract", batchMode "SendOutbox", then
    * the outbound batch flow, otherwise a plain counted loop.
    */
   public boolean processTheWhile(Nug currentCondition,
                                  Nug inbound, Nug outbound) {
      Nug current = currentCondition;
      Nug myInb = inbound;
      Nug hbe_Type = null;
      Nug hugeB = myInb.getL(lProcessAsBatch);
      Nug hbe = current.getL(lHugeBodEntry);
      boolean pass = true;
      if (hbe != null) {
         hbe_Type = hbe.getIA(lsetHugeBodMessageType);
      }
      if (hugeB != null && hugeB.eI() > 0) {
         makeBigBods(current, myInb, outbound);
      } else {
         if (hbe != null && hbe.getIA(lbatchMode) != null && hbe.getIA(lbatchMode).eS().equalsIgnoreCase("extract")) {
            extractEntryWhile(current, inbound);
            return true;
         }
         if (hbe != null && hbe.getIA(lbatchMode) != null && hbe.getIA(lbatchMode).eS().equalsIgnoreCase("SendOutbox")) {
            sendOutbox(current, myInb);
            return true;
         }
         // setHugeBodMessageType must equal "Outbound" exactly. batchMode above is compared
         // ignoring case.
         if (be != null && hbe != null && hbe_Type != null && hbe_Type.eS().equals("Outbound") && be.getBatchSize() > 0) {
            if (be.getBatchCount() > 0) {
               int seqN = be.getBatchSequence();
               if (seqN > 0) {
                  boolean isempty = false;
                  Nug loopchild = null;
                  // Only sequence 1 fetches the first row here. An empty first row aborts the
                  // entry and returns false. On later sequences processTheRest gets a null row.
                  if (seqN == 1) {
                     loopchild = fetchRowFromCollection();
                     isempty = isEmpty(loopchild);
                     if (!isempty) {
                        createBatchEntry(inbound, currentCondition);
                        be.setBatchAbort(0);
                        sendBatch(myInb, outbound, true);
                     } else if (isempty) {
                        be.setBatchAbort(1);
                        pass = false;
                     }
                  }
                  if (!isempty) {
                     processTheRest(current, myInb, outbound, loopchild);
                  }
               }
            }
            // The batch entry is released after the outbound flow whether or not anything was
            // sent.
            releaseBatchEntry();
         } else {
            Nug sn = null;
            Nug cpyCurCond = currentCondition;

            Nug counter = cpyCurCond.getIA(lLoopElement);
            if (counter != null) {
               sn = Lug.really(counter.eS());
            }
            Nug type = cpyCurCond.getIA(lTYPE);
            Nug y = null;
            Nug currentChld = null;
            Nug loopme = new Nug("", lBpcsDoc);

            // Buffers the current row and every further row into a local list, which hides the
            // field of the same name.
            currentChld = this.loopchild;
            while (!isEmpty(currentChld)) {
               y = currentChld;
               loopme.insTail(y);
               currentChld = fetchRowFromCollection();
            }
            if (sn != null) {
               // The loop count is read from the bpcsdoc field named by loopElement: its first
               // child's value if it has children, otherwise its own value.
               Nug value = getFieldValues(sn, bpcsdoc);
               int i = 0;
               if (value == null) {
                  Log.addLog(312, value.getHead(),
                        "ExpressionEvalutor:processTheWhile");
                  value = getInboundValue(counter.eS(), inbound, true);
               } else if (value.getHead() != null) {
                  i = value.getHead().eI();
               } else
                  i = value.eI();
               // Rewrites the condition's type to "if" so processCondition runs its body. The
               // change stays on the condition node.
               type.aS("if");
               cpyCurCond.setIA(type);
               // Each pass moves the next buffered row into the document. Example: a count of 3
               // with 2 rows runs the third pass with no row inserted.
               for (int k = i; k > 0; k--) {
                  Log.addLog(312, "processingTheWhile", bpcsdoc, currentChld, "ExpressionEvaluator");
                  currentChld = loopme.getHead();
                  loopme.delHead();
                  if (currentChld != null) {
                     insertDoc(currentChld, true);
                  }
                  processCondition(cpyCurCond, true, inbound);
               }
            }
            loopme.delAll();
            loopme.del();
            loopme = null;
         }
      }
      return pass;

   }


   /**
    * Each outer pass raises the batch sequence by one and walks all children. Only a HugeBodEntry
    * child can end the loop: when its row fetch comes back empty, it marks the entry last.
    */
   public void processTheRest(Nug currentCondition,
                              Nug inbound, Nug outbound, Nug loopchild) {
      boolean moreOccurrences;
      boolean processedOne = false;
      NugCur c = NugCur.getInst(currentCondition);
      moreOccurrences = true;
      while (moreOccurrences) {
         processedOne = true;
         int k = be.getBatchSequence() + 1;
         be.setBatchSequence(k);
         Nug loop = new Nug("", lBatches);

         loop.insTail(loopchild);
         Nug nxt;
         while ((nxt = c.getNext()) != null) {
            if (nxt.eLabel() == lHugeBodEntry) {
               nxt.getIA(lbatchMode);
               loopchild = fetchRowFromCollection();
               if (isEmpty(loopchild)) {
                  be.setIsLast(true);
                  moreOccurrences = false;
               }
            }
            processCondition(nxt, true, inbound);
         }
         // The cursor is cleared before the next pass over the same children.
         c.clear();
      }
      if (!processedOne) {
         releaseBatch(inbound);

      }
      loopchild = null;
      c.release();
   }

   /**
    * Reprocesses stored batch entries 1 through BatchSize. bpcsdoc must hold BatchSize and
    * BatchIdentifier, and the instruction needs a HugeBodEntry with batchStatus. Example:
    * BatchSize 3 extracts sequences 1, 2 and 3.
    */
   public void extractEntryWhile(Nug batchInst, Nug inbound) {
      FormatXML formatT = FormatXML.getInst();
      Nug batchsize = bpcsdoc.getL(lBatchSize);
      Nug status = batchInst.getL(lHugeBodEntry).getIA(lbatchStatus);
      BatchEntry batchEntry = BatchEntry.getInst();
      for (int i = 0; i < batchsize.eI(); i++) {
         Nug extinbound = null;
         Nug batchId = bpcsdoc.getL(lBatchIdentifier);
         BatchEntry entry = batchEntry.extractEntry(batchId.eS(), i + 1, security);
         entry.updateStatus(status.eS(), security);
         extinbound = formatT.xRead(entry.getXml());
         processCondition(batchInst, true, extinbound);
         Log.addLog(307, null, null, extinbound, "ExpressionEvaluator:setWorkElement");
      }
      batchEntry.release();
      formatT.release();
   }

   /**
    * Runs the condition ProcessAsBatch times on the same inbound. A count of 0 or less runs
    * nothing.
    */
   public void makeBigBods(Nug currentCondition, Nug inbound, Nug outbound) {
      int numBatches = inbound.getL(lProcessAsBatch).eI();
      for (int i = 0; i < numBatches; i++) {
         processCondition(currentCondition, true, inbound);
      }
   }
	public void setSum(Nug currentCondition,Nug inbound,Nug outbound)
	{
		Nug wkel = currentCondition.getL(lWORK_ELEMENT);
		Nug cond = currentCondition.getL(lCONDITION);
		Nug method = currentCondition.getIA(lMETHOD);
		NugCur nc = NugCur.getInst();
		boolean condiitonedWe = false;
		// A work element may be nested under the Condition. In that case each looped element must
		// also pass the condition before its value is summed.
		if(wkel == null && cond != null){
	        wkel = cond.getL(lWORK_ELEMENT);
	        condiitonedWe = true;
		}
		boolean pass = true;
		if(wkel != null){
	        Nug nxt = null;
	        Nug exp = currentCondition.getIA(lEXPRESSION);
	        Nug type = wkel.getIA(lTYPE);
	        Nug loopel = currentCondition.getIA(lLoopElement);
	        Nug resN = null;
	        Nug attN = null;
	        Nug n = null;
	        if(type != null){
				// The path is the text after the first ':' up to the last ')'. For example,
				// "f(x:A.B)" gives "A.B".
				int k = exp.eS().indexOf(':');
				int t = exp.eS().lastIndexOf(')');
				String lpel = loopel.eS();
				String xp = exp.eS().substring(k+1,t);
				if(type.eS().equalsIgnoreCase("outbound")){
					nc.setColl(outbound);
				         while((nxt = nc.getNext())!=null){
				         	 if(nxt.eSLabel().equalsIgnoreCase(loopel.eS()))
				             {
				             Nug x = getInboundValue(xp,nxt,true);
				             if(condiitonedWe){
		                   		pass = processIfCondition(cond,nxt,nxt);
		                   	}
		                   	if(!pass)
		                   		continue;
                   		    // The first matching value starts the running total; every later match
                   		    // is added to it with "+".
                   		    if(resN == null && x != null){
								if(x.getHead() == null)
									resN = new Nug(x.eS(),lvalue);
								else
									resN = new Nug(x.getHead().eS(),lvalue);
							}
							else if(x.getHead() == null)
				             	calculateValue(resN,x.eS(),"+");
				             else
				             	calculateValue(resN,x.getHead().eS(),"+");
				             	
							// With method "delete", the summed element is removed after its value
							// has been added.
							if(method != null && method.eS().equalsIgnoreCase("delete")){
								nxt.delThis(x);
							}
				         } 
				     }
				}
				wkel.setIA(resN);
				setWorkElement(wkel,outbound,resN);
			}
		}
		// Releases the cursor taken at the start, whether or not anything matched.
		nc.release();
	}
	protected void setWorkElement(Nug currentCondition,Nug inbound,Nug resN)
	{
   		Nug mn = currentCondition.getIA(lMETHOD);
		Nug varTypeN = currentCondition.getIA(lvariableType);
		Nug VarTypeN = currentCondition.getIA(lVariableType);
 	    Nug typeN = currentCondition.getIA(lTYPE);
   		// addElement is expected on every work element.
   		String addto = currentCondition.getIA(lADD_ELEMENT).eS();
        Nug xpath = currentCondition.getIA(lXPATH);
   		Nug reset = currentCondition.getL(lResetElement);
   		Nug calV = currentCondition.getIA(lCALCULATE_VALUE);
   		Nug rule = currentCondition.getIA(lformatRule);
   		Nug len = currentCondition.getIA(llength);
   		Nug pre = currentCondition.getIA(lprecision);
    	Nug subs = currentCondition.getL(lSubstring);
    	Nug inbt = inbound.getIA(lTYPE);
    	// While set, this marker skips the method branch below, so the value is still written
    	// through the addElement path. It is removed again at the end of the method.
    	boolean insertNonExisting = false;
    	String value="";
    	if(mn != null){
    		if(mn.eS().equalsIgnoreCase("insertnonexistingxpathelement")){
    			if(bld != null)
    				processNonExisting(currentCondition,inbound);
    			if(inbt == null || inbt.eS().equalsIgnoreCase("inbound")){
					inbound.insTail(new Nug("true",lInsertNonExisting));
    				insertNonExisting = true;
    			}
    		}
    	}  
   		if(mn != null && !mn.eS().equalsIgnoreCase("none") && !insertNonExisting){
   			if(mn.eS().equalsIgnoreCase("changeprocessreplace")){
   				if(xpath != null){
   					inbound.getL(Lug.Really(xpath.eS())).setIA(new Nug("Change",lNAME));
   				}
   				else
   					inbound.setIA(new Nug("Change",lNAME));
   			}
   			else if(mn.eS().equalsIgnoreCase("addprocessreplace")){
   				if(xpath != null)   					
   					inbound.getL(Lug.Really(xpath.eS())).setIA(new Nug("Add",lNAME));
   				else
   					inbound.setIA(new Nug("Add",lNAME));   				
   			}
   			else if(mn.eS().equalsIgnoreCase("deleteprocessreplace")){
   				if(xpath != null)   					
   					inbound.getL(Lug.Really(xpath.eS())).setIA(new Nug("Delete",lNAME));
   				else
   					inbound.setIA(new Nug("Delete",lNAME));   				
   			}
   			else if(mn.eS().equalsIgnoreCase("count")){
   				setCount(currentCondition,inbound);
   			}
		   	else if(mn.eS().equalsIgnoreCase("settime")){	
		   		Nug val = currentCondition.getIA(lvalue);
				if(val != null){
			   		Nug nf = fetchFromMsg(val.eS(),inbound);
			   		if(nf != null){
				   		String mydate = getCorrectDate(nf.eS());
				   		if(mydate != null){
        	    			addToInbound(xpath.eS(),inbound,mydate);
		    				Log.addLog(307,mydate,null,xpath,"ExpressionEvaluator:setWorkElement");
				   		}
				   	}
			   	}
        	}
        	else if(mn.eS().equalsIgnoreCase("empty")){
   				if(xpath != null  && reset != null ){
   					if(addto == null || addto.equalsIgnoreCase("false") ){
						if(varTypeN.eS().equalsIgnoreCase("inbound")){
							deleteFromInbound(xpath,inbound);
				        }
				    }
				}
			 }
   		}		    	
		else if(addto != null && addto.equalsIgnoreCase("true") ){
            String type="";
            Nug valN = currentCondition.getIA(lVALUE);
            if(valN != null)
            	{
	           		value  = valN.eS();
	           	}
            // Concatenation takes precedence over both substring forms and the plain value.
            if(currentCondition.getL(lConcatenation) != null)
            	{
            		Nug n = currentCondition.getL(lConcatenation);
            		value = getConcatenatedValue(n,bpcsdoc,inbound);
            	}
            else if((currentCondition.getL(lSubstringField) == null) && (subs == null))
            {
	            // With no type attribute and calculateValue "true", the value is treated as an
	            // expression. It must be stored in currentExpression before createStack runs.
	            if(VarTypeN == null && varTypeN == null && typeN == null){
	            	if(calV != null && calV.eS().equalsIgnoreCase("true")){
		            	currentExpression= value;
						createStack();
						value = getCalculatedValue(bpcsdoc,inbound);
	            	}
	            }
            	else 
	            {
	    			if(VarTypeN != null){
	            		type = VarTypeN.eS();
	            	}
	            	// The type attribute takes precedence over variableType; VariableType only
	            	// decides that this branch is entered.
	            	if(typeN != null)
	            		type = typeN.eS();
	            	else
	            		type = varTypeN.eS();
	            	if(reset != null){
						Nug resT = reset.getIA(lTYPE);
						resetMessage(resT,xpath,varTypeN,inbound,currentCondition);
					}
					else
            			value = getDataTypeValue(type,valN,inbound,resN,calV);
		        }
			}	            
    	    else
    	    {
				value = getSubStringValue(currentCondition,value,inbound,resN,varTypeN,valN,result,calV);
			}
			// LXA_ALL_OCCUR is a marker value. It is neither formatted nor written to the target
			// path.
			if(rule != null && !value.equalsIgnoreCase("LXA_ALL_OCCUR")){
					value = SoaWidget.processRule(pre,len,value,rule);
			}
			if(reset == null){
	            if(inbound!= null && value != null && currentCondition!= null && currentCondition.getIA(lXPATH)!= null){
	            	if(value.equalsIgnoreCase("LXA_ALL_OCCUR")){	
	            		;
	            	}
					else{
						Nug xp = currentCondition.getIA(lXPATH);
						// A path without '.' is a plain label, so every element with that label in
						// tempBpcsDoc is also updated.
						if(xp.eS().indexOf('.') == -1)
							resetValue(tempBpcsDoc,xp.eS(),value);
						addToInbound(xp.eS(),inbound,value);
					}
				}
		        else if(value != null && inbound!= null && currentCondition!= null && currentCondition.getIA(linboundPath)!= null){
					addToInbound(currentCondition.getIA(linboundPath).eS(),inbound,value);
				}
	        }	
		}
		else if(reset != null){
				Nug resT = reset.getIA(lTYPE);
				resetMessage(resT,xpath,varTypeN,inbound,currentCondition);
		}
 		if(insertNonExisting)
 			inbound.delL(lInsertNonExisting);
       	Log.addLog(307,value,null,xpath,"ExpressionEvaluator:setWorkElement");
	}
		public String getCorrectDate(String currentDate)
		{
			// Only timestamps longer than 20 characters that do not already end in 'Z' are
			// converted; anything else is returned unchanged. Fixed positions assume
			// yyyy-MM-ddTHH:mm:ss followed by a sign and a two-digit hour offset.
			if( currentDate.length() > 20 && !currentDate.endsWith("Z")){
					int tz1 = currentDate.lastIndexOf("-");
					int tz2 = currentDate.lastIndexOf("+");
					String z = currentDate.substring(20,22);
					String y = currentDate.substring(0,4);
					String m = currentDate.substring(5,7);
					String d = currentDate.substring(8,10);
					String hh = currentDate.substring(11,13);
					int ih = Integer.valueOf(hh);
					// Only the offset hours (characters 20 and 21) are applied; offset minutes are
					// not read.
					int off = Integer.valueOf(currentDate.substring(20,22));
					int di = Integer.valueOf(d);
					// A '+' offset is subtracted and a '-' offset added to reach UTC. For example,
					// 10:20:30+05:00 becomes 05:20:30Z.
					if(tz2 != -1) 
						ih=ih-off;
					else
						ih=ih+off;
					String mi = currentDate.substring(14,16);
					String sec = currentDate.substring(17,19);
					// The calendar is lenient by default, so an hour pushed below 0 or above 23
					// rolls into the previous or next day.
					Calendar cal = new GregorianCalendar();
					cal.set(Calendar.YEAR,(Integer.valueOf(y).intValue()));
					cal.set(Calendar.MONTH,Integer.valueOf(m).intValue()-1);
					cal.set(Calendar.DAY_OF_MONTH,di);
					cal.set(Calendar.HOUR_OF_DAY,ih);
					cal.set(Calendar.MINUTE,Integer.valueOf(mi).intValue());
					cal.set(Calendar.SECOND,Integer.valueOf(sec).intValue());	
					Date dy = cal.getTime();
					// Fields are set and formatted in the same default time zone, so the adjusted
					// wall time is printed unchanged with a literal 'Z' added.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
					z = sdf.format(dy);
					Log.addLog(300,	z+"ExpressionEvaluator:zulu format");
					return z;
				}
				else
				{
					return currentDate;
				}
		}		
    public void deleteFromInbound1(Nug xpath,Nug inbound)
    	{
    		int li = xpath.eS().lastIndexOf(".");
    		String parent = null;
    		String last= xpath.eS();
	        NugCur nc = NugCur.getInst(inbound);
	        Nug nxt = null;
    		if(li != -1){
    			last= xpath.eS().substring(li+1);
				StringTokenizer st = new StringTokenizer(xpath.eS(),".");
				String str = null;
				if(st.hasMoreTokens()){
		    		str = st.nextToken();
		        	 while(((nxt = nc.getNext())!=null)){
				        if((nxt.eSLabel().equals(str)) && !(str.equals(last))){
		            		if(nxt.getHead() != null){
		            			nc.setColl(nxt);
		            			nc.clear();
							}
							if(st.hasMoreTokens())
								str = st.nextToken();
						}
				        else if(str.equals(last) && nxt.eSLabel().equalsIgnoreCase(str)){
                            nc.setColl(nxt);
				        	nc.clear();
				        	nc.getColl().delAll();
				        	if(nc.getColl().eSLabel().equalsIgnoreCase(str))
				        		nc.del();
				        }
				    }
    			}
			}
			else{
	        	 while((nxt = nc.getNext())!=null){
	        	 	if(nxt.eSLabel().equalsIgnoreCase(last)){
            			 nc.del();
            			 nc.clear();
		            }    
				}
			}
            if(nc != null)
                nc.release();
   	}	
    public void deleteFromInbound(Nug xpath,Nug inbound)
    	{
    		int k = xpath.eS().indexOf(".");
    		NugCur nc = new NugCur(inbound);
			StringTokenizer st = new StringTokenizer(xpath.eS(),".");
			Nug n;
			if(st.hasMoreTokens()){
		    		String tok = st.nextToken();
					Nug l = Lug.really(tok);	
					n = null;
					// Labels are compared by reference. Each call consumes one path segment and
					// recurses into the first element that matches.
					while(nc != null && (n = nc.getNext()) != null){
						if(n.eLabel() == l){
							if(st.hasMoreTokens()){
								// The remaining path is everything after the first '.' of the
								// current path.
								xpath.aS(xpath.eS().substring(k+1));
								// Clearing the cursor stops this loop once the search has moved
								// one level down.
								nc=null;
								deleteFromInbound(xpath,n);
							}
							else{
								// At the last segment, the element with that label is removed from
								// the current parent.
								inbound.delL(l);
							}
						}
					}	
			}	
   	}	
	public String getSubStringValue(Nug currentCondition, String value, Nug inbound,Nug resN,Nug varTypeN, Nug valN, Nug result, Nug calV){
	    Nug n = null;
	    Nug subs = currentCondition.getL(lSubstring);
	    if(subs == null){
	    	n = currentCondition.getL(lSubstringField);
	    }
	    else
	    	n = subs;
		if((varTypeN == null) || (varTypeN.eS().equalsIgnoreCase("none")) || (varTypeN.eS().equalsIgnoreCase("inbound"))){
			value = getSubstringValue(n,result,inbound);
		}
		else{
	    		value = getDataTypeValue(varTypeN.eS(),valN,inbound,resN,calV);
	    		value = SoaWidget.getSubstringValue(n.getL(lSubstring).getIA(lstart).eI(),n.getL(lSubstring).getIA(lend).eI(),value);
		}
		return value;
	}
	
	public void resetValue(Nug bpcsdoc,String label,String value){
		Nug sn = Lug.Really(label);
    	NugCur nc = NugCur.getInst(bpcsdoc);
	    Nug nxt;
	    while ((nxt = nc.getNext()) != null) {
	    	// Elements with children and a different label are searched recursively, while
	    	// matching elements are updated in place. Every match at any depth receives the value.
	    	if(nxt.getHead() != null && nxt.eLabel() != sn){
	    		resetValue(nxt,label,value);
	    	}
	    	else if(nxt.eLabel() == sn){
	    		nxt.aS(value);
	    	}
    	}  
    	nc.release();
    	
	}
	public void processNonExisting(Nug currentCondition,Nug inbound){
		Nug varTypeN = null; 
		Nug subs = currentCondition.getL(lSubstring);
		Nug xpath = currentCondition.getIA(lXPATH);
		String value = "";
    	if(currentCondition.eLabel() == lWORK_ELEMENT){
	        varTypeN = currentCondition.getIA(lTYPE);
	    }
		if(subs != null){
			Nug valN = currentCondition.getIA(lVALUE);
			if(valN != null){
				// A ":db_" marker is stripped together with everything before it. For example,
				// "x:db_ITEM" becomes "ITEM".
				int k = valN.eS().indexOf(":db_");
				if(k != -1){
					value = valN.eS().substring(k+4);
				}
				else
					value = valN.eS();
			}
			String s = getValueFromMsg(value,bpcsdoc,inbound);
			// startPosition and numberOfCharacters are read from the first child of the Substring
			// element.
			if(subs.getHead() != null && subs.getHead().getIA(lstartPosition) != null)
				value = SoaWidget.getSubstringValue(subs.getHead().getIA(lstartPosition).eI(),subs.getHead().getIA(lnumberOfCharacters).eI(),s);
			else
				value = s;
			bld.getNonExisting().insTail(new Nug(value,Lug.Really(xpath.eS())));
		}
		else{
			bld.updateNonExisting(currentCondition,bpcsdoc,inbound,this);
		}
		// Any earlier non-existing block is removed first, so bpcsdoc holds only the builder's
		// current one.
		if(bpcsdoc != null){
			if(bpcsdoc.getL(BodBuilder.lNonExisting) != null){
				bpcsdoc.delL(BodBuilder.lNonExisting);
			}
			bpcsdoc.insTail(bld.getNonExisting());
		}
	}
	public void setApiWorkElement(Nug currentCondition,Nug buffy,Nug inbound,Nug resN){
		NugCur nc = NugCur.getInst(currentCondition);
		Nug nxt = null;
		Nug val = null;
	    while ((nxt = nc.getNext()) != null) {
	    	val = nxt.getIA(lvalue);
	    	// Children whose value names an element in buffy take that element's value before
	    	// being applied as work elements.
	    	if(val != null){
				Nug x = Lug.Really(val.eS());
		    	if(buffy.getL(x) != null){
			    	val.aS(buffy.getL(x).getIA(lvalue).eS());
		    		setWorkElement(nxt,inbound,resN);
    			}
			}
		}
    	nc.release();	
	}
	public void resetMessage(Nug resetE,Nug xpath,Nug varType,Nug inbound,Nug current){
			String v = null;
			if(varType != null){
				String s = varType.eS();
				// The value is read from the message only for reset type "inbound"; otherwise v
				// stays null.
				if(resetE.eS().equalsIgnoreCase("inbound"))
		               v = getValueFromMsg(xpath.eS(),bpcsdoc,inbound);
				if(s.equalsIgnoreCase("dataelement")){
					String xrefV = getBodTranslation(v,lxbodT,current);
					addToInbound(xpath.eS(),inbound,xrefV);
				}	
				else if(s.equalsIgnoreCase("sorlxxref")){
					String aep = xpath.eS()+"@accountingEntity";
					String loc = xpath.eS()+"@location";
					aep = getValueFromMsg(aep,bpcsdoc,inbound);
					loc = getValueFromMsg(loc,bpcsdoc,inbound);
					String nv = getSorBodTranslation(v,aep,loc,lxbodT,null);
					addToInbound(xpath.eS(),inbound,nv);
				}
						
		    }
	}
	
	protected String getDataTypeValue(String type,Nug valN,Nug inbound,Nug resN,Nug calV){
		String value = null;
		LXGlobalElements le = LXGlobalElements.getInstance();
			if(valN != null)
	            value  = valN.eS();
	        if(type.equalsIgnoreCase("database")){
	        	Nug x = null;
	        	Nug apin = new Nug(value,lvalue);
	        	// A database field is looked up in resN first and in bpcsdoc only when that yields
	        	// nothing.
	        	if(apin != null && resN != null && resN.getHead() != null){
	        		x = getFieldValues(apin,resN);
	        	}
	        	if(x == null || x.getHead() == null)
	        		x = getFieldValues(apin,bpcsdoc);
	        	if(x != null && x.getHead() != null)
			        value = x.getHead().eS();
		     }  
		     else if(type.equalsIgnoreCase("none") && value != null){
		     	Nug apin = new Nug(value,lvalue);
	        	Nug x = getFieldValues(apin,bpcsdoc);
	        	if(x != null && x.getHead() != null){
			        value = x.getHead().eS();
			    }
			    else{
			     	String s = getValueFromMsg(value,bpcsdoc,inbound);
			     	if(s != null)
						value = s;
				}
			}
			else if(type.equalsIgnoreCase("sorlxxref")){
				;
	        }
		    else if(type.equalsIgnoreCase("inbound")){
	            	String s = null;
	            	// With calculateValue "true", the value is fetched directly from the inbound
	            	// message. If nothing is found, the literal value is kept.
	            	if(calV != null && calV.eS().equalsIgnoreCase("true") ){
			   			Nug nf = fetchFromMsg(value,inbound);
			   			if(nf != null)
			   				s = nf.eS();
					}
				    else{
	            		s = getValueFromMsg(value,bpcsdoc,inbound);
	            	}
	            	if(s != null)
	            		value = s;
		    }
		    else if(type.equalsIgnoreCase("outbound")){
	            	// Unlike the inbound case, a lookup that returns null replaces the literal.
	            	String s = getValueFromMsg(value,outbound,inbound);
                	value = s;
	        }
            else if(type.equalsIgnoreCase("arithmeticexpression")){
				Nug v = processWECalculateEpxression(valN,bpcsdoc,inbound);
		           if(v != null)
		           	value = v.eS();
		    }
		    else if(type.equalsIgnoreCase("location") || type.equalsIgnoreCase("accountingentity") 
			   		|| type.equalsIgnoreCase("tenantid")){
			    value = getVerbId(type,inbound);
		    }
			else if(type.equalsIgnoreCase("fromlogicalid")){
			     value = getFromLogicalId(inbound);
			}
			else if(type.equals("actionType")){
				value = getActionType(inbound);
			}
			else if(type.equalsIgnoreCase("verb")){
				value = getVerb(inbound);
			}
			else if(type.equalsIgnoreCase("messageid")){
				value = getMessageId(inbound);
			}
		    return value;
	}
/**
*Checks whether the element is of type inbound.
**/
	public boolean isInbound(Nug inbound){
		Nug n = inbound.getIA(lTYPE);
		if (n != null && n.eS().equalsIgnoreCase("inbound"))
			return true;
		return false;
	}
	public String getFromLogicalId(Nug inbound){
		Nug n = inbound.getIA(lfromFortress);
		if(n != null){
			// Keeps only the part after the last '/'. For example, "a/b/c" gives "c".
			int j=n.eS().lastIndexOf('/');
			if(j != -1)
				return n.eS().substring(j+1);
			else
				return n.eS();
		}
		else
			return null;
	}
	public String getActionType(Nug inbound){
		// Falls back to the name attribute when no actionType is set.
		if(inbound.getIA(lactionType) != null)
			return inbound.getIA(lactionType).eS();
		return inbound.getIA(lNAME).eS();
	}
	public String getVerb(Nug inbound){
		return inbound.getIA(lverb).eS();
	}
	public String getMessageId(Nug inbound){
		Nug n = inbound.getIA(lmessageID);
		if(n != null){
			// Drops everything from the last '.' onward. For example, "A.B.C" gives "A.B"; the
			// result is null when there is no '.' or no messageID.
			int k = n.eS().lastIndexOf('.');
			if(k != -1)
				return (n.eS().substring(0,k));
		}
		return null;	
	}
/**
 * Handle inbound messages and build the outbound messages to be sent
 * from xmg to the bpcs server.
 */
	
	
	protected Nug doNxtInstruction(Nug nxtInstruction, Nug currentCondition, Nug inbound, Nug resN) {
		boolean processed 	= true;
		Log.addLog(311, nxtInstruction, "ExpressionEvaluator:doNxtInstruction"); 
		// currentCondition must not be null; only whether it has a returnStatus attribute matters.
		boolean returnStatus = currentCondition.getIA(lreturnStatus) != null;
		if (nxtInstruction == null) {
			// do nothing.
		} 
		else {
			Nug type = nxtInstruction.getIA(lTYPE);
			if (type != null) {
				String execType = type.eS();

				if (execType.equalsIgnoreCase("SQL")) {
					Nug wrkel = null;
				 	if( nxtInstruction.getL(lSTATEMENT) != null)
				 		wrkel = nxtInstruction.getL(lSTATEMENT).getL(lWorkElements);

				 	Nug sqlResult = nxtInstruction.getL(lSqlResultSet);
				 	
				 	if (sqlResult == null) {			
						// A looping SQL instruction is kept in an Envelope: the named
						// ExecuteInstruction target when there is no Statement, otherwise the
						// instruction itself.
						if (nxtInstruction.getIA(llooptype) != null && nxtInstruction.getIA(llooptype).eS().equalsIgnoreCase("true")) {
							gotoinstruction = new Nug("", lEnvelope);
							if (nxtInstruction.getL(EXECUTE_INSTRUCTION) != null && nxtInstruction.getL(lStatement) == null) {
								Nug ni = fetchInstruction(nxtInstruction.getL(EXECUTE_INSTRUCTION).getIA(lNAME).eS(), 5);
								gotoinstruction.insTail(ni);
							} else
								gotoinstruction.insTail(nxtInstruction);
						}
						Nug x = processSqlStatement(nxtInstruction, inbound, result);
		
						// A removePreviousResults attribute on the head drops older entries with
						// the same label from bpcsdoc before the new result is inserted.
						if(x != null && nxtInstruction.getHead().getIA(lremovePreviousResults) != null)
							removePreviousNug(x, bpcsdoc);
						
						if(wrkel != null && x != null)
							setStatementWorkElements(nxtInstruction.getL(lSTATEMENT), inbound, x);
						
						// A result carrying MessageDetails is kept as errors and is not inserted
						// into the document.
						if (x != null) {
							if (x.getL(lMessageDetails) != null) {
								errors = x.getL(lMessageDetails);
							}
							else
								insertDoc(x, false);
						}
				 	}
				 	else {
				 		setResultSetData(nxtInstruction, inbound);			 		
				 	}

				} else if (execType.equalsIgnoreCase("verb")) {
					// process an xaction to send to bpcs
					NugCur nc 			= NugCur.getInst(nxtInstruction);
					Nug elements 	= nc.getHead();
					Nug actionCode	= elements.getIA(lactionCode);
					Nug priority 	= elements.getIA(lpriority);
					// Priority defaults to 4 when the verb gives none, so one is always appended.
					if (priority == null)
						priority = new Nug(4, lpriority);
					// The first verb takes bpcsdoc as the work document; later verbs reuse the one
					// already held.
					if (tempBpcsDoc != null) {
						tempBpcsDoc.aI(1);
					} else {
						tempBpcsDoc = bpcsdoc;
					}
					// This local hides the outbound field; setOutbound below is what stores the
					// new message.
					Nug outbound = bld.makeBod(getOutbound(), tempBpcsDoc, elements, noun, null, null, null, this, null,
							security);
					// if the action code is none don't send it.
					if (actionCode != null && !actionCode.eS().equalsIgnoreCase("none")) {
						// add the actioncode to the outbound message.
						outbound.insTail(actionCode);
					}
					// always send priority
					if (priority != null)
						outbound.insTail(priority);
					
					setOutbound(outbound);
					nc.release();
				} else if (execType.equalsIgnoreCase("SNAPI")) {
					processSnapiInstruction(nxtInstruction, inbound);
					
					if(returnStatus){
						Nug reset = this.outbound.getL(lreset);
						// A MessageDetails child with no reset child records a returnStatus for
						// this condition; otherwise the reset marker is dropped and any recorded
						// status is cleared.
						if(isError(this.outbound) && reset == null)
							addReturnStatus(bpcsdoc, currentCondition);
						else{
							this.outbound.delL(lreset);
							removeReturnStatus(bpcsdoc, currentCondition);
						}
					}
				} else if (execType.equalsIgnoreCase("DATAAREA")){
					Nug buffy 		= fetchDataArea(nxtInstruction);
					Nug wrkEl	  	= currentCondition.getL(lWORK_ELEMENT);
					
					Log.addLog(324, buffy, "ExpressionEvaluator:doNextInstruction");
					if ( wrkEl != null ) {
						setApiWorkElement((Nug) currentCondition.clone(), buffy, inbound, resN);
						buffy = null;
					}
					
				}else if(execType.equalsIgnoreCase("hugebod")) {
					Nug hugeBod = nxtInstruction.getL(lHugeBodBatchInstruction);
					if(hugeBod != null){
						Nug number = hugeBod.getIA(lnumberOfLinesPerBatch);
						// set the number of lines to batch.
						be.setNumLinesPerBatch(number.eI());
						processCondition(hugeBod, true, inbound);
					}
				}else if (execType.equalsIgnoreCase("PCML")) {
					processPcmlCall(nxtInstruction, currentCondition,result, inbound);
				} else if (execType.equalsIgnoreCase("Condition") && nxtInstruction.getIA(lIsInboundLoop) != null
						&& nxtInstruction.getIA(lIsInboundLoop).eS().equalsIgnoreCase("true")) {
					Nug n = nxtInstruction.getHead();
					if (n != null && n.getIA(lLoopElement) != null ) { //  a poor persons contains)
						// A plain element name builds the loop directly; a dotted path goes
						// through the instruction form.
						if (n.getIA(lLoopElement).eS().indexOf('.') == -1 )
							createLoopElement(inbound, nxtInstruction);
						else
							createLoopElementInstruction(inbound, nxtInstruction);
					}
				} else if (execType.equalsIgnoreCase("outbound")) {

					// set the message from the error from SOAPIHandler.
					Nug meth = nxtInstruction.getIA(lMETHOD);

					Nug md =  nxtInstruction.getL(lMessageDetails);
					if(md != null) {
						// Cloned so the ExitProcessInstruction flag added next lands on the copy
						// and the instruction keeps its own details.
						md = (Nug)nxtInstruction.getL(lMessageDetails).clone();
						if(meth != null && meth.eS().equalsIgnoreCase("exitprocessinstruction"))
							md.insHead(new Nug(true, lExitProcessInstruction));
					
						// When the error text is already filled in, fetchErrorMessage returns the
						// cloned details themselves, so the outbound field becomes just those
						// details.
						outbound = fetchErrorMessage(md);
					}
					else
						processOutboundMessage(nxtInstruction, inbound);
				} else if (execType.equalsIgnoreCase("external")) {
					processExternalCondition(nxtInstruction, inbound);
					if(inbound.getL(Lug.really("IsWebService")) != null){
						// For a web service call the inbound message is replaced by the payload
						// taken from the outbound, and that replacement is what gets marked and
						// returned.
						inbound = makeFromOutbound(inbound);
						setInbound(inbound);
					}
				} else if (execType.equalsIgnoreCase("condition") || execType.equalsIgnoreCase("general")) {
						processCondition(nxtInstruction, true, inbound);
				} else {
					processed = false;
				}
			} else {
				// With no type attribute, an Instruction flagged isInboundLoop runs as a
				// conditional loop or a loop element; anything else is treated as a condition.
				if (nxtInstruction.eLabel() == lINSTRUCTION && nxtInstruction.getIA(lIsInboundLoop) != null) {
					if (nxtInstruction.getL(lCONDITIONAL_LOOP) != null) {
						nxtInstruction.getL(lCONDITIONAL_LOOP).getIA(lTYPE);
						inbound = processAConditionalInboundLoop(nxtInstruction, inbound);
					}
					else
						createLoopElement(inbound, nxtInstruction);
					
				} else {
					// an if condition or default condition
					processCondition(nxtInstruction, true, inbound);
				}
			}
		}
		// Every call, even with a null instruction, marks inbound with a processed flag; it is
		// false only for a type no branch handles, so inbound must not be null.
		inbound.insHead(new Nug(processed, lprocessed));
		return inbound;
	}
	
	public void setInbound(Nug in){
		inbM = in;
	}

	public Nug makeFromOutbound(Nug inbound){
		Nug ws = inbound.getIA(lIsWebService);
		Nug x = getOutbound();
		// Unwraps an Envelope, then takes the last child of DataArea as the message; the
		// IsWebService attribute is carried over and a cursor on the result is kept in wsMsg.
		if(x.eLabel() == lEnvelope)
			x = x.getHead();
		if(x.getL(lDataArea) != null){
			x = x.getL(lDataArea);
			x = x.getTail();	
		}
		if(ws != null)
			x.setIA(ws);
		wsMsg = x.getNCColl();
		return x;
	}

	
	public void setResultSetData(Nug resultSetInst, Nug inbound){
		NugCur nc = NugCur.getInst(resultSetInst);
 		Nug nxt 		= null; 
		while((nxt = nc.getNext()) != null){
			if(nxt.eLabel() == lSqlResultSet ) {
				NugCur rsins = NugCur.getInst(nxt);
				Nug ins = null;
				while((ins = rsins.getNext()) != null){
					if(ins.eLabel() == lStatement){
						NugCur sc = NugCur.getInst(ins);
						Nug schild = null;
						// The query runs once per Statement, given the SqlResultSet node rather
						// than the Statement, and each row below replays the Statement's children.
						Nug x = processSqlStatement(nxt, inbound, result);
						NugCur rs		= NugCur.getInst(x);
						Nug ans= null;
						while((ans = rs.getNext()) != null) {
							while((schild= sc.getNext()) != null){
								if(schild.eLabel() == lWorkElements)
									setStatementWorkElements(ins, inbound, ans);
								else
									processCondition(schild, true, inbound);
							}
							// Rewinds the child cursor so the next row walks the Statement's
							// children again; without it only the first row would be handled.
							sc.clear();
						}
						sc.release();
						rs.release();
					}
				}
				rsins.release();
			}
		}
		nc.release();
	}
	
	/**
	 * Fills in an empty error text from the server and puts the message
	 * details at the head of the outbound message.
	 * @param mesDet
	 * @return the outbound message, or the given details if nothing was fetched
	 */
	private Nug fetchErrorMessage(Nug mesDet) {
		Nug err = mesDet.getL(lError);
		if(err != null){
			if(err.getL(lErrMsg) != null){
				// Only a blank error text triggers the server lookup; any other text is returned
				// untouched.
				if(err.getL(lErrMsg).eS().trim().length() == 0){
					String id = err.getL(BpcsDoc.lErrMsgId).eS();				
					// we need to create a buffy to send to SOAPIHandelr to processs.
					// get the message from the AS/500.
					Nug lCreate = Lug.Really("Create"); 
					Nug lSYS014C = Lug.really("SYS014C"); 
					Nug buffy = new Nug(lCreate, lSYS014C);
					buffy.insTail(new Nug(id, BpcsDoc.lMessageId));
					buffy.insTail(new Nug("unknown", lParameter));
					
					// @HACK we just want to send the get the message from server.
					handler.sendBpcs(buffy);
					// replace it in the mesage details.
					err.replL(buffy.getL(lErrMsg));
					// send it to the outbound.
					getOutbound().insHead(mesDet);
					// The server reply fills ErrMsg in the request, which replaces the blank text;
					// the details then go to the head of the outbound message, which becomes both
					// the field and the return value.
					mesDet = outbound = getOutbound();
				}
			}
		}
		return mesDet;
	}
	
	
	/**
	 * @param nxtInstruction
	 * @param returnPI
	 * @return
	 */
	protected Nug getCachedPI(Nug nxtInstruction, Nug returnPI) {
		Nug r = Lug.Really(returnPI.eS());
		Nug instName = nxtInstruction.getIA(lNAME);
		boolean found = false;
		// The first cached cursor whose collection carries the label named by returnPI supplies
		// the instruction; with no match or no cache the instruction comes back unchanged.
		for(int i = 0; !found && piCache != null && i < piCache.size(); i++){
			NugCur x = (NugCur)piCache.get(i);
			if(r != null && x.getColl() != null && x.getColl().eLabel() == r){
				nxtInstruction = fetchInstruction(instName.eS(), x);
				found = true;
			}
		}
		return nxtInstruction;
	}	

	/**
	 * Removes from bpcsdoc, and from the BpcsDoc elements inside it, the
	 * entries labelled like the head of current.
	 * @param current
	 * @param bpcsdoc
	 */
	protected void removePreviousNug(Nug current, Nug bpcsdoc) {
		Nug currentN = current;
		if(current != null) 
			currentN = current.getHead();
			NugCur nc = NugCur.getInst(bpcsdoc);
			boolean found = false;
			Nug nxt;
			// Only the label of current's head matters; every direct child with that label is
			// deleted, and nested BpcsDoc elements are searched the same way. A null current
			// removes nothing.
			while(!found && currentN != null && (nxt = nc.getNext())!= null){
				if(nxt.eLabel() == currentN.eLabel()) {
					nc.del();
				} else if(nxt.eLabel() == lBpcsDoc) {
					removePreviousNug(current, nxt);
				}
			}
			nc.release();
	}
	
	protected void removeAllCachedPI() {
		if(piCache != null)
			piCache.removeAllElements();
		// Nulling the cache makes getCachedPI skip the lookup.
		piCache = null;
	}

	/**
	 * Adds a returnStatus entry for the condition's name unless bpcsdoc already has one.
	 * @param bpcsdoc
	 * @param currentCondition
	 */
	public void addReturnStatus(Nug bpcsdoc, Nug currentCondition) {
		String name = currentCondition.getIA(lNAME).eS();
		Nug x = null;
		NugCur nc = NugCur.getInst(bpcsdoc);
		boolean found = false;
		// Names compare ignoring case, so an existing status stops a second one being added.
		while(!found && (x = nc.getNext())!= null){
			if(x.eLabel() == lreturnStatus && x.eS().equalsIgnoreCase(name)){
				found = true;
			}
		}
		nc.release();
		if(!found){
			// The status is wrapped in a BpcsDoc before it is inserted.
			Nug msg = new Nug("", lBpcsDoc);
			msg.insHead(new Nug(name, lreturnStatus));
			insertDoc(msg, true);
		}
		
		Log.addLog(349, "addReturnStatus", null, bpcsdoc, "ExpressionEvaluaor");
	}

	/**
	 * Removes the returnStatus entries for the condition's name from bpcsdoc.
	 * @param bpcsdoc
	 * @param currentCondition
	 */
	public void removeReturnStatus(Nug bpcsdoc, Nug currentCondition) {
		String name = currentCondition.getIA(lNAME).eS();
		Nug x = null;
		NugCur nc = NugCur.getInst(bpcsdoc);
	
		// Removes every matching entry, with names compared ignoring case.
		while((x = nc.getNext())!= null){
			if(x.eLabel() == lreturnStatus  && x.eS().equalsIgnoreCase(name)){
				bpcsdoc.delThis(x);
			}
		}
		nc.release();
	}
	
	/** 
	 * @param type
	 * @param currentCondition
	 * @param inbound
	 * @return
	 */
	protected boolean checkInboundLoop(Nug type, Nug currentCondition, Nug inbound){
		Nug elNug     = currentCondition.getIA(lELEMENT);
		boolean done = false;
					
		// Only a ConditionalLoop with both a type and an element attribute is looped; "inboundsql"
		// runs but always reports false.
		if (currentCondition.eLabel() == lCONDITIONAL_LOOP && type != null && elNug != null) {
			String loopType = type.eS();
			String element = elNug.eS();
			if (loopType.equalsIgnoreCase("inbound")){				
				done = doInboundLoop(inbound, currentCondition, element);
			}
			else if(loopType.equalsIgnoreCase("inboundsql")){				
				doInboundSql(inbound, currentCondition, element, result);
			}
		}
		return done;
	}
	
	/** 
	 * @param type
	 * @param currentCondition
	 * @param inbound
	 * @return
	 */
	protected boolean processActionType(Nug type, Nug currentCondition, Nug inbound){
		boolean pass = true;
		
		if (type != null) {
			// do we have a default action.
			Nug exp = currentCondition.getIA(lEXPRESSION);
			Nug action = currentCondition.getIA(laction);
			// Only a non-default action without an expression builds one; in every other case pass
			// stays true.
			if (action != null && exp == null && ! action.eS().equalsIgnoreCase("default")){
				// lets build the expression so we can process preset conditions on the
				// inbound.
				pass = buildExpression(action, inbound);
			} 
		}

		return pass;
	}

	protected boolean processIfConditions(Nug type, Nug currentCondition, Nug inbound, Nug exp, boolean pass, String expType){
		Nug method = currentCondition.getIA(lMETHOD);
		// "if" always evaluates and "elseif" only after an earlier failure, and both need an
		// expression; a method not listed here leaves pass as it came in.
		if ((expType.equalsIgnoreCase("if") || (expType.equalsIgnoreCase("elseif") && ! pass)) && exp != null) {

			if (method != null && ! method.eS().equalsIgnoreCase("exitprocessinstruction") ) {
				String myMethod = method.eS();
				if (myMethod.equalsIgnoreCase("hasChildren") || myMethod.equalsIgnoreCase("isempty"))  {
					pass = isEmpty(currentCondition, bpcsdoc, inbound, myMethod);
				} else if( myMethod.equalsIgnoreCase("exist")){
					pass = processParentExistenceCheck(currentCondition, bpcsdoc, inbound, myMethod);
				}else if( myMethod.equalsIgnoreCase("notexist")){
					// notexist is the inverse of the exist check.
					pass = processParentExistenceCheck(currentCondition, bpcsdoc, inbound, myMethod);
					if(!pass)
						pass = true;
					else
						pass = false;
				}else if( myMethod.equalsIgnoreCase("isupper")){
					pass = isUpperCase(exp, inbound);
				}else if( myMethod.equalsIgnoreCase("islower")){
					pass = isLowerCase(exp, inbound);
				}else if ( myMethod.equalsIgnoreCase("has_infor-nid")) {
					pass = hasInforNid(currentCondition, inbound);
				}else if ( myMethod.equalsIgnoreCase("has") ) {
					pass = isHas(currentCondition, inbound);
				}else if ( myMethod.equalsIgnoreCase("startswith") ) {
					pass = isStartsWtih(currentCondition, inbound);
				}

			} else
			//  no method, or the exit process type: call the one way call.
			 	pass = processIfCondition(currentCondition, bpcsdoc, inbound);

		} else if (expType.equalsIgnoreCase("ELSEIF") && ! pass && exp != null){
				pass = processIfCondition(currentCondition, bpcsdoc, inbound);
		} else if (expType.equalsIgnoreCase("ELSE")  && ! pass ) {

			String chkmethod = null;
			if (method != null)
				chkmethod = method.eS();
			// A bare ELSE passes unless its method is SendConfirm; an ELSE with a non-blank
			// expression is evaluated like an if.
			if(exp != null && exp.eS().trim().length() >0 )
				pass = processIfCondition(currentCondition, bpcsdoc, inbound);
			else{
				if(chkmethod != null && chkmethod.equalsIgnoreCase("SendConfirm"))
					pass = false;
				else
					pass = true;
			}
		} else {
			// Reached by an else or elseif after a pass, or by an if without an expression.
			pass = false;
		}
		
		return pass;
	}
	
	//check if chars are all upper case.
	public boolean isUpperCase(Nug exp, Nug inbound){
		// True when no character is lower case, so "AB1" and an empty value pass and "Ab" fails; a
		// missing value fails.
		String s = stripParen(exp.eS());
		boolean upper = true;
		
		Nug value = fetchFromMsg(s, inbound);
		if(value != null){
			String val = value.eS();
			for(int i = 0; i < val.length(); i++){
				if(Character.isLowerCase(val.charAt(i)))
					upper = false;
			}
			return upper;
		}
		else
			return false;
	}
	
	//check if any char is lower case.
	public boolean isLowerCase(Nug exp, Nug inbound){
		// True when any character is lower case: "Ab" passes, "AB1" fails; a missing value fails.
		String s = stripParen(exp.eS());
		boolean lower = false;
		
		Nug value = fetchFromMsg(s, inbound);
		if(value != null){
			String val = value.eS();
			for(int i = 0; i < val.length(); i++){
				if(Character.isLowerCase(val.charAt(i)))
					lower =true;
			}
			return lower;
		}
		else
			return false;
	}

	/**
	 * @param current
	 * @param inbound
	 * @return
	 */
	public boolean isHas(Nug current, Nug inbound) {
		Nug exp = current.getIA(lEXPRESSION);
		Nug val = current.getIA(lvalue);
		boolean haschar = false;
		
		if(exp != null && val != null) {
			String s = stripParen(exp.eS());
			Nug value = fetchFromMsg(s, inbound);
			// A blank value never matches; the test is a case-sensitive substring, so "ABC" has
			// "B" but not "b".
			if(value != null && value.eS().trim().length() > 0){
				int i = value.eS().indexOf(val.eS());
				if(i >= 0)
					haschar = true;
			}
		}
		return haschar;
	}
	
	/**
	 * @param current
	 * @param inbound
	 * @return
	 */
	public boolean isStartsWtih(Nug current, Nug inbound) {
		Nug exp = current.getIA(lEXPRESSION);
		Nug val = current.getIA(lvalue);
		boolean haschar = false;
		if(exp != null && val != null) {
			String s = stripParen(exp.eS());
			Nug value = fetchFromMsg(s, inbound);
			// A blank value never matches; the prefix test is case-sensitive.
			if(value != null && value.eS().trim().length() > 0){
				if(value.eS().startsWith(val.eS()))
					haschar = true;
			}
		}
		return haschar;
	}	
		
	public String stripParen(String s){
		StringBuffer buf = new StringBuffer();
		// Drops every parenthesis wherever it sits: "(a(b))" becomes "ab".
		for(int i = 0; i < s.length(); i++){
			if((s.charAt(i) != '(' && s.charAt(i) != ')'))
				buf.append(s.charAt(i));
		}
		return buf.toString();
	}
	
	public boolean isError(Nug outbound) {
		NugCur nc = NugCur.getInst(outbound);
		Nug next = null;
		boolean found = false;
		while((next = nc.getNext()) != null){
			// Any direct child labelled messagedetails, in any case, marks the message as an
			// error.
			if( next.eSLabel().equalsIgnoreCase("messagedetails"))
				found = true;
		}
		nc.release();
		return found;
	}

	public void processOutboundMessage(Nug oubIns, Nug inbound) {

		Nug inst = oubIns.getL(lINSTRUCTION);
		// An Instruction node with no nested Instruction is used as the instruction itself.
		if (oubIns.eLabel() == lINSTRUCTION && inst == null) {
			inst = oubIns;
		}
		Nug n = handler.getMsgXCtrl().getRetEnv();

		Nug mapping = oubIns.getL(lMapping);
		Nug nameSpace = oubIns.getL(lNamespaceDefinition);

		Nug progN = oubIns.getIA(lprogramName);
		Nug entryPtN = oubIns.getIA(lentryPoint);
		Nug bodN = oubIns.getIA(lbodName);
		Nug action = inbound.getIA(lNAME);
		Nug verbN = oubIns.getL(lVerb);

		Nug verb = getVerb(oubIns, action);

		Nug inBVerb = inbound.getIA(lverb);

		// Labels are compared by identity. This matches only when the verb label is the same Nug
		// that Lug.Really gives for "Acknowledge".
		boolean isAck = (verb.eLabel() == lAcknowledge);

		// This branch needs programName and the Verb's actionCode as well, since both are read
		// without null checks below.
		if (mapping != null && entryPtN != null && bodN != null && verbN != null && !isAck) {

			Nug bodnames = new Nug("", lBODNames);

			Nug eins = new Nug("", EXECUTE_INSTRUCTION);

			Nug entryPt = new Nug(entryPtN.eS(), lNAME);
			eins.setIA(entryPt);
			Nug bn = new Nug(bodN.eS(), Lug.really("piname"));
			eins.setIA(bn);
			bodnames.insTail(eins);
			Nug ac = verbN.getIA(lactionCode);

			// create criteria attribute
			Nug criteria = new Nug("", lCRITERIA);
			setCriteria(criteria, mapping, inbound);
			criteria.insTail(new Nug(progN.eS(), Lug.Really("ProgramName")));
			criteria.insTail(new Nug(ac.eS(), Lug.Really("Action")));
			criteria.insTail(new Nug(bodN.eS(), Lug.Really("BODName")));
			criteria.insTail(new Nug(entryPtN.eS(), Lug.Really("EntryPointName")));

			OutboundEvent bd = new OutboundEvent();
			MsgXCtrl mc = FactMsgX.getFactMsgXInst();

			mc.init(null, null, null, null, false, null);
			// Security from FactCrossReference takes precedence, and this object's own security is
			// used only when that returns null.
			Nug sec = FactCrossReference.getSecurity();

			if (sec != null) {
				mc.setSecStuff(sec);
			} else {
				mc.setSecStuff(security);
			}

			bd.setMsgXCtrl(mc);
			bd.doSoapi(bodnames, criteria, ac.eS());

			bd = null;
			// The return envelope is cleared before the controller is released.
			mc.setRetEnv(null);
			mc.release();
			bodnames = null;
			eins = null;
			entryPt = null;
			bn = null;

		} else if (isAck && inBVerb != null && inBVerb.eS().equalsIgnoreCase("process")) {

			NugCur nc = null;
			n = getOutbound();
			Nug md = null;
			if (n.getHead() != null) {
				nc = NugCur.getInst(n);
			}
			boolean done = false;
			Nug chidLst = new Nug("", lEnvelope);

			// Everything before the first messagedetails node goes into the envelope list. md ends
			// as that node, or null when there is none.
			while (nc != null && !done && (md = nc.getNext()) != null) {

				if (md.eSLabel().equalsIgnoreCase("messagedetails")) {
					done = true;
				} else {
					chidLst.insTail(md);
				}
			}
			if (nc != null) {
				nc.release();
			}

			if (inst != null) {
				mapping = inst.getL(lMapping);
			}
			Nug out = null;

			// The root name joins the verb and inbound labels. Verb "Acknowledge" with inbound
			// "SalesOrder" gives "AcknowledgeSalesOrder".
			out = new Nug("", Lug.Really(verb.eSLabel() + inbound.eSLabel()));

			Nug da = new Nug("", lDataArea);

			Nug cn = new Nug("", Lug.really(inbound.eSLabel()));
			da.insTail(cn);
			out.insTail(da);
			// now get chid list
			if (chidLst.getHead() != null) {
				setOutList(cn, inbound, mapping, action, chidLst);
			} else {
				setOutList(cn, inbound, mapping, action, null);
			}
			if (nameSpace != null) {
				out.insHead(nameSpace);
			}

			// Inserted last so that messagedetails precedes the namespace node.
			out.insHead(md);

			setOutbound(out);
			out = null;
		}

		else {
			Nug md = null;

			NugCur nc = NugCur.getInst(n);
			boolean done = false;

			while (!done && (md = nc.getNext()) != null) {

				if (md.eSLabel().equalsIgnoreCase("messagedetails")) {
					done = true;
				}
			}
			nc.release();

			if (inst != null) {
				mapping = inst.getL(lMapping);
			}
			Nug out = null;
			verb = getVerb(oubIns, action);
			isAck = (verb.eLabel() == lAcknowledge);
			Nug outx = Lug.Really(verb.eSLabel() + inbound.eSLabel());

			// setup default values
			if (out == null) {
				out = new Nug(" ", outx);
			}
			if (!isAck) {
				setOut(out, inbound, mapping, action);
			}
			// now add namespace
			addNamespace(out, oubIns);

			// insHead pushes to the front, so the finished order is messagedetails,
			// ApplicationArea, verb, then the mapped content. Namespaces are added as attributes,
			// not children.
			out.insHead(verb);
			out.insHead(new Nug("", lApplicationArea));

			out.insHead(md);
			if (isAck) {
				// For an acknowledge, the mapping is taken from the stored outbound message rather
				// than the inbound one, after the header nodes are in place.
				setOut(out, outbound, mapping, action);
			}

			out.delAll();

			out = null;

		}
	}// processOutboundMessage

	/**
	 * Entries with inboundPath and searchElement build a nested path. The others are looked up by
	 * findMe, then as a direct inbound child of the same label. With no value found, matching
	 * nodes are moved over from chldLst instead.
	 */
	protected void setOutList(Nug out, Nug inbound, Nug mapping, Nug actionN,
			Nug chldLst) {
		NugCur nc = NugCur.getInst(mapping);
		boolean addme = actionN.eS().equalsIgnoreCase("add");
		Nug n = null;
		String s = null;
		while ((n = nc.getNext()) != null) {
			// search in inbound message

			Nug att = n.getL(lNormalAttribute);

			if (n.getIA(linboundPath) != null) {
				if (n.getIA(lsearchElement) != null) {
					Nug val = findMe(n, inbound);
					if (val != null) {

						String xp = n.getIA(lXPATH).eS();

						StringTokenizer st = new StringTokenizer(xp, ".");
						while (st.hasMoreTokens()) {
							s = st.nextToken();
							if (st.hasMoreTokens()) {
								insertMeLast(s, out, " ");
							} else {
								insertMeLast(s, out, val.eS());
							}
						}
					}
				}
			} else {
				Nug val = findMe(n, inbound);
				if (val == null) {
					val = inbound.getL(n.eLabel());
				}

				if (val != null && att == null) {
					setListValue(out, val, n, addme, chldLst);
				} else if (att != null && val != null) {
					addAttToAck(out, n, val);
				} else {
					addOther(out, n, chldLst, att);
				}

			}

		}
		nc.release();

	}// setlist out

	/**
	 * Moves every child-list node whose label equals any dotted token of xpath into out. xpath
	 * "A.B" moves nodes labeled A or B.
	 */
	public void addOther(Nug out, Nug current, Nug chldlst, Nug att) {
		Nug xpath = current.getIA(lxpath);
		String xp = xpath.eS();
		NugCur nc = NugCur.getInst(chldlst);
		Nug nxt = null;
		boolean found = false;
		// look for field and move it here
		while ((nxt = nc.getNext()) != null) {
			found = false;
			StringTokenizer st = new StringTokenizer(xp, ".");
			while (!found && st.hasMoreTokens()) {
				String tok = st.nextToken();
				if (tok.equals(nxt.eSLabel())) {
					out.insTail(nxt);
					found = true;
				}
			}
		}
		nc.clear();
		nc.release();
	}

	/**
	 * A single-segment xpath yields one element holding the value. A longer path is nested under
	 * its first segment by makeMe.
	 */
	protected void addAttToAck(Nug out, Nug el, Nug val) {
		Nug fld = el.getIA(lfield);
		Nug n = el.getIA(lNAME);
		Nug xpath = el.getIA(lxpath);

		Nug att = el.getL(lNormalAttribute);
		String path = xpath.eS();
		int k = path.indexOf('.');
		Nug parent = null;
		if (k != -1) {
			parent = new Nug("", Lug.really(path.substring(0, k)));
			parent = makeMe(parent, path.substring(k + 1), val, att);
		} else {
			parent = new Nug(val.eS(), Lug.really(path));
		}
		out.insTail(parent);

	}

	/**
	 * Creates one node for each segment but the last. The leaf is added only when NormalAttribute
	 * has a head, and it carries the value both as text and as an attribute named by that head's
	 * name.
	 */
	protected Nug makeMe(Nug parent, String xp, Nug val, Nug att) {
		String path = xp;
		int k = path.indexOf('.');
		Nug attrib = null;
		String name = "";
		Nug p = parent;
		Nug nn;
		if (att != null) {
			attrib = att.getHead();
		}
		while (k != -1) {
			nn = new Nug("", Lug.really(path.substring(0, k)));
			p = p.insTail(nn);
			path = path.substring(k + 1);
			k = path.indexOf('.');
		}
		if (k == -1) {
			if (attrib != null) {
				name = attrib.getIA(lNAME).eS();
				nn = new Nug(val.eS(), Lug.really(path));
				nn.setIA(new Nug(val.eS(), Lug.really(name)));
				p.insTail(nn);
			}
		}
		return parent;
	}

	/**
	 * For each mapping entry, the value comes from the message at its xpath, or else from the
	 * first field value in bpcsdoc. With translate "dataelement", the translated value is keyed by
	 * field, so such entries need a field. With a field, the value is added twice, keyed by field
	 * and by xpath. Otherwise it is keyed by xpath alone.
	 */
	protected void setCriteria(Nug criteria, Nug mapping, Nug inbound) {
		NugCur nc = NugCur.getInst(mapping);
		Nug nxt = null;
		Nug el = null;
		Nug crit = inbound.getL(lCRITERIA);
		while ((nxt = nc.getNext()) != null) {

			Nug xp = nxt.getIA(lXPATH);
			Nug fld = nxt.getIA(lfield);
			Nug translate = nxt.getIA(ltranslate);

			el = fetchFromMsg(xp.eS(), inbound);

			if (el == null && fld != null) {
				Nug elN = getFieldValues(fld, bpcsdoc);
				if (elN.getHead() != null) {
					el = elN.getHead();
				}
			}

			if (el != null) {
				if (translate != null && translate.eS().equalsIgnoreCase("dataelement")) {
					String s = getBodTranslation(el.eS(), lxbodT, nxt);
					criteria.insTail(new Nug(s, Lug.Really(fld.eS())));

				} else if (fld != null) {
					criteria.insTail(new Nug(el.eS(), Lug.Really(fld.eS())));

					if (xp != null) {
						criteria.insTail(new Nug(el.eS(), Lug.Really(xp.eS())));
					}

				} else {
					criteria.insTail(new Nug(el.eS(), Lug.Really(xp.eS())));

				}
			} else {
				if (fld != null && crit != null) {
					String fs = fld.eS();
					// The fallback looks up the part of field after the first dot in the inbound
					// Criteria/Equal. "Order.Number" looks up "Number".
					int k = fs.indexOf('.');
					if (k != -1) {
						fs = fs.substring(k + 1);
					}
					Nug n = crit.getL(lEQUAL).getL(Lug.Really(fs));
					if (n != null) {
						criteria.insTail(new Nug(n.eS(), Lug.Really(xp.eS())));
					}

				}

			}

		}// while we have elements
		nc.release();
	} // setCriteria

	/**
	 * The last Verb child wins. An actionCode of "none" is replaced by the inbound action name.
	 * The result is null when no Verb child exists, and callers read its label without a null
	 * check, so oubIns must hold a Verb.
	 */
	public Nug getVerb(Nug oubIns, Nug c) {

		NugCur nc = null;
		Nug inst = oubIns.getL(lINSTRUCTION);
		if (inst != null) {
			nc = NugCur.getInst(inst);
		} else {
			nc = NugCur.getInst(oubIns);
		}
		Nug n = null;
		String ac = "";
		Nug v = null;
		while ((n = nc.getNext()) != null) {
			if (n.eSLabel().equalsIgnoreCase("verb")) {
				Nug vv = Lug.Really(n.getIA(lNAME).eS());

				v = new Nug("", vv);
				ac = n.getIA(lactionCode).eS();
				if (c != null && ac.equalsIgnoreCase("none")) {
					ac = c.eS();
				}
				v.insTail(new Nug(ac, lactionCode));
			}
		}
		nc.release();
		return v;
	}

	public void addNamespace(Nug out, Nug oubIns) {

		NugCur nc = null;
		Nug inst = oubIns.getL(lINSTRUCTION);
		if (inst != null) {
			nc = NugCur.getInst(inst);
		} else {
			nc = NugCur.getInst(oubIns);
		}
		Nug n = null;
		while ((n = nc.getNext()) != null) {
			if (n.eSLabel().equalsIgnoreCase("NamespaceDefinition")) {
				setNamespace(n, out);
			}
		}

		nc.release();
	}

	/**
	 * The attribute name for each entry depends on its flags. defaultNamespace true gives "xmlns".
	 * Otherwise, schemaLocation true gives "p:schemaLocation" (or "schemaLocation" without a
	 * prefix). Otherwise the name is "xmlns:p" (or "xmlns:"). defaultNamespace wins over
	 * schemaLocation. Every entry must carry url.
	 */
	public void setNamespace(Nug nsd, Nug out) {

		Nug rel = out.getIA(lreleaseID);
		Nug ver = out.getIA(lversionid);
		out.setIA(rel);
		out.setIA(ver);

		NugCur nc = NugCur.getInst(nsd);
		Nug nxt = null;
		Nug pref = null;
		Nug defNs = null;
		Nug n = null;
		Nug sloc = null;
		String url = null;
		while ((nxt = nc.getNext()) != null) {
			pref = nxt.getIA(lprefix);
			defNs = nxt.getIA(ldefaultNamespace);
			sloc = nxt.getIA(lschemaLocation);
			url = nxt.getIA(lurl).eS();
			if (defNs != null && defNs.eS().equalsIgnoreCase("true")) {
				n = Lug.Really("xmlns");
			} else if (sloc != null && sloc.eS().equalsIgnoreCase("true")) {
				if (pref != null && pref.eS().trim().length() > 0) {
					n = Lug.Really(pref.eS() + ":schemaLocation");
				} else {
					n = Lug.Really("schemaLocation");
				}
			} else {

				if (pref != null && pref.eS().trim().length() > 0) {
					n = Lug.Really("xmlns:" + pref.eS());
				} else {
					n = Lug.Really("xmlns:");
				}
			}
			out.setIA(n, url);
		}
		nc.release();
	}

	public void setOut(Nug out, Nug inbound, Nug mapping, Nug actionN) {
		NugCur nc = NugCur.getInst(mapping);
		boolean addme = actionN.eS().equalsIgnoreCase("add");
		Nug n = null;
		String s = null;
		while ((n = nc.getNext()) != null) {
			if (n.getIA(linboundPath) != null) {
				if (n.getIA(lsearchElement) != null) {
					Nug val = findMe(n, inbound);
					if (val != null) {
						String xp = n.getIA(lXPATH).eS();
						StringTokenizer st = new StringTokenizer(xp, ".");
						while (st.hasMoreTokens()) {
							s = st.nextToken();
							if (st.hasMoreTokens()) {
								insertMeLast(s, out, " ");
							} else {
								insertMeLast(s, out, val.eS());
							}
						}
					}
				}
			} else {
				Nug val = findMe(n, inbound);
				if (val == null) {
					val = inbound.getL(n.eLabel());
				}

				if (val != null) {

					setValue(out, val, n, addme);
				}
			}

		}
		nc.release();
	}

	/**
	 * When out is still empty, or xpath has one segment, val is appended whole. Otherwise the walk
	 * follows the path and copies the text at the leaf.
	 */
	protected void setValue(Nug out, Nug val, Nug currentEl, boolean isAdd) {
		Nug xp = currentEl.getIA(lXPATH);
		Nug nounN = null;
		Nug prev = null;
		if (out.getHead() == null) {
			out = addChildren(out, val, currentEl);

		} else if (xp != null) {
			String s = xp.eS();
			int k = s.indexOf('.');
			if (k == -1) {
				out = addChildren(out, val, currentEl);
			} else {
				StringTokenizer st = new StringTokenizer(s, ".");
				String parent = null;

				if (st.hasMoreTokens()) {
					parent = st.nextToken();
				}

				NugCur nc = NugCur.getInst(out);
				NugCur nc2 = NugCur.getInst(val);

				Nug nxt = null;
				while (nc != null && (nxt = nc.getNext()) != null) {
					if (nxt.eSLabel().equals(parent)) {
						nc.setColl(nxt);
					} else if (nxt.eSLabel().equals(val.eSLabel()) && st.hasMoreTokens()) {
						parent = st.nextToken();
						if (st.hasMoreTokens()) {
							nc.setColl(nxt);
							val = nc2.getNext();
							prev = nxt;
							nc.clear();
						} else {
							nxt.aS(val.eS());

							// A leaf with schemeAgencyID also yields a copy with lid and
							// variationID "1" at the head of the previous level, and a BODID with
							// the value at the head of out.
							if (nxt.getIA(lschemeAgencyID) != null) {
								nounN = new Nug(val.eS(), nxt.eLabel());

								nounN.setIA(new Nug(nxt.getIA(lschemeAgencyID).eS(), llid));
								nounN.setIA(new Nug("1", lvariationID));
								if (prev != null) {
									prev.insHead(nounN);
								}
								out.insHead(new Nug(val.eS(), lBODID));
							}
						}

					}
				}
				nc.release();
				nc2.release();
			}
		}
	}

	/**
	 * With a single-segment xpath, a non-empty entry of the same label in myList overwrites val's
	 * text; otherwise val is appended unchanged. With a longer path, val keeps only children
	 * labeled like currentEl, and it is wrapped in the first segment when its own label differs
	 * from that segment.
	 */
	protected void setListValue(Nug out, Nug val, Nug currentEl, boolean isAdd,
			Nug myList) {

		Nug xp = currentEl.getIA(lXPATH);
		Nug nounN = null;
		Nug prev = null;
		Nug par = null;
		if (xp != null) {
			String s = xp.eS();
			int k = s.indexOf('.');
			if (k == -1) {
				if (myList == null || myList.getL(currentEl.eLabel()) == null
						|| myList.getL(currentEl.eLabel()).eS().length() == 0) {
					out = addChildren(out, val, currentEl);

					return;
				} else {
					val.aS(myList.getL(currentEl.eLabel()).eS());
				}

			} else {
				StringTokenizer st = new StringTokenizer(s, ".");
				String parent = null;

				if (st.hasMoreTokens()) {
					parent = st.nextToken();
				}
				if (parent != null && !parent.equals(val.eSLabel())) {
					// need to get the xpath parent added
					par = new Nug("", Lug.really(parent));
				}
				NugCur nc2 = NugCur.getInst(val);

				Nug nxt = null;
				while ((nxt = nc2.getNext()) != null) {
					if (nxt.eLabel() == currentEl.eLabel()) {
						if (myList != null && myList.getL(currentEl.eLabel()) != null
								&& myList.getL(currentEl.eLabel()).eS().length() != 0) {
							// only change if the list holds a value
							nxt.aS(myList.getL(currentEl.eLabel()).eS());
						}
					} else {
						// remove from value
						val.delL(nxt.eLabel());
					}

				}
				nc2.release();
			}
		}
		if (val != null) {
			if (par != null) {
				par.insTail(val);
				out.insTail(par);
				par = null;

			} else {
				out.insTail(val);
			}
		}
	}

	protected Nug addChildren(Nug out, Nug val, Nug currentEl) {

		out.insTail(val);
		return out;
	}

	/**
	 * Picks the second-to-last dotted token of searchElement, or of xpath when searchElement is
	 * absent. "A.B.C" searches for "B"; a single token "A" searches for "A". An empty path makes
	 * nextToken throw NoSuchElementException.
	 */
	public Nug findMe(Nug el, Nug inbound) {
		Nug searchme = el.getIA(lsearchElement);

		Nug inPath = el.getIA(linboundPath);

		Nug c = null;
		if (searchme == null) {
			searchme = el.getIA(lXPATH);
		}

		StringTokenizer st = new StringTokenizer(searchme.eS(), ".");
		String mytoke = st.nextToken();
		String parent = mytoke;
		while (st.hasMoreElements()) {

			mytoke = st.nextToken();

			if (st.hasMoreElements()) {
				parent = mytoke;
			}
		}

		c = getInbCursor(parent, inbound);

		return c;
	}// findMe

	/**
	 * Walks inbound depth first, stepping into every node that has children, and returns the first
	 * node whose label matches parent ignoring case. If nothing matches, the loop ends on a null
	 * node, so the result is null.
	 */
	public Nug getInbCursor(String parent, Nug inbound) {

		NugCur nc = NugCur.getInst(inbound);
		Nug nxt = null;
		boolean done = false;

		while (!done && (nxt = nc.getNext()) != null) {
			if (nxt.eSLabel().equalsIgnoreCase(parent)) {
				done = true;

			} else if (nxt.getHead() != null) {
				nc.setColl(nxt);

			}

		}
		nc.release();
		return nxt;
	}

	/**
	 * Nodes always go under the deepest first-child chain: while out has a head, recursion moves
	 * into that head. Called once per token of "A.B.C", it builds A (text " ") under out, then B
	 * under A, then C under B carrying the value.
	 */
	public void insertMeLast(String s, Nug out, String val) {
		if (out.getHead() == null) {
			out.insTail(new Nug(val, Lug.really(s)));
		} else {
			insertMeLast(s, out.getHead(), val);
		}
	}

	/**
	 * A token may be "name@attr=value" or "name@attr". "Item@type=x" looks for element Item with
	 * attribute type equal to x. Each match becomes the base for the next token. When a token
	 * finds nothing, the search stays at the previous level, and only the last token's result is
	 * returned.
	 */
	public Nug getInboundValue(String xpath, Nug inbound, boolean retVal) {
		Nug cur = inbound;
		String elName = "";
		Nug n = null;
		Nug att = null;
		Nug ret = null;
		int j = -1;
		StringTokenizer st = new StringTokenizer(xpath, ".");
		int cnt = st.countTokens();
		int k = 0;
		while (st.hasMoreElements()) {
			elName = st.nextToken();
			j = elName.indexOf('@');
			att = null;
			if (j != -1) {
				int t = elName.indexOf('=');

				n = new Nug("", Lug.Really(elName.substring(0, j)));

				if (t != -1) {
					att = new Nug(elName.substring(t + 1), Lug.Really(elName.substring(j + 1, t)));
				} else {
					att = new Nug("", Lug.Really(elName.substring(j + 1)));
				}

				elName = elName.substring(0, j);
			} else {
				n = new Nug(elName);
				n = new Nug("", n);
			}

			ret = findInInbound(n, att, cur, retVal);
			if (k < cnt && ret != null) {
				cur = ret;

			}
			k++;

		}

		return ret;
	}
/**
 * Evaluates instruction and condition trees of Nug nodes against an inbound message. It calls
 * programs through the handler and writes the returned values back.
 */

    // for inbound messages
    public Nug findInInbound(Nug node, Nug att,
            Nug inb, boolean retVal) {
        NugCur nc = inb.getNCColl();
        Nug x = null;
        Nug ret = null;
        while ((x = nc.getNext()) != null) {
            // An element whose label text differs from node's is descended into instead of being
            // compared.
            if (!x.eLabel().eS().equals(node.eLabel().eS())) {
                inb = x.getHead();
                if (inb == null) {
                    continue;
                }
                findInInbound(node, att, inb, retVal);
                continue;
            }
            // With no attribute, the first element labelled like node is returned.
            if (att == null) {
                ret = x;
                break;
            }
            String lab = att.eSLabel();
            Nug natt = x.getIA(Lug.Really(lab));
            if (natt != null) {
                if (natt.eLabel().eS().equals(att.eLabel().eS())) {
                    // The attribute value is compared ignoring case. retVal picks whether the
                    // element or its matching attribute is returned.
                    if (att.eS().equalsIgnoreCase(natt.eS())) {
                        if (retVal) {
                            ret = x;
                        } else {
                            ret = natt;
                        }
                        break;
                    } else {
                        // A blank att value matches any element that has the attribute, returning
                        // att itself when retVal is false. A non-blank mismatch keeps searching.
                        if (att.eS().trim().length() != 0) {
                            continue;
                        }
                        if (retVal) {
                            ret = x;
                        } else {
                            ret = att;
                        }
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Runs the instruction's API program with the condition's parameters, then
     * applies the returned values according to the condition's work elements.
     */
    public void processPcmlCall(Nug nxtInstruction,
            Nug currentCondition, Nug result,
            Nug inbound) {
        NugCur nc = NugCur.getInst(currentCondition);
        Nug wrkElement = null;
        Nug parms = null;
        Nug mxt = null;
        Nug returnVal = null;

        // When several Parameters, WorkElement or WorkElements children exist, the last of each
        // kind wins.
        while ((mxt = nc.getNext()) != null) {
            if (mxt.eLabel() == lWORK_ELEMENT) {
                wrkElement = mxt;
                continue;
            }
            if (mxt.eLabel() == lWorkElements) {
                wrkElement = mxt;
                continue;
            }
            if (mxt.eLabel() == lParameters) {
                parms = mxt;
            }
        }
        nc.release();
        if (parms != null) {
            returnVal = runAPI(nxtInstruction, parms, result, inbound);
        } else {
            returnVal = runAPI(nxtInstruction, null, result, inbound);
        }
        if (wrkElement != null) {
            NugCur nc2 = null;
            if (wrkElement.eLabel() == lWorkElements) {
                // <WorkElements> contains <WorkElement
                nc2 = NugCur.getInst(wrkElement);
            } else {
                // a single <WorkElement>: walk the condition's children
                nc2 = NugCur.getInst(currentCondition);

            }

            while ((mxt = nc2.getNext()) != null) {
                if (mxt.eLabel() == lWORK_ELEMENT) {
                    Nug t = mxt.getIA(lTYPE);
                    // Database work elements are handed to the builder and are not written into
                    // inbound.
                    if (t != null && t.eS().equalsIgnoreCase("database")) {
                        bld.insertNonExistingElement(mxt, this,
                                returnVal, inbound);
                        Nug bb = bld.getNonExisting();
                        Log.addLog(302, bb, "ExpressionEvaluator:globalData");
                        continue;
                    }
                    t = mxt.getIA(lvariableType);
                    if (t != null && t.eS().equalsIgnoreCase("APIField")) {
                        setInbound(wrkElement, returnVal, inbound);
                        Log.addLog(302, returnVal,
                                "ExpressionEvaluator:returnVal");
                    }
                    continue;
                }
                if (mxt.eLabel() == lEXECUTE_WORK_ELEMENT) {
                    Nug t = mxt.getIA(lTYPE);
                    if (t != null && t.eS().equalsIgnoreCase("database")) {
                        bld.insertNonExistingElement(mxt, this,
                                returnVal, inbound);
                        Nug bb = bld.getNonExisting();
                        Log.addLog(302, bb, "ExpressionEvaluator:globalData");
                        continue;
                    }
                    setInbound(wrkElement, returnVal, inbound);
                } else {
                    setInbound(wrkElement, returnVal, inbound);
                }
            }
            nc2.release();
        }
    }

    /**
     * Adds the result values named by the work elements to the inbound message
     * at their xpath.
     * 
     * @param wrkElements
     * @param results
     * @param inbound
     */
    public void setInbound(Nug wrkElements, Nug results,
            Nug inbound) {
        // A WorkElement with no children carries its own value and xpath attributes; otherwise
        // each child is one entry.
        if (wrkElements.getHead() == null) {
            Nug value = getValueFromResult(results, wrkElements
                    .getIA(lvalue));
            if (value != null) {
                addToInbound(wrkElements.getIA(lXPATH).eS(), inbound, value
                        .eS());
            }
            return;
        }
        NugCur nc = NugCur.getInst(wrkElements);
        Nug nxt = null;
        while ((nxt = nc.getNext()) != null) {
            // Every child must carry addElement. Only entries whose value is "true", in any case,
            // are written, and result fields that are absent are skipped.
            if (nxt.getIA(lADD_ELEMENT).eS().equalsIgnoreCase("true")) {
                Nug value = getValueFromResult(results, nxt
                        .getIA(lvalue));
                if (value != null) {
                    addToInbound(nxt.getIA(lXPATH).eS(), inbound, value.eS());

                }
            }
        }
        nc.release();
    }

    /**
     * Returns the element of the results labelled with the API field name.
     * 
     * @param results
     * @param apiFld
     * @return
     */
    public Nug getValueFromResult(Nug results, Nug apiFld) {
        // convert to Lug
        Nug n = Lug.Really(apiFld.eS());
        // find it!
        return results.getL(n);
    }

    /**
     * Builds the program call from the instruction's parameter children, sends
     * it and returns the call message.
     * 
     * @param nxtInstruction
     * @param parms
     * @param result
     * @param inbound
     */
    public Nug runAPI(Nug nxtInstruction, Nug parms,
            Nug result, Nug inbound) {
        Nug myinst = nxtInstruction;
        NugCur nc = NugCur.getInst(myinst);
        String pcmlCallProgram = nc.getColl().getIA(lexecuteProgram).eS();
        String method = nc.getColl().getIA(lMETHOD).eS();
        Nug buffy = new Nug(method, Lug.Really(pcmlCallProgram));
        Nug field = null;
        Nug val, n;
        Nug type = null;
        Nug xpath = null;
        nc.clear();
        boolean omit = false;
        while ((n = nc.getNext()) != null) {
            val = n.getIA(lvalue);
            field = n.getIA(lfield);
            xpath = n.getIA(lXPATH);
            type = n.getIA(lTYPE);
            omit = false;
            if (val == null) {
                val = n.getIA(ldefaultValue);
            }
            if (parms != null) {
                // With parms present, setParm alone decides the value, and the value and
                // defaultValue attributes read above are discarded.
                val = setParm(n, parms, result, inbound);
            } else {
                if (type != null && type.eS().equalsIgnoreCase("inbound")) {
                    String s = getValueFromMsg(xpath.eS(), result, inbound);
                    val = new Nug(s, lvalue);
                } else if (type != null
                        && type.eS().equalsIgnoreCase("database")) {
                    // Database values come from bpcsdoc. When the lookup has no child, the
                    // parameter is left out of the call rather than sent empty.
                    Nug v = getFieldValues(val, bpcsdoc);
                    if (v != null && v.getHead() != null) {
                        val = new Nug(v.getHead().eS(), lvalue);
                    } else {
                        omit = true;
                    }
                }
            }
            String fname = field.eS();
            // Only the text after the first dot is kept, e.g. "ORD.QTY" gives "QTY" and "A.B.C"
            // gives "B.C".
            if (fname.indexOf('.') != -1) {
                fname = fname.substring(fname.indexOf('.') + 1);
            }
            if (!omit)
                buffy.insTail(new Nug(val.eS(), Lug.Really(fname)));
        }
        // add LXUser
        Nug lLXUser = Lug.Really("LXUser");
        Log.addLog(318, buffy, "ExpressionEvaluator:runAPI");
        // LXUser is copied from the inbound message and always goes after the parameters.
        if (inbound.getL(lLXUser) != null) {
            buffy.insTail(inbound.getL(lLXUser));
        }
        // send it
        handler.sendBpcs(buffy);
        Log.addLog(319, buffy, "ExpressionEvaluator:runAPI");
        nc.release();

        // processPcmlCall looks the returned fields up by label in this same message, so sendBpcs
        // is relied on to fill buffy in place.
        return buffy;
    }

    /**
     * Resolves a parameter's value from the matching entry of parms: an inbound
     * xpath, a database field, a constant or a part of the BOD id.
     * 
     * @param n
     * @param parms
     * @param result
     * @param inbound
     * @return
     */
    public Nug setParm(Nug n, Nug parms,
            Nug result, Nug inbound) {
        Nug fld = n.getIA(lfield);
        Nug defaultValue = n.getIA(ldefaultValue);
        String type = n.getIA(lTYPE).eS();
        NugCur nc = parms.getNCColl();
        String fldn = fld.eS();
        String defval = "";
        // With no defaultValue the value is a single space. It stays so when no parms entry
        // matches or the matched type is not recognised.
        Nug value = new Nug(" ", lVALUE);
        if (defaultValue != null) {
            defval = defaultValue.eS();
            value.aS(defval);
        }
        if (fldn.indexOf('.') > -1) {
            fldn = fldn.substring(fldn.indexOf('.') + 1);
        }
        Nug nxt = null;
        boolean found = false;
        // Stops at the first entry whose apiField equals the field name after its first dot,
        // ignoring case. The entry's own type, not the parameter's, picks the source.
        while (!found && (nxt = nc.getNext()) != null) {
            Nug apin = nxt.getIA(lapiField);
            type = nxt.getIA(lTYPE).eS();
            if (nxt.getIA(lVALUE) != null) {
                defval = nxt.getIA(lVALUE).eS();
            }
            if (fldn.equalsIgnoreCase(apin.eS())) {
                found = true;
                if (type.equalsIgnoreCase("inbound")) {

                    // For an inbound entry, the entry's value attribute is an xpath into the
                    // inbound message.
                    defval = getValueFromMsg(defval, result, inbound);
                    value.aS(defval);

                } else if (type.equalsIgnoreCase("database")) {
                    // Database entries are looked up in result, whereas runAPI without parms reads
                    // bpcsdoc.
                    Nug x = getFieldValues(apin, result);
                    value.aS(x.eS());
                } else if (type.startsWith("constant")) {
                    value.aS(defval);
                } else if (type.equalsIgnoreCase("location")
                        || type.equalsIgnoreCase("accountingentity")
                        || type.equalsIgnoreCase("tenantid")) {
                    value.aS(getVerbId(type, inbound));
                }
            }
        }
        return value;
    }

    /**
     * Takes the tenant id, accounting entity or location out of the inbound
     * BODID and translates it.
     */
    public String getVerbId(String type, Nug inbound) {
        Nug n = inbound.getIA(lBODID);
        // The translator is built once, on first use, from the security node.
        if (lxbodT == null) {
            lxbodT = new LXBODTranslation(security);
        }
        if (type.equalsIgnoreCase("tenantid")) {
            String s = n.eS();
            int k = s.indexOf("infor-nid");
            if (k == -1) {
                // Without the marker, the tenant id is the text before the first colon, e.g.
                // "T1:AE:LOC" gives "T1". A BODID with no colon makes substring throw.
                k = s.indexOf(':');
                s = s.substring(0, k);
            } else {
                s = n.eS().substring(k + 1);
                k = s.indexOf(':');
                s = s.substring(0, k);
            }
            return lxbodT.getLXToBODTenantIdTranslation(s);
        } else if (type.equalsIgnoreCase("accountingentity")) {
            StringBuffer buf = new StringBuffer();
            int ti = n.eS().indexOf(':');
            if (ti != -1) {
                ti++; // move past colon
                // Copies the text between the first and second colon, e.g. "T1:AE:LOC" gives "AE".
                // A BODID with only one colon runs past the end and throws
                // StringIndexOutOfBoundsException.
                while (n.eS().charAt(ti) != ':') {
                    buf.append(n.eS().charAt(ti++));
                }
                return lxbodT.getBodToLxAccountingEntity(buf.toString());
            }
        } else if (type.equalsIgnoreCase("location")) {
            // The location is everything after the last colon, e.g. "T1:AE:LOC" gives "LOC". With
            // no colon an empty string is returned.
            int i = n.eS().lastIndexOf(':');
            if (i != -1 && i < n.eS().length()) {
                return lxbodT.getBodToLxLocation(n.eS().substring(i + 1));
            }
        }
        // Unknown types, and an accounting entity request on a BODID without a colon, give an
        // empty string.
        return "";
    }

    /**
     * Copies the children of inb into newinbound under parent, putting the
     * first searchNode under newp and following the dotted searchEl path.
     */
    public Nug addSearchEl(Nug parent, Nug searchNode,
            Nug inb, String searchEl, Nug newinbound,
            Nug newp, boolean first) {
        NugCur nc = NugCur.getInst(inb);
        Nug nxt = null;
        String s = searchEl;
        // Only the first dotted token is matched at this level.
        StringTokenizer st = new StringTokenizer(searchEl, ".");
        if (st.hasMoreTokens()) {
            s = st.nextToken();
        }
        while ((nxt = nc.getNext()) != null) {
            // Only the first child labelled like searchNode goes under newp. first is passed by
            // value, so a match inside a recursive call does not clear it here, and later matches
            // are dropped by the last check in the loop.
            if (nxt.eSLabel().equalsIgnoreCase(searchNode.eSLabel()) && first) {
                // items element we want to loop on
                newinbound.getL(parent).getL(newp).insTail(nxt);
                first = false;
                continue;
            }
            // Descends only while more path tokens remain, copying the node without its children
            // and recursing into its real children.
            if (nxt.eSLabel().equalsIgnoreCase(s) && st.hasMoreTokens()) {
                int i = searchEl.indexOf('.');
                // The leading dot is kept, e.g. "a.b.c" becomes ".b.c". StringTokenizer skips the
                // empty leading token, so the recursive call matches "b" next.
                searchEl = searchEl.substring(i);
                newinbound.getL(parent).insTail(nxt.cloneNoKids());
                addSearchEl(parent, searchNode, nxt, searchEl,
                        newinbound, nxt.eLabel(), first);
                continue;
            }
            if (!nxt.eSLabel().equalsIgnoreCase(searchNode.eSLabel())) {
                newinbound.getL(parent).insTail(nxt);
            }
        }
        nc.release();
        return newinbound;
    }

    /**
     * returns true if condition is of type "Condition"
     * 
     * @param type
     * @return
     */
    protected boolean isConditionType(Nug type) {
        if (type != null && type.eS().equalsIgnoreCase("Condition")) {
            return true;
        }
        return false;
    }

    /**
     * Runs the children of the condition against the inbound message, over and
     * over while the search element can still be found in it.
     */
    public void processLoopInstruction(Nug inbound,
            Nug currentCondition) {
        currentCondition.getIA(lexitInstructionName);
        NugCur nc = NugCur.getInst(currentCondition);
        String searchEl = "";
        Nug newInbound = null;
        Nug search = null;
        Nug next = null;
        boolean more = true;
        while (more) {
            while (more && ((next = nc.getNext()) != null)) {
                // A child with searchElement picks the loop element and builds the working
                // message. One with removeElement deletes from inbound, and any other child is run
                // against the working message.
                if (next.getIA(lSearchElement) != null) {
                    searchEl = next.getIA(lLoopElement).eS();
                    newInbound = setInbound(inbound, next
                            .getIA(lLoopElement));
                } else if (next.getIA(lRemoveElement) != null) {
                    resetInbound(inbound, next);
                } else {
                    // here is where we do our assignments etc.
                    processCondition(next, true, newInbound);
                }
            }
            // Rewinds the cursor so the next pass walks the condition's children from the start.
            nc.clear();
            // The outer pass repeats while searchEl can still be fetched from inbound. It only
            // ends once a removeElement child has deleted that element, so a pass that removes
            // nothing runs again without end.
            if (fetchElement(inbound, searchEl, null) == null) {
                more = false;
            }
        }
        nc.release();
    }

    /**
     * Removes the element named by the loopElement of removeMe from origMsg.
     * 
     * @param origMsg
     * @param removeMe
     */
    public void resetInbound(Nug origMsg, Nug removeMe) {
        String removeel = removeMe.getIA(lLoopElement).eS();
        origMsg.delThis(fetchElement(origMsg, removeel, null));
    }

    /**
     * Runs the condition's children over the items of its loop element, then
     * its exit instruction.
     */
    public void createLoopElement(Nug inbound,
            Nug currentCondition) {

        Nug exitInstruction = currentCondition
                .getIA(lexitInstructionName);
        LoopElement le = new LoopElement(inbound, exitInstruction);
        le.setCondition(currentCondition);
        Nug newInbound = null;
        Nug next = null;
        boolean pass = false;
        boolean isRemove = false;
        // Keeps going while root children remain, and also before the first item is built, since
        // newInbound is null then.
        while ((le.moreRootChildren() || newInbound == null)
                && (next = le.getNext()) != null) {
            Nug leS = Lug.Really(le.getSearchElement());
            // Set when the current search element under newInbound carries a removeElement marker.
            // It is recomputed after each condition runs.
            isRemove = (leS != null && newInbound != null
                    && newInbound.getL(leS) != null && newInbound.getL(leS)
                    .getL(lRemoveElement) != null);

            // An element that is both a make and a search element only records the search element.
            if (le.isMakeElement(next) && le.isSearchElement(next)) {
                le.setSearchElement(next);
                continue;
            }

            if (le.isSearchElement(next)) {
                // At each search element, returnstatus entries are cleared from bpcsdoc. The
                // previous item is then dropped or written back before the next one is taken.
                resetReturnStatus();
                if (newInbound != null) {
                    if (newInbound.getL(lRemoveElement) != null) {
                        // remove the entire loop element from the search element
                        le.removeRootChild();
                    } else {
                        le.resetRootChild(newInbound);
                    }

                }
                if (le.isRootChild()) {
                    newInbound = le.getInboundParentItem();
                }
                continue;
            }
            if (le.isMakeElement(next)) {
                newInbound = le.makeElement(next);
                continue;
            }
            if (newInbound != null) {
                // The child is wrapped in an Envelope so it is handed over as a child, as
                // processExitInstruction does for bare conditions.
                Nug n = new Nug("", lEnvelope);
                n.insTail(next);
                next = n;
                newInbound = processInboundCondition(next, pass, newInbound);
                isRemove = (leS != null && newInbound != null
                        && newInbound.getL(leS) != null && newInbound.getL(leS)
                        .getL(lRemoveElement) != null);
                if (newInbound.getL(lpass) != null) {
                    Nug ifc = next.getL(lCONDITION);
                    boolean isremovechild = false;
                    pass = newInbound.getL(lpass).eBoo();
                    // The pass marker is read once and deleted so it is not seen again by the next
                    // child.
                    newInbound.delL(lpass);
                    // A removeElement naming something other than the search element marks a child
                    // removal, which blocks the second run below.
                    if (newInbound.getL(lRemoveElement) != null
                            && newInbound.getL(lSearchElement) != null) {
                        if (!newInbound.getL(lRemoveElement).eS().equals(
                                newInbound.getL(lSearchElement).eS())) {
                            isremovechild = true;
                        }

                    }
                    if (pass && !isRemove && !isremovechild && ifc != null) {
                        if (newInbound.getL(lSearchElement) == null) {
                            newInbound = processInboundCondition(next, pass,
                                    newInbound);
                        }
                    }
                } else {
                    pass = false;
                }

                if (newInbound.getL(lSearchElement) != null
                        || newInbound.getL(lmakeSubfileElement) != null
                        || newInbound.getL(lRemoveElement) != null) {
                    Nug mks = newInbound.getL(lsearchElement);
                    Nug mkse = newInbound.getL(lmakeSubfileElement);
                    Nug mkrm = newInbound.getL(lRemoveElement);

                    if (mkrm != null) {
                        le.removeElement(mkrm, mks);
                    }
                    if (mks != null || mkse != null) {
                        le.insertIntoNextSubfile(mks);
                    }
                    // Markers are deleted in loops so that duplicates left by the condition are
                    // all gone before the next child.
                    while (newInbound.getL(lsearchElement) != null) {
                        newInbound.delL(lsearchElement);
                    }
                    while (newInbound.getL(lmakeSubfileElement) != null) {
                        newInbound.delL(lmakeSubfileElement);
                    }
                    while (newInbound.getL(lRemoveElement) != null) {
                        newInbound.delL(lRemoveElement);
                    }
                }

                // After a removal the loop state is reset and newInbound is set to null, which
                // lets the loop condition carry on with the next item.
                if (isRemove) {
                    le.removeRootChild();
                    le.reset();
                    newInbound.delAll();
                    newInbound = null;
                }
            } else {
                pass = processCondition(next, pass, inbound);
            }
        }
        if ((next = le.getExitInstruction()) != null) {
            // The text "null", in any case, means there is no exit instruction.
            if (next != null && !next.eS().equalsIgnoreCase("null")) {
                processExitInstruction(next, le);
            }
        }
    }

    /**
     * Runs the exit instruction of a loop, once for each loop item when the
     * instruction is an inbound loop.
     */
    protected void processExitInstruction(Nug nxtInst, LoopElement le) {
        boolean processLoop = false;
        Nug nextInst = fetchInstruction(nxtInst.eS(), 5);
        Nug isLoop = nextInst.getIA(lIsInboundLoop);
        nextInst.getHead();
        Nug n = null;
        int cnt = 1;
        // The mere presence of isInboundLoop makes the instruction run once per loop item;
        // otherwise it runs once against le's inbound.
        if (isLoop != null) {
            processLoop = true;
            if (nextInst.getHead() != null) {
                le.setIterator(nextInst.getHead());
            }
            cnt = le.getCount();
        }
        for (int i = 0; i < cnt; i++) {
            Nug inbound = le.getInbound();
            if (processLoop) {
                inbound = le.next(i);
            }
            Log.addLog(302, "EXITLOOPINGcnt " + cnt, inbound, null,
                    "ExpresssionEvaluator");
            NugCur nI = NugCur.getInst(nextInst);
            nI.clear();
            while ((n = nI.getNext()) != null) {
                Nug a = n.getIA(lforEachElement);
                // A bare condition with an expression is wrapped in an Envelope before processing.
                if (n.eSLabel().equalsIgnoreCase("condition")
                        && n.getIA(lEXPRESSION) != null) {
                    Nug nn = new Nug("", lEnvelope);
                    nn.insTail(n);
                    n = nn;
                }
                // Children carrying forEachElement are skipped here.
                if (a == null) {
                    processCondition(n, true, inbound);
                    if (n.getIA(lreturnPI) != null) {
                        getCachedPI(n, n.getIA(lreturnPI));
                    }
                }
            }
            nI.release();
        }
        le.clear();
        le = null;
    }

    /**
     * Removes every top-level child of bpcsdoc labelled returnstatus, in any case.
     */
    protected void resetReturnStatus() {
        NugCur nc = NugCur.getInst(bpcsdoc);
        Nug nxt = null;
        while ((nxt = nc.getNext()) != null) {
            if (nxt.eSLabel().equalsIgnoreCase("returnstatus")) {
                bpcsdoc.delThis(nxt);
            }
        }
        nc.release();
    }

    public Nug processAConditionalInboundLoop(
            Nug nxtInstruction, Nug inbound) {
        Nug conLoop = nxtInstruction.getL(lCONDITIONAL_LOOP);
        // The clone is the base of the result. Children of inbound are gathered into newInb in
        // order, and the condition is rerun each time a loop element is added.
        Nug savMe = (Nug) inbound.clone();
        Nug savName = null;
        if (conLoop != null) {
            Nug loopElement = conLoop.getIA(lELEMENT);

            if (loopElement != null) {
                NugCur inbC = NugCur.getInst(inbound);
                Nug c = null;
                Nug newN = Lug.really(savMe.eSLabel());
                Nug newInb = new Nug("", newN);
                Nug prev = null;
                boolean makeS = false;
                Nug x = null;
                int count = 0;
                Nug se = null;
                while ((c = inbC.getNext()) != null) {
                    if (c.eSLabel().equalsIgnoreCase(loopElement.eS())) {
                        newInb.insTail(c);
                        processCondition(conLoop, true, newInb);
                        se = newInb.getL(lSearchElement);
                        x = newInb.getL(lmakeSubfileElement);
                        if (x != null) {
                            savName = x;
                        }
                        if (se != null) {
                            // A search element without a dot takes the loop element back out of
                            // newInb after the condition has run.
                            if (se.eS().indexOf('.') == -1) {
                                newInb.delThis(c);
                            }
                        }
                        // With a makeSubfileElement marker, the snapshot of the previous item is
                        // inserted into savMe under the marker's name. Each item is thus written
                        // when the next marked one arrives, and the last one after the loop.
                        if (x != null) {
                            if (prev == null) {
                                prev = (Nug) newInb.clone();
                            } else {
                                savMe = insertChildElement(x.eS(), prev, savMe);
                            }
                            makeS = true;
                            newInb.delL(lmakeSubfileElement);
                            if (prev != null) {
                                prev.delAll();
                                prev = null;
                            }
                            prev = (Nug) newInb.clone();
                            count++;
                        } else {
                            if (prev == null) {
                                if (newInb.getL(lmakeSubfileElement) != null) {
                                    newInb.delL(lmakeSubfileElement);
                                }
                            }
                            if (prev != null) {
                                prev.delAll();
                                prev = null;
                            }
                            prev = (Nug) newInb.clone();
                        }
                    } else {
                        newInb.insTail(c);
                    }
                }
                inbC.release();
                // When no marker name was ever seen, savMe becomes the last snapshot. If that is
                // null, inbound is returned unchanged.
                if (prev != null && x != null && count >= 1) {
                    savMe = insertChildElement(x.eS(), prev, savMe);
                } else {
                    if (x == null) {
                        x = savName;
                    }
                    if (x != null) {
                        savMe = insertChildElement(x.eS(), prev, savMe);
                    } else {
                        savMe = prev;
                    }
                }
                prev = null;
                makeS = false;
                if (makeS) {
                    savMe.insTail(newInb.getHead());
                }
                if (savMe != null) {
                    inbound = savMe;
                }
                Log.addLog(312, "processAConditionalInboundLoop:leaving", null,
                        inbound, "ExpressionEvaluator:origMsg");
            }
        }
        // Without a ConditionalLoop child or its element attribute, inbound is returned unchanged.
        return inbound;
    }

/**
 * parent is the part of loopEl before the first '.'. A child whose label differs from it goes
 * under orig's parent-labelled child, and any makeSubfileElement is put at orig's head. A blank
 * loopEl returns orig unchanged.
 */
public Nug insertChildElement(String loopEl,Nug prev, Nug orig){
	if (loopEl != null && loopEl.trim().length()	> 0){
		int k = loopEl.indexOf('.');
		String parent = loopEl;
		if (k != -1 ){
			parent = loopEl.substring(0,loopEl.indexOf('.'));	
		}
		Nug makes = prev.getL(lmakeSubfileElement);
		Nug chld = getInboundValue(loopEl,prev,false);
		if (chld != null){
			if (chld.eSLabel().equalsIgnoreCase(parent) == false){
				Nug pn = Lug.really(parent);
				orig.getL(pn).insTail(chld);
			}else{
				orig.insTail(chld);
			}
		}
		if (makes != null){
			orig.insHead(makes);
		}		
	}
	return orig;
}
	public void doFetchInstruction(Nug inst,Nug inb){
		createLoopElement (inb,inst);
	}
	public void createLoopElementInstruction(Nug inbound,Nug currentCondition){
		Nug exitInstruction = currentCondition.getIA(lexitInstructionName);
		LoopElementInstruction le = new LoopElementInstruction(inbound,exitInstruction);
		le.setCondition(currentCondition);
		Nug newInbound = null;
		boolean more = false;
		int local_count = 0;
		Nug saveme = currentCondition;
		// The loop runs while no inbound child has been found, while the iterator still has
		// children, or while a for-each pass is active. "more" is cleared only by a database
		// ResetElement once local_count reaches le.getCount().
		while (newInbound == null || le.moreChildren() || more ){
			Nug next = le.getNext();
			if (next == null){
				break;
			}else 
			if (le.isSearchElement(next)){
				newInbound = le.getFirstChild();
			}else 
			if (le.isRemoveElement(next)){
				le.removeFirstChild();
				newInbound = le.getFirstChild();
				le.reset();
			}else 
			if (le.isForEachElement(next)){
				le.setIterator(next);
				le.setCondition(next);
				newInbound = le.next(local_count);
				more = true;
			}else if (next.eSLabel().equalsIgnoreCase("ResetElement")){
				if (next.getIA(lfield) != null && next.getIA(lTYPE) != null && next.getIA(lTYPE).eS().equalsIgnoreCase("database")){
					// When every row has been handed out, the exit instruction ends the loop and
					// runs against the loop's inbound. Otherwise the value at index local_count is
					// fed back and the original condition is restored for the next pass.
					if (local_count == le.getCount()){
						more = false;
						Nug nextInst = fetchInstruction(le.getExitInstruction().eS(),5);
						processCondition(nextInst,true,le.getInbound());
					}else{
						Nug x = getFieldValues(next.getIA(lfield),bpcsdoc);
						if (x != null){
							le.resetNext(getValue(x,local_count),local_count);
						}
						le.setCondition(saveme);
					}
					local_count++;
				}	
			}else {
				if (newInbound != null && next != null){
					processCondition(next,true,newInbound);
				}
			}
		}
	}

	/**
	 * Returns the text of the local_count-th child, counting from zero, or null if there are fewer
	 * children. For example, children A, B, C with local_count 1 give "B".
	 */
	protected String getValue(Nug valNug, int local_count){
		NugCur y = NugCur.getInst(valNug);
		int inc = 0;
		Nug t = null;
		String val = null;
		
		while ((t = y.getNext()) != null){
			if (inc == local_count){
				val = t.eS();
			}
			inc++;
		}
		y.release();
		return val;
	}

	/**
	 * Labels are compared with ==, so a collection counts as cached only when its label is the
	 * same object as a cached one's. Duplicates are not added.
	 */
	private void cachePI(NugCur pi){
		if (piCache == null){
			piCache = new Vector();
		}	
		Nug x = pi.getColl();
		int i = 0;
		boolean found = false;
		if (!piCache.isEmpty()){
			while (found == false && i < piCache.size()){
				NugCur y = (NugCur)piCache.get(i);
				if (y.getColl().eLabel() == x.eLabel()){
					found = true;
				}
				i++;
			}
		}
		if (!found){
			piCache.add(new NugCur(x));
		}
			
	}
	private void clearPICache(){
		if (piCache != null){
			piCache.removeAllElements();
		}
	}
	
	/**
	 * The first child of type lxconnectorpi, of an Outbound-named PI without an Instruction, or of
	 * an outbound instruction is handled and then stops the scan. Every other child loads its map,
	 * runs that map's instruction and lets the scan continue.
	 */
	protected void processExternalCondition(Nug currentCondition,Nug inbound){
		NugCur nc = new NugCur(currentCondition);
		Nug c = null;
		String piname = "";
		while ((c = nc.getNext()) != null){
			piname = c.getIA(lpiName).eS();
			Nug npin = Lug.Really(piname);
			Nug type = c.getIA(lTYPE);
			Nug ep = c.getIA(lNAME);
			Nug inst = c.getL(lINSTRUCTION);
		
			if (type != null && type.eS().equalsIgnoreCase("lxconnectorpi")){
				processLxConnectorPi(c,inbound);
				break;
			}else if (inst == null && npin.eS().indexOf("Outbound") != -1){
				Nug out = getOutbound();
				Nug map = handler.fm.factLoadMap(npin);
				BodMaker bm = new BodMaker(applicationArea);
				Nug isWebService = inbound.getL(Lug.Really("IsWebService"));
				Nug confirmBod = bm.Execute(security,ep.eS(),out,inbound,map);
				if (confirmBod != null && isWebService == null){
					out.insTail(confirmBod);
					confirmBod = null;
				}else if (isWebService != null && isWebService.eBoo() == true){
					out.insTail(confirmBod);
				}
				bm = null;
				map = null;
				break;
			}else if (inst != null && inst.getIA(lTYPE) != null  && inst.getIA(lTYPE).eS().equalsIgnoreCase("outbound")){
				processOutboundMessage(inst,inbound);
				break;
			}else{	
				Nug map = handler.fm.factLoadMap(npin);
				NugCur nccTotPI = new NugCur(map);
				Nug extIName = c.getIA(lNAME);
				// pi and totalPi both point at the same new cursor over the loaded map.
				pi = nccTotPI;
				pi.clear();
				totalPi = nccTotPI;
				if (map != null){
					cachePI(pi);
					Nug instName = map.getIA(lNAME);
					// For SQL entries, the name on the external instruction takes precedence over
					// the map's own name attribute.
					if (type.eS().equalsIgnoreCase("SQL") && extIName != null){
						instName = extIName;
					}
					if (instName != null){
						Nug nxtI = fetchInstruction(instName.eS(),pi);
						processCondition(nxtI,true,inbound);
					}					
				}else{
					Log.addLog(329,piname,"ExpressionEvaluator");
				}
				if (c.getL(lINSTRUCTION) != null && c.getL(lINSTRUCTION).getIA(lTYPE).eS().equalsIgnoreCase("outbound")){
					processOutboundMessage(c,inbound);
				}
			}
		}
	}
	public void processLxConnectorPi(Nug extInst,Nug inbound){
		Nug out;
		Nug env;
		Nug ins = extInst.getHead();
		if (ins != null){
			Nug type = ins.getIA(lTYPE);
			Nug bodN = ins.getIA(lbodName);
			Nug verb = ins.getL(lVerb);
			Nug elements = ins.getL(lELEMENTS);
			// Only "inbound" instructions are sent. The BOD is named by bodName, with actionType
			// taken from Verb's actionCode, and Criteria and NamespaceDefinition children are left
			// out of it.
			if (type.eS().equalsIgnoreCase("inbound")){
				out = new Nug("",Lug.Really(bodN.eS()));
				Nug action = verb.getIA(lactionCode);
				out.setIA(new Nug(action.eS(),lactionType));
				env = new Nug("",lEnvelope);
				inbound = bld.makeBod(inbound,bpcsdoc,elements,bodN.eS(),null,null,null,this,null,security);
				Nug nxt = null;
				NugCur nc = NugCur.getInst(inbound);
				while ((nxt = nc.getNext()) != null){
					if (nxt.eLabel() != lCRITERIA && nxt.eLabel() != lNamespaceDefinition){
						out.insTail(nxt);
					}
				}
				nc.release();
				env.insHead(out);
				handler.getMsgXCtrl().routeMsg(env);
				Nug retme = handler.getMsgXCtrl().getRetEnv();
				// An error reply contributes only its MessageDetails to the outbound message.
				if (this.isError(retme)){
					outbound.insTail(retme.getL(lMessageDetails));
				}
			}
		}		
	}
	
	public Nug getOutbound(){
		return outbound;
	}

	
	
	/**
	 * True only when action equals the inbound name attribute, ignoring case, and is not
	 * "default". For example, "Sync" matches "sync".
	 */
	protected boolean buildExpression(Nug action,Nug inbound){
		Nug name = inbound.getIA(lNAME);
		if (name != null && name.eS() != null && 
			action.eS().equalsIgnoreCase("default") == false &&
			action.eS().equalsIgnoreCase(name.eS())){
			return true;
		}else{
			return false;
		}
	}
	protected Nug getNode(Nug inbound,String xpath){
		return fetchFromMsg(xpath,inbound);	
	}	
	protected void addToInbound(String element, Nug inbound, String value){
		StringTokenizer st = new StringTokenizer(element,".");
		Nug n = null;
		String att = null;
		String el = null;
		Nug insertNonExist = inbound.getL(lInsertNonExisting);
		boolean hasChild = false;
		if (updateRoot(element,inbound,value) == false){
			while (st.hasMoreElements()){
				att = null;
				el = st.nextToken();
				int k = el.indexOf('@');
				if (k != -1){
					att = el.substring(k+1);
				}
				n = fetchElement(inbound,el,att);			
				if (n != null){
					hasChild = true;
					inbound = n;
				}else{
					if (st.hasMoreElements() && insertNonExist != null){
						if (att != null) {
							Nug elN = new Nug("",Lug.really(el.substring(0,k)));
							Nug atN = buildAtt(att);
							elN.setIA(atN);
							inbound.insTail(elN);
							n = fetchElement(inbound,el,att);
						   	inbound = n;
						}else{
							inbound.insTail(new Nug("",Lug.Really(el)));
							n = fetchElement(inbound,el,att);
						   	inbound = n;
						}
						Log.addLog(302,"AddToInbound:" + element + " " + value,null,null,"ExpresssionEvaluator:addToInbound");
					}
				}	
			}	
		}
		if (el != null && hasChild && n == null){
			inbound.replL(new Nug(value,Lug.Really(el)));
		}
		else if (n != null) n.aS(value);
		else if (n == null && hasChild == false) inbound.replL(new Nug(value,Lug.Really(el)));
	}
	/**
	 * The label comparison is case-sensitive: "Order@status" sets the status attribute only on an
	 * inbound labelled exactly "Order".
	 */
	private boolean updateRoot(String element,Nug inbound,String value){
		int k = element.indexOf('@');
		if ( k != -1 && element.substring(0,k).equals(inbound.eSLabel())){
			Nug attN = new Nug(value,Lug.Really(element.substring(k+1)));
			inbound.setIA(attN);
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Splits at the first '=': "type=A" gives attribute type with value "A", while "type" gives
	 * type with an empty value.
	 */
	public Nug buildAtt(String attS){
		int k = attS.indexOf('=');
		if (k != -1){
			return new Nug(attS.substring(k+1),Lug.really(attS.substring(0,k)));
		}else{
			return new Nug("",Lug.really(attS));
		}
	}
	/**
	 * Only the first dot token names the loop element. Undotted matches not yet marked with
	 * searchElement get the Exp_Ev_Processed and searchElement markers and are kept;
	 * already-marked matches are dropped. Non-matching children are always copied.
	 */
	public Nug setInbound(Nug inbound,Nug loopElementName){
		NugCur nc = NugCur.getInst(inbound); 
		Nug nxt = null;
		Nug line = inbound.cloneNoKids();
		boolean first = true;
		String s = loopElementName.eS();
		String el = s;
		StringTokenizer t = new StringTokenizer(s,".");
		if (t.hasMoreTokens()){
			el = t.nextToken();
		}
		while ((nxt = nc.getNext()) != null){
			if (nxt.eSLabel().equalsIgnoreCase(el) && t.hasMoreTokens()){
				Nug parent = nxt.cloneNoKids();
				parent.insTail(new Nug(s,lExp_Ev_Processed));
				parent.insTail(new Nug(s,lSearchElement));
				buildMe(nxt,t,parent,first,nxt);
				first = false;
			}else if (nxt.eSLabel().equalsIgnoreCase(el) && nxt.getL(lSearchElement) == null){
				nxt.insTail(new Nug(s,lExp_Ev_Processed));
				nxt.insTail(new Nug(s,lSearchElement));
				line.insTail(nxt); 
				first = false;
			}else if (nxt.eSLabel().equalsIgnoreCase(el) == false) {
				line.insTail(nxt);
			}
		}
		nc.release();
		return line;
	}
	/**
	 * Every recursion level takes one token from the shared tokenizer, so the path depth decides
	 * the depth of the descent.
	 */
	public Nug buildMe(Nug parentLoopEl,StringTokenizer t, Nug parent,boolean first,Nug saveme){
		NugCur nc = NugCur.getInst(parentLoopEl); 
		Nug nxt = null;
		String el = t.nextToken();
		while ((nxt = nc.getNext()) != null){
			if (nxt.eSLabel().equalsIgnoreCase(el) && t.hasMoreTokens() && first){
				Nug p = nxt.cloneNoKids();
				parent.insTail(p);
				buildMe(nxt,t,parent,first,saveme);
			}else if (nxt.eSLabel().equalsIgnoreCase(el)){
			   if (first){
				   parent.insTail(nxt);
				   first = false;
		       }
			}else{
				parent.insTail(nxt);
			}
		}	
		nc.release();
		return addRemaining(parent,saveme);
	}
	/**
	 * Appends origLine's children starting at the first one whose label equals parent's last
	 * child, including that child itself.
	 */
	public Nug addRemaining(Nug parent,Nug origLine){
		NugCur p = NugCur.getInst(parent);
		NugCur o = NugCur.getInst(origLine);
		Nug nxt = null;
		Nug last = null;
		boolean found = false;
		while ((nxt = p.getNext()) != null){
		   last = nxt;
		}
		while ((nxt = o.getNext()) != null){
			if (nxt.eLabel() == last.eLabel()) found = true;
			
			if (found){
				parent.insTail(nxt);		
			}
		}
		p.release();
		o.release();
		return parent;
	}
	
	/**
	 * Each child labelled name is processed inside a noun-labelled wrapper that also holds the
	 * non-loop children seen so far. Processing stops early once ExitProcessInstruction is true,
	 * and the return value reports that.
	 */
	public boolean doInboundLoop(Nug inbound, Nug currentCondition,String name){
		Nug n = null;
		Nug lname = Lug.really(name);
		Nug nn = new Nug("",Lug.really(noun));
		Nug headerStuff = inbound.cloneNoKids();
		saveOffHeaderStruff (inbound,name,headerStuff);
		boolean done = false;
		Nug myname = inbound.getIA(lNAME);
		NugCur nc = NugCur.getInst(inbound);
		while (done == false && ((n = nc.getNext()) != null)){
			StringTokenizer token = new StringTokenizer(name,"."); 
			if (token != null && token.countTokens() > 1){
				while (token.hasMoreElements()){
					if (n.eLabel() == Lug.Really(token.nextToken())){
						doInboundLoop(n,currentCondition,token.nextToken());
					}	
				}
			}
			if ( n.eLabel() == lname){
				if (myname != null){
					n.setIA(lNAME,myname.eS());
				}
				nn.insTail(n);
				processCondition(currentCondition,false, nn);
				if (nn.getL(lExitProcessInstruction) != null && nn.getL(lExitProcessInstruction).eBoo() == true){
					done = true;
				}
				updateHeaderStuff(headerStuff,nn);
				// Every loop-labelled child is removed so that the next iteration sees only its
				// own loop element.
				while (nn.getL(lname)!= null){
					nn.delL(lname);
				}
			}else nn.insTail(n);
		}
		nc.release();
		inbound = refreshInbound(headerStuff,inbound,name);
		return done;
	}
	protected Nug refreshInbound(Nug changedHeader,Nug origI,String name){
		NugCur nc = NugCur.getInst(origI);
		Nug nxt = null;
		while ((nxt = nc.getNext())!= null){
			if (nxt.eSLabel().equals(name)){
				changedHeader.insTail(nxt);
			}
		}
		nc.release();
		return changedHeader;
	}
	/**
	 * Uses a case-sensitive match, unlike most label checks here.
	 */
	protected void saveOffHeaderStruff(Nug inbound,String name,Nug headerStuff){
		NugCur nc = new NugCur(inbound);
		Nug next;
		while ((next = nc.getNext()) != null){
			if (next.eSLabel().equals(name) == false){
				headerStuff.insTail(next);
			}
		}
	}
	protected void updateHeaderStuff(Nug currentHeader,Nug newHeader){
		updateInbound(newHeader,currentHeader);
	}	
	/**
	 * When getDeleteProcess() is set, result entries with that label whose values are absent from
	 * inbound are passed to addDeleteToInbound. In this class that method returns null, so nothing
	 * is added.
	 */
	public void doInboundSql(Nug inbound, Nug currentCondition,String name,Nug result){
		NugCur nc = NugCur.getInst(inbound);
		nc.clear();
		Nug n = null;
		while ((n = nc.getNext()) != null){
			if ( n.eLabel() == Lug.Really(name)){
				processCondition(currentCondition,false, n);
			}
		}
		nc.release();
		if (getDeleteProcess() != null){
			NugCur nnc = NugCur.getInst(result);
			Nug rn = null;
			while ((rn = nnc.getNext()) != null){
				if ( rn.eLabel().eS().equalsIgnoreCase(getDeleteProcess())){
					String value = rn.eS();
					if (isInbound(value,nc,name) == false){
						Nug temp = addDeleteToInbound(nc,value,rn,name);
						if (temp != null)
							inbound.insTail(temp);
					}
				}
			}
			nnc.release();	
		}
	}
	public Nug addDeleteToInbound(NugCur nc, String value,Nug element,String name){
		return null;
	}
	public boolean isInbound(String value,NugCur nc,String name){
		nc.clear();
		Nug n = null;
		while ((n = nc.getNext())!= null){
			if (n.eLabel() == Lug.Really(name)){
				Nug nv = n.getL(Lug.Really(getDeleteProcess()));
				if (nv != null && nv.eS().equalsIgnoreCase(value)){
					return true;
				}
			}
		}
		return false;
	}
	public String log(Nug msg){
		FormatTranslator ft = new FormatTranslator();
		String s = ft.toEntireXString(msg,true);
		ft = null;
		return s;
	}
	public void processSnapiInstruction(Nug currentCondition,Nug inbound){
		Nug retme = new Nug("",lEnvelope);
		Nug myoutbound = getOutbound();
		if (is_ws)
			System.out.println("ProcessSnapiInstruction:ToLx" + log(inbound));		
		Log.addLog(302,"Lxmessagetosnapi",null,inbound,"ExpresssionEvaluator:toLx");
		boolean checkme = true;
		int t = 0;
		// Routes at most twice and retries only on a webtop:socketError reply. The inbound is
		// cloned so that each attempt is built from the unaltered message.
		while (checkme && t < 2){
			handler.routeMsg((Nug)inbound.clone(),currentCondition,retme);
			checkme = socketError(retme);
			t++;
		}
		Log.addLog(302,"Lx returned message",retme,outbound,"ExpresssionEvaluator");
		// An empty outbound is replaced by the reply. Otherwise an error reply's MessageDetails is
		// appended, or an existing MessageDetails gets a reset=true flag at its head.
		if (outbound != null && outbound.getHead() == null){
			outbound = retme;
		}else if (retme != null && this.isError(retme)){
			outbound.insTail(retme.getL(lMessageDetails));
		}else if (outbound.getL(lMessageDetails) != null){
			outbound.insHead(new Nug(true,lreset));
		}
		if (is_ws)
			System.out.println("ProcessSnapiInstruction:returned msg" + log(retme));			
		// myoutbound is the outbound captured before routing. If it was a MessageDetails carrying
		// an Error, it is kept on the new outbound.
		if (myoutbound != null && myoutbound.eLabel() == lMessageDetails){
			Nug err = myoutbound.getL(lError);
			if (err != null){
				outbound.insTail(myoutbound);
			}	
		}
	}
	/**
	 * True only for an Error text of "webtop:socketError", ignoring case.
	 */
	public boolean socketError(Nug retme){
		if (retme.getL(lMessageDetails) != null && 
			retme.getL(lMessageDetails).getL(lError) != null &&
			retme.getL(lMessageDetails).getL(lError).eS().equalsIgnoreCase("webtop:socketError") == true){
			return true;
		}
		return false;
	}
	   /**
	    * Operators and parentheses become separate tokens, so "a+b" gives "a", "+", "b", and
	    * *BLANK becomes BLANK. When '@' comes before '=', operators after the '@' stay inside the
	    * operand.
	    */
	   private void setArithmeticList(Vector expV, String exp){
		 String s;
		 char c;
		 boolean isop;
		 StringBuffer buffer = new StringBuffer();
		 int att = exp.indexOf('@');
		 int eq = exp.indexOf('=');
		 for(int i=0;i<exp.length();i++){
		   c=exp.charAt(i);
		   isop = isOperator(c);
		   if (att != -1 && eq != -1){
		   	if (att < eq){
		   		if (isop && i > att){
		   			isop = false;
		   		}
		   	}
		   }	
		   if(isop || c == '(' || c == ')'){
			 if(buffer.length() > 0){
			   s = buffer.toString();
			   if (s.equalsIgnoreCase("*BLANK")){
			   	 s = "BLANK";
			   }
			   expV.add(s);
			   buffer.delete(0,buffer.length());
			   expV.add(String.valueOf(c));
			 }else{
			  expV.add(String.valueOf(c));
			 }
		   }else{
			  buffer.append(c);
		   }
		 }
		 if(buffer.length() > 0){
		  expV.add(buffer.toString());
		  buffer.delete(0,buffer.length());
		 }
	   }	
	   /**
	    * A space between two non-operator characters stays inside the operand, so "A B" remains
	    * one token.
	    */
	   private void setList(Vector expV, String exp){
		 String s;
		 char c;
		 boolean blksep;
		 StringBuffer buffer = new StringBuffer();
		 for(int i=0;i<exp.length();i++){
		   c=exp.charAt(i);
		   blksep = false;
		   if (c == ' ' && !isOpChar (exp.charAt(i-1)) && !isOpChar (exp.charAt(i+1))){
		   	 blksep = true; 
		   }
		   if(isOpChar (c) && !blksep){
			 if(buffer.length() > 0){
			   s = buffer.toString();
			   if (s.equalsIgnoreCase("*BLANK")){
			   	 s = "BLANK";
			   }
			   expV.add(s);
			   buffer.delete(0,buffer.length());
			   expV.add(String.valueOf(c));
			 }else{
			  expV.add(String.valueOf(c));
			 }
		   }else{
			  buffer.append(c);
		   }		 
		 }
		 if(buffer.length() > 0){
		  expV.add(buffer.toString());
		  buffer.delete(0,buffer.length());
		 }
	   }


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
/**
 * Tokenises an expression into a stack and evaluates it as boolean, arithmetic, concat or
 * substring; the expression and both stacks are instance state, so one instance handles one
 * expression at a time.
 */
	
	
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
			if(itm.charAt(0)=='-' && itm.length()>1 && itm.charAt(1)!=')')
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

    /**
     * Evaluates the joined tokens strictly left to right with no precedence between && and ||. For
     * example, ( true || false && false ) gives (true||false)=true, then true&&false=false. Only
     * the first character of each token is tested, so every token must be non-empty.
     */
    private boolean calculateResult(Vector expResult)
    {
        final char OP = '(';
        final char CP = ')';
        final char AND = '&';
        final char OR = '|';
        final char T = 't';
        final char F = 'f';
        final char G = '0';
        int op = 0;
        int cp = 0;
        String opr = null;
        String val = null;
        String itm = null;
        String nxt = null;
        boolean b1 = false;
        boolean group = false;
        Nug valN = null;
        int num = expResult.size();
        Nug grpN = new Nug("",lvalue);                  
        int cnt = getOPCount(expResult);
        StringBuffer buf = new StringBuffer();

        for (int k=0; k < num; k++)
        {
            buf.append((String)expResult.get(k));
        }
        Log.addLog(305, buf.toString(),"ExpressionEvaluator:calculateResult");
        //an expression containing null values evaluates to false
        if(buf.toString().indexOf("null")!=-1)return false;
        for (int i=0; i < num; i++)
        {
            itm = (String)expResult.get(i);
            if (i+1 < num)
                nxt = (String)expResult.get(i+1);
            char first = itm.charAt(0);

            if (first == OP)
            {
                op++;
            }
            else if (first == CP)
            {
                cp++;
                
                // A group is copied into grpN only once every "(" in the expression has been seen
                // (op equals the total from getOPCount). valN is then reset so the next group
                // starts a fresh value.
                if ((group) && (grpN.getHead() != null) && (op == cnt) && (valN != null))
                {
                    if (op != cnt)
                    {
                        Nug x = new Nug(opr,lvalue);
                        valN.insTail(x);
                    }
                    Nug y = (Nug)valN.clone();
                    grpN.insTail(y);
                    valN = null;
                    group = false;
                }
            
                // An inner group is marked closed when one ")" is directly followed by another.
                if (nxt.charAt(0) == CP)
                    group = true;
            }
            else if (first == OR || first == AND)
            {
                opr = itm;
                // The operator that follows a closed group is stored as a child of that group's
                // value. getGroupValue uses it to join this group to the next one.
                if ((group) && (valN != null))
                {
                    Nug x = new Nug(opr,lvalue);
                    valN.insTail(x);
                    Nug y = (Nug)valN.clone();
                    grpN.insTail(y);
                    valN = null;
                    group = false;
                }
            }
            else if (valN == null && (first == T || first == F))
            {
                if ((first == T))
                    valN = new Nug(true,lvalue);
                else
                    valN = new Nug(false,lvalue);
            }
            else if ((opr != null) && (op != cp) && (first == T || first == F))
            {
                b1 = false;

                if (opr.charAt(0) == AND)
                {
                    if (first == T)
                        b1 = true;
                    
                    valN.aBoo(valN.eBoo() && b1);
                }
                else if (opr.charAt(0) == OR)
                {
                    if (first == T)
                        b1 = true;
                    valN.aBoo(valN.eBoo() || b1);  
                }
            }
        }
        
        // When any group was collected, only grpN decides the result, and a pending valN that
        // never reached grpN is ignored.
        if (grpN.getHead() != null)
        {
            boolean b = getGroupValue(grpN);
            grpN.delAll();
            grpN = null;
            Log.addLog(305, String.valueOf(b), null, grpN,"ExpressionEvaluator:calculateResult");
            return b;
        }
        else
        {
            // An expression with no true or false token evaluates to false.
            if (valN == null)
            {
                return false;
            }
               
            Log.addLog(305, buf.toString(), null, valN,"ExpressionEvaluator:calculateResult");
            return valN.eBoo();
        }
    }

    /**
     * Calculates the grouped value.
     */
    private boolean getGroupValue(Nug grpN)
    {
        NugCur nc = NugCur.getInst(grpN);
        Nug nxt = null;
        Nug nval = null;
        Nug op = null;

        while((nxt = nc.getNext()) != null)
        {
            boolean b = nxt.eBoo();
           
            if ((nval == null) && (nxt.getHead() != null))
            {
                nval = new Nug(b,lvalue);
                op = nxt.getHead();
            }
            else if (op != null)
            {
                if (op.eS().equals("&&"))
                    nval.aBoo(nval.eBoo() && b);
                else
                    nval.aBoo(nval.eBoo() || b);

                op = nxt.getHead();
            }
        }
        nc.release();
        
        return nval.eBoo();
    }

    /**
     * Get pointer to beginning of boolean
     * expression based on nested group count.
     */
    private int getBValue(int pos, Vector expResult)
    {
        int i = 0;
        int k = 0;
        String s = null;

        for (i=0; i < expResult.size() && k != pos; i++)
        {
            s = (String)expResult.get(i);
            
            if (s != null)
            {
                if (s.equalsIgnoreCase("("))
                    k++;
            }
        }
        
        return i;
    }
    
    /**
     * Returns number of operators to group booleans.
     */
    private int getOPCount(Vector expResult)
    {
        int k = 0;
        String s = null;

        for (int i=0; i < expResult.size(); i++)
        {
            s = (String)expResult.get(i);
            
            if (s != null)
            {
                if (s.equalsIgnoreCase("("))
                    k++;
            }
        }

        return k;
    }
    
    /**
     * Checks whether object is either 'variable'
     * or a 'dataname' reference.
     */
    public boolean isVariable(String obj)
    {
        if (obj.charAt(0) == ':')
            return true;
        else
            return false;
    }

    /**
     * Checks whether object is a pre-defined class.
     */
    private boolean isClass(String obj)
    {
        boolean isclass = false;

        for (int i=0; i < classes.length; i++)
        {
            if (obj.equalsIgnoreCase(classes[i]))
                isclass = true;
        }

        return(isclass);
    }

    /**
     * Checks whether object is a comparison or logical operator
     */
    public boolean isOperator(String obj)
    {
        boolean op = false;

        for (int i=0; i < operators.length; i++)
        {
            if (obj != null && obj.equalsIgnoreCase(operators[i]))
                op = true;
        }

        return op;
    }

  /**
     * Checks whether object is an arithmetic symbol
     */
    public boolean isOperation(String obj)
    {
        boolean op = false;

        for (int i=0; i < operation.length; i++)
        {
            if (obj != null && obj.equalsIgnoreCase(operation[i]))
                op = true;
        }

        return op;
    }

    /**
     * Handles the three-part form name,start,end. The name is taken after the first '_' if there
     * is one, otherwise after the first ':', otherwise whole. For example, ":var_Code" gives
     * "Code". The numbers are parsed untrimmed, so a space after a comma throws
     * NumberFormatException. With value "ABCDEF", 0,4 gives "ABCD", and 2,0 (stop not above 0)
     * gives "CDEF". The resolved value must be non-null and at least stop characters long.
     */
    private String getValueFromMsg(boolean isconcat, boolean issubstring, String obj, Nug result, Nug inbound)
    {
        StringTokenizer st = new StringTokenizer(obj, ",");
        String value  = null;
        int k = -1;

        if (st.countTokens() == 3 && issubstring)
        {
            String s1 = st.nextToken();
            //get first colon or any other name thats accepted as a variable
            k = s1.indexOf(':');
            //if it's a word like substring(Env_Lables,0,4), check for an underscore
            if (s1.indexOf('_') != -1)
            {
                k = s1.indexOf('_');
            }
            String start = st.nextToken();
            String end = st.nextToken();
            value = getValueFromMsg(s1.substring(k+1),result,inbound);
            int istart = Integer.valueOf(start).intValue();
            int stop = Integer.valueOf(end).intValue();
            if (stop > 0)
            {
                return(value.substring(istart,stop));
            }
            else
            {
                return(value.substring(istart));
            }
        }
        if (isconcat)
        {
            value = getValueFromMsg(obj,result,inbound);
            return value;
        }
        return null;
    }

    /**
     *  Returns value of an expression.
     */
    private String getValueFromMsg(String object, Nug result, Nug inbound, Nug outbound)
    {
       
        String lco = null;

        if(object != null){
            lco = object.toLowerCase();

            if(lco.startsWith("lxglobal.")){
                String gs = LXGlobalElements.getElement(object);

                if(gs != null)
                    return gs;
            }
           
        }

        if (object != null)
        {
            Nug ne = bld.getNonExisting();

            if (ne!= null)
            {
                NugCur nc = NugCur.getInst(ne);
                boolean found = false;
                Nug n = null;

                while (!found && (n=nc.getNext())!= null)
                {
                    if (n.eSLabel().equalsIgnoreCase(object))
                        found = true;
                }
                
                if (nc != null)
                    nc.release();

                // n is non-null here only when the loop stopped on a match, because an exhausted
                // cursor leaves n null.
                if (n != null)
                {
                    return n.eS();
                }
            }
        }

        Nug type = inbound.getIA(lTYPE);
        Nug inbN = null;

        //Mapping for outbound grouped bom messages
        if (type != null && type.eS().equalsIgnoreCase("Outbound")&& inbound.getL(lCRITERIA) != null)
            inbN = inbound.getL(lCRITERIA).getL(lEQUAL);
        
        Nug values = getValueFromResult(object,result);
        
        if (values != null && values.getHead()!= null)
            return values.getHead().eS();
        
        if (bpcsdoc != null)
            values =  getValueFromResult(object,bpcsdoc);
        
        if (values != null && values.getHead()!= null)
            return values.getHead().eS();

        if (object.startsWith(":db_") && result!= null)
       {
            values = getValueFromResult(object,result);
            
            if (values != null && values.getHead()!= null)
                return values.getHead().eS();
        }
        
        // Only the first '_' is used, so ":var_a_b" becomes "a_b", and ":x" becomes "x".
        if (object.startsWith(":var_"))
            object = object.substring(object.indexOf("_")+1);
        else if (object.startsWith(":"))
            object = object.substring(1);

        // A plain name without a dot is checked for presence on inbound. Its value is then read
        // from the Criteria/Equal node when an Outbound message supplied one.
        if ((object.indexOf('.') == -1) && (inbound.getL(Lug.Really(object)) != null))
        {
            String iv = null;
            
            if (inbN != null)
                iv = inbN.getL(Lug.Really(object)).eS();
            else
                iv = inbound.getL(Lug.Really(object)).eS();
                
            return(iv);
        }
        
        
       Nug n = null;    
        if(outbound != null)
         n = fetchFromMsg(object,outbound);
        
        //try to fetch the element from the Outbound itself before going
        //to the 'GetNext' child
        if (n==null && outbound!= null && (outbound.eLabel() == lEnvelope) && (outbound.getL(lBpcsDoc) != null)
            && outbound.getL(lBpcsDoc).eS().equals("GetNext"))
        {
            NugCur nc = NugCur.getInst(outbound.getL(lBpcsDoc));
        
            if (nc != null)
            {
                if (nc.getHead() != null)
                {                                
                    n = fetchFromMsg(object,nc.getHead());
                        
                    if (n !=null)
                        return n.eS();
                }
                 nc.release();

             }
        }

        if (n==null)
        {
            if (inbN != null)
                n = fetchFromMsg(object,inbN);
            else
                n = fetchFromMsg(object,inbound);
        }
        if (n!= null)
            return n.eS();
        else
            return object; //return the object to be searched 
    }
    
    /**
     * Walks a dot path such as "Order.Line@id=5.Qty", one segment per level. A segment that finds
     * nothing leaves msg unchanged, so the next segment is searched at the same level. An
     * attribute value cannot contain '.', because the tokenizer would split it.
     */
    protected Nug fetchFromMsg(String object, Nug msg)
    {
        Nug n = null;

        if (object != null)
        {
            StringTokenizer st = new StringTokenizer(object,".");

            String att = null;
            while (st.hasMoreElements())
            {
                att = null;
                String el = st.nextToken();
                int in = el.indexOf('@');

                if (in  > -1)
                {
                    att = el.substring(in+1);
                    el = el.substring(0,in);
                }

                n = fetchElement(msg, el, att);
                
                if(n !=null)
                {
                    msg = n;

                   // A bare "@name" with no '=' returns the attribute node rather than the
                   // element. msg still moves to the element for any later segment.
                   if (in > -1 && att != null && att.indexOf('=') == -1)
                        n = n.getIA(Lug.Really(att));
               }
            }
        }
        else
        {
            Log.addLog(333, "Value not defined", "ExpressionEvaluator:FetchFromBMsg");
        }

        return n;
    }

    /**
     * value from message.
     */
    protected Nug fetchValueFromMsg(String object, Nug msg)
    {

        StringTokenizer st = new StringTokenizer(object, ".");

        Nug n = null;
        Nug parent = null;
        String parentObj = null;
        String att = null;
        int count = 0;

        int i = object.indexOf('.');
        if(i != -1)
        {
            parentObj = object.substring(0,i);
        }

        while (count <= 1 && st.hasMoreElements()) {
            String el = st.nextToken();

            int in = el.indexOf('@');
            att = null;
            if (in > -1) {
                att = el.substring(in + 1);
                el = el.substring(0, in);
            }
            n = fetchElement(msg, el, att);

            if (n != null)
            {
                if(parentObj !=null && !parentObj.equals(el))
                {
                    //check number of children
                    count = getNumberOfChildren(n);
                }

                if(count > 0)
                {
                  parent = n;
                }

                msg = n;
            }

            if (count > 1)
            {
                String child = st.nextToken();
                int tks = object.indexOf(child);
                String path = object.substring(tks);
                tks = path.indexOf(".");

                if(tks != -1)
                  path = path.substring(tks+1);

                // go look for the child
                n = findChild(parent,child,path);
            }

        }

        Log.addLog(326, n, "ExpressionEvaluator:fetchValueFromMsg");
        return n;

    }

    protected int getNumberOfChildren(Nug parent)
    {
        int cnt  = 0;
        NugCur nc = NugCur.getInst(parent);
        Nug nxt;

        while((nxt = nc.getNext())!=null)
            cnt = cnt + 1;

        nc.release();

        return cnt;
    }

    /**
     * Children match by label identity with the part before '@'. When an attribute is given, the
     * child must also pass foundMatch. Otherwise the search recurses along path one segment at a
     * time.
     */
    public Nug findChild(Nug parent, String chld, String path)
    {
        NugCur nc = NugCur.getInst(parent);
        int isA = chld.indexOf('@');
        Nug cn;

        if(isA != -1)
            cn = Lug.Really(chld.substring(0,isA));
        else
            cn = Lug.really(chld);

        Nug att = getAttribute(chld);
        Nug n = null;
        Nug nxt;
        boolean found = false;


        while ((found == false) && (nxt=nc.getNext())!= null)
        {
            //we got our first match
            if ((nxt.eLabel() == cn))
            {
               if(att != null)
                {
            	  if(foundMatch(att,nxt))
            	  {
                     n = nxt;
                     found = true;
            	  }
                    continue;
                  }

               if(found == false && path != null)
               {
                   int nextNode = path.indexOf('.');

                   if(nextNode != -1)
                   {
                       // A dot inside a quoted attribute value does not end the segment.
                       // getNextChild and getNextPath split after the closing quote instead.
                       if(isValidNode(nextNode,path))
                       {
                       // if we got a dot and it is in the correct spot
                       chld = path.substring(0,nextNode);
                       path = path.substring(nextNode + 1);
                       }
                       else
                       {
                          chld =  getNextChild(path,nextNode);
                          path = getNextPath(path, nextNode);
                       }

                       n = findChild(nxt,chld,path);
                    }
                    else
                    {
                      if(nxt.eSLabel().equals(chld) && chld.equals(path))
                          n = nxt;
                    }

                continue;
                }

                if(path == null)
                {
                    // look for the next node
                    int nextNode = chld.indexOf('.');
                    chld =  getNextChild(chld, nextNode);
                    att = getAttribute(chld);

                    Nug ccn;

                    if(att != null)
                        ccn = Lug.Really(chld.substring(0,chld.indexOf('@')));
                    else
                        ccn = Lug.Really(chld);

                    Nug c = nxt.getL(ccn);

                    if(c != null)
                    {
                        if(foundMatch(att,c))
                        {
                          n = c;
                          found = true;
                          continue;
                        }
                        else
                           att =  null;
                    }

                 }
           }
         }
       nc.release();

       return n;
    }

    /**
     * Verify that the message has the desired attribute value.
     */

    private boolean foundMatch(Nug att, Nug msg)
    {
        NugCur nc = NugCur.getInst(msg.getInstaTellMe());
        Nug nxt;

        boolean found = false;

        while(found == false && (nxt = nc.getNext())!=null)
        {
            if(nxt.eLabel() == att.eLabel() && nxt.eS().equals(att.eS()))
                found = true;
        }

        nc.release();

        return found;
    }

    /*
     checks that if there is an attribute that there is correct syntax
     */
     private boolean isValidNode(int i, String path)
            {
              int k = path.indexOf('@');
              int t = path.indexOf('=');
              int j = path.indexOf("'");
              if( k != -1 && i != -1 && k < i)
                  if(t != -1 && j != -1 )
                   if(j == t+1)
                    {
                       int y = 0;
                       boolean done = false;

                       for(y=j+1; done == false && y < path.length(); y++)
                          if(path.charAt(y) == '\'')
                          done=true;

                          if(i < y)
                              return false;
                    }

              return true;

            }

     /**
      * Returns the text up to the closing quote with every quote removed. For example,
      * "Line@id='a.b'.Qty" gives "Line@id=a.b". A matching closing quote must exist, or charAt
      * runs past the end.
      */
     private String getNextChild(String path, int i)
     {
     int k = path.indexOf('@');
     int t = path.indexOf('=');
     int j = path.indexOf("'");
     String s = path;

     if( k != -1)
        if(t != -1 && j != -1 )
         {
            j = j + 1 ;

            while(path.charAt(j) != '\'')
               j++;

            if(j > i)
            {
               s = path.substring(0,j);

               StringBuffer v = new StringBuffer();

               for(int y = 0; y< s.length(); y++)
               {
                   if(s.charAt(y) != '\'')
                      v.append(s.charAt(y));
               }

               return v.toString();
            }
      }



       return path;
     }

     private String getNextPath(String path, int i)
             {
             int k = path.indexOf('@');
             int t = path.indexOf('=');
             int j = path.indexOf("'");
             String s = path;

             if( k != -1)
                if(t != -1 && j != -1 )
                 {
                    j = j + 1 ;

                    while(path.charAt(j) != '\'')
                       j++;

                    if(j > i)
                    {
                    	j = j + 1 ;
                    	
                    	// A path that ends at the closing quote has no remainder, so null is
                    	// returned.
                    	if(path.length() == j)
                    		return null;
                    	
                        s = path.substring(j);

                        return s;
                    }
              }


               return path;
             }


     /**
      * "Line@id=5" gives an attribute named id with value "5", and "Line@id" gives value "". Any
      * quotes stay in the value, and foundMatch compares them as written.
      */
     public Nug getAttribute(String path)
    {
        int k = path.indexOf('@');

        if(k != -1)
        {
              int j = path.indexOf("=");
              String name;
              String val;

              if(j != -1)
              {
                 name =  path.substring(k + 1, j);
                 val = path.substring(j + 1);
              }
              else
              {
                 name = path.substring(k + 1);
                 val = "";
              }

              Nug n = Lug.Really(name);
              return new Nug(val, n);
         }
        else
           return null;
    }

  /**
   * Unlike the four-argument form, this returns null when nothing is found. When result holds a
   * value, a message element with the same name is preferred over it.
   */
  private String getValueFromMsg(String object, Nug result, Nug inbound)
        {
            String lco = null;

            if(object != null){
                lco = object.toLowerCase();

                if(lco.startsWith("lxglobal.")){
                    String gs = LXGlobalElements.getElement(object);

                    if(gs != null)
                        return gs;
                }

            }

            Nug inbN = null;


            if (inbound.getIA(lTYPE)!= null && inbound.getIA(lTYPE).eS().equalsIgnoreCase("Outbound")&& inbound.getL(lCRITERIA) != null)
                inbN = inbound.getL(lCRITERIA).getL(lEQUAL);
            
            Nug values =  getValueFromResult(object,result);
            
            if (values != null && values.getHead()!= null)
            {
                if (object != null)
                    if (object.startsWith(":"))
                        object = object.substring(1);
                
              Nug n = null;
              if (inbN !=null)
                n = fetchFromMsg(object,inbN);
              else
                n = fetchFromMsg(object,inbound);
                
              if(n != null)
                return n.eS();
              else
                return values.getHead().eS();
            }
            else
            {
                values =  getValueFromResult(object,bpcsdoc);

                if (values != null && values.getHead()!= null)
                    return values.getHead().eS();

                if (object != null)
                {
                    if(object.startsWith(":var_")){
                        object = object.substring(object.indexOf("_")+1);
                    }
                    else if (object.startsWith(":"))
                        object = object.substring(1);
                }
                
                Nug n = null;

                if (inbN!=null)
                    n=fetchFromMsg(object,inbN);
                else
                    n=fetchFromMsg(object,inbound);
                
                if (n!=null)
                     return n.eS();
                else
                    return null;
            }       
        }
    /**
     * Uses the name after the first '_', so ":db_QTY" looks up "QTY". Every top-level entry is
     * scanned, so the last match wins, and "" is returned when none matches.
     */
    private String getValueFromBpcsDoc(String object)
    {   
        NugCur nc = NugCur.getInst(bpcsdoc);
        Nug n = null;
        String s = object.substring(object.indexOf('_')+1);
        Nug l = Lug.Really(s.trim());
        String value ="";

        while ((n=nc.getNext())!=null)
        {
            if (n.getL(l)!= null)
            {
                value = n.getL(l).eS();
            }
            else if (n.eSLabel().equalsIgnoreCase(s.trim()))
            {
                value = n.eS();
            }
            else if (n.getHead()!= null && n.getHead().getL(l)!= null)
            {
                value = n.getHead().getL(l).eS();                
            }
        }

        nc.release();
        return value;
    }

    private String getValueFromNug(String object, Nug na)
    {
        String s = object.substring(object.indexOf('_')+1);
        Nug l = Lug.Really(s);
        String value = null;

        if (na.eLabel().eS().equalsIgnoreCase(s))
            return na.eS();

        Nug x = getFieldValues(l,na);

        if (x!= null && x.getHead()==null)
            value = x.eS();
        else
            value = x.getHead().eS();

        return value;
    }

    /**
     * For an Outbound message, the Criteria/Equal node must exist, because it is read without a
     * null check. A path that is not found gives a single space, not null or "".
     */
    public String getValueFromBpcsDocMsg(String object, Nug result, Nug inbound)
    {
        if (inbound.getIA(lTYPE)!= null  && inbound.getIA(lTYPE).eS().equalsIgnoreCase("Outbound"))
          inbound = inbound.getL(lCRITERIA).getL(lEQUAL);

        if(object.startsWith(":db_"))
        {
            String s = getValueFromNug(object,result);
            
            if (s==null)
                return getValueFromBpcsDoc(object);
            else
                return s;
        }
        else
        {
            if(object.startsWith(":var_")){
                object = object.substring(object.indexOf("_")+1);
            }
            
            Nug n = null;            
            n = fetchFromMsg(object,inbound);
                
            if(n != null)
            {
                return n.eS();
            }
            else
                return " ";
        }
    }
    
    /**
     * With an attribute filter, an element whose label matches but whose attribute is missing or
     * differs is skipped and never falls through to a plain label match. Labels and attribute
     * values are compared ignoring case. The result is null when nothing matches.
     */
    protected Nug fetchElement(Nug inbound, String element, String att)
    {
        Nug n = null;
        Nug x = null;
        NugCur nc = NugCur.getInst(inbound);
        boolean found = false;

        nc.clear();
        int k = -1;
        String attV = null;

        int t = element.indexOf('@');

        if (t != -1)
            element = element.substring(0,t);

        if (att!= null)
            k = att.indexOf('=');

        if (k > 0)
        {
           attV  = att.substring(k+1);
           att  = att.substring(0, k);
        }

        while (!found && (n=nc.getNext()) != null)
        {
            if (att != null && n.eSLabel().equalsIgnoreCase(element))
            {
               Nug s = n.getIA(Lug.Really(att));

               if(s != null && k > -1 && s.eS().equalsIgnoreCase(attV))
                 found = true;
                else if(s != null && k == -1)
                   found = true;

                continue;
            }

            if (n.eSLabel().equalsIgnoreCase(element.trim()))
                found = true;
        }

        nc.release();

        return n;
    }

    /**
     * Returns the first direct child whose label matches ignoring case, or null.
     */
    protected Nug fetchOutboundElement(Nug outbound, String element)
    {
        NugCur nc = NugCur.getInst(outbound);
        Nug n = null;

        nc.clear();

        while ((n = nc.getNext()) != null && !n.eLabel().eS().equalsIgnoreCase(element));

        nc.release();
        return n;
    }
/**
 * This class contains the methods to evaluate an expression. It also handles
 * the substitution of a variable with its corresponding value.
 */

  /**
   * This returns the Values of a field, as a queue of values.
   * 
   * @param fldname
   *          Name of field who's content is to be fetched.
   * @param resultSet
   *          The result as a nugget chain.
   * @return The field values as a queue of values.
   * 
   */

  public Nug getFieldValues(Nug fldname, Nug resultSet) {
    if (resultSet == null) {
      return null;
    }

    NugCur nc = NugCur.getInst(resultSet);
    Nug ne = null;
    Nug value = new Nug("", lvalue);
    Nug temp = new Nug("", lvalue);
    int i = fldname.eS().indexOf('.');
    String col = fldname.eS();
    Nug dbName = Lug.Really(col);
    if (i > -1) {
      col = col.substring(0, i);
      dbName = Lug.Really(fldname.eS().substring(i + 1));
    }
    Nug n = Lug.Really(col);
    while ((ne = nc.getNext()) != null) {
      if (ne.eLabel() == lBpcsDoc) {
        if (ne.getL(dbName) != null) {
          Nug v = new Nug(ne.getL(dbName).eS(), dbName);
          value.insTail(v);
          continue;
        }
        NugCur nnn = NugCur.getInst(ne);
        Nug p, v;
        while ((p = nnn.getNext()) != null) {
          if (p != null && p.eLabel().eS().equalsIgnoreCase(col) && p.getL(dbName) != null) {
            v = new Nug(p.getL(dbName).eS(), dbName);
            value.insTail(v);
            continue;
          }
          if (p.eLabel() == n && p.getL(dbName) != null) {
            v = new Nug(p.getL(dbName).eS(), dbName);
            value.insTail(v);
            continue;
          }
          if (p.getL(dbName) != null && i == -1) {
            v = new Nug(p.getL(dbName).eS(), dbName);
            value.insTail(v);
          }
        }
        nnn.release();
        continue;
      }

      if (ne != null && dbName != null && ne.eLabel().eS().equalsIgnoreCase(dbName.eS())) {
        Nug v = new Nug(ne.eS(), dbName);
        value.insTail(v);
        continue;
      }

      if (ne != null && ne.getHead() != null && ne.getL(lBpcsDoc) != null) {
        Nug nnn = ne.getL(lBpcsDoc);
        if (nnn.getL(dbName) != null) {
          Nug v = new Nug(nnn.getL(dbName).eS(), dbName);
          value.insTail(v);
          continue;
        }
        getBpcsDoc(ne, dbName, col, value);
        continue;
      }
      Nug v = ne.getL(dbName);
      if (v != null && ne.eLabel() == n && ne.getL(dbName) != null && n != null) {
        value.insTail(v);
        continue;
      }
      if (v != null && n != null && i != -1) {

        if (ne.eLabel() != n) {
          temp.insTail(v);
          continue;
        }
        value.insTail(v);
        continue;
      }
      if (v != null && n != null) {
        value.insTail(v);
      }
    }

    nc.release();
    if (value != null && (value.getHead() != null || temp.getHead() == null)) {
      return value;
    } else {
      return temp;
    }
  }

  private void getBpcsDoc(Nug parentN, Nug dbName, String col, Nug value) {
    NugCur nnn = NugCur.getInst(parentN);
    Nug p, v = null, o = null, uc = null;
    Nug ucDbName = Lug.really(col.toUpperCase());
    while ((p = nnn.getNext()) != null) {
      o = p.getL(dbName);
      uc = p.getL(ucDbName);
      if (p != null && p.eLabel().eS().equalsIgnoreCase(col) && (o != null || uc != null)) {
        if (o != null) {
          v = new Nug(o.eS(), dbName);
        } else {
          v = new Nug(uc.eS(), ucDbName);
        }
        value.insTail(v);
        continue;
      }
      if (p.eLabel().eS().equalsIgnoreCase("BpcsDoc")) {
        NugCur nn = NugCur.getInst(p);
        Nug pp;
        while ((pp = nn.getNext()) != null) {
          o = pp.getL(dbName);
          uc = pp.getL(ucDbName);
          if (pp != null && pp.eLabel().eS().equalsIgnoreCase(col) && (o != null || uc != null)) {
            if (o != null) {
              v = new Nug(o.eS(), dbName);
            } else {
              v = new Nug(uc.eS(), ucDbName);
            }
            value.insTail(v);
            continue;
          }
          if (o != null || uc != null) {
            if (o != null) {
              v = new Nug(o.eS(), dbName);
            } else {
              v = new Nug(uc.eS(), ucDbName);
            }
            value.insTail(v);
          }
        }
        nn.release();
        continue;
      }
      if (p.eLabel().eS().equalsIgnoreCase(dbName.eS())) {
        value.insTail(p);
        continue;
      }
      if (o != null || uc != null) {
        if (o != null) {
          v = new Nug(o.eS(), dbName);
        } else {
          v = new Nug(uc.eS(), ucDbName);
        }
        value.insTail(v);
      }
    }
    nnn.release();
  }

  /**
   * This returns the values of the field named by the expression, looked up
   * in the given result and then in the temporary BpcsDoc.
   * 
   * @param object
   *          The expression naming the field.
   * @param bpcsdoc
   *          The result as a nugget chain.
   * @return The field values as a queue of values.
   * 
   */

  public Nug getValueFromResult(String object, Nug bpcsdoc) {
    if (object != null && object.trim().length() > 0) {
      int k = object.indexOf("_");
      int j = object.indexOf(":");
      String s = object;
      if (k >= 0) {
        s = object.substring(k + 1);
      } else {
        if (j > -1) {
          s = object.substring(j + 1);
        }
      }

      Nug n = Lug.Really(s);
      Nug values = null;
      if (bpcsdoc != null) {
        values = getFieldValues(n, bpcsdoc);
        if (values != null && values.getHead() != null) {
          return values;
        } else if (tempBpcsDoc != null) {
          values = getFieldValues(n, tempBpcsDoc);
          if (values != null && values.getHead() != null) {
            return values;
          }
        }
      }
    }
    return null;
  }

  /**
   * This is a mutator method. The result is stored in val.
   * 
   * @param val
   *          First operand in the expression; receives the result.
   * @param op
   *          Second operand in the expression.
   * @param operation
   *          The type of operation to be performed
   * 
   */
  public void calculateValue(Nug val, String op, String operation) {
    String op1 = val.eS();
    String ns = null;
    if (operation.equalsIgnoreCase("+")) {
      if (areDigits(op1, op)) {
        ns = String.valueOf(Integer.valueOf(op1).intValue() + Integer.valueOf(op).intValue());
        val.aS(ns);
      } else if (!isString(op) && !isString(op1) && ((op.indexOf('.') != -1) || op1.indexOf('.') != -1)) {
        BigDecimal bd = new BigDecimal(op);
        bd = bd.add(new BigDecimal(op1));
        val.aS(bd.toPlainString());
      } else if (op1.indexOf('.') != -1 && op.indexOf('.') == -1) {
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
        ns = String.valueOf(Integer.valueOf(op1).intValue() - Integer.valueOf(op).intValue());
        val.aS(ns);
      } else if (!isString(op) && !isString(op1) && ((op1.indexOf('.') > 0) || op.indexOf('.') > 0)) {
        BigDecimal bd = new BigDecimal(op1);
        bd = bd.subtract(new BigDecimal(op));
        val.aS(bd.toPlainString());
      }
    } else if (operation.equalsIgnoreCase("*")) {
      if (areDigits(op1, op)) {
        ns = String.valueOf(Integer.valueOf(op1).intValue() * Integer.valueOf(op).intValue());
        val.aS(ns);
      } else if (!isString(op) && !isString(op1) && ((op1.indexOf('.') > 0) || op.indexOf('.') > 0)) {
        BigDecimal bd = new BigDecimal(op);
        bd = bd.multiply(new BigDecimal(op1));
        val.aS(bd.toPlainString());
      }
    } else if (operation.equalsIgnoreCase("/")) {
      if (areDigits(op1, op)) {
        if (Integer.valueOf(op).intValue() > 0) {
          ns = String.valueOf(Integer.valueOf(op1).intValue() / Integer.valueOf(op).intValue());
          val.aS(ns);
        }
      } else if (!isString(op) && !isString(op1) && ((op1.indexOf('.') > 0) || op.indexOf('.') > 0)) {
        if (!isZero(op1) && !isZero(op)) {
          BigDecimal bd = new BigDecimal(op1);
          BigDecimal bd2 = new BigDecimal(op);
          int k = op1.indexOf('.');
          int j = op.indexOf('.');
          if (k != -1) {
            k = (op1.substring(k + 1)).length();
          }
          if (j != -1) {
            j = (op.substring(j + 1)).length();
          }
          if (k > j) {
            bd = bd.divide(bd2, k, BigDecimal.ROUND_HALF_UP);
          } else {
            bd = bd.divide(bd2, j, BigDecimal.ROUND_HALF_UP);
          }
          val.aS(bd.toPlainString());
        } else {
          val.aS("0");
        }
      }
    }
    Log.addLog(303, val, "ExpressionEvaluator:calculateValue: op1=" + op1 + ":op2=" + op);
  }

  public boolean isZero(String op) {
    boolean iszero = true;
    for (int i = 0; i < op.length(); i++) {
      if (op.charAt(i) != '0' && op.charAt(i) != '.') {
        iszero = false;
      }
    }
    return iszero;
  }

  /**
   * This is a mutator method.
   * 
   * @param op1
   *          First operand in the expression.
   * @param op2
   *          Second operand in the expression.
   * @param operation
   *          The type of operation to be performed
   * @return The calculated value.
   * 
   */

  public String calculateValue(String op1, String op2, String operation) {
    if (operation.equalsIgnoreCase("+")) {
      if (areDigits(op1, op2)) {
        return String.valueOf(Integer.valueOf(op1).intValue() + Integer.valueOf(op2).intValue());
      } else {
        return op1 + op2;
      }
    }
    if (operation.equalsIgnoreCase("-")) {
      if (areDigits(op1, op2)) {
        return String.valueOf(Integer.valueOf(op1).intValue() - Integer.valueOf(op2).intValue());
      } else if (isDecimal(op1) && isDecimal(op2)) {
        BigDecimal bd = new BigDecimal(op1);
        return bd.subtract(new BigDecimal(op2)).toString();
      }
    } else if (operation.equalsIgnoreCase("*")) {
      if (areDigits(op1, op2)) {
        return String.valueOf(Integer.valueOf(op1).intValue() * Integer.valueOf(op2).intValue());
      }
    } else if (operation.equalsIgnoreCase("/")) {
      if (areDigits(op1, op2) && Integer.valueOf(op2).intValue() > 0) {
        return String.valueOf(Integer.valueOf(op1).intValue() / Integer.valueOf(op2).intValue());
      }
    }
    return null;
  }

  public boolean isString(String op) {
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

  private boolean areDigits(String op1) {
    boolean dig = true;
    boolean isNeg = op1.charAt(0) == '-';
    int i = 0;
    if (isNeg) {
      i = 1;
    }
    for (; i < op1.length(); i++) {
      if (!Character.isDigit(op1.charAt(i))) {
        dig = false;
      }
    }
    return dig;
  }

  private boolean isDecimal(String op) {
    boolean isdec = (op.indexOf(".") != -1);
    int i = 0;
    if (op.charAt(0) == '-') {
      i++;
    }
    for (; i < op.length(); i++) {
      if (!Character.isDigit(op.charAt(i)) && op.charAt(i) != '.') {
        isdec = false;
        break;
      }
    }
    return isdec;
  }

  private boolean areDigits(String op1, String op2) {
    boolean dig = true;
    if (op1.length() == 0) {
      return false;
    }
    for (int i = 0; i < op1.length(); i++) {
      if (!Character.isDigit(op1.charAt(i))) {
        dig = false;
      }
    }
    if (op2.length() == 0) {
      return false;
    }
    if (dig) {
      for (int i = 0; i < op2.length(); i++) {
        if (!Character.isDigit(op2.charAt(i))) {
          dig = false;
        }
      }
    }
    return dig;
  }

  /**
   * This is a mutator method. It evaluates and returns the result of the
   * Boolean expressions of a If Current Element.
   * 
   * @param op1
   *          First operand in the expression.
   * @param op2
   *          Second operand in the expression.
   * @param operator
   *          Operator for the expression.
   * @return The boolean result of the expression.
   * 
   */

  public boolean calculateBooleanExp(String op1, String op2, String operator) {
    if (op1.trim().equalsIgnoreCase("BLANK")) {
      op1 = "";
    }
    if (op2.trim().equalsIgnoreCase("BLANK")) {
      op2 = "";
    }

    if (operator.equalsIgnoreCase("==")) {
      if (areDigits(op1, op2)) {
        if (op1.length() <= 10 && op2.length() <= 10) {
          if (Integer.valueOf(op1).intValue() == Integer.valueOf(op2).intValue()) {
            return true;
          }
        } else {
          BigDecimal bd = new BigDecimal(op1);
          BigDecimal bd2 = new BigDecimal(op2);
          if (bd.compareTo(bd2) == 0) {
            return true;
          }
        }
      } else if (!isString(op1) && !isString(op2) && ((op1.indexOf(".") != -1) || op2.indexOf(".") != -1)) {
        op1 = setZero(op1);
        op2 = setZero(op2);
        BigDecimal bd = new BigDecimal(op1);
        BigDecimal bd1 = new BigDecimal(op2);
        if (bd.compareTo(bd1) == 0) {
          return true;
        }
      } else {
        if (op1.trim().equalsIgnoreCase(op2.trim())) {
          if (op1.equalsIgnoreCase("true")) {
            return true;
          } else if (op1.equalsIgnoreCase("false")) {
            return true;
          } else {
            return true;
          }
        }
      }
    } else if (operator.equalsIgnoreCase(">=")) {
      if (areDigits(op1, op2)) {
        if (op1.length() <= 10 && op2.length() <= 10) {
          if (Integer.valueOf(op1).intValue() >= Integer.valueOf(op2).intValue()) {
            return true;
          }
        } else {
          BigDecimal bd = new BigDecimal(op1);
          BigDecimal bd2 = new BigDecimal(op2);
          if (bd.compareTo(bd2) != -1) {
            return true;
          }
        }

      } else if (!isString(op1) && !isString(op2) && ((op1.indexOf(".") != -1) || op2.indexOf(".") != -1)) {
        op1 = setZero(op1);
        op2 = setZero(op2);

        BigDecimal bd1 = new BigDecimal(op1);
        BigDecimal bd2 = new BigDecimal(op2);
        if (bd1.compareTo(bd2) >= 0) {
          return true;
        }
      }

    } else if (operator.equalsIgnoreCase(">")) {
      if (areDigits(op1, op2)) {
        if (op1.length() <= 10 && op2.length() <= 10) {

          if (Integer.valueOf(op1).intValue() > Integer.valueOf(op2).intValue()) {
            return true;
          }
        } else {
          BigDecimal bd = new BigDecimal(op1);
          BigDecimal bd2 = new BigDecimal(op2);
          if (bd.compareTo(bd2) == 1) {
            return true;
          }
        }
      } else if (!isString(op1) && !isString(op2) && ((op1.indexOf(".") != -1) || op2.indexOf(".") != -1)) {
        op1 = setZero(op1);
        op2 = setZero(op2);
        BigDecimal bd1 = new BigDecimal(op1);
        BigDecimal bd2 = new BigDecimal(op2);
        if (bd1.compareTo(bd2) == 1) {
          return true;
        }
      }
    } else if (operator.equalsIgnoreCase("<=")) {
      if (areDigits(op1, op2)) {
        if (Integer.valueOf(op1).intValue() <= Integer.valueOf(op2).intValue()) {
          return true;
        }
      } else if (!isString(op1) && !isString(op2) && ((op1.indexOf(".") != -1) || op2.indexOf(".") != -1)) {
        op1 = setZero(op1);
        op2 = setZero(op2);
        BigDecimal bd1 = new BigDecimal(op1);
        BigDecimal bd2 = new BigDecimal(op2);
        if (bd1.compareTo(bd2) <= 0) {
          return true;
        }
      }

    } else if (operator.equalsIgnoreCase("<")) {
      if (areDigits(op1, op2)) {
        if (Integer.valueOf(op1).intValue() < Integer.valueOf(op2).intValue()) {
          return true;
        }
      } else if (!isString(op1) && !isString(op2) && ((op1.indexOf(".") != -1) || op2.indexOf(".") != -1)) {
        op1 = setZero(op1);
        op2 = setZero(op2);
        BigDecimal bd1 = new BigDecimal(op1);
        BigDecimal bd2 = new BigDecimal(op2);
        if (bd1.compareTo(bd2) == -1) {
          return true;
        }
      }
    }

    else if (operator.equalsIgnoreCase("!=")) {
      if (areDigits(op1, op2)) {
        if (Integer.valueOf(op1).intValue() != Integer.valueOf(op2).intValue()) {
          return true;
        }
      } else if (!isString(op1) && !isString(op2) && ((op1.indexOf(".") != -1) || op2.indexOf(".") != -1)) {
        BigDecimal bd1 = new BigDecimal(op1);
        BigDecimal bd2 = new BigDecimal(op2);

        if (bd1.compareTo(bd2) != 0) {
          return true;
        }
      } else {
        if (!op1.trim().equalsIgnoreCase(op2.trim())) {
          return true;
        }
      }
    } else if (operator.equalsIgnoreCase("&&")) {
      if (op1.equalsIgnoreCase("TRUE") && op2.equalsIgnoreCase("TRUE")) {
        return true;
      } else if (op1.equalsIgnoreCase("FALSE") && op2.equalsIgnoreCase("FALSE")) {
        return false;
      } else if (op1.equalsIgnoreCase(op2)) {
        return true;
      }
    } else if (operator.equalsIgnoreCase("||")) {
      if (op1.equalsIgnoreCase("TRUE") && op2.equalsIgnoreCase("TRUE")) {
        return true;
      } else if (op1.equalsIgnoreCase("TRUE") && op2.equalsIgnoreCase("FALSE")) {
        return true;
      } else if (op1.equalsIgnoreCase("FALSE") && op2.equalsIgnoreCase("TRUE")) {
        return true;
      }
    }
    return false;
  }

  public String setZero(String val) {
    boolean iszero = true;
    int i, k = val.indexOf('.');
    if (k != -1) {
      i = k;
      while (iszero && i < val.length()) {
        if (val.charAt(i++) != '0') {
          iszero = false;
        }
      }

      if (iszero) {
        for (i = 0; iszero && i < k; i++) {
          if (val.charAt(i) != '0') {
            iszero = false;
          }
        }
      }
    }
    if (iszero) {
      return "0";
    } else {
      return val;
    }
  }

  /**
   * This confirms the failure.
   * 
   * @param currentCondition
   *          The Input nugget. It is not used here.
   * @param error
   *          The error message.
   * 
   */

  public void sendConfirm(Nug currentCondition, String error) {
    String s = "ESB ConditionalError Failed: " + error;
    handler.getMsgXCtrl().reportError(handler.retEnv, 300, s, null);
  }

  /**
   * The BOD Translation
   * 
   */

  public String getBodTranslation(String attvalue, LXBODTranslation bodTranslation, Nug cEl) {
    Nug transl = cEl.getIA(ltranslation);

    if (bodTranslation == null) {
      bodTranslation = new LXBODTranslation(handler.getMsgXCtrl().getSecStuff());
    }
    if (transl != null && transl.eS().equalsIgnoreCase("tenantid")) {
      return bodTranslation.getTenantID();
    } else {
      return bodTranslation.getBODToLXTranslation(attvalue, cEl.getNCColl(), noun);
    }
  }

  /**
   * The SOR Translation
   * 
   */
  public String getSorBodTranslation(String value, String ae, String loc, LXBODTranslation bodTranslation, Nug cEl) {
    if (bodTranslation == null) {
      bodTranslation = new LXBODTranslation(security);
    }
    return bodTranslation.getSorToLxValue(value, ae, loc, noun);
  }

  /**
   * This does the variable substitution.
   * 
   * @param value
   *          The value to be substituted
   * @param varName
   *          The variable name
   * @param sql
   *          The statement upto now.
   * @return The new sql.
   * 
   */
  public String makeSubstitution(Nug value, Nug varName, String sql) {
    StringBuffer buffer = new StringBuffer();
    int i;
    String varn = varName.eS();
    String val = value.eS();
    int k = -1;

    String mysql = sql;
    while ((k = mysql.indexOf(varn)) > -1 && k < mysql.length()) {
      for (i = 0; i < k; i++) {
        buffer.append(mysql.charAt(i));
      }
      k += varn.length();
      buffer.append(val);
      while (k < mysql.length()) {
        buffer.append(mysql.charAt(k++));
      }
      mysql = mysql.substring(k);
    }
    buffer.append(mysql);
    sql = buffer.toString();
    Log.addLog(325, sql, varName, value, "ExpressionEvaluator:makeSubstitution");
    return sql;
  }

  /**
   * This fetches the DataArea instance - its values.
   * 
   * @param dataAreaInst
   *          The Input Instance Nugget.
   * @return The DataArea nugget built from the instance.
   * 
   */

  public Nug fetchDataArea(Nug dataAreaInst) {
    Nug buffy = new Nug("", lDataArea);
    Nug daN = dataAreaInst.getIA(lNAME);

    NugCur nc = NugCur.getInst(dataAreaInst);
    Nug nxt = null;
    String name = null;
    buffy.insHead(daN);
    while ((nxt = nc.getNext()) != null) {
      name = nxt.getIA(lNAME).eS();
      Nug x = new Nug("", Lug.Really(name));
      x.setIA(nxt.getIA(lstart));
      x.setIA(nxt.getIA(llength));
      x
          .setIA(nxt
              .getIA(lTYPE));
      x
          .setIA(nxt
              .getIA(lprecision));
      x
          .setIA(nxt
              .getIA(lvalue));
      buffy.insTail(x);
    }

    handler
        .sendBpcs(buffy);
    nc.release();
    return buffy;
  }

  public String getNoun() {
    return noun;
  }
}
