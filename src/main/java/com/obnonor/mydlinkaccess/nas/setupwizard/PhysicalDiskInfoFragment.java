/*
 * Lists the disks reported by the device as checkable rows, shows the name and description of the
 * RAID type picked earlier, and lets the user continue only when the number of selected disks
 * suits that type. Each time the page becomes visible it waits on the activity's shared
 * VolumeSettingParams promise, then builds the adapter and row-tap handler around that object. Row
 * taps toggle selection in the params, and the adapter reads names, sizes and checked state back
 * from it. The next button runs volumeNumCheck and either advances the wizard or shows an alert,
 * so it relies on setUserVisibleHint having already set mVolumeSettingParam.
 */
package com.obnonor.mydlinkaccess.nas.setupwizard;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarano.nas.R;
import com.obnonor.mydlinkaccess.nas.cgi.GetHDInformation;

import java.util.ArrayList;

import org.jdeferred.DoneCallback;

public class PhysicalDiskInfoFragment extends Fragment {
	private static final String TAG = PhysicalDiskInfoFragment.class.getSimpleName();
	/**
	 * Loaded from resources in onViewCreated and indexed by RAID type code minus one in
	 * showRaidDesc, alongside raidTypeNames.
	 */
	String[] raidTypeDesc;
	String[] raidTypeNames;
	private ListView mListView;
	TextView infoDescText;
	TextView infoNameText;
	Button next;

	VolumeSettingParams mVolumeSettingParam;
	PhysicalDiskInfoAdapter mPDIAdapter;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_physical_disk_info,
				container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		raidTypeDesc = getResources().getStringArray(R.array.RAID_type_info);
		raidTypeNames = getResources().getStringArray(R.array.RAID_type);
		mListView = (ListView) view.findViewById(R.id.listView2);
		infoDescText = (TextView) view.findViewById(R.id.type_info_text);
		infoNameText = (TextView) view.findViewById(R.id.type_info_name);
		next = (Button) view.findViewById(R.id.phyinfo_next_button);

		
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (volumeNumCheck()) {
					((SetupWizardActivity) getActivity()).next();
				} else {
					new AlertDialog.Builder(getActivity())
							.setMessage(R.string.setup_select_disk_err_msg)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											try {
												dialog.dismiss();
											} catch (Exception e) {
											}
										}
									}).setIcon(android.R.drawable.ic_dialog_alert)
							.show();
				}
			}
		});
		// Leaves rows inert until the params arrive; the real tap handler is installed in
		// setUserVisibleHint once the promise resolves.
		mListView.setOnItemClickListener(null);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Rebuilt on every show, so the description and checked rows reflect the RAID type chosen
		// on the previous page; if the promise is already resolved, done runs the callback
		// straight away.
		if (isVisibleToUser) {
			((SetupWizardActivity) getActivity()).getVolumeSettingParams()
					.done(new DoneCallback<VolumeSettingParams>() {
						@Override
						public void onDone(final VolumeSettingParams result) {
							mVolumeSettingParam = result;
							showRaidDesc();
							mPDIAdapter = new PhysicalDiskInfoAdapter(getActivity(),
									result.getHDInfos());
							mListView.setAdapter(mPDIAdapter);
							mListView
									.setOnItemClickListener(new AdapterView.OnItemClickListener() {

										@Override
										public void onItemClick(
												AdapterView<?> parent, View v,
												int position, long id) {
											// The list position is used directly as the disk
											// index, which holds because the adapter is built from
											// the same getHDInfos list.
											mVolumeSettingParam.toggleSelectHD(position);
											mPDIAdapter.notifyDataSetChanged();
										}

								
									});
						}
					});
		}
	}
	/**
	 * Maps each RAID type code to a disk-count rule: code 1 needs at least one disk, codes 2 to 4
	 * at least two, code 5 at least three, code 6 exactly four, and code 7 at least four. For
	 * example, code 5 with two disks selected returns false, while code 6 with five selected also
	 * returns false.
	 */
	public boolean volumeNumCheck() {

				boolean match = false;	
				int raid_type = mVolumeSettingParam.getRaidType();
				int num  = mVolumeSettingParam.mSelectedHD.size();				
				Log.e(TAG ,"raid " + raid_type + " num " + num);
				switch (raid_type) {		
				case 1:
					if(num != 0)
						match = true;
					break;
				case 5:
					if(num >= 3)
						match = true;
					break;
				case 2:
				case 3:
				case 4:
					if(num >= 2)
						match = true;
					break;
				case 6:
					if(num == 4)
						match = true;
					break;
				case 7:
					if(num >= 4)
						match = true;
					break;
				// Codes outside the listed ones accept any count, including zero.
				default:
					match = true;
					break;
				}
			return match;
	}

	/**
	 * getCount uses the list passed in, while getView reads the same entries through
	 * mVolumeSettingParam, so both must stay the same list. getItem returns the position rather
	 * than the disk record.
	 */
	public class PhysicalDiskInfoAdapter extends BaseAdapter {
		private ArrayList<CheckBox> mCheckBox = new ArrayList<CheckBox>();
		private LayoutInflater mInflater;
		private ArrayList<GetHDInformation.HDInfo> mHDInfoList;
		private Context mContext;

		public PhysicalDiskInfoAdapter(Context c, ArrayList<GetHDInformation.HDInfo> hdList) {
			mHDInfoList = hdList;
			mContext = c;
			mInflater = (LayoutInflater) mContext
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public int getCount() {
			return mHDInfoList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private class ItemView {
			CheckBox ItemCheckBox;
			ImageView ItemImage;
			TextView ItemName;
			TextView ItemSize;
			TextView ItemDisk;

		}

		@Override
		public View getView(final int position, View view, ViewGroup viewGroup) {
			ItemView temp;
			if (view != null) {
				temp = (ItemView) view.getTag();
			} else {
				view = mInflater.inflate(R.layout.item_physical_disk_info, null);
				temp = new ItemView();
				temp.ItemCheckBox = (CheckBox) view.findViewById(R.id.phyinfo_checkBox);
				mCheckBox.add(position, temp.ItemCheckBox);
				temp.ItemImage = (ImageView) view.findViewById(R.id.phyinfo_ItemImage);
				temp.ItemName = (TextView) view.findViewById(R.id.phyinfo_ItemName);
				temp.ItemDisk = (TextView) view.findViewById(R.id.disk_info);
				view.setTag(temp);
			}

			temp.ItemName.setText(mVolumeSettingParam.getHDInfos().get(position).model);
			// This view is looked up on every bind rather than being kept in the holder when the
			// row is inflated.
			temp.ItemSize = (TextView) view.findViewById(R.id.phyinfo_ItemInfo);
			// Integer division by 1024 twice truncates, so block_all of 3,000,000 shows as "2G".
			temp.ItemSize.setText(String.valueOf(mVolumeSettingParam.getHDInfos().get(position).block_all / 1024 / 1024) + "G");
			temp.ItemDisk.setText(mVolumeSettingParam.getHDInfos().get(position).name);
			// Checked state always comes from the params rather than from the recycled checkbox,
			// so a reused row never shows a stale tick.
			temp.ItemCheckBox.setChecked(mVolumeSettingParam.isSelectedHD(position));
			return view;
		}

	}


	/**
	 * Type code n selects entry n minus one for codes 1 to 6; any other code, such as 7, leaves
	 * the previous text in place.
	 */
	public void showRaidDesc(){
		if (mVolumeSettingParam != null) {
			int raid_type  = Integer.valueOf(mVolumeSettingParam.getRaidType());
			switch(raid_type) {
			case 1:
				infoNameText.setText(raidTypeNames[0]);
				infoDescText.setText(raidTypeDesc[0]);
				break;
			case 2:
				infoNameText.setText(raidTypeNames[1]);
				infoDescText.setText(raidTypeDesc[1]);
				break;
			case 3:
				infoNameText.setText(raidTypeNames[2]);
				infoDescText.setText(raidTypeDesc[2]);
				break;
			case 4:
				infoNameText.setText(raidTypeNames[3]);
				infoDescText.setText(raidTypeDesc[3]);
				break;
			case 5:
				infoNameText.setText(raidTypeNames[4]);
				infoDescText.setText(raidTypeDesc[4]);
				break;
			case 6:
				infoNameText.setText(raidTypeNames[5]);
				infoDescText.setText(raidTypeDesc[5]);
				break;
			}
		}		
	}


}
