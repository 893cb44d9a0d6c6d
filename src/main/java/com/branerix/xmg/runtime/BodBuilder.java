/*
 * Builds an outbound document tree from mapping-rule elements, a database result set and the
 * inbound message, and edits the inbound tree in place as it goes. makeBod and makeLineBod reset
 * per-document state through init. buildBod then clones each rule and passes it to processElement,
 * which collects field values and calls setBodValue to walk the rule's dotted xpath, find or
 * create parent nodes and attach the built element. Rules picked out by hasSpecial go through
 * processSpecial to the condition, concatenation, work-element, SQL, program-call, date and
 * repeating handlers. Instances come from and go back to the instFact pool, so release and clear
 * must wipe every per-document field.
 */
package com.branerix.xmg.runtime;

import com.branerix.xmg.inoutbox.BatchEntry;
import com.branerix.xmg.nug.InstFact;
import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;
import java.util.StringTokenizer;
import com.branerix.xmg.inoutbox.XIDDao;

public class BodBuilder implements Runnable {

    /**
     * Prefix of dotted paths whose values are served by LXGlobalElements rather than the document.
     * getInboundValue, checkGlobalValue and the work-element code test the literal text, not this
     * constant.
     */
    public static final String LXGLOBAL = "LXGlobal";
	// Rule element labels
    public static final Nug lfield = Lug.Really("field");
    public static final Nug lname = Lug.Really("name");
    public static final Nug lxpath = Lug.Really("xpath");
    public static final Nug ldefaultValue = Lug.Really("defaultValue");
    public static final Nug lBpcsDoc = Lug.Really("BpcsDoc");
    public static final Nug lvalue = Lug.Really("value");
    public static final Nug lAttList = Lug.Really("AttList");
    public static final Nug lEnumerations = Lug.Really("Enumerations");
    public static final Nug lConcatenation = Lug.Really("Concatenation");
    public static final Nug lNormalAttribute = Lug.Really("NormalAttribute");
    public static final Nug lTimestamp = Lug.Really("Timestamp");
    public static final Nug lDateTime = Lug.Really("DateTime");
    public static final Nug ldateTime = Lug.Really("dateTime");
    public static final Nug lAmount = Lug.Really("Amount");
    public static final Nug lQuantity = Lug.Really("Quantty");
    public static final Nug lExpressions = Lug.Really("Expressions");
    public static final Nug lsimpleexpression = Lug.Really("SimpleExpression");
    public static final Nug lwidget = Lug.Really("widget");
    public static final Nug ltranslation = Lug.Really("translation");
    public static final Nug lsrid = Lug.Really("srid");
    public static final Nug lFields = Lug.Really("Fields");
    /**
     * lvariables and lVariables are built from the same text, so rule lookups through either name
     * reach the same child.
     */
    public static final Nug lvariables = Lug.Really("Variables");
    public static final Nug lVariables = Lug.Really("Variables");
    public static final Nug ltimesep = Lug.Really("timesep");
    public static final Nug ldatesep = Lug.Really("datesep");
    public static final Nug ldefaultTime = Lug.Really("defaultTime");
    public static final Nug ltimeField = Lug.Really("timeField");
    public static final Nug ldateField = Lug.Really("dateField");
    public static final Nug lExecuteInstruction = Lug.Really("ExecuteInstruction");
    public static final Nug lexecuteProgram = Lug.Really("executeProgram");
    public static final Nug lVariableList = Lug.Really("VariableList");
    public static final Nug lParameters = Lug.Really("Parameters");
    public static final Nug lapiField = Lug.Really("apiField");
    public static final Nug lqualifierElement = Lug.Really("qualifierElement");
    public static final Nug lcalculateAttribute = Lug.Really("calculateAttribute");
    public static final Nug lqualifier = Lug.Really("qualifier");
    public static final Nug lexpressionRule = Lug.Really("expressionRule");
    public static final Nug lrule = Lug.Really("rule");
    public static final Nug lorganizationHierarchy = Lug.Really("organizationHierarchy");
    public static final Nug lAttribute = Lug.Really("Attribute");
    public static final Nug lCondition = Lug.Really("Condition");
    public static final Nug lexpression = Lug.Really("expression");
    public static final Nug lWorkElement = Lug.Really("WorkElement");
    public static final Nug lWorkELement = Lug.Really("WorkELement");
    public static final Nug lInboundPath = Lug.Really("InboundPath");
    public static final Nug linboundPath = Lug.Really("inboundPath");
    public static final Nug lqinboundPath = Lug.Really("qinboundPath");
    public static final Nug ltype = Lug.Really("type");
    public static final Nug lmethod = Lug.Really("method");
    public static final Nug lprefix = Lug.Really("prefix");
    public static final Nug lNamespace = Lug.Really("Namespace");
    public static final Nug lexecuteMethod = Lug.Really("executeMethod");
    public static final Nug lclasstype = Lug.Really("classtype");
    public static final Nug lRepeatingElement = Lug.Really("repeatingElement");
    public static final Nug lRepeatingChildren = Lug.Really("RepeatingChildren");
    public static final Nug lConditionedMappings = Lug.Really("ConditionedMappings");
    public static final Nug lInstruction = Lug.Really("Instruction");
    public static final Nug lResultSet = Lug.Really("ResultSet");
    public static final Nug lverb = Lug.Really("verb");
    public static final Nug lsearchElement = Lug.Really("searchElement");
    /**
     * lFortressId and lFortessId are built from the same text. Both name the security entry that
     * setFortressId and getLogicalId read the logical id from.
     */
    public static final Nug lFortressId = Lug.Really("LXComponentLID");
    public static final Nug lzeroPad = Lug.Really("zeroPad");
    public static final Nug llength = Lug.Really("length");
    public static final Nug lFortessId = Lug.Really("LXComponentLID");
    public static final Nug ltranslate = Lug.Really("translate");
    public static final Nug ltranslationRequired = Lug.Really("translationRequired");
    public static final Nug lschemeAgencyID = Lug.Really("schemeAgencyID");
    public static final Nug llocationID = Lug.Really("locationID");
    public static final Nug lvariationID = Lug.Really("variationID");
    public static final Nug laccountingEntiryID = Lug.Really("accountingEntityID");
    public static final Nug laccountingEntity = Lug.really("accountingEntity");
    public static final Nug llocation = Lug.really("location");
    public static final Nug lsubstring = Lug.really("Substring");
    public static final Nug lnumberOfCharacters = Lug.really("numberOfCharacters");
    public static final Nug lstartPosition = Lug.really("startPosition");
    public static final Nug lparent = Lug.really("parent");
    public static final Nug lblankPad = Lug.really("blankPad");
    public static final Nug llid = Lug.Really("lid");
    public static final Nug lSor = Lug.Really("Sor");
    public static final Nug lIndex = Lug.Really("Index");
    public static final Nug lpass = Lug.Really("pass");
    public static final Nug lsequence = Lug.Really("sequence");
    public static final Nug lformatRule = Lug.Really("formatRule");
    public static final Nug lprecision = Lug.Really("precision");
    public static final Nug lSenderReference = Lug.Really("SenderReference");
    public static final Nug lprocesschild = Lug.Really("processchild");
    public static final Nug lCurrentElement = Lug.Really("CurrentElement");
    public static final Nug lStatement = Lug.Really("Statement");
    public static final Nug lbatchElement = Lug.Really("batchElement");
    public static final Nug lSubstring = Lug.Really("Substring");
    public static final Nug lLXCreationDateTime = Lug.Really("LXCreationDateTime");
    public static final Nug lLXVariationID = Lug.Really("LXVariationID");
    public static final Nug lVariationId = Lug.Really("VariationId");
    public static final Nug lMessageDetails = Lug.Really("MessageDetails");
    public static final Nug laddElement = Lug.Really("addElement");
    /**
     * Label of the scratch container in which insertNonExistingElement collects values for
     * elements that are missing from the document. The container is later merged into the result
     * set under the same label.
     */
    public static final Nug lNonExisting = Lug.Really("lNonExisting");
    public static final Nug lInsertNonExistingXpathElement = Lug.Really("InsertNonExistingXpathElement");
    public static final Nug lEnvelope = Lug.Really("Envelope");
    public static final Nug lSqlDefinition = Lug.really("SqlDefinition");
    public static final Nug lisSqlArrayType = Lug.Really("isSqlArrayType");
    public static final Nug lsql = Lug.Really("sql");
    public static final Nug lSQLSuccess = Lug.really("SQLSuccess");
    public static final Nug lSQLFailure = Lug.Really("SQLFailure");
    public static final Nug lSqlResultSetVariable = Lug.really("SqlResultSetVariable");
    public static final Nug lvariableType = Lug.really("variableType");
    public static final Nug ldatabaseVariable = Lug.really("databaseVariable");
    public static final Nug lNeverAddElement = Lug.really("NeverAddElement");
    public static final Nug lAddedChild = Lug.really("AddedChild");
    public static final Nug lGetNext = Lug.Really("GetNext");
    public static final Nug ltemp = Lug.Really("temp");
    public static final Nug lUseVariation = Lug.really("UseVariation");
    public static final Nug lExternalInstruction = Lug.really("ExternalInstruction");
    public static final Nug lAddress = Lug.really("Address");
    public static final Nug llanguageID = Lug.really("languageID");

	/**
	 * Count of batched elements processed so far. makeLineBod raises it once per counted line, and
	 * processRepeatingElement adds the repeating count, so the batch loop can stop when the count
	 * equals the batch size.
	 */
	private int count = 0;
	/**
	 * Reset to false by setElement for every rule that buildBod processes.
	 */
	boolean isempty = false;
	/**
	 * Noun of the document being built. fetchPiInstruction uses it to name the outbound map as
	 * noun + "Outbound", and the cross-reference and SOR lookups pass it on.
	 */
	String noun;
	/**
	 * Number of distinct field values already emitted for the current rule. processElement raises
	 * it per value, and processField uses it to pick which field value fills an attribute.
	 */
	int attcount;
	boolean batchProcess = false;
	/**
	 * Set by processElement when field values were already translated as DataElement.
	 * processSpecial then skips processTranslation so the same value is not translated a second
	 * time.
	 */
	boolean setDataElement = false;
	/**
	 * Holds, as children, the xpaths of elements that count toward a batch. checkBodInfo and
	 * processRepeatingElement look them up by label.
	 */
	Nug batchInfo = null;
	/**
	 * Written only by run on a background thread, from the evaluator's next child of lMsg.
	 */
	Nug curResultSet = null;
    /**
     * Collects values computed for elements absent from the document, keyed by xpath label. The
     * constructor and init recreate it because release sets it to null.
     */
    Nug nonExistingElements = null;
	/**
	 * Message controller used for service calls. setMsgXCtrl creates it lazily; clear, release and
	 * makeBod release it.
	 */
	MsgXCtrl msgX = null;

	/**
	 * Repeating-element helper created by each makeBod or makeLineBod call. It shares the same
	 * inbound tree and is released at the end of that call.
	 */
	RepeatingElement re;
	ExpressionEvaluator eEval = null;
	LXGlobalElements gEl = null;
	/**
	 * Message whose children run() pulls through the evaluator; makeLineBod sets it.
	 */
	Nug lMsg = null;

	/**
	 * Xpath prefixes whose values must be emptied. setBodValue blanks a leaf whose xpath starts
	 * with any of them, using isEmptyPath.
	 */
	Vector emptyPath = null;
	/**
	 * Translator for LX-to-BOD values. setCrossReference and setBodTranslator create it only when
	 * absent, while getTranslation and makeSorSystem replace it with a new instance on every call.
	 */
	LXBODTranslation lxbodT = null;

	/**
	 * The instance factory that pools BodBuilder objects.
	 */
	private static InstFact instFact = new InstFact("com.branerix.xmg.runtime.BodBuilder");

	/**
	 * One-based occurrence number used by findNugInInbound and removeMe to choose among siblings
	 * with the same label. For example, 2 selects the second matching sibling, and 0 selects none
	 * because their counters start at 1.
	 */
	int chldSequence;
    /**
     * Root of the document under construction. setBodValue and insertParent attach elements here,
     * and makeLineBod swaps it for a fresh header clone before each line.
     */
    Nug inbound = null;

	/**
	 * expressionRule attribute of the rule being processed. setElement sets it for each cloned
	 * rule, and setBodValue, processDateTime and the simple-expression widgets read it.
	 */
	Nug expRule = null;
    /**
     * Security entry. init sets it to a clone of the caller's entry, and getUTCDate may replace it
     * with the one held by FactCrossReference.
     */
    Nug security = null;
	/**
	 * Bucket found by getBucket in the result set. It is passed to getNextChild to fetch the next
	 * line's data.
	 */
	Nug rsBucket = null;
	String fortress_id = null;

	/**
	 * Namespace definitions. getPrefix searches them to prefix element labels.
	 */
	Nug nspDefinition = null;

	/**
	 * Accumulates the values of elements flagged srid="true". setSrid writes the running text into
	 * the inbound SenderReference element.
	 */
	StringBuffer srid;

    private Nug msg = null;
    
    private String revisionid = null;
    protected String variationID = null;
	public static InstFact getInstFact() { return instFact; }

	/**
	 * release sets this container to null, and init recreates it only when it is null, so a newly
	 * constructed object needs its own copy here.
	 */
	public BodBuilder() {
		// Pooled objects can be re-used without notice!
		nonExistingElements = new Nug("", lNonExisting);
	}

	/**
	 * Takes an instance from the shared pool. The caller must call init, makeBod or makeLineBod
	 * before use, because pooled objects keep no valid state.
	 */
	public static BodBuilder getInst() {
		return ((com.branerix.xmg.runtime.BodBuilder)instFact.getInst());
	}

	/**
	 * Empties each buffer and cached tree before dropping the reference, and releases msgX. The
	 * object is added back to the pool as the last step, so the pool never holds an instance that
	 * still carries a previous document's state.
	 */
	public void release() {
		// clean it out, but save it...
		expRule = null;
		chldSequence = 0;
		if( emptyPath != null )
          emptyPath.removeAllElements();
		emptyPath = null;

		if( srid != null )
		  srid.delete(0, srid.length() );
		srid = null;

		noun = null;
		attcount = 0;
		fortress_id = null;
		batchProcess = false;
		lxbodT = null;
		batchInfo = null;
		nspDefinition = null;
		variationID = null;
		revisionid = null;

		if( curResultSet != null )
		  curResultSet.delAll();
		if( inbound != null )
		{
          inbound.delAll();
		  inbound = null;
		}
		if( nonExistingElements != null )
		  nonExistingElements.delAll();
		nonExistingElements = null;

		curResultSet = null;

		if( msgX != null )
		{
		  msgX.release();
		  msgX = null;
		}
		re = null;

		instFact.addObjList(this);
	}
    
	/**
	 * Container of values for elements missing from the document. processSpecial passes it to the
	 * repeating-element helper.
	 */
	public Nug getNonExisting() 
	{ return nonExistingElements; }
	
	/**
	 * Forwards to insertNonExistingElement, whose parameters take the evaluator second and the
	 * result set before the inbound tree.
	 */
	public void updateNonExisting(Nug wrkelement, Nug rs, Nug inbound, 
			                      ExpressionEvaluator ee)
	{ insertNonExistingElement( wrkelement, ee, rs, inbound); }

	/**
	 * The security argument is cloned before use, so a null sec throws here. setSecurity runs
	 * before setMsgXCtrl and setCrossReference because both build their helpers from the security
	 * field.
	 */
	public void init(Nug bod, String noun, Nug nsp, SOAPIHandler sh, Nug sec) {
	    Nug security = (Nug)sec.clone();
	    setSecurity(security);

	    if( nonExistingElements == null ) nonExistingElements = new Nug("", lNonExisting);
		
	    if( msgX == null ) setMsgXCtrl();
		setNoun(noun);
	    setNamespace(nsp);
		setInbound(bod);
		// Each document gets a fresh, empty list of empty-path prefixes.
		emptyPath = new Vector();
		gEl = LXGlobalElements.getInstance();
		// The expression rule is cleared so the first rule does not inherit one from a previous
		// document. setElement sets it again for each rule.
		expRule = null;

		setAttCount(0);
		setCrossReference();
		srid = new StringBuffer();
	}

	public void setAttCount(int i) { attcount = i; }
	public int getAttCount() { return attcount; }
	/**
	 * Starts the occurrence counter from the result set's integer value; a null result set gives
	 * 0.
	 */
	public void setChldSequence(Nug resultSet) {
		if( resultSet != null )
			chldSequence = resultSet.eI();
		else
			chldSequence = 0;
	}

	public int getChldSequence() {return chldSequence; }
	public void setBatchProcess(boolean isbatch) {batchProcess = isbatch; }
	public boolean getIsBatchProcess() { return batchProcess; }

	/**
	 * Leaves fortress_id unchanged when the security entry or its LXComponentLID child is missing.
	 */
	public void setFortressId(Nug sec)
	{ if( sec != null && sec.getL(lFortressId) != null)
	    fortress_id = sec.getL(lFortressId).eS();
	}

	public String getFortressId() { return fortress_id; }
	public void setCurResultSet(Nug res) { }
	public Nug getCurResultSet() { return curResultSet; }

	public void setNoun(String n) { noun = n; }
	public void setNamespace(Nug namespace) { nspDefinition = namespace; }
	public void setInbound(Nug bod) { inbound = bod; }
	/**
	 * inbound must already be set by init or setInbound, or this throws.
	 */
	public void insertInbound(Nug n) { inbound.insTail(n); }
	public Nug getInbound() { return inbound; }

	// These are for batch processing, if needed...
	public void setBatchInfo(Nug binfo)
	    { batchInfo = binfo; }
	public Nug getBatchInfo()
	    { return batchInfo; }
	// Build the document from 'elements' and return it.
    public Nug makeBod(Nug bod, Nug resultSet, Nug elements, String noun, Nug nsp,
			                       Nug tempBpcsDoc, Nug msg, ExpressionEvaluator ee, Nug header, Nug security)
    {
    	// Builds one document. It reinitialises state on bod, prepares a RepeatingElement over the
    	// same tree, runs every rule through buildBod, then appends the namespace and stamps the
    	// creation time. Because setBodValue edits the inbound tree in place, the value returned
    	// is the tree that init set from bod.
    	init(bod, noun, nsp, ee.getSoapi(), security);
    	setChldSequence(resultSet);
    	setFortressId(security);
	    setMsg(msg);
	    re = new RepeatingElement();
	    setRepeating(re, bod, noun, nsp, ee.getSoapi(), security);
        // One service timestamp feeds the variation id of both builders and, further down, the
        // creation date. setTSVariationId reads the string's length, so the date service must
        // return a value here.
        String s = getUTCDate(ee);
        setTSVariationId(s);
        re.setTSVariationId(s);
    	buildBod(elements, ee, resultSet);
    	// The repeating helper is released before clear. clear then drops msgX, emptyPath and the
    	// per-document settings, but keeps inbound for the steps below.
    	re.release();
    	clear();
    	Log.addLog(327, "SQL", resultSet, null, "BodBuider:crtBod:ResultSet");
    	// The namespace definitions are appended to the caller's tree after every rule has run, so
    	// no rule sees them as content.
    	bod.insTail(nsp);

    	// Set the creation time...
        NugCur nc = NugCur.getInst(getInbound());
    	Nug cdt = nc.getL(lLXCreationDateTime );

    	// A creation time already in the document is overwritten rather than duplicated.
    	if( cdt == null )
    		nc.insTail( new Nug(s, lLXCreationDateTime) );
    	else
    		cdt.aS(s);
    	nc.release();

    	bod = getInbound();
    	if( msgX != null )
    	{ msgX.release(); }

    	return bod;
    }
    
    public void setMsg(Nug m)
    {   msg = m; }
    
    /**
     * Keeps only the digit characters of s. For example, "12-34T56:78Z" becomes "12345678", which
     * is stored as the variation id.
     */
    public void setTSVariationId(String s) {
    	StringBuffer buf = new StringBuffer();
    	for( int i = 0; i < s.length(); i++)
    	{
    		if( Character.isDigit(s.charAt(i)) )
    			buf.append(s.charAt(i));
    	}
    	
    	setVariationId(buf.toString());
    }
    
    /**
     * Returns the same field as getVariationId.
     */
    public String gerVariationId()
    { return variationID; }
    
    /**
     * Formats the local clock as yyyy-MM-dd'T'HH:mm and splits it at the T into date and time
     * parts. These go into a request built by LxLocalDataArea and sent through a BpcsDoc. When the
     * reply's error code is 0, the result is the service's formatted date and time joined as date
     * + "T" + time + "Z"; otherwise it is null.
     */
    public String getUTCDate( ExpressionEvaluator ee )
    {
    	Date d = new Date();
    	SimpleDateFormat sdf = new SimpleDateFormat();
    	sdf.applyPattern("yyyy-MM-dd'T'HH:mm");
    	String s = sdf.format(d);
    	// The fixed pattern always contains the literal T, so both substrings are defined. For
    	// example, "…T08:05" yields a time part of "08:05".
    	String currentDate = s.substring(0, s.indexOf("T"));
    	String currentTime = s.substring(s.indexOf("T")+1);
    	String ds = null;

    	Nug buffy = LxLocalDataArea.makeSys913Add(currentDate, currentTime);
    	// The security entry is refreshed from FactCrossReference before the request is sent, when
    	// both it and msgX exist.
    	if( msgX != null && FactCrossReference.getSecurity() != null)
    	{
    		security = FactCrossReference.getSecurity();
    		msgX.setSecStuff(security);
    	}
    	if( buffy != null )
    	{
      	  BpcsDoc bd = new BpcsDoc();
      	  bd.setMsgXCtrl(msgX);
      	  bd.sendBpcs(buffy);
      	  int err = LxLocalDataArea.getErrorCode(buffy);

      	  if( err == 0 )
      		  ds = LxLocalDataArea.getFormattedDate(buffy)+"T"+LxLocalDataArea.getFormattedTime(buffy)+"Z";
      	  bd = null;
      	  buffy = null;
      }
     return ds;
    }

	/**
	 * Alter the document as specified by 'batchNames', required for line level processing.
	 */
    public Nug makeLineBod(Nug instance, Nug resultSet, Nug elements, String noun,
			                         Nug nsp, Nug msg, ExpressionEvaluator ee, Nug header, Nug sec,
			                         BatchEntry be)
    {
    	// Strip off the lines into multiple documents.
        // Each line must have the required header information.
        // Make as many documents as possible to make the batchSize.
    	// N.B. 'x' is used as a real bod.
    	// N.B. 'instance' has to loose the actual <line> elements, but the containers must
    	//    stay!

    	final Nug lFromSqlDef = Lug.Really("FromSqlDef");
    	// Splits line-level data into separate envelopes. When the result set has a FromSqlDef
    	// child and header holds the line element, setLines moves those lines into myLines and
    	// rebuilds instance without them. Each result-set child is then built by buildBod into a
    	// fresh clone of the saved header. Line elements built that way go to myLines, and other
    	// top-level elements replace their counterparts in saveme. The batch entry stops the loop
    	// once the count reaches the batch size.
    	Nug security = (Nug)sec.clone();
    	Nug fromsqlDef = resultSet.getL(lFromSqlDef);
        Nug myLines = new Nug( "", ExpressionEvaluator.lEnvelope );

        // Label of the child element, taken from the rule list's name attribute. Built elements
        // with this label are treated as line elements.
        Nug childE = Lug.really( elements.getIA(lname).eS() );
        Nug x = null, firstc = elements.getHead().getIA(lxpath);
        String xp = firstc.eS();
        Nug elname = Lug.Really( elements.getIA(lname).eS());
        // When the first rule's xpath is dotted, its first segment names the line element. For
        // example, "Line.Item.Qty" gives "Line".
        if( xp.indexOf('.') != -1 ) elname = Lug.Really( xp.substring(0, xp.indexOf('.')) );
        
        if( fromsqlDef != null && header.getL(elname) != null ) // Must have a set of lines!
        {
        	// We can ASSUME that the instance value has at least one instance of the lines!!
        	// So... Strip off the lines, put in 'myLines', remove from 'instance' clone the structure into
        	// 'instance'.
        	instance = setLines(myLines, instance, elname, header);
        }

		init(instance, noun, nsp, ee.getSoapi(), security);
		setExpressionEvaluator(ee);
    	setChldSequence(resultSet);
    	setFortressId(security);
        lMsg = msg;
        re = new RepeatingElement();
        setRepeating(re, instance, noun, nsp, ee.getSoapi(), security);
        int cnt = 0, chld = 0;
        setCount(0);
        int batchsize = 0;
        setBatchProcess(false);
        Nug batchNames = null;
        int batchSeq = 0;
        int numPer = 0;
        
        // Batch mode is switched on only when a batch entry with a positive batch size is given.
        // Its lines-per-batch value, element names and sequence come from the same entry.
        if( be != null && be.getBatchSize() > 0 )
        {
      	  batchsize = be.getBatchSize();
      	  numPer = be.getNumLinesPerBatch();
      	  batchNames = be.getElementNames();
      	  setBatchProcess(true);
      	  batchSeq = be.getBatchSequence();
        }

        Nug saveme = null;
        // A clone of header collects the latest top-level elements. Every line is built into a
        // clone of it, so each line starts from the same header content.
        saveme = (Nug)header.clone();
        Nug xx = null;
        int index = 1;

        // The running index continues across batches. For example, batch sequence 3 with batch
        // size 10 gives 3*10-10+1 = 21, so the third batch numbers its lines from 21.
        if( batchSeq > 1 )
	        index = batchSeq * batchsize - batchsize + 1;
        rsBucket = getBucket(resultSet);

        // Each pass consumes one child of the result set, tags it with Index and sequence, builds
        // it, moves the output, and fetches the next child.
        while( resultSet != null && resultSet.getHead() != null ) // list of childrens
        {
          resultSet.setIA(new Nug(index++, lIndex) ); // Keep track of the instance!

          // A line counts toward the batch only when the batch names list the line element.
          boolean countme = batchNames != null && batchNames.getL(elname) != null;
          if( countme  ) cnt++;
          // chld is reset to zero at the end of every pass, so each line is built with sequence 1.
          // findNugInInbound therefore picks the first matching element in the fresh header clone.
          chld++; // Line numbers from 1.
          resultSet.setIA(new Nug(chld, lsequence));
          setChildSequence(chld); // Because we set it to 0 after the dlete inbound.

          buildBod(elements, ee, resultSet); // 'resultSet' must be the children!
		  // Move the structure to the clone.
		  Nug y = null;
		  NugCur c = NugCur.getInst(getInbound());
		  while( (y = c.getNext()) != null )
		  {
			// Elements that are neither the child label, the line label nor the first rule's full
			// xpath are header elements. They replace the same-labelled entry in saveme, and only
			// when one already exists there.
			if( y.eLabel() != childE  && y.eLabel() != elname && !xp.equalsIgnoreCase(y.eSLabel()))
			{
				if( saveme.getL(y.eLabel()) != null )
				{
				  saveme.delL(y.eLabel());
				  saveme.replL(y);
				}
			}
			else
			  myLines.insTail(y);
		  }
		  
		  // The built tree is dropped and a new clone of saveme is installed in both this builder
		  // and the repeating helper. The next line is then built against the updated header
		  // without the previous line's output.
		  c.clear();
		  chld = 0; // Always start at zero!
		  setInbound(null);
		  re.setInbound(null);
		  if( x != null ) { x.delAll(); x = null; }
		  x = (Nug)saveme.clone();
		  setInbound(x);
		  re.setInbound(x);
		  c.release();
		  if( countme ) incrementCount();

		  // Reaching the batch size ends the loop by clearing resultSet. Otherwise the evaluator
		  // supplies the next child from the message and bucket.
		  if( getIsBatchProcess() && getCount() == batchsize)
		  {
		    resultSet = null;
		  }
		  else if( msg != null )
			resultSet = ee.getNextChild(msg, rsBucket);
        }

        setInbound(null);
        re.setInbound(null);
        if( x != null ) x.delAll();
        x = null;
        // Put the saved element(s) back in front of the lines.

        NugCur nc = NugCur.getInst(saveme);
        while( (x = nc.getTail()) != null )
        {
          myLines.insHead(x); // They get brought back in the correct order.
          nc.del();
          nc.clear();
        }
        nc.release();

        // The batch entry records the line count and moves to the next batch only when lines were
        // actually counted.
        if( batchsize != 0 && batchProcess == true && cnt > 0 )
        {
          be.setNumLinesPerBatch(cnt);
          be.setBatchCount( be.getBatchCount() + 1 );
        }

		// The envelope of header and lines is returned only when the message has no
		// CurrentSequence child. Otherwise the method returns the instance as prepared above.
		if( msg.getL(ExpressionEvaluator.lCurrentSequence) == null )
		{
			instance = myLines;
			if( nsp != null && instance.getL(ExpressionEvaluator.lNamespaceDefinition) == null )
			  instance.insTail(nsp );

			if( batchProcess == true )
			{
			  instance.insTail( new Nug(cnt, ExpressionEvaluator.lnumberOfLinesPerBatch) );
			  instance.insTail( new Nug( be.getBatchCount()+1, ExpressionEvaluator.lBatchCount) );
			}
		}

        saveme.delAll();
        saveme = null;
        re.release();
        x = null;
        myLines = null;
		return instance;
    }
    
    /**
     * Separate the lines into their own envelope and the environment from the document.
     */
    public Nug setLines( Nug mylines, Nug inst, Nug el, Nug header)
    {
    	// Builds env, a childless copy of inst holding every child except those labelled el (see
    	// setEnv). It then moves each el child of header into mylines, deleting it from header.
    	// The caller must use the returned env; assigning inst inside the method has no effect
    	// outside it.
    	Nug env = inst.cloneNoKids();
    	env = setEnv(inst, env, el); // Detach 'el'!
    	NugCur nc = NugCur.getInst(header);
    	Nug nxt;

    	// Grab each el and extract from 'header'!
    	while( (nxt = nc.getNext()) != null ) 
    	{
    	  // Labels are compared by reference, as throughout this class, so el must be one of the
    	  // label objects produced by Lug.
    	  if( nxt.eLabel() == el )
    	  { 
    	    mylines.insTail(nxt);
    	    nc.del(); 
    	    nc.clear();
    	  }
    	}
    	inst = env;

    	nc.release();
    	return env;
    }
    
    /**
     * Build the local envlope
     */
    public Nug setEnv(Nug inst, Nug env, Nug el)
    {
        // Appends to env each child of inst whose label is not el, leaving the line elements out.
        NugCur nc = NugCur.getInst(inst);
        Nug nxt = null;

        while( (nxt =nc.getNext()) != null )
        {
        	if( nxt.eLabel() != el )
        	   env.insTail(nxt);
        }
        
        nc.release();
        return env;
    }

	/**
	 * Build the definitions specified by 'elements'.
	 */
	public void buildBod( Nug elements, ExpressionEvaluator ee, Nug resultSet)
	{
		// Each rule is cloned before processing, because setElement and the handlers annotate and
		// change the rule they are given. The clone is emptied afterwards, so the caller's
		// elements list stays as it was for the next line or document.
		NugCur nc = NugCur.getInst(elements);
		Nug nxt=null, nxtC = null;
		nc.clear();
		while((nxt = nc.getNext()) != null )
		{
			nxtC = (Nug)nxt.clone();
			setElement(nxtC);
			processElement( nxtC, ee, resultSet);
			nxtC.delAll();
			nxtC = null;
		}
		nc.release();
	}

	/**
	 * Find the "getnext" bucket among the children of 'resultSet'.
	 */
	public Nug getBucket(Nug resultSet)
	{
		// Scans the result-set children for one whose first attribute entry is labelled getnext,
		// compared case-insensitively. It returns that entry, which the batch loop and run pass to
		// getNextChild. A null result set is returned as it is.
		if( resultSet != null )
		{
			NugCur nc = NugCur.getInst(resultSet);
			Nug n = null;
			boolean found = false;
			Nug gn = null;

			while( !found && ((n = nc.getNext()) != null ))
			{
				 gn = n.getInstaTellMe();
				 if( gn != null && gn.getHead() != null && gn.getHead().eSLabel().equalsIgnoreCase("getnext"))
				 {
					 gn = gn.getHead();
					 found = true;
				 }
			}
			nc.release();
			return gn;
		}
		return resultSet;
	}
	
	/**
	 * The count of batched elements that are processed.
	 */
	public void setCount(int cnt) { count = cnt; }
	/**
	 * Called by makeLineBod once per counted line.
	 */
	public void incrementCount() { count++; }
	public int getCount() { return count; }
	
	public void setChildSequence(int i)
	{ chldSequence = i; }
	
	public void setSecurity(Nug sec)
	  { security = sec; }
/**
 * @see Runnable <BR>
 */

    public void clear()
    {
        // Resets the per-rule and per-document settings and releases msgX. Unlike release, it
        // keeps inbound, security and batch settings and does not return the object to the pool,
        // so makeBod can still read the built tree.
        if(emptyPath != null)
            emptyPath.clear();
        emptyPath= null;
        expRule = null;
        nspDefinition      = null;
        chldSequence   = 0;
        attcount = 0;
        emptyPath = null;
        lxbodT = null;
        srid = null;
        fortress_id = null;
        isempty = false;
        noun = null;
        attcount = 0;
		if(msgX != null)
		{
			msgX.release();
			msgX = null;
		}
    }

	public void  setElement(Nug cEl)
	{
		setExpressionRule(cEl);
		setIsEmpty(false);
	}

	public void setBodTranslator(LXBODTranslation  bodT)
	{
		lxbodT = bodT;
	}


    public void setExpressionRule(Nug cEl)
    {
        expRule = cEl.getIA(lexpressionRule);
    }

    public Nug getExpressionRule()
    {
        return expRule;
    }

	public void setIsEmpty(boolean empty)
	{
		isempty = empty;
	}

	public boolean getIsEmpty()
	{
		return isempty;
	}




    /**
     * getBatchInfo must be non-null whenever batch processing is on, because the rule's xpath is
     * looked up among its children.
     */
    public void checkBodInfo(Nug element)
    {
    //This method only verifies whether the element being processed is for a group or noun.
    //If it is a group noun, then the element should be marked as batchElement. 
       if (getIsBatchProcess()) 
       {
          String xp = element.getIA(lxpath).eS();
          Nug lxp = Lug.really(xp);
          if(getBatchInfo().getL(lxp) != null)          
          {
           // only need to know if it's there!
              element.setIA(new Nug( true, lbatchElement));
          }
       }
    }


    /**
     * Returns the rule's value attribute. For type "constant blank" the value is forced to the
     * empty string, and one is created when the attribute is missing. Without that type and
     * without the attribute, the result is null.
     */
    public Nug setValue(Nug cel)
    {
        Nug value = cel.getIA(lvalue);
        Nug type = cel.getIA(ltype);
		if(type != null && type.eS().equalsIgnoreCase("constant blank"))
		{
			if(value == null)
					value = new Nug("", lvalue);
			else
				  value.aS("");
		}
       
        return value;
    }




    /**
     * Produces output for one rule. With a field attribute, every distinct value found in the
     * result set is emitted through setBodValue, and attcount tracks how many have been done.
     * Without one, setBodValue runs once with no field value so that defaults and special handlers
     * supply the content. A WorkElement of type OUTBOUND replaces this with a copy through isCopy.
     */
    public void processElement(Nug currentElement, ExpressionEvaluator ee, Nug resultSet)
    {
        Nug fld = currentElement.getIA(lfield);
		
        Nug name = currentElement.getIA(lname);

        Nug tr = currentElement.getIA(ltranslation);
        setDataElement = false;
		
        Nug value = setValue(currentElement);
		
		if(fld != null)
		{	
		   Nug temp = null;
      
		   // Field values come from getFieldValues. When nothing is found under the field name,
		   // the rule's name attribute is tried as an alias column.
		   Nug fv = getFieldValues(fld, resultSet); //looks in dx for the value referenced in the field element
          
		   setAttCount(0);
           
           int k=0;
    	   NugCur evC =NugCur.getInst(fv);

           // The probing getNext advances the cursor, so clear rewinds it before the real loop.
           if(evC.getNext() == null){
              fv = getFieldValues(name, resultSet);   //if nothing is found...check for a alias field name
              evC.setColl(fv);
           }
           evC.clear();

		   Nug nval;

           while((nval= evC.getNext())!= null)
           {       
                // With translation "DataElement", each value is translated before output, and the
                // flag makes processSpecial skip its own translation step.
                if(tr != null && tr.eS().equalsIgnoreCase("DataElement"))
                {
                     nval.aS(fetchAttValue(nval.eS(), "DataElement", currentElement, currentElement));
                     setDataElement = true;
                }
                // A value is skipped when its label or its text equals the last emitted value,
                // compared case-insensitively. For example, after QTY:"10", both QTY:"20" (same
                // label) and PRICE:"10" (same text) are skipped.
                if(temp == null || !((temp.eLabel().eS().equalsIgnoreCase(nval.eLabel().eS())) ||
                        temp.eS().equalsIgnoreCase(nval.eS())))
                {    
                   temp = nval;
                   if(!isCopy(currentElement))
                      setBodValue(nval, currentElement, value, ee, resultSet);
                   k++;
                   setAttCount(k);
                }
            }
            evC.release();
        }
		else
        {
             setAttCount(0);
			 if(!isCopy(currentElement))
             {
				setBodValue(null, currentElement, value, ee, resultSet);
             }
		}
   		 Log.addLog(327 ,"CurrentElementInformation", currentElement, value, "BodBuider:processElement");
    }

  


	/**
	 * Copy mode applies only when the rule has a WorkElement whose type attribute is exactly
	 * "OUTBOUND"; this comparison is case-sensitive. copyMe then moves existing elements, and the
	 * caller skips normal value building.
	 */
	public boolean isCopy(Nug currentElement)
	{
		boolean copied = false;
        Nug we = currentElement.getL(lWorkElement);
		if(we != null)
		{
			if(we.getIA(ltype) != null && we.getIA(ltype).eS().equals("OUTBOUND"))
			{
				copied = true;
				copyMe(currentElement, we);
			}
		}
		return copied;
	}


	/**
	 * Walks the inbound tree along the source path (the work element's value) and the target path
	 * (its xpath), stopping short of each last segment. Missing target segments are created. Every
	 * child of the source node labelled with the source's last segment is then moved under the
	 * target node, but only when the target has no such child yet.
	 */
	public void copyMe(Nug currentElement, Nug wrkEl)
	{
		Nug p = getInbound();   
        Nug pT = getInbound();
		Nug fromN = wrkEl.getIA(lvalue);
		Nug toN = wrkEl.getIA(lxpath);
		String fromP = fromN.eS();
		String toP =  toN.eS();
		StringTokenizer st = new StringTokenizer(fromP, ".");
		String tok = null;
		// Last segments of both paths. For example, "Order.Line.Qty" yields "Qty", which is the
		// label of the elements that get moved.
		String fromE = fromP.substring(fromP.lastIndexOf('.')+1).trim();
		Nug FromN = Lug.really(fromE);
		String toE = toP.substring(toP.lastIndexOf('.')+1).trim();
		while(st.hasMoreElements())
		{
			tok = st.nextToken();
			Nug ltok = Lug.Really(tok);
			// Source segments that are missing are skipped rather than created, so p stops at the
			// deepest existing node along the path.
			if(p.getL(ltok) != null && p.getL(ltok).eSLabel().equals(fromE)== false)
				p = p.getL(ltok);
		}
		st = new StringTokenizer(toP, ".");
		while(st.hasMoreElements())
		 {
        	tok = st.nextToken();
			Nug ltok = Lug.really(tok);
			if(pT.getL(ltok) != null && tok.equals(toE) == false)
				pT = pT.getL(ltok);
			else if(pT.getL(ltok) == null && !tok.equals(toE))
			{
				// Missing intermediate target segments are created with empty text, and the walk
				// continues from the new node.
				pT = pT.insTail((new Nug("", ltok)));
			}
		}
		if(pT.getL(FromN) == null)
		{
			NugCur nc = NugCur.getInst(p);
			Nug nxt = null;
			while((nxt = nc.getNext()) != null)
			{
				if(nxt.eLabel() == FromN)
				{
					pT.insTail(nxt);
				}
			}
			nc.release();
		}

	}
	

    /**
     * Walks the rule's dotted xpath one segment at a time. Non-leaf segments find or create the
     * parent chain through haveParentNode. The segment equal to the rule's name becomes the
     * element: setElValue gives it its value, expression rules, srid and revision handling run,
     * and the result is attached under the parent, at the document root, or split into repeating
     * children. The attribute list collects the attribute filters of "@" segments so that parent
     * lookups match on them.
     */
    public void setBodValue(Nug nval, Nug currentElement, Nug value, ExpressionEvaluator ee, Nug resultSet)
    {
        Nug n = null;
        Nug attList = new Nug("", lAttList);
        String elName = "";
        Nug parent = null;

        Nug name = currentElement.getIA(lname);
        Nug xpath = currentElement.getIA(lxpath);
        Nug defaultValue = currentElement.getIA(ldefaultValue);
	    int j = -1;

        // For example, "Order.Header.Id" yields Order and Header as parents and Id as the element,
        // when Id is the rule's name.
        StringTokenizer st = new StringTokenizer(xpath.eS(), ".");

	    int l=0;
        boolean isBodid = false;
		while(st.hasMoreElements())
		{
		        l++;
                elName = (st.nextToken()).trim();
				// A BODIDIdentifier segment anywhere in the path stops parent creation and
				// insertion for this rule. The value is still computed, so its srid and variation
				// side effects still happen.
				if(elName.equalsIgnoreCase("BODIDIdentifier"))
                   isBodid = true;
				j = elName.indexOf('@');
                
				// An "@" segment such as Party@type="Ship" has its attributes parsed into attList
				// and set on the new node. The segment name is cut back to Party before the leaf
				// comparison.
				if(j >=0)
				{
					n = Lug.Really(elName.substring(0,j));
					n = new Nug("", n);
                    addAttributesToList(n , elName, attList, nval, st.hasMoreElements(), currentElement, value, ee, resultSet);
					elName = elName.substring(0,j);
				}
				else
				{
                    n = Lug.really(elName);
					n = new Nug("", n);
				}
				
				// The leaf is the segment whose text equals the rule's name attribute, compared
				// case-insensitively and with the name trimmed.
				if(elName.equalsIgnoreCase(name.eS().trim()))
				{
				    boolean special = hasSpecial(currentElement);
				    n = setElValue(n, nval, currentElement, special, defaultValue, value, parent, ee, resultSet);

					// A leaf under one of the emptied xpath prefixes keeps its node but loses its
					// text.
					if(emptyPath != null && !emptyPath.isEmpty() && (isEmptyPath(currentElement)))
					{
							n.aS("");										
					}

                    //check for rules  
              
                    Nug expRule = getExpressionRule();
            
                    currentElement.getIA(lxpath);
                    Nug pf = n.getL(lpass);               
                    boolean noout = false;
    
                    // noout suppresses output when a pass marker is false under the
                    // AddElementIfTrue rule.
                    if(pf != null && !pf.eBoo() && expRule != null && expRule.eS().equalsIgnoreCase("AddElementIfTrue"))
                         noout = true;
                   
                     
                    //if rule fails AND expRule is "AddElementIfTrue"
                    //set the value to blank so as to
                    //remove the element in the resulting document
                    if(!(expRule == null) && !(expRule.getL(lrule) == null) && expRule.getL(lrule).eS().equalsIgnoreCase("fail") && expRule.eS().equalsIgnoreCase("AddElementIfTrue"))
                    {	
                         n.aS("");
                         Lug.buzz("BODBUILDER:"+currentElement.getL(lxpath).eS());
                    }  

				    // For srid rules, the value is appended to the sender reference, and the
				    // node's first child is removed. When the node carries a variationID
				    // attribute, a new variation id is generated: the result set's UseVariation
				    // value chooses the kind, with "datetime" as default. The id is written back
				    // to the attribute, and the sender reference is refreshed.
				    if (currentElement.getIA(lsrid) != null && currentElement.getIA(lsrid).eS().equalsIgnoreCase("true"))
				    {
    					setSrid(currentElement, n);
	    				Nug varid = n.getIA(lvariationID);
		    			if(n.getHead() != null)
			    			n.delHead();
				        if (varid != null)
				        {
                             String vtype = "datetime";
				             if(resultSet.getL(lUseVariation) != null)
                               vtype = resultSet.getL(lUseVariation).eS();
                             String variationid = updateXID(n, security, noun, vtype);
					         varid.aS(variationid);
					         n.setIA(varid);
					         setVariationId(String.valueOf(variationid));
				         }
                     	 updateInbound(n, lSenderReference);
				    }

	        		// With translation "revisionid", the node's text is stored as the revision id.
	        		if (currentElement.getIA(ltranslation) != null && currentElement.getIA(ltranslation).eS().equalsIgnoreCase("revisionid"))
			        	setRevisionId(n);

				    String s = currentElement.getIA(lxpath).eS();
                    
                    // Under addElementIfTrue, a node that passed is still suppressed by validate
                    // when all of its leaves are blank.
                    if((!noout) && (expRule != null) && expRule.eS().equalsIgnoreCase("addElementIfTrue") && 
                        (n.eS().equalsIgnoreCase("REMOVE_ELEMENT")==false))
                       {
                          if(n.getL(lpass) != null)
                          {
                             n.delL(lpass);

                           }
                          noout = validate(n);
                       }
					
                    //an element valued REMOVE_ELEMENT has its parent path removed
					if(n.eS().equalsIgnoreCase("REMOVE_ELEMENT"))
					{
                         if(s.indexOf(".")== -1)
                         {
                              removeParent(currentElement, parent, attList, s.substring(0));
                         }
                         else
						 {
							 removeParent(currentElement, parent, attList, s.substring(0, s.lastIndexOf('.')));
						 }

						  
					}
                    
                    // Normal insertion needs a parent. The REPEATING_ELEMENT and REMOVE_ELEMENT
                    // markers are never attached as elements.
                    if (!(noout) && n != null && parent != null && (isBodid == false))
					{	
                        if(!(n.eS().equalsIgnoreCase("REPEATING_ELEMENT")) && !(n.eS().equalsIgnoreCase("REMOVE_ELEMENT")))
						{
							// A repeating node is a holder: each of its children is cleaned and
							// attached on its own. When the parent is the envelope, the inbound
							// Envelope is replaced instead.
							if(n.getIA(lRepeatingElement) != null)
							{
								//handle multiple addresses
								n = mlsSupportForAddress(n, currentElement, parent);
								NugCur nc = NugCur.getInst(n);
								Nug nn = null;
								while((nn = nc.getNext()) != null)
								{
									nn = removeExtras(nn);
									if(parent.eSLabel().equalsIgnoreCase("envelope"))
									{
										inbound.delL(lEnvelope);
										inbound.insTail(nn);
									}
									else
										parent.insTail(nn);
								}
								nc.release();
							}
							else
							{
								// Single elements get their namespace prefix and lose marker
								// children. Address groups are merged by mlsSupportForAddress
								// before insertion.
								setNodeWithPrefix(n);
								n = removeExtras(n);
                    			Nug chd = n;
								if(chd!= null)
								{
									n = mlsSupportForAddress(n, currentElement, parent);
								}
							parent.insTail(n);
							}
						}

					}
					else if(n.getIA(lRepeatingElement) != null && parent == null)
					{   
						NugCur nc = NugCur.getInst(n);
						Nug nn = null;
						while((nn = nc.getNext()) != null)
						{
							nn = removeExtras(nn);
							inbound.insTail(nn);
						}
						nc.release();
					}
                    else if ((!(isBodid == true)))
                    {

                                
                       // Top-level leaves with no parent segment go straight under the inbound
                       // root through insertParent.
                       if(n != null && (noout == false) && !(n.eS().equalsIgnoreCase("REPEATING_ELEMENT")) && !(n.eS().equalsIgnoreCase("REMOVE_ELEMENT")))
                       {
                           n = removeExtras(n);  
                           insertParent(n);
                       }
                    }
				}
				else
				{
					// A non-leaf segment is matched first from the inbound root, and afterwards
					// inside the parent found so far. haveParentNode returns the node that the
					// next segment continues from.
					if(isBodid == false)
					{
						if(parent == null)
						   parent = haveParentNode(n, attList, getInbound(), parent);
						else
						   parent = haveParentNode(n, attList, parent, parent);
					}
				}
		}
       
        // attList is local to one rule and is emptied here so its entries do not outlive the call.
        attList.delAll();
		attList = null;
    }

	/**
	 * When a node holds more than one Address, makeMyAddress merges them into one. Otherwise
	 * getCommunicationAddCnt reorders the Address lines inside each child that holds them.
	 */
	public Nug mlsSupportForAddress(Nug n, Nug element, Nug parent)
	{
		int numAddresses = getAddressCount(n);
		if(numAddresses > 1)
			return makeMyAddress(numAddresses, n, parent);
		return getCommunicationAddCnt(n, element);
	}

	/**
	 * Splits the lines of each Address child of nxtAd into three groups: language lines (with
	 * languageID and no sequence), sequenced lines, and others. It builds one Address from
	 * language lines, then sequenced lines in order 1 to 6, then the rest, and updateMyMsg
	 * installs it. Sequenced lines numbered outside 1 to 6 are not copied into the rebuilt
	 * Address. For example, sequences 3, 1, 2 come out as 1, 2, 3.
	 */
	public Nug replaceMyAddress(Nug nxtAd, Nug element)
	{
		Nug parentN = new Nug("", Lug.Really(element.eSLabel()));
		Nug newAddress = new Nug("", lAddress);
		Nug aN = new Nug("", lAddress);
		Nug aS = new Nug("", lAddress);
		Nug aO = new Nug("", lAddress);
		NugCur nca = NugCur.getInst(nxtAd);
		Nug nA = null;
		int adcnt = 0;

		while((nA = nca.getNext()) != null)
		{
			if(nA.eLabel() == lAddress)
			{
				NugCur ncoa = NugCur.getInst(nA);
				Nug nai = null;
				adcnt++;
				while((nai = ncoa.getNext()) != null)
				{
				     Nug seq = nai.getIA(lsequence);
					 Nug lang = nai.getIA(llanguageID);
					 if(seq != null)
						 aS.insTail(nai);
					 else if(lang != null)
						 aN.insTail(nai);
					 else
						 aO.insTail(nai);
				}
				ncoa.release();
			}
			
		}
		if(adcnt > 0)
		{
			nca.clear();
			nca.setColl(aN);
			while((nA = nca.getNext()) != null)
				newAddress.insTail(nA);
			for(int i=1; i <7; i++)
			{
				nca.clear();
				nca.setColl(aS);
				while((nA = nca.getNext()) != null)
				{
					Nug seq = nA.getIA(lsequence);
					if(seq != null)
					{
						if(seq.eI() == i)
						{
							newAddress.insTail(nA);
						}
					}
				}
			}
			nca.clear();
			nca.setColl(aO);
			while((nA = nca.getNext()) != null)
				newAddress.insTail(nA);
			nxtAd = updateMyMsg(nxtAd, newAddress);			
		}
		nca.release();
		return nxtAd;
	}


	/**
	 * Same regrouping as replaceMyAddress, one level deeper. It reads the Address children found
	 * inside each child of nxtAd that itself holds an Address, such as a Communication entry.
	 */
	public Nug replaceCommAddress(Nug nxtAd, Nug element)
	{
		Nug newAddress = new Nug("", lAddress);
		Nug aN = new Nug("", lAddress);
		Nug aS = new Nug("", lAddress);
		Nug aO = new Nug("", lAddress);
		NugCur nca = NugCur.getInst(nxtAd);
		Nug nA = null;
		int adcnt = 0;

		while((nA = nca.getNext()) != null)
		{
			if(nA.getL(lAddress) != null)
			{
				NugCur ncoa = NugCur.getInst(nA);
				Nug nai = null;
				adcnt++;
				while((nai = ncoa.getNext()) != null)
				{
					if(nai.eLabel() == lAddress)
					{
						NugCur ac = NugCur.getInst(nai);
						Nug na = null;
						while((na = ac.getNext()) != null)
						{
				            Nug seq = na.getIA(lsequence);
							Nug lang = na.getIA(llanguageID);
							if(seq != null)
								 aS.insTail(na);
							else if(lang != null)
								 aN.insTail(na);
							else
								 aO.insTail(na);
						}
						ac.release();
					}
				}
				ncoa.release();
			}
			
		}
		if(adcnt > 0)
		{
			nca.clear();
			nca.setColl(aN);
			while((nA = nca.getNext()) != null)
				newAddress.insTail(nA);
			for(int i=1; i <7; i++)
			{
				nca.clear();
				nca.setColl(aS);
				while((nA = nca.getNext()) != null)
				{
					Nug seq = nA.getIA(lsequence);
					if(seq != null)
					{
						if(seq.eI() == i)
						{
							newAddress.insTail(nA);
						}
					}
				}
			}
			nca.clear();
			nca.setColl(aO);
			while((nA = nca.getNext()) != null)
				newAddress.insTail(nA);
			nxtAd = updateMyMsg(nxtAd, newAddress);			
		}
		nca.release();
		return nxtAd;
	}

	/**
	 * For each child of n, a non-Address child that holds an Address is regrouped by
	 * replaceMyAddress. A child holding Communication is regrouped by replaceCommAddress. Both
	 * change n's tree in place, so their return values are not needed and n itself is returned.
	 */
	public Nug getCommunicationAddCnt(Nug n, Nug element)
	{
		Nug lCommunication = Lug.really("Communication");
		NugCur nc = NugCur.getInst(n);
		Nug nxt = null;
		while((nxt = nc.getNext()) != null)
		{
			if(nxt.eLabel() != lAddress && nxt.getL(lAddress) != null)
			{
				replaceMyAddress(nxt, element);  
			}
			else if(nxt.getL(lCommunication) != null)
			{
				replaceCommAddress(nxt, element);    
			}
		}
		nc.release();
		return n;
	}

	/**
	 * Finds the first non-Address child of oMsg that holds an Address, deletes that child's
	 * Address entries and appends addMsg to it. Direct Address children of oMsg met before it are
	 * deleted. cnt records the child's position, and the second pass walks back to it. When no
	 * such child exists, addMsg is appended to oMsg itself.
	 */
	public Nug updateMyMsg(Nug oMsg, Nug addMsg)
	{
		NugCur nc = NugCur.getInst(oMsg);
			Nug nxt = null;
			int cnt = 0;
            boolean found = false;
			while(found == false && (nxt = nc.getNext()) != null)
			{
				cnt++;
				if(nxt.eLabel() != lAddress && nxt.getL(lAddress) != null)
				{
					NugCur nca = NugCur.getInst(nxt);
					Nug nA = null;
					found = true;
					while((nA = nca.getNext()) != null)
					{
						if(nA.eLabel() == lAddress)
							nca.del();
					}                 
				}
				else if(nxt.eLabel() == lAddress)
				{
						nc.del();
				}
			}
			if(found)
			{
				nc.clear();
				nc.setColl(oMsg);
				int cnt2 = 0;
				while(cnt2 != cnt && (nxt = nc.getNext()) != null)
				{
					if(++cnt2 == cnt)
					{
					   nxt.insTail(addMsg);
					}
				}
			}
			else if(found == false)
			{
				oMsg.insTail(addMsg);
			}
			nc.release();
			return oMsg;
	}

	/**
	 * Merges every Address child of currentN into one Address ordered as language lines, sequences
	 * 1 to 6, then the rest. The old Address children are deleted and the merged one is appended.
	 * When currentN has no Address children, the Communication and nested regrouping in
	 * getCommunicationAddCnt is used instead. element supplies only a label for an unused holder.
	 */
	public Nug makeMyAddress(int numAddress, Nug currentN, Nug element)
	{
		Nug parentN = new Nug("", Lug.really(element.eSLabel()));
		Nug newAddress = new Nug("", lAddress);
		Nug langN = new Nug("", lAddress);
		Nug seqN = new Nug("", lAddress);
		Nug otherN = new Nug("", lAddress);
		NugCur nc = NugCur.getInst(currentN);
		Nug nxt = null;
		int cnt = 0;
		while((nxt = nc.getNext()) != null)
		{
			if(nxt.eLabel() == lAddress)
			{
				NugCur nc2 = NugCur.getInst(nxt);
				Nug nn = null;
				cnt++;
				while((nn = nc2.getNext()) != null)
				{
					Nug seq = nn.getIA(lsequence);
					Nug lan = nn.getIA(llanguageID);
					if(seq != null)
						seqN.insTail(nn);
					else if(lan != null)
						langN.insTail(nn);
					else
						otherN.insTail(nn);	
				}
				nc2.release();
			}
		}
		if(cnt > 0)
		{							
			nc.clear();
			nc.setColl(langN);
			while((nxt = nc.getNext()) != null)
				newAddress.insTail(nxt);
			for(int i=1; i <7; i++)
			{
				nc.clear();
				nc.setColl(seqN);
				while((nxt = nc.getNext()) != null)
				{
					Nug seq = nxt.getIA(lsequence);
					if(seq != null)
					{
						if(seq.eI() == i)
						{
							newAddress.insTail(nxt);
						}
					}
				}
			}
			nc.clear();
			nc.setColl(otherN);
			while((nxt = nc.getNext()) != null)
				newAddress.insTail(nxt);
			nc.clear();
			nc.setColl(currentN);
			while((nxt = nc.getNext()) != null)
			{
				if(nxt.eLabel() == lAddress)
				{
					nc.del();
				}
			}
			currentN.insTail(newAddress);
			nc.release();
			return currentN;
		}
		nc.release();
		return getCommunicationAddCnt(currentN, element);  
	}

	/**
	 * For the first child of sav with n's label and the same sequence value as seq, its Address
	 * children are deleted and n's Address is appended. The break limits the inner loop to one
	 * pass.
	 */
	public Nug replaceElement(Nug sav, Nug seq, Nug n)
	{
		NugCur nc = NugCur.getInst(sav);
		Nug nxt = null;
		while((nxt = nc.getNext()) != null)
		{
			Nug cseq = nxt.getIA(lsequence);
			while(cseq != null && cseq.eI() == seq.eI() && n.eLabel() == nxt.eLabel())
			{
				NugCur nc2 = NugCur.getInst(nxt);
				Nug nx = null;
				while((nx = nc2.getNext()) != null)
				{
					if(nx.eLabel() == lAddress)
					{
				        nc2.del();
						nc2.clear();
					}
				}
				nc2.release();
				if(n.getL(lAddress) != null)
					nxt.insTail(n.getL(lAddress));
				break;
			}
		}
		nc.release();
		return sav;
	}

   


	
    /**
     * Counts Address children. When a child is not an Address but holds one, the cursor switches
     * into that child and counting continues there. For example, a party element holding two
     * Address entries gives 2.
     */
    protected int getAddressCount(Nug parentN)
	{
	   int numadd = 0;
       NugCur nc = NugCur.getInst(parentN);
	   Nug nxt = null;
	   while((nxt = nc.getNext()) != null)
	   {
          if(nxt.eLabel() == lAddress)
		  {
               numadd++;
		  }
          else if(nxt.getL(lAddress) != null)
		  {
			 nc.clear();
			 nc.setColl(nxt);
		  }
       }                            
       nc.release();
	   return numadd;
	}

    /**
     * Returns parent when its first Address has no languageID. Otherwise it gathers the children
     * that hold Addresses into a childless copy of parent: the first such child goes in whole, and
     * later children add their Address to the same-labelled child already there. When no child
     * holds an Address, the result is null.
     */
    protected Nug searchSupportForAddress(Nug parent)
    {
        if (parent != null && parent.getL(lAddress) != null && parent.getL(lAddress).getIA(llanguageID) == null)
            return parent;
        NugCur nc = NugCur.getInst(parent);
        Nug nxt = null;
        Nug c = null;
        // collect the address-bearing children in a copy of parent without its kids
        Nug savBucket = parent.cloneNoKids();
        while ((nxt = nc.getNext()) != null) {
            if (nxt.getHead() != null && nxt.getL(lAddress) != null) {
                if (savBucket.getHead() == null)
                    savBucket.insTail(nxt);
                else if (savBucket.getL(nxt.eLabel()) != null)
                    savBucket.getL(nxt.eLabel()).insTail(nxt.getL(lAddress));
                c = nxt;
            }
        }
        if (savBucket.getHead() != null)
            c = savBucket;
        nc.release();
        return c;
    }

    /**
     * Moves language-only elements from base to ad, meaning children with languageID and no
     * sequence. Each call takes the label of the first such child, moves the matching children,
     * and recurses until getNextBaseLang finds none. base loses what it gives up, which is what
     * ends the recursion.
     */
    public Nug updateLangElements(Nug base, Nug ad)
    {
        Nug c = getNextBaseLang(base);
        boolean done = false;
        Nug at = null;
        Nug la = null;
        if (c == null)
            done = true;
        if (!done) {
            at   = c.getIA(lsequence);
            la   = c.getIA(llanguageID);
        }
        NugCur nc = NugCur.getInst(base);
        Nug nxt = null;
        while (c != null && (nxt = nc.getNext()) != null) {
            if (at == null && nxt.eLabel() == c.eLabel() && la != null && at == null) {
                ad.insTail(nxt);
                base.delL(nxt.eLabel());
                nc.clear();
            }
        }
        nc.release();
        if (!done)
            ad = updateLangElements(base, ad);
        return ad;
    }

    /**
     * Moves to ad the children of base whose sequence equals that of the first child carrying both
     * languageID and sequence i. The method recurses with i+1 while i is below 7, so a call with 1
     * handles sequences 1 through 7.
     */
    public Nug updateSequencedElements(Nug base, Nug ad, int i)
    {
        Nug c = getNextSequencedBase(base, i);
        boolean done = false;
        Nug at = null;
        Nug la = null;
        if (c == null)
            done = true;
        if (!done) {
            at   = c.getIA(lsequence);
            la   = c.getIA(llanguageID);
        }
        NugCur nc = NugCur.getInst(base);
        Nug nxt = null;
        while (c != null && (nxt = nc.getNext()) != null) {
            if (at != null && nxt.getIA(lsequence) != null && at.eI() == nxt.getIA(lsequence).eI()) {
                ad.insTail(nxt);
                base.delL(nxt.eLabel());
                nc.clear();
            }
        }
        nc.release();
        if ((!done || i < 7) && i < 7) {
            i += 1;
            ad = updateSequencedElements(base, ad, i);
        }
        return ad;
    }

    /**
     * Returns the first child with a languageID and a sequence equal to seq, or null when the scan
     * runs out.
     */
    public Nug getNextSequencedBase(Nug base, int seq)
    {
        NugCur nc = NugCur.getInst(base);
        boolean found = false;
        Nug c = null;
        Nug la = null;
        Nug s = null;
        while (!found && (c = nc.getNext()) != null) {
            la = c.getIA(llanguageID);
            s = c.getIA(lsequence);
            if (la != null && s != null && s.eI() == seq)
                found = true;
        }
        nc.release();
        return c;
    }

    /**
     * Appends whatever is left in base to ad, after the language and sequenced elements have been
     * moved.
     */
    public Nug updateRemainingElements(Nug base, Nug ad) 
    {
        if (base.getHead() != null) {
            NugCur nc = NugCur.getInst(base);
            Nug nxt = null;
            while ((nxt = nc.getNext()) != null)
                ad.insTail(nxt);
            nc.release();
        }
        return ad;
    }

    /**
     * Returns the first child with a languageID and no sequence, or null when there is none.
     */
    public Nug getNextBaseLang(Nug base)
    {
        NugCur nc = NugCur.getInst(base);
        boolean found = false;
        Nug c = null;
        Nug seq = null;
        Nug la = null;
        while (!found && (c = nc.getNext()) != null) {
            la = c.getIA(llanguageID);
            seq = c.getIA(lsequence);
            if (la != null && seq == null) 
                found = true;
        }
        nc.release();
        return c;
    }
    
    /**
     * The first Address met is skipped. The children of each later Address are appended to base.
     * When a child holds an Address, the cursor moves into it and the scan continues at that
     * level.
     */
    public Nug addAddresses(Nug current, Nug base)
    {
        NugCur nc = NugCur.getInst(current);
        Nug nxt = null;
        int cnt = 0;
        while ((nxt = nc.getNext()) != null) {
            if (nxt.eLabel() == lAddress && cnt > 0) {
                NugCur cc = NugCur.getInst(nxt);
                Nug c = null;
                while ((c = cc.getNext()) != null) {
                    base.insTail(c);
                }
                cc.release();
            }
            else if (nxt.eLabel() == lAddress && cnt == 0) {
                cnt += 1;
            }
            else if (nxt.getL(lAddress) != null) {
                nc.clear();
                nc.setColl(nxt);
            }
        }
        nc.release();
        return base;
    }
    
    /**
     * Copies n's text into the SenderReference child of the inbound root when that child exists;
     * otherwise nothing changes.
     */
    public void  updateInbound(Nug n, Nug lSenderReference) 
    {
        NugCur nc = NugCur.getInst(inbound);
        Nug nx = nc.getL(lSenderReference);
        if (nx != null)
            nx.aS(n.eS());
        nc.release();
    }

    /**
     * Walks path from the inbound root and removes the element at its end through removeMe, then
     * removes ancestors that end up empty. For example, "A.B.C": A and B have children and are
     * returned, C is a leaf and is deleted, so the call repeats for "A.B". If B is now empty it is
     * deleted and the call repeats for "A", and an empty A is deleted at the root.
     */
    public void removeParent(Nug currentElement, Nug parent, Nug attList, String path) 
    {
        Nug xp = currentElement.getIA(lxpath);
        if (xp != null) {
            StringTokenizer ts = new StringTokenizer(path, ".");
            boolean first = true;
            Nug n = null;
            Nug chld = null;
            while (ts.hasMoreElements()) {
                n = new Nug("", Lug.Really(ts.nextToken()));
                if (first) {
                    chld = removeMe(n, attList, getInbound());
                } 
                else {
                    if (chld != null) {
                        chld = removeMe(n, attList, chld);
                        // removeMe returns null both after deleting a leaf and when nothing
                        // matched. In either case the path is cut before this segment and the walk
                        // starts again.
                        if (chld == null) {
                            // this means we have no children and we need to go up a level
                            int p = getIndexOf(path, n.eSLabel());
                            path = path.substring(0, p - 1);
                            removeParent(currentElement, parent, attList, path);
                        }
                    }
                }
                first = false;
            }
        } 
        // else nothing to do, this ends the recursion
    }

    /**
     * Returns the start index of the first segment equal to myLabel among the segments that are
     * followed by a '.'. A last segment is never matched, so the result is the index just after
     * the last dot. For example, ("A.B.C", "B") gives 2 and ("A.B.C", "C") gives 4.
     */
    public int getIndexOf(String xpath, String myLabel)
    {
        // search for each delim
        int start = 0;
        int end = 0;
        boolean found = false;
        for (int i=0; !found && i < xpath.length(); i++) {
            if (xpath.charAt(i) == '.') {
                end = i;
                if (xpath.substring(start,end).equalsIgnoreCase(myLabel)) {
                    found = true;
                }
                else
                    start = end + 1;
            }
        } 
        return start;
    }

    /**
     * Picks the chldSequence-th child of inbound whose label matches node's label, either directly
     * or after a prefix such as nt:, and whose attributes agree with attList. A directly matched
     * leaf is deleted and null is returned; a matched node with children is returned. A prefixed
     * match only ends the search, returning null.
     */
    public Nug removeMe(Nug node, Nug attList, Nug inbound)
    {
        NugCur nc = NugCur.getInst(inbound);
        Nug x = null;
        int cnt = 1;
        boolean found = false;
        boolean cont = true;
        Nug ret = null;
        Nug att = null;
        while (!found && (x = nc.getNext()) != null) {
            // we need to see if the label has a prefix like nt:
            int k = x.eSLabel().indexOf(':');
            att = getAttribute(x,attList);
            // the attribute value has to match as well
            if (att != null)
                cont = att.eS().equalsIgnoreCase(x.getIA(att.eLabel()).eS());
            if (k > -1 && x.eSLabel().substring(k+1).equalsIgnoreCase(node.eSLabel()) && cont) {
                if (cnt != getChldSequence()) {
                    cnt += 1;
                }
                else 
                    found = true;
            }
            else if (node.eSLabel().equalsIgnoreCase(x.eSLabel()) && cont) {
                if (cnt != getChldSequence()) {
                    cnt += 1;
                }
                else {
                    found = true;
                    if (x.getHead() == null) {
                        nc.del();
                        ret = null;
                    }
                    else 
                        ret = x;
                } 
            } 
        }
        nc.release();
        return ret;
    }

    /**
     * Returns true, meaning the node should be left out, only when every leaf under n has blank
     * text. A blank address line with sequence 1 also counts as content and keeps the node.
     */
    public boolean validate(Nug n)
    {
        boolean noout = true;
        Nug nxt = null;
        if (n.getHead() != null) {
            NugCur nc = new NugCur(n);
            while ((nxt = nc.getNext()) != null) {
                if (nxt.getHead() != null) 
                    noout = validate(nxt) && noout;
                else if (nxt.eS().trim().length() > 0) {
                    noout = false;
                }
                else if (isAddress(nxt)) {
                    noout = false;
                }
            }
        } 
        else {
            if (n.eS().trim().length() > 0)
                noout = false;
        }
        return noout;
    }

    /**
     * True for an empty element labelled addressline, compared case-insensitively, whose sequence
     * attribute is 1.
     */
    public boolean isAddress(Nug n)
    {
        Nug seqA = n.getIA(lsequence); 
        if (seqA != null && seqA.eI() == 1 && n.eS().trim().length() == 0 && n.eSLabel().equalsIgnoreCase("addressline")) {
            return true;
        }
        return false;
    }

    /**
     * Removes the ConditionedMappings, pass, Attribute and AddedChild marker children that the
     * handlers leave, so they do not reach the output.
     */
    public Nug removeExtras(Nug nn)
    {
        if (nn.getL(lConditionedMappings) != null) 
            nn.delL(lConditionedMappings);
        if (nn.getL(lpass) != null)
            nn.delL(lpass);
        if (nn.getL(lAttribute) != null)
            nn.delL(lAttribute);
        if (nn.getL(lAddedChild) != null)
            nn.delL(lAddedChild);
        return nn;
    }

    /**
     * With a field value, blank text becomes a single space so the node is kept. An
     * organizationHierarchy="true" rule also adds its translation to the inbound root, and a
     * concatenation is applied here unless a special handler will do it. Without a field value,
     * the default attribute is used before the value attribute. Special rules then pass through
     * processSpecial, which may replace the node.
     */
    private Nug setElValue(Nug n, Nug nval, Nug currentElement, boolean special, Nug defaultValue, Nug value, Nug parent,
                                    ExpressionEvaluator ee, Nug resultSet)
    {
        if (nval != null) {
            if (nval.eS().length() == 0)
                nval.aS(" "); // I know this is a null but I need to keep the node so put in a blank
            n.aS(nval.eS());
            // need to generate the action if appropriate
            if (currentElement.getIA(lorganizationHierarchy) != null && 
                    currentElement.getIA(lorganizationHierarchy).eS().equalsIgnoreCase("true")) {
                String tv = getLXToBODEnterpriseHierarchyTranslation(n.eS());
                insertInbound(new Nug(tv, lorganizationHierarchy));
            }
            if (!special && currentElement.getL(lConcatenation) != null) {
                n = processConcatenation(currentElement, value, ee, resultSet);
            }
        } 
        else {
            if (defaultValue != null || value != null) {
                // handle default here
                if (defaultValue != null) {
                    n.aS(defaultValue.eS());
                }
                else if (value != null) {
                    if (value.eS().length() == 0)
                        value.aS(" "); // I know this is a null but I need to keep the node so put in a blank
                    n.aS(value.eS());
                }
            }
        }
        if (special) {
            n = processSpecial(currentElement, n, parent, ee, resultSet);
        }
        return n;
    }

    /**
     * Returns the node that the next xpath segment continues from. A match found in inb is used as
     * it is. With no match and no parent, a new node is appended to the inbound root. With no
     * match under an existing parent, getChld searches deeper, and a prefixed node is created
     * under the parent if that fails too.
     */
    private Nug haveParentNode(Nug n, Nug attList, Nug inb, Nug parent)
    {
        Nug c = findNugInInbound(n, attList, inb);
        if (c == null && parent == null) {
            parent = insertParent(n);        
        } 
        else if (c == null) {
            c = getChld(parent, n, attList);
            if (c == null) {
                setNodeWithPrefix(n);
                c = parent.insTail(n);
            }
            parent = c;
        } 
        else {
            parent = c;
        }
        return parent;
    }

    /**
     * Gives the repeating helper the same document, translator, security and logical id as this
     * builder.
     */
    public void setRepeating(RepeatingElement re, Nug instance, String noun, Nug nsp, SOAPIHandler soapi, Nug sec)
    {
        re.init(instance, noun, nsp, soapi, sec);
        re.setBodTranslator(getLXBodTranslation());
        re.setSecurity(sec);
        re.setFortressId(sec);
    }

    /**
     * Prefix test on the xpath text. For example, with "Order.Line" listed, "Order.Line.Qty"
     * counts as empty. emptyPath must be non-null.
     */
    public boolean isEmptyPath(Nug cel)
    {
        boolean empty = false;
        String s = "";
        Nug xp = cel.getIA(lxpath);
        for (int i=0; i < emptyPath.size(); i++) {
            s = (String)emptyPath.get(i);
            if (xp != null && xp.eS().startsWith(s)) {
                empty = true;
                break;
            }
        }
        return empty;
    }

    /**
     * Only the path text of ainbPath is used; the value is searched in resultSet rather than the
     * inbound tree.
     */
    public Nug getOutboundMessageValue(Nug ainbPath, Nug searchEl, Nug resultSet)
    {
       return (searchInboundValue(ainbPath.eS(), resultSet));
    }
        
    /**
     * Resolves a dotted path segment by segment with findInInbound, starting from searchMe. When a
     * segment is not found, the search continues from the last node that was found. A segment such
     * as Line@seq yields the seq attribute of the matching Line. The result is the match for the
     * last segment, or null.
     */
    public Nug searchInboundValue(String xpath, Nug searchMe)
    {
        Nug cur = searchMe;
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
            if (j != -1) {
                n = new Nug("", Lug.Really(elName.substring(0, j)));
                att = new Nug("", Lug.Really(elName.substring(j+1)));
                elName = elName.substring(0, j);
            } 
            else {
                n = new Nug(elName);
                n = new Nug("", n);
            }
            ret = findInInbound(n, att, cur);
            if (k < cnt) {
                if (ret != null)
                    cur = ret;
            }
            k += 1;
        }
        return ret;
    }

    /**
     * Same walk as searchInboundValue, starting at the inbound root, with one more syntax. For
     * example, "Party@type=Ship" marks the attribute as a search filter, so findInInbound returns
     * the Party whose type is Ship instead of the attribute itself.
     */
    public Nug getInboundValue(String xpath)
    {
        Nug cur = inbound;
        String elName = "";
        Nug n = null;
        Nug att = null;
        Nug ret = null;
        int j = -1;
        StringTokenizer st = new StringTokenizer(xpath, ".");
        int cnt = st.countTokens();
        int k = 0;
        int t = 0;
        while (st.hasMoreElements()) {
            elName = st.nextToken();
            j = elName.indexOf('@');
            t = elName.indexOf('=');
            if (j != -1) {
                n = new Nug("", Lug.Really(elName.substring(0, j)));
		        if (t > j) {
			        att = new Nug(elName.substring(t+1), Lug.Really(elName.substring(j+1,t)));
			        att.setIA(new Nug("T", lsearchElement));
		        }
		        else
		            att = new Nug("", Lug.Really(elName.substring(j+1)));
		        elName = elName.substring(0, j);
            }
            else {
                n = new Nug(elName);
                n = new Nug("", n);
            }
            ret = findInInbound(n, att, cur);
            if (k < cnt) {
                if (ret != null) 
                    cur = ret;
            }
            k += 1;
        }
        return ret;
    }

    /**
     * Copies source elements named by xpath to the target path toPath. p walks the inbound tree
     * along the source path, and q walks current when the source is not found there. If neither
     * holds the target leaf, value comes back unchanged. A target with children has those children
     * appended to value. A target without children gives either a filtered clone of p or the
     * target leaf itself. Otherwise a detached chain for the target path is built and every
     * source-labelled child is moved under it.
     */
    public Nug getCopyInboundValue(String xpath, String toPath, Nug value, Nug current)
    {
        Nug p = getInbound();
        Nug q = current;
        boolean using = false;
        String fromP = xpath;
        Nug parent = null;
        String toP = toPath;
        StringTokenizer st = new StringTokenizer(fromP, ".");
        String tok = null;
        // last element names of the from and to paths
        String fromE = fromP.substring(fromP.lastIndexOf('.') + 1).trim();
        Nug FromN = Lug.really(fromE);
        String toE = toP.substring(toP.lastIndexOf('.') + 1).trim();
        Nug ToN = Lug.really(toE);
       
        while (st.hasMoreElements()) {
            tok = st.nextToken();
            Nug ltok = Lug.Really(tok);
            if (p.getL(ltok) != null && !tok.equals(fromE)) 
                p = p.getL(ltok);
        }
        if (current != null)
            using = current.getL(p.eLabel()) != null;

        // When the source leaf is not under p, the walk restarts inside current from the segment
        // where p stopped.
        if (current != null && p.getL(FromN) == null) {
            // we need to get the sub element from the current element so get the new start point
            int k = xpath.indexOf(p.eSLabel());
            if (k != -1) {
                using = true;
                String s = xpath.substring(k);
                st = new StringTokenizer(s, ".");
                while (st.hasMoreTokens()) {
                    tok = st.nextToken();
                    Nug ltok = Lug.really(tok);
                    if (q.getL(ltok) != null && !tok.equals(fromE)) {
                        q = q.getL(ltok);
                    }
                }
            }
        }
        if (p.getL(FromN) == null && (q == null || q.getL(ToN) == null)) {
            return value;
        }

        if ((q == null || q.getL(p.eLabel()) == null) && p.getL(ToN) != null && p.getL(ToN).getHead() != null) {
            NugCur nc = NugCur.getInst(p.getL(ToN));
            Nug n = null;
            while ((n = nc.getNext()) != null) {
                value.insTail(n);
            }
            nc.release();
            return value;
        }
        else if ((q == null || q.getL(p.eLabel()) == null) && p.getL(ToN) != null) {
            // copy p and keep only the target elements
            value = (Nug)p.clone();
            NugCur nc = NugCur.getInst(value);
            Nug n = null;
            while ((n = nc.getNext()) != null) {
                if (n.eLabel() != ToN)
                    nc.del();
            }
            nc.release();
            return value;
        }
        else if (p.getL(ToN) != null && p.getL(ToN).getHead() == null) {
            // the target is a leaf, so use it directly
            value = p.getL(ToN);
            return value;
        }

        // build the target path
        st = new StringTokenizer(toP, ".");
        while (st.hasMoreElements()) {
            tok = st.nextToken();
            Nug ltok = Lug.really(tok);
            if (parent != null && parent.getL(ltok) == null && !tok.equals(fromE)) {
                if (parent == null)
                    parent = new Nug("", ltok);
                else
                    parent = parent.insTail(new Nug("", ltok));
            }
            else if (parent == null)
                parent = new Nug("", ltok);
            else if (parent != null && parent.getL(ltok) != null && !tok.equals(fromE)) {
                parent = parent.getL(ltok);
            }
        }

        NugCur nc = null;
        if (q != null && p.getL(q.eLabel()) == null) {
            nc = NugCur.getInst(q);
        }
        else
            nc = NugCur.getInst(p);
        Nug nxt = null;
        while ((nxt = nc.getNext()) != null) {
            if (nxt.eLabel() == FromN) 
                parent.insTail(nxt);
        }
        nc.release();
        value = parent;
        return value;
    }

    /** 
        Searches the inbound for the element or attribute named by the xpath.
    */
    public Nug getInboundValue(String xpath, Nug inb) 
    {
        // set the inbound from inb if it is not set yet
        Nug cur = null;
        // The inbound field is taken from inb only when it is still unset. The search starts from
        // the inbound field, and only when inb is non-null.
        if (inbound == null)
            inbound = inb;
        if (inb != null)
            cur = inbound;
        String elName = "";
        Nug n = null;
        Nug att = null;
        Nug ret = null;
        int j = -1;
        StringTokenizer st = new StringTokenizer(xpath, ".");
        int cnt = st.countTokens();
        int k = 0;
        int t = 0;
        // A path beginning with LXGlobal is answered from the global elements table when it has an
        // entry. The result is labelled with the text after the first dot, so "LXGlobal.Company"
        // gives a Company node.
        if (xpath.startsWith("LXGlobal")) {
            String s = LXGlobalElements.getElement(xpath);
            if (s != null) {
                ret = new Nug(s, Lug.really(xpath.substring(xpath.indexOf(".")+1)));
                return ret;
            }
        }
        while (st.hasMoreElements()) {
            elName = st.nextToken();
            j = elName.indexOf('@');
            t = elName.indexOf('=');
            if (j != -1) {
                n = new Nug("", Lug.Really(elName.substring(0, j)));
		        if (t > j) {
			        att = new Nug(elName.substring(t+1), Lug.Really(elName.substring(j+1,t)));
			        att.setIA(new Nug("T", lsearchElement));
		        }
		        else
		            att = new Nug("", Lug.Really(elName.substring(j+1)));
		        elName = elName.substring(0, j);
            } 
            else {
                n = new Nug(elName);
                n = new Nug("", n);
            }
            ret = findInInbound(n, att, cur);
            if (k < cnt) {
                if (ret != null)
                    cur = ret;
            }
            k += 1;
        }
        return ret;
    }

    public Nug getInboundFromStoredValue(String xpath, Nug inb)
    {
        
        String elName = "";
        Nug n = null;
        String att = "";
        String val = "";
        if (xpath != null && inb != null) {
            Nug p = inb;
            int last = xpath.lastIndexOf(".");
            int j = xpath.indexOf("@");
            int t = xpath.indexOf("=");
            Nug attN = null;
            if (last != -1) {
                if (t != -1) {
                    att = xpath.substring(j+1,t);
                    val = xpath.substring(t+1);
                }
                else
                    att = xpath.substring(j+1);
                attN = Lug.really(att);
            }
            String path = xpath;
            if (last != -1)
                path = xpath.substring(0,last);
            if (j != -1) 
                elName = xpath.substring(last+1,j).trim();
            else
                elName = xpath.substring(last+1).trim();
            
            StringTokenizer st = new StringTokenizer(path, ".");
            while (st.hasMoreElements()) {
                String tok = st.nextToken();
                Nug ltok = Lug.Really(tok);
                // Missing path segments are skipped, so p stops at the deepest existing node.
                if (p.getL(ltok) != null) 
                    p = p.getL(ltok);
            }
            // now I need to search the inbound for the lowest level nug and see if I can find a match
            NugCur nc = NugCur.getInst(p);
            Nug nxt = null;
            boolean found = false;
            Nug seqN = null;
            while (!found && (nxt = nc.getNext()) != null) {
                if (attN != null)
                    seqN = nxt.getIA(attN);
                // not only do I have to match but also the attribute and its value only if attN != null
                if (nxt.eSLabel().equalsIgnoreCase(elName)) {
                    if (seqN != null && attN != null) {
                        if (seqN.eS().equals(val)) {
                            found = true;
                            inb.aS(nxt.eS());
                        }
                    }
                    else if (attN == null)
                        inb.aS(nxt.eS());
                }
            }
        }
        return inb;
    }

    /**
     * Returns the prefix attribute of the first namespace definition that lists an entry whose
     * name equals node's label, compared case-insensitively. The result is null when no
     * definitions are set or none match.
     */
    public Nug getPrefix(Nug node)
    {
        Nug prefix = null;
        if (nspDefinition != null) {
            NugCur nc = NugCur.getInst(nspDefinition);
            Nug n = null;
            while (prefix == null && (n = nc.getNext()) != null) {
                if (n.getHead() != null && fetchName(n, node)) 
                    prefix = n.getIA(lprefix);
            }
            nc.release();
        }
        return prefix;
    }

    /**
     * Every child of nsp must carry a name attribute, because each one is compared with node's
     * label.
     */
    public boolean fetchName(Nug nsp, Nug node)
    {
        NugCur nc = NugCur.getInst(nsp);
        Nug n = null;
        boolean found = false;
        while ((n = nc.getNext()) != null) {
            if (n.getIA(lname).eS().equalsIgnoreCase(node.eSLabel())) {
                found = true;
            }
        }
        nc.release();
        return found;
    }

    /**
     * Returns the live buffer. It is null after clear and before init.
     */
    public StringBuffer getSenderReferenceData()
    {
        return srid;
    }
/**
 * Backbone of the BOD building process.
 * 
 */

	/**
	 * Does this current element have specialised processing?
	 * 
	 * @param currentElement
	 * @return
	 */
	public boolean hasSpecial(Nug currentElement) {

		// Enumerations
		if (currentElement.getL(lEnumerations) != null)
			return true;

		// Is it a verb?
		if (currentElement.getIA(lverb) != null) {
			// A verb attribute routes the rule to processVerbElement.
			return true;
		}

		// inbound path
		if (currentElement.getL(lInboundPath) != null
				|| currentElement.getIA(linboundPath) != null) {
			// Either form of inbound path makes the rule special; processSpecial resolves it
			// through getXpathFromInbound.
			return true;
		}

		// Sql Definition Clause ?
		if (currentElement.getL(lSqlDefinition) != null)
			return true;
		// Concatenation
		if (currentElement.getL(lConcatenation) != null)
			return true;
		// Widget
		if (currentElement.getIA(lwidget) != null)
			return true;

		// Both the repeatingElement attribute and a RepeatingChildren child send the rule to
		// processRepeatingElement.
		if (currentElement.getIA(lRepeatingElement) != null) {
			return true;
		}

		if (currentElement.getIA(lRepeatingElement) == null
				&& currentElement.getL(lRepeatingChildren) != null) {
			return true;
		}

		// Normal Attribute
		if (currentElement.getL(lNormalAttribute) != null)
			return true;
		
		// Timestamp
		if (currentElement.getL(lTimestamp) != null)
			return true;

		// Datetime
		if (currentElement.getL(lDateTime) != null)
			return true;

		// Amount
		if (currentElement.getL(lAmount) != null)
			return true;

		// Expressions, no data element
		if (currentElement.getL(lExpressions) != null)
			return true;

		// Translation, no data element
		if (currentElement.getIA(ltranslation) != null
				&& !currentElement.getIA(ltranslation).eS().equalsIgnoreCase(
						"none")
				&& !currentElement.getIA(ltranslation).eS().equalsIgnoreCase(
						"false"))
			return true;

		// Simple Expression, no data element
		if (currentElement.getL(lsimpleexpression) != null) {
			return true;
		}

		// Conditions
		if (currentElement.getL(lCondition) != null) {
			return true;
		}

		// Work Element
		if (currentElement.getL(lWorkElement) != null) {
			return true;
		}

		// Execute Instruction
		if (currentElement.getL(lExecuteInstruction) != null) {
			return true;
		}

		// A false result makes setElValue keep the plain field, default or value text. The tests
		// here only decide whether processSpecial runs, and processSpecial picks the handler in
		// its own order.
		return false;

	}
	
	/**
	 * This method searches the document for the element with the label of
	 * node, optionally with a matching attribute, and returns the element
	 * or the attribute found
	 * 
	 * @param node
	 * @param att
	 * @param inb
	 * @return
	 */
	public Nug findInInbound(Nug node, 
			Nug att,
			Nug inb) {
		
		// Depth-first search for a child labelled like node, comparing label text. A non-matching
		// child is searched into only while nothing has been found yet. Without att, the first
		// labelled match is returned. With a search-marked att, the match is the element whose
		// attribute value equals att's text, case-insensitively. Otherwise the match is the
		// attribute node itself. A direct match found later at this level replaces a result found
		// deeper before it.
		NugCur nc = NugCur.getInst(inb);
		
		Nug x = null;
		
		Nug ret = null;
		
		String sv = null;
		
		Nug search = null;
		
		if ( att != null ){
			search = att.getIA(lsearchElement);
		}
		
		
		while( (x = nc.getNext()) != null ){
			if ( ! x.eLabel().eS().equals(node.eLabel().eS())){
				inb = x.getHead();
				if ( inb != null && ret == null){
					ret = findInInbound(node, att, inb);
				}
				continue;
			}
			
			if ( att == null ){
				ret = x;
				break;
			}
				
			
			String lab = att.eSLabel();
			Nug natt = x.getIA(Lug.Really(lab));

			if ( natt != null ){
				sv = natt.eS();
			}
			
			String s = att.eS();
			
			
			if ( search != null  &&  
				 natt != null &&
				 natt.eLabel().eS().equals(att.eLabel().eS()) &&
				 sv.equalsIgnoreCase(s)){
				
				ret = x;
				break;
				
			} else {
				if ( search == null && natt != null && 
						natt.eLabel().eS().equals(att.eLabel().eS())){
					ret = natt;
					break;
				}
			}

		}
		
		nc.release();
		
		return ret;
		
	}
	
	/**
	 * This method searches the document for the element with the label of
	 * node, optionally with a matching attribute, and returns the element
	 * or the attribute found
	 * 
	 * @param node
	 * @param att
	 * @param inb
	 * @return
	 */
	public Nug findInMemory(Nug node, 
			Nug att,
			Nug inb) {
		
		// Same search as findInInbound over inb, and its recursion continues through
		// findInInbound.
		NugCur nc = NugCur.getInst(inb);
		
		Nug x = null;
		
		Nug ret = null;
		
		String sv = null;
		
		Nug search = null;
		
		if ( att != null ){
			search = att.getIA(lsearchElement);
		}
		
		
		while( (x = nc.getNext()) != null ){
			if ( ! x.eLabel().eS().equals(node.eLabel().eS())){
				inb = x.getHead();
				if ( inb != null && ret == null){
					ret = findInInbound(node, att, inb);
				}
				continue;
			}
			
			if ( att == null ){
				ret = x;
				break;
			}
				
			
			String lab = att.eSLabel();
			Nug natt = x.getIA(Lug.Really(lab));

			if ( natt != null ){
				sv = natt.eS();
			}
			
			String s = att.eS();
			
			
			if ( search != null  &&  
				 natt != null &&
				 natt.eLabel().eS().equals(att.eLabel().eS()) &&
				 sv.equalsIgnoreCase(s)){
				
				ret = x;
				break;
				
			} else {
				if ( search == null && natt != null && 
						natt.eLabel().eS().equals(att.eLabel().eS())){
					ret = natt;
					break;
				}
			}

		}
		
		nc.release();
		
		return ret;
		
	}

	/**
	 * This method searches for the element with matching attribute, or for 
	 * the 'prefixed' label element, and returns the occurrence given by the
	 * child sequence
	 * 
	 * @param node
	 * @param attList
	 * @param inbound
	 * @return
	 */
	public Nug findNugInInbound(Nug node, 
			Nug attList,
			Nug inbound) {
		
		// Returns the chldSequence-th direct child whose label matches node's label, either
		// directly or after a prefix such as nt:, and whose attributes agree with the matching
		// attList entry. The result is null when the children run out first.
		NugCur nc = NugCur.getInst(inbound);
		Nug x = null;
		int cnt = 1;
		boolean found = false;

		boolean cont = true;
		
		while ( !found && (x = nc.getNext()) != null ) {

			int k = x.eSLabel().indexOf(':');
			Nug att = getAttribute(x,
					attList);
			if ( att != null ){
				// The attribute check compares the element's value for that attribute with the
				// value in attList, case-insensitively.
				cont = att.eS().equalsIgnoreCase(x.getIA(att.eLabel()).eS());
			}
		
			if ( k > -1 && x.eSLabel().substring(k+1)
					.equalsIgnoreCase(node.eSLabel()) && cont) {

				if ( cnt != this.getChldSequence()){
					found = false;
					cnt++;
				} else {
					found = true;
				}

			}  else if (node.eSLabel()
					.equalsIgnoreCase(x.eSLabel()) && cont ){

				if (cnt != this.getChldSequence()) {
					found = false;
					cnt++;
				} else {
					found = true;
				}
			}
		} 
		
		nc.release();

		return x;

	}
	
	/**
	 * Returns the first attList entry that n also carries as an attribute, or null when there is
	 * none.
	 */
	public Nug getAttribute(Nug n,
			Nug attList){
		
		NugCur nc = NugCur.getInst(attList);

		Nug x = null;

		boolean found = false;
		
		while ( !found && (x = nc.getNext()) != null  ){
			
			if ( n.getIA(x.eLabel()) != null ){
				found = true;
			}
		}
		
		nc.release();
		
		return x;
	}

	/**
	 * Searches parent for a child matching n's label, either directly or after a prefix, whose
	 * attribute value agrees with attList. When a node does not match, the search goes into its
	 * first child, so this method follows one descendant line rather than visiting every branch.
	 */
	public Nug getChld(Nug parent, Nug n,
			Nug attList) {

		NugCur nc = NugCur.getInst(parent);

		Nug x = null;

		boolean done = false;

		boolean cont = true;
		
		boolean isprefix = false;

		while ( !done && (x = nc.getNext()) != null ) {

			Nug att = getAttribute(x, attList);

			int k = x.eSLabel().indexOf(':');
			if ( k > -1 ){
				isprefix = x.eSLabel().substring(k+1).equalsIgnoreCase(n.eSLabel());
			}

			if ( att != null ){
				cont 
				= (att.eS().equalsIgnoreCase(x.getIA(att.eLabel()).eS()));

				if ( x.eLabel() == n.eLabel() && !cont ){
					NugCur nnc = NugCur.getInst(x);

					parent = nnc.getNext();
					
					if ( parent != null ){
						x = getChld(parent, n, attList);
					} else {
						done = true;
						x = null;
					}
					nnc.release();
				}
			}
			
			if ( x != null && 
							(( k == -1 && ! x.eSLabel().equalsIgnoreCase(n.eSLabel()) ) || 
							(k > -1 && !isprefix))) {

					NugCur nnc = NugCur.getInst(x);
					// Get the first parent

					if ( (parent = nnc.getNext()) != null ){
						x = getChld(parent, n, attList);
					}

					nnc.release();

			} else {
				if ( x != null && 
								(( k == -1 && x.eSLabel().equalsIgnoreCase(n.eSLabel()) ) || 
								(k > -1 && isprefix)) && cont){
					done = true;
				}
			}
			
			
		}

		nc.release();

		return x;
	}

	/**
	 * For example, prefix "p" turns a Line node into p:Line. Without a matching namespace entry
	 * the label stays as it is.
	 */
	public void setNodeWithPrefix(Nug node) {

		Nug prefix = getPrefix(node);

		if (prefix != null) {
			String name = prefix.eS() + ":" + node.eSLabel();

			node.aLabel(Lug.Really(name));
		}

	}

	/**
	 * Prefixes the node and appends it to the inbound root; inbound must already be set.
	 */
	public Nug insertParent(Nug node) {
		setNodeWithPrefix(node);
		inbound.insTail(node);

		return node;
	}

	/**
	 * Parses the "@" parts of an xpath segment, adds each attribute to attList and sets it on n.
	 * Quoted pairs such as Party@type="Ship" take their value from the quotes, from a calculated
	 * expression, from ":db" result-set fields, or from the inbound path. An unquoted name takes
	 * its value from the calculation, inboundPath, the rule's value (":db_" resolved through the
	 * result set) or the empty string. n's text is then set from nval, except for qualifier rules
	 * that still have more path tokens.
	 */
	public void addAttributesToList(Nug n, String elName,
			Nug attList, Nug nval, boolean moretokens,
			Nug currentElement, Nug value,
			ExpressionEvaluator ee,
			Nug resultSet) {

		int j = elName.indexOf('@');

		Nug nn = null;

		String temp = elName;
		// Check whether more attributes
		String atname = "";
		String svalue = "";
		String calVal = "";

		boolean calcAttrbute = false;
		
		// Problem, qualifier Field with a filter an inbound
		boolean qualifier = currentElement.getIA(lqualifier) != null
				? true : false;

		
		Nug inboundPath = currentElement.getIA(linboundPath);
		

		if (currentElement.getIA(lcalculateAttribute) != null
				&& (currentElement.getL(lExpressions) != null || currentElement
						.getL(lsimpleexpression) != null)) {
			calcAttrbute = true;
			Nug varList = currentElement
					.getL(lsimpleexpression);
			if (varList != null) {
				calVal = SoaWidget.simpleExpression(value,
						varList, resultSet, inbound, expRule);
				
			} 
		}

		// Traced for Party@type="Ship": j=5 and the '=' sits at 10, so the name is "type". The
		// text after the first quote is Ship", cut at the closing quote to Ship.
		while (j != -1) {
			// Check if it is key value pair,
			// No, then it is a placeholder, insert next token value
			int k = temp.indexOf('=');
			int t = temp.indexOf('\"');

			if (k > -1 && t > -1) {
				atname = temp.substring(j + 1, k);
				if ( calcAttrbute ){
					svalue = calVal;
				} else {
					svalue = temp.substring(t + 1);
					t = svalue.indexOf("\"");
					if (t > -1) {
						svalue = svalue.substring(0, t);
						if ( svalue.startsWith(":db")){
							Nug nf = this.getFieldNug(svalue, resultSet);
							if ( nf != null ){
								nf = nf.getHead();
								if ( nf != null )
									svalue = nf.eS();
							}
						} else if ( svalue.startsWith("qinboundPath") || 
										svalue.startsWith("inboundPath")) {
							Nug inbv = getXpathFromInbound(currentElement,value,ee,resultSet);
							if ( inbv != null ){
								svalue = inbv.eS();
							}
						}
					}
				}
				Nug x = Lug.Really(atname);

				// Later pairs are found by moving temp to its next '@' and resetting j to 0.
				temp = temp.substring(k);

				// Set the new attribute value pair
				nn = new Nug(svalue, x);
				
				attList.insTail(nn);
				n.setIA(nn);
				
				j = temp.indexOf('@');
				if (j != -1) {
					temp = temp.substring(j);
					j = 0;
				}

			} else {
				String s = "";
				// This is for the qualifier in inbound with attribute name
				atname = temp.substring(j + 1);
				if ( atname.indexOf('=') != -1){
					atname = atname.substring(0,atname.indexOf('='));
				}
				Nug x = Lug.Really(atname);
			
				if ( calcAttrbute ){
					s = calVal;
					
				} else if ( inboundPath != null ) {
					Nug ret = getInboundValue(inboundPath.eS());
					
					if ( ret != null ){
						nn = new Nug(ret.eS(),x);

						attList.insTail(nn);
						n.setIA(nn);
					}
					
				} else if (value != null) {
					s = value.eS();
					if ( s.startsWith(":db_")){
						Nug nf = this.getFieldNug(s, resultSet);
						if ( nf != null ) {
							nf = nf.getHead();
							if ( nf != null )
								nn = new Nug(nf.eS(),x);
						}
					} else {
						nn = new Nug(value.eS(),x);
					}


					attList.insTail(nn);
					n.setIA(nn);

				} else {
					nn = new Nug("",x);
					attList.insTail(nn);
					n.setIA(nn);
				}

				// No more token for attribute
				j = -1;
			}
			
			// Set the value, only when there is no value for qualifier
			if ( nval != null && ( ! qualifier )) {

				n.aS(nval.eS());
				
			} else if ( nval != null && qualifier && !moretokens ){
				
				n.aS(nval.eS());
			}
		}
	}


	/**
	 * Drops everything up to the first underscore and looks the remainder up as a field. For
	 * example, ":db_ORD.QTY" looks up "ORD.QTY".
	 */
	public Nug getFieldNug(String s, Nug resultSet){
		int k = s.indexOf('_');
		String ns = s;
		if ( k != -1 ){
			ns = s.substring(s.indexOf('_')+1);
		}
		Nug fn = new Nug(ns,lfield);	
		return getFieldValues(fn, resultSet);
		
	}

	/**
	 * Returns the last child of resN whose label equals the part of the field after its first dot,
	 * case-insensitively. For example, "ORD.QTY" matches a QTY child.
	 */
	public Nug getDbResult(Nug resN, Nug fld) {

		NugCur nc = NugCur.getInst(resN);
		
		String s = fld.eS();
		int k = s.indexOf('.');
		if (k != -1) {
			s = s.substring(k + 1);
		}

		Nug n = null;

		Nug ret = null;
		
		while ((n = nc.getNext()) != null) {
			if (n.eSLabel().equalsIgnoreCase(s)) {
				ret = n;
			}
		}
		
		nc.release();

		return ret;
	}

	/**
	 * Collects every matching value in the result set into a new value container. A dotted field
	 * splits into table and column: "ORD.QTY" searches for column QTY, both as written and in
	 * upper case, and uses ORD to pick the nested BpcsDoc entry. A field labelled name is used
	 * whole as the column. BpcsDoc children, children labelled with the column, and children
	 * holding a BpcsDoc are each searched. Only a null result set returns null; no matches give an
	 * empty container.
	 */
	public Nug getFieldValues(Nug field, Nug resultSet) {

		String col = null;
		
		Nug dbName = null;
		Nug ucDBName = null;

		if (resultSet == null) {
			return null;
		}

		int i = -1;

		NugCur nc = resultSet.getNCColl();

		Nug ne = null;

		Nug value = new Nug("", lvalue);

		// A Nug labelled name is used as an alias column, with no table part and no upper-case
		// variant.
		if (field.eLabel().eS().equalsIgnoreCase("name")) {
			col = field.eS();
			dbName = Lug.Really(col);
		} else {
			col = field.eS();

			if ( col != null ){
				i = field.eS().indexOf('.');
			}
			dbName = Lug.really(col);//Database
			ucDBName = Lug.Really(col.toUpperCase());//Token
			
			if (i > -1) {
				col = col.substring(0, i);
				String s = field.eS().substring(i + 1);
				dbName = Lug.Really(s);//database
				ucDBName = Lug.Really(s.toUpperCase());//token
			}
		}

		while ((ne = nc.getNext()) != null) {
			Nug o = ne.getL(dbName);
			Nug uc = ne.getL(ucDBName);
			
			Nug v = null;

			if (ne.eLabel() == lBpcsDoc) {// BPCSDoc

				if (o == null && uc == null) {
					// Loop through the other structure in this
					NugCur nnn = NugCur.getInst(ne);
					Nug p = null;
					while ((p = nnn.getNext()) != null) {
						o = p.getL(dbName);
						uc = p.getL(ucDBName);

						if (p != null
								&& p.eLabel().eS().equalsIgnoreCase(col)
								&& (o != null || uc != null)) {
							if ( o != null ){
								v = new Nug(o.eS(), dbName);
								
							} else {
								v = new Nug(uc.eS(), ucDBName);
							}
							value.insTail(v);
						} else if ( o == null && uc == null ){
							continue;
						} else {
							if ( o != null ){
								v = new Nug(o.eS(), dbName);
								
							} else {
								v = new Nug(uc.eS(), ucDBName);
							}
							value.insTail(v);
						}
					}
					nnn.release();
				} else {
					
					if ( o != null ){
						v = new Nug(o.eS(), dbName);
						
					} else {
						v = new Nug(uc.eS(), ucDBName);
					}
					value.insTail(v);
				}

			} else {

				if (dbName != null) {
					
					if (ne.eLabel().eS().equalsIgnoreCase(dbName.eS())) {

						if (ne.eLabel() == dbName.eLabel()) {
							v = new Nug(ne.eS(), dbName);
						} else {
							v = new Nug(ne.eS(), ucDBName);
						}
						value.insTail(v);
					} else if (ne.getL(lBpcsDoc) != null) {
						Nug nnn = ne.getL(lBpcsDoc);

						o = nnn.getL(dbName);
						uc = nnn.getL(ucDBName);

						if (o == null && uc == null) {
							getBpcsDoc(ne,dbName, col, value);
						} else {
							if ( o != null ){
								v = new Nug(o.eS(), dbName);
								
							} else {
								v = new Nug(uc.eS(), ucDBName);
							}
							value.insTail(v);
						}
					} else {
						if ( o == null && uc == null ){
							continue;
						}
						if ( o != null ){
							v = new Nug(o.eS(), dbName);
							
						} else {
							v = new Nug(uc.eS(), ucDBName);
						}
						value.insTail(v);
					}
				}

			}
		}

		return value;
	}

	/**
	 * Searches parentN's children for the column, descending one more level into nested BpcsDoc
	 * entries. Each match is appended to value as a new node, except a child labelled like the
	 * column, which is appended itself.
	 */
	private void getBpcsDoc(Nug parentN, Nug dbName, String col,
			Nug value) {

		// Loop through the other structure in this
		NugCur nnn = NugCur.getInst(parentN);
		Nug p = null;

		Nug ucDBName = Lug.Really(col.toUpperCase());
		Nug v = null;
		
		while ((p = nnn.getNext()) != null) {
			Nug o = p.getL(dbName);
			Nug uc = p.getL(ucDBName);

			if (p != null
					&& p.eLabel().eS().equalsIgnoreCase(col)
					&& (o != null || uc != null)) {

				if ( o != null ){
					v = new Nug(o.eS(), dbName);
				} else {
					v = new Nug(uc.eS(), ucDBName);
				}
				
				value.insTail(v);
			} else {

				if (p.eLabel().eS().equalsIgnoreCase("BpcsDoc")) {

					NugCur nn = NugCur.getInst(p);
					Nug pp = null;
					while ((pp = nn.getNext()) != null) {
						o = pp.getL(dbName);
						uc = pp.getL(ucDBName);

						if (pp != null
								&& pp.eLabel().eS()
										.equalsIgnoreCase(col)
								&& (o != null || uc != null )) {
							if ( o != null ){
								v = new Nug(o.eS(), dbName);
							} else {
								v = new Nug(uc.eS(), ucDBName);
							}
							value.insTail(v);
						} else if ( o == null && uc == null ){
							continue;
						} else {
							if ( o != null ){
								v = new Nug(o.eS(), dbName);
							} else {
								v = new Nug(uc.eS(), ucDBName);
							}
							value.insTail(v);
						}
					}

					nn.release();

				} else if (p.eLabel().eS().equalsIgnoreCase(dbName.eS())) {
					value.insTail(p);
				} else {
					
					if ( o == null && uc == null ){
						continue;
						
					} else {
						if ( o != null ){
							v = new Nug(o.eS(), dbName);
						} else {
							v = new Nug(uc.eS(), ucDBName);
						}
						value.insTail(v);
					}
				}
			}
		}
		nnn.release();
	}

	/**
	 * Creates a new translator each time. The translationRequired attribute wins over translation,
	 * and one of the two must be present. Accounting entity, location and tenant id have dedicated
	 * lookups. Other kinds use the cross-reference by xpath and noun; a blank result there falls
	 * back to the LXGlobal element named by the rule, and a null result falls back to the
	 * translator's generic lookup.
	 */
	public String getTranslation(String attvalue, Nug cEl) {

		String s = null;

		if ( lxbodT != null){
			lxbodT = null;
		}
		
		lxbodT = new LXBODTranslation(security);
		
		// Dataelement, check for translation
		Nug transReq = cEl.getIA(ltranslationRequired);
		if ( transReq == null ){
			transReq = cEl.getIA(ltranslation);
		}
		
		if ( transReq.eS().equalsIgnoreCase("AccountingEntity") || 
				transReq.eS().equalsIgnoreCase("AccountingEntityID")){
			return lxbodT.getLxToBodAccountingEntity(attvalue);
		} else if ( transReq.eS().equalsIgnoreCase("location")){
			return lxbodT.getLxToBodLocation(attvalue);
		} else if ( transReq.eS().equalsIgnoreCase("tenantid")){
			return lxbodT.getLXToBODTenantIdTranslation(attvalue);
		} else {
		
			Nug xp = cEl.getIA(lxpath);
			if (xp != null) {
				s = FactCrossReference.getBodValueFromLxValue(attvalue, xp.eS(), noun);
				if (s != null && s.trim().length() == 0 && cEl.getIA(lname) != null)
					s = LXGlobalElements.getElement(cEl.getIA(lname).eS());
			}

			if (s == null) {
				s = lxbodT.getLXToBODTranslation(attvalue,cEl.getNCColl(), noun);
			}
		
			return s;
		}
	}

	/**
	 * Tenant, accounting entity, location and lid kinds return their translation directly.
	 * "revisionid" records lxval as the revision id and returns it unchanged. "dataelement"
	 * translates against attvalue when it is given and the current element otherwise. Any other
	 * kind returns lxval as it is.
	 */
	public String getLxToBodId(String lxval, String type,
			Nug attvalue, Nug currentElement) {
		
		boolean acct = type.equalsIgnoreCase("accountingentity")
				|| type.equalsIgnoreCase("accountingentityid");
		
		boolean loc =  type.equalsIgnoreCase("location")
			    || type.equalsIgnoreCase("locationid");
		
		boolean ten =  type.equalsIgnoreCase("tenantid")
		                || type.equalsIgnoreCase("tenant");
		
		boolean dataE =  type.equalsIgnoreCase("dataelement");

		boolean revId =  type.equalsIgnoreCase("revisionid");


		boolean lid = type.equalsIgnoreCase("lid");

		if ( ten ){
			return getTranslatedTenantId(lxbodT);
		} else if (acct) {
			return getTranslatedAccountingEntity(lxval, lxbodT);
		} else if (loc) {
			return getTranslatedLocation(lxval, lxbodT);
		} else if ( lid ){
			return getFortressId();
		}
		
		if (revId) {
			setRevisionId( new Nug(lxval, lVariationId));
		}

		if (dataE) {
			if ( attvalue != null)
				return getTranslation(lxval, attvalue);
			else
				return getTranslation(lxval, currentElement);
		}
		
		return lxval;
	}

	
	public String getTranslatedTenantId(LXBODTranslation lxbodT){
		return lxbodT.getTenantID();
	}

	/**
	 * Creates a translator only when none exists, unlike getTranslation, which always replaces it.
	 */
	public void setBodTranslator(Nug security){
		if ( lxbodT == null){
			lxbodT = new LXBODTranslation(security);
		}
	}
	
	/**
	 * Builds the system-of-record value for lxVal from the accounting entity and location through
	 * the translator, which must be set.
	 */
	public String makeSystemElement(String lxVal,
			Nug sor,
			String ae, String loc) {
	
		return lxbodT.getSorFromLx(lxVal, noun, sor, loc, ae);
	}

	/**
	 * Variant that also passes the tenant id.
	 */
	public String makeSystemElement(String lxVal, Nug sor,
			String ae, String loc, String tenant) {

		return lxbodT.getSorFromLx(lxVal, noun, sor, loc, ae, tenant);
	}
	
	public String getTranslatedAccountingEntity(String lxValue, LXBODTranslation lxbodT){
		
		return lxbodT.getLxToBodAccountingEntity(lxValue);
	}
	// End of class BodBuilder

	public	String	getTranslatedLocation(String lxValue,LXBODTranslation bodTranslation) {
		// Uses the translator passed in rather than the field.
		return bodTranslation.getLxToBodLocation(lxValue);
	}

	public String getLXToBODEnterpriseHierarchyTranslation(String attvalue) {
		return lxbodT.getLXToBODEnterpriseHierarchyTranslation(attvalue);
	}

	/**
	 * Picks one handler by the first test that matches, in this order: enumerations, timestamp,
	 * verb, inbound path, repeating element or children, concatenation, condition, normal
	 * attributes, SQL, date time, amount, translation, simple expression, widget, substring,
	 * instructions, work element. A rule matching none returns value unchanged.
	 */
	public Nug processSpecial(Nug cEl,Nug value,Nug parent,ExpressionEvaluator ee,Nug resultSet) {
		if (cEl.getL(lEnumerations) != null) 
			return	processEnumerations(cEl,value,ee,resultSet);
		else if (cEl.getL(lTimestamp) != null)
			return	processTimestamp(cEl,value,resultSet);
		else if (cEl.getIA(lverb) != null) 
			return	processVerbElement(cEl,value,ee,resultSet);
		else if (cEl.getL(lInboundPath) != null|| cEl.getIA(linboundPath) != null ) 
			return	getXpathFromInbound(cEl,value,ee,resultSet);
		else if (cEl.getIA(lRepeatingElement) != null) {
			cEl.getIA(lxpath);
			value = processRepeatingElement(cEl,value,parent,ee,resultSet,getNonExisting());
			removeTempVars();
			return value;
		} else if (cEl.getIA(lRepeatingElement) == null && 
				(cEl.getL(lRepeatingChildren) != null)) 
				return processRepeatingElement(cEl,value,parent,ee,resultSet,getNonExisting());
		else if (cEl.getL(lConcatenation) != null) 
			return	processConcatenation(cEl,value,ee,resultSet);
		else if (cEl.getL(lCondition) != null) {
			boolean empty = false;
			if(cEl.getIA(lexecuteMethod)!= null && cEl.getIA(lexecuteMethod).eS().equalsIgnoreCase("empty"))
				empty = true;
			// After a condition, a false pass marker drops any BpcsDoc result. A true pass has its
			// markers removed by removeElements, and the Attribute child is always dropped.
			value = processConditional(value,cEl,empty,null,ee,resultSet);
			Nug p = value.getL(lpass);
			if (p != null && !p.eBoo()) {
				if (value.getL(lBpcsDoc) != null)
					value.delL(lBpcsDoc);
			}else {
				value = removeElements(value);
			}
			if(value.getL(lAttribute) != null)
				value.delL(value.getL(lAttribute));
			return value;
		} else if (cEl.getL(lNormalAttribute) != null) { 
			value = setAttributes(cEl,value,ee,resultSet);
			if (cEl.getL(lWorkElement) != null)
				value = setWorkElement(cEl.getL(lWorkElement),resultSet,inbound,value,ee);
			if(cEl.getL(lSqlDefinition) != null)
				value = processSqlDefinition(cEl,value,ee,resultSet);
			return value;
		}
		else if (cEl.getL(lSqlDefinition) != null ) { 
				value = processSqlDefinition(cEl,value,ee,resultSet);
				value = removeElements(value);
				return value;
		}
		else if (cEl.getL(lDateTime) != null && cEl.getL(lCondition) == null) { 
				return processDateTime(cEl,value,resultSet,ee);
		}else if (cEl.getL(lAmount) != null|| cEl.getL(lQuantity) != null) {
			return processAmount(cEl,value,resultSet);
		}
			
		else if (setDataElement == false && cEl.getIA(ltranslation) != null && 
					!cEl.getIA(ltranslation).eS().equalsIgnoreCase("true") && !cEl.getIA(ltranslation).eS().equalsIgnoreCase("none")) {
			return processTranslation(cEl,value);
		} else if (cEl.getL(lsimpleexpression) != null) {
			return	processSimpleExpression(cEl,value,resultSet);
		} else if (cEl.getIA(lwidget) != null) 
			return	processWidget(cEl,value,ee,resultSet);
		else if (cEl.getL(lWorkElement) != null && cEl.getL(lWorkElement).getL(lSubstring) != null) 
			return	processSubstring(cEl.getL(lWorkElement).getL(lSubstring),value,resultSet);
		///this should be at the end always
		else if (cEl.getL(lExecuteInstruction) != null) {
			// Instructions run for their effect on value's tree and the result set. This branch
			// returns value itself rather than the call's result.
			executeAllInstructions(cEl,value,false,resultSet,true,cEl,ee);
		}
		else if(cEl.getL(lWorkElement) != null)  
			value = setWorkElement(cEl.getL(lWorkElement),resultSet,inbound,value,ee);
		return	value;
	}

	/**
	 * Deletes entries marked temp from the non-existing container once a repeating element is
	 * done, so they are not merged into later rules.
	 */
	public void removeTempVars()
	{
		NugCur nsrsn = NugCur.getInst(getNonExisting());
		Nug n = null;
		while((n = nsrsn.getNext()) != null)
		{
			if(n.getIA(ltemp) != null)
			{
				nsrsn.del();
				nsrsn.clear();
			}
		}
		nsrsn.release();
	}

	/**
	 * Dispatches on the widget attribute, compared case-insensitively. firstnonblank also needs a
	 * Fields child. defaultIfBlank translates its result when the rule has a translation. The
	 * DateTime child is consulted only after the named widgets above it fail to match.
	 */
	public	Nug	processWidget(Nug cEl,Nug value,ExpressionEvaluator ee,Nug resultSet) {
		Nug	fields = cEl.getL(lFields);
		Nug	widg = cEl.getIA(lwidget);	
		if (fields != null && widg.eS().equalsIgnoreCase("firstnonblank")) {
			value = SoaWidget.firstNonBlank(value,resultSet,fields);
		} else if (widg.eS().equalsIgnoreCase("defaultIfBlank")) {
			value = SoaWidget.defaultIfBlank(value,resultSet,cEl);
			if (cEl.getIA(ltranslation) != null) {
				String s = getTranslation(value.eS(),cEl);
				value.aS(s);
			}
		}
		else if (widg.eS().equalsIgnoreCase("defaultIfEqual") || widg.eS().equalsIgnoreCase("choice") )
		{
				Nug varList = cEl.getL(lvariables);
				String	def = null;
				if(cEl.getIA(lvalue) != null)
					def = cEl.getIA(lvalue).eS();
				value = SoaWidget.defaultIfEqual(value,varList,resultSet,ee.getSoapi(),def);
		} else if (widg.eS().equalsIgnoreCase("simpleexpression")) {
				Nug varList = cEl.getL(lsimpleexpression);
                String val = SoaWidget.simpleExpression(value,varList,resultSet,inbound,expRule);
				if (val != null)
					value.aS(val);
		} else if (cEl.getL(lDateTime) != null) {
				value = processDateTime(cEl,value,resultSet,ee);	
		}
		else if (widg.eS().equalsIgnoreCase("timestamp")) {
				String val = SoaWidget.getTimeStamp();
				if (val != null)
					value.aS(val);
		} else if ((widg.eS().equalsIgnoreCase("NormalAttribute") || widg.eS().equalsIgnoreCase("Attribute")))
               setAttributes(cEl,value,ee,resultSet);
		else if (widg.eS().equalsIgnoreCase("concatenation")) {
			value = processConcatenation(cEl,value,ee,resultSet);
		} else if (widg.eS().equalsIgnoreCase("amount")) {
			value = processAmount(cEl,value,resultSet);
		}
		return	value;
	}

	/**
	 * Only the arithmetic type of simple expression is evaluated here; other types return value
	 * unchanged.
	 */
	public Nug processSimpleExpression(Nug cEl,Nug value,Nug resultSet){
		Nug	se = cEl.getL(lsimpleexpression);
		Nug	type = se.getIA(ltype);
		if(type != null && type.eS().equalsIgnoreCase("arithmetic")){
			value = SoaWidget.calculateArithmetcExpression(se,value,resultSet,inbound);
		}
		return value;
	}

	/**
	 * Chooses a path and resolves it. The value attribute is used when there is no inboundPath
	 * attribute, and then overridden in turn by an InboundPath child, qinboundPath, or
	 * inboundPath. With searchElement, the inboundPath is cut at its '@'. A ":var_" prefix is
	 * removed in place, so ":var_Qty" becomes "Qty" on the rule itself. The found node is copied,
	 * so the caller cannot change the source.
	 */
	public Nug getXpathFromInbound(Nug cEl,Nug value,ExpressionEvaluator ee,Nug resultSet) {
		Nug	inb = cEl.getL(lInboundPath);//bod match value
		Nug	qinb = cEl.getIA(lqinboundPath);//quote
		Nug	inbpath = cEl.getIA(linboundPath);//input big bod value
		Nug normA = cEl.getL(lNormalAttribute);
		Nug search = cEl.getIA(lsearchElement);
		Nug v = cEl.getIA(lvalue);
			String xpath = "";
			if (normA != null)
				value = setAttributes(cEl,value,ee,resultSet);
				if (v != null && inbpath == null)
				{
					if (v.eS().startsWith(":var_"))
					{
						v.aS(v.eS().substring(v.eS().indexOf('_') + 1));
					}
						xpath = v.eS();
				}
				if (inb != null) 
					xpath = inb.getIA(lxpath).eS();
				else if (qinb != null) 
					xpath = qinb.eS();
				else if (inbpath != null) {

				  if (search != null) 
				  {
					int k = inbpath.eS().indexOf("@");
					if (k != -1)
						xpath = inbpath.eS().substring(0,k);
					else
						xpath = inbpath.eS();
				  } else {
					xpath = inbpath.eS();
				  }
			      }
				// When a message and a value attribute are set, that attribute names the child read
				// from it, overriding any xpath chosen above.
				if ((msg != null) && v != null)
				{
					if(v.eS().startsWith(":var_"))
						v.aS(v.eS().substring(v.eS().indexOf('_') + 1));
					xpath = v.eS();
					value = msg.getL(Lug.really(xpath));
				}
				// This lookup runs only when value is null, that is, when a null value was passed
				// in or the message had no child with that label.
				if (value == null) {
					Nug ret = getInboundValue(xpath,resultSet);
					if(ret == null)
						ret = getInboundFromStoredValue(xpath,value);
					if (ret != null)
						value = new Nug(ret.eS(), ret.eLabel());
					if (ret != null)
						Log.addLog(316,ret.eS(),ret,value,"BodBuilder:getXpathFromInbound");
				}
		return	value;
	}

	/**
	 * Compares value's text with each enumeration's value attribute, case-insensitively, and
	 * replaces it with that enumeration's name. For example, value "A" with an entry value="A"
	 * name="Active" becomes "Active". When several entries match, the last one wins. With no
	 * match, the rule's value attribute is used as a default when present.
	 */
	public Nug	processEnumerations(Nug	cEl,Nug	value,ExpressionEvaluator ee,Nug resultSet)
	{
		NugCur	enuC = NugCur.getInst(cEl.getL(lEnumerations));
		Nug	att = cEl.getL(lNormalAttribute);
	 	Nug def = cEl.getIA(lvalue);
		enuC.clear();
		Nug	enu = null;		
		boolean		found = false;
		String	s = null;

		while((enu = enuC.getNext()) != null)
		{
			if(enu.getIA(lvalue) != null && value.eS().equalsIgnoreCase(enu.getIA(lvalue).eS()) )
			{
				s = enu.getIA(lname).eS();
				value = new Nug(s,value.eLabel());
				found = true;
			}
		}
		if (!found && def != null)
			value.aS(def.eS());
		if (att != null) {
			value = setAttributes(cEl,value,ee,resultSet);
		}
		enuC.release();
		Log.addLog(321,"processEnumerated",cEl,value,"BodBuilder:processEnumerations");
		return	value;
	}

	/**
	 * Builds a new value that keeps the text and attributes of the given one, then appends each
	 * concatenation entry in turn. Entries without a field are skipped unless their type is
	 * messageid. Fields can come from LXGlobal, ":db_" columns (searched in BpcsDoc, then value's
	 * first child, the result set and the non-existing container), ":var_" variables, constants,
	 * or a blank. Attributes, SOR building and translation are applied at the end.
	 */
	public	Nug	processConcatenation(Nug	cEl,Nug	value,ExpressionEvaluator ee,Nug resultSet)
	{
		Nug	attrNug = cEl.getL(lNormalAttribute);
		Nug	concN = cEl.getL(lConcatenation);
		Nug	resN = value.getL(lBpcsDoc);
		NugCur		enuC = null;
		String url = "lid://";
				Nug		res = value.getHead();
				if (concN != null)
					enuC = NugCur.getInst(cEl.getL(lConcatenation));
				else
					enuC = NugCur.getInst(cEl);
		Nug	translation = cEl.getIA(ltranslation);
		Nug	srid = cEl.getIA(lsrid);
		Nug	enu = null;		
		// All-blank text is reduced to empty, so padding and constants start from nothing.
		if(value != null && value.eS().trim().length() == 0)
			value.aS("");
		Nug atN = value.getInstaTell();
		value = new Nug(value.eS(),value.eLabel());
		if (atN != null) {
			NugCur nc = NugCur.getInst(atN);
			Nug n = null;
			while ((n = nc.getNext()) != null)
			{
				value.setIA(n);
			}
			nc.release();
		}
		Nug	fn = null;
		while((enu = enuC.getNext()) != null)
		{
			Nug		type = enu.getIA(ltype);	
			Nug	pad = enu.getIA(lzeroPad);
			Nug	len = enu.getIA(llength);
			Nug	blkPad = enu.getIA(lblankPad);
			Nug	myT = enu.getIA(ltype);
			Nug	fld = enu.getIA(lfield);
			boolean isMessageId = (myT != null && myT.eS().equalsIgnoreCase("messageid"));
			char fc = ' ';
			// entries without a field are skipped unless they are a message id
			if(fld == null && !isMessageId)
				continue;
			String fs = "";
			if(!isMessageId)
			 fs = enu.getIA(lfield).eS();
			if(fs != null && fs.length() > 0)
				fc = fs.charAt(0);
			fn = null;	
			if(isMessageId)
			{
					String	var;
					var = GlobalVariation.getDateTimeVariationId();
					value.aS(value.eS() + var);
			}
			else if(type != null && type.eS().equalsIgnoreCase("LXGlobal"))
			{
				String s = gEl.getElement(fld.eS());
				if (s != null)
					fn = new Nug(s,Lug.really(fld.eS()));
			}
			else if(fs.indexOf(":db_") > -1){
				fs = fs.substring(fs.indexOf("_") + 1);
				if(res != null)
				{
					int k = fs.indexOf('.');
					if(k != -1)
						fs = fs.substring(k + 1);
					if(resN != null)
						fn = resN.getNCColl().getNext().getL(Lug.Really(fs));
					if(fn == null) 
						fn = res.getL(Lug.Really(fs));
					// value's first child is removed after it has been read, so it does not remain
					// in the output.
					value.delL(res);
				}
				if(fn == null)
				{
					fn = getFieldNug(fs,resultSet);
					Nug gl = getNonExisting();
					if(fn == null ||( fn.getHead() == null && gl != null))
					fn = gl.getL(Lug.Really(fs));
			    	if(fn == null )
					{
							value.aS(value.eS());
							fn = value;
					}
				}
	      	  }
			else if((fs.indexOf(":var_")) != -1)
				{
					fs = fs.substring(fs.indexOf("_") + 1);
					fn = getFieldNug(fs,resultSet);
				}
				else if(type != null && type.eS().equalsIgnoreCase("constant"))
				{
					if(fc == '/' && (value.eS() == null || value.eS().trim().length() == 0))
						fs = fs.substring(1);
					if(fs != null && fs.equalsIgnoreCase(url))
						value.aS(fs + value.eS());
					else 
						value.aS(value.eS() + fs);
				}
				else if(type != null && type.eS().equalsIgnoreCase("constantblank"))
				{
						fn = new Nug(" ",lfield);
				}
				else
					fn = getFieldNug(enu.getIA(lfield).eS(),resultSet);
		if(fn != null)
		{
			if(fn.getHead() != null){
				fn = fn.getHead();
			}
			String s = fn.eS();
			StringBuffer buf = new StringBuffer();
			int	l = s.length();
			int width = 0;
			if(len != null)
				width = len.eI();
			// zeroPad pads on the left to the length attribute, so "42" with length 5 gives
			// "00042". blankPad pads on the right, so "ab" with length 4 gives "ab  ". Without
			// padding, text longer than the length is cut: "abcdef" with length 3 replaces the
			// whole value with "abc".
			if(pad != null)
			{
				if (l < width)
				{
					for(int i = 0; i < width-l; i++) 
						buf.append("0");
					buf.append(s);
				}
				else
					buf.append(s);
				value.aS(value.eS() + buf.toString());
			} else if(blkPad != null){
				int t = 0;
				for( t = 0; t < l; t++) {
					buf.append(s.charAt(t));
				}
				for( ; t < width; t++) {
						buf.append(" ");
				}
				value.aS(value.eS() + buf.toString());
			}
			else{
				if(width != 0 && s.length() > width){
					value.aS(s.substring(0,width));
				}else{
					value.aS(value.eS() + s);
				}
			}

		}
	}
		//if there is an attribute and the concatenation did not produce a lid, set the attributes
		enuC.release();
		// Attributes are applied only when the concatenation set no lid attribute and the incoming
		// value had none.
		if(attrNug != null && value.getIA(llid) == null && (atN == null || atN.getHead() == null) ){
			value = setAttributes(cEl,value,ee,resultSet);
		}
		// With translation sorlxxref and srid="true", the result becomes a system-of-record value.
		// Other translations except none and lid go through fetchAttValue.
		if(isSorNoun(translation) && srid != null && srid.eS().equalsIgnoreCase("true")) {
			value = makeSorSystem(value);
			Log.addLog(997,value,"BodBuilder:makesornound");
		} else if (translation != null && !translation.eS().equalsIgnoreCase("none") && !translation.eS().equalsIgnoreCase("lid"))
		{
			String s = fetchAttValue(value.eS(),translation.eS(),cEl,cEl);
			value.aS(s);
		}
		Log.addLog(313,value.eS(),cEl,value,"BodBuilder:processConcatenation");
		return	value;
	}

	/**
	 * Creates a new translator and builds the SOR value from the value's accountingEntity and
	 * location attributes and the tenant id. The most specific overload that the present
	 * attributes allow is used. A value with neither attribute gets a null result assigned.
	 */
	public Nug makeSorSystem(Nug value) {
		if (lxbodT != null)
			lxbodT = null;
		lxbodT = new LXBODTranslation(security);
		Nug	sor = new Nug("",lSor);
			String lxVal = value.eS();
			Nug 	accountingE = value.getIA(laccountingEntity);
			Nug location = value.getIA(llocation);
			String tenant = lxbodT.getTenantID();
			String s = null;
			if (location != null && accountingE != null && tenant != null) {
				 s = makeSystemElement(lxVal, sor, accountingE.eS(), location.eS(),tenant);
			 } else if (location != null && accountingE != null) {
				
				s = makeSystemElement(lxVal, sor, accountingE.eS(), location.eS());
			} else if (location != null) {
				s = makeSystemElement(lxVal, sor, "", location.eS());
			} else if (accountingE != null) {
				 s = makeSystemElement(lxVal, sor, accountingE.eS(),"");
			}
			value.aS(s);
			Log.addLog(314,"lxval=" + lxVal,null,value,"BodBuilder:makeSorSystem");
		return value;
	}


	/**
	 * Copies value and whichever of the accounting entity, location, lid and variation id children
	 * sor holds, as attributes, and puts the copy first under parent.
	 */
	protected void insertNounID(Nug parent, Nug sor,Nug value) {
		Nug nn = new Nug(value.eS(),value.eLabel());
		if(sor.getL(laccountingEntiryID) != null)
			nn.setIA(sor.getL(laccountingEntiryID));
		if (sor.getL(llocationID) != null)
			nn.setIA(sor.getL(llocationID));
		if (sor.getL(llid) != null)
			nn.setIA(sor.getL(llid));
		if (sor.getL(lvariationID) != null)
			nn.setIA(sor.getL(lvariationID));
		parent.insHead(nn);
	}

	/**
	 * Applies sor's schemeAgencyID and nounVal only when both sor and value carry that identifier.
	 */
	protected void setNounIdentifier(Nug value, Nug sor,String nounVal)
	{
			Nug sa = value.getIA(lschemeAgencyID);
			if (sor.getL(lschemeAgencyID) != null && sa != null) {
				value.setIA(sor.getL(lschemeAgencyID));
				value.aS(nounVal);
			}
	}

	/**
	 * Writes each field value into value in turn, so the last one remains. When translate is on
	 * and no values exist, the empty string is translated as DataElement instead.
	 */
	public void getMyField(Nug fld,Nug att,Nug value,boolean translate,Nug resultSet) {
		if(fld != null) {
			Nug r = getFieldValues(fld,resultSet);	
			String	attVal = null; 
			if(r != null && r.getHead() == null && translate) {
				attVal = fetchAttValue("","DataElement",att,att);
				value.aS(attVal);
				return;
			}

			NugCur	evC = NugCur.getInst(r);
			Nug	ncc	= null;
			while( (ncc = evC.getNext()) != null) {
				if(translate)
					attVal = fetchAttValue(ncc.eS(),"DataElement",att,att);
				else
					attVal = ncc.eS();
				value.aS(attVal);
			}
			evC.release();
		}
	}

	/**
	 * Applies the NormalAttribute entries whose xpath attribute equals value's xpath attribute.
	 * Each entry may draw its text from a condition, a translation, a field (from resN first, then
	 * the result set), a default, a timestamp class, a concatenation or an inbound path. These
	 * later sources run after the earlier ones, so they overwrite them.
	 */
	public Nug addAttributesToNug(Nug cEl, Nug value, Nug resN, Nug parent,
			ExpressionEvaluator ee, Nug resultSet) {
		if (cEl == null || cEl.getL(lNormalAttribute) == null)
			return value;

		NugCur nc = NugCur.getInst(cEl.getL(lNormalAttribute));
		if (nc == null || nc.getHead() == null) {
			nc.release();
			return value;
		}

		nc.clear();
		Nug nxtA = null;
		String name = "";
		Nug fld = null;
		Nug defVal = null;
		Nug classtype = null;
		Nug tranN = null;
		Nug concat = null;
		Nug we = null;

		while ((nxtA = nc.getNext()) != null) {
			if (nxtA.getIA(lxpath) == null || value.getIA(lxpath) == null
					|| !(nxtA.getIA(lxpath).eS().equalsIgnoreCase(value.getIA(lxpath).eS())))
				continue;

			boolean setField = false;
			we = nxtA.getL(lWorkElement);
			Nug cond = nxtA.getL(lCondition);
			Nug inboundP = nxtA.getIA(linboundPath);
			concat = nxtA.getL(lConcatenation);
			defVal = nxtA.getIA(lvalue);
			if (nxtA.getIA(lname) != null) {
				name = nxtA.getIA(lname).eS();
			}
			if (nxtA.getIA(lfield) != null) {
				fld = nxtA.getIA(lfield);
			}
			if (nxtA.getIA(lclasstype) != null) {
				classtype = nxtA.getIA(lclasstype);
			}
			// An Index work element's value becomes both the entry's value attribute and its
			// default.
			if (we != null && we.getIA(ltype) != null
					&& we.getIA(ltype).eS().equalsIgnoreCase("Index")) {
				nxtA.setIA(we.getIA(lvalue));
				defVal = we.getIA(lvalue);
			}
			tranN = nxtA.getIA(ltranslation);

			boolean translate = false;
			if (tranN != null && tranN.eS() != null) {
				// Any translation other than "none" turns translation on, including "true".
				translate = tranN.eS().equalsIgnoreCase("true") || !tranN.eS().equalsIgnoreCase("none");
			}
			Nug na = new Nug(" ", Lug.Really(name));
			if (cond != null) {
				Nug xvalue = doConditionProcessing(nxtA, cEl, value, resultSet, inbound, true, ee);
				if (xvalue != null) {
					if (translate) {
						na = translateAttribute(tranN, fld, xvalue, defVal, na, lxbodT, nxtA, resN, resultSet);
						setField = true;
					} else {
						na = xvalue.getIA(na.eLabel());
					}
					if (na != null) {
						value.setIA(na);
						setField = true;
					}
				}
			} else if (translate) {
				na = translateAttribute(tranN, fld, null, defVal, na, lxbodT, nxtA, resN, resultSet);
				value.setIA(na);
			}
			if (!translate && fld != null) {
				Nug r = null;
				if (resN != null) {
					r = getDbResult(resN, fld);
				}
				if (r != null)
					na.aS(r.eS());
				else {
					r = getFieldValues(fld, resultSet);
					NugCur evC = r.getNCColl();
					if (evC != null && evC.getHead() != null) {
						na.aS(evC.getHead().eS());
					}
				}
				value.setIA(na);
			}
			if (defVal != null) {
				if (na != null) {
					na.aS(defVal.eS());
				}
				if (value != null)
					value.setIA(na);
			} else if ((na != null && setField == false && translate == false)
					&& (fld == null && defVal == null && inboundP == null && classtype == null)) {
				na.aS("");
				if (value != null) {
					value.setIA(na);
				}
			}
			if (classtype != null && classtype.eS().equalsIgnoreCase("timestamp")) {
				String val = SoaWidget.getTimeStamp();
				na.aS(val);
				value.setIA(na);
			}

			if (concat != null) {
				Nug concV = processConcatenation(nxtA, na, ee, resultSet);
				na.aS(concV.eS());
				value.setIA(na);
			}
			if (inboundP != null) {
				Nug ret = getInboundValue(inboundP.eS());
				if (ret != null) {
					na.aS(ret.eS());
					value.setIA(na);
				}
			}

		}
		nc.release();
		return value;
	}

	/**
	 * "lid" sets the logical id. "accountingentity" leaves na unchanged. Other kinds translate in
	 * this order: the conditioned value with the field refreshed, the column found in resN, the
	 * field from the result set, the default, or the empty string.
	 */
	protected Nug translateAttribute(Nug tranN, Nug fld, Nug xvalue,
			Nug defVal, Nug na, LXBODTranslation lxbodT, Nug nxtA, Nug resN,
			Nug resultSet) {
		String s = null;
		if (tranN != null && tranN.eS().equalsIgnoreCase("lid")) {
			na.aS(getFortressId());
		}
		else if (tranN != null && tranN.eS().equalsIgnoreCase("accountingentity")) {
			// accounting entity values are left as they are
		}
		else {
			if (fld != null && xvalue != null) {
				getMyField(fld, nxtA, na, true, resultSet);
				s = fetchAttValue(xvalue.eS(), tranN.eS(), na, nxtA);
				na.aS(s);
			} else if (fld != null) {
				if (resN != null) {
					int i = fld.eS().indexOf(".");
					Nug l = null;
					if (i != -1) {
						l = Lug.really(fld.eS().substring(i + 1));
					} else {
						l = Lug.Really(fld.eS());
					}
					Nug x = resN.getL(l);
					if (x != null) {
						s = fetchAttValue(x.eS(), tranN.eS(), nxtA, nxtA);
						na.aS(s);
					}	
					else
						getMyField(fld, nxtA, na, true, resultSet);
				} else {
					getMyField(fld, nxtA, na, true, resultSet);
				}
			} else if (defVal != null) {
				s = fetchAttValue(defVal.eS(), tranN.eS(), na, nxtA);
				na.aS(s);

			} else {
				s = fetchAttValue("", tranN.eS(), nxtA, nxtA);
				na.aS(s);
			}
		}
		return na;
	}

	/*
	 * Reads the parts of the external instruction; no result is produced yet.
	 */
	public Nug ProcessExternalInstuction(Nug extInst){
		// Reads the piName, bodName and entryPoint parts; extInst must hold an ExternalInstruction
		// child with an Instruction child, or this throws.
		Nug lpiName = Lug.really("piName");
		Nug lbodName  = Lug.really("bodName");
		Nug lentryPoint = Lug.really("entryPoint");
		Nug lmapping = Lug.really("Mapping");
		Nug exI  = extInst.getL(lExternalInstruction);
		exI.getIA(lpiName);
		Nug ins = exI.getL(lInstruction);
		ins.getIA(lbodName);
		ins.getIA(lentryPoint);
		NugCur nc = NugCur.getInst(ins);
		Nug nxt = null;
		Nug v = null;
		return null;
	}

	public String concatlid(String compID, Nug attN) {
		NugCur nc = NugCur.getInst(attN.getL(lConcatenation));
		StringBuffer buf = new StringBuffer();
		Nug nxt;
		while ((nxt = nc.getNext()) != null) {
			Nug type = nxt.getIA(ltype);
			Nug fld = nxt.getIA(lfield);
			if (type != null && type.eS().equalsIgnoreCase("CONSTANT")) {
				buf.append(fld.eS());
			}
		}
		buf.append(compID);
		nc.release();
		return buf.toString();
	}

	/**
	 * Attribute definitions come from the NormalAttribute child, from the element itself when it
	 * is a NormalAttribute, or otherwise from its Attribute child wrapped in a temporary holder.
	 * Instructions without a condition and an InboundPath set the element text first. Each
	 * definition then sets one attribute by field, concatenation, index, timestamp, condition,
	 * translation, simple expression, expressions, date time or default. A sorlxxref translation
	 * finally turns the whole value into a SOR value.
	 */
	public Nug setAttributes(Nug cLabel, Nug value, ExpressionEvaluator ee, Nug resultSet) {
		Nug nAtt = cLabel.getL(lNormalAttribute);
		Nug isRepeating = cLabel.getIA(lRepeatingElement);
		Nug translation = cLabel.getIA(ltranslation);
		Nug currentElement = cLabel;

		Nug conditional = cLabel.getL(lCondition);
		Nug inboundPath = cLabel.getL(lInboundPath);
		Nug executeIns = cLabel.getL(lExecuteInstruction);

		NugCur nc = null;

		if (nAtt != null)
			nc = NugCur.getInst(nAtt);

		if (nc == null) {
			// if the cursor is null, check whether this is a normal attribute
			if (cLabel.eLabel() == lNormalAttribute && nAtt == null) {
				nc = NugCur.getInst(cLabel);
			}
		}
		if (nc == null || nc.getHead() == null) {
			if (nc != null)
				nc.release();

			Nug env = new Nug(" ", lNormalAttribute);
			env.insTail(cLabel.getL(lAttribute));
			nc = NugCur.getInst(env);
		}

		Nug n = null;
		nc.clear();
		boolean isattribute = false;
		boolean emptyme = false;
		boolean calcme = false;

		if (executeIns != null && conditional == null) {
			executeAllInstructions(cLabel, value, false, resultSet, true, cLabel, ee);
		}

		if (inboundPath != null) {
			Nug ret = getInboundValue(inboundPath.getIA(lxpath).eS());
			if (ret != null) {
				value.aS(ret.eS());
			}
		}

		while (emptyme == false && nc != null && (n = nc.getNext()) != null) {
			isattribute = (n.eLabel() == lAttribute);
			if (n.getIA(lcalculateAttribute) != null
					&& n.getIA(lcalculateAttribute).eS().equalsIgnoreCase("true")) {
				calcme = true;
			}
			Nug defValue = n.getIA(lvalue);
			Nug inboundpath = n.getIA(linboundPath);
			Nug simpleex = n.getL(lsimpleexpression);
			Nug wrkEl = n.getHead();
			Nug cond = n.getL(lCondition);
			Nug concatN = n.getL(lConcatenation);
			Nug expressions = n.getL(lExpressions);
			Nug classtype = n.getIA(lclasstype);
			Nug transN = n.getIA(ltranslation);
			Nug translateN = n.getIA(ltranslate);
		    Nug atName = n.getIA(lname);

            String url = "lid://";
            boolean isUrl = transN != null && transN.eS().equalsIgnoreCase("lid") && concatN != null;			
			// Any translation other than "none" counts, and the translate attribute is the
			// fallback when translation is missing.
			boolean translate = (transN != null
					&& (transN.eS().equalsIgnoreCase("true") || !transN.eS().equalsIgnoreCase("none")));

			if (!translate) {
				translate = translateN != null && !(translateN.eS().equals("none"));
			}

			boolean isdatetime = (n.getIA(ldateTime) != null
					&& n.getIA(ldateTime).eS().equalsIgnoreCase("true")) || (n.getIA(lDateTime) != null
							&& n.getIA(lDateTime).eS().equalsIgnoreCase("true"));
			// calculateAttribute and date-time definitions bypass this branch. Date-time ones end
			// in setDateTimeAttribute.
			if (!calcme
					&& !isdatetime
					&& (n.getIA(lfield) != null || inboundpath != null || translate || cond != null || classtype != null
							|| wrkEl != null || concatN != null)) {
				Nug fld = n.getIA(lfield);
				if (fld != null) {
					// A field path beginning with LXGlobal. is read from the global table instead
					// of the result set.
					String s = checkGlobalValue(fld);
					if (s == null) {
						value = processField(value, atName, fld, n, translate, cLabel, isRepeating, resultSet);
					} else {
						Nug att = Lug.Really(atName.eS());
						value.setIA(new Nug(s, att));
					}
				} else if (concatN != null) {
					Nug att = Lug.Really(atName.eS());
					Nug x = processConcatenation(n, new Nug("", value.eLabel()), ee, resultSet);
					if (x != null && x.eS().equalsIgnoreCase(url) && translate && transN.eS().equalsIgnoreCase("lid")) {
						value.setIA(new Nug(x.eS() + getFortressId(), att));
					} else if (x != null) {
						value.setIA(new Nug(x.eS(), att));
					}
					x = null;
				} else if (wrkEl != null) {
					Nug att = Lug.Really(n.getIA(lname).eS());
					if (wrkEl.getIA(ltype) != null
							&& wrkEl.getIA(ltype).eS().equalsIgnoreCase("Index")) {
						// An Index work element sets the attribute to the current child sequence.
						value.setIA(new Nug(getChldSequence(), att));
					}
					att = null;
				}
				if (classtype != null && classtype.eS().equalsIgnoreCase("timestamp")) {
					String val = SoaWidget.getTimeStamp();
					Nug att = Lug.Really(atName.eS());
					if (val != null) {
						value.setIA(new Nug(val, att));
					}
				}
				if (cond != null) {
					Nug att = Lug.Really(atName.eS());
					Nug xVal = doConditionProcessing(currentElement, n, new Nug("", att), resultSet, inbound, false, ee);
					if (xVal != null) {
						// A condition that resolves to remove_element marks the whole element for
						// removal rather than setting an attribute.
						if (xVal.eS().equalsIgnoreCase("remove_element")) {
							value.aS("REMOVE_ELEMENT");
						} else {
							value.setIA(xVal);
						}
						if (xVal.getHead() != null && xVal.getHead().eLabel() == lAttribute) {
							xVal.delHead();
						}
					}
					xVal = null;
				}
				if (translate && fld == null && !isUrl) {
					String trV;
					String type = null;
					if (transN != null) {
						type = transN.eS();
					} else if (translateN != null) {
						type = translateN.eS();
					}
					Nug att = Lug.Really(atName.eS());
					if (value.getIA(att) != null) {
						Nug ma = value.getIA(att);
						trV = fetchAttValue(ma.eS(), type, n, cLabel);
						ma.aS(trV);
						value.setIA(ma);
					} else {
						if (att != null) {
							trV = "";
							// A variationid translation with no existing attribute generates a new
							// variation id, by date time unless the result set's UseVariation says
							// otherwise.
							if (type.equalsIgnoreCase("variationid")) {
								String vtype = "datetime";
								if (resultSet.getL(lUseVariation) != null) {
									vtype = resultSet.getL(lUseVariation).eS();
								}
								trV = updateXID(n, security, noun, vtype);
							} else if (defValue != null) {
								trV = fetchAttValue(defValue.eS(), type, n, cLabel);
							} else {
								trV = fetchAttValue("", type, n, cLabel);
							}
							value.setIA(new Nug(trV, att));
						} else {
							trV = fetchAttValue(value.eS(), type, n, cLabel);
							value.aS(trV);
						}
					}
					att = null;
				}
				if (inboundpath != null && n.getIA(lqualifierElement) == null) {
					Nug nm = n.getIA(lname);
					Nug ret = getInboundValue(inboundpath.eS());
					if (ret != null) {
						value.setIA(new Nug(ret.eS(), Lug.Really(nm.eS())));
					}
					nm = null;
				}
			} else if (simpleex != null) {
				Nug att = Lug.Really(n.getIA(lname).eS());
				String val = SoaWidget.simpleExpression(value, simpleex, resultSet, inbound, expRule);
				if (val != null) {
					value.setIA(new Nug(val, att));
				}
			} else if (cond != null) {
				Nug att = Lug.Really(atName.eS());
				Nug xVal = doConditionProcessing(currentElement, n, new Nug("", att), resultSet, inbound, false, ee);
				if (xVal != null) {
					if (xVal.getHead() != null && xVal.getHead().eLabel() == lAttribute) {
						xVal.delHead();
					}
					value.setIA(xVal);
				}
				att = null;
			} else if (expressions != null) {
				Nug att = null;
				if (isattribute) {
					att = Lug.Really(n.getIA(lname).eS());
					String val = SoaWidget.calculateAttrExpressions(value, n, resultSet, inbound, expRule);
					if (val != null && att != null) {
						if (val.startsWith(":db_")) {
							Nug res = getFieldNug(val, resultSet);
							if (res != null && res.getHead() != null) {
								res = res.getHead();
								val = res.eS();
								value.setIA(new Nug(res.eS(), att));
							}
						} else
							value.setIA(new Nug(val, att));
						if (translate) {
							String s = getTranslation(val, n);
							value.setIA(new Nug(s, att));
						}
					}
					att = null;
				}
			} else {
				// A plain definition uses its default value, resolving LXGlobal defaults through
				// the table, or gives an empty attribute when there is no default.
				if (!isdatetime) {
					Nug att = null;
					if (n.getIA(lname) != null) {
						att = Lug.Really(n.getIA(lname).eS());
					}
					if (defValue != null) {
						String lcdefv = defValue.eS().toLowerCase();
						if (lcdefv.startsWith("lxglobal")) {
							String v = LXGlobalElements.getElement(defValue.eS());
							if (v != null) {
								defValue.aS(v);
							}
						}
						value.setIA(new Nug(defValue.eS(), att));
					} else if (att != null) {
						value.setIA(new Nug("", att));
					}
				} else {
					setDateTimeAttribute(value, n, resultSet);
				}
			}
			Log.addLog(322, value, "BodBuilder:setAttributes");
		}
		nc.release();
		if (isSorNoun(translation)) {
			value = makeSorSystem(value);
		}
		return value;
	}

	/**
	 * "lid" returns the logical id, "tenantid" the tenant translation and "variationid" the stored
	 * id. Other kinds use the cross-reference by the n's xpath and noun: a null result falls back
	 * to getLxToBodId, and a blank one to the LXGlobal element named by n. Without an xpath, ma is
	 * returned unchanged.
	 */
	public String fetchAttValue(String ma, String type, Nug n, Nug cLabel) {
		String trV;
		Nug xp = n.getIA(lxpath);
		if (type.equalsIgnoreCase("lid")) {
			trV = fortress_id;
		} else if (type.equalsIgnoreCase("tenantid")) {
			trV = getTranslation(ma, n);
		} else if (type.equalsIgnoreCase("variationid")) {
			trV = getVariationId();
		} else if (xp != null) {
			trV = FactCrossReference.getBodValueFromLxValue(ma, xp.eS(), noun);
			if (trV == null) {
				trV = getLxToBodId(ma, type, n, cLabel);
			} else if (trV.trim().length() == 0 && n.getIA(lname) != null) {
				trV = LXGlobalElements.getElement(n.getIA(lname).eS());
			}
		} else {
			trV = ma;
			Log.addLog(327, "WorkElement missing:crossref " + ma, "BodBuilder:fetchAttrValue");
		}
		return trV;
	}

	/**
	 * For example, "LXGlobal.Company" is looked up as "Company". Any other path, or a null nA,
	 * gives null.
	 */
	public String checkGlobalValue(Nug nA) {
		if (nA != null) {
			String path = nA.eS();
			if (path.startsWith("LXGlobal.")) {
				return LXGlobalElements.getElement(path.substring(path.indexOf('.') + 1));
			}
		}
		return null;
	}
	
	  public void setVariationId(String id){
		  variationID = id;
	  }
	  
	  public String getVariationId(){
		  return variationID;
	  }	

	/**
	 * An attribute already on n is copied over as it is. Otherwise the field's values are walked
	 * up to position attcount, and that value sets the attribute: with attcount 1, the second
	 * value is used. The value is translated unless the kind is none, and translate="lid" instead
	 * sets the logical id. For repeating rules, all field values are appended as well.
	 */
	public Nug processField(Nug value, Nug atName, Nug fld, Nug n,
			boolean translate, Nug cLabel, Nug isRepeating, Nug resultSet) {
		Nug transN = n.getIA(ltranslation);
		Nug translateN = n.getIA(ltranslate);
		Nug ncc = null;
		Nug x = Lug.Really(atName.eS());
		if (n.getIA(x) != null) {
			value.setIA(n.getIA(x));
		}else if (fld != null) {
			Nug r = getFieldValues(fld, resultSet);
			NugCur evC = NugCur.getInst(r);
			
			// attcount must be no larger than the number of field values, or the loop ends before
			// any attribute is set.
			for (int k = 0; k <= getAttCount() && (ncc = evC.getNext()) != null; k++) {
				if (k == getAttCount() && atName != null && ncc.eS() != null) {
					Nug att = Lug.Really(atName.eS());
					value.setIA(new Nug(ncc.eS(), att));
					if (translate) {
						String type;
						if (transN != null) {
							type = transN.eS();
						} else {
							type = translateN.eS();
						}
						if (!type.equalsIgnoreCase("none")) {
							String s = fetchAttValue(ncc.eS(), type, n, cLabel);
							if (s != null) {
								value.setIA(new Nug(s, att));
							}
						} else if (translateN != null && translateN.eS().equalsIgnoreCase("lid")) {
							value.setIA(new Nug(getFortressId(), att));
						}
					}
				}
			}
			if (isRepeating != null) {
				value.insTail(r);
			}
			evC.release();
		}
		return value;
	}

	/**
	 * A date-time rule, either through a DateTime child or class "datetime", has non-blank text
	 * reformatted first. For example, "11112233" becomes "1111-22-33". A translation of "none" is
	 * treated as no translation. When a translation applies, the condition work elements receive
	 * the rule's xpath before processConditionedElement evaluates the chain.
	 */
	public Nug doConditionProcessing(Nug currentElement, Nug curEl, Nug value,
			Nug resultSet, Nug inbound, boolean pass, ExpressionEvaluator ee) {
		Nug rule = currentElement.getIA(lexpressionRule);
		boolean isDateTime = currentElement.getL(lDateTime) != null;

		Nug defValue = currentElement.getIA(lvalue);

		Nug dateTimeClass = currentElement.getIA(lclasstype);
		if (isDateTime == false && dateTimeClass != null) {
			isDateTime = dateTimeClass.eS().equalsIgnoreCase("datetime");
		}
		if (isDateTime && value.eS().trim().length() > 0) {
			String s = makeLxDate(value.eS(), "YYYYMMDD", "-");
			value.aS(s);
		}

		Nug trans = currentElement.getIA(ltranslation);
		if (trans != null && trans.eS().equalsIgnoreCase("none")) {
			trans = null;
		}

		Nug srid = currentElement.getIA(lsrid);

		if (trans != null) {
			curEl = setWorkElements(curEl);
		}
		value = processConditionedElement(srid, trans, curEl, value, resultSet, inbound, false, defValue, rule,
				isDateTime, ee);
		return value;
	}

	/**
	 * Copies the element's xpath onto the WorkElement of each Condition child, so translations
	 * inside the work element can find their cross-reference.
	 */
	protected Nug setWorkElements(Nug curEl) {
		if (curEl.getL(lCondition) != null && curEl.getL(lCondition).getL(lWorkElement) != null) {
			Nug xp = curEl.getIA(lxpath);

			NugCur nc = NugCur.getInst(curEl);
			Nug nxt = null;

			while ((nxt = nc.getNext()) != null) {
				if (nxt.eLabel() == lCondition) {
					if (nxt.getL(lWorkElement) != null && xp != null) {
						nxt.getL(lWorkElement).setIA(xp);
					}
				}
			}
			nc.release();
		}
		return curEl;
	}

	/**
	 * Walks currentElement's children and acts by label. Conditions evaluate arithmetic, execute
	 * methods, else branches or if expressions, and recurse into passing children. Instructions,
	 * concatenations, work elements, ConditionedMappings, NormalAttribute and SqlDefinition
	 * children are applied to value. A failing chain leaves a false pass marker, and
	 * RepeatingElement markers are always removed before returning.
	 */
	public Nug processConditionedElement(Nug srid, Nug trans, Nug currentElement,
			Nug value, Nug resultSet, Nug inbound, boolean pass, Nug defValue,
			Nug rule, boolean isDateTime, ExpressionEvaluator ee) {

		NugCur nc = NugCur.getInst();
		nc.setColl(currentElement);
		Nug nxt = null;
		Nug method = currentElement.getIA(lmethod);
		Nug eMethod = currentElement.getIA(lexecuteMethod);

		while ((nxt = nc.getNext()) != null) {
			if (nxt.eLabel() == lCondition) {
				Nug type = nxt.getIA(ltype);
				Nug met = nxt.getIA(lexecuteMethod);

				// An arithmetic result that is missing or starts with "null" becomes the default
				// when one exists and "0" otherwise.
				if (type != null && type.eS().equalsIgnoreCase("arithmeticexpression")) {
					Nug v = ee.processCalculateEpxression(nxt, resultSet, inbound, value);
					// A missing result or one starting with "null" becomes the default value if
					// there is one, otherwise "0".
					if ((v == null || v.eS().startsWith("null")) && defValue != null) {
						value.aS(defValue.eS());
					} else if (v == null || v.eS().startsWith("null")) {
						value.aS("0");
					} else {
						value.aS(v.eS());
					}
					if (nxt.getHead() != null) {
						processConditionedElement(srid, trans, nxt, value, resultSet, inbound, pass, defValue, rule,
								isDateTime, ee);
					}
				} else if (met != null && !met.eS().equalsIgnoreCase("none") && !met.eS().equalsIgnoreCase("count")) {
					if (met != null) {
						if (met.eS().equalsIgnoreCase("Empty") && pass)
							value.aS("ADAPTER_EMPTY_ME");
						else if (met.eS().equalsIgnoreCase("IsEmpty"))
							pass = isResultSetEmpty(nxt, resultSet);
						else if (met.eS().equalsIgnoreCase("startswith")) {
							if (type.eS().equalsIgnoreCase("if")
									|| (type.eS().equalsIgnoreCase("elseif") && pass == false)) {
								pass = ee.isStartsWtih(nxt, resultSet);
							}
						} else if (met.eS().equalsIgnoreCase("Exist")) {
							pass = ee.processParentExistenceCheck(nxt, resultSet, inbound, met.eS());
						}
					}
					if (pass && nxt.getHead() != null) {
						processConditionedElement(srid, trans, nxt, value, resultSet, inbound, pass, defValue, rule,
								isDateTime, ee);
					}
				} else if (!pass && type != null && type.eS().equalsIgnoreCase("else")) {
					pass = true;
					if (value.eS().equalsIgnoreCase("REMOVE_ELEMENT")) {
						value.aS("");
					}
					if (nxt.getHead() != null) {
						value = processConditionedElement(srid, trans, nxt, value, resultSet, inbound, pass,
								defValue, rule, isDateTime, ee);
					}
				} else if (!pass || (pass && type != null && type.eS().equalsIgnoreCase("if"))) {
					boolean bdoc = false;

					Nug rep = currentElement.getIA(lRepeatingElement);
					if (rep != null) {
						value.replL(rep);
					}
					// A passing branch whose value already holds a BpcsDoc and a repeating marker
					// keeps the condition in value for later expansion, instead of evaluating it
					// again.
					if (pass && value.getL(lBpcsDoc) != null && value.getL(lRepeatingElement) != null) {
						value.insHead(nxt);
						while (value.getL(lRepeatingElement) != null) {
							value.delL(lRepeatingElement);
						}
						bdoc = true;
					} else {
						if (value.eS().equalsIgnoreCase("REMOVE_ELEMENT")) {
							value.aS("");
						}
						pass = processCondition(nxt, resultSet, inbound, ee);
					}
					if (pass && nxt.getHead() != null && bdoc == false) {
						if (value.eS().equalsIgnoreCase("REMOVE_ELEMENT")) {
							value.aS("");
						}
						// A passing branch with children sets pass true with processchild. A
						// nested condition that holds ConditionedMappings is stored in value for
						// makeMyChildren instead of being evaluated here.
						value.replL(new Nug(true, lpass));
						value.getL(lpass).setIA(new Nug(true, lprocesschild));
						if (nxt.getHead().eLabel() == lCondition
								&& nxt.getHead().getL(lConditionedMappings) != null) {
							value.insTail(nxt);
						} else {

							value = processConditionedElement(srid, trans, nxt, value, resultSet, inbound, pass,
									defValue, rule, isDateTime, ee);
						}
					} else if (value.getL(lpass) != null && bdoc == false) {
						Nug x = value.getL(lpass).getIA(lprocesschild);
						if (x != null) {
							if (x.eBoo() == false) {
								pass = value.getL(lpass).eBoo();
							} else {
								value.getL(lpass).aBoo(false);
								value.getL(lpass).delThis(x);
							}
						} else {
							pass = value.getL(lpass).eBoo();
						}
					}
				}
				// Under an expression rule ending in True, a failed non-if branch, or a failure
				// that leaves blank text, marks the value REMOVE_ELEMENT. A failed branch with
				// mappings instead adds its first child to value.
				if (pass == false && rule != null && rule.eS().endsWith("True")
						&& value.getL(lConditionedMappings) == null) {
					if ((type != null && type.eS().equalsIgnoreCase("if") == false) || value.eS() == null
							|| value.eS().trim().length() == 0) {
						value.aS("REMOVE_ELEMENT");
					}
				} else if (!pass && nxt.getL(lConditionedMappings) != null
						&& value.getL(lConditionedMappings) == null) {
					value.insTail(nxt.getHead());
				}

			} else if (nxt.eLabel() == lExecuteInstruction) {
				nxt.getIA(lname);
				value = executeInstruction(nxt, value, isDateTime, resultSet, ee);
				if (nxt.getHead() != null) {
					value = processConditionedElement(srid, trans, nxt, value, resultSet, inbound, pass, defValue, rule,
							isDateTime, ee);
				}
			} else if (nxt.eLabel() == lConcatenation) {
				if (pass && value.eS().equalsIgnoreCase("remove_element")) {
					value.aS("");
				}
				value = processConcatenation(nxt, value, ee, resultSet);
			} else if (nxt.eLabel() == lWorkElement) {
				if (pass && value.eS().equalsIgnoreCase("remove_element")) {
					value.aS("");
				}
				// The "datetime" head marker tells setWorkElement to convert its result with
				// makeLxDate and then removes itself.
				if (isDateTime) {
					value.insHead(new Nug("datetime", lvalue));
				}
				if (trans != null && !trans.eS().equalsIgnoreCase("none")) {
					nxt.setIA(trans);
				}
				if (srid != null && srid.eS().equalsIgnoreCase("true")) {
					nxt.setIA(srid);
				}

				value = setWorkElement(nxt, resultSet, inbound, value, ee);
				// A delete method combined with a sum execute method removes the element after its
				// work element has run.
				if (method != null && method.eS().equalsIgnoreCase("delete") && eMethod != null
						&& eMethod.eS().equalsIgnoreCase("sum")) {
					value.aS("REMOVE_ELEMENT");
				}
			} else if (nxt.eLabel() == lConditionedMappings && pass) {
				if (value.getL(lpass) != null) {
					value.delL(lpass);
				}
				value.insTail(new Nug(pass, lpass));
				if (value.getL(lConditionedMappings) == null) {
					value.insTail(nxt);
				} else {
					value.getL(lConditionedMappings).insTail(nxt.getHead());
				}
				if (value.eS().equalsIgnoreCase("Remove_ELEMENT")) {
					value.aS("");
				}

			} else if (nxt.eLabel() == lNormalAttribute) {
				value = setAttributes(nxt, value, ee, resultSet);
			} else if (nxt.eLabel() == lSqlDefinition && value.getL(lRepeatingElement) == null) {
				value = processSqlDefinition(nxt, value, ee, resultSet);
			} else if ((nxt.eLabel() == lSqlDefinition) && (nxt.getIA(lisSqlArrayType) != null
					|| value.getL(lRepeatingElement) != null)) {
				if (pass) {

					if (value.getL(lpass) != null) {
						value.getL(lpass).aBoo(true);
					} else {
						value.insTail(new Nug(true, lpass));
					}
					nxt.aS("ExecuteSql");
					value.aS("");
					value.insTail(nxt);
				}
			}

		}
		// A failed chain sets an existing pass marker to false, or puts a "false" marker first.
		if (pass == false) {
			if (value != null && value.getL(lpass) != null) {
				value.getL(lpass).aBoo(false);
			} else {
				value.insHead(new Nug("false", lpass));
			}
		}
		while (value.getL(lRepeatingElement) != null) {
			value.delL(lRepeatingElement);
		}
		nc.release();

		return value;
	}

	/**
	 * Takes the field name from the expression's parentheses, so "IsEmpty(ORD.QTY)" checks
	 * ORD.QTY, and reports empty when the lookup gives no non-blank text. A condition without an
	 * expression is not empty.
	 */
	public boolean isResultSetEmpty(Nug cond, Nug resultSet) {
		Nug exp = cond.getIA(lexpression);

		if (exp != null) {
			String expr = exp.eS();
			int start = expr.indexOf('(');
			int end = expr.lastIndexOf(')');

			if (start != -1 && end != -1)
				expr = expr.substring(start + 1, end);
			else if (start == -1 && end != -1)
				expr = expr.substring(0, end);
			else if (end == -1)
				expr = expr.substring(start + 1);

			Nug x = getFieldNug(expr, resultSet);
			if (x == null || x.eS() == null || x.eS().trim().length() == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A condition without a type fails. A typed one without an expression passes, and otherwise
	 * the evaluator parses and runs the expression against the result set and inbound tree.
	 */
	public boolean processCondition(Nug condition, Nug resultSet, Nug inbound,
			ExpressionEvaluator ee) {

		boolean pass = false;
		Nug expr = condition.getIA(lexpression);
		Nug type = condition.getIA(ltype);

		if (type != null) {
			if (expr != null) {
				ee.setExpression(expr.eS());
				ee.createStack();
				pass = ee.processIfCondition(condition, resultSet, inbound);
			} else {
				pass = true;
			}
		}
		return pass;
	}

	/**
	 * Runs each child of the SqlDefinition, taken from cEl itself or from its SqlDefinition child,
	 * through getSqlValue in order. Each call receives the value returned by the previous one.
	 */
	public Nug processSqlDefinition(Nug cEl, Nug value, ExpressionEvaluator ee,
			Nug resultSet) {

		NugCur nc = null;
		boolean isrepeatingChild = false;
		boolean isArray = false;

		if (cEl.eLabel() == lSqlDefinition) {
			if (cEl.getIA(lRepeatingElement) != null) {
				isrepeatingChild = true;
			}

			if (cEl.getIA(lisSqlArrayType) != null) {
				isArray = true;
			}

			nc = NugCur.getInst(cEl);

		} else {
			if (cEl.getL(lSqlDefinition).getIA(lRepeatingElement) != null) {
				isrepeatingChild = true;
			}

			if (cEl.getL(lSqlDefinition).getIA(lisSqlArrayType) != null) {
				isArray = true;
			}
			nc = NugCur.getInst(cEl.getL(lSqlDefinition));

		}
		Nug nxt = null;
		while (nc != null && (nxt = nc.getNext()) != null) {
			value = getSqlValue(cEl, nxt, value, ee, resultSet);
		}
		if (nc != null) {
			nc.release();
		}
		return value;
	}

	/**
	 * A Statement is wrapped in an ExecuteInstruction and run. With ConditionedMappings, only a
	 * childless copy of the statement is run. Results of repeating rules are either stored beside
	 * the mappings and returned at once, or added to value's BpcsDoc. The statement's Condition
	 * children are then evaluated against a copy of cEl, and its work elements are applied. A
	 * leading true pass marker is removed before returning.
	 */
	public Nug getSqlValue(Nug cEl, Nug nxt, Nug value, ExpressionEvaluator ee,
			Nug resultSet) {

		Nug condM = nxt.getL(lConditionedMappings);
		Nug repeating = cEl.getIA(lRepeatingElement);
		Nug cpy = null;
		Nug ret = null;

		if (nxt != null) {
			if (nxt.eLabel() == lStatement) {
				nxt.getIA(lsql);
				Nug n = new Nug("", lExecuteInstruction);
				if (condM != null) {
					cpy = (Nug) nxt.clone();
					cpy.delAll();
					n.insHead(cpy);
				} else {
					n.insHead(nxt);
				}
				ret = executeInstruction(n, resultSet, ee);
				if (ret != null && ret.getHead() != null) {
					if (repeating != null && condM != null) {
						value.insTail(condM);
						value.insTail(ret); // copy results
						if (nxt.getL(lSqlDefinition) != null) {
							value.insTail(nxt.getL(lSqlDefinition));
						}
						cpy.del();
						cpy = null;
						return value;
					} else if (repeating != null && ret != null) {
						if (value.getL(lBpcsDoc) == null) {
							value.insHead(new Nug("", lBpcsDoc));
						}
						if (value.getL(lBpcsDoc) != null) {
							value.getL(lBpcsDoc).insTail(ret);
						}
					}
				}
				n = null;
				if (nxt.getHead() != null) {
					NugCur ch = NugCur.getInst(nxt);
					Nug c = null;
					cpy = (Nug) cEl.clone();
					cpy.delAll();
					while ((c = ch.getNext()) != null) {
						if (c.eLabel() == lCondition) {
							cpy.insTail(c);
						} else if (c.eLabel() == lWorkElement) {
							value = setWorkElement(c, resultSet, n, value, ee);
						}
					}
					if (cpy != null && cpy.getHead() != null) {
						cpy.getHead();
						value = getSqlValue(cpy, cpy.getHead(), value, ee, resultSet);
					}
					ch.release();
				}
			} else if (nxt.eLabel() == lCondition) {
				value = processConditional(value, cEl, false, null, ee, resultSet);
			} else if (nxt.eLabel() == lWorkElement) {
				value = setWorkElement(nxt, resultSet, inbound, value, ee);
			}
		}
		if (value != null && value.getHead() != null) {
			Nug p = value.getHead();
			if (p.eSLabel().equalsIgnoreCase("pass") && p.eBoo())
				value.delHead();
		}
		cpy = null;
		return value;
	}

	/**
	 * Translates v's text, or n's own text when v is null. The result is set as the att attribute
	 * when one is given, and as value's text otherwise.
	 */
	public Nug fetchCrossReferenceValue(String type, Nug value, Nug v, Nug n,
			Nug att) {
		if (v != null) {
			String s = getTranslation(v.eS(), n);
			if (att != null) {
				value.setIA(new Nug(s, att));
			} else {
				value.aS(s);
			}
		} else {
			String s = getTranslation(n.eS(), n);
			if (att != null) {
				value.setIA(new Nug(s, att));
			} else {
				value.aS(s);
			}
		}
		return value;
	}

	/**
	 * security must be set; without an LXComponentLID entry the result is the empty string.
	 */
	public String getLogicalId() {
		Nug sec = security;
		if (sec.getL(lFortressId) != null) {
			return sec.getL(lFortressId).eS();
		}
		return "";
	}

	/**
	 * Hands the element to the shared RepeatingElement helper with the current inbound tree and
	 * non-existing container. When the element's xpath is listed in the batch info, the helper
	 * counts its repetitions and the batch count grows by that number.
	 */
	public Nug processRepeatingElement(Nug cel, Nug value, Nug parent,
			ExpressionEvaluator ee, Nug resultSet, Nug nonExisting) {
		boolean countme = false;
		Nug n = getBatchInfo();

		NugCur celAL = NugCur.getInst(cel.getInstaTellMe());
		Nug l = Lug.really(celAL.getL(lxpath).eS());
		if (n != null && n.getL(l) != null) {
			countme = true;
		}
		re.setElement(cel, value, parent, inbound);
		re.setNonExisting(nonExisting);
		value = re.execute(countme, ee, resultSet);

		if (countme) {
			setCount(getCount() + re.getRepeatingCount());
		}
		celAL.release();
		return value;
	}

	/**
	 * Uses the mappings stored in v when present, otherwise those under cond. Their children are
	 * built into the parent, and value is marked REPEATING_ELEMENT so setBodValue does not attach
	 * it again.
	 */
	public Nug processConditionedMappings(Nug v, Nug cond, Nug value, Nug parent,
			ExpressionEvaluator ee, Nug resultSet) {

		Nug repeatElements = cond.getL(lConditionedMappings);

		if (v.getL(lConditionedMappings) != null) {
			repeatElements = v.getL(lConditionedMappings);
		}

		addChildElements(repeatElements, value, 0, null, parent, ee, resultSet);

		value.aS("REPEATING_ELEMENT");
		return value;
	}

	/**
	 * Each normal attribute with a field takes its text from instance's column. For example,
	 * "ORD.QTY" reads instance's QTY child. Attributes without a field get seqcnt when it is
	 * positive.
	 */
	public Nug reValue(Nug instance, Nug value, Nug cel, int seqcnt) {
		NugCur nc = NugCur.getInst(cel.getL(lNormalAttribute));
		Nug nxt = null;
		while ((nxt = nc.getNext()) != null) {
			Nug nameN = nxt.getIA(lname);
			Nug field = nxt.getIA(lfield);

			if (field != null) {
				String fld = field.eS();

				int ind = fld.indexOf('.');
				if (ind != -1) {
					fld = fld.substring(ind + 1);
				}
				Nug val = instance.getL(Lug.Really(fld));
				if (val != null) {
					Nug newat = new Nug(val.eS(), Lug.Really(nameN.eS()));
					value.setIA(newat);
				}
			} else if (seqcnt > 0) {
				Nug newat = new Nug(seqcnt, Lug.Really(nameN.eS()));
				value.setIA(newat);
			}
		}
		nc.release();
		return value;
	}

	/**
	 * Counts the children of cel's NormalAttribute child; cel must have one.
	 */
	public int numAttributes(Nug cel) {
		NugCur nc = NugCur.getInst(cel.getL(lNormalAttribute));
		int cnt = 0;
		Nug nxt = null;
		while ((nxt = nc.getNext()) != null) {
			cnt++;
		}
		nc.release();
		return cnt;
	}

	/**
	 * Processes each attribute definition's children by kind; the result of the last one processed
	 * is returned. When a definition yields nothing, setAttributes on the whole element is used.
	 */
	public Nug setMyAttributes(Nug normAtt, Nug value, Nug cel, Nug resultSet,
			Nug parent, ExpressionEvaluator ee) {
		NugCur nc = NugCur.getInst(normAtt);
		Nug at = null;
		Nug attName = null;
		Nug attN = null;
		Nug attribs = null;
		while ((at = nc.getNext()) != null) {
			attName = at.getIA(lname);
			attN = new Nug(" ", Lug.really(attName.eS()));
			NugCur attL = NugCur.getInst(at);
			Nug nxt = null;
			while ((nxt = attL.getNext()) != null) {

				if (nxt.eLabel() == lWorkElement) {
					attribs = nxt;
				} else if (nxt.eLabel() == lExecuteInstruction) {
					attribs = executeInstruction(nxt, value, false, resultSet, ee);
					attribs = setAttributes(cel, value, ee, resultSet);
				} else if (nxt.eLabel() == lCondition) {
					attribs = processConditional(new NugCur(at), value, cel, false, at, null, parent, ee, resultSet);
				} else {
					attribs = setAttributes(cel, value, ee, resultSet);
				}
			}
			attL.release();
			if (attribs == null) {
				attribs = setAttributes(cel, value, ee, resultSet);
			}

		}
		nc.release();
		return attribs;
	}

	/**
	 * Builds the translator from the current security entry only when none exists; init calls this
	 * after setSecurity.
	 */
	public void setCrossReference() {
		Nug sec = security;
		if (lxbodT == null) {
			lxbodT = new LXBODTranslation(sec);
		}
	}

	public LXBODTranslation getLXBodTranslation() {
		return lxbodT;
	}

	/**
	 * Gives the evaluator the result set before it runs the SQL statement against the inbound
	 * tree.
	 */
	public Nug executeInstruction(Nug mapInst, Nug resultSet, ExpressionEvaluator ee) {
		ee.setResultSet(resultSet);
		return ee.processSqlStatement(mapInst, inbound, resultSet);

	}

	/**
	 * Looks the name up in the noun's outbound map through fetchPiInstruction.
	 */
	public Nug fetchInstruction(String name) {
		String myname = name;

		return fetchPiInstruction(myname);
	}
/*
 * build child elements && repeating children && then remove the markers
 */

	  public Nug processConditionElement(Nug condN, Nug value, boolean pass, Nug resN,  Nug currentElement, ExpressionEvaluator ee, Nug resultSet) {
		  // Tries each condition child until one passes. Else and expression-less entries can
		  // supply a result from a work element, an arithmetic expression or an instruction. A
		  // failed test under AddElementIfTrue marks value REMOVE_ELEMENT, and a passing work
		  // element takes its value literally or, when it contains ':', from resN or the result
		  // set. The value of res at the end is returned, which may be null.
		  boolean isDateTime = (condN.getL(BodBuilder.lDateTime) != null);
		  NugCur condC = NugCur.getInst(condN);
		  Nug addEl = condN.getIA(BodBuilder.lexpressionRule);
		  Nug nxtC = null, res = null, expr, type, wkel, wval, v;
		  while (pass == false && (nxtC = condC.getNext()) != null) {
			  expr = nxtC.getIA(BodBuilder.lexpression);
			  type = nxtC.getIA(BodBuilder.ltype);
			  wkel = nxtC.getL(BodBuilder.lWorkElement);
			  if(expr == null ||type.eS().equalsIgnoreCase("else")) {
				  if(type != null && type.eS().equalsIgnoreCase("else") && wkel != null) {
					  if(resN != null) {
						 processWorkElements(resN, nxtC, isDateTime, value, resultSet);
						 if(value.getHead() != null) value.delHead();
						 res = value;
					  }
					  else {
						  res = getFieldNug(wkel.eS(), resultSet);
					  }
				  }
				  else if(type != null && type.eS().equalsIgnoreCase("arithmeticexpression")) {
					  v = ee.processCalculateEpxression(nxtC, resultSet, inbound, value);
					  if(v != null) {
						  value.aS(v.eS());
						  res = value;
					  }
				  }
				  else if(nxtC.eLabel() == BodBuilder.lExecuteInstruction) {
					  res = executeInstruction(nxtC, value, isDateTime, resultSet, ee);
				  }
			  }
			  else {
				 ee.setExpression(expr.eS());
				 ee.createStack();
				 pass = ee.processIfCondition(nxtC, resultSet, inbound);
				 if(pass == false && type.eS().equalsIgnoreCase("else") == false) { 
					if(pass == false && addEl != null && addEl.eS().equalsIgnoreCase("AddElementIfTrue")) {
				    	value.aS("REMOVE_ELEMENT");
					 }
					 continue;
				  }
				  else if(wkel != null) {
					 wval = wkel.getIA(BodBuilder.lvalue);
					 if(wval != null && wval.eS().indexOf(':')!=-1) {
						 if(resN != null) {
							processWorkElements(resN, nxtC, isDateTime, value, resultSet);
							if(value.getHead() != null) value.delHead();
							res = value;
						 }
						 else {
							 res = getFieldNug(wval.eS(), resultSet);
						 }
					 }
					 else {
						 value.aS(wval.eS());
						 res = value;
					 }
				  }
				  if(nxtC.getL(BodBuilder.lExecuteInstruction) != null) {
					  value.replL(new Nug("true", lpass));/// for instructions that are in the expression rules list
					   res = executeAllInstructions(nxtC, value, isDateTime, resultSet, pass, currentElement, ee);
				  }
			  }
			}
		  if (pass == false &&  value != null && value.getL(BodBuilder.lpass) != null && value.getL(BodBuilder.lpass).eS().equals("false")) {
				value.insHead(new Nug("false", BodBuilder.lpass));
		  }
		  condC.release();
		  return res;
	  }

	  /**
	   * @param parentFields - the field values; one child element is built per field.
	   * @param chlrnElements - Nug that represents the xmfile elements child hierarchy
	   * @param value - Nug that is cloned for each field.
	   * @param attrNug - node whose name attribute names the attribute added to each clone (i.e. in the XM File it would be the index attribute)
	   * @param resN - Nug that represents the entity.attribute OR the value of
	   * the indexed work element iff set value is specified in the ui, the WorkElement ui element
	   * only
	   * @param parent - Nug that the built children are appended to.
	   * @param ee - ExpressionEvaluator object
	   * @param resultSet - Nug that represents the resultSet.
	   */

	public void addChildElements(Nug parentFields, Nug chlrnElements, Nug value, Nug attrNug, Nug resN, Nug parent, ExpressionEvaluator ee, Nug resultSet) {
		// Creates one clone of value per field value. When attrNug is given, each clone gets an
		// attribute named by attrNug's name holding the field text. The clone's markers are
		// removed and its children are built from chlrnElements, with seq counting from 0.
		NugCur fldC = NugCur.getInst(parentFields);
		Nug nxtFld = null, childN= null, x = null,  v = null;
		int seq = 0;
		String myparentname = "";
		while ((nxtFld = fldC.getNext()) != null) {
			v = (Nug)value.clone();
			if(attrNug != null) {
				x = new Nug(" ", Lug.Really(attrNug.getIA(lname).eS()));
				if(x != null) {
					x.aS(nxtFld.eS());
					v.setIA(x);
				}
			}
			childN = v;
			childN = removeElements(childN);
			myparentname = childN.eLabel().eS();
			addChildElements(chlrnElements, myparentname, v, seq, childN, resN, parent, nxtFld, ee, resultSet);
			seq++;
			childN = null;
			v = null;
		}
		fldC.release();
	}

	public void addChildElements(Nug chlrnElements, String myparentname, Nug v, int seq, Nug childN, Nug resN, Nug parent, Nug nxtFld, ExpressionEvaluator ee, Nug resultSet) {
		// For each child definition, the xpath is cut to start at v's label. Intermediate segments
		// become nodes, and the segment equal to the child's name becomes a value node with
		// attributes and conditioned text taken from the seq-th field. The chain is attached to
		// childN, markers are removed, and childN is appended to parent. A definition that builds
		// no chain gives childN the field text itself.
		NugCur nc = NugCur.getInst(chlrnElements);
		Nug nxtE = null, mychld = null, x = null, att = null, cond = null, translation = null;
		String xpath = null, name = null;
		while ((nxtE = nc.getNext()) != null) {
			att = nxtE.getL(lNormalAttribute);
			cond = nxtE.getL(lCondition);
			translation = nxtE.getIA(ltranslation);
			xpath = nxtE.getIA(lxpath).eS();
			name = nxtE.getIA(lname).eS();
			// For example, xpath "Order.Line.Qty" with v labelled Line gives "Line.Qty". When v's
			// label is absent, index is -1 and no chain is built.
			int index = xpath.indexOf("."+v.eSLabel());
			xpath = xpath.substring(index+1);
			StringTokenizer st = new StringTokenizer(xpath,".");
			String mytoken = "";
			if(index != -1) {
			   while(st.hasMoreTokens()) {
				  mytoken = st.nextToken();
				  if(mytoken.equalsIgnoreCase(name) || mytoken.equalsIgnoreCase(myparentname)) {
				 	 if(mytoken.equalsIgnoreCase(myparentname) == false) {
						 Nug n =  new Nug(" ", Lug.Really(mytoken));
		  				 if(att != null) {
		  					n = addAttributesToNug(nxtE, n, resN, parent, ee, resultSet);
		  				 }
						 // here is where the conditioned mappings are added
						 if(cond != null) {
							 Nug flds = processConditionElement(nxtE, n, false, null, nxtE, ee, resultSet);
							 if(flds != null) {
								 NugCur ncf = NugCur.getInst(flds);
								 Nug nf = null;
								 int cnt = 0;
								 while((nf = ncf.getNext()) != null) {
									 // Only the conditioned result at position seq is used, so
									 // each clone gets the value matching its own field.
									 if(cnt == seq) {
										 n.aS(nf.eS());
										 if(mychld == null) {
											 mychld = n;
										 }
										 else {
											 mychld.insTail(n);
										 }
									 }
									 cnt++;
								 }
								 ncf.release();
							 }
						 }
						 if(isSorNoun(translation)) {
							  mychld = makeSorSystem(mychld);
						 }
	  				  }
		  		   }
		  		   else {
					 if(mychld == null) {
					    mychld = new Nug(" ", Lug.Really(mytoken));
					 }
					 else {
						 Nug newParent = new Nug(" ", Lug.Really(mytoken));
						 mychld.insTail(newParent);
						 mychld = newParent;
					 }
		  		   }
			   }
			}
			if(childN != null && mychld != null) {
					 if(mychld.getHead() != null) mychld.delAll();// get rid of the children of the temporary node
					 if(mychld.getHead() != null) mychld.delHead();
					 childN.insTail(mychld);
			}
			NugCur ccc = NugCur.getInst(childN);
			while((x = ccc.getNext()) != null) {
					 if(x.eLabel() == lConditionedMappings || x.eLabel() == lBpcsDoc) {
						 childN.delThis(x);
					 }
			}
			ccc.release();
			if(mychld == null && nxtFld != null) childN.aS(nxtFld.eS());//for elements with no attributes
			childN = removeElements(childN);
			parent.insTail(childN);
		}
		nc.release();
	}

	/**
	 *
	 * @param chlrnElements - xml defintion hierarchy (children)
	 * @param value - root (ex. CEPurchaseOrderMaintProjType) xml header value
	 * @param seq - the BpcsDoc sequence index
	 * @param resN - the xml definition file tree, needed when addElement is false
	 * @param parent - the destination parent (ex. from.uom)
	 * @param ee - expression evaluator object
	 * @param resultSet - the Nug object that holds
	 * the data coming out of the database
	 */
	public void addChildElements(Nug chlrnElements, Nug value, int seq, Nug resN, Nug parent, ExpressionEvaluator ee, Nug resultSet) {
		// Builds each child definition into a clone of value. Repeating definitions go to
		// makeMyChildren. Others are built by makeChildElementValue, and conditioned mappings
		// expand when the pass marker is missing or true, or the rule is AddElementIfFalse or
		// AlwaysAddElement. The result is appended to parent when the labels differ, and otherwise
		// attached to the inbound root.
		NugCur nc = NugCur.getInst(chlrnElements);
		Nug nxtE = null, repMe, cond, expRule;

		Nug v = (Nug)value.clone();

		while((nxtE = nc.getNext()) != null) {
			cond = nxtE.getL(BodBuilder.lCondition);
			 repMe = nxtE.getIA(BodBuilder.lRepeatingElement);
			expRule = nxtE.getIA(BodBuilder.lexpressionRule);
			if(repMe != null) {
				value = makeMyChildren(nxtE, v, seq, resN, parent, ee, resultSet);
				if(value.getL(lConditionedMappings) != null) {
					value.delL(lConditionedMappings);
				}
			}
			else {
				 value = makeChildElementValue(nxtE, v, seq, resN, parent, ee, resultSet);
				 v = value;
				/*
				  * The expression evaluator sets the value to REMOVE_ELEMENT when a calculate expression fails;
				  * clear that marker here.
				  */
				 if(value != null && value.eS().equalsIgnoreCase("REMOVE_ELEMENT")) {
					 value.aS("");
				 }
				 if(cond != null && hasConditionedMapping(cond)) {
					if(value.getL(lpass) == null) {
						value = makeMyChildren(nxtE, v, seq, resN, parent, ee,resultSet);
					}
					else if(value.getL(lpass).eS().equalsIgnoreCase("true")) {
						value = makeMyChildren(nxtE, v, seq, resN, parent, ee, resultSet);
					}
					else if(expRule.eS().equalsIgnoreCase("AddElementIfFalse")) {
						value = makeMyChildren(nxtE, v, seq, resN, parent, ee, resultSet);
					}
					else if(expRule.eS().equals("AlwaysAddElement")) {
						value = makeMyChildren(nxtE, v, seq, resN, parent, ee, resultSet);
					}
					//remove the marker elements
					value = removeElements(value);
				 }
			}
		}
		if(value.getL(lConditionedMappings) != null) value.delL(lConditionedMappings);
		if(parent != null && parent.eSLabel().equalsIgnoreCase(value.eSLabel()) == false) {
			value = removeElements(value);
			parent.insTail(value);
		}
		else {
			value = removeElements(value);
			parent = insertParent(value);
		}
		v = null;
		value = null;
		nc.release();
	}
	/**
	 * True when condition has a Condition child holding ConditionedMappings or has
	 * ConditionedMappings directly.
	 */
	protected boolean hasConditionedMapping(Nug condition) {
		NugCur nc = NugCur.getInst(condition);
		boolean hasCondMap = false;
		Nug n = null;
		while(hasCondMap == false && (n = nc.getNext()) != null) {
			if(n.eSLabel().equalsIgnoreCase("condition") && n.getL(lConditionedMappings) != null ||
			   n.getLabel() == lConditionedMappings) {
				hasCondMap = true;
			}
		}
		nc.release();
		return hasCondMap;
	}
	/*
	 * removes the place holder elements and the pass marker when it is true
	 */
	public Nug removeElements(Nug value) {
		// A false pass marker is kept so callers can still see the failure. A true one, and every
		// BpcsDoc and ConditionedMappings child, is removed.
		if(value.getL(lpass) != null &&
				  value.getL(lpass).eBoo()) {
			 value.delL(lpass);
		}
		while(value.getL(lBpcsDoc) != null) {
			value.delL(lBpcsDoc);
		}
		while(value.getL(lConditionedMappings) != null) {
			value.delL(lConditionedMappings);
		}
		return value;
	}

	/**
	 * Evaluates nxtE's condition against resN when it is given, and the result set otherwise. A
	 * REMOVE_ELEMENT result deletes the element's path from v unless it repeats, and a false pass
	 * suppresses the children. When mappings and BpcsDoc rows both exist, every mapping is built
	 * once per row, using the row's number as seq. Mappings alone are built once, with index work
	 * elements counted up in resN. Only the last built value is returned.
	 */
	public Nug makeMyChildren(Nug nxtE, Nug v, int seq, Nug resN, Nug parent, ExpressionEvaluator ee, Nug resultSet) {
		Nug cond = nxtE.getL(lCondition);
		Nug value = null, nxtC = null, cm, we;
		NugCur c, nCur;
		boolean addme = true;
		if(cond != null) {
			 if(resN != null) v = doConditionProcessing(nxtE, nxtE, v, resN, inbound, false, ee);
			 else v = doConditionProcessing(nxtE, nxtE, v, resultSet, inbound, false, ee);

		     if(v.getHead() != null && v.getHead().eLabel() == BodBuilder.lAttribute) v.delHead();

		     if(v.eS().equalsIgnoreCase("remove_element")) {
		    	// repeating elements are not removed from the definition here
		    	 if(nxtE.getIA(BodBuilder.lRepeatingElement) == null) {
		    		  removeElement(v, nxtE.getIA(BodBuilder.lxpath).eS());
		    	 }
		    	 addme = false;
		    	 v.aS("");// clear the marker
			 }
		     if(v.getL(lpass) != null &&  v.getL(lpass).eS().equalsIgnoreCase("false")) {
		    	 addme = false;
		     }
		     if(v.getL(lConditionedMappings) != null && v.getL(lBpcsDoc) != null && addme) {
				 c = NugCur.getInst(v.getL(lBpcsDoc));
				 Nug nxt;
				 cm = v.getL(lConditionedMappings);
				 nCur = NugCur.getInst(cm);
				 while((nxt = c.getNext()) != null) {
					if(parent == null) parent = null;
					nCur.clear();
					seq = nxt.eI();
					resN = nxt;
					 while((nxtC = nCur.getNext()) != null) {
						 value = makeChildElementValue(nxtC, v, seq, resN, parent, ee, resultSet);
					 }
				 }
				 nCur.release();
				 c.release();
			 }
		     else if(v.getL(lConditionedMappings) != null) {
		    	 cm = v.getL(lConditionedMappings);
				 nCur = NugCur.getInst(cm);
				 while((nxtC = nCur.getNext()) != null) {
		    									 if(nxtC.getL(lNormalAttribute) != null &&
												    nxtC.getL(lNormalAttribute).getL(lAttribute) != null &&
												    nxtC.getL(lNormalAttribute).getL(lAttribute).getL(lWorkElement) != null) {
													we = nxtC.getL(lNormalAttribute).getL(lAttribute).getL(lWorkElement);
												    if(we.getIA(ltype) != null && we.getIA(BodBuilder.ltype).eS().equalsIgnoreCase("index")) {
												  	    Nug t = resN.getL(lvalue);
												  	    if(t == null) {
												  		   t = we.getIA(lvalue);
												  	    }
												  	    else {
												  	      //increment the index value
												  		    t.aI(t.eI()+1);
												  	    }
												  	    resN.insHead(t);
												  	    nxtC.getL(lNormalAttribute).getL(lAttribute).setIA(t);
												    }
												}
		    									 value = makeChildElementValue(nxtC, v, seq, resN, parent, ee, resultSet);
					    	 if(nxtC.getL(lRepeatingChildren) != null) {
					    		 addRepeatingChildren(nxtC.getL(lRepeatingChildren), nxtC, seq, resN, parent, ee, resultSet);
					    	 }
		    	 }
		    	 nCur.release();
		     }
		}
		return value;
	}

	/**
	 * Builds each repeating child against current and returns the last result, or null when there
	 * are none.
	 */
	public Nug addRepeatingChildren(Nug parentE, Nug current, int seq, Nug resN, Nug parent, ExpressionEvaluator ee, Nug resultSet) {
		NugCur nc = NugCur.getInst(parentE);
		Nug nxt = null, x = null;
		while((nxt = nc.getNext()) != null) {
			x = makeChildElementValue(nxt, current, seq, resN, parent, ee, resultSet);
		}
		nc.release();
		return x;
	}
	/**
	 * Creates value of the element to be added to the new bod. It can be a single child
	 * which a repeating child also. If the element is repeatable it will fetch the data
	 * from the rs by the sequence. ( resN is used when working with repeatable child)
	 * 
	 * @param chld - Child Tree that is being processed. 
	 * @param value - current xml under work
	 * @param seq - iteration we're on
	 * @param resN - result set row currently under work
	 * @param parent - parent
	 * @param ee
	 * @param resultSet
	 * @return - the subtree which is then added to the new bod xml
	 */
	public Nug makeChildElementValue(Nug chld, Nug value, int seq, Nug resN, Nug parent,
			ExpressionEvaluator ee, Nug resultSet) {

		// Walks the child's xpath. The segment matching value's label starts the chain, later
		// segments become intermediate nodes, and the segment equal to the child's name becomes
		// node n. n's text and attributes come from the condition, normal attributes, field, work
		// element, concatenation, inbound path, default, SOR, date and repeating children, in that
		// order. n is then placed inside the chain, unless it is a REMOVE_ELEMENT or
		// REPEATING_ELEMENT marker, and the chain's top is returned, or n itself when there is no
		// chain.
		String srid = null;
		Nug xp = chld.getIA(lxpath);
		Nug normalAtt = chld.getL (lNormalAttribute);
		Nug cond = chld.getL(lCondition);
		Nug wrkEl = chld.getL (lWorkElement);
		Nug concat = chld.getL(lConcatenation);
		Nug field = chld.getIA(lfield );
		Nug translation = chld.getIA (ltranslation);
		chld.getIA (lexpressionRule);
		Nug dateTime = chld.getL (lDateTime);
		Nug defValue = chld.getIA (lvalue);
		Nug nameN = chld.getIA(lname);
		chld.getL (lExecuteInstruction);
		String name =  value.eSLabel(); 
		String myname = null;
		String xpath = null;
		boolean pass = true;

		if(chld.getIA (lsrid) != null) {
			srid = chld.getIA (lsrid).eS();
		}
		if(nameN != null) {
			myname = nameN.eS();
		}
		if(xp != null) {
			xpath = xp.eS ();
		}

		StringTokenizer st = new StringTokenizer(xpath, ".");
		Nug inboundPath = chld.getL(lInboundPath);
		Nug ainbPath = chld.getIA(linboundPath);
		Nug searchEl = chld.getIA(lsearchElement);
		Nug hasRepeatingC = chld.getL(lRepeatingChildren);
		String mytoken ="";
		Nug mychld = null;
		String myparent = null;
		boolean found = false;
		while(st.hasMoreTokens()) {
			mytoken = st.nextToken();
			// Only a non-last segment can start the chain; a single-segment xpath matching value's
			// label produces nothing here.
			if(mytoken.equalsIgnoreCase (name) && st.hasMoreTokens()) {
				found = true;
				mychld = value; //step from here
				myparent = mytoken;
				continue;
			}
			//else step into nodes from value if this is a subelement of parent
			else if(found && !mytoken.equalsIgnoreCase(myname)) {
				Nug newParent = new Nug(" ", Lug.Really(mytoken));
				if(mychld.getHead() == null) {
					mychld.insTail(newParent);
				}
				else {
					insertChildNode(mychld, newParent, myparent);
				}
				myparent = mytoken;
				continue;
			}
			//at this step actually create the element whose name is myname
			else if(mytoken.equalsIgnoreCase(myname)) {
				Nug n = new Nug(" ", Lug.Really(mytoken));
				if(cond != null && !hasConditionedMapping(cond)) {
					if(resN != null) {
						n = doConditionProcessing(chld, chld, n, resN, inbound, false, ee);
					}
					else {
						n = doConditionProcessing(chld, chld, n, resultSet, inbound, false, ee);
					}
					if(n.getHead() != null && n.getHead().eLabel() == lAttribute) {
						n.delHead(); //rm =atribute
					}
					if(n.getL(lConditionedMappings) != null) {
						n = processConditionedMappings(n, cond, value, parent, ee, resultSet);
					}
				}
				if(normalAtt != null) {
					if(normalAtt.getL (lAttribute).getL(lCondition) != null) {
						NugCur nc = NugCur.getInst(normalAtt);
						Nug nxt = null;
						while((nxt = nc.getNext()) != null) {
							Nug x = Lug.really(nxt.getIA (lname).eS());
							x = doConditionProcessing(chld, nxt, new Nug("", x), resultSet, inbound, false, ee);
							n.setIA(new Nug(x.eS(), x.eLabel ()));
						}
						nc.release();
					} else {
						n = setChildAttributes(normalAtt, n, chld, resN, parent, ee, resultSet);
						n = Value(normalAtt, n, resN, chld,  ee, resultSet);
					}
				}

				if(field != null) {
					//n represents the subtree nug
					n = setChildFieldValue(field, resN, n, seq, resultSet);
					if(translation != null && !translation.eS ().equalsIgnoreCase("none")) {
						String s2 = fetchAttValue(n.eS(), translation.eS (), n, chld);
						n.aS(s2);
					}
					if(concat != null) {
						n = processConcatenation(chld, n, ee, resultSet);
					}
				}
				if(cond == null && wrkEl != null) {
					n = setWorkElement(wrkEl, resultSet, inbound, n, ee);
				}

				if(concat != null && field == null) {
					if(resN != null) { 
						n.insTail(resN);
					}
					n = processConcatenation(chld, n, ee, resultSet);
				}
				if (inboundPath != null) {
					Nug ret = getInboundValue(inboundPath.getIA (lxpath).eS());	

					if(ret != null) {
						n.aS(ret.eS());
					}
				}
				else if(ainbPath != null && searchEl != null) {
					Nug ret = getOutboundMessageValue(ainbPath, searchEl, resultSet);
					if (ret != null) {
						n.aS(ret.eS());
					}
				}
				// The default applies only when the earlier steps left blank text.
				if(defValue != null && n.eS().trim().length() == 0) {
					n.aS(defValue.eS ()); //setting default
				}
				if (srid != null && srid.equalsIgnoreCase("true")) {
					if(isSorNoun(translation)) {
						n = makeSorSystem(n);
					}
					setSrid(chld, n);
				}
				if(dateTime != null 
						&& cond == null) {
					n = processDateTime(chld, n, resultSet, ee);
				}
				if(hasRepeatingC != null) {
					if(n.getHead() != null) {
						n.delHead();
					}
					n = addRepeatingChildren(hasRepeatingC, n, seq, resN, parent, ee, resultSet);
				}
				if(mychld != null) {
					mychld = removeElements(mychld);
				}
				if(n != null) {
					n =  removeElements(n);
				}
				if(mychld != null && mychld.getHead() != null) {
					if(mychld.getL(lBpcsDoc) != null) {
						mychld.delHead();
					}
				}
				if(mychld != null && mychld.getHead() != null) {
					if(mychld.getL(lvalue) != null) {
						mychld.delHead();
					}
				}
				// With no chain, n is returned itself; its children are removed unless it holds
				// repeating children.
				if(mychld == null && n != null) {
					if(n.getHead() != null) {
						if(hasRepeatingC == null) {
							n.delAll();
						}
					}
					mychld = n; //assign by ref
				}
				else {
					NugCur ncc = NugCur.getInst(mychld);
					Nug x = null;
					while((x = ncc.getNext()) != null) {
						if(x.eLabel() == lConditionedMappings) {
							mychld.delThis(x);
						}
					}
					ncc.clear();
					ncc.release();
					if(hasRepeatingC != null) {
						alwaysInsertChildNode(mychld, n, myparent);
					}
					else if(n.eS().equalsIgnoreCase("REMOVE_ELEMENT") || n.eS().equalsIgnoreCase("REPEATING_ELEMENT")) {
						//do not add
					}
					else {
						insertChildNode(mychld, n, myparent);//recursive

					}
					Log.addLog(325, myparent, mychld, n, "BodBuilder:makeChildElementValue");
				}
			}
		}
		if(!pass) {
			mychld.insHead(new Nug("false", lpass));
		}
		return mychld;
	}
	/**
	 * set the value of the name tag of element 
	 * @param field
	 * @param resN
	 * @param n
	 * @param seq
	 * @param resultSet
	 * @return
	 */
	public Nug setChildFieldValue(Nug field, Nug resN, 
			Nug n, int seq, Nug resultSet) {
		// With a row, the column is read from the row by name, then through getDbResult, then from
		// the result set, and the first child's text is preferred. Without a row, the seq-th value
		// of the field is used, falling back to its first value.
		if(resN != null) {
			String fldN = field.eS();
			int ind = fldN.indexOf('.'); 
			if(ind != -1) {
				fldN = fldN.substring(ind+1).trim();

			}
			Nug cld = Lug.Really(fldN);
			Nug x = resN.getL(cld);
			if(x == null) {
				x  = getDbResult(resN, field);
			}
			if(x == null) {
				x = getFieldNug(field.eS(), resultSet);
			}

			if(x != null) {
				if(x.getHead() != null) {
					n.aS(x.getHead().eS());
				}
				else {
					n.aS(x.eS());
				}
			}
		}		
		else {
			//neither resN nor db no repeating child so get value from resultSet 
			Nug x = getFieldNug(field.eS(), resultSet);
			String s = "";
			if(x != null) {
				s = getValueFromNug(x, seq);
			}
			n.aS(s);
		}
		return n;
	}

	/**
	 * Returns the value of the normal attribute of any element
	 * Eg: <Message_in source = 'mapping name' /> <value> <sys>12</sys> </value> </Message_In>
	 *  
	 * @param normalAtt
	 * @param n 
	 * @param resN - the resultset row
	 * @param cEl 
	 * @param ee
	 * @param resultSet
	 * @return	
	 */
	public Nug Value(Nug normalAtt, Nug n, Nug resN, 
			Nug cEl, ExpressionEvaluator ee, Nug resultSet) {
		// Fills attributes of n from the element's Attribute definition. A condition takes the
		// head of the conditioned result. A row field matches the normal attribute entry with the
		// same column and copies the others' own attributes. A concatenation builds its value, and
		// a plain field is read from the result set, translated when requested. normalAtt must
		// hold an Attribute child.
		Nug acond = normalAtt.getL (lAttribute).getL (lCondition);
		Nug afld = normalAtt.getL (lAttribute).getIA(lfield );
		Nug at = normalAtt.getL (lAttribute).getIA (ltranslation );
		Nug concat = normalAtt.getL (lAttribute).getL(lConcatenation);
		
		if(acond != null) {
			Nug val = processConditionElement(normalAtt.getL(lAttribute), n, false, resN, cEl, ee, resultSet);
			if(val != null && val.getHead () != null && !val.eS ().equalsIgnoreCase("REMOVE_ELEMENT")) {
				Nug y = new Nug(val.getHead().eS(), Lug.really(normalAtt.getL(lAttribute).getIA(lname).eS()));
				n.setIA(y);
			}
		}
		
		if(afld != null) {
			String s = "";
			if(resN != null) {
				String fldN = afld.eS();
				String ucFldN = fldN.toUpperCase();
				int ind = fldN.indexOf('.');
				if(ind != -1) {
					fldN = fldN.substring(ind+1);

				}
				Nug x = resN.getL (Lug.Really(fldN)); //search by field attribute's name name
				if (x == null) {
					x = resN.getL(Lug.Really(ucFldN));
				}
				if(x == null) {
					//get from db
					x = getDbResult(resN, afld);
				}

				if(x != null) {
					NugCur mls = NugCur.getInst(normalAtt);
					Nug m = null;
					while ((m = mls.getNext()) != null)
					{
						Nug mf = m.getIA (lfield);
						String name1 = null;
						if (mf != null) {
							name1 = mf.eS();
							int k = name1.indexOf(".");
							if (k !=-1) {
								name1 = name1.substring(k+1);
							}
						}
						if((name1 != null) && (name1.equalsIgnoreCase (x.eSLabel()))) {
							Nug y = new Nug (x.eS(), Lug.Really(m.getIA (lname).eS()));
							// A row value is set as an attribute only when the definition has no
							// translation.
							if((at == null || y == null)) {
								if(y != null) {
									n.setIA(y);
								}
							}
						}
						else {
							Nug y = m.getIA (lname);
							n.setIA(m.getIA(Lug.Really (y.eS ())));
						}
					}
					mls.release();
				}

			}
			else if (concat !=null) {
				Nug name = normalAtt.getL (lAttribute).getIA (lname);
				Nug att = Lug.Really (name.eS());
				Nug x = processConcatenation(normalAtt.getL (lAttribute), new Nug ("", n.eLabel()), ee, resultSet);
				if(x != null) {
					n.setIA(new Nug (x.eS(), att));
				}
			}

			else {
				Nug x = getFieldNug(afld.eS(), resultSet);
				if(x != null && x.getHead() != null) {
					Nug y = new Nug(x.getHead().eS(), Lug.Really(normalAtt.getL(lAttribute).getIA(lname).eS()));
					if(at != null && y != null) {
						s = fetchAttValue(y.eS (), at.eS (), normalAtt.getL(lAttribute), cEl);
						y.aS(s);
					}
					n.setIA(y);
				}
			}
		}
		Log.addLog(325, "RepeatingValue", normalAtt, n , "BodBuilder:value");
		return n;
	}
	
	/**
	 * Set the normal attibutes to the attribute nug, handles 
	 * conditions and concat. Index work elements are appended as well.
	 * @param normalAtt
	 * @param n
	 * @param chld
	 * @param resN
	 * @param parent
	 * @param ee
	 * @param resultSet
	 * @return
	 */
	public Nug setChildAttributes(Nug normalAtt, Nug n, 
			Nug chld, Nug resN, Nug parent, ExpressionEvaluator ee,
			Nug resultSet) {
		// For each attribute definition, an index work element's value is raised to the
		// NormalAttribute's sequence when it is below it. addAttributesToNug then applies
		// conditions, concatenation and translation, and the named attribute is both set on n and
		// appended as a child. Index work elements are appended too, so later steps can read the
		// counter.
		if(normalAtt != null && normalAtt.getL (lAttribute) != null) {
			Nug attName = normalAtt.getL(lAttribute).getIA(lname);
			Nug seq = normalAtt.getL(lsequence );
			if(attName != null) {
				NugCur ac = NugCur.getInst(normalAtt);
				Nug x = null;
				Nug we = null;
				while((x = ac.getNext()) != null) {
					attName = x.getIA(lname);
	
					we  = x.getL(lWorkElement );
					if (we !=null && we.getIA(ltype)!= null && we.getIA(ltype).eS().equalsIgnoreCase ("index")){
						if(seq != null) {
							Nug v = x.getL(lWorkElement).getIA(lvalue);
							if (v!=null && v.eI() < seq.eI()) {
								//raise the index work element's value to the sequence
								x.getL(lWorkElement).getIA(lvalue).aI(seq.eI());
							}
						}
					}
					//superimpose conditions, concat, expression rule etc
					x = addAttributesToNug(chld, x, resN, parent, ee, resultSet);
					if(x != null && attName != null) {
						n.setIA (x.getIA (Lug.Really(attName.eS())));
						n.insTail(x.getIA (Lug.Really(attName.eS())));
						
						if (we !=null && we.getIA(ltype)!= null) {
							if (we.getIA(ltype).eS().equalsIgnoreCase ("index")){
								n.insTail (we);
							}
						}
					}
				}
				ac.release();
			}
		}
		return n;
	}
	
	/**
	 * True only for translation "sorlxxref", compared case-insensitively; a null translation gives
	 * false.
	 */
	public boolean isSorNoun(Nug translation) {
		if(translation != null && translation.eS().equalsIgnoreCase ("sorlxxref")) {
			return true;
		} else {
			return false;
		}
		
	}
	/**
	 * Inserts a new child to a particular node without removing sibling elements, and changing the parent reference
	 * @param mychld - last element
	 * @param newParent - Element to be inserted into the xml
	 * @param parentName - the parent's name
	 */
	public void insertChildNode(Nug mychld, Nug newParent, String parentName) 
	{
		// When mychld is the named parent, newParent is added unless an equal child exists.
		// Otherwise the search goes through mychld's children and grandchildren for the named
		// parent. newParent's first child is dropped before each insertion, and isChildElement
		// clears its children as well.
		Nug nn = null;
		if(mychld.eSLabel ().equalsIgnoreCase(parentName)) {
			if( !isChildElement(mychld, newParent)) {
				if(newParent.getHead() != null) {
					newParent.delHead();
				}
				mychld.insTail(newParent);				
			}
			return;
		}
		NugCur nc = NugCur.getInst(mychld);
		while((nn = nc.getNext()) != null) {
			if(nn.eSLabel ().equalsIgnoreCase(parentName) && !isChildElement(nn, newParent))
			{
				if(newParent.getHead() != null) {
					newParent.delHead();
				}
				nn.insTail(newParent);
			} else if(nn.getHead() != null) {
				NugCur nc2 = NugCur.getInst(nn);
				Nug y = null;
				while((y = nc2.getNext()) != null) {
					if(y.eSLabel() .equalsIgnoreCase (parentName)) {
						insertChildNode(y, newParent, parentName);
					}
					else if(y.getHead() != null && y.getHead().eSLabel() .equalsIgnoreCase (parentName) ) {
						nc2.setColl(y);
					}
				}
				nc2.release();
			}
		}
		nc.release();
	}
	/**
	 * Removes the elements based on xpath of the attribute tag.
	 * @param parent
	 * @param xpath
	 */
	public void removeElement(Nug parent, String xpath) {
		// Matches the path's segments in order against parent's children. A matching non-last
		// segment recurses with the path from that segment on, and a matching last segment deletes
		// that label from parent.
		StringTokenizer st = new StringTokenizer(xpath, ".");
		NugCur nc = NugCur.getInst(parent);
		Nug n = null;
		String el = "";
		while((n = nc.getNext()) != null) {
			if(st.hasMoreTokens()){
				el = st.nextToken();
				if(el.equalsIgnoreCase(n.eSLabel ())  && st.hasMoreTokens()) {
					String s = xpath.substring(xpath.indexOf(el));
					removeElement(n, s);
				}
				else if(el.equalsIgnoreCase(n.eSLabel ())) {
					parent.delL(n.eLabel());
				}
			}
			else if(el.equalsIgnoreCase(n.eSLabel ())) {
				parent.delL(n.eLabel());
			}					
		}
		nc.release();
	}
	/**
	 * Simply adds the element to the xml, this is used in the case of repeating children
	 * @param mychld - the parent.
	 * @param n - child to be added to the parent
	 * @param myparent - parent's name
	 */
	public void alwaysInsertChildNode(Nug mychld, Nug n, String myparent) {
		// Appends n to the first child named myparent, or to mychld itself when there is none,
		// without checking for duplicates.
		NugCur nc = NugCur.getInst(mychld);
		Nug nxt = null;
		boolean found = false;
		while(!found && (nxt = nc.getNext()) != null) {
			if(nxt.eSLabel () .equalsIgnoreCase(myparent)) {
				nxt.insTail(n);
				found = true;
			}
		}
		if(!found) {
			mychld.insTail(n);
		}
		nc.release();
	}
	/**
	 * returns true if the parent already has this child
	 * @param parent
	 * @param chld
	 * @return boolean value indicating if this is a child element of the gievn parent
	 */
	public boolean isChildElement(Nug parent, Nug chld) {
		// False when parent has no child with chld's label. True when such a child exists and chld
		// has no children. Otherwise the result reflects whether the last attribute compared
		// matched, label and text alike. In the first and third cases chld's children are deleted
		// as a side effect, which callers rely on before inserting it.
		boolean ischld = false;

		if (parent.getL(chld.eLabel ()) == null) {
			if(chld.getHead() != null)
				chld.delAll();					
			return ischld;
		} else if(chld.getHead() != null) {
			NugCur nc = NugCur.getInst(parent);
			Nug n = null;
			Nug ac = null;
			while ((n = nc.getNext()) != null) {					
				NugCur ac2 = NugCur.getInst(chld);
				while ((ac = ac2.getNext()) != null) {
					ischld = false;
					if(n.eLabel() == chld.eLabel())	{	
						Nug y = n.getIA (ac);
						if(y != null && y.eLabel() == ac.eLabel() && y.eS ().equalsIgnoreCase(ac.eS ())) {
							ischld = true;
						}
					}
				}
				ac2.release();				
			}
			chld.delAll();
			nc.release();
		} 
		else if (parent.getL(chld.eLabel ()) != null) {
			ischld = true;
		}
		return ischld;
	}
	/**
	 * Fetches the value from the nug that is in sequence-th place of the nug,
	 * falling back to the first child's value.
	 * @param n - container containing nuggets.
	 * @param seq - Sequece number
	 * @return the value at the seq+1 th position
	 */
	public String getValueFromNug(Nug n, int seq) {
		// Returns the text of child number seq, counting from 0, so seq 2 reads the third child.
		// The first child's text is used when there are fewer, and null when there are none.
		NugCur nc = NugCur.getInst(n);
		Nug nxt = null;
		int k = 0;
		String val = null;
		while((nxt = nc.getNext()) != null) {
			if(k == seq) {
				val = nxt.eS();
				break;
			}
			k++;
		}
		nc.release();
		if(val == null && n.getHead() != null) {
			val = n.getHead().eS();
		}
		return val;
	}
	/**
	 * Executes instructions one by one on a particular field value.
	 * 
	 * @param nxtC
	 * @param value
	 * @param isDateTime
	 * @param resultSet
	 * @param pass
	 * @param currentElement
	 * @param ee
	 * @return the field that was processed by the instructions
	 */
	public Nug executeAllInstructions(Nug nxtC, Nug value, boolean isDateTime, Nug resultSet, boolean pass, Nug currentElement, 
			ExpressionEvaluator ee) {
		// Applies nxtC's children in order. Instructions run with their nested instructions. Work
		// elements transform value. Conditions are evaluated against currentElement and lose their
		// leading Attribute child. Each step receives the value from the one before.
		NugCur nc = NugCur.getInst(nxtC);
		Nug insN = null;
		Nug type = null;
		while((insN = nc.getNext()) != null) {
			type = insN.getIA (ltype);
			if(insN.eLabel() == lExecuteInstruction) {
				//value should just be either the original value or a value that is modified for a field
				value = executeInstruction(insN, value, isDateTime, resultSet, 
						ee);
				//nested instructions are run as well
				if(insN.getHead() != null) {
					executeAllInstructions(insN, value, isDateTime, resultSet, pass, currentElement, ee);
				}
			}
			else if(insN.eLabel() == lWorkElement) {
				value = setWorkElement(insN, resultSet, inbound, value, ee);
			}
			else if(insN.eLabel() == lCondition) {
				value = doConditionProcessing(currentElement, currentElement, 
						value, resultSet, inbound, false, ee);
				if(value.getHead() != null && value.getHead().eLabel() == lAttribute ) {
					value.delHead();
				}
			}
		}
		nc.release();
		return value;
	}

    /**
     * Computes a value for wrkEl's xpath by type. inbound resolves through getXpathFromInbound;
     * outbound reads the inbound path; database reads the column, falling back to the column name
     * when the column is blank; arithmeticexpression evaluates. Any other type stores the literal
     * value. The entry is stored under the xpath label in nonExistingElements, replacing any
     * earlier value, and the container is then merged into the result set.
     */
    public void insertNonExistingElement(Nug wrkEl, ExpressionEvaluator ee, Nug resultSet, Nug inbound) {
        Nug type = wrkEl.getIA(ltype);
        Nug val = wrkEl.getIA(lvalue);
        Nug xp = wrkEl.getIA(lxpath);
        if (nonExistingElements == null) {
            nonExistingElements = new Nug("", lNonExisting);
        }
        if (type != null && type.eS().equalsIgnoreCase("inbound")) {
            Nug value = getXpathFromInbound(wrkEl, val, ee, inbound);
            if (value != null) {
                Nug nl = Lug.Really(xp.eS());
                if (nonExistingElements.getL(nl) == null) {
                    nonExistingElements.insTail(new Nug(value.eS(), nl));
                } else {
                    nonExistingElements.getL(nl).aS(value.eS());
                }
            }
        } else if (type != null && type.eS().equalsIgnoreCase("outbound")) {
            Nug s = getInboundValue(val.eS());
            if (s != null) {
                Nug nl = Lug.Really(xp.eS());
                if (nonExistingElements.getL(nl) == null) {
                    nonExistingElements.insTail(new Nug(s.eS(), nl));
                } else {
                    nonExistingElements.getL(nl).aS(s.eS());
                }
            }
        } else if (type != null && type.eS().equalsIgnoreCase("database")) {
            // For example, ":db_QTY" becomes "QTY". This rewrites the work element's own value
            // attribute.
            int k = val.eS().indexOf(":db_");
            if (k != -1) {
                val.aS(val.eS().substring(k + 4));
            }
            Nug tv = resultSet.getL(Lug.Really(val.eS()));
            if (tv != null) {
                if (tv.getHead() == null) {
                    nonExistingElements.replL(new Nug(tv.eS(), Lug.Really(xp.eS())));
                } else {
                    nonExistingElements.replL(new Nug(tv.getHead().eS(), Lug.Really(xp.eS())));
                }
            } else {
                tv = getFieldNug(val.eS(), resultSet);
                if (tv != null) {
                    Nug nl = Lug.Really(xp.eS());
                    if (tv.getHead() != null) {
                        if (nonExistingElements != null) {
                            if (nonExistingElements.getL(nl) == null) {
                                nonExistingElements.insTail(new Nug(tv.getHead().eS(), nl));
                            } else if (nonExistingElements.getL(nl) != null) {
                                nonExistingElements.getL(nl).aS(tv.getHead().eS());
                            }
                        }
                    } else {
                        boolean isblank = tv.eS().trim().length() == 0;
                        if (nonExistingElements != null) {
                            if (nonExistingElements.getL(nl) == null) {
                                if (!isblank) {
                                    nonExistingElements.insTail(new Nug(tv.eS(), nl));
                                } else {
                                    nonExistingElements.insTail(new Nug(val.eS(), nl));
                                }
                            } else if (nonExistingElements.getL(nl) != null) {
                                if (!isblank) {
                                    nonExistingElements.getL(nl).aS(tv.eS());
                                } else {
                                    nonExistingElements.getL(nl).aS(val.eS());
                                }
                            }
                        }
                    }
                }

            }
        } else if (type != null && type.eS().equalsIgnoreCase("arithmeticexpression")) {
            Nug nl = Lug.Really(xp.eS());
            Nug v = ee.processCalculateEpxression(wrkEl, resultSet, inbound, val);
            if (v != null) {
                if (v.getHead() != null) {
                    if (nonExistingElements != null) {
                        if (nonExistingElements.getL(nl) == null) {
                            nonExistingElements.insTail(new Nug(v.getHead().eS(), nl));
                        } else if (nonExistingElements.getL(nl) != null) {
                            nonExistingElements.getL(nl).aS(v.getHead().eS());
                        }
                    }
                } else {
                    if (nonExistingElements != null) {
                        if (nonExistingElements.getL(nl) == null) {
                            nonExistingElements.insTail(new Nug(v.eS(), nl));
                        } else {
                            nonExistingElements.getL(nl).aS(v.eS());
                        }
                    }

                }
            }
        } else {
            Nug nl = null;
            if (xp != null) {
                nl = Lug.Really(xp.eS());
            }
            if (nonExistingElements != null && nonExistingElements.getHead() == null) {
                nonExistingElements.insTail(new Nug(val.eS(), nl));

            } else if (nonExistingElements.getL(nl) != null) {
                nonExistingElements.getL(nl).aS(val.eS());
            } else {
                nonExistingElements.insTail(new Nug(val.eS(), nl));

            }

        }
        // Merge the collected elements into an existing non-existing block of the result set, or attach it
        Nug nex = resultSet.getL(lNonExisting);
        if (nex != null) {
            NugCur nec = NugCur.getInst(nonExistingElements);
            NugCur ncnex = NugCur.getInst(nex);
            Nug n = null;
            while ((n = nec.getNext()) != null) {
                if (ncnex.getL(n.eLabel()) == null) {
                    ncnex.insTail(n);
                } else {
                    ncnex.getL(n.eLabel()).aS(n.eS());
                }
            }
            nec.release();
            ncnex.release();
        } else {
            resultSet.insTail(nonExistingElements);
        }

    }

    /*
     * Function SetWorkElement Method
     */
    public Nug setWorkElement(Nug wrkEl, Nug resultSet, Nug inbound, Nug value, Nug parent, ExpressionEvaluator ee) {
        // Work element with a parent node for outbound copies. The insertnonexistingxpathelement
        // method only records a value and returns value unchanged. Otherwise the value attribute
        // decides: inboundpath, inbound or outbound lookup, ':'-prefixed fields and arithmetic,
        // Apifield, BLANK, or a literal. Without a value attribute, concatenation and substring
        // apply. Translation, format rule and date conversion follow. A missing arithmetic result
        // sets "0" here, while the overload without parent leaves value unchanged.
        Nug wrkV = wrkEl.getIA(lvalue);
        Nug concatL = wrkEl.getL(lConcatenation);
        Nug type = wrkEl.getIA(ltype);
        Nug subsL = wrkEl.getL(lsubstring);
        Nug rule = wrkEl.getIA(lformatRule);
        Nug len = wrkEl.getIA(llength);
        Nug pre = wrkEl.getIA(lprecision);
        Nug xp = wrkEl.getIA(lxpath);
        Nug addEl = wrkEl.getIA(ExpressionEvaluator.lADD_ELEMENT);
        Nug nonexistingel = wrkEl.getIA(lmethod);
        Nug trans = wrkEl.getIA(ltranslation);
        boolean processedConcat = false;
        boolean isDateTime = false;

        if (nonexistingel != null && nonexistingel.eS().equalsIgnoreCase("insertnonexistingxpathelement")) {
            if (concatL != null) {
                Nug newValue = null;
                if (xp != null) {
                    newValue = new Nug("", lvalue);
                }
                newValue = processConcatenation(wrkEl, newValue, ee, resultSet);
                wrkEl.getIA(lvalue).aS(newValue.eS());
                Log.addLog(0, newValue.eS(), "SetWorkElement:bodbuilder");
                insertNonExistingElement(wrkEl, ee, resultSet, inbound);
            } else {
                insertNonExistingElement(wrkEl, ee, resultSet, inbound);
            }
            return value;
        }
        if (type != null && type.eS().equalsIgnoreCase("LXGlobal")) {
            LXGlobalElements gEl = this.gEl;
            String s = LXGlobalElements.getElement(value.eS());
            if (s != null) {
                value.aS(s);
                return value;
            }
        }
        // A leading "datetime" child, put there by processConditionedElement, marks the result for
        // makeLxDate and is removed.
        if (value.getHead() != null && value.getHead().eS().equalsIgnoreCase("datetime")) {
            isDateTime = true;
            value.delHead();
        }
        if (wrkV != null && wrkV.eS().trim().length() > 0 && !wrkV.eS().equalsIgnoreCase("null") && wrkV.eS().trim().length() > 0) {
            if (wrkV.eS().equalsIgnoreCase("inboundpath")) {
                value = getXpathFromInbound(wrkEl, value, ee, resultSet);
                if (concatL != null) {
                    value = processConcatenation(wrkEl, value, ee, resultSet);
                }
            } else if (type != null && type.eS().equalsIgnoreCase("inbound")) {
                value = getXpathFromInbound(wrkEl, value, ee, resultSet);

            } else if (type != null && type.eS().equalsIgnoreCase("outbound")) {
                if ((xp != null) && (wrkV != null)) {
                    value = getCopyInboundValue(wrkV.eS(), xp.eS(), value, parent);
                    return value;
                } else {
                    Nug s = getInboundValue(wrkEl.getIA(lxpath).eS());
                    if (s != null) {
                        return s;
                    }
                }
            } else if (wrkV.eS().startsWith(":") || (type != null && type.eS().equalsIgnoreCase("arithmeticexpression"))) {

                if (type != null && type.eS().equalsIgnoreCase("arithmeticexpression")) {
                    Nug v = ee.processCalculateEpxression(wrkEl, resultSet, inbound, value);
                    if (v != null) {
                        if (v.getHead() != null) {
                            if (v.getHead().eS().startsWith("null")) {
                                value.aS("0");
                            } else {
                                value.aS(v.getHead().eS());
                            }
                        } else if (v.eS().startsWith("null")) {
                            value.aS("0");
                        } else {
                            value.aS(v.eS());
                        }
                    } else {
                        value.aS("0");
                    }
                    if (addEl != null && xp != null && v != null) {
                        ee.addToInbound(xp.eS(), resultSet, v.eS());
                    }

                } else if (type != null && type.eS().equalsIgnoreCase("currentelement")) {
                    Nug we = wrkEl;
                    // Wraps the current text around the work value. For example, value "5" and
                    // work value "3" evaluate "(5+3)". The wrapped expression is written back into
                    // the work element's value attribute.
                    we.getIA(lvalue).aS("(" + value.eS() + "+" + we.getIA(lvalue).eS() + ")");
                    Nug val = (Nug) value.clone();
                    Nug v = ee.processCalculateEpxression(we, resultSet, inbound, val);
                    if (addEl != null) {
                        ee.addToInbound(xp.eS(), inbound, v.eS());
                    } else {
                        value.aS(v.eS());
                    }
                    val = null;
                } else {
                    Nug tv = null;
                    // A database field is read from the BpcsDoc inside value, with the result set
                    // used when the document field is blank. The first child of value is then
                    // removed.
                    if (value.getL(lBpcsDoc) != null && type != null && type.eS().equalsIgnoreCase("database")) {
                        Nug bd = value.getL(lBpcsDoc);
                        String s = wrkV.eS().substring(wrkV.eS().indexOf("_") + 1);
                        if (s.startsWith("LXGlobal")) {
                            LXGlobalElements gEl = this.gEl;
                            value.aS(LXGlobalElements.getElement(s));
                        } else {
                            Nug x = getFieldNug(s, bd);
                            if (x != null && x.getHead() != null) {
                                value.aS(x.getHead().eS());
                            }
                            // fall back to the result set when the document field is blank
                            if (x != null && x.getHead() == null && x.eS().trim().length() == 0) {
                                x = getFieldNug(s, resultSet);
                                if (x != null && x.getHead() != null) {
                                    value.aS(x.getHead().eS());
                                }
                            }
                            value.delHead();
                        }
                    } else if (resultSet != null) {
                        String s = wrkV.eS().substring(wrkV.eS().indexOf("_") + 1);
                        if (s.startsWith("LXGlobal")) {
                            LXGlobalElements gEl = this.gEl;
                            String v = LXGlobalElements.getElement(s);
                            tv = new Nug(v, lvalue);
                        }
                        if (tv == null) {
                            tv = resultSet.getL(Lug.Really(s));
                        }
                        if (tv == null) {
                            tv = getFieldNug(wrkV.eS(), resultSet);
                        }
                        if (tv != null && tv.getHead() != null) {
                            value.aS(tv.getHead().eS());
                        } else {
                            value.aS(tv.eS());
                        }
                        // A single-segment xpath with ADD_ELEMENT writes the value back into the
                        // result set under that label.
                        if (addEl != null && xp != null && xp.eS().indexOf('.') == -1) {
                            resetValue(resultSet, xp.eS(), value.eS());
                        }
                    }
                }

            } else if (type != null && type.eS().equalsIgnoreCase("Apifield")) {
                xp = wrkEl.getIA(lxpath);
                if (xp != null) {
                    Nug x = resultSet.getL(Lug.really(xp.eS()));
                    if (x != null) {
                        value.aS(x.eS());
                    }
                }
            } else if (wrkV.eS().equalsIgnoreCase("*BLANK") || wrkV.eS().equalsIgnoreCase("BLANK")) {

                value.aS(" ");
            } else {
                value.aS(wrkV.eS());
            }

        } else {
            if (concatL != null) {
                value = processConcatenation(wrkEl, value, ee, resultSet);
                processedConcat = true;
            }
            if (subsL != null) {
                if (type != null && type.eS().equalsIgnoreCase("database") && xp != null) {
                    Nug setdb = wrkEl.getIA(laddElement);
                    Nug newval = new Nug("", Lug.Really(xp.eS()));
                    Nug wevalue = processSubstring(subsL, newval, resultSet);
                    if (setdb != null && setdb.eS().equalsIgnoreCase("true")) {
                        resultSet.insHead(wevalue);
                    }
                    newval = null;
                } else {
                    value = processSubstring(subsL, value, resultSet);
                }
            }
        }
        if (trans != null && (!trans.eS().equalsIgnoreCase("none"))) {
            // A SOR translation is skipped when a concatenation already ran; other translations go
            // through getTranslation.
            if (isSorNoun(trans)) {
                if (!processedConcat) {
                    value = makeSorSystem(value);
                }
            } else {
                value.aS(getTranslation(value.eS(), wrkEl));
            }
        }

        if (rule != null) {
            String newVal = SoaWidget.processRule(pre, len, value.eS(), rule);
            value.aS(newVal);
        }
        if (isDateTime) {
            value.aS(makeLxDate(value.eS(), "YYYYMMDD", "-"));
        }
        Log.addLog(315, value.eS(), wrkEl, value, "BodBuilder:setWorkElement");
        return value;
    }
    /*
     * Function SetWorkElement Method
     */

    public Nug setWorkElement(Nug wrkEl, Nug resultSet, Nug inbound, Nug value, ExpressionEvaluator ee) {
        // Same steps as the overload with parent, but outbound copies pass no current element, and
        // a missing arithmetic result leaves value unchanged instead of setting "0".
        Nug wrkV = wrkEl.getIA(lvalue);
        Nug concatL = wrkEl.getL(lConcatenation);
        Nug type = wrkEl.getIA(ltype);
        Nug subsL = wrkEl.getL(lsubstring);
        Nug rule = wrkEl.getIA(lformatRule);
        Nug len = wrkEl.getIA(llength);
        Nug pre = wrkEl.getIA(lprecision);
        Nug xp = wrkEl.getIA(lxpath);
        Nug addEl = wrkEl.getIA(ExpressionEvaluator.lADD_ELEMENT);
        Nug nonexistingel = wrkEl.getIA(lmethod);
        Nug trans = wrkEl.getIA(ltranslation);
        boolean processedConcat = false;
        boolean isDateTime = false;

        if (nonexistingel != null && nonexistingel.eS().equalsIgnoreCase("insertnonexistingxpathelement")) {
            if (concatL != null) {
                Nug newValue = null;
                if (xp != null) {
                    newValue = new Nug("", lvalue);
                }
                newValue = processConcatenation(wrkEl, newValue, ee, resultSet);
                wrkEl.getIA(lvalue).aS(newValue.eS());
                Log.addLog(0, newValue.eS(), "SetWorkElement:bodbuilder");
                insertNonExistingElement(wrkEl, ee, resultSet, inbound);
            } else {
                insertNonExistingElement(wrkEl, ee, resultSet, inbound);
            }
            return value;
        }
        if (type != null && type.eS().equalsIgnoreCase("LXGlobal")) {
            LXGlobalElements gEl = this.gEl;
            String s = LXGlobalElements.getElement(value.eS());
            if (s != null) {
                value.aS(s);
                return value;
            }
        }
        if (value.getHead() != null && value.getHead().eS().equalsIgnoreCase("datetime")) {
            isDateTime = true;
            value.delHead();
        }
        if (wrkV != null && wrkV.eS().trim().length() > 0 && !wrkV.eS().equalsIgnoreCase("null") && wrkV.eS().trim().length() > 0) {
            if (wrkV.eS().equalsIgnoreCase("inboundpath")) {
                value = getXpathFromInbound(wrkEl, value, ee, resultSet);
                if (concatL != null) {
                    value = processConcatenation(wrkEl, value, ee, resultSet);
                }
            } else if (type != null && type.eS().equalsIgnoreCase("inbound")) {
                value = getXpathFromInbound(wrkEl, value, ee, resultSet);

            } else if (type != null && type.eS().equalsIgnoreCase("outbound")) {
                if ((xp != null) && (wrkV != null)) {
                    value = getCopyInboundValue(wrkV.eS(), xp.eS(), value, null);
                    return value;
                } else {
                    Nug s = getInboundValue(wrkEl.getIA(lxpath).eS());
                    if (s != null) {
                        return s;
                    }
                }
            } else if (wrkV.eS().startsWith(":") || (type != null && type.eS().equalsIgnoreCase("arithmeticexpression"))) {

                if (type != null && type.eS().equalsIgnoreCase("arithmeticexpression")) {
                    Nug v = ee.processCalculateEpxression(wrkEl, resultSet, inbound, value);
                    if (v != null) {
                        if (v.getHead() != null) {
                            if (v.getHead().eS().startsWith("null")) {
                                value.aS("0");
                            } else {
                                value.aS(v.getHead().eS());
                            }
                        } else if (v.eS().startsWith("null")) {
                            value.aS("0");
                        } else {
                            value.aS(v.eS());
                        }
                    }
                    if (addEl != null && xp != null && v != null) {
                        ee.addToInbound(xp.eS(), resultSet, v.eS());
                    }

                } else if (type != null && type.eS().equalsIgnoreCase("currentelement")) {
                    Nug we = wrkEl;
                    we.getIA(lvalue).aS("(" + value.eS() + "+" + we.getIA(lvalue).eS() + ")");
                    Nug val = (Nug) value.clone();
                    Nug v = ee.processCalculateEpxression(we, resultSet, inbound, val);
                    if (addEl != null) {
                        ee.addToInbound(xp.eS(), inbound, v.eS());
                    } else {
                        value.aS(v.eS());
                    }
                    val = null;
                } else {
                    Nug tv = null;
                    if (value.getL(lBpcsDoc) != null && type != null && type.eS().equalsIgnoreCase("database")) {
                        Nug bd = value.getL(lBpcsDoc);
                        String s = wrkV.eS().substring(wrkV.eS().indexOf("_") + 1);
                        if (s.startsWith("LXGlobal")) {
                            LXGlobalElements gEl = this.gEl;
                            value.aS(LXGlobalElements.getElement(s));
                        } else {
                            Nug x = getFieldNug(s, bd);
                            if (x != null && x.getHead() != null) {
                                value.aS(x.getHead().eS());
                            }
                            // fall back to the result set when the document field is blank
                            if (x != null && x.getHead() == null && x.eS().trim().length() == 0) {
                                x = getFieldNug(s, resultSet);
                                if (x != null && x.getHead() != null) {
                                    value.aS(x.getHead().eS());
                                }
                            }
                            value.delHead();
                        }
                    } else if (resultSet != null) {
                        String s = wrkV.eS().substring(wrkV.eS().indexOf("_") + 1);
                        if (s.startsWith("LXGlobal")) {
                            LXGlobalElements gEl = this.gEl;
                            String v = LXGlobalElements.getElement(s);
                            tv = new Nug(v, lvalue);
                        }
                        if (tv == null) {
                            tv = resultSet.getL(Lug.Really(s));
                        }
                        if (tv == null) {
                            tv = getFieldNug(wrkV.eS(), resultSet);
                        }
                        if (tv != null && tv.getHead() != null) {
                            value.aS(tv.getHead().eS());
                        } else {
                            value.aS(tv.eS());
                        }
                        if (addEl != null && xp != null && xp.eS().indexOf('.') == -1) {
                            resetValue(resultSet, xp.eS(), value.eS());
                        }
                    }
                }

            } else if (type != null && type.eS().equalsIgnoreCase("Apifield")) {
                xp = wrkEl.getIA(lxpath);
                if (xp != null) {
                    Nug x = resultSet.getL(Lug.really(xp.eS()));
                    if (x != null) {
                        value.aS(x.eS());
                    }
                }
            } else if (wrkV.eS().equalsIgnoreCase("*BLANK") || wrkV.eS().equalsIgnoreCase("BLANK")) {

                value.aS(" ");
            } else {
                value.aS(wrkV.eS());
            }

        }
        else {
            if (concatL != null) {
                value = processConcatenation(wrkEl, value, ee, resultSet);
                processedConcat = true;
            }
            if (subsL != null) {
                if (type != null && type.eS().equalsIgnoreCase("database") && xp != null) {
                    Nug setdb = wrkEl.getIA(laddElement);
                    Nug newval = new Nug("", Lug.Really(xp.eS()));
                    Nug wevalue = processSubstring(subsL, newval, resultSet);
                    if (setdb != null && setdb.eS().equalsIgnoreCase("true")) {
                        resultSet.insHead(wevalue);
                    }
                    newval = null;
                } else {
                    value = processSubstring(subsL, value, resultSet);
                }
            }
        }
        if (trans != null && (!trans.eS().equalsIgnoreCase("none"))) {
            if (isSorNoun(trans)) {
                if (!processedConcat) {
                    value = makeSorSystem(value);
                }
            } else {
                value.aS(getTranslation(value.eS(), wrkEl));
            }
        }

        if (rule != null) {
            String newVal = SoaWidget.processRule(pre, len, value.eS(), rule);
            value.aS(newVal);
        }
        if (isDateTime) {
            value.aS(makeLxDate(value.eS(), "YYYYMMDD", "-"));
        }
        Log.addLog(315, value.eS(), wrkEl, value, "BodBuilder:setWorkElement");
        return value;
    }
	
	
	
	
	/**
	 * Sets every leaf labelled label under bpcsdoc, recursing into children that have children.
	 * Each call that finds no match at its own level puts a new node at that level's head, so a
	 * nested tree can gain more than one.
	 */
	public void resetValue(Nug bpcsdoc, String label, String value) {
		
		Nug sn = Lug.Really(label);
		
		NugCur nc = NugCur.getInst(bpcsdoc);
		Nug nxt = null;
		boolean found = false;
		while((nxt=nc.getNext())!=null) {
			
			if(nxt.getHead()!=null&&nxt.eLabel()!=sn) {
				
				resetValue(nxt,label, value);
				
			}
			else {
				if(nxt.eLabel()==sn) { nxt.aS(value); found = true; }
				
			}
		}
		nc.release();
		if(found==false) {
			
			bpcsdoc.insHead(new Nug(value,sn));
			
			
		}
	}
	
	
	/**
	 * When resN is given, the evaluator reads from it for the condition and is then pointed back
	 * at resultSet. Otherwise resultSet is used throughout.
	 */
	public Nug processConditional(Nug value, Nug cEl, boolean isempty, Nug resN, ExpressionEvaluator ee, Nug resultSet){
		Nug results=null;
		
		if(resN!=null){
			
			ee.setResultSet(resN);
			value = doConditionProcessing(cEl,cEl,value,resN, inbound,false,ee);
			ee.setResultSet(resultSet);
			
		}
		else {
			
			ee.setResultSet(resultSet);
			value = doConditionProcessing(cEl,cEl,value,resultSet, inbound,false,ee);
			
		}
		Log.addLog(317, "BackFromProcessCondition", cEl, value, "BodBuilder:processConditional");
		return value;
	}
	
	
	/**
	 * Walks conditions from ccur until one passes. Arithmetic entries set value and continue, and
	 * exist entries set pass. Expressions are evaluated, with else always passing. Passing
	 * instructions run, and a nested Condition restarts the cursor inside the entry. Failures
	 * apply the default, the attribute, or REMOVE_ELEMENT under AddElementIfTrue. Passing work
	 * elements set text, attributes or repeating children.
	 */
	public Nug processConditional(NugCur ccur,Nug value, Nug cLabel,  boolean empty, Nug attrNug, Nug resN ,Nug parent,  ExpressionEvaluator ee, Nug resultSet) {
		Nug exp=null;
		Nug defValue = cLabel.getIA(lvalue);
		Nug type = cLabel.getIA(ltype);
		Nug dt = cLabel.getIA(lclasstype);
		boolean isDateTime = (cLabel.getL(lDateTime)==null)?false:true;
		if(isDateTime==false&&dt!=null){
			
			isDateTime = (dt.eS().equalsIgnoreCase("datetime"))?true:false;
			
			
		}
		boolean pass =false;
		if(resN!=null){
			
			ee.setResultSet(resN);
			
		}
		else {
			
			ee.setResultSet(resultSet);
			
		}
		
		Nug repeat = cLabel.getIA(lRepeatingElement);
		Nug repeatElements =cLabel.getL(lRepeatingChildren);
		Nug expR = cLabel.getIA(lexpressionRule);
		Nug v = null; 
		Nug exeM = null;
		if(isDateTime){
			value.aS(makeLxDate(value.eS(),"YYYYMMDD","-"));
			
		}
		while((pass==false)&&(exp=ccur.getNext())!=null) {
			
			Nug expr = exp.getIA(lexpression);
			type = exp.getIA(ltype);
			Nug wkel = exp.getL(lWorkElement);
			Nug insN = exp.getL(lExecuteInstruction);
			exeM = exp.getIA(lexecuteMethod);
			if(expr!=null&&type.eS().equalsIgnoreCase("arithmeticexpression")){
				v = ee.processCalculateEpxression(exp, resultSet, inbound, value);
				// An arithmetic result starting with "null" is replaced by the default when one
				// exists.
				if(v!=null&&v.eS().startsWith("null")&&defValue!=null){
					
					value.aS(defValue.eS());
					continue;
				}
				
				value.aS(v.eS());
				continue;
			}
			else if( (exeM!=null) && exeM.eS().equalsIgnoreCase("exist")) {
				pass =  ee.processParentExistenceCheck(exp,resultSet,inbound, exeM.eS());
				
				continue;
			}
			
			if(expr!=null) {
				if(type.eS().equalsIgnoreCase("else"))
					pass = true;
				else {
					if(resN!=null){
						
						pass = ee.processIfCondition(exp,resN, inbound);
						
					}
					else {
						
						pass=ee.processIfCondition(exp,resultSet, inbound);
						
					}
					if(value.eS().equalsIgnoreCase("Remove_ELEMENT"))
						value.aS("");
				}
				if((pass==true)&&(insN!=null)&&(insN.getIA(lname)!=null)){
					
					if(resN!=null){
						
						value = executeAllInstructions(exp,value,isDateTime,resultSet, true,cLabel, ee);
						
					}
					else {
						
						value = executeAllInstructions(exp,value,isDateTime,resultSet, true,cLabel, ee);
						
					}
					// A passing instruction entry that holds its own Condition moves the cursor
					// into that entry and resets pass, so the inner chain is evaluated next.
					if(exp.getL(lCondition)!=null){//chained conditions new condition chain time to bounce up
						
						pass = false;
						ccur.setColl(exp);
					}
					
				}
				else if(pass==true&&exp.getL(lConditionedMappings)!=null&&value.getL(lConditionedMappings)==null){
					value.insTail(exp.getL(lConditionedMappings));
					if(value.eS().equalsIgnoreCase("Remove_ELEMENT"))
						value.aS("");
					
				}
				if(pass==true&&empty==true){
					
					value.aS("ADAPTER_EMPTY_ME");
					continue;
				}
				// Because || binds after &&, any entry without a work element also takes this
				// path, even when it passed.
				if(pass ==false && !type.eS().equalsIgnoreCase("else") || wkel==null ) {
					
					if(defValue!=null&&value!=null){
						
						value.aS(defValue.eS());
						continue;
					}
					if(!pass && attrNug!=null && !expR.eS().equalsIgnoreCase("AddElementIfTrue")){
						
						Nug n1 = null;
						Nug x = Lug.Really(attrNug.getIA(lname).eS()); 
						if(value.getIA(x)==null){
							n1 = new Nug(value.eS(),x);
							value.setIA(n1);
						}
						
					}
					else if (resN==null && pass==false &&expR.eS().equalsIgnoreCase("AddElementIfTrue")){
						
						value.aS("REMOVE_ELEMENT");
						
					}
					else if (pass==true&&repeat!=null&&!isDateTime){
						
						value.aS("");
						
					}
				
				continue;
				}
				
				else  {
					if(wkel!=null){
						
						if(wkel.getIA(lvalue)!=null&&attrNug==null){
							Nug concatL = wkel.getL(lConcatenation);
							Nug subsL =  wkel.getL(lsubstring);
							String wkv = wkel.getIA(lvalue).eS();
							Nug weType = wkel.getIA(ltype);
							if(wkv.equalsIgnoreCase("inboundpath")){
								value = getXpathFromInbound( wkel,  value, ee, resultSet);
								if(concatL!=null){
									
									value = processConcatenation(wkel, value, ee, resultSet);
								}
								
								
								
							}
							else if(wkv.startsWith(":")) {
								if(weType!=null && weType.eS().equalsIgnoreCase("arithmeticexpression")) {
									ee.processCalculateEpxression(wkel, resultSet, inbound, value);
									
									
								}
								else {
									
									
									Nug tv = getFieldNug(wkel.getIA(lvalue).eS(), resultSet);
									if(tv!=null){
										if(repeat==null&&tv.getHead()!=null){
											
											if(tv.getHead().eS().startsWith("null")){
												
												value.aS("0");
											}
											else
												value.aS(tv.getHead().eS());
										}
										else if(repeat!=null) {
											
											// Repeating rules expand each field value into child
											// elements and leave the REPEATING_ELEMENT marker.
											addChildElements(tv,repeatElements,value,attrNug,resN,parent,ee,resultSet);
											value.aS("REPEATING_ELEMENT");
											
										}
									}
								}
								
							}
							else if(wkv.equalsIgnoreCase("null")) {
								if(concatL!=null) {
									value = processConcatenation(wkel, value, ee, resultSet);
									
								}
								if(subsL!=null) {
									value = processSubstring(subsL,value,  resultSet);
									
								}
								
								
							}
							
							else
								value.aS(wkel.getIA(lvalue).eS());
							
							
						}
						else{
							
							Nug x = Lug.Really(attrNug.getIA(lname).eS());
							Nug n = null;
							String wrkElVal =wkel.getIA(lvalue).eS();
							if(wrkElVal.startsWith(":")) {
								
								Nug tv = getFieldNug(wrkElVal, resultSet);
								if(tv!=null){
									
									if(repeat==null&&tv.getHead()!=null){
										
										if(x!=null){
											
											value.setIA(new Nug(tv.getHead().eS(),x));
											
										}
										else
											value.aS(tv.getHead().eS());
									}
									else if(repeat!=null) {
										addChildElements(tv,repeatElements,value,attrNug,resN,parent,ee,resultSet);
										value.aS("REPEATING_ELEMENT");
										
									}
								}
								
							}
							else{
								
								if(wrkElVal.equalsIgnoreCase("*BLANK")||wrkElVal.equalsIgnoreCase("BLANK")){
									wrkElVal = " "; 
									
								}
								n = new Nug(wrkElVal,x);
								value.setIA(n);
								
							}
							
						}
					}
				}
				if(isDateTime){
					value.aS(makeLxDate(value.eS(),"YYYYMMDD","-"));
					
				}//end if DateTime
			}//we have somethign to do with this Node
		}//end while
		return value;  	
	}//end process Conditional
	
	
	
	/**
	 * Type pcml calls the named program, through getPcmlDateTime for dates, copies result fields
	 * into value, and writes each result into the result set. Type sql runs the statement with a
	 * copy of value available as CurrentElement. A result joins the result set's BpcsDoc when that
	 * exists, and otherwise is wrapped in a BpcsDoc inside value. An untyped entry is resolved by
	 * name from the outbound map and run recursively.
	 */
	public Nug executeInstruction(Nug insN, Nug value, boolean isDateTime, Nug resultSet, ExpressionEvaluator ee){
		Nug Stm = insN.getL(lStatement);
		Nug we = insN.getL(lWorkElement);
		Nug results=null;
		Nug t = insN.getIA(ltype);
		Nug myName =insN.getIA(lname);
		if(t!=null) {
			if(t.eS().equalsIgnoreCase("pcml")) {
				Nug parms = insN.getL(lParameters);
				if(isDateTime) {
					
					value = getPcmlDateTime(insN, value, parms, resultSet, ee);
					
				}
				else{
					if(we!=null){
						Log.addLog(327, "PCML", insN, value, "BodBuider:workelement");	
						Nug ty = we.getIA(ltype);
						if(ty!=null&&ty.eS().equalsIgnoreCase("Apifield"))
							value.insTail(we);
					}
					results =executePcml(insN, value , parms, resultSet, ee);
					if(value.getL(lWorkElement)!=null){
						
						value.delL(lWorkElement);
					}
					if(results!=null){
						value = processWorkElements( results,  insN, isDateTime, value,resultSet);
						Log.addLog(327, "PCML", results, value, "BodBuider:pcml");	
						NugCur xx = NugCur.getInst(results);
						NugCur valC = NugCur.getInst(value); 
						Nug x=null;
						
						while((x=xx.getNext())!=null){
							
							// When value already holds a result's label, value's children are
							// cleared before the result is written to the result set.
							if(valC.getL(x.eLabel())!=null) {
								valC.delAll();
								
							}
							resultSet.replL(x);
							
						}
						
						xx.release();
						valC.release();
						results.delAll();
						results=null;
						
					}
				}//end outter else
				
			}
			
			else if (t!=null&&t.eS().equalsIgnoreCase("sql")) {
				Nug vars = null;
				Nug n = null;
				if(Stm!=null){
					
					vars = Stm.getL(lVariables);
				}
				if(vars!=null && insN.getL(lStatement)!=null){
					Nug current = new Nug("",lCurrentElement); 
					current.insTail(value.cloneNoKids());
					insN.getL(lStatement).insTail(current);
					
				}
				n = executeInstruction(insN, resultSet, ee);
				
				// A result set that has a BpcsDoc receives the first result row when no row with
				// that label exists, and value's entry for the result is replaced.
				if(n!=null&&n.getHead()!=null&&resultSet.getL(lBpcsDoc)!=null){
					
					Nug nn = n.getHead(); 
					NugCur y = NugCur.getInst(resultSet.getL(lBpcsDoc));
					Nug nxt = null;
					boolean found = false;
					while((nxt=y.getNext())!=null) {
						if(nxt.eLabel()==nn.eLabel()){
							found = true;
							
						}
						
					}
					if(found==false){
						
						y.insTail(nn);
					}
					y.release();
					value.replL(n);

					return value;
					
				}
				
				if(vars!=null)
					insN.getL(lStatement).delL(lCurrentElement);
				
				if(vars!=null)
					insN.getL(lStatement).delL(lCurrentElement);
				
		
				if(n!=null && n.getHead()!=null){
					
					if(n.eLabel()!=lBpcsDoc){
						Nug bd = new Nug("",lBpcsDoc);
						bd.insTail(n.getHead());
						n = bd;
					}
					
					value.insTail(n);
				}
				
				return value;
			}
			
			
			
		}
		else if(myName!=null) {
			Nug ins = fetchInstruction(myName.eS());//go to the chest and fetch that instruction!
			if(ins!=null){
				value = executeInstruction(ins, value,isDateTime, resultSet, ee);
				
			}
		}	
		
		return value;
		
	}
	
	
	
	/**
	 * Concatenates text from each work element into one string, which replaces value's text when
	 * non-empty. ApiField entries read the named result, which is also put at value's head.
	 * apiField attributes read results directly. Values with an underscore look up the part after
	 * it in the results, then the result set. For example, ":db_QTY" looks up QTY. Date values are
	 * then reformatted by setDateTime.
	 */
	public Nug processWorkElements(Nug results, Nug insL, boolean isDate, Nug value,Nug resultSet){
		NugCur nc = NugCur.getInst(insL);
		Nug n =null;
		Nug type = null;
		Nug v = null;
		Nug xp = null;
		Nug apiF = null;
		StringBuffer buf = new StringBuffer();
		Nug x = null;
		Nug y = null;
		String s = null;
		
		while((n=nc.getNext())!=null){
			
			type = n.getIA(ltype);
			apiF = n.getIA(lapiField);
			v = n.getIA(lvalue);
			xp = n.getIA(lxpath);
			if (v!=null &&v.eS().indexOf('_')!=-1 ) {
	        	  s = v.eS().substring(v.eS().indexOf('_')+1);
			}
			if(type!=null&&type.eS().equalsIgnoreCase("ApiField")&&v!=null){
				y = results.getL(Lug.Really(v.eS()));
				if(y!=null){
					if(value.getL(y.eLabel())!=null) {
						value.delL(y.eLabel());
						
					}
					if(y.eSLabel().equalsIgnoreCase(value.eSLabel())){
						buf.append(y.eS());
					}
					else if(xp.eS().equalsIgnoreCase(value.eSLabel())){
						
						buf.append(y.eS());
					}
					
					value.insHead(y);
				}
				
			}
			
			else if(apiF!=null){//straight up apifield
				y = results.getL(Lug.Really(apiF.eS()));
				if(y!=null){
					buf.append(y.eS());
				}
				
				
			}
			else if (s!=null){//check for Pcml results first, then workel field then from resultSet
				x = getDbResult(results, Lug.really(s));
				 if(x==null)
					 x= results.getL(Lug.Really(s));
				
				 if(x==null)
					 x = getFieldNug(s,resultSet);
				
				 if(x!=null){
					if (x.getHead() != null) {
						
						buf.append(x.getHead().eS());
					} 
					
					else {
						
						buf.append(x.eS());
					}
				} 
				
			}//end getting result
		}//for each workEl
		
		nc.release();
		
		if(buf.length()>0){
			
			value.aS(buf.toString());
			
		}
		if(isDate){
			
			value = setDateTime(value);
			
		}
		Log.addLog(316, "settingWorkElement", insL, value, "BodBuilder:processWorkElements");
		return value;	
	}//end process work element
	
	
	
	
	
	/**
	 * Splits a compact timestamp. For example, "11112233445566" becomes "1111-22-33T44:55:66". The
	 * text must have at least 12 characters.
	 */
	public Nug setDateTime(Nug value){
		if(value!=null){
			
			String s = value.eS();
			StringBuffer buf = new StringBuffer();
			buf.append(s.substring(0,4));
			buf.append("-");
			buf.append(s.substring(4,6));
			buf.append("-");
			buf.append(s.substring(6,8));
			buf.append("T");
			buf.append(s.substring(8,10));
			buf.append(":");
			buf.append(s.substring(10,12));
			buf.append(":");
			buf.append(s.substring(12));
			value.aS(buf.toString());
			return value;
			
		}
		else
			return value;
	}
	
	/**
	 * Needs both dateField and timeField. Each is read through a ":db_" field, or as a dotted
	 * column from the result set. A zero time is replaced by the element's value attribute, and
	 * the date is skipped when it is "0". With a time found, the attribute named by the element is
	 * set to date + "T" + time + "Z", or to empty text when no date was read.
	 */
	public void setDateTimeAttribute(Nug value, Nug current, Nug resultSet){
		
		if(current.getIA(ldateField)!=null&&current.getIA(ltimeField)!=null){
			
			String df = current.getIA(ldateField).eS();
			Nug res = null;
			Nug dfn = null;
			String d = null;
			String t = null;
			String dateF = "YYYYMMDD";
			String timeF = "HHMMSS";
			String ds = "-";
			String ts = ":";
			if(df.indexOf(":db_")!=-1){
				
				res = getFieldNug(df, resultSet);
				if(res!=null && res.getHead()!=null)
					res = res.getHead();
				
			}
			
			else if(df.indexOf(".")>-1) {
				dfn = Lug.Really(df.substring(df.indexOf('.')+1));
				res = resultSet.getL(dfn);
			}
			
			else 
				Lug.Really(df);
				
			if(res!=null&&!res.eS().equalsIgnoreCase("0")){
				d  = makeLxDate(res.eS(),dateF,ds);
				
			}
			
			
			df = current.getIA(ltimeField).eS();
			res = resultSet.getL(Lug.Really(df));
			if(df.indexOf(":db_")!=-1){
				
				res = getFieldNug(df, resultSet);
				if(res!=null && res.getHead()!=null)
					res = res.getHead();
				
			}
			
			else if(df.indexOf(".")>-1) {
				dfn = Lug.Really(df.substring(df.indexOf('.')+1));
				res = resultSet.getL(dfn);
			}
			
			else 
				Lug.Really(df);
				
			
			if(res!=null){
				
				if(res.eS().equalsIgnoreCase("0")&&current.getIA(lvalue)!=null)
					t = makeLxDate(current.getIA(lvalue).eS(),timeF,ts);	
				else
					t  = makeLxDate(res.eS(),timeF,ts);
				
				Nug name = Lug.Really(current.getIA(lname).eS());
				if(d !=null)
					value.setIA(new Nug(d + "T"+ t+"Z", name) );
				else
					value.setIA(new Nug("", name) );}
			
			
		}
		
	}	
	
	
	/**
	 * Removes the date separator from value's text and the time separator from the field's text,
	 * then joins them. For example, "1111-22-33" with datesep "-" gives "11112233" before the time
	 * digits are added. Only the first character of each separator is used.
	 */
	public Nug processTimestamp(Nug cEl, Nug value, Nug resultSet){
		StringBuffer buf = new StringBuffer();
		Nug tfld = cEl.getL(lTimestamp).getIA(lfield);
		String cur_dt = value.eS();
		Nug tm = getFieldValues(tfld,resultSet);
		String cur_tm = tm.eS();
		Nug dt = cEl.getL(lTimestamp);
		String ts = dt.getIA(ltimesep).eS();
		String ds = dt.getIA(ldatesep).eS();
		for(int k=0;k<cur_dt.length();k++){
			
			if (cur_dt.charAt(k)!=ds.charAt(0))
				buf.append(cur_dt.charAt(k));
			
		}
		
		for(int k=0;k<cur_tm.length();k++){
			
			if (cur_tm.charAt(k)!=ts.charAt(0))
				buf.append(cur_tm.charAt(k));
			
		}
		return new Nug(buf.toString(),value.eLabel());
		
	}
//end class

    public Nug processDateTime(Nug cEl, Nug value,
                                       Nug resultSet, ExpressionEvaluator ee) {
        // An ExecuteInstruction inside the DateTime child, or on the element, gets its date from a
        // program call. An Expressions child lets the expression rule choose an instruction, and
        // otherwise reformats the date. A field combines value's date with the field's time as
        // date + "T" + time + "Z", using defaultTime when the time is zero. Without any of these,
        // the rule's field date or the current time is used.
        String df = "YYYYMMDD";
        String tf = "HHMMSS";
        String ds = "-";
        String ts = ":";
        Nug fld = null;
        Nug dt = cEl.getL(lDateTime);
        Nug execI = null;
        Nug parms = null;
        if (dt != null && dt.getHead() != null) {
            fld = dt.getIA(lfield);
            execI = dt.getL(lExecuteInstruction);
            parms = dt.getL(lParameters);
        } else {
            execI = cEl.getL(lExecuteInstruction);
            if (execI != null) {
                parms = execI.getL(lParameters);
            }
        }
        if (execI != null) {
            if (parms != null) {
                value = getPcmlDateTime(execI, value, parms, resultSet, ee);
            } else {
                Nug xval = null;
                if (execI != null) {
                    xval = getPcmlDateTime(execI, value, null, resultSet, ee);
                }

                if (xval == null) {
                    Nug svalue = executeAllInstructions(cEl, value, true,
                            resultSet, true, cEl,  ee);
                    if (dt != null) {
                        svalue = new Nug(makeLxDate(value.eS(), df, ds),
                        svalue.eLabel());
                        value.aS(svalue.eS());
                    }
                } else {
                    value.aS(xval.eS());
                }
            }
        } else if (dt != null && dt.getL(lExpressions) != null) {
            Nug execIns = 
                SoaWidget.getExpInst(value, dt, inbound, resultSet, expRule);
            if (expRule != null && expRule.getL(lrule).eS().equalsIgnoreCase("pass") && 
                execIns != null) {
                parms = execIns.getL(lParameters);
                if (parms != null) {
                    value = getPcmlDateTime(execIns, value, parms, resultSet, ee);
                } else {
                    value = getPcmlDateTime(execIns, value, null, resultSet, ee);
                }
            } else {
                if (value != null) {
                    value = new Nug(makeLxDate(value.eS(), df, ds),
                                                value.eLabel());
                }
            }
        } else if (fld != null) {
            Nug tm;
            if (fld.eS().indexOf(":db_" ) != -1) {
                tm = getFieldNug(fld.eS(), resultSet);}
            else
                tm = getFieldValues(fld, resultSet);
            if (tm != null && (tm = tm.getHead()) != null &&
                dt != null && value != null) {
                // A zero time with a defaultTime uses the default. Without a default, only the
                // reformatted date is returned.
                if (tm.eI() == 0 && dt.getIA(ldefaultTime) != null) {
                    String s = dt.getIA(ldefaultTime).eS();
                    tm = new Nug(s, tm.eLabel());
                } else if (tm.eI()==0) {
                    value = new Nug(makeLxDate(value.eS(), df, ds),
                    value.eLabel());
                    return value;
                }
                value = new Nug(makeLxDate(value.eS(), df, ds),
                                value.eLabel());
                value =
 new Nug(value.eS() + "T" + makeLxDate(tm.eS(), tf, ts) +
 "Z", value.eLabel());
            }
        } else if (value != null) {
            fld = cEl.getIA(lfield);
            if (fld != null) {
                Nug tm = getFieldValues(fld, resultSet);
                if (tm!=null && (tm=tm.getHead())!=null)
                  value = new Nug(makeLxDate(tm.eS(), df, ds), value.eLabel());
            } else {
                value.aS(getCurrentDate());
            }
        }
        return value;
    }


    /**
     * Formats the local clock as yyyy-MM-dd'T'HH:mm:ss and appends "Z".
     */
    protected String getCurrentDate() {
        Date d = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat();
        sdf.applyPattern("yyyy-MM-dd'T'HH:mm:ss");
        String s = sdf.format(d);
        return s + ("Z");

    }


    /**
     * Uses the Amount child, or the element itself when its class is amount or quantity, so one of
     * them must exist. When the amount field has a value, value is rebuilt and gets an attribute
     * named by the amount's name. With normal attributes, that name and the field come from the
     * Attribute definition. The attribute text is translated when a translation is present.
     */
    public Nug processAmount(Nug cEl, Nug value, 
                                     Nug resultSet) {
        Nug amt = cEl.getL(lAmount);
        Nug normalAtt = cEl.getL(lNormalAttribute);
        if (amt == null && cEl.getIA(lclasstype) != null &&
            (cEl.getIA(lclasstype).eS().equalsIgnoreCase("amount") ||
            cEl.getIA(lclasstype).eS().equalsIgnoreCase("quantity")))
            amt = cEl;
        Nug amtF = amt.getIA(lfield);
        Nug amtN = amt.getIA(lname);
        Nug tranNug = cEl.getL(ltranslation);
        String tval = null;
        if (tranNug != null)
            tval = getTranslation(value.eS(), cEl);
        if (amtF != null) {
            String fld = amtF.eS();
            Nug n = Lug.Really(fld);
            Nug re = getFieldValues(n, resultSet);
            if (re != null && re.getHead() != null) {
                String attvalue = re.getHead().eS();
                n = Lug.Really(amtN.eS());
                value = new Nug(value.eS(), value.eLabel());
                if (normalAtt != null) {
                    amt = normalAtt.getL(lAttribute);
                    n = Lug.Really(amt.getIA(lname).eS());
                    if (amt.getIA(lfield) != null) {
                        re = getFieldValues(amt.getIA(lfield), resultSet);
                        if (re != null && re.getHead() != null) {
                            attvalue = re.getHead().eS();
                        }
                    }
                }
                if (amt.getIA(ltranslation) != null) {
                    String s = getTranslation(attvalue, amt);
                    attvalue = s;
                }
                value.setIA(new Nug(attvalue, n));
            }
        }
        return value;
    }


    /**
     * Replaces value's text with its translation for the element.
     */
    public Nug processTranslation(Nug cEl, Nug value) {
        String s = getTranslation(value.eS(), cEl);
        value.aS(s);
        return value;
    }


    /**
     * Appends the value's text to the running sender reference, except for REPEATING_ELEMENT
     * markers, and writes the whole text into the inbound SenderReference. The element is created
     * with the xpath attribute the first time.
     */
    public void setSrid(Nug cEl, Nug value) {
        Nug xpath = cEl.getIA(lxpath);
        if (value.eS() != null &&
            !value.eS().equalsIgnoreCase("Repeating_Element")) {
            if (srid == null)
                srid = new StringBuffer();
            srid.append(value.eS());
            NugCur nc = NugCur.getInst(inbound);
            Nug next = nc.getL(lSenderReference);
            if (next != null) {
                next.aS(srid.toString());
            } else {
                next = new Nug(srid.toString(), lSenderReference);
                next.setIA(new Nug(xpath.eS(), lxpath));
                nc.insTail(next);
            }
            nc.release();
        }
    }

  /**
   * Builds a request labelled with the instruction's program, whose text is the method, from the
   * instruction's fields. database fields are read from the result set, constant fields are
   * copied, inbound fields come from the result set and also set value's text, and apifield values
   * come from value or its work element. Field names lose their qualifier before the first dot.
   * When parms map the field, its database value replaces the entry's own.
   */
  public Nug executePcml(Nug instruction, Nug value, 
                                 Nug parms, Nug resultSet, 
                                 ExpressionEvaluator ee) {
    Nug myinst = 
      fetchInstruction(instruction.getIA(lname).eS());
    if (myinst != null && myinst.getIA(lexecuteProgram) != null) {
      String pcmlCallProgram = myinst.getIA(lexecuteProgram).eS();
      String method = myinst.getIA(lmethod).eS();
      Nug buffy =
        new Nug(method, Lug.Really(pcmlCallProgram));
      NugCur nc = NugCur.getInst(myinst);
      nc.clear();
      Nug n;
      Nug val, fn;
      while ((n = nc.getNext()) != null) {
        boolean db = (n.getIA(ltype) != null && 
                      n.getIA(ltype).eS().equalsIgnoreCase("database"));
        boolean con = (n.getIA(ltype) != null && 
                       n.getIA(ltype).eS().equalsIgnoreCase("constant"));
        boolean inb = (n.getIA(ltype) != null && 
                       n.getIA(ltype).eS().equalsIgnoreCase("inbound"));
        boolean apiF = (n.getIA(ltype) != null && 
                        n.getIA(ltype).eS().equalsIgnoreCase("apifield"));
        val = n.getIA(lvalue);
        fn = n.getIA(lfield);
        if (parms != null) {
          Nug newval = new Nug("", lvalue);
          db = setParm(fn, newval, parms);
          // A mapped parameter replaces the entry's value only when its text is longer than one
          // character.
          if (newval.eS().length() > 1)
            val = newval;
        }
        String fname = null;
        if (fn != null) {
          fname = fn.eS();
          if (fname.indexOf('.') != -1) //drop the qualifier before the first '.'
            fname = fname.substring(fname.indexOf('.') + 1);
        }
        if (db && fname != null) {
          Nug fval = getFieldValues(val, resultSet);
          if (fval != null && fval.getHead() != null)
            buffy.insTail(new Nug(fval.getHead().eS(), 
                                          Lug.Really(fname)));

        } else if (con && fname != null)
          buffy.insTail(new Nug(val.eS(), Lug.Really(fname)));
        else if (inb && fname != null) {
          Nug defval = getFieldValues(fn, resultSet);
          if (defval != null && defval.getHead() != null) {
            value.aS(defval.getHead().eS());
            buffy.insTail(new Nug(value.eS(), Lug.Really(fname)));
          }
        }
        else if (apiF && val != null && !val.eS().equals("null") && 
                 fname != null) {
          Nug we = value.getL(lWorkElement);
          Nug nn = Lug.Really(val.eS());
            if(value.getL(nn)!=null){
                buffy.insTail(new Nug(value.getL(nn).eS(),Lug.Really(fname)));
            }else if (value.eSLabel().equalsIgnoreCase (val.eS()) && value.eS().trim().length() >0 && fname != null) {
                if (!value.eS().equals("null"))
                    buffy.insTail(new Nug(value.eS(), 
                                          Lug.Really(fname)));                
            } else if (we != null && fname != null) {
                Nug xp = we.getIA(lxpath);

                if (value != null && xp != null &&
                    value.eSLabel().equalsIgnoreCase(xp.eS())) {
              buffy.insTail(new Nug(value.eS(), Lug.Really(fname)));

          } else if (xp != null && val != null &&
              val.eS().equalsIgnoreCase(xp.eS())) {
            buffy.insTail(new Nug(value.eS(), Lug.Really(fname)));
          }
        }
        if (value != null && 
            value.eS().equalsIgnoreCase("Remove_ELEMENT"))
          value.aS("0");
        if (value != null && value.getL(lWorkElement) != null)
          value.delL(lWorkElement);
      }
    }
      
      Log.addLog(318,buffy,"BodBuilder:executePcml");
      
    ee.getSoapi().sendBpcs(buffy);
      
    Log.addLog(319,buffy,"BodBuilder:executePcml");
      
    if (nc != null)
        nc.release();
    return buffy;
  }
      return null;
  }

  /**
   * Builds a request like executePcml from database and constant fields, sends it through a
   * BpcsDoc using msgX, and on error code 0 sets value to the service's date + "T" + time + "Z".
   * Instructions of type SQL return null so callers can try another source.
   */
  public Nug getPcmlDateTime(Nug instruction, Nug value, 
                                 Nug parms, Nug resultSet, 
                                 ExpressionEvaluator ee) {
    if (instruction != null) {
      String insN = instruction.getIA(lname).eS();
      Nug myinst = fetchPiInstruction(insN);
      Nug type = myinst != null ? myinst.getIA(ltype) : null;
      if (myinst != null && type != null && !type.eS().equals("SQL")) {
        String pcmlCallProgram = myinst.getIA(lexecuteProgram).eS();
        String method = myinst.getIA(lmethod).eS();
        Nug buffy =
          new Nug(method, Lug.Really(pcmlCallProgram));
        NugCur nc = NugCur.getInst(myinst);
        String fname = null;
        Nug n;
        while ((n = nc.getNext()) != null) {
          boolean db = (n.getIA(ltype) != null && 
                        n.getIA(ltype).eS().equalsIgnoreCase("database"));
          boolean con = (n.getIA(ltype) != null && 
                         n.getIA(ltype).eS().equalsIgnoreCase("constant"));
          Nug val = n.getIA(lvalue);
          Nug fn = n.getIA(lfield);
          if (parms != null) {
            Nug newval = new Nug("", lvalue);
            db = setParm(fn, newval, parms);
            if (newval.eS().length() > 1)
              val = newval;
          }
          if (fn != null)
            fname = fn.eS();
          if (fname != null && fname.indexOf('.') != -1)
            fname = fname.substring(fname.indexOf('.') + 1);
          if (db && fname != null) {
            Nug fval = getFieldValues(val, resultSet);
            if (fval != null && fval.getHead() != null)
              buffy.insTail(new Nug(fval.getHead().eS(), 
                                    Lug.Really(fname)));
            continue;
          }
          if (con && val != null && fname != null)
            buffy.insTail(new Nug(val.eS(), Lug.Really(fname)));
        }
        nc.release();
        if (msgX != null && FactCrossReference.getSecurity() != null)
          msgX.setSecStuff(FactCrossReference.getSecurity());
        BpcsDoc bd = new BpcsDoc();
        bd.setMsgXCtrl(msgX);
        if (buffy != null) {
          bd.sendBpcs(buffy);
          int err = LxLocalDataArea.getErrorCode(buffy);
          if (err == 0)
            value.aS(LxLocalDataArea.getFormattedDate(buffy) + "T" +
                     LxLocalDataArea.getFormattedTime(buffy) + "Z");
          Log.addLog(322,"Date",value,buffy,"BodBuilder:getPCMLDateTime");
        }
        bd = null;
      } else if (type != null && type.eS().equals("SQL")) {
        return null;
      }
    }
    return value;
  }

  /**
   * Takes a controller from the factory, gives it an empty return envelope and the current
   * security. fetchPiInstruction and the program calls rely on it.
   */
  public void setMsgXCtrl() {
    msgX = FactMsgX.getFactMsgXInst();
    msgX.init(null, null, null, null, false, null);
    msgX.setRetEnv(new Nug());
    msgX.setSecStuff(security);
  }

  // Looks up the outbound map entry whose "name" attribute matches the given name
  public Nug fetchPiInstruction(String name) {
    // The map is loaded by the label noun + "Outbound", so noun must be set. Names are trimmed and
    // compared case-insensitively, and the first match is returned, or null when there is none.
    Nug x = null;
    boolean found = false;
    Nug res = null;
    String s = null;
    if (msgX == null)
      setMsgXCtrl();
    Nug nsp = Lug.Really(noun + "Outbound");
    Nug map = msgX.getFactMap().factLoadMap(nsp);
    NugCur piMap = NugCur.getInst(map);
    while (!found && name != null && (x = piMap.getNext()) != null) {
      Nug attL = x.getInstaTellMe();
      if (attL != null) {
        NugCur nc = NugCur.getInst(attL);
        if (nc.getL(lname) != null) {
          s = nc.getL(lname).eS().trim();
          if (s != null && s.equalsIgnoreCase(name.trim())) {
            found = true;
            res = x;
          }
        }
        nc.release();
      }
    }
    piMap.release();
    map = null;
    return res;
  }

  /**
   * Finds the parameter whose apiField equals the field name after its first dot, compared
   * case-insensitively. Its field text is written into val, and the call reports true. A null
   * field, or no match, gives false.
   */
  public boolean setParm(Nug fld, Nug val, Nug parms) {
    if (fld == null)
      return false;
    NugCur nc = NugCur.getInst(parms);
    boolean db = false;
    Nug n = null;
    String fldn = fld.eS();
    if (fldn.indexOf('.') > -1)
      fldn = fldn.substring(fldn.indexOf('.') + 1);
    boolean found = false;
    while (!found && (n = nc.getNext()) != null) {
      Nug apin = n.getIA(lapiField);
      if (fldn.equalsIgnoreCase(apin.eS())) {
        found = true;
        val.aS(n.getIA(lfield).eS());
        db = true;
      }
    }
    nc.release();
    return db;
  }

  // Inserts the separator between the year/hour, month and day/second groups of the format
  public String makeLxDate(String fielddate, String dateFormat, String sep) {
    // Copies the leading Y or H characters, then the M characters, then the D or S characters,
    // inserting sep after each of the first two groups. For example, ("11112233", "YYYYMMDD", "-")
    // gives "1111-22-33". A five-digit time "93015" with "HHMMSS" and ":" is padded to "093015"
    // and gives "09:30:15". Null input gives null.
    if (fielddate != null) {
      int len = fielddate.length();
      int dfl = dateFormat.length();
      if (len < dateFormat.length() && dateFormat.charAt(0) == 'H') {
        fielddate = "0" + fielddate;
        len = fielddate.length();
      }
      int i = 0;
      StringBuffer buffer = new StringBuffer();
      while (i < len && (dateFormat.charAt(i) == 'Y' || dateFormat.charAt(i) == 'H') && i < dfl)
        buffer.append(fielddate.charAt(i++));
      if (i > 0 && sep != null)
        buffer.append(sep);
      while (i < len && dateFormat.charAt(i) == 'M' && i < dfl)
        buffer.append(fielddate.charAt(i++));
      if (i > 0 && sep != null)
        buffer.append(sep);
      while (i < len && (dateFormat.charAt(i) == 'D' || dateFormat.charAt(i) == 'S') && i < dfl)
        buffer.append(fielddate.charAt(i++));
      return buffer.toString();
    }
    return null;
  }
    
    
    
/**
 * A field value is taken from the result set first, and a condition may then replace it.
 * Afterwards a translation, a concatenation, or the fixed value attribute applies, and only the
 * first of these that is present is used.
 */
public Nug processVerbElement(Nug ce, Nug value, ExpressionEvaluator ee, Nug resultSet) {
    Nug field = ce.getIA(lfield);
    Nug trans = ce.getIA(ltranslationRequired);
    Nug cv = ce.getIA(lvalue);
    Nug condition = ce.getL(lCondition);
    Nug concat = ce.getL(lConcatenation);
    
    if(field!=null){
      Nug x =getFieldValues(field, resultSet);
      if (x!=null && x.getHead()!=null)
        value.aS(x.getHead().eS());
    }

    if(condition!=null){
        value = processConditional(value, ce, false, null, ee, resultSet);
        
    }
    if(trans!=null) {
    value.aS(getTranslation(value.eS(), ce));
    } else if (concat!=null) {
        value = processConcatenation(ce, value, ee, resultSet);
    } else if (cv!=null)
        value.aS(cv.eS());
    return value;
}

    
/**
 * For each substring entry, the source is the field's first value, an LXGlobal path, or the
 * inbound path. When the text is at least as long as startPosition, the numberOfCharacters from
 * there are kept, and the result replaces value's text. Both attributes are required whenever a
 * source is found.
 */
public Nug processSubstring(Nug subsL, Nug value, 
                                    Nug resultSet) {
    NugCur nc = NugCur.getInst(subsL);
    Nug elemN = null;
    Nug field = null;
    Nug xp = null;
    Nug numC = null;
    Nug startP = null;
    String s = null;
    while ((elemN = nc.getNext()) != null) {
        field = elemN.getIA(lfield);
        xp = elemN.getIA(lxpath);
        numC = elemN.getIA(lnumberOfCharacters);
        startP = elemN.getIA(lstartPosition);
        if (field != null) {
            Nug fldV = getFieldValues(field, resultSet);
            if (fldV != null) {
                if (fldV.getHead() != null)
                s = fldV.getHead().eS();
                else s = fldV.eS();
            }}
        else if (xp != null) {
            String lcs = xp.eS().toLowerCase();
            
                if (lcs.startsWith("lxglobal")){
                  LXGlobalElements gEl = this.gEl;
                  s = LXGlobalElements.getElement(xp.eS());
                }
            else {
          Nug xpN = getInboundValue(xp.eS());
          if (xpN != null)
              s = xpN.eS();}}
        if (s != null) {
            int sp = startP.eI();
            int sl = s.length();
            if (sl >= sp) {
                s =SoaWidget.getSubstringValue(startP.eI(),numC.eI(),s);
            }
            value.aS(s);
        }}
    nc.release();
    Log.addLog(320,s,subsL,value,"BodBuilder:processSubstring");
    return value;
    
    }


/**
 * "datetime" takes a date-time variation id; other kinds take the next id from XIDDao for this
 * security and noun. The id is stored and copied into LXVariationID in the inbound root, which is
 * created when missing.
 */
public String updateXID(Nug sridNug, Nug security,
                        String noun,String vtype) {
  String s = "";
  if(vtype.equalsIgnoreCase("datetime"))
    s = GlobalVariation.getDateTimeVariationId();
  else {
      long k = XIDDao.updateXID(sridNug, security, noun);
      s = String.valueOf(k);
  }
  setVariationId(s);
  //update LXVariationID in the inbound message
  Nug varid = getInbound().getL(lLXVariationID);
  if(varid==null)
    getInbound().insTail(new Nug(gerVariationId(), lLXVariationID));
  else
    varid.aS(getVariationId());
  return s;
}

    /**
     * Stores the node's text; getRevisionId returns it until release clears it.
     */
    public void setRevisionId(Nug n){
        revisionid = n.eS();        
    }
    
    public String getRevisionId(){
        return revisionid;
    }
    
    /**
     * The evaluator stored here is the one run uses; makeLineBod sets it.
     */
    public void setExpressionEvaluator(ExpressionEvaluator ee){
        eEval = ee;
    }        
    
    /**
     * Starts run on a new thread and sleeps 10 ms without joining it. Reading getCurResultSet
     * straight after this call may still see the previous value.
     */
    public void executeNextResultSet(){
        Thread mt = new Thread(this);
        mt.start();
        try{Thread.sleep(10L);}catch(Exception e){}
    }
        
    @Override
    public void run() {
      // Needs eEval, lMsg and rsBucket from makeLineBod. It fetches the next child of the message
      // into curResultSet.
      curResultSet = eEval.getNextChild(lMsg, rsBucket); }
}
