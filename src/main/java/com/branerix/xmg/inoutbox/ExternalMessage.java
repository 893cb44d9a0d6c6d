/*
 * Takes an XML message as a string or DOM document and makes sure it has an Envelope root. It then
 * walks each child item: it stamps the item with an actionType and an identifier, attaches a
 * Connection node built from user and password attributes, and passes the item through
 * LXCOutboundRequester. Each prepared item is then either sent straight over the
 * LxIntegratorConnection or handed to InboxErrorLog for the inbox, depending on useInbox.
 * exchangeMessage drives the flow: processXmlDocument refills the shared messageIds node, and
 * exchangeMessage then walks it to collect replies when the inbox is on. A constructor must have
 * set connection and security before any send.
 */
package com.branerix.xmg.inoutbox;

import com.branerix.lx.xmg.bean.LxIntegratorConnection;
import com.branerix.xmg.nug.FormatXML;
import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.w3c.dom.Document;

public class ExternalMessage
{
	private Nug envelopeName = Lug.really("Envelope");
	private Nug identifierName = Lug.really("identifier");
	private Nug userAttr = Lug.really("user");
	private Nug priorityAttr = Lug.really("priority");
	
	private Nug actionTypeAttr = Lug.really("actionType");
	
	private Nug sourceNameAttr = Lug.really("sourceName");
	private Nug bodIdAttr = Lug.really("BODID");
	private Nug userElement = Lug.really("User");
	private Nug instanceElement = Lug.really("Instance");
	private Nug passwordElement = Lug.really("Password");
	private Nug passwordAttr = Lug.really("password");
	
	private Nug connectionElement = Lug.really("Connection");
	/**
	 * Security node taken from the connection; processXmlDocument reads its User child as the
	 * default user and passes the node into every inbox row.
	 */
	private Nug security = null;
	/**
	 * Stays -1 unless a constructor is given a port; processAndReply treats port 0 or a null host
	 * as the case for sendMsgXDoc rather than sendDoc.
	 */
	private int port = -1;
	private String host = null;
	private String instance = null;
	private String home = null;
	private boolean useInbox = false;
	private boolean waitForReply = false;
	/**
	 * Replaced by each processXmlDocument call with an identifier node holding one child per
	 * non-Connection item; exchangeMessage reads it right after, so the two must run in that
	 * order.
	 */
	private Nug messageIds = null;
	private String key = "THEKEY";
	/**
	 * Instance state, so the value from a previous exchange stays here until overwritten.
	 */
	private String replyString = "";
	private boolean loggedOn = false;
	
	LxIntegratorConnection connection;
	
	/**
	 * No host or port and no logon, so loggedOn stays false and an inbox-mode exchange answers
	 * each message with the logon error.
	 */
	public ExternalMessage(String home, String instance, boolean useInbox, boolean waitForReply)
	{
		this.home = home;
		this.instance = instance;
		this.useInbox = useInbox;
		this.waitForReply = waitForReply;
		
		connection = new LxIntegratorConnection();
		connection.init(this.home, this.instance);
		connection.setHome(this.home);
		connection.setInstance(this.instance);
		connection.setSecurity(home, instance);
		connection.setUseInbox(this.useInbox);
		connection.setWaitForReply(this.waitForReply);
		security = connection.getSecurity();
		
		loggedOn = false;
		host = "";
		port = -1;
	}

	public ExternalMessage(String host, int port, String home, String instance, boolean useInbox, boolean waitForReply)
	{
		this.home = home;
		this.instance = instance;
		this.useInbox = useInbox;
		this.waitForReply = waitForReply;
		this.host = host;
		this.port = port;
		
		connection = new LxIntegratorConnection();
		
		// Host and port are set on the connection before init, and the logon result at the end
		// decides whether exchangeMessage may wait for replies.
		connection.setConnection(this.port, this.host);
		connection.init(this.home, this.instance);
		connection.setHome(this.home);
		connection.setInstance(this.instance);
		connection.setSecurity(this.home, this.instance);
		connection.setUseInbox(this.useInbox);
		connection.setWaitForReply(this.waitForReply);
		security = connection.getSecurity();
		loggedOn = connection.logon(port, host, instance);
		
	}

	/**
	 * Copies the given connection's settings; logon is tried only with a non-null host and a
	 * positive port, otherwise loggedOn keeps its default false.
	 */
	public ExternalMessage(LxIntegratorConnection connection)
	{
		this.home = connection.getHome();
		this.instance = connection.getInstance();
		this.port = connection.getPort();
		this.host = connection.getHost();
		this.security = connection.getSecurity();
		this.waitForReply = connection.isWaitForReply();
		this.useInbox = connection.getUseInbox();
		if(this.host != null && this.port > 0)
		{
			connection.logon(port, host, this.instance);
			loggedOn = connection.isLoggedon();
		}
		this.connection = connection;
	}
	
	public String sendMsgSender(String xmlString)
	{		
		return exchangeMessage(home, instance, xmlString, security);
	}
	
	/**
	 * Serialises the DOM with the connection's writeDocument, then follows the same path as the
	 * string overload.
	 */
	public String sendMsgSender(Document logonXml)
	{
		String msg = connection.writeDocument(logonXml);
		return exchangeMessage(home, instance, msg, security);
	}
	
	/**
	 * In inbox mode each collected id yields one reply: the id node's own XML, the reply waited
	 * for over the connection, or the access-rejected error. Each overwrites replyString, so with
	 * several items only the last one is returned.
	 */
	private String exchangeMessage(String home, String instance, String xmlString, 
			Nug security)
	{
		FormatXML fx = FormatXML.getInst();
		StringReader sr = new StringReader(xmlString);
		Nug workingValue = fx.xRead(sr);
		Nug temp = new Nug("",envelopeName); 
		if(workingValue.eLabel() != envelopeName)
		{
			workingValue = temp.insHead(workingValue);
		}
		// The reply string this returns is not used; the call matters for filling messageIds and
		// sending or storing the items.
		processAndReply(useInbox, workingValue);
		
		NugCur nc = NugCur.getInst(messageIds);
		Nug workVal;
		if(useInbox)
		{		
			while((workVal = nc.getNext())!= null)
			{
				// This default stands when logged on but the connection is not set to wait for
				// replies.
				replyString = fx.toEntireXString(workVal, true);
				if(this.loggedOn)
				{
					if(connection.isWaitForReply() && workVal != null)
					{
						// wait for the reply to this message
						Nug replyV = connection.waitForReply(workVal);
						replyString = fx.toEntireXString(replyV, true);
						connection.setReplyAsString(replyString);
						connection.setMessageId(workVal);
					}
				}
				else
				{
					// accessRejected reply
					Nug accessReject = connection.makeLogonError();
					replyString = fx.toEntireXString(accessReject, true);
					connection.setReplyAsString(replyString);
				}
			}
		}
		else
		{
			// no inbox processing, return the reply already held by the connection
			replyString = connection.getReplyAsString();
		}
		
		nc.release();nc = null;
		fx.release();
		
		return replyString;		
	}

	/**
	 * Picks the send path for direct sends: port 0 or no host means sendMsgXDoc, anything else
	 * means sendDoc; forward is always true from here.
	 */
	private String processAndReply(boolean useInbox, Nug workNv)
	{
		if(port == 0 || host == null)
			processXmlDocument(workNv, useInbox, security, true, false);
		else
			processXmlDocument(workNv, useInbox, security, true, true);

		// get reply from connection, return it
		return connection.getReplyAsString();
	}
	
	/**
	 * The user, tempConn and forward locals carry over from one item to the next, so a Logon item
	 * affects every item after it in the same envelope.
	 */
	protected void processXmlDocument(Nug workDoc, boolean useInbox, Nug security, boolean forward, boolean sendAsDoc)
	{		
		messageIds = new Nug("", identifierName);
		LXCOutboundRequester requester = LXCOutboundRequester.getInstance();
		
		// expects either an envelope with a va or the va under an envelope
		NugCur nc;
		if(workDoc.eLabel() != envelopeName)
		{
			Nug tmp = new Nug("", envelopeName);
			tmp.insTail(workDoc);
			workDoc = tmp;
		}
		// When an Envelope's first child is itself an Envelope, the cursor walks the inner
		// Envelope's children instead.
		if(workDoc.eLabel() == envelopeName && workDoc.getHead() != null && workDoc.getHead().eLabel() == envelopeName)
		{
			nc = NugCur.getInst(workDoc.getHead());
		}
		else
			nc = NugCur.getInst(workDoc);
		
		Nug temp = null;
		Nug tempConn = null;
		String mId = null;
		Nug username = security.getL(userElement);
		String user = null;
		FormatXML fx = FormatXML.getInst();
		if(username != null)
			user = security.getL(userElement).eS();
			
		while((temp = nc.getNext()) != null)
		{
			// setup header info for inbox entry
			String type = temp.eSLabel();
			String value = temp.eS();
			
			Nug action = temp.getIA(actionTypeAttr);
			Nug priority = temp.getIA(priorityAttr);
			Nug actual = temp.getIA(identifierName);
			Nug source = temp.getIA(sourceNameAttr);
			Nug bodid = temp.getIA(bodIdAttr);
			Nug usernugg = temp.getIA(userAttr);
			Nug passwd = temp.getIA(passwordAttr);
			
			// Without an actionType attribute, the item's eS() value becomes the action and is
			// written back onto the item; if that is null, an empty action is used only locally.
			if(action == null)
			{
				if(value != null)
				{
					action = new Nug(value,actionTypeAttr);
					temp.setIA(action);
				}
				else
					action = new Nug("", actionTypeAttr);
			}
			boolean isLogon = false;
			// A generated id is written onto the item, so the sent or stored message carries the
			// same id that messageIds records.
			if(actual == null)
			{
				mId = getMessaegId(type, action.eS());
				temp.setIA(new Nug(mId,identifierName));
			}
			else   // message already has an id
			{
				mId = actual.eS();
			}
			// Connection items get an id but are left out of messageIds, so exchangeMessage never
			// waits on them.
			if(!(type.equalsIgnoreCase("Connection")))
				messageIds.insTail(new Nug(mId, identifierName)); // collect ids of all non-connection items
			// A Logon item becomes the connection node for later items, and its Instance/User
			// value becomes the current user; the Logon item itself is neither sent nor stored.
			if(action.eS().equalsIgnoreCase("Logon"))
			{
				tempConn = temp;
				user = temp.getL(instanceElement).getL(userElement).eS();
				isLogon = true;
			}
			else if(usernugg != null)
			{
				// An item with its own user attribute gets a fresh Logon Connection node built
				// from that user, its password attribute and the security node's eS() value.
				user = usernugg.eS();
				tempConn = makeConnection(user, passwd, security.eS());
				user = usernugg.eS();
			}
			if(bodid == null)
			{				
				// Without a BODID attribute a node is built from the port value; insertRow stores
				// its eS() string.
				bodid = new Nug(port, bodIdAttr);
			}
			// From here on, temp is a new Envelope holding the connection node followed by the
			// item.
			if(tempConn != null && !isLogon)
			{
				temp = addConnection(temp, tempConn);
			}
			
			String vaStr = fx.toEntireXString(temp, true);
			// Non-logon items are replaced by the requester's output string, and temp is reparsed
			// from it so the node and the string agree.
			if(!isLogon)
			{
				vaStr = requester.getMsg((temp));
				temp = fx.xRead(new StringReader(vaStr));
			}
			
			// A direct send happens only when the inbox is off and forward is set; every other
			// non-logon item becomes an inbox row.
			if(!useInbox && forward)
			{
				// send message directly over the connection
				if(!isLogon)
				{
					
					if(sendAsDoc)
						sendDoc(vaStr);
					else
					{
						sendMsgXDoc(vaStr);
					}
				}
			}
			else
			{
				// send it to inbox
				if(!isLogon)
				{
					// When forward is false it takes the useInbox value, and the change stays in
					// force for later items in this loop.
					if(!forward)   // in this case, just inbox
						forward = useInbox;  
					insertRow(temp, user, type, bodid, mId, source, priority, security, forward);
				}
			}
		}
		nc.release();temp = null; tempConn = null;
		fx.release();     	
    }
    
	/**
	 * The id has the form yyyy-MM-ddHH:mm:ss_type_action followed by System.nanoTime and a random
	 * long with no separator, and the random part may be negative.
	 */
	protected synchronized String getMessaegId(String typez, String action)
	{
		Random rah = new Random();
		long randomPart = rah.nextLong();
		Date d = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat();
		sdf.applyPattern("yyyy-MM-dd'T'HH:mm:ss");
		String msgStr = sdf.format(d);
		String testDate = msgStr.substring(0, msgStr.indexOf("T"));
		String date = msgStr.substring(msgStr.indexOf("T")+1);
		String mId = testDate + date + "_" + typez + "_" + action + System.nanoTime() + randomPart;
		return mId;
	}

	public void insertRow(Nug item, String user, String type, Nug bodid, 
						String mId, Nug source, Nug priority, Nug security, boolean forward)
	{
		String body = "";
		String sourceStr = "";
		// Priority defaults to 4, and BODID and source to empty strings, when their nodes are
		// absent.
		int prior = 4;
		if(bodid != null)
			body = bodid.eS();
		if(source != null)
			sourceStr = source.eS();
		if(priority != null)
			prior = priority.eI();
		
		// A non-zero port with forward false only adds a log entry; the row is still handed on
		// below.
		if(port != 0 && !forward)
		{
			Log.addLog(12, "Check Connector Port", "ExternalMesssage");
		}
		new InboxErrorLog(item, user, type, body, mId, sourceStr, prior, security, forward);
		
	}
	
	protected Nug addConnection(Nug temp, Nug tempConn)
	{
		// wrap connection node and item in an envelope
		
		Nug eVal = new Nug("", envelopeName);
		eVal.insTail(tempConn);
		eVal.insTail(temp);
		return eVal;
	}

	public void sendMsgXDoc(String vaDoc)
	{
		connection.sendMessage(vaDoc);
	}
	
	/**
	 * Builds a Connection node with actionType Logon and an Instance child holding the instance
	 * text, which in turn holds a User child and, if a password is given, a Password child.
	 */
	public Nug makeConnection(String username, Nug pwd, String instance)
	{
		Nug connectNode = new Nug("",connectionElement);
		Nug typeAction = new Nug("Logon",actionTypeAttr);
		connectNode.setIA(typeAction);
		connectNode.insTail(new Nug(instance,instanceElement));
		connectNode.getL(instanceElement).insTail(new Nug(username,userElement));

		if(pwd != null)
			connectNode.getL(instanceElement).insTail(new Nug(pwd.eS(),passwordElement));
		
		return connectNode;
	}    
	
	/**
	 * Host and port are reapplied before every send, and the reply the connection then holds is
	 * returned.
	 */
	public String sendDoc(String xml)
	{
		connection.setConnection(port, host);
		connection.sendMessage(xml);
		return connection.getReplyAsString();
	}

}
