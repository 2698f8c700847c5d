package co.mitera.mydlinkaccess.photo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import co.mitera.mydlinkaccess.MainActivity2;
import co.mitera.mydlinkaccess.R;
import co.mitera.mydlinkaccess.model.Photo;
import host.MediaStoreStandIn;
import host.StartHost;

/** Test helpers for the Photo section: the local start, taps, and the activity a tap started. */
public class Photos {

    /** The launcher start over a copy of stubs/data/phone in the phone's storage. */
    public static MainActivity2 local() throws Exception {
        File phone = Environment.getExternalStorageDirectory();
        FileUtils.copyDirectory(new File("stubs/data/phone"), phone);
        MediaStoreStandIn.register(phone);
        Context app = RuntimeEnvironment.getApplication();
        return StartHost.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    public static void settle(Activity activity) throws InterruptedException {
        StartHost.settle(activity.getWindow().getDecorView());
    }

    /** Taps the view with id (the first in the window) and lets the screen settle. */
    public static void tap(Activity activity, int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        settle(activity);
    }

    /** Taps tab i of the Photo section. */
    public static void tab(MainActivity2 activity, int i) throws InterruptedException {
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(i).performClick();
        settle(activity);
    }

    public static void tapItem(Activity activity, AdapterView<?> list, int position) throws InterruptedException {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle(activity);
    }

    /** The titles of the photos a grid shows. */
    public static List<String> titles(AdapterView<?> grid) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            titles.add(((Photo) grid.getAdapter().getItem(i)).title);
        }
        return titles;
    }

    /** Starts the activity that from started, as Android would (from is paused), and lets it settle. */
    public static <T extends Activity> T started(Activity from, Class<T> type) throws InterruptedException {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(from);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle(activity);
        return activity;
    }
}
