/*
 * Builds a two-way byte tunnel to a relay host out of two long-lived HTTP requests, and polls a
 * local service to keep it alive. connect runs a fixed handshake: a POST gets a nonce, a second
 * POST gets a session id, a new nonce and an upload length, a GET opens the download stream, and a
 * final POST opens the upload stream and sends a 1024-byte sync block, which the download side
 * must answer with 0x01 0x50. After the first request, each auth key is the hex MD5 of the latest
 * nonce plus a fixed key, so the steps must run in this order and share the nonce, sessionId and
 * plValue fields. sendData writes to the upload stream and counts packets; once the count reaches
 * plValue/1024 it reopens the upload request using the nonce the server returned. recvData reads
 * from the download stream into a caller buffer, and close releases the pool, clients and streams.
 */
package com.drarano.mydlink.tunnel;

import com.drarano.mydlink.util.ErrorCodeUtil;
import com.drarano.mydlink.util.HttpEngine;
import com.drarano.mydlink.util.Logers;
import com.drarano.mydlink.util.RelayPort;
import com.drarano.mydlink.util.SystemConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class HttpTunnel {

	/**
	 * Appended after the nonce in genAuthKey, so every derived auth key depends on it.
	 */
	private static final String PRE_KEY = "PRE_KEY_PLACEHOLDER";

	private ThreadPoolExecutor threadPool;

	/**
	 * Writes made on the current upload request: applyTunnel sets it to 1 after the sync block,
	 * tryReconnect resets it to 0, and sendData compares it with plValue/1024.
	 */
	private long packets = 0;

	private String sessionId = "";
	private String nonce = "";
	private String relayAddr = "";
	private String userBid = "";
	private String peerId = "";

	private HttpEngine downloadClient = null;
	private HttpEngine uploadClient = null;

	private InputStream downloadStream = null;
	private OutputStream uploadStream = null;

	/**
	 * Content length of each upload request in bytes, replaced by the value from getSessionId;
	 * with this default, 512*1024/1024 = 512 writes fit before a reconnect.
	 */
	private long plValue = 512 * 1024;
	/**
	 * When set, its MD5 fills bytes 2 to 17 of the sync block; when null those bytes stay zero.
	 */
	private String authToken = null;

	public HttpTunnel() {
		packets = 0;
		configKeepAliveThreadPool();
	}

	public void setAuthToken(String token) {
		authToken = token;
	}

	/**
	 * Eight decimal digits, leading zeros kept, appended to the query string of each relay URL.
	 */
	private String getRandomString() {
		String random = "";
		Random r = new Random();
		for (int i = 0; i < 8; i++) {
			random = random + r.nextInt(10);
		}
		return random;
	}

	/**
	 * 16 digest bytes each formatted as two lowercase hex digits give a 32-character key.
	 */
	private String genAuthKey(String nonce) {

		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		byte[] data = md.digest(new StringBuilder(String.valueOf(nonce)).append(PRE_KEY)
				.toString().getBytes());

		StringBuilder output = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			output.append(String.format("%02x", (data[i])));
		}

		return output.toString();
	}

	/**
	 * Checks the last four of the first length bytes for CR LF CR LF using absolute gets, so the
	 * buffer position is untouched; any length below 4 gives false.
	 */
	private boolean hasSpliter(ByteBuffer buff, int length) {
		boolean r = false;

		if (length >= 4 && buff.get(length - 4) == 0x0d
				&& buff.get(length - 3) == 0x0a && buff.get(length - 2) == 0x0d
				&& buff.get(length - 1) == 0x0a) {
			r = true;
		}

		return r;
	}

	/**
	 * Blocks until 1024 bytes have arrived or the stream ends; bytes never read stay zero, so an
	 * early end fails unless the two-byte prefix already arrived. A read exception also gives
	 * false.
	 */
	private boolean checkOkResponse() {

		int length = 1024;
		byte[] remain = new byte[length];
		int startPos = 0;
		int recvLen = 0;

		while (startPos < length) {
			try {
				recvLen = downloadStream.read(remain, startPos, length
						- startPos);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			if (recvLen < 0) {
				break;
			}

			startPos += recvLen;
		}

		if (remain[0] == 0x01 && remain[1] == 0x50) {
			return true;
		}

		return false;

	}

	/**
	 * Returns 0 on success and -1 on any failed step; before each step a sub error code is stored
	 * (12 nonce, 13 session, 17 download, 15 upload, 16 sync reply), so a failure leaves the code
	 * of the failing step and success resets it to 0.
	 */
	public int connect(String host, String bid, String did) {
		int r = -1;

		nonce = "0";
		userBid = bid;
		peerId = did;
		relayAddr = host;

		// STEP 1
		String nonceAuthKey, session;
		Logers.d("Get nonce");

		ErrorCodeUtil.setLastSubErrorCode(12);
		// The first request sends nonce "0" and auth key "0".
		nonce = getNonce("0");

		if (nonce == null) {
			return -1;
		}
		// STEP 2
		Logers.d("Get SessionId");
		nonceAuthKey = genAuthKey(nonce);

		ErrorCodeUtil.setLastSubErrorCode(13);
		session = getSessionId(nonceAuthKey);
		Logers.d("session = " + session);

		if (session == null) {
			return -1;
		}

		Logers.d("Get download stream");
		ErrorCodeUtil.setLastSubErrorCode(17);
		// For example "abc,123,524288" gives sessionId "abc", nonce "123" and plValue 524288.
		String[] retval = session.split(",");

		sessionId = retval[0];
		nonce = retval[1];
		plValue = Long.parseLong(retval[2]);

		// STEP 4
		nonceAuthKey = genAuthKey(nonce);
		// The nonce returned in the download response header keys the upload request.
		nonce = getDownloadStream(nonceAuthKey);
		if (nonce == null) {
			return -1;
		}
		ErrorCodeUtil.setLastSubErrorCode(15);
		// The sync reply to this upload arrives on the download stream, so the download stream
		// must already be open.
		OutputStream applyStream = applyTunnel(genAuthKey(nonce));
		if (applyStream != null) {
			Logers.d("check OK response : 0150");
			ErrorCodeUtil.setLastSubErrorCode(16);
			if (checkOkResponse()) {
				Logers.d("Create Http Tunnel Success!!!");
				r = 0;
				ErrorCodeUtil.setLastSubErrorCode(0);
			} else {
				Logers.d("Create Http Tunnel Failed!!!");
			}
		}

		return r;

	}

	/**
	 * On a 200 response, the finished upload request's Nonce header keys a fresh upload request
	 * that is opened without a sync block; any other status returns false and leaves the old
	 * request in place.
	 */
	private boolean tryReconnect() {
		OutputStream applyStream = null;
		boolean r = false;
		// repeat
		if (uploadClient.getResponseCode() == HttpURLConnection.HTTP_OK) {
			nonce = uploadClient.getHeaderField("Nonce");
			// Starts at 0 because no sync block is counted on a reconnect.
			packets = 0;

			try {
				uploadStream.close();
				uploadClient.close();
				uploadStream = null;
				uploadClient = null;
			} catch (Exception tr) {
				tr.printStackTrace();
			}

			Logers.d("repeat step (7).");
			applyStream = applyTunnel(genAuthKey(nonce), false);
			if (applyStream != null) {
				Logers.d("repeat ok");
				r = true;
			} else {
				Logers.d("repeat failed");
			}
		}
		return r;
	}

	/**
	 * Each call counts as one packet whatever its size; with plValue 524288 the 512th call
	 * triggers tryReconnect, whose result becomes the return value. Any write failure returns
	 * false.
	 */
	public boolean sendData(byte[] data) {
		boolean r = true;

		try {

			uploadStream.write(data);
			uploadStream.flush();
			packets++;

			if (packets >= plValue / 1024) {
				r = tryReconnect();
			}

		} catch (Exception e) {
			Logers.d(" PACKETS = " + packets);
			e.printStackTrace();
			r = false;
		}

		return r;
	}

	public boolean sendData(TunnelData data) {
		return sendData(data.getDataBuffer().array());
	}

	/**
	 * Reads into the backing array from the buffer's position up to index 1024 and advances the
	 * position by the count; for example, position 100 allows at most 924 bytes. Returns 0 or
	 * negative at end of stream and -1 on IOException, leaving the position unchanged.
	 */
	public int recvData(TunnelData tunnelData) {
		int r = 0;
		ByteBuffer buf = tunnelData.getDataBuffer();
		int position = buf.position();

		try {
			r = downloadStream.read(buf.array(), position, 1024 - position);
			if (r <= 0) {
				return r;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}

		buf.position(position + r);
		return r;
	}

	/**
	 * Returns the Nonce response header on status 200 and null on any other status or exception;
	 * the connection is closed in finally after the header is read.
	 */
	private String getNonce(String authKey) {
		HttpEngine http = new HttpEngine();
		http.setRequestMethod("POST");
		http.setConnectTimeout(20 * 1000);
		http.setRequestProperty("Prpl-Ver", "1");
		http.setRequestProperty("Act", "connect");
		http.setRequestProperty("Session-Id", "0");
		http.setRequestProperty("Nonce", nonce);
		http.setRequestProperty("Auth-Key", authKey);
		http.addFormArgs("User-Id", userBid);
		http.addFormArgs("Peer-Id", peerId);

		try {
			String url = String.format(
					"http://%s/index.php?ss=%s" + getRandomString(), relayAddr,
					userBid);
			http.connect(url);

			Logers.d("Response nonce");
			if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}

			Logers.d(http.getResponseString());
			return http.getHeaderField("Nonce");
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			http.close();
		}

		return null;
	}

	/**
	 * Same request as getNonce, but with the nonce from step one and a key derived from it.
	 */
	private String getSessionId(String authKey) {
		HttpEngine http = new HttpEngine();
		http.setRequestMethod("POST");
		http.setConnectTimeout(15 * 1000);
		http.setRequestProperty("Prpl-Ver", "1");
		http.setRequestProperty("Act", "connect");
		http.setRequestProperty("Session-Id", "0");
		http.setRequestProperty("Nonce", nonce);
		http.setRequestProperty("Auth-Key", authKey);
		http.addFormArgs("User-Id", userBid);
		http.addFormArgs("Peer-Id", peerId);

		try {
			String url = String.format(
					"http://%s/index.php?ss=%s" + getRandomString(), relayAddr,
					userBid);
			http.connect(url);

			Logers.d("Response sessionId");
			if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}

			// result is "<session id>,<nonce>,<payload after its first 3 chars>"
			String info = http.getResponseString();
			// Used as the end index of the substring, so it must not exceed the length of the body
			// string.
			int len = http.getContentLength();

			StringBuilder sb = new StringBuilder();
			sb.append(http.getHeaderField("Session-Id"));
			sb.append(",");
			sb.append(http.getHeaderField("Nonce"));
			sb.append(",");
			sb.append(info.substring(3, len));
			return sb.toString();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			http.close();
		}

		return null;
	}

	/**
	 * Keeps downloadClient and downloadStream open for recvData, with an unbounded read timeout;
	 * returns the Nonce header only after the body prefix up to the first blank line is consumed.
	 */
	private String getDownloadStream(String authKey) {
		downloadClient = new HttpEngine();

		downloadClient.setRequestMethod("GET");
		downloadClient.setConnectTimeout(20 * 1000);
		downloadClient.setRequestProperty("Prpl-Ver", "1");
		downloadClient.setRequestProperty("Act", "download");
		downloadClient.setRequestProperty("Session-Id", sessionId);
		downloadClient.setRequestProperty("Auth-Key", authKey);
		downloadClient.setReadTimeout(Integer.MAX_VALUE);

		try {
			String url = String.format(
					"http://%s/index.php?ss=%s" + getRandomString(), relayAddr,
					userBid);
			downloadClient.connect(url);

			Logers.d("Response download stream");
			if (downloadClient.getResponseCode() == HttpURLConnection.HTTP_OK) {
				downloadStream = downloadClient.getInputStream();
			} else {
				return null;
			}

			// skip everything up to the first "\r\n\r\n"
			ByteBuffer buff = ByteBuffer.allocate(2048);
			int length = 0;

			while (!hasSpliter(buff, length)) {
				int b = downloadStream.read();
				if (b < 0 || !buff.hasRemaining()) {
					return null;
				}
				buff.put((byte) b);
				length = buff.position();
			}
			return downloadClient.getHeaderField("Nonce");
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	private OutputStream applyTunnel(String authKey) {
		return applyTunnel(authKey, true);
	}

	/**
	 * Returns the open upload stream, or null on failure; only the first connect writes the sync
	 * block, which counts as packet 1.
	 */
	private OutputStream applyTunnel(String authKey, boolean postSyncMessage) {

		/* sync message: 0x01 0x50 followed by reserved bytes */
		byte[] wrap = new byte[1024];
		// 1 and 80 are 0x01 0x50, the pair checkOkResponse expects on the download stream.
		wrap[0] = 1;
		wrap[1] = 80;

		/* next 16 bytes: MD5 of the auth token */
		if (authToken != null) {
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				byte[] result = md.digest(authToken.getBytes());
				System.arraycopy(result, 0, wrap, 2, 16);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		uploadClient = new HttpEngine();
		uploadClient.setRequestMethod("POST");
		uploadClient.setConnectTimeout(20 * 1000);
		uploadClient.setRequestProperty("Prpl-Ver", "1");
		uploadClient.setRequestProperty("Act", "upload");
		uploadClient.setRequestProperty("Session-Id", sessionId);
		uploadClient.setRequestProperty("Auth-Key", authKey);
		uploadClient.setRequestProperty("Content-Type", "text/plain");
		// The declared length equals plValue, the budget that sendData tracks by packet count.
		uploadClient.setContentLength(plValue);
		uploadClient.setReadTimeout(Integer.MAX_VALUE);

		try {
			String url = String.format(
					"http://%s/index.php?ss=%s" + getRandomString(), relayAddr,
					userBid);
			uploadClient.connect(url);

			Logers.d("Response upload stream");

			if (postSyncMessage) {
				Logers.d("send sync message");
				OutputStream os = uploadClient.getOutputStream();
				os.write(wrap);
				os.flush();
				packets = 1;
			}

			uploadStream = uploadClient.getOutputStream();

			return uploadStream;
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * A single worker runs keep-alive requests one at a time in submission order.
	 */
	private void configKeepAliveThreadPool() {
		threadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
	}

	/**
	 * Returns at once and runs the request on the worker thread; a relay port of "-1" is skipped,
	 * an IOException adds to the config's failure count, and other exceptions are only printed.
	 */
	public void sendKeepAlive(final SystemConfig config) {

		if (config.getRelayPort() == null
				|| config.getRelayPort().getRelayport() == null) {
			Logers.d("relay port is null");
			return;
		}

		Logers.d(Thread.currentThread() + ": sendKeepAlive");

		if (threadPool == null) {
			configKeepAliveThreadPool();
		}
		Logers.d(Thread.currentThread() + ": ===>/common/info.cgi");

		threadPool.execute(new Runnable() {

			@Override
			public void run() {

				RelayPort relayPortMsg = config.getRelayPort();
				String relayport = relayPortMsg.getRelayport();

				// not valid msg
				if ("-1".equals(relayport)) {
					Logers.d("Didn't get the relay port message yet.");
					return;
				}

				HttpEngine http = new HttpEngine();
				http.setRequestMethod("GET");
				http.setConnectTimeout(20 * 1000);
				http.setReadTimeout(20 * 1000);

				try {
					Logers.d("http://127.0.0.1:" + relayport
							+ "/common/info.cgi");
					http.connect("http://127.0.0.1:" + relayport
							+ "/common/info.cgi");
					String responseStr = http.getResponseString();
					Logers.d("responseStr-HttpTunnel:" + responseStr);
					http.close();
				} catch (IOException e) {
					Logers.d("keep alive fail count +1");
					config.countFailedCount();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (http != null) {
						http.close();
					}
				}

			}
		});
	}

	/**
	 * Shuts the keep-alive pool down so queued tasks may finish, then closes both clients and
	 * streams and sets every field to null; a later sendKeepAlive recreates the pool.
	 */
	public void close() {
		Logers.d("HttpTunnel close");
		if (threadPool != null) {
			threadPool.shutdown();
			threadPool = null;
		}
		if (downloadClient != null) {
			downloadClient.close();
			downloadClient = null;
		}
		if (uploadClient != null) {
			uploadClient.close();
			uploadClient = null;
		}

		try {
			if (downloadStream != null) {
				downloadStream.close();
				downloadStream = null;
			}
			if (uploadStream != null) {
				uploadStream.close();
				uploadStream = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
