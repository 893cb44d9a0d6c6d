/*
 * Creates commons-dbcp BasicDataSource pools and keeps them in a static table keyed by library
 * name, shared by all instances. Instances come from the InstFact pool through getInst. Callers
 * register a source with the six-argument getDataSource and look it up later with
 * getDataSourceByECLib. releaseAll closes every cached pool, empties the table and returns the
 * instance to the pool.
 */
package com.branerix.xmg.inoutbox;

import com.branerix.xmg.nug.InstFact;
import com.branerix.xmg.nug.Log;
import com.branerix.xmg.nug.Lug;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;

/**
 * Factory for pooled DataSources, cached by library key.
 */
public class DataSourceFactory {
    private int sqlServerId;

    public static final int MY_AS400 = 2;

    /**
     * A Hashtable, so each get and put is synchronized on its own; it is shared by every instance.
     */
    private static Hashtable<String, DataSource> datasource = new Hashtable<String, DataSource>();

    private static InstFact instFact = new InstFact("com.branerix.xmg.inoutbox.DataSourceFactory");

    public static InstFact getInstFact() {
        return instFact;
    }

    public DataSourceFactory() {
        sqlServerId = MY_AS400;
    }

    public DataSourceFactory(int sqlServerId) {
        this.sqlServerId = sqlServerId;
    }

    /**
     * Creates a pooled DataSource for the given connection settings.
     */
    public DataSource getDataSource(String driver, String base, String url, String user, String password) {
        String dataSourceURL = base + "//" + url;

        BasicDataSource datasourceImp = new BasicDataSource();
        datasourceImp = new BasicDataSource();

        datasourceImp.setDriverClassName(driver);

        datasourceImp.setUrl(dataSourceURL);
        datasourceImp.setUsername(user);
        datasourceImp.setPassword(password);

        // connection pool settings
        datasourceImp.setMaxActive(200);
        // At most 200 connections are open at once, and at most 2 idle ones are kept in the pool.
        datasourceImp.setMaxIdle(2);
        // Every connection from this pool defaults to read-committed isolation.
        datasourceImp.setDefaultTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);

        Log.addLog(101, "Create the DataSource for " + dataSourceURL, (DataSourceFactory.class).getName());

        return datasourceImp;
    }

    /**
     * Creates a pooled DataSource and caches it under the given library key.
     */
    public DataSource getDataSource(String driver, String base, String url, String user, String password, String ecLib) {
        // Built through the five-argument overload, so cached sources use the same pool settings.
        DataSource ds = getDataSource(driver, base, url, user, password);
        // A second DataSource under the same key replaces the first, which is then closed.
        DataSource old = datasource.put(ecLib, ds);
        if (old instanceof BasicDataSource && old != ds) {
            try {
                ((BasicDataSource) old).close();
            } catch (SQLException e) {
                Log.addLog(3, "Cannot close the DataSource for URL:" + ((BasicDataSource) old).getUrl(),
                        (DataSourceFactory.class).getName());
            }
        }
        Log.addLog(101, "Cache the DataSource with key " + ecLib, (DataSourceFactory.class).getName());

        return ds;
    }

    public DataSource getDataSourceByECLib(String eclib) {
        // Returns null when nothing is registered under the key; a null key makes Hashtable throw.
        DataSource ds = datasource.get(eclib);
        Lug.buzz("Get DataSource for " + eclib + " from the cache.");
        return ds;
    }

    public static DataSourceFactory getInst() {
        return (DataSourceFactory) instFact.getInst();
    }

    /**
     * Closes every cached source, logs close failures, and then gives this instance back to
     * instFact. The cache is emptied.
     */
    public void releaseAll() {
        Enumeration<DataSource> entries = datasource.elements();
        while (entries.hasMoreElements()) {
            // The cast holds because the only values put in the table come from getDataSource,
            // which always returns a BasicDataSource.
            BasicDataSource ds = (BasicDataSource) entries.nextElement();
            try {
                ds.close();
            } catch (SQLException e) {
                Log.addLog(3, "Cannot close the DataSource for URL:" + ds.getUrl(), (DataSourceFactory.class)
                        .getName());
            }
        }
        // The table is cleared only after every entry has had a close attempt, so a failed close
        // does not leave an entry behind.
        datasource.clear();
        instFact.addObjList(this);
    }
}
