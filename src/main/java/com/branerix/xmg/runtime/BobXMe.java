/*
 * Drives one host conversation for one message. clearBob loads the message, the agent mapping and
 * the numbered Actions of a message class, then jumpStart blocks the caller in waitMonitor. Each
 * incoming BobMsg goes to routeBobMsg, which compares its program and panel with the current
 * action chosen by incAction. On a match, processPanel fills the Reply from fullMsg and nwiXSend
 * sends it; errors shown on a panel are matched against the action's Exceptions by hdlBobErrs.
 * Unrecoverable states go through attemptDeath, which puts the top-level instance in private mode
 * and presses exit keys until a home panel appears. release, retToMsgX or a ReplyScreen path sets
 * processInstComplete and wakes the waiter; ActionInclude work runs in a child instance linked
 * through inclBobXMe and parentBobXMe.
 */
package com.branerix.xmg.runtime;
import com.branerix.xmg.nug.FormatTranslator;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import com.branerix.xmg.nug.DecForm;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import com.branerix.xmg.nug.Log;
import java.util.StringTokenizer;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * BobXMe carries one message through a {@link FactSock} session, working through the actions of its
 * message class and building the return envelope.
 */

public class BobXMe implements RoutSockListener {
  /** The <strong>Nug</strong> that contains "return"  **/
//misc labels
    // Statics
  public final static Nug lReturn = Lug.really("Return");
  /**
   * Each label constant comes from Lug.really by name, and the code compares node labels against
   * them with == (for example pbob.eLabel() != lBobMsg in routeBobMsg), so matching depends on
   * Lug.really handing back one shared label object per name.
   */
  public final static Nug lMapping = Lug.really("Mapping");
  /**
   * ActionField is the only label the class changes: the first construction gives it a Type
   * attribute of 0 and a Length attribute of 2.
   */
  public final static Nug lActionField = Lug.really("ActionField");
  public final static Nug lType = Lug.really("Type");
  public final static Nug lLength = Lug.really("Length");
  public final static Nug lGateway = Lug.really("Gateway");
  public final static Nug lLine = Lug.really("Line");
  static public final Nug lErrorAction = Lug.really("ErrorAction");
  static public final Nug lAlias = Lug.really("Alias");
  public final static Nug lActions = Lug.really("Actions");
  public final static Nug lExecutions = Lug.really("Executions");

  /**
   * The three program names pair with the panel names below them (HOMEPROGRAM with HOMEPANEL,
   * HOMEPROGRAMS with HOMEPANELS, HOMEPROGRAMX with HOMEPANELX); routeBobMsg, attemptDeath,
   * hdlPrivateMode and recvHostMsg test the same pairs as string literals to decide that the host
   * is back on a home panel.
   */
  private final static String HOMEPROGRAM = "SYS500D";
  private final static String HOMEPANEL = "SYS50006";
  private final static String HOMEPROGRAMX = "SYS500X1";
  private final static String HOMEPROGRAMS = "SYS500XF";
  private final static String HOMEPANELX = "PANEL0";
  private final static String HOMEPANELS = "PANEL01";
  /**
   * Same bound as the literal 100 in hdlPrivateMode, where the 100th private-mode message stops
   * the key pressing and ends the session.
   */
  private final static int MAXDEATHSCREENTRIES = 100;

  /**
   * Static guard so the constructor sets the ActionField attributes only on the first
   * construction.
   */
  static private boolean loaded;

  /**
   * A new instance starts busy; release ends with setBusy(false), which also counts one use in
   * usedCnt.
   */
  private boolean isBusy = true;
  private String orgInstructionName = "";
  /**
   * Number of times the instance has left the busy state; wraps to 0 instead of passing
   * Long.MAX_VALUE.
   */
  private long usedCnt;
  /** The receiving <strong>FactSock</strong>  */
    //member variables
  protected FactSock bpcsFS;
  /**
   * Message class handed to clearBob; its Actions child, if any, supplies the numbered action
   * list.
   */
  private Nug curMsgClass;
  /** A reference to the MsgXCtrl that one uses to send and
      receive messages    **/
  protected MsgXCtrl msgXCtrl;
  /**
   * Reply sent for the previous panel, saved at the end of processPanel. When it is set together
   * with exceptionReturn, the next processPanel sends only the exception exit. clearBob and
   * release clear it.
   */
  private Nug lastBobsBack;
  /** A reference to the message coming from the XMachine   **/
  private Nug retMsg;
  /**
   * Identity string used when building Object values: the agent's Gateway attribute, falling back
   * to the agent's own label name, then to the message class label name, or null when clearBob
   * gets neither.
   */
  private String gateway;
    // Message context
  private Nug curMap;
  /**
   * BobMsg currently being handled; nwiXSend logs it and chkValidFunctionKey reads its function
   * keys.
   */
  protected Nug pbob;
  /** The message that is sent back   **/
	//blank bob message(s) to be sent to host
  protected Nug bobsBack;
  /**
   * Agent handed to clearBob; its Mapping supplies curMap and panelAlias, and its label name
   * appears in the routeBobMsg log lines.
   */
  private Nug pagent;
  /**
   * List in which actions are looked up: the message class's Actions child when present, otherwise
   * the class itself.
   */
  private Nug pcurMth;
  /**
   * Cursor over pcurMth; incAction looks actions up on it by number, and routeBobMsg also walks it
   * when searching for an unexpected panel.
   */
  private NugCur nccurMth;
  /** A cursor that points to the current action  **/
  private NugCur nccurAct;
  /**
   * Counts replies sent from home or unmatched panels since the last processed panel. routeBobMsg
   * gives up with attemptDeath once it passes 5, sends a raw Enter once it passes 3, and resets it
   * to 0 after processPanel succeeds.
   */
  private int lastCnt;
  /** The current action count  **/
  private int actCnt;
  /** The current panel under process   **/
  private Nug curPan;
  /** The current program under process   **/
  private Nug curPro;
  /** The current panel number under process   **/
  private Nug curPanNum;
  /**
   * Panel name part of the current action: the first five characters of PanelName, or "PANEL" when
   * the name has five characters or fewer. Its number part is curPanNum.
   */
  private Nug curPanName;
  /**
   * The last* fields are a snapshot taken at the start of every processPanel. When the host
   * answers from that same panel with an Error, routeBobMsg copies them back, so the errors are
   * handled against the action that produced the rejected reply.
   */
  private int lastActCnt;
  private Nug lastCurPro;
  private Nug lastCurPan;
  private NugCur nclastCurAct;
  private Nug lastCurPanNum;
  private Nug lastCurPanName;
  private Nug lastErrorExit;
  private Nug lastErrorAction;
  /**
   * Head of the LocateRow Using node, set by hdlBobLoop. routeBobMsg treats a non-null value as a
   * sign that lines are being entered in a loop, so an unhandled error can drop the failing line
   * and restart at errorAction.
   */
  private Nug clocateRowLab;
  /**
   * Message handed to clearBob; makeEnvelope clones it without children when no return message was
   * supplied.
   */
  private Nug curMsg;
  /**
   * Full inbound message. processPanel and hdlBobLoop consume its lines (labelled lineAlias) or
   * rows as they are written to the host, so whatever remains tells whether more work is left.
   */
  private Nug fullMsg;
  /**
   * Renders bobsBack and pbob into the string form that nwiXSend writes to the socket.
   */
  private FormatTranslator cnvFormatTranslator = new FormatTranslator(false);
  /**
   * Counts routed BobMsgs; wraps to 0 at Integer.MAX_VALUE.
   */
  private int panelCnt;
  private int F8Cnt;
  /**
   * Retry count for an Exceptions entry that has a WaitTime; hdlBobErrs raises it on each retry
   * and resets it to 0 once NumberTries is reached.
   */
  private int numberTried;
  /** Private mode has no messages going to Xmachine **/
	//private or public mode
  boolean privateMode;
    // Task specifics
  private Nug lastOccurrence;
  /**
   * Set when an exit has been taken on death
   */
  private boolean f3or12 = true;
  /**
   * The failure exit to take if we encounter an error
   * when sending this message
   */
  private Nug errorExit;
  /**
   * The default error action
   */
  private Nug errorAction;
  /** Return as a result of processing Bobmsg  **/
  private Nug exceptionReturn;
  /**
   * Whether the current action repeats on the next panel instead of advancing. processPanel resets
   * it to false on each panel, and hdlBobLoop sets it after pressing F8 so the same action runs on
   * the next page.
   */
  private boolean allowRepeat = false;
	/**
	 * Static labels are set when the class loads, so lLine already has its value here.
	 */
    // Data
  private Nug lineAlias = lLine;
  /**
   * The agent's Mapping Alias node; chkLineAlias reads its Line entry to choose lineAlias.
   */
  protected Nug panelAlias = null;
  /**
   * Copied from the socket in setBpcsSock; when it is false, translateField strips the '.' from
   * formatted decimals.
   */
  boolean webTop = false;
  /**
   * Exit pressed when an action has no ErrorExit. routeBobMsg copies its value into a new Return
   * node each time instead of handing this node out.
   */
  private Nug defErrorExit = new Nug("F3", lReturn);
  /**
   * Shared node whose number routeBobMsg sets to the current action's number when the action has
   * no ErrorAction, so an error restarts that same action. clearBob and release set it back to 0.
   */
  private Nug defErrorAction = new Nug(0, lErrorAction);
  /**
   * ValidateElement directive of the current action. subFileInsert checks each named xpath against
   * the first value it saw, kept in validateElementDef, and rejects a later line with a different
   * value.
   */
  private Nug validateElement;
  private Nug validateElementDef;
  /**
   * waitMonitor blocks until this is true; retToMsgX, the ReplyScreen and SYS500XF paths in
   * routeBobMsg, and release with sendMsgX set it.
   */
  private boolean processInstComplete;
  /**
   * Program, panel, and split panel name and number parsed from the latest BobMsg by routeBobMsg
   * and overwritten by atPanel; logBobsBack reports them.
   */
  private String lgpro;
  private String lgpan;
  private Nug lgpanNum;
  private String lgpanName;
  /**
   * Child instance that runs an ActionInclude; while it is set, routeBobMsg forwards every message
   * to it. The child's release clears this link in the parent, and this instance's release
   * releases the child without sending.
   */
  private BobXMe inclBobXMe;
  /**
   * The parent BobXMe during nested performs.  Used to do
   * exception processing properly.
   */
  private BobXMe parentBobXMe;
  /**
   * Keys collected by processPanel from its Keys directive; hdlActionInclude copies them into each
   * included line that lacks them.
   */
  private Nug keys;
  /**
   * Created on first use by fetchLxFromSor, isAttribute or fetchSystemVarible, with msgXCtrl's
   * security settings.
   */
  private LXBODTranslation LXBODTranslator;
  /**
   * Records derived LineNumber values, each as its own chain built by setPathValue with
   * completePath, so each number is added at most once. release sorts them into retMsg when retMsg
   * is named Modified.
   */
  private Nug modifiedLineNumbers = new Nug();
  /**
   * Codepage number used by getEncodedLen; -1 and 0 make it count characters instead of encoded
   * bytes.
   */
  private int codepage = -1;
	// count of number of death panel tries.
  private int deathScreenTries;
	//local scratch cursors used by methods
  private NugCur gbooc = new NugCur();
  private NugCur gbobs = new NugCur();
  private NugCur ncfbrcoc = new NugCur();
    // Temporary ephemera
  private NugCur clancpa = new NugCur();
  private NugCur ncgfk = new NugCur();
  private NugCur functionKeyList = new NugCur();
  private NugCur haincpi = new NugCur();
  private NugCur ncfullMsg = new NugCur();
  private NugCur ncMsgNick = new NugCur();
  private NugCur nckeys = new NugCur();

  /**
   * Error flag exposed through getError and setError; only setError changes it in this class.
   */
  protected boolean inError;
  /** Identifier of this instance; -1 until one is assigned. */
  protected long id = -1;
  /**
   * Request and release counters; incReqIns and incRelIns wrap them to 0 at Long.MAX_VALUE.
   */
  protected long reqIns;
  protected long relIns;

  /**
   * Executions counter; incExecutions wraps it the same way.
   */
  protected long executions;
   public static final Nug lField     = Lug.really("Field");
   public static final Nug lValue     = Lug.really("Value");
   public static final Nug lBobMsg    = Lug.really("BobMsg");
  /** The <strong>Nug</strong> that contains "ProgramName"  **/
   public static final Nug lProgramName    = Lug.really("ProgramName");
   public static final Nug lPanelName    = Lug.really("PanelName");
  /** The <strong>Nug</strong> that contains the "reply" message  **/
   public static final Nug lReply    = Lug.really("Reply");
   public static final Nug lError    = Lug.really("Error");
   public static final Nug lAllowRepeat = Lug.really("AllowRepeat");
   public static final Nug lErrorExit = Lug.really("ErrorExit");
   public static final Nug lCnxdata = Lug.really("cnxdata");
   public static final Nug lActionInclude = Lug.really("ActionInclude");
  public static final Nug lWarning = Lug.really("Warning");
  public static final Nug lMessageId = Lug.really("MessageId");
  public static final Nug lTargetId = Lug.really("TargetId");
  public static final Nug lExceptions = Lug.really("Exceptions");
  public static final Nug lIgnore = Lug.really("Ignore");
  public static final Nug lErrorIgnore = Lug.really("ErrorIgnore");
  public static final Nug lErrMsg = Lug.really("ErrMsg");
  public static final Nug lErrMsgId = Lug.really("ErrMsgId");
  public static final Nug lFIRSTLEVEL = Lug.really("FIRSTLEVEL");
  public static final Nug lDerive = Lug.really("Derive");
  public static final Nug lEnabled = Lug.really("Enabled");
  public static final Nug lWaitTime = Lug.really("WaitTime");
  public static final Nug lNumberTries = Lug.really("NumberTries");

	//static declarations
	//labels to use in the braid we're moving around
  public static final Nug lPath = Lug.really("Path");
  public static final Nug lSubfile = Lug.really("Subfile");
  public static final Nug lSubfileLines = Lug.really("SubfileLines");
  public static final Nug lName = Lug.really("Name");
  public static final Nug lObject = Lug.really("Object");
  public static final Nug lAggregate = Lug.really("Aggregate");
  public static final Nug lIgnoreMapping = Lug.really("IgnoreMapping");
  public static final Nug lDetail = Lug.really("Detail");
  public static final Nug lLoop = Lug.really("Loop");
  public static final Nug lBeginAction = Lug.really("BeginAction");
  public static final Nug laccept = Lug.really("Accept");
  public static final Nug lFocusField = Lug.really("FocusField");
  public static final Nug lAcknowledge = Lug.really("Acknowledge");
  public static final Nug lLocateRow = Lug.really("LocateRow");
  public static final Nug lEarlyExit = Lug.really("EarlyExit");
  public static final Nug lForcedValue = Lug.really("ForcedValue");
  public static final Nug lLinePanelLoop = Lug.really("LinePanelLoop");
  public static final Nug lNoTopLine = Lug.really("NoTopLine");
  public static final Nug lAlternateAction = Lug.really("AlternateAction");
  public static final Nug lOldDerive = Lug.really("OldDerive");
  public static final Nug lOldAcknowledge = Lug.really("OldAcknowledge");
  public static final Nug lAddDerived = Lug.really("AddDerived");
  public static final Nug lReference = Lug.really("Reference");
  public static final Nug lKeys = Lug.really("Keys");
  public static final Nug lDateFormat = Lug.really("DateFormat");
  public static final Nug lxpath = Lug.really("xpath");
  public static final Nug lAutomaticLocator = Lug.really("AutomaticLocator");
  public static final Nug lRow = Lug.really("Row");
  public static final Nug lname = Lug.really("name");
  public static final Nug lemptyrow = Lug.really("emptyrow");
  public static final Nug lbreaklines = Lug.really("breaklines");
  public static final Nug ldefaultValue = Lug.really("defaultValue");
  public static final Nug laddInbound = Lug.really("addInbound");
  public static final Nug lValidateElement = Lug.really("ValidateElement");
  public static final Nug lLineNumber = Lug.really("LineNumber");
  public static final Nug lDeleteThis = Lug.really("DeleteThis");
	public static final Nug lOccurrence = Lug.really("Occurrence");

	public static final Nug lUsing = Lug.really("Using");

	public static final Nug lIndex = Lug.really("Index");
	public static final Nug lPrecision = Lug.really("Precision");
	public static final Nug lRemove = Lug.really("Remove");
	public static final Nug lDataType = Lug.really("DataType");
	public static final Nug lOccurrenceIndex = Lug.really("OccurrenceIndex");
	public static final Nug lRowLocate = Lug.really("RowLocate");
	public static final Nug lAdditionalRows = Lug.really("AdditionalRows");
	public static final Nug llocateEmptyRow = Lug.really("locateEmptyRow");
	public static final Nug lmultipleOccurrences = Lug.Really("multipleOccurrences");
  public static final Nug lClass = Lug.really("Class");
  public static final Nug lChanged = Lug.really("Changed");
  public static final Nug lTranslate = Lug.really("Translate");
  public static final Nug lTo = Lug.really("To");
  /**
   * Value given to the Subfile node that subFileInsert adds to the reply.
   */
  public static final Nug lUSubfile = Lug.really("_s_u_b_f_i_l_e_");
  public static final Nug lReadOnly = Lug.really("ReadOnly");
  public static final Nug lDbType = Lug.really("DbType");
  public static final Nug lAttribute = Lug.really("Attribute");
  public static final Nug lEnumerations = Lug.really("Enumerations");
  public static final Nug ltranslate = Lug.really("translate");
  public static final Nug lvalue = Lug.really("value");
  public static final Nug ltruncateallowed = Lug.really("truncateallowed");
  public static final Nug lExecuteInstruction = Lug.really("ExecuteInstruction");
  public static final Nug lConcatenation = Lug.really("Concatenation");
  public static final Nug lreject = Lug.really("reject");
  public static final Nug lmessageId = Lug.really("messageId");


  /**
   * Shared buffer for translateField's concatenations and padded output; each use starts with
   * setLength(0).
   */
  StringBuffer tfb = new StringBuffer();
  /**
   * Writer chain built by the first getEncodedLen call that has a real codepage, and reused
   * afterwards. sbaos is reset after each measurement, so it holds only one string's bytes at a
   * time.
   */
  ByteArrayOutputStream sbaos;
  OutputStreamWriter sosw;
  BufferedWriter sbw;

    /**
     * Scheme attributes that hdlAcks strips from an acknowledged value before copying it into the
     * return message.
     */
    public static final Nug

    lschemeAgencyID = Lug.really("schemeAgencyID"),
    lschemeAgencyName = Lug.really("schemeAgencyName"),
    lschemeName = Lug.really("schemeName");
    public final static Nug lFunctionKey = Lug.really("FunctionKey");
    public final static Nug lKey = Lug.really("Key");
    public final static Nug lActionType = Lug.really("ActionType");
    public final static Nug lactionType = Lug.really("actionType");
    public static final Nug lPathDefinition = Lug.really("PathDefinition");
    public static final Nug lEqual = Lug.really("Equal");
    public static final Nug lexecuteProgram = Lug.really("executeProgram");
    public static final Nug lmethod = Lug.really("method");
    public static final Nug lfield = Lug.really("field");
    public static final Nug ltype = Lug.really("type");
	public final static Nug lSendAddress = Lug.really("SendAddress");
	public final static Nug lAddress = Lug.really("Address");
	public final static Nug lChannel = Lug.really("Channel");
	public final static Nug lFlip = Lug.really("Flip");
	public final static Nug lInstant = Lug.really("Instant");
	public final static Nug lEnvelope = Lug.really("Envelope");
	public final static Nug lMsg = Lug.really("Msg");
	public final static Nug lTransactions = Lug.really("Transactions");
	public final static Nug lOrder = Lug.really("Order");
	public final static Nug lLabel = Lug.really("Label");
	public final static Nug lSequence = Lug.really("Sequence");
	public final static Nug lReturnCode = Lug.really("ReturnCode");
	public final static Nug lAgent = Lug.really("Agent");
	public final static Nug lbobClass = Lug.really("BobClass");
	public final static Nug lData = Lug.really("Data");
	public final static Nug lkeyProperties = Lug.really("KeyProperties");
	public final static Nug lException = Lug.really("Exception");
	public final static Nug leditcode = Lug.really("EditCode");
	public final static Nug lprecision = Lug.really("Precision");
	public final static Nug lRemoveLine = Lug.really("RemoveLine");
	public final static String BOB = "BOB";
	public final static String REC = "BobXMe";
	public final static String SEN = "BobXMe";
	public final static String UNK = "UNKNOWN";
	public final static String SP = " ";
	public final static Nug lMsgData = Lug.really("MsgData");
	public final static Nug lBobLoop = Lug.really("BobLoop");
	public final static Nug lReturnAddress = Lug.really("ReturnAddress");
	public final static Nug lActionCode = Lug.really("ActionCode");	
	public final static Nug lxpath1 = Lug.really("xpath1");
	public final static Nug lEnumeration = Lug.really("Enumeration");
	public final static Nug lExecute = Lug.really("Execute");
	public final static Nug lIsWebService = Lug.really("IsWebService");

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
    // Increment first, then wrap: a counter at Long.MAX_VALUE - 1 becomes Long.MAX_VALUE and is
    // set to 0, so MAX_VALUE itself is never returned.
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
    // Same wrap as incReqIns: reaching Long.MAX_VALUE yields 0.
    if ((++relIns) == Long.MAX_VALUE) {
      relIns = 0;
    }
    return relIns;
  }

  /** Returns a {@link Nug} labelled Executions holding the number of executions of this instance.
   * @return Nug containing the execution count */
  public Nug getExecutions() {
    // A fresh Nug on each call, so callers may keep or change it without touching the counter.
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
    // Same wrap: an increment that reaches Long.MAX_VALUE stores and returns 0.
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
    // Only a request for false counts a use, so calling setBusy(false) twice counts twice.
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
    if (bpcsFS != null) {
      // Called for its side effect: getDateFormat reaches getDecimalSeparator, which stores the
      // region's date format on the socket. The returned number is dropped.
      getDateFormat();
    }
    if (bpcsFS != null) {
      // webTop follows the socket, and is false when no socket is set.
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
    // One-time label setup; later constructions skip it.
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
    // Only the Alias under the agent's Mapping becomes panelAlias; without a Mapping it stays
    // null.
    if (theAgent != null && (m = theAgent.getL(lMapping)) != null) {
      setPanelAlias(m.getL(lAlias));
    }

    // The agent's Gateway attribute wins, and its default is the agent's own label name.
    if (theAgent != null) {
      gateway = theAgent.getIA(lGateway, theAgent.eLabel().eS());
    }
    else if (theClass != null) {
      gateway = theClass.eLabel().eS();
    }
    else {
      gateway = null;
    }
    this.curMsg = cMsg; // Nug
    fullMsg = fmsg; // The Full message as provided
    boolean go = false;

    processInstComplete = false;
    // retMsg is first set to the supplied return message, so the makeEnvelope call below clones
    // cMsg only when none was supplied. An included instance receives its parent's retMsg here and
    // writes into the same envelope.
    retMsg = retMessage;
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
    // With a message, the snapshot fields start as empty strings and -1, so routeBobMsg can
    // compare against them before processPanel has ever run.
    if (cMsg != null) {
      lastCurPanName = new Nug("");
      lastCurPanNum = new Nug(-1);
      lastCurPro = new Nug("");
    }
    else {
      lastCurPanNum = lastCurPanName = lastCurPro = null;
    }

    // msgXCtrl receives the reported errors and is the listener that retToMsgX removes from the
    // socket.
    msgXCtrl = ms; // MsgXCtrl
    pagent = theAgent; // Nug
    this.curMsgClass = cmsgClass; // Nug
    // The class itself is the action list unless it has an Actions child.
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
    // actCnt is 0 here, so incAction loads action "1"; go stays false when there is no such action
    // or it lacks a program or panel.
    if (incAction()) {
      go = true;
    }

    if (this.pagent != null) {
      NugCur nc = NugCur.getInst(pagent);
      curMap = nc.getL(lMapping); // Nug
      nc.release();
    }
    else {
      curMap = null;
    }

    // The shared default-action node starts at 0 for each message.
    this.defErrorAction.aI(0);
    // Nothing to do without a first action or a mapping: release(true) ends the instance and wakes
    // any waiter.
    if (go == false || curMap == null) {
      release(true);
    }

    // lineAlias is recomputed after panelAlias is set above, so a Line Alias in the agent mapping
    // takes effect for this message.
    this.lineAlias = chkLineAlias();

    // Keys and validation memory from a previous message are dropped.
    this.keys = null;
    this.validateElement = null;
    this.validateElementDef = null;
    // Line-number records belong to one message and are emptied each time.
    this.modifiedLineNumbers.delAll();
    deathScreenTries = 0;
  }

  /**
   * Starts processing: replays the last message of the socket if it has already executed,
   * then waits until the instruction is complete.
   * @return the private mode of this instance
   */
  public boolean jumpStart() {
    // A socket that has executed before sits on some panel from its earlier use. Its last message
    // is routed at once, so work starts from that panel without waiting for new host input;
    // otherwise the call only waits.
    if (bpcsFS != null && bpcsFS.getLastMessage() != null &&
      bpcsFS.getExecutionsCnt() > 0) {
      routeBobMsg(bpcsFS.getLastMessage());
    }
    if (processInstComplete == false) {
      // Blocks the calling thread until a reply path sets processInstComplete.
      waitMonitor();
    }
    return privateMode;
  } // end jumpStart

  private Nug makeEnvelope(Nug creamCheese) {
    // Given a node: it becomes the envelope when none exists, otherwise it is merged in with
    // replL.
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
      // Without a node, the envelope is made once, as a childless clone of the current message;
      // later calls return the same retMsg.
      retMsg = curMsg.cloneNoKids();
    }
    return retMsg;
  } // end makeEnvelope

  private void retToMsgX(Nug moreStuff) {

    makeEnvelope(moreStuff);
    /* Stop listening on the socket */
    if (bpcsFS != null) {
      // The socket stops delivering to msgXCtrl before the result is announced.
      bpcsFS.delRoutSockListener(msgXCtrl);
    }
    // Flag first, then notify: waitMonitor rechecks the flag after every wake-up.
    processInstComplete = true;
    notifyMonitor();
  } // end retToMsgX

  /**
   * Character input isn't handled here; only the Nug form routes messages.
   */
  public void routeBobMsg(char[] c) {}
/**
 * Matches incoming Bob messages against the actions of the current method and
 * answers them.
 */
   

	public void routeBobMsg(Nug x) {
		int fiveCnt =0;
		// handledErrors ends false only when hdlBobErrs leaves an error unmatched.
		boolean handledErrors = true;
		// sndMsgX is cleared for a nested instance, so only the top-level instance returns the
		// envelope. parentBob keeps the parent because release clears parentBobXMe.
		boolean sndMsgX = true;
		BobXMe parentBob = null;
		NugCur pcurMth;
		Nug cm;
		NugCur nccm = null;
		NugCur ncbob = null;
		
		
		boolean hasActionInclude = (nccurAct != null ? nccurAct.getL(lActionInclude) != null : false); 
		
		
		// Parsed names are reset per message and refilled below from ProgramName and PanelName.
		lgpanName = null;
		lgpro = null;
		lgpan = null;
		lgpanNum = null;
		
		
		
		// An active include child receives the message. When the child releases, it clears this
		// link, so later messages come back here.
		if(inclBobXMe != null) {
			inclBobXMe.routeBobMsg(x);
			return;
		} if(privateMode) {
			// In private mode the instance is only escaping to a home panel; hdlPrivateMode
			// presses keys until it gets there.
			hdlPrivateMode(x);
			return;
		}
		
		// Accepts either a BobMsg or a node holding one as a child.
		pbob = x;
		
		
		if(bpcsFS.isWebService) pbob.diagnose();
		
		
		if(pbob.eLabel() != lBobMsg)
    		pbob = x.getL(lBobMsg);
		
		 if((pbob != null) &&
    		(pbob.eLabel() == lBobMsg)
    		) {
		 	
		 	// A new empty Reply is started for every BobMsg; nwiXSend sets bobsBack to null after
		 	// each send.
		 	bobsBack = new Nug("",lReply);
		 		
		 	
		 	logBob(pbob);
		 	
		 	panelCnt++;
		 	if(panelCnt == Integer.MAX_VALUE) {
		 		panelCnt = 0;
		 	}
		 	
		 	  // No current action means the list has run out, or the next action lacks a program
		 	  // or panel, so the instance is done. A nested instance releases without sending and
		 	  // hands the same message back to its parent, which matches it against its own
		 	  // actions.
		 	  if((curPro == null) || (curPan == null)) {	 
		 		 
		 		 if (parentBobXMe != null) {
		 			sndMsgX = false;
		 			parentBob = parentBobXMe;
		 		 }
		 		 
		 		release(sndMsgX);
		 		if(parentBob != null) {
		 			parentBob.routeBobMsg(x);
		 		}
		    }  
		 	  else { 
		 		
		 		 
		 		  if(pbob != null) {
		 			  ncbob = pbob.getNCColl();	
		 			  
		 								    			
		 			  //Match Panelcodes
		 			  Nug proName = pbob.getIA(lProgramName);
		 			  Nug panName = pbob.getIA(lPanelName);
		 			  Nug bobErr;
		 			  
		 			  // A message without a program or panel name ends the session: the socket is
		 			  // marked dead, and the host's own Error is reported when present, otherwise
		 			  // -1003.
		 			  if((panName == null) || (proName == null)) {
		 				  crushBpcs();
		 				  if((bobErr = pbob.getL(lError))  == null) {
		 					 msgXCtrl.reportError(retMsg, -1003, "No Bob Message program name", null);
		 				  } else {
		 					  msgXCtrl.reportError(retMsg, bobErr);
		 				  }
		 				  
		 				  
		 				  if (parentBobXMe != null) {
		 					sndMsgX = false;
		 					parentBob = parentBobXMe;
		 				  	}
					    		
		 				  release(sndMsgX);
		 				  if(parentBob != null) {
		 					 parentBob.routeBobMsg(x);  
		 				  }
		 				  return;
		 				  
					    	
		 			  }
		 			  
		 			  lgpro = proName.eS();
		 			  
		 			  // Panel names are split after five characters: "SYS50006" gives name "SYS50"
		 			  // and number "006". A name of five characters or fewer becomes name "PANEL"
		 			  // with number 0. incAction, atPanel and the action search split the same
		 			  // way, so the parts compare.
		 			  if(((lgpan = panName.eS()) != null ) && (
		 				 (lgpan.length() <= 5)
		 				 ) 
		 				 ){
		 				  lgpanNum = new Nug(0);
		 				  lgpanName = "PANEL";
		 			  } else {
		 				 lgpanNum = new Nug(lgpan.substring(5, lgpan.length()));
		 				 lgpanName = lgpan.substring(0,5); 
		 			  }
		 		    //Match Panelcodes Done
		 			  
		 			  
		 		    Lug.buzz("BobXMe.routeBobMsg ","CurPro:" +
		 					lgpro + 
		 					": CurPan:" +
		 					lgpanName+ ":" +
		 					lgpanNum.eI() +
		 					":WanPro:" + 
		 					curPro.eS() + 
		 					": WantPan:" +
		 					curPanName.eS() + ":"+
		 					curPanNum.eI() +
		 					": Act: "+
		 					actCnt + " " +
		 					pagent.eLabel().eS());
		 			
		 			
		 			// Home programs: the host is on a menu, either before the first action or
		 			// after a program ended. The branches run in order, so the more-than-5 check
		 			// wins over everything below it.
		 			if(lgpro.equals("SYS500D") ||
		 						lgpro.equals("SYS500XF") ||
		 						lgpro.equals("SYS500X1")
		 			) {
		 				// More than five unproductive replies in a row: give up with -1000 and an
		 				// exit through attemptDeath.
		 				if(lastCnt > 5) {
		 					msgXCtrl.reportError(retMsg, -1000, null, null);
		 					attemptDeath("HomeProgram > 5", null);
		 					return;
		 				} else if(
		 					(lgpro.equals("SYS500XF")) 
		 					&& (pbob.getL(lError) != null)
		 					) {
	 						
		 					// An Error shown by SYS500XF is reported through hdlBobErrs, and the
		 					// instruction completes with F3 placed in the reply, without a send or
		 					// a release here.
		 					if(bobsBack == null) {
	 	 		 				bobsBack = new Nug("",lReply);
	 	 		 			}
	 	 		 			
		 					bobsBack.insHead(new Nug("F3", lReturn));
	 	 		 			
		 					handledErrors = hdlBobErrs(ncbob, nccurAct);
		 					
		 					processInstComplete = true;
		            		notifyMonitor();
		            		
		            		return;
		 					
		 				} else if(curPro.eS().equalsIgnoreCase("Test")) {
		 					// A target program named Test only checks that the home panel is
		 					// reachable, so the instance releases at once.
		 					release(sndMsgX);
		 					return;
		 				} else if(lastCnt > 3) {
		 					// After more than three tries, a literal Reply pressing Enter goes
		 					// straight to the socket, bypassing bobsBack and nwiXSend, and the try
		 					// is counted.
		 					Lug.buzz("BobXMe", "lastCnt: (<Reply>" +
		 							"(<Return>\"Enter\")"+
		 							"<returncode>\"0\")");
		 					bpcsFS.send("(<Reply>" +
		 							"(<Return>\"Enter\")"+
		 							"<returncode>\"0\")");               		
		 					
		 					lastCnt++;
		 					
		 				}else if(
		 						(lgpan.equals("SYS50006")
		 				|| lgpan.equals("PANEL01") )
		 				                ||
		 				 (lgpan.equals("PANEL0")))
		 				{
		 					// ReplyScreen as the program returns the home panel itself as the
		 					// result.
		 					if(curPro.eS().equalsIgnoreCase("ReplyScreen")) {
			            		makeEnvelope(ncbob.getColl());
			            		processInstComplete = true;
			            		notifyMonitor();
			            		
			            		return;
			            	
			            	} else if(
		 					(curPro != null) && 
		 					(actCnt < 2)
		 					) {
		 			 			
			 			 			if(bobsBack == null) {
			 			 				bobsBack = new Nug("",lReply);
			 			 			}
		 			 			
			 			 			// Only the first action starts a program: its name is typed
			 			 			// into the panel's command field, with F3 instead of enter
			 			 			// when the panel shows an Error.
			 			 			if(pbob.getL(lError) != null) {
			 			 				bobsBack.insHead(new Nug("F3", lReturn));
			 			 			} else {
			 			 				bobsBack.insHead(new Nug("enter", lReturn));
			 			 			}
			 			 			
			 			 			Nug theField;
			 			 			
			 			 			// PANEL0 and PANEL01 take the program name in XPGMN; SYS50006
			 			 			// takes it in xoption.
			 			 			if(lgpan.equals("PANEL01") || lgpan.equals("PANEL0")) {
			 			 				theField = new Nug("XPGMN",lField);
			 			 			} else {
			 			 				theField = new Nug("xoption",lField);
			 			 			}
		 				 			
		 				 			           
		 				 			theField.insHead(new Nug(curPro.eS(),
		 				 					lValue));  
		 				 			// Inserted at the head after the Return, so the field comes
		 				 			// before the key in the reply.
		 				 			bobsBack.insHead(theField);
		 				 			
		 				 			
		 				 			// A failed send reports -1000 and exits.
		 				 			if(nwiXSend() < 0) {
		 				 				msgXCtrl.reportError(retMsg, -1000, null,null);
		 		                		attemptDeath("nwiXSend failure", null);
		 		                		return;
		 		                		
		 		                	}
		 			 			
		 				 			// The program request counts as progress.
		 				 			lastCnt = 0;
		 			 		} else if(actCnt > 1) {
		 			 			boolean done = true;
		 			 			
		 			 			 if (parentBobXMe != null) {
		 							sndMsgX = false;
		 						 }
		 						// Past the first action, the home panel means the program has
		 						// finished: the instance releases, silently when nested.
		 						release(sndMsgX);
		 				 			
		 			 		} else {
		 			 			attemptDeath("Route Sock Default" ,pbob);
		 			 		}
		 				} else {
		 					if(bobsBack == null) {
		 						bobsBack = new Nug("",lReply);
		 					}
		 					
		 					// Any other panel of a home program gets Enter, and the try is
		 					// counted.
		 					bobsBack.insHead(new Nug("Enter", lReturn));
		 					nwiXSend();
		 					lastCnt++;
		 					fiveCnt = 0;
		 				}
		 			} else {
		 				Nug doofis400;
		 				
		 				// A panel with no Field children is treated as a look-ahead screen and
		 				// just gets Enter (the else branch at the end).
		 				if((doofis400 = ncbob.getL(lField)) != null) {
		 					
		 					// The action's ErrorExit, or an F3 Return copied from defErrorExit, is
		 					// the exit taken if this panel fails.
		 					if((errorExit = nccurAct.getL(lErrorExit)) == null) {
		 						errorExit = new Nug(defErrorExit.eS(), lReturn);
		 					}
		 					
		 					// Without an ErrorAction, the action's own number is used, so a
		 					// failure restarts this action.
		 					if((errorAction = nccurAct.getL(lErrorAction)) == null) {
		 						defErrorAction.aI(nccurAct.getColl().eI());
		 						errorAction = defErrorAction;
		 					}
		 					
		 					// The panel is the one the current action expects.
		 					if(
		 					 (lgpro.equalsIgnoreCase(curPro.eS())) &&
		 					 (lgpanNum.eI() == curPanNum.eI()) &&
		 					 (lgpanName.equalsIgnoreCase(curPanName.eS()))
		 					 ) {
		 						
		 						handledErrors = hdlBobErrs(ncbob, nccurAct);
		 						
		 						Nug nextLine = null;
		 						
		 						// Unhandled error while lines are being entered in a loop: the
		 						// failing line is dropped from fullMsg, and if another line
		 						// remains, the action pointer moves to errorAction. With
		 						// ErrorAction 3, actCnt becomes 2 and incAction loads action "3".
		 						if(	(handledErrors == false) &&
		 								(errorAction != null)  &&
		 								(clocateRowLab != null) &&
		 								((nextLine = fullMsg.getL(lineAlias)) != null)
		 								) {
		 							
		 							fullMsg.del();
		 							
		 							if((nextLine = fullMsg.getL(lineAlias)) != null) {
		 								actCnt = errorAction.eI()-1;
		 								incAction();
		 								handledErrors = true;
		 							}
		 						}
		 						
		 						if(handledErrors == false) {
		 							attemptDeath("handleBobErrs", pbob);
		 						} else if(((cm = nccurAct.getL(lReturn)) != null) &&
		 								(cm.eS().equalsIgnoreCase("END"))) {
		 							
		 							// A Return of END marks the last action: the instance finishes
		 							// without sending another reply.
		 							if (parentBobXMe != null) {
		 								sndMsgX = false;
		 							}
		 							release(sndMsgX);
		 							return;
		 						} else {
		 							
		 							Nug processResponce;  	
		 							
		 							// processPanel fills bobsBack; null means the panel couldn't
		 							// be mapped or was handed to an include child.
		 							if			(
		 									(processResponce = processPanel(ncbob)) 
		 									!= null) {
		 								
		 								lastCnt = 0;
		 								
		 								
		 								// A reply with nothing in it means there is nothing to
		 								// type: the panel itself becomes the result and the waiter
		 								// is woken.
		 								if(bobsBack.getHead() == null) {
		 									makeEnvelope(ncbob.getColl());
		 									processInstComplete = true;
		 									notifyMonitor();
		 									return;
		 								} else  {
		 									// The reply is sent, then the action advances unless
		 									// an AllowRepeat element says it should run again on
		 									// the next panel.
		 									nwiXSend();
		 									
		 									if((cm = nccurAct.getL(lAllowRepeat)) != null) {
		 										allowRepeat = cm.eBoo();
		 									}
		 									
		 									if(allowRepeat == false) {
		 										incAction();
		 									}	
		 								}
		 							}  else if((processResponce == null)
		 									&& (inclBobXMe != null)) {
		 								
		 								// An include child now owns the routing and will answer
		 								// the host.
		 								return;
		 								
		 								
		 							} else if(
		 									(processResponce == null)
		 									&& (nccurAct.getL(lActionInclude) != null)) {
		 								
		 								// An ActionInclude that produced no reply: search forward
		 								// for an action matching this panel, otherwise exit.
		 								if(!attemptFindProgram(
		 										x,
		 										lgpro,
		 										lgpan, 
		 										lgpanNum, 
		 										lgpanName, nccm)) {
		 									attemptDeath("Default Action", pbob);
		 								}
		 							} else {
		 								attemptDeath("Default Action", pbob);
		 							}
		 						}
		 					}
		 					else if(
		 							(lgpro.equalsIgnoreCase(lastCurPro.eS())) &&
		 							(lgpanNum.eI() == lastCurPanNum.eI()) &&
		 							(lgpanName.equalsIgnoreCase(lastCurPanName.eS())) &&
		 							((cm = ncbob.getL(lError)) != null) 
		 							) {
		 						// The host answered from the panel of the previous reply with an
		 						// Error, so that reply was rejected. The snapshot from that
		 						// processPanel is restored and its errors are handled against that
		 						// action.
		 						actCnt = lastActCnt;
		 						
		 						curPro = lastCurPro;
		 						curPan = lastCurPan;
		 						nccurAct = nclastCurAct;
		 						
		 						curPanNum = lastCurPanNum;
		 						curPanName = lastCurPanName;
		 						
		 						errorExit = lastErrorExit;
		 						errorAction = lastErrorAction;
		 						
		 						handledErrors = hdlBobErrs(ncbob, nccurAct);
		 						
		 						Nug nextLine = null;
		 						
		 						if(	(handledErrors == false) &&
		 								(errorAction != null)  &&
		 								(clocateRowLab != null) &&
		 								((nextLine = fullMsg.getL(lineAlias)) != null)
		 								) {
		 							
		 							fullMsg.del();
		 							
		 							if((nextLine = fullMsg.getL(lineAlias)) != null) {
		 								actCnt = errorAction.eI()-1;
		 								incAction();
		 								handledErrors = true;
		 								// On this path the reply is sent right after the failing
		 								// line is skipped.
		 								nwiXSend();
		 							} else {
		 								attemptDeath("handleBobErrs", pbob);
		 							}
		 							
		 						} else if(handledErrors == false) {
		 							attemptDeath("handleBobErrs", pbob);
		 						} else {
		 							Nug processResponce;  	
		 							
		 							if((processResponce = processPanel(ncbob)) != null) {
		 								
		 								lastCnt = 0;
		 								nwiXSend();
		 								
		 								if((cm = nccurAct.getL(lAllowRepeat)) != null) {
		 									allowRepeat = cm.eBoo();
		 								}
		 								
		 								if(allowRepeat == false) {
		 									incAction();
		 								}
		 							} else if((processResponce == null)
		 									&& (inclBobXMe != null)) {
		 								
		 								return;
		 								
		 								
		 							} else if((processResponce == null)
		 									&& (nccurAct.getL(lActionInclude) != null)) {
		 								
		 								attemptFindProgram(x,
		 										lgpro,
		 										lgpan, 
		 										lgpanNum, 
		 										lgpanName, nccm);
		 							} else {
		 								attemptDeath("BobXMe routeBobMsg Default Action", pbob);
		 							}
		 							
		 							
		 						}
		 					}  else { 
		 						
		 						// Neither the expected panel nor the previous one: unless the
		 						// target is ReplyScreen, look for an action that names this panel.
		 						if(curPro.eS().equalsIgnoreCase("ReplyScreen")) {
		 							
		 							makeEnvelope(ncbob.getColl());
		 							processInstComplete = true;
		 							notifyMonitor();
		 							
		 							return;
		 						} else {
		 							// Look through the method's actions for the received program and panel,
		 							// wrapping around to the beginning once.
		 							boolean done = false;
		 							boolean fromBegining = false;
		 							// The search continues from the method cursor's current
		 							// position and wraps to the start once. A match sets actCnt
		 							// one below its number, so attemptFindProgram's first
		 							// incAction lands on it.
		 							pcurMth = nccurMth;
		 							
		 							cm = pcurMth.getNext();
		 							
		 							while((!done) && (cm != null)) {
		 								
		 								Nug capro, capan;
		 								
		 								Nug capanNum;
		 								String	 capanName;
		 								
		 								
		 								if(((capro = cm.getL(lProgramName)) != null) &&
		 										((capan = cm.getL(lPanelName)) != null)
		 										) {
		 									// Same five-character split as for the incoming panel.
		 									if(capan.eS().length() > 5) {
		 										capanNum = new Nug(capan.eS().substring(5, capan.eS().length()));
		 										capanName = capan.eS().substring(0,5); 
		 									} else {
		 										capanNum = new Nug(0);
		 										capanName = "PANEL";
		 									} 
		 									
		 									Lug.buzz("BobXMe.routeBobMsg S",
		 											"CmpPro:"+capro.eS()
		 											+": CmpPan:" +
		 											capanName + ":" +
		 											capanNum.eI() +
		 											":WanPro: "+lgpro+": WantPan: " + 
		 											lgpanName+ ":"+lgpanNum.eI() + ": Act:" + cm.eI() + " "
		 											+pagent.eLabel().eS());
		 									
		 									if(		
		 											(capro.eS().equalsIgnoreCase(lgpro)) &&
		 											(capanNum.eI() == lgpanNum.eI()) &&
		 											(capanName.equalsIgnoreCase(lgpanName))				
		 											) {
		 										actCnt = cm.eI()-1;
		 										
		 										done = true;
		 									}
		 								} 
		 								
		 								
		 								// At the end of the list the cursor is cleared and the
		 								// walk restarts from the first action; fromBegining allows
		 								// this only once, so the loop ends.
		 								if((!done) && ((cm = pcurMth.getNext()) == null) &&
		 										(fromBegining == false)) {
		 									
		 									fromBegining = true;
		 									
		 									nccurMth.clear();
		 									pcurMth = nccurMth;
		 									
		 									cm = pcurMth.getNext();
		 								}
		 								
		 							}
		 							
		 							// attemptFindProgram advances from actCnt to the matching
		 							// action and routes this message again; the instance exits if
		 							// nothing matches.
		 							if(!attemptFindProgram(x,
		 									lgpro,
		 									lgpan, 
		 									lgpanNum, 
		 									lgpanName, nccm)) {
		 								attemptDeath("attemptFindProgram", pbob);
		 							}
		 							
		 							// The unexpected panel counts toward the lastCnt limits.
		 							lastCnt ++;  	
		 						}
		 					}
		 				} else {
		 					// Look-ahead screen: Enter is pressed without counting it in lastCnt.
		 					Lug.buzz("BobXMe", "Look ahead screen");
		 					if(bobsBack == null) {
		 						bobsBack = new Nug("",lReply);
		 					}
		 					
		 					bobsBack.insHead(new Nug("enter", lReturn));
		 					
		 					nwiXSend();
		 				}
		 			}
		    		}
		    	}
		    } else if(x.eLabel() != lCnxdata){
		    	
		    	// Input that is neither a BobMsg nor connection data is reported as -1005.
		    	msgXCtrl.reportError(retMsg, -1005, "No Bob Msg", null);
		    	Lug.buzz("routeBobMsg", x, "No Bob Msg");
		    }
	}
	
	
	/**
	 * Moves to the next action: actCnt is incremented first, then the action whose value is that
	 * number is looked up. Returns true only when the action has both ProgramName and PanelName;
	 * in every other case curPro or curPan stays null, which routeBobMsg treats as the end of the
	 * work.
	 */
	private boolean incAction() {
		boolean r = false;

		// Current action state is cleared first, so a failed lookup can't leave the previous
		// action in place.
		curPan = null;
		curPro = null;
		curPanNum = null;
		nccurAct = null;
		Nug pcurAct;
		
		// actCnt grows even when no action has that number; with actCnt 2 the lookup is for "3".
		if((nccurMth != null)
			&&	((pcurAct = nccurMth.getStr(Integer.toString(++actCnt), true)) != null)
			 ) {
			
			nccurAct =  pcurAct.getNCColl();
			
			curPro = nccurAct.getL(lProgramName);
			
			// "SYS50006" becomes curPanName "SYS50" and curPanNum "006"; short or missing panel
			// names become PANEL and 0.
			if(((curPan = nccurAct.getL(lPanelName)) != null) &&
					 (curPan.eS().length() > 5) ) {
				curPanNum = new Nug(curPan.eS().substring(5, curPan.eS().length()));
				curPanName = new Nug(curPan.eS().substring(0,5)); 
			} else {
				curPanNum = new Nug(0);
				curPanName = new Nug("PANEL");
			} 
			
			
			if((curPro  == null) || (curPan  == null) ) {

					// An action that exists but lacks a program or panel returns false just like a
					// missing one; only the log differs.
					Lug.buzz("BobXMe", "Warning, reached NULL panel and/orr program action: " + actCnt);
					
					if(curPro  == null) {
						 Lug.buzz("BobXMe", "Program is NULL");
					} else {
						 Lug.buzz("BobXMe", "Program " + curPro.eS());
					}
					
					if(curPan  == null) {
						 Lug.buzz("BobXMe", "Panel is NULL");
					 } else {
						 Lug.buzz("BobXMe", "Panel " + curPan.eS());
					 }
				
			}  else {
				r = true;
				
				Lug.buzz("BobXMe","Increment to: "+ 
			    			curPro.eS() + " " +
			    			curPan.eS() + " : " +
			    			curPanName.eS() + ":" +
			    			curPanNum.eI() + " inc: " + 
			    			actCnt);
			}
		} else {
			Lug.buzz("BobXMe", "ActCnt was found null " + actCnt);
		}
		
		
		return(r);
	}
	
	/**
	 * Searches forward from the current action for one whose program, panel number and panel name
	 * match, and routes the message again when one is found. Each non-matching action is skipped
	 * with incAction, so the search also consumes actions. On failure nccurAct is set to
	 * ncpossibleAction; the routeBobMsg callers pass nccm, a local that stays null there, and then
	 * exit with attemptDeath.
	 */
	private boolean attemptFindProgram(Nug x, 
			String pro,
			String pan, 
			Nug panNum, 
			String panName, 
			NugCur ncpossibleAction) {
		boolean r = false;
		
		if((pro != null ) && (pan != null)) {
			Lug.buzz("BobXMe", "Searching for " + pro + " : " + pan);
			
			// Loops while incAction succeeds and the new action doesn't match; it stops on a match
			// or when the list runs out.
			while(incAction() &&
		    		(
		    		(curPro.eS().equalsIgnoreCase(pro))
		    			&&
		    		(panNum.eI() == curPanNum.eI()) &&
		    		(panName.equalsIgnoreCase(curPanName.eS()))				
		    		
		    ) != true) {
				//Panels Dont Match
		    	Lug.buzz("BobXMe", "List Pro " + 
		    			curPro.eS() + " : " +
		    			curPan.eS() + ":" +
		    			curPanNum.eI() );
		    	
			
			}
			
			// Both null after the loop means the list ran out.
			if((curPro  == null) || (curPan  == null) ) {
				nccurAct = ncpossibleAction;
			} else {
					// Recursion: routeBobMsg runs again with the new action current and handles
					// the panel normally.
					routeBobMsg(x); //run again with the new action
					r = true;
			   }
		} 
		
		return(r);
	}
//------------------------------------------------------------
  /*
   * Handle bob errors.  If the return Nugget is the same as
   * the exceptionHandler Exit then ignore it
   *
   *@param ncbob - The nuggetCursor containing the Errors
   */
  private boolean hdlBobErrs(NugCur ncbob, NugCur nclcurAct) {
    Nug foundErr=null,bobErr ;
    Nug cIgnore=null;
    Nug eAction=null;
    int updActionCnt=-1;

    boolean r=true;
    // exceptionReturn is recomputed on every call; attemptDeath and processPanel read it
    // afterwards.
    exceptionReturn=null;

    int unHandledCnt=0;

    // The current action's Exceptions list holds the entries that errors are matched against.
    Nug exceptions = nclcurAct.getL(lExceptions);
    NugCur ncex = NugCur.getInst(exceptions);
    NugCur ncd = NugCur.getInst();

    // Each Error is removed from the bob after it is examined (ncbob.del() below), so getL finds
    // the next one and the loop ends when none is left.
    while ((bobErr=ncbob.getL(lError))!=null) {
      // The head attribute of the Error carries the host's detail; its first four characters say
      // whether the error concerns a line.
      Nug badSeed =
          bobErr.getInstaTellMe().getHead();
       String itz = badSeed.eS().length() >= 4 ? badSeed.eS().substring(0,4) : badSeed.eS();
       boolean aLine = itz.equalsIgnoreCase("Line");
      Lug.buzz("BobXMe handleBobErrs Bad Seed",
                badSeed, "");
      // The Exceptions list is searched from its start for each error.
      ncex.clear();
      Nug cErr;
      while((foundErr==null)&&
              ((cErr=ncex.getNext())!=null)){
        Lug.buzz("Bobxme handleBobErrs",cErr, ":"+cErr.eS()+":");
        /*
         * First, see if the msgId matches
         */
        Nug cmsgId=null;
        // Matching order per entry: MessageId equal to the error's value; TargetId contained in
        // the detail; the entry's own value equal to the error's value (with WaitTime retries);
        // then a child named like the detail's label with an equal value.
        if (((cmsgId=cErr.getL(lMessageId))!=null)&&
            (cmsgId.eS().equalsIgnoreCase(
                bobErr.eS()))){

          foundErr=cErr;
        }
        else if ((cmsgId = cErr.getL(lTargetId))!=null) {
          Lug.buzz("BobXMe",cmsgId, "target id");
          int i;
          if ((i=badSeed.eS().indexOf(cmsgId.eS()))>=0) {
            foundErr=cErr;
          }

        }

        else if (cErr.eS().equalsIgnoreCase(bobErr.eS())){
          /*
           * We will find the message id by inspecting
           * the Label in the derive that matches
           * The label from the error
           * But first we check whether a WaitTime
           * has been set; if so, then, we validate the
           * number of times this retry is enabled
           * and the WaitTime
           */
          if (cErr.getL(lWaitTime)==null) {
            foundErr = cErr;
          }
          else {
            // Retries: the thread busy-waits WaitTime milliseconds, and the entry matches until
            // NumberTries is reached. With NumberTries 3, the first three occurrences match
            // (numberTried becomes 1, 2, 3) and the fourth resets numberTried to 0 and stays
            // unmatched.
            long waitT=cErr.getL(lWaitTime).eL();
            int tryMe=cErr.getL(lNumberTries).eI();
            long start = System.currentTimeMillis();

            int numTryed=getNumberTried();

            if (numTryed <= 0) {
              setNumberTried(1);
            }

            long elapseT=0L;
            if (numTryed<tryMe){
              while (elapseT<waitT){
                elapseT = System.currentTimeMillis()-
                               start;

              }
              foundErr=cErr;
              setNumberTried(numTryed+1);
            }
            else {
              setNumberTried(0);
            }
          }

        }
        else if ((cmsgId=cErr.getL(badSeed.eLabel()))!=null){
          // For line errors whose entry value is longer than ten characters, only the text from
          // position 10 on is compared on both sides.
          if (cmsgId.eS().length()>10 && aLine) {
           String cmsh = cmsgId.eS().substring(10,
              cmsgId.eS().length());
            String bcsh = badSeed.eS().substring(10,
               badSeed.eS().length());
            if (cmsh.equalsIgnoreCase(bcsh)){
              foundErr = cErr;
            }
          }
          else {
          if (cmsgId.eS().equalsIgnoreCase(
              badSeed.eS())){
            foundErr = cErr;
          }
         }
        }
      }

      // Removes the Error from the bob so the outer loop advances.
      ncbob.del();
      // An enabled entry (Enabled defaults to true) with Ignore true swallows the error: nothing
      // is reported.
      if ((foundErr!=null)&&(foundErr.getIA(lEnabled, true))&&
          (((cIgnore=foundErr.getL(lIgnore))!=null) &&
           (cIgnore.eBoo()))) {
        /*
         * The error is found, enabled and ignored
         */

      }
      else {

        // An enabled entry with Ignore false downgrades the error to a Warning that keeps its
        // FIRSTLEVEL attribute and ErrMsgId.
        if ((foundErr!=null)&&
            (cIgnore!=null)&&(!cIgnore.eBoo())&&
            (foundErr.getIA(lEnabled, true))){
          Nug n = new Nug(bobErr.eS(),lWarning);
          n.setIA(bobErr.getIA(lFIRSTLEVEL));
          n.insTail(bobErr.getL(lErrMsgId));
          bobErr = n;
        }

        // FIRSTLEVEL moves from attribute to an ErrMsg child. When no ErrMsgId exists, the matched
        // entry's value is added as one, or UMA0000 when nothing matched.
        Nug fl = null;
        if ((fl=bobErr.getInstaTellMe().getL(lFIRSTLEVEL))
             !=null) {
          /*
           * Remove the first level and tag it
           * onto the end
           */
        bobErr.getInstaTellMe().delL(lFIRSTLEVEL);
        fl.aLabel(lErrMsg);
        bobErr.insTail(fl);
        Nug mid;
        if ((mid= bobErr.getL(lErrMsgId))==null){
          if (foundErr!=null) {
            bobErr.insHead(new Nug(foundErr.eS(),
                  lErrMsgId));
          }
          else {
            bobErr.insHead(new Nug("UMA0000",
                 lErrMsgId));
          }
        }
        }

        // Everything that isn't ignored is reported into the return message.
        msgXCtrl.reportError(retMsg, bobErr);

      }
      // Errors change the next action and exit only until the first unmatched error; after that
      // they are just reported.
      if (unHandledCnt==0) {
      if ((foundErr!=null)&&
            (foundErr.getIA(lEnabled, true))) {
        /*
         * We will only take one exception at a time
         */
        /*
         * if there is no action defined and the
         * error was ignored, then it was ok.
         * else, if there is no an action and
         * it wasn't ignored, then this should be a
         * show stopper.
         * else, if there is an action,
         * then there must be an exit otherwise
         * this should be a showstopper
         */
        boolean ignore;
        // Matched entry: its ErrorAction wins, else the default errorAction unless the error is
        // ignored. Its ErrorExit wins unless it equals the action's own Return (then no extra exit
        // is taken), else errorExit unless ignored.
        if ((cIgnore=foundErr.getL(lIgnore))!=null){
          ignore=cIgnore.eBoo();
        }
        else {
          ignore=false;
        }
        if ((eAction=foundErr.getL(lErrorAction))!=null) {
          updActionCnt = eAction.eI();
          /*
           * No need to do anything if there
           * was no action and should be ignored
           */
        }
        else if (!ignore){
          /*
           * otherwised use the default
           */
          updActionCnt = errorAction.eI();
        }
        /*
         * Now to address the exit
         */
        if (((exceptionReturn=foundErr.getL(lErrorExit))!=null)&&
             (exceptionReturn.eS()!=null)&&
               (exceptionReturn.eS().trim().length()>0)){
          /*
           * If the exit is the same as the default
           * return then dont do anything
           */
          Nug defRet;
          if (((defRet=nclcurAct.getL(lReturn))!=null)&&
               (defRet.eS().equalsIgnoreCase(exceptionReturn.eS()))){
            /*
             * The exit is encoded to be the same as the one
             * on the top of the derive
             */
            exceptionReturn=null;
          }
          else {
            exceptionReturn = new Nug(exceptionReturn.eS(),
                                 lReturn);
          }
        }
        else if (!ignore){
          /*
           * Cant be a derive without a fail exit, so use it
           */
          exceptionReturn=errorExit;
        }
        else if (ignore){
          /*
           * This is a dont want to process this
           */
          r=true;
          exceptionReturn=null;
        }
      }
      else {
        /*
         * We are in a world where there was
         * no derive for this error
         */
        if (errorAction!=null)
          updActionCnt=errorAction.eI();
        else
          updActionCnt=0;
        // Unmatched error: the action's ErrorExit, or errorExit, becomes the exit, errorAction (or
        // 0) the next action, and the call reports failure.
        unHandledCnt++;
        if (nclcurAct.getL(lErrorExit)!=null)
          exceptionReturn=nclcurAct.getL(lErrorExit);
        else
          exceptionReturn=errorExit;
        r=false;
      }
   }
 }

    // The jump goes through incAction: updActionCnt 4 sets actCnt to 3 and loads action "4". A
    // value of -1 means no jump.
    if (updActionCnt>=0) {
      actCnt=(updActionCnt-1);
      incAction();
    }

    // On failure, the values listed under any Derive flagged ErrorIgnore are removed from the
    // return message.
    if (!r) {
      /*
       * If error ignore field attributes exist, then
       * we should remove the fields
       */
      nclcurAct.clear();
      Nug c;
      while ((c=nclcurAct.getNext())!=null){
        if ((c.eLabel()==lDerive) &&
             (c.getIA(lErrorIgnore,false))){
          ncd.setColl(c);
          Nug cd;
          while((cd=ncd.getNext())!=null) {
            retMsg.delL(cd.eLabel());
          }
        }
      }
    }

    if (exceptionReturn!=null) {
      Lug.buzz("BobXMe handleBobErrors exception Return " +
                 exceptionReturn.eS()+
                     " unhandled Count "+unHandledCnt);
    }
    ncex.release();
    ncd.release();
    return r;
  }

  /**
   * Respond to an end of file
   * on termination
   */
  private void crushBpcs() {
    Lug.buzz("BobXMe crushBpcs");
    if (bpcsFS!=null) {
      // Marks the socket dead; the caller still reports and releases.
      FactSock.deadSock(bpcsFS);
    }
  }

  /**
   * Release all parents
   */
  protected void releaseChain(boolean mode) {
    // Releases from the top down: the parent chain is handled first, then this instance is
    // released without sending. Only the topmost instance keeps running, switched to the given
    // private mode.
    if (this.parentBobXMe!=null) {
      parentBobXMe.releaseChain(mode);
      release(false);
    }
    else
      privateMode = mode;
  }
/**
 * Get the very first Bob As the XMachine looks
 * down at what works
 *
 */
  public BobXMe getParentBobX() {
    BobXMe bop;
    // Follows the parentBobXMe links up to the top-level instance.
    if (this.parentBobXMe!=null) {
      bop=parentBobXMe.getParentBobX();
    }
    else bop = this;
    return bop;
  }

  /**
   * Attempt to destroy the BOBXMe and get out of Dodge
   *
   */

  public void attemptDeath (String  where, Nug pBob) {
    boolean sndMsgX=true;

    // The top-level instance is fetched before releaseChain, which clears the parent links on its
    // way.
    BobXMe parentBob = getParentBobX();
    Nug peep=null;

    // Without a socket there is nothing to press, so the call only logs.
    if(bpcsFS==null) {
      Lug.buzz("BpcXMe",
                 "Attempting death without FS: "+where);
      return;
    }
    if ((pBob!=null)&&
        (!(pBob.getIA(lProgramName,"").equals("")))) {
      // Already on a home panel: finish normally instead of escaping; only the top-level instance
      // sends the result.
      if (atPanel(pBob, "SYS500D", "SYS50006")||
          atPanel(pBob, "SYS500XF", "PANEL01")||
          atPanel(pBob, "SYS500X1", "PANEL0")) {

        /*
         * We really don't want to die at these panels
         * we had better send the message very soon
         */
        /*
         * The top most BOBXMe is responsible for
         * sending the respons
         *
         */
      
        if (this.parentBobXMe!=null) {
          sndMsgX=false;
        }
        release(sndMsgX);
        return;
      }

      /*
       * The top level BobXMe is the one to
       * do the high level errors
       */
      releaseChain(true);
      // The top-level instance enters private mode, so its following panels go to hdlPrivateMode
      // and recvHostMsg until a home panel appears.
      parentBob.privateMode=true;

      Nug ee;
      // Fills errorExit from the action's ErrorExit when it was left unset.
      if ((errorExit==null)&&(nccurAct!=null)&&
          ((ee=nccurAct.getL(lErrorExit))!=null)) {
        errorExit=new Nug(ee.eS(),
                       lReturn);
      }

      // Clearing the current action makes routeBobMsg treat later messages as finished work.
      curPanNum=null;
      curPan=null;
      curPro=null;
      /*
       * Don't do any indepth checking now.  Just
       * get a good application to be in
       */
      if (this.exceptionReturn!=null) {
        // Key choice: the exit from hdlBobErrs first, then the error exit, and only then a key
        // read from the panel's XFKYL1 field by getDeathKey. Whichever is used is cleared.
        peep = this.exceptionReturn;
        this.exceptionReturn=null;
        this.f3or12=true;
      }
      else if (this.errorExit!=null) {
        peep = this.errorExit;
        this.errorExit=null;
        this.f3or12=true;
      }
      if (peep==null)
        parentBob.attemptF(getDeathKey(pBob));
      else {
        parentBob.attemptF(peep.eS());
      }
      return;
    }
    else {
      Lug.buzz("pBob = null");
    }
    // A message without a program name ends here: socket marked dead and instance released.
    FactSock.deadSock(bpcsFS);
    release(sndMsgX);

  }


  /**
   * Attempt to do an action F<n> and return
   * done
   *
   *
   *@param fwhat  - The Function Key To Pressto exit
   *                Current Panel
   *
   */
  private void attemptF(String fwhat) {
    Lug.buzz("BobXMe","attempt "+fwhat);

    // The key goes at the head of the reply as its Return, then nwiXSend sends it.
    if (bobsBack==null)
      bobsBack = new Nug("", lReply);
    bobsBack.insHead(new Nug(fwhat,lReturn));
    nwiXSend();
  }

  /**
   * Releases each given cursor; every early return in processPanel calls it with all seven
   * cursors.
   */
  private void relCurs(NugCur... ncs) {
    for (NugCur c : ncs)
      c.release();
  }



  // Maps the current panel's fields between the message and the panel, applying the action's directives.
  private Nug processPanel(NugCur ncbob)
  { Nug cline;
    // The result is bobsBack, or null when a field can't be translated, an include takes over, or
    // the row loop fails; routeBobMsg treats null as failure unless an include child took over.
    // Order: snapshot, exception shortcut, include shortcut, directive scan, aliases, field
    // mapping, OldDerive, Keys, Derive, row loop, focus field, then line and loop bookkeeping that
    // sets actCnt.
    Nug curProMap = null;
    Nug curPanMap = null;
    StringBuffer clipped = new StringBuffer();
    boolean findEmptyRow = false;
    Nug locateRow = null;
    Nug bobLoop = null;
    Nug derive = null;
    Nug earlyExit;
    Nug bobLinePanelLoop = null;
    Nug cmf1, cmf2;
    Nug subActionField = null;
    Nug cl, cmf, val, cLabel, nn, x, cAg, cfm, su, ncln;
    Nug na, saveF, coc, field, defaultValue, removeMe, name;
    Nug subfileLines = null;
    boolean oneLineDone, ignoreMapping = false;
    Nug ack = null, cline2, value, cd, cmf3;
    Nug line = null, cf, nextLine, noTopLine = null;
    Nug alternateAction = null, detail = null, keyRef = null;
    NugCur ncl, ncd;
    String sl, whipped;
    Nug a;
    boolean forceit = true, issoamethod;
    Nug label;
    Nug rowPath = null, path, refElement, cnum;
    String writeCharacter;
    boolean adrcMapping, found;
    NugCur nccf, ncoc, nf, ncsu, ncCurPanMap;
    // FocusField is read before the directive scan and is appended last to the reply.
    Nug cFocusField = nccurAct.getL(lFocusField), cmod;
    Nug valueColl = null;
    NugCur oldDerive = null, oldAcknowledge = null;

    // Seven cursors are taken here; every return path releases them.
    ncsu = NugCur.getInst();
    ncoc = NugCur.getInst();
    nf = NugCur.getInst();
    ncCurPanMap = NugCur.getInst();
    nccf = NugCur.getInst();
    ncd = NugCur.getInst();
    ncl = NugCur.getInst();

    //  Cache before processing values for Error Paths
    lastActCnt = actCnt;
    lastCurPro = curPro;
    lastCurPan = curPan;
    nclastCurAct = nccurAct;
    lastCurPanNum = curPanNum;
    lastCurPanName = curPanName;
    lastErrorExit = errorExit;
    lastErrorAction = errorAction;

    // A DateFormat attribute on the panel updates the socket's date order, read later as izpa: 1
    // gives YYMMDD, 3 DDMMYY, and other values MMDDYY.
    if (ncbob.getColl().getIA(lDateFormat) != null)
    { bpcsFS.setZPA(ncbob.getColl().getIA(lDateFormat).eI());
    }
    //   Direct outbound values from execption panel
    if (exceptionReturn != null && lastBobsBack != null)
    { bobsBack = new Nug("", lReply);
      // An exit chosen by hdlBobErrs after a previous reply: the reply carries only that Return,
      // and no field mapping runs.
      bobsBack.replL(exceptionReturn);
      Lug.buzz("BobXMe processPanel Found execption return " + exceptionReturn.eS());
      exceptionReturn = null;
      lastBobsBack = null;
      relCurs(ncsu, ncoc, nf, ncCurPanMap, nccf, ncd, ncl);
      return bobsBack;
    }

    //   process any reference pannels
    if (nccurAct.getL(lActionInclude) != null)
    { hdlActionInclude(ncbob);
      // The panel is handled by an include child; the null result tells routeBobMsg that an
      // include took over.
      relCurs(ncsu, ncoc, nf, ncCurPanMap, nccf, ncd, ncl);
      return null;
    }

    // Each panel starts without repetition; breaklines or an F8 page can set it again.
    allowRepeat = false; // turn allowrepeat off by default
    if ((cfm = nccurAct.getL(lReturn)) != null)
    {
      // An exception exit left without an earlier reply replaces the action's own Return.
      if (exceptionReturn != null)
      {
        bobsBack.insTail(exceptionReturn);
      }
      else
      { bobsBack.insTail(cfm);
      }
    }
    exceptionReturn = null;

    // Program not in the mapping: directives, aliases and field mapping are all skipped, and only
    // the later steps run.
    if ((curProMap = curMap.getStr(curPro.eS(), true)) != null)
    {
      curPanMap = curProMap.getStr(curPan.eS(), true);
      ncCurPanMap.setColl(curPanMap);
      // LocateRow is looked up before the scan, so rowPath is known to the ForcedValue branch
      // however the children are ordered.
      if ((cfm = nccurAct.getL(lLocateRow)) != null)
      { locateRow = cfm;
        rowPath = locateRow.getL(lRow);
      }
      nccurAct.clear();
      while ((cfm = nccurAct.getNext()) != null)
      { if (cfm.eLabel() == lLocateRow)
        { locateRow = cfm;
          rowPath = locateRow.getL(lRow);
          // breaklines: every row value at rowPath is collected and taken out of fullMsg, then
          // each is passed to breakLines with a 50-character limit; findEmptyRow and allowRepeat
          // are set afterwards.
          if (cfm.getIA(lbreaklines, false))
          { if (valueColl == null)
            { valueColl = new Nug((Object)null);
            }
            else
            { valueColl.aO(null);
            }
            if (rowPath != null)
            { Nug holdBreakLines = new Nug();
              while ((cLabel = getPathValue(fullMsg, rowPath, valueColl)) != null)
              {
                holdBreakLines.insTail(cLabel);
                delThisR(fullMsg, cLabel);
              }
              if ((cLabel = holdBreakLines.getHead()) != null)
              {
                while (cLabel != null)
                { breakLines((Nug)valueColl.eO(), cfm, cLabel, 50);
                  cLabel = holdBreakLines.getNext();
                }
                findEmptyRow = true;
                allowRepeat = true;
              }
            }
          }
        }
        else if (cfm.eLabel() == lOldDerive)
          oldDerive = cfm.getNCColl();
        else if (cfm.eLabel() == lOldAcknowledge)
          oldAcknowledge = cfm.getNCColl();
        else if (cfm.eLabel() == lLoop)
          bobLoop = cfm;
        else if (cfm.eLabel() == lEarlyExit)
          earlyExit = cfm;
        else if (cfm.eLabel() == lAutomaticLocator)
        {
          // AutomaticLocator: the map field whose xpath attribute equals the locator's gets value
          // 2 for a Replace instruction and 1 for any other.
          if ((field = fndAttrib(ncCurPanMap, cfm.getIA(lxpath))) != null)
            setPathValue(fullMsg, field, new Nug(orgInstructionName != null && orgInstructionName.equalsIgnoreCase("Replace") ? 2 : 1, field.eLabel()));
        }
        else if (cfm.eLabel() == lForcedValue)
        { if (rowPath == null && cfm.getIA(lLine) != null && fullMsg.getL(lineAlias) == null)
            forceit = false;
          else if (rowPath != null && (cmf3 = getPathValue(fullMsg, rowPath)) == null)
            forceit = false;
          // forceit was cleared above when a Line directive has no line left or rowPath finds no
          // row; once false, the loop below skips every forced value.
          nf.setColl(cfm);
          nextLine = null;
          while (forceit && (label = nf.getNext()) != null)
          {
            Lug.buzz("BobXMe ForcedValue", label, null);
            // The target map field is found by xpath, else by label.
            if ((field = fndAttrib(ncCurPanMap, label.getIA(lxpath))) != null || (field = ncCurPanMap.getL(label.eLabel())) != null)
            {
              if (!findEmptyRow)
              {
                findEmptyRow = label.getIA(lemptyrow, false);
              }
              // A Line-marked field with no row path and no value in the first line is set on
              // every line of fullMsg.
              if (rowPath == null && field.getIA(lLine, false) && lineAlias != null && getPathValue(fullMsg.getL(lineAlias), label) == null)
              {
                NugCur nc = NugCur.getInst(fullMsg);
                Nug n = null;
                while ((n = nc.getNext()) != null)
                {
                  if (n.eLabel() == lineAlias)
                  {
                    setPathValue(n, label, new Nug(label.eS(), label.eLabel()));
                  }
                }
                nc.release();
              }
              else
              {
                // An xpath outside rowPath is a top-level value. A name attribute that is absent
                // or matches the start of orgInstructionName updates an existing value in place;
                // name "Ch" matches instruction "Change" through its first two letters. Otherwise
                // a new value node is set.
                if ((x = label.getIA(lxpath)) != null)
                { if (rowPath == null || x.eS().length() < rowPath.getIA(lxpath).eS().length() || !rowPath.getIA(lxpath).eS().equalsIgnoreCase(x.eS().substring(0, rowPath.getIA(lxpath).eS().length())))
                  { if ((na = label.getIA(lname)) == null || na.eS().equalsIgnoreCase(orgInstructionName != null ? orgInstructionName.substring(0, na.eS().length() > orgInstructionName.length() ? orgInstructionName.length() : na.eS().length()) : ""))
                    { if ((cmf = getPathValue(fullMsg, field)) == null)
                      { setPathValue(fullMsg, field, new Nug(label.eS(), label.eLabel()));
                      }
                      else
                      {
                        cmf.aS(label.eS());
                      }
                    }
                    else if (forceit)
                    {
                      setPathValue(fullMsg, field, new Nug(label.eS(), label.eLabel()));
                    }
                  }
                  else if (nextLine == null && (nextLine = getPathValue(fullMsg, rowPath)) == null)
                  {
                    // No row left for a row-scoped forced value, so it is skipped.
                    continue;
                  }
                  else if (label.getIA(lname, "Add").equalsIgnoreCase(nextLine.getIA(lname, "Add")))
                  {
                    // A row-scoped value applies when the value and the row have the same name
                    // attribute, both defaulting to "Add".
                    if ((x = getPathValue(fullMsg, field)) == null)
                    {
                      setPathValue(fullMsg, field, new Nug(label.eS(), label.eLabel()));
                    }
                    else if (nextLine.getL(x.eLabel()) != null)
                    {
                      nextLine.getL(x.eLabel()).aS(label.eS());
                    }
                  }
                  else
                  {
                    setPathValue(fullMsg, field, new Nug(label.eS(), label.eLabel()));
                  }
                }
                else
                { nn = (Nug)label.clone();
                  // Without an xpath, a clone is placed at the path given by its own label.
                  setPathValue(fullMsg, label, nn);
                  nn = null;
                }
              }
            }
          }
        }
        else if (cfm.eLabel() == lLinePanelLoop)
        { if (fullMsgHasData(fullMsg))
            bobLinePanelLoop = cfm;
        }
        else if (cfm.eLabel() == lIgnoreMapping)
        { if (cfm.eBoo())
            ignoreMapping = true;
        }
        else if (cfm.eLabel() == lSubfileLines)
        { subfileLines = cfm;
        }
        else if (cfm.eLabel() == lKeys)
        { keyRef = cfm;
        }
        else if (cfm.eLabel() == lAcknowledge)
        {
          ack = cfm;
        }
        else if (cfm.eLabel() == lNoTopLine)
        { noTopLine = cfm;
        }
        else if (cfm.eLabel() == lDerive)
        { derive = cfm;
        }
        else if (cfm.eLabel() == lDetail)
        { detail = cfm;
        }
        else if (cfm.eLabel() == lAlternateAction)
        { alternateAction = cfm;
        }
        else if (cfm.eLabel() == lValidateElement)
        { validateElement = cfm;
        }
      }

      // Acknowledged values are copied from the top of fullMsg and, unless a Loop directive is
      // present, from its first line.
      if (ack != null)
      {
        hdlAcks(ack, fullMsg);
        if (bobLoop == null && (cmf = fullMsg.getL(lineAlias)) != null)
          hdlAcks(ack, cmf);
      }
      // OldAcknowledge builds an Object value in retMsg by prefixing each found value. With
      // gateway G the start is "|G|", value A gives "A|G|", then B gives "B_A|G|".
      if (oldAcknowledge != null)
      {
        oldAcknowledge.clear();
        while ((cl = oldAcknowledge.getNext()) != null)
        {
          if ((val = fullMsg.getL(cl.eLabel())) != null)
          {
            Lug.buzz("Value ", val, "");
            if ((cline = retMsg.getL(lObject)) == null)
            { cline = new Nug("|"+gateway+"|", lObject);
              retMsg.insTail(cline);
            }
            whipped = cline.eS();
            clipped.setLength(0);
            clipped.append(val.eS());
            if (whipped.charAt(0) != '|')
            {
              clipped.append("_");
            }
            clipped.append(whipped);
            cline.aS(clipped.toString());
            Lug.buzz("BobXMe processPanel oldacknowledge " + clipped.toString());
          }
        }
      }
      // Alias pass: bob fields (or subfile occurrence fields for Subfile-marked map entries) whose
      // Name equals a map entry's Alias are renamed to the entry's value, so later lookups by map
      // value find them.
      while ((cf = ncCurPanMap.getNext()) != null)
      {
        if ((a = cf.getIA(lAlias)) != null)
        {
          sl = a.eS();
          ncbob.clear();
          if (cf.getIA(lSubfile, false))
          {
            while ((cfm = ncbob.getNext()) != null)
            { if (cfm.eLabel() == lSubfile)
              {
                ncsu.setColl(cfm);
                while ((su = ncsu.getNext()) != null)
                {
                  ncoc.setColl(su);
                  while ((coc = ncoc.getNext()) != null)
                  {
                    if ((cmf = coc.getL(lName)) != null && cmf.eS().equalsIgnoreCase(sl))
                    { Lug.buzz("processPanel", "Assigning Alias " + cmf.eS() + ":" + cf.eS());
                      cmf.aS(cf.eS());
                    }
                  }
                }
              }
            }
          }
          else
          {
            while ((cfm = ncbob.getNext()) != null)
            { if ((cmf = cfm.getL(lName)) != null && cmf.eS().equalsIgnoreCase(sl))
              { Lug.buzz("processPanel", "Assigning Alias " + cmf.eS() + ":" + cf.eS());
                cmf.aS(cf.eS());
              }
            }
          }
        }
      }
      ncCurPanMap.clear();
      oneLineDone = false;
      // For add, change, delete and replace, the instruction's first letter filters map entries by
      // their name attribute: with instruction "Add", an entry named "AC" is mapped and one named
      // "C" is skipped. The check is case-sensitive.
      issoamethod = isSoaMethod(orgInstructionName);
      // An empty instruction name becomes ACRD after the filter is chosen, so the charAt(0) calls
      // in translateField have a character to read.
      if (orgInstructionName != null && orgInstructionName.length() == 0)
        orgInstructionName = "ACRD";
      writeCharacter = (issoamethod && orgInstructionName != null && orgInstructionName.length() > 0 ? orgInstructionName.substring(0, 1) : null);
      while (!ignoreMapping && (cf = ncCurPanMap.getNext()) != null)
      { removeMe = cf.getIA(lDeleteThis);
        nccf.setColl(cf);
        if (cf.getIA(lSubfile, false) == false)
        { name = cf.getIA(lname);
          adrcMapping = true;
          cLabel = cf;
          if (writeCharacter != null && (name = cf.getIA(lname)) != null)
            adrcMapping = (name.eS().indexOf(writeCharacter) > -1);
          if (adrcMapping)
          {
            // Top-level fields are those not marked Line, or every field when NoTopLine is given.
            // A missing value falls back to defaultValue unless NoTopLine is set; a translation
            // failure ends processPanel with null.
            if (oneLineDone == true || cf.getIA(lLine, false) == false || noTopLine != null)
            { if ((cmf = getPathValue(fullMsg, cLabel)) != null && noTopLine == null)
              { if ((field = translateField(false, cmf, nccf, findBobField(ncbob, cf))) != null)
                { bobsBack.insTail(field);
                  // DeleteThis removes the sent value from fullMsg.
                  if (removeMe != null)
                  {
                    fullMsg.delThis(cmf);
                  }
                }
                else
                {
                  relCurs(ncsu, ncoc, nf, ncCurPanMap, nccf, ncd, ncl);
                  return null;
                }
              }
              else if (noTopLine == null && (defaultValue = cf.getL(ldefaultValue)) != null)
              {
                if ((field = translateField(false, new Nug(defaultValue.eS(), cf.eLabel()), nccf, findBobField(ncbob, cf))) != null)
                {
                  bobsBack.insTail(field);
                }
                else
                {
                  relCurs(ncsu, ncoc, nf, ncCurPanMap, nccf, ncd, ncl);
                  return null;
                }
              }
            }
            else if ((cline2 = fullMsg.getL(lineAlias)) != null)
            {
              if ((cmf = getPathValue(cline2, cLabel)) != null)
              {
                if ((field = translateField(false, cmf, nccf, findBobField(ncbob, cf))) != null)
                {
                  bobsBack.insTail(field);
                  if (cLabel.getIA(lxpath, false) == false && cLabel.getIA(lLine, true) && cLabel.getIA(lname) == null)
                  {
                    cline2.delThis(cmf);
                    if (lineEmpty(cline2, lineAlias))
                    {
                      fullMsg.delThis(cline2);
                    }
                  }
                }
              }
            }
            else if ((defaultValue = cf.getL(ldefaultValue)) != null)
            { if ((field = translateField(false, new Nug(defaultValue.eS(), cf.eLabel()), nccf, findBobField(ncbob, cf))) != null)
              { bobsBack.insTail(field);
              }
              else
              {
                relCurs(ncsu, ncoc, nf, ncCurPanMap, nccf, ncd, ncl);
                return null;
              }
            }
            else if ((cmf = getPathValue(fullMsg, cLabel)) != null && (field = translateField(false, cmf, nccf, findBobField(ncbob, cf))) != null)
            { bobsBack.insTail(field);
            }
          }
        }
      }

    }

    // OldDerive with Aggregate prefixes the panel's value onto an Object value: gateway G starts
    // as "G|", and value V gives "V|G|".
    if (oldDerive != null)
    { oldDerive.clear();
      while ((cl = oldDerive.getNext()) != null)
      {
        cAg = cl.getL(lAggregate);
        if ((cmf = getPanelMapField(ncCurPanMap, cl)) != null && (saveF = findBobField(ncbob, cmf)) != null && (val = saveF.getL(lValue)) != null)
        {
          if (cAg == null)
          {
            Lug.buzz("BobXMe", val.eS());
            Lug.buzz("BobXMe", gateway);
            whipped = val.eS()+"|"+gateway+"|";
          }
          else
          {
            if ((cline = retMsg.getL(lObject)) == null)
            { cline = new Nug(gateway+"|", lObject);
              retMsg.insTail(cline);
            }
            whipped = cline.eS();
            clipped.setLength(0);
            clipped.append(val.eS()+"|");
            clipped.append(whipped);
            cline.aS(clipped.toString());
          }
        }
      }
    }

    // Keys: line-alias entries collect matching subfile occurrence values into a Line node in
    // keys; other entries copy the bob field's value, appended for AddDerived and replaced
    // otherwise.
    if (keyRef != null)
    { if (keys == null)
      { keys = new Nug("", lKeys);
      }
      ncd.setColl(keyRef);
      while ((cd = ncd.getNext()) != null)
      {
        Lug.buzz("Ref Key", cd, "");
        if (cd.eLabel() == lineAlias)
        {
          ncl.setColl(cd);
          ncbob.clear();
          while ((cfm = ncbob.getNext()) != null)
          {
            if (cfm.eLabel() == lSubfile)
            {
              ncsu.setColl(cfm);
              while ((su = ncsu.getNext()) != null)
              {
                ncoc.setColl(su);

                line = null;
                ncl.clear();
                while ((cl = ncl.getNext()) != null)
                {
                  if ((cmf = getPanelMapField(ncCurPanMap, cl)) != null)
                  {
                    val = null;
                    while (val == null && (coc = ncoc.getNext()) != null)
                    {
                      if ((cmf2 = coc.getL(lName)) != null && cmf2.eS().equalsIgnoreCase(cmf.eS()) && (val = coc.getL(lValue)) != null)
                      {
                        if (line == null)
                        {
                          line = new Nug("", lineAlias);
                          keys.replL(line);
                        }
                        line.insTail(new Nug(val.eS(), cl.eLabel()));
                      }
                    }
                  }
                }
              }
            }
          }
        }
        else if ((cmf = getPanelMapField(ncCurPanMap, cd)) != null && (saveF = findBobField(ncbob, cmf)) != null && (val = saveF.getL(lValue)) != null)
        {
          if (cd.getIA(lAddDerived) != null)
          {
            keys.insTail(new Nug(val.eS(), cd.eLabel()));
          }
          else
          {
            keys.replL(new Nug(val.eS(), cd.eLabel()));
          }
        }
      }
    }

    // Derive copies panel values back: line entries from each subfile occurrence into Line nodes
    // of the envelope, other entries from the bob field into fullMsg and retMsg.
    if (derive != null)
    { ncd.setColl(derive);
      while ((cd = ncd.getNext()) != null)
      {
        Lug.buzz("Derive this", cd, "");
        // An entry is line-scoped when labelled lineAlias, or when its xpath mentions Line and the
        // panel has a Subfile. An xpath entry is wrapped in a one-element list so the same loop
        // serves both shapes.
        if (cd.eLabel() == lineAlias || (cd.getIA(lxpath, "").indexOf("Line") > -1 && ncbob.getL(lSubfile) != null))
        {
          if (cd.getIA(lxpath) != null)
          { ncln = new Nug();
            ncln.insTail(cd);
            ncl.setColl(ncln);
          }
          else
          { ncl.setColl(cd);
          }
          ncbob.clear();
          while ((cfm = ncbob.getNext()) != null)
          {
            if (cfm.eLabel() == lSubfile)
            {
              ncsu.setColl(cfm);
              while ((su = ncsu.getNext()) != null)
              {
                ncoc.setColl(su);

                line = null;
                ncl.clear();
                while ((cl = ncl.getNext()) != null)
                {
                  if ((cmf = getPanelMapField(ncCurPanMap, cl)) != null)
                  {
                    val = null;
                    while (val == null && (coc = ncoc.getNext()) != null)
                    {
                      if ((cmf2 = coc.getL(lName)) != null && cmf2.eS().equalsIgnoreCase(cmf.eS()) && (val = coc.getL(lValue)) != null)
                      {
                        // LineNumber values are recorded once each in modifiedLineNumbers instead
                        // of being copied; blank values are skipped.
                        if (cmf.getIA(lxpath, "").indexOf("LineNumber") > -1)
                        {
                          if (!val.eS().equals(""))
                          {
                            found = false;
                            for (cmod = modifiedLineNumbers.getHead(); !found && cmod != null; cmod = modifiedLineNumbers.getNext())
                            {
                              if ((cnum = cmod.getL(lLineNumber)) != null)
                              {
                                if (cnum.eS().equals(val.eS()))
                                  found = true;
                              }
                            }
                            if (!found)
                            {
                              x = new Nug(val.eS(), cd.eLabel());
                              modifiedLineNumbers.aLabel(fullMsg.eLabel());
                              setPathValue(modifiedLineNumbers, cmf, x, false, true);
                            }
                          }
                        }
                        else
                        { if (line == null)
                          { line = new Nug("", lineAlias);
                            makeEnvelope(line);
                          }
                          setPathValue(line, cmf, new Nug(val.eS(), cl.eLabel()));
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
        else if ((cmf = getPanelMapField(ncCurPanMap, cd)) != null && (saveF = findBobField(ncbob, cmf)) != null && (val = saveF.getL(lValue)) != null)
        {
          // A decimal without precision is left-padded to its length first by updateLength.
          val = updateLength(cmf, val);
          x = new Nug(val.eS(), cd.eLabel());
          // LineNumber with addInbound or AddDerived: recorded once and written into fullMsg, and
          // retMsg's name is set to Modified when the value is new or changed, so release appends
          // the sorted numbers.
          if ((cmf.getIA(lxpath, "").indexOf("LineNumber") > -1) && (cd.getIA(laddInbound, false) || cd.getIA(lAddDerived) != null))
          {
            found = false;
            for (cmod = modifiedLineNumbers.getHead(); !found && cmod != null; cmod = modifiedLineNumbers.getNext())
            {
              if ((cnum = cmod.getL(lLineNumber)) != null)
              {
                if (cnum.eS().equals(val.eS()))
                  found = true;
              }
            }
            if (!found)
            { modifiedLineNumbers.aLabel(fullMsg.eLabel());
              setPathValue(modifiedLineNumbers, cmf, x, false, true);
              if ((field = getPathValue(fullMsg, cmf)) != null)
              { if (!field.eS().equals(x.eS()))
                { setPathValue(fullMsg, cmf, x);
                  if (!retMsg.getIA(lname, "").equals("Modified"))
                    retMsg.setIA(lname, "Modified");
                }
              }
              else
              {
                setPathValue(fullMsg, cmf, x);
                if (cmf.getIA(lxpath, "").indexOf("LineNumber") > -1)
                {
                  modifiedLineNumbers.aLabel(fullMsg.eLabel());
                  setPathValue(modifiedLineNumbers, cmf, x, false, true);
                  if (!retMsg.getIA(lname, "").equals("Modified"))
                    retMsg.setIA(lname, "Modified");
                }
                else
                {
                  setPathValue(makeEnvelope(null), cmf, x, false, false);
                }
              }
            }
          }
          else
          {
            // Other derived values go into fullMsg at their path and replace the same-labelled
            // child of retMsg.
            setPathValue(fullMsg, cmf, x, false, false);
            retMsg.replL(x);
          }
        }
      }
    }

    // Row loop over the panel's Subfile. A failure with a Derive ends in attemptDeath unless the
    // next row is a Delete line.
    if (locateRow != null && ncCurPanMap != null)
    {
      cmf = ncbob.getL(lSubfile);
      if (cmf != null)
      { if (hdlBobLoop(locateRow, bobLoop, ncCurPanMap, cmf, subActionField, subfileLines, ack,
              ignoreMapping, noTopLine, alternateAction, detail, findEmptyRow, getDelNextLineProcessing(rowPath, derive)) == false)
        { if (derive != null && chkLineNumberStatus(rowPath, derive) == false)
          {
            attemptDeath("BobLoop Failure", null);
            relCurs(ncsu, ncoc, nf, ncCurPanMap, nccf, ncd, ncl);
            return null;
          }
        }
      }
    }

    if (cFocusField != null)
    {
      bobsBack.insTail(cFocusField);
    }

    // No line or row left: the action's own number goes back into actCnt, undoing any loop jump,
    // so routeBobMsg's next incAction moves past it.
    if ((rowPath == null && (cmf1 = fullMsg.getL(lineAlias)) == null) || (rowPath != null && (cmf2 = getPathValue(fullMsg, rowPath)) == null))
    {
      lastOccurrence = null;
      actCnt = nccurAct.getColl().eI();
      Nug ar;

      // When fullMsg has no data and the action has AllowRepeat true, actCnt moves one further,
      // because routeBobMsg won't increment for a repeating action.
      if (!fullMsgHasData(fullMsg) && (ar = nccurAct.getL(lAllowRepeat)) != null && ar.eBoo())
      {
        actCnt++;
        Lug.buzz("BobXMe", "Resetting action count to " + actCnt);
      }
      // Accept replaces the Return when fullMsg has nothing left at all.
      if ((value = nccurAct.getL(laccept)) != null)
      {
        cmf2 = fullMsg.getHead();
        if (cmf2 == null)
        {
          nn = new Nug(value.eS(), lReturn);
          bobsBack.replL(nn);
        }
      }
    }
    // LinePanelLoop: unless the reply pages with F8, the finished line or row is removed; if data
    // remains, actCnt is set one below BeginAction so the next incAction lands on it.
    if ((bobLinePanelLoop = nccurAct.getL(lLinePanelLoop)) != null)
    {
      if ((x = bobsBack.getL(lReturn)) != null && x.eS().equalsIgnoreCase("F8") == false)
      {
        if (rowPath == null && (nextLine = fullMsg.getL(lineAlias)) != null && lineEmpty(nextLine, lineAlias))
        {
          fullMsg.del();
        }
        else if (rowPath != null)
        { if ((path = rowPath.getL(lPath)) != null)
          { if (path.getIA(lReference) == null)
            { int ai;
              // The Reference flag is computed once per Path: true when the row xpath ends in an
              // attribute part, that is, the text from the last '@' contains no '.'.
              if ((ai = rowPath.getIA(lxpath, "").lastIndexOf("@")) > -1 && rowPath.getIA(lxpath, "").substring(ai).indexOf(".") < 0)
              { path.setIA(lReference, true);
              }
              else
              {
                path.setIA(lReference, false);
              }
            }
            refElement = path.getIA(lReference, false) ? new Nug((Object)null) : null;
          }
          else
          {
            refElement = null;
          }
          if ((cmf3 = getPathValue(fullMsg, rowPath, null, refElement)) != null)
          {
            if (refElement != null)
              cmf3 = (Nug)refElement.eO();
            delThisR(fullMsg, cmf3);
          }
        }
        if (((fullMsg.getL(lineAlias) != null && rowPath == null && fullMsgHasData(fullMsg)) || rowPath != null && (cmf3 = getPathValue(fullMsg, rowPath)) != null) && (value = bobLinePanelLoop.getL(lBeginAction)) != null)
          actCnt = value.eI() - 1;
      }
    }
    else if (bobLoop != null)
    { if (rowPath == null && (nextLine = fullMsg.getL(lineAlias)) != null && lineEmpty(nextLine, lineAlias))
      { fullMsg.del();
      }
      // Loop: an emptied first line is dropped, and while data remains, actCnt is set one below
      // BeginAction.
      if (fullMsgHasData(fullMsg) && (value = bobLoop.getL(lBeginAction)) != null)
        actCnt = value.eI() - 1;
    }
    // Saved so the next call knows a previous reply exists (see the exception shortcut).
    lastBobsBack = bobsBack;
    ncsu.release();
    ncoc.release();
    nf.release();
    ncCurPanMap.release();
    if (oldDerive != null)
      oldDerive.release();
    if (oldAcknowledge != null)
      oldAcknowledge.release();
    nccf.release();
    ncd.release();
    ncl.release();

    return bobsBack;
  }


	/**
	 * Pads a decimal value with leading zeros up to the field's length when the field has no precision.
	 * @param def Nug for field definition
	 * @param val Nug for field value
	 * @return val with [possibly] new length
	 */
	public Nug updateLength(Nug def, Nug val) {
		Nug len = def.getL(lLength);
		Nug type = def.getL(lDataType);
		Nug pre = def.getL(lPrecision);
		int k = 0;
		if (val.eS().length() > 0) {
			k = val.eS().length();
		}
		// Only decimal fields with a Length and no Precision are padded: Length 7 and value "123"
		// give "0000123". val is changed in place and returned.
		if (type != null && len != null && (type.eS().equalsIgnoreCase("decimal")) &&
			(len.eI() > k) && (pre == null)) {
			StringBuffer b = new StringBuffer();
			int dif = len.eI() - k;
			for (int y = 0; y < dif; y++) {
				b.append('0');
			}
			b.append(val.eS());
			val.aS(b.toString());
		}
		return val;
	}


	/**
	 * Looks for ref in collection and deletes it if found. Deletes only first instance found.
	 * @return null if ref not found else returns deleted Nug.
	 */
	public Nug delThisR(Nug fullM, Nug ref) {

		Nug r = null;
		// Direct children are tried first, then each child is searched depth-first; the search
		// stops at the first removal.
		if ((r = fullM.delThis(ref)) == null) {
			Nug x = fullM.getHead();
			while(r == null && x != null) {
				if ((r = delThisR(x, ref)) == null) {
					x = fullM.getNext();
				}
			}

		}
		return r;
	}

	/**
	 * Return true if there are any mapped elements with lRemove key set.
	 */
	public boolean fullMsgHasData(Nug fullMsg) {
		boolean hasData = false;
		NugCur ncfm = fullMsg.getNCColl();
		Nug c;
		while (hasData == false && ((c = ncfm.getNext()) != null)) {
			// A child counts as data unless it carries Remove=false, so an empty message gives
			// false and one child without Remove gives true.
			hasData = (c.getIA(lRemove, true));
		}
		ncfm.release();
		return hasData;
	}

	/**
	 * Transition through subfileLines for script node, Transition mapped
	 * nodes for entries including script node.
	 * @param locateRow script control occurrence node
	 * @param bobLoop script bobLoop value
	 * @param ncCurPanMap cursor pointing to subFile mapped values
	 * @param bobSubFile actual working values from subfile panel
	 * @param subActionField mapped value for subfile action in current panel
	 * @param subfileLines script value located with locateRow
	 * @param ack script AckOnExit for subfileLines
	 * @param ignoreMapping skip inserting the line into the subfile
	 * @param noTopLine script value for NoTopLine.
	 * @param alternateAction script's alternate action field.
	 * @param detail script Accept occurrence value (slight mis-naming)
	 * @param findEmptyRow locate an empty row instead of a matching one
	 * @param allowDeleteNextLineProcessing when set, a line that is not found fails without reporting an error
	 * @return boolean if row located and processed
	 */
	private boolean hdlBobLoop(Nug locateRow, Nug bobLoop, NugCur ncCurPanMap, Nug bobSubFile, Nug subActionField,
			Nug subfileLines, Nug ack, boolean ignoreMapping,
			Nug noTopLine, Nug alternateAction, Nug detail,
			boolean findEmptyRow, boolean allowDeleteNextLineProcessing) {

		// Writes the lines or rows of fullMsg into matching subfile occurrences of the panel. Rows
		// are located either with a Using node (lines under lineAlias, matched by a label) or with
		// Row plus RowLocate (rows at an xpath). Returns false when subFileInsert fails, when a
		// Delete line isn't found, or when a missing line has no error exit; otherwise true,
		// including when no mapped locate field exists.
		Nug cmf = null; 			// current mapped field;

		Nug cvalue = null;
		Nug crvalue = null;
		boolean cont = true;				// continue
		Nug nextLine = null;
		boolean addedLine = false;
		Nug c = null; 				// cursor
		Nug occurrence = null;
		boolean death = false;

		int subfileLinesCnt = 0;
		boolean r = true;
		Nug row = null;
		Nug rowLocate = null;				// special sub structure in locateRow node used in getting row value mapped to bob
		Nug xPath = null;
		Nug cxvalue = null;

		boolean locateEmptyRow = false; 			// insert into the first empty row
		// ar holds the repeat choice for the current line, and orgar restores it for lines that
		// are neither Delete nor multiple-occurrence.
		boolean ar = allowRepeat;      	// local copy of allowRepeat
		boolean orgar = ar;

		Nug xx = null;
		boolean delete = false;

		// Collects the map entries listed under AdditionalRows; their values are attached to the
		// locate value so findBobRow can match nested rows.
		Nug rows = new Nug("", lRow);  // capture additional rows to passthru as value

		Nug additionalRows = locateRow.getL(lAdditionalRows);

		NugCur ncbobSubFile = NugCur.getInst(bobSubFile);
		NugCur arC = NugCur.getInst();				// cursor over rows

		// First Occurrence of the panel's subfile; chkOccurrence compares it with the previous
		// page's to detect that paging brought nothing new.
		occurrence = ncbobSubFile.getL(lOccurrence);

		ncbobSubFile.clear();
        
        boolean multipleO = false;
        Nug cl; // lUsing 
        
		// Runs only with a Using node, or with both Row and RowLocate.
		if (((cl = locateRow.getL(lUsing)) != null) || (
			(row =  locateRow.getL(lRow)) != null &&
			(rowLocate = locateRow.getL(lRowLocate)) != null)) {

			Nug x; // allowRepeat setting
			if ((x = ncCurPanMap.getL(lAllowRepeat)) != null) {
				x.eBoo();		// result not used
			}

            if(locateRow.getIA(lmultipleOccurrences) != null) {
                multipleO = locateRow.getIA(lmultipleOccurrences).eBoo();
            }

			// clocateRowLab is assigned here as a side effect when Using has a head; routeBobMsg
			// reads it later.
			if (cl != null && (clocateRowLab = cl.getHead()) != null ||
				(rowLocate != null && ((xPath = rowLocate.getIA(lxpath)) != null))) {
				crvalue = clocateRowLab;
				cxvalue = xPath;
				ncCurPanMap.clear();
				// find the row for locate, and collect additional rows when asked for
				while (((cmf == null) || (additionalRows != null)) && ((c = ncCurPanMap.getNext()) != null)) {
					// The locate field is the Line-marked map entry matching the Using label or
					// the RowLocate xpath; the scan continues past it only to collect additional
					// rows.
					if (c.getIA(lLine, false) &&
						(((clocateRowLab != null) && (c.eLabel() == clocateRowLab.eLabel())) ||
					    ((xPath != null) && (x = c.getIA(lxpath)) != null && xPath.eS().equals(x.eS())))) {
						cmf = c;
						continue;
					}

					if (additionalRows != null && isRow(c, additionalRows)) {
						rows.insTail(c);  // will be set on the bob later when found
					}
				}
				if (cmf == null) {
					return true; 		// no mapped locate field, nothing to do
				}
				// One iteration per line or row of fullMsg; cont stops it after a limit, a single
				// row, or a miss.
				while ((cont == true) && ((row == null && ((nextLine = fullMsg.getL(lineAlias)) != null)) ||
					  ((row != null && (nextLine = getPathValue(fullMsg, row)) != null)))) {

					Nug oi;
					if ((oi = nextLine.getL(lOccurrenceIndex)) != null) {
						// An OccurrenceIndex left on a line by an earlier pass is removed before
						// the line is placed again.
						chkLine(oi, nextLine, ncbobSubFile);
					}

					if (rowLocate != null) {
						if (locateRow != null) {
							if (locateRow.getIA(llocateEmptyRow) != null) {
								findEmptyRow = true;
							}
						}
						if (findEmptyRow == false)
						{
							if (nextLine.getIA(lname, "").equalsIgnoreCase("Add")) {
								findEmptyRow = true;
							}
						}

						// Empty-row placement (LocateEmptyRow, findEmptyRow, or a line named Add)
						// searches for an occurrence whose locate field is blank.
						if (findEmptyRow || (cl != null && cl.eS().equalsIgnoreCase("LocateEmptyRow"))) {
							cvalue = new Nug("", cmf.eLabel());
							locateEmptyRow = true;
						} else {
							// Otherwise the value at RowLocate is the key; additional rows without
							// a value are dropped from rows, so findBobRow walks only those
							// present.
							cvalue = getPathValue(fullMsg, rowLocate);
                           // value could be null or could be mapped value
							if (additionalRows != null && cvalue != null) {
								// pass additional rows along with the value, dropping those without a value
								arC.setColl(rows);
								xx = null;
								while ((xx = arC.getNext()) != null) {
									Nug v;
									if ((v = getPathValue(fullMsg, xx)) != null) {
										cvalue.insTail(v);
									} else {
										arC.del();
									}
								}
							}
						}
					} else {
						if (cl.eS().equalsIgnoreCase("LocateEmptyRow")) {
							cvalue = crvalue;
							locateEmptyRow = true;
						} else {
							// Using mode: the line's own value under the locate label is the key,
							// and a line left empty is removed.
							cvalue = nextLine.getL(clocateRowLab.eLabel());
							if (lineEmpty(nextLine, lineAlias)) {
								fullMsg.del();
							}
						}
					}
					if (cvalue != null)
                    {
                        Lug.buzz("BobXMe hdlBobLoop "+cvalue.eLabel().eS()+" "+cvalue.eS());
					}

					if (cvalue != null) {
						Nug nextBobLine;
						// A found row that isn't the "empty" marker is written; findBobRow
						// explains how "empty" arises.
						if ((nextBobLine = findBobRow(ncbobSubFile, cmf, cvalue, rows)) != null &&
							!nextBobLine.eS().equalsIgnoreCase("empty")) {
                    		Nug index;

                            // For empty-row placement, the occurrence's Index is recorded on the
                            // line as OccurrenceIndex.
                            if (locateEmptyRow && (index = nextBobLine.getL(lIndex)) != null) {
                                oi = new Nug(index.eI(), lOccurrenceIndex);
                                nextLine.insTail(oi);
                                oi.insTail(cmf);
                            }

							F8Cnt = 0;

							addedLine = true;

							// Delete lines are flagged; otherwise multipleOccurrences forces
							// repetition, else the original setting returns.
							if (nextLine.getIA(lname, "").equalsIgnoreCase("Delete")) {
								delete = true;
							} else if (multipleO)
                            {
                                ar = multipleO;
						    } else {
								ar = orgar;
							}

                            subfileLinesCnt++;
							// SubfileLines caps how many lines one panel takes: with SubfileLines
							// 4 the loop stops after the fourth.
							if (subfileLines != null && (subfileLinesCnt >= subfileLines.eI())) {
								cont = false;
							}

							// Row mode handles one row per panel unless repeating.
							if ((row != null) && (!ar))
							{

								cont = false;
							}

                            hdlAcks(ack, nextLine);
                            if (!ignoreMapping) {
								// An Add on a row that already exists is sent as a Change.
								if (nextLine.getIA(lname, "").equalsIgnoreCase("Add")) // an Add on an existing row becomes a Change
								{
									nextLine.setIA(lname, "Change");
								}

                                Nug lf;
								Nug locate;
								// AlternateAction: when the line carries the label of the
								// directive's head, a copy of the subfile action field gets the
								// head's value as its Value.
								if (subActionField != null && (alternateAction != null) && ((lf = alternateAction.getHead()) != null) &&
									(locate = nextLine.getL(lf.eLabel())) != null) {

									Nug altsubActionField = (Nug) subActionField.clone();
									altsubActionField.getL(lValue).aS(lf.eS());
									if (subFileInsert(ncCurPanMap, nextBobLine, nextLine, cmf, altsubActionField, locateEmptyRow) == false) {
										return false;
									}
								} else if (subFileInsert(ncCurPanMap, nextBobLine, nextLine, cmf, subActionField, locateEmptyRow) == false) {
									return false;
								} else {
									// Line mode drops an emptied line; row mode removes the
									// processed row when repeating, and line mode stops after a
									// line that still holds data.
									if (row == null && noTopLine == null && lineEmpty(nextLine, lineAlias)) {
										fullMsg.del();
									} 
									if (row != null && noTopLine == null && ar)
									{
										if (rowLocate != null) {
											delThisR(fullMsg, nextLine);
										} else {
											fullMsg.delThis(nextLine);
										}
									}
									if (row == null && (lineEmpty(nextLine, lineAlias) == false)) {
										cont = false;
									}
								}

							}

						} else {
							// Row not found: the loop stops at this line.
							cont = false;
							addedLine = false; 		// out of order message

                            // New page content (chkOccurrence false): press F8 and repeat the
                            // action on the next page. The first miss on a panel with a subfile
                            // occurrence pages, because chkOccurrence returns false while no
                            // previous occurrence is stored.
                            if (chkOccurrence(occurrence, lastOccurrence) == false &&
								(nextBobLine == null || !nextBobLine.eS().equalsIgnoreCase("empty"))) {

								if (!addedLine) {

									Nug bif = new Nug("F8", lReturn);
									bobsBack.replL(bif);

									allowRepeat = true;

								}

							} else 	if (allowDeleteNextLineProcessing) {
								// The same page seen twice with a Delete line pending: fail
								// quietly, leaving it to chkLineNumberStatus.
								r = false;

							} else {
								// Otherwise -1002 is reported with the line removed from fullMsg;
								// with an error exit, that exit is sent and, if lines remain, work
								// continues at errorAction.
								Nug  error = msgXCtrl.reportError(retMsg, -1002, "Could not find line", null);
								error.insTail(fullMsg.del());
								if (errorExit != null) {
									bobsBack.replL(new Nug(errorExit.eS(), lReturn));

									if ((errorAction != null) && !death &&
										(nextLine = fullMsg.getL(lineAlias)) != null) {

										actCnt = errorAction.eI() - 1; // allow exit to advance that 1
									}
								} else {
									r = false;
								}
							}
						}
					} else {
						cont = false;
					}
				}
			}
		}

		if ((row == null && ((nextLine = fullMsg.getL(lineAlias)) != null)) ||
			  (row != null && (nextLine = getPathValue(fullMsg, row)) != null)) {
			Nug x;
			// A pending Delete line, when no paging is requested: its number is returned and the
			// action pointer moves to the LinePanelLoop action.
			if	(nextLine.getIA(lname, "").equals("Delete") && (x = bobsBack.getL(lReturn)) != null && !"F8".equals(x.eS())) {
				setLineNumber(nextLine);

				getLinePanelLoopStep();
			} else if ((death == false) && (allowRepeat == false) && (bobLoop != null)) {
				// Without repetition, Loop jumps back: Loop 5 sets actCnt to 4, so the next
				// incAction loads action "5".
				actCnt = bobLoop.eI() - 1;
			}
		} else if ((detail == null) && ((detail = nccurAct.getL(laccept)) != null)
				&& ((cmf = fullMsg.getHead()) == null)) {
			// No line left: Accept's value replaces the Return when fullMsg is empty and no Detail
			// was given.
			Nug bif = new Nug(detail.eS(), lReturn);
			bobsBack.replL(bif);
		}


		ncbobSubFile.release();

		arC.release();

		return r;
	}

	/**
	 * Adds the line number of lineN to retMsg unless it is already among the modified line numbers.
	 */
	public void setLineNumber(Nug lineN) {

		Nug cmod = modifiedLineNumbers.getHead();

		Nug val = lineN.getL(lLineNumber);
		boolean found = false;
		Nug cnum = null; 		// nug value for line number

        while (!found && cmod != null) {
			// A line number already recorded in modifiedLineNumbers is skipped; otherwise a node
			// labelled like the line, with a LineNumber child, is appended to retMsg.
			if ((cnum = cmod.getL(lLineNumber)) != null && cnum.eS().equals(val.eS())) {
				found = true;
			}
			cmod = modifiedLineNumbers.getNext();
		}
		if (!found) {
			Nug nn = new Nug("", lineN.eLabel());
			Nug x = new Nug(val.eS(), val.eLabel());
			nn.insTail(x);
			retMsg.insTail(nn);
		}
	}

	/**
	 * Indicate whether mappedN is a mapped row in bob or is just in a collection of additional rows.
	 * passed to the bob.
	 */
	public boolean isRow(Nug mappedN, Nug additionalRows)
	{
		boolean found = false;
		Nug n;
		NugCur nc = NugCur.getInst(additionalRows);
		while (!found && (n = nc.getNext()) != null)
		{
			// Prefix match on xpath: "Order.Line.Item" belongs to an additional row "Order.Line".
			if (mappedN.getIA(lxpath).eS().startsWith(n.getIA(lxpath).eS())) {
				found = true;
			}
		}
		nc.release();
		return found;
	}

	/**
	 * Counts direct children labelled occurrence, ignoring case.
	 */
	public int getNumberOfOccurrences(Nug occurrences)
	{
		NugCur nc = NugCur.getInst(occurrences);
		int cnt = 0;
		Nug n = null;
		while ((n = nc.getNext()) != null) {
			if (n.eSLabel().equalsIgnoreCase("occurrence")) {
				cnt++;
			}
		}
		nc.release();

		return cnt;
    }


	/**
	 * Compare occurrence nodes Index and field label/value if present in each node
	 * @param occ current occurences
	 * @param lOcc last one done occurrence that was compared favorably to a bob field
	 * @return false if not comparable on last one done
	 */
	private boolean chkOccurrence(Nug occ, Nug lOcc)
	{
		boolean rcode = false;
		Nug co = null;
		Nug cl = null;
		int sameCnt = 0;  		// -1 fail ++ good
		NugCur ncco = NugCur.getInst();
		NugCur nccl = NugCur.getInst();
		// No occurrence on the panel counts as comparable (true). Otherwise both lists must have
		// the same length, with pairwise Index entries or Field entries of equal Value; a missing
		// previous occurrence gives false.
		if (occ == null) {
			rcode = true;
		} else if (lOcc != null) {
			(ncco).setColl(occ);
			(nccl).setColl(lOcc);
			sameCnt = 0;
			while (sameCnt >= 0) {
				co = (ncco).getNext();
				cl = (nccl).getNext();
				if (co == null || cl == null) {
					sameCnt = -1;
				} else if ((co.eLabel() == lIndex) && (cl.eLabel() == lIndex)) {
					sameCnt++;
				} else {
					Nug fco;
					Nug fcl;
					if ((co.eLabel() == lField) && ((fco = co.getL(lValue)) != null) &&
							(cl.eLabel() == lField) && ((fcl = cl.getL(lValue)) != null) &&
							fco.eS().equals(fcl.eS())) {
						sameCnt++;
					} else {
						sameCnt = -1;
					}
				}
			}
			if (co == null && cl == null) {
				rcode = true;
			}
		}
		// Stores the current occurrence for the next comparison, whatever the result.
		lastOccurrence = occ;
		ncco.release();
		nccl.release();
		return rcode;
	}
/**
 * This class contains the utility methods to translate the values from the ISF to PCML
 */

  /**
   *
   * @param ncCurPanMap NugCur of panhandle mapping
   * @param bobOcc Map of Occurrence field of subfile
   * @param cMsgLine message we are creating
   * @param curMsgFind not used by this method
   * @param subActionField subfile action field added to a new occurrence
   * @param locateEmptyRow passed on to the field translation
   * @return status of creating subfile
   */
  private boolean subFileInsert(NugCur ncCurPanMap, Nug bobOcc
	      , Nug cMsgLine, Nug curMsgFind, Nug subActionField, boolean locateEmptyRow) {
	    // Adds one Occurrence to the reply's Subfile for line cMsgLine, holding the subfile action
	    // field and one translated field per mapped subfile entry. Returns false on a validation
	    // mismatch or a field that can't be translated.
	    if (ncCurPanMap == null || bobOcc == null) {
	      return false;
	    }
	    ncCurPanMap.clear();

	    Nug cf;
	    Nug cLabel;
	    Nug cOcc = null;
	    // An existing Subfile in the reply is reused, so several lines of one panel share it.
	    Nug cSub = bobsBack.getL(lSubfile);
	    NugCur nccf = NugCur.getInst();
	    NugCur ncve = NugCur.getInst();
	    NugCur ncBobOcc = NugCur.getInst();
	    boolean issoamethod = isSoaMethod(orgInstructionName);
	    String writeCharacter = null;

	    if (issoamethod) {
	    	writeCharacter = (orgInstructionName !=  null && orgInstructionName.length() > 0) ? orgInstructionName.substring(0, 1) :
	    	    null;
	    } 
	    // ValidateElement: the first value seen for each xpath is stored; a later line with a
	    // different value adds a message (the messageId attribute, default UM01152) and fails.
	    if (validateElement != null) {
	      Nug fved;
	      Nug nm;
	      Nug xp;
	      ncve.setColl(validateElement);
	      if (validateElementDef == null) {
	        validateElementDef = new Nug("", lValidateElement);
	      }
	      Nug cve;
	      while ((cve = ncve.getNext()) != null) {
	        Nug cvxp = cve.getIA(lxpath);
	        fved = null;
	        Nug cved = validateElementDef.getHead();
	        while (fved == null && cved != null) {
	          if (cved.getIA(lxpath, "").equals(cvxp.eS())) {
	            fved = cved;
	          } else {
	            cved = validateElementDef.getNext();
	          }
	        }
	        if (fved == null) {
	          if ((fved = getPathValue(fullMsg, cve)) != null) {
	            validateElementDef.insTail(fved);
	            if ((xp = fved.getIA(lxpath)) == null) {
	              fved.setIA(lxpath, cvxp.eS());
	            }
	          }
	        } else if ((nm = getPathValue(fullMsg, cve)) != null) {
	          if (!nm.eS().equals(fved.eS())) {
	            msgXCtrl.getBpcsDoc().addBpcsMsg(cve.getIA(lmessageId, "UM01152")
	                                             , fved.eS());
	            return false;
	          }
	        }
	      }
	    }

	    while ((cf = ncCurPanMap.getNext()) != null) {
	      Lug.buzz("subFileInsert cPanMap" + cf.eLabel().eS() + " " + cf.eS() + " " + cf.getIA(lxpath, ""));
	      nccf.setColl(cf);
	      cLabel = cf;
	      
	      if (cLabel.getIA(lSubfile, false)) {
	        Nug defaultValue = null;
	        Nug x1 = null;
	        Nug x0 = null;
	        int indie;
	        // An entry whose xpath contains the line label after its start gets a cached clone
	        // with the xpath cut to begin at that label: "Order.Line.Item" with line label Line
	        // becomes "Line.Item", so the path resolves inside the line.
	        if ((x0 = cLabel.getIA(lxpath)) != null
	            && (indie = x0.eS().indexOf(cMsgLine.eLabel().eS())) > 0) {
	          if ((x1 = cLabel.getL(cLabel.eLabel())) == null) {
	            x1 = (Nug) cLabel.clone();
	            x1.setIA(lxpath, x0.eS().substring(indie));
	            cLabel.insTail(x1);
	          }
	        }
	        if (x1 != null) {
	          cLabel = x1;
	        }
	        Nug cmf;
	        // Entries already present in the occurrence are skipped.
	        if (cOcc == null || cOcc.getStr(cLabel.eS(), false) == null) {
	          if ((cmf = getPathValue(cMsgLine, cLabel)) != null ||
	              (cmf == null && (defaultValue = cf.getL(ldefaultValue))
	               != null)) {
	            Nug nm;
	            // Write filter as in processPanel, with one addition: an entry named M is also
	            // written for instructions starting with C or R.
	            if (writeCharacter == null ||
	               ( ( nm = cLabel.getIA(lname)) == null) ||
	                nm.eS().indexOf(writeCharacter) > -1 ||
	               (nm.eS().equalsIgnoreCase("M")  &&
	                (writeCharacter.charAt(0) == 'C' || writeCharacter.charAt(0)
	                 == 'R'))) {
	            	// The Occurrence is created only when its first field is written, and carries
	            	// the bob occurrence's Index.
	            	if (cOcc == null) {
	            		if (cSub == null) {
	            			cSub = new Nug(lUSubfile.eS(), lSubfile);
	            			bobsBack.insTail(cSub);
	            		}
	            		Nug index = bobOcc.getL(lIndex);
	            		cOcc = new Nug(index.eS(), lOccurrence);
	            		cSub.insTail(cOcc);
	            		cOcc.insTail(subActionField);
	            	}
	            	if (defaultValue != null) {
	            		// change the default value to a value that we can map
	            		cmf = new Nug(defaultValue.eS(), cf.eLabel());
	            	}
	            	ncBobOcc.setColl(bobOcc);
	            	Nug newField;
	            	if ((newField = translateField(locateEmptyRow, cmf, nccf, findBobField(ncBobOcc, cf))) != null) {
	            		cOcc.insTail(newField);
	            		// A plain entry (no xpath, no Path) consumes its value from the line.
	            		if (x0 == null && cLabel.getL(lPath) == null) {
	            			cMsgLine.delL(cf.eLabel());
	            		}
	            	} else {
	            		return false;
	            	}
	            } //if writeCharacter
	          } // if cmf
	        } // if cOcc
	      }
	    }
	    nccf.release();
	    ncve.release();
	    ncBobOcc.release();
	    return true;
	  }

  /**
   * Translate a field from the values available to the PCML Field Map Element
   *
   * @param locateEmptyRow Whether to use an existing MSG or not
   * @param cmf Current PCML Field Map Element
   * @param nccf Current XML Field Map Element
   * @param cBobField Current BOB Field Element
   * @return The PCML Field Map Element, or null if the field is not to be sent
   */
  private Nug translateField(boolean locateEmptyRow, Nug cmf, NugCur nccf, Nug cBobField) {
    // Builds a Field node holding the map entry's value, its Alias, Changed=Yes and the Value to
    // type. The value comes from cmf, an attribute named in the xpath, or an Attribute child;
    // cross-reference translation, Concatenation, Enumerations or Translate may then replace it;
    // finally it is formatted by type as padded numbers, byte-limited text, hhmmss times or dates
    // in the socket's order.
    Nug cls = null;
    int izpa = 2;
    int minus = -1;
    DecimalFormat bdf;
    DecimalFormatSymbols dfs = null;
    char ds, ods;
    ds = ods = '.';
    NugCur ncenum = NugCur.getInst();
    NugCur ncct = NugCur.getInst();
    // For Change and Retrieve instructions, this is the position of M in the map entry's name
    // attribute; M marks a field that mustn't be changed.
    int cannotChange = -1;
    
    // Change and retrieve instructions: note whether the field name marks it as unchangeable
    if (orgInstructionName != null &&
        (orgInstructionName.charAt(0) == 'C'
         || orgInstructionName.charAt(0) == 'R')) {
      cannotChange = nccf.getColl().getIA(lname, "").indexOf("M");
    }
    
    // A NotSet value produces no field.
    if (cmf.eS().equalsIgnoreCase("NotSet")) {
      relCurs(ncenum, ncct);
      return null;
    }
    
    // Determine if field value is read only
    if (cBobField != null) {
      // A read-only bob field produces no field.
      if (cBobField.getIA(lReadOnly, "No").equalsIgnoreCase("Yes")) {
        relCurs(ncenum, ncct);
        return null;
      }
    }
    
    Nug field = new Nug(nccf.getColl().eS(), lField);
    Nug alias = nccf.getColl().getIA(lAlias);
    
    // Check if aliasing is needed
    if (alias != null) {
      field.mustHaveAInstaTellMe().insTail(alias);
    }
    field.insTail(new Nug("Yes", lChanged));
 
    // Ok. Get the original value. Make that our initial replacement value.
    // If there is translation needed, this new value must adhere to it.
    String cv = cmf.eS();
    Nug xp = nccf.getColl().getIA(lxpath);
    // Take the value from the attribute named after '@' in the xpath
	if (xp != null && (xp.eS().indexOf('@') > -1)) {
    	int ind = xp.eS().indexOf('@');
    	int eq = xp.eS().indexOf('=');
    	int last = xp.eS().lastIndexOf(".");
    	Nug l = null;
    	// Condition for extra nugget level when it has attributes
	    // XmlAmerica.PurchaseOrder.SupplierParty.Address.Attribute@typeCode
        if (last != -1 && (eq == -1 || (last >= eq))) {
	   		if (eq == -1) {
	   			l = Lug.Really(xp.eS().substring(ind + 1));
	   			Nug v = cmf.getIA(l);
	   			if (v != null) {
	   	    		cv = v.eS();
	   			}
	   		}
    	} else {
	    	if (eq == -1) {
	    		l = Lug.Really(xp.eS().substring(ind + 1));
	    	} else {
	    		l = Lug.Really(xp.eS().substring(ind + 1, eq));
	    	}
	    	Nug v = cmf.getIA(l);
	    	if (v != null) {
	    		cv = v.eS();
	    	}
    	}
    }
    // Condition for Attributes
    if (cmf.getL(lAttribute) != null) {
	    cv = cmf.getL(lAttribute).eS();
	    cmf.delHead();
    }
    String ev = null;
    
    // Only the BPCSDate and BPCSTime classes are kept; they select the time and date branches
    // below.
    if ((cls = nccf.getColl().getTellMe().getL(lClass)) != null) {
      if (!cls.eS().equalsIgnoreCase("BPCSDate") && !cls.eS().equalsIgnoreCase("BPCSTime")) {
        cls = null;
      }
    }
    
    // Cross-reference translation runs when translate is true or not none; an empty result keeps
    // the value.
    if (nccf.getColl().getIA(ltranslate) != null && (
          nccf.getColl().getIA(ltranslate, false) || !nccf.getColl().getIA(ltranslate)
              .eS().equalsIgnoreCase("none")) &&
        xp != null
    ) {
      String tm = FactCrossReference.getLxValueFromBodValue(cv, xp.eS(), fullMsg.eLabel().eS());

      if (tm != null && tm.length() > 0) {
        cv = tm;
      }
    }
    // Determine if there is enumeration process
    Nug ct;

    // Process concatenation, enumeration and translation elements until a value is found
    while (ev == null &&  (ct = nccf.getNext()) != null) {
    	
    	// Concatenation joins the values found in fullMsg for each child path; when none is found
    	// the result is an empty string.
    	if (ct.eLabel() == lConcatenation) {
    		tfb.setLength(0);
    		ncenum.setColl(ct);
    		Nug enumn;
    		while ((enumn = ncenum.getNext()) != null) {
    			Nug to;
    			if ((to = getPathValue(fullMsg, enumn)) != null) {
    				tfb.append(to.eS());
    			}
    		}
    		ev = (tfb.length() > 0) ? tfb.toString() : "";
    	} else if (ct.eLabel() == lEnumerations) {
    		ncenum.setColl(ct);
    		Nug enumn;
    		
    		// Enumerations map by name attribute, ignoring case, to the value attribute.
    		while (ev == null && (enumn = ncenum.getNext()) != null) {
    			if (enumn.getIA(lname, "").equalsIgnoreCase(cv)) {
    				ev = enumn.getIA(lvalue, "");
    			}
    		}
    	}
    	
    	// Translate maps a value equal to its own value to its To child.
    	if (ev == null && ct.eLabel() == lTranslate && cv.equalsIgnoreCase(ct.eS())) {
    		ncct.setColl(ct);
    		Nug to = ncct.getL(lTo);
    		if (to != null) {
    			ev = to.eS();
    		}
    	}
    }
    if (ev == null) {
      ev = cv;
    }
    Nug type;
    // Check field type and take necessary action
    if ((((type = nccf.getL(lType)) == null && (type = nccf.getL(lDataType)) == null) ||
             !type.eS().equalsIgnoreCase("Date")) && cls == null) {
      // Non-date branch: length and precision come from the map's DataType, else from the bob
      // field's Type, else from the map label's DbType (java.sql.Types CHAR, VARCHAR, BINARY and
      // DATE count as text).
      boolean numType = false;
      int precision = 0;
      int len = -1;

      // Get the CIM field type
      if ( (type = nccf.getL(lDataType)) != null) {
        numType = type.eS().equalsIgnoreCase("Decimal");
        Nug nl;
        if ( (nl = nccf.getL(lLength)) != null) {
          len = nl.eI();
        }
        if (numType) {
          if ( (nl = nccf.getL(lPrecision)) != null) {
            precision = nl.eI();
          }
          if (precision > 0) {
            // The decimal point takes one position when precision is positive: Length 7 with
            // Precision 2 gives len 8.
            len++;
          }
        }
      }
      // Get our version of the field type.
      else if (cBobField != null) {
        type = cBobField.getIA(lType);
        if (type == null) {
          Nug fieldLabel = nccf.getColl().eLabel();
          if (fieldLabel != null) {
            Nug mapLabel = fieldLabel;
            len = mapLabel.getIA(lLength, cv.length());
            int bl;
            if ( (bl = cBobField.getIA(lLength, -1)) >= 0) {
              len = bl;
            }
            
            int dbtype = mapLabel.getIA(lDbType, Types.CHAR);
            if (dbtype == Types.CHAR ||
                dbtype == Types.VARCHAR ||
                dbtype == Types.BINARY ||
                dbtype == Types.DATE) {
              numType = false;
            } else {
              numType = true;
            }
            precision = mapLabel.getIA(lPrecision, 0);
          } else {
            BORG(cBobField, lType);
          }
        } else {
          len = cBobField.getIA(lLength, cv.length());
          numType = type.eS().equalsIgnoreCase("Numeric");
          precision = cBobField.getIA(lPrecision, 0);
        }
      }
      Nug value;
      // A must-not-change field whose value differs from the panel's current value adds UM01156
      // and produces no field; empty-row placement is exempt.
      if (cannotChange > -1 && !locateEmptyRow &&
          (cBobField == null || (value = cBobField.getL(lValue)) == null || !ev.equals(value.eS()))) {
        msgXCtrl.getBpcsDoc().addBpcsMsg("UM01156",
                                         nccf.getColl().getIA(lxpath,
            nccf.getColl().eSLabel()));
        relCurs(ncenum, ncct);
        return null;
      }

      // If our field length is > 0
      if (len >= 0) {
        int strLen = ev.length();
        tfb.setLength(0);

        // Decimal type
        if (numType) {
          // maxO is the number of integer digits allowed: len - precision - 1, or len - precision
          // for negative values or zero precision. With len 8 and precision 2, "12345.678" has
          // fraction "678", longer than 2, so it is rejected with UM01153 unless truncateallowed
          // is set without reject.
          int maxO = len - precision - 1;
          int i;
          int k = ev.indexOf('.');
          if (k == -1) {
            k = ev.indexOf(',');
          }
          int neg = ev.indexOf('-');
          if (neg > -1 || precision == 0) {
            maxO = len - precision;
          }
          String mynum = ev;
          if (neg > 0) {
            mynum = ev.substring(k + 1, neg);
          } else {
            mynum = ev.substring(k + 1);
          }
          mynum = removeTrailingZeroes(mynum);
          if (nccf.getColl().getIA(lreject) != null ||
              nccf.getColl().getIA(ltruncateallowed) == null) {
            if (k > -1 && (mynum.length() > precision ||
                           (ev.substring(0, k).length() > maxO))
                    || k == -1 && (ev.substring(0).length() > maxO)) {
              msgXCtrl.getBpcsDoc().addBpcsMsg("UM01153",
                                               nccf.getColl().eSLabel() +
                  " : " + ev);
              relCurs(ncenum, ncct);
              return null;
            }
          }
          if (precision > 0) {
            // Format the number to the proper decimal separator for the database
            int dec_sep = getDecimalSep();
            DecForm dcf = DecForm.getInst();
            bdf = dcf.getDecimalFormat();
            bdf.setMaximumFractionDigits(precision);
            bdf.setMinimumFractionDigits(precision);
            dfs = bdf.getDecimalFormatSymbols();
            ods = dfs.getDecimalSeparator();

            ds = bpcsFS.getDecimalSeparator();
            if (dec_sep > 1) {
              ds = ',';
              dfs = bdf.getDecimalFormatSymbols();
              dfs.setDecimalSeparator(ds);
              bdf.setDecimalFormatSymbols(dfs);
              ods = dfs.getDecimalSeparator();
            }
            if (ods != ds) {
              dfs.setDecimalSeparator(ds);
              bdf.setDecimalFormatSymbols(dfs);
              bdf = dcf.getDecimalFormat();
            }
            String pix = bdf.format(cmf.eD());
            dcf.release();
            // Unless on webTop, drop the '.' decimal separator from the formatted number
            if (!webTop && (i = pix.indexOf('.')) >= 0) {
              // "123.40" becomes "12340".
              ev = pix.substring(0, i);
              if (i + 1 < pix.length()) {
                ev = ev + pix.substring(i + 1, pix.length());
              }
            } else {
              ev = pix;
            }

            strLen = ev.length();
            // A minus sign isn't counted in the length; it is moved to the end below.
            if ( (minus = ev.indexOf("-")) >= 0) {
              strLen--;
            }
          }
          // Build a number for BPCS with leading zeroes and a trailing minus sign
          if (strLen <= len || len != -1) {
            // Zero padding up to len with a trailing minus: with len 8, "-12340" gives "00012340-"
            // and "12340" gives "00012340".
            for (i = 0; i < len - (strLen); i++) {
              tfb.append('0');
            }
            if (minus >= 0) {
              tfb.append(ev.substring(minus + 1, strLen + 1));
            } else {
              tfb.append(ev);
            }
            if (minus >= 0) {
              tfb.append('-');
            }
          } // if
        } //
        else {
          int bl;
          // Text must fit len in the codepage's bytes; getEncodedLen returns the number of
          // characters allowed, or a negative value for a truncation error (UM01153, no field).
          if ( (bl = getEncodedLen(ev, len, nccf.getColl().getIA(ltruncateallowed, false), nccf.getColl().getIA(lxpath, ""))) < 0) {
            Lug.buzz("Truncation error " + ev);
            msgXCtrl.getBpcsDoc().addBpcsMsg("UM01153",
                                             nccf.getColl().eSLabel() + " : " +
                                             ev);
            relCurs(ncenum, ncct);
            return null;
          }
          if (strLen > bl) {
            tfb.append(ev.substring(0, bl));
          } else {
            tfb.append(ev);
          }
        }
        ev = tfb.toString();
      } // if
    }
    
    else if ((type == null || !type.eS().equalsIgnoreCase("Date"))
        && (cls == null || !cls.eS().equalsIgnoreCase("BPCSDate"))) {
      // Time class: the ExecuteInstruction result when it yields one, else hh, mm and ss taken
      // from positions 11 to 19 of a long timestamp or from "hh:mm:ss"; anything else becomes
      // 000000.
      if (cls != null && cls.eS().equalsIgnoreCase("BpcsTime")) {
        Nug exeIns;
        String pcmlDate;
        // Check ExecuteInstruction while building PCML
        if ( ( (exeIns = nccf.getL(lExecuteInstruction)) != null)
            && (pcmlDate = getPcmlDateTime(exeIns, ev, cBobField.getIA(lLength, 10), true)) != null) {
          ev = pcmlDate;
        } else {
    	    if (ev.length() >= 19) {
    	      // TODO: This is Yucky. Fix this with serious regular expression
    	      //    or use something that can convert date time XML format
    	      ev = ev.substring(11, 13) + ev.substring(14, 16) + ev.substring(17, 19);
    	    } else if (ev.length() == 8) {
    		    ev = ev.substring(0,2) + ev.substring(3,5) + ev.substring(6,8);
    	    } else {
    	      ev = "000000";
    	    }
        }
      }
    }
    
    else {
      Nug exeIns;
      String pcmlDate;
      // Check ExecuteInstruction while building PCML
      if ( ( (exeIns = nccf.getL(lExecuteInstruction)) != null)
          && (pcmlDate = getPcmlDateTime(exeIns, ev, cBobField.getIA(lLength, 8), false)) != null) {
        ev = pcmlDate;
      } else {
    	  	// Date: from "YYYY-MM-DD" or "YYYYMMDD", with a two-digit year for short fields,
    	  	// ordered by the socket's ZPA (1 gives YYMMDD, 3 DDMMYY, else MMDDYY). "YYYY-MM-DD"
    	  	// into an 8-long field with ZPA 1 gives "YYMMDD".
    	  	izpa = bpcsFS.getZPA();
    	  	if (cBobField != null) {
    	  		String year;
    	  		String month;
    	  		String day;
    		    if (ev.length() >= 10) {
    		    	// A value such as 2007-07-25 is split into its parts; short fields take a two digit year
    		    	if (cBobField.getIA(lLength, 8) < 10) {	
    		    		year = ev.substring(2, 4);
    		    	}
    		    	else {
    		    		year = ev.substring(0, 4);    		    		
    		    	}
    		    	month = ev.substring(5, 7);
    		    	day = ev.substring(8, 10);
    		    } else if (ev.length() == 8) {

    		    	if (cBobField.getIA(lLength, 8) <= 8) {
    		    		year = ev.substring(2, 4);	
    		    	}
    		    	else {
    		    		year = ev.substring(0, 4);    		    		
    		    	}
    		    
    		    	month = ev.substring(4, 6);
    		    	day = ev.substring(6, 8);
    		    } else {
    		    	day = month = year = "00";
    		    }
    		    if (izpa == 1) {
    		    	ev = year + month + day;
    		    } else if (izpa == 3) {
    		    	ev = day + month + year;
    		    } else {
    		      ev = month + day + year;
    		    }
    	  	}
    	  }
    }
    // The final value goes in as Value after the Changed flag.
    field.insTail(new Nug(ev, lValue));
    ncenum.release();
    ncct.release();
    return field;
  }

   
    /**
     * Get the value for the decimal separator of the user's region and set the date format.
     */
    protected int getDecimalSeparator(String user) {
        // Two queries through a separate MsgXCtrl that shares this instance's security settings:
        // the user's region code XURGCD, then RADEC and RADFMT for that region. RADFMT becomes the
        // socket's date format and RADEC is returned; a missing row at either step returns 0.
        Nug lXURGCD = Lug.Really("XURGCD");
        final int DEFUALT_DEC_SEP = 0;
        Nug lBpcsDoc = Lug.Really("BpcsDoc");
        Nug lStatement = Lug.Really("Statement");
        Nug r = new Nug(); 
        Nug bpcsDoc = new Nug("Execute", lBpcsDoc);
        // quotes are doubled so the value stays inside the SQL string literal
        String sql = "SELECT XURGCD FROM ZXU"+ " WHERE XUUSER =  '" + (user == null ? null : user.replace("'", "''")) + "'";
        bpcsDoc.insTail(new Nug(sql, lStatement));
        MsgXCtrl msgx = new MsgXCtrl();
        msgx.init(null, null, null, null, false, null);
        msgx.setSecStuff(this.msgXCtrl.getSecStuff());
        r = msgx.routeMsg(bpcsDoc);
        
        if ((r!= null) && (r.getHead() != null)) { //file found
            Nug regCode = r.getHead().getL(lXURGCD);
            if (regCode != null && regCode.eS().trim().length() > 0) {
                sql = "SELECT RADEC, RADFMT FROM ZRA"+ " WHERE RAKEY =  '" +  regCode.eS().trim().replace("'", "''") + "'";
                bpcsDoc.getL(lStatement).aS(sql);

                r = msgx.routeMsg(bpcsDoc);
                if (r != null && r.getHead() != null) { //file found
                    this.bpcsFS.setDateFormat(r.getHead().getL(Lug.Really("RADFMT")).eS());
                    return r.getHead().getL(Lug.Really("RADEC")).eI();
                }
            }
        }
        return DEFUALT_DEC_SEP; 
    }
    
    public String removeTrailingZeroes(String number) {
        StringBuffer b = new StringBuffer(number);
        int l = b.toString().length() - 1;
        boolean done = false;
      
        // The loop stops at index 1, so the first character stays: "500" gives "5", "000" gives
        // "0", and an empty string gives "0".
        for (int i = l; !done && (i > 0) ; i--) {
            if (b.charAt(i) == '0')
                b.deleteCharAt(i);
            else
                done = true;
        }
        if (b.length() == 0)
            b.append("0");
        return (b.toString());
    }
    
    /**
     * Get the field with the desired name from a bob cursor.
     * 
     * @param ncbob Cursor for layout similar to that returned by IDF.
     * @param cf Element whose name to search for.
     * @return Field found, or null. 
     */
    private Nug findBobField(NugCur ncbob, Nug cf) {
        Nug cur, coc, r = null;
        NugCur nccur = NugCur.getInst();

        boolean dt = false;
        
        // Rewinds the bob cursor, then returns the first Field whose Name equals cf's value,
        // ignoring case.
        ncbob.clear();

        if ((cf.getL(lType) != null) && (cf.getL(lType).eS().equalsIgnoreCase("date"))) dt = true;

        while ((r == null) && ((cur = ncbob.getNext()) != null)) {
            if (cur.eLabel() == lField) { //value found
                nccur.setColl(cur);
                if ( ((coc = nccur.getL(lName)) != null)
                        && (coc.eS().equalsIgnoreCase((cf.eS())))) {
                    r = cur;
                } 
             }
         }
        nccur.release();
        return r;
    }

    /**
     * Get the value of a field in the subfile occurrence with the given index.
     * 
     * @param ncb Cursor for layout similar to that returned by IDF.
     * @param occurenceIndex Index of the occurrence to search in.
     * @param cmf Element to search for; its alias, if any, is used as the name.
     * @return Value for field specified, or null. 
     */
    private Nug getBobOccurrence(NugCur ncb, int occurenceIndex, Nug cmf) {
        Nug bobsub = ncb.getL(lSubfile);
        Nug r = null, c, i, f, n;

        if (bobsub != null) {
            gbobs.setColl(bobsub);
            while ((r == null) && ((c = gbobs.getNext()) != null)) {
                if ((c.eLabel() == lOccurrence) &&
                        ((i = c.getL(lIndex)) != null) && 
                        (i.eI() == occurenceIndex)) {
                    gbooc.setColl(c);
                    // The name looked for is cmf's Alias attribute, or cmf's value when it has
                    // none.
                    String a = cmf.getIA(lAlias, cmf.eS());
                    while ((r == null) && ((f = gbooc.getNext()) != null)) {
                        if (((n = f.getL(lName)) != null) && (n.eS().equalsIgnoreCase(a))) {
                            r = f.getL(lValue);
                        } 
                    } 
               }
            }
        
        }
        return r;
    }
        
    /**
     * Get the component that matches the name given and 
     *     an occurrence component that matches a value in one of its decendants of VARYING depth. 
     * @param ncbobSubfile Cursor for layout similar to that returned by IDF.
     * @param cmf Element to search for.
     * @param value Value of field to search for. 
     * @param row Further elements to match for nested searches.
     * @return Occurrence found, or null. 
     */
    private Nug findBobRow(NugCur ncbobSubfile, Nug cmf, Nug value, Nug row) {
        Nug cOcc, coc, cn;

        /* return value */
        Nug r = null;
        
        String cfn, strOrNum;
        Nug son, val, temp = null;

        // cntEmpty counts consecutive occurrences whose field is blank without matching.
        int cnt  =0;

        boolean foundEmpty = false;

        int cntEmpty = 0;

        if (cmf == null) { //nothing to do?
            Lug.buzz("BobXMe findBobRow cmf Entry is NULL");
            return null;
        }
        cfn = cmf.eS();

        NugCur oc = NugCur.getInst();
        NugCur rowC = NugCur.getInst();
        if (row.getHead() != null)
            rowC.setColl(row);

        Lug.buzz("BobXMe FindBobRow " + (cmf == null?"NULL":cmf.eLabel().eS()) 
                + " " +(value == null?"NULL":value.eS()));
        
        // Rewinds the subfile cursor; occurrences are tried in order.
        ncbobSubfile.clear();
        while ((r == null) && ((cOcc = ncbobSubfile.getNext()) != null)) {
            oc.setColl(cOcc);
            boolean foundIt = false;
            while ((r == null) && !foundIt && !foundEmpty   && ((coc = oc.getNext()) != null)) {
                ncfbrcoc.setColl(coc);
                if ((coc.eLabel() == lField) && ((cn = ncfbrcoc.getL(lName)) != null)
                        && (cfn.equalsIgnoreCase(cn.eS()))) { //value found
                  strOrNum = null;
                  if ((value != null) && (((val = ncfbrcoc.getL(lValue)) != null))) {
                      // Comparison type: the bob field's Type, else the map entry's DataType, else
                      // empty, which means a string compare.
                      if ( ((son = coc.getIA(lType)) == null) ) {
                          if ((son = cmf.getL(lDataType)) != null) 
                              strOrNum = son.eS();
                      } else	strOrNum = son.eS();
                      if (strOrNum == null)
                          strOrNum = coc.getIA(lType, "");
                      // Numeric compares integers, Decimal compares BigDecimals (dates are
                      // reformatted through formatDate in the socket's order), and anything else
                      // compares strings ignoring case.
                      if (strOrNum.equalsIgnoreCase("Numeric")) {
                          if (val.eI() == value.eI()){
                              r = cOcc;
                              foundIt = true;
                          }
                      } else if (strOrNum.equalsIgnoreCase("Decimal")) { //decimal check
                          Nug dValue = null;
                          if ((cmf.getL(lType) != null)	// check the metadata type 
                            && (cmf.getL(lType).eS().equalsIgnoreCase("date"))) {
                              int dt = this.bpcsFS.getZPA(); 
                              dValue = formatDate(value, cmf.getL(lLength).eI(), dt);
                          }
                          if (((dValue != null) && (val.eBD().equals(dValue.eBD())))
                                  || (val.eBD().equals(value.eBD()))) {
                              r = cOcc;
                              foundIt = true;
                          }
                      } else if ((val.eS()).equalsIgnoreCase(value.eS())) {
                          r = cOcc;
                          foundIt = true;
                      } else if ((val.eS()).equalsIgnoreCase("")) { //empty value
                          // A second blank in a row ends the search: that occurrence is returned
                          // with its value set to "empty", which hdlBobLoop treats as not found. A
                          // non-blank mismatch resets the count.
                          cntEmpty++;
                          if ((cntEmpty > 1) ) {
                              r = cOcc;
                              r.aS("empty");
                              foundEmpty = true;
                          }
                      } else cntEmpty = 0;
                      
                      //recursive search return Occurrence partially for nested subfiles
                      if ((rowC!= null) && foundIt) {
                          // Nested rows: after a match, the next row field is searched with the
                          // value's head child, so a value carrying additional rows matches field
                          // by field.
                          cmf = rowC.getNext();
                          if (cmf != null) { //recursive search
                              temp = value;
                              value = temp.getHead();
                              temp.delHead();
                              cfn = cmf.eS();
                              r = null;
                              foundIt = false;
                          } else if (temp != null) //restore to current poistion 
                              value = temp;
                      }
                      
                      if (foundIt || foundEmpty) {
                          // The matched occurrence is removed from the subfile collection, so the
                          // next line can't take it again.
                          ncbobSubfile.del();	/* remove the occ found. */
                      }
                  }
                 }
              } //end while
            
        }//end outer while
        
        oc.release();
        rowC.release();
            
        return r;
    }

    /**
     * Get the value for the panel cursor to panel map field given.
     * 
     * @param ncpanel Cursor on the panel map for the panel.
     * @param cf Element to search for. 
     * @return Value for field specified. 
     */
    private Nug getPanelMapField(NugCur ncpanel, Nug cf) {
        Nug r = null;
        // Looks the entry up by cf's label in the panel map.
        r = ncpanel.getL(cf.eLabel());
        return r;
    }
    
    
    public Nug formatDate(Nug value, int len, int izpa) {
        Nug dValue;
        // Same reordering as translateField's date branch, done on a copy: ZPA 1 gives YYMMDD, 3
        // DDMMYY, else MMDDYY; unrecognized lengths give zeros.
        String val = value.eS(); 
        dValue = new Nug(value.eS(), value.eLabel());
        
        String year, month, day;
        
        
        if (val.length() >= 10) {
            if (len < 10) year = val.substring(2, 4);
            else year = val.substring(0, 4);
            month = val.substring(5, 7);
            day = val.substring(8, 10);
        } else if (val.length() == 8) {
            if (len <=8) year = val.substring(2, 4);
            else year = val.substring(0, 4);
            month = val.substring(4, 6);
            day = val.substring(6, 8);
        } else {
            year = "00";
            month = "00";
            day = "00"; 
        }
        if (izpa == 1)
            val = year + month + day;
        else if (izpa == 3)
            val = day + month + year;
        else
            val = month + day + year;
        
        dValue.aS(val);

        return dValue;
    }


    /**
     * Send the modified bob returned from host message. 
     */
    protected synchronized int nwiXSend() {
        int rcode = -1;

        String s;
        // Logs the incoming panel that this reply answers.
        logBob(pbob);
        String y = cnvFormatTranslator.toEntireXmlNwiStr(this.bobsBack);
        if (this.bobsBack != null ) {
            if (this.bpcsFS.isWebService) {	
            System.out.println(y);
            }
        }
        if (this.pbob != null ) {
            if (this.bpcsFS.isWebService) {
            y = cnvFormatTranslator.toEntireXmlNwiStr(this.pbob);
            System.out.println(y);
            }
}
        // The rendered reply ends with its closing parenthesis; that character is replaced by a
        // returncode of 0 and a new closing parenthesis, so "(<Reply>...)" becomes
        // "(<Reply>...<returncode>"0")".
        s = y.substring(0, y.length()-1)  + "<returncode>\"0\")";
        Lug.buzz("BobXMe nwiXSend", s);
        // bobsBack is cleared before the send, so the next reply starts empty: the host's answer
        // may be routed on the socket's reader thread before send returns. A negative send result
        // marks the socket dead.
        this.bobsBack = null;
        if ((rcode = this.bpcsFS.send(s)) < 0) FactSock.deadSock(bpcsFS); 
            return rcode;
    }

    /** 
     * See if at a required panel
     * 
     * @param bob
     * @param atpro required program name
     * @param atpan required panel name
     * @return
     */
    private boolean atPanel(Nug bob, String atpro, String atpan) {
        boolean correctPan = false;
        Nug proName, panName;
        Nug atpanNum; String atpanName;
        if (atpan !=null ) {
            // The required panel is split at five characters: "PANEL01" gives name PANEL and
            // number "01". The program compares case-sensitively and the panel name ignoring case;
            // the lg* fields are overwritten with the bob's parsed names.
            atpanNum = new Nug(atpan.substring(5, atpan.length()));
            atpanName = atpan.substring(0, 5);
        } else {
            atpanNum = new Nug("0");
            atpanName = "";
        }
        lgpan = null;
        lgpro= null;
        lgpanNum = null; lgpanName = null;
        
        if ((bob != null)
                && (proName = bob.getIA(lProgramName)) != null
                && (panName = bob.getIA(lPanelName)) != null) {
            lgpro = proName.eS();
            lgpan = panName.eS();
            if (lgpan.length() > 5) {
                lgpanNum = new Nug(lgpan.substring(5, lgpan.length()));
                lgpanName = lgpan.substring(0, 5);
            } else {
                lgpanNum = new Nug(0);
                lgpanName = "PANEL";
            }
            if (lgpro.equals(atpro)  
                    && (lgpanName.equalsIgnoreCase(atpanName)) && (lgpanNum.eI() == atpanNum.eI())) {
                correctPan = true; 
            }
        }
        return correctPan;
    }

   
    /**
     * Click the F key needed to exit a death screen.
     * 
     * @param x BobMessage incoming from host, or a message holding it.
     */
    public void hdlPrivateMode(Nug x) {
        boolean sndMsgX = true;
        Nug bob;
        if (x.eLabel() == lBobMsg) 
            bob = x;
        else
            bob = x.getL(lBobMsg);
        // The counter grows on every private-mode message, so at most 99 keys are sent before the
        // socket is declared dead; a bob without a program name ends the same way.
        if (++deathScreenTries < 100 && !bob.getIA(lProgramName, "").equals("")) { 
            // Home panel reached: the escape is over and the instance releases.
            if (atPanel(bob, "SYS500D", "SYS50006") ||
                    atPanel(bob, "SYS500XF", "PANEL01") ||
                    atPanel(bob, "SYS500X1", "PANEL0")
                    ) {
                if (parentBobXMe != null) sndMsgX = false;
                release(sndMsgX);
            } else if (!bpcsFS.getWebTop() && bob.getL(lField) == null ) {
                if (bobsBack == null) bobsBack = new Nug("", lReply);
                bobsBack.insHead(new Nug("enter", lReturn));
                nwiXSend();
            } else {
                // Otherwise the panel's exit key is pressed.
                attemptF(getDeathKey(bob));
            }
        } else { // oh dear, something went wrong timied out
            FactSock.deadSock(bpcsFS);
            bob.getIA(lProgramName);
            String pn = "Panel not found. Check if the ERPLX environment requires a valid IDF Environment" ;
            if (parentBobXMe != null) 
                sndMsgX = false;
            Log.addLog(9, pn, "BobXMe.hdlPrivateMode");
            msgXCtrl.reportError(retMsg, -1000, pn, null);
            release(sndMsgX);
        }
    }

    public boolean isAccept(Nug bob) {
        boolean found = false;
        String ind = "";

        Nug n, name, val;
        NugCur nc = NugCur.getInst(bob); 

        if (bob != null) {
            while (!found && ((n = nc.getNext()) != null)) {
                name = n.getL(lName); 
                // True when the XFKYL1 field lists F6 but neither F3 nor F12.
                if (name != null && name.eS().equalsIgnoreCase("XFKYL1")) {
                    val = n.getL(lValue);
                    ind = val.eS();

                    if (ind.indexOf("F6")!= -1 
                            && ind.indexOf("F3") == -1 &&  ind.indexOf("F12") == -1)
                    found = true;
                }
              }
        }
        nc.release();
        return found;
    }
    public String getDeathKey(Nug bob) {
        Nug n, name, val;
        NugCur nc = NugCur.getInst(bob);
        String ind = "";
        String deathKey = null;
        boolean f6 = false,
            f12 = false,
            f3 = false;

        while (deathKey == null
                && ((n = nc.getNext()) != null)) {
            if (((name = n.getL(lName)) != null) && (name.eS().equalsIgnoreCase("XFKYL1"))
                    && ((val = n.getL(lValue)) != null)) {
                ind = val.eS();
                // Preference among the keys listed in XFKYL1: F3, then F12, then F6.
                if (ind.indexOf("F3")> -1) f3 = true;
                if (ind.indexOf("F12")> -1)  f12 = true;
                if (ind.indexOf("F6")> -1) f6 = true;
                if (f3) deathKey = "F3";
                else if (f12) deathKey = "F12";
                else if (f6) deathKey = "F6";
            } 
        } 
        nc.release();

        // No listed key: alternate between F12 and F3 using f3or12; with f3or12 true, as
        // attemptDeath leaves it, F12 comes first.
        if (deathKey == null)
            if (!f3or12) {
                deathKey = "F3";
                f3or12 = true;
            } else {
                deathKey = "F12";
                f3or12 = false;
            }
        return deathKey;
    }
 
    /*
     * Receive a message( sent from the host as a result of MsgXCtrl).
     * 
     * @see com.branerix.xmg.runtime.RoutSockListener#recvHostMsg(com.branerix.xmg.runtime.RoutSockEvent)
     */
    @Override
    public void recvHostMsg(RoutSockEvent e) {
        Nug bob = null;
        boolean sndMsgX = true;
        NugCur ncx = NugCur.getInst();
        NugCur ncbob = NugCur.getInst();

        // Only private-mode instances act on host messages; otherwise they are logged and ignored.
        if (privateMode) {
            Lug.buzz("BobXMe recvHostMsg Private Mode", "");
            // A zero-length event means the host ended the session: the socket is marked dead and
            // the instance released, silently when nested, after clearing the parent's include
            // link.
            if (e.getLength() == 0) {
                Lug.buzz("BobXMe recvHostMsg", " bpcs died");
                FactSock.deadSock(bpcsFS); 
                if (parentBobXMe != null) {
                	parentBobXMe.setInclBobXMe(null);
                    sndMsgX = false;
                }
                release(sndMsgX);
            } else {
                Nug x = e.getNug(); //incoming data from host
                if (x.eLabel() == lBobMsg) 
                    bob = x;
                else {
                    ncx.setColl(x);	
                    bob = ncx.getL(lBobMsg);
                }
                ncbob.setColl(bob);

                if (bob.getIA(lProgramName) == null) {
                    FactSock.deadSock(bpcsFS);
                    if (parentBobXMe != null) {
                        parentBobXMe.setInclBobXMe(null);
                        sndMsgX = false;
                    }
                    release(sndMsgX);
                } else if (atPanel(bob, "SYS500D", "SYS50006") ||
                        atPanel(bob, "SYS500XF", "PANEL01") ||
                        atPanel(bob, "SYS500X1", "PANEL0")
                        ) {
                    // Clearing the parent's link lets the parent route the next message itself.
                    if (parentBobXMe != null) {
	                    parentBobXMe.setInclBobXMe(null);
	                    sndMsgX = false;
                    }
                    release(sndMsgX);
                } else if (ncbob.getL(lField) == null)  {
                    if (bobsBack == null) bobsBack = new Nug("", lReply);
                    bobsBack.insHead(new Nug("enter", lReturn));
                    nwiXSend();
                } else {
                    attemptF(getDeathKey(bob));
                }

            }
        } else {
            Lug.buzz("BobXMe RecvHostMsg", "NOT Handling Host message");
        }
        ncx.release();
        ncbob.release();
    }

    /**
     * Copy the acknowledged values from the processed message into the return message.
     * 
     * @param ack Message naming the elements to acknowledge.
     * @param cur Current message that was processed.
     */
    private void hdlAcks(Nug ack, Nug cur) {
        if ((ack == null) || (cur == null)) return;
        
        Nug ac, acl, it;
        Nug replyLine = null;
        NugCur ncack = NugCur.getInst(ack);
        NugCur nccur = NugCur.getInst(cur); 
        NugCur ncackLine = NugCur.getInst();

        // Line mode: the ack's line entry names the fields to copy from this line into one Line
        // node of the envelope.
        if ((cur.eLabel() == lineAlias) && (ac = ack.getL(lineAlias))!= null  ){
            ncackLine.setColl(ac);
            while ((acl = ncackLine.getNext()) != null) {
                if ((it = nccur.getL(acl.eLabel())) != null) {
                    if  (replyLine == null) {
                        replyLine = new Nug("", lineAlias);
                        makeEnvelope(replyLine); //root element for line only records
                    }
                    replyLine.replL(it); //Alias will already be id'ed
                }
             }
        } else {
            // Top-level mode: each non-line ack path is looked up in fullMsg and placed at the
            // same path in retMsg without its scheme attributes.
            while ((ac = ncack.getNext()) != null) {
                // line entries are skipped here
                if ((ac.eLabel() != lineAlias) && (it = getPathValue(fullMsg, ac)) != null) {
                    it.getInstaTellMe().delL(lschemeAgencyName); //should not be returned
                    it.getInstaTellMe().delL(lschemeAgencyID); //should not be returned
                    it.getInstaTellMe().delL(lschemeName); //should not be returned

                    setPathValue(retMsg, ac,  it);
                }
            }
        }
        ncack.release();
        nccur.release();
        if (ncackLine != null) ncackLine.release();
    }

    private void logBob(Nug pbob) {
        if (pbob != null) {
            // Logs only bobs with children and only when msgXCtrl is set: one entry under code 335
            // without the message and one under 401 with it.
            Nug c = pbob.getHead();
            if (c != null) {
                String reference = "";
                String detail;
                detail = "Program: " + pbob.getIA(lProgramName, "") 
                + " Panel: " + pbob.getIA(lPanelName, "");
                if(bpcsFS != null)
                    reference = bpcsFS.getHost() + " " + bpcsFS.getPort() + " " + bpcsFS.getInstance() + " ";
                else
                    reference = "SSAERP LX ";
                if (msgXCtrl != null) {
                    Log.addLog(335, reference + detail, msgXCtrl.getReference(), null, "BobXMe");
                    Log.addLog(401, reference + detail, msgXCtrl.getReference(), pbob, "BobXMe");
                }
            }
        }
    }


    protected void logBobsBack(Nug bobsBack) {
        String reference;
        Nug ret;

        String detail = "Program: ";

        if (lgpro != null)
            detail = detail + lgpro;
        if (lgpan != null)
            detail = detail + " Panel: " + lgpan;

        // The detail names the program, the panel and the key pressed.
        if ((ret = bobsBack.getL(lReturn)) != null)
            detail = detail + " Return: " + ret.eS();

        if (bpcsFS != null)
            reference =
                bpcsFS.getHost() + " " + bpcsFS.getPort() + " " + bpcsFS.getInstance();
        else
            reference = "SSAERP LX ";

        Log.addLog(336, reference + detail, msgXCtrl.getReference(), null,
                   "BobXMe");

        Log.addLog(402, reference + detail, msgXCtrl.getReference(), bobsBack,
                   "BobXMe");
    }

    void BORG(Nug cBobField, Nug label) {
        // Diagnostic printing only; translateField calls it when a map field has no label, and it
        // returns nothing.
        System.out.println("BORG");
        if (cBobField != null)
            System.out.println(cBobField.eLabel() + " cBobField");
        Nug nnn;
        NugCur ncMom = Lug.getMom().getNCColl();
        while ((nnn = ncMom.getNext()) != null) {
            if (nnn.eLabel() == null) {
                System.out.println("Borg NNN error");
                continue;
            }
            if (!nnn.eLabel().eS().equalsIgnoreCase(label.eS()))
                continue;
        }

        Nug xxx;
        NugCur nic = cBobField.getInstaTellMe().getNCColl();
        while ((xxx = nic.getNext()) != null) {
            if (xxx.eLabel() == label)
                System.out.println("Gotcha");
        }
        nic.release();
        ncMom.release();
    }

    public synchronized void waitMonitor() {
        long cnt = -1;
        // The loop rechecks processInstComplete after every wake-up, so early wake-ups and
        // interrupts go back to waiting.
        while (!processInstComplete) {
            try {
                wait();
                if ((cnt = cnt + 1) >=
                    java.lang.Long.MAX_VALUE) { // max long value
                    cnt = 0;
                }
            } catch (InterruptedException e) {
                Lug.buzz("BobXMe waitMonitor", " Threadus interruptus");
            } catch (IllegalMonitorStateException e) {
                Lug.buzz("BobXMe waitMonitor",
                         "illegal monitorous interruptus");
            }
        }
    }

    public synchronized void notifyMonitor() {

        try {
            // Wakes every thread waiting in waitMonitor; each one rechecks the flag.
            notifyAll();
        } catch (IllegalMonitorStateException e) {
            Lug.buzz("BobXMe notifyMonitor",
                     "Illegal monitorous interruptus on notify");
        }
    }


    public void chkPanelAlias(Nug programName,
                              Nug panelName) {
        // Logs the names only.
        Lug.buzz("BobXMe CheckPanelAlias",
                 programName.eS() + ":" + panelName.eS());
    }

    public Nug chkLineAlias() {
        Nug c;
        String s;
        Nug r = lLine;


        clancpa.setColl(this.panelAlias);
        // A Line entry with a non-empty Alias attribute in panelAlias renames the line label;
        // otherwise lines are labelled Line.
        if ((c = clancpa.getL(lLine)) != null &&
            !(s = c.getIA(lAlias, "")).equals(""))
            r = Lug.really(s);

        return r;
    }

    private NugCur getFunctionKeys(Nug bob) {
        Nug x;

        ncgfk.setColl(bob);
        // Rebuilds the shared list from the bob's FunctionKey children on every call.
        functionKeyList.delAll();

        while ((x = ncgfk.getNext()) != null) {
            if (x.eLabel() == lFunctionKey)
                functionKeyList.insTail(x);
        }
        return functionKeyList;
    }

    private Nug chkValidFunctionKey(Nug fk) {
        Nug x;
        boolean fk3 = false;
        boolean fk12 = false;
        boolean fki = false;
        getFunctionKeys(pbob);
        functionKeyList.clear();

        // An F key the panel doesn't offer is replaced by F12 if offered, else by F3 if offered,
        // else kept; values not starting with F pass unchanged. fk itself is changed.
        if (fk.eS().length() > 0 && fk.eS().charAt(0) == 'F') {

            while ((x = functionKeyList.getNext()) != null) {
                if (!fk3 && x.getIA(lKey, "").equalsIgnoreCase("F3"))
                    fk3 = true;
                if (!fk12 && x.getIA(lKey, "").equalsIgnoreCase("F12"))
                    fk12 = true;
                if (!fki &&
                    x.getIA(lKey, "").equalsIgnoreCase(fk.eS()))
                    fki = true;
            }

            if (!fki)
                Lug.buzz("BAD FUNCTION KEY ENTERED = " + fk.eS());
            if (!fki) {
                if (fk12)
                    fk.aS("F12");
                else if (fk3)
                    fk.aS("F3");
            }
        }
        return fk;
    }


    public void release(boolean sendMsgX) {

        Lug.buzz("BobXMe release");

        // A Modified return message gets the recorded line numbers appended in ascending order
        // through sortLineNumbers.
        if (retMsg != null &&
            retMsg.getIA(lname, "").equals("Modified")) {
            Nug sortedList = new Nug();
            Nug x;

            for (x = modifiedLineNumbers.getHead(); x != null;
                 x = modifiedLineNumbers.getNext())

                sortLineNumbers(sortedList, x);

            for (x = sortedList.getHead(); x != null;
                 x = sortedList.getNext())

                retMsg.insTail(x);
        }

        // Unlinks this instance from its parent so the parent routes again, and releases any
        // include child without sending.
        if (parentBobXMe != null)
            parentBobXMe.setInclBobXMe(null);
        if (inclBobXMe != null) {
            inclBobXMe.release(false);
            inclBobXMe = null;
        }

        webTop = false;
        privateMode = false;
        panelAlias = null;
        this.setPanelAlias(null);
        gateway = null;
        curMsg = null;
        fullMsg = null;

        boolean go = false;

        retMsg = null;
        lastBobsBack = null;
        actCnt = 0;
        lastCnt = 0;
        F8Cnt = 0;
        lastOccurrence = null;
        exceptionReturn = null;
        lastCurPro = null;
        lastCurPanNum = null;
        lastCurPanName = null;
        msgXCtrl = null;
        pagent = null;
        curMsgClass = null;
        pcurMth = null;
        nccurMth = null;
        go = false;
        curMap = null;
        defErrorAction.aI(0);
        lineAlias = chkLineAlias();
        parentBobXMe = null;
        keys = null;
        this.deathScreenTries = 0;

        // Only with sendMsgX does the waiter wake and the listener go; nested instances pass
        // false, so the top-level instance returns the result.
        if (sendMsgX) {
            this.processInstComplete = true;
            this.retToMsgX(null);
        }

        // Marked free last, after all state is reset.
        setBusy(false);
    }


    public Nug hdlActionInclude(NugCur ncbob) { // build CompN
        // Use CompN
        // (0,CMessage
        // 'CMessage'=(0,Line
        // 'Line'=(0,Environment=("spacerX","spacerX","spacerX","spacerX"),Key=("F9","F9","F9","F9"),OccurrenceIndex=(1,OccurrenceIndex))))


        Nug rcode = null;
        // Splits the aggregate named by the ActionInclude's head child out of fullMsg into a
        // message for the included map (loaded by the ActionInclude's value), then runs it in the
        // child inclBobXMe against the current panel. Returns null in every path.
        Nug agr;
        Nug ai = nccurAct.getL(lActionInclude);
        Nug piLabel = Lug.really(ai.eS());
        Nug pi = msgXCtrl.getFactMap().factLoadMap(piLabel);
        Nug compList = null;
        Nug cco = null;
        Nug clineCode = null;
        Nug la = null;
        Nug key = null;
        Nug cc;
        Nug n = null;
        boolean exLines = true;
        Nug at;
        Nug agLineAlias = null;
        Nug mapping;
        Nug aliases;
        Nug lineEntry;
        Nug lineAliasAttr;

        // Line alias of the aggregate comes from the fact map if present
        if (pi != null && (mapping = pi.getL(lMapping)) != null
                && (aliases = mapping.getL(lAlias)) != null
                && (lineEntry = aliases.getL(lLine)) != null
                && (lineAliasAttr = lineEntry.getIA(lAlias)) != null)
            agLineAlias = Lug.really(lineAliasAttr.eS());

        if (pi != null) {
            // Grab aggregate to split on
            if ((agr = ai.getHead()) != null) {

                Lug.buzz("BobXMe hdlActinInclude Aggrate " +
                         agr.eLabel().eS());

                if (keys != null)
                    nckeys.setColl(keys);
                haincpi.setColl(pi);
                // Main loop
                // Attach keys

                compList = new Nug("");

                ncfullMsg.setColl(fullMsg);

                n = null;

                // The cursor moves to the first top-level child that holds the aggregate, scanning
                // from fullMsg's current position.
                while ((n = fullMsg.getNext()) != null) {
                    if (n.getL(agr.eLabel()) != null) {
                        ncfullMsg.setColl(n);
                        break;
                    }
                }


                // Each pass takes one aggregate child out of fullMsg (del below); only an
                // aggregate labelled with the included line alias keeps collecting.
                while (exLines && (cc = ncfullMsg.getL(agr.eLabel())) !=
                                  null) {

                    // Only an aggregate that is the line alias collects several lines
                    if (agLineAlias == null || agr.eLabel() != agLineAlias)
                        exLines = false;

                    // Code line number into line if ness
                    la = null;
                    clineCode = null;
                    // A line lacking its line code gets one from the bob occurrence named by its
                    // OccurrenceIndex.
                    if (agLineAlias != null &&
                        (la = cc.getL(agLineAlias)) == null) {
                        // Looks like absolute code is buried in line itme
                        ncMsgNick.setColl(cc);
                        if ((clineCode =
                             ncMsgNick.getL(agLineAlias)) == null &&
                            (lastOccurrence =
                             ncMsgNick.getL(lOccurrenceIndex)) != null) {

                            Nug occVal =
                                getBobOccurrence(ncbob,
                                                 lastOccurrence.eI(),
                                                 lastOccurrence.getHead());
                            if (occVal != null)
                                clineCode =
                                        new Nug(occVal.eI(),
                                                        agLineAlias);
                        }
                    }

                    if (la == null && clineCode != null)
                        cc.insHead(clineCode);

                    // Stored keys are added to each line that lacks them.
                    if (keys != null) {
                        nckeys.clear();
                        while ((key = nckeys.getNext()) != null) {
                            if ((la = cc.getL(key.eLabel())) == null)
                                cc.insHead(key);
                        }
                    }

                    // check action type
                    if ((at = cc.getIA(lactionType)) != null) {
                        // A lowercase actionType attribute is renamed to ActionType; without
                        // either, the message's ActionType attribute or its value is used.
                        cc.getInstaTellMe().delL(lactionType);
                        cc.getInstaTellMe().insHead(new Nug(at.eS(),
                                                                    lActionType));
                    }

                    if ((at = cc.getIA(lActionType)) == null) { // if not
                                                                // assure ASAP
                        // value in full message
                        if ((at = cc.setIA(fullMsg.getIA(lActionType))) ==
                            null)
                            at =
                                    cc.setIA(new Nug(fullMsg.eS(),
                                                             lActionType));
                    }

                    // Lines are gathered under one node labelled with the included map's name; a
                    // single aggregate is used directly.
                    if (exLines) {
                        if (cco == null) {
                            cco = new Nug("", piLabel);
                            cco.setIA(at);
                        }
                        cco.insTail(cc);
                    } else
                        cco = cc;

                    // Removing the line from fullMsg keeps it from being handled again here; the
                    // cursor is rewound to find the next aggregate.
                    ncfullMsg.del(); // drop line, not copy
                    ncfullMsg.clear();
                } // while (cc !=null)

                // end cycle loop

                String s;
                Nug cm;

                if (cco != null) {

                    // find interface mapped element (Bucket)
                    s = cco.getIA(lActionType, "");
                    // The bucket is the map entry named by the ActionType, retried with its first
                    // letter upper-cased ("add" becomes "Add").
                    if ((cm = haincpi.getL(Lug.really(s))) == null) {
                        s =
                                Character.toUpperCase(s.charAt(0)) + s.substring(1);
                        cm = haincpi.getL(Lug.really(s));
                    }
                    if (cm != null) {

                        // The child is reused when present, linked back to this instance, prepared
                        // with the shared retMsg and the same socket, and given the current panel.
                        if (inclBobXMe == null)
                            inclBobXMe = FactBob.getFactBobInst();
                        inclBobXMe.setParentBobXMe(this);

                        inclBobXMe.clearBob(cco, cco, cco, msgXCtrl,
                                            pi, cm, retMsg);
                        inclBobXMe.setBpcsSock(getBpcsSock());

                        Lug.buzz("BobXMe hdlActionInclude CMessage", cco, "");

                        // Route to the include BobXMe
                        inclBobXMe.routeBobMsg(ncbob.getColl());

                    } // if (cm != null)
                } // if (cco != null)

                // end main loop


            } // if (agr...

        } // if (pi != null

        return rcode;
    }

    public Nug hdlActionIncludeOrg(NugCur ncbob) { // build CompN
        // Use CompN
        // (0,CMessage
        // 'CMessage'=(0,Line
        // 'Line'=(0,Environment=("spacerX","spacerX","spacerX","spacerX"),Key=("F9","F9","F9","F9"),OccurrenceIndex=(1,OccurrenceIndex))))


        Nug rcode = null;
        // Grouping form: each aggregate child found through the fullMsg cursor is grouped by
        // ActionType into compList, and each group starts the include child. A group labelled
        // lineAlias is passed whole; any other group passes only its head line. Returns null.
        Nug agr;
        Nug ai = nccurAct.getL(lActionInclude);
        Nug piLabel = Lug.really(ai.eS());
        Nug pi = msgXCtrl.getFactMap().factLoadMap(piLabel);
        Nug compList = null;
        Nug cco = null;
        Nug clineCode = null;
        Nug la = null;
        Nug key = null;
        Nug cc;

        if (pi != null) {
            // Grab aggregate to split on
            if ((agr = ai.getHead()) != null) {

                Lug.buzz("BobXMe hdlActinInclude Aggrate " +
                         agr.eLabel().eS());
                Nug cm;


                if (keys != null)
                    nckeys.setColl(keys);
                haincpi.setColl(pi);
                // Main loop - one element of comp list per iteration
                // Attach keys

                compList = new Nug("");

                ncfullMsg.setColl(fullMsg);

                while ((cc = ncfullMsg.getL(agr.eLabel())) != null) {

                    // lineAlias picks up first from panelAlias or from
                    // factMap if ness
                    // Code line number into line if ness
                    la = cc.getL(lineAlias);

                    if (la == null && lineAlias != null) {
                        // Looks like absolute code is buried in line itme
                        ncMsgNick.setColl(cc);
                        if ((clineCode =
                             ncMsgNick.getL(lineAlias.eLabel())) == null &&
                            (lastOccurrence =
                             ncMsgNick.getL(lOccurrenceIndex)) != null) {

                            Nug occVal =
                                getBobOccurrence(ncbob,
                                                 lastOccurrence.eI(),
                                                 lastOccurrence.getHead());
                            if (occVal != null)
                                clineCode =
                                        new Nug(occVal.eI(), lineAlias);
                        }
                    }

                    if (la == null && clineCode != null)
                        cc.insHead(clineCode);

                    if (keys != null) {
                        nckeys.clear();
                        while ((key = nckeys.getNext()) != null) {
                            if ((la = cc.getL(key.eLabel())) == null)
                                cc.insHead(key);
                        }
                    }

                    // check action type
                    Nug at;
                    if ((at = cc.getIA(lActionType)) == null) { // if not
                                                                // assure ASAP
                        // value in full message
                        if ((at = cc.setIA(fullMsg.getIA(lActionType))) ==
                            null)
                            at =
                                    cc.setIA(new Nug(fullMsg.eS(),
                                                             lActionType));
                    }

                    cco = null;
                    cm = compList.getHead();
                    // group lines by action type
                    while (cco == null && cm != null) {
                        if (cm.getIA(lActionType,
                                     "").equals(cc.getIA(lActionType,
                                                         ""))) {
                            cco = cm;
                        } else
                            cm = compList.getNext();
                    }

                    if (cco == null) {
                        cco = new Nug("", piLabel);
                        cco.setIA(at);
                        compList.insTail(cco);
                    }
                    cco.insTail(cc);

                    ncfullMsg.del(); // drop line, not copy
                    ncfullMsg.clear();
                } // while (cc !=null)

                // end cycle loop

                for (cco =
                     compList == null ? null : compList.getHead(); cco !=
                                                                   null; cco = compList.getNext()) {

                    if (cco.eLabel() == lineAlias) {
                        if ((cm =
                             haincpi.getL(Lug.really(cco.getIA(lActionType,
                                                               "")))) !=
                            null) {

                            if (inclBobXMe == null)
                                inclBobXMe =
                                        FactBob.getFactBobInst();
                            inclBobXMe.setParentBobXMe(this);

                            inclBobXMe.clearBob(cco, cco, cco,
                                                msgXCtrl, pi, cm,
                                                retMsg);
                            inclBobXMe.setBpcsSock(getBpcsSock());

                            Lug.buzz("BobXMe hdlActionInclude CMessage", cco, "");

                            // Route to the include BobXMe
                            inclBobXMe.routeBobMsg(ncbob.getColl());

                        } // if (cm != null)

                    } else {
                        for (cc =
                             cco.getHead(); cc != null; cc =
                                     cco.getNext(), cc = null) {

                            if ((cm =
                                 haincpi.getL(Lug.really(cc.getIA(lActionType,
                                                                  "")))) !=
                                null) {
                                if (inclBobXMe == null)
                                    inclBobXMe =
                                            FactBob.getFactBobInst();
                                inclBobXMe.setParentBobXMe(this);
                                inclBobXMe.clearBob(cc, cc, cc, msgXCtrl,
                                                    pi, cm, retMsg);
                                inclBobXMe.setBpcsSock(getBpcsSock());

                                Lug.buzz("BobXMe hdlActionInclude CMessage", cc, "");

                                // Route to the include BobXMe
                                inclBobXMe.routeBobMsg(ncbob.getColl());

                            } // if (cm != null)
                        } // for cc = cco
                    }

                } // for cco=...
            } // if (agr...

        } // if (pi != null

        return rcode;
    }

    // True if the line holds nothing but its line alias and occurrence index

    private boolean lineEmpty(Nug line, Nug lineAlias) {
        // A line with no children, or only its alias and OccurrenceIndex, counts as empty.
        boolean empty = true;
        Nug oi = line.getHead();

        while (empty && oi != null) {
            if (oi.eLabel() != lineAlias &&
                oi.eLabel() != lOccurrenceIndex)
                empty = false;
            else
                oi = line.getNext();
        }
        return empty;
    }

    private void chkLine(Nug oi, Nug nextLine,
                         NugCur ncbobSubFile) {

        // Removes the OccurrenceIndex marker from the line.
        nextLine.delThis(oi);
    }

    protected Nug getPathValue(Nug fullMsg,
                                       Nug cLabel) {
        return getPathValue(fullMsg, cLabel, null);
    }

    protected Nug getPathValue(Nug fullMsg,
                                       Nug cLabel,
                                       Nug valueColl) {
        return getPathValue(fullMsg, cLabel, valueColl, null);
    }

    /**
     * Finds the node at cLabel's xpath (or its label name) under fullMsg. A first token equal to
     * fullMsg's label is skipped, and deeper levels go through checkChidlren. Returns null when
     * nothing matches, since the loop then ends with x null.
     */
    protected Nug getPathValue(Nug fullMsg,
                                       Nug cLabel,
                                       Nug valueColl,
                                       Nug referenceElement) {
        Nug r = null;
        Nug x = null;
        Nug theNext = null;

        Nug returnN = new Nug("", lReply);

        boolean found = false;
        String parent;
        String child;

        if (fullMsg != null && cLabel != null) {

            // Fetch [x]path
            String s = cLabel.getIA(lxpath, cLabel.eLabel().eS());

            StringTokenizer tok = new StringTokenizer(s, ".");
            boolean isParent;
            String fmLabel;

            NugCur nc = NugCur.getInst(fullMsg);

            // check parent label:
            child = null;
            if (tok.hasMoreTokens()) {

                parent = tok.nextToken();
                fmLabel = fullMsg.eLabel().eS();

                isParent = parent.equalsIgnoreCase(fmLabel);

                // isParent compares ignoring case, but this skip needs an exact match.
                if (parent.equals(fullMsg.eLabel().eS()))
                    parent = tok.nextToken();

                // Trace for "Order.Header.Id" on a message labelled Order: Order is skipped, the
                // child Header still has tokens left and has children, so checkChidlren searches
                // it for Id, and the node it collects in returnN is returned.
                while (!found && (x = nc.getNext()) != null) {
                    // fetch sub element name
                    if (x.eSLabel().equals(parent) &&
                        tok.hasMoreTokens()) {

                        // check parent token for label first

                        if (isParent && tok.hasMoreTokens() &&
                            x.getHead() != null) {
                            child = parent;
                            checkChidlren(x, child, s, cLabel, s,
                                          returnN);
                            if (returnN != null &&
                                returnN.getHead() != null) {
                                found = true;
                                x = returnN.getHead();
                                returnN.delHead();
                            }

                            continue; // can be found now
                        } else {

                            child = tok.nextToken();
                        }
                        theNext = x;
                        nc.setColl(x);
                    } else if (x.eSLabel().equals(parent) ||
                               (parent.indexOf('@') > -1 &&
                                x.eSLabel().equals(parent.substring(0,
                                                                    parent.indexOf('@'))))) {
                        // A final token, or one with an @attribute part, matches on the child's
                        // label alone.
                        found = true;
                    } else if (child != null &&
                               child.indexOf('@') != -1 &&
                               x.eSLabel().equals(child.substring(0,
                                                                  child.indexOf('@')))) {
                        found = true;
                    } else if (child != null &&
                               x.eSLabel().equalsIgnoreCase(child)) {

                        if (x.getHead() != null && tok.hasMoreTokens()) {

                            // if (inner recursion finds it - return)
                            checkChidlren(x, child, s, cLabel, s,
                                          returnN);
                            if (returnN != null &&
                                returnN.getHead() != null) {
                                found = true;
                                x = returnN.getHead();
                                returnN.delHead();
                            } else
                                found = false;

                        } else if (!tok.hasMoreTokens())
                            found = true;
                        else
                            found = false;
                    } // x.eSLabel().equals(parent ||p:c)

                } // while ((x = nc.getNext()) != null)

            } // if (tok.hasMoreTokens()) {

            nc.release();

        } // if (fullMsg != null..)
        return x;

    } // getPathValue(
 // BobXMe

    public void checkChidlren(Nug current , String child , String s , Nug cLabel , String ss , Nug returnN) {
        boolean found = false;
        String temp = null;
        Nug nxt = null;
        String attr = null;
        String equal = null;
        String newChild = null;
        // Walks ss's tokens to the one after child, then searches current's children labelled with
        // it (without any @ part). Deeper tokens recurse with ss cut to start after the matched
        // label, and a leaf match is appended to returnN. A leaf whose schemeAgencyID has the
        // system prefix matches regardless of the attribute filter.
        StringTokenizer t = new StringTokenizer(ss, ".");
        NugCur nc = NugCur.getInst(current);

        while((t.hasMoreTokens()) && ((newChild == null) || (!(newChild.equalsIgnoreCase(child))))) {
            newChild = t.nextToken();
        }
        if (t.hasMoreTokens()){
            newChild = t.nextToken();
        }
        int atti = newChild.indexOf('@');
        attr = getAttribute(newChild);
        equal = getEqual(newChild);

        if (atti != -1) {
            temp = newChild.substring(0 , atti);
        } else {
            temp = newChild;
        }
        while((!found) && ((nxt = nc.getNext()) != null)) {
            if (nxt.eSLabel().equals(temp)) {
                if ((nxt.getHead() != null) && (t.hasMoreTokens())) {
                    int k = s.indexOf("." + temp);
                    if (k != -1) {
                        ss = s.substring(k + 1);
                    } else {
                        ss = s;
                    }
                    checkChidlren(nxt, newChild, s, cLabel, ss, returnN);
                } else {
                    if (isSorNoun(nxt)) {
                        // Values marked for SOR translation are replaced by their translated value
                        // before matching.
                        fetchLxFromSor(nxt);
                    }
                    if (isLxSystemId(nxt)) {
                        found = true;
                    } else {
                        if (attr != null && !found) {
                            found = isAttribute(attr, equal, nxt);
                            if (found && equal == null) {
                                Nug n = Lug.really(attr);
                                Nug y = current.getIA(n);
                                if ((y != null) && (s.indexOf('@') != -1) && (cLabel.getIA(lmessageId) == null)) {
                                    nxt.insHead(new Nug(y.eS() , lAttribute));
                                }
                            }
                        } else {
                            found = true;
                        }
                    }
                    if (found) {
                        if (returnN != null) {
                            returnN.insTail(nxt);
                        } else {
                            returnN = new Nug("" , lReply);
                            returnN.insTail(nxt);
                        }
                    }
                }
            }
        }
        nc.release();
    }

    public boolean isSorNoun(Nug n) {
        Nug translate = n.getIA(ltranslate);
        return (translate != null) && (translate.eS().equalsIgnoreCase("sorlxxref"));
    }

    public void fetchLxFromSor(Nug n) {
        if (LXBODTranslator == null) {
            LXBODTranslator = new LXBODTranslation(msgXCtrl.getSecStuff());
        }
        n.aS(LXBODTranslator.getSorToLxValue(n.eS(), "", "", fullMsg.eSLabel()));
    }

    public boolean isLxSystemId(Nug n) {
        if (n == null) {
            return false;
        }
        Nug x = n.getIA(lschemeAgencyID);
        return (x != null) && (x.eS().startsWith("infor.lx."));
    }

    public Nug checkForSystemId(Nug x , String child , Nug parent) {
            NugCur nc = NugCur.getInst(parent);
            Nug nxt = null;
            Nug y = null;
            if (parent != null) {
                nc.setColl(parent);
                while((nxt = nc.getNext()) != null){
                    y = nxt.getHead();
                    if (isLxSystemId(y)) {
                        x = (Nug)nxt.clone();
                    }
                }
            }
            nc.release();
            return x;
    }

    public boolean isAttribute(String attr , String equal , Nug x) {
        Nug n = new Nug("", Lug.really(attr));
        Nug xx = x.getIA(n.eLabel());
        if (xx == null) {
            return false;
        } else {
            if ((equal != null) && (equal.charAt(0) == ':')) {
                if (equal.startsWith(":lid")) {
                    if (LXBODTranslator == null) {
                        LXBODTranslator = new LXBODTranslation(msgXCtrl.getSecStuff());
                    }
                    String val = LXBODTranslator.getLID();
                    if ((xx != null) && (val.equals(xx.eS()))) {
                        return true;
                    }
                    return false;
                } else {
                    return false;
                }
            } else if ((equal != null) && (!(equal.equalsIgnoreCase(xx.eS())))) {
                return false;
            }
        }
        return true;
    }

    public String getAttribute(String child) {
        if (child != null) {
            int attI = child.indexOf('@');
            int eqI = child.indexOf('=');
            if (attI != -1 && eqI != -1) {
                return child.substring(attI + 1 , eqI);
            } else if (attI != -1) {
                return child.substring(attI + 1);
            }
        }
        return null;
    }

    public String getEqual(String child) {
        if (child != null) {
            int eqI = child.indexOf('=');
            if (eqI != -1) {
                String s1 = child.substring(eqI + 1);
                StringBuffer equal = new StringBuffer();
                for (int k = 0; k < s1.length(); k++) {
                    if ((s1.charAt(k)) != '"') {
                        equal.append(s1.charAt(k));
                    }
                }
                return equal.toString();
            }
        }
        return null;
    }

    public Nug fetchSystemVarible(Nug equal) {
        if ((equal != null) && (equal.eS().startsWith(":lid"))) {
            if (LXBODTranslator == null) {
                LXBODTranslator = new LXBODTranslation(msgXCtrl.getSecStuff());
            }
            equal.aS(LXBODTranslator.getLID());
        }
        return equal;
    }

    protected Nug getPathDefinition(Nug mapEle) {
        Nug path = null;
        Nug pathDef = null;

        if (mapEle != null && (path = mapEle.getL(lPath)) == null) {
            if ((pathDef = mapEle.getIA(lxpath)) != null ||
                    (pathDef = mapEle.getL(lPathDefinition)) != null) {
                path = new Nug("", lPath);
                mapEle.insTail(path);
                traversePath(path, pathDef.eS());
            }
        }
        return path;
    }

    protected boolean isSoaMethod(String orgInstructionName) {
        return (orgInstructionName != null && (orgInstructionName.equalsIgnoreCase("add") ||
                orgInstructionName.equalsIgnoreCase("change") || orgInstructionName.equalsIgnoreCase("delete") || orgInstructionName.equalsIgnoreCase("replace")));
    }

    /*
    * Recursively builds a nested chain of Nugs from a dot separated path, which may carry
    * @attribute and @attribute="value" parts that are stored as Attribute and Equal on the current level.
    */
    public Nug traversePath(Nug path , String s) {
        int ind = 0;
        int aind = -1;
        int eind = -1;
        Nug cLevel = null;
        Nug cPath = path;

        int len = (aind = s.indexOf("@")) > -1 ? aind : s.length();
        for (int i = 0; i < len; i = ind + 1) {
            if (((ind = s.indexOf('.' , i)) < 0) || (ind > len)) {
                ind = len;
            }
            if (ind > 0) {
                String cut = s.substring(i , ind);
                cLevel = new Nug("" , Lug.really(cut));
                cPath.insTail(cLevel);
                cPath = cLevel;
            }
        }
        if (aind >= 0) {
            String subs = s.substring(aind + 1 , s.length());
            if ((eind = subs.indexOf("=")) > -1) {
                int spind = 0;
                if (((spind = subs.indexOf(" ")) > -1) && (spind < eind)) {
                    eind = spind;
                }
                cPath.setIA(lAttribute , Lug.really(subs.substring(0 , eind)));
                if ((eind + 1) < subs.length()) {
                    subs = subs.substring(eind + 1);
                } else {
                    subs = null;
                }
                if ((subs != null) && (((eind = subs.indexOf("\"")) > -1) || ((eind = subs.indexOf("=")) > -1))) {
                    subs = subs.substring(eind + 1 , subs.length());
                    if ((eind = subs.indexOf("\"")) < 0) {
                        eind = subs.length();
                    }
                    cPath.setIA(lEqual , subs.substring(0 , eind));
                }
                if ((subs != null) && ((eind + 1) < subs.length())) {
                    subs = subs.substring(eind + 1);
                } else {
                    subs = null;
                }
                if (subs != null) {
                    traversePath(cPath , subs);
                }
            } else if (((eind = subs.indexOf(".")) >= 0) || ((eind = subs.indexOf("@")) >= 0)) {
                cPath.setIA(lAttribute , Lug.really(subs.substring(0 , eind)));
                if ((eind + 1) < subs.length()) {
                    traversePath(cPath , subs.substring(eind + 1));
                }
            } else {
                cPath.setIA(lAttribute , Lug.really(subs));
            }
        }
        return path;
    }

    /*
    * This method switches from a linear path in the xml to a nested path in the xml
    */
    protected Nug setPathValue(Nug fullMsg , Nug cLabel , Nug value) {
        return setPathValue(fullMsg , cLabel , value , true , false);
    }

    protected Nug setPathValue(Nug fullMsg , Nug cLabel , Nug value , boolean insHead , boolean completePath) {
        Nug r = null;
        boolean done = false;

        if (fullMsg != null && cLabel != null) {
            NugCur nc = NugCur.getInst();
            NugCur ncpd = NugCur.getInst();
            Nug path = null;

            if ((path = getPathDefinition(cLabel)) != null) {
                Nug c = fullMsg;
                nc.setColl(path);
                Nug pathLabel = null;
                while (!done && (pathLabel = nc.getHead()) != null) {
                    ncpd.setColl(pathLabel);
                    Nug nextLevel = null;
                    if (pathLabel.eLabel() != value.eLabel() && (nextLevel = ncpd.getHead()) != null) {
                        if (completePath || (r = c.getL(pathLabel.eLabel())) == null) {
                            r = new Nug("", pathLabel.eLabel());
                            if (insHead){
                                c.insHead(r);
                            }else{
                                c.insTail(r);
                            }
                        }
                        c = r;
                        nc.setColl(pathLabel);
                    } else {
                        if (pathLabel != null && pathLabel.eLabel() != value.eLabel()) {
                            value.aLabel(pathLabel.eLabel());
                        }
                        if (insHead){
                            if (c.getL(value.eLabel()) != null){
                                c.replL(value);
                            }else{
                                c.insHead(value);
                            }
                        }else{
                            c.insTail(value);
                        }
                        done = true;
                    }
                }
            } else {
                fullMsg.insHead(value);
            }
            nc.release();
            ncpd.release();
            return value;
        }
        return r;
    }

    private Nug fndAttrib(NugCur nc , Nug attrib) {
        Nug r = null;
        Nug cattrib = null;
        Nug c = null;
        if (nc != null && attrib != null) {
            while (r == null && (c = nc.getNext()) != null) {
                if ((cattrib = c.getIA(attrib.eLabel())) != null) {
                    if (attrib.eS().equals(cattrib.eS())) {
                        r = c;
                    }
                }
            }
        }
        return r;
    }

    private void breakLines(Nug container , Nug concatLabel , Nug note , int len) {
        if (container == null || concatLabel == null || note == null) {
            return;
        }
        String es = note.eS();
        note.aS("");
        int totLen = es.length();
        if (totLen == 0) {
            return;
        }
        int blen = 0;
        int elen = len > totLen ? totLen : len;
        Nug cNote = null;
        // each piece is cut at the last blank within len characters
        while (elen <= totLen) {
            cNote = (Nug) note.clone();
            int lastBlank = es.substring(blen , elen).lastIndexOf(' ');
            if (elen != totLen && lastBlank > 0) {
                elen -= (len - lastBlank);
            }
            cNote.aS(es.substring(blen , elen));
            container.insTail(cNote);
            if (elen >= totLen) {
                elen += 1;
            } else {
                blen = elen;
                elen += len;
                if (elen > totLen) {
                    elen = totLen;
                }
            }
        }
    }

    public int getEncodedLen(String s , int maxLength , boolean truncate , String ref) {
        int r = s.length();
        int count = r;
        String scodepage = "Cp" + (codepage < 100? "0":"") + codepage;

        try{
            if (codepage != 0 && codepage != -1) {
                if (sosw == null){
                    sbaos = new ByteArrayOutputStream();
                    sosw = new OutputStreamWriter(sbaos , scodepage);
                    if (sosw != null){
                        sbw = new BufferedWriter(sosw);
                    }
                }
                // byte length of s in the codepage
                sbw.write(s, 0, s.length());
                sbw.flush();
                count = sbaos.size();
                sbaos.reset();
            }else{
                count = r;
            }
            if (count > maxLength) {
                if (truncate) {
                    while (count > maxLength && r > 0){
                        r--;
                        if (sbw != null) {
                            sbw.write(s, 0, r);
                            sbw.flush();
                            count = sbaos.size();
                            sbaos.reset();
                        } else {
                            count = r;
                        }
                    }
                } else if (s.length() <= maxLength) {
                    r = s.length();
                } else {
                    r = -1;
                }
            } else {
                r = count;
            }
        } catch (UnsupportedEncodingException uee) {
            Lug.buzz("RoutSockr" , "send unsupported encoding scheme : " + scodepage);
            msgXCtrl.reportError(retMsg , -116 , "getEncodeLen" , null);
            r = -1;
        }
        catch (IOException ioe){
            r = -1;
        }
        if (r < 0) {
            msgXCtrl.reportError(retMsg , -103 , "getEncodeLen " + maxLength + ":" + s + " " + ref , null);
        }
        return r;
    }

    public String getPcmlDateTime(Nug instruction , String value , int fieldLen , boolean time) {
        String rvalue = null;
        NugCur nc = NugCur.getInst();
        if (msgXCtrl.getBpcsDoc().getClass().getName().indexOf("SOAPIHandler") > -1) {
            SOAPIHandler soa = (SOAPIHandler) msgXCtrl.getBpcsDoc();
            Nug myinst = soa.getExpressionEvaluator().fetchInstruction(instruction.getIA(lname).eS() , 5);
            Nug buffy = new Nug(myinst.getIA(lmethod , "") , Lug.really(myinst.getIA(lexecuteProgram , "")));
            nc.setColl(myinst);
            boolean nopcml = false;
            Nug n = null;
            while ((n = nc.getNext()) != null) {
                String fname = n.getIA(lfield , "");
                int ind = 0;
                if ((ind = fname.lastIndexOf('.')) > -1) {
                    fname = fname.substring(ind + 1);
                }
                if (n.getIA(lxpath) != null) {
                    Nug val = null;
                    if ((val = getPathValue(fullMsg , n)) != null) {
                        if (n.getIA(lfield , "").equalsIgnoreCase("ZPFDAT")) {
                            Nug lXPFDAT = Lug.really(fname);
                            buffy.insTail(new Nug(getCYMD(val.eS() , 10) , lXPFDAT));
                            if (val.eS().length() != 10 && val.eS().length() >= 20) {
                                continue;
                            }
                            nopcml = true;
                            int izpa = bpcsFS.getZPA();
                            String pdat = buffy.getL(lXPFDAT).eS();
                            String month = "";
                            String day = "";
                            String y = "";
                            if (pdat != null && pdat.trim().length() > 0 && !pdat.equals("0")) {
                                y = pdat.substring(2 , 4);
                                month = pdat.substring(4 , 6);
                                day = pdat.substring(6 , 8);
                            }
                            if (izpa == 1) {
                                rvalue = y + month + day;
                            } else if (izpa == 3) {
                                rvalue = day + month + y;
                            } else {
                                rvalue = month + day + y;
                            }
                        } else if (n.getIA(lfield , "").equalsIgnoreCase("ZPFTIM")) {
                            buffy.insTail(new Nug(getCYMDTime(val.eS()) , Lug.really(fname)));
                        } else {
                            buffy.insTail(new Nug(val.eS() , Lug.really(fname)));
                        }
                    }
                } else if (n.getIA(ltype , "").equalsIgnoreCase("constant")) {
                    buffy.insTail(new Nug(n.getIA(ldefaultValue , "") , Lug.really(fname)));
                }
            }
            if (!nopcml) {
                soa.sendBpcs(buffy);
                if (LxLocalDataArea.getErrorCode(buffy) == 0) {
                    if (time) {
                        rvalue = LxLocalDataArea.getLocalTime(buffy);
                    } else if (fieldLen < 10) {
                        rvalue = LxLocalDataArea.getLocalShortDate(buffy);
                    } else {
                        rvalue = LxLocalDataArea.getLocalDate(buffy);
                    }
                }
            }
        }
        nc.release();
        return rvalue;
    }

    protected int getDecimalSep() {
        String def_user = bpcsFS.getUser();
        String ovr = bpcsFS.getLXUser();
        Nug dec_sep = msgXCtrl.getSecStuff().getL(Lug.Really("DecimalFormat"));
        if (dec_sep != null) {
            return dec_sep.eI();
        } else {
            if (def_user != null && def_user.trim().length() > 0) {
                if (ovr != null && def_user.trim().equalsIgnoreCase(ovr.trim())) {
                    return getDecimalSeparator(def_user);
                } else {
                    if (ovr != null) {
                        return getDecimalSeparator(ovr);
                    }
                }
            }
        }
        return 0;
    }

    public int getDateFormat() {
        String def_user = bpcsFS.getUser();
        String ovr = bpcsFS.getLXUser();
        if (def_user != null && def_user.trim().length() > 0) {
            if (ovr != null && def_user.trim().equalsIgnoreCase(ovr.trim())) {
                return getDecimalSeparator(def_user);
            } else {
                if (ovr != null) {
                    return getDecimalSeparator(ovr);
                }
            }
        }
        return 1;
    }

    public String getCYMD(String ev , int yearLength) {
        String year = null;
        String month = null;
        String day = null;
        String out = null;
        if (ev.length() >= 10) {
            if (yearLength < 10) {
                year = ev.substring(2 , 4);
            } else {
                year = ev.substring(0 , 4);
            }
            month = ev.substring(5 , 7);
            day = ev.substring(8 , 10);
        } else if (ev.length() == 8) {
            if (yearLength <= 8) {
                year = ev.substring(2 , 4);
            } else {
                year = ev.substring(0 , 4);
            }
            month = ev.substring(4 , 6);
            day = ev.substring(6 , 8);
        } else {
            day = "00";
            month = "00";
            year = "00";
        }
        out = year + month + day;
        return out;
    }

    public String getCYMDTime(String ev) {
        String out = null;
        if (ev.length() >= 19) {
            out = ev.substring(11 , 13) + ev.substring(14 , 16) + ev.substring(17 , 19);
        } else if (ev.length() == 8) {
            out = ev.substring(0 , 2) + ev.substring(3 , 5) + ev.substring(6 , 8);
        } else {
            out = "000000";
        }
        return out;
    }
//****************************************************************************************************************************
//----------------------------------------------------------------------------------------------------------------------------
//****************************************************************************************************************************


   private void sortLineNumbers (Nug lineNumberList,Nug lineNumber)
   //-------------------------------------------------------------------------------------------------------------------------
   {
      Nug x=lineNumberList.getHead();
      Nug c;
      Nug ln=lineNumber.getHead();
      int lnum=ln.eI();
	   int cnum;

      if(x==null)
      {
         lineNumberList.insTail(lineNumber);
      } 
      else
      {	
         while(x!=null)
         {
	         c=x.getHead();
	         cnum=c.eI();
	
            if(cnum>lnum)
            {
               lineNumberList.insBefore(lineNumber);
			   return;
            }

            x=lineNumberList.getNext();
         } 

         lineNumberList.insTail(lineNumber);
         return;
      }
   }


	private boolean getDelNextLineProcessing (Nug rowPath,Nug derive)
	//-------------------------------------------------------------------------------------------------------------------------
	{
	    boolean r = false;
	    Nug nextLine;
	    if(rowPath != null){
	    	String xp = rowPath.getIA(lxpath, "");
	    	Lug.buzz(""+xp);
	    }
	    if (derive != null && rowPath != null
	    		 &&rowPath.getIA(lxpath, "").indexOf("Line") > -1)
	    {
	        if((nextLine = getPathValue(fullMsg, rowPath))!=null)
	        {
	          if(nextLine.getIA(lname, "").equalsIgnoreCase("Delete")){
	        	  r = true;
	          }
	        }
	    }
	    return r;
   }
	private boolean chkLineNumberStatus (Nug rowPath,Nug derive)
	//-------------------------------------------------------------------------------------------------------------------------
	{
	    boolean r = false;
	    Nug cd;
	    Nug nextLine;
		NugCur nd=NugCur.getInst();
	    if (derive != null && rowPath != null
	    		 &&rowPath.getIA(lxpath, "").indexOf("Line") > -1)
	    {
	        if((nextLine = getPathValue(fullMsg, rowPath))!=null)
	        {
	          if(nextLine.getIA(lname, "").equalsIgnoreCase("Delete")){
	   			nd.setColl(derive);
	   			while ((cd = nd.getNext()) != null)
	   			{
	   				Nug cnum;
	   				Nug val;

	   				if ((val=getPathValue(fullMsg,cd)) != null)
	   				{
	   			    	boolean found = false;
	   			    	Nug cmod;
	   			    	cmod = modifiedLineNumbers.getHead();
	   		            while(found == false && cmod != null){
	   		            	if((cnum = cmod.getL(lLineNumber))!=null ){
	   		            		if(cnum.eS().equals(val.eS()))found = true;
	   		            	}
	   		            	cmod = modifiedLineNumbers.getNext(); 

	   		            }
	   		            if(found == false){
		   					modifiedLineNumbers.aLabel(fullMsg.eLabel());
		   					setPathValue(modifiedLineNumbers, cd,val ,false,true);
	   		            }
	   				} 
	   			}
	   			r = true;
	   			getLinePanelLoopStep();
	          }
	        }
	    }
	    nd.release();
	    return r;
    }
	private void getLinePanelLoopStep()
	//-------------------------------------------------------------------------------------------------------------------------
	{
		boolean inc = true;
		String pro;
		String panName;
		int pan;
		NugCur holdCurAct = nccurAct;
		Nug linePanelLoop;

		pro = curPro.eS();
		pan = curPanNum.eI();
		panName = curPanName.eS();
		// step through the actions until one carrying a LinePanelLoop is reached
		while(nccurAct != null && (linePanelLoop = nccurAct.getL(lLinePanelLoop))== null){
			inc = true;
			while(inc == true && incAction()){
				inc = !(curPro.eS().equalsIgnoreCase(pro) && pan==curPanNum.eI()&& panName.equalsIgnoreCase(curPanName.eS()));
			}
		}
		if(nccurAct == null && holdCurAct != null){
			Lug.buzz("Failed to find boblinepanelLoop");
			nccurAct = holdCurAct;
			curPro = nccurAct.getL(lProgramName);
			if((curPan=nccurAct.getL(lPanelName))!=null && curPan.eS().length()>5){
				curPanNum = new Nug(curPan.eS().substring(5,curPan.eS().length()));
				curPanName = new Nug(curPan.eS().substring(0,5));
			} else {
				curPanNum =  new Nug(0);
				curPanName =  new Nug("PANEL");
			}
			

		}
	}
	private void hdlDerive(Nug derive, NugCur ncbob,NugCur ncCurPanMap)
	//-------------------------------------------------------------------------------------------------------------------------
	{
		NugCur ncd=NugCur.getInst();
		NugCur ncl=NugCur.getInst();
		NugCur ncsu=NugCur.getInst();
		NugCur ncoc=NugCur.getInst();
		Nug cfm;
		Nug cl;  //the line field we must scan
		Nug cd;  //a field we must derive
		Nug x;
		Nug f;
		Nug val;
		Nug saveF;
		Nug cmf;
		Nug cmod;
		Nug cnum;
		boolean found;
		Nug su;
		Nug line=null;
		Nug ncln;
		Nug coc;

		x = bobsBack.getL(lReturn);
		if (derive != null&&(x==null||(!x.eS().equalsIgnoreCase("F8"))))
		{
			ncd.setColl(derive);
			while ((cd = ncd.getNext()) != null)
			{
				Lug.buzz("Derive this",cd,"");
				if(cd.eLabel()==lineAlias ||(cd.getIA(lxpath, "").indexOf("Line") > -1 && ncbob.getL(lSubfile) != null)){
					if(cd.getIA(lxpath)!=null){
						ncln=new Nug();
						ncln.insTail(cd);
						ncl.setColl(ncln);
					} else {
						ncl.setColl(cd);
					}
					ncbob.clear();
					while ((cfm = ncbob.getNext()) != null)
					{

						if(cfm.eLabel()==lSubfile){
							ncsu.setColl(cfm);
							while ((su = ncsu.getNext()) != null)
							{

								ncoc.setColl(su);
									line = null;
									ncl.clear();
									while ((cl = ncl.getNext()) != null)
									{
										if ((cmf = getPanelMapField(ncCurPanMap, cl)) != null)
										{
											val = null;
											while (val == null && (coc = ncoc.getNext()) != null)
											{
												if ((f = coc.getL(lName)) != null && f.eS().equalsIgnoreCase(cmf.eS()))
												{
													if ((val = coc.getL(lValue)) != null)
													{
														if (cmf.getIA(lxpath, "").indexOf("LineNumber") >
														-1)
														{
															if(val.eS().equals("")==false){
																found = false;
														        cmod = modifiedLineNumbers.getHead();
														        while(found == false && cmod != null){
														        	if((cnum = cmod.getL(lLineNumber))!=null ){
														        		if(cnum.eS().equals(val.eS())){
														        			found = true;
														        		}
														        	}
														        	cmod=modifiedLineNumbers.getNext();

														        }
														        if(found == false){
														           x = new Nug(val.eS(),cd.eLabel()); 
														           modifiedLineNumbers.aLabel(fullMsg.eLabel());
														           setPathValue(modifiedLineNumbers, cmf, x,false,true);
														        }
															}						
														} else
														{
															if (line == null)
															{
																line = new Nug("",lineAlias);
																makeEnvelope(line);
															}
															setPathValue(line, cmf, new Nug(val.eS(),cl.eLabel()));
														}
													}
												}
											}
										}
									}

							}
						}
					}
				} else {
					if ((cmf = getPanelMapField(ncCurPanMap, cd)) != null)
					{
						if ((saveF = findBobField(ncbob, cmf)) != null)
						{
							if((val = saveF.getL(lValue)) != null)
							{
								x=new Nug(val.eS(),cd.eLabel());
								if(cmf.getIA(lxpath, "").indexOf("LineNumber") >
								-1&&(cd.getIA(laddInbound, false)||cd.getIA(lAddDerived)!= null)){
									found = false;
							        cmod = modifiedLineNumbers.getHead();
							        while(found == false && cmod != null){
							        	if((cnum = cmod.getL(lLineNumber))!=null ){
							        		if(cnum.eS().equals(val.eS())){
							        			found = true;
							        		}
							        	}
							        	cmod=modifiedLineNumbers.getNext();

							        }
							        if(found == false){
							           modifiedLineNumbers.aLabel(fullMsg.eLabel());
							           setPathValue(modifiedLineNumbers, cmf, x,false,true);
							           Nug field;
							           if((field = getPathValue(fullMsg, cmf))!=null){
							        	   if(field.eS().equals(x.eS())==false){
							        	      setPathValue(fullMsg, cmf, x);
							        	      if(retMsg.getIA(lname, "").equals("Modified") == false){
							        	    	  retMsg.setIA(lname, "Modified");
							        	      }								        		   
							        	   } 
							        	} else {
							        		setPathValue(fullMsg, cmf, x);
							        		if(cmf.getIA(lxpath, "").indexOf("LineNumber") >
							   					-1){
							        			modifiedLineNumbers.aLabel(fullMsg.eLabel());
								        		setPathValue(modifiedLineNumbers, cmf, x,false,true);
								        		if(retMsg.getIA(lname, "").equals("Modified") == false){
								        			retMsg.setIA(lname, "Modified");
								        		}	 	
							        		} else {
							        			setPathValue(makeEnvelope(null), cmf, x,false,false);	
							        		}
							        	}

							           }

							        
							    }
							    else{
							    	setPathValue(makeEnvelope(null), cmf, x,false,false);
							    }
							}
						}								
					}
					
				}
			}
		}

		ncd.release();
		ncl.release();
		ncsu.release();
		ncoc.release();
	}

}
