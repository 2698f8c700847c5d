/*
 * Lets the user choose a sync destination by stepping through three levels in one ListView: an
 * online NAS device, then one of its volumes, then a folder. The level is shown by which of three
 * adapters is on the list, and mSelectDevice, mSelectVolume and mSelectFolder record how deep the
 * choice goes. Back climbs one level, mkdir creates a folder in the current one, and upload hands
 * the choice to SyncService and starts a sync. Folder listing and creation are asynchronous device
 * requests shown behind cancelable progress dialogs.
 */
package com.obnonor.mydlinkaccess.nas.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import co.mitera.mydlinkaccess.MyApplication;
import co.mitera.mydlinkaccess.model.FileItem;

import com.drarano.nas.R;
import com.obnonor.mydlinkaccess.nas.NasDevice;
import com.obnonor.mydlinkaccess.nas.NasManager;
import com.obnonor.mydlinkaccess.nas.Utils;
import com.obnonor.mydlinkaccess.nas.cgi.CreateFolder;
import com.obnonor.mydlinkaccess.nas.cgi.LoginCheck;
import com.obnonor.mydlinkaccess.nas.cgi.ScanFolder;
import com.obnonor.mydlinkaccess.nas.cgi.XmlCGI;
import com.obnonor.mydlinkaccess.util.AsyncRequest;
import com.obnonor.mydlinkaccess.util.UiRunnable;

import java.util.ArrayList;
import java.util.List;

public class SelectStorageActivity extends Activity {

	private ImageButton mBack;
	private ImageButton mMkdir;
	private TextView mTitle;
	private ListView mListView;
	private Button mBtnUpload;
	/**
	 * Null means the level has not been chosen; mSelectFolder is "" at the root of a volume.
	 */
	private NasDevice mSelectDevice = null;
	private LoginCheck.LoginCheckResponse.Volume mSelectVolume = null;
	private String mSelectFolder = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Phones are locked to portrait; tablets may rotate.
		if (!MyApplication.isTablet(this))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.activity_select_storage);

		// The online devices are listed once the account's device list is there.
		NasManager.getInstance().refreshNasDevices(new UiRunnable() {
			@Override
			public void runOnUiThread() {
				for (NasDevice device : NasManager.getInstance().getRegisteredDevices()) {
					// Offline registered devices are left out of the list.
					if (device.isOnline()) devices.add(device);
				}
				mDeviceAdapter.notifyDataSetChanged();
			}
		}, false);

		mBack = (ImageButton) findViewById(R.id.back);
		mTitle = (TextView) findViewById(R.id.title);
		mMkdir = (ImageButton) findViewById(R.id.mkdir);
		mListView = (ListView) findViewById(R.id.list);
		mBtnUpload = (Button) findViewById(R.id.upload);
		
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Inside a folder, back moves up to the parent; at the volume root ("") it falls
				// through and returns to the volume list.
				if (mSelectFolder != null && mSelectFolder.length() > 0) {
					mSelectFolder = Utils.getParent(mSelectFolder);
					selectFolder();
				} else if (mSelectVolume != null) {
					// mSelectFolder keeps "" here until a new volume is picked and sets it again.
					mSelectVolume = null;
					selectVolume();
				} else if (mSelectDevice != null) {
					mSelectDevice = null;
					selectNAS();
				}
			}
		});

		mMkdir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog.Builder editDialog = new AlertDialog.Builder(SelectStorageActivity.this);
				editDialog.setTitle(getString(R.string.enter_folder_name));
				final EditText editText = new EditText(SelectStorageActivity.this);
				editDialog.setView(editText);
				// With no listener here, the positive button gets its real handler in onShow, so
				// an invalid name leaves the dialog open instead of closing it.
				editDialog.setPositiveButton(getString(R.string.confirm), null);
				editDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// Do nothing
					}
				});
				final AlertDialog dialog = editDialog.create();
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialogInterface) {
						Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
						b.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								final String name = editText.getText().toString();
								// A name the device rejects does nothing; the dialog stays open
								// for another try.
								if (mSelectDevice.validatePathName(name)) {
								try {
									dialog.dismiss();
									final AsyncRequest aReq = new AsyncRequest();
									// This local progress dialog shadows the name dialog above, so
									// the dismiss in the callback closes the progress dialog.
									final ProgressDialog dialog = ProgressDialog.show(SelectStorageActivity.this, getString(R.string.app_name), getString(R.string.loading));
									dialog.setCancelable(true);
									dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(DialogInterface dialogInterface) {
											// Cancel only marks the request; the response callback
											// checks the mark and then ignores the result.
											aReq.cancel();
										}
									});
									// The folder is created in the current folder, given as the
									// volume's folder_path joined with mSelectFolder.
									new CreateFolder(getPath(mSelectFolder), name).setDevice(mSelectDevice).send(SelectStorageActivity.this).getResponse(new XmlCGI.Callback<CreateFolder.CreateFolderResponse>() {
										@Override
										public void onResponse(CreateFolder.CreateFolderResponse response) {
											if (aReq.isCanceled()) return;
											try {
												dialog.dismiss();
											} catch (Exception ignored) {}
											// Success requires a response with auth_state set; the
											// current folder is then reloaded so the new folder
											// appears.
											if (response != null && response.auth_state)
												selectFolder();
											else
												Toast.makeText(SelectStorageActivity.this, getString(R.string.create_folder_failed), Toast.LENGTH_SHORT).show();
										}
									});
								} catch (Exception ignored) {}
								}
							}
						});
					}
				});
				dialog.show();
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter on the list tells which level was clicked.
				if (mListView.getAdapter() == mDeviceAdapter) {
					NasDevice device = (NasDevice) mDeviceAdapter.getItem(position);
					mSelectDevice = device;
					// Redraws the list so the chosen device gets the gray background.
					mDeviceAdapter.notifyDataSetChanged();
					// The volume level opens only after login completes, since the volume adapter
					// reads mSelectDevice.volumes.
					mSelectDevice.login(SelectStorageActivity.this, new Runnable() {
						@Override
						public void run() {
							selectVolume();
						}
					});
				} else if (mListView.getAdapter() == mVolumeAdapter) {
					mSelectVolume = (LoginCheck.LoginCheckResponse.Volume) mVolumeAdapter.getItem(position);
					// Entering a volume starts at its root.
					mSelectFolder = "";
					selectFolder();
				} else if (mListView.getAdapter() == mFolderAdapter) {
					String subFolder = (String) mFolderAdapter.getItem(position);
					// Descends one level by joining the clicked name onto the current path.
					mSelectFolder = Utils.pathJoin(mSelectFolder, subFolder);
					selectFolder();
				}
			}
		});

		// The screen always starts at the device level.
		selectNAS();

		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mBtnUpload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Upload acts only when a device, a volume and a folder are all chosen.
				if (mSelectDevice != null && mSelectVolume != null && mSelectFolder != null) {
					// Gives SyncService the destination both as a share-relative path and as a
					// folder_path-based path.
					SyncService.enable(mSelectDevice, Utils.pathJoin(mSelectVolume.share_name, mSelectFolder),
							Utils.pathJoin(mSelectVolume.folder_path, mSelectFolder));
				    SyncService.startSync(SelectStorageActivity.this);
					finish();
				}
			}
		});
	}

	/**
	 * The device level has nothing to go back to, no folder to create in and no destination to
	 * upload to.
	 */
	private void selectNAS() {
		mBtnUpload.setVisibility(View.GONE);
		mBack.setVisibility(View.INVISIBLE);
		mTitle.setText(R.string.select_nas);
		mMkdir.setVisibility(View.INVISIBLE);
		mListView.setAdapter(mDeviceAdapter);
	}

	private void selectVolume() {
		mBtnUpload.setVisibility(View.GONE);
		mBack.setVisibility(View.VISIBLE);
		mTitle.setText(R.string.select_volume);
		mMkdir.setVisibility(View.INVISIBLE);
		mListView.setAdapter(mVolumeAdapter);
	}

	/**
	 * Shows the folder level and loads the contents of the current folder, using the same title as
	 * the volume level.
	 */
	private void selectFolder() {
		mBtnUpload.setVisibility(View.VISIBLE);
		mBack.setVisibility(View.VISIBLE);
		mTitle.setText(R.string.select_volume);
		mMkdir.setVisibility(View.VISIBLE);
		// The list stays empty while the scan runs, and also if it fails.
		mListView.setAdapter(null);
		final AsyncRequest aReq = new AsyncRequest();
		final ProgressDialog dialog = ProgressDialog.show(SelectStorageActivity.this, getString(R.string.app_name), getString(R.string.loading));
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				aReq.cancel();
			}
		});
		// Lists the current folder's absolute path on the chosen device.
		new ScanFolder(getPath(mSelectFolder)).setDevice(mSelectDevice).send(MyApplication.getContext()).getResponse(new XmlCGI.Callback<ScanFolder.ScanFolderResponse>() {
			@Override
			public void onResponse(ScanFolder.ScanFolderResponse response) {
				if (aReq.isCanceled()) return;
				try {
					dialog.dismiss();
				} catch (Exception ignored) {}
				// A null response leaves the list empty and the previous folder names unchanged.
				if (response != null) {
					folders.clear();
					for (Object o : response.items) {
						FileItem item = (FileItem) o;
						// Only entries whose icon name is "fm_folder" are listed; plain files are
						// dropped.
						if (item.getIconName().equals("fm_folder")) {
							folders.add(item.getTitle());
						}
					}
					mListView.setAdapter(mFolderAdapter);
					mFolderAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Needs mSelectVolume to be set; it turns a volume-relative path into one under the volume's
	 * folder_path.
	 */
	private String getPath(String path) {
		return Utils.pathJoin(mSelectVolume.folder_path, path);
	}

	private List<NasDevice> devices = new ArrayList<>();

	/**
	 * Lists online devices and marks the selected one with a gray background.
	 */
	final BaseAdapter mDeviceAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return devices.size();
		}

		@Override
		public Object getItem(int position) {
			return devices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(SelectStorageActivity.this).inflate(R.layout.item_nas_device, parent, false);
			}
			NasDevice device = (NasDevice) getItem(position);
			((TextView) convertView.findViewById(R.id.txtTitle)).setText(device.name);
			if (device == mSelectDevice) {
				convertView.setBackgroundColor(getResources().getColor(R.color.gray));
			} else {
				convertView.setBackgroundColor(getResources().getColor(R.color.white));
			}
			return convertView;
		}
	};

	/**
	 * Reads live from mSelectDevice, so it is put on the list only after a device is chosen.
	 */
	final BaseAdapter mVolumeAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return mSelectDevice.volumes.size();
		}

		@Override
		public Object getItem(int position) {
			return mSelectDevice.volumes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(SelectStorageActivity.this).inflate(R.layout.item_nas_device, parent, false);
			}
			LoginCheck.LoginCheckResponse.Volume volume = mSelectDevice.volumes.get(position);
			((TextView) convertView.findViewById(R.id.txtTitle)).setText(volume.share_name);
			return convertView;
		}
	};

	/**
	 * Names filled in by selectFolder from the latest successful scan.
	 */
	private ArrayList<String> folders = new ArrayList<>();
	final BaseAdapter mFolderAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return folders.size();
		}

		@Override
		public Object getItem(int i) {
			return folders.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(SelectStorageActivity.this).inflate(R.layout.item_nas_device, parent, false);
			}
			String title = (String) getItem(position);
			((TextView) convertView.findViewById(R.id.txtTitle)).setText(title);
			return convertView;
		}
	};
}
