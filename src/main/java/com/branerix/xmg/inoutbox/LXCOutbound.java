/*
 * Drains the LXCSAFEBOX table of outbound XML messages. autoLoad reads the outbound thread-pool
 * topology, may launch further polling instances, and then runs qryLoop, which selects rows,
 * decodes each blob and either retags the row through setPriority (the priority instance) or hands
 * it to a new worker thread whose run routes it and then deletes or flags the row. The SAINUSE
 * column carries each row's state: 0 is matched by the default select, 1 after setPriority has
 * tagged the row, 2 while a worker owns it and 9 after a failure. The poller passes a row to a
 * worker through the volatile globalMsg/globalRow pair and waits until run has taken it. A
 * synchronized counter caps live workers at totalThreads, and static pass* fields carry per-noun
 * settings from the first instance to the ones it launches.
 */
package com.branerix.xmg.inoutbox;

import com.branerix.xmg.msghandler.FactMsgH;
import com.branerix.xmg.msghandler.MsgHandler;
import com.branerix.xmg.nug.FormatTranslator;
import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import com.branerix.xmg.runtime.BpcsDoc;
import com.branerix.xmg.runtime.EventConv;
import com.branerix.xmg.runtime.FactBug;
import com.branerix.xmg.runtime.FactMsgX;
import com.branerix.xmg.runtime.FactPCML;
import com.branerix.xmg.runtime.MsgXCtrl;
import com.branerix.xmg.runtime.ResourceLocator;
import com.branerix.xmg.runtime.Squirrel;

import java.io.ByteArrayInputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Polls the LXCSAFEBOX table and hands each outbound message found there to its own worker thread.
 */

public class LXCOutbound extends BpcsDoc implements Runnable {
	/**
	 * Default delay passed to sleep when the last select found no row; a noun entry's PollTime
	 * overrides it.
	 */
	static final int DEFPOLLTIME = 2000;
	/**
	 * Default worker cap; MaxThreads in the pool or in a noun entry replaces it.
	 */
	static final int DEFTHREADS = 10;
	/**
	 * Instance id that switches qryLoop from dispatching rows to tagging them with setPriority;
	 * autoLoad assigns it only when no noun criteria are configured.
	 */
	static final String PRIORITY = "Priority";

	/**
	 * setPriority binds these parameters by position: 1 SADTIME, 2 SAERROR, 3 SAXMLBLOB, 4
	 * SACCSID, 5 SAINUSE, 6 SAAUDIT, 7 SAPROG, 8 SATREX, 9 SAINBND, 10 SALXKEY, 11 SANOUN, 12
	 * SAPRIORITY, 13 SAACTION. Changing the column list means renumbering every set call there.
	 */
	static final String INS_SAFEBOX = "INSERT INTO LXCSAFEBOX (SADTIME,SAERROR,SAXMLBLOB,SACCSID,SAINUSE,SAAUDIT,SAPROG,SATREX,SAINBND,SALXKEY,SANOUN,SAPRIORITY,SAACTION) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)";

	private int pollTime = DEFPOLLTIME;
	/**
	 * Handoff slot from the polling thread to the next worker; run copies it and sets it to null,
	 * which is what waitExeMessage spins on, so it has to stay volatile.
	 */
	private volatile Nug globalMsg;
	/**
	 * Row that goes with globalMsg; autoLoad also uses it to pass the lTargets marker to run.
	 */
	private volatile Nug globalRow;
	/**
	 * Inserted as msg's lCollection value in qryLoop when none is present; autoLoad recomputes it
	 * as totalThreads * 2, so a cap of 5 gives 10.
	 */
	private long collectSize = DEFTHREADS *2;
	private int inst;
	protected Nug nouns;
	private long totalThreads = DEFTHREADS;
	/**
	 * globalThreadCnt is the number of live workers; totGlobalThreadCnt counts increments, and
	 * avgGlobalThreadUsage is the running mean of globalThreadCnt sampled at each increment.
	 */
	private long globalThreadCnt;
	private long totGlobalThreadCnt;
	private double avgGlobalThreadUsage;

	private String id;
	/**
	 * These statics carry one noun entry's settings from the launching autoLoad to the launched
	 * one, which copies and resets them; the multipleStart wait keeps a single entry in flight at
	 * a time.
	 */
	private static int passMaxThreads;
	private static String passDefSelect;
	private static int passPollTime;

	/**
	 * The launching autoLoad sets this to 1, and the launched one sets it back to 0 after reading
	 * the pass* values; the launcher sleeps until it sees 0.
	 */
	private static volatile int multipleStart = 0;
	private static int instCnter;
	private static String passId;

	private Nug useOutbox = null;
	/**
	 * Static, so only the first instance to run autoLoad reads the noun list and launches the
	 * others; later instances take the pass* branch.
	 */
	protected static boolean startHighPriority = true;
	/**
	 * Used when no noun criteria exist: it picks new rows at SAINUSE 0, which the priority
	 * instance then tags through setPriority.
	 */
	protected String defSelect = "Select * FROM LXCSAFEBOX WHERE SAINUSE = 0";
	/**
	 * A per-noun select is built as begin + noun + end and takes only tagged rows (SAINUSE 1),
	 * highest SAPRIORITY first.
	 */
	protected String nounSelectBegin = "SELECT * FROM LXCSAFEBOX WHERE SAINUSE = 1 AND SANOUN = '";
	protected String nounSelectEnd = "' ORDER BY SAPRIORITY DESC";

	/**
	 * The pool's Connection entry; when present, runPurge routes it once in autoLoad and again
	 * each time the date changes.
	 */
	protected Nug purgeRecords;
	/**
	 * The yyyyMMdd value of the last purge as an int, which qryLoop compares against
	 * getCurrentDateAsInt.
	 */
	private int today;

	public synchronized long getGlobalThreadCounter() { return globalThreadCnt; }

	/**
	 * Raises the live-worker count before a worker starts and folds it into a running mean. With
	 * avg 1.0 over 2 samples and the count going from 2 to 3, the new mean is (2.0 + 3) / 3 ≈
	 * 1.67. Both counters wrap to 0 on reaching Long.MAX_VALUE.
	 */
	public synchronized void incGlobalThreadCounter()
	{
		double currentAvg = avgGlobalThreadUsage * totGlobalThreadCnt;
		if ((++globalThreadCnt) == Long.MAX_VALUE)
			globalThreadCnt = 0;
		if ((++totGlobalThreadCnt) == Long.MAX_VALUE)
			totGlobalThreadCnt = 0;
		avgGlobalThreadUsage = (currentAvg + globalThreadCnt) / totGlobalThreadCnt;
		FactMsgX.incActivity(id, lThreadCnt);
		FactMsgX.setActivity(id, lThreadUsage, avgGlobalThreadUsage);
	}

	/**
	 * Called once at the end of each worker's run, so the count that waitExeMessage and
	 * waitShutdown poll falls back.
	 */
	public synchronized void decGlobalThreadCounter()
	{
		--globalThreadCnt;
		FactMsgX.decActivity(id, lThreadCnt);
	}

	FormatTranslator ft = new FormatTranslator();

	/**
	 * After the superclass has handled the message, a Reset message also returns every safebox row
	 * to SAINUSE 0; the superclass result is returned unchanged.
	 */
	@Override
	public Nug routeMsg(Nug m, Nug mLab, Nug rEnv)
	{
		Nug rnCode = super.routeMsg(m, mLab, rEnv);
		if (m.eLabel() == lReset)
			reset(rEnv);
		return rnCode;
	}

	/**
	 * Returns only after systemShutdown, once waitShutdown has seen the workers finish, or early
	 * and without waiting if no codepage can be obtained.
	 */
	public void qryLoop()
	{
		EventConv ev = null;
		Nug statement = new Nug(defSelect, lStatement);
		boolean foundRow = false;
		String codePage = ResourceLocator.getGlobalCodepage();
		Nug translated;
		// strip the "translate binary" part from the security database info


		if ((translated = msgX.getSecStuff().getL(lDatabase)) != null)
		{

		    String dbString = translated.eS();
		    int tbIndex;

		    // Cuts the text from "translate binary" through the next ";" and stores the result
		    // back, so "a;translate binary=x;b" becomes "a;b". A match at index 0 is left alone,
		    // and with no ";" after it indexOf gives -1, which keeps the whole tail and leaves the
		    // string unchanged.
		    if ((tbIndex = dbString.indexOf("translate binary")) > 0 )
		    {

		        String tail = dbString.substring(tbIndex, translated.eS().length());
		        int semi = tail.indexOf(";");
		        dbString = translated.eS().substring(0, tbIndex) + tail.substring(semi+1, tail.length());
		        translated.aS(dbString);
		    }
		}
		// The computed size is added only when the message has none, so an existing lCollection
		// wins.
		Nug coll = msg.getL(lCollection);
		if (coll == null)
			msg.insTail(new Nug(collectSize, lCollection));

		FactMsgX.setActivity(id, lInstance, msgX.getSecStuff().eS());
		while (!systemShutdown)
		{
			// purge the records once whenever the day changes
			if (purgeRecords != null)
				{
				purgeRecords.getL(lInstance).aS(msgX.getSecStuff().eS());
				// Dates are compared instead of elapsed time, so the purge runs at the first pass
				// after the day changes, however long the previous pass took.
				int now = getCurrentDateAsInt();
					if (now != today)
					{
						runPurge(purgeRecords);
						today = now;
					}
				}
			FactMsgX.incActivity(id, lQuery);
			if (execSQLStr(statement) != null)
			{
				boolean cont = true;
				// Reset for each select, so the sleep below is skipped only when this round
				// returned rows.
				foundRow = false;
				while ((!systemShutdown) && cont && getNext() == null)
				{
					Nug row;
					if (!systemShutdown && (row = retEnv.getHead())!=null)
					{
						for (; (!systemShutdown) && row != null; row = retEnv.getNext())
						{
							foundRow = true;
							// With no global codepage, one is fetched once from a FactPCML
							// instance for retEnv; if none is available, qryLoop ends without
							// waiting for running workers.
							if (codePage == null)
							{
								FactPCML bpcsPc;
								if ((bpcsPc = FactPCML.getFactPCMLInst(secStuff, retEnv)) == null)
									return;
								codePage = bpcsPc.getCodepageRef().eS();
								// The lookup instance is marked not busy right away; only the
								// codepage string is kept.
								bpcsPc.setBusy(false);
								bpcsPc = null;
							}
							Nug blob;
							if ((blob = row.getL(lSAXMLBLOB)) != null)
							{
								byte[] blobBytes = blob.eB();
								int blobLen = blobBytes.length;
								if ((translated = ft.xRead(blobBytes, codePage)) != null)
								{
									// build criteria to send back the id on reply
									if (ev == null)
										ev = new EventConv();

									ev.hdlOutboundEvent(blobBytes, translated, blobLen, codePage);

									// The row's SAID is added both as its own criteria entry and
									// as the attribute of the SOA outbound flag; a UseOutbox type
									// is appended only when configured.
									Nug identifier = new Nug(row.getL(lSAID).eS(), lidentifier);
									Nug soa = new Nug("true", lSOAOutbound);
									soa.setIA(identifier);
									translated.getL(lCriteria).insTail(soa);
									translated.getL(lCriteria).insTail(identifier);
									if (useOutbox != null)
										translated.getL(lCriteria).insTail(new Nug(useOutbox.getIA(ltype).eS(), lUseOutbox));

									// The priority instance only retags the row. Other instances
									// claim it as 2 before dispatch, so the noun selects, which
									// match 1, no longer return it.
									if (id.equals(PRIORITY))
										setPriority(row, translated);
									else
									{
										updSafeBox(row.getL(lSAID), "2");

										Nug user;
										// A non-empty SAAUDIT becomes the bodid attribute, which
										// the log reference below and run read back.
										if ((user = row.getL(lSAAUDIT)) != null)
											if (!user.eS().equals(""))
												translated.setIA(lbodid, user.eS());
										FactMsgX.setActivity(id, lLastId, row.getL(lSAID).eS());
										// Both slots must be filled before waitExeMessage starts
										// the worker; the row is then removed from retEnv.
										globalMsg = translated;
										globalRow = row;
										retEnv.delThis(row);
										Nug reference = new Nug("",lReference);
										reference.insTail(new Nug(globalMsg.getIA(lbodid, ""), lbodid));
										Log.addLog(203, "Safe box SAID " + row.getL(lSAID).eS(), reference, globalMsg, "LXCOutbound.qryLoop");
										waitExeMessage();
									}
								}
								else
								{
									// Rows that cannot be decoded, and rows with no blob, are set
									// to 9. Neither the default select nor the noun selects match
									// 9, so these rows are not fetched again.
									Log.addLog(7, "Blob is null", null, null, "LXCOutbound.qryLoop");
									updSafeBox(row.getL(lSAID), "9");
								}
							}
							else
							{
								Log.addLog(7, "Missing Blob", null, null, "LXCOutbound.qryLoop");
								updSafeBox(row.getL(lSAID), "9");
							}
						}
						// Clears the result envelope once this batch of rows has been handled.
						retEnv.delAll();
					}
					else
						cont = false;
				}
			}
			if (!systemShutdown)
			{
				// if the last select didn't get any data go to sleep.
				if (!foundRow) {
					 sleep(pollTime);
				}
			}
		}
		waitShutdown();
	}
	/**
	 * Blocks the poller until a worker slot is free, logging after every 20 waits of 50. It counts
	 * the worker before starting it, so the next check already includes it. It returns only after
	 * run has cleared globalMsg, so the next row cannot overwrite the slots first. If shutdown
	 * begins while waiting, the row goes back to 1, the state the noun selects match.
	 */
	public void waitExeMessage() {
		long cnt = 0;
		while ((!systemShutdown) && (getGlobalThreadCounter() >= totalThreads))
		{
			sleep(50);
			if (++cnt >= (20))
			{
				Log.addLog(338, id + " Waiting for max Threads " + totalThreads, "LXCOutbound.waitExeMessage");
				cnt = 0;
			}
		}
		if (!systemShutdown)
		{
			incGlobalThreadCounter();
			Thread me = new Thread(this);
			me.start();
			while (globalMsg != null)
				sleep(1);
		}
		else {
			updSafeBox(globalRow.getL(lSAID), "1");
		}
	}
	/**
	 * Called at the end of qryLoop; it keeps polling the worker count until every started run has
	 * called decGlobalThreadCounter.
	 */
	public void waitShutdown()
	{
		// let you finish what you were doing
		while (getGlobalThreadCounter()>0)
		{
			Log.addLog(109, new Nug(globalThreadCnt, lThreadCnt), "LXCOutbound.waitShutdown");
			sleep(1000);
		}
	}
	@Override
	public void run()
	{
		Nug row = globalRow;
		Nug bodMsg = globalMsg;
		// Clearing globalMsg releases waitExeMessage, so both fields must be copied into locals
		// before this point, and globalRow is cleared first.
		globalRow = null;
		globalMsg = null;
		// Identity check for the marker autoLoad puts in globalRow. Such a thread only routes the
		// AutoLoad message and never touches the worker counters, matching autoLoad, which does
		// not count it.
		if (row == lTargets)
		{
			loadNouns();
			return;
		}

		MsgXCtrl locMsgX = null;
		FactBug updBug = null;
		Squirrel updSq = Squirrel.getInst();
		Nug reply = null;
		Nug foundError = null;
		Nug reference = new Nug("", lReference);
	    long beginTime = System.currentTimeMillis();

		try
		{
			cleanMultBODNames(row, bodMsg); // remove the BODs that wont match the noun and action
			reference.insHead(new Nug(bodMsg.getIA(lbodid, ""), lbodid));

			// Each worker routes through its own MsgXCtrl carrying the poller's security info, and
			// releases it at the end.
			locMsgX = FactMsgX.getFactMsgXInst();
			locMsgX.init(null, null, null, null, false, null);
			Nug save = msgX.getSecStuff();
			locMsgX.setSecStuff(save);
			bodMsg.setIA(new Nug("LXCOutbound", lSOAOutbound));
			Nug messageDetails;
			// Only an Error under MessageDetails in the reply counts as failure; a null reply
			// takes the success path.
			if ((reply = locMsgX.routeMsg(bodMsg)) != null)
				{
				if ((messageDetails = reply.getL(lMessageDetails)) != null)
					foundError = messageDetails.getL(lError);
				}
			if (foundError == null)
			{
				// On success the safebox row is deleted by SAID through a fresh FactBug.
				Nug updEnv = new Nug();
				updBug = FactBug.getFactBugInst(save, updEnv);
				updSq.addMap(lSAFE_BOX);
				updSq.addCriteriaEQ(row.getL(lSAID));
				updSq.addAction(lDelete);
				updBug.execIt(updSq.getStatement(), null, null, null, lDelete, null);
				FactMsgX.incActivity(id, lValid);
			} else {
				// A routing error keeps the row but parks it at 9.
				updSafeBox(row.getL(lSAID), "9");
				Log.addLog(7, row.getL(lSAID).eS(), reference, bodMsg, "LXCOutbound.run");
				FactMsgX.incActivity(id, lInValid);
			}
		}
		catch (Exception allExceptions)
		{
			// Any exception, including one thrown by the delete, also parks the row at 9. The
			// exception text and each stack frame are added as Message entries under one handler
			// message.
			if (row != null)
			{
				updSafeBox(row.getL(lSAID), "9");
				Log.addLog(7, bodMsg , "LXCOutbound.run", reference );
			}
			FactMsgX.incActivity(id, lInValid);
			allExceptions.printStackTrace();

	    	MsgHandler mh = FactMsgH.getMsgHandlerInst();
			Nug er = mh.addMsg(-1, "LXCOutbound Exception", null, null);
			mh.release();
			StackTraceElement[] ste = allExceptions.getStackTrace();
			Nug ems = er.getL(Lug.really("Messages"));
			Nug lMessage = Lug.really("Message");
			ems.insTail(new Nug(allExceptions.toString(), lMessage));
			for ( int sti=0; sti < ste.length; sti++) {
				ems.insTail(new Nug(ste[sti].toString(), lMessage));
			}
			Log.addLog(1, "run", null, er, "LXCOutbound.run");
		}

		// Cleanup runs on both paths because the catch does not rethrow. decGlobalThreadCounter
		// comes last, so the slot is freed only after the resources are released.
		updSq.release();
	    // The log shows seconds, so 2500 divided by 1000.0 gives 2.5, while avgActivity receives
	    // raw milliseconds.
	    long completeTime = System.currentTimeMillis() - beginTime;
	    Log.addLog(207, "Safebox SAID " + row.getL(lSAID).eS() + " : Time " + completeTime/1000.0 , reference, reply, "LXCOutbound.run");

		FactMsgX.avgActivity(id, lExecutions, lExecutionTime, System.currentTimeMillis() - beginTime);
		if (updBug != null)
			updBug.setBusy(false);
		if (locMsgX != null)
			locMsgX.release();
		decGlobalThreadCounter();
	}

	/**
	 * Sets SAINUSE on the row whose SAID matches. If no FactBug instance is available nothing is
	 * written, but the Squirrel is still released.
	 */
	public void updSafeBox(Nug said, String updVal)
	{
		Nug updEnv = new Nug();
		Squirrel updSq = Squirrel.getInst();
		FactBug updBug;
		if ((updBug = FactBug.getFactBugInst(msgX.getSecStuff(), updEnv))!=null)
		{
			updSq.addMap(lSAFE_BOX);
			updSq.addCriteriaEQ(said);
			updSq.addAction(lUpdate);
			updSq.addResultset(new Nug(updVal, lSAINUSE));
			updBug.execIt(updSq.getStatement(), null, null, null, lUpdate, null);
			updBug.release();
		}
		updSq.release();
	}

	/**
	 * No criteria are added, so the update sets SAINUSE to 0 on every safebox row, including rows
	 * at 2 and 9, and sends them all back through the default select.
	 */
	public Nug reset(Nug rnEnv)
	{
		Squirrel updSq = Squirrel.getInst();

		FactBug updBug = null;
		Nug updEnv = new Nug();
		updBug = FactBug.getFactBugInst( msgX.getSecStuff(), updEnv);
		updSq.addMap(lSAFE_BOX);
		updSq.addAction(lUpdate);
		updSq.addResultset(new Nug("0", lSAINUSE));
		updBug.execIt(updSq.getStatement(), null, null, null, lUpdate, null);
		updBug.setBusy(false);
		updSq.release();

		return rnEnv;
	}
	@Override
	public Nug autoLoad()
	{
		getClass().getName();
		NugCur nc = NugCur.getInst();
		int cnt = 0;
		// instCnter is static, so each autoLoad takes the next instance number.
		inst = instCnter++;

		// Values will be defaulted before the map on the factload
		Nug topology;
		Nug inboundThreadPool;
		// Topology values override the field defaults; a missing topology or pool keeps DEFTHREADS
		// and leaves nouns, purge and outbox unset.
		if ((topology = fm.factLoadMap(lTopology)) != null) {
			if ((inboundThreadPool = topology.getL(lOutboundThreadPool)) != null) {
				Nug maxThreads;
				if ((maxThreads = inboundThreadPool.getL(lMaxThreads)) != null)
					totalThreads = maxThreads.eI();
				nouns = inboundThreadPool.getL(lCriteria);
				useOutbox = inboundThreadPool.getL(lUseOutbox);
				purgeRecords = inboundThreadPool.getL(lPurgeRecords);
				today = getCurrentDateAsInt();
				// The purge runs at startup, and today records the date so qryLoop does not repeat
				// it the same day.
				runPurge(purgeRecords);
			}
		}
		collectSize = totalThreads * 2;

		if (startHighPriority) {
			startHighPriority = false;
			// Without noun criteria, this instance becomes the priority instance and polls rows at
			// SAINUSE 0.
			if (nouns == null) {
				globalRow = lReset;
				multipleStart = 1;
				id = PRIORITY;
			}
			else {
				nc.setColl(nouns);
				Nug c;
				// Entry 0 configures this instance directly; each later entry is written to the
				// pass* statics for a launched instance.
				while ((c = nc.getNext()) != null)
				{
					if (cnt == 0)
						id = (c.eS() == null ||  c.eS().equals("")) ? "LXCOutbound" : c.eS();
					else
						passId = (c.eS() == null ||  c.eS().equals("")) ? "LXCOutbound" : c.eS();
					Nug param; // reusing this variable
					if ((param = c.getL(lPollTime)) != null)
					{
						if (cnt == 0)
							pollTime = param.eI();
						else
							passPollTime = param.eI();
					}
					if ((param = c.getL(lStatement)) != null)
					{
						if (cnt == 0)
							defSelect = param.eS();
						else
							passDefSelect = param.eS();
					}
					else {
						// Without an explicit Statement, the select is built from the noun: noun
						// ABC gives "... SANOUN = 'ABC' ORDER BY SAPRIORITY DESC".
						if (cnt == 0)
							defSelect = nounSelectBegin + c.eS() + nounSelectEnd;
						else
							passDefSelect = nounSelectBegin + c.eS() + nounSelectEnd;
					}
					if ((param = c.getL(lMaxThreads)) != null)
					{
						if (cnt == 0)
							totalThreads = param.eI();
						else
							passMaxThreads = param.eI();
					}
					// cnt is post-incremented, so entry 0 sees 0 and skips this block, while
					// entries 1 and later each start a thread that runs loadNouns.
					if (cnt++ > 0)  // every further entry gets its own instance
					{
						globalRow = lTargets;
						multipleStart= 1 ;
						Thread me = new Thread(this);
						me.start();
						do
						{
							sleep(20); // wait until the new instance has taken over the pass values
						} while (multipleStart > 0);
					}
				}
			}
		}
		else {
			// A launched instance keeps an id it already has; passId itself is never cleared.
			if (id == null)
				id = passId;
			// Each pass value is taken only when set and is then reset, so a later instance falls
			// back to its defaults rather than inheriting it. Clearing multipleStart last releases
			// the launcher.
			if (passPollTime != 0) {
				pollTime = passPollTime;
				passPollTime = 0;
			}
			if (passDefSelect != null) {
				defSelect = passDefSelect;
				passDefSelect = null;
			}
			if (passMaxThreads > 0) {
				totalThreads = passMaxThreads;
				passMaxThreads = 0;
			}
			multipleStart = 0;
		}

		Log.addLog(106, id, "LXCInbound.autoLoad");
		boolean checkme = true;
		if (checkme)
			qryLoop();
		else
			Log.addLog(13, "Connector running in Northwind integration mode. ", "LXCOutbound");
		Log.addLog(107, id, "LXCInbound.autoLoad");
		nc.release();
		return null;
	}

	/**
	 * Retags a fetched row for the noun pollers. The first BOD name updates the row itself, and
	 * each further one inserts a copy through INS_SAFEBOX with the same time, error, blob, CCSID
	 * and audit. Every written row gets SAINUSE 1. On the update path, a missing Program or
	 * ExitPoint leaves that column as it is; on the insert path it is written as an empty string.
	 */
	public void setPriority(Nug row, Nug msg)
	{
		PreparedStatement ps = null;

		Nug updEnv = new Nug();
		Squirrel updSq = Squirrel.getInst();
		Squirrel dupSq = null;
		NugCur nc = NugCur.getInst();
		NugCur ncKeys = NugCur.getInst();
		StringBuilder sb = new StringBuilder();

		Nug sainuse = new Nug("1", lSAINUSE);
		Nug updBugL = null;
		Nug retSet = new Nug();

		FactBug updBug;
		if ((updBug = FactBug.getFactBugInst(msgX.getSecStuff(), updEnv))!=null)
		{
			try
			{
				Nug bODNames;

				if ((bODNames = msg.getL(lBODNames)) != null)
				{
					nc.setColl(bODNames);
					boolean first = true;
					Nug bodName;
					while ((bodName = nc.getNext()) != null)
					{
						updSq.clear();
						updSq.addMap(lSAFE_BOX);
						if (first)
						{
							updBugL = lUpdate;
							updSq.addCriteriaEQ(row.getL(lSAID));
							first = false;
						} else {
							updBugL = lInsert;
							// The prepared statement is created on the first insert and reused for
							// later copies, with parameters 1–4 and 6 rebound for each copy.
							if (ps == null)
							{
								ps = updBug.getConnection().prepareStatement(INS_SAFEBOX);
								if (ps == null)
									continue;
							}
							ps.setString(1, row.getL(lSADTIME).eS());
							ps.setString(2, row.getL(lSAERROR).eS());
							byte[] xmlBytes = row.getL(lSAXMLBLOB).eB();
							ByteArrayInputStream xmlStream = new ByteArrayInputStream(xmlBytes);
							ps.setBinaryStream(3, xmlStream, xmlBytes.length);
							ps.setString(4, row.getL(lSACCSID).eS());
							ps.setString(6, row.getL(lSAAUDIT).eS());
						}
						if (updBugL == lInsert)
							ps.setString(5, sainuse.eS());
						else
							updSq.addResultset(sainuse);
						Nug val; // reusing this variable
						Nug saprog;

						// set up the insSQL or updSQL fields as needed.

						if ((val = msg.getL(lProgram)) != null)
						{
							saprog = new Nug(val.eS(), lSAPROG);
							if (updBugL == lInsert)
								ps.setString(7, saprog.eS());
							else
								updSq.addResultset(saprog);
						} else {
							saprog = new Nug("", lSAPROG);
							if (updBugL == lInsert)
								ps.setString(7, saprog.eS());
						}
						Nug satrex;
						if ((val = msg.getL(lExitPoint)) != null)
						{
							satrex = new Nug(val.eS(), lSATREX);
							if (updBugL == lInsert)
								ps.setString(8, satrex.eS());
							else
								updSq.addResultset(satrex);
						} else {
							satrex = new Nug("", lSATREX);
							if (updBugL == lInsert)
								ps.setString(8, satrex.eS());
						}
						Nug sapriority = null;
						Nug saaction = null;
						Nug sanoun = null;
						Nug sainbnd = null;
						Nug salxkey = null;

						Nug priorityEl;
						if ((priorityEl = bodName.getL(lPriorityElement)) != null)
						{
							if ((val = priorityEl.getL(lFromInbound)) != null)
							{
								sainbnd = new Nug(val.eS(), lSAINBND);
								if (updBugL != lInsert)
									updSq.addResultset(sainbnd);
							} else
								sainbnd = new Nug("", lSAINBND);

							if ((val = priorityEl.getL(lNoun)) != null)
							{
								sanoun = new Nug(val.eS(), lSANOUN);
								if (updBugL != lInsert)
									updSq.addResultset(sanoun);
							} else
								sanoun = new Nug("", lSANOUN);

							if ((val = priorityEl.getL(lAction)) != null)
							{
								saaction = new Nug(val.eS(), lSAACTION);
								if (updBugL != lInsert)
									updSq.addResultset(saaction);
							} else
								saaction = new Nug("", lSAACTION);

							// SALXKEY concatenates the criteria values named under Keys, in Keys
							// order and with no separator. Keys A and B with criteria A=12 and B=7
							// give 127, and names missing from the criteria are skipped.
							Nug criteria = msg.getL(lCriteria);
							Nug keys;
							if (criteria != null && (keys = priorityEl.getL(lKeys)) != null )
							{
								String sKeys = "";
								sb.setLength(0);
								ncKeys.setColl(keys);
								Nug key;
								while ((key = ncKeys.getNext()) != null)
								{
									Nug crit;
									if ((crit = criteria.getL(Lug.really(key.eS()))) != null)
									{
										sb.append(crit.eS());
									}
								}
								if (sb.length() > 0) {
										sKeys = sb.toString();
								}
								salxkey = new Nug(sKeys, lSALXKEY);
							} else {
								salxkey = new Nug("", lSALXKEY);
							}

							if (updBugL != lInsert)
								updSq.addResultset(salxkey);

							// test for discard of duplicates
							if (
								((val = priorityEl.getL(lNoDuplicates)) != null)
								&& val.eBoo()
								&& criteria != null)
							{
								// The duplicate test matches on SAPROG, SATREX, SANOUN, SAACTION,
								// SAINUSE 1 and SALXKEY. A hit deletes the original row during the
								// update step, or skips the insert for a copy; in both cases the
								// priority is not written.
								if (dupSq == null)
									dupSq = Squirrel.getInst();
								else
									dupSq.clear();
								dupSq.addMap(lSAFE_BOX);

								dupSq.addCriteriaEQ(saprog);
								dupSq.addCriteriaEQ(satrex);
								dupSq.addCriteriaEQ(sanoun);
								dupSq.addCriteriaEQ(saaction);
								dupSq.addCriteriaEQ(sainuse);
								dupSq.addCriteriaEQ(salxkey);

								updBug.execIt(dupSq, lQuery);
								updBug.readRows(retSet);
								// find out if you have a duplicate
								// yes - delete the original row (a copy is just not added) and continue
								if (retSet.getHead() != null)
								{
									dupSq.clear();
									dupSq.addMap(lSAFE_BOX);
									dupSq.addCriteriaEQ(row.getL(lSAID));
									if (updBugL != lInsert)
										updBug.execIt(dupSq, lDelete);
									dupSq.clear();
									continue;
								}
							}
							// The priority is read as an int. During inserts it is also put on
							// updSq, but only the value bound to parameter 12 is written.
							if ((val = priorityEl.getL(lPriority)) != null)
							{
								sapriority = new Nug(val.eI(), lSAPRIORITY);
								updSq.addResultset(sapriority);
							}
						}
						if (updBugL != lInsert)
						{
							updBug.execIt(updSq, updBugL);
						} else {
							// Parameters 9–13 default to empty strings and priority 0 when the BOD
							// name has no PriorityElement.
							if (sainbnd == null)
								ps.setString(9, "");
							else
								ps.setString(9, sainbnd.eS());
							if (salxkey == null)
								ps.setString(10, "");
							else
								ps.setString(10, salxkey.eS());
							if (sanoun == null)
								ps.setString(11, "");
							else
								ps.setString(11, sanoun.eS());
							if (sapriority == null)
								ps.setInt(12, 0);
							else
								ps.setInt(12, sapriority.eI());
							if (saaction == null)
								ps.setString(13, "");
							else
								ps.setString(13, saaction.eS());
							Log.addLog(351, "", sanoun, saaction, "LXCOutbound.setPriority");

							updBug.execPS(ps, null, null, null, lInsert, null);
						}
					}
				}
			} catch (SQLException sqlE) {
				// An SQL failure is logged and ends the loop, so the remaining BOD names are not
				// processed.
				Log.addLog(3, "Prepared Statement execution error", null,
						new Nug("" + sqlE.getErrorCode() + " : " + sqlE.getMessage(), lErrMsg),
						"LXCOutbound.setPriority");
			}
 		    // Runs after the try whether or not the loop finished.
 		    updBug.setBusy(false);
		}

		try {
			if (ps != null)
				ps.close();
		} catch (SQLException sqlE) {
			Log.addLog(3, "Prepared Statement close error", null,
					new Nug("" + sqlE.getErrorCode() + " : " + sqlE.getMessage(), lErrMsg),
					"LXCOutbound.setPriority");
		}

		nc.release();
		ncKeys.release();
		updSq.release();
		if (dupSq != null)
			dupSq.release();
	}
	/**
	 * Routes the configured Connection entry through a fresh MsgXCtrl with this instance's
	 * security info; the routing result is ignored.
	 */
	protected void runPurge(Nug connection)
	{
		getCurrentDateAsInt();
		MsgXCtrl locMsgX = new MsgXCtrl();
		locMsgX.init(null, null, null, null, false, null);

		locMsgX.setSecStuff(msgX.getSecStuff());
		locMsgX.routeMsg(connection);

	}
	/**
	 * Formats the current time in the default time zone and keeps the part before T, the eight
	 * yyyyMMdd digits, so the int changes whenever the calendar day does.
	 */
	protected int getCurrentDateAsInt() {
	Date date = new Date();
	SimpleDateFormat sdf = new SimpleDateFormat();
	sdf.applyPattern("yyyyMMdd'T'HH:mm:ss");
	String formatted = sdf.format(date);
	String currentDate = formatted.substring(0, formatted.indexOf("T"));
	return Integer.valueOf(currentDate);
	}
	/**
	 * Runs on the thread autoLoad starts for each extra noun entry. After a pause, it routes an
	 * AutoLoad message labelled LXCOutbound with the same security info.
	 */
	protected void loadNouns()
	{
		sleep(5000);
		MsgXCtrl locMsgX = new MsgXCtrl();
		Nug env = new Nug("AutoLoad", lSOAOutbound);
		locMsgX.init(null, null, null, null, false, null);

		locMsgX.setSecStuff(msgX.getSecStuff());
		locMsgX.routeMsg(env);
	}
	/**
	 * Narrows BODNames to one entry when a PriorityElement's Noun and Action match the row's
	 * SANOUN and SAACTION, ignoring case. With several matches the last one wins, and a
	 * single-entry list or one with no match is left untouched. A copy inserted by setPriority
	 * therefore routes only the BOD it was tagged for.
	 */
	public void  cleanMultBODNames(Nug row, Nug msg)
	{
		NugCur nc = NugCur.getInst(msg);
		NugCur ncBODNames = NugCur.getInst(nc.getL(lBODNames));
		Nug noun = row.getL(lSANOUN);
		Nug action = row.getL(lSAACTION);
		Nug keep = null;
		int cnt = 0;
		Nug bodName;

		while ((bodName = ncBODNames.getNext()) != null)
		{
			++cnt;
			Nug priorityEl;
			Nug penoun;
			Nug peaction;
			if (
					((priorityEl = bodName.getL(lPriorityElement)) != null)
					&& ((penoun = priorityEl.getL(lNoun)) != null)
					&& ((peaction = priorityEl.getL(lAction)) != null)
					&& penoun.eS().equalsIgnoreCase(noun.eS())
					&& peaction.eS().equalsIgnoreCase(action.eS())
				)
				{
					keep = bodName;
				}
		}
		if (cnt > 1 && keep != null)
		{
			ncBODNames.delAll();
			ncBODNames.insHead(keep);
		}
		nc.release();
		ncBODNames.release();
	}
	public static final Nug lHostCodepage = Lug.Really("HostCodepage");
	public static final Nug lDatabase = Lug.really("Database");
	public static final Nug lReset = Lug.really("Reset");
	public static final Nug lThreadCnt = Lug.really("ThreadCnt");
	public static final Nug lbodid = Lug.really("bodid");
	public static final Nug lTopology = Lug.really("LxcTopology");
	public static final Nug lOutboundThreadPool = Lug.really("OutboundThreadPool");
	public static final Nug lMaxThreads = Lug.really("MaxThreads");
	public static final Nug lData = Lug.really("Data");

	protected static final Nug lThreadUsage = Lug.really("ThreadUsage");
	protected static final Nug lExecutionTime = Lug.really("ExecutionTime");
	protected static final Nug lExecutions = Lug.really("Executions");
	protected static final Nug lValid = Lug.really("Valid");
	protected static final Nug lInValid = Lug.really("InValid");
	protected static final Nug lPollTime = Lug.really("PollTime");
	protected static final Nug lInstance = Lug.really("Instance");
	public static final Nug lLastId = Lug.really("LastId");

	public static final Nug lSOAOutbound = Lug.really("LXCOutbound");
	public static final Nug lTargets = Lug.really("Targets");
	public static final Nug lSAFE_BOX = Lug.really("LXCSAFEBOX");

	public static final Nug lSAINUSE = Lug.really("SAINUSE");
	public static final Nug lSAXMLBLOB = Lug.really("SAXMLBLOB");
	public static final Nug lSAERROR = Lug.really("SAERROR");
	public static final Nug lSAID = Lug.really("SAID");
	public static final Nug lSAAUDIT = Lug.really("SAAUDIT");
	public static final Nug lSACCSID = Lug.really("SACCSID");
	public static final Nug lSAPROG = Lug.really("SAPROG");
	public static final Nug lSACXML = Lug.really("SACXML");
	public static final Nug lSATREX = Lug.really("SATREX");
	public static final Nug lSAINBND = Lug.really("SAINBND");
	public static final Nug lSALXKEY = Lug.really("SALXKEY");
	public static final Nug lSANOUN = Lug.really("SANOUN");
	public static final Nug lSAPRIORITY = Lug.really("SAPRIORITY");
	public static final Nug lSAACTION = Lug.really("SAACTION");
	public static final Nug l = Lug.really("");
	public static final Nug lExitPoint = Lug.really("ExitPoint");
	public static final Nug lBODNames = Lug.really("BODNames");
	public static final Nug lFromInbound = Lug.really("FromInbound");
	public static final Nug lPriorityElement = Lug.really("PriorityElement");
	public static final Nug lNoun = Lug.really("Noun");
	public static final Nug lNoDuplicates = Lug.really("NoDuplicates");
	public static final Nug lPriority = Lug.really("Priority");
	public static final Nug lKeys = Lug.really("Keys");

	public static final Nug lSADTIME = Lug.really("SADTIME");
	public static final Nug lErrMsg = Lug.Really("ErrMsg");
	public static final Nug lidentifier = Lug.Really("LXCidentifier");
	public static final Nug lUseOutbox = Lug.Really("UseOutbox");
	public static final Nug ltype = Lug.Really("type");

	/**
	 * The purge entry is read under the label Connection, not PurgeRecords.
	 */
	protected static final Nug lPurgeRecords = Lug.really("Connection");

}
