/*
 * Shows the upload transfers from TransmissionService as a list of rows. Each row gives the local
 * file name and either a progress bar with a percentage or a status text. While resumed, the
 * fragment listens for task-list changes. Each change replaces mTaskList with the service's
 * current upload tasks and triggers a redraw. Before the first change, the list shows nothing.
 */
package co.mitera.mydlinkaccess.transmission;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.mitera.mydlinkaccess.R;

import com.obnonor.mydlinkaccess.TransmissionService;
import com.obnonor.mydlinkaccess.TransmissionService.Task;
import com.obnonor.mydlinkaccess.TransmissionService.TaskListChangedListener;

import java.io.File;
import java.util.List;

public class UploadFragment extends Fragment {
	
	private Activity mActivity = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mActivity = getActivity();		
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with the removal in onPause, so changes are heard only while resumed. Nothing is
		// loaded here, so the rows reflect the last change received.
		TransmissionService.addTaskListChangedListener(mTaskListChangedListener);		
	}

	@Override
	public void onPause() {
		// Unregistered before super.onPause so the adapter gets no callback after pausing begins.
		TransmissionService.removeTaskListChangedListener(mTaskListChangedListener);
		super.onPause();
	}	

		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        FrameLayout fl = new FrameLayout(getActivity());
        fl.setLayoutParams(params);

        // 8 dp in pixels for this screen, e.g. 24 px at density 3.0.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        
        ListView listview = new ListView(getActivity());
        params.setMargins(margin, margin, margin, margin);
        listview.setLayoutParams(params);
        listview.setAdapter(mAdapter);
	    
        fl.addView(listview);
        return fl;
	}

	/**
	 * Replaces the list with the one from getUploadTasks, then redraws every row.
	 */
	private TaskListChangedListener mTaskListChangedListener = new TaskListChangedListener() {
		@Override
		public void onTaskListChanged() {
			mTaskList = TransmissionService.getUploadTasks();
			mAdapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * Stays null until the first reported change, and getCount then yields 0.
	 */
	private List<Task> mTaskList = null;
	private BaseAdapter mAdapter = new BaseAdapter() {
		
		@Override
		public int getCount() {
			return (mTaskList == null ? 0 : mTaskList.size());
		}
	
		@Override
		public Object getItem(int position) {
			// Called only for positions below getCount, so mTaskList is set whenever this runs.
			return mTaskList.get(position);
		}
	
		@Override
		public long getItemId(int position) {
			// Ids are positions, not task identities.
			return position;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is filled again here; each branch resets which of the progress and
			// status views is visible.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_transmission, parent, false);
			}
			
			Task task = (Task)getItem(position);
			// The title is the file name of the local path, e.g. "/sdcard/pics/x.jpg" gives
			// "x.jpg".
			File file = new File(task.localPath);
			((TextView)convertView.findViewById(R.id.title)).setText(file.getName());
			View progress = convertView.findViewById(R.id.progress);
			TextView progressText = ((TextView)convertView.findViewById(R.id.progressText));
			ProgressBar progressBar = ((ProgressBar)convertView.findViewById(R.id.progressBar));
			TextView status = ((TextView)convertView.findViewById(R.id.status));
			
			if(task.status == Task.TaskStatus.ONGOING) {
				status.setVisibility(View.GONE);

				progress.setVisibility(View.VISIBLE);
				// The maximum is filesize, so the bar fills as progress reaches it.
				progressBar.setMax(task.filesize);
				progressBar.setProgress(task.progress);
				
				// Skips the float division when the size is zero, which would give infinity or
				// NaN.
				if(task.filesize == 0) {
					progressText.setText(String.format("%3d%%", 0));
				} else {
					// For example, progress 300 of filesize 1200 gives 0.25 × 100 = 25, shown as "
					// 25%"; the float cast keeps the fraction before truncation.
					int percent = (int)((float)task.progress / task.filesize * 100);
					progressText.setText(String.format("%3d%%", percent));
				}
				
			} else {
				// Waiting uses the upload-specific text; completed and failed use the shared
				// strings.
				switch(task.status){
					case WAITING:
						status.setText(R.string.waiting_upload);
						break;
					case COMPLETED:
						status.setText(R.string.completed);
						break;
					case ERROR:
						status.setText(R.string.failed);
						break;
				}
				
				progress.setVisibility(View.GONE);
				status.setVisibility(View.VISIBLE);
			}	
	
			return convertView;
		}
	};

}
