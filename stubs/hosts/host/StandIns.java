/*
 * Starts the outside hosts together, as the start and the tests use them: the NAS device (over
 * a copy of a sample folder, on port 80 as on a LAN), the cloud account service with one account
 * that owns the NAS (or, unbound, owns none yet), and the signalling server that reports the NAS's
 * ports; viaRelay puts the NAS behind the relay.
 */
package host;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

public class StandIns {
    public static final String EMAIL = "user@example.com";
    public static final String PASSWORD = "cloud-pass";
    public static final String NAS_PASSWORD = "nas-pass";
    public static final String NAS_MAC = "00:11:22:AA:BB:CC";
    public static final String NAS_IP = "127.0.0.2";
    public static final String DEAD_IP = "127.0.0.9";   // nothing listens there
    public static final String MYDLINK_ID = "31415926";
    public static final String SITE = "api.mydlink.com";

    public final File nasRoot;
    public final NasStandIn nas;
    public final CloudStandIn cloud = new CloudStandIn();
    public final SignalingStandIn signaling = new SignalingStandIn();
    public final RelayStandIn relay = new RelayStandIn("NAS" + MYDLINK_ID, NAS_IP);
    public final CloudStandIn.Device device = new CloudStandIn.Device("DNS-327L", NAS_MAC, "HomeNAS", MYDLINK_ID);

    /** The NAS serves a copy of sample (stubs/data/nas) in folder, so that changes stay there. */
    public StandIns(File sample, File folder) throws Exception {
        this(sample, folder, true);
    }

    /** With bound false the cloud knows the NAS but no account owns it; it is bound with its token. */
    public StandIns(File sample, File folder, boolean bound) throws Exception {
        nasRoot = folder;
        copy(sample.toPath(), folder.toPath());
        nas = new NasStandIn(folder, NAS_PASSWORD, NAS_MAC);
        nas.start(NAS_IP, 80);
        signaling.start();
        signaling.addDevice(MYDLINK_ID, nas.port(), nas.port(), 0);
        cloud.start();
        cloud.addAccount(EMAIL, PASSWORD);
        device.privateIp = NAS_IP;
        device.publicIp = NAS_IP;
        device.signalAddr = signaling.getAddress();
        if (!bound) {
            device.sessionId = "5e2c07a91f3b";
        }
        cloud.addDevice(bound ? EMAIL : null, device);
    }

    /** The NAS answers DCP on its address, as a device of model. */
    public void startDcp(String model) throws IOException {
        nas.startDcp(NAS_IP, model, device.name, MYDLINK_ID, device.sessionId, SITE);
    }

    /**
     * The NAS's LAN and WAN address stop answering, so the relay is the only way in: over its TCP
     * ports, or with httpTunnel over the HTTP tunnel only (capability 0x10; the TCP ports refuse).
     */
    public void viaRelay(boolean httpTunnel) throws IOException {
        relay.start(!httpTunnel, httpTunnel);
        signaling.addDevice(MYDLINK_ID, nas.port(), nas.port(), httpTunnel ? 0x10 : 0);
        signaling.setRelay(MYDLINK_ID, "127.0.0.1", relay.did, relay.ctrlPort(), relay.dataPort());
        device.privateIp = DEAD_IP;
        device.publicIp = DEAD_IP;
    }

    public void stop() {
        relay.stop();
        nas.stop();
        signaling.stop();
        cloud.stop();
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
