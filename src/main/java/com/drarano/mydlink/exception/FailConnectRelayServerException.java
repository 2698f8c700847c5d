package com.drarano.mydlink.exception;

/**
 * This Exception will throw if connecting to the relay server has failed.
 */
public class FailConnectRelayServerException extends Exception{

	private static final long serialVersionUID = 257999347140998956L;
	/**
	 * The no-argument form leaves getMessage() returning null.
	 */
	public FailConnectRelayServerException(){
		
	}
	public FailConnectRelayServerException(String msg){
		super(msg);
	}
}
