/*
 * Assembles Confirm BOD trees that report business-rule errors back to the sender of a message.
 * One builder reshapes an existing confirm tree and the other builds one from parameters. Both
 * attach a BODFailureMessage holding one NounFailureMessage, with one ErrorProcessMessage per
 * error-map entry. Both then add an OriginalBOD with a MessageHeader of name/value properties and
 * a MessageContent that carries the original message, prefixed with an XML declaration and Base64
 * encoded. The protected build helpers each return a fresh element for the builders to nest, and
 * getUTCDate supplies the creation timestamp.
 */
package com.branerix.xmg.inoutbox;

import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import com.branerix.xmg.runtime.FactMsgX;
import com.branerix.xmg.runtime.LxLocalDataArea;
import com.branerix.xmg.runtime.MsgXCtrl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;

public class ConfirmBodBuilder {
    /**
     * Written as the Type of every ErrorProcessMessage that both builders emit.
     */
    private static final String BUSINESS_RULE_ERROR = "BUSINESS_RULE_ERROR";

    private static final Nug lCID = Lug.really("C_ID");

    private static final Nug lHEADERVALUE = Lug.really("C_HEADER_VALUE");

    private static final Nug lHEADERKEY = Lug.really("C_HEADER_KEY");

    /**
     * createNugConfirmBod's attribute filter compares labels with ==, so it matches an attribute
     * only when its label is the same object these fields hold.
     */
    private static final Nug lConfirmBod = Lug.Really("ConfirmBOD");

    private static final Nug lDataArea = Lug.Really("DataArea");

    private static final Nug lBOD = Lug.Really("BOD");

    private static final Nug lBODFailureMessage = Lug.Really("BODFailureMessage");

    private static final Nug lNounFailureMessage = Lug.Really("NounFailureMessage");

    private static final Nug lErrorProcessMessage = Lug.Really("ErrorProcessMessage");

    private static final Nug lID = Lug.Really("ID");

    private static final Nug lDescription = Lug.Really("Description");

    private static final Nug lType = Lug.Really("Type");

    private static final Nug lOriginalApplicationArea = Lug.really("OriginalApplicationArea");

    private static final Nug lApplicationArea = Lug.really("ApplicationArea");

    private static final Nug lBODID = Lug.really("BODID");

    private static final Nug lCreationDateTime = Lug.really("CreationDateTime");

    private static final Nug lSender = Lug.really("Sender");

    private static final Nug lComponentID = Lug.really("ComponentID");

    private static final Nug lLogicalID = Lug.really("LogicalID");

    private static final Nug lConfirm = Lug.really("Confirm");

    private static final Nug lSignature = Lug.really("Signature");

    private static final Nug lxmlns = Lug.really("xmlns");

    private static final Nug lxmlnsxsi = Lug.Really("xmlns:xsi");

    private static final Nug lxsischemaLocation = Lug.really("xsi:schemaLocation");

    private static final Nug lreleaseID = Lug.really("releaseID");

    private static final Nug lversionID = Lug.really("versionID");

    private static final Nug lTenantID = Lug.really("TenantID");

    private static final Nug lAccountingEntityID = Lug.really("AccountingEntityID");

    private static final Nug lLocationID = Lug.really("LocationID");

    private static final Nug lOriginalBOD = Lug.really("OriginalBOD");

    private static final Nug lMessageHeader = Lug.really("MessageHeader");

    private static final Nug lMessageHeaderProperty = Lug.really("MessageHeaderProperty");

    private static final Nug llistID = Lug.really("listID");

    private static final Nug lNameValue = Lug.really("NameValue");

    private static final Nug lname = Lug.really("name");

    private static final Nug lBpcsDoc = Lug.Really("BpcsDoc");

    private static final Nug lMessageContent = Lug.Really("MessageContent");

    /**
     * Modifies the incoming tree and returns that same object. It dereferences
     * ApplicationArea/Sender/LogicalID, ApplicationArea/BODID, DataArea/Confirm/TenantID,
     * DataArea/Confirm/OriginalApplicationArea/Sender/LogicalID and DataArea/BOD without null
     * checks, so all of them must exist. The keys and values of errMap must be Strings because of
     * the casts below.
     */
    public static synchronized Nug createNugConfirmBod(Nug confirm, String omsg, HashMap errMap,
            String messageId, String bodtype) {
        // Removes every root attribute except releaseID, versionID and xmlns; del drops the
        // attribute the cursor is on as the walk goes on.
        Nug atts = confirm.getInstaTellMe();
        NugCur nc = NugCur.getInst(atts);
        Nug n = null;
        while ((n = nc.getNext()) != null) {
            if (n.eLabel() == lreleaseID || n.eLabel() == lversionID || n.eLabel() == lxmlns)
                continue;
            nc.del();
        }
        nc.release();
        // The confirm's own sender becomes FromLogicalId in the header, and the original sender
        // becomes both Target and To.
        Nug flid = confirm.getL(lApplicationArea).getL(lSender).getL(lLogicalID);
        Nug tlid = confirm.getL(lDataArea).getL(lConfirm).getL(lOriginalApplicationArea).getL(lSender)
                .getL(lLogicalID);
        Nug bodidn = confirm.getL(lApplicationArea).getL(lBODID);
        Nug ten = confirm.getL(lDataArea).getL(lConfirm).getL(lTenantID);
        Nug failures = buildBodFailure();
        Nug nounFail = buildNounFailure();
        Set errSet = errMap.keySet();
        Iterator it = errSet.iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            String value = (String) errMap.get(key);
            // Each entry becomes a Description of the form "key_value"; for example, key "ITEM"
            // and value "missing" give "ITEM_missing", with ID "ERROR". The order follows HashMap
            // iteration, not key order.
            Nug ermsg = buildErrorProcessMessage("ERROR", key + '_' + value, BUSINESS_RULE_ERROR);
            nounFail.insTail(ermsg);
        }
        failures.insTail(nounFail);
        // The failure block goes after any children DataArea/BOD already has, so the OriginalBOD
        // appended later comes after it.
        confirm.getL(lDataArea).getL(lBOD).insTail(failures);
        Nug origBod = buildOriginalBod();
        Nug msgH = buildMessageHeader();
        // The properties are appended in a fixed order: BODType, FromLogicalId, Tenant, MessageId,
        // BODID, TargetLogicalId, ToLogicalId.
        Nug prop = buildMessageHeaderProperty("BODType", bodtype);
        msgH.insTail(prop);
        prop = buildMessageHeaderProperty("FromLogicalId", flid.eS());
        msgH.insTail(prop);
        prop = buildMessageHeaderProperty("Tenant", ten.eS());
        msgH.insTail(prop);
        prop = buildMessageHeaderProperty("MessageId", messageId);
        msgH.insTail(prop);
        prop = buildMessageHeaderProperty("BODID", bodidn.eS());
        msgH.insTail(prop);
        prop = buildMessageHeaderProperty("TargetLogicalId", tlid.eS());
        msgH.insTail(prop);
        prop = buildMessageHeaderProperty("ToLogicalId", tlid.eS());
        msgH.insTail(prop);
        Nug msgCont = buildMessageContent();
        // The declaration is prepended before encoding, so the decoded content reads as a complete
        // UTF-8 XML document.
        omsg = "<?xml version='1.0' encoding='UTF-8'?>" + omsg;
        String base64Data = makeBase64(omsg);
        msgCont.aS(base64Data);
        origBod.insTail(msgH);
        origBod.insTail(msgCont);
        confirm.getL(lDataArea).getL(lBOD).insTail(origBod);
        return confirm;
    }

    /**
     * Builds a fresh ConfirmBOD with two parts. ApplicationArea gets the logicalId sender with
     * component "ERP", a timestamp from getUTCDate, an empty Signature and an optional BODID.
     * DataArea holds a Confirm verb (tenant, account, location, original application area)
     * followed by a BOD with its own original application area, the failures and the OriginalBOD.
     */
    public static synchronized Nug createNugConfirmBOD(String bodid, String fromLogicalId, String origDate,
            HashMap errMap, String logicalId, String senderComp, String verb, String tenant, String account,
            String location, String omsg, String bodtype, Nug security, String messageId, String ackbodid) {
        Nug confirm = new Nug("", lConfirmBod);
        confirm.setIA(new Nug("", lreleaseID));
        confirm.setIA(new Nug("http://schema.branerix.com/InforOAGIS/2", lxmlns));
        Nug appArea = buildApplicationArea();
        Nug dataArea = buildDataArea();
        /* change the ackbodid */
        if (ackbodid != null) {
            // Replaces everything after the last "=" with "Confirm", so "x?BOD&verb=Sync" becomes
            // "x?BOD&verb=Confirm". With no "=", k is -1 and the whole value becomes "Confirm".
            int k = ackbodid.lastIndexOf("=");
            ackbodid = ackbodid.substring(0, k + 1) + "Confirm";
        }

        Nug snder = buildSender(logicalId, "ERP");
        appArea.insTail(snder);
        appArea.insTail(new Nug(getUTCDate(security), lCreationDateTime));
        appArea.insTail(new Nug("", lSignature));
        // The caller's bodid takes precedence; the rewritten ackbodid is used only when bodid is
        // null, and no BODID element is added when both are null.
        if (bodid != null) {
            appArea.insTail(new Nug(bodid, lBODID));
        } else if (ackbodid != null) {
            appArea.insTail(new Nug(ackbodid, lBODID));
        }
        Nug vrb = buildVerb();
        vrb.insTail(new Nug(tenant, lTenantID));
        vrb.insTail(new Nug(account, lAccountingEntityID));
        vrb.insTail(new Nug(location, lLocationID));
        Nug origAA = buildOriginalApplicationArea();
        Nug sender = buildSender(fromLogicalId, senderComp);
        origAA.insTail(sender);
        origAA.insTail(new Nug(origDate, lCreationDateTime));
        origAA.insTail(new Nug("", lSignature));
        // The original application areas take BODID only from bodid, never from ackbodid.
        if (bodid != null) {
            origAA.insTail(new Nug(bodid, lBODID));
        }
        vrb.insTail(origAA);
        dataArea.insTail(vrb);

        Nug bod = buildBod();
        // The BOD gets its own OriginalApplicationArea with the same content, built from new nodes
        // instead of reusing origAA and its sender.
        Nug bodOAA = buildOriginalApplicationArea();

        sender = buildSender(fromLogicalId, senderComp);
        bodOAA.insTail(sender);

        bodOAA.insTail(new Nug(origDate, lCreationDateTime));
        bodOAA.insTail(new Nug("", lSignature));
        if (bodid != null) {
            bodOAA.insTail(new Nug(bodid, lBODID));
        }
        bod.insTail(bodOAA);
        Nug failures = buildBodFailure();
        Nug nounFail = buildNounFailure();
        Set errSet = errMap.keySet();
        Iterator it = errSet.iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            String value = (String) errMap.get(key);
            Nug ermsg = buildErrorProcessMessage("ERROR", key + '_' + value, BUSINESS_RULE_ERROR);
            nounFail.insTail(ermsg);
        }
        failures.insTail(nounFail);
        bod.insTail(failures);
        dataArea.insTail(bod);
        Nug origBod = buildOriginalBod();
        Nug msgH = buildMessageHeader();
        Nug prop = buildMessageHeaderProperty("BODType", bodtype);
        msgH.insTail(prop);
        prop = buildMessageHeaderProperty("FromLogicalId", fromLogicalId);
        msgH.insTail(prop);
        prop = buildMessageHeaderProperty("Tenant", tenant);
        msgH.insTail(prop);
        prop = buildMessageHeaderProperty("MessageId", messageId);
        msgH.insTail(prop);
        // Uses the same precedence as the ApplicationArea BODID. When both are null, prop still
        // refers to the MessageId property that was already appended, and the guard below keeps it
        // from being inserted a second time.
        if (bodid != null)
            prop = buildMessageHeaderProperty("BODID", bodid);
        else if (ackbodid != null) {
            prop = buildMessageHeaderProperty("BODID", ackbodid);
        }
        if (bodid != null || ackbodid != null)
            msgH.insTail(prop);
        // Unlike createNugConfirmBod, TargetLogicalId and ToLogicalId both take logicalId, the
        // sender written into ApplicationArea.
        prop = buildMessageHeaderProperty("TargetLogicalId", logicalId);
        msgH.insTail(prop);
        prop = buildMessageHeaderProperty("ToLogicalId", logicalId);
        msgH.insTail(prop);
        Nug msgCont = buildMessageContent();
        omsg = "<?xml version='1.0' encoding='UTF-8'?>" + omsg;
        String base64Data = makeBase64(omsg);
        msgCont.aS(base64Data);
        origBod.insTail(msgH);
        origBod.insTail(msgCont);
        bod.insTail(origBod);
        // Both areas are attached to the root only after they are fully filled, ApplicationArea
        // first.
        confirm.insTail(appArea);
        confirm.insTail(dataArea);
        return confirm;
    }

    protected static Nug buildDataArea() {
        return new Nug("", lDataArea);
    }

    protected static Nug buildApplicationArea() {
        return new Nug("", lApplicationArea);
    }

    /**
     * Sender with LogicalID and then ComponentID children, in that order.
     */
    protected static Nug buildSender(String lid, String erpdesc) {
        Nug sender = new Nug("", lSender);
        sender.insTail(new Nug(lid, lLogicalID));
        sender.insTail(new Nug(erpdesc, lComponentID));
        return sender;
    }

    protected static Nug buildVerb() {
        return new Nug("", lConfirm);
    }

    protected static Nug buildOriginalApplicationArea() {
        return new Nug("", lOriginalApplicationArea);
    }

    protected static Nug buildBod() {
        return new Nug("", lBOD);
    }

    protected static Nug buildBodFailure() {
        return new Nug("", lBODFailureMessage);
    }

    protected static Nug buildNounFailure() {
        return new Nug("", lNounFailureMessage);
    }

    protected static Nug buildMessageContent() {
        return new Nug("", lMessageContent);
    }

    /**
     * Children are added in the order ID, Description, Type.
     */
    protected static Nug buildErrorProcessMessage(String id, String desc, String type) {
        Nug epm = new Nug("", lErrorProcessMessage);
        Nug msgId = new Nug(id, lID);
        Nug msgDes = new Nug(desc, lDescription);
        Nug msgType = new Nug(type, lType);
        epm.insTail(msgId);
        epm.insTail(msgDes);
        epm.insTail(msgType);
        return epm;
    }

    protected static Nug buildOriginalBod() {
        return new Nug("", lOriginalBOD);
    }

    protected static Nug buildMessageHeader() {
        return new Nug("", lMessageHeader);
    }

    /**
     * For example, ("Tenant", "T1") gives a MessageHeaderProperty with listID "MessageHeader" that
     * wraps a NameValue with name "Tenant" and text "T1".
     */
    protected static Nug buildMessageHeaderProperty(String property, String val) {
        Nug mhp = new Nug("", lMessageHeaderProperty);
        mhp.setIA(new Nug("MessageHeader", llistID));
        Nug namevalue = new Nug(val, lNameValue);
        namevalue.setIA(new Nug(property, lname));
        mhp.insTail(namevalue);
        return mhp;
    }

    /**
     * Encodes the UTF-8 bytes with commons-codec Base64 and returns null if the encoding throws,
     * in which case the caller stores null as the MessageContent text.
     */
    protected static String makeBase64(String omsg) {
        try {
            String s = Base64.encodeBase64String(omsg.getBytes("utf-8"));
            return s;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Keeps the text before "?", adds "?BOD", then copies from the first '&' up to the last "="
     * and ends with "=Confirm". Tracing "a?x&verb=Sync": the prefix "a" plus "?BOD", then "&verb",
     * then "=Confirm", which gives "a?BOD&verb=Confirm". Returns null when the input is null or
     * has no "?" or no "=".
     */
    protected static String convertBODID(String origBodid, String verb) {
        if (origBodid != null) {
            String s = origBodid;
            int i = s.indexOf("?");
            if (i != -1) {
                StringBuffer buf = new StringBuffer();
                for (int k = 0; k < i; k++)
                    buf.append(s.charAt(k));
                buf.append("?BOD");
                s = buf.toString();
                int t = origBodid.indexOf('&');
                i = origBodid.lastIndexOf("=");
                if (i != -1) {
                    for (int j = t; j < i; j++)
                        buf.append(origBodid.charAt(j));
                    buf.append("=Confirm");
                    s = buf.toString();
                    return s;
                }
            }
        }
        return null;
    }

    public static String getUTCDate(Nug security) {
        Date d = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat();
        // Formats the local clock in the JVM default time zone, then splits the result at "T" into
        // the date and time that the request below carries.
        sdf.applyPattern("yyyy-MM-dd'T'HH:mm:ss");
        String s = sdf.format(d);
        String currentDate = s.substring(0, s.indexOf("T"));
        String currentTime = s.substring(s.indexOf("T") + 1);

        // Sends an "Execute" BpcsDoc holding the request from makeSys913Add through a factory
        // controller under the caller's security. init and setSecStuff must both run before
        // routeMsg.
        Nug buffy = new Nug("Execute", lBpcsDoc);
        buffy.insTail(LxLocalDataArea.makeSys913Add(currentDate, currentTime));
        MsgXCtrl msgX = FactMsgX.getFactMsgXInst();
        msgX.init(null, null, null, null, false, null);
        msgX.setSecStuff(security);
        Nug retEnv = msgX.routeMsg(buffy);
        int err = LxLocalDataArea.getErrorCode(retEnv);
        msgX.release();
        // On error code 0, returns the date and time from the reply joined by "T" with a trailing
        // "Z". Otherwise it returns the unconverted local string, which has no "Z".
        if (err == 0) {
            String ds = LxLocalDataArea.getFormattedDate(retEnv) + "T" + LxLocalDataArea.getFormattedTime(retEnv) + "Z";
            return ds;
        } else {
            return s;
        }
    }
}
