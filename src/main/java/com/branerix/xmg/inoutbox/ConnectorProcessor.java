/*
 * Runs the children of a request document through a message controller and returns the last reply
 * it received. It clones the security node and checks the license through LXCVerInfo, then through
 * LXCRequester. Without a license it returns an error envelope and records it through
 * InboxErrorLog. With a license, a bare document is wrapped in an Envelope and a cursor walks its
 * nodes. A node can trigger a Logon built by makeConnection, every node is tagged with the
 * action's C_ID, and nodes with an actionType whose label has a factory map entry are routed.
 * Responses and input nodes are collected so InboxErrorLog can record them when an
 * EmailErrorEvents entry exists.
 */
package com.branerix.xmg.inoutbox;

import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import com.branerix.xmg.runtime.LXCVerInfo;
import com.branerix.xmg.runtime.MsgXCtrl;
import com.branerix.xmg.runtime.SOAPIHandler;

import java.util.Vector;

public class ConnectorProcessor {

    public static final Nug lEnvelope = Lug.Really("Envelope");

    private static final Nug cIdLabel = Lug.Really("C_ID");

    private static final Nug emailErrorEvents = Lug.really("EmailErrorEvents");

    private static final Nug messageDetails = Lug.Really("MessageDetails");

    private static final Nug error = Lug.Really("Error");

    private static final Nug nameAttr = Lug.Really("name");

    private static final Nug typeAttr = Lug.Really("type");

    private static final Nug connection = Lug.Really("Connection");

    private static final Nug actionType = Lug.Really("actionType");

    private static final Nug userElement = Lug.Really("User");

    private static final Nug passwordElement = Lug.Really("Password");

    private static final Nug instanceElement = Lug.Really("Instance");

    private static final Nug userAttr = Lug.Really("user");

    private static final Nug passwordAttr = Lug.Really("password");

    private static final Nug errMsgId = Lug.Really("ErrMsgId");

    private static final Nug errMsg = Lug.Really("ErrMsg");

    private static final Nug messageIdKey = Lug.Really("C_MESSAGEID");

    private static final Nug cIdKey = Lug.really("C_ID");

    /**
     * action must have a C_ID child (and a C_MESSAGEID child on the unlicensed path), and doc must
     * be non-null because getL is called on it before the envelope check. All later calls get
     * securityCopy, never the caller's security node.
     */
    public Nug execute(Nug action, Nug doc, Nug security) {
        Nug securityCopy = (Nug) security.clone();
        Nug node = null;
        Nug retMsg = null;
        Nug envelope = null;

        String securityText = securityCopy.eS();
        Vector responses = new Vector();
        Vector inputNodes = new Vector();
        // If the document already has a Connection child, no automatic Logon is sent for its
        // nodes.
        Nug connNode = doc.getL(connection);
        boolean inbound = false;
        boolean isEnvelope = (doc != null && doc.eLabel() == lEnvelope);
        MsgXCtrl msgCtrl = new MsgXCtrl();
        msgCtrl.init(null, null, null, null, false, null);
        msgCtrl.setSecStuff(securityCopy);

        boolean hasError = false;
        int count = 0;
        String lastLabel = null;
        Nug instance = null;
        SOAPIHandler soapHandler = null;
        Nug poolKey = Lug.Really("ThreadPool");
        // The ThreadPool map's EmailErrorEvents entry, narrowed below, decides whether
        // InboxErrorLog is called on the licensed path.
        Nug poolMap = msgCtrl.getFactMap().factLoadMap(poolKey);
        boolean licensed = LXCVerInfo.getInfo(securityCopy);

        // The requester comparison on doc runs only when the version-info check fails.
        if (!licensed) {
            LXCRequester requester = LXCRequester.getInstance();
            licensed = requester.compare(doc);
        }

        if (licensed) {
            NugCur cursor = null;

            // A bare document is wrapped so the cursor walk starts from an Envelope whether or not
            // the caller sent one.
            if (!isEnvelope) {
                envelope = new Nug("", lEnvelope);
                envelope.insTail(doc);
                doc = envelope;
            }

            if (poolMap != null) {
                poolMap = poolMap.getL(emailErrorEvents);
            }

            cursor = NugCur.getInst(doc);

            while ((node = cursor.getNext()) != null) {
                if (node.eLabel() != connection) {
                    instance = node.getInstaTellMe();

                    // A Logon is routed for each non-Connection node whose attributes include a
                    // user attribute, not just once. Its reply is overwritten by any later
                    // routing.
                    if ((instance.getL(userAttr) != null) && (connNode == null)) {
                        Nug connDef = makeConnection(instance, securityText);
                        msgCtrl.routeMsg(connDef);
                        retMsg = msgCtrl.getRetEnv();
                    }

                    count++;
                }

                // Every visited node, including Connection nodes, is tagged with the action's
                // C_ID.
                node.setIA(new Nug(action.getL(cIdLabel).eS(), cIdLabel));

                if (node.eLabel() != connection) {
                    inputNodes.add(node);
                }

                lastLabel = node.eSLabel();

                // The factory map is looked up by the node's label text. inbound is never reset to
                // false, so once one inbound type is seen, every later routed node goes through
                // SOAPIHandler.
                Nug typeNode = msgCtrl.getFactMap().factLoadMap(Lug.Really(node.eSLabel()));

                if ((typeNode != null) && (typeNode.getIA(nameAttr) != null) && (typeNode.getIA(typeAttr) != null)
                        && (typeNode.getIA(typeAttr).eS().equalsIgnoreCase("inbound"))) {
                    inbound = true;
                }

                Nug nameNode = null;
                Nug actionAttrVal = node.getIA(actionType);

                // Only nodes with an actionType attribute and a map entry are routed. When the
                // entry has a name and the node lacks one, the node's name defaults to its
                // actionType value.
                if ((typeNode != null) && (actionAttrVal != null)) {
                    nameNode = typeNode.getIA(nameAttr);

                    if ((nameNode != null) && (node.getIA(nameAttr) == null)) {
                        node.setIA(new Nug(actionAttrVal.eS(), nameAttr));
                    }

                    if (inbound) {
                        // A new handler is made for each inbound node and cleared after its single
                        // route.
                        soapHandler = new SOAPIHandler();
                        soapHandler.setMsgXCtrl(msgCtrl);
                        soapHandler.getMsgXCtrl().routeMsg(node);
                        retMsg = msgCtrl.getRetEnv();
                        soapHandler.clear();
                        soapHandler = null;
                    } else {
                        msgCtrl.routeMsg(node);
                        retMsg = msgCtrl.getRetEnv();
                    }

                    // A reply counts as an error when MessageDetails sits under the envelope's
                    // head, or directly under a reply that is not an envelope.
                    if (retMsg != null) {
                        if (retMsg.eLabel() == lEnvelope) {
                            Nug headNode = retMsg.getHead();

                            if (headNode.getL(messageDetails) != null) {
                                hasError = true;
                            }
                        } else {
                            if (retMsg.getL(messageDetails) != null) {
                                hasError = true;
                            }
                        }
                    }

                    // Replies are collected only for non-Connection nodes and may be null.
                    if (node.eLabel() != connection) {
                        responses.add(retMsg);
                    }

                    // An envelope reply is reduced to its head, so the returned value is the head
                    // and not the envelope.
                    if ((retMsg != null) && (retMsg.eLabel() == lEnvelope)) {
                        retMsg = retMsg.getHead();
                    }
                }
            }

            cursor.release();

            if (poolMap != null) {
                new InboxErrorLog(retMsg, doc, lastLabel, action, poolMap, securityCopy, responses, inputNodes);
            }
        }

        else {
            // Unlicensed path: no node has been walked, so lastLabel is null and inputNodes is
            // empty when they are handed to InboxErrorLog.
            Log.addLog(11, action.getL(cIdLabel).eS() + " Connector running in Infor integration mode. ", "LXCInbound");
            retMsg = new Nug("", lEnvelope);

            Nug detailsNode = new Nug("", messageDetails);
            Nug errorNode = new Nug("LXCERR", error);
            Nug errIdNode = new Nug("LXCERR", errMsgId);
            Nug errMsgNode = new Nug("Connector running in Infor integration mode", errMsg);
            errorNode.insTail(errIdNode);
            errorNode.insTail(errMsgNode);
            detailsNode.insTail(errorNode);
            retMsg.insTail(detailsNode);
            responses.add(retMsg);
            String msgIdStr = action.getL(messageIdKey).eS();
            String cIdStr = action.getL(cIdKey).eS();

            InboxErrorLog errorLog = new InboxErrorLog(retMsg, doc, lastLabel, action, poolMap, securityCopy, responses,
                    inputNodes);
            errorLog.insertLicenseError(msgIdStr, securityCopy, cIdStr);
        }

        // The vectors are emptied once logging is done; retMsg stays reachable through the return
        // value.
        responses.removeAllElements();
        inputNodes.removeAllElements();
        responses = null;
        inputNodes = null;

        return retMsg;
    }

    /**
     * execute passes a node's attributes as the action argument. The result is a Connection with
     * actionType "Logon" and an Instance whose text is the security text, with User and Password
     * children added only when those attributes are present.
     */
    public Nug makeConnection(Nug action, String securityText) {
        Nug conn = new Nug("", connection);
        Nug userNode = action.getL(userAttr);
        Nug passwordNode = action.getL(passwordAttr);
        conn.setIA(new Nug("Logon", actionType));

        Nug instanceNode = new Nug(securityText, instanceElement);

        if (userNode != null) {
            instanceNode.insTail(new Nug(userNode.eS(), userElement));
        }

        if (passwordNode != null) {
            instanceNode.insTail(new Nug(passwordNode.eS(), passwordElement));
        }

        conn.insTail(instanceNode);

        return conn;
    }

    private boolean isDisabled() {
        return false;
    }
}
