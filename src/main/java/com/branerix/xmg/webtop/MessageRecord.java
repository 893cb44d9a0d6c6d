package com.branerix.xmg.webtop;

import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * A fixed-width message record: a 10-character format name, then the fields, all sharing the one
 * character buffer chars. Records come from a MessageHandler and go back to its pool on destroy.
 */
public abstract class MessageRecord
{
	/**
	 * Every character of this array separates two records in a received frame.
	 */
	static final char[] CONST_RECORD_DELIMITER = { '\u0000' };

	protected char[] chars;
	protected MessageField[] fields;
	/**
	 * Maps a field tag to its Integer index in fields.
	 */
	protected Hashtable taglookup;
	protected String[] fieldnames;
	protected String[] tagnames;
	protected String formatname;
	protected String fileid;
	protected String recordid;
	/**
	 * Generic records never set it, so their buffer holds 8192 characters after the format name.
	 */
	protected int recordsize = 8192;
	protected MessageCache mcache;

	MessageHandler handler;
	boolean empty;

	protected abstract void createFields();

	public abstract String getFieldString(String fieldName);

	public abstract void setField(String fieldName, String fieldValue);

	/**
	 * The buffer size: the 10-character format name plus recordsize.
	 */
	public int getByteLength()
	{
		return 10 + recordsize;
	}

	/**
	 * Resets the record before it is pooled again: the format name, padded to 10, then every
	 * field blanked.
	 */
	public void initialize()
	{
		StringBuffer name = new StringBuffer(formatname);
		while (name.length() < 10)
			name.append(' ');
		name.getChars(0, 10, chars, 0);

		for (int i = 0; i < fields.length; i++)
			fields[i].initialize((byte)fields[i].getType());
	}

	public void setHandler(MessageHandler messagehandler)
	{
		handler = messagehandler;
	}

	public void setMessageCache(MessageCache mc)
	{
		mcache = mc;
	}

	/**
	 * Loads a received record. A record longer than the buffer gets a larger buffer, shared again
	 * by every field, so an XMLDATA field keeps all of its text; a shorter one leaves the rest
	 * blank.
	 */
	public void setMessageBytes(char[] messagebytes)
	{
		if (messagebytes.length > chars.length)
		{
			chars = new char[messagebytes.length];
			for (int i = 0; i < fields.length; i++)
				fields[i].chars = chars;
		}
		System.arraycopy(messagebytes, 0, chars, 0, messagebytes.length);
		Arrays.fill(chars, messagebytes.length, chars.length, ' ');

		for (int i = 0; i < fields.length; i++)
			fields[i].stringvalue = new String(chars, fields[i].start, fields[i].length);
	}

	public void setEmpty(boolean isempty)
	{
		empty = isempty;
	}

	public String getFormatName()
	{
		return formatname;
	}

	public void send(MessageRouter messagerouter) throws IOException
	{
		messagerouter.send(chars);
	}

	/**
	 * Sends the record through the router of the handler that made it.
	 */
	public void send() throws IOException
	{
		handler.sendMessage(this);
	}

	/**
	 * Gives the record back to the pool of the handler that made it.
	 */
	public void destroy()
	{
		handler.returnMessageRecord(this);
	}

	public int getFieldCount()
	{
		return fields.length;
	}

	public MessageField getField(int index)
	{
		return fields[index];
	}
}
