package com.branerix.xmg.runtime;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

//****************************************************************************************************************************
public class BobXMe 
   implements RoutSockListener
//----------------------------------------------------------------------------------------------------------------------------
//****************************************************************************************************************************
{
   /**
    * Its name attribute is set to "Modified" whenever a derived value changes fullMsg.
    */
   private Nug retMsg;
   protected Nug bobsBack;
	/**
	 * The instance field can read lLine even though lLine is declared further down, because static
	 * finals are set when the class loads, before any instance exists. Derive fields carrying this
	 * label take the subfile-line path in hdlDerive.
	 */
	private Nug lineAlias=lLine;
	private NugCur nccurAct;
	private Nug curPan;
	private Nug curPro;
	private Nug curPanNum;
	private Nug curPanName;
	/**
	 * Each distinct line-number string is recorded here once.
	 */
	private Nug modifiedLineNumbers = new Nug();
	private Nug fullMsg;


   /**
    * Inserts lineNumber into lineNumberList in ascending order of each entry's head value, read as
    * an int. Because the test is a strict greater-than, a new entry goes after any equal ones. For
    * example, inserting 8 into 3,7,10 gives 3,7,8,10. An empty list just takes it at the tail.
    */
   private void sortLineNumbers (Nug lineNumberList,Nug lineNumber)
   //-------------------------------------------------------------------------------------------------------------------------
   {
      Nug x=lineNumberList.getHead();
      Nug c;
      Nug ln=lineNumber.getHead();
      int lnum=ln.eI();
	   int cnum;

      if(x==null)
      {
         lineNumberList.insTail(lineNumber);
      } 
      else
      {	
         while(x!=null)
         {
	         c=x.getHead();
	         cnum=c.eI();
	
            if(cnum>lnum)
            {
               // The walk stopped on the first larger entry, so the new entry lands ahead of it.
               lineNumberList.insBefore(lineNumber);
			   return;
            }

            x=lineNumberList.getNext();
         } 

         lineNumberList.insTail(lineNumber);
         return;
      }
   }


	/**
	 * Returns true only when both arguments are non-null, the row's xpath contains "Line"
	 * (case-sensitive, so "LineNumber" also matches), and the fullMsg node at that path is named
	 * Delete, ignoring case.
	 */
	private boolean getDelNextLineProcessing (Nug rowPath,Nug derive)
	//-------------------------------------------------------------------------------------------------------------------------
	{
	    boolean r = false;
	    Nug nextLine;
	    if(rowPath != null){
	    	// The xpath is logged even when derive is null.
	    	String xp = rowPath.getIA(lxpath, "");
	    	Lug.buzz(""+xp);
	    }
	    if (derive != null && rowPath != null
	    		 &&rowPath.getIA(lxpath, "").indexOf("Line") > -1)
	    {
	        if((nextLine = getPathValue(fullMsg, rowPath))!=null)
	        {
	          if(nextLine.getIA(lname, "").equalsIgnoreCase("Delete")){
	        	  r = true;
	          }
	        }
	    }
	    return r;
   }
	/**
	 * Same Delete test as getDelNextLineProcessing. On a match, each derive field's value in
	 * fullMsg is added to modifiedLineNumbers unless that LineNumber string is already there. The
	 * action cursor is then moved to the next LinePanelLoop step.
	 */
	private boolean chkLineNumberStatus (Nug rowPath,Nug derive)
	//-------------------------------------------------------------------------------------------------------------------------
	{
	    boolean r = false;
	    Nug cd;
	    Nug nextLine;
		NugCur nd=NugCur.getInst();
	    if (derive != null && rowPath != null
	    		 &&rowPath.getIA(lxpath, "").indexOf("Line") > -1)
	    {
	        if((nextLine = getPathValue(fullMsg, rowPath))!=null)
	        {
	          if(nextLine.getIA(lname, "").equalsIgnoreCase("Delete")){
	   			nd.setColl(derive);
	   			while ((cd = nd.getNext()) != null)
	   			{
	   				Nug cnum;
	   				Nug val;

	   				if ((val=getPathValue(fullMsg,cd)) != null)
	   				{
	   			    	boolean found = false;
	   			    	Nug cmod;
	   			    	cmod = modifiedLineNumbers.getHead();
	   		            while(found == false && cmod != null){
	   		            	if((cnum = cmod.getL(lLineNumber))!=null ){
	   		            		if(cnum.eS().equals(val.eS()))found = true;
	   		            	}
	   		            	cmod = modifiedLineNumbers.getNext(); 

	   		            }
	   		            if(found == false){
		   					// modifiedLineNumbers takes fullMsg's label before a path from that
		   					// message is written into it.
		   					modifiedLineNumbers.aLabel(fullMsg.eLabel());
		   					setPathValue(modifiedLineNumbers, cd,val ,false,true);
	   		            }
	   				} 
	   			}
	   			r = true;
	   			getLinePanelLoopStep();
	          }
	        }
	    }
	    // This runs on every path, including when no Delete was found.
	    nd.release();
	    return r;
    }
	/**
	 * Moves nccurAct forward to the next action that carries a LinePanelLoop. Only actions on the
	 * program and panel that were current on entry are considered.
	 */
	private void getLinePanelLoopStep()
	//-------------------------------------------------------------------------------------------------------------------------
	{
		boolean inc = true;
		String pro;
		String panName;
		int pan;
		NugCur holdCurAct = nccurAct;
		Nug linePanelLoop;

		pro = curPro.eS();
		pan = curPanNum.eI();
		panName = curPanName.eS();
		// step through the actions until one carrying a LinePanelLoop is reached
		while(nccurAct != null && (linePanelLoop = nccurAct.getL(lLinePanelLoop))== null){
			inc = true;
			// This advances while the new action is on a different program, panel number or panel
			// name than the values captured on entry. It stops on the next action of the same
			// panel, or when incAction returns false.
			while(inc == true && incAction()){
				inc = !(curPro.eS().equalsIgnoreCase(pro) && pan==curPanNum.eI()&& panName.equalsIgnoreCase(curPanName.eS()));
			}
		}
		// The cursor ran off the end without finding a LinePanelLoop, so the saved action is
		// restored. Its PanelName is then split into a 5-character name and a numeric rest, for
		// example "PANEL12" gives name "PANEL" and number "12". A missing name, or one of 5
		// characters or fewer, falls back to 0 and "PANEL".
		if(nccurAct == null && holdCurAct != null){
			Lug.buzz("Failed to find boblinepanelLoop");
			nccurAct = holdCurAct;
			curPro = nccurAct.getL(lProgramName);
			if((curPan=nccurAct.getL(lPanelName))!=null && curPan.eS().length()>5){
				curPanNum = new Nug(curPan.eS().substring(5,curPan.eS().length()));
				curPanName = new Nug(curPan.eS().substring(0,5));
			} else {
				curPanNum =  new Nug(0);
				curPanName =  new Nug("PANEL");
			}
			

		}
	}
	/**
	 * Copies derived values from the returned bob into fullMsg, into new envelopes, or into
	 * modifiedLineNumbers, and marks retMsg Modified when fullMsg changes.
	 */
	private void hdlDerive(Nug derive, NugCur ncbob,NugCur ncCurPanMap)
	//-------------------------------------------------------------------------------------------------------------------------
	{
		NugCur ncd=NugCur.getInst();
		NugCur ncl=NugCur.getInst();
		NugCur ncsu=NugCur.getInst();
		NugCur ncoc=NugCur.getInst();
		Nug cfm;
		Nug cl;  //the line field we must scan
		Nug cd;  //a field we must derive
		Nug x;
		Nug f;
		Nug val;
		Nug saveF;
		Nug cmf;
		Nug cmod;
		Nug cnum;
		boolean found;
		Nug su;
		Nug line=null;
		Nug ncln;
		Nug coc;

		x = bobsBack.getL(lReturn);
		// Derivation is skipped entirely when the bob returned F8, compared case-insensitively.
		// bobsBack must be set before this is called.
		if (derive != null&&(x==null||(!x.eS().equalsIgnoreCase("F8"))))
		{
			ncd.setColl(derive);
			while ((cd = ncd.getNext()) != null)
			{
				Lug.buzz("Derive this",cd,"");
				// Line fields are scanned across every subfile row of the bob. Any other field is
				// looked up once, through the panel map.
				if(cd.eLabel()==lineAlias ||(cd.getIA(lxpath, "").indexOf("Line") > -1 && ncbob.getL(lSubfile) != null)){
					// A single field that has an xpath is wrapped in a one-item collection, so the
					// cursor visits that field itself rather than its children.
					if(cd.getIA(lxpath)!=null){
						ncln=new Nug();
						ncln.insTail(cd);
						ncl.setColl(ncln);
					} else {
						ncl.setColl(cd);
					}
					// Rewinds the caller's bob cursor so every subfile is seen on each derive
					// field.
					ncbob.clear();
					while ((cfm = ncbob.getNext()) != null)
					{

						if(cfm.eLabel()==lSubfile){
							ncsu.setColl(cfm);
							while ((su = ncsu.getNext()) != null)
							{

								// ncoc is set once per subfile row and is not reset for each line
								// field. Each later field therefore searches only the entries
								// after the previous match, so derive fields match only if they
								// are listed in the same order as the row's entries.
								ncoc.setColl(su);
									// A fresh line envelope is built lazily, at most one per row,
									// and only when the row has a non-LineNumber value.
									line = null;
									ncl.clear();
									while ((cl = ncl.getNext()) != null)
									{
										if ((cmf = getPanelMapField(ncCurPanMap, cl)) != null)
										{
											val = null;
											while (val == null && (coc = ncoc.getNext()) != null)
											{
												if ((f = coc.getL(lName)) != null && f.eS().equalsIgnoreCase(cmf.eS()))
												{
													if ((val = coc.getL(lValue)) != null)
													{
														if (cmf.getIA(lxpath, "").indexOf("LineNumber") >
														-1)
														{
															// Empty line numbers are not recorded. Other values
															// are recorded once, with duplicates found by exact
															// string match, so "010" and "10" both count.
															if(val.eS().equals("")==false){
																found = false;
														        cmod = modifiedLineNumbers.getHead();
														        while(found == false && cmod != null){
														        	if((cnum = cmod.getL(lLineNumber))!=null ){
														        		if(cnum.eS().equals(val.eS())){
														        			found = true;
														        		}
														        	}
														        	cmod=modifiedLineNumbers.getNext();

														        }
														        if(found == false){
														           x = new Nug(val.eS(),cd.eLabel()); 
														           modifiedLineNumbers.aLabel(fullMsg.eLabel());
														           setPathValue(modifiedLineNumbers, cmf, x,false,true);
														        }
															}						
														} else
														{
															if (line == null)
															{
																line = new Nug("",lineAlias);
																makeEnvelope(line);
															}
															setPathValue(line, cmf, new Nug(val.eS(),cl.eLabel()));
														}
													}
												}
											}
										}
									}

							}
						}
					}
				} else {
					if ((cmf = getPanelMapField(ncCurPanMap, cd)) != null)
					{
						if ((saveF = findBobField(ncbob, cmf)) != null)
						{
							if((val = saveF.getL(lValue)) != null)
							{
								x=new Nug(val.eS(),cd.eLabel());
								// A LineNumber is recorded only when the derive field is marked
								// addInbound or carries AddDerived. Anything else goes to a fresh
								// envelope instead of fullMsg.
								if(cmf.getIA(lxpath, "").indexOf("LineNumber") >
								-1&&(cd.getIA(laddInbound, false)||cd.getIA(lAddDerived)!= null)){
									found = false;
							        cmod = modifiedLineNumbers.getHead();
							        while(found == false && cmod != null){
							        	if((cnum = cmod.getL(lLineNumber))!=null ){
							        		if(cnum.eS().equals(val.eS())){
							        			found = true;
							        		}
							        	}
							        	cmod=modifiedLineNumbers.getNext();

							        }
							        if(found == false){
							           modifiedLineNumbers.aLabel(fullMsg.eLabel());
							           setPathValue(modifiedLineNumbers, cmf, x,false,true);
							           Nug field;
							           if((field = getPathValue(fullMsg, cmf))!=null){
							        	   // fullMsg is overwritten only when the value differs,
							        	   // and only then is the reply marked Modified.
							        	   if(field.eS().equals(x.eS())==false){
							        	      setPathValue(fullMsg, cmf, x);
							        	      if(retMsg.getIA(lname, "").equals("Modified") == false){
							        	    	  retMsg.setIA(lname, "Modified");
							        	      }								        		   
							        	   } 
							        	} else {
							        		setPathValue(fullMsg, cmf, x);
							        		if(cmf.getIA(lxpath, "").indexOf("LineNumber") >
							   					-1){
							        			modifiedLineNumbers.aLabel(fullMsg.eLabel());
								        		setPathValue(modifiedLineNumbers, cmf, x,false,true);
								        		if(retMsg.getIA(lname, "").equals("Modified") == false){
								        			retMsg.setIA(lname, "Modified");
								        		}	 	
							        		} else {
							        			setPathValue(makeEnvelope(null), cmf, x,false,false);	
							        		}
							        	}

							           }

							        
							    }
							    else{
							    	setPathValue(makeEnvelope(null), cmf, x,false,false);
							    }
							}
						}								
					}
					
				}
			}
		}

		// Nothing returns early, so all four cursors are always released here.
		ncd.release();
		ncl.release();
		ncsu.release();
		ncoc.release();
	}





	//static declarations
	//labels to use in the braid we're moving around
	public final static Nug lPath = Lug.really("Path");
	public final static Nug lSendAddress = Lug.really("SendAddress");
	public final static Nug lAddress = Lug.really("Address");
	public final static Nug lChannel = Lug.really("Channel");
	public final static Nug lFlip = Lug.really("Flip");
	public final static Nug lInstant = Lug.really("Instant");
	public final static Nug lEnvelope = Lug.really("Envelope");
	public final static Nug lMsg = Lug.really("Msg");
	public final static Nug lTransactions = Lug.really("Transactions");
	public final static Nug lOrder = Lug.really("Order");
	public final static Nug lReturn = Lug.really("Return");
	public final static Nug lField = Lug.really("Field");
	public final static Nug lLabel = Lug.really("Label");
	public final static Nug lValue = Lug.really("Value");
	public final static Nug lSequence = Lug.really("Sequence");
	public final static Nug lClass = Lug.really("Class");
	public final static Nug lBobMsg = Lug.really("BobMsg");
	public final static Nug lProgramName = Lug.really("ProgramName");
	public final static Nug lPanelName = Lug.really("PanelName");
	public final static Nug lMapping = Lug.really("Mapping");
	public final static Nug lReply = Lug.really("Reply");
	public final static Nug lReturnCode = Lug.really("ReturnCode");
	public final static Nug lActionField = Lug.really("ActionField");
	public final static Nug lChanged = Lug.really("Changed");
	public final static Nug lTranslate = Lug.really("Translate");
	public final static Nug lTo = Lug.really("To");
	public final static Nug lSubfile = Lug.really("Subfile");
	public final static Nug lSubfileLines = Lug.really("SubfileLines");
	public final static Nug lOccurrence = Lug.really("Occurrence");
	public final static Nug lAgent = Lug.really("Agent");
	public final static Nug lError = Lug.really("Error");
	public final static Nug lWarning = Lug.really("Warning");
	public final static Nug lName = Lug.really("Name");
	public final static Nug lType = Lug.really("Type");
	public final static Nug lLength = Lug.really("Length");
	public final static Nug lbobClass = Lug.really("BobClass");
	public final static Nug lData = Lug.really("Data");
	public final static Nug lUsing = Lug.really("Using");
	public final static Nug lUSubfile = Lug.really("_s_u_b_f_i_l_e_");
	public final static Nug lGateway = Lug.really("Gateway");
	public final static Nug lLine = Lug.really("Line");
	public final static Nug lObject = Lug.really("Object");
	public final static Nug lAggregate = Lug.really("Aggregate");
	public final static Nug lkeyProperties = Lug.really("KeyProperties");
	public final static Nug lIgnoreMapping = Lug.really("IgnoreMapping");
	public final static Nug lAllowRepeat = Lug.really("AllowRepeat");
	public final static Nug lDetail = Lug.really("Detail");
	public final static Nug lLoop = Lug.really("Loop");
	public final static Nug lBeginAction = Lug.really("BeginAction");
	public final static Nug lIndex = Lug.really("Index");
	public final static Nug lMessageId = Lug.really("MessageId");
	public final static Nug lTargetId = Lug.really("TargetId");
	public final static Nug lException = Lug.really("Exception");
	public final static Nug lExceptions = Lug.really("Exceptions");
	public final static Nug lIgnore = Lug.really("Ignore");
	public final static Nug laccept = Lug.really("Accept");
	public final static Nug lFocusField = Lug.really("FocusField");
	public final static Nug leditcode = Lug.really("EditCode");
	public final static Nug lprecision = Lug.really("Precision");
	public final static Nug lFunctionKey = Lug.really("FunctionKey");
	public final static Nug lKey = Lug.really("Key");
	public final static Nug lPrecision = Lug.really("Precision");
	public final static Nug lErrorExit = Lug.really("ErrorExit");
	public final static Nug lErrorAction = Lug.really("ErrorAction");
	public final static Nug lErrorIgnore = Lug.really("ErrorIgnore");
	public final static Nug lReadOnly = Lug.really("ReadOnly");
	public final static Nug lRemove = Lug.really("Remove");
	public final static Nug lRemoveLine = Lug.really("RemoveLine");
	public final static Nug lAcknowledge = Lug.really("Acknowledge");
	public final static Nug lDbType = Lug.really("DbType");
	public final static Nug lErrMsg = Lug.really("ErrMsg");
	public final static Nug lErrMsgId = Lug.really("ErrMsgId");
	public final static Nug lFIRSTLEVEL = Lug.really("FIRSTLEVEL");
	public final static String BOB = "BOB";
	public final static String REC = "BobXMe";
	public final static String SEN = "BobXMe";
	public final static String UNK = "UNKNOWN";
	public final static String SP = " ";
	public final static Nug lAlias = Lug.really("Alias");
	public final static Nug lMsgData = Lug.really("MsgData");
	public final static Nug lDerive = Lug.really("Derive");
	public final static Nug lEnabled = Lug.really("Enabled");
	public final static Nug lLocateRow = Lug.really("LocateRow");
	public final static Nug lBobLoop = Lug.really("BobLoop");
	public final static Nug lEarlyExit = Lug.really("EarlyExit");
	public final static Nug lForcedValue = Lug.really("ForcedValue");
	public final static Nug lLinePanelLoop = Lug.really("LinePanelLoop");
	public final static Nug lNoTopLine = Lug.really("NoTopLine");
	public final static Nug lAlternateAction = Lug.really("AlternateAction");
	public final static Nug lOldDerive = Lug.really("OldDerive");
	public final static Nug lOldAcknowledge = Lug.really("OldAcknowledge");
	public final static Nug lAddDerived = Lug.really("AddDerived");
	public final static Nug lDataType = Lug.really("DataType");
	public final static Nug lReference = Lug.really("Reference");
	public final static Nug lReturnAddress = Lug.really("ReturnAddress");
	public final static Nug lCnxdata = Lug.really("cnxdata");
	public final static Nug lActionInclude = Lug.really("ActionInclude");
	public final static Nug lActionType = Lug.really("ActionType");
	public final static Nug lOccurrenceIndex = Lug.really("OccurrenceIndex");
	public final static Nug lKeys = Lug.really("Keys");
	public final static Nug lactionType = Lug.really("actionType");
	public final static Nug lDateFormat = Lug.really("DateFormat");
	public final static Nug lPathDefinition = Lug.really("PathDefinition");
	public final static Nug lActions = Lug.really("Actions");
	public final static Nug lxpath = Lug.really("xpath");
	public final static Nug lAttribute = Lug.really("Attribute");
	public final static Nug lAutomaticLocator = Lug.really("AutomaticLocator");
	public final static Nug lActionCode = Lug.really("ActionCode");	
	public final static Nug lRowLocate = Lug.really("RowLocate");
	public final static Nug lRow = Lug.really("Row");
	public final static Nug lname = Lug.really("name");
	public final static Nug lEqual = Lug.really("Equal");
	public final static Nug lemptyrow = Lug.really("emptyrow");
	public final static Nug lbreaklines = Lug.really("breaklines");
	public final static Nug lxpath1 = Lug.really("xpath1");
	public final static Nug lEnumerations = Lug.really("Enumerations");
	public final static Nug lEnumeration = Lug.really("Enumeration");
	public final static Nug ltranslate = Lug.really("translate");
	public final static Nug lvalue = Lug.really("value");
	public final static Nug ltruncateallowed = Lug.really("truncateallowed");
	public final static Nug lExecuteInstruction = Lug.really("ExecuteInstruction");
	public final static Nug lexecuteProgram = Lug.really("executeProgram");
	public final static Nug lmethod = Lug.really("method");
	public final static Nug lfield = Lug.really("field");
	public final static Nug ltype = Lug.really("type");
	public final static Nug ldefaultValue = Lug.really("defaultValue");
	public final static Nug lschemeAgencyID = Lug.really("schemeAgencyID");
	public final static Nug lschemeAgencyName = Lug.really("schemeAgencyName");
	public final static Nug lschemeName = Lug.really("schemeName");
	public final static Nug laddInbound = Lug.really("addInbound");
	public final static Nug lValidateElement = Lug.really("ValidateElement");
	public final static Nug lConcatenation = Lug.really("Concatenation");
	public final static Nug lreject = Lug.really("reject");
	public final static Nug lmessageId = Lug.really("messageId");
	public final static Nug lLineNumber = Lug.really("LineNumber");
	public final static Nug lAdditionalRows = Lug.really("AdditionalRows");
	public final static Nug llocateEmptyRow = Lug.really("locateEmptyRow");
	public final static Nug lExecute = Lug.really("Execute");
	public final static Nug lWaitTime = Lug.really("WaitTime");
	public final static Nug lNumberTries = Lug.really("NumberTries");
	public final static Nug lExecutions = Lug.really("Executions");
	public final static Nug lmultipleOccurrences = Lug.Really("multipleOccurrences");
	public final static Nug lDeleteThis = Lug.really("DeleteThis");
	public final static Nug lIsWebService = Lug.really("IsWebService");
	
}
