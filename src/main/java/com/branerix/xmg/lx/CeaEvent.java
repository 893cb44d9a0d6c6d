/*
 * Posts a journal event. create checks the request, gets an event number and a transaction id from
 * host programs, registers the header, then writes and posts each Row line and finally updates the
 * header totals and posts a closing header line. qryHeader loads the stored header row for the
 * current eventNum into fields that create and validate then read, so eventNum must be set before
 * it runs. validate checks line numbers, debit and credit pairs and, when the ledger type asks for
 * it, balanced totals. On failure validate deletes the header and line rows for the transaction.
 * The oldBpcs flag picks one of two request shapes for each host call, and chkZql turns stored
 * message ids for the transaction into errors.
 */
package com.branerix.xmg.lx;

import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import com.branerix.xmg.runtime.BpcsDoc;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CeaEvent extends  BpcsDoc {
	/**
	 * Header values shared between create, qryHeader and validate; qryHeader overwrites most of
	 * them, and sets each to null when its column is absent from the header row.
	 */
	Nug book;
	Nug ledger;
	Nug year;
	Nug period;
	Nug journalEntry;
	Nug journalDate;
	Nug transactionId;
	Nug eventNum;
	Nug event;
    Nug date;
    Nug currency;
    Nug status;
    Nug businessEvent;
    Nug session;
    Nug user;
    Nug hDate;
    Nug hTime;
    	
    /**
     * Line status sent with each line request and first written to LHLSTS; create resets it to 2
     * before every line.
     */
    Nug lineStatus = new Nug(2,lstatus);

    /**
     * Static, so it is shared by all instances; it becomes true only after initGLH gets the GLH
     * map back, and from then on no instance repeats the length setup.
     */
    static boolean glhInited;
    

	/**
	 * Each entry is a MessageId node holding one Message child, appended to defErrorTable; the
	 * codes registered here run from -201 to -209, with -207 added last.
	 */
	public CeaEvent() {
		Nug err = new Nug(-201,lMessageId);  
    	err.insTail(new Nug("Invalid Currency",lMessage));
    	defErrorTable.insTail(err);
    	
    	err = new Nug(-202,lMessageId);  
    	err.insTail(new Nug("Invalid TransactionId",lMessage));
    	defErrorTable.insTail(err);
    	
    	err = new Nug(-203,lMessageId);  
    	err.insTail(new Nug("Invalid Date",lMessage));
    	defErrorTable.insTail(err);

    	  
    	err = new Nug(-204,lMessageId);  
    	err.insTail(new Nug("Invalid Event",lMessage));
    	defErrorTable.insTail(err);

    	  
    	err = new Nug(-205,lMessageId);  
    	err.insTail(new Nug("No Lines",lMessage));
    	defErrorTable.insTail(err);

    	err = new Nug(-206,lMessageId);  
    	err.insTail(new Nug("Invalid Event Number",lMessage));
    	defErrorTable.insTail(err);

    	err = new Nug(-209,lMessageId);  
    	err.insTail(new Nug("Invalid Header Query",lMessage));
    	defErrorTable.insTail(err);

    	err = new Nug(-207,lMessageId);  
    	err.insTail(new Nug("Transaction Failure",lMessage));
    	defErrorTable.insTail(err);
    	
	}

	@Override
	public void clear() {		
		super.clear();
	}

	@Override
	public Nug create() {
		// The cursor over msg is used both for the single-field checks below and, later, to walk
		// the Row children.
		NugCur ncmsg = new NugCur(msg);
		Nug prog = null;
		Nug tmp = null;
		Nug c = null;
		NugCur ncaLine = new NugCur();
		boolean errCode = false;
		int lineECode=0;
		long lnCnt = 0;
		Nug ac;
		Nug condChart=null;
		Nug intActNum=null;
		Nug cLine=null;
		Lug.buzz("SecStuff",msgX.getSecStuff(),null);
	
		// The user comes from the security data rather than the message; the checks run in order,
		// so only the first missing item sets errorCode, and the method still returns retEnv.
		if ( (user = secStuff.getL(lUser)) == null) {
			errorCode = -108;
		} else if ( (event = ncmsg.getL(lEvent)) == null || event.eS().equals("") ) {
			errorCode = -204; 
		} else if ( (date = ncmsg.getL(lTransactionDate))==null ) {
			errorCode = -203;
		} else if ( (currency = ncmsg.getL(lCurrency))==null || currency.eS().equals("") ) {
			errorCode = -201;
        } else if ( (c = ncmsg.getL(lrow)) == null ) {
            errorCode = -205;
        } else {
 			// New style sends a Create node labelled with the program; old style sends an execute
 			// node whose Program child names the program, and that same prog node is renamed in
 			// place for each later call.
 			if ( !oldBpcs) {
				tmp = new Nug(lCreate,lZPA02F);
			} else {
				tmp = new Nug("execute",lBpcsDoc); 
				prog = new Nug("ZPA02F",lProgram);
				tmp.insTail(prog);
			}
			
	        // A negative result stops the whole create at once and hands back whatever retEnv
	        // holds so far.
	        if ( sendBpcs(tmp) < 0) {
	        	return retEnv;
	        }
		
			Lug.buzz("CeaEvent create ZPA02F",bpcsMsg,"");

			// The event number from the reply goes into retEnv first; without it errorCode becomes
			// -206.
			if (bpcsMsg != null && (eventNum = bpcsMsg.getL(lEventNum)) != null) { 
				retEnv.insTail(eventNum);
				
				if ( !oldBpcs) {
					tmp = new Nug(lCreate,lCPR011B);
				} else {
					// In old style the request node from the first call is reused, with only its
					// Program child renamed, so the next call runs another program.
					prog.aS("CPR011B");
				}

		        Lug.buzz("CeaEvent","Ready for Cpr011b");
		        if ( sendBpcs(tmp) < 0) {
		        	return retEnv;
		        }

		        // The transaction id is also added to retEnv; if the reply has none, errorCode
		        // becomes -202 and nothing else is sent.
		        transactionId =  bpcsMsg.getL(ltransactionId);
		        if (transactionId != null) {
			        Lug.buzz("CeaEvent add " + transactionId.eS());
	
					retEnv.insTail(transactionId);
					if ( !oldBpcs) {
						tmp = new Nug(lCreate,lGHH02IG);
					} 
					tmp.insTail(eventNum);
					tmp.insTail(transactionId);
			        // The date is rebuilt under the Date label, keeping its string value, and this
			        // relabelled node is reused in every later request.
			        date = new Nug(date.eS(),lDate);
					tmp.insTail(date);
					tmp.insTail(currency);
					tmp.insTail(event);			
					
					if ( oldBpcs) {
						prog.aS("GHH02IG");
					}
					// The result of this call is not checked here; whether it worked is judged by
					// the header query that follows.
					sendBpcs(tmp);			
	
					qryHeader();
		        	Lug.buzz("CeaEvent",status,"Header Status");
		        	// Any negative errorCode, such as -209 from a failed header query, ends create
		        	// with null instead of retEnv.
		        	if (errorCode < 0) {
		        		return null;
		        	}
					
					// Retries while the header has no ledger: at most five more queries, six in
					// all, and the loop stops at the first one that returns a ledger.
					int retryCnt = 0;
					while(ledger == null && retryCnt < 5) {
						retryCnt++;
			        	Lug.buzz("CeaEvent","Attempt header query again " + retryCnt);
						qryHeader();
					} 

					// A missing ledger, or one whose first character is a space, counts as a
					// transaction failure (-207).
					if (ledger == null ) {
						errorCode = -207;
						return null;
					} else if ( Character.isSpaceChar( ledger.eS().charAt(0) ) ) {
						errorCode = -207;
						return null;
					} else if ( !validate(msg,ledger,book,year)) {
						return null;
					}

					if ( oldBpcs) {
						prog.aS("GHH01VG");
					}
			
					ncmsg.clear();
					// Message field lengths must be set up before the Row children are copied into
					// line requests.
					initGLH();
					Nug cur;
				
					while ((c = ncmsg.getNext()) != null) {
						if (c.eLabel() == lrow) {
							// lnCnt counts every Row, including lines later skipped by continue,
							// and becomes the header line total HHTOLN.
							lnCnt++;
							// Builds one GLH insert per Row. LHID is always "LH", amount fields
							// are written as strings only when present, and the header values
							// found by qryHeader are copied onto the line.
							sq.clear();
							sq.addAction(lInsert);
							sq.addMap(lGLH);							
							sq.addResultset(llhid,"LH");
							if ( (cLine = c.getL(lline))!= null) {
								sq.addResultset(llhjnln,cLine.eS());
							}
							if ( (cur = c.getL(ldebit_Trans)) != null) {
								sq.addResultset(llhdrat,cur.eS());
							}
							if ( (cur = c.getL(lcredit_Trans)) != null) {
								sq.addResultset(llhcrat,cur.eS());
							}
							if ( (cur = c.getL(ldebit_Book)) != null) {
								sq.addResultset(llhdram,cur.eS());
							}
							if ( (cur = c.getL(lcredit_Book)) != null) {
								sq.addResultset(llhcram,cur.eS());
							}
							if ( (cur = c.getL(lstatistic)) != null) {
								sq.addResultset(llhstat,cur);
							}
		
							if ( book != null) {
								sq.addResultset(llhbook,book.eS());
							}
							if ( year != null) {
								sq.addResultset(llhyear,year.eS());
							}
							if ( period != null) {
								sq.addResultset(llhperd,period.eS());
							}
							if ( journalEntry != null) {
								sq.addResultset(llhjnen,journalEntry.eS());
							}
							if ( session != null) {
								sq.addResultset(llhtsn,session.eS());
							}
							if ( hDate != null) {
								sq.addResultset(llhdate,hDate);
							}	
							if ( hTime != null) {
								sq.addResultset(llhtime,hTime);
							}	
							// Each line starts out with status 2; the value is re-set here because
							// the same node is reused for every line.
							lineStatus.aI(2);
							sq.addResultset(llhlsts,lineStatus.eS());
							sq.addResultset(llhuser,user.eS());
							if ( ledger != null) {
								sq.addResultset(llhldgr,ledger);
							}
				// Extra fields
							if ( (cur = c.getL(lDescription)) != null && !cur.eS().equals("")) {
								sq.addResultset(llhldes,cur);
							}
		
							if ( (cur = c.getL(lReference1)) != null && !cur.eS().equals("")) {
								sq.addResultset(llhjrf1,cur);									// Reference
							}
		
							if ( (cur = c.getL(lReference2)) != null && !cur.eS().equals("")) {
								sq.addResultset(llhjrf2,cur);									// Reference
							}
		
							if ( (cur = c.getL(lReasonCode)) != null && !cur.eS().equals("")) {
								sq.addResultset(llhreas,cur);									// Reason Code
							}
		
							if ( (cur = c.getL(lReferenceDoc)) != null && !cur.eS().equals("")) {
								sq.addResultset(llhdref,cur);									// Reference Doc
							}
		
							if ( (cur = c.getL(lReferenceDocDate)) != null && !cur.eS().equals("")) {
								// The reference document date is rewritten as a yyyyMMdd string by
								// getDate; a value with no date gives an empty string.
								cur = new Nug(getDate(cur), lReferenceDocDate);
		
								sq.addResultset(llhddat,cur);										// Reference Doc Date
							}
		
							// Runs the insert with no result node.
							execSQL(null);

							// Per-line post request: header fields first, then (from the copy loop
							// below) every child of the Row in order.
							if ( !oldBpcs) {
								tmp = new Nug(lCreate,lGHH01VG);
							} else {
								tmp = new Nug("execute",lBpcsDoc); 
								tmp.insTail(prog);
							}
							tmp.insTail(eventNum);
							tmp.insTail(transactionId);
					        tmp.insTail(date);
							tmp.insTail(currency);
							tmp.insTail(event);
							if ( ledger != null) {
								tmp.insTail(ledger);
							}
							if ( book != null) {
								tmp.insTail(book);
							}
							if ( year != null) {
								tmp.insTail(year);
							}
							if ( period != null) {
								tmp.insTail(period);
							}
							if ( journalEntry != null) {
								tmp.insTail(journalEntry);
							}
							if ( journalDate != null) {
								tmp.insTail(journalDate);
							}
							Lug.buzz("Line Status",lineStatus,null);
							tmp.insTail(lineStatus);
				
							if ( businessEvent != null) {
								tmp.insTail(businessEvent);
							}
							if ( session != null) {
								tmp.insTail(session);
							}
							tmp.insTail(user);
				
							// The cursor is pointed at the current Row, so the segment lookups
							// further down read this line's children.
							ncaLine.setColl(c);
							while ((ac = ncaLine.getNext()) != null) {
								tmp.insTail(ac);
							}
						    sendBpcs(tmp);
						 	Lug.buzz("bpcsMsg ",bpcsMsg,null);
						 	Nug error;
						 	String clineStatus;
						 	
						    // A reply Error above zero marks the line as failed: header status and
						    // line status both become 0 and the final error code will be -218.
						    if ((error = bpcsMsg.getL(lError)) != null && error.eI() > 0) {
						        errCode = true;
						        Lug.buzz("Setting clineStatus 0");
						        if (status != null) {
						            status.aI(0);
						        }
						        clineStatus = "0";
						        lineECode = -218;
						    } else {
						        clineStatus = "2";
						    }
				        
						    // Finds the chart value (DSCOA) for the ledger in GDS; if the query
						    // gives no result the rest of this line is skipped, so its GLH row
						    // never gets an account number or final status.
						    sq.clear(); 

						    sq.addMap(lGDS);
						    sq.addCriteriaEQ(ldsldgr,ledger.eS());
						    sq.addResultsetLabel(ldscoa);				
						 	
						    Nug retMsg = new Nug();
						    Nug ret;
						    Nug header;
						    
						    if ( (ret = execSQL(retMsg)) != null) {
								// The first child is taken as the result row; a result with no
								// children is read directly as the row.
								if ( (header = retMsg.getHead()) == null ) { 
									header = retMsg;
								}
								if ( header != null) {
									if ( (ret = header.getL(ldscoa)) != null) {
										condChart = new Nug(ret.eS(),lcondChart);
									}
								} else { 
									   continue;
								}
						    } else {
								continue;
						    }

						    sq.clear(); 
						    
							// Looks up GCR by ledger, chart and whichever of the fourteen segments
							// the Row holds; a segment the line does not have adds no criterion.
							sq.addMap(lGCR);
							sq.addResultsetLabel(lcrian);
						    sq.addResultsetLabel(lcrstat);
						    sq.addCriteriaEQ(lcrldgr,ledger.eS());
						    sq.addCriteriaEQ(lcrcoa,condChart.eS());
							
							Nug seg;
							
							if ( (seg = ncaLine.getL(lsegment_1)) != null) {
								sq.addCriteriaEQ(lcrsg01,seg.eS());
							}
							if ( (seg = ncaLine.getL(lsegment_2)) != null) {
								sq.addCriteriaEQ(lcrsg02,seg.eS());
							}
							if ( (seg = ncaLine.getL(lsegment_3)) != null) {
								sq.addCriteriaEQ(lcrsg03,seg.eS());
							}
							if ( (seg = ncaLine.getL(lsegment_4)) != null) {
								sq.addCriteriaEQ(lcrsg04,seg.eS());
							}
							if ( (seg = ncaLine.getL(lsegment_5)) != null) {
								sq.addCriteriaEQ(lcrsg05,seg.eS());
							}
							if ( (seg = ncaLine.getL(lsegment_6)) != null) {
								sq.addCriteriaEQ(lcrsg06,seg.eS());
							}
							if ( (seg = ncaLine.getL(lsegment_7)) != null) {
								sq.addCriteriaEQ(lcrsg07,seg.eS());
							}
							if ( (seg = ncaLine.getL(lsegment_8)) != null) {
								sq.addCriteriaEQ(lcrsg08,seg.eS());
							}
							if ( (seg = ncaLine.getL(lsegment_9)) != null) {
								sq.addCriteriaEQ(lcrsg09,seg.eS());
							}
							if ( (seg = ncaLine.getL(lsegment_10)) != null) {
								sq.addCriteriaEQ(lcrsg10,seg.eS());
							}
							if ( (seg = ncaLine.getL(lsegment_11)) != null) {
								sq.addCriteriaEQ(lcrsg11,seg.eS());
							}
							if ( (seg = ncaLine.getL(lsegment_12)) != null) {
								sq.addCriteriaEQ(lcrsg12,seg.eS());
							}
							if ( (seg = ncaLine.getL(lsegment_13)) != null) {
								sq.addCriteriaEQ(lcrsg13,seg.eS());
							}
							if ( (seg = ncaLine.getL(lsegment_14)) != null) {
								sq.addCriteriaEQ(lcrsg14,seg.eS());
							}
						
						    // A fresh result node is used so rows from the chart query are not
						    // read again.
						    retMsg = new Nug();
						    if ( (ret = execSQL(retMsg)) != null) {
						        
						        if ( (header = retMsg.getHead()) == null ) { 
						            header = retMsg;
						        }
						        if ( header != null) {

						            Lug.buzz("CeaEvent",header,"header");
						            // CRSTAT equal to 1 still gives an account number but fails
						            // the line, exactly like a host error: statuses become 0 and
						            // the code becomes -218.
						            if ( (ret = header.getL(lcrian)) != null) {
						                Nug crstat;
						                if ( (crstat = header.getL(lcrstat)) != null && crstat.eI() == 1) {
						                    if (status != null) {
						                        status.aI(0); 
						                    }
						                    clineStatus = "0";
						                    errCode = true;
						                    lineECode = -218;
						                }
						                intActNum = new Nug(ret.eS(),lintActNum);
						            } else {
						                // Without a CRIAN value the line keeps the status it was
						                // inserted with, and nothing further is done for it.
						                intActNum = null;
										Lug.buzz("CeaEvent","IntActNum null");
						                continue;
						            }
						        } else {
						            continue;
						        }
						    } else {
						        condChart = null;
								continue;
						    }
						    // Writes the account number and the final line status ("2" ok, "0"
						    // failed) back to the line row, found by ledger, book, year, period,
						    // journal entry and line number.
						    sq.clear();
						    sq.addAction(lUpdate);
						    sq.addMap(lGLH);
						    sq.addCriteriaEQ(llhldgr,ledger.eS());
						    sq.addCriteriaEQ(llhbook,book.eS());
						    sq.addCriteriaEQ(llhyear,year.eS());
						    sq.addCriteriaEQ(llhperd,period.eS());
						    sq.addCriteriaEQ(llhjnen,journalEntry.eS());
						    sq.addCriteriaEQ(llhjnln,cLine.eS());
						    sq.addResultset(llhian,intActNum.eS());
						    Lug.buzz("line status",clineStatus);
						    sq.addResultset(llhlsts,clineStatus);
						    execSQL(null);
						}
					}
		
					// Header Update
					sq.clear();
					// Updates the header row found by HHTRNO equal to the event number, using the
					// total fields from the message, the status found by qryHeader (possibly
					// lowered to 0 by a failed line), lock "0", the line count and the user.
					sq.addAction(lUpdate);
					sq.addMap(lGHH);
					if ( (cur = ncmsg.getL(ltDebitT)) != null) {
						sq.addResultset(lhhtdrt,cur.eS());
					}
					if ( (cur = ncmsg.getL(ltDebitB)) != null) {
						sq.addResultset(lhhtdrb,cur.eS());
					}
					if ( (cur = ncmsg.getL(ltCreditT)) != null) {
						sq.addResultset(lhhtcrt,cur.eS());
					}
					if ( (cur = ncmsg.getL(ltCreditB)) != null) {
						sq.addResultset(lhhtcrb,cur.eS());
					}
					if ( (cur = ncmsg.getL(ltStatistic)) != null) {
						Lug.buzz("hhtost " + cur.eS());
						sq.addResultset(lhhtost,cur.eS());
					}
					if (status != null) {
					    Lug.buzz("CeaEvent Header Status " + status.eI());
					    sq.addResultset(lhhstat,status.eS());
					} else {
					    Lug.buzz("CeaEvent Header Status is null");
					}
		
					sq.addResultset(lhhlock,"0");
		
					// The count is passed through a Nug to get its string form; three Rows give
					// "3".
					Nug toln = new Nug(lnCnt );
					sq.addResultset(lhhtoln,toln.eS());
		
					sq.addCriteriaEQ(lhhtrno,eventNum.eS());
					sq.addResultset(lhhuser,user.eS());
		
					execSQL(null);
	       
					// Closing request, using the Create1 label in new style, marks the whole event
					// with line number 0; validate rejects 0 on real lines, so it cannot clash
					// with them.
					if ( !oldBpcs) {
				    	tmp = new Nug(lCreate1,lGHH01VG);
					} else {
						tmp = new Nug("execute",lBpcsDoc); 
						tmp.insTail(prog);
					}
					tmp.insTail(new Nug( 0 ,lline));		// header line
					tmp.insTail(eventNum);
					tmp.insTail(transactionId);
					tmp.insTail(date);
					tmp.insTail(currency);
					tmp.insTail(event);
					if ( ledger != null) {
						tmp.insTail(ledger);
					}
					if ( book != null) {
						tmp.insTail(book);
					}
					if ( year != null) {
						tmp.insTail(year);
					}
					if ( period != null) {
						tmp.insTail(period);
					}
					if ( journalEntry != null) {
						tmp.insTail(journalEntry);
					}
					if ( journalDate != null) {
						tmp.insTail(journalDate);
					}
					if ( status != null) {
						tmp.insTail(status);
					}
					if ( businessEvent != null) {
						tmp.insTail(businessEvent);
					}
					if ( session != null) {
						tmp.insTail(session);
					}
					tmp.insTail(user);
					sendBpcs(tmp);
				} else {
					Lug.buzz("CeaEvent",bpcsMsg,"Back from CPR011B");
				    errorCode = -202;
				}
			} else {
				errorCode = -206;
			}
	    }
	    // errCode is set only together with lineECode -218, so any failed line ends with errorCode
	    // -218; the -207 branch applies only when lineECode stays 0.
	    if (errCode) {
	    	errorCode = lineECode == 0 ? -207 : lineECode;
	    	Nug errBag =retEnv.getL(lError);
			if (errBag != null) {
		    	Lug.buzz("CeaEvent",errBag,"Error Bag");
			}
	    }
	    return retEnv;
	}
	
	/**
	 * Reads the header row for eventNum and copies each column into its field under a new label,
	 * so callers get fresh nodes rather than the result row itself. Returns the errorCode field,
	 * which is set to -209 only when the query itself gives no result; otherwise it returns
	 * whatever value errorCode already held.
	 */
	public int qryHeader() {
	    Nug ret;
	    Nug header;
		sq.clear();
	    sq.addMap(lGHH);
	    sq.addCriteriaEQ(lhhtrno,eventNum.eS());
		 	
	    sq.addResultsetLabel(lhhldgr);
		sq.addResultsetLabel(lhhbook);
		sq.addResultsetLabel(lhhyear);
		sq.addResultsetLabel(lhhperd);
		
		sq.addResultsetLabel(lhhjnen);
		sq.addResultsetLabel(lhhjdat);
		
			sq.addResultsetLabel(lhhtrno);
			sq.addResultsetLabel(lhhstat);
			sq.addResultsetLabel(lhhbeor);
			sq.addResultsetLabel(lhhtsn);
			sq.addResultsetLabel(lhhuser);
			
			sq.addResultsetLabel(lhhdate);
			sq.addResultsetLabel(lhhtime);
			
					   
			Nug retMsg = new Nug();
	    if ( (ret = execSQL(retMsg)) != null) {
	        Lug.buzz("CeaEvent qryHeader",retMsg,"");
	        // Same row choice as in create: the first child, or the result node itself when it has
	        // no children.
	        if ( (header = retMsg.getHead()) == null ) {
	        	header = retMsg;
	        }
	        if ( header != null) {
				if ( (ret = header.getL(lhhldgr)) != null) {
					ledger = new Nug(ret.eS(), lledger);
				} else {
				    ledger = null;
				}
				if ( (ret = header.getL(lhhbook)) != null) {
					book = new Nug(ret.eS(), lbook);
				} else {
					book = null;
				}
				if ( (ret = header.getL(lhhyear)) != null) {
					year = new Nug(ret.eS(), lyear);
				} else {
					year = null;
				}
				if ( (ret = header.getL(lhhperd)) != null) {
					period = new Nug(ret.eS(), lperiod);
				} else {
					period = null;
				}
				if ( (ret = header.getL(lhhjnen)) != null) {
					journalEntry = new Nug(ret.eS(), ljournalEntry);
				} else {
					journalEntry = null;
				}
				if ( (ret = header.getL(lhhjdat)) != null) {
					journalDate = new Nug(ret.eS(), ljournalDate);
				} else {
					journalDate = null;
				}
				if ( (ret = header.getL(lhhdate)) != null) {
					hDate = new Nug(ret.eS(), lhhdate);
				} else {
					hDate = null;
				}
				if ( (ret = header.getL(lhhtime)) != null) {
					hTime = new Nug(ret.eS(), lhhtime);
				} else {
					hTime = null;
				}

				if ( (ret = header.getL(lhhstat)) != null) {
					status = new Nug(ret.eS(), lstatus);
				} else {
					status = null;
				}
		
				if ( (ret = header.getL(lhhbeor)) != null) {
					businessEvent = new Nug(ret.eS(), lbusinessEvent);
		
				} else {
					businessEvent = null;
				}
			
				if ( (ret = header.getL(lhhtsn)) != null) {
					Lug.buzz("Session = ", ret,""); 
					session = new Nug(ret.eS(), lsession);
				} else {
					session = null;
				}

				// If the header has no HHUSER, user is left as it was.
				if ( (ret = header.getL(lhhuser)) != null) {
					
					// When the stored user is QUSER (ignoring case), the caller's user is kept but
					// upper-cased in place; any other stored user replaces the field.
					if ( ret.eS().equalsIgnoreCase("QUSER")) {
			            user.aS(user.eS().toUpperCase());
			        } else {
			            user = new Nug(ret.eS(), lUser);
			        }
				}
			}
		} else {
		    errorCode = -209;
		}
	    return errorCode;
	}

	/**
	 * For each ZQL row with the current transaction id it asks SYS014C about the message id,
	 * relabels that id as MessageId, appends every child of the reply to it and passes it to
	 * setError. Always returns 0.
	 */
	public int chkZql() {
		int rcode = 0;

		Nug r = new Nug();
		
		sq.clear();
		sq.addAction(lQuery);
		sq.addMap(lZQL);
		sq.addCriteriaEQ(lqltrid,transactionId.eS());		// TransactionId
		sq.addResultsetLabel(lqlmsid);						// MessageId
		Nug ef = null;
		int errCnt = 0;
		NugCur ncData = new NugCur();
			         
		
		// execSQL's result replaces r, so the cursor walks the rows it returns.
		if ( (r = execSQL(r)) != null)
		{
			ncData.setColl(r);
			Nug row;
			while ((row = ncData.getNext()) != null) {
				Lug.buzz("chkZql",row,"");
				// Every row is counted, including rows without a message id, so any row at all
				// leads to the delete below.
				errCnt++;
				
				if ( (ef = row.getL(lqlmsid)) != null) {
					Nug buffy;
					
					if ( !oldBpcs) {
						buffy = new Nug(lCreate,lSYS014C);
					} else {
						buffy = new Nug("execute",lBpcsDoc);				// header
						buffy.insTail(new Nug("SYS014C",lProgram));			// detail
					}
					buffy.insTail(new Nug(ef.eS(),lMessageId));
					sendBpcs(buffy);
					
					ef.aLabel(lMessageId);
					
					if (bpcsMsg != null) {
						// Walks the reply's children from the head; nothing is added when bpcsMsg
						// is null.
						for (Nug x = bpcsMsg.getHead() ; x != null ; x = bpcsMsg.getNext()) {
							ef.insTail(x);
						}
						setError(ef);
					}
				}
			}
		}
		Lug.buzz("chkZQL",ef,null);
			
	    // Removes the stored messages for the transaction once they have been read, so they are
	    // not reported twice.
	    if (errCnt > 0) {
		    sq.clear();
		    sq.addMap(lZQL);	// DataMap
			sq.addAction(lDelete);
		    sq.addCriteriaEQ(lqltrid,transactionId.eS());
			execSQL(null);
	    }
	    return rcode;
	}
	 
	private void initGLH() {		// set desc max lengths if GLH map is uninitialized
		// A maps set holding only the GLH map is passed to checkInit; only the returned GLH entry
		// is read.
		Nug resultMapset = new Nug(0,lMaps);
		Nug resultMap  = new Nug("GLH",lGLH);
		resultMapset.insTail(resultMap);
		
		// Skipped once any instance has done it, and also when bug is null, which leaves glhInited
		// false so a later call can try again.
		if ( !glhInited && bug != null) {
		
			Nug outMapset = bug.checkInit(resultMapset);

			Nug glh;
			if ( (glh= outMapset.getL(lGLH)) != null) {
				glhInited = true;
				Nug lhldes;
				int length;
				// Each length is copied onto the static label for the matching message field, only
				// when the map reports one above zero; a missing or zero length leaves that label
				// unchanged.
				if ( (lhldes= glh.getL(llhldes)) != null && (length = lhldes.getIA(lLength,0)) > 0) {
					lDescription.setIA(lLength,length);
				}
				Nug lhjrf1;
				int length1;
				if ( (lhjrf1= glh.getL(llhjrf1)) != null && (length1 = lhjrf1.getIA(lLength,0)) > 0) {
					lReference1.setIA(lLength,length1);
				}
				Nug lhjrf2;
				int length2;
				if ( (lhjrf2= glh.getL(llhjrf2)) != null && (length2 = lhjrf2.getIA(lLength,0)) > 0) {
					lReference2.setIA(lLength,length2);
				}
				Nug lhreas;
				int length3;
				if ( (lhreas= glh.getL(llhreas)) != null && (length3 = lhreas.getIA(lLength,0)) > 0) {
					lReasonCode.setIA(lLength,length3);
				}
				Nug lhdref;
				int length4;
				if ( (lhdref= glh.getL(llhdref)) != null && (length4= lhdref.getIA(lLength,0)) > 0) {
					lReferenceDoc.setIA(lLength,length4);
				}
			}
		}
	}
	
	/**
	 * One calendar is kept and reused: getDate sets its time on every call.
	 */
	GregorianCalendar gc = new GregorianCalendar();
	
	/**
	 * Returns the date as yyyyMMdd, or an empty string when the node holds no date.
	 */
	private String getDate(Nug theDate) {
		String extraMo0;
		String extraDa0;
		String strHeader="";
		Date dug = theDate.eDt();    
		
		if ( dug != null) {
			gc.setTime(dug);
			// Calendar months run from 0, so a MONTH below 9 means a one-digit month once 1 is
			// added: MONTH 8 gives "09", while MONTH 9 gives "10" with no padding.
			extraMo0 = (gc.get(Calendar.MONTH) < 9) ? "0" : "";
			extraDa0 = (gc.get(Calendar.DATE) < 10) ? "0" : "";
			strHeader = Integer.toString(gc.get(Calendar.YEAR)) + extraMo0 + Integer.toString(gc.get(Calendar.MONTH)+1) + extraDa0 + Integer.toString(gc.get(Calendar.DATE));		// 20010201 for "Feb 1, 2001"
		}
		return strHeader;
	}

	/**
	 * Fails with -207 unless ledger, book and year are all present; otherwise it reads the ledger
	 * type's balance flag, checks each Row and, on any failure, deletes the stored header and
	 * lines for the transaction and returns false.
	 */
	public boolean validate(Nug ceaEvent, Nug ledger, Nug book, Nug year) {
		if (ledger == null || book == null || year == null) {
		    errorCode = -207;
		    return false;
		}
		
		NugCur nccea = new NugCur(ceaEvent);
		Nug err = null;

		Nug hash = new Nug();
		hash.crtHash();

		Nug line;
		Nug c;
		BigDecimal bd = new BigDecimal(0);
		Nug tyBal = null;
		// BigNum is ZERO
		
		
		//
		// Lookup Block
		//
		sq.clear();
		// TYBAL for this ledger, book and year decides whether totals must balance; if the query
		// gives no result at all, tyBal stays null and the totals check is skipped.
		sq.addMap(lGTY);
		sq.addAction(lSelect);
		sq.addCriteriaEQ(lTYLDGR,ledger.eS());
		sq.addCriteriaEQ(lTYBOOK,book.eS());
		sq.addCriteriaEQ(lTYYEAR,year.eS());
		sq.addResultsetLabel(lTYBAL);	

		Nug retMsg = new Nug();
		Nug ret;
		            
		if ( (ret = execSQL(retMsg)) != null) {	

			Lug.buzz("CeaEvent qryHeader",retMsg,"");
			// A result with no rows is a failure (-207) and ends validation before any line is
			// checked.
			if ( ( c = retMsg.getHead()) != null ) {
				tyBal = c.getL(lTYBAL);
			} else {
			    errorCode = -207;
			    return false;
			}
		}

		
		// Stops at the first line that sets err, so only one faulty line is reported.
		while ( err == null && (c = nccea.getNext()) != null) {
			if (c.eLabel() == lRow) {
				// Line Check
				line = c.getL(lLine);
	
				// Line number 0 is rejected with -210; 0 is the number create uses for the closing
				// header line.
				if (line.eI() == 0) {
					err = c;
					errorCode = -210;
				} else {
					// A line number already seen gives -211; numbers go into the hash only from
					// lines that passed, so line numbers 1, 2, 1 fail on the third Row.
					if ((err = hash.getHash( line)) != null ) {
						err = c;
						errorCode = -211;
						continue;
					}
					//
					// Debits, Credits !=, Line Check
					//
					if ( (bd.compareTo(c.getL(lDebit_Trans).eBD()) != 0 && bd.compareTo(c.getL(lDebit_Book).eBD()) == 0) ||
						 (bd.compareTo(c.getL(lDebit_Trans).eBD()) == 0 && bd.compareTo(c.getL(lDebit_Book).eBD()) != 0)) {
						err = c;
						errorCode = -212;
					}
					// The same rule applies to credits with -213; when both debit and credit fail
					// on one line, the credit code is the one that remains.
					if ( (bd.compareTo(c.getL(lCredit_Trans).eBD()) != 0 && bd.compareTo(c.getL(lCredit_Book).eBD()) == 0) ||
						 (bd.compareTo(c.getL(lCredit_Trans).eBD()) == 0 && bd.compareTo(c.getL(lCredit_Book).eBD()) != 0)) {
						err = c;
						errorCode = -213;
					}
					if (err == null) {
						hash.addHash( new Nug(line.eS(),lLine));
					}
				}
			}
		}
		// The duplicate-line hash is only needed during the loop.
		hash.clean();

		if (err != null) {
			// For a line error, the failing line's Line node is added to retEnv.
			retEnv.insTail(err.getL(lLine));
		} else if (tyBal != null && tyBal.eI() == 1) {
			if (ceaEvent.getL(ltCreditT).eBD().compareTo(ceaEvent.getL(ltDebitT).eBD()) != 0) {
				errorCode = -216;
				err =ceaEvent.getL(ltCreditT);
			}
			if (ceaEvent.getL(ltCreditB).eBD().compareTo(ceaEvent.getL(ltDebitB).eBD()) != 0) {
				errorCode = -215;
				err =ceaEvent.getL(ltCreditB);
			}
		}
	
		// Any failure deletes the header rows whose HHTSN, and the line rows whose LHTSN, equal
		// the transaction id, and drops the transaction id and event number from retEnv.
		if (err != null) {
	        sq.clear();
	        sq.addMap(lGHH);
	        sq.addAction(lDelete);
	        sq.addCriteriaEQ(lhhtsn,transactionId.eS());
	        execSQL(null);
	
	        sq.clear();
	        sq.addMap(lGLH);
	        sq.addAction(lDelete);
	        sq.addCriteriaEQ(llhtsn,transactionId.eS());
	        execSQL(null);
	        retEnv.delL(ltransactionId);
	        retEnv.delL(lEventNum);
	            
		}
		return err == null;		
	}

// GDS
    static public final Nug lGDS = Lug.Really("GDS");
    
    /**
     * GDS columns: the ledger key and the chart value read by create.
     */
    static public final Nug ldsid = Lug.Really("DSID");
    static public final Nug ldsldgr = Lug.Really("DSLDGR");
    static public final Nug ldscoa = Lug.Really("DSCOA");
    
// GCR
    static public final Nug lGCR = Lug.Really("GCR");
    /**
     * GCR columns: ledger and chart keys, the account number and status that create reads, and
     * segment keys 01 to 14 matched against Segment_1 to Segment_14 of each Row.
     */
    static public final Nug lcrid = Lug.Really("CRID");
    static public final Nug lcrldgr = Lug.Really("CRLDGR");
    static public final Nug lcrcoa = Lug.Really("CRCOA");
    static public final Nug lcrian = Lug.Really("CRIAN");
    static public final Nug lcrstat = Lug.Really("CRSTAT");
    static public final Nug lcrsg01 = Lug.Really("CRSG01");
    static public final Nug lcrsg02 = Lug.Really("CRSG02");
    static public final Nug lcrsg03 = Lug.Really("CRSG03");
    static public final Nug lcrsg04 = Lug.Really("CRSG04");
    static public final Nug lcrsg05 = Lug.Really("CRSG05");
    static public final Nug lcrsg06 = Lug.Really("CRSG06");
    static public final Nug lcrsg07 = Lug.Really("CRSG07");
    static public final Nug lcrsg08 = Lug.Really("CRSG08");
    static public final Nug lcrsg09 = Lug.Really("CRSG09");
    static public final Nug lcrsg10 = Lug.Really("CRSG10");
    static public final Nug lcrsg11 = Lug.Really("CRSG11");
    static public final Nug lcrsg12 = Lug.Really("CRSG12");
    static public final Nug lcrsg13 = Lug.Really("CRSG13");
    static public final Nug lcrsg14 = Lug.Really("CRSG14");
    
// GHH  
static public final Nug lGHH = Lug.Really("GHH");
/**
 * GHH header columns, read by qryHeader and written by the header update in create; HHTRNO holds
 * the event number and HHTSN is the column validate deletes by.
 */
static public final Nug lhhldgr = Lug.Really("HHLDGR");
static public final Nug lhhbook = Lug.Really("HHBOOK");
static public final Nug lhhyear = Lug.Really("HHYEAR");
static public final Nug lhhperd = Lug.Really("HHPERD");
static public final Nug lhhjnen = Lug.Really("HHJNEN");
static public final Nug lhhjdat = Lug.Really("HHJDAT");
static public final Nug lhhtrno = Lug.Really("HHTRNO");
static public final Nug lhhevnt = Lug.Really("HHEVNT");
static public final Nug lhhstat = Lug.Really("HHSTAT");
static public final Nug lhhbeor = Lug.Really("HHBEOR");
static public final Nug lhhtsn = Lug.Really("HHTSN");
static public final Nug lhhuser = Lug.Really("HHUSER");

static public final Nug lhhtdrb = Lug.Really("HHTDRB");
static public final Nug lhhtdrt = Lug.Really("HHTDRT");
static public final Nug lhhtcrb = Lug.Really("HHTCRB");
static public final Nug lhhtcrt = Lug.Really("HHTCRT");
static public final Nug lhhtoln = Lug.Really("HHTOLN");
static public final Nug lhhid = Lug.Really("HHID");
static public final Nug lhhtost = Lug.Really("HHTOST");
static public final Nug lhhlock = Lug.Really("HHLOCK");
static public final Nug lhhdate = Lug.Really("HHDATE");
static public final Nug lhhtime = Lug.Really("HHTIME");

// GLH  

static public final Nug lGLH = Lug.Really("GLH");
/**
 * GLH line columns used in the per-line insert and update; LHIAN gets the account number and
 * LHLSTS the line status.
 */
static public final Nug llhid = Lug.Really("LHID");
static public final Nug llhdram = Lug.Really("LHDRAM");
static public final Nug llhcram = Lug.Really("LHCRAM");
static public final Nug llhdrat = Lug.Really("LHDRAT");
static public final Nug llhcrat = Lug.Really("LHCRAT");
static public final Nug llhstat = Lug.Really("LHSTAT");
static public final Nug llhbook = Lug.Really("LHBOOK");
static public final Nug llhyear = Lug.Really("LHYEAR");
static public final Nug llhperd = Lug.Really("LHPERD");
static public final Nug llhjnen = Lug.Really("LHJNEN");
static public final Nug llhjnln = Lug.Really("LHJNLN");
static public final Nug llhtsn = Lug.Really("LHTSN");
static public final Nug llhdate = Lug.Really("LHDATE");
static public final Nug llhlsts = Lug.Really("LHLSTS");
static public final Nug llhuser = Lug.Really("LHUSER");
static public final Nug llhldgr = Lug.Really("LHLDGR");
	 
static public final Nug llhian = Lug.Really("LHIAN");
static public final Nug llhtime = Lug.Really("LHTIME");
static public final Nug llhldes = Lug.Really("LHLDES");
static public final Nug llhjrf1 = Lug.Really("LHJRF1");
static public final Nug llhjrf2 = Lug.Really("LHJRF2");
static public final Nug llhreas = Lug.Really("LHREAS");
static public final Nug llhdref = Lug.Really("LHDREF");
static public final Nug llhddat = Lug.Really("LHDDAT");
    
   /**
    * Labels of the header values that qryHeader places into the fields and that create adds to
    * host requests.
    */
   static public final Nug lstatus = Lug.Really("Status");
   static public final Nug lbusinessEvent = Lug.Really("BusinessEvent");
   static public final Nug lsession = Lug.Really("Session");
   static public final Nug lUser = Lug.Really("User");

   static public final Nug ltransactionId = Lug.Really("TransactionId");
static public final Nug lEventNum = Lug.Really("EventNum");
    static public final Nug lEvent = Lug.Really("Event");
   static public final Nug lTransactionDate = Lug.Really("TransactionDate");
	static public final Nug lCurrency = Lug.Really("Currency");
	
	static public final Nug lline = Lug.Really("Line");
	
	static public final Nug lrow = Lug.Really("Row");
	
	static public final Nug lledger = Lug.Really("Ledger");
	static public final Nug lbook = Lug.Really("Book");
	static public final Nug lyear = Lug.Really("Year");
	static public final Nug lperiod = Lug.Really("Period");
	static public final Nug ljournalEntry = Lug.Really("JournalEntry");
	static public final Nug ljournalDate = Lug.Really("JournalDate");
	
	static public final Nug ldebit_Trans = Lug.Really("Debit_Trans");
	static public final Nug ldebit_Book = Lug.Really("Debit_Book");
	static public final Nug lcredit_Trans = Lug.Really("Credit_Trans");
	static public final Nug lcredit_Book = Lug.Really("Credit_Book");
	
	static public final Nug lstatistic = Lug.Really("Statistic");

static public final Nug lZQL = Lug.Really("ZQL");
static public final Nug lqlmsid = Lug.Really("QLMSID");
static public final Nug lqltrid = Lug.Really("QLTRID");

 /**
  * Message total fields written to the header and compared in validate.
  */
 static public final Nug ltDebitT = Lug.Really("TDebitT");
 static public final Nug ltDebitB = Lug.Really("TDebitB");
 static public final Nug ltCreditT = Lug.Really("TCreditT");
 static public final Nug ltCreditB = Lug.Really("TCreditB");
 static public final Nug ltStatistic = Lug.Really("TStatistic");
 static public final Nug lqlid = Lug.Really("QLID");
// Extra

 static public final Nug lcondChart = Lug.Really("CondChart");
 static public final Nug lintActNum = Lug.Really("IntActNum");
 
 /**
  * Row segment labels, each matched to the GCR column with the same number.
  */
 static public final Nug lsegment_1 = Lug.Really("Segment_1");
 static public final Nug lsegment_2 = Lug.Really("Segment_2");
 static public final Nug lsegment_3 = Lug.Really("Segment_3");
 static public final Nug lsegment_4 = Lug.Really("Segment_4");
 static public final Nug lsegment_5 = Lug.Really("Segment_5");
 static public final Nug lsegment_6 = Lug.Really("Segment_6");
 static public final Nug lsegment_7 = Lug.Really("Segment_7");
 static public final Nug lsegment_8 = Lug.Really("Segment_8");
 static public final Nug lsegment_9 = Lug.Really("Segment_9");
 static public final Nug lsegment_10 = Lug.Really("Segment_10");
 static public final Nug lsegment_11 = Lug.Really("Segment_11");
 static public final Nug lsegment_12 = Lug.Really("Segment_12");
 static public final Nug lsegment_13 = Lug.Really("Segment_13");
 static public final Nug lsegment_14 = Lug.Really("Segment_14");
 
 /**
  * Optional Row text fields; initGLH sets a Length on these labels from the GLH map.
  */
 static public final Nug lDescription = Lug.Really("Description");
 static public final Nug lReference1 = Lug.Really("Reference1");
 static public final Nug lReference2 = Lug.Really("Reference2");
 static public final Nug lReasonCode = Lug.Really("ReasonCode");
 static public final Nug lReferenceDoc = Lug.Really("ReferenceDoc");
 static public final Nug lReferenceDocDate = Lug.Really("ReferenceDocDate");

// Constants
static public final Nug lZQQ = Lug.Really("ZQQ");
static public final Nug lClass = Lug.Really("Class");
static public final Nug lLength = Lug.Really("Length");

/**
 * Host program labels used for new-style requests; old style puts the same names as strings in a
 * Program child.
 */
static public final Nug lZPA02F = Lug.Really("ZPA02F");
static public final Nug lCPR011B = Lug.Really("CPR011B");
static public final Nug lGHH02IG = Lug.Really("GHH02IG");
static public final Nug lGHH01VG = Lug.Really("GHH01VG");
static public final Nug lSYS014C = Lug.Really("SYS014C");

/**
 * Create is used for most new-style requests, Create1 for the closing header request.
 */
static public final Nug lCreate = Lug.Really("Create");
static public final Nug lCreate1 = Lug.Really("Create1");
static public final Nug lCreate2 = Lug.Really("Create2");

static public final Nug lDate = Lug.Really("Date");
static public final Nug lStatus = Lug.Really("Status");

static public final Nug lIn = Lug.Really("In");
static public final Nug lAuthorized = Lug.Really("Authorized");
static public final Nug lSYS610B = Lug.Really("SYS610B");

/**
 * Same names as the lower-case debit and credit labels above; validate reads these forms.
 */
static public final Nug lDebit_Trans = Lug.Really("Debit_Trans");
static public final Nug lDebit_Book = Lug.Really("Debit_Book");
static public final Nug lCredit_Trans = Lug.Really("Credit_Trans");
static public final Nug lCredit_Book = Lug.Really("Credit_Book");

static public final Nug lRow = Lug.Really("Row");
static public final Nug lGTY = Lug.really("GTY");

/**
 * GTY columns: ledger, book and year keys, and the balance flag TYBAL.
 */
static public final Nug lTYLDGR = Lug.really("TYLDGR");
static public final Nug lTYBOOK = Lug.really("TYBOOK");
static public final Nug lTYBAL = Lug.really("TYBAL");

static public final Nug lTYYEAR = Lug.really("TYYEAR");
}
