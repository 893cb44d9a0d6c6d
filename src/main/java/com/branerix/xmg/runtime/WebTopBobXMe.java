/*
 * Adapts two BobXMe steps for WebTop sessions: sending the collected reply bobs and renaming
 * program and panel names to their aliases. Both consult getWebTop on the inherited bpcsFS and
 * defer to BobXMe when it is off, but chkPanelAlias rewrites SCR panel names before that check, so
 * that rewrite happens either way.
 */
package com.branerix.xmg.runtime;

import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

public class WebTopBobXMe extends BobXMe {

	/**------------------------------------------------------------------------------------------
	 * Description: Sends the returned bobs through the WebTop socket, or falls back to the
	 * default send when WebTop is off.
	 * @return
	 *---------------------------------------------------------------------------------------------*/
	@Override
	protected synchronized int nwiXSend() {

		if (bpcsFS.getWebTop() == false) {
			return super.nwiXSend();
		} else {
			logBobsBack(bobsBack);
			Lug.buzz("BobsBack",bobsBack, null);
			// The branch is chosen by the inherited bpcsFS, while the send goes through the socket
			// getBpcsSock returns; bobsBack is cleared once sent.
			FactSock bpcsFS = getBpcsSock();
			if(bpcsFS.isWebService) {
				bobsBack.diagnose();
			}
			int rcode = bpcsFS.send(bobsBack, pbob);
			bobsBack = null;
			return rcode;
		}
	}

	/*------------------------------------------------------------------------------------------
	 * Description: Maps the program and panel names to their aliases.
	 * @param programName
	 * @param panelName
	 *---------------------------------------------------------------------------------------------*/
	@Override
	public void chkPanelAlias(Nug programName, Nug panelName) {
		String prn = "Null programName";
		String pan = "Null PanelName";
		if(programName != null) prn = programName.eS();
		if(panelName != null)    pan = panelName.eS();
		
		String span = null;
		int index;
		int length;
		if(panelName != null) {
			span = panelName.eS();
			// A name containing SCR becomes PANEL plus its last two characters, so "ORDSCR07"
			// becomes "PANEL07"; the length check keeps the two-character substring in range.
			if(( index=span.indexOf("SCR")) >=0 ) {
				length = span.length();
				if (length > 1) {
					pan = "PANEL"+span.substring(length-2,length);
					Lug.buzz("WebTopBoxXMe chkPanelAlias default Assigning", span+" "+pan);
					panelName.aS(pan);
				}
			}
		}
		
		if (!bpcsFS.getWebTop()) {
			super.chkPanelAlias(programName, panelName);
			return;
		} 
		
		if(panelAlias != null) {
			// Do 2 level comparison
			Nug panel = null;
			NugCur panelAliasCursor = panelAlias.getNCColl();
			Nug entry;
			boolean found = false;
			// The first entry whose text equals the program name ignoring case and whose PanelName
			// child matches the panel name sets both aliases; an entry with no PanelName child
			// aliases only the program name.
			while(!found && ( (entry = panelAliasCursor.getNext()) != null) ) {
				Lug.buzz("Chk program Name", entry, "");
				if(programName.eS().equalsIgnoreCase(entry.eS())) {
					if( (panel = entry.getL(lPanelName)) != null &&
						panel.eS().equalsIgnoreCase(panelName.eS())) {
						found = true;
						programName.aS(entry.getIA(lAlias, programName.eS()));
						panelName.aS(panel.getIA(lAlias,panelName.eS()));
 Lug.buzz("Assigning Alias", entry.getIA(lAlias, programName.eS())+" "+panel.getIA(lAlias, panelName.eS()));
					} else {
						if (panel == null) {
							found = true;
							programName.aS(entry.getIA(lAlias, programName.eS()));
      Lug.buzz("Assigning Alias", entry.getIA(lAlias, programName.eS()));
						}
					} 
				}
			}
		}
	}

}
