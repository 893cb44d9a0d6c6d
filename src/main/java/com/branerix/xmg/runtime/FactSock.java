package com.branerix.xmg.runtime;

import com.branerix.xmg.inoutbox.LXAJob;
import com.branerix.xmg.nug.FormatTranslator;
import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * <p>Factory for instances of RoutSock</p>
 */
public class FactSock extends WebTopRoutSock
{


    public FactSock(Socket s, RoutSockListener rs)
    {
        super(s,rs);
        // A new instance starts out held by its creator until release() frees it. setBusy(true)
        // only takes effect while the requested and released counts are equal.
        setBusy(true);
    }

     /**
     * Sets up a new FactSock from the session information and logs it on.
     * @param ncStf
     * @param bpcsRs
     * @param regBpcs
     * @param rs
     * @param us
     * @param ps
     * @param in
     * @param ho
     * @param po
     * @param wt
     * @return result code of the logon, negative on failure
     */
    private static synchronized int initFactSock(NugCur ncStf, FactSock bpcsRs,
                                                 boolean regBpcs, RoutSockListener rs,
                                                 String us, String ps, String in,
                                                 String ho, int po, String wt, Nug alias )
    {
        String co;
        String pg;
        String lxuser = null;

        Nug bork = null;

        // The codepage stays null when secStuff has no lHostCodepage, and init receives it as
        // null.
        if ((bork = ncStf.getL(lHostCodepage)) != null)
        {
            co = bork.eS();
        }
        else
        {
            co = null;
        }

        // The LX user is set only when secStuff carries lLXUser. Otherwise the connection keeps
        // whatever LX user it already had.
        if( ncStf.getL(lLXUser) != null )
        {
            lxuser = ncStf.getL(lLXUser).eS();
            bpcsRs.setLXUser(lxuser);
        }
        bpcsRs.setUser(us);

        // A non-regular connection needs a start program: lBpcsStart if present and non-empty,
        // else the instance name. Regular connections pass null.
        if (!regBpcs)
        {
            if ((bork = ncStf.getL(lBpcsStart)) != null)
            {
                pg = bork.eS();
            }
            else
            {
                pg = "";
            }

            if(pg == null || pg.equals(""))
            {
                pg = in;
            }

        }
        else
        {
            pg = null;
        }

        // The web service flag is set before init, which
        // connects the socket.
        Nug isws = ncStf.getL(lIsWebService);
        // Only the value "intercompany", in any case, marks a web service connection. Any other
        // value, or none, clears the flag.
        if ( isws != null && isws.eS().equalsIgnoreCase("intercompany"))
        {
            bpcsRs.setIsWebService(true);
        }
        else
        {
            bpcsRs.setIsWebService(false);
        }

        bpcsRs.init(ho,po,co,rs);
        bpcsRs.setRegBpcs(regBpcs);
        bpcsRs.setWebTopProductId(wt);
        bpcsRs.setAlias(alias);

        // A negative result means the logon failed, and the caller then drops this instance.
        int rCode = bpcsRs.initXMLNwi(us,ps,in,pg,lxuser);

        return rCode;

    }

    /**
     * Get a FactSock instance, reusing a free matching connection when
     * there is one, or creating and logging on a new one otherwise.
     * The instance must be released when finished with it.
     * @param secStuff session and login information
     * @param regular
     * @param rs
     * @param retMsg (host errors get filled in here)
     * @param programName, for use in webservices Logon to use a specific program instead of bpcs start panel.
     * @param panelName, for use in webservices Logon to use a specific panel instead of bpcs start panel.
     * @param alias
     * @return the FactSock, or null when it could not be created
     */
    public synchronized static FactSock getFactSockInst(
                                                        Nug secStuff,
                                                        boolean regular,
                                                        RoutSockListener rs,
                                                        Nug retMsg,
                                                        Nug programName,
                                                        Nug panelName,
                                                        Nug alias
                                                        )
    {
        FactSock fs = null;
        FactSock cs = null;
        Nug clearOne = null;
        boolean badZpa = false;
        Nug md = null;
        Nug bd = null;
        MsgXCtrl mx = null;

        NugCur ncTheList = NugCur.getInst(theList);
        NugCur ncStuff   = NugCur.getInst(secStuff);

        Nug user         = ncStuff.getL(lUser);
        Nug pass         = ncStuff.getL(lPassword);
        Nug bpcs         = ncStuff.getL(lBpcsInst);
        Nug host         = ncStuff.getL(lHost);
        Nug port         = ncStuff.getL(lPort);
        Nug lxu          = ncStuff.getL(lLXUser);
        Nug database     = ncStuff.getL(lDatabase);
        Nug webTop       = ncStuff.getL(lWebTopProductId);
        Nug isWebService = ncStuff.getL(lIsWebService);


        // Missing fields become "" and the port becomes 0, so the case-insensitive matching in
        // findFactSock never compares against null.
        String us = (user != null)     ? user.eS()  : "";
        String pa = (pass != null)     ? pass.eS()  : "";
        String bp = (bpcs != null)     ? bpcs.eS()  : "";
        String ho = (host != null)     ? host.eS()  : "";
        String lx_user = us; // when not interco the borrowed user is us
        if(lxu != null)
            lx_user = lxu.eS();
        String db = (database!=null) ? database.eS() : "";
        int    po = (port != null)     ? port.eI()  : 0;
        // Only regular connections carry a product id. Non-regular ones always log on and match
        // with "".
        String wt = ( regular && webTop != null) ? webTop.eS() : "";
        String pn = (programName != null) ? programName.eS() : "";
        String pl = (panelName != null) ? panelName.eS() : "";



        // Look for existing connections first. In findFactSock it only returns
        //  unBusy ones.
        if( (fs = findFactSock(ncTheList,regular, us,pa,bp,ho,
                               po, wt, pn,pl)) == null
             && !(regular && (fs = findFactSock(ncTheList,regular,lx_user,pa,bp,ho,
                               po, wt, "","")) != null)) {

            // Reached only when no free match was found. The first lookup matches on the user and
            // the program and panel names. The second runs only for regular connections and
            // matches on the LX user with empty program and panel names.
            cs = new FactSock();


            // save the user id.
            cs.setLXUser(lx_user);
            cs.setUser(us);

             // The ZPA lookup runs only for a regular connection that has both a product id and a
             // database.
             if(regular && !wt.equals("") && !db.equals("")) {
                Lug.buzz("Factsock getFactsockInst searching zpa","");
                String sticky =
                    "<BpcsDoc ActionType=\"GetList\"><Maps><ZPA/></Maps><Criteria><Equal><PKEY>SYS100DT</PKEY></Equal></Criteria></BpcsDoc>";

                FormatTranslator ft = new FormatTranslator();
                Nug msg   = ft.xRead ( sticky.getBytes() );
                mx  = FactMsgX.getFactMsgXInst();
                // This lookup uses its own MsgXCtrl with the caller's secStuff, released again
                // before logon.
                mx.init(null, null, null, null, false, null);
                mx.setSecStuff(secStuff);
                bd = mx.routeMsg(msg);
                Lug.buzz("ZPA Message",bd,"");
                // bd is replaced by its head. The error check below therefore reads
                // lMessageDetails from the head, not from the raw reply.
                if(bd != null &&
                   (bd = bd.getHead())!=null){
                    Nug d;
                    if ((d = bd.getL(lDATA)) != null) {
                       int zpa = d.eI();
                       cs.setZPA(zpa);
                       Lug.buzz("fixing zpa " + zpa);
                    }
                }
                Nug e;
                // An lError under lMessageDetails sets badZpa. Logon is then skipped, and md is
                // returned to the caller in retMsg.
                if(bd != null &&
                   (md = bd.getL(lMessageDetails))!=null &&
                   (e = md.getL(lError))!=null){
                    badZpa = true;
                }

                if(mx!=null){
                  mx.release();
                  mx = null;
                }
            }

            int rcode;

           // Logon happens only after a clean ZPA lookup, and a result of 0 or more counts as
           // success.
           if(!badZpa && (rcode = initFactSock(ncStuff, cs, regular, rs,
                                    us, pa, bp , ho, po, wt, alias)) >= 0)
            {
                // This could be called from multiple Threads
                // so we need to synchronize
                if( (++totCrtIns) == Long.MAX_VALUE)
                    totCrtIns = 0;
                // Ids wrap: when the counter reaches Long.MAX_VALUE it is reset to 0. That
                // instance gets id 0 and the next gets 1.
                cs.setId(totCrtIns);

                // curIns counts instances in theList. deadSock decrements it and delAll zeroes it.
                if( (++curIns) == Long.MAX_VALUE)
                    curIns = 0;

                // The users are reapplied after logon so that findFactSock compares against the
                // same values given here, whether or not lLXUser was present.
                cs.setLXUser(lx_user);

                cs.setUser(us);

                fs = cs;

                if(clearOne != null)
                {
                    cs.setInsCnt( ((FactSock)clearOne.eO()).getInsCnt());
                    ((FactSock)clearOne.eO()).closeSocket();
                    clearOne.aO(cs);

                }
                else
                {
                    // New instances go to the tail, so lookups scan older connections first.
                    clearOne = new Nug(cs);
                    ncTheList.insTail(clearOne);
                }
            }
            else
            {
                // On failure nothing is added to theList, and retMsg gets either the ZPA error
                // details or the logon errors.
                if(badZpa)
                    retMsg.replL(md);
                else
                    retMsg.replL(cs.getErrMsgs());

                fs = null;
                cs = null;
                // Give up any ClearBox that was going to be activated.
                if(clearOne != null)
                    ((FactSock)clearOne.eO()).setBusy(false);
            }
        }
        else
        {
            // A reused connection takes the caller's alias and listener.
            fs.setAlias(alias);
            fs.addRoutSockListener(rs);

        }


        // The cursors are released on every path. The list itself stays in place.
        ncTheList.release();
        ncStuff.release();

        return fs;
    }

    /**
     * Find an existing connection needs this area to be synchronized
     * @param ncTheList
     * @param regular
     * @param us
     * @param pa
     * @param bp
     * @param ho
     * @param po
     * @param wt
     * @param pn
     * @param pl
     * @return Reusable FactSock
     */
    synchronized static FactSock findFactSock(NugCur ncTheList,
                                                boolean regular ,
                                                String us ,
                                                String pa ,
                                                String bp,
                                                String ho,
                                                int po,
                                                String wt,
                                                String pn,
                                                String pl
                                                 )
    {
        Nug c;
        FactSock fs = null;

        ncTheList.clear();

        while( fs == null && (c = ncTheList.getNext()) != null)
        {
            FactSock cs = (FactSock)(c.eO());
            Lug.buzz("FactSock findFactSock "+
                    cs.getBusy() + ":" +
                    cs.getRoutInstance() + ":" +
                    cs.getInstance() + ":" +
                    cs.getUser() + ":" +
                    cs.getHost() + ":" +
                    cs.getPort() + ":" +
                    cs.getWebTopProductId() + ":"+
                    cs.getProgramName() + ":"+
                    cs.getPanelName() + ":"+
                    (cs.getRegBpcs() ? "True" : "False"));


            // Entries of the other kind are skipped, and so are busy or errored ones, since
            // getBusy counts errors as busy. Entries that fail testConnection are also skipped,
            // and testConnection has already removed them from theList.
            if( regular != cs.getRegBpcs() || cs.getBusy() || !testConnection(cs) )
            {
                continue;
            }
            else if( cs.getInstance().equalsIgnoreCase(bp) &&
                    (cs.getUser().equalsIgnoreCase(us) ||
                     cs.getLXUser().equalsIgnoreCase(us)) &&
                     cs.getPassword().equalsIgnoreCase(pa) &&
                     cs.getHost().equalsIgnoreCase(ho) &&
                     cs.getPort() == po &&
                     cs.getWebTopProductId().equalsIgnoreCase(wt) &&
                     cs.getProgramName().equalsIgnoreCase(pn) &&
                     cs.getPanelName().equalsIgnoreCase(pl)

                    )
            {

                // A shared web service job is recorded via insertSqlInterCo, using the job's LX
                // user and the security user. release() deletes that record again.
                if (cs.isWebService &&
                    cs.getJobName()!=null &&
                    (cs.getJobName()).trim().length() > 0)
                {

                    Nug sec = FactCrossReference.getSecurity();
                    int jn = Integer.valueOf(cs.getJobNumber()).intValue();
                    // now update the data table to show we are
                    // sharing this job.
                    LXAJob.insertSqlInterCo( sec, cs.getJobName(), jn,
                                             cs.getLXUser(),
                                             sec.getL(lUser).eS()
                                            );

                }
                // Claiming the match also ends the loop, so at most one instance is taken per
                // call.
                cs.setBusy(true);
                fs = cs;
            }
        }


        return fs;
    }
    /**
     * Checks whether the connection of a FactSock is still usable,
     * dropping it when it is not.
     * @param cs
     * @return true when the connection is good
     */
    synchronized static boolean testConnection(FactSock cs)
    {
        // WebTop connections are never tested and always count as good.
        boolean good = true;

        // Reading the keep alive setting fails once the
        // socket is really broken.

        if(!cs.getWebTop())
        {
            try
            {
                // getKeepAlive throws a SocketException, which is an IOException, once the socket
                // is broken.
                if (cs.getSocket().getKeepAlive() )
                {
                    Lug.buzz("FactSock", "Keep Alive is true");
                }
                else
                {
                    Lug.buzz("FactSock", "Keep Alive is false");
                }

            }
            catch (IOException e)
            {
                good = false;
            }
        }
        if (!good)
        {
            // A bad connection is closed and removed from theList before false is returned.
            deadSock(cs);

            Lug.buzz("FactSock", "Found a closed connection");
        }

        return good;
    }
    /**
     * @param ncTheList
     * @param regular
     * @return the first entry that is in error, broken or not busy
     */
    synchronized static Nug findUnBusyFactSock(NugCur ncTheList, boolean regular)
    {
        Nug c;
        Nug clearOne = null;

        ncTheList.clear();

        while(clearOne == null && (c = ncTheList.getNext()) != null)
        {
            FactSock cs = (FactSock)(c.eO());

            // The first entry of the requested kind that is in error, fails the test, or is free
            // is returned.
            if( regular == cs.getRegBpcs()
                    && (cs.getError() || !testConnection(cs) || !cs.getBusy()))
            {
                clearOne = c;
            }

            // setBusy(true) is called on every entry visited, not only on the returned one.
            cs.setBusy(true);

        }
        return clearOne;
    }

    /**
     * @return true when the instance is in use or in error
     */
    public boolean getBusy()
    {
        // An instance in error counts as busy, so findFactSock never hands it out.
        return this.isBusy || this.getError();
    }

    public void release()
    {
    	// For a web service connection the shared-job record for this job name is deleted before
    	// the instance is freed.
    	if ( this.isWebService) {
    		Nug sec = FactCrossReference.getSecurity();
    		LXAJob.deletelInterCo( sec, getJobName());
    	}
    	this.setBusy(false);
    }


    /**
     * Sets the busy indicator of this FactSock; an instance in error
     * is dropped when it is released.
     *
     * @param   bs
     */
    public void setBusy(boolean bs)
    {
        // The release path drops all listeners first, so a freed or dead instance keeps no
        // callers.
        if(!bs)
        {
        // Clear both FactMapListener and listener arrays.
        delAllRoutSockListeners();

        // A release counts only while the instance is busy and releases lag requests, which keeps
        // relIns at or below reqIns. An instance in error goes to deadSock instead of being freed,
        // so isBusy stays true.
        if( isBusy && relIns < reqIns)
        {
            incExecutions();
            incRelIns();

            if(getError())
            {
                Log.addLog ( 0, "Inst Error Id: " + this.getId() ,null, this.getExecutions(), "FactSock.setBusy");
                deadSock(this);
            }
            else
                isBusy = false;
        }
        else
        {
            // An unmatched release only logs. An instance in error is still dropped.
            Log.addLog ( 0, "Inst Release Failure Id: " + this.getId(), "FactSock.setBusy");

            if(getError())
            {
                Log.addLog ( 0, "Inst Error Id: " + this.getId() ,null, this.getExecutions(), "FactSock.setBusy");
                deadSock(this);
            }
        }

        }
        else
        {
            // A request succeeds only when every earlier request was released. Otherwise it logs,
            // and isBusy is left as it was.
            if(relIns != reqIns)
            {
                Log.addLog ( 0, "Inst Request Failure Id: " + this.getId(), "FactSock.setBusy");
            }
            else
            {
                incReqIns();
                isBusy = true;
            }
        }
    }

    /**
     * @bmethod get, Active Connections in Memory
     * @return
     */
    public static long getCurIns() { return curIns; }
    /**
     *@bmethod get, Total Connections Created
     * @return
     */
    public static long getTotCrt() { return totCrtIns; }

    /**
     * @return the list of connections
     */
    public static Nug getTheList() { return theList; }

    /**
     * Flushes all connections.
     */
    public static void removeSXJobs()
    {
        delAll();
    }
    /**
     * Replaces the connection list with an empty one, closing the free
     * connections and marking the busy ones in error.
     */
    static synchronized void delAll()
    {
        Nug c;
        FactSock fs;

        // The new empty list is swapped in first, so later lookups see no old connections. Busy
        // ones are only flagged as errors, and setBusy(false) then sends them to deadSock.
        Nug oldList = theList;

        theList = new Nug();

        NugCur ncTheList = NugCur.getInst(oldList);

        // The count restarts at 0 even though busy instances from the old list still exist.
        curIns = 0;

        while((c = ncTheList.getNext()) != null)
        {
            fs = (FactSock)(c.eO());

            if(!fs.getBusy())
            {
                fs.closeSocket();
            }
            else
            {
                fs.setError(true);
            }
        }
        ncTheList.release();
        //do not delete oldList!
    }
    /**
     * This will clear a connecton of a job it is using.
     * @internal
     * @param deadGuy
     */
    synchronized static void deadSock(FactSock deadGuy)
    {
        NugCur nc = NugCur.getInst(theList);
        Nug c;

        // The socket is closed even when deadGuy is no longer in theList.
        if(deadGuy != null)
        {
            deadGuy.delAllRoutSockListeners();
            deadGuy.setError(true);
            deadGuy.closeSocket();

            // Only the first entry holding this very object is removed, and curIns drops by one.
            while((c = nc.getNext()) != null)
            {
                 if(c.eO() == deadGuy)
                 {
                     nc.del();
                     curIns--;
                     Lug.buzz("FactSock", "Deleting Socket Count = " + curIns);

                     if (deadGuy.isWebService &&
                         deadGuy.getJobName() != null &&
                         (deadGuy.getJobName()).trim().length() > 0) {

                         Nug sec = FactCrossReference.getSecurity();
                         LXAJob.deletelInterCo( sec, deadGuy.getJobName());
                     }
                     break;
                 }
            }
        }
        else
        {
            Lug.buzz("Factsock deadSock dead socket is null");
        }

        nc.release();
    }

    static String ipAddrStr = "";
    public static synchronized String getIP()
    {
        // The address is computed once and cached. After an exception the string stays empty, and
        // the next call tries again.
        if(ipAddrStr != null && ipAddrStr.trim().length() == 0)
        {
             // Get the IP of the host
             try
             {
                 InetAddress addr = InetAddress.getLocalHost();
                 byte[] ipAddr = addr.getAddress();

                 for( int i = 0; i < ipAddr.length; i++ )
                 {
                     if( i > 0 )
                         ipAddrStr += ".";
                     // Each byte is masked to 0–255 before printing, so byte -1 prints as 255. An
                     // IPv6 result is joined the same way into 16 numbers.
                     ipAddrStr +=  ipAddr[i] & 0xFF;
                 }
             }
             catch (Exception e)
             {
                    Lug.buzz("FactSock", "no ip address ");
             }
        }
        return  ipAddrStr;
    }


    /**
     * Each entry is a Nug whose object is a FactSock.
     */
    static Nug theList = new Nug();
    private boolean isBusy = true;

    private static long curIns = 0;
    private static long totCrtIns = 0;

    private FactSock()
    {
        // The private constructor follows the same hold-until-release rule as the public one.
        setBusy(true);
    }


    public static Nug info(Nug retEnv)
    {
        int cnt = 0;
        int busyCnt = 0;

        Nug wrap     = new Nug("",lSocketInst);
        Nug instances  = null;
        Nug c        = null;
        FactSock cs  = null;
        NugCur ncTheList = NugCur.getInst(theList);

        retEnv.insTail(wrap);

        instances = new Nug("",lSocketConnections);

        wrap.insTail(instances);


        while((c = ncTheList.getNext()) != null)
        {
            cs = (FactSock) (c.eO());
            Nug add = new Nug("", Lug.lRow);
            instances.insTail(add);
            // Detail holds the zero-based position of the entry in theList.
            add.insTail(new Nug(cnt++, Lug.lDetail));
            add.insTail(new Nug(cs.getInstance(),lSocketInstance));
            if(cs.getBusy())
            {
                add.replL(new Nug("True",lBusy));
                busyCnt++;
            }
            else
            {
                add.replL(new Nug("False",lBusy));
            }
            add.insTail(new Nug(cs.getHost(),lSocketHost));
            add.insTail(new Nug(cs.getPort(),lSocketPort));
            add.insTail(new Nug(cs.getUser(),lSocketUser));
            add.insTail(new Nug(cs.getCodepage(),lHostCodepage));
            add.insTail(new Nug(cs.getLibrary(),lLibrary));
            add.insTail(new Nug(cs.getWebTopProductId(),lWebTopProductId));
            add.insTail(new Nug(cs.getProgramName(),lProgramName));
            add.insTail(new Nug(cs.getPanelName(),lPanelName));
        }

        // Both totals are inserted at the head after the loop, so TotalSocketInst comes first,
        // then ActiveSocketInst, then SocketConnections.
        wrap.insHead(new Nug(busyCnt, lActiveSocketInst));
        wrap.insHead(new Nug(cnt, lTotalSocketInst));

        ncTheList.release();

        return retEnv;
    }

    static public final Nug lPassword = Lug.really("Password");
    static public final Nug lBpcsInst = Lug.really("BpcsInst");
    static public final Nug lUser = Lug.really("User");

    static public final Nug lHost = Lug.really("Host");
    static public final Nug lPort = Lug.really("Port");

    static public final Nug lSocketUser = Lug.really("SocketUser");
    static public final Nug lSocketHost = Lug.really("SocketHost");
    static public final Nug lSocketPort = Lug.really("SocketPort");

    static public final Nug lBpcsStart = Lug.really("BpcsStart");

    static public final Nug lBusy = Lug.really("Busy");
    static public final Nug lInstance = Lug.really("Instance");
    static public final Nug lSocketInstance = Lug.really("SocketInstance");
    static public final Nug lHostCodepage =  Lug.really("HostCodepage");
    static public final Nug lWebTopProductId = Lug.really("WebTopProductId");
    static public final Nug lBpcsDoc = Lug.really("BpcsDoc");
    static public final Nug lDATA = Lug.really("DATA");
    static public final Nug lMessageDetails = Lug.really("MessageDetails");
    static public final Nug lDatabase = Lug.really("Database");

    static public final Nug lSocketConnections = Lug.really("SocketConnections");
    static public final Nug lSocketInst = Lug.really("SocketInst");
    static public final Nug lTotalSocketInst = Lug.really("TotalSocketInst");
    static public final Nug lActiveSocketInst = Lug.really("ActiveSocketInst");
    static public final Nug lLXUser   = Lug.Really("LXUser");
    static public final Nug lIsWebService = Lug.Really("IsWebService");
}
