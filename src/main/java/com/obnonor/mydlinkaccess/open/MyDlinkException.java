/*
 * An API exception that carries an optional type string and numeric code. Every constructor except
 * the three-argument one sets code 0 and an empty type, so getType never returns null from those.
 */
package com.obnonor.mydlinkaccess.open;

public class MyDlinkException extends Exception {

    private static final long serialVersionUID = -7246876974832727447L;
    private final String mType;
	private final int mCode;

    public MyDlinkException() {
		super();
		mCode = 0;
		mType = "";
	}

	public MyDlinkException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		mCode = 0;
		mType = "";
	}

	public MyDlinkException(String detailMessage) {
		super(detailMessage);
		mCode = 0;
		mType = "";
	}

	public MyDlinkException(Throwable throwable) {
		super(throwable);
		mCode = 0;
		mType = "";
	}

	/**
	 * The only constructor that sets type and code. type is stored as passed.
	 */
	public MyDlinkException(String msg, String type, int code) {
		super(msg);
		mType = type;
		mCode = code;
	}

	public String getType() {
		return mType;
	}

	public int getCode() {
		return mCode;
	}

}
