package com.branerix.xmg.runtime;

import java.nio.charset.Charset;

/**
 * Converts byte arrays in place between EBCDIC (CCSID 37) and ASCII (ISO-8859-1), for a JVM that
 * runs on an EBCDIC machine and talks to ASCII peers.
 */
public class AscAnEbc {
    private static final Charset EBCDIC = Charset.forName("IBM037");
    private static final Charset ASCII = Charset.forName("ISO-8859-1");

    public static void ebcToAsc(byte[] b, int len) {
        byte[] a = new String(b, 0, len, EBCDIC).getBytes(ASCII);
        System.arraycopy(a, 0, b, 0, len);
    }

    public static void ascToEbc(byte[] b, int len) {
        byte[] e = new String(b, 0, len, ASCII).getBytes(EBCDIC);
        System.arraycopy(e, 0, b, 0, len);
    }
}
