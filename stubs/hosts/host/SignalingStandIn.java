/*
 * Stands in for the mydlink signalling server (the cloud's "signal_addr"): plain HTTP on 127.0.0.1.
 * /devinfo answers the ports and capabilities of the devices registered here; /relay hands out the
 * device's relay (host, peer id, a new session id, control and data ports), or ERR NOTREADY when it
 * has none; /keepkey and /tssmc.php (key keep-alive and release) answer SUCCESS.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SignalingStandIn {
    private final int requestedPort;
    private final Map<Integer, int[]> devices = new HashMap<>();   // mydlink no -> {http, https, cap}
    private final Map<Integer, String[]> relays = new HashMap<>(); // mydlink no -> {host, did, ctrl, data}
    /** When set (MAXCONN, FULL, NOTREADY, NOTSENT, BADRELAY, FAIL), /relay refuses with it. */
    public volatile String relayRefusal;
    private HttpServer server;

    public SignalingStandIn() {
        this(0);
    }

    public SignalingStandIn(int port) {
        requestedPort = port;
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** host:port, as the cloud hands it out as signal_addr. */
    public String getAddress() {
        return "127.0.0.1:" + getPort();
    }

    // The app sends the mydlink number as an int, so it is keyed by its value ("00123456" == "123456").
    public synchronized void addDevice(String mydlinkNo, int httpPort, int httpsPort, int cap) {
        devices.put(Integer.parseInt(mydlinkNo), new int[] {httpPort, httpsPort, cap});
    }

    /** The device's relay: its bare host (the HTTP tunnel is on port 80), the peer id, its TCP ports. */
    public synchronized void setRelay(String mydlinkNo, String host, String did, int ctrlPort, int dataPort) {
        relays.put(Integer.parseInt(mydlinkNo), new String[] {host, did, "" + ctrlPort, "" + dataPort});
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = new HashMap<>();
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        q.put(pair.substring(0, eq), pair.substring(eq + 1));
                    }
                }
            }
            switch (ex.getRequestURI().getPath()) {
                case "/devinfo": {
                    int[] d = device(q.get("no"));
                    if (d == null) {
                        send(ex, 404, "ERR NODEVICE");
                    } else {
                        send(ex, 200, "cap=" + d[2] + "&ports=" + d[0] + "," + d[1] + "," + d[0] + "," + d[1]);
                    }
                    break;
                }
                case "/relay":
                    send(ex, 200, relay(q.get("no")));
                    break;
                case "/keepkey":
                case "/tssmc.php":
                    boolean ok = q.get("bid") != null && q.get("did") != null;
                    send(ex, ok ? 200 : 400, ok ? "SUCCESS" : "FAIL");
                    break;
                default:
                    send(ex, 404, "ERR NOTFOUND");
            }
        } finally {
            ex.close();
        }
    }

    private synchronized String relay(String no) {
        if (device(no) == null) {
            return "ERR NOTSENT";
        }
        String[] r = relays.get(Integer.parseInt(no));
        if (r == null) {
            return "ERR NOTREADY";
        } else if (relayRefusal != null) {
            return "ERR " + relayRefusal;
        }
        String bid = UUID.randomUUID().toString().replace("-", "");
        return "OK " + r[0] + "," + r[0] + "," + r[0] + "," + r[1] + "," + bid + "," + r[2] + "," + r[3];
    }

    private synchronized int[] device(String no) {
        try {
            return no == null ? null : devices.get(Integer.parseInt(no));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static void send(HttpExchange ex, int status, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
