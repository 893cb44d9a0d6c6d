// Stand-in for the IBM i host (IBM Toolbox for Java): not the real thing.
package com.ibm.as400.security.auth;

import com.ibm.as400.access.AS400SecurityException;
import java.beans.PropertyVetoException;

/** A profile token: its settings are accepted and kept nowhere. */
public final class ProfileTokenCredential extends AS400Credential {

    public ProfileTokenCredential() {
    }

    public void setTimeoutInterval(int seconds) throws PropertyVetoException {
    }

    public void setTokenType(int type) throws PropertyVetoException {
    }

    public void setToken(String name, int passwordSpecialValue) throws PropertyVetoException, AS400SecurityException {
    }
}
