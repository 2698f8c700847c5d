/*
 * Tunnel contract: init, connect, send and recv of TunnelData, and close, each returning an int;
 * keepAlive takes a SystemConfig, keep-alive data and sn.
 */
package com.drarano.mydlink.tunnel;

import com.drarano.mydlink.util.SystemConfig;

public interface ITunnelConnection {
    int init();

    int connect();

    int close();

    int send(TunnelData tunnelData);

    int recv(TunnelData tunnelData);

    void keepAlive(SystemConfig systemConfig, TunnelData keepAliveData, int sn);
}
