package com.branerix.xmg.runtime;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

public class BobXMe implements RoutSockListener {
    protected FactSock bpcsFS;
    protected MsgXCtrl msgXCtrl;
    private Nug retMsg;
    private Nug fullMsg;
    private LXBODTranslation LXBODTranslator;
    /**
     * -1 and 0 both mean lengths are counted in characters.
     */
    private int codepage = -1;
    /**
     * These are built on first use in getEncodedLen and reused for the later calls.
     */
    ByteArrayOutputStream sbaos;
    OutputStreamWriter sosw;
    BufferedWriter sbw;

    public static final Nug lPath = Lug.really("Path");
    public static final Nug lReply = Lug.really("Reply");
    public static final Nug lPathDefinition = Lug.really("PathDefinition");
    public static final Nug lxpath = Lug.really("xpath");
    public static final Nug lAttribute = Lug.really("Attribute");
    public static final Nug lname = Lug.really("name");
    public static final Nug lEqual = Lug.really("Equal");

    public static final Nug ltranslate = Lug.really("translate");
    public static final Nug lexecuteProgram = Lug.really("executeProgram");
    public static final Nug lmethod = Lug.really("method");
    public static final Nug lfield = Lug.really("field");
    public static final Nug ltype = Lug.really("type");
    public static final Nug ldefaultValue = Lug.really("defaultValue");
    public static final Nug lschemeAgencyID = Lug.really("schemeAgencyID");
    public static final Nug lmessageId = Lug.really("messageId");

    public void checkChidlren(Nug current , String child , String s , Nug cLabel , String ss , Nug returnN) {
        boolean found = false;
        String temp = null;
        Nug nxt = null;
        String attr = null;
        String equal = null;
        String newChild = null;
        StringTokenizer t = new StringTokenizer(ss, ".");
        NugCur nc = NugCur.getInst(current);

        // This skips tokens up to and including child, compared without case, and then takes the
        // next one. Example: ss "A.B.C" with child "B" gives "C". If child never occurs, the last
        // token is used.
        while((t.hasMoreTokens()) && ((newChild == null) || (!(newChild.equalsIgnoreCase(child))))) {
            newChild = t.nextToken();
        }
        if (t.hasMoreTokens()){
            newChild = t.nextToken();
        }
        int atti = newChild.indexOf('@');
        attr = getAttribute(newChild);
        equal = getEqual(newChild);

        if (atti != -1) {
            temp = newChild.substring(0 , atti);
        } else {
            temp = newChild;
        }
        // The scan stops at the first matching child on this level.
        while((!found) && ((nxt = nc.getNext()) != null)) {
            if (nxt.eSLabel().equals(temp)) {
                // The search descends only while the match has children and the path goes on.
                // Example: s "A.B.C" with temp "B" resets ss to "B.C".
                if ((nxt.getHead() != null) && (t.hasMoreTokens())) {
                    int k = s.indexOf("." + temp);
                    if (k != -1) {
                        ss = s.substring(k + 1);
                    } else {
                        ss = s;
                    }
                    checkChidlren(nxt, newChild, s, cLabel, ss, returnN);
                } else {
                    // SOR nouns have their value replaced with the LX value before the match
                    // checks.
                    if (isSorNoun(nxt)) {
                        fetchLxFromSor(nxt);
                    }
                    // A node tagged with an LX scheme agency matches without any attribute test.
                    if (isLxSystemId(nxt)) {
                        found = true;
                    } else {
                        if (attr != null && !found) {
                            found = isAttribute(attr, equal, nxt);
                            if (found && equal == null) {
                                Nug n = Lug.really(attr);
                                Nug y = current.getIA(n);
                                // The attribute value from current is copied onto the match only
                                // when the path has '@' and cLabel has no messageId.
                                if ((y != null) && (s.indexOf('@') != -1) && (cLabel.getIA(lmessageId) == null)) {
                                    nxt.insHead(new Nug(y.eS() , lAttribute));
                                }
                            }
                        } else {
                            found = true;
                        }
                    }
                    if (found) {
                        if (returnN != null) {
                            returnN.insTail(nxt);
                        } else {
                            returnN = new Nug("" , lReply);
                            returnN.insTail(nxt);
                        }
                    }
                }
            }
        }
        nc.release();
    }

    public boolean isSorNoun(Nug n) {
        Nug translate = n.getIA(ltranslate);
        return (translate != null) && (translate.eS().equalsIgnoreCase("sorlxxref"));
    }

    public void fetchLxFromSor(Nug n) {
        if (LXBODTranslator == null) {
            LXBODTranslator = new LXBODTranslation(msgXCtrl.getSecStuff());
        }
        n.aS(LXBODTranslator.getSorToLxValue(n.eS(), "", "", fullMsg.eSLabel()));
    }

    public boolean isLxSystemId(Nug n) {
        if (n == null) {
            return false;
        }
        Nug x = n.getIA(lschemeAgencyID);
        return (x != null) && (x.eS().startsWith("infor.lx."));
    }

    /**
     * Returns a clone of the last child whose first child is an LX system id; otherwise x is
     * returned unchanged.
     */
    public Nug checkForSystemId(Nug x , String child , Nug parent) {
            NugCur nc = NugCur.getInst(parent);
            Nug nxt = null;
            Nug y = null;
            if (parent != null) {
                nc.setColl(parent);
                while((nxt = nc.getNext()) != null){
                    y = nxt.getHead();
                    if (isLxSystemId(y)) {
                        x = (Nug)nxt.clone();
                    }
                }
            }
            nc.release();
            return x;
    }

    /**
     * The rules are: an absent attribute gives false, and a null equal gives true. ":lid" must
     * exactly equal the current LID, and any other ':' value gives false. Otherwise the match
     * ignores case. An empty equal throws at charAt(0).
     */
    public boolean isAttribute(String attr , String equal , Nug x) {
        Nug n = new Nug("", Lug.really(attr));
        Nug xx = x.getIA(n.eLabel());
        if (xx == null) {
            return false;
        } else {
            if ((equal != null) && (equal.charAt(0) == ':')) {
                if (equal.startsWith(":lid")) {
                    if (LXBODTranslator == null) {
                        LXBODTranslator = new LXBODTranslation(msgXCtrl.getSecStuff());
                    }
                    String val = LXBODTranslator.getLID();
                    if ((xx != null) && (val.equals(xx.eS()))) {
                        return true;
                    }
                    return false;
                } else {
                    return false;
                }
            } else if ((equal != null) && (!(equal.equalsIgnoreCase(xx.eS())))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Example: Item@type="x" gives type, and Item@type also gives type.
     */
    public String getAttribute(String child) {
        if (child != null) {
            int attI = child.indexOf('@');
            int eqI = child.indexOf('=');
            if (attI != -1 && eqI != -1) {
                return child.substring(attI + 1 , eqI);
            } else if (attI != -1) {
                return child.substring(attI + 1);
            }
        }
        return null;
    }

    public String getEqual(String child) {
        if (child != null) {
            int eqI = child.indexOf('=');
            if (eqI != -1) {
                String s1 = child.substring(eqI + 1);
                StringBuffer equal = new StringBuffer();
                for (int k = 0; k < s1.length(); k++) {
                    if ((s1.charAt(k)) != '"') {
                        equal.append(s1.charAt(k));
                    }
                }
                return equal.toString();
            }
        }
        return null;
    }

    public Nug fetchSystemVarible(Nug equal) {
        if ((equal != null) && (equal.eS().startsWith(":lid"))) {
            if (LXBODTranslator == null) {
                LXBODTranslator = new LXBODTranslation(msgXCtrl.getSecStuff());
            }
            equal.aS(LXBODTranslator.getLID());
        }
        return equal;
    }

    /**
     * The Path is built once, from the xpath attribute first or else from PathDefinition. It is
     * then kept on mapEle, so later calls reuse it.
     */
    protected Nug getPathDefinition(Nug mapEle) {
        Nug path = null;
        Nug pathDef = null;

        if (mapEle != null && (path = mapEle.getL(lPath)) == null) {
            if ((pathDef = mapEle.getIA(lxpath)) != null ||
                    (pathDef = mapEle.getL(lPathDefinition)) != null) {
                path = new Nug("", lPath);
                mapEle.insTail(path);
                traversePath(path, pathDef.eS());
            }
        }
        return path;
    }

    protected boolean isSoaMethod(String orgInstructionName) {
        return (orgInstructionName != null && (orgInstructionName.equalsIgnoreCase("add") ||
                orgInstructionName.equalsIgnoreCase("change") || orgInstructionName.equalsIgnoreCase("delete") || orgInstructionName.equalsIgnoreCase("replace")));
    }

    /*
    * Recursively builds a nested chain of Nugs from a dot separated path, which may carry
    * @attribute and @attribute="value" parts that are stored as Attribute and Equal on the current level.
    */
    public Nug traversePath(Nug path , String s) {
        int ind = 0;
        int aind = -1;
        int eind = -1;
        Nug cLevel = null;
        Nug cPath = path;

        // Only the part before the first '@' is split on dots. Example: A.B@c="d".E gives A > B,
        // with Attribute c and Equal d on B, and then E nested under B.
        int len = (aind = s.indexOf("@")) > -1 ? aind : s.length();
        for (int i = 0; i < len; i = ind + 1) {
            if (((ind = s.indexOf('.' , i)) < 0) || (ind > len)) {
                ind = len;
            }
            // A leading dot gives ind 0, so no empty level is created for it.
            if (ind > 0) {
                String cut = s.substring(i , ind);
                cLevel = new Nug("" , Lug.really(cut));
                cPath.insTail(cLevel);
                cPath = cLevel;
            }
        }
        if (aind >= 0) {
            String subs = s.substring(aind + 1 , s.length());
            if ((eind = subs.indexOf("=")) > -1) {
                int spind = 0;
                // A blank before '=' ends the attribute name, so @c ="d" still names c.
                if (((spind = subs.indexOf(" ")) > -1) && (spind < eind)) {
                    eind = spind;
                }
                cPath.setIA(lAttribute , Lug.really(subs.substring(0 , eind)));
                if ((eind + 1) < subs.length()) {
                    subs = subs.substring(eind + 1);
                } else {
                    subs = null;
                }
                // The value starts after the first quote, or after '=' if there is no quote, and
                // runs to the next quote or to the end.
                if ((subs != null) && (((eind = subs.indexOf("\"")) > -1) || ((eind = subs.indexOf("=")) > -1))) {
                    subs = subs.substring(eind + 1 , subs.length());
                    if ((eind = subs.indexOf("\"")) < 0) {
                        eind = subs.length();
                    }
                    cPath.setIA(lEqual , subs.substring(0 , eind));
                }
                // Text after the closing quote is parsed again on the same level; a leading dot
                // there is skipped by line 250.
                if ((subs != null) && ((eind + 1) < subs.length())) {
                    subs = subs.substring(eind + 1);
                } else {
                    subs = null;
                }
                if (subs != null) {
                    traversePath(cPath , subs);
                }
            } else if (((eind = subs.indexOf(".")) >= 0) || ((eind = subs.indexOf("@")) >= 0)) {
                cPath.setIA(lAttribute , Lug.really(subs.substring(0 , eind)));
                if ((eind + 1) < subs.length()) {
                    traversePath(cPath , subs.substring(eind + 1));
                }
            } else {
                cPath.setIA(lAttribute , Lug.really(subs));
            }
        }
        return path;
    }

    /*
    * This method switches from a linear path in the xml to a nested path in the xml
    */
    protected Nug setPathValue(Nug fullMsg , Nug cLabel , Nug value) {
        return setPathValue(fullMsg , cLabel , value , true , false);
    }

    /**
     * This walks the path levels from fullMsg down and creates any level that is missing.
     * completePath forces a new node at every level. The leaf takes the path's label. With
     * insHead, an existing node with that label is replaced; without it, the value is always
     * appended. With no path, the value goes to the head of fullMsg. Returns null when fullMsg or
     * cLabel is null.
     */
    protected Nug setPathValue(Nug fullMsg , Nug cLabel , Nug value , boolean insHead , boolean completePath) {
        Nug r = null;
        boolean done = false;

        if (fullMsg != null && cLabel != null) {
            NugCur nc = NugCur.getInst();
            NugCur ncpd = NugCur.getInst();
            Nug path = null;

            if ((path = getPathDefinition(cLabel)) != null) {
                Nug c = fullMsg;
                nc = path.getNCColl();
                Nug pathLabel = null;
                while (!done && (pathLabel = nc.getHead()) != null) {
                    ncpd.setColl(pathLabel);
                    Nug nextLevel = null;
                    if (pathLabel.eLabel() != value.eLabel() && (nextLevel = ncpd.getHead()) != null) {
                        if (completePath || (r = c.getL(pathLabel.eLabel())) == null) {
                            r = new Nug("", pathLabel.eLabel());
                            if (insHead){
                                c.insHead(r);
                            }else{
                                c.insTail(r);
                            }
                        }
                        c = r;
                        // Moving the cursor into pathLabel makes the next getHead read the
                        // following nested level.
                        nc.setColl(pathLabel);
                    } else {
                        if (pathLabel != null && pathLabel.eLabel() != value.eLabel()) {
                            value.aLabel(pathLabel.eLabel());
                        }
                        if (insHead){
                            if (c.getL(value.eLabel()) != null){
                                c.replL(value);
                            }else{
                                c.insHead(value);
                            }
                        }else{
                            c.insTail(value);
                        }
                        done = true;
                    }
                }
            } else {
                fullMsg.insHead(value);
            }
            nc.release();
            ncpd.release();
            return value;
        }
        return r;
    }

    /**
     * Returns the first node, from the cursor's current position, whose attrib label carries
     * exactly attrib's value; the cursor is left past it.
     */
    private Nug fndAttrib(NugCur nc , Nug attrib) {
        Nug r = null;
        Nug cattrib = null;
        Nug c = null;
        if (nc != null && attrib != null) {
            while (r == null && (c = nc.getNext()) != null) {
                if ((cattrib = c.getIA(attrib.eLabel())) != null) {
                    if (attrib.eS().equals(cattrib.eS())) {
                        r = c;
                    }
                }
            }
        }
        return r;
    }

    private void breakLines(Nug container , Nug concatLabel , Nug note , int len) {
        if (container == null || concatLabel == null || note == null) {
            return;
        }
        String es = note.eS();
        // The note keeps an empty value; the text goes only into the clones appended to container.
        note.aS("");
        int totLen = es.length();
        if (totLen == 0) {
            return;
        }
        int blen = 0;
        int elen = len > totLen ? totLen : len;
        Nug cNote = null;
        // each piece is cut at the last blank within len characters
        while (elen <= totLen) {
            cNote = (Nug) note.clone();
            int lastBlank = es.substring(blen , elen).lastIndexOf(' ');
            if (elen != totLen && lastBlank > 0) {
                // Each piece is cut at the last blank inside the window, and that blank starts the
                // next piece. Example: "aaa bbb ccc" with len 5 gives "aaa", " bbb", " ccc". A
                // blank at window position 0 does not cause a cut.
                elen -= (len - lastBlank);
            }
            cNote.aS(es.substring(blen , elen));
            container.insTail(cNote);
            if (elen >= totLen) {
                // Pushing elen past totLen is what ends the loop after the last piece.
                elen += 1;
            } else {
                blen = elen;
                elen += len;
                if (elen > totLen) {
                    elen = totLen;
                }
            }
        }
    }

    /**
     * When s fits, this returns the encoded byte count. With truncate it returns how many
     * characters fit in maxLength bytes. Without truncate it returns s.length() if that is at most
     * maxLength, and otherwise -1. Any negative result also reports -103.
     */
    public int getEncodedLen(String s , int maxLength , boolean truncate , String ref) {
        int r = s.length();
        int count = r;
        // The number is zero padded below 100, so 37 becomes "Cp037" and 500 stays "Cp500".
        String scodepage = "Cp" + (codepage < 100? "0":"") + codepage;

        try{
            // Codepages 0 and -1 skip encoding, so the byte count equals the character count.
            if (codepage != 0 && codepage != -1) {
                if (sosw == null){
                    sbaos = new ByteArrayOutputStream();
                    sosw = new OutputStreamWriter(sbaos , scodepage);
                    if (sosw != null){
                        sbw = new BufferedWriter(sosw);
                    }
                }
                // byte length of s in the codepage
                sbw.write(s, 0, s.length());
                sbw.flush();
                count = sbaos.size();
                // The buffer is reset after each measurement so that the next size() covers only
                // the next write.
                sbaos.reset();
            }else{
                count = r;
            }
            if (count > maxLength) {
                if (truncate) {
                    while (count > maxLength && r > 0){
                        r--;
                        if (sbw != null) {
                            sbw.write(s, 0, r);
                            sbw.flush();
                            count = sbaos.size();
                            sbaos.reset();
                        } else {
                            count = r;
                        }
                    }
                } else if (s.length() <= maxLength) {
                    r = s.length();
                } else {
                    r = -1;
                }
            } else {
                r = count;
            }
        } catch (UnsupportedEncodingException uee) {
            Lug.buzz("RoutSockr" , "send unsupported encoding scheme : " + scodepage);
            msgXCtrl.reportError(retMsg , -116 , "getEncodeLen" , null);
            r = -1;
        }
        catch (IOException ioe){
            r = -1;
        }
        if (r < 0) {
            msgXCtrl.reportError(retMsg , -103 , "getEncodeLen " + maxLength + ":" + s + " " + ref , null);
        }
        return r;
    }

    public String getPcmlDateTime(Nug instruction , String value , int fieldLen , boolean time) {
        String rvalue = null;
        NugCur nc = NugCur.getInst();
        // Only a SOAPIHandler document is handled; for any other document the result is null.
        if (msgXCtrl.getBpcsDoc().getClass().getName().indexOf("SOAPIHandler") > -1) {
            SOAPIHandler soa = (SOAPIHandler) msgXCtrl.getBpcsDoc();
            Nug myinst = soa.getExpressionEvaluator().fetchInstruction(instruction.getIA(lname).eS() , 5);
            Nug buffy = new Nug(myinst.getIA(lmethod , "") , Lug.really(myinst.getIA(lexecuteProgram , "")));
            nc.setColl(myinst);
            boolean nopcml = false;
            Nug n = null;
            while ((n = nc.getNext()) != null) {
                String fname = n.getIA(lfield , "");
                int ind = 0;
                if ((ind = fname.lastIndexOf('.')) > -1) {
                    fname = fname.substring(ind + 1);
                }
                if (n.getIA(lxpath) != null) {
                    Nug val = null;
                    if ((val = getPathValue(fullMsg , n)) != null) {
                        if (n.getIA(lfield , "").equalsIgnoreCase("ZPFDAT")) {
                            Nug lXPFDAT = Lug.really(fname);
                            buffy.insTail(new Nug(getCYMD(val.eS() , 10) , lXPFDAT));
                            // Values of length 20 or more, other than 10, skip local formatting
                            // and leave nopcml unchanged.
                            if (val.eS().length() != 10 && val.eS().length() >= 20) {
                                continue;
                            }
                            nopcml = true;
                            // A ZPA of 1 gives YYMMDD and 3 gives DDMMYY; anything else gives
                            // MMDDYY. The digits come from the CCYYMMDD value.
                            int izpa = bpcsFS.getZPA();
                            String pdat = buffy.getL(lXPFDAT).eS();
                            String month = "";
                            String day = "";
                            String y = "";
                            if (pdat != null && pdat.trim().length() > 0 && !pdat.equals("0")) {
                                y = pdat.substring(2 , 4);
                                month = pdat.substring(4 , 6);
                                day = pdat.substring(6 , 8);
                            }
                            if (izpa == 1) {
                                rvalue = y + month + day;
                            } else if (izpa == 3) {
                                rvalue = day + month + y;
                            } else {
                                rvalue = month + day + y;
                            }
                        } else if (n.getIA(lfield , "").equalsIgnoreCase("ZPFTIM")) {
                            buffy.insTail(new Nug(getCYMDTime(val.eS()) , Lug.really(fname)));
                        } else {
                            buffy.insTail(new Nug(val.eS() , Lug.really(fname)));
                        }
                    }
                } else if (n.getIA(ltype , "").equalsIgnoreCase("constant")) {
                    buffy.insTail(new Nug(n.getIA(ldefaultValue , "") , Lug.really(fname)));
                }
            }
            // The program is called only when no date was formatted locally; a nonzero error code
            // leaves the result null.
            if (!nopcml) {
                soa.sendBpcs(buffy);
                if (LxLocalDataArea.getErrorCode(buffy) == 0) {
                    if (time) {
                        rvalue = LxLocalDataArea.getLocalTime(buffy);
                    } else if (fieldLen < 10) {
                        rvalue = LxLocalDataArea.getLocalShortDate(buffy);
                    } else {
                        rvalue = LxLocalDataArea.getLocalDate(buffy);
                    }
                }
            }
        }
        nc.release();
        return rvalue;
    }

    protected int getDecimalSep() {
        String def_user = bpcsFS.getUser();
        String ovr = bpcsFS.getLXUser();
        // DecimalFormat in the security data wins. Otherwise the override user is used when it
        // differs from the default user. The result is 0 when neither applies.
        Nug dec_sep = msgXCtrl.getSecStuff().getL(Lug.Really("DecimalFormat"));
        if (dec_sep != null) {
            return dec_sep.eI();
        } else {
            if (def_user != null && def_user.trim().length() > 0) {
                if (ovr != null && def_user.trim().equalsIgnoreCase(ovr.trim())) {
                    return getDecimalSeparator(def_user);
                } else {
                    if (ovr != null) {
                        return getDecimalSeparator(ovr);
                    }
                }
            }
        }
        return 0;
    }

    public int getDateFormat() {
        String def_user = bpcsFS.getUser();
        String ovr = bpcsFS.getLXUser();
        if (def_user != null && def_user.trim().length() > 0) {
            if (ovr != null && def_user.trim().equalsIgnoreCase(ovr.trim())) {
                return getDecimalSeparator(def_user);
            } else {
                if (ovr != null) {
                    return getDecimalSeparator(ovr);
                }
            }
        }
        return 1;
    }

    /**
     * Input of 10 or more characters is read as CCYY-MM-DD, and 8 characters as CCYYMMDD. A small
     * yearLength keeps two year digits. Any other length gives "000000".
     */
    public String getCYMD(String ev , int yearLength) {
        String year = null;
        String month = null;
        String day = null;
        String out = null;
        if (ev.length() >= 10) {
            if (yearLength < 10) {
                year = ev.substring(2 , 4);
            } else {
                year = ev.substring(0 , 4);
            }
            month = ev.substring(5 , 7);
            day = ev.substring(8 , 10);
        } else if (ev.length() == 8) {
            if (yearLength <= 8) {
                year = ev.substring(2 , 4);
            } else {
                year = ev.substring(0 , 4);
            }
            month = ev.substring(4 , 6);
            day = ev.substring(6 , 8);
        } else {
            day = "00";
            month = "00";
            year = "00";
        }
        out = year + month + day;
        return out;
    }

    /**
     * Input of 19 or more characters reads hh, mm and ss at offsets 11, 14 and 17. An 8-character
     * input is read as hh:mm:ss. Anything else gives "000000".
     */
    public String getCYMDTime(String ev) {
        String out = null;
        if (ev.length() >= 19) {
            out = ev.substring(11 , 13) + ev.substring(14 , 16) + ev.substring(17 , 19);
        } else if (ev.length() == 8) {
            out = ev.substring(0 , 2) + ev.substring(3 , 5) + ev.substring(6 , 8);
        } else {
            out = "000000";
        }
        return out;
    }
}
