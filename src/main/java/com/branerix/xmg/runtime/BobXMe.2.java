package com.branerix.xmg.runtime;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

/**
 * Matches incoming Bob messages against the actions of the current method and
 * answers them.
 */
public class BobXMe implements RoutSockListener {
	
   protected FactSock                      bpcsFS;
   protected MsgXCtrl                      msgXCtrl;
   private Nug retMsg;
   protected Nug pbob;
   protected Nug bobsBack;
   private Nug pagent;
   
   private NugCur nccurMth;
   private NugCur nccurAct;
   private int lastCnt;
   private int actCnt;
   private Nug curPan;
   private Nug curPro;
   private Nug curPanNum;
   private Nug curPanName;
   
   private int lastActCnt;
   private Nug lastCurPro;
   private Nug lastCurPan;
   private NugCur nclastCurAct;
   private Nug lastCurPanNum;
   private Nug lastCurPanName;
   private Nug lastErrorExit;
   private Nug lastErrorAction;
   
   private Nug clocateRowLab;
   private Nug fullMsg;
   private int panelCnt;
   boolean privateMode;
   
   
   private Nug errorExit;
   private Nug errorAction;
   private boolean allowRepeat = false;
   private Nug lineAlias = lLine;
   private Nug defErrorExit = new Nug("F3",lReturn);
   private Nug defErrorAction = new Nug(0, lErrorAction);
   private boolean processInstComplete;
   
   private String  lgpro;
   private String lgpan;
   private Nug lgpanNum;
   private String  lgpanName;

	private BobXMe  inclBobXMe;
	private BobXMe  parentBobXMe;
   
   
   public static final Nug lReturn     = Lug.really("Return");
   public static final Nug lField     = Lug.really("Field");
   public static final Nug lValue     = Lug.really("Value");
   public static final Nug lBobMsg    = Lug.really("BobMsg");
   public static final Nug lProgramName    = Lug.really("ProgramName");
   public static final Nug lPanelName    = Lug.really("PanelName");
   public static final Nug lReply    = Lug.really("Reply");
   public static final Nug lError    = Lug.really("Error");
   public static final Nug lAllowRepeat = Lug.really("AllowRepeat");
   public static final Nug lErrorExit = Lug.really("ErrorExit");
   public static final Nug lErrorAction = Lug.really("ErrorAction");
   public static final Nug lCnxdata = Lug.really("cnxdata");
   public static final Nug lActionInclude = Lug.really("ActionInclude");
   

	public void routeBobMsg(Nug x) {
		int fiveCnt =0;
		boolean handledErrors = true;
		boolean sndMsgX = true;
		BobXMe parentBob = null;
		NugCur pcurMth;
		Nug cm;
		NugCur nccm = null;
		NugCur ncbob = null;
		
		
		boolean hasActionInclude = (nccurAct != null ? nccurAct.getL(lActionInclude) != null : false); 
		
		
		// These are cleared on every call because attemptFindProgram re-enters this method, and
		// values from the previous message must not reach the log or the comparisons.
		lgpanName = null;
		lgpro = null;
		lgpan = null;
		lgpanNum = null;
		
		
		
		// An included instance takes over routing completely while it is set, so neither private
		// mode nor this instance's own action state applies.
		if(inclBobXMe != null) {
			inclBobXMe.routeBobMsg(x);
			return;
		} if(privateMode) {
			hdlPrivateMode(x);
			return;
		}
		
		pbob = x;
		
		
		if(bpcsFS.isWebService) pbob.diagnose();
		
		
		// The message may arrive wrapped; the BobMsg child is used instead, and a message without
		// one is reported below unless it is cnxdata.
		if(pbob.eLabel() != lBobMsg)
    		pbob = x.getL(lBobMsg);
		
		 if((pbob != null) &&
    		(pbob.eLabel() == lBobMsg)
    		) {
		 	
		 	bobsBack = new Nug("",lReply);
		 		
		 	
		 	logBob(pbob);
		 	
		 	panelCnt++;
		 	// Wraps to 0 just before int overflow, so the counter never goes negative.
		 	if(panelCnt == Integer.MAX_VALUE) {
		 		panelCnt = 0;
		 	}
		 	
		 	  // With no current program or panel there is nothing to match. When a parent exists,
		 	  // release does not send and the parent re-routes the same message.
		 	  if((curPro == null) || (curPan == null)) {	 
		 		 
		 		 if (parentBobXMe != null) {
		 			sndMsgX = false;
		 			parentBob = parentBobXMe;
		 		 }
		 		 
		 		release(sndMsgX);
		 		if(parentBob != null) {
		 			parentBob.routeBobMsg(x);
		 		}
		    }  
		 	  else { 
		 		
		 		 
		 		  if(pbob != null) {
		 			  ncbob = pbob.getNCColl();	
		 			  
		 								    			
		 			  //Match Panelcodes
		 			  Nug proName = pbob.getIA(lProgramName);
		 			  Nug panName = pbob.getIA(lPanelName);
		 			  Nug bobErr;
		 			  
		 			  // A message without program or panel names cannot be matched. Its own Error
		 			  // entry is reported if present, otherwise -1003.
		 			  if((panName == null) || (proName == null)) {
		 				  crushBpcs();
		 				  if((bobErr = pbob.getL(lError))  == null) {
		 					 msgXCtrl.reportError(retMsg, -1003, "No Bob Message program name", null);
		 				  } else {
		 					  msgXCtrl.reportError(retMsg, bobErr);
		 				  }
		 				  
		 				  
		 				  if (parentBobXMe != null) {
		 					sndMsgX = false;
		 					parentBob = parentBobXMe;
		 				  	}
					    		
		 				  release(sndMsgX);
		 				  if(parentBob != null) {
		 					 parentBob.routeBobMsg(x);  
		 				  }
		 				  return;
		 				  
					    	
		 			  }
		 			  
		 			  lgpro = proName.eS();
		 			  
		 			  // Panel codes split into a five-character name and a numeric rest:
		 			  // "SYS50006" gives name "SYS50" and number 6. Names of five characters or
		 			  // fewer become "PANEL" and 0, as does "PANEL0".
		 			  if(((lgpan = panName.eS()) != null ) && (
		 				 (lgpan.length() <= 5)
		 				 ) 
		 				 ){
		 				  lgpanNum = new Nug(0);
		 				  lgpanName = "PANEL";
		 			  } else {
		 				 lgpanNum = new Nug(lgpan.substring(5, lgpan.length()));
		 				 lgpanName = lgpan.substring(0,5); 
		 			  }
		 		    //Match Panelcodes Done
		 			  
		 			  
		 		    Lug.buzz("BobXMe.routeBobMsg ","CurPro:" +
		 					lgpro + 
		 					": CurPan:" +
		 					lgpanName+ ":" +
		 					lgpanNum.eI() +
		 					":WanPro:" + 
		 					curPro.eS() + 
		 					": WantPan:" +
		 					curPanName.eS() + ":"+
		 					curPanNum.eI() +
		 					": Act: "+
		 					actCnt + " " +
		 					pagent.eLabel().eS());
		 			
		 			
		 			// These programs are treated as the home screen. lastCnt counts returns to it
		 			// without progress, and more than five ends the run.
		 			if(lgpro.equals("SYS500D") ||
		 						lgpro.equals("SYS500XF") ||
		 						lgpro.equals("SYS500X1")
		 			) {
		 				if(lastCnt > 5) {
		 					msgXCtrl.reportError(retMsg, -1000, null, null);
		 					attemptDeath("HomeProgram > 5", null);
		 					return;
		 				} else if(
		 					(lgpro.equals("SYS500XF")) 
		 					&& (pbob.getL(lError) != null)
		 					) {
	 						
		 					if(bobsBack == null) {
	 	 		 				bobsBack = new Nug("",lReply);
	 	 		 			}
	 	 		 			
		 					bobsBack.insHead(new Nug("F3", lReturn));
	 	 		 			
		 					handledErrors = hdlBobErrs(ncbob, nccurAct);
		 					
		 					processInstComplete = true;
		            		notifyMonitor();
		            		
		            		return;
		 					
		 				} else if(curPro.eS().equalsIgnoreCase("Test")) {
		 					release(sndMsgX);
		 					return;
		 				} else if(lastCnt > 3) {
		 					Lug.buzz("BobXMe", "lastCnt: (<Reply>" +
		 							"(<Return>\"Enter\")"+
		 							"<returncode>\"0\")");
		 					// After more than three returns, Enter is written straight to the
		 					// socket rather than through bobsBack.
		 					bpcsFS.send("(<Reply>" +
		 							"(<Return>\"Enter\")"+
		 							"<returncode>\"0\")");               		
		 					
		 					lastCnt++;
		 					
		 				}else if(
		 						(lgpan.equals("SYS50006")
		 				|| lgpan.equals("PANEL01") )
		 				                ||
		 				 (lgpan.equals("PANEL0")))
		 				{
		 					// On the home panels the wanted program is typed into the menu field:
		 					// XPGMN on the PANEL panels and xoption otherwise. This is done only
		 					// for the first actions, while actCnt is below 2.
		 					if(curPro.eS().equalsIgnoreCase("ReplyScreen")) {
			            		makeEnvelope(ncbob.getColl());
			            		processInstComplete = true;
			            		notifyMonitor();
			            		
			            		return;
			            	
			            	} else if(
		 					(curPro != null) && 
		 					(actCnt < 2)
		 					) {
		 			 			
			 			 			if(bobsBack == null) {
			 			 				bobsBack = new Nug("",lReply);
			 			 			}
		 			 			
			 			 			if(pbob.getL(lError) != null) {
			 			 				bobsBack.insHead(new Nug("F3", lReturn));
			 			 			} else {
			 			 				bobsBack.insHead(new Nug("enter", lReturn));
			 			 			}
			 			 			
			 			 			Nug theField;
			 			 			
			 			 			if(lgpan.equals("PANEL01") || lgpan.equals("PANEL0")) {
			 			 				theField = new Nug("XPGMN",lField);
			 			 			} else {
			 			 				theField = new Nug("xoption",lField);
			 			 			}
		 				 			
		 				 			           
		 				 			theField.insHead(new Nug(curPro.eS(),
		 				 					lValue));  
		 				 			bobsBack.insHead(theField);
		 				 			
		 				 			
		 				 			// A negative nwiXSend result is treated as fatal here. The
		 				 			// Enter replies elsewhere ignore it.
		 				 			if(nwiXSend() < 0) {
		 				 				msgXCtrl.reportError(retMsg, -1000, null,null);
		 		                		attemptDeath("nwiXSend failure", null);
		 		                		return;
		 		                		
		 		                	}
		 			 			
		 				 			// The wanted program was requested, so the home-screen retry
		 				 			// count starts over.
		 				 			lastCnt = 0;
		 			 		} else if(actCnt > 1) {
		 			 			boolean done = true;
		 			 			
		 			 			 if (parentBobXMe != null) {
		 							sndMsgX = false;
		 						 }
		 						release(sndMsgX);
		 				 			
		 			 		} else {
		 			 			attemptDeath("Route Sock Default" ,pbob);
		 			 		}
		 				} else {
		 					if(bobsBack == null) {
		 						bobsBack = new Nug("",lReply);
		 					}
		 					
		 					bobsBack.insHead(new Nug("Enter", lReturn));
		 					nwiXSend();
		 					lastCnt++;
		 					fiveCnt = 0;
		 				}
		 			} else {
		 				Nug doofis400;
		 				
		 				// A panel without any Field is treated as a look-ahead screen and is just
		 				// answered with enter.
		 				if((doofis400 = ncbob.getL(lField)) != null) {
		 					
		 					// The error exit defaults to F3 and the error action to the current
		 					// action number. The shared defErrorAction is modified in place here.
		 					if((errorExit = nccurAct.getL(lErrorExit)) == null) {
		 						errorExit = new Nug(defErrorExit.eS(), lReturn);
		 					}
		 					
		 					if((errorAction = nccurAct.getL(lErrorAction)) == null) {
		 						defErrorAction.aI(nccurAct.getColl().eI());
		 						errorAction = defErrorAction;
		 					}
		 					
		 					if(
		 					 (lgpro.equalsIgnoreCase(curPro.eS())) &&
		 					 (lgpanNum.eI() == curPanNum.eI()) &&
		 					 (lgpanName.equalsIgnoreCase(curPanName.eS()))
		 					 ) {
		 						
		 						handledErrors = hdlBobErrs(ncbob, nccurAct);
		 						
		 						Nug nextLine = null;
		 						
		 						// Error fallback: the current line is dropped from fullMsg, and if
		 						// another line remains, processing restarts at the error action.
		 						if(	(handledErrors == false) &&
		 								(errorAction != null)  &&
		 								(clocateRowLab != null) &&
		 								((nextLine = fullMsg.getL(lineAlias)) != null)
		 								) {
		 							
		 							fullMsg.del();
		 							
		 							if((nextLine = fullMsg.getL(lineAlias)) != null) {
		 								// One less than the target because incAction increments
		 								// actCnt before looking the action up.
		 								actCnt = errorAction.eI()-1;
		 								incAction();
		 								handledErrors = true;
		 							}
		 						}
		 						
		 						if(handledErrors == false) {
		 							attemptDeath("handleBobErrs", pbob);
		 						} else if(((cm = nccurAct.getL(lReturn)) != null) &&
		 								(cm.eS().equalsIgnoreCase("END"))) {
		 							
		 							if (parentBobXMe != null) {
		 								sndMsgX = false;
		 							}
		 							release(sndMsgX);
		 							return;
		 						} else {
		 							
		 							Nug processResponce;  	
		 							
		 							if			(
		 									(processResponce = processPanel(ncbob)) 
		 									!= null) {
		 								
		 								lastCnt = 0;
		 								
		 								
		 								// An empty reply means processPanel produced nothing to
		 								// send, so the collected data is returned and the
		 								// instruction is complete.
		 								if(bobsBack.getHead() == null) {
		 									makeEnvelope(ncbob.getColl());
		 									processInstComplete = true;
		 									notifyMonitor();
		 									return;
		 								} else  {
		 									nwiXSend();
		 									
		 									// Once AllowRepeat is set it stays in force for later
		 									// actions until another action sets it again. While it
		 									// is true, the same action also matches the next
		 									// panel.
		 									if((cm = nccurAct.getL(lAllowRepeat)) != null) {
		 										allowRepeat = cm.eBoo();
		 									}
		 									
		 									if(allowRepeat == false) {
		 										incAction();
		 									}	
		 								}
		 							}  else if((processResponce == null)
		 									&& (inclBobXMe != null)) {
		 								
		 								return;
		 								
		 								
		 							} else if(
		 									(processResponce == null)
		 									&& (nccurAct.getL(lActionInclude) != null)) {
		 								
		 								if(!attemptFindProgram(
		 										x,
		 										lgpro,
		 										lgpan, 
		 										lgpanNum, 
		 										lgpanName, nccm)) {
		 									attemptDeath("Default Action", pbob);
		 								}
		 							} else {
		 								attemptDeath("Default Action", pbob);
		 							}
		 						}
		 					}
		 					else if(
		 							(lgpro.equalsIgnoreCase(lastCurPro.eS())) &&
		 							(lgpanNum.eI() == lastCurPanNum.eI()) &&
		 							(lgpanName.equalsIgnoreCase(lastCurPanName.eS())) &&
		 							((cm = ncbob.getL(lError)) != null) 
		 							) {
		 						actCnt = lastActCnt;
		 						
		 						curPro = lastCurPro;
		 						curPan = lastCurPan;
		 						nccurAct = nclastCurAct;
		 						
		 						curPanNum = lastCurPanNum;
		 						curPanName = lastCurPanName;
		 						
		 						errorExit = lastErrorExit;
		 						errorAction = lastErrorAction;
		 						
		 						handledErrors = hdlBobErrs(ncbob, nccurAct);
		 						
		 						Nug nextLine = null;
		 						
		 						if(	(handledErrors == false) &&
		 								(errorAction != null)  &&
		 								(clocateRowLab != null) &&
		 								((nextLine = fullMsg.getL(lineAlias)) != null)
		 								) {
		 							
		 							fullMsg.del();
		 							
		 							if((nextLine = fullMsg.getL(lineAlias)) != null) {
		 								actCnt = errorAction.eI()-1;
		 								incAction();
		 								handledErrors = true;
		 								nwiXSend();
		 							} else {
		 								attemptDeath("handleBobErrs", pbob);
		 							}
		 							
		 						} else if(handledErrors == false) {
		 							attemptDeath("handleBobErrs", pbob);
		 						} else {
		 							Nug processResponce;  	
		 							
		 							if((processResponce = processPanel(ncbob)) != null) {
		 								
		 								lastCnt = 0;
		 								nwiXSend();
		 								
		 								if((cm = nccurAct.getL(lAllowRepeat)) != null) {
		 									allowRepeat = cm.eBoo();
		 								}
		 								
		 								if(allowRepeat == false) {
		 									incAction();
		 								}
		 							} else if((processResponce == null)
		 									&& (inclBobXMe != null)) {
		 								
		 								return;
		 								
		 								
		 							} else if((processResponce == null)
		 									&& (nccurAct.getL(lActionInclude) != null)) {
		 								
		 								attemptFindProgram(x,
		 										lgpro,
		 										lgpan, 
		 										lgpanNum, 
		 										lgpanName, nccm);
		 							} else {
		 								attemptDeath("BobXMe routeBobMsg Default Action", pbob);
		 							}
		 							
		 							
		 						}
		 					}  else { 
		 						
		 						if(curPro.eS().equalsIgnoreCase("ReplyScreen")) {
		 							
		 							makeEnvelope(ncbob.getColl());
		 							processInstComplete = true;
		 							notifyMonitor();
		 							
		 							return;
		 						} else {
		 							// Look through the method's actions for the received program and panel,
		 							// wrapping around to the beginning once.
		 							boolean done = false;
		 							boolean fromBegining = false;
		 							pcurMth = nccurMth;
		 							
		 							cm = pcurMth.getNext();
		 							
		 							while((!done) && (cm != null)) {
		 								
		 								Nug capro, capan;
		 								
		 								Nug capanNum;
		 								String	 capanName;
		 								
		 								
		 								if(((capro = cm.getL(lProgramName)) != null) &&
		 										((capan = cm.getL(lPanelName)) != null)
		 										) {
		 									if(capan.eS().length() > 5) {
		 										capanNum = new Nug(capan.eS().substring(5, capan.eS().length()));
		 										capanName = capan.eS().substring(0,5); 
		 									} else {
		 										capanNum = new Nug(0);
		 										capanName = "PANEL";
		 									} 
		 									
		 									Lug.buzz("BobXMe.routeBobMsg S",
		 											"CmpPro:"+capro.eS()
		 											+": CmpPan:" +
		 											capanName + ":" +
		 											capanNum.eI() +
		 											":WanPro: "+lgpro+": WantPan: " + 
		 											lgpanName+ ":"+lgpanNum.eI() + ": Act:" + cm.eI() + " "
		 											+pagent.eLabel().eS());
		 									
		 									if(		
		 											(capro.eS().equalsIgnoreCase(lgpro)) &&
		 											(capanNum.eI() == lgpanNum.eI()) &&
		 											(capanName.equalsIgnoreCase(lgpanName))				
		 											) {
		 										actCnt = cm.eI()-1;
		 										
		 										done = true;
		 									}
		 								} 
		 								
		 								
		 								if((!done) && ((cm = pcurMth.getNext()) == null) &&
		 										(fromBegining == false)) {
		 									
		 									fromBegining = true;
		 									
		 									// Rewinds the method cursor for the single
		 									// wrap-around. fromBegining stops a second pass.
		 									nccurMth.clear();
		 									pcurMth = nccurMth;
		 									
		 									cm = pcurMth.getNext();
		 								}
		 								
		 							}
		 							
		 							if(!attemptFindProgram(x,
		 									lgpro,
		 									lgpan, 
		 									lgpanNum, 
		 									lgpanName, nccm)) {
		 								attemptDeath("attemptFindProgram", pbob);
		 							}
		 							
		 							lastCnt ++;  	
		 						}
		 					}
		 				} else {
		 					Lug.buzz("BobXMe", "Look ahead screen");
		 					if(bobsBack == null) {
		 						bobsBack = new Nug("",lReply);
		 					}
		 					
		 					bobsBack.insHead(new Nug("enter", lReturn));
		 					
		 					nwiXSend();
		 				}
		 			}
		    		}
		    	}
		    } else if(x.eLabel() != lCnxdata){
		    	
		    	msgXCtrl.reportError(retMsg, -1005, "No Bob Msg", null);
		    	Lug.buzz("routeBobMsg", x, "No Bob Msg");
		    }
	}
	
	
	/**
	 * Advances to the next action, keyed by the decimal string of actCnt. The current state is
	 * cleared first, so on failure curPro and curPan are null, which callers check. Returns true
	 * only when both program and panel are present.
	 */
	private boolean incAction() {
		boolean r = false;

		curPan = null;
		curPro = null;
		curPanNum = null;
		nccurAct = null;
		Nug pcurAct;
		
		// actCnt is incremented even when the lookup fails.
		if((nccurMth != null)
			&&	((pcurAct = nccurMth.getStr(Integer.toString(++actCnt), true)) != null)
			 ) {
			
			nccurAct =  pcurAct.getNCColl();
			
			curPro = nccurAct.getL(lProgramName);
			
			if(((curPan = nccurAct.getL(lPanelName)) != null) &&
					 (curPan.eS().length() > 5) ) {
				curPanNum = new Nug(curPan.eS().substring(5, curPan.eS().length()));
				curPanName = new Nug(curPan.eS().substring(0,5)); 
			} else {
				curPanNum = new Nug(0);
				curPanName = new Nug("PANEL");
			} 
			
			
			if((curPro  == null) || (curPan  == null) ) {

					Lug.buzz("BobXMe", "Warning, reached NULL panel and/orr program action: " + actCnt);
					
					if(curPro  == null) {
						 Lug.buzz("BobXMe", "Program is NULL");
					} else {
						 Lug.buzz("BobXMe", "Program " + curPro.eS());
					}
					
					if(curPan  == null) {
						 Lug.buzz("BobXMe", "Panel is NULL");
					 } else {
						 Lug.buzz("BobXMe", "Panel " + curPan.eS());
					 }
				
			}  else {
				r = true;
				
				Lug.buzz("BobXMe","Increment to: "+ 
			    			curPro.eS() + " " +
			    			curPan.eS() + " : " +
			    			curPanName.eS() + ":" +
			    			curPanNum.eI() + " inc: " + 
			    			actCnt);
			}
		} else {
			Lug.buzz("BobXMe", "ActCnt was found null " + actCnt);
		}
		
		
		return(r);
	}
	
	/**
	 * Walks actions forward until one matches the program and panel, then re-runs routeBobMsg with
	 * that action. If the actions run out, nccurAct is set to the passed cursor and false is
	 * returned.
	 */
	private boolean attemptFindProgram(Nug x, 
			String pro,
			String pan, 
			Nug panNum, 
			String panName, 
			NugCur ncpossibleAction) {
		boolean r = false;
		
		if((pro != null ) && (pan != null)) {
			Lug.buzz("BobXMe", "Searching for " + pro + " : " + pan);
			
			// incAction is evaluated first, so the comparison never runs on null program or panel
			// fields.
			while(incAction() &&
		    		(
		    		(curPro.eS().equalsIgnoreCase(pro))
		    			&&
		    		(panNum.eI() == curPanNum.eI()) &&
		    		(panName.equalsIgnoreCase(curPanName.eS()))				
		    		
		    ) != true) {
				//Panels Dont Match
		    	Lug.buzz("BobXMe", "List Pro " + 
		    			curPro.eS() + " : " +
		    			curPan.eS() + ":" +
		    			curPanNum.eI() );
		    	
			
			}
			
			if((curPro  == null) || (curPan  == null) ) {
				nccurAct = ncpossibleAction;
			} else {
					routeBobMsg(x); //run again with the new action
					r = true;
			   }
		} 
		
		return(r);
	}
	
}
