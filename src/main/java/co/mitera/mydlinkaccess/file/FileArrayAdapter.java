/*
 * Backs a file list in which adapterList holds every item and filterList holds the ones shown.
 * getCount and getItem read filterList, so positions index the filtered view. refreshList and
 * filter rebuild filterList and notify the list. getView binds each row: the back row (icon
 * btn_file_back) is drawn differently, and taps either toggle selection in edit mode, enter
 * folders through FileFragment or open files. onFileClick opens a local file at once; on a NAS it
 * downloads first and then opens the first downloaded file.
 */
package co.mitera.mydlinkaccess.file;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.mitera.mydlinkaccess.R;
import co.mitera.mydlinkaccess.model.FileItem;
import co.mitera.mydlinkaccess.widget.SubFragment;

import com.obnonor.mydlinkaccess.nas.BaseDevice;

import info.androidhive.imageslider.helper.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FileArrayAdapter extends ArrayAdapter<FileItem> {

	/**
	 * filterList is the adapter's own list, while adapterList refers to the caller's list without
	 * copying it.
	 */
	private List<FileItem> filterList = new ArrayList<FileItem>();
	private Context context;
	private BaseDevice device;
	private boolean isEditMode = false;
	private boolean isFavoriteMode = false;
	private List<FileItem> adapterList;
	private SubFragment fragment;

	private int id;

	/**
	 * textViewResourceId is kept in id and used as the row layout that getView inflates.
	 */
	public FileArrayAdapter(Context context, BaseDevice device, SubFragment fragment, int textViewResourceId, List<FileItem> objects, boolean favoriteMode) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.device = device;
		this.fragment = fragment;
		this.isFavoriteMode = favoriteMode;
		this.id = textViewResourceId;
		this.adapterList = objects;
		this.filterList.addAll(adapterList);
	}

	public void refreshList(boolean isEdit, List<FileItem> objects) {
		this.isEditMode = isEdit;
		this.adapterList = objects;
		this.filterList.clear();
		this.filterList.addAll(adapterList);
		notifyDataSetChanged();
	}

	/**
	 * Matches the title as a lower-case substring using the default locale. Null or empty input
	 * shows every item, and the back row is always kept. For example, "doc" keeps Docs.txt and
	 * MyDocuments.
	 */
	public void filter(String chars) {
		String charText = chars != null ? chars.toLowerCase(Locale.getDefault()) : "";
		filterList.clear();

		if (charText.length() == 0) {
			filterList.addAll(adapterList);
		} else {
			for (int i = 0; i < adapterList.size(); i++) {
				FileItem item = adapterList.get(i);
				// We still need the back button
				if (item.getIconName().equals("btn_file_back")) {
					filterList.add(item);
				} else if (item.getTitle().toLowerCase(Locale.getDefault()).contains(charText)) {
					filterList.add(item);
				}
			}
		}

		notifyDataSetChanged();
	}

	/**
	 * Count and item lookup use the filtered list rather than the list given to super.
	 */
	public int getCount() {
		return filterList.size();
	}

	public FileItem getItem(int i) {
		return filterList.get(i);
	}

	/**
	 * Caches a row's child views on the row through setTag, so recycled rows skip findViewById.
	 */
	public class ViewHolder {
		public LinearLayout container;
		public ImageView imgFavorite;
		public ImageView imgType;
		public TextView txtName;
		public TextView txtDate;
		public CheckBox ckbSelect;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(id, parent, false);

			holder = new ViewHolder();
			holder.container = (LinearLayout) convertView;
			holder.ckbSelect = (CheckBox) convertView.findViewById(R.id.ckbSelect);
			holder.imgFavorite = (ImageView) convertView.findViewById(R.id.imgFavorite);
			holder.imgType = (ImageView) convertView.findViewById(R.id.imgType);
			holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
			holder.txtDate = (TextView) convertView.findViewById(R.id.txtDate);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final FileItem item = filterList.get(position);
		if (item != null) {
			// In favorite mode the star is removed. Otherwise it is VISIBLE or INVISIBLE, and
			// INVISIBLE keeps its space so the names line up.
			if (isFavoriteMode)
				holder.imgFavorite.setVisibility(View.GONE);
			else {
				if (item.isFavorite()) {
					holder.imgFavorite.setVisibility(View.VISIBLE);
				}
				else {
					holder.imgFavorite.setVisibility(View.INVISIBLE);
				}
			}

			if (isEditMode) {
				// We still need the back button
				if (isFavoriteMode == false && item.getIconName().equals("btn_file_back")) {
					holder.ckbSelect.setVisibility(View.GONE);
					holder.ckbSelect.setChecked(false);
				}
				else {
					holder.ckbSelect.setVisibility(View.VISIBLE);
					holder.ckbSelect.setChecked(item.isChecked());

					final ViewHolder holderRef = holder;
					// The listener is set again on every bind, so a recycled row's checkbox acts
					// on the item it currently shows.
					holder.ckbSelect.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							item.toggleChecked();
							holderRef.ckbSelect.setChecked(item.isChecked());

							if(fragment != null) {
								fragment.updateEditNavBarTitle();
							}
						}
					});
				}
			} else {
				holder.ckbSelect.setVisibility(View.GONE);
				holder.ckbSelect.setChecked(false);
			}

			// Looks up the drawable by icon name at runtime, e.g. fm_folder becomes
			// drawable/fm_folder.
			String uri = "drawable/" + item.getIconName();
			int imageResource = context.getResources().getIdentifier(uri, null, context.getPackageName());
			Drawable image = context.getResources().getDrawable(imageResource);
			holder.imgType.setImageDrawable(image);
			holder.txtName.setText(item.getTitle());

			String date_modify = Utils.getDateString(item.getDate(), "yyyy/MM/dd HH:mm:ss");
			// Each style is set in both branches because rows are recycled. The back row gets
			// larger text, its own colors, and no date or star.
			if (item.getIconName().equals("btn_file_back")) {
				holder.container.setBackgroundColor(context.getResources().getColor(R.color.file_parent_background));
				holder.txtName.setTextColor(context.getResources().getColor(R.color.file_parent_text));
				holder.txtName.setTextSize(20);
				holder.txtDate.setVisibility(View.GONE);

				holder.imgFavorite.setVisibility(View.GONE);
			} else {
				holder.txtName.setTextSize(14);
				holder.txtName.setTextColor(context.getResources().getColor(R.color.black));
				holder.container.setBackgroundColor(context.getResources().getColor(R.color.mda_bg));
				holder.txtDate.setVisibility(View.VISIBLE);
				holder.txtDate.setText(date_modify);
			}

			// A date of 0 hides the date on any row; otherwise a normal row shows it again.
			if (item.getDate() == 0) {
				holder.txtDate.setVisibility(View.GONE);
			} else if (!item.getIconName().equals("btn_file_back")) {
				holder.txtDate.setVisibility(View.VISIBLE);
			}

			final ViewHolder holderRef = holder;
			holder.container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isEditMode) {
						// In edit mode a tap toggles the item; the parent row is never selected.
						if (isFavoriteMode || !item.getIconName().equals("btn_file_back")) {
							item.toggleChecked();
							holderRef.ckbSelect.setChecked(item.isChecked());

							if(fragment != null) {
								fragment.updateEditNavBarTitle();
							}
						}
					} else {
						if (item.getIconName().equalsIgnoreCase("fm_folder") || item.getIconName().equalsIgnoreCase("btn_file_back")) {
							// Folder or parent directory: navigate into it
							try {
								// The cast succeeds only when fragment is a FileFragment.
								// Otherwise the exception is caught and the tap does nothing.
								// After navigating, the search key is cleared.
								FileFragment ff = (FileFragment) fragment;
								ff.gotoDir(item.getPath());
								ff.onSetSearchKey(null);
							}
							catch (Exception e) {

							}
						}
						else {
							onFileClick(item);
						}
					}
				}
			});
		}

		return convertView;
	}

	/**
	 * Opens the file directly on a local device; on a NAS it is downloaded first.
	 */
	public void onFileClick(final FileItem o) {
		if(device.isLocal())
			openFile(o.getPath());
		else {
			List<Object> itemList = new ArrayList<Object>();
			itemList.add(o);

			// Only one item is queued, so files.get(0) in the callback is that item's local copy.
			com.obnonor.mydlinkaccess.nas.Utils.foregroundDownload(context, itemList, new com.obnonor.mydlinkaccess.nas.Utils.ForegroundCallback() {
				@Override
				public void onFinished(ArrayList<File> files) {
					openFile(files.get(0).getPath());
				}
			});
		}
	}

	/**
	 * Builds an ACTION_VIEW intent typed by the extension: ".pdf" loses its dot and MimeTypeMap
	 * maps "pdf" to its MIME type. With no extension the type stays empty. NEW_TASK is set, and
	 * when no app can handle the file a toast is shown.
	 */
	private void openFile(String filePath) {
		MimeTypeMap myMime = MimeTypeMap.getSingleton();

		if(myMime != null) {
			Intent newIntent = new Intent(Intent.ACTION_VIEW);
			String mimeType = "";
			String temp = fileExt(filePath);
			if (temp != null) {
				temp = temp.substring(1);
				mimeType = myMime.getMimeTypeFromExtension(temp);
			}
			newIntent.setDataAndType(Uri.fromFile(new File(filePath)), mimeType);
			newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			try {
				fragment.getActivity().startActivity(newIntent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(fragment.getActivity(), "No handler for this type of file.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Drops any query after "?", takes the text from the last dot, cuts it at "%" or "/", and
	 * lowercases it. For example, a/Movie.MP4?x=1 gives .mp4 and dir.v2/file gives .v2. Returns
	 * null only when there is no dot.
	 */
	private String fileExt(String url) {
		if (url.indexOf("?") > -1) {
			url = url.substring(0, url.indexOf("?"));
		}
		if (url.lastIndexOf(".") == -1) {
			return null;
		} else {
			String ext = url.substring(url.lastIndexOf("."));
			if (ext.indexOf("%") > -1) {
				ext = ext.substring(0, ext.indexOf("%"));
			}
			if (ext.indexOf("/") > -1) {
				ext = ext.substring(0, ext.indexOf("/"));
			}
			return ext.toLowerCase();
		}
	}

}
