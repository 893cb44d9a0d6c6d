// Stand-in for the IBM i host (IBM Toolbox for Java): not the real thing.
package com.ibm.as400.access;

public class ExtendedIllegalArgumentException extends IllegalArgumentException {

    public ExtendedIllegalArgumentException(String message, int reason) {
        super(message + " (reason " + reason + ")");
    }
}
