/*
 * Checked exception that only passes an optional detail message to its callers.
 */
package com.drarano.mydlink.exception;

public class Response401Exception extends Exception{
	
	private static final long serialVersionUID = 6684077093667429816L;
	public Response401Exception(){
		
	}
	public Response401Exception(String msg){
		super(msg);
	}
}
