/*
 * Connects a client to the adapter server and collects its replies. logon opens a SimpleSock,
 * sends a Logon for the instance and keeps the socket open. sendMessage reuses that socket and
 * keeps the reply text in replyString. A failed open or exchange drops the socket, so the next
 * call connects again. The reply can also be polled from the LXC_INBOX_ENTRY row of a message id;
 * that database access uses the security tree, so setSecurity has to run before waitForReply.
 */
package com.branerix.lx.xmg.bean;

import com.branerix.xmg.inoutbox.NounDOMCreator;
import com.branerix.xmg.msghandler.SimpleSock;
import com.branerix.xmg.nug.FormatXML;
import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import com.branerix.xmg.runtime.FactBug;
import com.branerix.xmg.runtime.FactMap;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Document;

/**
 * The client connection of a program that posts transactions to the adapter: it logs on to the
 * adapter server through a socket, carries the instance's security from the base's connections
 * map, and waits for the reply the adapter writes into the LXC inbox row.
 */
public class LxIntegratorConnection
{
	/**
	 * WAITTIME is the total wait for an inbox reply and POLLTIME is the pause between queries,
	 * both in milliseconds: 60000 / 500 gives about 120 polls before the timeout envelope.
	 */
	static final long WAITTIME = 60000;
	static final long POLLTIME = 500;
	/**
	 * The IS NOT NULL condition means a row the adapter has not yet answered returns no result, so
	 * an empty result reads as "not yet".
	 */
	static final String SEL_REPLY = "SELECT C_REPLY FROM LXC_INBOX_ENTRY WHERE C_MESSAGEID = ? AND C_REPLY IS NOT NULL";

	private String home = null;
	private String instance = null;
	private Nug security = null;
	private boolean useInbox = false;
	private boolean waitForReply = false;
	private int port = -1;
	private String host = null;
	private boolean loggedOn = false;
	/**
	 * Starts as "" and sendMessage resets it to "" first, so a failed send leaves an empty string
	 * rather than the previous reply.
	 */
	private String replyString = "";
	private Nug messageId = null;
	/**
	 * Opened lazily by openSock and shared by logon and sendMessage; set back to null after a
	 * failed open or exchange.
	 */
	private SimpleSock sock = null;

	public LxIntegratorConnection()
	{
	}

	public void init(String home, String instance)
	{
		this.home = home;
		this.instance = instance;
	}

	public void setHome(String home) { this.home = home; }
	public String getHome() { return home; }
	public void setInstance(String instance) { this.instance = instance; }
	public String getInstance() { return instance; }
	public void setUseInbox(boolean useInbox) { this.useInbox = useInbox; }
	public boolean getUseInbox() { return useInbox; }
	public void setWaitForReply(boolean waitForReply) { this.waitForReply = waitForReply; }
	public boolean isWaitForReply() { return waitForReply; }
	public String getHost() { return host; }
	public int getPort() { return port; }
	public boolean isLoggedon() { return loggedOn; }
	public void setReplyAsString(String replyString) { this.replyString = replyString; }
	public String getReplyAsString() { return replyString; }
	public void setMessageId(Nug messageId) { this.messageId = messageId; }
	public Nug getSecurity() { return security; }

	public void setConnection(int port, String host)
	{
		this.port = port;
		this.host = host;
	}

	/**
	 * The instance's entry of the Connections map of the base, its text the instance name, as the
	 * adapter's Logon takes it.
	 */
	public void setSecurity(String home, String instance)
	{
		// The map base is set through a static call, with a slash appended, before the FactMap is
		// made, so a home of "/opt/lx" gives "/opt/lx/".
		FactMap.setMapBase(home + "/");
		FactMap fm = new FactMap();
		NugCur nc = NugCur.getInst(fm.factLoadMap(lConnections));
		// The instance name is matched against the Connections children ignoring case, so "prod"
		// finds a "PROD" entry.
		Nug inst = nc.getStr(instance, true);
		nc.release();
		// The clone gives this object its own copy of the tree, apart from the loaded map.
		if (inst != null)
			security = (Nug) inst.clone();
		else
		{
			Log.addLog(10, "Instance " + instance + " not found in " + home, "LxIntegratorConnection.setSecurity");
			// When the instance is missing, a minimal Instance node with an empty User child is
			// built, so later FactBug calls still get a security tree.
			security = new Nug(instance, lInstance);
			security.insTail(new Nug("", lUser));
		}
	}

	/**
	 * Logged on when the adapter answers the Logon of the instance without MessageDetails; the
	 * socket stays open for sendMessage.
	 */
	public boolean logon(int port, String host, String instance)
	{
		setConnection(port, host);
		// Reset first, so a socket that cannot be opened returns false instead of an earlier
		// success.
		loggedOn = false;
		if (openSock())
		{
			String reply = exchange("<Connection>Logon<Instance>" + instance + "</Instance></Connection>");
			FormatXML fx = FormatXML.getInst();
			Nug r = reply == null ? null : fx.xRead(new StringReader(reply));
			fx.release();
			// An error reply carries a MessageDetails child, the same shape makeError builds, so a
			// reply is a refusal when it has one. A null or unparsable reply also counts as
			// refused.
			loggedOn = r != null && r.getL(lMessageDetails) == null;
			if (!loggedOn)
				Lug.buzz("LxIntegratorConnection.logon", r, "Logon refused");
		}
		return loggedOn;
	}

	public void sendMessage(String xml)
	{
		replyString = "";
		if (openSock())
		{
			String reply = exchange(xml);
			if (reply != null)
				replyString = reply;
		}
	}

	public String writeDocument(Document doc)
	{
		return NounDOMCreator.writeDocument(doc);
	}

	/**
	 * Waits for the adapter to write C_REPLY into the inbox row of the message id; after WAITTIME,
	 * or once the thread is interrupted, an error envelope comes back instead.
	 */
	public Nug waitForReply(Nug id)
	{
		messageId = id;
		Nug reply = null;
		// The deadline is fixed once; each round gets a fresh FactBug and releases it again. A
		// round where getFactBugInst gives null still sleeps and retries until the deadline.
		long end = System.currentTimeMillis() + WAITTIME;
		do
		{
			Nug env = new Nug();
			FactBug b = FactBug.getFactBugInst(security, env);
			if (b != null)
			{
				try (PreparedStatement ps = b.getConnection().prepareStatement(SEL_REPLY))
				{
					ps.setString(1, id.eS());
					try (ResultSet rs = ps.executeQuery())
					{
						if (rs.next())
						{
							FormatXML fx = FormatXML.getInst();
							// C_REPLY is read as raw bytes and parsed as UTF-8.
							reply = fx.xRead(rs.getBytes(1), "UTF-8");
							fx.release();
						}
					}
				}
				catch (SQLException e)
				{
					Log.addLog(334, Log.getInst().getLogText(334) + ":" + e.getMessage(), "LxIntegratorConnection.waitForReply");
				}
				b.release();
			}
			// Sleeps only when nothing was found. The private sleep re-sets the interrupt flag, so
			// the loop condition ends the wait early.
			if (reply == null)
				sleep(POLLTIME);
		} while (reply == null && System.currentTimeMillis() < end && !Thread.currentThread().isInterrupted());
		// On a timeout or interrupt the caller gets an error envelope with WAITERROR instead of
		// null.
		if (reply == null)
			reply = makeError(WAITERROR);
		return reply;
	}

	public Nug makeLogonError()
	{
		return makeError(LOGONERROR);
	}

	protected Nug makeError(String id)
	{
		// Builds Envelope / MessageDetails / Error / ErrMsgId(id), the shape that logon treats as
		// a refusal.
		Nug env = new Nug("", lEnvelope);
		Nug details = new Nug("", lMessageDetails);
		Nug error = new Nug("", lError);
		error.insTail(new Nug(id, lErrMsgId));
		details.insTail(error);
		env.insTail(details);
		return env;
	}

	private boolean openSock()
	{
		if (sock == null)
		{
			sock = new SimpleSock();
			sock.setHost(host);
			sock.setPort(port);
			// Any nonzero result from openSock is treated as failure; the field is cleared so
			// isLoggedon and later calls see no socket.
			if (sock.openSock() != 0)
			{
				sock = null;
				Log.addLog(10, "No adapter at " + host + ":" + port, "LxIntegratorConnection");
			}
		}
		return sock != null;
	}

	private String exchange(String xml)
	{
		String reply = null;
		byte[] b;
		// read is attempted only after a positive send count. On any failure the socket is closed
		// and forgotten, so the next openSock reconnects.
		if (sock.send(xml) > 0 && (b = sock.read()) != null)
			reply = new String(b, StandardCharsets.UTF_8);
		else
		{
			sock.closeSocket();
			sock = null;
		}
		return reply;
	}

	private void sleep(long time)
	{
		try
		{
			Thread.sleep(time);
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt status that catching the exception cleared, so waitForReply's
			// loop can see it.
			Thread.currentThread().interrupt();
		}
	}

	public static final String LOGONERROR = "LXCLOGON";
	public static final String WAITERROR = "LXCWAIT";

	public static final Nug lConnections = Lug.really("Connections");
	public static final Nug lInstance = Lug.really("Instance");
	public static final Nug lUser = Lug.really("User");
	public static final Nug lEnvelope = Lug.really("Envelope");
	public static final Nug lMessageDetails = Lug.really("MessageDetails");
	public static final Nug lError = Lug.really("Error");
	public static final Nug lErrMsgId = Lug.really("ErrMsgId");
}
