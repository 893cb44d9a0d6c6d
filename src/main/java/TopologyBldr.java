import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;

/**
 * normalizes the format of the Topology.xml file and then executes
 * some minor configuration-based modifications to it
 */

public final class TopologyBldr {


  //singleton reference
  private static TopologyBldr topI = null;

  private final static String ELEMENT1 = "<Element>Communication.URI</Element>";
  private final static String ELEMENT2 = "<Element>CommunicationDetail.URI</Element>";
  private final static String CORINENT = "CORINENT";
  private final static String CORINHDR = "CORINHDR";
  private final static String COR_INBOX_ENTRY = "COR_INBOX_ENTRY";
  private final static String COR_INBOX_HEADERS = "COR_INBOX_HEADERS";

  private final static String AUTOMATION = "<Automation>";
  private final static String AUTORESTART = "<AutoRestart type=\"None\" value=\"\"/>";
  private final static String EMAILVALIDATION = "<EmailValidation>";
  private final static String ENDEMAILVALIDATION = "</EmailValidation>";
  private final static String FORMATXML = "<FormatXml";
  private final static String USEVARIATION = "<UseVariation";
  private final static String ENDL = "\n";
  private final static String COMMUNICATIONURI = "Communication.URI";
  private final static String COMMUNICATIONDETAIL = "CommunicationDetail.URI";
  private final static String AUTOCOMMENT = "<!-- Configure whether to automatically restart extension outbound if the accounting entity is either a 0 or a 00. Enter type=\"AccountingEntity\" if restart happens when 0 Enter type=\"None\" to disable this feature -->";


  /**
   * constructor is private
   */
  private TopologyBldr() {
  }



  /**
   * reads the Topology.xml file, adds the Automation and EmailValidation
   * entries where missing and writes the file back out normalized
   *
   * @param   ifsname is a string representing the directory path holding Topology.xml.
   */
  public static void UpdateTopology(String ifsname) {
    // Reads the file with the inbox names already renamed, adds the Automation entries, then
    // writes the result over the same file.
    if (topI == null)
      topI = new TopologyBldr();
    String s = readFile(ifsname);
    if (s == null)
      return;
    s = updateAutomation(s);
    writeTopology(ifsname, s);

  }

  /**
   * reads the entire content of the Topology.xml file into a string
   *
   * @param  ifsfn is the string representing the directory where the file is read from
   */
  private static String readFile(String ifsfn) {
    // A directory path containing a backslash gets a backslash separator, and any other path gets
    // a slash.
    String filename = "/Topology.xml";
    String s = null;
    if(ifsfn.indexOf('\\') != -1)
      filename = "\\Topology.xml";
    try {
      // Reads one char at a time with the platform default charset. On any failure the message is
      // printed and null is returned.
      InputStream is = new FileInputStream(ifsfn + filename);
      Reader reader  = new InputStreamReader(is);
      StringBuffer sb = new StringBuffer();
      for (int data = reader.read(); data!=-1; data = reader.read())
        sb.append((char) data);
      s = sb.toString();
      s = replaceInbox(s);
      reader.close();
      is.close();
    }
    catch(Exception e){
      System.out.println(e.getMessage());
    }
    return s;
  }
  /**
   * replaceAll takes a regex, but these names hold only letters and underscores, so they match
   * literally. Each name is renamed everywhere in the file.
   */
  public static String replaceInbox(String s){
    //a conversion is needed if COR_INBOX_ENTRY and COR_INBOX_HEADERS is used
    if(s.indexOf(COR_INBOX_ENTRY) != -1)
      s = s.replaceAll(COR_INBOX_ENTRY,CORINENT);
    if(s.indexOf(COR_INBOX_HEADERS) != -1)
      s = s.replaceAll(COR_INBOX_HEADERS,CORINHDR);
    return s;
  }
  /**
   * writes out the new topology contents into the Topology.xml file
   *
   * @param   ifsname is a string representing the directory path holding Topology.xml.
   * @param   top string containing the entire Topology.xml file contents
   */
  private static void writeTopology(String ifsname, String top) {

    String filename = "/Topology.xml";
    char OB = '<';
    char CB = '>';
    char blk = ' ';
    char nl = '\n';
    char tab = '\t';
    boolean ischar = false;
    char nc = ' ';
    char pc = ' ';
    if(ifsname.indexOf('\\') != -1)
      filename = "\\Topology.xml";
    try {
      // Opening the stream empties the file, so the whole of top is written back.
      FileOutputStream fos = new FileOutputStream(ifsname+filename);
      OutputStreamWriter fw = new OutputStreamWriter(fos);
      BufferedWriter bw = new BufferedWriter(fw);
      // The only character dropped is a '<' followed by a space or '>'. For example, "a < b"
      // becomes "a  b" and "<>" becomes ">".
      for(int i = 0; i < top.length(); i++){
        char c = top.charAt(i);
        //prevent lookahead index from exceeding string buffer array bounds
        if(i+1 < top.length())
          nc = top.charAt(i+1);
        if(i != 0){
          pc = top.charAt(i-1);
        }
        //write out beginning delimiter
        if(c == OB && nc != blk && nc != CB)
          bw.write(c);
        /*
            spaces and closing delimiters are written out;
            an opening delimiter followed by a space or '>' is dropped
        */
        else if(c ==blk || c ==OB || c == CB) {
          if (c == nl) {
            bw.write("\r\n");
          } else if (c == tab) {
            bw.write("   ");
          } else if (c == CB) {
            bw.write(c);
          } else if (c == blk) {
              bw.write(c);
            }
        }
        //write out everything else except for
        //spaces
        //delimiters
        else
          bw.write(c);
      }
      bw.flush();
      bw.close();
      fos.close();
      fw.close();
      fw.close();
    }
    catch (IOException e) {
      System.out.println("FailedIFSOutbox: " + e.getMessage());
    }
  }

  /**
   * replaces COR_INBOX_ENTRY with CORINENT leaving everything else intact
   *
   * @param   top string containing the entire Topology.xml file contents
   * @return  the new topology string to be written out
   */
  private static String updateInbound(String top){
    String UIB =top.replaceAll(COR_INBOX_ENTRY, CORINENT );
    return UIB;
  }

  /**
   * adds the Automation element (automatic restart of the extension outbound)
   * and the EmailValidation element with its Communication.URI and
   * CommunicationDetail.URI entries where they are missing
   *
   * @param   top string containing the entire Topology.xml file contents
   * @return  the new topology string to be written out
   */
  private static String updateAutomation(String top){
    // with an Automation element present, complete its EmailValidation entries;
    // otherwise insert a full Automation block after the first FormatXml or UseVariation tag
    int i = top.indexOf(AUTOMATION);
    if(i != -1){
      int k = top.indexOf(EMAILVALIDATION);
      if(k != -1){
        // Presence is checked across the whole file, not only inside EmailValidation. Both inserts
        // go right after the opening tag at the same k, so when both are missing ELEMENT2 goes in
        // first and ELEMENT1 ends up above it.
        int el1 = top.indexOf(COMMUNICATIONDETAIL);
        if(el1 == -1){
          top = top.substring(0, k+EMAILVALIDATION.length())+ENDL+ELEMENT2+ENDL+top.substring(k+EMAILVALIDATION.length());
        }
        el1 = top.indexOf(COMMUNICATIONURI);
        if(el1 == -1){
          top = top.substring(0, k+EMAILVALIDATION.length())+ENDL+ELEMENT1+ENDL+top.substring(k+EMAILVALIDATION.length());
        }
      }else{
        // Without EmailValidation, the block is placed after the first '>' following
        // "AutoRestart", on one line with no line breaks. With no AutoRestart the file is left
        // unchanged.
        int t = top.indexOf("AutoRestart");
        if(t != -1) {
          String auto = top.substring(t);
          int cp = auto.indexOf(">");
          int res = t + cp + 1;
          top = top.substring(0, res) + EMAILVALIDATION + ELEMENT1 + ELEMENT2 + ENDEMAILVALIDATION + top.substring(res);
        }
      }
    }
    else{
      // With no Automation element, the full block goes after the first FormatXml tag, or after
      // the first UseVariation tag if there is no FormatXml. With neither tag the file is
      // unchanged.
      int k = top.indexOf(FORMATXML);
      int j = top.indexOf(USEVARIATION);
      if(k != -1){
        // Advances k to the '>' that closes the tag, so the block starts right after it.
        for( ; top.charAt(k) !='>'; k++);
        top = top.substring(0, k + 1) + ENDL + AUTOCOMMENT + ENDL +
              AUTOMATION + ENDL + AUTORESTART + ENDL + EMAILVALIDATION + ENDL + ELEMENT1 +
              ENDL + ELEMENT2 + ENDL + ENDEMAILVALIDATION + ENDL + "</Automation>" + ENDL +
              top.substring(k + 1);
      }
      else if(j != -1){
        for( ; top.charAt(j) !='>'; j++);
        top = top.substring(0, j + 1) + ENDL + AUTOCOMMENT + ENDL +
              AUTOMATION + ENDL + AUTORESTART + ENDL + EMAILVALIDATION + ENDL + ELEMENT1 +
              ENDL + ELEMENT2 + ENDL + ENDEMAILVALIDATION + ENDL + "</Automation>" + ENDL +
              top.substring(j + 1);
      }
    }
    return top;
  }


  public static void main(String[] args){
    // args[0] is the directory holding Topology.xml.
    UpdateTopology(args[0]);
  }
}
