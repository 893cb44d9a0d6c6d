/*
 * Supplies pooled MsgHandler instances, the message id constants their messages carry and the
 * language-specific text they use. Text collections are registered with addLocaleMessages.
 * chkLocale picks the one matching the current or default language, and setTextColl pushes it to
 * every pooled handler. getMsgHandlerInst reuses a free handler from the shared FactBase pool, or
 * creates one, and hands it the current collection. All state is static, so every handler in the
 * process sees the same text.
 */
package com.branerix.xmg.msghandler;

import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

import java.util.Locale;

/*========================================FactMsgH.java=====================================*/
/**
 * FactMsgH - MsgHandler factory.
 */
public class FactMsgH extends FactBase {
    
    /**
     * public Constructor for FactMsgH
     */
    public FactMsgH() {
    }

    // General Purpose Messages
    public static final int S_Connected = 100;
    /**
     * Each id is derived from the one before, so S_Connected at 100 gives 101 through 105 here.
     * Inserting a line in the middle shifts every later id, which changes which text entries match
     * by MessageId in crtMsgText.
     */
    public static final int S_Disconnected = S_Connected + 1;
    public static final int S_BeginConnectionTest = S_Disconnected + 1;
    public static final int S_TestComplete = S_BeginConnectionTest + 1;
    public static final int S_BeginDatabaseTest = S_TestComplete + 1;
    public static final int S_DatabaseComplete = S_BeginDatabaseTest + 1;

    /**
     * MsgHandler.addMsg builds ids from 0 to 999 as Status nodes, ids of 1000 or more as
     * Information and negative ids as Error nodes, so these codes must keep their sign and range.
     */
    public static final int S_UploadComplete = 200;

    public static final int E_Unknown = -1;
    /**
     * The chain counts down by one from -100 and ends with E_ResubmitSecurityError at -126.
     */
    public static final int E_BPCSConnection = -100;
    public static final int E_DatabaseConnection = E_BPCSConnection - 1;
    public static final int E_DatabaseConfig = E_DatabaseConnection - 1;
    public static final int E_Encoding = E_DatabaseConfig - 1 ;
    public static final int E_SetHost = E_Encoding - 1;
    public static final int E_BadXMLMessage = E_SetHost - 1;
    public static final int E_MissingXMLLabel = E_BadXMLMessage - 1;
    public static final int E_BpcsConfiguration = E_MissingXMLLabel - 1;
    public static final int E_NoAuthorization = E_BpcsConfiguration - 1;
    public static final int E_NoLicence = E_NoAuthorization - 1;
    public static final int E_NoInstance = E_NoLicence - 1;
    public static final int E_SQLException = E_NoInstance - 1;
    public static final int E_IOException = E_SQLException - 1;
    public static final int E_SendError = E_IOException - 1;
    public static final int E_PCMLException = E_SendError - 1;
    public static final int E_NoPI = E_PCMLException - 1;
    public static final int E_SetCCSID = E_NoPI - 1;
    public static final int E_SetCCSIDException = E_SetCCSID - 1;
    public static final int E_SetECLibary = E_SetCCSIDException - 1;
    public static final int E_ReadError = E_SetECLibary - 1;
    public static final int E_PVException = E_ReadError - 1;
    public static final int E_PCMLInterrupted = E_PVException - 1;
    public static final int E_PCMLCompleting = E_PCMLInterrupted - 1;
    public static final int E_ProgramCall = E_PCMLCompleting - 1;
    public static final int E_JDBCClassNotFound = E_ProgramCall - 1;
    public static final int E_DateConversionError = E_JDBCClassNotFound - 1;
    public static final int E_ResubmitSecurityError = E_DateConversionError - 1;
    
    // Query ledger
    public static final int E_Currency = -200 - 1;
    /**
     * The ledger block starts at -201, so E_TransactionId is -202 and the block ends with
     * E_InvalidLineStatus at -218.
     */
    public static final int E_TransactionId = E_Currency - 1;
    public static final int E_Date = E_TransactionId - 1;
    public static final int E_Event = E_Date - 1;
    public static final int E_Lines = E_Event - 1;
    public static final int E_EventNum = E_Lines - 1;
    public static final int E_TransactionFailure = E_EventNum - 1;
    public static final int E_LedgerFailure = E_TransactionFailure - 1;
    public static final int E_QueryHeader = E_LedgerFailure - 1;
    public static final int E_InvalidLine = E_QueryHeader - 1;
    public static final int E_DuplicateLine = E_InvalidLine - 1;
    public static final int E_Debit = E_DuplicateLine - 1;
    public static final int E_Credit = E_Debit - 1;
    public static final int E_ErrorAtLine = E_Credit - 1;
    public static final int E_TotalBook = E_ErrorAtLine - 1;
    public static final int E_TotalTransaction = E_TotalBook - 1;
    public static final int E_InvalidSegment = E_TotalTransaction - 1;
    public static final int E_InvalidLineStatus = E_InvalidSegment - 1;
    
    // DBTest
    
    public static final int E_CrtHead = -604;
    /**
     * E_CrtHead is -604, so this block runs from -605 down to -608 for E_Post.
     */
    public static final int E_ValHead = E_CrtHead - 1;
    public static final int E_CrtLine = E_ValHead - 1;
    public static final int E_ValLine = E_CrtLine - 1;
    public static final int E_Post = E_ValLine - 1;
    
    // Resubmit
    public static final int E_BadPartnerId = E_ValLine - 3;
    /**
     * E_BadPartnerId is E_ValLine minus three, which is -610, so E_ValInuse is -611 and
     * E_BadCustomerOrderCode is -612, and -609 is left unused.
     */
    public static final int E_ValInuse = E_BadPartnerId - 1;
    public static final int E_BadCustomerOrderCode = E_ValInuse - 1;
    
    /**
     * textColl is the collection currently handed to handlers. localeColl holds one collection per
     * language, each told apart by its Language attribute.
     */
    private static Nug textColl = new Nug();
    private static NugCur nctextColl = new NugCur(textColl);
    private static Nug localeColl = new Nug();
    private static NugCur nclocaleColl = new NugCur(localeColl);
    
    /**
     * Scans the registered collections in insertion order and stops at the first whose Language
     * equals the Lug locale's language. A match for the JVM default language is remembered only
     * while the scan runs. Example: collections for de and en, Lug locale en, default de: the scan
     * records de as dTxt, then finds en and switches to it. If neither matches, the current text
     * stays.
     */
    public static synchronized void chkLocale() {
        Locale loc;
        Nug c;
        Nug cTxt = null;
        Nug dTxt = null;
        String country;
        String def;        
        
        loc = Lug.getLocale();
        country = loc.getLanguage();
        def = Locale.getDefault().getLanguage();
        nclocaleColl.clear();
        while (cTxt == null && (c =  nclocaleColl.getNext()) != null) {
            if (c.getIA(lLanguage, "").equals(country)) {
                cTxt = c;
            }
            if (c.getIA(lLanguage, "").equals(def)) {
                dTxt = c;
            }
        }
        // The identity checks skip the switch when the chosen collection is already current, so no
        // pass is made over the pooled handlers.
        if (cTxt != null && textColl != cTxt) {
            setTextColl(cTxt); 
        } else {
            // Set the default locale
            if (dTxt != null && textColl != dTxt) {
                setTextColl(dTxt);
            }
        }   
    }
    
    /**
     * setTextColl -> set the message text collection for all handlers.
     *
     * @param Nug x 
     */
    public static synchronized void setTextColl(Nug x) {
        // Every node in the shared FactBase pool list is cast to MsgHandler, so the pool must hold
        // only MsgHandlers while this runs. Handlers that are already handed out also get the new
        // collection.
        textColl = x;
        nctextColl.setColl(x);
        Nug c;
        ncobjList.clear();
        while ((c = ncobjList.getNext()) != null) {
            ((MsgHandler) c.eO()).setTextColl(textColl);
        }
    }

    /**
     * There is no duplicate check. A later collection with the same Language is never chosen by
     * chkLocale, because the earlier one matches first.
     */
    public static synchronized void addLocaleMessages(Nug x) {
        nclocaleColl.insTail(x);
    }
    
    /**
     * getMsgHandlerInst -> get or create the next free MsgHandler.
     *
     * @return MsgHandler - next available message handler.
     */
    public static synchronized MsgHandler getMsgHandlerInst() {
        MsgHandler fs = null;
        // getObj marks a free handler busy. A new MsgHandler already starts busy from the
        // FactInstBase initializer, so either way the caller owns the handler until it calls
        // release().
        if ((fs = (MsgHandler) getObj()) == null) {
            fs = new MsgHandler();
            addInst(fs);
        }
        if (fs != null) {
            fs.setTextColl(textColl);
        }
        return fs;
    }
    
    
    /**
     * Reports this pool's counts under the FactMsgH label, so the row's detail reads
     * com.branerix.xmg.FactMsgH.
     */
    public static synchronized Nug info(Nug retEnv) {
        return info(retEnv, lFactMsgH);
    }
    public static final Nug lFactMsgH = Lug.Really("FactMsgH");
    /**
     * lLanguage is the attribute that chkLocale compares with the language codes.
     */
    public static final Nug lLanguage = Lug.Really("Language");
}

/*---------------------------------end FactMsgH.java--------------------------------*/
