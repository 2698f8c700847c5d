/*
 * Keeps a synchronized list of Tunnel objects, reusing free ones and creating new ones until the
 * scan reaches MAX_TUNNEL_NUM. Tunnels are looked up and removed by matching their config's
 * getMyBid against a given id. Before closeTunnel, each tunnel is stopped with pinPonStop when its
 * type is 0 and relayStop otherwise. serverHealth probes the relay server's control port through
 * RelayTunnelConnection.
 */
package com.drarano.mydlink.tunnel;

import com.drarano.mydlink.util.Common;
import com.drarano.mydlink.util.Logers;
import com.drarano.mydlink.util.RelayPort;
import com.drarano.mydlink.util.SystemConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TunnelManager {

	//Pool of allocated tunnels
	List<Tunnel> tunnelPool          = null; 
	
	public TunnelManager() {
		tunnelPool = Collections.synchronizedList(
											new ArrayList<Tunnel>(Common.MAX_TUNNEL_NUM));
	}
	
	public int closeAll() {
		// Return values from the stop and close calls are ignored, and SUCCESS is returned
		// regardless.
		for (int i=0; i<tunnelPool.size(); i++) {
			if (tunnelPool.get(i) != null) {
				Tunnel tunnel = tunnelPool.get(i);
				if (tunnel.getTunnelType()==0)
					tunnel.pinPonStop();
				else
					tunnel.relayStop();
				tunnel.closeTunnel();
			}
		}
		return Common.SUCCESS;
	}
	
	public Tunnel allocTunnel(SystemConfig sysConfig) {
		int i = 0;
		boolean bFound = false;
		Tunnel aTunnel = null;
		
		if (!tunnelPool.isEmpty()){
			// The scan does not stop at a match, so each free tunnel before the first null is
			// reset and the last of them is returned. i ends at the first null entry or at size().
			for (i=0; i<tunnelPool.size(); i++) {
				if (tunnelPool.get(i) != null && tunnelPool.get(i).isFree()) {
					bFound=true;
					Common.LOG_DEBUG(this.getClass().getName(),"allocTunnel", "Reuse Tunnel [" + i + "]" );
					aTunnel =  tunnelPool.get(i);
					aTunnel.reset();
				}
				else if (tunnelPool.get(i) == null) {
					break;
				}
			}
		}
		
		// If nothing is free and the scan reached MAX_TUNNEL_NUM, allocation fails with null. Otherwise
		// a new tunnel is inserted where the scan stopped.
		if (!bFound && i>=Common.MAX_TUNNEL_NUM) {
			Logers.d("Had reached the max tunnel number! So return alloc failed!");
			aTunnel = null;
		}
		else if (!bFound) {
			aTunnel = new Tunnel(sysConfig);
			// Inserting at i appends when the scan reached size(); with 3 busy tunnels, the new
			// one goes to index 3.
			tunnelPool.add(i, aTunnel);
		}
			
		
		return aTunnel;
	}

	
	public Tunnel getTunnel(String uId) {
		Tunnel ret = null;		
		
		for (int i=0; i<tunnelPool.size(); i++) {
			// The first tunnel whose bid equals uId is returned; null when none match.
			if (tunnelPool.get(i).getSystemConfig().getMyBid().equals(uId)) { 
				ret = tunnelPool.get(i);
				break;
			}
		}
		
		return ret;
	}

	public Tunnel removeTunnel(String uId) {
		Tunnel ret = null;		
		
		for (int i=0; i<tunnelPool.size(); i++) {
			// The tunnel returned is the last one removed, or null if there was no match.
			if (tunnelPool.get(i).getSystemConfig().getMyBid().equals(uId)) { 
				ret = tunnelPool.remove(i);
			}
		}

		return ret;
	}

	
	// Stop and close the specified tunnel
	public int closeTunnel(String uId) {
		int ret = 0;
		Tunnel tunnel = this.getTunnel(uId);
		
		// -1 means no tunnel with this id is in the pool.
		if (tunnel == null)
			ret = -1;
		else {
			if (tunnel.getTunnelType()==0)
				tunnel.pinPonStop();
			else
				tunnel.relayStop();
			ret = tunnel.closeTunnel();
			if (ret==Common.SUCCESS)
				removeTunnel(uId);
		}
		
		// If close fail, don't remove it;
		
		return ret;
	}

	
	
	// Always reports the tunnel as OK
	public int checkTunnel(String uId) {
		int ret = 0;
		
		return ret;
	}
	
	public int serverHealth(String XIP1, String XIP2, String relay_ip, RelayPort relayPort) {
		int xRet=0, rRet=0, ret;
		// With retries at 1, the relay is tried once, and a failed try sets rRet to
		// SERVER_STATE_RELAYFAIL.
		int retries = 1;
		
		for (int i=1; i<=retries; i++){		
			rRet = RelayTunnelConnection.serverHealth(relay_ip, relayPort.getCtrlPort(), 5);
			if (rRet == Common.SUCCESS) {
				break;
			}
			else {
				Common.LOG_DEBUG(this.getClass().getName(), "serverHealth",
						"Relay Server Fail in try [" + i + "]" );
				rRet = Common.SERVER_STATE_RELAYFAIL;
			}
			
		}
		
		// xRet keeps its initial 0, equal to SUCCESS, so the outcome is SUCCESS or the relay
		// failure code.
		ret = Common.FAILURE;
		if (xRet==Common.SUCCESS && rRet==Common.SUCCESS)  {
			ret = Common.SUCCESS;
		}
		else
		if (xRet!=Common.SUCCESS)
			ret = xRet;
		else
		if (rRet!=Common.SUCCESS)
			ret = rRet;
	
		return ret;
	}
	
	
}
