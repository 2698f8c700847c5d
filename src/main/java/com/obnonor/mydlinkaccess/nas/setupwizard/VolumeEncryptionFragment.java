/*
 * Lets the user turn volume encryption on or off in the shared VolumeSettingParams and continue.
 * Each checkbox click writes the box's state into the params, but that listener is attached only
 * after the activity's promise resolves, so earlier clicks change only the box. The next button
 * advances whatever the box shows.
 */
package com.obnonor.mydlinkaccess.nas.setupwizard;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.drarano.nas.R;

import org.jdeferred.DoneCallback;

public class VolumeEncryptionFragment extends Fragment {
	public static final String TAG = VolumeEncryptionFragment.class
			.getSimpleName();
	CheckBox mCheckEncryption;
	VolumeSettingParams mVolumeSettingParam;
	Button next;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_volume_encryption, container,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		next = (Button) view.findViewById(R.id.volume_encrypt_button_next);
		mCheckEncryption = (CheckBox) view
				.findViewById(R.id.volume_encrypt_checkbox);
		((SetupWizardActivity) getActivity()).getVolumeSettingParams().done(
				new DoneCallback<VolumeSettingParams>() {
					@Override
					public void onDone(VolumeSettingParams result) {
						mVolumeSettingParam = result;
						mCheckEncryption
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										mVolumeSettingParam
												.setVolumeEncryption(mCheckEncryption
														.isChecked());
									}
								});
					}
				});
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((SetupWizardActivity) getActivity()).next();
			}
		});
	}
}
