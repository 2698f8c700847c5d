package com.drarano.mydlink.exception;

/**
 * This Exception will throw if socket exception happens.
 */
public class SocketException extends Exception{
	
	/**
	 * Distinct from java.net.SocketException; the import decides which one is meant.
	 */
	private static final long serialVersionUID = 610990742871433683L;
	public SocketException(){
		
	}
	public SocketException(String msg){
		super(msg);
	}
}
