/*
 * Runs the home screen: a ViewPager of tab fragments from HomePageAdapter, linked to a
 * PagerSlidingTabStrip whose page changes set the action bar title and the shared pageIndex.
 * Fragment references are gathered in onAttachFragment and setScroller. Once the strip has a
 * measured height, that height is passed to all four fragments so their lists can make room for
 * the strip. Scroll events on page 0 and click callbacks from the restaurant fragment on page 1
 * drive the tab scroll-in and scroll-out requests, and SetBarAlpha places the strip with an eased
 * offset. Camera, gallery and address-search results are routed to PicturePage or to the
 * restaurant fragment.
 */
package com.elderex.android;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;

import com.elderex.adapters.HomePageAdapter;
import com.elderex.controls.PagerSlidingTabStrip;
import com.elderex.fragments.CrumbTrailFragment;
import com.elderex.fragments.HomeFragment;
import com.elderex.fragments.MoreFragment;
import com.elderex.fragments.RecentChatsFragment;
import com.elderex.fragments.RestaurantFinderFragment;
import com.elderex.library.UserData;
import com.elderex.media.Colorer;
import com.elderex.media.ImageLoader;
import com.elderex.media.SystemBarTintManager;
import com.elderex.tools.MathOps;
import com.elderex.tools.Nav;
import com.elderex.tools.ValueConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class HomeActivity extends FragmentActivity
{
	private HomePageAdapter mHomePageAdapter;
	private PagerSlidingTabStrip tabs;
	private ViewPager pager;
	/**
	 * Page fragments, filled in lazily by onAttachFragment and setScroller; the layout listener
	 * waits until all four are non-null before sizing their lists.
	 */
	CrumbTrailFragment crumbFrag;
	RestaurantFinderFragment restFrag;
	HomeFragment chatFrag;
	HomeFragment moreFrag;
	
	/**
	 * True until the tab height has been pushed to the fragments; the layout listener or the
	 * page-0 scroll listener clears it, whichever gets there first, so the sizing runs once.
	 */
	private boolean first_scroll = true;
	private int tabHeight = 0;
	/**
	 * Selected page, written by PageChangeListener; page 0 scroll events and page 1 click
	 * callbacks are acted on only while this matches.
	 */
	private int pageIndex = 0;
	private boolean tabsVisible = false;
	/**
	 * Set in onStart and cleared in onDestroy, so it is null before the first start and after the
	 * activity is destroyed.
	 */
	public static HomeActivity instance = null;
	/**
	 * Chat badge count for tab 2; being static, it is shared by every HomeActivity and outlives a
	 * recreated activity.
	 */
	public static int chatNots = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		setContentView(R.layout.activity_home);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			SystemBarTintManager mTint = new SystemBarTintManager(HomeActivity.this);
			mTint.setStatusBarTintEnabled(true);
			mTint.setStatusBarTintColor(getResources().getColor(R.color.neebbletheme_color));
		}
		getActionBar().setIcon(R.drawable.ic_squirrel_light);

		// get the viewpager, and link it to the slidingtabstrip
		tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		pager = (ViewPager) findViewById(R.id.pager);

		// set up the viewpager with an adapter
		mHomePageAdapter = new HomePageAdapter(getSupportFragmentManager(), this);
		pager.setAdapter(mHomePageAdapter);
		// A limit equal to the page count keeps every page's fragment alive, so references
		// collected in onAttachFragment stay valid while the user switches tabs.
		pager.setOffscreenPageLimit(mHomePageAdapter.getCount());

		final int pageMargin = (int) ValueConverter.getPixelFromDp(this, 1f);
		pager.setPageMargin(pageMargin);
		pager.setPageMarginDrawable(R.color.whitechalk);
		// setPageMargin keeps only the last value, so this 4dp gap replaces the 1dp one set above.
		final int pageMargin2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		pager.setPageMargin(pageMargin2);
		pager.setClipChildren(false);
		pager.setClipToPadding(false);

		tabs.setViewPager(pager);
		tabs.setOnPageChangeListener(new PageChangeListener(HomeActivity.this));
		tabs.setBackgroundColor(Colorer.c(HomeActivity.this, R.color.white));
		// Keeps the strip drawn above the pager, which it overlaps once SetBarAlpha moves it with
		// setY.
		tabs.bringToFront();

		ViewTreeObserver vto = tabs.getViewTreeObserver();
		// Global layout fires many times; this listener does nothing until the strip has a
		// non-zero height and all four fragments exist, then it unregisters itself.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{

			@SuppressLint("NewApi")
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout()
			{
				if (first_scroll && tabs.getHeight() != 0 && crumbFrag != null && restFrag != null && chatFrag != null && moreFrag != null)
				{
					tabHeight = tabs.getHeight();
					first_scroll = false;
					crumbFrag.setListViewSize(tabHeight);
					restFrag.setListViewSize(tabHeight);
					chatFrag.setListViewSize(tabHeight);
					moreFrag.setListViewSize(tabHeight);

					// The optional "Home_Tab" extra picks the start page; the default -1 leaves
					// the pager where it is. It is applied only here, after the fragments have
					// been sized.
					int currentItem = getIntent().getIntExtra("Home_Tab", -1);
					if (currentItem > -1)
					{
						pager.setCurrentItem(currentItem);
					}
					ViewTreeObserver obs = tabs.getViewTreeObserver();

					// removeOnGlobalLayoutListener exists only from Jelly Bean; older releases
					// need the deprecated spelling, which is why the annotations are there.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					{
						obs.removeOnGlobalLayoutListener(this);
					}
					else
					{
						obs.removeGlobalOnLayoutListener(this);
					}
				}

			}
		});

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (crumbFrag != null)
		{
			crumbFrag.onResume();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.home, menu);
		return true;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		instance = this;
		RestaurantFinderFragment frag = (RestaurantFinderFragment) mHomePageAdapter.getFragment(RestaurantFinderFragment.class);
		if (frag != null)
		{
			frag.onStart();
		}
	}

	@Override
	protected void onStop()
	{
		// The fragment is stopped before the activity's own onStop runs, mirroring onStart, where
		// it is started after super.onStart.
		RestaurantFinderFragment frag = (RestaurantFinderFragment) mHomePageAdapter.getFragment(RestaurantFinderFragment.class);
		if (frag != null)
		{
			frag.onStop();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		instance = null;
		super.onDestroy();
	}

	/**
	 * Asks each registered page to refresh its offline info; pages not created yet come back null
	 * and are skipped. The cast requires every page to be a HomeFragment.
	 */
	public void updateInformation()
	{
		if (mHomePageAdapter != null)
		{
			for (int i = 0; i < mHomePageAdapter.getCount(); i++)
			{
				HomeFragment hf = (HomeFragment) mHomePageAdapter.getRegisteredFragment(i);
				if (hf != null)
				{
					hf.updateOfflineInfo();
				}
			}
		}

	}

	/**
	 * Raises the static count and shows it on tab 2, e.g. 3 becomes 4. Before onCreate has set
	 * tabs, only the count changes.
	 */
	public void incrementChats()
	{
		chatNots++;
		if(tabs != null)
		{
			tabs.setNotificationCount(2,chatNots);
		}
	}

	/**
	 * May be called while fragments are restored inside super.onCreate, before the adapter exists,
	 * so the adapter is built here if needed. Each reference that is still null is looked up again
	 * on every attach, so they fill in as pages attach.
	 */
	@Override
	public void onAttachFragment(Fragment fragment)
	{
		Log.i("elderex", "HomeActivity onAttachFragment " + mHomePageAdapter);
		if(mHomePageAdapter == null)
		{
			mHomePageAdapter = new HomePageAdapter(getSupportFragmentManager(), this);
		}
		if (mHomePageAdapter != null)
		{
			if (crumbFrag == null)
			{
				// setScroller resolves both crumbFrag and restFrag and wires their scroll
				// callbacks.
				setScroller();
			}
			if (restFrag == null)
			{
				restFrag = (RestaurantFinderFragment) mHomePageAdapter.getFragment(RestaurantFinderFragment.class);
			}
			if (chatFrag == null)
			{
				Log.i("elderex", "HomeActivity onAttachFragment chatFrag 1 " + mHomePageAdapter);
				chatFrag = (HomeFragment) mHomePageAdapter.getFragment(RecentChatsFragment.class);
				Log.i("elderex", "HomeActivity onAttachFragment chatFrag 2 " + chatFrag + tabs);
				if (chatFrag != null)
				{
					((RecentChatsFragment) chatFrag).setNotificationListener(new HomeFragment.UpdateNotificationListener()
					{

						@Override
						public void UpdateNotification(int notification, Class clas)
						{
							chatNots = notification;
							tabs.setNotificationCount(2, notification);
						}
					});
				}
			}
			if (moreFrag == null)
			{
				moreFrag = mHomePageAdapter.getFragment(MoreFragment.class);
				if (moreFrag != null)
				{
					((MoreFragment) moreFrag).setNotificationListener(new HomeFragment.UpdateNotificationListener()
					{

						@Override
						public void UpdateNotification(int notification, Class clas)
						{
							tabs.setNotificationCount(3, notification);
						}
					});
				}
				// Seeds badge 3 with the fragment's current count so it is right without waiting
				// for a listener callback.
				if(moreFrag != null)
				{
					tabs.setNotificationCount(3,((MoreFragment) moreFrag).getNotifications());
				}
			}
		}
	}

	/**
	 * Finds the crumb and restaurant fragments by class, falling back to adapter positions 0 and
	 * 1. The callbacks are wired only when both are found: tab requests from restaurant clicks,
	 * and direction tracking on the crumb list.
	 */
	public void setScroller()
	{
		if (mHomePageAdapter != null)
		{
			crumbFrag = mHomePageAdapter.getFragment(CrumbTrailFragment.class);
			restFrag = (RestaurantFinderFragment) mHomePageAdapter.getFragment(RestaurantFinderFragment.class);
			if (crumbFrag == null)
			{
				crumbFrag = (CrumbTrailFragment) mHomePageAdapter.getItem(0);
			}
			if (restFrag == null)
			{
				restFrag = (RestaurantFinderFragment) mHomePageAdapter.getItem(1);
			}
			if (crumbFrag != null && restFrag != null)
			{

				restFrag.setScrollInTab(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Only while the restaurant page is selected, so callbacks that arrive
						// while another page is shown are ignored.
						if (pageIndex == 1)
						{
							ScrollInTab(crumbFrag);
						}
					}
				});
				restFrag.setScrollOutTab(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						if (pageIndex == 1)
						{

							ScrollOutTab(crumbFrag);
						}
					}
				});
				crumbFrag.addOnScrollListener(new AbsListView.OnScrollListener()
				{
					private int mCurrentY = 0;
					private int lastScrollDownY = 0;

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
					{
						if (pageIndex == 0)
						{
							// Same one-time sizing as the layout listener. crumbFrag and restFrag
							// are not checked here because setScroller only registers this
							// listener once both exist.
							if (first_scroll && tabs.getHeight() != 0 && chatFrag != null && moreFrag != null)
							{
								tabHeight = tabs.getHeight();
								first_scroll = false;
								crumbFrag.setListViewSize(tabHeight);
								restFrag.setListViewSize(tabHeight);
								chatFrag.setListViewSize(tabHeight);
								moreFrag.setListViewSize(tabHeight);
							}

							// Direction comes from the first visible row. For rows 0, 1, 2 in
							// turn, row 2 meets 2 >= 1 and 2 > 1, so ScrollInTab is requested and
							// lastScrollDownY becomes 2. Going back to row 1 gives 1 < 2, which
							// requests ScrollOutTab, and any row below 2 keeps requesting it until
							// row 2 is reached again.
							int y = firstVisibleItem;
							if (firstVisibleItem >= lastScrollDownY)
							{
								if (y > 1)
								{
									ScrollInTab(crumbFrag);
								}
								lastScrollDownY = y;
							}
							else
							{
								ScrollOutTab(crumbFrag);
							}
							mCurrentY = y;
						}
					}

					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState)
					{
					}
				});
			}
		}
	}

	/**
	 * Keeps the activity so it can reach its action bar and the home_tabs string array.
	 */
	public class PageChangeListener implements ViewPager.OnPageChangeListener
	{
		private Activity context;

		public PageChangeListener(Activity context)
		{
			this.context = context;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
		}

		@Override
		public void onPageSelected(int indx)
		{
			ActionBar actionBar = context.getActionBar();
			String[] stringArray = context.getResources().getStringArray(R.array.home_tabs);

			pageIndex = indx;
			// The title comes from R.array.home_tabs at the page index, so the array needs at
			// least one entry per page or this throws ArrayIndexOutOfBoundsException.
			actionBar.setTitle(stringArray[indx]);

		}

		@Override
		public void onPageScrollStateChanged(int state)
		{
		}

	}

	/**
	 * Receives the tab animation progress, with direction 1 from the scroll-in runnable and 0 from
	 * the scroll-out runnable.
	 */
	public interface OnProgressListener
	{
		public void Progress(float progress, int direction);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    switch (requestCode) 
	    {
	        // The camera wrote the photo to UserData.TempPhotoLocationString. It is oriented from
	        // EXIF, resized and written back over the same file before PicturePage opens.
	        case Nav.REQUEST_IMAGE_CAPTURE: // image capture
	        {
	        	Log.e("elderex","REQUEST_IMAGE_CAPTURE " + UserData.TempPhotoLocationString);
	            if (resultCode == RESULT_OK) 
	            {
	            	if(UserData.TempPhotoLocationString != null)
	            	{
	            		this.getContentResolver().notifyChange(UserData.TempPhotoLocation, null);
	            		System.out.println("CROP Test");
                        try
                        {
                        	// Strips the "file:" scheme text to get a plain filesystem path for
                        	// File and ExifInterface.
                        	String path = UserData.TempPhotoLocationString.replace("file:","");
                        	File f = new File(path);
                        	System.out.println("CROP P " + path);
                        	System.out.println("CROP L " + f.length());
                            ExifInterface exif = new ExifInterface(path);
                            // A missing tag reads as 1, which falls to default and keeps the
                            // identity matrix. Values 2 to 8 map to the standard EXIF transforms;
                            // for example 6 gives a 90-degree rotation, and 2, 4, 5 and 7 also
                            // mirror horizontally.
                            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                            Matrix matrix = new Matrix();
                            switch (orientation) {
                                case 2:
                                    matrix.setScale(-1, 1);
                                    break;
                                case 3:
                                    matrix.setRotate(180);
                                    break;
                                case 4:
                                    matrix.setRotate(180);
                                    matrix.postScale(-1, 1);
                                    break;
                                case 5:
                                    matrix.setRotate(90);
                                    matrix.postScale(-1, 1);
                                    break;
                                case 6:
                                    matrix.setRotate(90);
                                    break;
                                case 7:
                                    matrix.setRotate(-90);
                                    matrix.postScale(-1, 1);
                                    break;
                                case 8:
                                    matrix.setRotate(-90);
                                    break;
                                default:
                                    break;
                            }
                            System.out.println("CROP " + orientation);
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = 1;
                            // Decodes at full size with inSampleSize 1, then passes the result
                            // through ImageLoader.getResizedBitmap with 720. An OutOfMemoryError
                            // here is caught below.
                            Bitmap bmp = ImageLoader.getResizedBitmap(BitmapFactory.decodeStream(new FileInputStream(f), null, options), 720);
                            // Applies the orientation matrix with filtering, so the saved pixels
                            // are upright and need no EXIF rotation later.
                            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                            // Writes over the original file at quality 70: PNG if the path
                            // contains ".png", otherwise JPEG.
                            bmp.compress(path.contains(".png")?Bitmap.CompressFormat.PNG:Bitmap.CompressFormat.JPEG,70, new FileOutputStream(f));
                            System.out.println("CROP L " + f.length());
                        } catch (IOException e) {
                            // Failures are only logged; the picture page below still opens with
                            // whatever is at the path.
                            System.out.println("CROP -- Error in setting image " + e.getMessage());
                        } catch (OutOfMemoryError oom) {
                        	 System.out.println("CROP -- Memory Error in setting image");
                        }
	            		
	            		
	            		Intent imageIntent = new Intent(HomeActivity.this, PicturePage.class);
	 				    Bundle args = new Bundle();
	 				    args.putInt(Nav.Data_ITEMTYPE, Nav.ITEMPAGETYPE_IMAGECAPTION);
	            		// The camera path goes under "Data_IMAGELOCALURL", while gallery results
	            		// below use "IMAGEURL" with a content URI string.
	            		args.putString("Data_IMAGELOCALURL", UserData.TempPhotoLocationString);
	            		imageIntent.putExtras(args);
	            		startActivity(imageIntent);
	            	}
	            }
	            break;
	        }
	        // The gallery pick and its KitKat request code share one path; both need RESULT_OK and
	        // a non-null intent before data.getData() is read.
	        case Nav.RESULT_LOAD_IMAGE: // image picked
	        case Nav.RESULT_LOAD_IMAGE_KITKAT: // image cropped
	        {
	            if (resultCode == RESULT_OK && data != null)
	            {
	        		Uri imageUri = data.getData();
	        		Intent imageIntent = new Intent(this, PicturePage.class);
	 			    Bundle args = new Bundle();
	 			    args.putInt(Nav.Data_ITEMTYPE, Nav.ITEMPAGETYPE_IMAGECAPTION);
	        		args.putString("IMAGEURL", imageUri.toString());
	        		imageIntent.putExtras(args);
	        		startActivity(imageIntent);
	            }
	            break;
	        }
	        // Request 6 carries the address search result. It is checked only for non-null data,
	        // not for resultCode, and a missing key yields "" before it is passed to setLocation.
	        case 6: // address search
	        {
	        	if (data != null)
	            {
	        		Bundle args = data.getExtras();
	        		String location = args.getString(SearchActivity.KEY_SEARCHRESULT, "");
	        		if(mHomePageAdapter != null)
	        		{
	        			RestaurantFinderFragment frag = (RestaurantFinderFragment) mHomePageAdapter.getFragment(RestaurantFinderFragment.class);
	        			frag.setLocation(location);
	        		}
	            }
	            break;
	        }
	    }

	}
	/**
	 * Reads the platform dimen "status_bar_height" by name; if the id is not found the result is
	 * 0.
	 */
	public int getStatusBarHeight()
	{
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0)
		{
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * Eases value from 0 to 1 with inOutExpo and sets the strip's y to offset - eased * (strip
	 * height - 2dp). Example: offset 200, height 50px and 2dp = 4px give a travel of 46, so eased
	 * 1 puts y at 154. On KitKat and later the offset is action bar plus status bar height; below
	 * KitKat it is 0.
	 */
	public void SetBarAlpha(float value)
	{
		float alpha = (float) MathOps.Ease.inOutExpo(value, 0, 1, 1);
		float hieght = tabs.getHeight() - ValueConverter.getPixelFromDp(getBaseContext(), 2f);
		float offset = (float) getActionBar().getHeight() + getStatusBarHeight();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
		{
			offset = 0;
		}
		tabs.setY(offset - alpha * hieght);
	}

	/**
	 * Progress shared by both runnables; each one ends by setting it to 1, and the calls into
	 * SetBarAlpha are capped at 1.
	 */
	private float scrollInOutProgress = 0;
	private Handler mHandler = new Handler();
	private boolean isScrollingTabIn = false;
	private boolean isScroolingTabOut = false;
	private OnProgressListener progressSTIListener;
	private OnProgressListener progressSTOListener;
	/**
	 * Each tick adds 0.1 and reposts itself after 10 ms until progress reaches 1, about ten ticks
	 * from 0. It then marks the tabs visible and clears the in-progress flag.
	 */
	private Runnable ScrollInTab = new Runnable()
	{
		@Override
		public void run()
		{
			scrollInOutProgress += .1f;
			SetBarAlpha(scrollInOutProgress > 1 ? 1 : scrollInOutProgress);

			if (progressSTIListener != null)
			{
				progressSTIListener.Progress(scrollInOutProgress, 1);
			}
			if (scrollInOutProgress < 1)
			{
				mHandler.postDelayed(ScrollInTab, 10);
			}
			else
			{
				isScrollingTabIn = false;
				tabsVisible = true;
				scrollInOutProgress = 1;
			}
		}
	};

	public void ScrollInTab(OnProgressListener listener)
	{
		if (isScrollingTabIn || !tabsVisible)
		{
			return;
		}

	}

	/**
	 * The mirror of the runnable above, at half the step. It adds 0.05 per 10 ms tick, about
	 * twenty ticks from 0, and drives SetBarAlpha with 1 - progress. At the end it marks the tabs
	 * hidden.
	 */
	private Runnable ScrollOutTab = new Runnable()
	{
		@Override
		public void run()
		{
			scrollInOutProgress += .05f;
			SetBarAlpha(1 - (scrollInOutProgress > 1 ? 1 : scrollInOutProgress));
			if (progressSTOListener != null)
			{
				progressSTOListener.Progress(scrollInOutProgress, 0);
			}
			if (scrollInOutProgress < 1)
			{
				mHandler.postDelayed(ScrollOutTab, 10);
			}
			else
			{
				isScroolingTabOut = false;
				tabsVisible = false;
				scrollInOutProgress = 1;
			}
		}
	};

	public void ScrollOutTab(OnProgressListener listener)
	{
		if (isScroolingTabOut || tabsVisible == false)
		{
			return;
		}
	}

}
