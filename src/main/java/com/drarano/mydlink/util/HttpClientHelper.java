/*
 * Builds Apache HttpClient instances and runs requests through them, turning HTTP status and I/O
 * failures into the app's own exceptions. getClient picks a plain or TLS-capable client from the
 * URL prefix. getHttpClient and getHttpsClient add fixed timeouts and credentials taken from a
 * Device. The getString pair returns a body only on status 200, getStream also reports 401
 * separately, and getDigestStream returns null instead of throwing. getDeviceInfo combines
 * getClient and getString for a one-off GET and is the only method here that shuts down its
 * connection manager.
 */
package com.drarano.mydlink.util;

import com.drarano.mydlink.entity.Device;
import com.drarano.mydlink.exception.NetAccessException;
import com.drarano.mydlink.exception.Response401Exception;
import com.drarano.mydlink.exception.ResponseIsEmptyException;
import com.drarano.mydlink.exception.ResponseNot200Exception;
import com.drarano.mydlink.exception.SocketException;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.security.KeyStore;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * connect using http client category app msg
 * 
 */
public class HttpClientHelper {
	/**
	 * get the corresponding DefaultHttpClient
	 * 
	 * @param url
	 * @return DefaultHttpClient
	 */
	public static DefaultHttpClient getClient(String url) {
		DefaultHttpClient client = null;
		if (url.startsWith("https")) {
			client = createHttpsClient();
		} else {
			client = createHttpClient();
		}
		return client;
	}

	/**
	 * create a Http Client
	 * 
	 * @return DefaultHttpClient
	 */
	private static DefaultHttpClient createHttpClient() {
		HttpParams params = new BasicHttpParams();
		SchemeRegistry registry = new SchemeRegistry();
		// Only "http" on port 80 is registered. An https request sent through this client has no
		// registered scheme, so the library throws IllegalStateException, which getString turns
		// into NetAccessException.
		registry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		// The client and the manager share this params object, so timeouts set later through
		// client.getParams() land in the same object. The thread-safe manager lets one client
		// serve several threads.
		ClientConnectionManager mgr = new ThreadSafeClientConnManager(params,
				registry);
		return new DefaultHttpClient(mgr, params);
	}

	/**
	 * create a Https Client
	 * 
	 * @return DefaultHttpClient
	 */
	private static DefaultHttpClient createHttpsClient() {
		DefaultHttpClient httpsClient = null;
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore
					.getDefaultType());
			// Loading with a null stream initialises an empty store; a KeyStore that has not been
			// loaded cannot be used.
			trustStore.load(null, null);
			SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
			/*
			 * ignore host name verification.
			 */
			sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			// Both schemes are registered, so this client also handles plain http URLs.
			registry.register(new Scheme("https", sf, 443));
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);
			httpsClient = new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			// If building the TLS factory fails for any reason, the result is a default client. It
			// has the library's default schemes and none of the factory or params set above.
			httpsClient = new DefaultHttpClient();
		}
		return httpsClient;
	}

	/**
	 * get string from url
	 * 
	 * @param client
	 *            HttpClient connection method
	 * @param request
	 *            GET or POST
	 * @param charset
	 *            response charset
	 * @return String from http response
	 * @throws NetAccessException
	 *             net error
	 * @throws ResponseNot200Exception
	 *             response code not 200 error
	 * @throws ResponseIsEmptyException
	 */
	public static String getString(AbstractHttpClient client,
			HttpUriRequest request, String charset) throws NetAccessException,
			ResponseNot200Exception, SocketException, ResponseIsEmptyException {
		try {
			HttpResponse response = client.execute(request);
			// Any status other than 200, including other 2xx codes such as 204, is rejected. No
			// catch clause below matches ResponseNot200Exception, so it reaches the caller as
			// thrown.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				/*
				 * not process response except for 200 ok.
				 */
				throw new ResponseNot200Exception();

			}
			String responseContent = null;
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				// The charset argument applies only when the response does not declare its own. A
				// missing entity throws, while a present but zero-length body returns "".
				responseContent = EntityUtils.toString(entity, charset);
			} else {
				throw new ResponseIsEmptyException();
			}
			return responseContent;

		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			throw new SocketException();
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			throw new SocketException();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			throw new NetAccessException();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new NetAccessException();
		} catch (IOException e) {
			e.printStackTrace();
			throw new NetAccessException();
		} catch (ResponseIsEmptyException e) {
			e.printStackTrace();
			throw new ResponseIsEmptyException();
		}
	}

	/**
	 * get string from url in the entity's default charset
	 * 
	 * @param client
	 *            HttpClient connection method
	 * @param request
	 *            GET or POST
	 * @return String from http response
	 * @throws NetAccessException
	 *             net error
	 * @throws ResponseNot200Exception
	 *             response code not 200 error
	 * @throws ResponseIsEmptyException
	 */
	public static String getString(AbstractHttpClient client,
			HttpUriRequest request) throws NetAccessException,
			ResponseNot200Exception, SocketException, ResponseIsEmptyException {
		try {
			HttpResponse response = client.execute(request);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				/*
				 * not process response except for 200 ok.
				 */
				throw new ResponseNot200Exception();
			}
			String responseContent = null;
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				// With no charset given, EntityUtils uses the response's declared charset, falling
				// back to ISO-8859-1.
				responseContent = EntityUtils.toString(entity);
			} else {
				throw new ResponseIsEmptyException();
			}
			return responseContent;
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			throw new SocketException();
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			throw new SocketException();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			throw new NetAccessException();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new NetAccessException();
		} catch (IOException e) {
			e.printStackTrace();
			throw new NetAccessException();
		} catch (ResponseIsEmptyException e) {
			e.printStackTrace();
			throw new ResponseIsEmptyException();
		}
	}

	/**
	 * get stream from url
	 * 
	 * @param client
	 *            HttpClient connection method
	 * @param request
	 *            GET or POST
	 * @return byte stream from http response
	 * @throws NetAccessException
	 *             net error
	 * @throws ResponseNot200Exception
	 *             response code not 200 error
	 */
	public static InputStream getStream(AbstractHttpClient client,
			HttpUriRequest request) throws NetAccessException,
			ResponseNot200Exception, Response401Exception {
		try {
			HttpResponse response = client.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			// A 200 response with no entity returns null here, whereas getString throws in that
			// case. The stream is not buffered, so reading it pulls from the open connection.
			if (statusCode == HttpStatus.SC_OK) {
				InputStream streamContent = null;
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					streamContent = entity.getContent();
				}
				return streamContent;
			} else if (statusCode == 401) {
				throw new Response401Exception();
			} else {
				throw new ResponseNot200Exception();
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			throw new NetAccessException();
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			throw new NetAccessException();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			throw new NetAccessException();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new NetAccessException();
		} catch (IOException e) {
			e.printStackTrace();
			throw new NetAccessException();
		} catch (ResponseNot200Exception e) {
			e.printStackTrace();
			throw new ResponseNot200Exception();
		} catch (Response401Exception e) {
			e.printStackTrace();
			throw new Response401Exception();
		}
	}

	/**
	 * get Stream from Digest url
	 * 
	 * @param client
	 * @param request
	 * @return InputStream, or null on failure
	 */
	public static InputStream getDigestStream(AbstractHttpClient client,
			HttpUriRequest request) {
		InputStream streamContent = null;
		try {
			HttpResponse response = client.execute(request);
			// Every failure is swallowed, including a null entity, which fails at getContent. A
			// null return therefore covers both a non-200 status and any exception.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				streamContent = entity.getContent();
			}
		} catch (Exception e) {

		}
		return streamContent;
	}

	public static DefaultHttpClient getHttpClient(Device device) {
		// Connect timeout is 6 s and read timeout is 15 s; both values are in milliseconds.
		DefaultHttpClient httpClient = HttpClientHelper.getClient("http");
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 6000);
		HttpConnectionParams.setSoTimeout(httpClient.getParams(),15000);
		HttpConnectionParams.setStaleCheckingEnabled(httpClient.getParams(), true);
		
		// "admin" with the device password is used only when both temporary values are null. If
		// just one is null, the else branch passes that null into the credentials. AuthScope.ANY
		// offers the credentials to any host or realm that asks.
		if (device.getTempAccount() == null && device.getTempPassword() == null) {
			httpClient.getCredentialsProvider().setCredentials(
					AuthScope.ANY,
					new UsernamePasswordCredentials("admin", device.getDevicePassword()));
		} else {
			httpClient.getCredentialsProvider().setCredentials(
					AuthScope.ANY,
					new UsernamePasswordCredentials(device.getTempAccount(), device
							.getTempPassword()));
		}
		return httpClient;
	}
	
	public static DefaultHttpClient getHttpsClient(Device device) {
		// This repeats getHttpClient on a TLS-capable client, so any change to timeouts or
		// credentials has to be made in both methods.
		DefaultHttpClient httpsClient = HttpClientHelper.getClient("https");
		HttpConnectionParams.setConnectionTimeout(httpsClient.getParams(), 6000);
		HttpConnectionParams.setSoTimeout(httpsClient.getParams(),15000);
		HttpConnectionParams.setStaleCheckingEnabled(httpsClient.getParams(), true);
		if (device.getTempAccount() == null && device.getTempPassword() == null) {
			httpsClient.getCredentialsProvider().setCredentials(
					AuthScope.ANY,
					new UsernamePasswordCredentials("admin", device.getDevicePassword()));
		} else {
			httpsClient.getCredentialsProvider().setCredentials(
					AuthScope.ANY,
					new UsernamePasswordCredentials(device.getTempAccount(), device
							.getTempPassword()));
		}
		return httpsClient;
	}
	
	
	/**
	 * fetch the response body of url with the given timeout
	 * 
	 * @param url
	 * @param timeout
	 * @return response body, or null on failure
	 */
	public static String getDeviceInfo(String url, int timeout) {
		// An invalid URL makes HttpGet throw here, before the try block, so that exception reaches
		// the caller instead of producing null.
		HttpGet method = new HttpGet(url);
		DefaultHttpClient client = HttpClientHelper.getClient(url);
		// The one timeout value, in milliseconds, is used for both connecting and reading.
		HttpConnectionParams.setConnectionTimeout(client.getParams(), timeout);
		HttpConnectionParams.setSoTimeout(client.getParams(),timeout);
		HttpConnectionParams.setStaleCheckingEnabled(client.getParams(), true);
		String responseBody = null;
		try {
			try {
				// Every failure from getString, including a non-200 status or an empty body, is
				// printed and leaves responseBody null.
				responseBody = getString(client, method);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} finally {
			// end connection and close
			client.getConnectionManager().shutdown();
		}
		return responseBody;
	}
}
