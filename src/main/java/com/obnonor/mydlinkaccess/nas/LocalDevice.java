/*
 * Serves the phone's own storage as a device: photos, videos and music come from the Android media
 * store, and folders come straight from the external storage directory. Each media list uses a
 * done flag and an updating flag. A load reads on a worker thread, then merges the results through
 * a UiRunnable. flushData clears every list, flag and cached track cursor so that the next load
 * reads the storage again. The delete and rename methods call flushData, or reset the video list,
 * once they finish, so later loads show the change.
 */
package com.obnonor.mydlinkaccess.nas;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import co.mitera.mydlinkaccess.MyApplication;
import co.mitera.mydlinkaccess.favorite.MusicListHelper;
import co.mitera.mydlinkaccess.file.FileFragment;
import co.mitera.mydlinkaccess.model.FileItem;
import co.mitera.mydlinkaccess.model.Photo;
import co.mitera.mydlinkaccess.model.Video;
import co.mitera.mydlinkaccess.music.MusicTrackCursor;
import co.mitera.mydlinkaccess.music.MusicUtils;
import co.mitera.mydlinkaccess.photo.PhotoDateFragment;

import com.bumptech.glide.Glide;
import com.drarano.nas.R;
import com.obnonor.mydlinkaccess.util.IntegerVersionSignature;
import com.obnonor.mydlinkaccess.util.UiRunnable;
import com.squareup.picasso.Picasso;

import info.androidhive.imageslider.model.ImageGridItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalDevice extends BaseDevice {
	public final static String TAG = LocalDevice.class.getSimpleName();
	/**
	 * Artist cursor created on the first _getArtistCursor call and handed out again on later
	 * calls; flushData leaves it as it is.
	 */
	private Cursor mArtistCursor;
	
    /**
     * Helper that reads every image and video from the media store; the loaders call it only on
     * their worker threads.
     */
    private info.androidhive.imageslider.helper.Utils mUtils = new info.androidhive.imageslider.helper.Utils(MyApplication.getContext());

    /**
     * Photo list filled once by _loadMoreImages and shared with the date grouping and the photo
     * map, so each reader locks on it.
     */
    private ArrayList<Photo> mAllImages = new ArrayList<Photo>();
    /**
     * Loaded means the list is complete and later loads answer at once; updating means a worker
     * thread is running, and further calls are ignored until it ends.
     */
    private boolean loadMoreImagesLoaded = false;
    private boolean loadMoreImagesUpdating = false;

    private ArrayList<ImageGridItem> mImagesByDate = new ArrayList<ImageGridItem>();
    private boolean loadMoreImagesByDateDone = false;
    private boolean loadMoreImagesByDateUpdating = false;

    ArrayList<Video> videoList = new ArrayList<Video>();
    boolean videoListDone = false;
    boolean videoListUpdating = false;

	private MusicTrackCursor mTrackCursor = null;
	private boolean mTrackLoaded = false;
	
	/**
	 * Clears the list contents rather than replacing the lists, so callers holding a list from the
	 * getters see it empty.
	 */
	@Override
	public void flushData(boolean notify, final Runnable cb)	{
		mSession++;
		(new UiRunnable() {
			
			@Override
			public void runOnUiThread() {
	            synchronized (mAllImages) {
	            	mAllImages.clear();
	            }
	            loadMoreImagesLoaded = false;
	            loadMoreImagesUpdating = false;
	            
	            synchronized (mImagesByDate) {
	            	mImagesByDate.clear();
				}
	            loadMoreImagesByDateDone = false;
	            loadMoreImagesByDateUpdating = false;
	            
	            synchronized (videoList) {
		            videoList.clear();
				}
	            videoListDone = false;
	            videoListUpdating = false;
	            
	            mTrackLoaded = false;
	            // The cursor is closed here because the next _getTrackCursor call replaces it with
	            // a new query.
	            if (mTrackCursor!=null) {
	            	mTrackCursor.close();
				}
	            mTrackCursor = null;
	            
	            LocalDevice.super.flushData(notify, cb);
			}
		}).run();
	}

	@Override
	protected ArrayList<Photo> _getAllImages() {
        return mAllImages;
	}

	@Override
	protected void _loadMoreImages(final LoadingHandler cb) {
        // The call has three outcomes. If the load already finished, the callback gets false. If a
        // load is running, the call does nothing and no callback fires. Otherwise a new load
        // starts.
        if (loadMoreImagesLoaded){
        	if (cb!=null) {
        		cb.onLoadDone(false);	
			}
        } else if (!loadMoreImagesUpdating) {
        	loadMoreImagesUpdating = true;
        	
        	if (cb!=null) {
        		cb.onLoadStart();
			}
			new Thread(){
				@Override
				public void run()	{
					final ArrayList<Photo> photos = mUtils.getAllImages();
					new UiRunnable() {
						@Override
						public void runOnUiThread() {
							// flushData cleared the updating flag while the worker was reading, so
							// these photos belong to the old session and are dropped; the callback
							// still gets true.
							if (!loadMoreImagesUpdating) {
								if(cb!=null)
									cb.onLoadDone(true);
							} else {
								// append the loaded photos to the main content
								synchronized (mAllImages) {
									mAllImages.addAll(photos);
								}
	                            loadMoreImagesLoaded = true;
	                            loadMoreImagesUpdating = false;
	                            
	            				if(cb!=null)
	            					cb.onLoadDone(true);
							}
						}
					}.run();
				}
			}.start();
		}	
	}

	@Override
	public void clearPhotoCache(Photo photo) {
	}

	@Override
	public void loadPhotoImage(final ImageView imageView, final Photo item,
			final Activity activity, final boolean is_thumbnail, final Runnable cb) {

		if (item==null) {
			if (cb!=null) {
				cb.run();
			}
			return;
		}

		// The signature is built from the file's modified time, so an edited file gets a new cache
		// key and is not served stale from Glide's cache.
		Glide.with(activity)
				.load("file://" + item.path)
                .signature(new IntegerVersionSignature((int)(new File(item.path)).lastModified()))
				.fitCenter()
				.placeholder(R.color.photo_item_bg)
                .thumbnail(0.1f)
				.crossFade()
				.into(imageView);

		// Runs as soon as the request is queued, not when the image has been decoded.
		if (cb!=null) {
			cb.run();
		}

        Glide.get(activity).trimMemory(60);
	}
	
	@Override
	public ArrayList<ImageGridItem> _getAllImagesByDate() {
        return mImagesByDate;
	}

	@Override
	public void _loadMoreImagesByDate(final LoadingHandler cb) {
        // Uses the same done/updating rules as _loadMoreImages, but builds from the photos already
        // in mAllImages and queries nothing. If the photos have not been loaded, the grouped list
        // comes out empty and is still marked done.
        if (loadMoreImagesByDateDone){
        	if (cb!=null) {
        		cb.onLoadDone(false);	
			}
        } else if (!loadMoreImagesByDateUpdating) {
        	loadMoreImagesByDateUpdating = true;
        	
        	if (cb!=null) {
        		cb.onLoadStart();
			}
			
			new Thread(){
				@Override
				public void run()	{
					final ArrayList<ImageGridItem> list = new ArrayList<ImageGridItem>();

					synchronized (mAllImages) {
						for (Photo item : mAllImages) {
	                        // Each photo's date_taken is formatted as a day such as 2015/03/07,
	                        // and generateHeaderId then assigns header ids over the list.
	                        ImageGridItem mGridItem = new ImageGridItem(item, item.title, item.path, 
	                        		PhotoDateFragment.parseTimeToYMD(item.data_taken, "yyyy/MM/dd"));
	                        list.add(mGridItem);
						}
					}
					
					PhotoDateFragment.generateHeaderId(list);

					new UiRunnable() {
						@Override
						public void runOnUiThread() {
							if (!loadMoreImagesByDateUpdating) {
								if(cb!=null)
									cb.onLoadDone(true);
								return;
							}
                            // The done flag is set after the callback runs, so code inside
                            // onLoadDone still sees this load as unfinished.
                            mImagesByDate.addAll(list);
							if(cb!=null)
								cb.onLoadDone(true);
                            loadMoreImagesByDateDone = true;
                            loadMoreImagesByDateUpdating = false;

						}
					}.run();
				}
			}.start();
		}	
	}

	@Override
	public void _getPhotoMap(final PhotoMapHandler handler) {
		// Reuses the photo loader; if the photos are already loaded, onLoadDone fires at once with
		// false and the current list is passed on.
		_loadMoreImages(new LoadingHandler() {
			
			@Override
			public void onLoadStart() {
			}
			
			@Override
			public void onLoadDone(boolean isLoaded) {
				ArrayList<Photo> list = null;
				synchronized (mAllImages) {
					handler.onPhotoMapResult(mAllImages);
				}
				handler.onPhotoMapResult(list);
			}
			
			@Override
			public void onFailed() {
			}
		});
	}

	@Override
	public ArrayList<Video> _getAllVideos() {
		return videoList;
	}

	@Override
	public void _loadMoreVideos(final LoadingHandler cb) {
        // The rules match _loadMoreImages. The difference is that when a flush happened mid-load,
        // the videos are dropped without setting the done flag.
        if (videoListDone){
        	if (cb!=null) {
        		cb.onLoadDone(false);	
			}
        } else if (!videoListUpdating) {
        	videoListUpdating = true;
	    	if (cb!=null) {
	    		cb.onLoadStart();
			}
			
			new Thread(){
				@Override
				public void run()	{
					final ArrayList<Video> videos = mUtils.getAllVideo(MyApplication.getContext());

					new UiRunnable() {
						@Override
						public void runOnUiThread() {
                            if (videoListUpdating) {
                                videoListDone = true;
                                videoListUpdating = false;
                                videoList.addAll(videos);
                            }
                            if (cb!=null) {
                                cb.onLoadDone(true);
                            }
						}
					}.run();
				}
			}.start();
		}	
	}

	@Override
	public void loadVideo(ImageView imageView, Video item, Context context, boolean is_thumbnail) {
		Glide.with(context)
				.load("file://" + item.getThumbnail())
				.centerCrop()
				.placeholder(R.color.photo_item_bg)
                .thumbnail(0.1f)
				.crossFade()
				.into(imageView);
	}


	@Override
	public MusicTrackCursor _getTrackCursor(Context context) {
		// Built lazily and cached until flushData closes it. The filter drops rows with an empty
		// title and rows that the media store does not mark as music.
		if (mTrackCursor==null) {
			final StringBuilder where = new StringBuilder();
	        where.append(MediaStore.Audio.Media.TITLE + " != ''");
	        where.append(" AND " + MediaStore.Audio.Media.IS_MUSIC + "=1");
			mTrackCursor = new MusicTrackCursor(MusicUtils.query(context, 
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					MusicTrackCursor.TrackCursorCols, where.toString(), null, MediaStore.Audio.Media.DEFAULT_SORT_ORDER));
		}
		return mTrackCursor;
	}
	
	@Override
	public void _loadMoreTrackCursor(final LoadingHandler cb) {
		// Reports true only on the first call after a flush and false after that, because the
		// whole track cursor is available at once.
		boolean isDone = mTrackLoaded;
		mTrackLoaded = true; 
		if(cb!=null)
			cb.onLoadDone(!isDone);
	}

	@Override
	public void _getArtistCursor(final CursorUpdateHandler cb) {
		Uri mQueryUri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
		if (mArtistCursor==null) {
			mArtistCursor = MusicUtils.query(MyApplication.getContext(), 
					mQueryUri, ArtistCols,
					null, null, "artist_key");
		}
		cb.onCursorUpdate(mArtistCursor);
	}
	
	@Override
	public void _getAlbumCursor(final CursorUpdateHandler cb) {
		Uri mQueryUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
		// Runs a new query on every call, so each call hands the caller its own cursor.
		Cursor cursor = MusicUtils.query(MyApplication.getContext(), 
				mQueryUri, AlbumCols,
				null, null, MediaStore.Audio.Albums.DEFAULT_SORT_ORDER);
		
		cb.onCursorUpdate(cursor);
	}
	
	@Override
	public void getArtistTrackCursor(final Context context, long artistId, final CursorUpdateHandler cb) {
		// The artist id is written into the selection as a number. For example, 12 yields TITLE !=
		// '' AND ARTIST_ID=12 AND IS_MUSIC=1, and the rows are sorted by track id.
		final StringBuilder where = new StringBuilder();
	    where.append(MediaStore.Audio.Media.TITLE + " != ''");
		where.append(" AND " + MediaStore.Audio.Media.ARTIST_ID + "=" +  artistId);
        where.append(" AND " + MediaStore.Audio.Media.IS_MUSIC + "=1");
        Uri mQueryUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor local = MusicUtils.query(context, mQueryUri, MusicTrackCursor.TrackCursorCols,
	                where.toString(), null, MediaStore.Audio.Media._ID);
        cb.onCursorUpdate(new MusicTrackCursor(local));
	}
	
	@Override
	public void getAlbumTrackCursor(final Context context, long albumId, final CursorUpdateHandler cb) {
        // Same filter as getArtistTrackCursor, keyed on the album id instead.
        final StringBuilder where = new StringBuilder();
        where.append(MediaStore.Audio.Media.TITLE + " != ''");
        where.append(" AND " + MediaStore.Audio.Media.ALBUM_ID + "=" +  albumId);
        where.append(" AND " + MediaStore.Audio.Media.IS_MUSIC + "=1");
        Uri mQueryUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor local = MusicUtils.query(context, mQueryUri, MusicTrackCursor.TrackCursorCols,
	                where.toString(), null, MediaStore.Audio.Media._ID);
        cb.onCursorUpdate(new MusicTrackCursor(local));
	}

	@Override
	public void loadAlbumArt(Activity activity, ImageView ivAlbumArt, long trackId, int w,
			int h) {
        Bitmap mIcon = MusicUtils.getArtworkQuick(activity, trackId, w, h);

        // If no artwork can be read at the requested size, the default cover is shown.
        if (mIcon == null) {
        	ivAlbumArt.setImageResource(R.drawable.default_albumcover_s);
        } else {
            ivAlbumArt.setImageBitmap(mIcon);
        }
	}

	@Override
	public void loadMusicAlbumThumbnail(ImageView ivThumbnail,
			Activity activity, String path) {
		Picasso.with(activity).load(Uri.parse("file://" + path)).into(ivThumbnail);
	}

	@Override
	public String getInitialDir() {
        return "";
	}

	@Override
	public String getFullPath(String path) {
        // Device paths are relative to the external storage root. For example, DCIM resolves to
        // the root joined with DCIM.
        return Utils.pathJoin(info.androidhive.imageslider.helper.Utils.getExternalStoragePath().getAbsolutePath(), path);
	}

	@Override
	public void listDir(String _dir, ListDirHandler handler) {
		FileFragment.ImageFileFilter imgfilter;
		// The path is resolved from the storage root; the listing covers only the immediate
		// children of that folder.
		String path = getFullPath(_dir);
		File f = new File(path);
        File[] dirs = f.listFiles();
		List<FileItem> allItemList = new ArrayList<FileItem>();
	    // Any exception, including the one thrown when listFiles returns null, stops the scan. The
	    // items gathered so far are still sorted and delivered, which may be an empty list.
	    try{
	    	for (File ff: dirs) {
	    		if (ff.isDirectory()) {
	    			if(ff.isHidden() == false)	{
	    				// For a folder, the size field holds its number of direct children, or 0
	    				// if they cannot be listed.
	    				int buf=0;
	    				File[] fbuf = ff.listFiles();
	    				if(fbuf!=null)
	    					buf = fbuf.length;
	    				// Folder paths stay relative to the storage root so they can be passed
	    				// back to listDir, while files carry absolute paths.
	    				allItemList.add(new FileItem(ff.getName(), buf,
	    						ff.lastModified(), Utils.pathJoin(_dir, ff.getName()), "fm_folder"));
						}	    			
		    	} else {
                    if (ff.isHidden() == false) {
                        // Hidden files are skipped. The remaining files are classed as image,
                        // video, audio or plain file, in that order, and that class sets the type
                        // tag.
                        imgfilter = new FileFragment.ImageFileFilter(ff);
                        if (imgfilter.isImage()) {
                            // Add file object to the result array
                            allItemList.add(new FileItem(ff.getName(), ff.length(),
                                    ff.lastModified(), ff.getPath(), "fm_photo"));
                        } else if (imgfilter.isVideo()) {
                            allItemList.add(new FileItem(ff.getName(), ff.length(),
                                    ff.lastModified(), ff.getPath(), "fm_video"));
                        } else if (imgfilter.isAudio()) {
                            allItemList.add(new FileItem(ff.getName(), ff.length(),
                                    ff.lastModified(), ff.getPath(), "fm_music"));
                        } else {
                            allItemList.add(new FileItem(ff.getName(), ff.length(),
                                    ff.lastModified(), ff.getPath(), "fm_file"));
                        }
                    }
                }
	    	}
	    } catch(Exception e) {
	    }
	    Collections.sort(allItemList);
	    handler.onListDirResult(allItemList);
	}

	@Override
	public boolean isPathFrozen(String _path) {
		return false;
	}

	@Override
	public void delete(final List<String> pathList, final Runnable handler) {
		// The paths are copied so the caller may clear its list while the thread runs.
		final List<String> paths = new ArrayList<String>(pathList);
		new Thread() {
			public void run() {
				for (String path : paths) {
					// Folders are listed relative to external storage, files with absolute paths.
					File file = new File(path).isAbsolute() ? new File(path) : new File(getFullPath(path));
					if (file != null) {
						Utils.deleteRecursive(file);
					}
				}

				// The handler is called on the worker thread after every path has been tried.
				handler.run();
			}
		}.start();
	}

	@Override
    public void deletePhoto(final Context context, final List<String> pathList, final Runnable handler) {
		final List<String> paths = new ArrayList<String>(pathList);
		new Thread() {
			public void run() {
		        final String[] projection = {MediaStore.Images.Media._ID};
		        
		        final Uri queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		        final ContentResolver cr = context.getContentResolver();

		        final String selection = MediaStore.Images.Media.DATA + " = ?";
		        // Removes the media store row whose stored file path equals the path given. Zero
		        // rows deleted gives a failure toast for that path, and the remaining paths are
		        // still tried.
		        for (String path : paths) {
		        	final String[] selectionArgs = new String[]{path};
	                int r = cr.delete(queryUri, selection, selectionArgs);
	                if (r==0){
	    				// TODO: error handle
	                	// toasts need the UI thread
	                	new UiRunnable() {
	                		@Override
	                		public void runOnUiThread() {
	                			Toast.makeText(context, context.getResources().getString(R.string.delete_failed), Toast.LENGTH_SHORT).show();
	                		}
	                	}.run();
	                }
		        }
		        
				// A full flush without notify clears the photo lists, so the deleted images
				// disappear on the next load.
				flushData(false, handler);
			}
		}.start();
	}

	@Override
	public void deleteVideo(Context context, List<String> pathList, Runnable handler) {
		final List<String> paths = new ArrayList<String>(pathList);
		
        final String[] projection = {MediaStore.Video.Media._ID};
		
		final Uri queryUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        final ContentResolver cr = context.getContentResolver();

        final String selection =  MediaStore.Video.Media.DATA + " = ?";
        // Runs on the caller's thread. Each path is first looked up to get its video id, and the
        // row is then deleted through the id's content URI.
        for (String path : paths) {
            final String[] selectionArgs = new String[]{path};
            Cursor cursor = cr.query(queryUri, projection, selection, selectionArgs, null);
            if (cursor.moveToFirst()) {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                Uri deleteUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
                cr.delete(deleteUri, null, null);
            }
            else {
                Toast.makeText(context, context.getResources().getString(R.string.delete_failed), Toast.LENGTH_SHORT).show();
            }
            cursor.close();
        }
        
        // Only the video list is reset here; the handler runs right after, on the same thread.
        videoList.clear();
        videoListDone = false;

        handler.run();
        
	}
	
	@Override
	public void deleteMusic(final Context context, final List<Long> idList, MusicListHelper helper, final Runnable handler) {
		final List<Long> ids = new ArrayList<Long>(idList);
		long[] list = new long[ids.size()];
		// Each track's favorite entry is removed before deleteTracks, because the path lookup
		// needs the track's row to still exist.
		for (int i = 0; i < list.length; i++){
			list[i] = ids.get(i);
			// Favorites are keyed by the track's file name.
			MusicTrackCursor trackCursor = getMusicCursorForId(list[i]);
			String path = trackCursor.getMusicObject().path;
			trackCursor.close();
			File f = new File(path);
			helper.remove(f.getName());
		}
		
		MusicUtils.deleteTracks(context, list);

		flushData(true, handler);
	}


	@Override
	public void rename(final String currentDirPath, final String oldName,
			final String newName, final Runnable handler) {
		new Thread() {
			public void run() {
				File currentDir = new File(currentDirPath);
				// Renames only when both the folder and the old file exist. The flush runs whether
				// or not the rename took place.
				if (currentDir.exists()) {
					Log.e("RENAME","current file exist");
					File f = new File(currentDir, oldName);
					File targetFile = new File(currentDir, newName);
					if (f.exists()) {
						f.renameTo(targetFile);
					}
				}

				flushData(true, handler);
			}
		}.start();
	}

	@Override
	public String getMAC() {
		// Fixed identifier that stands in for a hardware address on the local device.
		return "LOCAL";
	}

	@Override
	public MusicTrackCursor getMusicCursorForId(long lid) {
		String id = String.valueOf(lid);
		// The numeric id is written into the selection, so the query matches at most one track.
		// Moving to the first row lets callers read the track without moving the cursor
		// themselves.
		final Cursor c = MyApplication.getContext().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MusicTrackCursor.TrackCursorCols,
                "_id=" + id, 
                null, null);
         if (c != null) {
             c.moveToFirst();
         }
		return new MusicTrackCursor(c);
	}
	
	@Override
	public MusicTrackCursor getMusicCursorForPath(String path) {
		// Picks the internal or external audio table from the path, and matches the stored file
		// path through a bound argument.
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(path);
		String where = MediaStore.Audio.Media.DATA + "=?";
		String[] selectionArgs = new String[] { path };		
		
		ContentResolver resolver = MyApplication.getContext().getContentResolver();
		Cursor c = resolver.query(uri, MusicTrackCursor.TrackCursorCols, where, selectionArgs, null);
		return new MusicTrackCursor(c);
	}
	
	@Override
	public MusicTrackCursor getMusicCursorForPlaylist(long[] playlist) {
		StringBuilder where = new StringBuilder();
		where.append(MediaStore.Audio.Media._ID + " IN (");
		// Builds a comma-separated id list. For example, {3, 7, 9} yields _id IN (3,7,9), and the
		// matching rows come back sorted by id rather than in playlist order.
		for (int i=0; i< playlist.length; i++) {
			where.append(playlist[i]);
			if (i<playlist.length-1) {
				where.append(",");			
			}
		}
		where.append(")");
		return new MusicTrackCursor(MusicUtils.query(MyApplication.getContext(), 
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
				MusicTrackCursor.TrackCursorCols, where.toString(), null, MediaStore.Audio.Media._ID));
	}
	
	@Override
	public String getMusicPathForId(long id) {
		// Music is addressed by content URI, not by file path. For example, id 42 yields the
		// external audio content URI followed by /42.
		return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + id ;
	}

	@Override
	public boolean isLocal() {
		return true;
	}

	@Override
	public String getPath(String path) {
		return path;
	}

	@Override
	public boolean validatePathName(String name) {
		// Null is rejected. Any other name, including the empty string, passes unless it contains
		// one of the nine characters below; for example, a:b fails and a_b passes.
		boolean isValid = false;
		if (name != null) {
			isValid = true;
			// Each character is quoted so that backslash and the other symbols are taken literally
			// inside the character class.
			Pattern pattern = Pattern.compile(
			          "[" +
					  Pattern.quote("?") +
					  Pattern.quote(":") +
					  Pattern.quote("\"") +
					  Pattern.quote("*") +
					  Pattern.quote("|") +
					  Pattern.quote("/") +
					  Pattern.quote("\\") +
					  Pattern.quote("<") +
					  Pattern.quote(">") +
			          "]");
			  
			  Matcher matcher = pattern.matcher(name);
			  if (matcher.find()) {//有上述中特殊字元
				  isValid = false;
			  }
		}
		return isValid;
	}
}
