package com.branerix.xmg.runtime;

import java.util.EventListener;

/**
 * Receives the messages a RoutSock hands back as RoutSockEvents.
 */
public interface RoutSockListener extends EventListener {
  //  Normal response returning to the Router
  abstract public void recvHostMsg(RoutSockEvent ev);
}
