/*
 * Feeds a sticky-header grid of square photo thumbnails. Each item carries a header id, and items
 * with the same id sit under one header. That header shows the item's yyyy/MM/dd time reformatted
 * in the locale's long date style. Cells use a settable square width and load their thumbnail
 * through the current device. Tapping a cell gathers the photos of its header group and opens the
 * full image viewer at the tapped photo's index within that group.
 */
package info.androidhive.imageslider.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.mitera.mydlinkaccess.SquareImageView;
import co.mitera.mydlinkaccess.model.Photo;
import co.mitera.mydlinkaccess.photo.FullImageViewActivity;

import com.drarano.nas.R;
import com.obnonor.mydlinkaccess.nas.NasManager;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import info.androidhive.imageslider.model.ImageGridItem;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StickyGridAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {

	private LayoutInflater mInflater;	
    private Activity mActivity;
    /**
     * The tap handler expects items ordered by ascending header id with each group contiguous,
     * since its scan stops at the first larger id.
     */
    private List<ImageGridItem> hasHeaderIdList;
	private GridView mGridView;
	private int imageWidth;
	private Point mPoint = new Point(0,0);
	
	public StickyGridAdapter(Activity activity, List<ImageGridItem> hasHeaderIdList, GridView mGridView, int imageWidth) {
		mActivity = activity;
		mInflater = LayoutInflater.from(activity);
		this.mGridView = mGridView;
		this.hasHeaderIdList = hasHeaderIdList;
		this.imageWidth = imageWidth;
	}
	
	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
		// Rebinds the visible cells so they pick up the new size.
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return hasHeaderIdList.size();
	}

	@Override
	public Object getItem(int position) {
		return hasHeaderIdList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the item id, so ids are not stable when the list changes.
		return position;
	}

	@Override
	public long getHeaderId(int position) {
		return hasHeaderIdList.get(position).getHeaderId();
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ViewHolder mViewHolder;
		
        // A recycled cell keeps its holder in the tag, which saves a view lookup on every bind.
        if (convertView == null) {
     	    mViewHolder = new ViewHolder();   	    
            convertView = mInflater.inflate(R.layout.item_stickygridview, parent, false);
            mViewHolder.mImageView = (SquareImageView) convertView.findViewById(R.id.imageView);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }
        
        // Layout params are set on every bind, so a recycled cell also takes a changed width.
        mViewHolder.mImageView.setLayoutParams(new RelativeLayout.LayoutParams(imageWidth, imageWidth));
        mViewHolder.mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        final ImageGridItem item = hasHeaderIdList.get(position);
        item.getPath();
        
        // The listener is replaced on every bind, so a recycled cell opens the item it now shows.
        mViewHolder.mImageView.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Collect the photos of the tapped item's date group and open the viewer at its index within that group
				ArrayList<Photo> photoList = new ArrayList<Photo>();
				int pos = 0;
				
				int id = item.getHeaderId();
				boolean forCheckFirst = false;
				int firstPos = 0;
				
				// Example: header ids [1,1,2,2,2,3] and a tap at position 3 give id 2 and firstPos
				// 2. photoList gets the photos at positions 2, 3 and 4, and the scan stops at
				// position 5.
				for(int i=0; i<hasHeaderIdList.size(); i++) {
		        	ImageGridItem item = hasHeaderIdList.get(i);
		        	if(item.getHeaderId() == id) {
		        		photoList.add(item.getPhoto());
		        		if(forCheckFirst == false) {
		        			forCheckFirst = true;
		        			firstPos = i;
		        		}
		        	}
		        	else if(item.getHeaderId()>id)break;
		        }
		    	
		    	// Continuing the example, pos is 3 - 2 = 1, the tapped photo's index within its
		    	// group.
		    	pos = position - firstPos;
				
				Intent intent = new Intent(mActivity, FullImageViewActivity.class);
				intent.putExtras(FullImageViewActivity.newBundle(photoList, pos, null));
				mActivity.startActivity(intent);
				
			}
		});    
		// Loads through whichever device NasManager holds as current, not a device given to the
		// adapter.
		NasManager.getInstance().getCurrentDevice().loadPhotoImage(mViewHolder.mImageView, item.getPhoto(), mActivity, true, null);
		return convertView;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		
		HeaderViewHolder mHeaderHolder;
		
        if (convertView == null) {
        	mHeaderHolder = new HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.item_stickygridview_header, parent, false);
            mHeaderHolder.mDateTextView = (TextView) convertView.findViewById(R.id.txtDate);
            convertView.setTag(mHeaderHolder);
        } else {
            mHeaderHolder = (HeaderViewHolder) convertView.getTag(); 
        }
		
		ImageGridItem item;
		try {
			// Reads under the list's lock. Any failure, such as an index beyond a list that has
			// shrunk, returns the header view unchanged.
			synchronized (this.hasHeaderIdList) {
				item = hasHeaderIdList.get(position);
			}
		} catch (Exception e) {
			return convertView;
		}
					
		// The stored time must match yyyy/MM/dd. A new formatter is made on each call.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");		
		Date date = null;
		try {
			date = (Date) sdf.parse(item.getTime());
		} catch (ParseException e) {
		}		
		// The long style spells the month out in the default locale.
		String dateString = DateFormat.getDateInstance(DateFormat.LONG).format(date);
		mHeaderHolder.mDateTextView.setText(dateString);

        return convertView;
	}

	/**
	 * Caches the header's date text view so a recycled header skips the lookup.
	 */
	public static class HeaderViewHolder {
		public TextView mDateTextView;
	}
	
	/**
	 * Caches the thumbnail view so a recycled cell skips the lookup.
	 */
	public static class ViewHolder {
		public SquareImageView mImageView;
	}
}
