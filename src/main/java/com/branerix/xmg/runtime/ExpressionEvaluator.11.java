package com.branerix.xmg.runtime;

import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import java.util.StringTokenizer;

public class ExpressionEvaluator {

	public static final Nug EXECUTE_INSTRUCTION = Lug.Really("ExecuteInstruction");
	public static final Nug lINSTRUCTION = Lug.Really("Instruction");
	public static final Nug lNAME = Lug.Really("name");
	public static final Nug lXPATH = Lug.Really("xpath");
	public static final Nug lCRITERIA = Lug.Really("Criteria");
	public static final Nug lEQUAL = Lug.Really("Equal");
	public static final Nug lfield = Lug.Really("field");
	public static final Nug lactionCode = Lug.Really("actionCode");
	public static final Nug lNamespaceDefinition = Lug.Really("NamespaceDefinition");
	public static final Nug ltranslate = Lug.Really("translate");
	public static final Nug lverb = Lug.Really("verb");
	public static final Nug lVerb = Lug.Really("Verb");
	public static final Nug lEnvelope = Lug.Really("Envelope");
	public static final Nug lMapping = Lug.Really("Mapping");
	public static final Nug linboundPath = Lug.Really("inboundPath");
	public static final Nug lsearchElement = Lug.Really("searchElement");
	public static final Nug lversionid = Lug.Really("versionID");
	public static final Nug lreleaseID = Lug.Really("releaseID");
	public static final Nug lprefix = Lug.Really("prefix");
	public static final Nug ldefaultNamespace = Lug.Really("defaultNamespace");
	public static final Nug lurl = Lug.Really("url");
	public static final Nug lschemaLocation = Lug.Really("schemaLocation");
	public static final Nug lAcknowledge = Lug.Really("Acknowledge");
	public static final Nug lApplicationArea = Lug.Really("ApplicationArea");
	public static final Nug lschemeAgencyID = Lug.Really("schemeAgencyID");
	public static final Nug lBODID = Lug.Really("BODID");
	public static final Nug lBODNames = Lug.Really("BODNames");
	public static final Nug lvariationID = Lug.Really("variationID");
	public static final Nug llid = Lug.Really("lid");
	public static final Nug lentryPoint = Lug.Really("entryPoint");
	public static final Nug lbodName = Lug.Really("bodName");
	public static final Nug lprogramName = Lug.Really("programName");
	public static final Nug lDataArea = Lug.Really("DataArea");
	public static final Nug lxpath = Lug.really("xpath");
	public static final Nug lNormalAttribute = Lug.really("NormalAttribute");

	private Nug bpcsdoc = null;
	private Nug outbound = null;
	private String name;
	private SOAPIHandler handler;
	private LXBODTranslation lxbodT = null;
	private Nug security = null;

	public void processOutboundMessage(Nug oubIns, Nug inbound) {

		Nug inst = oubIns.getL(lINSTRUCTION);
		// An Instruction node with no nested Instruction is used as the instruction itself.
		if (oubIns.eLabel() == lINSTRUCTION && inst == null) {
			inst = oubIns;
		}
		Nug n = handler.getMsgXCtrl().getRetEnv();

		Nug mapping = oubIns.getL(lMapping);
		Nug nameSpace = oubIns.getL(lNamespaceDefinition);

		Nug progN = oubIns.getIA(lprogramName);
		Nug entryPtN = oubIns.getIA(lentryPoint);
		Nug bodN = oubIns.getIA(lbodName);
		Nug action = inbound.getIA(lNAME);
		Nug verbN = oubIns.getL(lVerb);

		Nug verb = getVerb(oubIns, action);

		Nug inBVerb = inbound.getIA(lverb);

		// Labels are compared by identity. This matches only when the verb label is the same Nug
		// that Lug.Really gives for "Acknowledge".
		boolean isAck = (verb.eLabel() == lAcknowledge);

		// This branch needs programName and the Verb's actionCode as well, since both are read
		// without null checks below.
		if (mapping != null && entryPtN != null && bodN != null && verbN != null && !isAck) {

			Nug bodnames = new Nug("", lBODNames);

			Nug eins = new Nug("", EXECUTE_INSTRUCTION);

			Nug entryPt = new Nug(entryPtN.eS(), lNAME);
			eins.setIA(entryPt);
			Nug bn = new Nug(bodN.eS(), Lug.really("piname"));
			eins.setIA(bn);
			bodnames.insTail(eins);
			Nug ac = verbN.getIA(lactionCode);

			// create criteria attribute
			Nug criteria = new Nug("", lCRITERIA);
			setCriteria(criteria, mapping, inbound);
			criteria.insTail(new Nug(progN.eS(), Lug.Really("ProgramName")));
			criteria.insTail(new Nug(ac.eS(), Lug.Really("Action")));
			criteria.insTail(new Nug(bodN.eS(), Lug.Really("BODName")));
			criteria.insTail(new Nug(entryPtN.eS(), Lug.Really("EntryPointName")));

			OutboundEvent bd = new OutboundEvent();
			MsgXCtrl mc = FactMsgX.getFactMsgXInst();

			mc.init(null, null, null, null, false, null);
			// Security from FactCrossReference takes precedence, and this object's own security is
			// used only when that returns null.
			Nug sec = FactCrossReference.getSecurity();

			if (sec != null) {
				mc.setSecStuff(sec);
			} else {
				mc.setSecStuff(security);
			}

			bd.setMsgXCtrl(mc);
			bd.doSoapi(bodnames, criteria, ac.eS());

			bd = null;
			// The return envelope is cleared before the controller is released.
			mc.setRetEnv(null);
			mc.release();
			bodnames = null;
			eins = null;
			entryPt = null;
			bn = null;

		} else if (isAck && inBVerb != null && inBVerb.eS().equalsIgnoreCase("process")) {

			NugCur nc = null;
			n = getOutbound();
			Nug md = null;
			if (n.getHead() != null) {
				nc = NugCur.getInst(n);
			}
			boolean done = false;
			Nug chidLst = new Nug("", lEnvelope);

			// Everything before the first messagedetails node goes into the envelope list. md ends
			// as that node, or null when there is none.
			while (nc != null && !done && (md = nc.getNext()) != null) {

				if (md.eSLabel().equalsIgnoreCase("messagedetails")) {
					done = true;
				} else {
					chidLst.insTail(md);
				}
			}
			if (nc != null) {
				nc.release();
			}

			if (inst != null) {
				mapping = inst.getL(lMapping);
			}
			Nug out = null;

			// The root name joins the verb and inbound labels. Verb "Acknowledge" with inbound
			// "SalesOrder" gives "AcknowledgeSalesOrder".
			out = new Nug("", Lug.Really(verb.eSLabel() + inbound.eSLabel()));

			Nug da = new Nug("", lDataArea);

			Nug cn = new Nug("", Lug.really(inbound.eSLabel()));
			da.insTail(cn);
			out.insTail(da);
			// now get chid list
			if (chidLst.getHead() != null) {
				setOutList(cn, inbound, mapping, action, chidLst);
			} else {
				setOutList(cn, inbound, mapping, action, null);
			}
			if (nameSpace != null) {
				out.insHead(nameSpace);
			}

			// Inserted last so that messagedetails precedes the namespace node.
			out.insHead(md);

			setOutbound(out);
			out = null;
		}

		else {
			Nug md = null;

			NugCur nc = NugCur.getInst(n);
			boolean done = false;

			while (!done && (md = nc.getNext()) != null) {

				if (md.eSLabel().equalsIgnoreCase("messagedetails")) {
					done = true;
				}
			}
			nc.release();

			if (inst != null) {
				mapping = inst.getL(lMapping);
			}
			Nug out = null;
			verb = getVerb(oubIns, action);
			isAck = (verb.eLabel() == lAcknowledge);
			Nug outx = Lug.Really(verb.eSLabel() + inbound.eSLabel());

			// setup default values
			if (out == null) {
				out = new Nug(" ", outx);
			}
			if (!isAck) {
				setOut(out, inbound, mapping, action);
			}
			// now add namespace
			addNamespace(out, oubIns);

			// insHead pushes to the front, so the finished order is messagedetails,
			// ApplicationArea, verb, then the mapped content. Namespaces are added as attributes,
			// not children.
			out.insHead(verb);
			out.insHead(new Nug("", lApplicationArea));

			out.insHead(md);
			if (isAck) {
				// For an acknowledge, the mapping is taken from the stored outbound message rather
				// than the inbound one, after the header nodes are in place.
				setOut(out, outbound, mapping, action);
			}

			out.delAll();

			out = null;

		}
	}// processOutboundMessage

	/**
	 * Entries with inboundPath and searchElement build a nested path. The others are looked up by
	 * findMe, then as a direct inbound child of the same label. With no value found, matching
	 * nodes are moved over from chldLst instead.
	 */
	protected void setOutList(Nug out, Nug inbound, Nug mapping, Nug actionN,
			Nug chldLst) {
		NugCur nc = NugCur.getInst(mapping);
		boolean addme = actionN.eS().equalsIgnoreCase("add");
		Nug n = null;
		String s = null;
		while ((n = nc.getNext()) != null) {
			// search in inbound message

			Nug att = n.getL(lNormalAttribute);

			if (n.getIA(linboundPath) != null) {
				if (n.getIA(lsearchElement) != null) {
					Nug val = findMe(n, inbound);
					if (val != null) {

						String xp = n.getIA(lXPATH).eS();

						StringTokenizer st = new StringTokenizer(xp, ".");
						while (st.hasMoreTokens()) {
							s = st.nextToken();
							if (st.hasMoreTokens()) {
								insertMeLast(s, out, " ");
							} else {
								insertMeLast(s, out, val.eS());
							}
						}
					}
				}
			} else {
				Nug val = findMe(n, inbound);
				if (val == null) {
					val = inbound.getL(n.eLabel());
				}

				if (val != null && att == null) {
					setListValue(out, val, n, addme, chldLst);
				} else if (att != null && val != null) {
					addAttToAck(out, n, val);
				} else {
					addOther(out, n, chldLst, att);
				}

			}

		}
		nc.release();

	}// setlist out

	/**
	 * Moves every child-list node whose label equals any dotted token of xpath into out. xpath
	 * "A.B" moves nodes labeled A or B.
	 */
	public void addOther(Nug out, Nug current, Nug chldlst, Nug att) {
		Nug xpath = current.getIA(lxpath);
		String xp = xpath.eS();
		NugCur nc = NugCur.getInst(chldlst);
		Nug nxt = null;
		boolean found = false;
		// look for field and move it here
		while ((nxt = nc.getNext()) != null) {
			found = false;
			StringTokenizer st = new StringTokenizer(xp, ".");
			while (!found && st.hasMoreTokens()) {
				String tok = st.nextToken();
				if (tok.equals(nxt.eSLabel())) {
					out.insTail(nxt);
					found = true;
				}
			}
		}
		nc.clear();
	}

	/**
	 * A single-segment xpath yields one element holding the value. A longer path is nested under
	 * its first segment by makeMe.
	 */
	protected void addAttToAck(Nug out, Nug el, Nug val) {
		Nug fld = el.getIA(lfield);
		Nug n = el.getIA(lNAME);
		Nug xpath = el.getIA(lxpath);

		Nug att = el.getL(lNormalAttribute);
		String path = xpath.eS();
		int k = path.indexOf('.');
		Nug parent = null;
		if (k != -1) {
			parent = new Nug("", Lug.really(path.substring(0, k)));
			parent = makeMe(parent, path.substring(k + 1), val, att);
		} else {
			parent = new Nug(val.eS(), Lug.really(path));
		}
		out.insTail(parent);

	}

	/**
	 * Creates one node for each segment but the last. The leaf is added only when NormalAttribute
	 * has a head, and it carries the value both as text and as an attribute named by that head's
	 * name.
	 */
	protected Nug makeMe(Nug parent, String xp, Nug val, Nug att) {
		String path = xp;
		int k = path.indexOf('.');
		Nug attrib = null;
		String name = "";
		Nug p = parent;
		Nug nn;
		if (att != null) {
			attrib = att.getHead();
		}
		while (k != -1) {
			nn = new Nug("", Lug.really(path.substring(0, k)));
			p = p.insTail(nn);
			path = path.substring(k + 1);
			k = path.indexOf('.');
		}
		if (k == -1) {
			if (attrib != null) {
				name = attrib.getIA(lNAME).eS();
				nn = new Nug(val.eS(), Lug.really(path));
				nn.setIA(new Nug(val.eS(), Lug.really(name)));
				p.insTail(nn);
			}
		}
		return parent;
	}

	/**
	 * For each mapping entry, the value comes from the message at its xpath, or else from the
	 * first field value in bpcsdoc. With translate "dataelement", the translated value is keyed by
	 * field, so such entries need a field. With a field, the value is added twice, keyed by field
	 * and by xpath. Otherwise it is keyed by xpath alone.
	 */
	protected void setCriteria(Nug criteria, Nug mapping, Nug inbound) {
		NugCur nc = NugCur.getInst(mapping);
		Nug nxt = null;
		Nug el = null;
		Nug crit = inbound.getL(lCRITERIA);
		while ((nxt = nc.getNext()) != null) {

			Nug xp = nxt.getIA(lXPATH);
			Nug fld = nxt.getIA(lfield);
			Nug translate = nxt.getIA(ltranslate);

			el = fetchFromMsg(xp.eS(), inbound);

			if (el == null && fld != null) {
				Nug elN = getFieldValues(fld, bpcsdoc);
				if (elN.getHead() != null) {
					el = elN.getHead();
				}
			}

			if (el != null) {
				if (translate != null && translate.eS().equalsIgnoreCase("dataelement")) {
					String s = getBodTranslation(el.eS(), lxbodT, nxt);
					criteria.insTail(new Nug(s, Lug.Really(fld.eS())));

				} else if (fld != null) {
					criteria.insTail(new Nug(el.eS(), Lug.Really(fld.eS())));

					if (xp != null) {
						criteria.insTail(new Nug(el.eS(), Lug.Really(xp.eS())));
					}

				} else {
					criteria.insTail(new Nug(el.eS(), Lug.Really(xp.eS())));

				}
			} else {
				if (fld != null && crit != null) {
					String fs = fld.eS();
					// The fallback looks up the part of field after the first dot in the inbound
					// Criteria/Equal. "Order.Number" looks up "Number".
					int k = fs.indexOf('.');
					if (k != -1) {
						fs = fs.substring(k + 1);
					}
					Nug n = crit.getL(lEQUAL).getL(Lug.Really(fs));
					if (n != null) {
						criteria.insTail(new Nug(n.eS(), Lug.Really(xp.eS())));
					}

				}

			}

		}// while we have elements
		nc.release();
	} // setCriteria

	/**
	 * The last Verb child wins. An actionCode of "none" is replaced by the inbound action name.
	 * The result is null when no Verb child exists, and callers read its label without a null
	 * check, so oubIns must hold a Verb.
	 */
	public Nug getVerb(Nug oubIns, Nug c) {

		NugCur nc = null;
		Nug inst = oubIns.getL(lINSTRUCTION);
		if (inst != null) {
			nc = NugCur.getInst(inst);
		} else {
			nc = NugCur.getInst(oubIns);
		}
		Nug n = null;
		String ac = "";
		Nug v = null;
		while ((n = nc.getNext()) != null) {
			if (n.eSLabel().equalsIgnoreCase("verb")) {
				Nug vv = Lug.Really(n.getIA(lNAME).eS());

				v = new Nug("", vv);
				ac = n.getIA(lactionCode).eS();
				if (c != null && ac.equalsIgnoreCase("none")) {
					ac = c.eS();
				}
				v.insTail(new Nug(ac, lactionCode));
			}
		}
		nc.release();
		return v;
	}

	public void addNamespace(Nug out, Nug oubIns) {

		NugCur nc = null;
		Nug inst = oubIns.getL(lINSTRUCTION);
		if (inst != null) {
			nc = NugCur.getInst(inst);
		} else {
			nc = NugCur.getInst(oubIns);
		}
		Nug n = null;
		while ((n = nc.getNext()) != null) {
			if (n.eSLabel().equalsIgnoreCase("NamespaceDefinition")) {
				setNamespace(n, out);
			}
		}

		nc.release();
	}

	/**
	 * The attribute name for each entry depends on its flags. defaultNamespace true gives "xmlns".
	 * Otherwise, schemaLocation true gives "p:schemaLocation" (or "schemaLocation" without a
	 * prefix). Otherwise the name is "xmlns:p" (or "xmlns:"). defaultNamespace wins over
	 * schemaLocation. Every entry must carry url.
	 */
	public void setNamespace(Nug nsd, Nug out) {

		Nug rel = out.getIA(lreleaseID);
		Nug ver = out.getIA(lversionid);
		out.setIA(rel);
		out.setIA(ver);

		NugCur nc = NugCur.getInst(nsd);
		Nug nxt = null;
		Nug pref = null;
		Nug defNs = null;
		Nug n = null;
		Nug sloc = null;
		String url = null;
		while ((nxt = nc.getNext()) != null) {
			pref = nxt.getIA(lprefix);
			defNs = nxt.getIA(ldefaultNamespace);
			sloc = nxt.getIA(lschemaLocation);
			url = nxt.getIA(lurl).eS();
			if (defNs != null && defNs.eS().equalsIgnoreCase("true")) {
				n = Lug.Really("xmlns");
			} else if (sloc != null && sloc.eS().equalsIgnoreCase("true")) {
				if (pref != null && pref.eS().trim().length() > 0) {
					n = Lug.Really(pref.eS() + ":schemaLocation");
				} else {
					n = Lug.Really("schemaLocation");
				}
			} else {

				if (pref != null && pref.eS().trim().length() > 0) {
					n = Lug.Really("xmlns:" + pref.eS());
				} else {
					n = Lug.Really("xmlns:");
				}
			}
			out.setIA(n, url);
		}
		nc.release();
	}

	public void setOut(Nug out, Nug inbound, Nug mapping, Nug actionN) {
		NugCur nc = NugCur.getInst(mapping);
		boolean addme = actionN.eS().equalsIgnoreCase("add");
		Nug n = null;
		String s = null;
		while ((n = nc.getNext()) != null) {
			if (n.getIA(linboundPath) != null) {
				if (n.getIA(lsearchElement) != null) {
					Nug val = findMe(n, inbound);
					if (val != null) {
						String xp = n.getIA(lXPATH).eS();
						StringTokenizer st = new StringTokenizer(xp, ".");
						while (st.hasMoreTokens()) {
							s = st.nextToken();
							if (st.hasMoreTokens()) {
								insertMeLast(s, out, " ");
							} else {
								insertMeLast(s, out, val.eS());
							}
						}
					}
				}
			} else {
				Nug val = findMe(n, inbound);
				if (val == null) {
					val = inbound.getL(n.eLabel());
				}

				if (val != null) {

					setValue(out, val, n, addme);
				}
			}

		}
		nc.release();
	}

	/**
	 * When out is still empty, or xpath has one segment, val is appended whole. Otherwise the walk
	 * follows the path and copies the text at the leaf.
	 */
	protected void setValue(Nug out, Nug val, Nug currentEl, boolean isAdd) {
		Nug xp = currentEl.getIA(lXPATH);
		Nug nounN = null;
		Nug prev = null;
		if (out.getHead() == null) {
			out = addChildren(out, val, currentEl);

		} else if (xp != null) {
			String s = xp.eS();
			int k = s.indexOf('.');
			if (k == -1) {
				out = addChildren(out, val, currentEl);
			} else {
				StringTokenizer st = new StringTokenizer(s, ".");
				String parent = null;

				if (st.hasMoreTokens()) {
					parent = st.nextToken();
				}

				NugCur nc = NugCur.getInst(out);
				NugCur nc2 = NugCur.getInst(val);

				Nug nxt = null;
				while (nc != null && (nxt = nc.getNext()) != null) {
					if (nxt.eSLabel().equals(parent)) {
						nc.setColl(nxt);
					} else if (nxt.eSLabel().equals(val.eSLabel()) && st.hasMoreTokens()) {
						parent = st.nextToken();
						if (st.hasMoreTokens()) {
							nc.setColl(nxt);
							val = nc2.getNext();
							prev = nxt;
							nc.clear();
						} else {
							nxt.aS(val.eS());

							// A leaf with schemeAgencyID also yields a copy with lid and
							// variationID "1" at the head of the previous level, and a BODID with
							// the value at the head of out.
							if (nxt.getIA(lschemeAgencyID) != null) {
								nounN = new Nug(val.eS(), nxt.eLabel());

								nounN.setIA(new Nug(nxt.getIA(lschemeAgencyID).eS(), llid));
								nounN.setIA(new Nug("1", lvariationID));
								if (prev != null) {
									prev.insHead(nounN);
								}
								out.insHead(new Nug(val.eS(), lBODID));
							}
						}

					}
				}
				nc.release();
				nc2.release();
			}
		}
	}

	/**
	 * With a single-segment xpath, a non-empty entry of the same label in myList overwrites val's
	 * text; otherwise val is appended unchanged. With a longer path, val keeps only children
	 * labeled like currentEl, and it is wrapped in the first segment when its own label differs
	 * from that segment.
	 */
	protected void setListValue(Nug out, Nug val, Nug currentEl, boolean isAdd,
			Nug myList) {

		Nug xp = currentEl.getIA(lXPATH);
		Nug nounN = null;
		Nug prev = null;
		Nug par = null;
		if (xp != null) {
			String s = xp.eS();
			int k = s.indexOf('.');
			if (k == -1) {
				if (myList == null || myList.getL(currentEl.eLabel()) == null
						|| myList.getL(currentEl.eLabel()).eS().length() == 0) {
					out = addChildren(out, val, currentEl);

					return;
				} else {
					val.aS(myList.getL(currentEl.eLabel()).eS());
				}

			} else {
				StringTokenizer st = new StringTokenizer(s, ".");
				String parent = null;

				if (st.hasMoreTokens()) {
					parent = st.nextToken();
				}
				if (parent != null && !parent.equals(val.eSLabel())) {
					// need to get the xpath parent added
					par = new Nug("", Lug.really(parent));
				}
				NugCur nc2 = NugCur.getInst(val);

				Nug nxt = null;
				while ((nxt = nc2.getNext()) != null) {
					if (nxt.eLabel() == currentEl.eLabel()) {
						if (myList != null && myList.getL(currentEl.eLabel()) != null
								&& myList.getL(currentEl.eLabel()).eS().length() != 0) {
							// only change if the list holds a value
							nxt.aS(myList.getL(currentEl.eLabel()).eS());
						}
					} else {
						// remove from value
						val.delL(nxt.eLabel());
					}

				}
				nc2.release();
			}
		}
		if (val != null) {
			if (par != null) {
				par.insTail(val);
				out.insTail(par);
				par = null;

			} else {
				out.insTail(val);
			}
		}
	}

	protected Nug addChildren(Nug out, Nug val, Nug currentEl) {

		out.insTail(val);
		return out;
	}

	/**
	 * Picks the second-to-last dotted token of searchElement, or of xpath when searchElement is
	 * absent. "A.B.C" searches for "B"; a single token "A" searches for "A". An empty path makes
	 * nextToken throw NoSuchElementException.
	 */
	public Nug findMe(Nug el, Nug inbound) {
		Nug searchme = el.getIA(lsearchElement);

		Nug inPath = el.getIA(linboundPath);

		Nug c = null;
		if (searchme == null) {
			searchme = el.getIA(lXPATH);
		}

		StringTokenizer st = new StringTokenizer(searchme.eS(), ".");
		String mytoke = st.nextToken();
		String parent = mytoke;
		while (st.hasMoreElements()) {

			mytoke = st.nextToken();

			if (st.hasMoreElements()) {
				parent = mytoke;
			}
		}

		c = getInbCursor(parent, inbound);

		return c;
	}// findMe

	/**
	 * Walks inbound depth first, stepping into every node that has children, and returns the first
	 * node whose label matches parent ignoring case. If nothing matches, the loop ends on a null
	 * node, so the result is null.
	 */
	public Nug getInbCursor(String parent, Nug inbound) {

		NugCur nc = NugCur.getInst(inbound);
		Nug nxt = null;
		boolean done = false;

		while (!done && (nxt = nc.getNext()) != null) {
			if (nxt.eSLabel().equalsIgnoreCase(parent)) {
				done = true;

			} else if (nxt.getHead() != null) {
				nc.setColl(nxt);

			}

		}
		nc.release();
		return nxt;
	}

	/**
	 * Nodes always go under the deepest first-child chain: while out has a head, recursion moves
	 * into that head. Called once per token of "A.B.C", it builds A (text " ") under out, then B
	 * under A, then C under B carrying the value.
	 */
	public void insertMeLast(String s, Nug out, String val) {
		if (out.getHead() == null) {
			out.insTail(new Nug(val, Lug.really(s)));
		} else {
			insertMeLast(s, out.getHead(), val);
		}
	}

	/**
	 * A token may be "name@attr=value" or "name@attr". "Item@type=x" looks for element Item with
	 * attribute type equal to x. Each match becomes the base for the next token. When a token
	 * finds nothing, the search stays at the previous level, and only the last token's result is
	 * returned.
	 */
	public Nug getInboundValue(String xpath, Nug inbound, boolean retVal) {
		Nug cur = inbound;
		String elName = "";
		Nug n = null;
		Nug att = null;
		Nug ret = null;
		int j = -1;
		StringTokenizer st = new StringTokenizer(xpath, ".");
		int cnt = st.countTokens();
		int k = 0;
		while (st.hasMoreElements()) {
			elName = st.nextToken();
			j = elName.indexOf('@');
			att = null;
			if (j != -1) {
				int t = elName.indexOf('=');

				n = new Nug("", Lug.Really(elName.substring(0, j)));

				if (t != -1) {
					att = new Nug(elName.substring(t + 1), Lug.Really(elName.substring(j + 1, t)));
				} else {
					att = new Nug("", Lug.Really(elName.substring(j + 1)));
				}

				elName = elName.substring(0, j);
			} else {
				n = new Nug(elName);
				n = new Nug("", n);
			}

			ret = findInInbound(n, att, cur, retVal);
			if (k < cnt && ret != null) {
				cur = ret;

			}
			k++;

		}

		return ret;
	}

}
