/*
 * Base for tabbed screens that have a normal nav bar, an edit nav bar, a search bar and a pager.
 * Subclasses call injectView in onCreateView and set mPager before onStart, which sets up the
 * pager, hides the tab strip if asked, and wires the search box and its cancel button. One
 * SubFragment holds focus at a time. setFocusFragment links it both ways, and it then receives
 * every edit mode change and every search key.
 */
package co.mitera.mydlinkaccess.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;

import co.mitera.mydlinkaccess.MainActivity2;
import co.mitera.mydlinkaccess.MyViewPager;
import co.mitera.mydlinkaccess.R;

import com.astuetz.PagerSlidingTabStrip;

import java.util.Locale;

public abstract class TabFragment extends BaseFragment {

    @InjectView(R.id.navbar)
    protected NavBar mNavBar;

    @InjectView(R.id.editNavbar)
    protected NavBar mEditNavBar;

    @InjectView(R.id.tabs)
    protected PagerSlidingTabStrip mTab;

    protected MyViewPager mPager;

    protected EditText mEditSearch;
    protected RelativeLayout mSearchView;

    /**
     * This must be set through setFocusFragment before any search text change or setEditMode call,
     * since both call into it.
     */
    private SubFragment mFocusFragment;

    protected boolean mIsEditMode;

    protected void injectView(Object target, View rootView) {
        ButterKnife.inject(target, rootView);
        // These two views are looked up by hand because they are not injected fields.
        mSearchView = (RelativeLayout) rootView.findViewById(R.id.nav_search_view);
        mEditSearch = (EditText) rootView.findViewById(R.id.editSearch);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Zero dp converts to a 0 px page margin.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources()
            .getDisplayMetrics());
        mPager.setPageMargin(pageMargin);
        mPager.setOffscreenPageLimit(1);
        mPager.setPagingEnabled(false);

        // The tab strip is looked up again from the current view, which overwrites the injected
        // reference.
        mTab = (PagerSlidingTabStrip) getView().findViewById(R.id.tabs);
        if (disableTab() == true) {
            mTab.setVisibility(View.GONE);
        }

        mEditSearch = (EditText) getView().findViewById(R.id.editSearch);
        if (mEditSearch != null) {
            mEditSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The key is lowercased in the default locale; for example, typing "Movie"
                    // passes "movie" to the focus fragment.
                    final String searchKey = mEditSearch.getText().toString().toLowerCase(Locale.getDefault());
                    mFocusFragment.onSetSearchKey(searchKey);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        View btnCancelSearch = getView().findViewById(R.id.btnSearchCancel);
        if (btnCancelSearch != null) {
            btnCancelSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel hides the keyboard and clears the text. Clearing fires onTextChanged,
                    // so the focus fragment gets an empty key. The normal nav bar then comes back
                    // in place of the search view.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mEditSearch.getWindowToken(), 0);
                    mEditSearch.setText("");
                    mNavBar.setVisibility(View.VISIBLE);
                    mSearchView.setVisibility(View.GONE);
                }
            });
        }
    }

    public void setTitle(String title) {
        mNavBar.setTitle(title);
    }

    public void setEditTitle(String title) {
        mEditNavBar.setTitle(title);
    }

    public void setupNavBar(View v) {
        // The drawer icon replaces the back action; tapping it opens MainActivity2's navigation
        // drawer.
        mNavBar.setBackIcon(R.drawable.ic_drawer);
        mNavBar.setTitleColorResId(R.color.white);
        mNavBar.setTitleLeft();
        mNavBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity2) getActivity()).mNavigationDrawerFragment.openDrawer();
            }
        });
        mNavBar.addViewToRight(v);
    }

    public void setupEditNavBar(View v, int backIcon, View.OnClickListener backListener) {
        mEditNavBar.setBackIcon(backIcon);
        // The edit title starts empty until setEditTitle fills it.
        mEditNavBar.setTitle("");
        mEditNavBar.setTitleColorResId(R.color.white);
        mEditNavBar.setBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setEditMode(false);
            }
        });
        if (v != null) {
            mEditNavBar.addViewToRight(v);
        }
        mEditNavBar.setBackListener(backListener);
    }

    protected boolean disableTab() {
        return false;
    }

    /**
     * In edit mode the normal nav bar becomes INVISIBLE, not GONE, so it keeps its layout space.
     * Leaving edit mode shows the tabs again only when disableTab returns false.
     */
    public void setEditMode(boolean isEditMode) {
        mIsEditMode = isEditMode;
        if (mIsEditMode) {
            mTab.setVisibility(View.GONE);
            mEditNavBar.setVisibility(View.VISIBLE);
            mNavBar.setVisibility(View.INVISIBLE);
        } else {
            if (disableTab() == false) {
                mTab.setVisibility(View.VISIBLE);
            }
            mEditNavBar.setVisibility(View.GONE);
            mNavBar.setVisibility(View.VISIBLE);
        }
        // The focus fragment is told after the bars have been switched.
        mFocusFragment.onSetEditMode(mIsEditMode);
    }

    public boolean isEditMode() {
        return mIsEditMode;
    }

    /**
     * Each call flips the mode, for example from false to true.
     */
    public void toggleEditMode() {
        setEditMode(!mIsEditMode);
    }

    public void startSearch() {
        // Clearing the text first sends an empty search key through the watcher before the user
        // types.
        mEditSearch.setText("");
        mEditSearch.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mEditSearch, InputMethodManager.SHOW_IMPLICIT);
        // INVISIBLE keeps the nav bar's space while the search view is shown.
        mNavBar.setVisibility(View.INVISIBLE);
        mSearchView.setVisibility(View.VISIBLE);
    }

    public abstract void gotoNext();

    public void setFocusFragment(SubFragment fragment) {
        // The right-hand views are cleared so the new focus fragment's setupNavBar calls add its
        // own views instead of stacking them on the old ones.
        mNavBar.removeAllViews();
        mEditNavBar.removeAllViews();

        mFocusFragment = fragment;
        // The back link lets the SubFragment's forwarding methods reach this fragment.
        fragment.setParentFragment(this);
    }
}
