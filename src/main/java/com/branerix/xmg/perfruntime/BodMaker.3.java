package com.branerix.xmg.perfruntime;

import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import com.branerix.xmg.runtime.BpcsDoc;
import com.branerix.xmg.runtime.LXGlobalElements;

public class BodMaker extends BpcsDoc
{
	final public static Nug lDataArea = Lug.Really("DataArea");
	final public static Nug lInstruction= Lug.Really("Instruction");
	final public static Nug ltype= Lug.Really("type");
	final public static Nug lname= Lug.Really("name");
	final public static Nug lExecuteInstruction= Lug.Really("ExecuteInstruction");
	final public static Nug lStatement= Lug.Really("Statement");
	final public static Nug lElements= Lug.Really("Elements");
	final public static Nug lElement= Lug.Really("Element");
	final public static Nug lCondition= Lug.Really("Condition");
	final public static Nug lexecuteMethod= Lug.Really("executeMethod");
	final public static Nug lexpression= Lug.Really("expression");
	final public static Nug lWorkElement= Lug.Really("WorkElement");
	final public static Nug lSqlDefinition= Lug.Really("SqlDefinition");
	final public static Nug llooptype= Lug.Really("looptype");
	final public static Nug lHugeBodEntry= Lug.Really("HugeBodEntry");
	final public static Nug lbatchSizeField= Lug.Really("batchSizeField");
	final public static Nug llastInstruction= Lug.Really("lastInstruction");
	final public static Nug lLXGlobal= Lug.Really("LXGlobal");
	final public static Nug lCriteria= Lug.Really("Criteria");
	final public static Nug lEqual= Lug.Really("Equal");
	final public static Nug lBpcsDoc= Lug.Really("BpcsDoc");
	final public static Nug lpass= Lug.Really("pass");
	
	public Nug lloopElement = Lug.Really("loopElement");
	
	private NugCur rootC=null;	
	private Nug hugeBod=null;
	private HugeBodEntry hugeBodEntry=null;
	private String noun=null;
	
	private static boolean EXIT_PI=false;
		
	  String bodname=null;
	  boolean processingHeader=false;
	  boolean sendMessage=false;
	  String versionID="";
	  Nug logicalID=null;
	  
	  NugCur secC=null;
	  
	  /**
	   * Synchronized on this instance, like getNextInstruction. Only inbound messages with a
	   * Criteria/Equal node start the outbound thread, which is given a clone of inbound.
	   */
	  public synchronized void sendMessage(Nug extInst,Nug resultSets,Nug inbound){
		  if(inbound.getL(lCriteria)!=null && inbound.getL(lCriteria).getL(lEqual)!=null){
			  BuildOutboundBodThread outBThead=new BuildOutboundBodThread(secC.getColl());
			  outBThead.execute(extInst,resultSets, (Nug) inbound.clone());
		  }
		}
	  
	  public void setHugeBodData(Nug inst){
		 
		  // The batch size comes from the batchSizeField attribute of the head of inst, and the
		  // entry is built with the current noun, so noun must be set first.
		  int batchSize=inst.getHead().getIA(lbatchSizeField).eI();
		  hugeBodEntry=new HugeBodEntry(noun, batchSize);
		  hugeBodEntry.setElementNames(inst);
	  }
	  
	  /**
	   * Dispatches on label and type. Branches are tried in order and only the first match runs,
	   * so moving a branch changes which handler wins. The "SQL" tests and the first "GENERAL"
	   * test ignore case; the later "GENERAL", "DATAAREA", "VERB" and "PCML" tests do not.
	   */
	  public Nug doInstruction(Nug inst,Nug results,Nug resultSets,Nug inbound)
	  {
	    // perform this instruction
		  
		  Nug looptype=inst.getIA(llooptype);
		  Nug last=inst.getIA(llastInstruction);
		  String typeS=null;
		  Nug type=inst.getIA(ltype);
		  if(type!=null)
			  typeS=type.eS();
		  Log.addLog(311, inst, "BodMaker:doInstruction");
		  if(!EXIT_PI){
			  
			if(inst.eLabel()==lExecuteInstruction && last==null){
				Nug name=inst.getIA(lname);
				String s=name.eS().trim();
				setReturnsStatus(resultSets, inst);
				Nug ins = getNextInstruction(s);
				resultSets=doExecInstruction(inst, ins, null, resultSets, inbound,null,null);
			}else if(type!=null &&  typeS.equalsIgnoreCase("SQL") && looptype.eS().equals("false")&& inst.getL(lElements)==null){
				resultSets = executeSql(inst, results, resultSets, inbound, null);
			}else if(type==null && inst.eLabel()==lSqlDefinition){
				resultSets=processSqlDefinitionStatement(inst, resultSets, inbound);
			}else if(type!=null &&  typeS.equalsIgnoreCase("GENERAL") && inst.getL(lSqlDefinition)!=null){
				resultSets=processSqlDefinition(inst, resultSets, inbound);
			}else if(type!=null && typeS.equals("GENERAL") && inst.getL(lCondition)!=null && inst.getL(lCondition).getIA(ltype)!=null && !inst.getL(lCondition).getIA(ltype).eS().equals("while")){
				Nug passN=new Nug(false, lpass);
				processCondition(inst, results, resultSets, inbound,passN);
			}else if(type!=null && typeS.equalsIgnoreCase("SQL") && inst.getL(lElements)!=null){
				
				if(inst.getL(lStatement)!=null && !looptype.eBoo()){
					resultSets=executeSql(inst,resultSets, inbound);
					
					Nug elements=inst.getL(lElements);
					
					// On the first header pass, a non-empty document is replaced with an empty
					// node labelled by noun, so header elements are built from scratch. Setting
					// processingHeader keeps later passes from clearing it again.
					if(rootC!=null && rootC.getColl().getHead()!=null && !processingHeader){
					    Nug x=new Nug("",Lug.really(noun));
					    rootC.setColl(x);
					  }
					processingHeader=true;
					Nug rootn=buildBod(elements,null,resultSets,inbound,null);
						
					if(rootC!=null)
						rootC.setColl(rootn);
				}else if(!looptype.eBoo()){
					
					Nug ei=inst.getL(lExecuteInstruction);
					if(ei!=null){
						Nug name=ei.getIA(lname);
						
						setReturnsStatus(resultSets, ei);
						Nug eiinst = getNextInstruction(name.eS().trim());
						resultSets=doExecInstruction(ei, eiinst, null, resultSets,inbound,null,null);
					}
					Nug elements=inst.getL(lElements);
					
					if(rootC!=null && rootC.getColl().getHead()!=null && !processingHeader){
					    Nug x=new Nug("",Lug.really(noun));
					    rootC.setColl(x);
					  }
					processingHeader=true;
					Nug rootn=buildBod(elements,null,resultSets,inbound,null);
					
					if(rootC!=null)
						rootC.setColl(rootn);
				}else if((inst.getL(lStatement)!=null || inst.getL(lExecuteInstruction)!=null) &&inst.getIA(llooptype).eBoo()){
					Nug ei=inst.getL(lExecuteInstruction);
					new Nug("",lBpcsDoc);
					if(ei!=null){
						Nug elements=inst.getL(lElements);
						Nug name=ei.getIA(lname);
						setReturnsStatus(resultSets, ei);
						inst=getNextInstruction(name.eS().trim());
						// Line passes clear processingHeader, so the next header build starts from
						// an empty document again.
						processingHeader=false;
						buildLineSql(inst,elements,resultSets, inbound);
					}else{
						processingHeader=false;
						buildLineSql(inst,resultSets, inbound);
					}
				}
			}else if(type!=null && typeS.equals("DATAAREA")){
				 fetchDataArea(inst);
			}
			else if(type!=null && typeS.equals("GENERAL")){
				processGeneral(inst,results,resultSets,inbound,null);
			}else if(type!=null && typeS.equals("VERB")){
				AddVerbToBod(inst,resultSets,inbound);
			}else if(type!=null && typeS.equals("PCML")){
				executeApi(inst.getIA(lname).eS().trim(), null, inst, null, resultSets, inbound);
			}else if(inst.eLabel()==lExecuteInstruction && last!=null){
				
				// The last ExecuteInstruction writes the assembled document to the outbox, so
				// rootC and secC must be set by then.
				WriteOutbox(rootC.getColl(), bodname, versionID, logicalID, secC.getColl());
				sendMessage=true;
			}
			else if(inst.eLabel()==lWorkElement){
				setSimpleWorkElement(inst,results,resultSets,inbound);
			}
			else if (type!=null &&  type.eS().equals("Condition")){
				Nug passN=new Nug(false, lpass);
				processCondition(inst, results, resultSets, inbound,passN);
			}
			else if (type!=null &&  type.eS().equals("external")){
				sendMessage(inst, resultSets, inbound);
				
			}
			else if(inst.eLabel()==lInstruction){
				processTheWhile(inst, results, resultSets, inbound);
			}
		  }
		  return resultSets;
	  }
	
	 
	  
	  /**
	   * Checks that every comparison has a right-hand operand. After each operator token, the text
	   * up to the next " AND" or " OR" (or the end) must hold a non-space character. It stops at
	   * the first operator without one, and a clause with no operator at all returns false.
	   * Example: "A = AND B=2" becomes "A E_Q AND BE_Q2"; the gap before " AND" is blank, so the
	   * result is false.
	   */
	  public boolean isValidWhere(String whereC){
		  String up=whereC.toUpperCase();
		  up=substitute(up);
		  
		  int pos=findNextString(up);
		  boolean valid=false, done=false;
		  while(!done && pos!=-1){
			  // Cutting the text at the current operator makes the next search find the following
			  // operator instead of this one again.
			  up=up.substring(pos);
			  valid=false;
			  int a=up.indexOf(" AND");
			  int o=up.indexOf(" OR");
			  if(a!=-1 && o!=-1){
				  if(o<a) a=o;
				  for(int i=0;!valid && i<a;i++){
					  if(up.charAt(i)!=' ')
						  valid=true;
				  }
			  }else if(a!=-1 || o!=-1){
				  if(o!=-1) a=o;
				  for(int i=0;!valid && i<a;i++){
					  if(up.charAt(i)!=' ')
						  valid=true;
				  }
			  }else{
				  if(a==-1 && o==-1){
					  for(int i=0;!valid && i<up.length();i++){
						  if(up.charAt(i)!=' ')
							  valid=true;
					  }
				  }
			  }
			  pos=findNextString(up);
			  if(!valid) done=true;
		  }
		  up=null;
		  return valid;
	  }
	
	  /**
	   * Rewrites each comparison operator as a three-letter token so operands can be found by
	   * position: ">=" to G_E, "<=" to L_E, "<>" to N_T, a lone "=" to E_Q, "<" to L_T and ">" to
	   * G_T. The character next to '<', '>' or '=' is read without a bounds check, so the text
	   * must not start with '=' or end with '<' or '>'. Example: "A>=1 AND B<>2" becomes "AG_E1
	   * AND BN_T2".
	   */
	  public String substitute(String where){
		  StringBuffer sb=new StringBuffer();
		  
		  for(int i=0;i<where.length();i++){
			  if(where.charAt(i)=='>' && where.charAt(i+1)=='='){
				  sb.append("G_E");
				 
			  }else if(where.charAt(i)=='<' && where.charAt(i+1)=='='){
				  sb.append("L_E");
				 
			  }else if(where.charAt(i)=='=' && where.charAt(i-1)!='>' && where.charAt(i-1)!='<'){
				  sb.append("E_Q");
				  
			  }else if(where.charAt(i)=='<' && where.charAt(i+1)=='>'){
				  sb.append("N_T");
				  
			  }else if(where.charAt(i)=='<'){
				  sb.append("L_T");
				  
			  }else if(where.charAt(i)=='>' && where.charAt(i-1)!='<'){
				  sb.append("G_T");
				  
			  }else if(where.charAt(i)=='='||where.charAt(i)=='>'){
				  // second character of an already substituted operator
			  }else sb.append(where.charAt(i));
		  }
		  Log.addLog(311, sb.toString(), "BodMaker:substitute");
		  return sb.toString();
	  }
	  
	  /**
	   * Returns the index just past the earliest operator token, or -1 when none is left. Example:
	   * "AG_E1 AND BN_T2" gives 4, since G_E starts at 1.
	   */
	  public int findNextString(String newWhere){
		  String[] sa={"G_E","L_E","E_Q","G_T","L_T","N_T"};
		  int prev=-1;
		  for(int i=0;i<sa.length;i++){
			 int k=newWhere.indexOf(sa[i]);
			 if(k!=-1 && prev==-1) prev=k+3;
			 else if(k!=-1 && k<prev) prev=k+3;
		  }
		  return prev;
	  }
  
  public void processGeneral(Nug inst,Nug results,Nug resultSets,Nug inbound,Nug lines){
	
	  Nug whle=inst.getL(lCondition);
	  if(whle!=null) {
		  Log.addLog(311, whle, "BodMaker:processGeneral");
		  Nug tpe=whle.getIA(ltype);
		  // A while condition with a HugeBodEntry is handled first, then a loopElement attribute;
		  // any other condition picks one child through getConditionedInstruction.
		  if(tpe!=null && tpe.eS().equals("while") && whle.getL(lHugeBodEntry)!=null){//Huge Bod
			  
			  Nug hbe=whle.getL(lHugeBodEntry);
			  String exp=whle.getIA(lexpression).eS();
			  if(hugeBod!=null && exp.indexOf("BatchSize")!=-1 && hbe!=null){
				  Nug hb=hugeBod.getHead();
				  hb.getIA(lbatchSizeField).eI();
				  getChldCnt(hb);
			  }
		  }else if(whle.getIA(lloopElement)!=null){
			  processWhileLoopElement(whle, resultSets, inbound);
		  }else{
			  Nug nxt=getConditionedInstruction(null,inst,null,resultSets,inbound,inst,null,lines);
			  if(nxt!=null)
				  resultSets=getNextInstruction(nxt, results, resultSets, inbound);
		  }
	  }else{
		 
		  // Without a Condition, every child of inst runs in order.
		  resultSets=getNextInstruction(inst, results, resultSets, inbound);
	  }
  }
  
  /**
   * Runs each child of nxtI in order, handing the result of one to the next. doInstruction can
   * call back here for nested instructions; that re-entry on the same thread does not block
   * because Java monitors are reentrant.
   */
  public synchronized Nug getNextInstruction(Nug nxtI,Nug results,Nug resultSets,Nug inbound){
	  
	  NugCur nc=NugCur.getInst(nxtI);
	  Nug n=null;
	  while((n=nc.getNext())!=null){
		  Log.addLog(311, n, "BodMaker:getNextInstructions");
		  resultSets=doInstruction(n,  results,  resultSets,  inbound);
		  
	  }
	  nc.release();
	  return resultSets;
  }
  
  /**
   * The text between the first '(' and the first ')' of the expression names the list, and only
   * names starting with "LXGlobal" are used. Each list item whose label matches loopElement,
   * ignoring case, is copied under that label into the LXGlobal node of resultSets: added the
   * first time, overwritten after. The head of the while node then runs once per matching item.
   */
  public void processWhileLoopElement(Nug whle,Nug resultSets,Nug inbound){
	  Nug exp=whle.getIA(lexpression);
	  Nug loopEl=whle.getIA(lloopElement);
	  int sp=exp.eS().indexOf('(');
	  int ep=exp.eS().indexOf(")");
	  Nug ni=whle.getHead();
	  if(sp >=0 && ep>0){
		  String s=exp.eS().substring(sp+1, ep);
		  if(s.startsWith("LXGlobal")){
			  Nug list=LXGlobalElements.getNugElement(s);
			  if(list!=null && loopEl!=null){
				  NugCur nc=NugCur.getInst(list);
				  Nug n=null;
				  Nug len=Lug.really(loopEl.eS());
				  while((n=nc.getNext())!=null){
						  if(loopEl!=null && n.eSLabel().equalsIgnoreCase(loopEl.eS())){
							  Nug g=resultSets.getHead().getL(lLXGlobal);
							  // Without an LXGlobal node in resultSets the value is not stored,
							  // but the instruction still runs.
							  if(g!=null){
								  if(g.getL(len)==null){
									  
									  resultSets.getHead().getL(lLXGlobal).insTail(new Nug(n.eS(), len));
								  }else{
									  resultSets.getHead().getL(lLXGlobal).getL(len).aS(n.eS());
									 
								  }
							  }
							  resultSets=doInstruction(ni, null,  resultSets, inbound);
					  }
				  }
				  nc.release();
			  }
		  }
	  }
	  
	  
  }
  

  
  
  /**
   * Sums, over the Element children, how many nodes carrying that element's name sit under
   * DataArea/<noun>Outbound in the current document.
   */
  public int getChldCnt(Nug hugBod) {
	  	NugCur nc=NugCur.getInst(hugBod);
	  	Nug nxt=null;
	  	int cnt=0;
	  	while((nxt=nc.getNext())!=null){
	  		if(nxt.eLabel()==lElement){
	  			Nug name=nxt.getIA(BodMaker.lname);
	  			Nug lname=Lug.Really(name.eS().trim());
	  			cnt=cnt+elementCnt(lname);
	  		}
	  	}
	  	nc.release();
	  	return cnt;
	}
  
  public int elementCnt(Nug chld){
	  	int cnt=0;
	  	String s=noun+"Outbound";
	  	Nug sl=Lug.really(s);	
  		// Returns 0 when the document has no DataArea.
  		if(rootC.getColl()!=null && rootC.getColl().getL(lDataArea)!=null){
  			
		  	NugCur nc=NugCur.getInst(rootC.getColl().getL(lDataArea).getL(sl));
		  	Nug n=null;
		  	while((n=nc.getNext())!=null){
		  		if(n.eLabel()==chld){
		  				cnt++;
		  		}
		  	}
		  	nc.release();
  		}
	  	return cnt;
	}
  
  /**
   * Applies the same chain rules as processCondition to a single node and returns whether it or an
   * earlier branch passed. A node that is not a Condition returns the incoming pass value.
   */
  public boolean processSingleCondition(Nug nxt,Nug results,Nug resultSets,Nug inbound,Nug passN)//If a single condition is present
  {
	boolean proceed=false;
	boolean pass=false;
	if(passN!=null){
		pass=passN.eBoo();
	}
    
    if(nxt.eLabel()==lCondition){
    	Nug exp=nxt.getIA(lexpression);
    	
    	Nug method=nxt.getIA(lexecuteMethod);
    	Nug type=nxt.getIA(ltype);
  	  	if(type!=null && type.eS().equals("if")) proceed=true;
  	  	if(type!=null && type.eS().equals("elseif")) if(pass) proceed=false; else proceed=true;
  	  	if(type!=null && type.eS().equalsIgnoreCase("EndIf")){
  	  		if(pass) proceed=false; else proceed=true; 
  	  	}
  	  	if(type!=null && type.eS().equals("else")) {
  	  		if(pass)proceed=false;else proceed=true;
  	  	}
    	if(proceed && method!=null && !method.eS().equals("Exist") 
    			&& executeExpression(null,exp.eS(),method.eS(),results,resultSets,inbound)){
    		pass=true;
    		resultSets=processChildInstructions(nxt,resultSets,inbound);
    		passN.aBoo(pass);
    	}else if(type.eS().equals("if") && !pass && proceed
    			&& executeExpression(null,exp.eS(),method.eS(),results,resultSets,inbound)){
    		pass=true;
    		resultSets=processChildInstructions(nxt,resultSets,inbound);
    		passN.aBoo(pass);
    	}else if(type.eS().equals("else") && !pass && proceed){
    		pass=true;
			resultSets=processChildInstructions(nxt,resultSets,inbound);
			passN.aBoo(pass);
    	}else if(proceed){
    		pass=false;
    	}
    	
    }
	return pass;	
  }
  
  
  /**
   * Walks sibling Condition nodes as an if/elseif/else chain. An "if" is always evaluated;
   * "elseif", "else" and "EndIf" are evaluated only when no earlier branch passed. The first
   * branch that holds runs its children and stores true in passN, so a later call with the same
   * passN skips the remaining branches. A condition that is evaluated and fails sets pass to
   * false, which lets a following "if" start a new chain.
   */
  public void processCondition(Nug inst,Nug results,Nug resultSets,Nug inbound,Nug passN)
  {
    NugCur nc=NugCur.getInst(inst);
    Nug nxt=null;
    boolean proceed=false;
    boolean pass=false;
    if(passN!=null){
    	pass=passN.eBoo();
    }
    while((nxt=nc.getNext())!=null){
    	if(nxt.eLabel()==lCondition){
    	
    	Nug exp=nxt.getIA(lexpression);
    	
    	Nug method=nxt.getIA(lexecuteMethod);
    	Nug type=nxt.getIA(ltype);
  	  	if(type!=null && type.eS().equals("if")) proceed=true;
  	  	if(type!=null && type.eS().equals("elseif")) if(pass) proceed=false; else proceed=true;
  	  	if(type!=null && type.eS().equalsIgnoreCase("EndIf")){
  	  		if(pass) proceed=false; else proceed=true; 
  	  	}
  	  	if(type!=null && type.eS().equals("else")) {
  	  		if(pass)proceed=false;else proceed=true;
  	  	}
    	// Conditions whose method is "Exist" are not evaluated here but fall through to the "if"
    	// branch below.
    	if(proceed && method!=null && !method.eS().equals("Exist") 
    			&& executeExpression(null,exp.eS(),method.eS(),results,resultSets,inbound)){
    		pass=true;
    		resultSets=processChildInstructions(nxt,resultSets,inbound);
    		passN.aBoo(pass);
    	}else if(type.eS().equals("if") && !pass && proceed
    			&& executeExpression(null,exp.eS(),method.eS(),results,resultSets,inbound)){
    		pass=true;
    		resultSets=processChildInstructions(nxt,resultSets,inbound);
    		passN.aBoo(pass);
    	}else if(type.eS().equals("else") && !pass && proceed){
    		pass=true;
			resultSets=processChildInstructions(nxt,resultSets,inbound);
			passN.aBoo(pass);
    	}else if(proceed){
    		pass=false;
    	}
    	
    }
    }
    nc.release();
    
  }
 
  /**
   * Applies the same chain rules as processCondition without running any children. Returns the
   * last Condition node that passed, or null when none did.
   */
  public Nug fetchConditionInstruction(Nug inst,Nug results,Nug resultSets,Nug inbound)
  {
    NugCur nc=NugCur.getInst(inst);
    Nug nxt=null;
    boolean proceed=false;
    boolean pass=false;
    Nug condi=null;
    
    while((nxt=nc.getNext())!=null){
    	if(nxt.eLabel()==lCondition){
    	
    	Nug exp=nxt.getIA(lexpression);
    	Nug method=nxt.getIA(lexecuteMethod);
    	Nug type=nxt.getIA(ltype);
  	  	if(type!=null && type.eS().equals("if")) proceed=true;
  	  	if(type!=null && type.eS().equals("elseif")) if(pass) proceed=false; else proceed=true;
  	  	if(type!=null && type.eS().equalsIgnoreCase("EndIf")){
  	  		if(pass) proceed=false; else proceed=true; 
  	  	}
  	  	if(type!=null && type.eS().equals("else")){
  	  		if(pass)proceed=false;else proceed=true;
  	  	}
    	if(proceed && method!=null && !method.eS().equals("Exist") 
    			&& executeExpression(null,exp.eS(),method.eS(),results,resultSets,inbound)){
    		pass=true;condi=nxt;
    	}else if(type.eS().equals("if") && !pass && proceed
    			&& executeExpression(null,exp.eS(),method.eS(),results,resultSets,inbound)){
    		pass=true;condi=nxt;
    	}else if(type.eS().equals("else") && !pass && proceed ){
    		pass=true;condi=nxt;
    	}else if(proceed){
    		pass=false;
    	}
    	
    }
    }
    nc.release();
    return condi;
  }
}
