/*
 * Checked exception carrying an optional message; it adds no fields or behaviour.
 */
package com.drarano.mydlink.exception;

public class NetAccessException extends Exception{
	private static final long serialVersionUID = 1237092942660956918L;
	public NetAccessException(){
		
	}
	public NetAccessException(String msg){
		super(msg);
	}
}
