/*
 * Sets defSelect before running the inherited loop, so that only unprocessed entries with an
 * Acknowledge BODType header are polled, ordered by priority and then by creation time.
 */
package com.branerix.xmg.inoutbox;

public class SOAInboundHighPriority extends SOAInbound{

    @Override
    public void qryLoop() {
        
        defSelect = "SELECT * FROM COR_INBOX_ENTRY WHERE C_WAS_PROCESSED = 0 AND C_ID IN (SELECT C_INBOX_ID From COR_INBOX_HEADERS WHERE C_HEADER_KEY = 'BODType' and C_HEADER_VALUE LIKE 'Acknowledge%')  ORDER BY C_MESSAGE_PRIORITY, C_CREATED_DATE_TIME";
        super.qryLoop();
    }

}
