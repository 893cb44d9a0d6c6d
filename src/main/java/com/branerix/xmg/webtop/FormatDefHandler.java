package com.branerix.xmg.webtop;

import java.util.Stack;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

//-------------------------------------------------------------------------+
//-- SAX handler for message format definitions, both the common message
//-- file and the DATADEF messages from the host. An element with an
//-- n (name) and an l (length) attribute is a field of the innermost
//-- enclosing format; any other element with an n attribute is a format.
//-- At its end a format with fields goes into the MessageCache as a
//-- Vector of SimpleField, in document order, keyed by its n, e.g.
//--   <ft n="W3MJOB"><f n="JOBSYS" l="10"/>...</ft>
//-- A display-file format that also carries QLIBRARY, QDISPLAY and
//-- QFORMAT attributes is keyed LIBRARY_DSPFILE_RECFMT instead, the key
//-- MessageHandler looks up for generic records.
//-------------------------------------------------------------------------+
public class FormatDefHandler extends DefaultHandler
{
	private MessageCache mcache;

	//-- one entry per open element: the format key, or null for other elements
	private Stack keys = new Stack();
	//-- the fields of each open format
	private Stack formats = new Stack();

	public void setMessageCache(MessageCache mc)
	{
		mcache = mc;
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		String name = attributes.getValue("n");
		String length = attributes.getValue("l");

		if (name == null || length != null)
		{
			keys.push(null);
			if (name != null && !formats.isEmpty())
				((Vector)formats.peek()).add(new SimpleField(name.trim(), Integer.parseInt(length.trim())));
			return;
		}

		String library = attributes.getValue("QLIBRARY");
		String displayfile = attributes.getValue("QDISPLAY");
		String dspformat = attributes.getValue("QFORMAT");
		if (library != null && displayfile != null && dspformat != null)
			keys.push(library.trim() + "_" + displayfile.trim() + "_" + dspformat.trim());
		else
			keys.push(name.trim());
		formats.push(new Vector());
	}

	public void endElement(String uri, String localName, String qName)
	{
		String key = (String)keys.pop();
		if (key == null)
			return;

		Vector fields = (Vector)formats.pop();
		if (fields.size() > 0)
			mcache.add(key, fields);
	}
}
