/*
 * Starts a connector process from the command line. parseMe turns each flag into static settings,
 * and main then gives base a trailing separator and reads a release string with getBuild. It then
 * configures the Log singleton and reports the environment twice: through Lug.buzz and as a
 * Messages Nug handed to Lug.setSystemSet and Log.addLog. Next it builds a Router, optionally
 * calls loadClass, and calls route. Any exception on that path is logged as message Nugs, death is
 * flagged and the process exits. ring and printString form a separate hex-dump helper that writes
 * to stdout or to a file.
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

public class LXConnector {
   /**
    * Assigned only in main; it is the router that loadClass and route are called on.
    */
   static private Router myRouter;
   /**
    * Starts as the working directory and can be replaced by -m; parseMe and main both append a
    * trailing separator so getBuild can concatenate paths onto it.
    */
   public static String base = System.getProperty("user.dir") ;
   public static final Nug lLoadClassQueue = Lug.Really("LoadClassQueue");
   public static final Nug lLoadClassDirectory = Lug.Really("LoadClassDirectory");
   public static String userDirectory = "";
   /**
    * Default port; -p replaces it only when its value is all digits.
    */
   public static int port = 9033;
   public static String JDBCDriver = "";
   public static String JDBCBase = "";
   public static String loadClass = "";
   public static String loadQueueClass = "";
   public static String loadDirectoryClass = "";
   public static String defInstance = "";
   public static String logFile = "Log.xml";
   public static int logLevel = 0;
   public static String extMsg = "";
   public static boolean logEnabled = false;
   public static String host = Router.getHost();
   public static String release = "Not Available";
   
   /**
    * Record which log settings came from the command line, so main overrides Log's own values only
    * for those.
    */
   private static boolean logEnabledGiven = false;
   private static boolean logLevelGiven = false;
   private static boolean logFileGiven = false;

public LXConnector() {
	super();
}

/**
 * Starts the application.
 *
 * @param argv an array of command-line arguments
 */

public static void main(String[] argv)
{
	int j;
	int argi;
	String biddle;
        argi = 0;
	char c;
    // Process any command line args
	while(argi < argv.length) {
        // The last token gets a null argument, so flags that take a value see none.
        biddle = null;
        if(argi < argv.length - 1) {
        	biddle = argv[argi + 1];
        }
   		j = parseMe(argv[argi], biddle);
   		argi += j;
	}

	// Still needed when -m was not given, because base is then the raw working directory; e.g.
	// "/opt/lx" becomes "/opt/lx/".
	c = base.charAt(base.length() - 1);
	if (c != '/' && c!= '\\') {
		base = base + '/';
	}

    Lug.setUseMarks(false);
    Lug.setUseTags(false);
    // Runs after base is normalized because getBuild appends a relative path to it.
    getBuild();
 
    FactMap fm = new FactMap();
    Log.getInst().setLogText(fm.factLoadMap(Lug.really("LogText")));
    // Port and base are always pushed to Log; level, file and enabled flag only when their flag
    // was given.
    Log.getInst().setPort(port);
    Log.setLogBase(base);
    if (logLevelGiven) {
        Log.getInst().setLogLevel(logLevel);
    }
    if (logFileGiven) {
        Log.getInst().setLogFileRef(logFile);
    }
    if (logEnabledGiven) {
        Log.getInst().setLogEnabled(logEnabled);
    }
 	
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
    Lug.buzz("IgnoreXMLCase : " + (Lug.getCase() ? "True" : "False" ));
    Lug.buzz("Ext Msg       : " + extMsg);
    Lug.buzz("Log File      : " + Log.getInst().getLogFile());
    Lug.buzz("Log Level     : " + Log.getInst().getLogLevel());
    Lug.buzz("Log Enabled   : " + Log.getInst().getLogEnabled());
    Lug.buzz("Ext Msg       : " + extMsg);
    Lug.buzz("Reference     : " + Lug.getBuild());
    // Repeats the banner lines as Message children of a Messages Nug; the enabled line is labelled
    // "Log Write" here.
    Nug er = new Nug("",Lug.really("Messages"));
    Nug ml = Lug.really("Message");
    er.insTail(new Nug("Infor Release : " + release,ml));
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
    er.insTail(new Nug("IgnoreXMLCase : " + (Lug.getCase() ? "True" : "False" ),ml));
    er.insTail(new Nug("Ext Msg       : " + extMsg,ml));
    er.insTail(new Nug("Log File      : " + Log.getInst().getLogFile(),ml));
    er.insTail(new Nug("Log Level     : " + Log.getInst().getLogLevel(),ml));
    er.insTail(new Nug("Log Write     : " + Log.getInst().getLogEnabled(),ml));
    er.insTail(new Nug("Ext Msg       : " + extMsg,ml));
    er.insTail(new Nug("Reference     : " + Lug.getBuild(),ml));
    Lug.setSystemSet(er);
    try {
       Log.addLog(101, er, "LXConnector");
	   // If getOperatingStatus is false, the process exits with status 0 without routing.
	   myRouter = new Router(port, base, JDBCBase, JDBCDriver, Lug.getDebug(), defInstance, loadClass);
	   if (myRouter.getOperatingStatus()) {
		   // loadClass runs only when -c supplied a non-empty name, and it runs before route.
		   if (!loadClass.equals("")) {
			   myRouter.loadClass();
		   }
	       myRouter.route();
	   } else {
	   	  System.exit(0);
	   }
    } catch (Exception allExceptions) {
    	System.out.println("LX Adapter Level Exception");
    	allExceptions.printStackTrace();
		MsgHandler mh = FactMsgH.getMsgHandlerInst();
        Nug ems = null;
	    er = mh.addMsg(-1,"LXAdapter Exception", null, null);
	    mh.release();
	    StackTraceElement[] ste = allExceptions.getStackTrace();
        ems = er.getL(Lug.really("Messages"));
        Nug lMessage = Lug.really("Message");
        ems.insTail(new Nug(allExceptions.toString(), lMessage));
        int sti;
        for(sti = 0;sti < ste.length;sti++) {
            ems.insTail(new Nug(ste[sti].toString(), lMessage));
        }
        Log.getInst().addLog(1, "main", null, er, "LXConnector");
        Log.getInst().setDeath(true);
        System.exit(0);
    }
}



/**
 * Only the first line of the build file is read into release; an IOException leaves "Not
 * Available", and an empty file sets release to null.
 */
public static void getBuild() {
	FileReader f;
	BufferedReader isr;
	try {
		f = new FileReader(base + "doc/Build_ERP_LX_Connector.txt");
		isr = new BufferedReader(f);
		release = isr.readLine();
		isr.close();
		f.close();
	} catch (java.io.IOException e) { }
}


/**
 * Matches dash case-insensitively and returns the count of tokens consumed. r starts at 2, so an
 * unrecognized token also skips the token after it, while -h, -d and -x return 1.
 */
public static int parseMe(String dash, String arg) {
	char lc;
	int	por;
	int i;
	int bl;
	int r;
	int l;
	r = 2;
	// With no argument, base keeps its value but is still normalized and written back to user.dir.
	if(dash.equalsIgnoreCase("-m")) {
		if(arg != null) {
			base = arg;
		}
	
	
		bl = base.length() - 1;
		lc = base.charAt(bl);
		if (lc != '\\' && lc != '/') {
			base = base + '/';
		}
		// Updating user.dir makes the later "User Dir" report show the -m directory.
		System.setProperty("user.dir", base);
	
	} else {		
		if(dash.equalsIgnoreCase("-h")) {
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
		
		} else {
			
			// A missing value consumes only the flag. A non-digit value prints a message, consumes
			// both tokens and leaves port unchanged; e.g. "-p 90x3" skips "90x3".
			if(dash.equalsIgnoreCase("-p")) { 
				if (arg == null) {
					return(1);
				}
				l = arg.length();
				for(i = 0;i < l;i++) {
					if (!Character.isDigit(arg.charAt(i))) {
						Lug.buzz("Bad port value", "");
						return(r);
					}
				} 
				por = new Integer(arg).intValue();
				port = por;
			
			} else {

				if(dash.equalsIgnoreCase("-d")) { 
					Lug.setDebug(true);
					r = 1;
				
				} else {
				
					if(dash.equalsIgnoreCase("-x")) { 
						Lug.setCase(true);
						r = 1;
					
					} else {
					
						// Turns logging on and marks the level as given, so Log receives logLevel
						// (0 unless -k set it). A next token containing "-" is treated as another
						// flag and is not consumed; e.g. "-l app.log" consumes 2 tokens, "-l -d"
						// consumes 1.
						if(dash.equalsIgnoreCase("-l")) {
                        	logEnabledGiven = true;
                        	logEnabled = true;
                        	logLevelGiven = true;
							if (arg != null) {
								if(arg.indexOf("-") < 0) {
									logFile = arg;
									logFileGiven = true;
								} else {
									r = 1;
								}
							} else {
						 		r = 1;
							} 
						} else {
						
							// A value starting with T or t enables logging, and any other value
							// disables it. logEnabledGiven is set even when no value was consumed,
							// so Log then receives logEnabled's current value.
							if(dash.equalsIgnoreCase("-w")) {
								if (arg != null) {
									if(arg.indexOf("-") < 0) {	        		
	        		            		if (arg.charAt(0) == 'T' || arg.charAt(0) == 't') {
	        		                		logEnabled = true;
	        		                	} else {
	        		                		logEnabled = false;
	        		                	}
	        		                } else {
	        		                	r = 1;
	        		                }
	        		            } else {
	        		            	r = 1;
	        		            }
	        		            logEnabledGiven = true;

							
							} else {
								
								// -j, -b, -c, -i and -y store their value unchanged and always
								// return 2.
								if(dash.equalsIgnoreCase("-j")) {
									if(arg != null) {
										JDBCDriver = arg;
									}
								
								} else {
								
									if(dash.equalsIgnoreCase("-b")) {
										if(arg != null) {
											JDBCBase = arg;
										}
									
									} else {
									
										if(dash.equalsIgnoreCase("-c")) {
											if(arg != null) {
												loadClass = arg;
											}

										} else {
										
											if(dash.equalsIgnoreCase("-i")) {
												if(arg != null) {
													defInstance = arg;
												}
											
											} else {
												
												if(dash.equalsIgnoreCase("-y")) {
													if(arg != null) {
														extMsg = arg;
													}
												
												} else {
													
													// Validated the same way as -p; a valid value also
													// sets logLevelGiven so main applies it.
													if(dash.equalsIgnoreCase("-k")) {
														if (arg == null) {
															return(1);
														}
														l = arg.length();
														for(i = 0;i < l;i++) {
															if (!Character.isDigit(arg.charAt(i))) {
																Lug.buzz("Bad Log level value", "");
																return(r);
															}
														} 
														por = new Integer(arg).intValue();
														logLevel = por;
														logLevelGiven = true;
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}			

	return(r);
}

/**
 * Dumps to stdout because no file name is passed.
 */
public static void ring(byte[] b, int len) { 
	ring(b,len, null);
}

/**
 * Hex-dumps the first len bytes in blocks of 256 with a header, as rows of 8 bytes. Each row
 * starts with its offset and ends with the printable characters; e.g. len=10 gives the header "
 * Byte 0 To 10", one full row and one row of 2 bytes.
 */
public static void ring(byte[] b, int len, String fName) {
	String shx;
	int ci;
	int cline = 0;
	char ch;
	boolean boo;
	int oi;
	char[] val = new char[10];
	FileOutputStream f;
	OutputStreamWriter osw;
	f = null;
	osw = null;
	// The file is opened only for a non-empty name; if opening fails, osw stays null and output
	// goes to stdout.
	if (fName != null && !fName.equals("")) {
		try {
			f = new FileOutputStream(fName);
			osw = new OutputStreamWriter(f);
		} catch (java.io.IOException e) { }
	}
	
	StringBuffer sb = new StringBuffer();
	StringBuffer ssb = new StringBuffer();
	int beginB = 0;
	int endB = -1;

	for(int i = 0;i < len;i++) {
		if (i > endB) {
			beginB = endB + 1;
		    endB = beginB + 255;
		    if (endB > len) { 
		    	endB = len;
		    }
		    printString("\n Byte " + beginB + " To " + endB + "\n", osw);
		}				
		sb.setLength(0);
		
		// Pads the offset so values up to five digits end in the same column: 8 gets five spaces,
		// 256 gets three, and 100000 and above get none.
		if((i % 8) == 0) {
			if(i < 10) { printString("     ", osw);} else {
				if(i < 100) { printString("    ", osw);} else {
					if(i < 1000) { printString("   ", osw);} else {
						if(i < 10000) { printString("  ", osw);} else {
							if(i < 100000) {printString(" ", osw);}
						}
					}					
				}
			}
			printString("" + i + "   ", osw);					
		}
		
		ch = (char) b[i];
		// Masking turns the signed byte into 0–255; e.g. -1 becomes 255, whose nibbles 15 and 15
		// give "ff", printed as "FF".
		oi = ((int) b[i]) & 255;
		ci = oi >> 4;
		shx = Integer.toHexString(ci);
		sb.append(shx);
		ci = oi & 15;
		shx = Integer.toHexString(ci);
		sb.append(shx);
		
		// Only values 1 to 127 appear as themselves in the character column; 0 and 128–255 appear
		// as '.'.
		if(oi > 0 && oi <= 127) {
			boo = true;
		} else {
			boo = false;
		}
		
		ssb.setLength(0);
		ssb.append(ch);
		if(boo) {
			// cline never passes 8 because the row-complete check resets it, so the 10-slot array
			// is never overrun.
			val[cline++] = ssb.toString().charAt(0);
		} else {
			val[cline++] = '.';
		}
		printString(" " + sb.toString().toUpperCase() + " ", osw);
	
		// A row is complete at 8 bytes or at the last byte, after which the character column is
		// printed and cline restarts at 0.
		if(cline > 7 || i == len - 1) {
			// Each missing byte gets four spaces, the width of " XX ", so a short last row's
			// characters line up; a 2-byte row gets six pads.
			for(int j = cline;j < 8;j++) {
				printString("    ", osw);
			}
			for(int j = 0;j <= cline - 1;j++) {
				printString("" + val[j], osw);					
			}					
			printString("\n", osw);					
			cline = 0;
		}
	}
	// Closing happens only when a file was opened; stdout is never closed.
	if (osw != null) {
		try {
			osw.close();
			f.close();
		}catch (java.io.IOException e) { }
	}
}

/**
 * A null writer sends output to stdout; write failures are ignored.
 */
public static void printString(String s, OutputStreamWriter osw) {
	if (osw == null) {
		System.out.print(s);
	} else {
		try {
			osw.write(s,0,s.length());
		} catch (java.io.IOException e) { }
	}
}

}
