/*
 * Checked exception with no state beyond the optional message given to Exception.
 */
package com.drarano.mydlink.exception;

public class ResponseIsEmptyException extends Exception{

	private static final long serialVersionUID = 6270996349631547490L;
	public ResponseIsEmptyException(){
		
	}
	public ResponseIsEmptyException(String msg){
		super(msg);
	}
}
