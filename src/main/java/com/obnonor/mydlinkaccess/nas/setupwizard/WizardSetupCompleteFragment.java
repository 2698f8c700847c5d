/*
 * Shows the wizard's setup-complete screen. Its button passes the wizard's target device to
 * NasManager as the current device and finishes the wizard from that call's callback, so the
 * activity closes only after the switch reports back. Because of the cast, the fragment must be
 * hosted by SetupWizardActivity.
 */
package com.obnonor.mydlinkaccess.nas.setupwizard;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.drarano.nas.R;
import com.obnonor.mydlinkaccess.nas.NasManager;

public class WizardSetupCompleteFragment extends Fragment {
	private static final String TAG = WizardSetupCompleteFragment.class.getSimpleName();

	Button next;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_wizard_setup_complete, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		next = (Button) view.findViewById(R.id.wizard_setup_complete_button);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The wizard closes once the device is switched, so the switch's dialogs show on it.
				final Activity activity = getActivity();
				// The activity is captured once, so the callback finishes that same instance
				// instead of asking the fragment for it again later.
				NasManager.getInstance().setCurrentDevice(activity, ((SetupWizardActivity)activity).getTargetDevice(), new Runnable() {
					@Override
					public void run() {
						activity.finish();
					}
				});
			}
		});
	}
}
