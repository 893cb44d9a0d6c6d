package com.branerix.xmg.perfruntime;
import com.branerix.xmg.inoutbox.XIDDao;
import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import com.branerix.xmg.runtime.BodCreator;
import com.branerix.xmg.runtime.BpcsDoc;
import com.branerix.xmg.runtime.FactMsgX;
import com.branerix.xmg.runtime.LXBODTranslation;
import com.branerix.xmg.runtime.MsgXCtrl;
import java.util.StringTokenizer;

// This file is an excerpt of the BodMaker class. It covers the code that builds the BOD message,
// handles the verb and its variation and accounting data, and manages the message and cursor lists.
// Members from the rest of the class that this excerpt uses:
//   public Nug getNextInstruction(String instName)
//   public void setReturnsStatus(Nug resultSets, Nug ei)
//   public synchronized void WriteOutbox(Nug outbound, String pin, String versionID, Nug logicalId, Nug ss)
//   public synchronized void sendMessage(Nug extInst, Nug resultSets, Nug inbound)
//   public Nug doInstruction(Nug inst, Nug results, Nug resultSets, Nug inbound)
//   public void processCondition(Nug inst, Nug results, Nug resultSets, Nug inbound, Nug passN)
//   public String getError(Nug inMsgDet)
//   public Nug getAccountingEntity(Nug vN, Nug resultSets, Nug inbound)
//   public Nug getLocationId(Nug vN, Nug resultSets, Nug inbound)
//   public Nug buildBod(Nug elements, Nug results, Nug resultSets, Nug inbound, Nug passN)
//   public Nug executeApi(String apiName, Nug child, Nug element, Nug results, Nug resultSets, Nug inbound)
//   protected Nug fetchFromInbound(Nug inbound, String s)
//   public synchronized Nug executeSql(Nug sqlI, Nug resultSets, Nug inbound)
//   public synchronized Nug executeSql(Nug sqlI, Nug results, Nug resultSets, Nug inbound, Nug lines)
//   public synchronized Nug buildLineSql(Nug sqlI, Nug resultSets, Nug inbound)
//   public synchronized Nug processSqlDefinition(Nug sqlDefI, Nug resultSets, Nug inbound)
//   public synchronized Nug makeActionCriteria(String changedate, Nug inbound, Nug ovA)
//   public String getUTCDate()
public class BodMaker extends BpcsDoc {
	

	public static final Nug lDataArea = Lug.Really("DataArea");
	public static final Nug ltype = Lug.Really("type");
	public static final Nug lname = Lug.Really("name");
	public static final Nug lExecuteInstruction = Lug.Really("ExecuteInstruction");
	public static final Nug lStatement = Lug.Really("Statement"); 
	public static final Nug lElements = Lug.Really("Elements");
	public static final Nug lxpath = Lug.Really("xpath");
	public static final Nug lCondition = Lug.Really("Condition");
	public static final Nug lvalue = Lug.Really("value");
	public static final Nug lSqlDefinition = Lug.Really("SqlDefinition");
	public static final Nug llength = Lug.Really("length");
	public static final Nug llooptype = Lug.Really("looptype");
	public static final Nug lDefaultTenant = Lug.Really("DefaultTenant");
	public static final Nug lNamespaceDefinition = Lug.Really("NamespaceDefinition");
	public static final Nug lVerb = Lug.Really("Verb");
	public static final Nug lstart = Lug.Really("start");
	public static final Nug lprecision = Lug.Really("precision");
	public static final Nug llastInstruction = Lug.Really("lastInstruction");
	public static final Nug lactionCode = Lug.Really("actionCode");
	public static final Nug lLXGlobal = Lug.Really("LXGlobal");
	public static final Nug lCriteria = Lug.Really("Criteria");
	public static final Nug lEqual = Lug.Really("Equal");
	public static final Nug lBpcsDoc = Lug.Really("BpcsDoc");
	public static final Nug lvariationID = Lug.Really("variationID");
	public static final Nug lTenantID = Lug.Really("TenantID");
	public static final Nug lAccountingEntityID = Lug.Really("AccountingEntityID");
	public static final Nug llocationID = Lug.Really("LocationID");
	public static final Nug lpass = Lug.Really("pass");
	public static final Nug lSync = Lug.Really("Sync");
	public Nug lResponseCriteria = Lug.Really("ResponseCriteria");
	public Nug lResponseExpression = Lug.Really("ResponseExpression");
	public Nug lApplicationArea = Lug.Really("ApplicationArea");
	public Nug lBODID = Lug.Really("BODID");
	public Nug lIsWebService = Lug.Really("IsWebService");
	public static boolean BAD_BOD = false;
	public Nug Automation = null;	
	private NugCur rootC = null;
	private MsgXCtrl rsMsgx = null;
	private LXBODTranslation lxbodT = null;
	private Nug senderReference = null; 
	private String noun = null; 
	private Nug inMsgDet = null;
	private static boolean EXIT_PI = false;
	private NugCur msgxv = null;
    String bodname = null;
    boolean processingHeader = false;
    boolean sendMessage = false;
    String versionID = ""; 
    Nug logicalID = null;
    String bodid = null;
    Nug applicationArea = null;
    Nug inbMsg = null;
    Nug lxOutMsg = null;
    Nug namSpDef = null;
    Nug confirmBod = null;
    NugCur secC = null;
    private boolean error = false;
	
	
	/**
	 * While the static EXIT_PI is set, every instance skips every instruction and returns
	 * resultSets unchanged, so one bad BOD stops all processing here.
	 */
	public synchronized Nug doInstruction(Nug inst, Nug results, Nug resultSets, Nug inbound, Nug child) {
		Nug looptype = inst.getIA(llooptype);
		Nug type = inst.getIA(ltype);
		Nug last = inst.getIA(llastInstruction);
		String typeS = null;
		boolean pass = false;
	
		
		if (!EXIT_PI ) {
		
			if (type != null) { typeS = type.eS(); }
			
			// Branch order matters: the SqlDefinition and Condition checks must precede the plain
			// GENERAL case. "VERB" and the Condition "GENERAL" match case-sensitively, while the
			// other types ignore case.
			if (type != null && typeS.equalsIgnoreCase("SQL")&& looptype != null && looptype.eS().equals("false") && inst.getL(lElements) == null) {
				resultSets = executeSql(inst, results, resultSets, inbound, null);	
			} else if (type != null && typeS.equalsIgnoreCase("SQL") && inst.getL(lElements) != null) {
				if (looptype != null && looptype.eS().equalsIgnoreCase("false")) {
					if (inst.getL(lStatement) != null) {
						if (applicationArea != null) {						
							resultSets = executeSql(inst, resultSets, inbMsg);
						} else {
							resultSets = executeSql(inst, resultSets, inbound);
						}
						Nug elements = inst.getL(lElements);
						// A header pass that follows a line loop (processingHeader false) on a
						// non-empty root starts a fresh noun node, so its header is not appended
						// to the previous document.
						if (rootC != null && rootC.getColl().getHead() != null && !processingHeader) {
							Nug nn = new Nug("", Lug.really(noun));
							rootC.setColl(nn);					
						}	
						processingHeader = true;
						Nug rootn = buildBod(elements, results, resultSets, inbound, null); 	
						if (rootC != null) {
							rootC.setColl(rootn);
						}
					} else {
						Nug elements = inst.getL(lElements);		
						if (rootC != null && rootC.getColl().getHead() != null && !processingHeader) {
							Nug nn = new Nug("", Lug.really(noun));
							rootC.setColl(nn);					
						}	
						processingHeader = true;
						Nug rootn = buildBod(elements, results, resultSets, inbound, null); 
						if (rootC != null) {
							rootC.setColl(rootn);
						}			
					}
				} else if (looptype != null && looptype.eBoo() ) { 
					// Clearing processingHeader lets the next non-looping SQL header start a new
					// noun root.
					processingHeader = false;	
					Nug BODE = new Nug("", lBpcsDoc);
					if (inst.getL(lElements) != null) {
						buildLineSql(inst, resultSets, inbound);
					}
				}
			}
				else if (type != null && typeS.equalsIgnoreCase("GENERAL") && inst.getL(lSqlDefinition) != null) {
				resultSets = processSqlDefinition(inst, resultSets, inbound);
			} else if (type != null && typeS.equals("VERB")) {
				AddVerbToBod(inst, resultSets, inbound);
			} else if (type != null && typeS.equals("GENERAL") && inst.getL(lCondition) != null) {
				Nug passN = new Nug(false, lpass);
				processCondition(inst, results, resultSets, inbound, passN);
				pass = passN.eBoo();
			} else if (type != null && typeS.equalsIgnoreCase("GENERAL")) {
				resultSets = doInstruction(inst, results, resultSets, inbound);
			} else if (type != null && typeS.equalsIgnoreCase("external")) {		
					sendMessage(inst, resultSets, inbound);
			} else if (type != null && type.eS().equalsIgnoreCase("PCML")) {
				executeApi(inst.getIA(lname).eS().trim(), child, inst, null, resultSets, inbound);
			} else if (inst.eLabel() == lExecuteInstruction && last != null && last.eBoo() == true) {
				WriteOutbox(rootC.getColl(), bodname, versionID, logicalID, secC.getColl());
				sendMessage = true;
			} else if (inst.eLabel() == lExecuteInstruction) {
				Nug name = inst.getIA(lname);
				String s = name.eS().trim();
			
				// Return status is set before the next named instruction runs, so that instruction
				// sees the status of this one.
				setReturnsStatus(resultSets, inst);
				Nug ins = getNextInstruction(s);
				if (ins != null) {
					resultSets = doInstruction(ins, results, resultSets, inbound);
				}
			}
		}

		return resultSets;
	}
	
	
	/**
	 * The first child of the result is the data-area name attribute. Each following child copies
	 * start, length, type, precision and value from its definition.
	 */
	public Nug fetchDataArea(Nug dataAreaInst) {
        Nug buffy = new Nug("", lDataArea);
		Nug daN = dataAreaInst.getIA(lname);
		NugCur nc = NugCur.getInst(dataAreaInst);
		Nug nxt = null;
		String name = null;
	
		buffy.insHead(daN);
		while ((nxt = nc.getNext()) != null) {
			name = nxt.getIA(lname).eS();
			Nug x = new Nug("", Lug.Really(name));
			x.setIA(nxt.getIA(lstart));
			x.setIA(nxt.getIA(llength));
			x.setIA(nxt.getIA(ltype));
			x.setIA(nxt.getIA(lprecision));
			x.setIA(nxt.getIA(lvalue));
			buffy.insTail(x);
		}
		setMsgXCtrl(rsMsgx);	
		rsMsgx.setSecStuff(secC.getColl());	
		this.sendBpcs(buffy);
		Log.addLog(311, buffy, "BodMaker:fetchDataArea");
		nc.release();
		return buffy;
	}
	
	
	public synchronized Nug AddVerbToBod(Nug inst, Nug resultSets, Nug inbound) {
		Nug vn = inst.getL(lVerb);
		Nug vname = vn.getIA(lname);
		Nug ovA = vn.getIA(lactionCode); 
		Nug lBODID = Lug.really("BODID");	
		Nug newMsg = new Nug("", Lug.really(noun));
		BodCreator bc = BodCreator.getInst();
		Nug DataArea = new Nug("", lDataArea);
		Nug lverb = Lug.really(vname.eS());
		Nug Verb = new Nug("", lverb);
		String tenantid = null;
        boolean zero=false;
        
		if (resultSets.getHead().getL(lLXGlobal).getL(lDefaultTenant) != null) {	
			tenantid = resultSets.getHead().getL(lLXGlobal).getL(lDefaultTenant).eS();
			Log.addLog(325, tenantid, "setverb:tenantid");			
		} else if (tenantid == null || tenantid.length() == 0) {
			tenantid = lxbodT.getLXToBODTenantIdTranslation("");
		}
		Nug TenantID = new Nug(tenantid, lTenantID);
		Nug AccountingEntity = getAccountingEntity(vn, resultSets, inbound);
		Nug LocationId = getLocationId(vn, resultSets, inbound);
		Nug variationID = null ;
		if (inbound.getL(lCriteria) != null) {
			variationID = inbound.getL(lCriteria).getL(lEqual).getL(lvariationID);
		} 
		
		if (TenantID != null) {
			Verb.insTail(TenantID);	
		}
		
		if (AccountingEntity != null && AccountingEntity.eS().trim().length() > 0) {
			Verb.insTail(AccountingEntity);	
			// An accounting entity of "0" or "00" is still added to the verb, but it flags an
			// error and dumps the inbound message.
			if (AccountingEntity.eS().equals("0") || AccountingEntity.eS().equals("00")) {
				error = true;
				System.out.println("Zero Accounting Entity check data");
				inbound.diagnose();
			}
		} 
		
		if (LocationId != null && LocationId.eS().trim().length() > 0 ) {
			Verb.insTail(LocationId);
		}
		
		if (variationID != null && senderReference != null) {
			Verb.insTail(senderReference.getIA(lvariationID));	
		}
	
		// An action code of "none" on a "load" verb is replaced by the verb name, e.g. "none"
		// becomes "load".
		if (ovA != null && ovA.eS().equalsIgnoreCase("none") && vname != null && vname.eS().equalsIgnoreCase("load")) {
			ovA.aS(vname.eS());
		}
		 
		String changedate = getUTCDate();
		Nug actCrit = makeActionCriteria(changedate, inbound, ovA);
		
		// Acknowledge verbs never carry action criteria.
		if (actCrit != null && Verb.eLabel() != lAcknowledge) {
			Verb.insTail(actCrit);	
		}

		// A verb is only wrapped into a message when senderReference has non-blank text. Otherwise
		// the error flag is set and the root is returned as built so far.
		if (senderReference != null && senderReference.eS().trim().length() != 0) {
			
			String bodid = bc.buildSenderReferenceID(Verb, senderReference.eS(), noun);
			  
			if (Automation != null ) {
				// BAD_BOD is static and only reassigned when Automation is configured, so an
				// earlier true value persists across instances.
				BAD_BOD = doIAutomate(bodid, TenantID.eS());
				
			} else if (zero) {
				error = true;
			} 
			
			// On a bad BOD the SAID row is marked with status 6, and the outbound is shut down
			// only once because EXIT_PI guards it. The root is returned without a verb or
			// application area.
			if (BAD_BOD) {
				Log.addLog(0, "RestartingAdapter");
				Nug said = fetchFromInbound(inbound, "SAID");
				if (said != null) {
					setBadBod(6, said.eS());
				}
				if (!EXIT_PI) {
					System.out.println("Auto shutdown of extension outbound");
					shutdown();
				}
				
				EXIT_PI = true;
				 
				return rootC.getColl();
			} 
			
			Nug nspDef = inbound.getL(lNamespaceDefinition);
	
			if (nspDef == null && namSpDef != null) {
				nspDef = namSpDef; 
			}
			newMsg = bc.makeNamespace(nspDef, newMsg, vname.eS());
			newMsg.aLabel(new Nug(vname.eS() + noun)); 
			
			Nug lid = this.logicalID; 
			if (lid != null && lid.eS().indexOf("lid") == -1) {
				lid.aS("lid://" + lid.eS()); 
			}
			Nug apparea = BodCreator.makeDefaultAA(changedate, lid.eS());
			Nug isWS = inbound.getL(lIsWebService);
			
            // Process with a non-Add action (not a web service) uses a stored nonzero variation id
            // from the XID table, or removes it and zeroes it. Process Add removes the variation
            // id. Only Process Add and Sync store XID entries.
            if (Verb.eLabel() == lProcess) {
            	Nug ac = actCrit.getL(BodCreator.lActionExpression);
            	Nug action = ac.getIA(lactionCode);
            	if (Verb.eLabel() == lProcess && !action.eS().equalsIgnoreCase("Add") && isWS == null) {
            		String varid = getVariationIdFromXid(ac, senderReference, TenantID);
            		if (varid != null && !varid.equals("0")) { 
            			resetVariationId(rootC.getColl(), senderReference, varid);	
            		} else { 
                		removeVariationId(rootC.getColl(), senderReference);
                		Verb.delL(lvariationID);
            			senderReference.getInstaTellMe().getL(lvariationID).aI(0); 
            		}
            	} else if (isWS == null) {
                	removeVariationId(rootC.getColl(), senderReference);
                	Verb.delL(lvariationID);
            		senderReference.getInstaTellMe().getL(lvariationID).aI(0); 
            	}                        	
            	if (Verb.eLabel() == lProcess && isWS == null) {
            		saveToXId(actCrit, senderReference, TenantID, Verb);
            	}
            } else if (Verb.eLabel() == lSync) {
            	if (actCrit != null) {
					saveToXId(actCrit, senderReference, TenantID, Verb);
            	}
            } else if (Verb.eLabel() == lAcknowledge) {
            	removeVariationId(rootC.getColl(), senderReference);
            }	
        	boolean reject = false;	
			if (applicationArea != null) {
				applicationArea.aLabel(Lug.really("OriginalApplicationArea"));
				Verb.insTail(applicationArea);
				reject = insertResponse(Verb);
				// A rejected response blanks the accounting entity and location to a single space
				// instead of removing them.
				if (reject) {
					if (Verb.getL(lAccountingEntityID) != null) {
						Verb.getL(lAccountingEntityID).aS(" ");
					}
					if (Verb.getL(llocationID) != null) {
						Verb.getL(llocationID).aS(" ");
					}	
				}	
			} 
			
			// Final layout: the message holds ApplicationArea (with BODID) and then DataArea.
			// DataArea holds the Verb followed by the previously built noun content.
			DataArea.insTail(Verb);			
			apparea.getL(lBODID).aS(bodid);
			newMsg.insTail(apparea);
			DataArea.insTail(rootC.getColl());
			newMsg.insTail(DataArea);
			DataArea = null;
			actCrit = null;
			Verb = null;
			LocationId = null;
			AccountingEntity = null;
	
			bc.release();
			if (rootC != null) {
				rootC.setColl(newMsg);
			}
			// The confirm BOD is built only for rejected responses to an inbound message, after
			// rootC holds the finished message it clones.
			if (applicationArea != null && inMsgDet != null && (reject == true)) {
				makeConfirm(applicationArea);
			} 
			Log.addLog(311, rootC.getColl(), "BodMaker:addVerb"); 
			return rootC.getColl();
		} else {
        	error = true;
        	System.out.println("badsenderreference");
            return rootC.getColl();
        }
	}
	
	
	
	 /**
	  * Example: with tenant "T1" and value "10,20", a bodid containing "T1:20:" returns true. The
	  * break ends only the token loop, but a true result is never reset.
	  */
	 public boolean doIAutomate(String bodid, String ten) {
			NugCur nc = NugCur.getInst(Automation);
			Nug nxt = null, type = null, val = null;
			boolean auto = false;
			String s = null;
		
			while ((nxt = nc.getNext()) != null) {
				type = nxt.getIA(ltype);
				val = nxt.getIA(lvalue);
				if (type != null && type.eS().equalsIgnoreCase("AccountingEntity")) {
					StringTokenizer st = new StringTokenizer(val.eS(), ","); 
					while (st.hasMoreElements()) {
						s = (String)st.nextToken();
						if (bodid.indexOf(ten+":" + s + ":") != -1) {  
							auto = true;
							break;
						}	
					}
				}
			}
			nc.release();
			return auto;		
	}

	/**
	 * The SAID is normalised through BigDecimal so only numeric text reaches the SQL, e.g. " 0042
	 * " becomes "42". Non-numeric input is logged and no update runs.
	 */
	public synchronized void setBadBod(int value, String said) {
		String saidNum = null;
		try {
			saidNum = new java.math.BigDecimal(said.trim()).toPlainString();
		} catch (NumberFormatException e) {
			Log.addLog(0, "BodMaker:setBadBod invalid SAID");
			return;
		}
		String sql = "UPDATE SAFE_BOX SET SAINUSE=" + value + " WHERE SAID=" + saidNum;
		MsgXCtrl rsMsgx = FactMsgX.getFactMsgXInst();
		rsMsgx.init(null, null, null, null, false, null);   
		rsMsgx.setSecStuff(secC.getColl());
		
		Nug execmsg = new Nug("execute", lBpcsDoc);
		Nug statement = new Nug(sql, lStatement);
		execmsg.aS("execute");
		execmsg.insTail(statement);
		Nug temp = null;
		temp = rsMsgx.routeMsg(execmsg);
		rsMsgx.release();
	}
	
	public void shutdown() {
		this.sendBpcs(new Nug("", Lug.really("ShutDown")));
	}
	
	/**
	 * Each new control gets its own BpcsDoc and security data. It is appended to the tail of
	 * msgxv, and its fact map becomes this object's fm.
	 */
	public synchronized MsgXCtrl addToList() {
		MsgXCtrl rsMsg = FactMsgX.getFactMsgXInst();
		rsMsg.init(null, null, null, null, false, null);
		rsMsg.setSecStuff(secC.getColl());
		BpcsDoc bd = new BpcsDoc();
		bd.setMsgXCtrl(rsMsg);
		rsMsg.setBpcsDoc(bd);
		this.fm = rsMsg.getFactMap();	
		msgxv.insTail(new Nug(rsMsg));	
		Log.addLog(300, msgxv.getColl(), "ExtCursor:add" + Thread.currentThread().getName()+ "" + rsMsg.getId());
		return rsMsg;
	 }
	
	/**
	 * Returns the newest control, or creates and appends one when the list is empty.
	 */
	public synchronized MsgXCtrl getLastMsgX() {
		
		msgxv.clear();
		if (msgxv.getHead() != null) {
			MsgXCtrl m = (MsgXCtrl)msgxv.getTail().eO(); 
			Log.addLog(300, msgxv.getColl(), "BodMaker:getLast" + Thread.currentThread().getName() + "" + m.getId() + noun);
			return m;
		}
		return addToList();
	}
	
	/**
	 * The return envelope is cleared and the control released before its BpcsDoc link is dropped
	 * and the tail node deleted.
	 */
	public synchronized void removeLast() {
		 msgxv.clear(); 
		 Nug x = msgxv.getTail();
		 if (x != null) {
			 MsgXCtrl m = (MsgXCtrl)x.eO();
			 m.setRetEnv(null);  
			 m.release();
			 m.setBpcsDoc(null);
			 msgxv.getColl().delTail();
		 }	
		 Log.addLog(300, msgxv.getColl(), "ExtCursor:remove");
	}
	
	
	/**
	 * The dot-separated xpath is followed one segment at a time. When a node's label matches the
	 * current segment, the cursor descends into it, e.g. "Order.Line" enters Order, then Line.
	 * Every node with the sender reference label loses its variationID attribute.
	 */
	public void removeVariationId(Nug root, Nug senderRefernce) {
	
		Nug xp = senderReference.getIA(lxpath);
		NugCur nc = NugCur.getInst(root); 
		String p = xp.eS();
		int k = p.indexOf('.');
		String el = null; 
		
		if (k != -1) {
			el = p.substring(0, k);
		} else {
			el = p;
		}
		
		Nug nxt = null;
		boolean found = false;
		while ((nxt = nc.getNext()) != null) {
			if (nxt.eLabel() == senderReference.eLabel()) { 
				found = true;
				Nug attr = nxt.getInstaTellMe();
				if (attr.getL(lvariationID) != null) {
					attr.delL(lvariationID);
				}
			} else if (nxt.eSLabel().equals(el)) {
				p = p.substring(k + 1);
				k = p.indexOf('.');
				if (k != -1) {
					el = p.substring(0, k);
				} else {
					el = p;
				}
				nc.setColl(nxt);
			}
		}
		nc.release();
	}
	
	
	
	
	/**
	 * The xpath is walked as in removeVariationId. The existing variationID attribute is
	 * overwritten with varid, and none is added where it is absent.
	 */
	public void resetVariationId(Nug root, Nug senderRefernce, String varid) {
	
		Nug xp = senderReference.getIA(lxpath);
		NugCur nc = NugCur.getInst(root); 
		String p = xp.eS();
		int k = p.indexOf('.');
		String el = null; 
		
		if (k != -1) {
			el = p.substring(0, k);
		} else {
			el = p;
		}
		
		Nug nxt = null;
		boolean found = false;
		while ((nxt = nc.getNext()) != null) {
			if (nxt.eLabel() == senderReference.eLabel()) { 
				found = true;
				Nug attr = nxt.getInstaTellMe();
				if (attr.getL(lvariationID) != null) {
					attr.getL(lvariationID).aS(varid);
				}
			} else if (nxt.eSLabel().equals(el)) {
				p = p.substring(k + 1);
				k = p.indexOf('.');
				if (k != -1) {
					el = p.substring(0, k);
				} else {
					el = p;
				}
				nc.setColl(nxt);
			}
		}
		nc.release();
	}
	
	
	/**
	 * The tenant is stored on senderReference before the lookup. An Add action or missing action
	 * code yields "0".
	 */
	public String getVariationIdFromXid(Nug ac, Nug senderRef, Nug tenant) {	
		
		senderReference.setIA(tenant);
		Long varid = 0L;
		if (ac != null && ac.getIA(lactionCode) != null && !ac.getIA(lactionCode).eS().equalsIgnoreCase("Add")) {
			varid = XIDDao.getVariationId(senderReference, secC.getColl(), noun);
		} 
		return String.valueOf(varid);	
	}
	
	
	public void saveToXId(Nug actCrit, Nug senderReference, Nug tenant, Nug verb) {
		Nug ac = actCrit.getL(BodCreator.lActionExpression);  
		senderReference.setIA(tenant);	
		if (verb.eLabel() == lProcess && ac != null && ac.getIA(lactionCode) != null && ac.getIA(lactionCode).eS().equalsIgnoreCase("Add")) {
			XIDDao.updateXID(senderReference, secC.getColl(), noun);
		} else if (verb.eLabel() == lSync) {
			XIDDao.updateXID(senderReference, secC.getColl(), noun);		
		}
	}
	
	/**
	 * This assumes rootC holds an ApplicationArea and a DataArea with an Acknowledge verb and the
	 * noun element. The noun becomes a BOD element that holds only the original application area.
	 */
	public void makeConfirm(Nug applicationArea) {
		Nug lnoun = Lug.really(this.noun);
		Nug lBOD = Lug.really("BOD");
		confirmBod = (Nug)rootC.getColl().clone();
		confirmBod.aLabel(Lug.really("ConfirmBOD")); 
		confirmBod.getL(lApplicationArea).getL(lBODID).aS(applicationArea.getL(lBODID).eS()); 
		confirmBod.getL(lDataArea).getL(lAcknowledge).aLabel(Lug.really("Confirm")); 
		confirmBod.getL(lDataArea).getHead().delL(lResponseCriteria);
		confirmBod.getL(lDataArea).getL(lnoun).aLabel(lBOD); 
		confirmBod.getL(lDataArea).getL(lBOD).delAll();
		confirmBod.getL(lDataArea).getL(lBOD).insTail(applicationArea);
	}
	
	public boolean insertResponse(Nug dataArea) {			
		Nug action = lxOutMsg.getIA(lname);
		Nug actionCode = new Nug("", lactionCode);
		String rejectS = null;
		boolean reject = false;
		
		// Any error text from the inbound details means Rejected. Otherwise the outbound message
		// name is used, and Accepted when that is absent.
		if (inMsgDet != null && (rejectS = getError(inMsgDet)) != null) {
			if (rejectS != null) {
				actionCode.aS("Rejected");
				reject = true;
			}	
		} else if (action != null) {
			actionCode.aS(action.eS());
		} else {
			actionCode.aS("Accepted"); 
		}
		
		Nug rc = new Nug("", lResponseCriteria);
		Nug re = new Nug(actionCode.eS(), lResponseExpression);
		// Non-blank error text replaces the action code as the expression text. The action code is
		// still kept as an attribute.
		if (rejectS != null && rejectS.trim().length() > 0) { 
			re.aS(rejectS);
		}
		re.setIA(actionCode);
		rc.insTail(re);
		dataArea.insTail(rc); 	
		return reject; 
		}
	
}
