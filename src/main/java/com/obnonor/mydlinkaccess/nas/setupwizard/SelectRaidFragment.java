/*
 * Shows the RAID types from a string array in a grid, dims the ones not allowed for the number of
 * disks the device reports, and stores the tapped type in the shared VolumeSettingParams as grid
 * position plus one. The grid adapter, the tap handler and the next button's handler are all
 * attached only after the activity's params promise resolves; until then the next button does
 * nothing. A tap records both the label text, used only as a chosen flag, and the type code. The
 * next button advances only once an allowed type has been tapped.
 */
package com.obnonor.mydlinkaccess.nas.setupwizard;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.drarano.nas.R;

import java.util.ArrayList;

import org.jdeferred.DoneCallback;

public class SelectRaidFragment extends Fragment {
	private static final String TAG = SelectRaidFragment.class.getSimpleName();
	GridView mRaidGridview;
	Button mNext;
	String[] raidTypeDesc;
	TextView mRaidSelectText;
	VolumeSettingParams mVolumeSettingParams;
	/**
	 * Zero-based grid positions that can't be chosen; filled by the adapter constructor and read
	 * by both the tap handler and getView.
	 */
	ArrayList<Integer> mNonselectableList = new ArrayList<Integer>();
	/**
	 * Stays null until the first tap on an allowed cell, which is what the next button checks.
	 */
	String raid_select = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_select_raid, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mRaidSelectText = (TextView)view.findViewById(R.id.raid_select_text);
		raidTypeDesc = getResources().getStringArray(R.array.RAID_type_info);
		mRaidGridview = (GridView) view.findViewById(R.id.grid_raid_select);
		mNext = (Button) view.findViewById(R.id.raid_select_next_btn);
		((SetupWizardActivity) getActivity()).getVolumeSettingParams()
				.done(new DoneCallback<VolumeSettingParams>() {
					@Override
					public void onDone(final VolumeSettingParams result) {
						// The promise can resolve after the fragment has left its activity, in
						// which case there is nothing to build views for.
						if (getActivity() == null) return;
						mVolumeSettingParams = result;
						final RaidGridViewAdapter adapter = new RaidGridViewAdapter(
								getActivity().getApplicationContext(), result
										.getHDInfos().size());
						mRaidGridview.setAdapter(adapter);
						mRaidGridview
								.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									@Override
									public void onItemClick(
											AdapterView<?> parent, View v,
											int position, long id) {
										// Taps on dimmed cells are ignored, so the stored type and
										// selected text stay unchanged.
										if (mNonselectableList.contains(position)) {
											return;
										}
										raid_select  = (((TextView)v).getText().toString());
										// Position 0 becomes type 1; the same plus-one offset is
										// used by the highlight in getView and by showRaidDesc on
										// the disk page.
										mVolumeSettingParams.setRaidType(position + 1);
										mRaidSelectText.setText(raidTypeDesc[position]);
										// Redraws every cell so the highlight moves to the new
										// choice.
										adapter.notifyDataSetChanged();
									}
								});
						mNext.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								if(raid_select != null) {
									((SetupWizardActivity) getActivity()).next();
								} else {
									new AlertDialog.Builder(getActivity())
									.setMessage(R.string.setup_select_raid_err_msg)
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
					}
				});
	}

	public class RaidGridViewAdapter extends BaseAdapter {
		/**
		 * Read when the adapter is built, and its length sets how many cells the grid has.
		 */
		String[] raidTypes = getResources().getStringArray(R.array.RAID_type);
		private Context mContext;

		/**
		 * With one disk, positions 1 to 5 are disabled, leaving only position 0. Two disks disable
		 * 4 and 5, three disable 5, and four or any other count disable nothing; any count other
		 * than 1 to 4 is also logged.
		 */
		public RaidGridViewAdapter(Context c, int hdNum) {
			switch (hdNum) {
			case 1:
				mNonselectableList.add(5);
				mNonselectableList.add(4);
				mNonselectableList.add(3);
				mNonselectableList.add(2);
				mNonselectableList.add(1);		
				break;
			case 2:
				mNonselectableList.add(5);
				mNonselectableList.add(4);
				break;
			case 3:
				mNonselectableList.add(5);				
				break;
			case 4:	
				break;
			default:
				Log.e(TAG, "Unhandled HDNum");
				break;
			}

			mContext = c;
		}

		@Override
		public int getCount() {
			return raidTypes.length;
		}

		@Override
		public Object getItem(int position) {
			return raidTypes[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			TextView tv;
			if (view == null) {
				tv = new TextView(mContext);
			} else {
				tv = (TextView) view;
			}
			// Each cell is first styled as dimmed or normal, then restyled below if it holds the
			// current choice, so a recycled view never keeps an older style.
			if (mNonselectableList.contains(position)) {
				tv.setTextColor(Color.WHITE);
				tv.setAlpha(0.5f);
				tv.setBackgroundResource(R.drawable.raid_unselectable);
			} else {
				tv.setTextColor(Color.WHITE);
				tv.setAlpha(1.0f);
				tv.setBackgroundResource(R.drawable.raid_selectable);
			}
			tv.setGravity(Gravity.CENTER);

			// Highlight the currently selected raid type
			if (mVolumeSettingParams != null && mVolumeSettingParams.getRaidType() == (position + 1)) {
				tv.setTextColor(getResources().getColor(R.color.drawer_bg));
				tv.setBackgroundResource(R.drawable.raid_selected);
			}

			// Each cell is a fixed 250 pixels high and fills the column width.
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 250);
			tv.setLayoutParams(params);
			tv.setTextSize(14);
			tv.setText(raidTypes[position]);
			return tv;
		}

	}
}
