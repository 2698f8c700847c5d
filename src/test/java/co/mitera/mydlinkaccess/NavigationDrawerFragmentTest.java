/*
 * Drives the drawer of MainActivity2 against hosts that StandIns builds from stubs/data/nas in a
 * temporary folder. Each test checks which device NasManager makes current, what the nav bar title
 * reads and which rows the drawer lists. Tests tap drawer rows through Drawer, take each dialog
 * that follows from Drawer.next, passing the dialog before it, and answer prompts through
 * StartHost. The hosts sit in a field so the After method can stop them even when an assertion
 * fails first.
 */
package co.mitera.mydlinkaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.obnonor.mydlinkaccess.nas.NasManager;
import com.obnonor.mydlinkaccess.open.MyDlinkSession;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import host.CompanionStandIn;
import host.StandIns;
import host.StartHost;

/** The hand-off start, and the drawer's device and account rows, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerFragmentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandIns hosts;

    @After
    public void stopHosts() {
        // hosts stays null when a test fails before creating them, and this check keeps teardown
        // from adding a NullPointerException to that failure.
        if (hosts != null) {
            hosts.stop();
        }
    }

    private static String title(MainActivity2 activity) {
        return ((TextView) activity.findViewById(R.id.navbar).findViewById(R.id.navbar_title)).getText().toString();
    }

    /**
     * Unlike the launcher test, this includes row 0, whose title is the signed-in email or an
     * empty string after sign-out.
     */
    private static List<String> rows(MainActivity2 activity) {
        ListView list = Drawer.list(activity);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txtTitle)).getText().toString());
        }
        return rows;
    }

    @Test
    public void handOffShowsTheNasPhotos() throws Exception {
        hosts = new StandIns(new File("stubs/data/nas"), folder.getRoot());
        MainActivity2 activity = StartHost.handOff(hosts);

        // The hand-off leaves the first registered device current; assertSame checks that it is
        // the same instance.
        assertSame(NasManager.getInstance().getRegisteredDevices().get(0), NasManager.getInstance().getCurrentDevice());
        assertTrue(activity.getFragmentManager().findFragmentByTag(MainActivity2.FRAG_TAG_PHOTO).isVisible());
        assertEquals("NAS", title(activity));
        // Row 0 is the account, rows 1 to 4 are the fixed sections, and the registered NAS devices
        // follow from row 5.
        assertEquals("[user@example.com, Local, Favorite, Transmission, NAS devices, HomeNAS]", rows(activity).toString());
    }

    @Test
    public void nasRowAsksPasswordWarnsOfOldFirmwareAndLocalRowSwitchesBack() throws Exception {
        hosts = new StandIns(new File("stubs/data/nas"), folder.getRoot());
        // The firmware version set here is one that the app answers with the upgrade warning
        // checked further down.
        hosts.nas.version = "1.04";
        // The companion hands over the account only, so the app starts on the local device.
        MainActivity2 activity = StartHost.launch(CompanionStandIn.handOff(RuntimeEnvironment.getApplication(),
                StandIns.EMAIL, StandIns.SITE, "", hosts.cloud.issueToken(StandIns.EMAIL)));
        assertEquals("HomeNAS", rows(activity).get(5));

        // Tapping the NAS row asks for its password. Drawer.next is given null for the first
        // dialog and the previous dialog for each later one.
        Drawer.tap(activity, 5);
        AlertDialog prompt = Drawer.next(null);
        // A wrong password brings an "Authentication failed" toast and the prompt again; only the
        // right one leads on to the firmware warning.
        StartHost.answer(prompt, "wrong");
        AlertDialog again = Drawer.next(prompt);
        assertEquals("Authentication failed", ShadowToast.getTextOfLatestToast());
        assertTrue(StartHost.shownTexts(again.getWindow().getDecorView()).contains("Enter the NAS password"));
        StartHost.answer(again, StandIns.NAS_PASSWORD);
        AlertDialog warning = Drawer.next(again);
        assertTrue(StartHost.shownTexts(warning.getWindow().getDecorView()).contains("Please upgrade the NAS firmware."));
        // Confirming the warning finishes the switch, and after settling the NAS is current and
        // the title reads NAS.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartHost.settle(activity.getWindow().getDecorView());
        assertSame(NasManager.getInstance().getRegisteredDevices().get(0), NasManager.getInstance().getCurrentDevice());
        assertEquals("NAS", title(activity));

        // Row 1 is Local, and tapping it makes the local device current again.
        Drawer.tap(activity, 1);
        StartHost.settle(activity.getWindow().getDecorView());
        assertSame(NasManager.getInstance().getLocalDevice(), NasManager.getInstance().getCurrentDevice());
        assertEquals("Local", title(activity));
    }

    @Test
    public void accountRowSignsOut() throws Exception {
        hosts = new StandIns(new File("stubs/data/nas"), folder.getRoot());
        MainActivity2 activity = StartHost.handOff(hosts);

        // Row 0 is the account row; tapping it asks whether to sign out, and the positive button
        // confirms.
        Drawer.tap(activity, 0);
        AlertDialog ask = Drawer.next(null);
        assertTrue(StartHost.shownTexts(ask.getWindow().getDecorView()).contains("Sign out of mydlink?"));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartHost.settle(activity.getWindow().getDecorView());

        // After sign-out the session token is null, the local device is current, the account row's
        // title is empty and the NAS row has left the drawer.
        assertNull(MyDlinkSession.getInstance().getToken());
        assertSame(NasManager.getInstance().getLocalDevice(), NasManager.getInstance().getCurrentDevice());
        assertEquals("Local", title(activity));
        assertEquals("[, Local, Favorite, Transmission, NAS devices]", rows(activity).toString());
    }
}
