/*
 * Builds an outbound message from an external instruction, on a background thread when needed.
 * execute clones the instruction's ExternalInstruction node and the result set, wraps the inbound
 * node in a cursor, then either handles an LxConnectorPI instruction inline through isSingle or
 * starts run on a new thread and pauses 200 ms. run gathers criteria from the instruction's
 * Mapping (setCriteria, which looks values up through getValueSomeHow) or from the inbound
 * Criteria/Equal node. It then loads the map named by pin, nests the criteria into a request
 * through makeMe, and passes the request to OutboundEvent.createExt or BodMaker. The extI, inbound
 * and results fields are shared by execute and run, and run empties and nulls inbound and results
 * at the end of its main branch.
 */
package com.branerix.xmg.perfruntime;

import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import com.branerix.xmg.runtime.FactMap;
import com.branerix.xmg.runtime.MsgXCtrl;
import com.branerix.xmg.runtime.OutboundEvent;

import java.util.StringTokenizer;

public class BuildOutboundBodThread implements Runnable {

	/**
	 * Labels shared by every method for reading the instruction, inbound, mapping and result trees
	 * and for building the request.
	 */
	static public final Nug lExternalInstruction = Lug	
			.really("ExternalInstruction");

	/**
	 * Value of the instruction's type attribute that makes isSingle handle the instruction inline
	 * instead of starting a thread.
	 */
	static public final String LXCONNECOTRPI = "LxConnectorPI";

	static public final Nug lpiName = Lug.really("piName");

	static public final Nug lpiname = Lug.really("piname");

	static public final Nug lInstruction = Lug.really("Instruction");

	static public final Nug lentryPoint = Lug.really("entryPoint");

	static public final Nug lprogramName = Lug.Really("programName");

	static public final Nug lCriteria = Lug.Really("Criteria");

	static public final Nug lEqual = Lug.Really("Equal");

	static public final Nug lVerb = Lug.Really("Verb");

	static public final Nug lMapping = Lug.Really("Mapping");

	static public final Nug lname = Lug.really("name");

	static public final Nug lxpath = Lug.really("xpath");

	static public final Nug lbodName = Lug.really("bodName");

	static public final Nug lBODNames = Lug.really("BODNames");

	static public final Nug lactionCode = Lug.really("actionCode");

	static public final Nug lExecuteInstruction = Lug
			.really("ExecuteInstruction");

	static public final Nug lfield = Lug.really("field");

	static public final Nug ltranslate = Lug.really("translate");

	static public final Nug lvalue = Lug.really("value");

	static public final Nug lEnumerations = Lug.really("Enumerations");

	static public final Nug leventField = Lug.really("eventField");

	static public final Nug lName = Lug.really("Name");

	static public final Nug lType = Lug.really("Type");

	static public final Nug lNoun = Lug.really("Noun");

	static public final Nug lmethod = Lug.really("method");

	static public final Nug lNamespaceDefinition = Lug
			.Really("NamespaceDefinition");

	static public final Nug lELEMENTS = Lug.really("Elements");

	static public final Nug lTYPE = Lug.really("type");

	static public final Nug lactionType = Lug.really("actionType");

	static public final Nug lEnvelope = Lug.really("Envelope");

	/**
	 * Clone of the ExternalInstruction node taken in execute; run reads it through extIC.
	 */
	public Nug extI = null;

	/**
	 * Cursor over the inbound node; its Criteria/Equal child supplies criteria values and may
	 * receive an overriding Noun.
	 */
	public NugCur inbound = null;

	public NugCur extIC = new NugCur();

	/**
	 * Clone of the result set; run skips all work when it has no head.
	 */
	public Nug results = null;

	/**
	 * Security node used to set up the connection and passed on to createExt or BodMaker.
	 */
	public Nug ss = null;

	/**
	 * Handed to BodMaker only on the noun override path; nothing in this class assigns it.
	 */
	public OutboundEvent parentE = null;

	public BuildOutboundBodThread(Nug security) {
		ss = security;
	}

	/**
	 * insN must have an ExternalInstruction child, since its clone is taken without a null check;
	 * run reads the clone, not insN.
	 */
	public void execute(Nug insN, Nug resultSet,
			Nug inb) {
		extI = (Nug) insN.getL(lExternalInstruction).clone();

		extIC.setColl(extI);

		inbound = new NugCur(inb);

		results = (Nug) resultSet.clone();

		// inbound and results are assigned first because isSingle reads and clears them.
		if (!isSingle(extI)) {
			Thread t = new Thread(this);
			t.start();
			try {
				// The caller is held for 200 ms after the thread starts; an interrupted sleep is
				// ignored.
				java.lang.Thread.sleep(200);

			} catch (Exception e1) {

			}

		}
	}

	/**
	 * Returns true only for an instruction with an Instruction child and type LxConnectorPI; it
	 * then processes it at once and drops inbound and results.
	 */
	public boolean isSingle(Nug extI) {
		
		Nug insN = extI.getL(lInstruction);
		
		Nug type = extI.getIA(lTYPE);
		
		if (insN != null && type != null
				&& type.eS().equals(BuildOutboundBodThread.LXCONNECOTRPI)) {
			
			this.processLxConnectorPi(insN, inbound.getColl(), results);
			
			// Emptying these here means no thread is started with data for an instruction that is
			// already handled.
			if (results != null)
				results.delAll();
			if (inbound != null)
				inbound.delAll();
			results = null;
			inbound = null;
			return true;

		} else {
			return false;
		}
	}

	/**
	 * Each run gets its own MsgXCtrl, initialised without arguments and then given the security
	 * node.
	 */
	public MsgXCtrl makeConnection(Nug security) {

		MsgXCtrl rsMsgx = new com.branerix.xmg.runtime.MsgXCtrl();

		rsMsgx.init(null, null, null, null, false, null);
		rsMsgx.setSecStuff(security);
		return rsMsgx;
	}

	@Override
	public void run() {
		boolean overridename = false;
		Nug overRideN = null;
		Nug criteria = null;

		MsgXCtrl msgx = this.makeConnection(ss);

		if (extI != null && results.getHead() != null) {

			String pin = null;

			String entry = null;

			Nug insN = extIC.getColl().getL(lInstruction);

			Nug type = extIC.getColl().getIA(lTYPE);

			String method = null;

			// An entryPoint attribute other than the literal string "null" selects the mapping
			// path; otherwise criteria come straight from the inbound Criteria/Equal node.
			if (insN != null && insN.getIA(lentryPoint) != null
					&& !insN.getIA(lentryPoint).eS().equals("null")) {

				Nug ep = insN.getIA(lentryPoint);

				Nug prog = insN.getIA(lprogramName);

				Nug verb = insN.getL(lVerb);

				Nug mapping = insN.getL(lMapping);

				Nug bodN = insN.getIA(lbodName);

				// Criteria gets the mapped values first, then ProgramName, Action, BODName and
				// EntryPointName appended in that order.
				criteria = new Nug("", lCriteria);

				if (ep != null)
					entry = ep.eS();

				Nug bodnames = new Nug("", lBODNames);

				Nug eins = new Nug("", lExecuteInstruction);

				Nug entryPt = new Nug(ep.eS(), lname);

				eins.setIA(entryPt);

				Nug bn = new Nug(bodN.eS(), BuildOutboundBodThread.lpiname);

				eins.setIA(bn);

				bodnames.insTail(eins);

				
				Nug ac = verb.getIA(BuildOutboundBodThread.lactionCode);

				this.setCriteria(criteria, mapping, results, inbound.getColl());

				criteria.insTail(new Nug(prog.eS(), Lug
						.Really("ProgramName")));

				criteria.insTail(new Nug(ac.eS(), Lug.Really("Action")));

				criteria.insTail(new Nug(bodN.eS(), Lug.Really("BODName")));

				criteria.insTail(new Nug(entry, Lug.Really("EntryPointName")));

				// The verb's actionCode is the default method, replaced by an enumeration name
				// when an eventField entry matches.
				method = this.getMethod(criteria, ac.eS());

				pin = bodN.eS().trim();

			} else {

				Nug exPi = extI.getIA(lpiName);

				Nug enPtN = extI.getIA(lname);

				// When the instruction's bodName differs from the trimmed piName, the bodName is
				// appended as a Noun to the inbound Equal node and marks an override.
				if (insN != null && insN.getIA(lbodName) != null) {

					Nug bn = insN.getIA(lbodName);

					if (exPi != null && !exPi.eS().trim().equals(bn.eS().trim())) {

						if (inbound.getL(lCriteria).getL(lEqual) != null) {

							inbound.getL(lCriteria).getL(lEqual)
									.insTail(new Nug(bn.eS(), lNoun));

							overRideN = new Nug(bn.eS(), lNoun);

							overridename = true;

						}

					}

				}

				if (exPi != null && enPtN != null) {
					pin = exPi.eS();
					entry = enPtN.eS();

					// On this path criteria is the inbound Equal node itself, and the method comes
					// from the inbound method attribute.
					criteria = inbound.getL(lCriteria).getL(lEqual);

					method = inbound.getColl().getIA(lmethod).eS();

				}

			}
			// The override noun sets pin: "OrderOutbound" gives k=5 and pin "Order"; a noun
			// starting with "Outbound" (k=0) or without it is used whole.
			if (overridename && overRideN != null) {

				String mynoun = overRideN.eS();

				int k = mynoun.indexOf("Outbound");

				if (k > 0)

					pin = mynoun.substring(0, k);
				else
					pin = mynoun;

			}

			FactMap fm = msgx.getFactMap();

			Nug piMap = fm.factLoadMap(Lug.really(pin));

			if (piMap != null)
				piMap = (Nug) piMap.clone();

			// A request is built only when a map exists for pin and an entry point is known;
			// otherwise the entry is printed.
			if (piMap != null && entry != null) {

				Nug nspdef = piMap
						.getL(BuildOutboundBodThread.lNamespaceDefinition);

				Nug rCriteria = new Nug("", lCriteria);

				Nug rEqual = new Nug("", lEqual);

				rCriteria.insTail(rEqual);

				NugCur nc = criteria.getNCColl();

				nc.clear();

				Nug piRequest = new Nug("", Lug.Really(pin));

				piRequest.setIA(new Nug(entry, lName));

				piRequest.setIA(new Nug("Outbound", lType));

				piRequest.setIA(new Nug(method, lmethod));

				Nug cc = null;

				// Each criterion's label is split on dots by makeMe, so "Order.Line.Qty" becomes
				// nested elements under rEqual.
				while ((cc = nc.getNext()) != null) {

					String el = cc.eLabel().eS();

					this.makeMe(rEqual, el, cc.eS());
				}

				// The request holds Criteria first and the namespace definition last, with Name,
				// Type "Outbound" and method as attributes.
				piRequest.insHead(rCriteria);

				piRequest.insTail(nspdef);

				Nug ret = null;

				// Without an override the request goes to OutboundEvent.createExt; with one it
				// goes to BodMaker with the entry point.
				if (!overridename) {

					OutboundEvent ev = new OutboundEvent();

					ret = ev.createExt(piRequest, ss, piMap);

				} else {

					BodMaker bodmaker = new BodMaker(parentE);

					ret = bodmaker.Execute(ss, piRequest, entry, piMap);

				}

				if (ret != null) {
					// Only a non-null result is logged, together with the request.
					com.branerix.xmg.nug.Log.addLog(0,
							piRequest, "BuildOutboundExtMessage", ret);

				}

				if (piRequest != null)
					piRequest.delAll();

				piRequest = null;

			} else {
				System.out.println("ETRY:" + entry);
			}

			if (results != null)
				results.delAll();
			if (inbound != null)
				inbound.delAll();
			results = null;
			inbound = null;

			if (overRideN != null)
				overRideN = null;

			fm = null;
		}

	}

	/**
	 * Called from isSingle for LxConnectorPI instructions; when the type is "inbound" (any case)
	 * it builds a node labelled with the bodName that carries the verb's actionCode as actionType.
	 */
	public void processLxConnectorPi(Nug ins, Nug inbound,
			Nug resultSets) {

		if (ins != null) {

			Nug type = ins.getIA(BuildOutboundBodThread.lTYPE);

			Nug bodN = ins.getIA(BuildOutboundBodThread.lbodName);

			Nug verb = ins.getL(BuildOutboundBodThread.lVerb);

			Nug elements = ins.getL(BuildOutboundBodThread.lELEMENTS);

			if (type.eS().equalsIgnoreCase("inbound")) {

				Nug out = new Nug("", Lug.Really(bodN.eS()));

				Nug action = verb
						.getIA(BuildOutboundBodThread.lactionCode);

				out.setIA(new Nug(action.eS(),
						BuildOutboundBodThread.lactionType));

				Nug env = new Nug("",
						BuildOutboundBodThread.lEnvelope);

				BodMaker bodmaker = new BodMaker();

			}

		}

	}

	/**
	 * Recursively turns a dotted label into nested nodes, reusing an existing child at each level;
	 * for "a.b" with value 7 it finds or adds "a" under eqN, then adds "b" = 7 under it.
	 */
	public void makeMe(Nug eqN, String label, String value) {
		java.util.StringTokenizer st = new java.util.StringTokenizer(label, ".");
		Nug y = null;

		int k = st.countTokens();

		if (k == 1) {

			Nug x = new Nug(value, Lug.Really(label));

			if (eqN.getL(x) == null)
				eqN.insTail(x);

		} else {
			String s = st.nextToken();
			Nug x = Lug.Really(s);
			if (eqN.getL(x) == null) {
				y = eqN.insTail(new Nug("", x));

				this.makeMe(y, label.substring(label.indexOf(".") + 1), value);
			} else {
				y = eqN.getL(x);

				this.makeMe(y, label.substring(label.indexOf(".") + 1), value);

			}

		}

	}

	/**
	 * For each Mapping entry the field is split into table and field: "ORD_HDR.ORDNO" gives table
	 * "HDR" and field "ORDNO", "HDR.ORDNO" gives table "HDR", and "X_QTY" gives field "QTY" with
	 * no table.
	 */
	protected synchronized void setCriteria(Nug criteria,
			Nug mapping, Nug results, Nug inbound) {

		NugCur nc = NugCur.getInst(mapping);

		Nug nxt = null;

		while ((nxt = nc.getNext()) != null) {

			Nug xp = nxt.getIA(BuildOutboundBodThread.lxpath);

			Nug fld = nxt.getIA(BuildOutboundBodThread.lfield);

			Nug translate = nxt.getIA(BuildOutboundBodThread.ltranslate);

			Nug val = null;
			String fldS = fld != null ? fld.eS() : null;
			if (val == null && fld != null) {
				int k = fld.eS().indexOf(".");
				int i = fld.eS().indexOf("_");

				String table = null;

				if (k != -1) {
					if (i == -1 || i > k)
						table = fld.eS().substring(0, k);
					else
						table = fld.eS().substring(i + 1, k);
					fldS = fld.eS().substring(k + 1);
				} else {
					if (i != -1)
						fldS = fld.eS().substring(i + 1);
				}

				val = this.getValueSomeHow(results, inbound, fldS, table);
			}

			// A found value is stored under the xpath label if present, else under the full field
			// label; a "dataelement" translation stores an empty value.
			if (val != null) {

				if (translate != null
						&& translate.eS().equalsIgnoreCase("dataelement")) {

					// dataelement translations get an empty value

					String s = null;

					criteria.insTail(new Nug(s, Lug.Really(fld.eS())));
				} else if (xp != null) {

					criteria.insTail(new Nug(val.eS(), Lug.Really(xp
							.eS())));
				} else
					criteria.insTail(new Nug(val.eS(), Lug.Really(fld
							.eS())));

			} else {

				// When nothing is found, an earlier criterion named by the part after the dot is
				// copied under the xpath label.
				if (fld != null && criteria != null) {

					String fs = fld.eS();

					int k = fs.indexOf('.');

					if (k != -1)
						fs = fs.substring(k + 1);

					Nug n = criteria.getL(Lug.Really(fs));

					if (n != null && xp != null) {
						criteria.insTail(new Nug(n.eS(), Lug
								.Really(xp.eS())));
					}

				}

			}

		}

		nc.release();

	}

	/**
	 * Walks every criterion; for each one with eventField "true" and an Enumerations child, a
	 * matching enumeration name replaces the method, so the last match wins.
	 */
	public String getMethod(Nug criteria, String m) {
		NugCur nc = NugCur.getInst(criteria);
		nc.clear();
		Nug nxt = null;
		String method = m;

		while ((nxt = nc.getNext()) != null) {

			Nug evF = nxt.getIA(BuildOutboundBodThread.leventField);

			if (evF != null && evF.eS().equalsIgnoreCase("true")) {

				String value = nxt.eS();

				if (nxt.getL(BuildOutboundBodThread.lEnumerations) != null) {
					String s = this.getValueFromEnum(nxt, value);

					if (s != null)
						method = s;

				}

			}

		}
		nc.release();
		return method;
	}

	/**
	 * Compares each enumeration's trimmed value attribute to value ignoring case and returns the
	 * Name of the first match, or null.
	 */
	public String getValueFromEnum(Nug evtField, String value) {

		NugCur nc = new NugCur(evtField
				.getL(BuildOutboundBodThread.lEnumerations));

		Nug n = null;

		nc.clear();

		while ((n = nc.getNext()) != null) {

			if (n.getIA(BuildOutboundBodThread.lvalue).eS().trim()
					.equalsIgnoreCase(value)) {

				return n.getIA(BuildOutboundBodThread.lName).eS();

			}

		}
		nc.release();
		return null;

	}

	public Nug getValueSomeHow(Nug resultSets,
			Nug inbound, String s, String table) {

		// The inbound node must have a Criteria/Equal child, as fetchFromInbound reads it without
		// a check.
		Nug VAL = this.fetchFromInbound(inbound, s);

		if (VAL == null) {

			VAL = this.getValueFromResults(resultSets, table, s);

		}

		/*
		 * Order of preference is:
		 * 
		 * First look in the inbound, then look in the resultSets with table and
		 * field, then (when no table is given) search for the field in any
		 * table within the resultSet and return whatever is found at this
		 * point, regardless of whether there is a value in it or not
		 * 
		 */

		
		
		if (VAL == null && table == null) {
			
			VAL = this.getValueFromResults(resultSets, null, s);

		}

		return VAL;

	}

	/**
	 * A node with no children is returned only if its label equals field ignoring case; a first
	 * child labelled BpcsDoc makes the search walk that child's children instead.
	 */
	public Nug getValueFromResults(Nug result, String table,
			String field) {

		Nug val = null;

		Nug lBpcsDoc = Lug.really("BpcsDoc");

		boolean isAccountingEntity = false;

		if (field.equalsIgnoreCase("ACCOUNTINGENTITY"))
			isAccountingEntity = true;

		NugCur nc = null;

		if (result != null) {

			if (result.getHead() == null) {
				if (result.eSLabel().equalsIgnoreCase(field)) {
					return result;// this is what we want.
				}

				return null;

			}

			if (result.getHead().eLabel() != lBpcsDoc) {

				nc = NugCur.getInst(result);

			} else {

				nc = NugCur.getInst(result.getHead());

			}

			Nug n = Lug.Really(field);

			String upcField = field.toUpperCase();

			Nug nUC = Lug.Really(upcField);

			Nug nxt = null;

			boolean found = false;

			// With a table, the first child labelled with the table that holds field or its
			// upper-case form wins, or a child labelled with field itself.
			if (table != null) {
				while (!found && (nxt = nc.getNext()) != null) {

					if (nxt.eSLabel().equalsIgnoreCase(table) && nxt.getL(n) != null) {

						val = nxt.getL(n);

						found = true;

					} else if ((nxt.eSLabel().equals(table) && nxt.getL(nUC) != null)) {

						val = nxt.getL(nUC);

						found = true;

					} else if (nxt.eSLabel().equalsIgnoreCase(field)) {

						val = nxt;

						found = true;

					}

				}

			} else {

				// Without a table, the first child holding field or its upper-case form, or
				// labelled field, wins; for ACCOUNTINGENTITY blank values keep the search going,
				// but the last one seen is still returned if nothing better turns up.
				while (!found && (nxt = nc.getNext()) != null) {

					if (nxt.getL(n) != null) {
						val = nxt.getL(n);
						if (val.eS().trim().length() == 0
								&& isAccountingEntity)
							found = false;
						else
							found = true;

					} else if (nxt.getL(nUC) != null) {

						val = nxt.getL(nUC);

						if (val.eS().trim().length() == 0
								&& isAccountingEntity)
							found = false;
						else
							found = true;

					} else if (nxt.eLabel() == n) {
						val = nxt;
						if (val.eS().trim().length() == 0
								&& isAccountingEntity)
							found = false;
						else
							found = true;

					}

				}
			}
			nc.release();
		}

		return val;

	}

	/**
	 * Returns the first inbound Criteria/Equal entry whose label equals s ignoring case, or null.
	 */
	protected Nug fetchFromInbound(Nug inbound, String s) {

		NugCur nc = NugCur.getInst((inbound.getL(lCriteria)).getL(lEqual));

		Nug nxt = null;

		Nug value = null;

		while (value == null && (nxt = nc.getNext()) != null) {

			if (nxt.eSLabel().equalsIgnoreCase(s)) {

				value = nxt;

			}

		}
		nc.release();
		return value;
	}

}
