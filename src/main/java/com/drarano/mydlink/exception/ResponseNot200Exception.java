/*
 * Checked exception whose two constructors just forward an optional message to Exception.
 */
package com.drarano.mydlink.exception;

public class ResponseNot200Exception extends Exception{

	private static final long serialVersionUID = 2994593072399200659L;
	public ResponseNot200Exception(){
		
	}
	public ResponseNot200Exception(String msg){
		super(msg);
	}
}
