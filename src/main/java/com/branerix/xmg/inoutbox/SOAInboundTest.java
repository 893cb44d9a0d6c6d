package com.branerix.xmg.inoutbox;

import com.branerix.xmg.msghandler.FactMsgH;
import com.branerix.xmg.msghandler.MsgHandler;
import com.branerix.xmg.nug.FormatTranslator;
import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import com.branerix.xmg.runtime.BpcsDoc;
import com.branerix.xmg.runtime.FactBug;
import com.branerix.xmg.runtime.FactMsgX;
import com.branerix.xmg.runtime.MsgXCtrl;
import com.branerix.xmg.runtime.Squirrel;

/**
 * Transaction inbox handler object.
 */
public class SOAInboundTest extends BpcsDoc implements Runnable
{
    /**
     * Used only as the starting value of pollTime; qryLoop waits pollTime*20 between passes, so
     * with this default it passes 300000 to sleep.
     */
    static final int DEFPOLLTIME = 15000; // intended default 15 seconds
    static final int DEFTHREADS=1;

    /**
     * Picks inbox rows whose C_WAS_PROCESSED is 7. A row marked "3" by updInuse no longer matches
     * and is not picked up again.
     */
    protected String defSelect="SELECT * FROM COR_INBOX_ENTRY WHERE C_WAS_PROCESSED = 7";

    protected int pollTime=DEFPOLLTIME;//default is poll every 15 seconds

    /**
     * The global* fields carry one row's inputs from qryLoop to the thread it starts. run() copies
     * them into locals and then clears them.
     */
    protected Nug globalHeaders;  //global vars used when creating threads
    protected Nug globalRow;  // handed to the thread that processes the message
    protected Nug globalMsg, globalSngThrBusy;
    protected long collectSize=1, totalThreads=DEFTHREADS, curThreadCnt;
    protected long totGlobalThreadCnt;
    protected double avgGlobalThreadUsage;
    protected long memCnt;//keeps count of number of memory observations made

    /** Only one Inbound service process is allowed to start with High Priority */
    protected static boolean startHighPriority=true;//NOT THREAD SAFE!!!

    // <Noun>Inbound -> single thread rules that are valid for a noun
    protected Nug threadRules= new Nug();

    /**
     * Identify the number of currently open transactions
     */
    public synchronized long getGlobalThreadCounter()
    {
        return curThreadCnt;
    }
    /**
     *  Update the thread usage counters.
     */
    public synchronized void globalThreadUsage()
    {
        // Rebuilds the running sum from the old average. Example: an average of 2.0 over 3 samples
        // with 6 threads open gives (6.0+6)/4 = 3.0.
        double currentAvg= avgGlobalThreadUsage*totGlobalThreadCnt;//need the total number of samples taken
        // The sample count wraps back to 0 when it reaches Long.MAX_VALUE.
        if ((++totGlobalThreadCnt)==Long.MAX_VALUE) totGlobalThreadCnt=0;

        //new average is (total of samples+current sample)/number of samples
        avgGlobalThreadUsage=(currentAvg+curThreadCnt)/totGlobalThreadCnt;
    }

    FormatTranslator ft= new FormatTranslator();

    /****************************************************************
    *  Main handler for incoming calls. Launches everything
    ****************************************************************/
    @Override
    public Nug autoLoad()
    {
        String s= this.getClass().getName() ;
        Log.addLog(104, "SOAInbound.AutoLoad");

        Nug topology= fm.factLoadMap(lTopology);
        if (topology!=null && (topology=topology.getL(lInboundThreadPool))!=null) {
            // Computed from totalThreads before the topology values below are read. With
            // totalThreads 8 this gives 4; with 1 or 2 it stays 1 or 2.
            collectSize= totalThreads > 2L ? totalThreads / 2L : totalThreads;
            // A subclass with this exact class name sizes itself from HighPriorityThreads; every
            // other class uses MaxThreads.
            if (s.equals("com.branerix.xmg.inoutbox.SOAInboundHighPriority")) {
                if ((topology=topology.getL(lHighPriorityThreads))!=null)
                    totalThreads=topology.eI();
            }
            else {
                if ((topology=topology.getL(lMaxThreads))!=null)
                    totalThreads=topology.eI();
            }
        }
        totalThreads=1L;

        if (startHighPriority) {
            startHighPriority=false;
        }
        qryLoop();
        Log.addLog(105, "SOAInbound.autload");
        return null;
    }

    /**
     * Routes the message and handles a reset request
     */
    @Override
    public Nug routeMsg(Nug m, Nug mLab, Nug rEnv)
    {
        Nug rnCode= super.routeMsg(m, mLab, rEnv);
        // The reset runs after the normal routing, so the reply code always comes from
        // super.routeMsg.
        if (m.eLabel()==lReset) reset(rEnv);
        return rnCode;
    }

    /**
     *  This is a main loop that queries the database looking for new jobs. Jobs will be
     *  launched as threads in waitExeMessage.
     * @see waitExeMessage
     */
    public void qryLoop()
    {
        String s= this.getClass().getName() ;
        long startThreadMonitor=totalThreads+1;
        double avgThreadStart=0;
        Nug statement= new Nug(defSelect, lStatement);//root header name

        // add the default collectSize into the message if I don't already have one
        Nug coll= msg.getL(lCollection);
        if (coll==null) msg.insTail(new Nug(collectSize, lCollection));

        // read a bunch of COR_INBOX_ENTRY rows
        while (!systemShutdown) {
            if (execSQLStr(statement)!=null) {
                boolean cont= true;

                while (!systemShutdown && cont && getNext()==null) {
                    Nug row;
                    if (systemShutdown || (row=retEnv.getHead())==null) cont=false;
                    else {
                        //  process the rows stored in retEnv
                        while (!systemShutdown && row!=null) {
                            Lug.buzz("Row = ", row, null);
                            long rnTime= System.currentTimeMillis();
                            // These hand-off fields must stay set until waitExeMessage returns.
                            // The started thread clears globalRow once it has copied them, and
                            // only then may the next row overwrite them.
                            globalRow= row; //hand off the row to the thread to process from ack
                            globalMsg= ft.xRead(row.getL(lC_XML).eB());// hand off the msg to the thread
                            retEnv.delThis(row);//release internal memory
                            waitExeMessage();
                            row=retEnv.getNext();
                            System.currentTimeMillis();
                        }
                        retEnv.delAll();
                    }
                }
            }
            // With the default pollTime the argument is 15000*20 = 300000.
            if (!systemShutdown) sleep(pollTime*20);

            if (!systemShutdown) {
                // hand the shutdown marker to a new thread of myself
                globalRow= lShutdown;
                Thread me= new Thread(this);
                me.start();
            }
        }
        waitShutdown();
    } // qryLoop


    /**
     * This routine determines if a thread launch can be made or should be waited for.
     * If single thread rules mark the message's noun as busy, it waits until the busy flag clears.
     * If no rules fire then I run as many different types of transactions as I can get my hands on.
     */
    public void waitExeMessage()
    {
        Nug  busy= getSngThrBusy(globalMsg);

        // Waits while the pool is full (this part is skipped once systemShutdown is set) or while
        // the noun's busy flag is set. The busy wait does not look at systemShutdown.
        while ((!systemShutdown && curThreadCnt>=totalThreads) || (busy!=null && busy.eBoo()))
            sleep(50);
        if (!systemShutdown) {
            // Sets the flag before the thread starts, so the next message of the same noun or type
            // waits in the loop above. run() clears it when it finishes.
            if (busy!=null) busy.aBoo(true);
            globalSngThrBusy= busy;// even after a busy has been captured such as <noun>Inbound
            // Counted here and decremented at the end of run(). This keeps curThreadCnt at or
            // below totalThreads.
            synchronized (this) { ++curThreadCnt; }//thread locks at less than max
            Thread me= new Thread(this);//pay thread building fee
            // Spins until run() clears globalRow, meaning the new thread has taken its row,
            // message and busy flag.
            me.start();
            while (globalRow!=null) sleep(1);
        }
    } // waitExeMessage


    public void waitShutdown()
    {
        // Waits while threads are still counted. The thread count
        // is logged about once per second.
        while (getGlobalThreadCounter()>0) {
            Log.addLog(109, new Nug(curThreadCnt, lThreadCnt), "SOAInbound");
            sleep(1000);
        }
    }

    /********************************************************************************
     *  Supports threaded execution of a command in the transaction inbox table
     *******************************************************************************/
    @Override
    public void run()
    {
        // Copies the hand-off fields before clearing them. globalRow must be cleared last, because
        // waitExeMessage starts the next launch as soon as it sees null.
        Nug msg= globalMsg;
        Nug row= globalRow;
        Nug sngThrBusy= globalSngThrBusy;
        globalSngThrBusy= null;
        globalMsg=null;
        globalHeaders=null;
        globalRow=null;

        // The markers are compared by identity, so only the exact lShutdown and lReset objects
        // trigger these paths.
        if (row==lShutdown) {
            shutdown();
            return;
        }
        else if (row==lReset) {
            loadHighPriority();
            return;
        }

        Nug foundError=null;
        MsgXCtrl   locMsgX=null;
        Nug updEnv= new Nug();// private place to do the message
        Squirrel updSq= Squirrel.getInst();

        FactBug updBug= FactBug.getFactBugInst(msgX.getSecStuff(), updEnv);
        Nug reply= null;
        try {
            LxProcessCommand picommand= LxProcessCommand.getInst();
            // build a reference carrying the bodid for the log
            Nug reference= new Nug("", lReference);
            reference.insTail(new Nug(msg.eLabel().eS(), lbodid));
            Log.addLog(203, "Inbox C_ID "+row.getL(lC_ID).eS(), reference, msg, "SOAInbound.run");

            Nug headers= getHeadersForEntry(row);//collect the headers for this entry(row)
            try {
                picommand.execute(row, msg, getSecStuff(), headers);//run the transaction
            }
            finally {
                picommand.release();
            }
            // Sets C_WAS_PROCESSED to "3" for this entry. On an exception this line is never
            // reached, so the row keeps its previous value.
            if (foundError==null) updInuse(row.getL(lC_ID), "3");//if no Errors mark as processed.
        }
        catch (Exception allExceptions) {
            allExceptions.printStackTrace();
            MsgHandler mh= FactMsgH.getMsgHandlerInst();
            Nug er= mh.addMsg(-1, "SOAInbound Exception", null,  null);
            mh.release();
            StackTraceElement[] ste=allExceptions.getStackTrace();
            // The exception text and then each stack frame are added as separate Message entries
            // under the handler's Messages node.
            Nug ems=er.getL(Lug.really("Messages"));
            Nug lMessage=Lug.really("Message");
            ems.insTail(new Nug(allExceptions.toString(),lMessage));
            for(int sti=0;sti<ste.length;sti++)
                ems.insTail(new Nug(ste[sti].toString(),lMessage));
            Log.addLog(1, "run", null, er, "SOAInbound.run");
        }
        //thread of row cleanup:
        Log.addLog(339, new Nug(curThreadCnt, lThreadCnt), "SOAInbound");
        Log.addLog(207, reply, "SOAInbound.run", msgX.getReference());
        // The counter only drives the every-10th-run memory log below, so wrapping it to 0 is
        // harmless.
        if (++memCnt >= Long.MAX_VALUE) memCnt=0;//just want a number here
        if (memCnt%10==0) Log.addLog(209, getMem(),  msgX.getReference(),
                            new Nug(avgGlobalThreadUsage, lThreadCnt), "SOAInbound.run");
        // Frees the noun or type slot so waitExeMessage can launch the next message waiting on it.
        if (sngThrBusy!=null) sngThrBusy.aBoo(false);//clean up single thread busy flag

        updSq.release();
        if (updBug!=null) updBug.release();

        synchronized (this) { --curThreadCnt; }

        if (!systemShutdown) {
            shutdown();
        }
    } // run

    protected void shutdown()
    {
        // Sends a "ShutDown" Connection message through a fresh FactMsgX that carries this
        // handler's security context.
        FactMsgX locMsgX= FactMsgX.getFactMsgXInst();
        locMsgX.init(null, null, null, null, false, null);
        locMsgX.setSecStuff( msgX.getSecStuff());
        Nug x = new Nug("ShutDown", Lug.really("Connection"));
        locMsgX.routeMsg(x);
    }

    /**
     * <U>updInuse</U><BR>
     * Set the processed indicator in COR_INBOX_ENTRY so that I know what is done and
     * what is not.
     *
     * @param said the record to be marked
     * @param updVal the new value for lC_WAS_PROCESSED, e.g. "3" - Finished ok
     */
    public void updInuse(Nug said, String updVal)
    {
        Nug updEnv= new Nug();
        Squirrel   updSq= Squirrel.getInst();
        FactBug   updBug;
        // If no FactBug is available, nothing is updated, but the Squirrel is still released.
        if ((updBug=FactBug.getFactBugInst(msgX.getSecStuff(), updEnv))!=null) {
            updSq.addMap(lCOR_INBOX_ENTRY);
            updSq.addCriteriaEQ(said);
            updSq.addResultset(new Nug(updVal, lC_WAS_PROCESSED));
            updBug.execIt(updSq, lUpdate);
            updBug.release();
        }
        updSq.release();
    } //updInuse


    /**
     * Resets the in-use rows (C_WAS_PROCESSED = 1) back to 0 so they can be processed again.
     */
    public Nug reset(Nug rnEnv)
    {
        Squirrel updSq= null;
        FactBug  updBug= null;
        Nug updEnv= new Nug();
        updBug= FactBug.getFactBugInst(msgX.getSecStuff(), updEnv);
        updSq= new Squirrel();
        updSq.addMap(lCOR_INBOX_ENTRY);
        // Moves every row whose C_WAS_PROCESSED is "1" back to "0". Rows with any other value are
        // left alone.
        updSq.addResultset(new Nug("0", lC_WAS_PROCESSED));
        updSq.addCriteriaEQ(new Nug("1", lC_WAS_PROCESSED));
        updBug.execIt(updSq, lUpdate);
        updBug.release();
        return rnEnv;
    }

    /**
     * Do a query to collect all the headers of an inbox entry from the DB.
     * @param   entry a <I>line</I> from COR_INBOX_ENTRY
     * @return a nugget with the headers in it
     */
    public Nug getHeadersForEntry(Nug entry)
    {
        Squirrel hsq=Squirrel.getInst();

        // When the query fails, the empty BpcsDoc node is returned, so callers always get a
        // non-null result.
        Nug reply= new Nug("", lBpcsDoc);

        FactBug fb= FactBug.getFactBugInst(getSecStuff(), reply);

        hsq.addMap(lCOR_INBOX_HEADERS);
        // Headers are linked to the entry through C_INBOX_ID = the entry's C_ID.
        hsq.addCriteriaEQ(lC_INBOX_ID, entry.getL(lC_ID).eS());

        if (fb.execIt(hsq, lQuery)!=null) {
            fb.readRows(reply);
        }
        fb.setBusy(false);
        hsq.release();
        return reply;
    } // getHeadersForEntry

    /**
     * checks to see if there is a single threaded only rule for the message's noun.
     * @return busy is a {b,L} that blocks any other transactions from starting while this has one or more
     *         transactions in flight.
     */
    protected Nug getSngThrBusy(Nug msg)
    {
        String snoun=null;// holding place for subNoun from bodid
        Nug nounL=null;
        Nug busy= null;
        NugCur ncThreadRules= NugCur.getInst(threadRules);
        NugCur ncRule=null, ncPI=null, ncNextLvl=null;
        Nug targetTag= null;

        //  Take the bodid and extract the <I>Noun</I>Inbound
        // if there is no existing rule for a noun create one now
        Nug a,bodid;
        int beg;
        Nug targets=null;//segment collection to compare
        // The noun sits between the first "?" and the next "&" of the BODID. For example,
        // "x?SalesOrder&y" gives SalesOrder and the rule label SalesOrderInbound.
        if ((a=msg.getL(lApplicationArea))!=null && (bodid=a.getL(lBODID))!=null &&
            (beg=bodid.eS().indexOf("?"))>-1 ) {
            snoun= bodid.eS().substring(beg+1);
            // Without an "&" after the "?", nounL stays null. No rule is then built, and null is
            // returned, so the message never waits on a noun rule.
            if ((beg=snoun.indexOf("&"))>-1) {
                snoun= snoun.substring(0, beg);
                nounL= Lug.really(snoun+"Inbound");
            }
        }
        if (nounL!=null) {
            Nug rule;// does the pre-existing rule exist for this one?
            // Each noun's rule is built once and cached in threadRules. Its boolean says whether
            // the noun is single-threaded.
            if ((rule=ncThreadRules.getL(nounL))==null) {
                // new rule being built here
                rule= new Nug(false, nounL);// default to <Noun>Inbound rule is not exclusive
                ncThreadRules.insHead(rule);
                busy= new Nug(false, lBusy);  //public boolean indicating this rule is busy
                rule.insTail(busy);
                rule.insTail(new Nug("", lOpenDocs));

                // Need rule file to check single thread
                Nug pi= msgX.getFactMap().factLoadMap(Lug.really(nounL));
                ncPI= NugCur.getInst(pi);
                Nug sngRule;
                if ((sngRule=ncPI.getL(lInboundSingleThreadedRule))!=null) {
                    rule.aBoo(true);// this one will use a single thread when it runs
                    ncNextLvl= NugCur.getInst(sngRule);
                    Nug sng;
                    while ((sng=ncNextLvl.getNext())!=null) {
                        if (sng.eLabel()==lTargetTag) {
                            if (targets==null) { // creates the list of things to be single
                                targets= new Nug("", lTargets);
                                rule.insTail(targets);
                            }
                            // Each TargetTag path starts with DataArea and the noun, followed by
                            // the segments that makeTarget appends.
                            targetTag= new Nug("", lTargetTag);
                            targets.insTail(targetTag);
                            targetTag.insTail(new Nug("", lDataArea));
                            targetTag.insTail(new Nug("", Lug.really(snoun)));
                            makeTarget(sng, targetTag);
                        }
                        rule.aBoo(true);
                    }
                }
            }
            // see if the rule is in use
            if (rule.eBoo()) {
                ncRule= NugCur.getInst(rule);
                // Without target paths, the whole noun shares one Busy flag. With them, the flag
                // is chosen per document type by getTargetBusy.
                if ((targets=ncRule.getL(lTargets))==null) {
                    busy= ncRule.getL(lBusy);
                }
                else busy= getTargetBusy(rule, targets,  msg);
                ncRule.release();
            }
        }
        ncThreadRules.release();
        if (ncPI!=null) ncPI.release();
        if (ncNextLvl!=null) ncNextLvl.release();
        return busy;
    } // getSngThrBusy

    /**
     * Parses the target path held in targetTag (segments separated by '/', optionally with a
     * bracketed key and value on a segment) and appends one node per segment to targetL.
     * The bracketed key and value are added under the segment they belong to.
     */
    public void makeTarget(Nug targetTag, Nug targetL)
    {
        String parse= targetTag.eS(); // parse moves along, sp and ep march along with it
        Nug tail= null;

        if (parse==null || parse.length()<1) return;//no header no target

        String parse2= null;// path past the [] handled in a second pass
        int brack= parse.indexOf("[");
        String bracket= null;
        if (brack!=-1) {
            // brack+2 skips both "[" and the character after it. Example: "a/b[@type='X']/c" gives
            // parse "a/b", bracket "type='X'" and parse2 "/c".
            bracket= parse.substring(brack+2);
            parse= parse.substring(0, brack);
            if ((brack=bracket.indexOf("]"))>-1) {
                parse2= bracket.substring(brack+1);
                bracket= bracket.substring(0, brack);
            }
        }
        int sp=0, ep= parse.length(), cp;
        while (sp<ep && parse.charAt(sp)=='/') ++sp;// burn off leading /'s
        // Appends one false-valued node per "/"-separated segment. Leading slashes are skipped
        // first.
        while (sp<ep) {
            parse= parse.substring(sp);  ep= parse.length(); // re-truncation
            if ((cp=parse.indexOf("/"))>-1) {
                tail= new Nug(false, Lug.really(parse.substring(0, cp)));
                targetL.insTail(tail);
                sp=cp+1;
            }
            else {sp=ep;
                tail= new Nug(false, Lug.really(parse));
                targetL.insTail(tail);
            }
        }
        // The key/value pair belongs to the last segment before "[". cp+2 and length()-1 strip
        // "=", the opening quote and the closing quote, so type='X' becomes type="X".
        if (tail!=null && bracket!=null && (cp=bracket.indexOf("="))>-1) {// add key value
            tail.aBoo(true);
            tail.insTail(new Nug(bracket.substring(cp+2, bracket.length()-1),
                                         Lug.really(bracket.substring(0, cp))));
        }
        // Segments after "]" are appended after the keyed segment. For the example above, the
        // result is a, b{type="X"}, c.
        if (parse2!=null) {// do the same thing for the "past the []" sub segments of the target
            sp=0;
            ep= parse2.length();
            while (sp<ep && parse2.charAt(sp)=='/') ++sp;// burn off leading /'s
            while (sp<ep) {
                parse2= parse2.substring(sp, ep);  ep= parse2.length(); // re-truncation
                if ((cp=parse2.indexOf("/"))>-1) {
                    tail= new Nug(false, Lug.really(parse2.substring(0, cp)));
                    targetL.insTail(tail);
                    sp=cp+1;
                }
                else {sp=ep;
                    tail= new Nug(false, Lug.really(parse2));
                    targetL.insTail(tail);
                }
            }
        }
    } // makeTarget

    /**
     * Finds the busy flag of the open document matching the message's target type.
     */
    public Nug getTargetBusy(Nug rule, Nug targets, Nug msg)
    {
        Nug busy= null, mel= null;// the msg element guiding the search
        NugCur ncRule= NugCur.getInst(rule);
        NugCur ncTarget= null;
        NugCur ncTargets= NugCur.getInst(targets);// nugcur over targets sub lists
        NugCur ncType= null;//cursor over a target element to pick off type
        int foundType=0;// 1 found, -1 mismatch, 0 still searching
        NugCur ncOpenDocs= null;
        NugCur.getInst(rule.getL(lOpenDocs)).release();
        Nug t;

        // Stops at the first target path that the message fully matches.
        while (foundType<1 && (t=ncTargets.getNext())!=null) {
            if (ncTarget==null) ncTarget= NugCur.getInst(t);
            else ncTarget.setColl(t);

            Nug te;// target element
            mel=msg; // reset the guide. Now see if all of the segments are here
            foundType=0;
            while (foundType>=0 && (te=ncTarget.getNext())!=null) {
                if ((mel=mel.getL(te.eLabel()))!=null) {
                    // A keyed segment matches only if the message element's attribute equals the
                    // stored value, ignoring case. Otherwise the whole path fails.
                    if (te.eBoo()) {
                        if (ncType==null) ncType= NugCur.getInst(te);
                        else ncType.setColl(te);
                        Nug type;
                        if ((type=ncType.getHead())!=null) {
                            if (type.eS().equalsIgnoreCase(mel.getIA(type.eLabel(), ""))) foundType=1;
                            else {foundType=-1; mel=null;}
                        }
                        else {foundType=-1; mel=null;}
                    }
                }
                else foundType=-1;
            }
        }
        // With no matching path, busy stays null and the message is not held back.
        if (foundType==1 && mel!=null) {// found the type
            // see if this job can get to run
            ncOpenDocs= NugCur.getInst(rule.getL(lOpenDocs));
            Nug freeOd=null, od;
            Nug melOd=null;// matched the current od
            while (melOd==null && (od=ncOpenDocs.getNext())!=null) {
                // The matched element's text selects the open-document entry. An entry of the same
                // type is reused, so a second document of that type waits on its flag.
                if (od.getIA(ltype, "").equals(mel.eS())) melOd=od;
                else if (freeOd==null && !od.eBoo()) freeOd=od;
            }
            if (melOd==null) {//doc does not match one being run
                // With no free entry, a new Busy flag is added at the head of OpenDocs, so
                // OpenDocs grows by one per concurrently open type.
                if (freeOd==null) {// build a new busy
                    freeOd= new Nug(false, lBusy);
                    ncOpenDocs.insHead(freeOd);
                }
                busy= freeOd;
                busy.setIA(ltype, mel.eS());
            }
            else busy=melOd;// can't run unless there's room for another of the same type
        }

        ncRule.release();
        if (ncOpenDocs!=null) ncOpenDocs.release();
        if (ncType!=null) ncType.release();
        if (ncTargets!=null) ncTargets.release();
        if (ncTarget!=null) ncTarget.release();
        return busy;
    } // getTargetBusy


    protected void loadHighPriority()
    {
        MsgXCtrl locMsgX= new MsgXCtrl();
        // run() calls this when handed the reset marker. It sends AutoLoad to
        // SOAInboundHighPriority with this handler's security context.
        Nug env= new Nug("AutoLoad", Lug.Really("SOAInboundHighPriority"));
        locMsgX.init(null, null, null, null, false, null);
        locMsgX.setSecStuff(msgX.getSecStuff());
        locMsgX.routeMsg(env);
        Lug.buzz("Done");
    }

    public static final Nug lHostCodepage=Lug.Really("HostCodepage");
    public static final Nug lDatabase=Lug.really("Database");
    public static final Nug lReset=Lug.really("Reset");
    public static final Nug lThreadCnt=Lug.really("ThreadCnt");
    public static final Nug lSAAUDIT=Lug.really("SAAUDIT");
    public static final Nug lbodid=Lug.really("bodid");
    public static final Nug lTopology=Lug.really("Topology");
    public static final Nug lInboundThreadPool=Lug.really("InboundThreadPool");
    public static final Nug lMaxThreads=Lug.really("MaxThreads");
    public static final Nug lData=Lug.really("Data");


    protected static final Nug lCOR_INBOX_ENTRY= Lug.really("COR_INBOX_ENTRY");
    protected static final Nug lC_WAS_PROCESSED= Lug.really("C_WAS_PROCESSED");
    protected static final Nug lCOR_INBOX_HEADERS= Lug.really("COR_INBOX_HEADERS");
    protected static final Nug lC_MESSAGE_PRIORITY= Lug.really("C_MESSAGE_PRIORITY");
    protected static final Nug lC_ID= Lug.really("C_ID");
    protected static final Nug lC_CREATED_DATE_TIME= Lug.really("C_CREATED_DATE_TIME");
    protected static final Nug lC_INBOX_ID= Lug.really("C_INBOX_ID");
    protected static final Nug lC_XML= Lug.really("C_XML");

    /** busy  false->free[default] true>busy */
    protected static final Nug lBusy= Lug.really("Busy");
    protected static final Nug lC_HEADER_KEY= Lug.really("C_HEADER_KEY");

    protected static final Nug lNoun= Lug.really("Noun");
    /**
     * The configuration key text is "InboundSingleThreadRule", which differs from the constant's
     * name.
     */
    protected static final Nug lInboundSingleThreadedRule= Lug.really("InboundSingleThreadRule");
    protected static final Nug lApplicationArea= Lug.really("ApplicationArea");
    protected static final Nug lBODID= Lug.really("BODID");
    protected static final Nug lTargetTag= Lug.really("TargetTag");
    protected static final Nug lTargets= Lug.really("Targets");
    protected static final Nug ltype= Lug.really("type");
    protected static final Nug lOpenDocs= Lug.really("OpenDocs");
    protected static final Nug lHighPriorityThreads= Lug.really("HighPriorityThreads");
    protected static final Nug lShutdown= Lug.really("Shutdown");


}
