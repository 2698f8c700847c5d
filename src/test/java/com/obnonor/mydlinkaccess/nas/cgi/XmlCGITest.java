/*
 * Drives the app's NAS request code under Robolectric against the hosts that StandIns starts. It
 * signs in with a token the cloud host issues, refreshes the account's NAS list, sets the first
 * device's password and then stops the NAS host. With the NAS gone, two tunnel requests in a row
 * must each report no address. A GetSystemStatus request must then call back with null, and only
 * after XmlCGI.RETRY_TIMEOUT. The await helper does all the waiting: callbacks posted to the main
 * looper run only while the test idles it.
 */
package com.obnonor.mydlinkaccess.nas.cgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obnonor.mydlinkaccess.nas.NasDevice;
import com.obnonor.mydlinkaccess.nas.NasManager;
import com.obnonor.mydlinkaccess.open.MyDlinkSession;
import com.obnonor.mydlinkaccess.open.SessionToken;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import host.StandIns;

/** A request to a NAS of the account that does not answer (its stand-in is stopped). */
@RunWith(RobolectricTestRunner.class)
public class XmlCGITest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandIns hosts;

    @After
    public void stopHosts() {
        // Shuts down the hosts that the test itself created in its first line.
        hosts.stop();
    }

    /** Runs the main looper until the queue has a value or seconds have passed. */
    private static <T> T await(BlockingQueue<T> queue, int seconds) throws InterruptedException {
        // Each second is ten rounds of 100 ms of looper idling plus a real 100 ms sleep, so
        // await(done, 20) tries at most 200 times; it stops as soon as the queue holds a value.
        for (int i = 0; i < seconds * 10 && queue.isEmpty(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        // poll returns null instead of blocking when time runs out, so a caller's assertEquals
        // fails with null rather than hanging.
        return queue.poll();
    }

    @Test
    public void tunnelReportsNoAddressAndRequestCallsBackNullAfterItsWindow() throws Exception {
        hosts = new StandIns(new File("stubs/data/nas"), folder.getRoot());
        MyDlinkSession.getInstance().setToken(RuntimeEnvironment.getApplication(),
                new SessionToken(StandIns.EMAIL, hosts.cloud.issueToken(StandIns.EMAIL), StandIns.SITE));
        // Capacity two leaves room for one extra value, and await removes each value before the
        // next step adds one.
        final BlockingQueue<Object> done = new ArrayBlockingQueue<>(2);
        NasManager.getInstance().refreshNasDevices(new Runnable() {
            @Override
            public void run() {
                done.add(true);
            }
        }, true);
        // The value is dropped; the refresh only has to finish before the device list is read, and
        // get(0) throws if no device was registered.
        await(done, 20);
        NasDevice nas = NasManager.getInstance().getRegisteredDevices().get(0);
        nas.setPassword(StandIns.NAS_PASSWORD);
        // The NAS host is stopped only after the device record has its password, so every later
        // failure comes from the missing host.
        hosts.nas.stop();

        // The LOCAL check fails and no relay is ready: each attempt reports no address, and a
        // failed attempt does not block the next one.
        for (int i = 0; i < 2; i++) {
            nas.getTunnel(new NasDevice.onTunnelReadyHandler() {
                @Override
                public void onTunnelReady(String ip, int port) {
                    done.add(ip + ":" + port);
                }
            });
            // String concatenation turns a null ip into the text null, so "null:0" means no
            // address and port zero.
            assertEquals("null:0", await(done, 20));
        }

        final BlockingQueue<Object> replies = new ArrayBlockingQueue<>(1);
        long start = System.currentTimeMillis();
        new GetSystemStatus().setDevice(nas).send(RuntimeEnvironment.getApplication())
                .getResponse(new XmlCGI.Callback<GetSystemStatus.GetSystemStatusResponse>() {
                    @Override
                    public void onResponse(GetSystemStatus.GetSystemStatusResponse response) {
                        replies.add(response == null ? "no reply" : response);
                    }
                });
        assertEquals("no reply", await(replies, 45));
        // The elapsed time shows that the null reply came from the request giving up after its
        // retry window, not from an immediate failure.
        assertTrue(System.currentTimeMillis() - start >= XmlCGI.RETRY_TIMEOUT);
    }
}
