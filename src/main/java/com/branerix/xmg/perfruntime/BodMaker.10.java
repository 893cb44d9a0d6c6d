package com.branerix.xmg.perfruntime;
import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import com.branerix.xmg.runtime.BpcsDoc;
import com.branerix.xmg.runtime.FactCrossReference;
import java.util.StringTokenizer;

/**
 * Builds outbound BOD elements by copying, computing, sorting and pruning nodes addressed by
 * dotted paths such as "a.b.c".
 */
public class BodMaker extends BpcsDoc {
    public static final Nug ltype = Lug.Really("type");
    public static final Nug lname = Lug.Really("name");
    public static final Nug lExecuteInstruction = Lug.Really("ExecuteInstruction");
    public static final Nug ltranslation = Lug.Really("translation");
    public static final Nug lfield = Lug.Really("field");
    public static final Nug lxpath = Lug.Really("xpath");
    public static final Nug lvalue = Lug.Really("value");
    public static final Nug lDateTime = Lug.Really("DateTime");
    public static final Nug lSimpleExpression = Lug.Really("SimpleExpression");
    public static final Nug lExpression = Lug.Really("Expression");
    public static final Nug loperator = Lug.Really("operator");
    public static final Nug lvariable1 = Lug.Really("variable1");
    public static final Nug lvariable2 = Lug.Really("variable2");
    public static final Nug lAddress = Lug.Really("Address");
    public static final Nug llanguageID = Lug.Really("languageID");
    public static final Nug lsequence = Lug.Really("sequence");
    public Nug lNormal = Lug.Really("Normal");
    private NugCur rootC = null;
    private String noun = null;
    /**
     * Selects the header tree instead of lines in sortMe and removeParent.
     */
    boolean processingHeader = false;

    /**
     * Copies an attribute, an element or a whole element with its children
     * from copyFromMe to the path given by elPath.
     *
     * copyFromMe is the thing to copy
     * fromChildName is the string name of the thing to copy
     * parentN is the parent used when no valid path exists
     * child is the element whose label is used for created elements
     */

    public void copyToPath(
    	Nug copyFromMe,
    	String fromChildName,
    	Nug parentN,
    	Nug child,
    	Nug elPath,
    	Nug elXpath , //whole xapth from outbound is this a header or a line
    	Nug wrkEl, 
    	Nug lines
    ) {

        //get the target xpath

        Nug p = null;
        Nug toElement = elPath;
        String myattrb = null;

        String toPath = toElement.eS();
        Nug remove = wrkEl.getL(lNormal);
        String toElName = toPath;
        String pathtoEl = toPath;
        boolean exists = false;
        int att = fromChildName.indexOf("@");
        if (att != -1) {
            myattrb = fromChildName.substring(att + 1);
        }
        boolean copied = false;
        // 46 is the character code of '.', so for "a.b.c" toElName becomes "c" and pathtoEl "a.b".
        // A path with no dot, or with a dot only at index 0, keeps the whole text in both.
        int lastI = toPath.lastIndexOf(46);
        if (lastI > 0) {
            toElName = toPath.substring(lastI + 1);
            pathtoEl = toPath.substring(0, lastI);

        }
        StringTokenizer st =
            new StringTokenizer(pathtoEl, ".");
        String tok = null;
        // The header tree is tried first, and lines only when the path is not in the header. If
        // neither holds it, the fallback branch below is used and p stays null.
        exists = pathInHeader(pathtoEl, rootC.getColl());
        if (exists) {
            p = rootC.getColl();
        } else {
            exists = pathInLine(pathtoEl, lines);
            if (exists) {
                p = lines;
            }
        }

        if (exists) {
            while (st.hasMoreTokens()) {
                tok = st.nextToken();
                Nug ltok = Lug.really(tok);
                if (p.getL(ltok) != null) {
                    // if the last child in the xpath is different than from child and the attribute isn't specified then move to the child
                    if (! st.hasMoreTokens() && att != -1) {
                        p = getOcurrence(p, ltok, fromChildName);
                     } else {
                         p = getLastOcurrence(p, ltok);
                     }
                }
            }

            NugCur nc = NugCur.getInst(copyFromMe);
            Nug x = null;
            // copy attribute, element or whole element with all children
            //if copying attribute copy all existing attributes
            if (p.eLabel() == copyFromMe.eLabel()) {

                Nug att1  = copyFromMe.getInstaTellMe();
                NugCur att1n = NugCur.getInst(att1);

                while((x = att1n.getNext()) != null) {
                    if (p.getIA(x) == null) {
                        p.setIA(x);
                    }
                }
                att1n.release();
            }
            // The source node itself is inserted only when p has no child with its label and the
            // label equals fromChildName exactly. A name with "@" never passes this test.
            if (p.getL(copyFromMe.eLabel()) == null) {
                if (copyFromMe.eSLabel().equals(fromChildName)) {
                    p.insTail(copyFromMe);
                    copied = true;
                }
            }
            
            // The "@attr" suffix is removed only after the exact-label check above, so the loop
            // below compares bare element names. Example: "Party@type" gives myattrb "type" and
            // fromChildName "Party".
            if (att != -1) {
                fromChildName = fromChildName.substring(0,att);
            }
            while ((!copied) && (x = nc.getNext()) != null) {
                // A new element is created only when the target's last segment differs from the
                // source name. Its value comes from x and its label from child.
                if (x.eSLabel().equals(fromChildName ) && (! toElName.equals(fromChildName))) {
                    // create attribute using from Attribute
                    Nug cN = new Nug(x.eS(), child.eLabel());
                    if (myattrb != null) {
                        // When an attribute is named, x must carry it, or myattr.eS() throws.
                        Nug myattr = x.getIA(Lug.really(myattrb));
                        cN.aS(myattr.eS());
                    }
                    //copy any parent attributes
                    Nug attl = x.getInstaTellMe();
                    NugCur nc2 = NugCur.getInst(attl);
                    Nug an = null;
                    // Parent attributes are copied only when no attribute was named.
                    while (att == -1 && (an = nc2.getNext()) != null) {
                        cN.setIA(an);
                    }
                    nc2.release();
                    p.insTail(cN);
                    cN = null;
                } else { //copy the whole element from existing xml
                    // When the names match, the whole source element is cloned, minus any children
                    // listed under wrkEl's Normal element.
                    if ( x.eSLabel().equals(fromChildName) && (p != null)) {

                        Nug copym = (Nug)x.clone();
                        if (remove != null) {
                            copym = removeElements(remove, copym);
                        }

                                p.insTail(copym);
                        copym = null;
                    }
                }
            }
            nc.release();
        } else {
            //no valid path need to check parent
            if (parentN.getL(child.eLabel()) == null && elXpath != null && elXpath.eS().indexOf(elPath.eS()) != -1) {
               Nug in = copyFromMe.getInstaTellMe();
               if (in != null) {
                    NugCur inA = NugCur.getInst(in);
                    Nug ia = null;
                    while ((ia = inA.getNext()) != null) {
                        if (parentN.getIA(ia) == null) {
                        	parentN.setIA(ia);
                        }
                    }
                    inA.release();
                }
                NugCur nc = NugCur.getInst(copyFromMe);
                Nug x = null;
                while ((x = nc.getNext()) != null) {
                    if (x.eSLabel().equals(fromChildName)) {
                    	parentN.insTail(x);
                    }
                }
                nc.release();
            }
        }
        // p is null here when no path existed.
        Log.addLog(315,p,"BodMaker:Copyto",parentN);
    }
    /**
     * removeElements
     * Check for elements that shouldn't be returned
     * in outbound Bod
     * @param elements: elements to be removed
     * @param curEl: element where they should be removed from
     * @return : The passed in element without the children to be removed
    */
    public Nug removeElements(Nug elements,Nug curEl ) {
        NugCur nc = NugCur.getInst(elements);
        Nug n = null;
        while((n = nc.getNext())!=null) {
            // Each entry must carry a name attribute, which gives the label of the child to
            // delete. curEl is changed in place and also returned.
            Nug name = n.getIA(BodMaker.lname);
            Nug lname = Lug.really(name.eS());
            if (curEl.getL(lname) != null) {
                curEl.delL(lname);
            }
        }
        nc.release();
        return curEl;

    }
    /**
     * setElement
     * Sets value calculated from other fields
     * Translates the value if a DataElement translation is specified
     */

    public Nug setElement(Nug child,Nug el, Nug results, Nug resultSets,Nug inbound) {
        Nug fld = el.getIA(lfield);
        el.getIA(lvalue);
        Nug xpath = el.getIA(lxpath);
        String table = null;
        String field = null;
        Nug translation = el.getIA(ltranslation);
        if (fld != null) {
            // The field has the form "<prefix>_<table>.<field>". For "fil_pono.status", j=3 and
            // k=8, giving table "pono" and field "status". Without an underscore the text before
            // the dot is the table. An underscore after the dot makes substring throw.
            int k = fld.eS().indexOf("."); //<table>_<field> ie fil_pono.atatus
            int j = fld.eS().indexOf("_");
            if (k != -1) {
                String  f = fld.eS();
                if (j != -1) {
                    table = f.substring(j+1, k);
                } else {
                  table = f.substring(0,k);
                }
                field = f.substring(k + 1);
                Nug v =  getValueFromSomewhere(table,field,results,resultSets,inbound);
                if (v != null) {
                    child.aS(v.eS());
                }
            }
        }
        // The translation runs even when no field value was found, on whatever value child already
        // holds.
        if (translation != null && translation.eS().equals("DataElement")) {
        child = translateValue(child,xpath);
        }
        return child;
    }
    /**
     * getValueFromResults: takes a result set and returns the first value that matches
     * the field name
     */

    public Nug getValueFromResults(Nug result, String table, String field) {
        Nug val = null;
        Nug lBpcsDoc = Lug.really("BpcsDoc");
        NugCur nc = null;
        // A leaf result matches only on its own label, ignoring case.
        if (result.getHead() == null) {
            if (result.eSLabel().equalsIgnoreCase(field)) {
                return result;
            } else {
                return val;
            }
        }
        // When the first child is a BpcsDoc, its children are searched instead of the result's
        // own.
        if (result.getHead().eLabel() == lBpcsDoc) {
            nc = NugCur.getInst(result.getHead());
        } else {
            nc = NugCur.getInst(result);
        }
        Nug n = Lug.Really(field);

        Nug nxt = null;
        boolean found = false;
        // With a table, the first child labelled with that table wins even when it lacks the
        // field, and val is then null. Failing that, a child whose label equals the field,
        // ignoring case, is returned itself.
        if (table != null) {
            while( (!found) && (nxt = nc.getNext()) != null) {
                if (nxt.eSLabel().equals(table)) {
                    val = nxt.getL(n);
                    found = true;
                } else {
                    //TODO Change this to use nuggetvalue not just string field name
                    if (nxt.eSLabel().equalsIgnoreCase(field)) {
                        val = nxt;
                        found = true;
                    }
                }
            }
        } else {
            while( (!found) && (nxt = nc.getNext()) != null) {
                if (nxt.getL(n) != null) {
                    val = nxt.getL(n);
                    found = true;
                } else {
                    //TODO Change this to use nuggetvalue not just string field name
                    if (nxt.eSLabel().equalsIgnoreCase(field)) {
                        val = nxt;
                        found = true;
                    }
                }

            }
        }
        Log.addLog(311, val,"BodMakder:getValueFromResults");
        nc.release();
        return val;
    }
    /**
     * sortMe: pass a first node to be sorted on
     * Pass the previous element ie from (child.a)
     * then pass the next element to sort on(child.a.b.seq)
     * and if there is a next element to sort on pass the previous
     * NOTE: The parent is the copy to element for the header element or
     * the parent element
    */
    //TODO NEED TO HAVE A UNIQUE ELEMENT TO SORT ON
    public void sortMe(Nug xpath, Nug p, Nug child,Nug lines) {

        // Create the element in Parent Element if it doesn't exist
        // Copy Last Element in overall xpath to child from previous element too
        // If previous element sort is specified and next element sort is not specificed
        // add element to previous element
        // If previous and next element apply sequence sort
        Nug parent = null;
        if (processingHeader) {
            parent = rootC.getColl();
        } else {
            parent = lines;
        }

        //validate xpath

        boolean valid = validXpath(xpath,parent);
        // The path is checked against the header or lines tree first, then against p. If neither
        // matches, nothing changes.
        if (! valid) {
            valid = validXpath(xpath,p);
            if (! valid) {
                return;
            }
        }
        Nug cp = null;
        StringTokenizer st = new StringTokenizer(xpath.eS(), ".");
        while (st.hasMoreElements()) {
            String s = st.nextToken();
            // The token equal to child's label is skipped. Missing elements are created, and the
            // walk descends to the last child with each label.
            if (!s.equalsIgnoreCase(child.eSLabel())) {
                Nug elN = Lug.Really(s);
                //check to see if element is in tree already
                if (parent.getL(elN) == null) {
                    parent.insTail(new Nug("",elN));
                }
                NugCur pc = NugCur.getInst(parent);
                while ((cp = pc.getNext()) != null) {
                    if (cp.eLabel() == elN) {
                        parent = cp;
                    }
                }
                pc.release();
            }
        }
        NugCur nc = null;
        Nug add = null;


        // All Address children of p are merged under one clone of child, which takes the type
        // attribute of p's first Address.
        if (p.getL(lAddress) != null) {
            if (p.getL(lAddress).getIA(ltype) != null) {
                child.setIA(p.getL(lAddress).getIA(ltype));
            }
            Nug temp = child.cloneNoKids();
            nc = NugCur.getInst(p);
            while ( (add = nc.getNext()) != null ) {
                if (add.eLabel() == lAddress) {
                    NugCur cc = NugCur.getInst(add);
                    Nug x = null;
                    while ((x=cc.getNext()) != null) {
                        temp.insTail(x);
                    }
                    cc.release();
                }
            }
            nc.clear();
            nc.setColl(temp);
        } else {
            nc = NugCur.getInst(child);
        }

        Nug addlines = child.cloneNoKids();
        Nug lang = child.cloneNoKids();
        Nug other = child.cloneNoKids();

        // Only sequences 1 to 6 are collected, one value per pass, so address lines come out in
        // sequence order. An element whose sequence falls outside that range is dropped. The
        // cursor is rewound after each pass.
        for (int i = 1; i < 7; i++) {
         //loop throught all addressLine Elements and sort on sequence

            while ( (add = nc.getNext()) != null ) {

                //check to see if there is a sequence and lamguage id there
                // if not check others in collection first and if not found
                //create a new node for it
                // else just put at bottom of List
                Nug seq = add.getIA(lsequence);
                Nug lan = add.getIA(llanguageID);
                if (seq != null && seq.eI() == i) {
                    // Lines count as duplicates when both languageID and sequence match.
                    if (! lineCheck(addlines,add)) {
                        addlines.insTail(add);
                    }
                } else {
                    // An element with a language but no sequence goes into the language group, at
                    // most one per languageID.
                    if (seq == null && lan != null) {
                        if (! inLang(lang,add)) {
                            lang.insTail(add);
                        }
                    } else {
                        // Elements with neither sequence nor languageID are kept in arrival order,
                        // and only on the first pass, so the six passes never add them more than
                        // once.
                        if (i == 1) {
                            if (seq == null && lan == null) {
                            other.insTail(add);
                            }
                        }
                    }
                }
            }
            nc.clear();
        }
        //delete existing Address from parent
        while (parent.getL(lAddress) != null) {
            parent.delL(lAddress);
        }
        // Every Address child was deleted by the loop just above, so this block only runs if delL
        // leaves one in place.
        if (parent.getL(lAddress) != null) {
            NugCur nck = NugCur.getInst(add.getInstaTellMe());
            Nug k = null;
            while ( (k = nck.getNext() ) != null) {
                if (parent.getL(lAddress).getIA(k) == null) {
                    parent.getL(lAddress).setIA(k);
                }
            }
        }
        //if default languages exist then add to parent tree
        if (lang.getHead() != null) {
            parent.insTail(lang);
            nc.clear();
            nc.setColl(addlines);
            while ( (add = nc.getNext()) != null) {
                // After the deletion above, the first Address child of parent is expected to be
                // the group just inserted. Sequenced lines, then leftovers, are appended to it.
                parent.getL(lAddress).insTail(add);
            }
            if (other.getHead() != null) {
                nc.clear();
                nc.setColl(other);

                while ( (add = nc.getNext()) != null) {
                    parent.getL(lAddress).insTail(add);
                }
            }


        } else {
            parent.insTail(addlines);
            if (other.getHead() != null) {
                nc.clear();
                nc.setColl(other);

                while ( (add = nc.getNext()) != null) {
                    parent.getL(lAddress).insTail(add);
                }
            }
        }
        if (nc != null) {
            nc.release();
        }
    }
    /**
     * lineCheck: Check to see if the currentline already exists
     * if it does then don't add new line
     * @param addLineN: nuggetvalue coll
     * @param al: Nuggetvalue element to be added
    */
    public boolean lineCheck(Nug addLineN, Nug al) {
        NugCur nc = NugCur.getInst(addLineN);
        Nug nxt = null;
        Nug langNew = al.getIA(llanguageID);
        Nug seqNew  = al.getIA(lsequence);
        boolean found = false;
        while (!found && (nxt = nc.getNext()) != null) {
            Nug lang = nxt.getIA(llanguageID);
            Nug seq = nxt.getIA(lsequence);
            // Existing entries lacking either attribute never count as a match.
            if (lang != null && seq != null) {
                if (lang.eS().equals(langNew.eS())) {
                    if (seqNew.eI() == seq.eI()) {
                          found = true;
                    }
                }
            }
        }
        nc.release();
        return found;
    }
    /**
     * inLang: check to see if elementid already exists in langage collection
     * @param langN: coll of languages to be added
     * @param element: Element to check for
    */

    public boolean inLang(Nug langN, Nug element) {
        NugCur nc = NugCur.getInst(langN);
        Nug nxt = null;
        Nug lang = element.getIALevel(llanguageID);
        boolean found = false;
        while (!found && (nxt = nc.getNext()) != null) {
            Nug ln = nxt.getIA(llanguageID);
            if (ln != null) {
                if (lang.eS().equals(ln.eS())) {
                    found = true;
                }
            }
        }
        nc.release();
        return found;
    }
    /**
     * validXpath: see if the xpath is a valid traversal of parent
     * @param xpath: xpath to check ie <root>.parenttobe.child.childnode
     * @param parent: the root element
    */

    public boolean validXpath(Nug xpath, Nug parent) {
       StringTokenizer st = new StringTokenizer(xpath.eS(),".");
       String tok = null;
       Nug p = parent;
       boolean found = false;
       while (st.hasMoreTokens()) {
           tok = st.nextToken();
           Nug ltok = Lug.Really(tok);
           if (p.getL(ltok) != null) {
               p = p.getL(ltok);
               found = true;
           } else {
               found = false;
           }
       }
       // The result reflects only the last token. A missing middle token leaves p where it is, so
       // "a.x.c" is valid when c sits directly under a. An empty xpath gives false.
       return found;
   }
   /**
    * getvalidXpath: find the deepest child that fulfills the pth
    * @param xpath: xpath to check ie <root>.parenttoBe.child.childNode
    * @param parent: the root element
   */
    public Nug getvalidXpath(Nug xpath,Nug parent) {
        NugCur nc = NugCur.getInst(parent);
        Nug nxt = null;
        StringTokenizer st = new StringTokenizer(xpath.eS(),".");
        String tok = null;
        String nextTok = null;
        Nug mychild = null;
        // An empty xpath throws NoSuchElementException here.
        tok = st.nextToken();
        search:
        while ((nxt = nc.getNext()) != null) {
            if (tok.equals(nxt.eSLabel().trim())) {
                if (st.hasMoreTokens()) {
                    nextTok = st.nextToken();
                    Nug ltok = Lug.Really(nextTok);
                    if (nxt.getL(ltok) != null) {
                        // The cursor is moved onto nxt and rewound, so the search goes down a
                        // level only when the next token exists beneath it. The result is the node
                        // holding the final token, or null.
                        nc.setColl(nxt);
                        nc.clear();
                        tok = nextTok;
                    }
                } else { //only one more left
                    if (nextTok == null) {
                        //do nothing yet because this could be the child
                    } else {
                        if (nxt.getL(Lug.Really(nextTok)) != null) {
                            mychild = nxt;
                            break search;//found child and exits as one more remaining to check in grandchild
                        }
                     }
                }

            } else { //not child region
                if (nextTok == null) {
                    continue search; //looking at final children that isn't child to add yet
                }
                if (nextTok.equals(nxt.eSLabel().trim())) {
                    Nug ltok = Lug.really(tok);
                    if (nxt.getL(ltok) != null && (! st.hasMoreTokens())) { //mychild exists
                        mychild = nxt;
                        break search; //looking at final children
                    } else {
                        if (st.hasMoreTokens()) {
                            nextTok = st.nextToken();
                            ltok = Lug.Really(nextTok);
                            if (nxt.getL(ltok) != null) {
                                nc.setColl(nxt);
                                nc.clear();
                                tok = nextTok;
                            }
                        }
                    }

                }
            }
        }
        nc.release();
            return mychild;
    }
    /**
     * executeEpressions: Takes a dateTime element and corresponding api and
     * executes it if expression is valid
     * @param nxtI: instruction node
     * @param child: Element in outbound bod
    */


    public Nug executeExpressions(Nug nxtI, Nug child, Nug results, Nug resultSets,Nug inbound, Nug format ) {
        NugCur nc = null;
        // For a DateTime node, the expressions are read from its first child.
        if (nxtI.eLabel() == lDateTime) {
            nc = NugCur.getInst(nxtI.getHead());
        } else {
            nc = NugCur.getInst(nxtI);
        }
        Nug n = null;
        while ((n = nc.getNext()) != null) {
            if (n.eLabel() == lSimpleExpression) {
                //check for valid expression
                Nug exp = n.getL(lExpression);
                Nug op = exp.getIA(loperator);
                Nug var1 = exp.getIA(lvariable1);
                Nug var2 = exp.getIA(lvariable2);
                String v1 = "";
                String v2 = "";
                // A variable with "_" is looked up by the text after it, first in results and then
                // in resultSets. If it is not found, the stripped name is compared as is. Example:
                // "fil_status" looks up "status".
                int k = var1.eS().indexOf("_");
                int y = var2.eS().indexOf("_");
                if (k != -1) {
                    v1 = var1.eS().substring(k +1);
                    Lug.really(v1);
                    Nug r = null;
                    if (results != null) {
                    r = getValueFromResults(results,null,v1);
                    }
                    if (r == null) {
                        r = getValueFromResults(resultSets,null,v1);
                    }
                    if (r != null) {
                        v1 = r.eS();
                    }
                } else {
                    v1 = var1.eS();
                }
                if (y != -1) {
                    v2 = var2.eS().substring(y +1);
                    Lug.really(v2);
                    Nug r = null;
                    if (results != null) {
                    r = getValueFromResults(results,null,v2);
                    }
                    if (r == null) {
                        r = getValueFromResults(resultSets,null,v2);
                    }
                    if (r != null) {
                        v2 = r.eS();
                    }
                } else {
                    v2 = var2.eS();
                }
                // Only "!=" is acted on. Any other operator leaves child unchanged.
                if (op.eS().equals("!=")) {
                    if ( ! v1.equals(v2)) {
                        Nug ei = n.getL(lExecuteInstruction);
                        Nug apiName = ei.getIA(lname);
                        child = executeDateTimeApi(apiName.eS(),child,n, results, resultSets,inbound,format);
                    }
                }
            }

        }
        nc.release();
        return child;
    }

    public void removeParent(Nug xpath, Nug parent, Nug lines) {
        NugCur nc = null;
        // The final segment of the path. Only a blank node with this label is removed.
        String last = xpath.eS().substring(xpath.eS().lastIndexOf(".")+1);
        // processingHeader decides whether the header tree or the lines are pruned.
        if (processingHeader) {
            nc = new NugCur(rootC.getColl());
        } else {
            nc = new NugCur(lines);
        }
        Nug p = null;
        nc.clear();
        StringTokenizer st = new StringTokenizer(xpath.eS(), ".");
        String s = null;
        while(st.hasMoreElements()) {
            s = st.nextToken();
            Nug sl = Lug.really(s);
            // Only childless nodes are pruned. An intermediate token is removed whatever its
            // value, and the final one only when it is blank.
            if ((p = findToken(nc,sl)) != null && p.getHead() == null) {
                if ((p.eSLabel().equals(last) && p.eS().trim().length()==0) || (! p.eSLabel().equals(last))) { //remove it
                    nc.del();
                    String cxp = xpath.eS();
                    int li = cxp.lastIndexOf(".");
                    if (li != -1) {
                        // Drops the last segment of the caller's xpath in place and recurses, so
                        // ancestors left empty are pruned from the bottom up.
                        xpath.aS(cxp.substring(0,li));
                    } else {
                        xpath.aS(cxp);
                    }
                    removeParent(xpath, parent,lines);
                }
            } else {
                if (p != null) {
                nc.setColl(p);
                nc.clear();
                }
            }
        }
    }
    public Nug findToken(NugCur container, Nug n) {
        Nug nxt = null;
        boolean found = false;
        while(! found && ((nxt = container.getNext()) != null)) {
            if (nxt.eLabel() == n) {
                found = true;
            }
        }
        // Leaves the cursor just past the match, so the caller's nc.del() removes that node.
        // Returns null once the container is exhausted.
        return nxt;
    }
    /*
     * translateValue: Translate the current value to use consumer lx values
     */
    public Nug translateValue(Nug child ,Nug xpath) {
        String trV = FactCrossReference.getBodValueFromLxValue(child.eS(),xpath.eS(),noun);
        // Overwrites child's value in place and returns the same node.
        child.aS(trV);
        Log.addLog(311, child,"BodMakder,translateValue");
        return child;
    }
}
