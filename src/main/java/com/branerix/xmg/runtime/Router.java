/*
 * Accepts TCP connections on one port and runs each on its own thread, where a MsgXCtrl is built
 * from the socket and the settings given to the constructor. The handoff uses the volatile socket
 * and globalClass fields. route or loadClass sets them, starts a thread on this same object, and
 * waits until run has copied and cleared them, so only one handoff per router is in flight at a
 * time. Construction loads the map base, default instance and topology, then runs an optional
 * connection test. Each router that starts routing is added to a static list, which shutdown walks
 * to stop them all.
 */
package com.branerix.xmg.runtime;

import com.branerix.xmg.msghandler.FactMsgH;
import com.branerix.xmg.msghandler.MsgHandler;
import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

/*--------------------------------------------------------------*/
/* A Router listens on a port and hands each accepted           */
/* connection to its own thread.                                */
/*--------------------------------------------------------------*/

public class Router implements Runnable {

  /**
   * Handoff slot read once by run; route waits for it to return to null before the next accept.
   */
  private volatile Socket socket;
  private Thread thread;
  private boolean continuing = true;
  private int port;
  /**
   * Class to auto-load on the next started thread; run clears it once taken, and route clears it
   * before an accepted connection's thread starts.
   */
  private volatile String globalClass;
  private boolean secure;
  private long messageCount = 0L;
  private boolean operatingStatus;
  private String mapBase;
  private String user;
  private String password;
  private Nug defaultInstance;
  private String testName;
  protected ServerSocket serverSocket;
  /**
   * Shared by all routers; set by loadCrossReference and released by shutdown.
   */
  private static FactCrossReference crossReference;
  private static ThreadRules threadRules;
  /**
   * True only while run is routing an AutoLoad message.
   */
  private static boolean globalClassExecuting;
  public void setContinue(boolean continuing) {
    this.continuing = continuing;
  }
  public static boolean getGlobalClassExecuting(){
    return globalClassExecuting;
  }
  public boolean getOperatingStatus(){
    return operatingStatus;
  }
  public void setGlobalClass(String globalClass) {
    this.globalClass = globalClass;
  }
  public String getGlobalClass() {
    return globalClass;
  }

  public Router(int port, String mapBase, String user, String password,
                 boolean secure, String testName, String globalClass) {
    this.port = port;
    this.secure = secure;
    this.mapBase = mapBase;
    this.user = user;
    this.password = password;
    this.testName = testName;
    this.globalClass = globalClass;
    init();
  }
/**
 * Initialize mapbase, the default inst, and then test the connection.
 */
  public void init() {
    // FactMap setup comes first because the default instance and topology are loaded through it,
    // and topology must be set before testDefaultInstance reaches loadCrossReference.
    FactMap factMap = new FactMap();
    FactMap.setMapBase(mapBase);
    FactMap.loadJar();
    defaultInstance = factMap.factLoadMap(Lug.Really("Instance"));
    threadRules = ThreadRules.getInstance();
    topology = factMap.factLoadMap(lTopology);
    operatingStatus = testDefaultInstance();
  }
  public Nug getDefaultInstance() {
    return defaultInstance;
  }
/**
 * Keeps routing loop going until server stops
 * or until a user signals it should stop.
 */
  public void route() {
     try {
      serverSocket = new ServerSocket(port);
      // Registered only after the server socket opens, so shutdown can close that socket.
      routers.insTail(new Nug(this));
      Log.addLog(102, getHost() + " Port: " + port, "Router");
      while (continuing) {
        Lug.buzz("Router Ready to Accept " + messageCount);
        socket = serverSocket.accept();
        // Cleared before the thread starts, so accepted connections never take the AutoLoad branch
        // in run.
        globalClass = null;
        if (++messageCount > Long.MAX_VALUE)
          messageCount = 0;
        thread = new Thread(this);
        thread.start();

        long count = 0L;
        // The socket variable is cloned to the thread then nulled here.
        // Spin until this has occurred before accepting another connection.
        while (socket != null || globalClass != null) {
          sleep(1L); // avoids a busy spin
          if (++count >= Long.MAX_VALUE) {
            count = 0;
          }
        }
      }
      serverSocket.close();
      Log.addLog(103, "Host: " + getHost() + " Port: " + port, "Router");
    } catch(IOException ioe) {
      // When shutdown closes the server socket, accept throws; with continuing already false, that
      // is treated as a normal stop. Any other I/O failure sets the system shutdown flag and exits
      // the JVM with status 0.
      if (continuing) {
        Log.addLog(2, ioe.getMessage(), "Router");
        BpcsDoc.setSystemShutdown(true);
        System.exit(0);
      } else {
        Lug. buzz("Rolling out Gracefully");
      }

    }
  }
/**
 * Runs the global class on a new thread.
 */
  public void loadClass() {
    // Starts run without a fresh accept; run takes globalClass and routes an AutoLoad message
    // named after it.
    thread = new Thread(this);
    thread.start();
    // Spin until the thread has taken the global class.
    while(globalClass != null) {
      try {
        // Thread.sleep is static, so this pauses the calling thread, not the new one, checking
        // every 100 ms.
        thread.sleep(100);
      } catch(InterruptedException ie) {
        Lug.buzz("LoadClass: " + ie.getMessage());
      }
    }
  }
  protected void loadCrossReference(MsgXCtrl msgCtrl){
      // When the topology's EmailErrorEvents group is LXCONNECTR, compared ignoring case, no cross
      // reference is loaded and only the LXCVerInfo mode is logged; otherwise the shared cross
      // reference is fetched with this controller's security settings.
      if (topology != null) {
          Nug errorEvents = topology.getL(lEmailErrorEvents);
          if (errorEvents != null && errorEvents.getIA(lgroup) != null
              && errorEvents.getIA(lgroup).eS().equalsIgnoreCase("LXCONNECTR")) {
              crossReference = null;
              Nug secStuff = msgCtrl.getSecStuff();
              LXCVerInfo.getInstance(secStuff);
              if (LXCVerInfo.getInfo(secStuff)) {
                  Log.addLog(14, "Connector running in unrestricted use mode. Router");
              } else {
                  Log.addLog(13, "Connector running in Infor integration mode. Router");
              }
              return;
          }
      }
      crossReference = FactCrossReference.getInstance(msgCtrl.getSecStuff());
  }


  @Override
  public void run(){
    try {
      // Copies and then clears the slot at once, which releases the wait in route so the next
      // connection can be accepted.
      Socket sock = socket;
      socket = null;
      MsgXCtrl msgCtrl = FactMsgX.getFactMsgXInst();
      msgCtrl.init(sock, mapBase, user, password, secure, testName);
      if(globalClass != null) {
        Nug autoLoad = new Nug("AutoLoad", Lug.Really(globalClass));
        // Cleared before routing so loadClass stops waiting; the finally resets the executing flag
        // and releases the controller even if routing throws.
        globalClass = null;
        globalClassExecuting = true;
        try {
          msgCtrl.routeMsg(autoLoad);
        } finally {
          globalClassExecuting = false;
          msgCtrl.release();
        }
      }
     } catch(Exception ex){
      System.out.println("Router Level Exception");
      ex.printStackTrace();
      // Any exception becomes a message nug holding the exception text followed by one entry per
      // stack frame, which is then logged.
      MsgHandler msgHandler = FactMsgH.getMsgHandlerInst();
      Nug msg = msgHandler.addMsg(-1, "Router Exception", null, null);
      msgHandler.release();
      StackTraceElement trace[] = ex.getStackTrace();
      Nug messages = msg.getL(Lug.really("Messages"));
      Nug messageName = Lug.really("Message");
      messages.insTail(new Nug(ex.toString(), messageName));
      for(int i = 0; i < trace.length; i++){
        messages.insTail(new Nug(trace[i].toString(), messageName));
      }
      Log.getInst();
      Log.addLog(1, "run", null, msg, "Router");
    }
  }
 /**
 * The sleep method is built to insure the thread will sleep the proper
 * amount of time.
 * @param millis time in milliseconds to sleep
 */
  public void sleep(long millis) {

    // Tracks the real time passed so an early wake-up sleeps only for what remains: sleep(10)
    // woken after 4 ms records elapsed 4 and remainingSleep 6, then sleeps 6 more.
    long elapsedTime = 0L;
    long start = System.currentTimeMillis();
    long delta;
    long remainingSleep = millis;
    long currentTime;

      while(elapsedTime < millis) {
          // sleep again for whatever time remains after an early wake-up
          try {
            Thread.sleep(remainingSleep);
          } catch (InterruptedException e) {  }
          currentTime = System.currentTimeMillis();
          delta = currentTime - start;
          elapsedTime = elapsedTime + delta;
          remainingSleep = remainingSleep - delta;
          start = currentTime;
      }
  }
  /**
   * test the defaultInstance
   */
    public boolean testDefaultInstance(){
    // With no test name, no test runs and the result is true. Otherwise, an error under
    // MessageDetails after init fails the test without routing; if there is none, a Test
    // Connection message is routed and checked the same way. Only a passing test loads the cross
    // reference and global elements.
    boolean ok = true;
    Nug fortressId = null;
    if(testName != null && !testName.equals("")) {
      MsgXCtrl ctrl = FactMsgX.getFactMsgXInst();
      ctrl.init(null, mapBase, user, password, secure, testName );
      Nug details;
      Nug error;
      if((details = ctrl.getRetEnv().getLR(lMessageDetails)) != null &&
          (error = details.getLR(lError)) != null)
        ok = false;
      else {
        ctrl.routeMsg(new Nug("Test", Lug.really("Connection")));
        if((details = ctrl.getRetEnv().getLR(lMessageDetails)) != null &&
                  (error = details.getLR(lError)) != null){
          ok = false;
          Lug.buzz("Initialization Test Failure", ctrl.getRetEnv(), null);
        }
      }
      fortressId = ctrl.getSecStuff().getL(lFortressId);
      if(ok) {
        loadCrossReference(ctrl);
        LXGlobalElements.getInstance();
        LXGlobalElements.build(ctrl);
      }
      ctrl.release();
    }
    return ok;
  }
/**
 * get the local host name
 */
  public static String getHost(){
    // Returns an empty string when the local host cannot be resolved.
    String host = "";
    InetAddress addr = null;
    try {
      addr = InetAddress.getLocalHost();
      host = addr.getHostName();
    } catch(UnknownHostException ex) {
      if (addr != null)
        host = addr.getHostAddress();
    }
    return host;
  }
 /**
 * if router shutdown,we need to release often used Facts
 * and set the while flag false of the router which is running.
 * */
  public static void shutdown() {
    // Setting continuing to false before closing each socket lets that router's route loop treat
    // the resulting accept failure as a requested stop.
    if(crossReference != null)
      crossReference.release();
    if(threadRules != null)
      threadRules.release();
    Nug entry = routers.getHead();
    while(entry != null){
      Router router = (Router)entry.eO();
      router.setContinue(false);
      try{
        if(router.serverSocket != null)
          router.serverSocket.close();
      } catch(IOException ex){
        Lug.buzz("Closing Server Socket " + ex.getLocalizedMessage());
      }
      entry = routers.getNext();
    }
  }
  public static final Nug lError;
  public static final Nug lMessageDetails;
  public static final Nug lFortressId;
  private static Nug routers;
  public static final Nug lTopology;
  private Nug topology = null;
  public static final Nug lgroup;
  public static final Nug lEmailErrorEvents;

  static {
     // Label nugs and the router registry are created once at class load and shared by every
     // Router.
     routers = new Nug();
     lError = Lug.really("Error");
     lMessageDetails = Lug.really("MessageDetails");
     lFortressId = Lug.really("LXComponentLID");
     lTopology = Lug.really("LxcTopology");
     lgroup = Lug.really("group");
     lEmailErrorEvents = Lug.really("EmailErrorEvents");
  }
}
