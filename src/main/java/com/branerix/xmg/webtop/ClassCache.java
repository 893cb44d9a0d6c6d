/*
 * Pools reusable message record objects for one class and one numeric message type. The
 * constructors resolve the class by name and store the type and display-file details; getInstance
 * pops the most recently returned object, or when the pool is empty builds a fresh
 * CommonMessageRecord or GenericMessageRecord from the template that MessageTemplateManager holds
 * for the type's key. returnInstance pushes an object back only if it is an instance of the
 * resolved class. The pool behaves as a last-in, first-out stack, and getInstance returns null
 * when the pool is empty and no record can be built.
 */
package com.branerix.xmg.webtop;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public class ClassCache
{
    static final String    COPYRIGHT = "Copyright (C) 2000 Example Systems. All Rights Reserved";

    /**
     * Class resolved by the constructor; returnInstance uses it to decide which returned objects
     * may re-enter the pool.
     */
    Class myclass;
    /**
     * Idle pooled objects; the last element is the next one handed out.
     */
    Vector instances;
    private int  _messageType;
    private String _className;
    private String  _library;
    private String _dspformat;
	private String _uniqueformat;
		
	private String _displayFile;
    
    /**
     * With this constructor the display file, library and both format names stay null, and they
     * are passed as null to any GenericMessageRecord built later.
     */
    public ClassCache(String packagename, String classname, int messageType, Hashtable xmlDefTable) throws ClassNotFoundException, NoSuchMethodException
    {
        myclass = null;
        instances = new Vector();
		
        // Always use base package (com.branerix.xmg.webtop).  
		packagename = "com.branerix.xmg.webtop";
		// The argument was just replaced, so the class is always looked up as
		// com.branerix.xmg.webtop.classname, whatever the caller passed; Class.forName throws
		// ClassNotFoundException if no such class exists.
		if (packagename == null)
        {
            myclass = Class.forName(classname);
        }
		else
        {
            myclass = Class.forName(packagename + '.' + classname);
        }
		
		this._messageType = messageType;
		this._className = classname;
    }
    
    public ClassCache(String packagename, String classname, int messageType, String displayfile, String library, 
		String dspformat, String uniqueformat, Hashtable xmldef) throws ClassNotFoundException, NoSuchMethodException
    {
		myclass = null;
        instances = new Vector();

        // Always use base package (com.branerix.xmg.webtop).  
		packagename = "com.branerix.xmg.webtop";
        
		if (packagename == null)
        {
            myclass = Class.forName(classname);
        }
		else
        {
            myclass = Class.forName(packagename + '.' + classname);
        }

		this._messageType = messageType;
		this._className = classname;
		this._displayFile = displayfile;
		this._dspformat = dspformat;
  		this._library = library;
  		this._uniqueformat = uniqueformat;
    }
    
    /**
     * Reuses before it builds: with three pooled objects it returns the one at index 2 and leaves
     * two in the pool.
     */
    public Object getInstance()
    {
	Object instance = null;
        int lastelement = instances.size() - 1;
		
		
	if (lastelement >= 0)
        {
            instance = instances.elementAt(lastelement);
            instances.removeElementAt(lastelement);
        }
        else
        {
			MessageTemplateManager mtm = MessageTemplateManager.getInstance();
			// The template is looked up by the key for this cache's message type, so type 5 reads
			// the "W3M" template.
			HashMap template = (HashMap)mtm.getTemplate(getMessageKey());
			
			
			if (template!=null)
			{
				
				// Only these two class names are built here; for any other name, or a missing
				// template, the method returns null.
				if (this._className.equals("CommonMessageRecord"))
				{	
					CommonMessageRecord cmr = new CommonMessageRecord();
					cmr.createFields(template);
				
					instance=cmr;
				}
				else if (this._className.equals("GenericMessageRecord"))
				{
					// The display file, library and format names stored by the eight-argument
					// constructor go into the new record, and createFields uses them to decide
					// whether to add display fields.
					GenericMessageRecord gma = new GenericMessageRecord(new Integer(this._messageType),
						   					this._displayFile, this._library, this._dspformat, 
											this._uniqueformat);
        		
					gma.createFields(template);
				
					instance=gma;
				}
				
				
			}

        }
        return instance;
    }
	
	/**
	 * Same as getInstance, except a new GenericMessageRecord reads its display-field names and
	 * lengths from the given MessageCache instead of from its own mcache field.
	 */
	public Object getInstance(MessageCache mcache)
    {
	Object instance = null;
        int lastelement = instances.size() - 1;
		
		
	if (lastelement >= 0)
        {
            instance = instances.elementAt(lastelement);
            instances.removeElementAt(lastelement);
        }
        else
        {
			MessageTemplateManager mtm = MessageTemplateManager.getInstance();
			HashMap template = (HashMap)mtm.getTemplate(getMessageKey());
			
			
			if (template!=null)
			{
				
				if (this._className.equals("CommonMessageRecord"))
				{	
					CommonMessageRecord cmr = new CommonMessageRecord();
					cmr.createFields(template);
				
					instance=cmr;
				}
				else if (this._className.equals("GenericMessageRecord"))
				{
					GenericMessageRecord gma = new GenericMessageRecord(new Integer(this._messageType),
						   					this._displayFile, this._library, this._dspformat, 
											this._uniqueformat);
        		
					gma.createFields(template, mcache);
				
					instance=gma;
				}
				
				
			}


        }
        return instance;
    }	
    
    /**
     * Maps message types 1 through 12 to template keys; any other type gives null, which is passed
     * on to getTemplate unchanged.
     */
    private String getMessageKey()
    {
		String ret = null;
		
		switch (this._messageType)
		{
				case 1:
					ret = "W3MAUTHSYS";
					break;
				case 2:
					ret = "W3MMENU";
					break;
				case 3:
					ret = "W3MJOB";
					break;
				case 4:
					ret = "W3MPATH";
					break;
				case 5:
					ret = "W3M";
					break;
				case 6:
					ret = "W3MDOM";
					break;		
				case 7:
					ret = "W3MERROR";
					break;		
				case 8:
					ret = "W3MCOMP";
					break;
				case 9:
					ret = "W3MXML";
					break;		
				case 10:
					ret = "W3MENDCONV";
					break;		
				case 11:
					ret = "W3MERROR1";
					break;	
				case 12:
					ret = "W3MAPI";
					break;						
		}
		
		return ret;
   	}
	
	
    /**
     * Objects that are not instances of the resolved class are silently ignored, so a wrong type
     * never reaches a later getInstance caller.
     */
    public void returnInstance(Object returned)
    {
        if (myclass.isInstance(returned))
        {
            instances.addElement(returned);
        }
    }
	
}
