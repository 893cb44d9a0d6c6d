package com.branerix.xmg.runtime;

import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

/**
 * Builds element values from work-element definitions. The definitions carry type, value, xpath,
 * concatenation, substring, translation and format-rule attributes, and values come from inbound
 * data, the result set, global elements or expressions.
 */
public class BodBuilder implements Runnable {

    public static final Nug lxpath = Lug.Really("xpath");
    public static final Nug lBpcsDoc = Lug.Really("BpcsDoc");
    public static final Nug lvalue = Lug.Really("value");
    public static final Nug lConcatenation = Lug.Really("Concatenation");
    public static final Nug ltranslation = Lug.Really("translation");
    public static final Nug ltype = Lug.Really("type");
    public static final Nug lmethod = Lug.Really("method");
    public static final Nug llength = Lug.Really("length");
    public static final Nug lsubstring = Lug.really("Substring");
    public static final Nug lformatRule = Lug.Really("formatRule");
    public static final Nug lprecision = Lug.Really("precision");
    public static final Nug laddElement = Lug.Really("addElement");
    public static final Nug lNonExisting = Lug.Really("lNonExisting");
    /**
     * Created lazily on first use and kept on this instance. Entries therefore accumulate across
     * calls, keyed by the label built from each xpath.
     */
    Nug nonExistingElements = null;

    LXGlobalElements gEl = null;

    /**
     * Stores one value per xpath label in the non-existing block, chosen by the work element's
     * type. It then merges that block into the block of the same label in resultSet, adding new
     * labels and overwriting existing ones.
     */
    public void insertNonExistingElement(Nug wrkEl, ExpressionEvaluator ee, Nug resultSet, Nug inbound) {
        Nug type = wrkEl.getIA(ltype);
        Nug val = wrkEl.getIA(lvalue);
        Nug xp = wrkEl.getIA(lxpath);
        if (nonExistingElements == null) {
            nonExistingElements = new Nug("", lNonExisting);
        }
        if (type != null && type.eS().equalsIgnoreCase("inbound")) {
            Nug value = getXpathFromInbound(wrkEl, val, ee, inbound);
            if (value != null) {
                Nug nl = Lug.Really(xp.eS());
                if (nonExistingElements.getL(nl) == null) {
                    nonExistingElements.insTail(new Nug(value.eS(), nl));
                } else {
                    nonExistingElements.getL(nl).aS(value.eS());
                }
            }
        } else if (type != null && type.eS().equalsIgnoreCase("outbound")) {
            Nug s = getInboundValue(val.eS());
            if (s != null) {
                Nug nl = Lug.Really(xp.eS());
                if (nonExistingElements.getL(nl) == null) {
                    nonExistingElements.insTail(new Nug(s.eS(), nl));
                } else {
                    nonExistingElements.getL(nl).aS(s.eS());
                }
            }
        } else if (type != null && type.eS().equalsIgnoreCase("database")) {
            // Drops everything up to and including the 4-character ":db_" marker, for example
            // "X:db_ITEM" becomes "ITEM". The trimmed name is written back into the work element's
            // value attribute.
            int k = val.eS().indexOf(":db_");
            if (k != -1) {
                val.aS(val.eS().substring(k + 4));
            }
            Nug tv = resultSet.getL(Lug.Really(val.eS()));
            if (tv != null) {
                if (tv.getHead() == null) {
                    // A direct hit in the result set replaces any entry with the same label. The
                    // fallback below adds a new entry or overwrites the existing one instead.
                    nonExistingElements.replL(new Nug(tv.eS(), Lug.Really(xp.eS())));
                } else {
                    nonExistingElements.replL(new Nug(tv.getHead().eS(), Lug.Really(xp.eS())));
                }
            } else {
                tv = getFieldNug(val.eS(), resultSet);
                if (tv != null) {
                    Nug nl = Lug.Really(xp.eS());
                    if (tv.getHead() != null) {
                        if (nonExistingElements != null) {
                            if (nonExistingElements.getL(nl) == null) {
                                nonExistingElements.insTail(new Nug(tv.getHead().eS(), nl));
                            } else if (nonExistingElements.getL(nl) != null) {
                                nonExistingElements.getL(nl).aS(tv.getHead().eS());
                            }
                        }
                    } else {
                        // When the field's text is blank, the field name itself is stored in place
                        // of the blank value.
                        boolean isblank = tv.eS().trim().length() == 0;
                        if (nonExistingElements != null) {
                            if (nonExistingElements.getL(nl) == null) {
                                if (!isblank) {
                                    nonExistingElements.insTail(new Nug(tv.eS(), nl));
                                } else {
                                    nonExistingElements.insTail(new Nug(val.eS(), nl));
                                }
                            } else if (nonExistingElements.getL(nl) != null) {
                                if (!isblank) {
                                    nonExistingElements.getL(nl).aS(tv.eS());
                                } else {
                                    nonExistingElements.getL(nl).aS(val.eS());
                                }
                            }
                        }
                    }
                }

            }
        } else if (type != null && type.eS().equalsIgnoreCase("arithmeticexpression")) {
            Nug nl = Lug.Really(xp.eS());
            Nug v = ee.processCalculateEpxression(wrkEl, resultSet, inbound, val);
            if (v != null) {
                if (v.getHead() != null) {
                    if (nonExistingElements != null) {
                        if (nonExistingElements.getL(nl) == null) {
                            nonExistingElements.insTail(new Nug(v.getHead().eS(), nl));
                        } else if (nonExistingElements.getL(nl) != null) {
                            nonExistingElements.getL(nl).aS(v.getHead().eS());
                        }
                    }
                } else {
                    if (nonExistingElements != null) {
                        if (nonExistingElements.getL(nl) == null) {
                            nonExistingElements.insTail(new Nug(v.eS(), nl));
                        } else {
                            nonExistingElements.getL(nl).aS(v.eS());
                        }
                    }

                }
            }
        } else {
            // Untyped elements store the value attribute's text as it is.
            Nug nl = null;
            if (xp != null) {
                nl = Lug.Really(xp.eS());
            }
            if (nonExistingElements != null && nonExistingElements.getHead() == null) {
                nonExistingElements.insTail(new Nug(val.eS(), nl));

            } else if (nonExistingElements.getL(nl) != null) {
                nonExistingElements.getL(nl).aS(val.eS());
            } else {
                nonExistingElements.insTail(new Nug(val.eS(), nl));

            }

        }
        // Merge the collected elements into an existing non-existing block of the result set, or attach it
        Nug nex = resultSet.getL(lNonExisting);
        if (nex != null) {
            NugCur nec = NugCur.getInst(nonExistingElements);
            NugCur ncnex = NugCur.getInst(nex);
            Nug n = null;
            while ((n = nec.getNext()) != null) {
                if (ncnex.getL(n.eLabel()) == null) {
                    ncnex.insTail(n);
                } else {
                    ncnex.getL(n.eLabel()).aS(n.eS());
                }
            }
            nec.release();
            ncnex.release();
        } else {
            // No block exists yet, so the instance's own container is attached. That makes it part
            // of the result set, and later calls keep writing into that same object.
            resultSet.insTail(nonExistingElements);
        }

    }

    /*
     * Function SetWorkElement Method
     */
    public Nug setWorkElement(Nug wrkEl, Nug resultSet, Nug inbound, Nug value, Nug parent, ExpressionEvaluator ee) {
        Nug wrkV = wrkEl.getIA(lvalue);
        Nug concatL = wrkEl.getL(lConcatenation);
        Nug type = wrkEl.getIA(ltype);
        Nug subsL = wrkEl.getL(lsubstring);
        Nug rule = wrkEl.getIA(lformatRule);
        Nug len = wrkEl.getIA(llength);
        Nug pre = wrkEl.getIA(lprecision);
        Nug xp = wrkEl.getIA(lxpath);
        Nug addEl = wrkEl.getIA(ExpressionEvaluator.lADD_ELEMENT);
        Nug nonexistingel = wrkEl.getIA(lmethod);
        Nug trans = wrkEl.getIA(ltranslation);
        boolean processedConcat = false;
        boolean isDateTime = false;

        if (nonexistingel != null && nonexistingel.eS().equalsIgnoreCase("insertnonexistingxpathelement")) {
            if (concatL != null) {
                Nug newValue = null;
                if (xp != null) {
                    newValue = new Nug("", lvalue);
                }
                // The concatenated text is stored in the work element's value attribute because
                // insertNonExistingElement reads the value from there, not from the value
                // argument.
                newValue = processConcatenation(wrkEl, newValue, ee, resultSet);
                wrkEl.getIA(lvalue).aS(newValue.eS());
                Log.addLog(0, newValue.eS(), "SetWorkElement:bodbuilder");
                insertNonExistingElement(wrkEl, ee, resultSet, inbound);
            } else {
                insertNonExistingElement(wrkEl, ee, resultSet, inbound);
            }
            // The caller gets value back unchanged. The work happens through the elements added to
            // resultSet.
            return value;
        }
        if (type != null && type.eS().equalsIgnoreCase("LXGlobal")) {
            LXGlobalElements gEl = this.gEl;
            // value's text is the key here. On a hit the method returns at once, so translation,
            // format rule and datetime formatting are all skipped.
            String s = LXGlobalElements.getElement(value.eS());
            if (s != null) {
                value.aS(s);
                return value;
            }
        }
        // A leading "datetime" child only marks the value. It is removed now and applied last,
        // after translation and the format rule.
        if (value.getHead() != null && value.getHead().eS().equalsIgnoreCase("datetime")) {
            isDateTime = true;
            value.delHead();
        }
        // Only a non-blank value attribute other than the literal "null" (in any case) selects a
        // source here. Everything else falls to concatenation or substring processing.
        if (wrkV != null && wrkV.eS().trim().length() > 0 && !wrkV.eS().equalsIgnoreCase("null") && wrkV.eS().trim().length() > 0) {
            if (wrkV.eS().equalsIgnoreCase("inboundpath")) {
                value = getXpathFromInbound(wrkEl, value, ee, resultSet);
                if (concatL != null) {
                    value = processConcatenation(wrkEl, value, ee, resultSet);
                }
            } else if (type != null && type.eS().equalsIgnoreCase("inbound")) {
                value = getXpathFromInbound(wrkEl, value, ee, resultSet);

            } else if (type != null && type.eS().equalsIgnoreCase("outbound")) {
                if ((xp != null) && (wrkV != null)) {
                    // An outbound element with an xpath returns at once, skipping translation, the
                    // format rule and datetime formatting.
                    value = getCopyInboundValue(wrkV.eS(), xp.eS(), value, parent);
                    return value;
                } else {
                    Nug s = getInboundValue(wrkEl.getIA(lxpath).eS());
                    if (s != null) {
                        return s;
                    }
                }
            } else if (wrkV.eS().startsWith(":") || (type != null && type.eS().equalsIgnoreCase("arithmeticexpression"))) {

                // Results that begin with "null", and a null result from the evaluator, become
                // "0".
                if (type != null && type.eS().equalsIgnoreCase("arithmeticexpression")) {
                    Nug v = ee.processCalculateEpxression(wrkEl, resultSet, inbound, value);
                    if (v != null) {
                        if (v.getHead() != null) {
                            if (v.getHead().eS().startsWith("null")) {
                                value.aS("0");
                            } else {
                                value.aS(v.getHead().eS());
                            }
                        } else if (v.eS().startsWith("null")) {
                            value.aS("0");
                        } else {
                            value.aS(v.eS());
                        }
                    } else {
                        value.aS("0");
                    }
                    if (addEl != null && xp != null && v != null) {
                        // The evaluator's full result text is added to resultSet, not just the
                        // first-child text that was put into value.
                        ee.addToInbound(xp.eS(), resultSet, v.eS());
                    }

                } else if (type != null && type.eS().equalsIgnoreCase("currentelement")) {
                    Nug we = wrkEl;
                    // This rewrites the work element's own value attribute to "(<current
                    // value>+<old attribute>)", for example value "5" and attribute ":QTY" give
                    // "(5+:QTY)". The change persists, so a second call on the same work element
                    // wraps it again.
                    we.getIA(lvalue).aS("(" + value.eS() + "+" + we.getIA(lvalue).eS() + ")");
                    // The evaluator gets a clone, so its work cannot alter value. With addElement
                    // set, the result goes into inbound and value keeps its old text.
                    Nug val = (Nug) value.clone();
                    Nug v = ee.processCalculateEpxression(we, resultSet, inbound, val);
                    if (addEl != null) {
                        ee.addToInbound(xp.eS(), inbound, v.eS());
                    } else {
                        value.aS(v.eS());
                    }
                    val = null;
                } else {
                    Nug tv = null;
                    if (value.getL(lBpcsDoc) != null && type != null && type.eS().equalsIgnoreCase("database")) {
                        Nug bd = value.getL(lBpcsDoc);
                        // The field name is the text after the first underscore, for example
                        // ":db_ITEM" gives "ITEM". Without an underscore the whole string is used.
                        String s = wrkV.eS().substring(wrkV.eS().indexOf("_") + 1);
                        if (s.startsWith("LXGlobal")) {
                            LXGlobalElements gEl = this.gEl;
                            value.aS(LXGlobalElements.getElement(s));
                        } else {
                            Nug x = getFieldNug(s, bd);
                            if (x != null && x.getHead() != null) {
                                value.aS(x.getHead().eS());
                            }
                            // fall back to the result set when the document field is blank
                            if (x != null && x.getHead() == null && x.eS().trim().length() == 0) {
                                x = getFieldNug(s, resultSet);
                                if (x != null && x.getHead() != null) {
                                    value.aS(x.getHead().eS());
                                }
                            }
                            value.delHead();
                        }
                    } else if (resultSet != null) {
                        String s = wrkV.eS().substring(wrkV.eS().indexOf("_") + 1);
                        if (s.startsWith("LXGlobal")) {
                            LXGlobalElements gEl = this.gEl;
                            String v = LXGlobalElements.getElement(s);
                            tv = new Nug(v, lvalue);
                        }
                        if (tv == null) {
                            // Lookup order is the global element, then a result set child labelled
                            // with the trimmed name, then a field search using the full untrimmed
                            // attribute.
                            tv = resultSet.getL(Lug.Really(s));
                        }
                        if (tv == null) {
                            tv = getFieldNug(wrkV.eS(), resultSet);
                        }
                        if (tv != null && tv.getHead() != null) {
                            value.aS(tv.getHead().eS());
                        } else {
                            value.aS(tv.eS());
                        }
                        // Only an xpath without a '.' is written back into the result set.
                        if (addEl != null && xp != null && xp.eS().indexOf('.') == -1) {
                            resetValue(resultSet, xp.eS(), value.eS());
                        }
                    }
                }

            } else if (type != null && type.eS().equalsIgnoreCase("Apifield")) {
                xp = wrkEl.getIA(lxpath);
                if (xp != null) {
                    // Copies the text of the result set child named by the xpath. value is
                    // unchanged when no such child exists.
                    Nug x = resultSet.getL(Lug.really(xp.eS()));
                    if (x != null) {
                        value.aS(x.eS());
                    }
                }
            } else if (wrkV.eS().equalsIgnoreCase("*BLANK") || wrkV.eS().equalsIgnoreCase("BLANK")) {

                // Both blank markers produce one space, not an empty string.
                value.aS(" ");
            } else {
                value.aS(wrkV.eS());
            }

        } else {
            if (concatL != null) {
                value = processConcatenation(wrkEl, value, ee, resultSet);
                processedConcat = true;
            }
            if (subsL != null) {
                if (type != null && type.eS().equalsIgnoreCase("database") && xp != null) {
                    // This reads the "addElement" attribute, which is separate from the one read
                    // into addEl above.
                    Nug setdb = wrkEl.getIA(laddElement);
                    Nug newval = new Nug("", Lug.Really(xp.eS()));
                    Nug wevalue = processSubstring(subsL, newval, resultSet);
                    if (setdb != null && setdb.eS().equalsIgnoreCase("true")) {
                        // The substring result goes in as a new node labelled by the xpath at the
                        // head of resultSet, and only when addElement is "true". value itself is
                        // left untouched on this path.
                        resultSet.insHead(wevalue);
                    }
                    newval = null;
                } else {
                    value = processSubstring(subsL, value, resultSet);
                }
            }
        }
        if (trans != null && (!trans.eS().equalsIgnoreCase("none"))) {
            if (isSorNoun(trans)) {
                // makeSorSystem is skipped when concatenation already ran, which only happens on
                // the branch with no usable value attribute.
                if (!processedConcat) {
                    value = makeSorSystem(value);
                }
            } else {
                value.aS(getTranslation(value.eS(), wrkEl));
            }
        }

        if (rule != null) {
            // The format rule runs after translation, so it works on the translated text.
            String newVal = SoaWidget.processRule(pre, len, value.eS(), rule);
            value.aS(newVal);
        }
        if (isDateTime) {
            // Formatting into the date style runs last, so neither the rule nor the translation
            // sees the formatted date.
            value.aS(makeLxDate(value.eS(), "YYYYMMDD", "-"));
        }
        Log.addLog(315, value.eS(), wrkEl, value, "BodBuilder:setWorkElement");
        return value;
    }
    /*
     * Function SetWorkElement Method
     */

    public Nug setWorkElement(Nug wrkEl, Nug resultSet, Nug inbound, Nug value, ExpressionEvaluator ee) {
        // Same flow as the overload with a parent. The differences are the outbound copy, which
        // gets no parent, and the handling of a null arithmetic result.
        Nug wrkV = wrkEl.getIA(lvalue);
        Nug concatL = wrkEl.getL(lConcatenation);
        Nug type = wrkEl.getIA(ltype);
        Nug subsL = wrkEl.getL(lsubstring);
        Nug rule = wrkEl.getIA(lformatRule);
        Nug len = wrkEl.getIA(llength);
        Nug pre = wrkEl.getIA(lprecision);
        Nug xp = wrkEl.getIA(lxpath);
        Nug addEl = wrkEl.getIA(ExpressionEvaluator.lADD_ELEMENT);
        Nug nonexistingel = wrkEl.getIA(lmethod);
        Nug trans = wrkEl.getIA(ltranslation);
        boolean processedConcat = false;
        boolean isDateTime = false;

        if (nonexistingel != null && nonexistingel.eS().equalsIgnoreCase("insertnonexistingxpathelement")) {
            if (concatL != null) {
                Nug newValue = null;
                if (xp != null) {
                    newValue = new Nug("", lvalue);
                }
                newValue = processConcatenation(wrkEl, newValue, ee, resultSet);
                wrkEl.getIA(lvalue).aS(newValue.eS());
                Log.addLog(0, newValue.eS(), "SetWorkElement:bodbuilder");
                insertNonExistingElement(wrkEl, ee, resultSet, inbound);
            } else {
                insertNonExistingElement(wrkEl, ee, resultSet, inbound);
            }
            return value;
        }
        if (type != null && type.eS().equalsIgnoreCase("LXGlobal")) {
            LXGlobalElements gEl = this.gEl;
            String s = LXGlobalElements.getElement(value.eS());
            if (s != null) {
                value.aS(s);
                return value;
            }
        }
        if (value.getHead() != null && value.getHead().eS().equalsIgnoreCase("datetime")) {
            isDateTime = true;
            value.delHead();
        }
        if (wrkV != null && wrkV.eS().trim().length() > 0 && !wrkV.eS().equalsIgnoreCase("null") && wrkV.eS().trim().length() > 0) {
            if (wrkV.eS().equalsIgnoreCase("inboundpath")) {
                value = getXpathFromInbound(wrkEl, value, ee, resultSet);
                if (concatL != null) {
                    value = processConcatenation(wrkEl, value, ee, resultSet);
                }
            } else if (type != null && type.eS().equalsIgnoreCase("inbound")) {
                value = getXpathFromInbound(wrkEl, value, ee, resultSet);

            } else if (type != null && type.eS().equalsIgnoreCase("outbound")) {
                if ((xp != null) && (wrkV != null)) {
                    // Same as the overload above, except that no parent is passed when copying an
                    // outbound value.
                    value = getCopyInboundValue(wrkV.eS(), xp.eS(), value, null);
                    return value;
                } else {
                    Nug s = getInboundValue(wrkEl.getIA(lxpath).eS());
                    if (s != null) {
                        return s;
                    }
                }
            } else if (wrkV.eS().startsWith(":") || (type != null && type.eS().equalsIgnoreCase("arithmeticexpression"))) {

                if (type != null && type.eS().equalsIgnoreCase("arithmeticexpression")) {
                    // Results that begin with "null" become "0". Unlike the overload with a
                    // parent, a null result leaves value unchanged here.
                    Nug v = ee.processCalculateEpxression(wrkEl, resultSet, inbound, value);
                    if (v != null) {
                        if (v.getHead() != null) {
                            if (v.getHead().eS().startsWith("null")) {
                                value.aS("0");
                            } else {
                                value.aS(v.getHead().eS());
                            }
                        } else if (v.eS().startsWith("null")) {
                            value.aS("0");
                        } else {
                            value.aS(v.eS());
                        }
                    }
                    // The evaluator's full result text is added to resultSet, not just the
                    // first-child text that was put into value.
                    if (addEl != null && xp != null && v != null) {
                        ee.addToInbound(xp.eS(), resultSet, v.eS());
                    }

                } else if (type != null && type.eS().equalsIgnoreCase("currentelement")) {
                    Nug we = wrkEl;
                    // This rewrites the work element's own value attribute to "(<current
                    // value>+<old attribute>)", for example value "5" and attribute ":QTY" give
                    // "(5+:QTY)". The change persists, so a second call on the same work element
                    // wraps it again.
                    we.getIA(lvalue).aS("(" + value.eS() + "+" + we.getIA(lvalue).eS() + ")");
                    Nug val = (Nug) value.clone();
                    Nug v = ee.processCalculateEpxression(we, resultSet, inbound, val);
                    if (addEl != null) {
                        ee.addToInbound(xp.eS(), inbound, v.eS());
                    } else {
                        value.aS(v.eS());
                    }
                    val = null;
                } else {
                    Nug tv = null;
                    if (value.getL(lBpcsDoc) != null && type != null && type.eS().equalsIgnoreCase("database")) {
                        Nug bd = value.getL(lBpcsDoc);
                        // The field name is the text after the first underscore. Without an
                        // underscore the whole string is used.
                        String s = wrkV.eS().substring(wrkV.eS().indexOf("_") + 1);
                        if (s.startsWith("LXGlobal")) {
                            LXGlobalElements gEl = this.gEl;
                            value.aS(LXGlobalElements.getElement(s));
                        } else {
                            Nug x = getFieldNug(s, bd);
                            if (x != null && x.getHead() != null) {
                                value.aS(x.getHead().eS());
                            }
                            // fall back to the result set when the document field is blank
                            if (x != null && x.getHead() == null && x.eS().trim().length() == 0) {
                                x = getFieldNug(s, resultSet);
                                if (x != null && x.getHead() != null) {
                                    value.aS(x.getHead().eS());
                                }
                            }
                            value.delHead();
                        }
                    } else if (resultSet != null) {
                        String s = wrkV.eS().substring(wrkV.eS().indexOf("_") + 1);
                        if (s.startsWith("LXGlobal")) {
                            LXGlobalElements gEl = this.gEl;
                            String v = LXGlobalElements.getElement(s);
                            tv = new Nug(v, lvalue);
                        }
                        if (tv == null) {
                            // Lookup order is the global element, then a result set child labelled
                            // with the trimmed name, then a field search using the full untrimmed
                            // attribute.
                            tv = resultSet.getL(Lug.Really(s));
                        }
                        if (tv == null) {
                            tv = getFieldNug(wrkV.eS(), resultSet);
                        }
                        if (tv != null && tv.getHead() != null) {
                            value.aS(tv.getHead().eS());
                        } else {
                            value.aS(tv.eS());
                        }
                        // Only an xpath without a '.' is written back into the result set.
                        if (addEl != null && xp != null && xp.eS().indexOf('.') == -1) {
                            resetValue(resultSet, xp.eS(), value.eS());
                        }
                    }
                }

            } else if (type != null && type.eS().equalsIgnoreCase("Apifield")) {
                xp = wrkEl.getIA(lxpath);
                if (xp != null) {
                    Nug x = resultSet.getL(Lug.really(xp.eS()));
                    if (x != null) {
                        value.aS(x.eS());
                    }
                }
            } else if (wrkV.eS().equalsIgnoreCase("*BLANK") || wrkV.eS().equalsIgnoreCase("BLANK")) {

                value.aS(" ");
            } else {
                value.aS(wrkV.eS());
            }

        }
        else {
            if (concatL != null) {
                value = processConcatenation(wrkEl, value, ee, resultSet);
                processedConcat = true;
            }
            if (subsL != null) {
                if (type != null && type.eS().equalsIgnoreCase("database") && xp != null) {
                    Nug setdb = wrkEl.getIA(laddElement);
                    // The substring result is pushed to the head of resultSet only when addElement
                    // is "true". value itself is left untouched on this path.
                    Nug newval = new Nug("", Lug.Really(xp.eS()));
                    Nug wevalue = processSubstring(subsL, newval, resultSet);
                    if (setdb != null && setdb.eS().equalsIgnoreCase("true")) {
                        resultSet.insHead(wevalue);
                    }
                    newval = null;
                } else {
                    value = processSubstring(subsL, value, resultSet);
                }
            }
        }
        if (trans != null && (!trans.eS().equalsIgnoreCase("none"))) {
            if (isSorNoun(trans)) {
                // makeSorSystem is skipped when concatenation already ran on the branch above.
                if (!processedConcat) {
                    value = makeSorSystem(value);
                }
            } else {
                value.aS(getTranslation(value.eS(), wrkEl));
            }
        }

        if (rule != null) {
            String newVal = SoaWidget.processRule(pre, len, value.eS(), rule);
            value.aS(newVal);
        }
        if (isDateTime) {
            value.aS(makeLxDate(value.eS(), "YYYYMMDD", "-"));
        }
        Log.addLog(315, value.eS(), wrkEl, value, "BodBuilder:setWorkElement");
        return value;
    }

}
