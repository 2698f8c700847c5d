package com.drarano.mydlink.exception;

/**
 * This Exception will throw when device ready is false.
 */
public class DeviceNotReadyException extends Exception{
	
	private static final long serialVersionUID = 3405257527286298994L;
	/**
	 * The no-argument form leaves the detail message null.
	 */
	public DeviceNotReadyException(){
		
	}
	public DeviceNotReadyException(String msg){
		super(msg);
	}
}
