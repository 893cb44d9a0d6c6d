package com.branerix.xmg.msghandler;

import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

/*======================================FactBase.java=====================================*/
/**
 * FactBase  - Base support class to provide functionality for instance management.
 */

public class FactBase {
    protected static long totInst;
    protected static long routInstance;
    protected static Nug objList = new Nug();
    protected static NugCur ncobjList = new NugCur(objList);
    /**
     * getTotInst -> Returns total created instances
     *
     * @return long total instances 
     */
    public static long getTotInst() {
        return totInst;
    }

    public static Nug getList() {
        return objList;
    }
    
    /**
     * getInst -> gets a free instance from list, or creates one
     *
     * @return FactInstBase free instance
     */
    public synchronized static FactInstBase getInst() {
        FactInstBase fs = null;
        if ((fs = getObj()) == null) {
            fs = new FactInstBase();
            addInst(fs);
        }
        return fs;
    }
    /**
     * addInst -> add a new instance to the list 
     *
     * @param FactInstBase fs instance to add 
     */
    public synchronized static void addInst(FactInstBase fs) {
        if (routInstance == Long.MAX_VALUE) {
            routInstance = 0;
        }
        Nug c = new Nug(fs);
        ncobjList.insTail(c);
        totInst ++;
    }
    /**
     * getObj -> internal used to find a free instance and mark it busy
     *
     * @return FactInstBase free instance, or null
     */
    synchronized static FactInstBase getObj() {
        
        FactInstBase fs = null;
        Nug c;
        
        ncobjList.clear();
        while (fs == null && (c = ncobjList.getNext()) != null) {
            FactInstBase cs = (FactInstBase) c.eO();
            if (!cs.getBusy()) {
                cs.setBusy(true);
                fs = cs;
            }
        }
        return fs;
    }
    /**
     * delAll -> delete all instances from the list.
     *
     */
    synchronized static void delAll() {
        objList.delAll();
        totInst = 0;
    }
    /**
     * delObj -> delete a specific object from the list.
     *
     * @param Object fmx object to delete.
     */
    synchronized static void delObj(Object fmx) {
        boolean done = false;
        Nug c;
        ncobjList.clear();
        while (!done && (c = ncobjList.getNext()) != null) {
            if (c.eO() == fmx) {
                done = true;
                ncobjList.del();
                totInst --;
            }
        }
    }
    /**
     * info -> Add a row of instance counts for this factory.
     *
     * @param Nug retEnv -> coll to add rows
     * @param Nug infoLabel -> Name of the rows
     * @return Nug -> retEnv
     */ 
    public synchronized static Nug info(Nug retEnv,
                                        Nug infoLabel) {
        NugCur ncTheList = new NugCur(objList);
        Nug c;
        long cnt = 0;
        long busyCnt = 0;
        Nug data = new Nug("", Lug.lRow);
        retEnv.insTail(data);
        while ((c = ncTheList.getNext()) != null) {
            FactInstBase cs = (FactInstBase) c.eO();
            if (cs.getBusy()) {
                busyCnt ++ ;
            } else {
                cnt ++;
            }
        }
        data.insTail(new Nug("com.branerix.xmg." + infoLabel.eS(), Lug.lDetail));
        data.insTail(new Nug(totInst - busyCnt, Lug.lTotQueIns));
        data.insTail(new Nug(0, Lug.lTotReqIns));
        data.insTail(new Nug(0, Lug.lTotRelIns));
        data.insTail(new Nug(totInst, Lug.lTotCrt));
        data.insTail(new Nug(0, Lug.lTotContainers));
        return retEnv;
    }
    public static final Nug lBusy = Lug.really("Busy");
    public static final Nug lInstance = Lug.really("Instance");
    
}

/*----------------------------end FactBase.java-------------------------------*/
