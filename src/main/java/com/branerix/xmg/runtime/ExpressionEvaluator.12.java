package com.branerix.xmg.runtime;
import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import java.util.StringTokenizer;

/**
 * Evaluates instruction and condition trees of Nug nodes against an inbound message. It calls
 * programs through the handler and writes the returned values back.
 */
public class ExpressionEvaluator {

    public static final Nug lCONDITION = Lug.Really("Condition");
    public static final Nug lEXPRESSION = Lug.Really("expression");
    public static final Nug lTYPE = Lug.Really("type");
    public static final Nug lEXECUTE_WORK_ELEMENT = Lug.Really("ExecuteWorkElement");
    public static final Nug lWORK_ELEMENT = Lug.Really("WorkElement");

    public static final Nug lADD_ELEMENT = Lug.Really("addElement");
    public static final Nug lXPATH = Lug.Really("xpath");
    public static final Nug lVALUE = Lug.Really("value");
    /**
     * ConditionalLoop
     */
    public static final Nug lCONDITIONAL_LOOP = Lug.Really("ConditionalLoop");
    public static final Nug lELEMENT = Lug.Really("element");
    public static final Nug lMETHOD = Lug.Really("method");
    public static final Nug lfield = Lug.Really("field");
    public static final Nug lvariableType = Lug.Really("variableType");
    public static final Nug lvalue = Lug.Really("value");
    public static final Nug ldefaultValue = Lug.Really("defaultValue");

    public static final Nug lEnvelope = Lug.Really("Envelope");
    public static final Nug lIsInboundLoop = Lug.Really("isInboundLoop");
    public static final Nug lLoopElement = Lug.Really("loopElement");
    public static final Nug lRemoveElement = Lug.Really("removeElement");
    public static final Nug lmakeSubfileElement = Lug.Really("makeSubfileElement");
    public static final Nug lSearchElement = Lug.Really("searchElement");
    public static final Nug lexitInstructionName = Lug.Really("exitInstructionName");
    public static final Nug lexecuteProgram = Lug.Really("executeProgram");
    public static final Nug lParameters = Lug.Really("Parameters");
    public static final Nug lapiField = Lug.Really("apiField");
    public static final Nug lWorkElements = Lug.Really("WorkElements");
    public static final Nug lsearchElement = Lug.Really("searchElement");
    public static final Nug lBODID = Lug.Really("BODID");
    public static final Nug lreturnPI = Lug.really("returnPI");
    public static final Nug lforEachElement = Lug.Really("forEachElement");
    public static final Nug lpass = Lug.Really("pass");
    private Nug bpcsdoc = null;
    private SOAPIHandler handler;
    private LXBODTranslation lxbodT = null;
    private BodBuilder bld = null;
    private Nug security = null;

    // for inbound messages
    public Nug findInInbound(Nug node, Nug att,
            Nug inb, boolean retVal) {
        NugCur nc = inb.getNCColl();
        Nug x = null;
        Nug ret = null;
        while ((x = nc.getNext()) != null) {
            // An element whose label text differs from node's is descended into instead of being
            // compared.
            if (!x.eLabel().eS().equals(node.eLabel().eS())) {
                inb = x.getHead();
                if (inb == null) {
                    continue;
                }
                findInInbound(node, att, inb, retVal);
                continue;
            }
            // With no attribute, the first element labelled like node is returned.
            if (att == null) {
                ret = x;
                break;
            }
            String lab = att.eSLabel();
            Nug natt = x.getIA(Lug.Really(lab));
            if (natt != null) {
                if (natt.eLabel().eS().equals(att.eLabel().eS())) {
                    // The attribute value is compared ignoring case. retVal picks whether the
                    // element or its matching attribute is returned.
                    if (att.eS().equalsIgnoreCase(natt.eS())) {
                        if (retVal) {
                            ret = x;
                        } else {
                            ret = natt;
                        }
                        break;
                    } else {
                        // A blank att value matches any element that has the attribute, returning
                        // att itself when retVal is false. A non-blank mismatch keeps searching.
                        if (att.eS().trim().length() != 0) {
                            continue;
                        }
                        if (retVal) {
                            ret = x;
                        } else {
                            ret = att;
                        }
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Runs the instruction's API program with the condition's parameters, then
     * applies the returned values according to the condition's work elements.
     */
    public void processPcmlCall(Nug nxtInstruction,
            Nug currentCondition, Nug result,
            Nug inbound) {
        NugCur nc = NugCur.getInst(currentCondition);
        Nug wrkElement = null;
        Nug parms = null;
        Nug mxt = null;
        Nug returnVal = null;

        // When several Parameters, WorkElement or WorkElements children exist, the last of each
        // kind wins.
        while ((mxt = nc.getNext()) != null) {
            if (mxt.eLabel() == lWORK_ELEMENT) {
                wrkElement = mxt;
                continue;
            }
            if (mxt.eLabel() == lWorkElements) {
                wrkElement = mxt;
                continue;
            }
            if (mxt.eLabel() == lParameters) {
                parms = mxt;
            }
        }
        nc.release();
        if (parms != null) {
            returnVal = runAPI(nxtInstruction, parms, result, inbound);
        } else {
            returnVal = runAPI(nxtInstruction, null, result, inbound);
        }
        if (wrkElement != null) {
            NugCur nc2 = null;
            if (wrkElement.eLabel() == lWorkElements) {
                // <WorkElements> contains <WorkElement
                nc2 = NugCur.getInst(wrkElement);
            } else {
                // a single <WorkElement>: walk the condition's children
                nc2 = NugCur.getInst(currentCondition);

            }

            while ((mxt = nc2.getNext()) != null) {
                if (mxt.eLabel() == lWORK_ELEMENT) {
                    Nug t = mxt.getIA(lTYPE);
                    // Database work elements are handed to the builder and are not written into
                    // inbound.
                    if (t != null && t.eS().equalsIgnoreCase("database")) {
                        bld.insertNonExistingElement(mxt, this,
                                returnVal, inbound);
                        Nug bb = bld.getNonExisting();
                        Log.addLog(302, bb, "ExpressionEvaluator:globalData");
                        continue;
                    }
                    t = mxt.getIA(lvariableType);
                    if (t != null && t.eS().equalsIgnoreCase("APIField")) {
                        setInbound(wrkElement, returnVal, inbound);
                        Log.addLog(302, returnVal,
                                "ExpressionEvaluator:returnVal");
                    }
                    continue;
                }
                if (mxt.eLabel() == lEXECUTE_WORK_ELEMENT) {
                    Nug t = mxt.getIA(lTYPE);
                    if (t != null && t.eS().equalsIgnoreCase("database")) {
                        bld.insertNonExistingElement(mxt, this,
                                returnVal, inbound);
                        Nug bb = bld.getNonExisting();
                        Log.addLog(302, bb, "ExpressionEvaluator:globalData");
                        continue;
                    }
                    setInbound(wrkElement, returnVal, inbound);
                } else {
                    setInbound(wrkElement, returnVal, inbound);
                }
            }
            nc2.release();
        }
    }

    /**
     * Adds the result values named by the work elements to the inbound message
     * at their xpath.
     * 
     * @param wrkElements
     * @param results
     * @param inbound
     */
    public void setInbound(Nug wrkElements, Nug results,
            Nug inbound) {
        // A WorkElement with no children carries its own value and xpath attributes; otherwise
        // each child is one entry.
        if (wrkElements.getHead() == null) {
            Nug value = getValueFromResult(results, wrkElements
                    .getIA(lvalue));
            if (value != null) {
                addToInbound(wrkElements.getIA(lXPATH).eS(), inbound, value
                        .eS());
            }
            return;
        }
        NugCur nc = NugCur.getInst(wrkElements);
        Nug nxt = null;
        while ((nxt = nc.getNext()) != null) {
            // Every child must carry addElement. Only entries whose value is "true", in any case,
            // are written, and result fields that are absent are skipped.
            if (nxt.getIA(lADD_ELEMENT).eS().equalsIgnoreCase("true")) {
                Nug value = getValueFromResult(results, nxt
                        .getIA(lvalue));
                if (value != null) {
                    addToInbound(nxt.getIA(lXPATH).eS(), inbound, value.eS());

                }
            }
        }
        nc.release();
    }

    /**
     * Returns the element of the results labelled with the API field name.
     * 
     * @param results
     * @param apiFld
     * @return
     */
    public Nug getValueFromResult(Nug results, Nug apiFld) {
        // convert to Lug
        Nug n = Lug.Really(apiFld.eS());
        // find it!
        return results.getL(n);
    }

    /**
     * Builds the program call from the instruction's parameter children, sends
     * it and returns the call message.
     * 
     * @param nxtInstruction
     * @param parms
     * @param result
     * @param inbound
     */
    public Nug runAPI(Nug nxtInstruction, Nug parms,
            Nug result, Nug inbound) {
        Nug myinst = nxtInstruction;
        NugCur nc = NugCur.getInst(myinst);
        String pcmlCallProgram = nc.getColl().getIA(lexecuteProgram).eS();
        String method = nc.getColl().getIA(lMETHOD).eS();
        Nug buffy = new Nug(method, Lug.Really(pcmlCallProgram));
        Nug field = null;
        Nug val, n;
        Nug type = null;
        Nug xpath = null;
        nc.clear();
        boolean omit = false;
        while ((n = nc.getNext()) != null) {
            val = n.getIA(lvalue);
            field = n.getIA(lfield);
            xpath = n.getIA(lXPATH);
            type = n.getIA(lTYPE);
            omit = false;
            if (val == null) {
                val = n.getIA(ldefaultValue);
            }
            if (parms != null) {
                // With parms present, setParm alone decides the value, and the value and
                // defaultValue attributes read above are discarded.
                val = setParm(n, parms, result, inbound);
            } else {
                if (type != null && type.eS().equalsIgnoreCase("inbound")) {
                    String s = getValueFromMsg(xpath.eS(), result, inbound);
                    val = new Nug(s, lvalue);
                } else if (type != null
                        && type.eS().equalsIgnoreCase("database")) {
                    // Database values come from bpcsdoc. When the lookup has no child, the
                    // parameter is left out of the call rather than sent empty.
                    Nug v = getFieldValues(val, bpcsdoc);
                    if (v != null && v.getHead() != null) {
                        val = new Nug(v.getHead().eS(), lvalue);
                    } else {
                        omit = true;
                    }
                }
            }
            String fname = field.eS();
            // Only the text after the first dot is kept, e.g. "ORD.QTY" gives "QTY" and "A.B.C"
            // gives "B.C".
            if (fname.indexOf('.') != -1) {
                fname = fname.substring(fname.indexOf('.') + 1);
            }
            if (!omit)
                buffy.insTail(new Nug(val.eS(), Lug.Really(fname)));
        }
        // add LXUser
        Nug lLXUser = Lug.Really("LXUser");
        Log.addLog(318, buffy, "ExpressionEvaluator:runAPI");
        // LXUser is copied from the inbound message and always goes after the parameters.
        if (inbound.getL(lLXUser) != null) {
            buffy.insTail(inbound.getL(lLXUser));
        }
        // send it
        handler.sendBpcs(buffy);
        Log.addLog(319, buffy, "ExpressionEvaluator:runAPI");
        nc.release();

        // processPcmlCall looks the returned fields up by label in this same message, so sendBpcs
        // is relied on to fill buffy in place.
        return buffy;
    }

    /**
     * Resolves a parameter's value from the matching entry of parms: an inbound
     * xpath, a database field, a constant or a part of the BOD id.
     * 
     * @param n
     * @param parms
     * @param result
     * @param inbound
     * @return
     */
    public Nug setParm(Nug n, Nug parms,
            Nug result, Nug inbound) {
        Nug fld = n.getIA(lfield);
        Nug defaultValue = n.getIA(ldefaultValue);
        String type = n.getIA(lTYPE).eS();
        NugCur nc = parms.getNCColl();
        String fldn = fld.eS();
        String defval = "";
        // With no defaultValue the value is a single space. It stays so when no parms entry
        // matches or the matched type is not recognised.
        Nug value = new Nug(" ", lVALUE);
        if (defaultValue != null) {
            defval = defaultValue.eS();
            value.aS(defval);
        }
        if (fldn.indexOf('.') > -1) {
            fldn = fldn.substring(fldn.indexOf('.') + 1);
        }
        Nug nxt = null;
        boolean found = false;
        // Stops at the first entry whose apiField equals the field name after its first dot,
        // ignoring case. The entry's own type, not the parameter's, picks the source.
        while (!found && (nxt = nc.getNext()) != null) {
            Nug apin = nxt.getIA(lapiField);
            type = nxt.getIA(lTYPE).eS();
            if (nxt.getIA(lVALUE) != null) {
                defval = nxt.getIA(lVALUE).eS();
            }
            if (fldn.equalsIgnoreCase(apin.eS())) {
                found = true;
                if (type.equalsIgnoreCase("inbound")) {

                    // For an inbound entry, the entry's value attribute is an xpath into the
                    // inbound message.
                    defval = getValueFromMsg(defval, result, inbound);
                    value.aS(defval);

                } else if (type.equalsIgnoreCase("database")) {
                    // Database entries are looked up in result, whereas runAPI without parms reads
                    // bpcsdoc.
                    Nug x = getFieldValues(apin, result);
                    value.aS(x.eS());
                } else if (type.startsWith("constant")) {
                    value.aS(defval);
                } else if (type.equalsIgnoreCase("location")
                        || type.equalsIgnoreCase("accountingentity")
                        || type.equalsIgnoreCase("tenantid")) {
                    value.aS(getVerbId(type, inbound));
                }
            }
        }
        return value;
    }

    /**
     * Takes the tenant id, accounting entity or location out of the inbound
     * BODID and translates it.
     */
    public String getVerbId(String type, Nug inbound) {
        Nug n = inbound.getIA(lBODID);
        // The translator is built once, on first use, from the security node.
        if (lxbodT == null) {
            lxbodT = new LXBODTranslation(security);
        }
        if (type.equalsIgnoreCase("tenantid")) {
            String s = n.eS();
            int k = s.indexOf("infor-nid");
            if (k == -1) {
                // Without the marker, the tenant id is the text before the first colon, e.g.
                // "T1:AE:LOC" gives "T1". A BODID with no colon makes substring throw.
                k = s.indexOf(':');
                s = s.substring(0, k);
            } else {
                s = n.eS().substring(k + 1);
                k = s.indexOf(':');
                s = s.substring(0, k);
            }
            return lxbodT.getLXToBODTenantIdTranslation(s);
        } else if (type.equalsIgnoreCase("accountingentity")) {
            StringBuffer buf = new StringBuffer();
            int ti = n.eS().indexOf(':');
            if (ti != -1) {
                ti++; // move past colon
                // Copies the text between the first and second colon, e.g. "T1:AE:LOC" gives "AE".
                // A BODID with only one colon runs past the end and throws
                // StringIndexOutOfBoundsException.
                while (n.eS().charAt(ti) != ':') {
                    buf.append(n.eS().charAt(ti++));
                }
                return lxbodT.getBodToLxAccountingEntity(buf.toString());
            }
        } else if (type.equalsIgnoreCase("location")) {
            // The location is everything after the last colon, e.g. "T1:AE:LOC" gives "LOC". With
            // no colon an empty string is returned.
            int i = n.eS().lastIndexOf(':');
            if (i != -1 && i < n.eS().length()) {
                return lxbodT.getBodToLxLocation(n.eS().substring(i + 1));
            }
        }
        // Unknown types, and an accounting entity request on a BODID without a colon, give an
        // empty string.
        return "";
    }

    /**
     * Copies the children of inb into newinbound under parent, putting the
     * first searchNode under newp and following the dotted searchEl path.
     */
    public Nug addSearchEl(Nug parent, Nug searchNode,
            Nug inb, String searchEl, Nug newinbound,
            Nug newp, boolean first) {
        NugCur nc = NugCur.getInst(inb);
        Nug nxt = null;
        String s = searchEl;
        // Only the first dotted token is matched at this level.
        StringTokenizer st = new StringTokenizer(searchEl, ".");
        if (st.hasMoreTokens()) {
            s = st.nextToken();
        }
        while ((nxt = nc.getNext()) != null) {
            // Only the first child labelled like searchNode goes under newp. first is passed by
            // value, so a match inside a recursive call does not clear it here, and later matches
            // are dropped by the last check in the loop.
            if (nxt.eSLabel().equalsIgnoreCase(searchNode.eSLabel()) && first) {
                // items element we want to loop on
                newinbound.getL(parent).getL(newp).insTail(nxt);
                first = false;
                continue;
            }
            // Descends only while more path tokens remain, copying the node without its children
            // and recursing into its real children.
            if (nxt.eSLabel().equalsIgnoreCase(s) && st.hasMoreTokens()) {
                int i = searchEl.indexOf('.');
                // The leading dot is kept, e.g. "a.b.c" becomes ".b.c". StringTokenizer skips the
                // empty leading token, so the recursive call matches "b" next.
                searchEl = searchEl.substring(i);
                newinbound.getL(parent).insTail(nxt.cloneNoKids());
                addSearchEl(parent, searchNode, nxt, searchEl,
                        newinbound, nxt.eLabel(), first);
                continue;
            }
            if (!nxt.eSLabel().equalsIgnoreCase(searchNode.eSLabel())) {
                newinbound.getL(parent).insTail(nxt);
            }
        }
        nc.release();
        return newinbound;
    }

    /**
     * returns true if condition is of type "Condition"
     * 
     * @param type
     * @return
     */
    protected boolean isConditionType(Nug type) {
        if (type != null && type.eS().equalsIgnoreCase("Condition")) {
            return true;
        }
        return false;
    }

    /**
     * Runs the children of the condition against the inbound message, over and
     * over while the search element can still be found in it.
     */
    public void processLoopInstruction(Nug inbound,
            Nug currentCondition) {
        currentCondition.getIA(lexitInstructionName);
        NugCur nc = NugCur.getInst(currentCondition);
        String searchEl = "";
        Nug newInbound = null;
        Nug search = null;
        Nug next = null;
        boolean more = true;
        while (more) {
            while (more && ((next = nc.getNext()) != null)) {
                // A child with searchElement picks the loop element and builds the working
                // message. One with removeElement deletes from inbound, and any other child is run
                // against the working message.
                if (next.getIA(lSearchElement) != null) {
                    searchEl = next.getIA(lLoopElement).eS();
                    newInbound = setInbound(inbound, next
                            .getIA(lLoopElement));
                } else if (next.getIA(lRemoveElement) != null) {
                    resetInbound(inbound, next);
                } else {
                    // here is where we do our assignments etc.
                    processCondition(next, true, newInbound);
                }
            }
            // Rewinds the cursor so the next pass walks the condition's children from the start.
            nc.clear();
            // The outer pass repeats while searchEl can still be fetched from inbound. It only
            // ends once a removeElement child has deleted that element, so a pass that removes
            // nothing runs again without end.
            if (fetchElement(inbound, searchEl, null) == null) {
                more = false;
            }
        }
        nc.release();
    }

    /**
     * Removes the element named by the loopElement of removeMe from origMsg.
     * 
     * @param origMsg
     * @param removeMe
     */
    public void resetInbound(Nug origMsg, Nug removeMe) {
        String removeel = removeMe.getIA(lLoopElement).eS();
        origMsg.delThis(fetchElement(origMsg, removeel, null));
    }

    /**
     * Runs the condition's children over the items of its loop element, then
     * its exit instruction.
     */
    public void createLoopElement(Nug inbound,
            Nug currentCondition) {

        Nug exitInstruction = currentCondition
                .getIA(lexitInstructionName);
        LoopElement le = new LoopElement(inbound, exitInstruction);
        le.setCondition(currentCondition);
        Nug newInbound = null;
        Nug next = null;
        boolean pass = false;
        boolean isRemove = false;
        // Keeps going while root children remain, and also before the first item is built, since
        // newInbound is null then.
        while ((le.moreRootChildren() || newInbound == null)
                && (next = le.getNext()) != null) {
            Nug leS = Lug.Really(le.getSearchElement());
            // Set when the current search element under newInbound carries a removeElement marker.
            // It is recomputed after each condition runs.
            isRemove = (leS != null && newInbound != null
                    && newInbound.getL(leS) != null && newInbound.getL(leS)
                    .getL(lRemoveElement) != null);

            // An element that is both a make and a search element only records the search element.
            if (le.isMakeElement(next) && le.isSearchElement(next)) {
                le.setSearchElement(next);
                continue;
            }

            if (le.isSearchElement(next)) {
                // At each search element, returnstatus entries are cleared from bpcsdoc. The
                // previous item is then dropped or written back before the next one is taken.
                resetReturnStatus();
                if (newInbound != null) {
                    if (newInbound.getL(lRemoveElement) != null) {
                        // remove the entire loop element from the search element
                        le.removeRootChild();
                    } else {
                        le.resetRootChild(newInbound);
                    }

                }
                if (le.isRootChild()) {
                    newInbound = le.getInboundParentItem();
                }
                continue;
            }
            if (le.isMakeElement(next)) {
                newInbound = le.makeElement(next);
                continue;
            }
            if (newInbound != null) {
                // The child is wrapped in an Envelope so it is handed over as a child, as
                // processExitInstruction does for bare conditions.
                Nug n = new Nug("", lEnvelope);
                n.insTail(next);
                next = n;
                newInbound = processInboundCondition(next, pass, newInbound);
                isRemove = (leS != null && newInbound != null
                        && newInbound.getL(leS) != null && newInbound.getL(leS)
                        .getL(lRemoveElement) != null);
                if (newInbound.getL(lpass) != null) {
                    Nug ifc = next.getL(lCONDITION);
                    boolean isremovechild = false;
                    pass = newInbound.getL(lpass).eBoo();
                    // The pass marker is read once and deleted so it is not seen again by the next
                    // child.
                    newInbound.delL(lpass);
                    // A removeElement naming something other than the search element marks a child
                    // removal, which blocks the second run below.
                    if (newInbound.getL(lRemoveElement) != null
                            && newInbound.getL(lSearchElement) != null) {
                        if (!newInbound.getL(lRemoveElement).eS().equals(
                                newInbound.getL(lSearchElement).eS())) {
                            isremovechild = true;
                        }

                    }
                    if (pass && !isRemove && !isremovechild && ifc != null) {
                        if (newInbound.getL(lSearchElement) == null) {
                            newInbound = processInboundCondition(next, pass,
                                    newInbound);
                        }
                    }
                } else {
                    pass = false;
                }

                if (newInbound.getL(lSearchElement) != null
                        || newInbound.getL(lmakeSubfileElement) != null
                        || newInbound.getL(lRemoveElement) != null) {
                    Nug mks = newInbound.getL(lsearchElement);
                    Nug mkse = newInbound.getL(lmakeSubfileElement);
                    Nug mkrm = newInbound.getL(lRemoveElement);

                    if (mkrm != null) {
                        le.removeElement(mkrm, mks);
                    }
                    if (mks != null || mkse != null) {
                        le.insertIntoNextSubfile(mks);
                    }
                    // Markers are deleted in loops so that duplicates left by the condition are
                    // all gone before the next child.
                    while (newInbound.getL(lsearchElement) != null) {
                        newInbound.delL(lsearchElement);
                    }
                    while (newInbound.getL(lmakeSubfileElement) != null) {
                        newInbound.delL(lmakeSubfileElement);
                    }
                    while (newInbound.getL(lRemoveElement) != null) {
                        newInbound.delL(lRemoveElement);
                    }
                }

                // After a removal the loop state is reset and newInbound is set to null, which
                // lets the loop condition carry on with the next item.
                if (isRemove) {
                    le.removeRootChild();
                    le.reset();
                    newInbound.delAll();
                    newInbound = null;
                }
            } else {
                pass = processCondition(next, pass, inbound);
            }
        }
        if ((next = le.getExitInstruction()) != null) {
            // The text "null", in any case, means there is no exit instruction.
            if (next != null && !next.eS().equalsIgnoreCase("null")) {
                processExitInstruction(next, le);
            }
        }
    }

    /**
     * Runs the exit instruction of a loop, once for each loop item when the
     * instruction is an inbound loop.
     */
    protected void processExitInstruction(Nug nxtInst, LoopElement le) {
        boolean processLoop = false;
        Nug nextInst = fetchInstruction(nxtInst.eS(), 5);
        Nug isLoop = nextInst.getIA(lIsInboundLoop);
        nextInst.getHead();
        Nug n = null;
        int cnt = 1;
        // The mere presence of isInboundLoop makes the instruction run once per loop item;
        // otherwise it runs once against le's inbound.
        if (isLoop != null) {
            processLoop = true;
            if (nextInst.getHead() != null) {
                le.setIterator(nextInst.getHead());
            }
            cnt = le.getCount();
        }
        for (int i = 0; i < cnt; i++) {
            Nug inbound = le.getInbound();
            if (processLoop) {
                inbound = le.next(i);
            }
            Log.addLog(302, "EXITLOOPINGcnt " + cnt, inbound, null,
                    "ExpresssionEvaluator");
            NugCur nI = NugCur.getInst(nextInst);
            nI.clear();
            while ((n = nI.getNext()) != null) {
                Nug a = n.getIA(lforEachElement);
                // A bare condition with an expression is wrapped in an Envelope before processing.
                if (n.eSLabel().equalsIgnoreCase("condition")
                        && n.getIA(lEXPRESSION) != null) {
                    Nug nn = new Nug("", lEnvelope);
                    nn.insTail(n);
                    n = nn;
                }
                // Children carrying forEachElement are skipped here.
                if (a == null) {
                    processCondition(n, true, inbound);
                    if (n.getIA(lreturnPI) != null) {
                        getCachedPI(n, n.getIA(lreturnPI));
                    }
                }
            }
            nI.release();
        }
        le.clear();
        le = null;
    }

    /**
     * Removes every top-level child of bpcsdoc labelled returnstatus, in any case.
     */
    protected void resetReturnStatus() {
        NugCur nc = NugCur.getInst(bpcsdoc);
        Nug nxt = null;
        while ((nxt = nc.getNext()) != null) {
            if (nxt.eSLabel().equalsIgnoreCase("returnstatus")) {
                bpcsdoc.delThis(nxt);
            }
        }
        nc.release();
    }

    public Nug processAConditionalInboundLoop(
            Nug nxtInstruction, Nug inbound) {
        Nug conLoop = nxtInstruction.getL(lCONDITIONAL_LOOP);
        // The clone is the base of the result. Children of inbound are gathered into newInb in
        // order, and the condition is rerun each time a loop element is added.
        Nug savMe = (Nug) inbound.clone();
        Nug savName = null;
        if (conLoop != null) {
            Nug loopElement = conLoop.getIA(lELEMENT);

            if (loopElement != null) {
                NugCur inbC = NugCur.getInst(inbound);
                Nug c = null;
                Nug newN = Lug.really(savMe.eSLabel());
                Nug newInb = new Nug("", newN);
                Nug prev = null;
                boolean makeS = false;
                Nug x = null;
                int count = 0;
                Nug se = null;
                while ((c = inbC.getNext()) != null) {
                    if (c.eSLabel().equalsIgnoreCase(loopElement.eS())) {
                        newInb.insTail(c);
                        processCondition(conLoop, true, newInb);
                        se = newInb.getL(lSearchElement);
                        x = newInb.getL(lmakeSubfileElement);
                        if (x != null) {
                            savName = x;
                        }
                        if (se != null) {
                            // A search element without a dot takes the loop element back out of
                            // newInb after the condition has run.
                            if (se.eS().indexOf('.') == -1) {
                                newInb.delThis(c);
                            }
                        }
                        // With a makeSubfileElement marker, the snapshot of the previous item is
                        // inserted into savMe under the marker's name. Each item is thus written
                        // when the next marked one arrives, and the last one after the loop.
                        if (x != null) {
                            if (prev == null) {
                                prev = (Nug) newInb.clone();
                            } else {
                                savMe = insertChildElement(x.eS(), prev, savMe);
                            }
                            makeS = true;
                            newInb.delL(lmakeSubfileElement);
                            if (prev != null) {
                                prev.delAll();
                                prev = null;
                            }
                            prev = (Nug) newInb.clone();
                            count++;
                        } else {
                            if (prev == null) {
                                if (newInb.getL(lmakeSubfileElement) != null) {
                                    newInb.delL(lmakeSubfileElement);
                                }
                            }
                            if (prev != null) {
                                prev.delAll();
                                prev = null;
                            }
                            prev = (Nug) newInb.clone();
                        }
                    } else {
                        newInb.insTail(c);
                    }
                }
                inbC.release();
                // When no marker name was ever seen, savMe becomes the last snapshot. If that is
                // null, inbound is returned unchanged.
                if (prev != null && x != null && count >= 1) {
                    savMe = insertChildElement(x.eS(), prev, savMe);
                } else {
                    if (x == null) {
                        x = savName;
                    }
                    if (x != null) {
                        savMe = insertChildElement(x.eS(), prev, savMe);
                    } else {
                        savMe = prev;
                    }
                }
                prev = null;
                makeS = false;
                if (makeS) {
                    savMe.insTail(newInb.getHead());
                }
                if (savMe != null) {
                    inbound = savMe;
                }
                Log.addLog(312, "processAConditionalInboundLoop:leaving", null,
                        inbound, "ExpressionEvaluator:origMsg");
            }
        }
        // Without a ConditionalLoop child or its element attribute, inbound is returned unchanged.
        return inbound;
    }
}
