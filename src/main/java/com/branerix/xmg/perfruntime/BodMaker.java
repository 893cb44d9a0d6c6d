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

    /**
     * This field is static, so a shutdown seen by one instance affects all of them.
     */
    private static boolean EXIT_PI = false;

    private NugCur msgxv = null;

    protected int priority = 4;

    String bodname = null;

    int batchSize = 0;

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
}
