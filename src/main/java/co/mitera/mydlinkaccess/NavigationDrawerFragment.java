/*
 * Builds the drawer list in code and swaps its adapter between the normal rows and the
 * discovered-device rows, with mNewDeviceMode telling which one is live. NasManager list and
 * device changes refresh whichever adapter is shown. A tap is routed by fixed position; choosing a
 * device goes through NasManager.setCurrentDevice, and only its callback switches the activity's
 * screen. setUp must run before the drawer can be opened.
 */
package co.mitera.mydlinkaccess;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obnonor.mydlinkaccess.nas.BaseDevice;
import com.obnonor.mydlinkaccess.nas.NasManager;
import com.obnonor.mydlinkaccess.open.MyDlinkRegisterActivity;
import com.obnonor.mydlinkaccess.open.MyDlinkSession;

import co.mitera.mydlinkaccess.adapter.DrawerAdapter;
import co.mitera.mydlinkaccess.adapter.NewDevicesDrawerAdapter;

/**
 * The drawer: account, local, favorite, transmission, "NAS devices" and the registered NAS rows;
 * in new-device mode the NAS found on the LAN that are not on the account.
 */
public class NavigationDrawerFragment extends Fragment implements
		NasManager.NasDevicesListChangedListener, NasManager.NasDeviceChangedListener {

	private DrawerLayout mDrawerLayout;
	private View mContainerView;
	private ListView mListView;
	private DrawerAdapter mAdapter;
	private NewDevicesDrawerAdapter mNewDevicesAdapter;
	/**
	 * When true, mNewDevicesAdapter is shown and NasManager discovery has been started.
	 */
	private boolean mNewDeviceMode = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mListView = new ListView(getActivity());
		mListView.setBackgroundColor(getResources().getColor(R.color.drawer_bg));
		mAdapter = new DrawerAdapter(getActivity(), this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mNewDeviceMode) {
					selectNewDevice(position);
				} else {
					selectItem(position);
				}
			}
		});
		// Paired with the removals in onDestroyView, so a destroyed view stops getting refreshes.
		NasManager.getInstance().addDevicesListChangedListener(this);
		NasManager.getInstance().addDeviceChangedListener(this, false);
		return mListView;
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshList();
	}

	@Override
	public void onDestroyView() {
		// Ends a running discovery before the view goes away, so that it isn't left on.
		if (mNewDeviceMode) {
			NasManager.getInstance().endDiscovery(getActivity());
			mNewDeviceMode = false;
		}
		NasManager.getInstance().removeDevicesListChangedListener(this);
		NasManager.getInstance().removeDeviceChangedListener(this);
		super.onDestroyView();
	}

	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		mContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;
		NasManager.getInstance().refreshNasDevices(null, false);
	}

	public void openDrawer() {
		mDrawerLayout.openDrawer(mContainerView);
	}

	public void setNewDeviceMode(boolean newDeviceMode) {
		// Returns when the mode is unchanged, so discovery is never started or ended twice in a
		// row.
		if (mNewDeviceMode == newDeviceMode) {
			return;
		}
		mNewDeviceMode = newDeviceMode;
		if (newDeviceMode) {
			mNewDevicesAdapter = new NewDevicesDrawerAdapter(getActivity());
			mListView.setAdapter(mNewDevicesAdapter);
			NasManager.getInstance().startDiscovery(getActivity());
		} else {
			NasManager.getInstance().endDiscovery(getActivity());
			// The main adapter is refreshed before it is shown again, because refreshList only
			// touched the new-devices adapter while that mode was on.
			mAdapter.refreshList();
			mListView.setAdapter(mAdapter);
		}
	}

	@Override
	public void onDevicesListChanged() {
		refreshList();
	}

	@Override
	public void onDevicesChanged() {
		refreshList();
	}

	private void refreshList() {
		if (mNewDeviceMode) {
			mNewDevicesAdapter.refreshList();
		} else if (mAdapter != null) {
			mAdapter.refreshList();
		}
	}

	private void selectItem(int position) {
		final MainActivity2 activity = (MainActivity2) getActivity();
		NasManager manager = NasManager.getInstance();
		// Rows 0 to 4 are fixed: account, local device, favorites, transmission, and the entry
		// into new-device mode. Every later row is a registered NAS taken from mAdapter.
		switch (position) {
		case 0:
			// A stored session token means someone is logged in, so the row offers logout; without
			// a token it opens registration.
			if (MyDlinkSession.getInstance().getToken() != null) {
				activity.showLogoutDialog();
			} else {
				startActivity(new Intent(activity, MyDlinkRegisterActivity.class));
			}
			break;
		case 1:
			switchDevice(activity, manager.getLocalDevice(), null);
			break;
		case 2:
			switchDevice(activity, manager.getFavoriteDevice(), "favorite");
			break;
		case 3:
			activity.switchTo("transmission");
			break;
		case 4:
			// Returns before closeDrawer, so the drawer stays open on the discovered-device list.
			setNewDeviceMode(true);
			return;
		default:
			switchDevice(activity, mAdapter.getItem(position), null);
			break;
		}
		closeDrawer();
	}

	private void selectNewDevice(int position) {
		// Row 0 of the new-device list leads back to the normal rows; the other rows are
		// discovered devices.
		if (position == 0) {
			setNewDeviceMode(false);
			return;
		}
		switchDevice((MainActivity2) getActivity(), mNewDevicesAdapter.getItem(position), null);
		closeDrawer();
	}

	/**
	 * The screen changes only when setCurrentDevice runs the callback. type is handed to switchTo:
	 * null for local and NAS devices, "favorite" for favorites.
	 */
	private void switchDevice(final MainActivity2 activity, BaseDevice device, final String type) {
		NasManager.getInstance().setCurrentDevice(activity, device, new Runnable() {
			@Override
			public void run() {
				activity.switchTo(type);
			}
		});
	}

	private void closeDrawer() {
		// mDrawerLayout stays null until setUp, so a tap before then leaves the drawer alone.
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mContainerView);
		}
	}
}
