/*
 * Event for a message arriving through a RoutSock, holding raw bytes, a string or a nug, along
 * with the socket it came on, its creation time and the time elapsed since the caller's start
 * time. Bytes and string are converted into each other on first request, and the result is kept
 * for later calls.
 */
package com.branerix.xmg.runtime;

import com.branerix.xmg.nug.Nug;

import java.util.EventObject;

 /**
 *
 * Event carrying a message received through a RoutSock.
 */
public class RoutSockEvent extends EventObject {
  private byte[] buffer;
  private String string;
  private int length;
  private RoutSock routSock  = null;
  private long time;
  private long elapsedTime;
  private Nug theNug = null;

  /**
   * length is the caller's len, which need not equal msg.length.
   */
  RoutSockEvent(Object source, byte[] msg, int len, RoutSock who, long initialTime) {
    super(source);
    time = System.currentTimeMillis();
    elapsedTime =  time - initialTime;
    buffer = msg;
    routSock = who;
    length = len;
  }
  /**
   * Leaves both buffer and string null, so getString and getMsgBuf return null for this event.
   */
  RoutSockEvent(Object source, Nug msg, int len, RoutSock who, long initialTime){
    super(source);
    time = System.currentTimeMillis();
    elapsedTime =  time - initialTime;
    theNug = msg;
    routSock = who;
    length = len;
  }

  RoutSockEvent(Object source, String msg, RoutSock who, long initialTime) {
    super(source);
    time = System.currentTimeMillis();
    elapsedTime =  time - initialTime;
    buffer = null;
    string = msg;
    routSock = who;
    // Here length is the number of chars in msg.
    length = msg.length();
  }
  public String getString(){
    // Decodes with the platform default charset and caches the text for later calls.
    if(string == null && buffer != null)
      string = new String(buffer);
    return string;
  }
  public byte[] getMsgBuf(){
    // Encodes with the platform default charset and caches the bytes for later calls.
    if(buffer == null && string != null)
      buffer = string.getBytes();
    return buffer;
  }
  public RoutSock getRoutSock(){
    return routSock;
  }
  public int getLength(){
    return length;
  }
  public long getTime(){ return time;}
  public long getElapTime() { return elapsedTime; }
  public Nug getNug(){ return theNug;}
}
