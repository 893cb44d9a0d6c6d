package com.branerix.xmg.runtime;

import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

/**
 * This gets the LXglobal templatelet's elements 
 * acquired at start up.
 *
 */
public class LXGlobalElements extends BpcsDoc {

	/**
	 * Label nodes are created once per class load and shared by every lookup.
	 */
	public static final Nug lGlobalElements = Lug.Really("LXGlobalElements");
	public static final Nug lMethod = Lug.Really("method");
	public static final Nug lGlobal = Lug.Really("LXGlobal");
	public static final Nug lname = Lug.Really("name");
	public static final Nug ltype = Lug.Really("type");
	/**
	 * constructor
	 *
	 */
	private LXGlobalElements() {

	}
	public static void build(MsgXCtrl msgx){
		// Routes the StartUP request only on the first call; later calls reuse the cached reply,
		// which every caller shares.
		if(globalElementsReply == null){
			Nug msg = new Nug("",lGlobalElements);
			Nug at = new Nug("Add",lMethod);
			Nug nm = new Nug("StartUP",lname);
			Nug t = new Nug("Outbound",ltype);
			msg.setIA(nm);
			msg.setIA(t);
			msg.setIA(at);
			globalElementsReply = msgx.routeMsg(msg);
		}
	}
	/**
	* @return A new instance of this class
	* 
	*/
	public static LXGlobalElements getInstance() {
		 return new LXGlobalElements();
		}
	
	private LXGlobalElements globali = null;
	private static Nug globalElementsReply = null;
	/**
	* Gets a setting from the global element nugget
	* @param el The setting name, optionally prefixed with lxglobal., e.g. lxglobal.compCorpMsg
	* @return The value if found, blank string if not.
	*/
	public static String getElement(String el){
		String s = el, s2 = el;
		int ind = s.indexOf(".");
		if(s2 != null)s2 = s.toLowerCase();
		// The prefix is stripped only when a dot follows it, e.g. "lxglobal.compCorpMsg" becomes
		// "compCorpMsg"; "lxglobalX" is kept whole.
		if (s2.startsWith("lxglobal") && ind > 0){
			s = s.substring(ind + 1);
		}
		boolean found = false;
		Lug.Really(s);
		Nug nxt;
		// build must have run first, or there is no reply to search.
		NugCur nc = NugCur.getInst(globalElementsReply.getL(lGlobal));
		while (!found && (nxt = nc.getNext()) != null) {
			if (nxt.eSLabel().equalsIgnoreCase(s)) {
				s = nxt.eS();
				found = true;
			}
		}

		nc.release();
		if (!found)
			return "";
		else
			return s;
	} 
	public static Nug getNugElement(String el){
		String s = el, s2 = el;
		int ind = s.indexOf(".");
		if(s2 != null)s2 = s.toLowerCase();
		if (s2.startsWith("lxglobal") && ind > 0){
			s = s.substring(ind + 1);
		}
		boolean found = false;
		Lug.Really(s);
		Nug nxt = null;
		NugCur nc = NugCur.getInst(globalElementsReply.getL(lGlobal));
		while (!found && (nxt = nc.getNext()) != null) {
			if (nxt.eSLabel().equalsIgnoreCase(s)) {
				found = true;
			}
		}

		nc.release();
		// Returns the matching node, or null when the list ends without a match.
		return nxt;
	}

}
