/*
 * Loads, caches and writes back the XML maps (Nug trees) the runtime works from. The first load
 * walks a fixed list of jars under mapBase or the classpath and parses every .xml entry into the
 * shared holdMass cache. A same-named .xml file in mapBase then overrides each map, and
 * InboundSingleThreadRule entries are gathered into a ThreadRules node at the head of the cache.
 * Later lookups come from the cache, then a file in mapBase, then an empty default, and each
 * loaded map passes through mapInitialize, which resolves Associate references and stamps
 * dictionary prefixes. jarMaps holds the set that reJar writes back into a jar.
 */
package com.branerix.xmg.runtime;

import com.branerix.xmg.nug.FormatTranslator;
import com.branerix.xmg.nug.FormatXML;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

public class FactMap {
/**
 * Cache of every loaded map, looked up by label; static, so shared by all instances, and replaced
 * wholesale by delAll.
 */
private static Nug holdMass = new Nug();
/**
 * Set once loadJarSync has tried every jar, so jars are scanned only on the first load after
 * startup or after delAll.
 */
private static boolean tryedJar = false;
/**
 * Paths are built by plain concatenation, such as mapBase + label + ".xml", so the trailing slash
 * is required.
 */
private static String mapBase = System.getProperty("user.dir") + "/";
private static String mapPlace;
/**
 * Maps that reJar writes back; seeded lazily from a clone of holdMass in factLoadTmpMaps.
 */
private static Nug jarMaps;
private static Nug threadRules = null;
/**
 * Jar path last tried by loadJar, which reJar reuses as its target when set.
 */
private static String codeBase;
public static String getMapPlace() {
	return mapPlace;
}
public static NugCur getMass() {
	return new NugCur(holdMass);
}

public static NugCur getJarMaps() {
	return new NugCur(jarMaps);
}
public static synchronized void setJarMaps(Nug x) {
	jarMaps = x;
}
FormatTranslator ft = new FormatTranslator(false);

public FactMap() {
	ft.setStripPeriods(true);
}
public static void setMapBase(String where) {
    mapBase = where;
}
static String getMapBase() {
    return mapBase;
}
/**
 * Clearing the cache and tryedJar makes the next lookup rescan all jars and override files.
 */
synchronized void delAll() {
	holdMass = new Nug();
	tryedJar = false;
	jarMaps = null;
}
/**
 * Writes mapBase/<label>.xml only when jarMe is false; with jarMe true nothing is written and
 * mapPlace is left empty.
 */
synchronized void save(Nug what,boolean jarMe) {
	mapPlace = "";
	if (!jarMe) {
		mapPlace = mapBase + what.eLabel() + ".xml";
		Lug.buzz("FactMap","Attempt to Write: " + mapPlace);
		ft.xWrite(mapPlace,what,false,null);
	}
}
public String getMapStr(Nug what) {
	return factLoadMap(what).toEntireDXString();
}
public Nug factLoadMap(Nug what) {
	return factLoadMapSync(what);
}
/**
 * Static synchronized, so it locks FactMap.class, the same lock factLoadMapMsg takes inside its
 * body. A DICTIONARY request is always re-initialized and stored; otherwise the order is cache,
 * then mapBase/<name>.xml, then an empty default, except for the name Load, which can yield null.
 * A LoadPi attribute on the result redirects to the file it names.
 */
private static synchronized Nug factLoadMapSync(Nug what) {
	NugCur ncHoldMass = getMass();
	String cb = "";
        FormatXML ftx = FormatXML.getInst();
	Nug gotcha;
	// The one-time jar scan fills the cache before the lookup below.
	if (!tryedJar) {
		loadJar();
	}
	if (what.eS().equalsIgnoreCase("DICTIONARY")) { 
		gotcha = what;
		mapInitialize(gotcha,new NugCur(gotcha));
		ncHoldMass.replL(gotcha);
	}
	else {
		// Only a cache miss reads mapBase; a hit skips the file and goes straight to the LoadPi
		// check.
		if ((gotcha = ncHoldMass.getL(what)) == null) {
			String first = what.eS(); 
			first = what.eS();
			try {
				mapPlace = cb = mapBase + what.eS() + ".xml";
				File inf = new File(cb);
				Nug rCode;
				FileInputStream fis = new FileInputStream(inf);
				rCode = ftx.xRead(fis);
				closeQuietly(fis);
				if (rCode != null) {
					Lug.buzz("FactMap factLoadMap","Found Jar Overload: " + cb);
					gotcha = rCode;
					mapInitialize(gotcha,new NugCur(gotcha));
					ncHoldMass.replL(gotcha);
				}
			}
			catch (FileNotFoundException e) {
				Lug.buzz("FactMap factLoadMap","No overload: " + cb + " found");						
			}
			// Load is excluded, so a missing Load map comes back null instead of being cached as
			// an empty default.
			if (gotcha == null && !what.eS().equalsIgnoreCase("Load")) {
				gotcha = new Nug(what.eS(),what);
				ncHoldMass.replL(gotcha);
				Lug.buzz("FactMap factLoadMap","Created Default PI: " + gotcha.eS());
			}
		}
	}
	if (gotcha != null && gotcha.getIA(lLoadPi) != null) {
		gotcha = checkForActionInclude(gotcha);
	}
    // Returns the pooled FormatXML taken by getInst above.
    ftx.release();
	return gotcha;
}
/**
 * Same lookup as factLoadMapSync, but it parses with this instance's ft and runs
 * checkForActionInclude on every result; cMsgLab takes no part. The inner block on FactMap.class
 * serializes it with the static loaders that share holdMass.
 */
public synchronized Nug factLoadMapMsg(Nug what,Nug cMsgLab) {
	synchronized (FactMap.class) {
	NugCur ncHoldMass = getMass();
	Nug gotcha;
	String cb = "";
	if (!tryedJar) {
		loadJar();
	}
	if (what.eS().equalsIgnoreCase("DICTIONARY")) { 
		gotcha = what;
		mapInitialize(gotcha,new NugCur(gotcha));
		ncHoldMass.replL(gotcha);
	}
	else {
		if ((gotcha = ncHoldMass.getL(what)) == null) {
			String first = what.eS();
			first = what.eS();
			try {
				mapPlace = cb = mapBase + what.eS() + ".xml";
				File inf = new File(cb);
				Nug rCode;
				FileInputStream fis = new FileInputStream(inf);
				rCode = ft.xRead(fis);
				closeQuietly(fis);
				if (rCode != null) {
					Lug.buzz("FactMap factLoadMap","Found Jar Overload: " + cb);
					gotcha = rCode;
					mapInitialize(gotcha,new NugCur(gotcha));
					ncHoldMass.replL(gotcha);
				}
			}
			catch (FileNotFoundException e) {
				Lug.buzz("FactMap factLoadMap","No overload: " + cb + " found");						
			}
			if (gotcha == null && !what.eS().equalsIgnoreCase("Load")) {
				gotcha = new Nug(what.eS(),what);
				ncHoldMass.replL(gotcha);
				Lug.buzz("FactMap factLoadMap","Created Default PI: " + gotcha.eS());
			}
		}
	}
	if (gotcha != null) {
		gotcha = checkForActionInclude(gotcha);
	}
	return gotcha;
	}
}
/**
 * Follows a LoadPi redirect: the attribute value names another map file in mapBase that replaces
 * current. A value such as SNAPICLASS_Orders is cut after the first underscore to Orders, so
 * mapBase/Orders.xml is read. If that file is missing, current is returned unchanged.
 */
private static Nug checkForActionInclude(Nug current) {
        FormatXML ftx = FormatXML.getInst();
	Nug jFile;
	String s;
	if ((s = current.getIA(lLoadPi,"")) != "") { 
		if (s != null) {
			if (s.startsWith("SNAPICLASS")) { 
				int i = s.indexOf("_");
				s = s.substring(i + 1).trim();
				Lug.buzz("FactMap LoadPI:" + s);
			}
		}
       	try {
		    	File inf = new File(mapBase + s + ".xml");
			    Lug.buzz("FactMap LoadPI:" + s);
			Lug.buzz("FactMap LoadPI:" + inf);
			FileInputStream fis = new FileInputStream(inf);
			jFile = ftx.xRead(fis);
			closeQuietly(fis);
			current = jFile;
		}
	   	catch (FileNotFoundException e) {
				System.out.println("PI not found " + e.getMessage());
		}

	}
        ftx.release();
	return current;
}
/**
 * Swallows close failures so a map that already parsed is still returned.
 */
private static void closeQuietly(InputStream in) {
	try {
		in.close();
	}
	catch (IOException e) {
	}
}
/**
 * Loads each child's label through factLoadMap and gathers the results under a new Maps node;
 * labels that yield no map are logged and skipped.
 */
public synchronized Nug factLoadMassMaps(Nug maps) {
	NugCur ncMaps = NugCur.getInst(maps);
	Nug cMaps,gotcha;
	Nug outMapSet = new Nug(0,lmaps);
	while ((cMaps = ncMaps.getNext()) != null) {
		if ((gotcha = factLoadMap(cMaps.eLabel())) == null) {
			Lug.buzz("FactMap","Could Not Find PI: " + cMaps.eLabel().eS());
		}
		else {
			outMapSet.replL(gotcha);
		}
	}
	ncMaps.release();
	return outMapSet;
}
/**
 * On a cache miss it reads the matching jar entry, or builds an empty map, relabels it with the
 * Nug held in cMapLabel's object slot and appends it to the cache.
 */
private synchronized Nug factLoadMapJ(Nug cMapLabel,JarFile jerk) {
	NugCur ncHoldMaps = getMass();
	Nug gotcha = null;
	if (ncHoldMaps != null) {
		if ((gotcha = ncHoldMaps.getL(cMapLabel)) == null) {
			String cb = mapBase + cMapLabel.eS() + ".xml";
			if (ft == null || (gotcha = readXml(cb,jerk)) == null) {
				gotcha = new Nug(cMapLabel.eS(),(Nug) cMapLabel.eO());
			}
			gotcha.aLabel((Nug) cMapLabel.eO());
			ncHoldMaps.insTail(gotcha);
		}
	}
	return gotcha;
}

/**
 * Scans entries in order and parses the first whose name equals theFile, ignoring case; returns
 * null when none matches or reading fails.
 */
public synchronized Nug readXml(String theFile,JarFile jerk) {
	Nug rCode = null;
	String realName = null;

		try {
			Enumeration en = jerk.entries();
			while (realName == null && en.hasMoreElements()) {
				JarEntry ze = (JarEntry) en.nextElement();
				if (theFile.equalsIgnoreCase(ze.getName())) {
					realName = ze.getName();
					InputStream ins = jerk.getInputStream(ze);
					ft.setInputStream(ins);
					rCode = ft.xRead();
				}
			}
		}
		catch (IOException ioe) {
			rCode = null;
		}
	return rCode;
}

/**
 * Parses every entry whose name ends in .xml, ignoring case, and is longer than the bare suffix.
 * Each map is added only if its label is absent, so across the jars loaded in sequence the first
 * to supply a label wins. Returns the last map parsed.
 */
private static Nug preLoadXml(NugCur ncHoldMass,JarFile jerk) {
	Nug rCode = null;
	FormatXML ftx = FormatXML.getInst();
	try {
		Enumeration en = jerk.entries();
		while (en.hasMoreElements()) {
			JarEntry ze = (JarEntry) en.nextElement();
			int itl = ze.getName().length() - 4;
			if (itl > 0) { 
				String itty = ze.getName().substring(itl);
				if (itty.equalsIgnoreCase(".xml")) {
					InputStream ins = jerk.getInputStream(ze);
					if ((rCode = ftx.xRead(ins)) != null) {
						mapInitialize(rCode,new NugCur(rCode));
						Nug alreadyThere;
						if ((alreadyThere = ncHoldMass.getL(rCode.eLabel())) == null) {
							ncHoldMass.insTail(rCode); 
						}
					}
				}
			}
		}
	}
	catch (IOException ioe) {
		rCode = null;
	}
	ftx.release();
	return rCode;
}
/**
 * Unlike preLoadXml it uses replL, so a map from this jar replaces a cached map with the same
 * label; it also parses with the instance translator.
 */
public synchronized Nug loadJarXml(JarFile jerk) {
	Nug rCode = null;
	NugCur ncHoldMass = getMass();
	Nug jarList = null;
	if (jarList == null) {
		try {
			Enumeration en = jerk.entries();
			while (en.hasMoreElements()) {
				JarEntry ze = (JarEntry) en.nextElement();
				int itl = ze.getName().length() - 4;
				if (itl > 0) { 
					String itty = ze.getName().substring(itl);
					if (itty.equalsIgnoreCase(".xml")) {
						InputStream ins = jerk.getInputStream(ze);
						ft.setInputStream(ins);
						if ((rCode = ft.xRead()) != null) {
							mapInitialize(rCode,new NugCur(rCode));
							ncHoldMass.replL(rCode); 
						}
					}
				}
			}
		}
		catch (IOException ioe) {
			rCode = null;
		}
	} 
	return rCode;
}
/**
 * Builds a working set of cloned maps in retEnv. With maps null it returns every jarMaps entry
 * plus any cached map that jarMaps lacks, and adds those maps to jarMaps. With a list, each label
 * is taken from mapBase/<label>.xml first, then jarMaps, then the cache; a label found nowhere is
 * left out.
 */
public synchronized Nug factLoadTmpMaps(Nug maps,Nug retEnv) {
	NugCur ncmaps,ncjarMaps,ncholdMass;
	Nug gotcha,cMap,ho,jo;
	// Loading Load first also triggers the one-time jar scan.
	factLoadMap(lload);
	if (retEnv == null) retEnv = new Nug(0,lmaps);

	if (jarMaps == null) {
		if (holdMass != null) {
			jarMaps = (Nug) holdMass.clone();
		}
		else {
			jarMaps = new Nug(0,lmaps);
		}
	}
	ncjarMaps = new NugCur(jarMaps);
	if (maps == null) {
		while ((cMap = ncjarMaps.getNext()) != null) {
			retEnv.insTail((Nug) cMap.clone());
		}
		ncholdMass = new NugCur(holdMass);
		while ((ho = ncholdMass.getNext()) != null) {
			if ((jo = retEnv.getL(ho.eLabel())) == null) {
				// The uncloned cache node goes into jarMaps, so a later reJar writes it too.
				ncjarMaps.insTail(ho);
				retEnv.insTail((Nug) ho.clone());
			}
		}
	}
	else {
		ncmaps = new NugCur(maps);
		ncholdMass = new NugCur(holdMass);
		while ((cMap = ncmaps.getNext()) != null) {
			if ((gotcha = ft.xRead(mapBase + cMap.eLabel().eS() + ".xml")) != null) {
				retEnv.insTail((Nug) gotcha.clone());
			}
			else if ((gotcha = ncjarMaps.getL(cMap.eLabel())) != null) {
				retEnv.insTail((Nug) gotcha.clone());
			}
			else if ((gotcha = ncholdMass.getL(cMap.eLabel())) != null) {
				retEnv.insTail((Nug) gotcha.clone());
				ncjarMaps.insTail(gotcha);
			}
		}
	}
	return retEnv;
}

/**
 * Rewrites the jar at codeBase (the last jar loadJar tried, else mapBase/ssapi.jar) with one
 * <label>.xml entry per jarMaps map. If the jar cannot be opened or written, the returned
 * BpcsInstance node gets an Error child.
 */
public synchronized Nug reJar() {
	Nug rCode = new Nug("Default",lBpcsInstance);
	Nug cur;
	if (jarMaps != null) {
		try {
			
			if (codeBase == null) codeBase = mapBase + "ssapi.jar";
			File smile = new File(codeBase);
			// Opening it as a jar first makes a missing or unreadable file fail here, before
			// FileOutputStream truncates it.
			JarFile jerk = new JarFile(smile,false,JarFile.OPEN_DELETE|JarFile.OPEN_READ);
			jerk.close();
			FileOutputStream os = new FileOutputStream(smile);
			JarOutputStream jos = new JarOutputStream(os);
		
			NugCur ncJarBag = new NugCur(jarMaps);
			while ((cur = ncJarBag.getNext()) != null) {
				Lug.buzz("FactMap","Attempt this " + cur.eLabel().eS());  
				ZipEntry ze = new JarEntry(cur.eLabel().eS()+".xml");
				jos.putNextEntry(ze);	
				String xs = ft.toEntireXString(cur,false);
				byte[] xb = xs.getBytes();
				jos.write(xb,0,xb.length);
			}
			jos.close();
		}
		catch (IOException ie) {
			String ie2 = "No jar file: " + codeBase;
			Lug.buzz("FactMap",ie2);
			rCode.insTail(new Nug(ie2,lerror));
		}
	}
	return rCode;
}
/**
 * Recurses over the whole tree with the same topLevel cursor. Each Associate node's children are
 * replaced by the top-level entries with the same labels, so references point at the full
 * definitions. When the top-level collection's value matches ldictionary, every node at any depth
 * except Associate, Class and Prefix gets a Prefix attribute holding the top-level label.
 */
private static void mapInitialize(Nug gotcha,NugCur topLevel) {
NugCur ncFind = new NugCur(gotcha);
	Nug c;
	NugCur asscLink,asscIns;
	Nug asscKid,asscTop;
	String tabName = null;
	boolean pfxVldFlg = false; 
	if (topLevel.getColl().eS().equalsIgnoreCase(ldictionary.eS())) {
		pfxVldFlg = true;
		tabName = topLevel.getColl().eLabel().eS();
	}
	while ((c = ncFind.getNext()) != null) {
		if (c.eLabel() == lAssociate) {
			asscLink = new NugCur(c);
			asscIns = new NugCur();
			while ((asscKid  = asscLink.getNext()) != null) {
				if ((asscTop = topLevel.getL(asscKid.eLabel())) != null) {
					asscIns.insTail(asscTop);
				}
			}
			// Resets the cursor so the collected entries are walked from the start.
			asscIns.clear();
			while ((asscKid = asscIns.getNext()) != null) {
				asscLink.replL(asscKid);
			}
		}
		if (pfxVldFlg && c.eLabel() != lAssociate && c.eLabel() != lclass && c.eLabel() != lprefix) {
			Nug nPrefix = new Nug(topLevel.getColl().eLabel().eS(),lprefix); 
			c.mustHaveAInstaTellMe().replL(nPrefix);
		}
		mapInitialize(c,topLevel);
	}
	pfxVldFlg = false;
}
/**
 * Public entry to the one-time scan; unlike factLoadMapSync it takes no lock.
 */
public static void loadJar() {
	loadJarSync();
}
private static void loadJarSync() {
	if (!tryedJar) {
		// Order matters: preLoadXml keeps the first map seen for a label, so earlier jars take
		// precedence.
		loadJar("BpcsPI.jar");
		loadJar("SSAPI.jar");
		loadJar("LXESBR.jar");
		loadJar("LXESBPI.jar");
		loadJar("LXESBAPI.jar");
		loadJar("LXCRuntime.jar");
		loadJar("LXCPI.jar");
		loadJar("LXBean.jar");
		tryedJar = true;
	}
}

/**
 * Loads one jar from mapBase and falls back to a classpath resource of the same name through its
 * URL path. After a successful load it rebuilds threadRules and applies mapBase overrides across
 * the whole cache, not only to this jar's maps.
 */
private static void loadJar(String jarName) {
	Lug.buzz("FactMap loadJar","Map Base " + mapBase);
	codeBase = mapBase + "BpcsPI.jar";
	NugCur ncHoldMass = getMass();
	NugCur ncreplMass = new NugCur();
	Nug gotcha;
	boolean found = false;
        FormatXML ftx = FormatXML.getInst();
	URL u;
		try {
			codeBase = mapBase + jarName;
			Lug.buzz("FactMap loadJar","Load all Process Instructions: " + codeBase);
			JarFile jerk = new JarFile(codeBase);
			preLoadXml(ncHoldMass,jerk);
			jerk.close();
			found = true;
		}
		catch(IOException ioe) {
			Lug.buzz("FactMap loadJar","No jar file: " + codeBase);
			if ((u = FactMap.class.getResource("/" + jarName)) != null) { 
				codeBase = u.getFile();
				try {
					Lug.buzz("FactMap.LoadJar Attempting codebase " + codeBase);
					JarFile jerk = new JarFile(codeBase);
					preLoadXml(ncHoldMass,jerk);
					jerk.close();
					found = true;
				}
				   catch (IOException ie) {
						Lug.buzz("FactMap No classPath jar file: " + codeBase);
				   }
			}
		}
	
	//End Load all Process Instructions from the jar
	JarFile jerk = null; 
	// Resets the cache cursor so the walk starts at the first map.
	ncHoldMass.clear();

	if (found) threadRules = null;
	// collect thread rules and replace jar maps by overriding files in the map base
	while (found && (gotcha = ncHoldMass.getNext()) != null) {
		
		// Skips the ThreadRules node itself so it is not fed its own rules.
		if (gotcha.eLabel() != lThreadRules && gotcha.getL(lInboundSingleThreadRule) != null) {
			if (threadRules == null) {
				threadRules = new Nug("",lThreadRules);
			}
			threadRules.insTail(gotcha.getL(lInboundSingleThreadRule));
		}
		String cb = mapBase + gotcha.eLabel().eS() + ".xml";
		Nug rCode;
		if ((rCode = ftx.xRead(cb)) != null) {
			Lug.buzz("FactMap loadJar Found Jar Overload: " + cb);
			mapInitialize(rCode,new NugCur(rCode));
			// Overrides are staged in a separate list and applied after the walk, so the cache is
			// not changed while its cursor is walking it.
			ncreplMass.replL(rCode);
		}
		else {
			Lug.buzz("FactMap loadJar No overload: " + cb + " found");
		}
	}
	ncreplMass.clear();
	while ((gotcha = ncreplMass.getNext()) != null) {
		ncHoldMass.replL(gotcha);
	}
	if (threadRules != null) {
		// replHead keeps ThreadRules as the first node of the cache.
		ncHoldMass.replHead(threadRules);
	}
    ftx.release();
}

/**
 * Labels are compared by reference (==) in mapInitialize and loadJar, so code must use these
 * shared instances rather than new ones.
 */
public static final Nug lmaps = Lug.really("Maps");
public static final Nug linstance = Lug.really("Instance");
public static final Nug lBpcsInstance = Lug.really("BpcsInstance");
public static final Nug lerror = Lug.really("Error");
public static final Nug lAssociate = Lug.really("Associate");
public static final Nug lload = Lug.really("Load");
public static final Nug lprefix = Lug.really("Prefix");
public static final Nug lclass = Lug.really("Class");
public static final Nug ldictionary = Lug.really("Dictionary");
public static final Nug lActionInclude = Lug.really("ActionInclude");
public static final Nug lLoadPi = Lug.really("LoadPi");

public static final Nug lInboundSingleThreadRule = Lug.Really("InboundSingleThreadRule");
public static final Nug lThreadRules = Lug.Really("ThreadRules");

}
