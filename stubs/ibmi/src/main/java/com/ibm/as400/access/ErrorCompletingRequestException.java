// Stand-in for the IBM i host (IBM Toolbox for Java): not the real thing.
package com.ibm.as400.access;

public class ErrorCompletingRequestException extends Exception {

    public ErrorCompletingRequestException(String message) {
        super(message);
    }
}
