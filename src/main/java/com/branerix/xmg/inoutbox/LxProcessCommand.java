/*
 * Turns an inbound business document held as a Nug tree into an internal routed message, keeps
 * cross-reference (XID) and batch records for it, and sends confirm and acknowledge documents back
 * through an outbox. execute is the main path: it reads the application area (sender, BODID, batch
 * and variation data), waits until a batch is complete, resolves the action code and data-area
 * identifiers, records or checks the XID entry, routes the converted message and turns the reply
 * into error confirms or an Acknowledge document. Instance fields such as tenant, accounting
 * entity, location, bodid, messageid, logicalId, lxSystemId, xidentry and dao carry state between
 * these steps, so the setters have to run before the converters and builders that read them.
 * Instances are drawn from and handed back to a shared InstFact pool through getInst and release.
 * A separate group of DOM methods, led by makeMsg, rebuilds an XML document from a template plus
 * an incoming application area and data area.
 */
package com.branerix.xmg.inoutbox;

import com.branerix.xmg.nug.FormatXML;
import com.branerix.xmg.nug.InstFact;
import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import com.branerix.xmg.runtime.FactBug;
import com.branerix.xmg.runtime.FactCrossReference;
import com.branerix.xmg.runtime.LXGlobalElements;
import com.branerix.xmg.runtime.MsgXCtrl;
import com.branerix.xmg.runtime.SOAPIHandler;
import com.branerix.xmg.runtime.Squirrel;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.sql.DataSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LxProcessCommand {

	public static final String enc = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	public static final String APPLICATION_AREA = "ApplicationArea";
	public static final String ACTION_CRITERIA = "ActionCriteria";
	public static final String ACTION_EXPRESSION = "ActionExpression";
    /**
     * Children are matched by comparing their eLabel() against these constants with ==, that is by
     * reference, so each label has to come from Lug rather than from a new Nug.
     */
    public static final Nug lEnvelope = Lug.Really("Envelope");
    public static final Nug lApplicationArea = Lug.really("ApplicationArea");
	public static final Nug lDataArea = Lug.really("DataArea");
	public static final Nug lActionCriteria = Lug.really("ActionCriteria");
	public static final Nug lActionExpression = Lug.really("ActionExpression");
	public static final Nug lCreationDateTime = Lug.really("CreationDateTime");
	public static final Nug lSender = Lug.really("Sender");
	public static final Nug lLogicalID = Lug.really("LogicalID");
	public static final Nug lComponentID = Lug.really("ComponentID");
    public static final Nug lBODID = Lug.really("BODID");
    public static final Nug lTenantID = Lug.really("TenantID");
    public static final Nug lAccountingEntityID = Lug.really("AccountingEntityID");
    public static final Nug lLocationID = Lug.really("LocationID");
    public static final Nug lactionCode = Lug.really("actionCode");
    public static final Nug lAcknowledge = Lug.really("Acknowledge");
    public static final Nug lResponse = Lug.really("Response");
    public static final Nug lLocation = Lug.really("Location");
    public static final Nug lBODIDLength = Lug.really("BODIDLength");
    public static final Nug lAddedXID = Lug.Really("addedXID");
    public static final Nug lResponseCriteria = Lug.really("ResponseCriteria");
    public static final Nug lOriginalApplicationArea = Lug.really("OriginalApplicationArea");
    public static final Nug lname = Lug.really("name");
    public static final Nug ltype = Lug.really("type");
    public static final Nug lbodid = Lug.really("bodid");
    public static final Nug llxid = Lug.really("xid");
    public static final Nug lnounID = Lug.really("nounID");
    public static final Nug lfromFortress = Lug.really("fromFortress");
    public static final Nug lmessageID = Lug.really("messageID");
    public static final Nug lMessageId = Lug.really("MessageId");
    public static final Nug lbatchIdentifier = Lug.really("batchIdentifer");
    public static final Nug lverb=Lug.really("verb");
    public static final Nug lMessageDetails=Lug.Really("MessageDetails");
    public static final Nug lErrMsgId=Lug.Really("ErrMsgId");
    public static final Nug lErrMsg=Lug.Really("ErrMsg");
    public static final Nug lError = Lug.Really("Error");
    private static final Nug lHostCodepage=Lug.Really("HostCodepage");
    public static final Nug lBpcsDoc=Lug.Really("BpcsDoc");
    public static final Nug lStatement=Lug.Really("Statement");
    public static final Nug lLXComponentLID=Lug.Really("LXComponentLID");
    public static final Nug lCHEADERKEY = Lug.really("C_HEADER_KEY");
    public static final Nug lCHEADERVALUE = Lug.really("C_HEADER_VALUE");
    public static final Nug lID=Lug.Really("ID");
    public static final Nug lDatabase=Lug.really("Database");
    private static final Nug lCID=Lug.Really("C_ID");
    private static final Nug lReasonCode=Lug.really("ReasonCode");
    private static final Nug lReason=Lug.really("Reason");
    private static final Nug lResponseExpression=Lug.really("ResponseExpression");
    private static final Nug lChangeStatus=Lug.really("ChangeStatus");
    private static final Nug lNamespaceDefinition=Lug.Really("NamespaceDefinition");
    private static final Nug lConfirmationCode=Lug.Really("ConfirmationCode");
    private static final Nug llanguageID=Lug.really("languageID");
    private static final Nug lEmailErrorEvents=Lug.really("EmailErrorEvents");
    private static final Nug lConfirmBOD=Lug.Really("ConfirmBOD");
    private static final Nug lIsWebService=Lug.really("IsWebService");
    /**
     * Status words written into ChangeStatus/Code, into the XID response and into the action code
     * of a returned acknowledge; REJECTED replaces the action code once any error is collected.
     */
    final static String ACCEPTED="Accepted";
    final static String REJECTED="Rejected";
    /**
     * Holds the last DataArea entry of the reply when execute runs with null headers; read back
     * through getWebServiceReturn and left untouched by release and clean.
     */
    private Nug ws_ret=null;
    private static final Nug lExitProcessInstruction=Lug.really("ExitProcessInstruction");
    /**
     * Marker looked for inside a BODID: its presence sets hasInforNid in execute, and
     * getVariationId returns 1 without it.
     */
    private static final String NID="infor-nid";

	/**
	 * Pool keyed by this class name; getInst draws an instance from it and release puts the
	 * instance back.
	 */
	private static InstFact instFact = new InstFact("com.branerix.xmg.inoutbox.LxProcessCommand");
	/**
	 * getVariationId reads a variation number only from a BODID that has exactly this many colons.
	 */
	private static final int MAX_COLONS = 5;

	public static InstFact getInstFact(){
	    return instFact;
	}

	String xml = null;
	String bodName = null;
	String fromLogicalId = null;
	String senderLogicalId = null;
	String senderComponentId = null;
	String senderCreationDateTime = null;
	/**
	 * Filled from the HostCodepage entry of the security data in execute (null when that entry is
	 * absent) and passed to OutboxDAO.insert by sendEsb(String, DataSource).
	 */
	String codePage = "";
	String verb = null;
	String senderCreationDate = null;
	/**
	 * Created lazily by setInstances; every getFromXid variant returns an empty string unless both
	 * xidentry and dao are set.
	 */
	XIDEntry xidentry = null;
	XIDDao dao = null;
	InboxDao inboxDao = null;
	String logicalId = null;
	String bodtype = null;
	String bodid = null;
	String mylogid = null;
	/**
	 * Loaded from the inbox headers by loadMessageId; each sendEsb and sendAckEsb call appends the
	 * character 1 to it, so an empty value becomes 1 and then 11.
	 */
	String messageid = "";
	/**
	 * Starts at a fixed default, but execute overwrites it from LXGlobal.DefaultTenant before the
	 * message is read, and setVerbElements resets it again.
	 */
	String tenant = "Infor";
	String accountingEntity = "";
	String location = "";
	String user = null;
	/**
	 * Set by createXidEntry from the acknowledged BODID; the acknowledge branch of the converters
	 * reads it and shortens it with fetchId when it contains a dot.
	 */
	String lxSystemId = null;
	String pass = null;
	boolean isSync = true;
	/**
	 * Result of dao.inXid in execute: true leads to a variation check on the existing XID row,
	 * false to inserting a new one.
	 */
	boolean processMe = true;
	/**
	 * The acknowledge converters send addedXID as the opposite of this flag.
	 */
	boolean createdXid = false;
	NamedNodeMap nodeMap;
	/**
	 * Batch fields are parsed from the BODID query text by setBatchInfo; a non-null
	 * batchIdentifier is what makes execute treat the message as one piece of a batch.
	 */
	int batchSequence = 0;
	String batchID = null;
	int batchSize = 0;
	String batchIdentifier = null;

	/**
	 * Synchronized on the class, so calls to getInst run one at a time; the cast expects the pool
	 * created for this class to hold only LxProcessCommand objects.
	 */
	public static synchronized LxProcessCommand getInst(){
		return (LxProcessCommand)instFact.getInst();
	}

	/**
	 * This will set its instance variables
	 * to null then add itself to the inst list
	 */
	public void release() {
		// tenant becomes null here rather than its default, and batch fields, codePage, processMe,
		// createdXid and ws_ret keep their values; execute sets tenant again, and setBatchInfo
		// resets the batch fields only when a BODID is present.
		xml = null;
		bodName = null;
		fromLogicalId = null;
		senderLogicalId = null;
		senderComponentId = null;
		senderCreationDateTime = null;
		verb = null;
		senderCreationDate = null;
		xidentry = null;
		dao = null;
		inboxDao = null;
		logicalId = null;
		bodtype = null;
		bodid  = null;
		mylogid = null;
		messageid = "";
		tenant = null;
		accountingEntity = "";
		location = "";

		// Handing the instance back as the last step means the fields above are already cleared
		// when another caller draws it from the pool.
		instFact.addObjList(this);
	}

	/**
	 * Clears the same fields as release but does not return the instance to the pool, so the
	 * caller keeps using it.
	 */
	public void clean(){
		xml = null;
		bodName = null;
		fromLogicalId = null;
		senderLogicalId = null;
		senderComponentId = null;
		senderCreationDateTime = null;
		verb = null;
		senderCreationDate = null;
		xidentry = null;
		dao = null;
		inboxDao = null;
		logicalId = null;
		bodtype = null;
		bodid  = null;
		mylogid = null;
		messageid = "";
		tenant = null;
		accountingEntity = "";
		location = "";
	}

	public void setBodType(String bt) {
		bodtype = bt;
	}

	public String getBodType() {
		return bodtype;
	}

	public void setMessageId(String msgid){
	    messageid = msgid;
	}

	public String getMessageId(){
	    return messageid;
	}

	public void setVerb(String verb) {
		this.verb = verb;
	}

	public void setBatchSequence(int seq) {
		batchSequence = seq;
	}

	public int getBatchSequence() {
		return batchSequence;
	}

	public void setBatchID(String id) {
		batchID = id;
	}

	public String getBatchID() {
		return batchID;
	}

	public void setBatchSize(int id) {
		batchSize = id;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public void setBatchIdentifier(String id) {
		batchIdentifier = id;
	}

	public String getBatchIdentifier() {
		return batchIdentifier;
	}

	/**
	 * Reads batch keys out of the BODID text. Example:
	 * x?Noun&batchSequence=3&batchID=B1&batchSize=5 gives sequence 3, identifier
	 * x?Noun&batchSequence, batch id B1 and size 5. All four fields are reset first, so keys that
	 * are absent leave null or 0.
	 */
	public void setBatchInfo(Nug bodID){
		String bodid = bodID.eS();
		int k = bodid.indexOf("batchSequence");
		int j = bodid.indexOf("batchID");
		int y = bodid.indexOf("batchSize");
		String s = null;
		setBatchID(null);
		setBatchSequence(0);
		setBatchSize(0);
		setBatchIdentifier(null);
		// Integer.valueOf throws NumberFormatException when the text after batchSequence= is not a
		// whole number; the identifier is everything before the key plus the key name itself.
		if(k != -1) {
			s = getBatchData(k,bodid);
			setBatchSequence(Integer.valueOf(s));
			setBatchIdentifier(bodid.substring(0,k) + "batchSequence");
		}
		if(j != -1) {
			setBatchID(getBatchData(j,bodid));
		}
		// A bare batchSize= at the end leaves the size at 0, because the text from the '=' onward
		// is one character long.
		if(y != -1) {
			String sa = bodid.substring(y);
			int eqPos = sa.indexOf('=');
			if(sa.substring(eqPos).length() > 1) {
				s = getBatchData(y,bodid);
				setBatchSize(Integer.valueOf(s));
			}
		}
	}

	/**
	 * Cuts the BODID at index, then takes the text between the first '=' and the first '&' of that
	 * tail, or from '=' to the end when no '&' follows; without any '=' the whole tail from index
	 * is returned.
	 */
	protected String getBatchData(int index,String bodid) {
		String s = bodid.substring(index);
		int eqIdx = s.indexOf('=');
		int ampIdx = s.indexOf('&');
		if(eqIdx != -1 && ampIdx != -1){
			s = s.substring(eqIdx + 1,ampIdx);
		}else if(eqIdx != -1) {
			s = s.substring(eqIdx + 1);
		}
		return s;
	}

	public void setFromLogicalId(String logical ) {
		fromLogicalId = logical;
	}

	public String getFromLogicalId() {
		return fromLogicalId;
	}

	public void setTenant(String ten) {
		tenant = ten;
	}

	public String getTenant() {
		return tenant;
	}

	public void setAccountingEntityId(String id ) {
		accountingEntity = id;
	}

	public String getAccountingEntityId() {
		return accountingEntity;
	}

	public void setLocationId(String id) {
		location = id;
	}

	public String getLocationId() {
		return location;
	}

	/**
	 * Also overwrites fromLogicalId, which routeMessage compares with this system's logical id and
	 * sendAckEsb uses as the reply address.
	 */
	public void setSenderLogicalId(Nug senderLogId){
		senderLogicalId = senderLogId.eS();
		fromLogicalId = senderLogicalId;

	}

	public String getSenderLogicalId()
	{
		return senderLogicalId;
	}

	public String getSenderComponentId()
	{
		return senderComponentId;
	}

	public void setSenderComponentId(Nug sendCompId){
		senderComponentId = sendCompId.eS().trim();
	}

	/**
	 * Joins tenant, accounting entity and location with colons; the two colons are always present
	 * and blank or null parts leave empty segments, so tenant T, entity AE and a blank location
	 * give T:AE:.
	 */
	public String getBodidVerb(){
		String s = tenant;
		if(accountingEntity != null && accountingEntity.trim().length() > 0) {
			s = s + ":" + accountingEntity;
		}else {
			s = s + ":";
		}
		if(location != null && location.trim().length() > 0) {
			s = s + ":" + location;
		}else {
			s = s + ":";
		}
		return s;
	}

	public void setSenderCreationDateTime(String id) {
		senderCreationDateTime = id;
	}

	public String getSenderCreationDateTime() {
		return senderCreationDateTime;
	}

	public String getVerb() {
		return verb;
	}

	/**
	 * Parses msg as a template, copies its root name and attributes into a new document, then
	 * walks the root's element children in order: process or acknowledge builds the DataArea
	 * through createVerb, bodid is remembered, ApplicationArea is rebuilt, and any other element
	 * becomes noun content; the result is serialized back to text.
	 */
	public String makeMsg(NodeList applicationArea, NodeList dataArea, String msg, String myVerb, String error, String bodName,String actionType) {
		Document d2 = NounDOMCreator.getDocument(msg);
		Element root = d2.getDocumentElement();
		NamedNodeMap nnp = root.getAttributes();
		Document processDoc = NounDOMCreator.createDocument(root.getNodeName());
		Element pdRoot = processDoc.getDocumentElement();
		addDocAttributes(nnp,pdRoot);
		NodeList cl = root.getChildNodes();
		String dt = getGMT();
		String inforNid = null;
		int l = cl.getLength();
		for(int i = 0; i < l; i++) {
			Node n = cl.item(i);
			if(n.getNodeType() == Node.ELEMENT_NODE) {
				String nodename = n.getNodeName();
				if(nodename.equalsIgnoreCase("process") || nodename.equalsIgnoreCase("acknowledge")) {
					createVerb(applicationArea,dataArea,n,pdRoot,processDoc,dt,myVerb,error, actionType);
				}else if(nodename.equalsIgnoreCase("bodid")){
					inforNid = n.getTextContent();
				}else if(nodename.equalsIgnoreCase(APPLICATION_AREA)) {
					createApplicationArea(applicationArea,n.getChildNodes(),pdRoot,processDoc,dt,inforNid,myVerb);
				}else {
					// Noun content is placed inside the first DataArea; addData does nothing when
					// none exists yet, so a process or acknowledge element has to come earlier in
					// the template.
					addData(dataArea,n,pdRoot,processDoc,bodName);
				}
			}

		}
		return NounDOMCreator.writeDocument(processDoc);
	}

	/**
	 * Copies each attribute of the template root by name and value onto the new root; an attribute
	 * already present is overwritten.
	 */
	public void addDocAttributes(NamedNodeMap nnm,Element pdRoot) {
		for(int i = 0; i < nnm.getLength(); i++) {
			Node n = nnm.item(i);
			pdRoot.setAttribute(n.getNodeName(),n.getNodeValue());
		}
	}

	/**
	 * Stops at the first child whose label matches the verb, for example Sync for a Sync BOD; when
	 * there is none, tenant, entity and location keep their earlier values.
	 */
	public void setDataAreaVariables(Nug dataArea,String verb) {
		NugCur nc = NugCur.getInst(dataArea);
		Nug verbN = Lug.Really(verb);
		boolean found = false;
		Nug n;
		while((!found) && ((n = nc.getNext()) != null)) {
			if(n.eLabel() == verbN) {
				setVerbElements(n);
				found = true;
			}
		}
		nc.release();
	}

	/**
	 * Tenant always goes back to LXGlobal.DefaultTenant and a TenantID child is skipped, so the
	 * message never sets the tenant here; with several AccountingEntityID or LocationID children
	 * the last one wins.
	 */
	protected void setVerbElements(Nug verbN) {
		setTenant(LXGlobalElements.getElement("LXGlobal.DefaultTenant"));
		NugCur nc = NugCur.getInst(verbN);
		Nug n;
		while((n = nc.getNext()) != null) {
			if(n.eLabel() == lTenantID) {
				continue;
			}else if(n.eLabel() == lAccountingEntityID) {
				setAccountingEntityId(n.eS());
				continue;
			}else if(n.eLabel() == lLocationID) {
				setLocationId(n.eS());
			}
		}
		nc.release();
	}

	/**
	 * Only the first DataArea receives the new bodName element with a deep copy of n inside it;
	 * addDocument then merges the incoming data area into the matching noun elements.
	 */
	public void addData(NodeList dataArea,Node n, Element pdRoot, Document processDocument,String bodName){
		Element bod = processDocument.createElement(bodName);
		NodeList nl = processDocument.getElementsByTagName("DataArea");
		if(nl.getLength() > 0){
			nl.item(0).appendChild(bod);
			Node x = processDocument.importNode(n,true);
			bod.appendChild(x);
			addDocument(dataArea,pdRoot,processDocument);
		}
	}

	/**
	 * Matches DataArea ignoring case and the noun element by the bodName field, not by the bodName
	 * parameter of addData or makeMsg, so the field has to hold the noun name.
	 */
	public void addDocument(NodeList dataArea,Element pdRoot, Document processDocument){
		NodeList nl = processDocument.getChildNodes().item(0).getChildNodes();
		NodeList nl2;
		Node x,y;
		for(int i = 0; i < nl.getLength(); i++){
			x = nl.item(i);
			if(x.getNodeType() == Node.ELEMENT_NODE && x.getNodeName().equalsIgnoreCase("DataArea")){
				nl2 = x.getChildNodes();
				for(int k = 0; k < nl2.getLength(); k++){
					y = nl2.item(k);
					if(y.getNodeType() == Node.ELEMENT_NODE && y.getNodeName().equalsIgnoreCase(bodName)){
						addChildren(dataArea,y,processDocument);
					}
				}
			}
		}
	}

	/**
	 * Reads only the first node of dataArea and its children named exactly bodName
	 * (case-sensitive). Each element child is merged into nounNode when hasParent finds a
	 * same-named child there; otherwise it is copied whole only when the document root name starts
	 * with Acknowledge, and skipped for other documents.
	 */
	public void addChildren(NodeList dataArea,Node nounNode,Document processDocument){
		NodeList nl;
		Node cnn,y,t;
		Element e = processDocument.getDocumentElement();
		nl = dataArea.item(0).getChildNodes();

		for(int i = 0; i < nl.getLength(); i++){
			y = nl.item(i);
			if(y.getNodeType() == Node.ELEMENT_NODE && y.getNodeName().equals(bodName)){
				NodeList c = y.getChildNodes();
				for(int k = 0; k < c.getLength(); k++){
					t = c.item(k);
					if(t.getNodeType() == Node.ELEMENT_NODE){
						if(hasParent(t.getNodeName(),nounNode)){
							addAllChildren(t,nounNode,processDocument);
						}
						else if(e.getNodeName().startsWith("Acknowledge")){ //if processing ack
							cnn = processDocument.importNode(t, true);
							nounNode.appendChild(cnn);
						}
					}
				}

			}
		}
	}

	/**
	 * Compares each element child of currentParent with every element child x of nounNode, not
	 * just the one named like currentParent: children that nodeExists does not find under x are
	 * copied into x, and found ones go to addNonExistentChildren to be merged one level deeper.
	 */
	protected void addAllChildren(Node currentParent,Node nounNode,Document processDocument){
		boolean e;
		Node cnn,x;
		NodeList nl = nounNode.getChildNodes();
		for(int i = 0; i < nl.getLength(); i++){
			x = nl.item(i);
			if(x.getNodeType() == Node.ELEMENT_NODE){
				NodeList t = currentParent.getChildNodes();
				for(int y1 = 0; y1 < t.getLength(); y1++){
					Node cn = t.item(y1);
					if(cn.getNodeType() == Node.ELEMENT_NODE){
						e = nodeExists(x,cn);
						if(!e){
							cnn = processDocument.importNode(cn, true);
							x.appendChild(cnn);
						}else{
							addNonExistentChildren(x,cn,processDocument);
						}
					}
				}
			}
		}
	}

	/**
	 * Two modes: when x has no child nodes at all, x itself is compared with cn; otherwise each
	 * element child of x named like cn is. Names compare ignoring case and text is the whole
	 * trimmed getTextContent compared ignoring case; both attribute branches end in the same text
	 * test, so attributes do not change the outcome.
	 */
	private boolean nodeExists(Node x, Node cn){
		boolean exists = false;
		NodeList nl = x.getChildNodes();
		Node t;
		NamedNodeMap nnm,nnm2;
		// An element holding text has a text child node, so this branch is reached only for a
		// completely empty element.
		if(nl.getLength() == 0){
			String s1 = (x).getNodeName();
			String s2 = (cn).getNodeName();
			if(s1.equalsIgnoreCase(s2)){
				nnm2 = cn.getAttributes();
				nnm = x.getAttributes();

				if(nnm2 != null && nnm != null && compareAttributes(nnm,nnm2)){
					if((x).getTextContent().trim().equalsIgnoreCase((cn).getTextContent().trim())){
						return true;
					}
				}else if((x).getTextContent().trim().equalsIgnoreCase((cn).getTextContent().trim())) {
					return true;
				}
			}
			return false;
		}
		for(int i = 0; i < nl.getLength(); i++){
			t = nl.item(i);
			nnm = t.getAttributes();
			if(t.getNodeType() == Node.ELEMENT_NODE && (cn).getNodeName().equalsIgnoreCase(t.getNodeName())){
				nnm2 = cn.getAttributes();
				if(nnm != null && nnm2 != null && compareAttributes(nnm,nnm2)){
					if(t.getTextContent().trim().equalsIgnoreCase((cn).getTextContent().trim())){
						exists = true;
					}
				}else if(t.getTextContent().trim().equalsIgnoreCase((cn).getTextContent().trim())) {
					exists = true;
				}
			}
		}
		return exists;
	}

	/**
	 * Takes the first descendant of x with cn's exact tag name and appends a copy of each element
	 * child of cn that nodeExists does not already find under it.
	 */
	private void addNonExistentChildren(Node x, Node cn,Document processDocument){
		NodeList nl1 = ((Element)x).getElementsByTagName((cn).getNodeName());
		boolean e;
		Element ee;
		NodeList nl = cn.getChildNodes();
		for(int i = 0; i < nl.getLength(); i++){
			Node n = nl.item(i);
			if(n.getNodeType() == Node.ELEMENT_NODE){
				ee = (Element)nl1.item(0);
				e = nodeExists(ee,n);
				if(!e){
					Node cnn = processDocument.importNode(n, true);
					ee.appendChild(cnn);
				}
			}
		}
	}

	/**
	 * Maps match when their counts are equal and each attribute of m1 exists by name in m2 with
	 * the same trimmed value ignoring case: a="X " matches a="x", while an extra attribute on
	 * either side fails on the count.
	 */
	private boolean compareAttributes(NamedNodeMap m1, NamedNodeMap m2){
		boolean match = true;
		if(m1.getLength() == m2.getLength()){
			Node x, x2;
			String s1;
			for(int i = 0; i < m1.getLength(); i++){
				x = m1.item(i);
				s1 = x.getNodeName();
				if(x.getNodeType() == Node.ATTRIBUTE_NODE){
					x2 = m2.getNamedItem(s1);
					if(x2 == null){
						match = false;
						break;
					}
					if(!(x2).getTextContent().trim().equalsIgnoreCase(x.getTextContent().trim())){
						match = false;
						break;
					}
				}
			}
		}else{
			match = false;
		}
		return match;
	}

	/**
	 * True when any direct element child of nounNode is named matchme, ignoring case; the loop
	 * keeps scanning after a hit, which leaves the result the same.
	 */
	public boolean hasParent(String matchme, Node nounNode){
		Node t1;
		NodeList nnl = nounNode.getChildNodes();
		boolean found = false;
		for(int idx = 0; idx < nnl.getLength(); idx++){
			t1 = nnl.item(idx);
			if(t1.getNodeType() == Node.ELEMENT_NODE){
				if(t1.getNodeName().equalsIgnoreCase(matchme)){
					found = true;

				}
			}
		}
		return found;
	}

	/**
	 * Uses the first BODID child only; the batch fields are reset and parsed only when such a
	 * child exists, otherwise they keep earlier values.
	 */
	public void setBodid(Nug applicationArea) {
		NugCur nc = NugCur.getInst(applicationArea);
		Nug n = null;
		boolean found = false;
		while((!found) && ((n = nc.getNext()) != null)) {
			if(n.eLabel() == lBODID) {
				found = true;
				setId(n);
				setBatchInfo(n);
			}
		}
		nc.release();
	}

	public String getBodid() {
		return bodid;
	}

	public void setId(Nug bodID){
		bodid  = bodID.eS();
	}

	public void init() { }

	public void createApplicationArea(NodeList applicationArea,NodeList appAraList,Element pdRoot, Document processDoc, String dt,String inforNid,String myVerb) {

		// Builds a new ApplicationArea from the children of the first incoming application area
		// node: Sender children are copied with LogicalID set to mylogid and ComponentID set to
		// ERP, CreationDateTime gets dt, BODID is rebuilt, and other elements are copied
		// unchanged.
		Element appArea = processDoc.createElement("ApplicationArea");
		Element sender = (Element)appArea.appendChild(processDoc.createElement("Sender"));
		Node x,t,nn;
		String val;
		NodeList nl;
		int i,k;
		// mylogid comes from the template's Sender/LogicalID and falls back to the logicalId
		// field; the chosen value also becomes fromLogicalId.
		mylogid = getLogicalId(appAraList);
		if(mylogid == null) {
			mylogid = logicalId;
		}
		NodeList da = processDoc.getElementsByTagName("DataArea");
		nl = applicationArea.item(0).getChildNodes();
		for(i = 0; i < nl.getLength(); i++) {
			x = nl.item(i);
			if(x.getNodeType() == Node.ELEMENT_NODE && x.getNodeName().equalsIgnoreCase("sender")) {
				NodeList y2 = x.getChildNodes();
				for(k = 0; k < y2.getLength(); k++) {
					t = y2.item(k);
					if(t.getNodeType() == Node.ELEMENT_NODE) {
						nn = processDoc.importNode(t, true);
						if(nn.getNodeName().equalsIgnoreCase("logicalid")) {
							nn.setTextContent(mylogid);
							setFromLogicalId(mylogid);
						}else if(nn.getNodeName().equalsIgnoreCase("componentID")) {
							nn.setTextContent("ERP");
						}
						sender.appendChild(nn);
					}
				}
			}else if(x.getNodeType() == Node.ELEMENT_NODE){
				nn = processDoc.importNode(x, true);
				if(nn.getNodeName().equalsIgnoreCase("CreationDateTime")){
					nn.setTextContent(dt);
				}else if(nn.getNodeName().equalsIgnoreCase("bodid")) {
					// Example: val T:AE:LOC:123?Noun&verb=Process, inforNid N1, myVerb
					// Acknowledge. The NID prefix goes first, then val up to and including its
					// third colon (T:AE:LOC:), then N1:, then the text from '?' through the first
					// '=' (?Noun&verb=), then Acknowledge. val needs three colons and a '?' before
					// its first '='.
					StringBuffer buf = new StringBuffer();
					if(inforNid != null) {
						buf.append("infor-nid:");
					}
					val = nn.getTextContent();
					int j = 0;
					int pos = 0;
					while(j < 3) {
						char c = val.charAt(pos++);
						buf.append(c);
						if(c == ':'){
							j++;
						}
					}
					buf.append(inforNid + ":");
					pos = val.indexOf('?');
					k = val.indexOf('=');
					buf.append(val.substring(pos,k + 1));
					buf.append(myVerb);
					nn.setTextContent(buf.toString());
				}
				appArea.appendChild(nn);
			}
		}
		// insertBefore with a null reference appends, so without a DataArea the application area
		// goes last; with one it is placed directly ahead of it.
		pdRoot.insertBefore(appArea,da.item(0));
	}

	/**
	 * Scans every Sender element and every LogicalID inside it, so the last one read wins; null
	 * when there is none.
	 */
	public String getLogicalId(NodeList nl) {
		String logid = null;
		for(int i = 0; i < nl.getLength(); i++) {
			Node x = nl.item(i);
			if(x.getNodeType() == Node.ELEMENT_NODE && x.getNodeName().equalsIgnoreCase("sender")) {
				NodeList y = x.getChildNodes();
				for(int k = 0; k < y.getLength(); k++) {
					Node t = y.item(k);
					if((t.getNodeType() == Node.ELEMENT_NODE) && t.getNodeName().equalsIgnoreCase("logicalid"))  {
						logid = t.getTextContent();
					}
				}
			}
		}
		return logid;
	}

    /**
     * Stores nothing; it only returns msg.getL(lApplicationArea) for the caller to keep.
     */
    protected Nug setApplicationArea(Nug msg){
        return msg.getL(lApplicationArea);
    }
     /**
     * Sets the sender information
     * @param applicationArea
     */
    protected void setAppSenderIds(Nug applicationArea) {
        NugCur nc = NugCur.getInst(applicationArea);
        Nug n;
        while((n = nc.getNext()) != null) {
            // CreationDateTime and Sender may appear in any position; a repeated one overwrites
            // the earlier value.
            if(n.eLabel() == lCreationDateTime) {
                setSenderCreationDateTime(n.eS());
                continue;
            }else if(n.eLabel() == lSender) {
                setSenderId(n);
            }
        }
        nc.release();
    }
     /**
     * Coordinates the sender to log id and component id.
     * @param senderNug
     */
    protected void setSenderId(Nug senderNug) {
        NugCur nc = NugCur.getInst(senderNug);
        Nug n = null;
        while((n = nc.getNext()) != null) {
            // LogicalID also feeds fromLogicalId through setSenderLogicalId; ComponentID is stored
            // trimmed.
            if(n.eLabel() == lLogicalID) {
                setSenderLogicalId(n);
                continue;
            }else if(n.eLabel() == lComponentID) {
                setSenderComponentId(n);
            }
        }
        nc.release();
    }

    /**
     * Returns the first DataArea child, or null when the message has none; no field is set.
     */
    protected Nug setDataArea(Nug msg) {
        Nug dataArea = null;
        NugCur nc = NugCur.getInst(msg);
        boolean found = false;
        Nug n;
        while((!found) && ((n = nc.getNext()) != null)) {
            if(n.eLabel() == lDataArea) {
                dataArea = n;
                found = true;
            }
        }
        nc.release();
        return dataArea;
    }
    /**
     * Finds the verb in the data area and returns its action criteria
     * (the response criteria for an acknowledge).
     * @param dataArea
     * @param verb
     */
    public Nug setActionExpression(Nug dataArea, String verb) {
        NugCur nc = NugCur.getInst(dataArea);
        Nug n = null;
        String action = null;
        boolean found = false;
        Nug actionCriteria = null;
        Nug lVerb = Lug.Really(verb);
            // Only the first child labelled with the verb is used; without one the result is null,
            // and execute passes that on to getActionCode.
            while((!found) && ((n = nc.getNext()) != null)) {
                if(n.eLabel() == lVerb) {
                	if(verb.equalsIgnoreCase("Acknowledge")) {
                		actionCriteria = getResponseActionCriteria(n);
                	}else {
                		actionCriteria = getActionCriteria(n);
                	}
                    found = true;
                }
            }
        nc.release();
        return actionCriteria;
    }

    public Nug getActionCriteria(Nug verb) {
        // Lookup goes through a NugCur opened over the verb node, which is released before the
        // result is returned.
        NugCur nc = NugCur.getInst(verb);
        Nug actionCriteria = nc.getL(lActionCriteria);
        nc.release();
        return actionCriteria;
    }

    public Nug getResponseActionCriteria(Nug verb) {
        NugCur nc = NugCur.getInst(verb);
        Nug actionCriteria = nc.getL(lResponseCriteria);
        nc.release();
        return actionCriteria;
    }

    /**
     * Visits every child without stopping, so with several verb children the last one carrying
     * response criteria decides; the result is the actionCode attribute of the first entry under
     * that criteria, or null when none is found.
     */
    public String setRepsonseExpression(Nug dataArea, String verb){
        Nug verbN = Lug.Really(verb);
        NugCur nc = NugCur.getInst(dataArea);
        Nug responseCriteria = null;
        String actionType = null;
        Nug n;
        while((n = nc.getNext()) != null) {
            if(n.eLabel() == verbN){
                responseCriteria = getResponseExpressionCriteria(n);
                if(responseCriteria != null){
                    actionType = responseCriteria.getIA(lactionCode).eS();
                }
            }
        }
        nc.release();
        return actionType;

    }

    /**
     * found is never set inside the loop, so every child is visited and the head of the last
     * ResponseCriteria child is returned.
     */
    public Nug getResponseExpressionCriteria(Nug verbN){
        NugCur nc = NugCur.getInst(verbN);
        Nug responseExpression = null;
        boolean found = false;
        Nug n;
        while((!found) && ((n = nc.getNext()) != null)) {
            if(n.eLabel() == lResponseCriteria) {
                responseExpression = n.getHead();
            }
        }
        nc.release();
        return responseExpression;
    }

    public void createVerb(NodeList applicationArea, NodeList dataArea, Node verbNode, Element pdRoot, Document processDoc, String dt, String type, String error, String actionType) {
        Node x,y,nn;
        NodeList nl,vcl;
        // Any non-blank error text counts as an error and selects a Rejected status with a reason
        // below.
        boolean isError = (error == null || error.trim().length() == 0)?false:true;
        Element dataAElement = processDoc.createElement("DataArea");
        Element vEl = processDoc.createElement(verbNode.getNodeName());
        NodeList vl;
        Node t;
        dataAElement.appendChild(vEl);
        Element daElement = (Element)dataArea.item(0);
        vl = daElement.getChildNodes();
        int i,k, xx;
        boolean done = false;
        boolean isAck = ((type.equalsIgnoreCase("acknowledge"))?true:false);
        String nodeName = null, resExp;
        boolean isaction = false;
        // Scans the first data area node for element children whose name contains the verb field
        // (set through setVerb), not the type parameter; done stays false, so every matching child
        // is processed.
        for(i = 0; i < vl.getLength() && done == false; i++) {
            x = vl.item(i);
            if(x.getNodeType() == Node.ELEMENT_NODE && x.getNodeName().indexOf(verb) >= 0) {
                vcl = x.getChildNodes();
                for(k = 0; k < vcl.getLength(); k++) {
                    Node cn = vcl.item(k);
                    nodeName = cn.getNodeName();
                    isaction = false;
                    if(cn.getNodeType() == Node.ELEMENT_NODE) {
                        // A Tenant child updates the tenant field as a side effect while the verb
                        // is copied.
                        if(nodeName.equalsIgnoreCase("Tenant")){
                            setTenant(cn.getTextContent());
                        }
                        // ActionCriteria is edited in the source data area rather than copied:
                        // each ActionExpression gets the actioncode text of verbNode as its
                        // actionCode attribute, and ChangeStatus gets dt as EffectiveDateTime and
                        // as the ChangeDateTime of its StateChange.
                        if(nodeName.equalsIgnoreCase("ActionCriteria")) {
                            isaction = true;
                            NodeList nl2 = cn.getChildNodes();
                            for(xx = 0; xx < nl2.getLength(); xx++) {
                                y = nl2.item(xx);
                                if(y.getNodeType() == Node.ELEMENT_NODE && y.getNodeName().equalsIgnoreCase("ActionExpression")) {
                                    NamedNodeMap m = y.getAttributes();
                                    if(m != null) {
                                        Node ac = m.getNamedItem("actionCode");
                                        resExp = getMyActionExpression(verbNode.getChildNodes());
                                        ac.setNodeValue(resExp);
                                    }
                                }else if(y.getNodeType() == Node.ELEMENT_NODE && y.getNodeName().equalsIgnoreCase("ChangeStatus")) {
                                    setDateTime(y,"EffectiveDateTime",dt);
                                    setStateChange(y,dt);
                                }
                            }
                        }
                        // For non-acknowledge output every other element child is copied into the
                        // new verb element; for acknowledge output nothing from the data area is
                        // copied.
                        if(!isaction && !isAck) {
                            nn = processDoc.importNode(cn, true);
                            vEl.appendChild(nn);
                        }
                    }
                }
            }
        }
        // Acknowledge output: a copy of each element of the incoming application area under
        // OriginalApplicationArea, then ResponseCriteria with actionType as
        // ResponseExpression/@actionCode and a ChangeStatus whose Code is Accepted, or Rejected
        // followed by ReasonCode BUSINESS_RULE_ERROR and the error text as Reason.
        if(isAck) {
            Element orig = processDoc.createElement("OriginalApplicationArea");
            nl = applicationArea.item(0).getChildNodes();
            for(i = 0; i < nl.getLength();i++) {
                t  = nl.item(i);
                if(t.getNodeType() == Node.ELEMENT_NODE) {
                    nn = processDoc.importNode(t, true);
                    orig.appendChild(nn);
                }
            }
            vEl.appendChild(orig);
            Element responseC = processDoc.createElement("ResponseCriteria");
            Element resExpr = processDoc.createElement("ResponseExpression");
            resExpr.setAttribute("actionCode", actionType);
            responseC.appendChild(resExpr);
            Element chgStat = processDoc.createElement("ChangeStatus");
            Element code = processDoc.createElement("Code");
            if(!isError) {
                code.setTextContent(ACCEPTED);
                chgStat.appendChild(code);
            }else {
                code.setTextContent(REJECTED);
                chgStat.appendChild(code);
                Element reasonCode = processDoc.createElement("ReasonCode");
                reasonCode.setTextContent("BUSINESS_RULE_ERROR");
                chgStat.appendChild(reasonCode);
                Element reas = processDoc.createElement("Reason");
                reas.setTextContent(error);
                chgStat.appendChild(reas);
            }
            responseC.appendChild(chgStat);
            vEl.appendChild(responseC);
        }
        // The DataArea is appended last so that createApplicationArea, called later in makeMsg,
        // finds it and inserts the application area ahead of it.
        pdRoot.appendChild(dataAElement);
    }

    /**
     * Under ChangeStatus, each StateChange child gets dt as its ChangeDateTime and each Code child
     * is set to Accept.
     */
    public void setStateChange(Node n,String dt) {
        NodeList nl = n.getChildNodes();
        Node nn;
        for(int i = 0; i < nl.getLength(); i++) {
            nn = nl.item(i);
            if(nn.getNodeType() == Node.ELEMENT_NODE) {
                if(nn.getNodeName().equalsIgnoreCase("StateChange")) {
                    setDateTime(nn,"ChangeDateTime", dt);
                }else if(nn.getNodeName().equalsIgnoreCase("Code")){
                    nn.setTextContent("Accept");
                }
            }
        }
    }

    /**
     * Only direct children named el, ignoring case, receive dt; deeper elements with that name are
     * left alone.
     */
    public void setDateTime(Node n, String el,String dt) {
        NodeList nl = n.getChildNodes();
        Node nn;
        for(int i = 0; i < nl.getLength(); i++) {
            nn = nl.item(i);
            if(nn.getNodeType() == Node.ELEMENT_NODE && nn.getNodeName().equalsIgnoreCase(el)) {
                nn.setTextContent(dt);
            }
        }
    }

    /**
     * Uses a new SimpleDateFormat on each call with the pattern yyyy-MM-dd'T'HH:mm:ss; it formats
     * in the JVM default time zone and the text carries no zone offset.
     */
    public String getGMT() {
        SimpleDateFormat sdf = new SimpleDateFormat();
        sdf.applyPattern("yyyy-MM-dd'T'HH:mm:ss");
        String s = sdf.format(new Date());
        return s;
    }

    /**
     * Returns the text of the last direct child named actioncode, ignoring case, or null when
     * there is none; createVerb writes this value into the actionCode attribute.
     */
    public String getMyActionExpression(NodeList verbNodeL) {
        Node newac;
        String myact = null;
        for(int i = 0; i < verbNodeL.getLength(); i++) {
            newac = verbNodeL.item(i);
            if(newac.getNodeType() == Node.ELEMENT_NODE && newac.getNodeName().equalsIgnoreCase("actioncode")) {
                myact = newac.getTextContent();
            }
        }
        return myact;
    }

	 /**
	  * Characters above 0xFF become decimal references: U+0100 gives "&#256;". Each UTF-16 unit is
	  * handled alone, so a supplementary character becomes two references.
	  */
	 protected String setHex(String s) {
	        StringBuffer buff = new StringBuffer();
	        char c;
	        for(int i = 0; i < s.length(); i++) {
	            c = s.charAt(i);
	            // Characters up to 0xFF, including markup characters such as < and &, are copied
	            // unchanged.
	            if(c > (char)0xFF) {
	                buff.append("&#");
	                buff.append((int)c + ";");
	            } else {
	                buff.append(c);
	            }
	        }
	        return buff.toString();
	    }

    /**
     * Works only when verb= occurs after position 0, otherwise an empty string is returned. Trace
     * for a?N&verb=X&y: the prefix up to and including verb= (a?N&verb=) is copied, then the whole
     * input, then the text from the first '&' (here &verb=X&y), giving
     * a?N&verb=a?N&verb=X&y&verb=X&y; with no '&' the tail from the last '<' is used instead.
     */
    protected String updateBodid(String verb) {
        StringBuffer buffer = new StringBuffer();
        int i = verb.indexOf("verb=");
        int k = verb.indexOf('&');
        int l = verb.lastIndexOf('<');
        if(i > 0) {
            i = i + 5;
            for(int j = 0; j < i; j++) {
                buffer.append(verb.charAt(j));
            }
            buffer.append(verb);
            if(k > 0) {
                for(;k < verb.length(); k++) {
                    buffer.append(verb.charAt(k));
                }
            }else {
                for(;l < verb.length(); l++) {
                    buffer.append(verb.charAt(l));
                }
            }
        }
        return buffer.toString();
    }


    /**
     * Builds a priority 1 outbox entry keyed by the current time in milliseconds and inserts it
     * with codePage, user and pass. The MessageId header comes from setMessageId(), not from the
     * messageid field this call extends by one character; FromLogicalId uses mylogid, so
     * createApplicationArea has to have run first.
     */
    public void sendEsb(String xml,DataSource ds) {
        OutboxEntry entry = new OutboxEntry(xml,getTenant());
        messageid = messageid + "1";
        entry.setPriority(1);
        entry.setXml(xml);
        entry.setId(System.currentTimeMillis());
        entry.addHeader("FromLogicalId","lid://" + mylogid);
        entry.addHeader("ToLogicalId","lid://default");
        entry.addHeader("BODType",getBodType());
        entry.addHeader("BODId",getBodid());
        entry.addHeader("MessageId",setMessageId());
        entry.addHeader("Tenant",getTenant());
        OutboxDAO dao = new OutboxDAO();
        dao.insert(entry,codePage,ds,null,user,pass);
    }

    public void confirm(String xml,Nug secStuff,String logicalId, String ackbodid){
        String bodid = getBodid();
        if(bodid == null && ackbodid != null){
            bodid = ackbodid;
        }
        OutboxEntry entry = new OutboxEntry(xml,getTenant());
        entry.setPriority(1);
        entry.setXml(xml);
        entry.setId(System.currentTimeMillis());
        entry.addHeader("FromLogicalId",logicalId);
        entry.addHeader("ToLogicalId","lid://default");
        entry.addHeader("BODType","Confirm.BOD");
        entry.addHeader("MessageId",setMessageId());
        entry.addHeader("BODId",bodid);
        entry.addHeader("Tenant",getTenant());
        OutboxDAO dao = new OutboxDAO();
        dao.insert(entry,secStuff);
    }

    /**
     * Builds rather than stores a value: logicalId lx1 gives lx1, a colon, the current time in
     * milliseconds, and :1; the messageid field is not touched.
     */
    public String setMessageId() {
        Date d = new Date();
        return logicalId  + ":" + d.getTime() + ":1";
    }

    private Nug routeMessage(Nug applicationArea,  Nug dataArea, Nug secStuff, SOAPIHandler hdl, Nug msg, String logicalId, String verb, String bodname, String actionType,String response, DataSource ds) {
        String fromLogicalId = getFromLogicalId();
        if(fromLogicalId != null) {
            String xmlM = "";
                int x = fromLogicalId.lastIndexOf('/');
                if(x != -1) {
                    fromLogicalId = fromLogicalId.substring(x+1);
                }
            if(msg != null && !fromLogicalId.equalsIgnoreCase(logicalId)) {
                Nug snapiMsg = null;
                snapiMsg = sendMessage(applicationArea, dataArea, verb, bodname,actionType,response,ds);
                hdl.getMsgXCtrl().setSecStuff(secStuff);
                hdl.getMsgXCtrl().routeMsg(snapiMsg);
                // The converted message is passed to delAll once routeMsg returns, since only the
                // handler's return envelope is used afterwards.
                snapiMsg.delAll();
                snapiMsg = null;
            }
        }

       return hdl.getMsgXCtrl().getRetEnv();
    }

    /**
     * Splits the root name after its verb prefix: SyncItemMaster gives Sync.ItemMaster and
     * AcknowledgeItemMaster gives Acknowledge.ItemMaster; a name with none of the four prefixes
     * leaves bodtype unchanged.
     */
    public void setBodType(Element root) {
        String r = root.getNodeName();
        if(r.startsWith("Sync")) {
            setBodType("Sync." + r.substring(4));
        }else if(r.startsWith("Process")) {
            setBodType("Process." + r.substring(7));
        }else if(r.startsWith("Acknowledge")) {
            setBodType("Acknowledge." + r.substring(11));
        }else if(r.startsWith("Load")) {
            setBodType("Load." + r.substring(4));
        }
    }

    /**
     * Reads the actionCode attribute of the first entry under ActionCriteria and returns null when
     * the criteria has no entries; actionCriteria itself must not be null.
     */
    protected String getActionCode(Nug actionCriteria) {
        String actionCode = null;
        Nug actionExpression = actionCriteria.getHead();
        if(actionExpression != null) {
            return actionExpression.getIA(lactionCode).eS();
        }
        return null;
    }

    /**
     * Same prefix split as the Element form but on the Nug label text; execute relies on the dot
     * it inserts to split verb and noun.
     */
    public void setBodType(Nug msg) {
        String r = msg.eSLabel();
        if(r.startsWith("Sync")) {
            setBodType("Sync." + r.substring(4));
        }else if(r.startsWith("Process")) {
            setBodType("Process." + r.substring(7));
        }else if(r.startsWith("Acknowledge")) {
            setBodType("Acknowledge." + r.substring(11));
        }else if(r.startsWith("Load")) {
            setBodType("Load." + r.substring(4));
        }
    }


    /**
     * Creates xidentry and dao only when missing, so objects from an earlier run are reused until
     * execute drops them in its acknowledge branch; the DataSource is not read here.
     */
    public void setInstances(DataSource ds){
            if(xidentry == null ) {
                xidentry = new XIDEntry();
            }
            if(dao == null) {
                dao = new XIDDao();
            }
    }

    public void setLogicalId(String logical) {
        logicalId =  logical;
    }

    public String getLogicalId() {
        return logicalId;
    }

    /**
     * Fills a Sync cross-reference entry from fields set earlier in execute: noun, accounting
     * entity, location, sender logical id, tenant and an Accepted response, plus the noun id from
     * the BODID when it carries the NID marker. It returns true on every path, and getBodid() must
     * be non-null because indexOf is called on it first.
     */
    protected boolean createSyncXidEntry(XIDEntry xid, String bodName,boolean hasInforNid) {
        xid.setId("ID");
        xid.setNoun(bodName);
        String bodid = getBodid();
        int k = bodid.indexOf("infor-nid");
        String nounid = null;
        if(hasInforNid){
            nounid = getInforNid();
            xid.setSorNounId(nounid);
            }
            xid.setAccountingEntity(getAccountingEntityId());
            xid.setLocation(getLocationId());
            xid.setLogicalId(senderLogicalId);
            xid.setTenantId(getTenant());
            xid.setResponse(ACCEPTED);
            return true;
    }

    /**
     * Entry for an incoming acknowledge: lxSystemId comes from the BODID of the acknowledged
     * OriginalApplicationArea and must be non-blank, otherwise a log entry is written and false
     * returned. getInforNid returns an empty string rather than null when no BODID was parsed, so
     * a non-blank lxSystemId leads to true.
     */
    protected boolean createXidEntry(XIDEntry xid,String xmlMessage, Nug dataArea,String bodName) {
        String logT = Log.getInst().getLogText(5);
        xid.setId("ID");
        xid.setNoun(bodName);
         lxSystemId = getLxSystemId(dataArea);
        if(lxSystemId == null || lxSystemId.trim().length() <= 0){
            Log.addLog(5,logT,"LxProcessCommand");
            return false;
        }
        xid.setLxSystemId(lxSystemId);
        String nounid = getInforNid();
        if(nounid != null){
            xid.setSorNounId(nounid);
            xid.setAccountingEntity(getAccountingEntityId());
            xid.setLocation(getLocationId());
            xid.setLogicalId(senderLogicalId);
            return true;
        }
        Log.addLog(5,logT,"LxProcessCommand");
        return false;
    }

  /**
   * Plain substring test for actionCode="Add" with double quotes and exact case; single quotes,
   * other spacing or add in lower case give false.
   */
  public boolean isAdd(String xmlMessage) {
        int ind = xmlMessage.indexOf("actionCode=\"Add\"");
        boolean add = false;
        if(ind != -1) {
            add = true;
        }
        return add;
  }

  /**
   * Stops at the first Acknowledge child whose OriginalApplicationArea has a BODID and reduces
   * that BODID with fetchId; null when no child qualifies.
   */
  protected String getLxSystemId(Nug dataArea){
    String myLxId = null;
    NugCur nc = NugCur.getInst(dataArea);
    Nug n;
    boolean done = false;
    while((!done) && (n = nc.getNext()) != null){
        if(n.eLabel() == lAcknowledge){
        	Nug origApplicationArea = getOriginalApplicatonArea(n);
        	   if(origApplicationArea != null && origApplicationArea.getL(lBODID) != null) {
                   String mybodid = origApplicationArea.getL(lBODID).eS();
                       myLxId = fetchId(mybodid);
                       done = true;
               }
           }
       }
       nc.release();
       return myLxId;
  }

	/**
	 * found stays false inside the loop, so every child is scanned and the last
	 * OriginalApplicationArea wins; null when there is none.
	 */
	public Nug getOriginalApplicatonArea(Nug ackVerb) {
		NugCur nc = NugCur.getInst(ackVerb);
		Nug originalAA = null;
		boolean found = false;
		Nug n;
		while((!found) && ((n = nc.getNext()) != null)) {
			if(n.eLabel() == lOriginalApplicationArea) {
				originalAA = n;
			}
		}
		nc.release();
		return originalAA;
	}

   protected String fetchId(String bodid) {
       int cont = 4;
       if(bodid != null){
           int oldway = bodid.indexOf('?');
           int oldwv = bodid.indexOf("verb=");
           // A BODID with neither '?' nor verb= is treated as a bare id and returned whole.
           if(oldway == -1 && oldwv == -1) {
               return bodid;
           }
           StringBuffer buf = new StringBuffer();
           int c = 0;
           int pos = 0;
           // Skips past the fourth colon, so the input needs at least four, then collects up to
           // the next ':' or '?' or the end: NID:T:AE:LOC:123?Noun&verb=Sync and
           // NID:T:AE:LOC:123:7?Noun both give 123.
           while(c < cont) {
               if(bodid.charAt(pos) == ':') {
                   c++;
               }
               pos++;
           }
           for(int i = pos; pos < bodid.length() && bodid.charAt(pos) != ':' && bodid.charAt(pos) != '?'; pos++) {
               buf.append(bodid.charAt(pos));
           }
           return buf.toString();
       }
       return null;
   }

   /**
    * Empty string for a null or empty BODID, otherwise the noun id cut out by fetchId.
    */
   public String getInforNid(){
       String bodid  = getBodid();
       if(bodid == null || bodid.length() == 0) {
           return "";
       }
       return fetchId(bodid);
   }

   /**
    * For each direct child of nn, a MessageDetails found with getL goes through delAll and is then
    * passed to delThis on that child; a child that is itself labelled messagedetails, in any case,
    * goes through delAll and delThis on itself.
    */
   public void deleteMessageDetails(Nug nn){
	   NugCur nc = NugCur.getInst(nn);
	   Nug nxt = null;
	   while((nxt = nc.getNext()) != null){
		   if(nxt.getL(lMessageDetails) != null){
			   nxt.getL(lMessageDetails).delAll();
			   nxt.delThis(nxt.getL(lMessageDetails));
		   }else if(nxt.eSLabel().equalsIgnoreCase("messagedetails")){
			   nxt.delAll();
			   nxt.delThis(nxt);
		   }
	   }
	   nc.release();
   }

   /**
    * Collects the error messages of the snapi message details into errMap,
    * using the messageId as the key.
    * @param msgDet
    * @param errMap
    */
   public void setNestedError(Nug msgDet, HashMap errMap) {
       NugCur errC = NugCur.getInst(msgDet);
       Nug err = null;
       // msgId and msg live outside the loop, so a pair can form across siblings: an ErrMsgId E1
       // without text followed by an ErrMsg bad stores E1 -> bad, and each later child that
       // changes only one of them stores or overwrites an entry using the other's last value.
       String msgId = null, msg = null;
       while((err = errC.getNext()) != null) {
           if(err.getL(lErrMsgId) != null) {
               msgId = err.getL(lErrMsgId).eS();
                   if(err.getL(lErrMsgId).getL(lErrMsg) != null) {
                   msg = err.getL(lErrMsgId).getL(lErrMsg).eS();
                   }else if(err.getL(lErrMsg) != null) {
                       msg = err.getL(lErrMsg).eS();
                   }
           }else if(err.eLabel() == lErrMsgId) {
               msgId = err.eS();
               if(err.getL(lErrMsg) != null) {
               	msg = err.getL(lErrMsg).eS();
               }
           }else if(err.eLabel() == lErrMsg) {
               msg = err.eS();
           }
           if((msgId != null) && (msg != null)) {
                   errMap.put(msgId, msg);
           }
       }
           errC.release();
   }

   /**
    * When cs is given, a ReasonCode ERPLXError and a Reason with the ErrMsg text are appended to
    * it first. The id comes from ErrMsgId, else MessageId; the stored text is the last ErrMsg
    * whose value differs from the id, keyed id_i, so id E7 with i 2 gives E7_2 and repeated ids do
    * not overwrite each other.
    */
   public void setError(Nug errN, HashMap errMap, int i, Nug cs) {
	   Nug ermsgid = errN.getL(lErrMsgId);
	   if(cs != null){
		    Nug rc=new Nug("ERPLXError",lReasonCode);
		    Nug r=new Nug(errN.getL(lErrMsg).eS(),lReason);
		    cs.insTail(rc);
		    cs.insTail(r);
	   }
	   if(ermsgid == null) {
		   ermsgid = errN.getL(lMessageId);
	   }
	   if((errN.getL(lErrMsg) != null) && (ermsgid != null)){
		   NugCur nc = NugCur.getInst(errN);
		   Nug nxt = null;
		   Nug errm = null;
		   while((nxt = nc.getNext()) != null){
			   if(nxt.eLabel() == lErrMsg && !nxt.eS().equals(ermsgid.eS())){
				   errm = nxt;
			   }
		   }
		   nc.release();
		   if((ermsgid != null) && (ermsgid.eS().trim().length() > 0)) {
			   errMap.put(ermsgid.eS()+ "_" + i, errm.eS());
		   }
	   }
   }

    /**
     * Passes everything to the DataSource form of convertMessageToSnapi, which uses the DataSource
     * for the XID lookup.
     */
    private Nug sendMessage(Nug applicationArea,
            Nug dataArea, String verb, String bodname, String actionType, String response, DataSource ds) {
         return convertMessageToSnapi(applicationArea,dataArea, verb,bodname,actionType,response,ds);
    }

    /**
     * The snapi message is built from the last data area child whose label is not the verb label.
     */
    protected Nug convertMessageToSnapi(Nug applicationArea,Nug dataArea, String verb,String bodName,String actionType,String response,DataSource ds) {
           Nug snapiMsg = null;
        NugCur nc = new NugCur(dataArea);
        Nug verbN = Lug.Really(verb);
        Nug myMsg = null;
        Nug n;
        while((n = nc.getNext()) != null) {
                if(n.eLabel() != verbN) {
                       myMsg = n;
                }
        }
        snapiMsg = (Nug)myMsg.clone();
        // Acknowledge form: location keeps only the text after its first '-', so US-CHI gives CHI
        // and a value without '-' stays whole; an lxSystemId containing '.' is reduced with
        // fetchId, and its trimmed length goes into BODIDLength, so lxSystemId has to be set
        // beforehand, as createXidEntry does.
        if(verb.equalsIgnoreCase("Acknowledge")) {
            String loc = location.substring(location.indexOf('-') + 1);
            String addedXid  = "false";
            if(!createdXid) {
                addedXid = "true";
            }
            if(lxSystemId != null){
                if(lxSystemId.indexOf('.') != -1){
                    lxSystemId = fetchId(lxSystemId);
                 }
            }
            int bodidlen = lxSystemId.trim().length();
            snapiMsg.setIA(new Nug("Replace",lname));
            snapiMsg.setIA(new Nug("Inbound",ltype));
            snapiMsg.setIA(new Nug(getFromLogicalId(),lfromFortress));
            snapiMsg.setIA(new Nug(getMessageId(),lmessageID));
            snapiMsg.setIA(new Nug(getBodidVerb(),lbodid));
            snapiMsg.insTail(new Nug(response,lResponse));
            snapiMsg.insTail(new Nug(loc, lLocation));
            snapiMsg.insTail(new Nug(lxSystemId, lBODID));
            snapiMsg.insTail(new Nug(addedXid, lAddedXID));
            snapiMsg.insTail(new Nug(String.valueOf(bodidlen),lBODIDLength));
        }else {
            // Other verbs: the noun id from the BODID is looked up in the XID table for the system
            // id, and the bodid attribute keeps only the BODID before '?', so
            // NID:T:AE:LOC:123?Noun&verb=Sync gives NID:T:AE:LOC:123, while BODID carries
            // getBodidVerb such as T:AE:LOC.
            String nounId = getInforNid().trim();
                if(nounId == null) {
                    nounId = " ";
                }
            String lxid = getFromXid(nounId,ds);
            snapiMsg.setIA(new Nug(actionType, lname));
            snapiMsg.setIA(new Nug("Inbound", ltype));
            snapiMsg.setIA(new Nug(getFromLogicalId(), lfromFortress));
            snapiMsg.setIA(new Nug(getMessageId(), lmessageID));
            String s = getBodid();
            if(s != null && s.indexOf('?') != -1){
                s = s.substring(0,s.indexOf('?'));
            }
            snapiMsg.setIA(new Nug(s, lbodid));
            snapiMsg.setIA(new Nug(lxid, llxid));
            snapiMsg.setIA(new Nug(getBodidVerb(),lBODID));
            snapiMsg.setIA(new Nug(nounId, lnounID));
            // Only Process appends the application area here, and it goes under the head of the
            // clone.
            if(verb.equalsIgnoreCase("Process")){
                snapiMsg.getHead().insTail(applicationArea);
            }
        }
        // The batch identifier, when set, and the verb are added as attributes for every verb.
        if(getBatchIdentifier() != null) {
            snapiMsg.setIA(new Nug(getBatchIdentifier(),lbatchIdentifier));
        }
        snapiMsg.setIA(new Nug(verb, lverb));
        return snapiMsg;
    }

  /**
   * Empty string when dao or xidentry is missing, when no entry matches, or when the query throws
   * SQLException; otherwise the stored system id, trimmed.
   */
  protected String getFromXid(String sor, DataSource ds){
        if(dao != null && xidentry != null){
            try {
                XIDEntry entry = dao.fetchEntry(sor, ds.getConnection());
                if(entry == null){
                  return "";
                }else{
                  return entry.getLxSystemId().trim();
                }
            }catch(SQLException ex) {
               return "";
            }
        }else{
            return "";
        }
   }

    /**
     * Imports every element child of the first data area node whose name contains bodName into a
     * new Envelope, then sets the routing attributes only on the last child of the root; the
     * result is serialized XML text.
     */
    protected String convertAckMessageToSnapi(NodeList dataArea, String verb,String bodName,String actionType) {
        Document d = NounDOMCreator.createDocument("Envelope");

        Element e = d.getDocumentElement();
        Node n;
        boolean done = false;
        int i;
        NodeList nl = dataArea.item(0).getChildNodes();
        for(i = 0; i < nl.getLength() && !done; i++) {
            n = nl.item(i);
            if(n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().indexOf(bodName) >= 0 ) {
               n = d.importNode(n, true);
               e.appendChild(n);
            }
        }

        e  = (Element)d.getDocumentElement().getLastChild();
        e.setAttribute("name", actionType);
        e.setAttribute("type", "Inbound");
        e.setAttribute("fromFortress",getFromLogicalId());
        e.setAttribute("messageID",getMessageId());
        e.setAttribute("BODID", getBodidVerb());
        if(getBatchIdentifier() != null) {
            e.setAttribute("batchIdentifier", getBatchIdentifier());
        }
        e.setAttribute("verb", verb);
        return NounDOMCreator.writeDocument(d);
   }



    /**
     * Builds the confirm document with ConfirmBodBuilder from header fields gathered earlier,
     * keeps its XML in the xml field and sends it through confirm. The returned summary lists each
     * error as key: value followed by a space, in HashMap iteration order, for example E1_1: bad;
     * it is empty when errMap is null or empty.
     */
    public String createConfirmBOD(Nug entry,HashMap errMap, String logicalId,Nug secStuff,String omsg, String bodtype,String ackbodid) {

        getBodid();
        Nug xmlN = ConfirmBodBuilder.createNugConfirmBOD(getBodid(),fromLogicalId, getSenderCreationDateTime(),errMap,logicalId,getSenderComponentId(),verb,getTenant(),getAccountingEntityId(),getLocationId(),omsg,bodtype,secStuff,getMessageId(),ackbodid);
        FormatXML fm = FormatXML.getInst();
         xml = fm.toEntireXString(xmlN,false);
        StringBuffer buffer = new StringBuffer();
        if(errMap != null && (!errMap.isEmpty())){
            Set s = errMap.keySet();
            Iterator it = s.iterator();
            while(it.hasNext()) {
                String key = (String)it.next();
                String value = (String)errMap.get(key);
                buffer.append(key + ": " + value + " ");
            }
        }
        fm.release();
        confirm(xml, secStuff,logicalId,ackbodid);
        return buffer.toString();
    }

    /**
     * Variant for a ConfirmBOD that came back in the reply: its own ApplicationArea/BODID, or an
     * empty string, becomes the outbox BODId, the logicalId field is the sender, and xml is
     * cleared after sending.
     */
    public void createConfirmBOD(Nug confirm,HashMap errmap,String omsg,String bodtype,Nug secStuff){
        Nug xmlN = ConfirmBodBuilder.createNugConfirmBod(confirm, omsg, errmap, getMessageId(), bodtype);
        FormatXML fm = FormatXML.getInst();
        String bodidS = "";
        xml = fm.toEntireXString(xmlN, false);
        Nug bodid = confirm.getL(lApplicationArea).getL(lBODID);
        if(bodid != null) {
            bodidS = bodid.eS();
        }
        fm.release();
        confirm(xml,secStuff,logicalId,bodidS);
        xml = null;
    }


    /**
     * Stores one batch piece as Pending with priority 4, using the sequence, size and batch id
     * parsed by setBatchInfo; the message id is the logicalId field, a colon and the current time
     * in milliseconds.
     */
    protected BatchEntry insertBatchData(Nug msg,Nug entry,Nug security){
        FormatXML fx = FormatXML.getInst();
        String xml = fx.toEntireXString(msg,true);
        BatchEntry be = new BatchEntry();
        be.setBatchXml(xml);
        be.setBatchBodId(bodid);
        be.setBatchStatus("Pending");
        be.setBatchAbort(0);
        be.setBatchBodType(bodtype);
        be.setBatchSize(getBatchSize());
        be.setBatchSequence(getBatchSequence());
        be.setBatchIdentifier(getBatchID());
        be.setBatchKeyData("0");
        be.setBatchSORId("0");
        be.setBatchMessageType("Inbound");
        be.setBatchMessageId(logicalId + ":" + new Date().getTime());
        be.setPriority(4);
        BatchEntryDao.insertOutbound(be,security);
        fx.release();
        return be;
    }

   /**
    * Writes directly through FactBug: six header rows into COR_OUTBOX_HEADERS, then one row into
    * COR_OUTBOX_ENTRY, all sharing one millisecond value as header C_OUTBOX_ID and entry C_ID so
    * the rows line up; headers are inserted before the entry row.
    */
   public void sendEsb(String xml,Nug secStuff){
       messageid = messageid + "1";
       Nug reply = new Nug();
       FactBug fb = FactBug.getFactBugInst(secStuff,reply);
       Squirrel hsq = new Squirrel();
       long time = System.currentTimeMillis();
       hsq.clear();
       hsq.addMap(lCOR_OUTBOX_HEADERS);
       hsq.addAction(lInsert);
       hsq.addResultset(new Nug(time,lC_OUTBOX_ID));
       hsq.addResultset(new Nug("FromLogicalId",lC_HEADER_KEY));
       hsq.addResultset(new Nug("lid://"+mylogid,lC_HEADER_VALUE));
       fb.execIt(hsq.getStatement(),null,null,null,lInsert,null);

       // Each further header reuses the resultset of the first insert: key and value are replaced
       // with aS, crtInsert is called and the statement is executed again.
       hsq.getResultset().getL(lC_HEADER_KEY).aS("ToLogicalId");
       hsq.getResultset().getL(lC_HEADER_VALUE).aS("lid://default");
       hsq.crtInsert();
       fb.execIt(hsq.getStatement(),null,null,null,lInsert,null);

       hsq.getResultset().getL(lC_HEADER_KEY).aS("BODType");
       hsq.getResultset().getL(lC_HEADER_VALUE).aS(getBodType());
       hsq.crtInsert();
       fb.execIt(hsq.getStatement(),null,null,null,lInsert,null);

       hsq.getResultset().getL(lC_HEADER_KEY).aS("BODId");
       hsq.getResultset().getL(lC_HEADER_VALUE).aS(getBodid());
       hsq.crtInsert();
       fb.execIt(hsq.getStatement(),null,null,null,lInsert,null);

       hsq.getResultset().getL(lC_HEADER_KEY).aS("MessageId");
       hsq.getResultset().getL(lC_HEADER_VALUE).aS(setMessageId());
       hsq.crtInsert();
       fb.execIt(hsq.getStatement(),null,null,null,lInsert,null);

       hsq.getResultset().getL(lC_HEADER_KEY).aS("Tenant");
       hsq.getResultset().getL(lC_HEADER_VALUE).aS(getTenant());
       hsq.crtInsert();
       fb.execIt(hsq.getStatement(),null,null,null,lInsert,null);

       // The resultset is cleared before the entry row so no header columns are carried into it;
       // priority 1 and C_WAS_PROCESSED 1 are written as given.
       hsq.clear();
       hsq.addMap(lCOR_OUTBOX_ENTRY);
       hsq.addResultset(new Nug(time,lC_ID));
       hsq.addResultset(new Nug(getTenant(),lC_TENANT_ID));
       hsq.addResultset(new Nug(xml,lC_XML));
       hsq.addResultset(new Nug(1,lC_MESSAGE_PRIORITY));
       hsq.addResultset(new Nug(1,lC_WAS_PROCESSED));
       fb.execIt(hsq.getStatement(),null,null,null,lInsert,null);
       fb.release();
   }

   public void sendAckEsb(String xml,Nug secStuff, String tosenderid, String bodtype, String ackbodid){
       messageid = messageid + "1";
       Nug reply = new Nug();
       FactBug fb = FactBug.getFactBugInst(secStuff,reply);
       Squirrel hsq = new Squirrel();
       long time = System.currentTimeMillis();
       String bodid = getBodid();

       if(bodid == null && ackbodid != null){
           bodid = ackbodid;
       }

        OutboxEntry entry = new OutboxEntry(xml,getTenant());
        entry.setPriority(1);
        entry.setXml(xml);
        entry.setId(System.currentTimeMillis());
        entry.addHeader("FromLogicalId",logicalId);
        entry.addHeader("ToLogicalId",tosenderid);
        entry.addHeader("BODType",bodtype);
        entry.addHeader("MessageId",setMessageId());
        entry.addHeader("BODId",bodid);
        entry.addHeader("Tenant",getTenant());
        OutboxDAO dao = new OutboxDAO();
        dao.insert(entry,secStuff);
        if(fb != null)
            fb.release();
    }

   /**
    * Same lazy creation as the DataSource form, used by execute before the XID lookups.
    */
   public void setInstances() {
       if(xidentry == null ) {
           xidentry = new XIDEntry();
       }
       if(dao == null) {
           dao = new XIDDao();
       }
}

   /**
    * Same lookup through the security data; here the system id is returned untrimmed, and an empty
    * string when nothing is found.
    */
   protected String getFromXid(String sor, Nug secStuff) {
       String r = "";
       if(dao != null && xidentry != null){
           XIDEntry entry = dao.fetchEntry(sor, secStuff);
           if(entry != null){
               r = entry.getLxSystemId();
           }
       }
       return r;
  }

    private Nug sendMessage(Nug applicationArea,
            Nug dataArea, String verb, String bodname, String actionType, String response, Nug secStuff) {
         return convertMessageToSnapi(applicationArea,dataArea, verb,bodname,actionType,response,secStuff);
    }

    /**
     * Sleeps until at least time milliseconds have passed in total, even when interrupted. Trace
     * for 100: woken by an interrupt after 30, the total becomes 30 and the next sleep is 70; a
     * full 100 ends the loop at once. Interrupts are swallowed, so the thread's interrupt status
     * is lost.
     */
    public void sleep(long time) {
        long startTime = System.currentTimeMillis();
        long totTime = 0;
        long curWaitTime = time;

        while (totTime < time) {
            try {
                Thread.sleep(curWaitTime);
            } catch(InterruptedException ix) {
            }
            long cTime = System.currentTimeMillis();
            long expiredTime = cTime - startTime;
            totTime += expiredTime;
            curWaitTime -= expiredTime;
            startTime = cTime;
        }
     }

    /**
     * Same routing rule as the DataSource form, using the security-data converter that execute
     * depends on.
     */
    private Nug routeMessage(Nug applicationArea,  Nug dataArea, Nug secStuff, SOAPIHandler hdl, Nug msg, String logicalId, String verb, String bodname, String actionType,String response) {
        String fromLogicalId = getFromLogicalId();
        if(fromLogicalId != null) {
            String xmlM = "";
                int x = fromLogicalId.lastIndexOf('/');
                if(x != -1) {
                    fromLogicalId = fromLogicalId.substring(x+1);
                }
            if(msg != null && !fromLogicalId.equalsIgnoreCase(logicalId)) {
                Nug snapiMsg = null;
                snapiMsg = sendMessage(applicationArea, dataArea, verb, bodname,actionType,response,secStuff);
                hdl.getMsgXCtrl().setSecStuff(secStuff);
                hdl.getMsgXCtrl().routeMsg(snapiMsg);
                snapiMsg.delAll();
                snapiMsg = null;
            }
        }

       return hdl.getMsgXCtrl().getRetEnv();
    }


   /**
    * Converter used by execute; it takes the last data area child whose label differs from the
    * verb as the noun.
    */
   protected Nug convertMessageToSnapi(Nug applicationArea, Nug dataArea, String verb,
           String bodName, String actionType,
           String response, Nug secStuff) {
              Nug snapiMsg = null;
           NugCur nc = new NugCur(dataArea);
           Nug verbN = Lug.Really(verb);
           Nug myMsg = null;
           Nug n;
           while((n = nc.getNext()) != null) {
                   if(n.eLabel() != verbN) {
                          myMsg = n;
                   }
           }
           // Acknowledge form builds a new node labelled with the verb instead of cloning, adds
           // the same attributes and children as the other forms, then appends the noun node
           // itself, not a copy.
           if(verb.equalsIgnoreCase("Acknowledge")) {
               snapiMsg = new Nug("",verbN);
               String loc = location.substring(location.indexOf('-') + 1);
               String addedXid  = "false";
               if(!createdXid) {addedXid = "true";}
               if(lxSystemId != null && lxSystemId.indexOf('.') != -1) {
                   lxSystemId = fetchId(lxSystemId);
               }
               int bodidlen = lxSystemId.trim().length();
               snapiMsg.setIA(new Nug("Replace",lname));
               snapiMsg.setIA(new Nug("Inbound",ltype));
               snapiMsg.setIA(new Nug(getFromLogicalId(),lfromFortress));
               snapiMsg.setIA(new Nug(getMessageId(),lmessageID));
               snapiMsg.setIA(new Nug(getBodidVerb(),lbodid));
               snapiMsg.insTail(new Nug(response,lResponse));
               snapiMsg.insTail(new Nug(loc, lLocation));
               snapiMsg.insTail(new Nug(lxSystemId, lBODID));
               snapiMsg.insTail(new Nug(addedXid, lAddedXID));
               snapiMsg.insTail(new Nug(String.valueOf(bodidlen),lBODIDLength));
               snapiMsg.insTail(myMsg);
           }else {
               // Other verbs clone the noun; an IsWebService child found in it becomes an
               // IsWebService attribute set to true.
               snapiMsg = (Nug)myMsg.clone();
                Nug is_ws = snapiMsg.getL(lIsWebService);
                String nounId = getInforNid().trim();
                if(nounId != null) {
                    nounId = nounId.trim();
                }
               String lxid = getFromXid(nounId,secStuff);
               snapiMsg.setIA(new Nug(actionType, lname));
               snapiMsg.setIA(new Nug("Inbound", ltype));
               snapiMsg.setIA(new Nug(getFromLogicalId(), lfromFortress));
               snapiMsg.setIA(new Nug(getMessageId(), lmessageID));
               String s = getBodid();
               if(s != null) {
                   if(s.indexOf('?') != -1) {
                           s = s.substring(0,s.indexOf('?'));
                   }
               }
               snapiMsg.setIA(new Nug(s, lbodid));
               snapiMsg.setIA(new Nug(lxid, llxid));
               snapiMsg.setIA(new Nug(getBodidVerb(),lBODID));
               snapiMsg.setIA(new Nug(nounId, lnounID));
               if(is_ws != null){
                   snapiMsg.setIA(new Nug(true,lIsWebService));
               }
               // Process and Load both append the application area directly under the clone, not
               // under its head.
               if(verb.equalsIgnoreCase("Process") || verb.equalsIgnoreCase("Load")) {
                   snapiMsg.insTail(applicationArea);
               }
           }
           if(getBatchIdentifier() != null) {
               snapiMsg.setIA(new Nug(getBatchIdentifier(),lbatchIdentifier));
           }
           snapiMsg.setIA(new Nug(verb, lverb));
           return snapiMsg;
       }

    /**
     * Like the DataSource form, but a blank noun id falls back to lxSystemId and the tenant is
     * also set.
     */
    protected boolean createXidEntry(XIDEntry xid,Nug dataArea,String bodName){
        String logT = Log.getInst().getLogText(5);
        xid.setId("ID");
        xid.setNoun(bodName);
         lxSystemId = getLxSystemId(dataArea);
        if(lxSystemId == null || lxSystemId.trim().length() <= 0){
            Log.addLog(5,logT,"LxProcessCommand");
            return false;
        }
        xid.setLxSystemId(lxSystemId);
       String nounid = getInforNid();
        if(nounid != null){
            if(nounid.trim().length() == 0){
                nounid = lxSystemId;
            }
            xid.setSorNounId(nounid);
            xid.setAccountingEntity(getAccountingEntityId());
            xid.setLocation(getLocationId());
            xid.setLogicalId(senderLogicalId);
            xid.setTenantId(getTenant());
            return true;
        }
        Log.addLog(5,logT,"LxProcessCommand");
        return false;
    }


 /**
  * Handles one inbound message end to end: secStuff is cloned for all database and routing work,
  * headers supply the message id and receive an xid=false flag when the security data is
  * incomplete, and entry is used only for batching.
  */
 public void execute(Nug entry, Nug msg, Nug secStuff, Nug headers) {

    HashMap errMap = new HashMap();
    NugCur enug = NugCur.getInst();
    Nug nn;
    Nug security = (Nug)secStuff.clone();
    String actionType = null;
    String logical = null;
    long variationId = 1;
    boolean iswebservice = (msg.getL(lIsWebService) != null)?true:false;
     MsgXCtrl locMsgX = new MsgXCtrl();
    // Without LXComponentLID and Database in the security data nothing is processed: headers get
    // xid=false, a log line is written and the method returns.
    if(security == null || security.getL(lLXComponentLID) == null || security.getL(lDatabase) == null){
        headers.insTail(new Nug("false",llxid));
        Log.addLog(0, "LxProcessCommand:bad security");
        return;
    }
    Nug compid = security.getL(lLXComponentLID);
    if(compid != null){
        logical = compid.eS();
    }
    locMsgX.init(null, null, null, null, false,null);
    locMsgX.setSecStuff(security);
    SOAPIHandler hdl = new SOAPIHandler();
    hdl.setMsgXCtrl(locMsgX);
    // bodtype has to contain a dot: SyncItemMaster becomes Sync.ItemMaster, giving verb Sync and
    // bodname ItemMaster.
    setBodType(msg);
    String bodtype = getBodType();
    String verb = bodtype.substring(0, bodtype.indexOf('.'));
    String bodname = bodtype.substring(bodtype.indexOf('.') + 1);
    boolean isSync = ((verb != null && verb.equalsIgnoreCase("sync")) == true) ? true : false;
    boolean hasbodid = true;
    boolean hasInforNid = true;

    // Global settings are built before the default tenant is read from them.
    LXGlobalElements.build(locMsgX);
    setTenant(LXGlobalElements.getElement("LXGlobal.DefaultTenant"));
    FactCrossReference.getInstance(security);

    if(msg != null) {

        Nug applicationArea = setApplicationArea(msg);
        setAppSenderIds(applicationArea);
        setBodid(applicationArea);
        String bodid = getBodid();
        // A missing BODID means no NID marker and variation 1; otherwise variation and marker
        // presence are read from the BODID.
        if(bodid == null || bodid.trim().length() == 0){
            hasbodid = false;
            hasInforNid =false;
            variationId=1;
        }else{
            variationId = getVariationId(getBodid());
            hasInforNid = (getBodid().indexOf(NID) != -1);
        }
        // Each batch piece is stored first; until every piece has arrived processing stops here,
        // and once the last one arrives msg is replaced by the assembled batch message.
        if(getBatchIdentifier() != null) {
           BatchEntry ent = insertBatchData(msg,entry,security);
           if(!BatchEntryDao.allReceived(ent,security)) {
               ent.clearBod();
               ent = null;
               enug.release();
               return;
           }else{
               msg =  BatchEntryDao.buildBatchedMessage(ent,security);
               ent.clearBod();
               ent = null;
           }
        }

        showMessage(msg);
        Nug dataArea = setDataArea(msg);
        Nug actionCriteria = setActionExpression(dataArea,verb);

            actionType = getActionCode(actionCriteria);

            // Resets the tenant to its default and takes accounting entity and location from the
            // verb element; getBodidVerb and the XID entries read them later.
            setDataAreaVariables(dataArea,verb);
                boolean isAck = (bodtype != null && bodtype.startsWith("Acknowledge")) ? true : false;
                // Message id and logical id are set before routing because the converters and
                // setMessageId read them.
                loadMessageId(headers);
                setLogicalId(logical);
                Nug xx = null;
                codePage = (xx = security.getL(lHostCodepage)) != null ? xx.eS() : null;
                nn = null;
                // Non-acknowledge path: record the XID for Sync, route the converted message, then
                // turn the reply into confirms or an Acknowledge document.
                if(!isAck){
                    setInstances();
                    // For Sync without the NID marker, the noun id comes from the first ID leaf
                    // found in the noun by getNounIdentifier.
                    if (isSync == true && createSyncXidEntry(xidentry,bodname,hasInforNid) == true) {
                        if(!hasInforNid){
                            String nounId = getNounIdentifier(dataArea,bodname);
                            if(nounId != null){
                                xidentry.setSorNounId(nounId);
                            }
                        }
                    }
                    // An existing XID entry is checked against the variation from the BODID; an
                    // unknown one is inserted.
                    if(isSync){
                        xidentry.setVariationId(variationId);
                        processMe = dao.inXid(xidentry, security);
                        if(processMe) {
                            dao.checkVariation(xidentry,security);
                        }else {
                            dao.insert(xidentry,security);
                        }
                    }
                    nn = routeMessage(applicationArea,dataArea,security,hdl,msg,logical,verb,bodname,actionType,null);

                    // Unwraps one level of Envelope nesting in the reply.
                    if(nn.eLabel() == lEnvelope && nn.getL(lEnvelope) != null){
                        nn = nn.getL(lEnvelope);
                    }
                    if(nn != null) {
                        Nug resC = null;
                        Nug xn = null;
                        Nug chgStat = null;
                        Nug actCode=new Nug(ACCEPTED,lactionCode);
                        Nug resE=new Nug(ACCEPTED,lResponseExpression);
                        // xn is the first entry of an Envelope without MessageDetails, otherwise
                        // the reply itself; its label decides whether the reply is an acknowledge
                        // that has to be sent back.
                        if(nn.eLabel() == lEnvelope && nn.getL(lMessageDetails) == null){
                            xn = nn.getHead();
                        }else{
                            xn = nn;
                        }
                        if(xn != null){
                            isAck = (xn.eSLabel().startsWith("Acknowledge") ? true : false);
                        }
                        Nug nxt = null;
                        Nug nameS = null;
                        Nug msgD=null;
                        errMap.clear();
                        boolean haserror=false;
                        String ackbodid = null;
                        String newbodid = null;
                        // For an acknowledge reply the action code and response expression start
                        // from the reply's ResponseExpression, and the outgoing BODID is built
                        // from the BODID under the reply's DataArea.
                        if(isAck){
                            Nug ackN =xn.getL(lDataArea).getHead().getL(lAcknowledge);
                            if(ackN!=null && ackN.getL(lResponseCriteria)!=null && ackN.getL(lResponseCriteria).getL(lResponseExpression)!=null){

                                actCode.aS(ackN.getL(lResponseCriteria).getL(lResponseExpression).eS());
                                resE.aS(ackN.getL(lResponseCriteria).getL(lResponseExpression).eS());
                            }
                            resC=new Nug("",lResponseCriteria);
                            if(xn.getL(lNamespaceDefinition)!=null){
                                nameS=xn.getL(lNamespaceDefinition);
                            }
                            if(xn.getL(lMessageDetails)!=null){
                                msgD=xn.getL(lMessageDetails);
                            }
                            if(xn.getL(lDataArea).getHead().getL(LxProcessCommand.lBODID) != null) {
                                newbodid = xn.getL(lDataArea).getHead().getL(LxProcessCommand.lBODID).eS();
                            }
                                ackbodid = makeAckBodId(newbodid,bodname);
                        }
                        NugCur ncc = NugCur.getInst(xn);
                        Nug confirm=null;
                        // Collects errors from every MessageDetails child, skipping
                        // ExitProcessInstruction entries, adds one ChangeStatus per entry to the
                        // response criteria when building an acknowledge, removes Acknowledge
                        // under the reply DataArea, and remembers any ConfirmBOD.
                        while((nxt = ncc.getNext()) != null) {   //look through the messages and remove nugs
                            if(nxt.eLabel() == lMessageDetails ||nxt.eSLabel().equalsIgnoreCase("messageDetails")){
                            	enug.setColl(nxt);
                                Nug x = null;
                                int i = 1;
                                while((x = enug.getNext()) != null){
                                    if(resC!=null){
                                        chgStat=new Nug("",lChangeStatus);
                                    }
                                    if(x.eLabel()!=lExitProcessInstruction){  // takes out exitprocessinstruction
                                        setError(x,errMap,i++,chgStat);
                                    }
                                    if(resC!=null){
                                            resC.insTail(chgStat);
                                    }                               }
                            }else if(nxt.eLabel() == lDataArea){
                                if(nxt.getHead().getL(lAcknowledge) != null){
                                    nxt.getHead().delL(lAcknowledge);
                                }
                            }
                            else if(nxt.eLabel()==lConfirmBOD){
                                confirm=nxt;
                            }
                        }
                        ncc.release();
                        // Errors trigger a Rejected confirm unless the request came as a web
                        // service; a returned ConfirmBOD is used when present, otherwise one is
                        // built from the headers.
                        if(errMap != null && !errMap.isEmpty() && !iswebservice) {
                            actCode.aS(REJECTED);
                            resE.aS("ERROR");
                            setLogicalId(logicalId);
                            FormatXML fm = FormatXML.getInst();
                            String om = fm.toEntireXString(msg,true);
                            if(confirm != null){
                                createConfirmBOD(confirm, errMap, om, bodtype, security);
                                confirm.delAll();
                                confirm=null;
                            }else{
                                    createConfirmBOD(headers,errMap,logicalId,security,om,bodtype,ackbodid);
                            }
                            fm.release();
                            Log.addLog(10, "", msg, nn, "LxProcessCommand");
                        }
                        // Builds the acknowledge from the incoming Process element, relabelled
                        // Acknowledge and without its ActionCriteria, with the original
                        // application area and the response criteria appended.
                        if(isAck){
                            xn.delL(lMessageDetails);
                            if(resC != null){
                                resE.setIA(actCode);
                               resC.insHead(resE);
                            }
                            Nug lProcess = Lug.really("Process");
                            Nug lBODID = Lug.Really("BODID");
                            Nug process = dataArea.getL(lProcess);
                            process.aLabel(lAcknowledge);
                            process.delL(lActionCriteria);
                            newbodid = "";
                            if(xn.getL(lDataArea).getHead().getL(lBODID) != null) {
                                newbodid = xn.getL(lDataArea).getHead().getL(lBODID).eS();
                                xn.getL(lDataArea).getHead().delL(lBODID);
                            }
                                xn.delL(Lug.really(bodname));
                                Nug origApp = (Nug)applicationArea.clone();
                                origApp.aLabel(lOriginalApplicationArea);
                                Nug apa = applicationArea;
                                // The sender becomes this system (logicalId and component ERP),
                                // and languageID under ConfirmationCode is removed.
                                apa.getL(lSender).getL(lLogicalID).aS(logicalId);
                                apa.getL(lSender).getL(lComponentID).aS("ERP");
                               if(apa.getL(lSender).getL(lConfirmationCode)!=null){
                                   Nug confirmInfo=apa.getL(lSender).getL(lConfirmationCode).getInstaTellMe();
                                   if(confirmInfo!=null && confirmInfo.getL(llanguageID)!=null){
                                       confirmInfo.delL(llanguageID);
                                   }
                               }
                               if(ackbodid == null){
                                    ackbodid = makeAckBodId(newbodid,bodname);
                               }
                               if((apa.getL(lBODID) != null) && ackbodid != null) {
                           			   apa.getL(lBODID).aS(ackbodid);
                               }else if(ackbodid != null) {
                           			   apa.insTail(new Nug(ackbodid,lBODID));
                               }
                                   // The BODID set above is replaced with the same layout
                                   // makeAckBodId produces: NID prefix, tenant, entity, location
                                   // and newbodid joined by colons, then
                                   // ?bodname&verb=Acknowledge; a BODID element has to exist by
                                   // now.
                                   StringBuffer b = new StringBuffer();
                                   b.append("infor-nid:");
                                  if(getTenant() != null && getTenant().trim().length() >0){
                                      b.append(getTenant());
                                 }
                                   b.append(':');
                                if(getAccountingEntityId()!=null && getAccountingEntityId().trim().length() > 0){
                                    b.append(getAccountingEntityId());
                                }
                                   b.append(':');
                           if(getLocationId() != null && getLocationId().trim().length() > 0){
                                b.append(getLocationId());
                               }
                            b.append(':');
                           b.append(newbodid);
                           b.append("?" + bodname + "&verb=Acknowledge");

                           apa.getL(lBODID).aS(b.toString());
                            // now place it in the xml
                            xn.insHead(apa);
                            process.insTail(origApp);
                            process.insTail(resC);
                            xn.getL(lDataArea).insHead(process);
                            xn.delL(lNamespaceDefinition);
                            if(nameS != null) {
                                xn = setNameSpace(nameS, xn);
                            }
                            FormatXML fx = FormatXML.getInst();
                         	String xml = fx.toEntireXString(xn,true);
                         	// The type sent is Acknowledge plus the noun, so Sync.ItemMaster
                         	// becomes Acknowledge.ItemMaster, addressed to the original sender.
                         	int k = bodtype.indexOf('.');
                         	bodtype = "Acknowledge." + bodtype.substring(k+1);
                         	sendAckEsb(xml,security,fromLogicalId,bodtype,ackbodid);
                         	fx.release();
                         	// xn is set to null so the clean-up below does not process it again.
                         	xn = null;
                        }
                        if(msgD!=null){
                        msgD=null;
                        }
                        deleteMessageDetails(nn);
                        if(xn != null) {
                            // With null headers the last entry of the reply's DataArea is kept for
                            // getWebServiceReturn before the reply is cleared.
                            if(xn.getL(lDataArea) != null && headers == null) {
                                this.setWebServiceReturn(xn.getL(lDataArea).getTail());
                            }
                            xn.delAll();
                            xn = null;
                        }
                        if(nn != null) {
                            nn.delAll();
                            nn = null;
                        }
                        errMap.clear();
                        errMap = null;
                    }
                }else {
            // Acknowledge path: unless the sender logical id starts with the fixed prefix checked
            // here, the inbound acknowledge updates or creates the XID entry with its response
            // code and is then routed.
            String response = setRepsonseExpression(dataArea,verb);
            if(!getSenderLogicalId().startsWith("infor.mdm")){
            if(isAck) {
               setInstances();
               boolean success = true;
               if(response != null) {
                   createXidEntry(xidentry,dataArea,bodname);
                   xidentry.setResponse(response);
                   // processExists decides between updating the source id and inserting a new
                   // entry; routing happens only when that step succeeds.
                   success = dao.processExists(xidentry,security);
                   if(success) {
                       dao.updateSor(xidentry,security);
                   }else {
                       success = dao.insert(xidentry,security);
                   }
               }
               if(success){
                   // If lxSystemId is still unknown it is taken from the stored XID entry before
                   // routing.
                   if(lxSystemId == null) {
                       lxSystemId = getLxSystemId(dataArea);
                       createXidEntry(xidentry, dataArea, bodname);
                       xidentry = dao.fetchLxId(xidentry, security);
                       lxSystemId = xidentry.getLxSystemId();
                   }
                   nn = routeMessage(applicationArea,dataArea,security,hdl,msg,logical,verb,bodname,actionType,response);
                   // dao and xidentry are dropped so the next message creates fresh ones through
                   // setInstances.
                   dao = null;
                   xidentry = null;
               }
               }
            }
                }
        }
        hdl = null;
        // msg is cleared at the end of the normal path; the early returns for bad security and
        // incomplete batches leave it intact.
        msg.delAll();
        msg = null;
        enug.release();
 }

    public void setWebServiceReturn(Nug ret){
        ws_ret = ret;
    }

    public Nug getWebServiceReturn() {
        return ws_ret;
    }
    /**
     * Returns 1 unless the BODID carries the NID marker and exactly five colons; the variation is
     * the text between the last colon and the last '?', so NID:T:AE:LOC:123:7?Noun gives 7 and
     * NID:T:AE:LOC:123?Noun gives 1. BigDecimal accepts a decimal and longValue drops the
     * fraction, while non-numeric text throws NumberFormatException.
     */
    public long getVariationId(String bodid){
	String variationid = null;
	int k = bodid.indexOf(NID);
	if(k == -1){  //no infor-nid, so no variation associated
		return 1;
	}
	int cnt = countColons(bodid);
	if(bodid != null && cnt == MAX_COLONS){
		k = bodid.lastIndexOf(":");
		int j = bodid.lastIndexOf("?");
		Log.addLog(5,bodid,"getVariationid");
		if(k != -1 && j != -1 && k < j){
			 variationid = bodid.substring(k+1, j);
			 if(variationid != null && variationid.length() > 0){
				 BigDecimal bd = new BigDecimal(variationid);
				if(bd != null){
					return bd.longValue();
				}
			 }
		}
	}
	return 1;
}

    public int countColons(String bodid) {
            int cnt =0;
            for(int i = 0; i < bodid.length(); i++){
                    if(bodid.charAt(i) == ':'){
                            cnt++;
                    }
            }
            return cnt;
    }

/**
 * Walks the noun element named bodname: a child that has children of its own becomes the cursor's
 * collection through setColl, leaving its remaining siblings unvisited, and the first leaf
 * labelled ID met on the way is returned, or null when none is reached.
 */
public String getNounIdentifier(Nug dataArea, String bodname){
	Nug lBodName = Lug.Really(bodname);
	NugCur nc = NugCur.getInst(dataArea.getL(lBodName));
	Nug nxt = null;
	String nounid = null;
	boolean found = false;
	while((!found) && ((nxt=nc.getNext()) != null)){
		if((nxt).getHead() != null){
			nc.setColl(nxt);
		}else if(nxt.eLabel() == lID){
			nounid = nxt.eS();
			found = true;
		}
	}
	nc.release();
	return nounid;
}

     /**
      * Joins the NID prefix, tenant, accounting entity, location and newbodid with colons, leaving
      * blank parts empty, then adds ?bodname&verb=Acknowledge; tenant T, blank entity, location L,
      * newbodid 99 and bodname Item give the prefix followed by T::L:99?Item&verb=Acknowledge.
      */
     public String makeAckBodId(String newbodid,String bodname){
         StringBuffer b = new StringBuffer();
        b.append("infor-nid:");
                   if(getTenant() != null && getTenant().trim().length() >0){
                       b.append(getTenant());
                  }
                b.append(":");
                if(getAccountingEntityId()!=null && getAccountingEntityId().trim().length() > 0){
                    b.append(getAccountingEntityId());
                }
                b.append(":");
                if(getLocationId() != null && getLocationId().trim().length() > 0){
                    b.append(getLocationId());
                }
                b.append(":");
           b.append(newbodid);
           b.append("?" + bodname + "&verb=Acknowledge");

         return b.toString();
    }

    /**
     * Copies releaseID, and bodVersionID as versionID, onto the message, then turns each namespace
     * entry into an attribute: a default one with a url becomes xmlns, a schemaLocation one
     * becomes prefix:schemaLocation, and any other becomes xmlns:prefix, so prefix ns1 with url U
     * gives xmlns:ns1=U; nsd needs both version attributes.
     */
    protected Nug setNameSpace(Nug nsd, Nug lxmsg) {
        Nug lreleaseID = Lug.Really("releaseID");
        Nug lbodVersionID = Lug.Really("bodVersionID");
        Nug lversionID = Lug.Really("versionID");
        Nug ldefaultNamespace = Lug.Really("defaultNamespace");
        Nug lschemaLocation = Lug.Really("schemaLocation");
        Nug lprefix = Lug.Really("prefix");
        Nug lxmlns = Lug.Really("xmlns");
        Nug lurl = Lug.Really("url");
        Nug bod = lxmsg;
        bod.setIA(new Nug(nsd.getIA(lreleaseID).eS(), lreleaseID));
        bod.setIA(new Nug(nsd.getIA(lbodVersionID).eS(), lversionID));
        NugCur nc = NugCur.getInst(nsd);
        Nug nxt = null;
        Nug isdef = null;
        Nug nspV = null;
        Nug isScheLoc = null;
        Nug url = null;
        Nug pre = null;
        while ((nxt = nc.getNext())!= null) {
            isdef = nxt.getIA(ldefaultNamespace);
            isScheLoc = nxt.getIA(lschemaLocation);
            pre = nxt.getIA(lprefix);
            url = nxt.getIA(lurl);
            if (isdef != null && isdef.eBoo() && url != null) {
                bod.setIA(new Nug(url.eS(), lxmlns));
            } else if (isScheLoc != null && url != null && isScheLoc.eBoo()) {
                Nug nsLoc = new Nug(url.eS(), Lug.Really(pre.eS() + ":" + "schemaLocation"));
                bod.setIA(nsLoc);
            } else {
                Nug nsPrefix = new Nug(url.eS(), Lug.Really("xmlns:" + pre.eS()));
                bod.setIA(nsPrefix);
            }
        }
        nc.release();
        return bod;
    }

    private void showMessage(Nug msg) {
       Log.addLog(202,msg,"LxProcessCommand:Start");

    }

    /**
     * Table and column labels for the direct FactBug inserts in sendEsb(String, Nug).
     */
    protected static final Nug lCOR_OUTBOX_ENTRY=Lug.really("COR_OUTBOX_ENTRY");
    protected static final Nug lCOR_INBOX_ENTRY=Lug.really("COR_INBOX_ENTRY");
    protected static final Nug lCOR_INBOX_HEADERS = Lug.really("COR_INBOX_HEADERS");
    protected static final Nug lCOR_OUTBOX_HEADERS = Lug.really("COR_OUTBOX_HEADERS");
    protected static final Nug lC_TENANT_ID=Lug.really("C_TENNANT_ID");
    protected static final Nug lC_XML=Lug.really("C_XML");
    protected static final Nug lC_MESSAGE_PRIORITY=Lug.really("C_MESSAGE_PRIORITY");
    protected static final Nug lC_CREATED_DATE_TIME=Lug.really("C_CREATED_DATE_TIME");
    protected static final Nug lC_WAS_PROCESSED=Lug.really("C_WAS_PROCESSED");
    protected static final Nug lC_ID=Lug.really("C_ID");
    protected static final Nug lC_INBOX_ID=Lug.really("C_INBOX_ID");
    protected static final Nug lC_HEADER_KEY=Lug.really("C_HEADER_KEY");
    protected static final Nug lC_HEADER_VALUE=Lug.really("C_HEADER_VALUE");
    protected static final Nug lInsert=Lug.really("Insert");
    protected static final Nug lC_OUTBOX_ID=Lug.really("C_OUTBOX_ID");


    /**
     * Each header entry carries C_HEADER_KEY and C_HEADER_VALUE; the last entry whose key is
     * messageid, ignoring case, sets messageid, and without one the earlier value stays.
     */
    public void loadMessageId(Nug headers){
        NugCur nc = NugCur.getInst(headers);
        Nug nxt;
        while((nxt = nc.getNext()) != null){
            Nug msgid = nxt.getL(lCHEADERKEY);
            if(msgid != null && msgid.eS().equalsIgnoreCase("messageid")){
                Nug val = nxt.getL(lCHEADERVALUE);
                if(val != null){
                    setMessageId(val.eS());
                }
            }
        }
        nc.release();
    }

/**
 * Routes an already built message with its own cloned security and handler, stamping the entry's
 * C_ID on the last Envelope entry or on msg itself. A routing exception becomes a MessageDetails
 * holding an Error whose text is routing error followed directly by the exception message;
 * ThreadPool is then loaded into the fact map and the handler cleared.
 */
private Nug routeMessage(Nug secStuff, Nug msg,Nug entry) {
    Nug exErr = null;
    Nug md = null;
    Nug returnme = null;
    Nug sec = (Nug)secStuff.clone();
     MsgXCtrl cMsgXCtrl = new MsgXCtrl();
     cMsgXCtrl.init(null, null, null, null, false,null);
     cMsgXCtrl.setSecStuff(sec);
     SOAPIHandler hdl = new SOAPIHandler();
     hdl.setMsgXCtrl(cMsgXCtrl);
     Nug lst = msg.getTail();
     if(msg.eLabel() == lEnvelope && lst != null){
         lst.setIA(new Nug(entry.getL(lCID).eS(),lCID));
     }else{
         msg.setIA(new Nug(entry.getL(lCID).eS(),lCID));
     }

    try {
       hdl.getMsgXCtrl().routeMsg(msg);
       returnme = hdl.getMsgXCtrl().getRetEnv();
    }catch(Exception e) {
       md = new Nug("", lMessageDetails);
       exErr = new Nug("routing error" + e.getMessage(),lError);
       md.insHead(exErr);
       if(returnme == null)  {
           returnme = md;
       }else {
           returnme.insHead(exErr);
       }
     }
    Nug mn = Lug.Really("ThreadPool");
    hdl.getMsgXCtrl().getFactMap().factLoadMap(mn);
    hdl.clear();
    hdl = null;
    return returnme;
}

    /**
     * Same routing rule as the other forms, converting through the FactBug variant of
     * convertMessageToSnapi.
     */
    private Nug routeMessage(Nug applicationArea, Nug dataArea,Nug secStuff, SOAPIHandler hdl, Nug msg,String logicalId, String verb, String bodname,String actionType,String response, FactBug bug) {
        String fromLogicalId = getFromLogicalId();
        if(fromLogicalId != null) {
            String xmlM = "";
                int x = fromLogicalId.lastIndexOf('/');
                if(x != -1) {
                    fromLogicalId = fromLogicalId.substring(x+1);
                }
            if(msg != null && !fromLogicalId.equalsIgnoreCase(logicalId)) {
                Nug snapiMsg = null;
                snapiMsg = sendMessage(applicationArea, dataArea, verb, bodname,actionType,response,bug);
                hdl.getMsgXCtrl().setSecStuff(secStuff);
                hdl.getMsgXCtrl().routeMsg(snapiMsg);
                snapiMsg.delAll();
                snapiMsg = null;
            }
        }

       return hdl.getMsgXCtrl().getRetEnv();
    }

    private Nug sendMessage(Nug applicationArea,
            Nug dataArea, String verb, String bodname, String actionType, String response, FactBug bug) {
         return convertMessageToSnapi(dataArea, verb,bodname,actionType,response,bug);
    }

    /**
     * FactBug variant: type is written as lowercase inbound, and no application area is appended
     * for any verb.
     */
    protected Nug convertMessageToSnapi(Nug dataArea, String verb,String bodName,String actionType,String response,FactBug bug) {
               Nug snapiMsg = null;
            NugCur nc = new NugCur(dataArea);
            Nug verbN = Lug.Really(verb);
            Nug myMsg = null;
            Nug n;
            while((n = nc.getNext()) != null) {
                    if(n.eLabel() != verbN) {
                           myMsg = n;
                    }
            }
            snapiMsg = (Nug)myMsg.clone();
            if(verb.equalsIgnoreCase("Acknowledge")) {
                String loc = location.substring(location.indexOf('-') + 1);
                String addedXid  = "false";
                if(!createdXid) {
                    addedXid = "true";
                }
                if(lxSystemId != null){
                    if(lxSystemId.indexOf('.') != -1){
                        lxSystemId = fetchId(lxSystemId);
                     }
                }
                int bodidlen = lxSystemId.trim().length();
                snapiMsg.setIA(new Nug("Replace",lname));
                snapiMsg.setIA(new Nug("Inbound",ltype));
                snapiMsg.setIA(new Nug(getFromLogicalId(),lfromFortress));
                snapiMsg.setIA(new Nug(getMessageId(),lmessageID));
                snapiMsg.setIA(new Nug(getBodidVerb(),lbodid));
                snapiMsg.insTail(new Nug(response,lResponse));
                snapiMsg.insTail(new Nug(loc, lLocation));
                snapiMsg.insTail(new Nug(lxSystemId, lBODID));
                snapiMsg.insTail(new Nug(addedXid, lAddedXID));
                snapiMsg.insTail(new Nug(String.valueOf(bodidlen),lBODIDLength));
            }else {
               String nounId = getInforNid();
                    if(nounId != null) {
                        nounId = nounId.trim();
                    }
                String lxid = getFromXid(nounId,bug);
                snapiMsg.setIA(new Nug(actionType, lname));
                snapiMsg.setIA(new Nug("inbound", ltype));
                snapiMsg.setIA(new Nug(getFromLogicalId(), lfromFortress));
                snapiMsg.setIA(new Nug(getMessageId(), lmessageID));
                String s = getBodid();
                if(s != null && s.indexOf('?') != -1) {
                        s = s.substring(0,s.indexOf('?'));
                }
                snapiMsg.setIA(new Nug(s, lbodid));
                snapiMsg.setIA(new Nug(lxid, llxid));
                snapiMsg.setIA(new Nug(getBodidVerb(),lBODID));
                snapiMsg.setIA(new Nug(nounId, lnounID));
            }
            if(getBatchIdentifier() != null) {
                snapiMsg.setIA(new Nug(getBatchIdentifier(),lbatchIdentifier));
            }
            snapiMsg.setIA(new Nug(verb, lverb));
            return snapiMsg;
        }


    /**
     * Empty string when dao or xidentry is missing or no entry matches; otherwise the stored
     * system id, trimmed.
     */
    protected String getFromXid(String sor, FactBug bug){
        if(dao != null && xidentry != null){
                XIDEntry entry = dao.fetchEntry(sor, bug);
                if(entry == null){
                    return "";
                }else{
                    return entry.getLxSystemId().trim();
                }
        }else{
            return "";
        }
    }

}
