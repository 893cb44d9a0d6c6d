/*
 * Stand-in for the ERP's screens behind the two screen servers (NWI and WebTop): not the real
 * thing and no ERP logic. A session starts at the menu (program SYS500X1, panel PANEL0, field
 * XPGMN); a program name typed there opens that program's PANEL01; each Enter shows the next
 * panel with the values it was sent, upper-cased; a blank value keeps the panel and adds an
 * error; Enter on the last panel, or any other key, goes back to the menu. It also holds the
 * accept loop of both servers.
 */
package screens;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Panels {

	static final String MENU = "SYS500X1", MENU_PANEL = "PANEL0", MENU_FIELD = "XPGMN", ERROR_ID = "SCR0001";

	private final int last;
	private final List<String> first;
	/** The program shown, null at the menu. */
	String program;
	int panel;
	/** The fields shown, with their values. */
	Map<String, String> fields;
	/** The text of the error shown, or null. */
	String error;

	/**
	 * @param last  the number of the last panel of a program
	 * @param first the fields a program's first panel offers; none: it shows the values it was sent
	 */
	Panels(int last, List<String> first) {
		this.last = last;
		this.first = first;
		menu();
	}

	String programName() {
		return program == null ? MENU : program;
	}

	String panelName() {
		return program == null ? MENU_PANEL : String.format("PANEL%02d", panel);
	}

	private void menu() {
		program = null;
		panel = 0;
		fields = new LinkedHashMap<>();
		fields.put(MENU_FIELD, "");
		error = null;
	}

	private static Map<String, String> echo(Map<String, String> sent) {
		Map<String, String> m = new LinkedHashMap<>();
		sent.forEach((k, v) -> m.put(k, v.trim().toUpperCase()));
		return m;
	}

	/** Answers a reply: the fields it sent and whether the key was Enter. */
	void reply(Map<String, String> sent, boolean enter) {
		error = null;
		if (!enter || (program == null && !sent.containsKey(MENU_FIELD))) {
			menu();
			return;
		}
		for (Map.Entry<String, String> f : sent.entrySet())
			if (f.getValue().trim().isEmpty()) {
				fields = echo(sent);
				error = f.getKey() + " must not be blank";
				return;
			}
		if (program == null) {
			program = sent.get(MENU_FIELD).trim().toUpperCase();
			panel = 1;
			if (first.isEmpty())
				fields = echo(sent);
			else {
				fields = new LinkedHashMap<>();
				for (String f : first)
					fields.put(f, "");
			}
		} else if (panel >= last)
			menu();
		else {
			panel++;
			fields = echo(sent);
		}
	}

	/** The options of both servers: -p port, -n last panel (default 2), -f FIELD,... */
	static Map<String, String> options(String[] args) {
		Map<String, String> o = new LinkedHashMap<>();
		o.put("-n", "2");
		o.put("-f", "");
		for (int i = 0; i + 1 < args.length; i += 2)
			o.put(args[i], args[i + 1]);
		return o;
	}

	static Panels of(Map<String, String> o) {
		String f = o.get("-f").trim();
		return new Panels(Integer.parseInt(o.get("-n")), f.isEmpty() ? List.of() : List.of(f.split(",")));
	}

	/** A session of a screen server: its connection's streams and its own panels. */
	interface Session {
		void run(DataInputStream in, DataOutputStream out, Panels panels) throws IOException, InterruptedException;
	}

	/** Accepts connections on the -p port, each a session in its own thread. */
	static void serve(String name, String[] args, Session session) throws IOException {
		Map<String, String> o = options(args);
		try (ServerSocket ss = new ServerSocket(Integer.parseInt(o.get("-p")))) {
			System.out.println(name + " screens on port " + ss.getLocalPort());
			while (true) {
				Socket s = ss.accept();
				new Thread(() -> {
					try (Socket sock = s;
						 DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
						 DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()))) {
						session.run(in, out, of(o));
					} catch (IOException | InterruptedException e) {
						System.out.println(name + " session ended: " + e);
					}
				}).start();
			}
		}
	}
}
