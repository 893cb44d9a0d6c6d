// Stand-in for the IBM i host (IBM Toolbox for Java): not the real thing.
package com.ibm.as400.security.auth;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400SecurityException;
import java.beans.PropertyVetoException;

/** A credential of a host user: swapping the thread's identity does nothing here. */
public abstract class AS400Credential {

    public void setSystem(AS400 system) throws PropertyVetoException {
    }

    /** Swaps to this credential; the credential returned stands for the identity swapped out. */
    public AS400Credential swap(boolean genRtnCr) throws AS400SecurityException {
        return genRtnCr ? new ProfileTokenCredential() : null;
    }

    public void swap() throws Exception {
    }

    public void destroy() throws AS400SecurityException {
    }
}
