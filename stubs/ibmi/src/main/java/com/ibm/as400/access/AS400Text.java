// Stand-in for the IBM i host (IBM Toolbox for Java): not the real thing.
package com.ibm.as400.access;

import java.nio.charset.Charset;

/** A fixed-length host text field, encoded in the AS400's CCSID (IBM037 when unset). */
public class AS400Text {

    private final int length;
    private final AS400 system;

    public AS400Text(int length, AS400 system) {
        if (length < 0) {
            throw new ExtendedIllegalArgumentException("length (" + length + ")", 4);
        }
        this.length = length;
        this.system = system;
    }

    /** The text's bytes, padded with blanks to the field's length. */
    public byte[] toBytes(Object javaValue) {
        Charset cs = CharConverter.charset(system);
        byte[] text = javaValue.toString().getBytes(cs);
        if (text.length > length) {
            throw new ExtendedIllegalArgumentException("javaValue (" + javaValue + ")", 1);
        }
        byte[] out = new byte[length];
        byte blank = " ".getBytes(cs)[0];
        for (int i = 0; i < length; i++) {
            out[i] = i < text.length ? text[i] : blank;
        }
        return out;
    }
}
