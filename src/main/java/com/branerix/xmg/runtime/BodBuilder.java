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

/**
 * Builds an outbound document from element definitions and result sets. Instances are pooled
 * through instFact and must be returned with release().
 */
public class BodBuilder implements Runnable {

    public static final String LXGLOBAL = "LXGlobal";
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

	private int count = 0;
	boolean isempty = false;
	String noun;
	int attcount;
	boolean batchProcess = false;
	boolean setDataElement = false;
	Nug batchInfo = null;
	Nug curResultSet = null;
    Nug nonExistingElements = null;
	MsgXCtrl msgX = null;

	RepeatingElement re;
	ExpressionEvaluator eEval = null;
	LXGlobalElements gEl = null;
	Nug lMsg = null;

	Vector emptyPath = null;
	LXBODTranslation lxbodT = null;

	/**
	 * The instance factory that pools BodBuilder objects.
	 */
	private static InstFact instFact = new InstFact("com.branerix.xmg.runtime.BodBuilder");
	public static InstFact getInstFact() { return instFact; }

	public BodBuilder() {
		// Pooled objects can be re-used without notice!
		nonExistingElements = new Nug("", lNonExisting);
	}

	public static BodBuilder getInst() {
		return ((com.branerix.xmg.runtime.BodBuilder)instFact.getInst());
	}

	/**
	 * Objects are pooled, so every field that holds per-document state is reset here before the
	 * object is handed back to the factory. nonExistingElements ends up null, and init creates it
	 * again.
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
    
	public Nug getNonExisting() 
	{ return nonExistingElements; }
	
	public void updateNonExisting(Nug wrkelement, Nug rs, Nug inbound, 
			                      ExpressionEvaluator ee)
	{ insertNonExistingElement( wrkelement, ee, rs, inbound); }

	public void init(Nug bod, String noun, Nug nsp, SOAPIHandler sh, Nug sec) {
	    // The security node is cloned, so later changes to the stored copy do not reach the
	    // caller's node.
	    Nug security = (Nug)sec.clone();
	    setSecurity(security);

	    if( nonExistingElements == null ) nonExistingElements = new Nug("", lNonExisting);
		
	    // The message controller is created only once per pooled instance and kept across init
	    // calls.
	    if( msgX == null ) setMsgXCtrl();
		setNoun(noun);
	    setNamespace(nsp);
		setInbound(bod);
		emptyPath = new Vector();
		gEl = LXGlobalElements.getInstance();
		expRule = null;

		setAttCount(0);
		setCrossReference();
		srid = new StringBuffer();
	}

	int chldSequence;
    Nug inbound = null;

	Nug expRule = null;
    Nug security = null;

	public void setAttCount(int i) { attcount = i; }
	public int getAttCount() { return attcount; }
	public void setChldSequence(Nug resultSet) {
		// The sequence is read from the result set itself, or 0 when there is none.
		if( resultSet != null )
			chldSequence = resultSet.eI();
		else
			chldSequence = 0;
	}

	public int getChldSequence() {return chldSequence; }
	public void setBatchProcess(boolean isbatch) {batchProcess = isbatch; }
	public boolean getIsBatchProcess() { return batchProcess; }
	Nug rsBucket = null;

	public void setFortressId(Nug sec)
	{ if( sec != null && sec.getL(lFortressId) != null)
	    fortress_id = sec.getL(lFortressId).eS();
	}

	public String getFortressId() { return fortress_id; }
	String fortress_id = null;
	public void setCurResultSet(Nug res) { }
	public Nug getCurResultSet() { return curResultSet; }

	Nug nspDefinition = null;

	public void setNoun(String n) { noun = n; }
	public void setNamespace(Nug namespace) { nspDefinition = namespace; }
	public void setInbound(Nug bod) { inbound = bod; }
	public void insertInbound(Nug n) { inbound.insTail(n); }
	public Nug getInbound() { return inbound; }

	// These are for batch processing, if needed...
	public void setBatchInfo(Nug binfo)
	    { batchInfo = binfo; }
	public Nug getBatchInfo()
	    { return batchInfo; }

	StringBuffer srid;

    private Nug msg = null;
	// Build the document from 'elements' and return it.
    public Nug makeBod(Nug bod, Nug resultSet, Nug elements, String noun, Nug nsp,
			                       Nug tempBpcsDoc, Nug msg, ExpressionEvaluator ee, Nug header, Nug security)
    {
    	// init must run first, because getUTCDate below sends through the msgX that init creates.
    	init(bod, noun, nsp, ee.getSoapi(), security);
    	setChldSequence(resultSet);
    	setFortressId(security);
	    setMsg(msg);
	    re = new RepeatingElement();
	    setRepeating(re, bod, noun, nsp, ee.getSoapi(), security);
        // The same timestamp feeds both the variation IDs and LXCreationDateTime.
        String s = getUTCDate(ee);
        setTSVariationId(s);
        re.setTSVariationId(s);
    	buildBod(elements, ee, resultSet);
    	re.release();
    	clear();
    	Log.addLog(327, "SQL", resultSet, null, "BodBuider:crtBod:ResultSet");
    	bod.insTail(nsp);

    	// Set the creation time...
        NugCur nc = NugCur.getInst(getInbound());
    	Nug cdt = nc.getL(lLXCreationDateTime );

    	// This keeps a single LXCreationDateTime: an existing one is overwritten, otherwise one is
    	// appended.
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
    
    private String revisionid = null;
    protected String variationID = null;
    
    /**
     * Keeps only the digits of the timestamp. For example, "A1-2:3Z" gives "123".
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
    
    public String gerVariationId()
    { return variationID; }
    
    /**
     * The local date and time are formatted as yyyy-MM-dd'T'HH:mm and split at the 'T' into a date
     * part and a time part.
     */
    public String getUTCDate( ExpressionEvaluator ee )
    {
    	Date d = new Date();
    	SimpleDateFormat sdf = new SimpleDateFormat();
    	sdf.applyPattern("yyyy-MM-dd'T'HH:mm");
    	String s = sdf.format(d);
    	String currentDate = s.substring(0, s.indexOf("T"));
    	String currentTime = s.substring(s.indexOf("T")+1);
    	String ds = null;

    	Nug buffy = LxLocalDataArea.makeSys913Add(currentDate, currentTime);
    	// Security is refreshed from the cross reference before the request is sent, so the
    	// controller uses the current credentials.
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

      	  // A formatted "date T time Z" string is produced only when the request could be built
      	  // and returned error code 0. Otherwise null is returned.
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
    	Nug security = (Nug)sec.clone();
    	Nug fromsqlDef = resultSet.getL(lFromSqlDef);
        Nug myLines = new Nug( "", ExpressionEvaluator.lEnvelope );

        Nug childE = Lug.really( elements.getIA(lname).eS() );
        Nug x = null, firstc = elements.getHead().getIA(lxpath);
        String xp = firstc.eS();
        Nug elname = Lug.Really( elements.getIA(lname).eS());
        // The line element name is the part of the first field's xpath before the first dot. For
        // example, xpath "Line.Item" gives "Line". Without a dot, the elements' name attribute is
        // used.
        if( xp.indexOf('.') != -1 ) elname = Lug.Really( xp.substring(0, xp.indexOf('.')) );
        
        // Lines are split out only when the result set came from an SQL definition and the header
        // actually holds the line element.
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
        
        // Batch mode is on only when a BatchEntry with a positive batch size is given.
        if( be != null && be.getBatchSize() > 0 )
        {
      	  batchsize = be.getBatchSize();
      	  numPer = be.getNumLinesPerBatch();
      	  batchNames = be.getElementNames();
      	  setBatchProcess(true);
      	  batchSeq = be.getBatchSequence();
        }

        Nug saveme = null;
        // saveme is the working copy of the header. The original header is not changed by the row
        // loop.
        saveme = (Nug)header.clone();
        Nug xx = null;
        int index = 1;

        if( batchSeq > 1 )
	        index = batchSeq * batchsize - batchsize + 1;
        rsBucket = getBucket(resultSet);

        while( resultSet != null && resultSet.getHead() != null ) // list of childrens
        {
          // Index numbers rows across the whole call and across batches.
          resultSet.setIA(new Nug(index++, lIndex) ); // Keep track of the instance!

          // Only rows whose line element is listed in the batch element names count toward the
          // batch size.
          boolean countme = batchNames != null && batchNames.getL(elname) != null;
          if( countme  ) cnt++;
          chld++; // Line numbers from 1.
          resultSet.setIA(new Nug(chld, lsequence));
          setChildSequence(chld); // Because we set it to 0 after the dlete inbound.

          buildBod(elements, ee, resultSet); // 'resultSet' must be the children!
		  // Move the structure to the clone.
		  Nug y = null;
		  NugCur c = NugCur.getInst(getInbound());
		  while( (y = c.getNext()) != null )
		  {
			// Built nodes that are not line elements only refresh a header node of the same label
			// already present in saveme. Line nodes go to myLines. Any other node is left behind
			// when the inbound is cleared.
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
		  
		  c.clear();
		  // chld is reset after every row, so each row gets sequence 1 when line 445 runs.
		  chld = 0; // Always start at zero!
		  setInbound(null);
		  re.setInbound(null);
		  if( x != null ) { x.delAll(); x = null; }
		  // Each row starts from a fresh clone of saveme, which already holds the header values
		  // refreshed by earlier rows. This object and re must share the same inbound.
		  x = (Nug)saveme.clone();
		  setInbound(x);
		  re.setInbound(x);
		  c.release();
		  if( countme ) incrementCount();

		  // In batch mode the loop stops once exactly batchsize counted rows have been built.
		  // Otherwise the next child is fetched through the getnext bucket found before the loop.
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
        // Nodes are taken from the tail and inserted at the head, so the saved header nodes end up
        // in front of the lines in their original order.
        while( (x = nc.getTail()) != null )
        {
          myLines.insHead(x); // They get brought back in the correct order.
          nc.del();
          nc.clear();
        }
        nc.release();

        // Batch statistics are updated only when at least one counted row was built in batch mode.
        if( batchsize != 0 && batchProcess == true && cnt > 0 )
        {
          be.setNumLinesPerBatch(cnt);
          be.setBatchCount( be.getBatchCount() + 1 );
        }

		// The line envelope becomes the result only when the message has no current sequence. The
		// namespace is added only if it is not already present.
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
    	Nug env = inst.cloneNoKids();
    	env = setEnv(inst, env, el); // Detach 'el'!
    	NugCur nc = NugCur.getInst(header);
    	Nug nxt;

    	// Grab each el and extract from 'header'!
    	while( (nxt = nc.getNext()) != null ) 
    	{
    	  // After a delete, the cursor is cleared before the next getNext call.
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
        NugCur nc = NugCur.getInst();
        Nug nxt = null;

        while( (nxt =nc.getNext()) != null )
        {
        	// Every node except those labelled el is copied into the environment.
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
		NugCur nc = NugCur.getInst(elements);
		Nug nxt=null, nxtC = null;
		nc.clear();
		while((nxt = nc.getNext()) != null )
		{
			// Each definition is cloned, so processElement can change it without altering
			// 'elements'. The clone is freed right after use.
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
		if( resultSet != null )
		{
			NugCur nc = NugCur.getInst(resultSet);
			Nug n = null;
			boolean found = false;
			Nug gn = null;

			// The search stops at the first child whose attribute list starts with a node labelled
			// getnext, compared ignoring case. That head node is returned.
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
		// A null result set gives null.
		return resultSet;
	}
	
	/**
	 * The count of batched elements that are processed.
	 */
	public void setCount(int cnt) { count = cnt; }
	public void incrementCount() { count++; }
	public int getCount() { return count; }
	
	public void setChildSequence(int i)
	{ chldSequence = i; }
	
	public void setSecurity(Nug sec)
	  { security = sec; }
}
