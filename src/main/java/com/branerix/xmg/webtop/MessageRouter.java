package com.branerix.xmg.webtop;

import java.io.IOException;

/**
 * Abstract transport that moves whole messages as char arrays. Subclasses supply open, close,
 * flush, send and receive, and may override the empty initialize.
 */
public abstract class MessageRouter
{
    static final String COPYRIGHT = "Copyright (C) 2000 Example Corp. All Rights Reserved";

    /**
     * Version of the MessageRouter
     */
    private int version = 0;

    /**
     * Get the version of the MessageRouter
     * @return version of the MessageRouter
     */
    public int getVersion ()
    {
        // Returns 0 until setVersion is called.
        return this.version;
    }

    /**
     * Set the version of the MessageRouter
     * @param ver Version of the MessageRouter
     */
    public void setVersion (int ver)
    {
        this.version = ver;
    }

    /**
     * Initialize this message router
     */
    public void initialize()
    {
    }

    /**
     * Open the MessageRouter, if it can be
     * @exception IOException I/O exception
     */
    abstract public void open () throws java.io.IOException;

    /**
     * Closes an opened MessageRouter.
     * @exception IOException I/O exception
     */
    abstract public void close () throws java.io.IOException;

    /**
     * Flushes all output from an opened MessageRouter
     * @exception IOException I/O exception
     */
    abstract public void flush () throws java.io.IOException;

    /**
     * Send a message over the opened MessageRouter, if it can be
     * @param message Message to send
     * @exception IOException I/O exception
     */
    abstract public void send (char []message) throws java.io.IOException;

    /**
     * Receives a message over the opened MessageRouter, if it can be
     * @return Received message
     * @exception IOException I/O exception
     */
    abstract public char [] receive () throws java.io.IOException;
}
