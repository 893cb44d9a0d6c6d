// Stand-in for the IBM i host (IBM Toolbox for Java): not the real thing.
package com.ibm.as400.access;

import java.util.EventObject;

public class DataQueueEvent extends EventObject {

    public DataQueueEvent(Object source, int id) {
        super(source);
    }
}
