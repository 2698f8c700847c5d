/*
 * Keeps static in-memory queues of transfers between this device and NAS devices, runs them on two
 * worker threads, and saves most queues to shared preferences. The static add methods append a
 * Task, wake the workers through the shared cond monitor, post a listener notification to the main
 * looper and, except for sync tasks, save through commit. Each worker scans its queues in a fixed
 * priority order for an eligible WAITING task, falls back to an ERROR one, marks it ONGOING and
 * blocks until the transfer callback reports. onStartCommand restores the saved queues through
 * checkout before it starts the workers, so restored tasks are there on the first scan.
 */
package com.obnonor.mydlinkaccess;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

import co.mitera.mydlinkaccess.MyApplication;

import com.obnonor.mydlinkaccess.nas.NasDevice;
import com.obnonor.mydlinkaccess.nas.NasManager;
import com.obnonor.mydlinkaccess.nas.Utils;
import com.obnonor.mydlinkaccess.nas.cgi.Download;
import com.obnonor.mydlinkaccess.nas.cgi.Upload;
import com.obnonor.mydlinkaccess.nas.sync.SyncService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransmissionService extends Service {
	/**
	 * Guarded by its own monitor; notifyListeners walks it on the main thread while holding that
	 * lock.
	 */
	private static ArrayList<TaskListChangedListener> mTaskListChangedListeners = new ArrayList<TaskListChangedListener>();
	
	static public interface TaskListChangedListener {
		public void onTaskListChanged();
	}
	
	/**
	 * The listener is called once right away, on the caller's thread and outside the lock, so it
	 * can show the current queues without waiting for a change.
	 */
	public static void addTaskListChangedListener(TaskListChangedListener listener) {
		synchronized(mTaskListChangedListeners) {
			mTaskListChangedListeners.add(listener);
		}
		listener.onTaskListChanged();
	}
	
	public static void removeTaskListChangedListener(TaskListChangedListener listener) {
		synchronized(mTaskListChangedListeners) {
			mTaskListChangedListeners.remove(listener);
		}
	}
	
	/**
	 * Worker threads change progress and status while the UI reads them, and neither side locks
	 * the Task.
	 */
	public static class Task {
		enum TaskType {
			UPLOAD,DOWNLOAD,
		}
		
		public static enum TaskStatus {
			WAITING,ONGOING,COMPLETED,ERROR
		}
		
		public NasDevice device;
		public String remotePath;
		public String localPath;
		public int filesize;
		public int progress = 0;
		public TaskStatus status = TaskStatus.WAITING;
		public TaskType type;
		public Utils.Type mediaType;
		public Download downloadReq = null;
		public Upload uploadReq = null;
	}
	
	/**
	 * Cancels requests still held by upload and download tasks, then empties those two queues;
	 * favorite and sync queues are left as they are.
	 */
	public static void clearAll() {
		synchronized(mUploadTasks) {
			for(Task task:mUploadTasks) {
				if (task.uploadReq != null) {
					task.uploadReq.cancel();
				}
			}
			mUploadTasks.clear();
		}
		
		synchronized(mDownloadTasks) {
			for(Task task:mDownloadTasks) {
				if (task.downloadReq != null) {
					task.downloadReq.cancel();
				}
			}
			mDownloadTasks.clear();
		}
		notifyListeners();
		commit();
	}
	
	/**
	 * Matches are collected first and removed in a second loop, because removing inside the
	 * for-each would throw ConcurrentModificationException.
	 */
	private static void clearCompleted(ArrayList<Task> queue) {
		synchronized(queue) {
			ArrayList<Task> delete = new ArrayList<Task>();
			for(Task task:queue) {
				if (task.status == Task.TaskStatus.COMPLETED) {
					delete.add(task);
				}
			}
			for(Task task:delete) {
				queue.remove(task);
			}
		}
	}
	
	public static void clearCompleted() {
		clearCompleted(mUploadTasks);
		clearCompleted(mDownloadTasks);
		notifyListeners();
		commit();
	}
	
	/**
	 * The view is backed by the live list, so it shows later adds and removals, and reading it
	 * does not take the queue lock.
	 */
	public static List<Task> getUploadTasks() {
		return Collections.unmodifiableList(mUploadTasks);
	}
	
	public static List<Task> getDownloadTasks() {
		return Collections.unmodifiableList(mDownloadTasks);
	}
	
	public static void addUploadTask(NasDevice device, String localPath, String remotePath) {
		Task task = new Task();
		task.device = device;
		task.remotePath = remotePath;
		task.localPath = localPath;
		// The byte length is cut down to int; File.length returns 0 for a missing file.
		task.filesize = (int)new File(localPath).length();
		task.type = Task.TaskType.UPLOAD;
		synchronized(mUploadTasks) {
			mUploadTasks.add(task);
		}
		// Wakes a worker idling in cond.wait so the new task starts at once instead of after the
		// 15-second timeout.
		synchronized(cond) {
			cond.notifyAll();
		}
		notifyListeners();
		commit();
	}
	
	public static void addDownloadTask(NasDevice device, String remotePath, String localPath, int filesize, Utils.Type type) {
		Task task = new Task();
		task.device = device;
		task.remotePath = remotePath;
		task.localPath = localPath;
		task.filesize = filesize;
		task.type = Task.TaskType.DOWNLOAD;
		task.mediaType = type;
		synchronized(mDownloadTasks) {
			mDownloadTasks.add(task);
		}
		synchronized(cond) {
			cond.notifyAll();
		}
		notifyListeners();
		commit();
	}
	
	/**
	 * Favorite tasks are downloads with no media type; when one completes, the worker removes it
	 * and writes its local path into the ref_path columns.
	 */
	public static void addFavoriteTask(NasDevice device, String remotePath, String localPath, int filesize) {
		Task task = new Task();
		task.device = device;
		task.remotePath = remotePath;
		task.localPath = localPath;
		task.filesize = filesize;
		task.type = Task.TaskType.DOWNLOAD;
		synchronized(mFavoriteTasks) {
			mFavoriteTasks.add(task);
		}
		synchronized(cond) {
			cond.notifyAll();
		}
		notifyListeners();
		commit();
	}

	/**
	 * Sync tasks are uploads that commit never writes, so they do not survive a restart.
	 */
	public static void addSyncTask(NasDevice device, String localPath, String remotePath, int filesize) {
		Task task = new Task();
		task.device = device;
		task.remotePath = remotePath;
		task.localPath = localPath;
		task.filesize = filesize;
		task.type = Task.TaskType.UPLOAD;
		synchronized(mSyncTasks) {
			mSyncTasks.add(task);
		}
		synchronized(cond) {
			cond.notifyAll();
		}
		notifyListeners();
		// do not save sync task!
	}

	/**
	 * Clears without posting a listener notification.
	 */
	public static void clearSyncTask() {
		synchronized(mSyncTasks) {
			mSyncTasks.clear();
		}
		// no need to save sync task
	}
	public static void clearFavoriteTask() {
		synchronized(mFavoriteTasks) {
			mFavoriteTasks.clear();
		}
		commit();
	}
	public static int getSyncTaskCount() {
		return mSyncTasks.size();
	}

	/**
	 * Shared wake-up monitor used by the add methods, the device-change listener, inflateQueue and
	 * idle workers.
	 */
	private final static Object cond = new Object();
	private static ArrayList<Task> mUploadTasks = new ArrayList<Task>();
	private static ArrayList<Task> mDownloadTasks = new ArrayList<Task>();
	private static ArrayList<Task> mFavoriteTasks = new ArrayList<Task>();
	private static ArrayList<Task> mSyncTasks = new ArrayList<Task>();
	
	/**
	 * The order of tasksList sets priority: the first WAITING task in the earliest queue wins, so
	 * with downloads listed first, a waiting download runs before an upload that was added
	 * earlier.
	 */
	private Thread createThread(final ArrayList<Task>[] tasksList) {
		return new Thread() {
			@Override
			public void run() {
				while (true) {
					// Set by onDestroy, or again by the catch blocks below after an interrupted
					// wait.
					if (Thread.currentThread().isInterrupted())
						break;
					Task task = null;
					ArrayList<Task> queue = null;
					for(ArrayList<Task> queueItem:tasksList) {
						queue = queueItem;
						synchronized(queue) {
							for(Task t:queue) {
								// Tasks whose device is offline or has no password stay WAITING
								// and are skipped until a later scan.
								if (t.status == Task.TaskStatus.WAITING && t.device.isOnline() && t.device.getPassword() != null) {
									task = t;
									task.status = Task.TaskStatus.ONGOING;
									break;
								}
							}
							// Moves on to the next queue; the break after this block is reached
							// only once a task has been claimed in the current queue.
							if (task == null)
								continue;
						}
						break;
					}
					
					// Failed tasks are retried only when no queue has an eligible WAITING task.
					if (task == null) {
						// no waiting task, retry a failed one
						for(ArrayList<Task> queueItem:tasksList) {
							queue = queueItem;
							synchronized(queue) {
								for(Task t:queue) {
									if (t.status == Task.TaskStatus.ERROR && t.device.isOnline() && t.device.getPassword() != null) {
										task = t;
										task.status = Task.TaskStatus.ONGOING;
										break;
									}
								}
								if (task != null)
									break;
							}
						}
					}
					
					// Sent on every pass, so listeners see a newly claimed task as ONGOING.
					notifyListeners();
					
					if (task == null) {
						// no task to do, waiting
						synchronized(cond) {
							try {
								// The timeout makes the worker rescan even with no notify, for
								// example when a device gets its password.
								cond.wait(1000 * 15);
							} catch(InterruptedException e) {
								// keep the interrupt so the loop stops
								Thread.currentThread().interrupt();
							}
						}
					} else {
						final Task thisTask = task;
						// One-element array used both as monitor and as done flag; the flag is
						// checked before waiting, so a callback that fires before the worker
						// reaches wait is not missed.
						final boolean[] blocker = new boolean[]{false};
						if (task.type == Task.TaskType.DOWNLOAD) {
							task.downloadReq = new Download(task.remotePath, task.localPath, task.filesize);
							task.downloadReq.setDevice(task.device).send(MyApplication.getContext()).getResponse(new Download.Callback() {
								@Override
								public void onProgress(int progress, long filesize) {
									thisTask.progress = progress;
									// The size reported by the transfer replaces the stored one.
									thisTask.filesize = (int) filesize;
									notifyListeners();
								}

								@Override
								public void onResponse(boolean success) {
									thisTask.status = success ? Task.TaskStatus.COMPLETED : Task.TaskStatus.ERROR;
									synchronized(blocker) {
										blocker[0] = true;
										blocker.notifyAll();
									}
								}
							});
							// wait for the download to finish
							synchronized(blocker) {
								if (blocker[0] == false) {
									try {
										blocker.wait();
									} catch (Exception e) {
										Thread.currentThread().interrupt();
									}
								}
							}
							if (thisTask.status == Task.TaskStatus.COMPLETED) {
								// queue still refers to the list the task was taken from, compared
								// by identity.
								if (queue == mFavoriteTasks) {
									synchronized(queue) {
										queue.remove(thisTask);
									}
									// Records the local copy in four tables, matched by device MAC
									// and remote path; the music table matches on its _data column
									// instead of path.
									SQLiteDatabase db = MyApplication.getLDBHelper().getWritableDatabase();
									ContentValues value;
									value = new ContentValues();
									value.put("ref_path", task.localPath);
									db.update("photo_table", value, 
											"mac_address= ? AND path = ?", 
											new String[]{task.device.getMAC(), task.remotePath});
									value = new ContentValues();
									value.put("ref_path", task.localPath);
									db.update("video_table", value, 
											"mac_address= ? AND path = ?", 
											new String[]{task.device.getMAC(), task.remotePath});
									value = new ContentValues();
									value.put("ref_path", task.localPath);
									db.update("music_table", value, 
											"mac_address= ? AND _data = ?", 
											new String[]{task.device.getMAC(), task.remotePath});
									value = new ContentValues();
									value.put("ref_path", task.localPath);
									db.update("file_table", value, 
											"mac_address= ? AND path = ?", 
											new String[]{task.device.getMAC(), task.remotePath});
								} else if (queue == mDownloadTasks) {
									// From API 19 the single file is announced with
									// ACTION_MEDIA_SCANNER_SCAN_FILE; older versions get
									// ACTION_MEDIA_MOUNTED for the parent folder.
									if (Build.VERSION.SDK_INT >= 19) {
										Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
										File f = new File(task.localPath);
										Uri contentUri = Uri.fromFile(f);
										mediaScanIntent.setData(contentUri);
										TransmissionService.this.sendBroadcast(mediaScanIntent);
									} else {
										sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
												Uri.fromFile(new File(task.localPath).getParentFile())));
									}
									// When the scan finishes, the local device's data is refreshed
									// so the new file shows up.
									MediaScannerConnection.scanFile(TransmissionService.this, new String[]{task.localPath}, null,
											new MediaScannerConnection.OnScanCompletedListener() {
												@Override
												public void onScanCompleted(String s, Uri uri) {
													NasManager.getInstance().getLocalDevice().flushData(true, null);
												}
									});
								}
								Log.e("TransmissionService", "Downloaded " + task.localPath);
							}
						} else if (task.type == Task.TaskType.UPLOAD) {
							task.uploadReq = new Upload(task.localPath, task.remotePath);
							// A non-null remote path in the callback means success; null means
							// ERROR.
							task.uploadReq.setDevice(task.device).send(MyApplication.getContext()).getResponse(new Upload.Callback() {
								
								@Override
								public void onProgress(int progress) {
									thisTask.progress = progress;
									notifyListeners();
								}
								
								@Override
								public void onResponse(String remotePath) {
									thisTask.status = remotePath != null ? Task.TaskStatus.COMPLETED : Task.TaskStatus.ERROR;
									synchronized(blocker) {
										blocker[0] = true;
										blocker.notifyAll();
									}
								}
							});
							// wait for the upload to finish
							synchronized(blocker) {
								if (blocker[0] == false) {
									try {
										blocker.wait();
									} catch(Exception e) {
										Thread.currentThread().interrupt();
									}
								}
							}
							
							// Runs after every upload, whether or not it succeeded.
							task.device.flushData(false, null);
							Log.e("TransmissionService", "Uploaded " + task.localPath);
						}
						// Saves the new status after each transfer; deflateQueue writes ERROR and
						// ONGOING as WAITING, so failed tasks run again after a restart.
						if ((queue != mSyncTasks)){
							commit();
						}
						// Completed favorite and sync tasks are dropped here; failed ones stay to
						// be retried.
						if ((queue == mFavoriteTasks) || (queue == mSyncTasks)){
							clearCompleted(queue);
						}
					}
				}
			}
		};
	}
	
	/**
	 * Worker threads of this service; a non-empty list means the service has already started.
	 */
	private ArrayList<Thread> threads = new ArrayList<Thread>();
	
	/**
	 * Posting to the main looper makes listeners run on the UI thread whichever thread changed the
	 * queues.
	 */
	private static void notifyListeners() {
		Handler handler = new Handler(MyApplication.getContext().getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				synchronized(mTaskListChangedListeners) {
					for(TaskListChangedListener l:mTaskListChangedListeners) {
						l.onTaskListChanged();
					}
				}
			}
		});
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		throw null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		synchronized(threads) {
			// Later start commands return early, so only one pair of workers and one set of
			// observers exist.
			if (!threads.isEmpty())
				return START_STICKY;
		}
		// Must run before the workers start so restored tasks are in the queues.
		checkout();
		
		// A device coming online or changing wakes the workers to recheck eligibility.
		NasManager.getInstance().addDeviceChangedListener(new NasManager.NasDeviceChangedListener() {
			@Override
			public void onDevicesChanged() {
				synchronized(cond) { cond.notifyAll(); }
			}
		}, true);
		
		synchronized(threads) {
			// download queue first
			Thread t = createThread(new ArrayList[]{mDownloadTasks,mUploadTasks,mFavoriteTasks,mSyncTasks});
			threads.add(t);
			t.start();
			// upload queue first
			t = createThread(new ArrayList[]{mUploadTasks,mDownloadTasks,mFavoriteTasks,mSyncTasks});
			threads.add(t);
			t.start();
		}
		
		// Any change to external images or video starts a sync run through mContentObserver.
		getApplicationContext().getContentResolver().registerContentObserver( 
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, mContentObserver);
		getApplicationContext().getContentResolver().registerContentObserver( 
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false, mContentObserver);
		
		return START_STICKY;
	}
	
	/**
	 * With a null Handler, onChange is called directly on the thread that delivers the change.
	 */
	private ContentObserver mContentObserver = new ContentObserver(null) {
		@Override
		public void onChange(boolean selfChange, android.net.Uri uri) {
			super.onChange(selfChange, uri);
			Log.e("ContentObserver", uri.toString());
			SyncService.startSync(TransmissionService.this);
		}
	};
	
	@Override
	public void onDestroy() {
		// release observer
		getContentResolver().unregisterContentObserver(mContentObserver);
		
		// Interrupting ends each worker at its next check or wakes it from a wait; clearing the
		// list lets a later start create new workers.
		synchronized(threads) {
			for(Thread t:threads) {
				t.interrupt();
			}
			threads.clear();
		}
		super.onDestroy();
	}
	
	/**
	 * Preference keys for the saved queues; the sync queue has none.
	 */
	private static final String KEY_UPLOAD_QUEUE = "UploadTasks";
	private static final String KEY_DOWNLOAD_QUEUE = "DownloadTasks";
	private static final String KEY_HIDDEN_DOWNLOAD_QUEUE = "HiddenDownloadTasks";
	
	private static final String KEY_DEVICE = "Device";
	private static final String KEY_REMOTE_PATH = "RemotePath";
	private static final String KEY_LOCAL_PATH = "LocalPath";
	private static final String KEY_FILESIZE = "Filesize";
	private static final String KEY_STATUS = "Status";
	private static final String KEY_TYPE = "Type";
	private static final String KEY_MEDIA_TYPE = "MediaType";
	
	/**
	 * A device is saved by MAC, and status is saved only as COMPLETED or WAITING, so an ONGOING
	 * task is restarted after a restore.
	 */
	private static JSONArray deflateQueue(ArrayList<Task> queue) {
		try {
		JSONArray list = new JSONArray();
			synchronized(queue) {
				for(Task task:queue) {
					JSONObject obj = new JSONObject();
					obj.put(KEY_DEVICE, task.device.getMAC());
					obj.put(KEY_REMOTE_PATH, task.remotePath);
					obj.put(KEY_LOCAL_PATH, task.localPath);
					obj.put(KEY_FILESIZE, task.filesize);
					obj.put(KEY_STATUS, task.status == Task.TaskStatus.COMPLETED ? Task.TaskStatus.COMPLETED.name() : Task.TaskStatus.WAITING.name());
					obj.put(KEY_TYPE, task.type.name());
					if (task.mediaType != null) {
						obj.put(KEY_MEDIA_TYPE, task.mediaType.name());
					}
					list.put(obj);
				}
			}
			return list;
		} catch(JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * apply writes the three JSON strings in the background without blocking the caller.
	 */
	private static void commit() {
		SharedPreferences.Editor editor = MyApplication.sPrefs.edit();
		editor.putString(KEY_UPLOAD_QUEUE, deflateQueue(mUploadTasks).toString());
		editor.putString(KEY_DOWNLOAD_QUEUE, deflateQueue(mDownloadTasks).toString());
		editor.putString(KEY_HIDDEN_DOWNLOAD_QUEUE, deflateQueue(mFavoriteTasks).toString());
		editor.apply();
	}
	
	/**
	 * Appends to the queue without clearing it; a JSONException stops at the bad entry, keeps the
	 * ones already added, and skips the wake-up and notification.
	 */
	private static void inflateQueue(ArrayList<Task> queue, JSONArray list) {
		try {
			for(int i=0;i<list.length();i++){
				JSONObject obj = list.getJSONObject(i);
				Task task = new Task();
				// The device is found again through NasManager using the saved MAC.
				task.device = NasManager.getInstance().getDeviceByMac(obj.getString(KEY_DEVICE));
				task.remotePath = obj.getString(KEY_REMOTE_PATH);
				task.localPath = obj.getString(KEY_LOCAL_PATH);
				task.filesize = obj.getInt(KEY_FILESIZE);
				task.status = Task.TaskStatus.valueOf(obj.getString(KEY_STATUS));
				task.type = Task.TaskType.valueOf(obj.getString(KEY_TYPE));
				// A missing MediaType key gives null, as for favorite and upload tasks.
				String mediaType = obj.optString(KEY_MEDIA_TYPE, null);
				if (mediaType != null)
					task.mediaType = Utils.Type.valueOf(mediaType);
				else
					task.mediaType = null;
				synchronized(queue) {
					queue.add(task);
				}
			}
			synchronized(cond) { cond.notifyAll(); }
			notifyListeners();
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A missing key falls back to "[]", which gives an empty queue.
	 */
	private static void checkout() {
		try {
			inflateQueue(mUploadTasks, new JSONArray(MyApplication.sPrefs.getString(KEY_UPLOAD_QUEUE, "[]")));
			inflateQueue(mDownloadTasks, new JSONArray(MyApplication.sPrefs.getString(KEY_DOWNLOAD_QUEUE, "[]")));
			inflateQueue(mFavoriteTasks, new JSONArray(MyApplication.sPrefs.getString(KEY_HIDDEN_DOWNLOAD_QUEUE, "[]")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
