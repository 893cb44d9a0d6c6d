package com.branerix.xmg.runtime;
import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import java.util.StringTokenizer;

/**
 * Builds subtrees of a new BOD from mapping definitions. The inbound field is handed unchanged to
 * every condition and work element step, so it must be set before building starts.
 */
public class BodBuilder implements Runnable {
	public static final Nug lfield = Lug.Really("field");
	public static final Nug lname = Lug.Really("name");
	public static final Nug lxpath = Lug.Really("xpath");
	public static final Nug lBpcsDoc = Lug.Really("BpcsDoc");
	public static final Nug lvalue = Lug.Really("value");
	public static final Nug lConcatenation = Lug.Really("Concatenation");
	public static final Nug lNormalAttribute = Lug.Really("NormalAttribute");
	public static final Nug lDateTime = Lug.Really("DateTime");
	public static final Nug ltranslation = Lug.Really("translation");
	public static final Nug lsrid = Lug.Really("srid");
	public static final Nug lExecuteInstruction = Lug.Really("ExecuteInstruction");
	public static final Nug lexpressionRule = Lug.Really("expressionRule");
	public static final Nug lAttribute = Lug.Really("Attribute");
	public static final Nug lCondition = Lug.Really("Condition");
	public static final Nug lWorkElement = Lug.Really("WorkElement");
	public static final Nug lInboundPath = Lug.Really("InboundPath");
	public static final Nug linboundPath = Lug.Really("inboundPath");
	public static final Nug ltype = Lug.Really("type");
	public static final Nug lRepeatingChildren = Lug.Really("RepeatingChildren");
	public static final Nug lConditionedMappings = Lug.Really("ConditionedMappings");
	public static final Nug lsearchElement = Lug.Really("searchElement");
	public static final Nug lpass = Lug.Really("pass");
	public static final Nug lsequence = Lug.Really("sequence");
	
	Nug inbound = null;
	/**
	 * Creates value of the element to be added to the new bod. It can be a single child
	 * which a repeating child also. If the element is repeatable it will fetch the data
	 * from the rs by the sequence. ( resN is used when working with repeatable child)
	 * 
	 * @param chld - Child Tree that is being processed. 
	 * @param value - current xml under work
	 * @param seq - iteration we're on
	 * @param resN - result set row currently under work
	 * @param parent - parent
	 * @param ee
	 * @param resultSet
	 * @return - the subtree which is then added to the new bod xml
	 */
	public Nug makeChildElementValue(Nug chld, Nug value, int seq, Nug resN, Nug parent,
			ExpressionEvaluator ee, Nug resultSet) {

		String srid = null;
		Nug xp = chld.getIA(lxpath);
		Nug normalAtt = chld.getL (lNormalAttribute);
		Nug cond = chld.getL(lCondition);
		Nug wrkEl = chld.getL (lWorkElement);
		Nug concat = chld.getL(lConcatenation);
		Nug field = chld.getIA(lfield );
		Nug translation = chld.getIA (ltranslation);
		chld.getIA (lexpressionRule);
		Nug dateTime = chld.getL (lDateTime);
		Nug defValue = chld.getIA (lvalue);
		Nug nameN = chld.getIA(lname);
		chld.getL (lExecuteInstruction);
		String name =  value.eSLabel(); 
		String myname = null;
		String xpath = null;
		boolean pass = true;

		if(chld.getIA (lsrid) != null) {
			srid = chld.getIA (lsrid).eS();
		}
		if(nameN != null) {
			myname = nameN.eS();
		}
		if(xp != null) {
			xpath = xp.eS ();
		}

		StringTokenizer st = new StringTokenizer(xpath, ".");
		Nug inboundPath = chld.getL(lInboundPath);
		Nug ainbPath = chld.getIA(linboundPath);
		Nug searchEl = chld.getIA(lsearchElement);
		Nug hasRepeatingC = chld.getL(lRepeatingChildren);
		String mytoken ="";
		Nug mychld = null;
		String myparent = null;
		boolean found = false;
		// Walks the dotted xpath, matching tokens without regard to case. For "Order.Header.Id"
		// with value labelled "Order" and name "Id", "Order" anchors the walk at value, "Header"
		// is added under it, and "Id" becomes the element that is built and placed under Header.
		while(st.hasMoreTokens()) {
			mytoken = st.nextToken();
			// A token matching the current element anchors the walk only if more tokens follow.
			// Intermediate tokens seen before the anchor are skipped.
			if(mytoken.equalsIgnoreCase (name) && st.hasMoreTokens()) {
				found = true;
				mychld = value; //step from here
				myparent = mytoken;
				continue;
			}
			//else step into nodes from value if this is a subelement of parent
			else if(found && !mytoken.equalsIgnoreCase(myname)) {
				Nug newParent = new Nug(" ", Lug.Really(mytoken));
				if(mychld.getHead() == null) {
					mychld.insTail(newParent);
				}
				else {
					insertChildNode(mychld, newParent, myparent);
				}
				myparent = mytoken;
				continue;
			}
			//at this step actually create the element whose name is myname
			else if(mytoken.equalsIgnoreCase(myname)) {
				Nug n = new Nug(" ", Lug.Really(mytoken));
				if(cond != null && !hasConditionedMapping(cond)) {
					if(resN != null) {
						n = doConditionProcessing(chld, chld, n, resN, inbound, false, ee);
					}
					else {
						n = doConditionProcessing(chld, chld, n, resultSet, inbound, false, ee);
					}
					// Condition processing can leave an Attribute node at the head. It is dropped
					// so it is not emitted as a child element.
					if(n.getHead() != null && n.getHead().eLabel() == lAttribute) {
						n.delHead(); //rm =atribute
					}
					if(n.getL(lConditionedMappings) != null) {
						n = processConditionedMappings(n, cond, value, parent, ee, resultSet);
					}
				}
				if(normalAtt != null) {
					if(normalAtt.getL (lAttribute).getL(lCondition) != null) {
						NugCur nc = NugCur.getInst(normalAtt);
						Nug nxt = null;
						while((nxt = nc.getNext()) != null) {
							Nug x = Lug.really(nxt.getIA (lname).eS());
							x = doConditionProcessing(chld, nxt, new Nug("", x), resultSet, inbound, false, ee);
							n.setIA(new Nug(x.eS(), x.eLabel ()));
						}
						nc.release();
					} else {
						// Attributes are set before Value runs, so Value sees and may overwrite
						// them.
						n = setChildAttributes(normalAtt, n, chld, resN, parent, ee, resultSet);
						n = Value(normalAtt, n, resN, chld,  ee, resultSet);
					}
				}

				if(field != null) {
					//n represents the subtree nug
					n = setChildFieldValue(field, resN, n, seq, resultSet);
					// A translation of "none", in any case, leaves the field value as fetched.
					if(translation != null && !translation.eS ().equalsIgnoreCase("none")) {
						String s2 = fetchAttValue(n.eS(), translation.eS (), n, chld);
						n.aS(s2);
					}
					if(concat != null) {
						n = processConcatenation(chld, n, ee, resultSet);
					}
				}
				// Work elements are applied here only when there is no condition.
				if(cond == null && wrkEl != null) {
					n = setWorkElement(wrkEl, resultSet, inbound, n, ee);
				}

				// Without a field, the current row is appended to n so the concatenation can read
				// its columns.
				if(concat != null && field == null) {
					if(resN != null) { 
						n.insTail(resN);
					}
					n = processConcatenation(chld, n, ee, resultSet);
				}
				// An inbound path takes precedence over the outbound search. Either one replaces
				// the text only when it returns a node.
				if (inboundPath != null) {
					Nug ret = getInboundValue(inboundPath.getIA (lxpath).eS());	

					if(ret != null) {
						n.aS(ret.eS());
					}
				}
				else if(ainbPath != null && searchEl != null) {
					Nug ret = getOutboundMessageValue(ainbPath, searchEl, resultSet);
					if (ret != null) {
						n.aS(ret.eS());
					}
				}
				// The default is applied after every other source and only when the text is blank.
				// Whitespace-only text counts as blank.
				if(defValue != null && n.eS().trim().length() == 0) {
					n.aS(defValue.eS ()); //setting default
				}
				// SOR conversion happens only for the "sorlxxref" translation, and srid is set
				// afterwards on the converted node.
				if (srid != null && srid.equalsIgnoreCase("true")) {
					if(isSorNoun(translation)) {
						n = makeSorSystem(n);
					}
					setSrid(chld, n);
				}
				if(dateTime != null 
						&& cond == null) {
					n = processDateTime(chld, n, resultSet, ee);
				}
				// The head is removed before repeating children are added, so they replace it
				// rather than follow it.
				if(hasRepeatingC != null) {
					if(n.getHead() != null) {
						n.delHead();
					}
					n = addRepeatingChildren(hasRepeatingC, n, seq, resN, parent, ee, resultSet);
				}
				if(mychld != null) {
					mychld = removeElements(mychld);
				}
				if(n != null) {
					n =  removeElements(n);
				}
				if(mychld != null && mychld.getHead() != null) {
					if(mychld.getL(lBpcsDoc) != null) {
						mychld.delHead();
					}
				}
				if(mychld != null && mychld.getHead() != null) {
					if(mychld.getL(lvalue) != null) {
						mychld.delHead();
					}
				}
				// When no anchor was found, n itself is returned. Its children are dropped unless
				// repeating children were added.
				if(mychld == null && n != null) {
					if(n.getHead() != null) {
						if(hasRepeatingC == null) {
							n.delAll();
						}
					}
					mychld = n; //assign by ref
				}
				else {
					// ConditionedMappings nodes are removed first so they never appear in the
					// built document.
					NugCur ncc = NugCur.getInst(mychld);
					Nug x = null;
					while((x = ncc.getNext()) != null) {
						if(x.eLabel() == lConditionedMappings) {
							mychld.delThis(x);
						}
					}
					ncc.clear();
					ncc.release();
					// Repeating children are always appended, even when a matching element already
					// exists. Plain elements go through the duplicate check instead.
					if(hasRepeatingC != null) {
						alwaysInsertChildNode(mychld, n, myparent);
					}
					else if(n.eS().equalsIgnoreCase("REMOVE_ELEMENT") || n.eS().equalsIgnoreCase("REPEATING_ELEMENT")) {
						//do not add
					}
					else {
						insertChildNode(mychld, n, myparent);//recursive

					}
					Log.addLog(325, myparent, mychld, n, "BodBuilder:makeChildElementValue");
				}
			}
		}
		if(!pass) {
			mychld.insHead(new Nug("false", lpass));
		}
		return mychld;
	}
	/**
	 * set the value of the name tag of element 
	 * @param field
	 * @param resN
	 * @param n
	 * @param seq
	 * @param resultSet
	 * @return
	 */
	public Nug setChildFieldValue(Nug field, Nug resN, 
			Nug n, int seq, Nug resultSet) {
		// Field names like "ORD.QTY" are looked up in the row as "QTY". The lookup then falls back
		// to the database and then to the result set. A found node with children yields its first
		// child's value.
		if(resN != null) {
			String fldN = field.eS();
			int ind = fldN.indexOf('.'); 
			if(ind != -1) {
				fldN = fldN.substring(ind+1).trim();

			}
			Nug cld = Lug.Really(fldN);
			Nug x = resN.getL(cld);
			if(x == null) {
				x  = getDbResult(resN, field);
			}
			if(x == null) {
				x = getFieldNug(field.eS(), resultSet);
			}

			if(x != null) {
				if(x.getHead() != null) {
					n.aS(x.getHead().eS());
				}
				else {
					n.aS(x.eS());
				}
			}
		}		
		else {
			//neither resN nor db no repeating child so get value from resultSet 
			Nug x = getFieldNug(field.eS(), resultSet);
			String s = "";
			if(x != null) {
				s = getValueFromNug(x, seq);
			}
			n.aS(s);
		}
		return n;
	}

	/**
	 * Returns the value of the normal attribute of any element
	 * Eg: <Message_in source = 'mapping name' /> <value> <sys>12</sys> </value> </Message_In>
	 *  
	 * @param normalAtt
	 * @param n 
	 * @param resN - the resultset row
	 * @param cEl 
	 * @param ee
	 * @param resultSet
	 * @return	
	 */
	public Nug Value(Nug normalAtt, Nug n, Nug resN, 
			Nug cEl, ExpressionEvaluator ee, Nug resultSet) {
		Nug acond = normalAtt.getL (lAttribute).getL (lCondition);
		Nug afld = normalAtt.getL (lAttribute).getIA(lfield );
		Nug at = normalAtt.getL (lAttribute).getIA (ltranslation );
		Nug concat = normalAtt.getL (lAttribute).getL(lConcatenation);
		
		if(acond != null) {
			Nug val = processConditionElement(normalAtt.getL(lAttribute), n, false, resN, cEl, ee, resultSet);
			if(val != null && val.getHead () != null && !val.eS ().equalsIgnoreCase("REMOVE_ELEMENT")) {
				Nug y = new Nug(val.getHead().eS(), Lug.really(normalAtt.getL(lAttribute).getIA(lname).eS()));
				n.setIA(y);
			}
		}
		
		if(afld != null) {
			String s = "";
			if(resN != null) {
				String fldN = afld.eS();
				// The upper-cased name keeps any prefix. "ord.qty" is tried first as "qty" and
				// then as "ORD.QTY".
				String ucFldN = fldN.toUpperCase();
				int ind = fldN.indexOf('.');
				if(ind != -1) {
					fldN = fldN.substring(ind+1);

				}
				Nug x = resN.getL (Lug.Really(fldN)); //search by field attribute's name name
				if (x == null) {
					x = resN.getL(Lug.Really(ucFldN));
				}
				if(x == null) {
					//get from db
					x = getDbResult(resN, afld);
				}

				if(x != null) {
					NugCur mls = NugCur.getInst(normalAtt);
					Nug m = null;
					while ((m = mls.getNext()) != null)
					{
						Nug mf = m.getIA (lfield);
						String name1 = null;
						if (mf != null) {
							name1 = mf.eS();
							int k = name1.indexOf(".");
							if (k !=-1) {
								name1 = name1.substring(k+1);
							}
						}
						// An attribute whose field suffix matches the found column gets that
						// column's value, but only when there is no translation. Every other
						// attribute copies its own named value from the mapping.
						if((name1 != null) && (name1.equalsIgnoreCase (x.eSLabel()))) {
							Nug y = new Nug (x.eS(), Lug.Really(m.getIA (lname).eS()));
							if((at == null || y == null)) {
								if(y != null) {
									n.setIA(y);
								}
							}
						}
						else {
							Nug y = m.getIA (lname);
							n.setIA(m.getIA(Lug.Really (y.eS ())));
						}
					}
					mls.release();
				}

			}
			else if (concat !=null) {
				Nug name = normalAtt.getL (lAttribute).getIA (lname);
				Nug att = Lug.Really (name.eS());
				Nug x = processConcatenation(normalAtt.getL (lAttribute), new Nug ("", n.eLabel()), ee, resultSet);
				if(x != null) {
					n.setIA(new Nug (x.eS(), att));
				}
			}

			else {
				// Without a row or concatenation, the first value of the result set field is used,
				// translated when a translation is given.
				Nug x = getFieldNug(afld.eS(), resultSet);
				if(x != null && x.getHead() != null) {
					Nug y = new Nug(x.getHead().eS(), Lug.Really(normalAtt.getL(lAttribute).getIA(lname).eS()));
					if(at != null && y != null) {
						s = fetchAttValue(y.eS (), at.eS (), normalAtt.getL(lAttribute), cEl);
						y.aS(s);
					}
					n.setIA(y);
				}
			}
		}
		Log.addLog(325, "RepeatingValue", normalAtt, n , "BodBuilder:value");
		return n;
	}
	
	/**
	 * Set the normal attibutes to the attribute nug, handles 
	 * conditions and concat. Index work elements are appended as well.
	 * @param normalAtt
	 * @param n
	 * @param chld
	 * @param resN
	 * @param parent
	 * @param ee
	 * @param resultSet
	 * @return
	 */
	public Nug setChildAttributes(Nug normalAtt, Nug n, 
			Nug chld, Nug resN, Nug parent, ExpressionEvaluator ee,
			Nug resultSet) {
		if(normalAtt != null && normalAtt.getL (lAttribute) != null) {
			Nug attName = normalAtt.getL(lAttribute).getIA(lname);
			Nug seq = normalAtt.getL(lsequence );
			if(attName != null) {
				NugCur ac = NugCur.getInst(normalAtt);
				Nug x = null;
				Nug we = null;
				while((x = ac.getNext()) != null) {
					attName = x.getIA(lname);
	
					we  = x.getL(lWorkElement );
					// An index work element's value is raised to at least the sequence. For
					// example, value 1 with sequence 3 becomes 3, and it is never lowered.
					if (we !=null && we.getIA(ltype)!= null && we.getIA(ltype).eS().equalsIgnoreCase ("index")){
						if(seq != null) {
							Nug v = x.getL(lWorkElement).getIA(lvalue);
							if (v!=null && v.eI() < seq.eI()) {
								//raise the index work element's value to the sequence
								x.getL(lWorkElement).getIA(lvalue).aI(seq.eI());
							}
						}
					}
					//superimpose conditions, concat, expression rule etc
					x = addAttributesToNug(chld, x, resN, parent, ee, resultSet);
					if(x != null && attName != null) {
						// The attribute is set as an attribute and also appended as a child. An
						// index work element is appended after it.
						n.setIA (x.getIA (Lug.Really(attName.eS())));
						n.insTail(x.getIA (Lug.Really(attName.eS())));
						
						if (we !=null && we.getIA(ltype)!= null) {
							if (we.getIA(ltype).eS().equalsIgnoreCase ("index")){
								n.insTail (we);
							}
						}
					}
				}
				ac.release();
			}
		}
		return n;
	}
	
	public boolean isSorNoun(Nug translation) {
		if(translation != null && translation.eS().equalsIgnoreCase ("sorlxxref")) {
			return true;
		} else {
			return false;
		}
		
	}
	/**
	 * Inserts a new child to a particular node without removing sibling elements, and changing the parent reference
	 * @param mychld - last element
	 * @param newParent - Element to be inserted into the xml
	 * @param parentName - the parent's name
	 */
	public void insertChildNode(Nug mychld, Nug newParent, String parentName) 
	{
		// Inserts into mychld directly when its label matches parentName. Otherwise the new node
		// goes under matching children, and the search descends further.
		Nug nn = null;
		if(mychld.eSLabel ().equalsIgnoreCase(parentName)) {
			// isChildElement has a side effect. It deletes newParent's children when the parent
			// lacks that label or newParent has children, so it must run before insTail.
			if( !isChildElement(mychld, newParent)) {
				if(newParent.getHead() != null) {
					newParent.delHead();
				}
				mychld.insTail(newParent);				
			}
			return;
		}
		NugCur nc = NugCur.getInst(mychld);
		while((nn = nc.getNext()) != null) {
			if(nn.eSLabel ().equalsIgnoreCase(parentName) && !isChildElement(nn, newParent))
			{
				if(newParent.getHead() != null) {
					newParent.delHead();
				}
				nn.insTail(newParent);
			} else if(nn.getHead() != null) {
				NugCur nc2 = NugCur.getInst(nn);
				Nug y = null;
				while((y = nc2.getNext()) != null) {
					if(y.eSLabel() .equalsIgnoreCase (parentName)) {
						insertChildNode(y, newParent, parentName);
					}
					else if(y.getHead() != null && y.getHead().eSLabel() .equalsIgnoreCase (parentName) ) {
						nc2.setColl(y);
					}
				}
				nc2.release();
			}
		}
		nc.release();
	}
	/**
	 * Removes the elements based on xpath of the attribute tag.
	 * @param parent
	 * @param xpath
	 */
	public void removeElement(Nug parent, String xpath) {
		StringTokenizer st = new StringTokenizer(xpath, ".");
		NugCur nc = NugCur.getInst(parent);
		Nug n = null;
		String el = "";
		while((n = nc.getNext()) != null) {
			if(st.hasMoreTokens()){
				el = st.nextToken();
				if(el.equalsIgnoreCase(n.eSLabel ())  && st.hasMoreTokens()) {
					String s = xpath.substring(xpath.indexOf(el));
					removeElement(n, s);
				}
				else if(el.equalsIgnoreCase(n.eSLabel ())) {
					parent.delL(n.eLabel());
				}
			}
			else if(el.equalsIgnoreCase(n.eSLabel ())) {
				parent.delL(n.eLabel());
			}					
		}
		nc.release();
	}
	/**
	 * Simply adds the element to the xml, this is used in the case of repeating children
	 * @param mychld - the parent.
	 * @param n - child to be added to the parent
	 * @param myparent - parent's name
	 */
	public void alwaysInsertChildNode(Nug mychld, Nug n, String myparent) {
		// Only the first direct child labelled myparent receives n. If there is none, n is
		// appended to mychld itself. No duplicate check is made.
		NugCur nc = NugCur.getInst(mychld);
		Nug nxt = null;
		boolean found = false;
		while(!found && (nxt = nc.getNext()) != null) {
			if(nxt.eSLabel () .equalsIgnoreCase(myparent)) {
				nxt.insTail(n);
				found = true;
			}
		}
		if(!found) {
			mychld.insTail(n);
		}
		nc.release();
	}
	/**
	 * returns true if the parent already has this child
	 * @param parent
	 * @param chld
	 * @return boolean value indicating if this is a child element of the gievn parent
	 */
	public boolean isChildElement(Nug parent, Nug chld) {
		boolean ischld = false;

		// A parent without this label never holds the child, so the child is cleared and false is
		// returned.
		if (parent.getL(chld.eLabel ()) == null) {
			if(chld.getHead() != null)
				chld.delAll();					
			return ischld;
		} else if(chld.getHead() != null) {
			NugCur nc = NugCur.getInst(parent);
			Nug n = null;
			Nug ac = null;
			while ((n = nc.getNext()) != null) {					
				NugCur ac2 = NugCur.getInst(chld);
				while ((ac = ac2.getNext()) != null) {
					ischld = false;
					// Compares attribute values of same-labelled children, case-insensitively,
					// against the child's attributes.
					if(n.eLabel() == chld.eLabel())	{	
						Nug y = n.getIA (ac);
						if(y != null && y.eLabel() == ac.eLabel() && y.eS ().equalsIgnoreCase(ac.eS ())) {
							ischld = true;
						}
					}
				}
				ac2.release();				
			}
			chld.delAll();
			nc.release();
		} 
		else if (parent.getL(chld.eLabel ()) != null) {
			ischld = true;
		}
		return ischld;
	}
	/**
	 * Fetches the value from the nug that is in sequence-th place of the nug,
	 * falling back to the first child's value.
	 * @param n - container containing nuggets.
	 * @param seq - Sequece number
	 * @return the value at the seq+1 th position
	 */
	public String getValueFromNug(Nug n, int seq) {
		// seq is zero-based, so seq 2 returns the third child. Past the end it falls back to the
		// first child, and it returns null when there are no children.
		NugCur nc = NugCur.getInst(n);
		Nug nxt = null;
		int k = 0;
		String val = null;
		while((nxt = nc.getNext()) != null) {
			if(k == seq) {
				val = nxt.eS();
				break;
			}
			k++;
		}
		nc.release();
		if(val == null && n.getHead() != null) {
			val = n.getHead().eS();
		}
		return val;
	}
	/**
	 * Executes instructions one by one on a particular field value.
	 * 
	 * @param nxtC
	 * @param value
	 * @param isDateTime
	 * @param resultSet
	 * @param pass
	 * @param currentElement
	 * @param ee
	 * @return the field that was processed by the instructions
	 */
	public Nug executeAllInstructions(Nug nxtC, Nug value, boolean isDateTime, Nug resultSet, boolean pass, Nug currentElement, 
			ExpressionEvaluator ee) {
		NugCur nc = NugCur.getInst(nxtC);
		Nug insN = null;
		Nug type = null;
		while((insN = nc.getNext()) != null) {
			type = insN.getIA (ltype);
			// Instructions, work elements and conditions are applied in document order, each to
			// the value produced by the one before.
			if(insN.eLabel() == lExecuteInstruction) {
				//value should just be either the original value or a value that is modified for a field
				value = executeInstruction(insN, value, isDateTime, resultSet, 
						ee);
				//nested instructions are run as well
				if(insN.getHead() != null) {
					executeAllInstructions(insN, value, isDateTime, resultSet, pass, currentElement, ee);
				}
			}
			else if(insN.eLabel() == lWorkElement) {
				value = setWorkElement(insN, resultSet, inbound, value, ee);
			}
			else if(insN.eLabel() == lCondition) {
				value = doConditionProcessing(currentElement, currentElement, 
						value, resultSet, inbound, false, ee);
				// Condition processing can leave an Attribute node at the head. It is removed so
				// only the value is passed on.
				if(value.getHead() != null && value.getHead().eLabel() == lAttribute ) {
					value.delHead();
				}
			}
		}
		nc.release();
		return value;
	}
	

}
