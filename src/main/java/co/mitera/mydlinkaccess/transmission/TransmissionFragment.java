/*
 * Hosts the transfer screen as a tab. It holds a pager with an Upload page and a Download page, a
 * nav-bar button that toggles edit mode, and an edit footer with clear-all, clear-completed and
 * cancel actions. onCreateView inflates the layout, binds the footer and its handlers, and links
 * the pager adapter to the tab strip. onShow sets the title and replaces the nav-bar content. Edit
 * mode shows the footer. Each footer action leaves edit mode; the two clear actions first ask
 * TransmissionService to drop tasks.
 */
package co.mitera.mydlinkaccess.transmission;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import co.mitera.mydlinkaccess.MyViewPager;
import co.mitera.mydlinkaccess.R;
import co.mitera.mydlinkaccess.widget.TabFragment;

import com.astuetz.PagerSlidingTabStrip;
import com.obnonor.mydlinkaccess.TransmissionService;

public class TransmissionFragment extends TabFragment {
	/**
	 * An inner class so it can read the outer mActivity; build it only after onCreate has set that
	 * field, as onShow does.
	 */
	public class RightNavView {
		public View view = null;
	
		@InjectView(R.id.btnEdit) ImageButton btnEdit;
	
		public RightNavView() {
			// Inflated with a null root, so the layout's root params are not applied at this
			// point.
			view = LayoutInflater
					.from(mActivity)
					.inflate(
							R.layout.view_nav_transmission,
							null);
			ButterKnife.inject(this, view);
		}
	
		@OnClick(R.id.btnEdit)
		public void onClickEdit() {
			toggleEditMode();
		}
	}

	/**
	 * Null until onCreateView has bound it, so setEditMode must not run before then.
	 */
	@InjectView(R.id.footer_edit_transmission) LinearLayout footer_edit_transmission;
	
	private Activity mActivity = null;

	@Override
	public void onCreate(Bundle icicle) {
		
		super.onCreate(icicle);

		mActivity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_transmission, container, false);
		
		// Must run before setEditMode is used, since it fills footer_edit_transmission and wires
		// the three footer buttons.
		injectView(this, rootView);
		
		mPager = (MyViewPager)rootView.findViewById(R.id.transmission_pager);		
		adapter = new MyPagerAdapter(compatGetChildFragmentManager());		
		mPager.setAdapter(adapter);
		
		// Because the adapter implements IconTabProvider, the tab strip shows the icons from
		// getPageIconResId rather than the titles.
		mTab.setViewPager(mPager);
		
		return rootView;
	}
	
	@Override 
	public void onShow() {
        setTitle(getResources().getString(R.string.transmission));
        // A fresh nav view is built on every show, with its own button binding, in place of the last.
        RightNavView v = new RightNavView();
        // Cleared first so repeated shows do not stack several edit buttons in the nav bar.
        mNavBar.removeAllViews();
        setupNavBar(v.view);
	}
	
	@Override 
	public void onHide() {
		
	}
	
    @Override
	public void setEditMode(boolean isEditMode) {
		mIsEditMode = isEditMode;
		// GONE rather than INVISIBLE, so the footer takes no space when edit mode is off.
		if(isEditMode) {
			footer_edit_transmission.setVisibility(View.VISIBLE);
		} else {
			footer_edit_transmission.setVisibility(View.GONE);
		}
	}
    
	@Override
	public void gotoNext() {
		
	}
	
	@OnClick(R.id.clear_all)
	public void onClickClearAll() {
		// The pages refresh only if the service then reports a list change to their listeners.
		TransmissionService.clearAll();
		setEditMode(false);
	}
	
	@OnClick(R.id.clear_completed)
	public void onClickClearCompleted() {
		TransmissionService.clearCompleted();
		setEditMode(false);
	}
	
	@OnClick(R.id.cancel)
	public void onClickCancel() {
		// Leaves edit mode without touching any tasks.
		setEditMode(false);		
	}
	
	
    @Override
	public void onAttach(Activity activity) {
        super.onAttach(activity);
        
    }
    
    private MyPagerAdapter adapter;
    
    // My own implementation of PagerAdapter, which has customized pager title
    // Can be used as Icon Tab
    public class MyPagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.IconTabProvider{
    	
        /**
         * Index order here matches the switches in getPageIconResId and getItem: 0 is upload, 1 is
         * download.
         */
        private final String[] TITLES = { "Upload", "Download" };

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        @Override
        public int getPageIconResId(int position) {
        	// Positions other than 0 and 1 would return 0, which is not a drawable; getCount
        	// limits positions to 0 and 1.
        	int id = 0;
        	switch(position) {
        		case 0:
        			id = R.drawable.tab_upload;
        			break;
        			
        		case 1:
        			id = R.drawable.tab_download;
        			break;
        	}
            return id;
        }
        
        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public Fragment getItem(int position) {
        	// FragmentPagerAdapter calls this only when the fragment manager has no fragment for
        	// the position yet.
        	Fragment f = null;
        	switch(position) {
        		case 0:
                	f = new UploadFragment();
        			break;
        			
        		case 1:
        			f = new DownloadFragment();
        			break;
        	}
        	return f;
        }

    }    
}
