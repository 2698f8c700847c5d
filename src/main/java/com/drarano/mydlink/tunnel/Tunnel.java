/*
 * Runs one relay-based tunnel that carries up to 30 logical channels over a single connection.
 * createTunnel sets up the connection, and startTunnel then starts two worker threads on it.
 * Callers queue outgoing TunnelData with send; the send thread drains the queue in batches, writes
 * each frame and adds periodic keep-alives. The receive thread reads fixed 1024-byte frames, sorts
 * them by cookie into data or control signals, and files data into per-channel queues that recv
 * and waitForRecv read. Buffers are recycled through a shared free pool, and the receive thread
 * ends the session by stopping the send thread and setting closeAll.
 */
package com.drarano.mydlink.tunnel;

import com.drarano.mydlink.util.Common;
import com.drarano.mydlink.util.ErrorCodeUtil;
import com.drarano.mydlink.util.Logers;
import com.drarano.mydlink.util.SystemConfig;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

public class Tunnel extends Thread
{
	public static final int TUNNEL_ERR_NONE = 0;
	public static final int TUNNEL_ERR_ERROR = 99;

	public static final int TUNNEL_TYPE_TCP = 0;
	public static final int TUNNEL_TYPE_RELAY = 1;
	
	public static final int TUNNEL_STATE_FREE = 0;
	public static final int TUNNEL_STATE_USED = 1;
	
	static final int MIN_RELAY_EST_TIME = 10000;
	static final int EST_DURATION_RELAY = 30000;
	static final int EST_DURATION_XSTUNT = 25000;

	/**
	 * Per-channel limit checked by waitForSend: once this many entries for one cid are queued, it
	 * refuses more.
	 */
	static final int TUNNEL_MAX_QUEUE_SZ = 64;
	/**
	 * Upper bound on recycled buffers kept by freeTunnelData; buffers returned beyond 256 are not
	 * kept.
	 */
	static final int CACHED_BUF_SIZE = 256;	
	/**
	 * waitForSend treats the whole send queue as full at this many entries.
	 */
	static final int OUTPUT_BUF_SIZE = 1024;

	/**
	 * Minimum gap in ms between keep-alives from the send thread; the first one goes out on that
	 * thread's first pass because its lastTime starts at 0.
	 */
	public static final int TUNNEL_KEEP_ALIVE_PERIOD = 20000;
	/**
	 * Consecutive negative receive results tolerated before the receive thread stops; a received
	 * data frame resets the count.
	 */
	public static final int TUNNEL_RECV_FAIL_RETRY_COUNT_TIMES= 3;

	public static final int RELAY_ERR_FETCH_TIMEOUT=6;

	public static final int TUNNEL_EST_STEP_BEGIN = 0;
	public static final int TUNNEL_EST_STEP_XSTUNT = 1;
	public static final int TUNNEL_EST_STEP_RELAY = 2;
	public static final int TUNNEL_EST_STEP_DONE = 3;
	
	public static final int WAIT_CONN_TIMEOUT = 30;
	
	// Negative value as tunnel request signal.
	public static final int TUNNEL_SIG_BYE = -200;
	public static final int TUNNEL_SIG_FIN = -201;
	public static final int TUNNEL_SIG_RECVPIN = -301;
	public static final int TUNNEL_SIG_RECVPON = -302;
	public static final int TUNNEL_SIG_DISCONNECT=-400;
	public static final int TUNNEL_STATUS_INIT	= 0;
	public static final int TUNNEL_STATUS_ESTOK	= 1;
	public static final int TUNNEL_STATUS_ESTFAIL = 2;
	public static final int TUNNEL_STATUS_EXIT = 4;
	public static final int TUNNEL_STATUS_NEEDRECONNECT = 8;
	public static final int TUNNEL_ESTOK = 0x96;
	public static final int TUNNEL_SEND_KEEP_ALIVE_ERROR_NO_RELAY_PORT=1;
	public static final int TUNNEL_SEND_KEEP_ALIVE_ERROR_TIMEOUT=2;

	
	
	private SystemConfig systemConfig;
	
	/**
	 * Outgoing frames from all channels, filled by send and drained by the send thread; it is also
	 * the monitor for their waits and notifies.
	 */
	ArrayList<TunnelData> sendDataQueue;
	ArrayList<TunnelData> freeDataQueue;
	/**
	 * Incoming data per channel, keyed 1 to 30; each list is its own lock and is notified when
	 * data arrives.
	 */
	HashMap<Integer, ArrayList<TunnelData>> recvDataMap;

	private RelayTunnelConnection relayConn;
	
	private ITunnelConnection currConn;
	private int tunnelType;
	private int tunnelStatus;
	int[] resultToken;
	/**
	 * Bit n is set once a frame for channel n has been sent; incoming data for a channel without
	 * its bit is dropped.
	 */
	int cidMap = 0;
	/**
	 * Per-channel full flags read by isCidFull and cleared by clearQueuedTunnelData.
	 */
	int fullMap = 0;
	/**
	 * Set by the receive thread as its last step; the send thread waits for it before closing the
	 * connection, and checkTunnel reports it.
	 */
	volatile boolean closeAll = false;
	boolean remoteLogin = false;
	
	long sendPacketCount = 0;
	long recvPacketCount = 0;
	long sendPacketSize = 0;
	long recvPacketSize = 0;
	int tunnelDataIndex= 0;
	/**
	 * Time closeTunnel was called; the receive thread exits once the status is EXIT and more than
	 * 3000 ms have passed since this value.
	 */
	long exitTimeout = 0;
	RecvDataThread recvThread = null;
	SendDataThread sendThread = null;
	long availableTime = 0;
	/**
	 * FREE until createTunnel, set back to FREE by the send thread when it ends; isFree reads it.
	 */
	private int tunnelState = TUNNEL_STATE_FREE;
	
	public Tunnel(SystemConfig sysConfig)
	{
		systemConfig = sysConfig;
		sendDataQueue = new ArrayList<TunnelData>();
		freeDataQueue = new ArrayList<TunnelData>();
		// Channel numbers come from cid % 30 + 1, so keys 1 to 30 are created up front; for
		// example cid 0 maps to 1 and cid 31 maps to 2.
		recvDataMap = new HashMap<Integer, ArrayList<TunnelData>>(30);
		for (int m=0; m<30; m++)
			recvDataMap.put(m+1, new ArrayList<TunnelData>());
		relayConn = new RelayTunnelConnection(systemConfig);
		
	}

	
	
	public int getTunnelType()
	{	
		return tunnelType;		
	}
	
	public int getTunnelState()
	{	
		return tunnelStatus;		
	}
	public void setRemoteLogin(boolean flag)
	{
		remoteLogin = flag;
	}
	public boolean checkRemoteLogin()
	{
		return remoteLogin;
	}

	public SystemConfig getSystemConfig() {
		return systemConfig;
	}

	public void setSystemConfig(SystemConfig systemConfig) {
		this.systemConfig = systemConfig;
	}

	/**
	 * Clears only the traffic counters; queues, maps and status are left as they are.
	 */
	public void reset()
	{
	
		sendPacketCount = 0;
		recvPacketCount = 0;
		sendPacketSize = 0;
		recvPacketSize = 0;
	}

	/**
	 * Initializes and then connects the relay connection, each step returning 0 on success. On
	 * failure the connection is closed, relayConn is left null and the sub error code is set to 2.
	 */
	private int runRelay()
	{
		int ret = 0;

		ret = relayConn.init();
		if(ret == 0)
		{
			ret = relayConn.connect();
		}
		if(ret == 0)
		{
			Common.LOG_DEBUG(this.getClass().getName(), "runRelay", "Change type to Relay");
			Common.LOG_DEBUG(this.getClass().getName(), "runRelay", "Create Tunnel Success, using RELAY-TUNNEL");
			ret = TUNNEL_ERR_NONE;
		}
		else
		{
			Common.LOG_DEBUG(this.getClass().getName(), "runRelay", "Create Relay Tunnel Fail.["+ret+"]");
			ret = TUNNEL_ERR_ERROR;
			relayConn.close();
			relayConn = null;
			ErrorCodeUtil.setLastSubErrorCode(2);
		}
		return ret;
	}

	/**
	 * Marks the tunnel used and tries to establish the relay connection. An exception from
	 * runRelay is printed and counts as failure, because retRL keeps its error default. Success
	 * makes the relay the current connection with status ESTOK and returns TUNNEL_ERR_NONE.
	 * Failure clears currConn, sets status ESTFAIL and sub error code 1, and returns
	 * TUNNEL_ERR_ERROR. startTunnel relies on currConn from a successful call.
	 */
	public int createTunnel()
	{

		int ret = TUNNEL_ERR_NONE;
		int retRL = TUNNEL_ERR_ERROR;		
		
		
		resultToken = new int[1];
		tunnelState = TUNNEL_STATE_USED;
		tunnelStatus = TUNNEL_STATUS_INIT;
		
		// When the server run state is not -10, the single result slot is set to -1; otherwise it
		// keeps the 0 from the new array.
		if(systemConfig.iServerRunState!=(-10))
		{
			resultToken[0] = -1;
		}

		try{
			retRL = runRelay();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		tunnelStatus = TUNNEL_STATUS_ESTOK;
		if (retRL == TUNNEL_ERR_NONE) {
			tunnelType = TUNNEL_TYPE_RELAY;
			currConn = relayConn;
		} else {
			ret = TUNNEL_ERR_ERROR;			
			ErrorCodeUtil.setLastSubErrorCode(1);
			currConn = null;
			tunnelStatus = TUNNEL_STATUS_ESTFAIL;
			
		}		

		if(tunnelStatus!=TUNNEL_STATUS_ESTOK)
		{				
			ret = TUNNEL_ERR_ERROR;
		}
		
		return ret;
	}

	public void setAvailableCreationTime(long time) {
		availableTime = time;
	}

	/**
	 * Detaches one channel by clearing its bits, so later incoming data for it is dropped. Its
	 * queued incoming frames go back to the pool, and queued outgoing data-cookie frames that map
	 * to the same channel are removed. Outgoing frames with other cookies stay queued.
	 */
	public void clearQueuedTunnelData(int peerIndex)
	{
		ArrayList<TunnelData>	list = recvDataMap.get(peerIndex);


		cidMap 	&= ~(0x1<<peerIndex);
		fullMap &= ~(0x1<<peerIndex);

		if(list != null && list.size()>0) {
			synchronized (list) {
				while (list.size()>0) {
					freeTunnelData(list.remove(0));
				}
			}
		}
		if (sendDataQueue != null) {
			try {
				if (sendDataQueue.size() > 0) {
					synchronized (sendDataQueue) {
						// Iterates backwards so removing index i does not shift the entries still
						// to be visited.
						for (int i = sendDataQueue.size() - 1; i >= 0; i--) {
							TunnelData td = sendDataQueue.get(i);
							// drop queued data chunks of this peer
							if ((td.getCid() % 30 + 1) == peerIndex && td.getCookie() == 922278165) {
								sendDataQueue.remove(i);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	
	/**
	 * Reuses the oldest pooled buffer or creates a new one, and resets it before returning; after
	 * closeTunnel has set the pool to null it returns null instead.
	 */
	public synchronized TunnelData allocTunnelData()
	{
		TunnelData free = null;
		
		if(freeDataQueue != null)
		{				
			try{
				synchronized(freeDataQueue)
				{
					if(freeDataQueue.size()>0)
						free = freeDataQueue.remove(0);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			if(free == null)
			{	
				free = new TunnelData();
			}
			free.reset();
		}

		return free;
	}

	/**
	 * Returns a buffer to the pool; once the pool holds 256 entries, or after closeTunnel, the
	 * buffer is not kept.
	 */
	public void freeTunnelData(TunnelData td)
	{				
		if(freeDataQueue != null)
		{
			try{
				synchronized(freeDataQueue)
				{
					if(freeDataQueue.size()<CACHED_BUF_SIZE)
						freeDataQueue.add(td);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Routes a received frame to its channel queue and wakes any waitForRecv caller on that queue.
	 * Frames for a channel whose bit is not set in cidMap (one this side has not sent on, or has
	 * cleared) are recycled instead; only the data-cookie ones among them are logged.
	 */
	public void addRecvDataMap(TunnelData tunnelData)
	{			
		int cid = tunnelData.getCid() % 30 + 1; 
		
		if((cidMap&(0x1<<cid)) != 0)
		{
			ArrayList<TunnelData>	queue = recvDataMap.get(cid);
			if (queue != null) {
				synchronized(queue) {
					queue.add(tunnelData);
					queue.notifyAll();
				}
			} else {
				tunnelData.printHexCid();
			}
			
		}
		else
		{							
			if(tunnelData.getCookie()==922278165)
			{
				tunnelData.printHexCid();
				Common.LOG_DEBUG(this.getClass().getName(), "addRecvDataMap", "======= Unexpected Data Chunk from Tunnel: " + cid + ", dropped (size: " + tunnelData.getLength() + ")");
			}
			freeTunnelData(tunnelData);
		}
	}

	/**
	 * Blocks up to timeout ms until the channel queue has data, then reports whether it does. The
	 * size is checked again under the lock, and addRecvDataMap notifies under the same lock, so a
	 * frame added between the first check and the wait is not missed.
	 */
	public boolean waitForRecv(int peerIndex, int timeout)
	{
		
		ArrayList<TunnelData>	queue = recvDataMap.get(peerIndex);
		if(queue != null && queue.size()==0)
		{
			try{

				synchronized(queue){
					if(queue.size()==0)
					{
						queue.wait(timeout);
					}
				}
			}catch(InterruptedException e){ }
			

		}
		
		return queue.size()>0;
	}

	/**
	 * Reports whether the caller may queue more for peerIndex. It returns false at once if 64 or
	 * more queued entries carry that raw cid value. Otherwise it waits up to timeout ms while the
	 * queue holds 1024 or more entries, and returns true only if the queue is below 1024
	 * afterwards; an exception gives false.
	 */
	public boolean waitForSend(int peerIndex, int timeout)
	{
		
		boolean ok = false;
		try{
			synchronized(sendDataQueue){
				int count = 0;

				for(TunnelData td: sendDataQueue){
					
					if(td.getCid()==peerIndex)
						count++;
					if(count>=TUNNEL_MAX_QUEUE_SZ)
						return ok;
				}
				if(sendDataQueue.size()>=OUTPUT_BUF_SIZE)
					sendDataQueue.wait(timeout);
			}
		}catch(Exception e){
			e.printStackTrace();
			return ok;
		}
		
		if(sendDataQueue.size()<OUTPUT_BUF_SIZE)
			ok = true;
		return ok;
	}

	public boolean hasData(int peerIndex)
	{
		ArrayList<TunnelData> queue = recvDataMap.get(peerIndex); 
		return queue!=null&&queue.size()>0;
	}

	/**
	 * Tests fullMap using cid directly as the bit index.
	 */
	public boolean isCidFull(int cid)
	{
		return (fullMap & (0x1<<cid))>0;
	}

	/**
	 * Marks the frame's mapped channel in cidMap so replies for it are accepted, then queues the
	 * frame and wakes waiters on the queue. It does not wait for the write and always returns 0;
	 * write failures surface only in the send thread.
	 */
	public int send(TunnelData tunnelData)
	{				
			
		
		int cid = tunnelData.getCid() % 30 + 1; 

		cidMap |= 0x1<<cid;
		
		try{
			synchronized(sendDataQueue)
			{
				sendDataQueue.add(tunnelData);
				sendDataQueue.notifyAll();
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * Non-blocking: takes the oldest frame of the channel, or returns null when none is queued;
	 * pair it with waitForRecv to block.
	 */
	public TunnelData recv(int peerIndex)
	{	
		TunnelData data = null;
		
		ArrayList<TunnelData>	list = recvDataMap.get(peerIndex);
		
		if(list != null && list.size()>0) {
			synchronized (list) {
				data = list.remove(0);
			}
		}
	
		return data;
	}

	public boolean isFree()
	{
		return tunnelState == TUNNEL_STATE_FREE;
	}
		
	/**
	 * Starts the receive and send threads on the connection chosen by createTunnel; sendThread is
	 * assigned before either starts because the receive thread stops it when it ends.
	 */
	public int startTunnel()
	{	
		// Start receiving thread.
		recvThread = new RecvDataThread(currConn);
		
		// Start sending thread.
		sendThread = new SendDataThread(currConn);		
		
		recvThread.start();
		
		sendThread.start();
		return TUNNEL_ERR_NONE;
	}

	/**
	 * Records the exit time, asks both threads to stop, closes the relay connection and drops the
	 * queues and the pool. Afterwards allocTunnelData returns null and freeTunnelData keeps
	 * nothing, while the send thread keeps the list reference it took at start.
	 */
	public int closeTunnel()
	{	
		exitTimeout = System.currentTimeMillis();
		if (recvThread != null) recvThread.stopRecvDataThread();
		if (sendThread != null) sendThread.stopSendDataThread();		

		if (relayConn != null) relayConn.close();

		if(sendDataQueue != null) synchronized(sendDataQueue) { sendDataQueue.clear(); }
		
		if(freeDataQueue != null) synchronized(freeDataQueue) { freeDataQueue.clear(); }

		relayConn = null;
		sendDataQueue = null;
		freeDataQueue = null;
		return TUNNEL_ERR_NONE;
	}

	/**
	 * Sets status EXIT and queues a BYE frame for the peer. The receive thread then leaves its
	 * loop once more than 3000 ms have passed since exitTimeout; if closeTunnel has not set that
	 * time it is still 0, so the check passes on the next pass.
	 */
	public void relayStop() {
		tunnelStatus = TUNNEL_STATUS_EXIT;
		TunnelData byeData = allocTunnelData();
		if (byeData != null) {
			byeData.genByeTunnelData();
			send(byeData);
		}
	}

	/**
	 * Only with an established tunnel, queues a PIN frame and sleeps 3000 ms so the peer can
	 * answer, then returns 0; otherwise returns -1. The receive thread ends on the PON reply.
	 */
	public int pinPonStop() {

		int ret = -1;
		if (tunnelStatus == TUNNEL_STATUS_ESTOK) {
			TunnelData byeData = allocTunnelData();
			byeData.genPinTunnelData();
			send(byeData);
			try {
				Thread.sleep(3000);
			} catch (Exception e) {
			}

			ret = 0;
		}
		return ret;
	}

	/**
	 * -1 once the receive thread has finished and set closeAll, else 0.
	 */
	public int checkTunnel() {

		return closeAll ? -1 : 0;
	}	
	
	/**
	 * Writes queued frames to the connection and sends keep-alives; it closes the connection only
	 * after the receive thread has finished.
	 */
	private class SendDataThread extends Thread
	{				
		private ITunnelConnection dataConn = null;
		private boolean isSendRunning = true;
		
		public SendDataThread(ITunnelConnection conn)
		{
			super("SendThread");
			dataConn = conn;
		}
		
		public void stopSendDataThread()
		{
			isSendRunning = false;
		}

		@Override
		public void run()
		{

			long lastTime = 0;
			int keepAliveSn=0;
			long nowTime;
			TunnelData tunnelData = null;
			TunnelData keepAliveData = null;
			// Keeps the list reference taken at start, so closeTunnel setting the field to null
			// does not affect this loop.
			ArrayList<TunnelData> sendList = sendDataQueue;
			ArrayList<TunnelData> dataList = new ArrayList<TunnelData>();
			int ret;
			try
			{
				while(isSendRunning)
				{																		
					// Waits at most 1000 ms for data so the keep-alive check still runs on an idle
					// tunnel; the size is checked again under the lock so a notify from send is
					// not missed.
					if(sendList.size()==0)
					{						
						try{								
								synchronized(sendList){
									if(sendList.size()==0)
									{
										sendList.wait(1000);
									}
								}										
							}catch(InterruptedException e){ }
					}
					
					if(sendList.size()>0)
					{						
						synchronized(sendList){
							
							// Moves the whole queue into a local list under the lock, so the
							// writes below run without holding it and send callers are not
							// blocked.
							dataList.addAll(sendList);
							sendList.clear();
						}						
					}									
					while(dataList.size()>0)
					{	
						tunnelData = dataList.remove(0);						
						sendPacketCount++;
						sendPacketSize+=tunnelData.getLength();
						
						// Each buffer goes back to the pool right after its write, whatever the
						// result; a result of -1 stops the thread.
						ret = dataConn.send(tunnelData);
						freeTunnelData(tunnelData);
						if (ret == -1)
						{
							isSendRunning = false;
							break;
						}
						tunnelData = null;
					}
					nowTime = System.currentTimeMillis();
					if ((isSendRunning) && ((nowTime-lastTime)>TUNNEL_KEEP_ALIVE_PERIOD)) {
						// In HTTP tunnel mode the keep-alive is sent with no frame; otherwise a
						// pooled frame carrying keepAliveSn is built and recycled after use.
						if (systemConfig.isUseHttpTunnel()) {
							Logers.d("send KeepAlive");
							dataConn.keepAlive(systemConfig, null, keepAliveSn);
							keepAliveSn++; 
						} else {
							keepAliveData = allocTunnelData();
							if(keepAliveData!=null)
							{
								Common.LOG_DEBUG(this.getClass().getName(), "SendDataThread", "Send keep alive message ["+keepAliveSn+"].");
								keepAliveData.genKeepAliveData(keepAliveSn);
								dataConn.keepAlive(systemConfig, keepAliveData, keepAliveSn);
								freeTunnelData(keepAliveData);
								keepAliveData = null;
								keepAliveSn++;						
							}
						}
						lastTime = nowTime;
					}
				}
				
				// Polls every 10 ms until the receive thread sets closeAll, so the connection is
				// not closed while a receive may still be in progress.
				while(closeAll==false)
				{
					try{
						Thread.sleep(10);
					}
					catch(Exception e)
					{ }
				}
				
				dataConn.close();
			}
			catch(Exception e)
			{
				Common.LOG_ERROR(this.getClass().getName(), "SendDataThread", e);
			}
								
			// Also reached after an exception, so isFree reports the tunnel free again.
			tunnelState = TUNNEL_STATE_FREE;
		}	
	}	
	
	/**
	 * Reads frames in a loop, files data and answers control signals, and on exit stops the send
	 * thread and sets closeAll.
	 */
	private class RecvDataThread extends Thread
	{				
		ITunnelConnection dataConn = null;
		boolean isRecvRunning = true;
		
		public RecvDataThread(ITunnelConnection conn)
		{
						
			super("RecvThread");
			dataConn = conn;
		}	
		
		public void stopRecvDataThread()
		{
			isRecvRunning = false;
		}
		
		@Override
		public void run()
		{
			
			int ret;

			try
			{				
				TunnelData recvTunnelData = null;
					int recvRetryCount = 0;
					while(isRecvRunning)
				{						
					if(tunnelStatus == TUNNEL_STATUS_EXIT &&
							(System.currentTimeMillis()-exitTimeout)>3000)
					{
						isRecvRunning = false;
						break;
					}
					
					// A buffer is kept across iterations until a data frame is handed to its
					// channel queue; results that carry no data reuse it.
					if(recvTunnelData == null)
						recvTunnelData = allocTunnelData();
					
					if(recvTunnelData != null)
					{	
						recvTunnelData.reset();

						ret = receiveTunnelData(dataConn, recvTunnelData);

						// A positive ret is the frame size, 1024 in the normal case.
						if(ret>0)
						{	
							// Receive a valid tunnel data.
							recvPacketCount++;
							recvPacketSize+=recvTunnelData.getLength();
							addRecvDataMap(recvTunnelData);
							recvTunnelData = null;
							recvRetryCount = 0;
						}
						else if(ret == TUNNEL_SIG_BYE)
						{
							// Answers the peer's BYE with a FIN before leaving the loop.
							isRecvRunning = false;		
							tunnelStatus = TUNNEL_STATUS_EXIT;
							TunnelData finData = allocTunnelData();
							finData.genFinTunnelData();
							send(finData);						
							Logers.d("Tunnel_SIG_BYE Tunnel_SIG_BYE  -200");
						}	
						else if(ret == TUNNEL_SIG_FIN)
						{
							isRecvRunning = false;								
							
						}	
						else if(ret == TUNNEL_SIG_RECVPON)
						{	
							isRecvRunning =false;					
							
						}
						else if(ret == TUNNEL_SIG_RECVPIN)
						{
							// Answers a PIN with a PON and sleeps 3000 ms so the send thread can
							// write it before this thread ends and stops that thread.
							TunnelData ponData = allocTunnelData();
							ponData.genPonTunnelData();
							send(ponData);
							try{					
								Thread.sleep(3000);
							}catch(Exception e){ }

							isRecvRunning = false;
						}
						else if (ret== TUNNEL_SIG_DISCONNECT) {
							isRecvRunning = false;	
						}
						else if(ret < 0)
						{
							// Error when receiving data.
							recvRetryCount++;
							// Counts consecutive failures, such as -1 from an exception in
							// receiveTunnelData, and ends the loop at three. A keep-alive result
							// of 0 neither counts nor resets.
							if(recvRetryCount >= TUNNEL_RECV_FAIL_RETRY_COUNT_TIMES)
							{	
								isRecvRunning = false;						
							}		
							Common.LOG_DEBUG(this.getClass().getName(), "RecvDataThread", "recvRetryCount = " + recvRetryCount);
						}
					}
				}
			}
			catch(Exception e)
			{
				Common.LOG_ERROR(this.getClass().getName(), "RecvDataThread", e);
			}
									
			// Ending the receive side always stops the send thread; closeAll then lets that thread
			// close the connection.
			sendThread.stopSendDataThread();
			Logers.d("------------The tunnel is all closed----------");					
			closeAll = true;
			Common.LOG_DEBUG(this.getClass().getName(), "RecvDataThread", "Tunnel Closed!!");
			
		}

		/**
		 * Fills one 1024-byte frame through repeated recv calls and classifies it by cookie. Data
		 * returns the byte count, keep-alive returns 0, and BYE, FIN, PIN and PON return their
		 * signal codes. A short read returns TUNNEL_SIG_DISCONNECT and an exception yields -1.
		 */
		private int receiveTunnelData(ITunnelConnection dataConn, TunnelData tunnelData)
		{				

			int ret = 0;

			int sz;
			int readBytes;

			try{			
				readBytes = 0;

				tunnelData.reset();

				boolean errFound = false;

				do

				{
					sz = dataConn.recv(tunnelData);
					// A result of 0 or less, such as -1 at end of stream, ends the frame as a
					// disconnect.
					if(sz <= 0) {
						Logers.d("receiveTunnelData sz = " + sz);
						ret = TUNNEL_SIG_DISCONNECT;
						break;
					}
					readBytes += sz;

				}
				while(readBytes < 1024);					

				// Only a total of exactly 1024 is classified; a larger total leaves ret at 0.
				if(readBytes == 1024)
				{
					int cookie = tunnelData.getCookie();
					switch(cookie)
					{
					case 920468990:

						// Tunnel keep alive
						Common.LOG_DEBUG(this.getClass().getName(), "recv", "Receive Keep alive message ["+tunnelData.getKeepAliveSn()+"]");
						tunnelData.reset();
						ret = 0;
						break;

					case 922278165:

						// Tunnel data
						ret = readBytes;
						break;

					case 920468991:

						// Tunnel BYE
						ret = TUNNEL_SIG_BYE;
						break;

					case 920468992:

						// Tunnel FIN
						ret = TUNNEL_SIG_FIN;
						break;
						
					case 920468995:

						// Tunnel PIN
						ret = TUNNEL_SIG_RECVPIN;
						break;						
						
					case 920468996:

						// Tunnel PON
						ret = TUNNEL_SIG_RECVPON;
						break;

					default:
						errFound = true;
						break;	
					}
				}		

				// Resynchronizes after an unknown cookie. It scans the buffer one byte offset at a
				// time for the data cookie, moves the bytes from there to the start of the buffer,
				// then reads until at least 1024 bytes are held. When the cookie was found, the
				// returned size is that count; when it was not, the outer loop scans again.
				if (errFound) {
					// try to find next matched cookie
					System.out.println("SHOULD NOT OCCUR!!! Search for a KNOWN cookie[remove video boundary]");
					final int COOK_SIZE = 4;
					boolean found = false;
					Common.LOG_DEBUG(this.getClass().getName(), "recv", "Data alignment error, search the correct cookie");
					while (!found) {
						ByteBuffer buf = tunnelData.getDataBuffer();
						buf.position(0);
						int pos0 = buf.position();
						int pos1 = 0;
						int val;
						while (!found && (buf.remaining() > COOK_SIZE)) {
							val = buf.getInt();
							// byte-swapped cookie value
							int cook = ((val >> 24) & 0xFF) | (((val) & 0xFF) << 24) | (((val) & 0xFF00) << 8) | (((val) & 0xFF0000) >> 8);
							if (cook == 922278165) {
								found = true;
							} else {
								// On a miss, rewinds to the next offset; for example, after
								// testing offset 2 the next getInt starts at offset 3.
								buf.position(pos0+pos1);
								pos1++;
							}
						}
						// Steps back over the four cookie bytes so the frame starts with its
						// cookie.
						if (found) buf.position(buf.position() - COOK_SIZE);
						int rem = buf.remaining();
						byte[] tmp = new byte[rem];
						buf.get(tmp);
						buf.position(0);
						// After the put, the position sits just past the copied bytes, so the
						// following recv calls append to them.
						buf.put(tmp);
						int dsz = 0;
						dsz = tmp.length;
						// read until tunnel is full
						while (true) {
							sz = dataConn.recv(tunnelData);
							if (sz > 0) {
								// valid data received
								dsz += sz;
								if (dsz < 1024)
									continue;
							} else {
								ret = TUNNEL_SIG_DISCONNECT;
							}
							if (found) ret = dsz;
							break;
						}
					}
					
				}
				
			}
			catch(Exception e){
				e.printStackTrace();
				ret = -1;
			}

			if(ret<=0)
			{
				Common.LOG_DEBUG(this.getClass().getName(), "receiveTunnelData", "RECV Thread returns: " + ret);
			}

			return ret;
		}		
	}
	
}
