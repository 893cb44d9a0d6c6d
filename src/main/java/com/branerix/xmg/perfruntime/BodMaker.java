package com.branerix.xmg.perfruntime;

import bsh.Interpreter;
import com.branerix.xmg.inoutbox.SOAOutbound;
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
import com.branerix.xmg.runtime.OutboundEvent;
import com.branerix.xmg.runtime.LXGlobalElements;
import com.branerix.xmg.inoutbox.XIDDao;
import com.branerix.xmg.runtime.FactMsgX;
import java.util.StringTokenizer;
import java.math.BigDecimal;
import com.branerix.xmg.runtime.GlobalVariation;
import com.branerix.xmg.runtime.LxLocalDataArea;
import java.text.SimpleDateFormat;
import java.util.Date;
import bsh.EvalError;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.Vector;
import com.branerix.xmg.inoutbox.OutboxEntry;
import com.branerix.xmg.nug.FormatXML;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * BodMaker has the entry point Execute, which accepts a PIMap,
 * and builds BODs from it.
 * It is an extension of BpcsDoc, which
 * contains the API methods of a BPCS document.
 */
public class BodMaker extends BpcsDoc {

    final static public String DATAELEMENT = "DataElement";

    final static public String SorLxXRef = "SorLxXRef";

    static public final String WHILE = "while";

    static public final String PCML = "PCML";

    static public final String DATETIME = "DateTime";

    static public final String datetime = "datetime";

    static public final String IF = "if";

    static public final String ELSEIF = "elseif";

    static public final String ELSE = "else";

    static public final String DATAAREA = "DATAAREA";

    public static final String SQL = "SQL";

    public static final String GENERAL = "GENERAL";

    public static final String VERB = "VERB";

    public static final Nug lDataArea = Lug.Really("DataArea");

    public static final Nug lInstruction = Lug.Really("Instruction");

   /**
    * updateElement and processAttCondition compare eLabel() with these by identity (==), not by
    * name.
    */
    // labels used throughout the class
    public static final Nug ltype = Lug.Really("type");

    public static final Nug lname = Lug.Really("name");

    public static final Nug lExecuteInstruction = Lug.Really("ExecuteInstruction");

    public static final Nug lStatement = Lug.Really("Statement");

    public static final Nug lsql = Lug.Really("sql");

    public static final Nug lElements = Lug.Really("Elements");

    public static final Nug lElement = Lug.Really("Element");

    public static final Nug lexpressionRule = Lug.Really("expressionRule");

    public static final Nug lsrid = Lug.Really("srid");

    public static final Nug lrepeatingElement = Lug.Really("repeatingElement");

    public static final Nug ltranslation = Lug.Really("translation");

    public static final Nug lfield = Lug.Really("field");

    public static final Nug lxpath = Lug.Really("xpath");

    public static final Nug lRepeatingChildren = Lug.Really("RepeatingChildren");

    public static final Nug ltable = Lug.Really("table");

    public static final Nug lNormalAttribute = Lug.Really("NormalAttribute");

    public static final Nug lAttribute = Lug.Really("Attribute");

    public static final Nug lCondition = Lug.Really("Condition");

    public static final Nug lexecuteMethod = Lug.Really("executeMethod");

    public static final Nug lexpression = Lug.Really("expression");

    public static final Nug lWorkElement = Lug.Really("WorkElement");

    public static final Nug lvalue = Lug.Really("value");

    public static final Nug lSubstring = Lug.Really("Substring");

    public static final Nug lnumberOfCharacters = Lug.Really("numberOfCharacters");

    public static final Nug lstartPosition = Lug.Really("startPosition");

    public static final Nug lSqlDefinition = Lug.Really("SqlDefinition");

    public static final Nug lSQLFailure = Lug.Really("SQLFailure");

    public static final Nug lSQLSuccess = Lug.Really("SQLSuccess");

    public static final Nug lConcatenation = Lug.Really("Concatenation");

    public static final Nug llength = Lug.Really("length");

    public static final Nug lzeroPad = Lug.Really("zeroPad");

    public static final Nug lParameters = Lug.Really("Parameters");

    public static final Nug lParameter = Lug.Really("Parameter");

    public static final Nug lapiField = Lug.Really("apiField");

    static public final String external = "external";

    public static final Nug lDateTime = Lug.Really("DateTime");

    public static final Nug lEnumerations = Lug.Really("Enumerations");

    public static final Nug lEnumerated = Lug.Really("Enumerated");

    public static final Nug llooptype = Lug.Really("looptype");

    public static final Nug lmethod = Lug.Really("method");

    public static final Nug ldatabaseVariable = Lug.Really("databaseVariable");

    public static final Nug ldefaultValue = Lug.Really("defaultValue");

    public static final Nug lSqlResultSetVariable = Lug.Really("SqlResultSetVariable");

    public static final Nug lConditionedMappings = Lug.Really("ConditionedMappings");

    public static final Nug lIndex = Lug.Really("lIndex");

    public static final Nug lDefaultTenant = Lug.Really("DefaultTenant");

    public static final Nug lLXVersion = Lug.really("LXVersion");

    public static final Nug lLXReleaseNumber = Lug.really("LXReleaseNumber");

    public static final Nug lEnvelope = Lug.Really("Envelope");

    public static final Nug lUseOutbox = Lug.Really("UseOutbox");

    public Nug lPrs = Lug.Really("Prs");

    public static final Nug lHostCodepage = Lug.Really("HostCodepage");

    public static final Nug lNamespaceDefinition = Lug.Really("NamespaceDefinition");

    public static final Nug lwidget = Lug.Really("widget");

    public static final Nug lexecuteProgram = Lug.Really("executeProgram");

    public static final Nug lformat = Lug.Really("format");

    public static final Nug lVerb = Lug.Really("Verb");

    public static final Nug lExpressions = Lug.Really("Expressions");

    public static final Nug lSimpleExpression = Lug.Really("SimpleExpression");

    public static final Nug lExpression = Lug.Really("Expression");

    public static final Nug loperator = Lug.Really("operator");

    public static final Nug lvariable1 = Lug.Really("variable1");

    public static final Nug lvariable2 = Lug.Really("variable2");

    public static final Nug lstart = Lug.Really("start");

    public static final Nug lprecision = Lug.Really("precision");

    public static final Nug lHugeBodEntry = Lug.Really("HugeBodEntry");

    public static final Nug lbatchMode = Lug.Really("batchMode");

    public static final Nug lSOAOutbound = Lug.Really("SOAOutbound");

    public static final Nug lbatchSizeField = Lug.Really("batchSizeField");

    public static final Nug lAddress = Lug.Really("Address");

    public static final Nug llastInstruction = Lug.Really("lastInstruction");

    public static final Nug lUser = Lug.Really("User");

    public static final Nug lactionCode = Lug.Really("actionCode");

    public static final Nug lnorow = Lug.Really("norow");

    public static final Nug lpassSingle = Lug.Really("passSingle");

    public static final Nug llanguageCode = Lug.Really("languageCode");

    public static final Nug lLXGlobal = Lug.Really("LXGlobal");

    public static final Nug lLXComponentLID = Lug.Really("LXComponentLID");

    public static final Nug lCriteria = Lug.Really("Criteria");

    public static final Nug lReverseLanguage = Lug.Really("ReverseLanguage");

    public static final Nug lDefaultLanguage = Lug.Really("DefaultLanguage");

    public static final Nug lAccountingEntity = Lug.Really("AccountingEntity");

    public static final Nug lDefaultAccountingEntity = Lug.Really("DefaultAccountingEntity");

    public static final Nug lACCOUNTINGENTITY = Lug.Really("ACCOUNTINGENTITY");

    public static final Nug llanguageID = Lug.Really("languageID");

    public static final Nug llistID = Lug.Really("listID");

    public static final Nug lunitCode = Lug.Really("unitCode");

    public static final Nug lcurrencyID = Lug.Really("currencyID");

    public static final Nug lsequence = Lug.Really("sequence");

    public static final Nug lEqual = Lug.Really("Equal");

    public static final Nug lAction = Lug.Really("Action");

    public static final Nug lID = Lug.Really("ID");

    public static final Nug lBpcsDoc = Lug.Really("BpcsDoc");

    public static final Nug lCollection = Lug.Really("Collection");

    public static final Nug laccountingEntity = Lug.Really("accountingEntity");

    public static final Nug lvariationID = Lug.Really("variationID");

    public static final Nug llid = Lug.Really("lid");

    public static final Nug lTenantID = Lug.Really("TenantID");

    public static final Nug lAccountingEntityID = Lug.Really("AccountingEntityID");

    public static final Nug llocationID = Lug.Really("LocationID");

    public static final Nug lInboundPath = Lug.Really("InboundPath");

    public static final Nug linboundPath = Lug.Really("inboundPath");

    public static final Nug lpass = Lug.Really("pass");

    public static final Nug laddElement = Lug.Really("addElement");

    public static final Nug lsequenceNumber = Lug.Really("sequenceNumber");

    public static final Nug lXID = Lug.Really("XID");

    public static final Nug lFormatXml = Lug.Really("FormatXml");

    public static final Nug lMessages = Lug.Really("Messages");

    public static final Nug lSync = Lug.Really("Sync");

    public String tmpBase = System.getProperty("user.dir");

    public static final String tmpLxcBase = System.getProperty("user.dir");

    public String tmpCBase = (System.getProperty("user.dir") + "logs/");

    public static final String Criteria = "Criteria";

    public static final String BatchSize = "BatchSize";

    public static final String AlwaysAddElement = "AlwaysAddElement";

    public static final String ArithmeticExpression = "ArithmeticExpression";

    public static final String OUTBOUND = "OUTBOUND";

    public static final String Arithmeticexpression = "Arithmeticexpression";

    public static final String Currentelement = "Currentelement";

    public static final String SUM = "SUM";

    public static final String INBOUND = "INBOUND";

    public static final String InsertNonExistingXpathElement = "InsertNonExistingXpathElement";

    public static final String database = "database";

    public static final String SendMessage = "SendMessage";

    public static final String execute = "execute";

    public static final String GetNext = "GetNext";

    public static final String NOROWS = "NOROWS";

    public static final String CONSTANT = "CONSTANT";

    public static final String APIFIELD = "Apifield";

    public static final String INDEX = "Index";

    public static final String Count = "Count";

    public static final String INSERTNonExistingXpathElement = "InsertNonExistingXpathElement";

    public final static String DefaultVariationType = "DateTime";

    // sql request
    public static final String SQL_SOA_BATCH = "SELECT DATA from ZPA WHERE PKEY = 'SOABATCH' FOR UPDATE OF DATA";

    // sql counting the SOA batch entries
    public static final String SOA_BATCH_COUNT = "SELECT COUNT(1) AS BATCHCNT FROM ZPA WHERE PKEY='SOABATCH' AND IDPA='BA'";

    public Nug lBATCHCNT = Lug.Really("BATCHCNT");

    public Nug lclasstype = Lug.Really("classtype");

    public Nug lResponseCriteria = Lug.Really("ResponseCriteria");

    public Nug lResponseExpression = Lug.Really("ResponseExpression");

    public Nug lSender = Lug.Really("Sender");

    public Nug lLogicalID = Lug.Really("LogicalID");

    public Nug lApplicationArea = Lug.Really("ApplicationArea");

    public Nug lBODID = Lug.Really("BODID");

    public Nug lloopElement = Lug.Really("loopElement");

    public Nug lactionType = Lug.Really("actionType");

	//$NON-NLS-1$
    public Nug llocation = Lug.Really("location");

    public Nug lIsWebService = Lug.Really("IsWebService");

    public static final Nug lvalidate = Lug.really("validate");

    public static final Nug lsaid = Lug.Really("said");

    boolean validateXml = false;

    /**
     * This field is static, so it is shared by every BodMaker in the process.
     */
    public static boolean BAD_BOD = false;

    public Nug lNormal = Lug.Really("Normal");

    public Nug lreturnStatus = Lug.Really("returnStatus");

    public Nug lAutoRestart = Lug.Really("AutoRestart");

    public Nug lAutomation = Lug.Really("Automation");

    public Nug Automation = null;

    public static String EXECUTE = "Execute";

    public Nug lEmailValidation = Lug.really("EmailValidation");

    public Nug lAddElementIfValidEmail = Lug.Really("AddElementIfValidEmail");

    public NugCur emailValC = null;

	   //this is set to an Execute Instruction in processTheWhile
    private Nug loopTypeInstruction = null;

    public static int count = 0;

    Nug instanceRef = null;

    private Nug outbound = null;

    private NugCur rootC = null;

    private Nug hugeBod = null;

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

    // The following is used to abort BizInt
    /**
     * This field is static, so a shutdown seen by one instance affects all of them.
     */
    private static boolean EXIT_PI = false;

    private NugCur msgxv = null;

    protected int priority = 4;

    String bodname = null;

    int batchSize = 0;

	/**
	 * When true, arithmetic uses the root collection and inbound paths skip the lines fallback.
	 */
	/**
	 * When true, arithmetic tokens resolve against the root collection and results go to the head
	 * of resultSets.
	 */
    /**
     * Selects the header tree instead of lines in sortMe and removeParent.
     */
   /**
    * Picks the base for path lookups: the header collection (rootC) when true, otherwise the
    * current lines.
    */
    boolean processingHeader = false;

    boolean sendMessage = false;

    OutboundEvent outEvnt = null;

    Interpreter intrp;

    String versionID = "";

    Nug logicalID = null;

    Nug accountingentity = null;

    Nug useOutbox = null;

    Nug variationType = null;

    String bodid = null;

    FactBug bug = null;

    StaxWriter staxWriter;

    StaxWriter hugeBod_staxWriter;

    int counter = 0;

    boolean startStax = false;

	// this is where we distinguish between bpcs and things
	// like from.path and from.db.
	// we build the BpcsDoc
    Nug applicationArea = null;

    Nug inbMsg = null;

    Nug lxOutMsg = null;

    Nug namSpDef = null;

    Nug toLogicalId = null;

    Nug confirmBod = null;

    Nug formatXml = null;

    NugCur secC = null;

    boolean updatedXID = false;

    private boolean error = false;

    private String mysaid = null;

    public BodMaker(OutboundEvent oe) {
        // Each instance gets its own BeanShell interpreter, so scripted state is not shared
        // between makers.
        outEvnt = oe;
        intrp = new Interpreter();
    }

    public BodMaker(Nug applicationArea) {
        this.applicationArea = applicationArea;
        intrp = new Interpreter();
    }

    public BodMaker() {
        intrp = new Interpreter();
    }

    /**
     * sets the Logical Id in the BodMaker
     */
    public void setLogicalId() {
        // If several LXComponentLID entries are present, the last one wins. If none is present,
        // logicalID keeps its previous value. secC must already be set.
        NugCur nc = NugCur.getInst(secC.getColl());
        Nug nxt = null;
        while ((nxt = nc.getNext()) != null) {
            if (nxt.eLabel() == lLXComponentLID) {
                logicalID = nxt;
            }
        }
        nc.release();
    }

    /**
     * Builds a BOD from the given elements and result sets and routes it
     * through the message controller.
     *
     * @param security
     * @param resultSets
     * @param inbound
     * @param noun
     * @param elements
     * @param out
     */
    public void createOutboundFromElements(Nug security, Nug resultSets, Nug inbound, String noun, Nug elements,
            Nug out) {
        // The security is cloned, so the caller's collection is never changed through secC.
        secC = NugCur.getInst((Nug) security.clone());
        this.security = secC.getColl();
        this.noun = noun;
        rootC = NugCur.getInst(out);
        // fall back to the cross reference security when no component lid is given
        if (this.security.getL(lLXComponentLID) == null) {
            this.security = FactCrossReference.getSecurity();
        }
        // The header flag is set before buildBod so that the build treats this run as header
        // processing.
        processingHeader = true;
        Nug root = buildBod(elements, null, resultSets, inbound, null);
        rootC.setColl(root);
        // The connection must exist before the root is routed, because rsMsgx is used right after.
        makeConnection(secC.getColl());
        Nug rep = rsMsgx.routeMsg(root);
        rep = rsMsgx.getRetEnv();
        Log.addLog(322, null, "BodMaker: created order", rep);
        // This empties the caller's result set collection, not just a local copy.
        resultSets.delAll();
        resultSets = null;
        bodname = null;
        inbMsg = null;
        lxOutMsg = null;
        namSpDef = null;
        toLogicalId = null;
        rootC.release();
        secC.release();
        // Per-call fields are reset so this instance can be reused for the next order.
        clean();
        return;
    }

    // get noun/said/said priority from inbound
    // resolve entry point
    // resolve entryInstruction
    public Nug Execute(Nug security, Nug inbound, String entryPoint, Nug pimapx) {
        // Cloned so the caller's security is untouched when secC is repointed below.
        secC = NugCur.getInst((Nug) security.clone());
        // PIMap Part goes in pimapx, not security!
        pimap = new NugCur(pimapx);
        // The PIMap label is only the default BOD name. A Noun entry in the inbound replaces it
        // before the noun is derived.
        bodname = pimap.getColl().eSLabel();
        updatedXID = false;

        Nug lxcoutbound = fetchFromInbound(inbound, "LXCOutbound");
        // Security is replaced only when it has no component lid and the message is not an LXC
        // outbound. An LXC outbound keeps the clone it was given, even without a lid.
        if (secC.getL(lLXComponentLID) == null) {
            if (lxcoutbound == null || lxcoutbound.eBoo() == false) { // false, aka a normal outbound
                secC.setColl(FactCrossReference.getSecurity()); // real security
            } // else For LXC outbound, must point to LXC
        }

        this.security = secC.getColl();

        // for LXC outbound, a fixed logical id is used
        if (lxcoutbound != null && lxcoutbound.eBoo()){
            this.logicalID = new Nug("lid://LXC", lLogicalID);
        }
        else{
            // Taken from the caller's original security, not from this.security, which may already
            // have been swapped for the cross-reference security above. This keeps the inbound
            // component lid as the sender identity.
            this.logicalID = security.getL(lLXComponentLID); // security is the
                                                               // original from
                                                               // inbound
        }
        Nug newnoun = fetchFromInbound(inbound, "Noun");
        Nug said = fetchFromInbound(inbound, "SAID");
        if (said != null) {
            mysaid = said.eS();
        }
        if (newnoun != null) {
            bodname = newnoun.eS();
            // this will be REal name
        }
        Nug prior = fetchFromInbound(inbound, "SAPRIORITY");
        if (prior != null) {
            // This overrides the default priority of 4 only when the inbound supplies SAPRIORITY.
            priority = prior.eI();
        }
        // The noun is the BOD name up to the first "Outbound". For example, "SyncItemOutbound"
        // gives "SyncItem", and a name without "Outbound" is used as is.
        int k = bodname.indexOf("Outbound");
        if (k != -1) {
            noun = bodname.substring(0, k);
        } else {
            noun = bodname;
        }
        startStax = false;
        Nug retMsg = new Nug();
        Nug nounN = Lug.really(noun);
        rootC = NugCur.getInst(new Nug("", nounN));
        Nug nsp = inbound.getL(lNamespaceDefinition);
        // The version id is read only when the NamespaceDefinition carries a version id attribute.
        // Otherwise it is "1.0".
        if (nsp != null && nsp.getIA(BodCreator.lversionid) != null) {
            versionID = inbound.getL(Lug.really("NamespaceDefinition")).getIA(BodCreator.lversionid).eS();
        } else {
            versionID = "1.0";
        }
        accountingentity = fetchFromInbound(inbound, "accountingentity");
        formatXml = fetchFromInbound(inbound, "FormatXml");

        Nug resultSets = null;
        Nug unusedPlaceholder = null;
        NugCur hrc = makeGlobalData();
        // setVariationUseType calls rsMsgx.getFactMap(), so rsMsgx must be non-null by the time
        // this line runs. Keep it after makeConnection.
        makeConnection(secC.getColl());
        setVariationUseType(inbound);
        lxbodT = new LXBODTranslation(secC.getColl());
        Nug lid = null;
        if (logicalID != null) {
            lid = new Nug(logicalID.eS(), llid); // llid "lid"
        } else {
            lid = new Nug("lid://lxconnector", llid);
        }
        hrc.getHead().getL(lLXGlobal).insTail(lid);
        Nug entryI = getEntryInstruction(entryPoint);
        // use Windows separators when the log base path is a Windows path
        if (EXIT_PI == false) {
            if (tmpCBase != null){
                if (tmpCBase.indexOf(("\\")) != -1){
                        tmpCBase = tmpCBase.replace("/", "\\");
                }
            }
        }
        Log.addLog(311, entryI, "BodMaker:entryInstruction");
        resultSets = hrc.getColl();
        Nug rootn = processEntry(entryI, resultSets, inbound);
        // The && binds tighter than ||. The outbox is written when a DataArea was built and no
        // message was already sent, or in any case for an LXC outbound, even without a DataArea.
        if (rootn.getL(lDataArea) != null && sendMessage == false
                || lxcoutbound != null && lxcoutbound.eBoo()) {
            WriteOutbox(rootn, bodname, versionID, logicalID, security);
        }
        // The per-call fields are cleared after the run, so the next Execute on this instance
        // starts from a clean state.
        hrc.release();
        secC.release();
        pimap = null;
        resultSets = null;
        lid = null;
        bodname = null;
        retMsg = null;
        nounN = null;
        inbMsg = null;
        lxOutMsg = null;
        namSpDef = null;
        toLogicalId = null;
        if (rootC != null) {
            rootC.release();
        }
        if (emailValC != null) {
            emailValC.release();
        }
        clean();
        // A shutdown takes precedence over an error. null means the run finished without either.
        if (EXIT_PI == true) {
            return this.getShutDownMessage();
        }
        if (error == true) {
            return this.getErrorMessage();
        }
        return null;
    }

    public void setVariationUseType(Nug inbound) {
        // Topology settings take precedence. When an outbound thread pool is configured,
        // UseVariation and UseOutbox are never read from the inbound, even if the pool lacks them.
        Nug top = rsMsgx.getFactMap().factLoadMap(Lug.really("Topology"));
        if (top != null) {
            Nug otp = top.getL(SOAOutbound.lOutboundThreadPool);
            if (otp != null) {
                Nug uv = otp.getL(SOAOutbound.lUseVariation);
                Nug usot = otp.getL(SOAOutbound.lUseOutbox);
                // Automation and emailValC are only set on the topology path. Without email
                // validation config, emailValC keeps its earlier value.
                Automation = otp.getL(lAutomation);
                if (Automation != null && Automation.getL(lEmailValidation) != null) {
                    emailValC = NugCur.getInst(Automation.getL(lEmailValidation));
                }
                if (uv != null && uv.getIA(ltype) != null) {
                    variationType = new Nug(uv.getIA(ltype).eS(), SOAOutbound.lUseVariation);
                }
                if (usot != null && usot.getIA(ltype) != null) {
                    useOutbox = new Nug(usot.getIA(ltype).eS(), SOAOutbound.lUseOutbox);
                }
                // validateXml is only changed when the UseOutbox element carries a validate
                // attribute. In every other case it keeps false, or whatever an earlier call set.
                if (usot != null && usot.getIA(lvalidate) != null) {
                    validateXml = usot.getIA(lvalidate).eBoo();
                }
            } else {
                variationType = fetchFromInbound(inbound, "UseVariation");
                useOutbox = fetchFromInbound(inbound, "UseOutbox");
            }
        } else {
            useOutbox = fetchFromInbound(inbound, "UseOutbox");
            variationType = fetchFromInbound(inbound, "UseVariation");
        }
    }

    /**
     * The shutdown envelope carries Error 6, and getErrorMessage carries 9. Callers tell the two
     * apart by that value alone.
     */
    public Nug getShutDownMessage() {
        Nug msg = new Nug("", lEnvelope);
        Nug bd = new Nug("", lBpcsDoc);
        Nug md = new Nug("", lMessageDetails);
        Nug error = new Nug(6, lError);
        md.insTail(error);
        bd.insTail(md);
        msg.insTail(bd);
        return msg;
    }

    public Nug getErrorMessage() {
        Nug msg = new Nug("", lEnvelope);
        Nug bd = new Nug("", lBpcsDoc);
        Nug md = new Nug("", lMessageDetails);
        Nug error = new Nug(9, lError);
        md.insTail(error);
        bd.insTail(md);
        msg.insTail(bd);
        return msg;
    }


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
	  
	  /**
	   * Synchronized on this instance, like getNextInstruction. Only inbound messages with a
	   * Criteria/Equal node start the outbound thread, which is given a clone of inbound.
	   */
	  public synchronized void sendMessage(Nug extInst,Nug resultSets,Nug inbound){
		  if(inbound.getL(lCriteria)!=null && inbound.getL(lCriteria).getL(lEqual)!=null){
			  BuildOutboundBodThread outBThead=new BuildOutboundBodThread(secC.getColl());
			  outBThead.execute(extInst,resultSets, (Nug) inbound.clone());
		  }
		}
	  
	  public void setHugeBodData(Nug inst){
		 
		  // The batch size comes from the batchSizeField attribute of the head of inst, and the
		  // entry is built with the current noun, so noun must be set first.
		  int batchSize=inst.getHead().getIA(lbatchSizeField).eI();
		  hugeBodEntry=new HugeBodEntry(noun, batchSize);
		  hugeBodEntry.setElementNames(inst);
	  }
	  
	  /**
	   * Dispatches on label and type. Branches are tried in order and only the first match runs,
	   * so moving a branch changes which handler wins. The "SQL" tests and the first "GENERAL"
	   * test ignore case; the later "GENERAL", "DATAAREA", "VERB" and "PCML" tests do not.
	   */
	  public Nug doInstruction(Nug inst,Nug results,Nug resultSets,Nug inbound)
	  {
	    // perform this instruction
		  
		  Nug looptype=inst.getIA(llooptype);
		  Nug last=inst.getIA(llastInstruction);
		  String typeS=null;
		  Nug type=inst.getIA(ltype);
		  if(type!=null)
			  typeS=type.eS();
		  Log.addLog(311, inst, "BodMaker:doInstruction");
		  if(!EXIT_PI){
			  
			if(inst.eLabel()==lExecuteInstruction && last==null){
				Nug name=inst.getIA(lname);
				String s=name.eS().trim();
				setReturnsStatus(resultSets, inst);
				Nug ins = getNextInstruction(s);
				resultSets=doExecInstruction(inst, ins, null, resultSets, inbound,null,null);
			}else if(type!=null &&  typeS.equalsIgnoreCase("SQL") && looptype.eS().equals("false")&& inst.getL(lElements)==null){
				resultSets = executeSql(inst, results, resultSets, inbound, null);
			}else if(type==null && inst.eLabel()==lSqlDefinition){
				resultSets=processSqlDefinitionStatement(inst, resultSets, inbound);
			}else if(type!=null &&  typeS.equalsIgnoreCase("GENERAL") && inst.getL(lSqlDefinition)!=null){
				resultSets=processSqlDefinition(inst, resultSets, inbound);
			}else if(type!=null && typeS.equals("GENERAL") && inst.getL(lCondition)!=null && inst.getL(lCondition).getIA(ltype)!=null && !inst.getL(lCondition).getIA(ltype).eS().equals("while")){
				Nug passN=new Nug(false, lpass);
				processCondition(inst, results, resultSets, inbound,passN);
			}else if(type!=null && typeS.equalsIgnoreCase("SQL") && inst.getL(lElements)!=null){
				
				if(inst.getL(lStatement)!=null && !looptype.eBoo()){
					resultSets=executeSql(inst,resultSets, inbound);
					
					Nug elements=inst.getL(lElements);
					
					// On the first header pass, a non-empty document is replaced with an empty
					// node labelled by noun, so header elements are built from scratch. Setting
					// processingHeader keeps later passes from clearing it again.
					if(rootC!=null && rootC.getColl().getHead()!=null && !processingHeader){
					    Nug x=new Nug("",Lug.really(noun));
					    rootC.setColl(x);
					  }
					processingHeader=true;
					Nug rootn=buildBod(elements,null,resultSets,inbound,null);
						
					if(rootC!=null)
						rootC.setColl(rootn);
				}else if(!looptype.eBoo()){
					
					Nug ei=inst.getL(lExecuteInstruction);
					if(ei!=null){
						Nug name=ei.getIA(lname);
						
						setReturnsStatus(resultSets, ei);
						Nug eiinst = getNextInstruction(name.eS().trim());
						resultSets=doExecInstruction(ei, eiinst, null, resultSets,inbound,null,null);
					}
					Nug elements=inst.getL(lElements);
					
					if(rootC!=null && rootC.getColl().getHead()!=null && !processingHeader){
					    Nug x=new Nug("",Lug.really(noun));
					    rootC.setColl(x);
					  }
					processingHeader=true;
					Nug rootn=buildBod(elements,null,resultSets,inbound,null);
					
					if(rootC!=null)
						rootC.setColl(rootn);
				}else if((inst.getL(lStatement)!=null || inst.getL(lExecuteInstruction)!=null) &&inst.getIA(llooptype).eBoo()){
					Nug ei=inst.getL(lExecuteInstruction);
					new Nug("",lBpcsDoc);
					if(ei!=null){
						Nug elements=inst.getL(lElements);
						Nug name=ei.getIA(lname);
						setReturnsStatus(resultSets, ei);
						inst=getNextInstruction(name.eS().trim());
						// Line passes clear processingHeader, so the next header build starts from
						// an empty document again.
						processingHeader=false;
						buildLineSql(inst,elements,resultSets, inbound);
					}else{
						processingHeader=false;
						buildLineSql(inst,resultSets, inbound);
					}
				}
			}else if(type!=null && typeS.equals("DATAAREA")){
				 fetchDataArea(inst);
			}
			else if(type!=null && typeS.equals("GENERAL")){
				processGeneral(inst,results,resultSets,inbound,null);
			}else if(type!=null && typeS.equals("VERB")){
				AddVerbToBod(inst,resultSets,inbound);
			}else if(type!=null && typeS.equals("PCML")){
				executeApi(inst.getIA(lname).eS().trim(), null, inst, null, resultSets, inbound);
			}else if(inst.eLabel()==lExecuteInstruction && last!=null){
				
				// The last ExecuteInstruction writes the assembled document to the outbox, so
				// rootC and secC must be set by then.
				WriteOutbox(rootC.getColl(), bodname, versionID, logicalID, secC.getColl());
				sendMessage=true;
			}
			else if(inst.eLabel()==lWorkElement){
				setSimpleWorkElement(inst,results,resultSets,inbound);
			}
			else if (type!=null &&  type.eS().equals("Condition")){
				Nug passN=new Nug(false, lpass);
				processCondition(inst, results, resultSets, inbound,passN);
			}
			else if (type!=null &&  type.eS().equals("external")){
				sendMessage(inst, resultSets, inbound);
				
			}
			else if(inst.eLabel()==lInstruction){
				processTheWhile(inst, results, resultSets, inbound);
			}
		  }
		  return resultSets;
	  }
	
	 
	  
	  /**
	   * Checks that every comparison has a right-hand operand. After each operator token, the text
	   * up to the next " AND" or " OR" (or the end) must hold a non-space character. It stops at
	   * the first operator without one, and a clause with no operator at all returns false.
	   * Example: "A = AND B=2" becomes "A E_Q AND BE_Q2"; the gap before " AND" is blank, so the
	   * result is false.
	   */
	  public boolean isValidWhere(String whereC){
		  String up=whereC.toUpperCase();
		  up=substitute(up);
		  
		  int pos=findNextString(up);
		  boolean valid=false, done=false;
		  while(!done && pos!=-1){
			  // Cutting the text at the current operator makes the next search find the following
			  // operator instead of this one again.
			  up=up.substring(pos);
			  valid=false;
			  int a=up.indexOf(" AND");
			  int o=up.indexOf(" OR");
			  if(a!=-1 && o!=-1){
				  if(o<a) a=o;
				  for(int i=0;!valid && i<a;i++){
					  if(up.charAt(i)!=' ')
						  valid=true;
				  }
			  }else if(a!=-1 || o!=-1){
				  if(o!=-1) a=o;
				  for(int i=0;!valid && i<a;i++){
					  if(up.charAt(i)!=' ')
						  valid=true;
				  }
			  }else{
				  if(a==-1 && o==-1){
					  for(int i=0;!valid && i<up.length();i++){
						  if(up.charAt(i)!=' ')
							  valid=true;
					  }
				  }
			  }
			  pos=findNextString(up);
			  if(!valid) done=true;
		  }
		  up=null;
		  return valid;
	  }
	
	  /**
	   * Rewrites each comparison operator as a three-letter token so operands can be found by
	   * position: ">=" to G_E, "<=" to L_E, "<>" to N_T, a lone "=" to E_Q, "<" to L_T and ">" to
	   * G_T. The character next to '<', '>' or '=' is read without a bounds check, so the text
	   * must not start with '=' or end with '<' or '>'. Example: "A>=1 AND B<>2" becomes "AG_E1
	   * AND BN_T2".
	   */
	  public String substitute(String where){
		  StringBuffer sb=new StringBuffer();
		  
		  for(int i=0;i<where.length();i++){
			  if(where.charAt(i)=='>' && where.charAt(i+1)=='='){
				  sb.append("G_E");
				 
			  }else if(where.charAt(i)=='<' && where.charAt(i+1)=='='){
				  sb.append("L_E");
				 
			  }else if(where.charAt(i)=='=' && where.charAt(i-1)!='>' && where.charAt(i-1)!='<'){
				  sb.append("E_Q");
				  
			  }else if(where.charAt(i)=='<' && where.charAt(i+1)=='>'){
				  sb.append("N_T");
				  
			  }else if(where.charAt(i)=='<'){
				  sb.append("L_T");
				  
			  }else if(where.charAt(i)=='>' && where.charAt(i-1)!='<'){
				  sb.append("G_T");
				  
			  }else if(where.charAt(i)=='='||where.charAt(i)=='>'){
				  // second character of an already substituted operator
			  }else sb.append(where.charAt(i));
		  }
		  Log.addLog(311, sb.toString(), "BodMaker:substitute");
		  return sb.toString();
	  }
	  
	  /**
	   * Returns the index just past the earliest operator token, or -1 when none is left. Example:
	   * "AG_E1 AND BN_T2" gives 4, since G_E starts at 1.
	   */
	  public int findNextString(String newWhere){
		  String[] sa={"G_E","L_E","E_Q","G_T","L_T","N_T"};
		  int prev=-1;
		  for(int i=0;i<sa.length;i++){
			 int k=newWhere.indexOf(sa[i]);
			 if(k!=-1 && prev==-1) prev=k+3;
			 else if(k!=-1 && k<prev) prev=k+3;
		  }
		  return prev;
	  }
  
  public void processGeneral(Nug inst,Nug results,Nug resultSets,Nug inbound,Nug lines){
	
	  Nug whle=inst.getL(lCondition);
	  if(whle!=null) {
		  Log.addLog(311, whle, "BodMaker:processGeneral");
		  Nug tpe=whle.getIA(ltype);
		  // A while condition with a HugeBodEntry is handled first, then a loopElement attribute;
		  // any other condition picks one child through getConditionedInstruction.
		  if(tpe!=null && tpe.eS().equals("while") && whle.getL(lHugeBodEntry)!=null){//Huge Bod
			  
			  Nug hbe=whle.getL(lHugeBodEntry);
			  String exp=whle.getIA(lexpression).eS();
			  if(hugeBod!=null && exp.indexOf("BatchSize")!=-1 && hbe!=null){
				  Nug hb=hugeBod.getHead();
				  hb.getIA(lbatchSizeField).eI();
				  getChldCnt(hb);
			  }
		  }else if(whle.getIA(lloopElement)!=null){
			  processWhileLoopElement(whle, resultSets, inbound);
		  }else{
			  Nug nxt=getConditionedInstruction(null,inst,null,resultSets,inbound,inst,null,lines);
			  if(nxt!=null)
				  resultSets=getNextInstruction(nxt, results, resultSets, inbound);
		  }
	  }else{
		 
		  // Without a Condition, every child of inst runs in order.
		  resultSets=getNextInstruction(inst, results, resultSets, inbound);
	  }
  }
  
  /**
   * Runs each child of nxtI in order, handing the result of one to the next. doInstruction can
   * call back here for nested instructions; that re-entry on the same thread does not block
   * because Java monitors are reentrant.
   */
  public synchronized Nug getNextInstruction(Nug nxtI,Nug results,Nug resultSets,Nug inbound){
	  
	  NugCur nc=NugCur.getInst(nxtI);
	  Nug n=null;
	  while((n=nc.getNext())!=null){
		  Log.addLog(311, n, "BodMaker:getNextInstructions");
		  resultSets=doInstruction(n,  results,  resultSets,  inbound);
		  
	  }
	  nc.release();
	  return resultSets;
  }
  
  /**
   * The text between the first '(' and the first ')' of the expression names the list, and only
   * names starting with "LXGlobal" are used. Each list item whose label matches loopElement,
   * ignoring case, is copied under that label into the LXGlobal node of resultSets: added the
   * first time, overwritten after. The head of the while node then runs once per matching item.
   */
  public void processWhileLoopElement(Nug whle,Nug resultSets,Nug inbound){
	  Nug exp=whle.getIA(lexpression);
	  Nug loopEl=whle.getIA(lloopElement);
	  int sp=exp.eS().indexOf('(');
	  int ep=exp.eS().indexOf(")");
	  Nug ni=whle.getHead();
	  if(sp >=0 && ep>0){
		  String s=exp.eS().substring(sp+1, ep);
		  if(s.startsWith("LXGlobal")){
			  Nug list=LXGlobalElements.getNugElement(s);
			  if(list!=null && loopEl!=null){
				  NugCur nc=NugCur.getInst(list);
				  Nug n=null;
				  Nug len=Lug.really(loopEl.eS());
				  while((n=nc.getNext())!=null){
						  if(loopEl!=null && n.eSLabel().equalsIgnoreCase(loopEl.eS())){
							  Nug g=resultSets.getHead().getL(lLXGlobal);
							  // Without an LXGlobal node in resultSets the value is not stored,
							  // but the instruction still runs.
							  if(g!=null){
								  if(g.getL(len)==null){
									  
									  resultSets.getHead().getL(lLXGlobal).insTail(new Nug(n.eS(), len));
								  }else{
									  resultSets.getHead().getL(lLXGlobal).getL(len).aS(n.eS());
									 
								  }
							  }
							  resultSets=doInstruction(ni, null,  resultSets, inbound);
					  }
				  }
				  nc.release();
			  }
		  }
	  }
	  
	  
  }
  

  
  
  /**
   * Sums, over the Element children, how many nodes carrying that element's name sit under
   * DataArea/<noun>Outbound in the current document.
   */
  public int getChldCnt(Nug hugBod) {
	  	NugCur nc=NugCur.getInst(hugBod);
	  	Nug nxt=null;
	  	int cnt=0;
	  	while((nxt=nc.getNext())!=null){
	  		if(nxt.eLabel()==lElement){
	  			Nug name=nxt.getIA(BodMaker.lname);
	  			Nug lname=Lug.Really(name.eS().trim());
	  			cnt=cnt+elementCnt(lname);
	  		}
	  	}
	  	nc.release();
	  	return cnt;
	}
  
  public int elementCnt(Nug chld){
	  	int cnt=0;
	  	String s=noun+"Outbound";
	  	Nug sl=Lug.really(s);	
  		// Returns 0 when the document has no DataArea.
  		if(rootC.getColl()!=null && rootC.getColl().getL(lDataArea)!=null){
  			
		  	NugCur nc=NugCur.getInst(rootC.getColl().getL(lDataArea).getL(sl));
		  	Nug n=null;
		  	while((n=nc.getNext())!=null){
		  		if(n.eLabel()==chld){
		  				cnt++;
		  		}
		  	}
		  	nc.release();
  		}
	  	return cnt;
	}
  
  /**
   * Applies the same chain rules as processCondition to a single node and returns whether it or an
   * earlier branch passed. A node that is not a Condition returns the incoming pass value.
   */
  public boolean processSingleCondition(Nug nxt,Nug results,Nug resultSets,Nug inbound,Nug passN)//If a single condition is present
  {
	boolean proceed=false;
	boolean pass=false;
	if(passN!=null){
		pass=passN.eBoo();
	}
    
    if(nxt.eLabel()==lCondition){
    	Nug exp=nxt.getIA(lexpression);
    	
    	Nug method=nxt.getIA(lexecuteMethod);
    	Nug type=nxt.getIA(ltype);
  	  	if(type!=null && type.eS().equals("if")) proceed=true;
  	  	if(type!=null && type.eS().equals("elseif")) if(pass) proceed=false; else proceed=true;
  	  	if(type!=null && type.eS().equalsIgnoreCase("EndIf")){
  	  		if(pass) proceed=false; else proceed=true; 
  	  	}
  	  	if(type!=null && type.eS().equals("else")) {
  	  		if(pass)proceed=false;else proceed=true;
  	  	}
    	if(proceed && method!=null && !method.eS().equals("Exist") 
    			&& executeExpression(null,exp.eS(),method.eS(),results,resultSets,inbound)){
    		pass=true;
    		resultSets=processChildInstructions(nxt,resultSets,inbound);
    		passN.aBoo(pass);
    	}else if(type.eS().equals("if") && !pass && proceed
    			&& executeExpression(null,exp.eS(),method.eS(),results,resultSets,inbound)){
    		pass=true;
    		resultSets=processChildInstructions(nxt,resultSets,inbound);
    		passN.aBoo(pass);
    	}else if(type.eS().equals("else") && !pass && proceed){
    		pass=true;
			resultSets=processChildInstructions(nxt,resultSets,inbound);
			passN.aBoo(pass);
    	}else if(proceed){
    		pass=false;
    	}
    	
    }
	return pass;	
  }
  
  
  /**
   * Walks sibling Condition nodes as an if/elseif/else chain. An "if" is always evaluated;
   * "elseif", "else" and "EndIf" are evaluated only when no earlier branch passed. The first
   * branch that holds runs its children and stores true in passN, so a later call with the same
   * passN skips the remaining branches. A condition that is evaluated and fails sets pass to
   * false, which lets a following "if" start a new chain.
   */
  public void processCondition(Nug inst,Nug results,Nug resultSets,Nug inbound,Nug passN)
  {
    NugCur nc=NugCur.getInst(inst);
    Nug nxt=null;
    boolean proceed=false;
    boolean pass=false;
    if(passN!=null){
    	pass=passN.eBoo();
    }
    while((nxt=nc.getNext())!=null){
    	if(nxt.eLabel()==lCondition){
    	
    	Nug exp=nxt.getIA(lexpression);
    	
    	Nug method=nxt.getIA(lexecuteMethod);
    	Nug type=nxt.getIA(ltype);
  	  	if(type!=null && type.eS().equals("if")) proceed=true;
  	  	if(type!=null && type.eS().equals("elseif")) if(pass) proceed=false; else proceed=true;
  	  	if(type!=null && type.eS().equalsIgnoreCase("EndIf")){
  	  		if(pass) proceed=false; else proceed=true; 
  	  	}
  	  	if(type!=null && type.eS().equals("else")) {
  	  		if(pass)proceed=false;else proceed=true;
  	  	}
    	// Conditions whose method is "Exist" are not evaluated here but fall through to the "if"
    	// branch below.
    	if(proceed && method!=null && !method.eS().equals("Exist") 
    			&& executeExpression(null,exp.eS(),method.eS(),results,resultSets,inbound)){
    		pass=true;
    		resultSets=processChildInstructions(nxt,resultSets,inbound);
    		passN.aBoo(pass);
    	}else if(type.eS().equals("if") && !pass && proceed
    			&& executeExpression(null,exp.eS(),method.eS(),results,resultSets,inbound)){
    		pass=true;
    		resultSets=processChildInstructions(nxt,resultSets,inbound);
    		passN.aBoo(pass);
    	}else if(type.eS().equals("else") && !pass && proceed){
    		pass=true;
			resultSets=processChildInstructions(nxt,resultSets,inbound);
			passN.aBoo(pass);
    	}else if(proceed){
    		pass=false;
    	}
    	
    }
    }
    nc.release();
    
  }
 
  /**
   * Applies the same chain rules as processCondition without running any children. Returns the
   * last Condition node that passed, or null when none did.
   */
  public Nug fetchConditionInstruction(Nug inst,Nug results,Nug resultSets,Nug inbound)
  {
    NugCur nc=NugCur.getInst(inst);
    Nug nxt=null;
    boolean proceed=false;
    boolean pass=false;
    Nug condi=null;
    
    while((nxt=nc.getNext())!=null){
    	if(nxt.eLabel()==lCondition){
    	
    	Nug exp=nxt.getIA(lexpression);
    	Nug method=nxt.getIA(lexecuteMethod);
    	Nug type=nxt.getIA(ltype);
  	  	if(type!=null && type.eS().equals("if")) proceed=true;
  	  	if(type!=null && type.eS().equals("elseif")) if(pass) proceed=false; else proceed=true;
  	  	if(type!=null && type.eS().equalsIgnoreCase("EndIf")){
  	  		if(pass) proceed=false; else proceed=true; 
  	  	}
  	  	if(type!=null && type.eS().equals("else")){
  	  		if(pass)proceed=false;else proceed=true;
  	  	}
    	if(proceed && method!=null && !method.eS().equals("Exist") 
    			&& executeExpression(null,exp.eS(),method.eS(),results,resultSets,inbound)){
    		pass=true;condi=nxt;
    	}else if(type.eS().equals("if") && !pass && proceed
    			&& executeExpression(null,exp.eS(),method.eS(),results,resultSets,inbound)){
    		pass=true;condi=nxt;
    	}else if(type.eS().equals("else") && !pass && proceed ){
    		pass=true;condi=nxt;
    	}else if(proceed){
    		pass=false;
    	}
    	
    }
    }
    nc.release();
    return condi;
  }
// This file is an excerpt of the BodMaker class. It covers the code that builds the BOD message,
// handles the verb and its variation and accounting data, and manages the message and cursor lists.
// Members from the rest of the class that this excerpt uses:
//   public Nug getNextInstruction(String instName)
//   public void setReturnsStatus(Nug resultSets, Nug ei)
//   public synchronized void WriteOutbox(Nug outbound, String pin, String versionID, Nug logicalId, Nug ss)
//   public synchronized void sendMessage(Nug extInst, Nug resultSets, Nug inbound)
//   public Nug doInstruction(Nug inst, Nug results, Nug resultSets, Nug inbound)
//   public void processCondition(Nug inst, Nug results, Nug resultSets, Nug inbound, Nug passN)
//   public String getError(Nug inMsgDet)
//   public Nug getAccountingEntity(Nug vN, Nug resultSets, Nug inbound)
//   public Nug getLocationId(Nug vN, Nug resultSets, Nug inbound)
//   public Nug buildBod(Nug elements, Nug results, Nug resultSets, Nug inbound, Nug passN)
//   public Nug executeApi(String apiName, Nug child, Nug element, Nug results, Nug resultSets, Nug inbound)
//   protected Nug fetchFromInbound(Nug inbound, String s)
//   public synchronized Nug executeSql(Nug sqlI, Nug resultSets, Nug inbound)
//   public synchronized Nug executeSql(Nug sqlI, Nug results, Nug resultSets, Nug inbound, Nug lines)
//   public synchronized Nug buildLineSql(Nug sqlI, Nug resultSets, Nug inbound)
//   public synchronized Nug processSqlDefinition(Nug sqlDefI, Nug resultSets, Nug inbound)
//   public synchronized Nug makeActionCriteria(String changedate, Nug inbound, Nug ovA)
//   public String getUTCDate()
	
	
	/**
	 * While the static EXIT_PI is set, every instance skips every instruction and returns
	 * resultSets unchanged, so one bad BOD stops all processing here.
	 */
	public synchronized Nug doInstruction(Nug inst, Nug results, Nug resultSets, Nug inbound, Nug child) {
		Nug looptype = inst.getIA(llooptype);
		Nug type = inst.getIA(ltype);
		Nug last = inst.getIA(llastInstruction);
		String typeS = null;
		boolean pass = false;
	
		
		if (!EXIT_PI ) {
		
			if (type != null) { typeS = type.eS(); }
			
			// Branch order matters: the SqlDefinition and Condition checks must precede the plain
			// GENERAL case. "VERB" and the Condition "GENERAL" match case-sensitively, while the
			// other types ignore case.
			if (type != null && typeS.equalsIgnoreCase("SQL")&& looptype != null && looptype.eS().equals("false") && inst.getL(lElements) == null) {
				resultSets = executeSql(inst, results, resultSets, inbound, null);	
			} else if (type != null && typeS.equalsIgnoreCase("SQL") && inst.getL(lElements) != null) {
				if (looptype != null && looptype.eS().equalsIgnoreCase("false")) {
					if (inst.getL(lStatement) != null) {
						if (applicationArea != null) {						
							resultSets = executeSql(inst, resultSets, inbMsg);
						} else {
							resultSets = executeSql(inst, resultSets, inbound);
						}
						Nug elements = inst.getL(lElements);
						// A header pass that follows a line loop (processingHeader false) on a
						// non-empty root starts a fresh noun node, so its header is not appended
						// to the previous document.
						if (rootC != null && rootC.getColl().getHead() != null && !processingHeader) {
							Nug nn = new Nug("", Lug.really(noun));
							rootC.setColl(nn);					
						}	
						processingHeader = true;
						Nug rootn = buildBod(elements, results, resultSets, inbound, null); 	
						if (rootC != null) {
							rootC.setColl(rootn);
						}
					} else {
						Nug elements = inst.getL(lElements);		
						if (rootC != null && rootC.getColl().getHead() != null && !processingHeader) {
							Nug nn = new Nug("", Lug.really(noun));
							rootC.setColl(nn);					
						}	
						processingHeader = true;
						Nug rootn = buildBod(elements, results, resultSets, inbound, null); 
						if (rootC != null) {
							rootC.setColl(rootn);
						}			
					}
				} else if (looptype != null && looptype.eBoo() ) { 
					// Clearing processingHeader lets the next non-looping SQL header start a new
					// noun root.
					processingHeader = false;	
					Nug BODE = new Nug("", lBpcsDoc);
					if (inst.getL(lElements) != null) {
						buildLineSql(inst, resultSets, inbound);
					}
				}
			}
				else if (type != null && typeS.equalsIgnoreCase("GENERAL") && inst.getL(lSqlDefinition) != null) {
				resultSets = processSqlDefinition(inst, resultSets, inbound);
			} else if (type != null && typeS.equals("VERB")) {
				AddVerbToBod(inst, resultSets, inbound);
			} else if (type != null && typeS.equals("GENERAL") && inst.getL(lCondition) != null) {
				Nug passN = new Nug(false, lpass);
				processCondition(inst, results, resultSets, inbound, passN);
				pass = passN.eBoo();
			} else if (type != null && typeS.equalsIgnoreCase("GENERAL")) {
				resultSets = doInstruction(inst, results, resultSets, inbound);
			} else if (type != null && typeS.equalsIgnoreCase("external")) {		
					sendMessage(inst, resultSets, inbound);
			} else if (type != null && type.eS().equalsIgnoreCase("PCML")) {
				executeApi(inst.getIA(lname).eS().trim(), child, inst, null, resultSets, inbound);
			} else if (inst.eLabel() == lExecuteInstruction && last != null && last.eBoo() == true) {
				WriteOutbox(rootC.getColl(), bodname, versionID, logicalID, secC.getColl());
				sendMessage = true;
			} else if (inst.eLabel() == lExecuteInstruction) {
				Nug name = inst.getIA(lname);
				String s = name.eS().trim();
			
				// Return status is set before the next named instruction runs, so that instruction
				// sees the status of this one.
				setReturnsStatus(resultSets, inst);
				Nug ins = getNextInstruction(s);
				if (ins != null) {
					resultSets = doInstruction(ins, results, resultSets, inbound);
				}
			}
		}

		return resultSets;
	}
	
	
	/**
	 * The first child of the result is the data-area name attribute. Each following child copies
	 * start, length, type, precision and value from its definition.
	 */
	public Nug fetchDataArea(Nug dataAreaInst) {
        Nug buffy = new Nug("", lDataArea);
		Nug daN = dataAreaInst.getIA(lname);
		NugCur nc = NugCur.getInst(dataAreaInst);
		Nug nxt = null;
		String name = null;
	
		buffy.insHead(daN);
		while ((nxt = nc.getNext()) != null) {
			name = nxt.getIA(lname).eS();
			Nug x = new Nug("", Lug.Really(name));
			x.setIA(nxt.getIA(lstart));
			x.setIA(nxt.getIA(llength));
			x.setIA(nxt.getIA(ltype));
			x.setIA(nxt.getIA(lprecision));
			x.setIA(nxt.getIA(lvalue));
			buffy.insTail(x);
		}
		setMsgXCtrl(rsMsgx);	
		rsMsgx.setSecStuff(secC.getColl());	
		this.sendBpcs(buffy);
		Log.addLog(311, buffy, "BodMaker:fetchDataArea");
		nc.release();
		return buffy;
	}
	
	
	public synchronized Nug AddVerbToBod(Nug inst, Nug resultSets, Nug inbound) {
		Nug vn = inst.getL(lVerb);
		Nug vname = vn.getIA(lname);
		Nug ovA = vn.getIA(lactionCode); 
		Nug lBODID = Lug.really("BODID");	
		Nug newMsg = new Nug("", Lug.really(noun));
		BodCreator bc = BodCreator.getInst();
		Nug DataArea = new Nug("", lDataArea);
		Nug lverb = Lug.really(vname.eS());
		Nug Verb = new Nug("", lverb);
		String tenantid = null;
        boolean zero=false;
        
		if (resultSets.getHead().getL(lLXGlobal).getL(lDefaultTenant) != null) {	
			tenantid = resultSets.getHead().getL(lLXGlobal).getL(lDefaultTenant).eS();
			Log.addLog(325, tenantid, "setverb:tenantid");			
		} else if (tenantid == null || tenantid.length() == 0) {
			tenantid = lxbodT.getLXToBODTenantIdTranslation("");
		}
		Nug TenantID = new Nug(tenantid, lTenantID);
		Nug AccountingEntity = getAccountingEntity(vn, resultSets, inbound);
		Nug LocationId = getLocationId(vn, resultSets, inbound);
		Nug variationID = null ;
		if (inbound.getL(lCriteria) != null) {
			variationID = inbound.getL(lCriteria).getL(lEqual).getL(lvariationID);
		} 
		
		if (TenantID != null) {
			Verb.insTail(TenantID);	
		}
		
		if (AccountingEntity != null && AccountingEntity.eS().trim().length() > 0) {
			Verb.insTail(AccountingEntity);	
			// An accounting entity of "0" or "00" is still added to the verb, but it flags an
			// error and dumps the inbound message.
			if (AccountingEntity.eS().equals("0") || AccountingEntity.eS().equals("00")) {
				error = true;
				System.out.println("Zero Accounting Entity check data");
				inbound.diagnose();
			}
		} 
		
		if (LocationId != null && LocationId.eS().trim().length() > 0 ) {
			Verb.insTail(LocationId);
		}
		
		if (variationID != null && senderReference != null) {
			Verb.insTail(senderReference.getIA(lvariationID));	
		}
	
		// An action code of "none" on a "load" verb is replaced by the verb name, e.g. "none"
		// becomes "load".
		if (ovA != null && ovA.eS().equalsIgnoreCase("none") && vname != null && vname.eS().equalsIgnoreCase("load")) {
			ovA.aS(vname.eS());
		}
		 
		String changedate = getUTCDate();
		Nug actCrit = makeActionCriteria(changedate, inbound, ovA);
		
		// Acknowledge verbs never carry action criteria.
		if (actCrit != null && Verb.eLabel() != lAcknowledge) {
			Verb.insTail(actCrit);	
		}

		// A verb is only wrapped into a message when senderReference has non-blank text. Otherwise
		// the error flag is set and the root is returned as built so far.
		if (senderReference != null && senderReference.eS().trim().length() != 0) {
			
			String bodid = bc.buildSenderReferenceID(Verb, senderReference.eS(), noun);
			  
			if (Automation != null ) {
				// BAD_BOD is static and only reassigned when Automation is configured, so an
				// earlier true value persists across instances.
				BAD_BOD = doIAutomate(bodid, TenantID.eS());
				
			} else if (zero) {
				error = true;
			} 
			
			// On a bad BOD the SAID row is marked with status 6, and the outbound is shut down
			// only once because EXIT_PI guards it. The root is returned without a verb or
			// application area.
			if (BAD_BOD) {
				Log.addLog(0, "RestartingAdapter");
				Nug said = fetchFromInbound(inbound, "SAID");
				if (said != null) {
					setBadBod(6, said.eS());
				}
				if (!EXIT_PI) {
					System.out.println("Auto shutdown of extension outbound");
					shutdown();
				}
				
				EXIT_PI = true;
				 
				return rootC.getColl();
			} 
			
			Nug nspDef = inbound.getL(lNamespaceDefinition);
	
			if (nspDef == null && namSpDef != null) {
				nspDef = namSpDef; 
			}
			newMsg = bc.makeNamespace(nspDef, newMsg, vname.eS());
			newMsg.aLabel(new Nug(vname.eS() + noun)); 
			
			Nug lid = this.logicalID; 
			if (lid != null && lid.eS().indexOf("lid") == -1) {
				lid.aS("lid://" + lid.eS()); 
			}
			Nug apparea = BodCreator.makeDefaultAA(changedate, lid.eS());
			Nug isWS = inbound.getL(lIsWebService);
			
            // Process with a non-Add action (not a web service) uses a stored nonzero variation id
            // from the XID table, or removes it and zeroes it. Process Add removes the variation
            // id. Only Process Add and Sync store XID entries.
            if (Verb.eLabel() == lProcess) {
            	Nug ac = actCrit.getL(BodCreator.lActionExpression);
            	Nug action = ac.getIA(lactionCode);
            	if (Verb.eLabel() == lProcess && !action.eS().equalsIgnoreCase("Add") && isWS == null) {
            		String varid = getVariationIdFromXid(ac, senderReference, TenantID);
            		if (varid != null && !varid.equals("0")) { 
            			resetVariationId(rootC.getColl(), senderReference, varid);	
            		} else { 
                		removeVariationId(rootC.getColl(), senderReference);
                		Verb.delL(lvariationID);
            			senderReference.getInstaTellMe().getL(lvariationID).aI(0); 
            		}
            	} else if (isWS == null) {
                	removeVariationId(rootC.getColl(), senderReference);
                	Verb.delL(lvariationID);
            		senderReference.getInstaTellMe().getL(lvariationID).aI(0); 
            	}                        	
            	if (Verb.eLabel() == lProcess && isWS == null) {
            		saveToXId(actCrit, senderReference, TenantID, Verb);
            	}
            } else if (Verb.eLabel() == lSync) {
            	if (actCrit != null) {
					saveToXId(actCrit, senderReference, TenantID, Verb);
            	}
            } else if (Verb.eLabel() == lAcknowledge) {
            	removeVariationId(rootC.getColl(), senderReference);
            }	
        	boolean reject = false;	
			if (applicationArea != null) {
				applicationArea.aLabel(Lug.really("OriginalApplicationArea"));
				Verb.insTail(applicationArea);
				reject = insertResponse(Verb);
				// A rejected response blanks the accounting entity and location to a single space
				// instead of removing them.
				if (reject) {
					if (Verb.getL(lAccountingEntityID) != null) {
						Verb.getL(lAccountingEntityID).aS(" ");
					}
					if (Verb.getL(llocationID) != null) {
						Verb.getL(llocationID).aS(" ");
					}	
				}	
			} 
			
			// Final layout: the message holds ApplicationArea (with BODID) and then DataArea.
			// DataArea holds the Verb followed by the previously built noun content.
			DataArea.insTail(Verb);			
			apparea.getL(lBODID).aS(bodid);
			newMsg.insTail(apparea);
			DataArea.insTail(rootC.getColl());
			newMsg.insTail(DataArea);
			DataArea = null;
			actCrit = null;
			Verb = null;
			LocationId = null;
			AccountingEntity = null;
	
			bc.release();
			if (rootC != null) {
				rootC.setColl(newMsg);
			}
			// The confirm BOD is built only for rejected responses to an inbound message, after
			// rootC holds the finished message it clones.
			if (applicationArea != null && inMsgDet != null && (reject == true)) {
				makeConfirm(applicationArea);
			} 
			Log.addLog(311, rootC.getColl(), "BodMaker:addVerb"); 
			return rootC.getColl();
		} else {
        	error = true;
        	System.out.println("badsenderreference");
            return rootC.getColl();
        }
	}
	
	
	
	 /**
	  * Example: with tenant "T1" and value "10,20", a bodid containing "T1:20:" returns true. The
	  * break ends only the token loop, but a true result is never reset.
	  */
	 public boolean doIAutomate(String bodid, String ten) {
			NugCur nc = NugCur.getInst(Automation);
			Nug nxt = null, type = null, val = null;
			boolean auto = false;
			String s = null;
		
			while ((nxt = nc.getNext()) != null) {
				type = nxt.getIA(ltype);
				val = nxt.getIA(lvalue);
				if (type != null && type.eS().equalsIgnoreCase("AccountingEntity")) {
					StringTokenizer st = new StringTokenizer(val.eS(), ","); 
					while (st.hasMoreElements()) {
						s = st.nextToken();
						if (bodid.indexOf(ten+":" + s + ":") != -1) {  
							auto = true;
							break;
						}	
					}
				}
			}
			nc.release();
			return auto;		
	}

	/**
	 * The SAID is normalised through BigDecimal so only numeric text reaches the SQL, e.g. " 0042
	 * " becomes "42". Non-numeric input is logged and no update runs.
	 */
	public synchronized void setBadBod(int value, String said) {
		String saidNum = null;
		try {
			saidNum = new java.math.BigDecimal(said.trim()).toPlainString();
		} catch (NumberFormatException e) {
			Log.addLog(0, "BodMaker:setBadBod invalid SAID");
			return;
		}
		String sql = "UPDATE SAFE_BOX SET SAINUSE=" + value + " WHERE SAID=" + saidNum;
		MsgXCtrl rsMsgx = FactMsgX.getFactMsgXInst();
		rsMsgx.init(null, null, null, null, false, null);   
		rsMsgx.setSecStuff(secC.getColl());
		
		Nug execmsg = new Nug("execute", lBpcsDoc);
		Nug statement = new Nug(sql, lStatement);
		execmsg.aS("execute");
		execmsg.insTail(statement);
		Nug temp = null;
		temp = rsMsgx.routeMsg(execmsg);
		rsMsgx.release();
	}
	
	public void shutdown() {
		this.sendBpcs(new Nug("", Lug.really("ShutDown")));
	}
	
	/**
	 * Each new control gets its own BpcsDoc and security data. It is appended to the tail of
	 * msgxv, and its fact map becomes this object's fm.
	 */
	public synchronized MsgXCtrl addToList() {
		MsgXCtrl rsMsg = FactMsgX.getFactMsgXInst();
		rsMsg.init(null, null, null, null, false, null);
		rsMsg.setSecStuff(secC.getColl());
		BpcsDoc bd = new BpcsDoc();
		bd.setMsgXCtrl(rsMsg);
		rsMsg.setBpcsDoc(bd);
		this.fm = rsMsg.getFactMap();	
		msgxv.insTail(new Nug(rsMsg));	
		Log.addLog(300, msgxv.getColl(), "ExtCursor:add" + Thread.currentThread().getName()+ "" + rsMsg.getId());
		return rsMsg;
	 }
	
	/**
	 * Returns the newest control, or creates and appends one when the list is empty.
	 */
	public synchronized MsgXCtrl getLastMsgX() {
		
		msgxv.clear();
		if (msgxv.getHead() != null) {
			MsgXCtrl m = (MsgXCtrl)msgxv.getTail().eO(); 
			Log.addLog(300, msgxv.getColl(), "BodMaker:getLast" + Thread.currentThread().getName() + "" + m.getId() + noun);
			return m;
		}
		return addToList();
	}
	
	/**
	 * The return envelope is cleared and the control released before its BpcsDoc link is dropped
	 * and the tail node deleted.
	 */
	public synchronized void removeLast() {
		 msgxv.clear(); 
		 Nug x = msgxv.getTail();
		 if (x != null) {
			 MsgXCtrl m = (MsgXCtrl)x.eO();
			 m.setRetEnv(null);  
			 m.release();
			 m.setBpcsDoc(null);
			 msgxv.getColl().delTail();
		 }	
		 Log.addLog(300, msgxv.getColl(), "ExtCursor:remove");
	}
	
	
	/**
	 * The dot-separated xpath is followed one segment at a time. When a node's label matches the
	 * current segment, the cursor descends into it, e.g. "Order.Line" enters Order, then Line.
	 * Every node with the sender reference label loses its variationID attribute.
	 */
	public void removeVariationId(Nug root, Nug senderRefernce) {
	
		Nug xp = senderReference.getIA(lxpath);
		NugCur nc = NugCur.getInst(root); 
		String p = xp.eS();
		int k = p.indexOf('.');
		String el = null; 
		
		if (k != -1) {
			el = p.substring(0, k);
		} else {
			el = p;
		}
		
		Nug nxt = null;
		boolean found = false;
		while ((nxt = nc.getNext()) != null) {
			if (nxt.eLabel() == senderReference.eLabel()) { 
				found = true;
				Nug attr = nxt.getInstaTellMe();
				if (attr.getL(lvariationID) != null) {
					attr.delL(lvariationID);
				}
			} else if (nxt.eSLabel().equals(el)) {
				p = p.substring(k + 1);
				k = p.indexOf('.');
				if (k != -1) {
					el = p.substring(0, k);
				} else {
					el = p;
				}
				nc.setColl(nxt);
			}
		}
		nc.release();
	}
	
	
	
	
	/**
	 * The xpath is walked as in removeVariationId. The existing variationID attribute is
	 * overwritten with varid, and none is added where it is absent.
	 */
	public void resetVariationId(Nug root, Nug senderRefernce, String varid) {
	
		Nug xp = senderReference.getIA(lxpath);
		NugCur nc = NugCur.getInst(root); 
		String p = xp.eS();
		int k = p.indexOf('.');
		String el = null; 
		
		if (k != -1) {
			el = p.substring(0, k);
		} else {
			el = p;
		}
		
		Nug nxt = null;
		boolean found = false;
		while ((nxt = nc.getNext()) != null) {
			if (nxt.eLabel() == senderReference.eLabel()) { 
				found = true;
				Nug attr = nxt.getInstaTellMe();
				if (attr.getL(lvariationID) != null) {
					attr.getL(lvariationID).aS(varid);
				}
			} else if (nxt.eSLabel().equals(el)) {
				p = p.substring(k + 1);
				k = p.indexOf('.');
				if (k != -1) {
					el = p.substring(0, k);
				} else {
					el = p;
				}
				nc.setColl(nxt);
			}
		}
		nc.release();
	}
	
	
	/**
	 * The tenant is stored on senderReference before the lookup. An Add action or missing action
	 * code yields "0".
	 */
	public String getVariationIdFromXid(Nug ac, Nug senderRef, Nug tenant) {	
		
		senderReference.setIA(tenant);
		Long varid = 0L;
		if (ac != null && ac.getIA(lactionCode) != null && !ac.getIA(lactionCode).eS().equalsIgnoreCase("Add")) {
			varid = XIDDao.getVariationId(senderReference, secC.getColl(), noun);
		} 
		return String.valueOf(varid);	
	}
	
	
	public void saveToXId(Nug actCrit, Nug senderReference, Nug tenant, Nug verb) {
		Nug ac = actCrit.getL(BodCreator.lActionExpression);  
		senderReference.setIA(tenant);	
		if (verb.eLabel() == lProcess && ac != null && ac.getIA(lactionCode) != null && ac.getIA(lactionCode).eS().equalsIgnoreCase("Add")) {
			XIDDao.updateXID(senderReference, secC.getColl(), noun);
		} else if (verb.eLabel() == lSync) {
			XIDDao.updateXID(senderReference, secC.getColl(), noun);		
		}
	}
	
	/**
	 * This assumes rootC holds an ApplicationArea and a DataArea with an Acknowledge verb and the
	 * noun element. The noun becomes a BOD element that holds only the original application area.
	 */
	public void makeConfirm(Nug applicationArea) {
		Nug lnoun = Lug.really(this.noun);
		Nug lBOD = Lug.really("BOD");
		confirmBod = (Nug)rootC.getColl().clone();
		confirmBod.aLabel(Lug.really("ConfirmBOD")); 
		confirmBod.getL(lApplicationArea).getL(lBODID).aS(applicationArea.getL(lBODID).eS()); 
		confirmBod.getL(lDataArea).getL(lAcknowledge).aLabel(Lug.really("Confirm")); 
		confirmBod.getL(lDataArea).getHead().delL(lResponseCriteria);
		confirmBod.getL(lDataArea).getL(lnoun).aLabel(lBOD); 
		confirmBod.getL(lDataArea).getL(lBOD).delAll();
		confirmBod.getL(lDataArea).getL(lBOD).insTail(applicationArea);
	}
	
	public boolean insertResponse(Nug dataArea) {			
		Nug action = lxOutMsg.getIA(lname);
		Nug actionCode = new Nug("", lactionCode);
		String rejectS = null;
		boolean reject = false;
		
		// Any error text from the inbound details means Rejected. Otherwise the outbound message
		// name is used, and Accepted when that is absent.
		if (inMsgDet != null && (rejectS = getError(inMsgDet)) != null) {
			if (rejectS != null) {
				actionCode.aS("Rejected");
				reject = true;
			}	
		} else if (action != null) {
			actionCode.aS(action.eS());
		} else {
			actionCode.aS("Accepted"); 
		}
		
		Nug rc = new Nug("", lResponseCriteria);
		Nug re = new Nug(actionCode.eS(), lResponseExpression);
		// Non-blank error text replaces the action code as the expression text. The action code is
		// still kept as an attribute.
		if (rejectS != null && rejectS.trim().length() > 0) { 
			re.aS(rejectS);
		}
		re.setIA(actionCode);
		rc.insTail(re);
		dataArea.insTail(rc); 	
		return reject; 
		}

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
	   
	   public boolean IsWherevalid(String up, Nug results, Nug resultSets, String sql, Nug sqlF, Nug lFrom) {
		   
		   //lets make sure the where clause is valid	   
		   int where = up.indexOf( " WHERE" );
		   boolean valid = true;
		   Nug temp = new Nug("", lFrom);
		
		    if ( where != -1 ) {	
			    
		    	valid = isValidWhere(up.substring(where));
			}
			
			// An incomplete WHERE yields a no-rows result, so the loop driven by it stops instead
			// of running the SQL.
			if (valid == false) {  //if invalid, set the rowcount to 0
	
				Log.addLog(0, "Sql where clause incomplete:",  up);
			
				
				 temp = makeNoRows(temp, sql, sqlF);  // we need to set to 0 no more loop
				 // Results are used only outside header processing and when present; otherwise
				 // resultSets.
				 if (processingHeader == false && results != null) {
	                results = addToResultSet(temp, results);
				 } else {
					 resultSets = addToResultSet(temp, resultSets); //should be the same instance as results but here for safety
				 }
				 
				 
			}
			
			temp = null;
	    return valid;
	   }
	   
	 
	   public void processTheWhile(Nug inst, Nug results, Nug resultSets, Nug inbound) {
		  
		   Nug type = inst.getIA(ltype);
		   Nug looptype = inst.getIA(llooptype);
		   // Recorded only for a looping instruction whose type is exactly "SQL"; otherwise the
		   // previous instruction is kept.
		   if (looptype != null && looptype.eBoo() && type != null && type.eS().equals("SQL")) {
			   loopTypeInstruction = inst;
		   }
	   }
	  
	   
	   
	   public synchronized void processLineElement(Nug parent, Nug element, Nug results, Nug resultSets, Nug inbound,
			   Nug passN, Nug lines) {
		  
		   Nug h = element.getHead();
		   Nug name = element.getIA(lname);
		   // The trimmed name attribute becomes the label of the node built; an element without a
		   // name cannot be processed here.
		   Nug nameL = Lug.Really(name.eS().trim());
		   Nug child = new Nug("", nameL);
		   Nug xpath = element.getIA(lxpath); 
		   Nug translation = element.getIA(ltranslation);
		   Nug expRule =  element.getIA(lexpressionRule);
		   Nug value = element.getIA(lvalue);
		   Nug srid = element.getIA(lsrid);
		   Nug format = element.getIA(lformat);
		   Nug field = element.getIA(lfield);
		   Nug widget = element.getIA(lwidget);
		   Nug datetime = null;
		   Nug condi = element.getL(lCondition);
		   int condiCnt = countMyCondtions(element);
		   int currentCnt = 0;
		   Nug we = null;
		   
		   if (h != null) {
			   we = element.getL(lWorkElement);
		   }
		   
		   if (h != null) {
		        datetime = element.getL(lDateTime);
		   }
		   
		   NugCur nc = NugCur.getInst(element);
		   boolean always = ( (expRule != null && expRule.eS().equals("AlwaysAddElement")));
		   boolean emailU = ((expRule != null && expRule.eS().equals(lAddElementIfValidEmail)));
		   boolean translateme = (translation != null && translation.eS().equals("DataElement"));
		   boolean sorlxxref = (translation != null && translation.eS().equals("SorLxXRef"));
		   
		   boolean only = attOnly(element);
		   boolean removeEmail = false;
		   
		   Nug concat = null;
		   
		   if (h != null) {
		        concat = element.getL(lConcatenation);
		   }
		   
			  
		   Nug nxtI = null;
		   boolean exit = false;
		   boolean processedC = false;
		   
		   // With no pass node from the caller, pass is false when the element has any child other
		   // than NormalAttribute (attOnly) and true otherwise.
		   if (passN == null) {
        	   if (only == true) {
        		   passN =  new Nug(false, lpass);
        	   } else { 
        	       passN =  new Nug(true, lpass);
        	   }
		   }
		   
		     
		   if (srid != null && srid.eBoo() == true) {
        	    child = addAddSRIDAttributes(child, resultSets, inbound);
        	    senderReference = child;
           }
        	   
           if (h == null) {
        	   child = noChildElements( child,  field,  results,  resultSets,  inbound,  value,
        			                           translateme, xpath, element);
              
        	   // noChildElements returns a new child, so the SRID attributes set before it must be
        	   // applied again.
        	   if (srid != null && srid.eBoo() == true) {  //for xmls the sender ref element has Children (needs to be done after the above) for the give is element
            	    child = addAddSRIDAttributes(child, resultSets, inbound);
            	    senderReference = child;
               }
        	   
        	
        	   if (sorlxxref == true) {
        		   child = translateSor(child);
        	   }   
     					   
        	   // A child labelled like its parent gives its text to the parent instead of nesting.
        	   if (parent.eLabel() == child.eLabel()) {
       			   parent.aS(child.eS());
        	   } else if ((removeEmail == false) && (emailValC != null) && (CheckEmailPath(xpath) == true)) {
        		   if (ValidateEmail(child.eS()) == true) {
        			   parent.insTail(child); 
        			} else {
        			   removeEmailParent(parent, xpath, lines);
        			   removeEmail = true;
        			
        		   }
        		   
        	   } else if ( parent.getL(child.eLabel()) != null && passN.getL(lConditionedMappings) == null) {
        		   parent.replL(child);
        	   } else if (always == true || (always == false && (child.eS().trim().length() > 0 ) )) {
        		   parent.insTail(child);
        	   }
           
        	   
           } 
           
           if (widget != null && widget.eS().equals("Arithmetic") == true) {  //do not use arithmetic processCalculateEpxression have it a little diffent than condition
        	    
        	   child = processMyArithmetic(parent, element, child, results, resultSets, inbound,  translation, lines);
        	   
        	   if (always == true || (always == false && (child.eS().trim().length() > 0 )) ) {
        		   if (parent.getL(child.eLabel()) != null) {
        			   parent.getL(child.eLabel()).aS(child.eS());
        		   } else {
        			   parent.insTail(child);
        		   }
        	   }
        	   
        	   // Arithmetic elements skip the child loop below, because processMyArithmetic
        	   // already walked the conditions, work elements and attributes.
        	   exit = true;
           }
           
          while (exit == false) {
        		nxtI = nc.getNext();
        		if (nxtI != null) {
        			Log.addLog(311, nxtI, "BodMaker:ProcessLineElement");
        	      // Only the first ArithmeticExpression condition is calculated; once processedC
        	      // is set, later Condition children match no branch and are skipped.
        	      if (nxtI.eLabel() == lCondition && processedC == false) {
        	    	  Nug type = nxtI.getIA(ltype);
	                    if (type.eS().equals("ArithmeticExpression")) {
	                    	Nug ans = expC.processCalculateEpxression(parent, nxtI, results, resultSets, inbound);
	                    	if (ans != null) {
	                    	   child.aS(ans.eS());
	                    	}
	        			   
	                    	   if (parent.getL(child) != null) {
	                    		   parent.getL(child).aS(child.eS());   
	                           } else {
		        			       parent.insTail(child);
	                           }
	                    	   processedC = true;
	                    	   Log.addLog(322, parent, "BodMaker", child);
	                      } else {	 
        	    	      // currentCnt counts only non-arithmetic conditions, so paired with
        	    	      // condiCnt it tells doTheCondition which condition is the last.
        	    	      currentCnt ++;
        			      doTheCondition(child, type, passN, parent, element, results, resultSets, inbound, nxtI, currentCnt, condiCnt, lines);
	                    }
                  } else if (nxtI.eLabel() == lNormalAttribute) {
        		      child = addAttribute(nxtI, child, results, resultSets, inbound, noun, field, value, translation, xpath, lines);
			          if (translateme == true && we == null) {   //WE null check for the case Ig is not in path from root and there is a we below it.
			        	  child = translateValue(child, xpath);
			          }
			         
			        if (concat == null) {  //it may get added in the concatenation Ig
			          boolean noatt =  false;
			          if (pathLExists(xpath.eS(), lines) == true) {
			        	  noatt =  doIAddAttribute(parent, child);  //IF PATH HAS PARENTS (xpath path passed in orginaly starting at root
	        	      } 
	        	
			          if (noatt == false) {
	                     // The first three rules need ConditionedMappings on the pass node, and
	                     // accept a blank child only when the element has no field, condition or
	                     // work element.
	                     if  (only == false && passN != null && passN.getL(lpassSingle) != null && passN.getL(lpassSingle).eBoo() == true && 
			        			  passN.getL(lConditionedMappings) != null && (child.eS().trim().length() > 0 || (field == null && condi == null && we == null))) {
				         parent = doIAdd(parent, child);
	                    }  else if  (only == false && passN != null && passN.getL(lpassSingle) == null && passN.getL(lConditionedMappings) != null  && 
	        				 (child.eS().trim().length() > 0 || (field == null && condi == null && we == null))) {
	          	             parent = doIAdd(parent, child);    
		                } else if  (only == false && passN != null && passN.getL(lpassSingle) != null && passN.getL(lpassSingle).eBoo() == true && 
			                   passN.getL(lConditionedMappings) != null && child.eS().trim().length() > 0 && field != null) {
			           		parent = doIAdd(parent, child);        	    	 
		                }  else if (only == false && (always == true || (passN != null && passN.eBoo() == true && child.eS().trim().length() > 0))) {
		                	    // If the parent already is this element and carries the noun
		                	    // label, attributes are merged into it rather than nesting a
		                	    // second copy.
		                	    if (parent.eLabel() == child.eLabel() && parent.eSLabel().equals(noun)) {
		                	    	noatt = doIAddAttribute(parent, child); //if ld=rl we need to add the attribute, not the same child
		                	    } else {
		                	        parent = doIAdd(parent, child);
		                	    }
		                }
	                 }//end try to add at
                  }//end if we added the attribute above
                  Log.addLog(322, parent, "BodMaker", child);
        	     
	            } else if (nxtI.eLabel() == lSqlDefinition) {  
		              // A fresh norow flag for each SqlDefinition, so one query's empty result
		              // does not mark the next.
		              Nug norow = new Nug(false, lnorow);
			          if (passN == null) {
			        	  passN = new Nug(false, lpass);
			          }
			          
			          // The widget travels on the pass node so the SQL step can see it.
			          if (widget != null) {
			        	   passN.insTail(widget);
			          }
			          child = executeLineChildSqlDefinitionSave(parent, nxtI, child, results, resultSets, inbound, value, element, norow, passN, lines);
			       
			          if ( (passN.eBoo() == false) || (passN.eBoo() == true && passN.getL(lConditionedMappings) != null)  ) { //all att already added 
		        	
			        	  if (value != null) {   //pcml sets value and pass equals false
				          	 child.aS(value.eS());
				          	 parent.insTail(child);
			        	  } else if (passN != null && passN.eBoo() == false && always == false  && (passN.getL(lConditionedMappings) == null)) {
			        		  Nug cpy = (Nug) xpath.clone(); //pass=false: use a copy of the xpath
		        		      removeParent(cpy, parent, lines);  
              
	                      } else if (passN!= null && passN.eBoo() == true && (null != passN.getL(lConditionedMappings) ) && (parent.getL(child.eLabel()) == null && child.eS().trim().length() > 0)) {
		        		     parent.insTail(child); //while in loop sql may have value need to add
	        	          } else if (passN != null && passN.eBoo() == false && always == false  && passN.getL(lConditionedMappings) != null && multipleChildren(parent, child) == false 
		        		                     && parent.getL(child.eLabel()) != null && parent.getL(child.eLabel()).getHead() == null) {
		        		  Nug cpy = (Nug) xpath.clone();  //pass=false: use a copy of the xpath
		        		  removeParent(cpy, parent, lines);    //its empty and not always and was empty way earlier
		        	     }	        	 
	                } 		                
	            } else if (nxtI.eLabel() == lConcatenation) {
	                 
	                 child = doConcatenation(nxtI, child, results, resultSets, inbound,translation, xpath, lines);
			         if (sorlxxref == true) {
			              child = translateSor(child);
			         }
			         if (srid != null && srid.eBoo() == true) {
			              senderReference = child;
			         }
			     
			         if (always == true) {
			        	 parent.insTail(child);
			         } else if (always == false && (always == true || field != null)) {
			        	 if (always == true || (always == false && (child.eS().trim().length() > 0) )) {
					       parent.insTail(child);
			        	 }
			         } else {
			        	parent.insTail(child);
			         }
			      
			        Log.addLog(313, parent, "BodMaker", child);  
		      } else if (nxtI.eLabel() == lRepeatingChildren || nxtI.eLabel() == lConditionedMappings) {
		              processTheChildren(child, nxtI, parent, xpath, results, resultSets, inbound, passN, lines);
		      }
						              
			  // This chain is separate from the one above, but its labels (WorkElement, DateTime,
			  // Enumerations, ExecuteInstruction, InboundPath, Element) never overlap with those,
			  // so each child is handled by at most one branch.
			  if (nxtI.eLabel() == lWorkElement && nxtI.getL(lSubstring) != null) {
			                 child = doWorkELementString(parent, child, nxtI, results, resultSets, inbound, translateme, xpath);
		                     parent.insTail(child);
		                     Log.addLog(320, parent, "BodMaker", child);
			  } else if (nxtI.eLabel() == lWorkElement ){ //not substr must be above to remove current
				              child = checkDefault(value, child);
		                      doMyWorkElement(parent, child, nxtI, results, resultSets, inbound, datetime, format, translateme, xpath, lines);
     		          
			  }else if (nxtI.eLabel() == lDateTime && nxtI.getL(lExecuteInstruction) != null) {
				              Nug nameA = nxtI.getL(lExecuteInstruction).getIA(lname);
			                  setReturnsStatus( resultSets, nxtI);
			                  child = executeDateTimeApi(nameA.eS(),  child, nxtI,  results,  resultSets,  inbound, format); //copy of execution api
			                  if (parent.getL(child.eLabel()) == null) {
				                    parent.insTail(child); //under root level
			                 } else {
				                parent.getL(child.eLabel()).aS(child.eS());
		             	    
			                 }
			                 Log.addLog(318, parent, "BodMaker", child);
			  
		    } else if (nxtI.eLabel() == lEnumerations) {
			                child = doEnumeration( field, nxtI, child, results, resultSets, inbound,translateme, xpath);
		                    parent.insTail(child);
		                    Log.addLog(321, parent, "BodMaker", child);
		    } else if (nxtI.eLabel() == lExecuteInstruction) {          
			                executeTheInstruction(nxtI, parent, child, results, resultSets, inbound, element);
			  } else if (nxtI.eLabel() == lDateTime && nxtI.getL(lExpressions) != null) {
		                    child = executeExpressions(nxtI, child, results, resultSets, inbound, format);
		                    parent.insTail(child);
		    } else if (nxtI.eLabel() == lDateTime) {
			                child = noChildElements( child,  field,  results,  resultSets,  inbound,  value,
	                                    translateme, xpath, element);
		                 
		                    if (parent.getL(child.eLabel()) == null && child.eS().trim().length() > 0) {
			                    parent.insTail(child);
	                        }
		                    Log.addLog(315, parent, "BodMaker", child);
		                        
			  } else if (nxtI.eLabel() == lInboundPath) {
			                Nug xp = nxtI.getIA(lxpath);
			                Nug n  = null;
			                if (xp != null) {
		        	            // With a Criteria.Equal path, the segment after the last '.' is
		        	            // the inbound key; e.g. "X.Criteria.Equal.Item" looks up "Item".
		        	            int k = xp.eS().indexOf("Criteria.Equal");
		        	 
		        	            if (k != -1) {   
		        	               int last = xp.eS().lastIndexOf(".");
		        	               n = fetchFromInbound(inbound, xp.eS().substring(last + 1 ));
			                       if (n != null) {
			            	          child.aS(n.eS());
			                       }
		        	             }
	        	   
	                         }
		                
		                     // Also used when there is no xpath, no Criteria.Equal, or the key was
		                     // not found in inbound.
		                     if (n == null) {
		        	            child = fromInboundPath(nxtI, child, lines);
		                     }
		               
		                     if (child.eS().trim().length() > 0) {
			                    parent.insTail(child);
		                     }
					      
		
		                  Log.addLog(315, parent, "BodMaker", child);
		                       
		    } else if (nxtI.eLabel() == lElement) {
			                if (nxtI.getHead() != null) {
				               child = updateElement( child, nxtI,  results,  resultSets,  inbound, lines);
			                } else { 
			                   child = setElement(child, nxtI, results, resultSets, inbound);
			                }
			                parent.insTail(child);
		    }
	      
        		} else {
					exit = true;
				}
	 } 
          
        if (child.eLabel() == lAddress) {
        }
        
        // The DateTime variation keeps its value; other variations are rewritten once, and
        // senderReference stores a clone tagged with this element's xpath.
        if (updatedXID == false && variationType != null && variationType.eS().equalsIgnoreCase("DateTime") == false && ((srid != null && srid.eBoo() == true))) { //keep sndr ref
			         child = changeVariationToxid(child, inbound);
			         senderReference = (Nug) child.clone();
			         senderReference.setIA(new Nug(xpath.eS(), lxpath));
			         
		} else  if (srid != null && srid.eBoo() == true) {
			        	 senderReference = (Nug) child.clone();
			        	 senderReference.setIA(new Nug(xpath.eS(), lxpath));
		}
			        
       
        // Falls back to the fixed value attribute only if nothing with this label reached the
        // parent.
        if (parent.getL(child.eLabel())  == null && value != null && value.eS().trim().length() > 0) {
    	       if ((removeEmail == false) && (emailValC != null) && (CheckEmailPath(xpath) == true)) { 
    		 
    		       if (ValidateEmail(value.eS()) == true) {
    			      child.aS(value.eS());
    			      parent.insTail(child);
    			   } else {
    				   removeEmailParent(parent, xpath, lines);
    		    	   removeEmail = true;
    		       }
    	    } else {
    		   child.aS(value.eS());
    		   parent.insTail(child);
    	    }
         } else if (parent.getL(child.eLabel())  == null  && always == true && (child.eSLabel().equals(noun) == false)) {   
    	      child = noChildElements( child,  field,  results,  resultSets,  inbound,  value,  translateme, xpath, element);
    	     if (always == true || (always == false && child.eS().trim().length() > 0) ) {
	    	    parent.insTail(child);
	    	}
         } else if ((removeEmail == false) && (emailValC != null) && (CheckEmailPath(xpath) == true) && (ValidateEmail(child.eS()) == false)) {
    		    removeEmailParent(parent, xpath, lines);
    		    removeEmail = true;
    	}
        
    
      
        // Nothing with this label reached the parent and no ConditionedMappings apply, so the
        // parent path is removed.
        if (parent.getL(child.eLabel()) == null && passN.getL(lConditionedMappings) == null) {  //(no noun) use a copy of the xpath
        	Nug cpy = (Nug) xpath.clone(); 
		    removeParent(cpy, parent, lines);
        }
        
        Log.addLog(315, child, "BodMaker", xpath);
        // passN may come from the caller and this call may have attached the widget to it; it is
        // emptied before returning.
        if (passN != null) {
        	passN.delAll();
        }
        nc.release();
	}
	   
	   public boolean ValidateEmail(String val) {
		   
		   EmailValidator envauk = new EmailValidator();
		   return envauk.validate(val);
	  }
	 
	   public boolean CheckEmailPath(Nug xpath) {
		   
		   String pathS = xpath.eS();
		   Nug next = null;
		   
		   // emailValC is a shared cursor; it is rewound before the scan and again after, so the
		   // next caller starts at the first path.
		   emailValC.clear();
		   boolean found = false;
		   
		   while (found == false && (next = emailValC.getNext()) != null) {
			   // Plain substring match: any listed fragment anywhere in the xpath counts.
			   if (pathS.indexOf(next.eS()) != -1) {
			      found = true;
			   }
		   }
		   
		   emailValC.clear();
		   
		   return found;
	  }
	   
	 public synchronized void removeEmailParent(Nug parent, Nug xpath, Nug lines) {
		 
		 String newPath = null;
		 //ex /Category/Address/City/Email/Email  --this is what we get for xpath plus the selected element must be added
		 Log.addLog( 311, xpath.eS(), "RemoveEmailElement"); 
		   
		  // E.g. "Category.Address.Email.Email": p is "Category.Address.Email", childP "Email",
		  // newPath "Category.Address". With "Address.Email", newPath equals childP and the walk
		  // below is skipped.
		  int lst = xpath.eS().lastIndexOf( "." );  // remove last Email
		  String p = xpath.eS().substring(0, lst); 
		  lst = p.lastIndexOf('.');
		  String  childP = p.substring(lst + 1);
		  
		  if (lst != -1) {
			  newPath = p.substring(0, lst);  //for Address/Email removes address
		  } else {
			  newPath = childP;
		  }
	  
		  Nug x = null;
		  Nug  rc = null;
		  
          // Header elements are found under the root collection, line elements under lines.
          if (processingHeader == true) {
        	  rc = rootC.getColl();
          }  else {
        	  rc = lines;
           }
          
		  NugCur nc = NugCur.getInst(rc);		  
		  StringTokenizer st = new StringTokenizer(newPath, "."); //ex /Category/Address/City/ bla -- bla is the first parent, needs to exists in Ipmas
		  String tok = null;
		    
		  // Descends one token at a time; a missing token leaves the cursor where it was.
		  while (newPath.equals(childP) == false && st.hasMoreTokens()) {   
		      tok = st.nextToken();
		      x = nc.getL(Lug.Really(tok));
		      if (x != null && tok.equals(x.eSLabel())) {
		    	  nc.setColl(x);
		      }
		  }
		  		
	       // Deletes the last child of the deepest match; if nothing matched, the collection's own
	       // last child when it holds newPath.
	       if (x != null) {
				x.delTail();						
		  } else if (rc.getL(Lug.Really(newPath)) != null) {
				rc.delTail();
		  }
		  
		  nc.release();
           rootC.clear();
		  
	}
	    
       public Nug processMyArithmetic(Nug parent, Nug element, Nug child, Nug results, Nug resultSets, Nug inbound,
              Nug translation, Nug lines) {
       
    	 Nug field = element.getIA(lfield);
    	 Nug value = element.getIA(lvalue);
    	 Nug xpath = element.getIA(lxpath);
    	 
	     //handles conditions, work elements and normal attributes under the element
         NugCur nc = NugCur.getInst(element);
         Nug nxt = null;
         // A fresh pass=false node per call, so conditions here do not see the caller's pass
         // flags.
         Nug passN = new Nug(false, lpass);
        
         // Only conditions, work elements and normal attributes are handled; any other child is
         // ignored.
         while ((nxt = nc.getNext()) != null) {
            if (nxt.eLabel() == lCondition) {
                 child = doMySingleCondition( parent,  element,  nxt,  nxt,  child, results,  resultSets,  inbound, passN,  lines);
                 
            } else if (nxt.eLabel() == lWorkElement) {
                doMyWorkElement(parent, child, nxt, results, resultSets, inbound, null, null, false, xpath, lines);
            } else if (nxt.eLabel() == lNormalAttribute) {
                 child =  addAttribute(nxt, child, results, resultSets, inbound, noun, field, value,  translation, xpath, lines);
            }
         }
       
         return child;
       }
	   
	   protected boolean multipleChildren(Nug parent, Nug child ) { 
		   
		   int cnt = 0;
		   
		   NugCur nc = NugCur.getInst(parent);
           Nug nxt = null;
           while ((nxt = nc.getNext())  != null) {
               if (nxt.eLabel() == child.eLabel()) {
            	   cnt ++;
               }       	   
           }
           
           nc.release();
           
           // True only for two or more direct children with the child's label; one or none gives
           // false.
           if (cnt > 1) {
        	    return true;
           }
		   return false;
	   }
	   
	   public boolean attOnly(Nug element) {
		   NugCur aC = NugCur.getInst(element);
		   Nug n = null;
		   boolean more = false;
		   
		   // Stops at the first child that is not a NormalAttribute and returns true; no children,
		   // or only NormalAttributes, gives false.
		   while (more == false && (n = aC.getNext()) != null) {
			  if ((n.eLabel() != lNormalAttribute)) {
				  more = true;
			  }
		   }
		   
		   aC.release();
		   
		   return more;
	   }
	   
	   public boolean doIAddAttribute(Nug parent,  Nug child) {
		   
		   Nug aL = child.crtInstaTellMe();
		   Nug x = parent.getL(child.eLabel());
		   NugCur lc = NugCur.getInst(aL);
		   Nug a = null;
		   boolean found = false;
		   
		   // Fills only attributes missing on an existing same-label child that has no children;
		   // present ones are never overwritten.
		   while (x != null && x.getHead() == null  && (a = lc.getNext()) != null) {
			   Nug ma = x.getIA(a.eLabel());
			   if (ma == null) {
				   x.setIA(a);
				   found = true;
			   }
		   }
		   // Only when no such child exists but the parent itself has the child's label are the
		   // attributes put on the parent.
		   if (x == null && parent.eLabel() == child.eLabel()) { //same Ls dont do this twice
		      while ((a = lc.getNext()) != null) {
			       Nug ma = parent.getIA(a.eLabel());
			       if (ma == null) {
				      parent.setIA(a);
		              found = true;
			       }  	 
		      }
		   }
		   lc.release();
		   // True if at least one attribute was set; false means the caller must add the child
		   // itself.
		   return found;
	   }
	   
	   public void executeTheInstruction(Nug nxtI, Nug parent, Nug child, Nug results,
			                             Nug resultSets, Nug inbound, Nug element) {
		   
		    
			Nug type = nxtI.getIA(ltype);
			Nug widget = element.getIA(lwidget);
			Nug nameA = nxtI.getIA(lname);
			Nug format = element.getIA(lformat);
			Nug name = element.getIA(lname);
		    // PCML is matched case-insensitively; a DateTime widget uses the date-time API instead
		    // of the general one.
		    if (type != null && type.eS().equalsIgnoreCase("PCML") && widget != null && widget.eS().equalsIgnoreCase("DateTime")) {
		         child = executeDateTimeApi(nameA.eS(),  child, nxtI,  results,  resultSets,  inbound, format); //copy of execution api
			     // An existing same-label element gets the value, so repeated instructions do not
			     // add duplicates.
			     if (parent.getL(child.eLabel()) == null) {
				       parent.insTail(child); //under root level
			     } else {
				       parent.getL(child.eLabel()).aS(child.eS());
		             	    
		         }
			     
			 } else if (type != null && type.eS().equalsIgnoreCase("PCML")) {
		         child = executeApi(nameA.eS(),  child, nxtI,  results,  resultSets,  inbound);
			     if (parent.getL(child.eLabel()) == null) {
				       parent.insTail(child);
			     } else {
				       parent.getL(child.eLabel()).aS(child.eS());
		            }
			  
		    } else if (name != null) { 
			        results = executeInstruction( nameA.eS(),  child, element, results, resultSets,  inbound);
		    }	   
	   }
/**
 *  this is for making the out bound message.  we run through the outbound document definition and then
 *  make our round robin message that will come back.  we will also keep and results and resultSets.
 *  the result sets may be automatically created or they may have Ids.
 *
 */
	
	


	/*
	 * parent is the parent of the new child which will have all its
	 * elements.  the theInbound and the results are what the User/Enterprise
	 * will be getting back.  we send only the BpcsDoc of bpcs and other data from
	 * other resources.  if its other data from other resources, its got a path name
	 * matching. 
	 
	 	need to compare execute from LX making the message out to the DataExchange.
	 	
		datetime - housekeepping for making a date back to usa format when bpcs sends it yyyymmdd
	 
	 
	 */
	public void doMyWorkElement(Nug parent, Nug child,
			Nug nxtI, Nug results, 
			Nug resultSets, Nug inbound,
			Nug datetime, Nug format,
			boolean translateme, Nug xpath, Nug lines) {
		
		
		// getting INB and OUTB messages!!!
		
		Nug type = nxtI.getIA(ltype);
		
		/*
		 *  OUTBOUND
		 *    get the Collection and whip right through
		 *  
		 * 
		 */
		
		Nug   val = nxtI.getIA(lvalue);
		Nug   xp = nxtI.getIA(lxpath);
		Nug   method = nxtI.getIA(lmethod);
		Nug   concat = nxtI.getL(lConcatenation);
		Nug   addEl = nxtI.getIA(laddElement);
		
		if (type != null)
		{
			// OUTBOUND needs a value attribute. Without one, the remaining branches are tried.
			if (type.eS().equals("OUTBOUND") && val != null)
			{	
				/*
				 *  this is an outbound
				 */
				copyMe(child, parent,val,xp,xpath,nxtI,lines);
			} else
			if (type != null && type.eS().equals("INBOUND"))
			{
				if (lxOutMsg != null &&  applicationArea != null)
				{
					// The LX return message is used only when it has content and no inbound detail
					// is set. Otherwise the value is read from the inbound message.
					if (lxOutMsg != null && lxOutMsg.getHead() != null &&  inMsgDet == null)
					{
						Log.addLog(311, lxOutMsg, "BodMakder,FromInbound");
						// we are making a real message!!
						setWorkElementFromLxReturnMsg(parent, lxOutMsg,inbMsg,child);
											
					} else
					{
						child = readFromInboundMsg(inbMsg,child,nxtI);
						Log.addLog(311, inbMsg, "BodMakder,FromInbound", child);
					}
				} else
				{
					child = setWorkElementPath(parent,child,nxtI,results,resultSets,inbound,null,lines);
				}
			}
			else
			if (method != null && method.eS().equals("InsertNonExistingXpathElement") &&
					xp != null && concat != null)
			{
				if (addEl != null && addEl.eBoo() )
				{
					addConcatenatedWorkElement(concat, xp, results, resultSets);
				}
			} else
			if (type.eS().equalsIgnoreCase("database"))
			{
				if (xp != null && method != null && method.eS().equals("InsertNonExistingXpathElement"))
				{
					Nug newchild = bwe.setWorkElement(parent, child, nxtI, results, resultSets, inbound);
					setXpathElementResult(newchild, xp, inbound, resultSets);
				} else
				{
						// we got the child already from the substring
						// now we have the setting which we do
						// while we are managing things like substring out of the paths
						child = bwe.setWorkElement(parent, child, nxtI, results, resultSets, inbound);
						
						// Database values that are blank after trimming are not added to the
						// parent.
						if (child.eS().trim().length() > 0)
							parent.insTail(child);
				}
			} else
			if (type.eS().equalsIgnoreCase("dataelement") && translateme)
			{
					
					// they get returned to bw1 in translate 
					// java coded
					child = bwe.setWorkElement(parent, child, nxtI, results, resultSets, inbound);
					
					if (xp != null && translateme)
					{
						child = translateValue(child,xp);
					
					}
			} else
			if (type.eS().equals("Arithmeticexpression"))
			{
				// this is for arithmetic.
				// manage the root document for parent.
				
				Nug tempPath = getParentPath(parent, nxtI, lines);
				
				// A BpcsDoc parent path is evaluated against its first child. The root collection
				// is used only while the header is processed.
				if (tempPath.eLabel() == lBpcsDoc)
					tempPath = tempPath.getHead();
				else
				if (processingHeader)
					tempPath = rootC.getColl();
				
				Nug ans = expC.processCalculateEpxression(tempPath,nxtI, resultSets,results,inbound);
				
				if (ans != null)
				{
					String a = formatRule(ans.eS(),nxtI);
					child.aS(a);
					Log.addLog(322, child, "Formatted Arith: " +a);
							
					if (parent.getL(child.eLabel()) != null)
						parent.getL(child.eLabel()).aS(ans.eS());
					else
						parent.insTail(child);
					
					if (xp != null)
					{
						Nug l = Lug.Really(xp.eS());
						
						// Results take precedence over the first result set. An existing label is
						// overwritten, otherwise a new entry is appended.
						if (results != null && results.getL(l) != null)
							results.getL(l).aS(child.eS());
						else
						if (results != null)
							results.insTail(new Nug(child.eS(), l));
						else
						if (resultSets.getHead().getL(l) != null)
							resultSets.getHead().getL(l).aS(child.eS());
						else
							resultSets.getHead().insTail(new Nug(child.eS(), l));
						
					}
				}
				Log.addLog(322, parent, "BodMaker",child);
				
				
			} else
			if ( type != null && type.eS().equalsIgnoreCase("constant") )
			{
				// The result label comes from the xpath, else from the child's own label. This
				// branch needs a value attribute.
				Nug l = null;
				
				if (xp != null)
				{
					l = Lug.Really(xp.eS());
				} else
				{
					l = Lug.really(child.eSLabel());
				}
				
				if (results != null && results.getL(l) != null)
					results.getL(l).aS(val.eS());
				else
				if (results != null)
					results.insTail(new Nug(val.eS(), l));
				else
				if (resultSets.getHead().getL(l) != null)
					resultSets.getHead().getL(l).aS(val.eS());
				else
					resultSets.getHead().insTail(new Nug(val.eS(), l));
				
				child.aS(val.eS());
				if (parent.getL(l) == null)
					parent.insTail(child);
				else
					parent.getL(l).aS(val.eS());
				
				
			}
		}
		
		///
		// we are making the lternate doc for the substrings and stuff like that
		///
		else
		{
			// A datetime takes priority over every other element kind when no type is given.
			if (datetime != null)
			{
				child = bwe.setDateElement(parent, child, nxtI, results, resultSets, inbound, format);
			} else
			if (type != null &&  type.eS().equals("INBOUND"))
			{
				// this will be regular modelObject type
				// the lines is used
				child = setWorkElementPath(parent,child,nxtI,results,resultSets,inbound,null,lines);
			} else
			if (xp != null && method != null && method.eS().equals("InsertNonExistingXpathElement"))
			{
				Nug newchild = bwe.setWorkElement(parent, child, nxtI, results, resultSets, inbound);
				setXpathElementResult(newchild, xp, inbound, resultSets);
			} else
			{
			
				child = bwe.setWorkElement(parent, child, nxtI, results, resultSets, inbound);
				
				/*
				 * this is for Enumerations
				 * and meant to use the Enumeration elements
				 * in the correct way for whoever is coding the 
				 * service and the level to use.
				 *    An enumeration is a level but an expression is an fixed value.
				 * 
				 */
			}
			
			
			if (translateme)
			{
					/////
					// java coded
					// datatype coded
					// data transforms coded
					// translank   value in bodcustomtranslate/enum
				child = translateValue(child,xpath);
			}
			
		// Without a method attribute the child is not attached here. A child with the parent's own
		// label overwrites the parent's value, a new label is appended, and an existing label goes
		// through doIAdd.
		if (method != null && ! method.eS().equals("InsertNonExistingXpathElement"))
		{
			if (parent.eLabel() == child.eLabel())
				parent.aS(child.eS());
			else
			if (parent.getL(child.eLabel()) == null)
			{
				parent.insTail(child);
			} else
			{
				parent = doIAdd(parent,child);
			}
		}
			
			
			// The child is mirrored into results under the xpath label, only when both exist.
			if ( xp != null &&  results != null)
			{
                            Nug l =Lug.Really(xp.eS());
				if (results.getL(l) != null)	
					results.getL(l).aS(child.eS());
				else
					results.insTail(new Nug(child.eS(),l));
			}
		}
			
		if (results != null)
		{
			Log.addLog(303, results,"BodMaker:workelement");
		} else
		{
			Log.addLog(303, results,"BodMaker:workelement");
		}
	}
	
	
	/*
	 * When we get an arithmetic, 
	 * we do the whole logic and for the result, I will format it or dormat it.
	 * it may have a percent sign
	 * carbs and protien should be converted to comma deliimited.
	 * 
	 * 
	 */

	
	public String formatRule(String ans, Nug nxtI)
	{
		Nug formatRule = nxtI.getIA(Lug.Really("formatRule"));
		
		
		if (formatRule != null)
		{
			Nug pre = nxtI.getIA(lprecision);
			if (formatRule != null && pre == null)
				pre = new Nug(1, lprecision);
			
			// The input must be a plain decimal number, or BigDecimal throws
			// NumberFormatException. Even when the rule names no known rounding, the result still
			// goes through toPlainString, so "1E+3" comes back as "1000".
			BigDecimal bd = new BigDecimal(ans);
					
			
			if (formatRule != null)
			{
				// Precision sets the scale and defaults to 1. With "2.345", RoundHalfUP at
				// precision 2 gives "2.35", RoundDown gives "2.34", and RoundUp rounds away from
				// zero.
				if (formatRule.eS().equalsIgnoreCase("RoundUp"))
					bd = bd.setScale(pre.eI(), BigDecimal.ROUND_UP);
				else
				if (formatRule.eS().equalsIgnoreCase("RoundDown"))
					bd = bd.setScale(pre.eI(), BigDecimal.ROUND_DOWN);
				else
				if (formatRule.eS().equalsIgnoreCase("RoundHalfUP"))
					bd = bd.setScale(pre.eI(), BigDecimal.ROUND_HALF_UP);
			}
			
			
				return bd.toPlainString();
				

		}
		
		return ans;
		
	}
	
	/*
	 * this sets the xpath element and the results
	 * this will eventually go to the selectors which will use the results
	 * it is the results of something that was looked up or the results
	 * of a formula or arithmetic.
	 */
	public void setXpathElementResult(Nug newchild, Nug xp, Nug inbound, Nug resultSets)
	{
		Nug  lxp = Lug.really(xp.eS());
			// Order of precedence: an existing Criteria/Equal entry in inbound is overwritten.
			// Otherwise an xpath without a dot goes to the first result set. Otherwise the entry
			// is appended to Criteria/Equal, but only if neither place holds it yet. Inbound must
			// contain Criteria and Equal.
			if (xp != null && inbound.getL(lCriteria).getL(lEqual).getL(lxp) != null)
				inbound.getL(lCriteria).getL(lEqual).getL(lxp).aS(newchild.eS());
			else
			if (xp != null && resultSets != null && xp.eS().indexOf(".") == -1)
			{ 
				if (resultSets.getHead().getL(lxp) != null)
					resultSets.getHead().getL(lxp).aS(newchild.eS());
				else
				if (xp != null)
					resultSets.getHead().insTail(new Nug(newchild.eS(),lxp));
			} else
			if (inbound.getL(lCriteria).getL(lEqual).getL(lxp) == null && resultSets.getHead().getL(lxp) == null)
			{
				inbound.getL(lCriteria).getL(lEqual).insTail(new Nug(newchild.eS(),lxp));
			}
	}
	/*
	 * add a set of elements from the line at the xpath in the xpath.
	 * this is to add to an exsisting line of elemnts
	 * 
	 */
	
	public void addConcatenatedWorkElement(Nug concat, Nug xp, Nug results, Nug resultSets)
	{
		NugCur nc = NugCur.getInst(concat);
		
		Nug nxt = null;
		
		Nug xpathL = null;
		String xpath = xp.eS();  String table = null;
		// An xpath of the form "table>element" is split at the first '>'. "Item>Desc" gives table
		// "Item" and label "Desc". Without '>' the whole xpath is the label and no table wrapper
		// is made.
		int k = xpath.indexOf('>');
		if (k == -1)
			xpathL = Lug.really(xpath);
		else
		{
			table = xpath.substring(0, k);
			xpathL = Lug.Really(xpath.substring(k + 1));
		}
		
		StringBuffer buf = new StringBuffer();
		
		
		while ( (nxt = nc.getNext()) != null)	
		{
			Nug fld = nxt.getIA(lfield);
			Nug len = nxt.getIA(llength);
			Nug type = nxt.getIA(ltype);
			
			// CONSTANT is matched case-sensitively here, while database is matched ignoring case.
			if (type != null && type.eS().equals("CONSTANT") && fld != null)
			{
				buf.append(fld.eS());
				continue;
			}
			
			if (type != null && type.eS().equalsIgnoreCase("database") && fld != null)
			{
				int t = fld.eS().indexOf('_');
				int j = fld.eS().indexOf('.');
				
				String tbl = null, sfld = null;
				
				// The field name is split into table and field. "x_ITM.DSC" gives table ITM and
				// field DSC, "ITM.DSC" gives ITM and DSC, and "x_DSC" gives field DSC only. The
				// lookup below uses the table taken from the xpath.
				if (j != -1 && t != -1 && t < j)
				{
					tbl = fld.eS().substring(t + 1, j);
					sfld = fld.eS().substring(j + 1);
				} else
				if (j != -1)
				{
					tbl = fld.eS().substring(0, j);
					sfld = fld.eS().substring(j + 1);
				} else
				if (t != -1)
					sfld = fld.eS().substring(t + 1);
				
				
				
				Nug val = getValueFromSomewhere(table,sfld,results, resultSets,null);
				Log.addLog(311, val,"ModMadker:concatenation");
			
				if (val != null && val.eS().trim().length() > 0)
				{
					String value = val.eS();
					
					// The first len characters are taken, so the value must be at least that long,
					// or charAt throws StringIndexOutOfBoundsException. Blank values are skipped.
					if (len != null)
					{
						int nump = len.eI();
						for (int i = 0; i < nump; i++)
							buf.append(value.charAt(i));
					} else
						buf.append(value);
				}
			}
		}
		Nug p = null;
				
		// With a table, the concatenated text becomes a child of a node labelled by the table.
		// Results is preferred over resultSets.
		if (table != null)
		{
			p = new Nug("", Lug.really(table));
			p.insTail(new Nug(buf.toString(),xpathL));
		} else
			p = new Nug(buf.toString(), xpathL);
		
		if (results != null)
			updateResults(results,p);
		else
			updateResults(resultSets,p);
		
		buf.delete(0, buf.length()); buf = null;
	}
	
	
	
	public int countMyCondtions(Nug element)
	{
		int count = 0;
	
		NugCur nc = NugCur.getInst(element);
		Nug nxt = null;
		
		// Only Condition children count, and only when they have a type other than
		// ArithmeticExpression, compared ignoring case. Conditions without a type are skipped.
		while ((nxt = nc.getNext()) != null)
		{
			Nug type = nxt.getIA(ltype);
			
			if (nxt.eLabel() == lCondition && type != null && ! (type.eS().equalsIgnoreCase("ArithmeticExpression")))
				count++;
		}
		nc.release();
		
		
		return count;
	}
	
	
	/*
	 * checks if the child value is empty and the there is an default value
	 * and sets the default.  otherwise says the same.
	 * 
	 */
	
	public Nug checkDefault(Nug value, Nug child)
	{
		// Whitespace-only counts as empty for both the default and the child, so a blank default
		// never overwrites.
		if (value != null && value.eS().trim().length() > 0 && child.eS().trim().length() == 0)
			child.aS(value.eS());
		return child;
	}



	public Nug noChildElements(Nug child, Nug field, Nug results,
			Nug resultSets, Nug inbound, Nug value, boolean translateme, Nug xpath, Nug element)
	{
		Nug widget = element.getIA(lwidget);
		
		
		
		Nug format = element.getIA(lformat);
		Nug clstype = element.getIA(lclasstype);
		
		
		// A DateTime widget is checked before the class type. A field takes priority over a
		// literal value.
		if (widget != null && widget.eS().equalsIgnoreCase("DateTime") && field != null)
		{	
			child = bwe.addSimpleChild(child, field, results, resultSets, inbound);
			child = formatMe(child,format);

		} else
		if (field != null)
		{	
			child = bwe.addSimpleChild(child, field, results, resultSets, inbound);
			
			if (clstype != null && clstype.eS().equalsIgnoreCase("DateTime"))
			           child = formatMe(child,format);
        } else
        if (value != null)
        {
        child.aS(value.eS());
        
        if (clstype != null && clstype.eS().equalsIgnoreCase("DateTime"))
               child = formatMe(child,format);	
        }
        if (translateme)
        child = translateValue(child,xpath);
        
        
        return child;
	}
	
	
	
	/*
		this is for making the format
		child value must exist or nothing done
		default format if not specified is YYYYMMDD
		
		HSD - hours seconds date 
		format is space seperated
	    right now a - is put between the values 
	    and - is not deleted on the standard type date
		date - 20091202
		time - 0233 
		datetime - 12-02-20000223
		datandtime - 12-02-20090223.0002

	    we only support actuals so far and not things like DatePeriod
	 * 
	 */

	
	public Nug formatMe(Nug dateChild, Nug format)
	{	
		// Each run of format letters copies the same positions of the field. With the default
		// YYYYMMDD, "20091202" becomes "2009-12-02": four Y characters, a separator, two M, a
		// separator, then two D. An empty field gives an empty value.
		String fielddate = dateChild.eS();
		String dateFormat = "YYYYMMDD";
		String sep = "-";
		
		if (format != null)
		{
			dateFormat = format.eS();
		}
		
		
		if ( fielddate != null )
			{
			
			int len = fielddate.length();
			int dfl =  dateFormat.length();
			
			// Only formats starting with H get padding, and only one zero is added. "233" against
			// "HHMM" is read as "0233".
			if (len < dateFormat.length() && dateFormat.charAt(0) == 'H')
			{
				fielddate = "0" + fielddate;
				len = fielddate.length();
			}
			
				int i = 0;
			    StringBuffer buffer = new StringBuffer();
				while (i < len && ((dateFormat.charAt(i) == 'Y') || (dateFormat.charAt(i) == 'H')) &&
						 i < dfl)
					buffer.append(fielddate.charAt(i++));
				
				if (i > 0 && (sep != null) )
					buffer.append(sep);
				

				// here we get to month
				while (i < len && dateFormat.charAt(i) == 'M'  &&
						 i < dfl) 
					buffer.append(fielddate.charAt(i++));
				
				if (i > 0 && (sep != null) )
					buffer.append(sep);
				
				
				// here we get to the date and the seconds
				while (i < len && i < dfl &&  (dateFormat.charAt(i) == 'D' || dateFormat.charAt(i) == 'S'))
				{
					buffer.append(fielddate.charAt(i++));
				}

				
				dateChild.aS(buffer.toString());
				buffer.delete(0, buffer.length());
				buffer = null;
			}
		
		return dateChild;
	}
	
	
	/*
	 * this is the enumeration
	 * 
	 */
	

		
	
	public Nug doEnumeration(Nug field,
			Nug nxtI, Nug child, Nug results,
			Nug resultSets, Nug inbound, boolean translateme, Nug xpath)
	{
		child = bwe.makeEnumeration(field, nxtI, child, results, resultSets, inbound);
		
		if (translateme)
		 {
		  // java coded
		  // data transforms coded
		  
		  child = translateValue(child,xpath);
		 }
		
		
		
		return child;
	}
	
	
	
	/*
	 * takes the substring value for the work element
	 */
	
	public Nug doWorkELementString(Nug parent, Nug child, Nug nxtI,
			Nug results, Nug resultSets, Nug inbound, boolean translate,Nug xpath)
	{
	
		child = bwe.getSubstringValue(child, nxtI, results, resultSets, inbound);

		
		if (translate)
			   child = translateValue(child,xpath);

	
		return child;
	}
	
	
	

	
	/*
	 * this is to add the attribut to the element.
	 * for example description value="being on the internet"
	 * well, we do 
	 * element.   - this is the element.
	 * 
	 * 
	 */
	
	public Nug addAttribute(Nug nxtI, Nug child, Nug results, Nug resultSets, Nug inbound, String noun,
			Nug field, Nug value, Nug translation, Nug xpath, Nug lines)
	{
		child =  addAttributes(nxtI,child,results,resultSets,inbound,noun,lines);
		if (field != null)
		    child = bwe.addSimpleChild(child, field, results, resultSets, inbound);
		else
		if (value != null)
	          	    child.aS(value.eS());
		
		
		// Only "DataElement" triggers translation, and the match is
		// case-sensitive.
		if (translation != null && translation.eS().equals("DataElement"))
				child = translateValue(child,xpath);
		
		return child;
	}
	
	
	
	
	public Nug doConcatenation(Nug nxtI, Nug child, Nug results, Nug resultSets,
			Nug inbound, Nug translation,Nug xpath,Nug lines)
	{
		// The LX return message is preferred over the root collection and lines.
		if (lxOutMsg != null)
			child = bwe.makeConcatenated(nxtI, child, results, resultSets, inbound, lxOutMsg);
		else
			child = bwe.makeConcatenated(nxtI, child, results, resultSets, inbound, rootC.getColl(), lines);
		
		if (translation.eS().equals("DataElement"))	
			 child = translateValue(child,xpath);
		Log.addLog(311, child,"BodMakder,doConcatenation");
		
		return child;
	}
	
	
	
	
	/*
	 * This is meant with the datafrom resources have priority to the criteria and we
	 * are getting the params out before we do the application area processing
	 * You should start with constants and then go on to values that define where other
	 * keys should come from.
	 * we without preduplicating should only hit record at anyone time.  otherwise  the
	 * keys are not set correctly.
	 */
	
	
	public void doTheCondition(Nug child, Nug type,
			Nug passN, Nug parent, Nug element,
			Nug results, Nug resultSets, Nug inbound, Nug nxtI, int currentCnt, int condiCnt, Nug lines)
	{
		
	
		Nug expRule = element.getIA(lexpressionRule);
		  
			  Nug value = element.getIA(lvalue);
			  Nug xpath = element.getIA(lxpath);
			  Nug widget = element.getIA(lwidget);
			  Nug repeating = element.getIA(lrepeatingElement);
		  
		  
			  boolean always = (expRule != null && expRule.eS().equals("AlwaysAddElement"));
			  
			 
			  /// condition means that if anything is returned then we go onto the next one
			  /// because of repeating values of real condition
			  
			  if (type != null)
			  {
				  if (child != null && child.eS().trim().length() == 0 && value != null)
					  child.aS(value.eS());
			  
			  		
				  if (type != null )
				  {
					  
					  // do my condition
									
					  condiCnt = countMyCondtions(element);
					
					  // A widget left over from an earlier element is removed, so passN only
					  // carries this element's widget.
					  if (passN.getL(lwidget) != null && widget == null)
						 passN.delL(lwidget);
					
					  if (widget != null)
						  passN.insTail(widget);
					  
					  // vital 
					 
					  child = doMySingleCondition(parent,element,element, nxtI,child,results, resultSets,inbound,passN,  lines);
				  
				  
				  // if there is widget attached..then add it to passN.
				  /// start with number of conditions that can appear
				  if (passN.getL(lpassSingle) != null && passN.getL(lpassSingle).eBoo())
				  {
				  
				  
					  /*
					   * this is tagged by getting the repeating element
					   * or the always add
					   * 
					   * 
					   *              4000
					   *              
					   *  objectConditions
					   *    0001
					   *       criteria
					   *         compositecriteria
					   *           field
					   *             item
					   *           operator
					   *             EQ
					   *       criteria
					   *         compositecriteria
					   *           field
					   *             subType
					   *           operator
					   *             EQ
					   *           b
					   *       expressionRule
					   *         AlwaysAddElement
					   *       compositoperator   
					   *        AND
					   *       xpath   
					   *        ItemMaster.
					   *       repeatingElement
					   *        true
					   *      objectMapping  
					   *        item
					   *         item
					   *      objectMapping  
					   *        itemCategory
					   *         subType
					   *  0002
					   *    criteria
					   *      compositecriteria
					   *        field
					   *          item
					   *        operator
					   *          EQ
					   *    xpath   
					   *      ItemMaster.
					   *    repeatingElement
					   *      true
					   *    xpath   
					   *      ItemMaster.
					   *    ConditionedMappings   
					   *      Criteria   
					   *        Equal   
					   *          item>Item=@item@.detail
					   *      norow
					   *        value   
					   *          any
					   *  0003
					   *    criteria
					   *      compositecriteria
					   *        field
					   *          item
					   *        operator
					   *          EQ
					   *    xpath   
					   *      ItemMaster.
					   *    repeatingElement
					   *      true
					   *    xpath   
					   *      ItemMaster.
					   *    ConditionedMappings   
					   *      Criteria   
					   *        Equal   
					   *          item>Item=@item@.detail
					   *      field
					   *        item
					   *  0004
					   *    Condition   
					   *      criteria
					   *        compositecriteria
					   *          field
					   *            item>LX=@item@.uom
					   *          operator
					   *            EQ
					   *            .
					   *      value
					   *        value
					   *    xpath   
					   *      ItemMaster.
					   *    repeatingElement
					   *      true
					   *    xpath   
					   *      ItemMaster.
					   *    references   
					   *      index
					   *        0
					   *      NumberOfViews
					   *        value
					   *       
					   *       objectMapping  
					   *        unitOfMeasureCode
					   * 
					   * 
					   */
					  if (
							  (repeating != null || parent.getL(child.eLabel()) == null) &&
							  (always || passN.eBoo()) &&  passN.getL(lpass) == null)
					  {
						  
						  
						  // A child whose first child has the same label is left unattached.
						  if (child.getHead() != null &&
								  (child.eLabel() == child.getHead().eLabel()))
						  {
							  	
						  } else
							 if ( passN.getL(lnorow) != null && passN.getL(lConditionedMappings) != null &&
								  child.eS().trim().length() > 0)
								  parent.insTail(child);
						  /*
						   * thi is for re-writing the condition if there is a pass single there
						   *  this is not a non-replica
						   * when we didn't get it on the first time so we onlt update it for the 
						   * next one. 
						   *  can also be a repeating element
						   *  
						   */
						  else
						  if (passN.getL(lpassSingle) != null  && passN.getL(lConditionedMappings) == null &&
								  repeating == null && !always && child.eS().trim().length() > 0)
							  parent.replL(child);
						  else
						  if (!(passN.getHead() != null && passN.getL(lwidget) == null) && passN.eBoo() &&
								  child.eS().trim().length() > 0 && ! always)
						          parent.insTail(child);
						  else
						  if (passN.getHead() == null && always )
							    parent.insTail(child);
					  } else
					  {
						  // With no match and no always flag, a literal value is still added.
						  // Otherwise the parent is removed.
						  if (!always && (passN.getL(lpassSingle) == null || !passN.getL(lpassSingle).eBoo() ||
								  passN.getL(lConditionedMappings) != null))
						  {
							  if (value != null)
							  {
								  child.aS(value.eS());
								  parent.insTail(child);
							  } else
							  if (passN.getL(lpassSingle) == null || !passN.getL(lpassSingle).eBoo() && !always)
							  {
								  // The xpath is cloned so that removeParent works on a copy and
								  // the element's own xpath attribute is left as it is.
								  Nug cpy = (Nug) xpath.clone();
								  removeParent(cpy, parent,lines);
							  }
						  } else
						  /*
						   * this actually replaces the condition when the condition is met.
						   * 
						   */
						  if (child.eS().trim().length() > 0 && doIReplace(parent, child))
							  parent.replL(child);
					  }
					  
					  
				  } else
					  if ( (!  passN.eBoo()) && (! always) && condiCnt == currentCnt 
					   		 && passN.getL(lConditionedMappings) == null)
					   {			  				  // what we do here is check if the repeating element was there
						  
						  Nug cpy = (Nug) xpath.clone();
						  removeParent(cpy, parent,lines);   // this should get rid if everything there in the end.
					   } 
					  
				  } // condition is met and we add it to the tree
			  }
		
		
		
	}
	
	
	/*
	 * this is a method where we also check if any of the values of the
	 * new child are identical to those that are in the parent.
	 * if they are all the same, then we don't replace them.
	 */
	
	
	
	public boolean doIReplace(Nug parent, Nug child)
	{
		// Only siblings with the same label as the child are compared. Scanning stops at the first
		// sibling where the compared attribute and the text both match, and then no replace is
		// done.
		Nug attL = child.getInstaTellMe();
		NugCur nc = NugCur.getInst(attL);
		Nug n = null;
		boolean replace = true; 
		
		NugCur pc = NugCur.getInst(parent);
		Nug np = null;
		
		while (replace == true && (np = pc.getNext()) != null)
		{
				
				if (np.eLabel() == child.eLabel())
				{
					
					while ((n = nc.getNext()) != null)
					{
						  Nug a = np.getIA(n.eLabel());
							 
						  if ( (a != null && a.eS().equals(n.eS())) 
									 && np.eS().equals(child.eS()))
						    {
						    	replace = false;
						    } else
						    	replace = true;
					  }	
					nc.clear(); 
				}
				
				
		}
			
		nc.release();
		pc.release();
			  
		 return replace;
		
	}

                
                /*
                 *  this is really simple since usually the path is set up and we use fromPath methods
                 *  and copy the element from the inbound prog path
                 *  but it can be a single element in the xpath which means it is data already calculated
                 *  and stored in the dci.
                 */
		
		protected Nug fromInboundPath(Nug inst, Nug child, Nug lines) 
		{
			// The root collection is searched first. The lines are the fallback, but not while the
			// header is being processed.
			String val = fromPath(inst,  rootC.getColl());
			
			if (val == null && ! processingHeader)
				val = fromPath(inst, lines);
			
			if (val != null)
				child.aS(val);
				
			return child;
		}
		
		/*
		 *    return the value or null    this is from the inbound progression.
		 *  this could be from looking at tables also since ot is a simple path wakl and no change
		 *  of values or anything else.
		 */
		
		
		protected String fromPath(Nug inst,Nug parent)
		{
			String s = null;
		
			Nug xpath = inst.getIA(lxpath);
			
			Nug pp = parent;
			
			// Each dotted segment descends one level. A missing segment marks the path as not
			// found, and later segments keep walking from the last node that was found. Any miss
			// returns null.
			StringTokenizer st = new StringTokenizer(xpath.eS(), ".");
			String tok = null;
			boolean found = true;
			
			while (st.hasMoreTokens())
			{
					 tok = st.nextToken();
					
					Nug ltok = Lug.really(tok);
					
					if (pp.getL(ltok) != null)
						pp =  pp.getL(ltok);
					else
						found = false;
			}
			
			if (found)
				s = pp.eS();
		
			return s;
		}
		
		
		/*
		 *  this is for the path buzzing
		 *  when we have an attribute, we will add it to the value
		 *  and probably not have it where we expect it to be
		 * 
		 * agencySysID="  3456"
		 * xpath="Header.Engine.@agencySysID"
		 *  the engine is an element which isais. 
		 *  
		 */
		
		
		public Nug getAttributeValue(Nug parent, String inbPath)
		{
		   // "Header.Engine.@agencySysID" gives attribute agencySysID and the path
		   // "Header.Engine.". The inner loop keeps descending through nested nodes that share a
		   // label, so the deepest match wins.
		   int k = inbPath.indexOf("@");
		   String att = null;
		   if (k != -1)
		   {
			   att = inbPath.substring(k + 1);
		   	  inbPath = inbPath.substring(0,k);
		   }
		   
		   
		  String tok = null;
		  Nug p = parent;
		  Nug lAtt = Lug.really(att);
		     Nug attV = null;
		     
		   StringTokenizer st = new StringTokenizer(inbPath,".");
		   while (st.hasMoreTokens())
		   {
		   		tok =  st.nextToken();
		   		Nug ltok = Lug.Really(tok);
		   		while ((p = p.getL(ltok)) != null)
		   		{
		   			if (p.getIA(lAtt) != null)
		   				attV = p.getIA(lAtt);
		   			else
		   			if (p.getL(ltok) == null)
		   				break;
		   		}
		   }
		   
		   return attV;
		}
	
	/**
	 * Walks every Condition child of nxtI as one if/elseif/else/EndIf chain. pass records whether
	 * an earlier branch in the chain matched. A matching branch sets passN to true before
	 * processMe runs, so processMe sees a passing test when it adds elements. A passN of null
	 * starts the chain as passed.
	 */
	public Nug doMyCondition(Nug parent,Nug element, Nug nxtI, Nug inst, Nug child, Nug results, Nug resultSets, Nug inbound, Nug passN, Nug lines)
	{
		NugCur nc = NugCur.getInst(nxtI);
		Nug nxt = null;
		boolean pass = true;
		
		if (passN != null)
		{
			pass = passN.eBoo();
		}
		
		Nug condI = null;
		
		boolean proceed = false;
		while((nxt = nc.getNext()) != null)
		{
			if(nxt.eLabel() == lCondition)
			{
				Nug type = nxt.getIA(ltype);
				
				Nug method = nxt.getIA(lexecuteMethod);
				
				Nug exp = nxt.getIA(lexpression);
				
				// An "if" always opens a fresh evaluation. The elseif, else and EndIf branches run
				// only while no earlier branch has passed. A type outside these four keeps the
				// proceed value left by the previous condition.
				if(type!=null&&type.eS().equals("if"))
				{
					proceed = true;
				}
				if(type!=null&&type.eS().equals("elseif"))
				{
					if(pass==true)
					{
						proceed = false;
					}
					else
					{
						proceed = true;
					}
				}
				if(type!=null&&type.eS().equalsIgnoreCase("EndIf"))
				{
					if(pass==true)
					{
						proceed = false;
					}
					else
					{
						proceed = true;
					}
				}
				if(type!=null&&type.eS().equals("else"))
				{
					if(pass==true)
					{
						proceed = false;
					}
					else
					{
						proceed = true;
					}
				}
				
				// The branch tests are tried in this order and the first match wins. For "Exist",
				// a path found in lines is tried before the inbound document. An
				// ArithmeticExpression or an empty expression passes without any test.
				if(proceed&&method!=null&&method.eS().equals("Exist")&&pathLExists(exp.eS(),lines))
				{
					pass = true;
					condI = nxt;
					passN.aBoo(true);
					
					child = processMe(parent, element, child, condI, results, resultSets, inbound, passN, lines);
				}else
				if(proceed&&method!=null&&method.eS().equals("Exist")&&isInbound(inbound,exp.eS()))
				{
					pass = true;
					condI = nxt;
					passN.aBoo(true);
					
					child = processMe(parent, element, child, condI, results, resultSets, inbound, passN, lines);
				}else
					if(proceed&&type!=null&&type.eS().equals("ArithmeticExpression"))
					{
						pass = true;
						condI = nxt;
						passN.aBoo(true);
						
						child = processMe(parent, element, child, condI, results, resultSets, inbound, passN, lines);
					}else
					if((proceed&&(exp==null||exp.eS().trim().length()==0)))
					{
						pass = true;
						condI = nxt;
						passN.aBoo(true);
						
						child = processMe(parent, element, child, condI, results, resultSets, inbound, passN, lines);
					}else
					if (proceed&&method!=null&&!method.eS().equals("Exist")&&executeExpression(parent,exp.eS(),method.eS(),results,resultSets,inbound))
					{
						pass = true;
						condI = nxt;
						passN.aBoo(true);
						
						child = processMe(parent, element, child, condI, results, resultSets, inbound, passN, lines);
					}else
						if(type.eS().equals("else")&&pass==false&&proceed)
						{
							condI = nxt;
							passN.aBoo(true);
							
							child = processMe(parent, element, child, condI, results, resultSets, inbound, passN, lines);	
						}
				
				else
				if(proceed)
				{
					pass = false;
				}
				
			}
		}
		
		// When the last branch that was evaluated failed, passN is turned off so the caller does
		// not add the element.
		if(proceed&&pass==false)
		{
			if (passN.eBoo())
			{
				passN.aBoo(false);
			}
		}
		
		nc.release();
		return child;
	}
	
	
	/**
	 * Evaluates one Condition node per call and keeps the chain state in passN between calls. A
	 * child under lpassSingle records that an earlier branch passed. A child under lpass is added
	 * when this branch was skipped.
	 */
	public Nug doMySingleCondition(Nug parent,Nug element, Nug nxtI, Nug inst, Nug child, Nug results, Nug resultSets, Nug inbound, Nug passN, Nug lines)
	{
		Nug nxt = inst;
		// The outcome stored by the previous call under lpassSingle takes priority over passN's
		// own value.
		boolean pass = passN.eBoo();
		if(passN.getL(lpassSingle)!=null)
		{
			pass =passN.getL(lpassSingle).eBoo(); 
		}
		Nug condI = null;
		boolean proceed = false;
		
		//first delete old one if it exists
		if(passN.getL(lpass)!=null)
		{
			passN.delL(lpass);
		}
		
		if(nxt.eLabel() == lCondition)
		{
			Nug type = nxt.getIA(ltype);
			
			Nug method = nxt.getIA(lexecuteMethod);
			
			Nug exp = nxt.getIA(lexpression);
			
			if(type!=null&&type.eS().equals("if"))
			{
				// A new "if" discards the lpassSingle marker left by an earlier chain, so its
				// elseif and else branches are judged only against this chain.
				proceed = true;
				if(passN.getL(lpassSingle)!=null)
				{
					passN.delL(lpassSingle);
				}
			}
			if(type!=null&&type.eS().equals("elseif"))
			{
				if(pass==true)
				{
					proceed = false;
				}
				else
				{
					proceed = true;
				}
			}
			if(type!=null&&type.eS().equalsIgnoreCase("EndIf"))
			{
				if(pass==true)
				{
					proceed = false;
				}
				else
				{
					proceed = true;
				}
			}
			if(type!=null&&type.eS().equals("else"))
			{
				if(pass==true)
				{
					proceed = false;
				}
				else
				{
					proceed = true;
				}
			}

			if(proceed&&method!=null&&method.eS().equals("Exist")&&pathLExists(exp.eS(),lines))
			{
				pass = true;
				condI = nxt;
				passN.aBoo(true);
				passN.insTail( new Nug (true, lpassSingle));
				child = processMe(parent, element, child, condI, results, resultSets, inbound, passN, lines);
			}else
			if(proceed&&method!=null&&method.eS().equals("Exist")&&isInbound(inbound,exp.eS()))
			{
				pass = true;
				condI = nxt;
				passN.aBoo(true);
				passN.insTail( new Nug (true, lpassSingle));
				child = processMe(parent, element, child, condI, results, resultSets, inbound, passN, lines);
			}else
				if(proceed&&type!=null&&type.eS().equals("ArithmeticExpression"))
				{
			
					pass = true;
					condI = nxt;
					passN.aBoo(true);
					passN.insTail( new Nug (true, lpassSingle));
					child = processMe(parent, element, child, condI, results, resultSets, inbound, passN, lines);
				
				}else
			if((proceed&&(exp==null||exp.eS().trim().length()==0)))
			{
				pass = true;
				condI = nxt;
				passN.aBoo(true);
				passN.insTail( new Nug (true, lpassSingle));
				child = processMe(parent, element, child, condI, results, resultSets, inbound, passN, lines);
				
			}else
			if (proceed&&method!=null&&!method.eS().equals("Exist")&&executeExpression(parent,exp.eS(),method.eS(),results,resultSets,inbound))
			{
				
				pass = true;
				condI = nxt;
				passN.aBoo(true);
				passN.insTail( new Nug (true, lpassSingle));
				child = processMe(parent, element, child, condI, results, resultSets, inbound, passN, lines);
			}else
				if(type.eS().equals("else")&&pass==false&&proceed)
				{
					condI = nxt;
					passN.aBoo(true);
					passN.insTail( new Nug (true, lpassSingle));
					child = processMe(parent, element, child, condI, results, resultSets, inbound, passN, lines);
				}
			
			
			else
			if(proceed)
			{
				pass = false;
			}
			
		}
		// Records that this branch was skipped because an earlier branch in the chain already
		// passed.
		if(proceed==false)
		{
			passN.insTail(new Nug (proceed, lpass));
		}
		
		if(proceed&&pass==false)
		{
			if (passN.eBoo())
			{
				passN.aBoo(false);
			}
		}
		
		
		return child;
	}
	
	
	/**
	 * Applies each instruction under condI to element and returns the resulting child. Attributes
	 * of element, such as translation, srid and expressionRule, decide how each result is
	 * translated and whether it is added to parent.
	 */
	protected synchronized Nug processMe(Nug parent, Nug element, Nug child, Nug condI, Nug results, Nug resultSets, Nug inbound, Nug passN, Nug lines)
	{
		Nug repeating=element.getIA(lrepeatingElement);
		Nug xpath = element.getIA(lxpath);
		
		Nug translation=element.getIA(ltranslation);
		Nug expRule = element.getIA(lexpressionRule);
		String translationKind="none";
		if(translation!=null){
			translationKind=translation.eS();
		}
		Nug value=element.getIA(lvalue);
		Nug widget=element.getIA(lwidget);
		Nug srid = element.getIA(lsrid);
		
		Nug format = element.getIA(lformat);
		
		
		Nug field=element.getIA(lfield);
		
		
		boolean translateme = (translation!=null&&translationKind.equals("DataElement"));
		
		boolean sorlxxref=(translation!=null&&translationKind.equals("SorLxXRef"));
		
		// The result of this lookup is not used.
		element.getL(lConcatenation);
		
		
		NugCur nc = NugCur.getInst(condI);
		Nug nxtI = null;
		boolean processedCondition=false;
		while((nxtI = nc.getNext()) != null)
		{
			
			Log.addLog(311, nxtI, "BodMakder,processme");
			if(nxtI.eLabel() == lNormalAttribute)
			{
				child = addAttribute(nxtI, child,  results,  resultSets,  inbound, noun, field, value, translation, xpath, lines);
				
				if (srid != null && srid.eBoo())
				{
					child = addAddSRIDAttributes(child,  resultSets,  inbound);
				}
				
				Log.addLog(322, child, "BodMaker:Processme", element);
			}
			else if(nxtI.eLabel() == lConcatenation)
			{
				child = doConcatenation(nxtI,child,  results,  resultSets,  inbound, translation, xpath, lines);
				
				
				// The xid change runs only while updatedXID is false and only for a variationType
				// other than DateTime.
				if (!updatedXID&&srid != null && srid.eBoo() && variationType!=null && !variationType.eS().equalsIgnoreCase("DateTime"))
				{
					child = changeVariationToxid(child, inbound);
				}
				
				// Only non-blank concatenation results are attached. An existing child with the
				// same label is replaced, so a repeated pass does not add a duplicate.
				if(child.eS().trim().length()>0){
					if(parent.getL(child.eLabel())==null){
						
						parent.insTail(child);
					}else{
						//already exists, replace it
						parent.replL(child);
					}
				}
				Log.addLog(309, child, "BodMaker:concatenation", nxtI );
			}
			
			else if (nxtI.eLabel()==lConditionedMappings)
			{
				processTheChildren(child,nxtI,parent, xpath,  results,   resultSets, inbound, passN, lines);
				
			}// lConditionedMappings 
			
			else if(nxtI.eLabel() == lWorkElement&&nxtI.getL(lSubstring)!=null)//we have a substring instruction
			{
				child = doWorkELementString(parent,child, nxtI, results, resultSets, inbound, translateme, xpath);
				Nug xp = nxtI.getIA(lxpath);
				if(xp!=null){
					setXpathElementResult(child, xp, inbound,resultSets);
				}
				
				if (!updatedXID&&srid != null && srid.eBoo()&&variationType != null&&!variationType.eS().equalsIgnoreCase("DateTime"))
				{
					child = changeVariationToxid(child, inbound);
				}
				
				
				// Under conditioned mappings the substring result replaces the existing child on
				// parent.
				if(passN.getL(lConditionedMappings)!=null)
				{
					parent.replL(child);
				}
				
				Log.addLog(322, child, "BodMaker:SubstringWorkElement", parent);
				
			}
			
			else if(nxtI.eLabel() == lSqlDefinition)
			{
				Nug norow = new Nug(false,lnorow);
				child = executeLineChildSqlDefinitionSave(parent, nxtI,child,results,resultSets,inbound,value, element, norow,passN, lines);
				norow = null;
			}
			else if(nxtI.eLabel()==lWorkElement)
			{
				Nug method = nxtI.getIA(lmethod);
				Nug elementType = nxtI.getIA(ltype);
				Nug xp = nxtI.getIA(lxpath);
				
				child = doWorkElement(parent,nxtI, child, element, results, resultSets, inbound,passN, lines);
				
				
				
				if(translateme)
					child = translateValue(child,xpath);
				
				if (sorlxxref)
				{
					child = translateSor(child);
				}
				
				if (srid != null && srid.eBoo())
				{
					// The sender reference is taken before changeVariationToxid runs.
					senderReference = child;
				}
				
				
				if (!updatedXID && srid != null && srid.eBoo() && variationType != null && !variationType.eS().equalsIgnoreCase("DateTime"))
				{
					child = changeVariationToxid(child, inbound);
				}
				
				if(method!=null&&method.eS().equals("InsertNonExistingXpathElement"))
				{
					//nothing to add here, doWorkElement handles it
				}else
				if(method!=null&&method.eS().equals("SUM")&&(elementType!=null&&elementType.eS().equalsIgnoreCase("currentElement")))
				{
					parent.replL(child);
				}
				else 
				if ( passN != null && passN.eBoo()&&//pass test
						
						(expRule.eS().equalsIgnoreCase("AddElementIfTrue")&&child.eS().trim().length()>0 || expRule.eS().equalsIgnoreCase("AlwaysAddElement")))
				{
					if(parent.getL(child.eLabel())!=null&&xp!=null){
						parent.getL(child.eLabel()).aS(child.eS());
					}else{
						parent = doIAdd(parent,child);
					}
				}
				Log.addLog(322, child, "BodMaker:ProcessMe",parent);
				
			}
			/* Enumerations ******************************************************************/
			else if (nxtI.eLabel() == lEnumerations)
			{
				child = doEnumeration(field, nxtI, child, results, resultSets,inbound, translateme, xpath);
			}
			/*Execute Instructions**********************************************************************/
			else if (nxtI.eLabel() == lExecuteInstruction)
			{
				Nug type = nxtI.getIA(ltype);
				Nug name = nxtI.getIA(lname);

				setReturnsStatus(resultSets, nxtI);
				
				// The widget stored on passN replaces the element's own widget attribute for this
				// check.
				widget = passN.getL(lwidget);
						
				
				
				if (type != null && type.eS().equalsIgnoreCase("PCML") && widget!=null && widget.eS().equalsIgnoreCase("DateTime"))
				{
					child = executeDateTimeApi(name.eS(), child, nxtI, results, resultSets, inbound, format);
				}
				else
				{
					//see if there is an instruction defined
					Nug inst = getNextInstruction(name.eS().trim());
					if (inst!=null)
					{
						type = inst.getIA(ltype);
						// SQL instructions go through executeSql when the element repeats or the
						// statement carries WorkElements. All other instructions run through
						// doExecInstruction.
						if (type!=null && type.eS().equals("SQL")&&repeating!=null)
						{
							
							child = executeSql(element, parent,child, inst, results, resultSets, inbound, passN, lines);
						}
						
						else
						if (type!=null && type.eS().equals("SQL")&&inst.getL(lStatement)!=null&&inst.getL(lStatement).getL(lWorkElement)!=null)
						{
							
							child = executeSql(element, parent,child,inst, results, resultSets, inbound, passN, lines);
						}
						else
						
						{

							resultSets = doExecInstruction(nxtI,inst, results, resultSets, inbound, child,lines);

							
							if (type != null) //we can have a PCML_ value of null if no PCML instructions for bod
							{
								child=checkWorkElement(parent,type,  nxtI,  child,element, results, resultSets, inbound, lines);
							}
							
							
							if(translateme)
								child = translateValue(child,xpath);
				
						}
					
						
					}else
					{
						Log.addLog(0, "BODMAKER:makingInstruction not found"+name.eS());
					}
					
				}
				if(nxtI.getHead()!=null&&nxtI.getHead()==lWorkElement&&nxtI.getHead().getIA(ltype)!=null&&!nxtI.getHead().getIA(ltype).eS().equals("Apifield"))
				{
					//clear so we can skip the next level of work element since we already did it
					nc.clear();
					nc.setColl(nxtI);
				}
			
			
				
			}
			else if (nxtI.eLabel() == lDateTime&&nxtI.getL(lExpressions)!=null)
			{
				child = executeExpressions(nxtI,child,results,resultSets,inbound,format);
			}
			else if(nxtI.eLabel() == lCondition)
			{
				
				
				Nug type = nxtI.getIA(ltype);
				// Only the first Condition child is handled. doMyCondition is given condI, so it
				// walks all sibling conditions itself.
				if(!processedCondition){
					if(type!=null && type.eS().equalsIgnoreCase("Arithmeticexpression"))
					{
						// Arithmetic conditions are calculated against the root collection while
						// the header is being processed, and against lines otherwise.
						Nug thisparent = rootC.getColl();
						if(!processingHeader){
							thisparent = lines;
						}
						Nug ans = expC.processCalculateEpxression(thisparent, nxtI, results, resultSets, inbound);
			
						if(ans!=null){
							child.aS(ans.eS());
						}
						Log.addLog(322, parent, "BodMaker",child);
					}else
					{
						// If the branch matched, processMe runs again on the branch node, nested
						// inside this loop.
						child = doMyCondition(parent, element, condI, condI, child, results, resultSets, inbound, passN, lines);
					}
					processedCondition=true;
				}
				
				
				
			}
		}
		nc.release();		
		return child;
	}
	
	
	
	/**
	 * Replaces the child's value with IDBOD from XID, matched on value, noun, location and
	 * accounting entity. If no row or a blank IDBOD is returned, the child keeps its original
	 * value.
	 */
	public Nug translateSor( Nug child)
	{
		
		Nug entity = child.getIA(laccountingEntity);
		Nug loc = child.getIA(llocation);
		
		Nug idbod=Lug.really("IDBOD");
		
		// single quotes are doubled so the values stay inside their SQL literals
		String sql= "select IDBOD FROM XID WHERE IDLX='"+String.valueOf(child.eS()).replace("'", "''") +"' AND IDNOUN= '"+String.valueOf(noun).replace("'", "''")+"' AND IDLOC = '"+String.valueOf(loc.eS()).replace("'", "''")+"' AND  IDEA = '"+String.valueOf(entity.eS()).replace("'", "''")+"'";
		
		Nug res = execSqlStatement(sql);
		
		if (res != null && res.getHead() != null)
		{
			Nug val = res.getL(idbod);
			if (val != null && val.eS().trim().length() > 0)
			{
				child.aS(val.eS());
			}
		}
		
		
		return child;
	}
	
	
	

	/**
	 * Runs sql through a message controller pushed by addToList and popped by removeLast. Both
	 * calls must stay paired around the route. Returns the first batch of rows for the FROM table,
	 * or null.
	 */
	public synchronized Nug execSqlStatement(String sql)
	{
		Nug next = null;
		
		String from = expC.getFrom(sql);
		
		Nug execmsg = new Nug(EXECUTE,lBpcsDoc);
		
		Nug statement = new Nug(sql, lStatement);
		Nug collection = new Nug("1", lCollection);
		
		MsgXCtrl msgx = addToList();
		
		execmsg.insTail(statement);
		execmsg.insTail(collection);
		
		
		// Result rows come back labelled with the table name taken from the FROM clause.
		Nug lFrom = Lug.really(from);
		
		Nug retenv = new Nug();
		
		msgx.getBpcsDoc().routeMsg(execmsg, lExecute, retenv);
		Nug temp = null;
			
			if (retenv != null)
			{
				boolean done = false;
				int cnt = 0;
				// done is set on both paths, so moreRows is called at most once.
				while (!done && (temp = moreRows(msgx,lFrom)) != null)
				{
					if (temp != null && temp.getHead() != null)
					{
						
						done = true;
					}
					else
					{
						done = true;
					}
					
				}
				Log.addLog(311, temp, "BodMakder,execSqlStatement");
			
		}
		removeLast();
		
		return temp;
	}
	
	
	/**
	 * Marks passN as being under conditioned mappings and inserts a line child, then rebuilds the
	 * line or header document. The built document is returned, not child.
	 */
	protected Nug processTheChildren(Nug child,Nug nxtI,Nug parent, Nug xpath, Nug results, Nug resultSets, Nug inbound, Nug passN, Nug lines)
	{
		Nug x = parent.getL(child.eLabel());
		Nug p = null;
		int seq = 0;
		if (xpath == null && passN.getL(lxpath) != null)
		{
			xpath = passN.getL(lxpath);
		}
		
		// The marker tells later steps, such as the substring handling in processMe, to replace
		// existing children rather than add new ones.
		if (passN != null && passN.getL(lConditionedMappings) == null)
		{
			passN.insTail( new Nug( true, lConditionedMappings));
		}
		
		if (x != null)
		{
			NugCur nc2 = NugCur.getInst(parent);
			boolean newseq = false;
			boolean seqnum=false;
			boolean newtype=false;
			// The last matching sibling sets the number, not the highest one. For example,
			// siblings with sequence 1 and then 4 give 5, but 4 and then 1 give 2.
			while ((p = nc2.getNext()) != null) 
			{
				if (p.eLabel() == child.eLabel() && p.getIA(lsequence) != null && p.getHead() != null)
				{
					seq = p.getIA(lsequence).eI() + 1;
					newseq = true;
				}else
					if (p.eLabel() == child.eLabel()&&p.getIA(lsequenceNumber)!=null&&p.getHead()!=null )
					{
						seq = p.getIA(lsequenceNumber).eI()+1;

						newseq = true;
						seqnum=true;
					
					}
				else if(p.eLabel() == child.eLabel() && p.getIA(ltype) != null && child.getIA(ltype)!=null && !p.getIA(ltype).eS().equals(child.getIA(ltype).eS()) && p.getHead() != null)
				{
					newtype = true;
				}
			}
			nc2.release();
			// The clone carries the attributes without the children, so the new line child starts
			// empty.
			Nug nw = child.cloneNoKids();
			if (newseq)
			{
				// A computed seq of 0 means no number is set. sequenceNumber is used when the last
				// numbered sibling had one, otherwise sequence.
				if (seqnum && seq!=0)
				{
					nw.setIA(new Nug(seq, lsequenceNumber));
				}
				else
				{
					if (seq!=0)
					{
						nw.setIA(new Nug(seq, lsequence));
					}
					
				}
				insertNewLineChild(xpath, nw, nxtI, lines);
			}else if (newtype)
			{
				insertNewLineChild(xpath, nw, nxtI, lines);
			}
			else if (x!=null && child.getIA(lsequence)==null)
			{
				insertNewLineChild(xpath, nw, nxtI, lines);
			}
			
			
		}
		else
		{
			insertNewLineChild(xpath, child, nxtI, lines);
		}
		
		Nug ret=null;
		
		if ( passN.getL(lConditionedMappings) == null)
		{
			passN.insTail( new Nug( true, lConditionedMappings));
		}
		if (! processingHeader )
		{
			ret = buildLineBod(nxtI, results, resultSets, inbound, xpath, passN, lines);
		}else
		{
			ret = buildBod(nxtI, results, resultSets, inbound , passN);
		}
		
		return ret;
		
	}
	
	/**
	 * Runs each child of nxtI through doWorkElement with no pass node. This happens only when nxtI
	 * holds a WorkElement and type is something other than PCML.
	 */
	protected Nug checkWorkElement(Nug parent,Nug type, Nug nxtI, Nug child,Nug element, Nug results, Nug resultSets, Nug inbound, Nug lines)
	{
		if(nxtI.getL(lWorkElement)!=null&&type!=null&&!type.eS().equals("PCML"))
		{
			NugCur nwe = NugCur.getInst(nxtI);
			Nug wen = null;
			while((wen = nwe.getNext()) != null)
			{
				//we have a WorkElement
				child = doWorkElement(parent,wen, child, element, results, resultSets, inbound,null, lines);
				
			}
			nwe.release();
		}	
			return child;
	}
	
	public Nug doWorkElement(Nug parent, Nug nxtI, Nug child, Nug element,
			Nug results, Nug resultSets, Nug inbound, Nug passN, Nug lines) {
		Nug type = nxtI.getIA(ltype);
		Nug method = nxtI.getIA(lmethod);
		Nug xp = nxtI.getIA(lxpath);
		Nug val = nxtI.getIA(lvalue);
		Nug add = nxtI.getIA(laddElement);
		Nug xpath = element.getIA(lxpath);
		if(type !=null && type.eS().equals("INBOUND")) {
			if (passN!=null) {
				Nug x = element.getIA(lxpath);
				// The element's xpath is appended to passN so the eight-argument
				// setWorkElementPath can read it back as realPath. It is removed right after the
				// call so it never reaches later work elements.
				passN.insTail(x);
			}
			child = this.setWorkElementPath( parent,  child,  nxtI,
					 results,  resultSets,  inbound, passN, lines);
			if (passN!=null) {
				passN.delL(lxpath);
			}
		} 
		else if(type !=null && type.eS().equals("OUTBOUND") && val !=null) {
			this.copyMe(child,parent,val,xp,xpath, nxtI, lines);
		}
		else if(type !=null && type.eS().equals("Arithmeticexpression")) {
			Nug tempPath = getParentPath(parent, nxtI, lines);
			// A BpcsDoc result is replaced by its first child. Otherwise, header processing
			// evaluates against the root collection.
			if (tempPath.eLabel()==lBpcsDoc) {
				tempPath = tempPath.getHead();
			}
			else {
				if (this.processingHeader) {
					tempPath = rootC.getColl();
				}
			}
			Nug ans = expC.processCalculateEpxression(tempPath, nxtI, results, resultSets, inbound);
			if (ans!=null) {
				String s = formatRule(ans.eS(),nxtI);
				child.aS(s);
			}
			else {
				// A null result is written as "0" rather than leaving the previous text.
				child.aS("0");
			}
			if(xp!=null) {
				Nug l = Lug.Really(xp.eS());
				// Header results go to the first result set and line results to results. An
				// existing entry with the same label is overwritten, not duplicated.
				if(processingHeader) {
					if(resultSets.getHead().getL(l)!=null) {
						resultSets.getHead().getL(l).aS(child.eS());
					}
					else {
						resultSets.getHead().insTail(new Nug(child.eS(),l));
					}
				}else if(results!=null && results.getL(l)!=null) {
					results.getL(l).aS(child.eS());
				} else if(results!=null) {
						results.insTail(new Nug(child.eS(),l));
					}
			}
		}
		else if((xp!=null) && ((method !=null && method.eS().equals("InsertNonExistingXpathElement")) || (add != null && add.eBoo()))) {
			//Handle NonExistingXpathElement
			if (val!=null && type !=null) {
					if(type.eS().equalsIgnoreCase("database")) {
						// Example: "db_ORD.QTY" gives table "ORD" and field "QTY"; "db_QTY" gives
						// no table and field "QTY".
						int k = val.eS().indexOf("_");
						int j = val.eS().indexOf(".");
						String table = null;
						String fld = val.eS();
						if (k!=-1) {
							if (j!=-1) {
								 table = fld.substring(k+1,j);
								 fld = fld.substring(j+1);
							}
							else {
								fld = fld.substring(k+1);
							}
						}
						else {
							k = val.eS().indexOf(".");
							if (k!=-1) {
								 table = fld.substring(0,k);
								 fld = fld.substring(k);
							}
						}
						Nug valN = bwe.getValueFromSomewhere(parent,table,fld,results,resultSets,inbound);
						if (valN!=null) {
							this.setXpathElementResult( valN, xp, inbound, resultSets);
						}
						Log.addLog(322, valN, "BodMaker:NonExisting", inbound);
					}else if(type.eS().equalsIgnoreCase("CONSTANT")) {
						this.setXpathElementResult( val, xp, inbound, resultSets);
					} else if (method.eS().equals("SUM")) {
						this.SumMe(parent,val,xp,child, results, resultSets);
					}
			}else {
				this.setXpathElementResult( child, xp, inbound, resultSets);	
			}
		}
		else if (nxtI.eLabel()==lWorkElement && nxtI.getL(lSubstring)!=null) {
			 child = this.bwe.getSubstringValue(child, nxtI, results,  resultSets, inbound);
			 if (xp!=null) {
				 this.setXpathElementResult( child, xp, inbound, resultSets);	
			 }
			 Log.addLog(322, child, "BodMaker:Substring", inbound);
		}
		else if(nxtI.getL(lConcatenation)!=null) {
				val = bwe.makeConcatenated(nxtI.getL(lConcatenation),element,results,resultSets,inbound);
				if (val!=null) {
					child.aS(val.eS());
				}
		}
		else {
			child = bwe.setWorkElement(null,child, nxtI,
					 results,  resultSets, inbound);
			if(passN!=null && passN.getL(lwidget) !=null && passN.getL(lwidget).eS().equals("DateTime")) {
				child = formatMe(child,null);
			}
			
					 Log.addLog(322, child, "BodMaker:WorkElement", nxtI);
		}
		
		return child;
	}
	
	
	protected Nug doIAdd(Nug parent, Nug child) {
		Nug seq = child.getIA(lsequence);
		Nug lang = child.getIA(llanguageID);
		Nug langCode = child.getIA(llanguageCode);
		Nug type = child.getIA(ltype);
		NugCur nc = NugCur.getInst(parent);
		Nug nxt = null;
		boolean found = false;
		// The matching rule depends on which of sequence, languageID, languageCode and type the
		// child carries. Siblings are scanned only when parent already has a same-label child;
		// otherwise child is appended directly.
		if (seq!=null && lang!=null && parent.getL(child.eLabel())!=null) {
			while (!found && (nxt=nc.getNext())!=null) {
				Nug s = nxt.getIA(lsequence);
				Nug l = nxt.getIA(llanguageID);
				if (s!=null && l!=null && nxt.eLabel()==child.eLabel()) {
					if (s.eI() == seq.eI() && lang.eS().equals(l.eS())
							&& nxt.eS().equals(child.eS())) {
						found = true;
					}
				}
				else {
					// Same-label siblings carrying neither sequence nor languageID are removed
					// when the incoming child has non-blank text.
					if (nxt.eLabel()==child.eLabel() && s==null && l==null && child.eS().trim().length()>0) {
						nc.del();
					}
				}
			}
		}else if (seq!=null && lang==null && parent.getL(child.eLabel())!=null) {
			while (!found && (nxt=nc.getNext())!=null) {
				Nug s = nxt.getIA(lsequence);
				if (s!=null && nxt.eLabel()==child.eLabel()) {
					if (s.eI() == seq.eI()
							&& child.eS().trim().equals(nxt.eS().trim())) {
						found = true;
					}
				}
			}
		}else if (lang!=null && parent.getL(child.eLabel())!=null) {
				while (!found && (nxt=nc.getNext())!=null) {
					Nug l = nxt.getIA(llanguageID);
					if (l!=null && nxt.eLabel()==child.eLabel()) {
						if (lang.eS().equals(l.eS())
								&& nxt.eS().equals(child.eS())) {
							found = true;
						}
					}
				}
		}else if (langCode!=null && type!=null && parent.getL(child.eLabel())!=null) {
			while (!found && (nxt=nc.getNext())!=null) {
				Nug l = nxt.getIA(llanguageCode);
				Nug t = nxt.getIA(ltype);
				if (nxt.eLabel()==child.eLabel()) {
					// In languageCode mode, same-label siblings without languageCode are dropped.
					if (l==null) {
						nc.del();
					}else {
						if (l.eS().equals(langCode.eS())
							&& t!=null && t.eS().equals(type.eS())) {
							found = true;
					}
					}
				}
			}			
	}
	
		// Only a match under the active rule suppresses the insert.
		if (!found) {
			parent.insTail(child);
		}
		nc.release();
		return parent;
	}
	public Nug checkEmptyTag(Nug parent, Nug child) {
		
		NugCur nc = NugCur.getInst(parent);
		Nug n = null;
		while ((n = nc.getNext()) !=null) {
			if (n.eLabel()==child.eLabel() && n.eS().trim().length()==0) {
				parent.delThis(n);
			}
		}
		nc.clear();
		nc.release();
		return parent;
	}
	public Nug getParentPath(Nug curParent,Nug wrkElement, Nug lines) {
		Nug type = wrkElement.getIA(ltype);
		Nug val = wrkElement.getIA(lvalue);
		Nug p = null;
		if(val!=null && type.eS().equals("Arithmeticexpression")) {
			String s = val.eS();
			int k = -1;
			String sub = null;
			k=s.indexOf(":");
			boolean found = false;
			while(!found && k != -1) {
				// A reference starts after ':' and ends at the first + - * / or '.'. A reference
				// with nothing after it is never looked up, such as PRICE in ":QTY*:PRICE".
				sub = s.substring(k+1);
				boolean done = false;
			for(int i = 0; (!done) && (i < sub.length()); i++) {
				if(sub.charAt(i) == '+' 
						|| sub.charAt(i) == '-' 
						|| sub.charAt(i) == '*' 
						|| sub.charAt(i) == '/' 
						|| sub.charAt(i) == '.'){
					done = true;
					String tok = sub.substring(0, i);
					Nug ltok = Lug.really(tok);
					if(processingHeader) {
						if(rootC.getColl().getL(ltok)!=null) {
							 p = rootC.getColl();
							 found = true;
						}
					}else if(lines.getL(ltok)!=null) {
						p = lines;
						found = true;
					}
					
					// After a '.', scanning resumes from the dot, so a ':' later in the same
					// dotted reference is still found.
					if (sub.charAt(i) == '.') {
						s = sub.substring(i);
					}else {
						s = sub;
					}
					k=s.indexOf(':');
					
					}
				else if (i == sub.length() - 1) {
					// no operator left in the expression
					k = -1;
				}
				}
			}
			
			if(found)
			return p;
			else
				return curParent;
		} else {
		return curParent;
		}
	}
	public Nug setWorkElementPath(Nug parent, Nug child, Nug wrkEl) {
		Nug value = wrkEl.getIA(lvalue);
		String element = value.eS();
		
			int li = element.lastIndexOf(".");
		 int k = -1;
		 int j = -1;
		 int us = element.indexOf("_");
		 String searchMe = null;
		 String seq = null;
		 String val = null;
		 
		 if(li != -1) {
			 // Example: "var_Line.Item@type=X" gives attribute "type", value "X" and name "Item".
			 searchMe = element.substring(li+1);
		 } else if(us != -1) {
			 searchMe = element.substring(us+1);
		 } else {
			 searchMe = element;
		 }
		 
		 j = searchMe.indexOf('@');
		 k = searchMe.indexOf('=');
		 if(j != -1 && k != -1) {
			 seq = searchMe.substring(j+1, k);
			 val = searchMe.substring(k+1);
			 searchMe = searchMe.substring(0,j);
		 }else if (j != -1){
			seq = searchMe.substring(j+1);
			searchMe = searchMe.substring(0,j);
		 }
		 
		 Nug p = parent;
		 NugCur nc = NugCur.getInst(p);
		 Nug nxt = null;
		 boolean found = false;
		 
		 while((!found)&& ( (nxt = nc.getNext()) != null)) {
			 // With "@attr=value", the first child whose attr equals value supplies its text and
			 // stops the scan. With "@attr" alone, an attribute whose text equals its own name
			 // supplies that text and the scan continues, so the last one wins. Without '@', child
			 // is returned unchanged.
			 if(seq!=null) {
					 Nug at = nxt.getIA(Lug.really(seq));
					 if(at!=null && val!=null && at.eS().equals(val)) {
						child.aS(nxt.eS());
						found = true;
					 }
					 else if (at!=null && at.eS().equals(seq) && val==null) {
						 child.aS(at.eS());
					 }
			 }
		 }
		 
		 Log.addLog(322, child, "BodMaker:WorkElementPath", value);
		 nc.release();
	return child;
	}
	public Nug readFromInboundMsg(Nug inbM, Nug child, Nug wrkEl) {
		Nug value = wrkEl.getIA(lvalue);
		String element = value.eS();
		
			int li = element.lastIndexOf(".");
		 int k = -1;
		 int j = -1;
		 int us = element.indexOf("var_");
		 
		 if(us != -1) {
			 // Everything up to and including "var_" is dropped, so "var_Order.Line.Qty" is walked
			 // as Order, Line, Qty.
			 element = element.substring(us+4);
		 }
		 StringTokenizer st = new StringTokenizer(element,".");
		 NugCur nc = NugCur.getInst(inbM);
		 Nug nxt = null;
		 String tok =element;
		 if (st.hasMoreTokens()) {
			 tok = st.nextToken();
		 }
		 while( ( (nxt = nc.getNext()) != null)) {
			if(nxt.eSLabel().equals(tok))	 {
				// descend into the matching node for the next path token
				if (st.hasMoreTokens()) {
					 tok = st.nextToken();
					 // A matching non-final token moves the cursor into that node and rewinds it,
					 // so the next token is looked up among its children only.
					 nc.setColl(nxt);
					 nc.clear();
				}
				else if(child.eSLabel().equals(tok)) {
					child.aS(nxt.eS());
				}
			} 
		}
		 Log.addLog(311, child, "BodMakder,ReadFromInbound");
		 nc.release();
		 return child;
}
	public void setWorkElementFromLxReturnMsg(Nug parent, Nug lxOut, Nug lxO, Nug child) {
		NugCur nc = new NugCur(lxOut);
		Nug nxt = null;
		while ((nxt = nc.getNext()) != null) {
			if (nxt.eLabel()==child.eLabel()) {
				child.aS(nxt.eS());
				if (parent.getL(child.eLabel())==null) {
					parent.insTail(child);
				}
				else if (!nxt.eS().equals(child.eS())){
					// there is already a child with same name - make and add a new parent node 
					Nug np = parent.cloneNoKids();
					np.insTail(child);
					rootC.getColl().insTail(np);
				}
			}
				else if (nxt.getL(child.eLabel())!=null) {
					Nug c = nxt.getL(child.eLabel());
					// Recursion only enters nodes whose same-labelled child has non-blank text.
					if (c.eS().trim().length()>0) {
						setWorkElementFromLxReturnMsg( parent, nxt, lxO,  child);
					}
				}	
		}
	}
	
	public Nug setWorkElementPath(Nug parent, Nug child, Nug wrkEl,Nug results,
			Nug resultSets, Nug inbound, Nug passN, Nug lines){
		
		Nug realPath = null;
		if(parent!=null) {
			child = setWorkElementPath( parent,  child,  wrkEl);
		}else {
			if (passN!=null) {
				realPath = passN.getL(lxpath);
			}
		Nug value = wrkEl.getIA(lvalue);
		 String element = value.eS();
		 
		 int k = element.indexOf("_");
		 int j = element.indexOf("@");
		 int eq = element.indexOf("=");
		 String s = element;
		 String seq = null;
		 String val = null;
		 Nug p = null;
		 if(k!=-1 && j!=1 && eq!=-1) {
			 s = element.substring(k+1, j);
			 seq = element.substring(j+1, eq);
			 val = element.substring(eq+1);
		 } else if(k!=1 && j!=-1){
			 s = element.substring(k+1, j);
			 seq = element.substring(j+1);
		 } else if(k!=-1){
			 s = element.substring(k+1);
		 }
		 String tok = null;
		 String first = s ;
		 if(s.indexOf(".")!=-1) {
			first = s.substring(0, s.indexOf('.'));
		}
		 
		 if(realPath!=null && !realPath.eS().startsWith(first)) {
			 // Example: realPath "Doc.Line.Item" and s "Line.Qty" give first "Line", y 4 and s
			 // "Doc.Line.Qty".
			 int y = realPath.eS().indexOf(first); 
			 s =  realPath.eS().substring(0, y) + s;
		 }
		 // The header root is tried before lines. If neither holds the path and realPath is set,
		 // child is returned unchanged.
		 boolean foundP = pathExists(s, rootC.getColl());
		 if(foundP) {
			p = rootC.getColl();
		 } else {
			 foundP = pathExists(s, lines);
			 if(foundP) {
				p = lines;
				}
		 }
		 if(foundP || realPath==null) {
		 String last = s.substring(s.lastIndexOf(".")+1);
		 if(j==-1) {
			 StringTokenizer st = new StringTokenizer(s,".");
			 tok = null;
			 while(st.hasMoreTokens()) {
				 tok = st.nextToken();
				 Nug n = Lug.really(tok);
				 if((p!=null)&& p.getL(n)!=null && !tok.equals(last)) {
					 p = p.getL(n);
				}
			 }
			 st = null;
			 if(p!=null) child.aS(p.eS());
		 } else {
		 last = s.substring(s.lastIndexOf(".")+1);
			StringTokenizer st = new StringTokenizer(s,".");
			tok = null;
			while(st.hasMoreTokens()) {
				 tok = st.nextToken();
				 Nug n = Lug.really(tok);
				 if((p!=null)&& p.getL(n)!=null && !tok.equals(last)) {
					 p = p.getL(n);
				 }
			}
			st = null;
			NugCur nc = null;
			if(parent!=null && realPath ==null) {
				p = parent;
			}
			nc = NugCur.getInst(p);
			Nug nxt = null;
			boolean found = false;
			while((!found)&& ( (nxt = nc.getNext()) != null)) {
				if(seq!=null) {
						 Nug at = nxt.getIA(Lug.really(seq));
						 if(at!=null && val!=null && at.eS().equals(val)) {
							child.aS(nxt.eS());
							found = true;
						 }
						 else if (at!=null && at.eS().equals(seq) && val==null) {
							 child.aS(at.eS());
						 }
				 }
			 }
			nc.release();
		}
		 }
	}
	return child;
	}

	public void SumMe(Nug parent, Nug value, Nug xpath, Nug child, Nug results,
			Nug resultSets) {
			Nug p = rootC.getColl();
		Nug val = null;
		String table = null;
		String field = child.eSLabel();
		// The amount is taken from results, then resultSets, then parent, and finally child's own
		// text.
		if(results !=null) {
			val = getValueFromResults(results,table,field);
			
		}
		if(val ==null) {
			val = getValueFromResults(resultSets,table,field);
		}
		if(val ==null && parent!=null) {
			val = getValueFromResults(parent,table,field);
		}
		if (val == null) {
			val = child;
		}

		if (val !=null) {
			// An empty amount becomes "0" on the source node itself, because new BigDecimal("")
			// throws NumberFormatException. Other non-numeric text still throws.
			if (val.eS().length()==0) {
				val.aS("0");
			}
			BigDecimal bd = new BigDecimal(val.eS());
			String upd = xpath.eS().trim();
			String valS = value.eS().trim();
			if (valS.startsWith(":")) {
				valS = valS.substring(1);
			}
			StringTokenizer st = new StringTokenizer(valS,".");
			String tok = null;
			// Segments that are not found are skipped, so p stays at the deepest node reached.
			while(st.hasMoreTokens()) {
				 tok = st.nextToken();
				 Nug lv = Lug.really(tok);
				 if(p.getL(lv)!=null) {
				 p = p.getL(Lug.really(tok));
				 }
			}
			// The sum is added only when the walk ended on a node labelled like child. It is
			// written only when the source path equals the xpath target. Example: 5 plus "12.50"
			// stores "17.50".
			if ((p!=null) && ((p.eLabel() == Lug.really(child.eLabel()) ))){
				BigDecimal nbd = bd.add(new BigDecimal(p.eS()));
				if (valS.equals(upd)) {
					p.aS(nbd.toPlainString());
				}  
				
			}
				Log.addLog(322, p, "BodMaker:SUM", val);
			}
	}
	
	public void copyMe(Nug child, Nug parentN, Nug copyFromPath, Nug elPath, Nug elXpath, Nug wrkEl, Nug lines) {
		String path = copyFromPath.eS();
		Nug p = null;
		boolean exists = pathInHeader(copyFromPath.eS(), rootC.getColl());
		if(exists) {
			p = rootC.getColl();
		} else {
			exists = pathInLine(copyFromPath.eS(), lines);
			if(exists){
			p = lines;
			}
		}
		if (exists) {
		int k = -1;
		
		int lastI = -1;
		String copyName = path;
		String pathToName = path;
		k  = copyName.indexOf('@');
		if(k!= -1) {
			lastI = copyFromPath.eS().lastIndexOf(".");
			if(lastI!=-1) {
				copyName = path.substring(lastI+1);
				pathToName = path.substring(0, lastI);
			}
		} else {
			lastI = copyFromPath.eS().lastIndexOf(".");
			if(lastI!=-1) {
				copyName = path.substring(lastI+1);
				pathToName = path.substring(0, lastI);
			}
			
		}
		StringTokenizer st = new StringTokenizer(pathToName,".");
		String tok = null;
		int seqN = 1;
		NugCur sc = new NugCur(new Nug("",lsequence));
		Nug tp = null;
		while(st.hasMoreTokens()) {
			 tok = st.nextToken();
			 Nug ltok = Lug.really(tok);
			 if(p.getL(ltok)!=null) {
				  tp = getSeqOcurrence(p, ltok, seqN);
				  // With no sequenced hits, the final token resolves by the '@' child attribute
				  // when the path has '@'. Otherwise it resolves to the last same-label
				  // occurrence.
				  if(tp==null && !st.hasMoreTokens() && k!=-1 && sc.getHead()==null) {
					  p = getOcurrence(p,ltok,copyName);
				  }
				  else if(tp==null && sc.getHead()==null) {
					  p = getLastOcurrence(p, ltok);
				  } else if (tp!=null){
					  // collect the sequenced occurrence and restart the path walk for the next sequence
					  sc.insTail(tp);
					  seqN++;
					  // Each sequenced hit is collected, and the walk restarts at the first token
					  // with seqN one higher. This gathers occurrences 1, 2, 3... until one is
					  // missing. p is not advanced on this branch.
					  st = new StringTokenizer(pathToName,".");
				  }
			 }
		}
		Log.addLog(315, p, "BodMaker:CopyFrom", parentN);
		// When sequenced occurrences were gathered, their collection replaces p as the copy
		// source.
		if(sc!=null && sc.getHead()!=null) {
			p = sc.getColl();
		}
		copyToPath(p, copyName,parentN, child,elPath,elXpath,wrkEl, lines);
		}
	}
	
	
	
	public Nug getSeqOcurrence(Nug parent, Nug token, int seq) {
		NugCur nc = NugCur.getInst(parent);
		Nug n = null;
		Nug p = null;
		// Nodes with a sequence attribute match on its value. Nodes with languageID match on
		// position, counted over every languageID child whatever its label. With children A, B, A
		// all carrying languageID, seq 3 returns the second A and seq 2 returns null. The last
		// match wins.
		int lseq = 1;
		while( ( (n = nc.getNext()) != null)) {
			Nug in = n.getIA(lsequence);
			Nug lID = n.getIA(llanguageID);
			if(n.eLabel()==token && in!=null && in.eI() ==seq) {
				p = n;
			}
			else if(n.eLabel()==token && lID!=null && lseq ==seq) {
				p = n;
				lseq++;
			}
			else if (lID != null) {
				lseq++;
			}
		}
		nc.release();
		return p;
	}
	/**
	 * Returns the last child with the token label, or null if none has it.
	 */
	public Nug getLastOcurrence(Nug parent, Nug token) {
		NugCur nc = NugCur.getInst(parent);
		Nug n = null;
		Nug p = null;
		while( ( (n = nc.getNext()) != null)) {
			if(n.eLabel()==token) {
				p = n;
			}
		}
		nc.release();
		return p;
	}
	/**
	 * For copyN "Child@attr", the first token node whose Child carries attr wins. Until then, the
	 * last token node with no Child at all is kept. Without '@', the last token node is returned.
	 */
	protected Nug getOcurrence(Nug parent, Nug token, String copyN) {
		NugCur nc = NugCur.getInst(parent);
		Nug n = null;
		Nug p = null;
		Nug x = null;
		String chld = null;
		 int k = copyN.indexOf("@");
		 boolean found = false;
		if(k != -1) {
			chld = copyN.substring(0,k);
		}
		while(!found && ((n = nc.getNext()) != null)) {
			if(n.eLabel()==token) {
				if(chld!=null) {
					x = n.getL(Lug.really(chld));
					if(x==null) {
						p = n;
					} else {
						if(x.getIA(Lug.really(copyN.substring(k+1)))!=null){
							p = n;
							found = true;
						}
					}
				}	else {
					p = n;
				}
			}	
		}
	nc.release();
	return p;
	}
/**
 * Builds outbound BOD elements by copying, computing, sorting and pruning nodes addressed by
 * dotted paths such as "a.b.c".
 */

    /**
     * Copies an attribute, an element or a whole element with its children
     * from copyFromMe to the path given by elPath.
     *
     * copyFromMe is the thing to copy
     * fromChildName is the string name of the thing to copy
     * parentN is the parent used when no valid path exists
     * child is the element whose label is used for created elements
     */

    public void copyToPath(
    	Nug copyFromMe,
    	String fromChildName,
    	Nug parentN,
    	Nug child,
    	Nug elPath,
    	Nug elXpath , //whole xapth from outbound is this a header or a line
    	Nug wrkEl, 
    	Nug lines
    ) {

        //get the target xpath

        Nug p = null;
        Nug toElement = elPath;
        String myattrb = null;

        String toPath = toElement.eS();
        Nug remove = wrkEl.getL(lNormal);
        String toElName = toPath;
        String pathtoEl = toPath;
        boolean exists = false;
        int att = fromChildName.indexOf("@");
        if (att != -1) {
            myattrb = fromChildName.substring(att + 1);
        }
        boolean copied = false;
        // 46 is the character code of '.', so for "a.b.c" toElName becomes "c" and pathtoEl "a.b".
        // A path with no dot, or with a dot only at index 0, keeps the whole text in both.
        int lastI = toPath.lastIndexOf(46);
        if (lastI > 0) {
            toElName = toPath.substring(lastI + 1);
            pathtoEl = toPath.substring(0, lastI);

        }
        StringTokenizer st =
            new StringTokenizer(pathtoEl, ".");
        String tok = null;
        // The header tree is tried first, and lines only when the path is not in the header. If
        // neither holds it, the fallback branch below is used and p stays null.
        exists = pathInHeader(pathtoEl, rootC.getColl());
        if (exists) {
            p = rootC.getColl();
        } else {
            exists = pathInLine(pathtoEl, lines);
            if (exists) {
                p = lines;
            }
        }

        if (exists) {
            while (st.hasMoreTokens()) {
                tok = st.nextToken();
                Nug ltok = Lug.really(tok);
                if (p.getL(ltok) != null) {
                    // if the last child in the xpath is different than from child and the attribute isn't specified then move to the child
                    if (! st.hasMoreTokens() && att != -1) {
                        p = getOcurrence(p, ltok, fromChildName);
                     } else {
                         p = getLastOcurrence(p, ltok);
                     }
                }
            }

            NugCur nc = NugCur.getInst(copyFromMe);
            Nug x = null;
            // copy attribute, element or whole element with all children
            //if copying attribute copy all existing attributes
            if (p.eLabel() == copyFromMe.eLabel()) {

                Nug att1  = copyFromMe.getInstaTellMe();
                NugCur att1n = NugCur.getInst(att1);

                while((x = att1n.getNext()) != null) {
                    if (p.getIA(x) == null) {
                        p.setIA(x);
                    }
                }
                att1n.release();
            }
            // The source node itself is inserted only when p has no child with its label and the
            // label equals fromChildName exactly. A name with "@" never passes this test.
            if (p.getL(copyFromMe.eLabel()) == null) {
                if (copyFromMe.eSLabel().equals(fromChildName)) {
                    p.insTail(copyFromMe);
                    copied = true;
                }
            }
            
            // The "@attr" suffix is removed only after the exact-label check above, so the loop
            // below compares bare element names. Example: "Party@type" gives myattrb "type" and
            // fromChildName "Party".
            if (att != -1) {
                fromChildName = fromChildName.substring(0,att);
            }
            while ((!copied) && (x = nc.getNext()) != null) {
                // A new element is created only when the target's last segment differs from the
                // source name. Its value comes from x and its label from child.
                if (x.eSLabel().equals(fromChildName ) && (! toElName.equals(fromChildName))) {
                    // create attribute using from Attribute
                    Nug cN = new Nug(x.eS(), child.eLabel());
                    if (myattrb != null) {
                        // When an attribute is named, x must carry it, or myattr.eS() throws.
                        Nug myattr = x.getIA(Lug.really(myattrb));
                        cN.aS(myattr.eS());
                    }
                    //copy any parent attributes
                    Nug attl = x.getInstaTellMe();
                    NugCur nc2 = NugCur.getInst(attl);
                    Nug an = null;
                    // Parent attributes are copied only when no attribute was named.
                    while (att == -1 && (an = nc2.getNext()) != null) {
                        cN.setIA(an);
                    }
                    nc2.release();
                    p.insTail(cN);
                    cN = null;
                } else { //copy the whole element from existing xml
                    // When the names match, the whole source element is cloned, minus any children
                    // listed under wrkEl's Normal element.
                    if ( x.eSLabel().equals(fromChildName) && (p != null)) {

                        Nug copym = (Nug)x.clone();
                        if (remove != null) {
                            copym = removeElements(remove, copym);
                        }

                                p.insTail(copym);
                        copym = null;
                    }
                }
            }
            nc.release();
        } else {
            //no valid path need to check parent
            if (parentN.getL(child.eLabel()) == null && elXpath != null && elXpath.eS().indexOf(elPath.eS()) != -1) {
               Nug in = copyFromMe.getInstaTellMe();
               if (in != null) {
                    NugCur inA = NugCur.getInst(in);
                    Nug ia = null;
                    while ((ia = inA.getNext()) != null) {
                        if (parentN.getIA(ia) == null) {
                        	parentN.setIA(ia);
                        }
                    }
                    inA.release();
                }
                NugCur nc = NugCur.getInst(copyFromMe);
                Nug x = null;
                while ((x = nc.getNext()) != null) {
                    if (x.eSLabel().equals(fromChildName)) {
                    	parentN.insTail(x);
                    }
                }
                nc.release();
            }
        }
        // p is null here when no path existed.
        Log.addLog(315,p,"BodMaker:Copyto",parentN);
    }
    /**
     * removeElements
     * Check for elements that shouldn't be returned
     * in outbound Bod
     * @param elements: elements to be removed
     * @param curEl: element where they should be removed from
     * @return : The passed in element without the children to be removed
    */
    public Nug removeElements(Nug elements,Nug curEl ) {
        NugCur nc = NugCur.getInst(elements);
        Nug n = null;
        while((n = nc.getNext())!=null) {
            // Each entry must carry a name attribute, which gives the label of the child to
            // delete. curEl is changed in place and also returned.
            Nug name = n.getIA(BodMaker.lname);
            Nug lname = Lug.really(name.eS());
            if (curEl.getL(lname) != null) {
                curEl.delL(lname);
            }
        }
        nc.release();
        return curEl;

    }
    /**
     * setElement
     * Sets value calculated from other fields
     * Translates the value if a DataElement translation is specified
     */

    public Nug setElement(Nug child,Nug el, Nug results, Nug resultSets,Nug inbound) {
        Nug fld = el.getIA(lfield);
        el.getIA(lvalue);
        Nug xpath = el.getIA(lxpath);
        String table = null;
        String field = null;
        Nug translation = el.getIA(ltranslation);
        if (fld != null) {
            // The field has the form "<prefix>_<table>.<field>". For "fil_pono.status", j=3 and
            // k=8, giving table "pono" and field "status". Without an underscore the text before
            // the dot is the table, as it is when the underscore comes after the dot.
            int k = fld.eS().indexOf("."); //<table>_<field> ie fil_pono.atatus
            int j = fld.eS().indexOf("_");
            if (k != -1) {
                String  f = fld.eS();
                if (j != -1 && j < k) {
                    table = f.substring(j+1, k);
                } else {
                  table = f.substring(0,k);
                }
                field = f.substring(k + 1);
                Nug v =  getValueFromSomewhere(table,field,results,resultSets,inbound);
                if (v != null) {
                    child.aS(v.eS());
                }
            }
        }
        // The translation runs even when no field value was found, on whatever value child already
        // holds.
        if (translation != null && translation.eS().equals("DataElement")) {
        child = translateValue(child,xpath);
        }
        return child;
    }
    /**
     * getValueFromResults: takes a result set and returns the first value that matches
     * the field name
     */

    public Nug getValueFromResults(Nug result, String table, String field) {
        Nug val = null;
        Nug lBpcsDoc = Lug.really("BpcsDoc");
        NugCur nc = null;
        // A leaf result matches only on its own label, ignoring case.
        if (result.getHead() == null) {
            if (result.eSLabel().equalsIgnoreCase(field)) {
                return result;
            } else {
                return val;
            }
        }
        // When the first child is a BpcsDoc, its children are searched instead of the result's
        // own.
        if (result.getHead().eLabel() == lBpcsDoc) {
            nc = NugCur.getInst(result.getHead());
        } else {
            nc = NugCur.getInst(result);
        }
        Nug n = Lug.Really(field);

        Nug nxt = null;
        boolean found = false;
        // With a table, the first child labelled with that table wins even when it lacks the
        // field, and val is then null. Failing that, a child whose label equals the field,
        // ignoring case, is returned itself.
        if (table != null) {
            while( (!found) && (nxt = nc.getNext()) != null) {
                if (nxt.eSLabel().equals(table)) {
                    val = nxt.getL(n);
                    found = true;
                } else {
                    //TODO Change this to use nuggetvalue not just string field name
                    if (nxt.eSLabel().equalsIgnoreCase(field)) {
                        val = nxt;
                        found = true;
                    }
                }
            }
        } else {
            while( (!found) && (nxt = nc.getNext()) != null) {
                if (nxt.getL(n) != null) {
                    val = nxt.getL(n);
                    found = true;
                } else {
                    //TODO Change this to use nuggetvalue not just string field name
                    if (nxt.eSLabel().equalsIgnoreCase(field)) {
                        val = nxt;
                        found = true;
                    }
                }

            }
        }
        Log.addLog(311, val,"BodMakder:getValueFromResults");
        nc.release();
        return val;
    }
    /**
     * sortMe: pass a first node to be sorted on
     * Pass the previous element ie from (child.a)
     * then pass the next element to sort on(child.a.b.seq)
     * and if there is a next element to sort on pass the previous
     * NOTE: The parent is the copy to element for the header element or
     * the parent element
    */
    //TODO NEED TO HAVE A UNIQUE ELEMENT TO SORT ON
    public void sortMe(Nug xpath, Nug p, Nug child,Nug lines) {

        // Create the element in Parent Element if it doesn't exist
        // Copy Last Element in overall xpath to child from previous element too
        // If previous element sort is specified and next element sort is not specificed
        // add element to previous element
        // If previous and next element apply sequence sort
        Nug parent = null;
        if (processingHeader) {
            parent = rootC.getColl();
        } else {
            parent = lines;
        }

        //validate xpath

        boolean valid = validXpath(xpath,parent);
        // The path is checked against the header or lines tree first, then against p. If neither
        // matches, nothing changes.
        if (! valid) {
            valid = validXpath(xpath,p);
            if (! valid) {
                return;
            }
        }
        Nug cp = null;
        StringTokenizer st = new StringTokenizer(xpath.eS(), ".");
        while (st.hasMoreElements()) {
            String s = st.nextToken();
            // The token equal to child's label is skipped. Missing elements are created, and the
            // walk descends to the last child with each label.
            if (!s.equalsIgnoreCase(child.eSLabel())) {
                Nug elN = Lug.Really(s);
                //check to see if element is in tree already
                if (parent.getL(elN) == null) {
                    parent.insTail(new Nug("",elN));
                }
                NugCur pc = NugCur.getInst(parent);
                while ((cp = pc.getNext()) != null) {
                    if (cp.eLabel() == elN) {
                        parent = cp;
                    }
                }
                pc.release();
            }
        }
        NugCur nc = null;
        Nug add = null;


        // All Address children of p are merged under one clone of child, which takes the type
        // attribute of p's first Address.
        if (p.getL(lAddress) != null) {
            if (p.getL(lAddress).getIA(ltype) != null) {
                child.setIA(p.getL(lAddress).getIA(ltype));
            }
            Nug temp = child.cloneNoKids();
            nc = NugCur.getInst(p);
            while ( (add = nc.getNext()) != null ) {
                if (add.eLabel() == lAddress) {
                    NugCur cc = NugCur.getInst(add);
                    Nug x = null;
                    while ((x=cc.getNext()) != null) {
                        temp.insTail(x);
                    }
                    cc.release();
                }
            }
            nc.clear();
            nc.setColl(temp);
        } else {
            nc = NugCur.getInst(child);
        }

        Nug addlines = child.cloneNoKids();
        Nug lang = child.cloneNoKids();
        Nug other = child.cloneNoKids();

        // Only sequences 1 to 6 are collected, one value per pass, so address lines come out in
        // sequence order. An element whose sequence falls outside that range is dropped. The
        // cursor is rewound after each pass.
        for (int i = 1; i < 7; i++) {
         //loop throught all addressLine Elements and sort on sequence

            while ( (add = nc.getNext()) != null ) {

                //check to see if there is a sequence and lamguage id there
                // if not check others in collection first and if not found
                //create a new node for it
                // else just put at bottom of List
                Nug seq = add.getIA(lsequence);
                Nug lan = add.getIA(llanguageID);
                if (seq != null && seq.eI() == i) {
                    // Lines count as duplicates when both languageID and sequence match.
                    if (! lineCheck(addlines,add)) {
                        addlines.insTail(add);
                    }
                } else {
                    // An element with a language but no sequence goes into the language group, at
                    // most one per languageID.
                    if (seq == null && lan != null) {
                        if (! inLang(lang,add)) {
                            lang.insTail(add);
                        }
                    } else {
                        // Elements with neither sequence nor languageID are kept in arrival order,
                        // and only on the first pass, so the six passes never add them more than
                        // once.
                        if (i == 1) {
                            if (seq == null && lan == null) {
                            other.insTail(add);
                            }
                        }
                    }
                }
            }
            nc.clear();
        }
        //delete existing Address from parent
        while (parent.getL(lAddress) != null) {
            parent.delL(lAddress);
        }
        // Every Address child was deleted by the loop just above, so this block only runs if delL
        // leaves one in place.
        if (parent.getL(lAddress) != null) {
            NugCur nck = NugCur.getInst(add.getInstaTellMe());
            Nug k = null;
            while ( (k = nck.getNext() ) != null) {
                if (parent.getL(lAddress).getIA(k) == null) {
                    parent.getL(lAddress).setIA(k);
                }
            }
        }
        //if default languages exist then add to parent tree
        if (lang.getHead() != null) {
            parent.insTail(lang);
            nc.clear();
            nc.setColl(addlines);
            while ( (add = nc.getNext()) != null) {
                // After the deletion above, the first Address child of parent is expected to be
                // the group just inserted. Sequenced lines, then leftovers, are appended to it.
                parent.getL(lAddress).insTail(add);
            }
            if (other.getHead() != null) {
                nc.clear();
                nc.setColl(other);

                while ( (add = nc.getNext()) != null) {
                    parent.getL(lAddress).insTail(add);
                }
            }


        } else {
            parent.insTail(addlines);
            if (other.getHead() != null) {
                nc.clear();
                nc.setColl(other);

                while ( (add = nc.getNext()) != null) {
                    parent.getL(lAddress).insTail(add);
                }
            }
        }
        if (nc != null) {
            nc.release();
        }
    }
    /**
     * lineCheck: Check to see if the currentline already exists
     * if it does then don't add new line
     * @param addLineN: nuggetvalue coll
     * @param al: Nuggetvalue element to be added
    */
    public boolean lineCheck(Nug addLineN, Nug al) {
        NugCur nc = NugCur.getInst(addLineN);
        Nug nxt = null;
        Nug langNew = al.getIA(llanguageID);
        Nug seqNew  = al.getIA(lsequence);
        boolean found = false;
        while (!found && (nxt = nc.getNext()) != null) {
            Nug lang = nxt.getIA(llanguageID);
            Nug seq = nxt.getIA(lsequence);
            // Existing entries lacking either attribute never count as a match.
            if (lang != null && seq != null) {
                if (lang.eS().equals(langNew.eS())) {
                    if (seqNew.eI() == seq.eI()) {
                          found = true;
                    }
                }
            }
        }
        nc.release();
        return found;
    }
    /**
     * inLang: check to see if elementid already exists in langage collection
     * @param langN: coll of languages to be added
     * @param element: Element to check for
    */

    public boolean inLang(Nug langN, Nug element) {
        NugCur nc = NugCur.getInst(langN);
        Nug nxt = null;
        Nug lang = element.getIALevel(llanguageID);
        boolean found = false;
        while (!found && (nxt = nc.getNext()) != null) {
            Nug ln = nxt.getIA(llanguageID);
            if (ln != null) {
                if (lang.eS().equals(ln.eS())) {
                    found = true;
                }
            }
        }
        nc.release();
        return found;
    }
    /**
     * validXpath: see if the xpath is a valid traversal of parent
     * @param xpath: xpath to check ie <root>.parenttobe.child.childnode
     * @param parent: the root element
    */

    public boolean validXpath(Nug xpath, Nug parent) {
       StringTokenizer st = new StringTokenizer(xpath.eS(),".");
       String tok = null;
       Nug p = parent;
       boolean found = false;
       while (st.hasMoreTokens()) {
           tok = st.nextToken();
           Nug ltok = Lug.Really(tok);
           if (p.getL(ltok) != null) {
               p = p.getL(ltok);
               found = true;
           } else {
               found = false;
           }
       }
       // The result reflects only the last token. A missing middle token leaves p where it is, so
       // "a.x.c" is valid when c sits directly under a. An empty xpath gives false.
       return found;
   }
   /**
    * getvalidXpath: find the deepest child that fulfills the pth
    * @param xpath: xpath to check ie <root>.parenttoBe.child.childNode
    * @param parent: the root element
   */
    public Nug getvalidXpath(Nug xpath,Nug parent) {
        NugCur nc = NugCur.getInst(parent);
        Nug nxt = null;
        StringTokenizer st = new StringTokenizer(xpath.eS(),".");
        String tok = null;
        String nextTok = null;
        Nug mychild = null;
        // An empty xpath throws NoSuchElementException here.
        tok = st.nextToken();
        search:
        while ((nxt = nc.getNext()) != null) {
            if (tok.equals(nxt.eSLabel().trim())) {
                if (st.hasMoreTokens()) {
                    nextTok = st.nextToken();
                    Nug ltok = Lug.Really(nextTok);
                    if (nxt.getL(ltok) != null) {
                        // The cursor is moved onto nxt and rewound, so the search goes down a
                        // level only when the next token exists beneath it. The result is the node
                        // holding the final token, or null.
                        nc.setColl(nxt);
                        nc.clear();
                        tok = nextTok;
                    }
                } else { //only one more left
                    if (nextTok == null) {
                        //do nothing yet because this could be the child
                    } else {
                        if (nxt.getL(Lug.Really(nextTok)) != null) {
                            mychild = nxt;
                            break search;//found child and exits as one more remaining to check in grandchild
                        }
                     }
                }

            } else { //not child region
                if (nextTok == null) {
                    continue search; //looking at final children that isn't child to add yet
                }
                if (nextTok.equals(nxt.eSLabel().trim())) {
                    Nug ltok = Lug.really(tok);
                    if (nxt.getL(ltok) != null && (! st.hasMoreTokens())) { //mychild exists
                        mychild = nxt;
                        break search; //looking at final children
                    } else {
                        if (st.hasMoreTokens()) {
                            nextTok = st.nextToken();
                            ltok = Lug.Really(nextTok);
                            if (nxt.getL(ltok) != null) {
                                nc.setColl(nxt);
                                nc.clear();
                                tok = nextTok;
                            }
                        }
                    }

                }
            }
        }
        nc.release();
            return mychild;
    }
    /**
     * executeEpressions: Takes a dateTime element and corresponding api and
     * executes it if expression is valid
     * @param nxtI: instruction node
     * @param child: Element in outbound bod
    */


    public Nug executeExpressions(Nug nxtI, Nug child, Nug results, Nug resultSets,Nug inbound, Nug format ) {
        NugCur nc = null;
        // For a DateTime node, the expressions are read from its first child.
        if (nxtI.eLabel() == lDateTime) {
            nc = NugCur.getInst(nxtI.getHead());
        } else {
            nc = NugCur.getInst(nxtI);
        }
        Nug n = null;
        while ((n = nc.getNext()) != null) {
            if (n.eLabel() == lSimpleExpression) {
                //check for valid expression
                Nug exp = n.getL(lExpression);
                Nug op = exp.getIA(loperator);
                Nug var1 = exp.getIA(lvariable1);
                Nug var2 = exp.getIA(lvariable2);
                String v1 = "";
                String v2 = "";
                // A variable with "_" is looked up by the text after it, first in results and then
                // in resultSets. If it is not found, the stripped name is compared as is. Example:
                // "fil_status" looks up "status".
                int k = var1.eS().indexOf("_");
                int y = var2.eS().indexOf("_");
                if (k != -1) {
                    v1 = var1.eS().substring(k +1);
                    Lug.really(v1);
                    Nug r = null;
                    if (results != null) {
                    r = getValueFromResults(results,null,v1);
                    }
                    if (r == null) {
                        r = getValueFromResults(resultSets,null,v1);
                    }
                    if (r != null) {
                        v1 = r.eS();
                    }
                } else {
                    v1 = var1.eS();
                }
                if (y != -1) {
                    v2 = var2.eS().substring(y +1);
                    Lug.really(v2);
                    Nug r = null;
                    if (results != null) {
                    r = getValueFromResults(results,null,v2);
                    }
                    if (r == null) {
                        r = getValueFromResults(resultSets,null,v2);
                    }
                    if (r != null) {
                        v2 = r.eS();
                    }
                } else {
                    v2 = var2.eS();
                }
                // Only "!=" is acted on. Any other operator leaves child unchanged.
                if (op.eS().equals("!=")) {
                    if ( ! v1.equals(v2)) {
                        Nug ei = n.getL(lExecuteInstruction);
                        Nug apiName = ei.getIA(lname);
                        child = executeDateTimeApi(apiName.eS(),child,n, results, resultSets,inbound,format);
                    }
                }
            }

        }
        nc.release();
        return child;
    }

    public void removeParent(Nug xpath, Nug parent, Nug lines) {
        NugCur nc = null;
        // The final segment of the path. Only a blank node with this label is removed.
        String last = xpath.eS().substring(xpath.eS().lastIndexOf(".")+1);
        // processingHeader decides whether the header tree or the lines are pruned.
        if (processingHeader) {
            nc = new NugCur(rootC.getColl());
        } else {
            nc = new NugCur(lines);
        }
        Nug p = null;
        nc.clear();
        StringTokenizer st = new StringTokenizer(xpath.eS(), ".");
        String s = null;
        while(st.hasMoreElements()) {
            s = st.nextToken();
            Nug sl = Lug.really(s);
            // Only childless nodes are pruned. An intermediate token is removed whatever its
            // value, and the final one only when it is blank.
            if ((p = findToken(nc,sl)) != null && p.getHead() == null) {
                if ((p.eSLabel().equals(last) && p.eS().trim().length()==0) || (! p.eSLabel().equals(last))) { //remove it
                    nc.del();
                    String cxp = xpath.eS();
                    int li = cxp.lastIndexOf(".");
                    if (li != -1) {
                        // Drops the last segment of the caller's xpath in place and recurses, so
                        // ancestors left empty are pruned from the bottom up.
                        xpath.aS(cxp.substring(0,li));
                    } else {
                        xpath.aS(cxp);
                    }
                    removeParent(xpath, parent,lines);
                }
            } else {
                if (p != null) {
                nc.setColl(p);
                nc.clear();
                }
            }
        }
    }
    public Nug findToken(NugCur container, Nug n) {
        Nug nxt = null;
        boolean found = false;
        while(! found && ((nxt = container.getNext()) != null)) {
            if (nxt.eLabel() == n) {
                found = true;
            }
        }
        // Leaves the cursor just past the match, so the caller's nc.del() removes that node.
        // Returns null once the container is exhausted.
        return nxt;
    }
    /*
     * translateValue: Translate the current value to use consumer lx values
     */
    public Nug translateValue(Nug child ,Nug xpath) {
        String trV = FactCrossReference.getBodValueFromLxValue(child.eS(),xpath.eS(),noun);
        // Overwrites child's value in place and returns the same node.
        child.aS(trV);
        Log.addLog(311, child,"BodMakder,translateValue");
        return child;
    }
/***********************************************************************************************
 * Description:
 *   Create/enhance BOD
 ***********************************************************************************************/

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
                        child = updateElement(child, nxt, results, resultSets, inbound, lines);
                        continue;
                    }
                    if (method != null && method.eS().equals("Exist") && isInbound(inbound, exp.eS())) {
                        pass = true;
                        child = updateElement(child, nxt, results, resultSets, inbound, lines);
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
// class
//***********************************************************************************
/**
 * Fills an output element from its mapping definition. Each child of the definition
 * (NormalAttribute, Concatenation, WorkElement, Condition, ...) sets the element's value or
 * attributes.
 */

	public Nug getVariationFromTop(Nug senderRef,Nug inbound) {
		Nug varId = null;
		if(variationType != null && variationType.eS().equalsIgnoreCase("xid"))
			return getVariationFromXid(senderRef, inbound);
		if(inbound.getL(lCriteria) != null)
			varId = inbound.getL(lCriteria).getL(lEqual).getL(lvariationID);

		// With no variationID in the request, a date-time id is made and also put into
		// Criteria.Equal, so later lookups on the same inbound get the same id.
		if(varId == null){
			String var = GlobalVariation.getDateTimeVariationId();
			if(inbound.getL(lCriteria) != null)
				inbound.getL(lCriteria).getL(lEqual).insTail(new Nug(var,lvariationID));
			varId = new Nug(var,lvariationID);
		}
		return varId;
	}

	/**
	 * Synchronized because expC and the addToList/removeLast pair are per instance and must not
	 * interleave between callers.
	 */
	public synchronized Nug getFromXid(String sql) {
		
        String from = expC.getFrom(sql);
        Nug lFrom = Lug.really(from);
        Nug execmsg = new Nug (EXECUTE,lBpcsDoc);
        

		Nug statement = new Nug(sql,lStatement);
		Nug collection = new Nug("1",lCollection);
		execmsg.aS("execute");
		execmsg.insTail(statement);
		execmsg.insTail(collection);
		Nug temp = null;
		MsgXCtrl rsMsgx = addToList();
		Nug retenv = new Nug();
		rsMsgx.getBpcsDoc().routeMsg(execmsg, lExecute, retenv);
		
		// Stays 0 when the query gives nothing back; otherwise it takes the integer at the head of
		// what moreRows returns.
		Nug variation = new Nug(0,lvariationID);
		if(retenv != null){
			temp = null;
			boolean done = false;
			temp = moreRows(rsMsgx,lFrom);
			if(temp.getHead() == null){
				done= true;

			}
			if(!done){
				variation.aI(temp.getHead().eI());
			}			
		}
		removeLast();
		return variation;
	}

	public Nug updateElement(Nug child, Nug element, Nug results, Nug resultSets,
			Nug inbound, Nug lines) {
		Nug xpath = element.getIA(lxpath);
		Nug translation = element.getIA(ltranslation); //DataElement
		Nug value = element.getIA(lvalue);
		Nug widget = element.getIA(lwidget); 
		Nug srid = element.getIA(lsrid);
		Nug format = element.getIA(lformat);
		Nug field = element.getIA(lfield);
		// The match is exact and case-sensitive: only "DataElement" turns on translation of the
		// built value.
		boolean translateme = translation != null && translation.eS().equals("DataElement");
		NugCur nc = NugCur.getInst(element);
		Nug nxtI = null;
		while ((nxtI = nc.getNext()) != null) {
			if (nxtI.eLabel() == lNormalAttribute) {
				child = addAttributes(nxtI, child, results, resultSets, inbound, noun, lines);
				if(srid != null && srid.eBoo()){
					child = addAddSRIDAttributes(child, resultSets, inbound);

				}
				if(field != null){
					child = bwe.addSimpleChild(child,field,results, resultSets, inbound);
				} else if(value != null){
					child.aS(value.eS());
				}
				if(translateme){
					child =  translateValue(child, xpath);
				}
			} else if (nxtI.eLabel() == lConcatenation) {
				child = bwe.makeConcatenated(nxtI, child, results,  resultSets,  inbound);
                if(translation != null && translation.eS().equals("DataElement")){
                	child =  translateValue(child, xpath);
				}
			} else if (nxtI.eLabel() == lWorkElement && nxtI.getL(lSubstring) != null) {
				child = bwe.getSubstringValue( child, nxtI, results, resultSets, inbound);
				if(translateme){
					child =  translateValue(child, xpath);
				}
			} else if (nxtI.eLabel() == lWorkElement) {
				Nug type = nxtI.getIA(ltype);
				Nug xp = nxtI.getIA(lxpath);
				Nug method = nxtI.getIA(lmethod);
				if(type != null && type.eS().equals("INBOUND")){
					
					// INBOUND and arithmetic work elements use continue, so the translation step
					// after this chain never runs for them.
					child = setWorkElementPath(null, child, nxtI, results, resultSets, inbound,null,lines);
					continue;
				} else if(type != null && type.eS().equals("Arithmeticexpression") ){
					// The expression is evaluated against the header while processingHeader is
					// set, otherwise against the lines.
					Nug parent = rootC.getColl();
					if(!processingHeader){
					 parent = lines;
					}
					Nug ans = expC.processCalculateEpxression(parent, nxtI, results,resultSets, inbound);
					child.aS(ans.eS());
					if(xp != null){
						String sxp = xp.eS();
						if(sxp.indexOf("Criteria.Equal") != -1){
							child = bwe.setWorkElement(parent, child, nxtI, results, resultSets, inbound);
						} else {
							// The result is stored in results under the xpath, overwriting an
							// existing entry or appending a new one. Xpaths into Criteria.Equal go
							// through setWorkElement instead.
							Nug l = Lug.Really(xp.eS());
							if(results != null && results.getL(l) != null)
								results.getL(l).aS(child.eS());
							else if(results != null)
								results.insTail(new Nug(child.eS(),l));
						}
					}
					Log.addLog(303, parent, "BodMaker", child);
					continue;

				} else if(xp != null && method != null && method.eS().equals("InsertNonExistingXpathElement")){
					// The element itself is left unchanged. The computed value is appended to the
					// request's Criteria.Equal under the xpath, so inbound must already hold
					// Criteria.Equal.
					Nug newchild = bwe.setWorkElement(null, child, nxtI, results, resultSets, inbound);
					inbound.getL(lCriteria).getL(lEqual).insTail(new Nug(newchild.eS(),Lug.Really(xp.eS())));
					
				} else {
					child = bwe.setWorkElement(null, child, nxtI, results, resultSets, inbound);
				}
				if(translateme){
					child =  translateValue(child, xpath);
				}
			} else if (nxtI.eLabel() == lEnumerations) {

				child = bwe.makeEnumeration(field,nxtI,child,results, resultSets, inbound); 
				if(translateme){
					child =  translateValue(child, xpath);

				}

			} else if (nxtI.eLabel() == lExecuteInstruction) {
				Nug type = nxtI.getIA(ltype);
				Nug nameA = nxtI.getIA(lname);

				//system datetime
				if(type != null && type.eS().equalsIgnoreCase("PCML") && widget != null && widget.eS().equalsIgnoreCase("DateTime")){
					child = executeDateTimeApi(nameA.eS(),child,nxtI,results, resultSets, inbound,format);


				} else {
					Nug name = nxtI.getIA(lname);
					Nug inst = getNextInstruction(name.eS().trim());
					// Only this call's resultSets is replaced, so later children of this element
					// see the new sets but the caller keeps its own.
					resultSets = doExecInstruction(nxtI, inst, results, resultSets, inbound, child, lines);
				}
			} else if(nxtI.eLabel() == lDateTime && nxtI.getL(lExpressions) != null){
				child = executeExpressions(nxtI,child, results, resultSets, inbound,format);
			} else if(nxtI.eLabel() == lCondition){
				Nug nxtInst = getConditionedInstruction(nxtI,child, results, resultSets, inbound,element,value, lines);
				if(nxtInst != null)
					child = updateElement(child,nxtInst,results, resultSets, inbound,lines);
			
			} else if(nxtI.eLabel() == lSqlDefinition){
				Nug passN = new Nug(true,lpass);

				child = executeSimpleSqlDefinition(nxtI,child, results, resultSets, inbound, element, passN, lines);
			}

		}

		nc.release();
		return child;
	}

 public Nug addAttributes (Nug normalAttN, Nug chldN,
		   Nug results, Nug resultSets, Nug inbound, String noun, Nug lines)
 {
    NugCur cc = NugCur.getInst(normalAttN);
    Nug nxt = null;
    // resultSets must hold LXGlobal in its first entry. The reverse language and the default
    // accounting entity are both read from there.
    Nug REVERSELANGUAGE = resultSets.getHead().getL(lLXGlobal).getL(lReverseLanguage);
    // Declared outside the loop but reset whenever an attribute has a WorkElement, which is the
    // only case that reads it.
    int ind = 0;
	
    while ((nxt = cc.getNext()) != null){
        Nug atName = nxt.getIA(lname);
        Nug atXP = nxt.getIA(lxpath);
        Nug trans = nxt.getIA(ltranslation);
        Nug value = nxt.getIA(lvalue);
        Nug field = nxt.getIA(lfield);
        Nug concat = nxt.getL(lConcatenation);
        Nug index = nxt.getL(lWorkElement);
        Nug inboundP = nxt.getIA(linboundPath);
        Nug cond = nxt.getL(lCondition);
        String att = atName.eS();
        Nug attN = Lug.really(att);
		boolean istranslated = false;
        if(cond != null){
        	// The attribute starts empty and the matching condition branch fills it. istranslated
        	// stops the translation below from running a second time.
        	Nug atN = new Nug("",attN);
        	atN = processAttCondition(atN, nxt, results, resultSets, inbound,lines);
        	if(trans != null){
		        String trV = FactCrossReference.getBodValueFromLxValue(atN.eS(),atXP.eS(),noun);
				atN.aS(trV);
				chldN.setIA(atN);
				istranslated = true;
		    } else chldN.setIA(atN);	
        }
        // The sequence is the count of elements with this element's label already under the
        // attribute's path, plus the WorkElement's value. With two such elements and a value of 1
        // the attribute gets 3.
        if(index != null){
        	ind = setSeq(atXP, chldN.eSLabel(),lines);
            Nug val = nxt.getL(lWorkElement).getIA(lvalue);
            int incV = val.eI();	
            ind += incV;		
        }
 
        if(inboundP != null){
            // Takes the value from the header collection, which replaces any value attribute.
            value = getAttributeValue(rootC.getColl(),inboundP.eS());
        }
		if(trans == null && value != null){
			if(index == null)
				chldN.setIA  (new Nug(value.eS(),attN));
			else chldN.setIA  (new Nug(ind,attN));
		} else if(!istranslated && trans != null && field == null && concat == null){
			if(trans.eS().equalsIgnoreCase("accountingentity")){
				chldN.setIA  (new Nug(resultSets.getHead().getL(lLXGlobal).getL(lDefaultAccountingEntity).eS(),attN));
			} else if(value == null) {
				
		        String trV = FactCrossReference.getBodValueFromLxValue(REVERSELANGUAGE.eS(),atXP.eS(),noun);
			    chldN.setIA  (new Nug(trV,attN));
			} else if(value != null){
		        String trV = FactCrossReference.getBodValueFromLxValue(value.eS(),atXP.eS(),noun);
			    chldN.setIA  (new Nug(trV,attN));
			}
		} else if(index != null){
			chldN.setIA(new Nug(ind,attN));
		}  else if(field != null){
			 String fldS = field.eS();
			 int k = fldS.indexOf(".");
			 int j = fldS.indexOf("_");
			 String table = null;
			 // A field splits as [prefix_]table.column: "P_TAB.COL" gives table TAB and column
			 // COL, "TAB.COL" gives table TAB, "P_COL" gives column COL with no table, and any
			 // other name is used whole. An underscore after the dot belongs to the column.
			 if(k != -1){
			 	if(j != -1 && j < k){
			 		table = fldS.substring(j+1, k);
			 	} else {
			 		table = fldS.substring(0, k);
			 	}
			 	fldS = fldS.substring(k+1);
			 } else if(j != -1){
			 	fldS = fldS.substring(j+1);
			 }
			 Nug val = getValueFromSomewhere(table, fldS, results, resultSets,inbound);
			// When the field gives no value, the attribute is not set at all.
			if(val != null){
				if(trans != null){
					
					if(trans.eS().equalsIgnoreCase("accountingentity")){
						chldN.setIA  (new Nug(resultSets.getHead().getL(lLXGlobal).getL(lDefaultAccountingEntity).eS(),attN));

					} else {
						String trV = FactCrossReference.getBodValueFromLxValue(val.eS(),atXP.eS(),noun);
						chldN.setIA  (new Nug(trV,attN));
					}
					
				}else {
					chldN.setIA  (new Nug(val.eS(),attN));
				}
			}
		} else if(concat != null){
			chldN = bwe.makeConcatenatedAttribute(nxt, chldN, results, resultSets, inbound);
			if(trans != null && trans.eS().equalsIgnoreCase("accountingentity")){
				// The translated result goes on the element's own value, not on an attribute.
				chldN.aS(resultSets.getHead().getL(lLXGlobal).getL(lDefaultAccountingEntity).eS());
			} else if(trans != null){
				String trV = FactCrossReference.getBodValueFromLxValue(chldN.eS(),atXP.eS(),noun);
				chldN.aS(trV);
			}
		}

      }
      cc.release ();
      Log.addLog(311, chldN, "BodMakder:addattributes");
      return chldN;
}

    protected Nug getValueFromSomewhere(String table, String fldS, Nug results, Nug resultSets, Nug inbound) {
		Nug val = null;
		if(val == null){
			val = fetchFromInbound(inbound,fldS);
		}
		
		// When results is given, its lookup replaces any match already taken from inbound, even
		// with null; resultSets is only tried while nothing has been found.
		if(results != null){
				val = getValueFromResults(results, table, fldS);
				if(val == null){
					val = getValueFromResults(results, null, fldS);
				}
		}
		if(val == null){
			val = getValueFromResults(resultSets, table, fldS);
						
			if(val == null){
				val = getValueFromResults(resultSets, null, fldS);
						
			}
		}
		return val;
	}

	protected Nug fetchFromInbound(Nug inbound, String s) {
		if(inbound != null) {
			NugCur nc = null;
			if(inbound.getL(lCriteria) != null && inbound.getL(lCriteria).getL(lEqual)!= null)
				nc = NugCur.getInst(inbound.getL(lCriteria).getL(lEqual));
			Nug nxt = null;
			Nug value = null;
			// The label is matched case-insensitively and the first match wins. The result is null
			// when inbound, Criteria or Equal is missing.
			while(value == null && nc != null && (nxt = nc.getNext()) != null){
				if(nxt.eSLabel().equalsIgnoreCase(s))
					value = nxt;
			}
			if(nc != null) nc.release();
			return value;
		}
		return null;
	}

	public Nug processAttCondition(Nug child, Nug elm, Nug results, Nug resultSets,
			Nug inbound, Nug lines) {
        NugCur nc = NugCur.getInst(elm);
        Nug nxt = null;
        boolean pass = false;
        while ((nxt = nc.getNext()) != null){
			if(nxt.eLabel() == lCondition){
				Nug exp = nxt.getIA(lexpression);
				Nug method = nxt.getIA(lexecuteMethod);
				Nug type = nxt.getIA(ltype);

				// Every Condition needs a type. An "if" is tested even after an earlier branch
				// passed, while "elseif" and any other type (the else case) only run while nothing
				// has passed. "if" and "elseif" also need executeMethod.
				if (type.eS().equals("if")) {
					// "Exist" passes when the path is found in the lines or header, or when the
					// whole expression is a key in the request's Criteria.Equal.
					if (method != null && method.eS().equals("Exist") && pathLExists(exp.eS(),lines) ) {
						child = updateElement(child, nxt, results, resultSets, inbound,lines);
						pass = true;
						
					} else if (method != null && method.eS().equals("Exist") && isInbound(inbound, exp.eS()) ) {
						child = updateElement(child, nxt, results, resultSets, inbound,lines);
						pass = true;
					} else if(!method.eS().equals("Exist") && executeExpression(null,exp.eS(),method.eS(),results, resultSets,inbound)){
						child = updateElement(child, nxt, results, resultSets, inbound,lines);
						pass = true;
					}
				
				} else if (type.eS().equalsIgnoreCase("elseif") && !pass) {
					if (executeExpression(null,exp.eS(),method.eS(),results, resultSets,inbound)) {
						child = updateElement(child, nxt, results, resultSets, inbound,lines);
						pass = true;
					}
				
				} else if (!pass) {
					child = updateElement(child, nxt, results, resultSets, inbound,lines);
					pass = true;
				}
				
				
			}
        }
        nc.release();
        Log.addLog(311, child, "BodMakder:attribute");
        return child;
	}


public int setSeq (Nug xpath, String name, Nug lines)
 {
	 String s = xpath.eS();
	 // The last segment is the attribute name and is dropped. For "Line.Item.seq" with name "Item"
	 // the walk enters Line and counts the Item children there.
	 int k = s.lastIndexOf('.');
	 if(k != -1)
	 	s = s.substring(0,k);
	 StringTokenizer st = new StringTokenizer(s, ".");
	 Nug lname =Lug.really(name);
	 int index = 0;
	 Nug p = null;
	 if(processingHeader)
	 	p = rootC.getColl();
	 else p = lines;
	 while (st.hasMoreTokens()) {
          String tok = st.nextToken();
          Nug lS = Lug.really(tok);
          // Missing segments are skipped rather than ending the walk, and the segment equal to
          // name is never entered. The result is 0 when there is no match.
          if(p.getL(lS) != null && !tok.equals(name)){
          	p = p.getL(lS);
          }
	 }
 	 NugCur nc = NugCur.getInst(p);
 	 Nug nxt = null;
 	 while ((nxt = nc.getNext()) != null) {
		 if(nxt.eLabel() == lname)
		 	index++;			
	 }
	 nc.release();
	 return index;
}

public boolean pathInHeaderSave (String xpath)
 {
	 Nug p = rootC.getColl();
	 String s = xpath;
	 // Parentheses are stripped only when both ends are present: "(A.B)" becomes "A.B".
	 if(s.startsWith("(") && s.endsWith(")"))
		s = s.substring(1, s.length() -1);
	 
	 int k = s.lastIndexOf('.');
	 // With no dot, last is the whole path.
	 String last = s.substring(k+1);
	 StringTokenizer st = new StringTokenizer(s, ".");
	 boolean found = false;
	 while (st.hasMoreTokens()) {
          String tok = st.nextToken();
          Nug lS = Lug.really(tok);
          // Descends repeatedly while the same label nests within itself.
          while(p.getL(lS) != null){
          	if(tok.equalsIgnoreCase(last))
          		found = true;
          	p = p.getL(lS);
          }
		}
	 return found;
}	

public boolean pathInHeader (String xpath, Nug p)
 {
	 int k = xpath.indexOf(".");
	 boolean found = false;
	 if(k != -1){
	 	String el = xpath.substring(0,k);
	 	String xp = xpath.substring(k+1);
		NugCur nc = NugCur.getInst(p);
		Nug nxt = null;
		// Tries each child with the first segment's label until one of them holds the rest of the
		// path.
		while(!found && (nxt = nc.getNext()) != null){
			if(nxt.eSLabel().equals(el))
		 		found = pathInHeader(xp,nxt);
		}
	 } else {
	 
		if(p.getL(Lug.really(xpath)) != null)
			found = true;
		if(!found && k == -1){
  			// A leaf of the form "elem@attr" matches attr on a child elem, or on p itself when p
  			// is labelled elem (case-insensitive).
  			int at = xpath.indexOf('@');
  			if(at != -1){
  				String myel = xpath.substring(0,at);
  				String att = xpath.substring(at + 1);
  				Nug attL = Lug.really(att); 
	 			Nug c = p.getL(Lug.really(myel));
   				if(c != null && c.getIA(attL) != null)
   					found = true;
   				else if(p.eSLabel().equalsIgnoreCase(myel) && p.getIA(attL) != null)
   					found = true;
   			}
  		}
  		
	 }
	 return found;
}

public boolean pathInLine (String xpath, Nug lines) {
	boolean found = false;
    // Null lines always give false. Missing segments are skipped, so found only means the last
    // segment was reached somewhere.
    if(lines != null) {
    	Nug p = lines;
         String s = xpath;
    	 if(s.startsWith("(") && s.endsWith(")"))
    	 	s = s.substring(1, s.length() -1);
    	 int k = s.lastIndexOf('.');
    	 String last = s.substring(k+1);
    	 StringTokenizer st = new StringTokenizer(s, ".");
    	 while (st.hasMoreTokens()) {
          	String tok = st.nextToken();
          	Nug lS = Lug.really(tok);
          	if(p.getL(lS) != null){
          		if(tok.equalsIgnoreCase(last))
          			found = true;
          		p = p.getL(lS);
          	}
         	
    	 }
    }
	 return found;
}

public boolean isInbound (Nug inbound, String xpath)
 {
	 String s = xpath;
	 boolean found = false;
	 if(s.startsWith("(") && s.endsWith(")"))
	 	s = s.substring(1, s.length() -1);

	 // The whole path, after the parentheses are stripped, is looked up as a single label at the
	 // top of Criteria.Equal. Dots are not split.
	 Nug p = Lug.really(s);
     if(inbound.getL(lCriteria) != null && inbound.getL(lCriteria).getL(lEqual)!= null && inbound.getL(lCriteria).getL(lEqual).getL(p) != null)
     	found = true;
    
	 return found;
}

public boolean pathLExists (String xpath, Nug lines)
 {
	 String s = xpath;
	 if(s.startsWith("(") && s.endsWith(")"))
	 	s = s.substring(1, s.length() -1);

	 int k = s.lastIndexOf('.');
	 String last = s.substring(k+1);
	 StringTokenizer st = new StringTokenizer(s, ".");
	 Nug p = null;
	 if(processingHeader)
	 	p = rootC.getColl();
	 else p = lines;
	 boolean found = false;
	 while (st.hasMoreTokens()) {
          String tok = st.nextToken();
          Nug lS = Lug.really(tok);
          if(p.getL(lS) != null){
          	if(tok.equalsIgnoreCase(last))
          		found = true;
          
          	// Follows nested repeats of the same label down to the deepest one. The header retry
          	// below goes only one level per segment.
          	while(p.getL(lS) != null){
          		p = p.getL(lS);
          	}
          }	
	 } 
	 // not found among the lines: look again in the header
	 if(!found && !processingHeader){
	 	p = rootC.getColl();
	 	st = new StringTokenizer(s, ".");
	 	while (st.hasMoreTokens()) {
          	String tok = st.nextToken();
          	Nug lS = Lug.really(tok);
	  		if(p.getL(lS) != null){
          		if(tok.equalsIgnoreCase(last))
          			found = true;
          		p = p.getL(lS);
	  		} 
	 	}
	 }
	 return found;
}
	
	public boolean pathExists(String xpath, Nug theParent){
		
		String s = xpath;
		if(s.startsWith("(") && s.endsWith(")")){
			s = s.substring(1, s.length()-1);
		}
		int k = s.lastIndexOf('.');
		String last = s.substring(k+1);
		StringTokenizer st = new StringTokenizer(s,".");
		Nug p = theParent;
		boolean found = false;
		while(st.hasMoreTokens()){
			String tok = st.nextToken();
			Nug lS = Lug.really(tok);
			if(p == null){
				continue;
			}
			if( p.getL(lS) != null){
				if(tok.equalsIgnoreCase(last))
					found = true;
				p = p.getL(lS); 
			} 
		}
		return found;
	}

	public synchronized Nug executeSql(Nug sqlI, Nug resultSets, Nug inbound){
		boolean done = false;
		NugCur nc = NugCur.getInst(sqlI);
		Nug next = null;
		boolean isUpdate = false;
		while((next = nc.getNext()) != null){
			if(next.eLabel() == lStatement){	
				
				String sql = null;
				if(next.getIA(lsql) != null)
					sql = next.getIA(lsql).eS();
				else
					sql = next.eS();
				
				String upcsql = sql.toUpperCase();
				Nug sqlF = next.getL(lSQLFailure);
				Nug sqlS = next.getL(lSQLSuccess);
				
				String subSql = null;
				
				if(rootC != null)
					subSql = expC.fetchSubstitutedData(sql,null,resultSets, inbound, rootC.getColl(), lxOutMsg);
				else
					subSql = expC.fetchSubstitutedData(sql, null, resultSets, inbound,null, lxOutMsg);
								
				String up = subSql.toUpperCase();

				String from = expC.getFrom(sql);
				
				Nug lFrom = Lug.really(from);
				int where = up.indexOf(" WHERE");
				boolean valid = true;
				if(where != -1){

					valid = IsWherevalid(up, null, resultSets, sql, sqlF, lFrom);
				
				}
				up = null;
				if(valid == false)
					continue;
				
				if(upcsql.startsWith("INSERT") || upcsql.startsWith("UPDATE"))
					isUpdate = true;
				else 
					isUpdate = false;
				
				Nug env = new Nug("", lBpcsDoc);
				Nug statement = new Nug(subSql, lStatement);
				Nug collection = new Nug("1", lCollection);
				Nug execmsg = new Nug(EXECUTE, lBpcsDoc);
				execmsg.insTail(statement);
				if(isUpdate == false)
					execmsg.insTail(collection);
				MsgXCtrl msgx = addToList();
				Nug retenv = new Nug();
				msgx.getBpcsDoc().routeMsg( execmsg, lExecute, retenv);
						
				Nug temp = null;
				
				
				Nug keep = retenv;
				if(keep != null){
					done = false;
					int cnt = 0;
				
					while(!done  && (temp = moreRows(msgx, lFrom)) != null){
						if(isUpdate == true && cnt > 0){
							done = true;
						}
						if(temp.getHead() == null && isUpdate == false){
							done = true;
						}
						if(done && cnt == 0 && isUpdate == false){
							temp = makeNoRows(temp, subSql, sqlF);
							resultSets = addToResultSet(temp, resultSets);
							Log.addLog(322, resultSets, "BodMaker:executeSql", temp);
						}
						else if(done && isUpdate == true){
							env = new Nug("rows", lFrom);
							if(keep != null && keep.getHead().getL(lMessageDetails) != null){ 
								if(keep.getHead().eLabel() == lXID && this.dupKeyMsg(keep)){
								}
								temp = addSuccess(sqlF, temp);
							}
							else
								temp = addSuccess(sqlS, temp);
							env.insTail(temp);
							resultSets = addToResultSet(env, resultSets);
							
						}
						else if(!done  && isUpdate == false){
							
				
							temp = addSuccess(sqlS, temp);
							env.insTail(temp);
							resultSets = addToResultSet(env, resultSets);
							Log.addLog(322, resultSets, "BodMaker:executeSql", env);
							env.delAll();
							cnt++;
							
						}
						else if(isUpdate == true){
							cnt++;
							env.delAll();
						}
						msgx = getLastMsgX();
					}
					env = null;
				}
				removeLast();
			}
		}
		nc.release();
		return resultSets;
	}
	public synchronized Nug executeSql(Nug element, Nug parent, Nug child, Nug sqlI, Nug results, Nug resultSets, Nug inbound, Nug passN, Nug lines){
		boolean done = false;
		NugCur nc = NugCur.getInst(sqlI);
		Nug next = null;
		boolean isUpdate = false;
		while((next = nc.getNext()) != null){
			if(next.eLabel() == lStatement){	
				String sql = null;
				if(next.getIA(lsql) != null)
					sql = next.getIA(lsql).eS();
				else
					sql = next.eS();
				String upcsql = sql.toUpperCase();
				Nug keep = null;
				
				Nug sqlF = next.getL(lSQLFailure);
				Nug sqlS = next.getL(lSQLSuccess);
				Nug cond = next.getL(lCondition);
				Nug wrkEl = null;
				wrkEl = next.getL(lWorkElement);
				if(cond == null && passN.eBoo()){
					cond = element.getL(lCondition);
				}
				String subSql = null;
				subSql = expC.fetchSubstitutedData(sql,results,resultSets, inbound, rootC.getColl(), lines);
									
					
				String up = subSql.toUpperCase();
				int where = up.indexOf(" WHERE");	
				
				String from = expC.getFrom(sql);
				Nug lFrom = Lug.really(from);
				
				boolean valid = true;
				if(where != -1)
					valid = IsWherevalid(up, null, resultSets, sql, sqlF, lFrom );
				up = null;
				if(valid == false)
					continue;
				if(upcsql.startsWith("INSERT") || upcsql.startsWith("UPDATE"))
					isUpdate = true;
				else
					isUpdate = false;
				Nug execmsg = new Nug(EXECUTE, lBpcsDoc);
				Nug statement = new Nug(subSql, lStatement);
				Nug collection = new Nug("1", lCollection);
				Nug ret = null;
				execmsg.insTail(statement);
				if(isUpdate == false)
					execmsg.insTail(collection);
				
				
				MsgXCtrl msgx = addToList();
				Nug retenv = new Nug();
				msgx.getBpcsDoc().routeMsg( execmsg, lExecute, retenv);
						
				if(isUpdate)
					keep = retenv;
				else
					ret = retenv;
				Nug temp = null;
				
				
				if(ret != null || keep != null){
					done = false;
					int cnt = 0;
				
			
					temp = moreRows(msgx, lFrom);
					
					do{
						if(((temp == null || temp.getHead() == null) && isUpdate == false)){
							done = true;
						}
						if(done && cnt == 0 ){
							temp = makeNoRows(temp, subSql, sqlF);
							
							if(processingHeader == false && results != null){

								results = addToResultSet(temp, results);
							}else{
								resultSets = addToResultSet(temp, resultSets);
							}
							if(cond != null)
								child = doMyCondition(parent, element, cond, cond, child, results, resultSets, inbound, passN, lines);
							Log.addLog(322, resultSets, "BodMaker:executeSql", temp);
						}
						else if(!done){
							Nug env = new Nug("rows", lFrom);
							temp = addSuccess(sqlS, temp);
							env.insTail(temp);
							if(processingHeader == false && results != null){
								results = addToResultSet(env, results);
							}else{
								resultSets = addToResultSet(env, resultSets);
							}
							if(cond != null)
								child = doMyCondition(parent, element, cond, cond , child, results, resultSets, inbound, passN, lines);
							if(wrkEl != null){
								child = processMe(parent, element, child, next, results, resultSets, inbound, passN, lines);
							}
							Log.addLog(322, resultSets, "BodMaker:executeSql", env);
							msgx = getLastMsgX();
							temp = moreRows(msgx, lFrom);
							env.delAll();
							env = null;
							cnt++;
							if((isUpdate == true && cnt > 0) || temp == null || temp.getHead() == null){
								done = true;
							}
						}
					}
					while(!done);
				}
				removeLast();
			}
		}
		nc.release();
		return child;
	}
	public synchronized Nug executeSql(Nug sqlI, Nug results, Nug resultSets, Nug inbound, Nug lines){
		boolean done = false;
		NugCur nc = NugCur.getInst(sqlI);
		Nug next = null;
		boolean isUpdate = false;
		while((next = nc.getNext()) != null){
			if(next.eLabel() == lStatement){
				
				String sql = null;
				if(next.getIA(lsql) != null)
					sql = next.getIA(lsql).eS();
				else
					sql = next.eS();
				
				String upcsql = sql.toUpperCase();
				Nug sqlF = next.getL(lSQLFailure);
				Nug sqlS = next.getL(lSQLSuccess);
				
				String subSql = null;
				if(rootC != null)
					subSql = expC.fetchSubstitutedData(sql,results,resultSets, inbound, rootC.getColl(), lines);
				else
					subSql = expC.fetchSubstitutedData(sql,results,resultSets, inbound, null, lines);
								
				String from = expC.getFrom(sql);
				Nug lFrom = Lug.really(from);
				
				if(upcsql.startsWith("INSERT") || upcsql.startsWith("UPDATE") )
					isUpdate = true;
				else
					isUpdate = false;
				String up = subSql.toUpperCase();
				int where = up.indexOf(" WHERE");
				boolean valid = true;
				if(where != -1){
	
					valid = IsWherevalid(up, null, resultSets, sql, sqlF, lFrom );
					
				}
				up = null;
				if(valid == false)
					continue;
				Nug execmsg = new Nug(EXECUTE, lBpcsDoc);
				Nug statement = new Nug(subSql, lStatement);
				Nug collection = new Nug("1", lCollection);
				execmsg.insTail(statement);
				if(isUpdate == false)
					execmsg.insTail(collection);
				MsgXCtrl msgx = addToList();
				Nug retenv = new Nug();
				msgx.getBpcsDoc().routeMsg(execmsg,  lExecute, retenv);
						
				Nug temp = null;
				Nug keep = retenv;
				if(keep != null){
					done = false;
					int cnt = 0;
				
					while(!done && (temp = moreRows(msgx, lFrom)) != null){
						if(isUpdate == true && cnt > 0){
							done = true;
						}
						if(temp.getHead() == null)
							done = true;
						if(done && cnt == 0 && isUpdate == false){
							temp = makeNoRows(temp, sql, sqlF);
							
			
							if(processingHeader == false && results != null)
								results = addToResultSet(temp, results);
							else
								resultSets = addToResultSet(temp, resultSets);
							Log.addLog(322, resultSets, "BodMaker:executeSql", temp);
						}
						else if(done && isUpdate == true){
							Nug env = new Nug("rows", lFrom);
							if(keep != null && keep.getHead() != null && keep.getHead().getL(lMessageDetails) != null){
								if(keep.getHead().eLabel() == lXID && this.dupKeyMsg(keep)){
								}
								temp = addSuccess(sqlF,temp);
							}
							else
								temp = addSuccess(sqlS, temp);
							env.insTail(temp);
							if(processingHeader == false && results != null)
								results = addToResultSet(env, results);
							else
								resultSets = addToResultSet(env, resultSets);
							env.delAll();
							env = null;
						}
						else if(!done  ){
							Nug env = new Nug("rows", lFrom);
							
				
							temp = addSuccess(sqlS, temp);
							env.insTail(temp);
							if(processingHeader == false && results != null){
								results = addToResultSet(env, results);
								Log.addLog(322, results, "BodMaker:executeSql", env);
							}
							else{
								resultSets = addToResultSet(env, resultSets);
								Log.addLog(322, resultSets, "BodMaker:executeSql", env);
							}
							msgx = getLastMsgX();
							env.delAll();
							env = null;
							cnt++;
						}
					}
				}
				keep = null;
		
				removeLast();
			}
		}
		nc.release();
		return resultSets;
	}
	public boolean dupKeyMsg(Nug keep){
		Nug error = keep.getHead().getL(lMessageDetails);
		Nug nxt = null;
		boolean dup = false;
		if(error != null){
			error = error.getL(lError);
			if(error !=null){
				NugCur nc = NugCur.getInst(error.getL(lMessages));
				while(dup == false && (nxt = nc.getNext()) != null){
					if(nxt.eS().indexOf("Duplicate key value specified") != -1){
						dup =true;
					}
				}
				nc.release();
			}
		}
		return dup;
	}
	public synchronized Nug buildLineSql(Nug sqlI, Nug resultSets, Nug inbound){
		boolean done = false;
		NugCur nc = NugCur.getInst(sqlI);
		Nug next = null;
		Nug temp = null;
		done = false;
		Nug results = new Nug("", lBpcsDoc);
		Nug elements = null;
		if(sqlI.getL(lElements) != null)
			elements = (Nug)sqlI.getL(lElements).clone();
		int cnt = 0;//used to determine if you have processed a row from sql
		while(!done && (next = nc.getNext()) != null){
			if(next.eLabel() == lStatement){
				
				String sql = null;
				if(next.getIA(lsql) != null)
					sql = next.getIA(lsql).eS();
				else
					sql = next.eS();
				Nug looptype = next.getIA(llooptype);
				if(looptype.eS().equals("forloop")){
					String subSql = expC.fetchSubstitutedData(sql, results,resultSets, inbound, rootC.getColl(), lxOutMsg);
					String from = expC.getFrom(sql);
					Nug lFrom = Lug.really(from);
							
					String up = subSql.toUpperCase();
					int where = up.indexOf(" WHERE");
					boolean valid = true;
					if(where != -1){
	
						valid = IsWherevalid(up, null, resultSets, sql, null, lFrom );
						
					}
					up = null;
					if(valid == false){
						done = true;
						continue;
					}
					Nug execmsg = new Nug(EXECUTE, lBpcsDoc);
					Nug statement = new Nug(subSql, lStatement);
					Nug collection = new Nug("1", lCollection);
					execmsg.insTail(statement);
					execmsg.insTail(collection);
					MsgXCtrl lineMsgx = addToList();
					Nug retenv = new Nug();
					lineMsgx.getBpcsDoc().routeMsg(execmsg,  lExecute, retenv);
							
		
					if(elements != null && retenv != null){
				
						temp = moreRows(lineMsgx, lFrom);
						
						do{
							if(temp.getHead() == null)
								done = true;
							else{
								cnt++;
							
								processingHeader = false;
							}
							if(startStax == false && !done){
								startStaxWriter();
							}
							
							if((cnt > 0 && !done)){
								results.insTail(temp);
								
								results = getChildData(nc, results, resultSets, inbound);
								
								Log.addLog(322, results, "BodMaker:buildlinesql", temp);		
				
								 //start new coll for each line
								NugCur lineC = new NugCur(new Nug("", lBpcsDoc));
			
								buildLineBod(elements, results, resultSets, inbound, null, null, lineC.getColl());
								Log.addLog(322, lineC.getColl(),"BodMaker:buildlinesql");													
								if(hugeBodEntry != null){										
									hugeBodEntry.setLineCount(lineC.getColl());
									if(hugeBodEntry.getBatchLineCount() > hugeBodEntry.getBatchSize()){
										if(hugeBodEntry.getBatchSequence() > 1){
											hugeBod_staxWriter.closeLines();
											hugeBod_staxWriter = null;
										}
										hugeBodEntry.incrementSequence();
										startHugeBodStax(hugeBodEntry.getBatchSequence());
										hugeBodEntry.resetLineCount();
									}
								}
								if(startStax == true && (hugeBodEntry == null || hugeBodEntry.getBatchSequence() == 1)){
									staxWriter.addLine(lineC.getColl());
								}else{
									hugeBod_staxWriter.addLine(lineC.getColl());
								}
								
								nc.clear();
								results.delAll();
								
								
								
								if(!done){
									lineMsgx = getLastMsgX();
									temp = moreRows(lineMsgx, lFrom);
								}
								if(temp == null || temp.getHead() == null){
									done = true;
								}
								lineC = null;
							}
							
						}
						while(!done);
						
					}
					execmsg = null;
					removeLast();
				}
			}
		}
		elements = null;
		nc.release();
		return resultSets;
	}
	
	public synchronized Nug buildLineSql(Nug sqlI, Nug elements, Nug resultSets, Nug inbound){
		boolean done = false;
		
		Nug cond = sqlI.getL(lCondition);
		if(cond != null){
			sqlI = fetchConditionInstruction(sqlI, null , resultSets, inbound);
			sqlI = sqlI.getHead();
		}
		NugCur nc = NugCur.getInst(sqlI);
		Nug next = null;
		Nug temp = null;
		done = false;
		Nug results = new Nug("", lBpcsDoc);
		int cnt = 0;//used to determine if you have processed a row from sql
		String sql = "";
		while(!done && (next = nc.getNext()) != null){
			if(next.eLabel() == lStatement){	
				Nug stm = next.getIA(lsql);
				
				if(stm != null){
					sql = next.getIA(lsql).eS();
				}else{
					sql = next.eS();
				}
				
				Nug looptype = next.getIA(llooptype);
				
				
				
				if(looptype != null && looptype.eS().equals("forloop")){
					
					
					String subSql = expC.fetchSubstitutedData(sql, resultSets, inbound);
					String from = expC.getFrom(sql);						
					Nug lFrom = Lug.really(from);
							
					String up = subSql.toUpperCase();
					int where = up.indexOf(" WHERE");
					boolean valid = true;
					if(where != -1){
	
						valid = IsWherevalid(up, results, resultSets, sql, null, lFrom );
						
					}
					up = null;
					if(valid == false){
						done = true;
						continue;
					}
					Nug execmsg = new Nug(EXECUTE, lBpcsDoc);
					Nug statement = new Nug(subSql, lStatement);
					Nug collection = new Nug("1", lCollection);
					execmsg.insTail(statement);
					execmsg.insTail(collection);
	
					MsgXCtrl lineMsgx = addToList();
					Nug retenv = new Nug();
					lineMsgx.getBpcsDoc().routeMsg(execmsg,  lExecute, retenv);
							
					if(elements != null && retenv != null){
				
						temp = moreRows(lineMsgx, lFrom);
						
						do{
							if(temp.getHead() == null)
								done = true;
							else{
								cnt++;
							
								processingHeader = false;
							}
							if(!done){
								if(startStax == false  ){
									startStaxWriter();
								}
								if((cnt > 0 && !done) || (cnt == 0 && done)){
									results.insTail(temp);
				
									results = getChildData(nc, results, resultSets, inbound);
									
									NugCur lineC = new NugCur(new Nug("", lBpcsDoc));
				
									Nug lines = buildLineBod(elements, results, resultSets, inbound, null, null, lineC.getColl());
																		
									Log.addLog(311, lines, "BodMaker:readlines");
									if(startStax == true  ){
										staxWriter.addLine(lineC.getColl());
									}
									
									if(hugeBodEntry != null && (hugeBodEntry.getBatchLineCount() > hugeBodEntry.getBatchSize())){
										hugeBodEntry.incrementSequence();
									}	
									lines = null;
									nc.clear();
									results.delAll();
									
									
									
									if(!done){
										lineMsgx = getLastMsgX();
										temp = moreRows(lineMsgx, lFrom);
									}
									if(temp == null || temp.getHead() == null){
										done = true;
									}
									lineC = null;
								}
							}
							if(cnt == 0 && done){
								System.out.println("Nolines:" + noun);				
								rootC.getColl().diagnose();
								Log.addLog(0, "SQL data:no lines could be created: " + noun + ": " + subSql);	
																			
							}
						}
						while(!done);
					}
					execmsg = null;
					removeLast();
				}
			}
		}
		elements = null;
		nc.release();
		return resultSets;
	}

	public synchronized Nug getChildData(NugCur statementC, Nug results, Nug resultSets, Nug inbound) {
		Nug nxt = null;
		Nug childData = results;
		while ((nxt = statementC.getNext()) != null) {
			Nug looptype = nxt.getIA(llooptype);
			if (nxt.eLabel() == lStatement && (looptype == null || !looptype.eS().equals("forloop"))) {
				String sql = "";
				if (nxt.getIA(lsql) != null) {
					sql = nxt.getIA(lsql).eS();
				} else {
					sql = nxt.eS();
				}
				Nug sqlS = nxt.getL(lSQLSuccess);
				Nug sqlF = nxt.getL(lSQLFailure);
				String subSql = null;
				subSql = expC.fetchSubstitutedData(sql, results, resultSets, inbound);
				String up = subSql.toUpperCase();
				int where = up.indexOf(" WHERE");
				String from = expC.getFrom(sql);
				Nug lFrom = Lug.really(from);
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
						boolean done = false;
						Nug res = null;
						int cnt = 0;
						while (!done && (res = moreRows(rsMsgx, lFrom)) != null) {
							if (res.getHead() == null) {
								done = true;
								if (cnt == 0 && res != null) {

									res = makeNoRows(res, sql, sqlF);
									Log.addLog(311, res, "getChildData");
									if (res != null && res.getHead() != null) {
										childData = updateResults(childData, res.getHead());
									}
								}
							} else {
								res = addSuccess(sqlS, res);
								Log.addLog(311, res, "getChildData");
								childData = updateResults(childData, res);
								cnt++;
							}
							rsMsgx = getLastMsgX();
						}
					}
					removeLast();
				}
			}
		}
		return childData;
	}

	public synchronized Nug makeNoRows(Nug temp, String sql, Nug sqlF) {
		temp = updateNoRows(temp, sql);
		String defaultValue = "Failed";
		String varS = "SQLErrorCode";
		if (sqlF != null) {
			Nug dbVar = sqlF.getL(lSqlResultSetVariable).getIA(ldatabaseVariable);
			Nug defVal = sqlF.getL(lSqlResultSetVariable).getIA(ldefaultValue);
			defaultValue = defVal.eS();
			varS = dbVar.eS();
			int k = varS.indexOf(".");
			if (k != -1) {
				varS = varS.substring(k + 1);
			}
		}
		if (temp != null && temp.getHead() != null)
			temp.getHead().insTail(new Nug(defaultValue, Lug.really(varS)));
		return temp;
	}

	public Nug addSuccess(Nug sqlS, Nug temp) {

		Nug dbVar = null;
		Nug defVal = null;
		String varS = "SQLErrorCode";
		String defaultVal = "Success";
		if (sqlS != null) {
			dbVar = sqlS.getL(lSqlResultSetVariable).getIA(ldatabaseVariable);
			defVal = sqlS.getL(lSqlResultSetVariable).getIA(ldefaultValue);
			if (defVal != null) {
				defaultVal = defVal.eS();
			} else {
				Log.addLog(0, "addSuccess:Missing defaultValue", sqlS, temp, "BodMaker");
			}
			varS = dbVar.eS();
			int k = varS.indexOf(".");
			if (k != -1) {
				varS = varS.substring(k + 1);
			}
		}
		temp.insTail(new Nug(defaultVal, Lug.really(varS)));
		return temp;
	}

	public Nug updateResults(Nug results, Nug newRes) {
		NugCur nc = NugCur.getInst(results);
		Nug nxt = null;
		boolean found = false;
		while (!found && (nxt = nc.getNext()) != null) {
			if (nxt.eLabel() == newRes.eLabel() && newRes.getHead() != null) {
				NugCur cc = NugCur.getInst(newRes);
				Nug c = null;
				found = true;
				while ((c = cc.getNext()) != null) {
					if (nxt.getL(c.eLabel()) != null) {
						nxt.getL(c.eLabel()).aS(c.eS());
					} else {
						nxt.insTail(c);
					}
				}
			} else if (nxt.eLabel() == newRes.eLabel()) {
				nxt.aS(newRes.eS());
				found = true;
			}
		}
		if (!found && results != null) {
			results.insTail(newRes);
		}
		nc.release();
		return results;
	}

	public synchronized Nug processSqlDefinition(Nug sqlDefI, Nug resultSets, Nug inbound) {
		NugCur nc = NugCur.getInst(sqlDefI);
		Nug child = null;
		if (sqlDefI.eLabel() == lElement) {
			Nug xp = sqlDefI.getIA(lxpath);
			String path = xp.eS();
			String chd = path.substring(path.lastIndexOf(".") + 1);
			Nug chldN = Lug.Really(chd);
			child = new Nug("", chldN);
		}
		Nug next = null;
		Nug env = new Nug("", lBpcsDoc);
		String sql = null;
		while ((next = nc.getNext()) != null) {
			if (!EXIT_PI && next.eLabel() == lSqlDefinition) {
				Nug statementI = next.getL(lStatement);
				sql = statementI.eS();
				if (sql != null && statementI.getIA(lsql) != null) {
					sql = statementI.getIA(lsql).eS();
				}
				Nug sqlF = statementI.getL(lSQLFailure);
				Nug sqlS = statementI.getL(lSQLSuccess);
				String subSql = null;
				if (rootC != null) {
					subSql = expC.fetchSubstitutedData(sql, null, resultSets, inbound, rootC.getColl(), lxOutMsg);
				} else {
					subSql = expC.fetchSubstitutedData(sql, null, resultSets, inbound, null, lxOutMsg);
				}
				String up = subSql.toUpperCase();
				int where = up.indexOf(" WHERE");
				String from = expC.getFrom(sql);
				Nug lFrom = Lug.really(from);
				boolean valid = true;
				if (where != -1) {
					valid = IsWherevalid(up, null, resultSets, sql, sqlF, lFrom);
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
					Nug myret = retenv;
					if (myret != null) {
						Nug temp = null;
						boolean done = false;
						int cnt = 0;
						while (!EXIT_PI && !done && (temp = moreRows(rsMsgx, lFrom)) != null) {
							if (temp.getHead() == null) {
								done = true;
								if (cnt == 0) {
									temp = makeNoRows(temp, sql, sqlF);
									Log.addLog(322, null, subSql, temp);
									resultSets = addToResultSet(temp, resultSets);
								}
							} else {
								temp = addSuccess(sqlS, temp);
								env.insTail(temp);
								resultSets = addToResultSet(env, resultSets);
								Log.addLog(322, null, subSql, env);
								if (statementI.getL(lCondition) != null) {
									processConditionedSql(statementI, null, resultSets, inbound);
								}
								env.delAll();
								cnt++;
							}
							rsMsgx = getLastMsgX();

						}
					}
					sql = null;
					removeLast();
				}
			}
		}
		nc.release();
		env = null;
		return resultSets;
	}

	public synchronized Nug processSqlDefinitionStatement(Nug sqlDefI, Nug resultSets, Nug inbound) {
		NugCur nc = NugCur.getInst(sqlDefI);
		Nug child = null;
		if (sqlDefI.eLabel() == lElement) {
			Nug xp = sqlDefI.getIA(lxpath);
			String path = xp.eS();
			String chd = path.substring(path.lastIndexOf(".") + 1);
			Nug chldN = Lug.Really(chd);
			child = new Nug("", chldN);
		}
		Nug next = null;
		Nug env = new Nug("", lBpcsDoc);
		while ((next = nc.getNext()) != null) {
			if (next.eLabel() == lStatement) {
				Nug statementI = next;
				String sql = statementI.eS();
				Nug cond = next.getL(lCondition);
				if (statementI.getIA(lsql) != null && sql.trim().length() == 0) {
					sql = statementI.getIA(lsql).eS();
				}
				Nug sqlF = statementI.getL(lSQLFailure);
				Nug sqlS = statementI.getL(lSQLSuccess);
				String subSql = expC.fetchSubstitutedData(sql, resultSets, inbound);
				String up = subSql.toUpperCase();
				int where = up.indexOf(" WHERE");
				String from = expC.getFrom(sql);
				Nug lFrom = Lug.really(from);
				boolean valid = true;
				if (where != -1) {
					valid = IsWherevalid(up, null, resultSets, sql, sqlF, lFrom);
				}
				up = null;
				// an invalid statement skips the removeLast() below as well
				if (!valid) {
					continue;
				}
				Nug execmsg = new Nug(EXECUTE, lBpcsDoc);
				Nug statement = new Nug(subSql, lStatement);
				Nug collection = new Nug("1", lCollection);
				execmsg.insTail(statement);
				execmsg.insTail(collection);
				if (child == null) {
					child = lFrom;
				}
				MsgXCtrl rsMsgx = addToList();
				Nug retenv = new Nug();
				rsMsgx.getBpcsDoc().routeMsg(execmsg, lExecute, retenv);
				if (retenv != null) {

					Nug temp = null;
					boolean done = false;
					int cnt = 0;

					temp = moreRows(rsMsgx, lFrom);
					do {
						if (temp == null || temp.getHead() == null) {
							done = true;
						}
						if (done && cnt == 0) {

							temp = makeNoRows(temp, sql, sqlF);
							resultSets = addToResultSet(temp, resultSets);
							Log.addLog(322, null, subSql, temp);
						} else {
							if (temp != null) {
								temp = addSuccess(sqlS, temp);
								env.insTail(temp);
								resultSets = addToResultSet(env, resultSets);
								Log.addLog(322, null, subSql, env);
							}
							cnt++;
							env.delAll();
						}
						if (cond != null) {
							processConditionedSql(statementI, null, resultSets, inbound);
						}
						if (!done) {
							rsMsgx = getLastMsgX();
							temp = moreRows(rsMsgx, lFrom);
							if (temp == null || temp.getHead() == null) {
								done = true;
							}
						}
					} while (!done);
				}
			}
			
			removeLast();
		}
		env = null;
		nc.release();
		return resultSets;
	}

	public void processConditionedSql(Nug sqlStatement, Nug results, Nug resultSets, Nug inbound) {
		NugCur nc = NugCur.getInst(sqlStatement);
		boolean pass = false;
		Nug nxt = null;
		Nug passN = new Nug("false", lpass);

		while (!EXIT_PI && (nxt = nc.getNext()) != null) {
			if (nxt.eLabel() == lCondition) {
				pass = processSingleCondition(nxt, null, resultSets, inbound, passN);

				if (!pass && passN.eBoo()) {

					passN.aBoo(pass);
				}
			}
		}
		nc.release();
	}

	public Nug addResults(Nug results, Nug child) {
		if (results != null && results.getHead() != null && results.eLabel() == lEnvelope) {
			results = results.getHead();
			if (results.eS().equalsIgnoreCase("GetNext") && results.getHead() != null) {
				results = results.getHead();
				results.aLabel(child);
			} else if (results.eS().equalsIgnoreCase("GetNext")) {
				results.insTail(new Nug("NOROWS", child));
				results = results.getHead();
			}
		}
		return results;
	}

	public synchronized NugCur makeGlobalData() {
		NugCur resultSets = NugCur.getInst(new Nug("", lEnvelope));
		resultSets.insTail(new Nug("", lBpcsDoc));
		resultSets.getL(lBpcsDoc).insTail(new Nug("", lLXGlobal));
		String revLan = LXGlobalElements.getElement("LXGlobal.ReverseLanguage");
		String acctEnt = LXGlobalElements.getElement("LXGlobal.AccountingEntity");
		String lxVersion = LXGlobalElements.getElement("LXGlobal.LXVersion");
		String lxrelease = LXGlobalElements.getElement("LXGlobal.LxReleaseNumber");
		String defLang = LXGlobalElements.getElement("LXGlobal.DefaultLanguage");
		String tenant = LXGlobalElements.getElement("LXGlobal.DefaultTenant");
		resultSets.getL(lBpcsDoc).getL(lLXGlobal).insTail(new Nug(revLan, lReverseLanguage));
		resultSets.getL(lBpcsDoc).getL(lLXGlobal).insTail(new Nug(acctEnt, lDefaultAccountingEntity));
		resultSets.getL(lBpcsDoc).getL(lLXGlobal).insTail(new Nug(defLang, lDefaultLanguage));
		resultSets.getL(lBpcsDoc).getL(lLXGlobal).insTail(new Nug(tenant, lDefaultTenant));
		resultSets.getL(lBpcsDoc).getL(lLXGlobal).insTail(new Nug(tenant, lDefaultTenant));
		resultSets.getL(lBpcsDoc).getL(lLXGlobal).insTail(new Nug(lxVersion, lLXVersion));
		resultSets.getL(lBpcsDoc).getL(lLXGlobal).insTail(new Nug(lxrelease, lLXReleaseNumber));
		baseLanguage = resultSets.getL(lBpcsDoc).getL(lLXGlobal).getL(lReverseLanguage);
		return resultSets;
	}

	public synchronized void makeConnection(Nug security) {
		rsMsgx = FactMsgX.getFactMsgXInst();
		rsMsgx.init(null, null, null, null, false, null);
		rsMsgx.setSecStuff(security);
		msgxv = NugCur.getInst(new Nug("", Lug.really(noun)));
	}

	public void closeConnection(MsgXCtrl msgx) {
		msgx.release();
		msgx = null;
	}

	public synchronized Nug moreRows(MsgXCtrl msgx, Nug child) {
		Nug execmsg2 = new Nug("GetNext", lBpcsDoc);
		Nug retenv = new Nug();
		msgx.getBpcsDoc().routeMsg(execmsg2, lGetNext, retenv);
		Nug results = msgx.getBpcsDoc().getRetEnv();
		if (results.getHead() != null) {
			results = results.getHead();
		}
		results.aLabel(child);
		return results;
	}

	public synchronized Nug makeActionCriteria(String changedate, Nug inbound, Nug ovA) {
		Nug lmethod = Lug.really("method");
		if (inbound.getL(lCriteria) == null) {
			if(inbound.getIA(lname)==null)
				return null;
			String mym = inbound.getIA(lname).eS();
			inbound.setIA(new Nug(mym, lmethod));
		}
		Nug lActionCriteria = Lug.Really("ActionCriteria");
		Nug lactionCode = Lug.Really("actionCode");
		Nug lActionExpression = Lug.Really("ActionExpression");

		Nug action = inbound.getIA(lmethod);
		if (action == null) {
			if (ovA != null && !ovA.eS().equalsIgnoreCase("none")) {
				action = ovA;
			} else if (inbound.getIA(lactionCode) != null) {
				action = inbound.getIA(lactionCode);
			}
		}
		if (action != null) {
			action.aLabel(lactionCode);
			if (ovA != null && !action.eS().equals(ovA.eS()) && !ovA.eS().equalsIgnoreCase("none")) {
				action.aS(ovA.eS());
			}
		} else {

			if (inbound.getL(lCriteria).getL(lEqual).getL(lactionCode) != null) {
				action = inbound.getL(lCriteria).getL(lEqual).getL(lactionCode);
				if (ovA != null && !action.eS().equals(ovA.eS()) && !ovA.eS().equalsIgnoreCase("none")) {
					action.aS(ovA.eS());
				}
			}

		}
		Nug ActionCriteria = new Nug("", lActionCriteria);
		Nug actionexpression = new Nug("", lActionExpression);
		Nug lChangeStatus = Lug.really("ChangeStatus");
		Nug lCode = Lug.really("Code");
		Nug lDescription = Lug.really("Description");
		Nug lEffectiveDateTime = Lug.really("EffectiveDateTime");
		Nug lReasonCode = Lug.really("ReasonCode");
		Nug lReason = Lug.really("Reason");
		Nug lStateChange = Lug.really("StateChange");
		Nug lFromStateCode = Lug.really("FromStateCode");
		Nug lToStateCode = Lug.really("ToStateCode");
		Nug lChangeDateTime = Lug.really("ChangeDateTime");
		Nug lNote = Lug.really("Note");
		actionexpression.setIA(action);
		ActionCriteria.insTail(actionexpression);
		Nug changestatus = new Nug("", lChangeStatus);
		changestatus.insTail(new Nug("", lCode));
		changestatus.insTail(new Nug("", lDescription));
		changestatus.insTail(new Nug(changedate, lEffectiveDateTime));
		changestatus.insTail(new Nug("", lReasonCode));
		changestatus.insTail(new Nug("", lReason));
		changestatus.insTail(new Nug("", lStateChange));
		changestatus.getL(lStateChange).insTail(new Nug("", lFromStateCode));
		changestatus.getL(lStateChange).insTail(new Nug("", lToStateCode));
		changestatus.getL(lStateChange).insTail(new Nug(changedate, lChangeDateTime));
		changestatus.getL(lStateChange).insTail(new Nug("", lDescription));
		changestatus.getL(lStateChange).insTail(new Nug("", lNote));
		ActionCriteria.insTail(changestatus);
		return ActionCriteria;
	}

	public String addLeading0(int len, String val) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < len; i++) {
			buf.append("0");
		}
		return buf.toString() + val.trim();
	}

	public String getUTCDate() {
		Date d = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat();

		sdf.applyPattern("yyyy-MM-dd'T'HH:mm:ss");

		String s = sdf.format(d);
		String currentDate = s.substring(0, s.indexOf("T"));
		String currentTime = s.substring(s.indexOf("T") + 1);

		String ds = null;
		Nug buffy = LxLocalDataArea.makeSys913Add(currentDate, currentTime);
		if (buffy != null) {

			setMsgXCtrl(rsMsgx);
			sendBpcs(buffy);
			int err  = LxLocalDataArea.getErrorCode(buffy);
			if(err == 0){
				ds = LxLocalDataArea.getFormattedDate(buffy) + "T" + LxLocalDataArea.getFormattedTime(buffy) + "Z";
			}

			buffy = null;
		}
		return ds;
	}


    public boolean isSimpleElement(Nug element) {
        if((element.getIA(lwidget) != null) && (element.getIA(lwidget).eS().equalsIgnoreCase("DateTime"))) return false;
    	if(element.getIA(lsrid) != null && element.getIA(lsrid).eBoo()) return false;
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
                    t = st.nextToken().trim();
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
        if((ws == -1) && (fi != -1)) ws = up.length();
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
            Statement st1 = null;
            ResultSet rs = null;
            try {
                st1 = bug.getConnection().createStatement();
                String sql = "SELECT * FROM " + child.eSLabel();
                rs = st1.executeQuery(sql);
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
            	try { if (rs != null) rs.close(); } catch (SQLException se) { }
            	try { if (st1 != null) st1.close(); } catch (SQLException se) { }
            }
        }
        return child;
    }
// Builds outbound BOD entries and hands them on for delivery
	/**
	 * Makes up to three more attempts while an instance exists but is not connected. The result
	 * may still be null or unconnected.
	 */
	public FactBug getAConnection(Nug retMsg) {
		FactBug fb= FactBug.getFactBugInst(secC.getColl(),retMsg);
		int i = 0;
		while(fb != null && !fb.connected() && i<3) {
			fb= FactBug.getFactBugInst(secC.getColl(),retMsg);
			i++;
		}
		return fb;
	}
	private boolean isSUBS(String tok) {
		String lower = tok.toLowerCase();
		if(lower.indexOf("substr(") != -1)
			return true;
		else return false;
	}
	private boolean isAs(String tok) {
		String lower = tok.toLowerCase();
		if(lower.indexOf(" as ") != -1)
			return true;
		else return false;
	}
	/**
	 * Adds a child labelled with the alias after " as ", dropping any qualifier up to the first
	 * dot. For example, "A.X AS T.COL" adds "COL".
	 */
	private Nug setAs(Nug chld,String tok) {
		String lower = tok.toLowerCase();
		String s = null;
		int k = 0;
		int ind = lower.indexOf(" as ");
		if(ind != -1) {
			s = tok.substring(ind+4);
			k = s.indexOf('.');
			if(k == -1) {
				chld.insTail(new Nug("",Lug.Really(s.trim())));
			}
			else {
				s = s.substring(k+1);
				chld.insTail(new Nug("",Lug.Really(s.trim())));
			}
		}
		return chld;
	}
	/**
	 * Inserts the child under the element path given by xpath, either below
	 * the header root or below the lines.
	 */
	public void insertNewLineChild(Nug xpath, Nug child, Nug elements, Nug lines) {
		boolean createme = false;
			
	  NugCur nc = NugCur.getInst(elements);
		Nug n = null;	
		// createme becomes true as soon as any element carries an xpath different from the given
		// one. Elements without an xpath are skipped.
		while (!createme && (n = nc.getNext()) != null) {
			Nug xp = n.getIA(lxpath);
			if (xp == null || xpath == null) continue;
			if (!xp.eS().equals(xpath.eS())) {
				createme = true; // createme is used to deternime if children elements should be created
			}						
		}
		nc.release();	
			
		String xp =null;
		
		if (xpath != null) xp = xpath.eS(); else return;
		
		int per = xp.lastIndexOf(".");
		String chld = xp;
		if (per != -1)
			chld = chld.substring(per+1);
		
		StringTokenizer st = new StringTokenizer(xp, ".");
					
		Nug p=null;
		boolean inserted=false;
			
		if (processingHeader) {
			p=rootC.getColl();			
		}
		else {
			p=lines;			
		}
		
		String s = null;
			
		// Walks the dotted path. Each intermediate token descends to the last child with that
		// label, and the final token inserts the child unless an equal node is already there.
		while(st.hasMoreTokens()) {
			s = st.nextToken();
			Nug x = Lug.really(s);
			
			Nug prev = p.getL(x);
			if(prev != null) {
				if(s.equals(chld)) {
					if (createme && !match(prev,child)) {
						p=p.insTail(child);
						inserted=true;
					}
				}
				else {
					NugCur pc = NugCur.getInst(p);
					Nug cp = null;
					while((cp=pc.getNext()) != null) {
						if(cp.eLabel() == x) {
							p=cp;
						}
					}
					pc.release();
				}
			}
		}
		// If nothing was inserted during the walk, the child is appended when its label is absent.
		// It is also appended when the existing node has children and the new child carries no
		// attributes besides Prs.
		if(p != null && child != null && p.getL(child.eLabel()) == null && createme && !inserted) //copy here to child header
			p=p.insTail(child);
		else if(p != null && child != null && !hasAttribute(child) && createme && p.getL(child.eLabel())!=null && p.getL(child.eLabel()).getHead() != null && !inserted) {
			p=p.insTail(child);
		}
	}
	
	/**
	 * Returns true when the child has at least one attribute other than Prs.
	 */
	protected boolean hasAttribute(Nug child) {
		
	  NugCur nc = NugCur.getInst(child.getInstaTellMe());
		Nug nxt = null;
		int cnt = 0;
		while ((nxt = nc.getNext()) != null) {
			if (nxt.eLabel() != lPrs) {
				cnt++;
			}
		}
		nc.release();
		if(cnt == 0)
			return false;
		else return true;
		
	}
	
	/**
	 * The result reflects only the last attribute compared. A child with no attributes never
	 * matches.
	 */
	public boolean match(Nug prev, Nug child) {
		Nug ln = null;
		boolean mat = false;
		NugCur nc = NugCur.getInst(child.getInstaTell());
		Nug n = null;
		while ((n=nc.getNext())!= null) {
			ln = Lug.really(n.eSLabel());
			if(prev.eSLabel().equals(child.eSLabel()) && prev.getIA(ln) != null
					&& prev.getIA(ln).eS().equals(n.eS()))
				mat = true;
			else mat = false;
		}	
		nc.release();
		return mat;
	}
	
	/**
	 * From each result set labelled like prevResults, deletes every label that prevResults
	 * contains.
	 */
	public Nug removePrevious(Nug prevResults, Nug resultSets) {
		NugCur nc = NugCur.getInst(resultSets.getHead());
		Nug nxt = null;
		while((nxt = nc.getNext()) != null) {
			if(nxt.eLabel() == prevResults.eLabel()) {
			NugCur nc2 = NugCur.getInst(prevResults);
				Nug n = null;
				while((n=nc2.getNext())!= null) {
					nxt.delL(n.eLabel());
				}
				nc2.release();				
			}	
		}		
		nc.release();
		return (resultSets);
	}
		
	/**
	 * Writes an outbound event. In ESB 3.1 mode an outbox entry is built and
	 * either handed to the outbox writer or, for priority -1, processed as an
	 * inter-company line whose reply is kept in confirmBod.
	 */
	public synchronized String writeOutboundEvent(Nug outboundEvent,
			boolean isLxConn, String bodtype, boolean isEsb31,
			Nug tenantId, String version, Nug logicalId, Nug security, String bodId,int priority) 
	{
		String msg = null;
		String bodid = null;
		String xml = null;
		String type = "SOA";
		if (!isLxConn) {
			
			if (isEsb31 && outboundEvent != null) {
			
				String logid = logicalId.eS();
				// When a stax header is pending, it is written to a temp file first and the line
				// writers are closed. This ensures the temp file list is complete before makeEntry
				// clones it.
				if(startStax) {  //Top Level Header
					setHeader(outboundEvent);
					if(startStax) {
						staxWriter.closeLines();  //Add closing lines and release the writer
						staxWriter = null;
						if(hugeBodEntry != null && hugeBod_staxWriter != null) {
							hugeBod_staxWriter.closeLines();
						}
					}
				}
					
				OutboxEntry entry = makeEntry(tempFileNamesC, tenantId.eS(),
					logid, bodId, priority,bodtype);
				if(formatXml != null && formatXml.eBoo()) {
					entry.setPretty(true);
				}
				else entry.setPretty(false);
				// Without stax, the whole event is serialized into the entry. With stax, the temp
				// files carry the content, so the entry is marked as not header-only.
				if(!startStax)
					entry = updateEntry(entry,outboundEvent);
				else {
					startStax = false;
					entry.setHeaderOnly(false);
				}
				// A batch identifier is taken from the ZPA counter only when the huge BOD spans
				// more than one batch.
				if(hugeBodEntry != null && hugeBodEntry.getBatchSequence() >1) {	
					int batchIdentifier = getNextBatchIdentifier();
					hugeBodEntry.setBatchId(batchIdentifier);
					hugeBodEntry.setApplicationArea(rootC.getColl());
					entry.setHugeBodEntry(hugeBodEntry);
				}				
				if(useOutbox != null && useOutbox.eS().equalsIgnoreCase("both")) {
					entry.setToIfs(true);
				}		
				entry.setSAID(mysaid);
				if(validateXml)
					entry.setValidation(true);
				// Priority -1 selects inter-company processing. Its reply is parsed into
				// confirmBod, and the caller reads it there.
				if(priority != -1) { //write to outbox
					WriteIFSBodThread ifsBodThread = new WriteIFSBodThread(secC.getColl());
					ifsBodThread.execute(entry);
				}
				else { //inter-company
					InterCompanyLineProcessor intrC = new InterCompanyLineProcessor();
					msg = intrC.execute(entry,security);
					if(msg != null) { // null: the merge failed
					FormatXML f = FormatXML.getInst();
					StringBuilder sf = new StringBuilder();
					sf.append(msg);
					confirmBod = f.xRead(sf);
					sf.delete(0,msg.length());
					sf = null;
					msg = null;
					f.release();
					}
				}
				if(hugeBod_staxWriter != null)
					hugeBod_staxWriter = null;
				// The temp file list can be released now because makeEntry worked on a clone of
				// it.
				if(tempFileNamesC != null) {
					tempFileNamesC.release();
					tempFileNamesC = null;
				}
			}			
			else { //original method
				FormatXML ft = new FormatXML();
				Nug lBodId = Lug.really("BodId");
				Nug soaOutbound = new Nug(outboundEvent.eLabel().eS(),lSOAOutbound);
				soaOutbound.insTail(logicalId);
				String hold = bodid == null ? "":bodid;
				soaOutbound.insTail(new Nug(hold,lBodId));
				soaOutbound.insTail(instanceRef);
				soaOutbound.insTail(outboundEvent);
				xml = ft.toEntireXString(soaOutbound,true);
				soaOutbound.delAll();
				soaOutbound = null;
				ft.clear();				
			}
		} else // LX connection
		{
			FormatXML ft = new FormatXML();
			xml = ft.toEntireXString(outboundEvent,true);
			type = "LXC"; 
			tmpBase = tmpLxcBase;
			ft = null;
		}
		
		// Not in 3.1 mode or LX connection: write collected temp files through the outbox writer
		if (!isEsb31 || isLxConn) {
			
		String fn=null;
		Date d = new Date();
		
		String outT = "outbox";
		
		if(startStax) {  //Top Level Header
			setHeader(outboundEvent);
			if(startStax) {
				staxWriter.closeLines();  //Add closing lines and release the writer
				staxWriter = null;
				if(hugeBodEntry != null && hugeBod_staxWriter != null) {
					hugeBod_staxWriter.closeLines();
				}
			}
		}
		if(tempFileNamesC != null) {	
			OutboxEntry entry = makeEntry(tempFileNamesC, null,
				logicalId.eS(), bodId, priority,bodtype);	
			if(useOutbox != null && useOutbox.eS().equalsIgnoreCase("both")) {
				entry.setToIfs(true);
			}
			// The BOD id is replaced here. It is the sender reference when one is set, otherwise
			// the noun followed by mysaid.
			if(senderReference != null) {
				entry.setBodId(senderReference.eS());
			}
			else entry.setBodId(entry.getNoun()+mysaid);
			entry.setSAID(mysaid);
			WriteIFSBodThread ifsBodThread = new WriteIFSBodThread(secC.getColl());
			ifsBodThread.execute(entry);
		}
		}
			
		if (xml != null)
			xml = null;
		return msg;
	}
	public synchronized void setHeader(Nug out) {
			
			Nug copy = (Nug) out.clone();
			StaxWriter staxWriter = new StaxWriter();
			String filename = staxWriter.createTempFile(noun+"header_");
			if(tempFileNamesC == null) {
				tempFileNamesC = NugCur.getInst(new Nug("",lBpcsDoc));
			}		
			tempFileNamesC.getColl().insTail(new Nug(filename, lvalue));
			try {
				staxWriter.saveConfig(copy); 
				staxWriter.addLine(copy); 
				staxWriter.close(copy);						
			}
			catch(Exception e) {
				System.out.println("Error writing to Stax writer");
			}
			
	}
	public OutboxEntry updateEntry(OutboxEntry entry, Nug outboundEvent) {
		Date d = new Date();
		String fn=null;
		FormatXML fxml = FormatXML.getInst();
		String s = null;
		if(entry.isPretty())
			s = fxml.toEntireXString(outboundEvent,true);
		else
			s = fxml.toEntireXString(outboundEvent,false);
		// The XML declaration is prepended here, so the serialized event must not carry its own.
		entry.setXml("<?xml version=\"1.0\" encoding=\"utf-8\"?>"+s);
		entry.setTempFileNames(null);
		int c = tmpBase.indexOf("\\");
		int slash = tmpBase.indexOf('/');
		if (c != -1)
			fn = (slash != -1 ? tmpBase.substring(0,slash) : tmpBase) +
			"\\" + outboundEvent.eSLabel() + "_" +
			GlobalVariation.getDateTimeVariationId() + ".xml";
			else
			fn = tmpBase + "/" + outboundEvent.eSLabel() + "_" +
			GlobalVariation.getDateTimeVariationId() + ".xml";
		
		entry.setHeaderFile(fn);
		s = null;
		entry.setHeaderOnly(true);
		fxml.release();
		return entry;
	}
	protected String getCurrentDateTime() {
        Date d = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat();
        sdf.applyPattern("yyyy-MM-dd'T'HH-mm-ss-SSS");
        return sdf.format(d);
    }
	// Builds an entry around a ready XML string
	public OutboxEntry makeEntry(String xml, String tenantId, String logid,
			String bodId, int priority,String bodtype) {
		OutboxEntry entry = new OutboxEntry(xml, tenantId);
		entry.setPriority(priority);		
		entry.setId(System.currentTimeMillis());
		if (logid.startsWith("lid:")) {
			entry.addHeader("FromLogicalId", logid);
		} else {
			entry.addHeader("FromLogicalId", "lid://" + logid);
		}
		entry.addHeader("ToLogicalId", "lid://default");
		entry.addHeader("BODType",bodtype);
		entry.addHeader("BODId", bodId);
		/*
		 * Unique MessageId per entry
		 */

		int seqNo;
		synchronized (BodMaker.class) {
			seqNo = ++count;
		}
		entry.addHeader("MessageId", logid + ":" + new Date().getTime() + ":"
				+ seqNo);

		if (tenantId != null)
			entry.addHeader("TenantId", tenantId);
		return entry;
	}
	public OutboxEntry makeEntry(NugCur tempfileNames, String tenantId, String logid,
			String bodId, int priority,String bodtype) {
		Nug x = null;
		if(tempfileNames != null)
			 x = (Nug) tempfileNames.getColl().clone();
		OutboxEntry entry = new OutboxEntry(x, tenantId);
		entry.setPriority(priority);		
		entry.setId(System.currentTimeMillis());
		entry.setNoun(noun);
		// bodtype must contain a '.'. The verb is the part before the first dot, so
		// "Sync.ItemMaster" gives "Sync".
		if(bodtype != null)
			entry.setVerb(bodtype.substring(0,bodtype.indexOf(".")));
		else entry.setVerb(noun);
		if (logid.startsWith("lid:")) {
			entry.addHeader("FromLogicalId", logid);
			entry.setFromLogicalId(logid);
		} else {
			entry.addHeader("FromLogicalId", "lid://" + logid);
			entry.setFromLogicalId(logid);
		}
		if(toLogicalId != null && applicationArea != null) {
			String logI = toLogicalId.eS();
			entry.addHeader("ToLogicalId", logI);
			entry.setToLogicalId(logI);
		}
		else {
			entry.addHeader("ToLogicalId", "lid://default");
			entry.setToLogicalId("lid://default");
		}
		entry.addHeader("BODType",bodtype);
		entry.setBodType(bodtype);
		entry.addHeader("BODId", bodId);
		entry.setBodId(bodId);
		/*
		 * Unique MessageId per entry
		 */
		int seqNo;
		synchronized (BodMaker.class) {
			seqNo = ++count;
		}
		String msgid = logid + ":" + new Date().getTime() + ":"
		+ seqNo;
		entry.addHeader("MessageId",msgid);
		entry.setMessageId(msgid);

		if (tenantId != null)
			entry.addHeader("TenantId", tenantId);
		return entry;
	}
	/*
	 * Returns the next batch identifier for a huge BOD, kept as a counter in
	 * the ZPA table (created with value 1 when missing).
	 */
	public synchronized int getNextBatchIdentifier() {
		// Every call ends with removeLast(), which pairs with this addToList(), including when SQL
		// or decoding fails.
		MsgXCtrl rsMsgx = addToList();
		
		Nug execmsg = new Nug("execute", lBpcsDoc);
		Nug statement = new Nug("SELECT COUNT(1) AS BATCHCNT" +
				" FROM ZPA WHERE PKEY='SOABATCH' AND IDPA='BA'", lStatement);
		execmsg.insTail(statement);
		rsMsgx.routeMsg(execmsg);
		int i=0;
		Nug rs = rsMsgx.getRetEnv();
		int rowcnt = 0;
		Statement st1 = null;
		ResultSet r = null;
		PreparedStatement ps = null;
		if(rs != null && rs.getHead() != null) {
			NugCur nnc = NugCur.getInst(rs.getHead());
			Nug nxt = null;
			while((nxt = nnc.getNext()) != null) {
				if(nxt.eSLabel().equalsIgnoreCase("ZPA")) 
					rowcnt = nxt.getL(lBATCHCNT).eI();
			}
			nnc.release();
		}
		// A missing counter row is created with DATA 1, and 1 is returned without reading or
		// locking anything.
		if(rowcnt == 0) {
			statement.aS("INSERT into ZPA (IDPA, PKEY,DATA) VALUES ('BA','SOABATCH',1)");
			rsMsgx.routeMsg(execmsg);
			i = 1;
		}
		try {	
			// The counter row is read through a named cursor with FOR UPDATE so the following
			// UPDATE ... WHERE CURRENT OF ZPACUR changes that same locked row. If no connected bug
			// is present, or SQL fails, the method returns 0.
			if(i == 0 && rowcnt > 0 && (bug != null && bug.connected())) {
				st1 = bug.getConnection().createStatement();
				st1.setCursorName("ZPACUR");
				String sql = "SELECT DATA from ZPA WHERE PKEY = 'SOABATCH' FOR UPDATE OF DATA";			
				r = st1.executeQuery(sql);
				if(r.next()) {
					InputStream is =new ByteArrayInputStream(r.getBytes(1));
					// DATA comes back as raw bytes in the EBCDIC code page cp037. It is decoded,
					// trimmed and incremented, so a stored 41 returns and saves 42.
					InputStreamReader isr = new InputStreamReader(is,"cp037");
					BufferedReader br = new BufferedReader(isr);
					String dizzy = br.readLine();
					i=Integer.valueOf(dizzy.trim()).intValue()+1;
					
					String sql3 = "UPDATE ZPA set DATA="
							+ String.valueOf(i) + " where CURRENT OF ZPACUR";
					ps = bug.getConnection().prepareStatement(sql3);
					ps.execute();
					ps.close();
					st1.close();
					r.close();
				}
			}
		} catch (SQLException e) {
			Log.addLog(300, "BodMaker: " + e.getMessage());
		}
		catch (IOException e) {
			Log.addLog(300, "BodMaker: " + e.getMessage());
		}
		finally {
			try { if (ps != null) ps.close(); } catch (SQLException e) { }
			try { if (r != null) r.close(); } catch (SQLException e) { }
			try { if (st1 != null) st1.close(); } catch (SQLException e) { }
		}
		removeLast();
		return i;
	}
}
