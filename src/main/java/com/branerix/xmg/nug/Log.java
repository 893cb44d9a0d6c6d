/*
 * Collects log events from any thread into a queue and, on a worker thread, writes them to a local
 * XML file or batches them and sends them over sockets to remote log listeners. Producers call the
 * static addLog overloads. These filter by message id against masterLogList, build an Event row
 * and queue it. run() takes rows one at a time, and route() decides for each entry of the log list
 * whether the row goes to the local file or into a remote batch. The log list is persisted as
 * LogList.xml under logBase and holds one row per destination with its status, level and debug
 * settings; the host entry describes this instance's own file. rectifyLogList rebuilds
 * masterLogList from the enabled entries after the list changes, and its first call runs init(),
 * which starts the worker thread.
 */
package com.branerix.xmg.nug;

import com.branerix.xmg.msghandler.FactMsgH;
import com.branerix.xmg.msghandler.MsgHandler;
import com.branerix.xmg.msghandler.SimpleSock;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Singleton: the constructor is private and getInst creates the single instance lazily, without
 * locking.
 */
public class Log implements Runnable {
	/**
	 * Level indexes above this are clamped to it; setLogMsgLevels sets the LogText Content
	 * attribute only when contentLevel reaches it.
	 */
	public static final int MAX_LOGLEVEL=5;
	
	/**
	 * Indexed by level (msgId/100) when the catalog has no text for an id; any level past the end
	 * gets the last entry.
	 */
	private String[] defLogText = {
		"Unhandled event notifcation"
		,"LX Adapter operation information"
		,"Message information"
		,"Screen information"
		,"Reserved"
		,"Unknown message Id"
	};
	/**
	 * Written by closeLog to end the root element that openLog starts.
	 */
	private static final String LOG_CLOSESTR="</Transactions>\n";
	private static final String LOG_DEFAULT="Log.xml";
	private static final String LOG_LIST="LogList.xml";
	/**
	 * Message text catalog read lazily from LogText.xml by getLogText(int); it is separate from
	 * the LogText nodes inside log list entries.
	 */
	private Nug logText;
	
//This is combined log text records for all log list entries this is for ease of .querying
	private Nug masterLogList=new Nug(false,lRow);
	private boolean logDebug;
	private Log() {}
	private static Log logInst=null;
	private Thread logThread;
	/**
	 * Sequence number stamped on each row as its Transactions attribute and sent as the Event of
	 * each remote batch.
	 */
	private long logCnt;
	/**
	 * Lines written to the current file; openLog rotates to a new file once this passes the host
	 * entry's LogMaxLines.
	 */
	private long writeCnt;
	private Nug msgQue = new Nug();
	/**
	 * Consumer cursor: getMsg reads and deletes the head of msgQue through it.
	 */
	private NugCur ncMsgQue = msgQue.getNCColl(); 
	/**
	 * Producer cursor: addBroadcastMsg appends through it. Both cursors are used only inside
	 * synchronized(this).
	 */
	private NugCur ncAddMsgQue = msgQue.getNCColl();
	private Nug logList;
	private String dateFormat="yyyy-MM-dd'T'HH:mm:ss:SSSZ";
	private SimpleDateFormat dateFormatter=new SimpleDateFormat(dateFormat);
	private String host=getHost();
	private int port;
	private FileOutputStream fileOutput=null;
	private OutputStreamWriter outputWriter;
	private BufferedWriter bufferedWriter;
	/**
	 * The path actually opened, which openLog derives from logFileRef.
	 */
	private String logFile=LOG_DEFAULT;
	/**
	 * The configured name; if it contains Log.xml, openLog turns it into a timestamped file under
	 * the Logs directory.
	 */
	private String logFileRef=LOG_DEFAULT;
	private static String logBase=System.getProperty("user.dir")+"/";
	/**
	 * Ends the run() loop once set by setDeath.
	 */
	private boolean dieNow;
	/**
	 * Asks the worker to flush every remote batch at once through routeBuffered, whatever the
	 * write interval.
	 */
	private boolean clrBufferedMsgs;
	public boolean getClrBufferedMsgs() { return clrBufferedMsgs; }
	/**
	 * Also wakes the worker if it is blocked in getMsg, so the flush happens without waiting for a
	 * new message.
	 */
	public void setClrBufferedMsgs(boolean x) {
		clrBufferedMsgs=x;
		try {
			if (logThread!=null) {
				synchronized(this) {
					notify();
				}
			}
		} catch (IllegalMonitorStateException e) {}
	}
	private boolean initialized;
	/**
	 * Lower bound for the host entry's LogLevel; init can raise it from the host entry's LogText
	 * settings.
	 */
	private int extLogLevel=0;
	/**
	 * Count of queued rows. It is read outside the lock by addBroadcastMsg's backpressure loop,
	 * hence volatile.
	 */
	private volatile long queuedMessages;
	private FormatXML xmlFormatter=new FormatXML();
	
	/**
	 * Stored on the host entry; while false, addLog(String) writes nothing to the file.
	 */
	public boolean getLogStatus() { return getHostEnt().getL(lLogStatus).eBoo(); }
	public void setLogStatus(boolean x) { getHostEnt().getL(lLogStatus).aBoo(x); }
	public boolean getLogDebug() { return logDebug; }
	public void setLogDebug(boolean x) {
		getHostEnt().getL(lLogDebug).aBoo(x);
		logDebug=x;
	}
	public boolean getLogEnabled() { return getHostEnt().getL(lLogLevel).getL(lLogEnabled).eBoo(); }
	
	public Nug getMasterLogList() { return masterLogList; }
	
//Set for resetting log derived status
	public void setLogEnabled(boolean x) {
		boolean orgLog=getLogEnabled();
		NugCur nc=NugCur.getInst();
		FormatXML ftL=FormatXML.getInst();
		Nug c,l,b,m;
		if (x!=orgLog) {
			getHostEnt().getL(lLogLevel).getL(lLogEnabled).aBoo(x);
			getHostEnt().getL(lLogLevel).getL(lFileWrite).aBoo(x);
			if (!x&&orgLog) {
				closeLog();
			}
			if (logList!=null) {
				nc.setColl(logList);
				while ((c=nc.getNext())!=null) {
					c.getL(lLogStatus).aBoo(true);
					if ((l=c.getL(lLogLevel))!=null&&(b=l.getL(lBroadcastLog))!=null) {
						if ((m=b.getL(lMsgData))!=null) {
							m.delAll();
						}
						b.delL(lAddress);
						if ((m=b.getL(lLogWriteInterval))!=null) {
							m.aI(0);
						}
					}
					if ((l=c.getL(lLogDebug))!=null&&(b=l.getL(lBroadcastDebug))!=null) {
						if ((m=b.getL(lMsgData))!=null) {
							m.delAll();
						}
						b.delL(lAddress);
						if ((m=b.getL(lLogWriteInterval))!=null) {
							m.aI(0);
						}
					}
				}
				String list = logBase+LOG_LIST;
				ftL.xWrite(list,logList,true,null);
			}
		}
		// LogStatus is turned back on even when the flag did not change.
		setLogStatus(true);
		nc.release();
		ftL.release();
	}
	
	public String getDateFormat() { return dateFormat; }
	public void setDateFormat(String x) {
		dateFormat=x;
		dateFormatter=new SimpleDateFormat(dateFormat);
	}
	
	public void setPort(int x) { port=x; }
	public int getPort() { return port; }
	public String gethost() { return host; }	
	/**
	 * A null host falls back to the resolved local host name; the host entry's LogHost is updated
	 * only on a change.
	 */
	public void setHost(String x) {
		if (x==null) {
			x=getHost();
		}
		if (!x.equals(host)) {
			host=x;
			getHostEnt().getL(lLogHost).aS(x);
		}
	}
	
	/**
	 * Reached from addLog(String) before each write, so rotation is checked on every line.
	 */
	public void openLog() {
		if (writeCnt>getHostEnt().getL(lLogLevel).getL(lLogMaxLines).eI()) {
			writeCnt=0;
			closeLog();
		}
		// An open writer means nothing more to do; closeLog nulls it so the next call reopens.
		if (outputWriter!=null) {
			return;
		}	
		// For the default name, the timestamp goes between the stem and the extension: "Log.xml"
		// becomes logBase + "Logs/Log" + the formatted time + ".xml". Other names are used as they
		// are.
		if (logFileRef.indexOf(LOG_DEFAULT) > -1) {
			int i = logFileRef.indexOf(".");			
			SimpleDateFormat ssdf=new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss-SSS");
			logFile=logBase + "Logs/" + logFileRef.substring(0,i) + ssdf.format(new Date()) + logFileRef.substring(i,logFileRef.length());
		}
		else {
			logFile = logFileRef;
		}
		setLogFile(logFile);
		try {
			int index0,index1;
			// Whichever separator occurs last, back or forward slash, ends the directory part, so
			// both path styles work. A name with neither creates no directories.
			index0=logFile.lastIndexOf("\\");
			index1=logFile.lastIndexOf("/");
			if (index1>index0) {
				index0=index1;
			}
			if (index0>-1)	{
				String path=logFile.substring(0,index0);
				File file = new File(path);
				if (!file.exists()) {
					file.mkdirs();
				}
			}
			writeCnt=0;
			// FileOutputStream opened this way truncates an existing file of the same name.
			fileOutput=new FileOutputStream(logFile);
			outputWriter=new OutputStreamWriter(fileOutput);
			bufferedWriter=new BufferedWriter(outputWriter);
			// The root element is written through addLog, which increments writeCnt to 1 for it.
			addLog("<Transactions>\n");
			setLogStatus(true);
		}
		catch (IOException e) {
			closeLog();
			setLogStatus(false);
		}
	}
	/**
	 * Runs once, from the first rectifyLogList. It scans the host entry's LogText children by
	 * position: textContentLevel becomes the last index with both Content and Override attributes,
	 * and highTextLevel the last index that is true and has children. Example: if only index 2 is
	 * true and non-empty, highTextLevel is 2, so the host LogLevel is raised to at least 2 and
	 * levels 0 to 2 are created, with content only up to extLogLevel. It then applies file
	 * settings and starts the worker thread.
	 */
	private void init() {
		NugCur nc=NugCur.getInst(),ncLevel=NugCur.getInst();
		int highTextLevel=-1;
		int textContentLevel=-1;
		Nug he=getHostEnt();
		int cnt=0;
		getLogList();
		nc.setColl(he);
		NugCur ncLogText=NugCur.getInst(nc.getL(lLogText));
		Nug x;
		while ((x=ncLogText.getNext())!=null) {
			if (x.getIA(lContent,false)&&x.getIA(lOverride,false)) {
				textContentLevel=cnt;
			}
			if (x.eBoo()) {
				ncLevel.setColl(x);
				if (ncLevel.getHead()!=null) {
					highTextLevel=cnt;
				}
			}
			cnt++;
		}
		if (textContentLevel>extLogLevel) {
			extLogLevel=textContentLevel;
		}
		if (highTextLevel>he.getL(lLogLevel).eI()) {
			he.getL(lLogLevel).aI(highTextLevel);
		}
		setLogStatus(true);
		// Debug settings follow Lug's current debug flag rather than the saved list.
		he.getL(lLogDebug).aBoo(Lug.getDebug());
		he.getL(lLogDebug).getL(lConsole).aBoo(Lug.getDebug());
		he.getL(lLogDebug).getL(lLogBase).aS(logBase);
		setLogMsgLevels(highTextLevel,extLogLevel,he);
		if (extLogLevel>he.getL(lLogLevel).eI()) {
			he.getL(lLogLevel).aI(extLogLevel);
		}
		he.getL(lLogLevel).getL(lLogBase).aS(logBase);
		setLogFile(he.getL(lLogLevel).getL(lLogFile).eS());
		setLogFileRef(he.getL(lLogLevel).getL(lFileRef).eS());
		setLogEnabled(he.getL(lLogLevel).getL(lLogEnabled).eBoo());
		startLog();
		nc.release();
		ncLogText.release();
		ncLevel.release();
	}
	
	/**
	 * Safe to call repeatedly: a second call finds bufferedWriter null and only clears the fields
	 * again.
	 */
	public void closeLog() {
		if (bufferedWriter!=null) {
			try	{
				bufferedWriter.write(LOG_CLOSESTR,0,LOG_CLOSESTR.length());
			}
			catch (IOException e1) {}
		}
		try {
			if (bufferedWriter!=null) {
				bufferedWriter.close();
			}
		}
		catch (IOException e1) {}
		bufferedWriter=null;
		outputWriter=null;
		fileOutput=null;
	}
	
	/**
	 * The static overloads synchronize on the class, so rows from different threads are filtered,
	 * built and queued one at a time; overloads without detail pass an empty string.
	 */
	public static synchronized void addLog(int msgId,String classId) { getInst().addLogNS(msgId,"",null,null,classId); }
	public static synchronized void addLog(int msgId,String detail,String classId) { getInst().addLogNS(msgId,detail,null,null,classId); }
	public static synchronized void addLog(int msgId,Nug content,String classId) { getInst().addLogNS(msgId,"",null,content,classId); }
	public static synchronized void addLog(int msgId,Nug content,String classId,Nug reference) { getInst().addLogNS(msgId,"",reference,content,classId); }
	public static synchronized void addLog(int msgId,String detail,Nug reference,Nug data,String classId) { getInst().addLogNS(msgId,detail,reference,data,classId); }
	/**
	 * The filter uses masterLogList, so ids enabled for no active destination are dropped before
	 * any row is built. The row is built on the caller's thread, so its ThreadId and ThreadName
	 * are the caller's.
	 */
	public void addLogNS(int msgId,String detail,Nug reference,Nug data,String classId) {
//If not enabled then don't send
		if (!logInst.getLogMsgEnabled(msgId,logInst.masterLogList))
			return;
		Nug x=logInst.crtLogMsg(msgId,detail,reference,data,classId);
		logInst.addBroadcastMsg(x);	  
	}
	/**
	 * Writes the row as one XML line to the local file.
	 */
	protected void addLog(Nug x) { addLog(xmlFormatter.toEntireXString(x,true)+"\n"); }
	protected void addLog(String s) {
		if (getHostEnt().getL(lLogStatus).eBoo()) {
			try {
				openLog();
				// Status is checked again because openLog clears it when the file cannot be
				// opened.
				if (getHostEnt().getL(lLogStatus).eBoo()&&bufferedWriter!=null&&s!=null) {
					bufferedWriter.write(s,0,s.length());
					// Flushed after every line, so the file is current even if the process stops
					// before closeLog.
					bufferedWriter.flush();
					writeCnt++;
				}
			} catch (IOException e) {
				setLogStatus(false);
				closeLog();
			}
		}
	}
	/**
	 * null or empty means the default Log.xml; a change also overwrites logFileRef and the host
	 * entry's LogFile.
	 */
	public void setLogFile(String d) {
		if (d==null||d.equals("")) {
			d=LOG_DEFAULT;
		}
		if (!d.equals(logFile)) {
			logFile=d;
			logFileRef=d;
			getHostEnt().getL(lLogLevel).getL(lLogFile).aS(logFile);
		}
	}
	public String getLogFile() { return logFile; }
	
	/**
	 * On a change, the open file is closed so the next write opens one under the new name, and
	 * status is turned back on.
	 */
	public void setLogFileRef(String d) {
		if (d==null||d.equals("")) {
			d=LOG_DEFAULT;
		}
		if (!d.equals(logFileRef)) {
			logFileRef=d;
			getHostEnt().getL(lLogLevel).getL(lFileRef).aS(d);
			closeLog();
			setLogStatus(true);
		}
	}
	public String getLogFileRef() { return logFileRef; }
	
	public static void setLogBase(String d) {
		if (d==null) {
			d="";
		}
		logBase=d;
	}
	public static String getLogBase() { return logBase; }
	
	/**
	 * Registers or updates a destination matched by host and port. A new entry starts with no
	 * socket and no batched data. An update carries the old entry's open sockets and handshake
	 * addresses over to the replacement, so no new handshake is needed. The list is then rectified
	 * and saved.
	 */
	public void addLogInt(Nug s) {
		Nug x=getLogListEnt(s);
		if (x==null) {
			s.getL(lLogLevel).getL(lBroadcastLog).aO(null);
			s.getL(lLogDebug).getL(lBroadcastDebug).aO(null);
			s.getL(lLogLevel).getL(lBroadcastLog).delAll();
			s.getL(lLogDebug).getL(lBroadcastDebug).delAll();
			logList.insTail(s);
		}
		else {
			s.getL(lLogLevel).getL(lBroadcastLog).aO(x.getL(lLogLevel).getL(lBroadcastLog).eO());
			s.getL(lLogLevel).getL(lBroadcastLog).delL(lAddress);
			s.getL(lLogLevel).getL(lBroadcastLog).insTail(x.getL(lLogLevel).getL(lBroadcastLog).getL(lAddress));
			s.getL(lLogDebug).getL(lBroadcastDebug).aO(x.getL(lLogDebug).getL(lBroadcastDebug).eO());
			s.getL(lLogDebug).getL(lBroadcastDebug).delL(lAddress);
			s.getL(lLogDebug).getL(lBroadcastDebug).insTail(x.getL(lLogDebug).getL(lBroadcastDebug).getL(lAddress));
			logList.replObj(x,s);
		}
		rectifyLogList();
		saveLogList();
	}
	/**
	 * The entry describing this instance (same host ignoring case and same port) is never removed;
	 * other matches are removed and their sockets closed.
	 */
	public void delLogInt(Nug s) {
		Nug x=getLogListEnt(s);
		if (x!=null) {
//Do not delete self.
			if (!host.equalsIgnoreCase(s.getL(lLogHost).eS())||port!=s.getL(lLogPort).eI()) {
				SimpleSock sock;
				logList.delThis(x);
				if ((sock=(SimpleSock)x.getL(lLogLevel).getL(lBroadcastLog).eO())!=null) {
					sock.closeSocket();
				}
				if ((sock=(SimpleSock)x.getL(lLogDebug).getL(lBroadcastDebug).eO())!=null) {
					sock.closeSocket();
				}
			}
		}
		rectifyLogList();
		saveLogList();
	}
	
	/**
	 * Loads the list once. Every entry is reset to status on with no socket and no Address, since
	 * those belong to earlier connections. getHostEnt makes sure the host entry exists, and a
	 * newly created list is saved at once.
	 */
	public Nug getLogList() {
		NugCur nclogList = null;
		boolean saveLogList=false;
		Nug c,b,bl;	
		FormatXML ftL=FormatXML.getInst();
		if (logList==null) {
			String list = logBase+LOG_LIST;
			deleteMe(list);
			if ((logList=ftL.xRead(list))==null) {
				logList=new Nug("",lLogList);
				saveLogList=true;
			}
			nclogList=NugCur.getInst(logList);
			while ((c=nclogList.getNext())!=null) {
				c.getL(lLogStatus).aBoo(true);		
				if ((b=c.getL(lLogLevel))!=null&&(bl=b.getL(lBroadcastLog))!=null) {	
					bl.aO(null);
					bl.delL(lAddress);
				}
				if ((b=c.getL(lLogDebug))!=null&&(bl=b.getL(lBroadcastDebug))!=null) {
					bl.aO(null);
					bl.delL(lAddress);
				}
			}
			getHostEnt();
			if (saveLogList) {
				saveLogList=false;
				saveLogList();
			}
		}
		if (nclogList!=null) {
			nclogList.release();
		}
		ftL.release();
		return logList;
	}
	public void deleteMe(String fileN) {
		File fL=new File(fileN);
		if (fL.exists()&&fL.isFile()) {
			fL.delete();
		}
	}
	
	/**
	 * Returns the first entry whose host matches ignoring case and whose port is equal, or null.
	 */
	public Nug getLogListEnt(Nug s) {
		NugCur nclogL=NugCur.getInst(getLogList());
		Nug c,h,p,x=null;
		h=s.getL(lLogHost);
		p=s.getL(lLogPort);
		while (x==null&&(c=nclogL.getNext())!=null) {
			if (c.getL(lLogHost).eS().equalsIgnoreCase(h.eS())&&c.getL(lLogPort).eI()==p.eI()) {
				x=c;
			}
		}
		nclogL.release();
		return x;
	}
	
	public static Log getInst() {
		if (logInst==null) {
			logInst=new Log();
		} 
		return logInst;
	}
	
	/**
	 * Each call starts another thread on this instance; the only shown caller is init, which runs
	 * once.
	 */
	protected void startLog() {
		logThread = new Thread(this);
		logThread.start();
	}
	
	/**
	 * Sets the stop flag and wakes the worker with a flush request so remote batches are sent;
	 * then saves the list and closes the file.
	 */
	public void setDeath(boolean death) {
		dieNow=death;
		setLogStatus(true);
		setClrBufferedMsgs(death);
		saveLogList();
		closeLog();
	}
	
	/**
	 * Batched messages are removed from the clone before writing, so the file holds only
	 * configuration.
	 */
	public void saveLogList() {	
		FormatXML ftx=FormatXML.getInst();
		if (logList!=null) {
			Nug l,b,clone=(Nug)logList.clone();
			for (Nug x=clone.getHead();x!=null;x=clone.getNext()) {
				if ((l=x.getL(lLogLevel))!=null&&(b=l.getL(lBroadcastLog))!=null) {
					b.delL(lMsgData);
				}
				if ((l=x.getL(lLogDebug))!=null&&(b=l.getL(lBroadcastDebug))!=null) {
					b.delL(lMsgData);
				}
			}
			String list = logBase+LOG_LIST;
			ftx.xWrite(list,clone,true,null);
		}
		ftx.release();
	}
	public boolean getDeath() { return dieNow; }
	
	@Override
	public void run() {
		Nug msg=null;
		MsgHandler mh;
		Nug er,ems,lMessage;
		StackTraceElement[] ste;
		// Routing failures are caught here so the worker keeps running. The exception text and
		// each stack frame become Message children of a handler message, which is logged twice
		// with id 1, and a flush of all batches is requested.
		while (!dieNow) {
			if ((msg=getMsg())!=null) {
				try {
					route(msg);
				}
				catch (Exception allExceptions) {
					mh=FactMsgH.getMsgHandlerInst();
					er=mh.addMsg(-1,"Log Exception",null,null);
					mh.release();
					ste=allExceptions.getStackTrace();
					ems=er.getL(Lug.really("Messages"));
					lMessage=Lug.really("Message");
					ems.insTail(new Nug(allExceptions.toString(),lMessage));
					for (int sti=0;sti<ste.length;sti++) {
						ems.insTail(new Nug(ste[sti].toString(),lMessage));
					}
					addLog(1,"main",null,er,"LXAdapter");
					addLog(1,"Log Exception",null,er,"Log");
					setClrBufferedMsgs(true);
				}
			}
			// The routed row is emptied once it has been handled; remote batches therefore hold
			// clones of it rather than the row itself.
			if (msg!=null) {
				msg.delL(lReference);	
				msg.delL(lDetail);
				msg.getL(lContent).delAll();
				msg.delAll();
			}
			// The flag is cleared only after routeBuffered, so a request made during the flush can
			// be lost.
			if (clrBufferedMsgs) {
				routeBuffered();
				clrBufferedMsgs=false;	
			}
		}
		logThread=null;
	}
	
	protected Nug getMsg() {
		Nug retMsg=null;
		// Each wakeup re-checks the queue head, dieNow and clrBufferedMsgs, so a shutdown or a
		// flush request with an empty queue returns null.
		synchronized(this) {
			while ((retMsg=ncMsgQue.getHead())==null && !dieNow && !clrBufferedMsgs) {
				try {
					wait();
				}
				catch (InterruptedException e) { Lug.buzz(e.getMessage());	}
			}
			if (retMsg!=null) {
				ncMsgQue.del();
				queuedMessages--;
			}
		}
		return retMsg;
	}
	/**
	 * Keeps sleeping until the full time has passed, even across interrupts. Example: sleep(500)
	 * interrupted after 300 ms adds 300 to totTime and sleeps 200 more. curWaitTime always equals
	 * time minus totTime, so it stays positive inside the loop.
	 */
	public void sleep(long time) {
		long startTime = System.currentTimeMillis();
		long totTime=0;
		long curWaitTime=time;
		long cTime,expiredTime;
		while (totTime<time) {
			try {
				Thread.sleep(curWaitTime);
			}
			catch (InterruptedException e) {}
			cTime=System.currentTimeMillis();
			expiredTime=cTime-startTime;
			totTime+=expiredTime;
			curWaitTime-=expiredTime;
			startTime=cTime;
		}
	}
	/**
	 * Backpressure: once more than 1000 rows are queued, the producer sleeps in 500 ms steps until
	 * the worker drains the queue to 500 or fewer.
	 */
	protected void addBroadcastMsg(Nug addMsg) {
		synchronized(this) {
			ncAddMsgQue.insTail(addMsg);
			queuedMessages++;
		}
		if (queuedMessages > 1000) {
			while (queuedMessages > 500) {
				sleep(500);
			}
		}
		// Before the worker starts, rows only accumulate; they are routed once it runs.
		if (logThread != null) {
			synchronized(this) {
				notify();
			}
		}
	}
	/**
	 * Entries marked Host with a different port belong to other instances and are skipped, as are
	 * entries whose status is off. Debug rows go only to non-host entries with debug on, and other
	 * rows to entries whose filter enables the id. Host delivery writes to the local file. Remote
	 * delivery performs a handshake when no socket is open, batches the row and sends once the
	 * batch count reaches the entry's write interval. Example: the default log interval of 0 sends
	 * every row; the default debug interval of 10 sends on the tenth row.
	 */
	private void route(Nug msg) {
		boolean debugMessage = msg.eLabel() == lBroadcastDebug;
		NugCur nclogList=NugCur.getInst(getLogList());
		Nug c,orgLabel;
		Nug remoteInterest;
		Nug m;
		boolean host,route;
		SimpleSock mx;
		int writeInterval;
		orgLabel=msg.eLabel();
		while ((c=nclogList.getNext())!=null){
			if (!(c.getIA(lHost,false)&&c.getL(lLogPort).eI()!=port)&&c.getL(lLogStatus).eBoo()) {
				// The label is restored on each pass because local routing relabels the message to
				// Event.
				msg.aLabel(orgLabel);
				host=c.getIA(lHost,false);
				route=false;
				if (msg.eLabel()==lBroadcastDebug) {
					if (!host&&c.getL(lLogDebug).eBoo()) {
						route=true;
					}
				}
				else {
					route=getLogMsgEnabled(msg.getL(lLogId).eI(),c);
				}
				if (route) {
					if (host) {
						msg.aLabel(lEvent);
						getInst().addLog(msg);
					}
					else {
						remoteInterest = debugMessage ? c.getL(lLogDebug).getL(lBroadcastDebug) : c.getL(lLogLevel).getL(lBroadcastLog);
						writeInterval = debugMessage ? c.getL(lLogDebug).getL(lLogWriteInterval).eI() : c.getL(lLogLevel).getL(lLogWriteInterval).eI();
						// A failed handshake leaves no socket, so the entry is switched off and
						// the filters are rebuilt before moving on.
						if (remoteInterest.eO()==null) {
							sendRemoteInt(c,remoteInterest);
							if (remoteInterest.eO()==null) {
								c.getL(lLogStatus).aBoo(false);
								rectifyLogList();
								continue;
							}
						}
						if ((mx=(SimpleSock)remoteInterest.eO())!=null) {
							if (addBroadcastMsgData(msg,remoteInterest)>=writeInterval) {
								if ((m=crtBroadcastMsg(remoteInterest))!=null) {
									mx.send(m);
								}
							}
							// After a socket error, the entry is switched off and its socket and
							// Address are cleared; re-enabling it later forces a new handshake.
							if (mx.getError()) {
								mx.closeSocket();
								remoteInterest.aO(null);
								c.getL(lLogStatus).aBoo(false);
								remoteInterest.delL(lAddress);
								rectifyLogList();
							}
						}
					}
				}
			}
		}
		nclogList.release();
	}

	/**
	 * Same connect and error handling as route, but sends whatever is batched for both the log and
	 * debug channels now, ignoring write intervals. Channels with empty batches are left alone.
	 */
	private void routeBuffered() {
		NugCur nclogList=NugCur.getInst(getLogList());
		Nug c,remoteInterest,m;
		SimpleSock mx;
		while ((c=nclogList.getNext())!=null){
			if (c.getL(lLogStatus).eBoo())	 {
				remoteInterest=c.getL(lLogLevel).getL(lBroadcastLog);
				if ((m=remoteInterest.getL(lMsgData))!=null&&m.getHead()!=null) {
					if (remoteInterest.eO()==null) {
						sendRemoteInt(c,remoteInterest);
						if (remoteInterest.eO()==null) {
							c.getL(lLogStatus).aBoo(false);
							rectifyLogList();
							continue;
						}
					}
					if ((mx=(SimpleSock)remoteInterest.eO())!=null) {
						if ((m=crtBroadcastMsg(remoteInterest))!=null) {
							mx.send(m);
						}
					}
					if (mx.getError()) {
						mx.closeSocket();
						remoteInterest.aO(null);
						c.getL(lLogStatus).aBoo(false);
						remoteInterest.delL(lAddress);
						rectifyLogList();
					}
				}
			}
			if (c.getL(lLogStatus).eBoo())	 {
				remoteInterest=c.getL(lLogDebug).getL(lBroadcastDebug);
				if ((m=remoteInterest.getL(lMsgData))!=null&&m.getHead()!=null) {
					if (remoteInterest.eO()==null) {
						sendRemoteInt(c,remoteInterest);
						if (remoteInterest.eO()==null) {
							c.getL(lLogStatus).aBoo(false);
							rectifyLogList();
							continue;
						}
					}
					if ((mx=(SimpleSock)remoteInterest.eO())!=null) {
						if ((m=crtBroadcastMsg(remoteInterest))!=null) {
							mx.send(m);
						}
					}
					if (mx.getError()) {
						mx.closeSocket();
						remoteInterest.aO(null);
						c.getL(lLogStatus).aBoo(false);
						remoteInterest.delL(lAddress);
						rectifyLogList();
					}
				}
			}
		}
		nclogList.release();
	}

	/**
	 * Returns how many rows are batched since the last send; MsgData's own integer holds the
	 * count. Example: with two rows already waiting, this call returns 3. crtBroadcastMsg resets
	 * it by putting a fresh MsgData with count 0 in place.
	 */
	protected int addBroadcastMsgData(Nug msg,Nug remoteInterest) {
		Nug msgData=remoteInterest.getL(lMsgData),bc,logWriteInterval=remoteInterest.getL(lLogWriteInterval);
		if (msgData==null) {
			msgData=new Nug(0,lMsgData);
			remoteInterest.insTail(msgData);
		}
		if (logWriteInterval==null) {
			logWriteInterval=new Nug(0,lLogWriteInterval);
			remoteInterest.insTail(logWriteInterval);
		}
		// The first debug message is copied whole, and later debug messages append only their head
		// to it. Other messages are copied into one bag labelled like remoteInterest and the copy
		// relabelled Row, since run() empties the message once it is routed.
		if (msg.eLabel()==lBroadcastDebug) {
			if ((bc=msgData.getHead())==null) {
				msgData.insHead((Nug)msg.clone());
			}
			else {
				bc.insTail(msg.getHead());
			}
		}
		else {
			if ((bc=msgData.getHead())==null) {
				bc=new Nug("",remoteInterest.eLabel());
				msgData.insTail(bc);
			}
			bc.insTail(msg=(Nug)msg.clone());
			msg.aLabel(lRow);
		}
		msgData.aI(msgData.eI()+1);
		return msgData.eI();
	}


	/**
	 * Returns null when no handshake Address is stored; nothing is sent then and the batch keeps
	 * growing. Otherwise the whole MsgData batch is moved into an rmUpdAttrib message addressed to
	 * the remote, and replaced by an empty one.
	 */
	protected Nug crtBroadcastMsg(Nug remoteInterest) {
		Nug a,co=null,ra,sa,add;
		if ((a=remoteInterest.getL(lAddress))!=null) {
			co= new Nug("rmUpdAttrib",lMsg);
			co.insTail(new Nug(logCnt,lEvent));
			co.insTail(new Nug("",lErrors));
			co.insTail(new Nug("",lReply));
			ra=new Nug("",lReturnAddress);
			sa=new Nug("",lSendAddress);
			add=new Nug("",lAddress);
			add.insTail(new Nug(0,lChannel));
			add.insTail(new Nug(0,lFlip));
			add.insTail(new Nug(0,lInstant));
			ra.insTail(add);
			sa.insTail(a);	
			co.insTail(ra);
			co.insTail(sa);
			co.insTail(remoteInterest.getL(lMsgData));
			remoteInterest.replL(new Nug(0,lMsgData));
		}
		return co;
	}
	/**
	 * Builds the empty row template that crtLogMsg fills. When the counter reaches Long.MAX_VALUE
	 * it wraps to 0, so that value is never used as a transaction number.
	 */
	public Nug getLogRow() {
		Nug t = new Nug("",lEvent);
		t.setIA(lTransactions,logCnt);			
		logCnt++;
		if (logCnt==Long.MAX_VALUE) {
			logCnt=0;
		}
		t.insTail(new Nug(dateFormatter.format(new Date()),lDate));
		t.insTail(new Nug("",lbodid));
		t.insTail(new Nug("",llxid));
		t.insTail(new Nug(0,lLogLevel));
		t.insTail(new Nug(0,lLogId));
		t.insTail(new Nug("",lDescription));
		t.insTail(new Nug("",lDetail));
		t.insTail(new Nug(Thread.currentThread().getId(),lThreadId));
		t.insTail(new Nug("",lClassId));
		t.insTail(new Nug("",lReference));
		t.insTail(new Nug(Thread.currentThread().getName(),lThreadName));
		t.insTail(new Nug("",lContent));
		return t;
	}
	/**
	 * Handshake with a remote listener: an rmINeedA request whose MsgData holds an empty bag
	 * labelled BroadcastLog or BroadcastDebug. If the socket opens and the reply parses, the
	 * socket is stored on remoteInst and any Reply/Address replaces its Address for later sends.
	 * If the reply is missing or does not parse, the socket is closed. If it cannot open, the
	 * entry is switched off. Callers test remoteInst's object to see whether it worked; the
	 * returned request is not used by them.
	 */
	protected Nug sendRemoteInt(Nug entry,Nug remoteInst) {
		SimpleSock s;
		byte[] b;
		Nug msg,md,a,initialBag;
		msg = new Nug(lrmINeedA.eS(), lMsg);
		msg.setIA(lPost, false);
		Nug ra, sa, e, r, retMsg, reply, address;
		FormatXML ftL=FormatXML.getInst();
		ra = new Nug("", lReturnAddress);
		sa = new Nug("", lSendAddress);
		e = new Nug("", lError);
		r = new Nug("", lReply);
		md = new Nug("", lMsgData);
		msg.insTail(ra);
		a=new Nug("", lAddress);
		ra.insTail(a);
		a.insTail(new Nug(0, lclChannel));
		a.insTail(new Nug(0, lclFlip));
		a.insTail(new Nug(0, lInstant));
		msg.insTail(sa);
		a=new Nug("", lAddress);
		sa.insTail(a);
		a.insTail(new Nug(0, lclChannel));
		a.insTail(new Nug(0, lclFlip));
		a.insTail(new Nug(0, lInstant));
		msg.insTail(md);
		initialBag=new Nug("",remoteInst.eLabel());
		md.insTail(initialBag);
		msg.insTail(r);
		msg.insTail(e);
		s=new SimpleSock();
		s.setHost(entry.getL(lLogHost).eS());
		s.setPort(entry.getL(lLogPort).eI());
		// The shown code treats 0 from openSock as a successful connection.
		if (s.openSock()==0) {
			s.send(msg);
		
			if ((b=s.read())!=null&&(retMsg=ftL.xRead(b))!=null) {
				remoteInst.aO(s);
				if ((reply=retMsg.getL(lReply))!=null&&(address=reply.getL(lAddress))!=null) {
					remoteInst.replL(address);
				}
			}
			else {
				s.closeSocket();
			}
		}
		else {
			entry.getL(lLogStatus).aBoo(false);
			rectifyLogList();
		}
		ftL.release();
		return msg;
	}
	
	/**
	 * Returns an empty string when the local host cannot be resolved, since addr is still null in
	 * the catch.
	 */
	public static String getHost() {
		String host="";
		InetAddress addr=null;
		try {
			addr=InetAddress.getLocalHost();
			host=addr.getHostName();
		}
		catch (UnknownHostException e) {
			if (addr!=null) {
				host=addr.getHostAddress();
			}
		}
		return host;
	}
	
	/**
	 * Level is the hundreds of the id, with anything under 100 counted as level 0: 250 gives level
	 * 2, and -150 gives 0 rather than -1. data is cloned before insertion; reference is attached
	 * through setColl.
	 */
	protected Nug crtLogMsg(int msgId,String detail,Nug reference,Nug data,String classId) {
		Nug bodid=reference==null?null:reference.getL(lbodid);
		Nug lxid=reference==null?null:reference.getL(llxid);
		String description=getLogText(msgId);
		Nug x,content;
		int level=msgId<100?0:msgId/100;
		x= getLogRow();
		if (bodid!=null) {
			x.getL(lbodid).aType(bodid);
		}
		if (lxid!=null) {
			x.getL(llxid).aType(lxid);
		}
		x.getL(lLogLevel).aI(level);
		x.getL(lLogId).aI(msgId);
		x.getL(lDescription).aS(description);
		if (detail!=null) {
			x.getL(lDetail).aS(detail);		
		}
		if (reference!=null) {
			x.getL(lReference).setColl(reference);
		}
		if (data!=null) {
			content=x.getL(lContent);
			data=(Nug)data.clone();
			content.insTail(data);
		}
		x.getL(lClassId).aS(classId);
		return x;
	}
	
	/**
	 * Rebuilds masterLogList, the filter addLogNS checks, from every active destination. It merges
	 * whole-list content, per-level content and single message ids. The scan stops at the first
	 * entry with whole-list content because nothing can be added to that. Debug mode is taken from
	 * the first entry with debug on, and logDebug is set only if that entry is not a host entry.
	 */
	public void rectifyLogList() {
		Nug c,he;
		NugCur nclogL;
		NugCur nclt,ncltl;
		Nug lt,ltl,ltm;
		if (!initialized) {
			init();
		}
		boolean cDebug=false;		
		nclogL=NugCur.getInst(getLogList());
		he=getHostEnt();
		logDebug=false;
		nclt=NugCur.getInst();
		ncltl=NugCur.getInst();
		boolean logTextContent=false;
		boolean overAll=false;
		setLogFileRef(he.getL(lLogLevel).getL(lFileRef).eS());
		clrMasterLogList();
		// This local is the master list's LogText node and hides the catalog field of the same
		// name.
		Nug logText=masterLogList.getL(lLogText);
		while (!logTextContent&&(c=nclogL.getNext())!=null) {
			// Host entries of other instances, which have another port, do not affect this
			// instance's filters.
			if (c.getIA(lHost,false)&&c.getL(lLogPort).eI()!=port) {
				continue;
			}
			if (c.getL(lLogStatus).eBoo()&&c.getL(lLogLevel).getL(lLogEnabled).eBoo()) {	
				if ((lt=c.getL(lLogText))!=null&&lt.eBoo()) {
					if (lt.getIA(lContent,false)) {
						logText.setIA(lContent,true);
						logTextContent=true;
						overAll=true;
					}
					else {
						nclt.setColl(lt);
						while ((ltl=nclt.getNext())!=null) {
							if (ltl.eBoo()) {
								if (ltl.getIA(lContent,false)) {	
									setLogMsgLevel(ltl.getIA(lLogId,-1),masterLogList,true);
									overAll=true;
								}
								else {
									ncltl.setColl(ltl);
									while ((ltm=ncltl.getNext())!=null) {
										if (ltm.eBoo()) {
											setLogMsgEnabled(masterLogList,ltm.getIA(lMessageId,-1));
											overAll=true;
										}
									}
								}
							}
						}
					}
				}
			}
			if (!cDebug&&c.getL(lLogDebug).eBoo()) {
				cDebug=true;
				if (!(c.getIA(lHost,false))&&!logDebug&&c.getL(lLogDebug).eBoo()) {
					logDebug=true;
				}
			}
		}
		Lug.setDebugConsole(he.getL(lLogDebug).eBoo()&&he.getL(lLogDebug).getL(lConsole).eBoo());
		Lug.setDebug(cDebug);
		// LogText ends true if any level or message was enabled; getLogMsgEnabled returns false
		// for everything while it is false.
		logText.aBoo(overAll);
		// The list is saved once, after the first rebuild that followed init.
		if (!initialized) {
			initialized=true;
			saveLogList();
		}
		nclogL.release();
		nclt.release();
		ncltl.release();
	}
	/**
	 * The host entry must match Host, port and host name exactly (case-sensitive, unlike
	 * getLogListEnt); a missing one is created.
	 */
	public Nug getHostEnt() {
		Nug hr=null;
		NugCur nclogL=NugCur.getInst(getLogList());
		while ((hr=nclogL.getNext())!=null) {
			if (hr.getIA(lHost,false)&&(hr.getL(lLogPort).eI()==port)&&(hr.getL(lLogHost).eS().equals(host))) {
				break;
			}	
		}
		if (hr==null) {
			hr=addLogListHostEnt();
		}
		nclogL.release();
		return hr;
	}
	
	/**
	 * Inserted at the head so the scans in getHostEnt and rectifyLogList reach it first; FileWrite
	 * is on for the local file.
	 */
	protected Nug addLogListHostEnt() {
		Nug r=crtLogListEnt();
		r.setIA(lHost,true);
		r.getL(lLogHost).aS(host);
		r.getL(lLogPort).aI(port);
		r.getL(lLogLevel).getL(lFileWrite).aBoo(true);
		r.getL(lLogLevel).getL(lLogWriteInterval).aI(0);
		r.getL(lLogLevel).getL(lLogBase).aS(logBase);
		r.getL(lLogDebug).getL(lLogBase).aS(logBase);
		logList.insHead(r);
		return r;
	}

	/**
	 * Defaults for a new destination: log batches are sent on every row and debug batches every 10
	 * rows, with 1000 and 500 maximum lines. After these calls level 0 is enabled with content and
	 * levels 1 to 5 exist but are off. The later calls switch LogText off and then back on when
	 * they find level 0 enabled.
	 */
	public Nug crtLogListEnt() {
		Nug r,c;
		r=new Nug("",lRow);
		r.insTail(new Nug(true,lLogStatus));
		r.insTail(new Nug("",lLogHost));
		r.insTail(new Nug(0,lLogPort));
		c=new Nug(0,lLogLevel);
		r.insTail(c);
		c.insTail(new Nug((Object)null,lBroadcastLog));
		c.insTail(new Nug(true,lLogEnabled));
		c.insTail(new Nug(logFileRef,lLogFile));
		c.insTail(new Nug("",lLogBase));
		c.insTail(new Nug(logFileRef,lFileRef));
		c.insTail(new Nug(false,lFileWrite));
		c.insTail(new Nug(1000,lLogMaxLines));
		c.insTail(new Nug(0,lLogWriteInterval));
		c=new Nug(false,lLogDebug);
		r.insTail(c);
		c.insTail(new Nug((Object)null,lBroadcastDebug));
		c.insTail(new Nug(true,lConsole));
		c.insTail(new Nug("",lLogBase));
		c.insTail(new Nug("",lFileRef));
		c.insTail(new Nug(false,lFileWrite));
		c.insTail(new Nug(500,lLogMaxLines));
		c.insTail(new Nug(10,lLogWriteInterval));
		setLogMsgLevel(0,r,true);
		setLogMsgLevel(1,r,false);
		setLogMsgLevel(2,r,false);
		setLogMsgLevel(3,r,false);
		setLogMsgLevel(4,r,false);
		setLogMsgLevel(5,r,false);
		return r;
	}
	
	/**
	 * Debug text bypasses id filtering; it is queued only while logDebug is set, which
	 * rectifyLogList decides.
	 */
	public void addDebugMessage(String message) {
		Nug x;
		if (getInst().logDebug) {	
			x = new Nug("",lBroadcastDebug);
			x.insTail(new Nug(message, lContent));
			logInst.addBroadcastMsg(x);
		}
	}

	/**
	 * For each other entry with an open socket, sends an rmSelect request whose MsgData is a
	 * single Save node. Because crtBroadcastMsg moves the batch into the message and this code
	 * empties it, rows batched for that entry are not delivered.
	 */
	protected void XXXrouteSelect(boolean debugMessage) {
		NugCur nclogList=NugCur.getInst(getLogList());
		Nug c,hostEnt=getHostEnt();
		Nug remoteInterest;
		SimpleSock mx;
		Nug m;
		while ((c=nclogList.getNext())!=null) {
			if (c!=hostEnt) {
				remoteInterest = debugMessage ? c.getL(lLogDebug).getL(lBroadcastDebug) : c.getL(lLogLevel).getL(lBroadcastLog);
				if (c.getL(lLogStatus).eBoo()&&remoteInterest.eO()!=null) {
					if ((mx=(SimpleSock)remoteInterest.eO())!=null) {
						if ((m=crtBroadcastMsg(remoteInterest))!=null) {
							m.aS("rmSelect");
							m.getL(lMsgData).delAll();
							m.getL(lMsgData).insHead(new Nug("",lSave));
							mx.send(m);
							if (mx.getError()) {
								mx.closeSocket();
								remoteInterest.aO(null);
								c.getL(lLogStatus).aBoo(false);
								remoteInterest.delL(lAddress);
								rectifyLogList();
							}
						}
					}
				}
			}
		}
		nclogList.release();
	}
	
	public void setLogText(Nug x) { logText=x; }
	public Nug getLogText() {
		return logText;
	}
	
	/**
	 * Looks up the level node whose integer equals x/100, then the child whose integer equals x,
	 * and returns its Message text. Example: for 734, a catalog without that entry yields level 7,
	 * beyond defLogText, so the last default text is returned.
	 */
	public String getLogText(int x) {
		String s="";
		int hundred;
		FormatXML ft;
		Nug level,msgId,msg;
		NugCur nc,ncm;
		hundred=x<100?0:x/100;
		if (logText==null) {
			ft=FormatXML.getInst();
			if ((logText=ft.xRead(logBase+"LogText.xml"))==null) {
				logText=new Nug("",lLogText);
			}
			ft.release();
		}
		nc=NugCur.getInst(logText);
		ncm=NugCur.getInst();
		while (s==""&&(level=nc.getNext())!=null) {
			if (level.eI()==hundred) {	
				ncm.setColl(level);
				while (s==""&&(msgId=ncm.getNext())!=null) {
					if (msgId.eI()==x&&(msg=msgId.getL(lMessage))!=null) {
						s=msg.eS();
					}
				}
			}
		}
		if (s=="") {
			if (hundred<defLogText.length) {
				s=defLogText[hundred];
			}
			else {
				s=defLogText[defLogText.length-1];
			}
		}
		nc.release();
		ncm.release();
		return s;
	}
	public void setLogLevel(int level) { extLogLevel=level;	}
	public int getLogLevel() { return getHostEnt().getL(lLogLevel).eI(); }
	/**
	 * Example: level 3 with contentLevel 1 enables levels 0 and 1 with content and creates levels
	 * 2 and 3 switched off. Whole-list content is set only when contentLevel is at least
	 * MAX_LOGLEVEL.
	 */
	public void setLogMsgLevels(int level,int contentLevel,Nug msgLog) {
		NugCur nc=NugCur.getInst(msgLog);
		boolean content;
		int max=level>contentLevel?level:contentLevel;
		for (int i=0;i<=max;i++) {
			content=contentLevel>=i;
			setLogMsgLevel(i,msgLog,content);
		}
		nc.getL(lLogText).setIA(lContent,contentLevel>=MAX_LOGLEVEL);
		nc.release();
	}
	/**
	 * Finds or creates the Level node for level (clamped to MAX_LOGLEVEL). A new node is enabled
	 * only with content. An existing node is upgraded to content and switched on but never
	 * downgraded. With content false, LogText is first switched off by getLogText and then
	 * recomputed as on if any level node is on.
	 */
	public Nug setLogMsgLevel(int level,Nug msgLog,boolean content) {
		boolean enable=content;
		Nug lt=getLogText(msgLog,enable),l=null;
		NugCur nc=NugCur.getInst(lt),ncl=NugCur.getInst();
		if (level>MAX_LOGLEVEL) {
			level=MAX_LOGLEVEL;
		}
		while ((l=nc.getNext())!=null&&l.getIA(lLogId,-1)!=level){}
		if (l==null) {
			l=new Nug(enable,lLevel);
			l.setIA(lLogId,level);
			l.setIA(lContent,content);
			nc.insTail(l);
		}
		else if (content&&!l.getIA(lContent,false)){
			l.setIA(lContent,content);
			l.aBoo(enable);
		}
		if (!(enable)) {
			nc.clear();
			while (!(enable)&&(l=nc.getNext())!=null) {
				enable=l.eBoo();
			}
			lt.aBoo(enable);
		}
		nc.release();
		ncl.release();
		return l;
	}
	/**
	 * Find-or-create counterpart that changes no flags on an existing node; a new level node
	 * starts off without content.
	 */
	public Nug getLogMsgLevel(int level,Nug msgLog) {
		Nug lt=msgLog.getL(lLogText),l=null;
		if (lt==null) {
			lt=new Nug("",lLogText);
			msgLog.insTail(lt);
		}
		NugCur nc=NugCur.getInst(lt),ncl=NugCur.getInst();
		if (level>MAX_LOGLEVEL) {
			level=MAX_LOGLEVEL;
		}
		while ((l=nc.getNext())!=null&&l.getIA(lLogId,-1)!=level){}
		if (l==null) {
			l=new Nug(false,lLevel);
			l.setIA(lLogId,level);
			l.setIA(lContent,false);
			nc.insTail(l);
		}
		nc.release();
		ncl.release();
		return l;
	}
	
	/**
	 * Enables one id under its level, adding a Message node if none exists, and switches the level
	 * on so getLogMsgEnabled looks inside it.
	 */
	protected void setLogMsgEnabled(Nug logMsg,int msgId) {
		NugCur ncl=NugCur.getInst();
		Nug l,lv;
		int level=msgId<100?0:msgId/100;
		lv=getLogMsgLevel(level,logMsg);
		ncl.setColl(lv);
		while ((l=ncl.getNext())!=null) {
			if (l.getIA(lMessageId,-1)==msgId) {
				l.aBoo(true);
				break;
			}
		}
		lv.aBoo(true);
		if (l==null) {
			l=new Nug(true,lMessage);
			l.setIA(lMessageId,msgId);
			ncl.insTail(l);
		}
		ncl.release();
	}
	
	/**
	 * Returns true when LogText is on and either it has whole-list content, or the id's level is
	 * on with content, or the level is on and holds an enabled node for this exact id. Any other
	 * case is false, including a missing LogText or level node.
	 */
	protected boolean getLogMsgEnabled(int msgId,Nug logMsg) {
		NugCur nc=null,ncl=null;
		Nug l,lt,c;
		int level=msgId<100?0:msgId/100;
		boolean r=false;
		lt=logMsg.getL(lLogText);
		if (lt!=null&&lt.eBoo()) {
			if (lt.getIA(lContent,false)) {
				return true;
			}
			nc=NugCur.getInst(lt);
			ncl=NugCur.getInst();
			l=null;
			while ((l=nc.getNext())!=null&&l.getIA(lLogId,-1)!=level){}
			if (l!=null) {
				if (l.eBoo()) {
					if (l.getIA(lContent,false)) {
						nc.release();
						ncl.release();
						return true;
					}
					ncl.setColl(l);
					l=null;
					while (l==null&&(c=ncl.getNext())!=null) {
						if (c.getIA(lMessageId,-1)==msgId) {
							l=c;
							r=c.eBoo();
						}
					}
				}
			}
		}
		if (nc!=null) {
			nc.release();
		}
		if (ncl!=null) {
			ncl.release();
		}
		return r;
	}
	
	/**
	 * Switches the master LogText and every level off, clearing content flags and each level's
	 * message nodes, so rectifyLogList starts from an empty filter.
	 */
	protected void clrMasterLogList() {
		NugCur ncLogText=NugCur.getInst(getLogText(masterLogList,false));
		Nug c;
		NugCur ncl=NugCur.getInst();
		ncLogText.getColl().setIA(lContent,false);
		while ((c=ncLogText.getNext())!=null) {
			c.aBoo(false);
			c.setIA(lContent,false);
			ncl.setColl(c);
			ncl.delAll();
		}
		ncLogText.release();
		ncl.release();
	}
	
	/**
	 * Find-or-create, but an existing LogText is also switched to enable, so callers passing false
	 * turn it off.
	 */
	public Nug getLogText(Nug msgLog,boolean enable) {
		NugCur nc=NugCur.getInst(msgLog);
		Nug lt=nc.getL(lLogText);
		if (lt==null) {
			lt=new Nug(enable,lLogText);
			lt.setIA(lContent,false);
			nc.insTail(lt);
		}
		else {
			lt.aBoo(enable);
		}
		nc.release();
		return lt;
	}
	
	/**
	 * Labels are looked up by name through Lug.really; route and addBroadcastMsgData compare
	 * labels with ==, so they rely on the node returned here.
	 */
	public static final Nug lDate=Lug.really("Date");
	public static final Nug lReference=Lug.really("Reference");
	public static final Nug lTransactions=Lug.really("Transactions");
	public static final Nug lMsg=Lug.really("Msg");
	public static final Nug lEvent=Lug.really("Event");
	public static final Nug lErrors=Lug.really("Errors");
	public static final Nug lMsgData=Lug.really("MsgData");
	public static final Nug lInstant=Lug.really("Instant");
	public static final Nug lFlip=Lug.really("Flip");
	public static final Nug lChannel=Lug.really("Channel");
	public static final Nug lAddress=Lug.really("Address");
	public static final Nug lReturnAddress=Lug.really("ReturnAddress");
	public static final Nug lSendAddress=Lug.really("SendAddress");
	public static final Nug lReply=Lug.really("Reply");
	public static final Nug lRow=Lug.really("Row");
	public static final Nug lLogHost=Lug.really("LogHost");
	public static final Nug lLogPort=Lug.really("LogPort");
	public static final Nug lBroadcastDebug=Lug.really("BroadcastDebug");
	public static final Nug lDetail=Lug.really("Detail");
	public static final Nug lLogList=Lug.really("LogList");
	public static final Nug lrmINeedA=Lug.really("rmINeedA");
	public static final Nug lPost=Lug.really("Post");
	public static final Nug lError=Lug.really("Error");	
	public static final Nug lclChannel=Lug.really("Channel");
	public static final Nug lclFlip=Lug.really("Flip");
	public static final Nug lBroadcastLog=Lug.really("BroadcastLog");
	public static final Nug lLogFile=Lug.really("LogFile");
	public static final Nug lLogLevel=Lug.really("LogLevel");
	public static final Nug lLogDebug=Lug.really("LogDebug");
	public static final Nug  lLogStatus=Lug.really("LogStatus");
	public static final Nug  lContent=Lug.really("Content");
	public static final Nug  lConsole=Lug.really("Console");
	public static final Nug  lLogEnabled=Lug.really("LogEnabled");
	public static final Nug  lLogBase=Lug.really("LogBase");
	public static final Nug  lHost=Lug.really("Host");
	public static final Nug  lFileRef=Lug.really("FileRef");
	public static final Nug  lThreadId=Lug.really("ThreadId");
	public static final Nug  lSave=Lug.really("Save");
	public static final Nug  lLogId=Lug.really("LogId");
	public static final Nug  lDescription=Lug.really("Description");
	public static final Nug  lFileWrite=Lug.really("FileWrite");
	public static final Nug  lLogMaxLines=Lug.really("LogMaxLines");
	public static final Nug  lLogWriteInterval=Lug.really("LogWriteInterval");
	public static final Nug  lClassId=Lug.really("ClassId");
	public static final Nug  lMessage=Lug.really("Message");
	public static final Nug  lLogText=Lug.really("LogText");
	public static final Nug  lLevel=Lug.really("Level");
	public static final Nug lbodid=Lug.really("bodid");
	public static final Nug llxid=Lug.really("lxid");
	public static final Nug  lThreadName=Lug.really("ThreadName");
	public static final Nug  lOverride=Lug.really("Override");
	public static final Nug  lMessageId=Lug.really("MessageId");
}
