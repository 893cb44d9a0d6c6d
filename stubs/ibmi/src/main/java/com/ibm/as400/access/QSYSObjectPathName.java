// Stand-in for the IBM i host (IBM Toolbox for Java): not the real thing.
package com.ibm.as400.access;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

/**
 * An object path in the QSYS file system, /QSYS.LIB/LIB.LIB/OBJ.TYPE (or /QSYS.LIB/OBJ.TYPE for
 * library QSYS). Names are upper-cased unless quoted; a blank library and a lower-case prefix are
 * accepted. The stand-in also finds the object's file under the host's folder.
 */
public class QSYSObjectPathName {

    private static final String PREFIX = "/QSYS.LIB/";

    private final String library;
    private final String object;
    private final String type;

    public QSYSObjectPathName(String path) {
        if (path == null || !path.regionMatches(true, 0, PREFIX, 0, PREFIX.length())) {
            throw new ExtendedIllegalArgumentException("path (" + path + ")", 3);
        }
        String[] parts = path.substring(PREFIX.length()).split("/", -1);
        String lib;
        String obj;
        if (parts.length == 1) {
            lib = "QSYS";
            obj = parts[0];
        } else if (parts.length == 2 && parts[0].toUpperCase(Locale.ROOT).endsWith(".LIB")) {
            lib = parts[0].substring(0, parts[0].length() - 4);
            obj = parts[1];
        } else {
            throw new ExtendedIllegalArgumentException("path (" + path + ")", 3);
        }
        int dot = obj.lastIndexOf('.');
        if (dot <= 0 || dot == obj.length() - 1) {
            throw new ExtendedIllegalArgumentException("path (" + path + ")", 3);
        }
        library = toQSYSName(lib.trim());
        object = toQSYSName(obj.substring(0, dot));
        type = obj.substring(dot + 1).toUpperCase(Locale.ROOT);
    }

    public QSYSObjectPathName(String library, String object, String type) {
        String lib = library == null ? "" : toQSYSName(library.trim());
        this.library = lib.equals("*LIBL") ? "%LIBL%" : lib;
        this.object = toQSYSName(object.trim());
        this.type = type.trim().toUpperCase(Locale.ROOT);
    }

    public String getPath() {
        return PREFIX + (library.equals("QSYS") ? "" : library + ".LIB/") + object + "." + type;
    }

    /** The name upper-cased, unless it is quoted. */
    public static final String toQSYSName(String name) {
        if (name.startsWith("\"")) {
            return name;
        }
        return name.toUpperCase(Locale.ROOT);
    }

    String getObjectName() {
        return object;
    }

    String getObjectType() {
        return type;
    }

    /**
     * The object's file or folder under the host's folder, or null. %LIBL% and a blank library
     * search the AS400's library list, and then every library.
     */
    File locate(AS400 system) {
        File qsys = AS400.find(AS400.root(), "QSYS.LIB");
        String name = object + "." + type;
        if (!library.isEmpty() && !library.equals("%LIBL%")) {
            return AS400.find(library.equals("QSYS") ? qsys : AS400.find(qsys, library + ".LIB"), name);
        }
        for (String lib : system.libraryList) {
            File f = AS400.find(AS400.find(qsys, lib + ".LIB"), name);
            if (f != null) {
                return f;
            }
        }
        File[] libs = qsys == null ? null : qsys.listFiles(f -> f.isDirectory() && f.getName().toUpperCase(Locale.ROOT).endsWith(".LIB"));
        if (libs != null) {
            Arrays.sort(libs);
            for (File dir : libs) {
                File f = AS400.find(dir, name);
                if (f != null) {
                    return f;
                }
            }
        }
        return AS400.find(qsys, name);
    }
}
