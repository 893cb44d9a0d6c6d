/*
 * Stores, reads, merges and deletes batched XML messages in the BATCH_ENTRY table, where each row
 * holds one piece of a batch keyed by batch identifier and sequence number. Direct JDBC methods
 * take a connection from FactBug, switch off autocommit with read-committed isolation, commit,
 * then restore autocommit and clear the FactBug busy flag on both success and error. Other methods
 * build SQL text with quotes escaped and send it through execSQLStatement, which returns rows as a
 * Nug whose children carry column-labelled values. Those rows are mapped by createBatchEntry or
 * copied into the outbox by extractToOutbox, while buildBatchedMessage folds every piece of a
 * batch into one message and deletes the rows in the same transaction.
 */
package com.branerix.xmg.inoutbox;

import com.branerix.xmg.nug.FormatXML;
import com.branerix.xmg.nug.InstFact;
import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import com.branerix.xmg.runtime.FactBug;
import com.branerix.xmg.runtime.FactMsgX;
import com.branerix.xmg.runtime.MsgXCtrl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.transaction.annotation.Transactional;

public class BatchEntryDao extends JdbcDaoSupport {
	/**
	 * Labels named after BATCH_ENTRY columns; createBatchEntry and extractToOutbox use them to
	 * read column values from the row Nugs that execSQLStatement returns.
	 */
	private static final Nug B_BATCH_ID = Lug.really("B_BATCH_ID");
	private static final Nug B_ABORT = Lug.really("B_ABORT");
	private static final Nug B_BODID = Lug.really("B_BODID");
	private static final Nug B_BODTYPE = Lug.Really("B_BODTYPE");
	private static final Nug B_KEYDATA = Lug.Really("B_KEYDATA");
	private static final Nug B_MESSAGEID = Lug.Really("B_MESSAGEID");
	private static final Nug B_MESSAGE_TYPE = Lug
			.Really("B_MESSAGE_TYPE");

	private static final Nug B_SEQUENCE = Lug.Really("B_SEQUENCE");
	private static final Nug B_SIZE = Lug.Really("B_SIZE");
	private static final Nug B_SORID = Lug.Really("B_SORID");
	private static final Nug B_STATUS = Lug.Really("B_STATUS");
	private static final Nug B_XML = Lug.really("B_XML");
	private static final Nug B_REVISION = Lug.Really("B_REVISION");
	/**
	 * XML element labels: DataArea is located inside stored messages, BpcsDoc and Statement build
	 * the request in execSQLStatement, and MessageDetails marks an error reply in setStatus.
	 */
	private static final Nug lDataArea = Lug.Really("DataArea");
	private static final Nug lBpcsDoc = Lug.Really("BpcsDoc");
	private static final Nug lStatement = Lug.Really("Statement");
	private static final Nug lMessageDetails = Lug
			.Really("MessageDetails");
	private static final String BATCH_ENTRY_TABLE = "BATCH_ENTRY";
	/**
	 * Matches the COUNT alias BATCHID used in allReceived, so the count can be read back by label.
	 */
	private static final Nug lBATCHID = Lug.really("BATCHID");
	/**
	 * The thirteen placeholders follow this column order, and insertOutbound binds them with ++i
	 * in exactly the same order. Any new column must be added to both places.
	 */
	private static final String INSERT_OUTBOUND_BATCH = "insert into Batch_Entry"
			+ "(B_XML, B_BATCH_ID, B_SEQUENCE, B_SIZE, B_REVISION, B_ABORT, B_STATUS, B_MESSAGE_TYPE, B_KEYDATA,B_BODID,B_SORID,B_BODTYPE,B_MESSAGEID) "
			+ "values (?,?,?,?,?,?,?,?,?,?,?,?,?)";
	/**
	 * setStatus appends the quoted status value and the where clause to this prefix.
	 */
	private static final String UPDATE_STATUS = "update BATCH_ENTRY set b_STATUS=";
	/**
	 * Ends with " where " so fetchBatchEntry can append its conditions directly.
	 */
	private static final String QUERY_BATCH = "select B_ID, B_XML, B_BATCH_ID, B_SEQUENCE, B_SIZE, B_REVISION, B_ABORT, B_STATUS, B_MESSAGE_TYPE, B_KEYDATA, B_BODID, B_SORID, B_BODTYPE, B_MESSAGEID from "
			+ BATCH_ENTRY_TABLE + " where ";
	/**
	 * Instance pool: getInst takes a BatchEntryDao from it, and release puts the instance back.
	 */
	private static InstFact instFact = new InstFact(
			"com.branerix.xmg.inoutbox.BatchEntryDao");

	static public InstFact getInstFact() {
		return instFact;
	}

	static public BatchEntryDao getInst() {
		return (BatchEntryDao) instFact.getInst();
	}

	/**
	 * Resets the header of the first batch record, replacing an existing
	 * header with the same label.
	 * 
	 * @param header
	 *            the header to insert
	 * @param id
	 *            the batch identifier.
	 * @return false if the update failed.
	 */
	@Transactional(readOnly = true)
	static public boolean resetHeader(Nug header, boolean isLast,
			String id, Nug security) {
		Nug retMsg = new Nug();
		FactBug fb = FactBug.getFactBugInst(security, retMsg);
		int i = 1;
		ResultSet rs = null;
		PreparedStatement st1 = null;
		PreparedStatement ps = null;
		Connection con = null;
		boolean pass = true;
		FormatXML ft = FormatXML.getInst();
		String batchid = id;
		try {
			con = fb.getConnection();
			con.setAutoCommit(false);
			con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			// FOR UPDATE locks the sequence-1 row, so the later UPDATE ... WHERE CURRENT OF
			// rewrites exactly the row that was read.
			String sql = "SELECT BATCH_ENTRY.B_XML FROM BATCH_ENTRY WHERE BATCH_ENTRY.B_BATCH_ID="
					+ "? AND BATCH_ENTRY.B_SEQUENCE=1 FOR UPDATE OF B_XML";
			st1 = con.prepareStatement(sql);
			// The cursor name is read back through rs.getCursorName() and placed into the
			// positioned update below.
			st1.setCursorName("FETCHENTRY");
			st1.setString(1, batchid);
			rs = st1.executeQuery();
			String cur = rs.getCursorName();
			while (rs.next()) {
				Blob b = rs.getBlob("B_XML");
				// Blob positions are 1-based, and the length is cast to int, so the whole blob is
				// read as long as it is under 2 GB.
				byte[] ba = b.getBytes(1, (int) b.length());
				Nug n = ft.xRead(ba);
				NugCur nc = NugCur.getInst(n);
				Nug da = nc.getL(lDataArea);
				NugCur head = NugCur.getInst(da);

				Nug nH = null;
				boolean found = false;
				// Walks the children of DataArea, skipping any labelled Sync, Process or
				// Acknowledge (any letter case), and stops after the first other child has been
				// handled.
				while (!found && (nH = head.getNext()) != null) {
					if (nH.eSLabel().equalsIgnoreCase("Sync")
							|| nH.eSLabel().equalsIgnoreCase("Process")
							|| nH.eSLabel().equalsIgnoreCase("Acknowledge"))
						continue;

					Nug h = nH.getHead();
					// Labels are compared by reference. If the first child already has header's
					// label, that child is removed, so after the insert only one header with that
					// label remains.
					if (h.eLabel() == header.eLabel())
						nH.delHead();
					nH.insHead(header);
					found = true;
				}

				// The whole edited tree is serialized, encoded as UTF-8 and written as a binary
				// stream whose length is the exact byte count.
				String xml = ft.toEntireXString(n, true);
				byte[] bba = xml.getBytes("UTF-8");
				InputStream is = new ByteArrayInputStream(bba);
				String sql2 = "UPDATE BATCH_ENTRY SET BATCH_ENTRY.B_XML=?  WHERE CURRENT OF "
						+ cur;
				ps = con.prepareStatement(sql2);
				ps.setBinaryStream(1, is, bba.length);
				ps.executeUpdate();
				ps.close();
				is.close();
				head.release();
				nc.release();
			}
			con.commit();
			rs.close();
			st1.close();
			con.setAutoCommit(true);
			fb.setBusy(false);
		} catch (SQLException e) {

			rollbackQuietly(con, rs, st1, ps);
			Log.addLog(9, e.getMessage(),
					"BatchEntryDAO:resetHeader");
			pass = false;
			fb.setBusy(false);

		} catch (IOException e) {
			rollbackQuietly(con, rs, st1, ps);
			Log.addLog(9, e.getMessage(),
					"BatchEntryDAO:resetHeader");
			pass = false;
			fb.setBusy(false);

		}
		// ft is released on both the success and the error path. pass is false only if an
		// SQLException or IOException was caught.
		ft.release();
		return pass;
	}

	public void setStatus(Nug security, BatchEntry entry) {
		FormatXML fmt = FormatXML.getInst();
		// Builds literal SQL. Text values go through escapeSql, and the sequence is an int, so it
		// is appended unquoted.
		String sql = UPDATE_STATUS + "'" + escapeSql(entry.getBatchStatus()) + "'"
				+ " where B_BATCH_ID = '" + escapeSql(entry.getBatchIdentifier()) + "'"
				+ " AND B_SEQUENCE=" + entry.getBatchSequence();
		Nug retEnv = execSQLStatement(sql, security);
		// A MessageDetails child in the reply is treated as a failure and logged with code 334
		// together with the whole reply XML.
		if ((retEnv != null) && (retEnv.getL(lMessageDetails) != null)) {
			Log.addLog(334, Log.getInst().getLogText(334)
					+ " :SetSttus: " + fmt.toEntireXString(retEnv, true),
					"BatchEntryDAO");
		}
		fmt.release();
	}

	/**
	 * Selects a Batch entry from the database.
	 * 
	 * @param security
	 *            the security environment to use.
	 * @param identifier
	 *            the batch identifier.
	 * @param sequence
	 *            the sequence number within the batch.
	 * @return the batch entry, or null if none was found.
	 */
	@Transactional(readOnly = true)
	static synchronized public BatchEntry fetchBatchEntry(
			Nug security, String identifier, int sequence) {
		// For example, identifier A'B with sequence 2 gives "... where  B_BATCH_ID='A''B' AND
		// B_SEQUENCE=2".
		String sql = QUERY_BATCH + " B_BATCH_ID='" + escapeSql(identifier) + "'"
				+ " AND B_SEQUENCE=" + sequence;
		Nug retEnv = execSQLStatement(sql, security);
		// Only the first returned row is mapped. If the query matched nothing, the result is null.
		BatchEntry entry = createBatchEntry(retEnv);
		return entry;
	}

	public void release() {
		instFact.addObjList(this);
	}

	public static BatchEntry createBatchEntry(Nug resultSet) {

		// resultSet must not be null, since getHead is called on it. Each getL below expects its
		// column to be present in the first row.
		resultSet = resultSet.getHead();
		if (resultSet != null) {
			BatchEntry entry = new BatchEntry();
			entry.setBatchIdentifier(resultSet.getL(B_BATCH_ID).eS());
			// The B_ABORT column goes into batchAbort. insertOutbound writes the entry's priority
			// into this same column.
			entry.setBatchAbort(resultSet.getL(B_ABORT).eI());

			entry.setBatchBodId(resultSet.getL(B_BODID).eS());
			entry.setBatchBodType(resultSet.getL(B_BODTYPE).eS());
			entry.setBatchKeyData(resultSet.getL(B_KEYDATA).eS());

			entry.setBatchMessageId(resultSet.getL(B_MESSAGEID).eS());
			entry.setBatchMessageType(resultSet.getL(B_MESSAGE_TYPE).eS());

			entry.setBatchSequence(resultSet.getL(B_SEQUENCE).eI());
			entry.setBatchSize(resultSet.getL(B_SIZE).eI());
			entry.setBatchSORId(resultSet.getL(B_SORID).eS());
			entry.setBatchStatus(resultSet.getL(B_STATUS).eS());
			entry.setXml(resultSet.getL(B_XML).eB());
			entry.setRevision(resultSet.getL(B_REVISION).eI());
			return entry;
		} else
			return null;
	}

	/**
	 * The positioned update uses the fixed cursor name FETCHENTRY, so it needs a cursor of that
	 * name to be open on con and positioned on a row. Errors are logged or ignored and are not
	 * passed to the caller.
	 */
	public static void updateBatchEntry(BatchEntry entry, java.sql.Connection con) {

		try {
			String xml = entry.getBatchXml();
			con.setAutoCommit(false);
			con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			byte[] bba = xml.getBytes("UTF-8");
			InputStream is = new ByteArrayInputStream(bba);
			// Only the B_XML column of the cursor's current row is replaced.
			String sql = "UPDATE BATCH_ENTRY SET B_XML=?  WHERE CURRENT OF FETCHENTRY";
			int i = 0;
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setBinaryStream(++i, is, bba.length);
			ps.executeUpdate();
			ps.close();
			is.close();
			con.commit();
			con.setAutoCommit(true);
		} catch (UnsupportedEncodingException e) {

		} catch (SQLException e) {

			Log.addLog(334, Log.getInst().getLogText(334)
					+ ":" + e.getMessage(), "BatchEntryDAO");
		} catch (IOException e) {
			Log.addLog(334, Log.getInst().getLogText(334)
					+ ":" + e.getMessage(), "BatchEntryDAO");
		}

	}

	public static void updateBatchEntry(BatchEntry entry,
			Nug security, java.sql.Connection con) {

		try {
			String xml = entry.getBatchXml();
			con.setAutoCommit(false);
			con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			byte[] bba = xml.getBytes("UTF-8");
			InputStream is = new ByteArrayInputStream(bba);
			// Addresses the row by batch identifier and sequence instead of by cursor, so no open
			// cursor is needed. The bindings follow the three placeholders in order.
			String sql = "UPDATE BATCH_ENTRY SET B_XML=?  WHERE B_BATCH_ID=? AND B_SEQUENCE=?";
			int i = 0;
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setBinaryStream(++i, is, bba.length);
			ps.setString(++i, entry.getBatchIdentifier());
			ps.setInt(++i, entry.getBatchSequence());
			ps.executeUpdate();
			ps.close();
			con.commit();
			con.setAutoCommit(true);
		} catch (UnsupportedEncodingException e) {
		} catch (SQLException e) {
			// The failure is printed to standard output and also logged with code 334.
			System.out.println("executeupdate failed" + e.getMessage());
			Log.addLog(334, Log.getInst().getLogText(334)
					+ ":" + e.getMessage(), "BatchEntryDAO");

		}
	}

	static public boolean insertOutbound(BatchEntry entry, Nug security) {
		Nug updEnv = new Nug();
		FactBug b = FactBug.getFactBugInst(security, updEnv);
		java.sql.Connection con = null;
		PreparedStatement ps = null;

		try {
			con = b.getConnection();
			con.setAutoCommit(false);
			con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			String xml = entry.getBatchXml();
			byte[] bba = xml.getBytes("UTF-8");
			InputStream is = new ByteArrayInputStream(bba);
			ps = con
					.prepareStatement(INSERT_OUTBOUND_BATCH);
			// The priority is bound to the sixth placeholder, the B_ABORT column.
			int p = entry.getPriority();
			int i = 0;
			ps.setBinaryStream(++i, is, bba.length);
			ps.setString(++i, entry.getBatchIdentifier());
			ps.setInt(++i, entry.getBatchSequence());
			ps.setInt(++i, entry.getBatchSize());
			ps.setInt(++i, entry.getRevision());
			ps.setInt(++i, p);
			ps.setString(++i, entry.getBatchStatus());
			ps.setString(++i, entry.getBatchMessageType());
			ps.setString(++i, entry.getBatchKeyData());
			ps.setString(++i, entry.getBatchBodId());
			ps.setString(++i, entry.getBatchSORId());
			ps.setString(++i, entry.getBatchBodType());
			ps.setString(++i, entry.getBatchMessageId());

			// The insert and commit run in one transaction. On an SQLException the insert is
			// rolled back and false is returned.
			ps.executeUpdate();
			ps.close();
			con.commit();
			con.setAutoCommit(true);
			b.setBusy(false);
			return true;
		} catch (SQLException e) {
			Log.addLog(334, Log.getInst().getLogText(334)
					+ ":" + e.getMessage(), "BatchEntryDAO");
			rollbackQuietly(con, null, ps);
			b.setBusy(false);
			return false;
		}

		catch (UnsupportedEncodingException e) {
			// The encoding failure happens in getBytes, before any statement is prepared, so there
			// is nothing to roll back.
			b.setBusy(false);
			return false;

		}
	}

	/**
	 * Checks if all the messages in the batch have been received.
	 * 
	 * @return true if all of the messages have been received.
	 */
	public static boolean allReceived(BatchEntry be, Nug security) {
		String identifier = be.getBatchIdentifier();

		// Reads the declared batch size from rows whose B_SIZE is positive. Only the first
		// returned row is used.
		String sql = "SELECT B_SIZE from " + BATCH_ENTRY_TABLE + " WHERE B_SIZE>0 AND B_BATCH_ID"
				+ "='" + escapeSql(identifier) + "'";
		Nug resa = execSQLStatement(sql, security);
		int cnt = 0;
		// No rows, or no reply at all, means the batch size is unknown, so the answer is false.
		if ((resa == null) || (resa.getHead() == null))
			return false;
		if ((resa.getHead() != null) && (resa.getHead().getL(B_SIZE) != null)
				&& (resa.getHead().getL(B_SIZE).eI() == 0)) {
			return false;
		} else {
			cnt = resa.getHead().getL(B_SIZE).eI();
		}

		// Counts the stored rows of the batch. For example, a size of 3 with three rows gives
		// true, and the same size with two rows gives false.
		sql = "SELECT COUNT(B_BATCH_ID) AS BATCHID from " + BATCH_ENTRY_TABLE
				+ " where B_BATCH_ID='" + escapeSql(identifier) + "'";
		resa = execSQLStatement(sql, security);
		if (resa.getHead() != null
				&& resa.getHead().getL(lBATCHID).eI() == cnt) {
			return true;
		}
		return false;
	}

	/**
	 * Builds a single XML message using the batched data. This is used in
	 * building a document for the inbox without forcing the Integration points
	 * to have to deal with receiving multiple batch entries. The batch entries
	 * are deleted from the database afterwards.
	 * 
	 * @param be
	 *            the batch entry holding the batch identifier
	 * @return the combined message, or null if a database error occurred.
	 */
	public static Nug buildBatchedMessage(BatchEntry be,
			Nug security) {
		String identifier = be.getBatchIdentifier();
		ResultSet rs = null;
		PreparedStatement st1 = null;
		Nug retMsg = new Nug();
		FactBug fb = FactBug.getFactBugInst(security, retMsg);
		Nug msg = null;
		try {
			java.sql.Connection con = fb.getConnection();
			con.setAutoCommit(false);
			con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			// Ordering by B_SEQUENCE makes the pieces get appended in sequence order.
			String sql = "SELECT BATCH_ENTRY.B_XML FROM BATCH_ENTRY" + " WHERE "
					+ "BATCH_ENTRY.B_BATCH_ID=? ORDER BY B_SEQUENCE";
			st1 = con.prepareStatement(sql);
			st1.setString(1, identifier);
			rs = st1.executeQuery();
			rs.getCursorName();
			FormatXML ft = FormatXML.getInst();
			int i = 0;
			NugCur mc = null;
			Nug msgLc = null;
			while (rs.next()) {
				Blob b = rs.getBlob("B_XML");
				byte[] ba = b.getBytes(1, (int) b.length());
				Nug n = ft.xRead(ba);

				// the first entry becomes the message; later entries append
				// the children of their last DataArea element to it
				if (++i == 1) {
					// The first piece is cloned so that msg stays separate from the parsed tree.
					// msgLc ends up as the last child of its DataArea, and later pieces append to
					// it.
					msg = (Nug) n.clone();
					mc = new NugCur(msg.getL(lDataArea));
					Nug x = null;
					while ((x = mc.getNext()) != null)
						msgLc = x;
				} else {
					// For a later piece, the children of the last child of its DataArea are
					// appended to msgLc. For example, [Sync, Stmt(a,b)] followed by [Sync,
					// Stmt(c)] leaves the message with Stmt(a,b,c).
					NugCur nc2 = NugCur.getInst(n.getL(lDataArea));
					Nug nb = null, lc = null, nx = null;
					while ((nb = nc2.getNext()) != null)
						lc = nb;
					NugCur p = new NugCur(lc);
					while ((nx = p.getNext()) != null)
						msgLc.insTail(nx);
					nc2.release();
				}

			}
			rs.close();
			st1.close();
			// The rows are deleted in the same transaction as the read, so the merge and the
			// removal are committed together.
			String sql2 = "DELETE FROM BATCH_ENTRY WHERE BATCH_ENTRY.B_BATCH_ID=?";
			PreparedStatement ps = con.prepareStatement(sql2);
			ps.setString(1, identifier);
			ps.executeUpdate();
			ps.close();
			con.commit();
			con.setAutoCommit(true);
		
			ft.release();
			fb.setBusy(false);
			// msg is still null if the batch had no rows.
			return msg;
		} catch (SQLException e) {
			Log.addLog(334, Log.getInst().getLogText(
					334)
					+ ":" + e.getMessage(), "BatchEntryDAO");
			// No connection is passed here, so only the result set and the query statement are
			// closed, and no rollback happens.
			rollbackQuietly(null, rs, st1);
			fb.setBusy(false);
			return null;
		}

	}

	/**
	 * Removes the first entry of a batch from the database.
	 * 
	 * @param id
	 *            the batch identifier.
	 */
	public static void removeBatchEntry(String id, Nug security) {
		String identifier = id;
		Nug retMsg = new Nug();
		FactBug fb = FactBug.getFactBugInst(security, retMsg);
		try {
			java.sql.Connection con = fb.getConnection();
			con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			con.setAutoCommit(false);
			// Locks only the sequence-1 row of the batch. The rest of the batch stays in the
			// table.
			String sql = "SELECT BATCH_ENTRY.B_BATCH_ID from BATCH_ENTRY WHERE BATCH_ENTRY.B_BATCH_ID = "
					+ "? AND BATCH_ENTRY.B_SEQUENCE=1" + " FOR UPDATE OF B_BATCH_ID";
			PreparedStatement st1 = con.prepareStatement(sql);
			st1.setCursorName("BCUR");
			st1.setString(1, identifier);
			ResultSet Updatable = st1.executeQuery();
			String cur = Updatable.getCursorName();
			while (Updatable.next()) {
				String sql2 = "DELETE FROM BATCH_ENTRY where CURRENT OF " + cur;
				PreparedStatement ps = con.prepareStatement(sql2);
				ps.executeUpdate();
				ps.close();
				// Commits after each deleted row. The lock query matches sequence 1 only, so
				// normally at most one row is deleted.
				con.commit();
			}
			Updatable.close();
			st1.close();
			con.setAutoCommit(true);
			fb.setBusy(false);
		} catch (SQLException e) {
			Log.addLog(334, Log.getInst().getLogText(334)
					+ ":" + e.getMessage(), "BatchEntryDAO");
			fb.setBusy(false);
		}
	}

	public static void deleteBatchEntry(String id,
			Nug security) {
		String identifier = id;
		Nug retMsg = new Nug();
		FactBug fb = FactBug.getFactBugInst(security, retMsg);
		try {
			java.sql.Connection con = fb.getConnection();
			con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			con.setAutoCommit(false);
			// Removes every row of the batch in one commit, whatever its sequence.
			String sql2 = "DELETE FROM BATCH_ENTRY WHERE BATCH_ENTRY.B_BATCH_ID=?";
			PreparedStatement ps = con.prepareStatement(sql2);
			ps.setString(1, identifier);
			ps.executeUpdate();
			ps.close();
			con.commit();
			con.setAutoCommit(true);
			fb.setBusy(false);
		} catch (SQLException e) {
			Log.addLog(334, Log.getInst().getLogText(334)
					+ ":" + e.getMessage(), "BatchEntryDAO");
			fb.setBusy(false);
		}
	}

	static public synchronized boolean extractToOutbox(String identifier,
			Nug security, java.sql.Connection con) {
		FormatXML fmt = FormatXML.getInst();
		OutboxEntry oe = new OutboxEntry();
		String bodtype = null;
		String bodid = null;
		String msgid = null;
		String tenant = null;
		int priority = 0;
		// The same columns as QUERY_BATCH, ordered by sequence so that the outbox receives the
		// pieces in batch order.
		String sql = "select B_ID, B_XML, B_BATCH_ID, B_SEQUENCE, B_SIZE, B_REVISION, B_ABORT, B_STATUS, B_MESSAGE_TYPE, B_KEYDATA, B_BODID, B_SORID, B_BODTYPE, B_MESSAGEID from "
				+ BATCH_ENTRY_TABLE
				+ " where  "
				+ "B_BATCH_ID"
				+ "='"
				+ escapeSql(identifier) + "' ORDER BY B_SEQUENCE";
		Nug resa = execSQLStatement(sql, security);
		NugCur nc = NugCur.getInst(resa);
		Nug n;
		OutboxDAO dao = new OutboxDAO();
		FactBug updBug = null;

		// Without a caller connection, a new FactBug supplies one, and its busy flag is cleared in
		// the finally block.
		if (con == null) {
			Nug updEnv = new Nug();
			updBug = FactBug.getFactBugInst(security, updEnv);
			con = updBug.getConnection();
		}
		try {
		while ((n = nc.getNext()) != null) {

			bodid = n.getL(B_BODID).eS();
			bodtype = n.getL(B_BODTYPE).eS();
			// The priority comes from B_ABORT, where insertOutbound stores it.
			priority = n.getL(B_ABORT).eI();
			msgid = n.getL(B_MESSAGEID).eS();
			byte[] ba = n.getL(B_XML).eB();
			tenant = getTenantFromBodid(bodid);
			oe.setTenant(getTenantFromBodid(bodid));
			Nug outN = fmt.xRead(ba);
			oe.setXml(fmt.toEntireXString(outN, true));
			oe.setPriority(priority);
			oe.addHeader("FromLogicalId", "lid://"
					+ identifier.substring(0, identifier.indexOf(':')));
			oe.addHeader("ToLogicalId", "lid://default");
			oe.addHeader("BODType", bodtype);
			oe.addHeader("BODId", bodid);
			oe.addHeader("MessageId", msgid);
			oe.addHeader("TenantId", tenant);
			// Each row is inserted into the outbox as it is read, through the given or the newly
			// obtained connection.
			dao.insert(oe, null, con);
			ba = null;
		}
		} finally {
			oe = null;
			fmt.release();
			dao = null;
			nc.release();
			if (updBug != null) {
				updBug.setBusy(false);
			}
		}

		// Returns true whenever the loop finishes. Exceptions from the loop pass to the caller
		// after the finally block runs.
		return true;
	}

	static private String getTenantFromBodid(String bodid) {
		// Returns the text between the first and second colons. For example, x:T1:42 gives T1. A
		// bodid without a second colon makes substring(0, -1) throw.
		int k = bodid.indexOf(':');
		String tenant = bodid.substring(k + 1);
		k = tenant.indexOf(':');
		return tenant.substring(0, k);
	}

	// Doubles single quotes so a value cannot end an SQL string literal.
	static private String escapeSql(String value) {
		// For example, O'Brien becomes O''Brien. A null value stays null, and the callers' string
		// concatenation then writes it as the text null.
		return value == null ? null : value.replace("'", "''");
	}

	// Closes the given result set and statements, then rolls back and restores autocommit on the
	// connection if one is given. Errors while doing so are ignored.
	static private void rollbackQuietly(Connection con, ResultSet rs,
			PreparedStatement... sts) {
		try {
			if (rs != null)
				rs.close();
		} catch (SQLException e) {
		}
		// The statements are closed one by one, so a failure closing one does not stop the others
		// from being closed.
		for (PreparedStatement st : sts) {
			try {
				if (st != null)
					st.close();
			} catch (SQLException e) {
			}
		}
		if (con != null) {
			try {
				con.rollback();
			} catch (SQLException e) {
			}
			try {
				con.setAutoCommit(true);
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Executes an SQL statement using MsgXCtrl and returns the result.
	 * 
	 * @param statement
	 *            the SQL statement to execute.
	 * @param security
	 *            the security environment to use.
	 * @return the result of the statement.
	 */
	static public Nug execSQLStatement(String statement,
			Nug security) {
		// Returns null without executing anything when statement or security is null.
		Nug r = null;
		if (statement != null && security != null) {
			// The request is a BpcsDoc element with the value Execute and one Statement child that
			// holds the SQL text.
			Nug bpcsDoc = new Nug("Execute", lBpcsDoc);
			bpcsDoc.insTail(new Nug(statement, lStatement));
			MsgXCtrl cMsgXCtrl = FactMsgX.getFactMsgXInst();
			cMsgXCtrl.init(null, null, null, null, false, null);
			cMsgXCtrl.setSecStuff(security);
			// The reply from routeMsg is returned as is. Callers read its children as result rows.
			r = cMsgXCtrl.routeMsg(bpcsDoc);
			
			// The controller is released after routing, so each call works with a freshly obtained
			// MsgXCtrl.
			cMsgXCtrl.release();
			cMsgXCtrl = null;

		}
		return r;
	}

}
