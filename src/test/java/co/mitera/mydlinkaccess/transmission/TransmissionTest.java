/*
 * Robolectric tests of File-section transfers, run by TransmissionService and listed in the
 * Transmission section, plus a check on the Transmission navbar. They reuse FileSectionTest's
 * click, tap-by-name, idle and write helpers; tasks() reads a Transmission page's rows as name and
 * status. tearDown clears the service's task lists after every test and stops the NAS hosts if a
 * test started them.
 */
package co.mitera.mydlinkaccess.transmission;

import static co.mitera.mydlinkaccess.file.FileSectionTest.click;
import static co.mitera.mydlinkaccess.file.FileSectionTest.idle;
import static co.mitera.mydlinkaccess.file.FileSectionTest.tap;
import static co.mitera.mydlinkaccess.file.FileSectionTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obnonor.mydlinkaccess.TransmissionService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import co.mitera.mydlinkaccess.MainActivity2;
import co.mitera.mydlinkaccess.R;
import host.StandIns;
import host.StartHost;

/** Transfers from the File section, run by TransmissionService and shown in the Transmission section. */
@RunWith(RobolectricTestRunner.class)
public class TransmissionTest {
    /**
     * A fresh folder per test for the NAS data that StandIns serves.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandIns hosts;
    private MainActivity2 activity;

    @After
    public void tearDown() {
        // clearAll is a static call, so recorded tasks would otherwise show up in the next test's
        // lists. hosts stays null in the navbar test, hence the check.
        TransmissionService.clearAll();
        if (hosts != null) {
            hosts.stop();
        }
    }

    private void settle() throws InterruptedException {
        StartHost.settle(activity.getWindow().getDecorView());
    }

    /**
     * Row 1 opens the phone's storage and row 3 the Transmission section.
     */
    private void drawer(int row) throws InterruptedException {
        ListView drawer = (ListView) activity.mNavigationDrawerFragment.getView();
        drawer.performItemClick(drawer.getAdapter().getView(row, null, drawer), row, row);
        settle();
    }

    /** The File section in share (null: where it opens), in edit mode with name tapped. */
    private void select(String share, String name) throws Exception {
        activity.switchTo("file");
        settle();
        if (share != null) {
            tap(activity, share);
            settle();
        }
        click(activity, R.id.btnEdit);
        tap(activity, name);
    }

    /** The rows of the Transmission section's page (0 upload, 1 download): name and status. */
    private List<String> tasks(int page) {
        TransmissionFragment f = (TransmissionFragment) activity.getFragmentManager()
                .findFragmentByTag(MainActivity2.FRAG_TAG_TRANSMISSION);
        ListView list = (ListView) ((ViewGroup) f.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.transmission_pager + ":" + page).getView()).getChildAt(0);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.title)).getText() + " "
                    + ((TextView) row.findViewById(R.id.status)).getText());
        }
        return rows;
    }

    @Test
    public void transfersBothWaysAndTransmissionSectionClears() throws Exception {
        hosts = new StandIns(new File("stubs/data/nas"), folder.getRoot());
        write(new File(Environment.getExternalStorageDirectory(), "up.txt"), "up");
        activity = StartHost.handOff(hosts);

        select("Public", "welcome.txt");
        click(activity, R.id.btnTrans);
        drawer(3);
        // No service is running yet, so the download stays queued as waiting.
        assertEquals("[welcome.txt Waiting to download]", tasks(1).toString());
        click(activity, R.id.btnEdit);
        // Clear All also removes tasks that have not run.
        click(activity, R.id.clear_all);
        assertEquals("[]", tasks(1).toString());

        // Starting the service lets the queued download and upload both run.
        ServiceController<TransmissionService> service = Robolectric.buildService(TransmissionService.class).create().startCommand(0, 1);
        try {
            select("Public", "welcome.txt");
            click(activity, R.id.btnTrans);
            drawer(1);
            select(null, "up.txt");
            click(activity, R.id.btnTrans);
            File downloaded = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "welcome.txt");
            File uploaded = new File(hosts.nasRoot, "Music/up.txt");
            // Settles at most 20 times until both files appear; if they never do, the reads below
            // fail.
            for (int i = 0; i < 20 && !(downloaded.exists() && uploaded.exists()); i++) {
                settle();
            }
            // The download lands in the public Downloads folder with the NAS file's exact content;
            // the upload goes to Music on the NAS.
            assertEquals(new String(Files.readAllBytes(new File(hosts.nasRoot, "Public/welcome.txt").toPath()), "UTF-8"),
                    new String(Files.readAllBytes(downloaded.toPath()), "UTF-8"));
            assertEquals("up", new String(Files.readAllBytes(uploaded.toPath()), "UTF-8"));
        } finally {
            service.destroy();
        }
        drawer(3);
        // After both finish, each page shows its task as Completed, and Clear Completed empties
        // both.
        assertEquals("[up.txt Completed]", tasks(0).toString());
        assertEquals("[welcome.txt Completed]", tasks(1).toString());
        click(activity, R.id.btnEdit);
        click(activity, R.id.clear_completed);
        assertEquals("[]", tasks(0).toString());
        assertEquals("[]", tasks(1).toString());
    }

    @Test
    public void failedOpenKeepsItsCancel() throws Exception {
        hosts = new StandIns(new File("stubs/data/nas"), folder.getRoot());
        activity = StartHost.handOff(hosts);
        activity.switchTo("file");
        settle();
        tap(activity, "Public");
        settle();
        // The file is removed after the listing shows it, so opening it fails.
        new File(hosts.nasRoot, "Public/welcome.txt").delete();
        tap(activity, "welcome.txt");
        for (int i = 0; i < 5; i++) {
            idle();
        }
        // After the failed open, the progress dialog is still showing and can still be cancelled.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(progress.isShowing());
        progress.cancel();
        idle();
        // Cancelling starts no viewer activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void navBarKeepsOneEditButtonAcrossResumes() throws Exception {
        ActivityController<MainActivity2> controller = Robolectric.buildActivity(MainActivity2.class, StartHost.launcher()).setup();
        activity = controller.get();
        activity.switchTo("transmission");
        idle();
        // A pause and resume must not add a second edit button to the navbar's right container.
        controller.pause().resume();
        idle();
        ViewGroup right = (ViewGroup) activity.findViewById(R.id.navbar).findViewById(R.id.right_container);
        assertEquals(1, right.getChildCount());
    }
}
