package com.branerix.xmg.webtop;

public class ProcessingException extends Exception {

	static final String COPYRIGHT = "2000, Sample Works, Inc. All Rights Reserved.";
	
	String m_id = null;

	public ProcessingException() {
		super();
	}

	public ProcessingException(String s) {
		super(s);
	}

	public ProcessingException(String s, String id) {
		super(s);
		m_id = id;
	}
	
	/**
	 * Gets a string that uniquely identifies the message
	 * 
	 * @return id associated with this message
	 */
	public String getId()
	{
		// With no explicit id, falls back to the simple class name, so each subclass gets its own
		// default id.
		return m_id == null ? getName() : m_id;
	}
	
	public String getName()
	{
		String wholeName = getClass().getName();
		// For a class with no package, lastIndexOf gives -1, so the whole name is kept.
		return wholeName.substring(wholeName.lastIndexOf(".") + 1);
	}
}
