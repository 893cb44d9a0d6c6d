// Stand-in for the IBM i host (IBM Toolbox for Java): not the real thing.
package com.ibm.as400.access;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/** An entry read from a data queue: the bytes of its file, read as UTF-8 text. */
public class DataQueueEntry {

    private final byte[] data;

    DataQueueEntry(byte[] data) {
        this.data = data;
    }

    public String getString() throws UnsupportedEncodingException {
        return new String(data, StandardCharsets.UTF_8);
    }
}
