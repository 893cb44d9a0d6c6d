package com.branerix.xmg.runtime;

import com.branerix.xmg.inoutbox.BatchEntry;
import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import java.util.Stack;

// This file is an excerpt of the ExpressionEvaluator class. It holds the constants and fields,
// plus the methods that walk conditions, run instructions, and merge and update elements.
// Members used here but declared elsewhere in the class:
//   public void insertDoc(Nug temp, boolean insHead)
//   public void insertDoc(Nug newone, NugCur nc2, boolean insHead)
//   public boolean processCondition(Nug condition, boolean pass, Nug inbound)
//   public void updateMe(NugCur parent, NugCur newInb)
//   public void updateInbound(Nug newInb, Nug oldInb, Nug elOrder)
//   protected Nug getMatchFromNew(Nug match, Nug newInb)
//   protected Nug getMatchFromNew(Nug match, NugCur nc)
//   public void processNestedChild(Nug loopel, Nug foreach, Nug inbound, Nug condition)
//   public int getElementCount(Nug loopel)
//   public void processTheEntry(Nug currentCondition, Nug inbound)
//   public void senddMesToOutbox(Nug outbound, Nug inbound)
//   public boolean processTheWhile(Nug currentCondition, Nug inbound, Nug outbound)
//   protected void setWorkElement(Nug currentCondition, Nug inbound, Nug resN)
//   public boolean isInbound(Nug inbound)
//   protected Nug doNxtInstruction(Nug nxtInstruction, Nug currentCondition, Nug inbound, Nug resN)
//   protected Nug getCachedPI(Nug nxtInstruction, Nug returnPI)
//   protected boolean checkInboundLoop(Nug type, Nug currentCondition, Nug inbound)
//   protected boolean processActionType(Nug type, Nug currentCondition, Nug inbound)
//   protected boolean processIfConditions(Nug type, Nug currentCondition, Nug inbound, Nug exp, boolean pass, String expType)
//   protected void processExternalCondition(Nug currentCondition, Nug inbound)
//   public boolean isInbound(String value, NugCur nc, String name)
//   public Nug processCalculateEpxression(Nug n, Nug resultSet, Nug inbound, Nug value)
//   public Nug fetchInstruction(String name, int numTries)
//   public Nug fetchInstruction(String name, NugCur pi)
public class ExpressionEvaluator{
	/**
	 * Labels in this class are compared by identity (==) with these constants, so each must be the
	 * very Nug that Lug returns for that name.
	 */
	public static final Nug lEXPRESSION = Lug.Really("expression");
	public static final Nug lNAME = Lug.Really("name");
	public static final Nug lTYPE = Lug.Really("type");
	public static final Nug lEXECUTE_WORK_ELEMENT = Lug.Really("ExecuteWorkElement");
	public static final Nug lWORK_ELEMENT = Lug.Really("WorkElement");
	public static final Nug lExecuteMethod = Lug.Really("executeMethod");
	public static final Nug lADD_ELEMENT = Lug.Really("addElement");
	public static final Nug lprocessed = Lug.Really("processed");
	public static final Nug lMETHOD = Lug.Really("method");
	public static final Nug lBpcsDoc = Lug.Really("BpcsDoc");
	public static final Nug laction = Lug.Really("action");
	public static final Nug lvalue = Lug.Really("value");
	public static final Nug lVerbInstruction = Lug.really("VerbInstruction");
	public static final Nug lverb = Lug.Really("verb");
	public static final Nug lEnvelope = Lug.Really("Envelope");
	public static final Nug lLoopElement = Lug.Really("loopElement");
	public static final Nug lRemoveElement = Lug.Really("removeElement");
	public static final Nug lmakeSubfileElement = Lug.Really("makeSubfileElement");
	public static final Nug lsearchElement = Lug.Really("searchElement");
	public static final Nug lnode = Lug.Really("node");
	public static final Nug lreturnStatus = Lug.Really("returnStatus");
	public static final Nug lreturnPI = Lug.really("returnPI");
	public static final Nug llastInstruction = Lug.Really("lastInstruction");
	public static final Nug lLXAEmptyProcessed = Lug.Really("LXAEmptyProcessed");
	public static final Nug lforEachElement = Lug.Really("forEachElement");
	public static final Nug lHugeBodEntry = Lug.Really("HugeBodEntry");
	public static final Nug lStatement = Lug.really("Statement");
	private NugCur pi = null;
	private Nug bpcsdoc = null;
	private Nug outbound = null;
	protected Stack temp;
	private String name;
	private BatchEntry be = null;
	private Nug security = null;
	private Nug parentN = null;
	private MsgXCtrl sqlMsgXCtrl = null;

	/**
	 * Walks the remaining conditions under nc and returns the pass value of the last one
	 * evaluated, which lets a later ELSE run only after a failed test. The walk ends early on
	 * exitprocessinstruction.
	 */
	public boolean doTheCondition(Nug currentCondition, NugCur nc, boolean pass,
			Nug inbound, Nug resN)
	{
		boolean done = false;
		Nug type = null;
		String expType = null;
		while (!done && (currentCondition = nc.getNext()) != null)
		{
			type = currentCondition.getIA(lTYPE);
			checkInboundLoop(type, currentCondition, inbound);
			Nug met = currentCondition.getIA(lMETHOD);
			if (type != null && !type.eS().equalsIgnoreCase("none"))
			{
				Nug action = currentCondition.getIA(laction);
				Nug exp = currentCondition.getIA(lEXPRESSION);
				expType = type.eS();
				// An action without an expression is evaluated directly. ELSE is excluded because
				// it depends on the previous pass value.
				if (action != null && exp == null && !type.eS().equalsIgnoreCase("else"))
				{
					pass = processActionType(type, currentCondition, inbound);
					if (pass)
						processCondition(currentCondition, pass, inbound);
				}
				// ELSE gets in here only when the preceding condition did not pass.
				if (exp != null || (!pass && expType.equalsIgnoreCase("ELSE")))
				{
					Nug execM = currentCondition.getIA(lExecuteMethod);
					if (expType.equalsIgnoreCase("ArithmeticExpression"))
					{
						Nug we = currentCondition.getL(lWORK_ELEMENT);
						Nug v = processCalculateEpxression(currentCondition, bpcsdoc, inbound, null);
						if (we != null && v != null)
						{
							we.setIA(v);
							setWorkElement(we, outbound, resN);
						}
					} else if (expType.equalsIgnoreCase("while"))
					{
						pass = processTheWhile(currentCondition, inbound, outbound);
					} else
					{
						pass = processIfConditions(type, currentCondition, inbound, exp, pass, expType);
						if (pass)
						{
							// A batch abort (flag 1) still ends processing but skips marking
							// outbound as empty-processed.
							boolean batchAbort = (be != null && be.getBatchAbort() == 1);
							if (execM != null && execM.eS().equalsIgnoreCase("exitprocessinstruction"))
							{
								if (outbound != null && !batchAbort)
									outbound.insTail(new Nug("true", lLXAEmptyProcessed));
								done = true;
							} else if (met != null && met.eS().equalsIgnoreCase("exitprocessinstruction"))
							{
								if (outbound != null && !batchAbort)
									outbound.insTail(new Nug("true", lLXAEmptyProcessed));
								done = true;
							} else
							{
								pass = processCondition(currentCondition, pass, inbound);
							}
						}
					}
				}
				if (expType.equalsIgnoreCase("external"))
				{
					Log.addLog(312, ("ExternalInst:" + expType), "ExpressionEvalutor:hasExternal");
					processExternalCondition(currentCondition, inbound);
				}
				if (currentCondition.getIA(lNAME) != null)
				{ // doing external PI here
					Nug returnPi = currentCondition.getIA(lreturnPI);
					String name = currentCondition.getIA(lNAME).eS();
					Nug nxtInstruction = null;
					// A returnPI attribute selects a cached instruction. Otherwise the instruction
					// is fetched by name with numTries 5.
					if (returnPi != null)
						nxtInstruction = getCachedPI(currentCondition, returnPi);
					else
						nxtInstruction = fetchInstruction(name.trim(), 5);
					// The returned inbound replaces the caller's for the rest of the loop. Its
					// processed flag decides whether nxtInstruction's own conditions still need to
					// run, and the flag is removed so it cannot affect the next instruction.
					Nug myinbound = doNxtInstruction(nxtInstruction, currentCondition, inbound, null);
					inbound = myinbound;
					boolean processed = inbound.getL(lprocessed).eBoo();
					if (!processed)
					{
						processCondition(nxtInstruction, pass, inbound);
					}
					inbound.delL(lprocessed);
				} else if (currentCondition.eLabel() == lWORK_ELEMENT)
				{
					setWorkElement(currentCondition, inbound, resN);
				}
			} else if (currentCondition.getIA(lRemoveElement) != null)
			{
				Nug n = new Nug(currentCondition.getIA(lLoopElement).eS(), lRemoveElement);
				Nug node = currentCondition.getIA(lnode);
				if (node != null)
					n.setIA(node);
				if (met != null)
					n.setIA(met);
				inbound.insTail(n);
			} else if (currentCondition.getIA(lmakeSubfileElement) != null)
			{
				Nug n = new Nug(currentCondition.getIA(lLoopElement).eS(), lmakeSubfileElement);
				Nug node = currentCondition.getIA(lnode);
				if (node != null)
					n.setIA(node);
				if (met != null)
					n.setIA(met);
				// Unlike removeElement, which is appended, makeSubfileElement and searchElement
				// markers go to the head of inbound.
				inbound.insHead(n);
			} else if (currentCondition.getIA(lsearchElement) != null)
			{
				Nug n = new Nug(currentCondition.getIA(lLoopElement).eS(), lsearchElement);
				Nug node = currentCondition.getIA(lnode);
				if (node != null)
					n.setIA(node);
				if (met != null)
					n.setIA(met);
				inbound.insHead(n);
			} else if (currentCondition.getIA(lforEachElement) != null)
			{
				processTheForEachElement(currentCondition, inbound);
			} else if (currentCondition.getIA(lNAME) != null)
			{
				Nug returnPi = currentCondition.getIA(lreturnPI);
				Nug last = currentCondition.getIA(llastInstruction);
				if (currentCondition.eLabel() == lVerbInstruction)
				{
					Nug x = new Nug(currentCondition.getIA(lNAME).eS(), lverb);
					insertDoc(x, false);
					outbound.insTail(new Nug(currentCondition.getIA(lNAME).eS(), lverb));
				} else if (last != null)
				{
					// The last instruction sends to the outbox only when isInbound(inbound) is
					// false.
					if (!isInbound(inbound))
						senddMesToOutbox(outbound, inbound);
				} else
				{
					Nug nxtInstruction = null;
					if (returnPi != null)
						nxtInstruction = getCachedPI(currentCondition, returnPi);
					else
						nxtInstruction = fetchInstruction(currentCondition.getIA(lNAME).eS(), 5);
					currentCondition.getIA(lreturnStatus);
					Nug myinbound = doNxtInstruction(nxtInstruction, currentCondition, inbound, resN);
					inbound = myinbound;
					boolean processed = inbound.getL(lprocessed).eBoo();
					if (!processed)
					{
						processCondition(nxtInstruction, pass, inbound);
					}
					inbound.delL(lprocessed);
				}
			} else if ((currentCondition.eLabel() == lEXECUTE_WORK_ELEMENT || currentCondition
					.eLabel() == lWORK_ELEMENT) && currentCondition.getIA(lADD_ELEMENT) != null)
			{
				setWorkElement(currentCondition, inbound, resN);
			} else if (currentCondition.eLabel() == lHugeBodEntry)
				processTheEntry(currentCondition, inbound);
		}
		return pass;
	}

	/**
	 * Returns null unless both statement and security are set. The message control is created once
	 * and reused, and its return envelope is cleared after each call. An Envelope result is
	 * unwrapped to its first child.
	 */
	public Nug execSQLStatement(String statement)
	{
		Nug r = null;
		if (statement != null && security != null)
		{
			Log.addLog(325, statement, "SubstitutedsqL");
			Nug bpcsDoc = new Nug("Execute", lBpcsDoc);
			Nug lExecute = Lug.really("Execute");
			bpcsDoc.insTail(new Nug(statement, lStatement));
			if (security != null && sqlMsgXCtrl == null)
			{
				sqlMsgXCtrl = FactMsgX.getFactMsgXInst();
				sqlMsgXCtrl.init(null, null, null, null, false, null);
				sqlMsgXCtrl.setSecStuff(security);
			}
			Nug retEnv = new Nug("", lBpcsDoc);
			new Nug("", lEnvelope);
			BpcsDoc bd = new BpcsDoc();
			bd.setMsgXCtrl(sqlMsgXCtrl);
			bd.routeMsg(bpcsDoc, lExecute, retEnv);
			r = bd.getRetEnv();
			if (r != null && r.eLabel() == lEnvelope && r.getHead() != null)
				r = r.getHead();
			sqlMsgXCtrl.setRetEnv(null);
			bd = null;
			bpcsDoc.delAll();
			bpcsDoc = null;
		}
		return r;
	}

	/**
	 * The last dotted segment of the loop element names the parent; for example, "A.B.C" gives
	 * "C". Conditions run once for each child whose label equals the forEachElement value.
	 */
	public Nug updateforeach(Nug currentCondition, Nug inbound)
	{
		Nug foreach = currentCondition.getIA(lforEachElement);
		Nug loopel = currentCondition.getIA(lLoopElement);
		int parentI = loopel.eS().lastIndexOf('.');
		String parentS = loopel.eS().substring(parentI + 1);
		getMyParent(inbound, parentS);
		NugCur nc = NugCur.getInst(parentN);
		Nug n = null;
		while ((n = nc.getNext()) != null)
		{
			if (n.eSLabel().equals(foreach.eS()))
				processCondition(currentCondition, true, n);
		}
		nc.release();
		return parentN;
	}

	/**
	 * Depth-first search that stores the last node labelled parent into parentN. A matching node
	 * is not searched below. parentN is not cleared here, so it keeps its earlier value when
	 * nothing matches.
	 */
	private void getMyParent(Nug inbound, String parent)
	{
		NugCur nc = NugCur.getInst(inbound);
		Nug n;
		while ((n = nc.getNext()) != null)
		{
			if (n.eSLabel().equals(parent))
				parentN = n;
			else if (n.getHead() != null)
				getMyParent(n, parent);
		}
		nc.release();
	}

	public void processTheForEachElement(Nug currentCondition, Nug inbound)
	{
		Nug loopel = currentCondition.getIA(lLoopElement);
		Nug foreach = currentCondition.getIA(lforEachElement);
		int cont = getElementCount(loopel);
		if (cont > 2)
		{
			processNestedChild(loopel, foreach, inbound, currentCondition);
		} else
		{
			// For a path of at most two segments, parent is the text before the first dot; for
			// example, "Order.Line" gives "Order". With no dot, the loop element is a direct child
			// of inbound.
			int pi = loopel.eS().indexOf('.');
			String parent = "";
			if (pi == -1)
				parent = loopel.eS();
			else
				parent = loopel.eS().substring(0, loopel.eS().indexOf('.'));
			if (pi == -1)
			{
				processChildren(foreach, inbound, currentCondition);
				return;
			} else
			{
				Nug lcomponent = Lug.Really(foreach.eS());
				Nug lparent = Lug.Really(parent);
				NugCur nc = NugCur.getInst(inbound);
				NugCur ccI = NugCur.getInst(currentCondition);
				Nug temp = new Nug("", inbound.eLabel());
				int count = 0;
				Nug myorder = new Nug("", lvalue);
				Nug nxt;
				// First pass: temp gets clones of every top-level node except the parent. myorder
				// records, in document order, the labels of nodes that have children.
				while ((nxt = nc.getNext()) != null)
				{
					if (nxt.eLabel() != lparent)
						temp.insTail((Nug) nxt.clone());
					if (nxt.getHead() != null)
						myorder.insTail(new Nug("", Lug.really(nxt.eSLabel())));
				}
				// Rewinds the cursor for a second pass over inbound. pos is the 1-based child
				// position passed to updateInbound.
				nc.clear();
				int pos = 0;
				while ((nxt = nc.getNext()) != null)
				{
					pos++;
					if (nxt.eLabel() == lparent)
					{
						// The parent copy goes to the head of temp when its label is the first one
						// recorded in myorder. Otherwise it follows the cloned siblings.
						if (myorder != null && myorder.getHead().eSLabel().equals(nxt.eSLabel()))
							temp.insHead((Nug) nxt.clone());
						else
							temp.insTail((Nug) nxt.clone());
						// Strips every component from the parent copy so that temp holds only
						// context. count adds up the components removed, is not reset between
						// parents, and bounds the loop below.
						while (temp.getL(lparent).getL(lcomponent) != null)
						{
							temp.getL(lparent).delL(lcomponent);
							count++;
						}
						int k = 0;
						NugCur pc = null;
						pc = NugCur.getInst(nxt);
						Nug nxt2;
						// Each component of the parent is handled alone. It is put into temp's
						// parent, every condition runs against temp, the result is merged into
						// inbound at pos, and the processed component replaces one in the original
						// parent.
						while (pi != -1 && k != count && (nxt2 = pc.getNext()) != null)
						{
							if (nxt2.eLabel() == lcomponent)
							{
								temp.getL(lparent).insTail(nxt2);
								Nug nxt3;
								while ((nxt3 = ccI.getNext()) != null)
								{
									processCondition(nxt3, true, temp);
								}
								ccI.clear();
								updateInbound(temp, inbound, myorder, pos);
								nxt.delL(lcomponent);
								nxt.insTail(temp.getL(lparent).getL(lcomponent));
								temp.getL(lparent).delL(lcomponent);
								k++;
							}
						}
						pc.release();
					}
				}
				temp.delAll();
				temp = null;
				nc.release();
				ccI.release();
			}
		}
	}

	public void processChildren(Nug loopI, Nug inbound, Nug currentCondition)
	{
		NugCur nc = NugCur.getInst(inbound);
		Nug lComponent = Lug.Really(loopI.eS());
		Nug nxt = null;
		Nug nxt2 = null;
		Nug temp = new Nug("", inbound.eLabel());
		NugCur ccI = NugCur.getInst(currentCondition);
		int cnt = 0;
		Nug myorder = new Nug("", lvalue);
		while ((nxt = nc.getNext()) != null)
		{
			if (nxt.eLabel() != lComponent)
				temp.insTail((Nug) nxt.clone());
			myorder.insTail(new Nug("", Lug.really(nxt.eSLabel())));
		}
		nc.clear();
		int pos = 0;
		Nug lindex = Lug.Really("index");
		while ((nxt = nc.getNext()) != null)
		{
			pos++;
			if (nxt.eLabel() == lComponent)
			{
				// A component with no attribute other than Prs and no index tag is stamped with
				// its 1-based position as index; for example, the third child gets index 3. This
				// lets matchMe tell repeated components apart when they are merged back.
				if (!hasAttribute(nxt) && nxt.getTA(lindex) == null)
					nxt.setIA(new Nug(pos, lindex));
				if (nxt.eLabel() == myorder.getHead().eLabel())
					temp.insHead(nxt);
				else
					temp.insTail(nxt);
				// Every condition under currentCondition runs against temp, which holds this one
				// component plus context. ccI is rewound afterwards for the next component.
				while ((nxt2 = ccI.getNext()) != null)
				{
					processCondition(nxt2, true, temp);
				}
				updateInbound(temp, inbound, myorder, pos);
				// Takes the component out of temp again so that the next iteration sees only its
				// own.
				temp.delL(lComponent);
				ccI.clear();
			}
		}
		nc.clear();
		ccI.release();
		nc.release();
	}

	/**
	 * True when el has any attribute other than Prs.
	 */
	protected boolean hasAttribute(Nug el)
	{
		NugCur nc = NugCur.getInst(el.getInstaTellMe());
		Nug x = null;
		boolean found = false;
		Nug lprs = Lug.really("Prs");
		while ((x = nc.getNext()) != null)
		{
			if (x.eLabel() != lprs)
			{
				found = true;
				break;
			}
		}
		nc.release();
		return found;
	}

	public void updateInbound(Nug temp, Nug inbound, Nug order, int pos)
	{
		NugCur tempC = NugCur.getInst(temp);
		Nug nxt = null;
		int k = 0;
		String prev = null;
		while ((nxt = tempC.getNext()) != null)
		{
			// When a label occurs more than once in order, cnt becomes this node's ordinal within
			// its run of same-labelled nodes in temp, so a second adjacent B gets 2. A unique
			// label keeps 1, and a label absent from order keeps 0.
			int cnt = getCount(order, nxt);
			if (cnt > 1)
			{
				if (prev == null)
				{
					k++;
					prev = nxt.eSLabel().trim();
				} else
				{
					if (nxt.eSLabel().equalsIgnoreCase(prev))
						k++;
					else if (prev != null && !prev.equalsIgnoreCase(nxt.eSLabel()))
					{
						k = 1;
						prev = nxt.eSLabel();
					} else
					{
						prev = null;
						k = cnt;
					}
				}
				cnt = k;
			}
			updateInbound(inbound, nxt, pos, cnt);
		}
		if (tempC != null)
			tempC.release();
	}

	/**
	 * Finds the inbound child that cur should be merged into and merges it, or appends cur when
	 * none fits. row is the 1-based position among all children; i is the length of the current
	 * run of adjacent children with cur's label, reset by any other label. Example: for children
	 * X, L, L and cnt 2, the search stops at the third child, where i reaches 2.
	 */
	public void updateInbound(Nug inbound, Nug cur, int pos, int cnt)
	{
		NugCur nc = NugCur.getInst(inbound);
		Nug nxt = null;
		boolean done = false;
		int row = 0;
		int i = 0;
		while (!done && (nxt = nc.getNext()) != null)
		{
			row++;
			if (nxt.eLabel() == cur.eLabel())
			{
				i++;
				boolean ok = matchMe(nxt, cur);
				if (ok && cnt == row && cnt < 2)
				{
					done = true;
				} else if (ok && row == pos)
				{
					done = true;
				} else if (ok && (cnt == 0 || (row > cnt && i == cnt)))
				{
					done = true;
				} else if (ok && i == cnt)
				{
					done = true;
				}
			} else
				i = 0;
		}
		if (done)
			updateMe(nxt, cur);
		if (!done)
			inbound.insTail(cur);
		if (nc != null)
			nc.release();
	}

	/**
	 * Case-sensitive. The result is false only when an attribute of inb also exists on cur with a
	 * different value. Attributes missing on either side, or none on inb, still match.
	 */
	public boolean matchMe(Nug inb, Nug cur)
	{
		Nug il = inb.getInstaTellMe();
		Nug cl = cur.getInstaTellMe();
		NugCur inbC = null;
		if (il != null)
			inbC = NugCur.getInst(il);
		Nug n = null;
		boolean ok = true;
		while (ok && inbC != null && (n = inbC.getNext()) != null)
		{
			Nug x = cl.getL(Lug.really(n.eSLabel()));
			if (x != null && !x.eS().equals(n.eS()))
			{
				ok = false;
			}
		}
		if (inbC != null)
			inbC.release();
		return ok;
	}

	/**
	 * Merges cur into inb recursively. Leaf text is copied over when attributes match, and
	 * children missing from inb are appended.
	 */
	public void updateMe(Nug inb, Nug cur)
	{
		NugCur nc = new NugCur(cur);
		Nug n = null;
		if (inb.eSLabel().equals(cur.eSLabel()) && inb.getHead() == null && !inb.eS().equals(cur.eS()))
			inb.aS(cur.eS());
		Nug x = null;
		int k = 0;
		while ((n = nc.getNext()) != null)
		{
			int cnt = getCount(inb, n);
			Nug l = Lug.really(n.eSLabel());
			if (cnt > 1)
			{
				x = fetchMe(n, k, inb);
				k++;
				if (x != null && x.getHead() == null && n.getHead() == null && !n.eS().equals(x.eS()))
				{
					boolean ok = matchMe(n, x);
					if (ok)
						inb.getL(l).aS(n.eS());
				} else if (x == null)
				{
					if (inb.getL(n.eLabel()) == null)
						inb.insTail(n);
				} else
				{
					updateMe(n, x);
				}
			} else
			{
				x = inb.getL(Lug.really(l));
				if (x != null && x.getHead() == null && n.getHead() == null && !n.eS().equals(x.eS()))
				{
					boolean ok = matchMe(n, x);
					if (ok)
						inb.getL(l).aS(n.eS());
				} else if (x == null)
					inb.insTail(n);
				else if (x != null && n.eLabel() == x.eLabel() && n.getHead() != null)
				{
					boolean ok = matchMe(n, x);
					if (ok)
						updateMe(n, x);
				}
			}
		}
	}

	/**
	 * Returns the child of in at absolute position pos (0-based, counting every child) if it has
	 * c's label and its attributes agree with c's. Otherwise it returns null.
	 */
	protected Nug fetchMe(Nug c, int pos, Nug in)
	{
		Nug cl = c.getInstaTellMe();
		Nug me = null;
		NugCur nc = NugCur.getInst(in);
		int cnt = 0;
		boolean done = false;
		while (!done && (me = nc.getNext()) != null)
		{
			if (me.eSLabel().equals(c.eSLabel()) && cnt == pos && cnt <= pos)
			{
				Nug meal = me.getInstaTellMe();
				if (attMatch(cl, meal))
				{
					done = true;
				}
			}
			cnt++;
		}
		nc.release();
		return me;
	}

	/**
	 * Attributes found only in currALst are ignored, and values are compared case-insensitively,
	 * unlike matchMe.
	 */
	public boolean attMatch(Nug currALst, Nug inAL)
	{
		boolean match = true;
		NugCur nc = NugCur.getInst(currALst);
		Nug n = null;
		while (match && (n = nc.getNext()) != null)
		{
			Nug j = inAL.getL(n.eLabel());
			if (j != null && !j.eS().equalsIgnoreCase(n.eS()))
			{
				match = false;
			}
		}
		nc.release();
		return match;
	}

	/**
	 * Counts the direct children of order whose label is the same Nug as cur's label. An empty
	 * order gives 0.
	 */
	public int getCount(Nug order, Nug cur)
	{
		int cnt = 0;
		NugCur nc = NugCur.getInst(order);
		Nug nxt = null;
		while ((nxt = nc.getNext()) != null)
		{
			if (nxt.eLabel() == cur.eLabel())
				cnt++;
		}
		nc.release();
		return cnt;
	}

	/**
	 * One-level merge from newInb into oldInb. For an old child with children, the matching new
	 * child's children overwrite differing text (compared case-insensitively) or are appended. For
	 * a leaf, differing text is copied.
	 */
	public void updateInbound(Nug newInb, Nug oldInb)
	{
		NugCur ncb = NugCur.getInst(oldInb);
		NugCur ncN = NugCur.getInst(newInb);
		Nug n = null;
		Nug y = null;
		while ((n = ncb.getNext()) != null)
		{
			y = getMatchFromNew(n, ncN);
			if (y != null && n.eLabel() == y.eLabel() && n.getHead() != null)
			{
				NugCur cc = NugCur.getInst(y);
				Nug t = null;
				while ((t = cc.getNext()) != null)
				{
					Nug h = n.getL(t.eLabel());
					if (h != null && !h.eS().equalsIgnoreCase(t.eS()))
						n.getL(t.eLabel()).aS(t.eS());
					else if (h == null)
						n.insTail(t);
				}
				cc.release();
			} else if (y != null && n.eLabel() == y.eLabel() && !y.eS().equals(n.eS()))
			{
				n.aS(y.eS());
			}
		}
		ncb.release();
		ncN.release();
	}

}
