package com.branerix.xmg.perfruntime;

import com.branerix.xmg.inoutbox.OutboxEntry;
import com.branerix.xmg.nug.FormatXML;
import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import com.branerix.xmg.runtime.BpcsDoc;
import com.branerix.xmg.runtime.FactBug;
import com.branerix.xmg.runtime.GlobalVariation;
import com.branerix.xmg.runtime.MsgXCtrl;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

// Builds outbound BOD entries and hands them on for delivery
public class BodMaker extends BpcsDoc
{
	public static final Nug lStatement = Lug.Really("Statement");
	public static final Nug lxpath = Lug.Really("xpath");
	public static final Nug lvalue = Lug.Really("value");
	public Nug lPrs = Lug.Really("Prs");
	public static final Nug lSOAOutbound = Lug.Really("SOAOutbound");
	public static final Nug lBpcsDoc = Lug.Really("BpcsDoc");
	public String tmpBase = System.getProperty("user.dir");
	public static final String tmpLxcBase = System.getProperty("user.dir");
	public Nug lBATCHCNT = Lug.Really("BATCHCNT");
	boolean validateXml = false;
	
		
	public static int count = 0;
	
	Nug instanceRef = null;
	private NugCur rootC = null;
	private Nug senderReference = null;
	private HugeBodEntry hugeBodEntry = null;
	private NugCur tempFileNamesC = null;
	private String noun = null;
	boolean processingHeader = false;
	Nug useOutbox = null;
	FactBug bug = null;
	
	StaxWriter staxWriter;
	StaxWriter hugeBod_staxWriter;
	boolean startStax = false;
	Nug applicationArea = null;
	Nug toLogicalId = null;
	Nug confirmBod = null;
	Nug formatXml = null;
	NugCur secC = null;
	
	private String mysaid = null;
	/**
	 * Makes up to three more attempts while an instance exists but is not connected. The result
	 * may still be null or unconnected.
	 */
	public FactBug getAConnection(Nug retMsg) {
		FactBug fb= FactBug.getFactBugInst(secC.getColl(),retMsg);
		int i = 0;
		while(fb != null && !fb.connected() && i<3) {
			fb= FactBug.getFactBugInst(secC.getColl(),retMsg);
			i++;
		}
		return fb;
	}
	private boolean isSUBS(String tok) {
		String lower = tok.toLowerCase();
		if(lower.indexOf("substr(") != -1)
			return true;
		else return false;
	}
	private boolean isAs(String tok) {
		String lower = tok.toLowerCase();
		if(lower.indexOf(" as ") != -1)
			return true;
		else return false;
	}
	/**
	 * Adds a child labelled with the alias after " as ", dropping any qualifier up to the first
	 * dot. For example, "A.X AS T.COL" adds "COL".
	 */
	private Nug setAs(Nug chld,String tok) {
		String lower = tok.toLowerCase();
		String s = null;
		int k = 0;
		int ind = lower.indexOf(" as ");
		if(ind != -1) {
			s = tok.substring(ind+4);
			k = s.indexOf('.');
			if(k == -1) {
				chld.insTail(new Nug("",Lug.Really(s.trim())));
			}
			else {
				s = s.substring(k+1);
				chld.insTail(new Nug("",Lug.Really(s.trim())));
			}
		}
		return chld;
	}
	/**
	 * Inserts the child under the element path given by xpath, either below
	 * the header root or below the lines.
	 */
	public void insertNewLineChild(Nug xpath, Nug child, Nug elements, Nug lines) {
		boolean createme = false;
			
	  NugCur nc = NugCur.getInst(elements);
		Nug n = null;	
		// createme becomes true as soon as any element carries an xpath different from the given
		// one. Elements without an xpath are skipped.
		while (!createme && (n = nc.getNext()) != null) {
			Nug xp = n.getIA(lxpath);
			if (xp == null || xpath == null) continue;
			if (!xp.eS().equals(xpath.eS())) {
				createme = true; // createme is used to deternime if children elements should be created
			}						
		}
		nc.release();	
			
		String xp =null;
		
		if (xpath != null) xp = xpath.eS(); else return;
		
		int per = xp.lastIndexOf(".");
		String chld = xp;
		if (per != -1)
			chld = chld.substring(per+1);
		
		StringTokenizer st = new StringTokenizer(xp, ".");
					
		Nug p=null;
		boolean inserted=false;
			
		if (processingHeader) {
			p=rootC.getColl();			
		}
		else {
			p=lines;			
		}
		
		String s = null;
			
		// Walks the dotted path. Each intermediate token descends to the last child with that
		// label, and the final token inserts the child unless an equal node is already there.
		while(st.hasMoreTokens()) {
			s = st.nextToken();
			Nug x = Lug.really(s);
			
			Nug prev = p.getL(x);
			if(prev != null) {
				if(s.equals(chld)) {
					if (createme && !match(prev,child)) {
						p=p.insTail(child);
						inserted=true;
					}
				}
				else {
					NugCur pc = NugCur.getInst(p);
					Nug cp = null;
					while((cp=pc.getNext()) != null) {
						if(cp.eLabel() == x) {
							p=cp;
						}
					}
					pc.release();
				}
			}
		}
		// If nothing was inserted during the walk, the child is appended when its label is absent.
		// It is also appended when the existing node has children and the new child carries no
		// attributes besides Prs.
		if(p != null && child != null && p.getL(child.eLabel()) == null && createme && !inserted) //copy here to child header
			p=p.insTail(child);
		else if(p != null && child != null && !hasAttribute(child) && createme && p.getL(child.eLabel())!=null && p.getL(child.eLabel()).getHead() != null && !inserted) {
			p=p.insTail(child);
		}
	}
	
	/**
	 * Returns true when the child has at least one attribute other than Prs.
	 */
	protected boolean hasAttribute(Nug child) {
		
	  NugCur nc = NugCur.getInst(child.getInstaTellMe());
		Nug nxt = null;
		int cnt = 0;
		while ((nxt = nc.getNext()) != null) {
			if (nxt.eLabel() != lPrs) {
				cnt++;
			}
		}
		nc.release();
		if(cnt == 0)
			return false;
		else return true;
		
	}
	
	/**
	 * The result reflects only the last attribute compared. A child with no attributes never
	 * matches.
	 */
	public boolean match(Nug prev, Nug child) {
		Nug ln = null;
		boolean mat = false;
		NugCur nc = NugCur.getInst(child.getInstaTell());
		Nug n = null;
		while ((n=nc.getNext())!= null) {
			ln = Lug.really(n.eSLabel());
			if(prev.eSLabel().equals(child.eSLabel()) && prev.getIA(ln) != null
					&& prev.getIA(ln).eS().equals(n.eS()))
				mat = true;
			else mat = false;
		}	
		nc.release();
		return mat;
	}
	
	/**
	 * From each result set labelled like prevResults, deletes every label that prevResults
	 * contains.
	 */
	public Nug removePrevious(Nug prevResults, Nug resultSets) {
		NugCur nc = NugCur.getInst(resultSets.getHead());
		Nug nxt = null;
		while((nxt = nc.getNext()) != null) {
			if(nxt.eLabel() == prevResults.eLabel()) {
			NugCur nc2 = NugCur.getInst(prevResults);
				Nug n = null;
				while((n=nc2.getNext())!= null) {
					nxt.delL(n.eLabel());
				}
				nc2.release();				
			}	
		}		
		nc.release();
		return (resultSets);
	}
		
	/**
	 * Writes an outbound event. In ESB 3.1 mode an outbox entry is built and
	 * either handed to the outbox writer or, for priority -1, processed as an
	 * inter-company line whose reply is kept in confirmBod.
	 */
	public synchronized String writeOutboundEvent(Nug outboundEvent,
			boolean isLxConn, String bodtype, boolean isEsb31,
			Nug tenantId, String version, Nug logicalId, Nug security, String bodId,int priority) 
	{
		String msg = null;
		String bodid = null;
		String xml = null;
		String type = "SOA";
		if (!isLxConn) {
			
			if (isEsb31 && outboundEvent != null) {
			
				String logid = logicalId.eS();
				// When a stax header is pending, it is written to a temp file first and the line
				// writers are closed. This ensures the temp file list is complete before makeEntry
				// clones it.
				if(startStax) {  //Top Level Header
					setHeader(outboundEvent);
					if(startStax) {
						staxWriter.closeLines();  //Add closing lines and release the writer
						staxWriter = null;
						if(hugeBodEntry != null && hugeBod_staxWriter != null) {
							hugeBod_staxWriter.closeLines();
						}
					}
				}
					
				OutboxEntry entry = makeEntry(tempFileNamesC, tenantId.eS(),
					logid, bodId, priority,bodtype);
				if(formatXml != null && formatXml.eBoo()) {
					entry.setPretty(true);
				}
				else entry.setPretty(false);
				// Without stax, the whole event is serialized into the entry. With stax, the temp
				// files carry the content, so the entry is marked as not header-only.
				if(!startStax)
					entry = updateEntry(entry,outboundEvent);
				else {
					startStax = false;
					entry.setHeaderOnly(false);
				}
				// A batch identifier is taken from the ZPA counter only when the huge BOD spans
				// more than one batch.
				if(hugeBodEntry != null && hugeBodEntry.getBatchSequence() >1) {	
					int batchIdentifier = getNextBatchIdentifier();
					hugeBodEntry.setBatchId(batchIdentifier);
					hugeBodEntry.setApplicationArea(rootC.getColl());
					entry.setHugeBodEntry(hugeBodEntry);
				}				
				if(useOutbox != null && useOutbox.eS().equalsIgnoreCase("both")) {
					entry.setToIfs(true);
				}		
				entry.setSAID(mysaid);
				if(validateXml)
					entry.setValidation(true);
				// Priority -1 selects inter-company processing. Its reply is parsed into
				// confirmBod, and the caller reads it there.
				if(priority != -1) { //write to outbox
					WriteIFSBodThread ifsBodThread = new WriteIFSBodThread(secC.getColl());
					ifsBodThread.execute(entry);
				}
				else { //inter-company
					InterCompanyLineProcessor intrC = new InterCompanyLineProcessor();
					msg = intrC.execute(entry,security);
					FormatXML f = FormatXML.getInst();
					StringBuilder sf = new StringBuilder();
					sf.append(msg);
					confirmBod = f.xRead(sf);
					sf.delete(0,msg.length());
					sf = null;
					msg = null;
					f.release();
				}
				if(hugeBod_staxWriter != null)
					hugeBod_staxWriter = null;
				// The temp file list can be released now because makeEntry worked on a clone of
				// it.
				if(tempFileNamesC != null) {
					tempFileNamesC.release();
					tempFileNamesC = null;
				}
			}			
			else { //original method
				FormatXML ft = new FormatXML();
				Nug lBodId = Lug.really("BodId");
				Nug soaOutbound = new Nug(outboundEvent.eLabel().eS(),lSOAOutbound);
				soaOutbound.insTail(logicalId);
				String hold = bodid == null ? "":bodid;
				soaOutbound.insTail(new Nug(hold,lBodId));
				soaOutbound.insTail(instanceRef);
				soaOutbound.insTail(outboundEvent);
				xml = ft.toEntireXString(soaOutbound,true);
				soaOutbound.delAll();
				soaOutbound = null;
				ft.clear();				
			}
		} else // LX connection
		{
			FormatXML ft = new FormatXML();
			xml = ft.toEntireXString(outboundEvent,true);
			type = "LXC"; 
			tmpBase = tmpLxcBase;
			ft = null;
		}
		
		// Not in 3.1 mode or LX connection: write collected temp files through the outbox writer
		if (!isEsb31 || isLxConn) {
			
		String fn=null;
		Date d = new Date();
		
		String outT = "outbox";
		
		if(startStax) {  //Top Level Header
			setHeader(outboundEvent);
			if(startStax) {
				staxWriter.closeLines();  //Add closing lines and release the writer
				staxWriter = null;
				if(hugeBodEntry != null && hugeBod_staxWriter != null) {
					hugeBod_staxWriter.closeLines();
				}
			}
		}
		if(tempFileNamesC != null) {	
			OutboxEntry entry = makeEntry(tempFileNamesC, null,
				logicalId.eS(), bodId, priority,bodtype);	
			if(useOutbox != null && useOutbox.eS().equalsIgnoreCase("both")) {
				entry.setToIfs(true);
			}
			// The BOD id is replaced here. It is the sender reference when one is set, otherwise
			// the noun followed by mysaid.
			if(senderReference != null) {
				entry.setBodId(senderReference.eS());
			}
			else entry.setBodId(entry.getNoun()+mysaid);
			entry.setSAID(mysaid);
			WriteIFSBodThread ifsBodThread = new WriteIFSBodThread(secC.getColl());
			ifsBodThread.execute(entry);
		}
		}
			
		if (xml != null)
			xml = null;
		return msg;
	}
	public synchronized void setHeader(Nug out) {
			
			Nug copy = (Nug) out.clone();
			StaxWriter staxWriter = new StaxWriter();
			String filename = staxWriter.createTempFile(noun+"header_");
			if(tempFileNamesC == null) {
				tempFileNamesC = NugCur.getInst(new Nug("",lBpcsDoc));
			}		
			tempFileNamesC.getColl().insTail(new Nug(filename, lvalue));
			try {
				staxWriter.saveConfig(copy); 
				staxWriter.addLine(copy); 
				staxWriter.close(copy);						
			}
			catch(Exception e) {
				System.out.println("Error writing to Stax writer");
			}
			
	}
	public OutboxEntry updateEntry(OutboxEntry entry, Nug outboundEvent) {
		Date d = new Date();
		String fn=null;
		FormatXML fxml = FormatXML.getInst();
		String s = null;
		if(entry.isPretty())
			s = fxml.toEntireXString(outboundEvent,true);
		else
			s = fxml.toEntireXString(outboundEvent,false);
		// The XML declaration is prepended here, so the serialized event must not carry its own.
		entry.setXml("<?xml version=\"1.0\" encoding=\"utf-8\"?>"+s);
		entry.setTempFileNames(null);
		int c = tmpBase.indexOf("\\");
		if (c != -1)
			fn = tmpBase.substring(0,tmpBase.indexOf('/')) +
			"\\" + outboundEvent.eSLabel() + "_" +
			GlobalVariation.getDateTimeVariationId() + ".xml";
			else
			fn = tmpBase + outboundEvent.eSLabel() + "_" +
			GlobalVariation.getDateTimeVariationId() + ".xml";
		
		entry.setHeaderFile(fn);
		s = null;
		entry.setHeaderOnly(true);
		fxml.release();
		return entry;
	}
	protected String getCurrentDateTime() {
        Date d = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat();
        sdf.applyPattern("yyyy-MM-dd'T'HH-mm-ss-SSS");
        return sdf.format(d);
    }
	// Builds an entry around a ready XML string
	public OutboxEntry makeEntry(String xml, String tenantId, String logid,
			String bodId, int priority,String bodtype) {
		OutboxEntry entry = new OutboxEntry(xml, tenantId);
		entry.setPriority(priority);		
		entry.setId(System.currentTimeMillis());
		if (logid.startsWith("lid:")) {
			entry.addHeader("FromLogicalId", logid);
		} else {
			entry.addHeader("FromLogicalId", "lid://" + logid);
		}
		entry.addHeader("ToLogicalId", "lid://default");
		entry.addHeader("BODType",bodtype);
		entry.addHeader("BODId", bodId);
		/*
		 * Unique MessageId per entry
		 */

		entry.addHeader("MessageId", logid + ":" + new Date().getTime() + ":"
				+ ++count);

		if (tenantId != null)
			entry.addHeader("TenantId", tenantId);
		return entry;
	}
	public OutboxEntry makeEntry(NugCur tempfileNames, String tenantId, String logid,
			String bodId, int priority,String bodtype) {
		Nug x = null;
		if(tempfileNames != null)
			 x = (Nug) tempfileNames.getColl().clone();
		OutboxEntry entry = new OutboxEntry(x, tenantId);
		entry.setPriority(priority);		
		entry.setId(System.currentTimeMillis());
		entry.setNoun(noun);
		// bodtype must contain a '.'. The verb is the part before the first dot, so
		// "Sync.ItemMaster" gives "Sync".
		if(bodtype != null)
			entry.setVerb(bodtype.substring(0,bodtype.indexOf(".")));
		else entry.setVerb(noun);
		if (logid.startsWith("lid:")) {
			entry.addHeader("FromLogicalId", logid);
			entry.setFromLogicalId(logid);
		} else {
			entry.addHeader("FromLogicalId", "lid://" + logid);
			entry.setFromLogicalId(logid);
		}
		if(toLogicalId != null && applicationArea != null) {
			String logI = toLogicalId.eS();
			entry.addHeader("ToLogicalId", logI);
			entry.setToLogicalId(logI);
		}
		else {
			entry.addHeader("ToLogicalId", "lid://default");
			entry.setToLogicalId("lid://default");
		}
		entry.addHeader("BODType",bodtype);
		entry.setBodType(bodtype);
		entry.addHeader("BODId", bodId);
		entry.setBodId(bodId);
		/*
		 * Unique MessageId per entry
		 */
		String msgid = logid + ":" + new Date().getTime() + ":"
		+ ++count;
		entry.addHeader("MessageId",msgid);
		entry.setMessageId(msgid);

		if (tenantId != null)
			entry.addHeader("TenantId", tenantId);
		return entry;
	}
	/*
	 * Returns the next batch identifier for a huge BOD, kept as a counter in
	 * the ZPA table (created with value 1 when missing).
	 */
	public synchronized int getNextBatchIdentifier() {
		// Every call ends with removeLast(), which pairs with this addToList(), including when SQL
		// or decoding fails.
		MsgXCtrl rsMsgx = addToList();
		
		Nug execmsg = new Nug("execute", lBpcsDoc);
		Nug statement = new Nug("SELECT COUNT(1) AS BATCHCNT" +
				" FROM ZPA WHERE PKEY='SOABATCH' AND IDPA='BA'", lStatement);
		execmsg.insTail(statement);
		rsMsgx.routeMsg(execmsg);
		int i=0;
		Nug rs = rsMsgx.getRetEnv();
		int rowcnt = 0;
		if(rs != null && rs.getHead() != null) {
			NugCur nnc = NugCur.getInst(rs.getHead());
			Nug nxt = null;
			while((nxt = nnc.getNext()) != null) {
				if(nxt.eSLabel().equalsIgnoreCase("ZPA")) 
					rowcnt = nxt.getL(lBATCHCNT).eI();
			}
			nnc.release();
		}
		// A missing counter row is created with DATA 1, and 1 is returned without reading or
		// locking anything.
		if(rowcnt == 0) {
			statement.aS("INSERT into ZPA (IDPA, PKEY,DATA) VALUES ('BA','SOABATCH',1)");
			rsMsgx.routeMsg(execmsg);
			i = 1;
		}
		try {	
			// The counter row is read through a named cursor with FOR UPDATE so the following
			// UPDATE ... WHERE CURRENT OF ZPACUR changes that same locked row. If no connected bug
			// is present, or SQL fails, the method returns 0.
			if(i == 0 && rowcnt > 0 && (bug != null && bug.connected())) {
				Statement st1 = bug.getConnection().createStatement();
				st1.setCursorName("ZPACUR");
				String sql = "SELECT DATA from ZPA WHERE PKEY = 'SOABATCH' FOR UPDATE OF DATA";			
				ResultSet r = st1.executeQuery(sql);
				if(r.next()) {
					InputStream is =new ByteArrayInputStream(r.getBytes(1));
					// DATA comes back as raw bytes in the EBCDIC code page cp037. It is decoded,
					// trimmed and incremented, so a stored 41 returns and saves 42.
					InputStreamReader isr = new InputStreamReader(is,"cp037");
					BufferedReader br = new BufferedReader(isr);
					String dizzy = br.readLine();
					i=Integer.valueOf(dizzy.trim()).intValue()+1;
					
					String sql3 = "UPDATE ZPA set DATA="
							+ String.valueOf(i) + " where CURRENT OF ZPACUR";
					PreparedStatement ps = bug.getConnection().prepareStatement(sql3);
					ps.execute();
					ps.close();
					st1.close();
					r.close();
				}
			}
		} catch (SQLException e) {
			Log.addLog(300, "BodMaker: " + e.getMessage());
		}
		catch (IOException e) {
			Log.addLog(300, "BodMaker: " + e.getMessage());
		}
		removeLast();
		return i;
	}
}
