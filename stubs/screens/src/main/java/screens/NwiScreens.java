/*
 * Stand-in for the NWI screen server of the ERP host (not the real thing, no ERP logic), on the
 * wire runtime/RoutSock.initXMLNwi and BobXMe.nwiXSend speak: a logon block (negative length,
 * magic number, NUL-separated options), then frames of a 4-byte big-endian length and UTF-8 text.
 * It answers the logon with the <DOCUMENT><LIST> database list, the <databasename> with the menu
 * screen and each reply with the next screen of Panels, as <BobMsg> XML. An upload session
 * (-w XMLUPLOAD) gets no screens. Every frame received is printed.
 *
 *   java -cp CLASSPATH screens.NwiScreens -p PORT [-n LASTPANEL] [-f FIELD,...]
 */
package screens;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class NwiScreens {

	static final int MAGIC = 536561200;

	public static void main(String[] args) throws IOException {
		Panels.serve("NWI", args, NwiScreens::session);
	}

	static void session(DataInputStream in, DataOutputStream out, Panels panels) throws IOException, InterruptedException {
		int len = -in.readInt();
		if (len <= 0 || in.readInt() != MAGIC)
			return;
		byte[] b = new byte[len];
		in.readFully(b);
		String[] opts = new String(b, 4, len - 4, StandardCharsets.ISO_8859_1).split("\0");
		boolean upload = false;
		for (int i = 0; i + 1 < opts.length; i++)
			upload |= opts[i].equals("-w") && opts[i + 1].equals("XMLUPLOAD");
		System.out.println("NWI logon: " + String.join(" ", opts));
		send(out, "<DOCUMENT><LIST/></DOCUMENT>");
		while (true) {
			byte[] f = new byte[in.readInt()];
			in.readFully(f);
			String text = new String(f, StandardCharsets.UTF_8);
			System.out.println("NWI received: " + text);
			if (upload)
				continue;
			if (text.startsWith("<databasename>"))
				Thread.sleep(2000); // the client registers its socket before the first screen
			else {
				Map<String, String> sent = new LinkedHashMap<>();
				panels.reply(sent, parseReply(text, sent).equalsIgnoreCase("enter"));
			}
			send(out, screen(panels));
		}
	}

	static void send(DataOutputStream out, String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		out.writeInt(b.length);
		out.write(b);
		out.flush();
	}

	/**
	 * Reads the fields and the key of a reply in the client's nwi text, e.g.
	 * (<Reply>""(<Field>"CUST"(<Changed>"Yes"<Value>"c100")<Return>"Enter")<returncode>"0")
	 */
	static String parseReply(String s, Map<String, String> fields) {
		String field = null, key = "Enter";
		for (int i = s.indexOf('<'); i >= 0; i = s.indexOf('<', i)) {
			int e = s.indexOf('>', i);
			String label = s.substring(i + 1, e), value = "";
			i = e + 1;
			if (i < s.length() && s.charAt(i) == '"') {
				e = s.indexOf('"', i + 1);
				value = s.substring(i + 1, e);
				i = e + 1;
			}
			if (label.equals("Field"))
				field = value;
			else if (label.equals("Value") && field != null)
				fields.put(field, value);
			else if (label.equals("Return"))
				key = value;
		}
		return key;
	}

	static String screen(Panels p) {
		StringBuilder x = new StringBuilder("<BobMsg ProgramName=\"" + p.programName() + "\" PanelName=\"" + p.panelName() + "\">");
		p.fields.forEach((k, v) -> x.append("<Field><Name>").append(k).append("</Name><Value>").append(esc(v)).append("</Value></Field>"));
		if (p.error != null)
			x.append("<Error FIRSTLEVEL=\"").append(esc(p.error)).append("\">").append(Panels.ERROR_ID)
				.append("<ErrMsgId>").append(Panels.ERROR_ID).append("</ErrMsgId></Error>");
		return x.append("</BobMsg>").toString();
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
