package com.branerix.xmg.webtop;

/**
 *
 * A character field that is padded with spaces.
 * @see MessageField
 * @see MessageFactory
 */

public class CharacterField extends MessageField
{
    static final String    COPYRIGHT = "Copyright (C) 2000 Example Systems. All Rights Reserved";

    /**
     * Create a new Field with the given message bytes.
     * @param	messagebytes A byte array containing the message bytes.
     * @param	chars	A character array containing the message.
     * @param	fieldstart int notifying what character array position in which the field begins
     * @param fieldlength int notifying the length of the field.
     */

    public CharacterField(byte[] messagebytes, char[] chars, int fieldstart, int fieldlength)
    {
	    super(messagebytes, chars, fieldstart, fieldlength);
    }

    /**
     * Create a new Field with the given message bytes.
     * This constructor also provides an assocaited tag for the message field.
     * @param	messagebytes A byte array containing the message bytes.
     * @param	chars	A character array containing the message.
     * @param	fieldstart int notifying what character array position in which the field begins
     * @param fieldlength int notifying the length of the field.
     * @param fieldtag String containing a tag for the field.
     */
    public CharacterField(byte[] messagebytes, char[] chars, int fieldstart, int fieldlength, String fieldtag)
    {
	super(messagebytes, chars, fieldstart, fieldlength, fieldtag);
    }

    /**
     * Get the field type (in this case CHARACTER).
     * @return int    1
     **/

    public int  getType()
    {
	return 1;
    }


    public void initialize()
    {
         initialize((byte) 1);
    }

    // For "W3M" formats the value is read straight from the shared character buffer.
    String makeString()
    {
	// The first 10 characters of the shared buffer hold the format name. A buffer shorter than 10
	// characters makes this constructor throw StringIndexOutOfBoundsException.
	String formatname = new String(chars, 0, 10).trim();
	
	if (formatname.trim().startsWith("W3M"))
	{
		StringBuffer fieldValBfr = new StringBuffer(new String(chars));
		// An XMLDATA field always runs to the end of the buffer, whatever its length. Other fields
		// are cut off at the buffer end. For example, start 20 and length 50 in a 60-character
		// buffer yields 40 characters.
		return
			getTag().equals("XMLDATA") ? fieldValBfr.substring(start, fieldValBfr.length()) :
				fieldValBfr.length() < start+length ? fieldValBfr.substring(start, fieldValBfr.length()) : fieldValBfr.substring(start, start+length);
	}
	else
		return stringvalue;
    }


    /**
     * Set this field to a new string value, padded with spaces.
     * @param   newvalue    New value to place in the field.
     * @exception   java.lang.IllegalArgumentException  Thrown if the string value is too long.
     **/

    public void setString(String newvalue)  throws IllegalArgumentException
    {
	// Shorter values are padded with the space byte 0x20.
	setBytes(newvalue, (byte)0x20, 0);
    }
}
