package co.mitera.mydlinkaccess;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import co.mitera.mydlinkaccess.music.MediaPlaybackService;
import host.MediaStoreStandIn;
import host.StartHost;

/** Test helpers for the Video and Music sections: the phone's media, the section switch, list rows, the player. */
public class Media {

    /** The phone's storage holds a copy of stubs/data/phone with the media store over it; returns that folder. */
    public static File phone() throws Exception {
        File phone = Environment.getExternalStorageDirectory();
        FileUtils.copyDirectory(new File("stubs/data/phone"), phone);
        MediaStoreStandIn.register(phone);
        return phone;
    }

    /** The playback service, bound as Android would bind it for the music screens. */
    public static MediaPlaybackService player() {
        Context app = RuntimeEnvironment.getApplication();
        MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlaybackService.class), service.onBind(null));
        return service;
    }

    /** Taps the nav bar's type button times times: Photo, Video, Music, File. */
    public static void next(Activity activity, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            activity.findViewById(R.id.navbar).findViewById(R.id.btnType).performClick();
            StartHost.settle(activity.getWindow().getDecorView());
        }
    }

    public static void tap(Activity activity, int id) throws InterruptedException {
        activity.findViewById(id).performClick();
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

    public static boolean starred(ListView list, int row) {
        return list.getAdapter().getView(row, null, list).findViewById(R.id.imgFavorite).getVisibility() == View.VISIBLE;
    }

    public static void click(ListView list, int row) throws InterruptedException {
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        StartHost.settle(list.getRootView());
    }
}
