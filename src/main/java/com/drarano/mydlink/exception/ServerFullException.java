package com.drarano.mydlink.exception;

/**
 * This Exception will throw if the server is full.
 */
public class ServerFullException extends Exception{

	private static final long serialVersionUID = 7843712444830821996L;
	/**
	 * The no-argument form leaves the detail message null on this exception.
	 */
	public ServerFullException(){
		
	}
	public ServerFullException(String msg){
		super(msg);
	}
}
