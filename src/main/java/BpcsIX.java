/*
 * Starts a routing server from command-line options. main walks argv through parseMe, which fills
 * the static settings and says how many arguments it used. main then fixes up the base directory,
 * reads a release line and applies to the Log singleton only the log options that were given. It
 * reports the environment to the console and as a message tree, then builds a Router that may load
 * a class and then routes. ring and printString are a separate hex-dump helper that writes to the
 * console or to a file.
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

public class BpcsIX
{
	/**
	 * Set only inside main's try block and used there to load a class and run the route loop.
	 */
	private static Router myRouter = null;

	/**
	 * Defaults to the process working directory and gets a trailing '/' added in main or by -m, so
	 * file paths such as the build file can be appended to it directly.
	 */
	public static String base=System.getProperty("user.dir");
	public static final Nug lLoadClassQueue = Lug.Really("LoadClassQueue");
	public static final Nug lLoadClassDirectory = Lug.Really("LoadClassDirectory");

	public static String userDirectory = "";
	public static int port = 9033;  //  Server port
	public static String JDBCDriver = "";
	public static String JDBCBase = "";
	public static String loadClass = "";
	public static String loadQueueClass = "";
	public static String loadDirectoryClass = "";
	public static String defInstance = "";
	public static String logFile = "Log.xml";
	public static int logLevel = 0;
	public static String extMsg = "";
	public static boolean logEnabled ;
	/**
	 * Taken from Router when the class is initialised, before any argument is parsed, and only
	 * reported.
	 */
	public static String host = Router.getHost();
	public static String release = "Not Available";

	/**
	 * These flags record which log options appeared on the command line, so main overrides the Log
	 * defaults only for those options.
	 */
	private static boolean logEnabledGiven ;
	private static boolean logLevelGiven ;
	private static boolean logFileGiven ;


	public static void main( String[] argv ){
    int i ;
    String biddle ;
		// The step is parseMe's return value: 2 for an option with a value, 1 for a bare flag. For
		// {"-d","-p","8000"}, i=0 returns 1, i=1 uses "8000" and returns 2, and i=3 ends the loop.
		// An unknown option also returns 2 and silently skips the word after it.
		for (i = 0 ; i < argv.length ; i += parseMe(argv[i], biddle)){
			biddle = (i < argv.length - 1) ? argv[i+ 1] : null;
    }

		// Covers the default base, because -m already adds the separator when it is given.
		char c = base.charAt(base.length() - 1);
		if (c != '/' && c != '\\')
				base += '/';

		Lug.setUseMarks(false);
		Lug.setUseTags(false);;
		// Must run after the base is normalised, because it reads a file under base.
		getBuild();

    FactMap fm = new FactMap();
    Nug lt = Lug.really("LogText");
    // The log is configured before rectifyLogList runs and before anything is logged. Level, file
    // and enabled state are set only when their flags show that the command line supplied them.
    Log.getInst().setLogText(fm.factLoadMap(lt));
    Log.getInst().setPort(BpcsIX.port);
	Log.setLogBase(base);
    if (logLevelGiven)
      Log.getInst().setLogLevel(BpcsIX.logLevel);
    if (logFileGiven)
      Log.getInst().setLogFileRef(BpcsIX.logFile);
    if (logEnabledGiven)
      Log.getInst().setLogEnabled(BpcsIX.logEnabled);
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
	Lug.buzz("IgnoreXMLCase : " + (Lug.getCase() ? "True" : "False"));
	Lug.buzz("Ext Msg       : " + extMsg);
	Lug.buzz("Log File      : " + Log.getInst().getLogFile());
	Lug.buzz("Log Level     : " + Log.getInst().getLogLevel());
	Lug.buzz("Log Enabled   : " + Log.getInst().getLogEnabled());
	Lug.buzz("Ext Msg       : " + extMsg);
	Lug.buzz("Reference     : " + Lug.getBuild());

        // Repeats the console report as Message children of a Messages node, which is stored with
        // Lug.setSystemSet and logged with code 101. The Log Enabled line is labelled Log Write
        // here.
        Nug er = new Nug("",Lug.really("Messages"));
	Nug ml = Lug.really("Message");

	er.insTail(new Nug("Infor Release : " + release, ml));
	er.insTail(new Nug("Java Version  : " + System.getProperty("java.version"), ml));
	er.insTail(new Nug("Java Vendor   : " + System.getProperty("java.vendor"), ml));
	er.insTail(new Nug("Class Version : " + System.getProperty("java.class.version"), ml));
	er.insTail(new Nug("Class Path    : " + System.getProperty("java.class.path"), ml));
	er.insTail(new Nug("Java Home     : " + System.getProperty("java.home"), ml));
	er.insTail(new Nug("Max Memory    : " + Runtime.getRuntime().maxMemory(), ml));
	er.insTail(new Nug("User Name     : " + System.getProperty("user.name"), ml));
	er.insTail(new Nug("User Home     : " + System.getProperty("user.home"), ml));
	er.insTail(new Nug("User Dir      : " + System.getProperty("user.dir"), ml));
	er.insTail(new Nug("PI Base       : " + base, ml));
	er.insTail(new Nug("Host          : " + host, ml));
	er.insTail(new Nug("Port          : " + port, ml));
	er.insTail(new Nug("Load Class    : " + loadClass, ml));
	er.insTail(new Nug("Def Instance  : " + defInstance, ml));
	er.insTail(new Nug("IgnoreXMLCase : " + (Lug.getCase() ? "True" : "False"), ml));
	er.insTail(new Nug("Ext Msg       : " + extMsg, ml));
	er.insTail(new Nug("Log File      : " + Log.getInst().getLogFile(), ml));
	er.insTail(new Nug("Log Level     : " + Log.getInst().getLogLevel(), ml));
	er.insTail(new Nug("Log Write     : " + Log.getInst().getLogEnabled(), ml));
	er.insTail(new Nug("Ext Msg       : " + extMsg, ml));
	er.insTail(new Nug("Reference     : " + Lug.getBuild(), ml));

	Lug.setSystemSet(er);

	try {
	Log.addLog(101, er, "BpcsIX");
	// If the router reports that it is not operating, the process exits with status 0 and never
	// routes. loadClass is called only when -c supplied a non-empty name.
	myRouter = new Router( BpcsIX.port, base, JDBCBase, JDBCDriver, Lug.getDebug(), defInstance, loadClass);
        if (myRouter.getOperatingStatus()){
          if (!loadClass.equals(""))
            myRouter.loadClass();
          myRouter.route();
        }
        else{
          System.exit(0);
        }
	}catch(Exception allExceptions){
          System.out.println("LX Adapter Level Exception");
          allExceptions.printStackTrace();
          MsgHandler mh = FactMsgH.getMsgHandlerInst();
          er = mh.addMsg(-1, "LXAdapter Exception", null, null);
          mh.release();
          StackTraceElement ste[] = allExceptions.getStackTrace();
          Nug ems = er.getL(Lug.really("Messages"));
          Nug lMessage = Lug.really("Message");
          ems.insTail(new Nug(allExceptions.toString(), lMessage));
          for(int sti = 0; sti < ste.length; sti++) {
            ems.insTail(new Nug(ste[sti].toString(), lMessage));
          }
          Log.getInst().addLog(1, "main", null, er, "BpcsIX");
                      Log.getInst().setDeath(true);
                System.exit(0);
	}
    }

	/**
	 * Reads the first line of the build file under base into release. An IOException is ignored,
	 * so release keeps "Not Available". An empty file makes readLine return null, so release
	 * becomes null.
	 */
	public static void getBuild(){
    	try
        {
		FileReader f = new FileReader(base+"doc/Build_ERP_LX_SOA_Adapter.txt");
        BufferedReader isr = new BufferedReader(f) ;
            release = isr.readLine();
            isr.close();
            f.close();

        }catch(IOException e){}
    }

//  Set up & validate args
	public static int parseMe(String dash, String arg){
		int r = 2;
    int i;
    Integer por;
		if (dash.equalsIgnoreCase("-m")){
			if (arg!=null)
				base = arg;
			// A trailing separator is added, and user.dir is overwritten so later code that reads
			// the property sees the new base.
			int bl = base.length();
			char lc = base.charAt(bl - 1);
			if (lc != '\\' && lc != '/')
				base += '/';
			System.setProperty("user.dir", base);
		} else if (dash.equalsIgnoreCase("-h")){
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
		} else if (dash.equalsIgnoreCase("-p")){
			// A non-digit is reported and the value skipped, so the port keeps its default.
			if (arg != null) {
			for (i = 0  ; i < arg.length() ; i++)
				 if (!Character.isDigit(arg.charAt(i))) {
					 Lug.buzz("Bad port value", "");
					 return r;
				 }

			// Only all-digit strings reach this point.
			por = new Integer(arg);
			port = por.intValue();
			}
    } else if (dash.equalsIgnoreCase("-d")){
      Lug.setDebug(true);              //  Set global debug indicator
			r = 1;
		} else if (dash.equalsIgnoreCase("-x")){
			Lug.setCase(true);              //  Ignore XML label case
			r = 1;
		} else if (dash.equalsIgnoreCase("-l")){
			// Any -l turns logging on and marks the level as given, so Log receives the current
			// logLevel (0 unless -k appeared earlier).
			logEnabledGiven = true;
			logEnabled = true;
			logLevelGiven = true;
			// A value containing '-' is treated as the next option. For "-l -d", the file stays
			// Log.xml and 1 is returned, so -d is parsed next.
			if (arg != null && arg.indexOf("-") < 0){
				logFile = arg;
				logFileGiven = true;
			} else
				r = 1;
		} else if (dash.equalsIgnoreCase("-w")){
			if (arg != null && arg.indexOf("-") < 0){
				// Only the first character counts: "true" or "T" enables logging, and anything
				// else, such as "yes", disables it. Without a value, logEnabled keeps its current
				// value but is still marked as given.
				if ((arg.charAt(0) == 'T') || (arg.charAt(0) == 't'))
					logEnabled = true;
				else
					logEnabled = false;
			} else
				r = 1;
			logEnabledGiven = true;
		} else if (dash.equalsIgnoreCase("-j")){
			if (arg != null)
				JDBCDriver = arg;
		} else if (dash.equalsIgnoreCase("-b")){
			if (arg != null)
				JDBCBase = arg;
		} else if (dash.equalsIgnoreCase("-c")){
			if (arg != null)
				loadClass = arg;
		} else if (dash.equalsIgnoreCase("-i")){
			if (arg != null)
				defInstance = arg;
		} else if (dash.equalsIgnoreCase("-y")){
			if (arg != null)
				extMsg = arg;
        }else if (dash.equalsIgnoreCase("-k")){
            if (arg != null) {
            for (i = 0  ; i < arg.length() ; i++)
                if (!Character.isDigit(arg.charAt(i))) {
                    Lug.buzz("Bad Log level value", "");
                    return r;
                }
            por = new Integer(arg);
            logLevel = por.intValue();
            logLevelGiven = true;
            }
        }
        return r;
    }

	/**
	 * Dumps to the console, because no file name is passed.
	 */
	public static void ring( byte[] b, int len ) {
		ring( b, len, null );
	}

	/**
	 * Prints len bytes of b as a hex dump, to fName when it is non-empty and opens, otherwise to
	 * the console. Each row holds 8 bytes as two-digit uppercase hex, followed by their
	 * characters.
	 */
	public static void ring( byte[] b, int len, String fName ) {
		String shx;
		int i, j, beginB, endB, cline = 0;
		boolean boo;
                char val[] = new char[10];//for the ring buffer character subset		
        FileOutputStream f = null;
		OutputStreamWriter osw = null;
		if (fName != null && !fName.equals("")) {
			try { 
				f = new FileOutputStream(fName);
				osw = new OutputStreamWriter(f); 
			} catch (IOException e) { }
		}
		StringBuffer sb = new StringBuffer();
		StringBuffer ssb = new StringBuffer();
		beginB = 0;
		endB = -1;
		// A header starts every 256 bytes. endB starts at -1, so i=0 gives "Byte 0 To 255" and
		// i=256 gives "Byte 256 To 511". The end is capped at len, so len=10 prints "Byte 0 To
		// 10".
		for ( i=0; i < len; i++ ){
			if ( i > endB ) {
				endB++;
				beginB = endB;
				endB += 255;
				if ( endB > len )
					endB = len;
				printString( "\n Byte " + beginB + " To " + endB + "\n", osw);
			}
			sb.setLength(0);
			// Each row begins with its offset, padded to the right. For i=16 this prints four
			// spaces, "16" and three spaces.
			if ( i % 8 == 0 ){
				if ( i < 10 )
					 printString("     ",osw);
				else if ( i < 100 )
					 printString("    ",osw);
				else if ( i < 1000 )
					 printString("   ",osw);
				else if ( i < 10000 )
					 printString("  ",osw);
				else if ( i < 100000 )
					 printString(" ",osw);
				printString (""+i+"   ",osw);
			}
			char ch = (char)b[i];
			// The mask turns the signed byte into 0..255. For b=-1, oi is 255, both nibbles are
			// 0xf, and the cell reads "FF".
			int oi = b[i] & 0xff;
			int ci = oi >> 4;
			shx = Integer.toHexString( ci );
			sb.append(shx);
			ci = oi & 0xf;
			shx = Integer.toHexString( ci );
			sb.append(shx);
			// Bytes 1 to 127 appear as themselves in the character column, and 0 or 128 to 255
			// appear as '.'.
			if (oi > 0 && oi <= 127) boo = true;
			else boo = false;
			ssb.setLength(0);
			ssb.append(ch);
			if ( boo )
                                val[cline++] = ssb.toString().charAt(0);
			else
                                val[cline++] = '.';
                                printString(" "+sb.toString().toUpperCase()+" ",osw);
			// cline counts the bytes in the current row, and only 8 of val's 10 slots are used. A
			// short final row is padded by four spaces per missing byte, matching the " XX " cell
			// width. For len=10, the second row gets 6 pads.
			if ( cline > 7 || i == len - 1 ) {
				for( j=cline; j<8; j++)
					 printString("    ",osw);
				for( j=0; j <= cline - 1; j++ )
                                        printString(""+val[j],osw);
					printString("\n",osw);
					cline = 0;
				}
				}
			// The writer and the stream are closed only when a file was opened. Close errors are
			// ignored.
			if (osw != null) {
				try { 
					osw.close(); 
					f.close(); 
				} catch (IOException e) { }
			}
	}

	/**
	 * With a null writer the text goes to System.out. Otherwise it is written to the writer, and
	 * write errors are swallowed.
	 */
	public static void printString(String s, OutputStreamWriter osw) {
		if (osw == null) 
			System.out.print(s);
		else {
			try { osw.write(s,0,s.length()); } catch (IOException e) { }
		}
	}
  }
