/*
 * Decodes an outbound exit-point byte buffer into a Criteria node on the event, using a field
 * layout loaded from the fact map for the program and exit point. hdlOutboundEvent walks the
 * layout's named structs with a running byte offset. Char fields go through a shared CharConverter
 * and packed fields through AS400PackedDecimal. Some structs reset the offset and others continue
 * from where the previous struct left it. It then clones the layout's Events onto the event and,
 * when BODNames exist, calls updateBodNames, which builds or adjusts one PriorityElement per BOD
 * name and lets overRidePriority apply the thread pool's per-exit-point settings.
 */
package com.branerix.xmg.runtime;

import com.ibm.as400.access.AS400PackedDecimal;
import com.ibm.as400.access.CharConverter;
import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;

public class EventConv {

    /**
     * Created on demand in hdlOutboundEvent and set back to null at the end of that method, so
     * each call loads the layout afresh.
     */
    FactMap factMap;

    /**
     * Built from the code page of the first call that meets a char field and then kept for later
     * calls, so a later call with a different code page still converts with this one. It stays
     * null if the code page is unsupported, and char fields are then skipped.
     */
    CharConverter cc;

    /**
     *  Appends a copy of the BOD names to the event, filling in or updating
     *  each priority element.
     */
    public void updateBodNames(NugCur ui, NugCur x) {
        // Works on a clone of the layout's BOD name list; the clone's children are edited in place
        // below and the clone itself is appended to the event at the end.
        Nug dl = (Nug) x.getL(lBodNames).clone();
        NugCur dx = NugCur.getInst(dl);
        ui.clear();
            Nug sys = ui.getL(lSYS500X1);
            Nug actN = ui.getL(lCriteria).getL(lAction);
            // The Action text is mapped through its Enumerations by setAction, or is "Add" when
            // the Criteria has no Action.
            String val = setAction(actN);

        int cnt=0;
        // Without a SYS500X1 value, an LXCOutbound node carrying a Soa007 attribute is put at the
        // head of Criteria.
        if (sys==null) {
            Nug soa007 = new Nug("true",lLXCOutbound);
            soa007.setIA(new Nug(true,lSoa007));
            ui.getL(lCriteria).insHead(soa007);
        }
        for (Nug m; (m=dx.getNext())!=null;) {
            ++cnt;
            Nug de = m.getL(lPriorityElement);
            if(de == null) {
                de = new Nug("",lPriorityElement);
                // The noun is the piname text before "Outbound", so "OrderOutbound" gives "Order".
                // A piname without "Outbound" makes indexOf return -1, and substring then throws.
                String ns  = m.getIA(lpiname).eS();
                int outboundIdx = ns.indexOf("Outbound");
                ns = ns.substring(0,outboundIdx);
                de.insTail(new Nug(ns,lNoun));
                de.insTail(new Nug(val,lAction));
                // New elements start with NoDuplicates "F". They get a FromInbound copy of
                // SYS500X1 only when sys is set.
                de.insTail(new Nug("F",lNoDuplicates));
                if (sys != null) de.insTail(new Nug(sys.eS(),lFromInbound));
                m.insTail(de);
            }
            else {
                Nug arule = de.getL(lAction);
                Nug sys2 = de.getL(lFromInbound);
                Nug prior = de.getL(lPriority);
                Nug nod = de.getL(lNoDuplicates);
                // An existing Action that differs from the mapped value, ignoring case, is
                // overwritten.
                if(arule != null && !arule.eS().equalsIgnoreCase(val)) {
                    de.getL(lAction).aS(val);
                }
                // When the recorded FromInbound differs from the current SYS500X1 value, or from
                // "0" if there is none, Priority is dropped and NoDuplicates flips. A value
                // starting with T becomes F, and any other value becomes T.
                if(sys2 != null && !sys2.eS().equalsIgnoreCase(sys == null ? "0" : sys.eS())) {
                    de.delL(lPriority);
                    if (nod.eS().charAt(0)=='T') nod.aS("F");
                    else nod.aS("T");
                }
                // Replacing sys here also affects later BOD names in this loop: one without a
                // PriorityElement then gets FromInbound "0".
                if (sys==null) sys = new Nug("0",lSYS500X1);
                if (sys2 == null) de.insTail(new Nug(sys.eS(),lFromInbound));
                else sys2.aS(sys.eS());
            }
            // Thread pool settings are applied last, so they take precedence over the values set
            // above; the event collection passed in supplies the Program and ExitPoint key.
            overRidePriority(de,ui.getColl());
        }
        // The edited clone becomes the event's BODNames child.
        ui.getColl().insTail(dl);
        dx.release();
    }

    /**
     *  Applies the priority, action, duplicate and key settings configured
     *  for this exit point in the thread pool settings.
     */
    public void overRidePriority(Nug priority,Nug x ) {

        FactMap fm = new FactMap();
        // Settings come from a fresh load of the ThreadPool map on each call, cloned before use.
        Nug mine = (Nug) fm.factLoadMap(lThreadPool).clone();
        NugCur epCur = NugCur.getInst(mine.getL(lExitPointSettings));
        // The key is the event's Program text followed by its ExitPoint text, e.g. "PGMA" and "X1"
        // give "PGMAX1".
        String epn = x.getL(lProgram).eS()+x.getL(lExitPoint).eS();
        Nug xl = Lug.really(epn);
        for(Nug ex; (ex=epCur.getNext())!=null;) {
            // Labels are compared by reference, so a match depends on Lug.really returning the
            // same label node for the same name.
            if(ex.eLabel()==xl) {
                NugCur piC = NugCur.getInst(ex);
                for(Nug pe; (pe=piC.getNext())!=null;) {
                    // Every entry whose Noun equals the element's Noun, ignoring case, replaces
                    // whichever of Priority, Action, NoDuplicates and Keys it defines. With
                    // several matching entries, the last one wins for each.
                    if(priority.getL(lNoun).eS().equalsIgnoreCase(
                        pe.getL(lNoun).eS())) {
                        if(pe.getL(lPriority)!=null) priority.replL(pe.getL(lPriority));
                        if(pe.getL(lAction) !=null) priority.replL(pe.getL(lAction));
                        if(pe.getL(lNoDuplicates) !=null) priority.replL(pe.getL(lNoDuplicates));
                        if(pe.getL(lKeys) !=null) priority.replL(pe.getL(lKeys));
                    }
                }
                piC.release();
            }
        }
        mine = null;
        fm = null;
        epCur.release();
    }

    /**
     * Maps the Action node's text through its Enumerations. The text is replaced by an entry's
     * name attribute when it equals that entry's value attribute, ignoring case. Because val
     * changes inside the loop, later entries are compared with the mapped text: value "A" to name
     * "Add" followed by value "Add" to name "Insert" yields "Insert". Returns "Add" for a null
     * node, and null when the node's text is null.
     */
    public String setAction(Nug actN) {
        if (actN==null) return "Add";
        String val = actN.eS();
        NugCur axC =  NugCur.getInst(actN.getL(lEnumerations));
        for (Nug axx;val!=null&&(axx=axC.getNext())!=null;) {
            Nug ic = axx.getIA(lvalue);
            Nug na = axx.getIA(lname);
            if (val.equalsIgnoreCase(ic.eS())) val = na.eS();
        }
        axC.release();
        return val;
    }


    /**
     * Reads the fields of ba that the layout for this program and exit point describes into a new
     * Criteria child of x, then copies Events and applies BOD names. begin is read only by ARG6
     * and ARG7 to compute their start offsets.
     */
    public void hdlOutboundEvent(byte ba[], Nug x, int begin, String codepage) {

        NugCur z = NugCur.getInst();
        NugCur mac = NugCur.getInst();

        // A bare code page number gets the Cp prefix, e.g. "37" becomes "Cp37", the Java encoding
        // name form that CharConverter takes.
        if (!codepage.startsWith("cp") && !codepage.startsWith("Cp"))
            codepage = "Cp" + codepage;

        String progName = x.getL(lProgram).eS();
        boolean hasSys = x.getL(lSYS500X1) != null;

        // save for later in method...
        int prgramLength = progName.length();

        // Names longer than 10 characters are cut to 10 for the layout lookup, while the original
        // length kept above still drives the extra 8-byte shifts below.
        if (progName.trim().length() > 10) {
            progName = progName.substring(0,10).trim();
        }
        Nug piLabel = Lug.Really(progName + x.getL(lExitPoint).eS());
        if(factMap == null) factMap = new FactMap();
        // mac walks the layout. Its struct entries are handled in stored order, and offset carries
        // over from one to the next.
        mac.setColl(factMap.factLoadMap(piLabel));
        int offset = 0;
        int len = 0;

        Log.addLog(346, progName, null, x, "EventConv.hdlOutboundEvent");

        Nug criteria = new Nug("", lCriteria);
        // Every decoded field is appended to this node in layout order.
        x.insTail(criteria);
        mac.clear();

        for (Nug zz; (zz = mac.getNext()) != null;) {
            // Only struct entries are decoded; struct names other than ARG2 to ARG7 fall through
            // untouched.
            if (zz.eLabel() == lstruct) {
                    if (zz.getIA(lname, "").equalsIgnoreCase("ARG4")) {
                        z.setColl(zz);
                        if (hasSys) {
                            criteria.insTail(x.getL(lSYS500X1));
                            // ARG4 starts at a fixed position that depends on whether SYS500X1 is
                            // present, and the SYS500X1 node goes into Criteria first. With a long
                            // program name the start moves 8 bytes, e.g. 110 becomes 118.
                            offset = 132;
                        } else {
                            offset = 110;
                        }
                        if (prgramLength > 10) {
                            offset = offset + 8;
                        }
                        for (Nug wald; (wald = z.getNext()) != null;) {
                            len = wald.getIA(llength, 0);
                            Nug cl = null;
                            // FILLER fields are not decoded, but their length still advances
                            // offset.
                            if (!wald.getIA(lname, "").equalsIgnoreCase("FILLER")) {
                                cl      = Lug.Really(wald.getIA(lname, ""));
                                if(wald.getIA(ltype, "").equalsIgnoreCase("char")) {
                                    // The converter is made once, with this call's code page. An
                                    // unsupported code page is reported through Lug.buzz and its
                                    // char fields are skipped.
                                    if(cc == null) {

                                        try {
                                            cc = new CharConverter(codepage);
                                        } catch(UnsupportedEncodingException uce) {
                                            Lug.buzz(uce.getMessage());
                                        }

                                    }
                                    if(cc != null) {
                                        Nug wald1 = makeNug(cc, ba, offset, len, cl, codepage);
                                        criteria.insTail(wald1);
                                        addEnumerated(wald, wald1);
                                    }
                                } else if(wald.getIA(
                                    ltype,
                                    "").equalsIgnoreCase("packed")) {
                                    try {
                                        // A packed field of len bytes holds len*2-1 digits plus a
                                        // sign nibble, e.g. 4 bytes give 7 digits; the scale comes
                                        // from the layout's precision attribute.
                                        AS400PackedDecimal apd = new
                                                                 AS400PackedDecimal(len * 2 - 1,
                                            wald.getIA(lprecision).eI());

                                        Nug wald1 = new Nug( (BigDecimal)
                                            apd.toObject(ba, offset),
                                            cl);
                                        addEnumerated(wald, wald1);
                                        criteria.insTail(wald1);
                                    } catch(NumberFormatException e) {
                                        Log.addLog(331, e.getMessage(), "EventConv");
                                        // A bad packed value is logged and ends this struct's
                                        // loop. The remaining ARG4 fields are not read, and offset
                                        // is not advanced past the failed field.
                                        break;
                                    }
                                }
                            }
                            offset = offset + len;
                        }
                    } else if(zz.getIA(lname, "").equalsIgnoreCase("ARG2")) {
                        // ARG2 resets offset to a fixed start, plus 8 for a long program name, and
                        // decodes only its first field.
                        offset = 41;
                        if (prgramLength > 10) {
                            offset = offset + 8;
                        }
                        z.setColl(zz);
                        Nug wald = z.getNext();
                        len = wald.getIA(llength, 0);
                        Nug cl  = Lug.Really(wald.getIA(lname, ""));
                        // Here the converter is used whenever one exists, whatever the field's
                        // type.
                        if(wald.getIA(ltype, "").equalsIgnoreCase("char") && cc == null) {
                            try {
                                cc = new CharConverter(codepage);
                            } catch(UnsupportedEncodingException uce) {
                                Lug.buzz(uce.getMessage());

                            }
                        }
                        if (cc != null) {
                            Nug wald1 = makeNug(cc, ba, offset, len, cl, codepage);
                            addEnumerated(wald, wald1);
                            criteria.insTail(wald1);
                        }
                        offset = offset + len;
                        // Offset then also skips the field's label text plus 3 bytes: a 10-byte
                        // field with a 5-character label, starting at 41, leaves offset at
                        // 41+10+5+3 = 59.
                        offset = offset + wald.getLabel().eS().length() + 3;
                    } else if(zz.getIA(lname, "").equalsIgnoreCase("ARG3")) {
                        // ARG3 starts 14 bytes past wherever the previous struct left offset, so
                        // its result depends on which structs came before it; it decodes only its
                        // first field.
                        offset = offset + 14;
                        z.setColl(zz);
                        Nug wald = z.getNext();
                        len = wald.getIA(llength, 0);
                        Nug cl  = Lug.Really(wald.getIA(lname, ""));
                        if(wald.getIA(ltype, "").equalsIgnoreCase("char") && cc == null) {
                            try {
                                cc = new CharConverter(codepage);
                            } catch(UnsupportedEncodingException uce) {
                                Lug.buzz(uce.getMessage());
                            }
                        }
                        if(cc != null) {
                            Nug wald1 = makeNug(cc, ba, offset, len, cl, codepage);
                            addEnumerated(wald, wald1);
                            criteria.insTail(wald1);
                        }
                        offset = offset + len;
                    }

                    else if(zz.getIA(lname, "").equalsIgnoreCase("ARG5")) {
                        // ARG5 continues from the current offset rather than resetting it.
                        z.setColl(zz);
                        for (Nug wald; (wald = z.getNext()) != null;) {
                            Nug cl = null;
                            len = wald.getIA(llength, 0);
                            if(!wald.getIA(lname, "").equalsIgnoreCase("FILLER")) {
                                cl = Lug.Really(wald.getIA(lname, ""));
                                if(wald.getIA(ltype, "").equalsIgnoreCase("char")) {
                                    if(cc == null) {
                                        try {
                                            cc = new CharConverter(codepage);
                                        } catch(UnsupportedEncodingException uce) {
                                            Lug.buzz(uce.getMessage());

                                        }
                                    }
                                    if(cc != null) {
                                        Nug wald1 = makeNug(cc, ba, offset, len, cl, codepage);
                                        addEnumerated(wald, wald1);
                                        criteria.insTail(wald1);
                                    }
                                }
                                else if(wald.getIA(ltype, "").equalsIgnoreCase("packed")) {
                                    try {

                                        AS400PackedDecimal apd = new
                                            AS400PackedDecimal(len * 2 - 1,
                                            wald.getIA(lprecision).eI());

                                        Nug wald1 = new Nug( (BigDecimal)
                                            apd.toObject(ba, offset),
                                            cl);
                                        addEnumerated(wald, wald1);
                                        criteria.insTail(wald1);
                                    } catch(NumberFormatException e) {
                                        Log.addLog(331, e.getMessage(), "EventConv");
                                        break;
                                    }
                                }
                            }
                            offset = offset + len;
                            // With a long program name, 8 bytes are added after every field, not
                            // once: three 4-byte fields move offset by 3*(4+8) = 36.
                            if (prgramLength > 10) {
                                offset = offset + 8;
                            }
                        }
                    }
                    else if(zz.getIA(lname, "").equalsIgnoreCase("ARG6")) {
                        z.setColl(zz);
                        // ARG6 starts at begin less twice 9499, e.g. begin 20000 gives 1002.
                        offset = begin-9499-9499;
                        for (Nug wald; (wald = z.getNext()) != null;) {
                            Nug cl = null;
                            len = wald.getIA(llength, 0);
                            if(!wald.getIA(lname, "").equalsIgnoreCase("FILLER")) {
                                cl = Lug.Really(wald.getIA(lname, ""));
                                if(wald.getIA(ltype, "").equalsIgnoreCase("char")) {
                                    if(cc == null) {
                                        try {
                                            cc = new CharConverter(codepage);
                                        } catch(UnsupportedEncodingException uce) {
                                            Lug.buzz(uce.getMessage());

                                        }
                                    }
                                    if(cc != null) {
                                        Nug wald1 = makeNug(cc, ba, offset, len, cl, codepage);
                                        addEnumerated(wald, wald1);
                                        criteria.insTail(wald1);
                                    }
                                } else if(wald.getIA(ltype, "").equalsIgnoreCase("packed")) {
                                    try {
                                        AS400PackedDecimal apd = new
                                            AS400PackedDecimal(len * 2 - 1,
                                            wald.getIA(lprecision).eI());
                                        Nug wald1 = new Nug( (BigDecimal)
                                            apd.toObject(ba, offset),
                                            cl);
                                        addEnumerated(wald, wald1);
                                        criteria.insTail(wald1);
                                    } catch(NumberFormatException e) {
                                        Log.addLog(331, e.getMessage(), "EventConv");
                                        break;
                                    }
                                }
                            }
                            offset = offset + len;
                        }
                    }
                    else if(zz.getIA(lname, "").equalsIgnoreCase("ARG7")) {
                        z.setColl(zz);
                        // ARG7 starts at begin less 9499, e.g. 20000 gives 10501, and marks the
                        // Criteria with Trigger "true".
                        offset = begin-9499;
                        criteria.insTail(new Nug("true", lTrigger));
                        for (Nug wald; (wald = z.getNext()) != null;) {
                            Nug cl = null;
                            len = wald.getIA(llength, 0);
                            if(!wald.getIA(lname, "").equalsIgnoreCase("FILLER")) {
                                cl = Lug.Really(wald.getIA(lname, ""));
                                if(wald.getIA(ltype, "").equalsIgnoreCase("char")) {
                                    if(cc == null) {
                                        try {
                                            cc = new CharConverter(codepage);
                                        } catch(UnsupportedEncodingException uce) {
                                            Lug.buzz(uce.getMessage());

                                        }
                                    }
                                    if(cc != null) {
                                        Nug wald1 = makeNug(cc, ba, offset, len, cl, codepage);
                                        addEnumerated(wald, wald1);
                                        criteria.insTail(wald1);
                                    }
                                } else if(wald.getIA(ltype, "").equalsIgnoreCase("packed")) {
                                    try {
                                        AS400PackedDecimal apd = new
                                            AS400PackedDecimal(len * 2 - 1,
                                            wald.getIA(lprecision).eI());
                                        Nug wald1 = new Nug( (BigDecimal)
                                            apd.toObject(ba, offset),
                                            cl);
                                        addEnumerated(wald, wald1);
                                        criteria.insTail(wald1);
                                    } catch(NumberFormatException e) {
                                        Log.addLog(331, e.getMessage(), "EventConv");
                                        break;
                                    }
                                }
                            }
                            offset = offset + len;
                        }
                    }
            }
        }
        Nug evs = null;
        if((evs = mac.getL(lEvents)) != null) {
            // Events from the layout are cloned onto the event.
            x.insTail( (Nug) evs.clone());
        }

        if( (evs = mac.getL(lBodNames)) != null) {
            NugCur ui = NugCur.getInst(x);
            // updateBodNames reads BODNames through mac and edits the event through ui.
            updateBodNames(ui,mac);
            ui.release();
        }
        Log.addLog(347, x, "EventConv.hdlOutboundEvent");

        // Dropping factMap makes the next call reload the layout; cc is kept.
        factMap = null;
        mac.release();
        z.release();
    }

    /**
     * Only when the layout entry's eventField attribute reads "true", ignoring case, does this
     * copy that attribute onto the decoded node and append a clone of the entry's Enumerations
     * under it; otherwise wald is left as is.
     */
    public void addEnumerated(Nug entry, Nug wald) {
        Nug evfieldName = entry.getIA(leventField);
        Nug enums = entry.getL(lEnumerations);
        if (evfieldName != null && evfieldName.eS().equalsIgnoreCase("true")) {
            wald.setIA(evfieldName);
            if (enums != null) {
                wald.insTail((Nug) enums.clone());
            }
        }
    }

    /**
     * Converts len bytes at offset to text with cc and trims trailing spaces; a null conversion
     * gives an empty string.
     */
    public Nug makeNug(CharConverter cc, byte[] reg, int offset,
                          int len, Nug cl, String format) {
        String line = cc.byteArrayToString(reg, offset, len);
        // isblk records whether the text began with a space, so that a field trimming to nothing
        // can come back as a single space.
        boolean isblk = (line != null && line.charAt(0) == 0x20);
        if (line != null) {
            line = removeTrailingBlanks(new StringBuffer(line));
            if (isblk && line.length() == 0) {
                line = " ";
            }
        } else {
            line = "";
        }



        Nug wald1 = new Nug(line, cl);
        return wald1;
    }

    /**
     * Scans back from the end for the last character other than 0x20 and returns everything up to
     * it, so "AB  " gives "AB". Only the space character is trimmed; tabs or NUL stay. When there
     * is no such character, as with empty or all-space text, pos stays -1 and the text is returned
     * unchanged.
     */
    public String removeTrailingBlanks(StringBuffer line) {
        boolean stop = false;
        int pos = -1;
        for(int i = line.length() - 1; !stop && i >= 0; --i) {
            char c = line.charAt(i);
            int code = (int) c;
            if(code != 0x20) {
                stop = true; // reached end of trailing blanks
                pos = i;
            }
        }
        if(pos > -1) {
            return line.substring(0, pos+1);
        } else {
            return line.toString();
        }
    }

    /**
     * Returns true as soon as the cursor yields an entry named ARG7, ignoring case. The cursor is
     * left just past that entry, or at the end when there is no match.
     */
    public boolean fromTrigger(NugCur z) {

        boolean trigger = false;
        for(Nug wald; (wald = z.getNext()) != null; ) {
            if(wald.getIA(lname, "").equalsIgnoreCase("ARG7")) {
                trigger = true;
                break;
            }
        }
        return trigger;

    }

    // static globals


    public static final Nug lExitPoint     = Lug.Really("ExitPoint");
    /**
     * Label keys for node and attribute lookups in this class. Each is fetched once, and
     * overRidePriority matches node labels by reference.
     */
    public static final Nug lProgram     = Lug.Really("Program");
    public static final Nug lSYS500X1 = Lug.really("SYS500X1");
    public static final Nug lCriteria    = Lug.Really("Criteria");
    public static final Nug lstruct      = Lug.Really("struct");
    public static final Nug lname        = Lug.Really("name");
    public static final Nug ltype        = Lug.Really("type");
    public static final Nug llength      = Lug.Really("length");
    public static final Nug lprecision   = Lug.Really("precision");
    public static final Nug lEvents = Lug.Really("Events");
    public static final Nug lactionCode  = Lug.Really("actionCode");
    public static final Nug leventField  = Lug.Really("eventField");
    public static final Nug lBodNames = Lug.Really("BODNames");
    public static final Nug lEnumerations = Lug.Really("Enumerations");
    public static final Nug lTrigger = Lug.Really("Trigger");
    public static final Nug lPriorityElement = Lug.Really(
        "PriorityElement");
    public static final Nug lpiname = Lug.Really("piname");
    public static final Nug lNoun = Lug.Really("Noun");
    public static final Nug lAction = Lug.Really("Action");
    public static final Nug lNoDuplicates = Lug.Really("NoDuplicates");
    public static final Nug lFromInbound = Lug.Really("FromInbound");
    public static final Nug lvalue    = Lug.Really("value");
    public static final Nug lPriority    = Lug.Really("Priority");
    public static final Nug lExitPointSettings    = Lug.really("ExitPointSettings");
    public static final Nug lThreadPool    = Lug.really("ThreadPool");
    public static final Nug lKeys    = Lug.really("Keys");
    public static final Nug lLXCOutbound = Lug.Really("LXCOutbound");
    public static final Nug lSoa007 = Lug.Really("Soa007");

}
