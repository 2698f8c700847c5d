/*
 * Provides helper routines for NAS transfers and local paths: name checks for playlists and
 * albums, queuing background uploads and downloads through TransmissionService, and foreground
 * transfers that handle one item at a time on a worker thread behind a cancelable progress dialog.
 * The foreground methods keep per-call state in one-element arrays, so the dialog's cancel
 * listener, the worker thread and the transfer callbacks can all read and set it. Each transfer is
 * retried until it reports success or the user cancels, and the worker blocks on a lock until each
 * response arrives. The path helpers and deleteRecursive round this out with join, parent and
 * rename-then-delete logic.
 */
package com.obnonor.mydlinkaccess.nas;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import co.mitera.mydlinkaccess.MyApplication;
import co.mitera.mydlinkaccess.model.FileItem;
import co.mitera.mydlinkaccess.model.Photo;
import co.mitera.mydlinkaccess.model.Video;

import com.drarano.nas.R;
import com.obnonor.mydlinkaccess.TransmissionService;
import com.obnonor.mydlinkaccess.nas.cgi.Download;
import com.obnonor.mydlinkaccess.nas.cgi.Upload;
import com.obnonor.mydlinkaccess.util.UiRunnable;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
	/**
	 * Receives the list of local files handled by a foreground transfer; it is only called when
	 * the whole batch ran without a cancel.
	 */
	public interface ForegroundCallback {
		void onFinished(ArrayList<File> downloadFiles);
	}
	
	public enum Type {
		PHOTO, VIDEO, MUSIC, FILE, FAVORITE
	}

	/**
	 * Accepts a name only if its UTF-8 form is 1 to 16 bytes long. For example, "abc" is 3 bytes
	 * and passes, while six three-byte CJK characters make 18 bytes and fail. A null or empty name
	 * also returns false.
	 */
	public static boolean validateMusicPlaylistName(String name) {
		if (name == null) {
			return false;
		}

		int byteLength = 0;
		try {
			byteLength = name.getBytes("UTF-8").length;
		} catch (UnsupportedEncodingException e) {
			return false;
		}
		// A leading or trailing dot rejects the name even when the length is fine, so ".mix" and
		// "mix." both fail.
		if (byteLength <= 0 || byteLength > 16 || name.startsWith(".") || name.endsWith(".")) {
			return false;
		}

		// Rejects any name containing a backslash, slash, colon, asterisk, question mark, double
		// quote, ampersand, angle bracket or pipe.
		Pattern pattern = Pattern.compile("[\\\\/:*?\"&<>|]");
		Matcher matcher = pattern.matcher(name);
		if (matcher.find()) {
			return false;
		}

		return true;
	}

	/**
	 * Applies the same rules as validateMusicPlaylistName, except that the byte limit is 64
	 * instead of 16.
	 */
	public static boolean validatePhotoAlbumName(String name) {
		if (name == null) {
			return false;
		}

		int byteLength = 0;
		try {
			byteLength = name.getBytes("UTF-8").length;
		} catch (UnsupportedEncodingException e) {
			return false;
		}
		if (byteLength <= 0 || byteLength > 64 || name.startsWith(".") || name.endsWith(".")) {
			return false;
		}

		Pattern pattern = Pattern.compile("[\\\\/:*?\"&<>|]");
		Matcher matcher = pattern.matcher(name);
		if (matcher.find()) {
			return false;
		}

		return true;
	}

	/**
	 * Without a current NAS, shows a toast and queues nothing; otherwise the file goes to the
	 * device's own upload directory.
	 */
	public static void upload(Context context, String path) {
		NasDevice nas = NasManager.getInstance().getCurrentNasDevice();
		if (nas == null) {
			Toast toast = Toast.makeText(context, context.getString(R.string.not_connected_to_nas), Toast.LENGTH_SHORT);
			toast.show();
			return;
		}		
		TransmissionService.addUploadTask(nas, path, nas.getUploadDir());
	}
	

	/**
	 * Maps each category to a public external storage directory. FAVORITE instead uses an
	 * app-specific folder, which is created on demand.
	 */
	public static String getDownloadFolder(Type type) {
		String folder = null;
		switch (type) {
		case PHOTO:
			folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
			break;
		case VIDEO:
			folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();
			break;
		case MUSIC:
			folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
			break;
		case FILE:
			folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
			break;
		case FAVORITE:
			folder = MyApplication.getContext().getExternalFilesDir(null) + "/favorite";
			File ff = new File(folder);
			if (!ff.exists()) {
				ff.mkdirs();
			}
			break;
		default:
			break;
		}
		return folder;
	}

	/**
	 * Queues a background download into the category's folder, keeping only the last segment of
	 * the remote name. For example, "/Volume_1/pics/a.jpg" with PHOTO becomes "<Pictures>/a.jpg".
	 */
	public static void download(String path, long filesize, Type type) {
		String localPath = getDownloadFolder(type);

		File f = new File(path);
		localPath += "/" + f.getName();

		TransmissionService.addDownloadTask((NasDevice) NasManager.getInstance().getCurrentDevice(), path, localPath,
				(int) filesize, type);
	}

	/**
	 * Downloads every item into the app's temp folder, one after another, and hands the resulting
	 * local files to cb on the UI thread. The dialog is shown again for each item and dismissed
	 * after it, and canceling stops the current transfer and the loop.
	 */
	public static void foregroundDownload(Context activity, List<Object> listItems,
			ForegroundCallback cb) {
		ArrayList<File> downloadFiles = new ArrayList<>();
		
		// Kept in one-element arrays so the cancel listener and the worker thread can share and
		// change them; currentDownload lets the listener cancel whichever attempt is in flight.
		final boolean[] canceled = {false};
		final Download[] currentDownload = {null}; 

		final Iterator<Object> iterator = listItems.iterator();

		final ProgressDialog mProgressDialog = new ProgressDialog(activity);
		mProgressDialog.setTitle(R.string.download);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setProgressPercentFormat(NumberFormat.getPercentInstance());
		mProgressDialog.setMax(100);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setProgress(0);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {									
			@Override
			public void onCancel(DialogInterface dialog) {
				canceled[0] = true;
				if (currentDownload[0] != null) {
					currentDownload[0].cancel();
				}
			}
		});
		
		final String tempDir = MyApplication.getContext().getExternalFilesDir(null) + "/temp";
		File ff = new File(tempDir);
		if (!ff.exists()) {
			ff.mkdirs();
		}

		new Thread() {
			public void run() {

				int n = 0;
				// n counts items from 1 and feeds the "n/total" dialog message, so the third of
				// five items shows "3/5".
				while (iterator.hasNext() && !canceled[0]) {
					n++;
					Object item = iterator.next();

					String remotePath = null;
					String localPath = null;
					long size = 0;
					if (item instanceof Photo) {
						remotePath = ((Photo) item).path;
						localPath = tempDir + "/" + new File(remotePath).getName();
						size = ((Photo) item).size;
					} else if (item instanceof Video) {
						remotePath = ((Video) item).path;
						localPath = tempDir + "/" + new File(remotePath).getName();
						size = ((Video) item).size;
					} else if (item instanceof FileItem) {
						remotePath = ((FileItem) item).getPath();
						remotePath = NasManager.getInstance().getCurrentDevice().getFullPath(remotePath);
						Log.e("ForegroundDownload", "download " + remotePath);
						localPath = tempDir + "/" + new File(remotePath).getName();
						size = ((FileItem) item).getSize();
					} else {
						Log.e("ForegroundDownload", "Unhandled task type");
						return;
					}
					String s = String.valueOf(n) + "/" + String.valueOf(listItems.size());
					new UiRunnable() {

						@Override
						public void runOnUiThread() {
							mProgressDialog.setMessage(s);
							mProgressDialog.show();
						}

					}.run();
					
					// The file is recorded before its transfer finishes. On a cancel the list is
					// still returned to no one, because the callback is skipped.
					downloadFiles.add(new File(localPath));

					final boolean[] cond = { false };

					final String localPath_ = localPath;
					final String remotePath_ = remotePath;
					final long size_ = size;
					final boolean[] done = {false};
					// Retry until the download succeeds or the dialog is canceled
					while(!done[0] && !canceled[0]) {
						cond[0] = false;
						// Each retry builds a fresh Download, and cond is reset first so that the
						// wait below blocks until this attempt's response arrives.
						currentDownload[0] = new Download(remotePath_, localPath_, size_);
						currentDownload[0].setDevice((NasDevice) NasManager.getInstance().getCurrentDevice()).send(MyApplication.getContext())
								.getResponse(new Download.Callback() {
									@Override
									public void onProgress(int progress, long size) {
										// Converts bytes into a percentage of the size the
										// callback reports. For example, 512 of 2048 gives 25.
										final int p = (int) (progress * 100.0f / size);
										new UiRunnable() {
											@Override
											public void runOnUiThread() {
												mProgressDialog.setProgress(p);
											}
										}.run();
									}

									@Override
									public void onResponse(boolean responseOk) {
										// A false response leaves done unset, so the outer loop
										// starts another attempt unless the user has canceled.
										done[0] = responseOk;
										synchronized (cond) {
											cond[0] = true;
											cond.notifyAll();
										}
									}

								});
						// cond[0] is checked under the lock, so a response that lands before the
						// wait is not missed and the thread does not block forever.
						synchronized (cond) {
							if (!cond[0]) {
								try {
									cond.wait();
								} catch (InterruptedException e) {
								}
							}
						}
					}
					new UiRunnable() {
						@Override
						public void runOnUiThread() {
							try {
								mProgressDialog.dismiss();
							} catch (Exception e) {
							}
						}
					}.run();
				}
				
				// Runs the callback through UiRunnable, after the loop, and only if no cancel
				// happened.
				if (!canceled[0] && cb != null) {
					new UiRunnable() {
						@Override
						public void runOnUiThread() {
							cb.onFinished(downloadFiles);
						}
					}.run();
				}
			}
		}.start();

	}

	/**
	 * Uploads each local item to the remote path at the same index in remotePaths, which must be
	 * at least as long as listItems. It reuses the download flow's dialog, retry and wait pattern.
	 */
	public static void foregroundUpload(final Context activity, final List<Object> listItems,
			final List<String> remotePaths, final ForegroundCallback cb) {
		final ArrayList<File> files = new ArrayList<File>();
		
		final boolean[] canceled = {false};
		final Upload[] currentUpload = { null };
		
		final Iterator<Object> iterator = listItems.iterator();

		final ProgressDialog mProgressDialog = new ProgressDialog(activity);
		mProgressDialog.setTitle(R.string.upload);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setProgressPercentFormat(NumberFormat.getPercentInstance());
		mProgressDialog.setMax(100);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setProgress(0);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {									
			@Override
			public void onCancel(DialogInterface dialog) {
				canceled[0] = true;
				if (currentUpload[0] != null) {
					currentUpload[0].cancel();
				}
			}
		});
		
		final String tempDir = MyApplication.getContext().getExternalFilesDir(null) + "/temp";
		File ff = new File(tempDir);
		if (!ff.exists()) {
			ff.mkdirs();
		}

		new Thread() {
			public void run() {

				int n = 0;
				while (iterator.hasNext() && !canceled[0]) {
					n++;
					Object item = iterator.next();

					String remotePath = null;
					String localPath = null;
					long size = 0;
					if (item instanceof Photo) {
						// Uses index n - 1 to pair the item with its remote path; the local data
						// is read again from listItems at that index.
						remotePath = remotePaths.get(n - 1);
						localPath = ((Photo) listItems.get(n - 1)).path;
						size = ((Photo) listItems.get(n - 1)).size;
					} else if (item instanceof Video) {
						remotePath = remotePaths.get(n - 1);
						localPath = ((Video) listItems.get(n - 1)).path;
						size = ((Video) listItems.get(n - 1)).size;
					} else if (item instanceof FileItem) {
						remotePath = remotePaths.get(n - 1);
						localPath = ((FileItem) listItems.get(n - 1)).getPath();
						size = ((FileItem) listItems.get(n - 1)).getSize();
					} else {
						return;
					}
					final long size_ = size;

					final String s = String.valueOf(n) + "/" + String.valueOf(listItems.size());
					new UiRunnable() {

						@Override
						public void runOnUiThread() {
							mProgressDialog.setMessage(s);
							mProgressDialog.show();
						}

					}.run();

					// Records the local source files, not the remote targets, for the callback.
					files.add(new File(localPath));

					final boolean[] cond = { false };

					final String localPath_ = localPath;
					final String remotePath_ = remotePath;
					final boolean[] done = {false};
					// Retry until the upload succeeds or the dialog is canceled
					while(!done[0] && !canceled[0]) {
						cond[0] = false;
						// The upload target is the parent directory of the remote path. For
						// example, "/Volume_1/up/a.jpg" uploads into "/Volume_1/up".
						currentUpload[0] = new Upload(localPath_, new File(remotePath_).getParent());
						currentUpload[0].setDevice((NasDevice) NasManager.getInstance().getCurrentDevice())
								.send(MyApplication.getContext()).getResponse(new Upload.Callback() {
									@Override
									public void onProgress(int progress) {
										// Uses the item's own size, not a size from the callback,
										// so for example 300 of 1200 bytes shows 25.
										final int p = (int) (progress * 100.0f / size_);
										new UiRunnable() {
											@Override
											public void runOnUiThread() {
												mProgressDialog.setProgress(p);
											}
										}.run();
									}

									@Override
									public void onResponse(String filename) {
										// A non-null filename counts as success; a null one
										// triggers another attempt.
										if (filename != null) {
											done[0] = true;
										}
										synchronized (cond) {
											cond[0] = true;
											cond.notifyAll();
										}
									}

								});
						synchronized (cond) {
							if (!cond[0]) {
								try {
									cond.wait();
								} catch (InterruptedException e) {
								}
							}
						}
					}
					new UiRunnable() {
						@Override
						public void runOnUiThread() {
							try {
								mProgressDialog.dismiss();
							} catch (Exception e) {
							}
						}
					}.run();
				}
				// Unlike foregroundDownload, this calls the callback directly on the worker
				// thread.
				if (!canceled[0] && cb != null) {
					cb.onFinished(files);
				}
			}
		}.start();
	}

	/**
	 * Deletes depth-first, removing the children before their directory, and each entry goes
	 * through safeDelete.
	 */
	public static void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
				deleteRecursive(child);
			}
		}
		safeDelete(fileOrDirectory);
	}

	/**
	 * The result of pathJoin("/a", "/b") is "/a/b", because File adds the child onto the parent. A
	 * null or empty path1 (the root) returns path2 as it is.
	 */
	public static String pathJoin(String path1, String path2) {
		if (path1 == null || path1.isEmpty()) {
			return path2;
		}
		// A null, empty or "/" second part returns path1 unchanged.
		if (path2 == null || path2.isEmpty() || path2.equals("/")) {
			return path1;
		}
		File file1 = new File(path1);
		File file2 = new File(file1, path2);
		return file2.getPath();
	}

	/**
	 * Returns "" instead of null. For example, "/a/b" gives "/a", while "a" and "/" both give "".
	 */
	public static String getParent(String path) {
		if (path == null || path.isEmpty()) {
			return "";
		}
		File f = new File(path);
		String parent = f.getParent();
		if (parent == null) {
			parent = "";
		}
		return parent;
	}

	// Renames the file to a unique name before deleting it
	public static boolean safeDelete(File file) {
		// Appends the current time in milliseconds to the absolute path, so "/x/f.txt" is renamed
		// to "/x/f.txt" followed by that number.
		File f = new File(file.getAbsolutePath() + System.currentTimeMillis());
		file.renameTo(f);
		// Reports the deletion of the renamed path only. If the rename failed, that path does not
		// exist, so the result is false and the original file stays.
		return f.delete();
	}
}
