/*
 * Declares three logging callbacks that take a message string, at trace, info and error level.
 */
package com.branerix.xmg.msghandler;

public interface LDAPInterface {
	
	public void trace(String s);
	public void info(String s);
	public void error(String s);

}
