/*
 * Spring JDBC access to the inbox tables. It reads every entry joined with its headers and folds
 * the joined rows back into one InboxEntry per id. It also deletes an entry together with its
 * headers and marks an entry processed over a connection the caller supplies. DAO instances come
 * from, and go back to, the InstFact pool through getInst and release. setFetchInstruction swaps
 * in another select, which must return the column aliases the extractor reads.
 */
package com.branerix.xmg.inoutbox;

import com.branerix.xmg.nug.InstFact;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.jdbc.support.lob.DefaultLobHandler;
import org.springframework.jdbc.support.lob.LobHandler;
import org.springframework.transaction.annotation.Transactional;

public class InboxDao extends JdbcDaoSupport
{
	/**
	 * The left join gives one row per header, or one row with null header columns for an entry
	 * that has none. Ordering by creation time and then id keeps each entry's rows adjacent, which
	 * the extractor relies on.
	 */
	private static final String QUERY_INBOX = "select entry.C_ID as C_ID, " 
					+ "entry.C_TENANT_ID as C_TENANT_ID, " 
					+ "entry.C_XML as C_XML, "
					+ "entry.C_MESSAGE_PRIORITY as C_MESSAGE_PRIORITY, " 
					+ "entry.C_CREATED_DATE_TIME as C_CREATED_DATE_TIME, "
					+ "entry.C_WAS_PROCESSED as C_WAS_PROCESSED, " 
					+ "header.C_ID as C_HEADER_ID, " 
					+ "header.C_HEADER_KEY as C_HEADER_KEY, "
					+ "header.C_HEADER_VALUE as C_HEADER_VALUE " 
					+ "from COR_INBOX_ENTRY entry " 
					+ "left join COR_INBOX_HEADERS header ON entry.C_ID = header.C_INBOX_ID " 
					+ "ORDER BY C_CREATED_DATE_TIME, entry.C_ID"; 
	
	private static final String DELETE_INBOX_ENTRY = "delete from COR_INBOX_ENTRY where C_ID = ?";

	private static final String DELETE_INBOX_HEADERS = "delete from COR_INBOX_HEADERS where C_INBOX_ID = ?";

	private static final String SET_WAS_PROCESSED = "update COR_INBOX_ENTRY set C_WAS_PROCESSED=1 where C_ID=";
	
	private static InstFact instFact = new InstFact("com.branerix.xmg.inoutbox.InboxDao");
	public static InstFact getInstFact(){return instFact;}
	
	/**
	 * Null means getAllInboxEntries uses QUERY_INBOX.
	 */
	private String fetchI = null;
	private ResultSetExtractor dataExtractor = new InboxEntryExtractor();
	private LobHandler lobHandler = new DefaultLobHandler();

	@Transactional(readOnly = true)
	@SuppressWarnings("unchecked")
	public List<InboxEntry> getAllInboxEntries()
	{
		if(fetchI != null)
			return (List<InboxEntry>) this.getJdbcTemplate().query(fetchI, dataExtractor);
		else
			return (List<InboxEntry>) this.getJdbcTemplate().query(QUERY_INBOX, dataExtractor);
		
	}
	
	/**
	 * Headers go first, so no header row still points at the entry when the entry row is removed;
	 * both deletes share one transaction.
	 */
	@Transactional
	public void delete(InboxEntry payload) 
	{
		this.getJdbcTemplate().update(DELETE_INBOX_HEADERS,new Object[] { payload.getId() });
		this.getJdbcTemplate().update(DELETE_INBOX_ENTRY,new Object[] { payload.getId() });
	}
	
	public static InboxDao getInst(){return (InboxDao) instFact.getInst();}
	public void release(){instFact.addObjList(this);}
	
	public void setFetchInstruction(String sqlS)
	{
		fetchI = sqlS;
	}
	
	/**
	 * Uses the caller's connection and leaves it open; SQL errors are only printed, so the caller
	 * cannot tell whether the flag was set.
	 */
	public void setWasProcessed(InboxEntry ibe, Connection connect)
	{
		PreparedStatement st = null;
		try
		{
			String query = SET_WAS_PROCESSED + ibe.getId();
			st = connect.prepareStatement(query);
			st.execute();
		}
		catch(SQLException sx)
		{
			System.out.println(sx.getMessage());
		}
		finally
		{
			if (st != null)
			{
				try
				{
					st.close();
				}
				catch(SQLException sx)
				{
					System.out.println(sx.getMessage());
				}
			}
		}

	}
	
	public class InboxEntryExtractor implements ResultSetExtractor
    {
		@SuppressWarnings("unchecked")
		@Override
		public Object extractData(ResultSet resultSet) throws SQLException{
			List resultList = new ArrayList();
			InboxEntry inboxEntry = null;
			int i = 0;
			while (resultSet.next())
			{
				Long pkId = resultSet.getLong("C_ID");
				// A new entry starts whenever the id changes, e.g. ids 5,5,6 give two entries. It
				// is taken from the InboxEntry pool and given a fresh header set, since release
				// leaves headers null.
				if (inboxEntry == null || !inboxEntry.getId().equals(pkId))
				{
					inboxEntry = InboxEntry.getInst();
					inboxEntry.setHeaders(new TreeSet<Header>());
					resultList.add(inboxEntry);
					
					inboxEntry.setId(pkId);
					Timestamp ts = resultSet.getTimestamp("C_CREATED_DATE_TIME");
					if (ts != null)
						inboxEntry.setCreatedDateTime(ts);
					
					// The XML column is read as a blob into a byte array through the LobHandler.
					inboxEntry.setXml(lobHandler.getBlobAsBytes(resultSet,
							"C_XML"));
					inboxEntry.setTenant(resultSet.getString("C_TENANT_ID"));
					inboxEntry.setPriority(resultSet.getInt(
							"C_MESSAGE_PRIORITY"));
					inboxEntry.setWasProcessed(resultSet.getInt("C_WAS_PROCESSED"));
					i++;
				}

				String headerKey = resultSet.getString("C_HEADER_KEY");
				// A null header key is the left join's row for an entry without headers, so no
				// Header is added.
				if (headerKey != null)
				{
					Header header = new Header();

					header.setId(resultSet.getLong("C_HEADER_ID"));
					header.setInboxEntryId(pkId);
					header.setKey(headerKey);
					header.setValue(resultSet.getString("C_HEADER_VALUE"));

					inboxEntry.getHeaders().add(header);
				}
			}

			return resultList;
		}
    }
}
