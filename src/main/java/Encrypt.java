/*
 * Encrypts one value inside a structured file and writes the file back in place. parseArgs
 * collects the file, instance and label. main then reads the file, finds the instance node and its
 * child with that label, and replaces the child's value with its encrypted form. The child is also
 * marked with the Encryption attribute. Any missing argument, file, instance or label prints a
 * message and exits with status 0.
 */
import com.branerix.xmg.nug.Encryption;
import com.branerix.xmg.nug.FormatTranslator;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;

public class Encrypt{
    public static String instance;
    public static String file;
    public static String password;

    public static void main(String[] argv){
        Encryption encription = new Encryption();
            int i = 0;
            String biddle;

            while (i < argv.length) {
                biddle = (i < argv.length - 1) ? argv[i+1] : null;
                i += parseArgs(argv[i], biddle);
            }
            if (file == null){
                System.out.println("No File Name");
            }
            if (instance == null){
                System.out.println("No Instance");
            }
            if (password == null){
                System.out.println("No password label");
            }
            // All three missing arguments are reported before the single exit.
            if (file == null || instance == null || password == null)
                System.exit(0);
		FormatTranslator ft = new FormatTranslator();
		ft.setAllowEncryption(false);
		Nug f = null;
		if ((f = ft.xRead(file)) == null || f.getHead() == null){
                    System.out.println("Could Not Read file " + file);
                    System.exit(0);
            }

            Nug ins = null;

            if ((ins = f.getStr(instance, true)) == null){
                System.out.println("Could Not found Instance in file <Instance>" + instance + "</Instance>");
				System.exit(0);
            }

            Nug pass = null;
            Nug passL = Lug.really(password);
            if ((pass = ins.getL(passL)) == null){
                System.out.println("Could Not Found password label in instance <Instance>" + instance + "<" + password + "/></Instance>");
				System.exit(0);
            }

            // The value read with eS is passed through Encryption.encrypt and stored back with aS.
            pass.aS(encription.encrypt(pass.eS()));

            // lEncryption is a static field, so it is initialised when the class loads, before
            // main runs, even though it is declared last.
            pass.setIA(lEncryption, true);
            // A non-zero return from xWrite is reported as a write failure.
            if (ft.xWrite(file, f, true, null) != 0)
                System.out.println("Could Not Write file " + file);
    }

    /**
     * Returns 2 for -i, -f and -p, and 1 for -h. Any other word exits at once. A value option
     * given last leaves its field null, which main then reports.
     */
    public static int parseArgs(String dash, String arg){
        int r = 2;
        if (dash.equalsIgnoreCase("-i")){
		    if (arg!=null){
				instance = arg;
			}
        } else if (dash.equalsIgnoreCase("-f")){
    		if (arg!=null){
    			file = arg;
			}
        } else if (dash.equalsIgnoreCase("-p")){
    		if (arg!=null){
    			password = arg;
			}
        } else if (dash.equalsIgnoreCase("-h")){
            r = 1;
            System.out.println("-f file to translate");
            System.out.println("-i instance ");
            System.out.println("-p password label");
            System.out.println("Example:");
            System.out.println("java -jar Encrypt.jar -f connections.xml -i V832TLXEC -p Password");
            System.out.println("Will Encrypt the <Instance>V832TLXEC<Password>xxx</Password></Instance>");
        }else{
          System.out.println("Bad parameter " + dash);
          System.exit(0);
        }
        return r;
    }

    public static Nug lEncryption = Lug.really("Encryption");
}
