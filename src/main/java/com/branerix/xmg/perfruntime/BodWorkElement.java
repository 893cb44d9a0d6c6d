/*
 * Produces output values for Nug nodes from descriptor nodes. Each descriptor's type, value,
 * method, xpath and field attributes decide the source: a constant, the inbound Criteria.Equal
 * list, a parent, result rows, or a concatenation of several Element parts with padding and
 * truncation. Most lookups go through getValueFromSomewhere, which tries inbound, then parent,
 * then results, then resultSets, and the first non-null answer wins. A value found is written into
 * the child with aS, into inbound's Criteria.Equal list, or into results (or the head of
 * resultSets) under an xpath label. All fields are static, so no per-instance state is kept.
 */
package com.branerix.xmg.perfruntime;

import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import com.branerix.xmg.runtime.FactCrossReference;
import com.branerix.xmg.runtime.SoaWidget;

import java.util.StringTokenizer;

/**
*  The Class BodWorkElement maps LX Nuggets into BODs
*/
public class BodWorkElement {

 	/**
 	 * Type names are compared case-insensitively with descriptor type attributes, and they select
 	 * branches in the makeConcatenated variants and getApiFieldValue. NULL is matched against a
 	 * length attribute's eS() string: a length of "null" or blank means no length limit.
 	 */
 	public static  String CONSTANT = "CONSTANT";
	public static  String DATABASE = "DATABASE";
	public static  String ACCOUNTINGENTITY = "ACCOUNTINGENTITY";
	public static  String OUTBOUND = "OUTBOUND";
	public static  String InsertNonExistingXpathElement = "InsertNonExistingXpathElement";
	/**
	 * eLabel() results are compared with == against these fields (for example lElement,
	 * lWorkElement, lEnvelope), so those checks compare by identity, not by string.
	 */
	public static  Nug lAccountingEntity = Lug.really("AccountingEntity");
	public static  String NONE = "none";
	public static  String NULL = "null";
	public static Nug lCriteria = Lug.really("Criteria");
	public static Nug lEqual = Lug.really("Equal");
	public static Nug lElement = Lug.really("Element");
	public static Nug lfield = Lug.really("field");
	public static Nug llength = Lug.really("length");
	public static Nug ltype = Lug.really("type");
	public static Nug lname = Lug.really("name");
	public static Nug lvalue = Lug.really("value");
	public static Nug ltranslation = Lug.really("translation");
	public static Nug lxpath = Lug.really("xpath");
	public static Nug lReverseLanguage = Lug.Really("ReverseLanguage");
	public static Nug lLXGlobal = Lug.Really("LXGlobal");
	public static Nug lnumerOfCharacters = Lug.Really("numberOfCharacters");
	public static Nug lstartPosition = Lug.Really("startPosition");
	public static Nug lConcatenation = Lug.Really("Concatenation");
	public static Nug lzeroPad = Lug.Really("zeroPad");
	public static Nug lblankPad = Lug.Really("blankPad");
	public static Nug lapiField = Lug.Really("apiField");
	public static Nug llid = Lug.Really("lid");
	public static Nug lvariationID = Lug.Really("variationID");
	public static Nug laddElement = Lug.Really("addElement");
	public static Nug lSubstring = Lug.Really("Substring");
	public static Nug lWorkElement = Lug.Really("WorkElement");
	public static Nug lmethod = Lug.really("method");
	public static Nug lInsertNonExistingXpathElement = Lug.really("InsertNonExistingXpathElement");
	public static Nug lEnvelope = Lug.Really("Envelope");

	public static Nug lDataelement = Lug.really("Dataelement");
	/**
	 *  Constructs BodWorkElement
	 */
	public BodWorkElement() {
		 
	}
	/**
	 * Copies value's eS() string into child with aS and returns the same child object.
	 */
	public  Nug makeConstant(Nug child, Nug value) {
		 child.aS(value.eS());
		return child;
	}
	/**
	 * Resolves the raw value through setWorkElement, then inserts dashes after the fourth and
	 * sixth characters, so "12345678" becomes "1234-56-78". The string must have at least six
	 * characters, or substring throws StringIndexOutOfBoundsException.
	 */
	public  Nug setDateElement(Nug parent, Nug child, Nug wrkEl, Nug results, 
							Nug resultSets, Nug inbound,  Nug format) {
		
		 // The node formatted here is whatever setWorkElement returns. On the
		 // InsertNonExistingXpathElement path that is a new xpath-labelled node, not child.
		 Nug value = setWorkElement(parent,child, wrkEl,  results,  resultSets,  inbound);
		 String s = null;
		 String val = value.eS();
		 StringBuffer buf = new StringBuffer();
		 buf.append(val.substring(0,4));
		 buf.append("-");
		 buf.append(val.substring(4,6));
		 buf.append("-");
		 buf.append(val.substring(6));
		 s = buf.toString();
		 value.aS(s);
		 buf = null;
		 
		return value;
	}
    /**
     * Dispatches on the descriptor's type attribute in a fixed order: database with Concatenation,
     * then database/dataelement lookup, INBOUND, ArithmeticExpression, and last the constants. It
     * normally returns child, modified in place. The one exception returns a fresh node labelled
     * by the xpath string.
     */
    public  Nug setWorkElement(Nug parent, Nug child, Nug wrkEl, Nug results, 
							Nug resultSets, Nug inbound) {
	
		Nug type = wrkEl.getIA(ltype);
		Nug value = wrkEl.getIA(lvalue);
		Nug method = wrkEl.getIA(lmethod);
		Nug xpath = wrkEl.getIA(lxpath);
		Nug addM = wrkEl.getIA(BodMaker.laddElement);	
		String table = null;
		// A missing type attribute is treated like "database", so a descriptor with no type but
		// with a Concatenation child is built by makeConcatenated.
		if ((type == null || type.eS().equalsIgnoreCase("database")) && wrkEl.getL(lConcatenation) != null)  {
	
			 child = makeConcatenated( wrkEl.getL(lConcatenation), child, results, resultSets, inbound);
		} else if ((type == null || type.eS().equalsIgnoreCase("database") ||  type.eS().equalsIgnoreCase("dataelement")) )  {
			Nug concat = wrkEl.getL(lConcatenation);
		
			String weS = null;
			// Splits the value into table and field. "x_ORD.QTY" gives k=5 and j=1, so the table
			// is "ORD" and weS is "QTY". "ORD.QTY" (no "_") gives table "ORD". "var_QTY" (no ".")
			// gives weS "QTY" with a null table.
			if (value != null && value.eS().trim().length() > 0) { 
				weS = value.eS(); 
				int k = weS.indexOf(".");
				int j = weS.indexOf("_");
				
				if (k != -1) {
					if (j == -1 || j > k)
						table = weS.substring(0,k);
					else
						table = weS.substring(j+1, k);
					weS = weS.substring(k+1);
				} else if (j != -1) {
					weS = weS.substring( j+1 );
					
				}
				
				// parent is passed here, so unlike most other callers this lookup can also search
				// the parent's children when inbound has no match.
				Nug dbVal = getValueFromSomewhere( parent, table, weS, 	results, resultSets, inbound);	
				if ( dbVal != null) {
					// The method name is matched case-sensitively here, while the INBOUND branch
					// below ignores case. On a match the value goes into results and a new node
					// labelled by the whole xpath string is returned in place of child.
					if ( method != null && method.eS().equals("InsertNonExistingXpathElement") && xpath != null) {
						addValueIntoResults( dbVal,  xpath,  results,  resultSets);
					
						return new Nug(dbVal.eS(), Lug.really(xpath.eS()));
					}
					else
						if (addM != null && xpath != null) {
							addValueIntoResults( dbVal,  xpath,  results,  resultSets);
						} else
							child.aS(dbVal.eS());
				}
			} else {
				// An empty or blank value attribute falls back to the Concatenation child, if
				// there is one. The concatenated string is then copied into child.
				if (concat != null) {
					Nug n = makeConcatenated( concat, child, results, resultSets, inbound);	
					if (n != null)
						child.aS(n.eS());
				}
			}
		} else if ((type != null && type.eS().equalsIgnoreCase("INBOUND") )) {
		  if (value != null) {
			int k = value.eS().indexOf("_");
			String v = value.eS();
		 	if (k != -1)
				v = v.substring(k+1);
		 	Nug val = null;
		 //	let's see if this variable is in the inbound?
			val = fetchFromInbound(inbound, v);
			if (val != null && method != null && method.eS().equalsIgnoreCase(InsertNonExistingXpathElement) && xpath != null)
				addValueIntoResults( val,  xpath,  results,  resultSets);		
		  }  else if (wrkEl.getL(lConcatenation) != null && child == null) {
			
		 	Nug xpN = wrkEl.getIA(lxpath);
		   	if (xpN != null) {
		   		int li = xpN.eS().lastIndexOf(".");
		   		String newEl = xpN.eS(); 
		   		if (li != -1) 
		   			newEl = newEl.substring( li+1 );
				Nug neN = new Nug("", Lug.Really(newEl));
				neN = makeConcatenated( wrkEl.getL(lConcatenation), neN, results, resultSets, inbound);	
			
				if (xpN.eS().indexOf("Criteria.Equal") != -1) {
				    	addIntoInbound( inbound, neN);	
				}
			}
		  }  
		} else if (type.eS().equalsIgnoreCase("ArithmeticExpression") && xpath != null && child != null) {
			
		  		String xp = xpath.eS();
		   		if (xp.indexOf("Criteria.Equal") != -1)
				    	addIntoInbound( inbound, xp, child);
		} else {
		  // A constant with no child goes to inbound's Criteria.Equal list when its xpath mentions
		  // Criteria.Equal. Otherwise it goes into results under the full xpath label.
		  if (child==null && type.eS().equals("constant") && value != null && xpath != null) {
		
		  	if (xpath.eS().indexOf("Criteria.Equal") != -1)
				    	addIntoInbound( inbound, xpath.eS(), value);
		       	else addValueIntoResults( value,  xpath,  results,  resultSets);
		  }
		  else if ((type != null && type.eS().equalsIgnoreCase("constant")) || value != null) {
			  	if (child != null)
					child.aS(value.eS());
				else 
					doIAddToInbound( wrkEl,  inbound);
		  } else 
			  if (type != null && type.eS().equalsIgnoreCase("blankconstant")) {
			  	if (child != null)	
					child.aS(" ");
				else 
					doIAddToInbound( wrkEl,  inbound);
				}
		
		}
		return child;
	}
	/**
	 * Acts only when addElement is set and xpath contains "Criteria.Equal". The new node is
	 * labelled with the last xpath segment, so "Criteria.Equal.ORG" gives "ORG". It defaults to "
	 * " and takes the value only for type "constant".
	 */
	private void doIAddToInbound(Nug wrkEl, Nug inbound) {
		
		Nug xpath = wrkEl.getIA(lxpath);
		Nug addM = wrkEl.getIA(BodMaker.laddElement);	
		Nug type = wrkEl.getIA(ltype);
		Nug value = wrkEl.getIA(lvalue);
		if (addM != null && xpath != null && xpath.eS().indexOf("Criteria.Equal") != -1) {
		  	int last = xpath.eS().lastIndexOf('.');
		  	String child = xpath.eS().substring((last+1));

		  	Nug newchild =	new Nug(" ", Lug.really(child));
		   	if (type.eS().equals("constant") && value != null) 
		   		newchild.aS( value.eS() );
		   	addIntoInbound( inbound, newchild);
		}
		
	}
	/**
	 * "Equal" must occur after position 0 in xp. The label is the text after the last dot, so
	 * "Criteria.Equal.AMT" stores a node "AMT" carrying value's eS() string.
	 */
	public  void addIntoInbound( Nug inbound, String xp, Nug value) {
		int nd = xp.indexOf("Equal");
		int li = xp.lastIndexOf(".");
		if (nd > 0) {
			String le = xp.substring( li+1 );
			Nug ll = Lug.really(le);
			Nug nn = new Nug(value.eS(), ll);
			addIntoInbound(inbound, nn);
		
		nn = null;
					 
		}
	}
	/**
	 * Keeps at most one entry per label under Criteria.Equal: a new label is added with insTail,
	 * an existing one is swapped with replL. inbound must already have Criteria and Equal
	 * children, or the chained getL calls throw NullPointerException.
	 */
	public  void addIntoInbound(Nug inbound, Nug neN) {

		if (inbound.getL(lCriteria).getL(lEqual).getL(neN.eLabel()) == null)
			 inbound.getL(lCriteria).getL(lEqual).insTail(neN);
	       else	
			  inbound.getL(lCriteria).getL(lEqual).replL( neN);	
		
	}
    /**
     * The label is the whole xpath string, not its last segment. results is used when non-null;
     * otherwise the head of resultSets is used. An existing label is replaced, so repeated calls
     * leave one entry.
     */
    public  void addValueIntoResults(Nug dbVal, Nug xpath, Nug results, Nug resultSets) {
		
		Nug lv = Lug.Really(xpath.eS());
		if (results != null) {
			if (results.getL(lv) == null) {  							
				results.insTail(new Nug(dbVal.eS(), lv)) ;
			} else 
				results.replL(new Nug(dbVal.eS(), lv)) ;
		} else 
			if (resultSets.getHead().getL(lv) == null) 
				resultSets.getHead().insTail( new Nug(dbVal.eS(), lv)) ;
			else 
				resultSets.getHead().replL( new Nug(dbVal.eS(), lv)) ;
		
	}

  	/**
  	 * Lookup order is inbound, then parent (only if it has a head), then results, then resultSets.
  	 * In each result source a table-qualified search is tried first and a field-only search
  	 * second. resultSets must be non-null whenever the earlier sources find nothing.
  	 */
  	protected  Nug getValueFromSomewhere( Nug parent, String table, 
							String fldS, Nug results, Nug resultSets, 
							Nug inbound) {
	
		Nug val = null;
		if (val == null) {
			val = (inbound.getL(lCriteria) != null)? fetchFromInbound( inbound, fldS) : fetchFromInbound( inbound, fldS);	
		}
		if (val == null && parent != null && parent.getHead() != null) {
			val = fetchFromParent(parent, fldS);
		}
		if  (results != null && val == null) {
			val = getValueFromResults( results, table, fldS);
			if (val == null)
				val = getValueFromResults(results,null,fldS);
		}

		if (val == null) {
			val = getValueFromResults( resultSets, table, fldS);
			if (val == null)
				val = getValueFromResults(resultSets,null,fldS); 
		}
		return val;		
	}
 	/**
 	 * Returns the first child of parent whose label equals element, ignoring case. When none
 	 * matches, getNext() ends the loop with n null, so null is returned. The cursor is released in
 	 * both cases.
 	 */
 	protected  Nug fetchFromParent(Nug parent, String element) {

		NugCur nc = NugCur.getInst( parent );	
		Nug n = null; 
		boolean found = false;
		while (!found && (n = nc.getNext()) != null) {
			if ( n.eSLabel().equalsIgnoreCase(element))
				found = true;
		}
		nc.release(); 
		return n;
	}
  	/**
  	 * With a Criteria child, the first entry under Criteria.Equal whose trimmed label equals s
  	 * (ignoring case) wins, and a null s yields null. Without Criteria, s is treated as a dotted
  	 * path by searchPath.
  	 */
  	protected  Nug fetchFromInbound( Nug inbound, String s) {
		Nug value = null;
		if (inbound.getL( lCriteria ) != null) {
			NugCur nc = NugCur.getInst( inbound.getL( lCriteria ).getL(BodMaker.lEqual) );
			Nug nxt = null;
			while  (s != null &&value == null && (nxt = nc.getNext()) != null ) {
				if ( nxt.eSLabel().trim().equalsIgnoreCase(s.trim()))
					value = nxt;
			}
			nc.release();
		} else {
		 	value = searchPath(inbound, s);
		}
		return value;
	}
	/**
	 * The field to resolve comes from one of three sources. An apiField attribute gives a child
	 * labelled by it. A WorkElement of type apifield gives a child labelled by its xpath. A
	 * database WorkElement gives no child. fld.eS() is called unconditionally, so one of these
	 * branches must set fld.
	 */
	public  Nug getApiFieldValue(Nug parmEl, Nug results, Nug resultSets,
							Nug inbound) {
		
		Nug child = null;
		Nug fld = null;
		Nug xpath = null;
		boolean insertNonExisting = false;
		Nug apiF = parmEl.getIA(lapiField); 
		if (apiF != null) {
			child = new Nug("", Lug.really(apiF.eS()));
			fld = parmEl.getIA( lfield );
		} else if (parmEl.eLabel() == lWorkElement 
				&& parmEl.getIA(ltype) != null 
				&& parmEl.getIA(ltype).eS().equalsIgnoreCase("apifield")
				&& parmEl.getIA(lxpath) != null) {
		 	
		  	fld = parmEl.getIA( lvalue);
		  	child = new Nug("", Lug.really(parmEl.getIA(lxpath).eS()));
		}
		else if (parmEl.eLabel() == lWorkElement) {
		
		  	Nug method = parmEl.getIA(lmethod);
		  	Nug type = parmEl.getIA(ltype);
	  		xpath = parmEl.getIA(lxpath);
		 	Nug value = parmEl.getIA(lvalue);
		 	if (type != null && type.eS().equalsIgnoreCase( DATABASE) && value != null) {
		 		fld = value;
		 		if (method != null && method.eS().equalsIgnoreCase( InsertNonExistingXpathElement)) {
		 			insertNonExisting = true;
		 		}
		 	}
		}
		String table = null;

		String fldS = fld.eS();
		int k = fldS.indexOf(".");
		int j = fldS.indexOf("_");
		// This split sets a table only when "_" comes before ".": "x_ORD.QTY" gives table "ORD",
		// but "ORD.QTY" gives a null table and field "QTY". setWorkElement splits the same string
		// differently.
		if (k != -1) {
			if (j != -1 && j < k)
				table = fldS.substring(j+1,k);
			fldS = fldS.substring(k+1);
		} else if (j != -1) 
			fldS = fldS.substring(j+1);
		
	
		// parent is null here, so the lookup skips the parent step.
		Nug apiN = getValueFromSomewhere(null, table, fldS, results, resultSets, inbound);
		// In the insertNonExisting case, child was never created, so this method returns null.
		// When results is null, the value lands under the LXGlobal child of the resultSets head.
		if (insertNonExisting && apiN != null) {
			if (results != null && xpath != null) 
				results.replL(new Nug(apiN.eS(), Lug.really(xpath.eS())));
			else 
				resultSets.getHead().getL(lLXGlobal).replL(new Nug(apiN.eS(), Lug.really(xpath.eS())));
		}
		else 
			if (apiN != null && child != null) 
				child.aS( apiN.eS() );
			return child;
	}
	/**
	 * Walks concatN's children and uses only those labelled Element. Each adds one piece, chosen
	 * by its type attribute, to buf. The finished string replaces child's content, so child must
	 * be non-null, and a concatenation with no Element children sets it to "".
	 */
	public  Nug makeConcatenated(Nug concatN, Nug child, Nug results, 
							Nug resultSets, Nug inbound) {
		 	
		 	NugCur cc  = NugCur.getInst( concatN );	
		 	Nug nxt = null;
		 	StringBuffer buf = new StringBuffer();
			while((nxt = cc.getNext()) != null) {
		
			if (nxt.eLabel() == lElement) {
			 	Nug fld = nxt.getIA(lfield);
			 	Nug typ = nxt.getIA(ltype);
			 	Nug len = nxt.getIA(llength);
			 	Nug zerop = nxt.getIA(lzeroPad);
			 	Nug blkpad = nxt.getIA(lblankPad);
			 	Nug xpath = nxt.getIA(lxpath);
			 	Nug translate = nxt.getIA(lDataelement);
			 	// A constant is cut to the given length but never padded: "ABCDEF" with a length
			 	// whose eI() is 3 gives "ABC", and "AB" stays "AB".
			 	if (fld != null && typ.eS().equalsIgnoreCase(CONSTANT) ) { 	
			 		if (len.eS().equalsIgnoreCase( NULL ) || len.eS().trim().length() == 0) {
			 				buf.append(fld.eS());
			 		} else {
			 				String s = fld.eS();
			 				if ( s.length() <= len.eI() )
								buf.append(s);
			 				else  
			 					buf.append(s.substring(0, len.eI()));
			 		}
			} else if (typ != null && typ.eS().equalsIgnoreCase("messageid")) {
		
			 		// A messageid piece is inbound's Criteria.Equal.variationID. That path must
			 		// exist, or the chained calls throw NullPointerException.
			 		Nug varid =  inbound.getL(lCriteria).getL(lEqual).getL(lvariationID);
			 		buf.append(varid.eS());
			   } else if (typ != null && typ.eS().equalsIgnoreCase("LXGLOBAL")) {
			 		Nug glbdata = inbound.getL(lCriteria).getL(lEqual).getL(lLXGlobal).getL(Lug.really(fld.eS()));
			 		String s = glbdata.eS();
			 		buf.append(s);
			   
			} else if (typ != null && typ.eS().equalsIgnoreCase("constantblank")) {
			 		int i = len.eI();
			 		for (int j = 0; j < i; j++)
			 			buf.append(" ");
			                    
			} else if (typ != null && typ.eS().equalsIgnoreCase("inbound")) {
			 		String s = null;
			 		if (xpath != null)	
			 			s = xpath.eS();
			 		else if (fld != null)
			 			s = fld.eS();
			 		
			 		int k = s.lastIndexOf(".");
			 		int j = s.indexOf("_");
			 		if (j != -1)
			 			s = s.substring(j+1);
			 		else if (k != -1)
			 			s = s.substring(k+1);
			 		Nug val = fetchFromInbound( inbound, s);
			 		if (val == null)
			 			val = getValueFromSomewhere( null, null, s,  results, resultSets, inbound);
			 		if (val != null) {
			 				s = val.eS(); 
			 				if (zerop != null && zerop.eBoo() && s.length() < len.eI()) {
			 					k = s.length();
			 					for (; k < len.eI(); k++)
			 						buf.append("0");
			 				}
			 				buf.append(s);
			 		}
			}
			else if (fld != null || typ.eS().equalsIgnoreCase(DATABASE)){
			 		int j = fld.eS().indexOf(".");
			 		int k = fld.eS().indexOf("_");
			 		String table = null;
			 		String l = fld.eS();
			 		Nug v = null;
			 		if (j != -1)  {
			 			if (k == -1 || k > j) 
			 				table = fld.eS().substring(0,j);			
			 			else
			 				table = fld.eS().substring(k+1,j);
			 			l = fld.eS().substring(j+1);
			 		} else if (k != -1) {
			 			l = fld.eS().substring(k+1);
			 		}
				  	v = getValueFromSomewhere(null, table, l, results, resultSets, inbound);
				
				      if (translate != null && xpath != null) {
					v = getTranslatedValue(nxt, fld,  results, resultSets, inbound, xpath, "");		
				      }
			 		if (v != null)  {
			 			int valL = v.eS().length();
			 			// Zero padding applies only when a length is set and the value is shorter:
			 			// "7" with length 3 adds "00", giving "007". Blank padding adds spaces
			 			// after the value: "AB" with length 4 gives "AB  ". A value longer than
			 			// the length is cut: "ABCDEF" with length 4 gives "ABCD".
			 			if ( valL < len.eI() && len.eS().trim().length() != 0 && zerop != null && zerop.eBoo()) {
			 				StringBuffer b = new StringBuffer();
			 				k = len.eI() - valL;
			 				for (j = 0; j < k; j++)
			 					b.append("0");
			 				buf.append(b.toString());
			 			}	
			
						 	if ( len.eS().equalsIgnoreCase( NULL ) ||  len.eS().trim().length() == 0 ) 
						 		buf.append(v.eS());
						 	else {
						 		if (v.eS().length() <= len.eI()) {
						 		if (blkpad != null && blkpad.eBoo()) {
						 			k = len.eI() - valL;
						 			String s = v.eS();
						 			for (int i = 0; i < k; i++) 
						 				s = s + ' ';
						 			buf.append(s);
						 		} else
						 			buf.append(v.eS());
						 	    } else {
						 			if (v != null) 
						 				buf.append(v.eS().substring(0,len.eI()));
						 			
								}
						 	}
						 }
				      } 
				}
			}
			child.aS( buf.toString() );
			buf = null;
			cc.release();
		return 	child;
	}  
	 /**
	  * Works like the five-argument makeConcatenated with three differences. Inbound pieces are
	  * looked up first in lxOutMsg by label, when it has a head, then in inbound, with no broader
	  * fallback. Blank padding uses padMe. There is no Dataelement translation.
	  */
	 public  Nug makeConcatenated(Nug concatN, Nug child, Nug results, 
						 Nug resultSets, Nug inbound, Nug lxOutMsg ) {
		 	
		 	NugCur cc  = NugCur.getInst( concatN );	
		 	Nug nxt = null;
		 	StringBuffer buf = new StringBuffer();
			while((nxt = cc.getNext()) != null) {
		
			if (nxt.eLabel() == lElement) {
			 	Nug fld = nxt.getIA(lfield);
			 	Nug typ = nxt.getIA(ltype);
			 	Nug len = nxt.getIA(llength);
			 	Nug zerop = nxt.getIA(lzeroPad);
			 	Nug blkpad = nxt.getIA(lblankPad);
			 	Nug xpath = nxt.getIA(lxpath);
			 	if (fld != null && typ.eS().equalsIgnoreCase(CONSTANT) ) { 	
			 		if (len.eS().equalsIgnoreCase( NULL ) || len.eS().trim().length() == 0) {
			 				buf.append(fld.eS());
			 		} else {
			 				String s = fld.eS();
			 				if ( s.length() <= len.eI() )
								buf.append(s);
			 				else  
			 					buf.append(s.substring(0, len.eI()));
			 			}
			} else if (typ != null && typ.eS().equalsIgnoreCase("messageid")) {
		
			 		Nug varid =  inbound.getL(lCriteria).getL(lEqual).getL(lvariationID);
			 		buf.append(varid.eS());
			   } else if (typ != null && typ.eS().equalsIgnoreCase("LXGLOBAL")) {
			 		Nug glbdata = inbound.getL(lCriteria).getL(lEqual).getL(lLXGlobal).getL(Lug.really(fld.eS()));
			 		String s = glbdata.eS();
			 		buf.append(s);
			   
			} else if (typ != null && typ.eS().equalsIgnoreCase("constantblank")) {
			 		int i = len.eI();
			 		for (int j = 0; j < i; j++)
			 			buf.append(" ");
			                    
			} else if (typ != null && typ.eS().equalsIgnoreCase("inbound")) {
			 		String s = null;
			 		
			 		if (xpath != null)	
			 			s = xpath.eS();
			 		else if (fld != null)
			 			s = fld.eS();
			 			
			 		
			 		int k = s.lastIndexOf(".");
			 		int j = s.indexOf("_");
			 		if (j != -1)
			 			s = s.substring(j+1);
			 		else if (k != -1)
			 			s = s.substring(k+1);
			 		Nug val = null;
			 		// lxOutMsg is searched directly by the exact name label, without the case
			 		// folding that fetchFromInbound applies.
			 		if (lxOutMsg != null && lxOutMsg.getHead() != null)
			 			val = lxOutMsg.getL(Lug.really(s));
			 		if (val == null)
			 			val = fetchFromInbound( inbound, s);
			 		if (val != null) {
			 			s = val.eS(); 	
			 			int l = s.length();
			 			if (zerop != null && zerop.eBoo() && s.length() < len.eI()) {
			 				k = s.length();
			 				for (; k < len.eI(); k++)
			 					buf.append("0");
			 			}
			 			// padMe measures s before any zeros are added. So with both flags set, "7"
			 			// and length 3 gives "00" + "7" + "  ".
			 			if (blkpad != null && blkpad.eBoo()){ 
			 				// pad out 
			 				String blanks =  padMe(s, len);	
			 				buf.append(s + blanks);
			 			}
			 			else
			 			
			 				buf.append(s);
			 		}
			}
			else if (fld != null || typ.eS().equalsIgnoreCase(DATABASE)){
			 		int j = fld.eS().indexOf(".");
			 		int k = fld.eS().indexOf("_");
			 		String table = null;
			 		String l = fld.eS();
			 		Nug v = null;
			 		if (j != -1)  {
			 			if (k == -1 || k > j) 
			 				table = fld.eS().substring(0,j);			
			 			else
			 				table = fld.eS().substring(k+1,j);
			 			l = fld.eS().substring(j+1);
			 		} else if (k != -1) {
			 			l = fld.eS().substring(k+1);
			 		}
				  	v = getValueFromSomewhere( null, table, l, results, resultSets, inbound);
				
			 		if (v != null)  {
			 			int valL = v.eS().length();
			 			if ( valL < len.eI() && len.eS().trim().length() != 0 && zerop != null && zerop.eBoo()) {
			 				StringBuffer b = new StringBuffer();
			 				k = len.eI() - valL;
			 				for (j = 0; j < k; j++)
			 					b.append("0");
			 				buf.append(b.toString());
			 			}	
			
						 	if ( len.eS().equalsIgnoreCase( NULL ) ||  len.eS().trim().length() == 0 ) 
						 		buf.append(v.eS());
						 	else {
						 		if (v.eS().length() <= len.eI()) {
						 		if (blkpad != null && blkpad.eBoo()) {
						 			// pad out
						 			String blanks =  padMe( v.eS(), len );	
						  			buf.append(v.eS() + blanks);
						 		} else
						 			buf.append(v.eS());
						 	    } else {
						 			if (v != null) 
						 				buf.append(v.eS().substring(0,len.eI()));
						 			
								}
						 	}
						 }
				      } 
				}
			}
			child.aS( buf.toString() );
			buf = null;
			cc.release();
		return 	child;
	}
	/**
	 * Extends the six-argument variant with OUTBOUND pieces read by dotted path from root and then
	 * lines. The database branch skips fields typed OUTBOUND, and inbound pieces come only from
	 * fetchFromInbound.
	 */
	public  Nug makeConcatenated(Nug concatN, Nug child, Nug results, 
						 Nug resultSets, Nug inbound, Nug root, Nug lines) {
	 	
	 	NugCur cc  = NugCur.getInst( concatN );	
	 	Nug nxt = null;
	 	StringBuffer buf = new StringBuffer();
		while((nxt = cc.getNext()) != null) {
	
		if (nxt.eLabel() == lElement) {
		 	Nug fld = nxt.getIA(lfield);
		 	Nug typ = nxt.getIA(ltype);
		 	Nug len = nxt.getIA(llength);
		 	Nug zerop = nxt.getIA(lzeroPad);
		 	Nug blkpad = nxt.getIA(lblankPad);
		 	Nug xpath = nxt.getIA(lxpath);
		 	if (fld != null && typ.eS().equalsIgnoreCase(CONSTANT) ) { 	
		 		if (len.eS().equalsIgnoreCase( NULL ) || len.eS().trim().length() == 0) {
		 				buf.append(fld.eS());
		 		} else {
		 				String s = fld.eS();
		 				if ( s.length() <= len.eI() )
							buf.append(s);
		 				else  
		 					buf.append(s.substring(0, len.eI()));
		 			}
		} else if (typ != null && typ.eS().equalsIgnoreCase("messageid")) {
	
		 		Nug varid =  inbound.getL(lCriteria).getL(lEqual).getL(lvariationID);
		 		buf.append(varid.eS());
		   } else if (typ != null && typ.eS().equalsIgnoreCase("LXGLOBAL")) {
		 		Nug glbdata = inbound.getL(lCriteria).getL(lEqual).getL(lLXGlobal).getL(Lug.really(fld.eS()));
		 		String s = glbdata.eS();
		 		buf.append(s);
		   
		} else if (typ != null && typ.eS().equalsIgnoreCase("constantblank")) {
		 		int i = len.eI();
		 		for (int j = 0; j < i; j++)
		 			buf.append(" ");
		                    
		} else if (typ != null && typ.eS().equalsIgnoreCase("inbound")) {
		 		String s = null;
		 		if (xpath != null)	
		 			s = xpath.eS();
		 		else if (fld != null)
		 			s = fld.eS();
		 		
		 		int k = s.lastIndexOf(".");
		 		int j = s.indexOf("_");
		 		if (j != -1)
		 			s = s.substring(j+1);
		 		else if (k != -1)
		 			s = s.substring(k+1);
		 		Nug val = null;
		 		val = fetchFromInbound( inbound, s);
		 		if (val != null) {
		 			s = val.eS(); 	
		 			int l = s.length();
		 			if (zerop != null && zerop.eBoo() && s.length() < len.eI()) {
		 				k = s.length();
		 				for (; k < len.eI(); k++)
		 					buf.append("0");
		 			}
		 			if (blkpad != null && blkpad.eBoo()){ 
		 				// pad out 
		 				String blanks =  padMe(s, len);	
		 				buf.append(s + blanks);
		 			}
		 			else
		 				buf.append(s);
		 		}
				
		}
		else if ((fld != null && !typ.eS().equalsIgnoreCase(OUTBOUND)) || typ.eS().equalsIgnoreCase(DATABASE)){
		 		int j = fld.eS().indexOf(".");
		 		int k = fld.eS().indexOf("_");
		 		String table = null;
		 		String l = fld.eS();
		 		Nug v = null;
		 		if (j != -1)  {
		 			if (k == -1 || k > j) 
		 				table = fld.eS().substring(0,j);			
		 			else
		 				table = fld.eS().substring(k+1,j);
		 			l = fld.eS().substring(j+1);
		 		} else if (k != -1) {
		 			l = fld.eS().substring(k+1);
		 		}
			  	v = getValueFromSomewhere( null, table, l, results, resultSets, inbound);
			
		 		if (v != null)  {
		 			int valL = v.eS().length();
		 			if ( valL < len.eI() && len.eS().trim().length() != 0 && zerop != null && zerop.eBoo()) {
		 				StringBuffer b = new StringBuffer();
		 				k = len.eI() - valL;
		 				for (j = 0; j < k; j++)
		 					b.append("0");
		 				buf.append(b.toString());
		 			}	
		
					 	if ( len.eS().equalsIgnoreCase( NULL ) ||  len.eS().trim().length() == 0 ) 
					 		buf.append(v.eS());
					 	else {
					 		if (v.eS().length() <= len.eI()) {
					 		if (blkpad != null && blkpad.eBoo()) {
					 			// pad out
					 			String blanks =  padMe( v.eS(), len );	
					  			buf.append(v.eS() + blanks);
					 		} else
					 			buf.append(v.eS());
					 	    } else {
					 			if (v != null) 
					 				buf.append(v.eS().substring(0,len.eI()));
					 			
							}
					 	}
					 }
			      } else  if ((fld != null && typ.eS().equalsIgnoreCase(OUTBOUND))) {
			 		// The root tree is tried first, and lines is searched only if the whole path
			 		// is missing from root. Nothing is appended when neither tree resolves it.
			 		String s =  fromPath(fld, root);
			 		
			 		if (s == null && lines != null)
			 			s =  fromPath(fld, lines);
			 		
			 		if (s != null)  {
					
					 		if (zerop != null && zerop.eBoo() && s.length() < len.eI()) {
					 				for (int k = s.length(); k < len.eI(); k++)
					 					buf.append("0");
					 		}
					 		if (blkpad != null && blkpad.eBoo()){ 
					 			// pad out 
					 			String blanks =  padMe(s, len);	
					 			buf.append(s + blanks);
					 		}
					 		else
					 			buf.append(s);
					 			
						 }
				      } 
		
				}
			}
			child.aS( buf.toString() );
			buf = null;
			cc.release();
			 
		return 	child;
	}
 	/**
 	 * Follows each dot-separated token of fld's eS() string from parent through getL.
 	 * "Header.Total" needs parent → Header → Total. Any missing token clears found, so a partly
 	 * matching path returns null.
 	 */
 	protected String fromPath(Nug fld, Nug parent) {
		String s = null;
		Nug xpath = fld;
		Nug pp = parent;
		StringTokenizer st = new StringTokenizer( xpath.eS(),".");
		String tok = null;
		boolean found = true;
		while (st.hasMoreTokens()) {
			tok = st.nextToken();
			Nug ltok = Lug.really(tok);
			if (pp.getL(ltok) != null) {
				pp = pp.getL(ltok);
			} else
				found = false;
		}
		if (found)
			s = pp.eS();
		return s;
	}
	/**
	 * Returns only the padding, not the value: "AB" with a length whose eI() is 5 gives three
	 * spaces. A value at or over the length gives "".
	 */
	public  String padMe(String value, Nug allowdLen) {
			int len = allowdLen.eI();
			int vLen = value.length();
			StringBuffer blank = new StringBuffer();
			if (vLen < len) {
				int num = len - vLen;
				for (int i = 0; i < num; i++)
					blank.append(" ");
			}
		return blank.toString();
	} 
	/**
	 * Builds an attribute node named by attrib's name attribute and appends one piece for each
	 * Element under its Concatenation. It stores the node on child with setIA only inside the
	 * value-found block. constant and url pieces change atN directly, and messageid appends to
	 * child's own string instead of atN.
	 */
	public  Nug makeConcatenatedAttribute(Nug attrib, Nug child, Nug results, 
							Nug resultSets, Nug inbound) {
		
		
	 	NugCur cc  = NugCur.getInst( attrib.getL(lConcatenation) );	
	 	Nug nxt = null;
	 	Nug atname = attrib.getIA(lname);
	 	Nug atN = new Nug("", Lug.really(atname));
	 	StringBuffer buf = new StringBuffer();
		while((nxt = cc.getNext()) != null) {
	
			if (nxt.eLabel() == lElement) {
			 
			 	Nug fld = nxt.getIA(lfield);
			 	Nug type = nxt.getIA(ltype); 	
			 	Nug len = nxt.getIA(llength); 	
			 	Nug pad = nxt.getIA(lzeroPad); 	
			 	Nug blkPad = nxt.getIA(lblankPad);
			 	boolean isMessageId =  type != null && type.eS().equalsIgnoreCase("messageid");
			 	Nug fn = null; 
			 	char fc = ' ';
			 	// Elements without a field attribute are skipped, except messageid, which needs no
			 	// field.
			 	if (fld == null && !isMessageId) 
			 		continue;
			
			 	String fs = "";
			 	String table = null;
				if (! isMessageId) {
			 		fs = fld.eS();
		 		}
			 	if (fs != null && fs.length() > 0)
			 		fc = fs.charAt(0);
			 	 if (isMessageId) {
					Nug varid =  inbound.getL(lCriteria).getL(lEqual).getL(lvariationID);
					child.aS(child.eS() + varid.eS());
				} else	if (type != null && type.eS().equalsIgnoreCase("LXGLOBAL")) {
					Nug glbdata = inbound.getL(lCriteria).getL(lEqual).getL(lLXGlobal).getL(Lug.really(fld.eS()));
					String s = glbdata.eS();
					if (s != null)
						fn = new Nug(s,  Lug.really(fld.eS()));
	          	} else if (fs.indexOf(":db_") > -1 || fs.indexOf('.')  > -1) {
					int y = fs.indexOf("_");
					int k = fs.indexOf('.');
			
					int lst = fs.lastIndexOf(".");
					if (y != -1 && k != lst) 
						fs = fs.substring(y+1);
					else if ( k != -1 && y != -1 && k == lst) {
						table = fs.substring( y+1, k);
						fs = fs.substring( k+1 );
					} else if (k != -1) {
						table = fs.substring( 0, k);
						fs = fs.substring( k+1 );
					} else if (y != -1) {
						fs = fs.substring(y+1);
						table = null;
					}
					// inbound is read directly only when it has no Criteria child. Otherwise
					// getValueFromSomewhere handles inbound along with the other sources.
					if (inbound.getL(lCriteria) == null)
						fn = fetchFromInbound(inbound, fs);
					if (fn == null)
						fn = getValueFromSomewhere(null, table, fs, results, resultSets, inbound);
				 } else if (fs.indexOf(":var_") != -1) {
					 	fs = fs.substring(fs.indexOf("_")+1);
					 	fn = getValueFromSomewhere(null, table, fs, results, resultSets, inbound);
				} else if (type != null && type.eS().equalsIgnoreCase("constant")) {
						
					 	// A leading "/" is dropped when child's string is empty or blank. A "url"
					 	// constant replaces atN's content with "url" plus child's string instead
					 	// of appending.
					 	if (fc == '/' && (child.eS() == null || child.eS().trim().length() == 0))
					 		fs = fs.substring(1);
					 	if (fs != null && fs.equalsIgnoreCase("url"))
						  atN.aS(fs+child.eS());
					 	else
						  atN.aS(atN.eS()+fs);  
				} else if (type != null && type.eS().equalsIgnoreCase("constantblank")) {
				   
				 	// constantblank yields a single space, which blank padding below can widen to
				 	// the length.
				 	fn = new Nug(" ", lfield);
				} 
				else {	 // the old way?
				 	// The fallback reads fs as a label under inbound's Criteria.Equal, which must
				 	// exist. It then searches resultSets before results, the reverse of
				 	// getValueFromSomewhere.
				 	Nug lV = Lug.Really(fs);
				  
				 	fn = inbound.getL(lCriteria).getL(lEqual).getL(lV);
				  
				 	if (fn == null)
				  		fn = getValueFromResults(resultSets, table, fs);
				  
				  
				 	if  (fn == null && results != null)
				  		fn = getValueFromResults(results, table, fs);
				 }		 	
			  	// When the found node has children, its head's eS() string is used instead of its
			  	// own.
			  	if (fn != null) { // found a value
			  		if (fn.getHead() != null) 
			  			fn = fn.getHead();
			  		String s = fn.eS();	
			  		int l = s.length();
			  		int i2 = 0;
			  		if (len != null)
			  			i2 = len.eI();
			  		// Zero padding: value "42" with length 5 appends "00042". buf is cleared for
			  		// each element.
			  		buf.setLength(0);
			  		if (pad != null) {	// pad the value?
			  			if (l < i2) {
			  				for (int i = 0; i < i2-l; i++) 
			  					buf.append( "0" );
			  				buf.append( s );
			  			} else buf.append( s );
			  			
			  			atN.aS(atN.eS() + buf.toString());
			  			child.setIA(atN);	
			  		} else if (blkPad != null) {
			 			// Copies s and then adds spaces up to the length: "AB" with length 5 gives
			 			// "AB   ". A longer value is kept whole here. Only the unpadded branch
			 			// below truncates, so "ABCDEF" with length 3 gives "ABC".
			 			int t  = 0;
			   			for (t = 0; t < l; t++)
			  				buf.append( s.charAt(t) );
			  			for (; t < i2; t++)
			  				buf.append( " " );
			  			atN.aS(atN.eS() + buf.toString());
			  			child.setIA(atN);
			  		} else if (i2 != 0 && s.length() > i2 ) {
			  			atN.aS(atN.eS() + s.substring(0,i2));
			  			child.setIA(atN);
			  	 	} else {	// nothing special set value
			  	 		atN.aS(atN.eS()+s);
			  			child.setIA(atN);
			  	 	}
			  	 	
			    }	// value found	
			  	
		  }	// element processing
	}	// elements
	buf = null;
	cc.release();
	return 	child;
	}
 	/**
 	 * Resolves the field, where "ORD.STATUS" means table "ORD" and field "STATUS" with no "_"
 	 * handling. It then gives child the name attribute of the first enumN entry whose value
 	 * attribute matches, trimmed and ignoring case. With no value or no match, child is returned
 	 * unchanged.
 	 */
 	public  Nug makeEnumeration(Nug field, Nug enumN, Nug child, Nug results, 
	 				Nug resultSets, Nug inbound) {
	 	 	NugCur cc  = NugCur.getInst( enumN );	
	 	Nug nxt = null;
	 	String table = null;
	 	String fldS = field.eS();
	 	int k = fldS.indexOf(".");
	 	if (k != -1) {
	 		table = fldS.substring(0,k);
	 		fldS = fldS.substring(k+1);
	 	}
	 	Nug value = getValueFromSomewhere(null, table, fldS, results, resultSets, inbound);
	 	boolean done = false;
	 	while (value != null && !done && (nxt = cc.getNext()) != null ) {
	 		 Nug name = nxt.getIA(lname);
	 		 Nug val = nxt.getIA(lvalue);
	 		 if (value.eS().trim().equalsIgnoreCase(val.eS().trim())) {
	 		 	child.aS(name.eS());
	 		 	done = true;
	 		 }
	 	 }
	 	cc.release();
		return child;
	}
	/**
	 * addSimpleChild fills child first, then its string is passed through
	 * FactCrossReference.getBodValueFromLxValue with the xpath string and bodname. The result
	 * always overwrites child, even when no value was found and child kept its earlier string.
	 */
	public  Nug getTranslatedValue(Nug child,  Nug field, Nug results, 
					Nug resultSets, Nug inbound,  Nug xpath, String bodname) {
		
		child = addSimpleChild(child, field,  results, resultSets, inbound);		
	 	String trV = FactCrossReference.getBodValueFromLxValue(child.eS(), xpath.eS(), bodname);
	 	child.aS(trV);
	 	return child;
	}
	/**
	 * When "_" comes before ".", the table is the text between them, so "x_ORD.QTY" gives ORD/QTY.
	 * Otherwise the table is the text before the dot: "ORD.QTY" gives ORD/QTY. child is left
	 * unchanged when nothing is found.
	 */
	public  Nug addSimpleChild( Nug child, Nug field, Nug results, 
							Nug resultSets, Nug inbound) {
		
		String table = null;
		String fldS = field.eS();
		int k = fldS.indexOf(".");
		int j = fldS.indexOf("_");
	
		if (k != -1) {
			if (j != -1 && k > j)
				table = fldS.substring(j+1, k);
			else
				table = fldS.substring(0,k);
			fldS = fldS.substring(k+1);
		} else if (j != -1) 
				fldS = fldS.substring(j+1);
		
		Nug val = getValueFromSomewhere( null, table, fldS, results, resultSets, inbound);
		if (val != null) 
			child.aS(val.eS());
		return child;
	}

	/**
	 * Uses only the first child of the Substring element, reading its field attribute or else its
	 * value attribute. A field such as "ORD.QTY" is split only at the first dot.
	 */
	public  Nug getSubstringValue(Nug child, Nug subStEl,  Nug results, 
						Nug resultSets, Nug inbound) {

		Nug sub = subStEl.getL(lSubstring).getHead();
		Nug adEl = subStEl.getIA(laddElement);	
		Nug xpath = subStEl.getIA(lxpath);
		Nug fld = sub.getIA(lfield);
		if (fld == null) {
			if (sub.getIA(lvalue) != null)
				fld = sub.getIA(lvalue);
		}
		
		Nug startP = sub.getIA(lstartPosition);
		Nug numC = sub.getIA(lnumerOfCharacters);
		String fldS = fld.eS();

		int k = fldS.indexOf(".");
		String table = null;
		if (k != -1) {
			table = fldS.substring(0, k);
			fldS = fldS.substring(k+1);
		}
		Nug value = getValueFromSomewhere( null, table, fldS, results, resultSets, inbound);
		if (value != null) {
			String s = value.eS();
			int sp = startP.eI();
			int sl = s.length();
			int nc = numC.eI();
			// A non-zero count smaller than the start is turned into an end position: start 5 and
			// count 3 become 8 before SoaWidget.getSubstringValue is called.
			if ( nc < sp && nc != 0) {
				nc = sp + nc;
			}
			// When the string is shorter than the start position, child receives the whole string
			// unchanged.
			if (sl >= sp)		//skip substring if out of range!
				s = SoaWidget.getSubstringValue(sp, nc, s);
	 		child.aS(s); 
	 	}
	 	
	  	// With addElement and xpath set, child's string is recorded under the full xpath label,
	  	// replacing any entry with that label. This happens even when no value was found.
	  	if (adEl != null && xpath != null) {
			Nug xpN = Lug.really(xpath.eS());
			Nug nn = new Nug(child.eS(), xpN);
			if (results != null) {
				if (results.getL(xpN)		 != null)		
					results.replL(nn);
				else 
					results.insTail( nn );
			} else 
				if (resultSets.getHead().getL(xpN) != null)
					resultSets.getHead().replL(nn);
				else 
					resultSets.getHead().insTail( nn );
		}			
	 	 	
		return child;
	}	
	/**
	 * An Envelope-labelled source is searched through the children of its head. The field is tried
	 * with its given spelling and in upper case.
	 */
	public  Nug getValueFromResults(Nug result, String table, String field) {
		Nug val = null;
		NugCur nc = null;
		if (result.eLabel() == lEnvelope) 
			nc = NugCur.getInst(result.getHead());
		else
			nc = NugCur.getInst(result);
		Nug n = Lug.Really(field);
		
		boolean isAccountingEntity = false;
		if (field.equalsIgnoreCase("ACCOUNTINGENTITY"))
			isAccountingEntity = true;
		String upcField = field.toUpperCase();
		Nug nUC = Lug.really(upcField);
		Nug nxt = null;
		boolean found = false;
		if (table != null) {
	
			// With a table, the first child whose label equals the table exactly ends the search,
			// even when it lacks the field and val stays null. A child labelled like the field
			// itself is returned whole.
			while (!found && (nxt = nc.getNext()) != null) {
				if (nxt.eSLabel().equals(table)) {
					val = nxt.getL(n);
					if (val == null)
						val = nxt.getL(nUC);
					found = true;
				} else if (nxt.eSLabel().equalsIgnoreCase(field)){
					val = nxt;
					found = true;
				}								
			}
		} else
			while (!found && (nxt = nc.getNext()) != null) {
				// Without a table, the first child holding the field wins. For ACCOUNTINGENTITY,
				// blank values do not stop the search. If no later child has a non-blank value,
				// the last blank node found is returned instead of null.
				if (nxt.getL(n) != null) {
					val = nxt.getL(n);
					if (val.eS().trim().length() == 0 && isAccountingEntity)
						found = false;
					else
						found = true;
				} else if (nxt.getL(nUC) != null) {
					val = nxt.getL(nUC);
					if (val.eS().trim().length() == 0 && isAccountingEntity)
						found = false;
					else
						found = true;
				}
				else if (nxt.eSLabel().equalsIgnoreCase(field)){
					val = nxt;
					if (isAccountingEntity && nxt.eS().trim().length() == 0) 
						found = false;
					else
						found = true;
				}
			}
		
		nc.release();
		return val;
	}	
	/**
	 * The single-segment shortcut runs only when the path has exactly one dot, no "@", and
	 * parent's label equals the segment after the dot. It then reads that segment directly from
	 * parent.
	 */
	protected  Nug searchPath(Nug parent, String s) {
		if (s.startsWith(":"))
			s = s.substring(1);
		int li = s.lastIndexOf(".");
		int fi = s.indexOf(".");
		int j = s.lastIndexOf("@");
		
		
		String el = null;
		if (li != -1) 
			el = s.substring(li+1);
		
		Nug x = null;
		
		boolean found = false;
		if (li == fi && j == -1 && parent.eSLabel().equals(el)) {
			Nug lel = Lug.Really(el);
			if (parent.getL(lel) != null)
				return parent.getL(lel);
			else
				return null;
		} 
		StringTokenizer st = new StringTokenizer( s, "." );
		String tok = null;
		String attV = null;
		String value = null;
		Nug p = parent; 
		Nug previous = null; 
		while (st.hasMoreTokens()) {
			tok = st.nextToken();
			// A token such as "Line@seq==2" is split into element "Line", attribute "seq" and
			// value "2". The match is delegated to fetchSequencedValue over the previous node's
			// children.
			int atti = tok.indexOf("@");
			int vali = tok.indexOf("==");
			if (atti != -1 && vali != -1) {
				attV = tok.substring(atti+1, vali);
				value = tok.substring(vali+2);
				tok = tok.substring(0, atti);
			}
			Nug lv = Lug.really(tok);
			if (p.getL(lv) != null) {
				p = p.getL(lv);
				if (atti != -1) {
					x = fetchSequencedValue( previous,  p,  attV, value);
					if (x != null)
						found = true;
				} else if (p != null) {	
					x = p;
					found = true;
				}
				previous = p;
			} else 
				found = false;
		}
		// found follows the last token: a missing token clears it, but a later token that resolves
		// sets it again. So the result is non-null exactly when the final token resolves.
		if (!found)
			x = null;
		
		return x;	
	}		
	/**
	 * Looks among previous's children for one with current's label whose attV attribute equals
	 * value exactly. It returns a clone of that attribute, with its string rewritten as
	 * (String)"2"==(String)"2" for value "2". With no match it builds a value-labelled node
	 * holding (String)"  "==(String)"2", so the result is never null.
	 */
	protected  Nug fetchSequencedValue(Nug previous, 
							 Nug current, String attV, String value ) {
		
		NugCur nc = NugCur.getInst( previous );
		
		Nug nxt = null;
		boolean found = false;
		Nug x = null;
		String val = "(String)";
		while (!found &&  (nxt = nc.getNext()) != null) {
			Nug atE = nxt.getIA(Lug.really(attV));
			if (current.eLabel() == nxt.eLabel() && atE != null && atE.eS().equals(value))	{
				found = true;
				x = (Nug) atE.clone();
				x.aS(val + "\"" + atE.eS() + "\"" + "==" + val + "\"" +value + "\"");
			}
		}
		if (x == null) {
			x = new Nug("", lvalue);
			x.aS(val + "\"" + "  " + "\"" + "==" + val + "\"" +value + "\"");
		}
		nc.release();
		return x;
	}
}
