/*
 * Routes one labelled business message at a time to a handler and returns results and errors
 * through a shared return envelope. prepRoute clears the error state, stores the message and
 * envelope, and picks the matching program instructions with getPI; routeMsg then dispatches on
 * the message label. Database work fills a Squirrel from the instructions and the message
 * (processSquirrel, pokeSquirrel, rectifySquirrel) and runs it through execSQL on a FactBug. Host
 * work goes through sendBpcs, either by the PCML route or by the socket route, which waits on this
 * object's monitor. A list cursor opened by a message with a Collection stays open across later
 * GetNext or Get messages until a short batch or another label closes it. A nonzero errorCode left
 * by a handler is turned into a message by reportError using defErrorTable.
 */
package com.branerix.xmg.runtime;

import com.branerix.xmg.msghandler.FactMsgH;
import com.branerix.xmg.msghandler.MsgHandler;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

import java.io.InputStream;
import java.sql.PreparedStatement;

/**
   Parent class for BpcsDoc classes.

   Default methods for all bpcsDoc classes.
   Get Maps and table definitions based on BusinessDoc message and map instructions.
   Issue insert, update, delete, and query.
*/
public class BpcsDoc   implements RoutSockListener ,BpcsDocInt  {

    /**
     * Session controller. It supplies the FactMap, the security nug, the business document and the
     * socket connection, so setMsgXCtrl must run before any routing.
     */
    protected MsgXCtrl msgX;
    /**
     * Copied from msgX in setMsgXCtrl and used by getSQL and the PCML route. sendBpcsPCML fills it
     * from FactCrossReference when it is null.
     */
    protected Nug secStuff;
    protected FactMap fm; // fact of total characteristics of map.

    /**
     * Message being handled, set by prepRoute. Its children carry Collection, Member, Type,
     * criteria, result sets, statements and host requests.
     */
    protected Nug msg;
    protected Nug msgLab;
    protected Nug retEnv; // open ended return envelope.
    /**
     * Reply from the host. Each send resets it to null first; the PCML route sets it to the sent
     * node and the socket route sets it in recvHostMsg. waitMonitor loops until it is non-null or
     * errorCode is set.
     */
    protected Nug bpcsMsg; // returning nug

    protected Nug cPI; // selected program instructions for current msg and msgLab.
    protected NugCur nccPI = new NugCur(); // nugCur of cPI
    protected Nug cTotPI; // total set of program instructions of all maps for a businessDoc
    protected NugCur nccTotPI = new NugCur(); // nugCur of cTotPI

    /**
     * Zero means no error. Negative codes match entries in defErrorTable. clear() resets it at the
     * start of every route, and routeMsg calls reportError when a handler leaves it nonzero.
     */
    protected int errorCode;
    protected Nug errParm0; // default message parameter.

    /**
     * Copied from the PCML instance after each successful send.
     */
    protected boolean dateTimeEnabled;

    /**
     * FactBug obtained lazily by getSQL. It is kept while a list cursor is open, and clearBug
     * marks it not busy and drops the reference.
     */
    protected FactBug bug;
    protected Squirrel sq = new Squirrel();

    /**
     * Fallback batch size, used when a Collection value is 0 and restored by clearBug.
     */
    final protected static long DefListCnt = 50;
    protected long curListCnt = DefListCnt; // 50 rows of lines

    protected boolean inCollection; // true while a list cursor is open
    /**
     * Label of the line section inside GetList instructions. getPI sets it from the
     * Mapping/Alias/Line Alias attribute and falls back to Line. lLine is static, so it is
     * initialized before any instance exists.
     */
    protected Nug lineAlias = lLine;

    protected BpcsDocInt XMLProc; // local but gettable

    /**
     * Filled by the constructor. Its head entry (-1) also supplies the prefix that reportError
     * uses for codes not listed here.
     */
    protected Nug defErrorTable = new Nug("Default Error Table",lError );

    @Override
    public BpcsDocInt getXMLProcessor() {
        return XMLProc;
    }

    @Override
    public void setXMLProcessor(BpcsDocInt proc) {
        XMLProc = proc;
    }

    /**
     * init, recvXMLDoc and sendXMLDoc do nothing here; the two stream methods return null.
     */
    @Override
    public void init(InputStream par){};
    @Override
    public InputStream recvXMLDoc(InputStream op) {return null;};
    @Override
    public InputStream sendXMLDoc(InputStream ip) {return null;}

    /**
     * A null argument empties the existing envelope in place, so it relies on retEnv already being
     * set. Any other argument replaces the reference, and later appends go to the caller's node.
     */
    protected void setRetEnv(Nug x){
        if(x == null) {
            retEnv.delAll();
        } else {
            retEnv = x;
        }
    }

    public  Nug getRetEnv() {
        return retEnv;
    }

    /**
     * Picks the "reference" out of the response envelope.
     *
     * @return Nug
     */
    public Nug getReference() {
        // Returns null when there is no envelope or the envelope has no Reference child.
        Nug r = null;
        if(retEnv != null) {
            r = retEnv.getL(lReference);
        }
        return r;
    }

    /**
     * Set when the system shuts down.
     */
    protected static boolean systemShutdown;

    /**
     * Static, so one flag is shared by every instance. Within this class only the getter reads it.
     */
    public static void setSystemShutdown(boolean x) {
        systemShutdown = x;
    }

    public static boolean getSystemShutdown() {
        return systemShutdown;
    }


    /**
     * Reads through msgX rather than the secStuff field, so it reflects the controller's current
     * security nug. sendBpcsPCML stores the codepage reference here after a Ping.
     */
    public Nug getSecStuff() {
        return msgX.getSecStuff();
    }

    public MsgXCtrl getMsgXCtrl() {
        return msgX;
    }

    public Nug getMessage() {
        return msg;
    }

    public Nug getMessageLabel() {
        return msgLab;
    }

    public BpcsDoc(){
        super();
        // Each entry is a MessageId node holding the integer code, with a Message child for its
        // text. reportError matches entries by integer equality in insertion order, and uses the
        // first entry's text for unknown codes, so -1 must stay first.
        Nug err = new Nug(-1, lMessageId);
        err.replL(new Nug("Unknown Error ", lMessage));
        defErrorTable.insTail(err);
        err = new Nug(-100, lMessageId);
        err.replL(new Nug("Connection to Bpcs Failure ", lMessage));
        defErrorTable.insTail(err);
        err = new Nug(-101, lMessageId);
        err.replL(new Nug("Connection to JDBC Database Failure ", lMessage));
        defErrorTable.insTail(err);
        err = new Nug(-102, lMessageId);
        err.replL(new Nug("Invalid Database Configuration ", lMessage));
        defErrorTable.insTail(err);
        err = new Nug(-108, lMessageId);
        err.replL(new Nug("No Authorization ", lMessage));
        defErrorTable.insTail(err);
        err = new Nug(-109, lMessageId);
        err.replL(new Nug("No Licence ", lMessage));
        defErrorTable.insTail(err);
        err = new Nug(-103, lMessageId);
        err.replL(new Nug("Unsupported Encoding ", lMessage));
        defErrorTable.insTail(err);
        err = new Nug(-604, lMessageId);
        err.replL(new Nug("Error Header Creation ", lMessage));
        defErrorTable.insTail(err);
        err = new Nug(-611, lMessageId);
        err.replL(new Nug("Order In Use ", lMessage));
        defErrorTable.insTail(err);
        err = new Nug(-605, lMessageId);
        err.replL(new Nug("Error Header Validation ", lMessage));
        defErrorTable.insTail(err);
        err = new Nug(-107, lMessageId);
        err.replL(new Nug("Not Authorized To BPCS ", lMessage));
        defErrorTable.insTail(err);
        err = new Nug(-606, lMessageId);
        err.replL(new Nug("Error Line Creation ", lMessage));
        defErrorTable.insTail(err);
        err = new Nug(-607, lMessageId);
        err.replL(new Nug("Error Line Validation ", lMessage));
        defErrorTable.insTail(err);
        err = new Nug(-610, lMessageId);
        err.replL(new Nug("Bad Partner Id ", lMessage));
        defErrorTable.insTail(err);
        err = new Nug(-110, lMessageId);
        err.replL(new Nug("Could Not Find Instance ", lMessage));
        defErrorTable.insTail(err);
    }

    @Override
    public void clear(){
        // Resets only the error state. List and cursor state survive, so a running list can
        // continue across messages.
        errorCode = 0;
        errParm0 = null;
    }

    public void setMsgXCtrl(MsgXCtrl msgXer) {
        msgX = msgXer;
        // The factmap and security are captured once here. chkBpcsOld then chooses between the
        // PCML route and the socket route for later sends.
        fm = msgX.getFactMap(); // session factmap
        secStuff = msgX.getSecStuff();
        chkBpcsOld();
    }

    public FactBug getSQL() {
        // Reuses the cached FactBug until clearBug drops it. Callers treat a null result as a
        // database connection failure (-101).
        if(bug == null) {
            bug =  FactBug.getFactBugInst(secStuff, retEnv);
        }
        return bug;
    }

    public Nug execSQLStr(Nug statement) {
        Nug rcode = null;

        // The statement is put on a cleared Squirrel so that only the maps it names are returned.
        // Nothing runs when it names no map.
        sq.clear();
        sq.setStatement(statement);
        Nug maps = sq.getMapsFromStatement();
        Nug map;
        Nug result;
        if(maps != null && ((map = maps.getHead()) != null)) {
            // The current message label is passed as the line definition. On success the first
            // node in retEnv is relabelled with the first map's label, so results are filed under
            // the map name.
            if((rcode = execSQL(retEnv, msg.eLabel())) != null) {
                if((retEnv != null) && ((result = retEnv.getHead()) != null)) {
                    result.aLabel(map.eLabel());
                }
            }
        }
        return rcode;
    }


    public Nug execDisplay(Nug statement) { // statement holds the instructions
        Nug rcode = null;
        // The Message text selects the message class inside ProcessInstruction. "Release" turns
        // display mode off and any other text turns it on. rcode is never assigned, so this always
        // returns null.
        String sMessage = statement.getL(lMessage).eS();
        boolean release = sMessage.equals("Release");
        msgX.dbStuff = statement.getL(lProcessInstruction);

        msgX.getBusinessDoc().setColl(statement.getL(lProcessInstruction));

        msgX.setCurMsgClass(statement.getL(lProcessInstruction).getL(Lug.really(sMessage)));
        if(release) {
            msgX.setDisplayMode(false);
        } else {
            msgX.setDisplayMode(true);
        }

        // Fills in defaults for the Message node as a Create, writing into retEnv.
        msgX.defaultMe(statement.getL(lMessage), lCreate, retEnv, null);
        return rcode;
    }

    public Nug execSQL(Nug retBag) {
        return execSQL(retBag, null);
    }
    /**
     * Entry point for building and running one SQL statement from the current Squirrel. A
     * Collection child on the message switches to list mode, where rows are left for getNext
     * instead of being read here. Failure to get a FactBug sets -101, and a Squirrel that fails
     * checkInit sets -102. Outside list mode, and whenever execution fails, the FactBug is
     * released before returning.
     */
    public Nug execSQL(Nug retBag, Nug lineDef) {
        Nug rcode = null;
        Nug resultMapset = new Nug(0, lMaps);
        Nug resultMap = new Nug(0, msg.eLabel());
        Nug sql = null;
        NugCur ncmsg = NugCur.getInst(msg);
        Nug myAct = lQuery;


        Nug aColl = ncmsg.getL(lCollection);
        inCollection = (aColl != null);
        if(inCollection) {
            // The Collection value is the batch size, and 0 means DefListCnt. For example,
            // Collection 20 reads 20 rows per getNext.
            curListCnt = aColl.eL();
            if(curListCnt == 0) {
                curListCnt = DefListCnt;
            }
        }

        if((bug = getSQL()) != null) {
            if(sq.checkInit(bug) != null) {
                resultMapset.insTail(resultMap);

                if(sq.getMember() != null) {
                    // When a Member is set, a CREATE ALIAS over the first map and that member runs
                    // before the main statement. Its return code is overwritten once the main
                    // statement runs.
                    String sqlStr = "CREATE ALIAS" + sq.stringMaps(sq.getMaps())
                                    + " FOR " + sq.getMaps().getHead().eS()
                                    + "(" + sq.getMember().eS() + ")";
                    rcode = bug.execIt(new Nug(sqlStr));
                }
                if(((sql = sq.getStatement()) == null) ){

                    // Without explicit SQL the Squirrel action selects the generator. A missing or
                    // unrecognized action is treated as a query.
                    if(sq.getAction() == null) {
                        myAct = lQuery;
                    } else {
                        myAct = sq.getAction().eLabel();
                    }
                    if(myAct == lQuery) {
                        sql = sq.crtQuery(resultMap);
                    } else if (myAct == lInsert) {
                        sql = sq.crtInsert();
                    } else if (myAct == lUpdate) {
                        sql = sq.crtUpdate();
                    } else if (myAct == lDelete) {
                        sql = sq.crtDelete();
                    } else {
                        myAct = lQuery;
                        sql = sq.crtQuery(resultMap);
                    }

                } else {
                  resultMapset = null; // do not pre-bind for assignable sql call
                  // The action is guessed from keyword positions, and anything not classed as a
                  // query runs as Insert. "SELECT ..." is a query. "UPDATE t SET a=(SELECT ...)"
                  // has UPDATE at 0 before SELECT, so it reaches the updteIndex < selectIndex
                  // branch and runs as Insert. "INSERT INTO t SELECT ..." matches no earlier
                  // branch and falls through to Insert.
                  String s = sql.eS().toUpperCase();
                  int selectIndex = s.indexOf("SELECT");
                  int updteIndex = s.indexOf("UPDATE");
                  int insertIndex = s.indexOf("INSERT");
                  if(selectIndex == 0) {
                     myAct = lQuery;
                  } else if ((updteIndex == -1) && (insertIndex == -1) && (selectIndex != -1)) {
                     myAct = lQuery;
                  } else if ((updteIndex != -1) && (selectIndex != -1) && (selectIndex < updteIndex)) {
                     myAct = lQuery;
                  } else if ((insertIndex != -1) && (selectIndex != -1) && (selectIndex < insertIndex)) {
                     myAct = lQuery;
                  } else if ((updteIndex != -1) && (selectIndex != -1) && (updteIndex < selectIndex)) {
                     myAct = lInsert;
                  } else if ((selectIndex != -1) && (selectIndex != -1) && (selectIndex < selectIndex)) {
                     myAct = lInsert;
                  } else if ((selectIndex == -1)) {
                     myAct = lInsert;
                  } else {
                     myAct = lInsert;
                  }
                }
                if(sql != null) {
                    // The map facts for every map are loaded and passed with the transaction set
                    // so the FactBug can bind the statement.
                    Nug burp = fm.factLoadMassMaps(sq.getMaps());
                    if((rcode = bug.execIt(sql, resultMapset, lineDef, burp, myAct, sq.getTransset())) != null) {
                        if(bug != null && retBag != null) {
                            // In list mode rows stay in the cursor and are read later by getNext
                            // in batches of curListCnt.
                            if(!inCollection) {
                                bug.readRows(retBag);
                            }
                        }
                        if(myAct == lInsert) {
                            // After a non-query, the envelope is replaced by the FactBug's return
                            // message, relabelled BpcsDoc when needed. Earlier content of retEnv
                            // is no longer referenced.
                            retEnv = bug.getRetMsg();
                            if(retEnv.eLabel() != lBpcsDoc) {
                                retEnv.aLabel(lBpcsDoc);
                            }

                        }
                    } else {
                        // A failed statement ends list mode, so the clearBug below releases the
                        // FactBug.
                        inCollection = false;
                    }
                }
            } else {
                errorCode = -102;
            }
        } else {
            errorCode = -101;
        }
        if(!inCollection) {
            clearBug();
        }
        ncmsg.release();
        return rcode;
    }

    /**
     * Query-only variant for a statement the caller has prepared. It relies on maps already on the
     * Squirrel and does nothing except the release when myAct is not lQuery or no maps are set.
     * Rows are read with readRowsStrip unless the message opens a list.
     */
    public Nug execPS(Nug retBag, Nug myAct, PreparedStatement ps) {
        Nug rcode = null;


        NugCur ncmsg = NugCur.getInst(msg);

        Nug aColl = ncmsg.getL(lCollection);
        inCollection = (aColl != null);
        if(inCollection) {
            curListCnt = aColl.eL();
            if(curListCnt == 0) {
                curListCnt = DefListCnt;
            }
        }

        if(((bug = getSQL()) != null) && (myAct == lQuery)) {
            if(sq.getMaps() != null) {
             bug.checkInit(sq.getMaps());
             if((rcode = bug.execPS(ps, null, null, sq.getMaps(), myAct, sq.getTransset())) != null) {
                 if(retBag != null) {
                     if(!inCollection) {
                         bug.readRowsStrip(retBag);
                     }
                 }
             } else {
                 inCollection = false;
             }
            }
        }
        if(!inCollection) {
            clearBug();
        }

        ncmsg.release();

        return rcode;
    }

    public void prepRoute(Nug m, Nug mLab, Nug rEnv) {
        // Order matters: errors are cleared and msg and retEnv are set before getPI reads the
        // message, and msgLab is assigned only after getPI.
        clear();
        msg = m;
        setRetEnv(rEnv);
        getPI(m, mLab);
        msgLab = mLab;
        /** check the output in case we have a running cursor.. */
        if(inCollection && (msgLab != lGetNext) & (msgLab != lGet)) { // only getNext/get traffic continues the list
            clearBug();
        }
    }

    /**
     * Labels are compared by identity, so mLab must be the same node as the static label
     * constants. An unknown label runs no handler and returns null. Any errorCode left by the
     * handler is reported into retEnv before returning.
     */
    public Nug routeMsg(Nug m, Nug mLab, Nug rEnv){
        Nug rnCode = null;
        prepRoute(m, mLab, rEnv);

        if((msgLab == lCreate) || (msgLab == lAdd)) {
            rnCode = create();
        } else if (msgLab == lDelete) {
            rnCode = delete();
        } else if (msgLab == lChange) {
            rnCode = change();
        } else if (msgLab == lGetNext) {
            rnCode = getNext();
        } else if (msgLab == lGet) {
            rnCode = get();
        } else if (msgLab == lGetList) {
            rnCode = getList();
        } else if (msgLab == lReplace) {
            rnCode = replace();
        } else if (msgLab == lShow) {
            rnCode = show();
        } else if (msgLab == lSave) {
            rnCode = save();
        } else if (msgLab == lExecute) {
            rnCode = execute();
        } else if (msgLab == lExecDB) {
            rnCode = execDB();
        } else if (msgLab == lAutoLoad) {
            rnCode = autoLoad();
        } else if (msgLab == lGetMaps) {
            rnCode = getMaps();
        } else if (msgLab == lInitialize) {
            rnCode = initialize();
        }

        if(errorCode != 0) {
            reportError();
        }

        return rnCode;
    }

    /**
     * Walks each instruction of the current message class. ExecDB instructions run execDB against
     * a cursor over that instruction, Execute runs execute over the whole message, and other
     * labels are skipped. The result is that of the last instruction run; a null cursor runs
     * nothing.
     */
    Nug psLoop(NugCur curPI){
        Nug rnCode = null;
        Nug lPI;
        NugCur ncmsg = NugCur.getInst(msg);
        NugCur ncpS = NugCur.getInst();


        if(curPI != null) {
            // clear() is called first so that the walk starts from the first instruction.
            curPI.clear();
            while((lPI = curPI.getNext()) != null){
                ncpS.setColl(lPI);
                if(lPI.eLabel() == lExecDB) {
                    rnCode = execDB(ncmsg, ncpS);
                } else if(lPI.eLabel() == lExecute) {
                    rnCode = execute();
                    continue;
                }
            }
        }

        ncmsg.release();
        ncpS.release();
        return rnCode;
    }

    /**
     * Ends list mode, restores the default batch size, and hands the FactBug back by marking it
     * not busy. The next getSQL fetches a fresh one.
     */
    public void clearBug(){
        inCollection = false;
        curListCnt = DefListCnt;
        if(bug != null) {// free up the bug
            bug.setBusy(false);
            bug = null;
        }
    }


    /**
     * create, delete and change all run the instruction loop over the current message class and
     * always return null.
     */
    public Nug create() {
        // loop thru processInstruction and call appropriate overriding
        psLoop(nccPI);
        return null;
    }

    public Nug delete() {
        // loop thru processInstruction and call appropriate overriding
        psLoop(nccPI);
        return null;
    }

    public Nug change() {
        // loop thru processInstruction and call appropriate overriding
        psLoop(nccPI);
        return null;
    }

  /**
  * Reads the next batch of rows of a running list.
  * call getList to execute the SQL.
  */
    public Nug getNext() {
        // Does nothing unless a list is open. The message's Collection may change the batch size
        // for this call. Reading fewer rows than requested means the cursor is exhausted and
        // closes the list. Example: with 50 requested and 37 returned, the list closes; if exactly
        // 50 remain, this call reads 50 and the next reads 0 and then closes.
        NugCur ncmsg = NugCur.getInst(msg);
        if(inCollection) {
            Nug listCnt = ncmsg.getL(lCollection);
            if(listCnt != null) {
                curListCnt = listCnt.eL();
                if(curListCnt == 0) {
                    curListCnt = DefListCnt;
                }
            }
            if((bug != null) && ((bug.readRows(retEnv, curListCnt)) < curListCnt)) {
                // clear inCollection on end of list.

                clearBug();
            }
            // retEnv must be set here, since its MessageDetails child is checked for a database
            // error after the read.
            if(retEnv.getL(lMessageDetails) != null) {
                System.out.println("sqlerror");
            }
        }
        ncmsg.release();
        return null;
    }

    /** Get reads the next rows of a running list, unless the document has its own get. */
    public Nug get() {
        return getNext();
    }

    public Nug getList(){
        // execDB opens the cursor in list mode when the message carries a Collection, and the
        // first batch is then read at once. Because getNext returns null, list-mode calls return
        // null.
        Nug rcode = execDB();

        if(inCollection) {
          rcode = getNext();
        }
        return rcode;
    }

    final public Nug execDB() {
        // Uses the program instructions selected by getPI for the current message.
        NugCur ncmsg = NugCur.getInst(msg);
        Nug r = execDB(ncmsg, nccPI);
        ncmsg.release();
        return r;
    }

    /**
     * Fills the squirrel from the message and the program instructions,
     * executes the SQL and then the result set lines.
     */
    final public Nug execDB(NugCur ncmsg, NugCur ncPI) {
        // Builds the master query from the instructions and message, then runs the line queries
        // through getListJr. With no statement, no result set and no criteria, the master SQL is
        // skipped and only the lines run. Otherwise the lines run only when the master query
        // returned a code. Returns the master result, or null when it was skipped.
        Nug rcode = null;
        sq.clear();

        processSquirrel(ncmsg, ncPI);
        rectifySquirrel(null, null, ncmsg);

        // without statement, result set or criteria the SQL is skipped.
        if(((sq.getStatement() == null) && !sq.getSplat() && (sq.getCriteria() == null)) || ((rcode = execSQL(retEnv, msg.eLabel())) != null)) {
            getListJr(ncmsg, ncPI, sq.getCriteria(), retEnv);
        }

        return rcode;
    }


    /**
     * Builds one line query for each ResultSet child of the message that has a same-labelled
     * instruction in mPI. Each query combines the line instruction, the message's same-labelled
     * section, the result set columns, ids rectified from retBag and the original criteria, and
     * the master criteria fields added under their set's label. Its rows go into retEnv, and the
     * code of the last query run is returned.
     */
    final public Nug getListJr(NugCur ncmsg, NugCur mPI, Nug masterCrit, Nug retBag) {
        Nug resset =  ncmsg.getL(lResultset);

        NugCur ncrs = NugCur.getInst(resset);
        NugCur nclnPI = NugCur.getInst();
        Nug lPI;
        Nug rcode = null;
        NugCur ncmasterCrit = NugCur.getInst(masterCrit);
        NugCur ncmceq =  NugCur.getInst();

        // Taken before the loop clears the Squirrel for each line, so every line can be rectified
        // against the master's criteria.
        Nug orgCritTable = sq.getCriteria();
        NugCur nclineCrit = NugCur.getInst();
        NugCur ncc = NugCur.getInst();
        NugCur nccrs = NugCur.getInst();

        while((resset = ncrs.getNext()) != null) {
            if((mPI != null) && ((lPI = mPI.getL(resset.eLabel())) != null)) {
                nclnPI.setColl(lPI);
                sq.clear();
                pokeSquirrel( sq, nclnPI, null);

                Nug lineCrit;


                if((lineCrit = ncmsg.getL(resset.eLabel())) != null) {
                    nclineCrit.setColl(lineCrit);
                    pokeSquirrel( sq, nclineCrit, null);
                }
                ncc.setColl(resset);

                Nug c;
                while((c = ncc.getNext()) != null) {
                    sq.addResultset(c);
                }
                nccrs.setColl(resset);
                rectifySquirrel(retBag, orgCritTable, nccrs);

                Nug mceq;
                while((mceq = ncmasterCrit.getNext()) != null) {
                    ncmceq.setColl(mceq);
                    Nug mcfield;
                    while((mcfield = ncmceq.getNext()) != null) {
                        sq.addCriteria(mcfield, null, mceq.eLabel(), null);
                    }
                }
                // Outside list mode, execSQL has already read the rows into retEnv and released
                // the FactBug, so the null check skips a second read. In list mode the FactBug is
                // kept and all rows are read here.
                if(((rcode = execSQL(retEnv, lPI.eLabel())) != null) && (bug != null)) {
                    bug.readRows(retEnv);
                }
            }
        }
        ncrs.release();
        nclnPI.release();
        ncmasterCrit.release();
        ncmceq.release();
        nclineCrit.release();
        ncc.release();
        nccrs.release();
        return rcode;
    }

    /**
     * Convenience overload using the current message and instructions. It leaves the filled
     * Squirrel for the caller.
     */
    public void processSquirrel() {
        NugCur ncmsg = NugCur.getInst(msg);
        processSquirrel(ncmsg, nccPI);
        ncmsg.release();
    }
    /**
     * Put data into Squirrel - class maps - master Criteria - ordered master criteria
     */
    final public void processSquirrel(NugCur ncmsg, NugCur ncPI) {// Pre populate table with maps
        // Order of filling: member from the message, every map listed under the total
        // instructions' Maps, then the instruction settings, then the message itself. The message
        // is poked with ncPI as master, so result set columns that the instructions already name
        // are not added twice.
        sq.clear();
        NugCur ncmaps = NugCur.getInst();



        Nug maps = nccTotPI.getL(lMaps);


        sq.setMember(ncmsg.getL(lMember));






        if(maps != null) {
            ncmaps.setColl(maps);
            Nug cbd;
            while ((cbd = ncmaps.getNext()) != null) {
                sq.addMap(cbd.eLabel());
            }
        }
        pokeSquirrel(sq, ncPI, null);
        pokeSquirrel(sq,ncmsg, ncPI);

        ncmaps.release();
    }

    /**
     * Fills the id of every criteria field, walking set, equation and field. Sources are applied
     * in order, so a later one overwrites an earlier one: the matching field in orgCritTable, then
     * the message's criteria, then a same-labelled field in retBag. Example: the table has
     * And/Eq/CustNo and the message has Criteria "" with Eq/CustNo "123", so CustNo gets "123"
     * unless retBag holds CustNo.
     */
    final public void rectifySquirrel(Nug retBag, Nug orgCritTable, NugCur ncmsg) {
        NugCur ncset = NugCur.getInst(); //Criteria "AND" or "OR"
        NugCur nceq = NugCur.getInst(); // Criteria eq - "x1 = y"
        NugCur nccritTable = NugCur.getInst(sq.getCriteria());
        NugCur ncretBag= NugCur.getInst(retBag);
        NugCur ncorgCritTable = NugCur.getInst(orgCritTable);
        NugCur ncaCrit = NugCur.getInst();
        NugCur ncoeq = NugCur.getInst();
        NugCur ncoeqf = NugCur.getInst();
        boolean gotcha;

        Nug set;
        while((set = nccritTable.getNext()) != null) {
            ncset.setColl(set);
            Nug eq;
            while((eq = ncset.getNext()) != null) {
                nceq.setColl(eq);
                Nug eqf;
                while((eqf = nceq.getNext()) != null) {

                    // Rewound for every field so that the whole original table is searched each
                    // time. A match needs the same set, equation and field labels, and its
                    // children are copied onto the field too.
                    ncorgCritTable.clear();

                    Nug aCrit;
                    while((aCrit = ncorgCritTable.getNext()) != null) {

                        if(set.eLabel() == aCrit.eLabel()) {
                            ncaCrit.setColl(aCrit);

                            Nug oeq;
                            while((oeq = ncaCrit.getNext()) != null) {

                                if(oeq.eLabel() == eq.eLabel()) {
                                    ncoeq.setColl(oeq);
                                    Nug oeqf;
                                    while((oeqf = ncoeq.getNext()) != null) {

                                        if(oeqf.eLabel() == eqf.eLabel()) {
                                            eqf.aS(oeqf.eS()); // set id based on original crit
                                            ncoeqf.setColl(oeqf);
                                            Nug fkid;
                                            while((fkid = ncoeqf.getNext()) != null) {
                                                eqf.replL(fkid);

                                            }
                                        }

                                    }
                                }
                            }
                        }
                    }
                    ncmsg.clear();
                    while((aCrit = ncmsg.getNext()) != null) {

                        // Matches a Criteria node with empty text when the set is And, or any node
                        // whose text equals the set label's name ignoring case.
                        if((aCrit.eLabel() == lCriteria) && (aCrit.eS().equalsIgnoreCase("") && (set.eLabel() == lAnd)
                                                             || (set.eLabel().eS().equalsIgnoreCase(aCrit.eS())))){
                            ncaCrit.setColl(aCrit);
                            Nug oeq;
                            while((oeq = ncaCrit.getNext()) != null) {
                                if(oeq.eLabel() == eq.eLabel()) {

                                    ncoeq.setColl(oeq);

                                    gotcha = false;
                                    Nug oeqf;
                                    while(!gotcha && (oeqf = ncoeq.getNext()) != null) {
                                        if(oeqf.eLabel() == eqf.eLabel()) {
                                            eqf.aS(oeqf.eS()); // set id based on original crit
                                            ncoeqf.setColl(oeqf);
                                            Nug fkid;
                                            while((fkid = ncoeqf.getNext()) != null) {
                                                eqf.replL(fkid);
                                            }
                                            // The matched message field is deleted through the
                                            // cursor, so a second field with the same label takes
                                            // the next matching value instead of the same one.
                                            ncoeq.del();
                                            gotcha = true;
                                        }
                                    }
                                }
                            }

                        }
                    }
                    Nug oeqf;
                    if(((oeqf = ncretBag.getL(eqf.eLabel())) != null)) {// look for the query field in the return msg
                        eqf.aS(oeqf.eS()); // set id based on original crit
                    }
                  }
            }
        }

        ncset.release();
        nceq.release();
        nccritTable.release();
        ncretBag.release();
        ncorgCritTable.release();
        ncaCrit.release();
        ncoeq.release();
        ncoeqf.release();

    }

    /**
     * Copies one instruction or message subtree onto squ and returns it. A null cursor leaves squ
     * unchanged. The Action text is turned into a label so execSQL can compare it with lQuery and
     * the other action labels. Criteria sets whose text is "OR" in any case join with Or, and all
     * others join with And.
     */
    final public Squirrel pokeSquirrel( Squirrel squ, NugCur ncPI, NugCur masterPI) {
        Squirrel sqin = null;
        NugCur ncset = NugCur.getInst();
        NugCur nceq = NugCur.getInst();
        NugCur ncin = null;
        NugCur ncinVal = null;


        if(ncPI != null) {
            Lug.buzz("pokeSquirrel", ncPI.getColl(), "");
        }

        if(ncPI == null) {
            return squ;
        }

        Nug set;


        if((set = ncPI.getL(lAction)) != null) {
            squ.addAction(Lug.Really(set.eS()));
        }

        // Action was found by lookup; the cursor is rewound so that the loop below sees every
        // child.
        ncPI.clear();

        while ((set = ncPI.getNext()) != null) {
            if(set.eLabel() == lCriteria) {
                Nug andOr;
                if((set.eS() != null) && (set.eS().equalsIgnoreCase("OR"))) {
                    andOr = lOr;
                } else {
                    andOr = lAnd;
                }
                ncset.setColl(set);
                Nug eq;
                while ((eq = ncset.getNext()) != null) {
                    if(eq.eLabel() != lIn) {

                        // Parentheses are added as clauses themselves. Any other equation adds
                        // each of its fields under the equation's label.
                        if((eq.eLabel() == lOpenP) || (eq.eLabel() == lCloseP)) {
                            squ.addCritCl(eq, eq.eLabel(), andOr);
                        } else {
                            nceq.setColl(eq);
                            Nug ceq;
                            while((ceq = nceq.getNext()) != null) {
                                squ.addCritCl(ceq, eq.eLabel(), andOr);
                            }
                        }
                    } else {
                        // An In equation becomes a subquery: the head child's subtree is poked
                        // into a nested Squirrel, which is wrapped in a node carrying the head's
                        // label and added as one clause.
                        if(sqin == null) {
                            sqin = new Squirrel();
                        } else {
                            sqin.clear();
                        }
                        if(ncin == null) {
                            ncin = NugCur.getInst(eq);
                        } else {
                            ncin.setColl(eq);
                        }
                        Nug inVal = ncin.getHead();
                        if(ncinVal == null) {
                            ncinVal = NugCur.getInst(inVal);
                        } else {
                            ncinVal.setColl(inVal);
                        }
                        inVal = inVal.cloneNoKids();

                        pokeSquirrel(sqin, ncinVal, null);
                        inVal = new Nug(sqin, inVal.eLabel());
                        squ.addCritCl(inVal, eq.eLabel(), andOr);
                    }
                }
            }
        }

        if((set = ncPI.getL(lMaps)) != null) {
            ncset.setColl(set);
            Nug c;
            while ((c = ncset.getNext()) != null) {
                squ.addMap(c.eLabel());
            }
        }

        if((set = ncPI.getL(lResultset)) != null) {
            // Any ResultSet child marks the query as having explicit columns, even when every
            // column is skipped because the master already names it.
            squ.setSplat(true);
            ncset.setColl(set);

            Nug c;
            while((c = ncset.getNext()) != null) {
                Nug cIns;
                if((masterPI != null) && ((cIns = masterPI.getL(c.eLabel())) != null)) {
                // ignore it - must be a registered member of a parent map
                } else {
                squ.addResultset(c);
                }
            }
        }

        if((set = ncPI.getL(lDistinct)) != null) {
            squ.setDistinct(true);
        }

        if((set = ncPI.getL(lOrderBy)) != null) {
            ncset.setColl(set);
            Nug c;
            while ((c = ncset.getNext()) != null) {
                squ.addOrderBy(c.eLabel());
            }
        }

        // A top-level In child is parsed recursively into a nested Squirrel and attached with
        // addIn.
        if((set = ncPI.getL(lIn)) != null) {
            if(sqin == null) {
                sqin = new Squirrel();
            } else {
                sqin.clear();
            }
            if(ncin == null) {
                ncin = NugCur.getInst(set);
            } else {
                ncin.setColl(set);
            }

            pokeSquirrel(sqin, ncin, null);
            squ.addIn(sqin);


        }

        // An SQL child becomes the statement, and execSQL then runs it as given instead of
        // generating one.
        if((set = ncPI.getL(lSql)) != null) {
            squ.setStatement(set);
        }
        ncset.release();
        nceq.release();
        if(ncin != null) {
            ncin.release();
        }
        if(ncinVal != null) {
            ncinVal.release();
        }
        return squ;
    }



    /**
     * replace and save do nothing here and return null.
     */
    public Nug replace(){
        return null;
    }

    public Nug save(){
        return null;
    }

    /**
     * Continues a running list the same way as GetNext.
     */
    public Nug show(){
        return getNext();
    }

    @Override
    public void recvHostMsg(RoutSockEvent e) {
        if(e.getLength() == 0) {
            Lug.buzz("BpcsDoc", "Bad bpcs");
            errorCode = -100;
        } else if(e.getNug() != null) {
            bpcsMsg = e.getNug().getHead();
            Lug.buzz("BpcsDoc", bpcsMsg, "setting bpcsMsg");
        } else {
            bpcsMsg = null;
        }
        notifyMonitor();
    }

    /**
     * Synchronized so that notifyAll is called while holding the monitor that waitMonitor waits
     * on.
     */
    synchronized public void notifyMonitor() {
        try {
            notifyAll();
        } catch (IllegalMonitorStateException e) {
            Lug.buzz("BpcsDoc", "illegal monitorous interruptus  on notify");
        }
    }

    /**
     * Walks the message's children. The first Statement or Display child is handled and returned
     * at once, and any children before it have already been sent. Every other child goes to the
     * host, and the reply's children are appended to retEnv. The result is bpcsMsg from the last
     * send, which is null when that send produced no reply.
     */
    Nug execute(){
        NugCur ncmsg = NugCur.getInst(msg);
        Nug e;
        while (((e = ncmsg.getNext()) != null)) {
            if(e.eLabel() == lStatement) {
                Nug r = execSQLStr(e);
                ncmsg.release();
                return r;
            } else if(e.eLabel() == lDisplay){
                Nug r = execDisplay(e);
                ncmsg.release();
                return r;
            } else {
                sendBpcs(e);
                if(bpcsMsg != null) {
                    // copy thru all decendents in returned msg to retEnv.
                    for(Nug dud = bpcsMsg.getHead(); dud != null; dud = bpcsMsg.getNext()) {
                        retEnv.insTail(dud);
                    }
                }
            }
        }
        ncmsg.release();


        return bpcsMsg;
    }

    /**
     *  Send to BPCS, through PCML or the old socket route.
     */

    public int sendBpcs(Nug buffy) {
        // Both routes return errorCode rather than the raw send result, so 0 means success.
        if(!oldBpcs) {
            return sendBpcsPCML(buffy);
        } else {
            return sendBpcsOld(buffy);
        }
    }

    /**
     * Set by chkBpcsOld and read by sendBpcs and addBpcsMsg to choose the message format and
     * route.
     */
    protected boolean oldBpcs = false;

    final public boolean chkBpcsOld() {
        // The PCML route is chosen when msgX is set and security is missing, has no BpcsStart or
        // has an empty BpcsStart. A non-empty BpcsStart, or a null msgX, selects the socket route.
        Nug ss;
        Nug p;
        if(msgX != null && ((ss = msgX.getSecStuff()) == null
                            || ((p = ss.getL(lBpcsStart)) == null) || p.eS().equalsIgnoreCase(""))) {
            oldBpcs = false;
        } else {
            oldBpcs = true;
        }

        return oldBpcs;
    }

    int sendBpcsPCML(Nug buffy) {
        // Sends one request through a FactPCML instance tied to the security and envelope. The
        // instance is always marked not busy afterwards, or the next request could not use it. On
        // failure, the host messages are merged into retEnv's MessageDetails, either added as a
        // new child or appended one by one to the existing node.
        int err = 0;

        bpcsMsg = null; // initialize return message buffer

        Lug.buzz("BpcsDoc",
                 "get Bpcs Connection " + buffy.eLabel().eS());


        // get map instructions here for PCML.
        Nug pis = ((buffy.eLabel() == lCommand) ? null : fm.factLoadMap(buffy.eLabel()));

        Lug.buzz("BpcsDoc sendBpcsPCML", pis, "");
        Nug sec = secStuff;
        if(sec == null) {
            secStuff = FactCrossReference.getSecurity();
        }
        if(retEnv == null) {
            retEnv = new Nug();
        }
        FactPCML bpcsPc = null;
        if((bpcsPc = FactPCML.getFactPCMLInst(secStuff, retEnv)) == null) {
            errorCode = -100;
        } else {
            if(buffy.eLabel() == lDataArea) {
                // The DataArea and ShutDown results are kept only in err, which is logged but not
                // returned.
                err = bpcsPc.fetchDataArea(buffy);
            } else if (buffy.eLabel() == lShutDown) {
                err = bpcsPc.ShutDown();
            } else {
                Lug.buzz("BpcsDoc", buffy, "Sending to Bpcs");
                err = bpcsPc.send(buffy, pis);
                if(err >= 0) {
                    Lug.buzz("BpcsDoc", "Back from Send Bpcs");
                    dateTimeEnabled = bpcsPc.isDateTimeEnaboled();
                    bpcsMsg = buffy;
                    if(bpcsMsg != null) {
                        Lug.buzz("BpcsDoc", bpcsMsg, " after Send");
                    }
                    if (buffy.eLabel() == lPing) {
                        // After a Ping the codepage reference is stored in the controller's
                        // security nug for later requests.
                        getSecStuff().replL(bpcsPc.getCodepageRef());

                    }
                } else {
                    errorCode = err;
                    if((retEnv != null) && (bpcsPc != null) && (bpcsPc.getMsgs() != null)) {
                        Nug remd;
                        if((remd = retEnv.getL(lMessageDetails)) == null) {
                            retEnv.insTail(bpcsPc.getMsgs());
                        } else {
                            Nug md = bpcsPc.getMsgs();
                            for(Nug c = md.getHead(); c != null; c = md.getNext()) {
                                remd.insTail(c);
                            }
                        }
                    }
                }
            }
            bpcsPc.setBusy(false); // very important!!!
        }

        Lug.buzz("BpcsDoc",
                 "Returning from Execute Bpcs " + err);

        return errorCode;

    }

/**
 *  Suspend Thread until a BPCS message or an error arrives.
 */
     synchronized public void waitMonitor() {
        // Synchronized because wait needs the monitor. The loop rechecks its condition after each
        // wakeup, and an interrupt is logged and the wait resumes, so only a reply or an error
        // ends it. cnt only numbers the log lines and wraps to 0.
        long cnt = -1;
        while (bpcsMsg == null && errorCode == 0) {
            try {
                Lug.buzz("BpcsDoc", "Wait Monitor " + cnt++);
                wait();
                if (++cnt >= Long.MAX_VALUE) {
                   cnt = 0;
                }
            } catch (InterruptedException e) {
                Lug.buzz("BpcsDoc", "Threadus interruptus");
            } catch (IllegalMonitorStateException e) {
                Lug.buzz("BpcsDoc", "illegal monitorous interruptus");
            }
        }
        Lug.buzz("BpcsDoc", "Back from suspend");
        Lug.buzz("BpcsDoc", bpcsMsg, "Bpcs Message");
    }

    /**
     * The FactBug is released right after preparing, so the caller holds only the statement.
     * Returns null when no FactBug is available.
     */
    public PreparedStatement getPS(String sql) {
        PreparedStatement ps = null;
        if((bug = getSQL()) != null) {
            ps = bug.getPS(sql);
            clearBug();
        }
        return ps;
    }

    /**
     * Load current message class and all dynamic list maps.
     */
    public NugCur getPI(Nug m, Nug cMsgLab){

        // The total instruction set is cached by message label only, so a new command for the same
        // message reuses it. The current class is the child whose label is the command and whose
        // text equals the message's Type ignoring case, with an absent Type counting as empty.
        // Example: message Order with Type "Quote" and command GetList selects the GetList child
        // with text "Quote". Returns null when nothing matches.
        boolean dbCode = false;
        Lug.buzz("BpcsDoc", "FindPI: " + m.eLabel().eS() + " command: " + cMsgLab.eS());
        /**
         * Reload the parse instructions if the current message label or message label
         * type is changed.
         */
        NugCur ncldmaps;
        ncldmaps = NugCur.getInst();

        // null is safe fakeType
        Nug boris = m.getL(lType);
        String fakeType = null;
        if(boris != null) {
            fakeType = boris.eS();
        } else {
            fakeType = "";
        }

        if((cTotPI != null) && (cTotPI.eLabel() == m.eLabel())) {
            dbCode = true;

        } else if((cTotPI = fm.factLoadMapMsg(m.eLabel(), cMsgLab)) != null) {
            dbCode = true;
            // The cursor may be null after an earlier message found no instructions.
            if(nccTotPI == null) {
                nccTotPI = new NugCur(cTotPI);
            } else {
                nccTotPI.setColl(cTotPI);
            }
            // A newly loaded set invalidates the selected class, so the check below reselects it.
            cPI = null; // Invalidate
            nccPI = null;

            Nug map;
            Nug c;
            Nug l;
            String s;

            if (((map = cTotPI.getL(lMapping)) != null) &&
                ((c = map.getL(lAlias)) != null) &&
                ((l = c.getL(lLine)) != null) &&
                !(s = l.getIA(lAlias, "")).equals("")) {
                lineAlias = Lug.Really(s);
            } else {
                lineAlias = lLine;
            }
        } else {
            nccTotPI = null;
            nccPI = null;
            cPI = null; // Invalidate
        }



        /**
         * for GetList load the maps of the list and its lines
         */
        if(dbCode) {
            // The class is reselected when none is held or the command or Type changed.
            if(cPI == null || cPI.eLabel() != cMsgLab || !cPI.eS().equalsIgnoreCase(fakeType)) {
                Lug.buzz("BpcsDoc",
                         "loading current msg class: " + cMsgLab.eS() + " : " + fakeType);
                cPI = null;
                nccPI = null;

                nccTotPI.clear();
                while((cPI == null) && ((boris = nccTotPI.getNext()) != null)) {
                    Lug.buzz("BpcsDoc", "Msg: " + boris.eLabel().eS() + " Type: "
                             + boris.eS());
                    if((boris.eLabel() == cMsgLab) && boris.eS().equalsIgnoreCase(fakeType)) {
                        cPI = boris;
                        nccPI = new NugCur(cPI);
                        Lug.buzz("BpcsDoc",
                                 "Found Current Msg Class " + boris.eS()+":"+boris.eLabel().eS());
                    }
                }

                Nug ldgl;
                Nug ldma;
                Nug cmap;

                // Loads each map listed under GetList Maps, and under that section's line alias
                // Maps, so their definitions are ready before the list runs.
                if (((ldgl = nccTotPI.getL(lGetList)) != null) &&
                    ((ldma = ldgl.getL(lMaps)) != null)) {
                    ncldmaps.setColl(ldma);
                    while ((cmap = ncldmaps.getNext()) != null) {
                        getMap(cmap.eLabel());
                    }

                    if (((ldgl = ldgl.getL(lineAlias)) != null) &&
                        ((ldma = ldgl.getL(lMaps)) != null)) {
                        ncldmaps.setColl(ldma);
                        while ((cmap = ncldmaps.getNext()) != null) {
                            getMap(cmap.eLabel());
                        }
                    }
                }
            }
        } else {
            nccPI = null;
            nccTotPI = null;
            cPI = null;

            Lug.buzz("BpcsDoc",
                     "No PI found: " + m.eLabel().eS() + " msg: " + cMsgLab.eS());
        }

        ncldmaps.release();
        return nccPI;
    }
    /**
     * autoLoad and initialize do nothing here and return null.
     */
    public Nug autoLoad() {
        return null;
    }

    /**
     * Loads one map definition on a one-map Squirrel and returns the loaded map, or null when
     * checkInit fails. The FactBug is always released.
     */
    public Nug getMap(Nug mapLabel) {
        Nug nc = null;

        sq.clear();
        sq.addMap(mapLabel);
        Nug r;
        if((r = sq.checkInit(this.getSQL())) != null) {
            nc = sq.getMaps().getHead();
        }
        clearBug();
        return nc;
    }

    public Nug initialize(){
        return null;
    }

    /**
     * The message children's text names the maps to load. Each loaded map is cloned and every
     * field receives a clone of its getTellMe node labelled MetaData, so the cached definitions
     * are not changed. Results go only into retEnv, and the method returns null.
     */
    public Nug getMaps() {
        NugCur ncmsg = NugCur.getInst(msg);
        Nug mapL;
        NugCur nc = NugCur.getInst();
        if((bug = getSQL()) != null) {

            while((mapL = ncmsg.getNext()) != null) {
                sq.clear();
                sq.addMap(Lug.really(mapL.eS()));
                Nug r;
                if((r = sq.checkInit(bug)) != null) {

                    // copy the map and add the meta data to each field
                    nc.setColl(sq.getMaps().getHead());
                    Nug cl = (Nug) nc.getColl().clone();
                    nc.setColl(cl);
                    Nug c;
                    while((c = nc.getNext()) != null) {
                        Nug m = (Nug) c.getTellMe().clone();
                        m.aLabel(lMetaData);
                        c.insTail(m);
                    }
                    retEnv.insTail(cl);
                }
            }
        }
        ncmsg.release();
        nc.release();
        clearBug();
        return null;
    }

    /**
     * Check line existance - portable to various systems
     */
    public Nug chkLineExist(Nug mapLab, Nug crit1, Nug crit2, Nug crit3) {
        // Queries the map with up to three equality criteria and returns the first row, or null.
        // It leaves the Squirrel set for Insert when no row exists, or for Update with the same
        // criteria when one does. The row read depends on execSQL reading rows, which it does only
        // when the current message has no Collection.
        Nug line = null;
        Nug exeSql = new Nug();
        sq.clear();
        sq.addMap(mapLab);

        if(crit1 != null) {
            sq.addCriteriaEQ(crit1);
            sq.addResultset(crit1.eLabel());
        }
        if(crit2 != null) {
            sq.addCriteriaEQ(crit2);
            sq.addResultset(crit2.eLabel());
        }
        if(crit3 != null) {
            sq.addCriteriaEQ(crit3);
            sq.addResultset(crit3.eLabel());
        }

        sq.addAction(lQuery);
        execSQL(exeSql);
        line = exeSql.getHead();
        sq.clear();
        sq.addMap(mapLab);
        if(line == null) {
            sq.addAction(lInsert);
        } else {
            sq.addAction(lUpdate);
            if(crit1 != null) {
                sq.addCriteriaEQ(crit1);
            }
            if(crit2 != null) {
                sq.addCriteriaEQ(crit2);
            }
            if(crit3 != null) {
                sq.addCriteriaEQ(crit3);
            }
        }
        return line;
    }

    /**
     *  The old Bpcs execute method.
     *  Sends to BPCS over the socket and waits for the reply.
     */

    protected int sendBpcsOld(Nug buffy) {
        // Registers this document as the socket listener, sends, and on success blocks in
        // waitMonitor until recvHostMsg supplies a reply or an error. Afterwards the socket is
        // released and the listener removed, so later socket events do not reach this document.
        int err = 0;

        bpcsMsg = null; // initialize return message buffer

        Lug.buzz("BpcsDoc",
                 "get Bpcs Connection");
        FactSock bpcsRs = null;
        if((bpcsRs = msgX.getBpcsRs(false, retEnv, this, null, null, null)) == null) {
            errorCode = -100;
        } else {
            Lug.buzz("BpcsDoc " + buffy,
                     "Sending to Bpcs");
            if((err = bpcsRs.send(buffy)) >= 0) {
                Lug.buzz("BpcsDoc", "Back from Send Bpcs");
                if(bpcsMsg != null) {
                    Lug.buzz("BpcsDoc", bpcsMsg, " after Send");
                }
                waitMonitor();
            } else {
                errorCode = err;
            }
            bpcsRs.setBusy(false);
            Lug.buzz("BpcsDoc", "Remove routeSock Listener");
            bpcsRs.delRoutSockListener(this);

        }

        Lug.buzz("BpcsDoc",
                 "Returning from Execute Bpcs " + err);

        return errorCode;

    }

    /**
 *  Adds an additional message to the returning error set before reportError is called.
 */

    public void addBpcsMsg(String msgId) {
        // Looks up the host text for msgId and adds it as an Error node to retEnv through the
        // controller, or to altRetMsg when one is given. A null or empty msgId does nothing. Only
        // replacementA is sent as the request Parameter.
        addBpcsMsg(msgId, null, null, null, null);
    }

    public void addBpcsMsg(String msgId, String parm) {
        addBpcsMsg(msgId, null, parm, null, null);
    }

    public void addBpcsMsg(String msgId, Nug altRetMsg,
                           String replacementA, String replacementB, String replacementC) {
        StringBuffer sb = null;

        if(msgId == null || msgId.equals("")) {
            return;
        }

        Nug buffy;
        if(!oldBpcs) {
            // The request shape depends on the route chosen by chkBpcsOld.
            buffy = new Nug(lCreate, lSYS014C);
        } else {
            buffy = new Nug("execute", lBpcsDoc);
            buffy.insTail(new Nug("SYS014C", lProgram));
        }
        buffy.insTail(new Nug(msgId, lErrMsgId));
        buffy.insTail(new Nug(replacementA, lParameter));

        sendBpcs(buffy);
        Nug ef = new Nug(msgId, lError);
        if(bpcsMsg != null) {

            for(Nug x = bpcsMsg.getHead(); x != null; x = bpcsMsg.getNext()) {
                // don't return the message Id in the list of Message parameters
                if(x.eLabel() == lMessageId) {
                    Lug.buzz("Do not");
                    continue;
                }

                String s = x.eS();
                int len = s.length();
                int ind;

                // Up to three % markers are replaced in order by the replacement strings, and a
                // null replacement drops its marker. Example: "Item % not in %" with A "X" and B
                // "Y": the first % at 5 gives "Item X", the next % at 14 gives " not in Y", then
                // the index reaches the length and the result is "Item X not in Y".
                if((ind = s.indexOf("%")) < 0) {
                    ef.insTail(x);
                } else {
                    if(sb == null) {
                        sb = new StringBuffer();
                    } else {
                        sb.setLength(0);
                    }

                    if(ind > 0) {
                        sb.append(s.substring(0, ind));
                    }
                    if(replacementA != null) {
                        sb.append(replacementA);
                    }
                    ++ind;
                    if(ind < len) {
                        // add string between first and second %
                        int bind = ind;
                        if((ind = s.indexOf("%", ind)) < 0) {
                            ind = len;
                        }
                        if(ind > bind) {
                            sb.append(s.substring(bind, ind));
                        }
                        if(ind < len && replacementB != null) {
                            sb.append(replacementB);
                        }
                        ++ind;
                        // add string between second and third %
                        if(ind < len) {
                            bind = ind;
                            if((ind = s.indexOf("%", ind)) < 0) {
                                ind = len;
                            }
                            if(ind > bind) {
                                sb.append(s.substring(bind, ind));
                            }
                            if(ind < len && replacementC != null) {
                                sb.append(replacementC);
                            }
                        }
                    }
                    x.aS(sb.toString());
                    ef.insTail(x);
                }
            }
        }

        if(altRetMsg != null) {
            altRetMsg.insTail(ef);
        } else {
            getMsgXCtrl().reportError(this.retEnv, ef);
        }
    }


    public void sleep(long time) {
        // Sleeps until the total elapsed time reaches the requested time, shortening each retry by
        // the time already spent and ignoring interrupts. Example: for 100 ms interrupted after 30
        // ms, it sleeps 70 ms more.
        long startTime = System.currentTimeMillis();
        long totTime = 0;
        long curWaitTime = time;
        while(totTime < time) {
            try {
                Thread.sleep(curWaitTime);
            } catch(InterruptedException ie) {
            }
            long cTime = System.currentTimeMillis();
            long expiredTime = cTime - startTime;
            totTime += expiredTime;
            curWaitTime -= expiredTime;
            startTime = cTime;
        }


    }

    /**
     * Values are in bytes, as reported by the Java runtime.
     */
    public String getMem() {
        return "Free:  " + Runtime.getRuntime().freeMemory()
               + "  Max: " + Runtime.getRuntime().maxMemory()
               + "  Total: " + Runtime.getRuntime().totalMemory();
    }

    /**
     * Finds errorCode in defErrorTable and adds its text to retEnv through the message handler. An
     * unlisted code adds "Unknown Error " followed by the code, such as "Unknown Error -500",
     * unless retEnv already has MessageDetails, in which case nothing is added. A listed code is
     * added even when details exist. retEnv must be set, and it is returned.
     */
    public Nug reportError() {
       NugCur ncmap =  NugCur.getInst(defErrorTable);
       Nug it = null;
       Nug l;
       String defString = null;
       boolean ignore = false;
       while((it == null) && ((l = ncmap.getNext()) != null)) {
           if(errorCode == l.eI()) {
               it = l;
               Nug tif;
               if(((tif = l.getL(lMessage)) != null)) {
                   defString = tif.eS();
               }
           }
       }

       // MessageDetails means level 2 error; then the default level 1 message is skipped.
       if(defString == null) {
           if(retEnv.getL(lMessageDetails) != null) {
               ignore = true;
           } else {
               defString = ncmap.getHead().getL(lMessage).eS() + errorCode;
           }
       }

       if(!ignore) {

           MsgHandler mh = FactMsgH.getMsgHandlerInst();
           mh.addMsg(errorCode, defString, retEnv, errParm0);
           mh.release();
       }
       ncmap.release();

       return retEnv;
    }

    /**
     * Appends err to the envelope's message details, which the handler locates in retEnv.
     */
    public void setError(Nug err) {
        MsgHandler mh = FactMsgH.getMsgHandlerInst();
        Nug md = mh.getMsgDetails(retEnv);
        md.insTail(err);
        mh.release();
    }

/**
 * Label constants compared by identity (==) against message and instruction labels throughout the
 * class.
 */
public static final Nug  lAcknowledge = Lug.Really("Acknowledge");
public static final Nug  lCreate = Lug.Really("Create");
public static final Nug  lAdd = Lug.Really("Add");
public static final Nug  lAllocate = Lug.Really("Allocate");
public static final Nug  lChange = Lug.Really("Change");
public static final Nug  lConfirm = Lug.Really("confirm");
public static final Nug  lGet = Lug.Really("Get");
public static final Nug  lGetNext = Lug.Really("GetNext");
public static final Nug  lGetList = Lug.Really("GetList");
public static final Nug  lIssue = Lug.Really("Issue");
public static final Nug  lLoad = Lug.Really("Load");
public static final Nug  lPost = Lug.Really("Post");
public static final Nug  lProcess = Lug.Really("Process");
public static final Nug  lReceive = Lug.Really("Receive");
public static final Nug  lRespond = Lug.Really("Respond");
public static final Nug  lShow = Lug.Really("Show");
public static final Nug  lTransfer = Lug.Really("Transfer");
public static final Nug  lMaps = Lug.Really("Maps");
public static final Nug  lSave = Lug.Really("Save");
public static final Nug  lError = Lug.Really("Error");
public static final Nug  lMessage = Lug.Really("Message");
public static final Nug  lMessageId = Lug.Really("MessageId");
public static final Nug  lBpcsDoc = Lug.Really("BpcsDoc");

public static final Nug  lExecute = Lug.Really("Execute");

public static final Nug  lInsert = Lug.Really("Insert");
public static final Nug  lUpdate = Lug.Really("Update");
public static final Nug  lSelect = Lug.Really("Select");
public static final Nug  lDelete = Lug.Really("Delete");
public static final Nug  lQuery = Lug.Really("Query");


public static final Nug  lAction = Lug.Really("Action");

public static final Nug  lResultset = Lug.Really("ResultSet");
public static final Nug  lOrderBy = Lug.Really("Orderby");

public static final Nug  lCriteria = Lug.Really("Criteria");
public static final Nug  lIn = Lug.Really("In");
public static final Nug  lCollection = Lug.Really("Collection");
public static final Nug  lProgram = Lug.Really("Program");

public static final Nug  lOr = Lug.Really("Or");
public static final Nug  lAnd = Lug.Really("And");
public static final Nug  lReplace = Lug.Really("Replace");

public static final Nug  lExecDB = Lug.Really("ExecDB");
public static final Nug  lType = Lug.Really("Type");
public static final Nug  lOpenP = Lug.Really("OpenP");
public static final Nug  lCloseP = Lug.Really("CloseP");
public static final Nug  lSql = Lug.Really("SQL");
public static final Nug  lDistinct = Lug.Really("Distinct");
public static final Nug  lAutoLoad = Lug.Really("AutoLoad");
public static final Nug  lGetMaps = Lug.Really("GetMaps");
public static final Nug  lMetaData = Lug.Really("MetaData");
public static final Nug  lInitialize = Lug.Really("Initialize");
public static final Nug  lMessageDetails = Lug.Really("MessageDetails");
public static final Nug  lLine = Lug.Really("Line");
public static final Nug  lAlias = Lug.Really("Alias");
public static final Nug  lMapping = Lug.Really("Mapping");
public static final Nug  lBpcsStart = Lug.Really("BpcsStart");
public static final Nug  lMember = Lug.Really("Member");
public static final Nug  lStatement = Lug.Really("Statement");
public static final Nug  lSYS014C = Lug.Really("SYS014C");
public static final Nug  lErrMsgId = Lug.Really("ErrMsgId");
public static final Nug  lParameter = Lug.Really("Parameter");
public static final Nug  lCommand = Lug.Really("Command");
public static final Nug  lPing = Lug.really("Ping");
public static final Nug  lDisplay = Lug.really("Display");
public static final Nug  lDataArea = Lug.Really("DataArea");
public static final Nug  lProcessInstruction = Lug.really("ProcessInstruction");
public static final Nug lReference = Lug.really("Reference");
public static final Nug lShutDown = Lug.really("ShutDown");
}
