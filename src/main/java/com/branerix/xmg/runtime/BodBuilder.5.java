package com.branerix.xmg.runtime;

import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

public	class	BodBuilder implements Runnable {

	public static	final	Nug	lfield = Lug.Really("field");
	public static	final	Nug	lname = Lug.Really("name");
	public static	final	Nug	lxpath = Lug.Really("xpath");
	public static	final	Nug	lBpcsDoc = Lug.Really("BpcsDoc");
	public static	final	Nug	lvalue = Lug.Really("value");
	public static	final	Nug	lEnumerations = Lug.Really("Enumerations");
	public static	final	Nug	lConcatenation = Lug.Really("Concatenation");
	public static	final	Nug	lNormalAttribute = Lug.Really("NormalAttribute");
	public static	final	Nug	lTimestamp = Lug.Really("Timestamp");
	public static	final	Nug	lDateTime = Lug.Really("DateTime");
	public static	final	Nug	lAmount = Lug.Really("Amount");
	public static	final	Nug	lQuantity = Lug.Really("Quantty");
	public static	final	Nug	lsimpleexpression = Lug.Really("SimpleExpression");
	public static	final	Nug	lwidget = Lug.Really("widget");
	public static	final	Nug	ltranslation = Lug.Really("translation");
	public static	final	Nug	lsrid = Lug.Really("srid");
	public static	final	Nug	lFields = Lug.Really("Fields");
	public static	final	Nug	lvariables = Lug.Really("Variables");
	public static	final	Nug	lExecuteInstruction = Lug.Really("ExecuteInstruction");
	public static	final	Nug	lAttribute = Lug.Really("Attribute");
    public static   final   Nug		lCondition = Lug.Really("Condition");
	public static	final	Nug	lWorkElement = Lug.Really("WorkElement");
	public static	final	Nug	lInboundPath = Lug.Really("InboundPath");
	public static	final	Nug	linboundPath = Lug.Really("inboundPath");
	public static	final	Nug	lqinboundPath = Lug.Really("qinboundPath");
	public static	final	Nug	ltype = Lug.Really("type");
	public static	final	Nug	lexecuteMethod = Lug.Really("executeMethod");
	public static	final	Nug	lRepeatingElement = Lug.Really("repeatingElement");
	public static	final	Nug	lRepeatingChildren = Lug.Really("RepeatingChildren");
	public static	final	Nug	lverb = Lug.Really("verb");
    public static   final   Nug		lsearchElement = Lug.Really("searchElement");
    public static   final   Nug		lzeroPad = Lug.Really("zeroPad");
    public static   final   Nug		llength = Lug.Really("length");
    public static   final   Nug		lschemeAgencyID = Lug.Really("schemeAgencyID");
    public static   final   Nug		llocationID = Lug.Really("locationID");
    public static   final   Nug		lvariationID = Lug.Really("variationID");
    public static   final   Nug		laccountingEntiryID = Lug.Really("accountingEntityID");
    public static   final   Nug		laccountingEntity = Lug.really("accountingEntity");
    public static   final   Nug		llocation = Lug.really("location");
    public static   final   Nug		lblankPad = Lug.really("blankPad");
    public static   final   Nug		llid = Lug.Really("lid");
	public static	final	Nug	lSor = Lug.Really("Sor");
	public static	final	Nug	lpass = Lug.Really("pass");
	public static	final	Nug	lSubstring = Lug.Really("Substring");
    public static   final   Nug		lSqlDefinition = Lug.really("SqlDefinition");
	public static final Nug ltemp = Lug.Really("temp");	

	Nug inbound = null;
	Nug expRule = null;
	Nug security = null;
	LXBODTranslation		lxbodT = null;
	boolean setDataElement = false;
	LXGlobalElements gEl = null;
	private Nug msg = null;

	public	String	getTranslatedLocation(String lxValue,LXBODTranslation bodTranslation) {
		return bodTranslation.getLxToBodLocation(lxValue);
	}

	public String getLXToBODEnterpriseHierarchyTranslation(String attvalue) {
		return lxbodT.getLXToBODEnterpriseHierarchyTranslation(attvalue);
	}

	/**
	 * The checks run in this order and the first that matches picks the only handler, so an
	 * element with both Enumerations and Timestamp goes only to processEnumerations; moving a
	 * branch changes which handler wins.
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
			// Temporary variables stay in the non-existing store while the repeating element is
			// processed and are removed only after it returns.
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
			// A pass flag that is present and false drops only BpcsDoc; a missing or true flag
			// runs removeElements instead.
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
			executeAllInstructions(cEl,value,false,resultSet,true,cEl,ee);
		}
		else if(cEl.getL(lWorkElement) != null)  
			value = setWorkElement(cEl.getL(lWorkElement),resultSet,inbound,value,ee);
		return	value;
	}

	public void removeTempVars()
	{
		// Every entry of the non-existing store that carries a temp attribute is deleted.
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

	public	Nug	processWidget(Nug cEl,Nug value,ExpressionEvaluator ee,Nug resultSet) {
		Nug	fields = cEl.getL(lFields);
		Nug	widg = cEl.getIA(lwidget);	
		// firstnonblank needs a Fields list; without one the widget falls through to the later
		// tests.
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

	public Nug processSimpleExpression(Nug cEl,Nug value,Nug resultSet){
		Nug	se = cEl.getL(lsimpleexpression);
		Nug	type = se.getIA(ltype);
		// Only the "arithmetic" type changes the value; any other type returns it unchanged.
		if(type != null && type.eS().equalsIgnoreCase("arithmetic")){
			value = SoaWidget.calculateArithmetcExpression(se,value,resultSet,inbound);
		}
		return value;
	}

	public Nug getXpathFromInbound(Nug cEl,Nug value,ExpressionEvaluator ee,Nug resultSet) {
		Nug	inb = cEl.getL(lInboundPath);//bod match value
		Nug	qinb = cEl.getIA(lqinboundPath);//quote
		Nug	inbpath = cEl.getIA(linboundPath);//input big bod value
		Nug normA = cEl.getL(lNormalAttribute);
		Nug search = cEl.getIA(lsearchElement);
		Nug v = cEl.getIA(lvalue);
			// The xpath comes from the value attribute first; InboundPath, the quoted path or
			// inboundPath then override it in that order.
			String xpath = "";
			if (normA != null)
				value = setAttributes(cEl,value,ee,resultSet);
				if (v != null && inbpath == null)
				{
					if (v.eS().startsWith(":var_"))
					{
						// The ":var_" prefix is cut off the attribute itself, so ":var_abc" stays
						// "abc" on cEl after the call.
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
					// With searchElement the path is cut before the first "@", so "Order/Line@id"
					// becomes "Order/Line".
					int k = inbpath.eS().indexOf("@");
					if (k != -1)
						xpath = inbpath.eS().substring(0,k);
					else
						xpath = inbpath.eS();
				  } else {
					xpath = inbpath.eS();
				  }
			      }
				// When a message is set, the value attribute names the child read from it,
				// overriding any xpath chosen above.
				if ((msg != null))
				{
					if(v.eS().startsWith(":var_"))
						v.aS(v.eS().substring(v.eS().indexOf('_') + 1));
					xpath = v.eS();
					value = msg.getL(Lug.really(xpath));
				}
				// The inbound data or the stored values are searched only when no value came from
				// the message.
				if (value == null) {
					Nug ret = getInboundValue(xpath,resultSet);
					if(ret == null)
						ret = getInboundFromStoredValue(xpath,value);
					if (value != null && ret != null)
						value.aS(ret.eS());
					if (ret != null)
						Log.addLog(316,ret.eS(),ret,value,"BodBuilder:getXpathFromInbound");
				}
		return	value;
	}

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
			// Matching ignores case and the loop does not stop, so when several enumerations
			// match, the last one wins; the default applies only when none matched.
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
		if(value != null && value.eS().trim().length() == 0)
			value.aS("");
		Nug atN = value.getInstaTell();
		// A new node is built from the string and label alone; only the instance attributes are
		// copied back, so the old node's children are not carried over.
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
		// Each entry adds its piece to value in turn, so entry order is output order; an entry
		// with no field is skipped unless its type is messageid.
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
				// Everything up to the first underscore is dropped, then any table qualifier
				// before the dot, so ":db_ORD.ORDNO" becomes "ORD.ORDNO" and then "ORDNO".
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
			// When fn has a child, the string of its first child is used.
			if(fn.getHead() != null){
				fn = fn.getHead();
			}
			String s = fn.eS();
			StringBuffer buf = new StringBuffer();
			int	l = s.length();
			int width = 0;
			if(len != null)
				width = len.eI();
			// zeroPad pads on the left to the length attribute, so "42" with length 5 becomes
			// "00042"; a longer value is appended as it is.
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
				// With no padding, a piece longer than a nonzero length replaces the whole
				// accumulated value with its first length characters instead of being appended.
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
		// Attributes are set only when the result has no lid and the incoming value had no
		// instance attributes.
		if(attrNug != null && value.getIA(llid) == null && (atN == null || atN.getHead() == null) ){
			value = setAttributes(cEl,value,ee,resultSet);
		}
		// The system-of-record form is built only for a SOR noun with srid "true"; otherwise any
		// translation other than "none" or "lid" is applied to the text.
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

	public Nug makeSorSystem(Nug value) {
		if (lxbodT != null)
			lxbodT = null;
		// A new translation replaces lxbodT on every call, so
		// getLXToBODEnterpriseHierarchyTranslation uses the one built last.
		lxbodT = new LXBODTranslation(security);
		Nug	sor = new Nug("",lSor);
			String lxVal = value.eS();
			Nug 	accountingE = value.getIA(laccountingEntity);
			Nug location = value.getIA(llocation);
			String tenant = lxbodT.getTenantID();
			String s = null;
			// The tenant is used only when both location and accounting entity are present; a
			// missing one is passed as an empty string, and with neither, s stays null.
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
		// The new node keeps the value's string and label, gets the accounting entity, location,
		// lid and variation ids that sor holds, and goes in at the head of parent.
		parent.insHead(nn);
	}

	protected void setNounIdentifier(Nug value, Nug sor,String nounVal)
	{
			Nug sa = value.getIA(lschemeAgencyID);
			// The scheme agency is replaced only when both sor and value already have one.
			if (sor.getL(lschemeAgencyID) != null && sa != null) {
				value.setIA(sor.getL(lschemeAgencyID));
				value.aS(nounVal);
			}
	}

	public void getMyField(Nug fld,Nug att,Nug value,boolean translate,Nug resultSet) {
		if(fld != null) {
			Nug r = getFieldValues(fld,resultSet);	
			String	attVal = null; 
			// A result with no rows is still translated once, from an empty string.
			if(r != null && r.getHead() == null && translate) {
				attVal = fetchAttValue("","DataElement",att,att);
				value.aS(attVal);
				return;
			}

			NugCur	evC = NugCur.getInst(r);
			Nug	ncc	= null;
			// Each row overwrites value, so the last row is the one that stays.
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
}
