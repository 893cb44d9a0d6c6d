package com.branerix.xmg.msghandler;

import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;

/*======================================SimpleSock.java=================================*/
/**
 * SimpleSock - socket wrapper reading raw byte frames, with event wait support.
 */
public class SimpleSock extends Sock {
    
    private int lastLength;
    
    public int getLastLength() {
        return lastLength;
    }
    private Nug events = new Nug();
    
    public Nug getEvent(long e) {
        NugCur nce = events.getNCColl();
        Nug c;
        while (((c = nce.getNext()) != null) && (c.eL() != e));
        nce.release();
        return c;
    } 
    
    public void addEvent(Nug x) {
        NugCur nc = events.getNCColl();
        nc.insTail(x);
        nc.release();
    } 
    
    public void delEvent(Nug x) {
        NugCur nc = events.getNCColl();
        Nug c;
        boolean found = false;
        while (!found && ((c = nc.getNext()) != null)) {
            if (c.eL() == x.eL()) {
                nc.del();
                found =true;
            }
        }
        nc.release();
    } 
    
    
    public SimpleSock() {
    }

    public SimpleSock(Socket ss) {
        super(ss);
    }
    
    /**
     * read -> Blocking read for socket, reads a length prefixed frame.
     *
     * @return byte[] frame data, or null on failure
     */
    public byte[] read() {
        byte[] b = null;
        int r;
        lastLength = 0;
        try {
            r = din.readInt();
            if (r < 0) {
                throw new IOException("Invalid frame length: " + r);
            }
            b = readFrame(r);
        } catch (IOException x) {
            Lug.buzz("RoutSock failure except: " + x.getMessage(), "");
            b = null;
            r = -1;
        }
        lastLength = r;
        return b;
    }

    /* reads a frame of the given length in chunks, so the buffer grows with the data received */
    private byte[] readFrame(int length) throws IOException {
        int chunk = Math.min(length, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
        byte[] buf = new byte[chunk];
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, buf.length);
            din.readFully(buf, 0, n);
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }
    /**
     * waitMonitor -> Suspends the blocking call, waiting for the event
     * to complete, on completion the event is notified and continues execution.
     *
     * @param waitEvent -> Event used to complete action and notify continuation
     * @return Nug 
     */
    public synchronized Nug waitMonitor(Nug waitEvent) {
        Nug extMsg;
        long cnt = 0;
        while ((extMsg = waitEvent.getL(lMsg)) == null) {
            try {
                Lug.buzz("BpcsDoc", "Wait Monitor " + (cnt++));
                wait();
                if (cnt > Long.MAX_VALUE) {
                    cnt = 0;
                }
            } catch(InterruptedException e) {
                Lug.buzz("BpcsDoc",
                             "Threadus interruptus");
                Thread.currentThread().interrupt();
                delEvent(waitEvent);
                return null;
            } catch (IllegalMonitorStateException e) {
                                 Lug.buzz("BpcsDoc",
                             "illegal monitorous interruptus"); 
            }
        }
        Lug.buzz("Channel", "Back from suspend");
        Lug.buzz("Channel", extMsg, "Bpcs Message");
        delEvent(waitEvent);
        return extMsg;
    }
    /**
     * notifyMonitor -> Wakes the threads waiting in waitMonitor.
     *
     */

    public synchronized void notifyMonitor() {
        try {
            notifyAll();  
        } catch (IllegalMonitorStateException e) {
            Lug.buzz("SimpleSock", "illegal monitorous interruptus  on notify");
        }

    }
    
    public static final Nug lMsg = Lug.really("Msg");
    
}

/*----------------------------end SimpleSock.java---------------------------*/
