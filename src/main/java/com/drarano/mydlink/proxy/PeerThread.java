/*
 * Relays one accepted local client socket over a shared tunnel, running as its own thread. run()
 * alternates between two non-blocking steps: first it drains tunnel packets addressed to this peer
 * and writes them to the socket, then it polls the socket for up to 10 ms and forwards what it
 * reads as tunnel packets. The first local read triggers an init packet carrying the destination
 * port, and tunnel packets for this peer are consumed only after that. The owning ProxyServer
 * creates the thread, calls init and start, and gets the slot back through removePeerThread when
 * run ends.
 */
package com.drarano.mydlink.proxy;

import com.drarano.mydlink.tunnel.Tunnel;
import com.drarano.mydlink.tunnel.TunnelData;
import com.drarano.mydlink.util.Common;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;

public class PeerThread extends Thread {
	public final static int PEERTHREAD_STATUS_FREE = 0;
	public final static int PEERTHREAD_STATUS_USED = 1;

	Socket peerSocket = null;
	/**
	 * Cleared by stopPeerThread from another thread or by run itself; volatile so the loop sees
	 * the change.
	 */
	volatile boolean running = true;
	/**
	 * Stays false until the first local data is forwarded, and until then run does not read from
	 * the tunnel.
	 */
	boolean isInit = false;
	int status = PEERTHREAD_STATUS_FREE; // 0 : free, 1: used
	int peerThreadIndex = 0;
	ProxyServer proxyServer = null;
	Tunnel tunnel = null;
	private String []deviceInfo;
	int destinationPort;

	public PeerThread(int i, ProxyServer _proxyServer, String []deviceInfo) {
		super("PeerThread " + i);
		this.tunnel = _proxyServer.getTunnel();
		this.deviceInfo = deviceInfo;
		this.peerThreadIndex = i;
		this.proxyServer = _proxyServer;
		// Default destination taken from the first device info entry, which must parse as an
		// integer; init normally overrides it with the mapping's port.
		destinationPort = Integer.parseInt(deviceInfo[0]);
		// Marked used at construction, so closeProxy will signal it even before it has run.
		this.setStatus(PEERTHREAD_STATUS_USED);
	}

	/**
	 * Must be called before start, because run takes the channel from peerSocket straight away.
	 */
	public void init(Socket _peerSocket, int dstPort) {
		peerSocket = _peerSocket;
		destinationPort = dstPort;
	}

	public int getStatus() {
		return status;
	}

	public synchronized void setStatus(int _status) {
		status = _status;
	}

	public int getPeerIndex() {
		return peerThreadIndex;
	}

	public void stopPeerThread() {
		running = false;
	}

	public void run() {
		TunnelData readTunnelData = null;
		SocketChannel peerSocketChannel = null;
		Selector recvSelector = null;
		Selector sendSelector = null;
		String reason = "";
		// Tunnel receive slots run from 1 to 30, while sends use the raw index; for example, index
		// 32 maps to (32 % 30) + 1 = 3.
		int mappingIndex = (peerThreadIndex % 30) + 1;
		Common.LOG_DEBUG(getClass().getName(), "PeerThread",
				"PeerThread [" + peerThreadIndex + "] Start");

		try {
			peerSocketChannel = peerSocket.getChannel();
			// Non-blocking so that reads and writes are driven by the two selectors with their own
			// timeouts.
			peerSocketChannel.configureBlocking(false);

			sendSelector = Selector.open();
			recvSelector = Selector.open();
			peerSocketChannel.register(recvSelector, SelectionKey.OP_READ);
			peerSocketChannel.register(sendSelector, SelectionKey.OP_WRITE);

			while (running) {
				// check tunnel state
				int tunnelState = tunnel.getTunnelState();
				// An exit, a failed establishment or a failed check of the shared tunnel ends this
				// peer.
				if (tunnelState == Tunnel.TUNNEL_STATUS_EXIT
						|| tunnelState == Tunnel.TUNNEL_STATUS_ESTFAIL
						|| tunnel.checkTunnel() == -1) {
					running = false;
					reason = "Remote Tunnel Exit";
					break;
				}

				boolean isReceived = false;

				if (isInit) {
					// in case tunnel got multiple data sent to this peer channel
					// we need do while loop to write all the data to socket and
					// free the tunnel data
					while (running) {
						// Waits at most 10 ms per packet; a false return ends the drain and moves
						// on to reading the socket.
						if (tunnel.waitForRecv(mappingIndex, 10)) {
							TunnelData tunnelData = tunnel.recv(mappingIndex);
							if (tunnelData == null) {
								// get nothing
								break;
							}
							int state = tunnelData.getState();
							// An exit packet from the remote side closes this peer; the finally
							// block still sends this side's own exit packet.
							if (state == TunnelData.CHANNEL_STATE_EXIT) {
								reason = "Closed by Peer";
								running = false;
								break;
							}
							ByteBuffer data = tunnelData.getData();
							int size = tunnelData.getLength();

							int offset = 0;
							while (true) { 
								// need to check selector
								int ready = sendSelector.select(30 * 1000);
								if (ready > 0) {
									sendSelector.selectedKeys().clear();
									int sz = peerSocketChannel.write(data);
									if (sz > 0) {
										offset += sz;
									} else if (sz < 0) {
										reason = "Failed to Write Data to Local Client!";
										running = false;
										break;
									}
								} else if (ready == 0) {
									reason = "Timeout on Writting Data To Local Client!";
									running = false;
									break;
								} else if (ready < 0) {
									reason = "Failed on Local Client Connection <W>";
									running = false;
									break;
								}
								if (!running || offset >= size) {
									break;
								}
							}
							// have used, so free it
							tunnel.freeTunnelData(tunnelData);
							continue;
						}
						break;
					}
				}

				// check peer data
				if (running) {
					int ready = recvSelector.select(10);
					if (ready > 0) {
						recvSelector.selectedKeys().clear();
						// have data read
						if (readTunnelData == null) {
							// Allocated only when absent, so a buffer kept from a pass where
							// waitForSend failed is reused.
							readTunnelData = tunnel.allocTunnelData();
						}
						// If the tunnel has no room within 10 ms, nothing is read and the socket
						// stays readable for the next pass.
						isReceived = tunnel.waitForSend(peerThreadIndex, 10);
						if (isReceived) {
							readTunnelData.genTunnelData(peerThreadIndex);
							int numRead = peerSocketChannel
									.read(readTunnelData.getDataBuffer());
							// A count of zero is treated as a disconnect, the same as end of
							// stream.
							if (numRead <= 0) {
								reason = "Local Client Disconnected";
								running = false;
								readTunnelData.reset();
								continue;
							}
							readTunnelData.setLength(numRead);

							// check remotelogin first
							if (tunnel.checkRemoteLogin()) {
								// ISO-8859-1 maps each byte to one char, so the search runs on the
								// raw request bytes; mark lets reset rewind to the start before
								// blanking.
								Charset charset = Charset.forName("ISO-8859-1"); 
								ByteBuffer buf = readTunnelData.getData(numRead);
								buf.mark();
								String rawString = charset.decode(buf).toString();
								if (rawString.indexOf("goform/form_login") != -1) {
									// Login detected, blank the request and send login data instead
									Common.LOG_DEBUG(getClass().getName(),
											"PeerThread", "RemoteLogin caught");
									buf.reset();
									// Zeros all numRead bytes so the original request is not
									// forwarded, then fills the packet with generated login data.
									for (int i = 0; i < numRead; ++i) {
										buf.put((byte) 0);
									}
									readTunnelData.genLoginData(peerThreadIndex);
								} else {
									readTunnelData.reset();
								}
							}

							if (!isInit) {
								// ProxyServer receive first connection 

								// inorder to avoid the old peer data still read from tunnel into new connection
								// we clear all the queued tunnel data whenever the socket have data read
								tunnel.clearQueuedTunnelData(mappingIndex);
								
								// send the init packet to destinated peer
								TunnelData tunnelData = tunnel.allocTunnelData();
								// The init packet goes out before the first data packet so the
								// remote side opens the channel to destinationPort first.
								tunnelData.genInitTunnelData(peerThreadIndex,
										destinationPort);
								tunnel.send(tunnelData);
								isInit = true;
								
								// For Debug
								System.out.println("PeerThread Open Channel = " + peerThreadIndex);
							}
							tunnel.send(readTunnelData);
							// Ownership passes to the tunnel with send; setting null forces a
							// fresh allocation on the next read.
							readTunnelData = null;
						}
						// After a read attempt the loop goes straight back to draining the tunnel.
						continue;
					} else if (ready < 0) {
						reason = "Failed on Local Client Connection <R>";
						running = false;
						continue;
					}
					// ready == 0, check again
				}
			} // while (running)

		} catch (IOException e) {
			e.printStackTrace();
			reason = e.getMessage();
			Common.LOG_ERROR(getClass().getName(), "PeerThread-[" + peerThreadIndex + "]", e);
		} finally {
			System.out.println("PeerThread Close Channel = " + peerThreadIndex);
			try {
				// clean up leave data
				if (readTunnelData != null) {
					tunnel.freeTunnelData(readTunnelData);
					readTunnelData = null;
				}
				tunnel.clearQueuedTunnelData(mappingIndex);

				// Send Exit command to remote peer
				TunnelData tunnelData = tunnel.allocTunnelData();
				// Tells the remote side this channel is closed, even when the loop ended on an
				// error.
				tunnelData.genExitTunnelData(peerThreadIndex);
				tunnel.send(tunnelData);

				// Clean up socket info
				if (sendSelector != null)
					sendSelector.close();
				if (recvSelector != null)
					recvSelector.close();
				if (peerSocketChannel != null)
					peerSocketChannel.close();
				if (peerSocket != null)
					peerSocket.close();

			} catch (Exception e) {
				Common.LOG_ERROR(getClass().getName(), "PeerThread-[" + peerThreadIndex + "] Close Failed", e);
			}
		}
		// Frees the slot bit in the proxy server and marks this thread free, after all cleanup has
		// run.
		proxyServer.removePeerThread(peerThreadIndex);
		setStatus(PEERTHREAD_STATUS_FREE);

		Common.LOG_DEBUG(getClass().getName(), "PeerThread",
				"PeerThread [" + peerThreadIndex + "] Closed. (reason: " + reason + ")");
	}
}
