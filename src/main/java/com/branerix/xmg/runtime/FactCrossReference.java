package com.branerix.xmg.runtime;

import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

import java.util.StringTokenizer;

/**
 * This class retrieves Cross Reference data for the LXBOD/BOD combination based 
 * on the criteria.<br>
 * This class holds Cross Reference data for the LXBOD/BOD combination based on
 * the criteria. The programmer must perform a release method call in order to
 * cleanly remove references to the cross reference data.
 *  
 */
public class FactCrossReference {

	public static final Nug lCrossRef = Lug.really("CrossRef");
	public static final Nug lGlobalElements =
	Lug.really("GlobalElementsOutbound");
	
	/**
	 * All cross reference state is static and shared by every caller and by the single instance.
	 */
	private static FactCrossReference xref = null;
	private static Nug xouCrossRef = null;
	private static Nug xenCrossRef = null;
	private static Nug xinCrossRef = null;
	private static LXBODTranslation lxBodT = null;
	private static Nug secStuff = null;
	private Nug globalMsg = null;
/**
 * This method is responsible for loading cross reference data
 * @param sec
 */
	private FactCrossReference(Nug sec){
		// The translator is built only once. A later sec does not replace it.
		if(lxBodT == null){
			lxBodT = new LXBODTranslation(sec);			
		}
		secStuff = (Nug)sec.clone();
		loadCrossReference();
	}
	/**
	 *  return security information
	 * @return Returns the secStuff.
	 */
	public synchronized static Nug getSecurity() {
		return secStuff;
	}
	
    /**
     * Default loading of cross reference value
     *
     */
    private static void loadCrossReference() {
    	
    	loadXen();
    	loadXou();
    	loadXin();

    } 
    /**
     * Whether the cross reference data has been loaded.
     */
    
    public static boolean isLoaded() {
    	// Only the translator and element cross reference are checked. After release nulls
    	// xenCrossRef, the next lookup reloads all three tables.
    	if (lxBodT != null && xenCrossRef != null) return true;
    	return false;
    }
    
    /**
     * Load the element cross reference.
     */
    private static void loadXen() {
    	xenCrossRef = new Nug("", lCrossRef);
    	lxBodT.loadXenCrossRef(xenCrossRef);
    }
    
    /**
     * Load the cross reference data again, creating the translator
     * if needed.
     */
    private static void reload() {
    	if(lxBodT == null){
			lxBodT = new LXBODTranslation(secStuff);
		}
        loadCrossReference();
    }
    /**
     * Load the outbound value cross reference.
     */
    private static void loadXou() {
    	xouCrossRef = new Nug("", lCrossRef);
    	lxBodT.loadZou(xouCrossRef);
    }    
    private static void loadXin() {
    	xinCrossRef = new Nug("", lCrossRef);
    	lxBodT.loadXin(xinCrossRef);
    }           
	/**
	 * Release is responsible for releasing any Cross Reference 
	 * data held by this class
	 */
	public void release() {
		synchronized (FactCrossReference.class) {
			if(xenCrossRef != null)xenCrossRef.delAll();
			xenCrossRef = null;
			if(xouCrossRef != null)xouCrossRef.delAll();		
			xouCrossRef = null;
			if(xinCrossRef != null)xinCrossRef.delAll();
			xinCrossRef = null;
			secStuff = null;		
		}
	}
	
	/**
	 * Get the value in the BOD that was defined in the LXBOD
	 * 
	 * @param lxval
	 *            is the string from the LXBOD
	 * @param xpath
	 *            is the full hierarchical xpath for this lx element
	 * @param noun
	 *            this is the Noun which we deal with
	 */
	public static synchronized String getBodValueFromLxValue(String lxval,
			String xpath, String noun) {
		String xouKey;
		Nug key;
		Nug xouL;
		Lug.Really(xpath);
		if (!isLoaded()) {
			reload();
		}
		key = getNounLevel(xpath, noun);
		if (key == null) {
			key = getNoNounLevel(xpath);
		}
		// An '@' marks an attribute. The name after it is then looked up directly in the element
		// cross reference.
		int k = xpath.indexOf('@');
		if (key != null) {
			// Drops the first two '_'-separated parts of the value. For example, "A_Item_Qty"
			// gives ns "Qty", so lxval "EA" becomes key "EA_Qty". With no '_', indexOf gives -1
			// and the string is kept whole.
			int ind = key.eS().indexOf("_");
			String ns = key.eS().substring(ind + 1);
			ind = ns.indexOf("_");
			ns = ns.substring(ind + 1);

			xouKey = lxval + "_" + ns;
			xouL = Lug.really(xouKey);
			if (xouCrossRef.getL(xouL) != null) {
				return xouCrossRef.getL(xouL).eS();
			} else {
				// With no mapping, the input value is returned unchanged.
				return lxval;
			}

		} else if (k != -1) {
			int j = xpath.indexOf('=');
			if (j == -1) {
				key = xenCrossRef.getL(Lug.Really(xpath.substring(k + 1)));
			} else if (k < j) {
				key = xenCrossRef.getL(Lug.Really(xpath.substring(k + 1, j)));
			}
			if (key != null) {
				xouKey = lxval + "_" + key.eS();
				xouL = Lug.really(xouKey);
				if (xouCrossRef.getL(xouL) != null) {
					return xouCrossRef.getL(xouL).eS();
				} else {
					return lxval;
				}
			}

		}
		return lxval;
	}
	
	
	/**
	 * Get the value in the LXBOD that has been defined in the BOD
	 * 
	 * @param bodval
	 *            is the string from the BOD
	 * @param xpath
	 *            is the full hierarchical xpath for this bod element
	 * @param noun
	 *            this is the Noun which we deal with
	 */

	public static synchronized String getLxValueFromBodValue(String bodval,
			String xpath, String noun) {
		String xinKey;
		Nug key;
		Nug xouL;
		Lug.Really(xpath);
		if (!isLoaded()) {
			reload();
		}
		key = getNounLevel(xpath, noun);
		if (key == null) {
			key = getNoNounLevel(xpath);
		}
		int k = xpath.indexOf('@');
		int j = xpath.indexOf('=');
		if (key != null) {
			int ind = key.eS().indexOf("_");
			String ns = key.eS().substring(ind + 1);
			ind = ns.indexOf("_");
			ns = ns.substring(ind + 1);
			xinKey = bodval + "_" + ns;
			xouL = Lug.really(xinKey);
			if (xinCrossRef.getL(xouL) != null) {
				return xinCrossRef.getL(xouL).eS();
			} else {
				return bodval;
			}

		} else if (k != -1) {
			// A '=' after the '@' cuts off the predicate, so "a/@type=x" looks up "type". If the
			// '=' comes first, nothing is looked up.
			if (j == -1) {
				key = xenCrossRef.getL(Lug.Really(xpath.substring(k + 1)));
			} else if (k < j && j != -1) {
				key = xenCrossRef.getL(Lug.Really(xpath.substring(k + 1, j)));
			}
			if (key != null) {
				xinKey = bodval + "_" + key.eS();
				xouL = Lug.really(xinKey);
				if (xinCrossRef.getL(xouL) != null) {
					return xinCrossRef.getL(xouL).eS();
				} else {
					return bodval;
				}
			}
		}
		return bodval;
	}
	
	/**
	 * This method will match the key with a given xpath and noun  
	 * so if there's any noun name is in the xpath, we will compare them and 
	 * it will return the value
	 * 
	 * @param xpath
	 *            is the full hierarchical xpath for this lx element
	 * @param noun
	 *            this is the Noun which we deal with
	 */

	public static Nug getNounLevel(String xpath, String noun) {
		NugCur ncm = NugCur.getInst(xenCrossRef);
		boolean found = false;
		Nug key = null;
		int eq = xpath.indexOf('=');
		while (!found && (key = ncm.getNext()) != null) {
			if (key.eSLabel().equalsIgnoreCase(xpath)
					|| (eq != -1 && key.eSLabel().equalsIgnoreCase(
							xpath.substring(0, eq)))) {
				StringTokenizer st = new StringTokenizer(key.eS(), "_");
				// The value needs at least two '_'-separated tokens, or nextToken throws
				// NoSuchElementException.
				st.nextToken();
				String nn = st.nextToken();
				if (nn.equalsIgnoreCase(noun)) {
					found = true;
				}
			}
		}
		ncm.release();
		// Returns null when nothing matches, because the loop then only ends once the cursor is
		// exhausted.
		return key;

	}
	/**
	 * Compare key to the given xpath and if the noun 
	 * is either blank or empty or 'none' then we return value
	 * 
	 * @param xpath
	 *            is the full hierarchical xpath for this lx element
	 */

	public static Nug getNoNounLevel(String xpath) {
		NugCur ncm = NugCur.getInst(xenCrossRef);
		boolean found = false;
		Nug key = null;
		int k = xpath.indexOf("=");
		while (!found && (key = ncm.getNext()) != null) {
			if ((key != null) && (xpath != null)
					&& ((xpath.endsWith(key.eSLabel())) || ((k != -1)
							&& (key
									.eSLabel()
									.equalsIgnoreCase(xpath.substring(0, k)))))) {
				StringTokenizer st = new StringTokenizer(key.eS(), "_");
				st.nextToken();
				String nn = st.nextToken();
				// Here the value needs at least three '_'-separated tokens.
				st.nextToken();
				// StringTokenizer never returns an empty token, so only a token of spaces or
				// "none" counts as having no noun.
				if (((nn != null) && (nn.trim().length() == 0))|| nn.equalsIgnoreCase("none")) {
					found = true;
				}
			}
		}
		ncm.release();
		return key;
	}
	/**
	 * Get the shared cross reference instance, creating it on first use.
	 * @param sec
	 * @return Cross Reference
	 */
	public static synchronized FactCrossReference getInstance(Nug sec){
		// Synchronized on the class. sec is used only by the call that creates the instance.
		if(xref == null){
			xref = new FactCrossReference(sec);
		}
		return xref;
	}


}
