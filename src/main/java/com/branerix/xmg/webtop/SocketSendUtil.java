/*
 * Sends and receives message records over a host connection and extracts errors from replies. Both
 * receive overloads reset the connection's message path, then pass the definition table (and
 * optionally a cache) to the connection's message context. sendMessages sends and disposes of
 * queued records, getErrorsAndClean pulls error text out of replies and disposes of them, and
 * getToken builds a session identifier.
 */
package com.branerix.xmg.webtop;

import com.branerix.xmg.nug.Lug;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.server.UID;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SocketSendUtil
{
        static final String alternateLibrary = "NotUsed";

        public ArrayList receiveMessages(HostConnection hc, Hashtable xmlDefTable, String userName, String pwd) throws IOException
        {
            ArrayList messages = null ;
            // The path is reset before the context is read, so receiving starts from a fresh path.
            hc.resetMessagePath();
            messages = ((MessageContext) hc.getMessageContext()).receiveMessage(xmlDefTable);
            return messages;
        }

        public ArrayList receiveMessages(HostConnection hc, Hashtable xmlDefTable, String userName, String pwd, MessageCache mc) throws IOException
        {
            ArrayList messages =null;
            hc.resetMessagePath();
            // Same as the other overload, but the MessageCache is passed through to the context.
            messages = ((MessageContext) hc.getMessageContext()).receiveMessage(xmlDefTable, mc);
            return messages;
        }

        /**
         * This creates a token representing an identifier/session to the back end session
         **/
        public String getToken()
        {
            StringBuffer id = null;
            String localHostAddress = "0.0.0.0";
            try {
                if (localHostAddress == null) {
                    InetAddress iAddress;
                    iAddress = InetAddress.getLocalHost();
                    localHostAddress = iAddress.getHostAddress();
                }
            } catch (UnknownHostException unh) {
                Lug.buzz("Unable to create token due to error : " + unh.getMessage());
            }
            UID uid = new UID();

            // The token is the address, a colon, then the string of a new UID, so each call yields
            // a new token.
            id = new StringBuffer();
            id.append(localHostAddress);
            id.append(":");
            id.append(uid.toString());

            return id.toString();
        }

        public void sendMessages(Vector messages) throws IOException
        {
            Enumeration msgsToSend = messages.elements();
            while (msgsToSend.hasMoreElements()) {
                MessageRecord message = (MessageRecord) msgsToSend.nextElement();
                // Each record is marked non-empty before it is sent; if send throws, the loop
                // stops, and that record and later ones stay in the vector.
                message.setEmpty(false);
                message.send();
                message.destroy();
            }
            messages.removeAllElements();
        }

        public static Vector getErrorsAndClean(ArrayList inMessages)
        {
        	Vector ret = new Vector();
        	MessageRecord respMess = null;

    		for (int i=0; i<inMessages.size(); i++)
    		{
    			respMess = (MessageRecord) inMessages.get(i);
    			String errFmtName = respMess.getFormatName();
    			// Only formats starting with W3MERROR contribute text, and blank ERRORTEXT1 values
    			// are skipped.
    			if (errFmtName.startsWith("W3MERROR") ) {
    				String errTxt = respMess.getFieldString("ERRORTEXT1");
    				if (errTxt.trim().length() > 0)
    					ret.add(errTxt.trim());
    			}
    			if (respMess != null) {
    				// Every record in the list is destroyed, error or not.
    				respMess.destroy();
    			}
    		}
    		return ret;
        }
}
