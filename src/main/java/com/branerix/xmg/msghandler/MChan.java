/*
 * Routes log rows from any thread to a log file and to registered Sock connections through one
 * shared channel. The first getMChan or getMChanInst call creates the single instance, and its
 * constructor starts a thread that runs run. In that thread getMsg blocks on the channel's monitor
 * until addMsg queues a message and notifies, then route sends the message to every Sock in
 * logList. The log methods build rows with getLogRow, stamp a running count under Transactions,
 * write to logFile when writeLog is set and queue the row only when a socket is registered.
 * Settings such as log, appendLog, writeLog, logFile and port are static and shared by all
 * callers.
 */
package com.branerix.xmg.msghandler;

import com.branerix.xmg.nug.FormatTranslator;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

/*=======================================MChan.java=======================================*/
/**
 * MChan - Message channel class. Provides support for message queues.
 */
public class MChan implements Runnable {
    
    /**
     * appendLog is passed to xWrite by writeLogFile, and writeLogFile sets it true after each
     * write. So after it is set false, only the next write starts the file over and later rows are
     * appended.
     */
    public static void setAppendLog(boolean x) {
        appendLog = x;
    }
    
    public static boolean getAppendLog() {
        return appendLog;
    }

    /**
     * log gates log(Nug) and the five-argument log. logCnt is the running sequence number written
     * into each row.
     */
    private static boolean log;
    private static boolean appendLog;
    private static long logCnt;

    public static boolean getLog() {
        return log;
    }

    public static void setLog(boolean x) {
        log = x;
    }

    private static MChan me = null;
    
       
    /**
     * Both cursors work on the same queue. ncMsgQue takes and deletes the head in getMsg, and
     * ncAddMsgQue appends in addMsg. Both are used only inside methods synchronized on this
     * channel.
     */
    private Nug msgQue = new Nug();
    private NugCur ncMsgQue;
    private NugCur ncAddMsgQue;
    {
        ncMsgQue = msgQue.getNCColl();
        ncAddMsgQue = msgQue.getNCColl();
    }
    /**
     * Each node's element is cast to Sock in route, so only nodes wrapping a Sock may be added
     * here.
     */
    private Nug logList = new Nug();
    
    private static FormatTranslator formatTranslator = new FormatTranslator();
    
    public static FormatTranslator getFormatTranslator() {
        return formatTranslator;
    }
    
    /**
     * port is read only by mkMsg, where it becomes the Port value of the debug request.
     */
    private static int port;

    public static void setPort(int x) {
        port = x;
    }
    
    public static void setWriteLog(boolean d) {
        writeLog = d;
    }
        
    public static boolean getWriteLog() {
        return writeLog;
    }
    private static boolean writeLog;
    
    private static String logFile = "Log.xml";

    public static void setLogFile(String d) {
        logFile = d;
    }
    
    public static String getLogFile() {
        return logFile;
    }
    
    private static int cLevel;
    
    public static int getCLevel() {
        return cLevel;
    }
    /**
     * setCLevel -> raise the trace level; a lower value is ignored.
     */
    public static void setCLevel(int x) {
        // The level can only rise. With the level at 3, setCLevel(1) leaves it at 3 and
        // setCLevel(5) raises it to 5.
        if (cLevel < x) {
            cLevel = x;
        }
    }
    /**
     * getMChan - Get the master message channel
     *
     * @return MChan 
     */
    public static MChan getMChan() {
        if (me == null) {
            getMChanInst();
        }
        return me;
    }
    /**
     * addLogInt -> register a logging socket.
     *
     * @param Nug x 
     */
    public void addLogInt(Nug x) {
        // Registering a socket also turns logging on, so log(Nug) starts acting even after
        // setLog(false). delLogInt does not turn it off again.
        logList.replL(x);
        log = true;
    }
    
    /**
     * delLogInt -> remove a logging socket
     *
     * @param Nug x 
     */
    public void delLogInt(Nug x) {
        logList.delThis(x);
    }
    
    /**
     * getLogList -> 
     *
     * @return Nug list of logging sockets
     */
    public Nug getLogList() {
        return logList;
    }
    
    /**
     * getMChanInst -> create the master channel if needed.
     *
     * @return MChan 
     */
    public static MChan getMChanInst() {
        if (me == null) {
            me = new MChan();
        }
        return me;
    }

    /**
     * The constructor is private and starts the routing thread at once, so the thread exists from
     * the first getMChan or getMChanInst call.
     */
    private MChan() {
        startup();
    }
    
    /* starts the routing thread */
    public void startup() {
        Thread me = new Thread(this);
        me.start();
    }
    
    /**
     * dieNow is volatile because run reads it on the routing thread outside the lock, while
     * setDeath writes it from another thread.
     */
    private volatile boolean dieNow = false;
    long rcnt;

    public synchronized void setDeath(boolean death) {
        // notifyAll wakes the routing thread if it is blocked in getMsg, so it rechecks dieNow and
        // returns. Messages still queued are not routed.
        dieNow = death;
        notifyAll();
    }
        
        
    /**
     * run -> implementation of Runnable, routes queued messages until told to die.
     *
     */
    @Override
    public void run() {
        Nug msg = null;
        while (!dieNow) {
            msg = getMsg();
            if (msg != null) {
                route(msg);
            }
        }
        msg = null;
    }
    /**
     * getMsg -> Get the next message off of the que, or sleep; null once told to die
     * or interrupted while the que is empty.
     *
     * @return Nug 
     */
    synchronized public Nug getMsg() {
        Nug retMsg;
        // The loop re-tests the queue after each wakeup, so it waits again if nothing was added.
        // An interrupt sets dieNow, which ends both this wait and the run loop.
        while ((retMsg = ncMsgQue.getHead()) == null && !dieNow) {
            try {
                wait();
            } catch (InterruptedException e ) {
                dieNow = true;
            }
        }
        // Removes the head just taken. When the method returns because dieNow is set, retMsg is
        // null and run skips it.
        ncMsgQue.del();
        return retMsg;
    }
    
    /**
     * addMsg -> add a message to the que and notify.
     *
     * @param Nug addMsg 
     */
    public synchronized void addMsg(Nug addMsg) {
        ncAddMsgQue.insTail(addMsg);
        // notify wakes a single waiter, which is enough because only the routing thread waits on
        // this monitor.
        notify();
    }
    
     /**
     * route -> send the message to every logging socket.
     *
     * @param msg 
     */
    public void route(Nug msg) {
        // Runs on the routing thread without holding the channel lock. The message is converted to
        // a string once per registered socket.
        Nug c;
        NugCur nclogList = logList.getNCColl();
        while ((c = nclogList.getNext()) != null) {
            Sock mx = (Sock) c.eO();
            mx.send(formatTranslator.toEntireXString(msg, false));
        }
        nclogList.release();
    }
/*******************************************************************************************
* Appenders
*******************************************************************************************/
    synchronized public void writeLogFile(Nug sX) {
        // Being synchronized, file writes through this channel happen one at a time. Setting
        // appendLog afterwards makes every later row append after this one.
        String slog = formatTranslator.toEntireXString(sX, true);
        formatTranslator.xWrite(logFile, slog, appendLog);
        appendLog = true;
    }
        
    public void broadCastLog(Nug sX) {
        Nug c;
        // Queues the row only when at least one socket is registered, so rows never pile up in the
        // queue with nobody to receive them.
        if ((c = logList.getHead()) != null) {
            addMsg(sX);
        }
    }
    
    public void log(Nug sX) {
        if (getLog()) {
            // The row gets the current count before the increment. From Long.MAX_VALUE - 1 the
            // increment reaches Long.MAX_VALUE and resets to 0, so Long.MAX_VALUE is never
            // written.
            sX.setIA(lTransactions, logCnt);
            if ((++ logCnt) == Long.MAX_VALUE) {
                logCnt = 0L;
            }
            if (writeLog) {
                writeLogFile(sX);
            }
            broadCastLog(sX);
        }
    }
    
    public void log(String to, 
                    String from,
                    String reference, 
                    String data, 
                    Nug dataLabel,
                    boolean overload) {
        // Wraps the text in a node labelled dataLabel, then follows the node-based overload.
        Nug dt = new Nug(data, dataLabel);
        log(to, from, reference, dt, overload);
    
    } 
    
    /**
     * log -> create a log row and pass it on to the log file
     * and the logging sockets.
     *
     *
     * @param to 
     * @param from 
     * @param reference 
     * @param data 
     */
    public void log(String to, 
                    String from,
                    String reference, 
                    Nug data,
                    boolean overload) {
        // overload forces a row even when logging is off, and it goes through logOverload, which
        // writes the file whatever writeLog is set to.
        if (overload || getLog()) {
            Nug row = getLogRow();
            // Null arguments leave the matching empty element from getLogRow in place, so every
            // row has the same children.
            if (to != null) {
                row.getL(lSendAddress).aS(to);
            }
            if (from != null) {
                row.getL(lReturnAddress).aS(from);
            }
            if (reference != null) {
                row.getL(lReference).aS(reference);
            }
            if (data != null) {
                row.getL(lMsgData).insTail(data);
            }
            if (overload) {
                logOverload(row);
            } else {
                log(row);
            }
        }
    }
    
    public Nug getLogRow() {
        // Fixes the row's shape, which log relies on when it looks children up by label: a Date
        // text, then empty SendAddress, ReturnAddress, Reference and MsgData elements.
        Nug t = new Nug("", lRow);
        Date dt = new Date();
        t.insTail(new Nug(dt.toString(), lDate));
        t.insTail(new Nug("", lSendAddress));
        t.insTail(new Nug("", lReturnAddress));
        t.insTail(new Nug("", lReference));
        t.insTail(new Nug("", lMsgData));
        return t;
    }
    
    /**
     * getLogBag -> read the log file
     *
     * @return Nug 
     */
    synchronized public Nug getLogBag() {
        Nug r;
        // Returns an empty Transactions node when xRead gives null, so callers always get a node
        // back.
        if ((r = formatTranslator.xRead(logFile)) == null) {
            r = new Nug("", lTransactions);
        }
        return r;
    }
 
     synchronized public void setLog(boolean d, boolean append) {
        Nug r;
        log = d;
        appendLog = append;
        if (log) {       
            logCnt = 0L;
            // When logging is turned on, the Transactions header is written if append is false,
            // which overwrites the file, or if append is true but xRead returns null. Example:
            // setLog(true, true) with a readable file writes no header and later rows append to
            // the file. appendLog is then set so rows follow the header.
            if (!append || (append && ((r = formatTranslator.xRead(logFile)) == null))) {
                formatTranslator.xWrite(logFile, "<Transactions>\n", append);
                appendLog = true;
            }
        }
    }
    /**
     * Unlike log(Nug), this ignores the log and writeLog flags and always writes the file and
     * tries the broadcast.
     */
    public void logOverload(Nug sX) {
        sX.setIA(lTransactions, logCnt);
        if ((++ logCnt) == Long.MAX_VALUE) {
            logCnt = 0L;
        }
        writeLogFile(sX);
        broadCastLog(sX);
    }
    
    public static final Nug lrmINeedA = Lug.Really("rmINeedA");
    public static final Nug lPost = Lug.Really("Post");
    public static final Nug lError = Lug.Really("Error");
    public static final Nug lAlias = Lug.Really("Alias");
    public static final Nug lclChannel = Lug.Really("Channel");
    public static final Nug lclFlip= Lug.Really("Flip");
    
    public static void boom() {
        // Opens a Sock to a fixed host and port, sends the request built by mkMsg and closes the
        // socket. Nothing is sent unless openSock returns 0.
        Sock s = new Sock();
        s.setHost("debug-host.example");
        s.setPort(9043);
        if (s.openSock() == 0) {
            s.send(mkMsg());
            s.closeSocket();
        }
    }

    private static Nug mkMsg() {
        Nug a;
        
        // Builds an rmINeedA message with Post false, and return and send addresses whose Channel,
        // Flip and Instant are 0. Its MsgData holds a BroadCastDebug bag with this machine's host
        // name and the port from setPort, followed by empty Reply and Error elements.
        Nug msg = new Nug(lrmINeedA, lMsg);
        
        msg.setIA(lPost,false);
        Nug ra = new Nug("", lReturnAddress);
        Nug sa = new Nug("", lSendAddress);
        Nug e = new Nug("", lError);
        Nug r = new Nug("", lReply);
        Nug md = new Nug("", lMsgData);
        msg.insTail(ra);
        a =  new Nug("", lAddress);
        ra.insTail(a);
        a.insTail(new  Nug(0, lclChannel));
        a.insTail(new  Nug(0, lclFlip));
        a.insTail(new  Nug(0, lInstant));
        msg.insTail(sa);
        a =  new Nug("", lAddress);
        sa.insTail(a);
        a.insTail(new  Nug(0, lclChannel));
        a.insTail(new  Nug(0, lclFlip));
        a.insTail(new  Nug(0, lInstant));
        msg.insTail(md);

        Nug initialBag = new Nug("BroadcastDebug", lrmINeedA);
        md.insTail(initialBag);
        a =  new Nug("BroadCastDebug", lBroadCastDebug);
        initialBag.insTail(a);
        a.insTail(new  Nug(getHost(), lHost));
        a.insTail(new  Nug(port, lPort));    
        msg.insTail(r);
        msg.insTail(e);
        return msg;
    }
    
    public static String getHost() {
        String host = "";
        InetAddress addr = null;
        
        try {
            // If getLocalHost throws, addr is still null, so the method returns the empty string.
            addr = InetAddress.getLocalHost();
            addr.getAddress();
            host = addr.getHostName();
        } catch (UnknownHostException e) {
            if (addr != null) {
                host = addr.getHostAddress();
            }
        }
        return host;
    }
    
    /**
     * getLogRow, log and mkMsg use these labels to build elements and to find them by label.
     */
    public static Nug lDate = Lug.Really("Date");
    public static Nug lReference = Lug.Really("Reference");
    public static Nug lTransactions = Lug.Really("Transactions");
    public static Nug lMsg = Lug.Really("Msg");
    public static Nug lEvent = Lug.Really("Event");
    public static Nug lErrors = Lug.Really("Errors");
    public static Nug lMsgData = Lug.Really("MsgData");

    public static Nug lInstant = Lug.Really("Instant");
    public static Nug lFlip= Lug.Really("Flip");
    public static Nug lChannel = Lug.Really("Channel");
    public static Nug lAddress = Lug.Really("Address");
    public static Nug lReturnAddress = Lug.Really("ReturnAddress");
    public static Nug lSendAddress = Lug.Really("SendAddress");
    public static Nug lReply = Lug.Really("Reply");
    public static Nug lRow = Lug.Really("Row");

    // Broadcaster log port
    public static Nug lHost = Lug.Really("Host");
    /**
     * lHost, lPort and lBroadCastDebug label the bag that mkMsg puts in MsgData.
     */
    public static Nug lPort = Lug.Really("Port");
    public static Nug lBroadCastDebug = Lug.Really("BroadCastDebug");
}

/*-------------------------------end MChan.java-------------------------------*/
