package com.branerix.xmg.webtop;

import java.util.Hashtable;

/**
 * Holds the current display file, library, main format and format table, plus one saved snapshot
 * of them that resetToPrev restores.
 */
public class StateRecord {
	static final String COPYRIGHT = "Copyright (c) 2000, Acme Widgets Ltd. All Rights Reserved. Copyright (C) 2000 Sample Systems Co. All Rights Reserved";
	public static final String OPEN_MAIN = "Main";
	public static final String OPEN_POPUP = "Popup";
	public static final String OPEN_SEPARATE = "Separate";
	public static final String OPEN_PROCESS = "NewProcess";
	public static final String OPEN_SAME = "Same";
	public static final String OPEN_CLOSE = "Close";

	private String m_openType = OPEN_MAIN;
	private Hashtable m_formatList = new Hashtable();
	private String m_displayFileName = new String();
	private String m_libraryName = new String();
	private String m_mainFormatName = new String();
	private Hashtable m_prevFormatList = null;
	private String m_prevDisplayFileName = null;
	private String m_prevLibraryName = null;
	private String m_prevMainFormatName = null;
	private boolean m_bErrorsOccured = false;
	private int consecutiveKeepAlives = 0;

	/**
	 * Clear the state, saving the current state first.
	 * 
	 */
	public void clearState() {
		// The table is cloned because the live one is cleared next; sharing it would empty the
		// snapshot too. The clone is shallow, so the entries are shared.
		m_prevFormatList = (Hashtable) m_formatList.clone();
		m_prevDisplayFileName = m_displayFileName;
		m_prevLibraryName = m_libraryName;
		m_prevMainFormatName = m_mainFormatName;
		m_formatList.clear();
		m_displayFileName = new String();
		m_libraryName = new String();
		m_mainFormatName = new String();
		// A cleared state starts its keep-alive run at zero.
		resetKeepAliveCount();
	}

	/**
	 *
	 * Returns the m_displayFileName.
	 * 
	 * @return String
	 */
	public String getDisplayFileName() {
		return m_displayFileName;
	}

	/**
	 *
	 * Returns the m_formatList.
	 * 
	 * @return Hashtable
	 */
	public Hashtable getFormatList() {
		// This is the live table, so callers' changes alter this state.
		return m_formatList;
	}

	/**
	 * 
	 * Returns the consecutiveKeepAlives.
	 * 
	 * @return int
	 */
	public int getKeepAliveCount() {
		return consecutiveKeepAlives;
	}

	/**
	 *
	 * Returns the m_libraryName.
	 * 
	 * @return String
	 */
	public String getLibraryName() {
		return m_libraryName;
	}

	/**
	 *
	 * Returns the m_mainFormatName.
	 * 
	 * @return String
	 */
	public String getMainFormatName() {
		return m_mainFormatName;
	}

	/**
	 *
	 * Returns the m_openType.
	 * 
	 * @return String
	 */
	public String getOpenType() {
		return m_openType;
	}

	/**
	 *
	 * Returns the prevDisplayFileName.
	 * 
	 * @return String
	 */
	public String getPrevDisplayFileName() {
		return m_prevDisplayFileName;
	}

	/**
	 * 
	 * Increments the consecutiveKeepAlives.
	 * 
	 * @return int
	 */
	public int incKeepAliveCount() {
		consecutiveKeepAlives += 1;
		// Returns the new count, so the first call after a reset returns 1.
		return consecutiveKeepAlives;
	}

	/**
	 *
	 * Returns the m_bErrorsOccured.
	 * 
	 * @return boolean
	 */
	public boolean isErrorsOccured() {
		return m_bErrorsOccured;
	}

	/**
	 * 
	 * Resets the consecutiveKeepAlives to 0.
	 * 
	 */
	public void resetKeepAliveCount() {
		consecutiveKeepAlives = 0;
	}

	/**
	 * 
	 * Reset values from prev record.
	 * 
	 */
	public void resetToPrev() {
		// Before any clearState call the saved fields are null, so these become null. The snapshot
		// table itself becomes the live table. Open type, error flag and keep-alive count are left
		// unchanged.
		m_formatList = m_prevFormatList;
		m_displayFileName = m_prevDisplayFileName;
		m_libraryName = m_prevLibraryName;
		m_mainFormatName = m_prevMainFormatName;
	}

	/**
	 *
	 * Sets the m_displayFileName.
	 * 
	 * @param m_displayFileName
	 *            The m_displayFileName to set
	 */
	public void setDisplayFileName(String m_displayFileName) {
		this.m_displayFileName = m_displayFileName;
	}

	/**
	 *
	 * Sets the m_bErrorsOccured.
	 * 
	 * @param m_bErrorsOccured
	 *            The m_bErrorsOccured to set
	 */
	public void setErrorsOccured(boolean m_bErrorsOccured) {
		this.m_bErrorsOccured = m_bErrorsOccured;
	}

	/**
	 *
	 * Sets the m_libraryName.
	 * 
	 * @param m_libraryName
	 *            The m_libraryName to set
	 */
	public void setLibraryName(String m_libraryName) {
		this.m_libraryName = m_libraryName;
	}

	/**
	 *
	 * Sets the m_mainFormatName.
	 * 
	 * @param m_mainFormatName
	 *            The m_mainFormatName to set
	 */
	public void setMainFormatName(String m_mainFormatName) {
		this.m_mainFormatName = m_mainFormatName;
	}

	/**
	 *
	 * Sets the open type.
	 * 
	 * @param openType
	 */
	public void setOpenType(String openType) {
		m_openType = openType;
	}

	/**
	 *
	 * Checks to be sure the open type is valid, otherwise defaults to OPEN_MAIN
	 * 
	 * @param openType
	 *            the type of window to open
	 * @return String
	 */
	public String validateOpenType(String openType) {
		String ret = "";
		// A null argument throws here. Matching ignores case and surrounding spaces, and the
		// constant is returned, so " popup " gives "Popup". OPEN_PROCESS is not matched, so
		// "NewProcess" gives OPEN_MAIN. The open type field is not set.
		openType = openType.trim();
		if (openType.equalsIgnoreCase(OPEN_CLOSE))
			ret = OPEN_CLOSE;
		else if (openType.equalsIgnoreCase(OPEN_MAIN))
			ret = OPEN_MAIN;
		else if (openType.equalsIgnoreCase(OPEN_POPUP))
			ret = OPEN_POPUP;
		else if (openType.equalsIgnoreCase(OPEN_SAME))
			ret = OPEN_SAME;
		else if (openType.equalsIgnoreCase(OPEN_SEPARATE))
			ret = OPEN_SEPARATE;
		else
			ret = OPEN_MAIN;// if we don't know what it is, use the default
		// - OPEN_MAIN
		return ret;
	}
}
