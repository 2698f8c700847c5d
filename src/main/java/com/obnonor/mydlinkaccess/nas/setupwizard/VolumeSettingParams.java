/*
 * Holds the disk list from a hard-disk information response and the user's wizard choices (RAID
 * type, selected disks, encryption), and setup() turns them into parallel lists where each index
 * describes one volume to create. Call setRaidType before toggling disks, since it resets the
 * selection to every disk. Call setup only once the selection is final; each call clears and
 * rebuilds every output list and counter.
 */
package com.obnonor.mydlinkaccess.nas.setupwizard;

import com.obnonor.mydlinkaccess.nas.cgi.GetHDInformation;

import java.util.ArrayList;

public class VolumeSettingParams {
	private ArrayList<GetHDInformation.HDInfo> mHDInfos;
	private int mRaidType = 0;
	public ArrayList<GetHDInformation.HDInfo> mSelectedHD = new ArrayList<>();
	private boolean mVolumeEncryption = false;

	public ArrayList<Integer> volumenums = new ArrayList<>();
	public ArrayList<Integer> raidmodes = new ArrayList<>();
	/**
	 * Stays null for the standard and JBOD layouts; only the RAID branch of setup creates it,
	 * adding the member size and then -1 for any leftover volume.
	 */
	public ArrayList<Integer> sizes = null;
	public ArrayList<Integer> dispSizes = new ArrayList<>();
	public ArrayList<ArrayList<GetHDInformation.HDInfo>> devs = new ArrayList<>();
	public ArrayList<Boolean> encrypts = new ArrayList<>();
	public ArrayList<String> passwds = new ArrayList<>();
	public int mountautos = -1;
	public int rebuildautos = -1;
	public int volumecnt;
	/**
	 * Stays -1 unless setup adds a leftover JBOD volume, in which case it holds that volume's
	 * 1-based number.
	 */
	public int volumeremain = -1;
	public GetHDInformation.HDInfo devspare = null;
	//GB
	private static final int SPARE_GIGABYTES = 0;

	public VolumeSettingParams(GetHDInformation.GetHDInformationResponse hdInformation) {
		mHDInfos = hdInformation.items;
	}

	public ArrayList<GetHDInformation.HDInfo> getHDInfos() {
		return mHDInfos;
	}

	public void setRaidType(int raidType) {
		mRaidType = raidType;
		// Choosing a RAID type discards any earlier picks and starts with every disk selected.
		mSelectedHD.clear();
		for (GetHDInformation.HDInfo hd : mHDInfos) {
			mSelectedHD.add(hd);
		}
	}

	public int getRaidType() {
		return mRaidType;
	}

	public void toggleSelectHD(int index) {
		GetHDInformation.HDInfo hd = mHDInfos.get(index);
		// remove returns false when the disk was not selected, so the same call both deselects and
		// selects.
		if (!mSelectedHD.remove(hd)) {
			mSelectedHD.add(hd);
		}
	}

	public boolean isSelectedHD(int index) {
		GetHDInformation.HDInfo hd = mHDInfos.get(index);
		for (GetHDInformation.HDInfo d : mSelectedHD) {
			// Compares by reference against the HDInfo objects held in mHDInfos.
			if (d == hd)
				return true;
		}
		return false;
	}

	public void setVolumeEncryption(boolean volumeEncryption) {
		mVolumeEncryption = volumeEncryption;
	}

	public boolean getVolumeEncryption() {
		return mVolumeEncryption;
	}

	public final static int RAID_STANDARD = 1;
	public final static int RAID_JBOD = 2;
	public final static int RAID_RAID0 = 3;
	public final static int RAID_RAID1 = 4;
	public final static int RAID_RAID5 = 5;
	public final static int RAID_RAID10 = 6;
	public final static int RAID_RAID5_SPARE = 7;

	public void setup() {
		volumenums.clear();
		raidmodes.clear();
		sizes = null;
		dispSizes.clear();
		devs.clear();
		encrypts.clear();
		passwds.clear();
		mountautos = -1;
		rebuildautos = -1;
		volumeremain = -1;

		if (mRaidType == RAID_STANDARD) {
			for (GetHDInformation.HDInfo hd : mSelectedHD) {
				ArrayList<GetHDInformation.HDInfo> ds = new ArrayList<>();
				ds.add(hd);
				devs.add(ds);
				// Volume numbers are 1-based and equal the count of devs right after the add.
				volumenums.add(devs.size());
				raidmodes.add(RAID_STANDARD);
				encrypts.add(mVolumeEncryption);
				passwds.add("");
				// block_all is scaled down by 1024 twice; for example, 2097152 becomes 2.
				dispSizes.add(hd.block_all / 1024 / 1024);
			}
		} else if (mRaidType == RAID_JBOD) {
			int totalSize = 0;
			ArrayList<GetHDInformation.HDInfo> ds = new ArrayList<>();
			for (GetHDInformation.HDInfo hd : mSelectedHD) {
				ds.add(hd);
				totalSize += hd.block_all;
			}
			devs.add(ds);
			volumenums.add(devs.size());
			raidmodes.add(RAID_JBOD);
			encrypts.add(mVolumeEncryption);
			passwds.add("");
			dispSizes.add(totalSize / 1024 / 1024);
		} else {
			sizes = new ArrayList<>();

			ArrayList<Integer> capacity = new ArrayList<>();
			for (GetHDInformation.HDInfo d : mSelectedHD) {
				// SPARE_GIGABYTES is 0, so each capacity is just the scaled disk size.
				capacity.add(SPARE_GIGABYTES + d.block_all / 1024 / 1024);
			}

			boolean symmetric = true;
			int volumeSize = -1;
			ArrayList<GetHDInformation.HDInfo> ds = new ArrayList<>();

			for (int i = 0; i < mSelectedHD.size(); i++) {
			int selectHDSize = capacity.get(i);
				// volumeSize ends as the smallest capacity; with 100 and 200 the disks differ, so
				// symmetric becomes false.
				if (volumeSize != -1 && selectHDSize != volumeSize)
					symmetric = false;
				if (volumeSize == -1)
					volumeSize = selectHDSize;
				else {
					if (selectHDSize < volumeSize)
						volumeSize = selectHDSize;
				}
				ds.add(mSelectedHD.get(i));
			}

			// Mismatched disks shrink the per-disk member size by one unit, so 100 and 200 give
			// 99.
			if (!symmetric)
				volumeSize--;

			devs.add(ds);
			volumenums.add(devs.size());
			raidmodes.add(mRaidType);
			encrypts.add(mVolumeEncryption);
			passwds.add("");
			sizes.add(volumeSize);

			// Raw capacity per layout: RAID0 adds n×size, RAID1 one size, RAID5 (n−1)×size and
			// RAID10 2×size. RAID_RAID5_SPARE adds no entry here.
			if (mRaidType == RAID_RAID0)
				dispSizes.add(ds.size() * volumeSize);
			else if (mRaidType == RAID_RAID1)
				dispSizes.add(volumeSize);
			else if (mRaidType == RAID_RAID5)
				dispSizes.add((ds.size() - 1) * volumeSize);
			else if (mRaidType == RAID_RAID10)
				dispSizes.add(volumeSize * 2);

			// jbod
			for (int i = 0; i < capacity.size(); i++) {
				// What remains on each disk after the RAID part; 99 taken from 100 and 200 leaves
				// 1 and 101.
				capacity.set(i, capacity.get(i) - volumeSize);
			}

			ArrayList<GetHDInformation.HDInfo> ds1 = new ArrayList<>();
			volumeSize = 0;
			int c;
			for (int i = 0; i < capacity.size(); i++) {
				c = capacity.get(i);
				// The leftover total counts every disk (1+101 = 102), but only disks with a
				// positive leftover join the extra volume.
				volumeSize += c;
				if (c > 0) {
					ds1.add(mSelectedHD.get(i));
				}
			}

			// Leftover space becomes a second, JBOD volume with size -1 and number 2, which is
			// also stored in volumeremain.
			if (ds1.size() > 0) {
				devs.add(ds1);
				volumenums.add(devs.size());
				volumeremain = devs.size();
				raidmodes.add(RAID_JBOD);
				encrypts.add(mVolumeEncryption);
				passwds.add("");
				sizes.add(-1);
				dispSizes.add(volumeSize);
			}
		}
		volumecnt = volumenums.size();
	}
}
