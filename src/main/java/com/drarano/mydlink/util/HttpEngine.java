/*
 * Implements a small HTTP/1.1 client over raw sockets. The caller sets the URL, method, headers,
 * form arguments or multipart parts, then calls connect(). connect() computes Content-Type and
 * Content-Length, opens a plain or TLS socket, and writes the request line, the headers and the
 * body. The response header is read lazily by parseHeader on the first getter call and kept until
 * reset(). Two static maps are shared by every instance: one holds digest challenge fields, the
 * other holds Authorization values keyed by Utils.getDigest of the URL, so a digest login done
 * after one connect is sent again on later connects to the same URL.
 */
package com.drarano.mydlink.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * 简单的Http协议封装，支持GET,POST。 支持分段传输文件
 *
 */
public class HttpEngine {
	//请求方式
	public static final String GET = "GET";
	public static final String POST = "POST";

	// 常见的一些Sub Type，支持如下
	public static final String FORM_DATA = "multipart/form-data";
	public static final String RELATED = "multipart/related";
	public static final String ALTERNATIVE = "multipart/alternative";
	public static final String MIXED = "multipart/mixed";
	public static final String DIGEST = "multipart/digest";
	public static final String PARALLEL = "multipart/parallel";
	public static final String APPLEDOUBLE = "multipart/appledouble";
	public static final String HEADER_SET = "multipart/header-set";
	public static final String REPORT = "multipart/report";
	public static final String VOICE_MESSAGE = "multipart/voice-message";
	public static final String X_MIXED_REPLACE = "multipart/x-mixed-replace";

	// 超时设置
	public static final int DEFAULT_TIME_OUT = 10000;
	/**
	 * parseHeader stops reading once its buffer reaches this many characters, even if the blank
	 * line has not arrived yet; any header lines after that point are left in the stream.
	 */
	public static final int MAX_HEADER_LENGTH = 8192;
	public static final int DEFAULT_HTTP_PORT = 80;
	public static final int DEFAULT_HTTPS_PORT = 443;
	/**
	 * These are the values of _protocol chosen in connect from the URL scheme; any other scheme
	 * leaves _protocol unchanged, and its initial value is HTTP.
	 */
	private static final int HTTP = 0;
	private static final int HTTPS = 1;

	/**
	 * Prefix of each text part's disposition line; genStringPart appends the name and the closing
	 * quote.
	 */
	private static final String DISPOSITION = "Content-Disposition: form-data; name=\"";
	private static final String SEP = "--";
	/**
	 * Chunk size for file reads in both upload senders and for response reads in
	 * getResponseString.
	 */
	public static final int BUF_LENGTH = 4096;
	
	/**
	 * Receives percentages computed as bytes written times 100 divided by the Content-Length
	 * header value.
	 */
	public interface HttpListener {
		void onProgress(int progress);
	}

	/**
	 * One request header. Names are compared ignoring case, so set, get and remove treat "host"
	 * and "Host" as the same entry.
	 */
	private class HTTP_ARGS {
		private String _name;
		private String _value;

		public HTTP_ARGS(String name, String value) {
			_name = name;
			_value = value;
		}

		public void setName(String name) {
			_name = name;
		}

		public void setValue(String value) {
			_value = value;
		}

		public String getName() {
			return _name;
		}

		public String getValue() {
			return _value;
		}
		
		public boolean isEquals(String name) {
			if (name == null) return false;
			return _name.equalsIgnoreCase(name);
		}
	}
	
	private int _connect_timeout = DEFAULT_TIME_OUT;
	private int _read_timeout = DEFAULT_TIME_OUT;
	private Socket _socket;
	private InputStream _in;
	private OutputStream _out;
	/**
	 * Insertion order is the order genHeader writes the headers; the constructor defaults come
	 * first.
	 */
	private List<HTTP_ARGS> _header = new ArrayList<HTTP_ARGS>();
	private HttpListener _listener;

	private String _url;
	private int _port;
	private String _host;
	private String _path;

	// /////////////////////////////////////////////
	// response header
	private Map<String, String> _rspHeader = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	private String _rspRawHeader;
	private String _rspMessage;
	/**
	 * Stays -1 until a status line with at least three space-separated fields is parsed.
	 */
	private int _code = -1;

	// ///////////////////////////////////////
	// for multi part body
	private String _boundary = "HTTP_ENGINE_MULTIPART_BOUNDARY";
	private HashMap<String, String> _multiPart = new HashMap<String, String>();
	private String _fileName;
	/**
	 * Set true when a file upload loop starts. reset() or close() clears it, which ends the loop
	 * after the current chunk, so fewer bytes than the announced Content-Length are sent.
	 */
	private boolean _running;
	private int _protocol;

	// /////////////////////////////////////
	// for post data
	private Map<String, String> _post = new HashMap<String, String>();

	// ///////////////////////
	// for related, multi-part, each part has it own trunk
	private List<byte[]> _related = new ArrayList<byte[]>();

	// for file
	private boolean _readheader = false;
	/**
	 * Used as the Content-Type of the file part in both form-data and related uploads.
	 */
	private String _mimeType = "video/mp4";
	// for send mode
	private String _subtype = FORM_DATA;
	/**
	 * When false and the scheme is http, the socket comes from a SocketChannel, which is still put
	 * in blocking mode, so getChannel() returns it. The other paths create sockets without a
	 * channel.
	 */
	private boolean _blockingMode;
	private String _method = GET;

	/**
	 * Keyed by Utils.getDigest of the full URL. genHeader copies the stored value into
	 * Authorization on every later request to that URL, from any instance, until clearCache().
	 */
	private static HashMap<String, String> mAuthCache = new HashMap<String, String>();
	/**
	 * Holds the challenge fields (realm, nonce, qop, cnonce…) shared across all instances and
	 * URLs; a new challenge overwrites only the keys it contains.
	 */
	private static HashMap<String, String> mHttpDigest = new HashMap<String, String>();

	/**
	 * Host is set here while _host is still null; connect replaces it before the header is
	 * generated.
	 */
	public HttpEngine() {
		/* 默认的header */
		setRequestProperty("Accept",
				"text/html, application/xhtml+xml, */*");
		setRequestProperty("User-Agent",
				"Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; Trident/5.0)");
		setRequestProperty("Host", _host);
		setRequestProperty("Cache-Control", "no-cache");
		// With Connection: close the server ends the body by closing the socket, which
		// getResponseString relies on when there is no Content-Length.
		setRequestProperty("Connection", "close");
	}

	public void setBlockingMode(boolean mode) {
		_blockingMode = mode;
	}

	public void setSubtype(String subtype) {
		_subtype = subtype;
	}

	public String getSubtype() {
		return _subtype;
	}

	public void setHttpListener(HttpListener listener) {
		_listener = listener;
	}

	/**
	 * 设置请求方式
	 * 
	 * @param method
	 *            取值: GET,POST
	 */
	public void setRequestMethod(String method) {
		_method = method;
	}

	/**
	 * 获取当前连接的SocketChannel
	 * 
	 * @return
	 */
	public SocketChannel getChannel() {
		return _socket.getChannel();
	}

	/**
	 * 获取与当前URL对应的InputStream.
	 * 
	 * @return InputStream对象
	 * @throws IOException
	 *             连接未建立或InputStream建立失败
	 */
	public InputStream getInputStream() throws IOException {
		// Parses the header first, so reads from the returned stream begin after the header lines
		// that parseHeader consumed.
		parseHeader();
		return _socket.getInputStream();
	}

	/**
	 * 获取URL对应的Output
	 * 
	 * @return
	 * @throws IOException
	 */
	public OutputStream getOutputStream() throws IOException {
		return _socket.getOutputStream();
	}

	/**
	 * 
	 * @param timeout
	 *            单位为毫秒
	 */
	public void setConnectTimeout(int timeout) {
		_connect_timeout = timeout;
	}

	/**
	 * 
	 * @param timeout
	 *            单位为毫秒
	 */
	public void setReadTimeout(int timeout) {
		_read_timeout = timeout;
	}

	/**
	 * 
	 * @param username
	 * @param passwd
	 */
	public void setBasicAuth(String username, String passwd) {
		// The text "username:passwd" is passed to Base64.encode; this replaces any existing
		// Authorization value, including a digest one set earlier.
		String auth = username + ":" + passwd;
		setRequestProperty("Authorization", "Basic " + Base64.encode(auth));
	}

	private String getCacheKey(String key) {
		return key;
	}

	/**
	 * Clears the static caches for all instances, so the next digest login gets a fresh cnonce.
	 */
	public static void clearCache() {
		mAuthCache.clear();
		mHttpDigest.clear();
	}

	/**
	 * 请注意些函数要在connect()后调用才有效<br>
	 * 且只有在需要authenic时候，setHttpDigestAuth()才有效。
	 * 
	 * @param username
	 * @param passwd
	 */
	public void setHttpDigestAuth(String username, String passwd) {
		// The challenge comes from the response to an earlier connect; getHeaderField triggers
		// parseHeader. A comma is appended so the regex also matches the last pair. For example,
		// Digest realm="cam", nonce="ab", qop="auth" yields the pairs realm=cam, nonce=ab and
		// qop=auth once the quotes are stripped.
		String authenticate = getHeaderField("WWW-Authenticate");
		if (authenticate != null) {
			authenticate += ",";
			Pattern p = Pattern.compile("(\\w*?)=(.*?),");
			Matcher m = p.matcher(authenticate);

			while (m.find()) {
				String key = m.group(1);
				String value = m.group(2);
				if (value != null) {
					value = value.replaceAll("\"", "");
				}
				mHttpDigest.put(getCacheKey(key), value);
			}
		}
		String uri = _path;
		String realm = mHttpDigest.get(getCacheKey("realm"));
		String cnonce;
		// The cnonce is generated once and then reused for every later digest, because it lives in
		// the static map.
		if (mHttpDigest.get(getCacheKey("cnonce")) == null) {
			cnonce = Utils.getRandomHexString(16);
			mHttpDigest.put(getCacheKey("cnonce"), cnonce);
		} else {
			cnonce = mHttpDigest.get(getCacheKey("cnonce"));
		}
		String nonce = mHttpDigest.get(getCacheKey("nonce"));
		String algorithm = mHttpDigest.get(getCacheKey("algorithm"));
		// The counter is fixed per method rather than incremented: 00000001 for GET and 00000002
		// for POST.
		String nc = "00000001";
		if (POST.equalsIgnoreCase(_method)) {
			nc = "00000002";
		}
		String qop = mHttpDigest.get(getCacheKey("qop"));

		// This is the qop form of the HTTP Digest response: digest(HA1:nonce:nc:cnonce:qop:HA2). A
		// missing challenge field is concatenated as the text "null", e.g. "user:null:pass" when
		// there is no realm.
		String A1 = username + ":" + realm + ":" + passwd;
		String HA1 = Utils.getDigest(A1);
		// _path holds the path plus the query from URL.getFile(), the same value sent as uri.
		String A2 = _method + ":" + _path;
		String HA2 = Utils.getDigest(A2);

		String response = Utils.getDigest(HA1 + ":" + nonce + ":" + nc + ":"
				+ cnonce + ":" + qop + ":" + HA2);

		authenticate = "Digest ";
		authenticate += "username=\"" + username + "\",";
		authenticate += "realm=\"" + realm + "\",";
		authenticate += "nonce=\"" + nonce + "\",";
		authenticate += "uri=\"" + uri + "\",";
		authenticate += "cnonce=\"" + cnonce + "\",";
		authenticate += "nc=" + nc + ",";
		authenticate += "algorithm=" + algorithm + ",";
		authenticate += "response=\"" + response + "\",";
		authenticate += "qop=\"" + qop + "\"";

		// The current request has already been written. The value is also cached under the URL
		// digest so that the next connect to this URL sends it through genHeader.
		setRequestProperty("Authorization", authenticate);
		mAuthCache.put(Utils.getDigest(_url), authenticate);
		Logers.d("authencate " + authenticate);
	}

	/**
	 * 设置文件上传时的文件类型
	 * 
	 * @param mimeType
	 */
	public void setMIMEType(String mimeType) {
		_mimeType = mimeType;
	}

	public String getMIMEType() {
		return _mimeType;
	}

	/**
	 * Returns the first header whose name matches ignoring case, or null if there is none.
	 */
	public String getRequestProperty(String name) {
		for (int i = 0; i < _header.size(); i++) {
			HTTP_ARGS arg = _header.get(i);
			if (arg.isEquals(name)) {
				return arg.getValue();
			}
		}
		return null;
	}

	/**
	 * 如果相同的参数已经存在则更新
	 * 
	 * @param name
	 * @param value
	 */
	public void setRequestProperty(String name, String value) {
		// An existing header is updated in place, keeping its position and the casing of its
		// original name.
		for (int i = 0; i < _header.size(); i++) {
			HTTP_ARGS arg = _header.get(i);
			if (arg.isEquals(name)) {
				arg.setValue(value);
				return;
			}
		}
		HTTP_ARGS arg = new HTTP_ARGS(name, value);
		_header.add(arg);
	}

	/**
	 * 删除指定的http协议头
	 * 
	 * @param name
	 */
	public void removeRequestProperty(String name) {
		HTTP_ARGS arg = null;
		for (int i = 0; i < _header.size(); i++) {
			HTTP_ARGS item = _header.get(i);
			if (item.isEquals(name)) {
				arg = item;
				break;
			}
		}
		// If no header matched, arg is null and remove(null) leaves the list unchanged.
		_header.remove(arg);
	}

	/**
	 * 只是从url中提取出host,port,和path.并不连接。
	 * 
	 * @param url
	 */
	public void setURL(String url) {
		// Only parses the URL. connect() parses _url again and sets the default port and path. A
		// malformed URL is printed, and the fields keep their old values while _url is still
		// replaced.
		_url = url;
		try {
			URL u = new URL(url);
			_host = u.getHost();
			_path = u.getFile();
			_port = u.getPort();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 建立与服务器的连接
	 * 
	 */
	public void connect() throws UnknownHostException, IOException, NoSuchAlgorithmException, KeyManagementException {
		connect(_url);
	}

	/**
	 * 建立与服务器的连接
	 * 
	 * @param url
	 */
	public void connect(String url) throws UnknownHostException, IOException, NoSuchAlgorithmException, KeyManagementException {

		URL u = new URL(url);
		_url = url;
		_host = u.getHost();
		_path = u.getFile();
		_port = u.getPort();

		// check protocal
		String protocal = u.getProtocol();
		if (protocal.equalsIgnoreCase("http")) {
			_protocol = HTTP;
		} else if (protocal.equalsIgnoreCase("https")) {
			_protocol = HTTPS;
		}

		if (_port == -1) {
			if (_protocol == HTTP) {
				_port = DEFAULT_HTTP_PORT;
			} else if (_protocol == HTTPS) {
				_port = DEFAULT_HTTPS_PORT;
			}
		}

		if (_path == null || _path.length() == 0) {
			_path = "/";
		}

		// Body headers must be computed before genHeader, because Content-Length is part of the
		// header block.
		if (_method.equalsIgnoreCase(POST)) {
			// A file name switches POST to multipart. Only form-data and related get a computed
			// length; other subtypes leave the length at 0, so no Content-Length is set here.
			if (_fileName != null) {
				// 如果是需要上传文件
				// Content-Type
				setRequestProperty("Content-Type", _subtype
						+ "; charset=utf-8; " + "boundary=" + _boundary);

				// set Content-Length
				long length = 0;
				if (_subtype.equalsIgnoreCase(FORM_DATA)) {
					length = calcFormdataLength();
					Logers.d("_subtype = form_data " + length);
				} else if (_subtype.equalsIgnoreCase(RELATED)) {
					length = calcRelatedLength();
				}
				// 如果length大于0则设置Content-Length,否则不设置Content-Length
				if (length > 0) {
					setRequestProperty("Content-Length", Long.toString(length));
				}
			} else { // Body 中可以有Post表单提交的参数.
				// A urlencoded body is built only if the caller has not set a Content-Type. Its
				// length is the UTF-8 byte count: "a=1&b=é" gives 8. An empty _post sets no
				// Content-Length.
				if (getRequestProperty("Content-Type") == null) {
					String strBody = genPostBody();
					if (strBody != null && strBody.length() > 0) {
						setContentLength(strBody.getBytes("utf-8").length);
					}
					setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded");
				}
			}
		}

		if (!_blockingMode && _protocol == HTTP) {
			// 如果设定是非阻塞模式时
			SocketChannel sc = SocketChannel.open();
			sc.configureBlocking(true);
			_socket = sc.socket();
			InetSocketAddress isa = new InetSocketAddress(_host, _port);
			_socket.connect(isa, _connect_timeout);
		} else if (_protocol == HTTP) {
			_socket = new Socket();
			InetSocketAddress isa = new InetSocketAddress(_host, _port);
			_socket.connect(isa, _connect_timeout);
		} else if (_protocol == HTTPS) {
			// 如果是Https
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, null, new SecureRandom());
			Logers.d("Host: "+_host+" Port: "+ _port);
			_socket = context.getSocketFactory().createSocket();
			InetSocketAddress isa = new InetSocketAddress(_host, _port);
			_socket.connect(isa, _connect_timeout);
			// The timeout is applied before startHandshake so that the handshake read is bounded
			// too.
			if (_read_timeout > 0) {
				_socket.setSoTimeout(_read_timeout);
			}
			SSLSocket sslSocket = (SSLSocket) _socket;
			sslSocket.startHandshake();
			try {
				// Checks after the handshake that the certificate matches _host. On a mismatch it
				// throws IOException; the socket is closed and the exception is passed on.
				SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(_host, sslSocket);
			} catch (IOException e) {
				_socket.close();
				throw e;
			}
		}

		// Applies the read timeout on every path; an HTTPS socket receives it a second time here.
		if (_read_timeout > 0) {
			_socket.setSoTimeout(_read_timeout);
		}

		// The Host header carries the host name only, without the port.
		setRequestProperty("Host", _host);
		_in = _socket.getInputStream();
		_out = _socket.getOutputStream();
		String header = genHeader();
		// 日志中隐藏认证信息
		Logers.d("header-HttpEngine:" + header.replaceAll("(?i)(Authorization: )[^\\r\\n]*", "$1***"));
		if (header != null) {
			_out.write(header.getBytes("utf-8"));
		}

		if (_method.equalsIgnoreCase(POST)) {
			if (_fileName != null) {
				// 如果是multi-part补发其它的内容
				if (_subtype.equalsIgnoreCase(FORM_DATA)) {
					// Every subtype other than form-data, not only related, is sent by
					// sendRelated.
					sendFormdata();
				} else {
					sendRelated();
				}
			} else { // 如果是表单方式提交的内容
				// The body is written only when Content-Type equals
				// application/x-www-form-urlencoded, ignoring case. Keys and values are joined
				// exactly as stored by genPostBody.
				String type = getRequestProperty("Content-Type");
				if (type != null
						&& type.equalsIgnoreCase("application/x-www-form-urlencoded")) {
					String strBody = genPostBody();
					Logers.d("postBody-HttpEngine:" + strBody);
					_out.write(strBody.getBytes("utf-8"));
					_out.flush();
				}
			}
		}
	}

	/**
	 * Clearing _readheader makes the next getter read a header from the stream again. Old
	 * _rspHeader entries, _code and the other parsed fields keep their values until a new parse
	 * overwrites them.
	 */
	public void reset() {
		_running = false;
		_readheader = false;
	}

	/**
	 * Closes the input, then the output, then the socket; an IOException is logged, not thrown.
	 */
	public void close() {
		reset();
		try {
			if (_in != null) {
				_in.close();
			}
			if (_out != null) {
				_out.close();
			}
			if (_socket != null) {
				_socket.close();
			}
		} catch (IOException e) {
			Logers.d("error: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * 用于处理Header
	 * 
	 * @return
	 */
	private String genHeader() {
		// A cached digest value for this URL overrides any Authorization value set by the caller.
		String authenticate = mAuthCache.get(Utils.getDigest(_url));
		if (authenticate != null) {
			setRequestProperty("Authorization", authenticate);
		}

		StringBuilder strHeader = new StringBuilder();

		strHeader.append(_method);
		strHeader.append(" ").append(_path + " ");
		strHeader.append("HTTP/1.1" + "\r\n");

		Iterator<HTTP_ARGS> it = _header.iterator();
		while (it.hasNext()) {
			HTTP_ARGS entry = it.next();
			// Headers with empty values are skipped. Separators go only between entries, and the
			// final CRLF CRLF ends both the last line and the block. For example, two headers give
			// "GET / HTTP/1.1\r\nA: 1\r\nB: 2\r\n\r\n".
			if (!entry.getValue().equals("")) {
				strHeader.append(entry.getName()).append(": ").append(entry.getValue());
				if (it.hasNext()) {
					strHeader.append("\r\n");
				}
			}
		}
		strHeader.append("\r\n\r\n");

		return strHeader.toString();
	}

	/**
	 * Returns true when the four bytes before length are CR LF CR LF (13, 10, 13, 10); a length
	 * below 4 always returns false.
	 */
	private boolean hasHTTPHeader(ByteBuffer buff, int length) {
		if (length < 4) {
			return false;
		}
		if (buff.get(length - 4) == 13 && buff.get(length - 3) == 10
				&& buff.get(length - 2) == 13 && buff.get(length - 1) == 10) {
			return true;
		}
		return false;
	}

	/**
	 * 分析HTTP头
	 * 
	 */
	private void parseHeader() throws IOException {
		// Runs once per request until reset(). readLine strips line terminators, so "\r\n" is
		// added back, and reading stops at the blank line, at EOF or at the size cap.
		if (!_readheader && _in != null) {
			StringBuilder sb = new StringBuilder();
			DataInputStream dis = new DataInputStream(_in);
			String line;
			while ((line = dis.readLine()) != null) {
				sb.append(line + "\r\n");
				if (sb.length() >= MAX_HEADER_LENGTH || "".equals(line)) {
					break;
				}
			}

			_rspRawHeader = sb.toString();
			String[] headers = _rspRawHeader.split("\r\n");
			// With a limit of 3, "HTTP/1.1 401 Unauthorized" gives code 401 and message
			// "Unauthorized". "HTTP/1.1 200" has only two fields, so both the code and the header
			// map stay unparsed. A non-numeric code throws NumberFormatException.
			String[] status = headers[0].split(" ", 3);
			// Set before the checks, so a malformed header is not read again.
			_readheader = true;
			if (status != null && status.length >= 3) {
				_code = Integer.parseInt(status[1]);
				_rspMessage = status[2];

				int length = headers.length;
				for (int i = 1; i < length; i++) {
					// Only ": " separates a name from its value; a line like "Content-Length:5"
					// without the space is ignored.
					String[] nv = headers[i].split(": ", 2);
					if (nv.length == 2) {
						_rspHeader.put(nv[0], nv[1]);
					}
				}
			}
		}
	}

	/**
	 * 获得ResponseCode
	 * 
	 * @return
	 */
	public int getResponseCode() {
		// Each getter swallows the IOException and returns whatever has been parsed so far.
		try {
			parseHeader();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return _code;
	}

	/**
	 * 获得Response原始头数据
	 * 
	 * @return
	 */
	public String getRawHeader() {
		try {
			parseHeader();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return _rspRawHeader;
	}

	/**
	 * 获得Response 的Content-Length
	 * 
	 * @return Content-Length 如果获取失败返回-1
	 */
	public int getContentLength() {
		try {
			parseHeader();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Returns -1 when the header is absent or empty. A non-numeric value, or one beyond the
		// int range, throws NumberFormatException.
		String sLength = _rspHeader.get("Content-Length");
		return (sLength == null || "".equals(sLength)) ? -1
				: Integer.parseInt(_rspHeader.get("Content-Length"));
	}

	/**
	 * 获得参数指定响应头
	 * 
	 * @param key
	 * @return
	 */
	public String getHeaderField(String key) {
		try {
			parseHeader();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return _rspHeader.get(key);
	}

	/**
	 * 获得ResponseMessage
	 * 
	 * @return
	 */
	public String getResponseMessage() {
		try {
			parseHeader();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return _rspMessage;
	}

	/**
	 * 设置body的Content-Length 的头信息
	 * 
	 * @param length
	 */
	public void setContentLength(long length) {
		String strLen = Long.toString(length);
		setRequestProperty("Content-Length", strLen);
	}

	/**
	 * 设置上传文件的路径
	 * 
	 * @param fileName
	 */
	public void setFilePart(String fileName) {
		// A non-null path makes a POST in connect send a multipart body.
		_fileName = fileName;
	}

	/**
	 * 类似表单中，类型为文本的 input 标签
	 * 
	 * @param name
	 * @param value
	 */
	public void setStringPart(String name, String value) {
		// Stored in a HashMap, so part order is not insertion order, and a repeated name replaces
		// the earlier value.
		_multiPart.put(name, value);
	}

	/**
	 * 生成字符串类型的各个part
	 * 
	 * @return
	 */
	private String genStringPart() {
		// Each entry becomes "--boundary\r\nContent-Disposition: form-data;
		// name=\"k\"\r\n\r\nv\r\n". calcFormdataLength and sendFormdata each call this; with the
		// map unchanged in between, both produce the same text.
		StringBuilder strHeader = new StringBuilder();
		Iterator<Map.Entry<String, String>> it = _multiPart.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			// First part
			strHeader.append(SEP + _boundary + "\r\n");
			strHeader.append(DISPOSITION);
			strHeader.append(entry.getKey());
			strHeader.append("\"" + "\r\n\r\n");
			strHeader.append(entry.getValue());
			strHeader.append("\r\n");
		}

		return strHeader.toString();
	}

	/**
	 * 生成要上传的文件头信息：包括文件名、文件类型、Content-Disposition等
	 * 
	 * @return
	 */
	private String genFilePartHead() {
		// The field name is always "file". The filename is written exactly as given to
		// setFilePart, including any directories.
		String strFirst = SEP + _boundary + "\r\n";
		String strMiddle = "filename=\"" + _fileName + "\"\r\n";
		String strEnd = "Content-Type: " + _mimeType;
		return strFirst + "Content-Disposition: form-data; name=\"file\"; "
				+ strMiddle + strEnd + "\r\n\r\n";
	}

	/**
	 * 结束标记
	 * 
	 * @return
	 */
	private String genStringPartEnd() {
		// The closing delimiter; with the default boundary it is 36 bytes: 2 + 30 + 4.
		return SEP + _boundary + "--\r\n";
	}

	/**
	 * 获取要上传的文件的长度
	 * 
	 * @return
	 * @throws IOException
	 */
	private long getFileLength() throws IOException {
		RandomAccessFile file = new RandomAccessFile(_fileName, "r");
		long length = file.getChannel().size();
		file.close();
		return length;
	}

	/**
	 * 计算FORM-DATA的Content-Length。
	 * 
	 * @return
	 * @throws IOException
	 * */
	private long calcFormdataLength() throws IOException {
		// Sums the text parts, the file part head, the closing delimiter, the file size, and 2 for
		// the CRLF written after the file data. These are the pieces sendFormdata writes, in the
		// same order.
		long result = 0;
		String strPart = genStringPart();
		String strHead = genFilePartHead();
		String strEnd = genStringPartEnd();

		result += strPart.getBytes().length;
		result += strHead.getBytes().length;
		result += strEnd.getBytes().length;

		return result + (getFileLength() + 2);
	}

	/**
	 * send related,发送RELATED格式的内容
	 * 
	 * @throws IOException
	 */
	private void sendRelated() throws IOException {
		// Total comes from the Content-Length that connect set; progress is computed against it.
		long total = 0, send_total = 0;
		String strLen = getRequestProperty("Content-Length");
		if (strLen != null) {
			total = Long.parseLong(strLen);
		}

		// 添加内容部分
		Iterator<byte[]> it = _related.<byte[]> iterator();
		String sep = SEP + _boundary + "\r\n";
		// Each added part gets only a delimiter in front of it, so the part's bytes must carry its
		// own headers and the blank line.
		while (it.hasNext()) {
			byte buf[] = it.next();
			_out.write(sep.getBytes("utf-8"));
			_out.write(buf);
			Logers.d("sep-HttpEngine:" + sep);
			Logers.d("buf-HttpEngine:" + new String(buf));
			send_total += sep.length() + buf.length;
		}
        if(_listener != null){
            _listener.onProgress((int) ((send_total * 100) / total));
        }

		// 发送文件部分
		RandomAccessFile file = null;
		try {
			file = new RandomAccessFile(_fileName, "r");
			byte data[] = new byte[BUF_LENGTH];
			_out.write((sep).getBytes("utf-8"));
			Logers.d("sep-HttpEngine:" + sep);
			String con_type="Content-Type: " + _mimeType + "\r\n";
			_out.write(con_type.getBytes("utf-8"));
			Logers.d(con_type);
			String con_sfer="Content-Transfer-Encoding: binary\r\n\r\n";
			_out.write(con_sfer.getBytes("utf-8"));
			_out.flush();
			Logers.d(con_sfer);
			_running = true;
			while (true) {
				int length = file.read(data, 0, BUF_LENGTH);
				if (length == -1)
					break;
				_out.write(data, 0, length);
                _out.flush();
				Logers.d("data-HttpEngine:" + new String(data,0,length));
				send_total += length;
                if(_listener != null){
                    // Subtracting 1 keeps the value below 100 during the loop; the final
                    // onProgress(99) follows the closing delimiter.
                    _listener.onProgress((int) (((send_total - 1) * 100) / total));
                }

				if (!_running)
					break;
			}
			file.close();
			// This CRLF and the closing delimiter are the last bytes counted in calcRelatedLength.
			_out.write("\r\n".getBytes());
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (file != null) {
				file.close();
			}
		}

		Logers.d("string part end-HttpEngine:" +genStringPartEnd());
		_out.write(genStringPartEnd().getBytes());

        _out.flush();
        if(_listener != null){
            _listener.onProgress(99);
        }
	}

	/**
	 * 发送post表单的内容
	 * 
	 * @throws IOException
	 */
	private void sendFormdata() throws IOException {
		// Same layout as the form-data length calculation: text parts, file head, file bytes,
		// CRLF, closing delimiter.
		long total = 0, send_total = 0;
		String strLen = getRequestProperty("Content-Length");
		if (strLen != null) {
			total = Long.parseLong(strLen);
		}

		String strPart = genStringPart();
		String strHead = genFilePartHead();

		_out.write(strPart.getBytes("utf-8"));
		_out.write(strHead.getBytes("utf-8"));
		Logers.d("strPart-HttpEngine:" + strPart);
		Logers.d("strHead-HttpEngine:" + strHead);
		// Counts characters rather than bytes; the two agree for ASCII part text.
		send_total += strPart.length() + strHead.length();
        if(_listener != null){
            _listener.onProgress((int) ((send_total * 100) / total));
        }

		RandomAccessFile file = null;
		try {
			file = new RandomAccessFile(_fileName, "r");
			byte data[] = new byte[BUF_LENGTH];
			_running = true;
			while (true) {
				int length = file.read(data, 0, BUF_LENGTH);
				if (length == -1)
					break;
				_out.write(data, 0, length);
				_out.flush();
				send_total += length;
				if(_listener != null){
	                _listener.onProgress((int) ((send_total * 100) / total));
				}
				if (!_running)
					break;
			}
			file.close();
			_out.write("\r\n".getBytes());
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (file != null) {
				file.close();
			}
		}
		
		String strEnd = genStringPartEnd();
		_out.write(strEnd.getBytes("utf-8"));
		_out.flush();
		if(_listener != null){
            _listener.onProgress(100);
		}
		Logers.d("strEnd-HttpEngine:" + strEnd);
	}

	/**
	 * Reads until EOF, or until at least Content-Length bytes are buffered. For Content-Length 10,
	 * reading stops once 10 or more bytes are held, and any extra bytes from that read are kept.
	 * toString decodes with the platform charset.
	 */
	public String getResponseString() throws IOException {
		InputStream is = getInputStream();
		parseHeader();

		long contentLength = getContentLength();

		ByteArrayOutputStream strResult = new ByteArrayOutputStream();
		byte data[] = new byte[BUF_LENGTH];
		while (true) {
			int length = is.read(data);
			if (length <= 0)
				break;
			strResult.write(data, 0, length);
			if (contentLength != -1
					&& strResult.size() >= contentLength)
				break;
		}
		return strResult.toString();
	}

	public void addFormArgs(String name, String value) {
		_post.put(name, value);
	}

	/**
	 * Produces "k1=v1&k2=v2" in HashMap order; an empty map gives "".
	 */
	private String genPostBody() {
		StringBuilder strBody = new StringBuilder();
		Iterator<Map.Entry<String, String>> it = _post.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			strBody.append(entry.getKey()).append("=").append(entry.getValue());
			if (it.hasNext()) {
				strBody.append("&");
			}
		}

		return strBody.toString();
	}

	/**
	 * 计算Related部分的长度.
	 * 
	 * @throws IOException
	 */
	private long calcRelatedLength() throws IOException {

		// Mirrors sendRelated byte for byte. The fixed strings are ASCII, so length() equals the
		// byte count, while the Content-Type line is measured in UTF-8 because _mimeType may not
		// be ASCII.
		long length = 0;

		// 计算包含的内容部分的长度
		Iterator<byte[]> it = _related.<byte[]> iterator();

		int sepLen = (HttpEngine.SEP + _boundary + "\r\n").length();

		while (it.hasNext()) {
			byte buf[] = it.next();
			length += sepLen;
			length += buf.length;
		}
		// 计算结束标记
		length += genStringPartEnd().length();

		// 补上文件部分的长度
		length += sepLen;
		length += ("Content-Type: " + _mimeType + "\r\n").getBytes("utf-8").length;
		length += "Content-Transfer-Encoding: binary\r\n\r\n".length();
		return length + (getFileLength() + 2);
	}

	/**
	 * 为了支持RELATED的multi-part,可以多次调用此函数添加多个部分。调用一次添加一个部分
	 * 
	 * @param buf 加入到body中的内容
	 */
	public void addRelatedPart(byte buf[]) {
		// Parts are kept in call order, and the array is stored by reference, so changing it
		// before connect changes what is sent and what is counted.
		_related.add(buf);
	}
}
