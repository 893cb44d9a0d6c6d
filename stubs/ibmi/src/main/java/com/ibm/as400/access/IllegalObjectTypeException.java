// Stand-in for the IBM i host (IBM Toolbox for Java): not the real thing.
package com.ibm.as400.access;

public class IllegalObjectTypeException extends Exception {

    public IllegalObjectTypeException(String message) {
        super(message);
    }
}
