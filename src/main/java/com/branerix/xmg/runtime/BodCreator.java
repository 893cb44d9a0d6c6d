/*
 * Builds BOD message trees out of Nug nodes. Each tree has a root named from the verb and noun
 * that carries namespace attributes, an ApplicationArea with the sender and a BODID, and a
 * DataArea holding the verb with a default ActionCriteria followed by the noun. Instances come
 * from a pool through getInst and go back through release. The fields set by init, the constructor
 * and the setters (verb, action type, logical id, keys, namespace definition, date-time,
 * variation) are read later by the build methods, so they must be set before any build call.
 * buildSenderReferenceID assembles the BODID either in a colon-separated form with a fixed prefix
 * or in an eoid URL form, and setVariation then inserts the variation id before the query part.
 * Further helpers parse existing BODIDs back into tenant, key and batch parts.
 */
package com.branerix.xmg.runtime;

import com.branerix.xmg.inoutbox.BatchEntry;
import com.branerix.xmg.nug.InstFact;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

import java.util.StringTokenizer;

/**
 * Creates a BOD: the root element with its namespace definitions, the application area with the BODID,
 * and the data area holding the verb with its action criteria and the noun.
 * When keys are given, the key part of the BODID and the noun structure are built from them.
 */


public class BodCreator
{
	/**
	 * Several methods compare node labels with == against these constants, so they depend on
	 * Lug.Really yielding the identical label object for equal text.
	 */
	public static final Nug lxmlns_udt = Lug.Really("xmlns:udt");
	public static final Nug lxmlns = Lug.Really("xmlns");
	public static final Nug	xmlns_in4 = Lug.Really("xmlns:in4");
	public static final Nug	xmlns_xsd = Lug.Really("xmlns:xsd");
	public static final Nug xmlns_xsi = Lug.Really("xmlns:xsi");
	public static final Nug	xsi_schemaLocation = Lug.Really("xsi:schemaLocation");
	public static final Nug lversionid = Lug.Really("versionID");
	public static final Nug lreleaseID = Lug.Really("releaseID");
	public static final Nug ldocumentRootPrefix = Lug.Really("documentRootPrefix");
	public static final Nug lprefix = Lug.Really("prefix");
	public static final Nug ldefaultNamespace = Lug.Really("defaultNamespace");
	public static final Nug lurl = Lug.Really("url");
	public static final Nug lschemaLocation = Lug.Really("schemaLocation");
	public static final Nug lNormalAttribute = Lug.Really("NormalAttribute");
	public static Nug lAttribute = Lug.Really("Attribute");
	public static Nug lCondition = Lug.Really("Condition");
	public static Nug lverb = Lug.Really("verb");
	public static Nug lbodVersionID = Lug.Really("bodVersionID");
	/**
	 * Passed to GlobalVariation.updateXID in the xid branch of updateVariation; set by setSecurity
	 * and reset only by release.
	 */
	private Nug security = null;
    public static final Nug lSender = Lug.Really( "Sender" );
    public static final Nug lLogicalID = Lug.Really( "LogicalID" );
    public static final Nug lComponentID = Lug.Really( "ComponentID" );
    public static final Nug lCreationDateTime = Lug.Really( "CreationDateTime" );
    public static final Nug lPathDefinition = Lug.Really("PathDefinition");
    public static final Nug lBODID = Lug.Really( "BODID" );
    /**
     * The prefixed DataArea label is used by buildMessage(Nug), and by the three-argument
     * buildMessage when a document root prefix is present; every other builder uses lNpDataArea.
     */
    public static final Nug lDataArea = Lug.Really( "in4:DataArea" );
    public static final Nug lNpDataArea = Lug.Really( "DataArea" );
    public static final Nug lActionExpression = Lug.Really( "ActionExpression" );
    public static final Nug lActionCode = Lug.Really( "actionCode" );
    public static final Nug lApplicationArea = Lug.Really( "ApplicationArea" );
    public static final Nug lConfirmationCode = Lug.Really( "ConfirmationCode" );
    public static final Nug llanguageID = Lug.Really( "languageID" );
    public static final Nug lUserArea = Lug.Really("UserArea");
    public static final Nug lActionCriteria = Lug.Really("ActionCriteria");
    public static final Nug lChangeStatus = Lug.Really("ChangeStatus");
    public static final Nug lname = Lug.Really("name");
    public static final Nug lvalue = Lug.Really("value");
    public static final Nug lEffectiveDateTime = Lug.Really("EffectiveDateTime");
    public static final Nug lReasonCode = Lug.Really("ReasonCode");
    public static final Nug lReason = Lug.Really("Reason");
    public static final Nug lStateChange = Lug.Really("StateChange");
    public static final Nug lFromStateCode = Lug.Really("FromStateCode");
    public static final Nug lToStateCode = Lug.Really("ToStateCode");
    public static final Nug lChangeDateTime = Lug.Really("ChangeDateTime");
    public static final Nug lNote = Lug.Really("Note");
    public static final Nug lTenantID = Lug.Really("TenantID");
    public static final Nug lAccountingEntityID = Lug.Really("AccountingEntityID");
    public static final Nug lLocationID = Lug.Really("LocationID");
    public final static Nug lvariationID = Lug.Really("variationID");
    public static final Nug llid = Lug.Really("lid");
    public static final Nug	lProcess = Lug.Really("Process");
    /**
     * Separator between the query parts of a BODID, for example between the noun and verb=.
     */
    public final static char amp = '&';
    
	
    /**
     * Per-message state shared between the build steps; each build call overwrites name,
     * actionType and similar fields, so one instance must not build two messages at the same time.
     */
    String bodVerb = null;
    String actionType = null;
    String logicalId = null;
    String senderRefId = null;
    String orgStruct = null;
    String name = null;
    String tenant = null;;
    /**
     * Slash-separated key text, set by init or buildSenderReference and read by
     * buildSenderReferenceID through parseBlanks, which needs it non-null.
     */
    StringBuffer keyS = null;
    /**
     * Set only when buildSenderReferenceID takes the prefixed colon form; getBODId returns it.
     */
    String mybodid = null;
    String utcdatetime = null;
	/**
	 * Key column nodes; when non-null, builders derive keyS from the message and rebuild the noun
	 * with buildStruct.
	 */
	Nug keys = null;
	Nug nspDef = null;
	Nug verbNug = null;
	Nug newMsg = null;
	Nug aa = null;
	/**
	 * Variation id written into the BODID by setVariation; set by updateVariation or
	 * setVariationId.
	 */
	Nug varID = null;
	String version = null;
	/**
	 * Pool behind getInst and release.
	 */
	private static InstFact instFact = new InstFact("com.branerix.xmg.runtime.BodCreator");
	
	public static InstFact getInstFact()
	{
		return (instFact);
	}
	
	/**
	 * Constructor
	 * 
	 * @param bodVerb -   Verb portion of the ABOD
	 * @param actionCode - (Add|Change|Replace)
	 * @param logicalId - logical id of the sender
	 * @param keys
	 * @param organizationNode
	 * 
	 * 
	 */
	public BodCreator( Nug bodVerb, Nug actionCode, Nug logicalId, Nug keys, Nug organizationNode )
	{
		// bodVerb, actionCode and logicalId are dereferenced, so none of them may be null.
		super();
		this.bodVerb = bodVerb.eS();
		actionType = actionCode.eS();
		mybodid = null;
		// Normalises the action code case-insensitively: "REPLACE" becomes "Replace", while any
		// value other than Change or Replace, for example "delete", becomes "Add"; a null code
		// stays null.
		if (actionType != null)
			if (actionType.equalsIgnoreCase("Change"))
				actionType = "Change";
			else if (actionType.equalsIgnoreCase("Replace"))
				actionType = "Replace";
			else
				actionType = "Add";
		this.logicalId = logicalId.eS();
		if (organizationNode != null)
			orgStruct = organizationNode.eS();
		else
			orgStruct = "NOROUTING";
		this.keys = keys;
	}
	
	public static BodCreator getInst()
	{
		// Hands out a pooled instance, which must be set up with init before building.
		return ((BodCreator) instFact.getInst());
	}
	
    public void clear()
    {
		// Unlike release, this leaves the instance out of the pool, so it can be reused after a
		// new init.
		bodVerb = null;
		actionType = null;
		logicalId = null;
		senderRefId = null;
		orgStruct = null;
		name = null;
		keyS = null;
		mybodid = null;
		keys = null;
		nspDef = null;
		verbNug = null;
		newMsg = null;
		version = null;
    }
    
    /**
     * After release the instance belongs to the pool and must not be used. Neither clear nor
     * release resets tenant, utcdatetime or aa, so these carry over to the next user; clear
     * also keeps varID and security.
     */
    public void release()
    {
		bodVerb = null;
		actionType = null;
		logicalId = null;
		senderRefId = null;
		orgStruct = null;
		name = null;
		keyS = null;
		mybodid = null;
		keys = null;
		nspDef = null;
		verbNug = null;
		newMsg = null;
		version = null;
		varID = null;
		security = null;
		// Runs after all resets, so the pooled instance holds no per-message references.
		instFact.addObjList(this);
    }
  
	
	public BodCreator()
	{
		
	}
	
	public void init(Nug bodVerb, Nug actionCode, Nug logicalId, String keys, Nug organizationNode, Nug nspdef,String datetime)
	{
		// The keys arrive here as text and go straight into keyS; the keys node field is
		// untouched, so builders skip buildSenderReference and buildStruct unless it was set
		// elsewhere.
		this.bodVerb = bodVerb.eS();
		actionType = actionCode.eS();
		keyS = new StringBuffer();
		// StringBuffer.append with a null String appends the text "null", so a null keys argument
		// becomes the key "null".
		keyS.append(keys);
		nspDef = nspdef;
		mybodid = null;
		utcdatetime = datetime;
		// Same normalisation as the constructor: Change and Replace keep their canonical spelling,
		// anything else becomes Add.
		if (actionType != null)
			if (actionType.equalsIgnoreCase("Change"))
				actionType = "Change";
			else if (actionType.equalsIgnoreCase("Replace"))
				actionType = "Replace";
			else
				actionType = "Add";
		this.logicalId = logicalId.eS();
		if (organizationNode != null)
			orgStruct = organizationNode.eS();
		else
			orgStruct = "default";
		
	}
	
	public  String getTenantIdFromBodid(String bodid)
	{
		// Returns the segment after the fixed prefix, or the text before the first colon;
		// "T1:AE:L:K?Item" gives "T1", and ":T1:..." gives an empty string. A BODID without a
		// colon makes substring throw StringIndexOutOfBoundsException.
		int k = bodid.indexOf(":");
		if (bodid.startsWith("infor-nid"))
		{
			String s = bodid.substring(k+1);
			k = s.indexOf(":");
			return(s.substring(0,k));
		}
	
		return(bodid.substring(0,k));
	}
	/**
	 * 
	 * Make a BOD including the Verb and Noun from the passed in bodid
	 * @param nsp
	 * @param bodid
	 * @param verb
	 * @param msg
	 * @param lid
	 * @return new root of the BOD
	 */
	
	public  Nug makeMsg(Nug nsp,String bodid, Nug verb, Nug msg,String lid)
	{
		// Requires verb to carry the actionCode and name attributes; both are dereferenced.
		name = msg.eSLabel();
		actionType = verb.getIA(lActionCode).eS();
		Nug newMsg = null;
		nspDef = nsp;
		// The new verb node is labelled with verb's name attribute and holds the tenant,
		// accounting entity and location parsed from bodid.
		Nug verbN = buildVerbFromBodid(verb,bodid);	
		bodVerb = verb.getIA(lname).eS();
		// The root label joins the verb label and the noun label, for example "Sync" and
		// "ItemMaster" give "SyncItemMaster".
		newMsg = new Nug("", Lug.Really(verbN.eSLabel()+name));
		newMsg = defineNamespace(newMsg);	
		
		// This local aa shadows the field, so getApplicationArea does not return the area built
		// here.
		Nug aa = makeDefaultAA();
		// Adds a leading colon to a BODID without the prefix so that it keeps the colon-led shape.
		if (bodid.startsWith("infor-nid") == false && bodid.startsWith(":") == false)
			bodid = ":"+bodid;
		// Everything after the first '=' is replaced by the verb: "...?Item&verb=Process" with
		// bodVerb Sync becomes "...?Item&verb=Sync". A BODID without '=' makes substring throw.
		int verbeq = bodid.indexOf("=");
		bodid = bodid.substring(0,verbeq) + "=" + bodVerb;
		aa.getL(lBODID).aS(bodid);
		aa.getL(lSender).getL(lLogicalID).aS(lid);
		// The noun is re-wrapped before insertion; the caller's msg node itself is not placed in
		// the DataArea.
		msg = removeAttributes(msg);
		newMsg.insTail(aa);
		Nug da = new Nug("",lNpDataArea);
		Nug ac = loadActionCriteriaTemplate();
		verbN.insTail(ac);
		da.insTail(verbN);
		da.insTail(msg);
		newMsg.insTail(da);
		
		return(newMsg);
	}
	
	public void setVariationId(Nug varid)
	{
		varID = varid;
	}
	
	public String getBodidFromApplicationArea(Nug msg)
	{
		// Looks only at a direct ApplicationArea child of msg, which must exist along with its
		// BODID.
		Nug aa = msg.getL(lApplicationArea);
		return(aa.getL(lBODID).eS());
	}
	
	/**
	 * 
	 * @param msg
	 * @return copy msg with no attributes
	 */
	public Nug removeAttributes(Nug msg)
	{
		// Re-attaches each child under a fresh node with the same label and an empty value; only
		// children are walked, so the attributes of msg are not carried over.
		Nug n = new Nug("",msg.eLabel());
		NugCur nc = NugCur.getInst(msg);
		Nug nxt = null;
		while ((nxt=nc.getNext()) != null)
		{
			n.insTail(nxt);
		}
		nc.release();
		
		return(n);
	}
	
	public Nug getApplicationArea()
	{
		return(aa);
	}
	/**
	 * Build the BOD from a msg with the verb and keys given at construction
	 * @param msg
	 * @return newMsg root node
	 */
	
	public  Nug buildMessage(Nug msg)
	{
		name = msg.eSLabel();		
		Nug newMsg = null;
	    // Root label is verb plus noun, for example "Sync" plus "Item" gives "SyncItem".
	    newMsg = new Nug("", Lug.Really(bodVerb+name));
		newMsg = defineNamespace(newMsg);
		// Must run before createApplicationArea, because the BODID is built from keyS.
		if (keys != null)
			buildSenderReference(keys,msg,false);
		aa = createApplicationArea();
		newMsg.insTail(aa);
		Nug da = new Nug("",lDataArea);
		Nug vn = new Nug("",Lug.Really(bodVerb));
		Nug ac = loadActionCriteriaTemplate();
		vn.insTail(ac);
		da.insTail(vn);
		// With keys, the noun is rebuilt from the path definitions of its columns; otherwise it is
		// inserted unchanged.
		if (keys != null)
			da.insTail(buildStruct(msg));
		else
			da.insTail(msg);
		newMsg.insTail(da);
		
		return(newMsg);
	}
	
	public Nug getVerb()
	{
		return (verbNug);
	}
	
	public void setApplicationArea(Nug apA)
	{
		aa = apA;
	}
	/**
	 * Build a non-in4 standard BOD
	 * @param msg
	 * @param is31
	 * @param root
	 * @param verbNode - a new copy is used.
	 * @param sridPath
	 * @param lid
	 * @param useVariation
	 * @return new root with new namespaces etc., or null when there is no namespace definition
	 */
	public  Nug buildMessage(Nug msg, boolean is31,Nug root,Nug verbNode, String sridPath,String lid,Nug useVariation)
	{
		name = msg.eSLabel();		
		Nug newMsg = null;
		// Returns null without a namespace definition, because defineNamespace needs nspDef.
		if (nspDef == null)
		return null;
		if (nspDef != null && verbNode != null)
		{
			// Clones so that adding the ActionCriteria leaves the caller's verb node alone;
			// verbNug also decides which BODID form buildSenderReferenceID uses.
			verbNug = (Nug) verbNode.clone();
			nspDef.getIA(ldocumentRootPrefix);
			newMsg = new Nug("", Lug.Really(bodVerb+name));
			newMsg = defineNamespace(newMsg);
			// Runs before createApplicationArea because it sets varID, which setVariation writes
			// into the BODID.
			msg = updateVariation(msg,sridPath,bodVerb,lid,useVariation);
			if (keys != null)
				buildSenderReference(keys,msg,is31);
			aa = createApplicationArea();
			newMsg.insTail(aa);
			Nug da = new Nug("",lNpDataArea);
			Nug ac = loadActionCriteriaTemplate();
			verbNug.insTail(ac);
			da.insTail(verbNug);
			if (keys != null)
				da.insTail(buildStruct(msg));
			else
				da.insTail(msg);
			newMsg.insTail(da);		
		}
		return(newMsg);
	}
	
	/**
	 * Find the nug to update along the dotted path.
	 * On sync, add or update the variation element (datetime or xid) and the lid;
	 * on process, remove var and lid
	 */
	
	public Nug updateVariation(Nug curmsg, String xpath, String verb,String lid,Nug useVariation)
	{
		
		// Each dotted step is matched case-insensitively among the direct children of the current
		// node; an empty path leaves n as curmsg itself. If the last step finds no match, n is
		// null and neither branch below runs.
		StringTokenizer st = new StringTokenizer(xpath,".");
		Nug n = curmsg;
		String noun = n.eSLabel();
		String el = "";
		while (st.hasMoreTokens())
		{
			el = st.nextToken();
			n = findNugInInbound(n,el);
		}
		
		// On Process the lid and variationID attributes are removed and varID is cleared, so the
		// BODID gets an empty variation slot.
		if (n != null && verb.equalsIgnoreCase("process"))
		{
			if (n.getIA(llid) != null)
				n.getIA(llid).del();
			if (n.getIA(lvariationID) != null)
				n.getIA(lvariationID).del();
			varID = null;
		}
		else if (n != null && verb.equalsIgnoreCase("sync"))
		{
			// A missing or "datetime" useVariation selects the generated date-time variation. An
			// existing variationID on the element is kept and copied into varID, and lid is added
			// only when it is absent.
			if (useVariation == null || useVariation.eS().equalsIgnoreCase("datetime"))
			{
		
				String var = GlobalVariation.getDateTimeVariationId();
				if (n.getIA(lvariationID) == null)
				{
					n.setIA(new Nug(var,lvariationID));
					varID = new Nug(var,lvariationID);
				}
				else
				{
					varID = new Nug(n.getIA(lvariationID).eS(),lvariationID);
				}
				if (n.getIA(llid) == null)
				{
					n.setIA(new Nug(lid,llid));
				}
			}
			else if (useVariation.eS().equalsIgnoreCase("xid"))
			{
				// In the xid branch the element's existing variationID still wins over the value
				// returned here. Any other useVariation value, or a verb other than Process or
				// Sync, leaves varID unchanged.
				long vid = GlobalVariation.updateXID(n, security,noun);
				if (n.getIA(lvariationID) == null)
				{
					n.setIA(new Nug(vid,lvariationID));
					varID = new Nug(vid,lvariationID);
				}
				else
				{
					varID = new Nug(n.getIA(lvariationID).eS(),lvariationID);
				}
				if (n.getIA(llid) == null)
				{
					n.setIA(new Nug(lid,llid));
				}
			}
		}
		// Returns curmsg, which has been changed in place.
		return(curmsg);

	}
	
	public void setSecurity(Nug sec)
	{
		security = sec;
	}
	
	public Nug findNugInInbound(Nug inbound, String elN)
	{
		NugCur nc = NugCur.getInst(inbound);
		Nug x = null;
		boolean found = false;
		// Stops at the first case-insensitive label match; when nothing matches the loop ends with
		// x null, so null is returned.
		while (found == false && (x=nc.getNext()) != null)
		{
			if (x.eSLabel().equalsIgnoreCase(elN))
				found = true;
		}
		nc.release();
		return(x);
	}
	public  Nug buildMessage(Nug msg, boolean is31,Nug root)
	{
		boolean hasprefix = false;
		//
		// build with verb and noun. No change verb
		//
		if (verbNug == null)
			verbNug = msg.getHead();	
		name = msg.eSLabel();
		// Strips any namespace prefix from the noun label: "in4:ItemMaster" becomes "ItemMaster".
		int k = name.indexOf(':');
		if (k>-1)
			name = name.substring(k+1);
		Nug newMsg = null;
		if (nspDef != null)
		{
			Nug pref = nspDef.getIA(ldocumentRootPrefix);
			// A prefix counts only when it is non-blank and not the literal text "null".
			if (pref != null && pref.eS() != null && pref.eS().trim().length() > 0 && !pref.eS().equalsIgnoreCase("null"))
			{
				hasprefix = true;
				newMsg = new Nug("", Lug.Really(pref.eS()+":"+bodVerb+name));
			}
			else
				newMsg = new Nug("", Lug.Really(bodVerb+name));
			newMsg = defineNamespace(newMsg);		
		}
		else
		{
			// Without a namespace definition the root is the prefixed noun alone, with no verb,
			// and it carries a fixed set of OAGIS namespace, schema and version attributes.
			newMsg = new Nug("", Lug.Really("in4:"+name));
			newMsg.setIA(lxmlns_udt,"http://www.openapplications.org/oagis/9/unqualifieddatatypes/1.1");
			newMsg.setIA(lxmlns,"http://www.openapplications.org/oagis/9");
			newMsg.setIA(xmlns_in4,"http://schema.branerix.com/Infor1.0");
			newMsg.setIA(xmlns_xsd,"http://www.w3.org/2001/XMLSchema");
			newMsg.setIA(xmlns_xsi,"http://www.w3.org/2001/XMLSchema-instance");
			newMsg.setIA(xsi_schemaLocation,"http://schema.branerix.com/Infor1.0");		
		    newMsg.setIA(lversionid,"1.0");
			newMsg.setIA(lreleaseID,"1.0");			
		}
		
		if (keys != null)
			buildSenderReference(keys,msg,is31);
		aa = createApplicationArea();
		// A null result from createApplicationArea means an empty BODID, and the build is
		// abandoned.
		if (aa == null)
			return null;
		newMsg.insTail(aa);
		Nug da = new Nug("",lDataArea);
		if (!hasprefix)
		da = new Nug("",lNpDataArea);
		
		Nug ac = loadActionCriteriaTemplate();
		// When is31 is false a fresh node labelled with bodVerb holds the ActionCriteria; when it
		// is true, verbNug itself is used.
		if (is31 == false)
		{
		Nug vn = new Nug("",Lug.Really(bodVerb));
		vn.insTail(ac);
		da.insTail(vn);
		}
		else
		{
			verbNug.insTail(ac);
			da.insTail(verbNug);		
		}
		// copy the root's attributes onto the msg
		if (root != null && root.getInstaTellMe() != null && root.getInstaTellMe().getHead() != null)
		{
			NugCur nc = root.getInstaTell().getNCColl();
			Nug n = null;
			while ((n = nc.getNext()) != null)
				msg.setIA(n);
		}
		
		if (keys != null)
			da.insTail(buildStruct(msg));
		else
			da.insTail(msg);
		newMsg.insTail(da);
	
		return(newMsg);
	}
	
	public Nug buildMessage(Nug msg, boolean is31, Nug root, Nug aa,Nug vrb)
	{
		
		boolean hasprefix = false;
		//
		// build with verb and noun. No change verb
		//
		
		name = msg.eSLabel();
		// The verb name is the label of the first child of vrb, which also becomes the root label
		// when there is no prefix.
		if (vrb != null && vrb.getHead() != null)
			bodVerb = vrb.getHead().eSLabel();
		int k = name.indexOf(':');
		if (k>-1)
			name = name.substring(k+1);
		Nug newMsg = null;
		setTenant(vrb);
		// nspDef must be set here, as the batched overload does; without it newMsg is still null
		// when insTail is called.
		if (nspDef != null)
		{
			Nug pref = nspDef.getIA(ldocumentRootPrefix);
			if (pref != null && pref.eS() != null && pref.eS().trim().length() > 0 && !pref.eS().equalsIgnoreCase("null"))
			{
				hasprefix = true;
				newMsg = new Nug("", Lug.Really(pref.eS()+":"+bodVerb+name));
			}
			else
				newMsg = new Nug("", Lug.Really(vrb.getHead().eSLabel()+name));
			newMsg = defineNamespace(newMsg);		
		}
		
		// The ApplicationArea is taken as given from the head of aa; no BODID is built on this
		// path.
		newMsg.insTail(aa.getHead());
		Nug da = new Nug("",lNpDataArea);
		Nug ac = loadActionCriteriaTemplate();
		vrb.insTail(ac);
		da.insTail(vrb.getHead());
		// Unlike the three-argument builder, root is only null-checked before its collection is
		// walked.
		if (root != null)
		{
			NugCur nc = root.getInstaTell().getNCColl();
			Nug n = null;
			while ((n = nc.getNext()) != null)
				msg.setIA(n);
		}

		da.insTail(msg);
		newMsg.insTail(da);
        return newMsg;
	}
	
	
    public void setTenant(Nug verb)
    {
		NugCur nc = NugCur.getInst(verb.getHead());
		Nug n = null;
		while ((n = nc.getNext()) != null)
		{
			// Matches by label identity or case-insensitive text; the last match wins, and when
			// there is no match the previous tenant stays.
			if (n.eLabel() == OutboundEvent.lTenantId || n.eSLabel().equalsIgnoreCase("TenantID"))
				tenant = n.eS();
			
		}
		nc.release();	
    }
    
    public String getTenant() {
    	return(tenant);
    }    
	
	/**
	 * 
	 * @param entry
	 * @param msg
	 * @param is31
	 * @param root
	 * @param verbN
	 * @return new root with the batched BODID
	 */
    public Nug buildMessage(BatchEntry entry,Nug msg, boolean is31, Nug root, Nug verbN)
    {
 	   verbNug = verbN;
		// Builds the message normally, then replaces its BODID with the batched one.
		Nug newM = buildMessage(msg,is31,root);
		// The replacement comes straight from buildSenderReferenceID plus the batch suffix, so it
		// carries no segment added by setVariation.
		String bodid = buildBatchedSenderReferenceID(entry);
		NugCur nc = NugCur.getInst(newM);
		Nug nxt;
		boolean done = false;
		// Only the first top-level ApplicationArea is updated.
		while (done == false && (nxt=nc.getNext()) != null)
		{
			if (nxt.eLabel() == lApplicationArea)
			{
				nxt.getL(lBODID).aS(bodid);
				done = true;
			}
		}
    nc.release();
	return(newM);
	
    }
    
    /**
     * Create a buildMessage w/detailed namespace definitions
     * @param entry
     * @param msg
     * @param is31
     * @param root
     * @param aa
     * @param vrb
     * @param nspdef
     * @return new root
     */
    public  Nug buildMessage(BatchEntry entry,Nug msg, boolean is31,Nug root,Nug aa,Nug vrb, Nug nspdef)
	{
		nspDef = nspdef;
		name = msg.eSLabel();
		int k = name.indexOf(':');
		if (k>-1)
			name = name.substring(k+1);
		return(buildMessage(msg,is31,root,aa,vrb));
	}
    
	/**
	 * find the ApplicationArea and BODID and change its value
	 * @param entry
	 * @param newMsg
	 * @return the new BODID
	 */
   public String replaceBodid(BatchEntry entry,Nug newMsg)
   {
	   NugCur nc = NugCur.getInst(newMsg);
	   Nug nxt;
	   String batchIdentifier = entry.getBatchIdentifier();
	   String bodid = null;
	   StringBuffer buf = new StringBuffer();
	  
	   while ((nxt = nc.getNext()) != null)
	   {
		   if (nxt.eLabel() == lApplicationArea)
		   {
			   Nug n = nxt.getL(lBODID);
			   if (n != null)
			   {
				   bodid = n.eS();
				   // Example: BODID "X?Item&verb=Sync&batchSequence=1&batchID=B:7" with sequence 5
				   // and identifier "G:42" gives "X?Item&verb=Sync&batchSequence=5&batchID=B:42",
				   // followed by "&batchSize=5" when the entry is last. The text up to the batch
				   // ID colon is kept, and the part after the colon comes from the new identifier.
				   int k = bodid.indexOf("batchSequence");
				   int j = bodid.indexOf("batchID");
				   for (int i=0;i<k;i++)
				   {
					   buf.append(bodid.charAt(i));
				   }
				   buf.append("batchSequence="+entry.getBatchSequence());
				   buf.append(amp);
				   // The old batchID must be followed by a colon; otherwise charAt runs past the
				   // end and throws.
				   while (bodid.charAt(j) != ':')
				   {
					   buf.append(bodid.charAt(j));
					   j++;
				   }
				   bodid = bodid.substring(j+1);
				   String ind = batchIdentifier.substring(batchIdentifier.indexOf(':')+1);
				   buf.append(":"+ind);
				   if (entry.isLast())
					   buf.append("&batchSize="+entry.getBatchSequence());
				   n.aS(buf.toString());
			   }				   
		   }
	   }
	   nc.release();
	   return(buf.toString());
   }
   
   public String getKeyDataFromBodId(String bodid)
   {
	   int j = 0;
	   int i = 0;
	   i = 0;
	   // Skips four colons and returns the text up to the next colon: "p:T1:AE:L:K1/K2:v?Item"
	   // gives "K1/K2". With fewer than four colons charAt throws, and with no colon after the key
	   // substring throws.
	   while (j<4)
	   {
			    if (bodid.charAt(i) == ':')
			    	j++;
			    i++;
	   }
	   String key = bodid.substring(i);
	   return(key.substring(0,key.indexOf(':')));
   }
	
	public void setVersion(Nug ver)
	{
		//
		// default
		//
		version = "1.0";
		// Defaults to "1.0"; a non-blank value is kept unless it starts with "0", so "2.1" stays,
		// while "0.9" and "" both give "1.0".
		if (ver != null && ver.eS().trim().length() > 0 && ver.eS().startsWith("0") == false)
			version = ver.eS();
	}
	
	public String getVersion()
	{
        return(version);		
	}
	
	public Nug defineNamespace(Nug newMsg)
	{
		// nspDef must be non-null. releaseID is copied to the root, and bodVersionID, when
		// present, becomes the root's versionID.
		Nug rel = nspDef.getIA(lreleaseID);
		Nug ver = nspDef.getIA(lversionid);
		Nug bodVer = nspDef.getIA(lbodVersionID);
		newMsg.setIA(rel);
		if (bodVer != null)
			newMsg.setIA(new Nug(bodVer.eS(),lversionid));
		setVersion(ver);
		NugCur nc = NugCur.getInst(nspDef);
		Nug nxt = null;
		Nug pref = null;
		Nug defNs = null;
		Nug n = null;
		Nug sloc = null;
		String url = null;
		// Each child of nspDef is one namespace entry and must carry a url attribute.
		// defaultNamespace=true gives xmlns, schemaLocation=true gives [prefix:]schemaLocation,
		// and anything else gives xmlns:prefix, or "xmlns:" when there is no prefix.
		while ((nxt= nc.getNext()) != null)
		{
			pref = nxt.getIA(lprefix);
			defNs = nxt.getIA(ldefaultNamespace);
			sloc = nxt.getIA(lschemaLocation);
			url = nxt.getIA(lurl).eS();
			if (defNs != null && defNs.eS().equalsIgnoreCase("true"))
				n = Lug.Really("xmlns");
			else if (sloc != null && sloc.eS().equalsIgnoreCase("true"))
			{
				// replace the Sync or Process verb in the schema url with the BOD's verb
				int vind=-1;
				int len = -1;
				// Sync is looked for first and only its first occurrence is replaced:
				// ".../SyncItem.xsd" with bodVerb Process becomes ".../ProcessItem.xsd"; a url
				// naming neither verb stays unchanged.
				int sind = url.indexOf("Sync");
				int pind = url.indexOf("Process");
				if (sind != -1)
				{
					vind = sind;
					len = 4;
				}
				else
				{
					vind = pind;
					len = 7;
				}
				if (vind != -1)
				{
					StringBuffer buf = new StringBuffer();
					for (int i=0;i<vind;i++)
						buf.append(url.charAt(i));
					buf.append(bodVerb);
					buf.append(url.substring(vind+len));
					url = buf.toString();
				}

				if (pref != null && pref.eS().trim().length() > 0)
					n = Lug.Really(pref.eS()+":schemaLocation");
				else
					n = Lug.Really("schemaLocation");
			}
			else
			if (pref != null && pref.eS().trim().length() > 0)
				n = Lug.Really("xmlns:"+pref.eS());
			else
				n = Lug.Really("xmlns:");
			newMsg.setIA(n,url);
		}
		nc.release();
		return(newMsg);	
	}
	
	public Nug makeNamespace(Nug nspDef,Nug newMsg,String bodVerb)
	{
		// Same attribute logic as defineNamespace, but the definition and verb come in as
		// parameters, and the version and instance fields are left untouched.
		Nug rel = nspDef.getIA(lreleaseID);
		nspDef.getIA(lversionid);
		Nug bodVer = nspDef.getIA(lbodVersionID);
		newMsg.setIA(rel);
		if (bodVer != null)
			newMsg.setIA(new Nug(bodVer.eS(),lversionid));
		NugCur nc = NugCur.getInst(nspDef);
		Nug nxt = null;
		Nug pref = null;
		Nug defNs = null;
		Nug n = null;
		Nug sloc = null;
		String url = null;
		while ((nxt= nc.getNext()) != null)
		{
			pref = nxt.getIA(lprefix);
			defNs = nxt.getIA(ldefaultNamespace);
			sloc = nxt.getIA(lschemaLocation);
			url = nxt.getIA(lurl).eS();
			if (defNs != null && defNs.eS().equalsIgnoreCase("true"))
				n = Lug.Really("xmlns");
			else if (sloc != null && sloc.eS().equalsIgnoreCase("true"))
			{
				// replace the Sync or Process verb in the schema url with the BOD's verb
				int vind=-1;
				int len = -1;
				// Verb substitution works as in defineNamespace: Sync is found first, only the
				// first occurrence is replaced, and a url naming neither verb is left alone.
				int sind = url.indexOf("Sync");
				int pind = url.indexOf("Process");
				if (sind != -1)
				{
					vind = sind;
					len = 4;
				}
				else
				{
					vind = pind;
					len = 7;
				}
				if (vind != -1)
				{
					StringBuffer buf = new StringBuffer();
					for (int i=0;i<vind;i++)
						buf.append(url.charAt(i));
					buf.append(bodVerb);
					buf.append(url.substring(vind+len));
					url = buf.toString();
				}

				if (pref != null && pref.eS().trim().length() > 0)
					n = Lug.Really(pref.eS()+":schemaLocation");
				else
					n = Lug.Really("schemaLocation");
			}
			else
			if (pref != null && pref.eS().trim().length() > 0)
				n = Lug.Really("xmlns:"+pref.eS());
			else
				n = Lug.Really("xmlns:");
			newMsg.setIA(n,url);
		}
		nc.release();
		return(newMsg);	
	}
	/**
	 * Build the key part of the senderReferenceID of the BODID: key1/key2/key3
	 * @param keys
	 * @param msg
	 * @param is31
	 */

	private  void buildSenderReference(Nug keys,Nug msg,boolean is31)
	{
		NugCur nc = NugCur.getInst(keys);
		Nug x = null;
		String value = null;
		// Resets keyS, then joins the values found for each key column. Missing values are skipped
		// together with their separator, so keys A, B and C where B is missing give "a/c".
		keyS = new StringBuffer();
		while ((x=nc.getNext()) != null)
		{
			value = getValue(msg,x);
			if (value != null && keyS.length() > 0)
					keyS.append("/");
			if (value != null)
					keyS.append(value);
		}
		nc.release();
	}
/**
 *					Build the noun structure from the columns' path definitions when keys is passed
 *
 */	
	private  Nug buildStruct(Nug msg)
	{
		// Only columns carrying a PathDefinition attribute are placed in the new noun; all others
		// are dropped.
		Nug newMsg = new Nug( "", Lug.Really(name) );
		NugCur nc = NugCur.getInst(msg.getHead());
		Nug c = null;
		String pd = null;
		while ((c = nc.getNext()) != null)
		{
			if (c.getIA(lPathDefinition) != null)
			{
				pd = c.getIA(lPathDefinition).eS();
				addElement(c,pd,newMsg);
			}
		}
		nc.release();
		return(newMsg);
	}
	
	public void addElement(Nug c, String path, Nug msg)
	{
		// Recurses one path segment at a time. For "Item/Header/Code" the Item and Header nodes
		// are reused or created, and the leaf copy keeps the column's own label rather than the
		// last segment. A path starting with '/' is treated as a leaf.
		int i = path.indexOf('/');
		if (i > 0)
		{
			String mypath = path.substring(0,i);
			if (msg.getL(Lug.Really(mypath)) == null)
				msg = msg.insTail(new Nug("", Lug.Really(mypath)));
			else
				msg = msg.getL(Lug.Really(mypath));
			path = path.substring(i+1);
			addElement(c,path,msg);
		}
		else
		{
			msg.insTail(new Nug(c.eS(),c.eLabel()));
		}
	}
	
	/**
	 * 		Retrieve the Value given a key column object
	 */

	private  String getValue(Nug msg, Nug keyNug)
	{
		String value = null;
		if (keyNug != null && keyNug.getL(lPathDefinition) != null)
		{
			String kn = keyNug.getL(lPathDefinition).eS();
			// Drops the first path segment, so "Noun/Header/Code" becomes "Header/Code"; a path
			// without '/' is kept whole because indexOf returns -1.
			kn = kn.substring(kn.indexOf('/')+1);
			NugCur nc = NugCur.getInst(msg.getHead());
			Nug n = null;
			while ((n = nc.getNext()) != null)
			{
				if (n.getIA(lPathDefinition) != null)
				{
					String pd = n.getIA(lPathDefinition).eS();
					// Compared case-insensitively against each column's path; the last matching
					// column supplies the value.
					if (pd.equalsIgnoreCase(kn))
						value = n.eS();
				}
			}
		nc.release();
		}
		return(value);
	}
/**
 * make the ActionCriteria
 * @return ac
 */
	private  Nug loadActionCriteriaTemplate()
	{
		Nug n = makeDefaultAC();	
		NugCur nc = NugCur.getInst(n);
		Nug x = null;
		while ((x = nc.getNext()) != null)
		{
			// Writes the current actionType onto every ActionExpression in the fresh template.
			if (x.eLabel() == lActionExpression)
			{
				if (x.getIA(lActionCode) != null)
				{
					x.setIA(lActionCode,actionType);
				}
				else
					x.setIA(lActionCode,actionType);	
				
			}
		}
		nc.release();
		return(n);
	}
	
	protected Nug createApplicationArea()
	{
		// Builds the area in the order Sender, CreationDateTime, BODID; insHead puts Sender first.
		aa = new Nug("", lApplicationArea);
		Nug sender = new Nug("", lSender);
		Nug logId = new Nug("", lLogicalID);
		Nug compId = new Nug("ERP", lComponentID);
		Nug confCode = new Nug("OnError", lConfirmationCode);
		Nug lang = new Nug("en-US", llanguageID );
		Nug creatdate = new Nug(utcdatetime, lCreationDateTime);
		// The BODID is built before the area is assembled, and an empty one aborts with null.
		String srid = buildSenderReferenceID();
		if (srid == null || srid.length() == 0)
			return null;
		Nug bodid = new Nug(srid, lBODID);
		setVariation(bodid);
		sender.insTail(logId);
		sender.insTail(compId);
		// The language is attached to ConfirmationCode through setIA rather than as a separate
		// child.
		confCode.setIA(lang);
		sender.insTail(confCode);
		aa.insTail(creatdate);
		aa.insTail(bodid);
		addSenderStuff(sender);	
		aa.insHead(sender);
		return (aa);
	}
	
	protected Nug setVariation(Nug bodid)
	{
		StringBuffer buf = new StringBuffer();
		String bod = bodid.eS();
		// Inserts ":" plus varID just before the last '?': "p:T:A:L:K?Item&verb=Sync" with varID
		// "v5" becomes "p:T:A:L:K:v5?Item&verb=Sync". Without varID only ":" is added. When there
		// is no '?', k is -1 and the colon goes in front.
		int k = bod.lastIndexOf('?');
		int i = 0;
		while (i < k)
			buf.append(bod.charAt(i++));
		if (varID != null)
		{
			buf.append(":");
			buf.append(varID.eS());
		}
		else
			buf.append(":");
		while (k < bod.length())
			buf.append(bod.charAt(k++));
		bodid.aS(buf.toString());
		return (bodid);
	}
	protected  Nug makeDefaultAC()
	{
		// The ActionExpression is left empty here; loadActionCriteriaTemplate fills its actionCode
		// afterwards.
		String dt = utcdatetime;
		Nug defaultAC = new Nug("",lActionCriteria);
		Nug ae = new Nug("",lActionExpression);
		Nug cs = new Nug("",lChangeStatus);
		Nug st = new Nug("",lStateChange);
		defaultAC.insTail(ae);
		Nug x = new Nug("Code");
		cs.insTail(new Nug("",x));
		x = new Nug("Description");
		cs.insTail(new Nug("",x));
		cs.insTail(new Nug(dt,lEffectiveDateTime));
		cs.insTail(new Nug("",lReasonCode));
		cs.insTail(new Nug("",lReason));
		st.insTail(new Nug("",lFromStateCode));
		st.insTail(new Nug("",lToStateCode));
		st.insTail(new Nug(dt,lChangeDateTime));
		// x still holds the Description label here, so StateChange also gets a Description child.
		st.insTail(new Nug("",x));
		st.insTail(new Nug("",lNote));
		cs.insTail(st);
		
		defaultAC.insTail(cs);
		return(defaultAC);
	}
	
	protected Nug makeDefaultAA()
	{
		// LogicalID and BODID stay empty so that makeMsg can fill them.
		Nug AA = new Nug("",lApplicationArea);
		Nug sender = new Nug("",lSender);
		sender.insTail(new Nug("",lLogicalID));
		sender.insTail(new Nug("ERP",lComponentID));
		sender.insTail(new Nug("OnError",lConfirmationCode));
		AA.insTail(sender);
		AA.insTail(new Nug(utcdatetime,lCreationDateTime));
		AA.insTail(new Nug("",lBODID));
		
		return(AA);
	}
	
	public  static Nug makeDefaultAA(String utcdatetime,String logicalid)
	{
		// Same skeleton as the instance version, but with the logical id filled in from the
		// argument.
		Nug AA = new Nug("",lApplicationArea);
		Nug sender = new Nug("",lSender);
		sender.insTail(new Nug(logicalid,lLogicalID));
		sender.insTail(new Nug("ERP",lComponentID));
		sender.insTail(new Nug("OnError",lConfirmationCode));
		AA.insTail(sender);
		AA.insTail(new Nug(utcdatetime,lCreationDateTime));
		AA.insTail(new Nug("",lBODID));
		
		return(AA);
	}
	
	/**
	 * infor-nid:<tenant>:<accountingEntity>:<location>:<key>?<noun>&verb=<verb> for Process and Sync,
	 * else eoid://<org.struct>/<object>/<key>
	 */
	public String buildSenderReferenceID()
	{
		StringBuffer buffer = new StringBuffer();
		char col = ':';
		char ques = '?';
		// Example for the colon form: verbNug children TenantID=T1, AccountingEntityID=AE and
		// LocationID=L, keyS "K1 /K 2", name Item and bodVerb Sync give prefix
		// ":T1:AE:L:K1/K%202?Item&verb=Sync". The tenant is appended inline with its colon, so a
		// missing tenant drops that segment entirely.
		if (verbNug != null && (verbNug.eSLabel().equalsIgnoreCase("Process") || verbNug.eSLabel().equalsIgnoreCase("Sync")))
		{
			NugCur nc = NugCur.getInst(verbNug);
			Nug x = null;
			Nug accnt = null;
			Nug loc = null;
			Nug variationId = null;
			buffer.append("infor-nid");
			buffer.append(":");
			while ((x=nc.getNext()) != null)
			{
				if (x.eSLabel().equalsIgnoreCase("tenantid"))
					buffer.append(x.eS()+":");
				else if (x.eSLabel().equalsIgnoreCase("accountingentityid"))
					accnt = x;
				else if (x.eSLabel().equalsIgnoreCase("locationid"))
					loc = x;
				else if (x.eSLabel().equalsIgnoreCase("variationID"))
				{
					variationId = x;
					// Any variationID child is removed from verbNug, so later calls no longer see
					// it; its value is not appended here, because setVariation adds varID
					// afterwards.
					verbNug.delThis(x);
				}
			}
			nc.release();
			if (accnt != null)
				buffer.append(accnt.eS());
			buffer.append(col);
			if (loc != null)
				buffer.append(loc.eS());
			buffer.append(col);
			buffer.append(parseBlanks(keyS));
			buffer.append("?");
			buffer.append(name);
			buffer.append(amp);
			buffer.append("verb="+bodVerb);
	//		set bodid here
			mybodid = buffer.toString();			
		}
		else
		{
			buffer.append("eoid://");
			buffer.append(orgStruct);
			buffer.append("/");
			buffer.append(name);
			buffer.append("/");			
			buffer.append(parseBlanks(keyS));
			buffer.append("?verb=");
			buffer.append(bodVerb);
		}
		return buffer.toString();
	}
	
	public String buildSenderReferenceID(Nug verbNug, String senderRef, String name)
	{
		StringBuffer buffer = new StringBuffer();
		char col = ':';
		char ques = '?';
		// Works like the no-argument form but also accepts Acknowledge, uses the given key and
		// noun, and appends any variationID found after the key; for other verbs it returns an
		// empty string.
		if (verbNug != null && (verbNug.eSLabel().equalsIgnoreCase("Process") || verbNug.eSLabel().equalsIgnoreCase("Sync")
				|| verbNug.eSLabel().equalsIgnoreCase("Acknowledge")))
		{
			NugCur nc = NugCur.getInst(verbNug);
			Nug x = null;
			Nug accnt = null;
			Nug loc = null;
			Nug variationId = null;
			buffer.append("infor-nid");
			buffer.append(":");
			while ((x=nc.getNext()) != null)
			{
				if (x.eSLabel().equalsIgnoreCase("tenantid"))
					buffer.append(x.eS()+":");
				else if (x.eSLabel().equalsIgnoreCase("accountingentityid"))
					accnt = x;
				else if (x.eSLabel().equalsIgnoreCase("locationid"))
					loc = x;
				else if (x.eSLabel().equalsIgnoreCase("variationID"))
				{
					variationId = x;
					verbNug.delThis(x);
				}
			}
			nc.release();
			if (accnt != null)
				buffer.append(accnt.eS());
			buffer.append(col);
			if (loc != null)
				buffer.append(loc.eS());
			buffer.append(col);
			buffer.append(parseBlanks(new StringBuffer(senderRef)));
			if (variationId != null)
			{
				buffer.append(col);
				buffer.append(variationId.eS());
			}
			buffer.append("?");
			buffer.append(name);
			buffer.append(amp);
			buffer.append("verb="+verbNug.eSLabel());
		}
		return buffer.toString();
	}
	
	public String getBODId()
	{
		if (varID != null)
			varID.eS();
			
		// Null before a build, or when the eoid form was used.
		return (mybodid);
	}
	
	public void setVerbNode(Nug n)
	{
		verbNug = n;
	}
	
	public  String buildBatchedSenderReferenceID(BatchEntry entry)
	{
		String srid = buildSenderReferenceID();
		// Example: a BODID "X?Item&verb=Sync" with sequence 3 and identifier "B:7" becomes
		// "X?Item&verb=Sync&batchSequence=3&batchID=B:7".
		return srid += amp + "batchSequence=" + entry.getBatchSequence() + amp + "batchID=" + entry.getBatchIdentifier();
	}
	/**
	 * Build the verb node named by the verb's name attribute, with the tenant,
	 * accounting entity and location taken from the bodid.
	 * @param verb
	 * @param bodid
	 * @return the new verb node
	 */
	public Nug buildVerbFromBodid(Nug verb,String bodid)
	{
		String v = verb.getIA(lname).eS();
		Nug l = Lug.Really(v);
		Nug verbn = new Nug("",l);
		String tenant = "";
		StringTokenizer st = new StringTokenizer(bodid,":");
		// Skips the prefix token. StringTokenizer returns no empty tokens, so a leading colon is
		// harmless, but an empty segment shifts later values down: "p:T1::L:K" stores L as the
		// accounting entity and K as the location.
		if (bodid.startsWith("infor-nid"))
			st.nextToken();
		int j = 0;
		while (st.hasMoreTokens())
		{
			tenant = st.nextToken();
			if (j == 0)
			verbn.insTail(new Nug(tenant,lTenantID));
			else if (j == 1)
			verbn.insTail(new Nug(tenant,lAccountingEntityID));
			else if (j == 2)
			verbn.insTail(new Nug(tenant,lLocationID));
			j++;
		}
		
		return(verbn);
	}
	
	/*
	 * 
	 * Build keys like this: key1/key2/key3
	 * with trailing blanks removed and blanks escaped as %20
	 */
	
	  public  String parseBlanks(StringBuffer keys)
	    {
			// keys must not be null. Example: "K1 /A B  " gives "K1/A%20B"; empty segments vanish,
			// so "a//b" gives "a/b".
			String s = keys.toString();
			StringTokenizer tk = new StringTokenizer(s,"/");
			StringBuffer buffer = new StringBuffer();
			String tok = null;
			int i = 0;
			while (tk.hasMoreElements())
			{
				tok = tk.nextToken();
				tok = removeTrailingBlanks(tok);
				tok = padLeadingBlank(tok);
				if (i>0)
					buffer.append("/");
				buffer.append(tok);
				i++;
			}
			return(buffer.toString());
		}

		protected  String padLeadingBlank(String tok)
		{
			StringBuffer buf = new StringBuffer();
			// Escapes every blank as %20, not only leading ones.
			for (int i = 0; i<tok.length(); i++)
			{
				if (tok.charAt(i) == ' ')
					buf.append("%20");
				else
					buf.append(tok.charAt(i));
			}
			return(buf.toString());
		}

		/*
		 *          	return the String without trailing blanks
		 */
		protected  String removeTrailingBlanks(String tok)
		{
			int i = tok.length()-1;
			// Stops at index 0, so a lone blank stays " " and is later escaped to "%20"; an empty
			// string stays empty.
			while (i>0 && tok.charAt(i) == ' ')
				i--;
			return(tok.substring(0,i+1));
		}

		protected  void addSenderStuff(Nug x)
		{
			NugCur nc = NugCur.getInst(x);
			Nug c = null;
			while ((c = nc.getNext()) != null)
			{
				// Fills LogicalID from logicalId and resets ComponentID to "ERP"; other sender
				// children are left as they are.
				if (c.eLabel() == lLogicalID)
					c.aS(logicalId);
				else if (c.eLabel() == lComponentID)
					c.aS("ERP");
			}
			nc.release();
		}
		
		public void setUTCDateTime(String utc) {
			// Used for CreationDateTime and the ActionCriteria dates, so it must be set before any
			// build.
			utcdatetime = utc;
		}
}
