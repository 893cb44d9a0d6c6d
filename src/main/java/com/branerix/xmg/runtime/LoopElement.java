/*
 * Holds one loop's state over an inbound Nug tree: which repeating children to visit, and which to
 * mark, split or delete. Children are matched by label, mostly ignoring case, against forEach (set
 * by setIterator), el (the search element, taken from instructions in getNext) or elementName.
 * getInboundParentItem marks the next unprocessed el child with Exp_Ev_Processed and searchElement
 * children, and moreRootChildren, removeRootChild and resetRootChild look for those markers.
 * makeElement splits a parent that has several matching leaves into one copy per leaf, and
 * removeElement deletes one of two consecutive children whose values match.
 */
package com.branerix.xmg.runtime;

import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

import java.util.StringTokenizer;

public class LoopElement{
	public static final Nug lSearchElement = Lug.Really("searchElement");
	public static final Nug lRemoveElement = Lug.Really("removeElement");
	public static final Nug lMakeSubfileElement =Lug.Really("makeSubfileElement");
	
	public static final Nug lForEachElement = Lug.Really("forEachElement");
	public static final Nug lloopingElement = Lug.Really("loopElement");
	public static final Nug lExp_Ev_Processed = Lug.Really("Exp_Ev_Processed");
	public static final Nug lnode = Lug.Really("node");
	public static final Nug lmethod = Lug.Really("method");
	public static final String EQUAL = "Equal";
	public static final String NOTEQUAL = "NotEqual";
	public static final String PREVIOUS = "Previous";
	public static final String NEXT = "Next";
	public static final String CURRENT = "Current";
	
	/**
	 * Shared cursor, over currentCondition after setCondition or over inbound after setIterator.
	 * getNext, next and reset all use it, so one of those setters must run first.
	 */
	private NugCur nc = null;
	protected Nug elementName = null;
	protected Nug forEach = null;
	protected Nug exitInstruction = null;
	protected Nug currentCondition = null;
	protected Nug currentInstruction = null;
	protected int count = 0;
	private int currentCount = 0;
	/**
	 * Label of the search element, set by getNext or setSearchElement. A dot in it makes
	 * isRootChild return false.
	 */
	private String el = "";
	private Nug currentChild = null;
	private Nug removeElement = null;
	private Nug searchElement = null;
	protected Nug inbound;
	
	
	public LoopElement(){
		
		
	}
	
	public LoopElement(Nug inbound , Nug exit){
		this.inbound = inbound;
		exitInstruction = exit;
	}
	
	public void setInbound(Nug inb){
		inbound = inb;
	}
	
	public void setExitInstruction(Nug exit){
		exitInstruction = exit;
	}
	public Nug getExitInstruction(){
		return exitInstruction;
	}
	public String getSearchElement(){
		return el;
	}
	
	public void setCondition(Nug cc){
		currentCondition = cc;
		nc = new NugCur(currentCondition);
	}
	
	public boolean isForEachElement(Nug ins){
		if(ins.getIA(lForEachElement) != null)return true;
		else return false;
	}
	
	public Nug getNext(){
		if(nc != null){
			// When the condition list runs out while moreRootChildren still finds a marked el
			// child, the cursor is rewound and the list is read again from the start.
			currentInstruction = nc.getNext();
			if(currentInstruction == null && moreRootChildren()){
				reset();
				currentInstruction = nc.getNext();
			}
			// An instruction with a loopElement attribute makes that value the current
			// elementName. If the instruction also carries searchElement, the value becomes el as
			// well.
			if(currentInstruction != null && currentInstruction.getIA(lloopingElement) != null){
				elementName = currentInstruction.getIA(lloopingElement);
				if(currentInstruction.getIA(lSearchElement) != null)el = elementName.eS();
			}
			return currentInstruction;
		}
		return null;
	}
	public void setSearchElement(Nug searchN){
		el = searchN.getIA(lloopingElement).eS();
	}
	
	public void setCurrentCondition(Nug cc){
		currentCondition = cc;
	}
	//removeElement
	public void removeElement(){
		removeElement(removeElement , searchElement);
	}
	public boolean isRemoveElement(Nug n){
		if(n.getIA(lRemoveElement) != null)return true;
		else return false;
	}
	public boolean isSearchElement(Nug n){
		if(n.getIA(lSearchElement) != null)return true;
		else return false;
	}
	public boolean isMakeElement(Nug n){
		if(n.getIA(lMakeSubfileElement) != null){
			return true;
		}
		else return false;
	}
	public boolean isRootChild(){
		if(el.indexOf(".") == -1)return true;
		else return false;
	}
	public void setIterator(Nug ins){
		forEach = ins.getIA(lForEachElement);
		elementName = ins.getIA(lloopingElement);
		nc = new NugCur(inbound);

	}
	public int getCount(){
		
		// Counts the inbound children whose label equals forEach's value, ignoring case. forEach
		// must already be set by setIterator.
		NugCur nc = NugCur.getInst(inbound);
		Nug x = null;
		count = 0;
		while((x = nc.getNext()) != null){
			if(x.eSLabel().equalsIgnoreCase(forEach.eS()))count++;
		}
		nc.release();
		return count;
	}
	public Nug next(int local_count){
		
		Nug x = null;
		boolean found = false;
		// The result is makeNew's copy of every non-forEach child plus only the local_count-th
		// forEach child, counted from zero. For example, children A, item, item, B with forEach
		// item and local_count 1 give A, B and the second item.
		Nug parent = makeNew();
		int cnt = 0;
		nc.clear();
		while((x = nc.getNext()) != null && !found){
			if(x.eSLabel().equalsIgnoreCase(forEach.eS())){
					
				if(local_count == cnt)parent.insTail(x);
				cnt++;
			}
		}
		
		return parent;
	}
	public Nug makeNew(){
		NugCur ncc = new NugCur(inbound);
		// The new parent takes inbound's label and a single-space value.
		Nug parent = new Nug(" ",Lug.Really(inbound.eSLabel()));
		Nug n = null;
		while((n = ncc.getNext()) != null){
			if(!n.eSLabel().equalsIgnoreCase(forEach.eS()))parent.insTail(n);
		}
		return parent;
	}
	
	public void resetNext(String val , int local_count){
		Nug x = null;
		boolean found = false;
		int cnt = 0;
		NugCur nc = NugCur.getInst(inbound);
		while((x = nc.getNext()) != null && !found){
			if(x.eSLabel().equalsIgnoreCase(forEach.eS())){
				if(cnt == local_count){
					resetMe(x , val);
					found = true;
				}
				cnt++;
			}
		}
		nc.release();
	}
	public void resetMe(Nug chld , String val){
		// elementName is a dotted path below chld. For detail.qty, the walk descends into the
		// child labelled detail and then sets val on every qty child found there.
		StringTokenizer t = new StringTokenizer(elementName.eS(),".");
		String s = elementName.eS();
		if(t.hasMoreTokens())s = t.nextToken();
		NugCur nc = chld.getNCColl();
		Nug x = null;
		while((x = nc.getNext()) != null){
			if(x.eSLabel().equalsIgnoreCase(s) && t.hasMoreTokens()){
				s = t.nextToken();
				nc = new NugCur(x);
			}
			else if(x.eSLabel().equalsIgnoreCase(s)){
				x.aS(val);
			}
		}
	}
	public Nug getInboundParentItem(){
		NugCur nc = NugCur.getInst(inbound);
		currentChild = inbound.cloneNoKids();
		Nug nxt;
		boolean found = false;
		while((nxt = nc.getNext()) != null){
			// Takes only the first el child that has children and no searchElement child yet, tags
			// it with both markers and keeps it. Other el children are left out of currentChild,
			// and every child with a different label is copied over. The searchElement marker
			// stops a later call from picking the same child again.
			if(nxt.eSLabel().equalsIgnoreCase(el) && nxt.getL(lSearchElement) == null && nxt.getHead() != null && !found){
				nxt.insTail(new Nug(el,lExp_Ev_Processed));
				nxt.insTail(new Nug(el,lSearchElement));
				currentChild.insTail(nxt);
				found = true;
			}
			else if(!nxt.eSLabel().equalsIgnoreCase(el)){
				currentChild.insTail(nxt);
			}
		}
		nc.release();
		return currentChild;
	}
	public void setElements(Nug searchEl , Nug rEl){
		removeElement = rEl;
		searchElement = searchEl;
	}
	public Nug getCurrentChild(){
		return currentChild;
	}
	public void removeRootChild(){
		NugCur nc = NugCur.getInst(inbound);
		Nug next = null;
		while((next = nc.getNext()) != null){
			if(next.eSLabel().equalsIgnoreCase(el) && next.getL(lExp_Ev_Processed) != null){
				next.delAll();
				inbound.delThis(next);
			}
		}
		nc.release();
	}
	public void resetRootChild(Nug newInbound){
		NugCur nc = NugCur.getInst(inbound);
		Nug next = null;
		while((next = nc.getNext()) != null){
			if(next.eSLabel().equalsIgnoreCase(el) && next.getL(lExp_Ev_Processed) != null){
				// Only the Exp_Ev_Processed marker is removed. The searchElement marker stays, so
				// getInboundParentItem still skips this child.
				next.delL(lExp_Ev_Processed);
			}
		}
		nc.release();
	}
	public int getInboundCount(){
		NugCur n = NugCur.getInst(inbound);
		Nug nxt;
		Nug loop = Lug.really(elementName.eS());
		int count = 0;
		while((nxt = n.getNext()) != null){
			// Matches by identity with the label Nug returned by Lug.really, not by
			// case-insensitive text as the other scans do.
			if(nxt.eLabel() == loop)count++;
		}
		n.release();
		return count;
	}
	public boolean moreRootChildren(){
		boolean found = false;
		NugCur nc = NugCur.getInst(inbound);
		Nug next = null;
		while((next = nc.getNext()) != null){
			// True when any el child carries the Exp_Ev_Processed marker.
			if(next.eSLabel().equalsIgnoreCase(el) && next.getL(lExp_Ev_Processed) != null && next.getHead() != null){
				found = true;
			}
		}
		nc.release();
		return found;
	}
	public void insertRootChild(Nug child){
		inbound.insTail(child);
	}
	public Nug getInbound(){
		return inbound;
	}
	public int numChild(Nug parent , String makel){
		Nug nxt = null;
		StringTokenizer t = new StringTokenizer(makel,".");
		String s = el;
		int cnt = 0;
		if(t.hasMoreTokens())s = t.nextToken();
		// The first path segment must name parent itself. For example, makel order.line on an
		// order parent counts its line children that have children of their own. Only nodes at the
		// last segment are counted.
		if(s.equalsIgnoreCase(parent.eSLabel())){
			NugCur pooled = NugCur.getInst(parent);
			NugCur nc = pooled;
			if(t.hasMoreTokens())s = t.nextToken();
			while((nxt = nc.getNext()) != null){
				if(nxt.eSLabel().equalsIgnoreCase(s) && t.hasMoreTokens()){
					s = t.nextToken();
					nc = new NugCur(nxt);
				}
				else if(nxt.eSLabel().equalsIgnoreCase(s) && nxt.getHead() != null){
					cnt++;
				}
			}
			// Only the pooled cursor is released; the cursors created while descending are plain
			// instances.
			pooled.release();
		}
		return cnt;
	}
	public void reset(){
		nc.clear();
	}
	///makeElement
	public Nug makeElement(Nug next){
		NugCur nc = NugCur.getInst(inbound);
		Nug nxt = null;
		Nug makEl = next.getIA(lloopingElement);
		Nug newinb = inbound.cloneNoKids();
		while((nxt = nc.getNext()) != null){
			if(nxt.eSLabel().equalsIgnoreCase(el)){
				int cnt = numChild(nxt, makEl.eS());
				// An el child with at most one populated leaf is kept as it is. Any other el child
				// is replaced by cnt copies that each keep one leaf, e.g. an order with three line
				// children becomes three orders with one line each. inbound then refers to the
				// rebuilt tree.
				if(cnt <= 1)newinb.insTail(nxt);
				else {
					copyMe(newinb , nxt , cnt , makEl);
				}
			}
			else newinb.insTail(nxt);
		}
		inbound = newinb;
		nc.release();
		return newinb;
		
	}
	protected void copyMe(Nug newinb,Nug parent , int cnt , Nug makeEl){
		Nug cpy = null;
		for(int i = 0 ; i < cnt ; i++){
			// Copy i keeps only the i-th leaf, so the copies come out in leaf order.
			cpy = (Nug)parent.clone();
			deleteExtraChildren(cpy , i , makeEl);
			newinb.insTail(cpy);
		}
	}
	protected void deleteExtraChildren(Nug cpy , int pos , Nug makEl){
		Nug nxt = null;
		StringTokenizer t = new StringTokenizer(makEl.eS(),".");
		String s = makEl.eS();
		Nug parent = cpy;
		if(t.hasMoreTokens())s = t.nextToken();
		if(s.equalsIgnoreCase(cpy.eSLabel())){
			NugCur nc = new NugCur(cpy);
			if(t.hasMoreTokens())s = t.nextToken();
			int cnt = 0;
			while((nxt = nc.getNext()) != null){
				
				if(nxt.eSLabel().equalsIgnoreCase(s) && t.hasMoreTokens()){
					s = t.nextToken();
					parent = nxt;
					nc = new NugCur(nxt);
				}
				else if(nxt.eSLabel().equalsIgnoreCase(s)){
					// Every node with the path's last label, except the pos-th, is emptied and
					// unlinked from its parent.
					if(cnt != pos){
						nxt.delAll();
						if(parent !=null)parent.delThis(nxt);
					}
					cnt++;
				}
			}
		}
	}
	public void clear(){
		// Drops every reference so the instance can start a new loop. setInbound and setCondition
		// or setIterator must be called again before the object is used.
		if(nc != null)nc = null;
		elementName = null;
		forEach = null;
		exitInstruction = null;
		currentCondition = null;
		currentInstruction = null;
		count = 0;
		currentCount = 0;
		el = "";
		removeElement = null;
		searchElement = null;
		currentChild = null;
		inbound = null;
	}
	
	public void removeElement(Nug removeIns , Nug searchEl){
		
		
		if(removeIns != null){
			// Nothing happens unless the instruction carries both a method and a node attribute.
			Nug method = removeIns.getIA(lmethod);
			Nug node = removeIns.getIA(lnode);
			Nug el = removeIns;
			if(method != null && node != null)deleteNode(method , node , el , searchEl);
		}
	}
	public void deleteNode(Nug method , Nug node , Nug element , Nug searchEl) {
		String direction = node.eS();
		String compare = method.eS();
		String el = element.eS();
		// Only the Equal comparison is acted on, and only when there is a search element. The
		// value of node gives the direction.
		if(compare.equals(EQUAL) && searchEl != null){
			deleteIfEqual(direction , el , searchEl);
		}
	}
	public void deleteIfEqual(String direction , String el , Nug searchEl){
		NugCur nc = NugCur.getInst(inbound);
		String searchme = searchEl.eS();
		int i = -1;
		Nug nxt;
		Nug search = null;
		// A search path that starts with elementName loses its first segment, e.g. line.sku with
		// elementName line becomes sku.
		if(searchme.startsWith(elementName.eS()))search = Lug.Really(searchme.substring(searchme.indexOf('.')+1));
		else search = Lug.Really(searchme);
		
		Nug elN = Lug.Really(el);
		Nug child = Lug.Really(elementName.eS());
		Nug last = null;
		Nug prev = null;
		Nug lastVal = null;
		Nug prevVal = null;
		int lastpos = 0;
		boolean found = false;
		while(!found && (nxt = nc.getNext()) != null){
			
			// lastpos counts every elementName child seen so far, so after an update it is the
			// one-based position of the child just compared.
			if(search!= null && nxt.eLabel() == child && nxt.getL(search) != null){
				if(prev == null && last == null){
					prev = nxt;
					lastpos++;
					prevVal = prev.getL(elN);
				}
				else if(prev != null && last == null){
					last = nxt;
					lastpos++;
					lastVal = last.getL(elN);
					
				}
				if(prevVal != null && lastVal != null){

					if(prevVal.eS().equalsIgnoreCase(lastVal.eS())){
						found = true;
						// Trace: elementName children at zero-based positions 0, 1 and 2 all hold
						// the search child, with el values X, Y, Y. Position 0 sets prev (lastpos
						// 1). Position 1 sets last (lastpos 2); X differs from Y, so the pair
						// shifts. Position 2 sets last (lastpos 3) and Y matches, so Previous
						// deletes position 1 and any other direction deletes position 2.
						if(direction.equals(PREVIOUS)){
							deleteFromInbound(lastpos - 2, child);
						}
						else deleteFromInbound(lastpos - 1, child);
					}
				else{
					prev = last;
					prevVal = lastVal;
					last = null;
				}
				}
				
			}
			else if(nxt.eLabel() == child) lastpos++;
		}
		nc.release();
	}
	public void deleteFromInbound(int pos , Nug child){
		NugCur inb = NugCur.getInst(inbound);
		Nug n;
		int cnt = 0;
		boolean done = false;
		while(!done && (n = inb.getNext()) != null){
			if(n.eLabel() == child){
				// pos is zero-based and counts only the children labelled child.
				if(pos == cnt){
					inb.del();
					done = true;
				}
				cnt++;
			}
		}
		inb.release();
	}
	public void insertIntoNextSubfile(Nug insSubfileData){
		// The clone is taken from currentChild. Only dotted paths it holds are inserted, into the first
		// elementName child that lacks that label and is not marked searchElement.
		Nug child = fetchChild(currentChild , insSubfileData.eS());
		if(child != null && insSubfileData.eS().indexOf('.') != -1){
			child = (Nug)child.clone();
			NugCur nca = NugCur.getInst(inbound);
			Nug n = null;
			boolean found = false;
			Nug y = Lug.really(elementName.eS());
			while(!found && (n = nca.getNext()) != null){
				if(n.eLabel() == y && n.getL(child.eLabel()) == null && n.getL(lSearchElement) == null){
					found = true;
					n.insTail(child);
				}
			}
			nca.release();
		}
	}
	
	public Nug fetchChild(Nug inb , String s){
		StringTokenizer t = new StringTokenizer(s,".");
		Nug m = null;
		if(t.hasMoreElements()){
			String ss = t.nextToken();
			Nug x = Lug.Really(ss);
			m = inb.getL(x);
			// Each segment that is found is resolved inside the node from the previous segment,
			// e.g. a.b gives inb's a child's b child. After a missing segment only the single next
			// token is tried and any later tokens are dropped, so a.b.c with no a gives inb's b
			// child.
			if(m != null && t.hasMoreTokens())m = fetchChild(m , s.substring(s.indexOf('.')+1));
			else if(!t.hasMoreTokens())return m;
			// a missing path segment is skipped and the next one is looked up in the same node
			else m = fetchChild(inb , t.nextToken());
		}
		return m;
	}
			
}
