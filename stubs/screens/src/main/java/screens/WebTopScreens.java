/*
 * Stand-in for the WebTop screen server of the ERP host (not the real thing, no ERP logic), on the
 * wire webtop/SocketMessageRouter and runtime/WebTopRoutSock speak: frames of a 2-byte length and
 * UTF-16BE fixed-width records separated by U+0000, each record a 10-character format name and
 * its fields. The common layouts (W3M header, W3MJOB, W3MXML, W3MENDCONV) are read from the
 * file given with -l, the base's pa.xml. After the W3MJOB logon it shows the screens of Panels,
 * each as a W3MXML DATADEF record (the panel's layout), the panel's record, a W3MXML W3MERROR
 * record when there is an error, and W3MENDCONV; a reply is the panel's records plus W3MENDCONV,
 * whose ECACTION is the key. A session that opens with the NWI logon (the client's upload session)
 * is served as NwiScreens serves it. Every record received is printed.
 *
 *   java -cp CLASSPATH screens.WebTopScreens -p PORT -l pa.xml [-n LASTPANEL] [-f FIELD,...]
 */
package screens;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WebTopScreens {

	static final String LIBRARY = "STANDIN";
	static final int FIELD_LENGTH = 50;
	/** The fields of each common format: name and length, in record order. */
	static final Map<String, Map<String, Integer>> layouts = new LinkedHashMap<>();

	public static void main(String[] args) throws Exception {
		Map<String, String> o = Panels.options(args);
		NodeList fts = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(o.get("-l"))).getElementsByTagName("*");
		for (int i = 0; i < fts.getLength(); i++) {
			Element e = (Element) fts.item(i);
			if (e.hasAttribute("n") && !e.hasAttribute("l")) {
				Map<String, Integer> fields = new LinkedHashMap<>();
				NodeList fs = e.getChildNodes();
				for (int j = 0; j < fs.getLength(); j++)
					if (fs.item(j) instanceof Element && ((Element) fs.item(j)).hasAttribute("l"))
						fields.put(((Element) fs.item(j)).getAttribute("n"), Integer.parseInt(((Element) fs.item(j)).getAttribute("l")));
				layouts.put(e.getAttribute("n"), fields);
			}
		}
		Panels.serve("WebTop", args, WebTopScreens::session);
	}

	static void session(DataInputStream in, DataOutputStream out, Panels panels) throws IOException, InterruptedException {
		Map<String, String> sent = new LinkedHashMap<>();
		in.mark(2);
		if (in.readShort() < 0) { // the NWI logon of the client's upload session, which speaks NWI to this port
			in.reset();
			NwiScreens.session(in, out, panels);
			return;
		}
		in.reset();
		while (true) {
			byte[] b = new byte[in.readShort()];
			in.readFully(b);
			for (String rec : new String(b, StandardCharsets.UTF_16BE).split("\0")) {
				if (rec.length() < 10)
					continue;
				String format = rec.substring(0, 10).trim();
				boolean panel = format.equals(unique(panels));
				Map<String, String> v = read(rec, panel ? display(panels) : layouts.getOrDefault(format, Map.of()));
				System.out.println("WebTop received " + format + " " + v);
				if (format.equals("W3MJOB"))
					Thread.sleep(2000); // the client registers its socket before the first screen
				else if (panel) {
					for (String f : panels.fields.keySet())
						sent.put(f, v.get(f));
					continue;
				} else if (format.equals("W3MENDCONV")) {
					String key = v.getOrDefault("ECACTION", "");
					panels.reply(sent, key.isEmpty() || key.equalsIgnoreCase("enter"));
					sent.clear();
				} else
					continue;
				send(out, screen(panels));
			}
		}
	}

	/** The record name of the panel shown: its program (8 characters at most) and its number. */
	static String unique(Panels p) {
		String pg = p.programName();
		return pg.substring(0, Math.min(8, pg.length())) + String.format("%02d", p.panel);
	}

	/** The layout of the panel shown: the W3M header, then each field after a 2-character spacer. */
	static Map<String, Integer> display(Panels p) {
		Map<String, Integer> m = new LinkedHashMap<>(layouts.get("W3M"));
		int k = 0;
		for (String f : p.fields.keySet()) {
			m.put("U0000" + ++k, 2);
			m.put(f, FIELD_LENGTH);
		}
		return m;
	}

	static Map<String, String> read(String rec, Map<String, Integer> layout) {
		Map<String, String> v = new LinkedHashMap<>();
		int at = 10;
		for (Map.Entry<String, Integer> f : layout.entrySet()) {
			v.put(f.getKey(), rec.substring(Math.min(at, rec.length()), Math.min(at + f.getValue(), rec.length())).trim());
			at += f.getValue();
		}
		return v;
	}

	/** A record: the format name, then each field's value padded to its length (the last one runs on). */
	static String record(String format, Map<String, Integer> layout, Map<String, String> values) {
		StringBuilder r = new StringBuilder(String.format("%-10s", format));
		int n = 0;
		for (Map.Entry<String, Integer> f : layout.entrySet()) {
			String v = values.getOrDefault(f.getKey(), "");
			r.append(++n == layout.size() ? v : String.format("%-" + f.getValue() + "." + f.getValue() + "s", v));
		}
		return r.toString();
	}

	static String screen(Panels p) {
		String unique = unique(p);
		StringBuilder def = new StringBuilder("<d n=\"" + p.programName() + "\"><ft n=\"" + unique + "\" QLIBRARY=\"" + LIBRARY
			+ "\" QDISPLAY=\"" + p.programName() + "\" QFORMAT=\"" + p.panelName() + "\">");
		p.fields.keySet().forEach(f -> def.append("<f n=\"" + f + "\" l=\"" + FIELD_LENGTH + "\"/>"));
		List<String> recs = new ArrayList<>();
		recs.add(record("W3MXML", layouts.get("W3MXML"), Map.of("XMLKEY", "DATADEF", "XMLDATA", def + "</ft></d>")));
		Map<String, String> v = new LinkedHashMap<>(p.fields);
		v.putAll(Map.of("QDISPLAY", p.programName(), "QLIBRARY", LIBRARY, "QUNIQUE", unique, "QFORMAT", p.panelName(), "QFMTTYPE", "1"));
		recs.add(record(unique, display(p), v));
		if (p.error != null)
			recs.add(record("W3MXML", layouts.get("W3MXML"), Map.of("XMLKEY", "W3MERROR",
				"XMLDATA", "<e id=\"" + Panels.ERROR_ID + "\"><m v=\"" + NwiScreens.esc(p.error) + "\"/></e>")));
		recs.add(record("W3MENDCONV", layouts.get("W3MENDCONV"), Map.of()));
		return String.join("\0", recs);
	}

	static void send(DataOutputStream out, String frame) throws IOException {
		byte[] b = frame.getBytes(StandardCharsets.UTF_16BE);
		out.writeShort(b.length);
		out.write(b);
		out.flush();
	}
}
