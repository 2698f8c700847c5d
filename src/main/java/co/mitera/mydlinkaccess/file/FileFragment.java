/*
 * Shows a directory listing of the current device, either local or remote, and lets the user
 * select entries to share, transfer, favorite, delete or rename. onShow picks the device and
 * registers mContentChangedListener. The first change notification after the view is created calls
 * gotoDir, which lists the directory asynchronously, refills allItemList under its lock, installs
 * a new adapter, and then fills favorite flags on a background thread. Selection lives in each
 * FileItem's checked flag. collectSelection copies it into selectionPosList, selectionPathList and
 * sizeSelect, which the action buttons read, so it must run after checks change. onHide
 * unregisters the listener and leaves edit mode.
 */
package co.mitera.mydlinkaccess.file;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import co.mitera.mydlinkaccess.MyApplication;
import co.mitera.mydlinkaccess.R;
import co.mitera.mydlinkaccess.favorite.FileListHelper;
import co.mitera.mydlinkaccess.model.FileItem;
import co.mitera.mydlinkaccess.music.MusicUtils;
import co.mitera.mydlinkaccess.widget.SubFragment;

import com.obnonor.mydlinkaccess.nas.BaseDevice;
import com.obnonor.mydlinkaccess.nas.NasManager;
import com.obnonor.mydlinkaccess.nas.Utils;
import com.obnonor.mydlinkaccess.util.UiRunnable;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * Local + remote file list.
 */
public class FileFragment extends SubFragment {
	/**
	 * These fields are assigned by FileFragment$$ViewInjector when onCreateView injects the root
	 * view, and are unusable before that.
	 */
	@InjectView(R.id.listView) ListView listView;
	@InjectView(R.id.footer_edit_files) LinearLayout footer_edit_files;
	@InjectView(R.id.footerConfirm) RelativeLayout footerConfirm;
	@InjectView(R.id.txtConfirm) TextView txtConfirm;
	
	@InjectView(R.id.btnShare) ImageButton btnShare;
	@InjectView(R.id.btnTrans) ImageButton btnTrans;
	@InjectView(R.id.btnStar) ImageButton btnStar;
	@InjectView(R.id.btnDelete) ImageButton btnDelete;
	@InjectView(R.id.btnRename) ImageButton btnRename;

	private Activity mActivity = null;
	/**
	 * The list is shared by the listing callback, the favorite thread and the UI. When currentDir
	 * is not the root, position 0 holds a back entry with icon "btn_file_back".
	 */
	List<FileItem> allItemList = new ArrayList<FileItem>();
	private FileArrayAdapter adapter;
	/**
	 * Count of checked items as of the last collectSelection; it gates delete and rename.
	 */
	private int sizeSelect = 0;

    /**
     * selectionPathList and selectionPosList are parallel lists of the checked items' paths and
     * indexes. The indexes point into allItemList and are valid only until the next listing
     * refills it.
     */
    private ArrayList<String> selectionPathList = new ArrayList<String>();
    private ArrayList<Integer> selectionPosList = new ArrayList<Integer>();
    /**
     * The empty string is the root; the back key and the stale-result check in gotoDir both
     * compare against this value.
     */
    public String currentDir;
	private FileListHelper listHelper = null;
    private BaseDevice mCurrentDevice;
    /**
     * Cleared on every new view, so the next content-change notification lists the initial
     * directory once.
     */
    private boolean inited = false;
	
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		mActivity = getActivity();
		// listHelper is created here because it needs the activity.
		listHelper = new FileListHelper(mActivity, MyApplication.getLDBHelper());	
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inited = false;
		View rootView = inflater.inflate(R.layout.fragment_file, container, false);
        ButterKnife.inject(this, rootView);

		return rootView;
	}

    /**
     * currentDir is set before the request so that a slower reply for an earlier path fails the
     * check in the callback and is ignored.
     */
    public void gotoDir(final String path) {
        currentDir = path;
        showLoading();

        mCurrentDevice.listDir(path, new BaseDevice.ListDirHandler() {
            @Override
            public void onListDirResult(List<FileItem> items) {
                // A listing that a newer gotoDir has replaced is dropped.
                if (!path.equals(currentDir)) return;
                // A null result counts as a failed listing. Loading is hidden and the current list
                // is kept.
                if (items == null) {
                    hideLoading();
                } else {
                    synchronized (allItemList) {
                        allItemList.clear();
                        allItemList.addAll(items);
                        // For a path "a/b" a back entry for Utils.getParent("a/b") is inserted at
                        // index 0; the root "" gets none. onClickSelectAll recognises this entry
                        // by its icon name and skips it.
                        if (!path.equals("")) {
                            allItemList.add(0, new FileItem(path, 0, 0, Utils.getParent(path),
                                                    "btn_file_back"));
                        }
                    }
                    // The adapter wraps allItemList itself, so later changes to checked or
                    // favorite flags show after notifyDataSetChanged without rebuilding it.
                    adapter = new FileArrayAdapter(mActivity, mCurrentDevice, FileFragment.this,
                            R.layout.item_file, allItemList, false);
                    new UiRunnable() {
                        @Override
                        public void runOnUiThread() {
                            listView.setAdapter(adapter);
                            // For a frozen path the search and edit buttons are hidden, which
                            // keeps edit mode out of reach there.
                            if (mCurrentDevice.isPathFrozen(currentDir)) {
                                mNavView.disable();
                            } else {
                                mNavView.enable();
                            }
                        }
                    }.run();
                    // The rows show before the favorite flags are known; uploadFavorite fills them
                    // in afterwards and notifies the adapter.
                    uploadFavorite();
                    hideLoading();
                }
            }
        });
    }

	/**
	 * For every entry, including the back entry, it asks listHelper whether the device's full path
	 * of the item is stored as a favorite. The lock keeps gotoDir from refilling the list
	 * mid-loop, and the adapter refresh is posted through UiRunnable once the loop ends.
	 */
	private void uploadFavorite() {
		new Thread() {
			public void run() {
				synchronized (allItemList) {
					for (FileItem item : allItemList) {
						item.setFavorite(listHelper.contains(mCurrentDevice, mCurrentDevice.getFullPath(item.getPath())));
					}
				}
				new UiRunnable() {
					@Override
					public void runOnUiThread() {
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}.run();
			}
		}.start();
	}
	
	@Override
	public void onSetSearchKey(String key) {
		// adapter is only assigned in gotoDir, so nothing is filtered before a listing finishes.
		if (adapter != null)
			adapter.filter(key);
	}

	/**
	 * The adapter is switched between normal and edit rows over the same list. Entering edit mode
	 * also recomputes the selection and the footer button states.
	 */
	@Override
	public void onSetEditMode(boolean isEditMode) {
		if (adapter != null)
			adapter.refreshList(isEditMode, allItemList);
		if (isEditMode) {
			updateEditNavBarTitle();
			footer_edit_files.setVisibility(View.VISIBLE);
		} else {
			footer_edit_files.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The root view must be focusable and focused to receive key events. Only the down event of
	 * the back key is handled: it first leaves edit mode, otherwise it opens the parent directory.
	 * At the root it returns false, so the back press falls through to the host.
	 */
	private void setupBackKey() {
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if( keyCode == KeyEvent.KEYCODE_BACK ) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						if (isEditMode()) {
							closeEditMode();
							return true;
						}
                        if (!currentDir.isEmpty()) {
                            // open the parent of the current dir
                            gotoDir(Utils.getParent(currentDir));
                            return true;
                        }
					}
				}
				return false;
			}
		});
	}
	
	@Override
	public void updateEditNavBarTitle() {
		collectSelection();
		setEditTitle("");

        boolean noFolder = !hasFolderChecked();
        boolean nonEmpty = sizeSelect > 0;
		btnShare.setEnabled(nonEmpty && noFolder);
        btnTrans.setEnabled(nonEmpty && noFolder);
        btnStar.setEnabled(nonEmpty && noFolder);
        btnDelete.setEnabled(nonEmpty);
        btnRename.setEnabled(sizeSelect == 1);  // one file only
	}

	/**
	 * Scans allItemList in order and records the index and path of each checked item; sizeSelect
	 * ends as their count.
	 */
	public void collectSelection() {
		sizeSelect = 0;
		selectionPosList.clear();
        selectionPathList.clear();
		for (int i = 0; i < allItemList.size(); i++) {
			FileItem item = allItemList.get(i);
			if (item.isChecked()) {
				selectionPosList.add(i);
                selectionPathList.add(item.getPath());
            }
		}
		sizeSelect = selectionPathList.size();
	}
	
	/**
	 * Sets the check on every entry except the back entry, then refreshes the rows and the button
	 * states.
	 */
	public void onClickSelectAll() {
		for (FileItem item : allItemList) {
            if (!item.getIconName().equals("btn_file_back")) {
                item.setChecked(true);
            }
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		updateEditNavBarTitle();
	}
	
	public void onClickCancelAll() {
		for (FileItem item : allItemList) {
			item.setChecked(false);
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		updateEditNavBarTitle();
	}

	/**
	 * A folder is recognised only by the icon name "fm_folder" on a checked entry.
	 */
	private boolean hasFolderChecked() {
        boolean hasFolder = false;

        for (FileItem item : allItemList) {
            if ((item.isChecked()) && (item.getIconName().equals("fm_folder"))) {
                hasFolder = true;
                break;
            }
        }

        return hasFolder;
	}

	/**
	 * Local items are shared straight from their paths. Remote items are first fetched with
	 * Utils.foregroundDownload, and the returned files are turned into URIs. Both paths end in
	 * doShare, which leaves edit mode and picks one MIME type for the whole set.
	 */
	@OnClick(R.id.btnShare)
	public void onClickShare() {
        final ArrayList<Uri> uriList = new ArrayList<Uri>();
        final ArrayList<String> typeList = new ArrayList<String>();
        final UiRunnable doShare = new UiRunnable() {
            @Override
            public void runOnUiThread() {
                confirmCancel();
                boolean isTypeSame = false;
                String shareType = "";
                for (int i = 0; i < typeList.size(); i++) {
                    if (i == 0) {
                        shareType = typeList.get(0);
                    }
                    if (typeList.get(i).equals(shareType)) {
                        isTypeSame = true;
                        continue;
                    } else {
                        isTypeSame = false;
                        break;
                    }
                }
                if (isTypeSame) {
                    String mimeType = "*/*";
                    if (shareType.equals("fm_photo")) {
                        mimeType = "image/*";
                    } else if (shareType.equals("fm_video")) {
                        mimeType = "video/*";
                    } else if (shareType.equals("fm_music")) {
                        mimeType = "audio/*";
                    }
                    info.androidhive.imageslider.helper.Utils.shareFiles(mActivity, 
                            getResources().getString(R.string.share), mimeType, uriList);
                } else {
                    info.androidhive.imageslider.helper.Utils.shareFiles(mActivity,
                            getResources().getString(R.string.share), "*/*", uriList);
                }
            }
        };

        if (mCurrentDevice.isLocal()) {
            for (FileItem item : allItemList) {
                if (item.isChecked()) {
                    Uri uri = Uri.fromFile(new File(item.getPath()));
                    uriList.add(uri);
                    typeList.add(item.getIconName());
                }
            }

            doShare.run();  // don't need to use foreground executor
        } else {
            final List<Object> itemList = new ArrayList<Object>();
            for (FileItem item : allItemList) {
                if (item.isChecked()) {
                    itemList.add(item);
                }
            }

            Utils.foregroundDownload(mActivity, itemList, new Utils.ForegroundCallback() {
                @Override
                public void onFinished(ArrayList<File> files) {
                    // The downloaded files are matched to itemList by index, so the i-th file is
                    // taken to belong to the i-th checked item.
                    for (int i=0; i<files.size(); i++) {
                        uriList.add(Uri.fromFile(files.get(i)));
                        typeList.add(((FileItem) itemList.get(i)).getIconName());
                    }
                    doShare.run();
                }
            });
        }
	}

	/**
	 * This handler reads selectionPosList, so it relies on collectSelection having run since the
	 * last change to the checks. Local files are uploaded by path; remote files are downloaded by
	 * full path and size.
	 */
	@OnClick(R.id.btnTrans)
	public void onClickTrans() {
		if (mCurrentDevice.isLocal()) {
			for (int pos : selectionPosList) {
				FileItem item = allItemList.get(pos);
				Utils.upload(mActivity, item.getPath());
			}
		} else {
			for (int pos : selectionPosList) {
				FileItem item = allItemList.get(pos);
				Utils.download(mCurrentDevice.getFullPath(item.getPath()), item.getSize(), Utils.Type.FILE);
			}
		}
		confirmCancel();
	}

	@OnClick(R.id.btnStar)
	public void onClickStar(){
		setFavorite();
	}

	/**
	 * Each selected item is added through listHelper, and then edit mode is left.
	 */
	public void setFavorite() {
		for (int pos : selectionPosList) {
			FileItem item = allItemList.get(pos);
			listHelper.addFavorite(getActivity().getApplicationContext(), item);
		}
		confirmCancel();
	}

	/**
	 * Nothing is deleted here; the confirm footer is shown, and btnConfirm leads to
	 * doDeleteAction.
	 */
	@OnClick(R.id.btnDelete)
	public void onClickDelete() {
		if (sizeSelect > 0) {
			txtConfirm.setText(getString(R.string.delete_file));
			footerConfirm.setVisibility(View.VISIBLE);
		} else {
			Toast.makeText(mActivity, getResources().getString(R.string.select_item_to_delete), 
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Renaming needs exactly one selection; otherwise a toast is shown.
	 */
	@OnClick(R.id.btnRename)
	public void onClickRename() {
        if (sizeSelect == 1) {
            showCommonDialogWithCancel(R.string.enter_new_name, "", getOldName());
        } else {
            Toast.makeText(mActivity, getResources().getString(R.string.file_rename_error),
                            Toast.LENGTH_SHORT).show();
		}
	}

    /**
     * Returns the last path segment of the first selected path. For example, "music/a.mp3" gives
     * "a.mp3", and "dir/" gives "dir" because split drops trailing empty strings.
     */
    public String getOldName() {
        String oldFullName = "";

        String[] splitArray = selectionPathList.get(0).split("/");
        if ((splitArray != null) && (splitArray.length > 0)) {
            oldFullName = splitArray[splitArray.length-1];
        }

        return oldFullName;
    }

    /**
     * Edit mode is closed before the request. When the device reports completion, the rename
     * target directory is the full path of currentDir, which is listed again.
     */
    public void doRenameAction(String oldName, String newName){
        showLoading();
        closeEditMode();
        mCurrentDevice.rename(mCurrentDevice.getFullPath(currentDir), oldName, newName, new UiRunnable() {
            @Override
            public void runOnUiThread() {
                hideLoading();
                gotoDir(currentDir);
            }
        });
    }

    /**
     * The EditText starts filled with the old name. The positive button gets no listener in the
     * builder because onShow installs its own.
     */
    public void showCommonDialogWithCancel(int title, String msg, final String oldName) {
        final EditText edt = new EditText(mActivity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        edt.setLayoutParams(params);
        edt.setText(oldName);

        AlertDialog.Builder renameDialog = new AlertDialog.Builder(mActivity)
                .setTitle(title)
                .setMessage(msg)
                .setView(edt)
                .setPositiveButton(getString(R.string.confirm), null)
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            dialogInterface.dismiss();
                        } catch (Exception e) {
                        }
                    }
                });
        final AlertDialog dialog = renameDialog.create();

        // positive button handled here so the dialog stays open for an invalid name
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String name = edt.getText().toString();
                        // An invalid name leaves the dialog open and gives no message.
                        boolean nameLegal = mCurrentDevice.validatePathName(name);
                        if (nameLegal) {
                            try {
                                dialog.dismiss();
                                doRenameAction(oldName, name);
                            } catch (Exception e) {
                            }
                        }
                    }
                });
            }
        });

        dialog.show();
    }

	@OnClick(R.id.btnConfirm)
	public void onClickConfirm(){
		doDeleteAction();
	}

	@OnClick(R.id.btnCancel)
	public void onClickCancel(){
		confirmCancel();
	}

	/**
	 * Clears the confirm text and footer, unchecks every entry and leaves edit mode.
	 */
	public void confirmCancel(){
        txtConfirm.setText("");
        footerConfirm.setVisibility(View.INVISIBLE);
        footer_edit_files.setVisibility(View.VISIBLE);
        onClickCancelAll();
        setEditMode(false);
	}

	/**
	 * The list is detached while the delete runs. The device callback hides loading and lists
	 * currentDir again.
	 */
	public void doDeleteAction() {
		showLoading();
		listView.setAdapter(null);

		mCurrentDevice.delete(selectionPathList, new Runnable() {
			public void run() {
				hideLoading();
				gotoDir(currentDir);
			}
		});

		confirmCancel();
	}

    /**
     * Classifies a file by a case-insensitive suffix of its name. For example, "Photo.JPG"
     * lowercases to "photo.jpg", which ends with "jpg", so isImage returns true.
     */
    public static class ImageFileFilter implements FileFilter {
        private static final String[] imgFileExtensions = {"jpg", "png", "gif", "jpeg", "bmp", "webp"};
        private static final String[] videoFileExtensions = {"3gp", "mp4", "ts", "webm", "mkv"};
        private static final String[] audioFileExtensions = {"mp3", "mid", "ogg", "aac", "wav"};
        File file;

        public ImageFileFilter(File newfile) {
            this.file = newfile;
        }

        @Override
        public boolean accept(File pathname) {
            return false;
        }

        public boolean isImage() {
            boolean imageFile = false;
            for (String extension : imgFileExtensions) {
                if (file.getName().toLowerCase().endsWith(extension)) {
                    imageFile = true;
                    break;
                }
            }

            return imageFile;
        }

        public boolean isVideo() {
            boolean videoFile = false;
            for (String extension : videoFileExtensions) {
                if (file.getName().toLowerCase().endsWith(extension)) {
                    videoFile = true;
                    break;
                }
            }

            return videoFile;
        }

        public boolean isAudio() {
            boolean audioFile = false;
            for (String extension : audioFileExtensions) {
                if (file.getName().toLowerCase().endsWith(extension)) {
                    audioFile = true;
                    break;
                }
            }

            return audioFile;
        }
    }
	
	/**
	 * Builds the normal and edit nav bars, records "file" as the local type preference and
	 * installs the back-key handler. The current device is fetched from NasManager on each show,
	 * and listing waits for a notification on mContentChangedListener.
	 */
	@Override
	public void onShow() {
		getMainActivity().getFileFragment(this);

        mNavView = new RightNavView();
		setupNavBar(mNavView.view);
		// The edit bar's cancel button unchecks all entries, leaves edit mode and hides the edit
		// footer.
		setupEditNavBar(new EditRightNavView().view, R.drawable.nav_cancel, new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickCancelAll();
				setEditMode(false);
                confirmCancel();
				footer_edit_files.setVisibility(View.GONE);
			}
		});
		MusicUtils.setStringPref(mActivity, "local_type", "file");

		setupBackKey();
        mCurrentDevice = NasManager.getInstance().getCurrentDevice();
        mCurrentDevice.addFileListener(mContentChangedListener);
	}

	/**
	 * Unregistering stops change notifications from relisting while the fragment is hidden.
	 */
	@Override
	public void onHide() {
        mCurrentDevice.removeFileListener(mContentChangedListener);
		closeEditMode();
	}

	/**
	 * Unchecks every entry, refreshes the button states and turns edit mode off.
	 */
	private void closeEditMode() {
        confirmCancel();
		
		for (FileItem item : allItemList) {
			item.setChecked(false);
		}
		updateEditNavBarTitle();
		setEditMode(false);
	}

    /**
     * On each device change the transfer icon is set to up for a local device and down for a
     * remote one, matching onClickTrans's upload and download. Only the first call after a new
     * view lists the device's initial directory.
     */
    private Runnable mContentChangedListener = new Runnable() {
        @Override
        public void run() {
			if (mCurrentDevice.isLocal())
				btnTrans.setImageResource(R.drawable.func_up);
			else
				btnTrans.setImageResource(R.drawable.func_down);
            if (!inited) {
                inited = true;
                gotoDir(mCurrentDevice.getInitialDir());
            }
        }
    };

	/**
	 * Assigned in onShow and used by gotoDir's callback to hide or show the search and edit
	 * buttons.
	 */
	private RightNavView mNavView = null;
	
    /**
     * The header view is inflated when the object is constructed, so mActivity must already be set
     * by onCreate.
     */
    public class RightNavView {
    	@InjectView(R.id.btnEdit) ImageButton btnEdit;
        @InjectView(R.id.btnSearch) ImageButton btnSearch;
        @InjectView(R.id.btnType) ImageButton btnType;

        public View view = LayoutInflater.from(mActivity).inflate(R.layout.view_nav_file, null);

        public RightNavView() {
        	ButterKnife.inject(this, view);
        }

        /**
         * disable and enable toggle only the search and edit buttons; the type button stays
         * visible.
         */
        public void disable() {
            view.findViewById(R.id.btnSearch).setVisibility(View.GONE);
            view.findViewById(R.id.btnEdit).setVisibility(View.GONE);
        }

        public void enable() {
            view.findViewById(R.id.btnSearch).setVisibility(View.VISIBLE);
            view.findViewById(R.id.btnEdit).setVisibility(View.VISIBLE);
        }

        @OnClick(R.id.btnEdit)
        public void onClickEdit() {
        	toggleEditMode();
        }
        
        @OnClick(R.id.btnSearch)
        public void onClickSearch() {
        	startSearch();
        }

        @OnClick(R.id.btnType)
        public void onClickType() {
			gotoNext();
        }

    }
    
    /**
     * The select-all header for edit mode; its checkbox starts unchecked each time the object is
     * built in onShow.
     */
    public class EditRightNavView {
        @InjectView(R.id.ckbSelectAll) CheckBox ckbSelectAll;
        public View view = LayoutInflater.from(mActivity).inflate(R.layout.view_header_photos, null);

        public EditRightNavView() {
        	ButterKnife.inject(this, view);
        	ckbSelectAll.setChecked(false);
        }

        /**
         * A checked box selects every entry except the back entry, and an unchecked box clears all
         * checks.
         */
        @OnClick(R.id.ckbSelectAll)
        public void onClickCheckSelectAll() {
    		if (ckbSelectAll.isChecked()) {
    			onClickSelectAll();
    		} else {
    			onClickCancelAll();
    		}
    		updateEditNavBarTitle();
        }
    }
    
}
