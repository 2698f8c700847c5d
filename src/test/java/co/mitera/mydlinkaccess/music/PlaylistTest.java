/*
 * Robolectric tests of the Music section's Playlist tab (Media.tab index 3) against NAS hosts.
 * Before each test the StandIns hosts are built from stubs/data/nas in a temporary folder,
 * Media.player() is called, the activity is handed off and Media.next(activity, 2) runs; after
 * each test the hosts stop. Playlists are seeded with Media.playlist from a name and
 * volume-relative track paths, and screens are read with Media.rows on R.id.list for playlists or
 * R.id.listview for a playlist's tracks.
 */
package co.mitera.mydlinkaccess.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.obnonor.mydlinkaccess.nas.NasManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import co.mitera.mydlinkaccess.Drawer;
import co.mitera.mydlinkaccess.MainActivity2;
import co.mitera.mydlinkaccess.Media;
import co.mitera.mydlinkaccess.R;
import host.NasStandIn;
import host.StandIns;
import host.StartHost;

/** The Music section's Playlist tab on the NAS stand-in, which holds the playlists. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Volume-relative paths; getPath turns MORNING into the URL the player opens.
     */
    private static final String MORNING = NasStandIn.VOLUME + "/Music/morning_tune.mp3";
    private static final String EVENING = NasStandIn.VOLUME + "/Music/evening_tune.mp3";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandIns hosts;
    private MainActivity2 activity;

    @Before
    public void openMusicOnTheNas() throws Exception {
        hosts = new StandIns(new File("stubs/data/nas"), folder.getRoot());
        Media.player();
        activity = StartHost.handOff(hosts);
        Media.next(activity, 2);
    }

    @After
    public void stopHosts() {
        hosts.stop();
    }

    private ListView list(int id) {
        return Media.shown(activity, id);
    }

    @Test
    public void createRefusesBadNamesThenAddsTheTickedSongs() throws Exception {
        Media.tab(activity, 3);
        Media.tap(activity, R.id.create_playlist_layout);
        AlertDialog ask = Drawer.next(null);
        // Refused in turn: a "/", an "&", a leading ".", a trailing ".", and a 17-character name;
        // each leaves the dialog open. "Road trip" with its space is accepted.
        for (String bad : new String[] {"a/b", "a&b", ".mix", "mix.", "seventeen-bytes-x"}) {
            StartHost.answer(ask, bad);
            assertTrue(bad, ask.isShowing());
        }
        StartHost.answer(ask, "Road trip");
        StartHost.settle(activity.getWindow().getDecorView());

        // After the name is accepted, both NAS songs are offered; ticking rows 0 and 1 and
        // confirming fills the new playlist.
        assertEquals(2, list(R.id.listview).getCount());
        Media.click(list(R.id.listview), 0);
        Media.click(list(R.id.listview), 1);
        Media.tap(activity, R.id.btnConfirm);
        Media.tab(activity, 3);
        assertEquals("[Road trip 2 tracks]", Media.rows(list(R.id.list)).toString());
    }

    @Test
    public void searchOpensTheShownPlaylistWithItsDurationsPlaysAndRemovesATrack() throws Exception {
        Media.playlist("Evening", MORNING);
        Media.playlist("Morning mix", EVENING, MORNING);
        Media.tab(activity, 3);
        // Playlists are listed by name with their track counts.
        assertEquals("[Evening 1 tracks, Morning mix 2 tracks]", Media.rows(list(R.id.list)).toString());
        Media.search(activity, "mix");
        assertEquals("[Morning mix 2 tracks]", Media.rows(list(R.id.list)).toString());

        Media.click(list(R.id.list), 0);
        assertEquals("Morning mix", ((TextView) Media.shown(activity, R.id.line1)).getText().toString());
        // Opening a playlist shows its name in line1 and each track with its duration, 1:02:05 for
        // Evening Tune.
        assertEquals("[Evening Tune The Stand-ins - More Samples 1:02:05, Morning Tune The Stand-ins - Sample Songs 0:02]",
                Media.rows(list(R.id.listview)).toString());
        // The stream URL for MORNING is registered before row 1 is tapped to play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(NasManager.getInstance().getCurrentNasDevice().getPath(MORNING)),
                new ShadowMediaPlayer.MediaInfo(3600000, 0));
        Media.click(list(R.id.listview), 1);
        assertEquals("[Morning Tune, The Stand-ins]", Media.nowPlaying(activity).toString());

        Media.tap(activity, R.id.btnEdit);
        // In edit mode, ticking row 0 (Evening Tune) and confirming removes it from the playlist
        // only.
        Media.click(list(R.id.listview), 0);
        Media.tap(activity, R.id.btnConfirm);
        assertEquals("[Morning Tune The Stand-ins - Sample Songs 0:02]", Media.rows(list(R.id.listview)).toString());
    }

    @Test
    public void editModeDeletesTheTickedPlaylistsAlsoAfterTheListReloads() throws Exception {
        Media.playlist("Evening", MORNING);
        Media.playlist("Morning mix", EVENING, MORNING);
        Media.tab(activity, 3);
        Media.tap(activity, R.id.btnEdit);
        // The NAS's content changes while the list is in edit mode, as when an upload to it ends.
        NasManager.getInstance().getCurrentNasDevice().flushData(false, null);
        StartHost.settle(activity.getWindow().getDecorView());

        // The tick is made after the reload, and Evening is the playlist deleted, so the ticked
        // row must map onto the reloaded list.
        Media.click(list(R.id.list), 0);
        Media.tap(activity, R.id.btnConfirm);
        assertEquals("[Morning mix 2 tracks]", Media.rows(list(R.id.list)).toString());
    }
}
