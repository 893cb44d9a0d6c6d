package com.branerix.xmg.webtop;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Date;

/**
 * Holds one socket to the host and the MessageContext over its buffered streams. open() sets the
 * connection fields and close() clears them.
 */
public final class HostConnection
{
	static final String    COPYRIGHT = "Copyright (c) 2000, Sample Works Ltd. All Rights Reserved. Copyright (C) 2000 Example Systems. All Rights Reserved";

    public static final String BASE_PACKAGE_KEY="package";

    public static final String DFT_NAME="127.0.0.1";

    public static final int    DFT_PORT=5926;

    private String             m_system;

    private String             m_version;

    private String             m_jobname;

    private String             m_jobId;

    private String             m_host;

    private int                m_port;

    private String             m_basePackage;

    protected MessageContext   msgCtx;

    protected Socket           socket;

    /**
     * close() never resets this record.
     */
    protected StateRecord      state=new StateRecord();

    protected boolean          isConnected;

    /**
     * Independent of isConnected; close() does not set it.
     */
    protected boolean          isExpired;

    protected java.util.Date   startDate;

    /**
     * Creation and last-action times both start at construction, in milliseconds since 1/1/70.
     */
    private long               m_createDate=System.currentTimeMillis();

    private long               m_lastActionTime=m_createDate;

    public static final String APPID_KEY="appid";

    private String             m_appID;

    MessageTemplateManager     mtm;

    /**
     *
     * @param host java.lang.String
     * @param port int
     */
    HostConnection(String host, int port, String basePackage) throws IOException, ProcessingException
    {
        m_host=host;
        m_port=port;
        m_basePackage=basePackage;
    }

    /**
     *
     * @param system String - the system that this host connection is for
     * @param version - String - the version used for this host connection
     * @param jobname String - the name of the job used for this host connection
     * @param host java.lang.String the ip address of the host for this connection
     * @param port int the port used for this connection
     * @param basePackage String - the base packaged used for this host connection
     */
    public HostConnection(String system,
                          String version,
                          String jobname,
                          String host,
                          int port,
                          String basePackage) throws IOException, ProcessingException
    {
        m_system=system;
        m_version=version;
        m_jobname=jobname;
        m_host=host;
        m_port=port;
        m_basePackage=basePackage;
    }

    /**
     * Close the socket and shutdown this host connection.
     */
    public void close() throws IOException
    {
        // Works on a connection that was never opened. If socket.close throws, the fields below
        // are not cleared and isConnected stays true.
        if(socket!=null)
        {
        	socket.close();
        }

        isConnected=false;
        m_jobId=null;
        // After close, getName() falls back to "hc", and setMessagePath and resetMessagePath throw
        // NullPointerException because msgCtx is null.
        socket=null;
        msgCtx=null;
        startDate=null;
    }

    /**
     * @return java.lang.String - the base package of the connection.
     */
    public String getBasePackage()
    {
        return m_basePackage;
    }


    /**
     * @return java.lang.String - the host name and address of the branch manager.
     */
    public String getHost()
    {
        return m_host;
    }


    /**
     * A description of what this connection is for.
     * @return java.lang.String
     */
    public String getInfo() {
    	return "Host Connection Context";
    }


    /**
     * @return java.lang.String - the job id of this connection, "HC" followed by the local port once opened.
     */
    public String getJobId() {
	return m_jobId;
    }


    /**
     * @return java.lang.String - the name of the host job name of the backend manager.
     */
    public String getJobName() {
	return m_jobname;
    }


    /**
     * @return long - the time of last activity in milliseconds (UTC) for this connection.
     */
    public long getLastActionTime() {
	return m_lastActionTime;
    }


    /**
     * @return java.lang.String - the unique name used to store this connection and its context
     */
    public String getName()
    {
        // Before open the name is "hc". With a socket but no job id it is "hc" plus the local
        // port, e.g. "hc50123". Note the lower case, unlike the "HC" set by open().
        String jobId=getJobId();
        if(null==jobId)
        {
            jobId="hc";
            if(null!=getSocket())
            {
                int port=getSocket().getLocalPort();
                jobId+=port;
            }
        }
        return jobId;
    }


    /**
     * @return int - the port number of the branch manager.
     */
    public int getPort()
    {
        return m_port;
    }


    /**
     * @return Socket - the socket connection between host and branch manager.
     */
    public Socket getSocket() {
	return socket;
    }


    /**
     * @return java.util.Date - the date/time stamp of this connection.
     */
    public Date getStartDate() {
	return startDate;
    }


    /**
     * @return StateRecord - the initial state of the branch manager when this connection
     * was established.
     */
    public StateRecord getStateRecord() {
	return state;
    }


    /**
     * @return String - the system hosting this connection.
     */
    public String getSystem() {
	return m_system;
    }


    /**
     * @return String the version of this host connection.
     */
    public String getVersion() {
	return m_version;
    }


    /**
     * @return boolean - true if the socket and host are still connected.
     */
    public boolean isConnected() {
	return isConnected;
    }


    /**
     * @return boolean - true if this connection has timed out. Its resources may be
     * reclaimed and reused for other connections.
     */
    public boolean isExpired() {
	return isExpired;
    }


    /**
     * Open the socket to the host and set up the message context.
     */
    public void open() throws ProcessingException, IOException
    {
        // Blocks until connected. On failure IOException is thrown and none of the fields below
        // change.
        socket=new Socket(getHost(), getPort());
        msgCtx=new MessageContext(new DataInputStream(new BufferedInputStream(socket.getInputStream())), new DataOutputStream(new BufferedOutputStream(socket.getOutputStream())), getBasePackage());
        // For example, local port 50123 gives "HC50123". setJobId can replace it.
        m_jobId="HC"+String.valueOf(socket.getLocalPort());
        isConnected=true;
        startDate=new java.util.Date();                                                                                                                   
    }

    /**
     * Reset the message package to the base package.
     */
    public void resetMessagePath()
    {
        // Needs an open connection; msgCtx is null before open and after close.
        msgCtx.setPackage(m_basePackage);
    }


    /**
     * @param basePackage java.lang.String - the new base package to use for this connection.
     */
    public void setBasePackage(String basePackage)
    {
        m_basePackage=basePackage;
    }


    /**
     * @param expired boolean - true if this connection can be reclaimed, false otherwise.
     */
    public void setExpired(boolean expired) {
	isExpired=expired;
    }


    /**
     * @param jobId java.lang.String - the new name of jobid to use to distinguish this hostConnection
     */
    public void setJobId(String jobId) {
	m_jobId=jobId;
    }


    /**
     * @param jobName java.lang.String - the new name of the job used for this connection
     */
    public void setJobname(String jobName) {
	m_jobname=jobName;
    }


    /**
     * @param millis long - the time of the last action on this connection, in msec from 1/1/70.
     */
    public void setLastActionTime(long millis) {
	m_lastActionTime=millis;
    }

    /**
     * Sets the fully-qualified packaged name suffix of host messages relative to the base package.
     *
     * @param	path	String - fully-qualified package (relative to base package) of host messages.
     */
    public void setMessagePath(String path)
    {
        // An empty path selects the base package itself. Path "a.b" on base "com.x" gives
        // "com.x.a.b". A null path throws NullPointerException.
        msgCtx.setPackage(m_basePackage+(path.length()>0?"."+path:""));
    }


    /**
     * @param system java.lang.String - the new system name for this host connection.
     */
    public void setSystem(String system) {
	m_system=system;
    }


    /**
     * @param version java.lang.String - the new version string to use for this host connection.
     */
    public void setVersion(String version) {
	m_version=version;
    }

    public void destroy() throws ProcessingException
    {
        try {
            close();
        }
        catch (IOException ioe)
        {
            // The IOException from close is printed, not rethrown.
            ioe.printStackTrace(System.out);
        }
    }

	public String getAppID(){
		return m_appID;
	}

	public long getCreateDate(){
		return m_createDate;

	}

    public String getId(){
        // The id changes once open() assigns a job id.
        return getName();
    }
	public Object getMessageContext(){
		// Null before open and after close.
		return msgCtx;
	}

	public void setAppID(String appID)
    {
        m_appID=appID;
    }
}
