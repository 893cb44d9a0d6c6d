// Stand-in for the IBM i host (IBM Toolbox for Java): not the real thing. The host's objects are
// files under the folder named by the system property ibmi.root (default: ibmi under user.dir).
package com.ibm.as400.access;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** A sign-on to the host: accepted without any I/O. */
public class AS400 {

    private final String systemName;
    private String userId;
    private boolean connected;
    /** The job's library list, first entry searched first (ADDLIBLE through CommandCall). */
    final List<String> libraryList = new ArrayList<>();
    /** The job's local data area (*LDA): 1,024 blanks to start with. */
    final StringBuilder lda = new StringBuilder(" ".repeat(1024));
    /** The job's CCSID; 0 until set. */
    int ccsid;

    public AS400(String systemName) {
        this.systemName = systemName;
        this.userId = "";
    }

    public AS400(String systemName, String userId, String password) {
        this.systemName = systemName;
        this.userId = userId == null ? "" : userId.toUpperCase();
    }

    public boolean authenticate(String userId, String password) throws AS400SecurityException, IOException {
        if (userId != null) {
            this.userId = userId.toUpperCase();
        }
        connected = true;
        return true;
    }

    public boolean isConnected() {
        return connected;
    }

    public String getUserId() {
        return userId;
    }

    public void setCcsid(int ccsid) throws PropertyVetoException {
        this.ccsid = ccsid;
    }

    public void setGuiAvailable(boolean guiAvailable) throws PropertyVetoException {
    }

    public void disconnectAllServices() {
        connected = false;
    }

    /** Marks the sign-on as connected: a program or command ran on it. */
    void connected() {
        connected = true;
    }

    /** The folder holding the host's objects. */
    static File root() {
        String dir = System.getProperty("ibmi.root");
        return dir != null ? new File(dir) : new File(System.getProperty("user.dir"), "ibmi");
    }

    /** The entry of dir with the given name, matched exactly and then ignoring case; null if none. */
    static File find(File dir, String name) {
        if (dir == null) {
            return null;
        }
        File f = new File(dir, name);
        if (f.exists()) {
            return f;
        }
        String[] names = dir.list();
        if (names != null) {
            for (String n : names) {
                if (n.equalsIgnoreCase(name)) {
                    return new File(dir, n);
                }
            }
        }
        return null;
    }
}
