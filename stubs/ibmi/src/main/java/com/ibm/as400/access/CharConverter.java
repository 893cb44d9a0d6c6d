// Stand-in for the IBM i host (IBM Toolbox for Java): not the real thing.
package com.ibm.as400.access;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts host bytes to text with the JDK's charsets. An encoding may be a JDK name (Cp037,
 * IBM037) or a CCSID with or without a prefix (37, Cp37, IBM1140).
 */
public class CharConverter {

    private static final Pattern CCSID = Pattern.compile("(?i)(?:cp|ibm-?|x-ibm)?0*(\\d+)");

    private final Charset charset;

    public CharConverter(String encoding) throws UnsupportedEncodingException {
        charset = charset(encoding);
    }

    public String byteArrayToString(byte[] source, int offset, int length) {
        return new String(source, offset, length, charset);
    }

    /** The JDK charset for an encoding name or CCSID. */
    static Charset charset(String encoding) throws UnsupportedEncodingException {
        if (encoding != null) {
            Matcher m = CCSID.matcher(encoding.trim());
            if (m.matches()) {
                Charset cs = charset(Integer.parseInt(m.group(1)));
                if (cs != null) {
                    return cs;
                }
            }
            try {
                return Charset.forName(encoding.trim());
            } catch (IllegalArgumentException e) {
                // not a JDK name either
            }
        }
        throw new UnsupportedEncodingException(encoding);
    }

    /** The JDK charset for a CCSID (IBM037 for 37), or null if the JDK has none. */
    static Charset charset(int ccsid) {
        String n = String.valueOf(ccsid);
        String n3 = n.length() < 3 ? "000".substring(n.length()) + n : n;
        for (String name : new String[] {"Cp" + n3, "IBM" + n3, "x-IBM" + n}) {
            try {
                return Charset.forName(name);
            } catch (IllegalArgumentException e) {
                // try the next form
            }
        }
        return null;
    }

    /** The charset of an AS400's CCSID: IBM037 when unset or unknown. */
    static Charset charset(AS400 system) {
        Charset cs = system == null || system.ccsid <= 0 || system.ccsid == 65535 ? null : charset(system.ccsid);
        return cs != null ? cs : charset(37);
    }
}
