package com.branerix.xmg.runtime;
import com.branerix.xmg.nug.FormatTranslator;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

/**
 * BobXMe carries one message through a {@link FactSock} session, working through the actions of its
 * message class and building the return envelope.
 */

public class BobXMe implements RoutSockListener {
  public final static Nug lReturn = Lug.really("Return");
  public final static Nug lMapping = Lug.really("Mapping");
  public final static Nug lActionField = Lug.really("ActionField");
  public final static Nug lType = Lug.really("Type");
  public final static Nug lLength = Lug.really("Length");
  public final static Nug lGateway = Lug.really("Gateway");
  public final static Nug lLine = Lug.really("Line");
  static public final Nug lErrorAction = Lug.really("ErrorAction");
  static public final Nug lAlias = Lug.really("Alias");
  public final static Nug lActions = Lug.really("Actions");
  public final static Nug lExecutions = Lug.really("Executions");

  private final static String HOMEPROGRAM = "SYS500D";
  private final static String HOMEPANEL = "SYS50006";
  private final static String HOMEPROGRAMX = "SYS500X1";
  private final static String HOMEPROGRAMS = "SYS500XF";
  private final static String HOMEPANELX = "PANEL0";
  private final static String HOMEPANELS = "PANEL01";
  private final static int MAXDEATHSCREENTRIES = 100;

  static private boolean loaded;

  private boolean isBusy = true;
  private String orgInstructionName = "";
  private long usedCnt;
  protected FactSock bpcsFS;
  private Nug curMsgClass;
  protected MsgXCtrl msgXCtrl;
  private Nug lastBobsBack;
  private Nug retMsg;
  private String gateway;
  private Nug curMap;
  protected Nug pbob;
  protected Nug bobsBack;
  private Nug pagent;
  private Nug pcurMth;
  private NugCur nccurMth;
  private NugCur nccurAct;
  private int lastCnt;
  private int actCnt;
  private Nug curPan;
  private Nug curPro;
  private Nug curPanNum;
  private Nug curPanName;
  private int lastActCnt;
  private Nug lastCurPro;
  private Nug lastCurPan;
  private NugCur nclastCurAct;
  private Nug lastCurPanNum;
  private Nug lastCurPanName;
  private Nug lastErrorExit;
  private Nug lastErrorAction;
  private Nug clocateRowLab;
  private Nug curMsg;
  private Nug fullMsg;
  private FormatTranslator cnvFormatTranslator = new FormatTranslator(false);
  private int panelCnt;
  private int F8Cnt;
  private int numberTried;
  boolean privateMode;
  private Nug lastOccurrence;
  private boolean f3or12 = true;
  private Nug errorExit;
  private Nug errorAction;
  private Nug exceptionReturn;
  private boolean allowRepeat = false;
  private Nug lineAlias = lLine;
  protected Nug panelAlias = null;
  boolean webTop = false;
  private Nug defErrorExit = new Nug("F3", lReturn);
  private Nug defErrorAction = new Nug(0, lErrorAction);
  private Nug validateElement;
  private Nug validateElementDef;
  private boolean processInstComplete;
  private String lgpro;
  private String lgpan;
  private Nug lgpanNum;
  private String lgpanName;
  private BobXMe inclBobXMe;
  private BobXMe parentBobXMe;
  private Nug keys;
  private LXBODTranslation LXBODTranslator;
  private Nug modifiedLineNumbers = new Nug();
  private int codepage = -1;
  private int deathScreenTries;
  private NugCur gbooc = new NugCur();
  private NugCur gbobs = new NugCur();
  private NugCur ncfbrcoc = new NugCur();
  private NugCur clancpa = new NugCur();
  private NugCur ncgfk = new NugCur();
  private NugCur functionKeyList = new NugCur();
  private NugCur haincpi = new NugCur();
  private NugCur ncfullMsg = new NugCur();
  private NugCur ncMsgNick = new NugCur();
  private NugCur nckeys = new NugCur();

  protected boolean inError;
  /** Identifier of this instance; -1 until one is assigned. */
  protected long id = -1;
  protected long reqIns;
  protected long relIns;

  protected long executions;

  public long getId() {
    return id;
  }

  protected void setId(long x) {
    id = x;
  }

  public long getReqIns() {
    return reqIns;
  }

  protected void setReqIns(long x) {
    reqIns = x;
  }

  protected long incReqIns() {
    // When the increment reaches Long.MAX_VALUE the counter is reset to 0, so the result stays in
    // 0..MAX_VALUE-1. For example, MAX_VALUE-1 goes to 0.
    if ((++reqIns) == Long.MAX_VALUE) {
      reqIns = 0;
    }
    return reqIns;
  }

  public long getRelIns() {
    return relIns;
  }

  protected void setRelIns(long x) {
    relIns = x;
  }

  protected long incRelIns() {
    // This wraps the same way as incReqIns: Long.MAX_VALUE itself is never returned.
    if ((++relIns) == Long.MAX_VALUE) {
      relIns = 0;
    }
    return relIns;
  }

  /** Returns a {@link Nug} labelled Executions holding the number of executions of this instance.
   * @return Nug containing the execution count */
  public Nug getExecutions() {
    // A new Nug is built on each call, so it shows the count only at that moment.
    return new Nug(executions, lExecutions);
  }

  /** Returns the executions so far by this object. */
  public long getExecutionsCnt() {
    return executions;
  }

  /**
   * Increments the execution counter of this instance, wrapping to 0 at Long.MAX_VALUE.
   * @return the new execution count
   */
  public long incExecutions() {
    // Long.MAX_VALUE is never returned; the next increment after MAX_VALUE-1 gives 0.
    if ((++executions) == Long.MAX_VALUE) {
      executions = 0;
    }
    return executions;
  }

  /** Sets the private mode of this instance. @see #getPrivateMode() */
  public void setPrivateMode(boolean x) {
    this.privateMode = x;
  }

  /** True iff this instance is in error.
   * @return inError
   */
  public boolean getError() {
    return inError;
  }

  /** Sets the error state of this instance.
   * @param inError The inError to set
   */
  public void setError(boolean inError) {
    this.inError = inError;
  }

  /** Returns how often this instance has been released from busy state.
   * @return usedCnt
   */
  public long getUsedCnt() {
    return usedCnt;
  }

  /**
   * Returns the orgInstructionName.
   * @return The orgInstructionName
   */
  public String getOrgInstructionName() {
    return orgInstructionName;
  }

  /** Sets the orgInstructionName */
  public void setOrgInstructionName(String x) {
    orgInstructionName = x;
  }

  public boolean getBusy() {
    return isBusy;
  }

  /** Sets the busy state of this instance. Setting it to false counts one more use.
   * @param busy The boolean to store in isBusy
   */
  public void setBusy(boolean busy) {
    if (busy == false) {
      // wrap around once the counter is full
      usedCnt = (usedCnt == Long.MAX_VALUE)
          ? (0)
          : usedCnt + 1;
    }
    isBusy = busy;
  }

  /** Sets the panel alias.
   * @param x the Nug to store in panelAlias
   */
  public void setPanelAlias(Nug x) {
    panelAlias = x;
  }

  /** Returns the panel alias.
   * @return panelAlias
   */
  public Nug getPanelAlias() {
    return panelAlias;
  }

  /** Returns a boolean indicating if the current instance is in private mode.
   */
  public boolean getPrivateMode() {
    return privateMode;
  }

  /** Returns the FactSock used by this instance.
   * @return the FactSock
   */
  public FactSock getBpcsSock() {
    return bpcsFS;
  }

  // Sets the socket, loads the date format and takes over its webTop setting
  public void setBpcsSock(FactSock x) {
    this.bpcsFS = x;
    // The date format is loaded only when a socket is set, and clearing the socket also clears
    // webTop.
    if (bpcsFS != null) {
      getDateFormat();
    }
    if (bpcsFS != null) {
      webTop = bpcsFS.getWebTop();
    }
    else {
      webTop = false;
    }
  }

  public BobXMe getInclBobXMe() {
    return inclBobXMe;
  }

  public void setInclBobXMe(BobXMe x) {
    inclBobXMe = x;
  }

  public BobXMe getParentBobXMe() {
    return parentBobXMe;
  }

  public void setParentBobXMe(BobXMe x) {
    parentBobXMe = x;
  }

  public int getCodepage() {
    return codepage;
  }

  public void setCodepage(int x) {
    codepage = x;
  }

  BobXMe() {
    // The flag is static, so Type 0 and Length 2 are set on the shared lActionField only by the
    // first instance built.
    if (!loaded) {
      lActionField.setIA(lType, 0L);
      lActionField.setIA(lLength, 2L);
      loaded = true;
    }
  } // end constructor

  public void setNumberTried(int tried) {
    this.numberTried = tried;
  }

  public int getNumberTried() {
    return numberTried;
  }

  public void clearBob(Nug cMsg, Nug theClass, Nug fmsg, MsgXCtrl ms,
      Nug theAgent, Nug cmsgClass, Nug retMessage) {
    /* Dont do anything to the bpcsFS */
    this.privateMode = false;
    Nug m;
    panelAlias = null;
    if (theAgent != null && (m = theAgent.getL(lMapping)) != null) {
      setPanelAlias(m.getL(lAlias));
    }

    if (theAgent != null) {
      // The gateway is the agent's Gateway attribute, which defaults to the agent's label. With no
      // agent it is the class label, and with neither it is null.
      gateway = theAgent.getIA(lGateway, theAgent.eLabel().eS());
    }
    else if (theClass != null) {
      gateway = theClass.eLabel().eS();
    }
    else {
      gateway = null;
    }
    // curMsg must be set before makeEnvelope below, because that call clones it.
    this.curMsg = cMsg; // Nug
    fullMsg = fmsg; // The Full message as provided
    boolean go = false;

    processInstComplete = false;
    retMsg = retMessage;
    // A retMessage passed in is kept, since makeEnvelope(null) clones curMsg only while retMsg is
    // still null.
    if (cMsg != null) {
      retMsg = makeEnvelope(null);
    }
    lastBobsBack = null;
    clocateRowLab = null;
    actCnt = 0;
    lastCnt = 0;
    F8Cnt = 0;
    lastOccurrence = null;
    exceptionReturn = null;
    if (cMsg != null) {
      // Empty strings and -1 are the starting values when a message is present. With no message
      // these stay null.
      lastCurPanName = new Nug("");
      lastCurPanNum = new Nug(-1);
      lastCurPro = new Nug("");
    }
    else {
      lastCurPanNum = lastCurPanName = lastCurPro = null;
    }

    msgXCtrl = ms; // MsgXCtrl
    pagent = theAgent; // Nug
    this.curMsgClass = cmsgClass; // Nug
    this.pcurMth = cmsgClass; // Nug

    // use the Actions list of the message class when it has one
    if (cmsgClass != null) {
      Nug actions;
      if ( (actions = cmsgClass.getL(lActions)) != null) {
        this.pcurMth = actions;
      }
      this.nccurMth = this.pcurMth.getNCColl();
    }
    else {
      this.nccurMth = null;
    }
    // nccurMth is set before incAction() runs.
    if (incAction()) {
      go = true;
    }

    if (this.pagent != null) {
      NugCur nc = NugCur.getInst(pagent);
      curMap = nc.getL(lMapping); // Nug
      // The cursor is released right after Mapping is read from it.
      nc.release();
    }
    else {
      curMap = null;
    }

    // The default error action is reset to 0 for every message.
    this.defErrorAction.aI(0);
    // With no first action or no Mapping on the agent, release(true) is called at once.
    if (go == false || curMap == null) {
      release(true);
    }

    this.lineAlias = chkLineAlias();

    this.keys = null;
    this.validateElement = null;
    this.validateElementDef = null;
    this.modifiedLineNumbers.delAll();
    deathScreenTries = 0;
  }

  /**
   * Starts processing: replays the last message of the socket if it has already executed,
   * then waits until the instruction is complete.
   * @return the private mode of this instance
   */
  public boolean jumpStart() {
    // The socket's last message is replayed only after the socket has executed at least once.
    if (bpcsFS != null && bpcsFS.getLastMessage() != null &&
      bpcsFS.getExecutionsCnt() > 0) {
      routeBobMsg(bpcsFS.getLastMessage());
    }
    // If routing has already completed the instruction, the wait is skipped.
    if (processInstComplete == false) {
      waitMonitor();
    }
    return privateMode;
  } // end jumpStart

  /**
   * When content is given, it becomes the envelope or is passed to replL on the existing one.
   * Without content, curMsg is cloned without children, and only if no envelope exists yet.
   */
  private Nug makeEnvelope(Nug creamCheese) {
    if (creamCheese != null) {
      if (retMsg == null) {
        retMsg = creamCheese;
      }
      else {
        retMsg.replL(creamCheese);
      }
      Lug.buzz("BobXMe makeEnvelope", retMsg, "Cream Chees");
    }
    else if (retMsg == null && curMsg != null) {
      retMsg = curMsg.cloneNoKids();
    }
    return retMsg;
  } // end makeEnvelope

  private void retToMsgX(Nug moreStuff) {

    makeEnvelope(moreStuff);
    /* Stop listening on the socket */
    if (bpcsFS != null) {
      // msgXCtrl is removed from the socket's listeners.
      bpcsFS.delRoutSockListener(msgXCtrl);
    }
    // The flag is set before notifyMonitor, so a waiter woken in jumpStart sees the instruction as
    // complete.
    processInstComplete = true;
    notifyMonitor();
  } // end retToMsgX

  public void routeBobMsg(char[] c) {}

}
