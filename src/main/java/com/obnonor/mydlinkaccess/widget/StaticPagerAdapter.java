package com.obnonor.mydlinkaccess.widget;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.drarano.nas.R;
import com.obnonor.mydlinkaccess.nas.setupwizard.ConfigurationSummaryFragment;
import com.obnonor.mydlinkaccess.nas.setupwizard.PhysicalDiskInfoFragment;
import com.obnonor.mydlinkaccess.nas.setupwizard.SelectRaidFragment;
import com.obnonor.mydlinkaccess.nas.setupwizard.VolumeEncryptionFragment;
import com.obnonor.mydlinkaccess.nas.setupwizard.WizardGuideFragment;
import com.obnonor.mydlinkaccess.nas.setupwizard.WizardSetupCompleteFragment;

/**
 * The six fixed setup wizard pages, framework Fragments added through the activity's
 * FragmentManager into the pager (tag "android:switcher:pagerId:position", so restored pages are
 * reused). The current page gets setUserVisibleHint(true) and the others false, once the
 * transaction has run, so the page is attached and has its views.
 */
public class StaticPagerAdapter extends PagerAdapter {
    private final FragmentManager mFragmentManager;
    private final CharSequence[] mTitles;
    private FragmentTransaction mCurTransaction;
    private Fragment mPrimary;
    private Fragment mShown;

    /**
     * titles: one per page, or null for the default titles.
     */
    public StaticPagerAdapter(Activity activity, ViewPager pager, CharSequence[] titles) {
        mFragmentManager = activity.getFragmentManager();
        mTitles = titles != null ? titles : activity.getResources().getTextArray(R.array.setup_wizard_titles);
    }

    public CharSequence getChildTitle(int position) {
        return mTitles[position];
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles[position];
    }

    @Override
    public int getCount() {
        return 6;
    }

    private Fragment createPage(int position) {
        switch (position) {
        case 0:
            return new WizardGuideFragment();
        case 1:
            return new SelectRaidFragment();
        case 2:
            return new PhysicalDiskInfoFragment();
        case 3:
            return new VolumeEncryptionFragment();
        case 4:
            return new ConfigurationSummaryFragment();
        default:
            return new WizardSetupCompleteFragment();
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        String tag = "android:switcher:" + container.getId() + ":" + position;
        Fragment fragment = mFragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            mCurTransaction.attach(fragment);
        } else {
            fragment = createPage(position);
            mCurTransaction.add(container.getId(), fragment, tag);
        }
        if (fragment != mShown) {
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        mCurTransaction.detach((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        mPrimary = (Fragment) object;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            mFragmentManager.executePendingTransactions();
        }
        if (mPrimary != mShown) {
            if (mShown != null) {
                mShown.setUserVisibleHint(false);
            }
            mShown = mPrimary;
            if (mShown != null) {
                mShown.setUserVisibleHint(true);
            }
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
