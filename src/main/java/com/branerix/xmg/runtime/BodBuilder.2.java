package com.branerix.xmg.runtime;

import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import java.util.StringTokenizer;

/**
 * @see Runnable <BR>
 */
public class BodBuilder implements java.lang.Runnable
{

	public static final Nug lfield = Lug.Really("field");
	public static final Nug lname = Lug.Really("name");
	public static final Nug lxpath = Lug.Really("xpath");
    public static final Nug ldefaultValue = Lug.Really("defaultValue");
    public static final Nug lvalue = Lug.Really("value");
    public static final Nug lAttList = Lug.Really("AttList");
    public static final Nug ltranslation = Lug.Really("translation");
    public static final Nug lsrid    = Lug.Really("srid");
    public static final Nug lexpressionRule = Lug.Really("expressionRule");
	public static final Nug lrule= Lug.Really("rule");
	public static final Nug lWorkElement= Lug.Really("WorkElement");
	public static final Nug ltype= Lug.Really("type");
	public static final Nug lRepeatingElement = Lug.Really("repeatingElement");
	public static final Nug lvariationID = Lug.Really("variationID");
	public static final Nug lpass = Lug.Really("pass");
	public static final Nug lsequence = Lug.Really("sequence");
	public static final Nug lSenderReference = Lug.Really("SenderReference");
	public static final Nug lbatchElement = Lug.Really("batchElement");
	public static final Nug lEnvelope = Lug.Really("Envelope");
	public static final Nug lUseVariation = Lug.really("UseVariation");
	public static final Nug lAddress = Lug.really("Address");
	public static final Nug llanguageID = Lug.really("languageID");
	
    Nug inbound          = null;
    
    
    Nug expRule = null;
	
	Nug security = null;
	
    int      chldSequence;
	java.util.Vector emptyPath = null;
	
    LXBODTranslation lxbodT             = null;
	Nug        nspDefinition      = null;
   
    StringBuffer srid;
    String       fortress_id = null;
	boolean      isempty = false;	
    String noun;
    int attcount;
    boolean setDataElement = false;
	
	MsgXCtrl                msgX               = null;

    /**
     * Resets per-message state so the builder can be reused. inbound, security, chldSequence's
     * owner objects and setDataElement are not reset here, and msgX is released before its
     * reference is dropped.
     */
    public void clear()
    {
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




    public void checkBodInfo(Nug element)
    {
    //This method only verifies whether the element being processed is for a group or noun.
    //If it is a group noun, then the element should be marked as batchElement. 
       if (getIsBatchProcess()) 
       {
          // Only runs in batch mode. The element is flagged as batchElement when its xpath appears
          // as a label in the batch info; the value found there is ignored.
          String xp = element.getIA(lxpath).eS();
          Nug lxp = Lug.really(xp);
          if(getBatchInfo().getL(lxp) != null)          
          {
           // only need to know if it's there!
              element.setIA(new Nug( true, lbatchElement));
          }
       }
    }


    public Nug setValue(Nug cel)
    {
        Nug value = cel.getIA(lvalue);
        Nug type = cel.getIA(ltype);
		// Type "constant blank" (any case) forces an empty value. A missing value node is created,
		// and an existing one is blanked in place.
		if(type != null && type.eS().equalsIgnoreCase("constant blank"))
		{
			if(value == null)
					value = new Nug("", lvalue);
			else
				  value.aS("");
		}
       
        return value;
    }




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
      
		   Nug fv = getFieldValues(fld, resultSet); //looks in dx for the value referenced in the field element
          
		   setAttCount(0);
           
           int k=0;
    	   NugCur evC =NugCur.getInst(fv);

           // If the field name yields nothing, the element's name is tried as an alias. The probe
           // advances the cursor, so it is cleared before the loop.
           if(evC.getNext() == null){
              fv = getFieldValues(name, resultSet);   //if nothing is found...check for a alias field name
           }
           evC.clear();

		   Nug nval;

           while((nval= evC.getNext())!= null)
           {       
                // With translation "DataElement", each value is rewritten before the duplicate
                // check below, so the check compares translated values.
                if(tr != null && tr.eS().equalsIgnoreCase("DataElement"))
                {
                     nval.aS(fetchAttValue(nval.eS(), "DataElement", currentElement, currentElement));
                     setDataElement = true;
                }
                // A value is skipped when its label or its text (case-insensitive) matches the
                // last value written. k counts only written values. For labels A, A, B, two values
                // are written.
                if(temp == null || !((temp.eLabel().eS().equalsIgnoreCase(nval.eLabel().eS())) ||
                        temp.eS().equalsIgnoreCase(nval.eS())))
                {    
                   temp = nval;
                   // isCopy performs the OUTBOUND copy as a side effect. When it returns true, the
                   // normal write is skipped.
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

  


	public boolean isCopy(Nug currentElement)
	{
		boolean copied = false;
        Nug we = currentElement.getL(lWorkElement);
		if(we != null)
		{
			// The match on "OUTBOUND" is case-sensitive, unlike most comparisons in this class.
			if(we.getIA(ltype) != null && we.getIA(ltype).eS().equals("OUTBOUND"))
			{
				copied = true;
				copyMe(currentElement, we);
			}
		}
		return copied;
	}


	public void copyMe(Nug currentElement, Nug wrkEl)
	{
		Nug p = getInbound();   
        Nug pT = getInbound();
		Nug fromN = wrkEl.getIA(lvalue);
		Nug toN = wrkEl.getIA(lxpath);
		String fromP = fromN.eS();
		String toP =  toN.eS();
		// Both paths start at inbound. The value path is only walked and stops before its last
		// segment. Missing segments of the xpath are created, except its last. For value "A.B.C"
		// and xpath "X.Y.C", p ends at A.B and pT at X.Y.
		StringTokenizer st = new StringTokenizer(fromP, ".");
		String tok = null;
		String fromE = fromP.substring(fromP.lastIndexOf('.')+1).trim();
		Nug FromN = Lug.really(fromE);
		String toE = toP.substring(toP.lastIndexOf('.')+1).trim();
		while(st.hasMoreElements())
		{
			tok = st.nextToken();
			Nug ltok = Lug.Really(tok);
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
				pT = pT.insTail((new Nug("", ltok)));
			}
		}
		// Children labelled with the value's last segment are copied only when the target has none
		// yet, so repeated calls do not duplicate them. Labels are compared by identity, as
		// elsewhere in this class.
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

        StringTokenizer st = new StringTokenizer(xpath.eS(), ".");

	    int l=0;
        boolean isBodid = false;
		// Segments before the one equal to name build the parent chain. The matching segment
		// (case-insensitive, trimmed) receives the value. A segment like "Name@type" yields
		// element "Name", and the rest goes to addAttributesToList.
		while(st.hasMoreElements())
		{
		        l++;
                elName = (st.nextToken()).trim();
				// Once BODIDIdentifier is seen, later segments build no parents, and the named
				// element is not inserted under a parent or through insertParent.
				if(elName.equalsIgnoreCase("BODIDIdentifier"))
                   isBodid = true;
				j = elName.indexOf('@');
                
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
				
				if(elName.equalsIgnoreCase(name.eS().trim()))
				{
				    boolean special = hasSpecial(currentElement);
				    n = setElValue(n, nval, currentElement, special, defaultValue, value, parent, ee, resultSet);

					if(emptyPath != null && !emptyPath.isEmpty() && (isEmptyPath(currentElement)))
					{
							n.aS("");										
					}

                    //check for rules  
              
                    Nug expRule = getExpressionRule();
            
                    currentElement.getIA(lxpath);
                    Nug pf = n.getL(lpass);               
                    boolean noout = false;
    
                    // A false pass flag under rule AddElementIfTrue suppresses output of the
                    // element.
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

				    // After setSrid the head child is deleted. The variation id comes from
				    // updateXID, using the UseVariation entry of the result set, or "datetime"
				    // when absent.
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

	        		if (currentElement.getIA(ltranslation) != null && currentElement.getIA(ltranslation).eS().equalsIgnoreCase("revisionid"))
			        	setRevisionId(n);

				    String s = currentElement.getIA(lxpath).eS();
                    
                    // validate decides output only when nothing has suppressed it yet and the
                    // value is not REMOVE_ELEMENT. The pass child is removed first.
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
                         // The parent path is the xpath without its last segment ("A.B.C" gives
                         // "A.B"). A path without dots is used whole.
                         if(s.indexOf(".")== -1)
                         {
                              removeParent(currentElement, parent, attList, s.substring(0));
                         }
                         else
						 {
							 removeParent(currentElement, parent, attList, s.substring(0, s.lastIndexOf('.')));
						 }

						  
					}
                    
                    if (!(noout) && n != null && parent != null && (isBodid == false))
					{	
                        if(!(n.eS().equalsIgnoreCase("REPEATING_ELEMENT")) && !(n.eS().equalsIgnoreCase("REMOVE_ELEMENT")))
						{
							if(n.getIA(lRepeatingElement) != null)
							{
								//handle multiple addresses
								n = mlsSupportForAddress(n, currentElement, parent);
								NugCur nc = NugCur.getInst(n);
								Nug nn = null;
								while((nn = nc.getNext()) != null)
								{
									nn = removeExtras(nn);
									// Under an envelope parent, the Envelope node of inbound is
									// deleted and each repeated item is appended to inbound
									// instead.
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

                                
                       if(n != null && (noout == false) && !(n.eS().equalsIgnoreCase("REPEATING_ELEMENT")) && !(n.eS().equalsIgnoreCase("REMOVE_ELEMENT")))
                       {
                           n = removeExtras(n);  
                           insertParent(n);
                       }
                    }
				}
				else
				{
					if(isBodid == false)
					{
						if(parent == null)
						   parent = haveParentNode(n, attList, getInbound(), parent);
						else
						   parent = haveParentNode(n, attList, parent, parent);
					}
				}
		}
       
        attList.delAll();
		attList = null;
    }

	/**
	 * With more than one direct Address child, they are merged into one. Otherwise nested Address
	 * nodes are reordered.
	 */
	public Nug mlsSupportForAddress(Nug n, Nug element, Nug parent)
	{
		int numAddresses = getAddressCount(n);
		if(numAddresses > 1)
			return makeMyAddress(numAddresses, n, parent);
		return getCommunicationAddCnt(n, element);
	}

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

		// Children of each Address are grouped: those with sequence first, then those with
		// languageID, then the rest. A child with both goes to the sequence group.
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
			// Output order is language, then sequence 1 to 6, then others. A sequence outside
			// 1..6, such as 7 or 0, is dropped.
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
			// Unlike replaceMyAddress, this gathers Address nodes one level deeper, inside
			// children that hold an Address.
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

	public Nug getCommunicationAddCnt(Nug n, Nug element)
	{
		Nug lCommunication = Lug.really("Communication");
		NugCur nc = NugCur.getInst(n);
		Nug nxt = null;
		while((nxt = nc.getNext()) != null)
		{
			if(nxt.eLabel() != lAddress && nxt.getL(lAddress) != null)
			{
				// The returned node is not used. The rebuilt Address is attached in place by
				// updateMyMsg.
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

	public Nug updateMyMsg(Nug oMsg, Nug addMsg)
	{
		NugCur nc = NugCur.getInst(oMsg);
			Nug nxt = null;
			int cnt = 0;
            boolean found = false;
			// Top-level Address children are deleted until the first child holding an Address.
			// That child loses its own Address children. cnt records its position for the second
			// pass.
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
			// All original Address children are removed, and the single merged one is appended at
			// the tail.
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

	public Nug replaceElement(Nug sav, Nug seq, Nug n)
	{
		NugCur nc = NugCur.getInst(sav);
		Nug nxt = null;
		while((nxt = nc.getNext()) != null)
		{
			Nug cseq = nxt.getIA(lsequence);
			// Acts as an if. Only the first child with the same label and sequence number has its
			// Address replaced.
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
    
 
	   
}
