package com.branerix.xmg.runtime;

import com.branerix.xmg.inoutbox.BatchEntry;
import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import java.util.Vector;

/**
 * Handle inbound messages and build the outbound messages to be sent
 * from xmg to the bpcs server.
 */
public class ExpressionEvaluator
{

	/**
	 * Child labels are matched against these with ==, not by name.
	 */
	public static final Nug EXECUTE_INSTRUCTION	= Lug.Really("ExecuteInstruction"); 
	public static final Nug	lEXPRESSION			= Lug.Really("expression"); 
	public static final Nug	lINSTRUCTION		= Lug.Really("Instruction"); 
	public static final Nug	lNAME				= Lug.Really("name"); 
	public static final Nug	lTYPE				= Lug.Really("type"); 
	public static final Nug	lSTATEMENT			= Lug.Really("Statement"); 
	public static final Nug lWORK_ELEMENT		= Lug.Really("WorkElement"); 
	public static final Nug lprocessed			= Lug.Really("processed"); 
	public static final Nug lCONDITIONAL_LOOP	= Lug.Really("ConditionalLoop"); 
	public static final Nug	lELEMENT			= Lug.Really("element"); 
	public static final Nug lMETHOD				= Lug.Really("method"); 
	public static final Nug lBpcsDoc			= Lug.Really("BpcsDoc"); 
	public static final Nug lMessageDetails		= Lug.Really("MessageDetails"); 
	public static final Nug lErrMsg				= Lug.really("ErrMsg"); 
	public static final Nug lParameter 			= Lug.Really("Parameter"); 
	public static final Nug llooptype			= Lug.Really("looptype"); 
	public static final Nug laction				= Lug.Really("action"); 
	public static final Nug	lactionCode			= Lug.Really("actionCode"); 
	public static final Nug	lvalue				= Lug.Really("value"); 
	public static final Nug lpriority			= Lug.really("priority"); 
	public static final Nug lEnvelope			= Lug.Really("Envelope"); 
	public static final Nug	lIsInboundLoop		= Lug.Really("isInboundLoop"); 
	public static final Nug	lLoopElement		= Lug.Really("loopElement"); 
	public static final Nug	lWorkElements		= Lug.Really("WorkElements"); 
	public static final Nug	lExitProcessInstruction	= Lug.really("ExitProcessInstruction"); 
	public static final Nug lreturnStatus		= Lug.Really("returnStatus"); 
	public static final Nug lDataArea			= Lug.Really("DataArea"); 
	public static final Nug lremovePreviousResults = Lug.Really("removePreviousResults"); 
	public static final Nug lHugeBodBatchInstruction = Lug.Really("HugeBodBatchInstruction"); 
	public static final Nug lnumberOfLinesPerBatch = Lug.Really("numberOfLinesPerBatch"); 
	public static final Nug	lStatement			= Lug.really("Statement"); 
	public static final Nug lError				= Lug.really("Error"); 
	public static final Nug	lSqlResultSet		= Lug.really("SqlResultSet"); 
	public static final Nug	lIsWebService		= Lug.really("IsWebService"); 
	public static final Nug	lreset				= Lug.really("reset"); 
	// incoming message.
	private Nug 		inbM 			= null;
	// messages from added instructions.
	private Nug			result;													
	/**
	 * Envelope holding the instruction to repeat for a looping SQL instruction.
	 */
	private Nug			gotoinstruction;
	// bpcs db work file
	private Nug			bpcsdoc					= null; 	
	// temporary bpcs db work file that contains the old data.
	private Nug			tempBpcsDoc				= null; 	
	//  generated message for dataArea handleing.
	private Nug			outbound				= null; 
	// aclv term for this conversion if any.
	private String				noun;
	// xml message compiler and translator					
	private SOAPIHandler		handler;
	//  event processor.
	private BatchEntry			be				= null;	
	//  outbound message builder
	private BodBuilder 			bld 				= null;
	// security tags and values for the outbound message.
	private Nug			security				= null;	
	// holds cur's for blocks.
	private Vector 				piCache					= null; 
	//keep errors
	private Nug			errors 					= null; 
	// keep the inbound message for web service processing.
	private NugCur    			wsMsg 					= null;	
	
	
	protected Nug doNxtInstruction(Nug nxtInstruction, Nug currentCondition, Nug inbound, Nug resN) {
		boolean processed 	= true;
		Log.addLog(311, nxtInstruction, "ExpressionEvaluator:doNxtInstruction"); 
		// currentCondition must not be null; only whether it has a returnStatus attribute matters.
		boolean returnStatus = currentCondition.getIA(lreturnStatus) != null;
		if (nxtInstruction == null) {
			// do nothing.
		} 
		else {
			Nug type = nxtInstruction.getIA(lTYPE);
			if (type != null) {
				String execType = type.eS();

				if (execType.equalsIgnoreCase("SQL")) {
					Nug wrkel = null;
				 	if( nxtInstruction.getL(lSTATEMENT) != null)
				 		wrkel = nxtInstruction.getL(lSTATEMENT).getL(lWorkElements);

				 	Nug sqlResult = nxtInstruction.getL(lSqlResultSet);
				 	
				 	if (sqlResult == null) {			
						// A looping SQL instruction is kept in an Envelope: the named
						// ExecuteInstruction target when there is no Statement, otherwise the
						// instruction itself.
						if (nxtInstruction.getIA(llooptype) != null && nxtInstruction.getIA(llooptype).eS().equalsIgnoreCase("true")) {
							gotoinstruction = new Nug("", lEnvelope);
							if (nxtInstruction.getL(EXECUTE_INSTRUCTION) != null && nxtInstruction.getL(lStatement) == null) {
								Nug ni = fetchInstruction(nxtInstruction.getL(EXECUTE_INSTRUCTION).getIA(lNAME).eS(), 5);
								gotoinstruction.insTail(ni);
							} else
								gotoinstruction.insTail(nxtInstruction);
						}
						Nug x = processSqlStatement(nxtInstruction, inbound, result);
		
						// A removePreviousResults attribute on the head drops older entries with
						// the same label from bpcsdoc before the new result is inserted.
						if(x != null && nxtInstruction.getHead().getIA(lremovePreviousResults) != null)
							removePreviousNug(x, bpcsdoc);
						
						if(wrkel != null && x != null)
							setStatementWorkElements(nxtInstruction.getL(lSTATEMENT), inbound, x);
						
						// A result carrying MessageDetails is kept as errors and is not inserted
						// into the document.
						if (x != null) {
							if (x.getL(lMessageDetails) != null) {
								errors = x.getL(lMessageDetails);
							}
							else
								insertDoc(x, false);
						}
				 	}
				 	else {
				 		setResultSetData(nxtInstruction, inbound);			 		
				 	}

				} else if (execType.equalsIgnoreCase("verb")) {
					// process an xaction to send to bpcs
					NugCur nc 			= NugCur.getInst(nxtInstruction);
					Nug elements 	= nc.getHead();
					Nug actionCode	= elements.getIA(lactionCode);
					Nug priority 	= elements.getIA(lpriority);
					// Priority defaults to 4 when the verb gives none, so one is always appended.
					if (priority == null)
						priority = new Nug(4, lpriority);
					// The first verb takes bpcsdoc as the work document; later verbs reuse the one
					// already held.
					if (tempBpcsDoc != null) {
						tempBpcsDoc.aI(1);
					} else {
						tempBpcsDoc = bpcsdoc;
					}
					// This local hides the outbound field; setOutbound below is what stores the
					// new message.
					Nug outbound = bld.makeBod(getOutbound(), tempBpcsDoc, elements, noun, null, null, null, this, null,
							security);
					// if the action code is none don't send it.
					if (actionCode != null && !actionCode.eS().equalsIgnoreCase("none")) {
						// add the actioncode to the outbound message.
						outbound.insTail(actionCode);
					}
					// always send priority
					if (priority != null)
						outbound.insTail(priority);
					
					setOutbound(outbound);
					nc.release();
				} else if (execType.equalsIgnoreCase("SNAPI")) {
					processSnapiInstruction(nxtInstruction, inbound);
					
					if(returnStatus){
						Nug reset = this.outbound.getL(lreset);
						// A MessageDetails child with no reset child records a returnStatus for
						// this condition; otherwise the reset marker is dropped and any recorded
						// status is cleared.
						if(isError(this.outbound) && reset == null)
							addReturnStatus(bpcsdoc, currentCondition);
						else{
							this.outbound.delL(lreset);
							removeReturnStatus(bpcsdoc, currentCondition);
						}
					}
				} else if (execType.equalsIgnoreCase("DATAAREA")){
					Nug buffy 		= fetchDataArea(nxtInstruction);
					Nug wrkEl	  	= currentCondition.getL(lWORK_ELEMENT);
					
					Log.addLog(324, buffy, "ExpressionEvaluator:doNextInstruction");
					if ( wrkEl != null ) {
						setApiWorkElement((Nug) currentCondition.clone(), buffy, inbound, resN);
						buffy = null;
					}
					
				}else if(execType.equalsIgnoreCase("hugebod")) {
					Nug hugeBod = nxtInstruction.getL(lHugeBodBatchInstruction);
					if(hugeBod != null){
						Nug number = hugeBod.getIA(lnumberOfLinesPerBatch);
						// set the number of lines to batch.
						be.setNumLinesPerBatch(number.eI());
						processCondition(hugeBod, true, inbound);
					}
				}else if (execType.equalsIgnoreCase("PCML")) {
					processPcmlCall(nxtInstruction, currentCondition,result, inbound);
				} else if (execType.equalsIgnoreCase("Condition") && nxtInstruction.getIA(lIsInboundLoop) != null
						&& nxtInstruction.getIA(lIsInboundLoop).eS().equalsIgnoreCase("true")) {
					Nug n = nxtInstruction.getHead();
					if (n != null && n.getIA(lLoopElement) != null ) { //  a poor persons contains)
						// A plain element name builds the loop directly; a dotted path goes
						// through the instruction form.
						if (n.getIA(lLoopElement).eS().indexOf('.') == -1 )
							createLoopElement(inbound, nxtInstruction);
						else
							createLoopElementInstruction(inbound, nxtInstruction);
					}
				} else if (execType.equalsIgnoreCase("outbound")) {

					// set the message from the error from SOAPIHandler.
					Nug meth = nxtInstruction.getIA(lMETHOD);

					Nug md =  nxtInstruction.getL(lMessageDetails);
					if(md != null) {
						// Cloned so the ExitProcessInstruction flag added next lands on the copy
						// and the instruction keeps its own details.
						md = (Nug)nxtInstruction.getL(lMessageDetails).clone();
						if(meth != null && meth.eS().equalsIgnoreCase("exitprocessinstruction"))
							md.insHead(new Nug(true, lExitProcessInstruction));
					
						// When the error text is already filled in, fetchErrorMessage returns the
						// cloned details themselves, so the outbound field becomes just those
						// details.
						outbound = fetchErrorMessage(md);
					}
					else
						processOutboundMessage(nxtInstruction, inbound);
				} else if (execType.equalsIgnoreCase("external")) {
					processExternalCondition(nxtInstruction, inbound);
					if(inbound.getL(Lug.really("IsWebService")) != null){
						// For a web service call the inbound message is replaced by the payload
						// taken from the outbound, and that replacement is what gets marked and
						// returned.
						inbound = makeFromOutbound(inbound);
						setInbound(inbound);
					}
				} else if (execType.equalsIgnoreCase("condition") || execType.equalsIgnoreCase("general")) {
						processCondition(nxtInstruction, true, inbound);
				} else {
					processed = false;
				}
			} else {
				// With no type attribute, an Instruction flagged isInboundLoop runs as a
				// conditional loop or a loop element; anything else is treated as a condition.
				if (nxtInstruction.eLabel() == lINSTRUCTION && nxtInstruction.getIA(lIsInboundLoop) != null) {
					if (nxtInstruction.getL(lCONDITIONAL_LOOP) != null) {
						nxtInstruction.getL(lCONDITIONAL_LOOP).getIA(lTYPE);
						inbound = processAConditionalInboundLoop(nxtInstruction, inbound);
					}
					else
						createLoopElement(inbound, nxtInstruction);
					
				} else {
					// an if condition or default condition
					processCondition(nxtInstruction, true, inbound);
				}
			}
		}
		// Every call, even with a null instruction, marks inbound with a processed flag; it is
		// false only for a type no branch handles, so inbound must not be null.
		inbound.insHead(new Nug(processed, lprocessed));
		return inbound;
	}
	
	public void setInbound(Nug in){
		inbM = in;
	}

	public Nug makeFromOutbound(Nug inbound){
		Nug ws = inbound.getIA(lIsWebService);
		Nug x = getOutbound();
		// Unwraps an Envelope, then takes the last child of DataArea as the message; the
		// IsWebService attribute is carried over and a cursor on the result is kept in wsMsg.
		if(x.eLabel() == lEnvelope)
			x = x.getHead();
		if(x.getL(lDataArea) != null){
			x = x.getL(lDataArea);
			x = x.getTail();	
		}
		if(ws != null)
			x.setIA(ws);
		wsMsg = x.getNCColl();
		return x;
	}

	
	public void setResultSetData(Nug resultSetInst, Nug inbound){
		NugCur nc = NugCur.getInst(resultSetInst);
 		Nug nxt 		= null; 
		while((nxt = nc.getNext()) != null){
			if(nxt.eLabel() == lSqlResultSet ) {
				NugCur rsins = NugCur.getInst(nxt);
				Nug ins = null;
				while((ins = rsins.getNext()) != null){
					if(ins.eLabel() == lStatement){
						NugCur sc = NugCur.getInst(ins);
						Nug schild = null;
						// The query runs once per Statement, given the SqlResultSet node rather
						// than the Statement, and each row below replays the Statement's children.
						Nug x = processSqlStatement(nxt, inbound, result);
						NugCur rs		= NugCur.getInst(x);
						Nug ans= null;
						while((ans = rs.getNext()) != null) {
							while((schild= sc.getNext()) != null){
								if(schild.eLabel() == lWorkElements)
									setStatementWorkElements(ins, inbound, ans);
								else
									processCondition(schild, true, inbound);
							}
							// Rewinds the child cursor so the next row walks the Statement's
							// children again; without it only the first row would be handled.
							sc.clear();
						}
						sc.release();
						rs.release();
					}
				}
				rsins.release();
			}
		}
		nc.release();
	}
	
	/**
	 * Fills in an empty error text from the server and puts the message
	 * details at the head of the outbound message.
	 * @param mesDet
	 * @return the outbound message, or the given details if nothing was fetched
	 */
	private Nug fetchErrorMessage(Nug mesDet) {
		Nug err = mesDet.getL(lError);
		if(err != null){
			if(err.getL(lErrMsg) != null){
				// Only a blank error text triggers the server lookup; any other text is returned
				// untouched.
				if(err.getL(lErrMsg).eS().trim().length() == 0){
					String id = err.getL(BpcsDoc.lErrMsgId).eS();				
					// we need to create a buffy to send to SOAPIHandelr to processs.
					// get the message from the AS/500.
					Nug lCreate = Lug.Really("Create"); 
					Nug lSYS014C = Lug.really("SYS014C"); 
					Nug buffy = new Nug(lCreate, lSYS014C);
					buffy.insTail(new Nug(id, BpcsDoc.lMessageId));
					buffy.insTail(new Nug("unknown", lParameter));
					
					// @HACK we just want to send the get the message from server.
					handler.sendBpcs(buffy);
					// replace it in the mesage details.
					err.replL(buffy.getL(lErrMsg));
					// send it to the outbound.
					getOutbound().insHead(mesDet);
					// The server reply fills ErrMsg in the request, which replaces the blank text;
					// the details then go to the head of the outbound message, which becomes both
					// the field and the return value.
					mesDet = outbound = getOutbound();
				}
			}
		}
		return mesDet;
	}
	
	
	/**
	 * @param nxtInstruction
	 * @param returnPI
	 * @return
	 */
	protected Nug getCachedPI(Nug nxtInstruction, Nug returnPI) {
		Nug r = Lug.Really(returnPI.eS());
		Nug instName = nxtInstruction.getIA(lNAME);
		boolean found = false;
		// The first cached cursor whose collection carries the label named by returnPI supplies
		// the instruction; with no match or no cache the instruction comes back unchanged.
		for(int i = 0; !found && piCache != null && i < piCache.size(); i++){
			NugCur x = (NugCur)piCache.get(i);
			if(r != null && x.getColl() != null && x.getColl().eLabel() == r){
				nxtInstruction = fetchInstruction(instName.eS(), x);
				found = true;
			}
		}
		return nxtInstruction;
	}	

	/**
	 * Removes from bpcsdoc, and from the BpcsDoc elements inside it, the
	 * entries labelled like the head of current.
	 * @param current
	 * @param bpcsdoc
	 */
	protected void removePreviousNug(Nug current, Nug bpcsdoc) {
		Nug currentN = current;
		if(current != null) 
			currentN = current.getHead();
			NugCur nc = NugCur.getInst(bpcsdoc);
			boolean found = false;
			Nug nxt;
			// Only the label of current's head matters; every direct child with that label is
			// deleted, and nested BpcsDoc elements are searched the same way. A null current
			// removes nothing.
			while(!found && currentN != null && (nxt = nc.getNext())!= null){
				if(nxt.eLabel() == currentN.eLabel()) {
					nc.del();
				} else if(nxt.eLabel() == lBpcsDoc) {
					removePreviousNug(current, nxt);
				}
			}
			nc.release();
	}
	
	protected void removeAllCachedPI() {
		if(piCache != null)
			piCache.removeAllElements();
		// Nulling the cache makes getCachedPI skip the lookup.
		piCache = null;
	}

	/**
	 * Adds a returnStatus entry for the condition's name unless bpcsdoc already has one.
	 * @param bpcsdoc
	 * @param currentCondition
	 */
	public void addReturnStatus(Nug bpcsdoc, Nug currentCondition) {
		String name = currentCondition.getIA(lNAME).eS();
		Nug x = null;
		NugCur nc = NugCur.getInst(bpcsdoc);
		boolean found = false;
		// Names compare ignoring case, so an existing status stops a second one being added.
		while(!found && (x = nc.getNext())!= null){
			if(x.eLabel() == lreturnStatus && x.eS().equalsIgnoreCase(name)){
				found = true;
			}
		}
		nc.release();
		if(!found){
			// The status is wrapped in a BpcsDoc before it is inserted.
			Nug msg = new Nug("", lBpcsDoc);
			msg.insHead(new Nug(name, lreturnStatus));
			insertDoc(msg, true);
		}
		
		Log.addLog(349, "addReturnStatus", null, bpcsdoc, "ExpressionEvaluaor");
	}

	/**
	 * Removes the returnStatus entries for the condition's name from bpcsdoc.
	 * @param bpcsdoc
	 * @param currentCondition
	 */
	public void removeReturnStatus(Nug bpcsdoc, Nug currentCondition) {
		String name = currentCondition.getIA(lNAME).eS();
		Nug x = null;
		NugCur nc = NugCur.getInst(bpcsdoc);
	
		// Removes every matching entry, with names compared ignoring case.
		while((x = nc.getNext())!= null){
			if(x.eLabel() == lreturnStatus  && x.eS().equalsIgnoreCase(name)){
				bpcsdoc.delThis(x);
			}
		}
		nc.release();
	}
	
	/** 
	 * @param type
	 * @param currentCondition
	 * @param inbound
	 * @return
	 */
	protected boolean checkInboundLoop(Nug type, Nug currentCondition, Nug inbound){
		Nug elNug     = currentCondition.getIA(lELEMENT);
		boolean done = false;
					
		// Only a ConditionalLoop with both a type and an element attribute is looped; "inboundsql"
		// runs but always reports false.
		if (currentCondition.eLabel() == lCONDITIONAL_LOOP && type != null && elNug != null) {
			String loopType = type.eS();
			String element = elNug.eS();
			if (loopType.equalsIgnoreCase("inbound")){				
				done = doInboundLoop(inbound, currentCondition, element);
			}
			else if(loopType.equalsIgnoreCase("inboundsql")){				
				doInboundSql(inbound, currentCondition, element, result);
			}
		}
		return done;
	}
	
	/** 
	 * @param type
	 * @param currentCondition
	 * @param inbound
	 * @return
	 */
	protected boolean processActionType(Nug type, Nug currentCondition, Nug inbound){
		boolean pass = true;
		
		if (type != null) {
			// do we have a default action.
			Nug exp = currentCondition.getIA(lEXPRESSION);
			Nug action = currentCondition.getIA(laction);
			// Only a non-default action without an expression builds one; in every other case pass
			// stays true.
			if (action != null && exp == null && ! action.eS().equalsIgnoreCase("default")){
				// lets build the expression so we can process preset conditions on the
				// inbound.
				pass = buildExpression(action, inbound);
			} 
		}

		return pass;
	}

	protected boolean processIfConditions(Nug type, Nug currentCondition, Nug inbound, Nug exp, boolean pass, String expType){
		Nug method = currentCondition.getIA(lMETHOD);
		// "if" always evaluates and "elseif" only after an earlier failure, and both need an
		// expression; a method not listed here leaves pass as it came in.
		if ((expType.equalsIgnoreCase("if") || (expType.equalsIgnoreCase("elseif") && ! pass)) && exp != null) {

			if (method != null && ! method.eS().equalsIgnoreCase("exitprocessinstruction") ) {
				String myMethod = method.eS();
				if (myMethod.equalsIgnoreCase("hasChildren") || myMethod.equalsIgnoreCase("isempty"))  {
					pass = isEmpty(currentCondition, bpcsdoc, inbound, myMethod);
				} else if( myMethod.equalsIgnoreCase("exist")){
					pass = processParentExistenceCheck(currentCondition, bpcsdoc, inbound, myMethod);
				}else if( myMethod.equalsIgnoreCase("notexist")){
					// notexist is the inverse of the exist check.
					pass = processParentExistenceCheck(currentCondition, bpcsdoc, inbound, myMethod);
					if(!pass)
						pass = true;
					else
						pass = false;
				}else if( myMethod.equalsIgnoreCase("isupper")){
					pass = isUpperCase(exp, inbound);
				}else if( myMethod.equalsIgnoreCase("islower")){
					pass = isLowerCase(exp, inbound);
				}else if ( myMethod.equalsIgnoreCase("has_infor-nid")) {
					pass = hasInforNid(currentCondition, inbound);
				}else if ( myMethod.equalsIgnoreCase("has") ) {
					pass = isHas(currentCondition, inbound);
				}else if ( myMethod.equalsIgnoreCase("startswith") ) {
					pass = isStartsWtih(currentCondition, inbound);
				}

			} else
			//  no method, or the exit process type: call the one way call.
			 	pass = processIfCondition(currentCondition, bpcsdoc, inbound);

		} else if (expType.equalsIgnoreCase("ELSEIF") && ! pass && exp != null){
				pass = processIfCondition(currentCondition, bpcsdoc, inbound);
		} else if (expType.equalsIgnoreCase("ELSE")  && ! pass ) {

			String chkmethod = null;
			if (method != null)
				chkmethod = method.eS();
			// A bare ELSE passes unless its method is SendConfirm; an ELSE with a non-blank
			// expression is evaluated like an if.
			if(exp != null && exp.eS().trim().length() >0 )
				pass = processIfCondition(currentCondition, bpcsdoc, inbound);
			else{
				if(chkmethod != null && chkmethod.equalsIgnoreCase("SendConfirm"))
					pass = false;
				else
					pass = true;
			}
		} else {
			// Reached by an else or elseif after a pass, or by an if without an expression.
			pass = false;
		}
		
		return pass;
	}
	
	//check if chars are all upper case.
	public boolean isUpperCase(Nug exp, Nug inbound){
		// True when no character is lower case, so "AB1" and an empty value pass and "Ab" fails; a
		// missing value fails.
		String s = stripParen(exp.eS());
		boolean upper = true;
		
		Nug value = fetchFromMsg(s, inbound);
		if(value != null){
			String val = value.eS();
			for(int i = 0; i < val.length(); i++){
				if(Character.isLowerCase(val.charAt(i)))
					upper = false;
			}
			return upper;
		}
		else
			return false;
	}
	
	//check if any char is lower case.
	public boolean isLowerCase(Nug exp, Nug inbound){
		// True when any character is lower case: "Ab" passes, "AB1" fails; a missing value fails.
		String s = stripParen(exp.eS());
		boolean lower = false;
		
		Nug value = fetchFromMsg(s, inbound);
		if(value != null){
			String val = value.eS();
			for(int i = 0; i < val.length(); i++){
				if(Character.isLowerCase(val.charAt(i)))
					lower =true;
			}
			return lower;
		}
		else
			return false;
	}

	/**
	 * @param current
	 * @param inbound
	 * @return
	 */
	public boolean isHas(Nug current, Nug inbound) {
		Nug exp = current.getIA(lEXPRESSION);
		Nug val = current.getIA(lvalue);
		boolean haschar = false;
		
		if(exp != null && val != null) {
			String s = stripParen(exp.eS());
			Nug value = fetchFromMsg(s, inbound);
			// A blank value never matches; the test is a case-sensitive substring, so "ABC" has
			// "B" but not "b".
			if(value != null && value.eS().trim().length() > 0){
				int i = value.eS().indexOf(val.eS());
				if(i >= 0)
					haschar = true;
			}
		}
		return haschar;
	}
	
	/**
	 * @param current
	 * @param inbound
	 * @return
	 */
	public boolean isStartsWtih(Nug current, Nug inbound) {
		Nug exp = current.getIA(lEXPRESSION);
		Nug val = current.getIA(lvalue);
		boolean haschar = false;
		if(exp != null && val != null) {
			String s = stripParen(exp.eS());
			Nug value = fetchFromMsg(s, inbound);
			// A blank value never matches; the prefix test is case-sensitive.
			if(value != null && value.eS().trim().length() > 0){
				if(value.eS().startsWith(val.eS()))
					haschar = true;
			}
		}
		return haschar;
	}	
		
	public String stripParen(String s){
		StringBuffer buf = new StringBuffer();
		// Drops every parenthesis wherever it sits: "(a(b))" becomes "ab".
		for(int i = 0; i < s.length(); i++){
			if((s.charAt(i) != '(' && s.charAt(i) != ')'))
				buf.append(s.charAt(i));
		}
		return buf.toString();
	}
	
	public boolean isError(Nug outbound) {
		NugCur nc = NugCur.getInst(outbound);
		Nug next = null;
		boolean found = false;
		while((next = nc.getNext()) != null){
			// Any direct child labelled messagedetails, in any case, marks the message as an
			// error.
			if( next.eSLabel().equalsIgnoreCase("messagedetails"))
				found = true;
		}
		nc.release();
		return found;
	}


}
