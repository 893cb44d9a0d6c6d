package com.branerix.xmg.runtime;

import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

/**
 * Pool of BOD fact instances.
 */
public class FactBob extends WebTopBobXMe {
	/**
	 * Shared pool of every instance; each entry's element is a FactBob.
	 */
	static Nug bobList = new Nug();
    private static long curIns = 0;
    private static long totCrtIns = 0;    
    
    /**
     * Starts busy so a new instance is never seen as idle before it is handed out.
     */
    private boolean isBusy = true;
    
    /**
     * The current instances of this <fact, factway> set.
     * @return Long
     */
     public static long getCurIns() { return curIns; }
    /**
     * The total number of instances created (the number of
     * unique <fact, factway> sets).
     * @return Long
     */    
     public static long getTotCrt() { return totCrtIns; }
    
	public static Nug getTheList() {
		return bobList;
	}
	
	/**
	 * An instance in error is reported as busy so that it is not
	 * handed out again.
	 */
	@Override
	public boolean getBusy() { return isBusy || getError(); }

	/**
	 * Release this instance back to the pool.
	 */
	public void release() {
		setBusy(false);
	}


	/**
	 * Mark this instance busy or release it.  Requests and releases must
	 * alternate; a mismatch is logged.  An instance in error is removed
	 * from the pool when it is released.
	 */
	@Override
    public void setBusy(boolean busy) {
    	if (!busy)  {
    		// A release counts only if the instance is busy and releases trail requests. Otherwise
    		// it is logged and nothing is counted.
    		if (!isBusy || relIns >= reqIns) {
    			Log.addLog(0,
    				"Inst Release Failure Id: " + getId(),
    				"FactBob.setBusy");
        		// An instance in error is removed even when its release does not match a request.
        		if (getError())  {
        			Log.addLog(0,
    				"Inst Error Id: " + getId(),
					null, getExecutions(),
    				"FactBob.setBusy");
        			delThis(this);
        		}
    		}  else  {
    			incRelIns();
    			if (getError())  {
        			Log.addLog(0,
    						"Inst Error Id: " + getId(),
    						null, getExecutions(),
                            "FactBob.setBusy");

    				delThis(this);
    			} else  {
    				isBusy = false;
    			}
    		}
    	} else  {
    		// A request counts only when requests and releases are equal. Otherwise the busy flag
    		// is left as it is.
    		if (relIns != reqIns)  {
    			Log.addLog(0,
        				"Inst Request Failure Id: " + getId(),
        				"FactBob.setBusy");
    		}  else  {
    			incReqIns();
    				isBusy = true;
    		}
    	}
    }
    
	private FactBob() { /*empty*/ }
	
	/**
	 * Get an instance of a <fact, factway> set.  Return an idle one
	 * from the list or create a new one.
	 * @return FactBob
	 */	
	public static synchronized FactBob getFactBobInst() {
		FactBob fs = null;
		NugCur ncTheList = new NugCur(bobList);
		
		if ((fs = findFactBob(ncTheList)) == null)  {
			fs = new FactBob();
            fs.setBusy(true);
            // The counter resets to 0 at Long.MAX_VALUE instead of overflowing, so ids can repeat
            // after that.
            if (++totCrtIns == Long.MAX_VALUE) totCrtIns = 0;
            fs.setId(totCrtIns);
            if (++curIns == Long.MAX_VALUE) curIns = 0;

            Nug clearOne = new Nug(fs);
            ncTheList.insTail(clearOne);
		}
	    return fs;
	}	
	/**
	 * Find an open (busy = false) instance and mark it busy.  If none
	 * exists return null so that a new instance is created.
	 * @param ncTheList NugCur
	 * @return FactBob
	 */
	static synchronized FactBob findFactBob(NugCur ncTheList) {	
	    Nug c;
	    
	    FactBob fs = null;
		FactBob cs = null;
		ncTheList.clear();
		while (fs == null && (c = ncTheList.getNext()) != null)  {
	        cs = (FactBob)c.eO();
			// getBusy also covers the error flag, so instances in error are never reused.
			if (!cs.getBusy())  {
                cs.setBusy( true);
	            fs = cs;                 
			}
		};
		return fs;		
	}	
	
	/**
	 * Delete all the idle instances. If an instance is in use, then
	 * mark its error field so that it is deleted when it is released.
	 */
	static synchronized void delAll()  {
		Nug c;
		NugCur nc = NugCur.getInst(bobList);

		while( (c = nc.getNext()) != null)  {
			FactBob fb = (FactBob)c.eO();  
			if (!fb.getBusy())  {
				nc.del();
				curIns--;
			}  else  {
				// The instance stays in the list. When its holder releases it, setBusy sees the
				// error and removes it.
				fb.setError(true);
			}				
		}  
		nc.release();
	}	

	/**
	 * Find the BOD fact and remove it from the list.
	 * @param bug FactBob
	 */
	static synchronized void delThis(FactBob bug) {
		Nug c;
		NugCur ncTheList = NugCur.getInst(bobList);
		boolean gotit = false;
		
		while (!gotit && (c = ncTheList.getNext()) != null)  {
			// Matches by identity, not equality.
			if ((FactBob)c.eO() == bug)  {
				gotit = true;
				// Delete BOD instance in the bob container
				ncTheList.del();
				curIns--;
				((FactBug)c.eO()).attemptDeath(); 
			}
		};
		ncTheList.release();
	}


	
	public static final Nug lConnections = Lug.really("Connections");
	public static final Nug lInstance = Lug.really("Instance");
	public static final Nug lBusy = Lug.really("Busy");
	public static final Nug lBpcsInst = Lug.really("BpcsInst");

	/**
	 * Count the idle and busy instances and add a summary row to
	 * the given container.
	 * @param retEnv Nug
	 * @return Nug
	 */
	public static Nug  info(Nug retEnv)  {
		Nug c;
		Nug data;
		NugCur ncTheList = new NugCur(bobList);	
		int cnt = 0;
		int busyCnt = 0;
		retEnv.insTail(		
		data = new Nug("", lRow));
				
		while ((c = ncTheList.getNext()) != null)  {
			FactBob cs = (FactBob)c.eO();
			if (cs.getBusy())  {
				busyCnt++;					
			}  else  {
				cnt++;
			}				
		};
		
		data.insTail(new Nug("com.branerix.xmg.FactBob", Lug.lDetail));
		// Idle count. Request and release totals are always reported as 0, and the total is the
		// current list size rather than totCrtIns.
		data.insTail(new Nug(cnt, Lug.lTotQueIns));
		data.insTail(new Nug(0, Lug.lTotReqIns));
		data.insTail(new Nug(0, Lug.lTotRelIns));
		data.insTail(new Nug(busyCnt + cnt, Lug.lTotCrt));
		
		data.insTail(new Nug(0, Lug.lTotContainers));


		return retEnv;
	}
}
