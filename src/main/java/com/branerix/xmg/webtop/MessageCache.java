package com.branerix.xmg.webtop;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringBufferInputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

//-------------------------------------------------------------------------+
//-- This class parses the common message definitions and metadata from  
//-- the message format definitions xml and stores them in a cache.
//-------------------------------------------------------------------------+
public class MessageCache
{
	//-- cache of xml definitions from sax parser
	private Hashtable xmlDefTable;

	public int m_domFieldCount = 0;

	//-- sax definition handler class
	private FormatDefHandler defHdlr;

	//-------------------------------------------------------------------------+
	//-- Initialize constructor
	//-------------------------------------------------------------------------+
	public MessageCache()
	{
		// Keys are format names and values are Vectors of SimpleField. The template step in
		// loadCommonMessages reads only this table, so what the handler stores here through add
		// decides which templates get built.
		xmlDefTable = new Hashtable(10);
		defHdlr = new FormatDefHandler();
		defHdlr.setMessageCache(this);
	}

	//-------------------------------------------------------------------------+
	//-- Sax Parser
	//-- This is where we parse the common message formats, then read the
	//-- definitions in a HashMap and pass it on to the message
	//-- templates factory.
	//-------------------------------------------------------------------------+
	public void loadCommonMessages(String msgFileName, String smsgFile)
	{
		try
		{
			SAXParser sp = new SAXParser();
			InputSource source = null;
			// A non-null smsgFile is taken as the XML text itself, not a path, and wins over
			// msgFileName. StringBufferInputStream keeps only the low eight bits of each char.
			if (smsgFile != null)
			{
				source = new InputSource(new StringBufferInputStream(smsgFile));
			}
			else
			{
				source = new InputSource(new FileReader(msgFileName));
			}
			sp.setContentHandler(defHdlr);
			sp.parse(source);
		} 
		catch (SAXException se)
		{
			// Parse errors are logged and rethrown, so the template step below does not run over
			// whatever the table already holds.
			se.printStackTrace();
			System.out.println("MessageCache::loadCommonMessages:" + se.getMessage());
			throw new RuntimeException(se);
		} 
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			System.out.println("MessageCache::loadCommonMessages:" + ioe.getMessage());
			throw new RuntimeException(ioe);
		}
		
		//-- now process the header fields into the format we want and store the 
		//-- information in a hashmap.
		MessageTemplateManager mtm = MessageTemplateManager.getInstance();
		String key = null;
		Vector v = null;
		Enumeration en = xmlDefTable.keys();
		while (en.hasMoreElements())
		{
			key = (String)en.nextElement();
			
			v = (Vector)xmlDefTable.get(key);
			// The DOM field count changes only when W3MDOM has fields, so an empty entry keeps the
			// previous count.
			if ( key.equalsIgnoreCase("W3MDOM") && (v.size() > 0) )
				m_domFieldCount = v.size();
			HashMap tempFields = (HashMap)mtm.getTemplate(key);
			// A template that is already registered with fields is kept. A reload only fills in
			// formats whose template is missing or empty.
			if ( (tempFields == null) || (tempFields.size() == 0) )
			{
				// W3M gets the header map, keyed "recordSize", "fieldHeaders" and "fieldLengths".
				// Every other format gets "recordsize", "fldnames" and "fldlengths", so readers
				// must use the key set that matches the format.
				if ( key.equalsIgnoreCase("W3M") )
				{
					tempFields = readHeaderFields();
					mtm.setTemplate(key,tempFields);
				}
				else
				{
					tempFields = readSingleNodeFields(key);
					mtm.setTemplate(key,tempFields);
				}
			}
		}
	}

	//-------------------------------------------------------------------------+
	//-- Sax Parser
	//-- This is where we parse the common message formats, then read the
	//-- definitions in a HashMap and pass it on to the message
	//-- templates factory.
	//-------------------------------------------------------------------------+
	public void loadCommonMessages(File msgFile)
	{
		try
		{
			SAXParser sp = new SAXParser();
			InputSource source = new InputSource(new FileReader(msgFile));     
			sp.setContentHandler(defHdlr);
			sp.parse(source);
		} 
		catch (SAXException se)
		{
			se.printStackTrace();
			System.out.println("MessageCache::loadCommonMessages:" + se.getMessage());
			throw new RuntimeException(se);
		} 
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			System.out.println("MessageCache::loadCommonMessages:" + ioe.getMessage());
			throw new RuntimeException(ioe);
		}
		
		//-- now process the header fields into the format we want and store the 
		//-- information in a hashmap.
		MessageTemplateManager mtm = MessageTemplateManager.getInstance();
		String key = null;
		Vector v = null;
		Enumeration en = xmlDefTable.keys();
		while (en.hasMoreElements())
		{
			key = (String)en.nextElement();
			v = (Vector)xmlDefTable.get(key);
			if ( key.equalsIgnoreCase("W3MDOM") && (v.size() > 0) ){
				// Only this overload takes the class lock when it writes the count. The String
				// overload writes it without the lock.
				synchronized ( MessageCache.class ) {
					m_domFieldCount = v.size();
				}
			}
			HashMap tempFields = (HashMap)mtm.getTemplate(key);
			if ( (tempFields == null) || (tempFields.size() == 0) )
			{
				if ( key.equalsIgnoreCase("W3M") )
				{
					tempFields = readHeaderFields();
					mtm.setTemplate(key,tempFields);
				}
				else
				{
					tempFields = readSingleNodeFields(key);
					mtm.setTemplate(key,tempFields);
				}
			}
		}
	}

	//--------------------------------------------------------------------------------------------------+
	//-- Getter 
	//--------------------------------------------------------------------------------------------------+
	public Hashtable getCache() { return xmlDefTable; }

	//--------------------------------------------------------------------------------------------------+
	//-- given a key and a vector of fields - add/replace to cache 
	//--------------------------------------------------------------------------------------------------+
	public void add(String key, Object o) { xmlDefTable.put(key,o); }

	//--------------------------------------------------------------------------------------------------+
	//-- messageName:  W3M
	//--------------------------------------------------------------------------------------------------+
	public HashMap readHeaderFields()
	{
		HashMap ret = new HashMap();

		String[] fieldHeaders = null;
		String[] fieldLengths = null;

		String cacheKey  = "W3M";
		int headerRecordSize = 0;
		//-- now process the fields
		Vector fields = (Vector)xmlDefTable.get(cacheKey); 
		// With an empty Vector both arrays stay null, and null is what gets stored in the map.
		if ( fields.size() > 0 )
		{
			fieldHeaders = new String[fields.size()];
			fieldLengths = new String[fields.size()];
			SimpleField f = null;
			for ( int i=0; i < fields.size(); i++)
			{
				f = (SimpleField)fields.get(i);
				fieldHeaders[i] = f.getFieldName();
				fieldLengths[i] = Integer.toString(f.getFiledLength());
				headerRecordSize += f.getFiledLength();
			}
		}
		else
			System.out.println("No fields found for message format" + cacheKey);

		//-- the summed size is replaced by a fixed header record size
		headerRecordSize = 8192;

		ret.put("recordSize", new Integer(headerRecordSize));
		ret.put("fieldHeaders", fieldHeaders);
		ret.put("fieldLengths", fieldLengths);
		ret.put("formatname", cacheKey);

		return ret;
	}

	//--------------------------------------------------------------------------------------------------+
	//-- reads the fields of a single message format
	//--------------------------------------------------------------------------------------------------+
	public HashMap readSingleNodeFields( String formatname )
	{
		HashMap ret = new HashMap();

		// Record size is the sum of the field lengths. For example, lengths 10, 10 and 30 give
		// recordsize 50 and fldlengths {"10","10","30"}.
		int recSize = 0;
		String[] fldnames = null;
		String[] fldlengths = null;

		Boolean bHeaderLoaded = null;
		Vector fields = null;

		fields = (Vector)xmlDefTable.get(formatname); 
		if ( fields.size() > 0 )
		{
			fldnames = new String[fields.size()];
			fldlengths = new String[fields.size()];
			SimpleField f = null;
			for ( int i=0; i < fields.size(); i++)
			{
				f = (SimpleField)fields.get(i);
				fldnames[i] = f.getFieldName();
				fldlengths[i] = Integer.toString(f.getFiledLength());
				recSize += f.getFiledLength();
			}
		}
		else
			System.out.println("No fields found for message format" + formatname);

		ret.put("formatname", formatname);
		ret.put("recordsize", new Integer(recSize));
		ret.put("fldnames", fldnames);
		ret.put("fldlengths", fldlengths);

		return ret;
	}	

	/**
	 * Returns null when the key is absent and an empty array when the format has no fields. The
	 * order follows the Vector.
	 */
	public String[] getFieldNames(String key)
	{
		String[] fldnames = null;
		
		if ( xmlDefTable.containsKey(key) ){
	
			Vector fields = (Vector) xmlDefTable.get(key); 
			fldnames = new String[fields.size()];
			SimpleField f = null;
			for ( int i=0; i < fields.size(); i++)
			{
				f = (SimpleField)fields.get(i);
				fldnames[i] = f.getFieldName();
			}
		}
		
		return fldnames;
	}

	/**
	 * Lengths are decimal strings in the same order as getFieldNames, so index i of both arrays
	 * describes the same field.
	 */
	public String[] getFieldLengths(String key)
	{
		String[] fldlength = null;

		if ( xmlDefTable.containsKey(key)){
		
			Vector fields = (Vector)xmlDefTable.get(key); 
			fldlength = new String[fields.size()];
			SimpleField f = null;
			for ( int i=0; i < fields.size(); i++)
			{
				f = (SimpleField)fields.get(i);
				fldlength[i] = Integer.toString(f.getFiledLength());
			}
		}

		return fldlength;
	}

}
