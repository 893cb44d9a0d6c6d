/*
 * Polls the CORINENT inbox table for unprocessed entries, claims each one, parses its C_XML
 * payload and runs it on a new worker thread, writing the outcome to C_WAS_PROCESSED (2 in use, 1
 * done, 9 failed, 0 to take again). autoLoad reads the inbound thread pool topology; the first
 * instance to load may start further loaders, one per extra configured noun or a single
 * high-priority one, passing their settings through static pass* fields guarded by the
 * multipleStart handshake. qryLoop dispatches rows through waitExeMessage, which hands row,
 * message and semaphore to run through the globalRow, globalMsg and globalSngThrBusy fields and
 * waits until run has copied them. Per-noun single-threaded rules become Busy semaphores
 * (getSngThrBusy, makeTarget, getTargetBusy), so matching messages run one at a time while
 * curThreadCnt caps the total number of workers.
 */
package com.branerix.xmg.inoutbox;

import com.branerix.xmg.msghandler.FactMsgH;
import com.branerix.xmg.msghandler.MsgHandler;
import com.branerix.xmg.nug.FormatXML;
import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import com.branerix.xmg.runtime.BpcsDoc;
import com.branerix.xmg.runtime.FactBug;
import com.branerix.xmg.runtime.FactMsgX;
import com.branerix.xmg.runtime.MsgXCtrl;
import com.branerix.xmg.runtime.Squirrel;

import java.sql.Statement;

//************************************************************************
//  File:   SOAInbound.java
//************************************************************************
//
//  Description:
//
//      This class will collect messages from the CORINENT table and execute
//
//************************************************************************

public class SOAInbound extends BpcsDoc implements Runnable
{

    /**
     * Default sleep in milliseconds between polls that dispatched nothing; a noun entry with
     * PollTime replaces it.
     */
    static final int DEFPOLLTIME = 1000;
    /**
     * Worker cap kept when the topology gives neither MaxThreads nor HighPriorityThreads.
     */
    static final int DEFTHREADS = 1;
    
    /**
     * Default query: entries still at status 0 whose BODType header does not start with
     * Acknowledge, in priority order and then oldest first; autoLoad replaces it when nouns are
     * configured.
     */
    protected String defSelect = 
    "SELECT * FROM CORINENT WHERE C_WAS_PROCESSED = 0 AND C_ID IN (SELECT C_INBOX_ID From CORINHDR WHERE C_HEADER_KEY = 'BODType' and C_HEADER_VALUE NOT LIKE 'Acknowledge%') ORDER BY C_MESSAGE_PRIORITY, C_CREATED_DATE_TIME";
       
    /**
     * Opening half of the per-noun query; autoLoad appends the noun and nounSelectEnd, so noun
     * SyncItem gives ... C_HEADER_VALUE LIKE 'SyncItem%') ORDER BY ..., matching BODType values
     * that begin with the noun.
     */
    protected String nounSelectBegin = 
        "SELECT * FROM CORINENT WHERE C_WAS_PROCESSED = 0 AND C_ID IN (SELECT C_INBOX_ID From CORINHDR WHERE C_HEADER_KEY = 'BODType' and C_HEADER_VALUE LIKE '";
        
    protected String nounSelectEnd = "%') ORDER BY C_MESSAGE_PRIORITY, C_CREATED_DATE_TIME";

    /**
     * Milliseconds qryLoop sleeps after a pass in which no row was dispatched.
     */
    protected int pollTime = DEFPOLLTIME;

    protected Nug globalHeaders;
    /**
     * Besides real rows it can carry the lReset or lTargets marker, which run treats as a loader
     * request; run sets it to null once copied, and waitExeMessage waits for that.
     */
    protected Nug globalRow;       // Row to be executed
    protected Nug globalMsg;       // Message to be executed
    /**
     * Assigned only after waitExeMessage has claimed the semaphore, and released by the worker
     * when it finishes.
     */
    protected Nug globalSngThrBusy;// Single threaded rule busy below
    /**
     * Criteria list from the InboundThreadPool entry; when null, no noun loaders are started and
     * the high-priority loader is started instead.
     */
    protected Nug nouns;

    /**
     * Rows requested per query, set to twice totalThreads in autoLoad; used only when the message
     * has no Collection entry yet.
     */
    protected long collectSize = 2;
    /**
     * Upper bound on workers running at once; waitExeMessage blocks while curThreadCnt has reached
     * it.
     */
    protected long totalThreads = DEFTHREADS;
    /**
     * Workers started and not yet finished; every increment and decrement happens inside
     * synchronized(this), and waitShutdown reads it through the synchronized getter.
     */
    protected long curThreadCnt = 0;
    /**
     * Sample count and running average kept by globalThreadUsage.
     */
    protected long totGlobalThreadCnt;
    protected double avgGlobalThreadUsage;
    /**
     * Settings left for the next loader: a noun after the first writes them, and the new
     * instance's autoLoad copies and clears each one.
     */
    private static int passMaxThreads = 0;
    private static String passDefSelect = null;
    private static int passPollTime = 0;
    /**
     * Handshake flag: the spawning autoLoad sets it to 1, starts the thread and spins until the
     * new instance's autoLoad resets it to 0, so the pass* values cannot be overwritten before
     * they are taken; volatile lets the spin loop see that write.
     */
    private static volatile int multipleStart = 0;
    /**
     * Class-wide counter from which autoLoad gives each instance its inst number.
     */
    private static int instCnter = 0;
    private static String passId = null;
    private int inst;

    /**
     * Key under which this loader logs and reports activity; noun loaders use the noun value, or
     * SOAInbound when it is empty.
     */
    private String
    id = null;
    // If This is the first time we will be splitting cpacity between the Nouns

    protected static boolean startHighPriority = true;
    
    /**
     * Per-instance cache of single-threaded rules keyed by the label <noun>Inbound, filled on
     * first use by getSngThrBusy; each entry keeps its Busy and OpenDocs semaphores for the life
     * of the instance.
     */
    protected Nug threadRules = new Nug();

    // *******************************************************
    // getGlobalThreadCounter
    // *******************************************************
    public synchronized long getGlobalThreadCounter()
    {
        // Synchronized so the value read matches increments and decrements made by workers under
        // the same lock.
        return curThreadCnt;
    }

    // *******************************************************
    // globalThreadUsage
    // *******************************************************
    public synchronized void globalThreadUsage()
    {
        // Running average: the old average is turned back into a sum, the current worker count is
        // added and the total divided by the new sample count; average 2.0 over 3 samples with 6
        // workers running gives (6 + 6) / 4 = 3.0.
        double currentAvg = avgGlobalThreadUsage * totGlobalThreadCnt;
        if ( ++totGlobalThreadCnt == Long.MAX_VALUE ) totGlobalThreadCnt = 0;
        avgGlobalThreadUsage = (currentAvg + curThreadCnt) / totGlobalThreadCnt;
        // Publishes the average as ThreadUsage under this loader's id.
        FactMsgX.setActivity(id, lThreadUsage, avgGlobalThreadUsage);
    }    

    // *******************************************************
    // autoLoad
    // *******************************************************
    @Override
    public Nug autoLoad()
    {
        // Reads pool settings, may start sibling loaders, then runs qryLoop, which returns only
        // after shutdown; the method itself always returns null.
        String 
        className = getClass().getName();

        NugCur
        nounCur = NugCur.getInst();

        Nug
        retRoute = null, 
        datafeedThreadPool = null, 
        param = null;

        int 
        count = 0;

        // Post-increment gives each instance the next class-wide number.
        inst = instCnter++;
        
        // Both lookups must succeed; otherwise totalThreads and nouns keep their defaults.
        if( ( retRoute = fm.factLoadMap( lTopology ) ) != null 
        &&  ( datafeedThreadPool = retRoute.getL( lInboundThreadPool ) ) != null 
        ) 
        {
            // Exact class-name check: the high-priority subclass takes its cap from
            // HighPriorityThreads, every other class from MaxThreads.
            if( className.equals( "com.branerix.xmg.inoutbox.SOAInboundHighPriority" ) ) 
            {
                if( ( retRoute = datafeedThreadPool.getL( lHighPriorityThreads ) ) != null ) 
                    totalThreads = retRoute.eI();
            }
            else
            {
                if ( ( retRoute = datafeedThreadPool.getL( lMaxThreads ) ) != null ) 
                    totalThreads = retRoute.eI();
                
                
            } 
            
            nouns = datafeedThreadPool.getL( lCriteria );
        }
        
        // With 4 threads this asks for 8 rows per query; a MaxThreads set later by the first noun
        // does not change it.
        collectSize = totalThreads * 2l;             
        
        
        // Class-wide flag: only the first instance to reach here starts other loaders, and it
        // clears the flag first so every spawned instance takes the else branch below.
        if( startHighPriority ) 
        {
            startHighPriority = false;        
            if( nouns == null ) 
            {
                // If No Nouns were specified start the High Priority Logic.
                globalRow = lReset;
                // The new thread's run sees globalRow == lReset and calls loadHighPriority; this
                // thread spins until the spawned instance clears multipleStart.
                multipleStart = 1;
                Thread th = new Thread(this);
                th.start();
                do 
                { sleep(20);
                } while (multipleStart > 0);
            }
            else 
            {
                // Evaulate Nouns and determine what the pollTime, and select statements are        
                nounCur.setColl( nouns );                
                // The first noun configures this instance; each later noun fills the static pass*
                // fields and starts a loader before the next noun is read.
                while( ( retRoute = nounCur. getNext() ) != null ) 
                {
                    // A missing or empty noun value falls back to SOAInbound as the id.
                    if ( count == 0 ) 
                        id = retRoute.eS() != null && !retRoute.eS().equals( "" ) ?
                            retRoute.eS() : "SOAInbound";
                        else 
                            passId = retRoute.eS() != null && !retRoute.eS().equals( "" ) ? 
                                retRoute.eS() : "SOAInbound";
                            
                    
                    // PollTime, Statement and MaxThreads on a noun override the defaults; without
                    // Statement a LIKE query is built from the noun value.
                    if ( ( param = retRoute.getL(lPollTime) ) != null ) 
                    {
                        if ( count == 0 ) pollTime = param.eI(); 
                        else passPollTime = param.eI();       
                    }
                    
                    if ( ( param = retRoute.getL(lStatement) ) != null ) 
                    {
                        if ( count == 0 ) defSelect = param.eS();
                        else passDefSelect = param.eS();
                    }
                    else 
                        if ( count == 0 ) defSelect = nounSelectBegin + retRoute.eS() + nounSelectEnd;
                        else  passDefSelect = nounSelectBegin + retRoute.eS() + nounSelectEnd;
                    
                    if ( ( param = retRoute.getL(lMaxThreads) ) != null ) 
                    {
                        if ( count == 0 )  totalThreads = param.eI();
                        else passMaxThreads = param.eI();
                    }                
                    
                    // Incremented before the check, so loaders start from the second noun on, each
                    // after its pass* values are set.
                    count++;
                    
                    // For all noun collections other than the first one launch a new thread
                    if ( count > 1 ) 
                    {                    
                        // run treats lTargets as a request to call loadNouns.
                        globalRow = lTargets;   
                        multipleStart = 1;                    
                        Thread th = new Thread(this);
                        th.start();
                        // Blocks until the spawned instance has copied the pass* values, so the
                        // next noun cannot overwrite them first.
                        do { sleep(20);  } while (multipleStart > 0);
                    }
                }
            }
        }
        else {
            // Spawned path: keep any id already set, take each value left by the spawner and clear
            // it so no later instance reuses it.
            if ( id == null ) id = passId;
            if( passPollTime != 0 )
            {
                pollTime = passPollTime;
                passPollTime = 0;
            }
            
            if( passDefSelect != null )
            {
                defSelect = passDefSelect;
                passDefSelect = null;
            }
            if( passMaxThreads > 0 )
            {
                totalThreads = passMaxThreads;
                passMaxThreads = 0;
            }
            // Cleared only after all copies, which ends the spawner's wait loop.
            multipleStart = 0;
            
        }

        
        // qryLoop blocks until shutdown and until every worker has finished; these two logs mark
        // its start and end.
        Log.addLog( 106, id, "SOAInbound.autoLoad" );

        qryLoop();
        
        Log.addLog( 107, id, "SOAInbound.autoLoad" );
        
        nounCur.release();
        return( null );
    }


    // *******************************************************
    // routeMsg
    // *******************************************************
    @Override
    public Nug routeMsg( Nug m,Nug mLab, Nug rEnv )
    {
        // Base routing runs first; a message labelled Reset then also runs reset, and the base
        // result is returned unchanged.
        Nug rnCode = super.routeMsg( m, mLab, rEnv );

        if( m.eLabel() == lReset ) reset( rEnv );

        return( rnCode );
    }

    // *******************************************************
    // qryloop
    // *******************************************************
    public void qryLoop()
    {
        // Each pass runs the select, walks the returned rows, claims each with status 2 and
        // dispatches it to a worker; passes repeat until systemShutdown.
        Nug 
        statement, row, retRoute = null,
        reference = null;

        // The query text is fixed here, so changing defSelect after qryLoop starts has no effect.
        statement = new Nug(defSelect, lStatement);
        NugCur
        ncRows = NugCur.getInst();

        FormatXML
        formatter = FormatXML.getInst();

        boolean
        foundRow = false,
        cont = true;

        sq.clear();
        sq.addMap(lCOR_INBOX_ENTRY);

        // The collection size deterimines how many records to
        // collect on a SEL query to the database
        Nug coll = msg.getL(lCollection);
        // Added only when absent, so a Collection already on the message wins over collectSize.
        if( coll == null ) msg.insTail( new Nug( collectSize, lCollection ) );

        // Records the security context string as this loader's Instance activity.
        FactMsgX.setActivity(id, lInstance, msgX.getSecStuff().eS());
        
        // *******************************************************
        // qry loop *****
        // *******************************************************
        while (!systemShutdown)
        {
            FactMsgX.incActivity(id, lQuery);
        
            foundRow = false;        

            // A null result skips row handling and goes straight to cleanup and the poll sleep.
            if ((retRoute = execSQLStr(statement)) != null)
            {            
                cont = true;

                // Each iteration handles the rows now in retEnv and clears them at its end; cont
                // turning false ends the batch early.
                while ( !systemShutdown && cont && ( retRoute = getNext() ) == null ) 
                {
                    // A MessageDetails entry in retEnv ends the batch without touching any row.
                    if( ( retEnv.getL( lMessageDetails ) ) == null )
                    {
                        ncRows.setColl( retEnv );

                        // One More Loop - for all the rows
                        //  Collect the xml from the row to be executed
                        foundRow = false;
                        
                        while ( !systemShutdown && cont && ( row = ncRows.getNext() ) != null ) 
                        {
                            Nug localC_ID = null;
                            Nug curXML = null;

                            // A row lacking C_ID or C_XML stops the batch; rows after it are left
                            // for the next pass.
                            if( ( localC_ID = row.getL( lC_ID ) ) != null && ( curXML = row.getL(lC_XML) ) != null )
                            {
                                // The row is claimed with status 2 before parsing, so the status-0
                                // query cannot return it again while it runs; if this update fails
                                // the batch stops.
                                if( updInuse( localC_ID, "2" ) ) // Set to in use
                                {
                                    FactMsgX.setActivity( id, lLastId, localC_ID.eS() );
                                    // Parsed as UTF-8; a row that fails to parse is marked 9 and
                                    // logged, and is never dispatched.
                                    if( ( globalMsg = formatter.xRead( curXML.eB(), "UTF-8" ) ) != null  ) 
                                    {
                                        globalRow = row;
                                        foundRow = true;
                                        
                                        reference = new Nug("", lReference);
                                        reference.insTail( new Nug( globalMsg.eLabel().eS(), lbodid ) );
                                        
                                        // Returns once a worker has taken this row, or at once
                                        // with the row set back to 0 if shutdown began while
                                        // waiting.
                                        waitExeMessage();
                                    }
                                    else
                                    {
                                        updInuse( localC_ID, "9" );
                                        Log.addLog(8, "Inbox Record corrupt", null, row, "SOAInbound.qryLoop");
                                    }
    
                                }
                                else cont = false;                        
                            }
                            else cont = false;
                            
                        }

                    }
                    else cont = false;

                    if ( !inCollection ) 
                        cont = false;
                    
                    if (retEnv != null) retEnv.delAll();

                }
            }
                       
            clearBug();
            if (retEnv != null) retEnv.delAll();
            
            // Sleeps only when the last batch dispatched nothing, so a busy inbox is queried again
            // at once.
            if ( !systemShutdown && !foundRow ) sleep( pollTime );       

        }

        // After shutdown the cursors are released, then this waits until every worker has
        // decremented curThreadCnt.
        ncRows.release();
        formatter.release();

        waitShutdown();

        return;
    }

    // *******************************************************
    // waitExeMessage
    // *******************************************************    
    public void waitExeMessage()
    {
        // The semaphore is looked up first; null means the message is not single-threaded and only
        // the worker cap applies.
        long   
        cnt = 0;

        Nug
        busy = getSngThrBusy( globalMsg );
                
        long
        globalRowCnt = 0, globalThrCnt = 0;   

        // Waits while the cap is reached, unless shutting down, or while the semaphore is held;
        // the semaphore wait goes on even during shutdown.
        while ( ( !systemShutdown && curThreadCnt >= totalThreads ) || ( busy != null && busy.eBoo() ) ) 
        { 
            sleep(5);  
            
            // Every 40 sleeps it logs which condition is holding it.
            if ( ++cnt >= 40 )
            {
                if ( curThreadCnt >= totalThreads ) 
                    Log.addLog(338, id + " Waiting for max Threads " + curThreadCnt, "SOAInbound.waitExeMessage" );
                else Log.addLog(338, id + " Waiting on Busy " + curThreadCnt , "SOAInbound.waitExeMessage" );
                cnt = 0;
            }
            
            // A separate long-wait log fires after 900,000 iterations (3000 * 60 * 5), then the
            // counter restarts.
            if (++globalThrCnt > (3000 * 60 * 5) )
            {
                globalThrCnt = 0;
                Log.addLog( 0, "Waited 15 minutes for open thread curThreadCnt: " + curThreadCnt + " totalThreads: " + totalThreads  + " Busy: " + (busy == null ? "NULL" : "True") , "SOAInbound.waitExeMessage" );
            }             
        }
        
        // On shutdown nothing is started and the claimed row is set back to 0 so a later run picks
        // it up.
        if( !systemShutdown )
        {
            // Claimed before the worker starts, so the next message with the same key waits in the
            // loop above until run clears it.
            if ( busy != null ) 
                busy.aBoo( true );
            
            globalSngThrBusy = busy;      
            
            // Counted before the thread starts, so the cap check sees the slot taken at once.
            synchronized( this ) { curThreadCnt++; }
            FactMsgX.incActivity(id, lThreadCnt);
            Thread th = new Thread(this);
            th.start();
            
            sleep(1);
            // run sets globalRow to null after copying the handoff fields; waiting here stops the
            // next row from overwriting globalRow and globalMsg first. The log repeats every
            // 300,000 sleeps of 1 ms.
            while ( globalRow != null ) 
            { sleep(1);  
            if (++globalRowCnt > (1000 * 60 * 5) ) // 5 minutes 
            {
                globalRowCnt = 0;
                Log.addLog( 0, "Waited 5 minutes for thread to start" , "SOAInbound.waitExeMessage" );
            }             
            }
        }
        else
            updInuse( globalRow.getL( lC_ID ), "0" );
        
    }    
    
    // *******************************************************
    // waitShutdown
    // *******************************************************
    public void waitShutdown()
    {
        // Uses the synchronized getter so the loop sees decrements made by finishing workers.
        while ( getGlobalThreadCounter() > 0 )
        {
            // Loops while workers are still counted, logging the count once a second.
            Log.addLog(109, new Nug( curThreadCnt , lThreadCnt ) , "SOAInbound.waitShutdown");
            sleep(1000);
        }
    }    
    
    // *******************************************************
    // run
    // *******************************************************
    @Override
    public void run()
    {
        // The handoff fields are copied to locals and cleared at once; clearing globalRow is what
        // waitExeMessage waits for, so nothing below may read the shared fields.
        Nug  
        msg = globalMsg, 
        row = globalRow,
        sngThrBusy = globalSngThrBusy,
        headers = null;    
        
        globalSngThrBusy = null;  
        globalMsg = null; globalHeaders = null;
        globalRow = null;
        
        // Special rows start a new high priority or noun loader instead of executing a message
        if( row == lReset ) 
        {
            // Loader threads are started by autoLoad without counting in curThreadCnt, so they
            // return before the decrement at the end.
            loadHighPriority();
            return;
        }
        else
            if( row == lTargets ) 
            {
                loadNouns();
                return;
            }

        // Timing covers header lookup, command execution and the status update.
        long 
        beginTime = System.currentTimeMillis(), completeTime;

        Nug 
        reference = null, reply = null, foundError = null;        

        MsgXCtrl locMsgX = null;       
        FactBug updBug = null;

        Squirrel updSq = Squirrel.getInst();
                    
        try
        {
            LxProcessCommand
            picommand = new LxProcessCommand();
            
            boolean
            xidFound = false;            
            
            // The message label under bodid, passed to the timing log below.
            reference = new Nug("", lReference);
            reference.insTail( new Nug( msg.eLabel().eS(), lbodid ) );
            
            // Build Headers to get the XID
            headers = getHeadersForEntry( row );
            // Headers are the CORINHDR rows whose C_INBOX_ID equals this entry's C_ID.
            if (headers != null)
            {
                picommand.execute( row, msg, msgX.getSecStuff(), headers );
                // When the command leaves an xid header equal to false, in any case, the entry
                // goes back to 0 for a later pass and counts as InValid; the xid header is then
                // removed.
                if( headers.getL( lxid ) != null && 
                headers.getL( lxid ).eS().equalsIgnoreCase( "false" )  ) 
                {
                    updInuse( row.getL( lC_ID ), "0" );
                    headers.delL( lxid );
                    xidFound = true;
                    Log.addLog( 0, "SoaInbound:" + row.getL( lC_ID ).eS() );
                }
                picommand.release();
            
                picommand = null;
                // Without that flag the entry ends at status 1 and counts as Valid.
                if( foundError == null && !xidFound ) 
                {
                    updInuse( row.getL( lC_ID ), "1" ); // Mark A Success
                    FactMsgX.incActivity(id, lValid);
                }
                else 
                {
                    FactMsgX.incActivity(id, lInValid);
                }
            }
            else 
            {
                updInuse( row.getL( lC_WAS_PROCESSED ), "9" ); // Mark a FAIL
                FactMsgX.incActivity(id, lInValid);
            }

        }
        catch( Exception allExceptions )
        {

            // Any exception marks the entry 9, then a MsgHandler message is built holding the
            // exception text followed by one Message entry per stack frame, and it is logged.
            if ( row != null )
            {
                updInuse( row.getL( lC_ID ), "9" ); // Mark a FAIL
                FactMsgX.incActivity(id, lInValid);
            }
            allExceptions.printStackTrace();

            //send details of the exception to the MsgHandler
            MsgHandler mh = FactMsgH.getMsgHandlerInst();
            Nug 
            er = mh.addMsg(-1,"SOAInbound Exception",null,null);
            mh.release();
            StackTraceElement[] 
            ste = allExceptions.getStackTrace();

            Nug 
            ems = er.getL(Lug.really("Messages")),
            lMessage = Lug.really("Message");
            
            ems.insTail( new Nug ( allExceptions.toString() , lMessage ) );
            for( int sti=0; sti < ste.length; sti++ )
                ems.insTail( new Nug( ste[sti].toString(),lMessage ) );

            Log.addLog( 1,"run",null,er,"SOAInbound.run");

        }
        
         
        // Elapsed milliseconds are logged as seconds: 2500 ms prints Time 2.5.
        completeTime = System.currentTimeMillis() - beginTime;
        Log.addLog( 207, "Inbox C_ID " + row.getL(lC_ID).eS() + " : Time " + ((double) completeTime / 1000), reference, reply , "SOAInbound.run");
        // Releases the semaphore claimed in waitExeMessage so the next message with the same key
        // can start.
        if ( sngThrBusy != null )
            sngThrBusy.aBoo(false);
        
        // Last Couple of Steps are Updating Execution History and FactMsgX is System Memory
        FactMsgX.avgActivity( id, lExecutions, lExecutionTime, completeTime);

        updSq.release();
        if( updBug != null ) updBug.release();

        //-----------------------------------------------------------------------
        // Decrement the counter showing number of threads currently executing
        //-----------------------------------------------------------------------
        synchronized( this ) { curThreadCnt--; }
        // Matches the ThreadCnt increment in waitExeMessage, once the worker slot has been freed.
        FactMsgX.decActivity(id, lThreadCnt);
        
        return;

    }

    // *******************************************************
    // updInuse
    // *******************************************************
    public boolean updInuse( Nug said, String updVal )
    {
        // Writes the status straight into C_WAS_PROCESSED for the entry whose id is said.eI(); id
        // 42 with "2" gives UPDATE CORINENT SET C_WAS_PROCESSED = 2 Where C_ID = 42.
        Statement 
        st;
        
        Nug
        updEnv = new Nug(),
        error, msgDetails;
        
        StringBuffer 
        buf;  
        
        boolean
        rCode = true;
        
        FactBug   
        updBug = null;    

        // Returns false when the update leaves an Error under MessageDetails in updEnv, or when
        // the statement itself throws an exception, which is logged.
        if ( (  updBug = FactBug.getFactBugInst( msgX.getSecStuff(), updEnv) ) != null ) 
        {
            buf = new StringBuffer( "UPDATE CORINENT SET C_WAS_PROCESSED = " );
            buf.append( updVal );
            
            buf.append( " Where C_ID = " );
            buf.append( said.eI() );
            
            st = null;
            try{
            st = updBug.getConnection().createStatement();
            st.executeUpdate( buf.toString() );
            }catch( Exception e ) {
                rCode = false;
                Log.addLog( 0, e.toString(), "SOAInbound.updInuse" );
            }finally {
                // Errors from closing are ignored so they cannot change rCode.
                if ( st != null ) try { st.close(); } catch( Exception e ) {}
            }
            buf.delete( 0, buf.toString().length() );
            buf = null;
            updBug.release();
            updBug = null;
        }

        // Also checked when no FactBug was obtained and no SQL ran; then the result is true unless
        // updEnv already holds an Error.
        if( (  msgDetails = updEnv.getL( lMessageDetails ) ) != null &&
        ( error = msgDetails.getL( lError ) ) != null ) 
        {
            rCode = false;
            Lug.buzz( "SOAInbound.updInuse", error, "SQL Error" );
        }      
        
        return( rCode );
    }

    // *******************************************************
    // reset
    // *******************************************************
    public Nug reset(Nug rnEnv)
    {
        // Sets every entry at status 1 back to 0 in one update built through Squirrel, so finished
        // entries match the status-0 queries again; rnEnv is returned unchanged.
        Squirrel 
        updSq = null;

        FactBug   
        updBug = null;

        Nug
        updEnv = new Nug();

        updBug = FactBug.getFactBugInst(msgX.getSecStuff(), updEnv);

        updSq = new Squirrel();
        updSq.addMap(lCOR_INBOX_ENTRY);
        updSq.addResultset(new Nug("0",lC_WAS_PROCESSED));
        updSq.addCriteriaEQ(new Nug("1",lC_WAS_PROCESSED));
        updBug.execIt(updSq, lUpdate);

        updBug.release();
        updBug = null;

        return(rnEnv);
    }

    // *******************************************************
    // getHeadersForEntry
    // *******************************************************
    public Nug getHeadersForEntry(Nug entry)
    {
        // Reads the CORINHDR rows for the entry's C_ID into a new reply labelled BpcsDoc; when the
        // query yields nothing the empty reply is returned, not null.
        Squirrel 
        hsq;

        FactBug 
        fb;

        Nug
        reply = new Nug("", lBpcsDoc);

        hsq = Squirrel.getInst();

        fb = FactBug.getFactBugInst(getSecStuff(),reply);
        hsq.addMap(lCOR_INBOX_HEADERS);
        hsq.addCriteriaEQ(lC_INBOX_ID, entry.getL(lC_ID).eS());

        if ( fb.execIt(hsq, lQuery) != null )
        {
            fb.readRows( reply );
        }

        // The FactBug is marked not busy before the reference is dropped.
        fb.setBusy(false);

        hsq.release();
        fb = null;

        return( reply );
    }

    // *******************************************************
    // getSngThrBusy - Get the busy semaphore value used during
    // single threaded processing.
    // *******************************************************
    protected Nug getSngThrBusy( Nug msg ) 
    {
        
        // Returns the semaphore the message must wait on, or null when the message has no noun or
        // its noun rule is not active.
        Nug
        busy = null,
        rule = null,
        nounL = null,
        pi;

        String
        snoun = null;

        NugCur 
        ncRule = null,
        ncThreadRules = NugCur.getInst( threadRules );
        
        
        NugCur 
        ncPI = null,
        ncNextLvl = null;

        Nug                   
        appArea, bodid, targetTag = null, targets = null, sng;
        
        int                    
        beg; 
        
        // Pull the Noun out of the received message
        if ( (  appArea = msg.getL( lApplicationArea ) ) != null &&
        ( bodid = appArea.getL( lBODID ) ) != null &&
        ( beg = bodid.eS().indexOf( "?" ) ) > -1 ) 
        {
            // The noun is the text between ? and the next & in BODID, so x?SyncItem&y=1 gives
            // SyncItem and rule label SyncItemInbound; with no & after the ? nounL stays null and
            // no rule applies.
            snoun = bodid.eS().substring( ++beg );
            if ( ( beg = snoun.indexOf( "&" ) ) > -1 ) 
            {
                snoun = snoun.substring( 0, beg );
                nounL = Lug.really( snoun + "Inbound"  );
            }
        } 
        
        // If the Noun wasn't found don't bother getting the rules
        if ( nounL != null ) 
        {
            // See if the rules have already been loaded
            // and any semaphores if applicable
            if ( ( rule = ncThreadRules.getL( nounL ) ) == null ) 
            {
                // If not then create RUles and semaphores if singleThreaded
                // Defaults to unbusy
                rule = new Nug( false, nounL );
                // A new rule starts inactive with a free Busy and an empty OpenDocs list, and is
                // cached at the head so later messages for the noun reuse it and its semaphores.
                ncThreadRules.insHead( rule );

                busy = new Nug( false, lBusy );
                rule.insTail( busy );

                rule.insTail( new Nug( "", lOpenDocs ) );

                // Get the rules for this noun
                pi = msgX.getFactMap().factLoadMap( Lug.really( nounL ) );
                // The rules come from the map named <noun>Inbound.
                ncPI = NugCur.getInst( pi );

                // See if the noun is set to be run single threaded
                if ( ( sng = ncPI.getL( lInboundSingleThreadedRule ) ) != null ) 
                {
                    // Enable the single threaded rule
                    rule.aBoo( true );
                    
                    // Iterat through the rules set up the target objects
                    ncNextLvl = NugCur.getInst( sng );
                    // Each TargetTag child becomes a Targets entry whose path starts with DataArea
                    // and the noun, followed by the labels makeTarget parses from the tag's text.
                    while ( ( sng = ncNextLvl.getNext() ) != null ) 
                    {
                        if ( sng.eLabel() == lTargetTag ) 
                        {
                            if ( targets == null ) 
                            {
                                targets = new Nug( "", lTargets );
                                rule.insTail( targets );
                            }
                            
                            targetTag = new Nug( "", lTargetTag );
                            targets.insTail( targetTag );
                            
                            targetTag.insTail( new Nug( "", lDataArea ) );
                            targetTag.insTail( new Nug( "", Lug.really( snoun ) ) );
                            
                            makeTarget( sng, targetTag );
                        }
                        rule.aBoo( true );
                    
                    }
                }
            }

            // If in the end THere is rules and they are active Figure out which
            // semaphore needs to be referenced within the rules
            if ( rule.eBoo() ) 
            {
                // Without Targets one Busy serves the whole noun, so all its messages run one at a
                // time; with Targets getTargetBusy picks a semaphore per document key.
                ncRule = NugCur.getInst( rule );
                
                if ( ( targets = ncRule.getL( lTargets ) ) == null ) 
                {
                    busy = ncRule.getL( lBusy );
                    ncRule.release();
                }
                else
                {
                    busy = getTargetBusy( rule, targets, msg );
                    ncRule.release();
                }
            }
        }

        ncThreadRules.release();

        if ( ncPI != null )
            ncPI.release();

        if ( ncNextLvl != null ) 
            ncNextLvl.release();

        return( busy );            
    } 

    // *******************************************************
    // makeTarget
    // *******************************************************    
    public void makeTarget( Nug targetTag, Nug targetL ) 
    {       
        // Turns a path such as Line[@kind='A']/Code into labels appended to targetL: Line, flagged
        // and holding a child A labelled kind, then Code. The one character after [ is skipped,
        // and substring(eqIdx + 2, length - 1) drops the quotes around A.
        Nug 
        tail = null;

        int
        start,
        end,
        eqIdx, 
        slash,
        brack;
        
        String
        bracket = null,
        parse2 = null,
        parse = targetTag.eS();
        
        // A null or empty path adds nothing.
        if ( parse == null || parse.length() < 1 )
            return;
        
        // Check to See if there is a bracket in the path
        if ( ( brack = parse.indexOf( "[" ) ) != -1 ) 
        {
            // Break The Match value for the end of the path
            // separate for processing later
            bracket = parse.substring( brack + 2 );
            parse = parse.substring( 0, brack );
            
            if ( ( brack = bracket.indexOf( "]" ) ) > -1 ) 
            {
                parse2 = bracket.substring( brack + 1 );
                bracket = bracket.substring( 0, brack );
            }
        }

        // Remove leading delimiters
        start = 0;
        end = parse.length();
        // Leading slashes are skipped, so /a/b and a/b give the same labels.
        for ( ; start < end && parse.charAt( start ) == '/' ; start++ );
            
        // Create a list of the Labels in path
        while ( start < end ) 
        {
            // Each pass takes the text up to the next slash as one label; the last segment, with
            // no slash, ends the loop.
            parse = parse.substring( start );
            end = parse.length();
            if ( ( slash = parse.indexOf( "/" ) ) > -1 ) 
            {
                tail = new Nug( false, Lug.really( parse.substring( 0, slash ) ) );
                targetL.insTail( tail );    
                
                start = slash + 1;
            }
            else
            {
                start = end;
                tail = new Nug( false, Lug.really( parse ) );
                targetL.insTail( tail );
            }
        }
        
        // Only the last label before the bracket gets the match value; a bracket with no = adds no
        // condition.
        if ( tail != null && bracket != null ) 
        {
            if ( ( eqIdx = bracket.indexOf( "=" ) ) > -1 ) 
            {
                tail.aBoo(true);
                tail.insTail( new Nug( bracket.substring( eqIdx + 2, bracket.length() - 1 ),
                Lug.really( bracket.substring( 0, eqIdx ) ) ));
            }
        }
                    
        // If There Was More to be parsed
        if ( parse2 != null ) 
        {
            // Remove leading delimiters
            start = 0;
            // The text after ] is split the same way, and its labels carry no condition.
            end = parse2.length();
            for ( ; start < end && parse2.charAt( start ) == '/' ; start++);
            
            // Create a list of the Labels in path
            while (start < end) 
            {
                parse2 = parse2.substring( start, end );
                end = parse2.length();
                if ( ( slash = parse2.indexOf( "/" ) ) > -1 )
                {
                    tail = new Nug( false, Lug.really( parse2.substring( 0, slash ) ) );
                    targetL.insTail( tail );                    
                    start = slash + 1;
                }
                else
                {
                    start = end;
                    tail = new Nug(false, Lug.really( parse2 ) );                    
                    targetL.insTail( tail );
                }
            }
        }
    
    
    }  
    
    // *******************************************************
    // getTargetBusy
    // *******************************************************        
    public Nug getTargetBusy( Nug rule, Nug targets, Nug msg ) 
    {
        // Walks the message along each target's labels; the first target whose path exists and
        // whose flagged element matches sets the key, which is the string value of the last
        // element reached.
        Nug 
        target, 
        targetElem, 
        mel = null,
        type,
        busy = null,
        melOd = null,
        freeOd = null,
        od = null;
        
        NugCur 
        nc = NugCur.getInst( rule ), 
        ncT = null,
        ncTargets = NugCur.getInst( targets ),
        ncType = null,
        ncOpenDocs = null;
        
        int
        foundType = 0;

        NugCur.getInst( rule.getL( lOpenDocs ) ).release();

        // Iterate Through the targets looking for the type element or one of type elements
        while ( foundType < 1 && ( target = ncTargets.getNext() ) != null ) 
        {            
            if ( ncT == null ) ncT = NugCur.getInst( target );
            else ncT.setColl( target );
            
            mel = msg;
            foundType = 0;
            
            // foundType 0 means the path exists so far with no flagged element, 1 that a flagged
            // element matched, and -1 that an element was missing or did not match, which ends
            // this target and moves on to the next.
            while ( foundType >= 0 && ( targetElem = ncT.getNext() ) != null ) 
            {    
                if ( ( mel = mel.getL( targetElem.eLabel() ) ) != null ) 
                {                     
                    if ( targetElem.eBoo() )  // Process against a matching value
                    {
                        if ( ncType == null ) ncType = NugCur.getInst( targetElem );
                        else
                            ncType.setColl( targetElem );
                        
                        if ( ( type = ncType.getHead() ) != null ) 
                        {
                            // The flagged element's head child holds the expected value, labelled
                            // by the attribute name; the comparison ignores case, so kind='a'
                            // matches an attribute kind of A.
                            if ( type.eS().equalsIgnoreCase( mel.getIA( type.eLabel(), "" ) ) ) 
                                foundType = 1;
                            else 
                            {
                                foundType = -1; 
                                mel = null; 
                                break; 
                            }
                        }
                        else 
                        {
                            foundType = -1; 
                            mel = null; 
                            break; 
                        }
                    }
                }
                else foundType = -1;
            }
        }
        
        // If Found get the semaphore for the open doc to match 
        // else create a semaphore for the new Doc
        if ( foundType == 1 && mel != null)  
        {             
            od = null;
            ncOpenDocs = NugCur.getInst( rule.getL( lOpenDocs ) );
            freeOd = null;
            melOd = null;
             
            // Looks for an OpenDocs semaphore already tagged with this key, noting the first
            // non-busy one on the way.
            while ( melOd == null && ( od = ncOpenDocs.getNext() ) != null ) 
                if ( od.getIA( ltype, "" ).equals( mel.eS() ) ) 
                    melOd = od;                 
                else if ( freeOd == null && ! od.eBoo() )
                    freeOd = od;
                 
            // Otherwise the first free semaphore is reused, or a new one is added at the head, and
            // it is tagged with the key; equal keys share a semaphore and run one at a time, while
            // different keys run in parallel.
            if ( melOd == null ) 
            {
                if ( freeOd == null ) 
                {
                    freeOd = new Nug( false, lBusy );
                    ncOpenDocs.insHead( freeOd );
                }
                busy = freeOd;
                busy.setIA( ltype, mel.eS() );                             
            }
            else
                busy = melOd;
                          
        }
        
        nc.release();
        if ( ncOpenDocs != null )
            ncOpenDocs.release();
        
        if ( ncType != null )
            ncType.release();
        
        if ( ncTargets != null)
            ncTargets.release();
        
        if ( ncT != null )
            ncT.release();

        return( busy );
    }
    
    // *******************************************************
    // loadHighPriority
    // *******************************************************    
    protected void loadHighPriority() 
    {      
        // Starts a separate loader by routing an AutoLoad request labelled SOAInboundHighPriority
        // through a new MsgXCtrl that shares this loader's security context; run calls it when
        // globalRow is lReset.
        MsgXCtrl 
        locMsgX = new MsgXCtrl();
        
        Nug 
        env = new Nug( "AutoLoad", Lug.Really( "SOAInboundHighPriority" ) );
            
        locMsgX.init(null, null, null, null, false, null );
        locMsgX.setSecStuff( msgX.getSecStuff() );
        
        locMsgX.routeMsg( env );
    }
    
    // *******************************************************
    // loadNouns
    // *******************************************************    
    protected void loadNouns() 
    {      
        // Counterpart of loadHighPriority for a noun loader, called when globalRow is lTargets;
        // the spawning autoLoad stays blocked until the new instance clears multipleStart.
        MsgXCtrl 
        locMsgX = new MsgXCtrl();
        
        Nug 
        env = new Nug( "AutoLoad", Lug.Really( "SOAInbound" ) );
            
        locMsgX.init(null, null, null, null, false, null );
        locMsgX.setSecStuff( msgX.getSecStuff() );
        
        locMsgX.routeMsg( env );
    }    

    // ------------------------------------------------------
    // Label definitions
    // ------------------------------------------------------
    public static final Nug lHostCodepage           = Lug.Really("HostCodepage");
    /**
     * The code here compares these label objects by identity with ==, as in m.eLabel() == lReset
     * and row == lTargets.
     */
    public static final Nug lDatabase               = Lug.really("Database");
    public static final Nug lReset                  = Lug.really("Reset");
    public static final Nug lThreadCnt              = Lug.really("ThreadCnt");
    public static final Nug lSAAUDIT                = Lug.really("SAAUDIT");
    public static final Nug lbodid                  = Lug.really("bodid");
    public static final Nug lTopology               = Lug.really("Topology");
    public static final Nug lInboundThreadPool      = Lug.really("InboundThreadPool");
    public static final Nug lMaxThreads             = Lug.really("MaxThreads");
    public static final Nug lData                   = Lug.really("Data");
    
    // ------------------------------------------------------
    // Variable defintiions
    // ------------------------------------------------------
    protected static final Nug lCOR_INBOX_ENTRY             = Lug.really("CORINENT");
    /**
     * Labels for the inbox columns also named in the SQL strings above; CORINENT holds entries and
     * CORINHDR their headers.
     */
    protected static final Nug lC_WAS_PROCESSED             = Lug.really("C_WAS_PROCESSED");
    protected static final Nug lCOR_INBOX_HEADERS           = Lug.really("CORINHDR");
    protected static final Nug lC_MESSAGE_PRIORITY          = Lug.really("C_MESSAGE_PRIORITY");
    protected static final Nug lC_ID                        = Lug.really("C_ID");
    protected static final Nug lC_CREATED_DATE_TIME         = Lug.really("C_CREATED_DATE_TIME");
    protected static final Nug lC_INBOX_ID                  = Lug.really("C_INBOX_ID");
    protected static final Nug lC_XML                       = Lug.really("C_XML");
    protected static final Nug lBusy                        = Lug.really("Busy");
    protected static final Nug lC_HEADER_KEY                = Lug.really("C_HEADER_KEY");
    protected static final Nug lNoun                        = Lug.really("Noun");
    /**
     * The configured key is InboundSingleThreadRule, which differs from the field name.
     */
    protected static final Nug lInboundSingleThreadedRule   = Lug.really("InboundSingleThreadRule");
    protected static final Nug lApplicationArea             = Lug.really("ApplicationArea");
    protected static final Nug lBODID                       = Lug.really("BODID");
    protected static final Nug lTargetTag                   = Lug.really("TargetTag");
    protected static final Nug lTargets                     = Lug.really("Targets");
    protected static final Nug ltype                        = Lug.really("type");
    protected static final Nug lOpenDocs                    = Lug.really("OpenDocs");
    protected static final Nug lHighPriorityThreads         = Lug.really("HighPriorityThreads");    
    protected static final Nug lNouns                       = Lug.really("Nouns");    
    protected static final Nug lPollTime                    = Lug.really("PollTime");    
    protected static final Nug lThreadUsage                 = Lug.really("ThreadUsage");                
    protected static final Nug lExecutions                  = Lug.really("Executions");
    protected static final Nug lExecutionTime               = Lug.really("ExecutionTime");           
    protected static final Nug lValid                       = Lug.really("Valid");
    protected static final Nug lInValid                     = Lug.really("InValid");
    
    /**
     * Activity keys written by qryLoop: the security context string and the C_ID last claimed.
     */
    public static final Nug lInstance                       = Lug.really("Instance");    
    public static final Nug lLastId                         = Lug.really("LastId");    
    
    /**
     * Header that run checks after the command to send an entry back to status 0.
     */
    public static final Nug lxid                            = Lug.really("xid");        

}

// ***** end of SOAInbound
