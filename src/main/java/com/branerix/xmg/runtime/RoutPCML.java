/*
 * Runs programs and CL commands on an IBM i host through the IBM Toolbox for Java, for route nodes
 * held as Nug trees. The caller first sets host, user, password, lxUser, libraries and code page
 * through the constructor or init. initPCML then opens the AS400 connection, adds the libraries,
 * sets the job CCSID and starts the environment program. send maps each input value onto a
 * ProgramCallDocument as its process instructions direct, formats numbers to length and precision,
 * calls the program and copies outputs back into the caller's values. Failures are not thrown:
 * methods return negative codes and append messages to the shared msgs node. The fields sys, cmd,
 * pcml and credential are shared, so initPCML must run before send, runCmd, setCCSID or
 * fetchDataArea use them.
 */
package com.branerix.xmg.runtime;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.AS400PackedDecimal;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.CommandCall;
import com.ibm.as400.access.ErrorCompletingRequestException;
import com.ibm.as400.access.Job;
import com.ibm.as400.access.ObjectDoesNotExistException;
import com.ibm.as400.access.ProgramCall;
import com.ibm.as400.access.QSYSObjectPathName;
import com.ibm.as400.data.ProgramCallDocument;
import com.ibm.as400.security.auth.AS400Credential;
import com.ibm.as400.security.auth.ProfileTokenCredential;
import com.branerix.xmg.msghandler.FactMsgH;
import com.branerix.xmg.msghandler.MsgHandler;
import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.math.BigDecimal;

/**
 * <P> Description: Handles <code>PCML</code> routes.
 */


public class RoutPCML implements java.lang.Runnable
{
	/**
	 * Counter shared by the class; the argument constructor copies the current value into
	 * myInstance and then increments it.
	 */
	public static long routInstance = 0;

	public long initialTime;
	protected int insCnt;
	protected long myInstance;
	private String host;
	private boolean dateTimeEnabled = false;

	protected String instance = "";
	protected String user = "";
	protected String password = "";
	/**
	 * Compared with user, trimmed and ignoring case, to choose between a direct password sign-on
	 * and a profile-token swap. send and initPCML call trim() on it, so it must be set before
	 * either runs.
	 */
	protected String lxUser = null;
	/**
	 * Kept so that cleanUpCredentials can swap the thread back and destroy both objects before a
	 * new connection is built.
	 */
	ProfileTokenCredential profileToken = null;
	AS400Credential credential = null;          

	protected long sendCnt = 0;
	protected int codepage;
	/**
	 * Optional shared node that both setCodepage overloads keep in step with codepage.
	 */
	protected com.branerix.xmg.nug.Nug codepageRef;
	protected boolean inError;
	protected Thread thread;

	protected String library = "";
	protected String ecLibrary = "";
	protected long msgCnt;
	protected boolean running = true;

	protected ProgramCallDocument pcml;
	protected ProgramCall pgm;
	protected AS400 sys;
	protected  CommandCall cmd;

	protected long id = -1;
	protected long  reqIns;
	protected long  relIns;
	protected long  executions;

	/**
	 * Switch value passed as the first, 10-character parameter of STRLXPGMC by callStartLx.
	 */
	private final String STRLXENV = "*STRLXENV";


	public long getId()                       {return id;}
	protected void setId(long x)                {id = x;}


	protected void setLXUser(String u) { lxUser = u;}
	protected String getLXUser() { return lxUser;}

	public long getReqIns()                   {return reqIns;}
	protected void setReqIns(long x)            {reqIns = x;}
	/**
	 * At Long.MAX_VALUE the count restarts at 0, so after each call it lies between 0 and
	 * Long.MAX_VALUE - 1 and never turns negative.
	 */
	protected long incReqIns()                {
		// increment our request count
		if ((reqIns += 1) == Long.MAX_VALUE ) reqIns = 0;
		return reqIns;                        }

	public long getRelIns()                 {return relIns;}
	protected void setRelIns(long x)          {relIns = x;}
	protected long incRelIns()                {
		// increment our release count
		if ((relIns += 1) == Long.MAX_VALUE ) relIns = 0;
		return relIns;                        }

	/**
	 * Returns a new node labelled Executions that carries the current count.
	 */
	public Nug getExecutions()        {return new Nug(executions, lExecutions);}
	/**
	 * Counts each send that is not a command, and each runCmd, including the ADDLIBLE and CHGJOB
	 * commands that initPCML issues. It wraps to 0 the same way as incReqIns.
	 */
	protected long incExecutions()            {
		if ((executions += 1) == Long.MAX_VALUE ) executions = 0;
		return executions;                        }

	public boolean getError()                 {return inError;  }
	public void setError(boolean x)             {inError = x;  }

	public  boolean isDateTimeEnabled() {
		return dateTimeEnabled;
	}

	public void setInsCnt(int i)                 {insCnt = i;}

	public int  getInsCnt() {return insCnt;}


	public String getHost()                 {return host;}
	public String getUser()                 {return user; }
	public String getPassword()             {return password;}
	public String getInstance()             {return instance;}
	public int  getCodepage()               {return codepage;}
	public com.branerix.xmg.nug.Nug getCodepageRef()           {return codepageRef; }

	public void setHost(String ho)          {host = ho;    }
	public void setUser(String us)          {user = us;    }
	public void setPassword(String ps)      {password = ps; }
	public void setInstance(String in)      {instance = in;}




	/**
	 * A null argument sets codepage to 0. Otherwise leading non-digits are skipped and the rest is
	 * converted through a Nug; for example "CP1208" starts converting at index 2, from "1208".
	 */
	public void setCodepage(String code)      {
		// parse the string input for
		// a substring of numeric digits
		if (code == null) codepage = 0;

		else {int st=-1;

		// any numeric characters?
		for (int i = 0; st==-1 && i<code.length();)
			if (Character.isDigit(code.charAt(i))) st=i; else i++;

		// When the text holds no digit at all, codepage and codepageRef keep their previous
		// values.
		if (st >  -1 ) {
			code = code.substring(st, code.length());
			com.branerix.xmg.nug.Nug codepageValue = new com.branerix.xmg.nug.Nug(code);
			codepage = codepageValue.eI();
			if (codepageRef !=null) codepageRef.aI(codepage); }}}



	public void setCodepage(int code)      {
		codepage = code;
		if (codepageRef !=null) codepageRef.aI(code);
	}


	/**
	 * A non-null reference also publishes its text as the global code page in ResourceLocator
	 * before parsing it. A null reference resets codepage to 0, and codepageRef is no longer
	 * updated.
	 */
	public void setCodepageRef(com.branerix.xmg.nug.Nug code)      {
		codepageRef = code;
		if (code !=null) 
		{
			ResourceLocator.setGlobalCodePage(codepageRef.eS());
			setCodepage(codepageRef.eS());
		}
		else
		{
			setCodepage(0);
		}

	}



	/**
	 * A null argument is ignored, so the library keeps its previous value, initially "".
	 */
	public void setLibrary(String li)      {
		if (li != null) library = li;
	}


	public String getLibrary()            { return library;}


	public void setECLibrary(String li)      {
		if (li != null) ecLibrary = li;
	}


	public String getECLibrary()            { return ecLibrary;}


	/**
	 * Leaves every field at its default and does not assign myInstance; the seven-argument init
	 * fills the same fields plus lxUser.
	 */
	public RoutPCML()
	{

	}



	/**
	 * Does not set lxUser, so setLXUser or the seven-argument init must follow before send or
	 * initPCML.
	 */
	public RoutPCML (String iuserName, String ipassword, String ihost, String ilibrary, String elibrary, com.branerix.xmg.nug.Nug cpr)
	{

		setHost(ihost);
		setPassword(ipassword);
		setUser(iuserName);
		setLibrary(ilibrary);
		setECLibrary(elibrary);
		setCodepageRef(cpr);

		// assign our instance number

		myInstance = routInstance++;
		com.branerix.xmg.nug.Lug.buzz("RoutPCMLr","My instance = "+myInstance);  

		init();

	}
	
	/**
	 * Caches the flag read from the local data area through the current sys. send refreshes it
	 * after every program call, even a failed one.
	 */
	public void setDateTimeEnabled(){
		dateTimeEnabled  =LxLocalDataArea.getLdaDateTimeEnabled(sys);
	}

	/**
	 * Same setup as the argument constructor, plus lxUser, but without taking an instance number.
	 */
	public void init(String iuserName, String ipassword, String ihost, String ilibrary, String elibrary, com.branerix.xmg.nug.Nug cpr, String lx_user) {
		setHost(ihost);
		setPassword(ipassword);
		setUser(iuserName);
		setLibrary(ilibrary);
		setECLibrary(elibrary);
		setCodepageRef(cpr);
		setLXUser(lx_user);
		init();
	}

	public void init()
	{
		initialTime = System.currentTimeMillis();
	}


	/**
	 * The child labelled name gives a character data area that is found through the library list.
	 * Every other child describes one field with start (1-based, default 1), type (default char),
	 * precision and length. The decoded text is stored under that field's value child. Returns 0,
	 * or -1 when the name is missing or the host reports an error; an error message is also
	 * inserted at the head of buffy.
	 */
	public  int  fetchDataArea(com.branerix.xmg.nug.Nug buffy) {

		int endp   = -1;
		int err = 0;
		com.branerix.xmg.nug.Nug da = buffy.getL(lname);


		com.branerix.xmg.nug.NugCur nc = com.branerix.xmg.nug.NugCur.getInst(buffy); 

		com.branerix.xmg.nug.Nug nxt = null;

		if (da != null) {

			String defaultPath = "/QSYS.LIB/%LIBL%.LIB/"+da.eS()+".DTAARA";
			try { QSYSObjectPathName    path = new QSYSObjectPathName(defaultPath);
			com.ibm.as400.access.CharacterDataArea cda = new  com.ibm.as400.access.CharacterDataArea(sys, path.getPath());

			String text = cda.read();
			byte b[] = new byte[cda.getLength()];
			cda.read(b, 0, 0, b.length);
			while ((nxt = nc.getNext()) != null)   {
				// Skips the name entry itself; the labels are compared by reference.
				if (nxt.eLabel() != lname) {
				int startPos = nxt.getIA(lstart,1);
				String type = nxt.getIA(ltype,"char");


				int pre = nxt.getIA(lprecision, 0);
				// When no length is given, the field runs from start to the end of the text; for
				// example, text of 20 characters and start 5 give a length of 16.
				int length = nxt.getIA(llength, text == null ? 0 : text.length() - (startPos - 1));

				endp   = (startPos -1)  +  length;

				if (type.equalsIgnoreCase("char")) {
					// A char field slices the text: start 5 and length 3 give substring(4, 7).
					nxt.getIA(lvalue).aS(text.substring((startPos -1), endp));
				}
				else {
					// Any type other than char is decoded as packed decimal from the raw bytes.
					// length digits take length/2 + 1 bytes, so 7 digits with precision 2 read 4
					// bytes from startPos - 1.
					AS400PackedDecimal apd = new  AS400PackedDecimal(length, pre);
					BigDecimal bd = (BigDecimal) apd.toObject(b, (startPos-1));
					nxt.getIA(lvalue).aS(bd.toPlainString());
				}
			}}

			}catch(com.ibm.as400.access.AS400SecurityException ase){buffy.insHead(new  com.branerix.xmg.nug.Nug("routepcml"+ase.getMessage(), lerror)); err = -1; }
			catch(com.ibm.as400.access.ErrorCompletingRequestException ecre){buffy.insHead(new  com.branerix.xmg.nug.Nug("routepcml"+ecre.getMessage(), lerror)); err = -1; }
			catch(com.ibm.as400.access.IllegalObjectTypeException iote) {buffy.insHead(new  com.branerix.xmg.nug.Nug("routepcml"+iote.getMessage(), lerror)); err = -1; }
			catch(java.lang.InterruptedException ie) {buffy.insHead(new  com.branerix.xmg.nug.Nug("routepcml"+ie.getMessage(), lerror)); err = -1; }
			catch(java.io.IOException ioe) {buffy.insHead(new  com.branerix.xmg.nug.Nug("routepcml"+ioe.getMessage(), lerror)); err = -1; }
			catch(com.ibm.as400.access.ObjectDoesNotExistException odnee) {buffy.insHead(new  com.branerix.xmg.nug.Nug("routepcml"+odnee.getMessage(), lerror)); err = -1; }

		}

		else err = -1;
		// The cursor is released on every path, including the no-name and error paths.
		nc.release();
		return err;
	}

	/**
	 * Calls RSTLXAC from the library list with no parameters and returns 0 when the call
	 * completes. Any exception is logged and turned into -1.
	 */
	public int ShutDown() {
		// shut down our lxserver

		String defaultPath = "/QSYS.LIB/%LIBL%.LIB/RSTLXAC.PGM";

		try { QSYSObjectPathName    path = new QSYSObjectPathName(defaultPath);
		ProgramCall pgm = new ProgramCall(sys);
		String qsysNm = com.ibm.as400.access.QSYSObjectPathName.toQSYSName(defaultPath);    
		pgm.setProgram(qsysNm);
		pgm.run();

		return 0; }
		catch (Exception e) {Log.addLog(0, "BODMaker: + could not shut down adapter for bad bodid:" + e.getMessage());
		return - 1;}
	}


	/**
	 * A node labelled Command runs its text as a CL command. Otherwise the action, taken from
	 * pValues or defaulting to Create, selects an entry in pis whose children are field
	 * instructions. Returns 0, -114 if the document or call fails, or -115 if no instructions
	 * match.
	 */
	public int send(com.branerix.xmg.nug.Nug pValues, com.branerix.xmg.nug.Nug pis)
	{
		int rc = 0;
		Object out;
		// Resets the message list, so getMsgs reports only this call.
		msgs = null;

		Object o = pValues.eO();


		com.branerix.xmg.nug.Nug c;
		com.branerix.xmg.nug.Nug laction = null;

		String defPcmlName;
		String rawValue = null;
		Nug len;
		Nug pre;
		Nug pValue;
		Nug pi;
		String lastPI = "";
		Nug e;

		// Both cursors are taken up front so that every return path can release them; they are
		// released and replaced with collection cursors once instructions are found.
		NugCur ncpi = com.branerix.xmg.nug.NugCur.getInst();
		NugCur ncpValues =  com.branerix.xmg.nug.NugCur.getInst();

		// check to see if this is a command

		if (pValues.eLabel() == lCommand) 
		{
			ncpi.release();
			ncpValues.release();
			return runCmd(cmd, pValues.eS());
		}

		incExecutions();
		// determine if we have a special action

		if (o.getClass().getName().endsWith("Nug")) laction = (com.branerix.xmg.nug.Nug)pValues.eO();
		else if (pValues.eS()!=null) laction = com.branerix.xmg.nug.Lug.Really(pValues.eS());


		if (laction == null) laction = lCreate;

		Lug.buzz("PValues", pValues,"");

		// wrap the send counter before it overflows
		if (( sendCnt += 1)>=Long.MAX_VALUE)
		{
			sendCnt = 0;

		}

		Lug.buzz("RoutPCML", "sending:  " + pValues.eLabel().eS() + " " + sendCnt++ );
		// When user and lxUser differ, each send swaps back any earlier credential and rebuilds
		// the connection through initPCML, so that path opens a fresh connection on every call.
		boolean swapme = !(getUser().equalsIgnoreCase(getLXUser().trim()));

		if(swapme)
		{
			if (credential != null)
			{
				System.out.println("RestoreCredential");
				cleanUpCredentials();
			}
			initPCML();
		} 

		// A missing pis, or no entry for the action, leads to the else branch below.
		if (pis != null && (pi = pis.getL(laction)) != null)
		{

			// get the name of the pcml document associated with this action
			defPcmlName = pi.getIA(lPcml, pis.eLabel().eS()+laction.eS());
			Lug.buzz("send", "Call Document = "+defPcmlName);
			try 
			{
				Lug.buzz("RoutPCML", pi.eS());
				lastPI = defPcmlName;
				String usrid = sys.getUserId();
				// The document is loaded again on every send and replaces the shared pcml field.
				pcml = new ProgramCallDocument(sys, defPcmlName);

				// iterate across the instructions and copy values to the pcml document
				ncpi.release();
				ncpValues.release();
				ncpi = pi.getNCColl();
				ncpValues = pValues.getNCColl();
				com.branerix.xmg.nug.Nug pcmlLogValues = new com.branerix.xmg.nug.Nug(defPcmlName ,lInput);
				while ((c = ncpi.getNext()) != null) 
				{
					// An instruction counts as input when it has no Input attribute or Input is
					// true. Its value is the pValues child with the same label.
					if(c.getIA(lInput)==null || c.getIA(lInput, true)==true)
					{
						// check for precision and length attribute.  If we have both, we need to truncate

						pre = c.getIA(lprecision);
						len = c.getIA(llength);                  
						Nug format = c.getIA(lformatRule);


						boolean isValidLength = true;
						if ((pValue = ncpValues.getL(c.eLabel())) != null) 
						{
							String orgRawValue= rawValue = pValue.eS();
							// For value types 6 and 9, commas become periods, so "12,50" becomes
							// "12.50" before the rules and formatting run.
							if (pValue.eType()==9 || pValue.eType()==6 )
							{

								rawValue = rawValue.replace(',', '.');
							}


							// check to see if we have rules

							if (pre != null && len != null && format !=null)
							{
								rawValue = processRule(pre, len, rawValue, format);   
							}



							// With length 5 and precision 2, "123.4" formats to "123.40". Its 6
							// characters minus the point are within 5, so it passes. "12345.6"
							// becomes "12345.60", 7 digits over 5, so it goes to rpgTruncate.
							if (len != null)
							{
								// we have length, this is a string field to which we need to use \u0020 to pad
								rawValue = formatMe(pre, len, rawValue);

								if (pre != null)  
								{
									if (rawValue.length() > 1){
										isValidLength =((rawValue.length() - 1) <=  len.eI());
									}
									if (rawValue == null) isValidLength = false;
									for (int  i =0;  isValidLength && i < rawValue.length(); i ++) {
										// A minus sign also fails this check, so negative values
										// always pass through rpgTruncate.
										if (!Character.isDigit(rawValue.charAt(i)) && (rawValue.charAt(i) != '.') )

										{ isValidLength = false;}
									}
								}

							}


							Lug.buzz("RoutPCML", "Setting " + pis.eLabel().eS()+"."+c.eS() + " : "+rawValue);

							if (!isValidLength) {
								rawValue = rpgTruncate(rawValue,len, pre);
							}

							String cValue;
							if (c!=null && (cValue = c.eS()) !=null); else cValue = "";




							// Each log line records the field, the raw input, the final value and
							// its length.
							pcmlLogValues.insTail(new Nug ( pis.eLabel().eS()+"."+cValue+ " " + orgRawValue + " -> "+rawValue+ " L"+rawValue.length(), lvalue));
							
							// Empty strings are skipped, so the document keeps its own default.
							// Blank strings that start with a space, such as padding from
							// formatMe, are still set.
							if(rawValue != null && !rawValue.equals("") && (rawValue.trim().length()>0 || rawValue.charAt(0) == ' ')){
								pcml.setValue(pis.eLabel().eS()+"."+cValue, rawValue);	
							}
						}}}
				Log.addLog(328, defPcmlName + " Input",  null, pcmlLogValues, "RoutPcml.send");
				pcmlLogValues.delAll();



				// make the call 
				Lug.buzz("RoutPCML", "Calling " + pis.eLabel().eS());
				lastPI = pis.eLabel().eS();
				boolean pcmlerr = false;
				// A failed call sets pcmlerr, so the output loop below is skipped. rc becomes
				// -114, and the input log has already been written.
				try {
					pcml.callProgram(pis.eLabel().eS());
				}
				catch (Exception pe) {
					pcmlerr = true;
					rc = -114;
					e = addMsg("RoutPCML send CallProgram failed ",rc);
					addMsgText(e,pe.getMessage());
					Log.addLog(328, defPcmlName + " CallProgramFailed " + pe.getMessage());
					System.out.println("CallPgmFailed"+pe.getMessage());
				}
				
				setDateTimeEnabled();

				ncpi.clear();
				while (!pcmlerr && (c = ncpi.getNext()) != null)
				{
					// Either spelling, Output or output, marks a field to bring back.
					if(!(c.getIA(lOutput) == null && c.getIA(loutput)==null))
					{

						// bring this value back
						Lug.buzz("RoutPCML", "Getting " + pis.eLabel().eS()+"."+c.eS());
						lastPI = pis.eLabel().eS()+"."+c.eS();
						out = pcml.getValue(pis.eLabel().eS()+"."+c.eS());

						String s = out.getClass().getName();

						// Only String and BigDecimal results are copied into pValues: an existing
						// child of the same label is updated, otherwise a new child is added.
						// Results of other types are ignored.
						if (s.equals("java.lang.String"))
						{
							com.branerix.xmg.nug.Nug curOut;
							if ((curOut = ncpValues.getL(c.eLabel())) == null)

							{
								ncpValues.replL(new com.branerix.xmg.nug.Nug((String)out, c.eLabel()));
							}

							else 
							{
								curOut.aS((String)out);                            
							}
							pcmlLogValues.insTail(new Nug (c.eS() + " s:  " + out,lvalue));    
						}

						else if (s.equals("java.math.BigDecimal")) 
						{
							BigDecimal bd = (BigDecimal)out;
							pcmlLogValues.insTail(new Nug (c.eS() + " bd:  " + bd.toPlainString(), lvalue));
							com.branerix.xmg.nug.Nug curOut;

							if ((curOut = ncpValues.getL(c.eLabel())) == null)
							{
								ncpValues.replL(new com.branerix.xmg.nug.Nug((java.math.BigDecimal)out, c.eLabel()));
							}

							else 
							{                               
								// The stored value is rebuilt from the plain string, so no
								// exponent notation is carried over.
								curOut.aBD(new BigDecimal(bd.toPlainString()));                            
							}
							Lug.buzz("Retreiving value " + bd.toPlainString());
						}
					}
				}

				Log.addLog(328, defPcmlName + " Output ",  null, pcmlLogValues, "RoutPcml.send");
			}
			catch (com.ibm.as400.data.PcmlException pe){

				Log.addLog(11, pe.getMessage() + "RoutPcml");
				Lug.buzz("pcml call", lastPI);
				rc = -114;
				e = addMsg("RoutPCML send PcmlException ",rc);
				addMsgText(e,pe.getMessage());
				addMsgText(e,"RoutPCML send "+lastPI);
			}
		}
		else
		{
			// A Ping with no matching instructions is not an error and returns 0.
			if (pValues.eLabel() != lPing ) {
				Lug.buzz("RoutPCML ", "Process Instruction");
				rc = -115;
				addMsg("RoutPCML send Cannot Find Process Instructions",rc);
			}
		}
		ncpi.release();
		ncpValues.release();
		return rc;
	}

	/**
	 * Forces a value into len digits with pre decimals. The fraction is cut or zero-filled to pre
	 * digits, and high-order integer digits are dropped. With len 5 and pre 2, "12345.60" becomes
	 * "345.60". Without a point the fraction is always "0", so "123456" becomes "456.0". pre and
	 * len must be non-null.
	 */
	public String rpgTruncate(String raw, Nug len, Nug pre) {
		int k =pre.eI();
		int ml = len.eI() - k;

		int dp = raw.indexOf('.');

		int i =0;
		String p = "0";
		String rs = raw;

		if (dp != -1) {

			rs = raw.substring(0, dp);
			p =  raw.substring(dp+1);
			while (p.length() >k) {
				p = p.substring(0, p.length() -1);
			}

			while (p.length() < k) {
				p = p+"0";
			}
		}

		// drop high-order digits one at a time until the mantissa fits
		while (rs.length() > ml) {
			i +=1;
			rs = rs.substring(1);
		}
		String s = rs + "." + p;
		return s;

	}


	/**
	 * With no precision, pads on the right with spaces to len: "AB" with 5 gives "AB   ". With
	 * precision 0, pads on the left with zeros: "42" gives "00042". With precision k, the integer
	 * part is zero-filled to len - k digits, except for negatives, then a point and the fraction
	 * filled to k. "3.5" with 7 and 2 gives "00003.50". Longer input is never shortened.
	 */
	public String formatMe(Nug prec, Nug len, String  rv) {

		// we have length, this is a string field to which we need to use \u0020
		// to pad
		int k;
		int l;
		int i =0;
		int decI;
		int ml;  // max length excluding sign
		boolean neg;
		String decP;
		String s;
		StringBuffer ma = new StringBuffer();
		int totalL= len.eI();

		if (prec == null || prec.eI()==0) 
		{ 
			l= rv.length();
			if (prec == null) 
			{
				while (i<rv.length()) ma.append((rv.charAt(i++)));
				while (l< totalL) {ma.append(" "); l+=1;}

			}
			else 
			{

				ml = totalL-l;

				i =0;
				while (ml>=0&& i<ml) {ma.append("0"); i+=1;}
				i=0;
				while (i<l)
				{   
					ma.append(rv.charAt(i));
					i+=1;

				}  


			}
		}
		else {

			decI =rv.indexOf('.');
			neg = false;
			k = prec.eI();


			if (decI== -1)  s = rv;
			else s = rv.substring(0,decI);

			if (s != null && s.trim().length()>0) 
				if(s.charAt(0) == '-') neg = true;

			if (decI== -1) decP = "";
			else decP = rv.substring(decI+1);


			// build mantissa .. excluding sign
			l = 0;
			if (s !=null && s.trim().length()>0) l=s.length();
			ml = totalL-k;
			i=0;
			// Negative values get no leading zeros, so "-3.5" with 7 and 2 gives "-3.50".
			while (!neg && i< ml-l) {ma.append('0'); i += 1;}
			i=0;
			while (i<l)
			{   
				ma.append(s.charAt(i));
				i+=1;

			}  

			// append the decimal
			ma.append('.');

			// append the decimal representation
			i=0;

			while (i<decP.length())
			{   
				ma.append(decP.charAt(i));
				i+=1;
			}  


			// pad with 0's
			i=0;
			while (i<k - decP.length())
			{   
				ma.append('0');
				i+=1;
			}  



		}
		return ma.toString();
	}

	/**
	 * Applies the formatRule only when the fraction has more digits than the precision.
	 * "truncate", in any case, cuts the digits. Text starting with a capital "Round" goes to
	 * roundMe. "reject" gives "0.0". Any other rule leaves the value unchanged. With precision 2,
	 * "12.345" truncates to "12.34".
	 */
	public String processRule(Nug pre, Nug length, String rawV, Nug rule) {
		// determine if we are good to go
		// determine if the decimal precision is valid.. otherwise, 0 it

		int dec = rawV.indexOf('.');

		boolean isvalid = true;
		if (dec != -1){
			String pref = rawV.substring(dec+1);

			int k =pre.eI();
			if (pref.length() > k) {
				if (rule.eS().equalsIgnoreCase("truncate")) return truncateMe(rawV, pre.eI());
				else
					if (rule!= null && rule.eS().startsWith("Round") && pre != null ) 
					{
						return roundMe(rawV, pre.eI(), rule.eS());
					}
					else
						if(rule.eS().equalsIgnoreCase("reject")) return "0.0";

			}
		}
		else
		{
			// A value without a point, containing anything other than digits and a leading minus,
			// becomes "0"; for example "12A" gives "0" and "-15" is kept.
			if (pre != null) {
				if (rawV == null) return "0";
				for (int i=0; i< rawV.length();i++) 
					if (!Character.isDigit(rawV.charAt(i)) && !(i == 0 && rawV.charAt(i) == '-'))
					{
						isvalid = false;
					}
				if (!isvalid) return "0";


			}

		}
		return rawV;

	}


	/**
	 * ROUND_DOWN cuts toward zero: "-1.239" at 2 gives "-1.23". Non-numeric text throws
	 * NumberFormatException from BigDecimal.
	 */
	public String truncateMe(String rawV, int precision)
	{
		java.math.BigDecimal bd = new java.math.BigDecimal(rawV);
		bd = bd.setScale(precision, java.math.BigDecimal.ROUND_DOWN);
		return bd.toPlainString();         
	}


	/**
	 * roundup rounds away from zero ("1.231" at 2 gives "1.24"), roundhalfup gives "1.235" to
	 * "1.24", and rounddown cuts. Other text keeps the original scale. Parse failures are logged
	 * and return "0".
	 */
	public String roundMe(String rawV, int precision, String rule)
	{
		try 
		{
			java.math.BigDecimal bd = new java.math.BigDecimal(rawV);
			if (rule.equalsIgnoreCase("roundup")) bd = bd.setScale(precision, java.math.BigDecimal.ROUND_UP);
			if (rule.equalsIgnoreCase("rounddown")) bd = bd.setScale(precision, java.math.BigDecimal.ROUND_DOWN);
			if (rule.equalsIgnoreCase("roundhalfup")) bd = bd.setScale(precision, java.math.BigDecimal.ROUND_HALF_UP);
			return bd.toPlainString();
		}
		catch (Exception e)
		{ 
			Log.addLog(311, e.getMessage()+":"+rawV, "RoutePcml:roundMe");
			return "0";
		}

	}


	@Override
	public void run()
	{
		while(running)
		{
		}

	}

	/**
	 * Signs on directly with the password when lxUser equals user and a non-blank password and
	 * host exist. Otherwise it drops any earlier connection and swaps to a profile token for
	 * lxUser. A negative return code also sets the error flag.
	 */
	public int initPCML()
	{
		// initialize our pcml documents
		String test;
		Nug e;
		int rcode = 0;

		String pw = getPassword();
		boolean auth = false;
		String h = getHost();
		boolean override = getLXUser().trim().equalsIgnoreCase(getUser().trim());
		if (override && h != null && pw != null && pw.trim().length() >0) {
			sys = new AS400(h, getUser(), pw);

			auth = true;                

			try { sys.setGuiAvailable(false);} 
			catch (java.beans.PropertyVetoException pve)
			{Lug.buzz("No No pve");}

		}

		else {
			Lug.buzz("InitPcml:LXUSER: "+ getLXUser()+ getUser());
			if (sys != null) sys.disconnectAllServices();
			sys = new AS400(h);
			swapUser(sys);
		}



		// Only the direct sign-on authenticates here. On the token path the credential swap
		// supplies the identity.
		try {if (auth) sys.authenticate(getUser(), getPassword());}
		catch (AS400SecurityException a4se){
			Lug.buzz("PCML security " + a4se.getMessage());
			rcode = -104;
			e = addMsg("RoutPCML initPCML Bad Host",rcode);
		}
		catch (java.io.IOException joi){
			Lug.buzz("PCML IO Exception" + joi.getMessage());
			rcode = -104;
			e = addMsg("RoutPCML initPCML Bad Host",rcode);
		}
		catch (com.ibm.as400.access.ExtendedIllegalStateException eiae){
			rcode = -104;
			e = addMsg("RoutPCML initPCML Bad Host",rcode);
			Lug.buzz("No " + eiae.getMessage());
		};
		if (rcode == 0) cmd = new CommandCall(sys);
		// CCSID is set only on the direct sign-on path; the token path sets it in
		// getProfileTokenCredential.
		if (auth) if (rcode == 0) rcode = setCCSID(codepage);
		if (rcode == 0 && (getECLibrary() != null && getECLibrary().trim().length() > 0)  ) {
			Lug.buzz("Attempt to add Library " + getLibrary());

			String s = "ADDLIBLE LIB(" + getLibrary() + ")";

			Lug.buzz("GetLibrary " + getLibrary());
			// The result of this first ADDLIBLE is replaced by the second one, so only the
			// ecLibrary result reaches the checks below.
			rcode =  runCmd(cmd,s);
			Lug.buzz("Rcode=:"+rcode); 
			s = "ADDLIBLE LIB(" + getECLibrary() + ")";
			rcode =  runCmd(cmd, s);


			if (!getECLibrary().equals("") || rcode ==0){

				try {

					// STRLXPGMC returns a program only when it runs with no messages. When it
					// does, ENDLXENV is called at once; otherwise SYS550W is called with
					// ECLIBRARY, and a nonzero RETURNCODE gives -118.
					pgm = callStartLx(STRLXENV);

					if (pgm==null) {
						s = "ADDLIBLE LIB(" + getECLibrary() + ")";
						Lug.buzz("GetLibrary " + getECLibrary());
						rcode = runCmd(cmd,s);
						Lug.buzz("SYS5550: "+rcode);


						pcml = new ProgramCallDocument(sys,"SYS550W");

						pcml.setValue("SYS550W.ECLIBRARY", getECLibrary());
						pcml.callProgram("SYS550W");

						Lug.buzz("RoutPCML", "Getting sys550W.RETURNCODE");
						test = (String)pcml.getValue("SYS550W.RETURNCODE");
						Nug rc = new Nug(test);
						Lug.buzz("RET: "+rc);
						if (rc.eI() != 0) {
							rcode = -118;
							e = addMsg("RoutPCML initPCML SYS550W",rcode);
							e = addMsgText(e, "ReturnCode: "+rc.eI()+" Set ECLIBRARY: " + getECLibrary());

						}

						Lug.buzz("RoutPCML initPCML SYS550W "+rc.eI());

					}

					else {
						callStartLx("ENDLXENV");
					}
				}

				catch (com.ibm.as400.access.ExtendedIllegalArgumentException ie) {

					Lug.buzz("program call", ""+ie.getMessage()); 
					rcode = -123;
					e = addMsg("RoutPCML initPCML program call",rcode);
					addMsgText(e,"program call: " + ie.getMessage());
				}

				catch (com.ibm.as400.data.PcmlException pe) {

					Lug.buzz("program call", ""+pe.getMessage());
					rcode = -114;
					e = addMsg("RoutPCML initPCML program call",rcode);
					addMsgText(e,"program call: " + pe.getMessage());
					addMsgText(e,"Probable class path problem" + getECLibrary());
					Lug.buzz("probable class path problem");
				}


			}

		}
		if (rcode < 0) setError(true);

		return rcode;



	}

	/**
	 * Builds a fresh profile token for the trimmed lxUser and stores the swap result in
	 * credential; it stays null if the swap fails.
	 */
	public void swapUser(AS400 sys){

		try { sys.setGuiAvailable(false);} 
		catch (java.beans.PropertyVetoException pve)
		{Lug.buzz("No No pve");}


		profileToken = new ProfileTokenCredential();        
		credential = getProfileTokenCredential(sys, getLXUser().trim(), profileToken);       
	}

	/**
	 * Passes three text parameters, converted in the connection's CCSID: the 10-character switch,
	 * 256 blanks and the 10-character EC library. CHGJOB INQMSGRPY(*DFT) first makes the job
	 * answer inquiry messages with their default replies.
	 */
	public ProgramCall  callStartLx(String idfswitch){
		String defaultPath = "/QSYS.LIB/%LIBL%.LIB/STRLXPGMC.PGM";

		ProgramCall pgm = new ProgramCall(sys);
		try {String s = idfswitch;
		String blank = " "; 
		String ec = getECLibrary(); 
		AS400Text cmd = new AS400Text(10, sys);
		AS400Text prm2 = new AS400Text(256, sys);
		AS400Text prm3 = new AS400Text(10, sys);
		com.ibm.as400.access.ProgramParameter[] pp = new com.ibm.as400.access.ProgramParameter[3];
		pp[0] = new com.ibm.as400.access.ProgramParameter(cmd.toBytes(s));
		pp[1] = new com.ibm.as400.access.ProgramParameter(prm2.toBytes(blank));
		pp[2] = new com.ibm.as400.access.ProgramParameter(prm3.toBytes(ec));

		String qsysNm = com.ibm.as400.access.QSYSObjectPathName.toQSYSName(defaultPath);
		pgm.setProgram(qsysNm, pp );	
		CommandCall comd = new CommandCall(sys);
		String cc= "CHGJOB INQMSGRPY(*DFT)";
		runCmd(comd,cc);


		boolean isok = pgm.run();

		AS400Message[] messagelist = pgm.getMessageList();
		// Any message returned by the call counts as failure, even when run() reported success,
		// and makes the method return null.
		for(int i = 0; i < messagelist.length; ++i){
			System.out.println(messagelist[i]);
			Log.addLog(0, "StartLXEnv: " + messagelist[i]);
			Lug.buzz("ErrorStarting " + messagelist[i]);
			isok = false;
		}
		if (isok) return pgm;

		else return null;}
		catch (Exception e) {Log.addLog(0, "BODMaker: + could not shut down adapter for bad bodid:" + e.getMessage());
		return null;}

	}

	/**
	 * Swaps the thread back with the credential returned by the earlier swap, then destroys both
	 * objects. Errors are only logged.
	 */
	public void cleanUpCredentials(){
		try{
			credential.swap();
			credential.destroy();
			profileToken.destroy();
		} catch(AS400SecurityException ase) {
			com.branerix.xmg.nug.Lug.buzz("Error cleaning credentials: " + ase.getMessage());
		}catch(Exception ee) {
			com.branerix.xmg.nug.Lug.buzz("Error cleaning credentials: " + ee.getMessage());	
		} 
	}

	/**
	 * Sets the CCSID first when codepage is positive, then builds a token for usr with a 60-second
	 * timeout. It swaps the thread to that token and keeps the returned credential both in the
	 * field and as the result. It returns null on any exception.
	 */
	public AS400Credential getProfileTokenCredential(AS400 sys, String usr, ProfileTokenCredential pt) {

		try    {
			com.branerix.xmg.nug.Lug.buzz("GetProfileToken: " + usr+ " " +getUser() );
			if(codepage > 0 ) sys.setCcsid(codepage);			
			pt.setSystem(sys);            
			pt.setTimeoutInterval(60);            
			pt.setTokenType(1);            
			pt.setToken(usr, 2);            
			credential = pt.swap(true);            
			Lug.buzz("Warning: profileswap "+usr); 
			return credential;
		}catch(PropertyVetoException pve) {
			Lug.buzz("SecurityWarning: authority issues:" + pve.getMessage());
		}catch(AS400SecurityException sse) {
			Lug.buzz("SecurityWarning: authority issues:"+usr+ " " +getUser() + sse.getMessage());
		}catch (Exception ee){	
			Lug.buzz("SecurityWarningauthority issues: " + ee.toString());
		}

		return null;
	}


	/**
	 * Runs one CL command through the given CommandCall and maps exceptions to codes: -120 veto,
	 * -121 interrupted, -112 I/O, -122 request error, -108 security. Each exception also adds a
	 * message naming the command.
	 */
	public int  runCmd(CommandCall cmdCall, String s) {
		// wrapper around all commands
		Nug e;
		int rcode = 0;
		incExecutions();

		try {cmdCall.run(s);}
		catch (java.beans.PropertyVetoException pve){rcode = -120;
		e=addMsg("RoutPCML runCmd PropertyVetoException ",rcode);
		addMsgText(e,pve.getMessage());
		addMsgText(e,"RoutPCML runCmd "+s);

		Lug.buzz("RoutPCML runCmd PropertyVetoException"+rcode+" "+s);}
		catch (java.lang.InterruptedException ie){rcode = -121;
		e=addMsg("RoutPCML runCmd InterruptedException ",rcode);
		addMsgText(e,ie.getMessage());
		addMsgText(e,"RoutPCML runCmd "+s);

		Lug.buzz("RoutPCML runCmd ","Interrupted");}
		catch (java.io.IOException ie){rcode = -112;
		e=addMsg("RoutPCML runCmd IOException ",rcode);
		addMsgText(e,ie.getMessage());
		addMsgText(e,"RoutPCML runCmd "+s);

		Lug.buzz("RoutPCML runCmd ","IO");}

		catch (com.ibm.as400.access.ErrorCompletingRequestException ecr){
			rcode = -122;
			e=addMsg("RoutPCML runCmd ErrorCompletingRequestException ",rcode);
			addMsgText(e,ecr.getMessage());
			addMsgText(e,"RoutPCML runCmd "+s);
			Lug.buzz("RoutPCML runCmd ","Completing");}
		catch (com.ibm.as400.access.AS400SecurityException ecr){
			rcode = -108;
			e=addMsg("RoutPCML runCmd AS400SecurityException ",rcode);
			addMsgText(e,ecr.getMessage());
			addMsgText(e,"RoutPCML runCmd "+s);
			Lug.buzz("RoutPCML runCmd ","Security");}
		return rcode;
	}


	/**
	 * Reads the local data area on every call, unlike isDateTimeEnabled, which returns the value
	 * cached after the last send.
	 */
	public boolean isDateTimeEnaboled()
	{
		return LxLocalDataArea.getLdaDateTimeEnabled(sys);
	}


	/**
	 * Clears sys, so isConnected reports false and the next initPCML builds a new connection.
	 */
	public void close()
	{
		if(sys != null)
			sys.disconnectAllServices();
		sys = null;
	}


	/**
	 * Messages gathered since the last send; addMsg builds on it and send resets it to null.
	 */
	Nug msgs;

	public Nug getMsgs() {return msgs;}

	/**
	 * The handler refreshes the msgs node before adding the message and is released afterwards.
	 * The returned message node is what addMsgText extends.
	 */
	public Nug  addMsg(String err, int errMsgId)
	{
		MsgHandler mh = FactMsgH.getMsgHandlerInst();
		msgs = mh.getDetails(msgs);
		Nug error = mh.addMsg(errMsgId, err, msgs);
		mh.release();
		return error;
	}

	public Nug addMsgText(Nug error, String err)
	{
		MsgHandler mh = FactMsgH.getMsgHandlerInst();
		mh.addMsgText(error, err);
		mh.release();
		return error;
	}


	/**
	 * Calls SYS659W and stores its CCSID through setCodepage. Returns 0 when the call fails or
	 * returns nothing; failures are logged only when a library is configured.
	 */
	public int getCCSID() {
		Object out;
		int rcode = 0;



		try {
			pcml = new ProgramCallDocument(sys,"SYS659W");   
			pcml.callProgram("SYS659W");
			if ((out = pcml.getValue("SYS659W.CCSID"))!=null) {
				Lug.buzz("GetCCSID: "+(String)out);
				Nug x = new Nug((String)out);
				rcode = x.eI();
				setCodepage(rcode);

			}
		}
		catch (com.ibm.as400.access.ExtendedIllegalArgumentException ie) {
			if (!getLibrary().equals("")) Lug.buzz("program call", ""+ie.getMessage());
		}

		catch (com.ibm.as400.data.PcmlException pe) {
			if (!getLibrary().equals("")) Lug.buzz("program call", ""+pe.getMessage());
		}

		return rcode;
	}

	/**
	 * codepage is updated even when the value is 0 or less; in that case nothing is sent to the
	 * host and 0 is returned. A failed CHGJOB becomes -116, and a rejected setCcsid becomes -117.
	 */
	public int setCCSID(int ccsid) {
		int rcode = 0;
		setCodepage(ccsid);
		if (codepage > 0) {

			try {
				sys.setCcsid(codepage);
				String s = "CHGJOB CCSID("+codepage+")";
				rcode = runCmd(cmd,s);
				if (rcode != 0) {
					Lug.buzz("RoutePCML setCCSID "+s+" "+rcode);
					rcode = -116;
					addMsg("RoutPCML initPCML "+s,rcode);
				}
			}catch (java.beans.PropertyVetoException pve){
				rcode = -117;
				addMsg("RoutPCML setCCSID ",rcode);
			}
			catch (com.ibm.as400.access.ExtendedIllegalStateException ei){
				rcode = -117;
				addMsg("RoutPCML setCCSID ",rcode);
			}
		}
		Lug.buzz("setCCSID:"+rcode);

		return rcode;
	}



	/**
	 * Returns ',' when the job's decimal format is "J" or "I", otherwise '.'. Lookup errors leave
	 * the format empty, which also gives '.'.
	 */
	public char getDecimalSeparator(String jobName, String userName, String jobNumber) {
		String sr="";
		char r= '.';
		Job job = new Job(sys, jobName, userName, jobNumber);
		try {sr = job.getDecimalFormat();} 	
		catch (AS400SecurityException e) {} 
		catch (ErrorCompletingRequestException e) {} 
		catch (InterruptedException | IOException e) {} 
		catch (ObjectDoesNotExistException e) {}
		r = (sr.equals("J") || sr.equals("I") )? ',': '.';
		return r;
	}


	/**
	 * False both after close and before any connection exists.
	 */
	public boolean isConnected() {
		return (sys == null ? false: sys.isConnected());
	}



	/**
	 * Label constants used to look up children in route and instruction nodes. Both Output and
	 * output are defined, because send accepts either spelling.
	 */
	public final static Nug lxml = com.branerix.xmg.nug.Lug.Really("xml");
	public final static Nug lDatabaseName = com.branerix.xmg.nug.Lug.Really("DatabaseName");
	public final static Nug lDocument = com.branerix.xmg.nug.Lug.Really("Document");
	public final static Nug lEncoding = com.branerix.xmg.nug.Lug.Really("Encoding");
	public final static Nug lList = com.branerix.xmg.nug.Lug.Really("List");
	public final static Nug lCreate = com.branerix.xmg.nug.Lug.Really("Create");
	public final static Nug lInput = com.branerix.xmg.nug.Lug.Really("Input");
	public final static Nug lOutput = com.branerix.xmg.nug.Lug.Really("Output");
	public final static Nug loutput = com.branerix.xmg.nug.Lug.Really("output");
	public final static Nug lPcml = com.branerix.xmg.nug.Lug.Really("Pcml");
	public final static Nug lProgram = com.branerix.xmg.nug.Lug.Really("Program");
	public final static Nug lPing = com.branerix.xmg.nug.Lug.Really("Ping");
	public final static Nug lServicePgm = com.branerix.xmg.nug.Lug.Really("ServicePgm");
	public final static Nug lCommand = com.branerix.xmg.nug.Lug.Really("Command");
	public final static Nug llength = com.branerix.xmg.nug.Lug.really("length");
	public final static Nug lstart = com.branerix.xmg.nug.Lug.Really("start");
	public final static Nug ltype = com.branerix.xmg.nug.Lug.really("type");
	public final static Nug lvalue = com.branerix.xmg.nug.Lug.really("value");
	public final static Nug lname = com.branerix.xmg.nug.Lug.really("name");
	public final static Nug lprecision = com.branerix.xmg.nug.Lug.really("precision");
	public final static Nug lerror = com.branerix.xmg.nug.Lug.really("error");
	public final static Nug lformatRule = com.branerix.xmg.nug.Lug.really("formatRule");
	protected final static Nug lExecutions = com.branerix.xmg.nug.Lug.really("Executions");

}
