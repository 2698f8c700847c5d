/*
 * Robolectric tests of the File section when MainActivity2 is reached through StartHost.handOff
 * with StandIns hosts serving a folder tree. setUp builds the hosts from stubs/data/nas and the
 * JUnit temporary folder, writes Public/notes.txt, hands off and opens the "file" section.
 * tearDown clears TransmissionService's static task state and favourite task and stops the hosts,
 * so nothing carries over into the next test. The rows, click and write helpers come from
 * FileSectionTest, and the local tap follows FileSectionTest.tap with a settle on the decor view.
 */
package co.mitera.mydlinkaccess.file;

import static co.mitera.mydlinkaccess.file.FileSectionTest.click;
import static co.mitera.mydlinkaccess.file.FileSectionTest.rows;
import static co.mitera.mydlinkaccess.file.FileSectionTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.ListView;

import com.obnonor.mydlinkaccess.TransmissionService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;

import co.mitera.mydlinkaccess.MainActivity2;
import co.mitera.mydlinkaccess.MyApplication;
import co.mitera.mydlinkaccess.R;
import host.StandIns;
import host.StartHost;

/** The File section on the NAS stand-in's folder, reached through the companion hand-off. */
@RunWith(RobolectricTestRunner.class)
public class NasFileSectionTest {
    /**
     * Each test gets an empty folder, deleted afterwards; it is the second argument to StandIns.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandIns hosts;
    private MainActivity2 activity;
    private File pub;

    @Before
    public void setUp() throws Exception {
        hosts = new StandIns(new File("stubs/data/nas"), folder.getRoot());
        // Files under pub are written and checked directly, so the assertions see what the app
        // changed on the NAS side.
        pub = new File(hosts.nasRoot, "Public");
        // Public must already exist under nasRoot after the StandIns constructor, because write
        // does not create directories.
        write(new File(pub, "notes.txt"), "notes");
        activity = StartHost.handOff(hosts);
        activity.switchTo("file");
        settle();
    }

    @After
    public void tearDown() {
        // The task lists are read through static calls on TransmissionService, so they outlive a
        // test unless cleared here.
        TransmissionService.clearAll();
        TransmissionService.clearFavoriteTask();
        hosts.stop();
    }

    private void settle() throws InterruptedException {
        StartHost.settle(activity.getWindow().getDecorView());
    }

    private void tap(String label) throws Exception {
        FileSectionTest.tap(activity, label);
        settle();
    }

    @Test
    public void browsesSharesAndOpensDownloadedFile() throws Exception {
        assertEquals("[Music, Photos, Public, Videos]", rows(activity).toString());
        // Edit is hidden at the share level and shown once inside a folder.
        assertFalse(activity.findViewById(R.id.btnEdit).isShown());
        tap("Public");
        // welcome.txt comes from the hosts' data, next to the notes.txt written in setUp.
        assertEquals("[^Public, notes.txt, welcome.txt]", rows(activity).toString());
        assertTrue(activity.findViewById(R.id.btnEdit).isShown());

        tap("notes.txt");
        // Opening a NAS file first copies it into temp/ under the app's external files directory;
        // the view intent points at that copy, whose bytes match what setUp wrote.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("notes", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), "UTF-8"));
        assertEquals(new File(activity.getExternalFilesDir(null), "temp/notes.txt").getPath(), view.getData().getPath());

        tap("^Public");
        assertEquals("[Music, Photos, Public, Videos]", rows(activity).toString());
    }

    @Test
    public void backBeforeTheListingArrivesReturnsToTheShares() throws Exception {
        assertEquals("[Music, Photos, Public, Videos]", rows(activity).toString());
        // Taps Public and presses back at once, before the main looper has run.
        ListView list = (ListView) activity.findViewById(R.id.listView);
        // The click runs with no idle, and back is dispatched right after, so any queued listing
        // result is handled only later; that late result must not replace the shares listing.
        list.getAdapter().getView(rows(activity).indexOf("Public"), null, list).performClick();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle();
        assertEquals("[Music, Photos, Public, Videos]", rows(activity).toString());
    }

    @Test
    public void sharesFilesDownloadedFirst() throws Exception {
        tap("Public");
        click(activity, R.id.btnEdit);
        click(activity, R.id.ckbSelectAll);
        click(activity, R.id.btnShare);
        settle();
        // Sharing first downloads each selected file into temp/, then shares file URIs of those
        // local copies in row order.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        File temp = new File(activity.getExternalFilesDir(null), "temp");
        assertEquals("[" + Uri.fromFile(new File(temp, "notes.txt")) + ", " + Uri.fromFile(new File(temp, "welcome.txt")) + "]",
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).toString());
        assertEquals("notes", new String(Files.readAllBytes(new File(temp, "notes.txt").toPath()), "UTF-8"));
    }

    @Test
    public void starQueuesFavoriteDownloadAndShows() throws Exception {
        // The service is created and started by hand so the favourite download has a
        // TransmissionService to run in; finally destroys it even when an assertion fails.
        ServiceController<TransmissionService> service = Robolectric.buildService(TransmissionService.class).create().startCommand(0, 1);
        try {
            tap("Public");
            click(activity, R.id.btnEdit);
            tap("notes.txt");
            click(activity, R.id.btnStar);
            File favorite = new File(activity.getExternalFilesDir(null), "favorite/notes.txt");
            // Polls for at most 20 settles, stopping as soon as the favourite copy appears under
            // favorite/.
            for (int i = 0; i < 20 && !favorite.exists(); i++) {
                settle();
            }
            assertEquals("notes", new String(Files.readAllBytes(favorite.toPath()), "UTF-8"));
            // Leaving and re-entering Public rebuilds the listing, so the star must come from
            // file_table.
            tap("^Public");
            tap("Public");
            assertEquals("[^Public, notes.txt*, welcome.txt]", rows(activity).toString());
            // stringForQuery reads the first row's first column; ref_path holds the local
            // favourite copy, not the NAS path.
            assertEquals(favorite.getPath(), DatabaseUtils.stringForQuery(
                    MyApplication.getLDBHelper().getReadableDatabase(), "SELECT ref_path FROM file_table", null));
        } finally {
            service.destroy();
        }
    }

    @Test
    public void deletesAfterConfirm() throws Exception {
        tap("Public");
        click(activity, R.id.btnEdit);
        tap("notes.txt");
        click(activity, R.id.btnDelete);
        click(activity, R.id.btnConfirm);
        settle();
        // The delete reaches the NAS folder itself: notes.txt is gone from pub.
        assertFalse(new File(pub, "notes.txt").exists());
        assertEquals("[^Public, welcome.txt]", rows(activity).toString());
    }

    @Test
    public void renameRefusesNamesTheNasDoesNotTake() throws Exception {
        tap("Public");
        click(activity, R.id.btnEdit);
        tap("notes.txt");
        click(activity, R.id.btnRename);
        AlertDialog dialog = StartHost.awaitDialog(null);
        // A name with "#", one starting with ".", and an empty name are each refused and leave the
        // dialog open; the invalid name is the assertion message.
        for (String invalid : new String[] {"a#b.txt", ".notes", ""}) {
            StartHost.answer(dialog, invalid);
            assertTrue(invalid, dialog.isShowing());
        }
        StartHost.answer(dialog, "renamed.txt");
        settle();
        // Both checks together show a rename on the NAS side, not a copy.
        assertTrue(new File(pub, "renamed.txt").exists());
        assertFalse(new File(pub, "notes.txt").exists());
        assertEquals("[^Public, renamed.txt, welcome.txt]", rows(activity).toString());
    }
}
