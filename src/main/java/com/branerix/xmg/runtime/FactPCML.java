/*
 * Keeps a static pool of FactPCML connection instances and hands them out by matching connection
 * settings. getFactPCMLInst first looks for an idle pooled instance with the same library, EC
 * library, user, password and host, and only builds and opens a new one when none matches. Each
 * instance's busy state is guarded by request and release counters in setBusy, and instances found
 * in error or disconnected are unlinked and closed through deadSock. delAll empties the pool and
 * info reports its contents as a settings tree.
 */
package com.branerix.xmg.runtime;

import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

public class FactPCML extends RoutPCML
{
    /**
     * Pool shared by all static methods; each node holds one FactPCML as its object.
     */
    static Nug theList = new Nug();
    private boolean isBusy = true;

    /**
     * Library used when the settings carry no DefaultLibrary entry.
     */
    private final static String DEFAULT_LIBRARY = "SSAGTLIC83";
    /**
     * Count of instances currently pooled; deadSock lowers it but never below zero.
     */
    private static long curIns = 0;
    /**
     * Count of instances ever created; each new instance takes the new value as its id.
     */
    private static long totCrtIns = 0;

    public static long  getCurIns()   { return curIns; }
    public static long  getTotCrt()   { return totCrtIns; }
    public static Nug getTheList() { return theList; }
    /**
     * An instance in error reports busy, so pool searches skip it.
     */
    public boolean getBusy() { return isBusy || inError; }
    public void release() { setBusy(false); }
    /**
     * A state change counts only when the request and release counters agree with it. Acquiring
     * needs the counters equal: with both at 4, reqIns becomes 5 and the instance turns busy.
     * Releasing needs a busy instance with relIns below reqIns: relIns then becomes 5 and the
     * instance turns idle. An out-of-order call logs a failure and changes nothing except that an
     * errored instance is still removed.
     */
    public void setBusy(boolean busy)
    {
        if (!busy)
        {
            if ((isBusy) && (relIns < reqIns))
            {
                incRelIns();
                if (getError())
                {
                    Log.addLog(0, "Inst Error Id: " + getId(), null, getExecutions(), "FactPCML.setBusy");
                    // An errored instance stays marked busy and is unlinked from the pool and
                    // closed.
                    deadSock(this);
                }
                else
                    isBusy = false;
            }
            else
            {
                Log.addLog(0, "Inst Release Failure Id: " + getId(), "FactPCML.setBusy");
                if (getError())
                {
                    Log.addLog(0, "Inst Error Id: " + getId(), null, getExecutions(), "FactPCML.setBusy");
                    deadSock(this);
                }
            }
        }
        else
        if (relIns != reqIns)
        {
            Log.addLog(0, "Inst Request Failure Id: " + getId(), "FactPCML.setBusy");
        }
        else
        {
            incReqIns();
            isBusy = true;
        }
    }

    private FactPCML() { super(); myInstance = routInstance++; }

    /**
     * Returns an idle matching instance marked busy, or null when a new instance could not be
     * initialised. In that case the new instance's messages are copied into retMsg when it is
     * given.
     */
    public static synchronized FactPCML getFactPCMLInst(Nug secStuff, Nug retMsg)
    {
        FactPCML cs = null;
        FactPCML fs = null;
        Nug clearOne = null;
        NugCur ncTheList = new NugCur(theList);

        NugCur ncStuff = new NugCur(secStuff);
        Nug user = ncStuff.getL(lUser);
        Nug pass = ncStuff.getL(lPassword);
        Nug defLibrary = ncStuff.getL(lDefaultLibrary);
        Nug ecLibrary = ncStuff.getL(lECLibrary);
        Nug host = ncStuff.getL(lHost);

        Nug lLXUser =  Lug.really("LXUser");
        Nug lxUser = ncStuff.getL(lLXUser);

        // Missing settings become empty strings, so the comparisons in findFactPCML never see
        // null.
        String us = user != null ? user.eS() : "";
        String pa = pass != null ? pass.eS() : "";
        String ho = host != null ? host.eS() : "";
        String ec = ecLibrary != null ? ecLibrary.eS() : "";
        String def = defLibrary != null ? defLibrary.eS() : DEFAULT_LIBRARY;

        // The match key is the pass-through LXUser when it is present and non-empty; otherwise it
        // is User.
        String lx_user = us;
        if (lxUser != null && lxUser.eS().length() > 0)
            lx_user = lxUser.eS(); //this is for a pass-through user

        if ((fs = findFactPCML(ncTheList, lx_user, pa, ho, def, ec)) == null)
        {
            Nug passFact = new Nug((Object)null);
            int rcode;

            // initFactPCML stores the instance in passFact even when it fails, which is how its
            // messages are read here.
            if ((rcode = initFactPCML(ncStuff, passFact, us, pa, ho, def, ec, lx_user)) < 0)
            {
                cs = (FactPCML)passFact.eO();
                if (retMsg != null)
                    retMsg.replL(cs.getMsgs());
                fs = null;
                cs = null;

                if (clearOne != null)
                    ((FactPCML)clearOne.eO()).setBusy(false);
            }
            else
            {
                cs = (FactPCML)passFact.eO();
                // A new instance is marked busy before it is pooled, so no concurrent search can
                // claim it.
                cs.setBusy(true);
                fs = cs;

                if (clearOne != null)
                {
                    // close down the old socket
                    cs.setInsCnt(((FactPCML)clearOne.eO()).getInsCnt());
                    ((FactPCML)clearOne.eO()).close();

                    clearOne.aO(cs); //replace old socket with new socket
                }
                else
                {
                    // stats for sockets created
                    if ((++totCrtIns) == Long.MAX_VALUE) totCrtIns = 0;
                    cs.setId(totCrtIns);

                    // stats for sockets open
                    if ((++curIns) == Long.MAX_VALUE) curIns = 0;
                    clearOne = new Nug(cs);
                    // A newly opened instance is appended at the pool's tail.
                    ncTheList.insTail(clearOne);
                }
            }
        }
        return fs;
    }

    /**
     * Scans the pool from its head and returns the first idle instance that matches and is still
     * connected, already marked busy, or null.
     */
    public static synchronized FactPCML findFactPCML(NugCur ncTheList, String us, String pa, String ho, String def, String ec)
    {
        FactPCML fs = null;
        boolean closed = false;

        ncTheList.clear();
        Nug c;
        String cur_user = null;
        String lx_user = null;
        while ((fs == null) && !closed && ((c = ncTheList.getNext()) != null))
        {
            FactPCML cs = (FactPCML)c.eO();
            // Settings other than the password are compared case-insensitively, and the requested user is compared trimmed
            // against the stored LX user.
            if (!cs.getBusy()) //skip instances already in use
            {
                cur_user = cs.getUser();
                lx_user = cs.getLXUser();

                if (cs.getLibrary().equalsIgnoreCase(def) &&
                   cs.getECLibrary().equalsIgnoreCase(ec) &&
		    (lx_user.trim().equalsIgnoreCase(us.trim())) &&
                   cs.getPassword().equals(pa) &&
                   cs.getHost().equalsIgnoreCase(ho))
                {
                    // A match that is no longer connected is removed by testConnection. The scan
                    // is then rewound to the head, because the cursor's node was just deleted.
                    if (testConnection(cs))
                    {
                        if (! cur_user.equalsIgnoreCase(lx_user))
                            System.out.println("FoundMatchFACTPCML: " + lx_user.trim() + us.trim());
                        cs.setBusy(true);
                        fs = cs;
                        // fs is now set, so the loop condition ends the scan.
                        continue;
                    }
                    else
                    {
                        ncTheList.clear();
                    }
                }
            }
        }
        return fs;
    }

    /**
     * Returns whether the instance is connected; a disconnected one is removed from the pool,
     * closed and logged.
     */
    public static boolean testConnection(FactPCML cs)
    {
        boolean good = cs.isConnected();
        if (!good)
        {
            deadSock(cs);
            Log.addLog(0, "FactPCML.testConnection remove Id: " + cs.getId() + " executions : " + cs.getExecutions());
        }
        return good;
    }

    /**
     * Returns the pool node of the first idle instance, or null. setBusy(true) is called on every
     * instance visited, up to and including the one returned.
     */
    public static synchronized Nug findUnBusyFactPCML(NugCur ncTheList)
    {
        Nug clearOne = null;
        ncTheList.clear();
        Nug c;
        while ((clearOne == null) && ((c = ncTheList.getNext()) != null))
        {
            FactPCML cs = (FactPCML)c.eO();
            if (!cs.getBusy())
            {
                clearOne = c;
            }
            cs.setBusy(true);
        }
        return clearOne;
    }

    /**
     * Builds a new instance into factObject and opens it, returning the initPCML code; negative
     * means failure.
     */
    private synchronized static int initFactPCML(NugCur ncStf,
                                                 Nug factObject,
                                                 String us,
                                                 String ps,
                                                 String ho,
                                                 String def,
                                                 String ec,
                                                 String lx_user)
    {
        int rCode = 0;
        FactPCML factpcml = new FactPCML();
        factObject.aO(factpcml);
        Nug cpr;

        // Ensures the settings carry a HostCodepage entry, adding one with value 0 if it is
        // missing, so init always gets a codepage node.
        if ((cpr = ncStf.getL(lHostCodepage)) == null)
        {
            cpr = new Nug(0,lHostCodepage);
            ncStf.insTail(cpr);
        }

        Lug.buzz("initFactPCML: " + us);
        factpcml.init(us, ps, ho, def, ec, cpr, lx_user);
        int ccodepage = factpcml.getCodepage();
        if ((rCode = factpcml.initPCML()) >= 0)
        {
            int lxcodepage;
            // When the host reports a positive CCSID different from the codepage the instance
            // started with, that instance is closed. A fresh one is then built from the same
            // settings and codepage entry and opened again, and its result code is the one
            // returned.
            if ((lxcodepage = factpcml.getCCSID()) != ccodepage)
            if (lxcodepage > 0)
            {
                factpcml.close();
                factpcml = new FactPCML();
                factObject.aO(factpcml);
                factpcml.init(us, ps, ho, def, ec, cpr, lx_user);
                rCode = factpcml.initPCML();
            }
        }
        return rCode;
    }

    /**
     * Looks the instance up by identity, not by equality. Only when it is pooled is it unlinked,
     * closed and subtracted from curIns.
     */
    public static synchronized void deadSock(FactPCML deadGuy)
    {
        NugCur nc = NugCur.getInst(theList);
        Nug foundIt = null;
        Nug c;

        while ((foundIt == null) && ((c = nc.getNext()) != null))
        {
            if (c.eO() == deadGuy)
            {
                foundIt = c;
            }
        }
        if (foundIt != null)
        {
            nc.del();
            deadGuy.close();
            if (curIns > 0) --curIns;
            Lug.buzz("FactPCML","Deleting Socket Count = " + curIns);
        }
        // The cursor comes from NugCur.getInst and is handed back with release once the walk ends.
        nc.release();
    }

    public static synchronized void delAll()
    {
        // Swaps in an empty pool first, so later requests are never handed the old instances.
        Nug oldList = theList;
        theList = new Nug();
        // curIns restarts at zero and counts back only the busy instances moved into the new pool.
        curIns = 0;

        NugCur ncTheList = NugCur.getInst(oldList);

        Nug c;

        while ((c = ncTheList.getNext()) != null)
        {
            FactPCML fp = (FactPCML)c.eO();
            if (! fp.getBusy())
            {
                fp.close();
            }
            else
            {
                // Busy instances are not closed under their users; the error flag makes them
                // report busy from now on, and they stay pooled so deadSock closes them on release.
                fp.setError(true);
                theList.insTail(new Nug(fp));
                ++curIns;
            }
        }
        ncTheList.release();
    }

    /**
     * Appends a PCMLInst node to retEnv with one Row per pooled instance under PCMLConnections.
     * Each row holds a zero-based Detail index, the instance number, its busy flag, host, user, EC
     * library and codepage node.
     */
    public static Nug info(Nug retEnv)
    {
        NugCur ncTheList = new NugCur(theList);

        int cnt = 0;
        int busyCnt = 0;
        Nug c;
        Nug wrap = new Nug("", lPCMLInst);
        retEnv.insTail(wrap);
        Nug con = new Nug("", lPCMLConnections);
        wrap.insTail(con);

        while ((c = ncTheList.getNext()) != null)
        {
            FactPCML cs = (FactPCML)c.eO();
            Nug add = new Nug("", lRow);
            con.insTail(add);
            add.insTail(new Nug(cnt++, lDetail));
            add.insTail(new Nug(cs.getInstance(), lInstance));
            if (cs.getBusy())
            {
                add.replL(new Nug("True", lBusy));
                busyCnt++;
            }
            else
            {
                add.replL(new Nug("False", lBusy));
            }
            add.insTail(new Nug(cs.getHost(), lPCMLHost));
            add.insTail(new Nug(cs.getUser(), lPCMLUser));
            add.insTail(new Nug(cs.getECLibrary(), lECLibrary));
            add.insTail(cs.getCodepageRef());
        }

        // The counts are added to the head after the loop, so TotalPCMLInst comes first,
        // ActivePCMLInst second and the connection rows last.
        wrap.insHead(new Nug(busyCnt,lActivePCMLInst));
        wrap.insHead(new Nug(cnt,lTotalPCMLInst));
        return retEnv;
    }

    /**
     * Keys for reading connection settings and labelling the nodes info builds.
     */
    public final static Nug lUser = Lug.really("User");
    public final static Nug lPCMLUser = Lug.really("PCMLUser");
    public final static Nug lPassword = Lug.really("Password");
    public final static Nug lDefaultLibrary = Lug.really("DefaultLibrary");
    public final static Nug lECLibrary = Lug.really("ECLibrary");
    public final static Nug lHost = Lug.really("Host");
    public final static Nug lPCMLHost = Lug.really("PCMLHost");
    public final static Nug lBusy = Lug.really("Busy");
    public final static Nug lInstance = Lug.really("Instance");
    public final static Nug lHostCodepage = Lug.really("HostCodepage");
    public final static Nug lPCMLConnections = Lug.really("PCMLConnections");
    public final static Nug lPCMLInst = Lug.really("PCMLInst");
    public final static Nug lRow = Lug.really("Row");
    public final static Nug lDetail = Lug.really("Detail");
    public final static Nug lTotalPCMLInst = Lug.really("TotalPCMLInst");
    public final static Nug lActivePCMLInst = Lug.really("ActivePCMLInst");



}
