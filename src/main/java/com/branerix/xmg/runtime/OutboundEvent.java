/*
 * Turns outbound event messages into BOD documents and delivers them as outbox rows, batch rows,
 * files or reflective calls. create() takes the message in msg: during an initial live load a
 * control that is not initial-capable parks it in a static queue. Otherwise, BOD names with
 * criteria go to doSoapi, which builds a request per BOD name and runs its process map through
 * BodMaker, or routes it to a backend and passes the reply to sendMessage. An Events list goes to
 * doOldStyle and run() instead. sendMessage and sendBatchMessage strip control nodes, wrap the
 * noun with BodCreator and call writeOutboundEvent, which picks the outbox, file or log target.
 * Instance fields such as locMsgX, retDoc, bodid and the package names carry state between these
 * steps, so setLocMsgX must come before any routing and releaseLocMsgX ends each pass.
 */
package com.branerix.xmg.runtime;

import com.branerix.xmg.inoutbox.BatchEntry;
import com.branerix.xmg.inoutbox.BatchEntryDao;
import com.branerix.xmg.inoutbox.InboxErrorLog;
import com.branerix.xmg.inoutbox.OutboxDAO;
import com.branerix.xmg.inoutbox.OutboxEntry;
import com.branerix.xmg.inoutbox.SOAOutbound;
import com.branerix.xmg.msghandler.FactMsgH;
import com.branerix.xmg.msghandler.MsgHandler;
import com.branerix.xmg.nug.FormatTranslator;
import com.branerix.xmg.nug.FormatXML;
import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import com.branerix.xmg.perfruntime.BodMaker;

import java.io.ByteArrayInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Turns outbound events into BODs and sends them to the outbox table, to files, or to a bean or
 * process command.
 */
public class OutboundEvent extends BpcsDoc implements Runnable
{
    /**
     * Per-instance message control, created lazily by setLocMsgX and dropped by releaseLocMsgX;
     * doSoapi, doOldStyle and both startup drains route requests through it, and loadMap(String)
     * reads its fact map.
     */
    MsgXCtrl locMsgX = null;
    /**
     * Document built by doOldStyle and read by run(); clear() empties the tree before dropping it.
     */
    Nug retDoc = null;
    /**
     * Package that run() joins with the BOD name to load a bean class; doOldStyle sets it from the
     * message package or a fixed default.
     */
    String myPackage = null;
    /**
     * Passed to the bean's setMapBase in run(); doOldStyle fills it from FactMap.getMapBase().
     */
    String mapbase = null;
    /**
     * LXComponentLID entry of the security chosen by setLocMsgX; run() hands its string to the
     * process command class.
     */
    Nug logicalId = null;
    /**
     * ECLibrary entry of that security; run() passes its string on and writeOutboundEvent inserts
     * the node into the SOAOutbound wrapper.
     */
    Nug instanceRef = null;
    Nug esbConnection = null;
    /**
     * BOD id shared by run(), the SOAOutbound wrapper, the InboxErrorLog insert and timing; the
     * LXC branch of sendMessage sets it from the LXCidentifier criterion.
     */
    String bodid = null;
    /**
     * When set, run() calls a bean method named after the document; when null it calls the process
     * command class instead.
     */
    private String outPackage = null;
    /**
     * Translator cached by getDefaultOrg and reused until clear() or a doSoapi pass resets it.
     */
    private LXBODTranslation bodT = null;
    /**
     * Directories under the working directory. tmpBase receives timestamped copies of file-path
     * documents and is replaced by tmpLxcBase the first time an LXC document is written, for every
     * instance since it is static. tmpCBase receives copies when UseOutbox is both.
     */
    private static String tmpBase = System.getProperty("user.dir") + "/SOAOutbound/";
    private static String tmpCBase = System.getProperty("user.dir") + "/logs/";
    private static String tmpLxcBase = System.getProperty("user.dir") + "/outboundevents/";
    public static final Nug lLogicalID = Lug.Really("LogicalID");
    public static final Nug lJDBCDriver = Lug.Really("JDBCDriver");
    public static final Nug lJDBCBase = Lug.Really("JDBCBase");
    public static final Nug lUser = Lug.Really("User");
    public static final Nug lPassword = Lug.Really("Password");
    public static final Nug lpriority = Lug.really("priority");
    /**
     * Static queue, shared by all instances, of messages that arrived during an initial live load;
     * the add and take methods lock on the class so concurrent instances keep one order.
     */
    private static Nug initialLiveQueue = new Nug();
    /**
     * UseOutbox criterion captured by sendMessage; a value of both makes writeOutboundEvent also
     * write a copy file under the logs directory.
     */
    private Nug useOutbox = null;
    /**
     * UseVariation criterion captured by sendMessage and handed to BodCreator.buildMessage; reset
     * to null at the start of each sendMessage call.
     */
    private Nug useVariation = null;
    /**
     * Static flag that is true only between the first two steps of autoLoad; create() parks
     * messages while it is set.
     */
    private static boolean initialLive = false;
    /**
     * Static counter bumped under the class lock so message ids built in the same millisecond
     * differ, e.g. A1:123:7 and A1:123:8.
     */
    public static int count = 0;

    public boolean getInitialLive()
    {
        return initialLive;
    }

    public synchronized void setInitialLive(boolean p_initialLive)
    {
        initialLive = p_initialLive;
    }

    public Nug getInitialLiveQueue()
    {
        return initialLiveQueue;
    }

    /**
     * Appends at the tail; getInitialLiveQueueMsg takes from the head, so messages replay first
     * in, first out.
     */
    public synchronized void addInitialLiveQueue(Nug message)
    {
        synchronized (OutboundEvent.class) { initialLiveQueue.insTail(message); }
    }

    /**
     * Removes and returns the head; qryInitialLiveQueue stops when this returns null.
     */
    public synchronized Nug getInitialLiveQueueMsg()
    {
        synchronized (OutboundEvent.class)
        {
        Nug message =  initialLiveQueue.getHead();
        initialLiveQueue.delThis(message);
        return message;
        }
    }

    /**
     * Handles the message in msg: decides the action, dispatches to the new or old style path and
     * returns the BodMaker result from doSoapi, or null.
     */
    @Override
    @SuppressWarnings("boxing")
    public Nug create()
    {
    	Nug rnCode=null;
        Nug n = null;
        // During an initial live load a control that is not initial-capable queues the message and
        // returns null; autoLoad replays it later through qryInitialLiveQueue.
        if(initialLive && !msgX.getInitialCapable())
        {
            addInitialLiveQueue(msg);
            return rnCode;
        }
        Nug ev = msg.getL(lEvents);
        // Add is the default; an explicit actionCode wins, otherwise the value of the last
        // criterion carrying an eventField attribute is used, e.g. criteria A=1 and B=Change with
        // eventField on B give Change.
        String action = "Add";
        // BOD names and criteria are cloned so doSoapi works on copies of the message's lists.
        Nug bodEvents = msg.getL(lBodNames) != null ? (Nug) msg.getL(lBodNames).clone() : null;
        Nug criteria = msg.getL(lCriteria) != null ? (Nug) msg.getL(lCriteria).clone() : null;
        Nug actionCode = msg.getL(lactionCode);
        if(actionCode==null)
        {
        NugCur cc = NugCur.getInst(criteria);
        while((n=cc.getNext())!=null)
        {
            if(n.getIA(leventField) != null)
            {
                action = n.eS();
            }
        }cc.release();
        }else{
        	action = actionCode.eS();
        }
        // No Events list means the new style, which needs both BOD names and criteria; otherwise
        // the event list goes to doOldStyle.
        if(ev == null)
        {
            if(bodEvents != null && criteria != null)
            {
                rnCode=  doSoapi(bodEvents, criteria, action);
            }else
            {
                System.out.println("invalid bod from safe_box");
            }
        }
        else
        {
            doOldStyle(ev, criteria);
        }
        // References are dropped and locMsgX is released so the next message starts with a fresh
        // control.
        ev = null;
        bodEvents = null;
        criteria = null;
        msg = null;
        releaseLocMsgX();
        return rnCode;
    }
    /**
     * Runs the outbound process mapping with the given security.
     */
    public synchronized Nug createExt(Nug msg, Nug security, Nug pimap)
    {
        // A new control carries the caller's security, so this path uses neither locMsgX nor
        // setLocMsgX.
        MsgXCtrl msgX = new MsgXCtrl();
        msgX.init(null, null, null, null, false, null);
        msgX.setSecStuff(security);
        return doSoapiExt(msgX, msg, security, pimap);
    }
    
    /**
     * Runs one prepared request: the map comes from the request label unless pimap is given, the
     * Topology map supplies a default variation, and BodMaker.Execute does the work with the given
     * security.
     */
    public Nug doSoapiExt(MsgXCtrl msgX, Nug piRequest, Nug security, Nug pi)
    {
        Nug retCode = null;
        Nug piMap = pi;
        Nug ss = security;
        Nug top = null;
        String pin = piRequest.eSLabel();
        String entry = piRequest.getIA(lNAME).eS();
        if(piMap == null)
        {
            piMap = loadMap(msgX, pin);
        }
        top = loadMap(msgX, "Topology");
        if(piMap!=null)
        {
            // The label loses Outbound and anything after it, e.g. ItemOutbound becomes Item.
            int ind = pin.indexOf("Outbound");
            if (ind > -1)
                pin = pin.substring(0, ind);
            if(pin != null)
            {
                if(top != null)
                {
                    // When the Topology map has OutboundThreadPool/UseVariation with a type
                    // attribute and the request's Criteria/Equal has no UseVariation, that type is
                    // added there, so BodMaker always sees a variation when one is configured. The
                    // request must already hold Criteria/Equal.
                    Nug otp = top.getL(SOAOutbound.lOutboundThreadPool);
                    if(otp!=null)
                    {
                        Nug uv = otp.getL(SOAOutbound.lUseVariation);
                        if(uv!=null)
                        {
                            Nug uv1 = piRequest.getL(lCriteria).getL(lEqual).getL(SOAOutbound.lUseVariation);
                            if(uv1==null && uv.getIA(lType)!=null)
                            {
                                piRequest.getL(lCriteria).getL(lEqual).insTail(new Nug(uv.getIA(lType).eS(),SOAOutbound.lUseVariation ));
                            }
                        }
                    }
                }
                BodMaker bodmaker = new BodMaker(this);
                retCode = bodmaker.Execute(ss, piRequest, entry, piMap);
                top = null;
                bodmaker = null;
            }
        }
        return retCode;
    }
    /**
     * Load a process map
     */
    public Nug loadMap(MsgXCtrl locMsgX, String piname)
    {
        // Resolves the map through the given control; the one-argument overload below uses locMsgX
        // instead.
        Nug mn  = Lug.Really(piname);
        return locMsgX.getFactMap().factLoadMap(mn);  
    }
    
    /**
     * Builds a request from the criteria for each BOD name and runs
     * the outbound process mapping for it.
     */
    public synchronized Nug doSoapi(Nug bodNames, Nug criteria, String method)
    {
        // Holds the instance lock for the whole pass because locMsgX, bodT and msgX's return
        // envelope are shared. Returns the BodMaker result of the last BOD name handled, or null
        // when none ran.
        Nug cc = null;
        Nug retCode = null;
        Nug piMap = null;
        Nug c = null;
        Nug piRequest = null;
        Nug rCriteria = null;
        Nug rEqual = null;
        Nug ss = null;
        Nug top = null;
        boolean isLxConnector = false;
        boolean isLXCOutound = false;
        NugCur bnc = NugCur.getInst(bodNames);
        bnc.clear();
        if(criteria != null )
        {
            // getMethod lets an eventField criterion with a matching enumeration override the
            // action passed in.
            method = getMethod(criteria, method);
        }
        else
        {
            Log.addLog(0,"Outbound Event missing criteria", bodNames, null, "OutboundEvent");
        }
 
        // When SYS500X1 is 1, BOD names whose removeSafeBox attribute is true are skipped in the
        // loop below.
        Nug sys500x1 = criteria.getL(lSYS500X1);
        // Must precede loadMap(String), which reads the fact map of locMsgX.
        boolean secSet=setLocMsgX();
        if(!secSet)
        {
   	     MsgHandler mh = FactMsgH.getMsgHandlerInst();
   	     mh.addMsg(-126, "Corrupted security", msgX.getRetEnv());
   	     mh.release();
   	    return msgX.getRetEnv();
        }
        
        while((c = bnc.getNext())!= null)
        {
        	 // Empty criteria end the whole loop, not just this BOD name.
        	 if(criteria==null || criteria.getHead()==null)
        	 {
        		 break;
        	 }
        	 boolean deleteIfFromInb=c.getIA(SOAOutbound.lremoveSafeBox)!=null?c.getIA(SOAOutbound.lremoveSafeBox).eBoo():false;
        	 if(deleteIfFromInb && sys500x1!=null && sys500x1.eI()==1)
        	 {
        		 continue;
        	 }
             long start = System.currentTimeMillis();
             piMap = null;
             // A piname starting with Outbound plus one separator is turned round, e.g.
             // Outbound_Item gives ItemOutbound, the name of the map to load.
             String pin = c.getIA(lPiName,"").trim();
             if(pin.startsWith("Outbound"))
             {
                 pin = pin.substring(9)+"Outbound";
             }
                 String entry = c.getIA(lName, "").trim();
                 piMap = loadMap(pin);
                 top = loadMap("Topology");
                 // A BOD name whose map cannot be loaded is passed over without an error.
                 if(piMap != null)
                 {  
                    NugCur ncPIMap = NugCur.getInst(piMap);
                     Nug nspdef=ncPIMap.getL(lNamespaceDefinition);
                     Nug verbs = ncPIMap.getL(lVerbs);
                      isLxConnector=piMap.getIA(lLxConnector)!=null;
                      // The request label drops the Outbound suffix, e.g. ItemOutbound becomes
                      // Item.
                      int ind = pin.indexOf("Outbound");
                      if (ind > -1)
                      {
                          pin = pin.substring(0, ind);
                      }
                      
                          //populating item to send to the mapper
                          rCriteria = new Nug("", lCriteria);
                          rEqual = new Nug("", lEqual);
                          rCriteria.insTail(rEqual);     
                          NugCur nc = criteria.getNCColl();
                          nc.clear();
                          // The request is labelled with the noun and carries the entry name, type
                          // Outbound and the resolved method as attributes.
                          piRequest = new Nug("", Lug.Really(pin));
                          piRequest.setIA(new Nug(entry,lName));
                          piRequest.setIA(new Nug("Outbound",lType));
                          piRequest.setIA(new Nug(method,lmethod));
                          while((cc = nc.getNext()) != null)
                          {
                              String el = cc.eLabel().eS();
                              makeMe(rEqual, el, cc.eS());
                          }
                          // Criteria goes first and the map's NamespaceDefinition last, the order
                          // BodMaker and sendMessage find them in.
                          piRequest.insHead(rCriteria);//adding criteria
                          piRequest.insTail(nspdef);//adding NamespaceDefinition
                          ss = (Nug)locMsgX.getSecStuff().clone();
                          ncPIMap.release();
                          // Remembered before the request is consumed so the backend reply can be
                          // flagged LXCOutbound.
                          isLXCOutound = piRequest.getL(lCriteria).getL(lEqual).getL(lLXCOutbound)!=null;
                          if(pin != null)
                          {
                              if(ss == null)
                              {
                              ss = FactCrossReference.getSecurity();
                              }
                              // Same variation default as in doSoapiExt.
                              if(top!=null)
                              {
                                  Nug otp = top.getL(SOAOutbound.lOutboundThreadPool);
                                  if(otp!=null)
                                  {
                                      Nug uv = otp.getL(SOAOutbound.lUseVariation);
                                      if(uv!=null)
                                      {
                                          Nug uv1 = piRequest.getL(lCriteria).getL(lEqual).getL(SOAOutbound.lUseVariation);
                                          if(uv1==null && uv.getIA(lType)!=null)
                                          {
                                              piRequest.getL(lCriteria).getL(lEqual).insTail(new Nug(uv.getIA(lType).eS(), SOAOutbound.lUseVariation));
                                          }
                                      }
                                  } 
                              }
                              // msgX's return envelope is set to each result, so it ends up
                              // holding the last BOD name's outcome.
                              BodMaker bodmaker = new BodMaker(this);
                              retCode = bodmaker.Execute(ss, piRequest, entry, piMap);
                              msgX.setRetEnv(retCode);
                              top = null;
                              entry = null;
                              bodmaker = null;
                          // The request tree is emptied after each BOD name so nothing carries
                          // over into the next.
                          if (piRequest != null)
                              piRequest.delAll();
                          piRequest = null;
                          }
                          else
                          {
                        	 
                              //invoke normal backend function
                              locMsgX.routeMsg(piRequest);
                              Nug out = locMsgX.getRetEnv();
                              if(out.eLabel() == lBpcsDoc)
                              {
                                  out.aLabel(lEnvelope);
                              }
                              if(isLXCOutound)
                              {
                                  out.setIA(new Nug(true, lLXCOutbound));
                              }
                              NugCur outC = NugCur.getInst(out);
                              if(out!=null && ((outC.getHead() != null
                                      && outC.getHead().eLabel() == lEnvelope) || out.eLabel() == lBpcsDoc))
                              {
                                  if(out.eLabel()==lBpcsDoc)
                                  {
                                      Nug h = out.getHead();
                                      if(h.eLabel()==lEnvelope)
                                          out =out.getHead();
                                  }else
                                  {
                                      out = outC.getHead();
                                  }
                                  outC.setColl(out);
                              }
                              else if(out.eLabel() == lEnvelope)
                              {
                                  out = out.getHead();
                              }
                              /*sendMessage converts the xml to xml string for writting to the outbox*/
                              if(out!=null && outC.getHead()!=null )
                              {
                                  // LXAProcessed or LXAEmptyProcessed on the reply or its first
                                  // child means the entry was already handled. Only when neither
                                  // is present is the start time stored as LxPerformance and the
                                  // reply sent; sendMessage uses that time for its execution
                                  // statistics.
                                  Nug lxa = outC.getL(lLXAProcessed);
                                  Nug ex =  outC.getL(lLXAEmptyProcessed);
                                  if(lxa==null)
                                      lxa = outC.getHead().getL(lLXAProcessed);
                                  if(ex==null)
                                      ex = outC.getHead().getL(lLXAEmptyProcessed);
                                  if (lxa == null)
                                  {
                                      piRequest.replL(new Nug(start, lLxPerformance));
                                      if (ex == null)
                                          retCode = sendMessage(out, piRequest, method, ss, pin, nspdef, isLxConnector);
                                      
                                  }
                                  else
                                  {
                                      // else entry has already been processed - don't overwrite
                                      if (ex == null && lxa==null)
                                      {
                                          errorCode = -605;
                                          FactMsgX.incTotNonWrites();
                                      }
                                  }
                              }
                              // All per-name trees are emptied and references dropped before the
                              // next BOD name.
                              if (rCriteria != null)
                                  rCriteria.delAll();
                              rCriteria = null;
                              if (rEqual != null)
                              rEqual.delAll();
                              rEqual = null;
                              if (out != null)
                              out.delAll();
                              out = null;
                              bodT = null;
                              verbs = null;
                              if (piRequest != null)
                              piRequest.delAll();
                                  piRequest = null;
                              outC.release();
                          }
                  }
               }
        // The cursor is released and locMsgX dropped so the next call starts with a new control.
        bnc.release();
        if(locMsgX!=null)
        {
            releaseLocMsgX();
        }
        piMap = null;
        return retCode;
    }
    /*
     * Writes a built BOD to the outbox
     */
   public void WriteOutbox(Nug outbound, String pin, String versionID, Nug logicalId, Nug ss)
    {
       // Takes the BODID from ApplicationArea and the verb from the first child of DataArea, e.g.
       // verb Sync and pin Item give bodtype Sync.Item. The local lDataArea is the plain DataArea
       // label, unlike the class constant that carries the in4: prefix. Writing with isLxConn
       // false and isEsb31 true selects the outbox row path, with priority 4.
       String bodid = outbound.getL(
               BodCreator.lApplicationArea).getL(BodCreator.lBODID).eS();
       Nug lDataArea = Lug.Really("DataArea");
       Nug verb = outbound.getL(lDataArea).getHead();
       String bodtype = verb.eSLabel() +
       "." + pin;
       Nug tenantId = outbound.getL(lDataArea).getHead().getL(BodCreator.lTenantID);
       String version = versionID;
       writeOutboundEvent(outbound, false, bodtype, true, tenantId, version, logicalId,ss,bodid,4);
    }
    /**
     * Needs locMsgX, so setLocMsgX must have run first.
     */
    public Nug loadMap(String piname)
    {
        Nug mn  = Lug.Really(piname);
        return locMsgX.getFactMap().factLoadMap(mn);  
    }
    /**
     * Drops per-message state and empties retDoc and esbConnection; locMsgX's return envelope is
     * cleared before the reference is dropped.
     */
    @Override
    public void clear()
    {
        bodid = null;
        bodT = null;
        if(locMsgX != null)
        {
            locMsgX.setRetEnv(null);
        }
        locMsgX = null;
        if(retDoc != null)
        {
            retDoc.delAll();
        }
        retDoc = null;
        myPackage = null;
        mapbase = null;
        logicalId = null;
        instanceRef = null;
        if(esbConnection!=null)
        {
            esbConnection.delAll();
        }
        esbConnection = null;
    }

    /**
     * Rebuilds the BOD for an existing batch entry: its stored BOD id gives the verb, BodCreator
     * wraps inbound with the namespace definition and LXComponentLID, the id is reread from the
     * new ApplicationArea, and the result goes to the outbox with the namespace's version and
     * priority 4.
     */
    public void sendModifiedMessage(Nug inbound, Nug instr, 
            BatchEntry entry, Nug security)
    {
        Nug verb = instr.getL(lVerb);
        Nug nsp=instr.getL(lNamespaceDefinition);
        Nug logicalId = security.getL(lFortressId);
        String bodid = entry.getBatchBodId();  
        BodCreator bc = BodCreator.getInst();
        bc.setUTCDateTime(getUTCDate(security));
        Nug verbNug = bc.buildVerbFromBodid(verb, bodid);
        Nug retDoc = bc.makeMsg(nsp,bodid,verb,inbound,logicalId.eS());
        // e.g. verb label Sync and noun Item give Sync.Item.
        String bodtype = verbNug.eSLabel() +
        "." + inbound.eSLabel();
        bodid = bc.getBodidFromApplicationArea(retDoc);
        Log.addLog(201,retDoc,"OutboundEvent:sendMessage");
        writeOutboundEvent(retDoc, false, bodtype, true, verbNug.getL(BodCreator.lTenantID),
                    nsp.getIA(BodCreator.lversionid).eS(),logicalId,
                    (Nug) security.clone(),bodid,4);
            bc.release();
    }	
    /**
     * Wraps one built noun tree in a BOD and writes it. A first pass over outbound's children
     * collects control nodes; a second removes them so only noun content remains. Then either an
     * LXC document is written directly, or, with a SenderReference and a tenant, BodCreator builds
     * the BOD for writeOutboundEvent. outbound is emptied at the end.
     */
    @SuppressWarnings("boxing")
	public Nug sendMessage(Nug outbound, Nug inbound, String action, Nug security, String pin,
            Nug nspdef,boolean isLxCon)
    {
    	    Nug tenantId = new Nug("", lTenantId);
            Nug err = null;
            Nug retCode=null;
            boolean soa007=false;
            boolean no_build =false;
            boolean notenant = false;
            Nug creationDate =null;
            Nug locationId = new Nug("", lLocationId);
            NugCur sc=NugCur.getInst();sc.setColl(security);
            useVariation=null;
            Nug logicalId = sc.getL(Lug.Really("LXComponentLID"));
            if(logicalId==null)
            {
                logicalId = sc.getL(Lug.Really("LXComponentLID"));
            }
            // LXCOutbound, UseOutbox and UseVariation are read from inbound's Criteria/Equal,
            // which must exist; Soa007 on the LXCOutbound node changes how the LXC branch below
            // writes.
            Nug isLXC=inbound.getL(lCriteria).getL(lEqual).getL(lLXCOutbound);
            useOutbox=inbound.getL(lCriteria).getL(lEqual).getL(lUseOutbox);
            useVariation=inbound.getL(lCriteria).getL(lEqual).getL(SOAOutbound.lUseVariation);
            if(isLXC!=null)
            {
                if(isLXC.getIA(lSoa007)!=null)
                {
                    soa007=true;
                }
            }
            Nug accountEntityId = new Nug("", lAccountingEntityId);
            String method = action;
            String senderReference=null;
            String utc=null;
            NugCur ncc = NugCur.getInst(outbound);
            Nug nxt = null;
            // Sync is used when neither a Verb nor a Sync/Process node names the verb.
            Nug bodVerb = new Nug("Sync", lVerb); // default verb to Sync
            Nug verbNode = null;
            Nug varId=null;
            Nug v = null;
            Nug root = null;
            Nug priority= null;
            String bodtype= null;
            Nug SR = null;
            //sending Messages With SenderReference
            ncc.clear();
            // The first pass only reads: namespace, SenderReference, creation time, variation id
            // and the root named like pin case-insensitively are kept, and an actionCode other
            // than none replaces the method.
            while ((nxt = ncc.getNext()) != null)
            {
                if (nxt.eLabel() == lNamespaceDefinition)
                {
                    nspdef=nxt;
                    continue;
                }
                else if(nxt.eLabel() == lSenderReference)
                {
                    SR=nxt;
                    continue;
                }
                else if(nxt.eLabel() ==BodBuilder.lLXCreationDateTime)
                {
	                	creationDate=nxt;
	                	continue;
                }
                else if(nxt.eLabel() ==lLXVariationID)
                {
	                	varId=nxt;
	                	continue;
                }                
                else if(nxt.eSLabel().equalsIgnoreCase(pin))
                {
                    root=nxt;
                    continue;
                }
                else if (nxt.eLabel() == lActionCode)
                {
                    if (!nxt.eS().equalsIgnoreCase("none"))
                    {
                        method = nxt.eS();
                    }continue;
                }
                else if (nxt.eLabel() == lVerb)
                {
                    bodtype = nxt.eS() + "." + pin;
                    bodVerb.aS(nxt.eS());
                }
            }
            Nug organizationNode=null;
            if(SR!=null)
            {
                senderReference=SR.eS();
            }
            if(creationDate!=null)
            {
            	utc=creationDate.eS();
            }
            Nug rn=Lug.Really(pin);
            ncc.clear();
            // The second pass deletes control nodes in place through the cursor. The Sync or
            // Process node supplies tenant, location and accounting ids through setNounIds, is
            // kept in verbNode for buildMessage, and a blank TenantID sets notenant.
            while ((nxt = ncc.getNext()) != null)
            {
                if (nxt.eLabel() == lActionCode)
                {
                    ncc.del();
                    continue;
                }
                else if (nxt.eSLabel().equals("Sync")
                        || nxt.eSLabel().equals("Process"))
                {
                		setNounIds(nxt, tenantId, locationId, accountEntityId);
                		bodVerb.aS(nxt.eSLabel());
                        NugCur nc = NugCur.getInst(nxt);verbNode=nxt;
                        while((v=nc.getNext())!=null){
                        	if(v.eSLabel().equals("TenantID")){
                        		if(v.eS().trim().length()==0)
                        			notenant=true;
                        		tenantId.aS(v.eS());
                        	}
                        }nc.release();
                        ncc.del();
                        continue;
                }
                else if (nxt.eLabel() == lVerb)
                {
                    bodtype = nxt.eS() + "." + pin;
                    bodVerb.aS(nxt.eS());
                    ncc.del();
                    continue;
                }
                else if(nxt.eLabel() == lSenderReference)
                {
                    ncc.del();
                    continue;
                }
                else if (nxt.eLabel() == lMessageDetails)
                {
                    err = nxt;
                    ncc.del();
                    continue;
                }
                else if (nxt.eLabel() == lNamespaceDefinition)
                {
                    ncc.del();
                    continue;
                }
                else if (nxt.eLabel() == BodBuilder.lLXCreationDateTime)
                {
                	ncc.del();
                    continue;
                }
                else if (nxt.eLabel() == ExpressionEvaluator.lLXAEmptyProcessed)
                {
                	// LXAProcessed or LXAEmptyProcessed sets no_build, which suppresses the
                	// missing SenderReference error below.
                	no_build = true;
                    ncc.del();
                    continue;
                }
                else if (nxt.eLabel() == ExpressionEvaluator.lBatchCount)
                {
                    ncc.del();
                    continue;
                }
                else if (nxt.eLabel() == ExpressionEvaluator.lnumberOfLinesPerBatch)
                {
                    ncc.del();
                    continue;
                }
                else if (nxt.eLabel() == ExpressionEvaluator.lLXAProcessed)
                {
                	no_build=true;
                    ncc.del();
                    continue;
                }
                else if (nxt.eLabel() == lBpcsDoc)
                {
                    ncc.del();
                    continue;
                }
                else if(nxt.eLabel() == lpriority)
                {
                    // A priority node is kept for writeOutboundEvent; without one the write uses
                    // 4.
                    priority = nxt;
                    ncc.del();
                    continue;
                }
                else if (nxt.eLabel() == lLXVariationID)
                {
                    ncc.del();
                    continue;
                }
                
            }
            ncc.release();
                // The root's type attribute moves onto outbound, the root is deleted and outbound
                // takes the pin label, so the noun itself becomes the top node.
                if(root!=null)
                {
                	Nug al = root.getInstaTellMe();
                	if(al.getL(lType)!=null)
                		outbound.setIA(al.getL(lType));
                	outbound.delL(root.eLabel());
                }
                outbound.aLabel(rn);
                // e.g. verb Process and pin Item give Process.Item.
                if(bodtype == null)
                {
                    bodtype = bodVerb.eS() + "." + pin;
                }
                organizationNode=getDefaultOrg(security);
                Nug actionCode = new Nug(method, lactionCode);
                // Without a SenderReference (unless already processed) or with a blank TenantID,
                // only LXC requests are written; any other non-empty tree records -605, counts a
                // non-write and logs which case applied.
                if((senderReference ==null && !no_build)|| notenant)
                {
                        if(isLXC!=null)
                        {
                                // A numeric action maps 1, 2 and 4 to Create, Change and Delete;
                                // other numbers stay as they are.
                                if(isDigit(actionCode.eS())){
    	                            	int dig=actionCode.eI();
    	                            	if(dig==1)
    	                            		actionCode.aS("Create");
    	                            	if(dig==2)
    	                            		actionCode.aS("Change");
    	                            	if(dig==4)
    	                            		actionCode.aS("Delete");
    	                            }
                        	// soa is passed in the tenantId position of writeOutboundEvent, which
                        	// reads it as a boolean and skips the InboxErrorLog insert when Soa007
                        	// was set.
                        	Nug soa=new Nug(false,lSoa007);
                        	String identifier=null;
                        	if(soa007)
                        		soa.aBoo(true);
                        	else
                        	{
                            // Without Soa007 the BOD id comes from the LXCidentifier criterion,
                            // which must be present, and is copied to an identifier attribute.
                            this.bodid=inbound.getL(lCriteria).getL(lEqual).getL(lidentifier).eS();
                            outbound.setIA(new Nug(this.bodid,lIDENTIFIER));
                        	}
                        	// outbound's value becomes the action plus d, e.g. Create gives
                        	// Created, and actionType holds the action; isLxConn true sends it
                        	// down the LXC branch.
                        	outbound.aS(actionCode.eS()+"d");
                        	outbound.setIA(new Nug(actionCode.eS(),lactionType));
                        	writeOutboundEvent(outbound, true, null, false, soa, null,useOutbox,security,this.bodid,4);
                        }
                        else
                        {
                        	if(outbound.getHead()!=null){
                            errorCode = -605;
                            FactMsgX.incTotNonWrites();
	                            if(notenant)
	                            {
	                            	Log.addLog(7,outbound, "OutboundEvent:notenant");
	                            }
	                            else
	                            {
	                            	Log.addLog(7,outbound, "OutboundEvent:nosenderref");
	                            }
                        	}
                        }
                }
            // With a SenderReference and a tenant the full BOD is built; the creation time from
            // the tree is used, or getUTCDate when it is missing or empty.
            if(senderReference != null && !notenant)
            {
                BodCreator bodC = BodCreator.getInst();
                if (utc ==null ||utc.length()==0)
                {
                	utc=getUTCDate(security);
                }
                // Both the namespace definition and a time are needed; otherwise an unbuilt entry
                // is recorded below.
                if(nspdef!=null && utc!=null){
	                	bodC.init(
	                            bodVerb, actionCode, logicalId,
	                            senderReference, organizationNode,nspdef,utc);
	                    bodC.setSecurity(security);
	                    // The SenderReference's xpath attribute tells buildMessage where the
	                    // reference sits in the noun.
	                    String srixpath = SR.getIA(BodBuilder.lxpath).eS();
	                    Nug retDoc = bodC.buildMessage(outbound, true, root,verbNode,srixpath,logicalId.eS(),useVariation);
	                    if(retDoc != null)
	                    {
	                    	// The id built from the sender reference is replaced by the value that
	                    	// setVariation returns for it.
	                    	String bodid = bodC.buildSenderReferenceID();
	                    	Nug nBodId = new Nug(bodid,lBodid);
	                    	Nug vboid = bodC.setVariation(nBodId);
	                    	bodid = vboid.eS();
	                    	Log.addLog(201,retDoc,"OutboundEvent:sendMessage");
	                        // security is reread from the cursor set on it at the start of the
	                        // method.
	                        security = sc.getColl();
	                        if(useOutbox!=null){
	                            setUseOutbox(useOutbox);
	                        }
	                        writeOutboundEvent(retDoc, isLxCon, bodtype, true,
	                                    tenantId, bodC.getVersion(), logicalId,security,bodid,priority!=null?priority.eI():4);
	                    		retDoc.delAll();
		                        retDoc = null;
		                        
	                    }
	                    else{
	                    	
	                    	errorCode = -605;
		                    FactMsgX.incTotNonWrites();
	
	                    }
                }
                else{
                	if(!no_build){
		                errorCode = -605;
	                    FactMsgX.incTotNonWrites();
	                    Log.addLog(7,outbound, "OutboundEvent:no_buiildfalse");
	                }
                }
            bodC.release();
            // Execution time runs from the LxPerformance value set by doSoapi to now and is
            // recorded under this.bodid, pin and bodtype.
            long end = System.currentTimeMillis();
        Nug start = inbound.getL(lLxPerformance);
        if(start !=null )
        {
            FactMsgX.addExeTime(this.bodid,pin, bodtype, end-start.eL());
        }
            }
            // outbound and verbNode are emptied here, so callers must not reuse the tree they
            // passed in.
            if (verbNode != null)
                verbNode.delAll();
            verbNode = null;
            if (outbound != null)
                outbound.delAll();
            outbound = null;
            err = null;
            sc.release();
            return retCode;
    }

    public void setUseOutbox(Nug obn)
    {
        useOutbox=obn;
    }
    public Nug getUseOutbox()
    {
        return useOutbox;
    }
    /**
     * True when every character is a digit; an empty string also gives true because the loop never
     * runs.
     */
    private boolean isDigit(String action){
    	boolean isdig=true;
    	StringBuffer buf = new StringBuffer (action);
	     for (int i=0; i<buf.length(); i++) {
	    	 if(!Character.isDigit(buf.charAt(i)))
	    	 {isdig=false;}
	     }
	     return isdig;
    }
    /**
     * Splits the local time at T, sends date and time as a SYS913 add through a new control with
     * the given security, and on error code 0 returns the reply's formatted date and time joined
     * by T with a trailing Z. Otherwise it returns the local yyyy-MM-ddTHH:mm:ss string without Z.
     */
    public String  getUTCDate(Nug security){
    	Date d = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat();
        sdf.applyPattern("yyyy-MM-dd'T'HH:mm:ss");
        String s = sdf.format(d);
        String currentDate=s.substring(0, s.indexOf("T"));
        String currentTime=s.substring(s.indexOf("T")+1);
    	Nug buffy = new Nug("Execute",lBpcsDoc);
    	buffy.insTail(LxLocalDataArea.makeSys913Add(currentDate,currentTime));
        MsgXCtrl msgX=new MsgXCtrl();
        msgX.init(null, null, null, null, false, null);
        msgX.setSecStuff(security);
        Nug retEnv=msgX.routeMsg(buffy);
        int err = LxLocalDataArea.getErrorCode( retEnv);
        if(err==0){
            String ds=LxLocalDataArea.getFormattedDate(retEnv)+"T" +LxLocalDataArea.getFormattedTime(retEnv)+"Z";
        	return ds;
        }else
        {
            return s;    
        }
    }

    @SuppressWarnings("unused")
    private String getCurrentDate(){
        Date d = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat();
        sdf.applyPattern("yyyy-MM-dd'T'HH:mm:ss");
        return sdf.format(d);
    }

    /**
     * Batch counterpart of sendMessage for one BatchEntry: strips control nodes, builds the BOD
     * and either stores the whole document as a pending batch row or writes the lines to the
     * outbox, merging the header for header-stored batches. Returns false when the BOD cannot be
     * built or a DAO step fails; outbound is emptied either way.
     */
    public boolean sendBatchMessage(Nug outbound, Nug inbound, 
            String action, Nug security, String pin,
            BatchEntry entry, boolean outbox)
    {
    	FormatXML ft = FormatXML.getInst();
    	boolean pass = true;
            Nug tenantId = new Nug("", lTenantId);
            Nug locationId = new Nug("", lLocationId);
            Nug accountEntityId = new Nug("", lAccountingEntityId);
            Nug nxt = null;
            Nug v = null;
            Nug bodVerb = new Nug("Sync", lVerb); // default verb to Sync
            Nug root = null;
            Nug verbNode = null;
            Nug rn = Lug.really(pin);
            String senderReference=null;
            String bodid = null;
            String bodtype = null;
            Nug applicationArea = inbound.getL(ExpressionEvaluator.lApplicationArea);
            Nug vrb = inbound.getL(ExpressionEvaluator.lVerb);
            String method = action;
            String utc=null;
            Nug err = null;
            NugCur ncc = new NugCur(outbound);
            Nug priority = null;
            boolean isStoreHeader = entry.isStoreHeader();
            String batchid = entry.getBatchIdentifier();
            boolean last = entry.isLast();
            int batchSeq = entry.getBatchSequence(); 
            Nug nspdef=null;
            int ind = batchid.indexOf(':');
            // Namespace, SenderReference and creation time are looked up by label, with
            // ncc.clear() before each lookup and before the walk below.
            if((nxt =  ncc.getL(lNamespaceDefinition))!=null)
            {
                nspdef=nxt;
            }
            ncc.clear();
            if((nxt = ncc.getL(lSenderReference))!=null)
            {
                senderReference=nxt.eS();
            }
            ncc.clear();
            Nug creationDate  = ncc.getL(BodBuilder.lLXCreationDateTime);
            if(creationDate!=null)
            {
            	utc=creationDate.eS();
            }

            ncc.clear();
            // Unlike sendMessage this is a single pass that reads and deletes in one go; the root
            // matching pin is kept in the tree until it is removed after the loop.
            while ((nxt = ncc.getNext()) != null)
            {
                if(nxt.eSLabel().equalsIgnoreCase(pin))
                {
                    root=nxt;
                    continue;
                }
                else if (nxt.eLabel() == lActionCode)
                {
                    if(!nxt.eS().equalsIgnoreCase("none"))
                    {
                        method = nxt.eS();
                    }
                    ncc.del();
                    continue;
                }
                else if (nxt.eSLabel().equals("Sync")
                        || nxt.eSLabel().equals("Process"))
                {
                    setNounIds(nxt, tenantId, locationId, accountEntityId);
                    bodVerb.aS(nxt.eSLabel());
                    NugCur nc = NugCur.getInst(nxt);verbNode=nxt;
                    while((v=nc.getNext())!=null){
                        if(v.eSLabel().equals("TenantID")){
                            tenantId.aS(v.eS());
                        }
                    }nc.release();
                    ncc.del();
                    continue;
                }
                else if (nxt.eLabel() == lVerb)
                {
                    bodtype = nxt.eS() + "." + pin;
                    bodVerb.aS(nxt.eS());
                    ncc.del();
                    continue;
                }
                else if(nxt.eLabel() == lSenderReference)
                {
                    ncc.del();
                    continue;
                }
                else if (nxt.eLabel() == ExpressionEvaluator.lbatchSizeField)
                {
                    ncc.del();
                    continue;
                }
                else if (nxt.eLabel() == lMessageDetails)
                {
                    err = nxt;
                    ncc.del();
                    continue;
                }
                else if (nxt.eLabel() == lNamespaceDefinition)
                {
                    ncc.del();
                    continue;
                }
                else if (nxt.eLabel() == BodBuilder.lLXCreationDateTime)
                {
                	ncc.del();
                    continue;
                }
                else if (nxt.eLabel() == ExpressionEvaluator.lnumberOfLinesPerBatch)
                {
                    ncc.del();
                    continue;
                }
                else if (nxt.eLabel() == ExpressionEvaluator.lBatchCount)
                {
                    ncc.del();
                    continue;
                }
                else if (nxt.eLabel() == ExpressionEvaluator.lLXAProcessed)
                {
                    ncc.del();
                    continue;
                }
                else if(nxt.eLabel() == lpriority)
                {
                    priority = nxt;
                    ncc.del();
                    continue;
                }
                
            }
            if(root!=null)
            {
                outbound.delL(root.eLabel());
            }
            outbound.aLabel(rn);
            if(bodtype == null)
              {
                bodtype = bodVerb.eS() + "." + pin;
              }
            Nug actionCode = new Nug(method, lactionCode);
            Nug logicalId = security.getL(lFortressId);
            BodCreator bodC = BodCreator.getInst();
                String keydata = null;
                Nug retDoc = null;
                if(utc==null){
                utc=getUTCDate(security);
                }
                // A non-empty ApplicationArea in the request or a missing SenderReference selects
                // the entry-based build, whose BOD id replaces the entry's and whose tenant is
                // adopted. Otherwise BodCreator is set up with the SenderReference, the batched
                // sender-reference id is used and the reference serves as key data.
                if(applicationArea!=null && applicationArea.getHead() != null
                        || senderReference == null)
                {
                   bodC.setUTCDateTime(utc);
                	retDoc = bodC.buildMessage(entry,outbound,true,root,applicationArea,vrb,nspdef);
                    if(retDoc != null)
                    {
                    	bodid = bodC.replaceBodid(entry,retDoc);
                    	tenantId.aS(bodC.getTenant());
                    	keydata = bodC.getKeyDataFromBodId(bodid);
                    }
                    else
                    {
               	 errorCode=-605;
                    FactMsgX.incTotNonWrites();
                        pass = false;
                    }
                }
                else
                {
                	bodC.init(                            bodVerb, actionCode, logicalId,
                            senderReference, null,nspdef,utc);
                	retDoc = bodC.buildMessage(entry, outbound, true, root, verbNode);
                    keydata = senderReference;
                    if(retDoc != null)
                    {
                    	bodid = bodC.buildBatchedSenderReferenceID(entry);
                    }
                    else
                    {
               		 errorCode=-605;
                     FactMsgX.incTotNonWrites();
                    	 pass = false;
                     }
                }
                if(pass && retDoc != null)
                {
                    // bodtype follows the verb in the BOD id: an id containing Process after its
                    // first character gives Process.pin, else one containing Sync gives Sync.pin.
                    if(bodid.indexOf("Process")>0){
                        bodtype = "Process"+"."+pin;
                    }else if(bodid.indexOf("Sync")>0)
                    {
                        bodtype="Sync"+"."+pin;
                    }
                    String xml = ft.toEntireXString(retDoc,true);
                    // An empty ApplicationArea in the request is filled with the generated one and
                    // the verb node gets the generated verb, so a later call with this request
                    // takes the entry-based branch above.
                    if(applicationArea!=null && applicationArea.getHead()==null){
                        applicationArea.insHead(bodC.getApplicationArea());
                        vrb.insHead(bodC.getVerb());
                    }
                    Nug envelope = new Nug("", lEnvelope);
                    // Outside outbox mode, or for sequence 1 of a header-stored batch, the whole
                    // XML with its declaration is stored as a pending batch row with id
                    // logicalId:millis:counter; nothing reaches the outbox yet.
                    if(!outbox || (isStoreHeader && batchSeq == 1))
                    {
                        xml = "<?xml version=\"" + bodC.getVersion() 
                        + "\" encoding=\"utf-8\"?>" + xml ;
                        Log.addLog(201,xml,"OutboundEvent:storeBatchHeader");
                        entry.setBatchXml(xml);
                        entry.setBatchBodId(bodid);
                        entry.setBatchStatus("Pending");
                        entry.setBatchAbort(0);
                        entry.setBatchBodType(bodtype);
                        entry.setBatchKeyData(keydata);
                        entry.setBatchSORId(keydata);
                        int seqNo;
                        synchronized (OutboundEvent.class) {
                            seqNo = ++count;
                        }
                        entry.setBatchMessageId(logicalId.eS() + ":" + 
                            new Date().getTime() + ":" + seqNo);
                        if(priority!=null) entry.setPriority(priority.eI());
                        pass = BatchEntryDao.insertOutbound(entry,security);
                        xml = null;
                        
                    }else
                    {
                        // The document's last child holds the noun, whose first child is the
                        // header. With stored headers, resetHeader updates the stored batch and
                        // the last entry moves the batch to the outbox and removes it; the header
                        // is then dropped so only lines are written. Plain batches drop it from
                        // sequence 2 on.
                        NugCur nc = NugCur.getInst(retDoc);
                        Nug da = nc.getTail();
                        Nug parent = da.getTail();
                        Nug header = parent.getHead();
                        if (isStoreHeader)
                        {
                            pass = BatchEntryDao.resetHeader(header,last,batchid,security);
                            if(pass){
                            	if(last){
		                            BatchEntryDao.extractToOutbox (batchid,security, null);
		                            BatchEntryDao.removeBatchEntry(batchid,security);
		                            	
                            	}
                            }
                            parent.delHead();
                        }else if (batchSeq > 1)
                        {
                            parent.delHead();
                        }
                        nc.release();
                        Log.addLog(201,retDoc,"OutboundEvent:writeBatch");
                        
                        if(pass)
                        {
                            // Only written when the header steps succeeded, with the priority
                            // stored on the entry.
                            writeOutboundEvent(retDoc, false, bodtype, true,
                                    tenantId, bodC.getVersion(), logicalId,security,bodid, entry.getPriority());
                        }
                    }
                }
                long end = System.currentTimeMillis();
                Nug start = inbound.getL(lLxPerformance);
                if(start !=null )
                {
                    FactMsgX.addExeTime(bodid,pin, bodtype, end-start.eL());
                }
            
            outbound.delAll();
            outbound = null;
            if(retDoc != null)
            retDoc.delAll();
            retDoc = null;
            bodC.release();bodC=null;
            err=null;
            ft.release();
            return pass;
    }
    protected void LogMessage(String msg, Nug msg1)
    {
        Log.addLog(200, msg, null, msg1 , "OutboundEvent");
    }
    /**
     * Copies tenant, location and accounting entity values from the verb node's children, matching
     * labels case-insensitively; a later match overwrites an earlier one.
     */
    protected void setNounIds(Nug nxt,Nug tenantId,
            Nug locationId,Nug accountEntityId)
    {
        NugCur nc = new NugCur(nxt);
        Nug c = null;
        while((c=nc.getNext())!=null)
        {
            if(c.eSLabel().equalsIgnoreCase("tenantid"))
            {
                tenantId.aS(c.eS());
            }
            else if(c.eSLabel().equalsIgnoreCase("locationid"))
            {
                locationId.aS(c.eS());
            }
            else if(c.eSLabel().equalsIgnoreCase("accountingentityid"))
            {
                accountEntityId.aS(c.eS());
            }
        }
        nc.clear();
    }
    /**
     * Name attribute of the first verb; verbs must have at least one child.
     */
    protected String getVerb(Nug verbs)
    {
        return verbs.getHead().getIA(lName).eS();
    }
    /**
     * Asks the cached translator for the enterprise hierarchy with an empty key; a null or blank
     * answer gives null, so no organization node is added.
     */
    public Nug getDefaultOrg(Nug security)
    {
        if(bodT == null)
        {
            bodT = new LXBODTranslation(security);
        }
        String org = bodT.getLXToBODEnterpriseHierarchyTranslation("");
        if(org==null||org.trim().length()<=0)
        {
            return null;
        }
        return new Nug(org, 
                lorganizationHierarchy);
    }
    /**
     * Prefixes name with the prefix of the first namespace definition whose children name it, e.g.
     * prefix in4 and name Item give in4:Item; definitions without children are skipped and an
     * unmatched name comes back unchanged.
     */
    public String setPrefix(String name, Nug nspdef)
    {
        NugCur nc = new NugCur(nspdef);
        Nug  n;
        String myname = name;
        boolean done=false;
        while (!done &&(n=nc.getNext()) != null)
        {
               if(n.getHead()==null)
               {
                   continue;
               }
               if(fetchName(n,name))
               {
                  myname=n.getIA(lprefix).eS() + ":"+name;
                  done=true;
               }
           }
        nc.clear();
        return myname;
    }

    /**
     * Maps a raw value to the enumeration's name by a trimmed, case-insensitive match on the value
     * attribute; null when none matches.
     */
    public String getValueFromEnum(Nug evtField, String value)
    {
      NugCur nc = new NugCur(evtField.getL(lEnumerations));
      Nug n=null;
      nc.clear();
      while ((n = nc.getNext()) != null)
       {
          if(n.getIA(lvalue).eS().trim().equalsIgnoreCase(value))
          {
              return n.getIA(lName).eS();
          }
      }
      return null;
    }

    /**
     * Scans every child and matches the name attribute case-insensitively; each child needs that
     * attribute.
     */
    public boolean fetchName(Nug nsp, String node)
    {
        NugCur nc = new NugCur(nsp);
        Nug n=null;
        boolean found=false;
        while((n=nc.getNext()) !=null)
        {
          if(n.getIA(lName).eS().equalsIgnoreCase(node))
           found=true;
        }
    return found;
    }

    /* This builds the xmltree for a given event*/

    public void makeMe(Nug eqN,String label,String value) 
    {
       // Places value at the path a dotted label gives under eqN, reusing nodes already there,
       // e.g. Item.Site with S1 yields eqN/Item/Site=S1. On the last segment an existing node of
       // the same label is kept and the new value dropped, so the first value wins.
       StringTokenizer st= new StringTokenizer(label,".");Nug y=null;
       int k=st.countTokens();
       if(k==1)
       {
      Nug x= new Nug(value,Lug.Really(label));
      if(eqN.getL(x)==null)
          eqN.insTail(x);
       }
       else
       {
      String s=st.nextToken();
      Nug x= Lug.Really(s);
      if(eqN.getL(x)==null)
      {
        y=eqN.insTail(new Nug("",x));
        makeMe(y,label.substring(label.indexOf(".")+1),value);
      }
      else
      {
        y= eqN.getL(x);
        makeMe(y,label.substring(label.indexOf(".")+1),value);
      }
       }
    }


    /**
     * The last eventField=true criterion whose value matches an enumeration decides; criteria
     * without enumerations or without a match leave m.
     */
    public String getMethod(Nug criteria, String m)
    {
        NugCur nc = NugCur.getInst(criteria);
        nc.clear();
        Nug nxt = null;String method=m;
        while((nxt=nc.getNext())!=null)
        {
            Nug evF = nxt.getIA(leventField);
            if(evF!=null && evF.eS().equalsIgnoreCase("true"))
            {
                String value = nxt.eS();
                if(nxt.getL(lEnumerations)!=null)
                {
                    String s = getValueFromEnum(nxt, value);
                    if(s != null)
                    {
                        method = s;
                    }
                }
            }
        }
        nc.release();
        return method;
    }

    /**
     * For each event, keeps the criteria the event's map accepts, routes the event request through
     * locMsgX, wraps the reply with BodCreator when the event names a verb, calls run() in this
     * thread and writes the document through the LXC branch.
     */
    public void doOldStyle(Nug ev, Nug criteria)
    {
    	Nug bodVerb = null;
        Nug keys = null;
        Nug logicalId = null;
        Nug pakage =msg.getL(lPackage);
        Nug organizationNode=null;
        Nug actionCode = msg.getL(lactionCode);
        BodCreator bod=null;
        for(Nug c = ev.getHead();c!=null;c=ev.getNext(locMsgX.getRetEnv()))
        {
            Nug convCriteria;
            if ((convCriteria = convCriteria(c,criteria)) != null)
            {
                Nug piRequest =new Nug(c.eS(), c.eLabel());
                piRequest.insHead(convCriteria);
                if (c.getL(lVerb)!=null)
                { bodVerb = c.getL(lVerb);}
                if (c.getL(lKeys)!=null)
                { keys = c.getL(lKeys);}
                if (c.getL(lOutPackage)!=null)
                { pakage = c.getL(lOutPackage);}
                setLocMsgX();
                // The reply's first child replaces the envelope so retDoc is the document itself;
                // an actionCode becomes its value, which run() uses as the method name.
                locMsgX.routeMsg(piRequest);locMsgX.setRetEnv(locMsgX.getRetEnv().getHead());
                if(actionCode!=null)
                {
                    locMsgX.getRetEnv().aS(actionCode.eS());
                }
                // A verb with a package fills outPackage, sending run() to the bean; otherwise
                // myPackage gets the package or the default, and outPackage keeps any earlier
                // value.
                if(bodVerb!=null && pakage != null)
                {
                    outPackage=pakage.eS();
                }
                else if(pakage!=null)
                {
                    myPackage=pakage.eS();
                }
                else
                {
                    myPackage="com.branerix.lx.xmg.bean";
                }
                mapbase = FactMap.getMapBase();
                retDoc=locMsgX.getRetEnv();
                if(bodVerb!=null)
                {
                    // logicalId and organizationNode are still null at this point.
                    bod=new BodCreator(bodVerb, actionCode, logicalId, keys ,organizationNode);
                    retDoc = bod.buildMessage(locMsgX.getRetEnv(), false, null);
                }
                // run() reads retDoc, bodid and the package fields of this instance, so it runs
                // here before the loop or the control changes them.
                run();
                // Passes the BodCreator's version and BOD id when a verb was used, else nulls,
                // with priority 4.
                writeOutboundEvent(retDoc, true, null, false, null, bod!=null?bod.getVersion():null, null, null, bod!=null?bod.getBODId():null,4);
            }//end if
        }//end for
    }
    /**
     * run() reads retDoc and the package fields when the thread starts, so they must be set first
     * and left unchanged while it runs.
     */
    public void loadDocument()
    {
        new Thread(this).start();
    }
    /**
     * Reflectively hands the built document to a bean or to the process command class. Errors are
     * logged only.
     */
    @Override
    public void run()
    {
        // isbod records that the name looked like a BOD, which makes outPackage override
        // myPackage.
        boolean isbod = false;
        try
        {
            FormatTranslator ft=FormatTranslator.getInst();
            String bodName = retDoc.eLabel().eS();
            String method = retDoc.eS();
            // BOD names are recognised by an in4: prefix or a Sync or Process start; the data area
            // decides the verb and the name keeps what follows it, e.g. in4:SyncItem gives Item.
            // The unprefixed DataArea is tried when in4:DataArea is absent.
            if(bodName.indexOf("in4:")>=0||bodName.startsWith("Sync")||bodName.startsWith("Process"))
            {
                Nug da = retDoc.getL(lDataArea);
                if(da==null)
                {
                    da = retDoc.getL(lNpDataArea);
                }
                isbod=true;
                if(da.getL(lSync)!=null)
                {
                    method="Sync";
                    bodName = bodName.substring(bodName.indexOf(method) + method.length());
                }
                else if(da.getL(lProcess)!=null)
                {
                    method="Process";
                    bodName = bodName.substring(bodName.indexOf(method) + method.length());
               }
            }
            if(outPackage != null)
            {
                // The first letter is lowercased, e.g. Sync becomes sync; the class
                // myPackage.bodName then needs setMapBase(String) and a method of that name taking
                // an InputStream with the serialised document.
                method = method.substring(0, 1).toLowerCase() + method.substring(1);
                if(isbod)
                {
                    myPackage = outPackage;
                }
                Object obj = Class.forName(myPackage + "." + bodName).newInstance();
                Method m = obj.getClass().getMethod("setMapBase", String.class);
                m.invoke(obj, new String(mapbase));
                m = obj.getClass().getMethod(method, InputStream.class);
                ByteArrayInputStream bis = new ByteArrayInputStream(ft.toEntireXString(retDoc,true).getBytes());
                m.invoke(obj, bis);
            }
            else
            {
                // Without outPackage the process command class gets xml, logical id, BOD name,
                // bodid and instance reference through a five-string method named after the
                // document's value.
                String xml = ft.toEntireXString(retDoc,true);
                Object obj = Class.forName("com.branerix.lx.soa.runtime.LxAbstractProcessCommand").newInstance();
                Method m = obj.getClass().getMethod(method, String.class, String.class, String.class, String.class, String.class);
                m.invoke(obj, xml, logicalId.eS(), bodName, bodid, instanceRef.eS());
            }
            ft.release();
        }
        catch(NoSuchMethodException e)
        {
            Lug.buzz("OutboundEvent1: " + e.getMessage());
        }
        catch(InvocationTargetException allExceptions)
        {
            // Exceptions thrown by the invoked method are logged with each stack frame as its own
            // Message; lookup and access failures only go to Lug.buzz.
            allExceptions.printStackTrace();
            MsgHandler mh = FactMsgH.getMsgHandlerInst();
            Nug er = mh.addMsg(-1,"SOAOutbound Exception",null, null);
            mh.release();
            StackTraceElement[] ste=	allExceptions.getStackTrace();
            Nug ems =er.getL(Lug.really("Messages"));
            Nug lMessage =Lug.really("Message");
            ems.insTail(new Nug(allExceptions.toString(),lMessage));
            for(int sti=0;sti<ste.length;sti++)
            {
            	ems.insTail(new Nug(ste[sti].toString(),lMessage));
            }
            Log.addLog(1, "run", null, er, "SOAOutbound");
        }
        catch(IllegalAccessException e)
        {
            Lug.buzz("OutboundEvent3: " + e.getMessage());
        }
        catch(ClassNotFoundException e)
        {
            Lug.buzz("OutboundEvent4: " + e.getMessage());
        }
        catch(InstantiationException e)
        {
            Lug.buzz("OutboundEventr: " + e.getMessage());
        }
    }

    /**
     * Keeps only criteria whose labels appear in the event map's Criteria/Equal; if the map entry
     * has no such section all criteria are kept. Returns null when the criteria are empty, the map
     * lacks an entry for the event value, or nothing matches.
     */
    public Nug convCriteria(Nug eventRequest, Nug orgCriteria)
    {
        Nug piMap = null;
        Nug pi;
        Nug rCriteria=null;
        Nug rEqual=null;
        Nug cc;
        if((cc = orgCriteria.getHead())!=null)
        {
            piMap = fm.factLoadMap(eventRequest.eLabel());
            if((pi = piMap.getL(Lug.Really(eventRequest.eS())))!=null)
            {
                Nug piCriteria;
                Nug piCriteriaEqual;
                if((piCriteria = pi.getL(lCriteria)) != null
                        && (piCriteriaEqual = piCriteria.getL(lEqual))!=null)
                {
                    while(cc!=null)
                    {
                        if(piCriteriaEqual.getL(cc.eLabel())!=null)
                        {
                            if(rCriteria==null)
                            {
                                rCriteria = new Nug("", lCriteria);
                                rEqual = new Nug("", lEqual);
                                rCriteria.insTail(rEqual);     
                            }
                            rEqual.insTail(cc);
                        }
                        cc = orgCriteria.getNext();
                    } // endwhile
                }
                else
                {
                    rCriteria = new Nug("", lCriteria);
                    rEqual = new Nug("", lEqual);
                    rCriteria.insTail(rEqual);     
                    while(cc != null)
                    {
                        rEqual.insTail(cc);
                        cc = orgCriteria.getNext();
                    }
                }
            }
        }
        piMap=null;
        return rCriteria;
    }
    public OutboxEntry makeEntry(
            String xml, String tenantId, String logid,
            String bodId, 
            int priority, String bodtype
        )
    {
        OutboxEntry entry = new OutboxEntry(xml,tenantId);entry.setPriority(priority);
        entry.setId(System.currentTimeMillis());
        if(logid.startsWith("lid:"))
        {
            entry.addHeader("FromLogicalId", logid);
        }else
        {
            entry.addHeader("FromLogicalId", "lid://" + logid);
        }
        entry.addHeader("ToLogicalId", "lid://default");
        entry.addHeader("BODType", bodtype);
        entry.addHeader("BODId", bodId);
        int seqNo;
        synchronized (OutboundEvent.class) {
            seqNo = ++count;
        }
        entry.addHeader("MessageId", logid + ":" + 
            new Date().getTime() + ":" + seqNo);
        if (tenantId != null)
        entry.addHeader("TenantId", tenantId);
        return entry;
    }

    /**
     * Three paths. isLxConn false with isEsb31 serialises the event with an XML declaration and
     * inserts an outbox row; isLxConn false without isEsb31 wraps it in an SOAOutbound node;
     * isLxConn true serialises it as LXC. The last two write a file unless the logical id is
     * outbox and log an InboxErrorLog entry unless tenantId reads true or the id is ifs.
     */
    public void writeOutboundEvent(Nug outboundEvent, boolean isLxConn,
            String bodtype, boolean isEsb31, Nug tenantId, String version
            ,Nug logicalId,Nug security,String bodId
            ,int priority)
    {
        String xml =null;
        StringBuffer xmlS=null;
        String type = "SOA"; // SOA or LXC
        FileWriter w = null;
        // Every call counts as a write; failures below also count a non-write.
        FactMsgX.incTotWrites();
        FormatXML ft = FormatXML.getInst();
        if (!isLxConn)
        {
            if(isEsb31 && outboundEvent!=null )
            {
            	getUseOutbox();
                    xmlS = new StringBuffer();
                    xmlS.append("<?xml version=\"" + version + "\" encoding=\"utf-8\"?>");
                    xmlS.append(ft.toEntireXString(outboundEvent,true));
                    String logid=logicalId.eS();
                    // Code page, security and database factory come from msgX's security when the
                    // instance has one, else from the passed security; a missing HostCodepage
                    // falls back to the cross-reference security.
                    Nug x=null;boolean msgx_off = (msgX==null || msgX.getSecStuff()==null);
                    String codePage="";
                    if(!msgx_off)
	                    x=msgX.getSecStuff().getL(lHostCodepage);
                    else
                    	x=security.getL(lHostCodepage);
	                if(x==null ){
	                	if(FactCrossReference.getSecurity()!=null){
	                		security =FactCrossReference.getSecurity();
	                		x=security.getL(lHostCodepage);
	                	}
                    }		
                	codePage=x.eS();
	                OutboxEntry entry = makeEntry(	xmlS.toString(), tenantId.eS(), logid,
	                                                bodId,	priority, bodtype);
	                    
	                OutboxDAO dao = new OutboxDAO();
	                Nug retEnv = new Nug("", lEnvelope);
                    FactBug b = null;
                    if(!msgx_off)
                    	b=FactBug.getFactBugInst(msgX.getSecStuff(),retEnv);
                    else
                    	b = FactBug.getFactBugInst(security, retEnv);
	                // Without a factory no row is inserted and -605 is recorded.
	                if (b != null)
	                {
                    	if(!msgx_off)
                    		dao.insert(entry, codePage,   msgX.getSecStuff(), b);
                    	else
                    		dao.insert(entry, codePage,             security, b);
	                    b.release();b=null;
	                }
	                else
	                {
	                    errorCode = -605;
	                    FactMsgX.incTotNonWrites();
	                }
	                entry.clear();entry=null;
	                dao=null;
            }
            else
            {
                // The wrapper carries the event label as value and holds logical id, bodid (empty
                // string when null), instance reference and the event in that order.
                Nug soaOutbound = new Nug(outboundEvent.eLabel().eS(), lSOAOutbound);
                //logical id
                soaOutbound.insTail(logicalId);
                String hold = bodid==null?"":bodid;
                soaOutbound.insTail(new Nug(hold, lBodId));
                soaOutbound.insTail(instanceRef);    
                soaOutbound.insTail(outboundEvent);
                xml = ft.toEntireXString(soaOutbound,true);
            }
            // UseOutbox both adds a copy under logs named like Item_yyyy-MM-ddTHH-mm-ss.xml, with
            // hyphens in the time part.
            if(this.useOutbox!=null && this.useOutbox.eS().equalsIgnoreCase("both"))
            {
                Date d = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat();
                sdf.applyPattern("yyyy-MM-dd'T'HH-mm-ss");
                String s = sdf.format(d);
                String fn = tmpCBase + outboundEvent.eSLabel() + "_" + s + ".xml";
                try
                {
                     w = new FileWriter(fn);
                    if(xml != null)
                    {
                        w.write(xml);
                    }
                    else if(xmlS != null)
                    {
                        w.write(xmlS.toString());
                    }
                    w.close();
                }catch (IOException e)
                {
                    System.out.println("Error writing file: " + e.getMessage());
                    if(w != null) try { w.close(); } catch (IOException e2) { }
                }
            }
        }
        else
        {
            xml = ft.toEntireXString(outboundEvent,true);
            type = "LXC";
            // tmpBase is static, so this points the file copies of every later call, in any
            // instance, at the outboundevents directory.
            tmpBase = tmpLxcBase;
        }
        // Runs for the SOAOutbound and LXC paths, which have no outbox row.
        if((!isEsb31 || isLxConn))
        {
            Date dt = new Date();
            String outT = "outbox";
            if(logicalId!=null)
            {
               outT=logicalId.eS();
            }
            try
            {
                // A logical id of outbox, or none, skips the file; otherwise e.g. id A1 and noun
                // Item write tmpBase plus millis_Item.xml.
                if(!outT.equalsIgnoreCase("outbox"))
                {
                    String fn = tmpBase + dt.getTime() + "_" +
                        outboundEvent.eSLabel() + ".xml";
                    w = new FileWriter(fn);
                    w.write(xml);w.close();
                }
            
	            // The tenantId slot carries the Soa007 flag here; when it reads true no
	            // InboxErrorLog entry is made.
	            boolean soa007 = tenantId != null && tenantId.eBoo();
	            if(!soa007){
	                // As above, the given security stands in when no control is set.
	                String user = (msgX == null ? security : secStuff).getL(lUser).eS();
	                String noun=outboundEvent.eSLabel();
	                if(!outT.equalsIgnoreCase("ifs")){
	                	InboxErrorLog.insertOutbox(outboundEvent,user,noun, bodid,
                            bodid,"ERP LX",4,msgX == null ? security : msgX.getSecStuff());
                    }
                }
            }catch (IOException e)
            {
                System.out.println("Error writing file: " + e.getMessage());
                if(w != null) try { w.close(); } catch (IOException e2) { }
            }
        }
        if(xml != null)
        {
            xml = null;
        }
        if(xmlS != null)
        {
            xmlS.delete(0,xmlS.length());
            xmlS = null;
        }
        if(ft!=null)
        {
         ft.release();
        }
    }

    /**
     * Characters above 127 become decimal references, for example 'é' becomes "&#233;".
     */
    public static String setHex(String s)
    {
       // Works per char, so a character outside the basic plane comes out as two references, one
       // per surrogate.
       StringBuffer buff=new StringBuffer();
       for(int i=0;i<s.length();i++)
       {
          char c=s.charAt(i);
          if(c>127)
          {
           buff.append("&#");
           buff.append((int)c + ";");
          }
          else
          buff.append(c);
       }
       return buff.toString();
    }
    /**
     * Startup order: with initialLive on, initialize, drain SAFE_BOX and the queue; then switch it
     * off and drain again so messages queued during the first drain are replayed before create()
     * stops queueing.
     */
    @Override
    public Nug autoLoad()
    {
        setInitialLive(true);
        super.initialize();
        qrySafe_Box();
        qryInitialLiveQueue();
        setInitialLive(false);
        qryInitialLiveQueue();
        return null;
    }
    /**
     * Reads SAFE_BOX rows with SAINUSE 0 page by page, parses each SAXMLBLOB with the host code
     * page, routes the message through an initial-capable locMsgX and deletes the row by SAID.
     * Without a code page from security or FactPCML it returns before processing any row.
     */
    public void qrySafe_Box()
    {
        boolean cont = true;EventConv ev=null; FactBug updBug=null;Nug updEnv= null;Squirrel updSq=null;
        FormatTranslator ft = FormatTranslator.getInst();
        Nug x;
        String codePage = (x= msgX.getSecStuff().getL(lHostCodepage))!=null?x.eS():null;
        // A Database setting containing translate binary loses that clause up to and including the
        // next semicolon, e.g. a;translate binary x;b becomes a;b; a clause at the very start is
        // left alone.
        if((x=msgX.getSecStuff().getL(lDatabase))!=null)
        {
        	String s = x.eS(); int r;
        	if((r=s.indexOf("translate binary"))>0)
        	{
        		String tb = s.substring(r,x.eS().length());
        		int i = tb.indexOf(";");
        		s = x.eS().substring(0,r)+tb.substring(i+1,tb.length());
        		x.aS(s);
        	}
        }
        Nug coll= msg.getL(lCollection);
        // A default Collection value is added when the message has none.
        if(coll==null)
            msg.insTail(new Nug(5,lCollection));
        sq.clear();sq.addMap(lSAFE_BOX);sq.addCriteriaEQ(lSAINUSE,"0");
        if(execSQL(null)!=null)
        {
            // The loop goes on while getNext() returns null and the page in retEnv has rows;
            // retEnv is emptied after each page.
            while (cont && getNext() == null)
            {
                Nug row;
                if((row=retEnv.getHead())!=null)
                {
                    while(row!=null)
                    {
                        if(codePage==null)
                        {
                            FactPCML bpcsPc;
                            if ((bpcsPc = FactPCML.getFactPCMLInst(secStuff,retEnv)) != null)
                            {
                                codePage = bpcsPc.getCodepageRef().eS();
                                bpcsPc.setBusy(false);bpcsPc=null;
                            }
                            else
                            {
                                ft.release();
                                return;
                            }
                        }
                        Nug blob=row.getL(lSAXMLBLOB);
                        byte[] rByteA=blob.eB();int r=rByteA.length;
                        // A row whose blob cannot be parsed is skipped and stays in the table.
                        if((x=ft.xRead(rByteA,codePage))!=null)
                        {
                            if(ev==null)
                                ev = new EventConv();
                            ev.hdlOutboundEvent(rByteA, x, r, codePage);
                            setLocMsgX();
                            // Marking the control initial-capable matters because create() parks
                            // messages from controls that are not, while initialLive is on.
                            locMsgX.setInitialCapable(true);
                            locMsgX.routeMsg(x);
                            locMsgX.setRetEnv(null);
                            if(updBug==null)
                            {
                                // One factory, envelope and statement builder are created on the
                                // first delete and reused for every later row, then freed after
                                // the loop.
                                updEnv = new Nug();
                                updBug = FactBug.getFactBugInst(msgX.getSecStuff(),updEnv);
                                updSq=new Squirrel();
                            }
                            updSq.clear();updSq.addMap(lSAFE_BOX);updSq.addCriteriaEQ(row.getL(lSAID));
                            updSq.addAction(lDelete);updSq.checkInit(updBug);updSq.crtDelete();
                            updBug.execIt(updSq.getStatement(),null,null,null,lDelete,null);
                                
                        }
                        row=retEnv.getNext();
                    }
                }
                else
                    cont = false;
                retEnv.delAll();
            }
        }
        if(updBug!=null)
        updBug.setBusy(false);
        ft.release();
        releaseLocMsgX();
    }
    /**
     * Replays queued messages through an initial-capable control until the queue is empty, then
     * releases the control.
     */
    public void qryInitialLiveQueue()
    {
        Nug m;
        while ((m =  getInitialLiveQueueMsg()) != null)
        {
            setLocMsgX();
            locMsgX.setInitialCapable(true);
            locMsgX.routeMsg(m);
            locMsgX.setRetEnv(null);
        }
        releaseLocMsgX();        

    }
    /**
     * Clears the return envelope before releasing so the released control holds no reply.
     */
    protected void releaseLocMsgX(){
         if(locMsgX != null)
         {
             locMsgX.setRetEnv(null);
             locMsgX.release();
             locMsgX = null;
         }
    }
    /**
     * On first use creates locMsgX with the cross-reference security when there is one, else
     * msgX's, and takes logicalId and instanceRef from it. Later calls switch to the
     * cross-reference security when msgX's lacks JDBCDriver, Database or JDBCBase, else back to
     * msgX's.
     */
    protected boolean setLocMsgX()
    {
        boolean connected = true;
        Nug sec = msgX.getSecStuff();
        Nug sn =FactCrossReference.getSecurity();
        if (locMsgX == null)
        {
            locMsgX = FactMsgX.getFactMsgXInst();
            locMsgX.init(null, null, null, null,false,null);
            if(sn!=null){
            	sec=sn;
            }
            locMsgX.setSecStuff(sec);
            logicalId=sec.getL(lFortressId);
            instanceRef=sec.getL(lInstanceRef);
        }else if((sec.getL(lJDBCDriver)==null ||
                sec.getL(lDatabase)==null ||
                sec.getL(lJDBCBase)==null) && sn!=null)
        {
            locMsgX.setSecStuff(sn);
        }else{
        	locMsgX.setSecStuff(sec);
        }
        return connected;
    }
    /******constants ********/
    public static final Nug lSAFE_BOX=Lug.really("SAFE_BOX");
    public static final Nug lSAINUSE=Lug.really("SAINUSE");
    public static final Nug lSAXMLBLOB=Lug.really("SAXMLBLOB");
    public static final Nug lSAID=Lug.really("SAID");
    public static final Nug lEvents = Lug.Really("Events");
    public static final Nug lEqual = Lug.Really("Equal");
    public static final Nug lEnvelope = Lug.Really("Envelope");
    public static final Nug lactionCode= Lug.Really("actionCode");
    public static final Nug lVerb= Lug.Really("Verb");
    public static final Nug lverb= Lug.Really("verb");
    public static final Nug lVerbElement= Lug.really("VerbElement");
    public static final Nug lLogicalId = Lug.Really("LogicalId");
    /**
     * The LXComponentLID entry of a security tree serves as the logical id throughout.
     */
    public static final Nug lFortressId = Lug.Really("LXComponentLID");
    public static final Nug lKeys = Lug.Really("Keys");
    public static final Nug lPackage = Lug.Really("package");
    public static final Nug lOutPackage = Lug.Really("outpackage");
    /**
     * lDataArea carries the in4: prefix and lNpDataArea does not; run() tries the prefixed one
     * first.
     */
    public static final Nug lDataArea = Lug.Really("in4:DataArea");
    public static final Nug lNpDataArea = Lug.Really("DataArea");
    public static final Nug lOrganizationalNode = Lug.Really("OrganizationalNode");
    public static final Nug lSync = Lug.Really("Sync");
    public static final Nug lProcess = Lug.Really("Process");
    public static final Nug lBodNames = Lug.Really("BODNames");
    public static final Nug lName = Lug.Really("name");
    public static final Nug lNAME = Lug.Really("Name");
    public static final Nug lvalue = Lug.Really("value");
    public static final Nug lPiName = Lug.Really("piname");
    public static final Nug lType = Lug.Really("type");
    public static final Nug lActionType = Lug.Really("ActionType");
    public static final Nug lCriteria = Lug.Really("Criteria");
    public static final Nug leventField = Lug.Really("eventField");
    public static final Nug lEnumerations = Lug.Really("Enumerations");
    public static final Nug lEnumeration = Lug.Really("Enumeration");
    public static final Nug lActionCode = Lug.Really("actionCode");
    public static final Nug lSenderReference = Lug.Really("SenderReference");
    public static final Nug lTrigger =Lug.Really("Trigger");
    public static final Nug lNamespaceDefinition = Lug.Really("NamespaceDefinition");
    public static final Nug lprefix =Lug.Really("prefix");
    public static final Nug lVerbs = Lug.Really("Verbs");
    public static final Nug lBodid= Lug.Really("Bodid");
    public static final Nug lXpath= Lug.Really("xpath");
    /**
     * The ECLibrary security entry is used as the instance reference.
     */
    public static final Nug lInstanceRef = Lug.Really("ECLibrary");
    public static final Nug lESBConnection = Lug.Really("ESBConnection");
    public static final Nug lorganizationHierarchy = Lug.Really("organizationHierarchy");
    public static final Nug lSOAOutbound = Lug.really("SOAOutbound");
    public static final Nug lBodId = Lug.Really("BodId");
    public static final Nug lTenantId = Lug.Really("TenantID");
    public static final Nug lAccountingEntityId = Lug.Really("AccountingEntityID");
    public static final Nug lLocationId = Lug.Really("LocationID");
    public static final Nug lLxConnector = Lug.really("LxConnector");
    public static final Nug lHostCodepage = Lug.Really("HostCodepage");
    public static final Nug lDatabase = Lug.really("Database");
    public static final Nug lmethod = Lug.really("method");
    public static final Nug lLxPerformance = Lug.really("LxPerformance");
    public static final Nug lLXCOutbound = Lug.Really("LXCOutbound");
    public static final Nug lSoa007 = Lug.really("Soa007");
    public static final Nug lidentifier = Lug.really("LXCidentifier");
    public static final Nug lIDENTIFIER = Lug.Really("identifier");
    public static final Nug lactionType = Lug.Really("actionType");
    public static final Nug lUseOutbox = Lug.really("UseOutbox");
    public static final Nug lLXAProcessed = Lug.really("LXAProcessed");
    public static final Nug lLXAEmptyProcessed = Lug.really("LXAEmptyProcessed");
    public static final Nug lVariationId = Lug.Really("VariationId");
    public static final Nug lLXVariationID = Lug.Really("LXVariationID");
    public static final Nug lResend = Lug.Really("Resend");
    public static final Nug lSYS500X1 = Lug.Really("SYS500X1");

}
