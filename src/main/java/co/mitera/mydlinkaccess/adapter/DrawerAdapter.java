/*
 * Feeds a navigation drawer list whose first five rows are fixed entries and whose later rows are
 * the devices registered with NasManager. getCount adds five to the device count, getItem
 * subtracts five to reach a device, and getView picks a row style by position: section headers at
 * 0 and 4, shortcut entries at 1 to 3, and device rows after that. refreshList re-reads the
 * registered devices and redraws the list. The header buttons call back into the owning
 * NavigationDrawerFragment.
 */
package co.mitera.mydlinkaccess.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.mitera.mydlinkaccess.NavigationDrawerFragment;
import co.mitera.mydlinkaccess.R;
import co.mitera.mydlinkaccess.SettingActivity;

import com.obnonor.mydlinkaccess.TransmissionService;
import com.obnonor.mydlinkaccess.nas.NasDevice;
import com.obnonor.mydlinkaccess.nas.NasManager;
import com.obnonor.mydlinkaccess.nas.sync.SyncService;
import com.obnonor.mydlinkaccess.open.MyDlinkSession;

import java.util.List;

public class DrawerAdapter extends BaseAdapter {

	/**
	 * Registered devices from NasManager, replaced on each refreshList; adapter positions 5 and up
	 * map to its entries.
	 */
	private List<NasDevice> datalist = null;
	private Context context;
	private NavigationDrawerFragment mFragment;

	/**
	 * Takes the device list at once, so rows show the devices returned at construction until
	 * refreshList is called.
	 */
	public DrawerAdapter(Context context, NavigationDrawerFragment fragment) {
		datalist = NasManager.getInstance().getRegisteredDevices();
		this.context = context;
		mFragment = fragment;
	}
	
	/**
	 * Re-fetches the registered devices and notifies observers so that every visible row is
	 * rebound through getView.
	 */
	public void refreshList() {
		datalist = NasManager.getInstance().getRegisteredDevices();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Five fixed rows come before the devices; with three registered devices the list has 8
		// rows and device index 0 sits at position 5.
		return datalist.size() + 5;
	}

	@Override
	public NasDevice getItem(int position) {
		// Fixed rows have no device behind them and return null; position 6 returns
		// datalist.get(1).
		if(position < 5)
			return null;
		else
			return datalist.get(position - 5);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_device, parent, false);
			holder = new ViewHolder();
			holder.item_drawer = (RelativeLayout) convertView.findViewById(R.id.item_drawer);
			holder.img = (ImageView) convertView.findViewById(R.id.img);
			holder.padding = convertView.findViewById(R.id.padding);
			holder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
			// Keeps the layout's original title colours and size so each bind can restore them,
			// because device rows change the colour and the user-name row changes the size, and a
			// recycled view would otherwise carry those changes to other rows.
			holder.titleColors = holder.txtTitle.getTextColors();
			holder.titleSize = holder.txtTitle.getTextSize();
			holder.txtPhoto = (TextView) convertView.findViewById(R.id.txtPhoto);
			holder.btnFunction = (ImageButton) convertView.findViewById(R.id.btnFunction);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		// Resets shared styling before the position-specific branch, since convertView may come
		// from any earlier row.
		holder.padding.setVisibility(View.VISIBLE);
		holder.txtTitle.setTextColor(holder.titleColors);
		holder.txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.titleSize);
		switch(position) {
		case 0:		// [ user name ]
		case 4:		// [ NAS Devices ___  ]	
			{
				holder.item_drawer.setBackgroundColor(context.getResources().getColor(R.color.blue1));
				holder.img.setVisibility(View.GONE);
				holder.btnFunction.setVisibility(View.VISIBLE);
				holder.txtPhoto.setVisibility(View.GONE);
				holder.item_drawer.setBackgroundColor(context.getResources().getColor(R.color.drawer_section_bg));
				if(position == 0) {
					holder.txtTitle.setText(MyDlinkSession.getInstance().getUsername());
					// The single-argument setTextSize uses scaled pixels, unlike the pixel-unit
					// reset above.
					holder.txtTitle.setTextSize(14);
					holder.btnFunction.setBackgroundResource(R.drawable.ic_setting);
					// The click listener is set on every bind, replacing whatever listener a
					// recycled view carried.
					holder.btnFunction.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Activity activity = mFragment.getActivity();
							Intent intent = new Intent(activity, SettingActivity.class);
				            activity.startActivity(intent);
						}
					});
				}
				else {
					holder.txtTitle.setText(context.getString(R.string.nas_devices));
					// The button is hidden here, but its icon and a listener that switches the
					// fragment into new-device mode are still set on it.
					holder.btnFunction.setVisibility(View.GONE);
					holder.btnFunction.setBackgroundResource(R.drawable.nav_edit);
					holder.btnFunction.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							mFragment.setNewDeviceMode(true);
						}
					});
				}
			}
			break;
		case 1:		// [ local ]
		case 2:		// [ favorite ]
		case 3:		// [ transmission ]
			{
				if(position == 1) {
					holder.txtTitle.setText(context.getString(R.string.local));
					holder.img.setImageResource(R.drawable.ic_local);
				}
				else if(position == 2) {
					holder.txtTitle.setText(context.getString(R.string.favorite));
					holder.img.setImageResource(R.drawable.ic_fav);
				}
				else if (position == 3){
					holder.txtTitle.setText(context.getString(R.string.transmission));
					holder.img.setImageResource(R.drawable.ic_trans);
				}
				holder.item_drawer.setBackgroundColor(context.getResources().getColor(R.color.drawer_bg));
				holder.img.setVisibility(View.VISIBLE);
				holder.btnFunction.setVisibility(View.GONE);
				holder.txtPhoto.setVisibility(View.GONE);
			}
			break;
			default:						// [ DEVICES ]
			{
				// Position is at least 5 here, so getItem returns an entry of datalist.
				NasDevice device = getItem(position);
				holder.item_drawer.setBackgroundColor(context.getResources().getColor(R.color.drawer_bg));
				holder.txtTitle.setText(device.name);
				// Only the sync device shows the badge, holding TransmissionService's sync task
				// count; every other row hides it, as do all rows when sync is disabled.
				if(SyncService.isEnabled()) {
					if(SyncService.isSyncDevice(device)) {
						holder.txtPhoto.setVisibility(View.VISIBLE);
						holder.txtPhoto.setText(String.valueOf(TransmissionService.getSyncTaskCount()));
					}
					else
						holder.txtPhoto.setVisibility(View.GONE);
				}
				else
					holder.txtPhoto.setVisibility(View.GONE);
				
				holder.img.setVisibility(View.VISIBLE);
				holder.btnFunction.setVisibility(View.GONE);
				// Compared by reference, so the selected icon appears only when the list holds the
				// same object NasManager reports as current.
				if( device == NasManager.getInstance().getCurrentNasDevice() ) {
					holder.img.setImageResource(R.drawable.ic_device_selected);
				}
				else {
					holder.img.setImageResource(R.drawable.ic_device);
				}
				// An offline device gets a gray title; the next bind of this view restores the
				// layout's default colour first.
				if(device.isOnline())
					holder.txtTitle.setTextColor(context.getResources().getColor(R.color.white));
				else
					holder.txtTitle.setTextColor(context.getResources().getColor(R.color.gray));
			}
			break;
		}
		
		return convertView;
	}

	/**
	 * Caches child views and the title's original styling for one inflated row, stored as the
	 * view's tag.
	 */
	public class ViewHolder {
		RelativeLayout item_drawer;
		ImageView img;
		View padding;
		TextView txtTitle;
		TextView txtPhoto;
		ImageButton btnFunction;
		ColorStateList titleColors;
		float titleSize;
	}

}
