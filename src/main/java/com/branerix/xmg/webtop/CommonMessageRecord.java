/*
 * Builds a flat record of character fields from a template map holding parallel String arrays
 * under "fldnames" and "fldlengths". Each field is a CharacterField laid over the shared chars
 * buffer, placed back to back from position 10, after the format name. createFields also fills
 * taglookup and fieldnames, so it must run before getFieldString or setField can find a field by
 * name.
 */
package com.branerix.xmg.webtop;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;

public class CommonMessageRecord extends MessageRecord 
{


	private String  	fldnames[];
	private String  	fldlengths[];	
	int		FIELDCOUNT=0;
	
	private boolean _bHeaderLoaded;
    
    
    public CommonMessageRecord() { }

    /**
     * Create a message record given a message type and XML definition.
     * @param   messageType java.lang.Integer   Type of message
     * @param   xmldef  XML definition table.
     */
    public CommonMessageRecord(Integer messageType, Hashtable xmldef)
    {

    }

    /**
     * Lengths {"4","6"} place the first field at chars 10 to 13 and the second at 14 to 19; a
     * non-numeric length makes Integer.parseInt throw NumberFormatException.
     */
    public void createFields(HashMap fieldTemplate)
    {
    	//Fetching Field names and lengths from the template
        fldnames = (String[])fieldTemplate.get("fldnames");
         fldlengths = (String[])fieldTemplate.get("fldlengths");
         LinkedList list = new LinkedList();
         taglookup = new Hashtable();
		 
		 formatname = (String)fieldTemplate.get("formatname");
         fileid = "";
         recordid = "";
       
		Integer recSizeTmp = (Integer)fieldTemplate.get("recordsize");
		if (recSizeTmp != null)
        	 recordsize=recSizeTmp.intValue();
		
         chars=new char[getByteLength()];
         
         int lengthOfMessageFieldsArray= fldnames.length;        
         fields=new MessageField[lengthOfMessageFieldsArray];               


		FIELDCOUNT=lengthOfMessageFieldsArray;

		int offSet=0;
    	int i;
		int fieldLength=0;
		String fieldName=null;
		for (i=0; i < lengthOfMessageFieldsArray; i++)
		{
				fieldLength=Integer.parseInt(fldlengths[i]);
				fieldName=fldnames[i];
						CharacterField charField=null;
						// fields start after the 10-character format name
						charField= new CharacterField(null, chars, 10+offSet, fieldLength, fieldName);
						fields[i]= charField;
						
						list.add(fieldName);
						offSet+=fieldLength;
		}
		fieldnames= new String[list.size()];
		
		synchronized (taglookup)
		{
			// taglookup was created a few lines up, so it is empty here and every name is indexed
			// in template order.
			if (taglookup.isEmpty())
			{
				for (int t = 0; t < list.size(); t++)
				{
					String key = (String)list.get(t);
					taglookup.put(key, new Integer(t));
					fieldnames[t] = key;
		        }
			}
		}

		tagnames=fieldnames;
        initialize();
		_bHeaderLoaded = true;
    }
    
    protected void createFields(){};
	

	public String getFieldString(String fieldName)
	{
	
		// A name that is not in the record makes taglookup.get return null, and unboxing it throws
		// NullPointerException.
		int idx = ((Integer)taglookup.get(fieldName)).intValue();
			return fields[idx].getString();
		
	}
	
		
	public void setField(String fieldName, String fieldValue)
	{
	
		int idx = ((Integer)taglookup.get(fieldName)).intValue();
						fields[idx].setString(fieldValue);
		
	}
	
	/**
	 * Calls initialize() on each field; for a CharacterField that passes byte value 1 to the base
	 * initialize. A field of any other type would throw ClassCastException.
	 */
	private void resetFieldValues()
	{
		int size = fields.length;
		
		for(int x = 0; x < size; x++){
			CharacterField field = (CharacterField)fields[x];
			field.initialize();
		}
		
	}


}
