/*
 * Stands in for the mydlink relay server and the NAS's end of a relay tunnel, on loopback: the TCP
 * relay (control port: health check, challenge, peer fetch; data port: channel adoption) and the
 * HTTP tunnel (/index.php on port 80). Each channel the app opens through a tunnel (INIT frame)
 * becomes a plain TCP connection to the device's HTTP port; DATA frames carry its bytes both ways
 * and EXIT ends it.
 */
package host;

import com.drarano.mydlink.util.Common;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class RelayStandIn {
    private static final int DATA = 0x36f8d915, INIT = 0xcdad0000, OK = 0x36dd3e01;
    private static final String PRE_KEY = "PRE_KEY_PLACEHOLDER";   // the app's HTTP-tunnel key
    private static final int PL = 32 * 1024;                        // bytes per HTTP-tunnel upload
    private static final SecureRandom RANDOM = new SecureRandom();

    public final String did;
    private final String deviceHost;
    private final List<ServerSocket> servers = new ArrayList<>();
    private final Set<String> pairKeys = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> nonces = Collections.synchronizedSet(new HashSet<String>());
    private final Map<String, Tunnel> httpTunnels = new ConcurrentHashMap<>();
    private final List<Tunnel> tunnels = Collections.synchronizedList(new ArrayList<Tunnel>());
    /** Tunnels set up so far. */
    public final AtomicInteger opened = new AtomicInteger();
    private int ctrlPort, dataPort;

    /** Relays the device known as did, whose web server is on deviceHost. */
    public RelayStandIn(String did, String deviceHost) {
        this.did = did;
        this.deviceHost = deviceHost;
    }

    /** tcp: the control and data ports answer (else they refuse); http: the HTTP tunnel on port 80. */
    public void start(boolean tcp, boolean http) throws IOException {
        ServerSocket ctrl = listen(0, tcp ? this::control : null);
        ServerSocket data = listen(0, tcp ? this::data : null);
        ctrlPort = ctrl.getLocalPort();
        dataPort = data.getLocalPort();
        if (!tcp) {
            ctrl.close();
            data.close();
        }
        if (http) {
            listen(80, this::http);
        }
    }

    public int ctrlPort() {
        return ctrlPort;
    }

    public int dataPort() {
        return dataPort;
    }

    /** Drops every open tunnel, as a relay that loses its link to the device. */
    public void drop() {
        synchronized (tunnels) {
            for (Tunnel t : tunnels) {
                t.end();
            }
            tunnels.clear();
        }
    }

    public void stop() {
        for (ServerSocket s : servers) {
            close(s);
        }
        drop();
    }

    private interface Handler {
        void handle(Socket s) throws IOException;
    }

    private ServerSocket listen(int port, final Handler handler) throws IOException {
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        servers.add(server);
        if (handler != null) {
            new Thread(() -> {
                while (!server.isClosed()) {
                    try {
                        final Socket s = server.accept();
                        new Thread(() -> {
                            try {
                                handler.handle(s);
                            } catch (IOException e) {
                                close(s);
                            }
                        }).start();
                    } catch (IOException e) {
                        // closed
                    }
                }
            }).start();
        }
        return server;
    }

    // Control port: a health check (01 5B), or authentication (01 0B), challenge and peer fetch.
    private void control(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        byte[] req = new byte[2];
        in.readFully(req);
        if (req[1] == 91) {
            out.write(new byte[] {1, 80});
            s.close();
            return;
        }
        if (req[1] != 11) {
            s.close();
            return;
        }
        byte[] challenge = random(1, 71);
        out.write(challenge);
        byte[] answer = new byte[34];
        in.readFully(answer);
        boolean ok = answer[1] == 72
                && Arrays.equals(Arrays.copyOfRange(answer, 2, 34), encode(challenge));
        out.write(new byte[] {1, (byte) (ok ? 80 : 81)});
        byte[] fetch = new byte[34];
        in.readFully(fetch);
        String peer = new String(fetch, 2, 32, StandardCharsets.ISO_8859_1).replace("\0", "");
        if (!ok || fetch[1] != 41 || !did.equals(peer)) {
            out.write(new byte[] {1, 81});
            s.close();
            return;
        }
        byte[] key = random(1, 80);
        pairKeys.add(Arrays.toString(encode(key)));
        out.write(key);
        while (in.read() != -1) {
            // the control connection stays open until the app closes the tunnel
        }
        s.close();
    }

    // Data port: the app adopts the channel with the pair key; then frames until it closes.
    private void data(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        byte[] adopt = new byte[34];
        in.readFully(adopt);
        if (adopt[1] != 61 || !pairKeys.remove(Arrays.toString(Arrays.copyOfRange(adopt, 2, 34)))) {
            s.close();
            return;
        }
        Tunnel t = new Tunnel(false);
        t.out = s.getOutputStream();
        t.link = s;
        t.send(OK, 0, 0, null, 0);
        in.readFully(new byte[1024]);   // AOK
        opened.incrementAndGet();
        tunnels.add(t);
        try {
            t.frames(in, Long.MAX_VALUE);
        } finally {
            t.end();
        }
    }

    // HTTP tunnel: connect (nonce, then session), download (relay to app), upload (app to relay).
    private void http(Socket s) throws IOException {
        InputStream in = new BufferedInputStream(s.getInputStream());
        Map<String, String> h = new HashMap<>();
        String request = line(in);
        for (String l = line(in); !l.isEmpty(); l = line(in)) {
            int i = l.indexOf(": ");
            h.put(l.substring(0, i), l.substring(i + 2));
        }
        long length = h.containsKey("Content-Length") ? Long.parseLong(h.get("Content-Length")) : 0;
        String act = h.get("Act");
        if (!request.contains(" /index.php?ss=")) {
            reply(s, "404 Not Found", "", "");
            return;
        }
        if ("connect".equals(act)) {
            byte[] body = new byte[(int) length];
            new DataInputStream(in).readFully(body);
            String form = "&" + new String(body, StandardCharsets.ISO_8859_1) + "&";
            if (!form.contains("&Peer-Id=" + did + "&")) {
                reply(s, "404 Not Found", "", "");
            } else if ("0".equals(h.get("Nonce"))) {
                String n = nonce();
                nonces.add(n);
                reply(s, "200 OK", "Nonce: " + n + "\r\n", "");
            } else if (nonces.remove(h.get("Nonce")) && authKey(h.get("Nonce")).equals(h.get("Auth-Key"))) {
                Tunnel t = new Tunnel(true);
                t.nonce = nonce();
                String id = nonce();
                httpTunnels.put(id, t);
                reply(s, "200 OK", "Session-Id: " + id + "\r\nNonce: " + t.nonce + "\r\n", "pl=" + PL);
            } else {
                reply(s, "403 Forbidden", "", "");
            }
            return;
        }
        Tunnel t = httpTunnels.get(String.valueOf(h.get("Session-Id")));
        if (t == null || !authKey(t.nonce).equals(h.get("Auth-Key"))) {
            reply(s, "403 Forbidden", "", "");
            return;
        }
        t.nonce = nonce();
        if ("download".equals(act)) {
            s.getOutputStream().write(("HTTP/1.1 200 OK\r\nNonce: " + t.nonce + "\r\n\r\n\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            t.out = s.getOutputStream();
            t.link = s;
            tunnels.add(t);
        } else if ("upload".equals(act) && t.out != null) {
            try {
                t.frames(in, length);
            } catch (IOException e) {
                t.end();
                throw e;
            }
            reply(s, "200 OK", "Nonce: " + t.nonce + "\r\n", "");
        } else {
            reply(s, "400 Bad Request", "", "");
        }
    }

    /** One tunnel: the stream to the app, and the device connection of each channel by cid. */
    private class Tunnel {
        final boolean http;
        OutputStream out;
        Socket link;
        String nonce;
        boolean synced;
        final Map<Integer, Socket> channels = new ConcurrentHashMap<>();

        Tunnel(boolean http) {
            this.http = http;
        }

        synchronized void send(int cookie, int cid, int state, byte[] b, int len) throws IOException {
            ByteBuffer f = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
            f.putInt(cookie).putInt(cid).putInt(state).putInt(len);
            if (len > 0) {
                f.put(b, 0, len);
            }
            out.write(f.array());
            out.flush();
        }

        /** Reads frames of 1024 bytes up to limit; the HTTP tunnel's first block is its sync. */
        void frames(InputStream in, long limit) throws IOException {
            DataInputStream d = new DataInputStream(in);
            byte[] f = new byte[1024];
            for (long done = 0; done < limit; done += f.length) {
                d.readFully(f);
                if (http && !synced) {
                    if (f[0] != 1 || f[1] != 80) {
                        throw new IOException("no sync block");
                    }
                    synced = true;
                    byte[] ok = new byte[1024];
                    ok[0] = 1;
                    ok[1] = 80;
                    synchronized (this) {
                        out.write(ok);
                        out.flush();
                    }
                    opened.incrementAndGet();
                    continue;
                }
                ByteBuffer b = ByteBuffer.wrap(f).order(ByteOrder.LITTLE_ENDIAN);
                int cookie = b.getInt(0), cid = b.getInt(4), state = b.getInt(8), len = b.getInt(12);
                if ((cookie & 0xffff0000) == INIT) {
                    open(cid, cookie & 0xffff);
                } else if (cookie == DATA && state == 2) {
                    Socket c = channels.get(cid);
                    try {
                        if (c != null) {
                            c.getOutputStream().write(f, 16, len);
                        }
                    } catch (IOException e) {
                        close(c);
                    }
                } else if (cookie == DATA && state == 3) {
                    close(channels.remove(cid));
                }
                // keep-alives need no answer; BYE is followed by the app closing the tunnel
            }
        }

        // A channel is a connection to the device's port; its bytes go back as DATA, its end as EXIT.
        void open(final int cid, int port) throws IOException {
            final Socket c;
            try {
                c = new Socket(deviceHost, port);
            } catch (IOException e) {
                send(DATA, cid, 3, null, 0);
                return;
            }
            channels.put(cid, c);
            new Thread(() -> {
                byte[] buf = new byte[1008];
                try {
                    InputStream in = c.getInputStream();
                    for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                        send(DATA, cid, 2, buf, n);
                    }
                } catch (IOException e) {
                    // the channel or the tunnel is closed
                }
                try {
                    if (channels.remove(cid, c)) {
                        send(DATA, cid, 3, null, 0);
                    }
                } catch (IOException e) {
                    // the tunnel is closed
                }
                close(c);
            }).start();
        }

        void end() {
            close(link);
            for (Socket c : channels.values()) {
                close(c);
            }
            channels.clear();
        }
    }

    /** The key the app derives from 8 bytes: each byte encoded by the app's own EncodeValue. */
    private static byte[] encode(byte[] msg) {
        byte[] out = new byte[32];
        byte[] tmp = new byte[4];
        for (int i = 0; i < 8; i++) {
            Common.EncodeValue(msg[i + 2], tmp, i + 1);
            System.arraycopy(tmp, 0, out, i * 4, 4);
        }
        return out;
    }

    private static byte[] random(int b0, int b1) {
        byte[] b = new byte[10];
        RANDOM.nextBytes(b);
        b[0] = (byte) b0;
        b[1] = (byte) b1;
        return b;
    }

    private static String nonce() {
        return String.valueOf(RANDOM.nextInt(Integer.MAX_VALUE));
    }

    private static String authKey(String nonce) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest((nonce + PRE_KEY).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("end of stream");
            }
            if (c != '\r') {
                b.write(c);
            }
        }
        return new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static void reply(Socket s, String status, String headers, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.ISO_8859_1);
        OutputStream out = s.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\n" + headers + "Content-Length: " + b.length + "\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.write(b);
        out.flush();
        s.close();
    }

    private static void close(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }
}
