package com.branerix.xmg.runtime;
import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import java.util.StringTokenizer;

public class BobXMe implements RoutSockListener {

    protected FactSock bpcsFS;
    private Nug curMsgClass;
    protected MsgXCtrl msgXCtrl;

    private Nug lastBobsBack;
    private Nug retMsg;
    private String gateway;

    // Message context
    private Nug curMap;

    protected Nug pbob;
    private Nug pagent;

    private Nug pcurMth;
    private NugCur nccurMth;
    private NugCur nccurAct;

    private int lastCnt;
    private int actCnt;
    private Nug lastCurPro;
    private Nug lastCurPanNum;
    private Nug lastCurPanName;
    private Nug curMsg;

    private Nug fullMsg;
    private int F8Cnt;

    boolean privateMode;

    // Task specifics

    private Nug lastOccurrence;
    private Nug exceptionReturn;

    // Statics
    public final static Nug lReturn = Lug.really("Return");
    public final static Nug lMapping = Lug.really("Mapping");
    public final static Nug lReply = Lug.really("Reply");
    public final static Nug lLine = Lug.really("Line");
    public final static Nug lFunctionKey = Lug.really("FunctionKey");
    public final static Nug lKey = Lug.really("Key");
    public final static Nug lAlias = Lug.really("Alias");
    public final static Nug lActionInclude = Lug.really("ActionInclude");
    public final static Nug lActionType = Lug.really("ActionType");
    public final static Nug lOccurrenceIndex = Lug.really("OccurrenceIndex");
    public final static Nug lactionType = Lug.really("actionType");
    public final static Nug lxpath = Lug.really("xpath");
    public final static Nug lname = Lug.really("name");

    // Data
    private Nug lineAlias = lLine;
    protected Nug panelAlias = null;
    boolean webTop = false;
    private Nug defErrorAction = new Nug(0, BobXMe.lErrorAction);

    private boolean processInstComplete;

    private String lgpro;
    private String lgpan;

    private BobXMe inclBobXMe;
    private BobXMe parentBobXMe;
    private Nug keys;
    private Nug modifiedLineNumbers = new Nug();
    private int deathScreenTries;

    // Temporary ephemera
    private NugCur clancpa = new NugCur();
    private NugCur ncgfk = new NugCur();
    private NugCur functionKeyList = new NugCur();
    private NugCur haincpi = new NugCur();
    private NugCur ncfullMsg = new NugCur();
    private NugCur ncMsgNick = new NugCur();
    private NugCur nckeys = new NugCur();


    /**
     * Builds "Program: <p> Panel: <q> Return: <r>", with each part present only when known. It is
     * prefixed by the socket's host, port and instance, or by a fixed reference when there is no
     * socket.
     */
    protected void logBobsBack(Nug bobsBack) {
        String reference;
        Nug ret;

        String detail = "Program: ";

        if (lgpro != null)
            detail = detail + lgpro;
        if (lgpan != null)
            detail = detail + " Panel: " + lgpan;

        if ((ret = bobsBack.getL(lReturn)) != null)
            detail = detail + " Return: " + ret.eS();

        if (bpcsFS != null)
            reference =
                bpcsFS.getHost() + " " + bpcsFS.getPort() + " " + bpcsFS.getInstance();
        else
            reference = "SSAERP LX ";

        // Logged twice: first without the message, then with the returned message attached.
        Log.addLog(336, reference + detail, msgXCtrl.getReference(), null,
                   "BobXMe");

        Log.addLog(402, reference + detail, msgXCtrl.getReference(), bobsBack,
                   "BobXMe");
    }

    void BORG(Nug cBobField, Nug label) {
        System.out.println("BORG");
        if (cBobField != null)
            System.out.println(cBobField.eLabel() + " cBobField");
        Nug nnn;
        NugCur ncMom = Lug.getMom().getNCColl();
        while ((nnn = ncMom.getNext()) != null) {
            if (nnn.eLabel() == null) {
                System.out.println("Borg NNN error");
                continue;
            }
            if (!nnn.eLabel().eS().equalsIgnoreCase(label.eS()))
                continue;
        }

        Nug xxx;
        NugCur nic = cBobField.getInstaTellMe().getNCColl();
        while ((xxx = nic.getNext()) != null) {
            if (xxx.eLabel() == label)
                System.out.println("Gotcha");
        }
        nic.release();
        ncMom.release();
    }

    /**
     * Blocks until processInstComplete is set. The loop is needed because wait() can return before
     * the flag changes. An interrupt is only logged and the wait resumes, so interrupting the
     * thread does not end the wait.
     */
    public synchronized void waitMonitor() {
        long cnt = -1;
        while (!processInstComplete) {
            try {
                wait();
                if ((cnt = cnt + 1) >=
                    java.lang.Long.MAX_VALUE) { // max long value
                    cnt = 0;
                }
            } catch (InterruptedException e) {
                Lug.buzz("BobXMe waitMonitor", " Threadus interruptus");
            } catch (IllegalMonitorStateException e) {
                Lug.buzz("BobXMe waitMonitor",
                         "illegal monitorous interruptus");
            }
        }
    }

    /**
     * Wakes every thread in waitMonitor. Each one rechecks processInstComplete and keeps waiting
     * unless it has been set.
     */
    public synchronized void notifyMonitor() {

        try {
            notifyAll();
        } catch (IllegalMonitorStateException e) {
            Lug.buzz("BobXMe notifyMonitor",
                     "Illegal monitorous interruptus on notify");
        }
    }


    public void chkPanelAlias(Nug programName,
                              Nug panelName) {
        Lug.buzz("BobXMe CheckPanelAlias",
                 programName.eS() + ":" + panelName.eS());
    }

    /**
     * Returns the alias named by the Alias attribute of the panel alias's Line entry. A missing
     * entry or an empty attribute gives lLine. For example Line with Alias="Detail" yields the
     * label "Detail".
     */
    public Nug chkLineAlias() {
        Nug c;
        String s;
        Nug r = lLine;


        clancpa.setColl(this.panelAlias);
        if ((c = clancpa.getL(lLine)) != null &&
            !(s = c.getIA(lAlias, "")).equals(""))
            r = Lug.really(s);

        return r;
    }

    /**
     * Collects only direct children labelled FunctionKey. Labels are compared by reference, not by
     * text. The shared list is overwritten on every call.
     */
    private NugCur getFunctionKeys(Nug bob) {
        Nug x;

        ncgfk.setColl(bob);
        functionKeyList.delAll();

        while ((x = ncgfk.getNext()) != null) {
            if (x.eLabel() == lFunctionKey)
                functionKeyList.insTail(x);
        }
        return functionKeyList;
    }

    /**
     * Checks only keys that start with 'F', comparing case-insensitively. An entered key the panel
     * does not offer is rewritten in place: to F12 if the panel has F12, otherwise to F3,
     * otherwise left as is. For example F7 on a panel offering F3 and F12 becomes F12.
     */
    private Nug chkValidFunctionKey(Nug fk) {
        Nug x;
        boolean fk3 = false;
        boolean fk12 = false;
        boolean fki = false;
        getFunctionKeys(pbob);
        // Rewinds the list cursor so that the scan below starts at the first key.
        functionKeyList.clear();

        if (fk.eS().length() > 0 && fk.eS().charAt(0) == 'F') {

            while ((x = functionKeyList.getNext()) != null) {
                if (!fk3 && x.getIA(lKey, "").equalsIgnoreCase("F3"))
                    fk3 = true;
                if (!fk12 && x.getIA(lKey, "").equalsIgnoreCase("F12"))
                    fk12 = true;
                if (!fki &&
                    x.getIA(lKey, "").equalsIgnoreCase(fk.eS()))
                    fki = true;
            }

            if (!fki)
                Lug.buzz("BAD FUNCTION KEY ENTERED = " + fk.eS());
            if (!fki) {
                if (fk12)
                    fk.aS("F12");
                else if (fk3)
                    fk.aS("F3");
            }
        }
        return fk;
    }


    /**
     * Resets this object for reuse. retMsg is completed before it is nulled: when its name
     * attribute is "Modified", the modified line numbers are sorted and appended to it.
     */
    public void release(boolean sendMsgX) {

        Lug.buzz("BobXMe release");

        if (retMsg != null &&
            retMsg.getIA(lname, "").equals("Modified")) {
            Nug sortedList = new Nug();
            Nug x;

            for (x = modifiedLineNumbers.getHead(); x != null;
                 x = modifiedLineNumbers.getNext())

                sortLineNumbers(sortedList, x);

            for (x = sortedList.getHead(); x != null;
                 x = sortedList.getNext())

                retMsg.insTail(x);
        }

        // Detaches from the parent before releasing any include. The include is released with
        // false, so only this level sets processInstComplete and sends the reply.
        if (parentBobXMe != null)
            parentBobXMe.setInclBobXMe(null);
        if (inclBobXMe != null) {
            inclBobXMe.release(false);
            inclBobXMe = null;
        }

        webTop = false;
        privateMode = false;
        panelAlias = null;
        this.setPanelAlias(null);
        gateway = null;
        curMsg = null;
        fullMsg = null;

        boolean go = false;

        retMsg = null;
        lastBobsBack = null;
        actCnt = 0;
        lastCnt = 0;
        F8Cnt = 0;
        lastOccurrence = null;
        exceptionReturn = null;
        lastCurPro = null;
        lastCurPanNum = null;
        lastCurPanName = null;
        msgXCtrl = null;
        pagent = null;
        curMsgClass = null;
        pcurMth = null;
        nccurMth = null;
        go = false;
        curMap = null;
        // The default error action goes back to 0 so that a reused instance starts clean.
        defErrorAction.aI(0);
        // Recomputed only after the panel alias has been cleared, so the alias no longer reflects
        // the released panel.
        lineAlias = chkLineAlias();
        parentBobXMe = null;
        keys = null;
        this.deathScreenTries = 0;

        // The completion flag is set before the reply is passed back through retToMsgX.
        if (sendMsgX) {
            this.processInstComplete = true;
            this.retToMsgX(null);
        }

        setBusy(false);
    }


    public Nug hdlActionInclude(NugCur ncbob) { // build CompN
        // Use CompN
        // (0,CMessage
        // 'CMessage'=(0,Line
        // 'Line'=(0,Environment=("spacerX","spacerX","spacerX","spacerX"),Key=("F9","F9","F9","F9"),OccurrenceIndex=(1,OccurrenceIndex))))


        Nug rcode = null;
        Nug agr;
        Nug ai = nccurAct.getL(lActionInclude);
        Nug piLabel = Lug.really(ai.eS());
        Nug pi = msgXCtrl.getFactMap().factLoadMap(piLabel);
        Nug compList = null;
        Nug cco = null;
        Nug clineCode = null;
        Nug la = null;
        Nug key = null;
        Nug cc;
        Nug n = null;
        boolean exLines = true;
        Nug at;
        Nug agLineAlias = null;
        Nug mapping;
        Nug aliases;
        Nug lineEntry;
        Nug lineAliasAttr;

        // Line alias of the aggregate comes from the fact map if present
        if (pi != null && (mapping = pi.getL(lMapping)) != null
                && (aliases = mapping.getL(lAlias)) != null
                && (lineEntry = aliases.getL(lLine)) != null
                && (lineAliasAttr = lineEntry.getIA(lAlias)) != null)
            agLineAlias = Lug.really(lineAliasAttr.eS());

        if (pi != null) {
            // Grab aggregate to split on
            if ((agr = ai.getHead()) != null) {

                Lug.buzz("BobXMe hdlActinInclude Aggrate " +
                         agr.eLabel().eS());

                if (keys != null)
                    nckeys.setColl(keys);
                haincpi.setColl(pi);
                // Main loop
                // Attach keys

                compList = new Nug("");

                ncfullMsg.setColl(fullMsg);

                n = null;

                // Finds the first child of the full message that itself holds the aggregate, and
                // narrows the cursor to it. If no child matches, the cursor stays on the full
                // message.
                while ((n = fullMsg.getNext()) != null) {
                    if (n.getL(agr.eLabel()) != null) {
                        ncfullMsg.setColl(n);
                        break;
                    }
                }


                // Consumes matching aggregate elements one at a time. The loop runs past the first
                // element only when the aggregate label is the fact map's line alias; otherwise
                // exLines drops to false and a single element is handled.
                while (exLines && (cc = ncfullMsg.getL(agr.eLabel())) !=
                                  null) {

                    // Only an aggregate that is the line alias collects several lines
                    if (agLineAlias == null || agr.eLabel() != agLineAlias)
                        exLines = false;

                    // Code line number into line if ness
                    la = null;
                    clineCode = null;
                    // A line that lacks its line-alias element gets one built from its
                    // OccurrenceIndex, through getBobOccurrence. The new element is prepended to
                    // the line.
                    if (agLineAlias != null &&
                        (la = cc.getL(agLineAlias)) == null) {
                        // Looks like absolute code is buried in line itme
                        ncMsgNick.setColl(cc);
                        if ((clineCode =
                             ncMsgNick.getL(agLineAlias)) == null &&
                            (lastOccurrence =
                             ncMsgNick.getL(lOccurrenceIndex)) != null) {

                            Nug occVal =
                                getBobOccurrence(ncbob,
                                                 lastOccurrence.eI(),
                                                 lastOccurrence.getHead());
                            if (occVal != null)
                                clineCode =
                                        new Nug(occVal.eI(),
                                                        agLineAlias);
                        }
                    }

                    if (la == null && clineCode != null)
                        cc.insHead(clineCode);

                    if (keys != null) {
                        nckeys.clear();
                        while ((key = nckeys.getNext()) != null) {
                            if ((la = cc.getL(keys.eLabel())) == null)
                                cc.insHead(key);
                        }
                    }

                    // check action type
                    if ((at = cc.getIA(lactionType)) != null) {
                        cc.getInstaTellMe().delL(lactionType);
                        cc.getInstaTellMe().insHead(new Nug(at.eS(),
                                                                    lActionType));
                    }

                    // The action type falls back first to the full message's ActionType attribute,
                    // then to the full message's own string value.
                    if ((at = cc.getIA(lActionType)) == null) { // if not
                                                                // assure ASAP
                        // value in full message
                        if ((at = cc.setIA(fullMsg.getIA(lActionType))) ==
                            null)
                            at =
                                    cc.setIA(new Nug(fullMsg.eS(),
                                                             lActionType));
                    }

                    // In multi-line mode the lines are wrapped under one new node labelled with
                    // the include name. That node carries the first line's action type. In single
                    // mode the element is routed as it stands.
                    if (exLines) {
                        if (cco == null) {
                            cco = new Nug("", piLabel);
                            cco.setIA(at);
                        }
                        cco.insTail(cc);
                    } else
                        cco = cc;

                    // Deleting the consumed element is what moves the loop forward. clear()
                    // restarts the scan, so getL returns the next unconsumed element. Without del
                    // the same element would be found again.
                    ncfullMsg.del(); // drop line, not copy
                    ncfullMsg.clear();
                } // while (cc !=null)

                // end cycle loop

                String s;
                Nug cm;

                if (cco != null) {

                    // find interface mapped element (Bucket)
                    s = cco.getIA(lActionType, "");
                    // The mapped element is looked up by the exact action type first, then with
                    // its first letter upper-cased. For example "update" falls back to "Update".
                    if ((cm = haincpi.getL(Lug.really(s))) == null) {
                        s =
                                Character.toUpperCase(s.charAt(0)) + s.substring(1);
                        cm = haincpi.getL(Lug.really(s));
                    }
                    if (cm != null) {

                        // One include BobXMe is created lazily and reused for later includes. The
                        // parent link lets the include's release clear this object's reference to
                        // it.
                        if (inclBobXMe == null)
                            inclBobXMe = FactBob.getFactBobInst();
                        inclBobXMe.setParentBobXMe(this);

                        inclBobXMe.clearBob(cco, cco, cco, msgXCtrl,
                                            pi, cm, retMsg);
                        inclBobXMe.setBpcsSock(getBpcsSock());

                        Lug.buzz("BobXMe hdlActionInclude CMessage", cco, "");

                        // Route to the include BobXMe
                        inclBobXMe.routeBobMsg(ncbob.getColl());

                    } // if (cm != null)
                } // if (cco != null)

                // end main loop


            } // if (agr...

        } // if (pi != null

        return rcode;
    }

    public Nug hdlActionIncludeOrg(NugCur ncbob) { // build CompN
        // Use CompN
        // (0,CMessage
        // 'CMessage'=(0,Line
        // 'Line'=(0,Environment=("spacerX","spacerX","spacerX","spacerX"),Key=("F9","F9","F9","F9"),OccurrenceIndex=(1,OccurrenceIndex))))


        Nug rcode = null;
        Nug agr;
        Nug ai = nccurAct.getL(lActionInclude);
        Nug piLabel = Lug.really(ai.eS());
        Nug pi = msgXCtrl.getFactMap().factLoadMap(piLabel);
        Nug compList = null;
        Nug cco = null;
        Nug clineCode = null;
        Nug la = null;
        Nug key = null;
        Nug cc;

        if (pi != null) {
            // Grab aggregate to split on
            if ((agr = ai.getHead()) != null) {

                Lug.buzz("BobXMe hdlActinInclude Aggrate " +
                         agr.eLabel().eS());
                Nug cm;


                if (keys != null)
                    nckeys.setColl(keys);
                haincpi.setColl(pi);
                // Main loop - one element of comp list per iteration
                // Attach keys

                compList = new Nug("");

                ncfullMsg.setColl(fullMsg);

                while ((cc = ncfullMsg.getL(agr.eLabel())) != null) {

                    // lineAlias picks up first from panelAlias or from
                    // factMap if ness
                    // Code line number into line if ness
                    la = cc.getL(lineAlias);

                    if (la == null && lineAlias != null) {
                        // Looks like absolute code is buried in line itme
                        ncMsgNick.setColl(cc);
                        if ((clineCode =
                             ncMsgNick.getL(lineAlias.eLabel())) == null &&
                            (lastOccurrence =
                             ncMsgNick.getL(lOccurrenceIndex)) != null) {

                            Nug occVal =
                                getBobOccurrence(ncbob,
                                                 lastOccurrence.eI(),
                                                 lastOccurrence.getHead());
                            if (occVal != null)
                                clineCode =
                                        new Nug(occVal.eI(), lineAlias);
                        }
                    }

                    if (la == null && clineCode != null)
                        cc.insHead(clineCode);

                    if (keys != null) {
                        nckeys.clear();
                        while ((key = nckeys.getNext()) != null) {
                            if ((la = cc.getL(keys.eLabel())) == null)
                                cc.insHead(key);
                        }
                    }

                    // check action type
                    Nug at;
                    if ((at = cc.getIA(lActionType)) == null) { // if not
                                                                // assure ASAP
                        // value in full message
                        if ((at = cc.setIA(fullMsg.getIA(lActionType))) ==
                            null)
                            at =
                                    cc.setIA(new Nug(fullMsg.eS(),
                                                             lActionType));
                    }

                    // Lines are grouped by ActionType. Each new type opens a group node labelled
                    // with the include name, and later lines with the same type join that group.
                    cco = null;
                    cm = compList.getHead();
                    // group lines by action type
                    while (cco == null && cm != null) {
                        if (cm.getIA(lActionType,
                                     "").equals(cc.getIA(lActionType,
                                                         ""))) {
                            cco = cm;
                        } else
                            cm = compList.getNext();
                    }

                    if (cco == null) {
                        cco = new Nug("", piLabel);
                        cco.setIA(at);
                        compList.insTail(cco);
                    }
                    cco.insTail(cc);

                    ncfullMsg.del(); // drop line, not copy
                    ncfullMsg.clear();
                } // while (cc !=null)

                // end cycle loop

                for (cco =
                     compList == null ? null : compList.getHead(); cco !=
                                                                   null; cco = compList.getNext()) {

                    // A group whose label is the line alias is routed as one message. Any other
                    // group is routed line by line.
                    if (cco.eLabel() == lineAlias) {
                        if ((cm =
                             haincpi.getL(Lug.really(cco.getIA(lActionType,
                                                               "")))) !=
                            null) {

                            if (inclBobXMe == null)
                                inclBobXMe =
                                        FactBob.getFactBobInst();
                            inclBobXMe.setParentBobXMe(this);

                            inclBobXMe.clearBob(cco, cco, cco,
                                                msgXCtrl, pi, cm,
                                                retMsg);
                            inclBobXMe.setBpcsSock(getBpcsSock());

                            Lug.buzz("BobXMe hdlActionInclude CMessage", cco, "");

                            // Route to the include BobXMe
                            inclBobXMe.routeBobMsg(ncbob.getColl());

                        } // if (cm != null)

                    } else {
                        for (cc =
                             cco.getHead(); cc != null; cc =
                                     cco.getNext(), cc = null) {

                            if ((cm =
                                 haincpi.getL(Lug.really(cc.getIA(lActionType,
                                                                  "")))) !=
                                null) {
                                if (inclBobXMe == null)
                                    inclBobXMe =
                                            FactBob.getFactBobInst();
                                inclBobXMe.setParentBobXMe(this);
                                inclBobXMe.clearBob(cc, cc, cc, msgXCtrl,
                                                    pi, cm, retMsg);
                                inclBobXMe.setBpcsSock(getBpcsSock());

                                Lug.buzz("BobXMe hdlActionInclude CMessage", cc, "");

                                // Route to the include BobXMe
                                inclBobXMe.routeBobMsg(ncbob.getColl());

                            } // if (cm != null)
                        } // for cc = cco
                    }

                } // for cco=...
            } // if (agr...

        } // if (pi != null

        return rcode;
    }

    // True if the line holds nothing but its line alias and occurrence index

    private boolean lineEmpty(Nug line, Nug lineAlias) {
        boolean empty = true;
        Nug oi = line.getHead();

        while (empty && oi != null) {
            if (oi.eLabel() != lineAlias &&
                oi.eLabel() != lOccurrenceIndex)
                empty = false;
            else
                oi = line.getNext();
        }
        return empty;
    }

    private void chkLine(Nug oi, Nug nextLine,
                         NugCur ncbobSubFile) {

        nextLine.delThis(oi);
    }

    /**
     * The shorter overloads pass null for the value collection and the reference element.
     */
    protected Nug getPathValue(Nug fullMsg,
                                       Nug cLabel) {
        return getPathValue(fullMsg, cLabel, null);
    }

    protected Nug getPathValue(Nug fullMsg,
                                       Nug cLabel,
                                       Nug valueColl) {
        return getPathValue(fullMsg, cLabel, valueColl, null);
    }

    /**
     * Resolves a dot-separated path against the full message. The path is the xpath attribute of
     * cLabel, or cLabel's own label name when that attribute is absent, e.g. "Order.Line.Qty".
     * Returns the matched element, or null when the scan runs out.
     */
    protected Nug getPathValue(Nug fullMsg,
                                       Nug cLabel,
                                       Nug valueColl,
                                       Nug referenceElement) {
        Nug r = null;
        Nug x = null;
        Nug theNext = null;

        Nug returnN = new Nug("", lReply);

        boolean found = false;
        String parent;
        String child;

        if (fullMsg != null && cLabel != null) {

            // Fetch [x]path
            String s = cLabel.getIA(lxpath, cLabel.eLabel().eS());

            StringTokenizer tok = new StringTokenizer(s, ".");
            boolean isParent;
            String fmLabel;

            NugCur nc = NugCur.getInst(fullMsg);

            // check parent label:
            child = null;
            if (tok.hasMoreTokens()) {

                parent = tok.nextToken();
                fmLabel = fullMsg.eLabel().eS();

                // The first token is compared case-insensitively when deciding whether the path
                // starts at the message itself. It is skipped only when it matches the message
                // label exactly.
                isParent = parent.equalsIgnoreCase(fmLabel);

                if (parent.equals(fullMsg.eLabel().eS()))
                    parent = tok.nextToken();

                while (!found && (x = nc.getNext()) != null) {
                    // fetch sub element name
                    if (x.eSLabel().equals(parent) &&
                        tok.hasMoreTokens()) {

                        // check parent token for label first

                        if (isParent && tok.hasMoreTokens() &&
                            x.getHead() != null) {
                            child = parent;
                            // Matches found by checkChidlren are collected in returnN, and the
                            // first one becomes the result.
                            checkChidlren(x, child, s, cLabel, s,
                                          returnN);
                            if (returnN != null &&
                                returnN.getHead() != null) {
                                found = true;
                                x = returnN.getHead();
                                returnN.delHead();
                            }

                            continue; // can be found now
                        } else {

                            child = tok.nextToken();
                        }
                        theNext = x;
                        // Descends by narrowing the cursor to the matched element. The following
                        // tokens are then matched among that element's children.
                        nc.setColl(x);
                    } else if (x.eSLabel().equals(parent) ||
                               (parent.indexOf('@') > -1 &&
                                x.eSLabel().equals(parent.substring(0,
                                                                    parent.indexOf('@'))))) {
                        found = true;
                    } else if (child != null &&
                               child.indexOf('@') != -1 &&
                               x.eSLabel().equals(child.substring(0,
                                                                  child.indexOf('@')))) {
                        found = true;
                    } else if (child != null &&
                               x.eSLabel().equalsIgnoreCase(child)) {

                        if (x.getHead() != null && tok.hasMoreTokens()) {

                            // if (inner recursion finds it - return)
                            checkChidlren(x, child, s, cLabel, s,
                                          returnN);
                            if (returnN != null &&
                                returnN.getHead() != null) {
                                found = true;
                                x = returnN.getHead();
                                returnN.delHead();
                            } else
                                found = false;

                        } else if (!tok.hasMoreTokens())
                            found = true;
                        else
                            found = false;
                    } // x.eSLabel().equals(parent ||p:c)

                } // while ((x = nc.getNext()) != null)

            } // if (tok.hasMoreTokens()) {

            // The cursor comes from NugCur.getInst, so it is released here once the scan is done.
            nc.release();

        } // if (fullMsg != null..)
        return x;

    } // getPathValue(

} // BobXMe
