/*
 * Specializes the customer order handler for quotes. The constructor swaps in the EQH header and
 * EQL line maps and sets the order, create, list, line-number and id types. checkCustomerOrderCode
 * looks the code up in EQH to report whether it can be used.
 */
package com.branerix.xmg.lx;

import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class CustomerQuote extends CustomerOrder{

	public static Nug lEQH = Lug.Really("EQH");
	public static Nug lEQL = Lug.Really("EQL");

	public Nug headMap = new Nug("EQH",lEQH);
	public Nug lineMap = new Nug("EQL",lEQL);
	
	/**
	 * Default Constructor
	 */
	public CustomerQuote() {
		super();
		headerMapset = new Nug("EQH", lMaps);
		headerMapset.insTail(headMap);
		
		lineMapset = new Nug("EQL", lMaps);
		lineMapset.insTail(lineMap);

		setOrderType("7");
		setCreateType("1");
		setgetListType(lCustomerQuote);
		setLineNum(lLineCode);
		setIdType(lCustomerOrderCode);
		
	}
	//	THIS METHOD CHECKS IN-USE AND CUSTOMER QUOTE
	@Override
	public int checkCustomerOrderCode() {
		int rcode = 0;
		if (customerOrderCode.eS().equalsIgnoreCase("")){
			// An empty code is rejected before any database call; -612 is also the result when the
			// query throws a SQL error.
			return -612;
		}

		String sql = "Select EQH.HORD, EQH.HINUSE FROM EQH where EQH.HORD=?";

		Nug ret = null;
		Nug partnr;

		sq.clear();
		sq.addMap(lEQH);
		try (PreparedStatement ps = getPS(sql)) {
			if (ps != null) {
				ps.setString(1, customerOrderCode.eS());
				ret = execPS(retEnv, lQuery, ps);
			}
		} catch (SQLException e) {
			return -612;
		}
		// The value from execPS only signals that the query ran; the rows are read from retEnv,
		// and an empty retEnv gives -101.
		if ((ret != null) && (retEnv.getHead() != null))
			ret = retEnv;
		else
			ret = null;

		if ((ret != null) && (ret.getHead() != null)){
			if ((partnr = ret.getHead().getL(lCustomerOrderCode)) == null) {
				if ((partnr = ret.getL(lCustomerOrderCode)) == null) 
				{
					rcode = -612;			// INVALID CUSTOMER ORDER CODE
				}
				else
				{
					Nug inuse ;
					// A missing in-use flag counts as in use, the same as Y, so only a row whose
					// flag is present and not Y leaves the result at 0.
					if (((inuse = ret.getL(lInuse)) == null) ||(inuse.eS().equalsIgnoreCase("Y")))
					{
						rcode = -611; //CUSTOMER ORDER CODE ALREADY in USE
					}
				}
			}
			else 
			{
				Nug inuse ;
				if (((inuse = ret.getHead().getL(lInuse)) == null) ||(inuse.eS().equalsIgnoreCase("Y")))
				{
					rcode = -611; //CUSTOMER ORDER CODE ALREADY in USE
				}
			}
			retEnv.delAll();
		}
		else
			rcode = -101;
		return (rcode);
	}

	public static Nug lCustomerQuote = Lug.Really("CustomerQuote");
	public static Nug lQteId = Lug.Really("QteId");
	public static Nug lQtLineNum = Lug.Really("QteLineNum");
}
