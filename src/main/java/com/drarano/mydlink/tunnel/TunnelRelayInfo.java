/*
 * Holds one relay server's address, id, type and 8-byte code.
 */
package com.drarano.mydlink.tunnel;

import java.net.InetSocketAddress;

public class TunnelRelayInfo {
	
	private InetSocketAddress relayAddr; // Relay Server address
	private String relayId;		
	private int type;
	/**
	 * This object owns the fixed 8-byte array; getCode returns it directly, so changes made by a
	 * caller show here.
	 */
	private byte code[] = new byte[8];
	
	public TunnelRelayInfo() {}
	
	public InetSocketAddress getRelayAddr() {
		return relayAddr;
	}
	public void setRelayAddr(InetSocketAddress _relayAddr) {
		relayAddr = _relayAddr;
	}
	public int getType() {
		return type;
	}
	public void setType(int _type) {
		type = _type;
	}
	public String getRelayId() {
		return relayId;
	}
	public void setRelayId(String _relay) {
		relayId = _relay;
	}
	public byte[] getCode() {
		return code;
	}
	public void setCode(byte[] _code) {
		// Copies exactly the first 8 bytes; a shorter array throws ArrayIndexOutOfBoundsException.
		for (int i=0; i<8; i++)
			code[i] = _code[i];
	}
}
