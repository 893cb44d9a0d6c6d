/*
 * Wraps a TCP connection that exchanges length-prefixed messages, parses each received message
 * with ft.xRead into a Nug tree and passes it to registered RoutSockListener objects as a
 * RoutSockEvent. A reader thread runs run(), which loops readInt then readFully until a read fails
 * or go is cleared, and each failure path ends in fireCloseEvent, which notifies listeners once
 * more and closes the socket. Outgoing strings are encoded with the current codepage through a
 * cached writer chain that setCodepage and closeSocket discard. initXMLNwi and nwiReadRaw carry a
 * handshake of zero-terminated argument strings behind a two-int header. readFully watches the
 * first replies for an EBCDIC peer and for the library list that ends the wait in initXMLNwi.
 */
package com.branerix.xmg.runtime;

import com.branerix.xmg.msghandler.Sock;
import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;

public class RoutSock extends Sock implements Runnable
	{
    private boolean isRegBpcs = false;	      
	  public boolean getRegBpcs() { return isRegBpcs; }
	  /**
	   * Turning the flag on also makes ft strip namespaces and stop listing them; turning it off
	   * restores neither setting. init() switches the namespace list back on, so this takes full
	   * effect only when called after init.
	   */
	  public void setRegBpcs(boolean regBpcs) { this.isRegBpcs = regBpcs; if(this.isRegBpcs) {ft.setRemoveNameSpace(true);ft.setNameSpaceList (false); } }
	  
  private int zpaCode = 0;
	/**
	 * Static counter shared by all instances; each constructor copies its current value into
	 * croutInstance and then increments it, so the first instance gets 0.
	 */
	private static int routInstance;
	private int croutInstance;
	public int getZPA() { return zpaCode; }
	public void setZPA(int x) { zpaCode = x; }

	public int getRoutInstance() { return croutInstance; }
	protected int listenCnt = 0;
	Thread readerThread;
	public long initialTime;
	/**
	 * Listeners in registration order; fireEvent calls them in this order, and listenCnt follows
	 * its size through the add and delete methods.
	 */
	private Vector listeners = new Vector();
	public int passwordState = 0;
     
	/**
	 * Payload length of the last frame read by xmlReadRaw, nwiReadRaw or eatItReadRaw; readFully
	 * does not update it.
	 */
	public long lastReadLen;

	int insCnt;
	protected long id = -1;
	protected long reqIns;
	protected long relIns;
    protected long executions;
  public long    getId() { return id;  }
  protected void setId(long x) { id = x;  }

	public long getReqIns() { return reqIns; }
	protected void setReqIns(long x) { reqIns = x; }
	/**
	 * Pre-increments and wraps: reaching Long.MAX_VALUE resets the count to 0, so a value of
	 * Long.MAX_VALUE - 1 returns 0, and the maximum is never returned. incRelIns and incExecutions
	 * follow the same rule.
	 */
	protected long incReqIns() 
		{ 
		if((reqIns += 1) == Long.MAX_VALUE)
			reqIns = 0;
		return reqIns; 
		}

	public long getRelIns() { return relIns; }
	protected void setRelIns(long x) { relIns = x; }
	protected long incRelIns() { 
	  if((relIns += 1) == Long.MAX_VALUE)
	    relIns = 0;    
	    return relIns;
	  }
	public Nug getExecutions() {return new Nug(executions, lExecutions);}
    public long getExecutionsCnt() {return executions;}
    public long incExecutions() { 
      if((executions += 1) == Long.MAX_VALUE)
        executions = 0;    
        return executions;
      }
  
	public void setInsCnt(int i) { insCnt = i; }
	public int  getInsCnt() { return insCnt; }
	public int protocol = 0;     // Protocol in use: 1 Otis, 2 Nwi, 3 Mana
	// Nwi Stuff
	static public final int nwimagic = 536561200;

	static String defCodepage = "UTF-8";
	/**
	 * Charset used by send and passed to ft.xRead; readFully switches it to cp037 for an EBCDIC
	 * peer only while it still equals defCodepage.
	 */
	String codepage = defCodepage;
	public String getCodepage() { return codepage;  }
	public String getUser() { return user; }

	String dateFormat = null;	
	public void setDateFormat(String df) {dateFormat = df;}
	public String getDateFormat() {return dateFormat;}
	
	String lxuser="";
	String jobname="";
	String jobnumber="";
	public String getLXUser() { return lxuser;}
	public void setLXUser(String usr) {lxuser = usr;}
	
	boolean isWebService = false;  // is it a webService program?
	public void setIsWebService(boolean ws) {isWebService = ws;}
	public boolean getIsWebService() {return isWebService;}
	
	public String getPassword() { return password; }
	public String getInstance() {  return instance; }
	public String getEntryPoint() {  return entryPoint; }
	protected char decimalSeparator = '.';
	protected boolean decimalSeparatorInit = false;
	
	public char getDecimalSeparator(){return this.decimalSeparator;}

    public void setJobName(String jn) { jobname = jn; }
    public String getJobName() { return jobname; } 

    public void setJobNumber(String jobN) { jobnumber = jobN; }
    public String getJobNumber() { return jobnumber; } 
    
	/**
	 * A null or empty name falls back to defCodepage. The writer chain is closed and cleared
	 * because its OutputStreamWriter was built for the old charset; send rebuilds it on the next
	 * call.
	 */
	public void setCodepage(String  code) 
		{  
		codepage = code;  
		if(codepage == null || codepage.equals(""))
		  codepage = defCodepage;  
	      if(sbw != null)
	        {
	        try {
	          sbw.close();
	          }
	        catch(IOException ioe)
	          {  dspIOEx(ioe, "Close exception", 0); }
	        sbw = null;
	        }
	      if(sosw != null)
	        {
	        try {
	          sosw.close();
	          }
	        catch(IOException ioe)
	          {  dspIOEx(ioe, "Close exception", 0);}
	        sosw = null;
	        }
		}
	
	public void setUser(String us) { user = us;  }
	public void setPassword(String ps) { password = ps;  }
	public void setInstance(String  in) { instance = in;  }
	public void setDecimalSeparator(char x) { decimalSeparator = x; }
	
	String user = "";  // User Name 
	String password = "";  // Password
	String instance = ""; // Database
	
	
	String entryPoint=null;
	
	protected String library = "";
	public void setLibrary(String li) {if(li != null) library = li; }
	public String getLibrary() { return library;}
	
	protected String webTopProductId = "";
	public void setWebTopProductId(String li) {if(li != null) webTopProductId = li; }
	public String getWebTopProductId() { return webTopProductId;}

	/**
	 * Set by nwiReadRaw when the peer sent no -w world; initOtis then skips the first of its two
	 * xmlReadRaw calls.
	 */
	boolean iAmMsgsender;
	
	//Nwi Stuff
	String partner = "";  
	String config =  "";
	
	String world =   "";
	
	boolean ebcdicMach; // Located on an Ebcdic system?
	/**
	 * Loop flag for run(); cleared by closeSocket and by the reader on failure, and polled by
	 * initXMLNwi to notice a dropped connection.
	 */
	boolean go = true;

	ByteArrayOutputStream sbaos;
	OutputStreamWriter sosw;
	BufferedWriter sbw;

	/**
	 * Receive buffer for readFully, created at 60000 bytes on first use and grown by readMessage;
	 * rByteALen holds its length.
	 */
	byte[] rByteA;
	int    rByteALen;
	boolean doRead = true;

	private Nug lastMessage;	
	private String programName;
	private String panelName;
	/**
	 * Clearing the cached names makes the next getProgramName or getPanelName recompute them from
	 * this message.
	 */
	public void setLastMessage(Nug x) 
		{
		this.lastMessage = x;
		panelName = null;
		programName = null;
		}

	public Nug getLastMessage() { return lastMessage;}
	private void setProgramName(String pn) { programName = pn;}
	public String getProgramName() { upProPan(); return programName;}
	private void setPanelName(String pl) { panelName = pl;}
	public String getPanelName() { upProPan(); return panelName;}
	
	public static Nug lBobMsg = Lug.Really("BobMsg");
	public static Nug lProgramName = Lug.Really("ProgramName");
	public static Nug lPanelName = Lug.Really("PanelName");
	/**
	 * Recomputes both names when either is unset. The BobMsg node is the message itself or its
	 * BobMsg child, and the names come from its ProgramName and PanelName attributes, defaulting
	 * to empty; a program name containing SYS50 blanks both. With no message or no BobMsg node
	 * both become empty strings, which stay cached until setLastMessage clears them.
	 */
	private void upProPan()
		{
		String proName = "";
		String panName= "";
		if(programName == null || panelName == null)
			{
			if(lastMessage != null)
				{
				Nug bob;
				if(lastMessage.eLabel() == lBobMsg)
					bob = lastMessage;
				else
					bob = lastMessage.getL(lBobMsg);
				
				if(bob != null)
					{
					proName = bob.getIA(lProgramName,"");
					panName = bob.getIA(lPanelName,"");
					int indie;
					if((indie=proName.indexOf("SYS50")) >= 0)
						{
						proName = "";
						panName = "";
						}
					}
				}
			setPanelName(panName);
			setProgramName(proName);
			}
		}
	
	private Nug alias;
	public void setAlias(Nug x)   { alias = x;} 
	public Nug getAlias() {  return alias;}
	
	/**
	 * Starts run() on a new thread, then pauses about 50 ms before returning; an interruption of
	 * that pause is ignored.
	 */
	public void startRead() 
		{
		readerThread = new Thread(this);
		readerThread.start();
		try { 
		  Thread.sleep(50);
		  }
		catch(Exception ex) { }
		}

	/**
	 * Takes an instance number and turns on ft's namespace list, but opens nothing and does not
	 * call init, so protocol stays 0.
	 */
	public RoutSock()		
		{
		  croutInstance = routInstance++;
		  Lug.buzz("RoutSockr", "My instance = " + croutInstance);
		  ft.setNameSpaceList(true);
		}

	

/**
 *  Constructor to start with an already connected socket.
 * @param s		socket through which to send the data
 * @param rs	A RoutSockListener
 */

	public RoutSock(Socket s, RoutSockListener rs)
		{
		super( s );
		try {
			sock.setKeepAlive(true);
			sock.setSoLinger(true, 0);
			sock.setTcpNoDelay(true);
		    }
		catch(IOException ie)
		    { dspIOEx(ie,"Setting keep alive Died", 0); }
		protocol = 3;
		if(rs != null)
			addRoutSockListener(rs);
		croutInstance = routInstance++;
		Lug.buzz("RoutSockr", "My instance = " + croutInstance);
		if(croutInstance > 1)
			Lug.buzz("Secondary instance",  "" + croutInstance);
		// With doRead cleared, initMana does not start the reader, so receiving on this socket
		// begins only when startRead is called.
		doRead = false;
		init();
		}

    /**
     * 
     * @param theHost	Passing in the ip address of the host
     * @param thePort	Port of the Host Server RoutSock
     * @param theCodepage Character Encoding UTF-8
     * @param rs A RoutSockListener
     */
  
public RoutSock(String theHost, int thePort, String theCodepage,  RoutSockListener rs)
	{
	setPort(thePort);
	setHost(theHost);
	setCodepage(theCodepage);
	if(rs != null)	
		addRoutSockListener(rs);
	croutInstance = routInstance++;
  Lug.buzz("RoutSockr", "My instance = " + croutInstance);
	if(croutInstance > 1)	
	  Lug.buzz("Secondary instance", "" + croutInstance);
	
  // protocol is still 0 here, so init only stamps initialTime and sets the namespace list; no
  // connection or reader is started.
  init();
  }

/**
 *  Initialize after constructing.
 * @param theHost	Passing in the ip address of the host
 * @param thePort	Port of the Host Server RoutSock
 * @param theCodepage Character Encoding  UTF-8
 * @param rs A RoutSockListener
 */

  
public void	init(String theHost, int thePort, String theCodepage,  RoutSockListener rs)
	{
		setPort(thePort);
		setHost(theHost);
		setCodepage(theCodepage);
		if(rs != null)
			addRoutSockListener(rs);
		init();
		}

/**
 * Dispatches on protocol: 1 runs the handshake in initOtis, 3 goes to initMana, which starts the
 * reader only if doRead is set, and any other value does nothing more.
 */
public void	init()
	{
	ft.setNameSpaceList(true);
	initialTime = System.currentTimeMillis();
	if(protocol == 1)
		initOtis();
	if(protocol == 3)
		initMana();
	}
	
int initMana()
	{
	int r = 0;
	Lug.buzz("RoutSockr", "Ready to Read Raw");
	if(doRead)
		startRead();		
	return r;
	}

/**
 * A null result from nwiReadRaw, which includes its positive-length branch, returns -555 before
 * the reader starts. When protocol is still 1, one or two raw frames are read and discarded before
 * the reader thread takes over.
 */
int initOtis()
	{  int r=0;
	Lug.buzz("RoutSockr", "Ready to Read Raw");
	if(nwiReadRaw(1) == null)
	    return -555;
	if(protocol == 1)
		{
		if(!iAmMsgsender)
			xmlReadRaw(true);
		
		xmlReadRaw(false);			
		}
	
	readerThread = new Thread(this);
	readerThread.start();
	
	return r;
	}

/**
 * Encodes s with the current codepage through the sbaos/sosw/sbw chain, built on first use and
 * reset after each string so only this string's bytes go out. An unsupported codepage records -112
 * and -103 and returns -103 without sending; any other IOException falls back to s.getBytes() with
 * s.length() as the count. The result of the inherited send(byte[], int) is returned.
 */
@Override
public int send(String s)
	{
	int rc = 0;
	byte [] b = null;
	int count=0;

	incSendCnt();
	if(defCodepage != null)
	    {
		try {
			if(sosw == null)
			    {
			    sbaos = new ByteArrayOutputStream();
			    sosw = new OutputStreamWriter(sbaos,getCodepage());
				sbw = new BufferedWriter(sosw);
			    }
			sbw.write(s,0,s.length()); 
			sbw.flush();
			b = sbaos.toByteArray();
			count = sbaos.size();
			sbaos.reset();
			}
		catch(UnsupportedEncodingException uee)
			{
			setError(true);
			addMsg(uee.getMessage(), -112);
			Lug.buzz("RoutSockr", getErrMsgs().getHead().eS());
			addMsg("send unsupported encoding scheme : " , -103);
			Lug.buzz("RoutSockr", "send unsupported encoding scheme : ");
			return -103;
			}
		 catch(IOException ioe)
		    {
		    dspIOEx(ioe, "send " + getErrMsgs().getHead().eS(), 0);
		    b = s.getBytes();
		    count = s.length();
		    }
		}
	else
	    {
	    b = s.getBytes();
	    count = s.length();
	    }
	rc = send(b,count);
	return rc;
	}

	/**
	 * A non-positive readFully result or an IOException stops the loop; the first path fires the
	 * close event only if go was still set, the exception path always fires it. Read errors are
	 * reported only while no OutboundEvent has been seen.
	 */
	@Override
	public void run() 
		{
		while(go)
			{
			boolean fireIt = true;
			try
				{
				int r = din.readInt();
				Lug.buzz("RoutSockr",  "routsock length: " + r);
				if(readFully(r) <= 0)
					{
						Lug.buzz("RoutSockr",  "Read Error Shuting down");
					if(go)
						{
						go = false;
						fireCloseEvent(null);
						}
					}
				}
			catch(IOException x)
				{
				if(!outboundEvent)
					dspIOEx(x, "Read", 0);
				go = false;
				fireCloseEvent(null);
				}
			}
		}

	/**
	 * A null event becomes one with no message and length 0, which listeners receive as the last
	 * message; FactSock instances are also passed to FactSock.deadSock before the socket closes.
	 */
	public void fireCloseEvent(RoutSockEvent e)
	{
		String className = getClass().getName();
		if(e == null)
			e = new RoutSockEvent(this, (Nug) null, 0, this, initialTime);
		fireEvent(e);  // last message
		int i;
		if((i = className.indexOf("FactSock")) >= 0)
			FactSock.deadSock((FactSock) this);
		closeSocket();
	}

	private boolean outboundEvent;
	public static final Nug lxml = Lug.really("xml");
	public static final Nug lDatabaseName = Lug.really("DatabaseName");
	public static final Nug lDocument = Lug.really("Document");
	public static final Nug lDOCUMENT = Lug.really("DOCUMENT");
	public static final Nug lEncoding = Lug.really("Encoding");
	public static final Nug lLIST = Lug.really("LIST");
	public static final Nug lConnection = Lug.really("Connection");
	public static final Nug lLIBRARYLISTENTRY = Lug.really("LIBRARYLISTENTRY");
	public static final Nug lOutboundEvent = Lug.really("OutboundEvent");
	public static final Nug lExecutions = Lug.really("Executions");
		
	Nug databaseName;
	boolean databaseList;
	EventConv ev;
	
/**
 * Reads one message of r bytes, parses it, answers OutboundEvent messages, watches for the library
 * list during login and fires a RoutSockEvent unless that list was consumed. Returns r on success,
 * -112 on an IOException, and 0 when r is zero or less, which run treats as a shutdown.
 */
public int readFully(int r)
	{
	
	int rcode = 0;
	Nug x = null;
	boolean fireEvent = true;
	if(r > 0 )
		{
		try {

			if(rByteALen == 0)
			    {
			    rByteALen = 60000;
			    rByteA = new byte[rByteALen];
			    }
			Lug.buzz("RoutSockr readFully " + r);  
			readMessage(r);
			// initXMLNwi sets the count to -1, so only the first message after login reaches this
			// test; a first byte of 0x4c marks the peer as EBCDIC.
			if(getMsgCnt() < 0)
			    {
				Lug.buzz("RoutSockr readFully Msg Count is Zero");
			    int rb = rByteA[0];
			    if(rb == 0x4c)
			        {
			        ebcdicMach = true;
					Lug.buzz("RoutSockr",  "Attaching to Ebcdic Machine");
					if(getCodepage().equals(defCodepage))
			            setCodepage("cp037");
			        }
			    }
			incMsgCnt();
			Lug.buzz("RoutSockr",  "Convert to XML " + getCodepage());
			x = ft.xRead(rByteA, getCodepage());
			// The acknowledgement goes out before EventConv, created on first use, handles the raw
			// bytes; outboundEvent then also silences read-error reports in run.
			if(x != null && x.eLabel() == lOutboundEvent)
			    {
			    outboundEvent = true;
			    send("<OutboundEvent>Complete</OutboundEvent>");
			    if(ev == null)
			        ev = new EventConv();
			    ev.hdlOutboundEvent(rByteA,x, r, getCodepage());
			    }
			
			setLastMessage(x);
			if(!databaseList )
			    {
			    if(x == null)
			        {
			        String ssix = new String(rByteA,0,r);
			        if(ssix == null || ssix.equals(""))
							Lug.buzz("Garbled Message",  "" + r);
			        else
							Lug.buzz("Null Initialize SSAIX String " + r + ":" + ssix);
			        }
			    else
					Lug.buzz("RoutSockr No database init yet");
			    // The count starts at -1 and is raised before this test, so the flag is also set
			    // on the fifth message, ending the wait in initXMLNwi even if no list arrives.
			    if(getMsgCnt() > 3)
			        databaseList = true;
			    Nug l;
			    // A DOCUMENT whose first child is a LIST is the library list: with a database name
			    // set it is answered with a databasename element, its event is suppressed and each
			    // non-empty LIBRARYLISTENTRY attribute is added as a message. The 200 and 100 ms
			    // pauses run on the reading thread.
			    if(x != null  && x.eLabel() == lDOCUMENT && (l = x.getHead()) != null && l.eLabel() == lLIST)
			        {
			        if(this.databaseName != null)
			            {
			            String t = "<databasename>" + databaseName.eS() + "</databasename>";
						Lug.buzz("Sending databasename ", t);
			            fireEvent = false;
			            send(t);
			            sleep(200);  
			            for(Nug xx = l.getHead(); xx != null; xx = l.getNext())
								if(!(t = xx.getIA(lLIBRARYLISTENTRY,"" )).equals(""))
									addMsg( t,0);
			            databaseList = true;
			            sleep(100);  
			            }
			        databaseList = true;
			        }
			       
			    }
			if(fireEvent)
			    {
			    RoutSockEvent e = new RoutSockEvent(this, x, r, this, initialTime);
			    fireEvent(e);
			    }
			// ft.xRead is given the whole buffer without a length, so these bytes are cleared to
			// keep them from trailing a later, shorter message.
			for(int i = 0; i < r; i++)
			    rByteA[i] = 0;
			RoutSockEvent e = null;
			rcode = r;
			
		} 		catch(IOException iox) 
			{
			dspIOEx(iox, "Readfully", 0);
			rcode = -112;
			}

		}
	else
		{
		if(rcode > 0) rcode = -119;
		Lug.buzz("RoutSockr",  "Read Error shuting down = " + rcode);
		}
	return rcode;

	}

/**
 * Reads exactly r bytes, growing rByteA when it fills first: the new size is the smaller of old +
 * r + 10000 and twice the old size, capped at Integer.MAX_VALUE - 8, and an IOException is thrown
 * if that gives no growth. Example: buffer 60000, r 150000: read 60000, grow to 120000, read
 * 60000, grow to 240000, read the last 30000.
 */
private void readMessage(int r) throws IOException
	{
	int got = 0;
	while(got < r)
		{
		if(got == rByteALen)
			{
			long target = Math.min((long) rByteALen + r + 10000, (long) rByteALen * 2);
			target = Math.min(target, (long) Integer.MAX_VALUE - 8);
			if(target <= rByteALen)
				throw new IOException("Message length " + r);
			byte[] nb = new byte[(int) target];
			System.arraycopy(rByteA, 0, nb, 0, got);
			rByteA = nb;
			rByteALen = nb.length;
			}
		int chunk = Math.min(r, rByteALen) - got;
		din.readFully(rByteA, got, chunk);
		got += chunk;
		}
	}

/**
 * Duplicates are not checked, so a listener added twice is called twice per event; once two are
 * registered, each further addition writes a Log entry.
 */
public synchronized void addRoutSockListener(RoutSockListener you)
	{ 
	Lug.buzz("RoutSockr",  "ADDING LISTENER " + listenCnt);
	if(listenCnt++ > 1)
	    Log.addLog(0,"2 Listeners ","RoutSock.addRoutSockListener");
	listeners.addElement(you); 
	}

public synchronized void delAllRoutSockListeners()
	{ 
	listeners.clear();
	listenCnt = 0;
	}

public synchronized void delRoutSockListener(RoutSockListener whichOne)
	{	
	boolean found = listeners.removeElement(whichOne);
	if(found)
	    { 
	    listenCnt--;
		Lug.buzz("RoutSockr",  "REMOVE LISTENER " + listenCnt);
	    }
	else
	    Lug.buzz("RoutSockr",  "Attempt at no existant Listener");
	}

/**
 * Listeners run in turn on the calling thread, so for received messages a slow recvHostMsg delays
 * the next read.
 */
protected void fireEvent(RoutSockEvent e) 
	{
	Vector l;
 
		{
		l = listeners;
		for (int i = 0; i < l.size(); ++i) {
			RoutSockListener csl = (RoutSockListener) l.elementAt(i);
			csl.recvHostMsg(e);
		}
		}
	}
	

/**
 * go is cleared first so the reader loop ends after its current read fails; nulling the writers
 * makes a later send build a fresh chain.
 */
@Override
public void closeSocket()
	{
	go = false;
	super.closeSocket();
	try { 
	    if(sosw != null)
	        sosw.close();
	    }
	catch(IOException e1)
	    {Lug.buzz("RoutSockr",  "sosw");}

	try { 
	    if(sbw != null)
	        sbw.close();
	    }
	catch(IOException e1)
	    {Lug.buzz("RoutSockr",  "sbw");}

	try { 
	    if(sbaos != null)
	        sbaos.close();
	    }
	catch(IOException e1)
	    {Lug.buzz("RoutSockr",  "sbaos");}
	sosw = null;
	sbw = null;
	sbaos = null;
	}

/**
 * Reads an int length (negated when flip is true), two ignored ints, then length - 4 payload
 * bytes; a header of -104 with flip yields 100 bytes. Payloads outside 1 to 999999 bytes are not
 * read and null is returned, as on an IOException.
 */
public byte[] xmlReadRaw(boolean flip)
	{
	byte[]  b = null;
	int r  = 0;
	try
		{
		int len = din.readInt();
		if(flip)
		    len = -len;
		int version = din.readInt();
		int x2 = din.readInt();
		len = len - 4;
		if(len > 0 && len < 1000000)
			{
			b = new byte[len];
			din.readFully(b, 0, len);
			if(ebcdicMach)
				AscAnEbc.ebcToAsc(b, len);
			r = len;
			lastReadLen = len;
			}
		}
	catch(IOException e)
		{
		dspIOEx(e, "ReadRaw", 0);
		r = 0;
		}
	return b;
	}

/**
 * Writes count (negated when flip is positive) and nwimagic, then count bytes of b converted for
 * an EBCDIC peer. With b null only the header is written and 0 returned; otherwise count, or
 * dspIOEx's value on failure.
 */
public int nwisendRaw(byte[] b, int count, int flip)
	{
	int rc = 0;
	int[] as2 = new int[2];

	as2[0] = flip > 0 ? -count : count;
	as2[1] = nwimagic;
	try {
		dou.writeInt(as2[0]);
		dou.writeInt(as2[1]);
		if(b != null)
		    {
			if(ebcdicMach)
				AscAnEbc.ascToEbc(b, count);
		    dou.write(b,0,count);
		    dou.flush();
		    rc = count;
		    }
		}
	catch(IOException e)
		{  
		rc = dspIOEx(e,"Nwi send Raw " + getErrMsgs().getHead().eS(), 0);
       	}
		return rc;
	}
/**
 * The routine reads the first message to get the magic word that tells us we are talking the 
 * older protocol
 * 
 * @param flip
 */
public byte[]  nwiReadRaw(int flip)
	{
	byte[]  b = null;
	int r  = 0;
	int magic;
	int oldProtocol = 0;
	String dash = null;
  int argCnt = 0;
  try
		{
		int len = din.readInt();
		Lug.buzz("RoutSockr",  "nwiReadRaw len: " + len);
		// A positive first length means no handshake header: protocol becomes 2 and the data is
		// handled by readFully, leaving b null.
		if(len > 0)
		  {
		  protocol = 2;
		  readFully(len);
		  } // Nwi 
		else
			{
			if(flip > 0)
		 		len = -len;
			magic = din.readInt();
			if(magic == nwimagic)
				oldProtocol = 0;
			else
				oldProtocol = 1;
			
			String de = "Read " + len + "Magic " + magic;
			int x2 = din.readInt();   // Read and ignore the 2nd longWord
			len = len - 4;
			if(len > 0 && len < 1000000)
				{
				b = new byte[len];
				din.readFully(b, 0, len);
				if(ebcdicMach)
					AscAnEbc.ebcToAsc(b, len);
				r = len;
				r = 0;
				// Splits the payload at zero bytes: the first string is the partner, then flag and
				// value pairs where -o, -u, -c, -z and -w (either case) set instance, user,
				// config, password and world. Values after other flags are dropped and bytes after
				// the last zero are ignored. Example: p\0-u\0abc\0 sets partner p and user abc.
				for(int i = 0; i < len; i++)
					{
					if(b[i] == 0)
						{
						de = new String(b, r, i - r);
						r = i + 1;
						Lug.buzz("RoutSockr",  "the string: " + de);
						if(argCnt == 0)
							partner = de;
						else
							{
							if(dash == null)
							    dash = de;
							else
							    {
							    if(dash.equals("-o") || dash.equals("-O"))
									instance = de;
							    else if(dash.equals("-u") || dash.equals("-U"))
									user = de;
							    else if(dash.equals("-c") || dash.equals("-C"))
									config = de;
							    else if(dash.equals("-z") || dash.equals("-Z"))
									password = de;
							    else if(dash.equals("-w") || dash.equals("-W"))
							        world = de;
							    dash = null;
							    }
							}
						argCnt++;
						}
					}
				lastReadLen = len;
				}
			 
			// The reply is an empty header, then a frame of int 0, the world name and two zero
			// bytes, hence arf of 6 plus the name length; writeBytes keeps only each character's
			// low byte.
			nwisendRaw( null,  0 , 0 );
			
			if(world == null || world.equals(""))
			    {
				world = partner;
			    iAmMsgsender = true;
			    }
			int arf = 6 + world.length();
			ByteArrayOutputStream baob = new ByteArrayOutputStream(arf);
			DataOutputStream dos = new DataOutputStream(baob);
			dos.writeInt(0);
			dos.writeBytes(world);
			dos.writeByte(0);
			dos.writeByte(0);
			nwisendRaw(baob.toByteArray(), arf, 1);
			}
		}
	catch(IOException e)
		{
		r = 0;
		dspIOEx(e,"nwisendRaw", 0);
		}
	return b;
	}
	
	/**
	 * Returns -14 when inst is null. Otherwise it opens the socket, sends the argument block with
	 * a negative length header, starts the reader and waits up to 50 rounds of 100 ms for
	 * readFully to set databaseList. A negative result closes the socket; name and password must
	 * be non-null because their lengths are used.
	 */
	public int initXMLNwi(String name, String password, String inst, String prog) 
		{
		int rCode = 0;
		String workstationid="EMQPXTO8";
		String serverPrefix = "XMLBob:";
		String stub = null;
		Lug.setCase(true);
		databaseList = false;

		if(inst != null)
		    {
		    databaseName = new Nug(inst, lDatabaseName);
			boolean doDatabase = true;
			boolean doeatItRaw = true;
			this.setInstance( inst);
			this.setUser( name);          // Name           
			this.setPassword( password);  // Password
			
			// A non-empty prog selects a stub naming prog and the XMLUPLOAD world; bpcslite in any
			// case keeps that stub but leaves -o out of the block.
			if(prog != null && !prog.equals(""))
			    {
			    stub = "nwicstub FXML eBPCS " + prog + " -B ";
			    serverPrefix = "XMLUPLOAD";
			    if(prog.equalsIgnoreCase("bpcslite"))
			        prog = null;
			    else
			        {
			        doDatabase = false;
			        doeatItRaw = false;
			        } 
			    }
			else
				stub = "nwicstub FXML eBPCS bpcsmenu";

			Lug.buzz("RoutSockr",  "Attempt host: " + this.getHost() +  " " + this.getPort());
        try {
        	setMsgCnt(-1L);
		  if(  (rCode = openSock()) >= 0)
		    {		
		    this.sock.setKeepAlive(true);
			this.sock.setTcpNoDelay(true);
		    this.sock.setSoLinger(true, 0);
			Lug.buzz("RoutSockr", "Socket Connected");
		    InetAddress mI = this.sock.getLocalAddress();
				String nwiClientWorldName = "XMLC:" + mI.getHostAddress() + ":" +
						this.sock.getLocalPort();
				String nwiServerWorldName = serverPrefix;

				// arf must equal the bytes written below because nwisendRaw sends exactly arf
				// bytes: each string adds its length and each zero byte 1; -o adds 4 plus prog's
				// length, -prog 6 plus the stub's, which gets no trailing zero.
				int arf = 0 ;
				arf = arf + 4;  // leading int

				arf = arf + nwiClientWorldName.length() + 1;
				arf = arf + 3;  // "-u\0"

				arf = arf + name.length() + 1;
				arf = arf + 3;   //"-z\0"
				arf = arf + password.length() + 1;
				arf = arf + 15;  //"-workstationid\0"
				arf = arf + workstationid.length() + 1;
				arf = arf + 3;  //"-w\0"
				arf = arf + nwiServerWorldName.length() + 1;

				if(stub != null)
					arf = arf + 6 + stub.length();
				  if(prog != null)
				    arf = arf + 4 + prog.length();

				ByteArrayOutputStream baob = new ByteArrayOutputStream(arf);
				DataOutputStream dos = new DataOutputStream(baob);
				dos.writeInt(0);
				dos.writeBytes(nwiClientWorldName);  // World
				dos.writeByte(0);
				dos.writeBytes("-u");
				dos.writeByte(0);
				dos.writeBytes(name);
				dos.writeByte(0);
				dos.writeBytes("-z");
				dos.writeByte(0);
				dos.writeBytes(password);
				dos.writeByte(0);
				dos.writeBytes("-w");
				dos.writeByte(0);
				dos.writeBytes(nwiServerWorldName);
				dos.writeByte(0);
	        dos.writeBytes("-workstationid");
	        dos.writeByte(0);
	        dos.writeBytes(workstationid);
	        dos.writeByte(0);
				if(prog != null)
				    {
				    dos.writeBytes("-o");
	          dos.writeByte(0);
	          dos.writeBytes(prog);
	          dos.writeByte(0); 
				    }
				if(stub != null )  
				  {
				  dos.writeBytes("-prog");
				   dos.writeByte(0);
				   dos.writeBytes(stub);
				  }

			  if ((rCode = nwisendRaw(baob.toByteArray(), arf, 1)) <= 0 ||rCode < 0)
			    {
			    }
			  else
			    {
	      go = true;
	      readerThread = new Thread(this);
	      readerThread.start();
			    
	      if(!databaseList )
			        {
			        int cnt;
			        // go turns false when the reader fails, ending the wait early and replacing
			        // the result with an error from dspIOEx.
			        for(cnt=0; go && cnt < 50 && !databaseList ; cnt++)
			            sleep(100);  // Wait for 5 seconds for database list
			        if(!go)
			            {
			            String what = " Connection Failure Name: " + name +
	                             " Bpcs Instance: " + inst ;
                rCode = dspIOEx(null, what, 0);
			            } 
					    Lug.buzz("RoutSockr", "Bpcs Instance List count on return " + cnt);
			        }
			    }
		    }
		else
			Lug.buzz("RoutSock initXMLNwi open socket failure");
        	}
        catch (IOException e1)
            {
            rCode = dspIOEx(e1,"Socket Connection Failure Host: " +   this.getHost() +
                          " Port: " + this.getPort(), 0);
            }

        if(rCode < 0)
            {
            closeSocket();
			Lug.buzz("RoutSockr", "RoutSock closed socket " + rCode);
            }
         
		}  //if(inst != null)
    else
        rCode = -14;
          
		return rCode;
	  }
    /**
     * Sleeps until at least time ms have passed, resuming after interruptions with the remaining
     * time; for time 200 interrupted after 50 ms, it sleeps 150 more.
     */
    public void sleep(long time)
        {
        long cTime;
        long totTime = 0;
        long startTime =  System.currentTimeMillis();
        long expiredTime;
        long curWaitTime = time;
        while(totTime < time)
            {
            try {
                Thread.sleep(curWaitTime);
                }
            catch (InterruptedException ie) { }
            cTime = System.currentTimeMillis();
            expiredTime = cTime - startTime;
            totTime  += expiredTime; 
            curWaitTime -= expiredTime;
            startTime = cTime;
            }
        
        }

    /**
     * Reads a frame with a plain int length, parses it with ft.xRead and appends the result to
     * dataBase. Returns the length, -14 for a length outside 1 to 999999 or an unreadable length,
     * and -13 when the payload read fails; the EBCDIC test uses the raw first byte, before
     * conversion.
     */
    public int eatItReadRaw(Nug dataBase)
    {
    byte[] b = null;
    int len = 0;
    try
        {
        len = din.readInt();
        if(len > 0 && len < 1000000)
            {
            b = new byte[len];
            din.readFully(b, 0, len);
            int r = b[0];
            if(r == 0x4c)
                {
                ebcdicMach = true;
                Lug.buzz("RoutSockr",  "Attaching to Ebcdic Machine");
                if(getCodepage().equals(defCodepage))
                    setCodepage("cp037");
                }            
            r = len;
            if(ebcdicMach)
                AscAnEbc.ebcToAsc(b, len);
            Nug db = ft.xRead(b);
            if(db != null)
                dataBase.insTail(db);
            lastReadLen = len;
            }
        else
            {
			Lug.buzz("RoutSockr",  "Read Raw bad Len");
            len = -14;
            }
        }
    catch(IOException e)
        {
        if(len == 0)
            {
			Lug.buzz("RoutSockr",  "Read Raw bad Len 0");
            len = -14;
            }
        else
            {
			Lug.buzz("RoutSockr",  "Read raw bad readfully " + len);
            dspIOEx(e, "Read Raw ", 0);
            len = -13;
            }
        }
    return len;
    }

   /**
    * Overwrites file fn with it plus a newline, written by writeChars as two bytes per character;
    * open and write failures are swallowed.
    */
   void poster(String fn, String it)
   	{
   	int r = 0;
   	DataOutputStream out = null;
   	FileOutputStream f = null;
   	try {
   		f = new FileOutputStream(fn);
   		}
   	 catch(IOException e)
   	 	{r = -1;} // poster open failed:
   	if(r == 0)
   		out = new DataOutputStream(f);
   	try {
   		if(out != null)
   			out.writeChars(it + "\n");
   		if(f != null)
   			f.close();
   		}
   	catch(IOException e) {r = -2;}//poster write failed: 
   	}

   Nug log = new Nug("Socket Log");
	}
