/*
 * Stand-in for the log monitor, the outside program that a LogList row with LogHost/LogPort
 * names (nug/Log sends it the adapter's log events). It listens on the port of -p, answers each
 * rmINeedA handshake with an Address in its Reply, and prints the handshake and every Row of
 * the rmUpdAttrib messages it receives, one line each.
 */
import com.branerix.xmg.msghandler.SimpleSock;
import com.branerix.xmg.nug.FormatXML;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;
import java.net.ServerSocket;

public class LogMonitor implements Runnable {
	private final SimpleSock sock;
	private final int channel;

	LogMonitor(SimpleSock sock,int channel) {
		this.sock=sock;
		this.channel=channel;
	}

	public static void main(String[] args) throws Exception {
		int port=9050;
		for (int i=0;i+1<args.length;i+=2) {
			if (args[i].equals("-p")) {
				port=Integer.parseInt(args[i+1]);
			}
		}
		ServerSocket ss=new ServerSocket(port);
		System.out.println("LogMonitor listening on port "+ss.getLocalPort());
		for (int channel=1;;channel++) {
			new Thread(new LogMonitor(new SimpleSock(ss.accept()),channel)).start();
		}
	}

	@Override
	public void run() {
		FormatXML fx=new FormatXML();
		byte[] b;
		Nug msg,bag,row;
		while ((b=sock.read())!=null) {
			if ((msg=fx.xRead(b))==null) {
				continue;
			}
			if (msg.eS().equals(lrmINeedA.eS())) {
				print("handshake",fx.toEntireXString(msg,false));
				Nug a=new Nug("",lAddress);
				a.insTail(new Nug(channel,lChannel));
				a.insTail(new Nug(0,lFlip));
				a.insTail(new Nug(0,lInstant));
				Nug reply=new Nug("",lReply);
				reply.insTail(a);
				msg.replL(reply);
				sock.send(msg);
			}
			else if (msg.getL(lMsgData)!=null) {
				NugCur bags=new NugCur(msg.getL(lMsgData));
				while ((bag=bags.getNext())!=null) {
					NugCur rows=new NugCur(bag);
					while ((row=rows.getNext())!=null) {
						print("row",fx.toEntireXString(row,false));
					}
				}
			}
		}
		sock.closeSocket();
	}

	private void print(String what,String xml) {
		synchronized (System.out) {
			System.out.println("channel "+channel+" "+what+": "+xml);
		}
	}

	public static final Nug lrmINeedA=Lug.really("rmINeedA");
	public static final Nug lMsgData=Lug.really("MsgData");
	public static final Nug lReply=Lug.really("Reply");
	public static final Nug lAddress=Lug.really("Address");
	public static final Nug lChannel=Lug.really("Channel");
	public static final Nug lFlip=Lug.really("Flip");
	public static final Nug lInstant=Lug.really("Instant");
}
