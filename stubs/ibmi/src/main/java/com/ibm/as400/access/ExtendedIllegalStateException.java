// Stand-in for the IBM i host (IBM Toolbox for Java): not the real thing.
package com.ibm.as400.access;

public class ExtendedIllegalStateException extends IllegalStateException {

    public ExtendedIllegalStateException(String message, int reason) {
        super(message + " (reason " + reason + ")");
    }
}
