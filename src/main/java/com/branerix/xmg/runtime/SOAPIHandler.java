/*
 * Dispatches SOAP instructions to handler methods on this class found by reflection. The
 * constructor indexes every public method that takes no arguments and has a name of at least two
 * characters. routeMsg picks the current PI from the message or its label and runs the method
 * named by that PI's type attribute through exeMethod. Handlers such as Condition, SQL and SNAPI
 * share the PI cursors, msg, retEnv and msgX state that routeMsg and getPI set. SQL results are
 * shaped into the return envelope by crtRetEnv, setPathValue and getPathDefinition.
 */
package com.branerix.xmg.runtime;

import com.branerix.xmg.msghandler.FactMsgH;
import com.branerix.xmg.msghandler.MsgHandler;
import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 *  This class is used for SOAP messages. It maps the received message instruction
 *  to the method named by the instruction type.
 * 
*/

public class SOAPIHandler extends BpcsDoc
{
	public SOAPIHandler()
	{
		super();
		// srid is set before getMethods runs; field initializers have already run after super(),
		// so ncMethods exists when getMethods fills it.
		srid = new StringBuffer();
		getMethods();
	}
	/**
	 * One child per indexed method: a Nug named after the method and labelled lMethod, whose first
	 * child wraps the Method object.
	 */
	private final Nug methods = new Nug();
	private final NugCur ncMethods = new NugCur(methods);
	/**
	 * Reset and rebuilt on every exeMethod call; it holds the method name that was last looked up.
	 */
	public final StringBuffer extendedMethod = new StringBuffer();
	/**
	 * Condition replaces any evaluator set through setExpressionEvaluator, and it clears this
	 * field again when it finishes.
	 */
	private ExpressionEvaluator ee = null;
	/**
	 * Name attribute of the message routed last; SNAPI passes it on to BobXMe.
	 */
	private String orgInstructionName;

	/**
	 * setPathValue appends to this buffer, so values "A" then "B" give "A/B".
	 * setSenderReferenceData swaps in the caller's own buffer object.
	 */
	private StringBuffer srid;
	boolean pass = true;
	/**
	 * A value of -1 means the codepage has not been fetched yet; SNAPI calls chkCodepage while it
	 * is negative.
	 */
	private int codepage = -1;


	/**
	 *  The routeMsg calls the appropriate routing method based on the type of the received message instruction.
	 */		
	@Override
	public Nug routeMsg(Nug m, Nug mLab, Nug rEnv)
	{
		Nug rnCode = null;
		// When the label is itself an Instruction, its name attribute is used as the route label
		// instead.
		if(mLab.eLabel() == lInstruction)
			prepRoute(m, mLab.getIA(lname), rEnv);
		else
			prepRoute(m, mLab, rEnv);

		orgInstructionName = m.getIA(lname, "");

		// The message wins over the label as the current PI; if neither is an Instruction, cPI
		// keeps whatever value it already had.
		if(m.eLabel() == lInstruction)
			cPI = m;
		else if(mLab.eLabel() == lInstruction)
		{
			nccPI = new NugCur(mLab);
			cPI = mLab;
		}

		Nug tppe;
		if(cPI != null)
		{
			// The type attribute names the handler, so type "SQL" runs SQL() and type "SNAPI" runs
			// SNAPI().
			tppe = cPI.getIA(ltype);
			exeMethod(tppe.eS(), null);
		}
		if(errorCode != 0)
			reportError();

		// The error state is kept while a collection is being processed.
		if(!inCollection)
			clearBug();

		return rnCode;
	}

	protected void getMethods()
	{
		// getClass().getMethods() lists public methods, inherited ones included, so subclasses add
		// handlers just by declaring them.
		Method[] me = getClass().getMethods();
		Class[] cl;
		Nug cMeth;
		int i;
		for (i = 0; i < me.length; i++)
		{
			cMeth = new Nug(me[i].getName(), lMethod);
			cl = me[i].getParameterTypes();
			// Methods with parameters cannot be invoked by exeMethod, so the four-argument
			// Condition is skipped and Condition() is kept.
			if(me[i].getName().length() < 2 || cl.length != 0)
			{
				continue;
			}
			ncMethods.insTail(cMeth);
			cMeth.insTail(new Nug(me[i]));
		}
	}

	public void exeMethod(String baseMethod, String exMethod)
	{
		Nug x;
		Method me;

		// The two parts are joined, and a null part is skipped, so ("SNAPI", null) looks up
		// "SNAPI".
		extendedMethod.setLength(0);
		if(baseMethod != null)
			extendedMethod.append(baseMethod);
		if(exMethod != null)
			extendedMethod.append(exMethod);
		Lug.buzz("exeMeth " + extendedMethod.toString());
		x = ncMethods.getStr(extendedMethod.toString(), true);
		// An unknown method name is ignored silently; routeMsg still goes on to its error check.
		if(x == null)
			return;
		// The Method is normally the head child stored by getMethods.
		if(x.getHead() != null)
			me = (Method)x.getHead().eO();
		else
			me = (Method)x.eO();
		try
		{
			if(me != null)
				me.invoke(this);
			else
				System.out.println(exMethod + baseMethod);
		} catch (InvocationTargetException ite)
		{
			// A handler that threw becomes a -126 message installed as the controller's return
			// envelope. The exception text and each stack frame are added as Message entries under
			// Messages.
			MsgHandler mh = FactMsgH.getMsgHandlerInst();
			Nug er = mh.addMsg(-126, "BodBuildingException:" + baseMethod, null, null);
			mh.release();
			getMsgXCtrl().setRetEnv(er);
			ite.printStackTrace();
			StackTraceElement[] ste = ite.getStackTrace();
			Nug ems = er.getL(Lug.really("Messages"));
			Nug lMessage = Lug.really("Message");
			ems.insTail(new Nug(ite.toString(), lMessage));
			for (int sti = 0; sti < ste.length; sti++)
				ems.insTail(new Nug(ste[sti].toString(), lMessage));

			Log.addLog(0, extendedMethod.toString(), null, er, "SOAPIHandler.exeMethod");
			Lug.buzz("TagetEx Flip  execMeth " + extendedMethod.toString() + " " + ite.getMessage());
		} catch (IllegalAccessException iae)
		{
			iae.printStackTrace();
			// Unlike the branch above, this message is only logged, at level 1, and is not set as
			// the return envelope.
			MsgHandler mh = FactMsgH.getMsgHandlerInst();
			Nug er = mh.addMsg(-1, "Router Exception", null, null);
			mh.release();

			StackTraceElement[] ste = iae.getStackTrace();
			Nug ems = er.getL(Lug.really("Messages"));
			Nug lMessage = Lug.really("Message");
			ems.insTail(new Nug(iae.toString(), lMessage));
			for (int sti = 0; sti < ste.length; sti++)
				ems.insTail(new Nug(ste[sti].toString(), lMessage));
			Log.addLog(1, extendedMethod.toString(), null, er, "SOAPIHandler.exeMethod");

			Lug.buzz("IllegalAcEx Flip  execMeth " + extendedMethod.toString() + " " + iae.getMessage());

		}
	}

	public String getSenderReferenceData()
	{
		return srid.toString();
	}
	public void setSenderReferenceData(StringBuffer buf)
	{
		srid = buf;
	}
	/**
	 *  Depending on the received instruction, the PIs are retrieved to be used later for populating 
	 *  the outgoing messages.
	 */		
	@Override
	public NugCur getPI(Nug m, Nug cMsgLab)
	{
		Nug mLabel = m.eLabel();
		Nug t;
		Nug n, c, map, c1, l, ldgl, ldma, cmap, lline;
		boolean dbCode = false;
		NugCur ncldmaps = NugCur.getInst();
		String s;

		// A type attribute is appended to the label name, so label "Order" with type "Create"
		// looks up the map "OrderCreate".
		if((t = m.getIA(ltype)) != null)
			mLabel = Lug.Really(m.eLabel().eS() + m.getIA(ltype, ""));

		// Only commands labelled lname use this lookup; every other command goes to the
		// superclass.
		if(cMsgLab.eLabel() != lname)
			return super.getPI(m, cMsgLab);

		Lug.buzz("BpcsDoc", "FindPI: " + mLabel.eS() + " command: " + cMsgLab.eS());
		// The loaded map is reused while the label matches. The current PI survives only if the
		// name attribute inside its name attribute equals the command text.
		if(cTotPI != null && cTotPI.eLabel() == mLabel)
		{
			dbCode = true;
			if(cPI != null && (n = cPI.getIA(lname)) != null)
			{
				if(!n.getIA(lname, "").equals(cMsgLab.eS()))
					cPI = null;
			} else
				cPI = null;
		} else if((cTotPI = fm.factLoadMap(mLabel)) != null)
		{
			dbCode = true;
			nccTotPI = new NugCur(cTotPI);
			cPI = null;
			nccPI = null;
		} else
		{
			nccTotPI = null;
			nccPI = null;
			cPI = null;
		}

		if(dbCode)
		{
			if(cPI == null)
			{
				nccPI = null;
				nccTotPI.clear();
				// The scan stops at the first child whose name attribute equals the command text;
				// if none matches, nccPI stays null.
				while(cPI == null && (c = nccTotPI.getNext()) != null)
				{
					if((n = c.getIA(lname)) != null)
					{
						Lug.buzz("SOAPIHandler getPI Msg " + c.eLabel().eS() + " name: " + n.eS());
						if(n.eS().equals(cMsgLab.eS()))
						{
							cPI = c;
							nccPI = new NugCur(cPI);
						}
					}
				}

				// The line alias comes from Mapping/Alias/Line's alias attribute; a missing or
				// blank alias falls back to lLine.
				if((map = cTotPI.getL(lMapping)) != null && (c1 = map.getL(lAlias)) != null && (l = c1.getL(lLine)) != null && !(s = l.getIA(lAlias, "")).equals(""))
					lineAlias = Lug.Really(s);
				else
					lineAlias = lLine;
				// check if getList exists
				if((ldgl = nccTotPI.getL(lGetList)) != null && (ldma = ldgl.getL(lMaps)) != null)
				{
					// Each entry under GetList/Maps is loaded by its label, and then each entry
					// under GetList/<line alias>/Maps.
					for (ncldmaps.setColl(ldma); (cmap = ncldmaps.getNext()) != null;)
						getMap(cmap.eLabel());
					// check if there is a line map
					if((lline = ldgl.getL(lineAlias)) != null && (ldma = lline.getL(lMaps)) != null)
						for (ncldmaps.setColl(ldma); (cmap = ncldmaps.getNext()) != null;)
							getMap(cmap.eLabel());
				}

			}

		} else
		{
			nccPI = nccTotPI = null;
			cPI = null;
			Lug.buzz("BpcsDoc", "No PI found: " + mLabel.eS() + " msg: " + cMsgLab.eS());
		}

		// The cursor is taken from a pool by getInst, so it is handed back before returning.
		ncldmaps.release();
		return nccPI;
	}
	
	/**
	 *  The ExpressionEvaluator is executed on a copy of the current PI to further process
	 *  the outgoing messages.
	 */		

	public void Condition(NugCur map1, NugCur map2, Nug msg, Nug retEnv)
	{
		// Installs the caller's cursors, message and envelope, then runs the no-argument version.
		nccPI = map1;
		nccTotPI = map2;
		this.msg = msg;
		this.retEnv = retEnv;
		Condition();
	}

	public void Condition()
	{
		NugCur security = null;
		Nug out;

		if(getMsgXCtrl() != null)
		{
			// The controller's security data is also copied onto msgX, so later steps see the same
			// set.
			security = NugCur.getInst(getMsgXCtrl().getSecStuff());
			msgX.setSecStuff(security.getColl());
		} else
			security = NugCur.getInst(msgX.getSecStuff());

		// Security must hold a non-blank JDBC driver entry; otherwise a -126 "Corrupted security"
		// message goes to msgX's return envelope and nothing runs.
		if(security == null || security.getL(Connection.lJDBCDriver) == null || security.getL(Connection.lJDBCDriver).eS().trim().length() <= 0)
		{
			MsgHandler mh = FactMsgH.getMsgHandlerInst();
			mh.addMsg(-126, "Corrupted security", msgX.getRetEnv());
			mh.release();
			security.release();
			return;
		}

		ee = new ExpressionEvaluator();

		if(ee != null)
		{
			// The evaluator works on a clone, so the cached PI in the loaded map is not changed;
			// the clone is emptied after use.
			Nug mypi = (Nug)nccPI.getColl().clone();
			ee.initialize(this, mypi, msg, security.getColl());
			out = ee.execute(msg);
			Nug nspdef = msg.getL(OutboundEvent.lNamespaceDefinition);

			boolean processed = false;
			// Output for a message that has a namespace definition goes to the outbox unless it is
			// already marked processed or empty-processed; the outbound result then takes the
			// place of the output.
			if (nspdef != null && (out.getL(ExpressionEvaluator.lLXAEmptyProcessed) == null) && (out.getL(ExpressionEvaluator.lLXAProcessed) == null) )
			{
				ee.senddMesToOutbox(out,msg);
				processed = true;
				out = ee.getOutbound();
			}

			// A map that rejects the message answers its MessageDetails alone: the reply stays an
			// envelope that holds them.
			if(out != null && out.eLabel() == lMessageDetails)
			{
				Nug env = new Nug("", MsgXCtrl.lEnvelope);
				env.insTail(out);
				out = env;
			}
			// Only output that has children replaces the return envelope, and a clone is stored so
			// that releasing the evaluator does not touch it.
			if(out != null && out.getHead() != null)
				msgX.setRetEnv((Nug)out.clone());

			ee.release();
			ee = null;
			out = null;
			mypi.delAll();
			mypi = null;
		}

		security.release();
	}

	public void setExpressionEvaluator(ExpressionEvaluator eval)
	{
		this.ee = eval;
	}

	public boolean messageFromSelf(Nug inst, Nug msg)
	{
		// Returns true only when the instruction asks to ignore its own messages and the message's
		// fromFortress matches the security LogicalId, ignoring case.
		if(inst.getIA(lignoreMessagesFromMe) != null)
		{
			Nug sec = msgX.getSecStuff();
			Nug logicalId = sec.getL(lLogicalId);
			if(msg.getIA(lfromFortress) != null && (logicalId.eS().equalsIgnoreCase(msg.getIA(lfromFortress).eS())))
				return true;
		}

		return false;
	}
	
	public ExpressionEvaluator getExpressionEvaluator()
	{
		return ee;
	}

	public void Navigation()
	{
		nccPI.clear();
		Nug c;

		while((c = nccPI.getNext()) != null)
		{
		}

	}

	public void SQL()
	{
		Nug c;
		Nug r = null;
		Nug rh, cc;
		Nug rest = null;
		Nug crest, cf;
		Nug first = null;
		// Elements is read before the cursor is reset; it maps each result row into the envelope.
		Nug elements = nccPI.getL(lElements);

		nccPI.clear();
		while((c = nccPI.getNext()) != null)
		{
			if(c.eLabel() == lStatement)
			{
				// The first Statement child is the driving query, and every later one runs once
				// per row it returns.
				if(first == null)
					first = c;
				else
				{
					if(rest == null)
						rest = new Nug();
					rest.insTail(c);
				}
			}
		}

		if(first != null)
		{
			// retEnv acts as the source for :db placeholders in the driving query.
			r = execSQLStatement(first, retEnv);

			if(r != null)
			{
				// For each row, the fields returned by each later statement are appended to that
				// row. A statement can therefore use, through :db, columns added by an earlier
				// one.
				for (rh = r.getHead(); rh != null; rh = r.getNext())
				{
					for (crest = rest != null ? rest.getHead() : null; crest != null; crest = rest.getNext())
					{
						c = execSQLStatement(crest, rh);
						for (cc = c.getHead(); cc != null; cc = c.getNext())
						{
							for (cf = cc.getHead(); cf != null; cf = cc.getNext())
								rh.insTail(cf);
						}
					}
					// Each enriched row is mapped through Elements into a fresh Nug, and its
					// children are moved into retEnv.
					c = new Nug();
					crtRetEnv(c, rh, elements);
					for (cc = c.getHead(); cc != null; cc = c.getNext())
						retEnv.insTail(cc);
				}
			}
		}

	}

	public Nug getFieldValues(Nug fldname, Nug resultSet)
	{
		Nug ne;
		NugCur nc;
		String col;
		Nug dbName;
		int i;

		if(resultSet == null)
			return null;


		ne = null;

		Nug value = new Nug("", lValue);

		// The name is split at the first dot, so "ORD.QTY" gives col "ORD" and field "QTY";
		// without a dot both hold the whole name.
		i = fldname.eS().indexOf('.');
		col = fldname.eS();
		dbName = Lug.Really(col);
		nc = resultSet.getNCColl();
		NugCur nnn = NugCur.getInst();
		if(i > -1)
		{
			col = col.substring(0, i);
			dbName = Lug.Really(fldname.eS().substring(i + 1));
		}

		Lug.Really(col);
		while((ne = nc.getNext()) != null)
		{
			// BpcsDoc entries are searched for the field directly and then one level down; any
			// other entry counts if its label equals the field name, ignoring case, or if it holds
			// the field.
			if(ne.eLabel() == lBpcsDoc)
			{
				if(ne.getL(dbName) != null)
				{
					Nug v = new Nug(ne.getL(dbName).eS(), dbName);
					value.insTail(v);
				} else
				{
					nnn.setColl(ne);
					Nug p;
					while((p = nnn.getNext()) != null)
					{
						if(p != null && p.eLabel().eS().equalsIgnoreCase(col) && p.getL(dbName) != null)
						{
							Nug v = new Nug(p.getL(dbName).eS(), dbName);
							value.insTail(v);
						} else if(p.getL(dbName) != null)
						{
							Nug v = new Nug(p.getL(dbName).eS(), dbName);
							value.insTail(v);
						}
					}
				}
			} else if(ne.eLabel().eS().equalsIgnoreCase(dbName.eS()))
			{
				Nug v = new Nug(ne.eS(), dbName);
				value.insTail(v);
			} else if(ne.getL(dbName) != null)
			{
				Nug v = new Nug(ne.getL(dbName).eS(), dbName);
				value.insTail(v);
			}

		}
		nnn.release();
		return value;
	}

	public String removeTrailingBlanks(String s)
	{
		int i, k = 0;
		// Only spaces are counted, so "AB  \t" is returned unchanged, "AB  " gives "AB", and a
		// string of only blanks gives "".
		for (i = s.length() - 1; i >= 0; i--)
		{
			if(s.charAt(i) == ' ')
				k++;
			else
				break;
		}

		return s.substring(0, s.length() - k);
	}

	public void crtRetEnv(Nug ret, Nug r, Nug elements)
	{
		Nug c, f;
		Nug l, value;
		int perIndex;
		NugCur nc = NugCur.getInst(elements);
		String sl;

		while((c = nc.getNext()) != null)
		{
			if((f = c.getIA(lfield)) != null)
			{
				// The prefix up to the first dot is dropped, so field "T.COL" gives perIndex 2 and
				// reads COL from the row; a row without that column skips the element.
				if((perIndex = f.eS().indexOf(".")) < 0)
					perIndex = 0;
				else
					perIndex++;
				sl = f.eS().substring(perIndex, f.eS().length());
				l = Lug.Really(sl);
				if(r.getL(l) != null)
				{
					value = new Nug(r.getL(l).eS(), l);
					setPathValue(ret, c, value, r);
				}
			} else if(c.getIA(lValue) != null)
			{
				value = c.getIA(lValue);
				setPathValue(ret, c, value, r);
			}
		}
		nc.release();
	}
	protected Nug setPathValue(Nug fullMsg, Nug cLabel, Nug value, Nug resSet)
	{

		Nug r = null;
		Nug c;
		Nug pathLabel;

		NugCur nc = NugCur.getInst();
		NugCur ncpd = NugCur.getInst();
		Nug path;
		Nug nextLevel;
		boolean done = false;

		// A null message or element returns null and inserts nothing.
		if(fullMsg == null || cLabel == null)
			return r;
		if((path = getPathDefinition(cLabel)) != null)
		{
			c = fullMsg;
			nc.setColl(path);
			// Each path level that has children is found or created under the current node. The
			// last level, or a level that bears the value's label, gives the value its label and
			// receives it: xpath "Order.Line.Qty" puts a Qty node under Order/Line.
			while(!done && (pathLabel = nc.getHead()) != null)
			{
				ncpd.setColl(pathLabel);
				if(pathLabel.eLabel() != value.eLabel() && (nextLevel = ncpd.getHead()) != null)
				{
					if((r = c.getL(pathLabel.eLabel())) == null)
					{
						r = new Nug("", pathLabel.eLabel());
						c.insTail(r);
					}
					c = r;
					nc.setColl(pathLabel);
				} else
				{
					if(pathLabel != null && pathLabel.eLabel() != value.eLabel())
						value.aLabel(pathLabel.eLabel());

					// check if this path has an attribute definition
					if(cLabel.getIA(lxpath) != null && cLabel.getIA(lxpath).eS().indexOf('@') > -1)
					{
						String v = value.eS();
						value = new Nug("", value.eLabel());

						if(cLabel.getIA(lValue) != null)
						{
							// This is a static value
							value.aS(v);
							String att = cLabel.getIA(lValue).eS();
							value.setIA(new Nug(att, Lug.Really(cLabel.getIA(lname).eS())));
						} else
							value.setIA(new Nug(v, Lug.Really(cLabel.getIA(lname).eS())));
					}

					c.insTail(value);
					// Values of elements marked srid="true" are collected, slash-separated, into
					// the sender reference data.
					if(cLabel.getIA(lsrid) != null && cLabel.getIA(lsrid).eS().equalsIgnoreCase("true"))
					{
						if(srid.length() > 0)
							srid.append("/");
						srid.append(value.eS());
					}
					done = true;
				}
			}
		} else
			fullMsg.insTail(value);
		nc.release();
		ncpd.release();
		return value;
	}

	public void PCML()
	{
		nccPI.clear();
		Nug c;

		while((c = nccPI.getNext()) != null)
		{
		}
	}

	public Nug SNAPI()
	{
		Nug c;
		Nug defProgram = null;
		Nug defPanel = null;
		Nug alias = null;
		Nug actions;

		// The codepage is fetched once per handler; a failed fetch is retried on the next call.
		if(codepage < 0)
			chkCodepage();

		alias = nccPI.getL(lAlias);
		// The BobXMe is attached to msgX only for this call and is detached at the end.
		BobXMe bobXMe = FactBob.getFactBobInst();
		msgX.setBobXMe(bobXMe);
		bobXMe.setOrgInstructionName(orgInstructionName);
		bobXMe.setCodepage(codepage);
		actions = nccPI.getL(lActions);
		bobXMe.clearBob(msg, msg, msg, msgX, nccPI.getColl(), nccPI.getColl(), retEnv);

		if(actions != null)
		{
			// The default program and panel come from the first Action under Actions.
			if((c = actions.getL(lAction)) != null)
			{
				defProgram = c.getL(lProgramName);
				defPanel = c.getL(lPanelName);
			}
		}

		// With a socket, a positive ZPA is applied and the BobXMe runs on it; without a socket the
		// BobXMe is released with false.
		if((msgX.bpcsRs = msgX.getBpcsRs(true, retEnv, msgX, defProgram, defPanel, alias)) != null)
		{
			if (msgX.zpa > 0)
				msgX.bpcsRs.setZPA(msgX.zpa);
			bobXMe.setBpcsSock(msgX.bpcsRs);
			bobXMe.jumpStart();
		}
		else
			bobXMe.release(false);

		// A socket that reports an error is left on msgX; otherwise it is released and cleared.
		if(msgX.bpcsRs != null && !msgX.bpcsRs.getError())
		{
			msgX.bpcsRs.release();
			msgX.bpcsRs = null;
		}
		msgX.setBobXMe(null);
		return retEnv;
	}

	private void makeANewMsgX()
	{
		Nug c = null;
		MsgXCtrl cMsgXCtrl = FactMsgX.getFactMsgXInst();

		cMsgXCtrl.setSecStuff(msgX.getSecStuff());
		SOAPIHandler soapi = new SOAPIHandler();
		soapi.setMsgXCtrl(cMsgXCtrl);
		soapi.routeMsg(msg, c.getIA(lname), retEnv);

		cMsgXCtrl.release();
	}

	public Nug execSQLStatement(String statement)
	{
		Nug r = null;
		// The statement is wrapped as a BpcsDoc "Execute" request and routed through a fresh
		// controller that shares this handler's security data.
		Nug bpcsDoc = new Nug("Execute", lBpcsDoc);
		bpcsDoc.insTail(new Nug(statement, lStatement));
		MsgXCtrl cMsgXCtrl;

		Lug.buzz("SOAPIHandler execSqlStatement " + statement);
		cMsgXCtrl = FactMsgX.getFactMsgXInst();

		cMsgXCtrl.setSecStuff(msgX.getSecStuff());
		r = cMsgXCtrl.routeMsg(bpcsDoc);
		cMsgXCtrl.release();
		return r;
	}

	public Nug execSQLStatement(Nug statement, Nug referenceDB)
	{
		StringBuffer sb;
		int len;
		String s;
		int i, ie;
		char c, c2, c3, ce = ' ';

		Lug.buzz("SOAPIHandler execSQLStatment " + statement.eS());
		sb = new StringBuffer();
		s = statement.eS();
		len = s.length();
		for (i = 0; i < len; i++)
		{
			c = s.charAt(i);
			if(c != ':')
				sb.append(c);
			else
			{
				// A statement that ends right after ':' or after a placeholder prefix gives null,
				// and no SQL is run.
				if(++i >= len)
					return null;
				c2 = s.charAt(i);
				// Other sequences are copied as they are, so ":x" and ":dx" stay in the text.
				if(c2 != 'd' && c2 != 'v')
				{
					sb.append(c);
					sb.append(c2);
				} else
				{
					if(++i >= len)
						return null;

					c3 = s.charAt(i);

					if(c2 == 'd')
					{
						if(c3 != 'b')
						{
							sb.append(c);
							sb.append(c2);
							sb.append(c3);
							continue;
						}
						// After ":db" one more character is skipped and after ":va" two more, so
						// ":db.ORDNO" has the name ORDNO.
						i += 2;
					} else if(c2 == 'v')
					{
						if(c3 != 'a')
						{
							sb.append(c);
							sb.append(c2);
							sb.append(c3);
							continue;
						}
						i += 3;
					}

					if(i >= len)
						return null;

					// The name runs up to the next space, '=', '<', quote or '/'. That delimiter
					// is copied back after the value.
					for (ie = i; ie < len; ie++)
					{
						ce = s.charAt(ie);
						if(ce == ' ' || ce == '=' || ce == '<' || ce == '\'' || ce == '/')
							break;
					}

					String vars = s.substring(i, ie);
					i = ie;
					Nug var;
					Nug varl = Lug.Really(vars);
					// :va names are looked up in msg and :db names in referenceDB. A name that is
					// not found adds nothing to the text.
					if(c2 == 'v')
					{
						if((var = msg.getLR(varl)) != null)
							sb.append(escapeSQLLiteral(var.eS()));
					} else if(c2 == 'd')
					{
						if((var = referenceDB.getLR(varl)) != null)
							sb.append(escapeSQLLiteral(var.eS()));
					} else
						Lug.buzz("Could not find " + vars, retEnv, null);

					if(ie < len)
						sb.append(ce);
				}
			}

		}
		return execSQLStatement(sb.toString());
	}
	private static String escapeSQLLiteral(String value)
	{
		if(value == null)
			return null;
		// Single quotes are doubled for use inside a quoted SQL literal, so O'Neil becomes
		// O''Neil.
		return value.replace("'", "''");
	}

	public void attemptToUseNewSOAPIHandler(Nug instruction)
	{
		// A new handler shares this controller and routes the current message under the
		// instruction's name into retEnv.
		SOAPIHandler soapi = new SOAPIHandler();
		soapi.setMsgXCtrl(getMsgXCtrl());
		soapi.routeMsg(msg, instruction.getIA(lname), retEnv);
	}

	protected Nug getPathDefinition(Nug mapEle)
	{
		String s;
		Nug path = null, pathDef, cLevel, cPath;
		String cut;
		String subs;
		int i = 0, len;
		int ind, aind = -1, eind = -1;

		if(mapEle == null)
			return path;

		// A Path child built earlier is reused; otherwise it is built from the xpath attribute or
		// the PathDefinition child and attached to mapEle for later calls.
		if((path = mapEle.getL(lPath)) == null)
		{
			// check for xpath
			if((pathDef = mapEle.getIA(lxpath)) != null || (pathDef = mapEle.getL(lPathDefinition)) != null)
			{
				cPath = path = new Nug("", lPath);
				mapEle.insTail(path);
				s = pathDef.eS();
				if((aind = s.indexOf('@')) > -1)
					len = aind;
				else
					len = s.length();

				// "Order.Line@type=A" builds nested levels Order then Line, and stops at the '@'.
				for (i = 0; i < len; i = ind + 1)
				{

					if((ind = s.indexOf('.', i)) < 0)
						ind = len;

					cut = s.substring(i, ind);
					cLevel = new Nug("", Lug.Really(cut));
					cPath.insTail(cLevel);
					cPath = cLevel;
				}
				if(aind >= 0)
				{
					subs = s.substring(aind + 1, s.length());
					// The text after '@' sets Attribute, and an '=' splits off Equal: here type
					// and "A".
					if((eind = subs.indexOf("=")) > -1)
					{
						path.setIA(lAttribute, Lug.Really(subs.substring(0, eind)));
						path.setIA(lEqual, subs.substring(eind + 1, subs.length()));
					} else
						path.setIA(lAttribute, Lug.Really(subs));
				}
			}
		}
		return path;
	}
	
	private void chkCodepage()
	{
		FactPCML bpcsPc;

		Lug.buzz("SOAPIHandler chkCodpage");
		// If no PCML factory is returned, codepage stays -1.
		if((bpcsPc = FactPCML.getFactPCMLInst(secStuff, null)) != null)
		{

			codepage = bpcsPc.getCodepage();
			bpcsPc.setBusy(false);
		}
	}

	/**
	 * The code compares labels with ==, so it relies on Lug.Really returning the same Nug for the
	 * same name.
	 */
	public static final Nug lMethod = Lug.Really("Method");
	public static final Nug lInstruction = Lug.Really("Instruction");
	public static final Nug lname = Lug.Really("name");
	public static final Nug ltype = Lug.Really("type");
	public static final Nug lExecuteInstruction = Lug.Really("ExecuteInstruction");
	public static final Nug lProgramName = Lug.Really("ProgramName");
	public static final Nug lPanelName = Lug.Really("PanelName");
	public static final Nug lActions = Lug.Really("Actions");
	public static final Nug lCondition = Lug.Really("Condition");
	public static final Nug lElements = Lug.Really("Elements");
	public static final Nug lsrid = Lug.Really("srid");
	public static final Nug lsequence = Lug.Really("sequence");
	public static final Nug lwidget = Lug.Really("widget");
	public static final Nug lvariables = Lug.Really("Variables");
	public static final Nug lxpath = Lug.Really("xpath");
	public static final Nug lfield = Lug.Really("field");
	public static final Nug lFields = Lug.Really("Fields");
	public static final Nug lAttribute = Lug.Really("Attribute");
	public static final Nug lEqual = Lug.Really("Equal");
	public static final Nug lPath = Lug.Really("Path");
	public static final Nug lValue = Lug.Really("value");
	public static final Nug ltranslation = Lug.Really("translation");

	public static final Nug lPathDefinition = Lug.Really("PathDefinition");
	public static final Nug lLogicalId = Lug.Really("LogicalId");
	public static final Nug lfromFortress = Lug.Really("fromFortress");
	public static final Nug lignoreMessagesFromMe = Lug.Really("ignoreMessagesFromMe");
}
