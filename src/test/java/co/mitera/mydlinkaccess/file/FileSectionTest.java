/*
 * Robolectric tests that drive MainActivity2's File section over a small tree written into
 * external storage: a folder docs holding a.txt and b.txt, plus c.jpg at the root. Each test
 * launches the activity fresh, switches to the "file" section, acts only through views, and reads
 * the screen back through rows, which turns every adapter row into a short string. The helpers
 * rows, tap, click, idle and write are public static so NasFileSectionTest reuses them. Each
 * action ends in idle, so work that app threads post to the main looper is applied before the next
 * assertion.
 */
package co.mitera.mydlinkaccess.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import co.mitera.mydlinkaccess.MainActivity2;
import co.mitera.mydlinkaccess.MyApplication;
import co.mitera.mydlinkaccess.R;
import co.mitera.mydlinkaccess.model.FileItem;
import host.StartHost;

/** The File section on the phone's own storage: browse, open, select, share, star, delete, rename. */
@RunWith(RobolectricTestRunner.class)
public class FileSectionTest {
    /**
     * External storage directory as Robolectric provides it; expected file URIs in the tests are
     * built from it.
     */
    private File root;
    private MainActivity2 activity;

    @Before
    public void setUp() throws Exception {
        root = Environment.getExternalStorageDirectory();
        // The folder must exist before docs/a.txt is written, because FileOutputStream does not
        // create missing parent directories.
        new File(root, "docs").mkdirs();
        write(new File(root, "docs/a.txt"), "a");
        write(new File(root, "docs/b.txt"), "b");
        write(new File(root, "c.jpg"), "c");
        // The files are written before the launch, so the first listing already holds them.
        activity = StartHost.launch(StartHost.launcher());
        activity.switchTo("file");
        StartHost.settle(activity.getWindow().getDecorView());
    }

    /**
     * Replaces f's content with text as UTF-8; the parent directory must already exist. The
     * try-with-resources block closes the stream even when the write throws.
     */
    public static void write(File f, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /**
     * The rows of the list: the title, "^" before the parent row, "+" before a checked row, "*"
     * after a starred one.
     */
    public static List<String> rows(MainActivity2 activity) {
        // Each row is built fresh with getView(i, null, list), so the strings show what the
        // adapter would draw now rather than what a recycled on-screen view last held.
        ListView list = (ListView) activity.findViewById(R.id.listView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Prefixes come in the order "+" then "^", and the star goes last, so a checked,
            // starred a.txt reads "+a.txt*". The parent row is recognised by its item's icon name
            // "btn_file_back", not by its text.
            rows.add((((CheckBox) row.findViewById(R.id.ckbSelect)).isChecked() ? "+" : "")
                    + (((FileItem) list.getAdapter().getItem(i)).getIconName().equals("btn_file_back") ? "^" : "")
                    + ((TextView) row.findViewById(R.id.txtName)).getText()
                    + (row.findViewById(R.id.imgFavorite).getVisibility() == View.VISIBLE ? "*" : ""));
        }
        return rows;
    }

    /** Taps the row shown as label (without "+" and "*") and lets the screen settle. */
    public static void tap(MainActivity2 activity, String label) throws Exception {
        ListView list = (ListView) activity.findViewById(R.id.listView);
        List<String> rows = rows(activity);
        for (int i = 0; i < rows.size(); i++) {
            // The pattern strips one leading "+" and one trailing "*", so "+a.txt*" matches label
            // "a.txt"; "^" is kept, which is why the parent row is tapped as "^docs". The first
            // matching row wins.
            if (rows.get(i).replaceAll("^\\+|\\*$", "").equals(label)) {
                // The click goes to a view that is not attached to the ListView, so it reaches the
                // app only through a click listener on the row view itself; the ListView's
                // item-click listener is not invoked.
                list.getAdapter().getView(i, null, list).performClick();
                idle();
                return;
            }
        }
        // The message includes the rows actually shown.
        throw new AssertionError("no row " + label + " in " + rows);
    }

    public static void click(MainActivity2 activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Runs the main looper, and what the app's threads post to it, for a moment. */
    public static void idle() throws InterruptedException {
        // Ten passes with 30 ms sleeps give background threads about 300 ms to post their results,
        // and each pass runs what was posted; the last idle drains anything posted during the
        // final sleep.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(30);
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void browsesFoldersParentRowBackAndSearch() throws Exception {
        // docs comes before c.jpg although "c" sorts first, so the expected order relies on
        // folders being listed before files. The root has no parent row.
        assertEquals("[docs, c.jpg]", rows(activity).toString());
        tap(activity, "docs");
        // Inside a folder the first row is the parent row, labelled with the current folder's
        // name.
        assertEquals("[^docs, a.txt, b.txt]", rows(activity).toString());
        tap(activity, "^docs");
        assertEquals("[docs, c.jpg]", rows(activity).toString());

        tap(activity, "docs");
        // Only an ACTION_DOWN event is sent; back from docs has to return to the root listing.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals("[docs, c.jpg]", rows(activity).toString());

        click(activity, R.id.btnSearch);
        ((EditText) activity.findViewById(R.id.editSearch)).setText("JP");
        assertEquals("[c.jpg]", rows(activity).toString());
    }

    @Test
    public void opensFileWithViewIntent() throws Exception {
        // Tapping a file, not a folder, starts ACTION_VIEW with a file URI and a MIME type that
        // matches the .jpg extension.
        tap(activity, "c.jpg");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(new File(root, "c.jpg")), view.getData());
        assertEquals("image/jpeg", view.getType());
    }

    @Test
    public void editModeSelectsAllButTheParentRowAndShares() throws Exception {
        tap(activity, "docs");
        click(activity, R.id.btnEdit);
        // In edit mode the parent row neither navigates up nor becomes checked: the rows stay the
        // same and Delete stays disabled with nothing selected.
        tap(activity, "^docs");
        assertEquals("[^docs, a.txt, b.txt]", rows(activity).toString());
        assertFalse(activity.findViewById(R.id.btnDelete).isEnabled());

        // Select all checks a.txt and b.txt but leaves the parent row unchecked.
        click(activity, R.id.ckbSelectAll);
        assertEquals("[^docs, +a.txt, +b.txt]", rows(activity).toString());
        click(activity, R.id.btnShare);
        // Share starts a chooser; the real ACTION_SEND_MULTIPLE intent rides in EXTRA_INTENT and
        // carries the file URIs in row order.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("[" + Uri.fromFile(new File(root, "docs/a.txt")) + ", " + Uri.fromFile(new File(root, "docs/b.txt")) + "]",
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void starShowsOnceAndStaysAfterRelisting() throws Exception {
        // Each pass re-enters edit mode and selects c.jpg again, so c.jpg is starred twice.
        for (int i = 0; i < 2; i++) {
            click(activity, R.id.btnEdit);
            tap(activity, "c.jpg");
            click(activity, R.id.btnStar);
        }
        // Leaving and re-entering the root rebuilds the list, so the "*" must come from the stored
        // favourites and not from row state.
        tap(activity, "docs");
        tap(activity, "^docs");
        assertEquals("[docs, c.jpg*]", rows(activity).toString());
        // Two stars on the same file leave exactly one row in file_table.
        assertEquals(1, DatabaseUtils.queryNumEntries(MyApplication.getLDBHelper().getReadableDatabase(), "file_table"));
    }

    @Test
    public void deletesAfterConfirm() throws Exception {
        tap(activity, "docs");
        click(activity, R.id.btnEdit);
        tap(activity, "a.txt");
        click(activity, R.id.btnDelete);
        // Delete only asks first; the file still exists until btnConfirm is clicked.
        assertTrue(StartHost.shownTexts(activity.findViewById(R.id.footerConfirm)).contains("Delete the selected items?"));
        assertTrue(new File(root, "docs/a.txt").exists());
        click(activity, R.id.btnConfirm);
        assertFalse(new File(root, "docs/a.txt").exists());
        assertEquals("[^docs, b.txt]", rows(activity).toString());
    }

    @Test
    public void deletesAFolderWithItsFiles() throws Exception {
        // Created after the launch in setUp; entering docs lists it because the folder is read
        // again.
        new File(root, "docs/inner").mkdirs();
        write(new File(root, "docs/inner/d.txt"), "d");
        tap(activity, "docs");
        click(activity, R.id.btnEdit);
        tap(activity, "inner");
        click(activity, R.id.btnDelete);
        click(activity, R.id.btnConfirm);
        // exists() being false for the folder means the folder is gone along with d.txt inside it.
        assertFalse(new File(root, "docs/inner").exists());
        assertEquals("[^docs, a.txt, b.txt]", rows(activity).toString());
    }

    @Test
    public void renameRefusesAnInvalidName() throws Exception {
        tap(activity, "docs");
        click(activity, R.id.btnEdit);
        tap(activity, "a.txt");
        click(activity, R.id.btnRename);
        AlertDialog dialog = StartHost.awaitDialog(null);
        // The rename dialog opens with the current name already filled in.
        assertEquals("a.txt", StartHost.find(dialog.getWindow().getDecorView(), EditText.class).getText().toString());
        // A name with ":" is refused: the dialog stays open and nothing is renamed.
        StartHost.answer(dialog, "a:b.txt");
        idle();
        assertTrue(dialog.isShowing());
        StartHost.answer(dialog, "new.txt");
        idle();
        assertFalse(dialog.isShowing());
        assertTrue(new File(root, "docs/new.txt").exists());
        // The renamed file takes its sorted place after b.txt.
        assertEquals("[^docs, b.txt, new.txt]", rows(activity).toString());
    }
}
