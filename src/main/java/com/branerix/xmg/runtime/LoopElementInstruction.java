/*
 * Walks a dotted element path such as "Order.Line" through the children of the inbound node to
 * test, empty or copy the node it names. setCondition must run before getNext, which advances a
 * cursor over the condition and records the path from the looping-element attribute. moreChildren,
 * removeFirstChild and getFirstChild all read that path, so getNext must have found one first.
 * getFirstChild rebuilds a childless copy of the inbound node and uses buildMe, which descends one
 * path segment per recursion level.
 */
package com.branerix.xmg.runtime;

import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

import java.util.StringTokenizer;

public class LoopElementInstruction extends LoopElement{

	
	
	Nug searchEl;
	Nug currentInb;
	
	private LoopElement parentElement = null;
	private Nug currentCondition = null;
	private NugCur  nc =null;
	private Nug next = null;
	private String el=null;
	
	
	
	
	
	
	
	
	public LoopElementInstruction(Nug newInb, Nug exit) {
		super(newInb,exit);
		currentInb =newInb;
		exitInstruction = exit;
	}
	
	
	
	@Override
	public void setCondition(Nug currentCondition){
		this.currentCondition =currentCondition;
		nc  = new NugCur( this.currentCondition);
	}
	
	@Override
	public Nug getNext(){
		// Only a node carrying the looping-element attribute changes el; otherwise the previous
		// path is kept.
		next =nc.getNext(); 
		if (next!=null && next.getIA(lloopingElement)!=null){
			elementName = next.getIA(lloopingElement);
			el =elementName.eS();
		}
		return next;
	}
	
	@Override
	public void reset(){
		nc.clear();
	}
	
	public boolean moreChildren(){
		// Segments match case-insensitively. A match with segments left swaps the cursor to that
		// node's children, so with "Order.Line" the search continues under the first Order node
		// and returns true at a Line node that has children.
		NugCur nc = new NugCur(currentInb);
		Nug nxt=null;
		StringTokenizer t = new StringTokenizer(el,".");
		String s = el;
		boolean more=false;
		if (t.hasMoreTokens()){
			s= t.nextToken();
		}
		while ( (nxt=nc.getNext())!=null && !more){
			if (nxt.eSLabel().equalsIgnoreCase(s) && t.hasMoreTokens()){
				 s=t.nextToken();
				 nc = new NugCur(nxt);
			}else if (nxt.eSLabel().equalsIgnoreCase(s) && nxt.getHead()!=null)
			{
			   more =true;
			}
		}
	
		return more;


	}
	public void removeFirstChild(){
		/** change will happen in currentInb object **/
		NugCur nc = new NugCur(currentInb);
		Nug nxt=null;
		StringTokenizer t = new StringTokenizer(el,".");
		String s = el;
		boolean more=false;
		if (t.hasMoreTokens()){
			s= t.nextToken();
		}
		while ( (nxt=nc.getNext())!=null && !more){
			if (nxt.eSLabel().equalsIgnoreCase(s) && t.hasMoreTokens()){
				 s=t.nextToken();
				 nc = new NugCur(nxt);
			}else if (nxt.eSLabel().equalsIgnoreCase(s) && nxt.getHead()!=null)
			{
				// Only the first matching node with children gets delAll; setting more ends the
				// loop.
				nxt.delAll();
				more =true;
			}
		}
		
		
	}
	public void setParent(LoopElement le){
		parentElement =le;
	}
	public Nug getFirstChild() {
		
		NugCur nc = new NugCur(currentInb);		 
		// The result starts as a childless copy, and the top-level children are added back by the
		// rules below.
		Nug line = currentInb.cloneNoKids();
		
		Nug nxt=null;
		StringTokenizer t = new StringTokenizer(el,".");
		String s = el;
		if (t.hasMoreElements()){
					s= t.nextToken();
		}
				while ( (nxt=nc.getNext())!=null){
				
					if (nxt.eSLabel().equalsIgnoreCase(s) && t.hasMoreTokens()){
						Nug parent = nxt.cloneNoKids();
						buildMe(nxt, t, parent, true, nxt);
						line.insAfter(parent);
					}else if (nxt.eSLabel().equalsIgnoreCase(el) && nxt.getHead()!=null)
					{
						// Reached when a label equals the whole path, as with a one-segment path:
						// each such node with children is kept, and one without children is
						// dropped.
						line.insTail(nxt);
					}
					else if(!nxt.eSLabel().equalsIgnoreCase(s)){
						// Nodes whose label differs from the first segment are kept as they are.
						line.insTail(nxt);
					}
				}
				
			
			
			return line;
			
		
	}

    /**
     * Consumes one path token per level. While first is true, only the first node matching the
     * final segment is copied, and later matches are dropped. Returns first, so that a caller
     * keeps it cleared once a deeper level has copied its node.
     */
    public  boolean buildMe(Nug parentLoopEl, StringTokenizer t, Nug parent,boolean first, Nug saveme){
		
		NugCur nc = new NugCur(parentLoopEl);
		Nug nxt=null;
		String el = t.nextToken();
		
					while ( (nxt=nc.getNext())!=null){
						// While first is true and segments remain, a childless copy of the
						// matching node is added and the next segment is searched below it.
						if (nxt.eSLabel().equalsIgnoreCase(el) && t.hasMoreTokens() && first){
							
							parent.insTail(nxt.cloneNoKids());
							first = buildMe(nxt,t, parent, first,saveme);
						}else if (nxt.eSLabel().equalsIgnoreCase(el) && nxt.getHead()!=null)
						{
							// At the top level the node goes into parent itself; deeper, it goes
							// into the node that parent holds under the current level's label.
							if (first){
								(parentLoopEl == saveme ? parent : parent.getL(parentLoopEl.eLabel())).insTail(nxt);
								first =false;
							}
						}else{
							// Any other node, including a matching one without children, is
							// appended to parent.
							parent.insTail(nxt);
						}
					}
			
					
					
					
		return first;
		
	}
		
		
		
		
	


}
