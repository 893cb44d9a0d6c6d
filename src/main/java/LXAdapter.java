/*
 * Starts the adapter: command-line options are parsed into static settings, the logger is
 * configured from them, and a Router is built and run. The environment and settings are printed
 * and also collected into a Messages node that is stored system-wide and logged at startup. Any
 * exception from router startup is logged with its stack trace before the process exits. The ring
 * methods and printString write a hex dump of a byte array to a file or to standard output.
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

// LX Adapter 

public class LXAdapter 
{
  /**
   * Created in main from the parsed settings; loadClass and route are only called when it reports
   * an operating status.
   */
  private static Router myRouter;
  /**
   * Working directory by default; -m replaces it, and main makes sure it ends with a path
   * separator before other paths are built on it.
   */
  public static String base = System.getProperty ("user.dir");
// Configuration Parameters
  public static final Nug lLoadClassQueue = Lug.Really ("LoadClassQueue");
  public static final Nug lLoadClassDirectory = Lug.Really ("LoadClassDirectory");

  public static String userDirectory = "";
  /**
   * Used unless -p supplies an all-digit value.
   */
  public static int port = 9033;
  public static String JDBCDriver = "";   // JDBC Driver
  public static String JDBCBase = "";     // JDBC Base
  public static String loadClass = "";
  public static String loadQueueClass = "";
  public static String loadDirectoryClass = "";
  public static String defInstance = "";
  /**
   * Passed to Log only when -l names a file; otherwise Log keeps its own setting.
   */
  public static String logFile = "Log.xml";
  public static int logLevel;
  public static String extMsg = "";
  public static boolean logEnabled;

// Information Parameters
  public static String host = Router.getHost ();
  /**
   * Kept when the build file cannot be read.
   */
  public static String release = "Not Available";

  /**
   * These flags record which log settings appeared on the command line, so main only overrides
   * Log's settings for those.
   */
  private static boolean logEnabledGiven;
  private static boolean logLevelGiven;
  private static boolean logFileGiven;

  public static void main (String [] argv)
  {
    String biddle;
    // The loop body puts the next argument, or null at the end, in biddle before the update runs,
    // and parseMe returns how many arguments it used. For "-p 9040 -d", parseMe("-p", "9040")
    // returns 2, so i becomes 2, then parseMe("-d", null) returns 1, and the loop ends at 3.
    for (int i = 0; i < argv.length; i += parseMe (argv [i], biddle))
    {
      if (i < (argv.length -1))
        biddle = argv [i + 1];
      else 
        biddle = null;
    }
    char c = base.charAt (base.length () - 1);
    if (c != '/' && c != '\\')
      base += '/';
    Lug.setUseMarks (false);
    Lug.setUseTags (false);	  
    getBuild ();  // set release 
// new fact map
    FactMap fm = new FactMap ();
// set log text
    Log.setLogBase (base);
    // The log text is loaded before the log settings below are applied.
    Log.getInst ().setLogText (fm.factLoadMap (Lug.really ("LogText")));

// setup port
    Log.getInst ().setPort (port);
    if (logLevelGiven)
      Log.getInst ().setLogLevel (logLevel);
    if (logFileGiven)
      Log.getInst ().setLogFileRef (logFile);
    if (logEnabledGiven)
      Log.getInst ().setLogEnabled (logEnabled);
    Log.getInst ().rectifyLogList ();
    Lug.buzz ("Infor Release : " + release);
    Lug.buzz ("Java Version  : " + System.getProperty ("java.version"));
    Lug.buzz ("Java Vendor   : " + System.getProperty ("java.vendor"));
    Lug.buzz ("Class Version : " + System.getProperty ("java.class.version"));
    Lug.buzz ("Class Path    : " + System.getProperty ("java.class.path"));
    Lug.buzz ("Java Home     : " + System.getProperty ("java.home"));
    Lug.buzz ("Max Memory    : " + Runtime.getRuntime ().maxMemory ());
    Lug.buzz ("User Name     : " + System.getProperty ("user.name"));
    Lug.buzz ("User Home     : " + System.getProperty ("user.home"));
    Lug.buzz ("User Dir      : " + System.getProperty ("user.dir"));
    Lug.buzz ("PI Base       : " + base);
    Lug.buzz ("Host          : " + host);
    Lug.buzz ("Port          : " + port);
    Lug.buzz ("Load Class    : " + loadClass);
    Lug.buzz ("Def Instance  : " + defInstance);
    Lug.buzz ("IgnoreXMLCase : " + (Lug.getCase () ? "True" : "False")); 
    Lug.buzz ("Ext Msg       : " + extMsg); 
    Lug.buzz ("Log File      : " + Log.getInst ().getLogFile ()); 
    Lug.buzz ("Log Level     : " + Log.getInst ().getLogLevel ()); 
    Lug.buzz ("Log Enabled   : " + Log.getInst ().getLogEnabled ()); 
    Lug.buzz ("Ext Msg       : " + extMsg); 
    Lug.buzz ("Reference     : " + Lug.getBuild ());
    
    // Repeats the console lines above as Message children of a Messages node, which is stored with
    // setSystemSet and logged with code 101.
    Nug er = new Nug ("", Lug.really ("Messages"));
    Nug ml = Lug.really ("Message");
    er.insTail (new Nug ("Infor Release : " + release, ml));
    er.insTail (new Nug ("Java Version  : " + System.getProperty ("java.version"), ml));
    er.insTail (new Nug ("Java Vendor   : " + System.getProperty ("java.vendor"), ml));
    er.insTail (new Nug ("Class Version : " + System.getProperty ("java.class.version"), ml));
    er.insTail (new Nug ("Class Path    : " + System.getProperty ("java.class.path"), ml));
    er.insTail (new Nug ("Java Home     : " + System.getProperty ("java.home"), ml));
    er.insTail (new Nug ("Max Memory    : " + Runtime.getRuntime ().maxMemory (), ml));
    er.insTail (new Nug ("User Name     : " + System.getProperty ("user.name"), ml));
    er.insTail (new Nug ("User Home     : " + System.getProperty ("user.home"), ml));
    er.insTail (new Nug ("User Dir      : " + System.getProperty ("user.dir"), ml));
    er.insTail (new Nug ("PI Base       : " + base, ml));
    er.insTail (new Nug ("Host          : " + host, ml));
    er.insTail (new Nug ("Port          : " + port, ml));
    er.insTail (new Nug ("Load Class    : " + loadClass, ml));
    er.insTail (new Nug ("Def Instance  : " + defInstance, ml));
    er.insTail (new Nug ("IgnoreXMLCase : " + (Lug.getCase () ? "True" : "False"), ml)); 
    er.insTail (new Nug ("Ext Msg       : " + extMsg, ml)); 
    er.insTail (new Nug ("Log File      : " + Log.getInst ().getLogFile (), ml)); 
    er.insTail (new Nug ("Log Level     : " + Log.getInst ().getLogLevel (), ml)); 
    er.insTail (new Nug ("Log Write     : " + Log.getInst ().getLogEnabled (), ml)); 
    er.insTail (new Nug ("Ext Msg       : " + extMsg, ml)); 
    er.insTail (new Nug ("Reference     : " + Lug.getBuild (), ml)); 
    Lug.setSystemSet (er);
    try
    {    
      Log.addLog (101,  er, "LXAdapter");   // log start
      myRouter = new Router (port, base, JDBCBase, JDBCDriver, Lug.getDebug (), defInstance, loadClass);
      if (myRouter.getOperatingStatus ())
      {
        if (!loadClass.equals (""))
        {
          myRouter.loadClass ();
        }
        myRouter.route ();
      }
      else
        System.exit (0);
    }
    catch (Exception allExceptions)
    {
      System.out.println ("LX Adapter Level Exception");
      allExceptions.printStackTrace ();
      MsgHandler mh = FactMsgH.getMsgHandlerInst ();
      // The handler's message is fetched and the handler is released before its Messages child
      // receives the exception text and one entry per stack frame.
      er = mh.addMsg (-1, "LXAdapter Exception", null, null);
      mh.release ();
      StackTraceElement [] ste = allExceptions.getStackTrace ();
      Nug ems = er.getL (Lug.really ("Messages"));
      Nug lMessage = Lug.really ("Message");
      ems.insTail (new Nug (allExceptions.toString (), lMessage));
      for (int sti = 0; sti < ste.length; sti++)
      {
        ems.insTail (new Nug (ste [sti].toString (), lMessage));
      }
      Log.getInst ();
      Log.addLog (1, "main", null, er, "LXAdapter");
      // Log is marked with setDeath(true) before exit, after the failure entry is logged with code
      // 1.
      Log.getInst ().setDeath (true);
      System.exit (0);
    }
  }

  /**
   * Sets release to the first line of doc/Build_ERP_LX_Adapter.txt under base. An IOException is
   * ignored, so release keeps "Not Available".
   */
  public static void getBuild ()
  {
    try
    {
      FileReader f = new FileReader (base + "doc/Build_ERP_LX_Adapter.txt");
      BufferedReader isr = new BufferedReader (f);
      release = isr.readLine ();
      isr.close ();
      f.close ();
    }
    catch (IOException e) { }
  }

  /**
   * Applies one option, matched without regard to case, and returns how many arguments it used: 1
   * for -h, -d, -x, and for -l or -w when no value follows, otherwise 2. Any unrecognized word
   * also returns 2, so the argument after it is skipped.
   */
  public static int parseMe (String dash, String arg)
  {
    int r = 2;
    if (dash.equalsIgnoreCase ("-m"))
    {
      if (arg != null)
        base = arg;
      int bl = base.length ();
      char lc = base.charAt (bl -1);
      if ((lc != '\\')  && (lc != '/'))
        base = base + '/';
      System.setProperty ("user.dir", base);
    }
    else if (dash.equalsIgnoreCase ("-h"))
    {
      r = 1;
      Lug.buzz ("-m Instruction base directory & directory");
      Lug.buzz ("-d debug statements");
      Lug.buzz ("-h this help line");
      Lug.buzz ("-p port number");
      Lug.buzz ("-j JDBC driver & driver");
      Lug.buzz ("-b JDBC base name & base name");
      Lug.buzz ("-c load Class & class name");
      Lug.buzz ("-i default Instance & instance ");
      Lug.buzz ("-x Ignore XML Label Case");  
      Lug.buzz ("-l File based Logging & Filename"); 
      Lug.buzz ("-k Logging Level");
      Lug.buzz ("-w Log Enabled True or False");
      Lug.buzz ("-y External Msg");
    }
    else if (dash.equalsIgnoreCase ("-p"))
    {
      // Non-digit characters are reported and the value is skipped, so the port keeps its default.
      if (arg == null)
        return (r);
      for (int i = 0; i < arg.length (); i++)
      {
        // Only plain digits are accepted, so "90a3" or "-1" is reported and the port stays at
        // 9033.
        if (!Character.isDigit (arg.charAt (i)))
        {
          Lug.buzz ("Bad port value", "");
          return (r);
        }
      }
      Integer por = new Integer (arg);
      port = por.intValue ();
    }
    else if (dash.equalsIgnoreCase ("-d"))
    {
      Lug.setDebug (true);
      r = 1; // single args
    }
    else if (dash.equalsIgnoreCase ("-x"))
    {
      Lug.setCase (true);
      r = 1; // single args
    }  
    else if (dash.equalsIgnoreCase ("-l"))
    {  
      logEnabledGiven = true;
      logEnabled = true;
      // logLevelGiven is set without setting logLevel, so Log receives 0 unless -k also supplies a
      // level.
      logLevelGiven = true;
      // A following word containing '-' is treated as the next option, so "-l -k 3" uses only "-l"
      // and returns 1.
      if (arg != null && arg.indexOf ("-") < 0)
      {
        logFile = arg;
        logFileGiven = true;
      }
      else 
        r = 1;
    }
    else if (dash.equalsIgnoreCase ("-w"))
    {
      if (arg != null && arg.indexOf ("-") < 0)
      {
        // Any value starting with 'T' or 't' turns logging on; any other value turns it off.
        if (arg.charAt (0) == 'T' || arg.charAt (0) == 't') 
          logEnabled = true;
        else 
          logEnabled = false;
      }
      else 
        r = 1;
      // Set even when no value follows, so Log then receives the current logEnabled, which is true
      // if an earlier -l appeared.
      logEnabledGiven = true;
    }
    else if (dash.equalsIgnoreCase ("-j"))
    {
      if (arg != null)
        JDBCDriver = arg;
    }
    else if (dash.equalsIgnoreCase ("-b"))
    {
      if (arg != null)
        JDBCBase = arg;
    }
    else if (dash.equalsIgnoreCase ("-c"))
    {
      if (arg != null)
        loadClass = arg;
    }
    else if (dash.equalsIgnoreCase ("-i"))
    {
      if (arg != null)
        defInstance = arg;
    }
    else if (dash.equalsIgnoreCase ("-y"))
    {
      if (arg != null)
        extMsg = arg;
    }    
    else if (dash.equalsIgnoreCase ("-k"))
    {
      if (arg == null)
        return (r);
      for (int i = 0; i < arg.length (); i++)
      {
        // Same digit check as -p; on failure logLevel and logLevelGiven are left unchanged.
        if (!Character.isDigit (arg.charAt (i)))
        {
          Lug.buzz ("Bad Log level value", "");
          return (r);
        }
      }
      Integer por = new Integer (arg);
      logLevel = por.intValue ();
      logLevelGiven = true;
    }    
    return (r);
  }


  /**
   * Dumps to standard output.
   */
  public static void ring (byte [] b, int len)
  {
    ring (b, len, null);
  }

/**
 Writes a hex dump of the first len bytes of b, eight bytes per line,
 each line starting with its offset and ending with the printable
 characters ('.' for others). Output goes to the file fName, or to
 standard output when fName is null or empty.
*/
  public static void ring (byte [] b, int len, String fName)
  {
    int cline = 0;
    char [] val = new char [10];
    FileOutputStream f = null;
    OutputStreamWriter writer = null;
    // When the file cannot be opened, writer stays null and printString falls back to standard
    // output.
    if (fName == null || fName.equals (""))	 
    {	 
    }
    else
    {
      try  
      {
        f = new FileOutputStream (fName);	
        writer = new OutputStreamWriter (f);
      }
      catch (IOException e)
      {
      }  
    }
    StringBuffer sb = new StringBuffer ();
    StringBuffer ssb = new StringBuffer ();
    int beginB = 0;
    int endB = -1;
    // beginB and endB mark 256-byte sections, and a header is printed when i passes endB. At i = 0
    // the section is 0 to 255 and at i = 256 it is 256 to 511. The end is capped at len, so with
    // len = 100 the header reads "Byte 0 To 100".
    for (int i = 0; i < len; i++)
    {
      if (i > endB)
      {
        endB ++;
        beginB = endB;
        endB += 255;
        if (endB > len)
          endB = len;
        printString ("\n Byte " + beginB + " To " + endB + "\n", writer);

      }
      sb.setLength (0);
      if (i % 8 == 0)
      {
        // Pads the offset on the left so that offsets below 100000 fill six columns.
        if (i < 10)
          printString ("     ", writer);
        else if (i < 100)
          printString ("    ", writer);
        else if (i < 1000)
          printString ("   ", writer);
        else if (i < 10000)
          printString ("  ", writer);    
        else if (i < 100000)
          printString (" ", writer);
        printString ("" + i + "   ", writer);
      }
      char ch = (char) b [i];
      // Masking gives the unsigned value, whose high and low nibbles become two hex digits. Byte
      // -1 gives 255 and prints "FF", and byte 0x41 prints "41".
      int oi = b [i] & 255; 
      int ci = oi >> 4;
      String shx = Integer.toHexString (ci);
      sb.append (shx);
      ci = oi & 15;
      shx = Integer.toHexString (ci);
      sb.append (shx);
      boolean boo;
      // Codes 1 to 127, control codes included, are shown as their character; 0 and 128 to 255
      // become '.'.
      if (oi > 0 && oi <= 127)
        boo = true;
      else
        boo = false;
      ssb.setLength (0);
      ssb.append (ch);
      if (boo)
        val [cline++] = ssb.toString ().charAt (0);
      else
        val [cline++] = '.';
      printString (" " + sb.toString ().toUpperCase () + " ", writer);
      // The character column is flushed after every eighth byte and after the last byte.
      if (cline > 7 || i == len - 1)
      {
        // Each missing hex entry is padded with four spaces, the width of one " XX " entry, so a
        // short last line keeps the text column aligned. With len = 10, the second line gets six
        // pads.
        for (int j = cline; j < 8; j++)
          printString ("    ", writer);
        for (int j = 0; j <= (cline - 1); j++)
          printString ("" + val [j], writer);
        printString ("\n", writer);          
        cline = 0;
      }
    } 
    // The writer is closed before its underlying stream.
    if (writer != null)
    {
      try
      {
        writer.close ();
        f.close ();
      }
      catch (IOException e)
      {
      }
    }
  }  

  /**
   * Writes to the writer when one is given, otherwise to standard output. Write errors are
   * ignored, so output to a file can be lost silently.
   */
  public static void printString (String s, OutputStreamWriter writer)
  {
    if (writer == null)
      System.out.print (s);
    else
    { 
      try
      {
        writer.write (s, 0, s.length ());
      }
      catch (IOException e) { }
    }
  }
  
}
