package com.branerix.xmg.runtime;

import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

public class BobXMe implements RoutSockListener {

	protected MsgXCtrl msgXCtrl;
	private Nug retMsg;
	protected Nug bobsBack;
	private NugCur nccurAct;
	private int actCnt;
	private Nug clocateRowLab;
	private Nug fullMsg;
	private int F8Cnt;
	private Nug lastOccurrence;
	private Nug errorExit;
	private Nug errorAction;

	private boolean allowRepeat = false;
	/**
	 * Static labels are set when the class loads, so lLine already has its value here.
	 */
	private Nug lineAlias = lLine;

	private Nug modifiedLineNumbers = new Nug();

//misc labels
	public static final Nug lReturn = Lug.really("Return");
	public static final Nug lField = Lug.really("Field");
	public static final Nug lValue = Lug.really("Value");
	public static final Nug lOccurrence = Lug.really("Occurrence");
	public static final Nug lLength = Lug.really("Length");

	public static final Nug lUsing = Lug.really("Using");
	public static final Nug lLine = Lug.really("Line");
	public static final Nug lAllowRepeat = Lug.really("AllowRepeat");

	public static final Nug lIndex = Lug.really("Index");

	public static final Nug laccept = Lug.really("Accept");
	public static final Nug lPrecision = Lug.really("Precision");
	public static final Nug lRemove = Lug.really("Remove");
	public static final Nug lDataType = Lug.really("DataType");
	public static final Nug lOccurrenceIndex = Lug.really("OccurrenceIndex");

	public static final Nug lxpath = Lug.really("xpath");
	public static final Nug lRowLocate = Lug.really("RowLocate");
	public static final Nug lRow = Lug.really("Row");
	public static final Nug lname = Lug.really("name");
	public static final Nug lLineNumber = Lug.really("LineNumber");
	public static final Nug lAdditionalRows = Lug.really("AdditionalRows");
	public static final Nug llocateEmptyRow = Lug.really("locateEmptyRow");
	public static final Nug lmultipleOccurrences = Lug.Really("multipleOccurrences");


	/**
	 * Pads a decimal value with leading zeros up to the field's length when the field has no precision.
	 * @param def Nug for field definition
	 * @param val Nug for field value
	 * @return val with [possibly] new length
	 */
	public Nug updateLength(Nug def, Nug val) {
		Nug len = def.getL(lLength);
		Nug type = def.getL(lDataType);
		Nug pre = def.getL(lPrecision);
		int k = 0;
		// An empty value counts as length 0 and is padded fully, e.g. length 5 turns "" into
		// "00000".
		if (val.eS().length() > 0) {
			k = val.eS().length();
		}
		// Only pads, never truncates: length 5 and value "42" give "00042"; val is changed in
		// place.
		if (type != null && len != null && (type.eS().equalsIgnoreCase("decimal")) &&
			(len.eI() > k) && (pre == null)) {
			StringBuffer b = new StringBuffer();
			int dif = len.eI() - k;
			for (int y = 0; y < dif; y++) {
				b.append('0');
			}
			b.append(val.eS());
			val.aS(b.toString());
		}
		return val;
	}


	/**
	 * Looks for ref in collection and deletes it if found. Deletes only first instance found.
	 * @return null if ref not found else returns deleted Nug.
	 */
	public Nug delThisR(Nug fullM, Nug ref) {

		Nug r = null;
		// Depth first: direct children are tried before each child's subtree, and only the first
		// match is removed.
		if ((r = fullM.delThis(ref)) == null) {
			Nug x = fullM.getHead();
			while(r == null && x != null) {
				if ((r = delThisR(x, ref)) == null) {
					// Advance only when this subtree had no match; a match ends the loop.
					x = fullM.getNext();
				}
			}

		}
		return r;
	}

	/**
	 * Return true if there are any mapped elements with lRemove key set.
	 */
	public boolean fullMsgHasData(Nug fullMsg) {
		boolean hasData = false;
		NugCur ncfm = fullMsg.getNCColl();
		Nug c;
		// Stops at the first element whose Remove flag is true; an empty collection gives false.
		while (hasData == false && ((c = ncfm.getNext()) != null)) {
			hasData = (c.getIA(lRemove, true));
		}
		ncfm.release();
		return hasData;
	}

	/**
	 * Transition through subfileLines for script node, Transition mapped
	 * nodes for entries including script node.
	 * @param locateRow script control occurrence node
	 * @param bobLoop script bobLoop value
	 * @param ncCurPanMap cursor pointing to subFile mapped values
	 * @param bobSubFile actual working values from subfile panel
	 * @param subActionField mapped value for subfile action in current panel
	 * @param subfileLines script value located with locateRow
	 * @param ack script AckOnExit for subfileLines
	 * @param ignoreMapping skip inserting the line into the subfile
	 * @param noTopLine script value for NoTopLine.
	 * @param alternateAction script's alternate action field.
	 * @param detail script Accept occurrence value (slight mis-naming)
	 * @param findEmptyRow locate an empty row instead of a matching one
	 * @param allowDeleteNextLineProcessing when set, a line that is not found fails without reporting an error
	 * @return boolean if row located and processed
	 */
	private boolean hdlBobLoop(Nug locateRow, Nug bobLoop, NugCur ncCurPanMap, Nug bobSubFile, Nug subActionField,
			Nug subfileLines, Nug ack, boolean ignoreMapping,
			Nug noTopLine, Nug alternateAction, Nug detail,
			boolean findEmptyRow, boolean allowDeleteNextLineProcessing) {

		Nug cmf = null; 			// current mapped field;

		Nug cvalue = null;
		Nug crvalue = null;
		boolean cont = true;				// continue
		Nug nextLine = null;
		boolean addedLine = false;
		Nug c = null; 				// cursor
		Nug occurrence = null;
		boolean death = false;

		int subfileLinesCnt = 0;
		boolean r = true;
		Nug row = null;
		Nug rowLocate = null;				// special sub structure in locateRow node used in getting row value mapped to bob
		Nug xPath = null;
		Nug cxvalue = null;

		boolean locateEmptyRow = false; 			// insert into the first empty row
		boolean ar = allowRepeat;      	// local copy of allowRepeat
		boolean orgar = ar;

		Nug xx = null;
		boolean delete = false;

		Nug rows = new Nug("", lRow);  // capture additional rows to passthru as value

		Nug additionalRows = locateRow.getL(lAdditionalRows);

		NugCur ncbobSubFile = NugCur.getInst(bobSubFile);
		NugCur arC = NugCur.getInst();				// cursor over rows

		occurrence = ncbobSubFile.getL(lOccurrence);

		ncbobSubFile.clear();
        
        boolean multipleO = false;
        Nug cl; // lUsing 
        
		if (((cl = locateRow.getL(lUsing)) != null) || (
			(row =  locateRow.getL(lRow)) != null &&
			(rowLocate = locateRow.getL(lRowLocate)) != null)) {

			Nug x; // allowRepeat setting
			if ((x = ncCurPanMap.getL(lAllowRepeat)) != null) {
				x.eBoo();		// result not used
			}

            if(locateRow.getIA(lmultipleOccurrences) != null) {
                multipleO = locateRow.getIA(lmultipleOccurrences).eBoo();
            }

			// && binds tighter than ||, so this holds when cl has a head, or when rowLocate
			// carries an xpath; crvalue and cxvalue keep the values picked here.
			if (cl != null && (clocateRowLab = cl.getHead()) != null ||
				(rowLocate != null && ((xPath = rowLocate.getIA(lxpath)) != null))) {
				crvalue = clocateRowLab;
				cxvalue = xPath;
				ncCurPanMap.clear();
				// find the row for locate, and collect additional rows when asked for
				while (((cmf == null) || (additionalRows != null)) && ((c = ncCurPanMap.getNext()) != null)) {
					if (c.getIA(lLine, false) &&
						(((clocateRowLab != null) && (c.eLabel() == clocateRowLab.eLabel())) ||
					    ((xPath != null) && (x = c.getIA(lxpath)) != null && xPath.eS().equals(x.eS())))) {
						cmf = c;
						continue;
					}

					if (additionalRows != null && isRow(c, additionalRows)) {
						rows.insTail(c);  // will be set on the bob later when found
					}
				}
				if (cmf == null) {
					return true; 		// no mapped locate field, nothing to do
				}
				while ((cont == true) && ((row == null && ((nextLine = fullMsg.getL(lineAlias)) != null)) ||
					  ((row != null && (nextLine = getPathValue(fullMsg, row)) != null)))) {

					Nug oi;
					if ((oi = nextLine.getL(lOccurrenceIndex)) != null) {
						chkLine(oi, nextLine, ncbobSubFile);
					}

					if (rowLocate != null) {
						if (locateRow != null) {
							if (locateRow.getIA(llocateEmptyRow) != null) {
								// findEmptyRow is never reset inside the loop, so once it is set
								// every later line in this call also goes to an empty row.
								findEmptyRow = true;
							}
						}
						if (findEmptyRow == false)
						{
							if (nextLine.getIA(lname, "").equalsIgnoreCase("Add")) {
								findEmptyRow = true;
							}
						}

						if (findEmptyRow || (cl != null && cl.eS().equalsIgnoreCase("LocateEmptyRow"))) {
							cvalue = new Nug("", cmf.eLabel());
							locateEmptyRow = true;
						} else {
							cvalue = getPathValue(fullMsg, rowLocate);
                           // value could be null or could be mapped value
							if (additionalRows != null) {
								// pass additional rows along with the value, dropping those without a value
								arC.setColl(rows);
								xx = null;
								// Rows with no value in the message are deleted from rows itself,
								// so later lines in this loop no longer pass them either.
								while ((xx = arC.getNext()) != null) {
									Nug v;
									if ((v = getPathValue(fullMsg, xx)) != null) {
										cvalue.insTail(v);
									} else {
										arC.del();
									}
								}
							}
						}
					} else {
						if (cl.eS().equalsIgnoreCase("LocateEmptyRow")) {
							cvalue = crvalue;
							locateEmptyRow = true;
						} else {
							cvalue = nextLine.getL(clocateRowLab.eLabel());
							if (lineEmpty(nextLine, lineAlias)) {
								fullMsg.del();
							}
						}
					}
					if (cvalue != null)
                    {
                        Lug.buzz("BobXMe hdlBobLoop "+cvalue.eLabel().eS()+" "+cvalue.eS());
					}

					if (cvalue != null) {
						Nug nextBobLine;
						if ((nextBobLine = findBobRow(ncbobSubFile, cmf, cvalue, rows)) != null &&
							!nextBobLine.eS().equalsIgnoreCase("empty")) {
                    		Nug index;

                            // The located empty row's Index is stored on the message line as
                            // OccurrenceIndex with the locate field, so chkLine can use it when
                            // this line is seen again.
                            if (locateEmptyRow && (index = nextBobLine.getL(lIndex)) != null) {
                                oi = new Nug(index.eI(), lOccurrenceIndex);
                                nextLine.insTail(oi);
                                oi.insTail(cmf);
                            }

							F8Cnt = 0;

							addedLine = true;

							if (nextLine.getIA(lname, "").equalsIgnoreCase("Delete")) {
								delete = true;
							} else if (multipleO)
                            {
                                // multipleOccurrences forces repeat for this line; otherwise the
                                // setting from the start of the call (orgar) is restored.
                                ar = multipleO;
						    } else {
								ar = orgar;
							}

                            subfileLinesCnt++;
							// subfileLines caps the lines handled per call; with 3, the loop stops
							// after the third located line.
							if (subfileLines != null && (subfileLinesCnt >= subfileLines.eI())) {
								cont = false;
							}

							// On the row path without repeat, only one row is handled per call.
							if ((row != null) && (!ar))
							{

								cont = false;
							}

                            hdlAcks(ack, nextLine);
                            if (!ignoreMapping) {
								if (nextLine.getIA(lname, "").equalsIgnoreCase("Add")) // an Add on an existing row becomes a Change
								{
									nextLine.setIA(lname, "Change");
								}

                                Nug lf;
								Nug locate;
								if (subActionField != null && (alternateAction != null) && ((lf = alternateAction.getHead()) != null) &&
									(locate = nextLine.getL(lf.eLabel())) != null) {

									// The clone keeps the shared subActionField unchanged; only
									// the copy's Value gets the alternate action.
									Nug altsubActionField = (Nug) subActionField.clone();
									altsubActionField.getL(lValue).aS(lf.eS());
									if (subFileInsert(ncCurPanMap, nextBobLine, nextLine, cmf, altsubActionField, locateEmptyRow) == false) {
										return false;
									}
								} else if (subFileInsert(ncCurPanMap, nextBobLine, nextLine, cmf, subActionField, locateEmptyRow) == false) {
									return false;
								} else {
									if (row == null && noTopLine == null && lineEmpty(nextLine, lineAlias)) {
										fullMsg.del();
									} 
									if (row != null && noTopLine == null && ar)
									{
										// Lines found through rowLocate may sit below the top
										// level, so they are removed by a recursive search;
										// otherwise only a direct child is removed.
										if (rowLocate != null) {
											delThisR(fullMsg, nextLine);
										} else {
											fullMsg.delThis(nextLine);
										}
									}
									// A line that still holds data after the insert ends the loop,
									// so it stays in fullMsg.
									if (row == null && (lineEmpty(nextLine, lineAlias) == false)) {
										cont = false;
									}
								}

							}

						} else {
							cont = false;
							addedLine = false; 		// out of order message

                            // A line that is not found under a new occurrence answers F8 and sets
                            // allowRepeat, so a later call continues the loop and does not report
                            // an error.
                            if (chkOccurrence(occurrence, lastOccurrence) == false &&
								(nextBobLine == null || !nextBobLine.eS().equalsIgnoreCase("empty"))) {

								if (!addedLine) {

									Nug bif = new Nug("F8", lReturn);
									bobsBack.replL(bif);

									allowRepeat = true;

								}

							} else 	if (allowDeleteNextLineProcessing) {
								r = false;

							} else {
								// The unmatched line is taken out of fullMsg and attached to the
								// error node.
								Nug  error = msgXCtrl.reportError(retMsg, -1002, "Could not find line", null);
								error.insTail(fullMsg.del());
								if (errorExit != null) {
									bobsBack.replL(new Nug(errorExit.eS(), lReturn));

									if ((errorAction != null) && !death &&
										(nextLine = fullMsg.getL(lineAlias)) != null) {

										actCnt = errorAction.eI() - 1; // allow exit to advance that 1
									}
								} else {
									r = false;
								}
							}
						}
					} else {
						cont = false;
					}
				}
			}
		}

		if ((row == null && ((nextLine = fullMsg.getL(lineAlias)) != null)) ||
			  (row != null && (nextLine = getPathValue(fullMsg, row)) != null)) {
			Nug x;
			if	(nextLine.getIA(lname, "").equals("Delete") && (x = bobsBack.getL(lReturn)) != null && !"F8".equals(x.eS())) {
				setLineNumber(nextLine);

				getLinePanelLoopStep();
			} else if ((death == false) && (allowRepeat == false) && (bobLoop != null)) {
				// Set one before bobLoop so that the next advance lands on it, as with errorAction
				// above.
				actCnt = bobLoop.eI() - 1;
			}
		} else if ((detail == null) && ((detail = nccurAct.getL(laccept)) != null)
				&& ((cmf = fullMsg.getHead()) == null)) {
			Nug bif = new Nug(detail.eS(), lReturn);
			bobsBack.replL(bif);
		}


		ncbobSubFile.release();

		arC.release();

		return r;
	}

	/**
	 * Adds the line number of lineN to retMsg unless it is already among the modified line numbers.
	 */
	public void setLineNumber(Nug lineN) {

		Nug cmod = modifiedLineNumbers.getHead();

		Nug val = lineN.getL(lLineNumber);
		boolean found = false;
		Nug cnum = null; 		// nug value for line number

        // Duplicates are detected by comparing line number text; lineN must carry a LineNumber
        // child.
        while (!found && cmod != null) {
			if ((cnum = cmod.getL(lLineNumber)) != null && cnum.eS().equals(val.eS())) {
				found = true;
			}
			cmod = modifiedLineNumbers.getNext();
		}
		if (!found) {
			// A new node with lineN's label and a copy of its number is added, not lineN itself.
			Nug nn = new Nug("", lineN.eLabel());
			Nug x = new Nug(val.eS(), val.eLabel());
			nn.insTail(x);
			retMsg.insTail(nn);
		}
	}

	/**
	 * Indicate whether mappedN is a mapped row in bob or is just in a collection of additional rows.
	 * passed to the bob.
	 */
	public boolean isRow(Nug mappedN, Nug additionalRows)
	{
		boolean found = false;
		Nug n;
		NugCur nc = NugCur.getInst(additionalRows);
		while (!found && (n = nc.getNext()) != null)
		{
			// Prefix match on xpath, so "/a/b" matches "/a/b/c"; both nodes must have an xpath.
			if (mappedN.getIA(lxpath).eS().startsWith(n.getIA(lxpath).eS())) {
				found = true;
			}
		}
		nc.release();
		return found;
	}

	public int getNumberOfOccurrences(Nug occurrences)
	{
		NugCur nc = NugCur.getInst(occurrences);
		int cnt = 0;
		Nug n = null;
		while ((n = nc.getNext()) != null) {
			// Counts only children labelled occurrence, in any letter case.
			if (n.eSLabel().equalsIgnoreCase("occurrence")) {
				cnt++;
			}
		}
		nc.release();

		return cnt;
    }


	/**
	 * Compare occurrence nodes Index and field label/value if present in each node
	 * @param occ current occurences
	 * @param lOcc last one done occurrence that was compared favorably to a bob field
	 * @return false if not comparable on last one done
	 */
	private boolean chkOccurrence(Nug occ, Nug lOcc)
	{
		boolean rcode = false;
		Nug co = null;
		Nug cl = null;
		int sameCnt = 0;  		// -1 fail ++ good
		NugCur ncco = NugCur.getInst();
		NugCur nccl = NugCur.getInst();
		if (occ == null) {
			rcode = true;
		} else if (lOcc != null) {
			(ncco).setColl(occ);
			(nccl).setColl(lOcc);
			sameCnt = 0;
			while (sameCnt >= 0) {
				co = (ncco).getNext();
				cl = (nccl).getNext();
				if (co == null || cl == null) {
					sameCnt = -1;
				} else if ((co.eLabel() == lIndex) && (cl.eLabel() == lIndex)) {
					sameCnt++;
				} else {
					Nug fco;
					Nug fcl;
					if ((co.eLabel() == lField) && ((fco = co.getL(lValue)) != null) &&
							(cl.eLabel() == lField) && ((fcl = cl.getL(lValue)) != null) &&
							fco.eS().equals(fcl.eS())) {
						sameCnt++;
					} else {
						sameCnt = -1;
					}
				}
			}
			// Equal only when both lists end together after all pairs matched; Index pairs match
			// by label alone and Field pairs by their Value text.
			if (co == null && cl == null) {
				rcode = true;
			}
		}
		// lastOccurrence is replaced on every call, even when the comparison fails, so the next
		// call always compares against this occurrence.
		lastOccurrence = occ;
		ncco.release();
		nccl.release();
		return rcode;
	}
}
