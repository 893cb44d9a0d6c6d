/*
 * Expands one repeating element of a mapping definition into output nodes, one set per row of data
 * drawn from an expanded index value, a mapping instruction's results, an embedded BpcsDoc or SQL
 * statements routed through a MsgXCtrl. execute picks a path from the element's condition,
 * attributes and repeating children, and handleRepeating walks the element's nodes and dispatches
 * to the BpcsDoc, conditioned-mapping and SQL-definition expansions. Each expansion clones a
 * template value per row and builds each child mapping through addChildElement and
 * processChildInstructions, which place the results under the value along their xpaths. Fields set
 * by setElement (current element, value, parent, inbound data), plus the always-add flag, row
 * counter and open SQL cursor, are shared across these calls, so setElement comes before execute.
 */
package com.branerix.xmg.runtime;

import com.branerix.xmg.nug.InstFact;
import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

import java.util.StringTokenizer;

public class RepeatingElement extends BodBuilder {

	/**
	 * Label of a flag put on a built node when its children were already placed into the current
	 * value, so addChildElement does not insert the node a second time.
	 */
	public final Nug lAddedChild = Lug.Really("AddedChild");

	/**
	 * Label of the node carrying the text "1" that is sent with every SQL execute message.
	 */
	public final Nug lCollection = Lug.Really("Collection");
	/**
	 * Label that handleRepeating looks for inside a conditioned-mapping node before expanding it
	 * with addRepeatingUsingCondtionedMappings.
	 */
	public final Nug lElement = Lug.really("Element");

	/**
	 * Label of the row-count attribute on a work element; getSqlValue and getSqlValue2 keep it
	 * updated per row, and addRepeatingChildren uses it in place of the sequence number.
	 */
	public final Nug lRowCount = Lug.really("RowCnt");
	public final Nug lDone = Lug.really("Done");
	/**
	 * Label of the attribute set to SQLTEMP on SQL row data merged into the result set;
	 * updateResults merges into nodes carrying it and removeTempResultSetData deletes them by
	 * table.
	 */
	public final Nug ltemp = Lug.really("temp");

	// -----------------------------------------------

	Nug currentElement;
	/**
	 * The node being built for the current element; execute returns it, and several paths replace
	 * it with the node their expansion returns.
	 */
	Nug value;
	/**
	 * Enclosing node used by the insert paths; a null parent given to setElement keeps the earlier
	 * one, and the BpcsDoc expansions fall back to inbound when it is null.
	 */
	Nug parent = null;
	Nug inbound;
	/**
	 * When true, addChildElement inserts children under the parent node with alwaysInsertChildNode
	 * instead of placing them along the xpath; the BpcsDoc and conditioned-mapping expansions turn
	 * it on.
	 */
	boolean alwwayAdd = false;
	private MsgXCtrl msgX;
	/**
	 * Rows or child batches counted during one execute, only when execute was called with countme
	 * true; reset to zero at the start of each execute.
	 */
	int count = 0;
	int sequentialCount = 0;
	/**
	 * Set once handleRepeating meets an index-type work element, making that element's counter the
	 * sequence instead of the result set's sequence attribute.
	 */
	boolean sequencedIndex = false;
	boolean countElement = false;

	/**
	 * SQL cursor opened by makeMsgX for getSqlValue and released by closeCursor; while it is
	 * non-null, nested SQL calls go to getSqlValue2 with their own controller.
	 */
	MsgXCtrl rsMsgx = null;
	BpcsDoc bd = null; 

	/**
	 * Instances come from this factory; getInst casts whatever it hands out to RepeatingElement.
	 */
	private static InstFact instFact = new InstFact("com.branerix.xmg.runtime.RepeatingElement");

	public static InstFact getInstFact() {
		return instFact;
	}

	public static RepeatingElement getInst() {
		return (RepeatingElement) instFact.getInst();
	}


	public void setNonExisting(Nug nonE) {
		this.nonExistingElements = nonE;
	}
	/**
	 * Prepares the builder for a new element: stores the element, value and inbound data and
	 * resets the sequence state and always-add flag. A null p leaves the stored parent from an
	 * earlier call in place.
	 */
	public void setElement(Nug cel, Nug val, Nug p,
			Nug inb) {
		this.currentElement = cel;
		this.value = val;

		if (p != null)
			parent = p;
		else if (parent != null) {
			p = parent;
		}
		sequencedIndex = false;
		sequentialCount = 0;
		inbound = inb;
		alwwayAdd = false;
	}



	/**
	 * Number counted during the last execute; it stays zero unless that call passed countme true.
	 */
	public int getRepeatingCount() {
		return count;
	}

	private void setAlwaysAdd(boolean f) {
		alwwayAdd = f;
	}

	private boolean getAlwaysAdd() {
		return alwwayAdd;
	}

	/**
	 * Builds the value for the current element and returns it. With no condition and a value list
	 * from its attributes, it iterates that list; with no condition but repeating children, it
	 * expands the children once through handleRepeating; otherwise handleRepeating walks the
	 * element with a clone of the attributes. A mapping instruction, when present, is run first
	 * and its result rows drive the children expansion.
	 */
	public Nug execute(boolean countme, ExpressionEvaluator ee, Nug resultSet) {

		Nug cond = this.currentElement.getL(lCondition);
		Nug nAttrib = this.currentElement.getL(lNormalAttribute);
		Nug sqldef = this.currentElement.getL(lSqlDefinition);
		Nug mapInst = this.currentElement.getL(lInstruction);
		Nug attribs = null;
		Nug hasChildren = this.currentElement.getL(lRepeatingChildren);
		Nug hasCondMapping  = currentElement.getL(lConditionedMappings);
		count = 0;
		countElement = countme;
		boolean hasC = false;

		Nug v = this.value;
		this.currentElement.getIA(lxpath);
		Nug wrkEl = null;
		Nug results = null;


		// A conditioned-mapping block without its own condition is treated as the condition, which
		// steers this call to the last branch below.
		if (hasCondMapping != null && cond == null) cond = hasCondMapping;

		//the repeating element iterates the results of its mapping instruction
		if (mapInst != null)
			results = executeInstruction(mapInst, resultSet, ee);

		if (nAttrib != null) {

			// An attribute result labelled as a work element becomes the index or row-count source
			// for the expansions below.
			attribs = this.setMyAttributes(nAttrib, this.value, currentElement, resultSet, parent, ee);
			if (attribs != null && attribs.eLabel() == lWorkElement) wrkEl = attribs;

		}

		// The attributes expanded an index variable into value nodes, so the children are built
		// once for each of those nodes.
		if (attribs != null && attribs.getL(lvalue) != null && cond == null) {
			//we have a work element that is an index variable that has been expanded to the number of iterations

			Nug vn = attribs.getL(lvalue);
			if (vn.eS().equalsIgnoreCase("pass")) attribs.delThis(vn);

			NugCur ncat = NugCur.getInst(attribs.getL(lvalue));
			int seq = 0;
			// One pass per expanded value node, with seq counting passes from zero. A
			// conditioned-mapping node found on v is removed after its pass, so a later pass uses
			// the next such node or, when none is left, the children branch.
			while (ncat.getNext() != null) {
				v.getL(lBpcsDoc); 
				if (v.getL(lConditionedMappings) != null) {
					this.addChildElements(v.getL(lConditionedMappings), v, seq, null, this.parent, ee, resultSet); 
					hasC = true;
				} else if (hasChildren != null) {  
					this.value = processChildren(hasChildren, v, wrkEl, results, this.value, this.currentElement, parent, ee, resultSet);
				} 
				if (v.getL(lConditionedMappings) != null) v.delL(lConditionedMappings);
				seq++;
			}
			ncat.clear();
			ncat.release();
			// If neither children nor conditioned mappings were built, an SQL definition still
			// drives handleRepeating; without one the value's first child is dropped.
			if (hasChildren == null && !hasC) {
				if (sqldef != null && cond == null)
					this.value = handleRepeating(this.currentElement, v, wrkEl, results, this.value, parent, ee, resultSet);
				else if (this.value.getHead() != null) this.value.delHead();
			} else this.value.aS("REPEATING_ELEMENT");

			// The REPEATING_ELEMENT text is what the children branch below checks, so a value
			// already marked this way is not expanded again there.
			if (sqldef == null) this.value.aS("REPEATING_ELEMENT");

		} else if (cond == null && hasChildren != null) {
			if (hasChildren != null && !this.value.eS().equalsIgnoreCase("REPEATING_ELEMENT")) {

				boolean done = false;
				// Attributes returned as an ordinary node replace v, and a REMOVE_ELEMENT result
				// skips the expansion entirely.
				if (attribs != null &&  wrkEl == null) {
					done = attribs.eS().equalsIgnoreCase("REMOVE_ELEMENT");
					v = attribs;
				}

				if (!done)
					this.handleRepeating(this.currentElement, v, wrkEl, results, this.value, parent, ee, resultSet);

			} 

		} else {

			//the for loop has a condition that refers to the bpcs document
			//we then need to iterate all of the values
			if (attribs != null)
				v = (Nug) attribs.clone();
			else v = this.value;

			this.currentElement.getIA(lxpath);
			this.value = this.handleRepeating(this.currentElement, v, wrkEl, results, this.value, parent, ee, resultSet);

		}


		while (this.value.getL(lRepeatingElement) != null) this.value.delL(lRepeatingElement);

		return this.value;  

	}


	/**
	 * Adds the children once per row of the mapping-instruction results, or once in total when
	 * there are none. The sequence starts from an index work element's value, or zero without one,
	 * and rises by one per row, so index 3 with two rows gives seq 3 then 4. With no results, a
	 * positive index value takes the sequence from resultSet instead, and a value already reading
	 * REMOVE_ELEMENT gets no children. The value is marked REPEATING_ELEMENT afterwards.
	 */
	public Nug processChildren(Nug chlN, Nug v, Nug wrkEl, Nug results, Nug value, 
			Nug cel, Nug parent, ExpressionEvaluator ee, Nug resultSet) {

		int seqcnt = 0;
		if (wrkEl != null && wrkEl.getIA(ltype) != null && wrkEl.getIA(ltype).eS().equalsIgnoreCase("index")) 
			seqcnt = wrkEl.getIA(lvalue).eI();

		int seq = 0;
		if (results != null && results.getHead() != null) {
			NugCur c = NugCur.getInst(results);
			Nug nxt = null;
			while ((nxt = c.getNext()) != null) {
				//for each processed mapping
				//if we have an indexing variable lets change that value
				if (seqcnt >= 0) {
					seq = seqcnt;
					reValue(nxt, v, cel, seqcnt);
					seqcnt++;
				}

				this.addChildElements(chlN, v, seq, nxt, parent, ee, resultSet); 

			}
			c.release();
			value.aS("REPEATING_ELEMENT");

		} else if (!value.eS().equalsIgnoreCase("REMOVE_ELEMENT")) {
			//No results from a mapping instruction
			//just add the children to the value one time

			//if there is an indexing variable 
			//we need to reset it to that sequence number.
			if (seqcnt > 0) {
				seq = resultSet.getIA(lsequence).eI();
				reValue(cel, v, cel, seq);
			}

			this.addChildElements(chlN, v, seq, resultSet, parent, ee, resultSet); 
			value.aS("REPEATING_ELEMENT");
		}


		return value;

	}

	/**
	 * Walks the repeating element's direct nodes in order and dispatches on each label. Only the
	 * first condition node is evaluated; its pass result, its conditioned mappings and any BpcsDoc
	 * on the value then choose between per-row expansion from the document, a single children
	 * pass, or switching the cursor to an SQL definition. Other labels handle repeating children,
	 * attributes with index work elements, instructions that fetch a BpcsDoc, SQL definitions and
	 * conditioned mappings. Returns the value, which several branches replace.
	 */
	public Nug handleRepeating(Nug repeatingElement, 
			Nug v, Nug wrkEl, Nug results, Nug value, Nug parent , ExpressionEvaluator ee, Nug resultSet) {

		NugCur nc = NugCur.getInst(repeatingElement);
		Nug nxt = null;
		boolean pass = true;
		Nug attribs = null;
		int seqcnt = 0;
		int seq = 0;
		boolean condT = false;
		while ((nxt = nc.getNext()) != null) {

			if (nxt.eLabel() == lCondition && !condT) {
				// A temporary lRepeatingElement child sits on the value only while the condition
				// is processed and is removed right after the pass flag is read.
				value.insTail(new Nug("true", lRepeatingElement));
				value = this.doConditionProcessing(repeatingElement, repeatingElement, value, resultSet, this.inbound, pass, ee);
				if (value.getL(lpass) != null) pass = value.getL(lpass).eBoo();
				value.delL(lRepeatingElement);

				condT = true;
				// Per-row expansion needs conditioned mappings on the value or inside its
				// condition, a BpcsDoc holding the rows, and a passing condition.
				if ((value.getL(lConditionedMappings) != null &&  value.getL(lBpcsDoc) != null && pass )||
						(value.getL(lCondition) != null &&  value.getL(lCondition).getL(lConditionedMappings) != null && value.getL(lBpcsDoc) != null && pass )) {  
							this.addRepeatingUsingBpcsDoc(value, repeatingElement, wrkEl, seq, parent, ee, resultSet);

							value = removeExtras(value);
							if (value.getL(lvalue) != null && value.getHead() != null) 
								while (value.getL(lvalue) != null) value.delL(lvalue); 

						} else if (value.getL(lConditionedMappings) != null && pass) {  
							//value is the translated value

							this.addRepeatingChildren(value.getL(lConditionedMappings), v, repeatingElement, wrkEl, results, value, seq, parent, ee, resultSet); 
							value = removeExtras(value);
							if (value.getL(lvalue) != null && value.getHead() != null) 
								while (value.getL(lvalue) != null) value.delL(lvalue); 

						} else if (pass && value.getL(lSqlDefinition) != null && pass){    
							nxt = value;
							nc.setColl(nxt);
							nc.clear();
						} else if (nxt.getL(lSqlDefinition) != null && pass) {    
							nc.setColl(nxt);
							nc.clear();
						}


			} else if (nxt.eLabel() == lConditionedMappings && value.getL(lBpcsDoc) != null ) {
				this.addRepeatingUsingBpcsDoc(value, repeatingElement, wrkEl, seq, parent, ee, resultSet);

				value = removeExtras(value);
				if (value.getL(lBpcsDoc) != null) value.delL(lBpcsDoc);

				if (value.getL(lvalue) != null && value.getHead() != null) 
					while (value.getL(lvalue) != null) value.delL(lvalue); 

				NugCur nc2 = NugCur.getInst(value);
				Nug nxt2 = null;
				while ((nxt2 = nc2.getNext()) != null) {
					if (nxt2.getL(lBpcsDoc) != null) nxt2.delL(lBpcsDoc);
				}
				nc2.release();


			} else if (nxt.eLabel() == lRepeatingChildren) {
				this.addRepeatingChildren(nxt, v, repeatingElement, wrkEl, results, value, seq, parent, ee, resultSet); 

			} else if (value.getL(lBpcsDoc) == null &&(nxt.eLabel() == lNormalAttribute && (wrkEl != null)
					|| (this.currentElement.getL(lExecuteInstruction) != null && nxt.eLabel() == lNormalAttribute))) {
				attribs = this.setAttributes(repeatingElement, value, ee, resultSet);
				if (attribs != null && attribs.eLabel() == lWorkElement) wrkEl = attribs;

				// An index work element sets the sequence from resultSet's lIndex when present,
				// else from its own value; e.g. work value 5 with no lIndex gives seq 5, which is
				// also written into the value's sequence attribute when it has one.
				if (wrkEl != null && wrkEl.getIA(ltype) != null && wrkEl.getIA(ltype).eS().equalsIgnoreCase("index")) {

					sequencedIndex = true;
					Nug indexed = resultSet.getIA(lIndex);
					if (seqcnt == 0 && indexed == null) {
						seqcnt = wrkEl.getIA(lvalue).eI();
					} else if (indexed != null) seqcnt = indexed.eI();
				}

				if (seqcnt > 0) {
					if (this.sequencedIndex) {
						seq = seqcnt;
					} else if (resultSet.getIA(lsequence) != null) seq = resultSet.getIA(lsequence).eI();
					else  seq = seqcnt;
					if (value.getIA(lsequence) != null) value.getIA(lsequence).aI(seq);
				}

			} else if (nxt.eLabel() == lExecuteInstruction && repeatingElement.getL(lConditionedMappings) != null) {
				if (value.getL(lBpcsDoc) == null) {
					Nug myinst = this.fetchInstruction(nxt.getIA(lname).eS());

					Nug res = this.executeInstruction(myinst, resultSet, ee);
					if (res.eLabel() != lBpcsDoc && res.getHead() != null) {
						Nug n = new Nug("", lBpcsDoc);
						n.insHead(res.getHead());
						res = n;
					}
					value.insTail(res);
					res = null;
				}

			} else if (nxt.eLabel() == lSqlDefinition) {
				if (value.eS().equalsIgnoreCase("REMOVE_ELEMENT")) value.aS(""); //name has to exist when invoking addRepeatingChildren; field may be set
				// The SQL expansion may return another node, which replaces value for the rest of
				// this walk.
				value = this.addRepeatingUsingSqlDefinition(value, nxt, wrkEl, seq, parent, ee, resultSet, repeatingElement);    

			} else if (nxt.eLabel() == lConditionedMappings && nxt.getL(lElement) != null) {
				this.addRepeatingUsingCondtionedMappings(value, nxt, wrkEl, seq, parent, ee, resultSet, repeatingElement);
			} else if (nxt.eLabel() == lExecuteInstruction) {
				//Does this instruction have a condition? Execute it.
				Nug myinst = this.fetchInstruction(nxt.getIA(lname).eS());
				// Only a general-type instruction that has a condition is evaluated here; other
				// instructions are ignored by this branch.
				if (myinst !=null && myinst.getIA(ltype) != null && 
						myinst.getIA(ltype).eS().equalsIgnoreCase("general") && 
						myinst.getL(lCondition) != null) {
					value = this.doConditionProcessing(repeatingElement, myinst, value, resultSet, this.inbound, pass, ee);
				}

			} else if (nxt.eLabel() == lNormalAttribute) attribs = this.setAttributes(repeatingElement, value, ee, resultSet);
		}
		nc.release();
		return value;
	}

	/**
	 * Expands one copy of the value per row of its BpcsDoc. The mappings to build come from the
	 * value, then its condition, then the repeating element. Each row gets a fresh clone of the
	 * cleaned template, optionally an attribute copied from a row field, renumbering through
	 * reValue and a one-row BpcsDoc; the copy is appended to the value unless it carries a false
	 * pass flag. Always-add is on during the loop, and the value finally gets a true repeating
	 * attribute.
	 */
	public void addRepeatingUsingBpcsDoc(Nug value, Nug repeatingElement, 
			Nug wrkEl,int numAttributes, Nug parent, ExpressionEvaluator ee, Nug resultSet) {


		Nug pcond  = value.getL(lCondition);
		Nug batchElement = repeatingElement.getIA(lbatchElement);
		Nug bd = value.getL(lBpcsDoc);
		Nug elements = value.getL(lConditionedMappings);
		if (elements == null && pcond != null) elements = value.getL(lCondition).getL(lConditionedMappings);

		Nug att = repeatingElement.getL(lNormalAttribute);

		if (elements == null && repeatingElement.getL(lConditionedMappings) != null) 
			elements = repeatingElement.getL(lConditionedMappings);

		NugCur bpcsData = NugCur.getInst(bd);
		boolean hasField = false;

		// bd was captured before deleteChildren strips documents, pass flags, mappings and value
		// children from value, so the clone taken below is a bare per-row template.
		value = this.deleteChildren(value);  

		// -1 means no index work element; then rows are renumbered through reValue with -1 only
		// when numAttributes is positive.
		int seqcnt = -1;
		if (att != null && att.getL(lAttribute).getIA(lfield) != null) hasField = true; 

		//Loop around all the bpcsdata
		Nug nxt = null;

		//Get this back to seq variable
		if (wrkEl != null && wrkEl.getIA(ltype) != null && wrkEl.getIA(ltype).eS().equalsIgnoreCase("index"))
			seqcnt = wrkEl.getIA(lvalue).eI();

		Nug val = null;
		//The copy of the value is cloned for each row
		Nug cpy = (Nug) value.clone();
		this.setAlwaysAdd(true);
		while ((nxt = bpcsData.getNext()) != null) {
			if (this.countElement) this.count++;

			if (hasField) {
				// A field given as table.column loses its table prefix whatever the row's label
				// is, e.g. ORDERS.QTY is looked up as QTY; the row's value for it is set on the
				// template under the attribute's name.
				Nug fld = Lug.Really(att.getL(lAttribute).getIA(lfield).eS());
				if (fld != null) {
					int k = fld.eS().indexOf('.'); 
					String fldV = fld.eS();
					if (k != -1) {
						//strip the table prefix from the field name
						String tab  = fld.eS().substring(0, k);
						if (nxt.eSLabel().equals(tab) ) fldV = fld.eS().substring(k+1);
						else
						{
							fldV = fld.eS().substring(k+1);							
						}

						fld = Lug.Really(fldV);
					} 
				}
				Nug atName = att.getL(lAttribute).getIA(lname);
				cpy.setIA(new Nug(nxt.getL(fld).eS(), Lug.really(atName.eS()))); 
			}

			if (batchElement != null) this.setCount(this.getCount() + 1);

			// Each row node's own integer value is the sequence handed to the children.
			int seq = nxt.eI();
			if (val != null) nxt.insHead(val); 

			if (seqcnt >= 0) {
				this.reValue(nxt, cpy, repeatingElement, seqcnt);  
				seqcnt++;
			} else 	if (numAttributes > 0) 
				this.reValue(nxt, cpy, repeatingElement, -1);

			Log.addLog(327, "addRepeatingUsingBpcsDoc", value, repeatingElement, "RepeatingElement");

			Nug nbc = new Nug("", lBpcsDoc);
			nbc.insTail(nxt);

			Nug x = (Nug) cpy.clone();
			x.insTail(nbc);
			//x is the bpcsdoc that is used by the chlElements
			if (parent == null) parent = this.inbound;    

			// x is both the value holding the one-row document and the target receiving the built
			// children, while nxt is passed as the result row.
			this.addRepeatingChildren(elements, x, repeatingElement, wrkEl, nxt, x, seq, parent, ee, resultSet);
			nbc.delAll();

			// A pass flag that is true counts as absent, so only a false pass keeps the copy out
			// of value and clears value's own pass flag.
			Nug p = x.getL(lpass);
			if (p != null && p.eBoo()) p = null;

			nbc = null; //reset for next pass   
			x = this.deleteChildren(x);

			while (x.getL(lRepeatingElement) != null) x.delL(lRepeatingElement);
			if (x.getL(lCondition) != null) x.delL(lCondition);

			if (p == null) value.insTail(x); 
			if (p != null) value.delL(lpass);

			x = null;	

		}

		this.setAlwaysAdd(false);
		cpy.delAll();
		cpy = null;

		if (value.getL(lCondition) != null) value.delL(lCondition);
		if (value.getL(lBpcsDoc) != null) value.delL(lBpcsDoc);
		//repeating should be last always.
		value.setIA(new Nug("true", lRepeatingElement));
		bpcsData.release();

	}

	/**
	 * Strips every pass flag, BpcsDoc, conditioned-mapping and value child in place and returns
	 * the same node.
	 */
	protected Nug deleteChildren(Nug value) {
		while (value.getL(lpass) != null) value.delL(lpass);
		while (value.getL(lBpcsDoc) != null) value.delL(lBpcsDoc);
		while (value.getL(lConditionedMappings) != null) value.delL(lConditionedMappings);
		while (value.getL(lvalue) != null) value.delL(lvalue);

		return value;
	}

	/**
	 * Builds each child mapping from a clone of chlElements into value through addChildElement,
	 * passing resN as the row. A child's own conditions are folded into one envelope, and v's
	 * first condition, minus its mappings, is appended to every child. A row count on a work
	 * element that is untyped or index-typed replaces seq, e.g. lRowCount 4 makes every child here
	 * use sequence 4. The count rises once per call when counting.
	 */
	public void addRepeatingChildren(Nug chlElements, Nug v, 
			Nug repeatingElement, Nug wrkEl, Nug resN, Nug value, int seq, Nug parent, ExpressionEvaluator ee, Nug resultSet) {

		Nug nxtC = null;   
		Nug chE =  (Nug) chlElements.clone();
		NugCur nc = NugCur.getInst();
		nc.setColl(chE);           
		if (this.countElement) this.count++;

		//a row count on the work element overrides the sequence
		if (wrkEl != null && wrkEl.getIA(ltype) == null && wrkEl.getIA(lRowCount) != null)
			seq = wrkEl.getIA(lRowCount).eI();
		else if (wrkEl != null && wrkEl.getIA(ltype) != null && wrkEl.getIA(ltype).eS().equalsIgnoreCase("index") && wrkEl.getIA(lRowCount) != null)
			seq = wrkEl.getIA(lRowCount).eI();

		while ((nxtC = nc.getNext()) != null) {
			Nug nxt = (Nug) nxtC.clone();

			if (nxt.getL(lCondition) != null)
				nxt = this.setConditions(nxt);
			if (v.getL(lCondition) != null)
				nxt = this.addConditionToElement(v, nxt);  

			if (resN != null) 
				this.addChildElement(nxt, value, repeatingElement, resN, seq, parent, ee, resultSet);
			else 
				this.addChildElement(nxt, value, repeatingElement, null, seq, parent, ee, resultSet);

			nxt = null;

		}
		if (chE != null) chE.delAll();
		chE = null;
		nc.release();

		//clear the REPEATING_ELEMENT marker that processChildren sets on the value
		if (value.eS().equalsIgnoreCase("repeating_element")) value.aS("");

	}

	/**
	 * Moves every direct condition child of nxt into one new condition envelope appended at its
	 * tail, e.g. two sibling conditions end up as one condition node holding both.
	 */
	public Nug setConditions(Nug nxt) {

		Nug env = new Nug("", lCondition);
		Nug n = null;
		NugCur nxtC1 = NugCur.getInst(nxt);

		//gather all conditions into one envelope
		while ((n = nxtC1.getNext()) != null) {
			if (n.eLabel() == lCondition)	 env.insTail(n);   
		}
		nxtC1.release();
		while (nxt.getL(lCondition) != null) nxt.delL(lCondition);
		nxt.insTail(env);
		return nxt;
	}

	/**
	 * Appends a clone of v's first condition to nxt with that clone's first conditioned-mapping
	 * block removed, so the child carries the enclosing condition but not its mappings.
	 */
	public Nug addConditionToElement(Nug v, Nug nxt) {

		Nug ccond = (Nug) v.getL(lCondition).clone();
		if (ccond.getL(lConditionedMappings) != null) ccond.delL(lConditionedMappings);
		nxt.insTail(ccond);
		ccond = null;

		return nxt;

	}

	/**
	 * Builds one output node for a single child mapping and places it into value. A condition
	 * child with conditioned mappings is evaluated first and replaced by the first chosen mapping,
	 * returning early when none is chosen. The node is named from the mapping, seeded from an
	 * outbound lookup or default, filled from a result field, translated and run through
	 * processChildInstructions. The pass result and the expression rule then decide whether it is
	 * expanded from a BpcsDoc, inserted under value, or dropped.
	 */
	public void addChildElement(Nug mychild, Nug value, 
			Nug parent1, Nug resN, int seq, Nug parent, ExpressionEvaluator ee, Nug resultSet) {

		Nug bpcsDoc = value.getL(lBpcsDoc);
		value.getL(lCondition);

		Nug child = (Nug) mychild.clone();

		boolean pass = true;
		if (child != null && child.eLabel() == lCondition) {
			if (child.getL(lConditionedMappings) != null) {
				Nug env = new Nug("", lCondition);
				env.insTail(child);

				if (value.getL(lpass) != null) value.delL(lpass);
				Nug x = processConditional(value, env, false, null, ee, resultSet);

				if (x.getL(lpass) != null) pass = x.getL(lpass).eBoo();
				if (x.getL(lConditionedMappings) != null) child = x.getL(lConditionedMappings).getHead();
				x = null;
				env = null;

				if (value.getL(lConditionedMappings) != null) value.delL(lConditionedMappings);
			} 
			if (child == null) return;  
		}

		NugCur chlAL = NugCur.getInst(child.getInstaTellMe());

		Nug xp = chlAL.getL(lxpath);
		Nug field = chlAL.getL(lfield);
		Nug translation = chlAL.getL(ltranslation);
		Nug rule = chlAL.getL(lexpressionRule);

		boolean alwaysAdd = true;
		boolean addift = true;
		boolean addiff = false;
		if (child != null && child.getL(lNormalAttribute) != null) 
			child = updateAttributeIndex(child, seq);

		// Each rule sets exactly one flag, e.g. addelementiffalse leaves only addiff true, so the
		// node is added only when pass ends false; with no rule both alwaysAdd and addift stay
		// true and an unrecognised rule clears all three.
		if (rule != null) {
			alwaysAdd = rule.eS().equalsIgnoreCase("alwaysaddelement");
			addift = rule.eS().equalsIgnoreCase("addelementiftrue");
			addiff = rule.eS().equalsIgnoreCase("addelementiffalse");

		} else alwaysAdd = true;

		boolean isRepeating = chlAL.getL(lRepeatingElement) != null && chlAL.getL(lRepeatingElement).eS().equalsIgnoreCase("true");
		Nug defValue = chlAL.getL(lvalue);

		Nug nameN = chlAL.getL(lname);
		String xpath = null;
		String srid = null;

		if (chlAL.getL(lsrid) != null) srid = chlAL.getL(lsrid).eS();
		if (xp != null) xpath = xp.eS();

		// The value's plain leaves are copied into the non-existing elements, which updateMyRs
		// then merges into resultSet before the lookups below.
		this.updateSqlTemp(value);
		resultSet =  this.updateMyRs(resultSet);

		// The node starts as a single space, which the trimmed-length check below treats as empty,
		// letting a default value replace it.
		Nug n  = new Nug(" ",  Lug.Really(nameN.eS()));

		Nug ainbPath = chlAL.getL(linboundPath);
		Nug searchEl = chlAL.getL(lsearchElement);
		if (ainbPath != null && searchEl != null) {
			Nug ret = this.getOutboundMessageValue(ainbPath, searchEl, resultSet);
			if (ret != null) n.aS(ret.eS());
		}

		if (defValue != null && n.eS().trim().length() == 0) n.aS(defValue.eS());

		// A field lookup replaces the node, and a structured result is reduced to its first child.
		if (field != null)  {
			n = setChildFieldValue(field, resN, n, seq, resultSet);
			//n should be repeating data structure.
			if (n != null && n.getHead() != null) n = n.getHead();

		}

		//if this is a string value and we have replacement values
		if (translation != null && !translation.eS().equalsIgnoreCase("none"))
			n.aS(getLxToBodId(n.eS(),translation.eS(), child, child));

		n = processChildInstructions(child, resN, n, parent, bpcsDoc, alwaysAdd, xpath, seq, inbound, ee, resultSet, value);

		Nug neveradd = n.getL(lNeverAddElement);
		//pass comes back from processChildInstructions
		if (n.getL(lpass) != null) pass = n.getL(lpass).eBoo();
		// REMOVE_ELEMENT from the instructions forces pass false and clears the text, so only
		// alwaysaddelement or addelementiffalse can still add the node.
		if (n.eS().equals("REMOVE_ELEMENT")) {
			pass = false;
			n.aS("");
		}

		// For a mapping marked srid with a non-blank value, a variation id is refreshed using type
		// datetime unless resultSet names another through lUseVariation.
		if ((srid  != null && srid.equalsIgnoreCase("true") && n.eS() != null && n.eS().trim().length() > 0)) {
			Nug varid = n.getIA(lvariationID);  
			//if a sor system then use the sor noun
			if (isSorNoun(translation)) n = makeSorSystem(n);

			if (varid != null) {  
				String vtype = "datetime";
				if (resultSet.getL(lUseVariation) != null) vtype = resultSet.getL(lUseVariation).eS();
				String variationid = updateXID(n, security, noun, vtype);
				varid.aS(variationid);
				n.setIA(varid);
			}   

			this.setSrid(child, n);
		}

		// A passing node that still holds a BpcsDoc is expanded per row only when the mapping is
		// repeating; each top-level node of the result is copied into value only if value has no
		// child of that label yet.
		if (pass && n.getL(lBpcsDoc) != null ) {   
			//this value needs to be a list
			if (pass && isRepeating && n.getL(lBpcsDoc) != null) {
				this.addRepeatingUsingBpcsDoc(n, value, null, 0, parent, ee, resultSet);

				NugCur nc = NugCur.getInst(n);
				Nug nxt = null;
				while ((nxt = nc.getNext()) != null) {
					if (value.getL(nxt.eLabel()) == null ) {
						value.insTail(nxt);
					}
				} 
				nc.release();
			} 
		} else if ((neveradd == null && pass && (alwaysAdd || addift)) || (!pass && (addiff || alwaysAdd))) {

			//-----------------------------------------------
			Nug chlAdded = n.getL(lAddedChild);	   

			// A node with children that neither it nor the mapping marks as repeating has its
			// children removed before insertion.
			if (n.getHead() != null && n.getIA(lRepeatingElement) == null &&  child.getIA(lRepeatingElement) == null) n.delAll();
			if (chlAdded == null) {
				if (n.getL(lpass) != null) n.delL(lpass);
				// Always-add is dropped when value and parent differ in label, sending insertion
				// to xpath placement through setChildInBod instead.
				if (value != null && parent != null && value.eLabel() != parent.eLabel()) this.setAlwaysAdd(false);

				if ((this.getAlwaysAdd() && alwaysAdd) && parent != null) {

					// Missing intermediate xpath nodes are created around n before it is inserted
					// under the parent.
					if (!this.hasParentNode(xp.eS(), n, value)) {
						n = this.addParent(xp.eS(), n, value);
					}

					this.alwaysInsertChildNode(value, n, parent);

				} else {
					// Children of a non-repeating node are placed one by one along the xpath, an
					// SQL-array value takes the node as is, and any other node is placed itself.
					Nug isRepC = child.getIA(lRepeatingElement);
					if (n.getHead() != null && isRepC == null) {
						if (n.getL(lConditionedMappings) !=  null) n.delL(lConditionedMappings);
						if (n.getL(lSqlDefinition) !=  null) n.delL(lSqlDefinition);

						NugCur ncR = NugCur.getInst(n);
						Nug al = null;
						ncR.clear();
						while ((al = ncR.getNext()) != null) {
							this.setChildInBod(al, child, value, xpath);
						}
						ncR.release();
					} else if (value.getL(lisSqlArrayType) != null) {
						value.insTail(n);
					} else this.setChildInBod(n, child, value, xpath); 
				}
			}

		} else {
			// The node is dropped; pass and added-child markers are cleared from value and from
			// the node.
			Nug x = null;
			boolean reset = false;

			while (value.getL(lpass) != null) value.delL(lpass); 
			if (value.getL(lAddedChild) != null) value.delL(lAddedChild);
			if (n.getL(lAddedChild) != null) n.delL(lAddedChild);
			if (pass && n.getL(lpass) != null) n.delL(lpass);
		}

		// A failing pass is recorded on value only when value is empty, has no pass flag yet and
		// the node itself carried one.
		if (value.getL(lpass) == null && n.getL(lpass) != null && !pass && value.getHead() == null) {
			value.insTail(new Nug(pass, lpass));
		}

		if (n.getL(lAddedChild) != null) n.delL(lAddedChild); 
		if (chlAL != null) chlAL.release();
		if (value.getL(lConditionedMappings) != null) 
			value.delL(lConditionedMappings);

		child = null;

	}

	/**
	 * e.g. seq 2 sets or overwrites the value attribute of every such attribute to 2 and removes
	 * its index work element child.
	 */
	public Nug updateAttributeIndex(Nug child, int seq) {
		//This method updates the 'attributes that are used as indexing variables and have expanded to the value attribute
		//Need to replace it with the seq value that represents the iteration of the repeating element.

		NugCur nc = NugCur.getInst(child);
		Nug n = null;

		while ((n = nc.getNext()) != null) {
			if (n.eLabel() == lNormalAttribute) {
				//loop through each of the normal attributes.

				NugCur nca = NugCur.getInst(n);
				Nug a = null;

				while ((a = nca.getNext()) != null) {

					Nug we = a.getL(lWorkElement);

					if (we != null && we.getIA(ltype) != null && (we.getIA(ltype).eS().equalsIgnoreCase("index"))) {
						if (a.getIA(lvalue) == null) {
							a.setIA(new Nug(seq, lvalue));
						} else	a.getIA(lvalue).aI(seq);
						a.delL(we);
					}

				}
				nca.release();
			}
		}

		nc.release();
		return child;

	}

	public void updateSqlTemp(Nug value) {
		//Copies the non-structural leaf entries of the value into the non-existing elements.

		NugCur ncv = NugCur.getInst( (Nug) value.clone());
		NugCur nsrsn = NugCur.getInst( this.getNonExisting());

		Nug a = null;
		Nug v = null;
		boolean found = false;

		while(!found && (a = ncv.getNext()) != null) {
			// Structural children and any node with children are skipped; each remaining leaf
			// overwrites the text of the same-labelled non-existing entry or is appended to that
			// list.
			if (a.eLabel() != lCondition && a.eLabel() != lConditionedMappings && a.eLabel() != lBpcsDoc && 
					a.eLabel() != lSqlDefinition && a.eLabel() != lisSqlArrayType &&a.eLabel() != lpass && a.getHead() == null) {

				Nug mc = nsrsn.getL(a.eLabel());
				if (mc != null) mc.aS(a.eS());
				else nsrsn.insTail(a);
				nsrsn.clear();
			}
		}
		nsrsn.release();
		ncv.release();

	}

	/**
	 * Merges this builder's non-existing elements into curRs. When curRs already has such a block,
	 * a clone of it is updated label by label, overwriting text or appending new labels, and
	 * replaces the original; otherwise the builder's own block is appended when it has children.
	 * Returns curRs.
	 */
	public Nug updateMyRs(Nug curRs) {
		if (curRs.getL(lNonExisting) != null) {
			Nug n = (Nug) curRs.getL(lNonExisting).clone();
			if (n != null) {
				Nug ne = this.getNonExisting();
				NugCur neC = NugCur.getInst(ne);
				Nug e = null;
				while ((e = neC.getNext()) != null) {

					if (n.getL(e.eLabel()) != null) {
						n.getL(e.eLabel()).aS(e.eS());
					} else {
						n.insTail(e);
					}
				}
				neC.release();
				curRs.delL(lNonExisting);
				curRs.insTail(n);
			}

			n = null;
		} else {
			Nug ne = this.getNonExisting();
			if (ne != null && ne.getHead() != null) {
				curRs.insTail(ne);
			}
		}

		return curRs;
	}

	/**
	 * Walks the dot-separated xpath, ignoring case, and reports whether n still needs a parent
	 * chain. e.g. xpath Order.Line.Qty with value Order gives false for n Qty or Line, since their
	 * label occurs, and true for n Price; it is also false when value's label is the last token.
	 */
	public boolean hasParentNode(String xp, Nug n, Nug value) {
		StringTokenizer st = new StringTokenizer(xp, ".");
		String s = null;
		boolean p = true;
		while (p && st.hasMoreTokens()) {
			s = st.nextToken();
			if (s.equalsIgnoreCase(value.eSLabel())) {
				if (st.hasMoreTokens() ) {
					s = st.nextToken();
					if (s != null && s.equalsIgnoreCase(n.eSLabel())) p = false;
				} else p = false;
			} else if (s != null && s.equalsIgnoreCase(n.eSLabel())) p = false;
		}
		return p;
	}

	/**
	 * Builds the chain of nodes for the xpath tokens after parentN's label, reusing n where its
	 * label occurs and creating empty nodes otherwise, and returns the top of the chain. e.g.
	 * xpath Order.Line.Qty with parentN Order and n Qty returns a new Line node holding n; if
	 * parentN's label never occurs, n itself is returned.
	 */
	public Nug addParent(String xp, Nug n, Nug parentN) {
		StringTokenizer t = new StringTokenizer(xp, ".");
		String ts  = null; 
		boolean found = false;
		Nug newP = n;
		Nug p = null;

		while (t.hasMoreTokens()) {
			ts = t.nextToken();
			if (ts.equalsIgnoreCase(parentN.eSLabel())) found = true;
			else if (found) {
				if (p == null) {
					newP = ts.equalsIgnoreCase(n.eSLabel()) ? n : new Nug("", Lug.Really(ts));
					p = newP;  
				} else { 
					if (!ts.equalsIgnoreCase(n.eSLabel())) {
						p.insTail(new Nug("", Lug.Really(ts)));  
					} else p.insTail(n);  
					p = p.getHead();
				}
			}
		}

		return newP;
	}

	/**
	 * Puts n under the first direct child of mychld whose label matches parN's text, ignoring
	 * case, or appends it to mychld when none matches or parN is null.
	 */
	public void alwaysInsertChildNode(Nug mychld, Nug n, Nug parN) {

		String myparent = null;
		if (parN != null) myparent = parN.eS(); 
		NugCur nc = NugCur.getInst(mychld);
		Nug nxt =  null;
		boolean found = false;

		while (!found &&  (nxt = nc.getNext()) != null) {
			if (nxt.eSLabel().equalsIgnoreCase(myparent)) {
				nxt.insTail(n);
				found = true;
			}
		}

		if (!found) {
			mychld.insTail(n);
		}
		nc.release();
	}

	/**
	 * Places n into value along a dot-separated xpath. After the token matching value's label,
	 * each intermediate token is descended into and created when missing, unless n holds a child
	 * named like the last segment. At n's own label, n is appended to the node reached; if value's
	 * label never matched, value takes n's attributes and text and loses its children. e.g.
	 * Order.Line.Qty with value Order and n Qty appends n under Order's Line child.
	 */
	public void setChildInBod(Nug n, Nug child, Nug value, String xpath) {

		StringTokenizer st = new StringTokenizer(xpath, ".");
		String el = xpath.substring(xpath.lastIndexOf(".")+1);
		boolean inP  = n.getL(Lug.Really(el)) != null;
		String name = value.eSLabel();
		boolean found = false;
		Nug mychld = null;
		String myparent =null;
		String mytoken = null;

		String cName = n.eSLabel();
		Nug newC = null;
		Nug nLabel = null;
		//Must be a repeating element when value is already used.

		while (st.hasMoreTokens()) {
			mytoken = st.nextToken();
			if (mytoken.equalsIgnoreCase(name) && st.hasMoreTokens()) {
				found = true;
				mychld = value;
				myparent = mytoken;

			} else if (found && !mytoken.equalsIgnoreCase(cName) && mychld != null) {
				nLabel = Lug.Really(mytoken);
				if (mychld.getL(Lug.Really(mytoken)) == null && !inP) {
					newC = new Nug("", nLabel);
					mychld.insTail(newC);
				}
				mychld = mychld.getL(nLabel);
				myparent = mytoken;
			} else if (mytoken.equalsIgnoreCase(cName)) {
				if (mychld == null) {
					mychld = value;

					if (n.getInstaTell() != null) {
						NugCur x = n.getInstaTell().getNCColl();
						Nug y = null;
						while ((y = x.getNext()) != null) {
							mychld.setIA(y);
						}
						x.release();
					}

					mychld.aS(n.eS());
					mychld.delAll();

				} else mychld.insTail(n);
			}
		}
	}

	/**
	 * Runs a child mapping's instruction nodes in order to compute its node n, stopping after an
	 * arithmetic work element. Attributes are evaluated with the current seq, and an index work
	 * element among them replaces seq for later steps. The first condition may expand conditioned
	 * mappings through handleRepeating or switch the cursor to an SQL definition, and other
	 * instructions rewrite n. The pass result travels back on n, and lAddedChild on n marks
	 * results already placed into curVal.
	 */
	public Nug processChildInstructions(Nug child, Nug resN, 
			Nug n, Nug parent, Nug bpcsDoc, boolean alwaysAdd, 
			String xpath, int seq, Nug inbound, ExpressionEvaluator ee, Nug resultSet, Nug curVal) {


		Nug hasC = child.getL(lCondition);
		Nug classtype = child.getIA(lclasstype);
		boolean exit = false;

		NugCur elC = NugCur.getInst(child);
		Nug nxt;
		Nug weN = null;

		boolean pass = true;
		boolean processedCond = false;
		while (!exit && (nxt = elC.getNext()) != null) {

			// The sequence is attached to the attribute node only while setChildAttributes runs,
			// then removed.
			if (nxt.eLabel() == lNormalAttribute) {
				nxt.insTail(new Nug(seq, lsequence));

				n = this.setChildAttributes(nxt, n, child, resN, parent, ee, resultSet);

				nxt.delL(lsequence); 
				n = this.validateAttribute(n);

				//we have found a work element
				Nug we = n.getL(lWorkElement);
				if (we != null && we.getIA(ltype) != null && we.getIA(ltype).eS().equalsIgnoreCase("index")) {
					we.getIA(lvalue).eI();
					seq = we.getIA(lvalue).eI();
					weN = we;
				} 

				if (resN == null ) {
					n = this.Value(nxt, n, resN, child, ee, resultSet);
				}

				// n's children, including any work element just read, are removed before the next
				// instruction.
				n.delAll();

			} else if (nxt.eLabel() == lWorkElement && classtype != null && classtype.eS().equals("Arithmetic")) {
				Nug we = nxt;
				this.accumulateConditions(child, resultSet, inbound, ee, n, curVal);
				n = this.setWorkElement(we, resultSet, inbound, n, curVal, ee);
				exit = true;
			} else if (nxt.eLabel() == lWorkElement) {
				Log.addLog(327, "addRepeatingUsingBpcsDoc", n, child, "RepeatingElement");
				if (resN != null ) {  
					n = this.setWorkElement(nxt, resN, inbound, n, curVal, ee);
				} else { 
					n = this.setWorkElement(nxt, resultSet, inbound, n, curVal, ee);
				}
			} else if (nxt.eLabel() == lCondition && !processedCond) { 
				// An empty condition node makes the whole child the condition source.
				boolean usechild = nxt.getHead() == null && child.getL(lCondition) != null;

				if (child.getL(lNormalAttribute) != null) child.delL(lNormalAttribute);
				if (child.getIA(lRepeatingElement) != null) n.insTail(new Nug(true, lRepeatingElement));

				// The result row sits at the front of resultSet only for the evaluation and is
				// popped again afterwards.
				if (resN != null) {
					resultSet.insHead(resN);
					if (usechild)
						n = this.doConditionProcessing(child, child, n, resultSet, inbound, false, ee);
					else	n = this.doConditionProcessing(child, nxt, n, resultSet, inbound, false, ee);

					resultSet.delHead();  
				} else {
					if (usechild)
						n = this.doConditionProcessing(child, child, n, resultSet, inbound, false, ee);
					else {
						child = updateWorkElement(child);
						boolean added = false;
						// curVal is pushed to the front of inbound during the condition only when
						// it has children and inbound holds no node of its label, and is popped
						// afterwards.
						if (curVal != null && curVal.getHead() != null && inbound.getL(curVal.eLabel()) == null) {
							inbound.insHead(curVal);
							added = true;
						}
						n = this.doConditionProcessing(child, nxt, n, resultSet, inbound, false, ee);	
						if (added) inbound.delHead();
					}
				}

				processedCond = true;
				if (n.getL(lpass) != null) 
					pass = n.getL(lpass).eBoo();

				// Passing conditioned mappings are relabelled as repeating children under an empty
				// clone of the child and expanded by handleRepeating into n, using the builder's
				// value field.
				if (n.getL(lConditionedMappings) != null &&  pass) {

					alwaysAdd = false;
					Nug condM  = null;

					if (n.getL(lConditionedMappings) != null) {
						Nug chld = (Nug) child.clone();
						chld.delAll();
						condM = n.getL(lConditionedMappings);
						condM.aLabel(lRepeatingChildren);
						chld.insTail(condM);   
						n.delL(lConditionedMappings);

						n = this.handleRepeating(chld, value, null, resN, n, parent, ee, resultSet);
						chld.delAll();
						chld = null;
					}

					if (n.getL(lRepeatingChildren) != null)
						n.delL(lRepeatingChildren);

					if (value.getL(lvalue)!= null)
						value.delL(lvalue);

					// When the expansion left a node of n's label in the builder's value, it is
					// copied into curVal if absent there, and n is flagged lAddedChild so
					// addChildElement skips inserting it.
					if (curVal != null && value.getL(n.eLabel()) != null) {
						if (curVal.getL(n.eLabel()) == null) curVal.insTail(value.getL(n.eLabel()));
						//Indicate that we have already added the children in the handlerepeating. 
						n.insTail(new Nug(true, lAddedChild));
					}

				} else if (pass && n.getL(lSqlDefinition) != null) {  
					n.delL(lpass);
					nxt = n;    
					elC.setColl(nxt);  
					elC.clear();
				} 

			} else if (nxt.eLabel() == lConcatenation) {
				// The BpcsDoc is attached to n only while the concatenation or condition runs.
				// When the child has a condition, or one was already processed, the concatenation
				// step itself is skipped.
				if (bpcsDoc != null) n.insTail(bpcsDoc);  
				if (hasC != null) {  
					n = this.doConditionProcessing(child, child, n, resultSet, inbound, false, ee); 
					processedCond = true;
				} if (!processedCond) n = this.processConcatenation(child, n, ee, resultSet); 
				if (bpcsDoc != null) n.delL(bpcsDoc);

			} else if (nxt.eLabel() == lEnumerations) {
				if (bpcsDoc != null) n.insTail(bpcsDoc);
				n = this.processEnumerations(child, n, ee, resultSet);
				if (bpcsDoc != null) n.delL(bpcsDoc);

			} else if (nxt.eLabel() == lDateTime && !processedCond) {
				// Date-time formatting applies only to a child without a condition.
				if (child.getL(lCondition) == null) 
					n = this.processDateTime(child, n, resultSet, ee);

			} else if (nxt.eLabel() == lExecuteInstruction) {
			} else if (nxt.eLabel() == lRepeatingChildren){
				pass = false;
				alwaysAdd = false;

				// Nested repeating children are expanded by handleRepeating into a node named
				// after the child, reusing n when it already has that label.
				Nug newCValue = new Nug("", Lug.Really( child.getIA(lname).eS()));

				//We start another round of processing and add the child that created the child of the repeating element. 
				if (n != null && n.eLabel() == newCValue.eLabel()) newCValue = n;
				n = this.handleRepeating(child, value, null, resN, newCValue, parent, ee, resultSet);
				newCValue = null;

			} else if (nxt.eLabel() == lInboundPath) {	
				Nug ret = this.getInboundValue(nxt.getIA(lxpath).eS());

				if (ret != null) n.aS(ret.eS());

			} else if (nxt.eLabel() == lSqlDefinition && child.getIA(lRepeatingElement) != null) {
				// A repeating SQL definition expands into the builder's value when a result row
				// exists, else into n. Afterwards an array result is placed into curVal, a
				// REMOVE_ELEMENT result is cleared, and a repeating result with children is
				// trimmed by removeAddedChildren and placed into curVal; each of these cases flags
				// n lAddedChild.
				Nug isarray = nxt.getIA(lisSqlArrayType); 
				//The sql statement is different when it is being iterated versus processed as part of the instruction
				if (resN != null) {
					value = addRepeatingUsingSqlDefinition(value, nxt, null, seq, parent, ee, resN, child);
				} else {
					if (weN == null)
						n = this.addRepeatingUsingSqlDefinition(n, nxt, null, seq, parent, ee, resultSet, child);
					else  n = this.addRepeatingUsingSqlDefinition(n, nxt, weN, seq, parent, ee, resultSet, child);


					if (isarray != null) {
						curVal = this.updateCurVal(n, child, curVal, xpath);
						n.insTail(new Nug(true, lAddedChild));					
					} else if (n.eS().equalsIgnoreCase("REMOVE_ELEMENT")) { 	
						//mark as added so the removed element is not inserted
						n.insTail(new Nug(true, lAddedChild));
						n.aS("");
					} else if (n.getHead() != null && n.getIA(lRepeatingElement) != null){
						n = removeAddedChildren(n);
						if (n != null && n.getHead() != null && n.getHead().getHead() == null) 
							curVal = this.updateCurVal(n, child, curVal, xpath);    
						else if (n.getHead() != null) curVal = this.updateCurVal(n, child, curVal, xpath);
						n.insTail(new Nug(true, lAddedChild));
					} 

				}    

			} else if (nxt.eLabel() == lSqlDefinition) {
				//A sql definition to get back a single result.
				Nug ret = null;
				Nug isarray = nxt.getIA(lisSqlArrayType);

				if (resN != null) {
					ret = processSqlDefinition(child, value, ee, resultSet);
				} else {
					// A fresh node named after the child is given curVal so the SQL can read the
					// value being built; a BpcsDoc on that first child is removed beforehand, and
					// curVal is removed from the result afterwards.
					n = new Nug("", Lug.Really(child.getIA(lname).eS()));


					Nug cpy = (Nug) n.clone();
					cpy.insTail(curVal);

					if (cpy.getHead().getL(lBpcsDoc) != null) cpy.getHead().delL(lBpcsDoc);

					n = processSqlDefinition(child, cpy, ee, resultSet);

					n.delThis(curVal);
					cpy = null;
					if (isarray != null) {
						curVal = this.updateCurVal(n, child, curVal, xpath);
						n.insTail(new Nug(true, lAddedChild));
					} else if (n.getHead() != null && n.getIA(lRepeatingElement) != null){
						// A single-level repeating result has its first child placed; a deeper one
						// is placed as a whole.
						if (n.getHead().getHead() == null) this.setChildInBod(n.getHead(), child, curVal, xpath);
						else this.setChildInBod(n, child, curVal, xpath);    
						n.insTail(new Nug(true, lAddedChild));
					}

				}    
			}
		}

		elC.release();
		return n;

	}

	/**
	 * For each untyped condition of the child, evaluates every nested condition; when one passes
	 * and has conditions of its own, each passing inner condition with a work element computes it
	 * and stores its text in resultSet under the label named by the work element's xpath,
	 * overwriting an existing entry. e.g. xpath Total computing 12 sets resultSet's Total node to
	 * 12. Returns n.
	 */
	public Nug accumulateConditions(Nug child, Nug resultSet, Nug inbound, ExpressionEvaluator ee, Nug n, Nug curVal) {
		NugCur nc = NugCur.getInst(child);
		Nug nxt = null;
		boolean pass = true;

		while ((nxt = nc.getNext()) != null) {

			if (nxt.eLabel() == lCondition && nxt.getIA(ltype) == null) {
				NugCur ncC = NugCur.getInst(nxt);
				Nug ncc = null;
				while((ncc = ncC.getNext()) != null) {
					if (ncc.eLabel() == lCondition) {
						pass = this.processCondition(ncc, resultSet, inbound, ee);
						if (pass && ncc.getL(lCondition) != null) {
							NugCur nc2 = NugCur.getInst(ncc);
							Nug nnt = null;
							while((nnt = nc2.getNext()) != null) {
								pass = this.processCondition(nnt, resultSet, inbound, ee);
								if (pass) {
									if (nnt.getL(lWorkElement) != null) {
										Nug we = nnt.getL(lWorkElement);
										Nug lwe = Lug.really(we.getIA(lxpath).eS());
										Nug x =  this.setWorkElement(we, resultSet, inbound, n, curVal, ee);
										if (resultSet.getL(lwe) != null) {
											resultSet.getL(lwe).aS(x.eS());
										} else resultSet.insTail(new Nug(x.eS(), lwe));

										Log.addLog(327, lwe.eSLabel() + ":" + x.eS(), "RepeatingElement");

									}
								}
							}
							nc2.release();
						}
					}

				}
				ncC.release();
			}
		}
		nc.release();
		return n;

	}

	protected Nug updateWorkElement(Nug child) {
		//With a DataElement translation the work elements of the nested conditions are used as data;
		//point them at the child's xpath.

		Nug trans = child.getIA(ltranslation);
		Nug xp = child.getIA(lxpath);

		if (trans != null && trans.eS().equalsIgnoreCase("DataElement") && xp != null) {
			NugCur nc = NugCur.getInst(child);
			Nug n = null;
			Nug h = null;

			while ((n = nc.getNext()) != null) {
				h = n.getHead();
				// Only a condition whose first child is itself a condition holding work elements
				// is changed; each work element under that first child gets the child's xpath.
				if (n.eLabel() == lCondition && h != null && 	h.eLabel() == lCondition && h.getL(lWorkElement) != null) {
					NugCur nc2 = NugCur.getInst(h);
					Nug we = null;
					while ((we = nc2.getNext()) != null) {
						if (we.eLabel() == lWorkElement) {
							we.setIA(new Nug(xp.eS(), lxpath));
						}
					}
					nc2.release();

				}
			}
			nc.release();
		}
		return child;
	}

	public Nug validateAttribute(Nug currentEl) {
		//If the attribute's pass is false, remove the attribute.
		NugCur nc = NugCur.getInst(currentEl);
		Nug nxt = null;
		currentEl.getInstaTellMe();

		while ((nxt = nc.getNext()) != null) {
			if (nxt.getL(lpass) != null && nxt.getL(lpass).eS().equals("false"))  {
				// A matching node is looked up by label in the node's attribute list and deleted
				// there; a node without a pass child, or with pass other than the text false,
				// stays.
				currentEl.getInstaTellMe().delL(nxt.eLabel()).del();
			}
		}
		nc.release();

		return currentEl;
	}


	public Nug removeAddedChildren(Nug curR) {
		//remove any repeating elements that are provided by sql calls
		//prior to the one that was successful

		if (curR.getHead() != null && curR.getL(lAddedChild) != null) {
			NugCur rC = NugCur.getInst(curR);
			Nug nxt = null;
			boolean done = false;
			// Every child up to and including the first lAddedChild marker is deleted, e.g.
			// children A, B, marker, C leave only C.
			while (!done && (nxt = rC.getNext()) != null) {
				if (nxt.eLabel() == lAddedChild) {
					rC.del();
					done = true;
				}
				if (!done) {
					rC.del();
					rC.clear();
				}
			}
			rC.release();

		}
		return curR;
	}

	/**
	 * Places each child of curN into curVal along the xpath with setChildInBod and returns curVal.
	 */
	public Nug updateCurVal(Nug curN, Nug child, Nug curVal, String xpath) {
		NugCur nc = NugCur.getInst(curN);
		Nug y = null;
		while ((y = nc.getNext()) != null) {
			this.setChildInBod(y, child, curVal, xpath);
		}
		nc.release();
		return curVal;
	}

	/**
	 * Drops references to the element, inbound data, parent and value and releases msgX; rsMsgx is
	 * handled by closeCursor.
	 */
	@Override
	public void release() {
		{ 				

			this.currentElement = null;

			if (this.lxbodT != null) this.lxbodT = null;
			if (this.inbound != null) this.inbound = null;
			if (this.emptyPath != null) this.emptyPath = null;

			if (this.parent != null) this.parent = null;
			if (this.value != null) this.value = null;

			if (this.nspDefinition != null) this.nspDefinition = null;


			if (msgX != null) {
				msgX.release();
				msgX = null;
			}
		}

	}

	/**
	 * Opens a new message controller with the builder's security settings and keeps it in rsMsgx.
	 */
	public MsgXCtrl makeMsgX() {

		rsMsgx = FactMsgX.getFactMsgXInst();
		rsMsgx.init(null, null, null, null, false, null);
		rsMsgx.setSecStuff(security);

		return rsMsgx;
	}

	/**
	 * Pairs with makeMsgX; rsMsgx must be non-null here.
	 */
	public void closeCursor() {

		rsMsgx.release();
		rsMsgx = null;

	}

	/**
	 * Runs each statement node of the SQL definition in turn, each result replacing value for the
	 * next. While getSqlValue holds rsMsgx open, nested calls reaching here go to getSqlValue2,
	 * which opens its own controller.
	 */
	public Nug addRepeatingUsingSqlDefinition(Nug value, Nug sqldef,  
			Nug wrkEl, int seq, Nug parent, ExpressionEvaluator ee, 
			Nug resultSet, Nug repeatingElement) {

		Nug nxt = null;
		NugCur nc = NugCur.getInst(sqldef);
		while (nc != null && (nxt = nc.getNext()) != null) {
			if (nxt.eLabel() == lStatement) {  
				if (rsMsgx != null) 
					value = this.getSqlValue2(repeatingElement, seq, nxt, wrkEl, value, ee, resultSet);
				else  value = this.getSqlValue(repeatingElement, seq, nxt, wrkEl, value, ee, resultSet);    
			}
		}
		if (nc != null) nc.release();     
		return value;
	}

	/**
	 * Requests the next row by routing a GetNext message and returns the first child of the reply
	 * envelope, or null when there is none or msgx is null.
	 */
	public Nug getNext(MsgXCtrl msgx) {

		if (msgx != null)  {
			Nug execmsg = new Nug("", lBpcsDoc);
			execmsg.aS("GetNext");

			msgx.routeMsg(execmsg);
			if (msgx != null && msgx.getRetEnv() != null && msgx.getRetEnv().getHead() != null) {
				return msgx.getRetEnv().getHead();
			}
		}
		return null;
	}

	/**
	 * Executes one SQL statement after substituting resultSet and inbound data into its text, and
	 * expands the repeating element once per returned row through addRepeatingUsingBpcsDoc2.
	 * Success defaults are filled into rows with data, failure defaults into an empty row. Each
	 * row is merged into resultSet as temporary table data for the expansion and removed
	 * afterwards, and an index work element advances per kept row.
	 */
	public Nug getSqlValue (Nug cEl, int seq, Nug nxt,  
			Nug wrkEl, Nug value, ExpressionEvaluator ee, Nug resultSet) {

		Nug n, val;

		Nug fs = nxt.getL(lSQLFailure);
		Nug suc = nxt.getL(lSQLSuccess);
		val = null;
		n = null;

		if (nxt != null && nxt.eLabel() == lStatement) {   

			Nug execmsg = new Nug("", lBpcsDoc);
			Nug statement  = new Nug("", lStatement);

			// The work element carries the row count, starting at seq when non-zero and at 1
			// otherwise.
			if (wrkEl == null) wrkEl = new Nug("", lWorkElement);
			if (seq != 0) wrkEl.setIA(new Nug(seq, lRowCount));
			else wrkEl.setIA(new Nug(1, lRowCount));

			String mysql = ee.fetchSubstitutedData(nxt.getIA(lsql).eS(), resultSet, getInbound(), getInbound());
			String table = getFrom(mysql);

			statement.aS(mysql);

			Nug collection = new Nug("1", lCollection);

			execmsg.aS("execute");
			execmsg.insTail( statement);
			execmsg.insTail(collection);

			this.makeMsgX();
			rsMsgx.routeMsg(execmsg);

			boolean done = false;
			int cnt = 0;

			//The bpcsdocument is embedded in this element that is being iterated
			while (!done && (n = this.getNext(rsMsgx)) != null) {
				done = n.getHead() == null;
				// A pending REMOVE_ELEMENT is cleared once a row with data arrives.
				if (!done && value.eS().equalsIgnoreCase("REMOVE_ELEMENT")) value.aS("");

				val = (Nug) value.clone();
				if (nxt.getL(lCondition) != null) {
					NugCur ncc = NugCur.getInst(nxt);
					Nug nn = null;
					while ((nn = ncc.getNext()) != null) {
						if (nn.eLabel() == lCondition) val.insTail(nn);
					}
					ncc.release();

				}

				if (!done) {
					if (suc != null) n = addToResult(n, suc, table);
				} else n = addToResult(n, fs, table);

				val.insTail(n);
				// Forcing done false on the first pass expands even an empty first row, with its
				// failure defaults, and lets the loop fetch again.
				if (cnt == 0) done = false; 

				if (cnt >= 0 && !done) {
					resultSet = updateTempResultSetData(resultSet, n);

					value = addRepeatingUsingBpcsDoc2(val, cEl, wrkEl, seq, parent, ee, resultSet);
					if (wrkEl != null && wrkEl.getIA(ltype) != null && wrkEl.getIA(ltype).eS().equalsIgnoreCase("index")) {

						// e.g. index value 2 becomes 3 after a kept row but stays 2 when the
						// expansion ended in REMOVE_ELEMENT.
						if (value.eS().equalsIgnoreCase("REMOVE_ELEMENT")) seq = wrkEl.getIA(lvalue).eI();
						else seq = wrkEl.getIA(lvalue).eI() +1 ;
						wrkEl.getIA(lvalue).aI(seq);
					} 
					resultSet = removeTempResultSetData(resultSet, table);
				} 

				cnt++;
				Nug rc = wrkEl.getIA(lRowCount);
				if (rc == null) wrkEl.setIA(new Nug(cnt+1), lRowCount);
				else if (!value.eS().equalsIgnoreCase("REMOVE_ELEMENT")) wrkEl.getIA(lRowCount).aI(rc.eI() + 1);

				val = null;
			}
			this.closeCursor();
		}

		// A REMOVE_ELEMENT value that still has children is kept by clearing its text.
		if (value.eS().equalsIgnoreCase("REMOVE_ELEMENT") && value.getHead() != null) value.aS("");

		return value;
	}

	/**
	 * Returns the first table name after FROM, using the upper-cased copy only to find keywords:
	 * characters come from the original text until a comma or a space after the name, e.g. select
	 * a from orders o where x=1 gives orders. Returns null when FROM does not come before WHERE,
	 * including when WHERE is absent.
	 */
	public String getFrom(String sql) {
		//we are not looking at joins at this time.
		//the table names cannot contain the key words.

		String up = sql.toUpperCase();
		StringBuffer frm = new StringBuffer();
		int fi = up.indexOf("FROM ");
		int ws = up.indexOf("WHERE ");
		boolean done = false;
		int cc = 0;
		if (fi < ws) {
			int start = fi + 5;
			for (int i = start; !done && i < ws; i++) {
				if (sql.charAt(i) == ',') done = true;
				else if (sql.charAt(i) != ' ') {
					frm.append(sql.charAt(i));
					cc = 1;
				} else if (cc == 1 && sql.charAt(i) == ' ') done = true;
			}
			return frm.toString();
		}
		return null;
	}

	/**
	 * Same row loop as getSqlValue, but with a controller created and released here, so it can run
	 * while rsMsgx is open. The row count starts at 1 and becomes rows seen plus one after each
	 * row, the index work element advances on every kept row, and a REMOVE_ELEMENT value is not
	 * cleared.
	 */
	public Nug getSqlValue2(Nug cEl, int seq, Nug nxt,  
			Nug wrkEl, Nug value, ExpressionEvaluator ee, Nug resultSet) { 	

		Nug n, val;

		Nug fs = nxt.getL(lSQLFailure);
		Nug suc = nxt.getL(lSQLSuccess);

		val = null;
		n = null;

		if (nxt != null && nxt.eLabel() == lStatement) {    

			Nug execmsg = new Nug("", lBpcsDoc);
			Nug statement  = new Nug("", lStatement);

			String mysql = ee.fetchSubstitutedData(nxt.getIA(lsql).eS(), resultSet, getInbound(), getInbound());  
			statement.aS(mysql);
			String table = getFrom(mysql);

			Nug collection = new Nug("1", lCollection);

			execmsg.aS("execute");
			execmsg.insTail( statement);
			execmsg.insTail(collection);

			MsgXCtrl msgx = FactMsgX.getFactMsgXInst();
			msgx.init(null, null, null, null, false, null);
			msgx.setSecStuff(security);
			msgx.routeMsg(execmsg);

			boolean done = false;
			int cnt = 0;

			if (wrkEl == null) wrkEl = new Nug("", lWorkElement);
			wrkEl.setIA(new Nug(1, lRowCount));


			//The bpcsdocument is embedded in this element that is being iterated
			while (!done && (n = this.getNext(msgx)) != null) {
				val = (Nug) value.clone();

				done = n.getHead() == null;
				if (nxt.getL(lCondition) != null) {
					NugCur ncc = NugCur.getInst(nxt);
					Nug nn = null;
					while ((nn = ncc.getNext()) != null) {
						if (nn.eLabel() == lCondition) val.insTail(nn);
					}
					ncc.release();

				}

				if (!done) {
					if (suc != null) n = addToResult(n, suc, table);
				} else n = addToResult(n, fs, table);

				val.insTail(n);
				if (cnt == 0) done = false; 

				if (cnt >= 0 && !done) {
					resultSet = updateTempResultSetData(resultSet, n);

					value = addRepeatingUsingBpcsDoc2(val, cEl, wrkEl, seq, parent, ee, resultSet);
					if (wrkEl != null && wrkEl.getIA(ltype) != null && wrkEl.getIA(ltype).eS().equalsIgnoreCase("index")) {
						seq = wrkEl.getIA(lvalue).eI()+1;
						wrkEl.getIA(lvalue).aI(seq);
					}
					resultSet = removeTempResultSetData(resultSet, table);
				} 

				cnt++;
				Nug rc = wrkEl.getIA(lRowCount);
				if (rc == null) wrkEl.setIA(new Nug(cnt+1), lRowCount);
				else wrkEl.getIA(lRowCount).aI(cnt + 1);

				val = null;
			}
			msgx.release();
			msgx = null;
		}
		return value;
	}

	/**
	 * Tags each table node of a SQL row with temp set to SQLTEMP and merges it into resultSet
	 * through updateResults.
	 */
	public Nug updateTempResultSetData(Nug resultSet, Nug curRS) {

		NugCur nc = NugCur.getInst(curRS);
		Nug nxt = null;
		while ((nxt = nc.getNext()) != null) {
			//adds a temp label to value
			nxt.setIA(new Nug("SQLTEMP", ltemp));
			resultSet = updateResults(nxt, resultSet);
		}
		nc.release();
		return resultSet;

	}

	/**
	 * Merges one tagged table node into resultSet: fields go into the first same-label node that
	 * has a temp tag, overwriting or appending. A same-label node without the tag also receives
	 * fields but counts as a match only when one of them already existed. Without a match the node
	 * is appended; a null or empty resultSet is returned as is.
	 */
	public Nug updateResults(Nug curRs, Nug resultSet) {
		if (resultSet != null && resultSet.getHead() != null) {

			NugCur nc = NugCur.getInst(resultSet);
			Nug nxt = null;

			boolean found = false;
			//update the TEMP sql results
			while (!found && nc != null && (nxt = nc.getNext()) != null) {
				Nug n = nxt.getIA(ltemp);
				if (n != null && nxt.eLabel() == curRs.eLabel()) {

					NugCur nc2 = NugCur.getInst(curRs);
					Nug nt = null;
					while ((nt = nc2.getNext()) != null) {
						if (nxt.getL(nt.eLabel()) != null) nxt.getL(nt.eLabel()).aS(nt.eS());
						else nxt.insTail(nt);	
						found = true;
					}
					if (nc2 != null) nc2.release();
				} else if (nxt.eLabel() == curRs.eLabel()) {
					NugCur nc2 = NugCur.getInst(curRs);
					Nug nt = null;
					while ((nt = nc2.getNext()) != null) {
						if (nxt.getL(nt.eLabel()) != null) {
							nxt.getL(nt.eLabel()).aS(nt.eS());
							found = true;
						} else nxt.insTail(nt);
					}
					if (nc2 != null) nc2.release();
				}

			}
			if (nc != null) nc.release(); 
			if (!found) resultSet.insTail(curRs);
		}

		return resultSet;
	}


	/**
	 * Deletes every top-level node carrying a temp tag whose label matches the table name,
	 * ignoring case; a null table removes nothing.
	 */
	public Nug removeTempResultSetData(Nug resultSet, String table) {
		NugCur nc = NugCur.getInst(resultSet);
		Nug nxt = null;

		//remove the TEMP sql results of the table
		while ((nxt = nc.getNext()) != null) {
			Nug temp =  nxt.getIA(ltemp);
			if (temp  != null && nxt.eSLabel().equalsIgnoreCase(table)) {
				nc.del();
				nc.clear();
			}
		}
		nc.release();
		return resultSet;
	}

	/**
	 * Fills default values into a SQL row: for each node with both a default value and a database
	 * variable, the part after the dot names the field, e.g. ORDERS.QTY gives QTY. The row's first
	 * child is created when missing, labelled by the table or BpcsDoc without one, or relabelled
	 * to the table, and the field is added or replaced with the default and rule T. rs comes back
	 * untouched when rsv or rs is null.
	 */
	public Nug addToResult(Nug rs, Nug rsv, String table) {

		if (rsv!= null) {
			NugCur nc = NugCur.getInst(rsv);
			Nug nn  = null;

			while (rs != null && (nn = nc.getNext()) != null) {  

				Nug dv = nn.getIA(ldefaultValue);
				Nug dbv = nn.getIA(ldatabaseVariable);
				if (dv != null && dbv != null) {

					String fld =dbv.eS();
					int col =  dbv.eS().indexOf(".");
					if (col != -1) fld = fld.substring(col + 1);
					if (rs.getHead() == null) {
						if (table == null) rs.insHead(new Nug(0, lBpcsDoc));
						else rs.insHead(new Nug(0,Lug.Really(table)));
					} else if (rs.getHead() != null && table != null) {
						rs.getHead().aLabel(Lug.Really(table));
					}

					Nug inN = new Nug(dv.eS(), Lug.Really(fld));
					inN.setIA(new Nug("T", lrule));	
					if (rs.getHead().getL(inN.eLabel()) == null) {
						rs.getHead().insTail(inN);
					} else rs.getHead().replL(inN);

				}
			}
			nc.release();

		}

		return rs;
	}

	/**
	 * Expands the repeating element for the rows of one SQL result. For each row the conditions
	 * are re-evaluated; a passing result holding another SQL definition runs through
	 * processNextSql and replaces value, after which later rows are skipped. Otherwise the
	 * condition's mappings are built into the template by addRepeatingChildren and merged into
	 * value by updateMyValue. An empty result becomes REMOVE_ELEMENT; a non-empty one gets the
	 * repeating attribute, or REMOVE_ELEMENT when it already had it and the last condition failed.
	 */
	public Nug addRepeatingUsingBpcsDoc2(Nug value, Nug repeatingElement, 
			Nug wrkEl, int numAttributes, Nug parent, ExpressionEvaluator ee, 
			Nug resultSet) {

		Nug batchElement = repeatingElement.getIA(lbatchElement);
		Nug sqlDef = repeatingElement.getL(lSqlDefinition);
		Nug elements = null;
		Nug cpy = null;
		Nug nxt = null;
		Nug nn = null;
		Nug cp = null;

		Nug att = repeatingElement.getL(lNormalAttribute);
		boolean hasField = false;
		int seqcnt = -1;
		int glI = -1;
		int globalSeqCnt = numAttributes;
		if (att != null && att.getL(lAttribute).getIA(lfield) != null) hasField = true;
		if (wrkEl != null && wrkEl.getIA(ltype) != null && wrkEl.getIA(ltype).eS().equalsIgnoreCase("index")) 
			seqcnt = wrkEl.getIA(lvalue).eI();


		// The template keeps only value's BpcsDoc and condition children, without the repeating
		// attribute, while value itself is stripped of them.
		cp = this.makeBD(value);  
		value = cleanUp(value);
		if (cp.getIA(lRepeatingElement) != null)
			cp.getInstaTellMe().delL(lRepeatingElement);

		Nug bdcSource = cp.getL(lBpcsDoc);
		NugCur bdc = NugCur.getInst(bdcSource);

		boolean pass = true;
		Nug x = null;

		//This code is looking for any more sql definitions
		boolean exit = false;
		while (bdc != null && (nxt = bdc.getNext()) != null) {


			if (cp.getL(lCondition) != null) {
				cpy = this.addConditions(repeatingElement, cp);
				x = processConditional(cp, cpy, false, null, ee, resultSet);
				//retrieve the pass result
				pass = this.didItPass(x);
			} else x = cp;

			Nug nxtSql = x.getL(lSqlDefinition);
			if (nxtSql != null &&  pass) {

				boolean isarray = nxtSql.getIA(lisSqlArrayType) != null;
				x = processNextSql(x, x, null,0, parent, ee, resultSet, repeatingElement);
				while (x.getL(lSqlDefinition) != null) x.delL(lSqlDefinition);

				// An array result replaces value's children with the SQL result nodes; otherwise
				// the result's first node is appended to a value that already has children.
				if (isarray) {
					if (value != null && value.getHead() != null)
						value.delAll();

					NugCur ncx = NugCur.getInst(x);
					Nug nt = null;
					while ((nt = ncx.getNext()) != null) 
						value.insTail(nt);
					ncx.release();
				}	

				if (!isarray && value != null && value.getHead() != null) {
					value.insTail(x.getHead());
					x = value;
				}

				value = x; 
				exit = true;

			}

			if (!exit) {

				elements = this.makeElements(x); 
				while (x.getL(lCondition) != null) x.delL(lCondition);
				if (this.countElement) this.count++;

				// The row's value for the field, looked up under the full field name, is set on
				// the template as an attribute named by the mapping.
				if (elements != null && hasField) {
					Nug fld = Lug.Really(att.getL(lAttribute).getIA(lfield).eS());
					Nug atName = att.getL(lAttribute).getIA(lname);

					if (nxt.getL(fld) != null) {

						x.setIA(new Nug(nxt.getL(fld).eS(), Lug.really(atName.eS())));
					}

				}

				if (batchElement != null) this.setCount(this.getCount() + 1);  
				int seq = nxt.eI();

				if (seqcnt >= 0)  {
					this.reValue(nxt, x, repeatingElement, seqcnt);  
					seqcnt++;
				} else 	if (numAttributes > 0) this.reValue(nxt, x, repeatingElement, -1);

				Log.addLog(327, "addRepeatingUsingBpcsDoc", value, repeatingElement, "RepeatingElement");

				if (parent == null) parent = this.inbound;

				// Children are built only when the condition passed and produced mappings, with
				// always-add on.
				if (pass && elements != null && elements.getHead() != null) { 
					this.setAlwaysAdd(true);  

					if (sqlDef != null && sqlDef.getIA(lisSqlArrayType) != null) 
						x.insTail(new Nug("T", lisSqlArrayType));
					this.addRepeatingChildren(elements.getHead(), x, repeatingElement, wrkEl, null, x, seq, parent, ee, resultSet);

					if (x.getL(lisSqlArrayType) != null) x.delL(lisSqlArrayType);

					x = this.deleteChildren(x);
					value = updateMyValue(x, hasField, value, sqlDef);  
				}

				x = null;
				elements = null;
			}
		}  
		if (bdc != null) bdc.release();  
		this.setAlwaysAdd(false);
		cpy = null;

		value =  cleanUp(value);

		if (value.getHead() == null) value.aS("REMOVE_ELEMENT");
		else if (value.getIA(lRepeatingElement) == null) value.setIA(new Nug("true", lRepeatingElement));
		else if (!pass) value.aS("REMOVE_ELEMENT");  

		while (value.getL(lvalue) != null) value.delL(lvalue);


		return value;
	}

	/**
	 * Removes every condition, BpcsDoc, SQL definition, conditioned-mapping, pass and value child
	 * in place and returns the same node.
	 */
	public Nug cleanUp(Nug curV) {

		while (curV.getL(lCondition) != null) curV.delL(lCondition); 
		while (curV.getL(lBpcsDoc) != null) curV.delL(lBpcsDoc);
		while (curV.getL(lSqlDefinition) != null) curV.delL(lSqlDefinition);
		while (curV.getL(lConditionedMappings) != null) curV.delL(lConditionedMappings);
		while (curV.getL(lpass) != null) curV.delL(lpass);
		while (curV.getL(lvalue) != null) curV.delL(lvalue);
		return curV;
	}

	/**
	 * Merges x's children into value when no field attribute is in use and x's first child has
	 * value's label, or when the SQL definition is an array; otherwise x itself is appended. e.g.
	 * value Line with x holding Line nodes receives those nodes directly.
	 */
	public Nug updateMyValue(Nug x, boolean hasField, Nug value, Nug sqlDef) {

		if (x != null && x.getHead() != null &&  !hasField && value.eSLabel().equalsIgnoreCase(x.getHead().eSLabel()) ) {
			value = updateValueN(x, value);
		} else if (sqlDef != null && sqlDef.getIA(lisSqlArrayType) != null) {
			value = updateValueN(x, value);
		} else value.insTail(x);

		return value;      
	}

	/**
	 * Appends each child of x to value and returns value.
	 */
	public Nug updateValueN(Nug x, Nug value) {


		NugCur ncx = NugCur.getInst(x);
		Nug y = null;
		while ((y = ncx.getNext()) != null) {
			value.insTail(y);
		}
		ncx.release();

		return value;
	}

	/**
	 * Strips conditions from value and runs the SQL definition found under sqlDef through
	 * addRepeatingUsingSqlDefinition, returning its result.
	 */
	public Nug processNextSql(Nug value, Nug sqlDef, Nug wrkEl,
			int seq, Nug parent, ExpressionEvaluator ee, Nug resultSet, Nug repeatingElement) {

		while (value.getL(lCondition) != null) value.delL(lCondition);
		Nug y = this.addRepeatingUsingSqlDefinition(value, sqlDef.getL(lSqlDefinition), wrkEl, seq, parent, ee, resultSet, repeatingElement);
		return y;
	}

	/**
	 * Returns an empty clone of value holding only its BpcsDoc and condition children, in their
	 * order.
	 */
	public Nug makeBD(Nug value) {
		Nug cp = (Nug) value.clone();
		cp.delAll();
		NugCur ncV = NugCur.getInst(value);  
		Nug nv  = null;

		while ((nv = ncV.getNext())  != null) {
			if (nv.eLabel() == lBpcsDoc || nv.eLabel() ==  lCondition) cp.insTail(nv);
		}
		ncV.release();

		return cp;
	}


	/**
	 * Returns an empty clone of the repeating element holding cp's condition children, for
	 * processConditional.
	 */
	public Nug addConditions(Nug repeatingElement, Nug cp) {

		Nug cpy = (Nug) repeatingElement.clone();
		cpy.delAll();
		NugCur ch = NugCur.getInst(cp);
		Nug c = null;
		while ((c = ch.getNext()) != null) {

			if (c.eLabel() == lCondition) {
				cpy.insTail(c);
			}
		}
		ch.release();
		return cpy;
	}

	/**
	 * Returns the first pass child's boolean value, or false when x has no pass child.
	 */
	public boolean didItPass(Nug x) {
		NugCur rC = NugCur.getInst(x);
		Nug nr = null;
		boolean pass = false;
		boolean found = false;

		while (!found && (nr = rC.getNext()) != null) {
			if (nr.eLabel() == lpass) {
				pass = nr.eBoo();
				found = true;
			}
		}
		rC.release();

		return pass;
	}


	/**
	 * Collects into an empty clone of x every top-level conditioned-mapping node and, once a pass
	 * child has been seen, the mappings of each following condition: taken from the condition
	 * directly, gathered from its nested conditions by insertAllMappings, or else the condition
	 * itself.
	 */
	public Nug makeElements(Nug x) {

		NugCur rC = NugCur.getInst(x);
		Nug nr = null;
		boolean found = false;

		Nug elements = (Nug) x.clone();
		elements.delAll();  

		while ((nr = rC.getNext()) != null) {
			if (nr.eLabel() == lpass) {	
				found = true;
			} else if (nr.eLabel() == lCondition && found) {
				if (nr.getL(lConditionedMappings) != null) elements.insTail(nr.getL(lConditionedMappings));
				else if (nr.getHead().eLabel() == lCondition && nr.getHead().getL(lConditionedMappings) != null) 
					elements.insTail(insertAllMappings(nr));
				else elements.insTail(nr); 
			} else if (nr.eLabel() == lConditionedMappings) {
				elements.insTail(nr);
			}
		}
		rC.release();  

		return elements;
	}

	/**
	 * Returns an empty clone of cN holding its nested conditions that carry conditioned mappings.
	 */
	public Nug insertAllMappings(Nug cN) {
		Nug cpy = (Nug) cN.clone();
		cpy.delAll();
		NugCur nc = NugCur.getInst(cN);
		Nug nxt = null;

		while ((nxt = nc.getNext()) != null) {
			if (nxt.eLabel() == lCondition && nxt.getL(lConditionedMappings) != null)
				cpy.insTail(nxt);
		}
		nc.release();
		return cpy;

	}

	/**
	 * Returns the first node with a rule attribute, searching the first child of a BpcsDoc or else
	 * bd's own children, or null when none has one; addToResult tags default fields with such a
	 * rule.
	 */
	public Nug getRule(Nug bd) {

		NugCur nc  = null;
		if (bd.getHead() != null && bd.eLabel() == lBpcsDoc) nc = NugCur.getInst(bd.getHead());
		else nc = NugCur.getInst(bd);

		Nug n = null;
		boolean found = false;
		while (!found && (n = nc.getNext()) != null) {
			if (n.getIA(lrule) != null)  {
				found = true;
			}
		}
		nc.release();
		return n;

	}

	/**
	 * Builds the element's conditioned mappings into a clone of value with always-add on, puts
	 * that clone at the front of value and marks value repeating; the always-add flag stays on
	 * after this returns until another path clears it.
	 */
	public Nug addRepeatingUsingCondtionedMappings(Nug value, 
			Nug nxt, Nug wrkEl, int seq, 
			Nug parent, ExpressionEvaluator ee, 
			Nug resultSet, Nug repeatingElement) {

		Nug cp = (Nug) value.clone();  
		Nug elements = repeatingElement.getL(lConditionedMappings);

		this.setAlwaysAdd(true);   		
		this.addRepeatingChildren(elements, cp, repeatingElement, wrkEl, null, cp, seq, parent, ee, resultSet);

		value.insHead(cp);

		value.setIA(new Nug("true", lRepeatingElement));

		cp = null;
		return value;

	}	


}
