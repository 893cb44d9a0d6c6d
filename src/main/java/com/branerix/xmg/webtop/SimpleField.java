package com.branerix.xmg.webtop;

/**
 * Name and length of one field of a message format definition.
 */
public class SimpleField
{
	private String fieldName;
	private int fieldLength;

	public SimpleField(String fieldName, int fieldLength)
	{
		this.fieldName = fieldName;
		this.fieldLength = fieldLength;
	}

	public String getFieldName()
	{
		return fieldName;
	}

	public int getFiledLength()
	{
		return fieldLength;
	}
}
