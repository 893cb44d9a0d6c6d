package com.branerix.xmg.perfruntime;
import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import com.branerix.xmg.runtime.BpcsDoc;
import com.branerix.xmg.runtime.MsgXCtrl;

public class BodMaker extends BpcsDoc
{

	
	public static final Nug ltype=Lug.Really("type");
	public static final Nug lname=Lug.Really("name");
	public static final Nug lExecuteInstruction = Lug.Really("ExecuteInstruction");
	public static final Nug lStatement = Lug.Really("Statement");
	
	public static final Nug lexpressionRule = Lug.Really("expressionRule");
	
	public static final Nug lsrid = Lug.Really("srid");
	public static final Nug lrepeatingElement = Lug.Really("repeatingElement");
	public static final Nug ltranslation=Lug.Really("translation");
	public static final Nug lfield=Lug.Really("field");
	public static final Nug lxpath = Lug.Really("xpath");
	public static final Nug lNormalAttribute=Lug.Really("NormalAttribute");
	
	public static final Nug lCondition=Lug.Really("Condition");
	public static final Nug lexecuteMethod=Lug.Really("executeMethod");
	public static final Nug lexpression=Lug.Really("expression");
	public static final Nug lWorkElement=Lug.Really("WorkElement");
	public static final Nug lvalue = Lug.Really("value");
	public static final Nug lSubstring=Lug.Really("Substring");
	public static final Nug lSqlDefinition=Lug.Really("SqlDefinition");
	public static final Nug lConcatenation=Lug.Really("Concatenation");
	public static final Nug lDateTime=Lug.Really("DateTime");
	public static final Nug lEnumerations=Lug.Really("Enumerations");
	public static final Nug lmethod = Lug.Really("method");
	public static final Nug lConditionedMappings =Lug.Really("ConditionedMappings");
	public static final Nug lwidget=Lug.Really("widget");
	public static final Nug lformat=Lug.Really("format");
	public static final Nug lExpressions=Lug.Really("Expressions");
	public static final Nug lnorow=Lug.Really("norow");
	public static final Nug lpassSingle = Lug.Really("passSingle");
	public static final Nug lsequence=Lug.Really("sequence");
	public static final Nug lBpcsDoc =Lug.Really("BpcsDoc");
	public static final Nug lCollection  =Lug.Really("Collection");
	public static final Nug laccountingEntity =Lug.Really("accountingEntity");
	public static final Nug lpass =Lug.Really("pass");
	public static final Nug lsequenceNumber =Lug.Really("sequenceNumber");
	
	
	public Nug llocation=Lug.Really("location");//$NON-NLS-1$
	
	
	
	
	public static String  EXECUTE ="Execute";
	private NugCur rootC = null;
	private Nug senderReference=null;
	
	private Expression expC = new Expression();
	private String noun=null;
	boolean processingHeader=false;
	Nug variationType=null;
	boolean updatedXID=false;
	
	/**
	 * Walks every Condition child of nxtI as one if/elseif/else/EndIf chain. pass records whether
	 * an earlier branch in the chain matched. A matching branch sets passN to true before
	 * processMe runs, so processMe sees a passing test when it adds elements. A passN of null
	 * starts the chain as passed.
	 */
	public Nug doMyCondition(Nug parent,Nug element, Nug nxtI, Nug inst, Nug child, Nug results, Nug resultSets, Nug inbound, Nug passN, Nug lines)
	{
		NugCur nc = NugCur.getInst(nxtI);
		Nug nxt = null;
		boolean pass = true;
		
		if (passN != null)
		{
			pass = passN.eBoo();
		}
		
		Nug condI = null;
		
		boolean proceed = false;
		while((nxt = nc.getNext()) != null)
		{
			if(nxt.eLabel() == lCondition)
			{
				Nug type = nxt.getIA(ltype);
				
				Nug method = nxt.getIA(lexecuteMethod);
				
				Nug exp = nxt.getIA(lexpression);
				
				// An "if" always opens a fresh evaluation. The elseif, else and EndIf branches run
				// only while no earlier branch has passed. A type outside these four keeps the
				// proceed value left by the previous condition.
				if(type!=null&&type.eS().equals("if"))
				{
					proceed = true;
				}
				if(type!=null&&type.eS().equals("elseif"))
				{
					if(pass==true)
					{
						proceed = false;
					}
					else
					{
						proceed = true;
					}
				}
				if(type!=null&&type.eS().equalsIgnoreCase("EndIf"))
				{
					if(pass==true)
					{
						proceed = false;
					}
					else
					{
						proceed = true;
					}
				}
				if(type!=null&&type.eS().equals("else"))
				{
					if(pass==true)
					{
						proceed = false;
					}
					else
					{
						proceed = true;
					}
				}
				
				// The branch tests are tried in this order and the first match wins. For "Exist",
				// a path found in lines is tried before the inbound document. An
				// ArithmeticExpression or an empty expression passes without any test.
				if(proceed&&method!=null&&method.eS().equals("Exist")&&pathLExists(exp.eS(),lines))
				{
					pass = true;
					condI = nxt;
					passN.aBoo(true);
					
					child = processMe(parent, element, child, condI, results, resultSets, inbound, passN, lines);
				}else
				if(proceed&&method!=null&&method.eS().equals("Exist")&&isInbound(inbound,exp.eS()))
				{
					pass = true;
					condI = nxt;
					passN.aBoo(true);
					
					child = processMe(parent, element, child, condI, results, resultSets, inbound, passN, lines);
				}else
					if(proceed&&type!=null&&type.eS().equals("ArithmeticExpression"))
					{
						pass = true;
						condI = nxt;
						passN.aBoo(true);
						
						child = processMe(parent, element, child, condI, results, resultSets, inbound, passN, lines);
					}else
					if((proceed&&(exp==null||exp.eS().trim().length()==0)))
					{
						pass = true;
						condI = nxt;
						passN.aBoo(true);
						
						child = processMe(parent, element, child, condI, results, resultSets, inbound, passN, lines);
					}else
					if (proceed&&method!=null&&!method.eS().equals("Exist")&&executeExpression(parent,exp.eS(),method.eS(),results,resultSets,inbound))
					{
						pass = true;
						condI = nxt;
						passN.aBoo(true);
						
						child = processMe(parent, element, child, condI, results, resultSets, inbound, passN, lines);
					}else
						if(type.eS().equals("else")&&pass==false&&proceed)
						{
							condI = nxt;
							passN.aBoo(true);
							
							child = processMe(parent, element, child, condI, results, resultSets, inbound, passN, lines);	
						}
				
				else
				if(proceed)
				{
					pass = false;
				}
				
			}
		}
		
		// When the last branch that was evaluated failed, passN is turned off so the caller does
		// not add the element.
		if(proceed&&pass==false)
		{
			if (passN.eBoo())
			{
				passN.aBoo(false);
			}
		}
		
		nc.release();
		return child;
	}
	
	
	/**
	 * Evaluates one Condition node per call and keeps the chain state in passN between calls. A
	 * child under lpassSingle records that an earlier branch passed. A child under lpass is added
	 * when this branch was skipped.
	 */
	public Nug doMySingleCondition(Nug parent,Nug element, Nug nxtI, Nug inst, Nug child, Nug results, Nug resultSets, Nug inbound, Nug passN, Nug lines)
	{
		Nug nxt = inst;
		// The outcome stored by the previous call under lpassSingle takes priority over passN's
		// own value.
		boolean pass = passN.eBoo();
		if(passN.getL(lpassSingle)!=null)
		{
			pass =passN.getL(lpassSingle).eBoo(); 
		}
		Nug condI = null;
		boolean proceed = false;
		
		//first delete old one if it exists
		if(passN.getL(lpass)!=null)
		{
			passN.delL(lpass);
		}
		
		if(nxt.eLabel() == lCondition)
		{
			Nug type = nxt.getIA(ltype);
			
			Nug method = nxt.getIA(lexecuteMethod);
			
			Nug exp = nxt.getIA(lexpression);
			
			if(type!=null&&type.eS().equals("if"))
			{
				// A new "if" discards the lpassSingle marker left by an earlier chain, so its
				// elseif and else branches are judged only against this chain.
				proceed = true;
				if(passN.getL(lpassSingle)!=null)
				{
					passN.delL(lpassSingle);
				}
			}
			if(type!=null&&type.eS().equals("elseif"))
			{
				if(pass==true)
				{
					proceed = false;
				}
				else
				{
					proceed = true;
				}
			}
			if(type!=null&&type.eS().equalsIgnoreCase("EndIf"))
			{
				if(pass==true)
				{
					proceed = false;
				}
				else
				{
					proceed = true;
				}
			}
			if(type!=null&&type.eS().equals("else"))
			{
				if(pass==true)
				{
					proceed = false;
				}
				else
				{
					proceed = true;
				}
			}

			if(proceed&&method!=null&&method.eS().equals("Exist")&&pathLExists(exp.eS(),lines))
			{
				pass = true;
				condI = nxt;
				passN.aBoo(true);
				passN.insTail( new Nug (true, lpassSingle));
				child = processMe(parent, element, child, condI, results, resultSets, inbound, passN, lines);
			}else
			if(proceed&&method!=null&&method.eS().equals("Exist")&&isInbound(inbound,exp.eS()))
			{
				pass = true;
				condI = nxt;
				passN.aBoo(true);
				passN.insTail( new Nug (true, lpassSingle));
				child = processMe(parent, element, child, condI, results, resultSets, inbound, passN, lines);
			}else
				if(proceed&&type!=null&&type.eS().equals("ArithmeticExpression"))
				{
			
					pass = true;
					condI = nxt;
					passN.aBoo(true);
					passN.insTail( new Nug (true, lpassSingle));
					child = processMe(parent, element, child, condI, results, resultSets, inbound, passN, lines);
				
				}else
			if((proceed&&(exp==null||exp.eS().trim().length()==0)))
			{
				pass = true;
				condI = nxt;
				passN.aBoo(true);
				passN.insTail( new Nug (true, lpassSingle));
				child = processMe(parent, element, child, condI, results, resultSets, inbound, passN, lines);
				
			}else
			if (proceed&&method!=null&&!method.eS().equals("Exist")&&executeExpression(parent,exp.eS(),method.eS(),results,resultSets,inbound))
			{
				
				pass = true;
				condI = nxt;
				passN.aBoo(true);
				passN.insTail( new Nug (true, lpassSingle));
				child = processMe(parent, element, child, condI, results, resultSets, inbound, passN, lines);
			}else
				if(type.eS().equals("else")&&pass==false&&proceed)
				{
					condI = nxt;
					passN.aBoo(true);
					passN.insTail( new Nug (true, lpassSingle));
					child = processMe(parent, element, child, condI, results, resultSets, inbound, passN, lines);
				}
			
			
			else
			if(proceed)
			{
				pass = false;
			}
			
		}
		// Records that this branch was skipped because an earlier branch in the chain already
		// passed.
		if(proceed==false)
		{
			passN.insTail(new Nug (proceed, lpass));
		}
		
		if(proceed&&pass==false)
		{
			if (passN.eBoo())
			{
				passN.aBoo(false);
			}
		}
		
		
		return child;
	}
	
	
	/**
	 * Applies each instruction under condI to element and returns the resulting child. Attributes
	 * of element, such as translation, srid and expressionRule, decide how each result is
	 * translated and whether it is added to parent.
	 */
	protected synchronized Nug processMe(Nug parent, Nug element, Nug child, Nug condI, Nug results, Nug resultSets, Nug inbound, Nug passN, Nug lines)
	{
		Nug repeating=element.getIA(lrepeatingElement);
		Nug xpath = element.getIA(lxpath);
		
		Nug translation=element.getIA(ltranslation);
		Nug expRule = element.getIA(lexpressionRule);
		String translationKind="none";
		if(translation!=null){
			translationKind=translation.eS();
		}
		Nug value=element.getIA(lvalue);
		Nug widget=element.getIA(lwidget);
		Nug srid = element.getIA(lsrid);
		
		Nug format = element.getIA(lformat);
		
		
		Nug field=element.getIA(lfield);
		
		
		boolean translateme = (translation!=null&&translationKind.equals("DataElement"));
		
		boolean sorlxxref=(translation!=null&&translationKind.equals("SorLxXRef"));
		
		// The result of this lookup is not used.
		element.getL(lConcatenation);
		
		
		NugCur nc = NugCur.getInst(condI);
		Nug nxtI = null;
		boolean processedCondition=false;
		while((nxtI = nc.getNext()) != null)
		{
			
			Log.addLog(311, nxtI, "BodMakder,processme");
			if(nxtI.eLabel() == lNormalAttribute)
			{
				child = addAttribute(nxtI, child,  results,  resultSets,  inbound, noun, field, value, translation, xpath, lines);
				
				if (srid != null && srid.eBoo())
				{
					child = addAddSRIDAttributes(child,  resultSets,  inbound);
				}
				
				Log.addLog(322, child, "BodMaker:Processme", element);
			}
			else if(nxtI.eLabel() == lConcatenation)
			{
				child = doConcatenation(nxtI,child,  results,  resultSets,  inbound, translation, xpath, lines);
				
				
				// The xid change runs only while updatedXID is false and only for a variationType
				// other than DateTime.
				if (!updatedXID&&srid != null && srid.eBoo() && variationType!=null && !variationType.eS().equalsIgnoreCase("DateTime"))
				{
					child = changeVariationToxid(child, inbound);
				}
				
				// Only non-blank concatenation results are attached. An existing child with the
				// same label is replaced, so a repeated pass does not add a duplicate.
				if(child.eS().trim().length()>0){
					if(parent.getL(child.eLabel())==null){
						
						parent.insTail(child);
					}else{
						//already exists, replace it
						parent.replL(child);
					}
				}
				Log.addLog(309, child, "BodMaker:concatenation", nxtI );
			}
			
			else if (nxtI.eLabel()==lConditionedMappings)
			{
				processTheChildren(child,nxtI,parent, xpath,  results,   resultSets, inbound, passN, lines);
				
			}// lConditionedMappings 
			
			else if(nxtI.eLabel() == lWorkElement&&nxtI.getL(lSubstring)!=null)//we have a substring instruction
			{
				child = doWorkELementString(parent,child, nxtI, results, resultSets, inbound, translateme, xpath);
				Nug xp = nxtI.getIA(lxpath);
				if(xp!=null){
					setXpathElementResult(child, xp, inbound,resultSets);
				}
				
				if (!updatedXID&&srid != null && srid.eBoo()&&!variationType.eS().equalsIgnoreCase("DateTime"))
				{
					child = changeVariationToxid(child, inbound);
				}
				
				
				// Under conditioned mappings the substring result replaces the existing child on
				// parent.
				if(passN.getL(lConditionedMappings)!=null)
				{
					parent.replL(child);
				}
				
				Log.addLog(322, child, "BodMaker:SubstringWorkElement", parent);
				
			}
			
			else if(nxtI.eLabel() == lSqlDefinition)
			{
				Nug norow = new Nug(false,lnorow);
				child = executeLineChildSqlDefinitionSave(parent, nxtI,child,results,resultSets,inbound,value, element, norow,passN, lines);
				norow = null;
			}
			else if(nxtI.eLabel()==lWorkElement)
			{
				Nug method = nxtI.getIA(lmethod);
				Nug elementType = nxtI.getIA(ltype);
				Nug xp = nxtI.getIA(lxpath);
				
				child = doWorkElement(parent,nxtI, child, element, results, resultSets, inbound,passN, lines);
				
				
				
				if(translateme)
					child = translateValue(child,xpath);
				
				if (sorlxxref)
				{
					child = translateSor(child);
				}
				
				if (srid != null && srid.eBoo())
				{
					// The sender reference is taken before changeVariationToxid runs.
					senderReference = child;
				}
				
				
				if (!updatedXID && srid != null && srid.eBoo() && !variationType.eS().equalsIgnoreCase("DateTime"))
				{
					child = changeVariationToxid(child, inbound);
				}
				
				if(method!=null&&method.eS().equals("InsertNonExistingXpathElement"))
				{
					//nothing to add here, doWorkElement handles it
				}else
				if(method!=null&&method.eS().equals("SUM")&&(elementType!=null&&elementType.eS().equalsIgnoreCase("currentElement")))
				{
					parent.replL(child);
				}
				else 
				if ( passN != null && passN.eBoo()&&//pass test
						
						(expRule.eS().equalsIgnoreCase("AddElementIfTrue")&&child.eS().trim().length()>0 || expRule.eS().equalsIgnoreCase("AlwaysAddElement")))
				{
					if(parent.getL(child.eLabel())!=null&&xp!=null){
						parent.getL(child.eLabel()).aS(child.eS());
					}else{
						parent = doIAdd(parent,child);
					}
				}
				Log.addLog(322, child, "BodMaker:ProcessMe",parent);
				
			}
			/* Enumerations ******************************************************************/
			else if (nxtI.eLabel() == lEnumerations)
			{
				child = doEnumeration(field, nxtI, child, results, resultSets,inbound, translateme, xpath);
			}
			/*Execute Instructions**********************************************************************/
			else if (nxtI.eLabel() == lExecuteInstruction)
			{
				Nug type = nxtI.getIA(ltype);
				Nug name = nxtI.getIA(lname);

				setReturnsStatus(resultSets, nxtI);
				
				// The widget stored on passN replaces the element's own widget attribute for this
				// check.
				widget = passN.getL(lwidget);
						
				
				
				if (type != null && type.eS().equalsIgnoreCase("PCML") && widget!=null && widget.eS().equalsIgnoreCase("DateTime"))
				{
					child = executeDateTimeApi(name.eS(), child, nxtI, results, resultSets, inbound, format);
				}
				else
				{
					//see if there is an instruction defined
					Nug inst = getNextInstruction(name.eS().trim());
					if (inst!=null)
					{
						type = inst.getIA(ltype);
						// SQL instructions go through executeSql when the element repeats or the
						// statement carries WorkElements. All other instructions run through
						// doExecInstruction.
						if (type!=null && type.eS().equals("SQL")&&repeating!=null)
						{
							
							child = executeSql(element, parent,child, inst, results, resultSets, inbound, passN, lines);
						}
						
						else
						if (type!=null && type.eS().equals("SQL")&&inst.getL(lStatement)!=null&&inst.getL(lStatement).getL(lWorkElement)!=null)
						{
							
							child = executeSql(element, parent,child,inst, results, resultSets, inbound, passN, lines);
						}
						else
						
						{

							resultSets = doExecInstruction(nxtI,inst, results, resultSets, inbound, child,lines);

							
							if (type != null) //we can have a PCML_ value of null if no PCML instructions for bod
							{
								child=checkWorkElement(parent,type,  nxtI,  child,element, results, resultSets, inbound, lines);
							}
							
							
							if(translateme)
								child = translateValue(child,xpath);
				
						}
					
						
					}else
					{
						Log.addLog(0, "BODMAKER:makingInstruction not found"+name.eS());
					}
					
				}
				if(nxtI.getHead()!=null&&nxtI.getHead()==lWorkElement&&nxtI.getHead().getIA(ltype)!=null&&!nxtI.getHead().getIA(ltype).eS().equals("Apifield"))
				{
					//clear so we can skip the next level of work element since we already did it
					nc.clear();
					nc.setColl(nxtI);
				}
			
			
				
			}
			else if (nxtI.eLabel() == lDateTime&&nxtI.getL(lExpressions)!=null)
			{
				child = executeExpressions(nxtI,child,results,resultSets,inbound,format);
			}
			else if(nxtI.eLabel() == lCondition)
			{
				
				
				Nug type = nxtI.getIA(ltype);
				// Only the first Condition child is handled. doMyCondition is given condI, so it
				// walks all sibling conditions itself.
				if(!processedCondition){
					if(type!=null && type.eS().equalsIgnoreCase("Arithmeticexpression"))
					{
						// Arithmetic conditions are calculated against the root collection while
						// the header is being processed, and against lines otherwise.
						Nug thisparent = rootC.getColl();
						if(!processingHeader){
							thisparent = lines;
						}
						Nug ans = expC.processCalculateEpxression(thisparent, nxtI, results, resultSets, inbound);
			
						if(ans!=null){
							child.aS(ans.eS());
						}
						Log.addLog(322, parent, "BodMaker",child);
					}else
					{
						// If the branch matched, processMe runs again on the branch node, nested
						// inside this loop.
						child = doMyCondition(parent, element, condI, condI, child, results, resultSets, inbound, passN, lines);
					}
					processedCondition=true;
				}
				
				
				
			}
		}
		nc.release();		
		return child;
	}
	
	
	
	/**
	 * Replaces the child's value with IDBOD from XID, matched on value, noun, location and
	 * accounting entity. If no row or a blank IDBOD is returned, the child keeps its original
	 * value.
	 */
	public Nug translateSor( Nug child)
	{
		
		Nug entity = child.getIA(laccountingEntity);
		Nug loc = child.getIA(llocation);
		
		Nug idbod=Lug.really("IDBOD");
		
		// single quotes are doubled so the values stay inside their SQL literals
		String sql= "select IDBOD FROM XID WHERE IDLX='"+String.valueOf(child.eS()).replace("'", "''") +"' AND IDNOUN= '"+String.valueOf(noun).replace("'", "''")+"' AND IDLOC = '"+String.valueOf(loc.eS()).replace("'", "''")+"' AND  IDEA = '"+String.valueOf(entity.eS()).replace("'", "''")+"'";
		
		Nug res = execSqlStatement(sql);
		
		if (res != null && res.getHead() != null)
		{
			Nug val = res.getL(idbod);
			if (val != null && val.eS().trim().length() > 0)
			{
				child.aS(val.eS());
			}
		}
		
		
		return child;
	}
	
	
	

	/**
	 * Runs sql through a message controller pushed by addToList and popped by removeLast. Both
	 * calls must stay paired around the route. Returns the first batch of rows for the FROM table,
	 * or null.
	 */
	public synchronized Nug execSqlStatement(String sql)
	{
		Nug next = null;
		
		String from = expC.getFrom(sql);
		
		Nug execmsg = new Nug(EXECUTE,lBpcsDoc);
		
		Nug statement = new Nug(sql, lStatement);
		Nug collection = new Nug("1", lCollection);
		
		MsgXCtrl msgx = addToList();
		
		execmsg.insTail(statement);
		execmsg.insTail(collection);
		
		
		// Result rows come back labelled with the table name taken from the FROM clause.
		Nug lFrom = Lug.really(from);
		
		Nug retenv = new Nug();
		
		msgx.getBpcsDoc().routeMsg(execmsg, lExecute, retenv);
		Nug temp = null;
			
			if (retenv != null)
			{
				boolean done = false;
				int cnt = 0;
				// done is set on both paths, so moreRows is called at most once.
				while (!done && (temp = moreRows(msgx,lFrom)) != null)
				{
					if (temp != null && temp.getHead() != null)
					{
						
						done = true;
					}
					else
					{
						done = true;
					}
					
				}
				Log.addLog(311, temp, "BodMakder,execSqlStatement");
			
		}
		removeLast();
		
		return temp;
	}
	
	
	/**
	 * Marks passN as being under conditioned mappings and inserts a line child, then rebuilds the
	 * line or header document. The built document is returned, not child.
	 */
	protected Nug processTheChildren(Nug child,Nug nxtI,Nug parent, Nug xpath, Nug results, Nug resultSets, Nug inbound, Nug passN, Nug lines)
	{
		Nug x = parent.getL(child.eLabel());
		Nug p = null;
		int seq = 0;
		if (xpath == null && passN.getL(lxpath) != null)
		{
			xpath = passN.getL(lxpath);
		}
		
		// The marker tells later steps, such as the substring handling in processMe, to replace
		// existing children rather than add new ones.
		if (passN != null && passN.getL(lConditionedMappings) == null)
		{
			passN.insTail( new Nug( true, lConditionedMappings));
		}
		
		if (x != null)
		{
			NugCur nc2 = NugCur.getInst(parent);
			boolean newseq = false;
			boolean seqnum=false;
			boolean newtype=false;
			// The last matching sibling sets the number, not the highest one. For example,
			// siblings with sequence 1 and then 4 give 5, but 4 and then 1 give 2.
			while ((p = nc2.getNext()) != null) 
			{
				if (p.eLabel() == child.eLabel() && p.getIA(lsequence) != null && p.getHead() != null)
				{
					seq = p.getIA(lsequence).eI() + 1;
					newseq = true;
				}else
					if (p.eLabel() == child.eLabel()&&p.getIA(lsequenceNumber)!=null&&p.getHead()!=null )
					{
						seq = p.getIA(lsequenceNumber).eI()+1;

						newseq = true;
						seqnum=true;
					
					}
				else if(p.eLabel() == child.eLabel() && p.getIA(ltype) != null && child.getIA(ltype)!=null && !p.getIA(ltype).eS().equals(child.getIA(ltype).eS()) && p.getHead() != null)
				{
					newtype = true;
				}
			}
			nc2.release();
			// The clone carries the attributes without the children, so the new line child starts
			// empty.
			Nug nw = child.cloneNoKids();
			if (newseq)
			{
				// A computed seq of 0 means no number is set. sequenceNumber is used when the last
				// numbered sibling had one, otherwise sequence.
				if (seqnum && seq!=0)
				{
					nw.setIA(new Nug(seq, lsequenceNumber));
				}
				else
				{
					if (seq!=0)
					{
						nw.setIA(new Nug(seq, lsequence));
					}
					
				}
				insertNewLineChild(xpath, nw, nxtI, lines);
			}else if (newtype)
			{
				insertNewLineChild(xpath, nw, nxtI, lines);
			}
			else if (x!=null && child.getIA(lsequence)==null)
			{
				insertNewLineChild(xpath, nw, nxtI, lines);
			}
			
			
		}
		else
		{
			insertNewLineChild(xpath, child, nxtI, lines);
		}
		
		Nug ret=null;
		
		if ( passN.getL(lConditionedMappings) == null)
		{
			passN.insTail( new Nug( true, lConditionedMappings));
		}
		if (! processingHeader )
		{
			ret = buildLineBod(nxtI, results, resultSets, inbound, xpath, passN, lines);
		}else
		{
			ret = buildBod(nxtI, results, resultSets, inbound , passN);
		}
		
		return ret;
		
	}
	
	/**
	 * Runs each child of nxtI through doWorkElement with no pass node. This happens only when nxtI
	 * holds a WorkElement and type is something other than PCML.
	 */
	protected Nug checkWorkElement(Nug parent,Nug type, Nug nxtI, Nug child,Nug element, Nug results, Nug resultSets, Nug inbound, Nug lines)
	{
		if(nxtI.getL(lWorkElement)!=null&&type!=null&&!type.eS().equals("PCML"))
		{
			NugCur nwe = NugCur.getInst(nxtI);
			Nug wen = null;
			while((wen = nwe.getNext()) != null)
			{
				//we have a WorkElement
				child = doWorkElement(parent,wen, child, element, results, resultSets, inbound,null, lines);
				
			}
			nwe.release();
		}	
			return child;
	}
	

	
	
}
