/*
 * Builds the More tab as a grid of navigation tiles with badge counts for suggested people, fridge
 * commonalities and bookings, and keeps those badges current. Badges are recomputed from
 * UserData's shared offline data when the view is created and on each resume. The fridge and
 * booking checks also push the tab's total to notificationUpdateListener and save the offline
 * data. While resumed, a timer fetches bookings from the server every five seconds. The reply is
 * merged with locally stored recent bookings and written back, then checkBookings runs on the UI
 * thread.
 */
package com.elderex.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.google.gson.Gson;
import com.elderex.adapters.MoreTabAdapter;
import com.elderex.android.BookingsActivity;
import com.elderex.android.ElderexApplication;
import com.elderex.android.R;
import com.elderex.library.APIListener;
import com.elderex.library.Booking;
import com.elderex.library.Commonality;
import com.elderex.library.RResponse;
import com.elderex.library.ResponceError;
import com.elderex.library.ResponceInter;
import com.elderex.library.RestAPI;
import com.elderex.library.UserData;
import com.elderex.tools.CommonalityHelper;
import com.elderex.tools.Contact;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MoreFragment extends HomeFragment 
{
	/**
	 * Main grid adapter holding the per-tile badges; its getNotifications() result is reported as
	 * this tab's total. It is null until onCreateView, so methods that can run earlier check it
	 * first.
	 */
	private MoreTabAdapter mAdapter;
	/**
	 * Set in onStart and cleared in onStop, so it is non-null only while a MoreFragment is
	 * started.
	 */
	public static MoreFragment instance;
	/**
	 * True only between onResume and onPause.
	 */
	public static boolean active = false;
	/**
	 * Static, so it is shared by all instances; every pause and resume cancels the previous timer
	 * before replacing it.
	 */
	private static Timer refresher;
	/**
	 * Second adapter taken from mAdapter for the coming-soon grid; no click listener is attached
	 * to that grid.
	 */
	private MoreTabAdapter mComingSoonAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{			
		root = inflater.inflate(R.layout.fragment_more, container, false);

		GridView gr = (GridView)root.findViewById(R.id.gridview);
		GridView gr_coming_soon = (GridView)root.findViewById(R.id.gridview_coming_soon);

		mAdapter = new MoreTabAdapter(getActivity());
		mComingSoonAdapter = mAdapter.getComingSoonAdapter();
		gr.setAdapter(mAdapter);
		gr.setOnItemClickListener(new ItemClickListener());

		gr_coming_soon.setAdapter(mComingSoonAdapter);

		SharedPreferences sharedPref =  PreferenceManager.getDefaultSharedPreferences(ElderexApplication.getInstance());
		// recommend_friends defaults to true, so suggestions stay on until the user turns them
		// off.
		boolean sugg = sharedPref.getBoolean("recommend_friends", true);

		System.out.println("RF1 "+sugg);

		// Suggestions are recomputed only once users are loaded. With suggestions off the PEOPLE
		// badge is forced to 0; with users not loaded yet it keeps whatever the adapter started
		// with.
		if(UserData.getLoadedUsers()!=null && sugg){
			UserData.setNewUsers(Contact.getNewSuggestedUsers(getActivity(),UserData.getLoadedUsers()));

			int count = Contact.getUnseenCount(UserData.getNewUsers());
			mAdapter.setNotification(MoreTabAdapter.eNav.PEOPLE, count);
		}
		else if(!sugg){
			mAdapter.setNotification(MoreTabAdapter.eNav.PEOPLE, 0);
		}
		if(UserData.getOfflineData()!=null){
			// The FRIDGE badge is the number of new commonalities in the offline data, for example
			// 3 new ones show 3.
			mAdapter.setNotification(MoreTabAdapter.eNav.FRIDGE, UserData.getOfflineData().newCommonalities.size());
		}
		if(notificationUpdateListener!=null){
			// Reported after the badges above are set, so the host receives the updated total.
			notificationUpdateListener.UpdateNotification(getNotifications(), MoreFragment.class);
		}
		// Both refresh their badges again and save the offline data; checkFridge finishes later,
		// in its callback.
		checkFridge();
		checkBookings();
		return root;		
	}

	/**
	 * Refreshes the PEOPLE badge from the already computed new-user list without recomputing
	 * suggestions. With recommend_friends off, the count set first is then overwritten with 0.
	 */
	public void setSuggestedNotification(){

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ElderexApplication.getInstance());
		boolean sugg = sharedPref.getBoolean("recommend_friends", true);

		int count = Contact.getUnseenCount(UserData.getNewUsers());
		System.out.println("RF2 "+sugg);
		if(mAdapter!=null)mAdapter.setNotification(MoreTabAdapter.eNav.PEOPLE, count);
		if(!sugg){if(mAdapter!=null)mAdapter.setNotification(MoreTabAdapter.eNav.PEOPLE, 0);}
	}

	/**
	 * Recomputes suggested users from the loaded users and sets the PEOPLE badge. It does nothing
	 * while detached, because the activity is passed to getNewSuggestedUsers.
	 */
	public void usersLoaded(){

		if(getActivity()!=null){
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ElderexApplication.getInstance());
			boolean sugg = true;
			if(settings!=null) sugg = settings.getBoolean("recommend_friends", true);


			if(UserData.getLoadedUsers()!=null && sugg){
				UserData.setNewUsers(Contact.getNewSuggestedUsers(getActivity(), UserData.getLoadedUsers()));

				int count = Contact.getUnseenCount(UserData.getNewUsers());
				System.out.println("RF3 "+sugg);
				if(mAdapter!=null && sugg==true){mAdapter.setNotification(MoreTabAdapter.eNav.PEOPLE, count);}
				else if(mAdapter!=null){mAdapter.setNotification(MoreTabAdapter.eNav.PEOPLE, 0);}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		active = false;
		// Stops polling; the new Timer has nothing scheduled, so no fetch runs until onResume
		// replaces it.
		if(refresher!=null)refresher.cancel();
		refresher = new Timer();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Badges are refreshed before notifyDataSetChanged so the redrawn grid shows current
		// counts.
		updateOfflineInfo();
		setSuggestedNotification();
		mAdapter.notifyDataSetChanged();
		active = true;
		if(refresher!=null)refresher.cancel();
		refresher = new Timer();
		// Poll the bookings every five seconds while the fragment is visible
		refresher.schedule(new TimerTask(){

			@Override
			public void run() {
				// Runs on the timer's thread, first at once (delay 0) and then every five seconds;
				// the reply goes to mGetBookingListener.
				new RestAPI(ElderexApplication.getInstance()).Get_Bookings(UserData.getUser(), mGetBookingListener);
			}
		}, 0, 5 * 1000);
	}

	@Override
	public void updateOfflineInfo(){
		checkFridge();
		checkBookings();
		usersLoaded();
	}

	public void checkFridge(){
		// Without offline data there is nothing to compare, so the FRIDGE badge keeps its last
		// value.
		if(UserData.getOfflineData() != null) {
			CommonalityHelper.getMyFridgeCommonalities(new CommonalityHelper.OnCompareFridgeListener() {
				@Override
				public void compareFridgeCount(List<Commonality> commons) {
					if (mAdapter != null)
						mAdapter.setNotification(MoreTabAdapter.eNav.FRIDGE, UserData.getOfflineData().newCommonalities.size());
					if (notificationUpdateListener != null) {
						notificationUpdateListener.UpdateNotification(getNotifications(), MoreFragment.class);
					}
					UserData.getOfflineData().saveData();
				}
			});
		}
	}

	public void checkBookings(){
		if(UserData.getOfflineData()!=null){
			// The BOOKINGS badge is whatever getCurrentBooking(activity) returns.
			if(mAdapter!=null)mAdapter.setNotification(MoreTabAdapter.eNav.BOOKINGS, UserData.getOfflineData().getCurrentBooking(getActivity()));
			if(notificationUpdateListener!=null){
				notificationUpdateListener.UpdateNotification(getNotifications(), MoreFragment.class);
			}
			UserData.getOfflineData().saveData();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		instance = this;
	}

	@Override
	public void onStop() {
		super.onStop();
		instance = null;
	}

	/**
	 * Forwards the tapped grid position to the adapter, which decides what to open.
	 */
	public class ItemClickListener implements AdapterView.OnItemClickListener {

		public ItemClickListener() {}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index,
				long id) {

			mAdapter.navigateToActivity(index);
		}
	}

	/**
	 * Handles each polled bookings reply. Replies that arrive while detached are dropped, and
	 * synchronizing on the fragment makes overlapping replies merge one at a time.
	 */
	private APIListener mGetBookingListener = new APIListener() {

		@Override
		public void APICallback(RResponse responce) {

			if(getActivity()!=null){
				synchronized (MoreFragment.this) {
					// On an error the stored bookings and the badge stay as they were.
					if(responce.Error == ResponceError.NoError){
						List<Booking> bookings = ResponceInter.RetrieveBookings(responce);

						// The server list goes into the offline data first; the merge below
						// appends to this same list object, so the offline data ends up with the
						// merged result.
						UserData.getOfflineData().bookings = bookings;
						// Merge the locally stored bookings with the ones from the server
						BookingsActivity.RecentBooks books = new BookingsActivity.RecentBooks();
						books.load(ElderexApplication.getInstance());
						for(String s:books.getRecents()){
							try{
								Booking b = new Gson().fromJson(s, Booking.class);
								// Matching uses Booking.equals through indexOf. A match keeps the
								// server copy but takes the local ignore flag; a local booking the
								// server did not return is appended, with State -2 when it is
								// cancelled.
								int index = bookings.indexOf(b);
								if(index>-1){
									bookings.get(index).ignore = b.ignore;
								}else{
									if(b.isCancelled)b.State = -2;
									bookings.add(b);
								}
							}catch(Exception e){}
						}

						// Stored recents are replaced by the whole merged list, so the next poll
						// merges against it.
						books.clear(ElderexApplication.getInstance());
						for(Booking b:bookings){
							books.addToList(new Gson().toJson(b));
						}
						books.save(ElderexApplication.getInstance());

						if(getActivity()!=null){
							// checkBookings touches the adapter and listener, so it is posted to
							// the UI thread rather than run on the reply's thread.
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									checkBookings();
								}
							});
						}
					}
				}
			}


		}
	};

	public int getNotifications(){
		// 0 before the view has been created.
		return mAdapter!=null?mAdapter.getNotifications():0;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
}
