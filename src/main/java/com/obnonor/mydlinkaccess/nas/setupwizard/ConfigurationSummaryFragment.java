/*
 * Shows the setup wizard's summary of planned volumes and then carries out the volume setup on the
 * NAS. When the page becomes visible, it waits for the activity's VolumeSettingParams promise,
 * calls setup() and lists each volume's number, RAID type, size and disks. The next button sends
 * SetVolume; after an authenticated reply, it polls GetVolumeProgressBar every second and shows
 * the percentage in a dialog until the job finishes. It then waits briefly, registers each
 * volume's path with MediaLibraryAddPath and moves the wizard on. The click path reads
 * mVolumeSettingParams, mProgressDialog and mContext, which are only assigned in the
 * setUserVisibleHint callback.
 */
package com.obnonor.mydlinkaccess.nas.setupwizard;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.drarano.nas.R;
import com.obnonor.mydlinkaccess.nas.NasDevice;
import com.obnonor.mydlinkaccess.nas.cgi.GetHDInformation.HDInfo;
import com.obnonor.mydlinkaccess.nas.cgi.GetVolumeProgressBar;
import com.obnonor.mydlinkaccess.nas.cgi.MediaLibraryAddPath;
import com.obnonor.mydlinkaccess.nas.cgi.SetVolume;
import com.obnonor.mydlinkaccess.nas.cgi.XmlCGI;

import java.text.NumberFormat;
import java.util.ArrayList;

import org.jdeferred.DoneCallback;

public class ConfigurationSummaryFragment extends Fragment {
    public static final String TAG = ConfigurationSummaryFragment.class.getSimpleName();
    Button next;
    ListView mVolumeList;
    String[] raidTypeNames;
    ProgressDialog mProgressDialog;
    Context mContext;
    VolumeSettingParams mVolumeSettingParams;
    /**
     * Bound to the looper of the thread that constructs the fragment; the polling runnables and
     * dialog updates are posted through it.
     */
    Handler mHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_configuration_summary, container, false);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            ((SetupWizardActivity) getActivity()).getVolumeSettingParams().done(new DoneCallback<VolumeSettingParams>() {
                @Override
                public void onDone(VolumeSettingParams result) {
                    mVolumeSettingParams = result;
                    mVolumeSettingParams.setup();
                    mVolumeList.setAdapter(new BaseAdapter() {

                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            if (convertView == null) {
                                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_volume_setting, null);
                            }
                            TextView volumeText = (TextView) convertView.findViewById(R.id.volume_text);
                            volumeText.setText(getResources().getString(R.string.volume_n,
                                    mVolumeSettingParams.volumenums.get(position)));
                            TextView typeText = (TextView) convertView.findViewById(R.id.type_text);
                            // raidmodes are 1-based indexes into the RAID_type array, so mode 1
                            // shows raidTypeNames[0].
                            typeText.setText(raidTypeNames[mVolumeSettingParams.raidmodes.get(position) - 1]);
                            TextView sizeText = (TextView) convertView.findViewById(R.id.size_text);
                            // The size is shown with a "G" suffix, for example 500 becomes "500G".
                            sizeText.setText(String.valueOf(mVolumeSettingParams.dispSizes.get(position)) + "G");
                            TextView diskText = (TextView) convertView.findViewById(R.id.disk_text);
                            // Disk names are joined with commas and no trailing separator; disks
                            // named a and b give "a,b".
                            StringBuilder devs = new StringBuilder();
                            boolean first = true;
                            for (HDInfo hd : mVolumeSettingParams.devs.get(position)) {
                                if (first) {
                                    first = false;
                                } else {
                                    devs.append(",");
                                }
                                devs.append(hd.name);
                            }
                            diskText.setText(devs.toString());
                            return convertView;
                        }

                        @Override
                        public long getItemId(int position) {
                            return position;
                        }

                        @Override
                        public Object getItem(int position) {
                            // getView reads the parallel lists by position directly, so getItem is
                            // not needed and returns null.
                            return null;
                        }

                        @Override
                        public int getCount() {
                            // The count comes from volumenums, and the other lists are indexed by
                            // the same position, so each must be at least this long.
                            return mVolumeSettingParams.volumenums.size();
                        }
                    });

                    mProgressDialog = new ProgressDialog(getActivity());
                    mContext = getActivity().getApplicationContext();
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mVolumeList = (ListView) getView().findViewById(R.id.volumeList);
        raidTypeNames = getResources().getStringArray(R.array.RAID_type);
        next = (Button) view.findViewById(R.id.configuration_summary_next_button);
        next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View ClickView) {

                NasDevice targetDevice = ((SetupWizardActivity) getActivity()).getTargetDevice();

                final ProgressDialog dialog = ProgressDialog.show(getActivity(), getString(R.string.app_name),
                        getString(R.string.loading));
                // Built from the parameters resolved in setUserVisibleHint.
                SetVolume req = new SetVolume(mVolumeSettingParams);

                // send returns at once, and the callback runs on the main looper, where it closes
                // the loading dialog. Polling starts only for a non-null response with auth_state
                // true; otherwise the dialog simply closes.
                req.setDevice(targetDevice).send(mContext)
                        .getResponse(new XmlCGI.Callback<SetVolume.GetVolumeSetResponse>() {
                            @Override
                            public void onResponse(SetVolume.GetVolumeSetResponse response) {
                                try {
                                    dialog.dismiss();
                                } catch (Exception e) {
                                }
                                if (response != null && response.auth_state) {
                                    startProgressPolling();
                                }
                            }
                        });
                req.getGetUrl();

            }
        });
    }

    /**
     * Sets up the dialog and posts a runnable that sends one GetVolumeProgressBar per run and
     * reposts itself 1 s after each unfinished or null reply, so at most one poll is in flight.
     */
    private void startProgressPolling() {
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setProgressPercentFormat(NumberFormat.getPercentInstance());
        mProgressDialog.setMax(100);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgress(0);
        mProgressDialog.show();
        Runnable volumeProgress = new Runnable() {

            @Override
            public void run() {
                // Keeps a handle on this runnable so that the callback can schedule the same poll
                // again.
                final Runnable self = this;
                XmlCGI.Callback<GetVolumeProgressBar.GetVolumeProgressBarResponse> cb = new XmlCGI.Callback<GetVolumeProgressBar.GetVolumeProgressBarResponse>() {
                    @Override
                    public void onResponse(final GetVolumeProgressBar.GetVolumeProgressBarResponse response) {
                        if (response != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The percent is shown as message text, for example 42 becomes
                                    // "42%"; setProgress is not updated.
                                    mProgressDialog.setMessage(Integer.toString(response.percent) + "%");
                                }
                            });
                            if (response.finished) {
                                setMediaLibraryPath();
                            } else {
                                // Poll again in a second
                                mHandler.postDelayed(self, 1000);
                            }
                        } else {
                            mHandler.postDelayed(self, 1000);
                        }
                    }
                };
                SetupWizardActivity activity = (SetupWizardActivity) getActivity();
                // Polling stops once the fragment is no longer attached to an activity.
                if (activity == null) {
                    return;
                }
                NasDevice targetDevice = activity.getTargetDevice();
                new GetVolumeProgressBar().setDevice(targetDevice).send(mContext).getResponse(cb);
            }
        };
        mHandler.post(volumeProgress);
    }

    /**
     * Runs on its own thread because it sleeps 3.5 s before sending the request.
     */
    private void setMediaLibraryPath() {
        new Thread() {
            public void run() {
                SetupWizardActivity activity = (SetupWizardActivity) getActivity();
                if (activity == null) {
                    return;
                }
                NasDevice targetDevice = activity.getTargetDevice();
                // Wait a moment before the next request to the device
                try {
                    Thread.sleep(3500);
                } catch (InterruptedException e) {
                }

                ArrayList<String> f_dir = new ArrayList<String>();
                // The character at index i of this string names the volume's folder, so volume 1
                // maps to "/mnt/HD/HD_a2" and volume 2 to "/mnt/HD/HD_b2"; index 0 holds the
                // underscore.
                String volumePathMap = "_abcdefghijklmnopqrstuvwxyz";
                for (int i : mVolumeSettingParams.volumenums) {
                    f_dir.add("/mnt/HD/HD_" + volumePathMap.substring(i, i + 1) + "2");
                }

                XmlCGI<MediaLibraryAddPath.MediaLibraryAddPathResponse> cb = new MediaLibraryAddPath(
                        f_dir).setDevice(targetDevice);
                // The callback closes the progress dialog and advances the wizard whatever the
                // response is, including null.
                cb.send(mContext).getResponse(
                        new XmlCGI.Callback<MediaLibraryAddPath.MediaLibraryAddPathResponse>() {
                            @Override
                            public void onResponse(MediaLibraryAddPath.MediaLibraryAddPathResponse response) {
                                mHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        try {
                                            mProgressDialog.dismiss();
                                        } catch (Exception e) {
                                        }
                                    }
                                });

                                SetupWizardActivity activity = (SetupWizardActivity) getActivity();
                                if (activity != null) {
                                    activity.next();
                                }
                            }

                        });
            }
        }.start();
    }
}
