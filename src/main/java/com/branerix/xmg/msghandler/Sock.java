/*
 * Wraps a TCP connection in buffered data streams and exchanges length-prefixed frames over it. A
 * Sock either adopts an already connected Socket or connects lazily through openSock from the host
 * and port set beforehand. The send overloads funnel strings and Nug messages into one byte-array
 * writer, which counts each attempt. Every failure path sets the error flag, closes the connection
 * and appends text with a negative code to the shared msgs Nug, which callers read back through
 * getErrMsgs.
 */
package com.branerix.xmg.msghandler;

import com.branerix.xmg.nug.FormatTranslator;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public class Sock {
    private String  host                    ;
    private int     port                    ;
    private boolean inError                 ;
    private Nug msgs;
    public String   getHost()           {return host;             }
    public void     setHost(String nHost){host = nHost;           }

    public int      getPort()   		    {return port;             }
    public void     setPort(int thePort)    {port = thePort;          }

    public boolean  getError()              {return inError;          }
    public void     setError(boolean now)   {inError = now;           }

    public Nug getErrMsgs() {
        Lug.buzz("Sock getErrMsgs",msgs,"");
        return msgs;
    }

    /**
     * Takes a handler from the factory, lets it produce the details Nug that replaces msgs, adds
     * the code and text to it, then releases the handler.
     */
    public    void addMsg(String err,int eC) {
        MsgHandler mh = FactMsgH.getMsgHandlerInst();
        msgs = mh.getDetails(msgs);
        mh.addMsg(eC,err,msgs);
        mh.release();
    }
    
    protected Socket sock;
    protected DataInputStream din;
    protected DataOutputStream dou;
    public  Socket         getSocket()                   { return sock   ;}
    public  DataInputStream getInputStream()             { return din    ;}
    /**
     * Starts at -1 so the first increment yields 0; reaching Long.MAX_VALUE wraps it back to 0.
     */
    private long sendCnt = -1;
    public void     incSendCnt(){  
		sendCnt++; 
		if ( sendCnt == Long.MAX_VALUE) { sendCnt = 0; }
		}
    public long     getSendCnt() { return sendCnt; }

    private long msgCnt = -1;
	public void     incMsgCnt()    { 
		msgCnt++; 
		if ( msgCnt == Long.MAX_VALUE) { msgCnt = 0; }
        }
	public long     getMsgCnt()    { return msgCnt; }
    public void     setMsgCnt(long set){ msgCnt = set; }

    protected FormatTranslator ft = new FormatTranslator();
    public Sock() { }
    public Sock(Socket sockin) {
      sock = sockin;
      try {
        // Both streams get 130000-byte buffers. On failure the socket is closed and din and dou
        // may remain null.
        din = new DataInputStream(new BufferedInputStream(sock.getInputStream(),130000));
        dou = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream(),130000));
      }
      catch (IOException e1) {
        dspIOEx(e1, getHost() + " : " + getPort(), 0);
        closeSocket();
      }
    }
    
   public int openSock() {
        int rcode = 0;
        int DEFSIZE = 130000;
        // An existing socket is kept, so calling this on an open Sock returns 0 without
        // reconnecting.
        if ( sock == null) {
          try {
            sock = new Socket(host,port);
            din = new DataInputStream(new BufferedInputStream(sock.getInputStream(),
																DEFSIZE));
            dou = new DataOutputStream(new BufferedOutputStream(sock.getOutputStream(),
																DEFSIZE));
            }
          catch ( UnknownHostException e0) {
             rcode = dspUnknownHostEx(e0, getHost() + " : " + getPort());
            }
          catch ( IOException e1) {
             rcode = dspIOEx(e1,getHost() + " : " + getPort(),0);
            }
          }
        // Any nonzero code is -112 from one of the handlers, which have already closed the socket;
        // closing again does nothing once sock is null.
        if (rcode != 0) {
            closeSocket();
        }
        return rcode;
    }
   public void closeSocket(){
		if ( sock != null) {
		// The socket and each stream are closed in separate try blocks, so one failing close does
		// not skip the rest.
		try {  if ( sock != null)  sock.close(); } catch ( IOException e1 ){ Lug.buzz("RoutSockr", "sock" );   }
        try {  if ( din != null)  din.close(); } catch ( IOException e1 ){Lug.buzz("RoutSockr", "din" );   }
        try {  if ( dou != null)  dou.close(); } catch ( IOException e1 ){Lug.buzz("RoutSockr", "dou" );   }
        // Nulling the fields lets openSock build a fresh connection later.
        sock = null;
        din = null;
		dou = null;
		}
       return;
	}
	public  int send(String str) {
      // getBytes without a charset encodes with the platform default.
      byte[] bytes = str.getBytes();
	  int count  = bytes.length;
		return send(bytes,count);
	}
    public  int  send(Nug msg) { 
        if(ft==null)  ft = new FormatTranslator();
        return send(ft.toEntireXString(msg,false));
    }
    public  int  send(byte[] bytes,int count) {

        int rc = 0;
        if ( sock != null) {
            try {
                // The counter advances before the checks below, even when nothing is written.
                incSendCnt();
                // length header, then payload
                if (dou != null && count > 0) {
                    // Frame is a 4-byte big-endian length followed by the payload; for 5 bytes it
                    // writes 00 00 00 05 then the bytes. Returns count on success, 0 when nothing
                    // is sent, or a negative code.
                    dou.writeInt(count);
                    dou.write(bytes, 0, count);
                    dou.flush();
                    rc = count;
                }
            }

            catch (IOException e) {
                rc = dspIOEx(e, "Send", 0);
            }
        }

        return rc;
    }
    public int dspUnknownHostEx(UnknownHostException ex,String message){
        int rcode = -112;
        setError(true);
        closeSocket();
        if (message != null && !message.equals("")) {
            addMsg("Unknown Host Exception " + message, rcode);
            Lug.buzz("RoutSockr "+ex.getMessage(),message);
        }
        return rcode;
    }

    public int dspIOEx(Exception ex,String text,int rc) {
    // Non-negative codes become -112 and negative ones pass through, so rc 0 gives -112 while -7
    // stays -7.
    if (rc >= 0) {rc = -112;  }
      setError(true);
      String eMsg = "";
      if (ex != null && (eMsg = ex.getMessage()) != null) {
        addMsg(eMsg,rc);
        Lug.buzz("RoutSockr", eMsg);
      }

      if (text != null && !text.equals("")) {
        addMsg(text,rc);
        Lug.buzz("RoutSockr", text );
      }
      else {
        // With no caller text, the receive and send counters are recorded instead.
        String summary = " Recv: " + msgCnt +
                              " Sent: " + sendCnt ;
        addMsg(summary,rc);
        Lug.buzz("RoutSockr",  summary);
      }
      return rc;
    }
/*
 ** Accessorial Nugs
 */

    public static final Nug lErrMsg      = Lug.Really("ErrMsg");
    public static final Nug lErrMsgId    = Lug.Really("ErrMsgId");
    public static final Nug lError       = Lug.Really("Error");
    public static final Nug lMessageDetails = Lug.Really("MessageDetails");
    public static final Nug lText        = Lug.Really("Text");
   
}
