/*
 * Builds a record from a template of header fields plus, when a display file is set, the
 * display-field names and lengths that a MessageCache holds under the key
 * library_displayfile_dspformat. The first 10 characters of the shared chars buffer hold the
 * unique format name padded with spaces; header fields follow from position 10, then each display
 * field is laid out as a 2-character spacer field named "U0000" plus its 1-based index, followed
 * by the field itself. The two createFields variants lay out fields the same way: one takes the
 * cache as an argument, the other reads the mcache field that setMessageCache sets. After the
 * layout, taglookup maps each name to its index for getFieldString and setField.
 */
package com.branerix.xmg.webtop;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;

public class GenericMessageRecord extends MessageRecord
{

	private String[] fieldHeaders;
	private String[] fieldLengths;
	private String[]   fldnames;
    private String[]   fldlengths;
   	int		FIELDCOUNT=0;
	
	private int messageType;
	private String     displayfile;
    private String     library;
	private String     dspformat;
     private String        uniqueformatname;
	
	/**
	 * Only stores the settings; no fields or buffer exist until a createFields variant runs.
	 */
	public GenericMessageRecord(Integer messageType, String displayfile, String library, 
		String dspformat, String uniqueformatname)
	{
		this.messageType = messageType.intValue();
		this.displayfile = displayfile;
		this.library     = library;
		this.dspformat   = dspformat;	
		this.uniqueformatname = uniqueformatname;
	}

	/**
	 * createFields(HashMap) reads this cache whenever displayfile is non-empty and dspformat is
	 * non-null, so it must be set before that call.
	 */
	public void setMessageCache(MessageCache mc)
	{
		this.mcache=mc;
	}

	/**
	 * Example: header lengths {"4","3"} and one display field of length 5 give fields at chars 10
	 * to 13 and 14 to 16, spacer U00001 at 17 to 18, and the display field at 19 to 23.
	 */
	public void createFields(HashMap fieldTemplate, MessageCache mcache)
       {
               taglookup = new Hashtable();;
               fieldHeaders = (String[])fieldTemplate.get("fieldHeaders");
               fieldLengths = (String[])fieldTemplate.get("fieldLengths");

               if (displayfile != null && !displayfile.equals(""))
               {
            	   // Library "LIB", display file "DSP" and format "FMT" give the key
            	   // "LIB_DSP_FMT".
            	   String cacheKey =  library+"_"+displayfile+"_"+dspformat;
                    // When dspformat is null no lookup happens, and fldnames and fldlengths keep
                    // whatever they already held, which is null for a new object.
                    if (dspformat != null)
                    {
                         fldnames = mcache.getFieldNames(cacheKey);
                         fldlengths = mcache.getFieldLengths(cacheKey);
                    }
               }
                  
               
               fileid = "";
               recordid = "";

               chars=new char[getByteLength()];
               
               formatname =uniqueformatname;
			
				// Each byte of the name becomes one char: "W3MAPI" fills positions 0 to 5, and the
				// second loop pads 6 to 9 with spaces.
				byte bum[] = uniqueformatname.getBytes();
				int ii = 0;
				for (ii = 0; ii < bum.length; ii++)
					chars[ii] = (char)bum[ii];
				for(;ii < 10;ii++)
					chars[ii]=' ';
               
               
               // Example: 3 headers and 2 display fields need 3 + 2*2 = 7 slots.
               int lengthOfMessageFieldsArray= fieldHeaders.length;

               if (fldnames != null) // each display field is preceded by a 2-character spacer field
                    lengthOfMessageFieldsArray += 2 *fldnames.length;
               
               LinkedList list = new LinkedList();
               
               fields=new MessageField[lengthOfMessageFieldsArray];               

               FIELDCOUNT=lengthOfMessageFieldsArray;

               int offSet=10;// past the 10-character format name
               int headersize=10;
               int i;
               int fieldLength=0;
               String fieldName=null;
               
               // The index i is still in use after this loop, so the spacer and display fields
               // take the slots right after the headers.
               for (i=0; i < fieldHeaders.length; i++)
               {
                    fieldLength=Integer.parseInt(fieldLengths[i]);
                    fieldName=fieldHeaders[i];
                    CharacterField charField=null;
                    charField= new CharacterField(null, chars, offSet, fieldLength, fieldName);
                    fields[i]= charField;
                    list.add(fieldName);

                    offSet+=fieldLength;
               }
               
               // Display fields are added only when both the names and the lengths were found; if
               // only one is present, the extra slots sized above stay null.
               if ( (null != fldnames) && (null != fldlengths) )
               {
            		 	StringBuffer fieldSpacer = new StringBuffer("U0000");
            		 	int k = 0;
            		 	
            		 	while (k < fldnames.length)
            		 	{	
            		 		// The pre-increment makes the names U00001, U00002 and so on, while
            		 		// fldnames[k-1] keeps reading the matching display field.
            		 		fieldName = fieldSpacer.toString()+(++k);

            		 		fieldLength=2;
                        	CharacterField spacerCharField=null;
                        	spacerCharField= new CharacterField(null, chars, offSet, fieldLength, fieldName);
                        	fields[i]= spacerCharField;
                        	list.add(fieldName);
                        	offSet+=fieldLength;
                        	i++;
                        	         
                        	fieldName=fldnames[k-1]; 
                           fieldLength=Integer.parseInt(fldlengths[k-1]);
               
               			
                         CharacterField charField=null;
                        charField= new CharacterField(null,    chars, offSet, fieldLength, fieldName);
                        fields[i]= charField;
                        list.add(fieldName);
                        offSet+=fieldLength;
                        i++;
                        }
       
              }
               // Sized from the list, so there is one entry for each laid-out field, spacers
               // included.
               fieldnames= new String[list.size()];
       
               // synchronized so concurrent callers cannot fill fieldnames twice
               synchronized (taglookup)
               {

                    // taglookup was created at the start of this method, so the fill always runs;
                    // a repeated name maps to its later index, while fieldnames still lists both.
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
               
               // tagnames and fieldnames share one array, so a change to either shows in both.
               tagnames=fieldnames;
       }


	
    /**
     * Same layout as createFields(HashMap, MessageCache), except the display-field names and
     * lengths come from the inherited mcache field.
     */
    public void createFields(HashMap fieldTemplate)
    {	
		 taglookup = new Hashtable();;
		 fieldHeaders = (String[])fieldTemplate.get("fieldHeaders");
         fieldLengths = (String[])fieldTemplate.get("fieldLengths");
         
         if (displayfile != null && !displayfile.equals(""))
         {
			 String cacheKey =  library+"_"+displayfile+"_"+dspformat;
			 if (dspformat != null)
			{
				fldnames = mcache.getFieldNames(cacheKey);
         		fldlengths = mcache.getFieldLengths(cacheKey);
			}
        }
         
                 LinkedList list = new LinkedList();
        fileid = "";
         recordid = "";
	
         chars=new char[getByteLength()];
         

               		   
		     formatname =uniqueformatname;
		
		
		byte bum[] = uniqueformatname.getBytes();
		int ii = 0;
		for (ii = 0; ii < bum.length; ii++)
			chars[ii] = (char)bum[ii];
		for(;ii < 10;ii++)
			chars[ii]=' ';
         
         
         int lengthOfMessageFieldsArray= fieldHeaders.length;
         
             if (fldnames != null) // each display field is preceded by a 2-character spacer field
         	lengthOfMessageFieldsArray += 2 *fldnames.length;
        
        // Slots are counted before any display field is confirmed; the loops below fill them in
        // order.
        fields=new MessageField[lengthOfMessageFieldsArray];               
		

		FIELDCOUNT=lengthOfMessageFieldsArray;

		int offSet=10;// past the 10-character format name
           int headersize=10;
    		int i;
		int fieldLength=0;
		String fieldName=null;
		
		for (i=0; i < fieldHeaders.length; i++)
		{
					fieldLength=Integer.parseInt(fieldLengths[i]);
					fieldName=fieldHeaders[i];
					CharacterField charField=null;
					charField= new CharacterField(null, chars, offSet, fieldLength, fieldName);
					fields[i]= charField;
					list.add(fieldName);
					
					offSet+=fieldLength;
	           }
	           
	           // Display fields are added only when both the names and the lengths were found; if
	           // only one is present, the extra slots sized above stay null.
	           if ( (null != fldnames) && (null != fldlengths) )
	           {
        		 	StringBuffer fieldSpacer = new StringBuffer("U0000");
        		 	int k = 0;
        		 	
        		 	while (k < fldnames.length)
        		 	{	
        		 		// The pre-increment makes the names U00001, U00002 and so on, while
        		 		// fldnames[k-1] keeps reading the matching display field.
        		 		fieldName = fieldSpacer.toString()+(++k);

        		 		fieldLength=2;
                    	CharacterField spacerCharField=null;
                    	spacerCharField= new CharacterField(null, chars, offSet, fieldLength, fieldName);
                    	fields[i]= spacerCharField;
                    	list.add(fieldName);
                    	offSet+=fieldLength;
                    	i++;       			
        		 		
        		 		fieldName=fldnames[k-1];
                       fieldLength=Integer.parseInt(fldlengths[k-1]);
        
        			
                      CharacterField charField=null;
                    charField= new CharacterField(null,    chars, offSet, fieldLength, fieldName);
                    fields[i]= charField;
                    list.add(fieldName);
                    offSet+=fieldLength;
                    i++;
                  }

         }
		fieldnames= new String[list.size()];
		
		// synchronized so concurrent callers cannot fill fieldnames twice
		synchronized (taglookup)
		{

			// taglookup was created at the start of this method, so the fill always runs and
			// indexes every field in layout order.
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
    }
    
	/**
	 * A name that is not in the record makes taglookup.get return null, and unboxing it throws
	 * NullPointerException.
	 */
	public String getFieldString(String fieldName)
	{
	
		int idx = ((Integer)taglookup.get(fieldName)).intValue();
			return fields[idx].getString();
		
	}
	/**
	 * Writes through to the shared chars buffer at that field's offset; an unknown name throws
	 * NullPointerException.
	 */
	public void setField(String fieldName, String fieldValue)
	{
int idx = ((Integer)taglookup.get(fieldName)).intValue();
						fields[idx].setString(fieldValue);
}
	 /**
	  * Does nothing; records of this class only get fields through the variants that take a
	  * template.
	  */
	 protected void createFields(){};
}
