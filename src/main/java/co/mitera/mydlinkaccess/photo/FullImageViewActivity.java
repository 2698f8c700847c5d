/*
 * Shows a list of photos full-screen in a swipeable pager, with favorite marking, sharing, a timed
 * slideshow, rotation and deletion, for either the local device or a NAS device. The list is not
 * passed in the intent: newBundle stores it in NasManager and onCreate reads it back, and
 * currentPage tracks the selected index for every handler. Editing is two-step: the edit button
 * reveals rotate and delete, those set doRotate or doDelete and angle, and confirm or cancel acts
 * on them before confirmCancel resets all edit state. NAS rotation and the post-delete reload run
 * on background threads, and setData rebuilds the adapter as a full refresh.
 */
package co.mitera.mydlinkaccess.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import co.mitera.mydlinkaccess.MyApplication;
import co.mitera.mydlinkaccess.R;
import co.mitera.mydlinkaccess.favorite.PhotoListHelper;
import co.mitera.mydlinkaccess.model.Photo;
import co.mitera.mydlinkaccess.music.MusicUtils;

import com.obnonor.mydlinkaccess.nas.BaseDevice;
import com.obnonor.mydlinkaccess.nas.NasDevice;
import com.obnonor.mydlinkaccess.nas.NasManager;
import com.obnonor.mydlinkaccess.nas.cgi.PhotoDeleteAlbumImage;
import com.obnonor.mydlinkaccess.nas.cgi.XmlCGI;
import com.obnonor.mydlinkaccess.util.UiRunnable;

import info.androidhive.imageslider.adapter.FullScreenImageAdapter;
import info.androidhive.imageslider.helper.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class FullImageViewActivity extends Activity {
	@InjectView(R.id.overlay) View overlay;
	@InjectView(R.id.pager) ViewPager viewPager;
	@InjectView(R.id.btnBack) ImageButton btnBack;
	@InjectView(R.id.txtTitle) TextView txtTitle;
	@InjectView(R.id.btnSetting) ImageButton btnSetting;
	@InjectView(R.id.btnShare) ImageButton btnShare;
	@InjectView(R.id.btnStar) ImageButton btnStar;
	@InjectView(R.id.btnPlay) ImageButton btnPlay;
	/**
	 * Bound from R.id.btnRename but stored as btnEdit; the injector uses the id, so renaming the
	 * field does not change which view it gets.
	 */
	@InjectView(R.id.btnRename) ImageButton btnEdit;
	@InjectView(R.id.header_edit_photo) LinearLayout header_edit_photo;
	
	@InjectView(R.id.footerEditPhoto) LinearLayout footerEditPhoto;
	@InjectView(R.id.footerConfirm) RelativeLayout footerConfirm;

	@InjectView(R.id.btnDelete) ImageButton btnDelete;
	@InjectView(R.id.btnRotate) ImageButton btnRotate;

	@InjectView(R.id.btnConfirm) ImageButton btnConfirm;
	@InjectView(R.id.txtConfirm) TextView txtConfirm;
	@InjectView(R.id.btnCancel) ImageButton btnCancel;
    @InjectView(R.id.big_progress_bar) LinearLayout progressBar;
	
	/**
	 * Rebuilt by setData whenever a full refresh is needed; the listeners below only notify it. It
	 * is null until setData first runs, which is why they check it.
	 */
	private FullScreenImageAdapter adapter;
	/**
	 * Index into imageList of the page on screen, kept in step with the pager by onPageSelected
	 * and read by every action on the current photo.
	 */
	private int currentPage = 0;
	private boolean isPlaying = false;
	/**
	 * Seconds between slideshow pages; onCreate overwrites this default with 3, 5 or 7 from the
	 * stored preference index.
	 */
	private int slideShowSetting = 5; //slide show is 5 seconds
	
	/**
	 * Pending edit state. onClickDelete clears doRotate when it sets doDelete, and each of the
	 * rotate and delete buttons hides the other, so the UI offers one pending action at a time;
	 * confirmCancel clears both flags and angle.
	 */
	private boolean doDelete = false;
	private boolean doRotate = false;
	/**
	 * Accumulated preview rotation in degrees, stepped by 90 in doRotation and reset to 0 by
	 * confirmCancel.
	 */
	private float angle = 0f;
	
	private final static String BUNDLE_LIST = "list";
	/**
	 * Keys newBundle writes and onCreate reads, for the start position and the album name.
	 */
	private final static String BUNDLE_POSITION = "position";
	private final static String BUNDLE_ALBUM = "album";
	
	/**
	 * Static, so it is shared by every instance of this activity. onCreate points it at
	 * NasManager's current list, and doDeleteAction compares it by identity with the device's own
	 * list.
	 */
	private static ArrayList<Photo> imageList;
	/**
	 * Created fresh on each star click.
	 */
	private PhotoListHelper listHelper = null;

    /**
     * Re-read from NasManager in onCreate and onResume. The photo listener is added to it in
     * onResume and removed from it in onPause.
     */
    private BaseDevice mCurrentDevice;

    private boolean isShowingActionBar = false;

    /**
     * Album name from the bundle, null for the device's general list. When set, loading more and
     * deleting use the NasDevice album calls instead.
     */
    private String mAlbum = null;

    /**
     * Passed to the device when paging nears the end. Only a load that reports new images
     * refreshes the adapter; start and failure are ignored.
     */
    private BaseDevice.LoadingHandler loadingRefresh = new BaseDevice.LoadingHandler() {

        @Override
        public void onLoadStart() {

        }

        @Override
        public void onLoadDone(boolean haveNewImages) {
            if(haveNewImages)
            {
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onFailed() {
        }
    };

	// slide show transition
	private Handler handler = new Handler();
	/**
	 * Slideshow step: it advances one page, wrapping to 0 after the last, then reposts itself, so
	 * it keeps running until stopPlay removes it. Example: with 10 photos on page 9, nextPage is
	 * 10, which wraps to 0. The pager's page-change listener updates currentPage, which the next
	 * step reads.
	 */
	private Runnable runnable = new Runnable() {
	    @Override
	    public void run() {
	    	int nextPage = currentPage+1;
			if(nextPage >= imageList.size()) nextPage = 0;

	    	viewPager.setCurrentItem(nextPage, false);
	        // The delay is read on every step, so a new slideshow setting takes effect from the
	        // next page.
	        handler.postDelayed(this, slideShowSetting*1000);
	    }
	};

    /**
     * Registered as the device's photo listener while the activity is resumed, so a content change
     * on the device refreshes the current adapter without rebuilding it.
     */
    private Runnable mContentChangedListener = new Runnable() {

        @Override
        public void run() {
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    // Non-tablet devices are locked to portrait; tablets keep whatever orientation the system
	    // chooses.
	    if (!MyApplication.isTablet(this))
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    mCurrentDevice = NasManager.getInstance().getCurrentDevice();

        setContentView(R.layout.activity_fullimage_view);
        ButterKnife.inject(this);
        // The stored preference is an index into {3, 5, 7} seconds, with 1 (5 seconds) as the
        // default. showSlideShowSettingDialog writes the same index, and only 0, 1 and 2 are valid
        // here.
        slideShowSetting = new int[] {3, 5, 7}[MusicUtils.getIntPref(MyApplication.getContext(), "photo_slide_show", 1)];

        Bundle bundle = getIntent().getExtras();
        // Without extras there is nothing to show. finish is requested and the rest of the setup
        // is skipped, so no adapter or page listener exists.
        if (bundle == null)
        	finish();
        else {
            mAlbum = bundle.getString(BUNDLE_ALBUM);
        	currentPage = bundle.getInt(BUNDLE_POSITION, 0);
            // The list itself is not in the bundle; newBundle stored it in NasManager before the
            // launch, and this reads it back.
            imageList = NasManager.getInstance().getCurrentPhotoList();
            setData();

            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // Any drag, even a partial one, abandons a pending rotate or delete. Those act
                    // on the page at currentPage when they were chosen.
                    confirmCancel();
                }

                @Override
                public void onPageSelected(int pos) {
                    // Prefetch trigger: when fewer than five pages remain from pos to the end, the
                    // device is asked for more. Example: with 20 pages loaded, page 15 gives 20 >
                    // 20, false, so nothing loads; page 16 gives 21 > 20 and loads more.
                    if(pos + 5 > adapter.getCount()) {
                        // Need to load more images.
                        if(mAlbum == null)
                            mCurrentDevice.loadMoreImages(loadingRefresh);
                        else
                            ((NasDevice)mCurrentDevice).loadMoreAlbumImages(mAlbum, loadingRefresh);
                    }

                    // currentPage changes only after the load request; then the title and star are
                    // refreshed for the new page.
                    currentPage = pos;
                    updateViewInfo();
                }
            });
        }
    }
    
    /**
     * Each call makes a new adapter over imageList and a new tap listener, then moves the pager to
     * currentPage. Callers use it as a full refresh after a delete or a NAS rotation.
     */
    private void setData() {
        adapter = new FullScreenImageAdapter(this, mCurrentDevice, imageList);
        adapter.setOnClickListener(new View.OnClickListener() {
        	// Per-listener overlay state, starting at true. Each tap on an image flips it and
        	// shows or hides the overlay.
        	boolean visible = true;
        	@Override
        	public void onClick(View v) {
        		visible = !visible;
        		overlay.setVisibility(visible ? View.VISIBLE : View.GONE);
        	}
        });

        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(currentPage);
        updateViewInfo();        
    }

    public void updateViewInfo() {

        // Guards against currentPage past the end, as after a delete shrinks the list; in that
        // case the title and star keep their old values.
        if(currentPage < imageList.size()) {
        	setTitle(imageList.get(currentPage).title);        
	        if (imageList.get(currentPage).isFavorite())
	        	btnStar.setImageResource(R.drawable.func_fav_on);	        
	        else
	        	btnStar.setImageResource(R.drawable.func_fav_off);
        }
    }
    
	public void setTitle(String title) {
		txtTitle.setText(title);
	}

	@OnClick(R.id.btnSetting) public void onClickSetting() { showListDialog(); }
	@OnClick(R.id.btnBack) public void onClickBack() { finish(); }	

	/**
	 * Toggles the slideshow and swaps the icon to show what the next tap will do.
	 */
	@OnClick(R.id.btnPlay) public void onClickPlay() {
    	if (isPlaying) {
    		stopPlay();
    		btnPlay.setImageResource(R.drawable.func_play);
    	}
    	else {
    		startPlay();
    		btnPlay.setImageResource(R.drawable.func_play_stop);
    	}
    }
	
	/**
	 * shows the rotate/delete edit controls
	 */	
	@OnClick(R.id.btnRename) public void onClickEdit() {
		// Both edit buttons are shown and re-enabled, and the confirm footer replaces the edit
		// footer. btnConfirm and txtConfirm are made visible only later, by onClickRotate or
		// onClickDelete.
		btnRotate.setVisibility(View.VISIBLE);
		btnRotate.setEnabled(true);
		btnDelete.setVisibility(View.VISIBLE);
		btnDelete.setEnabled(true);
		
		footerConfirm.setVisibility(View.VISIBLE);
		footerEditPhoto.setVisibility(View.INVISIBLE);
	}

	/**
	 * Each tap adds 90 degrees to the preview through doRotation and hides delete, so repeated
	 * taps step through 90, 180, 270 and 0. The file changes only on confirm.
	 */
	@OnClick(R.id.btnRotate) public void onClickRotate() {
		doRotate = true;
		btnDelete.setVisibility(View.GONE);
		txtConfirm.setText(getString(R.string.rotate));
		
		txtConfirm.setVisibility(View.VISIBLE);
		btnConfirm.setVisibility(View.VISIBLE);
        doRotation();
	}

	@OnClick(R.id.btnDelete) public void onClickDelete() {
		btnRotate.setVisibility(View.GONE);
		// Disabling the button and checking doDelete make a second tap do nothing until
		// confirmCancel re-enables it.
		btnDelete.setEnabled(false);
		if (!doDelete) {
			doRotate = false;
			doDelete = true;
			txtConfirm.setText(getString(R.string.delete_file));
			txtConfirm.setVisibility(View.VISIBLE);
			btnConfirm.setVisibility(View.VISIBLE);
		}
	}

    /**
     * The progress bar is shown, and confirmCancel hides it again and clears the edit state as
     * soon as the action is started. Delete and NAS rotation keep their own ProgressDialog until
     * their background work ends. saveRotateNasImage copies angle before this reset.
     */
    @OnClick(R.id.btnConfirm) public void onClickConfirm() {
        progressBar.setVisibility(View.VISIBLE);

        if (doDelete) {
            doDeleteAction();
        } else if (doRotate) {
        	saveRotateImage();
        }
        confirmCancel();
	}

	@OnClick(R.id.btnCancel) public void onClickCancel() {
		// Only a pending rotation changed the view, so only then is the preview turned back to 0
		// degrees.
		if (doRotate) {
			setRotation(0);
		}
		confirmCancel();
	}
	
	@OnClick(R.id.btnShare) public void onClickShare() {
		// A NAS photo is downloaded first, and its local copy is shared.
		if (!mCurrentDevice.isLocal()) {
			ArrayList<Object> photos = new ArrayList<Object>();
			photos.add(imageList.get(currentPage));
			com.obnonor.mydlinkaccess.nas.Utils.foregroundDownload(this, photos, new com.obnonor.mydlinkaccess.nas.Utils.ForegroundCallback() {
				@Override
				public void onFinished(ArrayList<File> files) {
					ArrayList<Uri> uris = new ArrayList<Uri>();
					// Only the first downloaded file is shared, matching the single photo
					// requested.
					uris.add(Uri.fromFile(files.get(0)));
					Utils.shareFiles(FullImageViewActivity.this, "share images to ...", "image/*", uris);
				}
			});
			return;
		}
		// A local photo's own path is shared directly as a file URI.
		Uri imageUri = Uri.fromFile(new File(imageList.get(currentPage).path));
		ArrayList<Uri> list = new ArrayList<Uri>();
		list.add(imageUri);
		Utils.shareFiles(this, "share images to ...", "image/*", list);
	}
    
	/**
	 * checks image favorite status, and either removes it from or adds it to
	 * the favorites through PhotoListHelper
	 */	
	@OnClick(R.id.btnStar) public void onClickStar() {
		// listHelper is recreated on each click. Removal clears the in-memory flag here;
		// addToFavorite does not set the flag itself.
		Photo item = imageList.get(currentPage);
		listHelper = new PhotoListHelper(this, MyApplication.getLDBHelper());
		if (item.isFavorite()) {
			removeFromFavorite(item);
		} else {
			addToFavorite(item);
		}
		
		// Refreshes the star icon from item.isFavorite().
		updateViewInfo();
	}
	
	 
	public void removeFromFavorite(Photo item) {
		// The favorite is removed by the photo's title. The in-memory flag is then cleared so the
		// star updates at once.
		listHelper.remove(item.title);		
		item.setFavorite(false);
	}
		
	public void addToFavorite(Photo item) {
		listHelper.addFavorite(getApplicationContext(), item);
	}

	/**
	 * Resets every piece of edit state. It hides the progress bar, the confirm controls and the
	 * text, sets angle to 0, clears both flags, re-enables the buttons and shows the edit footer
	 * again. It does not turn a rotated preview back; onClickCancel does that before calling it.
	 */
	public void confirmCancel() {
		progressBar.setVisibility(View.GONE);
		angle = 0;
		btnConfirm.setVisibility(View.GONE);
		footerConfirm.setVisibility(View.INVISIBLE);
		doDelete = false;
		doRotate = false;
		
		btnRotate.setEnabled(true);
		btnDelete.setEnabled(true);
		
		txtConfirm.setVisibility(View.GONE);
		footerEditPhoto.setVisibility(View.VISIBLE);
	}
	
	public void saveRotateImage() {
		// 0. check local or NAS
		if (mCurrentDevice.isLocal()) {
			saveRotateLocalImage();
		} else {
			saveRotateNasImage();
		}
	}
	
	public void saveRotateNasImage() {
		// 0. download the image
		final Photo item = imageList.get(currentPage);
		final float fAngle = angle;
		ArrayList<Object> list = new ArrayList<Object>();
		list.add(item);
		com.obnonor.mydlinkaccess.nas.Utils.foregroundDownload(this, list, new com.obnonor.mydlinkaccess.nas.Utils.ForegroundCallback() {
			@Override
			public void onFinished(final ArrayList<File> files) {
				new UiRunnable() {
					public void runOnUiThread() {
						// copy the image file from cache and rotate it
						final ProgressDialog dialog = ProgressDialog.show(FullImageViewActivity.this, null, null, true, false);
						// Decoding, rotating and writing run on a plain thread. Each UI change
						// inside goes back through UiRunnable.
						new Thread() {
							@Override
							public void run() {
								// 1. rotate
								// 1.1 photo decoding
								final File tempFile = files.get(0);
								Bitmap bitmap = BitmapFactory.decodeFile(tempFile.getPath());
								// 1.2 rotate
								Matrix mat = new Matrix();
								mat.postRotate(fAngle);
								Bitmap bitmapRotate;
								try {
									// createBitmap with filtering builds the rotated copy,
									// swapping width and height for 90 or 270 degrees. Running out
									// of memory here shows a failure dialog and returns without
									// uploading.
									bitmapRotate = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);
								} catch (OutOfMemoryError e) {
									e.printStackTrace();
									System.gc();
									new UiRunnable() {
										public void runOnUiThread() {
											dialog.dismiss();
									    	AlertDialog.Builder aDialog = new AlertDialog.Builder(FullImageViewActivity.this);
									    	aDialog.setTitle(R.string.failed);
									    	aDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									    	    public void onClick(DialogInterface dialog, int which) {
									    	    	try {
									    	    		dialog.dismiss();
									    	    	} catch (Exception e) { /**/ }
									    	    }
									    	});
									    	aDialog.show();
										}
									}.run();
									return;
								}
								// save to temp local file
								String rotatedlocalNasFilePath = tempFile.getPath() + ".tmp";
								File rotatedLocalCacheFile = new File(rotatedlocalNasFilePath);
								Utils.saveBitmapToFile(bitmapRotate, rotatedLocalCacheFile);
								// copy exif data to saved file
								copyExifData(tempFile.getPath(), rotatedLocalCacheFile.getPath(), fAngle);
								
								// replace temp file to the old one
								rotatedLocalCacheFile.renameTo(tempFile);
								
								// free bitmap
								bitmap.recycle();
								bitmapRotate.recycle();
								
								// 2. upload
								// 2.1 prepare data
								final ArrayList<String> remotePaths = new ArrayList<String>();
								remotePaths.add(item.path);
								final ArrayList<Object> uploadObj = new ArrayList<Object>();
								Photo tempPhoto = new Photo();
								tempPhoto.path = tempFile.getPath();
								tempPhoto.size = tempFile.length();
								uploadObj.add(tempPhoto);
								// 3. Refresh (flush local cache)
								new UiRunnable() {
									public void runOnUiThread() {
		                                com.obnonor.mydlinkaccess.nas.Utils.foregroundUpload(FullImageViewActivity.this, uploadObj, remotePaths, new com.obnonor.mydlinkaccess.nas.Utils.ForegroundCallback() {
											@Override
											public void onFinished(ArrayList<File> files) {
												// After the upload, the local copy is deleted and
												// the device's cached copy of this photo is cleared,
												// so the rebuilt pager loads it again. The 3-second
												// sleep runs before the dialog is dismissed and
												// setData is called.
												com.obnonor.mydlinkaccess.nas.Utils.safeDelete(tempFile);
												BaseDevice d = NasManager.getInstance().getCurrentNasDevice();
												d.clearPhotoCache(item);
												// sleep a while before refreshing
												try {
													Thread.sleep(3000);
												} catch (InterruptedException e) {
													e.printStackTrace();
												}
												new UiRunnable() {
													public void runOnUiThread() {
														try {
															dialog.dismiss();
														} catch (Exception e) { /**/ }
														setData(); // notify data changed and refresh UI
													}
												}.run();
											}
		                                });
									}
								}.post();
							}
						}.start();
					}
				}.run();
			}
		});
	}
	
	public void saveRotateLocalImage() {
		// 0. the original file path in local
		String oldPath = imageList.get(currentPage).path;
		String fileTitle = imageList.get(currentPage).title;
		
		// 1. photo decoding
		Bitmap bitmap = BitmapFactory.decodeFile(imageList.get(currentPage).path);
		
		// 2. rotate
		Matrix mat = new Matrix();
		mat.postRotate(angle);
		Bitmap bitmapRotate = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat,	true);
		
		// 3. save
		// 3.1 file name
		String strExtension = oldPath.substring(oldPath.length() - 4);
		// The directory is rebuilt from every path segment but the last, each followed by a slash.
		// Example: /sdcard/DCIM/cat.jpg splits into "", sdcard, DCIM and cat.jpg, which gives
		// /sdcard/DCIM/.
		String[] temp = oldPath.split("/");
		String newPath = "";
		for (int i = 0; i < temp.length -1; i++) {
			newPath += temp[i] + "/"; 
		}
		// Finds a free name for the rotated file: title_0 first, then title_1 and upward until no
		// file has that name. Example: with title cat and cat_0.jpg present, the file becomes
		// cat_1.jpg.
		String strIndex = "_0";
		for (int n = 1; new File(newPath + fileTitle + strIndex + strExtension).exists(); n++) {
			strIndex = "_" + n;
		}
		newPath += fileTitle + strIndex + strExtension;
		
		// 3.2 write rotated bitmap
		File file = new File(newPath);
		// The rotated file gets EXIF from the original, is then renamed over the original path,
		// and the media store is told about that path.
		Utils.saveBitmapToFile(bitmapRotate, file);
		
		// 3.3 copy exif data to saved file
		copyExifData(oldPath, newPath, angle);
		
		// 3.4 replace unrotate file to rotate File
		file.renameTo(new File(oldPath));

		// update Media Store
		Utils.addFileToMediaStore(this, new File(oldPath));

		// 4. free bitmap
		bitmap.recycle();
		bitmapRotate.recycle();
	}
	
	/**
	 * Copies a fixed set of EXIF tags from oldPath to newPath, one setAttribute for each tag
	 * present in the original, then writes them once with saveAttributes. Orientation is copied
	 * unchanged. Width and length are swapped for 90 or 270 degrees to match the rotated pixels;
	 * other angles copy them as they are. An IOException from opening either file or from saving
	 * only logs a warning, and newPath keeps no copied tags.
	 */
	public void copyExifData(String oldPath, String newPath, float angle) {
		try {
			ExifInterface oldExif = new ExifInterface(oldPath);
			ExifInterface newExif = new ExifInterface(newPath);
			if (oldExif.getAttribute(ExifInterface.TAG_ORIENTATION) != null) 		 
				newExif.setAttribute(ExifInterface.TAG_ORIENTATION, oldExif.getAttribute(ExifInterface.TAG_ORIENTATION));			
			if (oldExif.getAttribute(ExifInterface.TAG_DATETIME) != null) 
				newExif.setAttribute(ExifInterface.TAG_DATETIME, oldExif.getAttribute(ExifInterface.TAG_DATETIME));
			if (oldExif.getAttribute(ExifInterface.TAG_MAKE) != null) 
				newExif.setAttribute(ExifInterface.TAG_MAKE, oldExif.getAttribute(ExifInterface.TAG_MAKE));
			if (oldExif.getAttribute(ExifInterface.TAG_MODEL) != null) 
				newExif.setAttribute(ExifInterface.TAG_MODEL, oldExif.getAttribute(ExifInterface.TAG_MODEL));
			if (oldExif.getAttribute(ExifInterface.TAG_FLASH) != null)
				newExif.setAttribute(ExifInterface.TAG_FLASH, oldExif.getAttribute(ExifInterface.TAG_FLASH));
			if (oldExif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH) != null
					&& oldExif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH) != null) {
				// if rotate 90 degree or 270 degree then exchange image_width and image_length
				if (angle == 90 || angle == 270) {
					// Example: a 4000 x 3000 original rotated by 90 is recorded as width 3000 and
					// length 4000.
					newExif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, oldExif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH)); 
	                newExif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, oldExif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH)); 
				}
				else {
					newExif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, oldExif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH)); 
	                newExif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, oldExif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH)); 
				}			
			}
			if (oldExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE) != null) 
				newExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, oldExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
	        if (oldExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE) != null) 
	        	newExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, oldExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
	        if (oldExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF) != null) 
	        	newExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, oldExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
	        if (oldExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF) != null) 
	        	newExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, oldExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));	
	        if (oldExif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME) != null) 
	        	newExif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, oldExif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME));
	        if (oldExif.getAttribute(ExifInterface.TAG_F_NUMBER) != null) 
	        	newExif.setAttribute(ExifInterface.TAG_F_NUMBER, oldExif.getAttribute(ExifInterface.TAG_F_NUMBER));
	        if (oldExif.getAttribute(ExifInterface.TAG_ISO) != null) 
	        	newExif.setAttribute(ExifInterface.TAG_ISO, oldExif.getAttribute(ExifInterface.TAG_ISO)); 
	        if (oldExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE) != null) 
	        	newExif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, oldExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE));
	        if (oldExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF) != null) 
	        	newExif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, oldExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF));
	        if (oldExif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP) != null) 
	        	newExif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, oldExif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP));
	        if (oldExif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP) != null) 
	        	newExif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, oldExif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP));
	        if (oldExif.getAttribute(ExifInterface.TAG_WHITE_BALANCE) != null) 
	        	newExif.setAttribute(ExifInterface.TAG_WHITE_BALANCE, oldExif.getAttribute(ExifInterface.TAG_WHITE_BALANCE));
	        if (oldExif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH) != null) 
	        	newExif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, oldExif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH));
	        if (oldExif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD) != null) 
	        	newExif.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD, oldExif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD));
               
	        newExif.saveAttributes(); 
		} catch (IOException e) {
			Log.w("", "cannot set exif data: " + newPath);
		}
	}
	
	private void doRotation() {
		
		// The modulo keeps angle in 0, 90, 180 and 270. The page view is looked up by a tag equal
		// to currentPage, so it is found only if the adapter tags each page view with its
		// position.
		angle = (angle + 90) % 360;
		View view = viewPager.findViewWithTag(currentPage);
		view.setRotation(angle);
	}

	private void setRotation(int rotation) {
		// Sets an absolute rotation on the same tagged page view; onClickCancel passes 0 to undo
		// the preview.
		View view = viewPager.findViewWithTag(currentPage);
		view.setRotation(rotation);
	}

	/**
	 * Two-item menu: index 0 opens the photo info, and any other index opens the slideshow
	 * setting. The Cancel button's listener does nothing, so that button only closes the dialog.
	 */
	private void showListDialog() {
		final String optionList[] = new String[] {
				getResources().getString(R.string.photo_info),
				getResources().getString(R.string.photo_slideshow_setting) };

		AlertDialog.Builder listAlertDialog = new AlertDialog.Builder(this);
		listAlertDialog.setTitle(getResources().getString(R.string.action_settings));

		//Choose Item event handler
		DialogInterface.OnClickListener itemClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				if (i == 0) {
					showPhotoInfoDialog();
				} else {
					showSlideShowSettingDialog();
				}
			}
		};	
		// Cancel button event handler
		DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		};
		listAlertDialog.setItems(optionList, itemClickListener);
		listAlertDialog.setNeutralButton(getResources().getString(R.string.cancel), OkClick);
		listAlertDialog.show();
	}


	private void showSlideShowSettingDialog() {
		// The stored index preselects the current choice. Index i maps to 3, 5 or 7 seconds, the
		// same table onCreate uses.
		int pos = MusicUtils.getIntPref(MyApplication.getContext(), "photo_slide_show", 1);

		final String optionList[] = new String[] {
				getResources().getString(R.string.photo_slideshow_3s),
				getResources().getString(R.string.photo_slideshow_5s),
				getResources().getString(R.string.photo_slideshow_7s)
		};

		AlertDialog.Builder listAlertDialog = new AlertDialog.Builder(this);
		listAlertDialog.setTitle(getResources().getString(R.string.photo_slideshow_setting));

		//Choose Item event handler
		DialogInterface.OnClickListener itemClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {

				// A running slideshow picks up the new delay on its next step, because the
				// runnable reads slideShowSetting each time.
				if (i == 0) {
					slideShowSetting = 3;
				} else if (i == 1) {
					slideShowSetting = 5;
				} else {
					slideShowSetting = 7;
				}
				MusicUtils.setIntPref(MyApplication.getContext(), "photo_slide_show", i);
                try{
                    dialog.dismiss();
                }
                catch(Exception ignore)
                {
                }
			}
		};

		// Cancel button event handler
		DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		};
		listAlertDialog.setSingleChoiceItems(optionList, pos, itemClickListener);
		listAlertDialog.setNeutralButton(getResources().getString(R.string.cancel), OkClick);
		listAlertDialog.show();
	}

	/**
	 * Builds label : value lines for the current photo, or returns null when currentPage is past
	 * the end. The file name comes first. Date, size and resolution follow in HashMap iteration
	 * order, so their order is not fixed. Only the title, date_string, size and resolution labels
	 * in NameChangeList are looked up.
	 */
	private String getPhotoDetailInfo() {
		if (currentPage >= imageList.size()) {
			return null;
		}
		Photo item = imageList.get(currentPage);
		String returnString = "";

		String prefix = "";
		HashMap<String, String> NameChangeList = new HashMap<String, String>();
		NameChangeList.put("ID", "ID");
		NameChangeList.put("path", "Path");
		NameChangeList.put("title", getString(R.string.file_name));
		NameChangeList.put("format", "MIME Type");
		NameChangeList.put("bucket_name", "Album");
		NameChangeList.put("date_string", this.getString(R.string.date));
		NameChangeList.put("size", this.getString(R.string.size));
		NameChangeList.put("resolution", this.getString(R.string.resolution));

		NameChangeList.put("position", "Position");
		NameChangeList.put("TAG_FLASH", "Flash");
		NameChangeList.put("TAG_MODEL", "Model");
		NameChangeList.put("TAG_WHITE_BALANCE", "White Balance");
		NameChangeList.put("TAG_EXPOSURE_TIME", "Exposure Time");
		NameChangeList.put("TAG_FOCAL_LENGTH", "Focal Length");
		NameChangeList.put("TAG_APERTURE", "Aperture");
		NameChangeList.put("TAG_ISO", "ISO");
		NameChangeList.put("TAG_ORIENTATION", "Orientation");

		// A Utils instance is constructed with this activity before readableFileSize is called;
		// the instance itself is not stored.
		new Utils(this);

		HashMap<String, String> transcript = new HashMap<String, String>();
		returnString += prefix + NameChangeList.get("title") + " : " + item.title;
		transcript.put("date_string", String.valueOf(item.date_string));		
		transcript.put("size", Utils.readableFileSize(item.size));
		// Example: a photo 1920 wide and 1080 high gives the value 1920 x 1080.
		transcript.put("resolution", String.valueOf(item.width) + " x "+ String.valueOf(item.height));

		for (Object key : transcript.keySet()) {	
			if (transcript.get(key) != null) {
				// returnString already holds the file name line, so every added line is prefixed
				// by a newline.
				if (returnString.equals(""))
					returnString += NameChangeList.get(key) + " : " + transcript.get(key);
				else
					returnString += "\n" + NameChangeList.get(key) + " : " + transcript.get(key);
			}
		}
		
		return returnString;
	}

	/**
	 * Shows nothing when there is no photo at currentPage.
	 */
	private void showPhotoInfoDialog() {
		String info1 = getPhotoDetailInfo();
		if (info1 != null) {
			Utils.showCommonDialog(this, getResources().getString(R.string.photo_info), info1);
		}
	}

    /**
     * Deletes the current photo and refills the pager. Album photos are deleted by file name
     * through PhotoDeleteAlbumImage, after which the album data is flushed. Other photos go
     * through the device's deletePhoto with the full path. In both branches setData rebuilds the
     * adapter. A background thread then loads more until the adapter has a page at currentPage,
     * the device reports no more, or loading fails. Finally the pager moves to a valid page and
     * the ProgressDialog closes.
     */
    public void doDeleteAction() {
        final ProgressDialog pd = ProgressDialog.show(this,
                getString(R.string.app_name),
                getString(R.string.loading)
        );

        if(mAlbum != null) {
            ArrayList<String> list = new ArrayList<String>();
            // The album call takes just the file name, for example cat.jpg from /photos/cat.jpg.
            list.add(new File(imageList.get(currentPage).path).getName());

            new PhotoDeleteAlbumImage(mAlbum, list)
                    .setDevice((NasDevice) mCurrentDevice)
                    .send(FullImageViewActivity.this)
                    .getResponse(new XmlCGI.Callback<PhotoDeleteAlbumImage.PhotoDeleteAlbumImageResponse>() {
                        @Override
                        public void onResponse(PhotoDeleteAlbumImage.PhotoDeleteAlbumImageResponse response) {
                            // delete complete
                            ((NasDevice)mCurrentDevice).flushDataFromAlbum(mAlbum);
                            setData(); // notify data changed and refresh UI

                            new Thread() {
                                @Override
                                public void run() {
                                    // A one-element array lets the callbacks set the flag the loop
                                    // reads, and the same array serves as the lock for wait and
                                    // notifyAll.
                                    final boolean[] end = new boolean[]{false};
                                    while(!end[0])
                                    {
                                        ((NasDevice)mCurrentDevice).loadMoreAlbumImages(mAlbum, new BaseDevice.LoadingHandler() {
                                            @Override
                                            public void onLoadStart() {
                                            }

                                            @Override
                                            public void onLoadDone(boolean loadMoreImages) {
                                                if (loadMoreImages) {
                                                    adapter.notifyDataSetChanged();
                                                    // Loading stops once the adapter count passes
                                                    // currentPage, so there is again a photo at the
                                                    // deleted photo's index.
                                                    if (adapter.getCount() > currentPage) {
                                                        // Load more done.
                                                        end[0] = true;
                                                    }
                                                } else {
                                                    // No more images.
                                                    end[0] = true;
                                                }
                                                synchronized (end) {
                                                    end.notifyAll();
                                                }
                                            }

                                            @Override
                                            public void onFailed() {
                                                end[0] = true;
                                                synchronized (end) {
                                                    end.notifyAll();
                                                }
                                            }
                                        });

                                        synchronized (end) {
                                            // end is checked under the lock, so a load that
                                            // already finished does not leave the thread waiting
                                            // for a notify that was already sent. onFailed sets
                                            // end as well, so a failed load ends the loop.
                                            if(!end[0]) {
                                                try {
                                                    end.wait();
                                                } catch (InterruptedException e) {
                                                }
                                            }
                                        }
                                    }

                                    // If the deleted photo was the last one, currentPage now
                                    // equals the count and steps back one. Example: with 10
                                    // photos, deleting page 9 leaves a count of 9, so currentPage
                                    // becomes 8. Deleting the only photo leaves currentPage at 0.
                                    if(currentPage == adapter.getCount() && currentPage > 0) currentPage--;

                                    new UiRunnable() {
                                        @Override
                                        public void runOnUiThread() {
                                            viewPager.setCurrentItem(currentPage, false);
                                            updateViewInfo();
                                            pd.cancel();
                                        }
                                    }.run();
                                }
                            }.start();
                        }
                    });
        }
        else {
            ArrayList<String> list = new ArrayList<String>();
            list.add(imageList.get(currentPage).path);

            // A list that is not the device's own (a day of the date view, the map grid, a search
            // result) is not refilled by the reload, so the photo is taken out of it here.
            final boolean ownList = imageList == mCurrentDevice.getAllImages(null);
            mCurrentDevice.deletePhoto(this, list, new Runnable() {
                @Override
                public void run() {
                // delete complete
                    if (!ownList) imageList.remove(currentPage);
                    setData(); // notify data changed and refresh UI

                    new Thread() {
                        @Override
                        public void run() {
                            // Same wait loop as the album branch: load until the adapter covers
                            // currentPage or nothing more comes, stopping after onFailed.
                            final boolean[] end = new boolean[]{false};
                            while(!end[0])
                            {
                                mCurrentDevice.loadMoreImages(new BaseDevice.LoadingHandler() {
                                    @Override
                                    public void onLoadStart() {
                                    }

                                    @Override
                                    public void onLoadDone(boolean loadMoreImages) {
                                        if (loadMoreImages) {
                                            adapter.notifyDataSetChanged();
                                            if (adapter.getCount() > currentPage) {
                                                // Load more done.
                                                end[0] = true;
                                            }
                                        } else {
                                            // No more images.
                                            end[0] = true;
                                        }
                                        synchronized (end) {
                                            end.notifyAll();
                                        }

                                    }

                                    @Override
                                    public void onFailed() {
                                        end[0] = true;
                                        synchronized (end) {
                                            end.notifyAll();
                                        }
                                    }
                                });

                                synchronized (end) {
                                    if(!end[0]) {
                                        try {
                                            end.wait();
                                        } catch (InterruptedException e) {
                                        }
                                    }
                                }
                            }

                            // Same correction as the album branch: a past-the-end currentPage
                            // steps back one unless it is 0.
                            if(currentPage == adapter.getCount() && currentPage > 0) currentPage--;

                            new UiRunnable() {
                                @Override
                                public void runOnUiThread() {
                                    viewPager.setCurrentItem(currentPage, false);
                                    updateViewInfo();
                                    pd.cancel();
                                }
                            }.run();
                        }
                    }.start();
                }
            });
        }
	}

	private void startPlay() {
		isPlaying = true;
		// Only the first step is scheduled here, after a full interval; later steps are posted by
		// the runnable itself.
		handler.postDelayed(runnable, slideShowSetting*1000);
	}
	
	private void stopPlay() {
		isPlaying = false;
		if (handler != null) {
            // Removing the pending step also ends the self-reposting chain.
            handler.removeCallbacks(runnable);
        }
	}
	
	@Override
	protected void onStop() {		
		super.onStop();
		// Stopping the activity ends the slideshow and sets isPlaying to false.
		stopPlay();
	}
	
    /**
     * The list is stored in NasManager as the current photo list instead of in the bundle, and
     * onCreate reads it from there, so the list set last before the launch is the one shown. extra
     * is the album name, or null for the device's general list.
     */
    public static Bundle newBundle(ArrayList<Photo> list, int pos, String extra) {
    	Bundle bundle = new Bundle();
    	NasManager.getInstance().setCurrentPhotoList(list);
    	bundle.putInt(BUNDLE_POSITION, pos);
        bundle.putString(BUNDLE_ALBUM, extra);
    	return bundle;
    }
	
	@Override
	protected void onResume() {
        super.onResume();
        // mCurrentDevice is reassigned only in onCreate and here, so onPause removes the listener
        // from the same device it was added to.
        mCurrentDevice = NasManager.getInstance().getCurrentDevice();
        mCurrentDevice.addPhotoListener(mContentChangedListener);
	}

    @Override
    protected void onPause() {
        mCurrentDevice.removePhotoListener(mContentChangedListener);
        super.onPause();
    }
}
