package com.branerix.xmg.runtime;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import java.util.StringTokenizer;

/*
 * build child elements && repeating children && then remove the markers
 */

public class BodBuilder implements Runnable {

	public static final Nug lname = Lug.Really("name");
	public static final Nug lxpath = Lug.Really("xpath");
	public static final Nug lBpcsDoc = Lug.Really("BpcsDoc");
	public static final Nug lvalue = Lug.Really("value");
	public static final Nug lNormalAttribute = Lug.Really("NormalAttribute");
	public static final Nug lDateTime = Lug.Really("DateTime");
	public static final Nug ltranslation = Lug.Really("translation");
	public static final Nug lExecuteInstruction = Lug.Really("ExecuteInstruction");
	public static final Nug lexpressionRule = Lug.Really("expressionRule");
	public static final Nug lAttribute = Lug.Really("Attribute");
	public static final Nug lCondition = Lug.Really("Condition");
	public static final Nug lexpression = Lug.Really("expression");
	public static final Nug lWorkElement = Lug.Really("WorkElement");
	public static final Nug ltype = Lug.Really("type");
	public static final Nug lRepeatingElement = Lug.Really("repeatingElement");
	public static final Nug lRepeatingChildren = Lug.Really("RepeatingChildren");
	public static final Nug lConditionedMappings = Lug.Really("ConditionedMappings");
	public static final Nug lpass = Lug.Really("pass");

	Nug inbound = null;
	Nug expRule = null;

	  public Nug processConditionElement(Nug condN, Nug value, boolean pass, Nug resN,  Nug currentElement, ExpressionEvaluator ee, Nug resultSet) {
		  boolean isDateTime = (condN.getL(BodBuilder.lDateTime) != null);
		  NugCur condC = NugCur.getInst(condN);
		  Nug addEl = condN.getIA(BodBuilder.lexpressionRule);
		  Nug nxtC = null, res = null, expr, type, wkel, wval, v;
		  // The loop stops at the first child whose condition passes, so later children (including
		  // an else branch) are only reached while every earlier condition has failed.
		  while (pass == false && (nxtC = condC.getNext()) != null) {
			  expr = nxtC.getIA(BodBuilder.lexpression);
			  type = nxtC.getIA(BodBuilder.ltype);
			  wkel = nxtC.getL(BodBuilder.lWorkElement);
			  // Children with no expression, or of type else, are applied directly without
			  // evaluating anything.
			  if(expr == null ||type.eS().equalsIgnoreCase("else")) {
				  if(type != null && type.eS().equalsIgnoreCase("else") && wkel != null) {
					  if(resN != null) {
						 processWorkElements(resN, nxtC, isDateTime, value, resultSet);
						 if(value.getHead() != null) value.delHead();
						 res = value;
					  }
					  else {
						  res = getFieldNug(wkel.eS(), resultSet);
					  }
				  }
				  else if(type != null && type.eS().equalsIgnoreCase("arithmeticexpression")) {
					  v = ee.processCalculateEpxression(nxtC, resultSet, inbound, value);
					  if(v != null) {
						  value.aS(v.eS());
						  res = value;
					  }
				  }
				  else if(nxtC.eLabel() == BodBuilder.lExecuteInstruction) {
					  res = executeInstruction(nxtC, value, isDateTime, resultSet, ee);
				  }
			  }
			  else {
				 ee.setExpression(expr.eS());
				 ee.createStack();
				 pass = ee.processIfCondition(nxtC, resultSet, inbound);
				 // A failed condition moves on to the next child; under AddElementIfTrue the value
				 // is first marked REMOVE_ELEMENT so callers can drop the element.
				 if(pass == false && type.eS().equalsIgnoreCase("else") == false) { 
					if(pass == false && addEl != null && addEl.eS().equalsIgnoreCase("AddElementIfTrue")) {
				    	value.aS("REMOVE_ELEMENT");
					 }
					 continue;
				  }
				  else if(wkel != null) {
					 wval = wkel.getIA(BodBuilder.lvalue);
					 // A value containing ':' is treated as a field reference and resolved from
					 // resN or the result set; any other value is copied literally as the content.
					 if(wval != null && wval.eS().indexOf(':')!=-1) {
						 if(resN != null) {
							processWorkElements(resN, nxtC, isDateTime, value, resultSet);
							if(value.getHead() != null) value.delHead();
							res = value;
						 }
						 else {
							 res = getFieldNug(wval.eS(), resultSet);
						 }
					 }
					 else {
						 value.aS(wval.eS());
						 res = value;
					 }
				  }
				  if(nxtC.getL(BodBuilder.lExecuteInstruction) != null) {
					  // The pass marker is set to true before the instructions run, since they
					  // only run once the condition has passed.
					  value.replL(new Nug("true", lpass));/// for instructions that are in the expression rules list
					   res = executeAllInstructions(nxtC, value, isDateTime, resultSet, pass, currentElement, ee);
				  }
			  }
			}
		  // When nothing passed and the value already carries a false pass marker, another false
		  // marker is put at its head.
		  if (pass == false &&  value != null && value.getL(BodBuilder.lpass) != null && value.getL(BodBuilder.lpass).eS().equals("false")) {
				value.insHead(new Nug("false", BodBuilder.lpass));
		  }
		  condC.release();
		  return res;
	  }

	  /**
	   * @param parentFields - the field values; one child element is built per field.
	   * @param chlrnElements - Nug that represents the xmfile elements child hierarchy
	   * @param value - Nug that is cloned for each field.
	   * @param attrNug - node whose name attribute names the attribute added to each clone (i.e. in the XM File it would be the index attribute)
	   * @param resN - Nug that represents the entity.attribute OR the value of
	   * the indexed work element iff set value is specified in the ui, the WorkElement ui element
	   * only
	   * @param parent - Nug that the built children are appended to.
	   * @param ee - ExpressionEvaluator object
	   * @param resultSet - Nug that represents the resultSet.
	   */

	public void addChildElements(Nug parentFields, Nug chlrnElements, Nug value, Nug attrNug, Nug resN, Nug parent, ExpressionEvaluator ee, Nug resultSet) {
		// One clone of value is built per field, and seq counts the fields from 0. A condition
		// result's n-th entry is later matched to the n-th field.
		NugCur fldC = NugCur.getInst(parentFields);
		Nug nxtFld = null, childN= null, x = null,  v = null;
		int seq = 0;
		String myparentname = "";
		while ((nxtFld = fldC.getNext()) != null) {
			v = (Nug)value.clone();
			if(attrNug != null) {
				// The attribute is labelled by attrNug's name attribute and holds the current
				// field's text.
				x = new Nug(" ", Lug.Really(attrNug.getIA(lname).eS()));
				if(x != null) {
					x.aS(nxtFld.eS());
					v.setIA(x);
				}
			}
			childN = v;
			childN = removeElements(childN);
			myparentname = childN.eLabel().eS();
			addChildElements(chlrnElements, myparentname, v, seq, childN, resN, parent, nxtFld, ee, resultSet);
			seq++;
			childN = null;
			v = null;
		}
		fldC.release();
	}

	public void addChildElements(Nug chlrnElements, String myparentname, Nug v, int seq, Nug childN, Nug resN, Nug parent, Nug nxtFld, ExpressionEvaluator ee, Nug resultSet) {
		NugCur nc = NugCur.getInst(chlrnElements);
		Nug nxtE = null, mychld = null, x = null, att = null, cond = null, translation = null;
		String xpath = null, name = null;
		while ((nxtE = nc.getNext()) != null) {
			att = nxtE.getL(lNormalAttribute);
			cond = nxtE.getL(lCondition);
			translation = nxtE.getIA(ltranslation);
			xpath = nxtE.getIA(lxpath).eS();
			name = nxtE.getIA(lname).eS();
			// If v's label is not in the xpath, index is -1. substring(0) then keeps the whole
			// xpath, but the token walk below is skipped.
			int index = xpath.indexOf("."+v.eSLabel());
			xpath = xpath.substring(index+1);
			StringTokenizer st = new StringTokenizer(xpath,".");
			String mytoken = "";
			if(index != -1) {
			   while(st.hasMoreTokens()) {
				  mytoken = st.nextToken();
				  // A token naming the parent starts or extends a nesting chain, and the token
				  // naming the element builds the mapped leaf node.
				  if(mytoken.equalsIgnoreCase(name) || mytoken.equalsIgnoreCase(myparentname)) {
				 	 if(mytoken.equalsIgnoreCase(myparentname) == false) {
						 Nug n =  new Nug(" ", Lug.Really(mytoken));
		  				 if(att != null) {
		  					n = addAttributesToNug(nxtE, n, resN, parent, ee, resultSet);
		  				 }
						 // here is where the conditioned mappings are added
						 if(cond != null) {
							 Nug flds = processConditionElement(nxtE, n, false, null, nxtE, ee, resultSet);
							 if(flds != null) {
								 NugCur ncf = NugCur.getInst(flds);
								 Nug nf = null;
								 int cnt = 0;
								 while((nf = ncf.getNext()) != null) {
									 // Only the seq-th entry of the condition result goes into
									 // this node, so each field gets its own mapped value.
									 if(cnt == seq) {
										 n.aS(nf.eS());
										 if(mychld == null) {
											 mychld = n;
										 }
										 else {
											 mychld.insTail(n);
										 }
									 }
									 cnt++;
								 }
								 ncf.release();
							 }
						 }
						 if(isSorNoun(translation)) {
							  mychld = makeSorSystem(mychld);
						 }
	  				  }
		  		   }
		  		   else {
					 if(mychld == null) {
					    mychld = new Nug(" ", Lug.Really(mytoken));
					 }
					 else {
						 Nug newParent = new Nug(" ", Lug.Really(mytoken));
						 mychld.insTail(newParent);
						 mychld = newParent;
					 }
		  		   }
			   }
			}
			if(childN != null) {
					 // The temporary node's children are cleared before it is attached under
					 // childN.
					 if(mychld.getHead() != null) mychld.delAll();// get rid of the children of the temporary node
					 if(mychld.getHead() != null) mychld.delHead();
					 childN.insTail(mychld);
			}
			NugCur ccc = NugCur.getInst(childN);
			while((x = ccc.getNext()) != null) {
					 // The ConditionedMappings and BpcsDoc marker children must not reach the
					 // output.
					 if(x.eLabel() == lConditionedMappings || x.eLabel() == lBpcsDoc) {
						 childN.delThis(x);
					 }
			}
			ccc.release();
			// When no mapped child was built, the field value itself becomes the element content.
			if(mychld == null && nxtFld != null) childN.aS(nxtFld.eS());//for elements with no attributes
			childN = removeElements(childN);
			parent.insTail(childN);
		}
		nc.release();
	}

	/**
	 *
	 * @param chlrnElements - xml defintion hierarchy (children)
	 * @param value - root (ex. CEPurchaseOrderMaintProjType) xml header value
	 * @param seq - the BpcsDoc sequence index
	 * @param resN - the xml definition file tree, needed when addElement is false
	 * @param parent - the destination parent (ex. from.uom)
	 * @param ee - expression evaluator object
	 * @param resultSet - the Nug object that holds
	 * the data coming out of the database
	 */
	public void addChildElements(Nug chlrnElements, Nug value, int seq, Nug resN, Nug parent, ExpressionEvaluator ee, Nug resultSet) {
		NugCur nc = NugCur.getInst(chlrnElements);
		Nug nxtE = null, repMe, cond, expRule;

		// value is cloned once, and each non-repeating child then builds on the result of the
		// previous one through v.
		Nug v = (Nug)value.clone();

		while((nxtE = nc.getNext()) != null) {
			cond = nxtE.getL(BodBuilder.lCondition);
			 repMe = nxtE.getIA(BodBuilder.lRepeatingElement);
			expRule = nxtE.getIA(BodBuilder.lexpressionRule);
			if(repMe != null) {
				value = makeMyChildren(nxtE, v, seq, resN, parent, ee, resultSet);
				if(value.getL(lConditionedMappings) != null) {
					value.delL(lConditionedMappings);
				}
			}
			else {
				 value = makeChildElementValue(nxtE, v, seq, resN, parent, ee, resultSet);
				 v = value;
				/*
				  * The expression evaluator sets the value to REMOVE_ELEMENT when a calculate expression fails;
				  * clear that marker here.
				  */
				 if(value != null && value.eS().equalsIgnoreCase("REMOVE_ELEMENT")) {
					 value.aS("");
				 }
				 // Conditioned mappings are built when there is no pass marker or it is true, or
				 // when the rule is AddElementIfFalse or AlwaysAddElement. Otherwise they are
				 // skipped.
				 if(cond != null && hasConditionedMapping(cond)) {
					if(value.getL(lpass) == null) {
						value = makeMyChildren(nxtE, v, seq, resN, parent, ee,resultSet);
					}
					else if(value.getL(lpass).eS().equalsIgnoreCase("true")) {
						value = makeMyChildren(nxtE, v, seq, resN, parent, ee, resultSet);
					}
					else if(expRule.eS().equalsIgnoreCase("AddElementIfFalse")) {
						value = makeMyChildren(nxtE, v, seq, resN, parent, ee, resultSet);
					}
					else if(expRule.eS().equals("AlwaysAddElement")) {
						value = makeMyChildren(nxtE, v, seq, resN, parent, ee, resultSet);
					}
					//remove the marker elements
					value = removeElements(value);
				 }
			}
		}
		if(value.getL(lConditionedMappings) != null) value.delL(lConditionedMappings);
		// The result is appended to parent unless parent is null or has the same label. In that
		// case it goes through insertParent instead.
		if(parent != null && parent.eSLabel().equalsIgnoreCase(value.eSLabel()) == false) {
			value = removeElements(value);
			parent.insTail(value);
		}
		else {
			value = removeElements(value);
			parent = insertParent(value);
		}
		v = null;
		value = null;
		nc.release();
	}
	protected boolean hasConditionedMapping(Nug condition) {
		NugCur nc = NugCur.getInst(condition);
		boolean hasCondMap = false;
		Nug n = null;
		while(hasCondMap == false && (n = nc.getNext()) != null) {
			// && binds tighter than ||, so this matches a "condition" child holding
			// ConditionedMappings, or a direct ConditionedMappings child.
			if(n.eSLabel().equalsIgnoreCase("condition") && n.getL(lConditionedMappings) != null ||
			   n.getLabel() == lConditionedMappings) {
				hasCondMap = true;
			}
		}
		nc.release();
		return hasCondMap;
	}
	/*
	 * removes the place holder elements and the pass marker when it is true
	 */
	public Nug removeElements(Nug value) {
		// Only a true pass marker is removed, so a false marker stays visible to callers.
		if(value.getL(lpass) != null &&
				  value.getL(lpass).eBoo()) {
			 value.delL(lpass);
		}
		// The loops remove every duplicate marker, not just the first.
		while(value.getL(lBpcsDoc) != null) {
			value.delL(lBpcsDoc);
		}
		while(value.getL(lConditionedMappings) != null) {
			value.delL(lConditionedMappings);
		}
		return value;
	}

	/**
	 * Returns null when there is no condition or no conditioned mapping was built.
	 */
	public Nug makeMyChildren(Nug nxtE, Nug v, int seq, Nug resN, Nug parent, ExpressionEvaluator ee, Nug resultSet) {
		Nug cond = nxtE.getL(lCondition);
		Nug value = null, nxtC = null, cm, we;
		NugCur c, nCur;
		boolean addme = true;
		if(cond != null) {
			 // resN is used as the data source when present, otherwise the result set.
			 if(resN != null) v = doConditionProcessing(nxtE, nxtE, v, resN, inbound, false, ee);
			 else v = doConditionProcessing(nxtE, nxtE, v, resultSet, inbound, false, ee);

		     if(v.getHead() != null && v.getHead().eLabel() == BodBuilder.lAttribute) v.delHead();

		     if(v.eS().equalsIgnoreCase("remove_element")) {
		    	// repeating elements are not removed from the definition here
		    	 if(nxtE.getIA(BodBuilder.lRepeatingElement) == null) {
		    		  removeElement(v, nxtE.getIA(BodBuilder.lxpath).eS());
		    	 }
		    	 addme = false;
		    	 v.aS("");// clear the marker
			 }
		     if(v.getL(lpass) != null &&  v.getL(lpass).eS().equalsIgnoreCase("false")) {
		    	 addme = false;
		     }
		     // With BpcsDoc entries, the mappings are built per entry, taking seq from the entry's
		     // integer and resN from the entry itself.
		     if(v.getL(lConditionedMappings) != null && v.getL(lBpcsDoc) != null && addme) {
				 c = NugCur.getInst(v.getL(lBpcsDoc));
				 Nug nxt;
				 cm = v.getL(lConditionedMappings);
				 nCur = NugCur.getInst(cm);
				 while((nxt = c.getNext()) != null) {
					if(parent == null) parent = null;
					seq = nxt.eI();
					resN = nxt;
					 while((nxtC = nCur.getNext()) != null) {
						 value = makeChildElementValue(nxtC, v, seq, resN, parent, ee, resultSet);
					 }
				 }
				 nCur.release();
				 c.release();
			 }
		     else if(v.getL(lConditionedMappings) != null) {
		    	 cm = v.getL(lConditionedMappings);
				 nCur = NugCur.getInst(cm);
				 while((nxtC = nCur.getNext()) != null) {
		    									 if(nxtC.getL(lNormalAttribute) != null &&
												    nxtC.getL(lNormalAttribute).getL(lAttribute) != null &&
												    nxtC.getL(lNormalAttribute).getL(lAttribute).getL(lWorkElement) != null) {
													we = nxtC.getL(lNormalAttribute).getL(lAttribute).getL(lWorkElement);
												    // For an index work element, the counter lives in
												    // resN's value child. It starts from the work
												    // element's value and then increases by one per
												    // mapping, and it is also set on the attribute.
												    if(we.getIA(ltype) != null && we.getIA(BodBuilder.ltype).eS().equalsIgnoreCase("index")) {
												  	    Nug t = resN.getL(lvalue);
												  	    if(t == null) {
												  		   t = we.getIA(lvalue);
												  	    }
												  	    else {
												  	      //increment the index value
												  		    t.aI(t.eI()+1);
												  	    }
												  	    resN.insHead(t);
												  	    nxtC.getL(lNormalAttribute).getL(lAttribute).setIA(t);
												    }
												}
		    									 value = makeChildElementValue(nxtC, v, seq, resN, parent, ee, resultSet);
					    	 if(nxtC.getL(lRepeatingChildren) != null) {
					    		 addRepeatingChildren(nxtC.getL(lRepeatingChildren), nxtC, seq, resN, parent, ee, resultSet);
					    	 }
		    	 }
		    	 nCur.release();
		     }
		}
		return value;
	}

	/**
	 * Returns the value built for the last child, or null when parentE has no children.
	 */
	public Nug addRepeatingChildren(Nug parentE, Nug current, int seq, Nug resN, Nug parent, ExpressionEvaluator ee, Nug resultSet) {
		NugCur nc = NugCur.getInst(parentE);
		Nug nxt = null, x = null;
		while((nxt = nc.getNext()) != null) {
			x = makeChildElementValue(nxt, current, seq, resN, parent, ee, resultSet);
		}
		nc.release();
		return x;
	}

}
