/*
 * Runs the app against StandIns hosts whose NAS LAN address does not answer, so every request has
 * to travel through the relay. viaRelay picks the mode, false for a TCP relay and true for an HTTP
 * tunnel as the test names put it. switchToNas does the hand-off and checks login and shares, and
 * transfer downloads and uploads a file. relay.opened counts relay connections. The later tests
 * drop the relay or make the signaling host refuse. They check that the tunnel is rebuilt, that
 * callers waiting on a failed tunnel get a null host, and how TunnelWorker reports each refusal.
 */
package com.obnonor.mydlinkaccess.nas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drarano.mydlink.TunnelWorker;
import com.drarano.mydlink.TunnelWorker.TunnelConnState;
import com.drarano.mydlink.TunnelWorker.TunnelErrorCode;
import com.drarano.mydlink.entity.Device;
import com.obnonor.mydlinkaccess.nas.cgi.Download;
import com.obnonor.mydlinkaccess.nas.cgi.Upload;
import com.obnonor.mydlinkaccess.nas.cgi.LoginCheck;
import com.obnonor.mydlinkaccess.nas.cgi.ScanFolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import host.NasStandIn;
import host.StandIns;
import host.StartHost;

/** The NAS's LAN address does not answer: the app reaches it through the relay stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RelayTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandIns hosts;

    @Before
    public void setUp() throws Exception {
        // A fresh "nas" folder each test; tearDown stops the hosts.
        hosts = new StandIns(new File("stubs/data/nas"), tmp.newFolder("nas"));
    }

    @After
    public void tearDown() {
        hosts.stop();
    }

    /** The hand-off switches to the NAS, which logs in and sends its share list. */
    private NasDevice switchToNas() throws Exception {
        StartHost.handOff(hosts);
        NasDevice nas = NasManager.getInstance().getCurrentNasDevice();
        assertTrue(nas.isLogin());
        List<String> shares = new ArrayList<>();
        for (LoginCheck.LoginCheckResponse.Volume v : nas.volumes) {
            shares.add(v.share_name);
        }
        // The shares list is the failure message, so a missing Public shows what login did return.
        assertTrue(shares.toString(), shares.contains("Public"));
        return nas;
    }

    private void transfer(NasDevice nas) throws Exception {
        File local = new File(tmp.getRoot(), "welcome.txt");
        // A response of TRUE means the download succeeded; the content is then compared with the
        // file under hosts.nasRoot.
        assertEquals(Boolean.TRUE, download(nas, "/Public/welcome.txt", local).getResponse());
        assertEquals(new String(Files.readAllBytes(new File(hosts.nasRoot, "Public/welcome.txt").toPath())),
                new String(Files.readAllBytes(local.toPath())));

        File up = tmp.newFile("up.txt");
        Files.write(up.toPath(), "sent through the relay".getBytes("UTF-8"));
        // Uploads into the volume's Public folder, then polls getResponse for up to 10 s before
        // reading the file on the NAS side.
        Upload u = new Upload(up.getPath(), NasStandIn.VOLUME + "/Public").setDevice(nas)
                .send(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 100 && u.getResponse() == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("sent through the relay",
                new String(Files.readAllBytes(new File(hosts.nasRoot, "Public/up.txt").toPath()), "UTF-8"));
    }

    /** Downloads a file of the NAS's volume and waits up to 10 s for its reply. */
    private static Download download(NasDevice nas, String path, File local) throws InterruptedException {
        Download d = new Download(NasStandIn.VOLUME + path, local.getPath(), -1).setDevice(nas)
                .send(RuntimeEnvironment.getApplication());
        // Polls 100 times at 100 ms; if no reply comes, the response is still null and the
        // caller's assertion fails.
        for (int i = 0; i < 100 && d.getResponse() == null; i++) {
            Thread.sleep(100);
        }
        return d;
    }

    private static String address(NasDevice nas) throws InterruptedException {
        final BlockingQueue<String> ip = new ArrayBlockingQueue<>(1);
        // String.valueOf turns a null host into "null", which the rebuild test looks for; poll
        // returns null if no callback arrives within 10 s.
        nas.getTunnel((host, port) -> ip.add(String.valueOf(host)));
        return ip.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void tcpRelayCarriesLoginAndTransfers() throws Exception {
        hosts.viaRelay(false);
        transfer(switchToNas());
        // One connection for login plus both transfers means the tunnel is reused rather than
        // reopened.
        assertEquals(1, hosts.relay.opened.get());
    }

    @Test
    public void httpTunnelCarriesLoginAndTransfers() throws Exception {
        hosts.viaRelay(true);
        transfer(switchToNas());
        assertEquals(1, hosts.relay.opened.get());
    }

    @Test
    public void refusedDownloadLeavesNoLocalFile() throws Exception {
        hosts.viaRelay(false);
        NasDevice nas = switchToNas();
        File local = new File(tmp.getRoot(), "missing.txt");
        // A refused download reports FALSE and must leave no partial local file behind.
        assertEquals(Boolean.FALSE, download(nas, "/Public/missing.txt", local).getResponse());
        assertFalse(local.exists());
    }

    @Test
    public void lostTunnelIsRebuiltAndFailedOneFailsWaitingRequests() throws Exception {
        hosts.viaRelay(false);
        NasDevice nas = switchToNas();
        // After the drop, the ScanFolder request has to trigger a new tunnel, so opened goes from
        // 1 to 2.
        hosts.relay.drop();
        final List<ScanFolder.ScanFolderResponse> lists = new ArrayList<>();
        new ScanFolder(NasStandIn.VOLUME + "/Public").setDevice(nas).send(RuntimeEnvironment.getApplication())
                .getResponse(lists::add);
        for (int i = 0; i < 150 && lists.isEmpty(); i++) {
            // The response callback is posted to the main looper, so it is idled while waiting.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        assertEquals("welcome.txt", lists.get(0).items.get(0).getTitle());
        assertEquals(2, hosts.relay.opened.get());

        hosts.signaling.relayRefusal = "FULL";
        hosts.relay.drop();
        // With FULL refusals the rebuild fails; the loop waits up to 5 s until getTunnel reports a
        // null host.
        for (int i = 0; i < 50 && !"null".equals(address(nas)); i++) {
            Thread.sleep(100);
        }
        final BlockingQueue<String> ips = new ArrayBlockingQueue<>(2);
        for (int i = 0; i < 2; i++) {
            // Two concurrent callers wait on the same failed tunnel, and both have to be answered
            // with a null host within 10 s each.
            new Thread(() -> nas.getTunnel((host, port) -> ips.add(String.valueOf(host)))).start();
        }
        assertEquals("null", ips.poll(10, TimeUnit.SECONDS));
        assertEquals("null", ips.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void relayRefusalsAreReportedAsTheirErrors() throws Exception {
        hosts.viaRelay(false);
        // Each pair is the refusal word the signaling host sends and the suffix of the
        // TunnelErrorCode expected for it.
        String[][] refusals = {{"MAXCONN", "MAX_USERS"}, {"FULL", "RELAY_SERVER_FULL"},
                {"NOTREADY", "DEVICE_NOT_READY"}, {"NOTSENT", "DEVICE_NOT_READY_TUNNEL_MSG_NOT_SENT"},
                {"BADRELAY", "FAILED_CONNECT_RELAY_SERVER_INVALID_INFORMATION_1"},
                {"FAIL", "FAILED_CONNECT_RELAY_SERVER"}};
        for (String[] refusal : refusals) {
            hosts.signaling.relayRefusal = refusal[0];
            // the device as NasDevice.getTunnel describes it to the tunnel library
            Device device = new Device();
            device.setUpnpIP(StandIns.DEAD_IP);
            device.setLocalIP(StandIns.DEAD_IP);
            device.setSite(hosts.signaling.getAddress());
            device.setMydlinkno(Integer.parseInt(StandIns.MYDLINK_ID));
            device.setMac(StandIns.NAS_MAC.replace(":", ""));
            device.setServcType(1024);
            TunnelWorker worker = new TunnelWorker();
            worker.setDevice(device);
            // A new queue per refusal; only ERROR states are added, so other state changes are
            // ignored.
            final BlockingQueue<TunnelErrorCode> errors = new ArrayBlockingQueue<>(1);
            worker.setTunnelWorkerListener(new TunnelWorker.OnTunnelWorkerListener() {
                public void onDeviceInfo(Device d) {
                }

                public void onTunnelState(Device d, TunnelConnState state, TunnelWorker.TunnelConnType type,
                        TunnelErrorCode code) {
                    if (state == TunnelConnState.TUNNEL_CONN_STATE_ERROR) {
                        errors.add(code);
                    }
                }
            });
            worker.createTunnel();
            // String.valueOf lets a timeout (null) fail as a mismatch instead of a
            // NullPointerException.
            assertEquals("TUNNEL_ERROR_CODE_" + refusal[1], String.valueOf(errors.poll(10, TimeUnit.SECONDS)));
        }
    }
}
