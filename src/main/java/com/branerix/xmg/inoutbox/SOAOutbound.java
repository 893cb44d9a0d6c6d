/*
 * Polls the SAFE_BOX table, turns each row's stored blob into an XML message, adds routing
 * criteria to it and hands it to a worker thread that routes it and then deletes or re-flags the
 * row. Each hand-off goes through the volatile globalMsg and globalRow slots: qryLoop fills them,
 * waitExeMessage starts a thread on this object and waits until run has copied and cleared them.
 * autoLoad configures an instance from the Topology map. The first instance either becomes the
 * "Priority" instance, which rewrites rows through setPriority instead of dispatching them, or
 * takes the first configured noun and, one noun at a time, passes the others through static pass*
 * fields to further instances. The row's SAINUSE column holds its state: 0 is new, 1 is ready for
 * a noun query, 2 is dispatched, and 6, 8 and 9 are set on failure paths.
 */
package com.branerix.xmg.inoutbox;

import com.branerix.xmg.msghandler.FactMsgH;
import com.branerix.xmg.msghandler.MsgHandler;
import com.branerix.xmg.nug.FormatXML;
import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import com.branerix.xmg.runtime.BodCreator;
import com.branerix.xmg.runtime.BpcsDoc;
import com.branerix.xmg.runtime.EventConv;
import com.branerix.xmg.runtime.FactBug;
import com.branerix.xmg.runtime.FactCrossReference;
import com.branerix.xmg.runtime.FactMsgX;
import com.branerix.xmg.runtime.FactPCML;
import com.branerix.xmg.runtime.GlobalVariation;
import com.branerix.xmg.runtime.MsgXCtrl;
import com.branerix.xmg.runtime.Squirrel;

import java.io.ByteArrayInputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Polls the SAFE_BOX table and routes each outbound message on its own thread.
 *
 */
public class SOAOutbound extends BpcsDoc implements Runnable {
	/**
	 * Default polling interval handed to sleep when a poll dispatches nothing; a noun's PollTime
	 * replaces it.
	 */
	static final int DEFPOLLTIME = 2000;
	/**
	 * Default cap on concurrent worker threads; OutboundThreadPool MaxThreads or a noun's
	 * MaxThreads replaces it.
	 */
	static final int DEFTHREADS = 10;
	static final String PRIORITY = "Priority";
	private int pollTime = DEFPOLLTIME;
	/**
	 * Hand-off slot read by the worker in run; volatile so the new thread sees the write and
	 * waitExeMessage sees run clear it.
	 */
	private volatile Nug globalMsg;
	private volatile Nug globalRow;
	/**
	 * Replaced in autoLoad by twice totalThreads and inserted into msg as the Collection size when
	 * msg lacks one.
	 */
	private long collectSize = 20;
	private int inst;
	protected Nug nouns;
	protected Nug inactiveBods;
	/**
	 * waitExeMessage blocks while the number of live workers is at or above this value.
	 */
	private long totalThreads = DEFTHREADS;
	private long globalThreadCnt; // Number of threads at this point in time
	private long totGlobalThreadCnt; // The number of threads used during the
										// lifetime of this Instance
	private double avgGlobalThreadUsage; // average number of threads used
	/**
	 * Activity key for FactMsgX counters; the value "Priority" makes qryLoop call setPriority
	 * instead of dispatching.
	 */
	private String id;
	public final static Nug lvalidate = Lug.Really("validate");
	/**
	 * The static pass* fields carry one noun's settings from the first instance to the next
	 * instance started; the receiver copies them and resets them to 0 or null.
	 */
	private static int passMaxThreads;

	private static String passDefSelect;
	private static int passPollTime;
	/**
	 * Set to 1 by the first instance before it starts a further instance, and reset to 0 by that
	 * instance's autoLoad, which releases the first instance's wait loop.
	 */
	private static volatile int multipleStart = 0;
	private static int instCnter; // counts started instances
	private static String passId;
	/**
	 * The nodes read from OutboundThreadPool in autoLoad; their type attributes become criteria on
	 * each message.
	 */
	private Nug useOutbox = null;
	private Nug useVariation = null;
	private Nug formatOutput = null;
	public Nug Automation = null;

	/**
	 * Static, so only the first autoLoad in the JVM takes the first-instance branch; that call
	 * sets it to false.
	 */
	protected static boolean startHighPriority = true;

	/**
	 * New rows (SAINUSE 0), which the Priority instance reads and rewrites to 1.
	 */
	protected String defSelect = "Select * FROM SAFE_BOX WHERE SAINUSE = 0";
	/**
	 * Completed with a noun and nounSelectEnd, e.g. noun Shipment gives "... SANOUN = 'Shipment'
	 * ORDER BY SAPRIORITY DESC", so higher priorities come first.
	 */
	protected String nounSelectBegin = "SELECT * FROM SAFE_BOX WHERE SAINUSE = 1 AND SANOUN = '";
	protected String nounSelectEnd = "' ORDER BY SAPRIORITY DESC";
	private Nug lFormatOXml;

	/**
	 * Thread safe method for returning the total current number of threads
	 *
	 * @return long
	 */
	public synchronized long getGlobalThreadCounter() {
		return (globalThreadCnt);
	}

	/**
	 * Atomic increment total number of threads in use
	 */
	public synchronized void incGlobalThreadCounter() {
		// Rebuilds the sum of all earlier samples from the mean, e.g. a mean of 2.0 over 4
		// increments gives 8; a new count of 3 then gives (8 + 3) / 5 = 2.2.
		double currentAvg = avgGlobalThreadUsage * totGlobalThreadCnt;

		// Both counters wrap to 0 on reaching Long.MAX_VALUE.
		if (++globalThreadCnt == Long.MAX_VALUE) {
			globalThreadCnt = 0;
		}

		if (++totGlobalThreadCnt == Long.MAX_VALUE) {
			totGlobalThreadCnt = 0;
		}

		avgGlobalThreadUsage = (currentAvg + globalThreadCnt) / totGlobalThreadCnt;

		FactMsgX.incActivity(id, lThreadCnt);
		FactMsgX.setActivity(id, lThreadUsage, avgGlobalThreadUsage);
	}

	/**
	 * Atomic decrement total number of threads in use
	 */
	public synchronized void decGlobalThreadCounter() {
		globalThreadCnt--;
		FactMsgX.decActivity(id, lThreadCnt);
	}

	/**
	 * Override routeMsg from parent Class to handle reset event
	 */
	@Override
	public Nug routeMsg(Nug m, Nug mLab, Nug rEnv) {
		Nug rnCode;

		// The parent routes first; only afterwards does a Reset message also set every row back to
		// SAINUSE 0.
		rnCode = super.routeMsg(m, mLab, rEnv);

		if (m.eLabel() == lReset) {
			reset(rEnv);
		}

		return (rnCode);

	}

	/**
	 * Reads the SAFE_BOX rows and dispatches every message found
	 */
	public void qryLoop() {
		EventConv ev = null;
		// Built once from defSelect, so autoLoad must set defSelect before it calls this method.
		Nug statement = new Nug(defSelect, lStatement);
		Nug x;
		boolean foundRow = false;
		NugCur ncRow = NugCur.getInst();
		Nug sec;

		// When cross-reference security is present it replaces msgX's settings, which all later
		// queries and updates use.
		if ((sec = FactCrossReference.getSecurity()) != null) {
			msgX.setSecStuff(sec);
		}

		String codePage = (x = msgX.getSecStuff().getL(lHostCodepage)) != null ? x.eS() : null;

		if ((x = msgX.getSecStuff().getL(lDatabase)) != null) {
			String s = x.eS();

			int r;
			// remove the translate binary clause from the database setting
			if ((r = s.indexOf("translate binary")) > 0) {
				String tb = s.substring(r, x.eS().length());

				int i = tb.indexOf(";");

				s = x.eS().substring(0, r) + tb.substring((i + 1), tb.length());

				x.aS(s);
			}
		}

		Nug coll;

		if ((coll = msg.getL(lCollection)) == null) {
			msg.insTail(new Nug(collectSize, lCollection));
		}

		FactMsgX.setActivity(id, lInstance, msgX.getSecStuff().eS());
		FactPCML bpcsPc;

		// No host codepage in the settings, so it is read from a PCML instance; if none is
		// available the loop below is skipped and the method goes straight to waitShutdown.
		if (codePage == null) {
			if ((bpcsPc = FactPCML.getFactPCMLInst(msgX.getSecStuff(), retEnv)) == null) {
				systemShutdown = true;
			} else {
				codePage = bpcsPc.getCodepageRef().eS();
				bpcsPc.release();
				bpcsPc = null;
			}
		}

		byte[] rByteA;
		String var;
		FormatXML ft = FormatXML.getInst();

		while (!systemShutdown) {
			FactMsgX.incActivity(id, lQuery);
			foundRow = false;

			Nug statementRtn = execSQLStr(statement);

			if (statementRtn != null) {
				boolean cont = true;

				// Each pass takes one row from retEnv and then clears retEnv at the bottom; the
				// loop ends on shutdown, on a MessageDetails reply, or when inCollection is false.
				while ((!systemShutdown) && (cont) && (getNext() == null)) {
					if (retEnv.getL(lMessageDetails) == null) {
						ncRow.setColl(retEnv);

						Nug row;

						if ((!systemShutdown) && (cont) && ((row = ncRow.getNext()) != null)) {
							Nug localSAID;
							Nug localSAAUDIT;
							Nug blob;

							// A row lacking SAID, SAAUDIT or the blob is set to 9 and skipped.
							if (((localSAID = row.getL(lSAID)) == null) || ((localSAAUDIT = row.getL(lSAAUDIT)) == null)
									|| ((blob = row.getL(lSAXMLBLOB)) == null)) {
								Log.addLog(7, "Missing Row Elements", null, null, "SOAOutbound.qryLoop");
								updSafeBox(row.getL(lSAID), "9");
							} else {
								rByteA = blob.eB();

								int r = rByteA.length;
								if ((x = ft.xRead(rByteA, codePage)) != null) {
									boolean badmap = false;
									// The map name joins the message's Program and ExitPoint
									// values; a map that loads but lacks BODNames marks the row 8.
									// A map that fails to load does not stop processing.
									Nug piLabel = Lug.Really(x.getL(lProgram).eS() + x.getL(lExitPoint).eS());

									NugCur nc2 = NugCur.getInst();
									Nug pim = fm.factLoadMap(piLabel);

									if (pim != null) {
										nc2.setColl(pim);

										if (nc2.getL(lBODNames) == null) {
											badmap = true;
										}
									}

									pim = null;

									if (nc2 != null) {
										nc2.release();
									}

									if (!badmap) {
										if (ev == null) {
											ev = new EventConv();
										}

										ev.hdlOutboundEvent(rByteA, x, r, codePage);
										// The worker and setPriority later read SAID and
										// SAPRIORITY back from these criteria.
										x.getL(lCriteria).insTail(new Nug(row.getL(lSAID).eS(), lSAID));
										x.getL(lCriteria).insTail(new Nug(row.getL(lSAPRIORITY).eI(), lSAPRIORITY));

										if (useOutbox != null) {
											x.getL(lCriteria).insTail(new Nug(useOutbox.getIA(ltype).eS(), lUseOutbox));

											Nug val = useOutbox.getIA(lvalidate);

											if (val != null) {
												x.getL(lCriteria).insTail(val);
											}
										}

										if (formatOutput != null) {
											x.getL(lCriteria).insTail(new Nug(formatOutput.getIA(ltype).eS(), lFormatXml));
										}

										// Both branches add a fresh date-time variation id;
										// UseVariation only adds its type as well.
										if (useVariation != null) {
											x.getL(lCriteria).insTail(new Nug(useVariation.getIA(ltype).eS(), lUseVariation));
											var = GlobalVariation.getDateTimeVariationId();
											x.getL(lCriteria).insTail(new Nug(var, BodCreator.lvariationID));
										} else {
											var = GlobalVariation.getDateTimeVariationId();
											x.getL(lCriteria).insTail(new Nug(var, BodCreator.lvariationID));
										}

										// The Priority instance rewrites the row in place and
										// never sets foundRow, so it sleeps after every pass.
										if (id.equals(PRIORITY)) {
											setPriority(row, x);
										} else {
											// Setting SAINUSE to 2 before hand-off takes the row
											// out of the SAINUSE 1 noun query, so the next poll
											// cannot pick it up again.
											updSafeBox(localSAID, "2");
											if (!(localSAAUDIT.eS()).equals("")) {
												x.setIA(lbodid, localSAAUDIT.eS());
											}

											FactMsgX.setActivity(id, lLastId, localSAID.eS());
											// Makes the loop skip the sleep and poll again at
											// once, since a row was just found.
											foundRow = true;
											globalMsg = x;
											globalRow = row;

											Nug reference = new Nug("", lReference);
											reference.insTail(new Nug(globalMsg.getIA(lbodid, ""), lbodid));

											Log.addLog(203, "Safe box SAID " + localSAID.eS(), reference, globalMsg, "SOAOutbound.qryLoop");
											// Returns only once a worker has captured globalMsg
											// and globalRow, so the next row cannot overwrite
											// them.
											waitExeMessage();
										}
									} else if (badmap) {
										Log.addLog(7, "PI does not exist: " + x.getL(lProgram).eS() + x.getL(lExitPoint).eS(), null, null,
												"SOAOutbound.qryLoop");
										updSafeBox(row.getL(lSAID), "8");
									} else {
										Log.addLog(7, "NoBodNames", null, null, "SOAOutbound.qryLoop");
										updSafeBox(row.getL(lSAID), "9");
									}
								} else {
									Log.addLog(7, "Transform blob to XML error", null, null, "SOAOutbound.qryLoop");
									updSafeBox(row.getL(lSAID), "9");
								}

								x = null;
								rByteA = null;

								// Clears the formatter's state before it reads the next blob.
								ft.clear();
							}
						}
					}
					// No more rows
					else {
						cont = false;
					}

					// Without a collection-mode read, only one row is handled per query.
					if (!inCollection) {
						cont = false;
					}

					if (retEnv != null) {
						retEnv.delAll();
					}
				}
			}

			clearBug();

			if (retEnv != null) {
				retEnv.delAll();
			}

			// Sleeps only when nothing was dispatched, so a busy table is drained without pauses.
			if ((!systemShutdown) && (!foundRow)) {
				sleep(pollTime);
			}
		}

		// Reached only after shutdown; waitShutdown then blocks until all dispatched workers have
		// finished.
		ncRow.release();
		ft.release();
		waitShutdown();
	}

	/**
	 * Snore until there is a free thread then execute the incoming message
	 */
	public void waitExeMessage() {
		long cnt = 0;

		// Polls the counter with a short sleep and logs on every 20th wait while all slots are
		// busy.
		while ((!systemShutdown) && (getGlobalThreadCounter() >= totalThreads)) {
			sleep(50);

			if (++cnt >= 20) {
				Log.addLog(338, (id + " Waiting for max Threads " + totalThreads), "SOAOutbound.waitExeMessage");
				cnt = 0;
			}
		}

		if (!systemShutdown) {
			// The slot is counted before the thread starts, so a fast return to this loop already
			// sees it taken.
			incGlobalThreadCounter();

			Thread me = new Thread(this);

			me.start();

			// Now wait until the thread captures the msg and row
			while (globalMsg != null) {
				sleep(1);
			}
		} else {
			// Shutdown came before a thread was free, so the row goes back to 1 and a later noun
			// query will pick it up again.
			updSafeBox(globalRow.getL(lSAID), "1");
		}
	}

	/**
	 * When the shutdown switch is thrown (systemShutdown==true) wait until all
	 * transaction complete
	 */
	public void waitShutdown() {
		// Loops while at least one thread is counted, logging the count once a second.
		while (getGlobalThreadCounter() > 0) {
			Log.addLog(109, new Nug(globalThreadCnt, lThreadCnt), "SOAOutbound.waitShutdown");
			sleep(1000);
		}
	}

	/**
	 * Processes the message and row handed over by waitExeMessage
	 */
	@Override
	public void run() {
		Nug reply = null;

		// globalRow is cleared before globalMsg, and waitExeMessage watches only globalMsg; both
		// copies therefore exist before the dispatcher moves on.
		Nug row = globalRow;
		Nug x = globalMsg;

		globalRow = null;
		globalMsg = null;

		// Sentinel from autoLoad meaning start another instance; this path took no thread-counter
		// slot, so it returns without releasing one.
		if (row == lTargets) {
			loadNouns();
			return;
		}

		MsgXCtrl locMsgX = null;
		FactBug updBug = null;
		Squirrel updSq = Squirrel.getInst();
		NugCur save = null;

		reply = null;
		Nug foundError = null;
		Nug reference = new Nug("", lReference);
		long beginTime = System.currentTimeMillis();
		// Make sure that the PIS don't conflict on the same thread
		try {
			// Cuts BODNames down to the entry matching the row's noun, action and key before
			// routing.
			cleanMultBODNames(row, x);
			reference.insHead(new Nug(x.getIA(lbodid, ""), lbodid));

			// Check to see if the BOD will be removed
			boolean delme = checkDelete(x);
			boolean resend = false;
			Nug sn = FactCrossReference.getSecurity();

			if (!delme) {
				// Each worker routes through its own MsgXCtrl, so concurrent workers do not share
				// routing state.
				locMsgX = FactMsgX.getFactMsgXInst();
				locMsgX.init(null, null, null, null, false, null);

				if (sn != null) {
					locMsgX.setSecStuff(sn);
				} else {
					locMsgX.setSecStuff(msgX.getSecStuff());
				}

				if (x != null) {
					reply = locMsgX.routeMsg(x);
				}

				Nug messageDetails;

				// A reply carrying MessageDetails/Error counts as a failure.
				if ((reply != null) && ((messageDetails = reply.getL(lMessageDetails)) != null)) {
					foundError = messageDetails.getL(lError);
				}
			} else {
				foundError = null;
			}

			if (foundError == null) {
				Nug updEnv;

				if (resend) {
					if (automationOn()) {
						updSafeBox(row.getL(lSAID), "1");
					} else {
						updSafeBox(row.getL(lSAID), "9");
					}
				} else {
					updEnv = new Nug();

					if ((updBug = FactBug.getFactBugInst(sn, updEnv)) != null) {
						// Re-reads the row by SAID and deletes it unless its SAINUSE is now 5; in
						// that case it is set to 9 and diagnosed instead.
						updSq.addMap(lSAFE_BOX);
						updSq.addCriteriaEQ(row.getL(lSAID));

						Nug retSet = new Nug();

						updSq.addAction(lQuery);
						updBug.execIt(updSq, lQuery);
						updBug.readRows(retSet);

						if ((retSet != null) && (retSet.getHead() != null)) {
							if (retSet.getHead().getL(lSAINUSE).eI() != 5) {
								updSq.clear();
								updSq.addMap(lSAFE_BOX);
								updSq.addCriteriaEQ(row.getL(lSAID));
								updSq.addAction(lDelete);
								updBug.execIt(updSq.getStatement(), null, null, null, lDelete, null);
							} else {
								updSafeBox(row.getL(lSAID), "9");

								retSet.getHead().diagnose();
							}
						}
					}

					FactMsgX.incActivity(id, lValid);
				}
			} else {
				// Message id -126 sends the row back to 1 for a retry; error values 6 and 9 are
				// stored as the row's status; any other error retries only when automationOn is
				// true and otherwise sets 9.
				if ((foundError != null) && ((foundError.getL(lMessageId)) != null) && (foundError.getL(lMessageId).eI() == -126)) {
					updSafeBox(row.getL(lSAID), "1");
				} else if (foundError.eI() == 6) {
					updSafeBox(row.getL(lSAID), "6");
				} else if (foundError.eI() == 9) {
					updSafeBox(row.getL(lSAID), "9");
				} else {
					if (automationOn()) {
						updSafeBox(row.getL(lSAID), "1");
					} else {
						updSafeBox(row.getL(lSAID), "9");
					}
				}

				Log.addLog(7, row.getL(lSAID).eS(), reference, x, "SOAOutbound.run");

				FactMsgX.incActivity(id, lInValid);
			}
		} catch (Exception allExceptions) {
			if (row != null) {
				updSafeBox(row.getL(lSAID), "9");
				Log.addLog(7, x, "SOAOutbound.run", reference);
			}

			FactMsgX.incActivity(id, lInValid);
			allExceptions.printStackTrace();

			MsgHandler mh = FactMsgH.getMsgHandlerInst();
			Nug er = mh.addMsg(-1, "SOAOutbound Exception", null, null);

			mh.release();

			StackTraceElement[] ste = allExceptions.getStackTrace();
			Nug ems = er.getL(Lug.really("Messages"));
			Nug lMessage = Lug.really("Message");

			ems.insTail(new Nug(allExceptions.toString(), lMessage));

			for (int sti = 0; sti < ste.length; sti++) {
				ems.insTail(new Nug(ste[sti].toString(), lMessage));
			}

			Log.addLog(1, "run", null, er, "SOAOutbound.run");
		}

		updSq.release();

		long completeTime = System.currentTimeMillis() - beginTime;

		// Elapsed time in seconds, e.g. 1534 elapsed units log as 1.534.
		Log.addLog(207, "Safebox SAID " + row.getL(lSAID).eS() + " : Time " + ((double) completeTime / 1000), reference, reply,
				"SOAOutbound.run");
		FactMsgX.avgActivity(id, lExecutions, lExecutionTime, System.currentTimeMillis() - beginTime);

		if (updBug != null) {
			updBug.release();
		}

		if (locMsgX != null) {
			locMsgX.setRetEnv(null);
			locMsgX.release();
		}

		// Frees the slot last, after all cleanup; waitExeMessage and waitShutdown both wait on
		// this count.
		decGlobalThreadCounter();
	}

	/**
	 * True when the ExecuteInstruction under BODNames has removeSafeBox="true" (any case), or when
	 * its piname is listed as an inactive BOD; false when BODNames is absent.
	 */
	public boolean checkDelete(Nug bod) {
		boolean removeMe = false;
		Nug n;
		NugCur nc = NugCur.getInst(bod);
		Nug pin = nc.getL(lBODNames);

		if (pin != null) {
			if ((n = nc.getL(lBODNames).getL(lExecuteInstruction)) != null) {
				Nug remove = n.getIA(lremoveSafeBox);

				if ((remove != null) && (remove.eS().equalsIgnoreCase("true"))) {
					removeMe = true;
				}
			}

			if ((!removeMe) && (n != null)) {
				removeMe = checkInactiveBod(n);
			}
		}

		return (removeMe);
	}

	/**
	 * Matches the piname attribute against the labels, not the values, of InactiveBod's children;
	 * false when no InactiveBod was configured.
	 */
	public boolean checkInactiveBod(Nug bod) {
		boolean removeme = false;

		if (inactiveBods != null) {
			Nug bn = bod.getIA(lpiname);
			NugCur nc = NugCur.getInst(inactiveBods);
			Nug n = null;

			while ((n = nc.getNext()) != null) {
				if (n.eSLabel().equals(bn.eS())) {
					removeme = true;
					break;
				}
			}
		}

		return (removeme);
	}

	/**
	 * Sets SAINUSE to updVal on the row with this SAID; if no database handle can be obtained,
	 * nothing is written.
	 */
	public void updSafeBox(Nug said, String updVal) {
		Nug updEnv = new Nug();
		Squirrel updSq = Squirrel.getInst();
		FactBug updBug;
		NugCur secStufC = NugCur.getInst(msgX.getSecStuff());

		if ((updBug = FactBug.getFactBugInst(secStufC.getColl(), updEnv)) != null) {
			updSq.addMap(lSAFE_BOX);
			updSq.addCriteriaEQ(said);
			updSq.addAction(lUpdate);
			updSq.addResultset(new Nug(updVal, lSAINUSE));
			updBug.execIt(updSq, lUpdate);
			updBug.release();
		}
		updSq.release();

		if (secStufC != null) {
			secStufC.release();
		}
	}

	/**
	 * on Server Reset mark all safe box rows as not in use
	 *
	 * @param rnEnv
	 *            Nug
	 * @return Nug
	 */
	public Nug reset(Nug rnEnv) {
		// The update carries no criteria, so every SAFE_BOX row is set back to SAINUSE 0.
		Squirrel updSq = Squirrel.getInst();
		FactBug updBug = null;
		Nug updEnv = new Nug();

		updBug = FactBug.getFactBugInst(msgX.getSecStuff(), updEnv);

		if ((updBug != null) && (updSq != null)) {
			updSq.addMap(lSAFE_BOX);
			updSq.addAction(lUpdate);
			updSq.addResultset(new Nug("0", lSAINUSE));
			updBug.execIt(updSq.getStatement(), null, null, null, lUpdate, null);
		}

		if (updSq != null) {
			updSq.release();
		}

		if (updBug != null) {
			updBug.release();
		}

		return (rnEnv);
	}

	/**
	 * Reads the outbound thread pool settings and runs the query loop
	 *
	 * @return Nug
	 */
	@Override
	public Nug autoLoad() {
		String s = getClass().getName();
		Nug c;

		NugCur nc = NugCur.getInst();
		int cnt = 0;

		// Counts instances in a static counter shared across all instances.
		inst = instCnter++;

		Nug topology;
		Nug inboundThreadPool;

		if (((topology = fm.factLoadMap(lTopology)) != null) && ((inboundThreadPool = topology.getL(lOutboundThreadPool)) != null)) {
			Nug maxThreads;

			if ((maxThreads = inboundThreadPool.getL(lMaxThreads)) != null) {
				totalThreads = maxThreads.eI();
			}

			nouns = inboundThreadPool.getL(lCriteria);
			useOutbox = inboundThreadPool.getL(lUseOutbox);
			useVariation = inboundThreadPool.getL(lUseVariation);
			inactiveBods = inboundThreadPool.getL(lInactiveBod);
			Automation = inboundThreadPool.getL(lAutomation);
			formatOutput = inboundThreadPool.getL(lFormatXml);
		}

		// Uses the pool-level MaxThreads, e.g. 10 gives 20; a noun's MaxThreads read later changes
		// totalThreads but not this size.
		collectSize = totalThreads * 2;

		if (startHighPriority) {
			startHighPriority = false;

			// No nouns configured, so this single instance becomes the Priority instance.
			if (nouns == null) {
				globalRow = lReset;
				multipleStart = 1;
				id = PRIORITY;
			} else {
				Nug pt;

				nc.setColl(nouns);

				// The first noun configures this instance. Each later noun is written to the pass*
				// fields, and a thread is started with the lTargets sentinel; the loop then waits
				// until the new instance has copied them and cleared multipleStart.
				while ((c = nc.getNext()) != null) {
					if (cnt == 0) {
						// A blank noun value falls back to the name "SOAOutbound".
						id = ((c.eS() != null) && (!(c.eS()).equals("")) ? c.eS() : "SOAOutbound");
					} else {
						passId = ((c.eS() != null) && (!(c.eS()).equals("")) ? c.eS() : "SOAOutbound");
					}

					if ((pt = c.getL(lPollTime)) != null) {
						if (cnt == 0) {
							pollTime = pt.eI();
						} else {
							passPollTime = pt.eI();
						}
					}

					// A noun's own Statement wins; otherwise the query selects SAINUSE 1 rows for
					// that noun.
					if ((pt = c.getL(lStatement)) != null) {
						if (cnt == 0) {
							defSelect = pt.eS();
						} else {
							passDefSelect = pt.eS();
						}
					} else {
						if (cnt == 0) {
							defSelect = nounSelectBegin + c.eS() + nounSelectEnd;
						} else {
							passDefSelect = nounSelectBegin + c.eS() + nounSelectEnd;
						}
					}

					if ((pt = c.getL(lMaxThreads)) != null) {
						if (cnt == 0) {
							totalThreads = pt.eI();
						} else {
							passMaxThreads = pt.eI();
						}
					}

					if (cnt++ > 0) {
						globalRow = lTargets;
						multipleStart = 1;

						Thread me = new Thread(this);

						me.start();

						do {
							sleep(20);
						} while (multipleStart > 0);
					}
				}
			}
		} else {
			// A later instance takes the settings passed by the first one; each is reset so the
			// next instance cannot reuse it, and a 0 or null means the default stays.
			if (id == null) {
				id = passId;
			}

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

		Log.addLog(106, id, "SOAInbound.autoLoad");
		// Blocks until shutdown, so this call returns only after the instance has stopped.
		qryLoop();
		Log.addLog(107, id, "SOAInbound.autoLoad");
		nc.release();

		return (null);
	}

	/**
	 * This method writes the priority for the message as defined in its BOD
	 * names into SAFE BOX rows with the running program, exit point and noun
	 *
	 * @param row
	 *            Nug
	 * @param msg
	 *            Nug
	 */
	public void setPriority(Nug row, Nug msg) {
		// Writes one SAFE_BOX row per BOD name: the first entry updates the current row, and each
		// further entry inserts a copy of its blob unless singleThread is set.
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
		Nug bODNames = msg.getL(lBODNames);
		Nug single = null;

		if (bODNames != null) {
			single = bODNames.getIA(lsingleThread);
		}

		boolean first;
		boolean found = false;

		FactBug updBug;

		if ((updBug = FactBug.getFactBugInst(msgX.getSecStuff(), updEnv)) != null) {
			try {
				if (bODNames != null) {
					nc.setColl(bODNames);
					first = true;
					Nug ei;

					while ((ei = nc.getNext()) != null) {
						Nug x;
						Nug pin = ei.getIA(Lug.really(lpiname));
						String piname = pin.eS();// SOAPI piname=full name
						// "ShipmentOutbound"
						piname = piname.substring(0, piname.indexOf("Outbound"));
						updSq.clear();
						updSq.addMap(lSAFE_BOX);

						if (first) {
							updBugL = lUpdate;
							updSq.addCriteriaEQ(row.getL(lSAID));
							first = false;
						}
						else {
							// With singleThread set, later entries are only worked through: found
							// is set and the execute at the end is skipped.
							if (single == null) {
								updBugL = lInsert;

								// The insert statement is prepared once and reused for every later
								// entry; if it cannot be prepared, the entry is skipped.
								if (ps == null) {
									if ((ps = updBug.getPS(
											"INSERT INTO SAFE_BOX (SADTIME,SAERROR,SAXMLBLOB,SACCSID,SAINUSE,SAAUDIT,SAPROG,SATREX,SAINBND,SALXKEY,SANOUN,SAPRIORITY,SAACTION) VALUES(?,?,?"
													+ ",?,?,?,?,?,?,?,?,?,?)")) == null) {
										continue;
									}
								}

								ps.setString(1, row.getL(lSADTIME).eS());
								ps.setString(2, row.getL(lSAERROR).eS());

								byte[] ba = row.getL(lSAXMLBLOB).eB();
								ByteArrayInputStream bs = new ByteArrayInputStream(ba);

								ps.setBinaryStream(3, bs, ba.length);

								ps.setString(4, row.getL(lSACCSID).eS());
								ps.setString(6, row.getL(lSAAUDIT).eS());
							} else if (single != null) {
								found = true;
							}
						}

						// Every row written gets SAINUSE 1, which puts it in the noun queries.
						if (updBugL == lInsert) {
							ps.setString(5, sainuse.eS());
						} else {
							updSq.addResultset(sainuse);
						}

						Nug saprog;

						if ((x = msg.getL(lProgram)) != null) {
							saprog = new Nug(x.eS(), lSAPROG);

							if (updBugL == lInsert) {
								ps.setString(7, (saprog.eS()));
							} else {
								updSq.addResultset(saprog);
							}
						} else {
							saprog = new Nug("", lSAPROG);

							if (updBugL == lInsert) {
								ps.setString(7, (saprog.eS()));
							}
						}

						Nug satrex;

						if ((x = msg.getL(lExitPoint)) != null) {
							satrex = new Nug(x.eS(), lSATREX);

							if (updBugL == lInsert) {
								ps.setString(8, satrex.eS());
							} else {
								updSq.addResultset(satrex);
							}
						} else {
							satrex = new Nug("", lSATREX);

							if (updBugL == lInsert) {
								ps.setString(8, (satrex.eS()));
							}
						}

						// On the update path the noun is set from piname; a PriorityElement Noun
						// is added afterwards as well.
						if ((piname != null) && (updBugL != lInsert)) {
							updSq.addResultset(new Nug(piname, lSANOUN));
						}

						Nug sapriority = null;
						Nug saaction = null;
						Nug sanoun = null;
						Nug sainbnd = null;
						Nug salxkey = null;

						Nug pe;

						if ((pe = ei.getL(lPriorityElement)) != null) {
							/**
							 * Priority element inbound
							 */
							if ((x = pe.getL(lFromInbound)) != null) {
								sainbnd = new Nug(x.eS(), lSAINBND);

								if (updBugL != lInsert) {
									updSq.addResultset(sainbnd);
								}
							} else {
								sainbnd = new Nug("", lSAINBND);
							}

							if ((x = pe.getL(lNoun)) != null) {
								sanoun = new Nug(x.eS(), lSANOUN);

								if (updBugL != lInsert) {
									updSq.addResultset(sanoun);
								}
							} else {
								sanoun = new Nug("", lSANOUN);
							}

							/**
							 * Priority element action
							 */
							if ((x = pe.getL(lAction)) != null) {
								saaction = new Nug(x.eS(), lSAACTION);

								if (updBugL != lInsert) {
									updSq.addResultset(saaction);
								}
							} else {
								saaction = new Nug("", lSAACTION);
							}

							Nug criteria = msg.getL(lCriteria);
							Nug keys;

							/**
							 * Priority element key
							 */
							if ((criteria != null) && ((keys = pe.getL(lKeys)) != null)) {
								// Each key name is looked up in the message criteria; its value,
								// or the key name itself when missing, is joined without
								// separators, e.g. OrderNo=123 and an absent key X give "123X".
								String sKeys = "";
								sb.setLength(0);
								ncKeys.setColl(keys);

								Nug key;

								while ((key = ncKeys.getNext()) != null) {
									Nug crit;

									if ((crit = criteria.getL(Lug.really(key.eS()))) != null) {
										sb.append(crit.eS());
									} else {
										sb.append(key.eS());
									}
								}

								if (sb.length() > 0) {
									sKeys = sb.toString();
								}

								salxkey = new Nug(sKeys, lSALXKEY);
							} else {
								salxkey = new Nug("", lSALXKEY);
							}

							if (updBugL != lInsert) {
								updSq.addResultset(salxkey);
							}

							// With NoDuplicates, a matching SAINUSE 1 row with the same program,
							// exit point, noun, action and key means this entry is not written,
							// and for the first entry the current row is deleted.
							if (((x = pe.getL(lNoDuplicates)) != null) && (x.eBoo()) && (criteria != null)) {
								if (dupSq == null) {
									dupSq = Squirrel.getInst();
								} else {
									dupSq.clear();
								}

								dupSq.addMap(lSAFE_BOX);
								dupSq.addCriteriaEQ(saprog);
								dupSq.addCriteriaEQ(satrex);
								dupSq.addCriteriaEQ(sanoun);
								dupSq.addCriteriaEQ(saaction);
								dupSq.addCriteriaEQ(sainuse);
								dupSq.addCriteriaEQ(salxkey);

								updBug.execIt(dupSq, lQuery);
								updBug.readRows(retSet);

								if (retSet.getHead() != null) {
									dupSq.clear();
									dupSq.addMap(lSAFE_BOX);
									dupSq.addCriteriaEQ(row.getL(lSAID));
									if (updBugL != lInsert) {
										updBug.execIt(dupSq, lDelete);
									}
									dupSq.clear();

									continue;
								}
							}

							// A missing priority leaves the column unchanged on update and stores
							// 0 on insert.
							if ((x = pe.getL(lPriority)) != null) {
								sapriority = new Nug(x.eI(), lSAPRIORITY);
								updSq.addResultset(sapriority);
							}
						}

						if (updBugL != lInsert) {
							if (!found) {
								updBug.execIt(updSq, updBugL);
							}
						} else {
							if (sainbnd == null) {
								ps.setString(9, "");
							} else {
								ps.setString(9, sainbnd.eS());
							}

							if (salxkey == null) {
								ps.setString(10, "");
							} else {
								ps.setString(10, salxkey.eS());
							}

							if (sanoun == null) {
								ps.setString(11, "");
							} else {
								ps.setString(11, sanoun.eS());
							}

							if (sapriority == null) {
								ps.setInt(12, 0);
							} else {
								ps.setInt(12, sapriority.eI());
							}

							if (saaction == null) {
								ps.setString(13, "");
							} else {
								ps.setString(13, saaction.eS());
							}

							Log.addLog(351, "", sanoun, saaction, "SOAOutbound.setPriority");
							updBug.execPS(ps, null, null, null, lInsert, null);
						}
					}
				}
			}
			catch (SQLException sqlE) {
				// An SQL error from a parameter or insert ends the loop, so remaining entries are
				// not written.
				Log.addLog(3, "Prepared Statement execution error", null,
						new Nug("" + sqlE.getErrorCode() + " : " + sqlE.getMessage(), lErrMsg), "SOAOutbound.setPriority");
			}

			updBug.release();
		}

		try {
			if (ps != null) {
				ps.close();
			}
		} catch (SQLException sqlE) {
			Log.addLog(3, "Prepared Statement close error", null,
					new Nug("" + sqlE.getErrorCode() + " : " + sqlE.getMessage(), lErrMsg), "SOAOutbound.setPriority");
		}

		if (nc != null) {
			nc.release();
		}

		if (ncKeys != null) {
			ncKeys.release();
		}

		if (updSq != null) {
			updSq.release();
		}

		if (dupSq != null) {
			dupSq.release();
		}
	}

	/**
	 * Routes an AutoLoad message for SOAOutbound so that a further instance
	 * is started.
	 */
	protected void loadNouns() {
		// Waits before routing the AutoLoad message that starts the next instance; that instance
		// then reads the pass* fields.
		sleep(5000);

		MsgXCtrl locMsgX = new MsgXCtrl();
		Nug env = new Nug("AutoLoad", lSOAOutbound);

		locMsgX.init(null, null, null, null, false, null);
		locMsgX.setSecStuff(msgX.getSecStuff());
		locMsgX.routeMsg(env);
	}

	/**
	 * Method to see if automation is on or off
	 *
	 * @return boolean
	 */
	public boolean automationOn() {
		// True when any child of Automation has type "NONE" (any case); on the failure paths this
		// decides between a retry (1) and 9.
		boolean on = false;

		if (Automation != null) {
			NugCur nc = NugCur.getInst(Automation);
			Nug nxt = null;

			while ((!on) && ((nxt = nc.getNext()) != null)) {
				Nug type = nxt.getIA(ltype);

				if ((type != null) && (type.eS().equalsIgnoreCase("NONE"))) {
					on = true;
				}
			}
			nc.release();
		}

		return (on);
	}

	/**
	 * Keeps the last BODNames entry whose PriorityElement matches the row's noun and action, and
	 * also its key when Keys/Key and SALXKEY exist. Matching ignores case. Other entries are
	 * dropped only when there is more than one entry, a match exists and singleThread is absent.
	 */
	public void cleanMultBODNames(Nug row, Nug msg) {
		NugCur nc = NugCur.getInst(msg);
		NugCur ncBODNames = NugCur.getInst(nc.getL(lBODNames));
		Nug single = ncBODNames.getColl().getIA(lsingleThread);

		Nug noun = row.getL(lSANOUN);
		Nug action = row.getL(lSAACTION);
		Nug mykey = row.getL(lSALXKEY);
		Nug ei;
		Nug keep = null;
		Nug penoun1;
		Nug peaction1;
		Nug pekey;
		Nug keys = null;
		Nug pe;
		Nug penoun;
		Nug peaction;
		int cnt = 0;

		while ((ei = ncBODNames.getNext()) != null) {
			cnt++;

			if ((pe = ei.getL(lPriorityElement)) != null) {
				if (((keys = pe.getL(lKeys)) != null) && ((mykey) != null) && ((pekey = keys.getL(lKey)) != null)
						&& ((penoun = pe.getL(lNoun)) != null) && ((peaction = pe.getL(lAction)) != null)) {
					if ((mykey.eS().equalsIgnoreCase(pekey.eS())) && (penoun.eS().equalsIgnoreCase(noun.eS()))
							&& (peaction.eS().equalsIgnoreCase(action.eS()))) {
						keep = ei;
					}
				}

				else if (((penoun1 = pe.getL(lNoun)) != null) && ((peaction1 = pe.getL(lAction)) != null)) {
					if ((penoun1.eS().equalsIgnoreCase(noun.eS())) && (peaction1.eS().equalsIgnoreCase(action.eS()))) {
						keep = ei;
					}
				}
			}
		}

		if ((single == null) && (cnt > 1) && (keep != null)) {
			// remove all Bod Names
			ncBODNames.delAll();
			// Add keepable bodname
			ncBODNames.insHead(keep);
		}

		if (nc != null) {
			nc.release();
		}

		if (ncBODNames != null) {
			ncBODNames.release();
		}
	}

	/**
	 * Label constants for Nug lookups; code such as the Reset and lInsert checks compares them
	 * with ==, so each must stay the single instance Lug returns.
	 */
	public final static Nug lHostCodepage = Lug.Really("HostCodepage");
	public final static Nug lDatabase = Lug.really("Database");
	public final static Nug lReset = Lug.really("Reset");
	public final static Nug lThreadCnt = Lug.really("ThreadCnt");
	public final static Nug lbodid = Lug.really("bodid");
	public final static Nug lTopology = Lug.really("Topology");
	public final static Nug lOutboundThreadPool = Lug.really("OutboundThreadPool");
	public final static Nug lMaxThreads = Lug.really("MaxThreads");
	public final static Nug lData = Lug.really("Data");
	protected final static Nug lThreadUsage = Lug.really("ThreadUsage");
	protected final static Nug lExecutionTime = Lug.really("ExecutionTime");
	protected final static Nug lExecutions = Lug.really("Executions");
	protected final static Nug lValid = Lug.really("Valid");
	protected final static Nug lInValid = Lug.really("InValid");
	protected final static Nug lPollTime = Lug.really("PollTime");
	protected final static Nug lInstance = Lug.really("Instance");
	public final static Nug lLastId = Lug.really("LastId");
	public final static Nug lSOAOutbound = Lug.really("SOAOutbound");
	public final static Nug lTargets = Lug.really("Targets");
	public final static Nug lSAFE_BOX = Lug.really("SAFE_BOX");
	public final static Nug lSAINUSE = Lug.really("SAINUSE");
	public final static Nug lSAXMLBLOB = Lug.really("SAXMLBLOB");
	public final static Nug lSAERROR = Lug.really("SAERROR");
	public final static Nug lSAID = Lug.really("SAID");
	public final static Nug lSAAUDIT = Lug.really("SAAUDIT");
	public final static Nug lSACCSID = Lug.really("SACCSID");
	public final static Nug lSAPROG = Lug.really("SAPROG");
	public final static Nug lSACXML = Lug.really("SACXML");
	public final static Nug lSATREX = Lug.really("SATREX");
	public final static Nug lSAINBND = Lug.really("SAINBND");
	public final static Nug lSALXKEY = Lug.really("SALXKEY");
	public final static Nug lSANOUN = Lug.really("SANOUN");
	public final static Nug lSAPRIORITY = Lug.really("SAPRIORITY");
	public final static Nug lSAACTION = Lug.really("SAACTION");
	public final static Nug l = Lug.really("");
	public final static Nug lExitPoint = Lug.really("ExitPoint");
	public final static Nug lBODNames = Lug.really("BODNames");
	public final static Nug lFromInbound = Lug.really("FromInbound");
	public final static Nug lPriorityElement = Lug.really("PriorityElement");
	public final static Nug lNoun = Lug.really("Noun");
	public final static Nug lNoDuplicates = Lug.really("NoDuplicates");
	public final static Nug lPriority = Lug.really("Priority");
	public final static Nug lKeys = Lug.really("Keys");
	public final static Nug lKey = Lug.really("Key");
	public final static Nug lSADTIME = Lug.really("SADTIME");
	public static final Nug lErrMsg = Lug.Really("ErrMsg");
	public static final Nug lUseOutbox = Lug.Really("UseOutbox");
	public static final Nug ltype = Lug.Really("type");
	public static final Nug lpiname = Lug.Really("piname");
	public static final Nug lExecuteInstruction = Lug.Really("ExecuteInstruction");
	public static final Nug lremoveSafeBox = Lug.Really("removeSafeBox");
	public static final Nug lInactiveBod = Lug.Really("InactiveBod");
	public static final Nug lUseVariation = Lug.Really("UseVariation");
	public static final Nug lFormatXml = Lug.Really("FormatXml");
	public static final Nug lsingleThread = Lug.really("singleThread");
	public static final Nug lAutoRestart = Lug.really("AutoRestart");
	public static final Nug lAutomation = Lug.really("Automation");
}
