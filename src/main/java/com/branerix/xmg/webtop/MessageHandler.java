package com.branerix.xmg.webtop;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Builds MessageRecord objects from raw message text, keeping one ClassCache per format name, and
 * moves records through a MessageRouter.
 */
public class MessageHandler 
{
	static final String COPYRIGHT = "Copyright (C) 2000 IBM Corp. All Rights Reserved";
	/**
	 * Maps a format name (the first ten chars of a message, trimmed) to the ClassCache that makes
	 * its records.
	 */
	Hashtable classtable;
	Hashtable readertable;
	
	MessageRouter router = null;
	MessageCache mcache;
	
	public MessageHandler()
	{
		classtable = new Hashtable();
		readertable = new Hashtable();
	}

	public MessageHandler(MessageRouter messagerouter) throws IOException
	{
		this();
	
		router = messagerouter;
		// The router is opened at construction, and a failure to open propagates to the caller.
		router.open();
	}

	public MessageHandler(MessageRouter messagerouter, String packagename) throws IOException
	{
		this(messagerouter);
	}

	public MessageHandler(String packagename)
	{
		this();
	}

	public void flush() throws IOException 
	{
		if (router != null)
			router.flush();
	}
	

	public void setMessageCache(MessageCache mc){
		
		mcache = mc;
	}
	
	/**
	 * Returns the MessageRecord object associated with the specified format name.
	 * @param formatname java.lang.String - The format name of the MessageRecord.
	 * @param messagebytes char[] - The message bytes to be used to get the FormatName - if not using formatname parm directly
	 * @param xmlDefTable Hashtable - The cache of xml definitions: SimpleField type entries
	 * @return MessageRecord - The MessageRecord object, or null if none could be created.
	 */
	public MessageRecord getMessageRecord(String formatname,  char[] messagebytes, Hashtable xmlDefTable, Hashtable unProcessedDOMMessages) 
		throws ClassNotFoundException, IllegalAccessException, InstantiationException 
	{
		MessageRecord message = null;
		ClassCache entry = null;
		String displayfile = null;
		String dspformat = null;
		String library = null;
		// -- If were sending a message bytes that were read straight from the socket as opposed to
		// -- converting messagebytes to string and back to a char array, we need to get the format
		// -- from the messagebytes that were sent in.
		if ( messagebytes != null )
			formatname = new String(messagebytes, 0, 10).trim();
				
		// Once a format has an entry, later calls reuse it, together with the xmlDefTable it was
		// built with, whatever table is passed in.
		entry = (ClassCache)classtable.get(formatname);
		try
		{
			if (entry == null)
			{
				// -- If were dealing with one of the common message classes, cache it here.
				if (formatname.trim().equalsIgnoreCase("W3MAUTHSYS"))
				{
					// Each common format gets its own code for ClassCache. Code 5 is left for
					// generic records.
					entry = new ClassCache("", "CommonMessageRecord", 1, xmlDefTable);
				} else if (formatname.trim().equalsIgnoreCase("W3MMENU"))
				{
					entry = new ClassCache("", "CommonMessageRecord", 2, xmlDefTable);
				} else if (formatname.trim().equalsIgnoreCase("W3MJOB"))
				{
					entry = new ClassCache("", "CommonMessageRecord", 3, xmlDefTable);
				} else if (formatname.trim().equalsIgnoreCase("W3MPATH"))
				{
					entry = new ClassCache("", "CommonMessageRecord", 4, xmlDefTable);
				} else if (formatname.trim().equalsIgnoreCase("W3MDOM"))
				{
					entry = new ClassCache("", "CommonMessageRecord", 6, xmlDefTable);
				} else if (formatname.trim().equalsIgnoreCase("W3MERROR"))
				{
					entry = new ClassCache("", "CommonMessageRecord", 7, xmlDefTable);
				} else if (formatname.trim().equalsIgnoreCase("W3MCOMP"))
				{
					entry = new ClassCache("", "CommonMessageRecord", 8, xmlDefTable);
				} else if (formatname.trim().equalsIgnoreCase("W3MXML"))
				{
					entry = new ClassCache("", "CommonMessageRecord", 9, xmlDefTable);
				} else if (formatname.trim().equalsIgnoreCase("W3MENDCONV"))
				{
					entry = new ClassCache("", "CommonMessageRecord", 10, xmlDefTable);
				} else if (formatname.trim().equalsIgnoreCase("W3MERROR1"))
				{
					entry = new ClassCache("", "CommonMessageRecord", 11, xmlDefTable);
				} else if (formatname.trim().equalsIgnoreCase("W3MAPI"))
				{
					entry = new ClassCache("", "CommonMessageRecord", 12, xmlDefTable);
				} 
				else 
				{// -- Cache a generic message record if were dealing with anything else.
					// Generic layout: chars 10-19 hold the display file, 20-29 the library and
					// 40-49 the record format, and chars 30-39 are not read. This needs at least
					// 50 chars.
					if (messagebytes != null && messagebytes.length >= 50)
					{
						displayfile = new String(messagebytes, 10, 10).trim(); // For Generic Message Record.
						library = new String(messagebytes, 20, 10).trim(); // For Generic Message Record.
						dspformat = new String(messagebytes, 40, 10).trim();
					}

					if ((displayfile != null) && (library != null) && (dspformat != null))
					{					
						// -- does the message format exists?
						StringBuffer cacheKey =  new StringBuffer(library);
						// The key is library_displayfile_format, for example "LIB_FILE_FMT",
						// matching the key form used in the definition table.
						cacheKey.append("_");
						cacheKey.append(displayfile);						
						cacheKey.append("_");
						cacheKey.append(dspformat);					
						// With 50 or more chars but no matching definition, entry stays null and
						// null is returned. With shorter or absent bytes, a plain generic entry is
						// made without a definition.
						if (xmlDefTable.containsKey(cacheKey.toString()))
							entry = new ClassCache("", "GenericMessageRecord", 5, displayfile, library, dspformat, formatname, xmlDefTable);
					}
					else
						entry = new ClassCache("", "GenericMessageRecord", 5, xmlDefTable);
				} 
			}
			if (entry != null)
			{
				classtable.put(formatname, entry);
				message = (MessageRecord)entry.getInstance(mcache);
			}

		} catch (NoSuchMethodException nsme)
		{
			nsme.printStackTrace();
		}
		// Every record handed out points back to this handler.
		if (message != null)
			message.setHandler(this);

		return message;
	}

	// *************************************************************************
	// Method: receiveMessage
	/*
	 *
	 *  Returns - MessageRecord object from the handler's MessageRouter.
	 */
	// *************************************************************************
	public MessageRecord receiveMessage( Hashtable xmlDefTable, Hashtable unProcessedDOMMessages ) throws IOException
	{
		return receiveMessage( router, xmlDefTable, unProcessedDOMMessages );
	}

	//-------------------------------------------------------------------------+
	//-- Overloaded method - there sometimes will be multiple messages
	//--   returned; they are handed back as a list.
	//-------------------------------------------------------------------------+
	public ArrayList receiveMessage( Hashtable xmlDefTable ) throws IOException
	{
		return receiveMessage( router, xmlDefTable );
	}

	//-------------------------------------------------------------------------+
	//-- Splits the received data at the record delimiter, since there
	//--   sometimes will be multiple messages returned, and creates a
	//--   message record for each one.
	//-------------------------------------------------------------------------+
	public ArrayList receiveMessage( MessageRouter messagerouter, Hashtable xmlDefTable ) throws IOException
	{
		ArrayList messages = new ArrayList();
		MessageRecord message = null;
			
		flush();

		char[] messagebytes = messagerouter.receive();

		// Each char of the delimiter acts as a separator, and empty tokens are skipped. Tokens
		// under ten chars are then dropped.
		StringTokenizer st = new StringTokenizer(new String(messagebytes), new String(MessageRecord.CONST_RECORD_DELIMITER));
		String token = null;
		
		while (st.hasMoreTokens()) 
		{
			token = st.nextToken();
			if (token.length() < 10)
				continue;
			
			String formatname = token.substring(0,10).trim();
			
			//-- an xml data definition message is parsed into the cache
			if ( formatname.equalsIgnoreCase("W3MXML") && token.length() >= 20 )
			{
				String xmlKey = token.substring(10,20).trim();
				if ( xmlKey.equalsIgnoreCase("DATADEF") )
				{
					processXMLDataDefinitionMessage ( token.substring(20) );
				}
			}
			
			try
			{
				message = getMessageRecord( formatname, token.toCharArray(), xmlDefTable, null );
			}
			catch (IllegalAccessException e){
				throw new IOException("Message class error" + e);
			} 
			catch (ClassNotFoundException cnf){
				throw new IOException("Message class error" + cnf);
			}
			catch (InstantiationException ie){
				throw new IOException("Message class error" + ie);
			}
		
			if (message != null) 
			{
				// A token of exactly ten chars holds only the format name, so it is marked empty
				// and its bytes are not set.
				if (token.toCharArray().length > 10) 
				{
					message.setMessageBytes(token.toCharArray());
					message.setEmpty(false);
				} 
				else
					message.setEmpty(true);
			}
			// Null records are still added, so the list has one slot per token of ten or more
			// chars.
			messages.add( message );
		}
		return messages;
	}

	// *************************************************************************
	// Method: receiveMessage
	/*
	 *  xmlDefTable - cache of simplefield(xml definitions) items.
	 *  Returns - MessageRecord objectfrom MessageRouter.
	 */
	// *************************************************************************
	public MessageRecord receiveMessage( MessageRouter messagerouter, Hashtable xmlDefTable, Hashtable unProcessedDOMMessages ) throws IOException
	{
		MessageRecord message = null;
		char[] messagebytes = null;
			
		flush();

		messagebytes = messagerouter.receive();

		// At least ten chars are needed to read the format name.
		if (messagebytes.length < 10)
			throw new IOException("Message length too short.  Must be at least 10 characters in length.  Message received = " +
				new String(messagebytes, 0, messagebytes.length));

		String formatname = new String(messagebytes, 0, 10).trim();
		
		try
		{
			message = getMessageRecord( formatname, messagebytes, xmlDefTable, unProcessedDOMMessages );
		}
		catch (IllegalAccessException e){
			throw new IOException("Message class error" + e);
		} 
		catch (ClassNotFoundException cnf){
			throw new IOException("Message class error" + cnf);
		}
		catch (InstantiationException ie){
			throw new IOException("Message class error" + ie);
		}
		
		if (message != null) 
		{
			if (messagebytes.length > 10) 
			{
				message.setMessageBytes(messagebytes);
				message.setEmpty(false);
			} 
			else
				message.setEmpty(true);
		}

		return message;
	}

	// *************************************************************************
	// Method: receiveMessageBytes
	/*
	 * messagebytes contains only the bytes for the data record.
	 * Returns - MessageRecord object built from the given bytes.
	 */
	// *************************************************************************
	public MessageRecord receiveMessageBytes( char[] messagebytes, Hashtable xmlDefTable, Hashtable unProcessedDOMMessages ) throws IOException
	{
		MessageRecord message = null;
			
		flush();

		if (messagebytes.length < 10)
			throw new IOException("Message length too short.  Must be at least 10 characters in length.  Message received = " +
				new String(messagebytes, 0, messagebytes.length));

		String formatname = new String(messagebytes, 0, 10).trim();
		
		try
		{
			message = getMessageRecord( formatname, messagebytes, xmlDefTable, unProcessedDOMMessages );
		}
		catch (IllegalAccessException e){
			throw new IOException("Message class error" + e);
		} 
		catch (ClassNotFoundException cnf){
			throw new IOException("Message class error" + cnf);
		}
		catch (InstantiationException ie){
			throw new IOException("Message class error" + ie);
		}
		
		if (message != null) 
		{
			if (messagebytes.length > 10) 
			{
				message.setMessageBytes(messagebytes);
				message.setEmpty(false);
			} 
			else
				message.setEmpty(true);
		}

		return message;
	}
	
	/**
	 * Hands the router to the caller. This handler then has no router until setMessageRouter is
	 * called.
	 */
	public MessageRouter releaseMessageRouter() 
	{
		MessageRouter rtr = router;
		router = null;
		return rtr;
	}

	public void returnMessageRecord(MessageRecord message) 
	{
		// A record goes back to a pool only if this handler built an entry for its format. It is
		// reset before it is returned.
		ClassCache entry = (ClassCache)classtable.get(message.getFormatName());
		if (entry != null) 
		{
			message.initialize();
			entry.returnInstance(message);
		}
	}

	public void sendMessage(MessageRecord message) throws IOException 
	{
		message.send(router);
	}

	public void setMessageRouter(MessageRouter messagerouter) throws IOException 
	{
		// Close failures are ignored so the new router is always installed. Unlike the
		// constructor, it is not opened here.
		try 
		{
			if (router != null)
				router.close();
			
		} catch (IOException e) {}
		
		router = messagerouter;
	}

	public void setPackage(String packagename) 
	{
	}
	
	//-------------------------------------------------------------------------+
	//-- process the XML definition message and parse out fields
	//-- into the message cache
	//-------------------------------------------------------------------------+
	protected void processXMLDataDefinitionMessage ( String dataDef )
	{
		// Parse failures are only logged, so the receive loop goes on with the remaining tokens.
		try
		{
			FormatDefHandler fdh = new FormatDefHandler();
			fdh.setMessageCache(mcache);
			SAXParser sp = new SAXParser();
			//-- received definitions must not pull in external entities
			sp.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sp.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			sp.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			InputSource source =  new InputSource(new StringReader(dataDef));
			sp.setContentHandler(fdh);
			sp.parse(source);
		} 
		catch (SAXException se)
		{
			se.printStackTrace();
			System.out.println("MessageHandler::processXMLDataDefinitionMessage:" + se.getMessage());
		} 
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			System.out.println("MessageHandler::processXMLDataDefinitionMessage:" + ioe.getMessage());
		}							
	}

}
