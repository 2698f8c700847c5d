/*
 * Feeds a drawer list of the unregistered devices reported by NasManager, preceded by one header
 * row with a back icon and the NAS devices title. getCount adds one row and getItem subtracts one
 * to reach a device. refreshList posts the re-fetch and redraw to the Handler, so both steps run
 * on the thread that created the adapter.
 */
package co.mitera.mydlinkaccess.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.mitera.mydlinkaccess.R;

import com.obnonor.mydlinkaccess.nas.NasDevice;
import com.obnonor.mydlinkaccess.nas.NasManager;

import java.util.List;

public class NewDevicesDrawerAdapter extends BaseAdapter {

	private List<NasDevice> datalist = null;
	private Context context;
	/**
	 * Built with the no-argument constructor, so it posts work to the looper of the thread that
	 * created the adapter.
	 */
	private Handler mHandler = new Handler();

	public NewDevicesDrawerAdapter(Context context) {
		datalist = NasManager.getInstance().getUnregisteredDevices();
		this.context = context;
	}

	/**
	 * Swapping the list and notifying both run inside the posted Runnable, so the list changes
	 * only on the Handler's thread, directly followed by the notification.
	 */
	public void refreshList() {
		
		mHandler.post(new Runnable() {
			public void run() {
				datalist = NasManager.getInstance().getUnregisteredDevices();
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public int getCount() {
		// One header row sits before the devices; two unregistered devices give a count of 3.
		return datalist.size() + 1;
	}

	@Override
	public NasDevice getItem(int position) {
		// The header has no device and returns null; position 2 maps to datalist.get(1).
		if (position == 0)
			return null;
		else
			return datalist.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_device, parent, false);
			holder = new ViewHolder();
			holder.item_drawer = (RelativeLayout) convertView
					.findViewById(R.id.item_drawer);
			holder.img = (ImageView) convertView.findViewById(R.id.img);
			holder.padding = convertView.findViewById(R.id.padding);
			holder.txtTitle = (TextView) convertView
					.findViewById(R.id.txtTitle);
			holder.txtPhoto = (TextView) convertView
					.findViewById(R.id.txtPhoto);
			holder.btnFunction = (ImageButton) convertView
					.findViewById(R.id.btnFunction);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The count badge is hidden before either branch, so neither row type shows it.
		holder.txtPhoto.setVisibility(View.GONE);

		// [ DEVICES ]
		if (position == 0) {
			holder.item_drawer.setBackgroundColor(context.getResources()
					.getColor(R.color.blue1));
			holder.img.setVisibility(View.VISIBLE);
			holder.img.setImageResource(R.drawable.ic_back);
			holder.padding.setVisibility(View.GONE);
			holder.btnFunction.setVisibility(View.GONE);
			holder.item_drawer.setBackgroundColor(context.getResources()
					.getColor(R.color.drawer_section_bg));
			holder.txtTitle.setText(context.getString(R.string.nas_devices));
		} else {
			NasDevice device = getItem(position);
			holder.item_drawer.setBackgroundColor(context.getResources()
					.getColor(R.color.drawer_bg));
			holder.txtTitle.setText(device.name);
			holder.img.setVisibility(View.VISIBLE);
			holder.img.setImageResource(R.drawable.ic_device);
			holder.padding.setVisibility(View.VISIBLE);
			holder.btnFunction.setVisibility(View.GONE);
			// Device rows use a white title without checking whether the device is online.
			holder.txtTitle.setTextColor(context.getResources().getColor(
					R.color.white));
		}

		return convertView;
	}

	public class ViewHolder {
		RelativeLayout item_drawer;
		ImageView img;
		View padding;
		TextView txtTitle;
		TextView txtPhoto;
		ImageButton btnFunction;
	}

}
