package co.mitera.mydlinkaccess.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapterWrapper;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import co.mitera.mydlinkaccess.MainActivity2;
import co.mitera.mydlinkaccess.Media;
import co.mitera.mydlinkaccess.R;
import co.mitera.mydlinkaccess.model.Photo;
import host.StartHost;

/** Test helpers for the Photo section: the local start, taps, and the activity a tap started. */
public class Photos {

    /** The launcher start on the phone's storage. */
    public static MainActivity2 local() throws Exception {
        Media.phone();
        return StartHost.launch(StartHost.launcher());
    }

    public static void settle(Activity activity) throws InterruptedException {
        StartHost.settle(activity.getWindow().getDecorView());
    }

    /** Taps the view with id (the first in the window) and lets what it started settle. */
    public static void tap(Activity activity, int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        settle(activity);
    }

    /** Taps a view whose work is done on the main thread. */
    public static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    public static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    public static void tapItem(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
    }

    /** Taps tab i of the Photo section. */
    public static void tab(MainActivity2 activity, int i) throws InterruptedException {
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(i).performClick();
        settle(activity);
    }

    /** Runs the main looper until the file is there (a transfer in the background wrote it). */
    public static void await(File file) throws InterruptedException {
        for (int i = 0; i < 300 && !file.exists(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        assertTrue(file.getPath(), file.exists());
    }

    /** The titles of the photos a grid shows. */
    public static List<String> titles(AdapterView<?> grid) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            titles.add(((Photo) grid.getAdapter().getItem(i)).title);
        }
        return titles;
    }

    /** The Date tab's day headers as shown, each with its number of photos. */
    public static List<String> days(Activity activity) {
        StickyGridHeadersGridView grid = (StickyGridHeadersGridView) activity.findViewById(R.id.StickyHeaderGridView);
        StickyGridHeadersBaseAdapter days = ((StickyGridHeadersBaseAdapterWrapper) grid.getAdapter()).getWrappedAdapter();
        List<String> headers = new ArrayList<>();
        for (int i = 0; i < days.getNumHeaders(); i++) {
            headers.add(((TextView) days.getHeaderView(i, null, grid).findViewById(R.id.txtDate)).getText() + ": " + days.getCountForHeader(i));
        }
        return headers;
    }

    /**
     * The Map tab's bridge, as GoogleMAP.html uses it (no JavaScript runs here): the page loaded,
     * and was told to redraw once the photos came.
     */
    public static PhotoMapFragment.JavascriptInterfaces mapPage(Activity activity) {
        WebView web = (WebView) activity.findViewById(R.id.webView);
        assertEquals("javascript:refresh()", shadowOf(web).getLastLoadedUrl());
        return (PhotoMapFragment.JavascriptInterfaces) shadowOf(web).getJavascriptInterface("AndroidFunction");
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
