package com.branerix.xmg.inoutbox;

import com.branerix.xmg.nug.FormatXML;
import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import com.branerix.xmg.perfruntime.BodMaker;
import com.branerix.xmg.runtime.FactBug;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceUtils;
import org.w3c.dom.Document;

/**
 * Data access class for the outbox.
 */
public class OutboxDAO {

	private static final String DATABASE_ENCODING = "UTF-8";

	private static final Nug lEnvelope = Lug.Really("Envelope");
	/**
	 * Rows are inserted with C_WAS_PROCESSED = 1. doEntry sets it to 0 in the same transaction, so
	 * the committed value is 0.
	 */
	private final static String CREATE_OUTBOX_ENTRY = "insert into COR_OUTBOX_ENTRY(C_TENANT_ID, " + "C_MESSAGE_PRIORITY, "
			+ "C_CREATED_DATE_TIME, " + "C_XML, " + "C_WAS_PROCESSED" + ") values (?,?,?,?,1)";

	private final static String CREATE_OUTBOX_HEADER = "insert into COR_OUTBOX_HEADERS " + "(C_OUTBOX_ID, "
			+ "C_HEADER_KEY, " + "C_HEADER_VALUE" + ") values (?,?,?)";

	private final static String CREATE_INBOX_ENTRY = "insert into CORINENT(C_TENANT_ID, " + "C_MESSAGE_PRIORITY, "
			+ "C_CREATED_DATE_TIME, " + "C_XML, " + "C_WAS_PROCESSED" + ") values (?,?,?,?,1)";

	private final static String CREATE_INBOX_HEADER = "insert into " + "COR_INBOX_HEADERS "
			+ "(C_INBOX_ID, C_HEADER_KEY, C_HEADER_VALUE) values (?,?,?)";

	/**
	 * The id is appended as a long, so only digits and a minus sign reach the SQL text.
	 */
	private final static String UPDATE_WAS_PROCESSED = "Update COR_OUTBOX_ENTRY set C_WAS_PROCESSED=0 where C_ID=";

	private final static String UPDATE_INWAS_PROCESSED = "Update COR_INBOX_ENTRY set C_WAS_PROCESSED=0 where C_ID=";
	private final static String REMOVE_SAFEBOX = "UPDATE SAFE_BOX SET SAINUSE = 5 where SAID=";

	/**
	 * Insert an entry into the outbox.
	 * 
	 * @param entry
	 *            The outbox entry to insert.
	 * @param oodePage
	 *            The OODE page to use.
	 * @param connection
	 *            The connection to use.
	 */

	public void insert(OutboxEntry entry, String oodePage, Connection connection, String url, String usr, String pw) {
		try {

			// Auto-commit is off so the entry row, its header rows and the processed flag commit
			// together.
			connection.setAutoCommit(false);
			connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);

			List<Header> headers = entry.getHeaders();
			doEntry(entry, connection, oodePage, headers);

			connection.commit();
		} catch (SQLException e) {
			Log.addLog(3, "Failed to Insert outbox: " + e.getMessage(), "OutboxDAO.insert (6)");
		}
	}

	/**
	 * Insert an entry into the outbox.
	 * 
	 * @param entry
	 *            The outbox entry to insert.
	 * @param secStuff
	 *            The encapsulation of database credentials.
	 */
	public void insert(OutboxEntry entry, Nug secStuff) {
		NugCur secCur = NugCur.getInst(secStuff);
		Nug retEnv = new Nug("", lEnvelope);
		FactBug b = FactBug.getFactBugInst(secCur.getColl(), retEnv);
		if (b != null) {
			this.insert(entry, null, secStuff, b);
			b.release();
		}
		secCur.release();
	}

	/**
	 * Returns 0 on SQLException, -1 when validation fails and -10 when statements cannot be
	 * prepared.
	 */
	public synchronized long insert(OutboxEntry entry, String oodePage, Nug secStuff, FactBug bug) {
		long id = 0;

		try {

			Connection connection = bug.getConnection();

			connection.setAutoCommit(false);
			connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);

			List<Header> headers = entry.getHeaders();
			id = doEntry(entry, connection, oodePage, headers);

			// The entry's header list is emptied, so inserting the same entry again stores no
			// headers.
			headers.clear();

			connection.commit();
			connection.setAutoCommit(true);

		} catch (SQLException e) {
			Log.addLog(3, "Failed connection to outbox: " + e.getMessage(), "OutboxDAO.insert (4)");

		}
		return id;
	}

	public long insert(OutboxEntry entry, String codePage, Nug secStuff) {
		long id = 0;
		FactBug bug = null;
		FactBug.chkResources(System.currentTimeMillis());
		try {

			Nug retEnv = new Nug("", lEnvelope);
			bug = FactBug.getFactBugInst(secStuff, retEnv);

			if (bug != null) {

				Connection connection = bug.getConnection();

				connection.setAutoCommit(false);
				connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);

				List<Header> headers = entry.getHeaders();
				// getFromLogicalId must not be null. LXC entries skip doEntry, so id stays 0 for
				// them.
				if (entry.getFromLogicalId().equalsIgnoreCase("lid://LXC")) {
					this.doLXCEntry(entry, connection, codePage, headers, secStuff);
				} else
					id = doEntry(entry, connection, codePage, headers);
				// On -10 the headers are kept, so the retry through resetConnection can still
				// write them.
				if (id != -10) {
					headers.clear();
				}
				connection.commit();
				connection.setAutoCommit(true);
				if (id != -10) {
					bug.release();
				} else {
					Log.addLog(0, "Insert:reset:" + id);
					// The retry calls insert again, so repeated preparation failures nest further
					// calls. Its id is discarded, and this call still returns -10.
					this.resetConnection(bug, entry, codePage, secStuff);
				}
			}

		} catch (SQLException e) {
			Log.addLog(3, "Failed connection to outbox: " + e.getMessage(), "OutboxDAO.insert (4)");
			if (bug != null)
				bug.release();
		}
		return id;

	}

	public void resetConnection(FactBug bug, OutboxEntry entry, String codePage, Nug secstuff) {
		bug.release();
		// All pooled instances are dropped before the retry, so the retried insert obtains a fresh
		// connection.
		FactBug.delAll();
		this.insert(entry, codePage, secstuff);
	}

	/**
	 * Insert an entry into the outbox.
	 * 
	 * @param entry
	 *            The outbox entry to insert.
	 * @param oodePage
	 *            The OODE page to use.
	 * @param ds
	 *            The data source to take the connection from.
	 */
	public void insert(OutboxEntry entry, String oodePage, DataSource ds, String url, String usr, String pw) {
		Connection connection = null;
		try {
			// The Spring helper returns the connection bound to a current Spring transaction if
			// there is one; releaseConnection closes it only when it is not bound.
			connection = DataSourceUtils.getConnection(ds);
			connection.setAutoCommit(false);
			connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			@SuppressWarnings("unchecked")
			List<Header> headers = entry.getHeaders();
			doEntry(entry, connection, oodePage, headers);
			connection.commit();
		} catch (SQLException e) {
			Log.addLog(3, "Failed connection to outbox: " + e.getMessage(), "OutboxDAO.insert (6.1)");
		} finally {
			DataSourceUtils.releaseConnection(connection, ds);
		}
	}

	/**
	 * Insert an entry into the outbox.
	 * 
	 * @param entry
	 *            The outbox entry to insert.
	 * @param oodePage
	 *            The OODE page to use.
	 * @param connection
	 *            The connection to use.
	 */
	public long insert(OutboxEntry entry, String oodePage, Connection connection) {
		long id = 0;
		try {

			connection.setAutoCommit(false);

			connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);

			List<Header> headers = entry.getHeaders();

			id = doEntry(entry, connection, oodePage, headers);

			connection.commit();

		} catch (SQLException e) {
			Log.addLog(3, "Failed connection to outbox: " + e.getMessage(), "OutboxDAO.insert (3)");
		}
		return id;
	}

	/**
	 * Set outbox record was_procesed
	 * 
	 * @param id
	 *            The id of the OutboxEntry.
	 * @param connection
	 *            The connection to use
	 */
	public void setWasProcessed(long id, Connection connection) {
		try {

			PreparedStatement ps = connection.prepareStatement(UPDATE_WAS_PROCESSED + id);
			ps.execute();
			ps.close();
			ps = null;
		} catch (SQLException e) {
			Log.addLog(3, "Failed to set was processed: " + e.getMessage(), "OutboxDAO.setWasProcessed");
		}
	}

	/**
	 * Set inbox record was_procesed
	 * 
	 * @param id
	 *            The id of the OutboxEntry.
	 * @param connection
	 *            The connection to use
	 */
	public void setInWasProcessed(long id, Connection connection) {
		try {

			PreparedStatement ps = connection.prepareStatement(UPDATE_INWAS_PROCESSED + id);
			ps.execute();
			ps.close();
		} catch (SQLException e) {
			Log.addLog(3, "Failed to set was processed: " + e.getMessage(), "OutboxDAO.setWasProcessed");
		}
	}

	/**
	 * Add the entry to the database.
	 * 
	 * @param entry
	 *            The entry instance.
	 * @param connection
	 *            The connection to use.
	 * @param codePage
	 *            The code page (not used).
	 * @param headers
	 *            The headers to store with the entry.
	 * 
	 * @return The id of the inserted record, -1 if validation failed, -10 if
	 *         the statements could not be prepared.
	 */
	private final synchronized long doEntry(OutboxEntry entry, Connection connection, String codePage, List<Header> headers) {
		// Synchronized on this DAO, so inserts through one instance run one at a time.
		long id = 0;
		PreparedStatement ps2 = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		int i = 0;
		String vs = null;
		byte[] bba = null;
		String s = null;
		InputStream is = null;
		String del = null;
		Statement st = null;
		long bad = -1;
		int col;
		String sainuse = entry.getSAID();
		boolean headerOnly = entry.isHeaderOnly();
		boolean validate = entry.isValidate();
		boolean pretty = entry.isPretty();

		/*
		 * The message is read either from the header file or from the entry's own xml.
		 */

		try {
			String save = entry.getHeaderFile();
			// The header file is read only when it is set and the entry is not header-only. In
			// every other case the entry's own xml is used, so the else-if below always holds when
			// it is reached.
			if (save != null && !headerOnly) {
				StringBuilder sb = new StringBuilder();
				// An unreadable file ends the entry in the IOException catch below: nothing is
				// stored.
				getFromInstream(sb, save, pretty);
				s = sb.toString();
				bba = s.getBytes(DATABASE_ENCODING);
				i = 0;
				if (entry.isValidate()) {
					// The SAFE_BOX update runs on this connection and is committed by the caller's
					// commit, even though no outbox row is written.
					if (!validate(s)) {
						id = bad;
						del = REMOVE_SAFEBOX + (entry.getSAID());
						st = connection.createStatement();
						st.executeUpdate(del);
						st.close();
					}
				}

				// The IFS copy is written before the id check below, so it is written even when
				// validation failed.
				if (entry.isToIfs())
					writeToIfsOutbox(s, save);
				s = null;
				sb.delete(0, sb.length());
				sb.setLength(0);
				sb = null;
			} else if (headerOnly || save == null) {
				s = entry.getXml();
				bba = s.getBytes(DATABASE_ENCODING);
				if (validate) {
					if (!validate(s)) {
						id = bad;
						del = REMOVE_SAFEBOX + (entry.getSAID());
						st = connection.createStatement();
						st.executeUpdate(del);
						st.close();
					}
				}
				if (entry.isToIfs()) {
					save = entry.getHeaderFile();
					writeToIfsOutbox(s, save);
				}
			}

			if (id == bad)
				return id;

			if (connection.isClosed()) {
				// id is still 0 here, so a closed connection returns 0 rather than -10.
				return id;
			}
			try {
				ps2 = connection.prepareStatement(CREATE_OUTBOX_HEADER);
			} catch (SQLException e) {
				Log.addLog(0, "ps2:error:" + e.getSQLState() + e.getMessage());
				if (ps != null)
					ps.close();
				bba = null;

				// -10 tells the caller to reset its connections and retry.
				return -10;
			}
			try {
				ps = connection.prepareStatement(CREATE_OUTBOX_ENTRY, Statement.RETURN_GENERATED_KEYS);
			} catch (SQLException pse) {
				if (ps2 != null)
					ps2.close();
				Log.addLog(0, "ps:error:" + pse.getSQLState() + pse.getMessage());
				bba = null;

				return -10;
			}

			// The parameter order must match CREATE_OUTBOX_ENTRY: tenant, priority, created time,
			// xml. C_WAS_PROCESSED is fixed in the SQL.
			if (entry.getTenant() == null) {
				ps.setNull(++i, Types.VARCHAR);
			} else {
				ps.setString(++i, entry.getTenant());
			}
			ps.setInt(++i, entry.getPriority());
			ps.setTimestamp(++i, new Timestamp(new java.util.Date().getTime()));
			is = new ByteArrayInputStream(bba);
			// The message is stored as UTF-8 bytes bound as a binary stream.
			ps.setBinaryStream(++i, is, bba.length);
			ps.executeUpdate();
			rs = ps.getGeneratedKeys();
			// Exactly one generated key is expected. It is read with getInt, so ids are limited to
			// the int range.
			rs.next();
			id = rs.getInt(1);

			Iterator it = headers.iterator();
			while (it.hasNext()) {
				Header h = (Header) it.next();
				col = 0;
				ps2.setLong(++col, id);
				ps2.setString(++col, trim("key", h.getKey()));
				ps2.setString(++col, trim("value", h.getValue()));
				ps2.addBatch();
			}
			// All headers go in one batch. An empty header list gives an empty batch.
			ps2.executeBatch();
			ps2.close();
			ps.close();
			it = null;
			rs.close();
			is.close();
			is = null;
			ps2 = null;
			ps = null;
			rs = null;

			// Errors in this update are only logged, so the caller still commits the entry.
			setWasProcessed(id, connection);
			if (s != null) {
				s = null;
			}
			// The UTF-8 copy of the message is zeroed once it is stored. This is reached only on
			// success.
			for (i = 0; i < bba.length; i++) {
				bba[i] = (byte) 0;
			}

		} catch (SQLException e) {
			Log.addLog(3, "Failed to Insert outbox: " + e.getMessage(), "OutboxDAO.doEntry");
			try {
				connection.rollback();
			} catch (SQLException re) {
				Log.addLog(3, "Failed to roll back outbox: " + re.getMessage(), "OutboxDAO.doEntry");
			}
			id = 0;
		} catch (UnsupportedEncodingException uex) {
			Log.addLog(0, "Unsupported EncodingException: " + uex.getMessage(), "OutboxDAO.doEntry");
		} catch (java.io.IOException ee) {
			Log.addLog(0, "IOEXCEPTION:" + ee.getMessage(), "doentry");
		} finally {
			closeQuietly(rs, ps, ps2);
		}

		bba = null;
		return id;
	}

	/**
	 * Hand an LXC entry over to the inbox error log.
	 * 
	 * @param entry
	 *            The entry instance.
	 * @param connection
	 *            The connection (not used).
	 * @param codePage
	 *            The code page (not used).
	 * @param headers
	 *            The headers (not used).
	 * @param security
	 *            The security settings, which may carry the user.
	 */
	private final synchronized void doLXCEntry(OutboxEntry entry, Connection connection, String codePage, List<Header> headers,
			Nug security) {
		long id = 0;
		String vs = null;
		byte[] bba = null;
		String s = null;
		boolean headerOnly = entry.isHeaderOnly();
		boolean validate = entry.isValidate();
		boolean pretty = entry.isPretty();
		// The user defaults to the noun unless the security settings carry one under
		// BodMaker.lUser.
		String user = entry.getNoun();

		Nug luser = BodMaker.lUser;

		if (security.getL(luser) != null)
			user = security.getL(luser).eS();

		String save = entry.getHeaderFile();
		StringBuilder sb = new StringBuilder();
		// As in doEntry: the header file holds a streamed BOD; otherwise the entry has its xml.
		if (save != null && !headerOnly) {
			try {
				getFromInstream(sb, save, pretty);
			} catch (IOException e) {
				return;
			}
			s = sb.toString();
		} else
			s = entry.getXml();
		try {
			// UTF-8 support is required of every Java platform, so bba is set here.
			bba = s.getBytes(DATABASE_ENCODING);
		} catch (Exception e) {
			Log.addLog(0, e.getMessage());
		}
		FormatXML fxml = FormatXML.getInst();
		Nug msg = fxml.xRead(bba);
		fxml.release();

		InboxErrorLog.insertOutbox(msg, user, entry.getNoun(), entry.getBodId(), String.valueOf(entry.getId()),
				entry.getFromLogicalId(), entry.getPriority(), security);

		if (entry.isToIfs())
			writeToIfsOutbox(s, save);

		sb.delete(0, sb.length());
		sb.setLength(0);
		sb = null;

		if (s != null) {
			s = null;
		}

		// Only the first byte is zeroed here.
		if (bba.length > 0)
			bba[0] = (byte) 0;

		bba = null;
		return;
	}

	public boolean validate(String s) {
		boolean good = true;
		HashMap hm = new HashMap();
		Document doc;

		doc = NounDOMCreator.createErrorDocument(s, hm);

		// A non-empty map means createErrorDocument failed to parse the message. On failure the
		// whole message is logged and printed.
		if (!hm.isEmpty()) {
			Set set = hm.keySet();
			java.util.Iterator it = set.iterator();
			String err;
			while (it.hasNext()) {
				String key = (String) it.next();
				err = (String) hm.get(key);
				Log.addLog(0, "OutboxDAO:validation failed:" + err);
				Log.addLog(0, "BadXmlMsg: " + s);
				System.out.println("BADXML:" + s);

			}
			good = false;
			set.clear();
			hm.clear();
		}
		if (doc != null) {
			doc = null;
		}
		return good;
	}

	/**
	 * Insert an entry into the inbox.
	 * 
	 * @param entry
	 *            The InboxEntry to insert.
	 * @param oodePage
	 *            The OODE page to use.
	 * @param secStuff
	 *            The security settings.
	 * @param bug
	 *            The holder of the connection to use.
	 */
	public void insertInb(OutboxEntry entry, String oodePage, Nug secStuff, FactBug bug) {
		try {
			Connection connection = bug.getConnection();

			connection.setAutoCommit(false);
			connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);

			List<Header> headers = entry.getHeaders();
			doInbEntry(entry, connection, oodePage, headers);

			connection.commit();
			connection.setAutoCommit(true);

		} catch (SQLException e) {
			System.out.println("Outbox:failedconnection" + e.getMessage());
			Log.addLog(3, "Failed connection to outbox: " + e.getMessage(), "OutboxDAO.insert (4)");

		}
	}

	public void writeToIfsOutbox(String buf, String save) {
		String separator = "/";
		String tmpLxcBase;
		String s;
		String fn = null;
		// A backslash anywhere in the path selects "\" as the separator. Example: for
		// "C:\in\a.xml", fn is "\a.xml" and the file becomes <user.dir>\outbox\a.xml.
		int st = save.lastIndexOf("\\");
		if (st == -1) {
			st = save.lastIndexOf("/");
		} else {
			separator = "\\";
		}
		// A bare file name with no separator writes no copy.
		if (st != -1) {
			fn = save.substring(st);
			tmpLxcBase = System.getProperty("user.dir");
			File f = new File(tmpLxcBase + separator + "outbox");
			if (!f.isDirectory()) {
				// mkdir creates only the last directory level. If it fails, the open below throws,
				// and that is caught and printed.
				f.mkdir();
			}
			s = f.getAbsolutePath() + fn;
			OutputStreamWriter fw;
			BufferedWriter bw;
			FileOutputStream fos = null;
			try {
				// An existing file with the same name is overwritten.
				fos = new FileOutputStream(s);
				fw = new OutputStreamWriter(fos, DATABASE_ENCODING);
				bw = new BufferedWriter(fw);
				bw.write(buf);
				bw.close();
				fw.close();
			} catch (java.io.IOException e) {
				System.out.println("FailedIFSOutbox: " + e.getMessage());
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (java.io.IOException ce) {
						System.out.println("FailedIFSOutbox: " + ce.getMessage());
					}
				}
			}
		}
	}

	public void getFromInstream(StringBuilder sb, String save, boolean pretty) throws IOException {
		InputStream ins = null;
		InputStreamReader isr;
		BufferedReader br;
		String line;
		try {
			ins = new FileInputStream(save);
			// Both branches append '\n' after each line read, so CRLF becomes LF and the text
			// always ends with a newline.
			if (pretty) {
				isr = new InputStreamReader(ins, DATABASE_ENCODING);
				br = new BufferedReader(isr);
				line = null;
				while ((line = br.readLine()) != null) {
					sb.append(line);
					sb.append('\n');
				}
				br.close();
				isr.close();
				ins.close();
				br = null;
				isr = null;
				ins = null;
				FormatXML fxml = FormatXML.getInst();
				Nug pretty_n = fxml.xRead(sb);
				String s = fxml.toEntireXString(pretty_n, pretty);
				// An XML declaration is prepended only when the formatted text lacks one.
				if (s.indexOf("<?xml") != -1) {
					// do nothing
				} else {
					s = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + s;
				}
				sb.delete(0, sb.length());
				sb.append(s);
				pretty_n = null;

				fxml.release();

				return;
			} else {
				isr = new InputStreamReader(ins, DATABASE_ENCODING);
				br = new BufferedReader(isr);
				line = null;
				while ((line = br.readLine()) != null) {
					sb.append(line);
					sb.append('\n');
				}
				br.close();
				isr.close();
				ins.close();
				br = null;
				isr = null;
				ins = null;
			}
		} catch (Exception e) {
			// A failure is printed and passed on, so that no empty or partial message is stored.
			System.out.println("FailedInboundRead: " + e.toString());
			throw new IOException(e);
		} finally {
			if (ins != null) {
				try {
					ins.close();
				} catch (IOException ce) {
					System.out.println("FailedInboundClose: " + ce.getMessage());
				}
			}
		}
	}

	/**
	 * Add the InboxEntry to the database.
	 * 
	 * @param entry
	 *            The InboxEntry.
	 * @param connection
	 *            The connection to use
	 * @param codePage
	 *            The code page (not used).
	 * @param headers
	 *            The headers to store with the entry.
	 * 
	 * @return The id of the added InboxEntry.
	 */
	private final long doInbEntry(OutboxEntry entry, Connection connection, String codePage, List<Header> headers) {
		long id = 0;
		PreparedStatement ps2 = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {

			String vs = null;

			String xml = entry.getXml();

			byte[] bba = xml.getBytes(DATABASE_ENCODING);

			int i = 0;

			ps2 = connection.prepareStatement(CREATE_INBOX_HEADER);

			ps = connection.prepareStatement(CREATE_INBOX_ENTRY, Statement.RETURN_GENERATED_KEYS);

			if (entry.getTenant() == null) {
				ps.setNull(++i, Types.VARCHAR);
			} else {
				// Any non-null tenant is stored as the fixed string "INFOR", and the priority is
				// fixed at 4, regardless of the entry's own values.
				ps.setString(++i, "INFOR");
			}

			ps.setInt(++i, 4);

			ps.setTimestamp(++i, new Timestamp(new java.util.Date().getTime()));
			InputStream is = new ByteArrayInputStream(bba);
			ps.setBinaryStream(++i, is, bba.length);
			ps.executeUpdate();
			rs = ps.getGeneratedKeys();
			rs.next();
			id = rs.getInt(1);
			Iterator it = headers.iterator();
			while (it.hasNext()) {
				Header h = (Header) it.next();
				int col = 0;
				ps2.setLong(++col, id);
				ps2.setString(++col, trim("key", h.getKey()));
				ps2.setString(++col, trim("value", h.getValue()));
				ps2.addBatch();
			}
			ps2.executeBatch();

			is.close();
			rs.close();
			ps2.close();
			ps.close();
			setInWasProcessed(id, connection);
		} catch (SQLException e) {
			System.out.println("Failed to Insert outbox:" + e.getMessage());
			Log.addLog(3, "Failed to Insert outbox: " + e.getMessage(), "OutboxDAO.doEntry");
			// A failure returns 0, which is the same value the outbox path returns for a closed
			// connection.
			id = 0;
		} catch (UnsupportedEncodingException uex) {
			Log.addLog(0, "Unsupported EncodingException: " + uex.getMessage(), "OutboxDAO.doEntry");
		} catch (java.io.IOException ee) {
			System.out.println("Failed to Insert outbox:" + ee.getMessage());
			id = 0;
		} finally {
			closeQuietly(rs, ps, ps2);
		}

		return id;
	}

	/**
	 * Ensure that a string doesnt exceed a specified length
	 * 
	 * @param type
	 *            The kind of header field.
	 * @param value
	 *            The value of the header.
	 * 
	 * @return A string of the correct length
	 */
	private String trim(String type, String value) {
		String s = value;
		// Values longer than 250 UTF-16 chars are cut to their first 250; for example, a 300-char
		// value keeps chars 0 to 249. A null value passes through unchanged.
		if (s != null && s.length() > 250) {
			s = s.substring(0, 250);
		}
		return s;
	}

	private void closeQuietly(ResultSet rs, Statement a, Statement b) {
		try {
			if (rs != null)
				rs.close();
		} catch (SQLException e) {
			Log.addLog(0, "close:error:" + e.getMessage());
		}
		try {
			if (a != null)
				a.close();
		} catch (SQLException e) {
			Log.addLog(0, "close:error:" + e.getMessage());
		}
		try {
			if (b != null)
				b.close();
		} catch (SQLException e) {
			Log.addLog(0, "close:error:" + e.getMessage());
		}
	}

}
