package com.branerix.xmg.runtime;

import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import java.util.StringTokenizer;
import java.util.Vector;

public class BodBuilder implements Runnable {
    public static final Nug lname = Lug.Really("name");
    public static final Nug lxpath = Lug.Really("xpath");
    public static final Nug lConcatenation = Lug.Really("Concatenation");
    public static final Nug lorganizationHierarchy = Lug.Really("organizationHierarchy");
    public static final Nug lAttribute = Lug.Really("Attribute");
    public static final Nug lprefix = Lug.Really("prefix");
    public static final Nug lConditionedMappings = Lug.Really("ConditionedMappings");
    public static final Nug lsearchElement = Lug.Really("searchElement");
    public static final Nug lpass = Lug.Really("pass");
    public static final Nug lsequence = Lug.Really("sequence");
    public static final Nug lAddedChild = Lug.really("AddedChild");
    public static final Nug lAddress = Lug.really("Address");
    public static final Nug llanguageID = Lug.really("languageID");
    Nug inbound = null;
    Vector emptyPath = null;
    Nug nspDefinition = null;
    StringBuffer srid;

    protected Nug searchSupportForAddress(Nug parent)
    {
        // Returns parent itself when its Address child has no languageID attribute.
        if (parent != null && parent.getL(lAddress) != null && parent.getL(lAddress).getIA(llanguageID) == null)
            return parent;
        NugCur nc = NugCur.getInst(parent);
        Nug nxt = null;
        Nug c = null;
        // collect the address-bearing children in a copy of parent without its kids
        Nug savBucket = parent.cloneNoKids();
        while ((nxt = nc.getNext()) != null) {
            // Only children that have kids and an Address child count. The first goes into the
            // bucket. Later ones add their Address only when the bucket already has a child with
            // the same label.
            if (nxt.getHead() != null && nxt.getL(lAddress) != null) {
                if (savBucket.getHead() == null)
                    savBucket.insTail(nxt);
                else if (savBucket.getL(nxt.eLabel()) != null)
                    savBucket.getL(nxt.eLabel()).insTail(nxt.getL(lAddress));
                c = nxt;
            }
        }
        if (savBucket.getHead() != null)
            c = savBucket;
        nc.release();
        return c;
    }

    /**
     * Moves the children that have a languageID but no sequence from base into ad, grouping them
     * by the label of the first such child. It recurses until getNextBaseLang finds none.
     */
    public Nug updateLangElements(Nug base, Nug ad)
    {
        Nug c = getNextBaseLang(base);
        boolean done = false;
        Nug at = null;
        Nug la = null;
        if (c == null)
            done = true;
        if (!done) {
            at   = c.getIA(lsequence);
            la   = c.getIA(llanguageID);
        }
        NugCur nc = NugCur.getInst(base);
        Nug nxt = null;
        while (c != null && (nxt = nc.getNext()) != null) {
            if (at == null && nxt.eLabel() == c.eLabel() && la != null && at == null) {
                ad.insTail(nxt);
                // Deletes by label, so base shrinks on every move and the recursion ends.
                base.delL(nxt.eLabel());
                nc.clear();
            }
        }
        nc.release();
        if (!done)
            ad = updateLangElements(base, ad);
        return ad;
    }

    /**
     * For sequence i, takes the first child with a languageID and that sequence, then moves every
     * child with the same sequence into ad.
     */
    public Nug updateSequencedElements(Nug base, Nug ad, int i)
    {
        Nug c = getNextSequencedBase(base, i);
        boolean done = false;
        Nug at = null;
        Nug la = null;
        if (c == null)
            done = true;
        if (!done) {
            at   = c.getIA(lsequence);
            la   = c.getIA(llanguageID);
        }
        NugCur nc = NugCur.getInst(base);
        Nug nxt = null;
        while (c != null && (nxt = nc.getNext()) != null) {
            if (at != null && nxt.getIA(lsequence) != null && at.eI() == nxt.getIA(lsequence).eI()) {
                ad.insTail(nxt);
                base.delL(nxt.eLabel());
                nc.clear();
            }
        }
        nc.release();
        // The condition reduces to i < 7, so one call starting at i handles sequence values i
        // through 7 in order; children with a sequence above 7 stay in base for
        // updateRemainingElements. Example: starting at 1 gives seven passes, for 1, 2, ... 7.
        if ((!done || i < 7) && i < 7) {
            i += 1;
            ad = updateSequencedElements(base, ad, i);
        }
        return ad;
    }

    public Nug getNextSequencedBase(Nug base, int seq)
    {
        NugCur nc = NugCur.getInst(base);
        boolean found = false;
        Nug c = null;
        Nug la = null;
        Nug s = null;
        // Stops on the first child with a languageID and sequence equal to seq. Returns null when
        // there is none.
        while (!found && (c = nc.getNext()) != null) {
            la = c.getIA(llanguageID);
            s = c.getIA(lsequence);
            if (la != null && s != null && s.eI() == seq)
                found = true;
        }
        nc.release();
        return c;
    }

    /**
     * Appends whatever children base still holds, after the language and sequence passes.
     */
    public Nug updateRemainingElements(Nug base, Nug ad) 
    {
        if (base.getHead() != null) {
            NugCur nc = NugCur.getInst(base);
            Nug nxt = null;
            while ((nxt = nc.getNext()) != null)
                ad.insTail(nxt);
            nc.release();
        }
        return ad;
    }

    public Nug getNextBaseLang(Nug base)
    {
        NugCur nc = NugCur.getInst(base);
        boolean found = false;
        Nug c = null;
        Nug seq = null;
        Nug la = null;
        // Returns the first child with a languageID and no sequence attribute, or null.
        while (!found && (c = nc.getNext()) != null) {
            la = c.getIA(llanguageID);
            seq = c.getIA(lsequence);
            if (la != null && seq == null) 
                found = true;
        }
        nc.release();
        return c;
    }
    
    /**
     * The first Address child met is skipped. The children of every later Address are appended to
     * base.
     */
    public Nug addAddresses(Nug current, Nug base)
    {
        NugCur nc = NugCur.getInst(current);
        Nug nxt = null;
        int cnt = 0;
        while ((nxt = nc.getNext()) != null) {
            if (nxt.eLabel() == lAddress && cnt > 0) {
                NugCur cc = NugCur.getInst(nxt);
                Nug c = null;
                while ((c = cc.getNext()) != null) {
                    base.insTail(c);
                }
                cc.release();
            }
            else if (nxt.eLabel() == lAddress && cnt == 0) {
                cnt += 1;
            }
            else if (nxt.getL(lAddress) != null) {
                // The cursor moves into a child that holds an Address, so the walk goes down a
                // level instead of on to the siblings. cnt is not reset, so the skip of the first
                // Address applies across levels.
                nc.clear();
                nc.setColl(nxt);
            }
        }
        nc.release();
        return base;
    }
    
    public void  updateInbound(Nug n, Nug lSenderReference) 
    {
        NugCur nc = NugCur.getInst(inbound);
        Nug nx = nc.getL(lSenderReference);
        // Does nothing when the inbound has no element with that label.
        if (nx != null)
            nx.aS(n.eS());
        nc.release();
    }

    public void removeParent(Nug currentElement, Nug parent, Nug attList, String path) 
    {
        Nug xp = currentElement.getIA(lxpath);
        if (xp != null) {
            StringTokenizer ts = new StringTokenizer(path, ".");
            boolean first = true;
            Nug n = null;
            Nug chld = null;
            while (ts.hasMoreElements()) {
                n = new Nug("", Lug.Really(ts.nextToken()));
                if (first) {
                    chld = removeMe(n, attList, getInbound());
                } 
                else {
                    if (chld != null) {
                        chld = removeMe(n, attList, chld);
                        if (chld == null) {
                            // this means we have no children and we need to go up a level
                            int p = getIndexOf(path, n.eSLabel());
                            // Cuts the path just before the label that came back empty, so the
                            // recursive call can remove the parent if it now has no children.
                            // Example: path "A.B.C" with label C gives p = 4, and the new path is
                            // "A.B".
                            path = path.substring(0, p - 1);
                            removeParent(currentElement, parent, attList, path);
                        }
                    }
                }
                first = false;
            }
        } 
        // else nothing to do, this ends the recursion
    }

    /**
     * Compares only segments that are followed by a dot, ignoring case, and returns the offset
     * where the matching segment starts. Example: "A.B.C" with "b" gives 2. With no match it
     * returns the start of the last segment.
     */
    public int getIndexOf(String xpath, String myLabel)
    {
        // search for each delim
        int start = 0;
        int end = 0;
        boolean found = false;
        for (int i=0; !found && i < xpath.length(); i++) {
            if (xpath.charAt(i) == '.') {
                end = i;
                if (xpath.substring(start,end).equalsIgnoreCase(myLabel)) {
                    found = true;
                }
                else
                    start = end + 1;
            }
        } 
        return start;
    }

    /**
     * Looks only among the direct children of the given node. A label matches either in full or
     * after a "prefix:" part, ignoring case. When attList gives an attribute for the child, that
     * attribute's value must match too. getChldSequence() picks the nth match, counting from 1.
     */
    public Nug removeMe(Nug node, Nug attList, Nug inbound)
    {
        NugCur nc = NugCur.getInst(inbound);
        Nug x = null;
        int cnt = 1;
        boolean found = false;
        boolean cont = true;
        Nug ret = null;
        Nug att = null;
        while (!found && (x = nc.getNext()) != null) {
            // we need to see if the label has a prefix like nt:
            int k = x.eSLabel().indexOf(':');
            att = getAttribute(x,attList);
            // the attribute value has to match as well
            if (att != null)
                cont = att.eS().equalsIgnoreCase(x.getIA(att.eLabel()).eS());
            if (k > -1 && x.eSLabel().substring(k+1).equalsIgnoreCase(node.eSLabel()) && cont) {
                if (cnt != getChldSequence()) {
                    cnt += 1;
                }
                else 
                    found = true;
            }
            else if (node.eSLabel().equalsIgnoreCase(x.eSLabel()) && cont) {
                if (cnt != getChldSequence()) {
                    cnt += 1;
                }
                else {
                    // A matching leaf is deleted from the tree and null is returned. The caller
                    // treats null as "no children left".
                    if (x.getHead() == null) {
                        nc.del();
                        ret = null;
                    }
                    else 
                        ret = x;
                } 
            } 
        }
        nc.release();
        return ret;
    }

    public boolean validate(Nug n)
    {
        boolean noout = true;
        Nug nxt = null;
        if (n.getHead() != null) {
            NugCur nc = new NugCur(n);
            while ((nxt = nc.getNext()) != null) {
                if (nxt.getHead() != null) 
                    noout =  validate(nxt);
                else if (nxt.eS().trim().length() > 0) {
                    noout = false;
                }
                else if (isAddress(nxt)) {
                    noout = false;
                }
            }
        } 
        else {
            if (n.eS().trim().length() > 0)
                noout = false;
        }
        return noout;
    }

    public boolean isAddress(Nug n)
    {
        Nug seqA = n.getIA(lsequence); 
        if (seqA != null && seqA.eI() == 1 && n.eS().trim().length() == 0 && n.eSLabel().equalsIgnoreCase("addressline")) {
            return true;
        }
        return false;
    }

    public Nug removeExtras(Nug nn)
    {
        if (nn.getL(lConditionedMappings) != null) 
            nn.delL(lConditionedMappings);
        if (nn.getL(lpass) != null)
            nn.delL(lpass);
        if (nn.getL(lAttribute) != null)
            nn.delL(lAttribute);
        if (nn.getL(lAddedChild) != null)
            nn.delL(lAddedChild);
        return nn;
    }

    private Nug setElValue(Nug n, Nug nval, Nug currentElement, boolean special, Nug defaultValue, Nug value, Nug parent,
                                    ExpressionEvaluator ee, Nug resultSet)
    {
        // Value precedence is nval, then defaultValue, then value. Concatenation only applies to a
        // present nval outside special handling. Special processing runs last in every case.
        if (nval != null) {
            if (nval.eS().length() == 0)
                nval.aS(" "); // I know this is a null but I need to keep the node so put in a blank
            n.aS(nval.eS());
            // need to generate the action if appropriate
            if (currentElement.getIA(lorganizationHierarchy) != null && 
                    currentElement.getIA(lorganizationHierarchy).eS().equalsIgnoreCase("true")) {
                // An organizationHierarchy flag of "true" also stores the translated value in the
                // inbound.
                String tv = getLXToBODEnterpriseHierarchyTranslation(n.eS());
                insertInbound(new Nug(tv, lorganizationHierarchy));
            }
            if (!special && currentElement.getL(lConcatenation) != null) {
                n = processConcatenation(currentElement, value, ee, resultSet);
            }
        } 
        else {
            if (defaultValue != null || value != null) {
                // handle default here
                if (defaultValue != null) {
                    n.aS(defaultValue.eS());
                }
                else if (value != null) {
                    if (value.eS().length() == 0)
                        value.aS(" "); // I know this is a null but I need to keep the node so put in a blank
                    n.aS(value.eS());
                }
            }
        }
        if (special) {
            n = processSpecial(currentElement, n, parent, ee, resultSet);
        }
        return n;
    }

    private Nug haveParentNode(Nug n, Nug attList, Nug inb, Nug parent)
    {
        // Prefers a node already in the inbound. Otherwise it uses a child of parent, adding it
        // with its prefix if needed. With no parent at all it inserts a new parent. The result is
        // the parent for the next level.
        Nug c = findNugInInbound(n, attList, inb);
        if (c == null && parent == null) {
            parent = insertParent(n);        
        } 
        else if (c == null) {
            c = getChld(parent, n, attList);
            if (c == null) {
                setNodeWithPrefix(n);
                c = parent.insTail(n);
            }
            parent = c;
        } 
        else {
            parent = c;
        }
        return parent;
    }

    public void setRepeating(RepeatingElement re, Nug instance, String noun, Nug nsp, SOAPIHandler soapi, Nug sec)
    {
        re.init(instance, noun, nsp, soapi, sec);
        re.setBodTranslator(getLXBodTranslation());
        re.setSecurity(sec);
        re.setFortressId(sec);
    }

    public boolean isEmptyPath(Nug cel)
    {
        boolean empty = false;
        String s = "";
        Nug xp = cel.getIA(lxpath);
        // emptyPath must be set before this call, or size() throws NullPointerException. The match
        // is by prefix, so an entry "A.B" also matches "A.BC".
        for (int i=0; i < emptyPath.size(); i++) {
            s = (String)emptyPath.get(i);
            if (xp != null && xp.eS().startsWith(s)) {
                empty = true;
                break;
            }
        }
        return empty;
    }

    public Nug getOutboundMessageValue(Nug ainbPath, Nug searchEl, Nug resultSet)
    {
       return (searchInboundValue(ainbPath.eS(), resultSet));
    }
        
    public Nug searchInboundValue(String xpath, Nug searchMe)
    {
        Nug cur = searchMe;
        String elName = "";
        Nug n = null;
        Nug att = null;
        Nug ret = null;
        int j = -1;
        // Each segment is searched from the node found for the previous one. A missing segment
        // leaves the start point unchanged. The result is what the last segment found, or null.
        StringTokenizer st = new StringTokenizer(xpath, ".");
        int cnt = st.countTokens();
        int k = 0;
        while (st.hasMoreElements()) {
            elName = st.nextToken();
            j = elName.indexOf('@');
            if (j != -1) {
                n = new Nug("", Lug.Really(elName.substring(0, j)));
                att = new Nug("", Lug.Really(elName.substring(j+1)));
                elName = elName.substring(0, j);
            } 
            else {
                n = new Nug(elName);
                n = new Nug("", n);
            }
            ret = findInInbound(n, att, cur);
            if (k < cnt) {
                if (ret != null)
                    cur = ret;
            }
            k += 1;
        }
        return ret;
    }

    public Nug getInboundValue(String xpath)
    {
        Nug cur = inbound;
        String elName = "";
        Nug n = null;
        Nug att = null;
        Nug ret = null;
        int j = -1;
        StringTokenizer st = new StringTokenizer(xpath, ".");
        int cnt = st.countTokens();
        int k = 0;
        int t = 0;
        while (st.hasMoreElements()) {
            elName = st.nextToken();
            j = elName.indexOf('@');
            t = elName.indexOf('=');
            if (j != -1) {
                n = new Nug("", Lug.Really(elName.substring(0, j)));
		        // "name@attr=value" also sets the value to match and flags the attribute as a
		        // search element. The '=' counts only when it comes after the '@'. Example:
		        // "Party@type=Ship" gives element Party and attribute type with value "Ship".
		        if (t > j) {
			        att = new Nug(elName.substring(t+1), Lug.Really(elName.substring(j+1,t)));
			        att.setIA(new Nug("T", lsearchElement));
		        }
		        else
		            att = new Nug("", Lug.Really(elName.substring(j+1)));
		        elName = elName.substring(0, j);
            }
            else {
                n = new Nug(elName);
                n = new Nug("", n);
            }
            ret = findInInbound(n, att, cur);
            if (k < cnt) {
                if (ret != null) 
                    cur = ret;
            }
            k += 1;
        }
        return ret;
    }

    public Nug getCopyInboundValue(String xpath, String toPath, Nug value, Nug current)
    {
        Nug p = getInbound();
        Nug q = current;
        boolean using = false;
        String fromP = xpath;
        Nug parent = null;
        String toP = toPath;
        StringTokenizer st = new StringTokenizer(fromP, ".");
        String tok = null;
        // last element names of the from and to paths
        String fromE = fromP.substring(fromP.lastIndexOf('.') + 1).trim();
        Nug FromN = Lug.really(fromE);
        String toE = toP.substring(toP.lastIndexOf('.') + 1).trim();
        Nug ToN = Lug.really(toE);
       
        // Walks the inbound along the from-path, stopping short of the last element. Segments that
        // don't exist are skipped, so p is the deepest node that was reached.
        while (st.hasMoreElements()) {
            tok = st.nextToken();
            Nug ltok = Lug.Really(tok);
            if (p.getL(ltok) != null && !tok.equals(fromE)) 
                p = p.getL(ltok);
        }
        if (current != null)
            using = current.getL(p.eLabel()) != null;

        if (current != null && p.getL(FromN) == null) {
            // we need to get the sub element from the current element so get the new start point
            int k = xpath.indexOf(p.eSLabel());
            if (k != -1) {
                using = true;
                String s = xpath.substring(k);
                st = new StringTokenizer(s, ".");
                while (st.hasMoreTokens()) {
                    tok = st.nextToken();
                    Nug ltok = Lug.really(tok);
                    if (q.getL(ltok) != null && !tok.equals(fromE)) {
                        q = q.getL(ltok);
                    }
                }
            }
        }
        // If neither source holds the element, the caller's value is returned unchanged.
        if (p.getL(FromN) == null && q.getL(ToN) == null) {
            return value;
        }

        if (q.getL(p.eLabel()) == null && p.getL(ToN) != null && p.getL(ToN).getHead() != null) {
            NugCur nc = NugCur.getInst(p.getL(ToN));
            Nug n = null;
            while ((n = nc.getNext()) != null) {
                value.insTail(n);
            }
            nc.release();
            return value;
        }
        else if (q.getL(p.eLabel()) == null && p.getL(ToN) != null) {
            // copy p and keep only the target elements
            value = (Nug)p.clone();
            NugCur nc = NugCur.getInst(value);
            Nug n = null;
            while ((n = nc.getNext()) != null) {
                if (n.eLabel() != ToN)
                    nc.del();
            }
            nc.release();
            return value;
        }
        else if (p.getL(ToN) != null && p.getL(ToN).getHead() == null) {
            // the target is a leaf, so use it directly
            value = p.getL(ToN);
            return value;
        }

        // build the target path
        st = new StringTokenizer(toP, ".");
        // The first token always creates a new root node. Later tokens descend into an existing
        // child or append a new one. Tokens equal to the from-element are not added.
        while (st.hasMoreElements()) {
            tok = st.nextToken();
            Nug ltok = Lug.really(tok);
            if (parent != null && parent.getL(ltok) == null && !tok.equals(fromE)) {
                if (parent == null)
                    parent = new Nug("", ltok);
                else
                    parent = parent.insTail(new Nug("", ltok));
            }
            else if (parent == null)
                parent = new Nug("", ltok);
            else if (parent != null && parent.getL(ltok) != null && !tok.equals(fromE)) {
                parent = parent.getL(ltok);
            }
        }

        NugCur nc = null;
        if (p.getL(q.eLabel()) == null) {
            nc = NugCur.getInst(q);
        }
        else
            nc = NugCur.getInst(p);
        Nug nxt = null;
        while ((nxt = nc.getNext()) != null) {
            if (nxt.eLabel() == FromN) 
                parent.insTail(nxt);
        }
        nc.release();
        // The result is the last node reached while building the target path, with the
        // from-elements copied into it.
        value = parent;
        return value;
    }

    /** 
        Searches the inbound for the element or attribute named by the xpath.
    */
    public Nug getInboundValue(String xpath, Nug inb) 
    {
        // set the inbound from inb if it is not set yet
        Nug cur = null;
        // inb is only taken when no inbound is set yet. After that it only decides whether the
        // search runs: a null inb leaves cur null even when inbound is set.
        if (inbound == null)
            inbound = inb;
        if (inb != null)
            cur = inbound;
        String elName = "";
        Nug n = null;
        Nug att = null;
        Nug ret = null;
        int j = -1;
        StringTokenizer st = new StringTokenizer(xpath, ".");
        int cnt = st.countTokens();
        int k = 0;
        int t = 0;
        // Global paths are answered by LXGlobalElements before the inbound is searched. The result
        // is labelled with everything after the first dot, e.g. "LXGlobal.X" gives label "X".
        if (xpath.startsWith("LXGlobal")) {
            String s = LXGlobalElements.getElement(xpath);
            if (s != null) {
                ret = new Nug(s, Lug.really(xpath.substring(xpath.indexOf(".")+1)));
                return ret;
            }
        }
        while (st.hasMoreElements()) {
            elName = st.nextToken();
            j = elName.indexOf('@');
            t = elName.indexOf('=');
            if (j != -1) {
                n = new Nug("", Lug.Really(elName.substring(0, j)));
		        if (t > j) {
			        att = new Nug(elName.substring(t+1), Lug.Really(elName.substring(j+1,t)));
			        att.setIA(new Nug("T", lsearchElement));
		        }
		        else
		            att = new Nug("", Lug.Really(elName.substring(j+1)));
		        elName = elName.substring(0, j);
            } 
            else {
                n = new Nug(elName);
                n = new Nug("", n);
            }
            ret = findInInbound(n, att, cur);
            if (k < cnt) {
                if (ret != null)
                    cur = ret;
            }
            k += 1;
        }
        return ret;
    }

    public Nug getInboundFromStoredValue(String xpath, Nug inb)
    {
        
        String elName = "";
        Nug n = null;
        String att = "";
        String val = "";
        if (xpath != null && inb != null) {
            Nug p = inb;
            // Splits at the last dot: the part before it is walked from inb, skipping missing
            // segments, and the last segment (before any '@') names the element.
            int last = xpath.lastIndexOf(".");
            int j = xpath.indexOf("@");
            int t = xpath.indexOf("=");
            Nug attN = null;
            if (last != -1) {
                if (t != -1) {
                    att = xpath.substring(j+1,t);
                    val = "5";
                }
                else
                    att = xpath.substring(j+1);
                attN = Lug.really(att);
            }
            String path = xpath;
            if (last != -1)
                path = xpath.substring(0,last);
            if (j != -1) 
                elName = xpath.substring(last+1,j).trim();
            else
                elName = xpath.substring(last+1).trim();
            
            StringTokenizer st = new StringTokenizer(path, ".");
            while (st.hasMoreElements()) {
                String tok = st.nextToken();
                Nug ltok = Lug.Really(tok);
                if (p.getL(ltok) != null) 
                    p = p.getL(ltok);
            }
            // now I need to search the inbound for the lowest level nug and see if I can find a match
            NugCur nc = NugCur.getInst(p);
            Nug nxt = null;
            boolean found = false;
            Nug seqN = null;
            while (!found && (nxt = nc.getNext()) != null) {
                if (attN != null)
                    seqN = nxt.getIA(attN);
                // not only do I have to match but also the attribute and its value only if attN != null
                if (nxt.eSLabel().equalsIgnoreCase(elName)) {
                    if (seqN != null && attN != null) {
                        if (seqN.eS().equals(val)) {
                            found = true;
                            inb.aS(nxt.eS());
                        }
                    }
                    else if (attN == null)
                        inb.aS(nxt.eS());
                }
            }
        }
        return inb;
    }

    public Nug getPrefix(Nug node)
    {
        Nug prefix = null;
        // Returns the prefix of the first definition that has a child whose name matches the
        // node's label, ignoring case. Returns null when nspDefinition is unset or nothing
        // matches.
        if (nspDefinition != null) {
            NugCur nc = NugCur.getInst(nspDefinition);
            Nug n = null;
            while (prefix == null && (n = nc.getNext()) != null) {
                if (n.getHead() != null && fetchName(n, node)) 
                    prefix = n.getIA(lprefix);
            }
            nc.release();
        }
        return prefix;
    }

    public boolean fetchName(Nug nsp, Nug node)
    {
        NugCur nc = NugCur.getInst(nsp);
        Nug n = null;
        boolean found = false;
        while ((n = nc.getNext()) != null) {
            if (n.getIA(lname).eS().equalsIgnoreCase(node.eSLabel())) {
                found = true;
            }
        }
        nc.release();
        return found;
    }

    public StringBuffer getSenderReferenceData()
    {
        // Returns the same buffer object, so changes made by the caller show up here.
        return srid;
    }

}
