// Stand-in for the IBM i host (IBM Toolbox for Java): not the real thing.
package com.ibm.as400.access;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads the bytes of an IFSFile. */
public class IFSFileInputStream extends InputStream {

    private final InputStream in;

    public IFSFileInputStream(IFSFile file) throws AS400SecurityException, IOException {
        in = new FileInputStream(file.toFile());
    }

    @Override
    public int read() throws IOException {
        return in.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    @Override
    public int available() throws IOException {
        return in.available();
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
