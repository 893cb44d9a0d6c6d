// Stand-in for the IBM i host (IBM Toolbox for Java): not the real thing.
package com.ibm.as400.access;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs a CL command: every command is accepted. ADDLIBLE LIB(x) adds x to the AS400's library list
 * (first, or last with POSITION(*LAST)); CHGJOB ... CCSID(n) sets the AS400's CCSID.
 */
public class CommandCall {

    private static final Pattern LIB = Pattern.compile("\\bLIB\\(\\s*([^)\\s]+)\\s*\\)");
    private static final Pattern CCSID = Pattern.compile("\\bCCSID\\(\\s*(\\d+)\\s*\\)");

    private final AS400 system;

    public CommandCall(AS400 system) {
        this.system = system;
    }

    public boolean run(String command) throws AS400SecurityException, ErrorCompletingRequestException,
            IOException, InterruptedException, PropertyVetoException {
        system.connected();
        String cmd = command == null ? "" : command.trim().toUpperCase(Locale.ROOT);
        if (cmd.startsWith("ADDLIBLE ")) {
            Matcher m = LIB.matcher(cmd);
            if (m.find()) {
                String lib = m.group(1);
                system.libraryList.remove(lib);
                if (cmd.contains("POSITION(*LAST)")) {
                    system.libraryList.add(lib);
                } else {
                    system.libraryList.add(0, lib);
                }
            }
        } else if (cmd.startsWith("CHGJOB ")) {
            Matcher m = CCSID.matcher(cmd);
            if (m.find()) {
                system.ccsid = Integer.parseInt(m.group(1));
            }
        }
        return true;
    }
}
