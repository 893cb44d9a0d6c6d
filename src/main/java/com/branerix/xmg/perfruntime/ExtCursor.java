/*
 * Static, synchronized helpers that make MsgXCtrl objects from the FactMsgX factory, initialised
 * and given the security node, and keep them in a NugCur list used as a stack: addToList pushes
 * one, getLastMsgX returns the tail or pushes one when empty, and removeLast deletes the tail.
 */
package com.branerix.xmg.perfruntime;

import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import com.branerix.xmg.runtime.FactMsgX;
import com.branerix.xmg.runtime.MsgXCtrl;

public class ExtCursor {

	static public synchronized MsgXCtrl addToList(Nug security,
			NugCur list) {

		MsgXCtrl rsMsg = com.branerix.xmg.runtime.FactMsgX.getFactMsgXInst();
		rsMsg.init(null, null, null, null, false, null);
		rsMsg.setSecStuff(security);

		list.insTail(new Nug(rsMsg));
		
		// Each push and removal is logged at level 300 with the list.
		Log.addLog(300, list.getColl(),
				"ExtCursor:add");
		
		return rsMsg;
	}

	static public synchronized MsgXCtrl GetMsgX(Nug security) {

		MsgXCtrl rsMsg = com.branerix.xmg.runtime.FactMsgX.getFactMsgXInst();
		rsMsg.init(null, null, null, null, false, null);
		rsMsg.setSecStuff(security);

		return rsMsg;
	}
	
	static public synchronized MsgXCtrl getLastMsgX(Nug security,NugCur list){

		if (list.getHead() != null) {

			return (MsgXCtrl) list.getTail().eO();

		}

		return addToList(security,list);

	}

	static public synchronized void removeLast(NugCur list) {

		list.clear();

		Nug x = list.getTail();

		MsgXCtrl m;
		
		if (x != null) {

			m = (MsgXCtrl) x.eO();

			list.getColl().delTail();

		}

		Log.addLog(300, list.getColl(),
				"ExtCursor:remove");

		

	}
}
