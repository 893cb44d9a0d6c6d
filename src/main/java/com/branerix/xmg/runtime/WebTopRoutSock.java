/*
 * Bridges a routing socket to a WebTop host connection when a WebTop product id is set, and
 * otherwise hands every call to RoutSock. initXMLNwi sends a W3MJOB record and starts a reader
 * thread. run then receives batches of message records, and convBob folds them into one bob Nug
 * per conversation, holding panel fields, values, subfile occurrences, keys and errors, until
 * W3MENDCONV arrives. send goes the other way: convBobsBack turns a returned bob and the panel
 * formats kept in the sent bob's InstaTellMe into message records, ending with W3MENDCONV.
 * clearBob resets per-conversation state, while field definitions in fdList are kept across
 * conversations.
 */
package com.branerix.xmg.runtime;

import com.branerix.xmg.inoutbox.LXAJob;
import com.branerix.xmg.msghandler.FactMsgH;
import com.branerix.xmg.msghandler.MsgHandler;
import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import com.branerix.xmg.webtop.HostConnection;
import com.branerix.xmg.webtop.MessageCache;
import com.branerix.xmg.webtop.MessageContext;
import com.branerix.xmg.webtop.MessageField;
import com.branerix.xmg.webtop.MessageRecord;
import com.branerix.xmg.webtop.ProcessingException;
import com.branerix.xmg.webtop.SocketSendUtil;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public class WebTopRoutSock extends RoutSock {
	
	//
	// RoutSock subclass that exchanges message records
	// with a WebTop host connection.
	//

	boolean webTop = false;
	/**
	 * Created once by executeW3MJob and reused by later calls. It supplies the message context for
	 * building records, and its socket is closed by closeSocket.
	 */
	private HostConnection hc;
	HashMap container;
	HashMap templates;
	HashMap jobTemplate;
	/**
	 * Message definitions from msgCache. Every getMessageRecord lookup and every receiveMessages
	 * call takes this table, so it must be non-empty before any record is built.
	 */
	Hashtable xmlDefTable;

	ArrayList inMessages;
	
	 
	 public boolean getWebTop (){
		 return webTop;
	 }

	
	MessageCache msgCache = null;
	private String system;
	private String version;
	private String jobname;
	private String workStationId;
	private boolean sentJob;
	/**
	 * Bob of the last conversation convBob completed, or the socket-error bob that run stored.
	 */
	private Nug lastBob;

	/**
	 * Last hundredths-of-a-second value handed out by getWSID, shared by all instances so they
	 * don't reuse a workstation id.
	 */
	private static long jobWSID = 0;
	
	SocketSendUtil ssu = new SocketSendUtil();
	static final String basePackage="com.infinium.w3.as400.comm.messages";
	private Nug bob;
	private Nug subf;
	/**
	 * When true, the next convBob call starts a new bob through clearBob. run sets it after firing
	 * each completed conversation.
	 */
	private boolean startBob = true;
	protected String jobKey = "";
	/**
	 * Record of the last QFMTTYPE 1 format seen by convBob.
	 */
	MessageRecord lastMr2;

	public String getWorkStationId(){
		// The id is made once per instance, on first use, so the W3MJOB record and later job-name
		// updates carry the same value.
		if (this.workStationId == null){
			workStationId=getWSID();
		}
		return workStationId;
	}

	public WebTopRoutSock() {
		super();
	}
	
	public WebTopRoutSock(Socket s, RoutSockListener rs) {
		super(s,rs);
	}

	public WebTopRoutSock(String theHost, int thePort,
			String theCodepage, RoutSockListener rs) {
		super(theHost,thePort,theCodepage,rs);
		ft.setRemoveNameSpace(true);
	}
	/**
	 * Returns 0 once the job record is sent and the reader thread is running. It returns -112 if
	 * the WebTop job could not be set up, and then no thread is started.
	 */
	public int initXMLNwi (String user, String password, String inst, String prog, String lxuser) {
		
		int rcode = 0;
		FactMap fm = new FactMap();
		String cInst = "" + getRoutInstance();
		int iInst = cInst.length();
		String smsgFile  = "";
		String msgFileName = FactMap.getMapBase() + "Message.xml";
		// An empty product id means a plain RoutSock session, so all WebTop state is left unset.
		if (getWebTopProductId().equalsIgnoreCase("")){
			webTop = false;
			return super.initXMLNwi(user,password,inst,prog);
		}
		webTop = true;
		jobname = "SYS500X1";
		system = getWebTopProductId();
		version = inst;
		setInstance(inst);
		setUser(user);
		setPassword(password);
		setLXUser(lxuser);
		//--Get Cached message file objects
		Nug msgFile = (Nug)fm.factLoadMap(lpa).clone();
		if (msgFile == null || msgFile.getHead() == null){
			msgFile = (Nug)fm.factLoadMap(lMessage).clone();
		}
		if(msgFile != null && msgFile.getHead() != null){
			smsgFile = msgFile.toEntireDXString();
		}
		
		// The reader thread runs this object's run method, which receives from hc. It is started
		// only after the job record was sent, so it never reads from an unopened connection.
		if ((rcode = executeW3MJob(msgFileName,smsgFile)) == 0) {
			go = true;
			readerThread = new Thread(this);
			readerThread.start();
		}
		return rcode;
	}

	
	/**
	 * Always returns 0, because convBobsBack logs its failures instead of reporting them.
	 */
	public int send (Nug bobback, Nug pbob) {
		return convBobsBack(bobback, pbob) ;
	}
	@Override
	public void run () {
		int r = 1;
		try {
			if (!webTop) {
				super.run();
			}
			else  while (go) {
				try {
					inMessages = ssu.receiveMessages(hc, xmlDefTable, getUser(), getPassword(),msgCache);
					// convBob returns true only when a conversation is complete (W3MENDCONV seen)
					// or the receive returned null. Otherwise records are collected and the loop
					// receives again.
					if (convBob(inMessages)) {
		     			if ((bob.getL(lError) != null)) {
		     				// convBob labels a null receive with "WebTop:socketError"; the test
		     				// ignores case, so that bob matches. It is fired once as an event and
		     				// then the loop stops.
		     				if (bob.getL(lError).eS().equalsIgnoreCase("webtop:socketerror")) {
				     			go = false;
				     			errors = bob;
		     					lastBob = bob;
				     			RoutSockEvent e = new RoutSockEvent(this,bob,r,this,initialTime);
				     			fireEvent(e);
				     			continue;
		     				}
				     	}

				     	RoutSockEvent e = new RoutSockEvent(this,bob,r,this,initialTime);
				     	fireEvent(e);	
				     	// The next convBob call clears the fired bob instead of adding to it.
				     	startBob = true;
				     }
				} 
				 catch (IOException ex) {
					 Lug.buzz("", "error reading bob message " + getRoutInstance() + " " + ex.getMessage());
					 go = false;
					 Log.addLog(0, "WebtopReadIssue:" + ex.getMessage());
					 // A read failure closes the session with a null event, unlike the outer
					 // catch, which passes an error Nug.
					 fireCloseEvent(null);
				 }
			}
		}
		catch (Exception allExceptions) {
	     Log.addLog(0, "Error:Rout Socket Level Exception:" + allExceptions.getMessage());
		 MsgHandler mh = FactMsgH.getMsgHandlerInst();
		 Nug er = mh.addMsg(-1, "Rout Socket Exception", null, null);
		 mh.release();
		 Nug ems = er.getL(Lug.really("Messages"));
		 Nug lMessage = Lug.really("Message");
		 // The exception text is added under the Messages node of the handler's error message, so
		 // listeners get it in the close event.
		 ems.insTail(new Nug(allExceptions.toString(), lMessage));
		 Log.getInst();
		 Log.addLog(1, "run", null, er, "WebTopRoutSock");
		 Log.getInst().setClrBufferedMsgs(true);
		 go = false;

		 RoutSockEvent e = new RoutSockEvent(this,er, 0,this, initialTime);	
		 fireCloseEvent(e);

		}
	
	}
	
	/**
	 * pbob is the bob this class built and sent. Its InstaTellMe holds the Format nodes convBob
	 * kept, and each one gives the format name, QFMTTYPE and the fields its record accepts.
	 * bobback holds the user's answer: Return, Field values and an optional Subfile.
	 */
	private int convBobsBack(Nug bobback, Nug pbob) {
		Nug bp = bobback.getHead();
		NugCur ncList = pbob.getInstaTellMe().getNCColl();
		Nug c;
		NugCur ncBB = bobback.getNCColl();
		String rec;	
		boolean didRet  = false;
		// lastField, qformat and ecaction are filled while records are built, and the closing
		// W3MENDCONV record reads them, so they are reset for each send.
		lastField = "";
		qformat = "";
		ecaction = "";
		Vector outMessages = new Vector();
		try {
			hc.resetMessagePath();
			MessageContext mc = (MessageContext)hc.getMessageContext();
			while ((c = ncList.getNext()) != null) {
				Nug panFormat = c;
				rec = c.eS();
				MessageRecord mr = null;
				Nug qfm = null;
				
				// qfm is assigned only when the node is a Format. So the subfile branch below runs
				// only for Format nodes whose QFMTTYPE is not 1.
				if (c.eLabel() == lFormat && (qfm = c.getL(lQFMTTYPE)) != null 
						&& qfm.eI() == 1) {
					mr = mc.getMessageRecord(rec, xmlDefTable, null);    
					// Only the first panel record that resolves gets the function key from setRet.
					if(mr!=null && !didRet) {
						setRet(panFormat, ncBB, mr);	
						didRet = true;
					}
					// A record is sent only if at least one bobback field matched a field of its
					// format. For example, a format with no fields present in bobback adds
					// nothing.
					if (mr != null && setMR(panFormat, ncBB, mr, 1) > 0) {
						outMessages.addElement(mr);   	
					}
				}
				else if (qfm != null && qfm.eI() == 2) {
					 // Each Subfile occurrence gets its own fresh record of the same format. Each
					 // one also gets the return key, so every row carries QFAFUNC.
					 Nug sub = ncBB.getL(lSubfile);
					 int fcnt;
					 if (sub != null) {
							NugCur ncsub = sub.getNCColl();
							Nug occ;
							MessageRecord lastSub = null;
							while ((occ = ncsub.getNext()) != null) {
								mr = mc.getMessageRecord(rec, xmlDefTable, null);    
								NugCur ncocc = occ.getNCColl();	
								// A null record ends the subfile loop.
								if (mr == null) break;
								setRet(panFormat, ncBB, mr);
								if ((fcnt = setMR(panFormat, ncocc, mr, 2)) > 0) {
									outMessages.addElement(mr);
									lastSub = mr;
								}					
							}
							// setMR marks every occurrence with QENDOFSET "0"; only the last
							// record added for the subfile is flipped to "1" here.
							if (lastSub != null) lastSub.setField("QENDOFSET", "1");
				     }			
				}
			}
		}
		catch (InstantiationException ie){
			Lug.buzz("Failed Setting Message Exception", ie.getMessage());
			Log.addLog(0, "ConvertBobsBack:"+ie.getMessage());
		}
		catch (IllegalAccessException iae){
			Lug.buzz("Failed Setting Message Exception", iae.getMessage());
			Log.addLog(0, "ConvertBobsBack:"+iae.getMessage());
		}
		catch (ClassNotFoundException cnfe) {
			Lug.buzz("Failed Setting Message Exception", cnfe.getMessage());
			Log.addLog(0, "ConvertBobsBack:"+cnfe.getMessage());
		}
		// This send runs even if building records failed above. The host then gets whatever
		// records were built, plus the end marker.
		try {
			hc.resetMessagePath();
			MessageContext mc2 = (MessageContext)hc.getMessageContext();
			MessageRecord	lastMr2 = mc2.getMessageRecord("W3MENDCONV", xmlDefTable, null);  
			// ecaction is the last key written by setRet, and qformat is the last QUNIQUE copied
			// by setMR. Both are empty if neither method set them.
			lastMr2.setField("ECACTION", ecaction);
			lastMr2.setField("ECFORMAT", qformat);
			lastMr2.setField("ECFIELD", "");
			
			outMessages.addElement(lastMr2);
			// All records of this answer go out in one sendMessages call, in the order built:
			// panel record, subfile rows, W3MENDCONV.
			ssu.sendMessages(outMessages);
		}
		catch (InstantiationException ie){
			Lug.buzz("Failed Sending Message Exception", ie.getMessage());
			Log.addLog(0, ie.toString());
		}
		catch (IllegalAccessException iae){
			Lug.buzz("Failed Sending Message Exception", iae.getMessage());
			Log.addLog(0, iae.toString());
		}
		catch (ClassNotFoundException cnfe) {
			Lug.buzz("Failed Sending Message Exception", cnfe.getMessage());
			Log.addLog(0, cnfe.toString());
		}
		catch (Exception exe) {
			Lug.buzz("Failed Sending Message Exception", exe.getMessage());
			Log.addLog(0, exe.toString());
		}
		outMessages.removeAllElements();
		outMessages = null;
		return 0;	
	}
	String lastField = "";
	String qformat = "";
	String ecaction ="";
	/**
	 * Runs only if bobback has a Return node and the format defines QFAFUNC. The key becomes a
	 * host function code. F3 gives "EXIT" and ENTER gives "enter". Fn gives n as two digits, with
	 * n above 12 raised by one: F5 gives "05", F12 gives "12", F13 gives "14". Other values, and a
	 * bare "F", pass through unchanged.
	 */
	private void setRet(Nug panFormat, NugCur ncBB, MessageRecord mr) {
		NugCur nccc = panFormat.getNCColl();
		int fcnt = 0;
		Nug c, ret = null;
		if ((c = ncBB.getL(lReturn)) != null) {
			Nug qfa;
			if ((qfa = nccc.getL(lQFAFUNC)) != null) {	
				String fkey = c.eS();
				if (fkey.equalsIgnoreCase("F3"))
					fkey = "EXIT";
				else if (fkey.equalsIgnoreCase("ENTER"))
					fkey = "enter";
				else if (fkey.length() > 1 && fkey.charAt(0) == 'F') {
					fkey = fkey.substring(1, fkey.length());
					int index = Integer.parseInt(fkey);
					if (index > 12)
						index = index + 1;
					// Only the padding is chosen here; the number is appended on the next line.
					fkey = index < 10 ? "0" : "";
					fkey = fkey + Integer.toString(index);
				}
				mr.setField("QFAFUNC", fkey);
				ecaction = fkey;
				fcnt++;
			}	
		}
	}
	/**
	 * Copies the Field values from the cursor into mr, keeping only those whose name is a child
	 * label of the format. It returns how many were copied, and the
	 * QUNIQUE/QDISPLAY/QLIBRARY/QFMTTYPE header and subfile markers are written only when that
	 * count is above zero. type 2 means one subfile occurrence.
	 */
	private int setMR(Nug panFormat, NugCur ncBB, MessageRecord mr, int type) {
		Nug c, v, qfa, fl;
		String x;
		NugCur nccc = panFormat.getNCColl();
		int fcnt = 0;
		x = panFormat.getL(lQFORMAT).eS();
		// The same cursor object is walked again for each format in convBobsBack. clear() is
		// called here before the getNext loop.
		ncBB.clear();
		mr.setField("QFORMAT", x);
		while ((c = ncBB.getNext()) != null ) { 
			if ( c.eLabel() == lField && (v = c.getL(lValue)) != null) {
				// The Alias attribute names the host field; the field's own string is used when
				// there is no alias.
				String fkey = c.getIA(lAlias, "");
				if (fkey.equals("")) fkey = c.eS();
				if (fkey.length() > 1 && fkey.charAt(0) == 'I') {
					fkey = "X" + fkey.substring(1, fkey.length());
				}
				fl = Lug.Really(fkey);
				if ((qfa = nccc.getL(fl)) != null) {
					mr.setField(fkey, v.eS());
					lastField = fkey;
					fcnt++;
				}					
			}
		}
		if (fcnt > 0) {
			// qformat keeps the QUNIQUE of the last record that had matching fields; convBobsBack
			// puts it in ECFORMAT.
			if ((qformat = nccc.getL(lQUNIQUE).eS()) != null) 
				mr.setField("QUNIQUE", qformat);
			if ((x = nccc.getL(lQDISPLAY).eS()) != null) 
				mr.setField("QDISPLAY", x);
			if ((x = nccc.getL(lQLIBRARY).eS()) != null) 
				mr.setField("QLIBRARY", x);
			if ((x = nccc.getL(lQFMTTYPE).eS()) != null) 
				mr.setField("QFMTTYPE", x);
			if (type == 2) {
				// For an occurrence, ncBB's collection is the Occurrence node, and its string
				// fills both QSFILE and OASFILE.
				mr.setField("QSFILE", ncBB.getColl().eS());
				mr.setField("OASFILE", ncBB.getColl().eS());
				mr.setField("QENDOFSET", "0");
				
			}
		}	
		return fcnt;
	}
    private static synchronized void setJobWsid(long job){   	
    	jobWSID = job;
    }
	/**
	 * The id is based on the clock in hundredths of a second. Calls in the same 10 ms wait in 1 ms
	 * sleeps until the value changes, and static synchronized makes all instances take turns. Only
	 * the last 8 digits are kept, with prefix SX: 123456789012 gives "SX56789012". The 8-digit
	 * tail repeats after 10^8 hundredths, about 11.6 days.
	 */
	private static synchronized String getWSID() {
		final String prefix = "SX";
		long cTime = (new Date()).getTime()/10;
		while (cTime == jobWSID) {
			try{
				Thread.sleep(1);
				cTime = (new Date()).getTime()/10;
			}
			catch(InterruptedException e){
				Lug.buzz("Waiting for getWSID:"+e.getMessage());
			}
		}
		setJobWsid(cTime);
		String sTime = "" + cTime;
		//if the length of the string is great than eight. take the last 8 digits
		sTime = prefix + (sTime.length() > 8 ? sTime.substring(sTime.length() - 8) : sTime);
		return sTime;
		
	}
	/**
	 * Opens the host connection, loads the message definitions and sends one W3MJOB record. It
	 * returns 0 on success and -112 on any caught failure. hc, msgCache and xmlDefTable are set
	 * here for run and convBobsBack to use.
	 */
	private int executeW3MJob (String msgFileName,String smsgFile) {
		
		int rcode = 0;
		try{
		    MessageRecord jobMessage = null;
		    Vector outMessages = new Vector();
		    if (hc == null) {
		    	hc = new HostConnection(system,version,jobname,getHost(),getPort(),basePackage);
		    }
			hc.open();
			String token = ssu.getToken();	

     		String uniqueId = null;
			
			//Use at most the first 25 characters of the token as the unique id
     		if (token.length() > 25) {
     			uniqueId = token.substring(0, 25);
     			} 
     		else {
     			uniqueId = token;
     		}
     		
	     msgCache = new MessageCache();

		 msgCache.loadCommonMessages(msgFileName, smsgFile);
		 // getCache is called repeatedly until it returns a non-empty table. No limit is placed on
		 // the attempts.
		 while (xmlDefTable == null || xmlDefTable.isEmpty()) {
			 xmlDefTable = msgCache.getCache();

		 }
	     String ipAddrStr ="QZRCSRVS";
		jobMessage = ((MessageContext)hc.getMessageContext()).getMessageRecord("W3MJOB", xmlDefTable, null);
	    jobMessage.setMessageCache(msgCache);
		
		jobMessage.setField("JOBSYS", system);
		jobMessage.setField("JOBVER", version);	
		jobMessage.setField("JOBNAME", jobname);

		// A non-blank LX user takes the place of the login user in JOBUSER.
		if (getLXUser() != null && getLXUser().trim().length() > 0) {
			jobMessage.setField("JOBUSER",  getLXUser());	
		}
		else {
			jobMessage.setField("JOBUSER",  getUser());
		}
		jobMessage.setField("JOBPSWD", "**********");
		jobMessage.setField("JOBUNIQ", uniqueId);
		jobMessage.setField("JOB_HOST", "10.40.40.54");
		jobMessage.setField("JOB_PORT", "3831");
		jobMessage.setField("JOB_PLAT", "BPCS");
		jobMessage.setField("JOBLANG", "");
		// This asks for the workstation id, which makes it the first time the id is generated for
		// this instance.
		jobMessage.setField("JOB_WSID", this.getWorkStationId());
		jobMessage.setField("JOB_PARM", "ConsolidatedMsg IP="+ ipAddrStr);

	    outMessages.add(jobMessage);
		ssu.sendMessages(outMessages); 	
		
		outMessages.removeAllElements();
		outMessages = null;
		}
		catch (ClassNotFoundException cnf) {
			Lug.buzz("WebTopRoutSock ClassNotFoundException", cnf.getMessage());
			Log.addLog(0, "Wmejob:"+cnf.getMessage());
			rcode = -112;
		}
		catch (IllegalAccessException iae){
			Lug.buzz("WebTopRoutSock IllegalAccessException", iae.getMessage());
			rcode = -112;
		}
		catch (InstantiationException ie) {
			Lug.buzz("WebTopRoutSock InstantiationException", ie.getMessage());
			Log.addLog(0, "Wmejob:"+ie.getMessage());
			rcode = -112;
		}
		catch (ProcessingException pe){
			Lug.buzz("WebTopRoutSock ProcessingException", pe.getMessage());
			Log.addLog(0, "Wmejob:"+pe.getMessage());
			rcode = -112;
		}
		catch (IOException ioe) {
			Lug.buzz("WebTopRoutSock IOException", ioe.getMessage());
			dspIOEx(ioe, null, 0);
			rcode = -112;
			Log.addLog(0, "Wmejob:"+ioe.getMessage());
		}
		catch (RuntimeException re) {
			// loadCommonMessages throws when the message definitions cannot be read or parsed.
			Lug.buzz("WebTopRoutSock RuntimeException", re.getMessage());
			Log.addLog(0, "Wmejob:"+re.getMessage());
			rcode = -112;
		}
		return rcode;

	}
	
	/**
	 * Per-conversation state used by convBob and its helpers, reset by clearBob. fCnt and bCnt are
	 * not reset there.
	 */
	int fCnt = 0;
	int bCnt = 0;
	String pathFile;
	boolean first;
	Nug errors, refField;
	String pathKey;
	Nug qd;
	int index;
	

	/**
	 * index starts at 1, so the first subfile occurrence of a conversation gets Index 1. first
	 * makes the Subfile node be placed in the bob only once.
	 */
	private void clearBob(){
		bob = new Nug("", lBobMsg);
		subf = new Nug("", lSubfile);
		pathFile = null;
		errors = null;
		first = true;
		refField = null;
		pathKey = null;
		qd = null;
		index = 1;
	}
	/**
	 * Adds one received batch to the current bob and returns true when the conversation is
	 * complete. Each record goes first through a chain of checks for special formats (path, panel
	 * key, error, panel format, end, job), and then separately through a second chain that adds
	 * keys, field definitions, panel fields or subfile rows. Field definitions reach getFT only
	 * through replFd, so they must arrive before the format records that use them.
	 */
	private boolean convBob(ArrayList inMessages){
		boolean endConv = false;
		
		if (startBob) {
			startBob = false;
			clearBob();
		}

		// A null batch is taken as a lost socket. The error bob is returned at once as a complete
		// conversation.
		if (inMessages == null ){
			errors = new Nug("WebTop:socketError", lError);
     		bob.insTail(errors);
     		setLastMessage(bob);
     		endConv = true;
     		return endConv;
		}

		for (int i=0; i<inMessages.size(); i++) {
		MessageRecord mr = (MessageRecord)inMessages.get(i);
		Nug n = toNug(mr);		
		Nug eeep = n.getL(lQFMTTYPE);
		String seep = eeep == null ? "" : eeep.eS();
		if (n.eLabel() == lFormat && n.eS().equalsIgnoreCase("W3MPATH")) {
			Nug pa;
			if ((pa = n.getL(lPATH_FILE)) != null) {
				pathFile = pa.eS();
				Lug.buzz("WebTopRoutSock Path File " + pathFile);
			}
		}
		else if (n.eLabel() == lFormat && n.eS().equalsIgnoreCase("W3MXML") 
				&& n.getL(lXMLKEY) != null && n.getL(lXMLKEY).eS().equalsIgnoreCase("PANELKEY")
				&& (n.getL(lpa) != null) ) {
					Nug pa = n.getL(lpa);
					pathKey = pa.getIA(lk, "");
		}	
		else if (n.eLabel() == lFormat && n.eS().equalsIgnoreCase("W3MXML") && n.getL(lXMLKEY) != null
					&& n.getL(lXMLKEY).eS().indexOf("W3MERROR") >= 0
					&& ((n.getL(le) != null)
							|| (n.getL(lers) != null && n.getL(lers).getL(le) != null))) {
					Nug e;
					if (n.getL(le) != null)
						e = n.getL(le);
					else
						e = n.getL(lers).getL(le);
					// The error's id attribute names the Error node and fills ErrMsgId. FIRSTLEVEL
					// joins the trimmed v attribute of each child, each followed by one space,
					// e.g. "Bad" and "date" give "Bad date ".
					errors = new Nug(e.getIA(lid, "WebTop"), lError);
					errors.insTail(new Nug(e.getIA(lid, "Unknown"), lErrMsgId));
					String errorText = "";
					NugCur nce = e.getNCColl();
					Nug ec;
					while ((ec = nce.getNext()) != null) {
						errorText = errorText + ec.getIA(lv, "").trim() + " ";
					}
					errors.setIA(lFIRSTLEVEL, errorText);
					bob.insTail(errors);
		}	
		else if (n.eLabel() == lFormat && (n.getL(lQDISPLAY) != null)
						&& bob.mustHaveAInstaTellMe().getStr(n.eS(), true) == null) {
			if (n.getL(lQDATEFMT) != null){
				String sysDF = n.getL(lQDATEFMT).eS();
				//Date format setting overrides the system one: 1=YMD, 2=MDY, 3=DMY
				String df = this.getDateFormat();
				// A configured date format of 1, 2 or 3 overrides the host's QDATEFMT. Any other
				// host value leaves the bob's DateFormat unset.
				if (df != null) {
					if (df.trim().equals("1")) {
						sysDF = "YMD";
					}
					else if (df.trim().equals("2")) {
						sysDF = "MDY";
					}
					else if (df.trim().equals("3")) {
						sysDF = "DMY";
					}
				}
				if (sysDF.equals("MDY")) bob.setIA(lDateFormat, "2" );
				else if (sysDF.equals("DMY")) bob.setIA(lDateFormat, "3");	
				else if (sysDF.equals("YMD")) bob.setIA(lDateFormat, "1");	
			}
			bob.getInstaTellMe().insTail(n);   				
		}	
		
		else if (n.eLabel() == lFormat && n.eS().equalsIgnoreCase("W3MENDCONV")) {
			endConv = true;
		}
		else if (!decimalSeparatorInit && n.eLabel() == lFormat && n.eS().equalsIgnoreCase("W3MJOB")) {

			jobKey = n.getL(lJOB_KEY).eS();

			//Split the job key into job number, user name and job name
			String jobName = "";
			String userName = "";
			String jobNumber = "";

			int indx;

			// The job key is split as number/user/name. For example, "123456/USR/JOBA" gives
			// jobNumber "123456", userName "USR" and jobName "JOBA". With no slash all three stay
			// empty. With one slash only jobNumber is set.
			int bIndx = jobKey.indexOf("/");

			if (bIndx > -1)	{
				int length = jobKey.length();

				//Job number
				jobNumber = jobKey.substring(0, bIndx);

				//Get user name
				if (++bIndx < length && (indx = jobKey.indexOf("/", bIndx)) > -1) {
					userName = jobKey.substring(bIndx, indx);

					//Get the remainder
					bIndx = indx + 1;
					if (bIndx < length) {
						jobName = jobKey.substring(bIndx);
					}
				}
			}
			//get Decimal Separator
			Nug sec = new Nug();
			Nug retMsg = new Nug();
			sec.insTail(new Nug(getUser(), lUser));
			sec.insTail(new Nug(getPassword(), lPassword));
			sec.insTail(new Nug(getHost(), lHost));

			// The decimal separator is fetched once per instance, using this socket's user,
			// password and host.
			FactPCML pcml = FactPCML.getFactPCMLInst(sec, retMsg);
			decimalSeparator = pcml.getDecimalSeparator(jobName, userName, jobNumber);
			pcml.release();
			decimalSeparatorInit = true;
			Nug secS = FactCrossReference.getSecurity();

			if (isWebService == true){
				setJobName(getWorkStationId());
				setJobNumber(jobNumber);
				LXAJob.insertSqlInterCo(secS, jobName, Integer.valueOf(jobNumber), userName, getUser());
			}

		}
						
        Nug fk;
		// This chain runs for every record, including the special ones above. A record with
		// INFFKEYS adds function keys, one with iop adds actions, and a d node adds field
		// definitions.
		if ((fk = n.getL(lINFKEYS)) != null) {
			addFunctionKeysToBob(fk, bob);
		}	
		else if(((fk = n.getL(liop)) != null)) {
			addActionCodesToBob(fk, bob);
		}						
		else
		{
			
			Nug fd;
			if ((fd = n.getL(ld)) != null) {					
				bob.setIA(lFormat, fd.getIA(ln, ""));
				// Field definitions are merged into fdList, where later definitions of the same
				// name replace earlier ones.
				fd = replFd(fd);
			}	
			else {
			int qfmttype = getQType(n);
			if (qfmttype == 1) {
				Nug ft;
				// Panel fields come from the field definition whose name matches the format.
				// Without one, no Field nodes are added, and addPanelValuesToBob finds nothing to
				// fill.
				if((qd = n.getL(lQDISPLAY)) != null && (ft=getFT(n.eS())) != null) {
					ft.setIA(lQFMTTYPE, 1L);
					refField = addPanelFieldsToBob(ft, bob, refField);				
				}
				addProgramPanelNameToBob(n, bob, refField, pathFile, pathKey);
				addPanelValuesToBob(n, bob);
				lastMr2 = mr;
			}		
			else if (qfmttype == 2) {
					//Creating Subfile
				if (first) {
					// The first subfile record of a conversation puts the empty subf node into the
					// bob. Later records add occurrences to it.
					bob.replL(subf);
					first = false;
					Nug ft;
					if ((qd = n.getL(lQDISPLAY)) != null && (ft=getFT(n.eS())) != null) {
						ft.setIA(lQFMTTYPE, 2L);
						
					}
				}
				index = addSubfileFieldsToBob(n, bob, index);
			}
			}
		} //end if

		} //end for inMessages
		// On W3MENDCONV the bob is kept, stored as the last message and passed through the panel
		// alias table. run then fires it.
		if (endConv) {
			lastBob = bob;
		startBob = true;
		Nug pro, pan;
		// Only the first completed bob of this instance is checked for a missing program or panel
		// name, and the result is only logged.
		if (firstBob && (bob == null ||
				(pro = bob.getIA(lProgramName)) == null ||
				(pan = bob.getIA(lPanelName)) == null)) {
			Lug.buzz("WebTopRoutSock Bad Bob", bob, "");
		}
		firstBob = false;
		setLastMessage(bob);		
		
		chkPanelAlias(this.getAlias(), bob);
		}
		return endConv;
	}
	boolean firstBob = true;
	
	/**
	 * Turns a record into a Format node named by the format. Each field becomes a child labeled by
	 * its tag, holding the trimmed string, with null read as "". An XMLDATA field is parsed as XML
	 * into a subtree instead, and a null parse result is left out.
	 */
	public Nug toNug(MessageRecord mr) {
		Nug t = new Nug(mr.getFormatName(), lFormat);
		for (int i=0;i<mr.getFieldCount(); i++) {
			MessageField mf = mr.getField(i);
			Nug f;
			String tag = mf.getTag();
			String s;
			if ((s = mf.getString()) == null)
				s = "";
			if (tag.equalsIgnoreCase("XMLDATA")) {		
				f = ft.xRead(s.getBytes());	
			}
			else {
				f = new Nug(s.trim(), Lug.Really(tag));	
			}
			if (f != null) t.insTail(f);
			
		}
		return t;
	}
	
	
	NugCur ncfk = new NugCur();
	/**
	 * Each child string gives one FunctionKey node with a Key and a Value attribute. Accepted
	 * forms are [F3]="Exit", (F3)="Exit" and F3=Exit. Strings with none of [, ( or = after the
	 * first character are skipped.
	 */
	private void addFunctionKeysToBob(Nug fk,Nug bob) {
		String value = "", desc = "";
		ncfk.setColl(fk);
		Nug child;
		while ((child = ncfk.getNext()) != null) {
			String keyvalue = child.eS();
			int i, j;
			if ((i = keyvalue.indexOf("[")) >= 0) {
				// For [F3]="Exit", value is taken from index 0 as "F3", and desc from just past
				// '=' as "Exit".
				j = keyvalue.indexOf("=")+1;
				value = getValue(i, keyvalue, '[', ']');
				desc = getValue(j, keyvalue, '"', '"');
			 	}
			else if ((i = keyvalue.indexOf("(")) >= 0) {
				j = keyvalue.indexOf("=")+1;
				value = getValue(i, keyvalue, '(', ')');
				desc = getValue(j, keyvalue, '"', '"');
			 	}
			else if ((j = keyvalue.indexOf("=")) > 0) {
					value = keyvalue.substring(0, j);
					desc =  keyvalue.substring(j+1, keyvalue.length());
				}
			else continue;

				Nug field = new Nug("", lFunctionKey);
				field.setIA(lKey, value);
				field.setIA(lValue, desc);
				bob.insTail(field);					
			}
	}
		
	
	/**
	 * Copies characters from index up to the first end character after the start. begin and end
	 * are dropped: from "[F3] x", 0, '[' and ']' it returns "F3". With quote for both, the opening
	 * quote is skipped because it equals begin.
	 */
	private String getValue(int index, String keyvalue, char begin, char end) {
		String s = keyvalue.substring(index);
		StringBuffer buffer = new StringBuffer();
		boolean doend = false;
		for(int i=0; i<s.length() && !doend; i++) {
			char c = s.charAt(i);
			if ((i != 0) && c == end) doend = true;
			if (c != begin && c != end && !doend) {
				buffer.append(c);
			}
	}
			return buffer.toString();
	
	}

	/**
	 * Returns the rest of s from pos with every [ and ] removed.
	 */
	private String getFunctionValue(int pos, String s) {
			StringBuffer buffer = new StringBuffer();
			for(int i=pos; i<s.length(); i++) {
				char c = s.charAt(i);
				if (c != '[' && c != ']') {
					buffer.append(c);
				}
			}
			return buffer.toString();
	}
	
	
	/**
	 * Each child with both a v and a t attribute becomes an Action node, with Key from v and Value
	 * from t. The walk uses fk's own getHead/getNext.
	 */
	private void addActionCodesToBob(Nug fk,Nug bob) {
		Nug child = fk.getHead();
		String keyvalue = null;
		String value = null;
		String desc = null;
		
		while (child != null) {
			
			keyvalue = child.getIA(lv, "o");
			 	
			value = child.getIA(lt, "o");
			if (value != null && keyvalue != null){
				Nug act = new Nug("", lAction);
				act.setIA(lKey, keyvalue);
				act.setIA(lValue, value);
				bob.insTail(act);
			}			
			child = fk.getNext();
		} // end while
	}

	
	private void addOldProgramName(Nug fk, Nug bob) {
		bob.setIA(lPanelName, fk.getIA(ln, ""));

	}
	
	/**
	 * Sets ProgramName and PanelName once per bob; later calls return at once. The program comes
	 * from QDISPLAY, then pathFile, then "BADPRO".
	 */
	private void addProgramPanelNameToBob(Nug n, Nug bob, Nug refField, String pathFile, String pathKey) {
		String ppName =  bob.getIA(lProgramName, "");
		
		String panelName = "PANEL00";
		String programName = "";
		if (!ppName.equals("")) {
			return;
		}
		NugCur nc = n.getNCColl();
		Nug ix;
		if ((ix = nc.getL(lQDISPLAY)) != null) {
			programName = ppName = ix.eS();
		}
		else if (pathFile != null) {
			programName = ppName = pathFile;
		}
		else {
			ppName = "BADPRO";
			programName = "BADPRO";
			Lug.buzz("Bad ProgramName ", nc.getColl(), "");
		}
	
		// A seventh character of F becomes D. A following digit is kept and anything else is
		// dropped: "ABC123F1" gives "ABC123D1", and "ABC123FX" gives "ABC123D".
		if (ppName.length() > 6 && ppName.charAt(6)=='F') {
			if (ppName.length() > 7 && Character.isDigit(ppName.charAt(7))) {
				programName = ppName.substring(0, 6)+"D"+ppName.substring(7, ppName.length());
			}
			else programName = ppName.substring(0, 6)+"D";
		}
		if ((ix = nc.getL(lQFORMAT)) != null)
			panelName = ix.eS();
		else
			panelName = "BADPAN";
		// If programName ends with D, strip it off
		if (programName.charAt(programName.length()-1) == 'D')
			programName = programName.substring(0, programName.length()-1);
		// This program name is always given PANEL01, whatever its format.
		if (programName.equalsIgnoreCase("SYS500XF") ) panelName = "PANEL01";
		
		bob.setIA(lProgramName, programName);
		bob.setIA(lPanelName, panelName);
	}
	
	/**
	 * Adds one Field node per definition child that has l and n attributes, with Length from l and
	 * a Name child from n. It returns refField, which is the first Name node made in this
	 * conversation.
	 */
	private Nug addPanelFieldsToBob(Nug fk,Nug bob, Nug refField) {
		NugCur nc = new NugCur(fk);
		String keyvalue = null;
		String value = null;

		Nug fd;
		while ((fd = nc.getNext()) != null) {
			keyvalue = fd.getIA(ll, "fd");			 	
		    value = fd.getIA(ln, "fd");			
			if (keyvalue != null && value != null){
				Nug field = new Nug("", lField);
				field.setIA(lLength, keyvalue);
				Nug name = new Nug(value, lName);
				if (refField == null) refField = name;
				field.replL(name);	
				bob.insTail(field);
			}		
		}
		return refField;
		
	}
	
	
	private int getQType(Nug n) {
		int rtype = 0;
		Nug qfmttype = n.getL(lQFMTTYPE);
		if (qfmttype != null) {
			rtype = qfmttype.eI( );
		}
		return rtype;
	}
	/**
	 * Adds one Occurrence per new subfile row and returns the next index. A row is skipped when an
	 * existing occurrence has an OASFILE field equal to this record's OASFILE, or an Index equal
	 * to its numeric value.
	 */
	private int addSubfileFieldsToBob(Nug n, Nug bob, int index) {
		if (n == null) {
			Lug.buzz("WebTopRoutSock addSubfileFieldsToBob null n no processing");
			return -1;
		}
		NugCur ncn = n.getNCColl();
		Nug oasfile = ncn.getL(lOASFILE);
		Nug subfile = bob.getL(lSubfile);
		NugCur ncsubfile = subfile.getNCColl();
		Nug c;
		boolean found = false;
		while (!found && (c = ncsubfile.getNext()) != null) {
			if (duplicateBob(c, oasfile)) found = true;
			else if (c.getL(lIndex).eI() == oasfile.eI()) {
				found = true;				
			}
		}
		if (found) return index;
		Nug occ = new Nug("", lOccurrence);
		// The occurrence gets the current index, and the post-increment gives the value returned
		// for the next row.
		Nug ind = new Nug(index++, lIndex);
		occ.insTail(ind);
		ncn.clear();
			Nug head;
		while((head= ncn.getNext()) != null) {
			String name = head.eSLabel();
			String value = head.eS();
			// Tags starting with U000 are left out of the occurrence, and every other value is
			// stored trimmed.
			if (name != null && !name.startsWith("U000") && value != null) {
				Nug field = new Nug("", lField);
				Nug nameField = new Nug(name, lName);
				Nug nameValue = new Nug(value.trim(), lValue);
				field.replL(nameField);
				field.replL(nameValue);
				occ.insTail(field);
			}			
		}
		subfile.insTail(occ);
		bob.replL(subfile);

		return index;		
	}		
	/**
	 * Walks head and its following siblings. For each one labeled Field, it writes the string of
	 * its Value child into mr under that label.
	 */
	private void setFields (Nug head, MessageRecord mr) {
		while (head != null) {
			String label = head.eSLabel();
			String myvalue;
			if(label != null && label.equals("Field")){
				Nug fldValue = head.getL(lValue);
				myvalue = fldValue.eS();
				mr.setField(label, myvalue);
			}
			head = head.getNext();
		}
	}
	
	
	/**
	 * Fills each bob Field that has a Name with the same-named child of the record. The value has
	 * asterisks removed and is then trimmed, e.g. "**12.50 " becomes "12.50".
	 */
	private void addPanelValuesToBob(Nug n, Nug bob) {
		NugCur ncbob = bob.getNCColl();
		Nug fld;
		while ((fld = ncbob.getNext()) != null) {
			Nug nameNug = fld.getL(lName);
			if (nameNug != null) {
				String fieldName = nameNug.eS();
				Nug nn = n.getL(Lug.Really(fieldName));
				if (nn != null) {
					String fixedValue = validate(nn.eS());
					Nug vn = new Nug(fixedValue, lValue);
					fld.replL(vn);
				}
			}
		}
	}

	private String validate(String value) {
		StringBuffer buffer = new StringBuffer();
		for(int i=0; i<value.length(); i++) {
			char c = value.charAt(i);
			if (c != '*') {
				buffer.append(c);
			}
		}
		return buffer.toString().trim();
	}
	

	@Override
	public void closeSocket() {
		// The product id, not webTop, decides whether the host socket is closed, and only a
		// non-WebTop session also closes the RoutSock socket.
		if (getWebTopProductId() != null && !getWebTopProductId().equalsIgnoreCase("")) {
			try {
				if (hc != null) hc.getSocket().close();
			}
			catch ( IOException ioe ) {
				Lug.buzz("WebTopRoutSock close " + ioe.getMessage());
			}
		}
		
		if (webTop == false) {
			super.closeSocket();
		}
	}
	  /**
	   * Holds every field definition added by replFd. clearBob doesn't touch it, so definitions
	   * are kept across conversations.
	   */
	  private NugCur fdList = new NugCur();
		/**
		 * Finds the first definition whose n attribute equals x, ignoring case, or returns null.
		 */
		private Nug getFT(String x) {
	   		Nug f = null, c;
	    	fdList.clear();
	    	while ((f == null) && (c = fdList.getNext()) != null) {
	    		String s = c.getIA(ln, "");
	    		if (s.equalsIgnoreCase(x)) 
	    			f = c;
	    	}
	    	return f;
	    }
		/**
		 * Looks only at the first OASFILE field of the occurrence, and treats the row as a
		 * duplicate when its value equals oasfile's string exactly, case included.
		 */
		public boolean duplicateBob(Nug bobSub, Nug oasfile) {
			NugCur nc = bobSub.getNCColl();
			Nug c = null;
			boolean duplicate = false;
			boolean found = false;
			while (!found && (c = nc.getNext()) != null) {
				String oasv = oasfile.eS();
				if (c.eLabel() == lField) {
					String name = c.getL(lName).eS();
					String value = c.getL(lValue).eS();
					if (name.equals("OASFILE")) {
						found = true;
						if (oasv.equals(value)) {
							duplicate = true;
						}
					}
				}
			}
			return duplicate;
		}
		private Nug replFd(Nug fd) {
			NugCur ncfd = fd.getNCColl();
			Nug ft;
			while ((ft = ncfd.getNext()) != null) {
				Nug there;
				if((there = getFT(ft.getIA(ln, ""))) != null)
					fdList.del();
				fdList.insTail(ft);						
			}
			return fd;
		}


	/**
	 * checks the ProgramName and PanelName against the 
	 * panel alias table to convert them.
	 * 
	 * @param panelAlias
	 * @param bob
	 */

public void chkPanelAlias(Nug panelAlias, Nug bob) {
	if (bob == null) return;
	
	Nug labelAlias = null;
	Nug programName = bob.getIA(lProgramName);
	Nug panelName = bob.getIA(lPanelName);
	Lug.buzz("WebTopRoutSock chkPanelAlias " +
			(programName == null ? " " : programName.eS()) + " : " +  
			(panelName == null ? "" : panelName.eS()));

	
	
	String prn = "Null programName";
	String pan = "Null PanelName";
	if (programName != null) {
		prn = programName.eS();
	}
	if (panelName != null) {
		pan = panelName.eS();
		String span = panelName.eS();
		int indie;
		// A panel name with SCR becomes PANEL plus its last two characters, e.g. "ABCSCR03" gives
		// "PANEL03". The node is changed in place inside the bob.
		if ((indie = span.indexOf("SCR")) >= 0) {
			int l = span.length();
			if (l >= 2) {
				pan = "PANEL"+ span.substring(l-2, l);	
				panelName.aS(pan);
			}
		}
	}

	
	if (programName != null && panelName != null) {
		if (panelAlias != null) {
			NugCur ncpa = panelAlias.getNCColl();
			boolean found = false;
			Nug c;									
			// Entries are matched by program name, ignoring case. The first matching entry decides
			// whether the Alias or the alias attribute is read. An entry with a matching PanelName
			// renames both names, and an entry with no PanelName renames only the program. Either
			// one ends the search, while an entry with a different PanelName is skipped.
			while(!found && (c = ncpa.getNext()) != null) {
				if (programName.eS().equalsIgnoreCase(c.eS())) {
					if (labelAlias == null)
						labelAlias = c.getIA(lAlias) == null ? lalias : lAlias;
				    Nug p;
				    if ((p = c.getL(lPanelName)) != null &&
				    		p.eS().equalsIgnoreCase(panelName.eS())) {
					    found = true;
					    Lug.buzz("Assigning " + labelAlias.eS() + " " +
					    		c.getIA(labelAlias, programName.eS()) + " " +
					    		p.getIA(labelAlias, panelName.eS()));
					    programName.aS( c.getIA(labelAlias, programName.eS()));			    		
					    panelName.aS(p.getIA(labelAlias, panelName.eS()));
				    }
				    else if (p == null) {
				    	found = true;
					    Lug.buzz("Assigning " + labelAlias.eS() + " " + 
					    		programName.eS() + " " +
					    		c.getIA(labelAlias, programName.eS()));
				    	programName.aS(c.getIA(labelAlias, programName.eS()));
				    }
				}
			}				
		}
		
	}
  }	
  /**
   * Node labels for finding and building nodes. Several checks compare labels with ==, such as
   * n.eLabel() == lFormat, so a match depends on the node carrying these same label objects.
   */
  public static final Nug lPanelName = Lug.Really("PanelName");
  public static final Nug  lJobName = Lug.Really("JobName");
  public static final Nug lProgramName = Lug.Really("ProgramName");
  public static final Nug lXPROG = Lug.Really("XPROG");
  public static final Nug le = Lug.Really("e");
  public static final Nug  lid = Lug.Really("id");
  public static final Nug  lv = Lug.Really("v");
  public static final Nug  ll = Lug.Really("l");
  public static final Nug  lt = Lug.Really("t");
  public static final Nug  lft = Lug.Really("ft");
  public static final Nug  lMessage = Lug.Really("Message");
  public static final Nug  lField = Lug.Really("Field");
  public static final Nug  lName = Lug.Really("Name");
  public static final Nug  lValue = Lug.Really("Value");
  public static final Nug  lBobMsg = Lug.Really("BobMsg");
  public static final Nug  lSubfile = Lug.Really("Subfile");
  public static final Nug  lOccurrence = Lug.Really("Occurrence");
  public static final Nug  lIndex = Lug.Really("Index");
  public static final Nug  lKey = Lug.Really("Key");
  public static final Nug lFunctionkey = Lug.Really("FunctionKey");
  public static final Nug  lAction = Lug.Really("Action");
  public static final Nug  lLength = Lug.Really("Length");
  public static final Nug lProgName = Lug.Really("ProgramName");
  public static final Nug lQFormat = Lug.Really("QFORMAT");	
  public static final Nug lProgFileName = Lug.Really("ProgramFileName");
  public static final Nug  lDisplayName = Lug.Really("DisplayName");
  public static final Nug lUniqueName = Lug.Really("UniqueName");
  public static final Nug lLibrary = Lug.Really("Library");
  public static final Nug lReturn = Lug.Really("Return");
  public static final Nug lAct = Lug.Really("XACT");
  public static final Nug lFormat = Lug.Really("Format");
  public static final Nug l_subfile = Lug.Really("_s_u_b_f_i_l_e_");
  public static final Nug  lReply = Lug.Really("Reply");
  public static final Nug lQFMTTYPE = Lug.Really("QFMTTYPE");
  public static final Nug lQDISPLAY = Lug.Really("QDISPLAY");
  public static final Nug lQLIBRARY = Lug.Really("QLIBRARY");
  public static final Nug lQFORMAT = Lug.Really("QFORMAT");
  public static final Nug lQUNIQUE = Lug.Really("QUNIQUE");
  public static final Nug lAlias = Lug.Really("Alias");
  public static final Nug lINFKEYS = Lug.Really("INFFKEYS");	
  public static final Nug liop = Lug.Really("iop");
  public static final Nug ld = Lug.Really("d");
  public static final Nug ln = Lug.Really("n");
  public static final Nug lXMLKEY = Lug.Really("XMLKEY");
  public static final Nug lERRORTEXT1 = Lug.Really("ERRORTEXT1");
  public static final Nug lFIRSTLEVEL = Lug.Really("FIRSTLEVEL");
  public static final Nug lINFFKEYS = Lug.Really("INFFKEYS"); 
  public static final Nug lPATH_FILE = Lug.Really("PATH_FILE");
  public static final Nug lpa = Lug.Really("pa");
  public static final Nug lk = Lug.Really("k");
  public static final Nug lQFAFUNC = Lug.Really("QFAFUNC");
  public static final Nug lOASFILE = Lug.Really("OASFILE");
  public static final Nug lXMLData = Lug.Really("XMLData");
  public static final Nug lers = Lug.Really("ers");
  public static final Nug lFunctionKey = Lug.Really("FunctionKey");
  public static final Nug lQDATEFMT = Lug.Really("QDATEFMT");
  public static final Nug lDateFormat = Lug.Really("DateFormat");

  public static final Nug lalias =  Lug.Really("alias");
  public static final Nug lJOB_KEY =Lug.really("JOB_KEY");
  public static final Nug lHost = Lug.really("Host");
  public static final Nug lUser = Lug.really("User");
  public static final Nug lPassword = Lug.really("Password");
}
