// Stand-in for the IBM i host (IBM Toolbox for Java): not the real thing.
package com.ibm.as400.access;

import java.io.IOException;

/** A host job. */
public class Job {

    public Job(AS400 system, String name, String user, String number) {
    }

    /** The job's decimal format: blank, a period separator. */
    public String getDecimalFormat() throws AS400SecurityException, ErrorCompletingRequestException,
            InterruptedException, IOException, ObjectDoesNotExistException {
        return " ";
    }
}
