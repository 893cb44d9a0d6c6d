/*
 * Static helpers that add and remove intercompany job rows in table ZEJ. They use a connection
 * obtained from FactBug for the given security node. Each call builds a parameterised statement,
 * binds values, executes it, then closes the statement and releases the FactBug even if execution
 * fails. SQL errors are printed and not rethrown.
 */
package com.branerix.xmg.inoutbox;

import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.runtime.FactBug;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class LXAJob {
	protected static final String LIB = "ZEJ";
	protected static final String INSERT_SQL = "INSERT INTO ZEJ (EJNAME, EJNUMB,EJUSER,EJGUSR,EJIDSC) VALUES (";
	protected static final String DELETE_SQL = "DELETE FROM ZEJ WHERE EJNAME =";
	protected static final String SQ = "'";
	protected static final String COMMA = ",";
	protected static final String END = ")";
	
	public LXAJob() {
	}
	public static void insertSqlInterCo(Nug sec , String jobId,int num,String jobUsr,String usr){
		StringBuffer buf;  
		// The job number is bound as a double, e.g. 7 becomes 7.0.
		double dnb = Integer.valueOf(num).doubleValue();
		Nug updEnv = new Nug();
		FactBug factBug = FactBug.getFactBugInst(sec, updEnv);
		
		buf = new StringBuffer(INSERT_SQL);
		buf.append("?");
		buf.append(COMMA);
		buf.append("?");
		buf.append(COMMA);
		buf.append("?");
		buf.append(COMMA);
		buf.append("?");
		buf.append(COMMA);
		// The fifth column EJIDSC is fixed to the literal INTERCOMPANY, so the statement has four
		// placeholders.
		buf.append(SQ+ "INTERCOMPANY"+SQ);
		buf.append(END);

		PreparedStatement st = null;
		try {
			try {
				st = factBug.getConnection().prepareStatement(buf.toString());
				st.setString(1, jobId);
				st.setDouble(2, dnb);
				st.setString(3, jobUsr);
				st.setString(4, usr);
				st.execute();
			} finally {
				try {
					if (st != null) st.close();
				} finally {
					factBug.release();
				}
			}
		} catch (SQLException e1) {
			System.out.println("Error insert intercompany" + e1.getMessage());
		}	
	}
	/**
	 * Removes every ZEJ row whose EJNAME equals jobId.
	 */
	public static void deletelInterCo(Nug sec, String jobId){
		StringBuffer buf;  
		Nug updEnv = new Nug();
		FactBug factBug = FactBug.getFactBugInst(sec, updEnv);
		
		buf = new StringBuffer(DELETE_SQL);
		buf.append("?");

		PreparedStatement st = null;
		try {
			try {
				st = factBug.getConnection().prepareStatement(buf.toString());
				st.setString(1, jobId);
				st.execute();
			} finally {
				try {
					if (st != null) st.close();
				} finally {
					factBug.release();
				}
			}
		} catch (SQLException e1) {
			System.out.println("Error insert intercompany");
		}
		

	}

}
