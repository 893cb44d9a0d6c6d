package com.branerix.xmg.webtop;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The MessageHandler of one host connection: its router frames records over the connection's
 * socket streams.
 */
public class MessageContext extends MessageHandler
{
	public MessageContext(DataInputStream in, DataOutputStream out, String basePackage) throws IOException
	{
		super(new SocketMessageRouter(in, out), basePackage);
	}

	/**
	 * Returns the MessageRecord for a format name alone, with no message bytes.
	 */
	public MessageRecord getMessageRecord(String formatname, Hashtable xmlDefTable, Hashtable unProcessedDOMMessages)
		throws ClassNotFoundException, IllegalAccessException, InstantiationException
	{
		return getMessageRecord(formatname, null, xmlDefTable, unProcessedDOMMessages);
	}

	//-------------------------------------------------------------------------+
	//-- Receives with the given cache, which then also takes the data
	//--   definitions that arrive and feeds the generic records.
	//-------------------------------------------------------------------------+
	public ArrayList receiveMessage( Hashtable xmlDefTable, MessageCache mc ) throws IOException
	{
		setMessageCache(mc);
		return receiveMessage( xmlDefTable );
	}
}
