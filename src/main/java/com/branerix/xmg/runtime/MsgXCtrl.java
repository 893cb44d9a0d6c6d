/*
 * Routes XML messages, held as Nug trees, between a client-facing FactSock and a backend socket,
 * and answers each one in a reply envelope. routeMsg wraps or relabels the input, then works
 * through each child message. For each child it picks a command, loads mapping information through
 * checkStuff, and dispatches the child to one of three handlers: a dynamically loaded BpcsDoc
 * subclass, the built-in command branches, or defaultMe. defaultMe either drives a bob or sends a
 * message built by crtNoBob. Backend replies come back through recvHostMsg and routeBobMsg, which
 * may run a pending query through handleMassquery and crtMassquery to build SQL. These methods
 * share per-connection state: retEnv, dbStuff/ncdbStuff, curMsgClass, bpcsRs, bobXMe, bug and
 * querySet. release resets all of it so the instance can be reused.
 */
package com.branerix.xmg.runtime;

import com.branerix.xmg.inoutbox.InboxErrorLog;
import com.branerix.xmg.msghandler.FactMsgH;
import com.branerix.xmg.msghandler.MsgHandler;
import com.branerix.xmg.nug.FormatTranslator;
import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * FactSock instances deliver incoming data to recvHostMsg through the RoutSockListener interface.
 * One instance carries the state of one connection, and release followed by setBusy(false) returns
 * it to a reusable state.
 */
public class MsgXCtrl implements RoutSockListener {
/**
 * SQL fragments that crtMassquery and whereMe append directly to a statement string. The
 * surrounding spaces let them be concatenated without extra separators.
 */
final static String ltAND = " AND ";
final static String ltOR =  " OR ";
final static String eq = " = ";
final static String gt = " > ";
final static String lt = " < ";
final static String neq = " <> ";
/**
 * loadBpcsDoc tries a class name bare, then in the caller's package, then in PACKAGE2, then in
 * PACKAGE3. routeMsg passes PACKAGE as the caller's package when the map information has no
 * Package attribute.
 */
final static String  PACKAGE = "com.branerix.xmg.runtime";
final static String  PACKAGE2 = "com.branerix.xmg.inoutbox";
final static String  PACKAGE3 = "com.branerix.xmg.lx";
// comparison operator of the last where clause built by whereMe
static String cu;

	/**
	 * Stays -1 until setId is called; in this class it is only read into the text of setBusy log
	 * entries.
	 */
	protected long id = -1;
	/**
	 * clearBug and release both reset this to Def_ListCnt, so every new collection starts from the
	 * default of 10.
	 */
	long curListCnt = Def_ListCnt;
	static long Def_ListCnt = 10;
	private boolean initialCapable;
	// request instance/release instance counters
	protected long reqIns;
	/**
	 * Paired with reqIns by setBusy. A request succeeds only while both counters are equal, and a
	 * release only while relIns is below reqIns, so the two differ by exactly one while the
	 * instance is held.
	 */
	protected long relIns;
	
	/**
	 * Static and shared by every instance; advanced once for each message that parses, and read
	 * only for trace text.
	 */
	static long routeCnt = 0;
	
	public long getId() { return this.id; }
	protected void setId(long x) { this.id = x; }
	public long getReqIns() { return reqIns; }
	protected void setReqIns(long x) { this.reqIns = x; }
	/**
	 * Wraps to 0 on reaching Long.MAX_VALUE, so a stored count never holds that value. For
	 * example, reqIns at MAX_VALUE-1 increments to MAX_VALUE and is stored as 0.
	 */
	protected long incReqIns() { if ((reqIns += 1) == Long.MAX_VALUE)
										reqIns = 0;
								return reqIns; 
								}
	public long getRelIns() { return relIns; }
	protected void setRelIns(long x) { this.relIns = x; }
	protected long incRelIns() { if ((relIns += 1) == Long.MAX_VALUE)
										relIns = 0;
								return relIns; 
								}


	public boolean getInitialCapable() { return initialCapable; }
	public void setInitialCapable(boolean x) { initialCapable = x; }
/**
 * Collects the ResultSet and Criteria sections that crtNoBob pulls out of a message.
 * handlequerySet consumes it when the backend replies, setting it back to null before it runs the
 * query.
 */
private Nug querySet = null;
	
	/**
	 * handleAClass falls back to this Class entry when a field map has none. Its value "default"
	 * matches neither "datatype" nor "BPCSDate", so the field takes the plain column branch;
	 * release restores the value.
	 */
	private Nug defAClass = new Nug("default", lclass);
	public static final String jdbcdriver = "com.ibm.as400.access.AS400JDBCDriver";
	public static final String jdbcbase ="jdbc:as400:" ;
public static final String SOAPIHANDLER = "SOAPIHandler";

	/**
	 * Key passed to FactMap.factLoadMap to fetch the map handed to InboxErrorLog after default
	 * handling.
	 */
	public static final Nug lThreadPool = Lug.Really("ThreadPool");
	/**
	 * Replaced with a fresh envelope at the start of every routeMsg call, so entries from an
	 * earlier message never reach a later reply.
	 */
	private Nug retEnv; // return message
	  /**
	   * A null argument is replaced by an empty node labelled BpcsDoc, so later getL and insHead
	   * calls on retEnv always have a node to work on.
	   */
	  public void setRetEnv(Nug x) {
		if (x == null) retEnv = new Nug("", lBpcsDoc);
		else  retEnv = x;
}
	  public Nug getRetEnv() {
return retEnv;
}
	  /** Puts a reference entry at the head of the return envelope, or renames the existing one. */
	  public void setReference(String s, Nug refBody) {
		  if (retEnv != null) {
		Nug reference;
		if ((reference = retEnv.getL(MsgXCtrl.lReference)) == null) {
			reference = new Nug(s, MsgXCtrl.lReference);
			if (refBody != null)
			reference.insHead(refBody);
			retEnv.insHead(reference);
		}
		
		else reference.aS(s);
	}
	  }
		  
	  /**
	   * Returns null both when there is no envelope and when the envelope has no Reference entry.
	   */
	  public Nug getReference() { Nug r = null;
	  		if (retEnv != null) r = retEnv.getL(MsgXCtrl.lReference);
	  		return r;
	  }
	  public void delReference() { 
		  if (retEnv != null)
		  retEnv.delL(MsgXCtrl.lReference);
	  }
////////// re-routable socket to bpcs ////////////////////	
	protected FactSock bpcsRs; // routable socket
	  public FactSock getBpcsFactSock() {
return bpcsRs;
}
public void setBpcsFactSock(FactSock x) {
		bpcsRs = x;
}

/**
 * Assigned from FactBug.getFactBugInst in describe and handleMassquery. clearBug and release hand
 * it back with setBusy(false) and then drop the reference.
 */
private FactBug bug; // data interface
	private BobXMe bobXMe; // facilitating bob execution
	  public BobXMe getBobXMe() {
			return bobXMe;
	}
	public void setBobXMe(BobXMe x) {
			bobXMe = x;
	}

	/**
	 * Handles Next, Get, GetNext, LxEvent, GetList and non-regular Create/Change/Delete/Add when
	 * no business document class loads for the message. The constructor points it back at this
	 * controller.
	 */
	BpcsDoc defBd = new BpcsDoc(); 

	/**
	 * send writes here when the field is set. initilizeBdeSecurity sets it to null, so after
	 * init(url...) replies are only returned and never written.
	 */
	private FactSock clRs; // client facing socket

/** information needed to connect to bpcs:
 * InstanceRef, User, Password, BpcsInst, Host, Port, database settings,
 * JDBC base and driver, ProgramName, BpcsStart, HostCodepage, WebTopProductId, DefaultLibrary.
 */
private Nug securityStf = getDefaultSecurityGroup(); // security stuff
      /**
       * The security group starts as getDefaultSecurityGroup. initilizeBdeSecurity replaces it
       * wholesale, preInit and handleHost edit it, and release rebuilds it. FactSock and FactBug
       * factories receive it when they open connections.
       */
      public Nug getSecStuff() {
 		return securityStf;
 }
 		public void setSecStuff(Nug x) {
 			securityStf = x;
 }
 	/**
 	 * Loaded by checkStuff from FactMap, keyed on the message label plus any type attribute. It is
 	 * kept across messages while that key stays the same.
 	 */
 	Nug dbStuff; // mapping information for the current message
 		       /**
 		        * Set from the base argument in preInit and cleared in initilizeBdeSecurity and
 		        * release; in this class it is only written to trace output.
 		        */
 		       String smgFormatTranslator;

private Nug logInt;
      public Nug getLogInt() {
	return logInt;
  	}
  public void setLogInt(Nug x) {
	logInt= x;
  	}
	/**
	 * The entry of dbStuff that checkStuff matched to the current command and MethodType.
	 * nccurMsgClass is a cursor over it.
	 */
	Nug curMsgClass;
	private boolean displayMode;
	public boolean getDisplayMode() { 
		return this.displayMode; 
		}
	public void setDisplayMode(boolean x) { 
		displayMode = x; 
		}


	Nug inStuff; // instruction sets
	Nug asStuff; // associations stuff
	/**
	 * checkStuff switches this to the Alias attribute of the class's Alias/Line entry when that
	 * attribute is non-empty, and otherwise back to Line.
	 */
	Nug lineAlias = lLine;
	/**
	 * release sets the value back to 10.
	 */
	Nug logCollCnt = new Nug(10);
	NugCur nclogBag;
	long curLogColl;
	/**
	 * Builds a new group on every call, so callers may change the result freely. The Host entry
	 * falls back to an empty string when the local host name cannot be resolved, and Port starts
	 * at 0.
	 */
	public Nug getDefaultSecurityGroup() {
	String host;
	try {host = InetAddress.getLocalHost().getHostName();}
	catch (UnknownHostException uhe) {host = "";}
	Nug securityGrp= 			new Nug("Logon", MsgXCtrl.lMessage);
	securityGrp.insTail(new Nug("", MsgXCtrl.lInstanceRef));
	securityGrp.insTail(new Nug("", MsgXCtrl.lUser));
	securityGrp.insTail(new Nug("", MsgXCtrl.lpassword));
	securityGrp.insTail(new Nug("", MsgXCtrl.lBpcsInst));
	securityGrp.insTail(new Nug(host, MsgXCtrl.lHost));
	securityGrp.insTail(new Nug(0, MsgXCtrl.lPort));
	securityGrp.insTail(new Nug("", MsgXCtrl.ldatabase));
	securityGrp.insTail(new Nug("", MsgXCtrl.ldatabaseUser));
	securityGrp.insTail(new Nug("", MsgXCtrl.ldatabasePassword));
	securityGrp.insTail(new Nug(MsgXCtrl.jdbcbase,  MsgXCtrl.lJDBCBase));
	securityGrp.insTail(new Nug(MsgXCtrl.jdbcdriver,  MsgXCtrl.lJDBCDriver));
	securityGrp.insTail(new Nug("", MsgXCtrl.lProgramName));
	securityGrp.insTail(new Nug("", MsgXCtrl.lbpcsStart));
	securityGrp.insTail(new Nug("", MsgXCtrl.lHostCodepage));
	securityGrp.insTail(new Nug("83", MsgXCtrl.lWebTopProductId));
	securityGrp.insTail(new Nug("SSAGTLIC83", MsgXCtrl.lDefaultLibrary)); 
	return securityGrp;
	}

	  /**
	   * Reset to false by release; nothing else in this class sets it.
	   */
	  boolean ebcMachine = false; // ebcdic character encoding
/**
 * Once true, routeMsg exits the process with System.exit(0) after the reply is sent. It is set by
 * the ShutDown command or by setShutDown.
 */
boolean shutDown;
NugCur ncdbStuff; // nug cursor over map info.
NugCur nccurMsgClass; // nug cursor over the current message class

private BpcsDoc bpcsDoc;
/**
 * Becomes true after a GetList so that the bug survives for the following Get and GetNext
 * messages. Any other command clears it through clearBug.
 */
boolean incollection;

/**
 * Builds a new cursor each time, so nccurMsgClass always walks the class that was just set.
 */
public void setCurMsgClass(Nug x) {
	curMsgClass = x;
	nccurMsgClass = new NugCur(x);
}
public void setBpcsDoc(BpcsDoc x) { bpcsDoc = x; }
public BpcsDoc getBpcsDoc() { return bpcsDoc; }


public long getCurInst() { return curInst; }
public boolean getError() { return inError; }
public void setError(boolean x) { inError = x; }
public boolean getBusy() { return isBusy; }
/**
 * Release succeeds only if the instance is busy and relIns < reqIns; request succeeds only if the
 * counters are equal; any other case logs a failure and leaves the state unchanged. Example: with
 * reqIns=3 and relIns=3, a request makes reqIns 4 and busy true, then a release makes relIns 4 and
 * busy false. A second release logs a failure.
 */
public void setBusy(boolean x) { 
	if (x == false) { 
		if (isBusy && relIns < reqIns) { incRelIns(); isBusy = false; }
		else Log.addLog(0, "Inst Release Failure Id: " + this.getId(), "MsgXCtrl.setBusy");
		}
	else {
		if (relIns != reqIns) {
			 Log.addLog(0, "Inst Request Failure Id: " + this.getId(), "MsgXCtrl.setBusy");
			}
			else {incReqIns(); isBusy = true; }
	} 

}
/**
 * Source of every map lookup in this class: checkStuff, crtNoBob, handleMassquery, crtMassquery
 * and the logon branch all load through it.
 */
FactMap fm = new FactMap();
public FactMap getFactMap() { return fm; }
  /**
   * Returns the cursor over the current map information as a Nug; it is null when checkStuff found
   * no map.
   */
  public Nug getBusinessDoc() {
	return ncdbStuff;
}
  public void setShutDown(boolean x) {
shutDown = x;}
/**
 * data is wrapped in a Nug only when non-null. The entry is built by a pooled MsgHandler, which is
 * released straight after use, and the error node it created is returned.
 */
public Nug reportError(Nug retMsg, int errId, String msg,String data) {
	Nug parameter = data==null?null:new Nug(data);

	MsgHandler mh = FactMsgH.getMsgHandlerInst();
	Nug cerr = mh.addMsg(errId, msg, retMsg, parameter);
	mh.release();
	return cerr;
}
/**
 * Every error lands in one MessageDetails child of retMsg, which is created at the tail on first
 * use.
 */
public Nug reportError(Nug retMsg, Nug error) {
	Nug errors = retMsg.getL(lMessageDetails);
	if (errors == null) {
		errors= new Nug("",lMessageDetails);
		retMsg.insTail(errors);
	}
	errors.insTail(error);
	return error;
}
/**
 * Builds a single line of label/value pairs. bp adds host, port, instance and product id; db adds
 * the JDBC driver and base; pc adds the two library entries. A missing entry still prints its
 * label with blanks. No password entry is read, and nothing is added when securityStf is null
 * because sb stays empty.
 */
public void reportSecurity(Nug error,boolean bp, boolean db, boolean pc ) {
	StringBuffer sb = new StringBuffer();
	  Nug x;
if (securityStf != null) {
	if ((x=securityStf.getL(lInstanceRef)) != null) sb.append("Instance: " + x.eS() + " ");
	else sb.append("Instance:    ");
	if ((x=securityStf.getL(lUser)) != null) sb.append("User: " + x.eS() + " ");
	else sb.append("User:    ");
if (bp) {
	if ((x=securityStf.getL(lHost)) != null) sb.append("Host: " + x.eS() + " ");
	else sb.append("Host:    ");
	if ((x=securityStf.getL(lPort)) != null) sb.append("Port: " + x.eS() + " ");
	else sb.append("Port:    ");
	if ((x=securityStf.getL(lBpcsInst)) != null) sb.append("BpcsInst: " + x.eS() + " ");
	else sb.append("BpcsInst:    ");
	if ((x=securityStf.getL(lWebTopProductId)) != null) sb.append("WebtopProductId: " + x.eS() + " ");
	else sb.append("WebTopProductId:    ");
	
}
if (db) {
	if ((x=securityStf.getL(lJDBCDriver)) != null) sb.append("JDBCDriver: " + x.eS() + " ");
	else sb.append("JDBCDriver:    ");
	if ((x=securityStf.getL(lJDBCBase)) != null) sb.append("JDBCBase: " + x.eS() + " ");
	else sb.append("JDBCBase:    ");
}
if (pc) {
	if ((x=securityStf.getL(lECLibrary)) != null) sb.append("ECLibrary: " + x.eS() + " ");
	else sb.append("ECLibrary:    ");
	if ((x=securityStf.getL(lDefaultLibrary)) != null) sb.append("DefaultLibrary: " + x.eS() + " ");
	else sb.append("DefaultLibrary:    ");
}

	if (sb.length() > 0) error.insTail(new Nug(sb.toString(), lErrInfo));
}	
}
  
	public FactSock getClientSock() { return clRs; }
	public static long getRouteCnt() {
		return routeCnt;
}
/**
 * Wraps to 0 at Long.MAX_VALUE instead of overflowing to a negative count.
 */
public static long incRouteCnt() {
		return routeCnt = routeCnt == Long.MAX_VALUE?0:routeCnt+1;
}
  /**
   * Links the default business document back to this controller so its routing can reach the
   * controller's state.
   */
  public MsgXCtrl() {
	  defBd.setMsgXCtrl(this);
  }
 /** Begin a connection from a socket
  * @param s client socket
  * @param base base used for the format translator
  */
	public void init(Socket s, String base, String jdbcb, String jdbcd, boolean idebug, String defaultInstance) {
		// preInit runs with the current clRs, and the FactSock for s is created only afterwards.
		// So a default-instance logon routed inside preInit happens before the new socket starts
		// reading.
		Lug.buzz("MsgXCtrl", "Past XML Read");
		preInit(clRs, base, jdbcb, jdbcd, defaultInstance);
		if (s != null) {
			if ((clRs= new FactSock(s, this)) != null) clRs.startRead();
		}
} 

/**
 * zpa is later passed to bpcsRs.setZPA, but only when it is positive.
 */
public void init(String url, String webInst, String product, int dateFormat, String usr) {
	String defaultInstance = "NOINSTANCE";
	zpa = dateFormat;
		Lug.buzz("MsgXCtrl", "Past XML Read");
		zpa = dateFormat;
		String user = usr;
		String password = "";
			// The url must begin with two characters, then host, ':', port and ';'. For example,
			// "//hostA:8080;x=FILES,EC83LIB" gives host "hostA" and port "8080".
			int offset = url.indexOf(":");
			int off2 = url.indexOf(";");
			String host =  url.substring(2, offset);  
			String port =  url.substring(offset + 1, off2);
	initilizeBdeSecurity(host, webInst, product, user, password, port, defaultInstance, url);
	
}

/**
 * Replaces the whole security group, including an ECLibrary entry that the default group lacks.
 * The password is whatever the caller passes, and database user and password are left empty.
 */
public void initilizeBdeSecurity(String host, String webInst, String prodId, String user, 
		String password, String webport, String defaultInstance, String url) {
	String base = "";
	clRs = null;
	String jdbcdriver = "com.ibm.as400.access.AS400JDBCDriver";
	String jdbcbase = "jdbc:as400:";
	String db = "//" + host + ";nameing=system;libraries=";
	// Traced with "//h:1;libraries=FILES,EC83LIB": offset is the last '=', off2 is the first ',',
	// so filesLib is "FILES" and db becomes "//h;nameing=system;libraries=FILES;".
	int offset = url.lastIndexOf("=");
	int off2 = url.indexOf(",");
	String ec =   url.substring(off2);
	String filesLib =  url.substring(offset + 1, off2);
	db += filesLib + ";";
	off2 = url.substring(off2).indexOf("83");
	// ec is ",EC83LIB" in the example above, and ecLib is the text after its first "83", here
	// "LIB".
	String ecLib = ec.substring(ec.indexOf("83") + 2);
	smgFormatTranslator = base;
	securityStf =  new  Nug("Logon", MsgXCtrl.lMessage);		
	securityStf.insTail(new Nug(defaultInstance, MsgXCtrl.lInstanceRef));
	securityStf.insTail(new Nug(user, MsgXCtrl.lUser));
	securityStf.insTail(new Nug(password, MsgXCtrl.lpassword));
	securityStf.insTail(new Nug(webInst, MsgXCtrl.lBpcsInst));
	securityStf.insTail(new Nug(host, MsgXCtrl.lHost));
	securityStf.insTail(new Nug(webport, MsgXCtrl.lPort));
	securityStf.insTail(new Nug(db, MsgXCtrl.ldatabase));
	securityStf.insTail(new Nug("", MsgXCtrl.ldatabaseUser));
	securityStf.insTail(new Nug("", MsgXCtrl.ldatabasePassword));
	securityStf.insTail(new Nug(prodId, MsgXCtrl.lWebTopProductId));
	securityStf.insTail(new Nug(jdbcbase,  MsgXCtrl.lJDBCBase));
	securityStf.insTail(new Nug(jdbcdriver,  MsgXCtrl.lJDBCDriver));
	securityStf.insTail(new Nug("", MsgXCtrl.lProgramName));
	securityStf.insTail(new Nug("", MsgXCtrl.lbpcsStart));
	securityStf.insTail(new Nug("", MsgXCtrl.lHostCodepage));
	securityStf.insTail(new Nug("SSAGTLIC83", MsgXCtrl.lDefaultLibrary));
	securityStf.insTail(new Nug(ecLib, MsgXCtrl.lECLibrary));
	
}
/**
 * A null base becomes an empty string, and JDBC base or driver are overridden only by non-empty
 * values. A non-empty default instance triggers a Connection message with value Logon. routeMsg
 * turns that value into the Logon command, which reaches the logon branch and handleHost when no
 * business document class loads.
 */
public void preInit(FactSock rs, String base, String jdbcb, String jdbcd, String defaultInstance) {
	if (base == null) base = "";
	clRs = rs;
	smgFormatTranslator = base;
	if (jdbcb != null && !jdbcb.equals("")) securityStf.getL(lJDBCBase).aS(jdbcb);
	if (jdbcd != null && !jdbcd.equals("")) securityStf.getL(lJDBCDriver).aS(jdbcd);
	Lug.buzz("MsgXCtrl", "BPI Base: " + smgFormatTranslator);
	Lug.buzz("MsgXCtrl", "Process = " + smgFormatTranslator + "Process.xml");
	if (defaultInstance != null && !defaultInstance.equals("")) {
	Nug con = new Nug("Logon", MsgXCtrl.lConnection);
	con.insTail(new Nug(defaultInstance, MsgXCtrl.lInstance));
	routeMsg(con);
	}
} // end preInit method

 /**
  * The reply is serialized into bytes with the platform default charset. It returns null whenever
  * routing returns null, and the translator is released on both paths.
  */
 public InputStream routeMsg(InputStream is) {
 	FormatTranslator ift = new FormatTranslator();
	Nug x= ift.xRead(is);
	String xs;
	InputStream outIs;

	if ((x= routeMsg(x)) != null) {
		xs = ift.toEntireXString(x, false);
		outIs = new ByteArrayInputStream(xs.getBytes());
	}
	else outIs= null;
	ift.release();
	return outIs; 		
}
  /** Routes an xml message given as a string and returns the xml response, or null */
  public String  routeMsg(String instring) {
		// The string is turned into bytes with the platform default charset before parsing; xs
		// stays null when routing returns nothing.
		String xs = null;
	byte[] b= instring.getBytes();
		FormatTranslator ift = new FormatTranslator();
		ift.setInputStream(new ByteArrayInputStream(b));
		Nug x= ift.xRead();

  	if ((x= routeMsg(x)) != null)  xs = ift.toEntireXString(x, false);
  	ift.release();
  	return xs;
  }
  /** Take a message and deliver it as appropriate to client, bpcs mapping class, 
   * or baseclass
   * @param x Nug message
   * @return response
   */
  public Nug routeMsg(Nug x) {
	// Each child of the envelope is handled in turn, and all replies collect in retEnv, which is
	// sent once at the end. Unparseable input yields error -105, is sent at once, and returns
	// null.
	Nug retMsg = null;
  	Nug actType = null;
  	boolean regular = false;
  	boolean noEnvelope = false; // message came without an envelope and was wrapped in one

  	String mypackage = null;
	String swap  = null;
	NugCur ncMsg = NugCur.getInst();
	retEnv= new Nug("", lEnvelope);
	if (x == null) {
		reportError(retEnv, -105, "Bad XML Message",null); 
		Lug.buzz("MsgXCtrl", "Bad XML Message");
		this.send(retEnv);
		ncMsg.release();
		return null;
	}
	
	// Only messages that parsed are counted.
	incRouteCnt();
	Lug.buzz("MsgXCtrl", "routeMsgRouting Message: " + getRouteCnt());
	Lug.buzz("MsgXCtrl", withoutPasswords(x), "Routing");
	int indie;
  	// indexOf must be > 0, so the match has to start after the first character. "SoapEnvelope"
  	// (match at 5) and "Envelope" (match at 1) are both relabelled Envelope.
  	if ((indie = x.eLabel().eS().indexOf("nvelope")) > 0)
  		x.aLabel(lEnvelope);
  	// Envelope and DataArea roots are routed as they are, and the reply carries the same label.
  	// Any other root is wrapped in a new envelope and noEnvelope is set, so that only the first
  	// reply child is sent back unwrapped.
  	if (x.eLabel() ==lEnvelope || x.eLabel() == lDataArea) { 
  		retEnv.aLabel(x.eLabel());
  			}
  	else {
  		// A bare Message root is relabelled WMS4000, with the same value, before it is wrapped.
  		if (x.eLabel() == lMessage) {x.aLabel(lWMS4000); x.aS("WMS4000");}
  		Nug y = new  Nug(0,lEnvelope); 
  		y.insTail(x);
  		x = y;
  		noEnvelope = true;
  	}

	  Nug m;

	  Connection.updMem();
	  ncMsg.setColl(x);
	  while ((m= ncMsg.getNext()) != null) {
		  // Each child's bodid and lxid attributes are cloned into the shared Reference, so the
		  // log entry below and the final log entry carry every child's ids.
		  setReference(m.eLabel().eS(), m.cloneNoKids());
		  
		  Nug h;
		  if ((h= m.getIA(MsgXCtrl.lbodid))!= null)
			  getReference().insTail((Nug)h.clone());
		  if ((h= m.getIA(MsgXCtrl.llxid))!= null)
			  getReference().insTail((Nug)h.clone());
		Log.addLog(204,m.eLabel().eS() + " ", getReference(), withoutPasswords(m), "MsgXCtrl.routeMsg");

			Nug cMsg = null;
			// A name attribute makes that attribute node itself the command, and its lname label
			// later selects SOAPIHANDLER. Otherwise a lower-case actionType attribute is renamed
			// ActionType and moved to the head of the attribute list.
			if ((cMsg = m.getIA(lname))!=null) {
				Lug.buzz("SOA PI " + cMsg.eS());
				}
			else {
			if ((actType = m.getIA(lactionType)) != null) {
				m.getInstaTellMe().delL(lactionType);
				m.getInstaTellMe().insHead(new Nug(actType.eS(), lActionType));
				}
			// The command label is the ActionType value with its first letter upper-cased, so
			// "getList" becomes GetList. Without ActionType the message value is used the same
			// way, and an empty value leaves cMsg null.
			if ((actType = m.getIA(lActionType)) != null){
	  			String sm = actType.eS();
	  			int smlen = sm.length();
	  			if (smlen > 0) {
	  				String sm1 = sm.substring(0, 1);
	  				sm1 = sm1.toUpperCase();
	  				if (smlen > 1) sm = sm.substring(1, smlen);
	  				else sm = "";
	  				cMsg = Lug.Really(sm1 + sm);
	  				}
			}

			if (cMsg == null) {
	  			String sm = m.eS();
	  			int smlen = sm.length();
	  			if (smlen > 0) {
	  				String sm1 = sm.substring(0, 1);
	  				sm1 = sm1.toUpperCase();
	  				if (smlen > 1) sm = sm.substring(1, smlen);
	  				else sm = "";
	  				cMsg = Lug.Really(sm1 + sm);
	  			}
	  		}
			}
			
	  		// A child without a command adds error -105 to the envelope and is skipped; the
	  		// remaining children are still routed.
	  		if (cMsg == null) {
	  			reportError(retEnv, -105, "Bad XML Message ", m.eS()); 
	  			Lug.buzz("MsgXCtrl", "A Null message command was attempted");
	  			continue;
	  			}
	  		
	  		// A collection opened by GetList stays open only for Get and GetNext; any other
	  		// command releases the bug before it runs.
	  		if (incollection && cMsg != MsgXCtrl.lGetNext && cMsg != MsgXCtrl.lGet) {
	  		clearBug();
	  		}
	  		// grab the map stuff for this message
	  		boolean checkedStuff = checkStuff(m, cMsg);
	  			if (dbStuff != null && dbStuff.getIA(lPackage) != null) mypackage = dbStuff.getIA(lPackage, "");
	  			else mypackage = PACKAGE;
	  			// If the map has an entry for the command, the message is regular when that entry
	  			// has an Action child. Otherwise it is regular when the map has no Bob entry. swap
	  			// records the map label for the class-name choice below.
	  			if (ncdbStuff != null) {
	  				swap = ncdbStuff.getColl().eLabel().eS();
	  				 Nug cx;
	  				 if ((cx = ncdbStuff.getL(cMsg)) != null) {
	  					if (cx.getL(lAction) != null) regular = true;
	  					else regular = false;
	  				}
	  				else regular = ncdbStuff.getL(lBob) == null;
	  					
	  			}
	  			// A message that is still not regular becomes regular when the matched class has
	  			// no Bob entry.
	  			if (!regular && curMsgClass != null) regular = curMsgClass.getL(lBob) == null;
	  			// The reply starts as a childless copy of the message, without ActionType, and is
	  			// appended to the envelope before dispatch, so handlers fill it in place.
	  			retMsg = m.cloneNoKids(); // doc with return data if any.
	  			retMsg.mustHaveAInstaTellMe().delL(lActionType);
	  			if (retEnv == null) retEnv = new Nug("", lEnvelope);
	  			retEnv.insTail(retMsg); // return Message
	  			if (bpcsDoc != null) 
	  				Lug.buzz("MsgXCtrl", bpcsDoc.getClass().getName());
	  			// The class name is chosen in three steps, each overriding the last: the message
	  			// label, then the map label, with SOAPIHANDLER for name commands, then a
	  			// MethodType child. Example: a message Item with type attribute X loads map ItemX,
	  			// so whatClass becomes "ItemX".
	  			String whatClass = m.eLabel().eS(); 
	  			String bpcsSname;
	  			if (bpcsDoc != null) {
	  				bpcsSname =  bpcsDoc.getClass().getName();
	  				if ((indie = bpcsSname.lastIndexOf('.')) > -1) bpcsSname = bpcsSname.substring(indie + 1);
	  				Lug.buzz(whatClass + ":" + bpcsSname);
	  				}
	  			else bpcsSname = "";
	  			if (swap != null && !swap.equals(whatClass)) whatClass = swap;
	  			 if (cMsg.eLabel()== MsgXCtrl.lname) {
	  				   whatClass = MsgXCtrl.SOAPIHANDLER;
	  			 }
	  			 
	  			 Nug aType;
	  			 if ((aType = m.getL(MsgXCtrl.lMethodType)) != null)
	  				   whatClass = aType.eS();
	  			 // A business document is loaded only when its simple class name differs from
	  			 // whatClass; a current document with that name is reused. When loading yields
	  			 // null, the built-in command branches below take over.
	  			 if (!bpcsSname.equals(whatClass) && (bpcsDoc = this.loadBpcsDoc(whatClass,mypackage)) == null) {
	  				 if (cMsg == MsgXCtrl.llogon) { // logon message
	  	    		if ((h = m.getL(MsgXCtrl.lInstance)) != null) {
	  	    			Nug inInst = null;
	    				// Settings from the matching Instance map entry are applied first, then
	    				// those in the message's own Instance node. Because replL replaces
	    				// entries, values in the message win.
	    				inStuff = this.fm.factLoadMap(MsgXCtrl.lInstance);
	    				if (inStuff != null && (inInst = inStuff.getStr(h.eS(), true)) != null) 
	    					handleHost(inInst);
	    				handleHost(h);
	    				}
	    			}
    		   	else if (cMsg == MsgXCtrl.lloadClass)
    				   handleloadClass(m, cMsg, retMsg);
    		   	else if (cMsg == MsgXCtrl.lLogoff) {
	    	  		   // Logoff releases everything, including the client socket, so nothing more
	    	  		   // is sent on this connection.
	    	  		   shutDown();
	    	  	   	}
    		   	else if (cMsg == MsgXCtrl.lnext) defBd.routeMsg(m, cMsg, retMsg);
    		   else if (cMsg == MsgXCtrl.lGetNext || cMsg == MsgXCtrl.lGet) {
					defBd.setMsgXCtrl(this);
    		   		defBd.routeMsg(m, cMsg, retMsg);
    							}
    		   	else if (cMsg == MsgXCtrl.lLxEvent) {
					defBd.setMsgXCtrl(this);
    		   		Nug rc = defBd.routeMsg(m, cMsg, retMsg);
    		   		// For LxEvent the whole envelope is replaced by one holding only defBd's
    		   		// result, so earlier replies in this call are dropped.
    		   		retEnv= new Nug("", lEnvelope);
    		   		retEnv.insTail(rc);
    		   	}
    		   		else if (!regular && (cMsg == MsgXCtrl.lCreate || cMsg == MsgXCtrl.lChange || cMsg == MsgXCtrl.lDelete || cMsg == MsgXCtrl.lAdd)) {
						// Only non-regular Create/Change/Delete/Add go to defBd; regular ones fall
						// through to default handling below.
						defBd.setMsgXCtrl(this);
    		   		defBd.routeMsg(m, cMsg, retMsg);
    		   	}
    		   	else if (cMsg == MsgXCtrl.lGetList) {
					defBd.setMsgXCtrl(this);
    		   		defBd.routeMsg(m, cMsg, retMsg);
    		   		// Keeps the bug open after this message so later Get and GetNext can read from
    		   		// the same collection.
    		   		this.incollection = true;
    		   	}
    	  		   else if (cMsg == MsgXCtrl.ldescribe) {
    	  			   retMsg = describe(m,retMsg);
    	  			   } 	  			   
    	  			   else if (cMsg == MsgXCtrl.lShutDown) {
	    	  		   // Only sets the flag; the process exits at the end of routeMsg, after the
	    	  		   // reply has been sent.
	    	  		   retMsg.insTail(new Nug("Shutdown in Progress", MsgXCtrl.lShutDown));
	    	  		   shutDown = true;
	    	  	   	}
    	  		   
    	  		   else if (cMsg == MsgXCtrl.lengine) {
    	  			   retMsg = handleEngine(m,  retMsg);
    	  			}
    	  		   else if (checkedStuff) {
    	  			   // Default handling requires both map information and a message class, as
    	  			   // reported by checkStuff.
    	  			   retMsg = defaultMe(m,  cMsg,  retMsg, mypackage);
    	  	   
    	  	    		Nug map = this.getFactMap().factLoadMap(MsgXCtrl.lThreadPool);
    	  			new InboxErrorLog(retMsg, m, securityStf,  map)  ;
    	  		   }
    	  		   else { retMsg.insTail(new Nug("No Class Exception", lclass)); }
	  				}
	  			else {
		  			// A reused document already points here; only a newly loaded one needs the
		  			// controller set.
		  			if (!bpcsSname.equals(whatClass)) bpcsDoc.setMsgXCtrl(this);
	  				try {
	  				Nug rs = bpcsDoc.routeMsg(m, cMsg, retMsg);
                    // When the returned node's first child holds MessageDetails, that node
                    // replaces both the reply and the whole envelope.
                    if (rs != null) {
                    	if (rs.getHead() != null && rs.getHead().getL(MsgXCtrl.lMessageDetails) != null) {
                    		retMsg = rs;
                    		retEnv = retMsg;
                    	}
                    }
	  				}
	  				
	  				catch (Exception allExcept) {
	  					// Any exception from the business document becomes error -1. The exception
	  					// text and each stack frame are added as Message entries under Messages,
	  					// logged with the Reference, and copied into the reply's MessageDetails.
	  					System.out.println("MsgXCtrl Level Exception");
	  					System.out.println(allExcept.toString());
						Nug er = reportError(retEnv, -1, "Unknown Error",null);
						StackTraceElement[] ste = allExcept.getStackTrace();
						Nug ems = er.getL(MsgXCtrl.lMessages);
						ems.insTail(new Nug(allExcept.toString(), MsgXCtrl.lMessage));
						for (int sti=0; sti < ste.length; sti++) {
							System.out.println(ste[sti].toString());
							ems.insTail(new Nug(ste[sti].toString(), MsgXCtrl.lMessage));
						}
						Log.addLog(1, er, "MsgXCtrl", getReference());
						Nug ne = this.getErrBag(retMsg);
						ne.insTail(er);
					}

				}
   }
			    // From here on m holds the outgoing reply rather than the last child message.
			    m = retEnv;
	  // deliver to the client facing socket
	  if (retEnv != null) {
		  // The Reference is taken out before sending, so replies never carry it, but it is kept
		  // in h for the log entry.
		  Nug h = getReference();
		  delReference();
  		  if (noEnvelope) m = retEnv.getHead();
	  	  send(m);
	  	  if (m != null && m.eLabel() != null)
		  Log.addLog(205, m.eLabel().eS(), h, m, "MsgXCtrl.routeMsg");
	  }
	  // The bug is released after each message unless a GetList left a collection open.
	  if (!this.incollection)
	  clearBug();
	  // Exit happens only after the reply has been sent and logged.
	  if (shutDown) {
		  Log.addLog(108, "System.exit",null, null, "MsgXCtrl.routeMsg");
		  Log.getInst().setDeath(true);
			System.exit(0);
	  }
	  ncMsg.release();
	  return m;
  } // method end routeMsg(Nug x)
  // execute describe command
  public Nug describe(Nug m, Nug r) {
	  // The bug is stored in the field, so clearBug at the end of routeMsg releases it. The result
	  // of the fixed statement is only traced; r comes back unchanged unless an error was added.
	  Nug ret;
	  Nug cStatement = new Nug("describe rcm");

	  if ((bug = FactBug.getFactBugInst(securityStf, r)) != null) {

		  if (dbStuff == null) {
			reportError(r, -102, "Invalid Configuration", null); 

			  		return r;
		  }
			if ((ret = bug.execIt(cStatement, null, m.eLabel(), null, null, null)) != null) {
			Lug.buzz("MsgXCtrl", "Victory");
			}
	  }
		else {
			reportError(r, -1, "UnKnown Error", null); 
		}

	return r;
  }
  
  /**Put bits on the wire*/
  public void send(Nug r) { 
	// Before the client is written to, the backend socket is dealt with. Outside display mode it
	// is marked not busy unless it is in error, then dropped. In display mode it is kept and its
	// execution count is raised.
	if (bpcsRs!=null){
		if (!this.displayMode){
		if (!bpcsRs.getError())
			bpcsRs.setBusy(false);
		bpcsRs = null;
		}
		else bpcsRs.incExecutions();
	}
	if (clRs != null) {
	  	Lug.buzz("MsgXCtrl send", r, "");
		clRs.send(r);
		}
  }
 /**
  * Returns an SQL node built by the bug from the map's MapInfo entry. It is null when there is no
  * map, no MapInfo, no bug, or crtSql returns null.
  */
 public Nug queryStm() {
        String t = null;
        Nug ret = null;
		Nug cMsg;
		if (this.dbStuff != null &&  ((cMsg = this.dbStuff.getL(lmapInfo)) != null)) {
			if (this.bug !=null) {
		 if ((t = bug.crtSql(cMsg,null))!=null)
             ret = new Nug(t, lsql);
			}
			else
            	 Lug.buzz("MsgXCtrl", "Null bug in query !");
		}
        return ret;
    }

  /**
   * Both lookups must match: first the class whose data equals theClass, then the message inside
   * it. A miss at either step returns null.
   */
  public Nug findStatement(Nug dbStuff,Nug theClass,  Nug theMessage) {
	  Nug cClass,   cMsg = null;
		if ((cClass = dbStuff.getData(MsgXCtrl.lclass, theClass)) != null)
		cMsg= cClass.getData(MsgXCtrl.lMessage,theMessage );
		return cMsg;
	  
  }
  public FactSock getBpcsRs(boolean regular, Nug retM,  RoutSockListener rsl, Nug programName, Nug panelName, Nug alias ) { 
		// Outside display mode a held socket is released and replaced on every call; in display
		// mode an existing socket is returned as it is.
		if (bpcsRs != null && !this.displayMode) 
			{bpcsRs.release(); bpcsRs = null;
			}
	  	if (bpcsRs == null) {
			bpcsRs = FactSock.getFactSockInst(this.securityStf, regular, rsl, retM,
	  	  programName, panelName, alias );
	  	}
	  	return bpcsRs;
  }
 /** Runs a message through the default handling: a bob for regular messages,
  * otherwise a message built by crtNoBob sent straight to bpcs.
  * @param cMsg the message
  * @param method message class
  * @param retMsg return message
  * @param mypackage package to load the business document from
  * @return retMsg
  */
 public Nug defaultMe(Nug cMsg, Nug method, Nug retMsg,String mypackage) {
	 // Same regular rule as routeMsg, with one addition: a Bob entry whose boolean value is true
	 // also counts as regular.
	 Nug defProgram = null, defPanel = null, alias = null, c, a;
	 boolean regular  = false;
	 if ((c = this.ncdbStuff.getL(lMapping)) != null) {
		  alias = c.getL(lAlias);
	 }

	 if ((c = ncdbStuff.getL(method)) != null) {
		 if ((a= c.getL(lAction)) != null)
		 regular = true;
		 else 
			 regular = false;
	 }
	 else {
		 Nug badBob;
	 regular = (badBob= ncdbStuff.getL(lBob))== null || badBob.eBoo();
	 }
	// For regular messages a BpcsDoc is loaded if none is current or the current class name lacks
	// "BpcsDoc". It then gets an Initialize message labelled like the input, and a fresh bob is
	// primed with clearBug... clearBob, using the map and class.
	if (regular) {
		if (bpcsDoc != null) 
			Lug.buzz("default current business document", bpcsDoc.getClass().getName());
		String whatClass = "BpcsDoc";
		if (bpcsDoc == null || bpcsDoc.getClass().getName().indexOf(whatClass) < 0) {
		bpcsDoc = this.loadBpcsDoc(whatClass, mypackage);
		}
		if (bpcsDoc != null) {
			bpcsDoc.setMsgXCtrl(this);
			Nug dbMsg = new Nug("Initialize", cMsg.eLabel());

			bpcsDoc.routeMsg(cMsg,dbMsg,retMsg);
			}
		bobXMe = FactBob.getFactBobInst();
		bobXMe.clearBob(cMsg, cMsg, cMsg, this, dbStuff, curMsgClass, retMsg);
		}
	 Nug action;
	 // Program and panel names come from the class's Action entry and go to the socket factory.
	 if (curMsgClass != null && (action = curMsgClass.getL(lAction))!= null) {
	 defProgram = action.getL(lProgramName);
	 defPanel = action.getL(lPanelName);
	 }
	// A held socket is reused; otherwise getBpcsRs opens one. zpa is forwarded only when positive,
	// so its default of -1 is never sent.
	if (bpcsRs != null || (bpcsRs = getBpcsRs(regular, retMsg, this,  defProgram, defPanel, alias)) != null) {
			if (zpa >0) bpcsRs.setZPA(zpa);

			// Non-regular messages go straight to the backend as built by crtNoBob. Nothing is
			// sent when crtNoBob returns null because there is no map information.
			if (!regular) {
				Nug toBpcs = crtNoBob(cMsg,  method);
				if (toBpcs !=null) {
					if (bpcsRs == null)  {
						reportError(retMsg, -100, "Secondary Bpcs connection Initialization Failure", null);
			
					}
					else bpcsRs.send(toBpcs);
				}
			}
			else {
				// Regular messages run through the bob. Backend replies come back through
				// recvHostMsg and routeBobMsg.
				bobXMe.setBpcsSock(bpcsRs);
				bobXMe.jumpStart();
				}
		}
	else if (regular)
		bobXMe.release(false);
	// Outside display mode the socket is released right after dispatch. bobXMe is always dropped,
	// so later backend replies take the handlequerySet path in routeBobMsg.
	if (bpcsRs != null) {
	if (!this.displayMode){
		
	bpcsRs.release();
	bpcsRs = null;
	}
	}
	 bobXMe = null;
	 return retMsg;	 
 }

 public void routeBobMsg(Nug x) { 
	 // With no bob active, a backend reply first runs any pending query and is then forwarded to
	 // the client. With a bob, the reply goes to it together with the current socket, and a null
	 // reply is ignored.
	 if (bobXMe == null) {
		if ((x=handlequerySet(x)) != null) 
		send(x);
	 } 
	 else if (x != null) {
	 bobXMe.setBpcsSock(bpcsRs);
	 bobXMe.routeBobMsg(x);
	 }
}

@Override
public void recvHostMsg(RoutSockEvent e) {
 	// A zero-length event on the client socket means the connection closed, and everything is
 	// released. On the backend socket a zero length marks the socket dead, adds error -106 with
 	// host details, releases the bob with true or otherwise sends the envelope; other data goes to
 	// routeBobMsg.
 	Lug.buzz("MsgXCtrl", "Receive Host message");
 	if (e.getRoutSock() == clRs) {
 		if (e.getLength() == 0) { shutDown();}
 		else { Lug.buzz("recvHostMsg Routing Message","");
 			routeMsg(e.getNug());}
 	}
 	else if (e.getRoutSock() == bpcsRs) {
 		  if (e.getLength() == 0) {
 			 FactSock.deadSock(  bpcsRs);
 			  	bpcsRs = null;
 			  	Nug head;
 			  	// The error goes under the first reply in the envelope, or under the envelope
 			  	// itself when it is empty.
 			  	if ((head = retEnv.getHead()) == null) head = retEnv;
 			  	Nug err = reportError(head, -106, "Bpcs Connection Ended in Failure", null);
 			 		 reportSecurity(err, true, false, false);
 			  	
 			  	if ((e.getNug() != null) && ((head = retEnv.getLR(lMessageDetails)) != null)) {
 			  			head.insTail(e.getNug());
 			  	}
 			  	if (bobXMe != null) {
 			  		bobXMe.release(true);
 			  		bobXMe = null;		  		
 			  	}
 			    else {
 			    	send(retEnv);
 			    	}
 		  }
 	   else {
 		   routeBobMsg(e.getNug());
 	   }
 	}
	else Lug.buzz("recvHostMsg", "Unknown Socket");
}

 /** Loads the mapping information for the message and finds its message class
  * 
  * @param m message
  * @param cMsgLab message class label
  * @return true if both mapping information and a message class were found
  */
 public boolean checkStuff(Nug m, Nug cMsgLab) {
	 // The map key is the message label plus its type attribute; for example, label Order with
	 // type "Hdr" loads map "OrderHdr". The map is reused while its label is the same key, and a
	 // newly loaded map clears the class.
	 boolean dbCode = false;   

	 Nug mLabel = m.eLabel();
	 Nug t;
	 if ((t = m.getIA(MsgXCtrl.ltype)) != null)
		 mLabel = Lug.Really(m.eLabel().eS() + m.getIA(MsgXCtrl.ltype, ""));
	 if (m != null && cMsgLab != null) 
		 Lug.buzz("MsgXCtrl", "checkstuff: " + m.eLabel().eS() + " msg: " + cMsgLab.eS());
	 else Lug.buzz("MsgXCtrl", "checkStuff null entry labels ");

	 Nug boris = null;
	 String fakeType=null;
	 if (m != null) {
		 boris = m.getL(MsgXCtrl.lMethodType);
	 }
	 if (boris != null) fakeType = boris.eS();
	 else fakeType = "";
	 if (dbStuff != null && dbStuff.eLabel() == mLabel) dbCode = true;
	else if ((dbStuff = this.fm.factLoadMap(mLabel))!= null) {
				dbCode = true;
		ncdbStuff = new NugCur(dbStuff);
		curMsgClass = null;
		}
	 else ncdbStuff = null;

	 if (dbCode == true) {
		 // For name commands the whole map serves as the message class.
		 if (cMsgLab.eLabel() == MsgXCtrl.lname) {
			 Lug.buzz("checkStuff found nameType ");
			 curMsgClass = dbStuff;
			 }
		 else {
			 // The class is searched again only when the command or the MethodType value differs
			 // from the current class. A repeated GetList with the same MethodType reuses it.
			 if (curMsgClass == null || curMsgClass.eLabel() != cMsgLab || !curMsgClass.eS().equalsIgnoreCase(fakeType)){
				 Lug.buzz("MsgXCtrl", "reloading current msg class for: " + cMsgLab.eS() + " MethodType: " + fakeType + ":methodname:" + cMsgLab.eSLabel());
									 curMsgClass = null;
									 ncdbStuff.clear();
				
				// The search stops at the first entry labelled with the command whose value equals
				// the MethodType, ignoring case. An Instruction entry whose name attribute equals
				// the command selects the whole map instead.
				while (curMsgClass == null && (boris= ncdbStuff.getNext()) != null) {
					 Lug.buzz("MsgXCtrl Searching MapLabel:"+boris.eLabel().eS() + " MapValue:"+boris.eS()+":");
					 if (boris.eLabel() == cMsgLab  &&  boris.eS().equalsIgnoreCase(fakeType))
										{
												curMsgClass = boris;
												nccurMsgClass = new NugCur(curMsgClass);

				    Lug.buzz("MsgXCtrl", "Found Current Msg Class " + boris.eS() + ":" + boris.eLabel().eS());
				    Nug l, c;
					String s;
					// The line alias follows the matched class: its Alias/Line entry's non-empty
					// Alias attribute, otherwise Line.
					if ((c= nccurMsgClass.getL(lAlias)) != null && (l = c.getL(lLine)) != null && !(s = l.getIA(lAlias, "")).equals("")) lineAlias = Lug.Really(s);
					else lineAlias = lLine;
					}
				    else if (boris.eSLabel().equalsIgnoreCase("Instruction") &&
				    		boris.getIA(lname).eS().equalsIgnoreCase(cMsgLab.eS())) {
				    	curMsgClass = dbStuff;
					}
					}
			 		}
			 }
	 	}
		 else {
	  // With no map information, both cursors and the class are cleared, so later steps see
	  // nothing from an earlier message.
	  nccurMsgClass = null;
		 ncdbStuff= null;
		 curMsgClass = null;
		 Lug.buzz("MsgXCtrl", "No PI found: " + m.eLabel().eS()  );
		 }	 
	 // true only when both map information and a message class were found, which is what lets
	 // routeMsg fall back to defaultMe.
	 return dbStuff != null && curMsgClass != null;
 }

 /**
  * Same matching as checkStuff, but keyed on the bare message label: no type attribute, no
  * name-command case and no Instruction entries.
  */
 public boolean WhylesscheckStuff(Nug m, Nug cMsgLab) {
	 boolean dbCode = false;
	 if (m != null && cMsgLab != null) 
		 Lug.buzz("MsgXCtrl", "checkstuff: " + m.eLabel().eS() + " msg: " + cMsgLab.eS());
	 else Lug.buzz("MsgXCtrl", "checkStuff null entry labels ");

	 Nug boris = null;
	 if (m != null) {
		 boris = m.getL(MsgXCtrl.lMethodType);
	 }
	 String fakeType = null;
	 if (boris != null) fakeType = boris.eS();
	 else fakeType = "";
	 if (dbStuff != null && dbStuff.eLabel() == m.eLabel()) dbCode = true;
	 else if ((dbStuff = this.fm.factLoadMap(m.eLabel())) != null) {
		 dbCode = true;
		 ncdbStuff = new NugCur(dbStuff);
		 curMsgClass = null;
	 }
	 else ncdbStuff = null;

	 if (dbCode) {
		 if (curMsgClass == null || curMsgClass.eLabel() != cMsgLab || !curMsgClass.eS().equalsIgnoreCase(fakeType)) {
			 curMsgClass = null;
			 ncdbStuff.clear();
			 while (curMsgClass == null && (boris = ncdbStuff.getNext()) != null) {
				 if (boris.eLabel() == cMsgLab && boris.eS().equalsIgnoreCase(fakeType)) {
					 curMsgClass = boris;
					 nccurMsgClass = new NugCur(curMsgClass);
					 Nug c, l;
					 String s;
					 if ((c = nccurMsgClass.getL(lAlias)) != null && (l = c.getL(lLine)) != null && !(s = l.getIA(lAlias, "")).equals("")) lineAlias = Lug.Really(s);
					 else lineAlias = lLine;
				 }
			 }
		 }
	 }
	 else {
		 nccurMsgClass = null;
		 ncdbStuff = null;
		 curMsgClass = null;
		 Lug.buzz("MsgXCtrl", "No PI found: " + m.eLabel().eS() + " msg: " + cMsgLab.eS());
	 }
	 return dbStuff != null && curMsgClass != null;
 }

 /** Builds the message sent to bpcs when no bob is used: mapped header and line fields
  * become script statements, result sets and criteria are collected into querySet.
  * @return the message or null if there is no mapping information
  */
 public Nug crtNoBob(Nug cMsg, Nug method) {
	 // The result is a childless copy of the message. It gets a MessageList of the class's Message
	 // entries, mapped header fields folded into one Script, one Script per Line, and unmapped
	 // children copied.
	 Nug r = cMsg.cloneNoKids();
	 Nug bagHeader = null;
	 Nug bagLine = null;
	 Nug mapHeader = null;
	 Nug mapLine = null;
	 String strHeader = null;
	 String strLine = null;
	 Nug mobo = new Nug("", lmessageList);
	 Nug bagAdded = new Nug();
	 Nug hKeep = null;
	 NugCur nchKeep = NugCur.getInst();
	 Nug lKeep = null;
	 NugCur nclKeep = NugCur.getInst();
	 NugCur ncmapHeader = NugCur.getInst();
	 NugCur ncmapLine = NugCur.getInst();
	 NugCur nccMsg = new NugCur(cMsg);
	 NugCur nccField = NugCur.getInst();
	 NugCur nick = NugCur.getInst();
	 NugCur ncc = NugCur.getInst();
	 if (dbStuff == null) return null;
	 r.insTail(mobo);
	 nccurMsgClass.clear();
	 Nug metho;
	 // Every Message entry of the class is linked into MessageList.
	 while ((metho = nccurMsgClass.getNext()) != null) {
		 if (metho.eLabel() == lMessage) mobo.insTail(metho);
	 }
	 Nug theHeader;
	 // Header maps come from the class, otherwise from the map information; only the first loaded
	 // map is used.
	 if ((theHeader = nccurMsgClass.getL(lmaps)) != null || (theHeader = ncdbStuff.getL(lmaps)) != null) {
		 if ((bagHeader = fm.factLoadMassMaps(theHeader)) != null) mapHeader = bagHeader.getHead();
		 ncmapHeader.setColl(mapHeader);
	 }
	 // Field labels listed under Keep are passed through unchanged instead of being turned into
	 // script assignments.
	 if ((hKeep = nccurMsgClass.getL(lkeep)) != null) nchKeep.setColl(hKeep);
	 Nug theLine;
	 if ((theLine = nccurMsgClass.getL(lline)) != null) {
		 nick.setColl(theLine);
		 Nug lineMap = nick.getL(lmaps);
		 if (lineMap == null) lineMap = ncdbStuff.getL(lmaps);
		 if (lineMap != null && (bagLine = fm.factLoadMassMaps(lineMap)) != null) {
			 mapLine = bagLine.getHead();
			 ncmapLine.setColl(mapLine);
		 }
		 if ((lKeep = nick.getL(lkeep)) != null) nclKeep.setColl(lKeep);
	 }
	 Nug c;
	 while ((c = nccMsg.getNext()) != null) {
		 // ResultSet and Criteria children go into querySet, created on first use with value
		 // "query", and never into the outgoing message. A ResultSet also adds a MethodType node
		 // when the class has an entry for the method.
		 if (c.eLabel() == lresultSet) {
			 if (querySet == null) querySet = new Nug("query", cMsg.eLabel());
			 querySet.insTail(c);
			 Nug bork = nccurMsgClass.getL(method);
			 if (bork != null) {
				 bork = new Nug(method.eS(), lMethodType);
				 querySet.insTail(bork);
			 }
			 continue;
		 }
		 if (c.eLabel() == lcriteria) {
			 if (querySet == null) querySet = new Nug("query", cMsg.eLabel());
			 querySet.insTail(c);
			 continue;
		 }
		 // Once a header map exists, a non-Line child survives only when it is kept, or it becomes
		 // a script assignment when mapped. An unmapped one is left out.
		 if (mapHeader != null && c.eLabel() != lline) {
			 Nug cField;
			 if ((cField = ncmapHeader.getL(c.eLabel())) != null) {
				 nccField.setColl(cField);
				 Nug keep;
				 if (nchKeep != null && (keep = nchKeep.getL(c.eLabel())) != null) {
					 r.insTail(c);
					 continue;
				 }
				 strHeader = handleAClass(strHeader, nccField, ncmapHeader, c, bagAdded);
			 }
			 continue;
		 }
		 // Each Line gets its own copy, Script and bagAdded, so duplicate detection works per
		 // line. Line-level ResultSet or Criteria are stored in querySet inside a childless copy
		 // of the line.
		 if (mapLine != null && c.eLabel() == lline) {
			 ncc.setColl(c);
			 Nug rLine = c.cloneNoKids();
			 r.insTail(rLine);
			 strLine = null;
			 bagAdded = new Nug();
			 bagAdded = new Nug();
			 Nug cl;
			 while ((cl = ncc.getNext()) != null) {
				 if (cl.eLabel() == lresultSet) {
					 if (querySet == null) querySet = new Nug("query", cMsg.eLabel());
					 Nug queryLine = c.cloneNoKids();
					 queryLine.insTail(cl);
					 querySet.insTail(queryLine);
					 continue;
				 }
				 if (cl.eLabel() == lcriteria) {
					 if (querySet == null) querySet = new Nug("query", cMsg.eLabel());
					 Nug queryLine = c.cloneNoKids();
					 queryLine.insTail(cl);
					 querySet.insTail(queryLine);
					 continue;
				 }
				 Nug cField;
				 if ((cField = ncmapLine.getL(cl.eLabel())) != null) {
					 nccField.setColl(cField);
					 Nug keep;
					 if (nclKeep != null && (keep = nclKeep.getL(cl.eLabel())) != null) {
						 rLine.insTail(cl);
						 continue;
					 }
					 strLine = handleAClass(strLine, nccField, ncmapLine, cl, bagAdded);
					 continue;
				 }
				 // Line fields without a map entry are copied into the line unchanged.
				 rLine.insTail(cl);
			 }
			 if (strLine != null) {
				 rLine.insTail(new Nug(strLine, lscript));
				 Lug.buzz("MsgXCtrl", strLine);
			 }
			 continue;
		 }
		 // Reached only when no map covers the child, so it is copied unchanged.
		 r.insTail(c);
	 }
	 // The header Script is appended after every other child.
	 if (strHeader != null) {
		 r.insTail(new Nug(strHeader, lscript));
		 Lug.buzz("MsgXCtrl", strHeader);
	 }
	 nchKeep.release();
	 nclKeep.release();
	 ncmapHeader.release();
	 ncmapLine.release();
	 nccMsg.release();
	 nccField.release();
	 nick.release();
	 ncc.release();
	 return r;
 }

 /** Moves the connection settings of h into the security group */
 public void handleHost(Nug h) {
	 // Each known setting is moved, not copied: replL puts it into the security group and it is
	 // deleted from h. Callers therefore see h shrink.
	 NugCur nch = NugCur.getInst();
	 NugCur ncss = NugCur.getInst();
	 Nug ref = new Nug(h.eS(), lInstanceRef);
	 securityStf.replL(ref);
	 Nug g;
	 if ((g = h.getL(lUser)) != null) { securityStf.replL(g); h.delL(g); }
	 // A blank password in the message is not moved, so the stored password stays in place.
	 if ((g = h.getL(lpassword)) != null && h.getL(lpassword).eS().trim().length() > 0) { securityStf.replL(g); h.delL(g); }
	 if ((g = h.getL(lBpcsInst)) != null) { securityStf.replL(g); h.delL(g); }
	 if ((g = h.getL(lHost)) != null) { securityStf.replL(g); h.delL(g); }
	 if ((g = h.getL(lPort)) != null) { securityStf.replL(g); h.delL(g); }
	 if ((g = h.getL(ldatabase)) != null) { securityStf.replL(g); h.delL(g); }
	 if ((g = h.getL(ldatabaseUser)) != null) { securityStf.replL(g); h.delL(g); }
	 if ((g = h.getL(ldatabasePassword)) != null) { securityStf.replL(g); h.delL(g); }
	 if ((g = h.getL(lJDBCBase)) != null) { securityStf.replL(g); h.delL(g); }
	 if ((g = h.getL(lJDBCDriver)) != null) { securityStf.replL(g); h.delL(g); }
	 if ((g = h.getL(lProgramName)) != null) { securityStf.replL(g); h.delL(g); }
	 if ((g = h.getL(lbpcsStart)) != null) { securityStf.replL(g); h.delL(g); }
	 if ((g = h.getL(lHostCodepage)) != null) { securityStf.replL(g); h.delL(g); }
	 nch.setColl(h);
	 ncss.setColl(securityStf);
	 // add the remaining entries that are not already present
	 while ((g = nch.getNext()) != null) {
		 // Leftover entries are appended only if no entry with the same label and value exists, so
		 // repeated logons do not duplicate them.
		 boolean gotit = false;
		 ncss.clear();
		 Nug ss;
		 while (!gotit && (ss = ncss.getNext()) != null) {
			 if (ss.eLabel() == g.eLabel() && ss.eS().equals(g.eS())) gotit = true;
		 }
		 if (!gotit) securityStf.insTail(g);
	 }
	 // passwords are left out of the trace
	 Nug traced = (Nug) securityStf.clone();
	 // Password entries are removed from a clone only, so tracing leaves the real group intact.
	 traced.delL(lpassword);
	 traced.delL(ldatabasePassword);
	 Lug.buzz("MsgXCtrl", traced, "handleHost");
	 nch.release();
	 ncss.release();
 }

 /** Runs the query collected in querySet with the values returned by bpcs */
 public Nug handlequerySet(Nug msg) {
	 // The query runs only when querySet is pending and the reply's first child has no
	 // MessageDetails; the message is always returned unchanged.
	 Nug rmsg = msg;
	 int resCnt = 0;
	 Nug lowerType = nccurMsgClass.getL(lMethodType);
	 Nug result;
	 Nug myError;
	 if (querySet != null && (result = msg.getHead()) != null && (myError = result.getL(lMessageDetails)) == null) {
		 // Existing criteria are nested in a new Criteria node, and each child of the reply's
		 // first node replaces the same-labelled entry in Equal. For example, a reply field
		 // ORDNO=5 becomes the key Equal ORDNO=5.
		 Nug crit = new Nug(0, lcriteria);
		 Nug realCrit = querySet.getL(lcriteria);
		 if (realCrit != null) crit.insTail(realCrit);
		 querySet.insTail(crit);
		 Nug equal = crit.getL(lequal);
		 if (equal == null) {
			 equal = new Nug(0, lequal);
			 crit.insTail(equal);
		 }
		 for (Nug c = result.getHead(); c != null; c = result.getNext()) {
			 resCnt++;
			 equal.replL(c);
		 }
		 if (resCnt > 0) {
			 Nug localQ = querySet;
			 // querySet is cleared before the query runs, so nested calls through checkStuff and
			 // the bug never see it again.
			 querySet = null;
			 if (lowerType != null) localQ.insTail(lowerType);
			 handleMassquery(localQ, result, crit, localQ.getL(lresultSet), lGetList, null, false, false);
		 }
	 }
	 return rmsg;
 }

 /**
  * Turn resultSet, mapping info and criteria into a sql query
  * @return null if can not create
  */
 public Nug crtMassquery(Nug msgCrit, Nug msgResultSet, Nug maps, Nug resultMap, Nug masterMeth,
		 Nug retaincrit) {
	// Builds SELECT from the result set and the master method's ResultSet, FROM from the map
	// labels, WHERE from master and message criteria, and ORDER BY. For example, column entries
	// T.A and T.B, map T and numeric Equal A=5 give "SELECT T.A, T.B FROM T WHERE T.A = 5".
	Nug r = null;
	int cnt = 0;
	String rotund=null;
	Nug eq=null, msgCritEq =null,  retainEq = null, masterCrit=null;
	String frombund=null;
	Nug theRotund =  new  Nug(""); 
	Nug theCnt = new  Nug(0); 
	Nug dork = null;
	boolean trip = false;
	Nug cNug, rNug;
	Nug inSelect = new  Nug(0); 
	String andOr = ltAND;

	NugCur nceq = NugCur.getInst();
	NugCur ncMasterCrit = NugCur.getInst();
	NugCur ncMasterMeth = NugCur.getInst();
	NugCur nccritTable = NugCur.getInst();
	NugCur ncmsgCrt = NugCur.getInst();

	if (masterMeth != null) ncMasterMeth.setColl(masterMeth);

	// Every early return releases all five cursors first.
	if (maps == null) { nceq.release(); ncMasterCrit.release(); ncMasterMeth.release(); nccritTable.release(); ncmsgCrt.release(); return r; }

	if (msgResultSet != null) {

		cNug = msgResultSet.getHead();
		 while (cNug != null) {
			 // A field that the master method also lists is kept out of the select list and sets
			 // trip.
			 if (ncMasterMeth != null && (dork= ncMasterMeth.getL(cNug.eLabel())) != null) // criteria on this is here for master
				 trip = true;
			 if (dork == null && handleSelect(cNug,  null,  maps, theRotund, theCnt,inSelect)) {
				 if ((rNug = mapsSearch(cNug.eLabel(),  maps)) != null) {
				 resultMap.insTail(rNug);
				 }
				  // Fields added to the select list are deleted from msgResultSet, and their map
				  // entries are collected in resultMap; unselected fields stay for the caller.
				  msgResultSet.del();
				cNug = msgResultSet.getAt();
				
			 }
			 else cNug = msgResultSet.getNext();
		
		  }
	 }
	 if (ncMasterMeth != null) {
		 if ((cNug = ncMasterMeth.getL(lresultSet)) != null) {
			 ncMasterMeth.setColl(cNug);
			 while ((cNug = ncMasterMeth.getNext()) != null) {
				 if ((rNug = mapsSearch(cNug.eLabel(),  maps)) != null) {
					 resultMap.insTail(rNug);
					 }
				 handleSelect(cNug,  null,  maps, theRotund, theCnt,inSelect);
			 }
		 }
		 ncMasterMeth.setColl(masterMeth);
	 }
	 // If fields were withheld for the master method and no column was selected, no query is
	 // possible and null is returned.
	 if (trip && theCnt.eI() == 0) 
		{ nceq.release(); ncMasterCrit.release(); ncMasterMeth.release(); nccritTable.release(); ncmsgCrt.release(); return null; } // no content can be produced
	 // With no columns, the query selects every column and every map entry is copied into
	 // resultMap.
	 if (theCnt.eI() == 0) {
		 rotund = "SELECT * ";
		 insertmaps(resultMap, maps);
	 }
	 else { 
		rotund = theRotund.eS();
	}
	  // stringmaps yields null when there are no maps, and then no query is built.
	  frombund = stringmaps(maps);
	  if (frombund == null) { nceq.release(); ncMasterCrit.release(); ncMasterMeth.release(); nccritTable.release(); ncmsgCrt.release(); return null; } // no tables, no query
	  rotund += " FROM" + frombund;

	  cnt = 0;

	  if (msgCrit != null) {
			msgCritEq = msgCrit.getL(lequal);
	  }

	  if (masterMeth != null) {
			ncMasterMeth.setColl(masterMeth);
			// Master criteria groups labelled "Or" (ignoring case) join their conditions with OR,
			// others with AND.
			Nug critTable = getCriteriaTable(masterMeth);
			if (critTable != null) {
			nccritTable.setColl(critTable);
	            while ((masterCrit = nccritTable.getNext()) != null) {
					ncMasterCrit.setColl(masterCrit);

			            while ((eq = ncMasterCrit.getNext()) != null) {
							if (eq.eLabel() == lequal || eq.eLabel() == lgreaterThan ||
									eq.eLabel() == lnotEqual || eq.eLabel() == llessThan) {
								if (masterCrit.eS().equalsIgnoreCase(lor.eS())) andOr= ltOR;
								else andOr =ltAND;
								nceq.setColl(eq);
						if (msgCrit != null) 
							msgCritEq = msgCrit.getL(eq.eLabel());
						Nug keyField;
						while ((cNug = nceq.getNext()) != null) {
							if ((rNug = mapsSearch(cNug.eLabel(), maps)) != null) {
						  // A key from the message criteria is preferred. It is deleted there and
						  // copied into retaincrit for the nested lines; otherwise the map entry's
						  // Value child is used.
						  if (msgCritEq != null &&(keyField = msgCritEq.getL(cNug.eLabel())) != null) {
						  rotund = whereMe( cnt++, rotund, rNug, keyField, eq, andOr);
						  msgCritEq.del();
						  if (retainEq == null) {
							  retainEq = new   Nug(0, eq.eLabel());
							  retaincrit.insTail(retainEq);
						  }
						  retainEq.insTail(keyField);
						  }
						  else if ((keyField = cNug.getL(MsgXCtrl.lvalue)) != null) 
						  rotund = whereMe( cnt++, rotund, rNug, keyField, eq, andOr);
					  }
					}
	  			  }
				  else if (eq.eLabel() == lin) {
					  // An In criterion builds a subquery from the field's own maps, or the map
					  // information's maps, and appends "column in(subquery)" to the WHERE clause.
					  nceq.setColl(eq);
					  while ((cNug = nceq.getNext()) != null) {
						  if ((rNug = mapsSearch(cNug.eLabel(), maps)) != null) {
							  Nug recmaps = cNug.getL(lmaps);
							  if (recmaps == null) recmaps = ncdbStuff.getL(lmaps);
							  Nug recMapload = fm.factLoadMassMaps(recmaps);
							  Nug recResultSet = null;

					          Nug recRotund =
					        	  crtMassquery( null, recResultSet , recMapload, new Nug(0, lmaps), cNug, retaincrit);
					          if (eq.eS().equalsIgnoreCase(lor.eS())) andOr= ltOR;
					            else andOr =ltAND;
					          if (recRotund != null && recRotund.eS()!= null) {
					        	  rotund += " ";
					        	  if (cnt++ >0)
					        	  rotund += andOr;
					        	  rotund += rNug.eS()  + " in(" + recRotund.eS() + ")";
					          }
						  }
					  }
				  
				  }
			}
	           }
	  	  ncMasterCrit.clear();
	  	}
	  }

	  // Message criteria add conditions after the master ones; cnt carries on, so WHERE appears
	  // only once.
	  if (msgCrit != null) {
	  ncmsgCrt.setColl(msgCrit);
	  Nug eachMsgCrit;
	  while ((eachMsgCrit = ncmsgCrt.getNext()) != null) {

	  for (eq = eachMsgCrit.getHead(); eq != null; eq = eachMsgCrit.getNext()) {
		  if (eq.eS().equalsIgnoreCase(lor.eS())) andOr= ltOR;
			else andOr =ltAND;
			if (eq.eLabel() == lequal || eq.eLabel() == lgreaterThan ||
					eq.eLabel() == lnotEqual || eq.eLabel() == llessThan) {
				for (cNug = eq.getHead(); cNug != null; cNug = eq.getNext()) {
				if ((rNug = mapsSearch(cNug.eLabel(), maps)) != null) {
					rotund = whereMe( cnt++, rotund, rNug, cNug, eq, andOr);
					}
				}
			}
	  }
	  } // foreach criteria message

	  // order by
	  if ((msgCrit != null && (eq = msgCrit.getL(lorderby)) != null) ||
			  (ncMasterMeth != null && (eq = ncMasterMeth.getL(lorderby)) != null)) {
		  // ORDER BY comes from the message criteria, otherwise from the master method, and is
		  // applied only when msgCrit is non-null.
		  cnt=0;
			nceq.setColl(eq);
	     while ((cNug = nceq.getNext()) != null) {
			if ((rNug = mapsSearch(cNug.eLabel(), maps)) != null) {
				if (cnt >0) 
					rotund += ", ";
				else rotund +=" ORDER BY ";
				cnt++;
				rotund += rNug.eS();
			}
	     }
	  }
	  }
	// r is always non-null here, even for an empty statement.
	if (rotund != null) r = new   Nug(rotund, lsql);
	else r = new   Nug("", lsql);
	nceq.release();
	ncMasterCrit.release();
	ncMasterMeth.release();
	nccritTable.release();
	ncmsgCrt.release();
	return r;
}
/** Take the maps table and the query definition and return results.
 * 
 * @param m statement information
 * @param retMsg return message
 * @param msgCrit criteria registered at the message level
 * @param msgResultSet
 * @param cMsg message class
 * @param retaincrit requested criteria that still has to be fulfilled
 * @param saveResults if true, rows are not read into retMsg and the bug stays busy
 * @param ignoreDb skip loading the mapping information
 * @return retMsg
 */
public Nug handleMassquery(Nug m, Nug retMsg, Nug msgCrit,
		Nug msgResultSet, Nug cMsg,
		 Nug retaincrit,boolean saveResults,
		 boolean ignoreDb) {
	// lineEnvelope starts as the reply and later moves to the reply's first child, so nested lines
	// read rows under it.
	Nug retHeadStuff = null;
	Nug lineEnvelope = retMsg;
	Nug theHeader = null;
	Nug mapHeader = null;
	Nug littleMap = new Nug(0, lmaps);
	Nug maps = null;
	Nug boris = null;
	Nug littlemapset = new Nug(0);
	NugCur ncTheHeader = NugCur.getInst();

	if (retaincrit == null) 
		retaincrit = new Nug(0, lcriteria);
	  // Nothing runs without a bug; the reply comes back as it is.
	  if ((bug = FactBug.getFactBugInst(securityStf, retMsg)) != null) {

		// Nested calls pass ignoreDb so that the map information and class chosen by the outer
		// call stay in place.
		if (!ignoreDb) {
		if (!checkStuff(m, cMsg)) {
			reportError(retMsg, -111, "Invalid Configuration", null); 
			return retMsg;
		}
			Lug.buzz("MsgXCtrl", "Back from CheckStuff 1");
		}
	
			// The header entry is the class's entry for cMsg, or else the class itself. Maps come
			// from that entry, the class, or the map information, in that order.
			if (cMsg != null) boris = nccurMsgClass.getL(cMsg);

			theHeader = curMsgClass;
			if (boris != null){
				mapHeader = boris.getL(lmaps);
				theHeader = boris;
				}
			if (mapHeader == null) mapHeader = nccurMsgClass.getL(lmaps);
			if (mapHeader == null) mapHeader = dbStuff.getL(MsgXCtrl.lmaps);
			maps = fm.factLoadMassMaps(mapHeader);
			if (littleMap == null) 
				littleMap = new Nug("0");
			littlemapset.insTail(littleMap);
			bug.checkInit(maps);

			Nug cStatement;
			// Rows are read stripped when the reply already carries the message label; otherwise
			// they are read under the reply, whose first child becomes the envelope for lines.
			if ((cStatement = crtMassquery(msgCrit, msgResultSet, maps, littleMap, theHeader, retaincrit)) != null) {
				if ((retHeadStuff = bug.execIt(cStatement, littlemapset, m.eLabel(), maps,null,null)) != null) {
				if (!saveResults) {
					if (retMsg.eLabel() == m.eLabel()) {
						bug.readRowsStrip(retMsg);
					}
					else {
						bug.readRows(retMsg);
						if ((lineEnvelope = retMsg.getHead()) == null)
							lineEnvelope = retMsg;
					}
				}
				}
				}
			// With saveResults the bug stays busy so the caller can read the rows itself.
			if (!saveResults) bug.setBusy(false);
			// Each result-set line with a matching header entry runs its own query. Its criteria
			// come from the message or are created empty, and the retained criteria are moved in,
			// emptying retaincrit.
			if (msgResultSet != null && theHeader != null) {
				ncTheHeader.setColl(theHeader);
				for (Nug qryLine = msgResultSet.getHead(); qryLine != null; qryLine = msgResultSet.getNext()) {
					ncTheHeader.clear();
					Nug curHeader;
				if ((curHeader = ncTheHeader.getL(qryLine.eLabel())) != null) {
					Nug creq, cmeq, cv, lineCrit;
						if (msgCrit == null || (lineCrit = msgCrit.getL(qryLine.eLabel())) == null
								|| (lineCrit =lineCrit.getL(lcriteria))  == null) 
							 lineCrit = new Nug(0, lcriteria);
						 
						// move the retained criteria into the line criteria
						for (creq = retaincrit.getHead(); creq != null; creq = retaincrit.getNext()) {
						cmeq=null;
							for (cv = creq.getHead(); cv != null; cv = creq.getAt()) {
							    if (cmeq==null) {
									if ((cmeq = lineCrit.getL(creq.eLabel()))== null) {
										cmeq = creq.cloneNoKids();
										 lineCrit.insTail(cmeq);
									}
							    }
							cmeq.insTail(cv);
							creq.del();
							}
						}
						
					handleMassquery(qryLine, lineEnvelope, lineCrit, qryLine, qryLine.eLabel(), retaincrit,saveResults,true);
		}
				}
	}
	}
	  
	  			ncTheHeader.release();
	  			return retMsg;
  } // end handleMassquery

  // look for mapping up the train
  public Nug mapsSearch(Nug thisLabel, Nug maps) {
	  // Two passes: direct children of every map first, then a recursive getLR search. So a direct
	  // hit in a later map wins over a nested hit in an earlier one, and null means no map has the
	  // label.
	  Nug cMap =null, iNug = null;
	NugCur mc = NugCur.getInst();
	NugCur nc = NugCur.getInst(maps);

		while (iNug == null && ((cMap = nc.getNext()) != null)) {
			mc.setColl(cMap);
			iNug = mc.getL(thisLabel);
		}
		if (iNug == null) {
			nc.clear();
			while (iNug == null && ((cMap = nc.getNext()) != null)) {
				mc = new NugCur(cMap);
				iNug = mc.getLR(thisLabel);
			}
		}
		mc.release();
		nc.release();
		return iNug;
	}
  /**
   * Copies every entry of every map into resultArea, so a SELECT * result map covers all columns.
   */
  public Nug insertmaps(Nug resultArea, Nug maps) {

	  Nug cMap=null,iNug = null;
	  NugCur nc = NugCur.getInst(maps);
	  NugCur mc = NugCur.getInst();
	  while ((cMap= nc.getNext()) != null) {
		  mc.setColl(cMap);
		  while ((iNug = mc.getNext())!= null) {
			  resultArea.insTail(iNug);
		  }
	  }
	  mc.release();
	  nc.release();
	  return resultArea;
  }
  public String stringmaps(Nug maps) {
	  // Joins the map labels into a table list; maps T1 and T2 give " T1,T2", and null means there
	  // were no maps.
	  String result=null;
	  Nug cMap=null;
	  NugCur nc = NugCur.getInst(maps);
	  while ((cMap= nc.getNext()) != null) {
		  if (result == null) result = " ";
		  else result +=",";
		  result +=  cMap.eLabel().eS();	  

	  }
	  nc.release();
	  return result;
}  
  /**
   * @return modified rotund
   */
  public String whereMe(int cnt, String rotund,  Nug iNug, Nug keyField, Nug equ, String andOr) {
	  // The first condition opens with WHERE and later ones with andOr. LessThan, GreatThan and
	  // NotEqual choose the operator, and anything else uses " = ".
	  Nug cType;
	  NugCur ncTellMe;
	  String cu;
	  
		  if (cnt > 0) rotund += andOr;
		  else rotund += " WHERE ";
		  
		  ncTellMe= NugCur.getInst();
		  ncTellMe.setColl(iNug.getTellMe()); // descriptive bits of the column
		  cu = eq;
if (equ.eLabel()== llessThan) cu = lt;
else if (equ.eLabel()== lgreaterThan) cu = gt;
else if (equ.eLabel()== lnotEqual) cu = neq;
		  // The local cu shadows the static field, hence the qualified name to publish the
		  // operator.
		  MsgXCtrl.cu = cu;
		  // Values are written bare only when the column has a dbtype other than CHAR, VARCHAR,
		  // BINARY or DATE; otherwise they are quoted. For example, a char column C with value A'B
		  // gives " WHERE C < 'A''B' ".
		  if ((cType = ncTellMe.getL(ldbtype)) != null &&
				   (cType.eI() != java.sql.Types.CHAR && 
				   cType.eI() != java.sql.Types.VARCHAR &&
				   cType.eI() != java.sql.Types.BINARY &&
				   cType.eI() != java.sql.Types.DATE)) 
				  rotund += iNug.eS() + cu + keyField.eNs();
		  else rotund += iNug.eS() + cu + '\'' + quoteSql(keyField.eS()) + "' ";
		  ncTellMe.release();

		  return rotund;
  }
  // doubles single quotes for use inside an sql string literal
  private static String quoteSql(String s) {
	  // null stays null; every single quote becomes two, e.g. A'B becomes A''B.
	  return s == null ? null : s.replace("'", "''");
  }
  // copy of a message without password entries, for tracing
  private static Nug withoutPasswords(Nug n) {
	  // Recursive copy that drops Password and DatabasePassword entries at any depth; used only
	  // for traces and logs.
	  Nug t = n.cloneNoKids();
	  NugCur nc = NugCur.getInst(n);
	  Nug c;
	  while ((c = nc.getNext()) != null)
		  if (c.eLabel() != lpassword && c.eLabel() != ldatabasePassword) t.insTail(withoutPasswords(c));
	  nc.release();
	  return t;
  }
  // loads a class by name and instantiates it only if it is a business document
  private static BpcsDoc newBpcsDoc(String name) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
	  // Passing false to forName leaves a class uninitialized until the type check passes.
	  // Rejecting a non-BpcsDoc class as ClassNotFoundException lets loadBpcsDoc move on to the
	  // next package.
	  Class<?> k = Class.forName(name, false, MsgXCtrl.class.getClassLoader());
	  if (!BpcsDoc.class.isAssignableFrom(k)) throw new ClassNotFoundException(name);
	  return (BpcsDoc) k.newInstance();
  }
  	/**
  	 * Appends status from the bug and socket factories to the reply.
  	 */
  	public Nug handleEngine(Nug m, Nug retMsg) {
	       	FactBug.info(retMsg);
 	FactSock.info(retMsg);
  		return retMsg;
  	}

/** load a business document class
 * @param theName Class Name, tried as given, in mypackage, then in the inoutbox and lx packages
 * @param mypackage package to try
 * @return instantiated bpcs Mapping class or null
 */ 
 public BpcsDoc loadBpcsDoc(String theName, String mypackage) {
	  // For name Order and package a.b, the tries are "Order", "a.b.Order", then PACKAGE2 and
	  // PACKAGE3 with ".Order". The error codes only decide whether to try again, and null is
	  // returned when all four fail.
	  BpcsDoc bd = null;
		int r = 0;
		// A null package becomes an empty string, so the second try looks for ".Order".
		if (mypackage == null) mypackage = "";
		try {

			Lug.buzz("LoadBpcsDoc: " + theName);
			bd = newBpcsDoc(theName);
		}
		catch (InstantiationException e) { r = -2;}
		catch (IllegalAccessException a) { r = -1; }
		catch (ClassNotFoundException e) { r = -3; 
		}
		if (r != 0) {
		 try {
			 r = 0;
			 String packageName = mypackage + "." + theName;
				Lug.buzz("LoadBpcsDoc: " + packageName);
			 bd = newBpcsDoc(packageName);

		 }
			catch (InstantiationException e) { r = -2;}
			catch (IllegalAccessException a) { r = -1; }
		 		catch (ClassNotFoundException e) { r = -3; 
		  } 
		} 
		if (r != 0) {
			 try {
				 r = 0;
				 mypackage = MsgXCtrl.PACKAGE2;
					String packageName = mypackage + "." + theName;
					Lug.buzz("LoadBpcsDoc: " + packageName);
				 bd = newBpcsDoc(packageName);
			 }
				catch (InstantiationException e) { r = -2;}
				catch (IllegalAccessException a) { r = -11; }
				catch (ClassNotFoundException e) { r = -3; }
			} 
   if (r != 0) {
	 try {
		 r = 0;
		 mypackage = MsgXCtrl.PACKAGE3;
		 String packageName = mypackage + "." + theName;
			Lug.buzz("LoadBpcsDoc: " + packageName);
			 bd = newBpcsDoc(packageName);
			 
	 }
		catch (InstantiationException e) { r = -2;}
		catch (IllegalAccessException a) { r = -11; }
  		catch (ClassNotFoundException e) { r = -3; }
	} 

		return bd;
  }
   /**
    * Appends columns to the select list kept in theRotund, counting them in theCnt. inSelect
    * prevents the same label being added twice, and a duplicate returns false. Associate entries
    * expand to each child found in maps, and datatype entries to each non-Class child.
    */
   public boolean handleSelect(Nug cNug, Nug iNug, Nug maps, Nug theRotund, Nug theCnt, Nug inSelect) {
		  boolean rCode = false;
		  Nug iKid;
		  NugCur ncINug = NugCur.getInst();
		  String rotund;
		  Nug dataType = null;
		  // For example, with theCnt at 1 and list "SELECT T.A", entry T.B makes "SELECT T.A, T.B"
		  // and theCnt 2.
		  if (iNug != null || (iNug = mapsSearch(cNug.eLabel(),  maps)) != null) {
			  dataType =iNug.getL(lclass);
			    if (iNug.eLabel() == MsgXCtrl.lassociate) {
					ncINug.setColl(iNug);
			        while ((iKid = ncINug.getNext()) != null) {
			        	Nug iAsscKid;
						if ((iAsscKid = mapsSearch(iKid.eLabel(), maps)) != null) {
							rCode = handleSelect(iKid, iAsscKid,  maps, theRotund, theCnt, inSelect);
						}
			        }
			        }
			  else if (dataType != null && dataType.eS().equalsIgnoreCase("datatype")) {
					ncINug.setColl(iNug);
				        while ((iKid = ncINug.getNext()) != null) {
				        	if (iKid.eLabel() != lclass)
				        		rCode = handleSelect(cNug, iKid,  maps, theRotund, theCnt, inSelect);
				        }
			  }
			  else {
				   Nug inSelectAlready;
					if ((inSelectAlready = inSelect.getL(iNug.eLabel())) == null) {
			        if (theCnt.eI() == 0)
			        	rotund = "SELECT ";
			        else rotund = theRotund.eS() + ", ";
			        rotund += iNug.eS();
			        theCnt.aI(theCnt.eI()+1);
			        inSelect.insTail(iNug);
			        theRotund.aS(rotund);
			        rCode = true;
					}
			        }
		  }
		  ncINug.release();
		  return rCode;
		  }
   /**
    * Builds "column = value" assignments joined with " , "; bagAdded stops a field label from
    * being added twice. Datatype entries recurse into their mapped children, BPCSDate fields
    * become yyyymmdd, and other fields are quoted unless their dbtype is non-character.
    */
   public String handleAClass(String strHeader, NugCur nccField, NugCur ncmapHeader, Nug c, Nug bagAdded) {
		  Nug c2, theClass;
		  Nug littlecField;
		  Date darf;
		  GregorianCalendar gc;
		  String extraMo0, extraDa0;
		  NugCur nclittleC;
			 if ((theClass = nccField.getL(lclass)) == null) theClass = this.defAClass;
			 nclittleC = NugCur.getInst();
			 if ((c2 = bagAdded.getL(c.eLabel())) == null) {
				 if (theClass.eS().equalsIgnoreCase("datatype")) {
					  for (c2 = c.getHead(); c2 != null; c2 = c.getNext()) {
						  if (c2.eLabel() != MsgXCtrl.lclass) {
							 	if ((littlecField = nccField.getL(c2.eLabel())) != null) {
									nclittleC.setColl(littlecField);
								  strHeader=handleAClass(strHeader, nclittleC, ncmapHeader,  c2, bagAdded);
								} 
							 	}
								}  				
					  
			  }
			  else
			  if (theClass.eS().equalsIgnoreCase("BPCSDate")) { // bpcs wants dates as yyyymmdd
				  bagAdded.insTail(c);
					if (strHeader == null) strHeader = new String("");
					else strHeader+=" , ";
					strHeader += nccField.getColl().eS() + " = ";
					// The value is read as milliseconds; zero or negative is written as 0.
					long mo2 = c.eL();
					if (mo2 > 0) {
						darf = new Date(mo2);
						gc = new GregorianCalendar();
						gc.setTime(darf);
						 // Calendar.MONTH counts from 0, so a padding zero is added below 9 and
						 // one is added to the month. Month index 2 with day 5 gives "03" and
						 // "05"; the default time zone decides the fields.
						 extraMo0 = gc.get(Calendar.MONTH)<9?"0":"";
						 extraDa0 = gc.get(Calendar.DAY_OF_MONTH)<10?"0":"";
						strHeader +=Integer.toString(gc.get(Calendar.YEAR)) + extraMo0 + Integer.toString(gc.get(Calendar.MONTH)+1) + extraDa0 + Integer.toString(gc.get(Calendar.DAY_OF_MONTH));
					}
					else strHeader += "0";
				  
			  }
			  else {
				  bagAdded.insTail(c);
					if (strHeader == null) strHeader = new String("");
					else strHeader+=" , ";
					strHeader += nccField.getColl().eS() + " = ";
					// The column's dbtype is read from the map entry's attributes, with the same
					// quoting rule as whereMe.
					Nug cType = nccField.getColl().getTellMe().getL(ldbtype);
					if (cType != null &&
							cType.eI() != java.sql.Types.CHAR && 
							cType.eI() != java.sql.Types.VARCHAR && 
							cType.eI() != java.sql.Types.BINARY && 
							cType.eI() != java.sql.Types.DATE)  strHeader += c.eNs();
				else 	strHeader += "'" + quoteSql(c.eS()) + "'";
				  }
				
			 }

nclittleC.release();
return strHeader;
   }
/** search the map info for a label at or below this level, descending into datatype entries
 * @param theLabel
 * @param ncLevel cursor on the level to search
 * @return data map information or null
 */
  public Nug findMapLabel(Nug theLabel, NugCur ncLevel) {
	  // Tries a direct match, then searches inside each datatype child. ncLevel is moved by this
	  // search, so callers must not rely on its position afterwards.
	  Nug column = null, cCol, theClass;
	  NugCur nork = NugCur.getInst();
	 if ((column = ncLevel.getL(theLabel)) == null) {
		ncLevel.clear();
		 while (column == null && (cCol = ncLevel.getNext()) != null) {
		nork.setColl(cCol);
        if ((theClass = nork.getL(lclass)) != null &&
        		theClass.eS().equalsIgnoreCase("datatype")) {
    	  column = findMapLabel(theLabel,nork);
        }
	  }
	 }
	 nork.release();
	  return column;
  }
/**
 * Initializes a BpcsIXElf with the message and copies the message's Class child into the reply.
 */
public Nug handleloadClass(Nug m,Nug cMsg, Nug rMsg) {
	 
		BpcsIXElf be = new BpcsIXElf();
		
		 be.init(m);
		Nug theclass;
		if ((theclass= m.getL(MsgXCtrl.lclass))!= null) rMsg.insTail(theclass);
		return rMsg;
	}
  /**
   * Ends any open collection, resets the list count and hands the bug back.
   */
  public void clearBug() {
	  this.incollection = false;
	  curListCnt = Def_ListCnt;
	  if (bug != null) {
		  	bug.setBusy(false);
		 this.bug = null;
	  	}
  }
  /**
   * Gathers every Criteria child into one new Criteria node; returns null when there are none.
   */
  public Nug getCriteriaTable(Nug m) {
	 Nug r= null;
 NugCur ncm = NugCur.getInst(m);
  Nug c;
  
  while ((c = ncm.getNext())!= null) {
	  if (c.eLabel() == MsgXCtrl.lcriteria) {
		  if (r == null) r = new Nug("0", MsgXCtrl.lcriteria);
		  r.insTail(c);
	  }
  }
  ncm.release();
  return r;
  }

  public void shutDown() {
	release();
  }

  /**
   * Same MessageDetails lookup as reportError, but returns null when the reply is null.
   */
  public Nug getErrBag(Nug retM) {
	  Nug eBag= null;
	  if (retM != null)  {
		  if((eBag= retM.getL(lMessageDetails))==null) {
		  eBag = new Nug(0,lMessageDetails);
		  retM.insTail(eBag);
		  }
		  }
		  return eBag;
  }
  /**
   * Sockets are marked dead first, then the bob and bug are released, then state is reset and a
   * fresh security group is built. setBusy(false) comes last, so the instance is only offered
   * again once fully reset.
   */
  public void release() {

	  if (clRs != null) {
	  	  FactSock.deadSock(clRs);
		  clRs = null;
	  }
	  if (bpcsRs != null) {
		  FactSock.deadSock(bpcsRs);
		  bpcsRs = null;
	  }
	  if (bobXMe != null) {
		  bobXMe.release(false);
		  bobXMe = null;
	  }
	  if (bug != null) {
		  bug.setBusy(false);
		  bug = null;
	  }

	initialCapable = false;
	querySet = null;
	defAClass.aS("default");
	retEnv=null;
	// bpcsRs and bobXMe are already null by this point, so this call finds nothing left to
	// release.
	relBpcsFactSock();

	smgFormatTranslator = null;
	logInt= null;
	securityStf = getDefaultSecurityGroup();
	dbStuff = null;
	curMsgClass = null;
	inStuff= null;
	asStuff= null;
	lineAlias = lLine;
	logCollCnt .aI( 10);
	nclogBag = null;
	curLogColl = 0L;
	ebcMachine = false;
	shutDown = false;
	ncdbStuff = null;
	nccurMsgClass = null;
	if (bpcsDoc != null) bpcsDoc.clearBug();
	bpcsDoc = null;
	incollection = false;
	curListCnt = Def_ListCnt;
	zpa = -1;
	this.setBusy(false);

  }
  
  	/**
  	 * Unlike release, the socket is only marked not busy, unless it is in error, rather than dead.
  	 */
  	public void relBpcsFactSock() {
if (bpcsRs != null) {
	if (!bpcsRs.getError()) bpcsRs.setBusy(false);
	bpcsRs = null;}

if (bobXMe != null) {
	bobXMe.release(false);
	bobXMe = null;}
	}
  	
	/**
	 * -1 means unset; defaultMe forwards it only when positive.
	 */
	public int zpa = -1;
	private boolean isBusy;
	protected boolean inError;
	protected long curInst;

/**
 * Labels are obtained through Lug.Really, and the routing code compares them with ==. Incoming
 * messages therefore match only when their labels resolve to these same objects.
 */
public static final Nug lMsgData = Lug.Really("MsgData");
public static final Nug lReference = Lug.Really("Reference");
public static final Nug lReturnAddress = Lug.Really("ReturnAddress");
public static final Nug lSendAddress = Lug.Really("SendAddress");
public static final Nug ldata = Lug.Really("Data");
public static final Nug lBob = Lug.Really("Bob");
public static final Nug lline = Lug.Really("Line");
public static final Nug llineDef = Lug.Really("LineDef");
public static final Nug lheader = Lug.Really("Header");
public static final Nug lheaderDef = Lug.Really("HeaderDef");
public static final Nug lmapinfo = Lug.Really("MapInfo");
public static final Nug lMethodType = Lug.Really("MethodType");
public static final Nug lscript = Lug.Really("Script");
public static final Nug lkeep = Lug.Really("Keep");
public static final Nug lmessageList = Lug.Really("MessageList");
public static final Nug lMessages = Lug.Really("Messages");
public static final Nug lall = Lug.Really("All");
public static final Nug lequal = Lug.Really("Equal");
public static final Nug lgreaterThan = Lug.Really("GreatThan");
public static final Nug llessThan = Lug.Really("LessThan");
public static final Nug lnotEqual = Lug.Really("NotEqual");
public static final Nug lresultSet = Lug.Really("ResultSet");
public static final Nug lresult = Lug.Really("Result");
public static final Nug lcount = Lug.Really("Count");
public static final Nug lvalue = Lug.Really("Value");
public static final Nug lin = Lug.Really("In");
public static final Nug lmaps = Lug.Really("maps");
public static final Nug ltable = Lug.Really("Table");
public static final Nug lengine = Lug.Really("Engine");
public static final Nug lInstance = Lug.Really("Instance");
public static final Nug lbpcsInstance = Lug.Really("BpcsInstance");
public static final Nug lGetList = Lug.Really("GetList");
public static final Nug lassociate = Lug.Really("Associate");
public static final Nug ldbtype = Lug.Really("dbtype");
public static final Nug lloadClass = Lug.Really("loadClass");
public static final Nug lGetNext = Lug.Really("GetNext");
public static final Nug lGet = Lug.Really("Get");
public static final Nug lor = Lug.Really("Or");
public static final Nug lCollection = Lug.Really("Collection");
public static final Nug lAdd = Lug.Really("Add");
public static final Nug lCreate = Lug.Really("Create");
public static final Nug lChange = Lug.Really("Change");
public static final Nug lDelete = Lug.Really("Delete");
public static final Nug lcriteria = Lug.Really("Criteria");
public static final Nug lclass = Lug.Really("Class");
public static final Nug lsql = Lug.Really("SQL");
public static final Nug lHostCodepage = Lug.Really("HostCodepage");
public static final Nug lorderby = Lug.Really("OrderBy");
public static final Nug lUser = Lug.Really("User");
public static final Nug lpassword = Lug.Really("Password");
public static final Nug ldatabase = Lug.Really("Database");
public static final Nug lBpcsInst = Lug.Really("BpcsInst");
public static final Nug lbase = Lug.Really("Base");
public static final Nug lHost = Lug.Really("Host");
public static final Nug lPort = Lug.Really("Port");
public static final Nug lProgramName = Lug.Really("ProgramName");
public static final Nug lPanelName = Lug.Really("PanelName");
public static final Nug lJDBCDriver = Lug.Really("JDBCDriver");
public static final Nug lJDBCBase = Lug.Really("JDBCBase");
public static final Nug ldatabaseUser = Lug.Really("DatabaseUser");
public static final Nug ldatabasePassword = Lug.Really("DatabasePassword");
public static final Nug lbpcsStart = Lug.Really("BpcsStart");
public static final Nug lShutDown = Lug.Really("ShutDown");
public static final Nug lEnvelope = Lug.Really("Envelope");
public static final Nug llogon = Lug.Really("Logon");
public static final Nug lLogoff = Lug.Really("Logoff");
public static final Nug ldescribe = Lug.Really("describe");
public static final Nug lnext = Lug.Really("Next");
public static final Nug lmapInfo = Lug.Really("MapInfo");
public static final Nug lError = Lug.Really("Error");
public static final Nug lMessageDetails = Lug.Really("MessageDetails");
public static final Nug lErrMsg = Lug.Really("ErrMsg");
public static final Nug lErrInfo = Lug.Really("ErrInfo");
public static final Nug lErrMsgId = Lug.Really("ErrMsgId");
public static final Nug lLabel = Lug.Really("Label");
public static final Nug lMessage = Lug.Really("Message");
public static final Nug lWMS4000 = Lug.Really("WMS4000");
public static final Nug lConnection = Lug.Really("Connection");
public static final Nug lLog = Lug.Really("Log");
public static final Nug lInstanceRef = Lug.Really("InstanceRef");
public static final Nug lRow = Lug.Really("Row");
public static final Nug lMessageType = Lug.Really("MessgeType");
public static final Nug lSender = Lug.Really("Sender");
public static final Nug lRecipient = Lug.Really("Recipient");
public static final Nug lKey = Lug.Really("Key");
public static final Nug lErrorMsg = Lug.Really("ErrorMsg");
public static final Nug lDate = Lug.Really("Date");
public static final Nug lTransactions = Lug.Really("Transactions");
public static final Nug lDataArea = Lug.Really("DataArea");
public static final Nug lActionType = Lug.Really("ActionType");
public static final Nug lactionType = Lug.Really("actionType");
public static final Nug lBpcsDoc = Lug.Really("BpcsDoc");
public static final Nug lWebTopProductId = Lug.Really("WebTopProductId");
public static final Nug lDefaultLibrary = Lug.Really("DefaultLibrary");
public static final Nug lECLibrary = Lug.Really("ECLibrary");
public static final Nug lAlias = Lug.Really("Alias");
public static final Nug lLine = Lug.Really("Line");
public static final Nug lAction = Lug.Really("Action");
public static final Nug lMapping = Lug.Really("Mapping");
public static final Nug lLxEvent = Lug.Really("LxEvent");
public static final Nug lPackage = Lug.Really("Package");
public static final Nug lname = Lug.Really("name");
public static final Nug ltype = Lug.Really("type");
public static final Nug llxid = Lug.Really("lxid");
public static final Nug lbodid = Lug.Really("bodid");
}
