// Stand-in for the IBM i host (IBM Toolbox for Java): not the real thing.
package com.ibm.as400.access;

/** A parameter of a program call. */
public class ProgramParameter {

    private final byte[] inputData;

    public ProgramParameter(byte[] inputData) {
        this.inputData = inputData;
    }
}
