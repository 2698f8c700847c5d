/*
 * Defines the shared base for a storage device that serves photos, videos, music and files: four
 * listener lists plus a keyword search layer over abstract loaders that subclasses implement.
 * Listeners are added and removed on the UI thread through UiRunnable and fired by the notify
 * methods, which flushData calls for all four kinds. For the list media kinds, a get method with a
 * null or empty key returns the subclass result directly, while a non-empty key takes a snapshot
 * and returns a filtered list that starts empty and is filled by the matching loadMore call. A
 * per-kind updating flag drops overlapping loadMore calls. Photo maps and artist and album cursors
 * are filtered per callback instead, with no state kept between searches.
 */
package com.obnonor.mydlinkaccess.nas;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.MediaStore;
import android.widget.ImageView;

import co.mitera.mydlinkaccess.MyApplication;
import co.mitera.mydlinkaccess.favorite.MusicListHelper;
import co.mitera.mydlinkaccess.favorite.MusicObject;
import co.mitera.mydlinkaccess.model.FileItem;
import co.mitera.mydlinkaccess.model.Photo;
import co.mitera.mydlinkaccess.model.Video;
import co.mitera.mydlinkaccess.music.MusicTrackCursor;

import com.drarano.nas.R;
import com.obnonor.mydlinkaccess.util.UiRunnable;

import info.androidhive.imageslider.model.ImageGridItem;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDevice {

	/**
	 * Compared in addMusicListener against the caller's session; it starts at 0 and nothing in
	 * this class changes it.
	 */
	protected int mSession = 0;
	
	/**
	 * One list per media kind; each list is its own lock, held for adds, removes and the whole
	 * notify loop.
	 */
	private ArrayList<Runnable> mPhotoListeners = new ArrayList<Runnable>();
	private ArrayList<Runnable> mVideoListeners = new ArrayList<Runnable>();
	private ArrayList<Runnable> mMusicListeners = new ArrayList<Runnable>();
	private ArrayList<Runnable> mFileListeners = new ArrayList<Runnable>();
	
	/**
	 * Registration is posted to the UI thread, so the listener is not yet in the list when this
	 * returns; once added, it runs once straight away so the caller can show the current state.
	 */
	public void addPhotoListener(final Runnable r) {
		new UiRunnable() {
		
			@Override
			public void runOnUiThread() {
				synchronized (mPhotoListeners) {
					mPhotoListeners.add(r);
				}
				r.run();
			}
		}.post();
	}

	/**
	 * Removal is posted too, so a notify on another thread before the post runs can still call r.
	 */
	public void removePhotoListener(final Runnable r) {
		new UiRunnable() {
		
			@Override
			public void runOnUiThread() {
				synchronized (mPhotoListeners) {
					mPhotoListeners.remove(r);
				}
			}
		}.post();
	}
	
	/**
	 * Runs each listener on the calling thread while holding the list lock; an exception from one
	 * listener is swallowed so the rest still run.
	 */
	protected void notifyPhotoListener() {
		synchronized (mPhotoListeners) {
			for (Runnable r : mPhotoListeners) {
				try {
					r.run();
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * Same posted add and immediate single run as addPhotoListener.
	 */
	public void addVideoListener(final Runnable r) {
		new UiRunnable() {
		
			@Override
			public void runOnUiThread() {
				synchronized (mVideoListeners) {
					mVideoListeners.add(r);
				}
				r.run();
			}
		}.post();
	}

	public void removeVideoListener(final Runnable r) {
		new UiRunnable() {
		
			@Override
			public void runOnUiThread() {
				synchronized (mVideoListeners) {
					mVideoListeners.remove(r);
				}
			}
		}.post();
	}
	
	protected void notifyVideoListener() {
		synchronized (mVideoListeners) {
			for (Runnable r : mVideoListeners) {
				try {
					r.run();
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * Unlike the other adds, the immediate run happens only when mSession, read when the post
	 * runs, differs from the caller's session. The returned value is mSession read now on the
	 * calling thread. Example: a caller passes back the 0 it got last time; if mSession is still 0
	 * it is added without running, and if a subclass has moved mSession to 1 it runs once.
	 */
	public int addMusicListener(final Runnable r, final int session) {
		new UiRunnable() {
		
			@Override
			public void runOnUiThread() {
				synchronized (mMusicListeners) {
					mMusicListeners.add(r);
				}
				if (mSession != session) {
					r.run();
				}
			}
		}.post();
		return mSession;
	}

	public void removeMusicListener(final Runnable r) {
		new UiRunnable() {
		
			@Override
			public void runOnUiThread() {
				synchronized (mMusicListeners) {
					mMusicListeners.remove(r);
				}
			}
		}.post();
	}
	
	/**
	 * Same loop as notifyPhotoListener: exceptions from a listener are dropped and the rest still
	 * run.
	 */
	protected void notifyMusicListener() {
		synchronized (mMusicListeners) {
			for (Runnable r : mMusicListeners) {
				try {
					r.run();
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * Same posted add and immediate single run as addPhotoListener.
	 */
	public void addFileListener(final Runnable r) {
		new UiRunnable() {
		
			@Override
			public void runOnUiThread() {
				synchronized (mFileListeners) {
					mFileListeners.add(r);
				}
				r.run();
			}
		}.post();
	}

	public void removeFileListener(final Runnable r) {
		new UiRunnable() {
		
			@Override
			public void runOnUiThread() {
				synchronized (mFileListeners) {
					mFileListeners.remove(r);
				}
			}
		}.post();
	}
	
	protected void notifyFileListener() {
		synchronized (mFileListeners) {
			for (Runnable r : mFileListeners) {
				try {
					r.run();
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * Device operations supplied by each subclass; the delete and rename callbacks are plain
	 * Runnables, so they carry no success or failure result.
	 */
	public abstract String getMAC();
	public abstract String getInitialDir();
	public abstract String getPath(String path);
	public abstract boolean isPathFrozen(String path);
	public abstract String getFullPath(String path);
	public abstract void rename(String path, String oldName, String newName, Runnable callback);
	public abstract void delete(List<String> ids, Runnable callback);
	public abstract void deletePhoto(Context context, List<String> ids, Runnable callback);
	public abstract void deleteVideo(Context context, List<String> ids, Runnable callback);
	public abstract void deleteMusic(Context context, List<Long> ids, MusicListHelper helper, Runnable callback);
	public abstract boolean validatePathName(String pathname);
	public abstract boolean isLocal();
	
	/**
	 * listDir hands its entries to this handler; the base class applies no search key to directory
	 * listings.
	 */
	public interface ListDirHandler {
		void onListDirResult(List<FileItem> result);
	}
	public abstract void listDir(String path, ListDirHandler handler);
	
	/**
	 * Under a search key, the base class calls onLoadStart only when unscanned snapshot items
	 * remain, and calls onLoadDone with true after a scan or false when nothing was left; onFailed
	 * comes only from the subclass loaders.
	 */
	public interface LoadingHandler {
		void onLoadStart();
		void onLoadDone(boolean dataChanged);
		void onFailed();
	}
	
	/**
	 * Column order for album cursors: getAlbumCursor reads the subclass cursor by these positions
	 * (0 id, 1 artist, 2 album, 3 art) and builds its filtered cursor with the same columns.
	 */
	public static String[] AlbumCols = new String[] {
		MediaStore.Audio.Albums._ID,
		MediaStore.Audio.AlbumColumns.ARTIST,
		MediaStore.Audio.AlbumColumns.ALBUM,
		MediaStore.Audio.AlbumColumns.ALBUM_ART
	};
	
	/**
	 * This resets the image, image-by-date, video and track search state so the next keyed query
	 * takes a fresh snapshot. cb runs before any listener is notified. NasManager is told only
	 * when notify is true.
	 */
	public void flushData(boolean notify, Runnable cb) {
		// A null key makes the next non-empty key count as new, so the get methods take a fresh
		// snapshot and restart at offset 0; clearing the flags lets a loadMore start even if one
		// was still in flight.
		cachedImageKey = null;
		loadMoreImagesUpdating = false;
		cachedImageByDateKey = null;
		loadMoreImagesByDateUpdating = false;
		cachedVideosKey = null;
		loadMoreVideosUpdating = false;
		cachedTracksKey = null;
		loadMoreTracksUpdating = false;
		if (cb != null) {
			cb.run();
		}
		// All four kinds are notified on the calling thread, even if only one kind changed.
		notifyPhotoListener();
		notifyVideoListener();
		notifyMusicListener();
		notifyFileListener();
		if (notify) {
			NasManager.getInstance().notifyDeviceChanged();
		}
	}
	
	/**
	 * Lowercased key of the current snapshot; null means unfiltered mode, which loadMoreImages
	 * checks to choose its path.
	 */
	private String cachedImageKey = null;
	private ArrayList<Photo> cachedAllImages;
	/**
	 * Returned to callers by reference and grown in place by loadMoreImages, so a caller's list
	 * fills as loads complete.
	 */
	private ArrayList<Photo> mAllImagesFiltered = new ArrayList<Photo>();
	private boolean loadMoreImagesUpdating = false;
	/**
	 * Index of the next snapshot entry not yet scanned.
	 */
	int filteredImagesOffset;
	
	/**
	 * A repeated key returns the same list without rescanning. Example: "Beach" is lowered to
	 * "beach", a snapshot is taken and an empty list returned; a second "BEACH" returns that list
	 * as it stands, and "sea" clears it and takes a new snapshot.
	 */
	public ArrayList<Photo> getAllImages(String key) {
		if (key == null || key.equals("")) {
			cachedImageKey = null;
			return _getAllImages();
		} else {
			String nkey = key.toLowerCase();
			if (cachedImageKey == null || !cachedImageKey.equals(nkey)) {
				cachedAllImages = _getAllImages();
				synchronized (mAllImagesFiltered) {
					mAllImagesFiltered.clear();
				}
				filteredImagesOffset = 0;
				cachedImageKey = nkey;
			}
			return mAllImagesFiltered;
		}
	}

	public void loadMoreImages(final LoadingHandler cb) {
		// While a load is in flight, further calls return without any callback. On the unfiltered
		// path the flag is cleared in onLoadDone or onFailed, before the caller hears of it, so a caller
		// that asks again at once is not dropped.
		if (!loadMoreImagesUpdating) {
			loadMoreImagesUpdating = true;
			// Unfiltered mode: the subclass loads more, and the wrapper only clears the flag
			// around the caller's callbacks.
			if (cachedImageKey == null) {
				_loadMoreImages(new LoadingHandler() {
		
					@Override
					public void onLoadStart() {
						cb.onLoadStart();
					}
		
					@Override
					public void onLoadDone(boolean dataChanged) {
						loadMoreImagesUpdating = false;
						cb.onLoadDone(dataChanged);
					}
		
					@Override
					public void onFailed() {
						loadMoreImagesUpdating = false;
						cb.onFailed();
					}
				});
			} else {
				// Filtered mode scans the snapshot from a new thread, routing the callbacks and
				// the scan through UiRunnable.
				new Thread() {
					@Override
					public void run() {
						if (filteredImagesOffset < cachedAllImages.size()) {
							new UiRunnable() {
				
								@Override
								public void runOnUiThread() {
									cb.onLoadStart();
								}
								
							}.run();
							new UiRunnable() {
				
								@Override
								public void runOnUiThread() {
									synchronized (mAllImagesFiltered) {
										// Example: a snapshot with titles "Beach 1", "Dog", "BEACH
										// 2" and "cat", offset 0, key "beach": two photos are
										// added and the offset ends at 4, so the next call finds 4
										// not less than 4 and reports onLoadDone(false).
										while (filteredImagesOffset < cachedAllImages.size()) {
											Photo photo = cachedAllImages.get(filteredImagesOffset);
											if (photo.title.toLowerCase().contains(cachedImageKey)) {
												mAllImagesFiltered.add(photo);
											}
											filteredImagesOffset++;
										}
									}
									cb.onLoadDone(true);
								}
								
							}.run();
						} else {
							new UiRunnable() {
								
								@Override
								public void runOnUiThread() {
									cb.onLoadDone(false);
								}
								
							}.run();
						}
						// After the filtered scan the subclass loader is still called, with a null
						// handler, so a subclass implementation must accept null there.
						loadMoreImagesUpdating = false;
						_loadMoreImages(null);
					}
				}.start();
			}
		}
	}

	protected abstract ArrayList<Photo> _getAllImages();

	protected abstract void _loadMoreImages(LoadingHandler cb);

	private String cachedImageByDateKey = null;
	private ArrayList<ImageGridItem> cachedAllImagesByDate;
	private ArrayList<ImageGridItem> mAllImagesByDateFiltered = new ArrayList<ImageGridItem>();
	boolean loadMoreImagesByDateUpdating = false;
	int filteredImagesByDateOffset;
	
	/**
	 * Same snapshot pattern as getAllImages, for grid items grouped by date.
	 */
	public ArrayList<ImageGridItem> getAllImagesByDate(String key) {
		if (key == null || key.equals("")) {
			cachedImageByDateKey = null;
			return _getAllImagesByDate();
		} else {
			String nkey = key.toLowerCase();
			if (cachedImageByDateKey == null || !cachedImageByDateKey.equals(nkey)) {
				cachedAllImagesByDate = _getAllImagesByDate();
				synchronized (mAllImagesByDateFiltered) {
					mAllImagesByDateFiltered.clear();
				}
				filteredImagesByDateOffset = 0;
				cachedImageByDateKey = nkey;
			}
			return mAllImagesByDateFiltered;
		}
	}

	public void loadMoreImagesByDate(final LoadingHandler cb) {
		if (!loadMoreImagesByDateUpdating) {
			loadMoreImagesByDateUpdating = true;
			if (cachedImageByDateKey == null) {
				_loadMoreImagesByDate(new LoadingHandler() {
		
					@Override
					public void onLoadStart() {
						cb.onLoadStart();
					}
		
					// Unlike loadMoreImages, the flag is cleared only after cb.onLoadDone returns,
					// so a call made from inside onLoadDone returns with no callback; onFailed
					// clears it first.
					@Override
					public void onLoadDone(boolean dataChanged) {
						cb.onLoadDone(dataChanged);
						loadMoreImagesByDateUpdating = false;
					}
		
					@Override
					public void onFailed() {
						loadMoreImagesByDateUpdating = false;
						cb.onFailed();
					}
				});
			} else {
				new Thread() {
					@Override
					public void run() {
						// The check and scan hold the lock of whichever snapshot list the field
						// refers to when this thread reaches it; getAllImagesByDate may replace
						// that list with a new one.
						synchronized (cachedAllImagesByDate) {
							if (filteredImagesByDateOffset < cachedAllImagesByDate.size()) {
								new UiRunnable() {
					
									@Override
									public void runOnUiThread() {
										cb.onLoadStart();
									}
									
								}.run();
								new UiRunnable() {
					
									@Override
									public void runOnUiThread() {
										synchronized (mAllImagesByDateFiltered) {
											while (filteredImagesByDateOffset < cachedAllImagesByDate.size()) {
												ImageGridItem photo = cachedAllImagesByDate.get(filteredImagesByDateOffset);
												// Matches on the title of the photo held by each
												// grid item.
												if (photo.getPhoto().title.toLowerCase().contains(cachedImageByDateKey)) {
													mAllImagesByDateFiltered.add(photo);
												}
												filteredImagesByDateOffset++;
											}
										}
										cb.onLoadDone(true);
									}
									
								}.run();
							} else {
								new UiRunnable() {
									
									@Override
									public void runOnUiThread() {
										cb.onLoadDone(false);
									}
									
								}.run();
							}
						}
						loadMoreImagesByDateUpdating = false;
						_loadMoreImagesByDate(null);
					}
				}.start();
			}
		}
	}

	public abstract ArrayList<ImageGridItem> _getAllImagesByDate();

	public abstract void _loadMoreImagesByDate(LoadingHandler cb);
	
	public interface PhotoMapHandler {
		void onPhotoMapResult(List<Photo> result);
	}
	
	/**
	 * Unlike the other searches, nothing is cached: each call builds its own result list and
	 * handler. The handler keeps an offset across repeated results, so each result is scanned only
	 * from where the last one ended and matches build up in one list.
	 */
	public void getPhotoMap(final PhotoMapHandler handler, String key) {
		if (key == null || key.equals("")) {
			_getPhotoMap(handler);
		} else {
			final String nkey = key.toLowerCase();
			final ArrayList<Photo> photoMapFiltered = new ArrayList<Photo>();
			_getPhotoMap(new PhotoMapHandler() {
				int offset = 0;
			
				@Override
				public void onPhotoMapResult(List<Photo> result) {
					// A null result is passed on as null; the list of earlier matches is kept for
					// later results.
					if (result == null) {
						handler.onPhotoMapResult(null);
					} else {
						// Example: a first result of 5 photos is scanned in full and offset
						// becomes 5; a second result of 8 photos scans only entries 5 to 7 and
						// appends their matches.
						while (offset < result.size()) {
							Photo photo = result.get(offset);
							if (photo.title.toLowerCase().contains(nkey)) {
								photoMapFiltered.add(photo);
							}
							offset++;
						}
						handler.onPhotoMapResult(photoMapFiltered);
					}
				}
			});
		}
	}
	
	public abstract void _getPhotoMap(PhotoMapHandler handler);
	
	public abstract void loadPhotoImage(ImageView imageView, Photo photo, Activity parent, boolean noCache, Runnable callback);
	public abstract void clearPhotoCache(Photo image);
	
	private String cachedVideosKey = null;
	private ArrayList<Video> cachedAllVideos;
	private ArrayList<Video> mAllVideoFiltered = new ArrayList<Video>();
	private boolean loadMoreVideosUpdating = false;
	int filteredVideosOffset;
	
	/**
	 * Same snapshot pattern as getAllImages, matching video titles.
	 */
	public ArrayList<Video> getAllVideos(String key) {
		if (key == null || key.equals("")) {
			cachedVideosKey = null;
			return _getAllVideos();
		} else {
			String nkey = key.toLowerCase();
			if (cachedVideosKey == null || !cachedVideosKey.equals(nkey)) {
				cachedAllVideos = _getAllVideos();
				synchronized (mAllVideoFiltered) {
					mAllVideoFiltered.clear();
				}
				filteredVideosOffset = 0;
				cachedVideosKey = nkey;
			}
			return mAllVideoFiltered;
		}
	}

	public void loadMoreVideos(final LoadingHandler cb) {
		if (!loadMoreVideosUpdating) {
			loadMoreVideosUpdating = true;
			if (cachedVideosKey == null) {
				_loadMoreVideos(new LoadingHandler() {
		
					@Override
					public void onLoadStart() {
						cb.onLoadStart();
					}
		
					@Override
					public void onLoadDone(boolean dataChanged) {
						// As in loadMoreImagesByDate, the flag is cleared after cb.onLoadDone
						// returns.
						cb.onLoadDone(dataChanged);
						loadMoreVideosUpdating = false;
					}
		
					@Override
					public void onFailed() {
						loadMoreVideosUpdating = false;
						cb.onFailed();
					}
				});
			} else {
				new Thread() {
					@Override
					public void run() {
						if (filteredVideosOffset < cachedAllVideos.size()) {
							new UiRunnable() {
				
								@Override
								public void runOnUiThread() {
									cb.onLoadStart();
								}
								
							}.run();
							new UiRunnable() {
				
								@Override
								public void runOnUiThread() {
									synchronized (mAllVideoFiltered) {
										// Example: a snapshot of 3 videos with offset 1 scans
										// entries 1 and 2, then the offset is 3 and later calls
										// report onLoadDone(false).
										while (filteredVideosOffset < cachedAllVideos.size()) {
											Video video = cachedAllVideos.get(filteredVideosOffset);
											if (video.title.toLowerCase().contains(cachedVideosKey)) {
												mAllVideoFiltered.add(video);
											}
											filteredVideosOffset++;
										}
									}
									cb.onLoadDone(true);
								}
								
							}.run();
						} else {
							new UiRunnable() {
								
								@Override
								public void runOnUiThread() {
									cb.onLoadDone(false);
								}
								
							}.run();
						}
						loadMoreVideosUpdating = false;
						_loadMoreVideos(null);
					}
				}.start();
			}
		}
	}

	public abstract ArrayList<Video> _getAllVideos();

	public abstract void _loadMoreVideos(LoadingHandler cb);

	public abstract void loadVideo(ImageView imageView, Video video, Context context, boolean noCache);

	private String cachedTracksKey = null;
	private MusicTrackCursor cachedAllTracks;
	/**
	 * Matching rows are copied here with the TrackCursorCols columns; a new cursor replaces this
	 * one on each key change.
	 */
	private MatrixCursor mAllTracksFiltered;
	private boolean loadMoreTracksUpdating = false;
	int filteredTracksOffset;
	
	/**
	 * With a key, each call returns a new MusicTrackCursor around the same filtered MatrixCursor,
	 * so every wrapper made since the last key change shares one row store.
	 */
	public MusicTrackCursor getTrackCursor(Context context, String key) {
		if (key == null || key.equals("")) {
			cachedTracksKey = null;
			return _getTrackCursor(context);
		} else {
			String nkey = key.toLowerCase();
			if (cachedTracksKey == null || !cachedTracksKey.equals(nkey)) {
				cachedAllTracks = _getTrackCursor(context);
				mAllTracksFiltered = new MatrixCursor(MusicTrackCursor.TrackCursorCols);
				filteredTracksOffset = 0;
				cachedTracksKey = nkey;
			}
			return new MusicTrackCursor(mAllTracksFiltered);
		}
	}
	
	public void loadMoreTrackCursor(final LoadingHandler cb) {
		if (!loadMoreTracksUpdating) {
			loadMoreTracksUpdating = true;
			if (cachedTracksKey == null) {
				_loadMoreTrackCursor(new LoadingHandler() {
		
					@Override
					public void onLoadStart() {
						cb.onLoadStart();
					}
		
					@Override
					public void onLoadDone(boolean dataChanged) {
						cb.onLoadDone(dataChanged);
						// As in loadMoreImagesByDate, the flag is cleared after cb.onLoadDone
						// returns.
						loadMoreTracksUpdating = false;
					}
		
					@Override
					public void onFailed() {
						loadMoreTracksUpdating = false;
						cb.onFailed();
					}
				});
			} else {
				new Thread() {
					@Override
					public void run() {
						// The snapshot cursor is read by position through getCount and
						// getMusicObject, not by moving a cursor.
						if (filteredTracksOffset < cachedAllTracks.getCount()) {
							new UiRunnable() {
				
								@Override
								public void runOnUiThread() {
									cb.onLoadStart();
								}
								
							}.run();
							new UiRunnable() {
				
								@Override
								public void runOnUiThread() {
									synchronized (mAllTracksFiltered) {
										while (filteredTracksOffset < cachedAllTracks.getCount()) {
											MusicObject track = cachedAllTracks.getMusicObject(filteredTracksOffset);
											String album = track.album;
											// A null album is replaced by the unknown_album
											// string, so the search can match that text.
											if (album == null) {
												album = MyApplication.getContext().getString(R.string.unknown_album);
											}
											// Album and title are joined with a space, so a key
											// can span both. Example: album "Blue" and title
											// "Train" give "blue train", which matches the key "e
											// t".
											if ((album + " " + track.title).toLowerCase().contains(cachedTracksKey)) {
												// toRow must give values in TrackCursorCols order,
												// since the filtered cursor was built with those
												// columns.
												mAllTracksFiltered.addRow(track.toRow());
											}
											filteredTracksOffset++;
										}
									}
									cb.onLoadDone(true);
								}
								
							}.run();
						} else {
							new UiRunnable() {
								
								@Override
								public void runOnUiThread() {
									cb.onLoadDone(false);
								}
								
							}.run();
						}
						loadMoreTracksUpdating = false;
						_loadMoreTrackCursor(null);
					}
				}.start();
			}
		}
	}

	public abstract void _loadMoreTrackCursor(LoadingHandler cb);
	
	public abstract MusicTrackCursor _getTrackCursor(Context context);

	public interface CursorUpdateHandler {
		void onCursorUpdate(Cursor cursor);
	}
	
	/**
	 * Column order for artist cursors; getArtistCursor reads the subclass cursor by these
	 * positions (0 id, 1 artist, 2 album count, 3 track count).
	 */
	protected final String[] ArtistCols = new String[] {
		MediaStore.Audio.Artists._ID, 
		MediaStore.Audio.ArtistColumns.ARTIST,
		MediaStore.Audio.ArtistColumns.NUMBER_OF_ALBUMS,
		MediaStore.Audio.ArtistColumns.NUMBER_OF_TRACKS
	};
	
	public abstract void _getArtistCursor(CursorUpdateHandler cb);
	
	/**
	 * Follows the getPhotoMap pattern: one filtered cursor per call, with an offset so repeated
	 * updates scan only new rows. A null cursor from the subclass produces no callback at all.
	 */
	public void getArtistCursor(final CursorUpdateHandler cb, String key) {
		if (key == null || key.equals("")) {
			_getArtistCursor(cb);
		} else {
			final String nkey = key.toLowerCase();
			final MatrixCursor artistCursor = new MatrixCursor(ArtistCols);
			_getArtistCursor(new CursorUpdateHandler() {
				int offset = 0;
			
				@Override
				public void onCursorUpdate(Cursor mCursor) {
					if (mCursor != null) {
						while (offset < mCursor.getCount()) {
							mCursor.moveToPosition(offset);
				            int id = mCursor.getInt(0);
				            String artist = mCursor.getString(1);
				            int albumCount = mCursor.getInt(2);
				            int trackCount = mCursor.getInt(3);
				            // Matches on the artist name only.
				            if (artist.toLowerCase().contains(nkey)) {
				            	artistCursor.addRow(new Object[]{id, artist, albumCount, trackCount});
				            }
							offset++;
						}
						cb.onCursorUpdate(artistCursor);
					}
				}
			});
		}
	}
	
	/**
	 * Track lists for one artist or album go straight to the subclass; no search key applies.
	 */
	public abstract void getArtistTrackCursor(final Context context, long artistId, final CursorUpdateHandler cb);

	public abstract void getAlbumTrackCursor(Context context, long mAlbumId, final CursorUpdateHandler cb);

	public abstract void _getAlbumCursor(CursorUpdateHandler cb);
	
	/**
	 * Follows the getArtistCursor pattern and matches on the album name only, not the artist.
	 * Example: the key "live" keeps an album "Live at Home" but drops an album "Home" by an artist
	 * "Live Band".
	 */
	public void getAlbumCursor(final CursorUpdateHandler cb, String key) {
		if (key == null || key.equals("")) {
			_getAlbumCursor(cb);
		} else {
			final String nkey = key.toLowerCase();
			final MatrixCursor albumCursor = new MatrixCursor(AlbumCols);
			_getAlbumCursor(new CursorUpdateHandler() {
				int offset = 0;
			
				@Override
				public void onCursorUpdate(Cursor mCursor) {
					if (mCursor != null) {
						while (offset < mCursor.getCount()) {
							mCursor.moveToPosition(offset);
				            int id = mCursor.getInt(0); // id
				            String artist = mCursor.getString(1); // artist
				            String album = mCursor.getString(2); // album
				            String cover_path = mCursor.getString(3); // cover path
				            // As in getArtistCursor, a null cursor from the subclass produces no
				            // callback.
				            if (album.toLowerCase().contains(nkey)) {
				            	albumCursor.addRow(new Object[]{id, artist, album, cover_path});
				            }
							offset++;
						}
						cb.onCursorUpdate(albumCursor);
					}
				}
			});
		}
	}
	
	/**
	 * Single-track, path and playlist lookups return the subclass cursor directly, without any
	 * search key.
	 */
	public abstract MusicTrackCursor getMusicCursorForPath(String path);

	public abstract MusicTrackCursor getMusicCursorForId(long id);

	public abstract String getMusicPathForId(long id);

	public abstract MusicTrackCursor getMusicCursorForPlaylist(long[] ids);

	public abstract void loadAlbumArt(Activity activity, ImageView imageView, long albumId, int width, int height);

	public abstract void loadMusicAlbumThumbnail(ImageView imageView, Activity activity, String path);
}
