package com.branerix.xmg.runtime;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

public class BobXMe implements RoutSockListener {
  /** The receiving <strong>FactSock</strong>  */
  protected FactSock bpcsFS;
  /** A reference to the MsgXCtrl that one uses to send and
      receive messages    **/

  protected MsgXCtrl msgXCtrl;
  
  /** A reference to the message coming from the XMachine   **/
  private Nug retMsg;
  /** The message that is sent back   **/
  protected Nug bobsBack;
  
  /** A cursor that points to the current action  **/
  private NugCur nccurAct;
  /** The current action count  **/
  private int actCnt;
  /** The current panel under process   **/
  private Nug curPan;
  /** The current program under process   **/
  private Nug curPro;
  /** The current panel number under process   **/
  private Nug curPanNum;
  /** Private mode has no messages going to Xmachine **/
  boolean privateMode;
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
   * The parent BobXMe during nested performs.  Used to do
   * exception processing properly.
   */
  private BobXMe parentBobXMe;

  /** The <strong>Nug</strong> that contains "return"  **/
  public static final Nug lReturn = Lug.really("Return");
  /** The <strong>Nug</strong> that contains "ProgramName"  **/
  public static final Nug lProgramName = Lug.really("ProgramName");
  /** The <strong>Nug</strong> that contains the "reply" message  **/
  public static final Nug lReply = Lug.really("Reply");
  public static final Nug lError = Lug.really("Error");
  public static final Nug lWarning = Lug.really("Warning");
  public static final Nug lMessageId = Lug.really("MessageId");
  public static final Nug lTargetId = Lug.really("TargetId");
  public static final Nug lExceptions = Lug.really("Exceptions");
  public static final Nug lIgnore = Lug.really("Ignore");
  public static final Nug lErrorExit = Lug.really("ErrorExit");
  public static final Nug lErrorAction = Lug.really("ErrorAction");
  public static final Nug lErrorIgnore = Lug.really("ErrorIgnore");
  public static final Nug lErrMsg = Lug.really("ErrMsg");
  public static final Nug lErrMsgId = Lug.really("ErrMsgId");
  public static final Nug lFIRSTLEVEL = Lug.really("FIRSTLEVEL");
  public static final Nug lDerive = Lug.really("Derive");
  public static final Nug lEnabled = Lug.really("Enabled");
  public static final Nug lWaitTime = Lug.really("WaitTime");
  public static final Nug lNumberTries = Lug.really("NumberTries");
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
    exceptionReturn=null;

    int unHandledCnt=0;

    Nug exceptions = nclcurAct.getL(lExceptions);
    NugCur ncex = NugCur.getInst(exceptions);
    NugCur ncd = NugCur.getInst();

    // Each Error child of the bob message is matched against the action's Exceptions, then removed
    // from the message at the ncbob.del() below.
    while ((bobErr=ncbob.getL(lError))!=null) {
      Nug badSeed =
          bobErr.getInstaTellMe().getHead();
       String itz = badSeed.eS().substring(0,4);
       boolean aLine = itz.equalsIgnoreCase("Line");
      Lug.buzz("BobXMe handleBobErrs Bad Seed",
                badSeed, "");
      ncex.clear();
      Nug cErr;
      // foundErr is not cleared between errors, so once an entry has matched, later errors skip
      // this search and reuse that entry.
      while((foundErr==null)&&
              ((cErr=ncex.getNext())!=null)){
        Lug.buzz("Bobxme handleBobErrs",cErr, ":"+cErr.eS()+":");
        /*
         * First, see if the msgId matches
         */
        Nug cmsgId=null;
        // The match order is MessageId equal to the error text, then TargetId found anywhere in
        // the bad seed text, then the entry's own text equal to the error text, then the entry's
        // child labelled like the bad seed.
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
            // The entry matches only while the try count is below NumberTries. With NumberTries 3
            // it matches on three calls in a row, and on the fourth it does not match and the
            // count goes back to 0.
            long waitT=cErr.getL(lWaitTime).eL();
            int tryMe=cErr.getL(lNumberTries).eI();
            long start = System.currentTimeMillis();

            int numTryed=getNumberTried();

            if (numTryed <= 0) {
              setNumberTried(1);
            }

            long elapseT=0L;
            if (numTryed<tryMe){
              // This blocks the calling thread, checking the clock, until WaitTime milliseconds
              // have passed.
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
          // For "Line" seeds with a value longer than 10 characters, only the text from index 10
          // on is compared, ignoring case.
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

      ncbob.del();
      // Enabled defaults to true when the attribute is absent. A found, enabled entry with Ignore
      // true is not reported at all.
      if ((foundErr!=null)&&(foundErr.getIA(lEnabled, true))&&
          (((cIgnore=foundErr.getL(lIgnore))!=null) &&
           (cIgnore.eBoo()))) {
        /*
         * The error is found, enabled and ignored
         */

      }
      else {

        // An entry with Ignore explicitly false downgrades the error to a Warning that keeps
        // FIRSTLEVEL and ErrMsgId.
        if ((foundErr!=null)&&
            (cIgnore!=null)&&(!cIgnore.eBoo())&&
            (foundErr.getIA(lEnabled, true))){
          Nug n = new Nug(bobErr.eS(),lWarning);
          n.setIA(bobErr.getIA(lFIRSTLEVEL));
          n.insTail(bobErr.getL(lErrMsgId));
          bobErr = n;
        }

        Nug fl = null;
        // FIRSTLEVEL moves to the tail as ErrMsg. A missing ErrMsgId is filled in from the matched
        // entry, or with "UMA0000" when nothing matched.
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

        msgXCtrl.reportError(retMsg, bobErr);

      }
      // After the first unmatched error, later errors are still reported but no longer change the
      // action count or the exit.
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
        if ((cIgnore=foundErr.getL(lIgnore))!=null){
          ignore=cIgnore.eBoo();
        }
        else {
          ignore=false;
        }
        // An explicit ErrorAction wins. Otherwise the default action applies only when the error
        // is not ignored.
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
          // An exit equal to the action's own Return, ignoring case, is dropped so the normal
          // return is used.
          if (((defRet=nclcurAct.getL(lReturn))!=null)&&
               (defRet.eS().equalsIgnoreCase(exceptionReturn.eS()))){
            /*
             * The exit is encoded to be the same as the one
             * on the top of the derive
             */
            exceptionReturn=null;
          }
          else {
            // The exit is relabelled as Return so it can be sent as a reply.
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
        unHandledCnt++;
        if (nclcurAct.getL(lErrorExit)!=null)
          exceptionReturn=nclcurAct.getL(lErrorExit);
        else
          exceptionReturn=errorExit;
        // false makes the caller treat the message as failed and strips the ErrorIgnore fields
        // below.
        r=false;
      }
   }
 }

    if (updActionCnt>=0) {
      // This is set one lower before incAction, so an ErrorAction of 5 leaves actCnt at 4 when
      // incAction runs.
      actCnt=(updActionCnt-1);
      incAction();
    }

    if (!r) {
      /*
       * If error ignore field attributes exist, then
       * we should remove the fields
       */
      nclcurAct.clear();
      Nug c;
      while ((c=nclcurAct.getNext())!=null){
        // For Derive entries flagged ErrorIgnore, every child label is deleted from the returned
        // message.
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
    // Both cursors are released on every path that reaches here.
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
      FactSock.deadSock(bpcsFS);
    }
  }

  /**
   * Release all parents
   */
  protected void releaseChain(boolean mode) {
    // Parents are released first, up to the root. Only the root sets privateMode, and each
    // non-root releases itself without sending.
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

    BobXMe parentBob = getParentBobX();
    Nug peep=null;

    // Without a receiving socket, nothing is released or sent.
    if(bpcsFS==null) {
      Lug.buzz("BpcXMe",
                 "Attempting death without FS: "+where);
      return;
    }
    // An empty ProgramName counts as no program, so the socket is killed and this object released.
    if ((pBob!=null)&&
        (!(pBob.getIA(lProgramName,"").equals("")))) {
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
          // Only the topmost BobXMe sends the response at these panels.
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
      // The root is forced into private mode so the exit key goes out without further XMachine
      // messages.
      parentBob.privateMode=true;

      Nug ee;
      // When no error exit is set, the current action's ErrorExit is used, relabelled as Return.
      if ((errorExit==null)&&(nccurAct!=null)&&
          ((ee=nccurAct.getL(lErrorExit))!=null)) {
        errorExit=new Nug(ee.eS(),
                       lReturn);
      }

      curPanNum=null;
      curPan=null;
      curPro=null;
      /*
       * Don't do any indepth checking now.  Just
       * get a good application to be in
       */
      if (this.exceptionReturn!=null) {
        // A pending exception return takes precedence over the error exit. Each is cleared so it
        // is used only once.
        peep = this.exceptionReturn;
        this.exceptionReturn=null;
        this.f3or12=true;
      }
      else if (this.errorExit!=null) {
        peep = this.errorExit;
        this.errorExit=null;
        this.f3or12=true;
      }
      // The key is always sent through the root BobXMe.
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

    // The reply is created on first use, and the Return is placed at its head.
    if (bobsBack==null)
      bobsBack = new Nug("", lReply);
    bobsBack.insHead(new Nug(fwhat,lReturn));
    nwiXSend();
  }
}
