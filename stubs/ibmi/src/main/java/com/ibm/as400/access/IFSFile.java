// Stand-in for the IBM i host (IBM Toolbox for Java): not the real thing.
package com.ibm.as400.access;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

/** A file of the host's integrated file system: the path joined to the host's folder. */
public class IFSFile {

    private final AS400 system;
    private String path;

    public IFSFile(AS400 system, String path) {
        this.system = system;
        this.path = path;
    }

    /** Moves the file; this object then names the new path. False if the file is missing or the target exists. */
    public boolean renameTo(IFSFile file) throws IOException, PropertyVetoException {
        File from = toFile();
        File to = file.toFile();
        if (!from.exists() || to.exists()) {
            return false;
        }
        Files.move(from.toPath(), to.toPath());
        path = file.path;
        return true;
    }

    public boolean delete() throws IOException {
        return Files.deleteIfExists(toFile().toPath());
    }

    /** The CCSID the file is tagged with: 37 for every file. */
    public int getCCSID() throws IOException {
        if (!toFile().exists()) {
            throw new FileNotFoundException(path);
        }
        return 37;
    }

    File toFile() {
        return new File(AS400.root(), path);
    }
}
