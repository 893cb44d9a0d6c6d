package com.branerix.xmg.runtime;
import com.branerix.xmg.nug.FormatTranslator;
import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import com.branerix.xmg.perfruntime.BodMaker;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

public class ExpressionEvaluator {
    public static final Nug lINSTRUCTION = Lug.Really("Instruction");
	public static final Nug lNAME = Lug.Really("name");
	public static final Nug lTYPE = Lug.Really("type");
	public static final Nug lInsertNonExisting = Lug.Really("InsertNonExisting");
	public static final Nug lCRITERIA = Lug.Really("Criteria");
	public static final Nug lELEMENTS = Lug.Really("Elements");
	public static final Nug lMessageDetails = Lug.Really("MessageDetails");
	public static final Nug lfield = Lug.Really("field");
	public static final Nug lactionCode = Lug.Really("actionCode");
	public static final Nug lNamespaceDefinition = Lug.Really("NamespaceDefinition");
	public static final Nug lpiName = Lug.Really("piName");
	public static final Nug lVerb = Lug.Really("Verb");
	public static final Nug lEnvelope = Lug.Really("Envelope");
	public static final Nug lmakeSubfileElement = Lug.Really("makeSubfileElement");
	public static final Nug lSearchElement = Lug.Really("searchElement");
	public static final Nug lExp_Ev_Processed = Lug.Really("Exp_Ev_Processed");
	public static final Nug lexitInstructionName = Lug.Really("exitInstructionName");
	public static final Nug lExitProcessInstruction = Lug.really("ExitProcessInstruction");
	public static final Nug lbodName = Lug.Really("bodName");
	public static final Nug lactionType = Lug.Really("actionType");
	public static final Nug lError = Lug.really("Error");
	public static final Nug lreset = Lug.really("reset");
	private NugCur pi = null;
	private Nug bpcsdoc = null;
	private Nug outbound = null;
	private NugCur totalPi = null;
	protected Stack temp;
	private String noun;
	private SOAPIHandler handler;
	private BodBuilder bld = null;
	private Nug security = null;
	private Vector piCache = null;
	private Nug applicationArea = null;
	private boolean is_ws = false;

/**
 * parent is the part of loopEl before the first '.'. A child whose label differs from it goes
 * under orig's parent-labelled child, and any makeSubfileElement is put at orig's head. A blank
 * loopEl returns orig unchanged.
 */
public Nug insertChildElement(String loopEl,Nug prev, Nug orig){
	if (loopEl != null && loopEl.trim().length()	> 0){
		int k = loopEl.indexOf('.');
		String parent = loopEl;
		if (k != -1 ){
			parent = loopEl.substring(0,loopEl.indexOf('.'));	
		}
		Nug makes = prev.getL(lmakeSubfileElement);
		Nug chld = getInboundValue(loopEl,prev,false);
		if (chld != null){
			if (chld.eSLabel().equalsIgnoreCase(parent) == false){
				Nug pn = Lug.really(parent);
				orig.getL(pn).insTail(chld);
			}else{
				orig.insTail(chld);
			}
		}
		if (makes != null){
			orig.insHead(makes);
		}		
	}
	return orig;
}
	public void doFetchInstruction(Nug inst,Nug inb){
		createLoopElement (inb,inst);
	}
	public void createLoopElementInstruction(Nug inbound,Nug currentCondition){
		Nug exitInstruction = currentCondition.getIA(lexitInstructionName);
		LoopElementInstruction le = new LoopElementInstruction(inbound,exitInstruction);
		le.setCondition(currentCondition);
		Nug newInbound = null;
		boolean more = false;
		int local_count = 0;
		Nug saveme = currentCondition;
		// The loop runs while no inbound child has been found, while the iterator still has
		// children, or while a for-each pass is active. "more" is cleared only by a database
		// ResetElement once local_count reaches le.getCount().
		while (newInbound == null || le.moreChildren() || more ){
			Nug next = le.getNext();
			if (next == null){
			}else 
			if (le.isSearchElement(next)){
				newInbound = le.getFirstChild();
			}else 
			if (le.isRemoveElement(next)){
				le.removeFirstChild();
				newInbound = le.getFirstChild();
				le.reset();
			}else 
			if (le.isForEachElement(next)){
				le.setIterator(next);
				le.setCondition(next);
				newInbound = le.next(local_count);
				more = true;
			}else if (next.eSLabel().equalsIgnoreCase("ResetElement")){
				if (next.getIA(lfield) != null && next.getIA(lTYPE) != null && next.getIA(lTYPE).eS().equalsIgnoreCase("database")){
					// When every row has been handed out, the exit instruction ends the loop and
					// runs against the loop's inbound. Otherwise the value at index local_count is
					// fed back and the original condition is restored for the next pass.
					if (local_count == le.getCount()){
						more = false;
						Nug nextInst = fetchInstruction(le.getExitInstruction().eS(),5);
						processCondition(nextInst,true,le.getInbound());
					}else{
						Nug x = getFieldValues(next.getIA(lfield),bpcsdoc);
						if (x != null){
							le.resetNext(getValue(x,local_count),local_count);
						}
						le.setCondition(saveme);
					}
					local_count++;
				}	
			}else {
				if (newInbound != null && next != null){
					processCondition(next,true,newInbound);
				}
			}
		}
	}

	/**
	 * Returns the text of the local_count-th child, counting from zero, or null if there are fewer
	 * children. For example, children A, B, C with local_count 1 give "B".
	 */
	protected String getValue(Nug valNug, int local_count){
		NugCur y = NugCur.getInst(valNug);
		int inc = 0;
		Nug t = null;
		String val = null;
		
		while ((t = y.getNext()) != null){
			if (inc == local_count){
				val = t.eS();
			}
			inc++;
		}
		y.release();
		return val;
	}

	/**
	 * Labels are compared with ==, so a collection counts as cached only when its label is the
	 * same object as a cached one's. Duplicates are not added.
	 */
	private void cachePI(NugCur pi){
		if (piCache == null){
			piCache = new Vector();
		}	
		Nug x = pi.getColl();
		int i = 0;
		boolean found = false;
		if (!piCache.isEmpty()){
			while (found == false && i < piCache.size()){
				NugCur y = (NugCur)piCache.get(i);
				if (y.getColl().eLabel() == x.eLabel()){
					found = true;
				}
				i++;
			}
		}
		if (!found){
			piCache.add(new NugCur(x));
		}
			
	}
	private void clearPICache(){
		if (piCache != null){
			piCache.removeAllElements();
		}
	}
	
	/**
	 * The first child of type lxconnectorpi, of an Outbound-named PI without an Instruction, or of
	 * an outbound instruction is handled and then stops the scan. Every other child loads its map,
	 * runs that map's instruction and lets the scan continue.
	 */
	protected void processExternalCondition(Nug currentCondition,Nug inbound){
		NugCur nc = new NugCur(currentCondition);
		Nug c = null;
		String piname = "";
		while ((c = nc.getNext()) != null){
			piname = c.getIA(lpiName).eS();
			Nug npin = Lug.Really(piname);
			Nug type = c.getIA(lTYPE);
			Nug ep = c.getIA(lNAME);
			Nug inst = c.getL(lINSTRUCTION);
		
			if (type != null && type.eS().equalsIgnoreCase("lxconnectorpi")){
				processLxConnectorPi(c,inbound);
				break;
			}else if (inst == null && npin.eS().indexOf("Outbound") != -1){
				Nug out = getOutbound();
				Nug map = handler.fm.factLoadMap(npin);
				BodMaker bm = new BodMaker(applicationArea);
				Nug isWebService = inbound.getL(Lug.Really("IsWebService"));
				Nug confirmBod = bm.Execute(security,ep.eS(),out,inbound,map);
				if (confirmBod != null && isWebService == null){
					out.insTail(confirmBod);
					confirmBod = null;
				}else if (isWebService != null && isWebService.eBoo() == true){
					out.insTail(confirmBod);
				}
				bm = null;
				map = null;
				break;
			}else if (inst != null && inst.getIA(lTYPE) != null  && inst.getIA(lTYPE).eS().equalsIgnoreCase("outbound")){
				processOutboundMessage(inst,inbound);
				break;
			}else{	
				Nug map = handler.fm.factLoadMap(npin);
				NugCur nccTotPI = new NugCur(map);
				Nug extIName = c.getIA(lNAME);
				// pi and totalPi both point at the same new cursor over the loaded map.
				pi = nccTotPI;
				pi.clear();
				totalPi = nccTotPI;
				if (map != null){
					cachePI(pi);
					Nug instName = map.getIA(lNAME);
					// For SQL entries, the name on the external instruction takes precedence over
					// the map's own name attribute.
					if (type.eS().equalsIgnoreCase("SQL") && extIName != null){
						instName = extIName;
					}
					if (instName != null){
						Nug nxtI = fetchInstruction(instName.eS(),pi);
						processCondition(nxtI,true,inbound);
					}					
				}else{
					Log.addLog(329,piname,"ExpressionEvaluator");
				}
				if (c.getL(lINSTRUCTION) != null && c.getL(lINSTRUCTION).getIA(lTYPE).eS().equalsIgnoreCase("outbound")){
					processOutboundMessage(c,inbound);
				}
			}
		}
	}
	public void processLxConnectorPi(Nug extInst,Nug inbound){
		Nug out;
		Nug env;
		Nug ins = extInst.getHead();
		if (ins != null){
			Nug type = ins.getIA(lTYPE);
			Nug bodN = ins.getIA(lbodName);
			Nug verb = ins.getL(lVerb);
			Nug elements = ins.getL(lELEMENTS);
			// Only "inbound" instructions are sent. The BOD is named by bodName, with actionType
			// taken from Verb's actionCode, and Criteria and NamespaceDefinition children are left
			// out of it.
			if (type.eS().equalsIgnoreCase("inbound")){
				out = new Nug("",Lug.Really(bodN.eS()));
				Nug action = verb.getIA(lactionCode);
				out.setIA(new Nug(action.eS(),lactionType));
				env = new Nug("",lEnvelope);
				inbound = bld.makeBod(inbound,bpcsdoc,elements,bodN.eS(),null,null,null,this,null,security);
				Nug nxt = null;
				NugCur nc = NugCur.getInst(inbound);
				while ((nxt = nc.getNext()) != null){
					if (nxt.eLabel() != lCRITERIA && nxt.eLabel() != lNamespaceDefinition){
						out.insTail(nxt);
					}
				}
				nc.release();
				env.insHead(out);
				handler.getMsgXCtrl().routeMsg(env);
				Nug retme = handler.getMsgXCtrl().getRetEnv();
				// An error reply contributes only its MessageDetails to the outbound message.
				if (this.isError(retme)){
					outbound.insTail(retme.getL(lMessageDetails));
				}
			}
		}		
	}
	
	public Nug getOutbound(){
		return outbound;
	}

	
	
	/**
	 * True only when action equals the inbound name attribute, ignoring case, and is not
	 * "default". For example, "Sync" matches "sync".
	 */
	protected boolean buildExpression(Nug action,Nug inbound){
		Nug name = inbound.getIA(lNAME);
		if (name != null && name.eS() != null && 
			action.eS().equalsIgnoreCase("default") == false &&
			action.eS().equalsIgnoreCase(name.eS())){
			return true;
		}else{
			return false;
		}
	}
	protected Nug getNode(Nug inbound,String xpath){
		return fetchFromMsg(xpath,inbound);	
	}	
	protected void addToInbound(String element, Nug inbound, String value){
		StringTokenizer st = new StringTokenizer(element,".");
		Nug n = null;
		String att = null;
		String el = null;
		Nug insertNonExist = inbound.getL(lInsertNonExisting);
		boolean hasChild = false;
		if (updateRoot(element,inbound,value) == false){
			while (st.hasMoreElements()){
				att = null;
				el = st.nextToken();
				int k = el.indexOf('@');
				if (k != -1){
					att = el.substring(k+1);
				}
				n = fetchElement(inbound,el,att);			
				if (n != null){
					hasChild = true;
					inbound = n;
				}else{
					if (st.hasMoreElements() && insertNonExist != null){
						if (att != null) {
							Nug elN = new Nug("",Lug.really(el.substring(0,k)));
							Nug atN = buildAtt(att);
							elN.setIA(atN);
							inbound.insTail(elN);
							n = fetchElement(inbound,el,att);
						   	inbound = n;
						}else{
							inbound.insTail(new Nug("",Lug.Really(el)));
							n = fetchElement(inbound,el,att);
						   	inbound = n;
						}
						Log.addLog(302,"AddToInbound:" + element + " " + value,null,null,"ExpresssionEvaluator:addToInbound");
					}
				}	
			}	
		}
		if (el != null && hasChild && n == null){
			inbound.replL(new Nug(value,Lug.Really(el)));
		}
		else if (n != null) n.aS(value);
		else if (n == null && hasChild == false) inbound.replL(new Nug(value,Lug.Really(el)));
	}
	/**
	 * The label comparison is case-sensitive: "Order@status" sets the status attribute only on an
	 * inbound labelled exactly "Order".
	 */
	private boolean updateRoot(String element,Nug inbound,String value){
		int k = element.indexOf('@');
		if ( k != -1 && element.substring(0,k).equals(inbound.eSLabel())){
			Nug attN = new Nug(value,Lug.Really(element.substring(k+1)));
			inbound.setIA(attN);
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Splits at the first '=': "type=A" gives attribute type with value "A", while "type" gives
	 * type with an empty value.
	 */
	public Nug buildAtt(String attS){
		int k = attS.indexOf('=');
		if (k != -1){
			return new Nug(attS.substring(k+1),Lug.really(attS.substring(0,k)));
		}else{
			return new Nug("",Lug.really(attS));
		}
	}
	/**
	 * Only the first dot token names the loop element. Undotted matches not yet marked with
	 * searchElement get the Exp_Ev_Processed and searchElement markers and are kept;
	 * already-marked matches are dropped. Non-matching children are always copied.
	 */
	public Nug setInbound(Nug inbound,Nug loopElementName){
		NugCur nc = NugCur.getInst(inbound); 
		Nug nxt = null;
		Nug line = inbound.cloneNoKids();
		boolean first = true;
		String s = loopElementName.eS();
		String el = s;
		StringTokenizer t = new StringTokenizer(s,".");
		if (t.hasMoreTokens()){
			el = t.nextToken();
		}
		while ((nxt = nc.getNext()) != null){
			if (nxt.eSLabel().equalsIgnoreCase(el) && t.hasMoreTokens()){
				Nug parent = nxt.cloneNoKids();
				parent.insTail(new Nug(s,lExp_Ev_Processed));
				parent.insTail(new Nug(s,lSearchElement));
				buildMe(nxt,t,parent,first,nxt);
				first = false;
			}else if (nxt.eSLabel().equalsIgnoreCase(el) && nxt.getL(lSearchElement) == null){
				nxt.insTail(new Nug(s,lExp_Ev_Processed));
				nxt.insTail(new Nug(s,lSearchElement));
				line.insTail(nxt); 
				first = false;
			}else if (nxt.eSLabel().equalsIgnoreCase(el) == false) {
				line.insTail(nxt);
			}
		}
		nc.release();
		return line;
	}
	/**
	 * Every recursion level takes one token from the shared tokenizer, so the path depth decides
	 * the depth of the descent.
	 */
	public Nug buildMe(Nug parentLoopEl,StringTokenizer t, Nug parent,boolean first,Nug saveme){
		NugCur nc = NugCur.getInst(parentLoopEl); 
		Nug nxt = null;
		String el = t.nextToken();
		while ((nxt = nc.getNext()) != null){
			if (nxt.eSLabel().equalsIgnoreCase(el) && t.hasMoreTokens() && first){
				Nug p = nxt.cloneNoKids();
				parent.insTail(p);
				buildMe(nxt,t,parent,first,saveme);
			}else if (nxt.eSLabel().equalsIgnoreCase(el)){
			   if (first){
				   parent.insTail(nxt);
				   first = false;
		       }
			}else{
				parent.insTail(nxt);
			}
		}	
		nc.release();
		return addRemaining(parent,saveme);
	}
	/**
	 * Appends origLine's children starting at the first one whose label equals parent's last
	 * child, including that child itself.
	 */
	public Nug addRemaining(Nug parent,Nug origLine){
		NugCur p = NugCur.getInst(parent);
		NugCur o = NugCur.getInst(origLine);
		Nug nxt = null;
		Nug last = null;
		boolean found = false;
		while ((nxt = p.getNext()) != null){
		   last = nxt;
		}
		while ((nxt = o.getNext()) != null){
			if (nxt.eLabel() == last.eLabel()) found = true;
			
			if (found){
				parent.insTail(nxt);		
			}
		}
		p.release();
		o.release();
		return parent;
	}
	
	/**
	 * Each child labelled name is processed inside a noun-labelled wrapper that also holds the
	 * non-loop children seen so far. Processing stops early once ExitProcessInstruction is true,
	 * and the return value reports that.
	 */
	public boolean doInboundLoop(Nug inbound, Nug currentCondition,String name){
		Nug n = null;
		Nug lname = Lug.really(name);
		Nug nn = new Nug("",Lug.really(noun));
		Nug headerStuff = inbound.cloneNoKids();
		saveOffHeaderStruff (inbound,name,headerStuff);
		boolean done = false;
		Nug myname = inbound.getIA(lNAME);
		NugCur nc = NugCur.getInst(inbound);
		while (done == false && ((n = nc.getNext()) != null)){
			StringTokenizer token = new StringTokenizer(name,"."); 
			if (token != null && token.countTokens() > 1){
				while (token.hasMoreElements()){
					if (n.eLabel() == Lug.Really(token.nextToken())){
						doInboundLoop(n,currentCondition,token.nextToken());
					}	
				}
			}
			if ( n.eLabel() == lname){
				if (myname != null){
					n.setIA(lNAME,myname.eS());
				}
				nn.insTail(n);
				processCondition(currentCondition,false, nn);
				if (nn.getL(lExitProcessInstruction) != null && nn.getL(lExitProcessInstruction).eBoo() == true){
					done = true;
				}
				updateHeaderStuff(headerStuff,nn);
				// Every loop-labelled child is removed so that the next iteration sees only its
				// own loop element.
				while (nn.getL(lname)!= null){
					nn.delL(lname);
				}
			}else nn.insTail(n);
		}
		nc.release();
		inbound = refreshInbound(headerStuff,inbound,name);
		return done;
	}
	protected Nug refreshInbound(Nug changedHeader,Nug origI,String name){
		NugCur nc = NugCur.getInst(origI);
		Nug nxt = null;
		while ((nxt = nc.getNext())!= null){
			if (nxt.eSLabel().equals(name)){
				changedHeader.insTail(nxt);
			}
		}
		nc.release();
		return changedHeader;
	}
	/**
	 * Uses a case-sensitive match, unlike most label checks here.
	 */
	protected void saveOffHeaderStruff(Nug inbound,String name,Nug headerStuff){
		NugCur nc = new NugCur(inbound);
		Nug next;
		while ((next = nc.getNext()) != null){
			if (next.eSLabel().equals(name) == false){
				headerStuff.insTail(next);
			}
		}
	}
	protected void updateHeaderStuff(Nug currentHeader,Nug newHeader){
		updateInbound(newHeader,currentHeader);
	}	
	/**
	 * When getDeleteProcess() is set, result entries with that label whose values are absent from
	 * inbound are passed to addDeleteToInbound. In this class that method returns null, so nothing
	 * is added.
	 */
	public void doInboundSql(Nug inbound, Nug currentCondition,String name,Nug result){
		NugCur nc = NugCur.getInst(inbound);
		nc.clear();
		Nug n = null;
		while ((n = nc.getNext()) != null){
			if ( n.eLabel() == Lug.Really(name)){
				processCondition(currentCondition,false, n);
			}
		}
		nc.release();
		if (getDeleteProcess() != null){
			NugCur nnc = NugCur.getInst(result);
			Nug rn = null;
			while ((rn = nnc.getNext()) != null){
				if ( rn.eLabel().eS().equalsIgnoreCase(getDeleteProcess())){
					String value = rn.eS();
					if (isInbound(value,nc,name) == false){
						Nug temp = addDeleteToInbound(nc,value,rn,name);
						if (temp != null)
							inbound.insTail(temp);
					}
				}
			}
			nnc.release();	
		}
	}
	public Nug addDeleteToInbound(NugCur nc, String value,Nug element,String name){
		return null;
	}
	public boolean isInbound(String value,NugCur nc,String name){
		nc.clear();
		Nug n = null;
		while ((n = nc.getNext())!= null){
			if (n.eLabel() == Lug.Really(name)){
				Nug nv = n.getL(Lug.Really(getDeleteProcess()));
				if (nv != null && nv.eS().equalsIgnoreCase(value)){
					return true;
				}
			}
		}
		return false;
	}
	public String log(Nug msg){
		FormatTranslator ft = new FormatTranslator();
		String s = ft.toEntireXString(msg,true);
		ft = null;
		return s;
	}
	public void processSnapiInstruction(Nug currentCondition,Nug inbound){
		Nug retme = new Nug("",lEnvelope);
		Nug myoutbound = getOutbound();
		if (is_ws)
			System.out.println("ProcessSnapiInstruction:ToLx" + log(inbound));		
		Log.addLog(302,"Lxmessagetosnapi",null,inbound,"ExpresssionEvaluator:toLx");
		boolean checkme = true;
		int t = 0;
		// Routes at most twice and retries only on a webtop:socketError reply. The inbound is
		// cloned so that each attempt is built from the unaltered message.
		while (checkme && t < 2){
			handler.routeMsg((Nug)inbound.clone(),currentCondition,retme);
			checkme = socketError(retme);
			t++;
		}
		Log.addLog(302,"Lx returned message",retme,outbound,"ExpresssionEvaluator");
		// An empty outbound is replaced by the reply. Otherwise an error reply's MessageDetails is
		// appended, or an existing MessageDetails gets a reset=true flag at its head.
		if (outbound != null && outbound.getHead() == null){
			outbound = retme;
		}else if (retme != null && this.isError(retme)){
			outbound.insTail(retme.getL(lMessageDetails));
		}else if (outbound.getL(lMessageDetails) != null){
			outbound.insHead(new Nug(true,lreset));
		}
		if (is_ws)
			System.out.println("ProcessSnapiInstruction:returned msg" + log(retme));			
		// myoutbound is the outbound captured before routing. If it was a MessageDetails carrying
		// an Error, it is kept on the new outbound.
		if (myoutbound != null && myoutbound.eLabel() == lMessageDetails){
			Nug err = myoutbound.getL(lError);
			if (err != null){
				outbound.insTail(myoutbound);
			}	
		}
	}
	/**
	 * True only for an Error text of "webtop:socketError", ignoring case.
	 */
	public boolean socketError(Nug retme){
		if (retme.getL(lMessageDetails) != null && 
			retme.getL(lMessageDetails).getL(lError) != null &&
			retme.getL(lMessageDetails).getL(lError).eS().equalsIgnoreCase("webtop:socketError") == true){
			return true;
		}
		return false;
	}
	   /**
	    * Operators and parentheses become separate tokens, so "a+b" gives "a", "+", "b", and
	    * *BLANK becomes BLANK. When '@' comes before '=', operators after the '@' stay inside the
	    * operand.
	    */
	   private void setArithmeticList(Vector expV, String exp){
		 String s;
		 char c;
		 boolean isop;
		 StringBuffer buffer = new StringBuffer();
		 int att = exp.indexOf('@');
		 int eq = exp.indexOf('=');
		 for(int i=0;i<exp.length();i++){
		   c=exp.charAt(i);
		   isop = isOperator(c);
		   if (att != -1 && eq != -1){
		   	if (att < eq){
		   		if (isop && i > att){
		   			isop = false;
		   		}
		   	}
		   }	
		   if(isop || c == '(' || c == ')'){
			 if(buffer.length() > 0){
			   s = buffer.toString();
			   if (s.equalsIgnoreCase("*BLANK")){
			   	 s = "BLANK";
			   }
			   expV.add(s);
			   buffer.delete(0,buffer.length());
			   expV.add(String.valueOf(c));
			 }else{
			  expV.add(String.valueOf(c));
			 }
		   }else{
			  buffer.append(c);
		   }
		 }
		 if(buffer.length() > 0){
		  expV.add(buffer.toString());
		  buffer.delete(0,buffer.length());
		 }
	   }	
	   /**
	    * A space between two non-operator characters stays inside the operand, so "A B" remains
	    * one token.
	    */
	   private void setList(Vector expV, String exp){
		 String s;
		 char c;
		 boolean blksep;
		 StringBuffer buffer = new StringBuffer();
		 for(int i=0;i<exp.length();i++){
		   c=exp.charAt(i);
		   blksep = false;
		   if (c == ' ' && !isOpChar (exp.charAt(i-1)) && !isOpChar (exp.charAt(i+1))){
		   	 blksep = true; 
		   }
		   if(isOpChar (c) && !blksep){
			 if(buffer.length() > 0){
			   s = buffer.toString();
			   if (s.equalsIgnoreCase("*BLANK")){
			   	 s = "BLANK";
			   }
			   expV.add(s);
			   buffer.delete(0,buffer.length());
			   expV.add(String.valueOf(c));
			 }else{
			  expV.add(String.valueOf(c));
			 }
		   }else{
			  buffer.append(c);
		   }		 
		 }
		 if(buffer.length() > 0){
		  expV.add(buffer.toString());
		  buffer.delete(0,buffer.length());
		 }
	   }
	   
}
