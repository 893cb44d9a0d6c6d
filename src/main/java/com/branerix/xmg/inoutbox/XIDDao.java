/*
 * Reads and maintains rows of the XID table, each holding an IDLX value and an IDBOD value per
 * noun, accounting entity, location and tenant, along with a status in IDID, a variation in IDVAR
 * and a value in IDLID. Three routes reach the database: JDBC connections taken from a Spring
 * DataSource through DataSourceUtils, the connection of a FactBug obtained from a security Nug,
 * and an "Execute" Nug document whose Statement child holds SQL text and is passed to a MsgXCtrl's
 * routeMsg. JDBC routes bind values through prepare, while routed documents carry SQL text with
 * values inlined through quote. Existence checks count matching rows, the insert methods taking an
 * XIDEntry skip the write when the accounting entity is "0" or "00", and checkVariation and
 * updateXID write IDVAR only when the incoming variation is larger than the stored one. Methods
 * that obtain a FactBug or MsgXCtrl release it themselves, while those handed a FactBug or
 * MsgXCtrl leave releasing it to the caller.
 */
package com.branerix.xmg.inoutbox;

import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.runtime.FactBug;
import com.branerix.xmg.runtime.FactMsgX;
import com.branerix.xmg.runtime.MsgXCtrl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import javax.sql.DataSource;

import org.springframework.transaction.annotation.Transactional;

/**
 * This class is used to check xid and create records in associate system cross reference table
 */
public class XIDDao {
	
	/**
	 * Column order fixes the bind order wherever this statement is used: IDID, IDNOUN, IDLX,
	 * IDBOD, IDEA, IDLOC, IDVAR, IDLID, IDTNNT, so the nine values passed to prepare or to
	 * setString/setLong must follow it.
	 */
	private static final String CREATE_XID = "insert into XID(IDID, IDNOUN, IDLX, IDBOD, IDEA, IDLOC, IDVAR, IDLID, IDTNNT) values (?,?,?,?,?,?,?,?,?)";
	private static final String INSERT_XID = "insert into XID(IDID, IDNOUN, IDLX, IDBOD, IDEA, IDLOC, IDVAR, IDLID, IDTNNT) values (";
	private static final String SEP = "','";
	private static final String END = "')";
	/**
	 * Compared ignoring case with getResponse(); a match makes insert and updateSor write INACTIVE
	 * into IDID, and makes updateSor call setInactive when the two ids coincide.
	 */
	private static final String REJECTED = "Rejected";
	/**
	 * IDID status values: ACTIVE for a normal row, INACTIVE for a rejected or deactivated one.
	 */
	private static final String INACTIVE = "IZ";
	private static final String ACTIVE = "ID";
	/**
	 * Column names used by processExists and setInactive to choose whether a row is matched on
	 * IDLX or on IDBOD.
	 */
	private static final String IDLX = "IDLX";
	private static final String IDBOD = "IDBOD";
	private static final String FETCH_ENTRY = "select IDLX from XID where IDBOD = ";
	
	@Transactional(readOnly=true)
	public XIDEntry fetchEntry(String sorId, java.sql.Connection connection){
		// Returns an entry carrying only the IDLX of the first matching row, or null when no row
		// matches or an SQLException occurs. When no row matches, the passed connection is closed
		// as well; when a row matches, it is left open for the caller.
		String  sql = "select IDLX from XID where IDBOD = ?";
		 
		try
		{
        	PreparedStatement statement= prepare(connection, sql, sorId);
	        statement.execute();
	        
	        ResultSet rs = statement.getResultSet();
	        if(rs.next()){    	
	        	XIDEntry entry = new XIDEntry();
	        	entry.setLxSystemId(rs.getString(1));
	        	rs.close();
	        	statement.close();
	            return entry;
	        }
	        statement.close();
	        rs.close();
	        connection.close();
        }
        catch(SQLException e)
        {        
           return null;
        }
		
		return null;
	}

    @SuppressWarnings("deprecation")
	public boolean inXid(XIDEntry entry, DataSource ds ){
    	
    	String sorN = entry.getSorNounId();
    	
    	// A null sor noun id ends the check before any connection is taken, answering that no row
    	// exists.
    	if(sorN == null) return false; 
        // DataSourceUtils returns the connection bound to a Spring-managed transaction when one is
        // active, which is why it is handed back with releaseConnection rather than closed.
        java.sql.Connection con = org.springframework.jdbc.datasource.DataSourceUtils.getConnection(ds);
    	String sql = "select COUNT(1) from xid where ";
        
        String tenant = null;
        StringBuffer sqlBuf = new StringBuffer();
        tenant = entry.getTenantId();
        sqlBuf.append(" IDNOUN = ?");
        sqlBuf.append(" AND ");
        sqlBuf.append(" IDBOD = ?");
        sqlBuf.append(" AND ");
        sqlBuf.append(" IDEA = ?");
        sqlBuf.append(" AND ");
        sqlBuf.append(" IDLOC = ?");
        sqlBuf.append(" AND ");
        sqlBuf.append(" IDTNNT = ?");
        
    	
    	// Values bind to the five placeholders in the order noun, sor noun id, accounting entity,
    	// location, tenant; countRows turns an SQL error into 0, so a failed query reads as no
    	// matching row.
    	int cnt = countRows(sql+sqlBuf.toString(), con, entry.getNoun(), entry.getSorNounId(),
    			entry.getAccountingEntity(), entry.getLocation(), tenant);
    	
    	org.springframework.jdbc.datasource.DataSourceUtils.releaseConnection(con,ds);
    	
    	if(cnt>0){
    		return true;
    	}
    	return false;   	
    }
    
    @SuppressWarnings("deprecation")
    public void checkVariation(XIDEntry entry, Nug security){
   	 
    	// The SELECT is built with values inlined through quote because it travels as the text of
    	// the Statement node in a routed document, not through a PreparedStatement.
    	Nug lBpcsDoc = Lug.Really("BpcsDoc");
    	Nug lStatement = Lug.really("Statement");
    	 
        StringBuffer sqlBuf = new StringBuffer();
        sqlBuf.append("SELECT IDVAR FROM XID where ");
        long entryVarId = entry.getVariationId();
        // Stays 0 when the reply carries no value, so with nothing stored any positive entry
        // variation leads to updateVariation.
        long xidVarId = 0;
        sqlBuf.append(" IDNOUN ='" + quote(entry.getNoun()) + "'");
        sqlBuf.append(" AND ");
        sqlBuf.append(" IDBOD ='"+ quote(entry.getSorNounId()) + "'");
        sqlBuf.append(" AND ");
        sqlBuf.append(" IDEA ='"+ quote(entry.getAccountingEntity()) + "'");
        sqlBuf.append(" AND ");
        sqlBuf.append(" IDLOC ='"+ quote(entry.getLocation()) + "'");
        sqlBuf.append(" AND ");
        sqlBuf.append(" IDTNNT ='"+ quote(entry.getTenantId()) + "'");
        
     
    	// Without a security Nug nothing is queried or updated.
    	if(security != null){
    		
    		Nug bpcsDoc = new Nug("Execute", lBpcsDoc); // The root node 
            bpcsDoc.insTail(new Nug(sqlBuf.toString(), lStatement)); // The first child contains the SQL statement        
            MsgXCtrl cMsgXCtrl = FactMsgX.getFactMsgXInst();
            // The controller gets the security Nug before routing; the same controller is reused
            // for the update and is released only at the end.
            cMsgXCtrl.init(null, null, null, null, false, null);
            cMsgXCtrl.setSecStuff(security);
            Nug r = cMsgXCtrl.routeMsg(bpcsDoc);
            if (r!=null && (r=r.getHead())!=null){
            	// The stored IDVAR is read as a long from the first child of the reply's first
            	// child.
            	xidVarId = r.getHead().eL();
            	
            }
            // if the entry variation is newer than the xid variation,
            // set xid variation
            if(entryVarId>xidVarId){
            	// Example: an entry variation of 7 against a stored 5 updates the row to 7; an
            	// entry variation of 5 against a stored 7 writes nothing.
            	updateVariation(entryVarId, entry, cMsgXCtrl);
            }
            cMsgXCtrl.release();
    	}
    }
    
    /**
     * Writes varId into IDVAR for the row matched on noun, sor noun id, accounting entity,
     * location and tenant, with no comparison of its own. It routes through the caller's
     * controller, as checkVariation does after setting its security, leaves releasing that
     * controller to the caller, and ignores the reply.
     */
    public void updateVariation(long varId, XIDEntry entry, MsgXCtrl msgx){
    	
    	StringBuffer sqlBuf = new StringBuffer();
        sqlBuf.append("UPDATE XID SET IDVAR = "+varId+" WHERE ");
        sqlBuf.append(" IDNOUN ='" + quote(entry.getNoun()) + "'");
        sqlBuf.append(" AND ");
        sqlBuf.append(" IDBOD ='"+ quote(entry.getSorNounId()) + "'");
        sqlBuf.append(" AND ");
        sqlBuf.append(" IDEA ='"+ quote(entry.getAccountingEntity()) + "'");
        sqlBuf.append(" AND ");
        sqlBuf.append(" IDLOC ='"+ quote(entry.getLocation()) + "'");
        sqlBuf.append(" AND ");
        sqlBuf.append(" IDTNNT ='"+ quote(entry.getTenantId()) + "'");
        
        // The class-level label nodes are used here, since this method declares no local ones.
        Nug bpcsDoc = new Nug("Execute", lBpcsDoc); // The root node 
        bpcsDoc.insTail(new Nug(sqlBuf.toString(), lStatement)); // The first child contains the SQL statement        
        msgx.routeMsg(bpcsDoc);
    }
    
    @SuppressWarnings("deprecation")
	public boolean exists(XIDEntry entry, Nug security){

    	 // Counts rows matching all five key columns through a routed document and reads the count
    	 // as an int from the reply's first grandchild. Without a security Nug, or when the reply
    	 // has no first child, the result is false.
    	 Nug lBpcsDoc = Lug.Really("BpcsDoc");
    	 Nug lStatement = Lug.really("Statement");
    	 
    	 StringBuffer sqlBuf = new StringBuffer();
         String sql1 = "select COUNT(1) from xid where ";
         
         String tenant = null;
         tenant = entry.getTenantId();
        
         sqlBuf.append(" IDNOUN ='"+ quote(entry.getNoun()) + "'");
         sqlBuf.append(" AND ");
         sqlBuf.append(" IDBOD ='"+ quote(entry.getSorNounId()) + "'");
         sqlBuf.append(" AND ");
         sqlBuf.append(" IDEA ='"+ quote(entry.getAccountingEntity()) + "'");
         sqlBuf.append(" AND ");
         sqlBuf.append(" IDLOC ='"+ quote(entry.getLocation()) + "'");
         sqlBuf.append(" AND ");
         sqlBuf.append(" IDTNNT ='"+ quote(tenant) + "'");
        
    	 
    	 Nug r= null;
    	 String sql = sql1+sqlBuf.toString();
    	 int cnt=0;
    	 boolean found = false;
    	 
    	 if(security != null){
    		 
    		 Nug bpcsDoc = new Nug("Execute", lBpcsDoc); // The root node 
             bpcsDoc.insTail(new Nug(sql, lStatement)); // The first child contains the SQL statement        
             MsgXCtrl cMsgXCtrl = FactMsgX.getFactMsgXInst();
             cMsgXCtrl.init(null, null, null, null, false, null);
             cMsgXCtrl.setSecStuff(security);
             r = cMsgXCtrl.routeMsg(bpcsDoc);
             
             if (r!=null && (r=r.getHead())!=null){
            	 
            	 cnt = r.getHead().eI();
             }	     	
             if(cnt>0){
 	        	found = true;
 	        }
             
             cMsgXCtrl.release();
    	 }
         
    	 return found;
    	 
    	
    }
    
    public boolean processExists(XIDEntry entry, Nug security){
    	
    	 Nug lBpcsDoc = Lug.Really("BpcsDoc");
    	 Nug lStatement = Lug.really("Statement");
    	  
    	 StringBuffer sqlBuf = new StringBuffer();
         String sql1 = "select COUNT(1) from xid where ";
         String tenant = entry.getTenantId();
         String lxid = entry.getLxSystemId();
         String sorid = entry.getSorNounId();
         String field = IDLX;
         // Example: an lx id "A12" with a sor id "a12" matches on IDBOD = 'a12' instead of on
         // IDLX.
         if (lxid.equalsIgnoreCase(sorid)) field = IDBOD;
        
         sqlBuf.append(" IDNOUN ='"+ quote(entry.getNoun()) + "'");
         sqlBuf.append(" AND ");
         // When IDBOD is matched, the sor id is bound, since that is the value stored there.
         sqlBuf.append(field+" ='"+ quote(IDBOD.equals(field) ? sorid : entry.getLxSystemId()) + "'");
         sqlBuf.append(" AND ");
         sqlBuf.append(" IDEA ='"+ quote(entry.getAccountingEntity()) + "'");
         sqlBuf.append(" AND ");
         sqlBuf.append(" IDLOC ='"+ quote(entry.getLocation()) + "'");
         sqlBuf.append(" AND ");
         sqlBuf.append(" IDTNNT ='"+ quote(tenant) + "'");
    	 Nug r= null;
    	 String sql = sql1+sqlBuf.toString();
    	 int cnt=0;
    	 boolean found = false;
    	 
    	 // As in exists, a missing security Nug leaves the answer false without running any query.
    	 if(security != null){
    		 
    		 Nug bpcsDoc = new Nug("Execute", lBpcsDoc); // The root node 
             bpcsDoc.insTail(new Nug(sql, lStatement)); // The first child contains the SQL statement        
             MsgXCtrl cMsgXCtrl = FactMsgX.getFactMsgXInst();
             cMsgXCtrl.init(null, null, null, null, false, null);
             cMsgXCtrl.setSecStuff(security);
             r = cMsgXCtrl.routeMsg(bpcsDoc);
             
             if (r!=null && (r=r.getHead())!=null){
            	 
            	 cnt = r.getHead().eI();
             }	     	
             if(cnt>0){
 	        	found = true;
 	        }
             
             cMsgXCtrl.release();
    	 }
         
    	 return found;
    	
    }
    
    /**
     * Create xid using FactBug.
     * @param entry
     * @param security
     * @return
     */
    @SuppressWarnings("deprecation")
	public boolean insert(XIDEntry entry, Nug security){
        
    	String lxid = entry.getLxSystemId();
    	String sorn = entry.getSorNounId();
    	String response = entry.getResponse();
    	String ae = entry.getAccountingEntity();
    	// A null sor noun id makes the insert fail at once with false, before any FactBug is
    	// created.
    	if(sorn == null) return false;
    	Nug updEnv = new Nug();    	
        boolean success = false;
        String active = ACTIVE;
        String field = IDLX;
       
        // A missing lx id, or one equal to the sor noun id ignoring case, is stored as an empty
        // IDLX: it is set to a blank here and emptied by the check below. Example: lx "B7" with
        // sor "b7" writes IDLX ''.
        if (lxid==null || lxid.equalsIgnoreCase(sorn)){
        	field = IDBOD;
        	lxid = " ";
        }
        // A rejected response marks the new row IZ in IDID instead of ID.
        if(response.equalsIgnoreCase(REJECTED)){
        	active = INACTIVE;
        }
 
        // A null FactBug skips the write; the failure is logged with the entry id and the method
        // returns false.
        FactBug b = FactBug.getFactBugInst(security, updEnv);
        
        if(lxid ==null || (lxid.trim()).length() == 0){
        	lxid="";
        }
        // A blank sor noun id becomes empty
        if((sorn == null) ||((sorn.trim()).length()==0)){
        	sorn = "";
        }
        try{
        	
        	if(b!=null){
      	 
        		Connection con = b.getConnection();	
                String stm = CREATE_XID;
                
                // An accounting entity of "0" or "00" skips the write, yet the method still
                // returns true; a null accounting entity is written.
                if(ae==null || (!ae.equals("0") && !ae.equals("00")) ){
        	                   
                	// IDVAR is bound with setLong because the variation value reaches prepare
                	// boxed as a Long, while every other value is bound as a string.
                	PreparedStatement st = prepare(con, stm, active, entry.getNoun(), lxid, sorn,
                			entry.getAccountingEntity(), entry.getLocation(), entry.getVariationId(),
                			entry.getLogicalId(), entry.getTenantId());
                	st.execute();
                	st.close();                   
        	    }
                success = true;
           } else{
        	    
        	    Log.addLog(0, "XIDDao:insertFailed:"+entry.getId());
           }        
        } catch (Exception e){
     	   
     	   // Any exception from preparing or executing the statement gives false; the FactBug is
     	   // released after this block on both paths.
     	   success = false;
     	   Log.addLog(0, "XIDDao:insertFailed"+entry.getId());
        }
        if(b!=null){ 
        	b.release();
        	b = null;
        }    
        
        return success; 
    }
    
    /**
     * Deletes the xid rows of the sender reference.
     * @param senderRef
     * @param security
     */
    public static void deleteXID(Nug senderRef, Nug security) {
    	     	
    	Nug updEnv = new Nug();
        FactBug b = FactBug.getFactBugInst(security, updEnv);
        // The sender reference's own value is the IDLX to delete, and its accountingEntity and
        // location attributes narrow the match.
        String lxid = senderRef.eS();
        Nug ae = senderRef.getIA(laccountingEntityID);
        Nug loc = senderRef.getIA(llocationID);
                
        try {	
        	if(b!=null){
        		
        		 Connection con = b.getConnection();
                 String stm = null;
                 Object[] params = null;
                                  
                 // Location narrows the delete only together with accounting entity, so a location
                 // without an accounting entity deletes by IDLX alone; noun and tenant never
                 // restrict these deletes.
                 if(ae != null && loc != null){
                	     stm = "DELETE FROM XID WHERE IDLX = ? AND IDEA = ? AND IDLOC = ?";
                	     params = new Object[]{lxid, ae.eS(), loc.eS()};
                 }else if(ae != null){
                	     stm = "DELETE FROM XID WHERE IDLX = ? AND IDEA = ?";
                	     params = new Object[]{lxid, ae.eS()};
                 }else{
                	     stm = "DELETE FROM XID WHERE IDLX = ?";
                	     params = new Object[]{lxid};
                 }
                 	                 
                 PreparedStatement st = prepare(con, stm, params);
                 st.execute();
                 st.close();
            }  
        }catch(Exception e){
        	
        	// Failures are printed to standard output and are neither thrown nor logged through
        	// Log.
        	System.out.println("could not delete from XID:"+lxid+e.getMessage());
        }
        
        if(b!=null){ 
        	b.release();
        	b = null;
        }
    	
    }
    
    
    /**
     * Reads the variation id of the sender reference from the xid.
     * @param senderRef
     * @param security
     * @param noun
     * @return
     */
    public static long getVariationId(Nug senderRef, Nug security, String noun) {
    	
    	Nug updEnv = new Nug();
    	// The tenant attribute is read with eS() in every branch below, so a sender reference
    	// without it ends in the catch block and yields 0.
    	Nug tenant = senderRef.getIA(lTenantID);
        FactBug b = FactBug.getFactBugInst(security, updEnv);
        String lxid = senderRef.eS();
        long varid = 0;
        Object[] params = null;
    	
        Nug ae = senderRef.getIA(laccountingEntityID);
        Nug loc = senderRef.getIA(llocationID);
        
        try {
        	
        	if(b!=null){
        		 Connection con = b.getConnection();
                 
                 String stm = null;
                 
                  
                // Branches as deleteXID does, with location used only together with accounting
                // entity; every branch also matches noun, IDLX and tenant.
                if(ae != null && loc != null){
                	     stm = "SELECT IDVAR FROM XID WHERE IDNOUN = ? AND IDLX = ? "
                	     		+ "AND IDEA = ? AND IDLOC = ? AND IDTNNT = ?";
                	     params = new Object[]{noun, lxid, ae.eS(), loc.eS(), tenant.eS()};
                }else if(ae != null){
                	     stm = "SELECT IDVAR FROM XID WHERE IDNOUN = ? AND IDLX = ? "
                	     		+ "AND IDEA = ? AND IDTNNT = ?";
                	     params = new Object[]{noun, lxid, ae.eS(), tenant.eS()};
                }else{
                	     stm = "SELECT IDVAR FROM XID WHERE IDNOUN = ? AND IDLX = ? AND IDTNNT = ?";
                	     params = new Object[]{noun, lxid, tenant.eS()};
                }
                
                 PreparedStatement st = prepare(con, stm, params);
                 st.execute();
                 ResultSet rs = st.getResultSet();
                 // With several matching rows the last one read wins; with none, or on any error,
                 // 0 is returned.
                 while (rs.next()){
                	 varid = rs.getLong(1);
                 }
                 st.close();
                 rs.close();
        	}  
        }catch(Exception e){
        	
        	System.out.println("could fetch variationid from XID:"+lxid+e.getMessage());
        }
       
        if(b!=null){ 
        	b.release();
        	b = null;
        }
    	
    	return varid;
    }


    /**
     * This method does not insert into xid if the entry was found
     * @param entry
     * @param ds
     * @param errM
     * @return
     */
    @SuppressWarnings("deprecation")
	public boolean exists(XIDEntry entry, DataSource ds, HashMap errM ){
    	
    	// Besides checking, this method inserts: when no row matches noun, sor noun id, accounting
    	// entity, location and tenant, the entry is written on the same connection through
    	// insert(XIDEntry, Connection). The result tells whether the row was there before, so a
    	// freshly inserted entry gives false.
    	StringBuffer sqlBuf = new StringBuffer();
    	java.sql.Connection con = null;
    	boolean exists = false;
    	String tenant = null;
    	tenant = entry.getTenantId();
    	
    	try {
    		
    		con =  org.springframework.jdbc.datasource.DataSourceUtils.getConnection(ds);
    		while(con == null) con =  org.springframework.jdbc.datasource.DataSourceUtils.getConnection(ds);
    		String sql = "select COUNT(1) from xid where ";
    		
    		sqlBuf.append(" IDNOUN = ?");
    		sqlBuf.append(" AND ");
    		sqlBuf.append(" IDBOD = ?");
    		sqlBuf.append(" AND ");
    		sqlBuf.append(" IDEA = ?");
    		sqlBuf.append(" AND ");
    		sqlBuf.append(" IDLOC = ?");
    		sqlBuf.append(" AND ");
    		sqlBuf.append(" IDTNNT = ?");
    		
    		int cnt = countRows(sql+sqlBuf.toString(), con, entry.getNoun(), entry.getSorNounId(),
    				entry.getAccountingEntity(), entry.getLocation(), tenant);
    		
    		if(cnt>0){
    			exists = true;
    		} else {
    			// The insert logs and swallows its own SQL errors, so a failed insert still
    			// returns false here instead of reaching the catch block.
    			insert(entry, con);
    		}
    		org.springframework.jdbc.datasource.DataSourceUtils.releaseConnection(con,ds);
    		
    		return exists;
    	} catch(Exception e) {
    		
    		// A failure is logged with code 333, copied into errM under key "333" with the
    		// exception message appended, and answered with false.
    		Log.addLog(333, "Failed connection to XID: "+e.getMessage() , "XIDDao");
    		errM.put("333", Log.getInst().getLogText()+" "+e.getMessage());
    		
    		return false;
    	}
    }
    
    protected int getCount(String sql, java.sql.Connection con ){
    
    	try{
    			// Runs the raw SQL text and returns the int in the first column of the last row,
    			// or 0 when there are no rows or an SQLException occurs.
    			Statement statement= con.createStatement();
    				
    			statement.execute(sql);
        
    			ResultSet rs = statement.getResultSet();
    			int cnt =0;
    			while (rs.next()){
    				cnt = rs.getInt(1);
    			}
    			statement.close();
    			rs.close();
    			return cnt;
    		
        }
        catch(SQLException e)
        {        
           
          return 0;
        }       
    }
    
    public void update(String sql, java.sql.Connection con){
        
        try
        {
        	// Executes the SQL text as given; an SQLException is discarded, so the caller gets no
        	// signal whether it ran.
        	Statement statement= con.createStatement();	           
	        statement.execute(sql);       
	        statement.close();
        }
        catch(SQLException e)
        {
        	
        }
        
    }
     
    protected long getVariationID(String sql, java.sql.Connection ds){
      
    	try
    	{
	    	// The Connection parameter is named ds; the result is the long in the first column of
	    	// the last row, or 0 when there are no rows or an SQLException occurs.
	    	Statement statement= ds.createStatement();
	                    
	        statement.execute(sql);
	        
	        ResultSet rs = statement.getResultSet();
	        long varid = 0;
	        while (rs.next()){
	        	varid = rs.getLong(1);
	        }
	        statement.close();
	        rs.close();
	        
	        return varid;
  	  
    	}
    	catch(SQLException e)
    	{        
    		return 0;
    	}        
    }
    
    @SuppressWarnings("deprecation")
	public void insert(XIDEntry entry, DataSource ds){
        
    	// Unlike insert(XIDEntry, Nug), IDID is bound from getId() and IDLX from getLxSystemId()
    	// unchanged, with no status derived from the response.
    	String ae = entry.getAccountingEntity();
        
        
        java.sql.Connection con = null;
        PreparedStatement ps = null;
        try {
        	con =  org.springframework.jdbc.datasource.DataSourceUtils.getConnection(ds);
        	while(con == null) {
        	con =  org.springframework.jdbc.datasource.DataSourceUtils.getConnection(ds);
        	}
            // An accounting entity of "0" or "00" skips the write; the connection is closed in
            // either case.
            if(ae==null || (!ae.equals("0") && !ae.equals("00")) ){
            	ps = con.prepareStatement(CREATE_XID);
    			
    			ps.setString(1, entry.getId());
    			ps.setString(2, entry.getNoun());
    			ps.setString(3, entry.getLxSystemId());
    			ps.setString(4, entry.getSorNounId());
    			ps.setString(5, entry.getAccountingEntity());
    			ps.setString(6, entry.getLocation());
    			ps.setLong(7, entry.getVariationId());
    			ps.setString(8, entry.getLogicalId());
    			ps.setString(9, entry.getTenantId());

    			ps.executeUpdate();
    			ps.close();
    	    }
            con.close();
            
        } catch (SQLException e) {
        	
    		// On failure the error is logged with code 333, the statement and connection are
    		// closed quietly, and nothing is thrown.
    		Log.addLog(333, "Failed updating XID: "+e.getMessage() , "XIDDao");
    		try { if (ps != null) ps.close(); } catch (SQLException ignored) { }
    		try { if (con != null) con.close(); } catch (SQLException ignored) { }
  
    	}
    }

	public void insert(XIDEntry entry, java.sql.Connection con){
        
    	// Writes on the caller's connection and leaves it open; binding matches insert(XIDEntry,
    	// DataSource), and errors are logged with code 3 rather than thrown.
    	String ae = entry.getAccountingEntity();
        
        try {
            if(ae==null || (!ae.equals("0") && !ae.equals("00")) ){
            	PreparedStatement ps = con.prepareStatement(CREATE_XID);
    			
    			ps.setString(1, entry.getId());
    			ps.setString(2, entry.getNoun());
    			ps.setString(3, entry.getLxSystemId());
    			ps.setString(4, entry.getSorNounId());
    			ps.setString(5, entry.getAccountingEntity());
    			ps.setString(6, entry.getLocation());
    			ps.setLong(7, entry.getVariationId());
    			ps.setString(8, entry.getLogicalId());
    			ps.setString(9, entry.getTenantId());

    			ps.executeUpdate();
    			ps.close();
    	    }
            
            
        } catch (SQLException e) {        
        	
    		Log.addLog(3, "Failed updating XID: "+e.getMessage() , "XIDDao");
    	}
    }
    
    public boolean inXid(XIDEntry entry, Nug secStuff){
    	
    	Nug reply = new Nug();

    	FactBug b = FactBug.getFactBugInst(secStuff, reply);
    	java.sql.Connection con = (b == null) ? null : b.getConnection();
    	boolean pass = false;

    	// Without a connection, an entry or a non-blank tenant the check answers false, releasing
    	// the FactBug first.
    	if(con == null ||entry == null || entry.getTenantId() == null || entry.getTenantId().trim().length() <=0  ){
    		
    		if(b!=null){
        		b.release();
        		b = null;
        	}    		
    		return pass;
    	}

    	String sql = "select COUNT(1) from xid where ";

 
    	StringBuffer sqlBuf = new StringBuffer();
    	String tenant = null;
    	tenant = entry.getTenantId();
        sqlBuf.append(" IDNOUN = ?");
        sqlBuf.append(" AND ");
        sqlBuf.append(" IDBOD = ?");
        sqlBuf.append(" AND ");
        sqlBuf.append(" IDEA = ?");
        sqlBuf.append(" AND ");
        sqlBuf.append(" IDLOC = ?");
        sqlBuf.append(" AND ");
        sqlBuf.append(" IDTNNT = ?");
        
    	// Same five-value binding as inXid(XIDEntry, DataSource).
    	int cnt = countRows(sql+sqlBuf.toString(), con, entry.getNoun(), entry.getSorNounId(),
    			entry.getAccountingEntity(), entry.getLocation(), tenant);

    	if(cnt>0){
    		pass = true;
    	}
    	
    	if(b!=null){
    		b.release();
    		b = null;
    	}
    	return pass;  	
    }
    
    public XIDEntry fetchEntry(String sorId, Nug secStuff){
    	
    	Nug reply = new Nug();
    	// A new entry is returned even when nothing is found: it stays empty when no FactBug is
    	// obtained, and otherwise carries the IDLX of the last matching row.
    	XIDEntry entry = new XIDEntry();
    	
    	FactBug fb = FactBug.getFactBugInst(secStuff,reply);
     
        if (fb==null){
        	
        	return entry;
        }
     
        String buf = "SELECT IDLX FROM XID WHERE IDBOD = ?";
        
	   try
	   {
	      PreparedStatement statement = prepare(fb.getConnection(), buf, sorId);
		 
	      statement.execute();
	        
	      ResultSet rs = statement.getResultSet();
	      String lxid = "";
	      while (rs.next())
	       {
	          // Each row overwrites the previous value, so the last row read is kept.
	          lxid = rs.getString(1);  
	          entry.setLxSystemId(lxid);
	       }            
	     
	      statement.close();
	      rs.close();
	    }
	    catch(Exception e){
	      
	      Log.addLog(0,buf+" XIDDAO: no row in xid "+e.getMessage());
	      
	    }
     
	    if(fb!=null){      
	      fb.release();
	      fb = null;
	    }
	    return entry;
    }
    
    
    public XIDEntry fetchLxId(XIDEntry entry, Nug secStuff){
        
        Nug reply = new Nug();
     
        FactBug fb = FactBug.getFactBugInst(secStuff, reply);
        
        if (fb != null){
        	
        	StringBuffer buf = new StringBuffer("SELECT IDLX from XID WHERE ");
        	
            buf.append("IDBOD=?");
            buf.append(" AND ");
            
            buf.append("IDNOUN=? ");
            buf.append(" AND ");
        	
        	buf.append("IDEA=? ");
        	
        	
        	// The IDLOC clause is added only for a non-blank location, and the hasLocation choice
        	// below must stay in step with it so that placeholders and bound values have the same
        	// count: five with a location, four without.
        	if((entry.getLocation() != null)&&(entry.getLocation().trim().length()>0)){
        	   buf.append(" AND ");
        	   buf.append("IDLOC=? ");
        	}
        	
        	buf.append(" AND ");
        	buf.append("IDTNNT=? ");
        	try{
        		boolean hasLocation = (entry.getLocation() != null)&&(entry.getLocation().trim().length()>0);
        		PreparedStatement statement = hasLocation
        				? prepare(fb.getConnection(), buf.toString(), entry.getSorNounId(), entry.getNoun(),
        						entry.getAccountingEntity(), entry.getLocation(), entry.getTenantId())
        				: prepare(fb.getConnection(), buf.toString(), entry.getSorNounId(), entry.getNoun(),
        						entry.getAccountingEntity(), entry.getTenantId());
        		statement.execute();
        		ResultSet rs = statement.getResultSet();
        		
        		String lxid="";
        		while (rs.next()){
        			lxid = rs.getString(1);
        			// The lx id is set on the caller's entry, which is also the return value; with
        			// no row the entry comes back unchanged.
        			entry.setLxSystemId(lxid);
        		}
        		statement.close();
	            rs.close();
        	} catch(Exception e){
              
        		Log.addLog(0, buf.toString()+" XIDDAO: no row in xid "+e.getMessage());
	        }      
	    }
        
        if(fb!=null){      
            fb.release();
            fb = null;
        }
             return entry;
    }
   
    /** 
     * Takes a bug instance
     * @param entry
     * @param bug
     */
    
    public boolean inXid(XIDEntry entry, FactBug bug ){
    	
    	// Uses the caller's FactBug connection and does not release it; the query and binding
    	// match the other inXid overloads.
    	java.sql.Connection con = bug.getConnection();	
    	
    	String sql = "select COUNT(1) from xid where ";

 
    	StringBuffer sqlBuf = new StringBuffer();
    	String tenant = null;
    	tenant = entry.getTenantId();
        sqlBuf.append(" IDNOUN = ?");
        sqlBuf.append(" AND ");
        sqlBuf.append(" IDBOD = ?");
        sqlBuf.append(" AND ");
        sqlBuf.append(" IDEA = ?");
        sqlBuf.append(" AND ");
        sqlBuf.append(" IDLOC = ?");
        sqlBuf.append(" AND ");
        sqlBuf.append(" IDTNNT = ?");
        
    	int cnt = countRows(sql+sqlBuf.toString(), con, entry.getNoun(), entry.getSorNounId(),
    			entry.getAccountingEntity(), entry.getLocation(), tenant);
    	
    	if(cnt>0){
    		return true;
    	} 	
    	return false;
    }
    
    /**
     * Static synchronized, so concurrent calls within one JVM perform their read and the insert or
     * update that follows one at a time. Returns -1 when no row existed and one was inserted, or
     * when no FactBug was obtained; otherwise it returns the stored variation, or the new one
     * after an update.
     */
    public static synchronized long updateXID(Nug sridNug, Nug security, String noun){

        // Attributes of sridNug give the accounting entity, location, logical id, variation and
        // tenant, while the node's own value is the IDLX.
        Nug entid, locid, idlid, varId;
        entid = sridNug.getIA(laccountingEntityID);
        locid = sridNug.getIA(llocationID);
        idlid = sridNug.getIA(llid);
        varId = sridNug.getIA(lvariationID);
        
        Nug tenant = sridNug.getIA(lTenantID);
        
        String id = sridNug.eS();
        long variationid = -1;
        
       
        // A missing tenant is written as a single blank, and a missing variation counts as 0.
        String tennant = " ";
        long varid = 0;
        if(tenant != null) tennant = tenant.eS();
        if(varId != null) varid = varId.eL();
        
        Nug reply = new Nug();
        FactBug fb = FactBug.getFactBugInst(security, reply);
        if (fb!=null){
            Connection con = fb.getConnection();
            String sql= "select IDVAR from XID WHERE ";
            String sql3 = null;
            Object[] keys = null;
            // There are four match shapes, depending on which of accounting entity and location
            // are present; keys holds their values in placeholder order and is reused by the
            // update below.
            if(entid!=null && locid != null) {
               sql3 = "IDNOUN=? AND idea=? AND IDLOC=? AND IDLX=?";
               keys = new Object[]{noun, entid.eS(), locid.eS(), id};
            } else if(entid!=null){
               sql3 = "IDNOUN=? AND idea=? AND IDLX=?";
               keys = new Object[]{noun, entid.eS(), id};
            } else if(locid!=null){
               sql3 = "IDNOUN=? AND idloc=? AND IDLX=?";
               keys = new Object[]{noun, locid.eS(), id};
            }
            else {
               sql3 = "IDNOUN=? AND IDLX=?";
               keys = new Object[]{noun, sridNug.eS()};
            }
            try {
                PreparedStatement st1 = prepare(con, sql+sql3, keys);
                ResultSet rs = st1.executeQuery();
                while (rs.next()){
                	variationid = rs.getLong(1);
                }
                rs.close();
                st1.close();
                // -1 survives only when no row matched; a stored NULL IDVAR reads as 0 and so
                // counts as an existing row.
                if(variationid<0){
                	Object[] values = null;
                	String sql2 = null;
                	// Missing attributes are replaced by new nodes built with an empty value, so
                	// the insert has a value for every column it names.
                	if(entid==null) entid = new Nug("",laccountingEntityID);
                	if(idlid==null) idlid = new Nug("",llid);
                	if (locid==null) locid = new Nug("",llocationID);
                	// A zero variation leaves IDVAR out of the insert instead of writing 0; either
                	// way the method then returns -1.
                	if(varid != 0){
                		values = new Object[]{"ID", noun, sridNug.eS(), entid.eS(), locid.eS(),
                                varid, idlid.eS(), tennant};
     
                		sql2 = "INSERT INTO XID(IDID,IDNOUN,IDLX,IDEA,IDLOC,IDVAR,IDLID, IDTNNT) VALUES (?,?,?,?,?,?,?,?)";
                	} else {
                		values = new Object[]{"ID", noun, sridNug.eS(), entid.eS(), locid.eS(), idlid.eS(), tennant};
                		sql2 = "INSERT INTO XID(IDID,IDNOUN,IDLX,IDEA,IDLOC,IDLID, IDTNNT) VALUES (?,?,?,?,?,?,?)";
                	}

                    PreparedStatement st = prepare(con, sql2, values);
                    st.executeUpdate();
                    st.close();
                }
                else if (varid>variationid){
                             variationid = varId.eL();
                             String s2 = "update XID set IDVAR=?, IDTNNT=?" + " WHERE "+sql3;
                             // The two SET values come first, then the WHERE keys, matching the
                             // placeholder order in s2.
                             Object[] values = new Object[keys.length + 2];
                             values[0] = variationid;
                             values[1] = tennant;
                             System.arraycopy(keys, 0, values, 2, keys.length);
                             PreparedStatement st = prepare(con, s2, values);
                             st.executeUpdate();
                             st.close();
                }
            } catch (Exception e){
                // Errors are logged with code 300, and the FactBug is still released afterwards.
                Log.addLog(300,"XIDDao: "+e.getMessage());
            }
            fb.release();
            fb=null;
        }
        return variationid;
    }
    
    @SuppressWarnings("deprecation")
	public void updateSor(XIDEntry entry, Nug security){
        
    	String lxid = entry.getLxSystemId();
    	String sorid = entry.getSorNounId();
    	String response = entry.getResponse();
    	String ae = entry.getAccountingEntity();
    	
    	// When the lx id equals the sor id ignoring case, IDBOD is not rewritten: a rejected
    	// response only marks the row inactive through setInactive, and any other response changes
    	// nothing.
    	if(lxid.equalsIgnoreCase(sorid)){
    		if(response.equalsIgnoreCase(REJECTED)){
    			setInactive(entry, security);
        	}
    		return;
    	}
        String active = ACTIVE;
        if(response.equalsIgnoreCase(REJECTED)){
        	active = INACTIVE;
        } 
        
    	// Values are inlined through quote because the SQL travels as text in a routed document;
    	// the row is found by IDLX and receives the sor noun id in IDBOD along with the status.
    	String sql = "update XID set IDBOD = '"+quote(entry.getSorNounId())+"', IDID='"+active+"' ";
    	sql += "WHERE IDNOUN ='"+quote(entry.getNoun())+"' AND IDEA = '"+quote(entry.getAccountingEntity())+"' ";
    	sql += "AND IDLOC = '"+quote(entry.getLocation())+"' AND IDLX = '"+quote(entry.getLxSystemId())+"' AND IDTNNT='"+quote(entry.getTenantId())+"'" ;
        // Runs only with a security Nug and when the accounting entity is not "0" or "00", the
        // same rule the inserts follow.
        if(security != null && (ae==null || (!ae.equals("0") && !ae.equals("00"))) ){
        	 Nug bpcsDoc = new Nug("Execute", lBpcsDoc); 
             bpcsDoc.insTail(new Nug(sql, lStatement));          
             MsgXCtrl cMsgXCtrl = FactMsgX.getFactMsgXInst();
             cMsgXCtrl.init(null, null, null, null, false, null);
             cMsgXCtrl.setSecStuff(security);
             cMsgXCtrl.routeMsg(bpcsDoc);
             cMsgXCtrl.release();
        }
        
    } 
    
    public void setInactive(XIDEntry entry, Nug security){
    	
    	String lxid = entry.getLxSystemId();
    	String sorid = entry.getSorNounId();
    	String field = IDLX;
        
    	// Same column choice as processExists: IDBOD with the sor id when the two ids match
    	// ignoring case, IDLX with the lx id otherwise.
    	if(lxid.equalsIgnoreCase(sorid)){
    		
    		field = IDBOD;
    	}
    	
        String sql = "update XID set IDID = '"+INACTIVE+"' ";
    	sql += "WHERE IDNOUN ='"+quote(entry.getNoun())+"' AND IDEA = '"+quote(entry.getAccountingEntity())+"' ";
    	sql += "AND IDLOC = '"+quote(entry.getLocation())+"' AND "+field+"= '"+quote(IDBOD.equals(field) ? sorid : lxid)+"' AND IDTNNT='"+quote(entry.getTenantId())+"'";
        
        // Without a security Nug nothing is written.
        if(security != null){
        	 Nug bpcsDoc = new Nug("Execute", lBpcsDoc); 
             bpcsDoc.insTail(new Nug(sql, lStatement));   
             MsgXCtrl cMsgXCtrl = FactMsgX.getFactMsgXInst();
             cMsgXCtrl.init(null, null, null, null, false, null);
             cMsgXCtrl.setSecStuff(security);
             cMsgXCtrl.routeMsg(bpcsDoc);
             cMsgXCtrl.release();
        }

    }
    
    public XIDEntry fetchEntry(String sorId, FactBug bug){
    	// Uses the caller's FactBug connection and leaves it open; returns the IDLX of the first
    	// row in a new entry, or null when no row matches or an SQLException occurs.
    	java.sql.Connection connection = bug.getConnection();
    	 
    	String  sql = "select IDLX from XID where IDBOD = ?";
    	
		try
		{
        	PreparedStatement statement= prepare(connection, sql, sorId);
	        statement.execute();
	        
	        ResultSet rs = statement.getResultSet();
	        if(rs.next()){
	        	XIDEntry entry = new XIDEntry();
	        	entry.setLxSystemId(rs.getString(1));
	            statement.close();
		        rs.close();
	        	return entry;
	        }	       
	        statement.close();
	        rs.close();
	        return null;
        }
        catch(SQLException e)
        {
        	
           return null;
        }
    }

    
    /**
     * Binds parameters by 1-based position: a Long goes through setLong and anything else through
     * setString of String.valueOf, so null is bound as the text "null" and other number types as
     * their digits. Example: ("A", 5L) sets index 1 to "A" and index 2 to the long 5. The caller
     * closes the returned statement.
     */
    private static PreparedStatement prepare(Connection con, String sql, Object... params) throws SQLException {
    	PreparedStatement ps = con.prepareStatement(sql);
    	for (int i = 0; i < params.length; i++) {
    		if (params[i] instanceof Long) {
    			ps.setLong(i + 1, ((Long) params[i]).longValue());
    		} else {
    			ps.setString(i + 1, String.valueOf(params[i]));
    		}
    	}
    	return ps;
    }

    /**
     * Returns the int in the first column of the last row, or 0 when there are no rows or on any
     * SQLException, so an error cannot be told apart from a zero count.
     */
    private int countRows(String sql, Connection con, Object... params) {
    	try {
    		PreparedStatement ps = prepare(con, sql, params);
    		ResultSet rs = ps.executeQuery();
    		int cnt = 0;
    		while (rs.next()) {
    			cnt = rs.getInt(1);
    		}
    		rs.close();
    		ps.close();
    		return cnt;
    	} catch (SQLException e) {
    		return 0;
    	}
    }

    /**
     * Doubles each single quote so the value can sit inside a single-quoted SQL literal, e.g.
     * O'Neil becomes O''Neil; null becomes the text "null".
     */
    private static String quote(String value) {
    	return String.valueOf(value).replace("'", "''");
    }

    protected static final Nug lIDID = Lug.really("IDID");
    protected static final Nug lIDNOUN = Lug.really("IDNOUN");
    protected static final Nug lIDLX = Lug.really("IDLX");
    protected static final Nug lIDBOD = Lug.really("IDBOD");
    protected static final Nug lIDEA = Lug.really("IDEA");
    protected static final Nug lIDLOC = Lug.really("IDLOC");
    protected static final Nug lIDVAR = Lug.really("IDVAR");
    protected static final Nug lIDLID = Lug.really("IDLID");
    protected static final Nug lIDTNNT = Lug.really("IDTNNT");
    protected static final Nug lQuery = Lug.really("Query");
    protected static final Nug lxid = Lug.really("xid");
    protected static final Nug lLine = Lug.really("Line");
    protected static final Nug lInsert = Lug.really("Insert");
    /**
     * These nodes are the getIA keys used to read a sender reference's accounting entity, tenant,
     * location, logical id and variation attributes.
     */
    protected static final Nug laccountingEntityID = Lug.really("accountingEntity");
    protected static final Nug lTenantID = Lug.really("TenantID");
    protected static final Nug llocationID = Lug.really("location");
    protected static final Nug llid = Lug.really("lid");
    protected static final Nug lvariationID = Lug.really("variationID");
    
    
    /**
     * These tag the Execute root and its Statement child in documents routed through MsgXCtrl.
     */
    protected static final Nug lBpcsDoc = Lug.really("BpcsDoc");
    protected static final Nug lStatement = Lug.really("Statement");
   
   
}
