/*
 * Checks the drawer's new-device mode, which lists NAS units that answer a DCP search on the LAN
 * and binds one to the account once its password is given. Before each test, setUp registers a
 * Robolectric-built DCPService for binding, has the cloud issue a token, and launches the activity
 * through the companion hand-off with that token. Each test starts a responder of some model
 * through StandIns, taps drawer rows and reads the drawer rows, the nav bar title and the cloud's
 * own device list. In the wrong-password test the cloud's list lacks HomeNAS, and on leaving the
 * mode the drawer shows no NAS row.
 */
package co.mitera.mydlinkaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.widget.ListView;
import android.widget.TextView;

import com.obnonor.mydlinkaccess.DCP.DCPService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import host.CompanionStandIn;
import host.StandIns;
import host.StartHost;

/** A NAS on the LAN that the account does not own yet: the drawer's new-device mode finds and binds it. */
@RunWith(RobolectricTestRunner.class)
public class NewDeviceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private StandIns hosts;
    private String token;
    private ServiceController<DCPService> dcp;
    private MainActivity2 activity;
    private ListView drawer;

    @Before
    public void setUp() throws Exception {
        hosts = new StandIns(new File("stubs/data/nas"), tmp.getRoot(), false);
        // Registering the created service's binder for the DCPService component means any
        // bindService from the app reaches this instance; tearDown destroys it.
        dcp = Robolectric.buildService(DCPService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DCPService.class),
                dcp.get().onBind(null));
        token = hosts.cloud.issueToken(StandIns.EMAIL);
        activity = StartHost.launch(CompanionStandIn.handOff(app, StandIns.EMAIL, StandIns.SITE, StandIns.MYDLINK_ID, token));
        drawer = (ListView) activity.mNavigationDrawerFragment.getView();
    }

    @After
    public void tearDown() {
        dcp.destroy();
        hosts.stop();
    }

    /**
     * Clicks without settling; rows() settles first, so each tap's effect is read through rows().
     */
    private void tap(int row) {
        drawer.performItemClick(drawer.getAdapter().getView(row, null, drawer), row, row);
    }

    /**
     * After settling, row 0, the account row, is skipped, so every list compares from the first
     * section or found NAS on.
     */
    private List<String> rows() throws InterruptedException {
        StartHost.settle(activity.getWindow().getDecorView());
        List<String> rows = new ArrayList<>();
        for (int i = 1; i < drawer.getAdapter().getCount(); i++) {
            rows.add(((TextView) drawer.getAdapter().getView(i, null, drawer).findViewById(R.id.txtTitle)).getText().toString());
        }
        return rows;
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.navbar).findViewById(R.id.navbar_title)).getText().toString();
    }

    /** The account's devices as the cloud lists them. */
    private String cloudDevices() throws Exception {
        // Asks the cloud's device-list endpoint with the test's token; the \A delimiter matches
        // only at the start of input, so next() returns the whole body as one string.
        try (Scanner in = new Scanner(new URL("https://" + StandIns.SITE + "/me/device/list?access_token=" + token).openStream())) {
            return in.useDelimiter("\\A").next();
        }
    }

    @Test
    public void newDeviceModeListsTheNasUntilLeft() throws Exception {
        hosts.startDcp("DNS-327L");
        // Row 4 is NAS devices; tapping it enters new-device mode, where the drawer lists only
        // found NAS units.
        tap(4);
        assertEquals("[HomeNAS]", rows().toString());

        // In new-device mode row 0 leaves the mode and the normal rows come back, with no NAS row
        // because the account owns none yet.
        tap(0);
        assertEquals("[Local, Favorite, Transmission, NAS devices]", rows().toString());
        // Leaving the mode leaves no service connection bound, so the DCPService binding has
        // ended.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void selectingTheNasBindsItAndOpensIt() throws Exception {
        hosts.startDcp("DNS-327L");
        tap(4);
        assertEquals("[HomeNAS]", rows().toString());
        // Row 1 is the first found NAS, and selecting it opens a password prompt.
        tap(1);
        StartHost.answer(StartHost.awaitDialog(null), StandIns.NAS_PASSWORD);

        // Once bound, the NAS opens: no rows follow the account row, the title reads NAS, Photo
        // shows and the cloud now lists the device by name.
        assertEquals("[]", rows().toString());
        assertEquals("NAS", title());
        assertTrue(activity.getFragmentManager().findFragmentByTag(MainActivity2.FRAG_TAG_PHOTO).isVisible());
        assertTrue(cloudDevices().contains("\"HomeNAS\""));
        tap(0);
        assertEquals("[Local, Favorite, Transmission, NAS devices, HomeNAS]", rows().toString());
    }

    @Test
    public void wrongPasswordFailsAndBindsNothing() throws Exception {
        hosts.startDcp("DNS-327L");
        tap(4);
        assertEquals("[HomeNAS]", rows().toString());
        tap(1);
        AlertDialog prompt = StartHost.awaitDialog(null);
        StartHost.answer(prompt, "not-" + StandIns.NAS_PASSWORD);

        AlertDialog again = StartHost.awaitDialog(prompt);
        // The wrong password may first bring progress dialogs; these are passed over until the
        // dialog after them, which is cancelled before the toast is read.
        while (again instanceof ProgressDialog) {
            again = StartHost.awaitDialog(again);
        }
        again.cancel();
        assertEquals(app.getString(R.string.authentication_failed), ShadowToast.getTextOfLatestToast());
        // After the failure the NAS is still offered in new-device mode, the local device stays
        // current and the cloud does not list it.
        assertEquals("[HomeNAS]", rows().toString());
        assertEquals("Local", title());
        assertFalse(cloudDevices().contains("HomeNAS"));
    }

    @Test
    public void replyFromAnotherModelIsNotListed() throws Exception {
        // A responder of another model gives no row; restarting the responder with the NAS model
        // and searching again lists it, which shows the row is filtered by model.
        hosts.startDcp("DCS-930L");
        tap(4);
        assertEquals("[]", rows().toString());

        tap(0);
        hosts.nas.stopDcp();
        hosts.startDcp("DNS-327L");
        tap(4);
        assertEquals("[HomeNAS]", rows().toString());
    }
}
