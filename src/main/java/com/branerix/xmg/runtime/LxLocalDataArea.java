/*
 * Builds request nuggets for the SYS913B date/time conversion and reads result fields, such as
 * converted dates and times, back out of a returned nugget. Each request is a parent labelled
 * SYS913B whose value is Create or Add, with one child per named field. The getters read children
 * by the same labels the builders use, so a reply must keep those labels. getLdaDateTimeEnabled
 * separately reads one character of the job's local data area and caches the answer in static
 * state shared by all callers.
 */
package com.branerix.xmg.runtime;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.CharacterDataArea;
import com.ibm.as400.access.ErrorCompletingRequestException;
import com.ibm.as400.access.IllegalObjectTypeException;
import com.ibm.as400.access.ObjectDoesNotExistException;
import com.ibm.as400.access.QSYSObjectPathName;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

import java.io.IOException;

/**
 * <p>Builds and reads the SYS913B date/time conversion nuggets and the
 * local data area date/time setting.
 */

public class LxLocalDataArea {

  /**
   * Field labels for the SYS913B request and reply; builders insert children under these labels
   * and getters look them up by the same ones, so changing a label affects both sides.
   */
  public static final Nug lZPOPCD = Lug.Really("ZPOPCD");
  public static final Nug lZPRTCD = Lug.Really("ZPRTCD");
  public static final Nug lZPFREG = Lug.Really("ZPFREG");
  public static final Nug lZPTREG = Lug.Really("ZPTREG");
  public static final Nug lZPFDFM = Lug.Really("ZPFDFM");
  public static final Nug lZPFTFM = Lug.Really("ZPFTFM");
  public static final Nug lZPFDAT = Lug.Really("ZPFDAT");
  public static final Nug lZPFDTF = Lug.Really("ZPFDTF");
  public static final Nug lZPFTIM = Lug.Really("ZPFTIM");
  public static final Nug lZPFTMF = Lug.Really("ZPFTMF");
  public static final Nug lZPTD6N = Lug.Really("ZPTD6N");
  public static final Nug lZPTD8N = Lug.Really("ZPTD8N");
  public static final Nug lZPTD6A = Lug.Really("ZPTD6A");
  public static final Nug lZPTD8A = Lug.Really("ZPTD8A");
  public static final Nug lZPTT4N = Lug.Really("ZPTT4N");
  public static final Nug lZPTT6N = Lug.Really("ZPTT6N");
  public static final Nug lZPTT4A = Lug.Really("ZPTT4A");
  public static final Nug lZPTT6A = Lug.Really("ZPTT6A");
  public static final Nug lZPTTZL = Lug.Really("ZPTTZL");
  public static final Nug lZPFDFO = Lug.Really("ZPFDFO");
  public static final Nug lZPTDFO = Lug.Really("ZPTDFO");

  /**
   * Labels for the request parent: its name is always SYS913B and its value is Create or Add,
   * depending on which builder made it.
   */
  public static final Nug lSYS913B    = Lug.Really("SYS913B");
  public static final Nug lCreate     = Lug.Really("Create");
  public static final Nug lAdd        = Lug.Really("Add");
  /**
   * Becomes non-null on the first call to getLdaDateTimeEnabled, whether or not that read
   * succeeds, so the data area is read at most once per class load.
   */
  private static LxLocalDataArea instance = null;
  /**
   * Cached result: 1 when enabled, 0 otherwise, including after any caught read error.
   */
  private static int enabled = 0;

  private LxLocalDataArea(){
  }

  /**
   * Builds a full Create request converting from the given region to the system region; returns
   * null and builds nothing when regionCode is null or blank. Output fields are preset to zeros or
   * blanks of fixed widths, and both date formats are *CYMD.
   */
  public static Nug makeSys931(String currentDate, String currentTime, 
                                       String regionCode){
    if(regionCode == null || regionCode.trim().length() == 0) {
      return null;
    }
    Nug n = new Nug(lCreate, lSYS913B); 
    n.insTail(new Nug("02", lZPOPCD));
    n.insTail(new Nug("00", lZPRTCD));
    n.insTail(new Nug(regionCode, lZPFREG));
    n.insTail(new Nug("*SYSTEM   ", lZPTREG));
    n.insTail(new Nug("8", lZPFDFM));
    n.insTail(new Nug("6", lZPFTFM));
    n.insTail(new Nug(currentDate, lZPFDAT));
    n.insTail(new Nug("          ", lZPFDTF));
    n.insTail(new Nug("0", lZPFTIM));
    n.insTail(new Nug(currentTime, lZPFTMF));
    n.insTail(new Nug("000", lZPTD6N));
    n.insTail(new Nug("000", lZPTD8N));
    n.insTail(new Nug("        ", lZPTD6A));
    n.insTail(new Nug("          ", lZPTD8A));
    n.insTail(new Nug("00", lZPTT4N));
    n.insTail(new Nug("000", lZPTT6N));
    n.insTail(new Nug("     ", lZPTT4A));
    n.insTail(new Nug("        ", lZPTT6A));
    n.insTail(new Nug("     ", lZPTTZL));
    n.insTail(new Nug("*CYMD", lZPFDFO));
    n.insTail(new Nug("*CYMD", lZPTDFO));
    return n;
  }

  /**
   * Builds a shorter Add request from the system region to UTC. It passes date and time in ZPFDTF
   * and ZPFTMF rather than ZPFDAT, gives several fields as ints instead of padded strings, and
   * unlike makeSys931 never returns null.
   */
  public static Nug makeSys913Add(String  currentDate,
          String  currentTime){
    Nug n = new Nug(lAdd, lSYS913B);
    n.insTail(new Nug("01", lZPOPCD));
    n.insTail(new Nug("*SYSTEM", lZPFREG));
    n.insTail(new Nug("*UTC", lZPTREG));
    n.insTail(new Nug(currentDate, lZPFDTF));
    n.insTail(new Nug(currentTime, lZPFTMF));
    n.insTail(new Nug("*CYMD", lZPFDFO));
    n.insTail(new Nug("*CYMD", lZPTDFO));
    n.insTail(new Nug(8, lZPFDFM));
    n.insTail(new Nug(6, lZPFTFM));
    n.insTail(new Nug(0, lZPFTIM));
    n.insTail(new Nug(0, lZPTT6N));
    n.insTail(new Nug(0, lZPTT6A));
    n.insTail(new Nug(0, lZPTD8N));
    return n;
  }
  
  /**
   * Each getter returns the string form of one reply field; n must not be null and the field must
   * be present, since getL's result is used without a check.
   */
  public static String getLocalDate(Nug n){
    return n.getL(lZPTD8N).eS();
  }

  public static String getLocalShortDate(Nug n){
    return n.getL(lZPTD6N).eS();
  }
  
  public static String getLocalTime(Nug n){
    return n.getL(lZPTT6N).eS();
  }

  /**
   * Reads through a cursor that is released on every return path. With no colon in ZPTT6A and
   * ZPTT4A present, the last two characters of ZPTT6A follow ZPTT4A after a colon: ZPTT4A 0:15
   * with ZPTT6A 123045 gives 0:15:45, then 00:15:45 after padding.
   */
  public static String getFormattedTime(Nug n){
    NugCur ftC = NugCur.getInst(n);
    Nug zpp6a = ftC.getL(lZPTT6A);
    String ts = null;
    if(zpp6a == null) {
      ftC.release();
      return ts;
    }
    ts = ftC.getL(lZPTT6A).eS();
    if (ts == null) {
      ftC.release();
      return ts;
    }
    Nug zpp4a = ftC.getL(lZPTT4A);
    int f = ts.indexOf(':');
    int l = ts.lastIndexOf(':');
    // f == l with f not -1 means exactly one colon, which leaves ZPTT6A as it is; no colon and no
    // ZPTT4A also returns it unchanged.
    if (f == -1 || l == f) {
      if(n != null && zpp4a != null) {
        String ts1 = zpp4a.eS();
        if (f == -1) {
          if (ts.length() >= 2) {
            ts = ts.substring(ts.length() - 2, ts.length());
          }
          ts = ts1 + ":" + ts;
          if (ts.startsWith("0:")){
            ts = "0" + ts; // pad a single digit hour to two digits
          }
        }
      }
    } else {
      if (ts.startsWith(" 0:00:00")){
        ts = "00:00:00"; // fix up time issue with midnight returning back 0 hours
      }
      ftC.release();
      return ts;
    }
    ftC.release();
    return ts;
  }

  /**
   * Returns null when ZPTD8A is absent; otherwise returns its value with each slash turned into a
   * hyphen, so AB/CD/EF becomes AB-CD-EF.
   */
  public static String getFormattedDate(Nug n) {
    String ds = null;
    if (n.getL(lZPTD8A) != null) {
      ds = n.getL(lZPTD8A).eS();
      StringBuffer b = new StringBuffer();
      for(int i = 0; i < ds.length(); i++) {
        char c = ds.charAt(i);
        if(c == '/')
          b.append('-');
        else
          b.append(c);
      }
      ds = b.toString();
    }
    return ds;
  }

  /**
   * Returns ZPRTCD as an int, or 0 when the reply has no such field, so a missing code reads the
   * same as 0.
   */
  public static int getErrorCode(Nug n){
    if(n.getL(lZPRTCD) != null)
      return n.getL(lZPRTCD).eI();
    return 0;
  }

  public static synchronized boolean getLdaDateTimeEnabled(AS400 system) {
    // true unless position 586 of the local data area is '0'; read once and cached
    if (instance == null) {
      // Set before the read so that a failed read is not retried; each caught exception below
      // leaves the setting disabled. The method is synchronized, so concurrent first calls still
      // read only once.
      instance = new LxLocalDataArea();
      try {
        // The path is parsed by QSYSObjectPathName and the data area is read whole as character
        // text.
        String defaultPath = "/QSYS.LIB/          .LIB/*LDA.DTAARA";
        QSYSObjectPathName path = new QSYSObjectPathName(defaultPath);
        CharacterDataArea cda = new CharacterDataArea(system, path.getPath());
        String text = cda.read();
        // charAt is zero-based, so this is the 587th character of the data area.
        char enabledChar = text.charAt(586);
        if (enabledChar == '0') {
          enabled = 0;
        } else {
          enabled = 1;
        }
      } catch (AS400SecurityException ase) {
        enabled = 0;
      } catch (ErrorCompletingRequestException ecre) {
        enabled = 0;
      } catch (IllegalObjectTypeException iote) {
        enabled = 0;
      } catch (InterruptedException ie) {
        enabled = 0;
      } catch (IOException ioe) {
        enabled = 0;
      } catch (ObjectDoesNotExistException odnee) {
        enabled = 0;
      }
    }
    if (enabled > 0) {
      return true;
    } else {
      return false;
    }
  }
}
