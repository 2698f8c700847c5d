/*
 * Keeps a pool of at most 10 ProxyServers in a synchronized list and finds each one by the bid in
 * its tunnel's system config. Closing a server leaves a free entry, which allocProxyServer
 * replaces with a new instance.
 */
package com.drarano.mydlink.proxy;

import com.drarano.mydlink.entity.Device;
import com.drarano.mydlink.tunnel.Tunnel;
import com.drarano.mydlink.util.Logers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProxyServerManager {

	/**
	 * only alloc ten proxy servers in default
	 */
	List<ProxyServer> proxyServerPool = null;

	public ProxyServerManager() {
		proxyServerPool = Collections.synchronizedList(new ArrayList<ProxyServer>(10));
	}

	/**
	 * @param tunnel the tunnel mapped to the proxy server
	 */
	public ProxyServer allocProxyServer(Tunnel tunnel, Device device) {
		boolean flag = false;
		ProxyServer proxy = null;
		int i = 0;
		if (!proxyServerPool.isEmpty()) {
			for (i = 0; i < proxyServerPool.size(); i++) {
				proxy = proxyServerPool.get(i);
				if (proxy == null) {
					continue;
				}
				// A free entry is replaced by a new instance rather than reused; a server counts
				// as free until startProxy and again after closeProxy.
				if (proxy.isFree()) {
					flag = true;
					proxy = new ProxyServer(tunnel, device);
					proxyServerPool.set(i, proxy);
					break;
				}
			}
		}
		if (!flag) {
			// After the scan i equals the pool size, so this checks the 10-entry limit before
			// appending.
			if (i >= 10) {
				Logers.d("The alloc proxy server have reached max number, so current alloc failed!!!");
			} else {
				Logers.d("----------Alloc new fresh proxy server----------");
				proxy = new ProxyServer(tunnel, device);
				proxyServerPool.add(i, proxy);
			}
		}
		return proxy;
	}

	public int closeAll() {
		for (int i = 0; i < proxyServerPool.size(); i++) {
			if (proxyServerPool.get(i) != null) {
				ProxyServer proxy = proxyServerPool.get(i);
				// Entries stay in the pool and become free for allocProxyServer to replace.
				proxy.closeProxy();
			}
		}
		return 0;
	}

	public ProxyServer getProxyServer(String uId) {
		for (int i = 0; i < proxyServerPool.size(); i++) {
			ProxyServer proxyServer = proxyServerPool.get(i);
			if (proxyServer == null) {
				continue;
			}

			if (proxyServer.getTunnel() == null) {
				continue;
			}
			if (proxyServer.getTunnel().getSystemConfig() == null){
				continue;
			}
			// Entries without a tunnel or config are skipped, and the first matching bid wins.
			if (uId.equals(proxyServer.getTunnel().getSystemConfig().getMyBid())) {
				return proxyServer;
			}
		}
		return null;
	}
	
	public ProxyServer removeProxyServer(String uId) {
		for (int i = 0; i < proxyServerPool.size(); i++) {
			ProxyServer proxyServer = proxyServerPool.get(i);
			if (proxyServer == null || proxyServer.getTunnel() == null
					|| proxyServer.getTunnel().getSystemConfig() == null) {
				continue;
			}
			if (uId.equals(proxyServer.getTunnel().getSystemConfig().getMyBid())) {
				return proxyServerPool.remove(i);
			}
		}
		return null;
	}
	
	/**
	 * 
	 * @param uId
	 * @return 0: free proxy success; -1: not found
	 */
	public int closeProxyServer(String uId) {
		ProxyServer proxyServer = getProxyServer(uId);
		int ret = 0;
		if (proxyServer == null) {
			ret = -1;
		} else {
			ret = proxyServer.closeProxy();
			if (ret == 0) {
				// The server is removed from the pool only after closeProxy returns 0.
				removeProxyServer(uId);
			}
		}
		return ret;
	}
}
