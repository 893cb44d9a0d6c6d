package com.branerix.xmg.runtime;

import com.branerix.xmg.inoutbox.BatchEntry;
import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

/**
 * This class provides a condition evaluator for processing condition
 * statements for an object. A condition object contains zero or more
 * condition items. A condition item has a type such as if, else, none,
 * while, ArithmeticExpression or external. An if statement carries an
 * expression that is not empty. The else branch is evaluated when the
 * current pass state is false.
 */
public class ExpressionEvaluator {
	public static final Nug lCONDITION = Lug.Really("Condition");
	public static final Nug lEXPRESSION = Lug.Really("expression");
	public static final Nug lNAME = Lug.Really("name");
	public static final Nug lTYPE = Lug.Really("type");
	public static final Nug lEXECUTE_WORK_ELEMENT = Lug
			.Really("ExecuteWorkElement");
	public static final Nug lWORK_ELEMENT = Lug.Really("WorkElement");
	public static final Nug lExecuteMethod = Lug.Really("executeMethod");
	public static final Nug lADD_ELEMENT = Lug.Really("addElement");
	public static final Nug lprocessed = Lug.Really("processed");
	public static final Nug lMETHOD = Lug.Really("method");
	public static final Nug lBpcsDoc = Lug.Really("BpcsDoc");
	public static final Nug lMessageDetails = Lug.Really("MessageDetails");
	public static final Nug lErrMsg = Lug.really("ErrMsg");
	public static final Nug lMessageId = Lug.really("MessageId");
	public static final Nug laction = Lug.Really("action");
	public static final Nug lsql = Lug.Really("sql");
	public static final Nug lvariableType = Lug.Really("variableType");
	public static final Nug lvalue = Lug.Really("value");
	public static final Nug ldefaultValue = Lug.Really("defaultValue");
	public static final Nug lrepeatingElement = Lug.really("repeatingElement");

	public static final Nug lVerbInstruction = Lug.really("VerbInstruction");
	public static final Nug lverb = Lug.Really("verb");
	public static final Nug lEnvelope = Lug.Really("Envelope");
	public static final Nug lLoopElement = Lug.Really("loopElement");
	public static final Nug lRemoveElement = Lug.Really("removeElement");
	public static final Nug lmakeSubfileElement = Lug.Really("makeSubfileElement");
	public static final Nug lsearchElement = Lug.Really("searchElement");
	public static final Nug lExitProcessInstruction = Lug.really("ExitProcessInstruction");
	public static final Nug lnode = Lug.Really("node");
	public static final Nug lreturnStatus = Lug.Really("returnStatus");
	public static final Nug lreturnPI = Lug.really("returnPI");
	public static final Nug llastInstruction  = Lug.Really("lastInstruction");
	public static final Nug lLXAEmptyProcessed  = Lug.Really("LXAEmptyProcessed");			
	public static final Nug lforEachElement =  Lug.Really("forEachElement");
	  public static final Nug lHugeBodEntry = Lug.Really("HugeBodEntry");
	  		
	  public static final Nug lStatement  = Lug.really("Statement");
	  public static final Nug lCollection = Lug.really("Collection");
	  public static final Nug lError      = Lug.really("Error");
	
	public static final Nug lSQLFailure   = Lug.Really("SQLFailure");
	public static final Nug lSQLSuccess   = Lug.Really("SQLSuccess");
	
	public static final Nug ldatabaseVariable = Lug.really("databaseVariable");
	public static final Nug lExecuteInstruction = Lug.really("ExecuteInstruction");

	private Nug result;
	private Nug bpcsdoc = null;
	private Nug tempBpcsDoc=null;
	private Nug outbound = null;
	private String name;
	private String noun;
	private String method = null;
	private BatchEntry be = null;
	 private Nug security = null;
	private NugCur wsMsg=null;
	  
	 

	private String parseSqlStatement(String sql, Nug Inbound,Nug outbound) {
		String ss = null;
		StringBuffer buffer = new StringBuffer();
		// fetch the value from the current sql statement
		String value =null;
		int k = sql.indexOf(':');
		int endp = -1;
		int apos = -1;

		int i = 0;
		while (k > 0) {
			int x = 0;
			for (x = i; x < k; x++) {
				buffer.append(sql.charAt(x));
			}

			String s = sql.substring(k);
			int end = s.indexOf(' ');
			if (end == -1) {
				ss = s.substring(0);
			} else {
				ss = s.substring(0, end);
			}
			// at this point ss should contain the ":CUENUM) or ':CUENUM' or
			// :CUENUM or more
			if (ss.indexOf('\'') != -1 || ss.lastIndexOf(')') != -1) {
				// fix the case there there is a problem with the single quote
				// or parentheses
				int l = ss.indexOf('\'');
				x = ss.lastIndexOf(')');

				if (x != -1) {
					int y = ss.indexOf(')');
					if (y <= x) {
						// cut off the closing parentheses, they are appended again later
						ss = ss.substring(0, y);
						endp = (x - y) + 1;
					} else {
						endp = x + 1;
					}
				} else if (l != -1) {
					if (end == -1) {
						apos = ss.lastIndexOf('\'');
					} else {
						apos = end - 1;
					}

					ss = ss.substring(0, ss.length() - 1);
				}
			}
			// check if value is inside a string literal within the sql
			// if the next item from the buffer is a char, it is in a string
			// literal

			char ch = buffer.charAt(buffer.length() - 1);
			if (ss.equals(":") // single adhoc ':' or beginning of
								// a message tag:MsgTag1
					|| (ss.indexOf(":") != ss.lastIndexOf(":")) 
					|| Character.isLetterOrDigit(ch)) {
				// there are multiple ':' occurrences or it is nested in a literal,
				// pass it out unmodified.
				value =ss;
			} else {
				// fetch the value of the msg element
				value = getValueFromMsg(ss,null,Inbound,outbound);
			}
			if (value != null) {
				// replace all the single quotes with 2 single quotes
				value = escapeSingleQuote(value);
				buffer.append(value);
			}else{
				buffer.append(value);
			}

			if (apos > -1 && !value.startsWith("'")) {
				buffer.append("'");
			}else if (apos >-1 && value.startsWith("'")){
				buffer.append("'");
			}
			// closing parentheses

			if (endp != -1) {
				for (int c = 0; c < endp; c++) {
					buffer.append(")");
				}
			}

			i = 0;
			apos = -1;
			endp = -1;
			if (s.indexOf(' ') > -1) {
				sql = s.substring(s.indexOf(' '));
				k = sql.indexOf(':');
			} else {
				k = 0;
				sql = "";
			}
		}

		return buffer.toString() + sql;
	}

	public String escapeSingleQuote(String value) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			if (value.charAt(i) == '\'') buf.append('\'');
			buf.append(value.charAt(i));
		}
		return buf.toString();
	}

	/**
	 * Runs a condition tree against an inbound message. The root condition
	 * or any of the inner conditions can be passed in.
	 * 
	 * @param condition -
	 *            a tree consisting of condition logic
	 * @param pass -
	 *            a boolean indicating a success match
	 * @param inbound -
	 *            an inbound message
	 * @return the pass state after processing
	 */
	public boolean processCondition(Nug condition, boolean pass,
			Nug inbound) {
		String expType = null;
		boolean done = false;
		
		   Nug a = inbound.getL(lExitProcessInstruction);
	       
		if (condition != null && condition.getHead() == null) {
			// this should add an envelope to the top
			// of the head so it can properly scan
			// the next level.
			
			Nug n = new Nug("", lEnvelope);
			n.insTail(condition);
			condition = n;
		}
		  Nug resN = new Nug("", lBpcsDoc);
	   
		final NugCur nc = NugCur.getInst(condition);
		Nug currentCondition = null;
		noun = inbound.eLabel().eS();
		Nug type=null;
		Nug mnug = inbound.getIA(lNAME);
	    if (mnug == null && inbound.getHead() != null) {
	    	mnug = inbound.getHead().getIA(lNAME);
	    }
		if (mnug != null) {
			method = mnug.eS();
			result.replL(new Nug(method, lMETHOD));
		}
	
		while (!done && (currentCondition = nc.getNext()) != null ) {
			type = currentCondition.getIA(lTYPE);
			done = checkInboundLoop(type, currentCondition,  inbound);
			
			Nug met = currentCondition.getIA(lMETHOD);
			if (type != null && !type.eS().equalsIgnoreCase("none")) {
				Nug action = currentCondition.getIA(laction);
				Nug exp = currentCondition.getIA(lEXPRESSION);
				expType = type.eS();
				if (action != null && exp == null && !type.eS().equalsIgnoreCase("else")) {
					pass = processActionType(type,currentCondition,inbound);
					if (pass) {
						// then process any
						// child actions
						processCondition(currentCondition, pass,inbound);
					}
				}
				
				if ((exp != null && exp.eS().trim().length() > 0)
						|| (!pass && 
								expType.equalsIgnoreCase("ELSE"))) {
				   
				  
				  Nug execM = currentCondition.getIA(lExecuteMethod);
					if (expType.equalsIgnoreCase("ArithmeticExpression")) {
						 Nug we = currentCondition.getL( lWORK_ELEMENT);
						 Nug   v = processCalculateEpxression(currentCondition, bpcsdoc, inbound,null);
						 if (we != null && v != null) {
							 we.setIA(v);
							 setWorkElement(we,outbound,resN);
						 }
					} else if (expType.equalsIgnoreCase("while")) {
					  pass=processTheWhile( currentCondition, inbound,   outbound);
					}else if (expType.equalsIgnoreCase("if")
							|| (!pass)) {
						pass = processIfConditions(type,currentCondition,inbound,exp,pass,expType);
						
						if (pass) {
							boolean batchAbort = (be != null && be
									.getBatchAbort() == 1);

							if (execM != null && execM.eS().equalsIgnoreCase("exitprocessinstruction")) {
								
								if (outbound!= null && !batchAbort) outbound.insTail(new Nug("true",lLXAEmptyProcessed));
								done=true;
								Log.addLog(350, "exitingPI",
										"ExpressionEvaluator");

							} else if (met != null
									&& met.eS().equalsIgnoreCase(
											"exitprocessinstruction")) {
								if (outbound != null && !batchAbort)
									outbound.insTail(new Nug("true",
											lLXAEmptyProcessed));
	
								
								checkForReturnStatus(currentCondition,
										outbound, inbound);
								
								done=true;
								inbound.insTail(new Nug("true",lExitProcessInstruction));
								Log.addLog(350, "exitingPI",
										"ExpressionEvaluator");
		
							} else { 
								
								pass  = processCondition(currentCondition, pass, inbound);
								 if (getOutbound().getHead() != null && wsMsg != null){ 
									if (!inbound.eSLabel().equals(wsMsg.getColl().eSLabel())	){
										 a = inbound.getInstaTellMe();
									     NugCur ac = NugCur.getInst(a);
									     inbound = wsMsg.getColl();								     
									     Nug k = null;
									     while ((k = ac.getNext())!= null) {
									    	 inbound.setIA(k);
									     }
									     ac.release();
								 }
								}
								if (outbound.eLabel() == lMessageDetails) { 
									setOutbound(outbound);
									// in this case, we ran across a message details in work element
									// we need to stop running at this point and let the results be
									// processed
									if (outbound.getL(lExitProcessInstruction) != null ) {
										done = true;
									}
								}
						    }
						}
					}
				}

				  if (expType.equalsIgnoreCase("external")) {
					Log.addLog(312, "ExternalInst:" + expType,
							"ExpressionEvalutor:hasExternal");
					processExternalCondition(currentCondition, inbound);
				}
				if (currentCondition.getIA(lNAME) != null) {
					Nug nxtInstruction;
					Nug returnPi = currentCondition.getIA(lreturnPI);
					final String name = currentCondition.getIA(lNAME).eS();
					nxtInstruction = null;
					if (returnPi != null) {
						nxtInstruction = getCachedPI(currentCondition, returnPi);
					} else {
						nxtInstruction = fetchInstruction(name.trim(), 5);
					}
					inbound = doNxtInstruction(nxtInstruction,currentCondition,inbound,null);
				    Nug amethd=nxtInstruction.getIA(lMETHOD);
				    boolean processed = inbound.getL(lprocessed).eBoo();
                    if (amethd!= null && amethd.eS().equalsIgnoreCase("exitprocessinstruction")) {	
                    	done=true;
                    	pass=false;
                    	processed=true;
                    }	
				    if (!processed) {
   					    processCondition(nxtInstruction, pass, inbound);
   				    }
   				    inbound.delL(lprocessed);	
				   
				} else if (currentCondition.eLabel() == lWORK_ELEMENT) {
				    setWorkElement( currentCondition, inbound, resN);
			    }	
			} else {
				// none type
				if (currentCondition.getIA(lRemoveElement)!= null) {
					Nug n = new Nug(
				    currentCondition.getIA(lLoopElement).eS(),lRemoveElement);
				    Nug node = currentCondition.getIA(lnode);
				    if (node != null) {
				    		n.setIA(node);
				    }
				    if (met != null)  n.setIA(met);
				    if (node == null && met == null) removeMe(n,inbound);
					inbound.insTail(n);
			    } else if (currentCondition.getIA(lmakeSubfileElement)!= null) {
			    
					Nug n = new Nug(
				    currentCondition.getIA(lLoopElement).eS(),lmakeSubfileElement);
				    Nug node = currentCondition.getIA(lnode);
				    if (node != null) {
				    		n.setIA(node);
				    }
				    if (met != null)  n.setIA(met);
					inbound.insHead(n);
			    } else if (currentCondition.getIA(lsearchElement)!= null) {
			    
					Nug n = new Nug(
				    currentCondition.getIA(lLoopElement).eS(),lsearchElement);
				    Nug node = currentCondition.getIA(lnode);
				    if (node != null) {
				    		n.setIA(node);
				    }
				    if (met != null)  n.setIA(met);
					inbound.insHead(n);
			    } else if (currentCondition.getIA(lforEachElement)!= null) {
				   processTheForEachElement(currentCondition, inbound);
				 } else if (currentCondition.getIA(lNAME) != null) {
				 // insert a verb into results
							Nug returnPi = currentCondition.getIA(lreturnPI); 
							Nug last     = currentCondition.getIA(llastInstruction);
					
					       if (currentCondition.eLabel() == lVerbInstruction) {
																  
							   insertDoc( new Nug(currentCondition.getIA(lNAME).eS() ,lverb),false);
							   outbound.insTail(new Nug(currentCondition.getIA(lNAME).eS() ,lverb));
					                                       }
							else if (last != null) {
							   if (!isInbound(inbound)) senddMesToOutbox(outbound, inbound);
							}
							   
						     else {	
						       Nug nxtInstruction = null;
											if (returnPi != null) {
												nxtInstruction = getCachedPI(currentCondition, returnPi);
											} else {
												nxtInstruction = fetchInstruction(currentCondition.getIA(
														lNAME).eS(), 5);
											}
											Nug returnStatus = currentCondition.getIA(lreturnStatus);
			                  inbound = doNxtInstruction(nxtInstruction,currentCondition,inbound,resN);								
							
										if (nxtInstruction == null) {
											Log.addLog(300, currentCondition,
													"ExpressionEval:missing instruction name");
									    }
								     Nug amethd=null;
									    if (nxtInstruction != null)  amethd=nxtInstruction.getIA(lMETHOD);
									    boolean processed = inbound.getL(lprocessed).eBoo();
				                        if (amethd!= null && amethd.eS().equalsIgnoreCase("exitprocessinstruction")) {	
				                        	done=true;
				                        	pass=false;
				                        	processed=true;
				                        }	
									    if (!processed) {
					    				    processCondition(nxtInstruction, pass, inbound);
					    			    }
					    			    inbound.delL(lprocessed);	
				}	
			  } else if ((currentCondition.eLabel() == lEXECUTE_WORK_ELEMENT ||
					   currentCondition.eLabel() == lWORK_ELEMENT) && currentCondition.getIA(lADD_ELEMENT) != null) {
					setWorkElement(currentCondition,inbound,resN);
					 					
			} else if (currentCondition.eLabel() == lHugeBodEntry) {

				 processTheEntry(currentCondition, inbound);
			}
			
			 else if (currentCondition.eLabel() == BodBuilder.lSqlDefinition) {
				Nug isrepeating = currentCondition.getIA(lrepeatingElement);
	           if (isrepeating != null && isrepeating.eS().equalsIgnoreCase("true")) {
				 processCursorSqlStatement(currentCondition,inbound,bpcsdoc);
	           }else {
	            processSqlStatement(currentCondition,inbound,bpcsdoc);
	            // query has a condition apply the condition to any values returned
				    if (currentCondition.getL(lStatement)!= null &&
						currentCondition.getL(lStatement).getL(lCONDITION) != null ) { 
					      pass=processCondition(currentCondition.getL(lStatement),pass,inbound);
					    
				    }
	           }
			}
		}
		}
		nc.release();

		return pass;
    }
	public void removeMe(final Nug loopEl, final Nug inbound) {
		
		final int pi = loopEl.eS().indexOf(".");
		
			deleteFromInbound(loopEl, inbound);
	
	}
	public void processCursorSqlStatement(final Nug condN, Nug inbound,Nug resultSet){
	    
		    
		Nug nxt = condN.getL(lStatement);
		Nug fs = nxt != null ? nxt.getL(lSQLFailure) : null;
		Nug suc = nxt != null ? nxt.getL(lSQLSuccess) : null;
		Nug lFromSqlDef = Lug.really("FromSqlDef");
	    Nug n = null;
	    Nug val=null;
	    if (nxt != null && nxt.eLabel() == lStatement) {
	    Nug execmsg = new Nug("",lBpcsDoc);
        Nug statement = new Nug("",lStatement);
        String mysql = "";
	    if (resultSet != null && resultSet.getHead() == null) {
	      	mysql = fetchSubstitutedData(nxt.getIA(lsql).eS(),inbound,inbound,inbound);
	    } else {
	      	mysql = fetchSubstitutedData(nxt.getIA(lsql).eS(),resultSet,inbound,inbound);
	    }
	    statement.aS(mysql);
        String table  =  getFrom(mysql);
        Nug collection = new Nug("1",lCollection);
        execmsg.aS("execute");
        execmsg.insTail(statement);
        execmsg.insTail(collection);
   	    MsgXCtrl msgx = FactMsgX.getFactMsgXInst();
   	    msgx.init(null,null,null,null,false,null); 
   	    msgx.setSecStuff(security);
   	    msgx.routeMsg(execmsg);
   	    boolean done = false;       
       	int cnt = 0;
       	Nug saveMe = (Nug)bpcsdoc.clone();
    	if (saveMe.getHead() != null) {
    		saveMe.insHead(new Nug(true,lFromSqlDef));
    	}
    	while (!done && 	(n = getNext(msgx)) != null) {
   	  		  resultSet = n;
   	  		  done= (n.getHead() == null);
   	  		  if (!done){ 
   	  		  if (suc!= null) resultSet=addToResult(resultSet,suc,table);
   	  		  }
   	  		  else {
      	   	  		// add failure to result set
   	  			  if (fs!=null && resultSet != null) resultSet=addToResult(resultSet,fs,table);
   	  		 }
   	  		NugCur ncc = NugCur.getInst(nxt);
          if (nxt.getL(lCONDITION) != null ) {
   	  		  // process the condition
   	  		  inTempBpcsDoc(bpcsdoc,tempBpcsDoc);
   	  		  if (resultSet !=null) {
   	  			resultSet = addSaveMe(resultSet,saveMe);
   	  			bpcsdoc = resultSet;
   	  		  } 
   	  		  if (tempBpcsDoc != null) inTempBpcsDoc(bpcsdoc,tempBpcsDoc);
   	  		  processCondition(nxt,true,inbound);
   	  	  }
          ncc.release();
   	  	  resultSet = clearTemp(resultSet,table);
	      resultSet = null;
	   }
       msgx.setRetEnv(null);
       msgx.release();
       msgx = null;
    	if (saveMe.getL(lFromSqlDef)!= null) saveMe.delL(lFromSqlDef);
    	bpcsdoc = saveMe;

	  }

	}
	protected Nug addSaveMe(final Nug resultN,final Nug sav) {
		NugCur nc=  NugCur.getInst(sav);
		Nug nxt = null;
		while ((nxt = nc.getNext())!= null) {
			resultN.insTail(nxt);
		}
		nc.release();
		return resultN;
	}
	
	     
	public  void checkForReturnStatus(final Nug currentCondition,final  Nug outbound, Nug inbound) {
		NugCur nc = NugCur.getInst(currentCondition);
		Nug nxt = null;
		
		while ((nxt = nc.getNext())!= null) {
		  Nug retStat = nxt.getIA(lreturnStatus);
		    if (nxt.eLabel() == lExecuteInstruction 
				  && retStat != null) {
		    	Nug error = makeError(nxt,inbound);
		    	outbound.insTail(error);
		  } else if (nxt.eLabel() == lExecuteInstruction) {
			  Nug nxtInstruction = fetchInstruction(nxt.getIA(lNAME).eS(), 5);
			  inbound = doNxtInstruction(nxtInstruction,currentCondition,inbound,outbound);
		  }
		}
		nc.release();
	}
    public Nug makeError(Nug  n, Nug inbound) {
    	NugCur nc = new NugCur(n);
    	Nug nxt = null;
    	Nug errM = new Nug("",lMessageDetails);
    	Nug eror = new Nug("",lError);
    	Nug type = null;
    	while ((nxt = nc.getNext())!= null) {
    		 type = nxt.getIA(lvariableType);
    		Nug val = nxt.getIA(lvalue);
    		Nug err = fetchValueFromMsg(val.eS(), inbound);
    		if (err != null && type != null) {
    			if (type.eS().equalsIgnoreCase("MessageID")) {
    			    eror.insTail(new Nug(err.eS(),lMessageId));
      			    eror.insTail(new Nug(err.eS(),lErrMsg));
    			} else {
    				// just insert value........
    				eror.insTail(new Nug(err.eS(),Lug.Really(err.eSLabel())));
    			}
    		}
    	}
    	errM.insTail(eror);
    	return errM;
    }
    public Nug getNext(MsgXCtrl msgx) {
    	if (msgx != null ) {
    		Nug execmsg = new Nug("",lBpcsDoc);
    		execmsg.aS("GetNext");
    		msgx.routeMsg(execmsg);
    		if  (msgx.getRetEnv()!= null && msgx.getRetEnv().getHead() != null) return msgx.getRetEnv().getHead();
    		
    	}
    	return null;
    }
    public Nug clearTemp(Nug resultSet,String table) {
    	NugCur nc = NugCur.getInst(resultSet);
    	Nug n = null;
    	while ((n = nc.getNext())!= null) {
    		if (n.eSLabel().equalsIgnoreCase(table)  && n.eS().equalsIgnoreCase("temp")) {
    			nc.del();
    		}
    	}
    	nc.release();
    	return resultSet;
    }
    public Nug addToResult(Nug rs, Nug rsv, String table) {
  	  if (rsv != null) {
  		  NugCur nc = NugCur.getInst(rsv);
  		  Nug nn = null;
  		  Nug eLabel = Lug.Really(table);
  		  while ((nn = nc.getNext())!= null) {
     		    Nug dv = nn.getIA(ldefaultValue);
  			    Nug  dbv = nn.getIA(ldatabaseVariable);
  			    if (dv != null && dbv != null)  {
  			      String fld =  dbv.eS();
  			      int col = dbv.eS().indexOf(".");
  			      if (col != -1) fld = fld.substring(col+1);
  			      if (rs.eLabel()==lBpcsDoc && rs.getL(lBpcsDoc) != null) {
  			    	  rs.getL(lBpcsDoc).aS("temp");
  		              rs.getL(lBpcsDoc).aLabel(Lug.Really(table));
  		          } else if (rs.eLabel() == lBpcsDoc && rs.getL(lBpcsDoc) == null) {
     		          rs.insTail(new Nug("temp",Lug.really(table)));   			  	  
  		          }
     		      Nug inN = new Nug(dv.eS(),Lug.Really(fld));
     		      if (rs.getL(inN.eLabel()) == null) {
     		    	 rs.getL(eLabel).insTail(inN);
     		      } else {
     		    	 rs.getL(eLabel).replL(inN);
     		      }
  			    }
  		  }
  		  nc.release();
  	  }
  	  	return rs;
    }
}
