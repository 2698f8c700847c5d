/*
 * Base fragment that turns the lifecycle and pager visibility into paired onShow and onHide
 * callbacks. The fragment counts as shown only while it is both resumed and visible to the user.
 * _mShowed makes each change fire one callback, not one per call. It also has helpers for the
 * child fragment manager, the host activity cast, and pushing or popping screens in
 * R.id.container.
 */
package co.mitera.mydlinkaccess.widget;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.util.Log;

import co.mitera.mydlinkaccess.MainActivity2;
import co.mitera.mydlinkaccess.R;

public abstract class BaseFragment extends Fragment {

    protected boolean _mResumed = false;
    /**
     * This starts as true, so a fragment outside a pager, which may never get a visibility hint,
     * still shows on its first resume.
     */
    protected boolean _mVisible = true;
    protected boolean _mShowed = false;

    public FragmentManager compatGetChildFragmentManager() {
        try {
            return getChildFragmentManager();
        } catch (NoSuchMethodError e) {
            return getFragmentManager();
        }
    }

    /**
     * Worked case: onResume while visible fires onShow. setUserVisibleHint(false) then fires
     * onHide. A later onPause does nothing, because _mShowed is already false.
     */
    protected void determineVisibility() {
        if (_mResumed && _mVisible) {
            if (_mShowed == false) {
                _mShowed = true;
                Log.e("BaseFragment", "show " + this);
                onShow();
            }
        } else {
            if (_mShowed == true) {
                _mShowed = false;
                Log.e("BaseFragment", "hide " + this);
                onHide();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        _mVisible = isVisibleToUser;
        determineVisibility();
    }

    @Override
    public void onResume() {
        super.onResume();
        _mResumed = true;
        determineVisibility();
    }

    @Override
    public void onPause() {
        // The flag is cleared and onHide fires before super.onPause runs.
        _mResumed = false;
        determineVisibility();
        super.onPause();
    }

    public MainActivity2 getMainActivity() {
        // This assumes the host is a MainActivity2; any other host makes the cast throw.
        return (MainActivity2) getActivity();
    }

    protected void pushFragment(BaseFragment fragment) {
        try {
            FragmentManager fm = getActivity().getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // The replace goes on the back stack, so popFragment or the back key brings back the
            // previous screen.
            ft.addToBackStack("");
            ft.replace(R.id.container, fragment, "");
            ft.commit();
        } catch (Exception e) {

        }
    }

    protected void popFragment() {
        try {
            FragmentManager fm = getActivity().getFragmentManager();
            fm.popBackStack();
        } catch (Exception e) {

        }
    }

    public abstract void onShow();

    public abstract void onHide();
}
