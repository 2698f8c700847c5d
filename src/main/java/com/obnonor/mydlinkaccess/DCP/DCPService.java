/*
 * Bound Android service owning one broadcast-enabled UDP socket on port 5978, used for both
 * sending and receiving. onCreate opens the socket and starts a receiver thread that parses each
 * datagram with DCP.fromBytes and hands it to handlers whose command matches and whose address is
 * the sender or the broadcast address. Handlers returning true are removed. onDestroy sets closed
 * and closes the socket, which unblocks the pending receive.
 */
package com.obnonor.mydlinkaccess.DCP;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;

public class DCPService extends Service {

	private static DatagramSocket mSocket;
	private ArrayList<DCP.DCPHandler> mListeners = new ArrayList<DCP.DCPHandler>();
	private DCPBinder mBinder = new DCPBinder();
	/**
	 * Written by onDestroy and read by the receiver thread, hence volatile.
	 */
	private volatile boolean closed = false;
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		closed = false;
		try {
			// Created unbound because address reuse must be set before bind to take effect.
			mSocket = new DatagramSocket(null);
			mSocket.setReuseAddress(true);
			mSocket.setBroadcast(true);
			mSocket.bind(new InetSocketAddress(5978));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Thread t = new Thread(){
			public void run(){
				while(!closed){
					// Datagrams longer than 1500 bytes are truncated by receive.
					byte[] recvBuf = new byte[1500];
					DatagramPacket packet = new DatagramPacket(recvBuf, recvBuf.length);
					try {
						mSocket.receive(packet);
					} catch (IOException e) {
						if (!closed){
							e.printStackTrace();
						}
						break;
					}
					
					// Closing the socket can also end receive normally, so closed is checked again
					// before parsing.
					if (closed){
						break;
					}
					
					DCP dcp = DCP.fromBytes(packet.getData());
					
					InetAddress broadcastAddress = DCP.getBroadcastAddress();
					if (dcp != null){
						InetAddress address = packet.getAddress();
						int port = packet.getPort();
						synchronized(mListeners){
							// Removals are collected and applied after the loop to avoid modifying
							// the list while iterating. Handlers run while the lock is held.
							ArrayList<DCP.DCPHandler> toDel = new ArrayList<DCP.DCPHandler>();
							
							// a handler bound to the broadcast address accepts replies from any sender
							for (DCP.DCPHandler l : mListeners){
								if (dcp.getCommand() == l.getCommand() && (l.getAddress().equals(broadcastAddress) 
										|| address.equals(l.getAddress()))){
									boolean used = l.onReceived(address, port, dcp);
									if (used){
										toDel.add(l);
									}
								}
							}
							
							for (DCP.DCPHandler l : toDel){
								DCPService.this.mListeners.remove(l);
							}
						}
					}
				}
			}
		};
		t.start();
	}
	
	@Override
	public void onDestroy() {
		closed = true;
		mSocket.close();
		super.onDestroy();
	}
	
	public class DCPBinder extends Binder{
		public void addListener(DCP.DCPHandler l){
			synchronized(mListeners){
				mListeners.add(l);
			}
		}
		
		public void removeListener(DCP.DCPHandler l){
			synchronized(mListeners){
				mListeners.remove(l);
			}
		}
		
		/**
		 * Send failures are only printed; callers get no error.
		 */
		public void send(DatagramPacket packet){
			try {
				mSocket.send(packet);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
