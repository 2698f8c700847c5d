/*
 * Mutable holder for one session's connection state: server and relay addresses, peer id and own
 * bid, RelayPort, Device, access key, token, tunnel flag and failure counter. The fields are plain
 * except useHttpTunnel, which is volatile, and failedCount, which is read and changed only in
 * synchronized methods so that concurrent increments are not lost.
 */
package com.drarano.mydlink.util;

import com.drarano.mydlink.entity.Device;

public class SystemConfig {
    /**
     * Public and set directly or through its setter, with no synchronization.
     */
    public int iServerRunState = 0;

    private String xStuntServerIp1;
    private String xStuntServerIp2;
    private String relayServerIp;
    private String peerId;
    /**
     * setMyBid maps null to "", so getMyBid never returns null.
     */
    private String myBid = "";
    private RelayPort relayPort;
    private Device device;
    private String accessKey;
    private String authToken;
    private volatile boolean useHttpTunnel = false;
    private int failedCount = 0;

    public void setiServerRunState(int state) {
        iServerRunState = state;
    }

    public void setXStuntServerIp1(String ip) {
        xStuntServerIp1 = ip;
    }

    public String getXStuntServerIp1() {
        return xStuntServerIp1;
    }

    public void setXStuntServerIp2(String ip) {
        xStuntServerIp2 = ip;
    }

    public String getXStuntServerIp2() {
        return xStuntServerIp2;
    }

    public void setRelayServerIp(String ip) {
        relayServerIp = ip;
    }

    public String getRelayServerIp() {
        return relayServerIp;
    }

    public void setPeerId(String peerId) {
        this.peerId = peerId;
    }

    public String getPeerId() {
        return peerId;
    }

    public void setMyBid(String bid) {
        myBid = bid == null ? "" : bid;
    }

    public String getMyBid() {
        return myBid;
    }

    public void setRelayPort(RelayPort port) {
        relayPort = port;
    }

    public RelayPort getRelayPort() {
        return relayPort;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public Device getDevice() {
        return device;
    }

    public void setAccessKey(String key) {
        accessKey = key;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAuthToken(String token) {
        authToken = token;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setUseHttpTunnel(boolean use) {
        useHttpTunnel = use;
    }

    public boolean isUseHttpTunnel() {
        return useHttpTunnel;
    }

    /**
     * The three counter methods share this object's lock.
     */
    public synchronized int getFailedCount() {
        return failedCount;
    }

    public synchronized void countFailedCount() {
        failedCount++;
    }

    public synchronized void resetFailedCount() {
        failedCount = 0;
    }
}
