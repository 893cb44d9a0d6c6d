// Stand-in for the IBM i host (IBM Toolbox for Java): not the real thing.
package com.ibm.as400.access;

import java.beans.PropertyVetoException;
import java.io.IOException;

/** Calls a host program: the host programs are not rebuilt, so a call just succeeds. */
public class ProgramCall {

    private final AS400 system;
    private String program;

    public ProgramCall(AS400 system) {
        this.system = system;
    }

    public void setProgram(String program) throws PropertyVetoException {
        this.program = program;
    }

    public void setProgram(String program, ProgramParameter[] parameters) throws PropertyVetoException {
        this.program = program;
    }

    public boolean run() throws AS400SecurityException, ErrorCompletingRequestException, IOException,
            InterruptedException, ObjectDoesNotExistException {
        if (program == null) {
            throw new ExtendedIllegalStateException("program", 4);
        }
        system.connected();
        return true;
    }

    /** The messages of the last run: there are none. */
    public AS400Message[] getMessageList() {
        return new AS400Message[0];
    }
}
