/*
 * Exercises the Video section under Robolectric, both on files in the emulated phone storage and
 * on NAS hosts started through StandIns with the temporary folder as their root. The helpers open
 * the main activity and call Media.next to reach the section, then drive taps on its list. They
 * follow each started intent by building the next activity from it: list, then detail, then
 * player, or the share chooser. The hosts field is set by nas() or by a test, and stopHosts stops
 * it after each test; the tests expect NAS files such as Videos/clip.mp4 under the temporary
 * folder.
 */
package co.mitera.mydlinkaccess.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.VideoView;

import com.obnonor.mydlinkaccess.TransmissionService;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import co.mitera.mydlinkaccess.Drawer;
import co.mitera.mydlinkaccess.MainActivity2;
import co.mitera.mydlinkaccess.Media;
import co.mitera.mydlinkaccess.R;
import host.StandIns;
import host.StartHost;

/** The Video section on the phone's own storage and on the NAS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Stays null in tests that use only the phone's storage.
     */
    private StandIns hosts;

    @After
    public void stopHosts() {
        // Without this check, @After would throw in the local-only tests that never create hosts.
        if (hosts != null) {
            hosts.stop();
        }
    }

    private MainActivity2 nas() throws Exception {
        hosts = new StandIns(new File("stubs/data/nas"), folder.getRoot());
        // handOff returns the main activity already switched to the NAS, so Media.next lands on
        // the NAS's Video list.
        MainActivity2 activity = StartHost.handOff(hosts);
        Media.next(activity, 1);
        return activity;
    }

    /** A tap on the row opens the detail pager, which starts the player; returns what it plays. */
    private static String play(Activity activity, int row) throws Exception {
        // Each activity is built from the intent its predecessor started, and
        // getNextStartedActivity takes that intent off the queue, so every step reads a fresh
        // start.
        Media.click((ListView) activity.findViewById(R.id.listView), row);
        VideoDetailActivity detail = Robolectric.buildActivity(VideoDetailActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        VideoPlayActivity player = Robolectric.buildActivity(VideoPlayActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        // Runs the player's pending view work, so the VideoView has its path set before
        // getVideoPath reads it.
        StartHost.settle(player.getWindow().getDecorView());
        return shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoPath();
    }

    /** The file of the share chooser the activity started last. */
    private static File shared(Activity activity) {
        // The started activity is a chooser: its EXTRA_INTENT carries the send intent, whose
        // EXTRA_STREAM Uri path becomes the returned File; for NAS items that file is the
        // downloaded copy.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        return new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }

    private static void selectFirst(Activity activity) throws Exception {
        // btnEdit enters edit mode and row 0 is then selected; the edit tests repeat this before
        // every action rather than doing it once.
        Media.tap(activity, R.id.btnEdit);
        Media.click((ListView) activity.findViewById(R.id.listView), 0);
    }

    @Test
    public void localVideosListWithDurationSearchAndPlayTheFile() throws Exception {
        File phone = Media.phone();
        MainActivity2 activity = StartHost.launch(StartHost.launcher());
        Media.next(activity, 1);
        ListView list = (ListView) activity.findViewById(R.id.listView);
        // Each row reads "title duration"; clip.mp4 is listed with 00:02.
        assertEquals("[clip.mp4 00:02]", Media.rows(list).toString());

        // "zz" matches nothing, while "CLI" still finds clip.mp4, so search does not depend on
        // letter case.
        Media.search(activity, "zz");
        assertEquals(0, Media.rows((ListView) activity.findViewById(R.id.listView)).size());
        Media.search(activity, "CLI");
        assertEquals("[clip.mp4 00:02]", Media.rows((ListView) activity.findViewById(R.id.listView)).toString());

        assertEquals(new File(phone, "Movies/clip.mp4").getPath(), play(activity, 0));
    }

    /** The phone's storage with three videos, on the launcher start's Video section. */
    private static MainActivity2 threeLocalVideos() throws Exception {
        File movies = new File(Media.phone(), "Movies");
        // Two copies of clip.mp4 under new names give three videos, all 00:02 long.
        FileUtils.copyFile(new File(movies, "clip.mp4"), new File(movies, "harbour_walk.mp4"));
        FileUtils.copyFile(new File(movies, "clip.mp4"), new File(movies, "night_market.mp4"));
        MainActivity2 activity = StartHost.launch(StartHost.launcher());
        Media.next(activity, 1);
        return activity;
    }

    @Test
    public void localSearchHitPlaysThatVideo() throws Exception {
        MainActivity2 activity = threeLocalVideos();
        // The last video of the whole list, which is the first and only row of its search.
        String last = Media.rows((ListView) activity.findViewById(R.id.listView)).get(2).split(" ")[0];
        Media.search(activity, last);
        assertEquals("[" + last + " 00:02]", Media.rows((ListView) activity.findViewById(R.id.listView)).toString());
        // The expected path comes from Environment's external storage directory, where the Movies
        // files are listed from.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Movies/" + last).getPath(), play(activity, 0));
    }

    @Test
    public void localDeleteAfterACancelledSearchListsTheRestOnce() throws Exception {
        MainActivity2 activity = threeLocalVideos();
        Media.search(activity, "harbour");
        // Cancelling the search has to bring back all three rows, not just the single harbour hit.
        Media.tap(activity, R.id.btnSearchCancel);
        ListView list = (ListView) activity.findViewById(R.id.listView);
        List<String> rest = Media.rows(list);
        assertEquals(3, rest.size());
        // rest now holds the rows expected after row 0 is deleted; comparing the whole list also
        // catches a row shown twice.
        rest.remove(0);

        selectFirst(activity);
        Media.tap(activity, R.id.btnDelete);
        Media.tap(activity, R.id.btnConfirm);
        assertEquals(rest, Media.rows((ListView) activity.findViewById(R.id.listView)));
    }

    @Test
    public void nasVideosPageOnScrollAndPlayTheNasUrl() throws Exception {
        // 150 copies in Public plus clip.mp4 in Videos: the first page holds exactly 150 rows
        // without clip.mp4, and only after scrolling does clip.mp4 appear at index 150.
        for (int i = 0; i < 150; i++) {
            FileUtils.copyFile(new File("stubs/data/nas/Videos/clip.mp4"), new File(folder.getRoot(), "Public/copy" + i + ".mp4"));
        }
        MainActivity2 activity = nas();
        ListView list = (ListView) activity.findViewById(R.id.listView);
        assertEquals(150, list.getAdapter().getCount());
        assertFalse(Media.rows(list).contains("clip.mp4 00:02"));
        // Selecting the last loaded row (149) triggers loading the next page; settle lets that
        // load finish before the rows are read.
        list.setSelection(149);
        StartHost.settle(list);
        assertEquals("clip.mp4 00:02", Media.rows(list).get(150));

        // For a NAS row the player gets a URL, so its bytes are fetched and compared with the file
        // under the temporary root.
        String url = play(activity, 150);
        assertArrayEquals(Files.readAllBytes(new File(folder.getRoot(), "Videos/clip.mp4").toPath()),
                IOUtils.toByteArray(new URL(url)));
    }

    @Test
    public void localEditModeStarsSharesUploadsAndDeletes() throws Exception {
        File clip = new File(Media.phone(), "Movies/clip.mp4");
        // Hosts run here so an upload has a NAS target, while the clip being starred, shared,
        // uploaded and deleted is the local Movies/clip.mp4.
        hosts = new StandIns(new File("stubs/data/nas"), folder.getRoot());
        MainActivity2 activity = StartHost.handOff(hosts);
        Drawer.tap(activity, 1);
        // Lets the drawer's switch finish before the Video section is opened.
        StartHost.settle(activity.getWindow().getDecorView());
        Media.next(activity, 1);
        ListView list = (ListView) activity.findViewById(R.id.listView);

        selectFirst(activity);
        Media.tap(activity, R.id.btnStar);
        assertTrue(Media.starred(list, 0));

        selectFirst(activity);
        Media.tap(activity, R.id.btnShare);
        assertEquals(clip, shared(activity));

        selectFirst(activity);
        Media.tap(activity, R.id.btnTrans);
        // Media.last picks the newest upload task, the one this tap queued.
        TransmissionService.Task upload = Media.last(TransmissionService.getUploadTasks());
        assertEquals(clip.getPath(), upload.localPath);
        // The expected remote folder is the volume's Music folder.
        assertEquals("/mnt/HD/HD_a2/Music", upload.remotePath);

        selectFirst(activity);
        Media.tap(activity, R.id.btnDelete);
        Media.tap(activity, R.id.btnConfirm);
        assertFalse(clip.exists());
        // clip.mp4 is the only local video, so after deleting it the list is empty.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void nasEditModeSharesTheDownloadStarsDownloadsAndDeletes() throws Exception {
        MainActivity2 activity = nas();
        File clip = new File(folder.getRoot(), "Videos/clip.mp4");
        ListView list = (ListView) activity.findViewById(R.id.listView);

        selectFirst(activity);
        Media.tap(activity, R.id.btnShare);
        // Sharing a NAS item first downloads it, so the shared file must hold the same bytes as
        // the NAS copy.
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(shared(activity).toPath()));

        selectFirst(activity);
        Media.tap(activity, R.id.btnStar);
        assertTrue(Media.starred(list, 0));

        selectFirst(activity);
        Media.tap(activity, R.id.btnTrans);
        TransmissionService.Task download = Media.last(TransmissionService.getDownloadTasks());
        assertEquals("/mnt/HD/HD_a2/Videos/clip.mp4", download.remotePath);
        // The download is headed for a Movies folder on the phone, matched by suffix since the
        // storage root varies.
        assertTrue(download.localPath.endsWith("/Movies/clip.mp4"));

        selectFirst(activity);
        Media.tap(activity, R.id.btnDelete);
        Media.tap(activity, R.id.btnConfirm);
        assertFalse(clip.exists());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void nasDetailScreenStarsSharesTheDownloadAndDeletes() throws Exception {
        MainActivity2 activity = nas();
        File clip = new File(folder.getRoot(), "Videos/clip.mp4");
        Media.click((ListView) activity.findViewById(R.id.listView), 0);
        VideoDetailActivity detail = Robolectric.buildActivity(VideoDetailActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // Takes the player intent off the queue so that shared(detail) later reads the share
        // chooser, not the player.
        shadowOf(detail).getNextStartedActivity(); // the player it starts

        Media.tap(detail, R.id.btnStar);
        // Star state is read from the resource id the button's drawable was created from.
        assertEquals(R.drawable.func_fav_on, shadowOf(((ImageButton) detail.findViewById(R.id.btnStar))
                .getDrawable()).getCreatedFromResId());

        Media.tap(detail, R.id.btnShare);
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(shared(detail).toPath()));

        Media.tap(detail, R.id.btnDelete);
        Media.tap(detail, R.id.btnConfirm);
        assertFalse(clip.exists());
    }
}
