// Stand-in for the IBM i host (IBM Toolbox for Java): not the real thing.
package com.ibm.as400.data;

public class PcmlException extends Exception {

    public PcmlException(String message) {
        super(message);
    }
}
