// Stand-in for the IBM i host (IBM Toolbox for Java): not the real thing.
package com.ibm.as400.access;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A data queue: a folder <root>/QSYS.LIB/<LIB>.LIB/<NAME>.DTAQ/ with one file per entry (files
 * whose names start with a dot are left alone, so a writer can write one and rename it).
 */
public class DataQueue {

    private final AS400 system;
    private final QSYSObjectPathName path;
    private final List<DataQueueListener> listeners = new ArrayList<>();

    public DataQueue(AS400 system, String path) {
        this.system = system;
        this.path = new QSYSObjectPathName(path);
    }

    /** Kept; the stand-in fires no events. */
    public void addDataQueueListener(DataQueueListener listener) {
        listeners.add(listener);
    }

    /** Removes and returns the oldest entry (by last-modified time, then name); null when empty. */
    public DataQueueEntry read() throws AS400SecurityException, ErrorCompletingRequestException, IOException,
            IllegalObjectTypeException, InterruptedException, ObjectDoesNotExistException {
        File dir = path.locate(system);
        if (dir == null) {
            throw new ObjectDoesNotExistException(path.getPath() + ": Object does not exist.");
        }
        if (!dir.isDirectory()) {
            throw new IllegalObjectTypeException(path.getPath() + ": Object not a data queue.");
        }
        synchronized (DataQueue.class) {
            File[] entries = dir.listFiles(f -> f.isFile() && !f.getName().startsWith("."));
            if (entries == null) {
                return null;
            }
            Arrays.sort(entries, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
            for (File f : entries) {
                try {
                    byte[] data = Files.readAllBytes(f.toPath());
                    Files.delete(f.toPath());
                    return new DataQueueEntry(data);
                } catch (NoSuchFileException e) {
                    // taken by another reader: try the next entry
                }
            }
            return null;
        }
    }
}
