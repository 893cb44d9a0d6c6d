package com.branerix.xmg.runtime;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

/**
 * Backbone of the BOD building process.
 * 
 */
public class BodBuilder implements Runnable {

	// Rule element labels
	public static final Nug lfield = Lug.Really("field");

	public static final Nug lBpcsDoc = Lug.Really("BpcsDoc");

	public static final Nug lvalue = Lug.Really("value");

	public static final Nug lEnumerations = Lug.Really("Enumerations");

	public static final Nug lConcatenation = Lug.Really("Concatenation");

	public static final Nug lNormalAttribute = Lug.Really("NormalAttribute");

	public static final Nug lTimestamp = Lug.Really("Timestamp");

	public static final Nug lDateTime = Lug.Really("DateTime");

	public static final Nug lAmount = Lug.Really("Amount");

	public static final Nug lExpressions = Lug.Really("Expressions");

	public static final Nug lsimpleexpression = Lug.Really("SimpleExpression");

	public static final Nug lwidget = Lug.Really("widget");

	public static final Nug ltranslation = Lug.Really("translation");

	public static final Nug lExecuteInstruction = Lug
			.Really("ExecuteInstruction");

	public static final Nug lcalculateAttribute = Lug
			.Really("calculateAttribute");

	public static final Nug lqualifier = Lug.Really("qualifier");

	public static final Nug lCondition = Lug.Really("Condition");

	public static final Nug lWorkElement = Lug.Really("WorkElement");

	/**
	 * These are two labels that differ only in case. hasSpecial checks this one as an element and
	 * the next one as an attribute.
	 */
	public static final Nug lInboundPath = Lug.Really("InboundPath");

	public static final Nug linboundPath = Lug.Really("inboundPath");

	public static final Nug lRepeatingElement = Lug.Really("repeatingElement");

	public static final Nug lRepeatingChildren = Lug
			.Really("RepeatingChildren");

	public static final Nug lverb = Lug.Really("verb");

	public static final Nug lsearchElement = Lug.Really("searchElement");

	public static final Nug ltranslationRequired = Lug
			.Really("translationRequired");

	public static final Nug lVariationId = Lug.Really("VariationId");

	public static final Nug lSqlDefinition = Lug.really("SqlDefinition");

	Nug inbound = null;

	Nug expRule = null;

	Nug security = null;

	LXBODTranslation lxbodT = null;

	String noun;

	/**
	 * Does this current element have specialised processing?
	 * 
	 * @param currentElement
	 * @return
	 */
	public boolean hasSpecial(Nug currentElement) {

		// Enumerations
		if (currentElement.getL(lEnumerations) != null)
			return true;

		// Is it a verb?
		if (currentElement.getIA(lverb) != null) {
			return true;
		}

		// inbound path
		if (currentElement.getL(lInboundPath) != null
				|| currentElement.getIA(linboundPath) != null) {
			return true;
		}

		// Sql Definition Clause ?
		if (currentElement.getL(lSqlDefinition) != null)
			return true;
		// Concatenation
		if (currentElement.getL(lConcatenation) != null)
			return true;
		// Widget
		if (currentElement.getIA(lwidget) != null)
			return true;

		if (currentElement.getIA(lRepeatingElement) != null) {
			return true;
		}

		// RepeatingChildren counts only when no repeatingElement attribute is present.
		if (currentElement.getIA(lRepeatingElement) == null
				&& currentElement.getL(lRepeatingChildren) != null) {
			return true;
		}

		// Normal Attribute
		if (currentElement.getL(lNormalAttribute) != null)
			return true;
		
		// Timestamp
		if (currentElement.getL(lTimestamp) != null)
			return true;

		// Datetime
		if (currentElement.getL(lDateTime) != null)
			return true;

		// Amount
		if (currentElement.getL(lAmount) != null)
			return true;

		// Expressions, no data element
		if (currentElement.getL(lExpressions) != null)
			return true;

		// Translation, no data element
		if (currentElement.getIA(ltranslation) != null
				&& !currentElement.getIA(ltranslation).eS().equalsIgnoreCase(
						"none")
				&& !currentElement.getIA(ltranslation).eS().equalsIgnoreCase(
						"false"))
			return true;

		// Simple Expression, no data element
		if (currentElement.getL(lsimpleexpression) != null) {
			return true;
		}

		// Conditions
		if (currentElement.getL(lCondition) != null) {
			return true;
		}

		// Work Element
		if (currentElement.getL(lWorkElement) != null) {
			return true;
		}

		// Execute Instruction
		if (currentElement.getL(lExecuteInstruction) != null) {
			return true;
		}

		return false;

	}
	
	/**
	 * This method searches the document for the element with the label of
	 * node, optionally with a matching attribute, and returns the element
	 * or the attribute found
	 * 
	 * @param node
	 * @param att
	 * @param inb
	 * @return
	 */
	public Nug findInInbound(Nug node, 
			Nug att,
			Nug inb) {
		
		NugCur nc = NugCur.getInst(inb);
		
		Nug x = null;
		
		Nug ret = null;
		
		String sv = null;
		
		Nug search = null;
		
		if ( att != null ){
			search = att.getIA(lsearchElement);
		}
		
		
		while( (x = nc.getNext()) != null ){
			// Elements with another label are searched through their head. Only the first nested
			// hit is kept, but the loop still goes on, so a later direct match at this level
			// replaces it.
			if ( ! x.eLabel().eS().equals(node.eLabel().eS())){
				inb = x.getHead();
				if ( inb != null && ret == null){
					ret = findInInbound(node, att, inb);
				}
				continue;
			}
			
			// With no attribute to match, the first element with the wanted label is returned.
			if ( att == null ){
				ret = x;
				break;
			}
				
			
			String lab = att.eSLabel();
			Nug natt = x.getIA(Lug.Really(lab));

			if ( natt != null ){
				sv = natt.eS();
			}
			
			String s = att.eS();
			
			
			// When att carries a searchElement attribute, the element is returned if its
			// same-named attribute equals att's text, ignoring case. Without searchElement the
			// attribute itself is returned, whatever its value.
			if ( search != null  &&  
				 natt != null &&
				 natt.eLabel().eS().equals(att.eLabel().eS()) &&
				 sv.equalsIgnoreCase(s)){
				
				ret = x;
				break;
				
			} else {
				if ( search == null && natt != null && 
						natt.eLabel().eS().equals(att.eLabel().eS())){
					ret = natt;
					break;
				}
			}

		}
		
		// The cursor is released on every path, including after a break.
		nc.release();
		
		return ret;
		
	}
	
	/**
	 * This method searches the document for the element with the label of
	 * node, optionally with a matching attribute, and returns the element
	 * or the attribute found
	 * 
	 * @param node
	 * @param att
	 * @param inb
	 * @return
	 */
	public Nug findInMemory(Nug node, 
			Nug att,
			Nug inb) {
		
		NugCur nc = NugCur.getInst(inb);
		
		Nug x = null;
		
		Nug ret = null;
		
		String sv = null;
		
		Nug search = null;
		
		if ( att != null ){
			search = att.getIA(lsearchElement);
		}
		
		
		while( (x = nc.getNext()) != null ){
			// Nested levels are searched with findInInbound, so the two methods differ only at
			// this top level.
			if ( ! x.eLabel().eS().equals(node.eLabel().eS())){
				inb = x.getHead();
				if ( inb != null && ret == null){
					ret = findInInbound(node, att, inb);
				}
				continue;
			}
			
			if ( att == null ){
				ret = x;
				break;
			}
				
			
			String lab = att.eSLabel();
			Nug natt = x.getIA(Lug.Really(lab));

			if ( natt != null ){
				sv = natt.eS();
			}
			
			String s = att.eS();
			
			
			if ( search != null  &&  
				 natt != null &&
				 natt.eLabel().eS().equals(att.eLabel().eS()) &&
				 sv.equalsIgnoreCase(s)){
				
				ret = x;
				break;
				
			} else {
				if ( search == null && natt != null && 
						natt.eLabel().eS().equals(att.eLabel().eS())){
					ret = natt;
					break;
				}
			}

		}
		
		nc.release();
		
		return ret;
		
	}

	/**
	 * This method searches for the element with matching attribute, or for 
	 * the 'prefixed' label element, and returns the occurrence given by the
	 * child sequence
	 * 
	 * @param node
	 * @param attList
	 * @param inbound
	 * @return
	 */
	public Nug findNugInInbound(Nug node, 
			Nug attList,
			Nug inbound) {
		
		NugCur nc = NugCur.getInst(inbound);
		Nug x = null;
		int cnt = 1;
		boolean found = false;

		boolean cont = true;
		
		// Matches count from 1. The element returned is the getChldSequence-th match, and the
		// result is null when there are fewer matches. A label such as "ns:Item" matches node
		// "Item" on the part after the first colon.
		while ( !found && (x = nc.getNext()) != null ) {

			int k = x.eSLabel().indexOf(':');
			Nug att = getAttribute(x,
					attList);
			if ( att != null ){
				// getAttribute only returns an entry whose label x carries, so this lookup finds
				// an attribute.
				cont = att.eS().equalsIgnoreCase(x.getIA(att.eLabel()).eS());
			}
		
			if ( k > -1 && x.eSLabel().substring(k+1)
					.equalsIgnoreCase(node.eSLabel()) && cont) {

				if ( cnt != this.getChldSequence()){
					found = false;
					cnt++;
				} else {
					found = true;
				}

			}  else if (node.eSLabel()
					.equalsIgnoreCase(x.eSLabel()) && cont ){

				if (cnt != this.getChldSequence()) {
					found = false;
					cnt++;
				} else {
					found = true;
				}
			}
		} 
		
		nc.release();

		return x;

	}
	
	/**
	 * Returns the first entry of attList whose label is an attribute of n, or null when none is.
	 */
	public Nug getAttribute(Nug n,
			Nug attList){
		
		NugCur nc = NugCur.getInst(attList);

		Nug x = null;

		boolean found = false;
		
		while ( !found && (x = nc.getNext()) != null  ){
			
			if ( n.getIA(x.eLabel()) != null ){
				found = true;
			}
		}
		
		nc.release();
		
		return x;
	}

	/**
	 * Searches depth first for the child of parent whose label, or the part after a prefix, equals
	 * n's label, ignoring case. When a same-labelled element carries a listed attribute with
	 * another value, the search continues below it.
	 */
	public Nug getChld(Nug parent, Nug n,
			Nug attList) {

		NugCur nc = NugCur.getInst(parent);

		Nug x = null;

		boolean done = false;

		boolean cont = true;
		
		boolean isprefix = false;

		while ( !done && (x = nc.getNext()) != null ) {

			Nug att = getAttribute(x, attList);

			int k = x.eSLabel().indexOf(':');
			if ( k > -1 ){
				isprefix = x.eSLabel().substring(k+1).equalsIgnoreCase(n.eSLabel());
			}

			if ( att != null ){
				cont 
				= (att.eS().equalsIgnoreCase(x.getIA(att.eLabel()).eS()));

				if ( x.eLabel() == n.eLabel() && !cont ){
					NugCur nnc = NugCur.getInst(x);

					parent = nnc.getNext();
					
					if ( parent != null ){
						x = getChld(parent, n, attList);
					} else {
						done = true;
						x = null;
					}
					nnc.release();
				}
			}
			
			if ( x != null && 
							(( k == -1 && ! x.eSLabel().equalsIgnoreCase(n.eSLabel()) ) || 
							(k > -1 && !isprefix))) {

					NugCur nnc = NugCur.getInst(x);
					// Get the first parent

					if ( (parent = nnc.getNext()) != null ){
						x = getChld(parent, n, attList);
					}

					nnc.release();

			} else {
				if ( x != null && 
								(( k == -1 && x.eSLabel().equalsIgnoreCase(n.eSLabel()) ) || 
								(k > -1 && isprefix)) && cont){
					done = true;
				}
			}
			
			
		}

		nc.release();

		return x;
	}

	public void setNodeWithPrefix(Nug node) {

		Nug prefix = getPrefix(node);

		if (prefix != null) {
			// For example, prefix "ns" and label "Item" give "ns:Item". When getPrefix returns
			// null the label is left unchanged.
			String name = prefix.eS() + ":" + node.eSLabel();

			node.aLabel(Lug.Really(name));
		}

	}

	public Nug insertParent(Nug node) {
		// inbound must be set before this call, because the node is appended at its tail.
		setNodeWithPrefix(node);
		inbound.insTail(node);

		return node;
	}

	public void addAttributesToList(Nug n, String elName,
			Nug attList, Nug nval, boolean moretokens,
			Nug currentElement, Nug value,
			ExpressionEvaluator ee,
			Nug resultSet) {

		// elName holds attribute tokens after '@'. For Item@type="X", atname is "type" and the
		// value between the quotes is "X".
		int j = elName.indexOf('@');

		Nug nn = null;

		String temp = elName;
		// Check whether more attributes
		String atname = "";
		String svalue = "";
		String calVal = "";

		boolean calcAttrbute = false;
		
		// Problem, qualifier Field with a filter an inbound
		boolean qualifier = currentElement.getIA(lqualifier) != null
				? true : false;

		
		Nug inboundPath = currentElement.getIA(linboundPath);
		

		// A calculated attribute also needs Expressions or SimpleExpression. Only SimpleExpression
		// produces calVal; with Expressions alone calVal stays empty.
		if (currentElement.getIA(lcalculateAttribute) != null
				&& (currentElement.getL(lExpressions) != null || currentElement
						.getL(lsimpleexpression) != null)) {
			calcAttrbute = true;
			Nug varList = currentElement
					.getL(lsimpleexpression);
			if (varList != null) {
				calVal = SoaWidget.simpleExpression(value,
						varList, resultSet, inbound, expRule);
				
			} 
		}

		while (j != -1) {
			// Check if it is key value pair,
			// No, then it is a placeholder, insert next token value
			int k = temp.indexOf('=');
			int t = temp.indexOf('\"');

			if (k > -1 && t > -1) {
				atname = temp.substring(j + 1, k);
				// A calculated value takes the place of the quoted text for every attribute.
				if ( calcAttrbute ){
					svalue = calVal;
				} else {
					svalue = temp.substring(t + 1);
					t = svalue.indexOf("\"");
					if (t > -1) {
						svalue = svalue.substring(0, t);
						// A ":db" value is replaced by the text of the first matching result
						// column. The value is left as written when the field is absent.
						if ( svalue.startsWith(":db")){
							Nug nf = this.getFieldNug(svalue, resultSet);
							if ( nf != null ){
								nf = nf.getHead();
								if ( nf != null )
									svalue = nf.eS();
							}
						} else if ( svalue.startsWith("qinboundPath") || 
										svalue.startsWith("inboundPath")) {
							Nug inbv = getXpathFromInbound(currentElement,value,ee,resultSet);
							if ( inbv != null ){
								svalue = inbv.eS();
							}
						}
					}
				}
				Nug x = Lug.Really(atname);

				// The remaining text starts at '=', and the next '@' is searched for in it.
				temp = temp.substring(k);

				// Set the new attribute value pair
				nn = new Nug(svalue, x);
				
				attList.insTail(nn);
				n.setIA(nn);
				
				j = temp.indexOf('@');

			} else {
				// Without a key and a quoted value, the token is a placeholder. Its value is taken
				// from the calculated value, then from inboundPath, then from value, and is
				// otherwise empty.
				String s = "";
				// This is for the qualifier in inbound with attribute name
				atname = temp.substring(j + 1);
				if ( atname.indexOf('=') != -1){
					atname = atname.substring(0,atname.indexOf('='));
				}
				Nug x = Lug.Really(atname);
			
				if ( calcAttrbute ){
					s = calVal;
					
				} else if ( inboundPath != null ) {
					Nug ret = getInboundValue(inboundPath.eS());
					
					// When the inbound path finds nothing, no attribute is added.
					if ( ret != null ){
						nn = new Nug(ret.eS(),x);

						attList.insTail(nn);
						n.setIA(nn);
					}
					
				} else if (value != null) {
					s = value.eS();
					// Here only the ":db_" prefix is resolved against the result set. Any other
					// text is used as it is.
					if ( s.startsWith(":db_")){
						Nug nf = this.getFieldNug(s, resultSet);
						if ( nf != null ) {
							nf = nf.getHead();
							if ( nf != null )
								nn = new Nug(nf.eS(),x);
						}
					} else {
						nn = new Nug(value.eS(),x);
					}


					attList.insTail(nn);
					n.setIA(nn);

				} else {
					nn = new Nug("",x);
					attList.insTail(nn);
					n.setIA(nn);
				}

				// No more token for attribute
				j = -1;
			}
			
			// Set the value, only when there is no value for qualifier
			if ( nval != null && ( ! qualifier )) {

				n.aS(nval.eS());
				
			} else if ( nval != null && qualifier && !moretokens ){
				
				n.aS(nval.eS());
			}
		}
	}


	public Nug getFieldNug(String s, Nug resultSet){
		// ":db_CUSTNO" becomes field "CUSTNO". Without '_' the whole string is used.
		int k = s.indexOf('_');
		String ns = s;
		if ( k != -1 ){
			ns = s.substring(s.indexOf('_')+1);
		}
		Nug fn = new Nug(ns,lfield);	
		return getFieldValues(fn, resultSet);
		
	}

	public Nug getDbResult(Nug resN, Nug fld) {

		NugCur nc = NugCur.getInst(resN);
		
		String s = fld.eS();
		// "TAB.COL" is matched as "COL", ignoring case. With several matches the last one is
		// returned.
		int k = s.indexOf('.');
		if (k != -1) {
			s = s.substring(k + 1);
		}

		Nug n = null;

		Nug ret = null;
		
		while ((n = nc.getNext()) != null) {
			if (n.eSLabel().equalsIgnoreCase(s)) {
				ret = n;
			}
		}
		
		nc.release();

		return ret;
	}

	public Nug getFieldValues(Nug field, Nug resultSet) {

		String col = null;
		
		Nug dbName = null;
		Nug ucDBName = null;

		// Without a result set the result is null. Otherwise a "value" element is always returned,
		// and it is empty when nothing matches.
		if (resultSet == null) {
			return null;
		}

		int i = -1;

		NugCur nc = resultSet.getNCColl();

		Nug ne = null;

		Nug value = new Nug("", lvalue);

		// A field labelled "name" is looked up by its text only, without an upper-case variant.
		if (field.eLabel().eS().equalsIgnoreCase("name")) {
			col = field.eS();
			dbName = Lug.Really(col);
		} else {
			col = field.eS();

			if ( col != null ){
				i = field.eS().indexOf('.');
			}
			dbName = Lug.really(col);//Database
			ucDBName = Lug.Really(col.toUpperCase());//Token
			
			// For "TAB.COL", col becomes "TAB", used to pick the structure, and the column is
			// looked up as "COL" and "COL" in upper case.
			if (i > -1) {
				col = col.substring(0, i);
				String s = field.eS().substring(i + 1);
				dbName = Lug.Really(s);//database
				ucDBName = Lug.Really(s.toUpperCase());//token
			}
		}

		while ((ne = nc.getNext()) != null) {
			Nug o = ne.getL(dbName);
			Nug uc = ne.getL(ucDBName);
			
			Nug v = null;

			// A BpcsDoc entry without the column at its own level is searched one level down. Each
			// hit is added under the exact-case name when present, otherwise under the upper-case
			// name.
			if (ne.eLabel() == lBpcsDoc) {// BPCSDoc

				if (o == null && uc == null) {
					// Loop through the other structure in this
					NugCur nnn = NugCur.getInst(ne);
					Nug p = null;
					while ((p = nnn.getNext()) != null) {
						o = p.getL(dbName);
						uc = p.getL(ucDBName);

						if (p != null
								&& p.eLabel().eS().equalsIgnoreCase(col)
								&& (o != null || uc != null)) {
							if ( o != null ){
								v = new Nug(o.eS(), dbName);
								
							} else {
								v = new Nug(uc.eS(), ucDBName);
							}
							value.insTail(v);
						} else if ( o == null && uc == null ){
							continue;
						} else {
							if ( o != null ){
								v = new Nug(o.eS(), dbName);
								
							} else {
								v = new Nug(uc.eS(), ucDBName);
							}
							value.insTail(v);
						}
					}
					nnn.release();
				} else {
					
					if ( o != null ){
						v = new Nug(o.eS(), dbName);
						
					} else {
						v = new Nug(uc.eS(), ucDBName);
					}
					value.insTail(v);
				}

			} else {

				if (dbName != null) {
					
					if (ne.eLabel().eS().equalsIgnoreCase(dbName.eS())) {

						if (ne.eLabel() == dbName.eLabel()) {
							v = new Nug(ne.eS(), dbName);
						} else {
							v = new Nug(ne.eS(), ucDBName);
						}
						value.insTail(v);
					} else if (ne.getL(lBpcsDoc) != null) {
						Nug nnn = ne.getL(lBpcsDoc);

						o = nnn.getL(dbName);
						uc = nnn.getL(ucDBName);

						if (o == null && uc == null) {
							getBpcsDoc(ne,dbName, col, value);
						} else {
							if ( o != null ){
								v = new Nug(o.eS(), dbName);
								
							} else {
								v = new Nug(uc.eS(), ucDBName);
							}
							value.insTail(v);
						}
					} else {
						if ( o == null && uc == null ){
							continue;
						}
						if ( o != null ){
							v = new Nug(o.eS(), dbName);
							
						} else {
							v = new Nug(uc.eS(), ucDBName);
						}
						value.insTail(v);
					}
				}

			}
		}

		return value;
	}

	/**
	 * Collects matches from the children of parentN, and one level further inside children
	 * labelled BpcsDoc. A child labelled with the column itself is added directly, not rebuilt.
	 */
	private void getBpcsDoc(Nug parentN, Nug dbName, String col,
			Nug value) {

		// Loop through the other structure in this
		NugCur nnn = NugCur.getInst(parentN);
		Nug p = null;

		Nug ucDBName = Lug.Really(col.toUpperCase());
		Nug v = null;
		
		while ((p = nnn.getNext()) != null) {
			Nug o = p.getL(dbName);
			Nug uc = p.getL(ucDBName);

			if (p != null
					&& p.eLabel().eS().equalsIgnoreCase(col)
					&& (o != null || uc != null)) {

				if ( o != null ){
					v = new Nug(o.eS(), dbName);
				} else {
					v = new Nug(uc.eS(), ucDBName);
				}
				
				value.insTail(v);
			} else {

				if (p.eLabel().eS().equalsIgnoreCase("BpcsDoc")) {

					NugCur nn = NugCur.getInst(p);
					Nug pp = null;
					while ((pp = nn.getNext()) != null) {
						o = pp.getL(dbName);
						uc = pp.getL(ucDBName);

						if (pp != null
								&& pp.eLabel().eS()
										.equalsIgnoreCase(col)
								&& (o != null || uc != null )) {
							if ( o != null ){
								v = new Nug(o.eS(), dbName);
							} else {
								v = new Nug(uc.eS(), ucDBName);
							}
							value.insTail(v);
						} else if ( o == null && uc == null ){
							continue;
						} else {
							if ( o != null ){
								v = new Nug(o.eS(), dbName);
							} else {
								v = new Nug(uc.eS(), ucDBName);
							}
							value.insTail(v);
						}
					}

					nn.release();

				} else if (p.eLabel().eS().equalsIgnoreCase(dbName.eS())) {
					value.insTail(p);
				} else {
					
					if ( o == null && uc == null ){
						continue;
						
					} else {
						if ( o != null ){
							v = new Nug(o.eS(), dbName);
						} else {
							v = new Nug(uc.eS(), ucDBName);
						}
						value.insTail(v);
					}
				}
			}
		}
		nnn.release();
	}

	public String getTranslation(String attvalue, Nug cEl) {

		String s = null;

		if ( lxbodT != null){
			lxbodT = null;
		}
		
		// A new translator is made on every call and replaces the one set by setBodTranslator.
		lxbodT = new LXBODTranslation(security);
		
		// Dataelement, check for translation
		Nug transReq = cEl.getIA(ltranslationRequired);
		if ( transReq == null ){
			transReq = cEl.getIA(ltranslation);
		}
		
		if ( transReq.eS().equalsIgnoreCase("AccountingEntity") || 
				transReq.eS().equalsIgnoreCase("AccountingEntityID")){
			return lxbodT.getLxToBodAccountingEntity(attvalue);
		} else if ( transReq.eS().equalsIgnoreCase("location")){
			return lxbodT.getLxToBodLocation(attvalue);
		} else if ( transReq.eS().equalsIgnoreCase("tenantid")){
			return lxbodT.getLXToBODTenantIdTranslation(attvalue);
		} else {
		
			// The data element's own value lookup is tried first. The general translation with the
			// element's children and the noun is only a fallback.
			s = fetchAttValue(attvalue, "DataElement", cEl, cEl);

			if (s == null) {
				s = lxbodT.getLXToBODTranslation(attvalue,cEl.getNCColl(), noun);
			}
		
			return s;
		}
	}

	/**
	 * type is matched ignoring case. lxbodT must already exist, either from setBodTranslator or
	 * from an earlier getTranslation.
	 */
	public String getLxToBodId(String lxval, String type,
			Nug attvalue, Nug currentElement) {
		
		boolean acct = type.equalsIgnoreCase("accountingentity")
				|| type.equalsIgnoreCase("accountingentityid");
		
		boolean loc =  type.equalsIgnoreCase("location")
			    || type.equalsIgnoreCase("locationid");
		
		boolean ten =  type.equalsIgnoreCase("tenantid")
		                || type.equalsIgnoreCase("tenant");
		
		boolean dataE =  type.equalsIgnoreCase("dataelement");

		boolean revId =  type.equalsIgnoreCase("revisionid");


		boolean lid = type.equalsIgnoreCase("lid");

		if ( ten ){
			// The tenant id does not depend on lxval.
			return getTranslatedTenantId(lxbodT);
		} else if (acct) {
			return getTranslatedAccountingEntity(lxval, lxbodT);
		} else if (loc) {
			return getTranslatedLocation(lxval, lxbodT);
		} else if ( lid ){
			return getFortressId();
		}
		
		// A revision id is recorded as the variation id, and lxval is still returned unchanged.
		if (revId) {
			setRevisionId( new Nug(lxval, lVariationId));
		}

		if (dataE) {
			// attvalue, when given, supplies the translation rules instead of currentElement.
			if ( attvalue != null)
				return getTranslation(lxval, attvalue);
			else
				return getTranslation(lxval, currentElement);
		}
		
		// Any other type passes the value through untranslated.
		return lxval;
	}

	
	public String getTranslatedTenantId(LXBODTranslation lxbodT){
		return lxbodT.getTenantID();
	}

	public void setBodTranslator(Nug security){
		// The translator is built only once, so a later security element is ignored until
		// getTranslation replaces the translator.
		if ( lxbodT == null){
			lxbodT = new LXBODTranslation(security);
		}
	}
	
	public String makeSystemElement(String lxVal,
			Nug sor,
			String ae, String loc) {
	
		return lxbodT.getSorFromLx(lxVal, noun, sor, loc, ae);
	}

	public String makeSystemElement(String lxVal, Nug sor,
			String ae, String loc, String tenant) {

		return lxbodT.getSorFromLx(lxVal, noun, sor, loc, ae, tenant);
	}
	
	public String getTranslatedAccountingEntity(String lxValue, LXBODTranslation lxbodT){
		
		return lxbodT.getLxToBodAccountingEntity(lxValue);
	}
	// End of class BodBuilder
}
