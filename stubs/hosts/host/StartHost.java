/*
 * The start: stands in for the phone that launches the app. It runs MainActivity2 under
 * Robolectric (the app's host here), lets the main looper run until the screen settles,
 * prints the texts on screen and in the drawer, and writes target/screen.png (left: the screen,
 * right: the same screen with the drawer open).
 * Run: mvn -Pstart test; with -Dhandoff=true the outside hosts are started (StandIns) and the
 * companion app hands its session over; the host answers the NAS password prompt as a user would.
 * The phone's storage holds a copy of stubs/data/phone, with the media store stand-in over it.
 * With -Drelay=tcp or -Drelay=http as well, the NAS's LAN address does not answer and the app
 * reaches it through the relay (StandIns.viaRelay).
 */
package host;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import co.mitera.mydlinkaccess.MainActivity2;
import co.mitera.mydlinkaccess.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHost {

    @Test
    public void start() throws Exception {
        StandIns hosts = null;
        try {
            File phone = Environment.getExternalStorageDirectory();
            FileUtils.copyDirectory(new File("stubs/data/phone"), phone);
            MediaStoreStandIn.register(phone);
            MainActivity2 activity;
            if (Boolean.getBoolean("handoff")) {
                hosts = new StandIns(new File("stubs/data/nas"), new File("target/nas"));
                if (System.getProperty("relay") != null) {
                    hosts.viaRelay("http".equals(System.getProperty("relay")));
                }
                activity = handOff(hosts);
            } else {
                activity = launch(launcher());
            }
            show(activity);
        } finally {
            if (hosts != null) {
                hosts.stop();
            }
        }
    }

    /** The intent that the phone's launcher starts the app with. */
    public static Intent launcher() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Starts MainActivity2 with intent and lets the screen settle. */
    public static MainActivity2 launch(Intent intent) throws InterruptedException {
        MainActivity2 activity = Robolectric.buildActivity(MainActivity2.class, intent).setup().get();
        settle(activity.getWindow().getDecorView());
        return activity;
    }

    /**
     * The companion app hands the account's session over; the NAS password prompt is answered as
     * a user would. Returns MainActivity2 showing the NAS.
     */
    public static MainActivity2 handOff(StandIns hosts) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MainActivity2 activity = Robolectric.buildActivity(MainActivity2.class, CompanionStandIn.handOff(app,
                StandIns.EMAIL, StandIns.SITE, StandIns.MYDLINK_ID, hosts.cloud.issueToken(StandIns.EMAIL))).setup().get();
        AlertDialog prompt = awaitDialog(null);
        while (prompt instanceof ProgressDialog) {
            prompt = awaitDialog(prompt);
        }
        System.out.println("=== Prompt: " + shownTexts(prompt.getWindow().getDecorView()) + " ===");
        answer(prompt, StandIns.NAS_PASSWORD);
        settle(activity.getWindow().getDecorView());
        return activity;
    }

    private void show(MainActivity2 activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap closed = draw(root);
        System.out.println("=== Screen ===");
        for (String text : shownTexts(activity.findViewById(R.id.container))) {
            System.out.println(text);
        }
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START, false);
        settle(root);
        System.out.println("=== Drawer ===");
        for (String text : shownTexts(activity.findViewById(R.id.navigation_drawer))) {
            System.out.println(text);
        }
        Bitmap open = draw(root);
        Bitmap both = Bitmap.createBitmap(closed.getWidth() * 2, closed.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(both);
        canvas.drawBitmap(closed, 0, 0, null);
        canvas.drawBitmap(open, closed.getWidth(), 0, null);
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            both.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== Picture: target/screen.png ===");
    }

    /** Waits until the app shows an AlertDialog other than previous, as a user would look for it. */
    public static AlertDialog awaitDialog(Dialog previous) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != previous && latest instanceof AlertDialog && latest.isShowing()) {
                return (AlertDialog) latest;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog came");
    }

    /** Types text into the dialog's field and presses its positive button. */
    public static void answer(AlertDialog dialog, String text) {
        EditText field = find(dialog.getWindow().getDecorView(), EditText.class);
        field.setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Runs the main looper, and what the app's threads post to it, until no progress dialog is
     * up (a dialog that waits for the user ends the wait) and nothing more comes.
     * A device measures the first frame twice (the window is sized after the first measure), so
     * views added while the first one was measured get their size; forceLayout does that here.
     * A device also draws frames all along; one drawn here starts the fades (Glide's cross-fade)
     * that the next idle ends.
     */
    public static void settle(View root) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            idle(100);
            Dialog latest = ShadowDialog.getLatestDialog();
            if (i >= 20 && (latest == null || !latest.isShowing() || !(latest instanceof ProgressDialog))) {
                break;
            }
        }
        forceLayout(root);
        root.requestLayout();
        idle(500);
        draw(root);
        idle(500);
    }

    private static void idle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
    }

    private static void forceLayout(View view) {
        view.forceLayout();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                forceLayout(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    public static Bitmap draw(View root) {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The texts of the visible TextViews (buttons included) under view, in layout order. */
    public static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
