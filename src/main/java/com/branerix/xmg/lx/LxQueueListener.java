/*
 * Connects to an IBM i system and registers itself as the listener on one data queue. The
 * constructor stores the connection settings and calls init, and callers reach the connection and
 * queue through the getters. Written, peeked and cleared events are kept only as the latest event,
 * and read events are ignored.
 */
package com.branerix.xmg.lx;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.DataQueue;
import com.ibm.as400.access.DataQueueEntry;
import com.ibm.as400.access.DataQueueEvent;
import com.ibm.as400.access.DataQueueListener;
import com.branerix.xmg.nug.FormatTranslator;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;

public class LxQueueListener implements DataQueueListener {
 
	  public static final Nug lHost = Lug.Really("Host");
	  public static final Nug lEventQueueLib = Lug.Really("EventQueueLib");
	  public static final Nug lUser = Lug.Really("User");
	  public static final Nug lPassword = Lug.Really("Password");
	  public static final Nug lQueueName = Lug.Really("QueueName");
	    public static final Nug lSenderReferenceId = Lug.Really("SenderReferenceId");
	  
	FormatTranslator formatTranslator;
    Thread myThread;
    boolean doIt = true;
    AS400 sys;
    DataQueue dq;
    DataQueueEntry dqe;
    LxQueueListener queueListener;
    String defInstance;
    Nug inStuff;
    String user = "";
    String password = "";
    String eqLib = "";
    String host = "";
    String qName = "";
    DataQueueEvent myevent;
    
    public LxQueueListener(String host,String user, String password, String eqLib, String qName)  {

		this.host = host;
		this.user = user;
		this.password = password;
		this.eqLib = eqLib;
		this.qName = qName;
        init();
        
    }
  
    public void init() {
       // Each call builds a new AS400 object and DataQueue, so calling init again replaces what
       // the getters return.
       sys = new AS400(host,user,password);
       // Integrated file system path to the queue object; for example, library EVLIB and queue EVQ
       // give /QSYS.lIB/EVLIB.LIB/EVQ.DTAQ.
       String path = "/QSYS.lIB/" + eqLib + ".LIB/" + qName + ".DTAQ";
       dq = new DataQueue(sys,path);
       dq.addDataQueueListener(this); 
    }
    
    public AS400 getAS400Connection() {
    	return sys;
    }
    
    public DataQueue getDataQueue() {
    	return dq;
    }
    
      public void read(DataQueueEvent dqevent)  {
		}
	
     /**
      * Listener callback for data queue written events.
      **/
     public void written(DataQueueEvent dqevent) {
           // The written, peeked and cleared callbacks each overwrite myevent, so only the most
           // recent of those events is kept.
           myevent = dqevent;
    }
    
    public void peeked(DataQueueEvent dqevent) {
        myevent = dqevent;
    }
    
    public void cleared(DataQueueEvent dqevent) {
        myevent = dqevent;
    }
}
