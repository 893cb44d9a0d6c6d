/*
 * Keeps one loaded copy of the ThreadRules fact map in static fields and finds a rule by its
 * BODType. The private constructor loads the map through FactMap and opens the shared cursor;
 * getInstance creates one instance lazily, and getRule reloads when release has cleared the map.
 * getInstance, getRule and release all lock ThreadRules.class, so a scan never overlaps a release
 * or reload.
 */
package com.branerix.xmg.runtime;

import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

/**
 * Class Name: ThreadRules<br>
 * Description: Holds the thread rules loaded from the fact map.
 */
public class ThreadRules {
	private static Nug threadRules = null;
	private static ThreadRules instance = null;
	private FactMap factMap = new FactMap();
	private static NugCur cursor = null;
	
	private static final Nug bodTypeLabel = Lug.really("BODType");
	// ~ Constructors ==========================================================
	/**--------------------------------------------------------------------------------------------
	 * Creates a new ThreadRules object.
	 *-------------------------------------------------------------------------------------------*/
	private ThreadRules() {
		// The constructor writes the static fields, so every new instance replaces the rules and
		// cursor getRule uses.
		threadRules = factMap.factLoadMap(Lug.Really("ThreadRules"));
		cursor = NugCur.getInst(threadRules);
	}
	
	/**--------------------------------------------------------------------------------------------
	 * Description: Releases the cursor and the loaded thread rules.
	 *-------------------------------------------------------------------------------------------*/
	public void release() {
		synchronized (ThreadRules.class) {
			// After release the map is null, which makes the next getRule reload it into a new
			// instance.
			cursor.release();
			if (threadRules != null) threadRules.delAll();
			threadRules = null;
			factMap = null;
		}
	}
	
	/**--------------------------------------------------------------------------------------------
	 * Description: This is fuction will reload.
	 *-------------------------------------------------------------------------------------------*/
	private static void reload() {
		instance = null;
		instance = new ThreadRules();
	}

	/**--------------------------------------------------------------------------------------------
	 * Description: This is fuction will get instance .
	 * @return
	 *-------------------------------------------------------------------------------------------*/
	public static synchronized ThreadRules getInstance() {
		if (instance == null) {
			instance = new ThreadRules();
		}
		return instance;
	}

	// ~ Methods ===============================================================
	/**--------------------------------------------------------------------------------------------
	 * Description: This is fuction will get rules.
	 * @param noun
	 * @return
	 *-------------------------------------------------------------------------------------------*/
	public static synchronized Nug getRule(String noun) {
		if (threadRules == null) {
			reload();
		}

		Nug nxt = null;
        boolean found = false;
        // The shared cursor is cleared before each scan, and the scan stops at the first rule
        // whose BODType child equals noun ignoring case.
        cursor.clear();
        while(!found && ((nxt = cursor.getNext()) != null) ) {
                Nug bodType = nxt.getL(bodTypeLabel);
                if (bodType != null) {
                        if (bodType.eS().equalsIgnoreCase(noun)) {
                                found = true;
                        }
                }
        }
        // nxt is null when the cursor runs out without a match.
        return nxt;
	}
}
