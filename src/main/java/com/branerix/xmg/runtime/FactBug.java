package com.branerix.xmg.runtime;

import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FactBug extends SQLBug {
    static Nug theList = new Nug();

    /**
     * Starts at class load, so the first resource sweep runs no earlier than REQTIMEINTERVAL after
     * that.
     */
    private static long lastReqTime = System.currentTimeMillis();
    /**
     * 300000 ms is 5 minutes. It is both the sweep throttle and the idle age after which a
     * connection is dropped.
     */
    static long REQTIMEINTERVAL = 300000L;

    /**
     * SimpleDateFormat is not thread-safe. Here it is only used inside the synchronized info
     * method.
     */
    static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SZ");
    private static long curIns = 0;
    private static long totCrtIns = 0;
    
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

    
	public static Nug getTheList() { return theList; }


	public synchronized boolean getBusy() { return isBusy; }
	
    public void setBusy(boolean busy) {
      synchronized (FactBug.class) {
      synchronized (this) {
    	if (!busy)  {
    		if (!isBusy || relIns >= reqIns) {
    			Log.addLog(0, "Inst Release Failure Id:" + getId(),
            			"FactBug.setBusy");

    			if (getError())  {
        			Log.addLog(0, "Inst Error Id: " + getId(),
        					null, getExecutions(),
        	    			"FactBug.setBusy");

    				delThis(this);
    			}
    		}  else  {
    			// The instance is cleared and its result set closed before it can be marked idle
    			// and handed out again.
    			clear();
    			incRelIns();
    			closeRS();
    			if (getError())  {
    				Log.addLog(341, "Inst Error Id: " + getId(), "FactBug.setBusy");
    				delThis(this);
    			} else  {
    				isBusy = false;
    			}
    		}
    	} else  {
    		if (relIns != reqIns)  {
       			Log.addLog(0, "Inst Request Failure Id:" + getId(),
    	    			"FactBug.setBusy");

    		}  else  {
    			incReqIns();
    			isBusy = true;
    		}
    	}
      }
      }
    }
	private FactBug() { /* empty */ }
	
	/**
	 * Get an instance of a <fact, factway> set.  Return an idle one
	 * from the list or create a new one.
	 * @return factSet
	 */	
	public synchronized static FactBug getFactBugInst(Nug secStuff, Nug retMsg)  {
		FactBug fs = null;
		FactBug cs = null;		
		int attemptCnt = 0;
        NugCur ncStuff = NugCur.getInst(secStuff);
		NugCur ncTheList = NugCur.getInst(theList);

        Nug user = ncStuff.getL(lUser);
        Nug pass = ncStuff.getL(lPassword);
        Nug dbase = ncStuff.getL(lDatabase);
        Nug drvr = ncStuff.getL(lJDBCDriver);
        Nug base = ncStuff.getL(lJDBCBase);

        // Missing settings become "" so the string comparisons in findFactBug never see null.
        String us = user == null ? "" : user.eS();
        String pa = pass == null ? "" : pass.eS();
        String db = dbase == null ? "" : dbase.eS();
        String dr = drvr == null ? "" : drvr.eS();
        String ba = base == null ? "" : base.eS();

        // A non-empty DatabaseUser or DatabasePassword overrides User or Password.
        Nug x = ncStuff.getL(lDatabaseUser);
        if (x != null && !x.eS().equals("")) us = x.eS();
        x = ncStuff.getL(lDatabasePassword);
        if (x != null && !x.eS().equals("")) pa = x.eS();

		if ((fs = findFactBug(ncTheList, db, us, pa, dr, ba)) == null)  {
			cs = new FactBug();
			cs.setBusy(true);
			
			Lug.buzz("FactBug", "attempting to create a new JDBC Connection");
			cs.init(secStuff);
			Nug localRetEnv = new Nug("", FactBug.lConnect);
			int connectCode;
			// Up to five calls with 200 ms pauses between them. Code -124 skips the pause and
			// stops retrying after one more call.
			while ((connectCode = cs.connectIt(localRetEnv)) < 0 && attemptCnt++ < 4)  {
				if (connectCode == -124)  {
					attemptCnt = 5;
				}  else  {
					sleep(200);
				}				
			}	
			// If we haven't found a connection yet, try to get a
			// hold of the real real error
			if (connectCode < 0)  {
				// One last attempt writes into the caller's retMsg, so its error detail reaches
				// the caller. The messages in localRetEnv are discarded.
				connectCode = cs.connectIt(retMsg);
			}
			// attemptCnt stays 0 when the first call succeeds, so this logs only when retries
			// happened.
			if (attemptCnt > 0)  {
				Lug.buzz("FactBug.getFactBugInst Attempt counts " + attemptCnt);
			}
			if (connectCode < 0)  {
				// A failed instance is never added to the list and the counters are left
				// unchanged.
				cs = fs = null;
			}  else  {
				fs = cs;
    			if (++totCrtIns == Long.MAX_VALUE) totCrtIns = 0;
    			fs.setId(totCrtIns);
				if (++curIns == Long.MAX_VALUE) curIns = 0;
				Nug clearOne = new Nug(cs);
				ncTheList.insTail(clearOne);
			}
		}
		if (fs != null)
			fs.setRetMsg(retMsg);

	    long curTime = System.currentTimeMillis();
	    // The sweep runs at most once per interval, on a requesting thread, while the class lock
	    // is held.
	    if (curTime - lastReqTime > REQTIMEINTERVAL) {
	    	lastReqTime = curTime;
	    	chkResources(curTime);
	    }

        ncStuff.release();
		ncTheList.release();
	    return fs;
	}
	
	/**
	 * Go thru the JDBC container and delete the idle connections
	 * that are closed or have not been used within
	 * REQTIMEINTERVAL.
	 */
	public static void chkResources(long curTime)  {
		Nug c;
        Nug deadPool = new Nug();
		NugCur nc = NugCur.getInst(theList);
		
		while ((c = nc.getNext()) != null)  {
			FactBug cs = (FactBug)c.eO();
			if (!cs.getBusy())  {
				boolean closed = false;
				try {
					closed = cs.getConnection().isClosed();
				} catch (SQLException e) {
					// If isClosed fails, the connection is treated as closed.
					closed = true;	// if we throw exc, then forget
				}
				if (closed) {
					// Entries are only collected here. Removal happens after the walk, so the list
					// is not changed under this cursor.
					deadPool.insTail(c);	
				}  else if (curTime - cs.getLastExeTime() > REQTIMEINTERVAL) {
					deadPool.insTail(c);
				}
			}
		}
		clrDeadConnections(deadPool);
		nc.release();
	}	
	/**
	 * Remove all the connections in the given pool.
	 */
	public static void clrDeadConnections(Nug deadPool) {
		FactBug cs;
		NugCur ncDeadPool = NugCur.getInst(deadPool);
		Nug c;
		while ((c = ncDeadPool.getNext()) != null) {
			cs = (FactBug)c.eO();
			delThis(cs);
		}
		ncDeadPool.release();
	}	
	
	/**
	 * Find an open (busy = false) factSet instance with matching
	 * connection settings.  If exists return it, else return null
	 * so to prompt for a new instance.
	 * @param ncTheList NugCur
	 * @param db String
	 * @param us String
	 * @param pa String
	 * @param dr String
	 * @param ba String
	 * @return FactBug
	 */
	public static synchronized FactBug findFactBug(NugCur ncTheList, String db, String us, String pa, String dr, String ba) {	
	    Nug c;
	    
	    FactBug fs = null;
		FactBug cs = null;
		while (fs == null && (c = ncTheList.getNext()) != null)  {
	        cs = (FactBug)c.eO();
			// testConnection runs before the settings are compared. As a side effect it removes
			// any closed idle connection, even one whose settings differ. The password is compared
			// case-sensitively and the rest ignore case.
			if (!cs.getBusy()&&
			  (testConnection(cs))&&
	          (cs.getDatabase().equalsIgnoreCase(db)) &&
			  (cs.getUser().equalsIgnoreCase(us)) &&
			  (cs.getPassword().equals(pa)) &&
			  (cs.getJDBCDriver().equalsIgnoreCase(dr)) &&
			  (cs.getJDBCBase().equalsIgnoreCase(ba))) {
				if (testConnection(cs)) {
	                cs.setBusy( true);
		            fs = cs;                 
				} else {
					ncTheList.clear();
				}
			}
		};
		return fs;		
	}	

	/**
	 * Test the inst to see if this connection is still valid.
	 * If not, remove the connection.
	 * @param cs FactBug
	 * @return boolean
	 */
	public static boolean testConnection(FactBug cs) {
		boolean good = true;
		try {
			// isClosed is inverted: good means open.
			good = cs.getConnection().isClosed();
			good = !good;
		} catch (SQLException e) {
			good = false;
		}
		if (!good) {
			delThis(cs);
			Log.addLog(0, "FactBug.testConnection remove Id: "
					+ cs.getId()
					+ " executions : " + cs.getExecutions());
		}
		return good;
	}
	/**
	 * Find the factBug container Nug and delete.
	 * @param bug FactBug
	 */
	private static synchronized void delThis(FactBug bug)  {
		Nug nc;
		boolean found = false;
		NugCur ncTheList = NugCur.getInst(theList);		
		while ((nc = ncTheList.getNext()) != null)  {
			if ((FactBug)nc.eO() == bug)  {
				// The whole list is scanned, and curIns drops once per matching entry.
				found = true;
				curIns--;
				ncTheList.del();   
				((FactBug)nc.eO()).attemptDeath(); 
			}
		};
		ncTheList.release();
		// An instance no longer in the list (e.g. one left over from delAll) is still closed.
		if (!found)  {
			bug.attemptDeath();
		}
	}
	/**
	 * Delete all the factBug Nug. This deletes instances that 
	 * are being held but not used. If the instance is in use, then 
	 * mark the error field on the FactBug so that it is deleted
	 * when it is released.
	 */
	public static synchronized void delAll()  {
		// New requests get a fresh list at once and curIns restarts at 0. Idle old instances are
		// destroyed. Busy ones are flagged as in error.
		Nug oldList = theList;
		theList = new Nug();
		curIns = 0;

		Nug nc;
		NugCur ncTheList = NugCur.getInst(oldList);
		while( (nc = ncTheList.getNext()) != null)  {
			FactBug fb = (FactBug)nc.eO(); 
			if (!fb.getBusy())  {
				fb.attemptDeath();
			}  else  {
				fb.setError(true);
			}	
		}
		ncTheList.release();
	}
	
	public static final Nug lBusy = Lug.really("Busy");
	public static final Nug lDatabaseConnections =
		Lug.really("DatabaseConnections");
	public static final Nug lUser = Lug.really("User");
	public static final Nug lJDBCUser = Lug.really("JDBCUser");

	public static final Nug lPassword = Lug.really("Password");
	public static final Nug lDatabase = Lug.really("Database");
	public static final Nug lDatabaseUser  = Lug.really("DatabaseUser");
	public static final Nug lDatabasePassword = Lug.really("DatabasePassword");
	
	public static final Nug lDatabaseInst = Lug.really("DatabaseInst");
	public static final Nug lInstance = Lug.really("Instance");
	public static final Nug lCurrentDatabaseInst = Lug.really("CurrentDatabaseInst");
	public static final Nug lActiveDatabaseInst = Lug.really("ActiveDatabaseInst");
	public static final Nug lTotalDatabaseInst = Lug.really("TotalDatabaseInst");
	public static final Nug lError = Lug.really("Error");
	public static final Nug lLastExeTime = Lug.really("LastExeTime");
	public static final Nug lRow = Lug.really("Row");
	public static final Nug lDetail = Lug.really("Detail");
	
	public static synchronized Nug  info(Nug retEnv) {
		Nug c;
		NugCur ncTheList = NugCur.getInst(theList);		
		int cnt = 0;
		int busyCnt = 0;
		Nug wrap = new Nug("", lDatabaseInst);
		retEnv.insTail(wrap); 
		Nug instances = new Nug("", lDatabaseConnections);
		wrap.insTail(instances);
		while ((c = ncTheList.getNext()) != null)  {
			FactBug cs = (FactBug)c.eO();
			Nug add = new Nug("", lRow);
			instances.insTail(add);
			add.insTail(new Nug(cs.getId(), lDetail));
			add.insTail(new Nug(cs.getDatabase(), lDatabase));
			add.insTail(new Nug(cs.getJDBCBase(), lJDBCBase));
			add.insTail(new Nug(cs.getJDBCDriver(), lJDBCDriver));
			add.insTail(new Nug(cs.getUser(), lJDBCUser));
			add.insTail(new Nug(sdf.format(new Date(cs.getLastExeTime())), lLastExeTime));
			if (cs.getBusy())  {
				add.replL(new Nug("True", lBusy));
				busyCnt++;
			}  else  {
				add.replL(new Nug("False", lBusy));
			}
			if (cs.getError())  {
				add.replL(new Nug("True", lError));
			}  else  {
				add.replL(new Nug("False", lError));
			}	
			add.insTail(cs.getExecutions());
		};
		// Each insHead goes before the previous one, so the head ends up ordered Total, Current,
		// Active.
		wrap.insHead(new Nug(busyCnt, lActiveDatabaseInst));
		wrap.insHead(new Nug(curIns, lCurrentDatabaseInst));
		wrap.insHead(new Nug(totCrtIns, lTotalDatabaseInst));
		ncTheList.release();
		return retEnv;
	}
	
	public static void sleep(long time) {
		long startTime = System.currentTimeMillis();
		long cTime = 0;
		// Keeps sleeping until at least time ms have passed. Interrupts are swallowed and each
		// retry sleeps the full time again.
		while ((cTime - startTime) < time)  {
			try {
				Thread.sleep(time);
			} catch (InterruptedException e) {	}
			cTime = System.currentTimeMillis();
		}
	}	

	public void release() {
		setBusy(false);
	}
	
}
