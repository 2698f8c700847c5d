/*
 * Binds the navbar, editNavbar and tabs views from the source into TabFragment's three protected
 * fields. reset sets them back to null. findRequiredView fails when a view is missing, and names
 * the field in its message.
 */
package co.mitera.mydlinkaccess.widget;

import android.view.View;

import butterknife.ButterKnife;

import co.mitera.mydlinkaccess.R;

import com.astuetz.PagerSlidingTabStrip;

public class TabFragment$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final co.mitera.mydlinkaccess.widget.TabFragment target, Object source) {
        View view;

        view = finder.findRequiredView(source, R.id.navbar, "field 'mNavBar'");
        target.mNavBar = (co.mitera.mydlinkaccess.widget.NavBar) view;

        view = finder.findRequiredView(source, R.id.editNavbar, "field 'mEditNavBar'");
        target.mEditNavBar = (co.mitera.mydlinkaccess.widget.NavBar) view;

        view = finder.findRequiredView(source, R.id.tabs, "field 'mTab'");
        target.mTab = (PagerSlidingTabStrip) view;
    }

    /**
     * Only the three injected fields are cleared; mPager and the search views are left as they
     * are.
     */
    public static void reset(co.mitera.mydlinkaccess.widget.TabFragment target) {
        target.mNavBar = null;
        target.mEditNavBar = null;
        target.mTab = null;
    }
}
