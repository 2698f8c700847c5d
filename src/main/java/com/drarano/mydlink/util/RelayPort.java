/*
 * Holds the fixed control and data ports of one relay session, plus the local relay port as text.
 * That text is volatile, so a value set on one thread is visible to the others.
 */
package com.drarano.mydlink.util;

public class RelayPort {
    private final int ctrlPort;
    private final int dataPort;
    // local proxy port as decimal text; null before setup, "-1" after teardown
    private volatile String relayport;

    public RelayPort(int ctrlPort, int dataPort) {
        this.ctrlPort = ctrlPort;
        this.dataPort = dataPort;
    }

    public int getCtrlPort() {
        return ctrlPort;
    }

    public int getDataPort() {
        return dataPort;
    }

    public String getRelayport() {
        return relayport;
    }

    public void setRelayport(String relayport) {
        this.relayport = relayport;
    }
}
