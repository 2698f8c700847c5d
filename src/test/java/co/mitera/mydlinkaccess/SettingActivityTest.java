/*
 * Opens SettingActivity from the function button of the drawer's account row on a handed-off NAS,
 * then checks the account email, app version, disk information, the privacy and terms pages, and
 * Close. It then switches the drawer to the local device and reopens settings with the same
 * intent, where disk information reports no NAS. Each started activity is taken from the starting
 * activity's shadow and built by Robolectric, because Robolectric records the intent without
 * launching it.
 */
package co.mitera.mydlinkaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.regex.Pattern;

import host.StandIns;
import host.StartHost;

/** Settings, opened from the drawer's account row, on the NAS and on the local device. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandIns hosts;

    @After
    public void stopHosts() {
        if (hosts != null) {
            hosts.stop();
        }
    }

    /**
     * The latest dialog is noted before the click and passed to Drawer.next, which yields the
     * dialog the click opens; its shown texts come back as one list string and it is dismissed so
     * the next call starts with none open.
     */
    private static String diskInfo(SettingActivity settings) throws InterruptedException {
        Dialog shown = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.disk_info).performClick();
        AlertDialog dialog = Drawer.next(shown);
        String text = StartHost.shownTexts(dialog.getWindow().getDecorView()).toString();
        dialog.dismiss();
        return text;
    }

    @Test
    public void diskInfoPagesAccountVersionAndClose() throws Exception {
        hosts = new StandIns(new File("stubs/data/nas"), folder.getRoot());
        MainActivity2 activity = StartHost.handOff(hosts);
        ListView drawer = Drawer.list(activity);
        // The function button inside row 0 opens settings; tapping the row itself would ask to
        // sign out instead.
        drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.btnFunction).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, open).setup().get();

        assertEquals(StandIns.EMAIL, ((TextView) settings.findViewById(R.id.account)).getText().toString());
        assertEquals("Version 1.0", ((TextView) settings.findViewById(R.id.app_version)).getText().toString());

        // The NAS's one volume is its folder's disk; its free space may move while the test runs.
        String total = String.format("%.2f", hosts.nasRoot.getTotalSpace() / 1024 / (1024 * 1024.0));
        String info = diskInfo(settings);
        // The total is quoted so its dot matches literally, while free space is matched as any
        // number with two decimals because it can change during the test.
        assertTrue(info, info.matches("\\[Disk information, Volume 1\nStandard: " + Pattern.quote(total)
                + " GB total, \\d+\\.\\d\\d GB free\n\n\\]"));

        for (int id : new int[] {R.id.privacy_policy, R.id.terms_of_service}) {
            settings.findViewById(id).performClick();
            Intent page = shadowOf(settings).getNextStartedActivity();
            SettingWebViewActivity web = Robolectric.buildActivity(SettingWebViewActivity.class, page).setup().get();
            // The WebView is found in the page's view tree, and its shadow gives the last URL
            // loaded, which must be the bundled asset for that button.
            String url = shadowOf(StartHost.find(web.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
            assertEquals(id == R.id.privacy_policy ? "file:///android_asset/privacy_policy.html"
                    : "file:///android_asset/terms_of_service.html", url);
        }

        settings.findViewById(R.id.close).performClick();
        assertTrue(settings.isFinishing());

        // Switching to Local before reopening settings with the same intent shows that disk info
        // follows the current device and not the intent.
        Drawer.tap(activity, 1);
        StartHost.settle(activity.getWindow().getDecorView());
        settings = Robolectric.buildActivity(SettingActivity.class, open).setup().get();
        assertEquals("[Disk information, Not connected to a NAS]", diskInfo(settings));
    }
}
