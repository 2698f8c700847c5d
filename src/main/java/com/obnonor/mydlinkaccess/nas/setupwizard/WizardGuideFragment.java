/*
 * Shows the wizard's guide screen, and its next button moves the hosting SetupWizardActivity on to
 * its next step; the fragment must be hosted by that activity, or the cast in the click handler
 * throws.
 */
package com.obnonor.mydlinkaccess.nas.setupwizard;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.drarano.nas.R;

public class WizardGuideFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_wizard_guide, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Button nextButton = (Button)view.findViewById(R.id.wizard_next);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((SetupWizardActivity) getActivity()).next();
			}
		});
	}
}
