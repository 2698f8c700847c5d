/*
 * Robolectric tests of the Photo section on the NAS. For each test, start() copies the NAS data
 * set into a temporary folder, served by StandIns, and adds forest2.jpg as a second photo on
 * forest.jpg's day; StartHost.handOff then opens the app on the NAS. Tests tap through the grid,
 * Date, Map and Album tabs and the viewer. They check the NAS files under hosts.nasRoot, the
 * adapters, and the intents that were started. stopHosts runs after each test, and every test
 * calls start() first, so hosts is always set by then.
 */
package co.mitera.mydlinkaccess.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnonor.mydlinkaccess.TransmissionService;
import com.obnonor.mydlinkaccess.nas.NasDevice;
import com.obnonor.mydlinkaccess.nas.NasManager;
import com.obnonor.mydlinkaccess.nas.cgi.PhotoAlbumList;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import co.mitera.mydlinkaccess.Drawer;
import co.mitera.mydlinkaccess.MainActivity2;
import co.mitera.mydlinkaccess.Media;
import co.mitera.mydlinkaccess.R;
import co.mitera.mydlinkaccess.SquareImageView;
import host.StandIns;
import host.StartHost;

/** The Photo section on the NAS stand-in, reached through the companion hand-off. */
@RunWith(RobolectricTestRunner.class)
public class NasPhotoTest {

    /**
     * A fresh folder for each test, so a deletion or rotation on the NAS never carries over to the
     * next test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandIns hosts;

    @After
    public void stopHosts() {
        hosts.stop();
    }

    private MainActivity2 start() throws Exception {
        // hosts.nasRoot is the NAS's share root inside the temporary folder, and the tests read
        // and change files there.
        hosts = new StandIns(new File("stubs/data/nas"), folder.getRoot());
        // A second photo of the same day as forest.jpg.
        FileUtils.copyFile(new File(hosts.nasRoot, "Photos/forest.jpg"), new File(hosts.nasRoot, "Photos/forest2.jpg"));
        return StartHost.handOff(hosts);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void editModeDownloadsSharesStarsAndDeletesAndTheLocalEditModeUploads() throws Exception {
        // The transfer service is created and started so that queued downloads and uploads really
        // run. The finally block destroys it even when an assertion fails.
        ServiceController<TransmissionService> transfers = Robolectric.buildService(TransmissionService.class).create().startCommand(0, 0);
        try {
            Media.phone();
            MainActivity2 activity = start();
            GridView grid = (GridView) activity.findViewById(R.id.grid_view);
            // The NAS grid lists forest2.jpg just after forest.jpg, since both were taken on the
            // same day.
            assertEquals("[forest.jpg, forest2.jpg, sunset.jpg, sea.jpg]", Photos.titles(grid).toString());
            // The thumbnail came from the NAS and faded in.
            assertTrue(((ImageView) grid.getChildAt(0).findViewById(R.id.grid_photo_image)).getDrawable() instanceof TransitionDrawable);

            Photos.click(activity, R.id.btnEdit);
            Photos.tapItem(grid, 2);
            Photos.click(activity, R.id.btnTrans);
            // await polls at most 300 times, every 100 ms, for the download in the public Pictures
            // folder.
            Photos.await(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "sunset.jpg"));

            Photos.click(activity, R.id.btnEdit);
            Photos.tapItem(grid, 3);
            // tap settles the whole window, because sharing a NAS photo first downloads a local
            // copy; that copy must match the NAS file byte for byte.
            Photos.tap(activity, R.id.btnShare);
            Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            File shared = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
            assertTrue(FileUtils.contentEquals(new File(hosts.nasRoot, "Photos/sea.jpg"), shared));

            Photos.click(activity, R.id.btnEdit);
            Photos.tapItem(grid, 1);
            Photos.click(activity, R.id.btnStar);
            // The first starred NAS photo gets its star shown in a newly built cell.
            assertEquals(View.VISIBLE, grid.getAdapter().getView(1, null, grid).findViewById(R.id.grid_photo_star).getVisibility());

            Photos.click(activity, R.id.btnEdit);
            Photos.tapItem(grid, 1);
            Photos.click(activity, R.id.btnDelete);
            Photos.tap(activity, R.id.btnConfirm);
            // Confirming deletes the file on the NAS and drops it from the grid.
            assertFalse(new File(hosts.nasRoot, "Photos/forest2.jpg").exists());
            assertEquals("[forest.jpg, sunset.jpg, sea.jpg]", Photos.titles(grid).toString());

            // On the phone's own storage, Transfer sends the photo up to the NAS (its first share).
            Drawer.tap(activity, 1);
            Photos.settle(activity);
            grid = (GridView) activity.findViewById(R.id.grid_view);
            Photos.click(activity, R.id.btnEdit);
            // The phone grid is ordered differently, so the photo is looked up by title.
            Photos.tapItem(grid, Photos.titles(grid).indexOf("forest.jpg"));
            Photos.click(activity, R.id.btnTrans);
            Photos.await(new File(hosts.nasRoot, "Music/forest.jpg"));
        } finally {
            // Stopped here so that no transfer thread outlives the test.
            transfers.destroy();
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void viewerSharesADownloadedCopyAndRotatesThePhotoOnTheNas() throws Exception {
        MainActivity2 activity = start();
        // Position 2 of the NAS grid is sunset.jpg.
        Photos.tapItem((GridView) activity.findViewById(R.id.grid_view), 2);
        FullImageViewActivity viewer = Photos.started(activity, FullImageViewActivity.class);
        File sunset = new File(hosts.nasRoot, "Photos/sunset.jpg");
        Photos.tap(viewer, R.id.btnShare);
        Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(FileUtils.contentEquals(sunset, new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath())));

        Photos.click(viewer, R.id.btnRename);
        Photos.click(viewer, R.id.btnRotate);
        // The rotation is saved to the NAS copy: 64 x 48 becomes 48 x 64.
        Photos.tap(viewer, R.id.btnConfirm);
        BufferedImage rotated = ImageIO.read(sunset);
        assertEquals("48x64", rotated.getWidth() + "x" + rotated.getHeight());
    }

    /**
     * Collects the SquareImageView cells depth-first in child order, so list order matches their
     * order in the grid; nested groups are searched, and other views are skipped.
     */
    private static void cells(View view, List<View> found) {
        if (view instanceof SquareImageView) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                cells(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    @Test
    public void byDateGroupsDaysNewestFirstAndTheViewerShowsAndDeletesWithinTheDay() throws Exception {
        MainActivity2 activity = start();
        Photos.tab(activity, 1);
        // January 2, 2024 counts 2 because of the copied forest2.jpg.
        assertEquals("[January 2, 2024: 2, May 14, 2023: 1, August 20, 2022: 1]", Photos.days(activity).toString());

        List<View> cells = new ArrayList<>();
        cells(activity.findViewById(R.id.StickyHeaderGridView), cells);
        // Cell 1 is the second photo of the first (newest) day, forest2.jpg.
        Photos.click(cells.get(1));
        FullImageViewActivity viewer = Photos.started(activity, FullImageViewActivity.class);
        assertEquals("forest2.jpg", text(viewer.findViewById(R.id.txtTitle)));

        Photos.click(viewer, R.id.btnRename);
        Photos.click(viewer, R.id.btnDelete);
        Photos.tap(viewer, R.id.btnConfirm);
        assertFalse(new File(hosts.nasRoot, "Photos/forest2.jpg").exists());
        // The viewer holds only that day's photos. After the delete it shows forest.jpg and has a
        // single page.
        assertEquals("forest.jpg", text(viewer.findViewById(R.id.txtTitle)));
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void mapMarksThePhotoWithGpsAndItsMarkerOpensItsGridAndTheViewer() throws Exception {
        MainActivity2 activity = start();
        Photos.tab(activity, 2);
        PhotoMapFragment.JavascriptInterfaces page = Photos.mapPage(activity);
        assertEquals(1, page.getCount());
        JSONObject marker = new JSONObject(page.getItem(0));
        assertEquals(48.8584, marker.getDouble("latitude"), 1e-4);
        assertEquals(2.2945, marker.getDouble("longitude"), 1e-4);
        // getLat gives the marked photo's latitude.
        assertEquals(48.8584, page.getLat(), 1e-4);
        // Index 0 of the position array picks map item 0, and its grid opens with just that photo.
        page.onMarkerClick("{\"position\":[{\"index\":0}]}");

        PhotoMapGridViewActivity mapGrid = Photos.started(activity, PhotoMapGridViewActivity.class);
        GridView grid = (GridView) mapGrid.findViewById(R.id.grid_view);
        assertEquals("[sunset.jpg]", Photos.titles(grid).toString());
        Photos.tapItem(grid, 0);
        // The viewer is started from the map grid, not from the main activity.
        FullImageViewActivity viewer = Photos.started(mapGrid, FullImageViewActivity.class);
        assertEquals("sunset.jpg", text(viewer.findViewById(R.id.txtTitle)));
    }

    @Test
    public void mapOpenedWhileTheGridReloadsItsFirstPageStillMarksThePhoto() throws Exception {
        MainActivity2 activity = start();
        // A finished upload refreshes the device, and the grid asks for its first page again.
        NasManager.getInstance().getCurrentDevice().flushData(false, null);
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(2).performClick();
        Thread.sleep(500);
        Photos.settle(activity);
        assertEquals(1, Photos.mapPage(activity).getCount());
    }

    @Test
    public void mapEndsWithWhatItHasWhenAPageIsRefused() throws Exception {
        MainActivity2 activity = start();
        // The NAS's password was changed elsewhere: every request is refused.
        NasDevice nas = (NasDevice) NasManager.getInstance().getCurrentDevice();
        nas.setPassword("changed");
        // Flushing makes the next requests use the wrong password. The map still gets its refresh
        // call and ends with zero markers instead of waiting.
        nas.flushData(false, null);
        Photos.tab(activity, 2);
        assertEquals(0, Photos.mapPage(activity).getCount());
    }

    /**
     * Reads the album names from the list adapter's items.
     */
    private static List<String> albums(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((PhotoAlbumList.CGIPhotoAlbumList) list.getAdapter().getItem(i)).file_name);
        }
        return names;
    }

    /** Opens the new-album dialog and answers it with the bad names (the dialog stays) and then name. */
    private static void newAlbum(MainActivity2 activity, String name, String... bad) throws Exception {
        // The header opens the new-album dialog. Each bad name must leave it showing; the good
        // name then closes it and opens the photo picker.
        Photos.click(activity, R.id.headerView);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        for (String b : bad) {
            StartHost.answer(ask, b);
            assertTrue(b, ask.isShowing());
        }
        StartHost.answer(ask, name);
        Photos.settle(activity);
    }

    @Test
    public void albumsRefuseBadNamesCreateWithPickedPhotosOpenAndTheViewerDeletesFromTheAlbum() throws Exception {
        MainActivity2 activity = start();
        Photos.tab(activity, 3);
        // A name with a slash, a name starting with a dot, and an empty name are refused.
        newAlbum(activity, "Trip", "a/b", ".trip", "");
        GridView picker = (GridView) activity.findViewById(R.id.grid_view);
        assertEquals("[forest.jpg, forest2.jpg, sunset.jpg, sea.jpg]", Photos.titles(picker).toString());
        Photos.tapItem(picker, 0);
        Photos.tapItem(picker, 2);
        // The confirm bar counts the two picked photos, forest.jpg and sunset.jpg.
        assertEquals("2 selected", text(activity.findViewById(R.id.txtConfirm)));
        Photos.tap(activity, R.id.btnConfirm);
        ListView list = (ListView) activity.findViewById(R.id.list);
        assertEquals("[Trip]", albums(list).toString());
        // The album cover comes from the NAS and fades in, like grid thumbnails.
        assertTrue(((ImageView) list.getChildAt(0).findViewById(R.id.album_cover)).getDrawable() instanceof TransitionDrawable);
        Photos.click(activity, R.id.btnSearch);
        ((EditText) activity.findViewById(R.id.editSearch)).setText("x");
        Photos.settle(activity);
        // The album search hides Trip for "x" and finds it again for "TR", so the match ignores
        // case.
        assertEquals("[]", albums(list).toString());
        ((EditText) activity.findViewById(R.id.editSearch)).setText("TR");
        Photos.settle(activity);
        assertEquals("[Trip]", albums(list).toString());

        Photos.tapItem(list, 0);
        Photos.settle(activity);
        assertEquals("Trip", text(activity.findViewById(R.id.header_photo_album).findViewById(R.id.txtTitle)));
        GridView album = (GridView) activity.findViewById(R.id.grid_view);
        // The album shows the two picked photos in grid order.
        assertEquals("[forest.jpg, sunset.jpg]", Photos.titles(album).toString());
        Photos.tapItem(album, 1);
        FullImageViewActivity viewer = Photos.started(activity, FullImageViewActivity.class);
        Photos.click(viewer, R.id.btnRename);
        Photos.click(viewer, R.id.btnDelete);
        Photos.tap(viewer, R.id.btnConfirm);
        assertEquals("forest.jpg", text(viewer.findViewById(R.id.txtTitle)));
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.pager)).getAdapter().getCount());
        // Deleting in the album viewer removes the photo from the album only; the file stays on
        // the NAS.
        assertTrue(new File(hosts.nasRoot, "Photos/sunset.jpg").exists());
    }

    @Test
    public void pickerBackLeavesNothingCheckedGridSelectionGoesToAnAlbumAndAlbumDeleteConfirms() throws Exception {
        MainActivity2 activity = start();
        Photos.tab(activity, 3);
        newAlbum(activity, "Old");
        // The photo tapped in the picker before Return must not stay checked, nor go into the
        // album.
        Photos.tapItem((GridView) activity.findViewById(R.id.grid_view), 1);
        Photos.tap(activity, R.id.header_album_return);

        Photos.tab(activity, 0);
        Photos.click(activity, R.id.btnEdit);
        // An empty title means nothing is selected when edit mode starts.
        assertEquals("", text(activity.findViewById(R.id.editNavbar).findViewById(R.id.navbar_title)));
        Photos.tapItem((GridView) activity.findViewById(R.id.grid_view), 3);
        Photos.tap(activity, R.id.btnAddTo);
        Photos.tapItem((ListView) activity.findViewById(R.id.list), 0);
        Photos.settle(activity);
        Photos.tab(activity, 3);
        Photos.tapItem((ListView) activity.findViewById(R.id.list), 0);
        Photos.settle(activity);
        // Only sea.jpg was added, so the picker's earlier tap left nothing behind.
        assertEquals("[sea.jpg]", Photos.titles((GridView) activity.findViewById(R.id.grid_view)).toString());
        Photos.tap(activity, R.id.header_album_return);

        // Edit mode left once, then a delete that is cancelled and one that is confirmed.
        View page = (View) activity.findViewById(R.id.headerView).getParent();
        Photos.click(activity, R.id.btnRename);
        // The edit bar's left button leaves edit mode, and btnRename enters it again.
        Photos.click(activity.findViewById(R.id.editNavbar).findViewById(R.id.btnLeft));
        Photos.click(activity, R.id.btnRename);
        Photos.tapItem((ListView) page.findViewById(R.id.list), 0);
        Photos.click(page.findViewById(R.id.btnDelete));
        assertEquals("1 selected", text(page.findViewById(R.id.txtConfirm)));
        // Cancel returns to the edit footer and keeps the album.
        Photos.click(page.findViewById(R.id.btnCancel));
        assertTrue(page.findViewById(R.id.footer_edit_photo_album).isShown());
        Photos.click(page.findViewById(R.id.btnDelete));
        assertTrue(page.findViewById(R.id.btnConfirm).isShown());
        Photos.click(page.findViewById(R.id.btnConfirm));
        Photos.settle(activity);
        // The confirmed delete empties the album list.
        assertEquals("[]", albums((ListView) page.findViewById(R.id.list)).toString());
    }
}
