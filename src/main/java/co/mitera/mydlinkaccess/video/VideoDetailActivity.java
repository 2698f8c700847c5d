/*
 * Shows the current NAS device's videos one per page in a ViewPager, starting at the position
 * passed in the intent extras, and keeps the title and star icon in step with the page shown.
 * onCreate binds the views, reads the position, builds the pager through setData, then starts
 * VideoPlayActivity for that video. Deleting takes two steps: onClickDelete shows a confirm
 * footer, and onClickConfirm runs doDeleteAction. doDeleteAction reloads the list and, on a worker
 * thread, keeps loading until the pager again covers the page index. currentPage and mList are
 * shared by every handler and always index the same list.
 */
package co.mitera.mydlinkaccess.video;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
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
import co.mitera.mydlinkaccess.favorite.VideoListHelper;
import co.mitera.mydlinkaccess.model.Video;
import co.mitera.mydlinkaccess.widget.NavBar;

import com.obnonor.mydlinkaccess.nas.BaseDevice;
import com.obnonor.mydlinkaccess.nas.BaseDevice.LoadingHandler;
import com.obnonor.mydlinkaccess.nas.NasManager;
import com.obnonor.mydlinkaccess.util.UiRunnable;

import info.androidhive.imageslider.helper.Utils;

import java.io.File;
import java.util.ArrayList;

public class VideoDetailActivity extends Activity
{
	/**
	 * Extra key written by newBundle and read in onCreate, with 0 as the default.
	 */
	private static final String BUNDLE_POSITION = "position";
	@InjectView(R.id.navBar)
	NavBar navBar;
	@InjectView(R.id.pager)
	ViewPager viewPager;
	@InjectView(R.id.btnDelete)
	ImageButton btnDelete;
	@InjectView(R.id.btnStar)
	ImageButton btnStar;
	@InjectView(R.id.btnShare)
	ImageButton btnShare;
	@InjectView(R.id.footerEditVideo)
	LinearLayout footerEditVideo;
	@InjectView(R.id.footerConfirm)
	RelativeLayout footerConfirm;
	@InjectView(R.id.btnConfirm)
	ImageButton btnConfirm;
	@InjectView(R.id.txtConfirm)
	TextView txtConfirm;
	@InjectView(R.id.btnCancel)
	ImageButton btnCancel;
	@InjectView(R.id.big_progress_bar)
	LinearLayout progressBar;
	private BaseDevice mCurrentDevice;
	/**
	 * Replaced on each setData call; the adapter is rebuilt over the new list at the same time.
	 */
	private ArrayList<Video> mList;
	private VideoAdapter adapter;
	private int currentPage = 0;
	private VideoListHelper listHelper = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Phones are locked to portrait; tablets keep free rotation.
		if (!MyApplication.isTablet(this))
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// The device must be fetched before setData and the page listener use it.
		this.mCurrentDevice = NasManager.getInstance().getCurrentDevice();
		setContentView(R.layout.activity_videodetail);
		ButterKnife.inject(this);

		Bundle extras = getIntent().getExtras();
		// With no extras, mList stays null, so the player launch below throws and is caught, and
		// the catch calls finish again.
		if (extras == null)
		{
			finish();
		}
		else
		{
			currentPage = extras.getInt(BUNDLE_POSITION, 0);
			// Every page selection asks the device for more videos. The adapter is refreshed only
			// when the load reports changed data.
			viewPager.setOnPageChangeListener(new OnPageChangeListener()
			{
				@Override
				public void onPageSelected(int position)
				{
					mCurrentDevice.loadMoreVideos(new LoadingHandler()
					{
						@Override
						public void onLoadStart()
						{
						}

						@Override
						public void onLoadDone(boolean dataChanged)
						{
							if (dataChanged)
							{
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
							}
						}

						@Override
						public void onFailed()
						{
						}

					});
					currentPage = position;
					updateViewInfo();
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2)
				{
					// Any scroll hides the delete-confirm footer, so a pending confirmation never
					// carries over to another video.
					confirmCancel();
				}

				@Override
				public void onPageScrollStateChanged(int arg0)
				{

				}
			});

			setData();
		}
		
		// Opens the player at once for the selected video. Any exception, such as an index past
		// the end of the list, ends this activity.
		try
		{
			Intent intent = new Intent(this, VideoPlayActivity.class);
			intent.putExtras(VideoPlayActivity.newBundle(mList.get(currentPage)));
			startActivity(intent);
		}
		catch (Exception e)
		{
			finish();
		}
	}

	/**
	 * Rebuilds the list from the device's getAllVideos(null), then restores currentPage and
	 * refreshes the title and star.
	 */
	private void setData()
	{
		mList = mCurrentDevice.getAllVideos(null);

		adapter = new VideoAdapter(this, mCurrentDevice, mList);
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(currentPage);
		updateViewInfo();
	}

	public void setTitle(String name)
	{
		navBar.setTitle(name);
	}

	@OnClick(R.id.btnConfirm)
	public void onClickConfirm()
	{
		// confirmCancel, called right after, hides this bar again, so the ProgressDialog from
		// doDeleteAction is what stays visible.
		this.progressBar.setVisibility(View.VISIBLE);
		doDeleteAction();
		confirmCancel();
	}

	/**
	 * Deletes only the current video's path. When the device's callback runs, setData reloads the
	 * list, then a worker thread loads further pages.
	 */
	public void doDeleteAction()
	{
		final ProgressDialog pd = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.loading));

		ArrayList<String> list = new ArrayList<String>();
		list.add(mList.get(currentPage).getPath());

		mCurrentDevice.deleteVideo(this, list, new UiRunnable()
		{
			@Override
			public void runOnUiThread()
			{
				setData();

				new Thread()
				{
					@Override
					public void run()
					{
						// A one-element array lets the anonymous handler set the flag and also
						// serves as the lock to wait on.
						final boolean[] end =
						{
								false
						};

						// Example: currentPage is 5 and five videos remain after the delete. Loads
						// repeat while data changes, until the count exceeds 5 or a load brings
						// nothing new.
						while (end[0] == false)
						{
							mCurrentDevice.loadMoreVideos(new LoadingHandler()
							{
								@Override
								public void onLoadStart()
								{

								}

								@Override
								public void onLoadDone(boolean dataChanged)
								{
									if (dataChanged)
									{
										adapter.notifyDataSetChanged();
										if (adapter.getCount() > currentPage)
										{
											end[0] = true;
										}
									}
									else
									{
										end[0] = true;
									}
									synchronized (end)
									{
										end.notifyAll();
									}
								}

								@Override
								public void onFailed()
								{
									// Failure sets end and wakes the waiter, so the loop stops
									// and the dialog is dismissed.
									synchronized (end)
									{
										end[0] = true;
										end.notifyAll();
									}
								}
							});
							// Checking the flag under the lock means a load that has already
							// finished skips the wait instead of blocking.
							synchronized (end)
							{
								if (!end[0])
								{
									try
									{
										end.wait();
									}
									catch (InterruptedException e)
									{

									}
								}
							}
						}

						// If the deleted video was the last one, step back one page. For example,
						// with a count of 3 and a currentPage of 3, the page becomes 2; page 0
						// stays 0.
						if (currentPage > 0 && currentPage == adapter.getCount())
						{
							currentPage--;
						}

						// The pager jump is made without animation; the title refresh and the
						// dialog cancel follow in the same runOnUiThread body.
						new UiRunnable()
						{
							@Override
							public void runOnUiThread()
							{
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

	@OnClick(R.id.btnCancel)
	public void onClickCancel()
	{
		confirmCancel();
	}

	/**
	 * Restores the edit footer and clears the prompt. It serves cancel, confirm and any page
	 * scroll.
	 */
	public void confirmCancel()
	{
		progressBar.setVisibility(View.GONE);
		btnConfirm.setVisibility(View.INVISIBLE);
		footerConfirm.setVisibility(View.INVISIBLE);
		footerEditVideo.setVisibility(View.VISIBLE);
		txtConfirm.setText("");
	}

	@OnClick(R.id.btnShare)
	public void onClickShare()
	{
		// A NAS video is downloaded first and shared as that file.
		if (!mCurrentDevice.isLocal())
		{
			ArrayList<Object> items = new ArrayList<Object>();
			items.add(mList.get(currentPage));
			com.obnonor.mydlinkaccess.nas.Utils.foregroundDownload(this, items,
					new com.obnonor.mydlinkaccess.nas.Utils.ForegroundCallback()
			{
				public void onFinished(ArrayList<File> files)
				{
					ArrayList<Uri> uris = new ArrayList<Uri>();
					for (File f : files)
					{
						uris.add(Uri.fromFile(f));
					}
					Utils.shareFiles(VideoDetailActivity.this, "share video to ...", "video/*", uris);
				}
			});
			return;
		}
		// For a local device, the video's path is already a file on this phone.
		Uri uri = Uri.fromFile(new File(mList.get(currentPage).getPath()));
		ArrayList<Uri> uriList = new ArrayList<Uri>();
		uriList.add(uri);
		Utils.shareFiles(this, "share video to ...", "video/*", uriList);
	}

	@OnClick(R.id.btnStar)
	public void onClickStar()
	{
		Video item = mList.get(currentPage);
		// A new helper is built on every click.
		listHelper = new VideoListHelper(this, MyApplication.getLDBHelper());
		if (item.isFavorite())
		{
			removeFromFavorite(item);
		}
		else
		{
			addToFavorite(item);
		}
		updateViewInfo();
	}

	public void updateViewInfo()
	{
		// Guards against a currentPage equal to the list size, such as just after a delete; the
		// title and star then keep their old values.
		if (currentPage < mList.size())
		{
			setTitle(mList.get(currentPage).getTitle());
			if (mList.get(currentPage).isFavorite())
			{
				btnStar.setImageResource(R.drawable.func_fav_on);
			}
			else
			{
				btnStar.setImageResource(R.drawable.func_fav_off);
			}
		}
	}

	public void removeFromFavorite(Video item)
	{
		// Favourites are removed by title, not by path.
		listHelper.remove(item.title);
		item.setFavorite(false);
	}

	public void addToFavorite(Video item)
	{
		listHelper.addFavorite(getApplicationContext(), item);
	}

	/**
	 * Only shows the prompt naming the video; nothing is deleted until btnConfirm is pressed.
	 */
	@OnClick(R.id.btnDelete)
	public void onClickDelete()
	{
		txtConfirm.setText(getResources().getString(R.string.delete_file, mList.get(currentPage).getTitle()));
		btnConfirm.setVisibility(View.VISIBLE);
		footerConfirm.setVisibility(View.VISIBLE);
		footerEditVideo.setVisibility(View.INVISIBLE);
	}

	public static Bundle newBundle(int pos)
	{
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_POSITION, pos);
		return bundle;
	}
}
