package co.mitera.mydlinkaccess.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapterWrapper;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import co.mitera.mydlinkaccess.MainActivity2;
import co.mitera.mydlinkaccess.R;
import co.mitera.mydlinkaccess.SquareImageView;
import host.StandIns;
import host.StartHost;

/** The Photo section on the NAS stand-in, reached through the companion hand-off. */
@RunWith(RobolectricTestRunner.class)
public class NasPhotoTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandIns hosts;

    @After
    public void stopHosts() {
        hosts.stop();
    }

    private MainActivity2 start() throws Exception {
        hosts = new StandIns(new File("stubs/data/nas"), folder.getRoot());
        // A second photo of the same day as forest.jpg.
        FileUtils.copyFile(new File(hosts.nasRoot, "Photos/forest.jpg"), new File(hosts.nasRoot, "Photos/forest2.jpg"));
        return StartHost.handOff(hosts);
    }

    private static void cells(View view, List<View> found) {
        if (view instanceof SquareImageView) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                cells(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    @Test
    public void byDateGroupsDaysNewestFirstAndTheViewerShowsAndDeletesWithinTheDay() throws Exception {
        MainActivity2 activity = start();
        Photos.tab(activity, 1);
        StickyGridHeadersGridView grid = (StickyGridHeadersGridView) activity.findViewById(R.id.StickyHeaderGridView);
        StickyGridHeadersBaseAdapter days = ((StickyGridHeadersBaseAdapterWrapper) grid.getAdapter()).getWrappedAdapter();
        List<String> headers = new ArrayList<>();
        for (int i = 0; i < days.getNumHeaders(); i++) {
            headers.add(((TextView) days.getHeaderView(i, null, grid).findViewById(R.id.txtDate)).getText() + ": " + days.getCountForHeader(i));
        }
        assertEquals("[January 2, 2024: 2, May 14, 2023: 1, August 20, 2022: 1]", headers.toString());

        List<View> cells = new ArrayList<>();
        cells(grid, cells);
        cells.get(1).performClick();
        FullImageViewActivity viewer = Photos.started(activity, FullImageViewActivity.class);
        TextView title = (TextView) viewer.findViewById(R.id.txtTitle);
        assertEquals("forest2.jpg", title.getText().toString());

        Photos.tap(viewer, R.id.btnRename);
        Photos.tap(viewer, R.id.btnDelete);
        Photos.tap(viewer, R.id.btnConfirm);
        assertFalse(new File(hosts.nasRoot, "Photos/forest2.jpg").exists());
        assertEquals("forest.jpg", title.getText().toString());
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.pager)).getAdapter().getCount());
    }
}
