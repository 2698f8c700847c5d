package com.drarano.mydlink.exception;

/**
 * This Exception will throw if sending message has failed
 */
public class MsgNotSentException extends Exception{

	private static final long serialVersionUID = 7843712444830821996L;
	/**
	 * The no-argument form carries no message; getMessage() returns null.
	 */
	public MsgNotSentException(){
		
	}
	public MsgNotSentException(String msg){
		super(msg);
	}
}
