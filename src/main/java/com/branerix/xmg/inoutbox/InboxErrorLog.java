/*
 * Records the outcome of processed messages in database tables: it inserts messages into the inbox
 * and outbox tables, stores assembled replies with a Pass/Fail flag on inbox rows, and writes
 * per-item rows into the LXCERRLOG table. The main path runs from insertErrLog, which merges reply
 * nodes and updates the inbox row, through verifyInErrlog and setKeyData to writeErrors.
 * writeErrors then calls insertData for each item, and insertData calls insertConnectorReply and
 * setInboxPassFail. The retString flag switches insertConnectorReply from executing its insert to
 * storing the SQL text for getSqlStatment. Database work obtains a FactBug per call and ends with
 * release or setBusy(false).
 */
package com.branerix.xmg.inoutbox;

import com.branerix.xmg.nug.FormatXML;
import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import com.branerix.xmg.runtime.FactBug;
import com.branerix.xmg.runtime.MsgXCtrl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * Every constructor except the boolean one does its database or mail work immediately. The boolean
 * one only sets retString, so a later call to insertConnectorReply decides between executing and
 * capturing SQL.
 */
public class InboxErrorLog {
  /**
   * Reads the inbox row id (C_ID), either as a child of the entry node or as an attribute or child
   * of the message.
   */
  private static final Nug LC_ID = Lug.really("C_ID");
  private static final Nug bpcsDocLabel = Lug.Really("BpcsDoc");
  private static final Nug statementLabel = Lug.really("Statement");
  private static final Nug messageDetailsLabel = Lug.really("MessageDetails");
  /**
   * Lookups try ActionType first and fall back to this lower-case spelling.
   */
  private static final Nug lowerActionTypeLabel = Lug.really("actionType");
  private static final Nug actionTypeLabel = Lug.really("ActionType");
  private static final Nug identifierLabel = Lug.really("identifier");
  private static final Nug sourceNameLabel = Lug.really("sourceName");
  private static final Nug nameLabel = Lug.really("name");
  public static final Nug lEmailErrorEvents = Lug.Really("EmailErrorEvents");
  public static final Nug lThreadPool = Lug.Really("ThreadPool");
  public static final Nug lgroup = Lug.Really("group");
  public static final Nug lRecordId = Lug.Really("RecordId");

  public static final Nug lECLibrary = Lug.really("ECLibrary");
  public static final Nug lEnvelope = Lug.really("Envelope");
  public static final Nug lError = Lug.really("Error");
  public static final Nug ltype = Lug.really("type");
  public static final Nug lUser = Lug.really("User");
  /**
   * Label of the result nodes that verifyInErrlog scans for the COUNT value.
   */
  public static final Nug lLXCERRLOG = Lug.really("LXCERRLOG");

  private static final String          INBOX      = "LXC_INBOX_ENTRY";
  /**
   * When true, insertConnectorReply only stores the built SQL in sqlStatement instead of running
   * the insert.
   */
  private boolean             retString            = false;
  private String sqlStatement = null;
  /**
   * Set by setInboxPassFail when its routed update returns MessageDetails, and to an empty
   * Envelope on SQLException in the Vector form of insertErrLog; nothing resets it.
   */
  private Nug  error = null;


  /**
   * C_XML - nugget written as xml (binary)
   * C_CREATED_DATE_TIME
   * C_MESSAGE_PRIORITY
   * C_WAS_PROCESSED - 0 for no
   * C_NOUN_ID
   * C_BODID
   * C_USER
   * C_SOURCE_NAME
   * */
  private final static String INSERT_INBOx_ENTRY ="insert into LXC_INBOX_ENTRY (C_XML, C_CREATED_DATE_TIME,C_MESSAGE_PRIORITY, C_WAS_PROCESSED, C_NOUN_ID, C_MESSAGEID, C_SOURCE_NAME, C_USER, C_BODID ) values (?,?,?,?,?,?,?,?,?)";
  /**
   * Parameters are bound in this column order: XML, timestamp, priority, was-processed, noun,
   * message id, source, user, bodid. insertOInbox and insertOutbox rely on the same order.
   */
  private final static String INSERT_OUTBOx_ENTRY ="insert into LXC_OUTBOX_ENTRY (C_XML, C_CREATED_DATE_TIME,C_MESSAGE_PRIORITY, C_WAS_PROCESSED, C_NOUN_ID, C_MESSAGEID, C_SOURCE_NAME, C_USER, C_BODID ) values (?,?,?,?,?,?,?,?,?)";
  /**
   * Six parameters: identifier, pass flag, description, EL_ID, timestamp, source; used by
   * insertLogonError and insertLicenseError.
   */
  private final static String INSERT_ERR_LOG ="INSERT INTO LXCERRLOG (IDENTIFIER,PASS,DESCRIPTION,EL_ID,DATTIME,SOURCE_NAME ) values (?,?,?,?,?,?)";
  private final static String UUPDATE_PASS_FAIL = "UPDATE LXC_INBOX_ENTRY SET C_PASS_FAIL=";
  /**
   * An open prefix: insertConnectorReply appends either quoted literals or placeholders, then
   * CURRENT TIMESTAMP, the source and the closing parenthesis.
   */
  private final static String INSERT_ERROR = "INSERT INTO LXCERRLOG (IDENTIFIER,PASS,DESCRIPTION,EL_ID,DATTIME,SOURCE_NAME ) values (";
  private final static String FETCH_SOURCE = "SELECT C_SOURCE_NAME FROM LXC_INBOX_ENTRY where C_ID =";

  /**
   * Reads EmailErrorEvents from the ThreadPool fact map. Rows are written through setKeyData only
   * when the group attribute equals the fixed group name and the reply carries no MessageDetails,
   * so only passing replies are recorded here.
   */
  public InboxErrorLog(Nug retMsg,Nug oMsg, Nug securityStf,MsgXCtrl msgx) {
	  Nug emailEvents = msgx.getFactMap().factLoadMap(lThreadPool);
		if(emailEvents != null)
			emailEvents = msgx.getFactMap().factLoadMap(lThreadPool).getL(lEmailErrorEvents);
		// Once EmailErrorEvents exists its group attribute is read without a null check, so that
		// attribute must be present.
		if(emailEvents != null && emailEvents.getIA(lgroup).eS().equalsIgnoreCase("lxconnectr")){
			if(retMsg.getL(messageDetailsLabel) == null){
				setKeyData( oMsg,retMsg,securityStf);
			}
		}
  }


  public InboxErrorLog(Nug lxReply, Nug msg, String noun, Nug entry,Nug emailMap,
		  Nug security) {
	  insertErrLog( lxReply, msg,  noun, entry, emailMap, security);
  }

  public InboxErrorLog(Nug lxReply, Nug oMsg, Nug actionT,String id, Nug sec, Nug cid) {
		writeErrors(lxReply,  oMsg,  actionT, id,  sec, cid);
	}

  public InboxErrorLog(Nug lxReply, Nug msg, String noun, Nug entry,Nug emailMap,
		  Nug security,Vector retM,Vector msgV) {
	  insertErrLog( lxReply, msg,  noun, entry, emailMap, security,retM,msgV);
  }

  /**
   * No database work happens here; the flag only affects later insertConnectorReply calls.
   */
  public InboxErrorLog(boolean t) {
	  retString = t;

  }

  /**
   * Inserts the inbox row; when l is false a "connector not running" error row is also written.
   */
  public InboxErrorLog(Nug msg, String user, String noun, String bodid, String id,
		  String src, int prior,Nug security, boolean l) {
	  insertOInbox( msg,  user,  noun,  bodid,  id, src,  prior, security, l);

  }

  /**
   * Accepts an Envelope-wrapped message and either the map holding EmailErrorEvents or that node
   * itself. With all four arguments non-null and a matching group, it prunes create replies,
   * records rows, and builds a MailSender if MessageDetails remain.
   */
  public InboxErrorLog(Nug retMsg,Nug oMsg, Nug securityStf, Nug emailEvents) {
		  if(oMsg != null && oMsg.eLabel() == lEnvelope)
				  oMsg = oMsg.getHead();
		  if(emailEvents != null && emailEvents.getL(lEmailErrorEvents) != null)
				  emailEvents = emailEvents.getL(lEmailErrorEvents);
		  if(emailEvents != null && emailEvents.getIA(lgroup).eS().equalsIgnoreCase("lxconnectr") && oMsg != null && retMsg != null && securityStf != null){
			  retMsg = checkForCreate(oMsg,retMsg);
			  setKeyData(oMsg,retMsg,securityStf);
			  if(retMsg.getL((messageDetailsLabel)) != null){
				  MailSender ms = new MailSender(retMsg,oMsg,securityStf,emailEvents);
				  ms = null;
			  }
		  }
  }

  /**
   * Mutates reply in place and returns the same object. For a create action whose reply has
   * MessageDetails, every top-level child except MessageDetails nodes is deleted, so only the
   * error details survive.
   */
  protected Nug checkForCreate(Nug m, Nug reply){
	  if(m != null && m.eLabel() == lEnvelope)
		  m = m.getHead();
	  Nug mymsg = m;
	  Nug myretmsg = reply;
	  // m must be non-null after unwrapping, since its attributes are read directly.
	  Nug at=  m.getIA(actionTypeLabel);
	  if(at == null)
		  at =  m.getIA(lowerActionTypeLabel);
	  // msgdet is true when the reply lacks MessageDetails, so pruning runs only when it is false.
	  boolean msgdet = myretmsg.getL(messageDetailsLabel) == null;
	  //remove all items except for the message details in the case where action type is create
	  if(at != null && at.eS().equalsIgnoreCase("create") && !msgdet){
		  NugCur nc = NugCur.getInst(myretmsg);
		  Nug nxt = null;
		  while((nxt = nc.getNext()) != null){
			  if(nxt.eLabel() != messageDetailsLabel)
				  nc.del();
		  }
		  nc.release();
	  }
	return myretmsg;
  }


  /**
   * Expects the parent map of EmailErrorEvents. retMsg must be non-null whenever that map
   * qualifies, because its MessageDetails child is then read.
   */
  public void sendEmail(Nug emailEvents, Nug retMsg, Nug msg, Nug security){
	  if(emailEvents != null)
		  emailEvents = emailEvents.getL(lEmailErrorEvents);
	  if(emailEvents != null && emailEvents.getIA(lgroup).eS().equalsIgnoreCase("lxconnectr")
			  && retMsg.getL(messageDetailsLabel) != null){
		  MailSender ms = new MailSender(retMsg,msg,security,emailEvents);
	  }

  }

  public Nug getError(){
	  return error;
  }

  public void buildStatement(Nug retMsg,Nug oMsg,Nug security){
	  setKeyData( oMsg,  retMsg,  security);
  }


  /**
   * One reply is delegated unchanged to the single-reply form. Several replies are merged into one
   * Envelope, stored once as C_REPLY, and then expanded into per-message rows by the Vector form
   * of setKeyData.
   */
  public void insertErrLog(Nug reply, Nug msg, String noun, Nug entry,Nug emailMap,
		  Nug security,Vector retM,Vector msgV) {
	  Nug parent = null, env = null, md = null;
	  if(retM.size() == 1){
		  Nug rep = (Nug) retM.get(0);
		  insertErrLog( rep,  msg,  noun,  entry, emailMap, security);
	  }else{
		  // The overall flag turns Fail as soon as any reply carries MessageDetails and never
		  // returns to Pass. For example, with three replies where only the second fails, the
		  // stored flag is Fail.
		  String pass = "Pass";
		  boolean p = true;
		  Nug myreply = new Nug("",lEnvelope);
		  // Not reset per reply, so it keeps the identifier from the last reply that had one.
		  Nug mid = null;
		  for(int i = 0; i < retM.size(); i++){
			  Nug rep = (Nug) retM.get(i);
			  NugCur nc = NugCur.getInst(rep);
			  Nug n = null;
			  // Per-reply state is cleared so one reply's envelope or details never attach to the
			  // next reply's node.
			  md = null;
			  env = null;
			  parent = null;
			  while((n = nc.getNext()) != null ){
				  if(n.eLabel() == lEnvelope){
					  if(n.getL(messageDetailsLabel) != null){
						  pass = "Fail";
						  p = false;
						  md = n.getL(messageDetailsLabel);
					  }else{
						  env = n;
					  }
				  }else if(n.getL(messageDetailsLabel) != null){
					  pass = "Fail";
					  p = false;
					  md = n.getL(messageDetailsLabel);
					  // Works on a clone cleared with delAll; the envelope children and details
					  // added below go into that copy.
					  parent = (Nug)n.clone();
					  parent.delAll();
				  }else if(n.getIA(identifierLabel) != null){
					  mid = n.getIA(identifierLabel);
					  parent = n;
					  Nug nme = parent.getIA(nameLabel);
					if(nme != null) {
						// Strips the name attribute from the identifier node itself, so the
						// caller's reply is changed.
						parent.getInstaTellMe().delL(nameLabel);
					}
				  }else if(n.eLabel() == lEnvelope) {
					env = n;
				}
			  }
			  nc.release();
			  // A node with an identifier or details is filled with the non-Envelope children of
			  // the plain envelope, then the details, then added to the merged reply. A lone node
			  // is added as-is.
			  if((parent != null && env != null) || (md != null && parent != null)){
				  NugCur ncR = NugCur.getInst(env);
				  Nug nxt = null;
				  while((nxt = ncR.getNext()) != null ){
					  if(nxt.eLabel() != lEnvelope)
						  parent.insTail(nxt);
				  }
				  if(md != null)
					  parent.insTail(md);
				  myreply.insTail(parent);
				  ncR.release();
			  }else if(parent != null){
				  myreply.insTail(parent);
			  }
		  }
		  Nug updEnv = new Nug();
		  FactBug b = null;
		  b = FactBug.getFactBugInst(security, updEnv);
		  FormatXML fxml = FormatXML.getInst();
		  PreparedStatement ps = null;
		  // The update runs only when a FactBug was obtained and reports busy. Otherwise nothing
		  // is written, but fxml and b are still released below.
		  if(b != null && b.getBusy()){
			  // entry must carry a C_ID child. For example, C_ID 42 with a failure produces
			  // "...C_PASS_FAIL='Fail' WHERE LXC_INBOX_ENTRY.C_ID =42", and the XML is bound as
			  // parameter 1.
			  Nug id = entry.getL(LC_ID );
			  String sql2 = "UPDATE " + INBOX + " SET " + INBOX + ".C_REPLY=?," + INBOX + ".C_PASS_FAIL='" + pass +"' WHERE "+INBOX+".C_ID =" +id.eI();
			  try{
				  Connection con = b.getConnection();
				  String xmlR = fxml.toEntireXString(myreply, true);
				  // The stream length passed is the UTF-8 byte count, which can exceed the
				  // character count for non-ASCII text.
				  byte []bba = xmlR.getBytes("UTF-8");
				  InputStream is = new ByteArrayInputStream(bba) ;
				  ps = con.prepareStatement(sql2);
				  ps.setBinaryStream(1, is,  bba.length);
				  ps.executeUpdate();
				  ps.close();
				  // Error rows are written only when an identifier was found and LXCERRLOG has no
				  // row for it yet, so processing the same message again does not duplicate rows.
				  if(mid != null){
					  boolean inerrlog = verifyInErrlog(mid,security);
					  if(!inerrlog)
						  setKeyData(  msg,  reply,  security,  retM,  msgV);
				  }

			  }catch(SQLException e){
				  Log.addLog(334, Log.getInst().getLogText(334) + ":" + e.getMessage(), "inboxerrlog");
				  // Leaves an empty Envelope that getError callers can test for to detect the
				  // failed update.
				  error = new Nug("", lEnvelope);
				  if(ps != null) try{ ps.close(); }catch(SQLException ce){}
			  } catch (UnsupportedEncodingException e) {
			      Log.addLog(334, Log.getInst().getLogText(334) + ":" + e.getMessage(), "inboxrrlog");

			  }
		  }
		  fxml.release();
		  if(b != null)
			  b.release();
	  }
  }

  /**
   * Follows the same flow as the Vector form for one reply. The differences: envelope children go
   * through checkForMultipleMD first, and a node that holds or is MessageDetails becomes md
   * itself.
   */
  public void insertErrLog(Nug reply, Nug msg, String noun, Nug entry,Nug emailMap,
		  Nug security) {
	  	Nug updEnv = new Nug();
	    Nug parent = null, env = null, md = null;
	    boolean p = true;
	    String pass = "Pass";
	    String sql2 = null;
		Nug myreply = new Nug("",lEnvelope);
		FormatXML fxml = FormatXML.getInst();
		FactBug b = null;
		b = FactBug.getFactBugInst(security, updEnv);
		PreparedStatement ps = null;
		if(b != null && b.getBusy()){
			pass = "Pass";
			NugCur nc = NugCur.getInst(reply);
			Nug n = null;
			Nug mid = null;
			while((n = nc.getNext()) != null ){
				if(n.eLabel() == lEnvelope){
					if(n.getL(messageDetailsLabel) != null){
						// Merges duplicate MessageDetails blocks so the lookup on the next lines
						// sees every entry.
						n = checkForMultipleMD(n);
						pass = "Fail";
						p = false;
						md = n.getL(messageDetailsLabel);
					}else{
						env = n;
					}

				}else if(n.getL(messageDetailsLabel) != null){
					pass = "Fail";
					p = false;
					md = n;
				}else if(n.eLabel() == messageDetailsLabel){
					pass = "Fail";
					p = false;
					md = n;
				}else if(n.getIA(identifierLabel) != null){
					mid = n.getIA(identifierLabel);
					parent = n;
				    Nug nme = parent.getIA(nameLabel);
					if(nme != null) {
						parent.getInstaTellMe().delL(nameLabel);
					}
				}else if(n.eLabel() == lEnvelope) {
					  env = n;
				}
			}
			nc.release();
			if((parent != null && env != null) ||( md != null && parent != null) ){
				  NugCur ncR = NugCur.getInst(env);
				  Nug nxt = null;
				  while((nxt = ncR.getNext()) != null ){
					  if(nxt.eLabel() != lEnvelope )
						  parent.insTail(nxt);
				  }
				  // Details are appended only when no plain envelope exists, because otherwise the
				  // envelope's children were already copied.
				  if(env == null && md != null)
					  parent.insTail(md);
					myreply.insTail(parent);
				  ncR.release();
			}else if(parent != null){
				myreply.insTail(parent);
			}
		  	Nug id = entry.getL(LC_ID);
			sql2 = "UPDATE " + INBOX + " SET " + INBOX + ".C_REPLY=?," + INBOX + ".C_PASS_FAIL='" + pass +"' WHERE "+INBOX+".C_ID =" +id.eI();
			try{
			  Connection con = b.getConnection();
    	      String  xmlR = null;
	    	  // When no identifier node was found, the merged reply is empty and the original
	    	  // reply is stored unchanged.
	    	  if(myreply != null && myreply.getHead() != null)
	              xmlR = fxml.toEntireXString(myreply, true);
	    	  else
	    		  xmlR = fxml.toEntireXString(reply, true);
			  byte []bba = xmlR.getBytes("UTF-8");
			  InputStream is = new ByteArrayInputStream(bba) ;
			  ps = con.prepareStatement(sql2);
			  ps.setBinaryStream(1, is,  bba.length);
			  ps.executeUpdate();
			  ps.close();
			  if(mid != null){
				  boolean inerrlog = verifyInErrlog(mid,security);
				  if(!inerrlog)
					  setKeyData(  msg,  reply,  security);
			  }
			}catch(SQLException e){
			  Log.addLog(334, Log.getInst().getLogText(334) + ":" + e.getMessage(), "inboxerrlog");
			  if(ps != null) try{ ps.close(); }catch(SQLException ce){}

			} catch (UnsupportedEncodingException e) {
				Log.addLog(334, Log.getInst().getLogText(334) + ":" + e.getMessage(), "inboxrrlog");

			}
		}
		fxml.release();
		if(b != null)
			b.release();
  	}
  /**
   * Appends the children of each later MessageDetails to the first one and returns the same env.
   * For example, two blocks holding A and B leave the first holding A then B.
   */
  protected Nug checkForMultipleMD(Nug env){
	  Nug frst = null;
	  NugCur nc = NugCur.getInst(env);
	  Nug nxt = null;
	  while((nxt = nc.getNext()) != null){
		  if(nxt.eLabel() == messageDetailsLabel){
			  if(frst == null){
				  frst = nxt;
			  }else{
				  NugCur nc2 = NugCur.getInst(nxt);
				  Nug n = null;
				  while((n = nc2.getNext()) != null){
					  frst.insTail(n);
				  }
				  nc2.release();
			  }
		  }
	  }
	  nc.release();
	  return env;
  }
  /**
   * Builds an Envelope with one Error child whose value is s.
   */
  private Nug makeError(String s){
	  Nug e = new Nug ("",lEnvelope);
	  Nug er = new Nug(s, lError);
	  e.insTail( er);
	  return e;
  }



  /**
   * Binds the nine parameters in the column order of INSERT_INBOx_ENTRY, with the current time and
   * C_WAS_PROCESSED set to 0. The connection is handed back with setBusy(false) rather than
   * release.
   */
  public void insertOInbox( Nug msg, String user, String noun,
		  			String bodid,String id, String src, int prior,Nug security,boolean logon) {
	    Nug updEnv = new Nug();
		FormatXML fxml = FormatXML.getInst();
		FactBug b = FactBug.getFactBugInst(security, updEnv);
		PreparedStatement ps = null;
		if(b != null) {
			try{
			  Connection con = b.getConnection();
			  String xml = fxml.toEntireXString(msg, true);
			  byte []bba = xml.getBytes("UTF-8");
			  InputStream is = new ByteArrayInputStream(bba) ;
			  ps = con.prepareStatement(INSERT_INBOx_ENTRY);
			  int i = 0;
			  ps.setBinaryStream(++i, is,  bba.length);
			  ps.setTimestamp(++i, new java.sql.Timestamp(new java.util.Date().getTime()));
			  ps.setInt(++i, prior);
			  ps.setInt(++i, 0);
			  ps.setString(++i, noun);
			  ps.setString(++i, id);
			  ps.setString(++i, src);
			  ps.setString(++i, user);
			  ps.setString(++i, bodid);
			  ps.executeUpdate();
			  ps.close();
			}catch(SQLException e){
			  Log.addLog(334, Log.getInst().getLogText(334) + ":" + e.getMessage(), "LXCInboxEntryDAO");
			  if(ps != null) try{ ps.close(); }catch(SQLException ce){}

			} catch (UnsupportedEncodingException e) {
				Log.addLog(334, Log.getInst().getLogText(334) + ":" + e.getMessage(), "LXCInboxEntryDAO");
			}
			// Runs after the try block, so the logon error row is attempted even when the inbox
			// insert failed.
			if(!logon)
				insertLogonError(id,  security, src);
		}else{
			// With no FactBug, security must contain a User child for this log text.
			Log.getInst().addLogNS(10, Log.getInst().getLogText(10) + security.getL((lUser)).eS() , security, null, "InboxErrorLog");
		}
		fxml.release();
		if(b != null)
			b.setBusy(false);
  	}

  /**
   * When the message has an action type but no identifier, an identifier is generated and set on
   * the message, changing the caller's node. A message without an action type produces no rows.
   */
  public void setKeyData(Nug m,Nug retMsg, Nug securityStf){
	  if(m != null && m.eLabel() == lEnvelope)
		  m = m.getHead();
	  Nug mymsg = m;
	  Nug myretmsg = retMsg;
      Nug id =  m.getIA(identifierLabel);
      String noun = m.eSLabel();
      Nug at=  m.getIA(actionTypeLabel);
      Nug cid = m.getIA(LC_ID);
      if(at == null)
		  at =  m.getIA(lowerActionTypeLabel);
      if(id == null && at != null){
		  String myid = getMessaegId(m.eSLabel(),at.eS());
		  Nug i = new Nug(myid, identifierLabel);
		  mymsg.setIA(i);
      }
      if(id == null && at != null)
    	  id = mymsg.getIA(identifierLabel);
	  if(at != null && id != null)
	    writeErrors( myretmsg,  mymsg,  at, id.eS(),  securityStf, cid);
  }
  /**
   * Pairs msgV[i] with retM[i], so retM must hold at least as many entries as msgV.
   */
  public void setKeyData(Nug m,Nug retMsg, Nug securityStf,Vector retM,Vector msgV){
	  	  for(int i = 0; i < msgV.size(); i++){
	  		Nug mymsg = (Nug) msgV.get(i);
	  		Nug myretmsg = (Nug) retM.get(i);

	  		Nug id =  mymsg.getIA(identifierLabel);
	  		String noun = mymsg.eSLabel();
	  		Nug at=  mymsg.getIA(actionTypeLabel);
	  		Nug cid = mymsg.getIA(LC_ID);
	  		if(at == null)
				  at =  mymsg.getIA(lowerActionTypeLabel);
	  		if(id == null && at != null){
				  String myid = getMessaegId(mymsg.eSLabel(),at.eS());
				  Nug idd = new Nug(myid, identifierLabel);
				  mymsg.setIA(idd);
	  		}
	  		if(id == null && at != null)
	  			id = mymsg.getIA(identifierLabel);
	  		if(at != null && id != null)
	  			writeErrors( myretmsg,  mymsg,  at, id.eS(),  securityStf, cid);
	  	  }
  }
  /**
   * Formats the time as yyyy-MM-dd'T'HH:mm:ss and joins the date and time without a separator. It
   * then appends _noun_action and the epoch millisecond count, so noun Item and action Create
   * yield an id whose middle is _Item_Create.
   */
  public static String getMessaegId(String noun, String action){
		Date d = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat();
		sdf.applyPattern("yyyy-MM-dd'T'HH:mm:ss");
		String s = sdf.format(d);
		String currentDate = s.substring(0,s.indexOf("T"));
		String currentTime = s.substring(s.indexOf("T")+1);
		String id = currentDate + currentTime + "_"+noun+"_"+action + d.getTime();
		return id;
  }

  /**
   * A reply with MessageDetails is mailed through sendMe. A reply without details is recorded as
   * pass rows instead, so rows and mail are not both produced here.
   */
  public void sendEmail(Nug retMsg, Nug oMsg, Nug securityStf,MsgXCtrl msgx){
	  if(oMsg != null && oMsg.eLabel() == lEnvelope)
		  oMsg = oMsg.getHead();
	  Nug emailEvents = msgx.getFactMap().factLoadMap(lThreadPool);
	  if(emailEvents != null)
		  emailEvents = msgx.getFactMap().factLoadMap(lThreadPool).getL(lEmailErrorEvents);
	  if(emailEvents != null && emailEvents.getIA(lgroup).eS().equalsIgnoreCase("lxconnectr")){
			if(retMsg.getL(messageDetailsLabel) != null){
				MailSender ms = new MailSender(retMsg,oMsg,securityStf,emailEvents);
				ms.sendMe();
				ms = null;
			}else{
				setKeyData(oMsg,retMsg,securityStf);
			}
	  }
  }

  // doubles single quotes so a value cannot end the SQL string literal
  private static String escapeSql(String value){
	  return value == null ? null : value.replace("'", "''");
  }

  /**
   * Counts LXCERRLOG rows for the trimmed identifier. The query is sent as an Execute BpcsDoc
   * through a fresh MsgXCtrl carrying the caller's security. A null result or no count above zero
   * gives false.
   */
  protected boolean verifyInErrlog(Nug identifier,Nug security){
	  String sql = "SELEcT COUNT(1) AS CNT FROM LXCERRLOG WHERE IDENTIFIER = '"+ escapeSql(identifier.eS().trim()) +"'";
	  Nug bpcsDoc = new Nug("Execute", bpcsDocLabel);
	  bpcsDoc.insTail(new Nug(sql, statementLabel));
	  MsgXCtrl cMsgXCtrl = new MsgXCtrl();
	  cMsgXCtrl.init(null,null,null,null,false,null);
	  cMsgXCtrl.setSecStuff(security);
	  Nug ret = cMsgXCtrl.routeMsg(bpcsDoc);
	  Nug p = null;
	  boolean found = false;
	  if(ret!= null){
		  // The Envelope label is compared case-insensitively, and the rows sit under its first
		  // child.
		  if(ret.eSLabel().equalsIgnoreCase("envelope"))
			  p = ret.getHead();
		  else
			  p = ret;
		NugCur nc = NugCur.getInst(p);
	  	Nug n = null;
	  	while((n = nc.getNext()) != null){
	  		if (n.eLabel() == lLXCERRLOG){
	  				 int cnt = n.getHead().eI();
	  				 if(cnt > 0 )
	  					 found = true;
	  		  }

	  	}
	  	nc.release();
	  }
	  return found;
  }


  /**
   * Looks up the inbox row's source name by its integer C_ID. The result is read by descending
   * through first children, and null is returned when nothing is reached.
   */
  public String getSource(Nug identifier,Nug security){
	  String sql = "SELECT C_SOURCE_NAME FROM LXC_INBOX_ENTRY where C_ID =" + identifier.eI();
	  Nug bpcsDoc = new Nug("Execute", bpcsDocLabel);
	  bpcsDoc.insTail(new Nug(sql, statementLabel));
	  MsgXCtrl cMsgXCtrl = new MsgXCtrl();
	  cMsgXCtrl.init(null,null,null,null,false,null);
	  cMsgXCtrl.setSecStuff(security);
	  Nug ret = cMsgXCtrl.routeMsg(bpcsDoc);
	  Nug p = null;
	  boolean found = false;
	  if(ret!= null){
		  // For an envelope it goes two levels down. If that is null it falls back to the first
		  // child, then descends one more level when a child exists.
		  if(ret.eSLabel().equalsIgnoreCase("envelope"))
			  p = ret.getHead().getHead();
		if(p == null)
			p = ret.getHead();
		if(p != null && p.getHead() != null)
			p = p.getHead();
	  }
	  return p == null ? null : p.eS();
  }


  /**
   * Writes one LXCERRLOG row per reply item, all sharing the same id, pass flag, row id and
   * source. A blank source name defaults to a single space, which insertConnectorReply treats as
   * blank and resolves from C_ID.
   */
  public void writeErrors(Nug lxReply, Nug oMsg, Nug actionT,String id, Nug security, Nug cid){



	  Nug x = null, n = null;
	  NugCur nc = null;
	  FormatXML fxml = FormatXML.getInst();
	  Nug sn = oMsg.getIA(sourceNameLabel);
	  if(sn == null)
		  sn = new Nug(" ", sourceNameLabel);
	  if(cid == null)
		  cid = oMsg.getL(LC_ID);
	  boolean pass = true;
	  // A reply with no children yields a single Pass row holding the message's value under the
	  // reply's label.
	  if(lxReply != null && lxReply.getHead() == null){
		  n  = new Nug(oMsg.eS(), Lug.really(lxReply.eSLabel()));
		  insertData( n,   id,  pass, security, cid , sn.eS());
	  }else {
		  if(lxReply.eSLabel().equalsIgnoreCase("envelope")){
			  // A nested non-empty Envelope is walked one level deeper; pass means no
			  // MessageDetails was found.
			  if(lxReply.getHead() != null && lxReply.getHead().eSLabel().equalsIgnoreCase("envelope") && lxReply.getHead().getHead() != null)
				  nc = NugCur.getInst(lxReply.getHead());
			  else
				  nc = NugCur.getInst(lxReply);
			  pass = nc.getL(messageDetailsLabel) == null;
		  }else{
			  nc = NugCur.getInst(lxReply);
			  pass = lxReply.getL(messageDetailsLabel) == null;
		  }
		  boolean insertedkey = false;
		  nc.clear();
		  while(nc != null && (x = nc.getNext()) != null ){
			  // Leaf items are written while no keyed row exists yet. This happens on success, or
			  // on failure when an action type is present and is not Create.
			  if(x.getHead() == null && !insertedkey){
				  if(pass || !(pass || actionT == null || actionT.eS().equalsIgnoreCase("Create"))){
					  n  = new Nug(x.eS(), Lug.really(x.eSLabel()));
					  // The condition reduces to a leaf labelled envelope with no head, so such
					  // empty envelope leaves are skipped.
					  if((x.eSLabel().equalsIgnoreCase("envelope")  && (!x.eSLabel().equalsIgnoreCase("envelope") || x.getHead() == null))){}
					  else
						  insertData( n,   id,  pass, security, cid , sn.eS());
				  }
			  }else if(x.eLabel() == messageDetailsLabel){
		    	  NugCur eC = NugCur.getInst(x);
		    	  while((n  = eC.getNext()) != null ){
		    		  Nug y  = new Nug(n.eS(), Lug.really(n.eSLabel()));
		    		  insertData( y,   id,  pass, security, cid , sn.eS());
		    		NugCur nc3 = NugCur.getInst(n);
		    		Nug xx = null;
		    		while((xx = nc3.getNext()) != null){
		    			insertData(   xx,   id,  pass, security, cid , sn.eS());
		    		}
		    		nc3.release();
		    	  }
			  }else if(x.getHead() != null){
				     NugCur mc2 = NugCur.getInst(x);
			    	 Nug nn = null;
			    	 while((nn = mc2.getNext()) != null ){
			    		  n  = new Nug(nn.eS(), Lug.really(nn.eSLabel()));
			    		 if(nn.getHead() != null)
			    			 n  = new Nug(nn.getHead().eS(), Lug.really(nn.getHead().eSLabel()));
			    		  insertedkey = true;
				    	  insertData( n,   id,  pass, security, cid , sn.eS());
			    	 }
			    	 mc2.release();
			  }else if(!insertedkey)
				  insertData( x,   id,  pass, security, cid , sn.eS());

	    }
	  }
	  if(nc != null)
		  nc.release();
  }

  /**
   * Items longer than 500 characters are cut in insertConnectorReply. Every row also rewrites the
   * inbox flag; within one writeErrors call all rows share the same value.
   */
  public void insertData( Nug desc, String id, boolean pass, Nug security, Nug cid, String source){
		FormatXML fxml = FormatXML.getInst();
	    String s = fxml.toEntireXString(desc, true);
	    fxml.release();
	    String p = "Pass";
	    if(!pass){
		  p = "Fail";
	    }
	    insertConnectorReply(id,p,s,security,cid,source);
	    setInboxPassFail(id, p,security);
  }

  /**
   * Updates by C_MESSAGEID rather than C_ID, so messageId must be non-null. Only an error returned
   * with MessageDetails is kept in error.
   */
  protected void setInboxPassFail(String messageId,String pass,Nug security){
	  String sql = "UPDATE LXC_INBOX_ENTRY SET C_PASS_FAIL='"+ escapeSql(pass) +"' WHERE C_MESSAGEID='"+ escapeSql(messageId.trim()) +"'";
	  Nug bpcsDoc = new Nug("Execute", bpcsDocLabel);
	  bpcsDoc.insTail(new Nug(sql, statementLabel));
	  MsgXCtrl cMsgXCtrl = new MsgXCtrl();
	  cMsgXCtrl.init(null,null,null,null,false,null);
	  cMsgXCtrl.setSecStuff(security);
	  Nug ret = cMsgXCtrl.routeMsg(bpcsDoc);
	  Nug locerror = cMsgXCtrl.getRetEnv();
	  if(locerror != null && locerror.getL(messageDetailsLabel) != null){
		  error = locerror;
	  }
  }
  /**
   * With no cid, EL_ID becomes "0". A non-zero cid with a blank source triggers a getSource query,
   * even in retString mode. The description is limited to its first 500 characters, so a
   * 750-character text keeps characters 0 to 499.
   */
  public void insertConnectorReply(String identifier, String pass,String description, Nug security, Nug cid, String source){
	  	FactBug b = null;
	  	boolean p = true;
		Connection c = null;
		PreparedStatement s = null;
		String scid = "0";
		if(cid != null)
			scid = cid.eS();
		if(cid != null && cid.eI() != 0 && (source == null || source.trim().length() == 0))
			source = getSource(cid,security);
		if(description != null && description.length() > 500)
			description = description.substring(0,500);
		// This literal form is used only in retString mode. The executed path binds the same five
		// values as parameters.
		String sql = INSERT_ERROR + "'" + escapeSql(identifier) + "','"+ escapeSql(pass) +"','"+ escapeSql(description) +"','"+ escapeSql(scid) +  "', CURRENT TIMESTAMP, '"+ escapeSql(source) + "')";
		if(!this.retString){
		   Nug updEnv = new Nug();
    	   b = FactBug.getFactBugInst(security, updEnv);
		   try{
		    if(b != null){
			  c = b.getConnection();
			  s = c.prepareStatement(INSERT_ERROR + "?,?,?,?, CURRENT TIMESTAMP, ?)");
			  int i = 0;
			  s.setString(++i, identifier);
			  s.setString(++i, pass);
			  s.setString(++i, description);
			  s.setString(++i, scid);
			  s.setString(++i, source);
			  s.execute();
			  s.close();
		    }	
		   }catch(Exception e){
			   Log.addLog(334, Log.getInst().getLogText(334) + ":" + e.getMessage(), "inboxerrlog");
		   }
		 if(b!= null)
		    b.release();
		}else{
			setSqlStatement(sql);
		}
    }
	

  public void setSqlStatement(String sql){
	  this.sqlStatement = sql;
  }
  /**
   * Returns null until insertConnectorReply has run in retString mode, and afterwards the last
   * statement built.
   */
  public String getSqlStatment(){
	  return sqlStatement;
  }

  /**
   * C_XML - nugget written as xml (binary)
   * C_CREATED_DATE_TIME
   * C_MESSAGE_PRIORITY
   * C_WAS_PROCESSED - 0 for no
   * C_NOUN_ID
   * C_BODID
   * C_USER
   * C_SOURCE_NAME
   * */
  public static void insertOutbox( Nug msg, String user, String noun,
			String bodid,String id, String src, int prior,Nug security) {
	    Nug updEnv = new Nug();
		FormatXML fxml = FormatXML.getInst();
		FactBug b = FactBug.getFactBugInst(security, updEnv);
		PreparedStatement ps = null;

		if(b != null){
			try{
			  Connection con = b.getConnection();
			  String xml = fxml.toEntireXString(msg, true);
			  byte []bba = xml.getBytes("UTF-8");
			  InputStream is = new ByteArrayInputStream(bba) ;
			  ps = con.prepareStatement(INSERT_OUTBOx_ENTRY);
			  Timestamp tstamp = new java.sql.Timestamp(new java.util.Date().getTime());
			  int i = 0;
			  ps.setBinaryStream(++i, is,  bba.length);
			  ps.setTimestamp(++i, new java.sql.Timestamp(new java.util.Date().getTime()));
			  ps.setInt(++i, prior);
			  ps.setInt(++i, 0);
			  ps.setString(++i, noun);
			  ps.setString(++i, id);
			  ps.setString(++i, src);
			  ps.setString(++i, user);
			  ps.setString(++i, bodid);
			  ps.executeUpdate();
			  ps.close();
			}catch(SQLException e){
			  Log.addLog(334, Log.getInst().getLogText(334) + ":" + e.getMessage(), "LXCInboxEntryDAO");

			} catch (UnsupportedEncodingException e) {
				Log.addLog(334, Log.getInst().getLogText(334) + ":" + e.getMessage(), "LXCInboxEntryDAO");

			}
		}else{
			Log.getInst().addLogNS(10, Log.getInst().getLogText(10) + security.getL((lUser)).eS() ,
					security, null, "InboxErrorLog");
		}
		if(b != null)
			b.setBusy(false);
		fxml.release();
  	}

  /**
   * Writes a Fail row with EL_ID "1" and the source embedded in an ErrMsg element. On SQLException
   * the log line carries the user name, not the exception text.
   */
  public void insertLogonError(String identifier, Nug security,String src){

	    Nug updEnv = new Nug();
	    String error = "<ErrMsg>Connector not running: " + src + "</ErrMsg>";
	    FactBug b = FactBug.getFactBugInst(security, updEnv);

		if(b != null){
			try{
			  Connection con = b.getConnection();
			  int i = 0;
			  PreparedStatement ps = con.prepareStatement(INSERT_ERR_LOG);
			  ps.setString(++i, identifier);
			  ps.setString(++i, "Fail");
			  ps.setString(++i, error);
			  ps.setString(++i, "1");
			  ps.setTimestamp(++i, new java.sql.Timestamp(new java.util.Date().getTime()));
			  ps.setString(++i, src);
			  ps.executeUpdate();
			  ps.close();
			}catch(SQLException e){
			  Log.getInst().addLogNS(10, Log.getInst().getLogText(10) + security.getL((lUser)).eS() ,
						security, null, "InboxErrorLog");

			}
		}else{
			Log.getInst().addLogNS(10, Log.getInst().getLogText(10) + security.getL((lUser)).eS() ,
					security, null, "InboxErrorLog");
		}
		if(b != null)
			b.setBusy(false);
  	}


  /**
   * The id argument goes into EL_ID, identifier into IDENTIFIER, and the source is a single space;
   * the message text is fixed.
   */
  public void insertLicenseError(String identifier, Nug security, String id){
	    Nug updEnv = new Nug();
	    String error = "<ErrMsg>Connector running in Infor integration mode.</ErrMsg>";
	    FactBug b = FactBug.getFactBugInst(security, updEnv);
		if(b != null){
			try{
			  Connection con = b.getConnection();
			  int i = 0;
			  Timestamp tstamp = new java.sql.Timestamp(new java.util.Date().getTime());
			  PreparedStatement ps = con.prepareStatement(INSERT_ERR_LOG);
			  ps.setString(++i, identifier);
			  ps.setString(++i, "Fail");
			  ps.setString(++i, error);
			  ps.setString(++i, id);
			  ps.setTimestamp(++i, new java.sql.Timestamp(new java.util.Date().getTime()));
			  ps.setString(++i, " ");
			  ps.executeUpdate();
			  ps.close();
			}catch(SQLException e){
			  Log.getInst().addLogNS(10, Log.getInst().getLogText(10) + security.getL((lUser)).eS() ,
						security, null, "InboxErrorLog");

			}
		}else{
			Log.getInst().addLogNS(10, Log.getInst().getLogText(10) + security.getL((lUser)).eS() ,
					security, null, "InboxErrorLog");
		}
		if(b != null)
			b.setBusy(false);
  	}

}
