package com.branerix.xmg.inoutbox;

import com.branerix.xmg.nug.FormatXML;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import com.branerix.xmg.runtime.MsgXCtrl;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/** MailSender send error XML document to the distribution list using JavaMail
 *  if something goes wrong.
 */
public class MailSender implements Runnable {
	public static final Nug lC_ID = Lug.Really("C_ID");
	private static final Nug lBpcsDoc =  Lug.Really("BpcsDoc");
	private static final Nug lStatement = Lug.really("Statement");
	private static final Nug levent = Lug.Really("event");
	private static final Nug lgroup = Lug.Really("group");
	private static final Nug lUser = Lug.Really("User");
	private static final Nug luser = Lug.Really("user");
	private static final Nug lMessageDetails = Lug.Really("MessageDetails");
	private static final Nug lidentifier = Lug.Really("identifier");
	private static final Nug lactionType = Lug.really("actionType");
	private static final Nug lActionType = Lug.really("ActionType");
	private static final Nug lsourceName = Lug.really("sourceName");
	
	private String group = null;
	private Nug emailEvents = null;
	private Nug lxSecurity = null;
	private String noun = null;
	private Nug entry = null;
	private Nug error = null;
	private Nug inmessage = null;
	private String subject = null;
	/** 
	 * MailSender Constructor
	 * @param docName Inbound xml doc e.g. glentry,vendor
	 * @param message  inbound nugget
	 * @param mygroup  validation rule group  from which distribution list used
	 * @param secStuff   security stuff
	 * @param entry  Inbound nugget top level entry
	 * @param reply   confirmation nugget
	 * @param emailMap  Map containing validation rule  events related to the docName
	 *
	 *
	 */

	public MailSender(String docName, Nug message, String mygroup,
			Nug secStuff, Nug entry, Nug reply,
			Nug emailMap) {
		group = mygroup;
		lxSecurity = secStuff;
		noun = docName;
		error = reply;
		inmessage = message;
		emailEvents = emailMap;
		this.entry = entry;
	
	}

	/**MailSender Constructor 
	 * 
	 * @param retMsg return dom with error
	 * @param oMsg inbound document dom
	 * @param securityStf  security stuff
	 * @param emailEv Map with key Validation rule, and value distribution list group for the rule. 
	 */
	public MailSender(Nug retMsg, Nug oMsg,  Nug securityStf,  
			  Nug emailEv){
		if (emailEv != null){
			emailEvents = emailEv;
			lxSecurity = securityStf;
			group = emailEvents.getIA(lgroup).eS();
			noun = oMsg.eSLabel();
			error = retMsg;
			inmessage = oMsg;
			run();
		}
		
	}

	/** launch this object to do its stuff
	 * 
	 *
	 */
	public void sendMe(){
		
		Thread t = new Thread(this);		
		t.start();
		try{
			Thread.sleep(1);
		}catch (InterruptedException e){
			System.out.println("MailSender:sendme:"+e.getMessage());
		}
		
		
	}
	
	@Override
	public void run() {

		Nug er = null;
		if (this.error.eSLabel().equalsIgnoreCase("envelope")) {
			NugCur nc = NugCur.getInst(this.error);
			while ((er = nc.getNext()) != null) {
				if (er.getL(lMessageDetails) != null)
					this.error = er;
			}
			nc.release();
		}

		if (this.error.getL(lMessageDetails) == null)
			return; // no error so no process

		Nug id = inmessage.getIA(lidentifier);
		Nug at = inmessage.getIA(lactionType);
		inmessage.getIA(lC_ID);
		Nug source = inmessage.getIA(lsourceName);

		if (at == null)
			at = inmessage.getIA(lActionType);
		if (at == null)
			at = new Nug(inmessage.eS(), lActionType);
		Nug user = lxSecurity.getL(lUser);
		if (inmessage.getIA(luser) != null)
			user = inmessage.getIA(luser);
		if (source == null)
			source= new Nug(" ",lsourceName);

		String ide = null;
		if (id == null) {
			ide = getMessaegId(noun, at.eS());
			inmessage.setIA(new Nug(ide, lidentifier));

		}

		String subject = noun + " error while processing for " + user.eS();
		String to = null;
		String host = this.getMailHost(this.lxSecurity);
		String from = this.getEmailSender(this.lxSecurity, group);
		if (from == null || host == null)
			return;
		String event = this.getEvent(noun, this.lxSecurity);

		try {
			// Get system properties
			Properties props = System.getProperties();

			// Setup mail server
			props.put("mail.smtp.host", host);

			// Get session
			Session session = Session.getInstance(props, null);

			// Define message
			MimeMessage msg = new MimeMessage(session);

			// Set the to address
			to = getEmailAddress(event, group, lxSecurity, msg);
			// call will check for multiple addresses and 'group' email address

			// Set the email distribution lists addresses
			Nug emailList = getDistributionListName(event, group,
					lxSecurity);

			NugCur nc1 = NugCur.getInst(emailList);
			Nug nxt = null;
			boolean sendme = (to == null) ? false : true;
			while ((nxt = nc1.getNext()) != null) {
				String distL = nxt.getHead().eS();
				Nug l = this.getAddressList(distL, lxSecurity);
				NugCur nc = NugCur.getInst(l);
				Nug n = null;
				while ((n = nc.getNext()) != null) {
					to = n.getHead().eS();
					msg.addRecipient(javax.mail.Message.RecipientType.TO,
							new InternetAddress(to));
					sendme = true;
				}
				nc.clear();
			}
			nc1.release();

			if (sendme) {
				msg.setFrom(new InternetAddress(new String(from
						.getBytes("UTF-8"), "UTF-8")));

				// Set the email subject
				msg.setSubject(subject);

				FormatXML fxml = FormatXML.getInst();
				FileOutputStream fos = null;
				try {

				// Create the error text message part
				MimeBodyPart mbp1 = new MimeBodyPart();
				// Serialize the error message
				String msgText1 = fxml.toEntireXString(error, true);
				mbp1.setText(msgText1);

				// Create the attachment part holding the inbound message
				MimeBodyPart mbp2 = new MimeBodyPart();

				String xml = fxml.toEntireXString(inmessage, true);
				// write to file
				String filename = noun + ".xml";
				String efilename = noun + "_error.xml";

				synchronized (MailSender.class) {
				fos = new FileOutputStream(filename);
				// serialise message to local file, UTF-8 encoded

				byte[] bba = xml.getBytes("UTF-8");
				fos.write(bba);
				// attach file from local file system to xml part
				FileDataSource fds = new FileDataSource(filename);
				mbp2.setDataHandler(new DataHandler(fds));
				mbp2.setFileName(fds.getName());

				// Create the Multipart.Add parts to manager.
				Multipart mp = new MimeMultipart();
				mp.addBodyPart(mbp1);

				mp.addBodyPart(mbp2);

				// Associate multi-part with message
				msg.setContent(mp);
				msg.setSentDate(new Date());

				// Send message
				if (msg != null
						&& msg.getRecipients(Message.RecipientType.TO) != null) {

					Transport.send(msg);

				}
				}
				} finally {
					if (fos != null)
						fos.close();
				
					fxml.release();
				}
			}
		} catch (MessagingException mex) {
			InboxErrorLog in = new InboxErrorLog(false);
			String err = "<MessageDetails>" + mex.toString()
					+ "</MessageDetails>";

			in.insertConnectorReply(id != null ? id.eS() : ide, "Fail", err, lxSecurity, null, source.eS() );

		} catch (IOException e) {
			System.out.println("MailSender:run:" + e.getMessage());
		}

	}

	/**
	 * get the message ID used for processing
	 * 
	 * @param String
	 *            noun
	 * @param String
	 *            action
	 * @return String
	 */
	private String getMessaegId(String noun, String action) {

		Date d = new Date();

		String currentDate;
		String currentTime;
		String id;

		SimpleDateFormat sdf = new SimpleDateFormat();
		sdf.applyPattern("yyyy-MM-dd'T'HH:mm:ss");
		String s = sdf.format(d);
		currentDate = s.substring(0, s.indexOf("T"));
		currentTime = s.substring(s.indexOf("T") + 1);
		id = currentDate + currentTime + "_" + noun + "_" + action + d.getTime();

		return id;

	}
		
	/**
	 * getEmailSender
	 * 
	 * @param security
	 *            Nug
	 * @param group
	 *            String
	 * @return String
	 */
	public String getEmailSender(Nug security, String group) {
		String sql = "SELECT ZEG.EGSEND from ZEG WHERE ZEG.EGGRUP = '" + escapeSql(group)
				+ "' AND ZEG.EGID='EG'";
		Nug res = this.execSQLStatement(sql, security);
		if (res != null && res.getHead() != null) {
			String sender = res.getHead().getHead().eS().trim();

			// drop the first underscore from the sender address
			int k = sender.indexOf('_');
			if (k != -1)
				sender = sender.substring(0, k) + sender.substring(k + 1);
			
			return sender;
		} else
			return null;
	}
 
	/**
	 * getEmailAddress adds the event's addresses as recipients of msg
	 * 
	 * @param event
	 *            String
	 * @param group
	 *            String
	 * @param security
	 *            Nug
	 * @param msg
	 *            MimeMessage
	 * @return String the last address found
	 */
	public String getEmailAddress(String event, String group,
			Nug security, MimeMessage msg) {
		String sql = "SELECT ZEM.EMEMAD from ZEM WHERE ZEM.eMEVNT = '" + escapeSql(event)
				+ "'" + "AND ZEM.EMGRUP='" + escapeSql(group) + "' AND ZEM.EMID='EM'";
		Nug res = this.execSQLStatement(sql, security);
		String to = null;
		if (res != null && res.getHead() != null) {
			NugCur nc = NugCur.getInst(res);
			Nug nxt = null;
			while ((nxt = nc.getNext()) != null) {
				to = nxt.getHead().eS().trim();
				try {
					if (to != null && to.trim().length() > 0)
						msg.addRecipient(javax.mail.Message.RecipientType.TO,
								new InternetAddress(to));
				} catch (Exception e) {
					System.out.println("MailSender:getEmailAddress:" + e.getMessage());
				}
			}
			nc.release();
		}

		return to;
	}

	/**
	 * getDistributionListName
	 * 
	 * @param evnt
	 *            String
	 * @param group
	 *            String
	 * @param security
	 *            Nug
	 * @return Nug
	 */
	public Nug getDistributionListName(String evnt, String group,
			Nug security) {
		String sql = "SELECT ZEM.EMDIST from ZEM WHERE ZEM.eMEVNT = '" + escapeSql(evnt)
				+ "' AND ZEM.EMGRUP='" + escapeSql(group) + "'AND ZEM.EMID='EM'";
		Nug res = this.execSQLStatement(sql, security);
		if (res != null && res.getHead() != null) {
			return res;
		}
		return null;
	}

	/**
	 * getMailHost
	 * 
	 * @param security
	 *            Nug
	 * @return String
	 */

	public String getMailHost(Nug security) {
		String sql = "SELECT SRCDTA from MAILGATE";
		Nug res = this.execSQLStatement(sql, security);
		if (res != null && res.getHead() != null) {
			String url = res.getHead().getHead().eS().trim();
			return url;
		}
		return null;
	}

	/**
	 * getAddressList
	 * 
	 * @param listName
	 *            String
	 * @param security
	 *            Nug
	 * @return Nug
	 */
	public Nug getAddressList(String listName, Nug security) {
		String sql = "SELECT ZDL.DLEMAD from ZDL WHERE ZDL.DLID='DL' AND ZDL.DLDIST = '"
				+ escapeSql(listName) + "'";
		Nug res = this.execSQLStatement(sql, security);
		if (res != null && res.getHead() != null) {
			return res;
		}
		return null;
	}

	/**
	 * getEvent
	 * 
	 * @param noun
	 *            String
	 * @param security
	 *            Nug
	 * @return String
	 */
	public String getEvent(String noun, Nug security) {
		Nug ev = null;
		Nug nNoun = Lug.really(noun);

			ev = emailEvents.getL(nNoun);
			if (ev != null)
				return ev.getIA(levent).eS();


		return null;
	}

	// doubles single quotes so a value cannot break out of an SQL string literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * execSQLStatement
	 * 
	 * @param statement
	 *            String
	 * @param security
	 *            Nug
	 * @return Nug
	 */

	public Nug execSQLStatement(String statement, Nug security) {
		Nug r = null;
		if (statement != null && security != null) {

			Nug bpcsDoc = new Nug("Execute", lBpcsDoc);
			bpcsDoc.insTail(new Nug(statement, lStatement));

			try {
				// Using MsgXCtrl
				MsgXCtrl cMsgXCtrl = new MsgXCtrl();
				cMsgXCtrl.init(null,null,null,null,false,null);
				cMsgXCtrl.setSecStuff(security);
				r = cMsgXCtrl.routeMsg(bpcsDoc);
			} catch (Exception e) {
				r = null;
			}
		}
		return r;
	}

}
