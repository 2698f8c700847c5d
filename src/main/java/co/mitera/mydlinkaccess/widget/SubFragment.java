/*
 * Page fragment that passes nav bar setup, titles, edit mode, search and navigation on to its
 * parent TabFragment. The parent must be set through setParentFragment first, which
 * TabFragment.setFocusFragment does; until then every forwarding method would dereference null.
 * Subclasses implement the callbacks the parent calls back: onSetEditMode when edit mode changes,
 * and onSetSearchKey as search text changes.
 */
package co.mitera.mydlinkaccess.widget;

import android.view.View;

import co.mitera.mydlinkaccess.R;

import com.obnonor.mydlinkaccess.util.UiRunnable;

public abstract class SubFragment extends BaseFragment {
    private TabFragment mParentFragment;

    public void setParentFragment(TabFragment fragment) {
        mParentFragment = fragment;
    }

    public void gotoNext() {
        // Which screen comes next is decided by the parent's own gotoNext.
        mParentFragment.gotoNext();
    }

    public boolean isEditMode() {
        return mParentFragment.isEditMode();
    }

    public void startSearch() {
        mParentFragment.startSearch();
    }

    public void setTitle(String title) {
        mParentFragment.setTitle(title);
    }

    public void setEditTitle(String title) {
        mParentFragment.setEditTitle(title);
    }

    public void setupNavBar(View v) {
        mParentFragment.setupNavBar(v);
    }

    public void setupEditNavBar(View v, int backIcon, View.OnClickListener backListener) {
        mParentFragment.setupEditNavBar(v, backIcon, backListener);
    }

    public void setEditMode(boolean isEditMode) {
        mParentFragment.setEditMode(isEditMode);
    }

    public void toggleEditMode() {
        mParentFragment.toggleEditMode();
    }

    /**
     * The null check skips the change when this fragment has no view yet, or has already lost it.
     */
    protected void showLoading() {
        new UiRunnable() {
            @Override
            public void runOnUiThread() {
                View view = getView();
                if (view != null) {
                    view.findViewById(R.id.big_progress_bar).setVisibility(View.VISIBLE);
                }
            }
        }.run();
    }

    /**
     * GONE frees the progress bar's space in the layout, while showLoading makes it VISIBLE again.
     */
    protected void hideLoading() {
        new UiRunnable() {
            @Override
            public void runOnUiThread() {
                View view = getView();
                if (view != null) {
                    view.findViewById(R.id.big_progress_bar).setVisibility(View.GONE);
                }
            }
        }.run();
    }

    public abstract void updateEditNavBarTitle();

    public abstract void onSetEditMode(boolean isEditMode);

    public abstract void onSetSearchKey(String text);
}
