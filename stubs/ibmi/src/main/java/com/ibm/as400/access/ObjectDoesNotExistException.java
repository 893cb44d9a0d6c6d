// Stand-in for the IBM i host (IBM Toolbox for Java): not the real thing.
package com.ibm.as400.access;

public class ObjectDoesNotExistException extends Exception {

    public ObjectDoesNotExistException(String message) {
        super(message);
    }
}
