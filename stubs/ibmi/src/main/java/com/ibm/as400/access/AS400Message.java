// Stand-in for the IBM i host (IBM Toolbox for Java): not the real thing.
package com.ibm.as400.access;

/** A message returned by the host; the stand-in never returns any. */
public class AS400Message {
}
