package com.drarano.mydlink.exception;

/**
 * This Exception will throw if the relay IP is invalid.
 */
public class InvalidRelayIpException extends Exception{	
	private static final long serialVersionUID = 7099571921618485757L;
	/**
	 * Without a message, getMessage() on this exception returns null.
	 */
	public InvalidRelayIpException(){
	
	}
	public InvalidRelayIpException(String msg){
		super(msg);
	}
}
