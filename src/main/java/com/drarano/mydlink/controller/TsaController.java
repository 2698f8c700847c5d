/*
 * Drives the connection lifecycle for a peer by pairing tunnels from a TunnelManager with proxy
 * servers from a ProxyServerManager, both looked up by a uid or bid string. A session is meant to
 * run tsa_input first, which health-checks the servers and records a start time and status. Then
 * tsa_client_connect builds and starts the tunnel and proxy, the port-mapping and result queries
 * follow, and tsa_stop or tsa_terminate ends it. The idle/busy flag is static, so every instance
 * in the JVM shares it.
 */
package com.drarano.mydlink.controller;

import com.drarano.mydlink.entity.Device;
import com.drarano.mydlink.proxy.ProxyServer;
import com.drarano.mydlink.proxy.ProxyServerManager;
import com.drarano.mydlink.tunnel.Tunnel;
import com.drarano.mydlink.tunnel.TunnelManager;
import com.drarano.mydlink.util.Common;
import com.drarano.mydlink.util.ErrorCodeUtil;
import com.drarano.mydlink.util.Logers;
import com.drarano.mydlink.util.RelayPort;
import com.drarano.mydlink.util.SystemConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TsaController {
	private static int TSA_CTL_STATE_IDLE = 1;
	private static int TSA_CTL_STATE_BUSY =2;
	/**
	 * Total time budget in milliseconds for establishing a tunnel, counted from tsa_input;
	 * tsa_client_connect hands the unused remainder to the tunnel.
	 */
	private static int MAX_ESTABLISH_TIME = 70000;
	/**
	 * Shared by all instances: a successful tsa_client_connect sets it to BUSY, and tsa_terminate
	 * or setState_idle set it back to IDLE.
	 */
	private static int mState = TSA_CTL_STATE_IDLE;
	
	private TunnelManager tunnelManager = null;
	private ProxyServerManager proxyManager = null;
	private List<SystemConfig> sysConfigList = null;
	private long beginTime = 0;
	/**
	 * Status from the last tsa_input, either -11 or 0, which the next tsa_client_connect copies
	 * into its SystemConfig.
	 */
	private int nServerStatus;
	
	public TsaController(){
		tunnelManager = new TunnelManager();
		proxyManager = new ProxyServerManager();
		sysConfigList = Collections.synchronizedList(new ArrayList<SystemConfig>(10));
	}

	public static void setState_idle(){
		mState = TSA_CTL_STATE_IDLE;
	}
	
	public static boolean available() {
		return ( TSA_CTL_STATE_IDLE == mState );
	}
	
	public String getport(String uid) throws Exception{
		
		ProxyServer server = proxyManager.getProxyServer(uid);
		// A proxy with no bound address is reported as a bare Exception; otherwise the port comes
		// back as a decimal string.
		if(server.getServerAddress() == null){
			throw new Exception();
		}
		return ""+ server.getServerAddress().getPort();
	}
	
	public int tsa_start(String role) {
		return 0;
	}

	public int tsa_input(String XIP1, String XIP2, String relayIP, RelayPort relayPort) {
		int nRet = 0;
		// Start of the establish window that tsa_client_connect reads, so tsa_input has to run
		// before connecting.
		beginTime = System.currentTimeMillis();
		nRet = tunnelManager.serverHealth(XIP1, XIP2, relayIP,relayPort);
		Common.LOG_DEBUG(getClass().getName(), "tsa_input","Healthy Check -> " + nRet);

		// Results 0, -10 and -11 pass through unchanged, and any other result becomes -1. Only -11
		// is recorded in nServerStatus; any other result clears it to 0.
		nServerStatus = 0;
		if ((nRet == 0) || (nRet == -11) || (nRet == -10)) {
			if (nRet == -11) {
				nServerStatus = -11;
				Common.LOG_DEBUG(getClass().getName(), "tsa_input","Relay Tunnel Healthy Failed -> " + nRet);
			}
		} else {
			Common.LOG_DEBUG(getClass().getName(), "tsa_input","All Tunnel Healthy Failed -> " + nRet);
			nRet = -1;
		}

		return nRet;
	}

	/**
	 * Establishes the tunnel and starts the proxy for the given configuration.
	 */
	public int tsa_client_connect(SystemConfig systemConfig, int cap, Device device) {

		int ret = -1;
		
		systemConfig.setiServerRunState(nServerStatus);
		Tunnel tunnel = tunnelManager.allocTunnel(systemConfig);
		ProxyServer server = proxyManager.allocProxyServer(tunnel,device);

		/*Reset Error Code*/
		ErrorCodeUtil.setLastSubErrorCode(0);

		// If either allocation fails, nothing is started and -1 is returned.
		if (tunnel != null && server != null) {
			// Remaining time is 70000 minus the time elapsed since tsa_input; for example, 20000
			// ms later the tunnel gets 50000 ms.
			tunnel.setAvailableCreationTime(MAX_ESTABLISH_TIME - (System.currentTimeMillis()-beginTime));
			ret = tunnel.createTunnel();

			if (ret == 0) {
				// Only configurations whose tunnel was created successfully are recorded.
				sysConfigList.add(systemConfig);

				//if client is support remote login
				if ((cap & 0x0400) != 0) {
					tunnel.setRemoteLogin(true);
				}

				// This property applies to the whole JVM, not just this session, and it is set
				// before the tunnel and proxy start.
				System.setProperty("java.net.preferIPv6Addresses", "false");
				
				tunnel.startTunnel();
				
				server.startProxy();

				mState = TSA_CTL_STATE_BUSY;
			} else {
				// A failed createTunnel releases the proxy and the tunnel allocated under the
				// config's bid, and ret carries the failure code back.
				tsa_stop(systemConfig.getMyBid());
			}
		}

		return ret;
	}

	/**
	 * Returns 0 once the port has been added to the uid's proxy, or -1 if the uid has no proxy.
	 */
	public int tsa_add_dst_port(String uid, int dstPort, int type) {		
		
		int ret = -1;
		ProxyServer server = proxyManager.getProxyServer(uid);
		Logers.d("-------------Get the proxy server is "+server+"---------------");
		if (server!=null) {
			server.addPortMapping(dstPort, true, type);
			ret = 0;
		}
		return ret;
	}
	
	/**
	 * Returns 0 when the uid has no proxy, otherwise the proxy's service port for targetPort.
	 */
	public int tsa_get_port_mapping(String uid, int targetPort) {
		
		int ret = 0;
		ProxyServer server = proxyManager.getProxyServer(uid);
		if (server!=null) {
			ret = server.getServicePort(targetPort);			
		}
		return ret;
	}
	
	/**
	 * Formats "type,port": an established tunnel of type 2 bound to 50000 gives "2,50000", while
	 * no tunnel or proxy, or a tunnel not in ESTOK, gives "-1,-1". deviceInfo[0] is parsed as the
	 * destination port, so a non-numeric value throws NumberFormatException.
	 */
	public String tsa_get_result(String bid, String[] deviceInfo) {

		int ext_port = 0;
		int type = -1;
		
		Tunnel tunnel = tunnelManager.getTunnel(bid);
		ProxyServer server = proxyManager.getProxyServer(bid);
		Logers.d("The tunnel is "+tunnel+" and the proxyserver is "+server);
		
		if (tunnel!=null && server!=null) {
			Logers.d("The tsa result destination port is "+deviceInfo[0]+" and the tunnel state is "+tunnel.getTunnelState());
			if (tunnel.getTunnelState()==Tunnel.TUNNEL_STATUS_ESTOK) {			
				server.addPortMapping(Integer.parseInt(deviceInfo[0]), true, 1);
				ext_port = server.getServicePort(Integer.parseInt(deviceInfo[0]));
				type = tunnel.getTunnelType();	
				Logers.d("The current tunnel type is -------"+type+"-------- and the bind port is "+ext_port+"------------ and destination port is "+deviceInfo[0]);
			}
		}		
	
		return String.format("%d,%s",type,ext_port!=0?String.valueOf(ext_port):String.valueOf(-1));
	}
	
	/**
	 * Returns -1 when no tunnel exists for the uid, otherwise the tunnel's checkTunnel result.
	 */
	public int isTunnelRecvClose(String uid) {
		int ret = -1;
		Tunnel tunnel = tunnelManager.getTunnel(uid);
		if (tunnel!=null) {
			ret = tunnel.checkTunnel();
		}
		return ret;
	}
	
	/**
	 * A null or empty uid does nothing; otherwise the proxy is closed before the tunnel. Returns 0
	 * in every case.
	 */
	public int tsa_stop(String uid) {
		
		if(uid==null || "".equals(uid)){
			return 0;
		}
		proxyManager.closeProxyServer(uid);
		tunnelManager.closeTunnel(uid);
		
		return 0;
	}

	/**
	 * Closes every tunnel and then every proxy before marking the shared state idle.
	 */
	public int tsa_terminate() {

		tunnelManager.closeAll();
		proxyManager.closeAll();
		Common.LOG_DEBUG(getClass().getName(), "proxyManager","proxyManager_closed_complete");

		mState = TSA_CTL_STATE_IDLE;
		return 0;
	}	
}
