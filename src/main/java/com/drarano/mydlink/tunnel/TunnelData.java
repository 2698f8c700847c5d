/*
 * Builds and parses fixed 1024-byte tunnel packets in one reusable ByteBuffer. Each packet has a
 * 16-byte header of four 32-bit fields (cookie, channel id, state or keep-alive serial, payload
 * length), followed by the payload. Every header field is byte-reversed through invertIntBytes on
 * write and on read, and ByteBuffer is big-endian by default, so the fields sit little-endian in
 * the buffer. The gen* methods overwrite the header. genMetaTunnelData leaves the buffer flipped
 * and ready to send, while genTunnelData leaves position at the payload so the caller can write
 * data and then call setLength. The field getters restore the buffer position, but getData,
 * setLength and reset change position and limit.
 */
package com.drarano.mydlink.tunnel;

import com.drarano.mydlink.util.Common;

import java.nio.ByteBuffer;

public class TunnelData {
	
	/**
	 * Header layout: cookie at 0, cid at 4, state at 8, length at 12. The keep-alive serial reuses
	 * the state slot, which is why KA_SN_OFFSET equals STATE_OFFSET.
	 */
	static final int CID_OFFSET     = 4;
    static final int COOKIE_OFFSET  = 0;
    static final int PAYLOAD_OFFSET = 16;
    static final int HEADER_LEN = 16;
    static final int LENGTH_OFFSET  = 12;
    static final int STATE_OFFSET   = 8;
    static final int KA_SN_OFFSET   = 8;

  
    
    /**
     * The flips in setLength and genMetaTunnelData set the limit to this size, so the readable
     * range of a finished packet is always the full 1024 bytes, even when the payload is shorter.
     */
    static final int  CHUNK_SIZE = 1024;
    static final int MAX_PACKET_SIZE = CHUNK_SIZE;
    public static final int CHANNEL_STATE_INIT = 1;
    public static final int CHANNEL_STATE_DATA = 2;
    public static final int CHANNEL_STATE_EXIT = 3;
    public static final int CHANNEL_STATE_LOGIN = 4;


    static final int KEEPALIVE_COOKIE  = 0x36dd3dfe;
    static final int FIN_COOKIE        = 0x36dd3e00;
    static final int OK_COOKIE         = 0x36dd3e01;
    static final int BYE_COOKIE        = 0x36dd3dff;
  
    static final int AOK_COOKIE        = 0x36dd3e02;
    static final int PIN_COOKIE        = 0x36dd3e03;
    static final int PON_COOKIE        = 0x36dd3e04;
    static final int DATA_COOKIE	= 0x36f8d915;
    /**
     * Its low 16 bits are zero so that getPortCookie can OR a port number into them.
     */
    static final int ADD_PORT_COOKIE   = 0xcdad0000; 
    
    /**
     * The other methods assume this holds at least CHUNK_SIZE bytes, because setLength and
     * genMetaTunnelData move position to CHUNK_SIZE before flipping.
     */
    private        ByteBuffer dataBuffer = null;
    
    public TunnelData() {
    	dataBuffer = ByteBuffer.wrap(new byte[CHUNK_SIZE]);
    }

	public ByteBuffer getDataBuffer() {
		return dataBuffer;
	}

    
    public void setDataBuffer(ByteBuffer _dataBuffer) {
    	dataBuffer = _dataBuffer;
    }
    
    /**
     * Narrows the buffer to just the payload: position 16 and limit 16 plus the header length, so
     * a length of 100 gives the range 16..116.
     */
    public ByteBuffer getData() {

    	int size = getLength();

        dataBuffer.limit(size + PAYLOAD_OFFSET);
        dataBuffer.position(PAYLOAD_OFFSET);
        return dataBuffer;
    }
    
    /**
     * Same window as getData(), but the size is taken from the caller and the header's length
     * field is ignored.
     */
    public ByteBuffer getData(int size) {

        dataBuffer.limit(size + PAYLOAD_OFFSET);
        dataBuffer.position(PAYLOAD_OFFSET);
        return dataBuffer;
    }
    
    /**
     * Reads the int at an absolute offset by moving position and then putting it back, and undoes
     * the byte reversal applied on write.
     */
    private int getField(int offset) {
        int value;
        int pos = dataBuffer.position();
        dataBuffer.position(offset);
        value = dataBuffer.getInt();
        dataBuffer.position(pos);
        return invertIntBytes(value);
    }

    public int getState() {
        return getField(STATE_OFFSET);
    }

    public int getCookie() {
        return getField(COOKIE_OFFSET);
    }

    public int getCid() {
        return getField(CID_OFFSET);
    }
    
    /**
     * Each payload byte is appended as one char, then logged with the cid. The position is
     * restored afterwards, but the limit is left as it was.
     */
    public void printContent() {    	
    	int pos = dataBuffer.position();
    	StringBuffer sbuf = new StringBuffer();
    	int len = getLength();
    	dataBuffer.position(PAYLOAD_OFFSET);
    	for (int i=0; i<len; i++) {
    		sbuf.append((char)dataBuffer.get());
    	}
    	    	    	
    	Common.LOG_DEBUG(this.getClass().getName(), "printContent", String.format("\n======= <index %d> Content: (%d bytes)\n%s\n======= End", 
    										   getCid(),len,sbuf.toString()));
    	
    	dataBuffer.position(pos);
    	
    }
    
    public void printHexCid() {
    	int pos=0;
    	byte[] cbyte = new byte[4];
    	pos = dataBuffer.position();
    	dataBuffer.position(CID_OFFSET);
    	dataBuffer.get(cbyte);
    	dataBuffer.position(pos);
    	
    	Common.LOG_DEBUG(this.getClass().getName(), "printHexCid", "CID=[" + (cbyte[0]&0xff) + 
    													"][" + (cbyte[1]&0xff) +
    													"][" + (cbyte[2]&0xff) +
    													"][" + (cbyte[3]&0xff)+ "]" );
    }
    
    public int getLength() {
        return getField(LENGTH_OFFSET);
    }

    public int getKeepAliveSn() {
        return getField(KA_SN_OFFSET);
    }

    /**
     * Called after the payload is written following genTunnelData. It stores the length at offset
     * 12, then flips with position at CHUNK_SIZE, leaving position 0 and limit 1024.
     */
    public void setLength(int len) {
        dataBuffer.position(LENGTH_OFFSET);
        dataBuffer.putInt(invertIntBytes(len));
        dataBuffer.position(CHUNK_SIZE);
        dataBuffer.flip();
    }

    /**
     * Restores the full-chunk window without touching the bytes, so the header fields stay
     * readable.
     */
    public void reset()  {
        dataBuffer.position(0);
        dataBuffer.limit(CHUNK_SIZE);
    }
    public void genTunnelData(int index)  {
    	// An out-of-range index is only logged with its four bytes; the packet is still built with
    	// it.
    	if (index > Common.MAX_CHANNEL_NUM || index < 0) {
    	Common.LOG_DEBUG(this.getClass().getName(), "genTunnelData", "cid=[" + index + 
    			"][" + ((index>>24)&0xff) +
    			"][" + ((index>>16)&0xff) +
    			"][" + ((index>> 8)&0xff) +
    			"][" + (index & 0xff) + "]");
	}
        // clear sets position 0 and limit to capacity. Only cookie, cid and state are written
        // here, so the length field keeps its old bytes until setLength.
        dataBuffer.clear();
        dataBuffer.putInt(invertIntBytes(DATA_COOKIE));
        dataBuffer.putInt(invertIntBytes(index));
        dataBuffer.putInt(invertIntBytes(CHANNEL_STATE_DATA));
        dataBuffer.position(PAYLOAD_OFFSET);
    }
    
    public void genInitTunnelData(int index)  {
        // The default port 80 gives the cookie ADD_PORT_COOKIE | 80.
        genInitTunnelData(index, 80);
    }
    
    public void genInitTunnelData(int index, int dstPort)  {
        genMetaTunnelData(getPortCookie(dstPort), index, CHANNEL_STATE_INIT);
    }

    public void genExitTunnelData(int index)  {    	
        genMetaTunnelData(DATA_COOKIE, index, CHANNEL_STATE_EXIT);
    }
    
    public void genLoginData(int index)  {
        genMetaTunnelData(DATA_COOKIE, index, CHANNEL_STATE_LOGIN);
    }

    public void genKeepAliveData(int keepAliveSn)  {
        // The serial is carried in the state slot with cid 0, and getKeepAliveSn reads it back
        // from the same offset.
        genMetaTunnelData(KEEPALIVE_COOKIE, 0, keepAliveSn);
    }
    
    public void genByeTunnelData()  {
        genMetaTunnelData(BYE_COOKIE, 0, 0);
    }

    public void genFinTunnelData()  {
        genMetaTunnelData(FIN_COOKIE, 0, 0);
    }
   
    public void genAOKTunnelData()  {
        genMetaTunnelData(AOK_COOKIE, 0, 0);
    }
  
    public void genPinTunnelData()  {
        genMetaTunnelData(PIN_COOKIE, 0, 0);
    }
    public void genPonTunnelData()  {
        genMetaTunnelData(PON_COOKIE, 0, 0);
    }
    
    /**
     * Port 80 gives 0xcdad0050. A value above 0xffff would set bits in the upper half.
     */
    private int getPortCookie(int port)  {
        return (ADD_PORT_COOKIE | port); 
    }
    
    private void genMetaTunnelData(int cookie, int cid, int state)  {    	
    
    	if (cid > Common.MAX_CHANNEL_NUM || cid < 0) {
    		Common.LOG_DEBUG(this.getClass().getName(), "genMetaTunnelData", "cid=[" + cid + 
    						"][" + ((cid>>24)&0xff) +
    						"][" + ((cid>>16)&0xff) +
    						"][" + ((cid>> 8)&0xff) +
    						"][" + (cid & 0xff) + "]");
    	}

        // Writes all four header fields with length 0 and flips at CHUNK_SIZE, so meta packets
        // need no setLength.
        dataBuffer.clear();
        dataBuffer.putInt(invertIntBytes(cookie));
        dataBuffer.putInt(invertIntBytes(cid));
        dataBuffer.putInt(invertIntBytes(state));
        dataBuffer.putInt(invertIntBytes(0));
        dataBuffer.position(CHUNK_SIZE);
        dataBuffer.flip();
    }
    
    /**
     * Reverses the four bytes, so 0x11223344 becomes 0x44332211. Applying it twice returns the
     * input, which is how getField decodes what the gen methods encode. The & 0xff after >>24
     * drops the sign bits from the arithmetic shift.
     */
    private int invertIntBytes(int val)  {
        int ret = 0;
    	ret = ((val>>24)&0xff);
        ret |= ((0x00ff0000&val)>>8);
        ret |= ((0x0000ff00&val)<<8);
        ret |= ((0x000000ff&val)<<24);
        return ret;
    }

}
