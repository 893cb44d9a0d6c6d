package com.branerix.xmg.runtime;

import java.io.InputStream;

/**
 * An interface implemented by every
 * invocable BpcsIX document.
 */
interface BpcsDocInt
{
  void init(InputStream b);
  InputStream sendXMLDoc(InputStream b);
  InputStream recvXMLDoc(InputStream b);
  void clear();
  BpcsDocInt getXMLProcessor();
  void setXMLProcessor( BpcsDocInt delegate );
}
