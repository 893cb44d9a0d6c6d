package com.branerix.xmg.perfruntime;

import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import com.branerix.xmg.runtime.BpcsDoc;
import com.branerix.xmg.runtime.FactCrossReference;
import com.branerix.xmg.runtime.GlobalVariation;
import com.branerix.xmg.runtime.MsgXCtrl;
import java.util.StringTokenizer;

/**
 * Fills an output element from its mapping definition. Each child of the definition
 * (NormalAttribute, Concatenation, WorkElement, Condition, ...) sets the element's value or
 * attributes.
 */
public class BodMaker extends BpcsDoc {

   /**
    * updateElement and processAttCondition compare eLabel() with these by identity (==), not by
    * name.
    */
   public static final Nug ltype = Lug.Really("type");
   public static final Nug lname = Lug.Really("name");
   public static final Nug lExecuteInstruction = Lug.Really("ExecuteInstruction");
   public static final Nug lStatement = Lug.Really("Statement");
   public static final Nug lsrid = Lug.Really("srid");
   public static final Nug ltranslation = Lug.Really("translation");
   public static final Nug lfield = Lug.Really("field");
   public static final Nug lxpath = Lug.Really("xpath");
   public static final Nug lNormalAttribute = Lug.Really("NormalAttribute");
   public static final Nug lCondition = Lug.Really("Condition");
   public static final Nug lexecuteMethod = Lug.Really("executeMethod");
   public static final Nug lexpression = Lug.Really("expression");
   public static final Nug lWorkElement = Lug.Really("WorkElement");
   public static final Nug lvalue = Lug.Really("value");
   public static final Nug lSubstring = Lug.Really("Substring");
   public static final Nug lSqlDefinition = Lug.Really("SqlDefinition");
   public static final Nug lConcatenation = Lug.Really("Concatenation"); 
   public static final Nug lDateTime = Lug.Really("DateTime");
   public static final Nug lEnumerations = Lug.Really("Enumerations");
   public static final Nug lmethod = Lug.Really("method");
   public static final Nug lwidget = Lug.Really("widget");
   public static final Nug lformat = Lug.Really("format");
   public static final Nug lExpressions = Lug.Really("Expressions");
   public static final Nug lLXGlobal = Lug.Really("LXGlobal");
   public static final Nug lCriteria = Lug.Really("Criteria");
    public static final Nug lReverseLanguage = Lug.Really("ReverseLanguage");
    public static final Nug lDefaultAccountingEntity = Lug.Really("DefaultAccountingEntity");
	public static final Nug lEqual = Lug.Really("Equal");
	public static final Nug lBpcsDoc = Lug.Really("BpcsDoc");
	public static final Nug lCollection = Lug.Really("Collection");
	public static final Nug lvariationID = Lug.Really("variationID");
    public static final Nug linboundPath = Lug.Really("inboundPath");
    public static final Nug lpass = Lug.Really("pass");
	public static String EXECUTE = "Execute";

    
   private NugCur rootC = null;
   private Expression expC = new Expression();
   private BodWorkElement bwe = new BodWorkElement();
   private String noun = null;
   /**
    * Picks the base for path lookups: the header collection (rootC) when true, otherwise the
    * current lines.
    */
   boolean processingHeader = false;
   Nug variationType = null;

	public Nug getVariationFromTop(Nug senderRef,Nug inbound) {
		Nug varId = null;
		if(variationType != null && variationType.eS().equalsIgnoreCase("xid"))
			return getVariationFromXid(senderRef, inbound);
		if(inbound.getL(lCriteria) != null)
			varId = inbound.getL(lCriteria).getL(lEqual).getL(lvariationID);

		// With no variationID in the request, a date-time id is made and also put into
		// Criteria.Equal, so later lookups on the same inbound get the same id.
		if(varId == null){
			String var = GlobalVariation.getDateTimeVariationId();
			if(inbound.getL(lCriteria) != null)
				inbound.getL(lCriteria).getL(lEqual).insTail(new Nug(var,lvariationID));
			varId = new Nug(var,lvariationID);
		}
		return varId;
	}

	/**
	 * Synchronized because expC and the addToList/removeLast pair are per instance and must not
	 * interleave between callers.
	 */
	public synchronized Nug getFromXid(String sql) {
		
        String from = expC.getFrom(sql);
        Nug lFrom = Lug.really(from);
        Nug execmsg = new Nug (EXECUTE,lBpcsDoc);
        

		Nug statement = new Nug(sql,lStatement);
		Nug collection = new Nug("1",lCollection);
		execmsg.aS("execute");
		execmsg.insTail(statement);
		execmsg.insTail(collection);
		Nug temp = null;
		MsgXCtrl rsMsgx = addToList();
		Nug retenv = new Nug();
		rsMsgx.getBpcsDoc().routeMsg(execmsg, lExecute, retenv);
		
		// Stays 0 when the query gives nothing back; otherwise it takes the integer at the head of
		// what moreRows returns.
		Nug variation = new Nug(0,lvariationID);
		if(retenv != null){
			temp = null;
			boolean done = false;
			temp = moreRows(rsMsgx,lFrom);
			if(temp.getHead() == null){
				done= true;

			}
			if(!done){
				variation.aI(temp.getHead().eI());
			}			
		}
		removeLast();
		return variation;
	}

	public Nug updateElement(Nug child, Nug element, Nug results, Nug resultSets,
			Nug inbound, Nug lines) {
		Nug xpath = element.getIA(lxpath);
		Nug translation = element.getIA(ltranslation); //DataElement
		Nug value = element.getIA(lvalue);
		Nug widget = element.getIA(lwidget); 
		Nug srid = element.getIA(lsrid);
		Nug format = element.getIA(lformat);
		Nug field = element.getIA(lfield);
		// The match is exact and case-sensitive: only "DataElement" turns on translation of the
		// built value.
		boolean translateme = translation != null && translation.eS().equals("DataElement");
		NugCur nc = NugCur.getInst(element);
		Nug nxtI = null;
		while ((nxtI = nc.getNext()) != null) {
			if (nxtI.eLabel() == lNormalAttribute) {
				child = addAttributes(nxtI, child, results, resultSets, inbound, noun, lines);
				if(srid != null && srid.eBoo()){
					child = addAddSRIDAttributes(child, resultSets, inbound);

				}
				if(field != null){
					child = bwe.addSimpleChild(child,field,results, resultSets, inbound);
				} else if(value != null){
					child.aS(value.eS());
				}
				if(translateme){
					child =  translateValue(child, xpath);
				}
			} else if (nxtI.eLabel() == lConcatenation) {
				child = bwe.makeConcatenated(nxtI, child, results,  resultSets,  inbound);
                if(translation != null && translation.eS().equals("DataElement")){
                	child =  translateValue(child, xpath);
				}
			} else if (nxtI.eLabel() == lWorkElement && nxtI.getL(lSubstring) != null) {
				child = bwe.getSubstringValue( child, nxtI, results, resultSets, inbound);
				if(translateme){
					child =  translateValue(child, xpath);
				}
			} else if (nxtI.eLabel() == lWorkElement) {
				Nug type = nxtI.getIA(ltype);
				Nug xp = nxtI.getIA(lxpath);
				Nug method = nxtI.getIA(lmethod);
				if(type != null && type.eS().equals("INBOUND")){
					
					// INBOUND and arithmetic work elements use continue, so the translation step
					// after this chain never runs for them.
					child = setWorkElementPath(null, child, nxtI, results, resultSets, inbound,null,lines);
					continue;
				} else if(type != null && type.eS().equals("Arithmeticexpression") ){
					// The expression is evaluated against the header while processingHeader is
					// set, otherwise against the lines.
					Nug parent = rootC.getColl();
					if(!processingHeader){
					 parent = lines;
					}
					Nug ans = expC.processCalculateEpxression(parent, nxtI, results,resultSets, inbound);
					child.aS(ans.eS());
					if(xp != null){
						String sxp = xp.eS();
						if(sxp.indexOf("Criteria.Equal") != -1){
							child = bwe.setWorkElement(parent, child, nxtI, results, resultSets, inbound);
						} else {
							// The result is stored in results under the xpath, overwriting an
							// existing entry or appending a new one. Xpaths into Criteria.Equal go
							// through setWorkElement instead.
							Nug l = Lug.Really(xp.eS());
							if(results != null && results.getL(l) != null)
								results.getL(l).aS(child.eS());
							else if(results != null)
								results.insTail(new Nug(child.eS(),l));
						}
					}
					Log.addLog(303, parent, "BodMaker", child);
					continue;

				} else if(xp != null && method != null && method.eS().equals("InsertNonExistingXpathElement")){
					// The element itself is left unchanged. The computed value is appended to the
					// request's Criteria.Equal under the xpath, so inbound must already hold
					// Criteria.Equal.
					Nug newchild = bwe.setWorkElement(null, child, nxtI, results, resultSets, inbound);
					inbound.getL(lCriteria).getL(lEqual).insTail(new Nug(newchild.eS(),Lug.Really(xp.eS())));
					
				} else {
					child = bwe.setWorkElement(null, child, nxtI, results, resultSets, inbound);
				}
				if(translateme){
					child =  translateValue(child, xpath);
				}
			} else if (nxtI.eLabel() == lEnumerations) {

				child = bwe.makeEnumeration(field,nxtI,child,results, resultSets, inbound); 
				if(translateme){
					child =  translateValue(child, xpath);

				}

			} else if (nxtI.eLabel() == lExecuteInstruction) {
				Nug type = nxtI.getIA(ltype);
				Nug nameA = nxtI.getIA(lname);

				//system datetime
				if(type != null && type.eS().equalsIgnoreCase("PCML") && widget != null && widget.eS().equalsIgnoreCase("DateTime")){
					child = executeDateTimeApi(nameA.eS(),child,nxtI,results, resultSets, inbound,format);


				} else {
					Nug name = nxtI.getIA(lname);
					Nug inst = getNextInstruction(name.eS().trim());
					// Only this call's resultSets is replaced, so later children of this element
					// see the new sets but the caller keeps its own.
					resultSets = doExecInstruction(nxtI, inst, results, resultSets, inbound, child, lines);
				}
			} else if(nxtI.eLabel() == lDateTime && nxtI.getL(lExpressions) != null){
				child = executeExpressions(nxtI,child, results, resultSets, inbound,format);
			} else if(nxtI.eLabel() == lCondition){
				Nug nxtInst = getConditionedInstruction(nxtI,child, results, resultSets, inbound,element,value, lines);
				if(nxtInst != null)
					child = updateElement(child,nxtInst,results, resultSets, inbound,lines);
			
			} else if(nxtI.eLabel() == lSqlDefinition){
				Nug passN = new Nug(true,lpass);

				child = executeSimpleSqlDefinition(nxtI,child, results, resultSets, inbound, element, passN, lines);
			}

		}

		nc.release();
		return child;
	}

 public Nug addAttributes (Nug normalAttN, Nug chldN,
		   Nug results, Nug resultSets, Nug inbound, String noun, Nug lines)
 {
    NugCur cc = NugCur.getInst(normalAttN);
    Nug nxt = null;
    // resultSets must hold LXGlobal in its first entry. The reverse language and the default
    // accounting entity are both read from there.
    Nug REVERSELANGUAGE = resultSets.getHead().getL(lLXGlobal).getL(lReverseLanguage);
    // Declared outside the loop but reset whenever an attribute has a WorkElement, which is the
    // only case that reads it.
    int ind = 0;
	
    while ((nxt = cc.getNext()) != null){
        Nug atName = nxt.getIA(lname);
        Nug atXP = nxt.getIA(lxpath);
        Nug trans = nxt.getIA(ltranslation);
        Nug value = nxt.getIA(lvalue);
        Nug field = nxt.getIA(lfield);
        Nug concat = nxt.getL(lConcatenation);
        Nug index = nxt.getL(lWorkElement);
        Nug inboundP = nxt.getIA(linboundPath);
        Nug cond = nxt.getL(lCondition);
        String att = atName.eS();
        Nug attN = Lug.really(att);
		boolean istranslated = false;
        if(cond != null){
        	// The attribute starts empty and the matching condition branch fills it. istranslated
        	// stops the translation below from running a second time.
        	Nug atN = new Nug("",attN);
        	atN = processAttCondition(atN, nxt, results, resultSets, inbound,lines);
        	if(trans != null){
		        String trV = FactCrossReference.getBodValueFromLxValue(atN.eS(),atXP.eS(),noun);
				atN.aS(trV);
				chldN.setIA(atN);
				istranslated = true;
		    } else chldN.setIA(atN);	
        }
        // The sequence is the count of elements with this element's label already under the
        // attribute's path, plus the WorkElement's value. With two such elements and a value of 1
        // the attribute gets 3.
        if(index != null){
        	ind = setSeq(atXP, chldN.eSLabel(),lines);
            Nug val = nxt.getL(lWorkElement).getIA(lvalue);
            int incV = val.eI();	
            ind += incV;		
        }
 
        if(inboundP != null){
            // Takes the value from the header collection, which replaces any value attribute.
            value = getAttributeValue(rootC.getColl(),inboundP.eS());
        }
		if(trans == null && value != null){
			if(index == null)
				chldN.setIA  (new Nug(value.eS(),attN));
			else chldN.setIA  (new Nug(ind,attN));
		} else if(!istranslated && trans != null && field == null && concat == null){
			if(trans.eS().equalsIgnoreCase("accountingentity")){
				chldN.setIA  (new Nug(resultSets.getHead().getL(lLXGlobal).getL(lDefaultAccountingEntity).eS(),attN));
			} else if(value == null) {
				
		        String trV = FactCrossReference.getBodValueFromLxValue(REVERSELANGUAGE.eS(),atXP.eS(),noun);
			    chldN.setIA  (new Nug(trV,attN));
			} else if(value != null){
		        String trV = FactCrossReference.getBodValueFromLxValue(value.eS(),atXP.eS(),noun);
			    chldN.setIA  (new Nug(trV,attN));
			}
		} else if(index != null){
			chldN.setIA(new Nug(ind,attN));
		}  else if(field != null){
			 String fldS = field.eS();
			 int k = fldS.indexOf(".");
			 int j = fldS.indexOf("_");
			 String table = null;
			 // A field splits as [prefix_]table.column: "P_TAB.COL" gives table TAB and column
			 // COL, "TAB.COL" gives table TAB, "P_COL" gives column COL with no table, and any
			 // other name is used whole. An underscore is taken to come before the dot.
			 if(k != -1){
			 	if(j != -1){
			 		table = fldS.substring(j+1, k);
			 	} else {
			 		table = fldS.substring(0, k);
			 	}
			 	fldS = fldS.substring(k+1);
			 } else if(j != -1){
			 	fldS = fldS.substring(j+1);
			 }
			 Nug val = getValueFromSomewhere(table, fldS, results, resultSets,inbound);
			// When the field gives no value, the attribute is not set at all.
			if(val != null){
				if(trans != null){
					
					if(trans.eS().equalsIgnoreCase("accountingentity")){
						chldN.setIA  (new Nug(resultSets.getHead().getL(lLXGlobal).getL(lDefaultAccountingEntity).eS(),attN));

					} else {
						String trV = FactCrossReference.getBodValueFromLxValue(val.eS(),atXP.eS(),noun);
						chldN.setIA  (new Nug(trV,attN));
					}
					
				}else {
					chldN.setIA  (new Nug(val.eS(),attN));
				}
			}
		} else if(concat != null){
			chldN = bwe.makeConcatenatedAttribute(nxt, chldN, results, resultSets, inbound);
			if(trans != null && trans.eS().equalsIgnoreCase("accountingentity")){
				// The translated result goes on the element's own value, not on an attribute.
				chldN.aS(resultSets.getHead().getL(lLXGlobal).getL(lDefaultAccountingEntity).eS());
			} else if(trans != null){
				String trV = FactCrossReference.getBodValueFromLxValue(chldN.eS(),atXP.eS(),noun);
				chldN.aS(trV);
			}
		}

      }
      cc.release ();
      Log.addLog(311, chldN, "BodMakder:addattributes");
      return chldN;
}

    protected Nug getValueFromSomewhere(String table, String fldS, Nug results, Nug resultSets, Nug inbound) {
		Nug val = null;
		if(val == null){
			val = fetchFromInbound(inbound,fldS);
		}
		
		// When results is given, its lookup replaces any match already taken from inbound, even
		// with null; resultSets is only tried while nothing has been found.
		if(results != null){
				val = getValueFromResults(results, table, fldS);
				if(val == null){
					val = getValueFromResults(results, null, fldS);
				}
		}
		if(val == null){
			val = getValueFromResults(resultSets, table, fldS);
						
			if(val == null){
				val = getValueFromResults(resultSets, null, fldS);
						
			}
		}
		return val;
	}

	protected Nug fetchFromInbound(Nug inbound, String s) {
		if(inbound != null) {
			NugCur nc = null;
			if(inbound.getL(lCriteria) != null && inbound.getL(lCriteria).getL(lEqual)!= null)
				nc = NugCur.getInst(inbound.getL(lCriteria).getL(lEqual));
			Nug nxt = null;
			Nug value = null;
			// The label is matched case-insensitively and the first match wins. The result is null
			// when inbound, Criteria or Equal is missing.
			while(value == null && nc != null && (nxt = nc.getNext()) != null){
				if(nxt.eSLabel().equalsIgnoreCase(s))
					value = nxt;
			}
			if(nc != null) nc.release();
			return value;
		}
		return null;
	}

	public Nug processAttCondition(Nug child, Nug elm, Nug results, Nug resultSets,
			Nug inbound, Nug lines) {
        NugCur nc = NugCur.getInst(elm);
        Nug nxt = null;
        boolean pass = false;
        while ((nxt = nc.getNext()) != null){
			if(nxt.eLabel() == lCondition){
				Nug exp = nxt.getIA(lexpression);
				Nug method = nxt.getIA(lexecuteMethod);
				Nug type = nxt.getIA(ltype);

				// Every Condition needs a type. An "if" is tested even after an earlier branch
				// passed, while "elseif" and any other type (the else case) only run while nothing
				// has passed. "if" and "elseif" also need executeMethod.
				if (type.eS().equals("if")) {
					// "Exist" passes when the path is found in the lines or header, or when the
					// whole expression is a key in the request's Criteria.Equal.
					if (method != null && method.eS().equals("Exist") && pathLExists(exp.eS(),lines) ) {
						child = updateElement(child, nxt, results, resultSets, inbound,lines);
						pass = true;
						
					} else if (method != null && method.eS().equals("Exist") && isInbound(inbound, exp.eS()) ) {
						child = updateElement(child, nxt, results, resultSets, inbound,lines);
						pass = true;
					} else if(!method.eS().equals("Exist") && executeExpression(null,exp.eS(),method.eS(),results, resultSets,inbound)){
						child = updateElement(child, nxt, results, resultSets, inbound,lines);
						pass = true;
					}
				
				} else if (type.eS().equalsIgnoreCase("elseif") && !pass) {
					if (executeExpression(null,exp.eS(),method.eS(),results, resultSets,inbound)) {
						child = updateElement(child, nxt, results, resultSets, inbound,lines);
						pass = true;
					}
				
				} else if (!pass) {
					child = updateElement(child, nxt, results, resultSets, inbound,lines);
					pass = true;
				}
				
				
			}
        }
        nc.release();
        Log.addLog(311, child, "BodMakder:attribute");
        return child;
	}


public int setSeq (Nug xpath, String name, Nug lines)
 {
	 String s = xpath.eS();
	 // The last segment is the attribute name and is dropped. For "Line.Item.seq" with name "Item"
	 // the walk enters Line and counts the Item children there.
	 int k = s.lastIndexOf('.');
	 if(k != -1)
	 	s = s.substring(0,k);
	 StringTokenizer st = new StringTokenizer(s, ".");
	 Nug lname =Lug.really(name);
	 int index = 0;
	 Nug p = null;
	 if(processingHeader)
	 	p = rootC.getColl();
	 else p = lines;
	 while (st.hasMoreTokens()) {
          String tok = st.nextToken();
          Nug lS = Lug.really(tok);
          // Missing segments are skipped rather than ending the walk, and the segment equal to
          // name is never entered. The result is 0 when there is no match.
          if(p.getL(lS) != null && !tok.equals(name)){
          	p = p.getL(lS);
          }
	 }
 	 NugCur nc = NugCur.getInst(p);
 	 Nug nxt = null;
 	 while ((nxt = nc.getNext()) != null) {
		 if(nxt.eLabel() == lname)
		 	index++;			
	 }
	 nc.release();
	 return index;
}

public boolean pathInHeaderSave (String xpath)
 {
	 Nug p = rootC.getColl();
	 String s = xpath;
	 // Parentheses are stripped only when both ends are present: "(A.B)" becomes "A.B".
	 if(s.startsWith("(") && s.endsWith(")"))
		s = s.substring(1, s.length() -1);
	 
	 int k = s.lastIndexOf('.');
	 // With no dot, last is the whole path.
	 String last = s.substring(k+1);
	 StringTokenizer st = new StringTokenizer(s, ".");
	 boolean found = false;
	 while (st.hasMoreTokens()) {
          String tok = st.nextToken();
          Nug lS = Lug.really(tok);
          // Descends repeatedly while the same label nests within itself.
          while(p.getL(lS) != null){
          	if(tok.equalsIgnoreCase(last))
          		found = true;
          	p = p.getL(lS);
          }
		}
	 return found;
}	

public boolean pathInHeader (String xpath, Nug p)
 {
	 int k = xpath.indexOf(".");
	 boolean found = false;
	 if(k != -1){
	 	String el = xpath.substring(0,k);
	 	String xp = xpath.substring(k+1);
		NugCur nc = NugCur.getInst(p);
		Nug nxt = null;
		// Tries each child with the first segment's label until one of them holds the rest of the
		// path.
		while(!found && (nxt = nc.getNext()) != null){
			if(nxt.eSLabel().equals(el))
		 		found = pathInHeader(xp,nxt);
		}
	 } else {
	 
		if(p.getL(Lug.really(xpath)) != null)
			found = true;
		if(!found && k == -1){
  			// A leaf of the form "elem@attr" matches attr on a child elem, or on p itself when p
  			// is labelled elem (case-insensitive).
  			int at = xpath.indexOf('@');
  			if(at != -1){
  				String myel = xpath.substring(0,at);
  				String att = xpath.substring(at + 1);
  				Nug attL = Lug.really(att); 
	 			Nug c = p.getL(Lug.really(myel));
   				if(c != null && c.getIA(attL) != null)
   					found = true;
   				else if(p.eSLabel().equalsIgnoreCase(myel) && p.getIA(attL) != null)
   					found = true;
   			}
  		}
  		
	 }
	 return found;
}

public boolean pathInLine (String xpath, Nug lines) {
	boolean found = false;
    // Null lines always give false. Missing segments are skipped, so found only means the last
    // segment was reached somewhere.
    if(lines != null) {
    	Nug p = lines;
         String s = xpath;
    	 if(s.startsWith("(") && s.endsWith(")"))
    	 	s = s.substring(1, s.length() -1);
    	 int k = s.lastIndexOf('.');
    	 String last = s.substring(k+1);
    	 StringTokenizer st = new StringTokenizer(s, ".");
    	 while (st.hasMoreTokens()) {
          	String tok = st.nextToken();
          	Nug lS = Lug.really(tok);
          	if(p.getL(lS) != null){
          		if(tok.equalsIgnoreCase(last))
          			found = true;
          		p = p.getL(lS);
          	}
         	
    	 }
    }
	 return found;
}

public boolean isInbound (Nug inbound, String xpath)
 {
	 String s = xpath;
	 boolean found = false;
	 if(s.startsWith("(") && s.endsWith(")"))
	 	s = s.substring(1, s.length() -1);

	 // The whole path, after the parentheses are stripped, is looked up as a single label at the
	 // top of Criteria.Equal. Dots are not split.
	 Nug p = Lug.really(s);
     if(inbound.getL(lCriteria) != null && inbound.getL(lCriteria).getL(lEqual)!= null && inbound.getL(lCriteria).getL(lEqual).getL(p) != null)
     	found = true;
    
	 return found;
}

public boolean pathLExists (String xpath, Nug lines)
 {
	 String s = xpath;
	 if(s.startsWith("(") && s.endsWith(")"))
	 	s = s.substring(1, s.length() -1);

	 int k = s.lastIndexOf('.');
	 String last = s.substring(k+1);
	 StringTokenizer st = new StringTokenizer(s, ".");
	 Nug p = null;
	 if(processingHeader)
	 	p = rootC.getColl();
	 else p = lines;
	 boolean found = false;
	 while (st.hasMoreTokens()) {
          String tok = st.nextToken();
          Nug lS = Lug.really(tok);
          if(p.getL(lS) != null){
          	if(tok.equalsIgnoreCase(last))
          		found = true;
          
          	// Follows nested repeats of the same label down to the deepest one. The header retry
          	// below goes only one level per segment.
          	while(p.getL(lS) != null){
          		p = p.getL(lS);
          	}
          }	
	 } 
	 // not found among the lines: look again in the header
	 if(!found && !processingHeader){
	 	p = rootC.getColl();
	 	st = new StringTokenizer(s, ".");
	 	while (st.hasMoreTokens()) {
          	String tok = st.nextToken();
          	Nug lS = Lug.really(tok);
	  		if(p.getL(lS) != null){
          		if(tok.equalsIgnoreCase(last))
          			found = true;
          		p = p.getL(lS);
	  		} 
	 	}
	 }
	 return found;
}

}
