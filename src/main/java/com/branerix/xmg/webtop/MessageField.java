package com.branerix.xmg.webtop;

/**
 * One field of a message record: a window of length characters at start in the record's shared
 * character buffer. stringvalue holds the same text, for formats that do not read the buffer.
 * @see CharacterField
 */
public abstract class MessageField
{
	char[] chars;
	int start;
	int length;
	String tag;
	String stringvalue;

	/**
	 * @param	messagebytes A byte array containing the message bytes (not kept; records pass null).
	 * @param	chars	A character array containing the message.
	 * @param	start int notifying what character array position in which the field begins
	 * @param	length int notifying the length of the field.
	 */
	public MessageField(byte[] messagebytes, char[] chars, int start, int length)
	{
		this(messagebytes, chars, start, length, null);
	}

	/**
	 * @param	tag String containing a tag for the field.
	 */
	public MessageField(byte[] messagebytes, char[] chars, int start, int length, String tag)
	{
		this.chars = chars;
		this.start = start;
		this.length = length;
		this.tag = tag;
		// a new field starts blank, like one that was initialized
		setBytes("", (byte)0x20, 0);
	}

	public String getTag()
	{
		return tag;
	}

	public String getString()
	{
		return makeString();
	}

	String makeString()
	{
		return stringvalue;
	}

	public abstract void setString(String newvalue) throws IllegalArgumentException;

	/**
	 * Writes the value left-justified into the field and fills the rest with the pad character.
	 * Only mode 0 (left-justified) is used.
	 * @exception   java.lang.IllegalArgumentException  Thrown if the value is longer than the field.
	 */
	public void setBytes(String value, byte pad, int mode) throws IllegalArgumentException
	{
		if (value.length() > length)
			throw new IllegalArgumentException("Value too long for field " + tag + ": " + value);

		StringBuffer fieldValBfr = new StringBuffer(value);
		while (fieldValBfr.length() < length)
			fieldValBfr.append((char)(pad & 0xff));
		fieldValBfr.getChars(0, length, chars, start);
		stringvalue = fieldValBfr.toString();
	}

	/**
	 * Blanks the field. Only character fields (type 1) exist, so the type needs no other pad.
	 */
	public void initialize(byte type)
	{
		setBytes("", (byte)0x20, 0);
	}

	public abstract int getType();
}
