/*
 * Keeps a pool of FactMsgX message controllers and a table of activity counters keyed by id.
 * getFactMsgXInst hands out an idle instance from objList or creates one; each new instance takes
 * its id from a wrapping creation counter. Releasing an instance through setBusy(false) removes it
 * from the list. The activity methods keep one Row per id in exeTimeList, holding counters, values
 * and running averages, which info copies out.
 */
package com.branerix.xmg.runtime;

import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

public class FactMsgX extends MsgXCtrl {
private static Nug objList = new Nug();
/**
 * One cursor shared by every method; each walk resets it with clear() first, and the static
 * synchronized methods keep walks from overlapping.
 */
private static NugCur ncobjList = new NugCur(objList);
private static long curIns = 0;
/**
 * Wraps to 0 at Long.MAX_VALUE and supplies each new instance's id.
 */
private static long totCrtIns = 0;
public static long getCurIns() {
	return curIns;
}
public static long getTotCrt() {
	return totCrtIns;
}
public static Nug getList() {
	return objList;
}
protected static final Nug lActivity = Lug.really("Activity");
private static Nug exeTimeList = new Nug("",lActivity);
public static Nug getExeList() {
	return exeTimeList;
}
private FactMsgX() {
	if (++totCrtIns == Long.MAX_VALUE) {
		totCrtIns = 0;
	}
		
	setId(totCrtIns);	
}
/**
 * An instance in error is always dropped from the list and its busy flag is left as is; setting
 * the same value again only logs. Otherwise, clearing busy removes the instance from objList, so
 * it is not handed out again.
 */
@Override
public void setBusy(boolean busy) {
	if (getError()) {
		Log.addLog(0,"Inst Error Id: " + getId(),"FactMsgX.setBusy");
		delObj(this);
	}
	else if (getBusy() == busy) {
		Log.addLog(0,"FactMsgX.setBusy Redundant set busy  Id: " + getId() + " : " + (busy?"True":"False"));
	}
	else {
		if (!busy) delObj(this);
		super.setBusy(busy);
	}
}
/**
 * Reuses an idle pooled instance that getObj has already marked busy, or creates one, marks it
 * busy and appends it; curIns grows only for new ones.
 */
public synchronized static FactMsgX getFactMsgXInst() {
	FactMsgX fs = null;
	Nug clearOne = null;
	if ((fs = getObj()) == null) {
		fs = new FactMsgX();
		fs.setBusy(true);
		clearOne = new Nug(fs);
		ncobjList.insTail(clearOne);
		++curIns;
	}
	return fs;
}

synchronized static FactMsgX getObj() {
	Nug c = null;
	FactMsgX fs = null;

	// reset the shared cursor before walking the list
	ncobjList.clear();
	while (fs == null && (c = ncobjList.getNext()) != null) {
		FactMsgX cs = (FactMsgX) c.eO();
		if (!cs.getBusy()) {
			cs.setBusy(true);
			fs = cs;
		}
	}
	return fs;
}
/**
 * Walks with its own cursor, leaving ncobjList's position alone.
 */
synchronized static void delAll() {
	NugCur nc = NugCur.getInst(objList);
	Nug c;
	while ((c = nc.getNext()) != null) {
		FactMsgX fb = (FactMsgX) c.eO();
		if (!fb.getBusy()) {
			nc.del();
			curIns--;
		}
	}
	nc.release();
}
private synchronized static void deleteEmpties() {
	Nug c = null;
	// reset the shared cursor before walking the list
	ncobjList.clear();
	while ((c = ncobjList.getNext()) != null) {
		// Matches only nodes whose runtime class is exactly Nug, not a subclass.
		if (c.getClass().getName().equalsIgnoreCase("com.branerix.xmg.nug.Nug")) {
			ncobjList.del();
		}
	}
}

public synchronized static void delObj(Object fmx) {
	Nug c;
	boolean done = false;
	// reset the shared cursor before walking the list
	ncobjList.clear();
	while (!done && (c = ncobjList.getNext()) != null) {
		if (c.eO() == fmx) {
			done = true;
			ncobjList.del();
			curIns--;
		}
	}
}

public synchronized static Nug info(Nug retEnv) {
	retEnv.insHead((Nug)exeTimeList.clone());
	return retEnv;
}

public synchronized static void addExeTime(String reference,String noun,String bodType,long time) {
}
public synchronized static void incTotNonWrites() {
}

public synchronized static void incTotWrites() {
}
/**
 * A missing counter starts at 0, so the first call stores 1; a count that reaches Long.MAX_VALUE
 * wraps to 0.
 */
public synchronized static void incActivity(String id,Nug label) {
	Nug row = getActivity(id);
	Nug bt = row.getL(label);
	long cnt = 0;

	if (bt == null) {
		bt = new Nug(0L,label);
		row.insTail(bt);
	}
	else {
		cnt = bt.eL();
	}
	if (++cnt >= Long.MAX_VALUE) {
		cnt = 0;
	}
	bt.aL(cnt);
}
/**
 * A missing counter is created at 0 and is not decremented.
 */
public synchronized static void decActivity(String id,Nug label) {
	Nug row = getActivity(id);
	Nug bt = row.getL(label);
	long cnt = 0;

	if (bt == null) {
		bt = new Nug(0L,label);
		row.insTail(bt);
	}
	else {
		cnt = bt.eL();
		if (--cnt <= Long.MIN_VALUE) {
			cnt = 0;
		}
		bt.aL(cnt);
	}
}
public synchronized static void setActivity(String id,Nug label,long val) {
	Nug row = getActivity(id);
	Nug bt = row.getL(label);
	if (bt == null) {
		bt = new Nug(val,label);
		row.insTail(bt);
	}
	bt.aL(val);
}
public synchronized static void setActivity(String id,Nug label,String val) {
	Nug row = getActivity(id);
	Nug bt = row.getL(label);
	if (bt == null) {
		bt = new Nug(val,label);
		row.insTail(bt);
	}
	bt.aS(val);
}
/**
 * Keeps a running mean over the labelTot count. With avg 10 over 3 runs and val 14, avg becomes
 * (30 + 14) / 4 = 11 and the count becomes 4.
 */
public synchronized static void avgActivity(String id,Nug labelTot,Nug labelCalc,double val) {
	Nug row = getActivity(id);
	Nug bt = row.getL(labelTot);
	Nug bc = row.getL(labelCalc);
	double avg = 0;
	long exec = 0;
	if (bt == null) {
		bt = new Nug(0L,labelTot);
		row.insTail(bt);
		
	}
	else {
		exec = bt.eL();
	}
	if (bc == null) {
		bc = new Nug(0.0,labelCalc);
		row.insTail(bc);
	}
	else {
		avg = bc.eD();
	}
	avg = (avg * exec  + val)/(exec + 1);
	bc.aD(avg);
	bt.aL(exec+1);
}
public synchronized static void setActivity(String id,Nug label,double val) {
	Nug row = getActivity(id);
	Nug bt = row.getL(label);
	if (bt == null) {
		bt = new Nug(val,label);
		row.insTail(bt);
	}
	else {
		bt.aD(val);
	}
}
/**
 * Finds the Row whose Detail equals id, or creates one at the head tagged with the calling
 * thread's name; every Row gets a Detail, which the search relies on.
 */
protected synchronized static Nug getActivity(String id) {
	NugCur nc = NugCur.getInst(exeTimeList);
	Nug r;
	while ((r = nc.getNext()) != null && !r.getL(lDetail).eS().equals(id));
	if (r == null) {
		r = new Nug("",lRow);
		r.insTail(new Nug(id,lDetail));
		r.insTail(new Nug(Thread.currentThread().getName(),lThreadId));
		nc.insHead(r);
	}
	nc.release();
	return r;
}
protected static final Nug lBusy = Lug.really("Busy");
protected static final Nug lFactMsgX = Lug.really("FactMsgX");
protected static final Nug lDetail = Lug.really("Detail");
protected static final Nug lThreadId = Lug.really("ThreadId");
}
