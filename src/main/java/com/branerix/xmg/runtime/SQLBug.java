/*
 * Runs SQL over a single JDBC connection and turns query results into Nug lines shaped by map
 * sets. The execIt overloads and execPS reconnect when the connection is closed, then run an
 * update, keeping its row count, or a query, whose result columns processIt2 matches to map
 * columns and types into the row template. The readRows variants then pull rows through
 * readNextLine, which converts each column by its recorded SQL type and reshapes the line with
 * fattenUp and handleDataType. Connection, statement, result set, template, count and lineDef are
 * shared fields, so rows must be read before the next execution replaces them.
 */
package com.branerix.xmg.runtime;

import com.branerix.xmg.msghandler.FactMsgH;
import com.branerix.xmg.msghandler.MsgHandler;
import com.branerix.xmg.nug.FormatXML;
import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;
import com.branerix.xmg.nug.Nug;
import com.branerix.xmg.nug.NugCur;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Not a nugbug but it's out back
 *
 * Class supporting sql related actions
 */

public class SQLBug {

    /**
     * Created lazily by handleDataType and kept for later calls; every use applies its own pattern
     * first, so a pattern left by one date or time column does not carry into the next.
     */
    private SimpleDateFormat dateFormatter;
    private GregorianCalendar gc;

    /**
     * One Statement serves every text execution and is made lazily on the current connection; rs
     * holds only the latest query's results, so running another statement replaces rows a reader
     * has not yet consumed.
     */
    private Statement stmt;
    private ResultSet rs;
    private java.sql.Connection con;
    private FormatXML formatTranslator;
    /**
     * Set to 0 when a query starts and to the affected-row count after an update; readNextLine
     * uses it as each line's number and then increments it, and most readRows variants return it,
     * so it counts rows since the query ran rather than rows read in one call.
     */
    private long count = 0;
    /**
     * Cursor over row, the column template that processIt2 builds; readNextLine rewinds and walks
     * it once per result row, so a query must have run on this instance before rows are read.
     */
    private NugCur ncRow = null;
    /**
     * Filled afresh by the no-argument readRows with one entry per line read.
     */
    private Nug curColl;    // For original version
    /**
     * Filled by readObjRows with one key Nug per row; first and next read from it.
     */
    private Nug objColl;
    /**
     * Column template of the latest query: processIt2 stores the matched map columns here in
     * result order with the column count as its value, and crtSql pairs these columns with the
     * parts of a key.
     */
    private Nug row = null;
    /**
     * Loads map sets by name; checkInit, initialize and the Squirrel execIt all resolve their maps
     * through it.
     */
    private FactMap factMap = new FactMap();
    private boolean connected = false;  // true when a con has been established
    /**
     * Label put on every returned line and on the template; initializing it from the static lLine
     * works because static fields are set before any instance field initializer runs.
     */
    private Nug lineDef = lLine;
    /**
     * Connection settings normally filled by init; connectIt connects to db, which init builds
     * from JDBCBase and database, so calling setJDBCBase or setDatabase alone does not change
     * where connectIt connects.
     */
    private String JDBCBase = "";
    private String JDBCDriver = "";
    private String user = "";
    private String password = "";
    private String database = "";
    private String db = "";
    /**
     * Host code page used to decode BINARY and VARBINARY columns in readNextLine; when empty the
     * cp037 charset is used instead.
     */
    private String cp = "";
    /**
     * Counts executions across execIt and execPS; incExecutions sets it back to 0 instead of
     * letting it reach Long.MAX_VALUE.
     */
    private long executions;
    /**
     * Points at the total map set of the latest execution that supplied one; findMapsetLabel
     * searches it when handleAssociate resolves associated entries, so associates are looked up in
     * that query's maps.
     */
    private NugCur nctotalMaps = new NugCur();
    /**
     * Defaults that handleDataType inserts into Quantity and Amount lines when the map entry gives
     * no Sign, Type or DrCr; the same Nug instances are passed for every line.
     */
    private Nug defSign = new Nug("+", lsign);
    private Nug defType = new Nug("TRANSACTIONAL", ltype);
    private Nug defDrCr = new Nug(" ", ldrCr);

    /**
     * lastMapSet is the map set of the latest execution and the one readNextLine hands to
     * fattenUp, which returns lines untouched when it is null; transSet is what fattenUp actually
     * walks and falls back to that map set when no transformed set is given.
     */
    private Nug lastMapSet;
    private Nug transSet;

    /**
     * Message train that printSQLEx attaches error messages to and takes its log reference from;
     * connectIt replaces it whenever it receives a non-null message.
     */
    private Nug retMsg; // Store the original retMsg for processing return trains

    /**
     * Checked only by the Nug-based execIt; execPS, the String execIt and connectIt log whatever
     * this holds.
     */
    private boolean logExceptions = true;

    /**
     * Time in milliseconds at which the Nug-based execIt last started; the other execution methods
     * leave it alone.
     */
    private long lastExeTime;

    /**
     * Set true by connectIt when a connection cannot be made and no security settings allow a
     * retry; nothing in this class clears it except setError.
     */
    protected boolean inError;

    /**
     * Instance id, -1 until setId runs; it is written into execution error text.
     */
    protected long id = -1;
    protected long reqIns;  // for checking with instanes
    protected long relIns;

    /**
     * When false, each execution turns auto-commit off on the connection with read-committed
     * isolation, and updates and CREATE statements are committed right after they run; queries are
     * not committed here. clear() turns auto-commit back on.
     */
    private boolean autoCommit = true;

    /**
     * Guards the SQLException retry in connectIt so a failed connection is retried through init
     * only once before it is reported.
     */
    private boolean reconnecting = false;

    public long getId() { return id; }

    protected void setId(long x) { id = x; }

    public long getReqIns() {
        return reqIns;
    }

    protected void setReqIns(long x) {
        reqIns = x;
    }

    protected long incReqIns() {
        // Wraps to 0 instead of reaching Long.MAX_VALUE: from Long.MAX_VALUE - 1 the increment
        // gives MAX_VALUE, which is replaced by 0 and returned; relIns and executions wrap the
        // same way.
        if (++reqIns == Long.MAX_VALUE) {
            reqIns = 0;
        }
        return reqIns;
    }

    public long getRelIns() {
        return relIns;
    }

    protected void setRelIns(long x) {
        relIns = x;
    }

    protected long incRelIns() {
        if (++relIns == Long.MAX_VALUE) {
            relIns = 0;
        }
        return relIns;
    }

    public boolean getError() { return inError; }

    public void setError(boolean x) { inError = x; }

    public java.sql.Connection getConnection() { return con; }

    public boolean connected() { return connected; }

    /**
     * A null line definition restores lLine, so lineDef does not become null through this setter.
     */
    public void setLineDef(Nug x) { lineDef = x == null ? lLine : x; }

    public Nug getLineDef() { return lineDef; }

    public String getDatabase() { return database; }

    public void setDatabase(String in) { database = in; }

    public String getUser() { return user; }

    public void setUser(String in) { user = in; }

    public String getPassword() { return password; }

    public void setPassword(String in) { password = in; }

    public String getJDBCBase() { return JDBCBase; }

    public void setJDBCBase(String in) { JDBCBase = in; }

    public String getJDBCDriver() { return JDBCDriver; }

    public void setJDBCDriver(String in) { JDBCDriver = in; }

    public Nug getExecutions() {
        // Wraps the current counter in a new Nug labelled Executions on each call.
        return new Nug(executions, lExecutions);
    }

    protected long incExecutions() {
        if (++executions == Long.MAX_VALUE) {
            executions = 0;
        }
        return executions;
    }

    public Nug getRetMsg() { return retMsg; }

    public void setRetMsg(Nug x) { retMsg = x; }

    public boolean getLogExceptions() { return logExceptions; }

    public void setLogExceptions(boolean x) { logExceptions = x; }

    public long getLastExeTime() { return lastExeTime; }

    public void setAutoCommit(boolean x) {
        autoCommit = x;
    }

    public boolean setAutoCOmmit() {
        // Reads the flag that setAutoCommit sets; the connection itself is neither consulted nor
        // changed.
        return autoCommit;
    }

    // Initialize the attributes
    public void init(Nug secStuff) {
        // Every setting absent from the security Nug becomes an empty string, so the trim() checks
        // below do not meet null.
        NugCur security = NugCur.getInst(secStuff);
        String dbaseUser = null;
        String dbpasswrd = null;
        Nug x;

        database = (x = security.getL(lDatabase)) == null ? "" : x.eS();
        JDBCBase = (x = security.getL(lJDBCBase)) == null ? "" : x.eS();
        JDBCDriver = (x = security.getL(lJDBCDriver)) == null ? "" : x.eS();
        user = (x = security.getL(lUser)) == null ? "" : x.eS();
        password = (x = security.getL(lPassword)) == null ? "" : x.eS();

        // Get database User and password if present
        dbaseUser = (x = security.getL(ldatabaseUser)) == null ? "" : x.eS();
        dbpasswrd = (x = security.getL(ldatabasePassword)) == null ? "" : x.eS();
        // The code page changes only when HostCodepage is present; otherwise the value from an
        // earlier init is kept.
        if (security.getL(lHostCodepage) != null) {
            cp = security.getL(lHostCodepage).eS();
        }
        // Built only here: a JDBCBase of jdbc:d: and a database of db1 give jdbc:d:db1, and
        // connectIt reads db rather than the two parts.
        db = JDBCBase + database;
        // Non-blank DatabaseUser and DatabasePassword entries take precedence: with User app and
        // DatabaseUser dbapp the connection uses dbapp, while blank ones leave User and Password
        // in force.
        if (dbaseUser != null && dbaseUser.trim().length() > 0) {
            user = dbaseUser;
        }
        if (dbpasswrd != null && dbpasswrd.trim().length() > 0) {
            password = dbpasswrd;
        }
        if (user.trim().length() > 0 && password.trim().length() > 0) {
            setUser(user);
            setPassword(password);
        }

        // Release security we're done with it
        if (security != null) {
            // The cursor is released once every setting has been copied into fields.
            security.release();
        }
    }

    // close the current result set
    public void closeRS() {
        // A failed close is logged, and rs is cleared either way so readNextLine returns null
        // until another query runs.
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException sqlx) {
                printSQLEx(sqlx, "closeRS", -111, "Close");
            }
            rs = null;

        }
    }

    /**
     * Use with Squirel to facilitate execution of a statement.
     *
     * @param s  String passed to SQLBug for execution
     * @return Nug representing the results
     */

    public Nug execIt(String s) {
        Nug reply = null;
        // Squirrel parses the text; a null action label means no statement action was recognised,
        // and the method then returns null without running anything.
        Squirrel sqh = Squirrel.getInst();
        Nug actionLabel = sqh.setStatement(new Nug(s, lStatement));

        if (actionLabel != null) {
            if (sqh != null) {
                // Maps named in the statement are gathered and the Squirrel is prepared before the
                // two-argument execIt runs it; the Squirrel is released whether or not anything
                // ran.
                sqh.getMapsFromStatement();
                sqh.checkInit(this);
                reply = execIt(sqh, actionLabel);
            }
        }
        if (sqh != null) sqh.release();
        return reply;
    }

    /**
     * Use with Squirel to facilitate execution of a statement.
     *
     * @param sqh    Squirel units
     * @param actionLabel    Nug representing lquery or lupdate
     * @return Nug representing the results of insert or selection
     */

    public Nug execIt(Squirrel sqh, Nug actionLabel) {
        // Builds the statement for the action, loads its maps through factMap and runs them as the
        // total map set with no separate mapSet, so the main execIt falls back to the total maps
        // for column matching and uses the Squirrel's transformed set for fattenUp.
        sqh.addAction(actionLabel);
        sqh.checkInit(this);
        Nug st = sqh.getStatement();
        // Make a result map official later using Squirel functions
        Nug resMaps = new Nug("", lMaps);
        resMaps.insTail(sqh.getResultMap());
        Nug burp = factMap.factLoadMassMaps(sqh.getMaps());
        return execIt(st, null, null, burp, actionLabel, sqh.getTransset());

    }

    /**
     * @param sql  the Nug holding the sql statement
     * @return Nug representing the results
     */

    public Nug execIt(Nug sql) {
        // Runs the statement as a query with no maps, so processIt2 gets a null map set and
        // returns null while the result set stays open in rs.
        return execIt(sql, null, null, null, null, null);
    }

    /**
     * @param sql  the Nug holding the sql statement
     * @param mapSet  the Nug representing the list of modified maps
     * @param lineDefine  the Nug representing the desired returned envelope label
     * @param totalMaps  the total set of maps used
     * @return Nug representing the results
     */

    public Nug execIt(Nug sql,
                              Nug mapSet,        // The maps to walk though
                              Nug lineDefine,    // The return label
                              Nug totalMaps,     // The total map set
                              Nug theAct,        // The action like query or update
                              Nug transformedSet) {
        // Returns the column template from processIt2 for queries; null for updates, CREATE
        // statements and an unusable connection; and on a SQL error an Envelope Nug that holds the
        // previous retMsg at its head when that message has MessageDetails.
        Nug retSet = null;

        boolean create = false;

        String s = sql.eS();

        Nug hldRetMsg = null;

        Lug.buzz("SQLBug.execIt: ", s);

        // The counter, start time and map sets are recorded before the connection check, so
        // executions that fail still count and readNextLine later uses these map sets.
        incExecutions();
        lastExeTime = System.currentTimeMillis();
        lastMapSet = mapSet;
        transSet = (transformedSet == null) ? mapSet : transformedSet;

        try {
            // retMsg is swapped for a 2nd connect Nug only around the closed check and put back
            // before reconnecting, so connection errors land in the caller's train; if isClosed
            // itself throws, the catch below restores it and forces a close and reconnect.
            hldRetMsg = retMsg;
            retMsg = new Nug("2nd connect", lConnect);
            if (con == null || con.isClosed()) {
                retMsg = hldRetMsg;
                Lug.buzz("SQLBug", "Found a closed connection");
                attemptDeath();
                connectIt(retMsg);
            }
            retMsg = hldRetMsg;
        }
        catch (SQLException sqlx) {
            retMsg = hldRetMsg;
            attemptDeath();
            connectIt(retMsg);
            try {
                if (con != null && con.isClosed()) {
                }
            }
            catch (SQLException sqlx2) {
                if (logExceptions) printSQLEx(sqlx2, "execIt", -111, "2nd Connection");
            }
        }

        try {
            // The statement is created once per connection; attemptDeath clears it on reconnect so
            // a fresh one is made here, and without a connection the method returns null before
            // touching rs.
            if (stmt == null) {
                if (con == null || (stmt = con.createStatement()) == null) {
                    return null;
                }
            }
            // Only a null action or the exact lquery object counts as a query because the test is
            // identity; any other action Nug, even one with the same text, runs as an update.
            if (theAct == null || theAct == lquery) {
                // Maps are initialized first because initialize runs its own queries through
                // execIt, which replace rs, row and lineDef; the main query below then rebuilds
                // them.
                if (totalMaps != null) checkInit(totalMaps);

                lineDef = (lineDefine == null) ? lLine : lineDefine;
                count = 0;

                if (totalMaps != null) nctotalMaps.setColl(totalMaps);

                // CREATE is recognised as a leading keyword in any case after trimming, or as an
                // uppercase word with spaces on both sides elsewhere; create table t matches
                // through the first test. Such statements run through execute, leave rs null and
                // return null.
                if (s.indexOf(" CREATE ") >= 0 || s.trim().toUpperCase().startsWith("CREATE")) {
                    create = true;
                    if ( ! autoCommit) {
                    	con.setAutoCommit(false);
                    	con.setTransactionIsolation(java.sql.Connection.TRANSACTION_READ_COMMITTED);
                    }
                    stmt.execute(s);
                    if ( ! autoCommit) con.commit();
                    rs = null;
                }
                else {
                    if ( ! autoCommit) {
                    	con.setAutoCommit(false);
                    	con.setTransactionIsolation(java.sql.Connection.TRANSACTION_READ_COMMITTED);
                    }
                    rs = stmt.executeQuery(s);
                }

                // With no mapSet the total maps are used for column matching; if both are null
                // processIt2 logs a warning and returns null.
                if (mapSet == null) mapSet = totalMaps;

                if (rs != null) retSet = processIt2(mapSet, totalMaps);
            }
            else {
                if ( ! autoCommit) {
                	con.setAutoCommit(false);
                	con.setTransactionIsolation(java.sql.Connection.TRANSACTION_READ_COMMITTED);
                }
                // count becomes the affected-row count and retSet stays null.
                count = stmt.executeUpdate(s);
                if ( ! autoCommit) con.commit();
            }
        }

        catch (SQLException sqle) {
            // A failed CREATE returns null without logging or touching retMsg.
            if (create) return null;
            String ex = "Id" + id + "ExecuteUpdate: " + count;
            // When retMsg carries MessageDetails, the SQLState is appended there and retMsg is
            // placed at the head of the envelope, which then becomes retMsg, so each such error
            // wraps the previous train once more.
            if (retSet == null) retSet = new Nug("", Lug.really("Envelope"));
            if (logExceptions) printSQLEx(sqle, ex, -111, s);
            if (retMsg.getL(lMessageDetails) != null) {
                retMsg.getL(lMessageDetails).insTail(new Nug(sqle.getSQLState(), Lug.Really("SQLState")));
                retSet.insHead(retMsg);
                retMsg = retSet;
            }
            // Errors whose message contains this code force a close and reconnect, so the next
            // execution starts on a new connection.
            if (sqle.getMessage().indexOf("[PWS0005]") != -1) {
                attemptDeath();
                connectIt(retMsg);
            }
        }

        return retSet;
    }

     /**
     * @param sql  the sql statement
     * @param mapSet  the Nug representing the list of modified maps
     * @param lineDefine  the Nug representing the desired returned envelope label
     * @param totalMaps  the total set of maps used
     * @return Nug representing the results
     */

    public Nug execIt(String sql,
                              Nug mapSet,        // The maps to walk though
                              Nug lineDefine,    // The return label
                              Nug totalMaps,     // The total map set
                              Nug theAct,        // The action like query or update
                              Nug transformedSet) {
        Nug retSet = null;

        // Unlike the Nug overload this one has no CREATE handling, sends every query through
        // executeQuery and processIt2, leaves lastExeTime alone and logs errors whatever
        // logExceptions holds.
        String s = sql;
        Lug.buzz("SQLBug", "SQL = " + s);
        incExecutions();

        lastMapSet = mapSet;
        transSet = (transformedSet == null) ? mapSet : transformedSet;
        try {
            if (con.isClosed()) {
                Lug.buzz("SQLBug", "Found a closed connection");
                // connectIt stores this local Nug in the retMsg field, so after such a reconnect
                // later errors attach to it instead of the caller's train.
                Nug retMsg = new Nug("2nd connect", lConnect);
                attemptDeath();
                connectIt(retMsg);
            }
        }
        catch (SQLException sqlx) {
            if (logExceptions) printSQLEx(sqlx, "exec It", -111, "2nd Connection");
        }

        try {
            if (stmt == null) { stmt = con.createStatement(); }
            if (theAct == null || theAct == lquery) {
                if (totalMaps != null) checkInit(totalMaps);

                lineDef = (lineDefine == null) ? lLine : lineDefine;
                count = 0;

                if (totalMaps != null) nctotalMaps.setColl(totalMaps);


                if ( ! autoCommit) {
                	con.setAutoCommit(false);
                	con.setTransactionIsolation(java.sql.Connection.TRANSACTION_READ_COMMITTED);
                }
                rs = stmt.executeQuery(s);

                if (mapSet == null) mapSet = totalMaps;

                retSet = processIt2(mapSet, totalMaps);
            }
            else if (theAct != null) {
                // Any action other than the lquery object runs as an update and leaves retSet
                // null.
                if ( ! autoCommit) {
                	con.setAutoCommit(false);
                	con.setTransactionIsolation(java.sql.Connection.TRANSACTION_READ_COMMITTED);
                }
                count = stmt.executeUpdate(s);
                if ( ! autoCommit) con.commit();
            }
        }

        catch (SQLException sqle) {
            String ex = "Id: " + id + "executeUpdate: " + count;
            printSQLEx(sqle, ex, -111, s);
        }

        return retSet;
    }

    /**
     * @param ps  the PreparedStatement to use for the sql code
     * @param mapSet  the Nug representing the list of modified maps
     * @param lineDefine  the Nug representing the desired returned envelope label
     * @param totalMaps  the total set of maps used
     * @return Nug representing the results
     */

    public Nug execPS(PreparedStatement ps,
                              Nug mapSet,        // The maps to walk though
                              Nug lineDefine,    // The return label
                              Nug totalMaps,     // The total map set
                              Nug theAct,        // The action like query or update
                              Nug transformedSet) {
        Nug retSet = null;

        // Same routing as execIt, but the statement comes prepared from the caller, such as one
        // from getPS; autoCommit is not applied here and ps is not closed.
        incExecutions();

        lastMapSet = mapSet;
        transSet = (transformedSet == null) ? mapSet : transformedSet;

        try {
            if (con.isClosed()) {
                Lug.buzz("SQLBug", "Found a closed connection");
                Nug retMsg = new Nug("2nd connect", lConnect);
                attemptDeath();
                connectIt(retMsg);
            }
        }
        catch (SQLException sqlx) {
            printSQLEx(sqlx, "execPS", -111, "Prepared Connect");

        }

        try {
            if (theAct == null || theAct == lquery) {
                if (totalMaps != null) checkInit(totalMaps);

                lineDef = (lineDefine == null) ? lLine : lineDefine;
                count = 0;

                if (totalMaps != null) nctotalMaps.setColl(totalMaps);

                // The prepared statement's results become rs, replacing any result set an earlier
                // execution left open.
                rs = ps.executeQuery();

                if (mapSet == null) mapSet = totalMaps;

                retSet = processIt2(mapSet, totalMaps);
            }
            else if (theAct != null) {
                count = ps.executeUpdate();
            }
        }

        catch (SQLException sqle) {
            String ex = "Id: " + id + "executeUpdate: " + count;
            printSQLEx(sqle, ex, -111, "Prepared Statement");
        }

        return retSet;
    }

    // connect to the database stored in cfg
    int connectIt(Nug rMsg) {
        // Connects without a new message, keeping the current retMsg.
        return connectIt(rMsg, null);
    }

    // connect to the database stored in cfg
    public int connectIt(Nug rMsg, FormatXML formt) {
        // Returns 0 on success, -111 when the driver rejects the connection and no retry is
        // possible, and -124 when the driver class cannot be loaded and no security settings
        // exist.
        if (rMsg != null) retMsg = rMsg;

        connected = false;
        int rCode = 0;

        try {
            Lug.buzz("SQLBug", JDBCDriver);
            // Loading the driver class by name registers it with DriverManager before
            // getConnection runs.
            Class.forName(JDBCDriver);
            Lug.buzz("SQLBug", "Database: " + db + " User: " + user);
            // The suffix is appended to db itself, so later connections made without a new init
            // reuse the extended URL.
            if (db.indexOf("jdbc:as400:") > -1) {
            	db = db + " prompt=false";
            }
            // A blank password connects with the URL alone, leaving credentials to the URL or the
            // driver.
            if (password != null && password.trim().length() > 0) {
                con = DriverManager.getConnection(db, user, password);
            }
            else {
                con = DriverManager.getConnection(db);
            }
            connected = true;
        }
        catch (SQLException sqle) {
            // On failure the security settings are reloaded through init, which rebuilds db and
            // the credentials, and one retry is made whose return code becomes this call's result.
            Nug sn = FactCrossReference.getSecurity();

            if (sn != null && !reconnecting) {
                init(sn);
                reconnecting = true;
                rCode = connectIt(rMsg, formt);
                reconnecting = false;
            }
            else {
                setError(true);
                sqle.printStackTrace();
                String barf1 = "Conifguration Invalid" +
                        " Db: " + db +
                        " U: " + user +
                        " JDBCBase: " + JDBCBase;
                printSQLEx(sqle, barf1, -111, null);
                rCode = -111;
            }
        }
        catch (ClassNotFoundException enf) {
            // An unloadable driver class also reloads the security settings and connects again; on
            // that path this call returns 0.
            Nug sn = FactCrossReference.getSecurity();

            if (sn != null) {
                init(sn);
                connectIt(rMsg, formt);
            }
            else {
                setError(true);
                enf.printStackTrace();
                String barf0 = "JDBC Driver ClassNotFoundException" +
                        " JDBCDriver" + JDBCDriver + " : ";
                printSQLEx(null, barf0, -111, null);
                rCode = -124;
            }

        }

        return rCode;
    }


    // print the SQLException to the log file
    public void printSQLEx(SQLException e, String addMsg, int msgId, String statement) {
        // Builds a message with msgId linked to retMsg, adds the driver's error code and text when
        // an exception is given and then the statement text, and logs it at level 3 under retMsg's
        // Reference; e may be null, as connectIt passes for an unloadable driver class.
        String x = "SQLException: ";
        MsgHandler mh = FactMsgH.getMsgHandlerInst();
        Nug msg = mh.addMsg(msgId, addMsg, retMsg);

        if (e != null) {
            x += e.getErrorCode() + " : " + e.getMessage();
            mh.addMsgText(msg, x);
        }

        if (statement != null) {
            mh.addMsgText(msg, statement);
        }

        Log.addLog(3, msg, "SQLBug", retMsg == null ? null : retMsg.getL(lReference));

        if (addMsg != null) {
            Lug.buzz("SQLBug", addMsg);
        }
        Lug.buzz("SQLBug printSQLEx", retMsg, "");
        // The handler obtained from FactMsgH is released once the message is logged.
        mh.release();
    }

    // Add the SQL attibutes
    Nug addLabelAtt(Nug label, Nug attrib, int value) {
        // Adds the attribute to the label only when absent, so the first value wins: a label first
        // seen with Length 10 keeps 10 even if a later column reports 20. The existing or new
        // attribute is returned.
        Nug dbType;
        if ((dbType = label.getTellMe().getL(attrib)) == null) {
            dbType = new Nug(value, attrib);
            label.getTellMe().insTail(dbType);
        }
        return dbType;
    }

    // Add the SQL attibutes
    Nug addLabelAtt(Nug label, Nug attrib, String value) {
        // String form of the same first-value-wins rule.
        Nug dbType;
        if ((dbType = label.getTellMe().getL(attrib)) == null) {
            dbType = new Nug(value, attrib);
            label.getTellMe().insTail(dbType);
        }
        return dbType;
    }

    /**
    * Builds the description of the sql table columns into row
    *
    * @param map  the Nug representing the list of modified maps
    * @return always null; the column description is kept in row
    */

    public Nug XXXprocessIt(Nug map) {
        // Builds row from metadata, giving each column a typed empty value and attaching DbType,
        // Length, Fraction and ColLabel to the column's label rather than the column; when a map
        // is given, an entry whose text matches the label in any case supplies an Alias and Type.
        // It ends by pointing ncRow at row.
        int colCnt = 0;
        ResultSetMetaData rsmd = null;
        String st = new String("");
        byte[] ba = new byte[0];
        Date dt = new Date();

        NugCur nciNug = NugCur.getInst(map);

        try {
            rsmd = rs.getMetaData();
            colCnt = rsmd.getColumnCount();
            // The template's value is the table name of the first column; JDBC numbers columns
            // from 1.
            row = new Nug(rsmd.getTableName(1), lineDef);

            for (int i = 1; i <= colCnt; i++) {

                // This is the name used in the maps
                String colLab = rsmd.getColumnLabel(i); // does this ever return null?
                Nug lb = Lug.Really(colLab);

                // Add database type attributes
                addLabelAtt(lb, lDbType, rsmd.getColumnType(i));

                Nug cCol;   // The assigned column to the nug

                // Placeholder values by type: integer kinds 0, BIGINT 0L, decimal and floating
                // kinds 0.0, binary kinds an empty byte array, DATE the current time, others an
                // empty string. Length comes from precision for numbers and display size for text
                // and binary, Fraction from scale.
                switch (rsmd.getColumnType(i)) {
                    case java.sql.Types.BIT:
                        cCol = new Nug(0, lb);
                        addLabelAtt(lb, llength, 1);
                        break;
                    case java.sql.Types.TINYINT:
                        cCol = new Nug(0, lb);
                        addLabelAtt(lb, llength, rsmd.getPrecision(i));
                        break;

                    case java.sql.Types.BIGINT:
                        cCol = new Nug(0L, lb);
                        addLabelAtt(lb, llength, rsmd.getPrecision(i));
                        break;

                    case java.sql.Types.LONGVARBINARY:
                        cCol = new Nug(ba, lb);
                        addLabelAtt(lb, llength, rsmd.getColumnDisplaySize(i));
                        break;

                    case java.sql.Types.VARBINARY:
                        cCol = new Nug(ba, lb);
                        addLabelAtt(lb, llength, rsmd.getColumnDisplaySize(i));
                        break;

                    case java.sql.Types.BINARY:
                        cCol = new Nug(ba, lb);
                        addLabelAtt(lb, llength, rsmd.getColumnDisplaySize(i));
                        break;

                    case java.sql.Types.LONGVARCHAR:
                        cCol = new Nug(st, lb);
                        addLabelAtt(lb, llength, rsmd.getColumnDisplaySize(i));
                        break;

                    case java.sql.Types.NULL:
                        cCol = new Nug(0, lb);
                        break;

                    case java.sql.Types.CHAR:
                        cCol = new Nug(st, lb);
                        addLabelAtt(lb, llength, rsmd.getColumnDisplaySize(i));
                        break;

                    case java.sql.Types.NUMERIC:
                        cCol = new Nug(0.0, lb);
                        addLabelAtt(lb, llength, rsmd.getPrecision(i));
                        addLabelAtt(lb, lfraction, rsmd.getScale(i));
                        break;

                    case java.sql.Types.DECIMAL:
                        cCol = new Nug(0.0, lb);
                        addLabelAtt(lb, llength, rsmd.getPrecision(i));
                        addLabelAtt(lb, lfraction, rsmd.getScale(i));
                        break;

                    case java.sql.Types.INTEGER:
                        cCol = new Nug(0, lb);
                        addLabelAtt(lb, llength, rsmd.getPrecision(i));
                        break;

                    case java.sql.Types.SMALLINT:
                        cCol = new Nug(0, lb);
                        addLabelAtt(lb, llength, rsmd.getPrecision(i));
                        break;

                    case java.sql.Types.FLOAT:
                        addLabelAtt(lb, llength, rsmd.getPrecision(i));
                        addLabelAtt(lb, lfraction, rsmd.getScale(i));
                        cCol = new Nug(0.0, lb);
                        break;

                    case java.sql.Types.REAL:
                        cCol = new Nug(0.0, lb);
                        addLabelAtt(lb, llength, rsmd.getPrecision(i));
                        addLabelAtt(lb, lfraction, rsmd.getScale(i));
                        break;

                    case java.sql.Types.DOUBLE:
                        addLabelAtt(lb, llength, rsmd.getPrecision(i));
                        addLabelAtt(lb, lfraction, rsmd.getScale(i));
                        cCol = new Nug(0.0, lb);
                        break;

                    case java.sql.Types.VARCHAR:
                        cCol = new Nug(st, lb);
                        addLabelAtt(lb, llength, rsmd.getColumnDisplaySize(i));
                        break;

                    case java.sql.Types.DATE:
                        cCol = new Nug(dt, lb);
                        break;

                    case java.sql.Types.TIME:
                        cCol = new Nug(st, lb);
                        break;

                    case java.sql.Types.TIMESTAMP:
                        cCol = new Nug(st, lb);
                        break;

                    case java.sql.Types.OTHER:
                        cCol = new Nug(0, lb);
                        break;

                    case java.sql.Types.BLOB:
                        cCol = new Nug(ba, lb);
                        break;

                    default:
                        cCol = new Nug(st, lb);
                }
                row.insTail(cCol);

                addLabelAtt(lb, lcollabel, rsmd.getColumnLabel(i));

                // Find the map for this field
                if (map != null) {
                    boolean foundiNug = false;  // true when we find a matching attribute
                    Nug iNug;           // The iNug value of the current attribute

                    nciNug.clear();
                    while (foundiNug == false && (iNug = nciNug.getNext()) != null) {
                        if (iNug.eS().equalsIgnoreCase(lb.eS())) {
                            // The map entry's own label becomes the alias, so readNextLine with
                            // useAlias emits values under map names instead of column names.
                            Nug newAlias = new Nug(iNug.eLabel(), lalias);
                            lb.replL(newAlias);
                            Nug mtype;
                            if ((mtype = iNug.getL(ltype)) != null)
                                lb.getTellMe().replL(mtype);
                            iNug = null;
                        }
                    }
                }
            }
        }
        catch (SQLException ex) {
            printSQLEx(ex, null, -111, "get Metadata");
        }

        // Set the current column to the result
        if (ncRow != null) ncRow.release();
        // The previous row cursor is released before a new one is made over this template.
        ncRow = row == null ? null : NugCur.getInst(row);

        nciNug.release();

        return null;
    }

    /**
    * This is the new version of process it
    *
    * @param mapSet  the Nug representing the list of modified maps
    * @param totalMaps  the total set of maps used
    * @return Nug representing the description of the sql table columns
    */

    public Nug processIt2(Nug mapSet,
                                  Nug totalMaps) {
        // Builds the column template for the query in rs, which must already hold the result set.
        int colCnt = 0;
        ResultSetMetaData rsmd = null;
        Nug map = null;
        NugCur ncmap = null;    // To allow us to find column info from map maps
        NugCur nccol = NugCur.getInst();
        NugCur nctotMap = NugCur.getInst();
        NugCur ncTotalMaps = NugCur.getInst();
        NugCur nork = NugCur.getInst(); // nork recursive to find association
        NugCur ncmapSet = NugCur.getInst();
        String diagType = "No Diagnostics";

        // put some verification on this
        if (totalMaps != null) ncTotalMaps.setColl(totalMaps);

        // Without a map set there is nothing to match columns against, so the cursors taken above
        // are released and null is returned while rs stays open.
        if (mapSet == null) {
            Lug.buzz("SQLBug", "Warning process2 Null mapSet");
            nork.release();
            ncTotalMaps.release();
            nctotMap.release();
            ncmapSet.release();
            nccol.release();
            return null;
        }

        ncmapSet.setColl(mapSet);
        // Required for getting the table info
        try {
            rsmd = rs.getMetaData();
            colCnt = rsmd.getColumnCount();
            // The template's value is the column count; ncRow is rebuilt over it at once so
            // readNextLine walks this template.
            row = new Nug(colCnt, lineDef);

            // Set the current column to the result
            if (ncRow != null) ncRow.release();
            ncRow = row == null ? null : NugCur.getInst(row);

            for (int i = 1; i <= colCnt; i++) {

                diagType = "No Diag Type";
                // This is the name used in the maps
                String yucklb = rsmd.getColumnLabel(i); // does this ever return null?
                // A column labelled serialcolumn, in any case, ends the scan and leaves it and
                // every later column out of the template; since readNextLine reads by template
                // position, the kept leading columns still line up with their result positions.
                if (yucklb.equalsIgnoreCase("serialcolumn"))
                	break;
                Nug column;

                // ncmap keeps pointing at the map where the previous column was found, so columns
                // from the same map are found without rescanning the map set.
                if (ncmap != null) {
                    column = findColumn(yucklb, ncmap);
                }
                else {
                    column = null;
                }

                if (column == null) {
                    // check the maps
                    ncmapSet.clear();
                    // Otherwise each map in the map set is searched in order and the first with a
                    // matching entry wins.
                    while (column == null && (map = ncmapSet.getNext()) != null) {
                        if (ncmap == null)
                            ncmap = NugCur.getInst(map);
                        else
                            ncmap.setColl(map);
                        column = findColumn(yucklb, ncmap);

                    }
                    // If we still don't have a column check the total map list
                    if (column == null) {
                        // An unmatched column is added to the first map of the map set as a new
                        // entry named after it, so a result column QTY found nowhere becomes an
                        // entry QTY valued QTY; it also goes into the first total map when no
                        // total map already has it.
                        map = ncmapSet.getHead();

                        ncmap.setColl(map);
                        // Add a new column to the map ncmap is on the list
                        // after it is added nccol will be set to it
                        column = new Nug(yucklb, Lug.Really(yucklb));
                        ncmap.insTail(column);

                        Nug totColumn = null;   // The column in the total maps

                        if ( totalMaps != null) {
                            ncTotalMaps.clear();
                            Nug totMap;   // Current total maps map

                            while (totColumn == null && (totMap = ncTotalMaps.getNext()) != null) {
                                nctotMap.setColl(totMap);
                                totColumn = findColumn(yucklb, nctotMap);
                            }
                            if (totColumn == null) {
                                // Add a new column to the total maps
                                totMap = ncTotalMaps.getHead();
                                nctotMap.setColl(totMap);
                                nctotMap.insTail(column);
                            }
                        }
                    }
                }

                // The template holds the map column itself, so attributes added below stay on the
                // map for later queries.
                row.insTail(column);

                // Type data goes into the column's tellMe attributes, and only when no DbType is
                // there yet, so once a map column has been typed by one query later queries leave
                // its type, length and fraction unchanged.
                nccol.setColl(column.getTellMe());

                // Does this column have a type yet
                if (nccol.getL(lDbType) == null) {
                    // To restore the 1st gen model onto the returned data
                    // we add lDbType
                    nccol.insTail(new Nug(rsmd.getColumnType(i), lDbType));

                    // The column's Class entry and then every child of the column are copied into
                    // its attributes, so readNextLine and handleDataType find map settings on the
                    // template column.
                    Nug cl;
                    if ((cl = column.getL(lClass)) != null) {
                        nccol.insTail(cl);
                    }

                    // Get the new dm values added to the column
                    nork.setColl(column);
                    Nug whoYa;
                    while ((whoYa = nork.getNext()) != null) {
                        nccol.insTail(whoYa);
                    }

                    // Add the SQL attibutes
                    switch (rsmd.getColumnType(i)) {
                        // Length is the precision for numeric types and the display size for
                        // character and binary ones, BIT gets 1, and fractional numeric types add
                        // Fraction from the scale, so DECIMAL(11,2) gets Length 11 and Fraction 2;
                        // date, time, blob and NULL columns get only DbType.
                        case java.sql.Types.BIT:
                            nccol.insTail(new Nug(1, llength));
                            diagType = "BIT";
                            break;

                        case java.sql.Types.TINYINT:
                            nccol.insTail(new Nug(rsmd.getPrecision(i), llength));
                            diagType = "TINYINT";

                            break;

                        case java.sql.Types.BIGINT:
                            nccol.insTail(new Nug(rsmd.getPrecision(i), llength));
                            diagType = "BIGINT";

                            break;

                        case java.sql.Types.LONGVARBINARY:
                            nccol.insTail(new Nug(rsmd.getColumnDisplaySize(i), llength));
                            diagType = "LONGVARBINARY";

                            break;

                        case java.sql.Types.VARBINARY:
                            nccol.insTail(new Nug(rsmd.getColumnDisplaySize(i), llength));
                            diagType = "VARBINARY";

                            break;

                        case java.sql.Types.BINARY:
                            nccol.insTail(new Nug(rsmd.getColumnDisplaySize(i), llength));
                            diagType = "BINARY";

                            break;

                        case java.sql.Types.LONGVARCHAR:
                            nccol.insTail(new Nug(rsmd.getColumnDisplaySize(i), llength));
                            diagType = "LONGVARCHAR";

                            break;

                        case java.sql.Types.NULL:
                            diagType = "NULL";

                            break;

                        case java.sql.Types.CHAR:
                            nccol.insTail(new Nug(rsmd.getColumnDisplaySize(i), llength));
                            diagType = "CHAR";

                            break;

                        case java.sql.Types.NUMERIC:
                            nccol.insTail(new Nug(rsmd.getPrecision(i), llength));
                            nccol.insTail(new Nug(rsmd.getScale(i), lfraction));
                            diagType = "NUMERIC";

                            break;

                        case java.sql.Types.DECIMAL:
                            nccol.insTail(new Nug(rsmd.getPrecision(i), llength));
                            nccol.insTail(new Nug(rsmd.getScale(i), lfraction));
                            diagType = "DECIMAL";

                            break;

                        case java.sql.Types.INTEGER:
                            nccol.insTail(new Nug(rsmd.getPrecision(i), llength));
                            diagType = "INTEGER";

                            break;

                        case java.sql.Types.SMALLINT:
                            nccol.insTail(new Nug(rsmd.getPrecision(i), llength));
                            diagType = "SMALLINT";

                            break;

                        case java.sql.Types.FLOAT:
                            nccol.insTail(new Nug(rsmd.getPrecision(i), llength));
                            nccol.insTail(new Nug(rsmd.getScale(i), lfraction));
                            diagType = "FLOAT";

                            break;

                        case java.sql.Types.REAL:
                            nccol.insTail(new Nug(rsmd.getPrecision(i), llength));
                            nccol.insTail(new Nug(rsmd.getScale(i), lfraction));
                            diagType = "REAL";

                            break;

                        case java.sql.Types.DOUBLE:
                            nccol.insTail(new Nug(rsmd.getPrecision(i), llength));
                            nccol.insTail(new Nug(rsmd.getScale(i), lfraction));
                            diagType = "DOUBLE";

                            break;

                        case java.sql.Types.VARCHAR:
                            nccol.insTail(new Nug(rsmd.getColumnDisplaySize(i), llength));
                            diagType = "VARCHAR";

                            break;

                        case java.sql.Types.DATE:
                            diagType = "DATE";

                            break;

                        case java.sql.Types.TIME:
                            diagType = "TIME";

                            break;

                        case java.sql.Types.TIMESTAMP:
                            diagType = "TIMESTAMP";

                            break;

                        case java.sql.Types.OTHER:
                            // The Nug is made only so the column can be logged.
                            Nug cCol = new Nug(0, Lug.Really(yucklb));
                            Lug.buzz("Other data type", cCol, null);
                            diagType = "OTHER";

                            break;

                        case java.sql.Types.BLOB:
                            diagType = "BLOB";

                            break;

                        default:
                            diagType = "default";
                    }
                }
            }
        }
        catch (SQLException ex) {
            // On a metadata error the template and its cursor are dropped and null is returned.
            printSQLEx(ex, null, -111, "Column Data");
            row = null;
            if (ncRow != null) {
                ncRow.release();
                ncRow = null;
            }
        }
        // The cursors taken at the start are released before the template is returned.
        nork.release();
        ncTotalMaps.release();
        nctotMap.release();
        ncmapSet.release();
        if (ncmap != null) ncmap.release();
        nccol.release();
        return row;

    }

    /**
    * Read the next row from the result column
    *
    * @param useAlias  When true will replace the name with alias if it exists
    * @return Nug representing the next row
    */

    Nug readNextLine(boolean useAlias) {
        // Reads one result row and returns it as a line labelled lineDef, reshaped by fattenUp;
        // returns null when rs is null, when no row remains or when reading fails.
        Nug cr = null;
        Nug cCol = null;
        int colCnt = 0;
        Nug n = null;
        Nug dud = null;

        NugCur ncinsta = NugCur.getInst();

        if (rs == null) {
            return dud;
        }
        try {
            if (rs.next()) {
                cr = new Nug(count++, lineDef);
                ncRow.clear();  // set row cursor to the beginning

                // Add each element of the current row to the result envelope
                colCnt = 0;

                // Columns are read by their position in the template, which matches the result set
                // because processIt2 kept the leading columns in order.
                while ((cCol = ncRow.getNext()) != null) {
                    colCnt++;
                    Nug theLabel;

                    // if Alias is true and Alias is defined set theLabel to alias
                    if (useAlias == false || (theLabel = cCol.eLabel().getL(lalias)) == null) {
                        theLabel = cCol.eLabel();
                    }

                    String s;
                    // This empty Nug remains the value when a read inside a case fails and is
                    // caught there, so the line still gets an entry for the column.
                    n = new Nug("", theLabel);

                    // The DbType recorded by processIt2 picks the getter; a column without one
                    // yields -1 and falls to the default branch, which reads a trimmed string.
                    switch (cCol.getTA(lDbType, -1)) {
                        // Add the SQL attibutes
                        case java.sql.Types.BIT:
                            n = new Nug(rs.getInt(colCnt), theLabel);

                            break;

                        case java.sql.Types.TINYINT:
                            n = new Nug(rs.getInt(colCnt), theLabel);
                            break;

                        case java.sql.Types.BIGINT:
                            try {
                                long value = rs.getLong(colCnt);
                                n = new Nug(value, theLabel);
                            }
                            catch (SQLException inte) {
                                System.out.println("bigint failure:" + cCol.eSLabel() + inte.getSQLState() + inte.getMessage());
                            }
                            break;

                        case java.sql.Types.LONGVARBINARY:

                            // Raw bytes are kept unchanged.
                            n = new Nug(rs.getBytes(colCnt), theLabel);
                            break;

                        case java.sql.Types.VARBINARY:

                            // Bytes are decoded with the host code page, or cp037 when none is
                            // set, and only the first line of the decoded text is kept; an unknown
                            // charset is logged and leaves the empty value.
                            n = new Nug("", theLabel);
                            try {
                                InputStream is = new ByteArrayInputStream(rs.getBytes(colCnt));
                                n = new Nug("", theLabel);
                                InputStreamReader isr2 = null;
                                try {
                                    is = new ByteArrayInputStream(rs.getBytes(colCnt));
                                    if (cp != null && cp.length() > 0) {
                                        isr2 = new InputStreamReader(is, cp);
                                    }
                                    else {
                                        isr2 = new InputStreamReader(is, "cp037");
                                    }
                                    BufferedReader br = new BufferedReader(isr2);
                                    String dizzy = br.readLine();
                                    n.aS(dizzy);
                                    isr2.close();
                                    isr2 = null;
                                    is.close();
                                }
                                catch (UnsupportedEncodingException uee) {
                                    Lug.buzz("Ug");
                                }
                                catch (IOException ioe) {
                                    Lug.buzz("Didn't work");
                                }
                                if (isr2 != null) {
                                    BufferedReader br = new BufferedReader(isr2);
                                    String dizzy = br.readLine();
                                    n.aS(dizzy);
                                }

                            }
                            catch (UnsupportedEncodingException uee) {
                                Lug.buzz("Ug");
                            }
                            catch (IOException ioe) {
                                Lug.buzz("Didn't work");
                            }


                            break;

                        case java.sql.Types.BINARY:
                            n = new Nug("", theLabel);
                            try {
                                InputStream is = new ByteArrayInputStream(rs.getBytes(colCnt));
                                InputStreamReader isr;
                                // Same decoding as VARBINARY: cp or cp037, first line only, and
                                // the empty value when decoding cannot start.
                                if (cp != null && cp.length() > 0) {
                                    isr = new InputStreamReader(is, cp);
                                }
                                else {
                                    isr = new InputStreamReader(is, "cp037");
                                }

                                BufferedReader br = new BufferedReader(isr);
                                // Pull the first line off at this stage
                                String dizzy = br.readLine();
                                n.aS(dizzy);
                                isr.close();
                                is.close();
                            }
                            catch (UnsupportedEncodingException uee) {
                                Lug.buzz("Ug");
                            }
                            catch (IOException ioe) {
                                Lug.buzz("Didn't work");
                            }

                            break;

                        case java.sql.Types.LONGVARCHAR:
                            // Text columns are trimmed at both ends and a SQL NULL becomes an
                            // empty string.
                            if ((s = rs.getString(colCnt)) == null) {
                                s = "";
                            }
                            else {
                                s = s.trim();
                            }
                            n = new Nug(s, theLabel);
                            break;

                        case java.sql.Types.NULL:
                            n = new Nug(rs.getInt(colCnt), theLabel);
                            break;

                        case java.sql.Types.CHAR:
                            try {
                                // Only trailing blanks are removed, so leading alignment survives,
                                // and a SQL NULL becomes a single space.
                                if ((s = rs.getString(colCnt)) != null) {
                                    // Don't remove leading blanks
                                    n = new Nug(removeTrailingBlanks(s), theLabel);

                                }
                                else {
                                    n = new Nug(" ", theLabel);
                                }


                            }
                            catch (SQLException se) {
                                System.out.println("errorReadingString:" + cCol.eSLabel() + se.getSQLState() + se.getMessage());
                            }
                            break;

                        case java.sql.Types.NUMERIC:
                            // NUMERIC keeps full precision as BigDecimal text, and NULL gives an
                            // empty string.
                            BigDecimal bd = rs.getBigDecimal(colCnt);
                            n = new Nug(bd == null ? "" : bd.toString(), theLabel);
                            break;

                        case java.sql.Types.DECIMAL:
                            // DECIMAL is read by its recorded size: more than 14 digits or more
                            // than 7 fraction digits come back as trimmed text, which keeps every
                            // digit, any other fraction reads as double and no fraction as long.
                            // Length 15 Fraction 2 gives text, Length 9 Fraction 2 a double,
                            // Length 9 Fraction 0 a long.
                            Nug len = cCol.getTellMe().getL(llength);
                            Nug prec = cCol.getTellMe().getL(lfraction);

                            if ((len != null && len.eI() > 14)
                                    || (prec != null && prec.eI() > 7)) {

                                String bigun = rs.getString(colCnt);
                                if (bigun != null)
                                    bigun = bigun.trim();
                                n = new Nug(bigun, theLabel);
                            }

                            else if (prec != null && prec.eI() > 0) {

                                n = new Nug(rs.getDouble(colCnt), theLabel);

                            }
                            else {
                                n = new Nug(rs.getLong(colCnt), theLabel);
                            }
                            break;

                        case java.sql.Types.INTEGER:
                            try {
                                n = new Nug(rs.getInt(colCnt), theLabel);
                            }
                            catch (SQLException ie) {
                                System.out.println("errorReadingInteger:" + cCol.eSLabel() + ie.getSQLState() + ie.getMessage());
                            }

                            break;

                        case java.sql.Types.SMALLINT:
                            n = new Nug(rs.getInt(colCnt), theLabel);
                            break;

                        case java.sql.Types.FLOAT:
                            n = new Nug(rs.getDouble(colCnt), theLabel);
                            break;

                        case java.sql.Types.REAL:
                            n = new Nug(rs.getDouble(colCnt), theLabel);

                            break;

                        case java.sql.Types.DOUBLE:
                            try {
                                n = new Nug(rs.getDouble(colCnt), theLabel);
                            }
                            catch (SQLException e) {
                                System.out.println("errorReadingDouble;" + cCol.eSLabel() + e.getSQLState() + e.getMessage());
                            }

                            break;

                        case java.sql.Types.VARCHAR:
                            if ((s = rs.getString(colCnt)) == null) {
                                s = "";
                            }
                            else {
                                s = s.trim();
                            }
                            n = new Nug(s, theLabel);

                            break;

                        case java.sql.Types.DATE:
                            // getDate returns null for SQL NULL, and that null is passed on as the
                            // value.
                            n = new Nug(rs.getDate(colCnt), theLabel);
                            break;

                        case java.sql.Types.TIME:
                            // TIME and TIMESTAMP are kept as their standard text form, and NULL
                            // becomes an empty string.
                            java.sql.Time tm = rs.getTime(colCnt);
                            n = new Nug(tm == null ? "" : tm.toString(), theLabel);

                            break;

                        case java.sql.Types.TIMESTAMP:
                            java.sql.Timestamp ts = rs.getTimestamp(colCnt);
                            n = new Nug(ts == null ? "" : ts.toString(), theLabel);
                            break;

                        case java.sql.Types.OTHER:
                            n = new Nug(rs.getInt(colCnt), theLabel);
                            break;

                        case java.sql.Types.BLOB:
                            try {
                                // The whole blob is copied into a byte array; Blob positions start
                                // at 1 and the length is cast to int.
                                java.sql.Blob bl = rs.getBlob(colCnt);
                                if (bl != null) {
                                    long bllen = bl.length();
                                    byte[] b = bl.getBytes((long) 1, (int) bllen);
                                    n = new Nug(b, theLabel);
                                }
                                else {
                                    n = new Nug("", theLabel);
                                }
                            }
                            catch (SQLException be) {
                                System.out.println("errorReadingBlob ;" + be.getSQLState() + be.getMessage());
                            }
                            break;

                        default:
                            if ((s = rs.getString(colCnt)) == null) {
                                s = "";
                            }
                            else {
                                s = s.trim();
                            }
                            n = new Nug(s, theLabel);
                    }

                    // After the value is added, the template column's Index and Useage instance
                    // attributes are copied onto it so mapLevelSearch in handleDataType can tell
                    // repeated labels apart.
                    cr.insTail(n);

                    // Get the rest of the instantiated attributes
                    ncinsta.setColl(cCol.getInstaTellMe());

                    Nug cins;
                    while ((cins = ncinsta.getNext()) != null) {
                        if (cins.eLabel() == lindex
                     || cins.eLabel() == luseage) {
                            n.setIA(cins);
                        }
                    }
                }
            }
            else {
                // Running out of rows closes the result set and returns null, which ends the
                // readRows loops.
                rs.close();
            }
        }
        catch (SQLException ex) {
            Lug.buzz("SQLBug:" + ex.getMessage(), cCol, "Col");
            printSQLEx(ex, null, -111, "Read next line");
        }

        // Only a line actually read is reshaped, using the map set of the latest execution.
        dud = (cr != null) ? fattenUp(lastMapSet, cr) : null;

        ncinsta.release();
        return dud;
    }

    /**
    * Remove Trailing blanks from a string
    *
    * @param buffer  the string to prune
    * @return String  the pruned string
    */

    public String removeTrailingBlanks(String buffer) {
        // Scans back from the end to the last character that is not a space (code 32); tabs and
        // other whitespace count as content. AB followed by two spaces gives AB, while a string of
        // only spaces or an empty string comes back unchanged because pos stays -1.
        boolean done = false;
        int pos = -1;
        for (int i = buffer.length() - 1; !done && i >= 0; i--) {
            char c = buffer.charAt(i);
            int k = (int) c;
            if (k != 32) {
                done = true;
                pos = i;
            }
        }
        if (pos > -1)
            return buffer.substring(0, pos + 1);
        else
            return buffer.toString();
    }

    /**
    * Read the remaining rows from the result column
    *
    * @return long  the number of rows read
    */

    public synchronized long readRows() {
        // Starts a new collection on each call, synchronized on this instance, and appends every
        // remaining line; it returns count, the rows read since the query ran, not only in this
        // call.
        curColl = new Nug("", lmessage);
        Nug theRow;

        while ((theRow = readNextLine(true)) != null) { // true: use alias
            curColl.insTail(theRow);
        }
        return count;
    }

    /**
    * @param retMsg Nug representing the return train which receices the values
    * @return long  the number of rows read
    */

    public long readRows(Nug retMsg) {
        // Appends lines to the caller's train and returns count like the no-argument form, so
        // after an earlier call that read 2 rows, reading 3 more returns 5.
        Nug theRow;
        while ((theRow = readNextLine(true)) != null) { // true: use alias
            retMsg.insTail(theRow);
        }
        return count;
    }

    /**
    * @param retMsg Nug representing the return train which receices the values
    * @param rowCnt long representing the number of rows to read
    * @return long  the number of rows read
    */

    public long readRows(Nug retMsg, long rowCnt) {
        // Returns the rows read in this call: asking for 10 with 4 left appends 4 and returns 10 -
        // 6 = 4, and a rowCnt of 0 or less reads nothing.
        long orgCnt = rowCnt;

        Nug theRow;
        while (rowCnt > 0 && (theRow = readNextLine(true)) != null) { // true: use alias
            retMsg.insTail(theRow);
            rowCnt--;

        }

        return orgCnt - rowCnt;
    }

    /**
    * @param toClass  Nug representing the class created for the objects list
    */

    long readObjRows(Nug toClass) {
        // Builds one key per row from values read without aliases; count is reset first, so the
        // return is the number of rows read in this call.
        objColl = new Nug("", lmessage);
        Nug theRow;
        Nug c;  // current element of Row
        String tmp;     // key String
        count = 0;
        int keyCnt = 0;

        while ((theRow = readNextLine(false)) != null) {
            // Build the key
            c = theRow.getHead();
            // The key joins each column's eS result with underscores, then adds a bar and
            // toClass's eS result, so results A and 12 with class Cust give A_12|Cust.
            tmp = "";
            keyCnt = 0;
            while (c != null) {
                if (keyCnt++ > 0) tmp += "_";
                tmp += c.eS();

                c = theRow.getNext();
            }

            tmp += "|" + toClass.eS();

            // Now add the object
            Nug curObj = new Nug(tmp, lobject);

            objColl.insTail(curObj);
        }

        return count;
    }

    /**
    * @param cStm  the Nug containing the statement
    * @param myIn  Nug containing the key
    * @return String representing the sql statement
    */

    String crtSql(Nug cStm, Nug myIn) {

        // Builds SELECT from the Field of each Alias entry in cStm, or SELECT * when none has one;
        // FROM uses cStm's eS result, and a key's underscore-separated parts are paired in order
        // with the template columns, so key A_12 with columns CUST and ID gives WHERE CUST='A' AND
        // ID='12'.
        String t = null;        // The SQL string to return

        NugCur ncAtt = NugCur.getInst(cStm);   // Current attribute

        int cnt = 0;
        String inst = null;     // The instance of the iNug Object

        int startString = 0;

        String pub = null;

        Nug cAtt = null;
        Nug cField;

        // Generate the select statement
        // look for alias in the statement
        while ((cAtt = ncAtt.getNext()) != null) {
            if (cAtt.eLabel() == lalias && (cField = cAtt.getL(lfield)) != null) {
                if (cnt == 0) { //tak one
                    t = "SELECT ";
                }
                else {
                    t += ", ";
                }

                t += cField.eS();
                cnt++;
            }
        }

        // None were found lets select na
        if (cnt == 0) t = "SELECT * ";

        // Add the table
        t += " FROM ";
        t += cStm.eS() + " ";

        // Check for a key
        if ((myIn) != null) {
            inst = myIn.eS();
            cnt = 0;
            startString = 0;
            ncAtt.setColl(row);

            // Pairing stops when the key parts or the template columns run out, so a shorter key
            // tests only the leading columns.
            while (startString < inst.length() &&
                    (cAtt = ncAtt.getNext()) != null) {
                if (cnt == 0) {
                    t += " WHERE ";
                }
                else {
                    t += " AND ";
                }
                t += cAtt.eLabel().eS() + "=";

                t += "\'";
                // Remember the parser should've setm and s, for us
                // by converting to SQL we won't be able to tell them apart
                // later so we have to do it here.

                int curLen;

                if ((curLen = inst.indexOf("_", startString)) < 0)
                    curLen = inst.length();

                pub = inst.substring(startString, curLen);
                // Each part goes through getSQLStr so an apostrophe inside a key value is doubled
                // and stays inside the quotes.
                t += getSQLStr(pub);

                // Remember the _
                startString = curLen + 1;

                t += "\'";
                cnt++;
            }
        }

        ncAtt.release();

        return t;
    }

    // Try to terminate the rs stmt and connection
    void attemptDeath() {
        // Closes the result set, statement and connection in that order, logging failures and
        // clearing each field anyway, so the next execution builds a new statement on a new
        // connection.
        closeRS();
        if (stmt != null) {
            try {
                stmt.close();
            }
            catch (SQLException ex) {
                printSQLEx(ex, "attemptDeath", -111, "Close Statement");
            }
            stmt = null;
        }

        if (con != null) {
            try {
                con.close();
            }
            catch (SQLException ex) {
                printSQLEx(ex, "attemptDeath", -111, "Connection Close");
            }
            con = null;
        }
    }

    // Get the first value of the set
    Nug first(Nug what) {
        // Returns a childless copy of objColl whose value is set from lFirst and which holds
        // objColl's first key, or null before readObjRows has run.
        Nug r = null;
        if (objColl != null) {
            r = objColl.cloneNoKids();
            r.aS(lFirst.eS());
            r.insTail(objColl.getHead());
        }

        return r;
    }

    // Get the next value of the set
    Nug next(Nug what) {
        // Same shape as first, but holds whatever objColl.getNext yields, so first and next share
        // objColl's own position.
        Nug r = null;
        if (objColl != null) {
            r = objColl.cloneNoKids();
            r.aS(lnext.eS());
            r.insTail(objColl.getNext());
        }

        return r;
    }


    /**
    * Modified version of readRows to strip result information locations out
    * @param retMsg Nug representing the return train which receices the values
    * @return long    the length of the result set
    */

    long readRowsStrip(Nug retMsg) {
        // Flattens lines: every value of every line goes straight into retMsg without its line
        // wrapper, and count is reset, so 3 rows of 4 values append 12 entries and return 3.
        Nug theRow, cEle;  // current element in the row
        count = 0;

        while ((theRow = readNextLine(true)) != null) { // true: use alias
            // Add each attibute to the result instead of the line
            // remove the map attibutes we don't need

            cEle = theRow.getHead();

            while (cEle != null) {
                retMsg.insTail(cEle);

                cEle = theRow.getNext();
            }
        }

        return count;
    }

    /**
     * Searches by case-insensitive comparison of each entry's eS result with the column label: all
     * direct children are checked first, then each child's subtree in order, and the first match
     * wins; null when nothing matches.
     */
    public Nug findColumn(String yucklb, NugCur ncLevel) {
        Nug column = null;
        Nug cCol;
        NugCur nork = NugCur.getInst();

        // check the column
        ncLevel.clear();

        while (column == null &&
                (cCol = ncLevel.getNext()) != null) {
            if (cCol.eS().equalsIgnoreCase(yucklb))
                column = cCol;
        }

        // check what's below
        if (column == null) {
            ncLevel.clear();
            while (column == null &&
                    (cCol = ncLevel.getNext()) != null) {
                nork.setColl(cCol);
                column = findColumn(yucklb, nork);
            }
        }

        nork.release();
        return column;
    }

    /**
    * Transfer elements of a column into a Nug based upon instructions
    *  from a map set or total map set
    * @param mapSet Nug representing the maps to check
    * @param theLine Nug representing the line to transfer
    * @return Nug representing the modified line
    */

    public Nug fattenUp(Nug mapSet, Nug theLine) {
        // Returns theLine unchanged when no map set applies; otherwise fills a childless copy by
        // handing each entry of transSet to handleDataType, so line columns no map entry asks for
        // are left out. mapSet only decides whether mapping happens, transSet decides what is
        // copied.
        Nug fat = theLine.cloneNoKids();
        if (mapSet == null) return theLine;
        if (theLine == null) return null;

        Nug mapCol;
        NugCur ncmap = NugCur.getInst(transSet); // NugCur for the map set
        while ((mapCol = ncmap.getNext()) != null) {
            handleDataType(mapCol, fat, theLine, false);
        }
        ncmap.release();
        return fat;
    }

    /**
    * Handles the identified data type of the transfer action
    * @param mapCol Nug representing the map column
    * @param fat Nug representing the destination
    * @param theLine Nug representing the line to transfer
    */

    void handleDataType(Nug mapCol, Nug fat, Nug theLine, boolean unUnder) {
        // Moves one map entry's data from theLine into fat according to its Class, matched in any
        // case: datatype groups child entries, the date and time classes format values, Quantity
        // and Amount add value, decimals, sign and defaults, the model class swaps in a matching
        // atom, Default adds a fixed value, and an entry without Class is copied by label, index
        // and usage.
        Nug lineCol;    // The line column that matches mapCol
        Nug littleFat;  // Lil off shoot of fat
        Nug aClass;     // Class found
        NugCur nctheLine = NugCur.getInst();
        NugCur ncac = NugCur.getInst(); // NugCur for the atomizer
        Nug foundIt = null;
        NugCur ncmapCol = NugCur.getInst(mapCol);

        if ((aClass = ncmapCol.getL(lclass)) != null) {

            // A datatype entry collects its children into a copy of itself, recursing for each,
            // and the copy is added to fat only when at least one child produced something.
            if (aClass.eS().equalsIgnoreCase("datatype")) {
                // Check to see if any exist then add it
                ncmapCol.clear();
                littleFat = mapCol.cloneNoKids();
                while ((aClass = ncmapCol.getNext()) != null) {
                    handleDataType(aClass, littleFat, theLine, true);
                }

                // Check for a qualifier
                Nug qualifier;

                if ((qualifier = littleFat.getHead()) != null) {
                    fat.insTail(littleFat);
                }
            }
            else if (aClass.eS().equalsIgnoreCase("BPCSDate")) {
                // We need format too
                Nug format = aClass.getL(lFormat);
                Nug externalFormat = aClass.getL(lExternalFormat);

                // bing is the line column's eL result when no Format is given, 1 as a parse flag
                // when one is, and 0 when the line lacks the column, in which case a new 0-valued
                // Nug under the map label takes the column's place.
                long bing;
                if ((lineCol = theLine.getL(mapCol.eLabel())) != null) {
                    if (format == null)
                        bing = lineCol.eL();
                    else bing = 1;
                }
                else {
                    lineCol = new Nug(0, mapCol.eLabel());
                    bing = 0;
                }

                // See if datetime exists
                Nug qualifier;
                // When handleAssociate passes in a Nug already classed DateTime, the date is
                // written into it; otherwise the line column is added to fat and classed DateTime
                // so associated entries can complete the same Nug.
                if ((qualifier = fat.getTellMe().getL(lclass)) != null
                        && qualifier.eS().equalsIgnoreCase("DateTime")) {
                    littleFat = fat;
                }
                else {
                    littleFat = lineCol;
                    fat.insTail(littleFat);
                    littleFat.getTellMe().replL(new Nug("DateTime", lclass));
                }

                if (format == null) {
                    littleFat.aType("", 2);
                }

                littleFat.aType(littleFat.eS(), 2);

                handleAssociate(ncmapCol, littleFat, theLine);

                // Format the date
                if (bing > 0) {
                    if (dateFormatter == null)
                        dateFormatter = new SimpleDateFormat();

                    if (gc == null)
                        gc = new GregorianCalendar();

                    // Without Format the number's digits are read as year (first four), month
                    // (next two) and day (next two), each 0 when the digits run short; the month
                    // is reduced by 1 because Calendar months count from 0.
                    if (format == null) {
                        String razz = Long.toString(bing);
                        String year = razz.length() >= 4 ? razz.substring(0, 4) : "0";
                        String month = razz.length() >= 6 ? razz.substring(4, 6) : "0";
                        String day = razz.length() >= 8 ? razz.substring(6, 8) : "0";

                        int iy = Integer.parseInt(year);
                        int im = Integer.parseInt(month);
                        int id = Integer.parseInt(day);

                        gc.set(iy, im - 1, id, 0, 0, 0);
                    }
                    else {
                        // With Format the line text is parsed with that pattern, or the current
                        // date is used for empty text, and the time of day is zeroed.
                        dateFormatter.applyPattern(format.eS());

                        Date cDate;
                        if (lineCol.eS().equals("")) {
                            cDate = new Date();
                        }
                        else {
                            cDate = dateFormatter.parse(lineCol.eS(), new ParsePosition(0));
                        }

                        gc.setTime(cDate);

                        //  Set hrs min and sec to 0 for pure date
                        gc.set(gc.HOUR_OF_DAY, 0);
                        gc.set(gc.MINUTE, 0);
                        gc.set(gc.SECOND, 0);
                    }

                    Date theDate = gc.getTime();

                    if (dateFormatter == null)
                        dateFormatter = new SimpleDateFormat();

                    // Without Format and with existing text on the target, that text follows the
                    // date in yyyy-MM-dd form, joining the date with a time written earlier;
                    // otherwise the date is written with ExternalFormat or yyyy-MM-dd HH:mm:ss.
                    if (format == null && !littleFat.eS().equals("")) {
                        dateFormatter.applyPattern("yyyy-MM-dd");
                        String pixie = dateFormatter.format(theDate) + " " + littleFat.eS();
                        littleFat.aS(pixie);
                    }
                    else {
                        if (externalFormat != null) {
                            dateFormatter.applyPattern(externalFormat.eS());
                        }
                        else {
                            dateFormatter.applyPattern("yyyy-MM-dd HH:mm:ss");
                        }
                        littleFat.aS(dateFormatter.format(theDate));
                    }
                }
                else {
                    // The date doesn't exist yet but we have
                    // to set a reasonable time on the date field
                    // so it can survive a dbase insert
                    int id = 0;
                    int im = 0;
                    int iy = 0;
                    // The following is poor programming practice and should be
                    // corrected if date formats ever go outside the range 0000-00-00
                    if (littleFat.eS().equals("")) {
                        littleFat.aS("0000-00-00 00:00:00");
                    }
                    else {
                        littleFat.aS("0000-00-00 " + littleFat.eS());
                    }
                }

            }
            else if (aClass.eS().equalsIgnoreCase("BpcsTime")) {
                long bing;
                // bing is the time column's eL result, or 0 with a new 0-valued Nug under the map
                // label when the line lacks the column.
                if ((lineCol = theLine.getL(mapCol.eLabel())) != null) {
                    bing = lineCol.eL();
                    Lug.buzz("SQLBug", "Bing time " + bing);
                }
                else {
                    bing = 0;
                    lineCol = new Nug(0, mapCol.eLabel());  // In case the data contains no value for the time column
                }

                // See if datetime exists
                Nug qualifier;
                if ((qualifier = fat.getTellMe().getL(lclass)) != null
                        && qualifier.eS().equalsIgnoreCase("DateTime")) {
                    littleFat = fat;
                }
                else {
                    littleFat = lineCol;
                    fat.insTail(littleFat);
                    littleFat.getTellMe().replL(new Nug("DateTime", lclass));
                }

                // Format the time
                int ihou;
                int imin;
                int isec;
                if (bing > 0) {
                    // The number is left-padded to six digits and split as HHmmss: 93005 becomes
                    // 093005, giving 9, 30 and 5 and the text 09:30:05; only the first six digits
                    // are read when there are more.
                    String razz = Long.toString(bing);

                    // Add in leading zeros where needed
                    while (razz.length() < 6)
                        razz = "0" + razz;

                    String hou = razz.length() >= 2 ? razz.substring(0, 2) : "0";
                    String min = razz.length() >= 4 ? razz.substring(2, 4) : "0";
                    String sec = razz.length() >= 6 ? razz.substring(4, 6) : "0";

                    ihou = Integer.parseInt(hou);
                    imin = Integer.parseInt(min);
                    isec = Integer.parseInt(sec);
                }

                else {
                    ihou = imin = isec = 0;
                }

                // A zero or absent time is written directly as 00:00:00; the calendar is used only
                // to format non-zero times.
                if (ihou == 0 && imin == 0 && isec == 0) {
                    littleFat.aType("00:00:00", 2);
                }

                else {
                    if (gc == null)
                        gc = new GregorianCalendar();

                    // Year, month and day are set to 0 because only the HH:mm:ss part is
                    // formatted.
                    gc.set(0, 0, 0, ihou, imin, isec);
                    Date theDate = gc.getTime();

                    if (dateFormatter == null)
                        dateFormatter = new SimpleDateFormat();

                    dateFormatter.applyPattern("HH:mm:ss");
                    String pixie = dateFormatter.format(theDate);
                    littleFat.aType(pixie, 2);
                }

                // Associated entries write into the same DateTime Nug, so an associated date can
                // complete it.
                handleAssociate(ncmapCol, littleFat, theLine);
            }
            else if (aClass.eS().equalsIgnoreCase("Quantity")) {
                // Quantity moves the line column into fat, replaces its class and adds NumOfDec,
                // Value, Sign and either associated entries or a default UOM named after the map
                // label; nothing is added when the line lacks the column.
                if ((lineCol = theLine.getL(mapCol.eLabel())) != null) {
                    // Work this
                    fat.insTail(lineCol);
                    lineCol.getTellMe().replL(aClass);
                    Nug qualifier = new Nug(mapCol.eLabel().eS(), lqualifier);

                    Nug type;
                    // see if we need to shift depending upon fraction
                    int fract = 0;
                    Nug tmp;
                    // Value depends on the map entry's Fraction: with Fraction f above 0 the line
                    // value's decimal point moves right f places, so 12.5 with Fraction 2 gives
                    // 1250; 0 or less keeps the line column's text; no Fraction uses the map
                    // entry's eS result. Text BigDecimal cannot parse throws
                    // NumberFormatException, which is not caught here.
                    if ((tmp = mapCol.getTellMe().getL(lfraction)) != null) {
                        fract = tmp.eI();
                        // We have fraction instance lets use lineCol to avoid
                        // the tmp potential mess

                        if (fract > 0) {
                            BigDecimal bd = new BigDecimal(lineCol.eS());
                            bd = bd.movePointRight(fract);
                            tmp = new Nug(bd.toString());
                        }
                        else {
                            tmp = lineCol;
                        }
                    }
                    else {
                        tmp = mapCol;
                    }

                    lineCol.insTail(new Nug(Integer.toString(fract), lnumOfDec));
                    lineCol.insTail(new Nug(tmp.eS(), lvalue));

                    // Sign comes from the map entry, or the + default.
                    if ((type = ncmapCol.getL(lsign)) == null) {
                        type = defSign;
                    }

                    lineCol.insTail(type);

                    int assCnt = handleAssociate(ncmapCol, lineCol, theLine);

                    // Check atrributes. If none were found then we add default
                    if (assCnt == 0) {
                        // The default unit applies only when Associate lists nothing, whether or
                        // not listed entries were found.
                        lineCol.insTail(new Nug(qualifier.eS(), lUOM));
                    }
                }
            }

            else if (aClass.eS().equalsIgnoreCase("Amount")) {
                // Amount follows the Quantity steps and also adds Type, TRANSACTIONAL by default,
                // and DrCr, a blank by default, with Currency named after the map label when
                // Associate lists nothing.
                if ((lineCol = theLine.getL(mapCol.eLabel())) != null) {
                    // Work this
                    fat.insTail(lineCol);
                    lineCol.getTellMe().replL(aClass);
                    Nug qualifier = new Nug(mapCol.eLabel().eS(), lqualifier);
                    // Improve this later
                    Nug type;
                    if ((type = ncmapCol.getL(ltype)) == null) {
                        type = defType;
                    }
                    lineCol.insTail(type);

                    // see if we need to shift depending upon fraction
                    int fract = 0;
                    Nug tmp;
                    if ((tmp = mapCol.getTellMe().getL(lfraction)) != null) {
                        fract = tmp.eI();
                        // We have fraction instance lets use lineCol to avoid
                        // the tmp potential mess

                        if (fract > 0) {
                            BigDecimal bd = new BigDecimal(lineCol.eS());
                            bd = bd.movePointRight(fract);

                            tmp = new Nug(bd.toString());
                        }
                        else {
                            tmp = lineCol;
                        }
                    }
                    else {
                        tmp = mapCol;
                    }

                    lineCol.insTail(new Nug(Integer.toString(fract), lnumOfDec));
                    lineCol.insTail(new Nug(tmp.eS(), lvalue));

                    if ((type = ncmapCol.getL(lsign)) == null) {
                        type = defSign;
                    }

                    lineCol.insTail(type);

                    if ((type = ncmapCol.getL(ldrCr)) == null) {
                        type = defDrCr;
                    }

                    lineCol.insTail(type);

                    int assCnt = handleAssociate(ncmapCol, lineCol, theLine);

                    // Check atrributes. If none were found then we add default
                    if (assCnt == 0) {
                        type = lineCol.insTail(new Nug(qualifier.eS(), lcurrency));
                    }
                }
            }
            else if (aClass.eS().equalsIgnoreCase("BpcsModel")) {
                // The line column is found by the map entry's label, Index and Useage; the class's
                // children are then scanned for the first whose matching instance attribute equals
                // the line value in any case, and that child's eS result is applied through
                // aOrgType. The line column is added to fat whether or not a match was found.
                ncac.setColl(aClass);
                foundIt = null;
                nctheLine.setColl(theLine);

                if ((lineCol = mapLevelSearch(ncmapCol.getColl().eLabel(), nctheLine, ncmapCol.getColl().getIA(lindex), ncmapCol.getColl().getIA(luseage))) != null) {
                    Lug.buzz("Field", ncmapCol.getColl(),"");
                    Lug.buzz("BpcsModel", lineCol, "");
                    // It's a single value not a collection so
                    // lets check the atom section akin to the map section
                    Nug v;
                    while (foundIt == null && (v = ncac.getNext()) != null) {
                        if (v.getIA(lBpcsValue, "").equalsIgnoreCase(lineCol.eS())) {
                            foundIt = v;
                        }
                    }

                    if (foundIt != null) {
                        Lug.buzz("Assigning Atom ", foundIt.eS());
                        lineCol.aOrgType(foundIt.eS(), 2);
                        Lug.buzz("Nuglet equals ", lineCol.eS());
                    }
                    else {
                        Lug.buzz("Could not find Atom " + lineCol.eS());
                    }
                    fat.insTail(lineCol);
                }
            }

            else if (aClass.eS().equalsIgnoreCase("Default")) {
                // Work this when we determine the vision
                if (aClass.getL(lPathDefinition) != null) {
                    // Default entries produce a value only when they carry PathDefinition: a new
                    // Nug holding the class's Value, labelled like the map entry and tagged with
                    // the path as an instance attribute.
                    nctheLine.setColl(theLine);

                    lineCol = new Nug(aClass.getL(lvalue).eS(),
                                              Lug.Really(mapCol.eLabel().eS()));

                    lineCol.setIA(lPathDefinition, aClass.getL(lPathDefinition).eS());

                    fat.insTail(lineCol);
                }
            }
            else {
                // Unknown classes are logged and add nothing.
                Lug.buzz("SQLBug", "bad class = " + aClass.eS());
            }
        }
        else {
            // Without a Class, the line column with the map entry's label, Index and Useage is
            // found at any depth and added to fat, tagged with the entry's PathDefinition when
            // present.
            nctheLine.setColl(theLine);

            if ((lineCol = mapLevelSearch(ncmapCol.getColl().eLabel(), nctheLine, ncmapCol.getColl().getIA(lindex), ncmapCol.getColl().getIA(luseage))) != null) {

                unUnder = false;
                if (unUnder) {
                    String bif = lineCol.eLabel().eS();
                    int underDog = bif.indexOf("_");
                     if (underDog > 0) {
                        lineCol = new Nug(lineCol.eS(),
                                                  Lug.Really(bif.substring(0, underDog)));

                        Nug index;
                        if ((index = ncmapCol.getColl().getIA(lindex)) != null) {
                            lineCol.setIA(index);
                        }
                        if ((index = ncmapCol.getColl().getIA(luseage)) != null) {
                            lineCol.setIA(index);
                        }
                    }
                }

                if (ncmapCol.getL(lPathDefinition) != null) {
                    lineCol.setIA(lPathDefinition, ncmapCol.getL(lPathDefinition).eS());
                }
                fat.insTail(lineCol);
           }
        }

        // The cursors taken at the start are released once the chosen branch has finished.
        nctheLine.release();
        ncmapCol.release();
        ncac.release();
    }

    /**
    * Gets all of the rest of the false maps and crawls them to load the
    * Route map instance
    *
    * @param localMapSet Nug representing the list of modified maps
    * @return Nug representing the loaded map set, or null when initialization fails
    */

    public Nug checkInit(Nug localMapSet) {
        // Loads the map set, marks each map lacking an Initialized attribute with Initialized Y
        // and passes those to prepInitialize. Marking first means each loaded map is initialized
        // at most once even when that fails, and because initialize calls execIt without total
        // maps it does not re-enter this method.
        boolean r = true;
        Nug mapSet = factMap.factLoadMassMaps(localMapSet);
        Nug inMapSet = null;
        NugCur ncinMapSet = null;
        NugCur ncmapSet = NugCur.getInst(mapSet);
        Nug cmapSet;

        while ((cmapSet = ncmapSet.getNext()) != null) {
            Nug theInit = cmapSet.getIA(lInitialized);
            if (theInit == null) {
                // Add it to the list
                if (inMapSet == null) {
                    inMapSet = new Nug(0, lmaps);
                    ncinMapSet = NugCur.getInst(inMapSet);
                }
                ncinMapSet.insTail(cmapSet);
                cmapSet.setIA(new Nug("Y", lInitialized));
            }
        }

        // Initialize the list
        if (ncinMapSet != null) {
            if ((r = prepInitialize(ncinMapSet)) == false) {
                Lug.buzz("SQLBug", "Map initialization Failure");
                // On failure the caller gets null instead of the map set.
                return null;
            }
        }

        ncmapSet.release();

        if (ncinMapSet != null) ncinMapSet.release();

        return mapSet;
    }

    // Prepare for initialization
    public boolean prepInitialize(NugCur ncinMapSet) {
        // Returns initialize's result unchanged.
        boolean r = initialize(ncinMapSet);

        return r;
    }

    /**
    *  Scan the internal map (from lInitialize) to figure out what to include
    *
    * @param nctheMapSet  NugCur representing the cursor to the set of maps
    * @return boolean  false if mal-formed lInitialize
    */

    public boolean initialize(NugCur nctheMapSet) {
        // Runs one query per map to type its columns: execIt sends each result through processIt2,
        // which adds DbType, Length and Fraction to matching map columns, and closeRS then
        // discards the rows unread. Returns false only when a whole-table query for a map without
        // an Initialize entry gives a null reply.
        boolean r = true;
        Nug init = factMap.factLoadMap(lInitialize);
        NugCur ncinit = NugCur.getInst(init);
        NugCur nccur = NugCur.getInst();
        NugCur ncccrit = NugCur.getInst();
        NugCur ncequal = NugCur.getInst();
        NugCur ncmapSet = NugCur.getInst();
        NugCur ncactMap = NugCur.getInst();
        NugCur ncmapField = NugCur.getInst();
        NugCur ncinMapSet = NugCur.getInst(nctheMapSet.getColl());


        // For each instance of the in MapSet
        if (init != null && ncinMapSet != null) {
            ncinMapSet.clear();
            Nug inMap;
            while ((inMap = ncinMapSet.getNext()) != null) {
                // Load the proper map
                Nug localMapSet = new Nug(0, lmaps);
                // Each map is loaded alone by wrapping it in a one-entry Maps Nug.
                localMapSet.insTail(inMap);
                Lug.buzz("SQLBug", "Old Style Map initialize " + inMap.eLabel().eS());

                Nug mapSet = factMap.factLoadMassMaps(localMapSet);

                ncmapSet.setColl(mapSet);

                // Get the actual map that getL(inMap is on)
                Nug cur;
                // When the Initialize map has an entry named like this map, the first child of its
                // Criteria Equal supplies the field and value for a WHERE clause.
                if ((cur = ncinit.getL(inMap.eLabel())) != null) {
                    nccur.setColl(cur);

                    Nug actMap;
                    if ((actMap = ncmapSet.getNext()) != null) {
                        ncactMap.setColl(actMap);

                        // Find equal
                        Nug ccrit;
                        if ((ccrit = nccur.getL(lcriteria)) != null) {
                            ncccrit.setColl(ccrit);
                            Nug equal;
                            if ((equal = ncccrit.getL(lequal)) != null) {
                                ncequal.setColl(equal);
                                Nug mapField;
                                if ((mapField = ncequal.getNext()) != null) {
                                    ncmapField.setColl(mapField);

                                    // its label now correspond actMap is its replacement
                                    Nug critField;
                                    // The field name is the actual map's entry with that label,
                                    // falling back to the label itself.
                                    if ((critField = ncactMap.getL(mapField.eLabel())) == null)
                                        critField = mapField.eLabel();

                                    Nug value;
                                    if ((value = ncmapField.getL(lvalue)) == null) {
                                        value = mapField;
                                    }

                                    // An empty value skips the query, leaving this map's columns
                                    // untyped.
                                    if ( ! value.eS().equalsIgnoreCase("")) {

                                        String s;

                                        // Values starting with a digit that parse as a BigDecimal
                                        // go in unquoted, so 42 gives = 42; others are quoted with
                                        // apostrophes doubled, so A'B gives = 'A''B', and -5 or 4x
                                        // are quoted as well.
                                        if (Character.isDigit(value.eS().charAt(0)) && isNumeric(value.eS())) {
                                            s = "Select * From " + inMap.eLabel().eS()
                                                    + " where "
                                                    + critField.eS()
                                                    + " = "
                                                    + value.eS();
                                        }
                                        else {
                                            s = "Select * From " + inMap.eLabel().eS()
                                                    + " where "
                                                    + critField.eS()
                                                    + " = \'"
                                                    + getSQLStr(value.eS())
                                                    + "\'";
                                        }

                                        execIt(new Nug(s), mapSet, null, null, null, null);

                                        closeRS();
                                    }
                                }
                            }
                        }
                    }
                }
                else { // old style just get the sucker
                    // Without an Initialize entry the whole table is selected.
                    Nug actMap;
                    if ((actMap = ncmapSet.getNext()) != null) {

                        String s = "Select * From " + inMap.eLabel().eS();

                        // A null reply, as when no statement could be made or no template was
                        // built, marks initialization as failed.
                        Nug reply = execIt(new Nug(s), mapSet, null, null, null, null);

                        if (reply != null) {
                            closeRS();
                        }
                        else {
                            Lug.buzz("SQLBug", "Error finding old style map " + inMap.eLabel().eS());
                            r = false;
                        }

                    }
                }
            }
        }

        ncinMapSet.release();
        ncmapField.release();
        ncactMap.release();
        ncmapSet.release();
        ncequal.release();
        ncccrit.release();
        nccur.release();
        ncinit.release();

        return r;
    }

    /**
    * Comb through the total map set to find a match
    *
    * @param label  Nug representing the label we are looking for
    * @return Nug  The Map label
    */

    public Nug findMapsetLabel(Nug label) {
        // Searches each map of the latest total map set in order with findMapLabel and returns the
        // first hit, or null; the cursor is rewound first so the search starts at the first map.
        Nug column = null;
        NugCur ncmap;
        ncmap = NugCur.getInst();
        Nug cur;

        nctotalMaps.clear();

        while (column == null && (cur = nctotalMaps.getNext()) != null) {
            ncmap.setColl(cur);
            column = findMapLabel(label, ncmap);
        }

        ncmap.release();
        return column;
    }

    /**
    * Comb through the map set to find a match
    *
    * @param theLabel  Nug representing the label we are looking for
    * @param ncLevel NugCur representing the map
    * @return Nug  The Map label
    */

    public Nug findMapLabel(Nug theLabel, NugCur ncLevel) {
        // Looks for a direct child with the label first, then descends only into children whose
        // Class is datatype, so labels nested under other classes are not found.
        Nug column = null;
        NugCur nork = NugCur.getInst();
        Nug cCol;   // Current column

        // check the column
        if ((column = ncLevel.getL(theLabel)) == null) {

            // check what's below
            ncLevel.clear();

            while (column == null && (cCol = ncLevel.getNext()) != null) {
                nork.setColl(cCol);
                Nug theClass;
                if ((theClass = nork.getL(lclass)) != null) {
                    if (theClass.eS().equalsIgnoreCase("datatype"))

                        column = findMapLabel(theLabel, nork);
                }
            }
        }

        nork.release();
        return column;
    }

    /**
    * Manage the Associated attributes of a dataType
    *
    * @param ncmapCol NugCur Representing the map
    * @param fat      Nug representing the destination value set
    * @param theLine  Nug representing the source line
    * @return int     the instance of associates found
    */

    public int handleAssociate(NugCur ncmapCol, Nug fat, Nug theLine) {
        // Each child of the map entry's Associate is counted and, when findMapsetLabel finds an
        // entry with its label, processed by handleDataType into fat; the count includes children
        // that were not found, and Quantity and Amount test it before adding a default unit or
        // currency.
        Nug aClass;
        int assCnt = 0; // The number of associate attributes found
        NugCur ncmap2 = NugCur.getInst();
        if ((aClass = ncmapCol.getL(lassociate)) != null) {
            ncmap2.setColl(aClass);
            Nug assocClass;
            Nug assClass;   // The found association class

            while ((assocClass = ncmap2.getNext()) != null) {
                assCnt++;
                Lug.buzz("SQLBug", assocClass.eLabel().eS());

                if ((assClass = findMapsetLabel(assocClass.eLabel())) != null) {
                    handleDataType(assClass, fat, theLine, true);
                }
            }
        }
        ncmap2.release();
        return assCnt;
    }

    // Create a Describe Table
    Nug crtDescribe(Nug table) {
        // Prepares a select on the table named by the label, logs its column count when the
        // statement reports a result set, then requests the table's columns from DatabaseMetaData;
        // the method returns null.
        Nug r = null;
        try {
            PreparedStatement ps;
            ps = con.prepareStatement("Select * from " + table.eLabel().eS());
            ResultSet ry;
            ry = ps.getResultSet();

            if (ry != null) {
                ResultSetMetaData rsmd = ry.getMetaData();
                Lug.buzz("SQLBug", "Col Count " + rsmd.getColumnCount());
            }
            DatabaseMetaData mD = con.getMetaData();
            ry = mD.getColumns("", "", table.eLabel().eS(), null);
        }
        catch (SQLException e) {
            printSQLEx(e, "Table Entry: " + table.eLabel().eS(), -111, "Column Describe");
        }
        return r;
    }

    /**
    * Initialize a prepared statement
    *
    * @param sql String representing the sql statement
    */

    public PreparedStatement getPS(String sql) {
        // Prepares on the current connection; on failure the error is logged and null is returned,
        // and nothing here closes a returned statement.
        PreparedStatement ps;
        try {
            ps = con.prepareStatement(sql);
        }
        catch (SQLException e) {
            ps = null;
            printSQLEx(e, "getPS", -111, "Prepare Statement: " + sql);
        }
        return ps;
    }

    /**
    * A one level only search for maps related to this.thisLabel. The
    * rational being -- that if we've identified where a map is -- we
    * know where all of it's component parts go.
    *
    * @param thisLabel  Nug representing the label we want to find
    * @param nc         NugCur representing the cursor to the attributes
    * @return Nug representing the desired value
    */

    public Nug mapsSearch(Nug thisLabel, NugCur nc) {
        // Takes the Index and Useage instance attributes from the searched Nug so the match can
        // tell repeated labels apart.
        Nug iNug = null;
        iNug = mapLevelSearch(thisLabel.eLabel(), nc, thisLabel.getIA(lindex), thisLabel.getIA(luseage));
        return iNug;
    }

    // A one level only search for thisLabel. The rational being -- that
    // if we've identified where a map is -- we know where all of it's
    // component parts go.

    public Nug mapLevelSearch(Nug thisLabel, NugCur ncLevel, Nug labelInd, Nug labelUse) {
        // First pass: direct children with the identical label, kept only when their Index eI
        // result equals labelInd's and their Useage matches labelUse in any case, each test
        // applying only when given; second pass searches each child's subtree. Searching QTY with
        // Index 2 skips a QTY child with Index 1 or none and returns one with Index 2.
        Nug iNug = null;        // The iNug value of the current attribute
        NugCur nccElem = NugCur.getInst();  // The NugCur of a current element

        ncLevel.clear();
        while ((iNug = ncLevel.getNext()) != null) {
            if (iNug.eLabel() == thisLabel) {
                Nug iInd;
                if (labelInd != null) {
                    if ((iInd = iNug.getIA(lindex)) == null ||
                            iInd.eI() != labelInd.eI()) {
                        iNug = null;
                    }
                }

                Nug iUse;
                if (labelUse != null && iNug != null) {
                    if ((iUse = iNug.getIA(luseage)) == null ||
                            !iUse.eS().equalsIgnoreCase(labelUse.eS())) {
                        iNug = null;
                    }
                }

                if (iNug != null) return iNug;
            }
        }

        ncLevel.clear();
        Nug cElem;
        while (iNug == null && (cElem = ncLevel.getNext()) != null) {
            nccElem.setColl(cElem);
            iNug = mapLevelSearch(thisLabel, nccElem, labelInd, labelUse);
        }

        nccElem.release();
        return iNug;
    }

    /**
    * Convert a string to sql format by doubling up the single apostrophe
    *
    * @param ins String to convert
    * @return String  a converted copy
    */

    private static boolean isNumeric(String s) {
        // Accepts anything BigDecimal parses after trimming, including signs and exponents such as
        // 1e3, and rejects text such as 12a; its only caller, initialize, also requires a leading
        // digit.
        try {
            new BigDecimal(s.trim());
            return true;
        }
        catch (NumberFormatException nfe) {
            return false;
        }
    }

    public String getSQLStr(String ins) {
        // Doubles each apostrophe by copying up to and including it, adding one more and recursing
        // on the rest: O'Neil gives O' plus ' and then Neil, so O''Neil, and x' gives x''.
        String outs;
        int index;

        if ((index = ins.indexOf("\'")) >= 0) {
            outs = ins.substring(0, index + 1) + "\'";

            // Is there another to check
            if (index + 1 < ins.length()) {
                outs += getSQLStr(ins.substring(index + 1));
            }
        }
        else outs = ins;

        return outs;
    }

    // Put the connection back to auto commit

    public void clear() {
        // Reads the connection's real auto-commit mode; when it is off, turning it on commits any
        // pending transaction as JDBC specifies, and either way the autoCommit field ends true so
        // later executions run in auto-commit mode.
        try {
            if ((autoCommit = con.getAutoCommit()) == false) {
                autoCommit = true;
                con.setAutoCommit(autoCommit);
            }

        }
        catch ( SQLException sqlx) {
            printSQLEx(sqlx, "clear", -111, "Close");

        }
    }

    // constants that originate in this unit. -- need to go to fme

    public final static Nug lgo = Lug.Really("Go");
    /**
     * Labels made through Lug.Really and used as keys; several lookups compare labels by identity,
     * such as the lquery test in execIt and the Index and Useage tests in readNextLine and
     * mapLevelSearch, so callers must pass these same objects.
     */
    public final static Nug lConnect = Lug.Really("Connect");
    public final static Nug lsql = Lug.Really("Sql");
    public final static Nug lDbType = Lug.Really("DbType");
    public final static Nug llength = Lug.Really("Length");
    public final static Nug lfraction = Lug.Really("Fraction");
    public final static Nug lretSet = Lug.Really("RetSet");
    public final static Nug lRead = Lug.Really("Read");
    public final static Nug lstatusLn = Lug.Really("StatusLine");
    static Nug lattrib = Lug.Really("Attrib");
    public final static Nug lmark = Lug.Really("Mark");
    // move this to Attrib at the src d'Oho
    public final static Nug ldata = Lug.Really("Data");
    public final static Nug lAdd = Lug.Really("Add");

    // Needed for sql to hard code but revisit
    public final static Nug lempty = Lug.Really("Empty");
    // Facts
    public final static Nug lLine = Lug.Really("Line");

    // Environment
    public final static Nug lDatabase = Lug.Really("Database");
    public final static Nug lPassword = Lug.Really("Password");
    /**
     * Read by init into cp, which readNextLine uses to decode binary columns.
     */
    public final static Nug lHostCodepage = Lug.Really("HostCodepage");

    public final static Nug lUser = Lug.Really("User");
    public final static Nug lmessage = Lug.Really("Message");
    public final static Nug lobject = Lug.Really("Object");
    public final static Nug lalias = Lug.Really("Alias");
    public final static Nug lcollabel = Lug.Really("ColLabel");
    public final static Nug lfrom = Lug.Really("From");
    public final static Nug lfield = Lug.Really("Field");
    // Needed for objects and to move into radio
    public final static Nug lFirst = Lug.Really("First");
    public final static Nug lnext = Lug.Really("Next");
    // not yet in the dictionary
    public final static Nug ldatabaseUser = Lug.Really("DatabaseUser");
    /**
     * Optional overrides read by init; non-blank values replace User and Password.
     */
    public final static Nug ldatabasePassword = Lug.Really("DatabasePassword");
    public final static Nug lkeyinfo = Lug.Really("KeyInfo");
    // Constants originating in workbench
    public final static Nug lJDBCBase = Lug.Really("JDBCBase");
    public final static Nug lJDBCDriver = Lug.Really("JDBCDriver");
    public final static Nug lerror = Lug.Really("Error");
    // ID Fields
    public final static Nug ldate = Lug.Really("Date");
    public final static Nug lyear = Lug.Really("Year");
    public final static Nug lmonth = Lug.Really("Month");
    public final static Nug lday = Lug.Really("Day");
    public final static Nug lhour = Lug.Really("Hour");
    public final static Nug lminute = Lug.Really("Minute");
    public final static Nug lsecond = Lug.Really("Second");
    public final static Nug lsubsecond = Lug.Really("Subsecond");
    public final static Nug ltimezone = Lug.Really("TimeZone");
    // Status Buffer
    public final static Nug lExecutions = Lug.Really("Executions");
    // Not yet in the dictionary
    public final static Nug lColCnt = Lug.Really("ColCount");
    public final static Nug lclass = Lug.Really("Class");
    public final static Nug ltype = Lug.Really("Type");
    public final static Nug ldateTime = Lug.Really("DateTime");
    // Used for Associate Attributes since the MapFile parser needs it
    public final static Nug lassociate = Lug.Really("Associate");
    public final static Nug lvalue = Lug.Really("Value");
    public final static Nug lqualifier = Lug.Really("Qualifier");
    // Data Types
    public final static Nug lsign = Lug.Really("Sign");
    public final static Nug lnumOfDec = Lug.Really("NumOfDec");
    public final static Nug lUOM = Lug.Really("UOM");
    public final static Nug lcurrency = Lug.Really("Currency");
    public final static Nug ldrCr = Lug.Really("DrCr");
    // Constant for Initialization
    public final static Nug lindex = Lug.Really("Index");
    public final static Nug lInitialize = Lug.Really("Initialize");
    public final static Nug lmaps = Lug.Really("Maps");
    public final static Nug lcriteria = Lug.Really("Criteria");
    public final static Nug lequal = Lug.Really("Equal");
    public final static Nug lInitialized = Lug.Really("Initialized");
    // It's here and we're gonna refer to it
    public static Nug lquery = Lug.Really("Query");
    public static Nug luseage = Lug.Really("Useage");
    public static Nug lErrorEvent = Lug.Really("ErrorEvent");
    public static Nug lErrMsgId = Lug.Really("ErrMsgId");
    public static Nug lErrMsg = Lug.Really("ErrMsg");

    // Misc use of Really
    public static Nug lFormat = Lug.Really("Format");
    public final static Nug lExternalFormat = Lug.Really("ExternalFormat");
    public final static Nug lErrInfo = Lug.Really("ErrInfo");
    public final static Nug lMessageDetails = Lug.Really("MessageDetails");
    public final static Nug lBpcsValue = Lug.Really("BpcsValue");
    public final static Nug lClass = Lug.Really("Class");
    public final static Nug lPathDefinition = Lug.Really("PathDefinition");
    public final static Nug lReference = Lug.really("Reference");
    public final static Nug lMaps = Lug.really("Maps");
    public final static Nug lStatement = Lug.really("Statement");

}
