/*
 * Starts the app from the launcher intent and checks its first screen: the Photo fragment is
 * visible, the nav bar reads Local with its search, edit and type buttons shown, the tab strip
 * holds three tabs, and the drawer lists the local rows. Robolectric's setup runs the activity
 * through to resumed, and the main looper is then idled so posted work has finished before any
 * view is read.
 */
package co.mitera.mydlinkaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import host.StartHost;

/** The launcher start: the Photo section of the phone's own storage and the drawer. */
@RunWith(RobolectricTestRunner.class)
public class MainActivity2Test {

    @Test
    public void launcherShowsLocalPhotosAndDrawer() {
        Intent launch = StartHost.launcher();
        assertEquals(MainActivity2.class.getName(), launch.getComponent().getClassName());

        MainActivity2 activity = Robolectric.buildActivity(MainActivity2.class, launch).setup().get();
        ShadowLooper.idleMainLooper();

        assertTrue(activity.getFragmentManager().findFragmentByTag(MainActivity2.FRAG_TAG_PHOTO).isVisible());
        View navbar = activity.findViewById(R.id.navbar);
        assertEquals("Local", ((TextView) navbar.findViewById(R.id.navbar_title)).getText().toString());
        for (int id : new int[] {R.id.btnSearch, R.id.btnEdit, R.id.btnType}) {
            assertTrue(navbar.findViewById(id).isShown());
        }
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) activity.findViewById(R.id.tabs);
        // The tab strip's first child is the LinearLayout holding one view per tab, so its child
        // count is the number of tabs.
        assertEquals(3, ((LinearLayout) tabs.getChildAt(0)).getChildCount());

        ListView drawer = (ListView) activity.mNavigationDrawerFragment.getView();
        List<String> rows = new ArrayList<>();
        // Starts at 1 to leave out the first row, which the other drawer tests show is the account
        // row.
        for (int i = 1; i < drawer.getAdapter().getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            rows.add(((TextView) row.findViewById(R.id.txtTitle)).getText().toString());
        }
        assertEquals("[Local, Favorite, Transmission, NAS devices]", rows.toString());
    }
}
