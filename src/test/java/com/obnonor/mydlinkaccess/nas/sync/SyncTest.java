/*
 * Exercises photo sync under Robolectric against the StandIns hosts, with DCPService bound in
 * process and a mobile network active unless a test switches it. A test signs in by hand-off or
 * cloud login and opens Settings from the drawer; chooseTarget then turns sync on and walks
 * SelectStorageActivity to HomeNAS, share Public and a new folder Phone. Android does not run
 * services here. runSyncs takes each SyncService start the app requested and runs it until
 * stopSelf. A TransmissionService started by the test moves the files. Assertions read the NAS
 * folder, the drawer's sync counts and the password in DEVICE_KEYSTORE.
 */
package com.obnonor.mydlinkaccess.nas.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.obnonor.mydlinkaccess.DCP.DCPService;
import com.obnonor.mydlinkaccess.TransmissionService;
import com.obnonor.mydlinkaccess.open.MyDlinkSession;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import co.mitera.mydlinkaccess.Drawer;
import co.mitera.mydlinkaccess.MainActivity2;
import co.mitera.mydlinkaccess.Media;
import co.mitera.mydlinkaccess.MyApplication;
import co.mitera.mydlinkaccess.R;
import co.mitera.mydlinkaccess.SettingActivity;
import host.CloudStandIn;
import host.NasStandIn;
import host.StandIns;
import host.StartHost;

/** Photo sync: the target chosen from Settings, the runs of SyncService, and their triggers. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private StandIns hosts;
    private ServiceController<DCPService> dcp;
    private MainActivity2 activity;
    private ActivityController<SettingActivity> settings;
    /**
     * The phone's media folder; its DCIM files are what sync uploads and what assertUploaded
     * compares byte for byte.
     */
    private File phone;
    /**
     * Public/Phone under the NAS root, the folder chooseTarget creates and the uploads land in.
     */
    private File target;

    @Before
    public void setUp() throws Exception {
        hosts = new StandIns(new File("stubs/data/nas"), folder.getRoot());
        target = new File(hosts.nasRoot, "Public/Phone");
        phone = Media.phone();
        dcp = Robolectric.buildService(DCPService.class).create();
        // Any bind to DCPService receives the binder of the instance created here, so the app
        // talks to that in-process service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DCPService.class),
                dcp.get().onBind(null));
        // Mobile data by default; the Wi-Fi-only test depends on this for its first run, which
        // uploads nothing.
        network(ConnectivityManager.TYPE_MOBILE);
    }

    @After
    public void tearDown() {
        // Cleared so that the next test starts without a sync task left from this one.
        TransmissionService.clearSyncTask();
        dcp.destroy();
        hosts.stop();
    }

    /** The app's start (with the companion's hand-off or plain), then the cloud sign-in. */
    private void start(boolean handOff) throws Exception {
        activity = handOff ? StartHost.handOff(hosts) : StartHost.launch(StartHost.launcher());
        final BlockingQueue<String> result = new ArrayBlockingQueue<>(1);
        // A null error message means success; String.valueOf turns it into the text null, so a
        // failure shows its message in the assertion.
        MyDlinkSession.getInstance().login(app, null, StandIns.EMAIL, StandIns.PASSWORD, true,
                new MyDlinkSession.Callback() {
                    @Override
                    public void onResult(String errorMessage) {
                        result.add(String.valueOf(errorMessage));
                    }
                });
        // poll waits up to 20 s, and a timeout gives null, which also fails the comparison with
        // the text "null".
        assertEquals("null", result.poll(20, TimeUnit.SECONDS));
        openSettings();
    }

    /** Settings, from the drawer's account row. */
    private void openSettings() {
        ListView drawer = Drawer.list(activity);
        // Row 0 of the drawer is the account row; its btnFunction button opens Settings, recorded
        // as the next started activity.
        drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.btnFunction).performClick();
        settings = Robolectric.buildActivity(SettingActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private void check(int id, boolean on) {
        ((Switch) settings.get().findViewById(id)).setChecked(on);
    }

    private static List<String> rows(SelectStorageActivity select) {
        ListView list = (ListView) select.findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        // While no adapter is set yet the list counts as having no rows.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txtTitle)).getText().toString());
        }
        return rows;
    }

    /** Waits until no dialog is up and the list shows expected. */
    private static void assertRows(String expected, SelectStorageActivity select) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about 10 s. The list must match and no dialog may be showing,
        // so a progress dialog over a list that already matches keeps the wait going.
        for (int i = 0; i < 200 && !(expected.equals(rows(select).toString()) && !showing()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(expected, rows(select).toString());
    }

    private static boolean showing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    private static void tap(SelectStorageActivity select, String label) {
        ListView list = (ListView) select.findViewById(R.id.list);
        int i = rows(select).indexOf(label);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    /** Settings' switch on, then the NAS, its share Public and a new folder Phone in it; Upload. */
    private void chooseTarget(boolean prompt) throws Exception {
        check(R.id.switch_photo_sync, true);
        SelectStorageActivity select = Robolectric.buildActivity(SelectStorageActivity.class,
                shadowOf(settings.get()).getNextStartedActivity()).setup().get();
        assertRows("[HomeNAS]", select);
        // The dialog before the tap, so Drawer.next(shown) picks up the prompt that the tap opens.
        Dialog shown = ShadowDialog.getLatestDialog();
        tap(select, "HomeNAS");
        // Only a plain sign-in asks for the NAS password here; the hand-off callers pass false.
        if (prompt) {
            StartHost.answer(Drawer.next(shown), StandIns.NAS_PASSWORD);
        }
        assertRows("[Music, Photos, Public, Videos]", select);
        tap(select, "Public");
        // Public starts empty on the NAS.
        assertRows("[]", select);
        shown = ShadowDialog.getLatestDialog();
        select.findViewById(R.id.mkdir).performClick();
        StartHost.answer(Drawer.next(shown), "Phone");
        assertRows("[Phone]", select);
        // mkdir creates the folder on the NAS host's disk, not only in the list.
        assertTrue(target.isDirectory());
        tap(select, "Phone");
        assertRows("[]", select);
        // Entering Phone, going back and entering again checks that back returns to the parent
        // listing.
        select.findViewById(R.id.back).performClick();
        assertRows("[Phone]", select);
        tap(select, "Phone");
        assertRows("[]", select);
        select.findViewById(R.id.upload).performClick();
        assertTrue(select.isFinishing());
        // Pausing and resuming Settings, as happens when the selection screen closes over it, lets
        // Settings show the chosen target.
        settings.pause().resume();
    }

    /** Runs each SyncService start the app asked for, as Android would, and lets the replies come in. */
    private void runSyncs() throws InterruptedException {
        // Drains every recorded service start; starts of other services are dropped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(SyncService.class.getName())) {
                ServiceController<SyncService> sync = Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1);
                // Up to 400 rounds of 50 ms, about 20 s, for the run to call stopSelf.
                for (int i = 0; i < 400 && !shadowOf(sync.get()).isStoppedBySelf(); i++) {
                    ShadowLooper.idleMainLooper();
                    Thread.sleep(50);
                }
                assertTrue("the run ends", shadowOf(sync.get()).isStoppedBySelf());
                sync.destroy();
            }
        }
        // Settling afterwards lets the replies that the runs triggered update the drawer.
        StartHost.settle(activity.getWindow().getDecorView());
    }

    /** The drawer's NAS rows, with the sync count where one shows. */
    private List<String> drawerDevices() {
        ListView drawer = Drawer.list(activity);
        List<String> rows = new ArrayList<>();
        // The first five drawer rows are not NAS rows, so reading starts at index 5.
        for (int i = 5; i < drawer.getAdapter().getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            TextView count = (TextView) row.findViewById(R.id.txtPhoto);
            rows.add(((TextView) row.findViewById(R.id.txtTitle)).getText()
                    + (count.getVisibility() == View.VISIBLE ? " " + count.getText() : ""));
        }
        return rows;
    }

    private static String keystore() throws Exception {
        // The keystore is a JSON object keyed by the NAS MAC without colons; optString gives null
        // when that key is absent.
        return new JSONObject(MyApplication.sPrefs.getString("DEVICE_KEYSTORE", "{}"))
                .optString(StandIns.NAS_MAC.replace(":", ""), null);
    }

    @Test
    public void switchChoosesTheTargetCancelLeavesSwitchOffDisables() throws Exception {
        start(false);
        chooseTarget(true);
        assertEquals("[HomeNAS, Public/Phone]", Arrays.asList(
                ((TextView) settings.get().findViewById(R.id.targetDevice)).getText().toString(),
                ((TextView) settings.get().findViewById(R.id.targetPath)).getText().toString()).toString());
        assertEquals(StandIns.NAS_PASSWORD, keystore());

        // A second selection screen opened on its own finishes on Cancel.
        SelectStorageActivity select = Robolectric.buildActivity(SelectStorageActivity.class).setup().get();
        select.findViewById(R.id.cancel).performClick();
        assertTrue(select.isFinishing());

        // Turning sync off must hide the target row, drop the saved password and remove the count
        // from the HomeNAS row.
        check(R.id.switch_photo_sync, false);
        assertEquals(View.GONE, settings.get().findViewById(R.id.target).getVisibility());
        assertNull(keystore());
        assertEquals("[HomeNAS]", drawerDevices().toString());
    }

    @Test
    public void runUploadsNewPhotosAndVideosOnWifiOnly() throws Exception {
        start(false);
        // Wi-Fi only is set while the network is still mobile, so the first run uploads nothing
        // and the count shows 0.
        check(R.id.switch_wifi_only, true);
        chooseTarget(true);
        runSyncs();
        assertEquals("[HomeNAS 0]", drawerDevices().toString());

        network(ConnectivityManager.TYPE_WIFI);
        // On Wi-Fi with videos included, the run counts four files: three photos and clip.mp4.
        check(R.id.switch_include_video, true);
        runSyncs();
        assertEquals("[HomeNAS 4]", drawerDevices().toString());

        // TransmissionService is what moves the queued files; it is destroyed in finally so that
        // it never outlives the test.
        ServiceController<TransmissionService> transmission = Robolectric.buildService(TransmissionService.class).create().startCommand(0, 1);
        try {
            // Up to 20 settles for all four files to arrive.
            for (int i = 0; i < 20 && target.list().length < 4; i++) {
                StartHost.settle(activity.getWindow().getDecorView());
            }
            assertEquals("[clip.mp4, forest.jpg, sea.jpg, sunset.jpg]", new TreeSet<>(Arrays.asList(target.list())).toString());
            // A new photo: the media store tells its observers, as the phone's media scanner would.
            FileUtils.copyFile(new File(phone, "DCIM/sea.jpg"), new File(phone, "DCIM/sea2.jpg"));
            app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        } finally {
            transmission.destroy();
        }
        runSyncs();
        // Only sea2.jpg is new, so the run after the media store's change counts one.
        assertEquals("[HomeNAS 1]", drawerDevices().toString());
    }

    @Test
    public void signalSignsInAgainResetsTunnelsAndSyncs() throws Exception {
        start(true);
        chooseTarget(false);
        // The run that Upload asked for is left out, so that the signal's run is the one that uploads.
        while (shadowOf(app).getNextStartedService() != null) {
        }
        // The NAS moves to another port, and the account gains a second NAS.
        hosts.nas.stop();
        // The same NAS root, password and MAC now answer on port 8080, and the signaling host is
        // told of it, so the old tunnels no longer reach the NAS.
        NasStandIn moved = new NasStandIn(hosts.nasRoot, StandIns.NAS_PASSWORD, StandIns.NAS_MAC);
        moved.start(StandIns.NAS_IP, 8080);
        hosts.signaling.addDevice(StandIns.MYDLINK_ID, 8080, 8080, 0);
        CloudStandIn.Device other = new CloudStandIn.Device("DNS-320L", "00:11:22:DD:EE:FF", "OtherNAS", "27182818");
        // OtherNAS is offline, and the drawer lists it without a count.
        other.online = false;
        hosts.cloud.addDevice(StandIns.EMAIL, other);

        ServiceController<TransmissionService> transmission = Robolectric.buildService(TransmissionService.class).create().startCommand(0, 1);
        try {
            // The connectivity broadcast is the signal that makes the app sign in again, rebuild
            // tunnels and request a sync run.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            StartHost.settle(activity.getWindow().getDecorView());
            runSyncs();
            // Three files are expected because videos are not included in this test.
            for (int i = 0; i < 20 && target.list().length < 3; i++) {
                StartHost.settle(activity.getWindow().getDecorView());
            }
        } finally {
            transmission.destroy();
            moved.stop();
        }
        assertEquals("[forest.jpg, sea.jpg, sunset.jpg]", new TreeSet<>(Arrays.asList(target.list())).toString());
        assertEquals("[HomeNAS 0, OtherNAS]", drawerDevices().toString());
        // The saved NAS password survives the new sign-in.
        assertEquals(StandIns.NAS_PASSWORD, keystore());
    }

    /** Waits until the target holds the photos, then compares them with the phone's. */
    private void assertUploaded(String... photos) throws Exception {
        // Up to 20 settles. The TreeSet sorts the listing, so callers pass the names in sorted
        // order.
        for (int i = 0; i < 20 && target.list().length < photos.length; i++) {
            StartHost.settle(activity.getWindow().getDecorView());
        }
        assertEquals(Arrays.asList(photos).toString(), new TreeSet<>(Arrays.asList(target.list())).toString());
        for (String photo : photos) {
            // Checks byte for byte that each uploaded file equals the phone's copy.
            assertTrue(photo, FileUtils.contentEquals(new File(phone, "DCIM/" + photo), new File(target, photo)));
        }
    }

    @Test
    public void handOffSessionSyncsWithoutAPasswordAndKeepsItOnASignal() throws Exception {
        // Hand-off only, with no cloud login, so sync has to work with the hand-off session and no
        // NAS password prompt.
        activity = StartHost.handOff(hosts);
        openSettings();
        ServiceController<TransmissionService> transmission = Robolectric.buildService(TransmissionService.class).create().startCommand(0, 1);
        try {
            chooseTarget(false);
            runSyncs();
            assertUploaded("forest.jpg", "sea.jpg", "sunset.jpg");

            // A second explicit run with nothing new uploads nothing, so the count shows 0.
            SyncService.startSync(app);
            runSyncs();
            assertEquals("[HomeNAS 0]", drawerDevices().toString());

            // A new photo: the media store tells its observers, as the phone's media scanner would.
            FileUtils.copyFile(new File(phone, "DCIM/sea.jpg"), new File(phone, "DCIM/sea2.jpg"));
            app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
            runSyncs();
            assertUploaded("forest.jpg", "sea.jpg", "sea2.jpg", "sunset.jpg");

            FileUtils.copyFile(new File(phone, "DCIM/forest.jpg"), new File(phone, "DCIM/forest2.jpg"));
            // This photo is not announced to the media store; the run that the connectivity signal
            // starts must still find it.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            StartHost.settle(activity.getWindow().getDecorView());
            runSyncs();
            assertUploaded("forest.jpg", "forest2.jpg", "sea.jpg", "sea2.jpg", "sunset.jpg");
        } finally {
            transmission.destroy();
        }
    }

    @Test
    public void runWithoutAMediaStoreQueuesNothing() throws Exception {
        start(false);
        chooseTarget(true);
        // With a null provider for the media store authority, the run has nothing to query, so it
        // ends with a count of zero.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        runSyncs();
        assertEquals("[HomeNAS 0]", drawerDevices().toString());
    }
}
