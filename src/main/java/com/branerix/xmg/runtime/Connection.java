/*
 * Dispatches control messages to handlers for engine statistics, ping, logon and logoff, shutdown,
 * releasing pooled instances, log settings, connection tests, record purges, connection and
 * database listings, and the memory sampling interval. routeMsg matches the message label against
 * the static label nodes at the end of the class and hands the reply envelope to one handler,
 * which appends its results. Logon merges the chosen instance's settings into the shared security
 * settings, rewrites the database library list and looks up the WEB_ENV row. Mutable statics
 * (DEFAULT_LIBRARY, memoryInterval and the memory counters) are shared by every instance; updMem
 * refreshes the counters and engine reports them.
 */
package com.branerix.xmg.runtime;

import com.branerix.xmg.inoutbox.BatchEntryDao;
import com.branerix.xmg.inoutbox.DataSourceFactory;
import com.branerix.xmg.inoutbox.InboxDao;
import com.branerix.xmg.inoutbox.InboxEntry;
import com.branerix.xmg.inoutbox.LxProcessCommand;
import com.branerix.xmg.msghandler.FactMsgH;
import com.branerix.xmg.msghandler.MChan;
import com.branerix.xmg.msghandler.SimpleSock;
import com.branerix.xmg.nug.DecForm;
import com.branerix.xmg.nug.FormatTranslator;
import com.branerix.xmg.nug.FormatXML;
import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

/**
 * This class is specializes the IBMi Mapped Instance to knew information
 */
public class Connection extends BpcsDoc {

	/**
	 * Fallback for shutDown's MaxWait: the number of one-second waits allowed for busy instances
	 * to finish.
	 */
	public static final int MAX_WAIT  =60;

	/**
	 * Mutable and shared by every instance: testLibraryList and getDatabase overwrite it whenever
	 * the instance carries a DefaultLibrary.
	 */
	public static String DEFAULT_LIBRARY="SSAGTLIC83";

	/**
	 * Minimum gap in milliseconds between two memory samples in updMem; the memoryInterval handler
	 * changes it.
	 */
	public static  long memoryInterval = 500;

	public Connection(){
		// do nothing
	}
  
	/**
	 * Routes a message to the handler for its label
	 * @param m
	 * @param mLab
	 * @param rEnv
	 * @return
	 */
  @Override
  public Nug routeMsg(Nug m,Nug mLab,Nug rEnv){
	  Nug rnCode=null;
	  prepRoute(m,mLab,rEnv);
	  boolean didSuper=false;
	  // Labels are compared by reference, so mLab must be the very node held in the matching
	  // constant, not an equal copy.
	  if (mLab==lEngine){
		  rnCode=engine(rEnv);
	  }else if (mLab==lPing){
	    rnCode = ping(rEnv);
	  }else if (mLab==lLogon){
		  rnCode=logon(rEnv);
	  }else if (mLab==lLogoff){
		  rnCode=logoff(rEnv);
	  }else if (mLab==lDelete){
		  rnCode=delete(rEnv);
	  }else if (mLab==lShutDown || m.eS().equalsIgnoreCase("ShutDown")){
		  rnCode=shutDown(rEnv);
	  }else if (mLab==lUnload){
		  rnCode=unload(rEnv);
	  }else if (mLab==lClose){
		  rnCode=close(rEnv);
	  }else if (mLab==lLog){
		  rnCode=log(rEnv);
	  }else if (mLab==lTest){
		  rnCode=test(rEnv);
	  }else if (mLab==lBroadcast){
		  rnCode=broadcast(rEnv);
	  }else if (mLab==lMemoryInterval){
	      rnCode = memoryInterval(rEnv);
      }else if (mLab==lConnections){
		  rnCode=getConnections(rEnv);
	  }else if (mLab==lDatabase){
		    rnCode=getDatabase(rEnv);
	  }else if (mLab==lPurge ){
	      rnCode = purge(rEnv);
	  }else {
		  // Messages the superclass handles skip the error reporting and clearBug below, which
		  // apply only to locally handled labels.
		  didSuper=true;
		  rnCode=super.routeMsg(m,mLab,rEnv);
	  }
	  if (!didSuper){
		  if (errorCode != 0){
			  reportError();
		  }
		  // The database instance is kept while a collection is in progress and cleared otherwise.
		  if (!inCollection){
			  clearBug();
		  }
	  }
	  return rnCode;
  }  
  
  public Nug engine(Nug rE){
     FactMsgX.info(rE);
    // The Runtime node holds the static counters that updMem maintains; it reports what was last
    // sampled and takes no fresh reading.
    Nug runTime = new Nug("", lRuntime);
    rE.insTail(runTime);
    runTime.insTail(receive);
    runTime.insTail(freeMemory);
    runTime.insTail(maxMemory);
    runTime.insTail(totalMemory);
    runTime.insTail(minFreeMemory);
    runTime.insTail(maxMemoryAllocation);
	runTime.insTail(Lug.getStats());
    FactBug.info(rE);
    FactSock.info(rE);
    FactPCML.info(rE);
    rE.insTail(getInstFactStats());
    // getL(lDataArea) finds a DataArea node, which the getInstFactStats call just above supplies,
    // so these two calls must stay after it.
    FactMsgH.info(rE.getL(lDataArea));
    FactBob.info(rE.getL(lDataArea));
    return rE;
  }

  /**
   * Gathers the statistics of each listed pooled-object factory into one DataArea node, in a fixed
   * order.
   */
  public Nug getInstFactStats(){
    Nug data = new Nug("", lDataArea);
    data.insTail(NugCur.getInstFact().getStats());
    data.insTail(BatchEntryDao.getInstFact().getStats());
    data.insTail(DataSourceFactory.getInstFact().getStats());
    data.insTail(InboxDao.getInstFact().getStats());
    data.insTail(InboxEntry.getInstFact().getStats());
    data.insTail(LxProcessCommand.getInstFact().getStats());
    data.insTail(BodBuilder.getInstFact().getStats());
    data.insTail(BodCreator.getInstFact().getStats());
    data.insTail(ExpressionEvaluator.getInstFact().getStats());
    data.insTail(RepeatingElement.getInstFact().getStats());
    data.insTail(DecForm.getInstFact().getStats());
    data.insTail(FormatTranslator.getInstFact().getStats());
    data.insTail(FormatXML.getInstFact().getStats());
    return data;
  }
  public Nug unload( Nug rE){
    // Only the maps are released, and sockets, database and PCML instances stay pooled; delete
    // releases all four kinds and close all but the maps.
    stop(rE,false,false,true,false);
    return rE;
  }
  public Nug delete( Nug rE){
    stop(rE,true,true,true,true);
    return rE;
  }
  public Nug close( Nug rE){
    stop(rE,true,true,false,true);
    return rE;
  }
  public Nug ping(Nug rE){
    // Replies with the route count from FactMsgX, which lets a client check that the engine
    // responds.
    rE.insTail(new Nug(FactMsgX.getRouteCnt(),lPing));
    return rE;
  }

  public Nug logoff(Nug rE){
    msgX.shutDown();
    return rE;
  }

  public Nug shutDown(Nug rE){
    Lug.buzz("Shutdown the world","");
    // The wait limit comes from MaxWait in the message, or MAX_WAIT when it is absent; each round
    // of the second loop sleeps one second.
    Nug mw = msg.getL(lMaxWait);
    int maxWait = mw == null ? MAX_WAIT : mw.eI();
    long cnt = 0;
    // New work is stopped and the system-wide flag is set before waiting, so running work can
    // drain without new work arriving.
    Router.shutdown();
    BpcsDoc.setSystemShutdown(true);
    // Has no upper bound: it sleeps a second at a time until no global class is executing; cnt
    // only numbers the log text and wraps to zero before it overflows.
    while (Router.getGlobalClassExecuting()){ // waiting on any global class to stop at the moment
      if (++cnt == Long.MAX_VALUE){
        cnt = 0;
      }
      Lug.buzz("Sleeping while global classes shutdown "+cnt);
      sleep(1000);
    }
      stop(rE,true,true,true,true);
    cnt = 0;
    // Starts above zero so that the loop body runs at least once.
    int goingOn = 100;
    mw = new Nug();
    // Example: two active database instances, five rows created with three queued, and no active
    // PCML instance give goingOn 2 + (5 - 3) + 0 = 4, so it sleeps, counts one round and clears
    // the pools again.
    while (goingOn > 0 && cnt < maxWait){ // wait while anything is busy
      goingOn = 0;
      FactBug.info(mw);
      goingOn += mw.getL(lDatabaseInst).getL(lActiveDatabaseInst).eI();
      mw.delAll();
      FactBob.info(mw);
      // Rows created minus rows back in the queue gives the rows still in use.
      goingOn += mw.getL(lRow).getL(Lug.lTotCrt).eI() - mw.getL(lRow).getL(Lug.lTotQueIns).eI();
      mw.delAll();
      FactPCML.info(mw);
      goingOn += mw.getL(lPCMLInst).getL(lActivePCMLInst).eI();
      mw.delAll();
      if (goingOn > 0){
        try {
          Thread.sleep(1000);
        }
        catch (InterruptedException itsOK) {
        }
        cnt++;
        stop(rE,true,true,true,true);
      }
    }
    // Reached both when the pools drain and when maxWait rounds run out.
    msgX.setShutDown(true);
    return rE;
  }
  
  /**
   * Purges records older than the given number of days from the named table
   * @param rEnv
   * @return
   */
  public Nug purge(Nug rEnv) {
	    // Needs an Instance with PurgeNumberOfDays and FileName; WhereClause is optional. Without
	    // these, or without security settings, nothing is purged and no error is added.
	    Nug inst = msg.getL(lInstance);
	    Nug inStuff = null;
	    if (inst != null) {
	      inStuff = getMsgXCtrl().getSecStuff();
	      if (inStuff != null && inst.getL(lPurgeNumberOfDays) != null && inst.getL(lFileName) != null) {
	    	Nug numDays = inst.getL(lPurgeNumberOfDays);
	        Nug fileN = inst.getL(lFileName);
	        Nug whereclause = inst.getL(lWhereClause);
	        purgeRecords(inStuff, fileN.eS(),numDays.eI(),whereclause);
	      }
	    }
	    return rEnv;
  }
  
  private void purgeRecords(Nug secStuff, String tableName,int numdays,Nug whereclause) {
    // the table name is pasted into the statements, so it must be a plain (or library-qualified) name
    if (!tableName.trim().matches("[\\w#@$]+(\\.[\\w#@$]+)?")) {
        Log.addLog(334, Log.getInst().getLogText(334) + ":" + tableName, "RecordPurge");
        return;
    }
    Nug updEnv = new Nug();
    String where = null;
    if(whereclause!=null){
    	where = whereclause.eS();
    }
    // The database instance comes from the security settings and must be marked not busy at the
    // end so it goes back to the pool.
    FactBug b = FactBug.getFactBugInst(secStuff, updEnv);
    Statement s1 = null;
    Statement s2 = null;

    try {
        // One timestamp serves both statements, so the age test and the delete measure days from
        // the same moment.
        Timestamp ts = new Timestamp(new Date().getTime());
        String curTime = ts.toString();
    	
        // DAYS gives day numbers, so this yields the age in days of the oldest row's
        // C_CREATED_DATE_TIME; any optional filter is added to the query unchanged.
        String sql = "SELECT DAYS('"+curTime+"') - DAYS(MIN("+tableName+".C_CREATED_DATE_TIME)) AS NUMDAYS from " + tableName;
    	if(where!=null) {
        	sql +=" WHERE "+where;
        }
     	
      s1 = b.getConnection().createStatement();
      ResultSet rs = s1.executeQuery(sql);
      // With no row, or a NULL minimum, which getInt reads as 0, minday stays 0 and the delete is
      // skipped.
      int minday=0;
      if (rs.next()){
    	  minday=rs.getInt(1);
      }
      s1.close();
      rs.close();
      // Example: numdays 30 with the oldest row 45 days old gives 45 > 30, so rows older than 30
      // days are deleted; if the oldest is 20 days old, nothing runs.
      if(minday>numdays) {
	      String sql2 = "delete from " + tableName+" where DAYS('"+curTime+"')- DAYS(C_CREATED_DATE_TIME) > "+ numdays;
	      if(where!=null) {
	        	sql2 +=" AND "+where;
	      }	
	      s2 = b.getConnection().createStatement();
	      s2.executeUpdate(sql2);
	      s2.close();
      }
    }
    catch (SQLException ex) {
        Log.addLog(334, Log.getInst().getLogText(334) + ":" + ex.getMessage(), "RecordPurge");
    }
    finally {
        // Statements already closed in the try block are closed again here, and any exception from
        // close is ignored.
        closeStatement(s1);
        closeStatement(s2);
    }
    
    b.setBusy(false);
  }
  /**
   * Closes the statement if it is present and swallows any SQLException.
   */
  private void closeStatement(Statement s) {
    if (s != null) {
      try {
        s.close();
      } catch (SQLException ignore) {
      }
    }
  }
  public Nug logon(Nug rE){
    Nug inStuff = null;
    NugCur ncin = null;
    Nug inInst = null;
    Nug h;
    if ((h = msg.getL(lInstance)) != null){
		// The Connections map is preferred; the Instance map is used when Connections is missing
		// or has no entries.
		if ((inStuff = fm.factLoadMap(lConnections))==null || inStuff.getHead()==null){
			inStuff = fm.factLoadMap(lInstance);
		}
		ncin = NugCur.getInst(inStuff);
     	// Looks up the requested instance by the name carried in the message's Instance value.
     	if (inStuff != null && (inInst = ncin.getStr(h.eS(),true)) != null ){
     		// The instance name becomes the string value of the shared security settings.
     		msgX.getSecStuff().aS(h.eS());
     		// Missing JDBC base and driver are taken from the current security settings.
     		if (inInst.getL(lJDBCBase)==null){
     			inInst.insTail(secStuff.getL(lJDBCBase));
     		}
     		if (inInst.getL(lJDBCDriver)==null){
     			inInst.insTail(secStuff.getL(lJDBCDriver));
     		}
 			// The WEB_ENV lookup runs only when rewriting the library list left no error in
 			// retEnv.
 			if (testLibraryList(inInst)){
 				testWeb_Env(inInst);
 			}
     		handleHost(inInst);
		}else if (h.getHead() == null){
			errorCode = -110;
			reportError();
     	}
    	// Merged after the map entry, so the settings sent in the message override those from the
    	// map.
    	handleHost(h);
      	if (testLibraryList(secStuff)){
      		testWeb_Env(secStuff);
      	}
    	testCodepage(inStuff);
    }  	    
    // Unless an error is already present, the reply holds a copy of the security settings with
    // both passwords removed, labelled Instance.
    if (rE.getL(lMessageDetails) == null){
    	Nug r = (Nug)secStuff.clone();
    	r.delL(lPassword);
    	r.delL(lDatabasePassword);
    	if (h != null){
    		r.aS(h.eS());
    	}
    	r.aLabel(lInstance);
    	rE.insTail(r);
    }
    if (ncin != null){
    	ncin.release();
    }
    return rE;
  }
  /**
   * Fills missing JDBCBase, JDBCDriver and LXUser in h from the security settings. Each child of h
   * then updates the security child with the same label through aType, or a clone is appended when
   * no such child exists. ECLibrary is stored upper-cased.
   */
  public void handleHost(Nug h){
	Nug securityStf = msgX.getSecStuff();
	NugCur ncsec = NugCur.getInst(securityStf);
	NugCur nchs = NugCur.getInst(h);
	Nug ch;
	Nug cs;
	if (h.getL(lJDBCBase)==null){
		h.insTail(securityStf.getL(lJDBCBase));
	}
	if (h.getL(lJDBCDriver)==null){
		h.insTail(securityStf.getL(lJDBCDriver));
	}
	if (h.getL(lLXUser)==null){
		h.insTail(securityStf.getL(lLXUser));
	}
	while ((ch = nchs.getNext())!=null){
		if ((cs =  ncsec.getL(ch.eLabel()))!=null){
			cs.aType(ch);
		}else {
			ncsec.insTail((Nug)ch.clone());
		}
	}
	if ((cs = ncsec.getL(lECLibrary))!=null){
		cs.aS(cs.eS().toUpperCase());
	}
	ncsec.release();
	nchs.release();
  	
  }
  /**
   * Polling call that sends the next batch of collected log entries back through retEnv, not
   * through the return value, which is always null; map does the same.
   */
  public Nug get(  ) {
    Nug t = new Nug("",   lTransactions);
    long cnt = addLog(t);
    if (cnt > 0) {
      retEnv.insTail(t);
      retEnv.insTail(new Nug(msgX.curLogColl,   lLog));
    }
    return null;
  }
  /**
   * Moves up to logCollCnt entries from the log bag cursor into rBag. Example: with a limit of 3
   * and two entries left, both are moved and the third getNext returns null, so the cursor and
   * counter reset and 2 is returned. With exactly three left, the loop stops on the count and
   * keeps the cursor.
   */
  private long addLog(Nug rBag) {
    long ccnt = 0;
    Nug c=null;
    long pix = msgX.logCollCnt.eL();
    if (msgX.nclogBag != null) {
	    for (; ccnt < pix && (c=msgX.nclogBag.getNext()) != null; ccnt++) {
	
	      rBag.insTail(c);
	      msgX.curLogColl++;
	    }
	    if (c==null){
	      msgX.nclogBag=null;
	      msgX.curLogColl = 0;
	    }
    }
    return ccnt;
  }
  public Nug broadcast(Nug rE){
    // The message itself is added as a log list entry.
    Log.getInst().addLogInt(msg);
    return rE;
  }

  public Nug log(Nug rE) {
    Lug.buzz("Connection log",msg,"");
    Nug monitorLog = msg.getL(lMonitorLog);
    Nug writeLog = msg.getL(lWriteLog);
    Nug clearLog = msg.getL(lClearLog);
    Nug hostLogFile = msg.getL(lHostLogFile);
    Nug console = msg.getL(lConsole);
    Nug logIt = msg.getL(lLog);
    Nug refresh = msg.getL(lRefresh);
    Nug logList = msg.getL(lLogList);
    Nug cLevel = msg.getL(lLevel);
    Log log = Log.getInst();
    // LogView, MessageId and ClrBuffer each return at once, so any other option sent with them is
    // ignored.
    if (msg.getL(lLogView) != null){
      rE.insTail(Log.getInst().getLogList());
      return rE;
    }
    if (msg.getL(lMessageId) != null){
      rE.insTail(Log.getInst().getMasterLogList());
      return rE;
    }
    if (msg.getL(lClrBuffer) != null){
      Log.getInst().setClrBufferedMsgs(true);
      return rE;
    }
    // Each of Level, HostLogFile and WriteLog saves the log list after it changes its setting.
    if (cLevel != null){
      log.setLogLevel(cLevel.eI());
      Log.getInst().saveLogList();
    }
    if (hostLogFile != null){
      log.setLogFile(hostLogFile.eS());
      Log.getInst().saveLogList();
    }
    if (writeLog != null){
      log.setLogEnabled(writeLog.eBoo());
      Log.getInst().saveLogList();
    }
    if (refresh != null){
      log.closeLog();
    }
    if (monitorLog != null){
      // Switching monitoring off removes this client's log row, if there is one, and forgets it.
      if (!monitorLog.eBoo()){
        if (msgX.getLogInt() != null){
          // the row lets go of the socket first, so that deleting it leaves the connection open
          msgX.getLogInt().getL(Log.lLogStatus).aBoo(false);
          msgX.getLogInt().getL(Log.lLogLevel).getL(Log.lBroadcastLog).aO(null);
          log.delLogInt(msgX.getLogInt());
          msgX.setLogInt(null);
        }
      }else if (msgX.getLogInt() == null){
        // A LogList row whose channel writes on the client's socket, known by the client's
        // address and port; it stays inactive until the channel and its Address are in place.
        java.net.Socket cs = msgX.getClientSock().getSocket();
        Nug logInt = log.crtLogListEnt();
        logInt.getL(Log.lLogHost).aS(cs.getInetAddress().getHostAddress());
        logInt.getL(Log.lLogPort).aI(cs.getPort());
        logInt.getL(Log.lLogStatus).aBoo(false);
        // Both message levels come from Level, or 0 when Level is absent.
        log.setLogMsgLevels(cLevel == null ? 0 : cLevel.eI(),cLevel == null ? 0 : cLevel.eI(),logInt);
        log.addLogInt(logInt);
        Nug bl = logInt.getL(Log.lLogLevel).getL(Log.lBroadcastLog);
        Nug a = msg.getL(lSendAddress);
        // The send address is taken from the message's SendAddress when it has an Address,
        // otherwise an empty Address node is used.
        bl.insTail(a != null && a.getL(Log.lAddress) != null ? a.getL(Log.lAddress) : new Nug("",Log.lAddress));
        bl.aO(new SimpleSock(cs));
        logInt.getL(Log.lLogStatus).aBoo(true);
        log.rectifyLogList();
        msgX.setLogInt(logInt);
        // The cursor and counters set up here are what get and map later read from to return the
        // collected log entries in batches.
        msgX.nclogBag = NugCur.getInst(MChan.getMChan().getLogBag());
        msgX.curLogColl = 0;
        Nug lcc;
        // The batch size comes from a positive Collection value, otherwise 1, so addLog moves at
        // least one entry per poll.
        if ((lcc = msg.getL(lCollection)) != null && lcc.eL() > 0){
          msgX.logCollCnt.aL(lcc.eL());
        }else{
          msgX.logCollCnt.aL(1L);
        }
      }
    }
    if (logIt != null){
      if (console != null){
        // The console flag is stored inverted.
        Lug.setDebugConsole(!console.eBoo());
      }
      // Debug output is switched on only for Level 5 with Log true; any other combination turns it
      // off.
      if (cLevel != null && cLevel.eI() == 5 && logIt.eBoo()){
        Lug.setDebug(true);
      }else{
        Lug.setDebug(false);
      }
      Log.getInst().saveLogList();
    }
    if (logList != null){
      // Delete and Add work on the first child of LogList; any other value does nothing.
      if (logList.eS().equals("Delete")){
        Log.getInst().delLogInt(logList.getHead());
      }else if (logList.eS().equals("Add")){
        Log.getInst().addLogInt(logList.getHead());
      }
    }
    rE.insTail(Log.getInst().getLogList());
    Nug ret = Log.getInst().getLogList();
    return rE;
  }

  public Nug map(  ) {
    Nug t = new Nug("",   lTransactions);
    long cnt = addLog(t);
    if (cnt > 0) {
      retEnv.insTail(t);
      retEnv.insTail(new Nug(msgX.curLogColl,   lLog));
    }
    return null;
  }


  /**
   * Each flag releases one kind of pooled instance: fs sockets, fb database instances, pi maps, co
   * PCML instances. For each flag set, the current instance count or map place is added to rE
   * before everything of that kind is deleted.
   */
  private void stop(Nug rE,boolean fs,boolean fb, boolean pi, boolean co){
    if (fs){
      rE.insTail(new Nug(FactSock.getCurIns(),lBpcsInst));
      FactSock.delAll();
    }
    if (fb){
      rE.insTail(new Nug(FactBug.getCurIns(),lDatabase));
      FactBug.delAll();
    }
    if (pi){
      rE.insTail(new Nug(FactMap.getMapPlace(),lUnload));
      fm.delAll();
    }
    if (co){
      rE.insTail(new Nug(FactPCML.getCurIns(),lPCMLInst));
      FactPCML.delAll();
    }
  }
  /**
   * Appends one Status line to the connection test report.
   */
  private void addConnectStatus(String code,Nug rE){
	Nug add = new Nug(code,lStatus);
	rE.insTail(add);
  }
  /**
   * Runs only when the security settings have a host and an ECLibrary but an empty HostCodepage.
   * It sends a Create Ping to the host, then copies the security codepage into the mapped instance
   * if the reply filled it in and the instance's own codepage is still empty.
   */
  public void testCodepage(Nug mappedInstance){
		NugCur mappedInst = NugCur.getInst(mappedInstance);
		NugCur ncsec = NugCur.getInst(secStuff);
		Nug codepage;
		if (ncsec.getL(lHost) != null &&
				ncsec.getL(lECLibrary) != null &&
			  	(codepage=ncsec.getL(lHostCodepage)) != null &&
	  		  	codepage.eS().equals("") )  {
	    Nug ins = new Nug("Create",lPing);
	    sendBpcs(ins);
	    Nug mi;
	  	if ((codepage=ncsec.getL(lHostCodepage)) != null &&
	  			!codepage.eS().equals("") &&
	  			(mi = mappedInst.getL(lHostCodepage)) != null &&
	  		  	mi.eS().equals("")){
	  		mi.aS(codepage.eS());
	  	}
	  }
	  ncsec.release();
	  mappedInst.release();
  }
  /**
   * Returns false only when the WEB_ENV query reports an error, which is then copied into retEnv.
   * When the instance already has a BpcsInst, or has no ECLibrary, nothing runs and the result is
   * true.
   */
  public boolean testWeb_Env(Nug mappedInstance){
	  NugCur ncsec = NugCur.getInst(mappedInstance);
	  Nug bpcsInst = ncsec.getL(lBpcsInst);
	  Nug cs = null;
	  boolean r = true;
	  if ((bpcsInst == null || bpcsInst.eS().equals("")) && (cs = ncsec.getL(lECLibrary)) != null){
		  cs.aS(cs.eS().toUpperCase());
		  Nug execMsg = new Nug("Execute",lBpcsDoc);
		  // quotes in the library name are doubled so it stays a single SQL literal
		  Nug statement = new Nug("Select * from WEB_ENV WHERE LIB='"+cs.eS().replace("'", "''")+"'",lStatement);
		  execMsg.insHead(statement);
		  // The query runs on a separate message controller that uses the mapped instance as its
		  // security settings and is released straight after.
		  MsgXCtrl mX = FactMsgX.getFactMsgXInst();
		  mX.init(null,null,null,null,false,null);
		  mX.setSecStuff(mappedInstance);
		  Nug rE = mX.routeMsg(execMsg);
		  mX.release();
		  if (rE.getLR(lError)!=null){
			  r = false;
			  retEnv.setColl(rE);
		  }else {
			  Nug we;
			  Nug desc;
			  Nug code;
			  // Only a reply without error details that carries a WEB_ENV row with both DESC and
			  // CODE updates the instance's Description and BpcsInst.
			  if (rE.getL(lMessageDetails)==null &&
				  (we = rE.getL(lWEB_ENV)) != null &&
				  (desc = we.getL(lDESC)) != null &&
				  (code = we.getL(lCODE)) != null ){
					  ncsec.replL(new Nug(desc.eS(),lDescription));
					  ncsec.replL(new Nug(code.eS(),lBpcsInst));
			  }
		  }
	  }
	  ncsec.release();
	  return r;		
  }
  public boolean testLibraryList(Nug mappedInstance){
	  NugCur ncsec = NugCur.getInst(mappedInstance);
	  boolean r = true;
	  Nug defaultL = ncsec.getL(lDefaultLibrary);
	  if (defaultL!=null){
		  DEFAULT_LIBRARY=defaultL.eS();
	  }
	  Nug db;
	  int ihost;
	  // Works only on a Database string containing ";"; the text before the first ";" is kept as
	  // the host part.
	  if ((db = ncsec.getL(lDatabase))!=null &&
		  (ihost = db.eS().indexOf(";")) > -1){
		  String dbs = db.eS(); 
		  int ind = dbs.indexOf("libraries");
		  Nug dl;
		  // When no libraries setting is present, the list from the INLIBL data area replaces
		  // everything after the first ";". Example: "H;x=1" with the list "LIBA LIBB" becomes
		  // "H;naming=system;libraries=LIBA,LIBB;".
		  if (dbs!=null &&ind== -1){
			  if ( (dl=loadLibraryList(mappedInstance)) != null &&
				   dl.eS()!=null){
				  String s = dl.eS().trim();
				  // Each space becomes a comma, so runs of spaces inside the list give empty
				  // entries.
				  s=s.replaceAll(" ",",");
				  dl.aS(s);
				  String shost = dbs.substring(0, ihost+1);
				  db.aS(shost+"naming=system;libraries="+dl.eS().trim()+";");
				  ncsec.getL(lDatabase).aS(db.eS());
			  }
		  }else if (dbs.indexOf(DEFAULT_LIBRARY)==-1){
			  StringBuffer buf = new StringBuffer();
			  for (int i = 0;i < ind;i++){
				  buf.append(dbs.charAt(i));
			  }
			  int k;
			  for (k = ind;k < dbs.length() && dbs.charAt(k)!=';';k++){
				  buf.append(dbs.charAt(k));
			  }
			  buf.append( ","+DEFAULT_LIBRARY);
		      while (k < dbs.length()){
				  buf.append(dbs.charAt(k++));
			  }
			  db.aS(buf.toString());
		  }
	  }
	  ncsec.release();
	  // Failures are read from retEnv, where loadLibraryList copies the error when no PCML
	  // instance can be had.
	  if (retEnv.getLR(lError)!=null){
		  r = false;
	  }
	  return r;		
  } 
  /**
   * Runs three steps on a fresh message controller: logon as the named instance, a read of ZPA
   * with key SYS100DT, and the panel test only if the read succeeds. Each step adds Status lines,
   * and errors are merged into rE's MessageDetails.
   */
  public Nug test(Nug rE){
	Nug crit;
	Nug equal;
	Nug ins;
	addConnectStatus("Begin Connection Test",rE);
	if ((crit=msg.getL(lCriteria))!=null &&
		(equal=crit.getL(lEqual))!=null &&
		(ins=equal.getL(lInstance))!=null){
			MsgXCtrl mX = FactMsgX.getFactMsgXInst();
			mX.init(null,null,null,null,false,null);
			addConnectStatus("Logon as Instance "+ins.eS() ,rE);
			Nug bd = new Nug("Logon",lConnection);
			bd.insTail(ins);
			Lug.buzz("insd",bd,"");
			Nug ret = mX.routeMsg(bd);
			addConnectStatus("Begin Database Connection Test",rE);
			ins =  new Nug("ExecDB",lBpcsDoc);
			Nug maps = new Nug(0,lMaps);
			ins.insTail(maps);
			maps.insTail(new Nug(0,lZPA));
			crit = new Nug(0,lCriteria);
			ins.insTail(crit);
			equal = new Nug(0,lEqual);
			crit.insTail(equal);
			equal.insTail(new Nug("SYS100DT",lPkey));
			ret = mX.routeMsg(ins);
			Lug.buzz("Database Return is ",ret,"");
	     	if (!testConnectStatus(ret,rE)){
	     		addConnectStatus("Successful Database Connection",rE);
	     		// if no error from database ok then test panel
    			addConnectStatus("Begin Panel Test",rE);
	     		ins =  new Nug("Create",lTestConnection);
	     		ret = mX.routeMsg(ins);
	    		Lug.buzz("Panel Return is ",ret,"");
	     		if (!testConnectStatus(ret,rE)){
	     			addConnectStatus("Successful Panel Test",rE);
	    		}else{
	     			addConnectStatus("Failed Panel Test",rE);
	    		}
	     	}else{
	     		addConnectStatus("Must have Database Access to continue Tests",rE);
	     	} 
	     	if (mX!=null){
	     		mX.release();
	     	}
	    }
    return rE;
  }
  /**
   * Asks a pooled PCML instance for the INLIBL data area as a char value and returns the value
   * node that fetchDataArea fills in. Returns null, after copying errors into retEnv, when no
   * instance can be had.
   */
  public Nug loadLibraryList(Nug secRef){
    Nug r = null;
	Nug rE = new Nug();
	FactPCML  instance  =  FactPCML.getFactPCMLInst(secRef,rE );
	if (instance != null){
		Nug buffy = new Nug("",lDataArea);
		buffy.insTail(new Nug("INLIBL",lname));
		Nug a1 = new Nug("",lvalue);
		Nug a2 = new Nug("char",ltype);
		Nug t = new Nug("",ldata);
		t.setIA(a1);
		t.setIA(a2);
		buffy.insTail(t);
		instance.fetchDataArea(buffy);		
		// Marked not busy so the PCML instance goes back to the pool before its result is read.
		instance.setBusy(false);
		r = buffy.getL(ldata).getIA(lvalue);
	}else {
		retEnv.setColl(rE);
	}
	return r;
  }
  /**
   * Returns true when env carries MessageDetails. The first error is inserted as it is; later ones
   * have clones of their children appended to the existing details.
   */
  private boolean testConnectStatus(Nug env,Nug rE){
	boolean error = false;
	Nug rErr = rE.getL(lMessageDetails);
	Nug err;
	if (env != null &&
		(err = env.getL(lMessageDetails))!=null){
		error = true;
		if (rErr == null){
			rE.insTail(err);
		}else {
			NugCur ncerr = NugCur.getInst(err);
			Nug x;
			while ((x = ncerr.getNext()) != null){
			  rErr.insTail((Nug)x.clone());
			}
			ncerr.release();
		}
	}
	return error;
  }
  public Nug getConnections(Nug rE){
	Nug connections = new Nug("",lConnections);
	Nug inStuff;
 	// Same fallback from Connections to the Instance map as in logon.
 	if ((inStuff = fm.factLoadMap(lConnections))==null || inStuff.getHead()==null){
		inStuff = fm.factLoadMap(lInstance);
	}
	connections.setColl(inStuff);
	rE.insTail(connections);
	rE.insTail(Lug.getSystemSet());
	// A clone is returned, so removing the passwords leaves the live security settings untouched.
	Nug sec = (Nug)msgX.getSecStuff().clone();
	sec.delL(lPassword);
	sec.delL(lDatabasePassword);
	rE.insTail(sec);
	return rE;
  }  
  /**
   * Does the same no-libraries rewrite as testLibraryList, but on the message's Instance, and
   * returns the updated instance. It never appends DEFAULT_LIBRARY, yet it still overwrites that
   * shared value when DefaultLibrary is present.
   */
  public Nug getDatabase(Nug rE){
  	NugCur ncsec = NugCur.getInst(msg.getL(lInstance));
  	boolean r = true;
  	Nug defaultL = ncsec.getL(lDefaultLibrary);
  	if (defaultL!=null){
  		DEFAULT_LIBRARY=defaultL.eS();
  	}
  	Nug db;
  	Nug dl;
  	int ihost;
  	if ((db = ncsec.getL(lDatabase))!=null &&
  		(ihost = db.eS().indexOf(";")) > -1){
  		String dbs = db.eS(); 
  		int ind = dbs.indexOf("libraries");
  		if (dbs!=null &&ind== -1){
  			if ( (dl=loadLibraryList(ncsec.getColl())) != null &&
  					dl.eS()!=null){
  				String s = dl.eS().trim();
  				s=s.replaceAll(" ",",");
  				dl.aS(s);
  				String shost = dbs.substring(0, ihost+1);
  				db.aS(shost+"naming=system;libraries="+dl.eS().trim()+";");
  				ncsec.getL(lDatabase).aS(db.eS());
  				rE.insTail(ncsec.getColl());
  			}
  		}
  	}
	return rE;
  }    
  
  public Nug memoryInterval(Nug rE){
    Nug mi=msg.getL(lMemoryInterval);
    if (mi != null){
      // Takes effect on the next updMem call, for every instance.
      memoryInterval = mi.eI();
    }
    return rE;
  }
  /**
   * Label nodes shared by all instances; routeMsg compares against these exact objects.
   */
  public static final Nug lInstance = Lug.really("Instance");
  public static final Nug lCriteria = Lug.really("Criteria");
  public static final Nug lEngine = Lug.really("Engine");
  public static final Nug lPing = Lug.really("Ping");
  public static final Nug lLogon = Lug.really("Logon");
  public static final Nug lLogoff = Lug.really("Logoff");
  public static final Nug lShutDown = Lug.really("ShutDown");
  public static final Nug lUnload = Lug.really("Unload");
  public static final Nug lClose = Lug.really("Close");

  public static final Nug lUser= Lug.really("User");
  public static final Nug lPassword= Lug.really("Password");
  public static final Nug lBpcsInst= Lug.really("BpcsInst");
  public static final Nug lHost= Lug.really("Host");
  public static final Nug lPort= Lug.really("Port");
  public static final Nug lDatabase= Lug.really("Database");
  public static final Nug lDatabaseUser= Lug.really("DatabaseUser");
  public static final Nug lDatabasePassword= Lug.really("DatabasePassword");
  public static final Nug lJDBCDriver= Lug.really("JDBCDriver");
  public static final Nug lJDBCBase= Lug.really("JDBCBase");
  public static final Nug lProgramName= Lug.really("ProgramName");
  public static final Nug lBpcsStart= Lug.really("BpcsStart");
  public static final Nug lHostCodepage= Lug.really("HostCodepage");

  public static final Nug lLog = Lug.really("Log");
  public static final Nug lInstanceRef = Lug.really("InstanceRef");
  public static final Nug lCollection= Lug.really("Collection");
  public static final Nug lTransactions= Lug.really("Transactions");
  public static final Nug lMap= Lug.really("Map");
  public static final Nug lSendAddress= Lug.really("SendAddress");
  public static final Nug lReturnAddress= Lug.really("ReturnAddress");
  public static final Nug lPCMLInst = Lug.really("PCMLInst");
  public static final Nug lTest= Lug.really("Test");
  public static final Nug lLevel= Lug.really("Level");
  public static final Nug lConnections= Lug.really("Connections");
  public static final Nug lBuild= Lug.really("Builld");
  public static final Nug lStatus = Lug.really("Status");
  public static final Nug lConnection= Lug.really("Connection");

  public static final Nug lInstanceDoc= Lug.really("InstanceDoc");
  public static final Nug lEqual= Lug.really("Equal");
  public static final Nug lZPA= Lug.really("ZPA");
  public static final Nug lPkey= Lug.really("Pkey");
  
  public static final Nug lTestConnection= Lug.really("TestConnection");
  public static final Nug lWriteLog=Lug.really("WriteLog");
  public static final Nug lMonitorLog=Lug.really("MonitorLog");
  public static final Nug lClearLog=Lug.really("ClearLog");
  public static final Nug lHostLogFile=Lug.really("HostLogFile");
  public static final Nug lConsole=Lug.really("Console");
  
  public static final Nug lECLibrary = Lug.really("ECLibrary");
  public static final Nug lDefaultLibrary = Lug.really("DefaultLibrary");
  public static final Nug lWEB_ENV = Lug.really("WEB_ENV");
  public static final Nug lCODE = Lug.really("CODE");
  public static final Nug lDESC = Lug.really("DESC");
  public static final Nug lDescription = Lug.really("Description");
  public static final Nug lBroadcast=Lug.really("Broadcast");
  public static final Nug lLogView=Lug.really("LogView");
  public static final Nug lMaxWait=Lug.really("MaxWait");
  public static final Nug lBusy=Lug.really("Busy");  
  public static final Nug lDatabaseInst=Lug.really("DatabaseInst");  
  public static final Nug lFactMsgX=Lug.really("FactMsgX");
  public static final Nug lRefresh=Lug.really("Refresh");
  public static final Nug lLogList=Lug.really("LogList");
  public static final Nug lClrBuffer=Lug.really("ClrBuffer");
  public static final Nug lBroadcastLog = Lug.really("BroadcastLog");
  public static final Nug ldata = Lug.really("data");
  public static final Nug lvalue = Lug.really("value");
  public static final Nug lDataArea = Lug.really("DataArea");
  public static final Nug ltype = Lug.really("type");  
  public static final Nug lname = Lug.really("name");
  public static final Nug lFreeMemory = Lug.really("FreeMemory");
  public static final Nug lMaxMemory= Lug.really("MaxMemory");
  public static final Nug lRuntime = Lug.really("Runtime");
  public static final Nug lTotalMemory = Lug.really("TotalMemory");
  public static final Nug lRow = Lug.really("Row");
  public static final Nug lActivePCMLInst = Lug.really("ActivePCMLInst");
  public static final Nug lActiveDatabaseInst = Lug.really("ActiveDatabaseInst");
  public static final Nug lMinFreeMemory = Lug.really("MinFreeMemory");
  public static final Nug lMaxMemoryAllocation = Lug.really("MaxMemoryAllocation");
  public static final Nug lMemoryInterval = Lug.really("MemoryInterval");
  public static final Nug lSystem = Lug.really("System");
  /**
   * Shared counters that engine reports; updMem is the only code here that updates them.
   */
  public static Nug receive = new Nug(0L,lReceive);
  public static Nug freeMemory=new Nug(0L,lFreeMemory);
  public static Nug maxMemory=new Nug(0L,lMaxMemory);
  public static Nug minFreeMemory=new Nug(0L,lMinFreeMemory);
  public static Nug maxMemoryAllocation=new Nug(0L,lMaxMemoryAllocation);
  public static Nug totalMemory=new Nug(0L,lTotalMemory);
  public static final Nug lPurge = Lug.really("Purge");
  public static final Nug lPurgeNumberOfDays = Lug.really("PurgeNumberOfDays");
  public static final Nug lWhereClause = Lug.really("WhereClause");
  public static final Nug lFileName = Lug.really("FileName");
  public static final Nug lLXUser = Lug.Really("LXUser");
  public static long lastSysTime;
  /**
   * Synchronized on the class, so concurrent callers do not lose counts. Each call adds one to
   * receive, wrapping to 0 at Long.MAX_VALUE. Memory is sampled only when more than memoryInterval
   * ms have passed since the last sample. Example: with 500 ms and a sample at 1000, a call at
   * 1400 only counts and a call at 1600 samples. A value of 0 means unset for the minimum free and
   * maximum total.
   */
  public static synchronized void updMem(){
	  long cSysTime = System.currentTimeMillis();
	  long treceive = receive.eL();
	  treceive = treceive == Long.MAX_VALUE ? 0 : treceive+1;
	  receive.aL(treceive);
	  if (cSysTime - lastSysTime > memoryInterval){
		  freeMemory.aL(Runtime.getRuntime().freeMemory());
		  maxMemory.aL(Runtime.getRuntime().maxMemory());
		  totalMemory.aL(Runtime.getRuntime().totalMemory());
		  if (minFreeMemory.eL() <= 0 ||
			  minFreeMemory.eL() > freeMemory.eL()){
			  minFreeMemory.aL(freeMemory.eL());
		  }
		  if (maxMemoryAllocation.eL() <= 0 ||
			maxMemoryAllocation.eL() < totalMemory.eL()){
			  maxMemoryAllocation.aL(totalMemory.eL());
		  }
		  lastSysTime = cSysTime;
	  }
  }  
  
}
