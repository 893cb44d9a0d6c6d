package com.branerix.xmg.nug;

/**
 * Node of a doubly linked list; stuff holds the payload and may be null.
 */
class LListEle    {                  // Doubly-linked list element
    public LListEle next;
    public LListEle prev;
    public Object   stuff;

    public LListEle           (       /* constructor w/ object         */
        Object  st)                 /*    to attach                  */
    {                               /*------------------------------ */
    stuff = st;                     /* fill object in                */
    }

    public LListEle           ()    /* default constructor           */
    {                               /*------------------------------ */
    }

    /**
     * Clears both links and the payload so the node can be reused without stale neighbours and
     * without keeping the old object reachable.
     */
    public void clean                  ()    // reset to initial condition
    {                               /*------------------------------ */
        prev    = null           ;         // clear rev ptr
        next    = null           ;         // clear fwd ptr
        stuff   = null           ;         // deref held object
	}
}
