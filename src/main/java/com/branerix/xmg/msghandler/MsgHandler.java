package com.branerix.xmg.msghandler;

import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

/*======================================MsgHandler.java=====================================*/
/**
 * MsgHandler builds message nodes, taking the text from the current
 * message text collection when an entry for the id exists.
 */
public class MsgHandler extends FactInstBase {
    
    public MsgHandler() {
        super();
    }
    
    private NugCur nctextColl = new NugCur();

    public void setTextColl(Nug x) {
        nctextColl.setColl(x);
    }
 
    public Nug addMsg(int id, String defString, Nug cColl) {
        return addMsg(id, defString, cColl, null);
    }
    /**
     * addMsg - add an individual message, with an optional parameter appended to its text.
     *
     * @param id 
     * @param defString 
     * @param cColl 
     * @param parm0 
     * @return Nug 
     */
    public Nug addMsg(int id, String defString, Nug cColl, Nug parm0) {
        Nug md;
        Nug msg;
        Nug mid;
        Nug msgTxt;
        
        
        if ((cColl == null) || (cColl.eLabel() == lMessageDetails)) {
            md = cColl;
        } else if ((md = cColl.getL(lMessageDetails)) == null) {
            md = getDetails(null);
            cColl.insTail(md);
        }
        if (id < 0) {
            msg = new Nug("", lError);
        } else if (id < 1000 ) {
            msg = new Nug("", lStatus);
        } else {
            msg = new Nug("", lInformation);
        }
        
        mid = new Nug(id, lMessageId);
        msg.insTail(mid);
        msg.insTail(new Nug(defString, lErrMsg));
        if ((msgTxt = crtMsgText(id, defString, parm0)) != null) {
            msg.insTail(new Nug("", lMessages)).insTail(msgTxt);
        }
        if (md != null) {
            md.insTail(msg);
        }
        
        return msg;
    }

    public Nug addMsg(int id, String def) {
        return addMsg(id, def, null);
    }
    /**
     * crtMsgText -> look up the text for id, falling back to def.
     *
     * @param id 
     * @param def 
     * @param parameter 
     * @return Nug 
     */
    public Nug crtMsgText(int id, String def, Nug parameter) {
        nctextColl.clear();
        Nug r = null;
        Nug c;
        Nug cid;
        Nug cmsg;
        while (r == null && (c =  nctextColl.getNext()) != null) {
            if ((cid = c.getL(lMessageId)) != null &&
                (cid.eI() == id)) {
                if ((cmsg = c.getL(lMessages)) != null && 
                    ((r = cmsg.getL(lMessage)) != null)) {
                    if (parameter == null) {
                        r = new Nug(r.eS(), r.eLabel());
                    } else {
                        r = new Nug(r.eS() + " " + parameter.eS(), r.eLabel());
                    } 
                }
            }
        }
        if (r == null) {
            if (def == null) {
                def = "";
            }
            if (parameter == null) {
                r = new Nug(def, lMessage);
            } else {
                r = new Nug(def + " " + parameter.eS(), lMessage);
            }
        }
        return r;
    }
    /**
     * addMsgText -> add a text line to the messages of msg.
     *
     * @param msg 
     * @param err 
     * @return Nug 
     */
    public Nug addMsgText(Nug msg, String err) {
        Nug msgs;
        if (msg != null && err != null) {
            
            if ((msgs = msg.getL(lMessages)) == null) {
                msgs = msg.insTail(new Nug("", lMessages));
            }
            msgs.insTail(new Nug(err, lMessage));
        }
        return msg;
    }

    public Nug getDetails(Nug cColl) {
        if (cColl == null) {
            cColl = new Nug("", lMessageDetails);
        }
        return cColl;
    }

    public Nug getMsgDetails(Nug msg) {
        Nug r = msg.getL(lMessageDetails);
        if (r == null) {
            r = getDetails(null);
            msg.insTail(r);
        }
        return r;
    }
    // Element and Attribute Labels
    public static final Nug lMessageDetails = Lug.Really("MessageDetails");
    public static final Nug lMessage = Lug.Really("Message");
    public static final Nug lMessages = Lug.Really("Messages");
    public static final Nug lMessageId = Lug.Really("MessageId");
    public static final Nug lError= Lug.Really("Error");
    public static final Nug lErrMsg = Lug.Really("ErrMsg");
    public static final Nug lStatus = Lug.Really("Status");
    public static final Nug lInformation = Lug.Really("Information");
}

/*--------------------------------end MsgHandler.java--------------------------------*/
