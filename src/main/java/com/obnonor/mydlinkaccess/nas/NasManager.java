/*
 * Tracks the NAS devices the app knows about and the device the user is currently browsing.
 * Devices come from two sources: replies to a DCP broadcast on the local network, and the list of
 * devices on the mydlink account. Both sources share one pool keyed by MAC, so each device is a
 * single NasDevice object in every list. startDiscovery binds DCPService and fills the discovered
 * list. refreshNasDevices fills the registered list on a worker thread. setCurrentDevice checks a
 * NAS before storing it as pending, and notifyDeviceChanged then makes it current and tells the
 * device-changed and list-changed listeners.
 */
package com.obnonor.mydlinkaccess.nas;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.Toast;

import co.mitera.mydlinkaccess.MyApplication;
import co.mitera.mydlinkaccess.model.Photo;

import com.drarano.nas.R;
import com.obnonor.mydlinkaccess.DCP.DCP;
import com.obnonor.mydlinkaccess.DCP.DCPService;
import com.obnonor.mydlinkaccess.nas.cgi.GetSystemStatus;
import com.obnonor.mydlinkaccess.nas.cgi.GetVolumeinformation;
import com.obnonor.mydlinkaccess.nas.cgi.XmlCGI;
import com.obnonor.mydlinkaccess.nas.setupwizard.SetupWizardActivity;
import com.obnonor.mydlinkaccess.open.MyDlinkResponse;
import com.obnonor.mydlinkaccess.open.MyDlinkSession;
import com.obnonor.mydlinkaccess.util.AsyncRequest;
import com.obnonor.mydlinkaccess.util.UiRunnable;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NasManager {
	/**
	 * Set only by initialize, so getInstance returns null until initialize has run; calling
	 * initialize again replaces the instance and everything it held.
	 */
	private static NasManager sInstance;
	/**
	 * Assigned in onServiceConnected and cleared in onServiceDisconnected; while it is null,
	 * doDiscovery sends nothing.
	 */
	private DCPService.DCPBinder mBinder;
	public BaseDevice mLocalDevice = new LocalDevice();
	public BaseDevice mFavoriteDevice = new FavoriteDevice();
	private BaseDevice mCurrentDevice = mLocalDevice;
	private NasDevice mCurrentNasDevice = null;
	/**
	 * Pool of every NasDevice created here, matched by normalized MAC. Discovery and
	 * refreshNasDevices reuse an entry from it, so flags set through one list (local, registered,
	 * online) show up in the other.
	 */
	private final ArrayList<NasDevice> mAllDevices = new ArrayList<NasDevice> ();
	private final ArrayList<NasDevice> mRegisteredDevices = new ArrayList<NasDevice> ();
	private final ArrayList<NasDevice> mDiscoveredDevices = new ArrayList<NasDevice> ();

	private final ArrayList<NasDevicesListChangedListener> mDevicesListChangedListener = new ArrayList<NasDevicesListChangedListener> ();
	private final ArrayList<NasDeviceChangedListener> mDeviceChangedListener = new ArrayList<NasDeviceChangedListener> ();
	private ArrayList<Photo> mCurrentPhotoList = null;
	private ServiceConnection mServiceConnection = null;
	private boolean notifyDeviceChangedRunning = false;
	/**
	 * Device chosen by setCurrentDevice but not yet applied; notifyDeviceChanged copies it into
	 * mCurrentDevice.
	 */
	private BaseDevice mPendingDevice = mLocalDevice;
	/**
	 * Set while a refresh thread runs, so a second non-forced or forced call during that time only
	 * runs its callback.
	 */
	private boolean refreshNasDevicesUpdating = false;
	private final MyDlinkSession mSession;
	private final Context mContext;
	
	public static void initialize(Context context) {
		sInstance= new NasManager(context);
	}

	public static NasManager getInstance() {
		return sInstance;
	}
	
	public NasManager(Context context) {
		mContext = context;
		mSession = MyDlinkSession.getInstance();
	}

	/**
	 * Clears all three device lists and returns both the current and pending device to the local
	 * device. Listeners, the service binding and mCurrentPhotoList are left as they are.
	 */
	public void reset() {
		synchronized (mAllDevices) {
			mAllDevices.clear();
		}
		synchronized (mRegisteredDevices) {
			mRegisteredDevices.clear();
		}
		synchronized (mDiscoveredDevices) {
			mDiscoveredDevices.clear();
		}
		mCurrentNasDevice = null;
		mCurrentDevice = mLocalDevice;
		mPendingDevice = mLocalDevice;
	}

	public void setCurrentPhotoList(ArrayList<Photo> photoList) {
		mCurrentPhotoList = photoList;
	}

	public ArrayList<Photo> getCurrentPhotoList() {
		return mCurrentPhotoList;
	}
	
	/**
	 * Searches only the registered list, comparing the argument with each stored mydlinkid, and
	 * returns null when nothing matches.
	 */
	public NasDevice getDeviceByMydlinkId(String mydlinkid) {
		synchronized (mRegisteredDevices) {
			for (NasDevice nasdevice: mRegisteredDevices) {
				if (nasdevice.mydlinkid.equals(mydlinkid)) {
					return nasdevice;
				}
			}
		}
		return null;
	}

	// Broadcasts a DCP discovery request three times
	public void doDiscovery() {
		// Runs on its own thread because each of the three sends is followed by a 500 ms sleep,
		// about 1.5 s in total. mBinder is checked once, before the first send, and an interrupt
		// only cuts a sleep short.
		new Thread() {
			public void run() {
				if (mBinder != null) {
					DCP dcp = new DCP(DCP.CMD_DISCOVERY);
					// The MAC argument is the broadcast MAC and D is ALL, so the request is not
					// limited to one device or model.
					dcp.setArg("M", "FF:FF:FF:FF:FF:FF");
					dcp.setArg("D", "ALL");
					for (int i = 0; i < 3; ++i) {
						dcp.send(mBinder, DCP.getBroadcastAddress().getHostAddress());
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}
					}
				}
			};
		}.start();
	}

	/**
	 * The discovered list is emptied and listeners are told before the service is bound, so the UI
	 * drops old local results right away. bindService is called on every invocation, whether or
	 * not the connection already existed.
	 */
	public void startDiscovery(Context context) {
		mDiscoveredDevices.clear();
		notifyDevicesListChanged();
		Intent intent = new Intent(context, DCPService.class);
		if (mServiceConnection == null) {
			mServiceConnection = new ServiceConnection() {
				// One handler belongs to each connection object; it is added to the binder on
				// connect and removed on disconnect.
				private DCP.DCPHandler mHandler = new DCP.DCPHandler(1, DCP.getBroadcastAddress()) {
					@Override
					public boolean onReceived(final InetAddress addr, int port, final DCP dcp) {
						// Only command 1 replies are handled; returning false for every packet
						// leaves this handler's return value the same whatever the reply.
						if (dcp.getCommand() == 1) {
							final String d = dcp.getArg("D");
							// Replies are ignored unless the model starts with "DNS-" and a MAC
							// and a name are present.
							if (d != null && d.startsWith("DNS-")) {
								final String n = dcp.getArg("N");
								if (n != null && dcp.getArg("M") != null) {
									new UiRunnable() {
										@Override
										public void runOnUiThread() {
											// Removes colons and uppercases the reply's MAC, so
											// "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF", the form
											// used as the key in every list.
											String mac = dcp.getArg("M").replace(":", "").toUpperCase();
											boolean found = false;
											synchronized(mDiscoveredDevices) {
												for (NasDevice nasdevice: mDiscoveredDevices) {
													if (nasdevice.mac.equals(mac)) {
														found = true;
														break;
													}
												}
											}
											// A MAC already in the discovered list is ignored, so
											// the repeated broadcasts and extra replies add a
											// device only once per discovery.
											if (!found) {
												boolean existed = false;
												NasDevice nasdevice = null;
												synchronized (mAllDevices) {
													for (NasDevice device: mAllDevices) {
														if (device.mac.equals(mac)) {
															nasdevice = device;
															existed = true;
															break;
														}
													}
												}
												if (!existed) {
													nasdevice = new NasDevice(mac);
												}
												// Name, address and model are taken from this reply
												// even when an existing pooled object is reused.
												nasdevice.local = true;
												nasdevice.name = n;
												nasdevice.local_ip = addr.getHostAddress();
												nasdevice.model = d;
												synchronized (mDiscoveredDevices) {
													mDiscoveredDevices.add(nasdevice);
												}
												if (!existed) {
													synchronized (mAllDevices) {
														mAllDevices.add(nasdevice);
													}
												}
												notifyDevicesListChanged();
											}
										}
									}.run();
								}
							}
						}
						return false;
					}
				};

				@Override
				public void onServiceConnected(ComponentName name,	IBinder service) {
					mBinder = (DCPService.DCPBinder) service;
					mBinder.addListener(mHandler);
					doDiscovery();
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					mBinder.removeListener(mHandler);
					mBinder = null;
				}
			};
		} else if (mBinder != null) {
			// Still bound: onServiceConnected does not come again, so discovery is sent here.
			doDiscovery();
		}
		context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Setting the connection to null makes the next startDiscovery build a new connection and
	 * handler. Any exception from unbindService is swallowed, and the field then keeps its old
	 * value.
	 */
	public void endDiscovery(Context context) {
		try {
			if (mServiceConnection != null) {
				context.unbindService(mServiceConnection);
			}
			mServiceConnection = null;
		} catch (Exception e) {
		}
	}

	/**
	 * Unlike the discovery path, the MAC is compared exactly as passed, with no normalization. The
	 * method never returns null: an unknown MAC gets a new NasDevice, which is added to the pool.
	 */
	public NasDevice getDeviceByMac(String mac) {
		for (NasDevice device: mAllDevices) {
			if (device.mac.equals(mac)) {
				return device;
			}
		}
		NasDevice device = new NasDevice(mac);
		synchronized (mAllDevices) {
			mAllDevices.add(device);
		}
		return device;
	}
	
	public BaseDevice getCurrentDevice() {
		return mCurrentDevice;
	}
	
	public NasDevice getCurrentNasDevice() {
		return mCurrentNasDevice;
	}

	public BaseDevice getLocalDevice() {
		return mLocalDevice;
	}

	public BaseDevice getFavoriteDevice() {
		return mFavoriteDevice;
	}

	/**
	 * The flag keeps a call made while an update is in progress from starting a second one. The
	 * flag is cleared before notifyDevicesListChanged is called.
	 */
	public void notifyDeviceChanged() {
		if (!notifyDeviceChangedRunning) {
			notifyDeviceChangedRunning = true;
			new UiRunnable() {
				@Override
				public void runOnUiThread() {
					mCurrentDevice = mPendingDevice;
					// mCurrentNasDevice changes only when a NasDevice is chosen, so after a switch
					// to the local or favorite device it still refers to the last NAS used.
					if (mPendingDevice instanceof NasDevice) {
						mCurrentNasDevice = (NasDevice)mPendingDevice;
					}
					synchronized (mDeviceChangedListener) {
						for (NasDeviceChangedListener listener: mDeviceChangedListener) {
							try {
								// An exception thrown by one listener is swallowed, so the
								// remaining listeners are still called.
								listener.onDevicesChanged();
							} catch (Exception e) {
							}
						}
					}
					notifyDeviceChangedRunning = false;
					notifyDevicesListChanged();
				}

			}.run();
		}
	}
	
	/**
	 * Returns a copy made under the lock, so the caller can iterate it while the refresh thread
	 * rebuilds the list.
	 */
	public List<NasDevice> getRegisteredDevices() {
		ArrayList<NasDevice> result = new ArrayList<NasDevice>();
		synchronized (mRegisteredDevices) {
			result.addAll(mRegisteredDevices);
		}
		return result;
	}
	
	/**
	 * Discovered devices count as registered once notifyDevicesListChanged has matched their MAC
	 * against the registered list, so this result depends on that method having run.
	 */
	public List<NasDevice> getUnregisteredDevices() {
		ArrayList<NasDevice> result = new ArrayList<NasDevice>();
		synchronized (mDiscoveredDevices) {
			for (NasDevice device: mDiscoveredDevices) {
				if (!device.registered) {
					result.add(device);
				}
			}
		}
		return result;
	}
	
	/**
	 * A null or non-NAS device is stored as pending at once. A NAS is first logged in, then sent
	 * down the registered or the unregistered path. callback can run without the device being
	 * switched, for example when the volume reply is null or there are no volumes. It does not run
	 * when the user cancels the progress dialog.
	 */
	public void setCurrentDevice(final Context context, final BaseDevice device, final Runnable callback) {
		
		final Runnable setDevice = new Runnable() {
			@Override
			public void run() {
				if (device == null) {
					mPendingDevice = mLocalDevice;
				} else {
					mPendingDevice = device;
				}
				notifyDeviceChanged();
				if (callback != null) {
					callback.run();
				}
			}
		};

		// Checks run in a fixed order: system status and firmware first, then volumes, then the
		// media library. setDevice runs only if the volume check and the media library check both
		// pass.
		final Runnable registeredNasDeviceCallback = new UiRunnable() {
			@Override
			public void runOnUiThread() {
				final NasDevice nasDevice = (NasDevice)device;
				// check status
				final AsyncRequest aReq = new AsyncRequest();
				final ProgressDialog progressDialog = ProgressDialog.show(context, context.getString(R.string.app_name), context.getString(R.string.loading), true);
				progressDialog.setCancelable(true);
				// Cancelling marks aReq as cancelled, and both response handlers return without
				// doing anything once that is set.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						aReq.cancel();
					}});
				final Runnable switchDevice = new Runnable() {
					@Override
					public void run() {
						GetVolumeinformation volReq = new GetVolumeinformation();
						volReq.setDevice(nasDevice).send(MyApplication.getContext()).getResponse(new XmlCGI.Callback<GetVolumeinformation.GetVolumeinformationResponse>() {
							@Override
							public void onResponse(GetVolumeinformation.GetVolumeinformationResponse response) {
								if (!aReq.isCanceled()) {
									try {progressDialog.dismiss();} catch (Exception e) {};
									if (response == null) {
										if (callback != null) {
											callback.run();
										}
										return;										
									}

									boolean action = true;
									// With no volumes, the callback runs and a failure dialog is
									// shown; its OK opens the setup wizard. The device is not switched.
									if (response.count == 0) {
										action = false;
										if (callback != null) {
											callback.run();
										}
										AlertDialog.Builder dialog = new AlertDialog.Builder(context);
										dialog.setTitle(R.string.failed);
										dialog.setMessage(context.getString(R.string.message_no_volume));
										dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												try {
													dialog.dismiss();
												} catch (Exception e) {
												}
												context.startActivity(new Intent(context, SetupWizardActivity.class).putExtra(SetupWizardActivity.DEVICE_KEY, nasDevice.getMAC()));
											}
										});
										dialog.show();		
									}
									
									// This check and the one above cannot both fire, because count
									// is nonzero here. Here the dialog does not call callback.
									if (response.count != 0 && nasDevice.mediaLibraryPaths.size() == 0) {
										action = false;
										AlertDialog.Builder dialog = new AlertDialog.Builder(context);
										dialog.setTitle(R.string.failed);
										dialog.setMessage(context.getString(R.string.message_no_media_library));
										dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												try {
													dialog.dismiss();
												} catch (Exception e) {
												}
											}
										});
										dialog.show();																	
									}
									
									if (action) {
										setDevice.run();
									}
								}
							}});						
					}};
				GetSystemStatus req = new GetSystemStatus();
				req.setDevice(nasDevice).send(MyApplication.getContext()).getResponse(new XmlCGI.Callback<GetSystemStatus.GetSystemStatusResponse>() {
					
					@Override
					public void onResponse(GetSystemStatus.GetSystemStatusResponse response) {
						
						if (!aReq.isCanceled()) {
							boolean nextStep = true;
							// With no status response or old firmware, a warning is shown.
							// switchDevice still runs afterwards and runs the caller's callback
							// where needed, so the warning does not block the switch.
							if (response == null) {
								nextStep = false;
							} else {
								// The model prefix chooses a minimum firmware version, compared as
								// a string. For example, a DNS-320L reporting "1.07" gives a
								// negative compareTo against "1.08", which clears nextStep and
								// sets delete_quirk. Models without a listed prefix pass with any
								// version.
								if (nasDevice.model.startsWith("DNS-320L")) {
									if (response.version.compareTo("1.08") < 0) {
										nextStep = false;
									}
									if (response.version.compareTo("1.08") < 0) {
										nasDevice.delete_quirk = true;
									}
								} else if (nasDevice.model.startsWith("DNS-327L")) {
									if (response.version.compareTo("1.07") < 0) {
										nextStep = false;
									}
									if (response.version.compareTo("1.07") < 0) {
										nasDevice.delete_quirk = true;
									}
								} else if (nasDevice.model.startsWith("DNS-340L")) {
									if (response.version.compareTo("1.05") < 0) {
										nextStep = false;
									}
									if (response.version.compareTo("1.05") < 0) {
										nasDevice.delete_quirk = true;
									}
								}
							}
							if (nextStep) {
								switchDevice.run();
							} else {
								try {progressDialog.dismiss();} catch (Exception e) {};
								AlertDialog.Builder dialog = new AlertDialog.Builder(context);
								dialog.setCancelable(false);
								dialog.setTitle(R.string.warning);
								dialog.setMessage(context.getString(R.string.firmware_upgrade_message));
								dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,	int which) {
										try {
											dialog.dismiss();
										} catch (Exception e) {
										}										
									}});
								dialog.show();
								switchDevice.run();
							}
						}
					}});				
			}};

		// Used when the logged-in NAS is not on the account. It fetches the NAS's mydlink details
		// and tries to add it to the account with the normalized MAC. On success it continues with
		// the registered path and forces a refresh. On failure it shows a toast. The progress
		// dialog is cancelled either way.
		final Runnable unregisteredNasDeviceCallback = new Runnable() {
			@Override
			public void run() {
				final NasDevice nasDevice = (NasDevice)device;
				final ProgressDialog progressDialog = ProgressDialog.show(context, context.getString(R.string.app_name), context.getString(R.string.loading), true);
				nasDevice.getMyDlinkInfo(context, new Runnable() {
					@Override
					public void run() {
						MyDlinkSession session = MyDlinkSession.getInstance();
						MyDlinkResponse r = session.addDevice(context, nasDevice.site, nasDevice.mac.replace(":", "").toUpperCase(), nasDevice.mydlinkid, nasDevice.token);
						if (r == null) {
							new UiRunnable() {
								
								@Override
								public void runOnUiThread() {
									Toast.makeText(context, context.getString(R.string.device_binding_error), Toast.LENGTH_SHORT).show();
								}
							}.run();
						} else {
							registeredNasDeviceCallback.run();
							NasManager.getInstance().refreshNasDevices(null, true);
						}
						new UiRunnable() {
							
							@Override
							public void runOnUiThread() {
								progressDialog.cancel();
							}
						}.run();
					}});				
			}};

		if (device == null || (!(device instanceof NasDevice))) {
			setDevice.run();
		} else {
			final NasDevice nasDevice = (NasDevice)device;
			nasDevice.login(context, new Runnable() {
				@Override
				public void run() {
					if (nasDevice.registered) {
						registeredNasDeviceCallback.run();
					} else {
						unregisteredNasDeviceCallback.run();
					}
				}});
		}
	}

	/**
	 * Registration is posted through UiRunnable.post rather than run. When call is true the
	 * listener is invoked once right after it is added, so it can read the current device at once.
	 */
	public void addDeviceChangedListener(final NasDeviceChangedListener listener, final boolean call) {
		new UiRunnable() {
			@Override
			public void runOnUiThread() {
				synchronized (mDeviceChangedListener) {
					mDeviceChangedListener.add(listener);
				}
				if (call) {
					listener.onDevicesChanged();
				}
			}}.post();
	}

	public void removeDeviceChangedListener(final NasDeviceChangedListener listener) {
		new UiRunnable() {
			@Override
			public void runOnUiThread() {
				synchronized (mDeviceChangedListener) {
					mDeviceChangedListener.remove(listener);
				}
			}}.post();
	}

	public void addDevicesListChangedListener(NasDevicesListChangedListener listener) {
		synchronized (mDevicesListChangedListener) {
			mDevicesListChangedListener.add(listener);
		}
	}
	
	public void removeDevicesListChangedListener(NasDevicesListChangedListener listener) {
		synchronized (mDevicesListChangedListener) {
			mDevicesListChangedListener.remove(listener);
		}
	}
	
	/**
	 * Walks the discovered list and the registered list by MAC. Each discovered device that
	 * matches a registered one gets registered set to true, which getUnregisteredDevices relies
	 * on. The listeners receive no arguments, only the call.
	 */
	private void notifyDevicesListChanged() {
		new UiRunnable() {
			@Override
			public void runOnUiThread() {
				List<NasDevice> merged = new ArrayList<NasDevice>();
				synchronized(mDiscoveredDevices) {
					for (NasDevice device: mDiscoveredDevices) {
						merged.add(device);
					}
				}
				synchronized (mRegisteredDevices) {
					for (NasDevice saved: mRegisteredDevices) {
						boolean existed = false;
						for (NasDevice d: merged) {
							if (d.mac.equals(saved.mac)) {
								d.registered = true;
								existed = true;
								break;
							}
						}
						if (!existed) {
							merged.add(saved);
						}
					}
				}
				synchronized (mDevicesListChangedListener) {
					for (NasDevicesListChangedListener listener: mDevicesListChangedListener) {
						try {
							listener.onDevicesListChanged();
						} catch (Exception e) {
						}
					}
				}
			}}.run();
	}
	
	public void refreshNasDevices(final Runnable callback, boolean force) {
		// Three cases: not forced with a non-empty registered list, which uses the cache; a
		// refresh already running; or a new fetch on a worker thread. In the first two the
		// callback runs at once on the calling thread.
		if (!force && mRegisteredDevices.size() > 0) {
			// cache
			if (callback != null) {
				callback.run();
			}
		} else if (refreshNasDevicesUpdating) {
			// skip if updating
			if (callback != null) {
				callback.run();
			}
		} else {
			refreshNasDevicesUpdating = true;
			new Thread() {
				public void run() {
					try {
						// If listDevices returns null, the registered list is kept as it was and
						// listeners are still notified.
						List<JSONObject> devices = mSession.listDevices(mContext);
						if (devices != null) {
							synchronized (mRegisteredDevices) {
								mRegisteredDevices.clear();
							}
							for (JSONObject j: devices) {
								String model = j.getString("device_model");
								// Only models starting with "DNS-" are kept, the same rule
								// discovery applies to replies.
								if (model.startsWith("DNS-")) {
									String mac = j.getString("mac").replace(":", "").toUpperCase();
									boolean dupe = false;
									NasDevice device = null;
									synchronized (mAllDevices) {
										for (NasDevice d: mAllDevices) {
											if (mac.equals(d.mac)) {
												dupe = true;
												device = d;
												break;
											}
										}
									}
									if (!dupe) {
										device = new NasDevice(mac);
									}
									device.model = model;
									device.name = j.getString("device_name");
									device.mydlinkid = j.getString("mydlink_id");
									device.registered = true;
									// A device counts as online if the account reports it online
									// or it was found by local discovery.
									device.online = j.getBoolean("online") || device.local;
									synchronized (mRegisteredDevices) {
										mRegisteredDevices.add(device);
									}
									if (!dupe) {
										synchronized (mAllDevices) {
											mAllDevices.add(device);
										}
									}
								}
							}
							
							// device info is requested in batches of up to three ids
							final int total = mRegisteredDevices.size();
							// Batch start and size come from MAX_QUERIED_DEVICES. With a batch
							// size of 3 and 7 registered devices, for example, the loop requests
							// ids 0-2, 3-5 and then 6 alone. A null response skips only that
							// batch.
							for (int i = 0; i < total; i += MyDlinkSession.MAX_QUERIED_DEVICES) {
								int n = Math.min(total - i, MyDlinkSession.MAX_QUERIED_DEVICES);
								String deviceIds[] = new String[n];
								for (int j = 0; j < n; ++j) {
									NasDevice info = mRegisteredDevices.get(i + j);
									deviceIds[j] = info.mydlinkid;
								}
								MyDlinkResponse res = mSession.getDevicesInfo(mContext, deviceIds);
								if (res == null) {
									continue;
								}
								JSONArray array = res.getDataArray();
								for(int j = 0; j < n; ++j) {
									JSONObject info = array.getJSONObject(j);
									NasDevice device = mRegisteredDevices.get(i + j);
									device.auth_key = info.getString("auth_key");
									String private_ip = info.getString("private_ip");
									if (device.local_ip == null || !private_ip.equals("0.0.0.0")) {
										device.local_ip = private_ip;
									}
									device.public_ip = info.getString("public_ip");
									device.signal_addr = info.getString("signal_addr");
								}			
							}
						}
						notifyDevicesListChanged();
						refreshNasDevicesUpdating = false;
					} catch (Exception e) {
						e.printStackTrace();
						refreshNasDevicesUpdating = false;
					}
					// The callback runs on the worker thread after the fetch, whether it succeeded
					// or failed.
					if (callback != null) {
						callback.run();
					}
				}
			}.start();
		}
	}
	
	/**
	 * Called on the UI path after the current device has been replaced, and once on registration
	 * if requested.
	 */
	public static interface NasDeviceChangedListener {
		public void onDevicesChanged();
	}

	/**
	 * Called each time the discovered or registered lists, or their registered flags, may have
	 * changed.
	 */
	public static interface NasDevicesListChangedListener {
		public void onDevicesListChanged();
	}

}
