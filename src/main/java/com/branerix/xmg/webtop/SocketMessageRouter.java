package com.branerix.xmg.webtop;

import com.branerix.xmg.nug.Lug;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Hashtable;

/**
 * Frames each message as a 2-byte big-endian byte count followed by UTF-16BE text. Open will
 * create whichever of the socket and streams are not already supplied.
 */
public class SocketMessageRouter extends MessageRouter {

	String server = null;

	int port = -1;

	Socket socket = null;

	DataInputStream in = null;

	DataOutputStream out = null;
	public static int sringCnt = 0;
	public static int rringCnt = 0;
	FileOutputStream fos;
	PrintWriter pw;

	public SocketMessageRouter() {
		super();
	}

	public SocketMessageRouter(DataInputStream in, DataOutputStream out) {
		super();
		this.in = in;
		this.out = out;
	}

	public SocketMessageRouter(String server, int port) {
		super();
		this.server = server;
		this.port = port;
	}

	public SocketMessageRouter(Socket socket) {
		super();
		this.socket = socket;
	}

	public SocketMessageRouter(Hashtable params)
	{
		this.server = (String) params.get("SocketServerAddress");
		// Throws NumberFormatException if the port entry is missing or not numeric.
		this.port = Integer.parseInt((String) params.get("SocketServerPort"));
	}

	/**
	 * Closes an opened MessageRouter.
	 * 
	 * @exception IOException
	 *                I/O exception
	 */
	public void close() throws IOException {
		// Fields are cleared after closing so that a later open starts fresh. After close, open
		// can only reconnect if a server and port are set.
		if (in != null) {
			in.close();
		}
		in = null;

		if (out != null) {
			out.close();
		}
		out = null;

		if (socket != null) {
			socket.close();
		}
		socket = null;
	}

	/**
	 * Flushes all output from an opened MessageRouter
	 * 
	 * @exception IOException
	 *                I/O exception
	 */
	public void flush() throws IOException {
		out.flush();
	}

	public DataInputStream getInputStream() {
		return in;
	}

	/**
	 * Open the MessageRouter, if it can be
	 * 
	 * @exception IOException
	 *                I/O exception
	 */
	public void open() throws IOException {
		// Streams supplied directly are used as they are, and no socket is needed for them.
		if (in == null || out == null) {
			if (socket == null) {
				// A port of -1 means no port was given.
				if (server != null && port != -1)
					socket = new Socket(server, port);
				else
					throw new IOException("Server name or port not provided");
			}

			if (in == null) {
				in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			}

			if (out == null) {
				out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			}
		}
	}

	/**
	 * Receives a message over the opened MessageRouter, if it can be
	 * 
	 * @return Received message
	 * @exception IOException
	 *                I/O exception
	 */
	public char[] receive() throws IOException {
		int messageLength = 0;
		byte byteReadMessage[] = {};
		byte[] newByteMessage = {};
		String newMessageString = "";

		if (in == null) {
			open();
		}
		// This assumes message with first two bytes containing message byte
		// count
		messageLength = in.readUnsignedShort();
		// The prefix is read as an unsigned short, so a body must be 0 to 65535 bytes.
		byteReadMessage = new byte[messageLength];
		in.readFully(byteReadMessage);
		newByteMessage = new byte[byteReadMessage.length + 2];
		// This prepends a big-endian byte-order mark, so the "UTF-16" decoder reads the body as
		// big-endian, matching send.
		newByteMessage[0] = (byte) 0xfe;
		newByteMessage[1] = (byte) 0xff;
		for (int i = 0; i < byteReadMessage.length; i++)
			newByteMessage[i + 2] = byteReadMessage[i];
		newMessageString = new String(newByteMessage, "UTF-16");
		newByteMessage = newMessageString.getBytes();
		return newMessageString.toCharArray();
	}

	/**
	 * Send a message over the opened MessageRouter, if it can be
	 * 
	 * @param message
	 *            Message to send
	 * @exception IOException
	 *                I/O exception
	 */
	public void send(char[] message) throws IOException {
		try {
			if (out == null) {
				open();
			}

			// Each char becomes 2 bytes. For example, "AB" gives 4 bytes and the prefix 0x0004.
			byte[] newByteMessage = new String(message).getBytes("UTF-16BE");
			out.writeShort(newByteMessage.length);
			out.write(newByteMessage);
			out.flush();
		} catch (IOException e) {
			// Failures are logged, then thrown on so the caller knows the send failed.
			Lug.buzz("SocketMessageRouter send exception " + e.getMessage());
			throw e;
		}
	}

	public void setInputStream(DataInputStream in) {
		this.in = in;
	}

	public void setOutputStream(DataOutputStream out) {
		this.out = out;
	}

	/**
	 * Set the socket information
	 * 
	 * @param server
	 *            Server name
	 * @param port
	 *            Port number to connect to
	 */
	public void setServer(String server, int port) {
		this.server = server;
		this.port = port;
	}

	/**
	 * Set the socket information
	 * 
	 * @param socket
	 *            Socket
	 */
	public void setSocket(Socket socket) {
		this.socket = socket;
	}

	/**
	 * Writes a hex dump of the first len bytes, 10 bytes per line, followed by a character column.
	 */
	public void rring(byte[] b, int len, String way, int ringCnt) {
		try {
			fos = new FileOutputStream("c:\\jdoe\\"+way +  ringCnt+".txt");
			pw = new PrintWriter(fos);
			int i;
			char ch;
			String sval;
			boolean boo;

			int x, cline = 0;
			char[] val = new char[10];

			pw.println("numberOfBytes: " + String.valueOf(len));
			for (i = 0; i < len; i++) {
				ch = (char) (b[i] & 0xff);
				x = (int) ch;
				sval = Integer.toHexString(x);

				boo = Character.isJavaIdentifierPart(ch);
				// Bytes 0 and 1 always show as '.', and a space always shows as itself.
				if (x == 0x1 || x == 0x0)
					boo = false;
				if (ch == 0x20)
					boo = true;

				if (boo)
					val[cline++] = ch;
				else
					val[cline++] = '.';

				// pad single hex digits to two
				if (x < 16)
					pw.print("0");
				pw.print("" + sval + "x ");
				// When a line is full, its 10 characters are printed and the counter restarts.
				if (cline >= 10) {
					for (int j = 0; j < 9; j++) {
						pw.print(val[j]);
					}
					pw.println(val[9]);
					cline = 0;
				}

			}
			// last partial line
			if (cline > 0) {
				// Three spaces are added for each missing byte to keep the columns aligned. For
				// example, with len 23 the last line holds 3 bytes and 21 spaces of padding.
				for (int j = cline; j < 10; j++) {
					pw.print("   ");
				}
				for (int j = 0; j < cline - 1; j++) {
					pw.print(val[j]);
				}
				pw.println(val[cline - 1]);
				cline = 0;
			}
			fos.flush();
			pw.close();
			fos.close();
		} catch (IOException e) {
			Lug.buzz("",e.getMessage());
		}
	}
}
