// Stand-in for the IBM i host (IBM Toolbox for Java): not the real thing.
package com.ibm.as400.access;

public class AS400SecurityException extends Exception {

    public AS400SecurityException(String message) {
        super(message);
    }
}
