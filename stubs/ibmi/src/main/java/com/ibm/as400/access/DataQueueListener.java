// Stand-in for the IBM i host (IBM Toolbox for Java): not the real thing.
package com.ibm.as400.access;

import java.util.EventListener;

public interface DataQueueListener extends EventListener {

    void cleared(DataQueueEvent event);

    void peeked(DataQueueEvent event);

    void read(DataQueueEvent event);

    void written(DataQueueEvent event);
}
