/*
 * Stars photos, videos, music and files on both the NAS and the phone through each type's list
 * helper, and lets TransmissionService download the NAS items into the app's favorite folder. It
 * then opens each Favorite tab and checks the listed order, what a tap opens, and what edit mode
 * removes from the list, from the database and, for music, from disk. NAS items are starred while
 * the handed-off NAS is current and phone items after toLocal switches the drawer. tearDown
 * destroys the service and clears TransmissionService's favorite task, since static state carries
 * from one test to the next.
 */
package co.mitera.mydlinkaccess.favorite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.VideoView;

import com.obnonor.mydlinkaccess.TransmissionService;
import com.obnonor.mydlinkaccess.nas.BaseDevice;
import com.obnonor.mydlinkaccess.nas.NasManager;

import org.apache.commons.io.FileUtils;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import co.mitera.mydlinkaccess.Drawer;
import co.mitera.mydlinkaccess.MainActivity2;
import co.mitera.mydlinkaccess.MyApplication;
import co.mitera.mydlinkaccess.Media;
import co.mitera.mydlinkaccess.R;
import co.mitera.mydlinkaccess.model.FileItem;
import co.mitera.mydlinkaccess.model.Photo;
import co.mitera.mydlinkaccess.model.Video;
import co.mitera.mydlinkaccess.music.MediaPlaybackService;
import co.mitera.mydlinkaccess.music.MusicUtils;
import co.mitera.mydlinkaccess.photo.FullImageViewActivity;
import co.mitera.mydlinkaccess.video.VideoPlayActivity;
import host.NasStandIn;
import host.StandIns;
import host.StartHost;
import info.androidhive.imageslider.helper.Utils;

/**
 * The Favorite section: items starred on the phone and on the NAS stand-in (the NAS ones once
 * TransmissionService has downloaded them), each tab's tap and edit-mode removal.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoriteSectionTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private StandIns hosts;
    private MainActivity2 activity;
    private BaseDevice nas;
    private File phone;
    private File favorites;
    private ServiceController<TransmissionService> transfers;

    @Before
    public void setUp() throws Exception {
        // Media.phone copies the phone sample tree to external storage and registers the media
        // store over it, so the local lists find sea.jpg, clip.mp4 and the tracks.
        phone = Media.phone();
        hosts = new StandIns(new File("stubs/data/nas"), folder.getRoot());
        activity = StartHost.handOff(hosts);
        nas = NasManager.getInstance().getCurrentDevice();
        // Downloaded NAS favorites are saved here under their title, and the tap checks compare
        // opened paths against files in this folder.
        favorites = new File(app.getExternalFilesDir(null), "favorite");
    }

    @After
    public void tearDown() {
        // transfers is set only once download() has run, so tests that never download have no
        // service to destroy.
        if (transfers != null) {
            transfers.destroy();
        }
        TransmissionService.clearFavoriteTask();
        hosts.stop();
    }

    private void settle() throws InterruptedException {
        StartHost.settle(activity.getWindow().getDecorView());
    }

    /** A copy of a NAS sample file under another name, so it differs from the phone's. */
    private File nasFile(String from, String to) throws Exception {
        // The copy's length is what the favorite records as its size.
        File f = new File(hosts.nasRoot, to);
        FileUtils.copyFile(new File(hosts.nasRoot, from), f);
        return f;
    }

    private static String nasPath(String rel) {
        // Photo, video and music favorites from the NAS store this volume-prefixed path; the file
        // favorites below use the bare relative path instead.
        return NasStandIn.VOLUME + "/" + rel;
    }

    /** The drawer's local row: stars given after it are the phone's. */
    private void toLocal() throws InterruptedException {
        Drawer.tap(activity, 1);
        settle();
    }

    /** Runs TransmissionService until no favourite waits for its download. */
    private void download() throws InterruptedException {
        if (transfers == null) {
            // Started once with start id 1 and reused by later calls. The loop idles the main
            // looper and sleeps 100 ms for up to 100 rounds, about ten seconds, before the
            // assertion fails.
            transfers = Robolectric.buildService(TransmissionService.class).create().startCommand(0, 1);
        }
        for (int i = 0; i < 100 && waiting() > 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        assertEquals(0, waiting());
    }

    /**
     * Counts rows across the four favorite tables whose ref_path is null; the last test shows such
     * items stay off the list until downloaded.
     */
    private long waiting() {
        long n = 0;
        for (String table : new String[] {"photo_table", "video_table", "music_table", "file_table"}) {
            n += DatabaseUtils.queryNumEntries(MyApplication.getLDBHelper().getReadableDatabase(), table, "ref_path isnull");
        }
        return n;
    }

    /** The drawer's Favorite row, then the tab; returns the tab's list or grid. */
    private AdapterView<?> open(int tab, int listId) throws InterruptedException {
        Drawer.tap(activity, 2);
        settle();
        ((ViewPager) activity.findViewById(R.id.favorite_pager)).setCurrentItem(tab);
        settle();
        return (AdapterView<?>) activity.getFragmentManager().findFragmentByTag("favorite").getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.favorite_pager + ":" + tab).getView().findViewById(listId);
    }

    private static List<String> titles(AdapterView<?> list) {
        List<String> titles = new ArrayList<>();
        // A list whose adapter is not set yet reads as empty instead of throwing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            View row = list.getAdapter().getView(i, null, list);
            TextView title = (TextView) row.findViewById(R.id.txtTitle);
            // Music rows carry their title in line1, not txtTitle; photo and file titles come from
            // the data item and not from the row view.
            title = title != null ? title : (TextView) row.findViewById(R.id.line1);
            titles.add(item instanceof Photo ? ((Photo) item).title
                    : item instanceof FileItem ? ((FileItem) item).getTitle() : title.getText().toString());
        }
        return titles;
    }

    private void tap(AdapterView<?> list, int position) throws InterruptedException {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
    }

    /** Edit mode, tick the rows, Done. */
    private void remove(AdapterView<?> list, int... positions) throws InterruptedException {
        // Edit mode makes taps tick rows instead of opening them, and Done removes the ticked
        // rows.
        activity.findViewById(R.id.btnEdit).performClick();
        settle();
        for (int position : positions) {
            tap(list, position);
        }
        activity.findViewById(R.id.btnDone).performClick();
        settle();
    }

    private long rows(String table) {
        return DatabaseUtils.queryNumEntries(MyApplication.getLDBHelper().getReadableDatabase(), table);
    }

    @Test
    public void photosOpenInTheViewerAndAreRemoved() throws Exception {
        PhotoListHelper helper = new PhotoListHelper(app, MyApplication.getLDBHelper());
        Photo forest = new Photo();
        forest.title = "forest.jpg";
        forest.path = nasPath("Photos/forest.jpg");
        forest.size = new File(hosts.nasRoot, "Photos/forest.jpg").length();
        helper.addFavorite(app, forest);
        // In each test the tab lists items in the order they were starred, so the NAS item comes
        // first.
        toLocal();
        for (Photo p : new Utils(app).getAllImages()) {
            if (p.title.equals("sea.jpg")) {
                helper.addFavorite(app, p);
            }
        }
        download();

        AdapterView<?> grid = open(0, R.id.grid_view);
        assertEquals("[forest.jpg, sea.jpg]", titles(grid).toString());
        tap(grid, 0);
        // The tap starts FullImageViewActivity. The current photo list then holds the downloaded
        // copy's path, not the NAS path.
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullImageViewActivity.class.getName(), viewer.getComponent().getClassName());
        FullImageViewActivity shown = Robolectric.buildActivity(FullImageViewActivity.class, viewer).setup().get();
        assertEquals("forest.jpg", ((TextView) shown.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals(new File(favorites, "forest.jpg").getPath(), NasManager.getInstance().getCurrentPhotoList().get(0).path);

        // Position 1 is the phone photo, so one row stays in photo_table.
        remove(grid, 1);
        assertEquals("[forest.jpg]", titles(grid).toString());
        assertEquals(1, rows("photo_table"));
    }

    @Test
    public void videoTapPlaysThatVideoAndEditModeRemoves() throws Exception {
        VideoListHelper helper = new VideoListHelper(app, MyApplication.getLDBHelper());
        Video trip = new Video();
        trip.title = "trip.mp4";
        trip.path = nasPath("Videos/trip.mp4");
        trip.size = nasFile("Videos/clip.mp4", "Videos/trip.mp4").length();
        helper.addFavorite(app, trip);
        toLocal();
        helper.addFavorite(app, new Utils(app).getAllVideo(app).get(0));
        download();

        AdapterView<?> list = open(1, R.id.listView);
        assertEquals("[trip.mp4, clip.mp4]", titles(list).toString());
        // The NAS video plays from its downloaded copy and the phone video from Movies in the
        // phone folder.
        String[] played = {new File(favorites, "trip.mp4").getPath(), new File(phone, "Movies/clip.mp4").getPath()};
        for (int i = 0; i < 2; i++) {
            tap(list, i);
            Intent play = shadowOf(activity).getNextStartedActivity();
            VideoPlayActivity player = Robolectric.buildActivity(VideoPlayActivity.class, play).setup().get();
            settle();
            assertEquals(played[i], shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoPath());
        }

        remove(list, 0);
        assertEquals("[clip.mp4]", titles(list).toString());
        assertEquals(1, rows("video_table"));
    }

    @Test
    public void musicTapPlaysThroughTheServiceAndEditModeRemovesTheCopy() throws Exception {
        // The playback service is bound for its component so that MusicUtils.sService reaches this
        // instance; it is destroyed at the end of the test.
        ServiceController<MediaPlaybackService> player = Robolectric.buildService(MediaPlaybackService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class),
                player.get().onBind(null));
        MusicObject evening = new MusicObject();
        evening.title = "Evening Tune";
        evening.path = nasPath("Music/evening_tune.mp3");
        evening.size = nasFile("Music/morning_tune.mp3", "Music/evening_tune.mp3").length();
        // MusicListHelper takes the device, so the NAS track is added against nas and the phone
        // track against local.
        MusicListHelper.getInstance().add(nas, evening);
        toLocal();
        BaseDevice local = NasManager.getInstance().getLocalDevice();
        MusicObject morning = local.getTrackCursor(app, null).getMusicObject(0);
        MusicListHelper.getInstance().add(local, morning);
        download();
        // Downloaded music is saved under its title with no extension.
        File copy = new File(favorites, "Evening Tune");
        // ShadowMediaPlayer needs media info for each data source before it can prepare it; here a
        // 600000 ms duration with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getPath()), new ShadowMediaPlayer.MediaInfo(600000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(morning.path), new ShadowMediaPlayer.MediaInfo(600000, 0));

        AdapterView<?> list = open(2, R.id.listview);
        assertEquals("[Evening Tune, " + morning.title + "]", titles(list).toString());
        for (int i = 0; i < 2; i++) {
            tap(list, i);
            // Each tap sets the service's track name to that row's title, and its last change
            // broadcast says it plays.
            assertEquals(titles(list).get(i), MusicUtils.sService.getTrackName());
            assertTrue(Media.playing());
        }

        // Removing both rows empties music_table and deletes the downloaded copy, while the
        // phone's own file stays.
        remove(list, 0, 1);
        assertEquals("[]", titles(list).toString());
        assertEquals(0, rows("music_table"));
        assertFalse(copy.exists());
        assertTrue(new File(morning.path).exists());
        player.destroy();
    }

    @Test
    public void fileTapOpensItAndEditModeRemoves() throws Exception {
        FileListHelper helper = new FileListHelper(app, MyApplication.getLDBHelper());
        File welcome = new File(hosts.nasRoot, "Public/welcome.txt");
        helper.addFavorite(app, new FileItem("welcome.txt", welcome.length(), welcome.lastModified(), "Public/welcome.txt", "fm_file"));
        toLocal();
        File notes = new File(phone, "Documents/notes.txt");
        helper.addFavorite(app, new FileItem("notes.txt", notes.length(), notes.lastModified(), notes.getPath(), "fm_file"));
        download();

        AdapterView<?> list = open(3, R.id.listView);
        assertEquals("[welcome.txt, notes.txt]", titles(list).toString());
        File[] opened = {new File(favorites, "welcome.txt"), notes};
        for (int i = 0; i < 2; i++) {
            // File rows are clicked through their own view rather than performItemClick. Each
            // opens as ACTION_VIEW on a file Uri, the NAS file through its downloaded copy.
            list.getAdapter().getView(i, null, list).performClick();
            settle();
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.fromFile(opened[i]), view.getData());
        }

        // Unlike remove(), this clicks row views directly, as the file rows handle their own
        // clicks.
        activity.findViewById(R.id.btnEdit).performClick();
        list.getAdapter().getView(1, null, list).performClick();
        activity.findViewById(R.id.btnDone).performClick();
        settle();
        assertEquals("[welcome.txt]", titles(list).toString());
        assertEquals(1, rows("file_table"));
    }

    @Test
    public void nasFavoriteShowsOnlyOnceDownloaded() throws Exception {
        new FileListHelper(app, MyApplication.getLDBHelper()).addFavorite(app,
                new FileItem("welcome.txt", new File(hosts.nasRoot, "Public/welcome.txt").length(), 0, "Public/welcome.txt", "fm_file"));
        // Before any download the NAS file's ref_path is null and the tab shows nothing; it
        // appears only after download().
        assertEquals("[]", titles(open(3, R.id.listView)).toString());
        download();
        assertEquals("[welcome.txt]", titles(open(3, R.id.listView)).toString());
    }
}
