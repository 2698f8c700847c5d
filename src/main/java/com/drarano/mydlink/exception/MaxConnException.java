package com.drarano.mydlink.exception;

/**
 * This Exception will throw if the maximum number of connections is reached.
 */
public class MaxConnException extends Exception{

	private static final long serialVersionUID = 6275816605406382072L;
	/**
	 * The no-argument constructor leaves the detail message null.
	 */
	public MaxConnException(){
		
	}
	public MaxConnException(String msg){
		super(msg);
	}
}
