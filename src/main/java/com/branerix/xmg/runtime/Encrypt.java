/*
 * Command-line tool that encrypts one password value inside an XML file in place. The arguments
 * name the file, the instance and the password element label. The tool reads the file, finds the
 * instance and then its password child, and replaces that text with its encrypted form. It also
 * marks the child with an Encryption attribute before writing the file back.
 */
package com.branerix.xmg.runtime;

import com.branerix.xmg.nug.Encryption;
import com.branerix.xmg.nug.FormatTranslator;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;

public class Encrypt {
	public static String instance;
	public static String file;
	public static String password;
	public static Nug lEncryption = Lug.really("Encryption");
	
	public static void main(String[] args) {
		Encryption e = new Encryption();
		// parseArgs returns how far to advance, 2 for a flag and its value or 1 for -h. For "-f
		// a.xml -i X -p Password", i goes 0, 2, 4, 6. A flag given last gets a null value and
		// leaves its field unset.
		for(int i=0; i<args.length; i+=parseArgs(args[i],(i<args.length-1?args[i+1]:null))) {}
		if (file == null) {System.out.println("No File Name");}
		if(instance == null) {System.out.println("No Instance");}
		if(password == null) {System.out.println("No password label");}
		if(file == null || instance == null || password == null) {System.exit(0);}
		FormatTranslator ft = new FormatTranslator();
		ft.setAllowEncryption(false);
		Nug fileNode;
		Nug instanceNode;
		if((fileNode = ft.xRead(file))== null || fileNode.getHead() == null) {
			System.out.println("Could Not Read file " + file);
			System.exit(0);
		}
		// Any missing file, instance or label ends the program before anything is written.
		if((instanceNode = fileNode.getStr(instance, true)) == null) {
			System.out.println("Could Not found Instance in file <Instance>" + instance + "</Instance>");
			System.exit(0);
		}
		Nug passLabel = Lug.really(password);
		Nug passNode;
		if((passNode = instanceNode.getL(passLabel)) == null) {
			System.out.println("Could Not Found password label in instance <Instance>" 
					+instance + "<" + password + "/></Instance>");
			System.exit(0);
		}
		// Setting the Encryption attribute marks the stored value as already encrypted.
		passNode.aS(e.encrypt(passNode.eS()));
		passNode.setIA(lEncryption,true);
		
		if(ft.xWrite(file,fileNode,true,null) != 0) {System.out.println("Could Not Write file " + file);}
	}
	public static int parseArgs(String dash, String arg){
		// Unknown flags exit immediately. -h prints usage, but the later check still exits if
		// required flags are missing.
		int result = 2;
		if(dash.equalsIgnoreCase("-i")) {
			if (arg != null) instance = arg;
		} else if (dash.equalsIgnoreCase("-f")) {
			if (arg != null) file = arg;
		} else if (dash.equalsIgnoreCase("-p")) {
			if (arg != null) password = arg;
		} else if (dash.equalsIgnoreCase("-h")) {
			result=1;
			System.out.println("-f file to translate");
			System.out.println("-i instance ");
			System.out.println("-p password label");
			System.out.println("Example:");
			System.out.println("java -jar Encrypt.jar -f connections.xml -i V832TLXEC -p Password");
			System.out.println("Will Encrypt the <Instance>V832TLXEC<Password>xxx</Password></Instance>");
		}
		else
		{
			System.out.println("Bad parameter "+dash);
			System.exit(0);
		}
		return result;
	}
}
