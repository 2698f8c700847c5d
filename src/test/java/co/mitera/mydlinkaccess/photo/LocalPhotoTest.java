/*
 * Robolectric tests that drive the Photo section on the phone's own storage, over the DCIM photos
 * forest.jpg, sunset.jpg and sea.jpg. Each test starts through Photos.local(), taps views with the
 * Photos helpers, and then checks adapters, files under external storage, started intents and the
 * favorites database. Photos.started has to follow the tap that launched an activity, because it
 * reads that activity's intent and then builds it. Photos.settle runs queued work before a grid is
 * read after its search text changes.
 */
package co.mitera.mydlinkaccess.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;

import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.awt.image.BufferedImage;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import co.mitera.mydlinkaccess.MainActivity2;
import co.mitera.mydlinkaccess.MyApplication;
import co.mitera.mydlinkaccess.favorite.PhotoListHelper;
import co.mitera.mydlinkaccess.model.Photo;
import co.mitera.mydlinkaccess.music.MusicUtils;
import com.obnonor.mydlinkaccess.nas.NasManager;
import co.mitera.mydlinkaccess.R;

/** The Photo section on the phone's own storage (the media store stand-in over stubs/data/phone). */
@RunWith(RobolectricTestRunner.class)
public class LocalPhotoTest {

    /**
     * Casts before reading the text, so a view that is not a TextView fails the test with a
     * ClassCastException.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * The grid is ordered by date taken: forest (January 2, 2024), then sunset (May 14, 2023),
     * then sea (August 20, 2022).
     */
    @Test
    public void gridShowsNewestFirstSearchesAndOpensTheViewer() throws Exception {
        MainActivity2 activity = Photos.local();
        GridView grid = (GridView) activity.findViewById(R.id.grid_view);
        assertEquals("[forest.jpg, sunset.jpg, sea.jpg]", Photos.titles(grid).toString());

        Photos.click(activity, R.id.btnSearch);
        ((EditText) activity.findViewById(R.id.editSearch)).setText("SUN");
        // The filter result shows only after settling; "SUN" still matches sunset.jpg, so the
        // match ignores case.
        Photos.settle(activity);
        assertEquals("[sunset.jpg]", Photos.titles(grid).toString());

        // Position 0 of the filtered grid is sunset.jpg, which sits at position 1 of the full
        // list, so the viewer is given the filtered list.
        Photos.tapItem(grid, 0);
        FullImageViewActivity viewer = Photos.started(activity, FullImageViewActivity.class);
        assertEquals("sunset.jpg", text(viewer.findViewById(R.id.txtTitle)));
    }

    @Test
    public void viewerDeletesTheOnlyPhotoOfASearch() throws Exception {
        MainActivity2 activity = Photos.local();
        File sunset = new File(Environment.getExternalStorageDirectory(), "DCIM/sunset.jpg");
        Photos.click(activity, R.id.btnSearch);
        ((EditText) activity.findViewById(R.id.editSearch)).setText("SUN");
        Photos.settle(activity);
        Photos.tapItem((GridView) activity.findViewById(R.id.grid_view), 0);
        FullImageViewActivity viewer = Photos.started(activity, FullImageViewActivity.class);
        assertEquals("sunset.jpg", text(viewer.findViewById(R.id.txtTitle)));

        // btnRename brings up the viewer's edit bar. The confirm uses tap so that the whole window
        // settles before the file is checked.
        Photos.click(viewer, R.id.btnRename);
        Photos.click(viewer, R.id.btnDelete);
        Photos.tap(viewer, R.id.btnConfirm);
        assertFalse(sunset.exists());
        // The pager holds only the search result, so deleting its one photo leaves zero pages.
        assertEquals(0, ((ViewPager) viewer.findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void editModeSelectsAllSharesStarsAndDeletesAfterConfirm() throws Exception {
        MainActivity2 activity = Photos.local();
        GridView grid = (GridView) activity.findViewById(R.id.grid_view);
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");

        Photos.click(activity, R.id.btnEdit);
        Photos.click(activity, R.id.ckbSelectAll);
        // Select All counts all three photos in the edit bar's title.
        assertEquals("3 selected", text(activity.findViewById(R.id.editNavbar).findViewById(R.id.navbar_title)));
        Photos.click(activity, R.id.btnShare);
        // The share starts a chooser, and the send intent is carried under EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(3, uris.size());
        // The URIs follow grid order, so the first one is forest.jpg.
        assertEquals(Uri.fromFile(new File(dcim, "forest.jpg")), uris.get(0));

        // Each later action starts again from btnEdit with a single tapped photo.
        Photos.click(activity, R.id.btnEdit);
        Photos.tapItem(grid, 1);
        Photos.click(activity, R.id.btnStar);
        Photo sunset = (Photo) grid.getAdapter().getItem(1);
        assertTrue(new PhotoListHelper(activity, MyApplication.getLDBHelper()).contains(NasManager.getInstance().getLocalDevice(), sunset));
        // A newly built cell for position 1 reads the starred state, so the star shows without a
        // reload.
        assertEquals(View.VISIBLE, grid.getAdapter().getView(1, null, grid).findViewById(R.id.grid_photo_star).getVisibility());

        Photos.click(activity, R.id.btnEdit);
        Photos.tapItem(grid, 2);
        Photos.click(activity, R.id.btnDelete);
        // Delete only asks first, and the file stays on disk until the confirm.
        assertTrue(new File(dcim, "sea.jpg").exists());
        Photos.tap(activity, R.id.btnConfirm);
        assertFalse(new File(dcim, "sea.jpg").exists());
        assertEquals("[forest.jpg, sunset.jpg]", Photos.titles(grid).toString());
    }

    @Test
    public void byDateNewestFirstAndMapMarksThePhotoWithGps() throws Exception {
        MainActivity2 activity = Photos.local();
        Photos.tab(activity, 1);
        // Each day header shows its photo count, with the newest day first.
        assertEquals("[January 2, 2024: 1, May 14, 2023: 1, August 20, 2022: 1]", Photos.days(activity).toString());

        Photos.tab(activity, 2);
        // mapPage also asserts that the page was told to refresh. Only one of the three photos has
        // GPS data.
        PhotoMapFragment.JavascriptInterfaces page = Photos.mapPage(activity);
        assertEquals(1, page.getCount());
        assertEquals(2.2945, new JSONObject(page.getItem(0)).getDouble("longitude"), 1e-4);
        // The marker click passes a JSON position array, and index 0 refers to map item 0.
        page.onMarkerClick("{\"position\":[{\"index\":0}]}");
        PhotoMapGridViewActivity mapGrid = Photos.started(activity, PhotoMapGridViewActivity.class);
        assertEquals("[sunset.jpg]", Photos.titles((GridView) mapGrid.findViewById(R.id.grid_view)).toString());
    }

    /**
     * Native graphics mode makes Robolectric decode and rotate real pixels, which the rotation
     * check below reads back from the file.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void viewerSwipesTogglesStarsSharesShowsInfoPlaysRotatesAndDeletes() throws Exception {
        // Stores 0 under photo_slide_show before the app starts; with this setting the slide show
        // below moves on after 3 seconds.
        MusicUtils.setIntPref(RuntimeEnvironment.getApplication(), "photo_slide_show", 0);
        MainActivity2 activity = Photos.local();
        File sunset = new File(Environment.getExternalStorageDirectory(), "DCIM/sunset.jpg");
        Photos.tapItem((GridView) activity.findViewById(R.id.grid_view), 0);
        FullImageViewActivity viewer = Photos.started(activity, FullImageViewActivity.class);
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
        TextView title = (TextView) viewer.findViewById(R.id.txtTitle);
        assertEquals("forest.jpg", title.getText().toString());

        pager.setCurrentItem(1);
        Photos.settle(viewer);
        assertEquals("sunset.jpg", title.getText().toString());
        // Page views are tagged with their position. Tapping the image hides the overlay, and
        // tapping it again shows it.
        Photos.click(pager.findViewWithTag(1).findViewById(R.id.imgDisplay));
        assertEquals(View.GONE, viewer.findViewById(R.id.overlay).getVisibility());
        Photos.click(pager.findViewWithTag(1).findViewById(R.id.imgDisplay));
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.overlay).getVisibility());

        Photos.click(viewer, R.id.btnStar);
        // getAllImages(null) uses the grid's order, so index 1 is sunset.jpg.
        Photo photo = NasManager.getInstance().getLocalDevice().getAllImages(null).get(1);
        assertTrue(new PhotoListHelper(viewer, MyApplication.getLDBHelper()).contains(NasManager.getInstance().getLocalDevice(), photo));

        Photos.click(viewer, R.id.btnShare);
        Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // A single share puts one Uri in EXTRA_STREAM instead of a list.
        assertEquals(Uri.fromFile(sunset), send.getParcelableExtra(Intent.EXTRA_STREAM));

        Photos.click(viewer, R.id.btnSetting);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        String info = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertTrue(info, info.contains("sunset.jpg") && info.contains("64 x 48") && info.contains("2023/05/14 19:45:00"));
        ShadowDialog.getLatestDialog().dismiss();

        // The interval chosen before (3 s) is the one used.
        Photos.click(viewer, R.id.btnPlay);
        // Moving the looper 3 seconds ahead moves the slide show from sunset (item 1) to sea (item
        // 2).
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("sea.jpg", title.getText().toString());
        // A second Play stops the slide show, and the pager goes back to sunset.
        Photos.click(viewer, R.id.btnPlay);
        pager.setCurrentItem(1);
        Photos.settle(viewer);

        Photos.click(viewer, R.id.btnRename);
        Photos.click(viewer, R.id.btnRotate);
        Photos.click(viewer, R.id.btnConfirm);
        BufferedImage rotated = ImageIO.read(sunset);
        // The 64 x 48 photo reads back as 48 x 64, so it was rotated a quarter turn and written
        // back to the same file.
        assertEquals("48x64", rotated.getWidth() + "x" + rotated.getHeight());
        // After the rotation, the media scanner is told about the rewritten path.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(sunset.getPath()));

        Photos.click(viewer, R.id.btnRename);
        Photos.click(viewer, R.id.btnDelete);
        Photos.tap(viewer, R.id.btnConfirm);
        assertFalse(sunset.exists());
        // After the delete, the viewer moves on to the next photo, sea.jpg.
        assertEquals("sea.jpg", title.getText().toString());
    }
}
