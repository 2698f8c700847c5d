/*
 * Base for tunnel connections that move TunnelData either through an HTTP tunnel or over a
 * non-blocking socket channel, as the system configuration selects. Subclasses supply init,
 * connect and close, which prepare the channel, selectors or httpTunnel that send and recv use.
 */
package com.drarano.mydlink.tunnel;

import com.drarano.mydlink.util.Common;
import com.drarano.mydlink.util.SystemConfig;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

public abstract class TunnelConnection implements ITunnelConnection {
	
	
	protected SystemConfig systemConfig = null;
	protected SocketChannel dataChannel = null;
	
	protected Selector sendSelector = null;
	protected Selector recvSelector = null;

	protected HttpTunnel httpTunnel = null;

	public static int serverHealth() {
		return -1;
	}

	/**
	 * In socket mode, selects for writability with 10 ms timeouts and writes until the frame
	 * buffer is drained, returning the total bytes written; a failed select or an exception gives
	 * -1. In HTTP mode it returns 0 when sendData succeeds, otherwise -1.
	 */
	@Override
	public int send(TunnelData tunnelData) {

		int ret = -1;

		if (systemConfig.isUseHttpTunnel()) {
			if (tunnelData != null ) {
				if (httpTunnel.sendData(tunnelData)) {
					ret = 0;
				}
			}
		} else {

			if (dataChannel == null || sendSelector == null || tunnelData == null)
				return -1;

			ret = 0;
			int totalSZ = 0;
			int nKey = 0;
			int crtSZ = 0;
			ByteBuffer sendBuffer = tunnelData.getDataBuffer();
			SelectionKey s;
			try {
				Iterator<SelectionKey> it;
				while (ret != -1 && sendBuffer.hasRemaining()) {
					nKey = sendSelector.select(10);
					if (nKey > 0) {
						it = sendSelector.selectedKeys().iterator();
						while (it.hasNext()) {
							s = it.next();
							it.remove();
							if (s.isWritable()) {
								crtSZ = dataChannel.write(tunnelData.getDataBuffer());
								if (crtSZ >= 0) {
									totalSZ += crtSZ;
								} else {
									ret = -1;
								}
							}
						}
					} else if (nKey < 0) {
						ret = -1;
					}
				}
				if (ret != -1)
					ret = totalSZ;
			} catch (Exception e) {
				e.printStackTrace();
				Common.LOG_ERROR(this.getClass().getName(), "send", e);
				ret = -1;
			}
		}

		return ret;
	}

	/**
	 * In socket mode, blocks in select with no timeout until the channel is readable, then reads
	 * once into the frame buffer. It returns the bytes read, -1 at end of stream or on exception,
	 * and 0 if no readable key belonged to the data channel; without a channel or selector it
	 * returns -1.
	 */
	@Override
	public int recv(TunnelData tunnelData) {

		int ret = -1;

		if (systemConfig.isUseHttpTunnel()){

			ret = httpTunnel.recvData(tunnelData);
		} else {

			if(dataChannel != null && recvSelector !=null)
			{
				ret = 0;

				try{

					int nKey = recvSelector.select();
					if(nKey > 0) {
						Iterator<SelectionKey> it = recvSelector.selectedKeys().iterator();

						while(it.hasNext())
						{
							SelectionKey s = it.next();
							it.remove();
							if(s.isValid() && s.isReadable()) {

								if(s.channel() == dataChannel){

									ret =  dataChannel.read(tunnelData.getDataBuffer());
								}
							}
						}
					}
				}
				catch(Exception e){
					ret = -1;
				}
			}
		}
		return ret;
	}

	@Override
	abstract public int init();
	@Override
	abstract public int connect();
	@Override
	abstract public int close();
}
