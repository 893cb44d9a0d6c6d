/*
 * Pooled holder for one inbox row: id, tenant, XML bytes, priority, processed flag, creation time
 * and header set. It also carries the data source, DAO, adapter name and security node that
 * processing attaches. Objects come from InstFact through getInst and go back through release,
 * which resets the fields first. Most accessors are synchronized.
 */
package com.branerix.xmg.inoutbox;

import com.branerix.xmg.nug.InstFact;
import com.branerix.xmg.nug.Nug;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Set;
import java.util.TreeSet;

import javax.sql.DataSource;

public class InboxEntry 
{
	private Long id;
	private String tenant;
	private byte[] xml;
	private Integer priority;
	private Integer wasProcessed;
	private Timestamp createdDateTime;
	
	private DataSource ds;
	
	private InboxDao indao = null;
	
	private String adapterName = null;
	
	private Nug secStuff = null; 

	/**
	 * A TreeSet without a comparator keeps headers in Header's natural order and drops any header
	 * that compares equal to one already present.
	 */
	private Set<Header> headers = new TreeSet<Header>();
	
	private static InstFact instFact = new InstFact("com.branerix.xmg.inoutbox.InboxEntry");
	public static InstFact getInstFact(){return instFact;}
	public static InboxEntry getInst()
	{
		return (InboxEntry) instFact.getInst();
	}
	/**
	 * Headers become null here, so a reused entry needs setHeaders before getHeaders is used, as
	 * the InboxDao extractor does. adapterName is not cleared and survives reuse.
	 */
	public void release()
	{
		id = 0l;
		tenant = null;
		xml = null;
		priority = -1;
		wasProcessed = 0;
		createdDateTime = null;
		ds = null;
		indao = null;
		secStuff = null;
		headers = null;

		instFact.addObjList(this);
	}

	
	public synchronized Long getId()
	{
		return id;
	}
	public synchronized void setId(Long id)
	{
		this.id = id;
	}
	public synchronized String getTenant() {
		return tenant;
	}
	public synchronized void setTenant(String tenant) {
		this.tenant = tenant;
	}
	public synchronized byte[] getXml() {
		return xml;
	}
	public synchronized void setXml(byte[] xml) {
		this.xml = xml;
	}
	
	public synchronized void setAdapterName(String adapterName)
	{
		this.adapterName = adapterName;
	}
	public synchronized String getAdapterName()
	{
		return adapterName;
	}
	public synchronized Integer getPriority() {
		return priority;
	}

	public synchronized void setPriority(Integer priority) {
		this.priority = priority;
	}
	
	public synchronized Integer getWasProcssed() {
		return wasProcessed;
	}

	public synchronized void setWasProcessed(Integer wasProcessed) {
		this.wasProcessed = wasProcessed;
	}
	
	public Timestamp getCreatedDateTime() {
		return createdDateTime;
	}

	public synchronized void setCreatedDateTime(Timestamp createdDateTime) {
		this.createdDateTime = createdDateTime;
	}
	
	public void removeEntry(InboxEntry entry)
	{
	}
	public synchronized Set<Header> getHeaders()
	{
		return headers;
	}
	public synchronized void setHeaders(Set<Header> headers)
	{
		this.headers = headers;
	}
    public synchronized void setDataSource(DataSource ds)
    {
    	this.ds = ds;
    }
    /**
     * Returns null both when no data source is set and when getConnection throws, so callers must
     * check for null.
     */
    public synchronized Connection getConnection()
    {
    	try
    	{
    		return ds.getConnection();
    	}
    	catch(Exception ex)
    	{
    		return null;
    	}
    	
    }
    public synchronized void setInboxDao(InboxDao indao)
    {
    	this.indao = indao;
    }
    public synchronized InboxDao getInboxDao()
    {
    	return indao;
    }
    public synchronized DataSource getDataSource()
    {
    	return ds;
    }
    
    public synchronized void setSecurity(Nug security)
    {
    	secStuff = security;
    }
    public synchronized Nug getSecurity()
    {
    	return secStuff;
    }

}
