package com.branerix.xmg.runtime;

import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

 public class ExpressionEvaluator {

	public static final Nug lCONDITION = Lug.Really("Condition");
	public static final Nug lEXPRESSION= Lug.Really("expression");
	public static final Nug lNAME = Lug.Really("name");
	public static final Nug lTYPE = Lug.Really("type");
	public static final Nug lWORK_ELEMENT = Lug.Really("WorkElement");
	public static final Nug lInsertNonExisting = Lug.Really("InsertNonExisting");
	public static final Nug lADD_ELEMENT = Lug.Really("addElement");
	public static final Nug lXPATH = Lug.Really("xpath");
	public static final Nug lVALUE = Lug.Really("value");
	public static final Nug lCALCULATE_VALUE = Lug.Really("calculateValue");
	public static final Nug lMETHOD = Lug.Really("method");
	public static final Nug lVariableType = Lug.Really("VariableType");
	public static final Nug lvariableType = Lug.Really("variableType");
	/**
	 * Same name as lVALUE.
	 */
	public static final Nug lvalue = Lug.Really("value");
	public static final Nug lConcatenation = Lug.Really("Concatenation");
	public static final Nug lverb = Lug.Really("verb");
	public static final Nug lLoopElement = Lug.Really("loopElement");
	public static final Nug lSubstring = Lug.Really("Substring");
	public static final Nug linboundPath = Lug.Really("inboundPath");
	public static final Nug lSubstringField = Lug.Really("SubstringField");
	public static final Nug lResetElement = Lug.really("ResetElement");
	public static final Nug lend = Lug.Really("end");
	public static final Nug llength = Lug.really("length");
	public static final Nug lstart = Lug.Really("start");
	public static final Nug lfromFortress = Lug.Really("fromFortress");
	public static final Nug lmessageID = Lug.Really("messageID");
	public static final Nug lformatRule = Lug.Really("formatRule");
	public static final Nug lprecision = Lug.Really("precision");
	public static final Nug lactionType= Lug.Really("actionType");
	public static final Nug lstartPosition=Lug.really("startPosition");
	public static final Nug lnumberOfCharacters=Lug.really("numberOfCharacters");

	private Nug result;
	private Nug bpcsdoc = null;
	private Nug tempBpcsDoc = null;
	private Nug outbound = null;
	private String currentExpression = null;
	private LXBODTranslation lxbodT = null;
	private BodBuilder bld = null;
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
}
