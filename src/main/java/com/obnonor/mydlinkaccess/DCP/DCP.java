/*
 * Builds and parses the datagrams of a UDP command protocol on port 5978 and sends them through
 * DCPService. A DCP holds a command number plus ordered key/value arguments. toBytes turns them
 * into "command;key=value" text, adds an MD5 signature for every command but discovery, prefixes
 * the length, encodes it with a custom-alphabet Base64 codec and prepends a 14-byte MAC header.
 * fromBytes reverses this for received packets. The send overloads either write through an already
 * bound binder, or bind the service, register a one-shot reply handler, and then send.
 */
package com.obnonor.mydlinkaccess.DCP;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.obnonor.mydlinkaccess.nas.NasDevice;
import com.obnonor.mydlinkaccess.util.Base64;
import com.obnonor.mydlinkaccess.util.Hex;
import com.obnonor.mydlinkaccess.util.MD5Crypt;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;

public class DCP {
	
	/**
	 * Static handler list guarded by its own monitor; in this class it is only added to and
	 * removed from, while replies are dispatched from DCPService's own list.
	 */
	private static ArrayList<DCPHandler> mListeners = new ArrayList<DCPHandler>();
	/**
	 * Encodes and decodes whole payloads with the alphabet and character passed here; b64 uses the
	 * default constructor and only decodes the N argument of discovery replies.
	 */
	private static Base64 d64 = new Base64("qazwersdfxcvbgtyhnmjklpoiu5647382910+/POIKLMJUYTGHNBVFREWSDCXZAQ",'$');
	private static Base64 b64 = new Base64();
	public static final int CMD_DISCOVERY = 1;
	public static final int CMD_MYDLINK_INFO = 2;
	public static final int CMD_NETWORK_SETUP = 3;
	public static final int CMD_AP_SEARCH = 4;
	public static final int CMD_DCP_READY = 5;
	public static final int CMD_HDD_FORMAT = 6;
	public static final int CMD_DEVICE_PASSWORD = 7;
	public static final int CMD_CHECK_INTERNET = 8;
	public static final int CMD_RESTART = 9;
	
	private String mAddress = "255.255.255.255";
	private String mPassword = null;
	/**
	 * MACs are kept as colon-separated hex; toBytes strips the colons, so each must yield exactly
	 * 6 bytes.
	 */
	private String mSrc = "00:00:00:00:00:00";
	private String mDst = "ff:ff:ff:ff:ff:ff";
	private int mCommand;
	private ArrayList<String> mKeys = new ArrayList<String>();
	private ArrayList<String> mArgs = new ArrayList<String>();
	private static final int DCP_PORT = 5978;
	
	// Where discovery goes: the broadcast address, unless the host sets the dcp.address property.
	public static InetAddress getBroadcastAddress(){
		InetAddress broadcastAddress = null;
		try {
			broadcastAddress = InetAddress.getByName(System.getProperty("dcp.address", "255.255.255.255"));
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return broadcastAddress;
	}
	
	public static void addListener(DCPHandler l){
		synchronized(mListeners){
			mListeners.add(l);
		}
	}
	
	public static void removeListener(DCPHandler l){
		synchronized(mListeners){
			mListeners.remove(l);
		}
	}
	
	public DCP(int command){
		mCommand = command;
	}
	
	public int getCommand(){
		return mCommand;
	}
	
	/**
	 * Appends even if the key already exists; getArg then returns the first value stored for that
	 * key.
	 */
	public void setArg(String k, String v){
		mKeys.add(k);
		mArgs.add(v);
	}
	
	/**
	 * Returns null when the key was never set.
	 */
	public String getArg(String k){
		int index = mKeys.indexOf(k);
		String v = null;
		if (index >= 0 && index < mArgs.size()){
			v = mArgs.get(index);
		}		
		return v;
	}
	
	public void setPassword(String password){
		mPassword = password;
	}
	
	public void setDst(String dst){
		mDst = dst;
	}
	
	public void setSrc(String src){
		mSrc = src;
	}
	
	/**
	 * Takes the password used for signing and the destination MAC from the device.
	 */
	public void setTarget(NasDevice device){
		setPassword(device.getPassword());
		setDst(device.mac);
		mAddress = device.local_ip;
	}
	
	/**
	 * Registers no listener, so a caller expecting a reply must add its own handler to the binder
	 * first.
	 */
	public void send(DCPService.DCPBinder binder, String ip){
		try {
			InetAddress address = InetAddress.getByName(ip);
			byte[] data = toBytes();
			DatagramPacket packet = new DatagramPacket(data, data.length, address, DCP_PORT);
			binder.send(packet);
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}
	
	public void send(Context context, String ip, final DCPHandler handler){
		try {
			InetAddress address = InetAddress.getByName(ip);
			send(context, address, handler);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void send(final Context context, final InetAddress address, final DCPHandler handler){
		Intent intent = new Intent(context, DCPService.class);
		ServiceConnection serviceConnection = new ServiceConnection() {
			private DCPService.DCPBinder mBinder; 
			@Override
			public void onServiceDisconnected(ComponentName className) {
			}
			@Override
			public void onServiceConnected(ComponentName className, final IBinder binder) {
				mBinder = (DCPService.DCPBinder)binder;
				final ServiceConnection connection = this;
				
				final DCPHandler listener = new DCPHandler(){
					@Override
					public boolean onReceived(InetAddress addr, int port, DCP dcp) {
						// The first matching reply unbinds the service; returning true makes
						// DCPService drop this handler.
						context.unbindService(connection);
						if (handler != null){
							handler.onReceived(addr, port, dcp);
						}
						return true;
					}};
				
				new java.lang.Thread(){
					public void run(){
						// The listener is registered before the packet goes out, so a reply
						// arriving quickly is still matched by command and address.
						listener.setCommand(getCommand());
						listener.setAddress(address);
						mBinder.addListener(listener);

						byte[] data = toBytes();
						DatagramPacket packet = new DatagramPacket(data, data.length, address, DCP_PORT);
						mBinder.send(packet);
					}
				}.start();					
			}
		};
		context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);	
	}
	
	/**
	 * Example: a discovery with no arguments gives text "1", no signature, then the framed text
	 * "1,1" before encoding.
	 */
	private byte[] toBytes(){
		String cc = String.valueOf(mCommand);
		for (int i=0; i < mKeys.size(); i++){
			cc += ";" + mKeys.get(i) + "=" + mArgs.get(i);
		}
		
		// every command except discovery is signed with an MD5 over the payload and the crypted password
		if (mCommand != CMD_DISCOVERY){
			try {
				// The signature covers the unsigned text followed by the crypted password, and is
				// appended as X=hex digest.
				String p = MD5Crypt.crypt(mPassword, "$1$");
				MessageDigest md = MessageDigest.getInstance("MD5");
				cc += ";X=" + Hex.byteArrayToHexString(md.digest((cc+p).getBytes()));
			} catch (Exception e) {
				Log.e("DCP", "cannot sign command " + mCommand, e);
			}
		}
		
		// The prefix counts the characters of the text before encoding, not of the encoded output.
		cc = String.format(Locale.US, "%d,%s", cc.length(), cc);
		Log.e("DCP", "encode " + mDst + " " + mSrc + " " + cc);
		cc = d64.encode(cc);
		
		// header: 2-byte payload length, 6-byte destination MAC, 6-byte source MAC
		ByteBuffer buf = ByteBuffer.allocate(cc.length() + 14);
        buf.order(ByteOrder.BIG_ENDIAN);
        buf.putShort((short)cc.length());
        buf.put(Hex.hexStringToByteArray(mDst.replace(":", "")));
        buf.put(Hex.hexStringToByteArray(mSrc.replace(":", "")));
        buf.put(cc.getBytes());
        
        return buf.array();
	}
	
	/**
	 * Any failure (short packet, bad encoding, non-numeric command, a token without "=") is caught
	 * and yields null. Only len bytes are read, so zero padding after the payload is ignored.
	 */
	public static DCP fromBytes(byte[] packet){
		DCP dcp = null;
		
		try{
			ByteBuffer buf = ByteBuffer.wrap(packet);
			buf.order(ByteOrder.BIG_ENDIAN);
			int len = buf.getShort();
			byte[] dst = new byte[6];
			byte[] src = new byte[6];
			byte[] ccb = new byte[len];
			buf.get(dst, 0, 6);
			buf.get(src, 0, 6);
			buf.get(ccb, 0, len);
			
			String cc = new String(ccb);
			cc = DCP.d64.decode(cc);
					
			Log.e("DCP", "decode " + Hex.byteArrayToHexString(dst) + " " + Hex.byteArrayToHexString(src) + " " + cc);
			
			// Drops the length prefix; its value is not compared with the decoded text.
			int sep = cc.indexOf(',');
			cc = cc.substring(sep + 1);
			cc.indexOf(';');
			String[] tokens = cc.split(";");
			int command = Integer.valueOf(tokens[0]);
			dcp = new DCP(command);
			
			// MACs come back as hex without colons, unlike the colon form used for sending.
			dcp.setDst(Hex.byteArrayToHexString(dst));
			dcp.setSrc(Hex.byteArrayToHexString(src));
			for (int i=1; i < tokens.length; i++){
				String[] kv = tokens[i].split("=", 2);
				String k = kv[0];
				String v = kv[1];
				// Only the N argument of discovery replies is Base64-decoded a second time; all
				// other values stay as sent.
				if (command == DCP.CMD_DISCOVERY && k.equals("N")){
					v = DCP.b64.decode(v);
				}
				dcp.setArg(k, v);
			}
		}catch(Exception e){
			e.printStackTrace();
			dcp = null;
		}
		
		return dcp;
	}
	
	/**
	 * DCPService routes a reply to this handler by command and address; returning true from
	 * onReceived removes it.
	 */
	public static abstract class DCPHandler{
		private int mCommand;
		private InetAddress mAddress;
		
		public DCPHandler(){}
		
		public DCPHandler(int command, InetAddress addr){
			mCommand = command;
			mAddress = addr;
		}
		
		public int getCommand(){
			return mCommand;
		}
		
		public void setCommand(int command){
			mCommand = command;
		}
		
		public InetAddress getAddress(){
			return mAddress;
		}
		
		public void setAddress(InetAddress address){
			mAddress = address;
		}
		
		public abstract boolean onReceived(InetAddress addr, int port, DCP dcp);
	}
}
