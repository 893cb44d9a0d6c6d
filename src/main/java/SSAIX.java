/*
 * Starts the server process: main feeds the command-line tokens through parseMe, which fills the
 * shared static settings and returns how many tokens it used. main then makes base end in a
 * separator, reads the release line and applies only the log settings that were given on the
 * command line. It reports the runtime environment twice, to Lug.buzz and as a Messages tree, and
 * then builds a Router from the static settings. Any exception is logged with every stack frame
 * before the process exits. ring and printString are a separate hex-dump helper that writes to
 * stdout or to a named file.
 */
import com.branerix.xmg.msghandler.FactMsgH;
import com.branerix.xmg.msghandler.MsgHandler;
import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.runtime.FactMap;
import com.branerix.xmg.runtime.Router;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Server entry point: parses the command line, sets up logging and starts the router.
 */

public class SSAIX{

    /**
     * Set once in main, only after all arguments are parsed and logging is configured.
     */
    private static Router myRouter;
    /**
     * Read when the class is initialised, so it holds the working directory from before -m changes
     * the user.dir property; -m then overwrites this field directly.
     */
    public  static String base = System.getProperty("user.dir");
    public  static final Nug lLoadClassQueue = Lug.Really("LoadClassQueue");
    public  static final Nug lLoadClassDirectory = Lug.Really("LoadClassDirectory");
    public  static String userDirectory = "";
    public  static int port = 9033;
    public  static String JDBCDriver = "";
    public  static String JDBCBase = "";
    public  static String  loadClass = "";
    public  static String  loadQueueClass = "";
    public  static String  loadDirectoryClass = "";
    public  static String defInstance = "";
    public static String logFile = "Log.xml";
    public static int logLevel;
    public static String extMsg = "";
    public static boolean logEnabled;
    public static String host = Router.getHost();
    public static String release = "Not Available";

    /**
     * Each of these three flags records that the matching option appeared on the command line, so
     * main overrides the Log defaults only for settings the user actually supplied.
     */
    private static boolean logEnabledGiven;
    private static boolean logLevelGiven;
    private static boolean logFileGiven;

    static public void main(String[] argv) {

       String biddle;
       // parseMe returns how many tokens it used: 1 for a bare flag and 2 for a flag with its
       // value. For "-p 9100 -d", parseMe("-p","9100") returns 2 and parseMe("-d",null) returns 1.
       // A token that matches no option also returns 2, so the token after it is skipped.
       for (int i = 0; i < argv.length; i += parseMe(argv[i],biddle)) {
            biddle = (i < (argv.length - 1))? argv[i + 1]: null;
        }

        // A trailing '/' or '\' is required because getBuild and Log.setLogBase build file paths
        // by appending to base. If -m was given, this check does nothing.
        char c = base.charAt(base.length()-1);
        if(c !='/' && c != '\\')
            base += '/';

        Lug.setUseMarks(false);
        Lug.setUseTags(false);
        // Must run after base has its trailing separator, because the build file path is appended
        // directly to base.
        getBuild();
        FactMap fm= new FactMap();

        Log.getInst().setLogText(fm.factLoadMap(Lug.really("LogText")));

       Log.getInst().setPort(port);
       Log.setLogBase(base);

       // Without -k or -l the Log keeps its own level. With -l alone, logLevelGiven is also set,
       // so the level passed is logLevel's default of 0.
       if(logLevelGiven)
          Log.getInst().setLogLevel(logLevel);

       if(logFileGiven)
          Log.getInst().setLogFileRef(logFile);
       if(logEnabledGiven){
          Log.getInst().setLogEnabled(logEnabled);
       }
       // Runs after every log setter so that it sees the final file, level and enabled state.
       Log.getInst().rectifyLogList();

       Lug.buzz("Infor Release : " + release);
       Lug.buzz("Java Version  : " + System.getProperty("java.version"));
       Lug.buzz("Java Vendor   : " + System.getProperty("java.vendor"));
       Lug.buzz("Class Version : " + System.getProperty("java.class.version"));
       Lug.buzz("Class Path    : " + System.getProperty("java.class.path"));
       Lug.buzz("Java Home     : " + System.getProperty("java.home"));
       Lug.buzz("Max Memory    : " + Runtime.getRuntime().maxMemory());
       Lug.buzz("User Name     : " + System.getProperty("user.name"));
       Lug.buzz("User Home     : " + System.getProperty("user.home"));
       Lug.buzz("User Dir      : " + System.getProperty("user.dir"));
       Lug.buzz("PI Base       : " + base);
       Lug.buzz("Host          : " + host);
       Lug.buzz("Port          : " + port);
       Lug.buzz("Load Class    : " + loadClass);
       Lug.buzz("Def Instance  : " + defInstance);
       Lug.buzz("IgnoreXMLCase : " + (Lug.getCase()?"True":"False"));
       Lug.buzz("Ext Msg       : " + extMsg);
       Lug.buzz("Log File      : " + Log.getInst().getLogFile());
       Lug.buzz("Log Level     : " + Log.getInst().getLogLevel());
       Lug.buzz("Log Enabled   : " + Log.getInst().getLogEnabled());
       Lug.buzz("Ext Msg       : " + extMsg);
       Lug.buzz("Reference     : " + Lug.getBuild());

       // The same values are collected as Message children of a Messages node. This tree is stored
       // through Lug.setSystemSet and logged under code 101.
       Nug er = new Nug("", Lug.really("Messages"));
       Nug ml = Lug.really("Message");
       er.insTail(new Nug("Infor Release : " + release, ml));
       er.insTail(new Nug("Java Version  : " + System.getProperty("java.version"),ml));
       er.insTail(new Nug("Java Vendor   : " + System.getProperty("java.vendor"),ml));
       er.insTail(new Nug("Class Version : " + System.getProperty("java.class.version"),ml));
       er.insTail(new Nug("Class Path    : " + System.getProperty("java.class.path"),ml));
       er.insTail(new Nug("Java Home     : " + System.getProperty("java.home"),ml));
       er.insTail(new Nug("Max Memory    : " + Runtime.getRuntime().maxMemory(),ml));
       er.insTail(new Nug("User Name     : " + System.getProperty("user.name"),ml));
       er.insTail(new Nug("User Home     : " + System.getProperty("user.home"),ml));
       er.insTail(new Nug("User Dir      : " + System.getProperty("user.dir"),ml));
       er.insTail(new Nug("PI Base       : " + base,ml));
       er.insTail(new Nug("Host          : " + host,ml));
       er.insTail(new Nug("Port          : " + port,ml));
       er.insTail(new Nug("Load Class    : " + loadClass,ml));
       er.insTail(new Nug("Def Instance  : " + defInstance,ml));
       er.insTail(new Nug("IgnoreXMLCase : " + (Lug.getCase()?"True":"False"),ml));
       er.insTail(new Nug("Ext Msg       : " + extMsg,ml));
       er.insTail(new Nug("Log File      : " + Log.getInst().getLogFile(),ml));
       er.insTail(new Nug("Log Level     : " + Log.getInst().getLogLevel(),ml));
       er.insTail(new Nug("Log Write     : " + Log.getInst().getLogEnabled(),ml));
       er.insTail(new Nug("Ext Msg       : " + extMsg,ml));
       er.insTail(new Nug("Reference     : " + Lug.getBuild(),ml));

       Lug.setSystemSet(er);

         try{
           Log.addLog(101, er, "SSAIX");

           // The Router receives the values parsed from the command line. loadClass is passed here
           // and is also checked again below.
           myRouter = new Router(port, base, JDBCBase,JDBCDriver, Lug.getDebug(),defInstance, loadClass);
           // If the router does not report an operating status, the process exits with status 0
           // and nothing is logged.
           if (myRouter.getOperatingStatus()) {
               // The load step is skipped when -c was not given, because loadClass stays an empty
               // string.
               if (!loadClass.equals("")) {
                   myRouter.loadClass();
               }
               myRouter.route();
           } else {
               System.exit(0);
           }

      }catch(Exception allExceptions){
           System.out.println("LX Adapter Level Exception");
           allExceptions.printStackTrace();
           // The handler builds the error message and is released immediately after addMsg, before
           // the message is filled in.
           MsgHandler mh = FactMsgH.getMsgHandlerInst();

           er = mh.addMsg(-1, "LXAdapter Exception", null, null);
           mh.release();
           StackTraceElement[] ste = allExceptions.getStackTrace();
           // The exception text and then each stack frame are appended as Message children under
           // the Messages node of the returned message, top frame first.
           Nug ems = er.getL(Lug.really("Messages"));
           Nug lMessage = Lug.really("Message");

           ems.insTail(new Nug(allExceptions.toString(), lMessage));
           for(int sti = 0; sti < ste.length; sti++)
              ems.insTail(new Nug(ste[sti].toString(), lMessage));

           Log.getInst().addLog(1, "main", null, er, "SSAIX");
           // setDeath is set before System.exit. Exit status is 0 here as well, so a failed start
           // and a refused start exit the same way.
           Log.getInst().setDeath(true);
           System.exit(0);
       }

    }

    public static void getBuild(){
       try{
          FileReader f = new FileReader(base + "doc/Build_ERP_LX_SOA_Adapter.txt");
          BufferedReader isr = new BufferedReader(f);
          // Only the first line is kept. An empty file makes readLine return null, so release
          // becomes null. A missing or unreadable file leaves "Not Available".
          release = isr.readLine();
          isr.close();
          f.close();
       }catch (IOException e){
          // If the file doesn't exist, take what we've got
       }
    }

    /**
     * Returns the number of tokens used, 1 or 2, which main adds to its index. arg is simply the
     * next token, or null after the last token. Options that take no value, or that decide the
     * next token is not their value, return 1 so that token is parsed as a flag.
     */
    public static int parseMe(String dash, String arg) {

       // arg is optional.  If an arg takes more than a single parm, the arg passed in is between -xx and -yy.  Only use what's needed.
       int r = 2;
       if(dash.equalsIgnoreCase("-m")) {
           if (arg != null) {
               base = arg;
           }
          // Adds a trailing separator for the -m case and then copies base into user.dir, so later
          // readers of that property see the new directory.
          int bl = base.length();
          char lc = base.charAt(bl - 1);
          if (lc != '\\' && lc != '/') {
              base += '/';
          }
           System.setProperty("user.dir",base);
       }
       else if(dash.equalsIgnoreCase("-h")) {
           // Help takes no value, so it uses one token. Parsing continues after it, and the
           // program still starts.
           r = 1;
           Lug.buzz("-m Instruction base directory & directory");
           Lug.buzz("-d debug statements");
           Lug.buzz("-h this help line");
           Lug.buzz("-p port number");
           Lug.buzz("-j JDBC driver & driver");
           Lug.buzz("-b JDBC base name & base name");
           Lug.buzz("-c load Class & class name");
           Lug.buzz("-i default Instance & instance ");
           Lug.buzz("-x Ignore XML Label Case");
           Lug.buzz("-l File based Logging & Filename");
           Lug.buzz("-k Logging Level");
           Lug.buzz("-w Log Enabled True or False");
           Lug.buzz("-y External Msg");

       }
       else if(dash.equalsIgnoreCase("-p")){
          // The port must be all digits. "9100" sets port to 9100, while "91a0" prints a message
          // and leaves port at its previous value, 9033 by default.
          if (arg == null)
             return r;
          for(int i = 0; i < arg.length(); i++) {
             char a = arg.charAt(i);
             if (!Character.isDigit(a)) {
                 Lug.buzz("Bad port value", "");
                 return r;
             }
          }
                 Integer por = new Integer(arg);
          int p = por.intValue();
          port=p;
       }
       else if(dash.equalsIgnoreCase("-d")) {
          Lug.setDebug(true);
          r = 1;
       }
       else if(dash.equalsIgnoreCase("-x")) {
          Lug.setCase(true);
          r = 1;
       }
       else if(dash.equalsIgnoreCase("-l")){
          // -l turns logging on, and the next token becomes the log file unless it contains a '-'.
          // For "-l -d", r becomes 1, so -d is still parsed as a flag and the Log default file is
          // used.
          logEnabledGiven = true;
          logEnabled = true;
          logLevelGiven = true;
          if (arg != null && arg.indexOf("-") < 0){
             logFile = arg;
             logFileGiven = true;
          }else{
             r = 1;
          }
       }else if(dash.equalsIgnoreCase("-w")){

          if (arg != null && arg.indexOf("-") < 0){
             // Only the first character counts: "True" or "t" enables logging, and any other value
             // disables it. With no usable value, logEnabled keeps its prior value but is still
             // marked as given.
             logEnabled = (arg.charAt(0)=='T' || arg.charAt(0)=='t')? true:false;
          }else{
             r = 1;
          }

          logEnabledGiven = true;

       }else if(dash.equalsIgnoreCase("-j")){
          if (arg != null)
            JDBCDriver = arg;
       }else if(dash.equalsIgnoreCase("-b")){
          if (arg != null)
            JDBCBase = arg;
       }else if(dash.equalsIgnoreCase("-c")){
          if (arg != null)
             loadClass = arg;
       }
       else if(dash.equalsIgnoreCase("-i")){
          if (arg != null)
             defInstance = arg;
       }
       else if(dash.equalsIgnoreCase("-y")){
          if (arg != null)
             extMsg = arg;
       }else if(dash.equalsIgnoreCase("-k")){
          // Uses the same all-digits check as -p. "3" sets logLevel to 3 and marks it as given,
          // while a non-numeric value leaves both unchanged.
          if (arg == null)
             return r;
          for(int i = 0; i < arg.length(); i++) {
             char a = arg.charAt(i);
             if (!Character.isDigit(a)) {
                 Lug.buzz("Bad Log level value", "");
                 return r;
             }
          }
                 Integer por = new Integer(arg);
          int p = por.intValue();
          logLevel = p;
          logLevelGiven = true;
       }

       return r;
     }

     /**
      * Dumps to stdout, because a null file name makes ring skip opening a file.
      */
     public static void ring(byte[] b, int len){
        ring(b,len,null);
     }

    //
    // debug routine
    //
        public static void ring(byte[] b, int len, String fName){

        // cline counts the bytes on the current 8-byte row, and val keeps their display
        // characters.
        int cline = 0;
        char[] val = new char[10];
        FileOutputStream f = null;
        OutputStreamWriter osw = null;

        // If the file cannot be opened, osw stays null and the whole dump goes to stdout through
        // printString.
        if(fName != null && !fName.equals("")){
           try{
              f= new FileOutputStream(fName);
              osw= new OutputStreamWriter(f);
           }catch(IOException e){
              // ignore exception
           }
        }
        StringBuffer sb = new StringBuffer();
        StringBuffer ssb = new StringBuffer();

        int beginB = 0;
        int endB = -1;

        for(int i = 0; i < len; i++){
           // A range header starts every 256 bytes. endB starts at -1, so i=0 prints "Byte 0 To
           // 255" and i=256 prints "Byte 256 To 511". The upper bound is clamped to len, so for
           // len=300 the second header reads "Byte 256 To 300".
           if(i > endB){
              endB++;
              beginB=endB;
              endB+=255;
              if(endB > len)
                 endB = len;

              printString("\n Byte " + beginB + " To " + endB + "\n", osw);
           }

           sb.setLength(0);

           // Each 8-byte row starts with its offset, right-aligned by padding it to at least six
           // columns.
           if(i % 8 == 0){
              if(i < 10){printString("     ", osw);}
              else if(i < 100){printString("    ", osw);}
              else if(i < 1000){printString("   ", osw);}
              else if(i < 10000){printString("  ", osw);}
              else if(i < 100000){printString(" ", osw);}
              printString(""+ i+ "   ", osw);
           }
           char ch = (char)b[i];
           // Masking with 0xFF turns a negative byte into 0–255. For byte 0x41: the high nibble 4
           // gives "4", the low nibble 1 gives "41", and the text column shows 'A'.
           int oi = b[i] & 0xFF;

           int ci = oi >> 4;
           String shx = Integer.toHexString(ci);
           sb.append(shx);
           ci = oi & 0x0F;
           shx = Integer.toHexString(ci);
           sb.append(shx);
           // Only values from 1 to 127 are shown as characters. Zero and bytes of 128 or more are
           // shown as '.'.
           boolean boo = (oi > 0 && oi <= 127)?true:false;
           ssb.setLength(0);
           ssb.append(ch);

           if(boo){val[cline++]=ssb.toString().charAt(0);}
           else {val[cline++]='.';}
           printString(" " + sb.toString().toUpperCase() + " ", osw);
           // A row is flushed after 8 bytes or at the last byte. A short final row of 3 bytes gets
           // 5 blanks of four spaces, matching the " XX " cells, so its text column lines up with
           // full rows.
           if(cline > 7 || i == len - 1) {
              int j;
              for (j = cline; j < 8; j++) {
                 printString("    ", osw);
              }
              for (j = 0; j <= cline - 1; j++) {
                 printString( "" + val[j], osw);
              }
              printString("\n", osw);
              cline = 0;
           }
        }
        // Streams are closed only when a file was opened successfully; stdout is never closed.
        if(osw != null){
           try{
              osw.close();
              f.close();
           }catch(IOException e){
              // ignore exception
           }
        }
    }

    /**
     * A null writer means stdout. Write errors on the file are ignored, so a failing dump
     * continues without output.
     */
    public static void printString(String s, OutputStreamWriter osw){
       if(osw == null){
          System.out.print(s);
       }else{
          try{
             osw.write(s,0,s.length());
          }catch(IOException e){
             // ignore exception
          }
       }
    }

}
