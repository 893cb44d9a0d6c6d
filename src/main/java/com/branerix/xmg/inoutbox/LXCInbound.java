/*
 * Dispatches rows of LXC_INBOX_ENTRY with C_WAS_PROCESSED 0, ordered by priority and then creation
 * time. autoLoad reads the optional thread limit and poll time, then runs qryLoop until
 * systemShutdown. Each row is claimed by a conditional update from 0 to 2, and its C_XML is
 * parsed. The row and message pass to a new thread through the one-slot globalRow/globalMsg
 * handoff. run calls ConnectorProcessor and sets the row to 1 on success or 9 on failure. A
 * synchronized counter caps the running workers at totalThreads, and waitShutdown blocks until it
 * drops to zero.
 */
package com.branerix.xmg.inoutbox;

import com.branerix.xmg.nug.FormatXML;
import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import com.branerix.xmg.runtime.BpcsDoc;
import com.branerix.xmg.runtime.FactBug;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Polls the LXC_INBOX_ENTRY table and hands each posted envelope to ConnectorProcessor on its own
 * worker thread. C_WAS_PROCESSED: 0 new, 2 claimed, 1 done, 9 failed.
 */

public class LXCInbound extends BpcsDoc implements Runnable {
	/**
	 * These defaults (2000 ms, 10 threads) hold unless LxcTopology/InboundThreadPool supplies
	 * MaxThreads or PollTime.
	 */
	static final int DEFPOLLTIME = 2000;
	static final int DEFTHREADS = 10;

	/**
	 * The old-value condition makes this a compare-and-set, so only one poller can move a given
	 * row from 0 to 2.
	 */
	static final String UPD_INBOX = "UPDATE LXC_INBOX_ENTRY SET C_WAS_PROCESSED = ? WHERE C_ID = ? AND C_WAS_PROCESSED = ?";

	protected String defSelect = "SELECT * FROM LXC_INBOX_ENTRY WHERE C_WAS_PROCESSED = 0 ORDER BY C_MESSAGE_PRIORITY, C_CREATED_DATE_TIME";

	private int pollTime = DEFPOLLTIME;
	private long totalThreads = DEFTHREADS;
	/**
	 * The count of running workers, changed only through the synchronized inc/dec methods.
	 */
	private long threadCnt;
	private String id = "LXCInbound";
	/**
	 * The one-slot handoff to the next worker. It is volatile so the polling thread sees run()
	 * clear globalRow.
	 */
	private volatile Nug globalRow;
	private volatile Nug globalMsg;

	public synchronized long getGlobalThreadCounter() { return threadCnt; }
	public synchronized void incGlobalThreadCounter() { ++threadCnt; }
	public synchronized void decGlobalThreadCounter() { --threadCnt; }

	@Override
	public Nug autoLoad()
	{
		Nug topology;
		Nug inboundThreadPool;
		Nug param;
		// A missing topology, pool or single parameter keeps the matching default.
		if ((topology = fm.factLoadMap(lTopology)) != null
				&& (inboundThreadPool = topology.getL(lInboundThreadPool)) != null) {
			if ((param = inboundThreadPool.getL(lMaxThreads)) != null)
				totalThreads = param.eI();
			if ((param = inboundThreadPool.getL(lPollTime)) != null)
				pollTime = param.eI();
		}
		Log.addLog(106, id, "LXCInbound.autoLoad");
		qryLoop();
		Log.addLog(107, id, "LXCInbound.autoLoad");
		return null;
	}

	public void qryLoop()
	{
		Nug statement = new Nug(defSelect, lStatement);
		NugCur ncRows = NugCur.getInst();
		FormatXML formatter = FormatXML.getInst();
		// Adds a Collection entry once, valued at twice the thread limit (20 with the defaults),
		// when msg has none.
		if (msg.getL(lCollection) == null)
			msg.insTail(new Nug(totalThreads * 2, lCollection));

		while (!systemShutdown)
		{
			boolean foundRow = false;
			if (execSQLStr(statement) != null)
			{
				boolean cont = true;
				while (!systemShutdown && cont && getNext() == null)
				{
					// A MessageDetails in the result ends this pass; only results without one have
					// their rows walked.
					if (retEnv.getL(lMessageDetails) == null)
					{
						ncRows.setColl(retEnv);
						Nug row;
						while (!systemShutdown && (row = ncRows.getNext()) != null)
						{
							// Rows without C_ID are skipped as well.
							Nug cId = row.getL(lC_ID);
							// a row another poller claimed first is skipped
							if (cId == null || !updInbox(cId, 2, 0))
								continue;
							Nug xml = row.getL(lC_XML);
							if (xml != null && (globalMsg = formatter.xRead(xml.eB(), "UTF-8")) != null)
							{
								// A dispatched row suppresses the pollTime sleep, so the table is
								// queried again at once.
								foundRow = true;
								globalRow = row;
								waitExeMessage();
							}
							else
							{
								// A claimed row with no or unreadable C_XML goes from 2 to 9, so
								// it is not picked up again.
								updInbox(cId, 9, 2);
								Log.addLog(8, "Inbox Record corrupt", null, row, "LXCInbound.qryLoop");
							}
						}
					}
					else
						cont = false;
					if (!inCollection)
						cont = false;
					// Cleared before the next fetch so rows from the previous batch are not walked
					// twice.
					retEnv.delAll();
				}
			}
			clearBug();
			if (retEnv != null)
				retEnv.delAll();
			// if the last select didn't get any data go to sleep.
			if (!systemShutdown && !foundRow)
				sleep(pollTime);
		}
		ncRows.release();
		formatter.release();
		waitShutdown();
	}

	public void waitExeMessage() {
		// Back-pressure: while the limit is reached, the poller waits in 50 ms steps instead of
		// starting a thread.
		while ((!systemShutdown) && (getGlobalThreadCounter() >= totalThreads))
			sleep(50);
		if (!systemShutdown)
		{
			// The count is raised before start, so the new worker counts against the limit before
			// it runs. run() lowers it at its end.
			incGlobalThreadCounter();
			Thread me = new Thread(this);
			me.start();
			// wait until run() has taken globalRow and globalMsg
			while (globalRow != null)
				sleep(1);
		}
		else {
			// On shutdown the row is put back to 0 so the next start picks it up again.
			updInbox(globalRow.getL(lC_ID), 0, 2);
			globalRow = null;
		}
	}

	public void waitShutdown()
	{
		// let you finish what you were doing
		while (getGlobalThreadCounter() > 0)
		{
			Log.addLog(109, new Nug(threadCnt, lThreadCnt), "LXCInbound.waitShutdown");
			sleep(1000);
		}
	}

	@Override
	public void run()
	{
		// Both values are read before either is cleared. globalMsg is cleared before globalRow
		// because the poller resumes as soon as globalRow is null and may then store the next
		// message.
		Nug row = globalRow;
		Nug doc = globalMsg;
		globalMsg = null;
		globalRow = null;
		Nug cId = row.getL(lC_ID);
		long beginTime = System.currentTimeMillis();
		Nug reply = null;
		try
		{
			// Success moves the row from 2 to 1; any Exception moves it to 9 and logs it. In both
			// cases the elapsed time is logged and the counter lowered.
			reply = new ConnectorProcessor().execute(row, doc, msgX.getSecStuff());
			updInbox(cId, 1, 2);
		}
		catch (Exception allExceptions)
		{
			updInbox(cId, 9, 2);
			Log.addLog(7, "Inbox C_ID " + cId.eS() + " : " + allExceptions, null, doc, "LXCInbound.run");
		}
		// Milliseconds divided by 1000.0 give seconds, so 1534 ms logs as 1.534.
		Log.addLog(207, "Inbox C_ID " + cId.eS() + " : Time " + (System.currentTimeMillis() - beginTime) / 1000.0, null, reply, "LXCInbound.run");
		decGlobalThreadCounter();
	}

	/**
	 * Sets C_WAS_PROCESSED of the row to the new value when it still holds the old one; true when
	 * the row was changed.
	 */
	public boolean updInbox(Nug cId, int updVal, int oldVal)
	{
		boolean changed = false;
		FactBug updBug;
		// Each update borrows its own FactBug under msgX's security. If none is available, the
		// result is false.
		if ((updBug = FactBug.getFactBugInst(msgX.getSecStuff(), new Nug())) != null)
		{
			try (PreparedStatement ps = updBug.getConnection().prepareStatement(UPD_INBOX))
			{
				ps.setInt(1, updVal);
				ps.setLong(2, cId.eL());
				ps.setInt(3, oldVal);
				// True only when exactly one row still held oldVal. A row already moved by another
				// thread gives 0 and false.
				changed = ps.executeUpdate() == 1;
			}
			catch (SQLException sqlE)
			{
				Log.addLog(3, "Prepared Statement execution error", null,
						new Nug("" + sqlE.getErrorCode() + " : " + sqlE.getMessage(), lErrMsg), "LXCInbound.updInbox");
			}
			updBug.release();
		}
		return changed;
	}

	public static final Nug lTopology = Lug.really("LxcTopology");
	public static final Nug lInboundThreadPool = Lug.really("InboundThreadPool");
	public static final Nug lMaxThreads = Lug.really("MaxThreads");
	public static final Nug lThreadCnt = Lug.really("ThreadCnt");
	protected static final Nug lPollTime = Lug.really("PollTime");
	protected static final Nug lC_ID = Lug.really("C_ID");
	protected static final Nug lC_XML = Lug.really("C_XML");
	/**
	 * Really also marks this label persistent.
	 */
	public static final Nug lErrMsg = Lug.Really("ErrMsg");
}
