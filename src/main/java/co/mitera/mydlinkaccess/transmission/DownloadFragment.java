/*
 * Shows the download transfers from TransmissionService as a list of rows. Each row gives the file
 * name and either a progress bar with a percentage or a status text. While the fragment is resumed
 * it listens for task-list changes. Each change replaces mTaskList with the service's current
 * download tasks and tells the adapter to redraw. Until the first change arrives, the list is
 * empty.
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

public class DownloadFragment extends Fragment {

	private Activity mActivity = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mActivity = getActivity();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so callbacks arrive only while the fragment is
		// resumed. This class does not fetch the list itself on resume, so it shows the tasks from
		// the last change it received.
		TransmissionService.addTaskListChangedListener(mTaskListChangedListener);
	}

	@Override
	public void onPause() {
		// Removed before super.onPause so no further callback reaches the adapter once the
		// fragment starts pausing.
		TransmissionService.removeTaskListChangedListener(mTaskListChangedListener);
		super.onPause();
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        FrameLayout fl = new FrameLayout(getActivity());
        fl.setLayoutParams(params);

        // 8 dp converted to pixels for the current screen density, e.g. 16 px at density 2.0.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        
        ListView listview = new ListView(getActivity());
        params.setMargins(margin, margin, margin, margin);
        listview.setLayoutParams(params);
        // The adapter is created with the fragment, so the same one backs every list view this
        // fragment builds.
        listview.setAdapter(mAdapter);
        
        fl.addView(listview);
        return fl;
	}
	

	/**
	 * Takes the whole list returned by getDownloadTasks in place of the old one, then asks the
	 * list to redraw all rows.
	 */
	private TaskListChangedListener mTaskListChangedListener = new TaskListChangedListener() {
		@Override
		public void onTaskListChanged() {
			mTaskList = TransmissionService.getDownloadTasks();
			mAdapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * Null means no change has been reported yet; getCount treats that as an empty list.
	 */
	private List<Task> mTaskList = null;
	private BaseAdapter mAdapter = new BaseAdapter() {
		
		@Override
		public int getCount() {
			return (mTaskList == null ? 0 : mTaskList.size());
		}
	
		@Override
		public Object getItem(int position) {
			// Only asked for positions below getCount, which is 0 while mTaskList is null, so the
			// list is non-null here.
			return mTaskList.get(position);
		}
	
		@Override
		public long getItemId(int position) {
			// The row id is just the position, so an id does not stay with a task when the list
			// order changes.
			return position;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused when one is given; both branches below set the visibility
			// of the progress and status views again, so neither keeps its old state.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_transmission, parent, false);
			}
			
			Task task = (Task)getItem(position);
			// The title is the last segment of the remote path, e.g. "/share/a/b.mp4" gives
			// "b.mp4".
			File file = new File(task.remotePath);
			((TextView)convertView.findViewById(R.id.title)).setText(file.getName());
			View progress = convertView.findViewById(R.id.progress);
			TextView progressText = ((TextView)convertView.findViewById(R.id.progressText));
			ProgressBar progressBar = ((ProgressBar)convertView.findViewById(R.id.progressBar));
			TextView status = ((TextView)convertView.findViewById(R.id.status));
			
			if(task.status == Task.TaskStatus.ONGOING) {
				status.setVisibility(View.GONE);

				progress.setVisibility(View.VISIBLE);
				// The bar's maximum is the file size, so progress must be in the same unit as
				// filesize.
				progressBar.setMax(task.filesize);
				progressBar.setProgress(task.progress);
				
				// A zero size would mean a float division by zero, giving infinity or NaN, so 0%
				// is shown instead.
				if(task.filesize == 0) {
					progressText.setText(String.format("%3d%%", 0));
				} else {
					// Float division keeps the fraction: progress 512 of filesize 2048 gives 0.25
					// × 100 = 25, printed as " 25%" because %3d pads to three characters.
					int percent = (int)((float)task.progress / task.filesize * 100);
					progressText.setText(String.format("%3d%%", percent));
				}
				
			} else {
				// Waiting uses the download-specific text; completed and failed share their
				// strings with the upload list.
				switch(task.status){
					case WAITING:
						status.setText(R.string.waiting_download);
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
