/*
 * Opens a relay tunnel either through an HTTP tunnel or through two TCP links to a relay server: a
 * control link for a challenge exchange and peer lookup, and a data link that is adopted with the
 * resulting pair key. connect must run before keepAlive, since keepAlive sends over the links or
 * HTTP tunnel it leaves in place. Connection state is shared through inherited fields
 * (dataChannel, sendSelector, recvSelector, httpTunnel) plus ctrlChannel and pairKey here, and
 * close releases all of them. serverHealth is a standalone static probe that needs no instance.
 */
package com.drarano.mydlink.tunnel;

import com.drarano.mydlink.util.Common;
import com.drarano.mydlink.util.ErrorCodeUtil;
import com.drarano.mydlink.util.Logers;
import com.drarano.mydlink.util.SignalingApiHelper;
import com.drarano.mydlink.util.SystemConfig;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.MessageDigest;
import java.util.Iterator;

/**
 * Relay tunnel implementation
 */

public class RelayTunnelConnection extends TunnelConnection {

	/**
	 * Message type codes. Each message this class assembles byte by byte starts with a 1 followed
	 * by one of these codes, and replies are checked for a code at index 1.
	 */
	private static final int RELAY_FETCH_REQ = 41;
	private static final int AUTH_REQ = 11;
	private static final int ADOPT_CH_REQ = 61;
	private static final int REP_OK = 80;
	private static final int REP_FAIL = 81;
	private static final int CHALL_REQ = 71;
	private static final int CHALL_REP = 72;
	private static final int HEALTH = 91;

	private SocketChannel ctrlChannel = null;
	/**
	 * Filled from the eight key bytes of the peer info reply and sent on the data link. It is
	 * overwritten on each successful lookup and kept between calls.
	 */
	private byte[] pairKey = new byte[32];

	/**
	 * init clears it and close sets it.
	 */
	boolean stop = false;

	public RelayTunnelConnection(SystemConfig systemConfig) {
		super();
		// systemConfig is an inherited field; keepAlive's background thread also reads it.
		this.systemConfig = systemConfig;
	}

	@Override
	public int init() {
		stop = false;
		return 0;
	}

	@Override
	public int connect() {
		int ret = 0;
		// The configuration picks the transport. Every nonzero result, including -20 from a failed
		// challenge, is collapsed to -1.
		if (systemConfig.isUseHttpTunnel()) {
			ret = this._connectViaHttpTunnel();
		} else {
			ret = this._connect();
		}
		if (ret != 0) {
			ret = -1;
		}

		return ret;
	}

	/**
	 * Connect to relay server via HTTP Tunnel
	 * 
	 * @return result of the HTTP tunnel connect
	 */
	private int _connectViaHttpTunnel() {
		// Any previous HTTP tunnel is closed before being replaced, so only the newest one stays
		// live.
		if (httpTunnel != null) {
			httpTunnel.close();
		}

		httpTunnel = new HttpTunnel();
		// A token is only set when both values exist, as their plain concatenation.
		if (systemConfig.getAccessKey() != null
				&& systemConfig.getAuthToken() != null) {
			httpTunnel.setAuthToken(systemConfig.getAccessKey()
					+ systemConfig.getAuthToken());
		}
		return httpTunnel.connect(systemConfig.getRelayServerIp(),
				systemConfig.getMyBid(), systemConfig.getPeerId());
	}

	/**
	 * Connect to relay server
	 * 
	 * @return 0 if success, negative value if connect fail
	 */
	private int _connect() {
		byte tunnelData[] = null;
		int ret = -1;
		Selector selector = null;
		try {
			tunnelData = new byte[32];

			// Leftovers from an earlier attempt are closed first. Their close errors are ignored
			// so a stale channel cannot stop a reconnect.
			if (ctrlChannel != null) {
				try {
					ctrlChannel.close();
				} catch (Exception e) {
				}
			}

			if (dataChannel != null) {
				try {
					dataChannel.close();
				} catch (Exception e) {
				}
			}

			if (sendSelector != null) {
				try {
					sendSelector.close();
				} catch (Exception e) {
				}
			}

			if (recvSelector != null) {
				try {
					recvSelector.close();
				} catch (Exception e) {
				}
			}

			// send authentication request
			ctrlChannel = SocketChannel.open();
			// Reads through ctrlIn go through this socket's stream, so each control reply wait is
			// bounded by 15 seconds.
			ctrlChannel.socket().setSoTimeout(15 * 1000);
			ByteBuffer buf = ByteBuffer.allocate(128);
			buf.clear();
			ctrlChannel.connect(new InetSocketAddress(systemConfig
					.getRelayServerIp(), systemConfig.getRelayPort()
					.getCtrlPort()));
			ReadableByteChannel ctrlIn = Channels.newChannel(ctrlChannel
					.socket().getInputStream());

			// The sub error code is advanced before each step (3 through 9) and reset to 0 only on
			// success, so after a failure it shows the last step reached.
			ErrorCodeUtil.setLastSubErrorCode(3);
			// Send authentication request
			tunnelData = new byte[] { 1, AUTH_REQ };
			buf.put(tunnelData);
			buf.flip();

			ctrlChannel.write(buf);

			// challenge response
			buf.clear();
			buf.position(0);
			int readSize = ctrlIn.read(buf);
			// check result
			buf.flip();
			buf.position(1);
			// A valid challenge is exactly 10 bytes: the two header bytes plus eight challenge
			// bytes at indexes 2 to 9.
			if (buf.get() != CHALL_REQ || readSize != 10) {
				ret = -20;
				throw new Exception("CHAL_REQ Fail");
			}

			// process challenge
			ByteBuffer challBuf = ByteBuffer.allocate(34);
			challBuf.clear();
			challBuf.put((byte) 1);
			challBuf.put((byte) CHALL_REP);

			byte chall[] = new byte[32];
			byte tmp[] = new byte[4];

			// Challenge byte i, read at index i+2, is expanded with option i+1 into
			// chall[4i..4i+3]. For example, the byte at index 5 (i=3) uses option 4 and fills
			// chall[12..15]. The reply is 34 bytes: the header plus 32 bytes.
			for (int i = 0; i < 8; i += 1) {
				buf.position(i + 2);
				EncodeValue(buf.get(), tmp, i + 1);
				for (int k = 0; k < 4; k++) {
					chall[(i * 4) + k] = tmp[k];
				}
			}

			challBuf.put(chall);

			// Send challenge response
			challBuf.flip();
			ctrlChannel.write(challBuf);

			// authentication result
			ErrorCodeUtil.setLastSubErrorCode(4);

			buf.clear();
			buf.position(0);
			readSize = ctrlIn.read(buf);
			buf.flip();
			buf.position(1);
			// Only REP_FAIL or an empty read fails here; any other code at index 1 is accepted as
			// success.
			if (buf.get() == REP_FAIL || readSize == 0) {
				Common.LOG_DEBUG(this.getClass().getName(), "connect",
						"Authenticate Fail.");
				ret = -20;
				throw new Exception("CHAL_OK Fail");
			}
			Common.LOG_DEBUG(this.getClass().getName(), "connect",
					"Authenticate Success!");

			Common.LOG_DEBUG(this.getClass().getName(), "connect",
					"Send Peer ID");

			buf.clear();
			buf.position(0);
			// send peer id
			ErrorCodeUtil.setLastSubErrorCode(5);
			buf.put((byte) 1);
			buf.put((byte) RELAY_FETCH_REQ);

			// Each char is cut to its low byte. Ids shorter than 32 chars are zero padded, so the
			// request is always 34 bytes. An id longer than 32 chars throws inside the loop, and
			// connect returns -1.
			char chPeerId[] = systemConfig.getPeerId().toCharArray();
			byte bByPeerId[] = new byte[32];
			byte pByPeerId[] = new byte[4];

			// send peer id
			for (int i = 0; i < chPeerId.length; i++) {
				bByPeerId[i] = (byte) chPeerId[i];
			}

			buf.put(bByPeerId);

			buf.flip();

			ctrlChannel.write(buf);

			ErrorCodeUtil.setLastSubErrorCode(6);

			buf.clear();
			buf.position(0);

			// get peer info
			readSize = ctrlIn.read(buf);

			// check result
			buf.position(1);
			// The position is set without a flip, so this reads the byte at index 1 of what was
			// just received. The peer info must also be exactly 10 bytes.
			if (buf.get() == REP_FAIL || readSize != 10) {
				Common.LOG_DEBUG(this.getClass().getName(), "connect",
						"Peer ID Not Found.");
				ret = -1;
				throw new Exception("Peer ID Not Found");
			}

			// get pair key
			for (int i = 0; i < 8; i += 1) {

				// The same per-byte expansion as the challenge turns bytes 2 to 9 of the peer info
				// into the 32-byte pairKey.
				buf.position(i + 2);
				EncodeValue(buf.get(), pByPeerId, i + 1);
				for (int k = 0; k < 4; k++) {
					pairKey[(i * 4) + k] = pByPeerId[k];
				}
			}

			// send
			Common.LOG_DEBUG(this.getClass().getName(), "connect",
					"Connect to data port");
			dataChannel = SocketChannel.open();
			// This 3 second timeout applies only to stream reads; the data link is switched to
			// non-blocking below, and waits there use the selector instead.
			dataChannel.socket().setSoTimeout(3 * 1000);
			dataChannel.connect(new InetSocketAddress(systemConfig
					.getRelayServerIp(), systemConfig.getRelayPort()
					.getDataPort()));

			ErrorCodeUtil.setLastSubErrorCode(7);

			ByteBuffer dataBuffer = ByteBuffer.allocate(64);
			dataBuffer.clear();

			// The adopt request is 34 bytes: a 1, ADOPT_CH_REQ, then the pair key.
			dataBuffer.put((byte) 1);
			dataBuffer.put((byte) ADOPT_CH_REQ);
			dataBuffer.put(pairKey);

			dataBuffer.flip();
			dataChannel.write(dataBuffer);

			Common.LOG_DEBUG(this.getClass().getName(), "connect",
					"Send Test String");

			dataBuffer.clear();
			dataBuffer.position(0);

			Common.LOG_DEBUG(this.getClass().getName(), "connect",
					"Ready to Read OK Cookie");

			// The channel must be non-blocking before it can be registered with a selector.
			dataChannel.configureBlocking(false);

			System.setProperty("java.net.preferIPv6Addresses", "false");
			selector = Selector.open();
			dataChannel.register(selector, SelectionKey.OP_READ);

			TunnelData tempData = new TunnelData();

			boolean isReady = false;
			int isReadyCount = 0;

			// There are at most three waits of 3000 ms each, about 9 seconds in all. The loop
			// stops after the first pass in which the channel became readable.
			while (isReadyCount < 3) {
				if (isReady) {
					break;
				}
				int nKey = selector.select(3000);
				if (nKey > 0) {
					Iterator<SelectionKey> iter = selector.selectedKeys()
							.iterator();
					while (iter.hasNext()) {
						SelectionKey sKey = iter.next();
						iter.remove();
						if (sKey.isReadable()) {
							dataChannel.read(tempData.getDataBuffer());
							isReady = true;
						}
					}
				}
				isReadyCount++;
			}

			Common.LOG_DEBUG(this.getClass().getName(), "connect",
					"readRet value = [" + (isReady ? 1 : 0) + "]");
			if (!isReady) {
				ret = -1;
				throw new Exception("Read Return Failed");
			}

			Common.LOG_DEBUG(this.getClass().getName(), "connect",
					"TunnelData.OK_COOKIE value = [920468993]");
			Common.LOG_DEBUG(this.getClass().getName(), "connect",
					"tunnelData.getCookie() value = ["
							+ tempData.getCookie() + "]");

			// The received cookie must equal this fixed value; anything else aborts with -1.
			if (tempData.getCookie() != 920468993) {
				ret = -1;
				throw new Exception("Read OK Cookie Failed");
			}

			// tempData is reused to send the acknowledgement back on the data link.
			tempData.reset();
			tempData.genAOKTunnelData();
			dataChannel.write(tempData.getDataBuffer());

			// write request for authentication
			String accessKey = systemConfig.getAccessKey();
			String authToken = systemConfig.getAuthToken();

			// The extra authentication round only runs when both values exist. Otherwise the code
			// goes straight to creating the send and receive selectors.
			if (accessKey != null && authToken != null) {
				ErrorCodeUtil.setLastSubErrorCode(8);

				Common.LOG_DEBUG(this.getClass().getName(), "connect",
						"AUTH_REQUIRED");

				MessageDigest md = MessageDigest.getInstance("MD5");
				// The raw MD5 digest bytes are sent
				byte[] byteData = null;

				// getBytes uses the platform default charset, so non-ASCII keys depend on the
				// platform.
				md.update((accessKey + authToken).getBytes());
				byteData = md.digest();

				ByteBuffer bufAuth = ByteBuffer.allocate(1024);
				bufAuth.clear();

				bufAuth.put((byte) 1);
				bufAuth.put((byte) REP_OK);
				// The block holds 2 header bytes and the 16 raw digest bytes. The rest is zero
				// because allocate zero-fills, and moving the position to 1024 makes flip send the
				// whole block.
				bufAuth.put(byteData);

				// the message is always sent as a full 1024-byte block
				bufAuth.position(1024);

				bufAuth.flip();

				// Registering the same channel with the same selector again replaces the interest
				// set, switching the existing key from read to write.
				dataChannel.register(selector, SelectionKey.OP_WRITE);
				// Writes repeat until all 1024 bytes are out. A write that moves zero bytes is
				// treated as a dropped link.
				while (bufAuth.remaining() != 0) {
					int nKey = selector.select();
					if (nKey > 0) {
						Iterator<SelectionKey> iter = selector.selectedKeys()
								.iterator();
						while (iter.hasNext()) {
							SelectionKey sKey = iter.next();
							iter.remove();
							if (sKey.isWritable()) {
								if (0 >= dataChannel.write(bufAuth)) {
									// Send Fail
									Common.LOG_DEBUG(
											this.getClass().getName(),
											"connect",
											"Channel disconnected on writing AUTH_REQUIRED msg");
									ret = -1;
									throw new Exception("Write AUTH_REQUIRED msg Failed");
								}
							}
						}
					}
				}

				// read response
				ErrorCodeUtil.setLastSubErrorCode(9);
				// clear leaves 1024 bytes of room, so the loop waits for a full 1024-byte reply. A
				// read returning 0 or -1 (end of stream) aborts.
				bufAuth.clear();
				dataChannel.register(selector, SelectionKey.OP_READ);
				while (bufAuth.remaining() != 0) {
					int nKey = selector.select();
					if (nKey > 0) {
						Iterator<SelectionKey> iter = selector.selectedKeys()
								.iterator();
						while (iter.hasNext()) {
							SelectionKey sKey = iter.next();
							iter.remove();
							if (sKey.isReadable()) {
								if (dataChannel.read(bufAuth) <= 0) {
									// Recv Fail
									Common.LOG_DEBUG(
											this.getClass().getName(),
											"connect",
											"Channel disconnected on reading AUTH_REQUIRED response");
									ret = -1;
									throw new Exception("Read AUTH_REQUIRED response Failed");
								}

							}
						}
					}
				}
				bufAuth.flip();
				// check OK/FAIL in bufAuth
				if (bufAuth.remaining() != 1024 || bufAuth.get(0) != 1
						|| bufAuth.get(1) != REP_OK) {
					ret = -1;
					throw new Exception("AUTH_REQUIRED Failed");
				}

			}
			// Separate selectors for writing and reading stay open on the data link after connect
			// returns.
			sendSelector = Selector.open();
			dataChannel.register(sendSelector, SelectionKey.OP_WRITE);
			recvSelector = Selector.open();
			dataChannel.register(recvSelector, SelectionKey.OP_READ);
			Common.LOG_DEBUG(this.getClass().getName(), "connect",
					"Finished Relay Connect.");
			ErrorCodeUtil.setLastSubErrorCode(0);
			ret = 0;

		} catch (Exception e) {
			e.printStackTrace();
			Common.LOG_ERROR(this.getClass().getName(), "connect", e);
		} finally {
			try {
				// On failure both links are closed and nulled; on success ctrlChannel stays open.
				// The temporary selector is closed in either case.
				if (ret != 0) {
					if (ctrlChannel != null) {
						ctrlChannel.close();
					}

					if (dataChannel != null) {
						dataChannel.close();
					}

					ctrlChannel = null;
					dataChannel = null;
				}

				if (selector != null) {
					selector.close();
				}
			} catch (Exception e2) {
			}
		}

		return ret;
	}

	/**
	 * Relay server health check
	 * 
	 * @return 0 if the server answers OK, else -1
	 */
	public static int serverHealth(String server, int port, int nSec) {
		int ret = -1;
		byte inData[] = new byte[2];
		InputStream input = null;
		OutputStream output = null;
		Socket ss = null;

		try {
			ss = new Socket();
			// nSec bounds both the connect and the read. A value of 0 means no timeout for either.
			ss.setSoTimeout(nSec * 1000);
			ss.connect(new InetSocketAddress(server, port), nSec * 1000);
			input = ss.getInputStream();
			output = ss.getOutputStream();

			inData[0] = 1;
			inData[1] = HEALTH;
			output.write(inData);
			// The reply is read into the same 2-byte array. A one-byte read or any code other than
			// REP_OK at index 1 leaves the result at -1.
			int readLen = input.read(inData);
			if (readLen >= 2 && inData[1] == REP_OK) {
				ret = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Close failures are only logged and do not change the health result.
			try {
				if (input != null) {
					input.close();
				}
				if (output != null) {
					output.close();
				}
				if (ss != null) {
					ss.close();
				}
			} catch (Exception e2) {
				Common.LOG_DEBUG("Relay", "RelayHealth",
						"Failed to release resource");
			}

		}

		Common.LOG_DEBUG("Relay", "RelayHealth", "Relay Healthcheck "
				+ (ret == 0 ? "OK" : "Fail"));
		return ret;
	}

	@Override
	public int close() {
		int ret = 0;
		try {
			// If any close throws, the later closes and the field resets are skipped, and the
			// method returns -1.
			stop = true;

			if (sendSelector != null) {
				sendSelector.close();
			}

			if (recvSelector != null) {
				recvSelector.close();
			}

			if (ctrlChannel != null) {
				ctrlChannel.close();
			}

			if (dataChannel != null) {
				dataChannel.close();
			}
			if (httpTunnel != null) {
				httpTunnel.close();
			}

			sendSelector = null;
			recvSelector = null;
			ctrlChannel = null;
			dataChannel = null;
			httpTunnel = null;
			Common.LOG_DEBUG(this.getClass().getName(), "close",
					"Relay-Tunnel closed.");
			Logers.d("The relay tunnel all the selector is closed !!!!!!");

		} catch (Exception e) {
			e.printStackTrace();
			ret = -1;
		}
		return ret;
	}

	/**
	 * Encode one received byte into four key bytes
	 * 
	 * @return 0 if success, else -1
	 */
	private static int EncodeValue(byte tempByte, byte[] key, int option) {
		boolean ret = true;

		// Bytes are signed in Java, so negatives are shifted into 0..255. For example, -56 becomes
		// 200.
		int i = (int) tempByte;
		if (i < 0) {
			i = i + 256;
		}
		double tempDouble = new Double(i);

		// Options 1 to 8 each derive four bytes from the same input. Every call in this class
		// passes an option in that range, and the return value is ignored.
		switch (option) {
		case 1:
			// byteValue keeps the low eight bits of the integer part. For input 2: key[0] is 2 +
			// 1234*4 = 4938, whose low byte is 74; key[1] is (2 + 22712) % 256 = 186, stored as
			// -70.
			key[0] = new Double(
					(tempDouble % 256 + 1234 * Math.pow(tempDouble, 2))).byteValue();
			key[1] = new Double(
					(tempDouble + 5678 * Math.pow(tempDouble, 2)) % 256).byteValue();
			key[2] = new Double(
					(7890 * Math.pow(tempDouble, 2) + tempDouble) % 256).byteValue();
			key[3] = new Double(
					(1357 * Math.pow(tempDouble, 2) + tempDouble) % 256).byteValue();
			break;

		case 2:
			key[0] = new Double(
					(3421 * (Math.pow(tempDouble, 2) + 1234)) % 256).byteValue();
			key[1] = new Double(
					(2413 * (Math.pow(tempDouble, 2) + 5678)) % 256).byteValue();
			key[2] = new Double(
					(7893 * (Math.pow(tempDouble, 2) + 7890)) % 256).byteValue();
			key[3] = new Double(
					(7315 * (Math.pow(tempDouble, 2) + 1357)) % 256).byteValue();
			break;

		case 3:
			// The int product can overflow for large inputs; for 255, 65025*65536 wraps negative.
			// The remainder is then negative before narrowing.
			key[0] = new Integer(
					(new Double((new Double(Math.pow(tempDouble, 2))).intValue() * 65536)
							.intValue()) % 0xFF).byteValue();
			key[1] = new Integer(
					(new Double(
							(new Double(tempDouble * tempDouble * tempDouble))
									.intValue() * 5536).intValue()) % 0xFF)
					.byteValue();
			key[2] = new Integer(
					(new Double((new Double(Math.pow(tempDouble, 2))).intValue() * 6536)
							.intValue()) % 0xFF).byteValue();
			key[3] = new Integer(
					(new Double(
							(new Double(tempDouble * tempDouble * tempDouble))
									.intValue() * 0xEC78).intValue()) % 0xFF)
					.byteValue();
			break;

		case 4:
			key[0] = new Integer(
					new Double((Math.pow(tempDouble, 3)) * 7 + 0x3039)
							.intValue() % 0xEA).byteValue();
			key[1] = new Integer(
					new Double(57 * (Math.pow(tempDouble, 3)) + 0xDDD5)
							.intValue() % 0xDE).byteValue();
			key[2] = new Integer(
					new Double(13 * (Math.pow(tempDouble, 3)) + 0x4E6)
							.intValue() % 0xFD).byteValue();
			key[3] = new Integer(
					new Double(27 * (Math.pow(tempDouble, 3)) + 5566)
							.intValue() % 256).byteValue();
			break;

		case 5:
			key[0] = new Integer((new Double(3.1415 * tempDouble + 12345)
					.intValue()) % 256).byteValue();
			key[1] = new Integer((new Double(3.1415 * tempDouble + 0x10000)
					.intValue()) % 256).byteValue();
			key[2] = new Integer((new Double(3.1415 * tempDouble + 77889)
					.intValue()) % 255).byteValue();
			key[3] = new Integer((new Double(3.1415 * tempDouble + 98764)
					.intValue()) % 0xFB).byteValue();
			break;

		case 6:
			key[0] = new Integer(
					new Integer((new Double(Math.pow(tempDouble, 2)).intValue() * 65536))
							.intValue() % 123).byteValue();
			key[1] = new Integer(
					new Integer((new Double(Math.pow(tempDouble, 2)).intValue() * 65536))
							.intValue() % 89).byteValue();
			key[2] = new Integer(
					new Integer((new Double(Math.pow(tempDouble, 2)).intValue() * 65536))
							.intValue() % 174).byteValue();
			key[3] = new Integer(
					new Integer((new Double(Math.pow(tempDouble, 2)).intValue() * 65536))
							.intValue() % 56).byteValue();
			break;

		case 7:
			key[0] = new Integer(new Double(tempDouble * tempDouble
					* tempDouble + 123).intValue() % 231).byteValue();
			key[1] = new Integer(new Double(tempDouble * tempDouble
					* tempDouble + 457).intValue() % 220).byteValue();
			key[2] = new Integer(new Double(tempDouble * tempDouble
					* tempDouble + 193).intValue() % 255).byteValue();
			key[3] = new Integer(new Double(tempDouble * tempDouble
					* tempDouble + 102).intValue() % 135).byteValue();
			break;

		case 8:
			key[0] = new Integer((new Double(3.1415 * tempDouble + (double) 2567.50)
					.intValue()) % 134).byteValue();
			key[1] = new Integer((new Double((double) 5.1415 * tempDouble
					+ (double) 8932.50)).intValue() % 255).byteValue();
			key[2] = new Integer((new Double((double) 7.1415 * tempDouble
					+ (double) 7812.50)).intValue() % 230).byteValue();
			key[3] = new Integer((new Double((double) 9.1415 * tempDouble
					+ (double) 8764.50)).intValue() % 255).byteValue();
			break;
		// Unknown options leave key untouched and return -1.
		default:
			ret = false;
			break;
		}

		if (ret == true) {
			return 0;
		} else {
			return -1;
		}
	}

	@Override
	public void keepAlive(final SystemConfig systemConfig,
			TunnelData keepAliveData, int sn) {
		// The HTTP path ignores keepAliveData and relies on httpTunnel set by an earlier HTTP
		// connect.
		if (systemConfig.isUseHttpTunnel()) {
			httpTunnel.sendKeepAlive(systemConfig);
		} else if(null != keepAliveData) {
			int ret = send(keepAliveData);
			// Only a send result of exactly -1 counts as a failure; other negative results are not
			// counted.
			if (-1 == ret) {
				Logers.d("keep alive fail count +1");

				// keep alive fail accumulate
				systemConfig.countFailedCount();
			}
		}
		// This fires for every sn that is a multiple of three, including 0 and negative multiples.
		// The thread uses this instance's systemConfig field, not the parameter.
		if (sn % 3 == 0) {
			final Thread thread = new Thread() {
				@Override
				public void run() {
					SignalingApiHelper.connectKey(RelayTunnelConnection.this.systemConfig);
				}
			};
			thread.start();
		}
	}

}
