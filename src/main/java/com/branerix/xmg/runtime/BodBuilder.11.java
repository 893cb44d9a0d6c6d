package com.branerix.xmg.runtime;

import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

public class BodBuilder implements Runnable {
	
	
	
	public static final Nug lfield = Lug.Really("field");
	public static final Nug lname = Lug.Really("name");
	public static final Nug lxpath = Lug.Really("xpath");
	public static final Nug lBpcsDoc = Lug.Really("BpcsDoc");
	public static final Nug lvalue = Lug.Really("value");
	public static final Nug lConcatenation = Lug.Really("Concatenation");
	public static final Nug lTimestamp = Lug.Really("Timestamp");
	public static final Nug lDateTime = Lug.Really("DateTime");
	public static final Nug lVariables = Lug.Really("Variables");
	public static final Nug ltimesep = Lug.Really("timesep");
	public static final Nug ldatesep = Lug.Really("datesep");
	public static final Nug ltimeField = Lug.Really("timeField");
	public static final Nug ldateField = Lug.Really("dateField");
	public static final Nug lExecuteInstruction = Lug.Really("ExecuteInstruction");
	public static final Nug lParameters = Lug.Really("Parameters");
	public static final Nug lapiField = Lug.Really("apiField");
	public static final Nug lexpressionRule = Lug.Really("expressionRule");
	public static final Nug lCondition = Lug.Really("Condition");
	public static final Nug lexpression = Lug.Really("expression");
	public static final Nug lWorkElement = Lug.Really("WorkElement");
	public static final Nug ltype = Lug.Really("type");
	public static final Nug lexecuteMethod =Lug.Really("executeMethod");
	public static final Nug lclasstype = Lug.Really("classtype");
	public static final Nug lRepeatingElement = Lug.Really("repeatingElement");
	public static final Nug lRepeatingChildren = Lug.Really("RepeatingChildren");
	public static final Nug lConditionedMappings = Lug.Really("ConditionedMappings");
	public static final Nug lsubstring =Lug.really("Substring");
	public static final Nug lCurrentElement = Lug.Really("CurrentElement");
	public static final Nug lStatement =Lug.Really("Statement");
	
	Nug inbound = null;
	
	
	
	
	/**
	 * found is local to each call, so every level visited that has no child with this label,
	 * including each nested subtree, gets its own new node inserted at its head. Labels are
	 * compared with ==, as throughout this class.
	 */
	public void resetValue(Nug bpcsdoc, String label, String value) {
		
		Nug sn = Lug.Really(label);
		
		NugCur nc = NugCur.getInst(bpcsdoc);
		Nug nxt = null;
		boolean found = false;
		while((nxt=nc.getNext())!=null) {
			
			// Only children with children of their own are searched deeper; a leaf with another
			// label is left alone.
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
	 * The evaluator reads from resN when given; either way it is left pointing at resultSet on
	 * return.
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
		// Stops at the first condition that passes; an "else" entry always passes, so it ends the
		// chain when reached.
		while((pass==false)&&(exp=ccur.getNext())!=null) {
			
			Nug expr = exp.getIA(lexpression);
			type = exp.getIA(ltype);
			Nug wkel = exp.getL(lWorkElement);
			Nug insN = exp.getL(lExecuteInstruction);
			exeM = exp.getIA(lexecuteMethod);
			if(expr!=null&&type.eS().equalsIgnoreCase("arithmeticexpression")){
				v = ee.processCalculateEpxression(exp, resultSet, inbound, value);
				// A result starting with "null" is replaced by the default value when one is
				// given.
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
					// A passing condition that has its own Condition children redirects the cursor
					// into them and clears pass, so the loop goes on evaluating the nested chain
					// instead of stopping.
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
				// With the empty flag set, a passing condition yields the marker instead of a
				// mapped value.
				if(pass==true&&empty==true){
					
					value.aS("ADAPTER_EMPTY_ME");
					continue;
				}
				// && binds tighter than ||, so this branch runs whenever wkel is null, even for a
				// condition that passed, as well as for a failed non-else condition.
				if(pass ==false && !type.eS().equalsIgnoreCase("else") || wkel==null ) {
					
					if(defValue!=null&&value!=null){
						
						value.aS(defValue.eS());
						continue;
					}
					// The attribute is added only if value does not already carry one with that
					// name.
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
										// Outside a repeating element only the first child's text
										// is used, and a text starting with "null" becomes "0".
										if(repeat==null&&tv.getHead()!=null){
											
											if(tv.getHead().eS().startsWith("null")){
												
												value.aS("0");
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
								
								// "*BLANK" and "BLANK" both map to a single space.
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
						// An ApiField work element is appended to value only for the PCML call and
						// removed again once it returns.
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
							
							if(valC.getL(x.eLabel())!=null) {
								valC.delAll();
								
							}
							// Each PCML result replaces the entry with the same label in
							// resultSet, so later mappings read the new values.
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
					// A childless copy of value is put under Statement as CurrentElement so the
					// statement's Variables can refer to the element being built.
					Nug current = new Nug("",lCurrentElement); 
					current.insTail(value.cloneNoKids());
					insN.getL(lStatement).insTail(current);
					
				}
				n = executeInstruction(insN, resultSet, ee);
				
				// The first result node is added to the result set's BpcsDoc only when no node
				// with the same label is there yet.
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
					
					// Results are always attached to value under a BpcsDoc node, wrapping them in
					// one when needed.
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
			// An instruction without a type is looked up by name and run recursively; with neither
			// type nor name, value comes back unchanged.
			Nug ins = fetchInstruction(myName.eS());//go to the chest and fetch that instruction!
			if(ins!=null){
				value = executeInstruction(ins, value,isDateTime, resultSet, ee);
				
			}
		}	
		
		return value;
		
	}
	
	
	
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
			// s is the text after the first underscore, e.g. "db_CUSNO" gives "CUSNO".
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
				// Lookup order is database result, then a direct child of results, then the result
				// set.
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
		
		// value keeps its old text when no work element produced anything.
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
	 * Expects at least 12 characters in the form YYYYMMDDHHMM plus seconds, e.g. "12345678901234"
	 * gives "1234-56-78T90:12:34"; a shorter string throws StringIndexOutOfBoundsException. A null
	 * value is returned as is.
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
	 * Does nothing unless both dateField and timeField are set. A ":db_" reference is resolved
	 * through getFieldNug and its first child is used; a dotted reference uses the part after the
	 * first dot as a label in resultSet.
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
				
			// A date of "0" is treated as no date.
			if(res!=null&&!res.eS().equalsIgnoreCase("0")){
				d  = makeLxDate(res.eS(),dateF,ds);
				
			}
			
			
			df = current.getIA(ltimeField).eS();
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
				
				// A time of "0" falls back to the element's value attribute.
				if(res.eS().equalsIgnoreCase("0")&&current.getIA(lvalue)!=null)
					t = makeLxDate(current.getIA(lvalue).eS(),timeF,ts);	
				else
					t  = makeLxDate(res.eS(),timeF,ts);
				
				Nug name = Lug.Really(current.getIA(lname).eS());
				// Writes "dateTtimeZ"; without a date the attribute is set to an empty string.
				// Nothing is written when the time field is not found.
				if(d !=null)
					value.setIA(new Nug(d + "T"+ t+"Z", name) );
				else
					value.setIA(new Nug("", name) );}
			
			
		}
		
	}	
	
	
	/**
	 * Joins the date and time with the first character of each separator removed, e.g.
	 * "1234-56-78" and "90:12:34" give "12345678901234". Both separators must be non-empty. The
	 * result is a new node carrying value's label; value itself is not changed.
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
	
	
	
}//end class
