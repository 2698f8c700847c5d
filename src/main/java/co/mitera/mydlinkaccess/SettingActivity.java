/*
 * Settings screen that shows account, version, legal pages and disk details, and controls photo
 * sync. Disk details are fetched from the current device and shown as a per-volume summary, unless
 * the device is local. The three switches reflect SyncService state through updateUI. includeVideo
 * and wifiOnly write straight back to SyncService, while photoSync either opens storage selection
 * or disables sync.
 */
package co.mitera.mydlinkaccess;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.obnonor.mydlinkaccess.nas.NasManager;
import com.obnonor.mydlinkaccess.nas.cgi.GetVolumeinformation;
import com.obnonor.mydlinkaccess.nas.cgi.XmlCGI;
import com.obnonor.mydlinkaccess.nas.sync.SelectStorageActivity;
import com.obnonor.mydlinkaccess.nas.sync.SyncService;
import com.obnonor.mydlinkaccess.open.MyDlinkSession;
import com.obnonor.mydlinkaccess.util.AsyncRequest;

public class SettingActivity extends Activity {
	
	private Switch photoSync;
	private Switch includeVideo;
	private Switch wifiOnly;
	/**
	 * Container for the sync target details; shown only while sync is enabled.
	 */
	private View target;

	/**
	 * Divides by 1024*1024 and keeps two decimals, so 2097152 gives "2.00" and 5368709120 gives
	 * "5120.00".
	 */
	private String formatG(long bytes) {
		return String.format("%.2f", bytes / (1024 * 1024.0));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (!MyApplication.isTablet(this)) {
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }
		
		setContentView(R.layout.activity_setting);
		
		findViewById(R.id.disk_info).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (NasManager.getInstance().getCurrentDevice().isLocal()) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SettingActivity.this);
					alertDialogBuilder.setTitle(R.string.disk_info);
					alertDialogBuilder.setMessage(R.string.not_connected_to_nas);
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				} else {
					// Indexed directly by VolumeInfo.RaidMode: 1 to 7 map to the names listed, and
					// index 0 holds null.
					final String[] raidMode = {null, 
						getString(R.string.standard),
						getString(R.string.jbod),
						getString(R.string.raid0),
						getString(R.string.raid1),
						getString(R.string.raid5),
						getString(R.string.raid10),
						getString(R.string.raid5_spare)
					};
					
					final AsyncRequest aReq = new AsyncRequest();
					
					final ProgressDialog progressDialog = ProgressDialog.show(SettingActivity.this, getResources().getString(R.string.disk_info), getResources().getString(R.string.loading));
					// Cancelling only marks aReq; the request itself still completes, and its
					// response is then ignored.
					progressDialog.setCancelable(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel (DialogInterface dialog) {
							aReq.cancel();
						}			
					});
					
					new GetVolumeinformation().setDevice(NasManager.getInstance().getCurrentNasDevice()).send(MyApplication.getContext()).getResponse(new XmlCGI.Callback<GetVolumeinformation.GetVolumeinformationResponse>() {
						
						@Override
						public void onResponse(GetVolumeinformation.GetVolumeinformationResponse response) {
							if (!aReq.isCanceled()) {
								try {
									progressDialog.dismiss();
								} catch (Exception e) {
									//ignore
								}
								
								// A null response closes the dialog and shows nothing further.
								if (response != null) {
									StringBuilder message = new StringBuilder();
									// Each volume adds its number line, a line with RAID mode and
									// total and free sizes, then a blank line.
									for (GetVolumeinformation.VolumeInfo vol : response.items) {
										message.append(getString(R.string.volume_n, vol.VolumeNumber)).append("\n");
										message.append(getString(R.string.disk_info_result, raidMode[vol.RaidMode], formatG(vol.TotalSize), formatG(vol.FreeSize))).append("\n");
										message.append("\n");
									}
									
									AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SettingActivity.this);
									alertDialogBuilder.setTitle(R.string.disk_info);
									alertDialogBuilder.setMessage(message.toString());
									AlertDialog alertDialog = alertDialogBuilder.create();
									alertDialog.show();
								}
							}
						}
					});
				}
			}
		});
		
		TextView privacy_policy = (TextView)findViewById(R.id.privacy_policy);
		privacy_policy.setText(Html.fromHtml("<u>" + getString(R.string.setting_privacy) + "</u>"));
		privacy_policy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this, SettingWebViewActivity.class);
				// Both legal links open the same web view activity, differing only in the bundled
				// asset page passed as "path".
				intent.putExtra("path", "file:///android_asset/privacy_policy.html");
				startActivity(intent);
			}
		});
		TextView terms_of_service = (TextView)findViewById(R.id.terms_of_service);
		terms_of_service.setText(Html.fromHtml("<u>" + getString(R.string.setting_term) + "</u>"));
		terms_of_service.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this, SettingWebViewActivity.class);
				intent.putExtra("path", "file:///android_asset/terms_of_service.html");
				startActivity(intent);
			}
		});

		TextView account = (TextView)findViewById(R.id.account);
		account.setText(MyDlinkSession.getInstance().getUsername());
		
		findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SettingActivity.this.finish();
			}
		});
		
		TextView app_version = (TextView)findViewById(R.id.app_version);
		try {
			app_version.setText(getResources().getString(R.string.app_version) + " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		target = findViewById(R.id.target);
		
		photoSync = (Switch)findViewById(R.id.switch_photo_sync);
		
		includeVideo = (Switch)findViewById(R.id.switch_include_video);
		wifiOnly = (Switch)findViewById(R.id.switch_wifi_only);
		
		// These two listeners stay attached while updateUI runs, so a changed setChecked there
		// writes back the value just read from SyncService.
		includeVideo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SyncService.setIncludeVideo(isChecked);
			}
		});
		wifiOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SyncService.setWifiOnly(isChecked);
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Detached so that the setChecked inside updateUI does not launch storage selection or
		// disable sync; reattached afterwards. Because onResume also runs on return from
		// SelectStorageActivity, the switches then show whatever that screen left in SyncService.
		photoSync.setOnCheckedChangeListener(null);
		updateUI();
		photoSync.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Turning the switch on only opens storage selection; turning it off disables sync
				// at once and refreshes the screen, which hides the target details.
				if (isChecked) {
					Intent intent = new Intent(SettingActivity.this, SelectStorageActivity.class);
					startActivity(intent);
				} else {
					SyncService.disable();
					updateUI();
				}
			}
		});
	}
	
	private void updateUI() {
		photoSync.setChecked(SyncService.isEnabled());
		includeVideo.setChecked(SyncService.includeVideo());
		wifiOnly.setChecked(SyncService.wifiOnly());
		target.setVisibility(SyncService.isEnabled() ? View.VISIBLE : View.GONE);

		// Target device and path are written only while sync is enabled; otherwise their container
		// is hidden and keeps its old text.
		if (SyncService.isEnabled()) {
			((TextView)findViewById(R.id.targetDevice)).setText(SyncService.getTargetDeviceName());
			((TextView)findViewById(R.id.targetPath)).setText(SyncService.getTargetDisplayPath());
		}
	}
}
