/*
 * Robolectric tests of the Music section's Track, Artist and Album tabs, selected with Media.tab
 * indices 0, 1 and 2. A test starts either through local, which calls Media.phone() and launches
 * with the given intent, or through nas, which builds StandIns hosts and hands off; both keep
 * Media.player() in player and call Media.next(activity, 2) before returning. Playback is checked
 * through ShadowMediaPlayer, which only opens data sources that were given media info, so playable
 * registers a source before the tap that plays it. The @After method stops hosts only when nas
 * created them.
 */
package co.mitera.mydlinkaccess.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.obnonor.mydlinkaccess.TransmissionService;
import com.obnonor.mydlinkaccess.nas.NasManager;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Collections;
import java.util.List;

import co.mitera.mydlinkaccess.Drawer;
import co.mitera.mydlinkaccess.IMediaPlaybackService;
import co.mitera.mydlinkaccess.MainActivity2;
import co.mitera.mydlinkaccess.Media;
import co.mitera.mydlinkaccess.R;
import co.mitera.mydlinkaccess.favorite.MusicListHelper;
import host.NasStandIn;
import host.StandIns;
import host.StartHost;

/** The Music section's Track, Artist and Album tabs on the phone's own storage and on the NAS stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandIns hosts;
    /**
     * Lets tests read the current audio id after the list changes.
     */
    private IMediaPlaybackService player;

    @After
    public void stopHosts() {
        // Null when the test only used local.
        if (hosts != null) {
            hosts.stop();
        }
    }

    private MainActivity2 local(Intent launch) throws Exception {
        // Runs before the player and the launch; a test also uses Media.phone()'s return value as
        // the folder holding Music/morning_tune.mp3.
        Media.phone();
        player = Media.player();
        MainActivity2 activity = StartHost.launch(launch);
        Media.next(activity, 2);
        return activity;
    }

    private MainActivity2 nas() throws Exception {
        hosts = new StandIns(new File("stubs/data/nas"), folder.getRoot());
        player = Media.player();
        MainActivity2 activity = StartHost.handOff(hosts);
        Media.next(activity, 2);
        return activity;
    }

    /** The player can open path (a local song's media store URI or the NAS's stream URL) and nothing else. */
    private static void playable(String path) {
        // MediaInfo(3600000, 0) gives a one-hour duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3600000, 0));
    }

    private static String nasUrl(String song) {
        // Builds the stream URL with the current NAS device's getPath from the volume-relative
        // path VOLUME + "/Music/" + song.
        return NasManager.getInstance().getCurrentNasDevice().getPath(NasStandIn.VOLUME + "/Music/" + song);
    }

    private static ListView list(Activity activity) {
        return Media.shown(activity, R.id.listview);
    }

    private static void select(Activity activity, int row) throws Exception {
        Media.tap(activity, R.id.btnEdit);
        Media.click(list(activity), row);
    }

    @Test
    public void localTracksListSearchAndPlayFromTheTappedTrack() throws Exception {
        MainActivity2 activity = local(StartHost.launcher());
        // A track row reads title, artist " - " album, then duration; Morning Tune lasts 0:02.
        assertEquals("[Morning Tune The Stand-ins - Sample Songs 0:02]", Media.rows(list(activity)).toString());
        Media.search(activity, "zz");
        assertEquals(0, list(activity).getCount());
        // "zz" matches nothing, while "sample" finds the track through its album "Sample Songs",
        // so search looks beyond the title.
        Media.search(activity, "sample");
        assertEquals("[Morning Tune The Stand-ins - Sample Songs 0:02]", Media.rows(list(activity)).toString());

        // The media store URI is built from the row's adapter item id and must be registered
        // before the click that plays it.
        playable("content://media/external/audio/media/" + list(activity).getAdapter().getItemId(0));
        Media.click(list(activity), 0);
        assertTrue(Media.playing());
        assertEquals("[Morning Tune, The Stand-ins]", Media.nowPlaying(activity).toString());
    }

    @Test
    public void localEditModeStarsUploadsDeletesWithItsFavouriteAndHasNoAddTo() throws Exception {
        File song = new File(Media.phone(), "Music/morning_tune.mp3");
        MainActivity2 activity = nas();
        // The test begins on the NAS, where Edit shows Add to, then opens the drawer and picks
        // entry 1; after that the rows are the phone's tracks, where Add to is gone and a selected
        // track uploads.
        Media.tap(activity, R.id.btnEdit);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnAddTo).getVisibility());
        Media.tap(activity, R.id.btnLeft);
        Drawer.tap(activity, 1);
        StartHost.settle(activity.getWindow().getDecorView());
        Media.next(activity, 2);

        select(activity, 0);
        assertEquals(View.GONE, activity.findViewById(R.id.btnAddTo).getVisibility());
        Media.tap(activity, R.id.btnStar);
        assertTrue(Media.starred(list(activity), 0));

        select(activity, 0);
        Media.tap(activity, R.id.btnTrans);
        // Media.last picks the newest upload task: the phone file goes to the NAS's Music folder.
        TransmissionService.Task upload = Media.last(TransmissionService.getUploadTasks());
        assertEquals(song.getPath(), upload.localPath);
        assertEquals(NasStandIn.VOLUME + "/Music", upload.remotePath);

        Media.search(activity, "tune");
        // Search then cancel restores the full list before row 0 is selected again.
        Media.tap(activity, R.id.btnSearchCancel);
        select(activity, 0);
        Media.tap(activity, R.id.btnDelete);
        Media.tap(activity, R.id.btnConfirm);
        assertFalse(song.exists());
        // The delete removes both the file and its MusicListHelper entry for the local device, and
        // a fresh search finds nothing.
        assertFalse(MusicListHelper.getInstance().contains(NasManager.getInstance().getLocalDevice(), song.getName()));
        Media.search(activity, "tune");
        assertEquals(0, list(activity).getCount());
    }

    @Test
    public void nasEditModeStarsDownloadsAddsToAPlaylistAndDeletes() throws Exception {
        MainActivity2 activity = nas();
        // Seeds a playlist "Mix" holding evening_tune on the NAS.
        Media.playlist("Mix", NasStandIn.VOLUME + "/Music/evening_tune.mp3");

        select(activity, 1);
        Media.tap(activity, R.id.btnStar);
        assertTrue(Media.starred(list(activity), 1));

        select(activity, 1);
        Media.tap(activity, R.id.btnTrans);
        TransmissionService.Task download = Media.last(TransmissionService.getDownloadTasks());
        // Row 1 is morning_tune, since Evening Tune sorts first; the download keeps the
        // Music/morning_tune.mp3 subpath locally.
        assertEquals(NasStandIn.VOLUME + "/Music/morning_tune.mp3", download.remotePath);
        assertTrue(download.localPath.endsWith("/Music/morning_tune.mp3"));

        select(activity, 1);
        Media.tap(activity, R.id.btnAddTo);
        // Add to lists the playlists with their track counts; choosing Mix adds the selected
        // track.
        assertEquals("[Mix 1 tracks]", Media.rows((ListView) activity.findViewById(R.id.list)).toString());
        Media.click((ListView) activity.findViewById(R.id.list), 0);
        Media.tab(activity, 3);
        // The Playlist tab now shows Mix with 2 tracks, and inside it row 1 keeps its star.
        assertEquals("[Mix 2 tracks]", Media.rows(Media.shown(activity, R.id.list)).toString());
        Media.click(Media.shown(activity, R.id.list), 0);
        assertTrue(Media.starred(list(activity), 1));
        Media.tap(activity, R.id.btnBack);

        Media.tab(activity, 0);
        select(activity, 0);
        Media.tap(activity, R.id.btnDelete);
        Media.tap(activity, R.id.btnConfirm);
        // The NAS files live under the temporary folder, so the delete is checked there.
        assertFalse(new File(folder.getRoot(), "Music/evening_tune.mp3").exists());
        assertEquals("[Morning Tune The Stand-ins - Sample Songs 0:02]", Media.rows(list(activity)).toString());
    }

    @Test
    public void localDeletingAnEarlierQueuedTrackKeepsTheLaterOnePlaying() throws Exception {
        // A second local track is copied in before launch; by title, Evening Tune becomes row 0
        // and Morning Tune row 1.
        FileUtils.copyFile(new File("stubs/data/nas/Music/evening_tune.mp3"), new File(Media.phone(), "Music/evening_tune.mp3"));
        MainActivity2 activity = local(StartHost.launcher());
        assertEquals("[Evening Tune The Stand-ins - More Samples 1:02:05, Morning Tune The Stand-ins - Sample Songs 0:02]",
                Media.rows(list(activity)).toString());
        // Morning Tune's id is kept before the delete; removing the earlier row must leave the
        // player on this id and still playing.
        long morning = list(activity).getAdapter().getItemId(1);
        playable("content://media/external/audio/media/" + morning);
        Media.click(list(activity), 1);
        assertTrue(Media.playing());

        select(activity, 0);
        Media.tap(activity, R.id.btnDelete);
        Media.tap(activity, R.id.btnConfirm);
        assertEquals("[Morning Tune The Stand-ins - Sample Songs 0:02]", Media.rows(list(activity)).toString());
        assertEquals(morning, player.getAudioId());
        assertTrue(Media.playing());
    }

    @Test
    public void localArtistAndAlbumTabsListTheirTracksAndPlay() throws Exception {
        MainActivity2 activity = local(StartHost.launcher());
        Media.tab(activity, 1);
        // An artist row shows the name, album count and track count.
        assertEquals("[The Stand-ins 1 albums, 1 tracks]", Media.rows(list(activity)).toString());
        Media.click(list(activity), 0);
        assertEquals("[Morning Tune The Stand-ins - Sample Songs 0:02]", Media.rows(list(activity)).toString());

        Media.tab(activity, 2);
        assertEquals("[Sample Songs The Stand-ins]", Media.rows(list(activity)).toString());
        Media.click(list(activity), 0);
        playable("content://media/external/audio/media/" + list(activity).getAdapter().getItemId(0));
        Media.click(list(activity), 0);
        assertTrue(Media.playing());
        assertEquals("[Morning Tune, The Stand-ins]", Media.nowPlaying(activity).toString());
    }

    @Test
    public void nasArtistListsEveryAlbumsTracksEachTimeAndAlbumPlays() throws Exception {
        MainActivity2 activity = nas();
        Media.tab(activity, 1);
        // On the NAS an artist row shows only the name.
        assertEquals("[The Stand-ins]", Media.rows(list(activity)).toString());
        // Opening the artist twice checks that each visit lists tracks from both albums; the rows
        // are sorted because their order is not fixed.
        for (int i = 0; i < 2; i++) {
            Media.click(list(activity), 0);
            List<String> tracks = Media.rows(list(activity));
            Collections.sort(tracks);
            assertEquals("[Evening Tune The Stand-ins - More Samples 1:02:05, Morning Tune The Stand-ins - Sample Songs 0:02]",
                    tracks.toString());
            Media.tap(activity, R.id.btnBack);
        }

        Media.tab(activity, 2);
        assertEquals("[More Samples The Stand-ins, Sample Songs The Stand-ins]", Media.rows(list(activity)).toString());
        // Albums are listed by name, so row 1 is Sample Songs, holding Morning Tune only.
        Media.click(list(activity), 1);
        assertEquals("[Morning Tune The Stand-ins - Sample Songs 0:02]", Media.rows(list(activity)).toString());
        playable(nasUrl("morning_tune.mp3"));
        Media.click(list(activity), 0);
        assertTrue(Media.playing());
        assertEquals("[Morning Tune, The Stand-ins]", Media.nowPlaying(activity).toString());
    }

    @Test
    public void autoshuffleExtraPlaysTheTracksShuffled() throws Exception {
        // A provider makes every source playable, since the shuffle picks the track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        // The "autoshuffle" extra is the string "true"; an audio id other than -1 means a track
        // was loaded at launch without a tap, and the only local track is Morning Tune.
        MainActivity2 activity = local(StartHost.launcher().putExtra("autoshuffle", "true"));
        assertNotEquals(-1, player.getAudioId());
        assertTrue(Media.playing());
        assertEquals("[Morning Tune, The Stand-ins]", Media.nowPlaying(activity).toString());
    }
}
