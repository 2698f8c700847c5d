package co.mitera.mydlinkaccess;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.obnonor.mydlinkaccess.TransmissionService;
import com.obnonor.mydlinkaccess.nas.NasManager;
import com.obnonor.mydlinkaccess.nas.cgi.MusicAddToPlaylist;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import co.mitera.mydlinkaccess.music.MediaPlaybackService;
import host.MediaStoreStandIn;
import host.StartHost;

/** Test helpers for the media sections: the phone's media, the section switch, list rows, the player. */
public class Media {

    /** The phone's storage holds a copy of stubs/data/phone with the media store over it; returns that folder. */
    public static File phone() throws Exception {
        File phone = Environment.getExternalStorageDirectory();
        FileUtils.copyDirectory(new File("stubs/data/phone"), phone);
        MediaStoreStandIn.register(phone);
        return phone;
    }

    /** The playback service, bound as Android binds it: an unbind reports no disconnect. */
    public static IMediaPlaybackService player() {
        Application app = RuntimeEnvironment.getApplication();
        IBinder binder = Robolectric.buildService(MediaPlaybackService.class).create().get().onBind(null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlaybackService.class), binder);
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        return IMediaPlaybackService.Stub.asInterface(binder);
    }

    /** Whether the playback service's last change broadcast says that it plays. */
    public static boolean playing() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (MediaPlaybackService.META_CHANGED.equals(sent.get(i).getAction())) {
                return sent.get(i).getBooleanExtra("playing", false);
            }
        }
        return false;
    }

    /** Taps the nav bar's type button times times: Photo, Video, Music, File. */
    public static void next(Activity activity, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            activity.findViewById(R.id.navbar).findViewById(R.id.btnType).performClick();
            StartHost.settle(activity.getWindow().getDecorView());
        }
    }

    /** Taps the on-screen view with this id. */
    public static void tap(Activity activity, int id) throws InterruptedException {
        shown(activity, id).performClick();
        StartHost.settle(activity.getWindow().getDecorView());
    }

    public static void search(Activity activity, String key) throws InterruptedException {
        activity.findViewById(R.id.navbar).findViewById(R.id.btnSearch).performClick();
        ((EditText) activity.findViewById(R.id.editSearch)).setText(key);
        StartHost.settle(activity.getWindow().getDecorView());
    }

    /** The shown texts of each row of the list. */
    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(String.join(" ", StartHost.shownTexts(list.getAdapter().getView(i, null, list))));
        }
        return rows;
    }

    public static void click(ListView list, int row) throws InterruptedException {
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        StartHost.settle(list.getRootView());
    }

    public static boolean starred(ListView list, int row) {
        return list.getAdapter().getView(row, null, list).findViewById(R.id.imgFavorite).getVisibility() == View.VISIBLE;
    }

    /** The view with this id that is on screen (a pager keeps its neighbour pages beside it). */
    public static <T extends View> T shown(Activity activity, int id) {
        View root = activity.getWindow().getDecorView();
        List<View> views = new ArrayList<>();
        collect(root, id, views);
        int[] at = new int[2];
        for (View v : views) {
            v.getLocationOnScreen(at);
            if (v.isShown() && at[0] >= 0 && at[0] < root.getWidth()) {
                return (T) v;
            }
        }
        return null;
    }

    private static void collect(View view, int id, List<View> views) {
        if (view.getId() == id) {
            views.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, views);
            }
        }
    }

    /** The task queued last (the queues are static, so earlier tests' tasks may be there too). */
    public static TransmissionService.Task last(List<TransmissionService.Task> tasks) {
        return tasks.get(tasks.size() - 1);
    }

    /** Shows the music tab: 0 track, 1 artist, 2 album, 3 playlist. */
    public static void tab(Activity activity, int page) throws InterruptedException {
        ((ViewPager) activity.findViewById(R.id.music_pager)).setCurrentItem(page, false);
        StartHost.settle(activity.getWindow().getDecorView());
    }

    /** The title and artist the now-playing strip shows, or nothing when it is hidden. */
    public static List<String> nowPlaying(Activity activity) {
        return StartHost.shownTexts(shown(activity, R.id.nowplaying));
    }

    /** Puts songs in a NAS playlist with the app's own request, as its playlist screens do. */
    public static void playlist(String name, String... paths) throws InterruptedException {
        final boolean[] done = {false};
        new MusicAddToPlaylist(name, new ArrayList<>(Arrays.asList(paths)))
                .setDevice(NasManager.getInstance().getCurrentNasDevice()).send(RuntimeEnvironment.getApplication())
                .getResponse(rsp -> done[0] = true);
        while (!done[0]) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
    }

}
