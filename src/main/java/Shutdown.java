/*
 * Sends a shutdown request to a running server: main parses -s and -p through parseMe into the
 * static host and port, then opens a SimpleSock and sends a ShutDown connection message. It prints
 * the reply and closes the socket.
 */
import com.branerix.xmg.msghandler.SimpleSock;

public class Shutdown {

    public static int port = 9033;
    public static String host = "";

    static public void main(String[] argv) {
       SimpleSock sock = new SimpleSock();

       String biddle;
       // parseMe returns how many tokens it used, 1 or 2, and the index advances by that amount;
       // an unknown flag also consumes the token after it.
       for (int i = 0; i < argv.length; i += parseMe(argv[i],biddle)) {
            biddle = (i < (argv.length - 1))? argv[i + 1]: null;
        }

       // host has no default, so -s is required. A -p value that failed validation sets port to 0,
       // which also blocks the attempt.
       if(port != 0 && !host.equals("")){
          sock.setHost(host);
          sock.setPort(port);
          // openSock returning 0 is treated as a successful connection; any other value prints the
          // settings used.
          if (sock.openSock() == 0) {
              System.out.println ("Attempt to shutdown "+ host + " port: " + port);
              sock.send("<Connection>ShutDown</Connection>");
              byte[] b;
              // A null result from read means no reply arrived, so only the close follows.
              if ((b = sock.read()) != null) {
                  String s = new String(b);
                  System.out.println("Received = " + s);
              }
              sock.closeSocket();
          }else{
            System.out.println ("Socket failure, no shutdown");
            System.out.println ("-s system name: " + host);
            System.out.println ("-p port number: " + port);
          }
       }else{
          System.out.println ("Argument Failure, no shutdown");
          System.out.println ("-s system name" + host);
          System.out.println ("-p port number: " + port);
       }
    }

    public static int parseMe(String dash, String arg) {

       // arg is optional.  If an arg takes more than a single parm, the arg passed in is between -xx and -yy.  Only use what's needed.
       int r = 2;
       if(dash.equalsIgnoreCase("-s")) {
          if (arg != null)
            host = arg;
       }
       else if(dash.equalsIgnoreCase("-p")){
          // Unlike the server's parser, a missing, empty or non-numeric value sets port to 0,
          // which stops main from connecting.
          if (arg == null || arg.length() == 0) {
             System.out.println("Bad port value");
             port = 0;
             return r;
          }
          for(int i = 0; i < arg.length(); i++) {
             char a = arg.charAt(i);
             if (!Character.isDigit(a)) {
                 System.out.println("Bad port value");
                 port = 0;
                 return r;
             }
          }
                 Integer por = new Integer(arg);
          int p = por.intValue();
          port = p;
       }
       else if(dash.equalsIgnoreCase("-h")) {
       // Help takes no value, so only the flag token is used.
       r = 1;
          System.out.println ("-s system name");
          System.out.println ("-h this help line");
          System.out.println ("-p port number");
       }
       return r;
     }
}
