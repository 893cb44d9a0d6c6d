/*
 * Supplies a JDBC DataSource for the connection settings held in a security nugget. A source that
 * DataSourceFactory already has for the settings' ECLibrary is reused. Otherwise a new one is
 * built, and when the configured URL has no libraries property, the library list is first read
 * from the INLIBL data area through FactPCML and appended to the URL. A process-wide code page is
 * also kept here behind synchronized accessors.
 */
package com.branerix.xmg.runtime;

import com.branerix.xmg.inoutbox.DataSourceFactory;
import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;

/**
 * Locates the data source for a connection.
 */
public class ResourceLocator {

  /**
   * Labels for the data area request nugget built by makeINLIBLDataArea and read back by
   * getLiblistFromNug.
   */
  public static final Nug lDataArea = Lug.really("DataArea");
  public static final Nug ldata = Lug.really("data");
  private static final String LIBLISTMARK = "libraries"; // key of the library list in the JDBC URL
  private static final String DATAAREA_NAME = "INLIBL"; //this data area fetches the library list of program from AS400.
  /**
   * Shared by all callers; starts as cp037 and changes only through setGlobalCodePage.
   */
  private static String globalCodePage = "cp037";
  

  public static DataSource getDataSource(Nug secStuff) {
    String url = getL(secStuff, Connection.lDatabase);
    String ecLib = getL(secStuff, Connection.lECLibrary);
    DataSourceFactory factory = new DataSourceFactory(2);
    DataSource ds = factory.getDataSourceByECLib(ecLib);
    if (ds == null) {
      // A URL without the libraries substring, including a null URL (StringUtils.contains returns
      // false for null), counts as a template that needs the dynamic list.
      if (isTemplateJDBCURL(url)) {//dynamic library list
        return createDataSource_DynamicLibList(secStuff, factory);
      }
      //static library list
      return createDataSource_StaticLibList(secStuff, factory);
    }
    return ds;
  }

  public synchronized static void setGlobalCodePage(String cp) {
    // Null, 37 and 0 are ignored, leaving the current code page unchanged.
    if (cp == null || cp.equals("37") || cp.equals("0")) return;
    globalCodePage = cp;
  }

  public synchronized static String getGlobalCodepage() {
    return globalCodePage;
  }

  private static DataSource createDataSource_DynamicLibList(Nug secStuff, DataSourceFactory factory) {
    String driver = getL(secStuff, Connection.lJDBCDriver);
    String base = getL(secStuff, Connection.lJDBCBase);
    String user = getL(secStuff, Connection.lUser);
    String pw = getL(secStuff, Connection.lPassword);
    String url = getL(secStuff, Connection.lDatabase);
    // The URL logged and passed to the factory is the one with the library list appended.
    url = (updateJdbcUrl(secStuff, url));
    Log.addLog(101, "Runtime JDBC URL = " + base  + "//" + url, ResourceLocator.class.getName());
    String ecLib = getL(secStuff, Connection.lECLibrary);
    return factory.getDataSource(driver, base, url, user, pw, ecLib);
  }

  private static DataSource createDataSource_StaticLibList(Nug secStuff, DataSourceFactory factory) {
    String driver = getL(secStuff, Connection.lJDBCDriver);
    String base = getL(secStuff, Connection.lJDBCBase);
    String url = getL(secStuff, Connection.lDatabase);
    String user = getL(secStuff, Connection.lUser);
    String pw = getL(secStuff, Connection.lPassword);
    String ecLib = getL(secStuff, Connection.lECLibrary);
    Log.addLog(101, "Runtime JDBC URL = " + base + "//" + url , ResourceLocator.class.getName());
    return factory.getDataSource(driver, base, url, user, pw, ecLib);
  }

  private static String updateJdbcUrl(Nug secStuff, String url) {
    Nug dataarea = makeINLIBLDataArea();
    // The list is appended only when a FactPCML instance exists and fetchDataArea returns zero or
    // more; otherwise the URL comes back unchanged. For example, host;naming=system with list LIBA
    // LIBB becomes host;naming=system;libraries=LIBA LIBB;.
    FactPCML instance = FactPCML.getFactPCMLInst(secStuff, null);
    if (instance != null) {
      int errorOccur = instance.fetchDataArea(dataarea);
      if (errorOccur >= 0) {
        String libList = getLiblistFromNug(dataarea);
        libList = LIBLISTMARK + "=" + libList + ";";
        url = (StringUtils.endsWith(url, ";")) ? url + libList : url + ";" + libList;
      }
    }
    Log.addLog(1, "Cannot get library list due to error " + getErrorFromNug(dataarea), ResourceLocator.class.getName());
    if (instance != null) {
      // The FactPCML instance is released whether or not the fetch succeeded.
      instance.release();
    }
    return url;
  }

  /**
   * Requests INLIBL as character data starting at position 1, with an empty value that
   * fetchDataArea fills and getLiblistFromNug reads back.
   */
  private static Nug makeINLIBLDataArea() {
    Nug dataarea = new Nug("", lDataArea);
    dataarea.insTail(new Nug(DATAAREA_NAME, FactPCML.lname));
    Nug detail = new Nug("", ldata);
    dataarea.insTail(detail);
    detail.setIA(FactPCML.lstart, 1l);
    detail.setIA(FactPCML.ltype, "char");
    detail.setIA(FactPCML.lvalue, "");
    return dataarea;
  }

  private static String getLiblistFromNug(Nug nug) {
    Nug detail = nug.getL(ldata);
    // Relies on the data child and its value attribute being present; surrounding blanks are
    // trimmed before the list goes into the URL.
    String libl = detail.getIA(FactPCML.lvalue).eS().trim();
    return libl;
  }

  private static String getErrorFromNug(Nug nug) {
    return getL(nug, FactPCML.lerror);
  }
  
  /**
   * Absent fields come back as an empty string rather than null, so the create methods never pass
   * null for a missing setting.
   */
  private static String getL(Nug secStuff, Nug name) {
    Nug temp = secStuff.getL(name);
    String nameStr = (temp == null) ? "" : temp.eS();
    return nameStr;
  }

  private static boolean isTemplateJDBCURL(String url) {
    return !StringUtils.contains(url, LIBLISTMARK);
  }
}
