/*
 * Listens on loopback ports for local clients and hands each accepted connection to a PeerThread
 * that carries it over the device's tunnel. Each port mapping is a ChannelInfo that pairs a
 * destination port on the device with a local listening port chosen by getBindPort and
 * startService. run() owns the selector: on each pass it checks the tunnel, starts PeerThreads for
 * sockets queued per mapping, then waits up to 100 ms for accepts and queues the new sockets. Up
 * to 30 peers run at once, tracked by bits in peerMap, and closeProxy stops the peers and closes
 * every listening and queued socket.
 */
package com.drarano.mydlink.proxy;

import com.drarano.mydlink.entity.Device;
import com.drarano.mydlink.tunnel.Tunnel;
import com.drarano.mydlink.util.Common;
import com.drarano.mydlink.util.Logers;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ProxyServer extends Thread {
	private int currSeq = 1;
	/**
	 * Bit n set means peer slot n (0 to 29) is taken.
	 */
	private int peerMap = 0x00;
	private static final int STATE_FREE = 0;
	private static final int STATE_USED = 1;
	/**
	 * Holds zero, which is STATE_FREE, until startProxy runs, so a new instance reports itself
	 * free.
	 */
	private int state;
	private boolean isRunning = true;
	private ConcurrentHashMap<Integer, PeerThread> peerThreadMap = null;
	private ArrayList<ChannelInfo> channelInfo = null;
	private Selector selector = null;
	private Tunnel tunnel;
	private Device mDevice;
	private String[] deviceInfo;
	ServerSocketChannel srvSock;
	/**
	 * One port mapping; clientSocks holds accepted sockets waiting for a free peer thread and is
	 * guarded by the channelInfo lock.
	 */
	class ChannelInfo {
		public int localPort = 0;
		public int dstPort = 0;
		public boolean isEnabled = false;
		public ServerSocketChannel serverSocket = null;
		public ArrayList<Socket> clientSocks = new ArrayList<Socket>();
	}

	public ProxyServer(Tunnel _tunnel, Device device) {
		super("ProxyServer");
		tunnel = _tunnel;
		mDevice = device;
		deviceInfo = device.getDeviceInfo();
		peerThreadMap = new ConcurrentHashMap<Integer, PeerThread>(30);
		channelInfo = new ArrayList<ChannelInfo>();
		// Registers the first device port as a mapping without binding it, so nothing listens
		// until the mapping is enabled.
		addPortMapping(Integer.parseInt(deviceInfo[0]));
	}

	public InetSocketAddress getServerAddress() {
		// Reflects the last socket that startService opened, or null before any mapping is
		// enabled.
		return srvSock == null ? null : (InetSocketAddress) srvSock.socket()
				.getLocalSocketAddress();
	}

	public boolean isFree() {
		return (state == STATE_FREE);
	}

	public Tunnel getTunnel() {
		return tunnel;
	}

	public int startProxy() {
		isRunning = true;
		state = STATE_USED;
		start();
		return 0;
	}

	public int closeProxy() {
		Logers.d("closeProxy is called");

		// close proxy thread
		isRunning = false;
		state = STATE_FREE;

		// close peer thread
		for (int i = 0; i < 30; ++i) {
			PeerThread peer = peerThreadMap.get(i);
			if (peer != null
					&& peer.getStatus() == PeerThread.PEERTHREAD_STATUS_USED) {
				peer.stopPeerThread();
			}
		}
		peerThreadMap.clear();

		// close server socket and client socket
		synchronized (channelInfo) {
			while (channelInfo.size() > 0) {
				ChannelInfo ch = channelInfo.remove(0);
				if (ch != null) {
					ArrayList<Socket> clientSocket = ch.clientSocks;
					Iterator<Socket> it = clientSocket.iterator();
					if (ch.serverSocket != null) {
						try {
							ch.serverSocket.close();
							Logers.d("Close the local bind socket and listen port is "
									+ ch.localPort);
						} catch (Exception e) {
							Logers.d("Close the local bind socket failed");
							e.printStackTrace();
						}
					}
					while (it.hasNext()) {
						Socket sock = it.next();
						try {
							sock.close();
						} catch (Exception e) {
						}
					}
				}
			}
			return 0;
		}
	}

	private synchronized PeerThread allocPeerThread(String[] deviceInfo) {
		boolean flag = false;
		int seq = 0;
		PeerThread ret = null;
		final int maxNum = 30;
		// Scans the 30 slots round-robin, starting after the last one given out; for example, with
		// currSeq 1 and slot 2 free, seq 2 is taken and the thread gets index 2.
		int startOff = currSeq + 1;
		for (int i = startOff; i < startOff + maxNum; ++i) {
			seq = i % maxNum;
			if ((peerMap & (1 << seq)) == 0) {
				currSeq = i;
				flag = true;
				break;
			}
		}
		if (flag) {
			// The thread index is the unreduced counter and can exceed 29; removePeerThread
			// reduces it modulo 30 to find the same slot.
			ret = new PeerThread(currSeq, this, deviceInfo);
			peerThreadMap.put(seq, ret);
			peerMap |= (1 << seq);
		}
		Logers.d("[peerthread] alloc " + flag + " map "
				+ Integer.toBinaryString(peerMap));
		return ret;
	}

	public synchronized void removePeerThread(int index) {
		int seq = index % 30;
		peerThreadMap.remove(seq);
		peerMap &= ~(1 << seq);
	}

	public int getServicePort() {
		return getServicePort(80);
	}

	public int getServicePort(int dstPort) {
		int ret = 0;
		synchronized (channelInfo) {
			// Searches from the end so the newest mapping for the port wins; 0 means there is no
			// mapping or it is not yet bound.
			for (int i = channelInfo.size() - 1; i >= 0; --i) {
				ChannelInfo ch = channelInfo.get(i);
				if (ch != null && ch.dstPort == dstPort) {
					ret = ch.localPort;
					break;
				}
			}
			return ret;
		}
	}

	public void addPortMapping(int dstPort) {
		Logers.d("Add the port mapping destination port is " + dstPort);
		// Type 0x01 binds near the first device port once the mapping is enabled.
		addPortMapping(dstPort, false, 0x01);
	}

	public void addPortMapping(int dstPort, boolean enabled, int type) {
		boolean found = false;
		synchronized (channelInfo) {
			for (int i = 0; i < channelInfo.size(); ++i) {
				ChannelInfo info = channelInfo.get(i);
				if (info != null && info.dstPort == dstPort) {
					found = true;
					// Duplicates are not added, and an existing mapping is started only if it was
					// disabled and enabling is requested.
					if (!info.isEnabled && enabled) {
						startService(type, info);
					}
					Logers.d("Found the specified channel and destination port is "
							+ dstPort);
					break;
				}
			}
			Logers.d("Add port mapping and found is " + found);
			if (!found) {
				ChannelInfo info = new ChannelInfo();
				info.dstPort = dstPort;
				Logers.d("Not found the specified channel so add it and enbale is "
						+ enabled);
				channelInfo.add(info);
				if (enabled) {
					// startService registers with the selector that run opens, so enabling needs
					// the thread to have started.
					startService(type, info);
				}
			}

		}
	}

	private int getBindPort(int type) {
		int port = 0;
		switch (type) {
		// Types are single bits and each picks a device port; 0x200 to 0x1000 choose between two
		// ports by capability bit 0x02.
		case 0x01:
			port = Integer.parseInt(mDevice.getDeviceInfo()[0]);
			break;
		case 0x02:
			port = Integer.parseInt(mDevice.getDeviceInfo()[1]);
			break;
		case 0x04:
			port = 5150;
			break;
		case 0x08:
			port = 5160;
			break;
		case 0x10:
			port = mDevice.getSharePort()[0];
			break;
		case 0x20:
			port = mDevice.getSharePort()[1];
			break;
		case 0x40:
			port = mDevice.getLiveView()[0];
			break;
		case 0x80:
			port = mDevice.getLiveView()[1];
			break;
		case 0x100:
			port = mDevice.getSpc()[0];
			break;
		// the following types pick the port by capability bit 0x02
		case 0x200:
		case 0x400:
			if ((mDevice.getCap() & 0x02) == 0) {
				port = Integer.parseInt(mDevice.getDeviceInfo()[0]);
			} else {
				port = Integer.parseInt(mDevice.getDeviceInfo()[1]);
			}
			break;
		case 0x800:
			if ((mDevice.getCap() & 0x02) == 0) {
				port = mDevice.getSharePort()[0];
			} else {
				port = mDevice.getSharePort()[1];
			}
			break;
		case 0x1000:
			if ((mDevice.getCap() & 0x02) == 0) {
				port = mDevice.getLiveView()[0];
			} else {
				port = mDevice.getLiveView()[1];
			}
			break;
		default:
			break;
		}
		// Shifts the port into the 50000 range: 80 becomes 50080, while 15000 would reach 65000
		// and falls back to 50000. Unknown types stay 0.
		if (port != 0) {
			if ((port + 50000) < 65000) {
				port += 50000;
			} else {
				port = 50000;
			}
		}
		return port;
	}

	private void startService(int type, ChannelInfo ch) {
		try {
			int port = getBindPort(type);
			boolean bindSuccess = false;
			for (int i = 0; i < 200; ++i) {
				// Tries up to 200 consecutive ports, for example 50080 to 50279; binding port 0
				// asks the system for any free port.
				port += (i > 0 ? 1 : 0);
				srvSock = ServerSocketChannel.open();
				try {
					srvSock.socket().bind(new InetSocketAddress(
							"127.0.0.1", port));
					bindSuccess = true;
					break;
				} catch (Exception e) {
					Logers.d("Bind the destination port to socket failed !!!!!!!! "
							+ port + e.toString());
					srvSock.close();
				}
			}
			if (bindSuccess) {
				Logers.d("Bind to the 127.0.0.1 "
						+ port);
				// Only a successful bind is recorded, and the actual port is read back from the
				// socket.
				ch.serverSocket = srvSock;
				srvSock.configureBlocking(false);
				ch.localPort = srvSock.socket().getLocalPort();
				srvSock.register(selector, SelectionKey.OP_ACCEPT);
				ch.isEnabled = true;
			}
		} catch (Exception e) {
			Logers.d("Start service failed " + e.toString());
			// Undoes a partly started mapping so it stays disabled with no local port.
			if (ch.serverSocket != null && !ch.isEnabled) {
				try {
					ch.serverSocket.close();
				} catch (Exception ex) {
				}
				ch.serverSocket = null;
				ch.localPort = 0;
			}
		}
	}

	public void run() {
		try {
			selector = Selector.open();
			while (isRunning) {
				// check tunnel and close proxy if tunnel is out-and-exited!
				if (tunnel.getTunnelState() == Tunnel.TUNNEL_STATUS_EXIT
						|| tunnel.getTunnelState() == Tunnel.TUNNEL_STATUS_ESTFAIL) {
					// The loop ends at the next check of isRunning, after this pass completes.
					isRunning = false;
				}

				// get client socket information
				synchronized (channelInfo) {
					for (ChannelInfo ch : channelInfo) {
						ArrayList<Socket> list = ch.clientSocks;
						while (list.size() > 0) {
							Logers.d("[peerthread] " + list.size());
							PeerThread peer = allocPeerThread(deviceInfo);
							if (peer == null) {
								// All 30 slots are taken, so the remaining sockets stay queued for
								// a later pass.
								break;
							}
							Socket queueSock = list.remove(0);
							if (queueSock.isClosed()) {
								continue;
							}
							// The peer gets the mapping's destination port, which overrides its
							// default.
							peer.init(queueSock, ch.dstPort);
							Logers.d("init new peer thread and des port is"
									+ ch.dstPort);
							peer.start();
						}
					}
				}

				// We want to block for a while so later we'll unblock
				if (selector.select(100) == 0) {
					continue;
				}

				// resolve accept event
				Set<SelectionKey> selectedKeys = selector.selectedKeys();
				Iterator<SelectionKey> i = selectedKeys.iterator();
				while (i.hasNext()) {
					SelectionKey s = i.next();
					// Removed from the selected set so the same key is not handled twice.
					i.remove();
					if (s.isValid() && s.isAcceptable()) {
						synchronized (channelInfo) {
							for (int k = 0; k < channelInfo.size(); ++k) {
								ChannelInfo info = channelInfo.get(k);
								// Matches the key's channel to its mapping so the socket is queued
								// under the right destination port.
								if (info != null
										&& info.serverSocket == s.channel()) {
									Socket socket = ((ServerSocketChannel) s
											.channel()).accept().socket();
									info.clientSocks.add(socket);
									Logers.d("[peerthread] add socket");
									break;
								}
							}
						}
					} // accept
				}
			} // while
		} catch (Exception e) {
			e.printStackTrace();
			Common.LOG_ERROR(getClass().getName(), "ProxyServer-Thread", e);
		} finally {
			try {
				// Closing the selector also cancels the registrations of the listening channels.
				if (selector != null)
					selector.close();
			} catch (Exception e) {
			}
		}
	}
}
