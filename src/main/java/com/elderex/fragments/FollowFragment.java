/*
 * Shows a list of users (a person's followers or following, a people search, or a given imported
 * list) and lets the signed-in user follow, unfollow, invite others or import contacts from its
 * rows. The factory methods set mode flags, and onCreateView reads them. A circle page shows the
 * offline list at once and then replaces it when Get_Circle answers through the shared listener.
 * Other pages show the rows they were given. Populate rebuilds the adapter over the users field
 * each time, and on a search page it first replaces users with the rows built by
 * addSearchUserExtras. Follow taps go through OnFollowListener, which updates the offline
 * following list and the first two pages of PeopleActivity's pager.
 */
package com.elderex.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.elderex.adapters.FollowAdapter;
import com.elderex.android.ItemPage;
import com.elderex.android.ElderexApplication;
import com.elderex.android.PeopleActivity;
import com.elderex.android.R;
import com.elderex.controls.SwipeDismissListViewTouchListener;
import com.elderex.library.APIListener;
import com.elderex.library.RResponse;
import com.elderex.library.ResponceError;
import com.elderex.library.ResponceInter;
import com.elderex.library.RestAPI;
import com.elderex.library.User;
import com.elderex.library.UserData;
import com.elderex.media.Text;
import com.elderex.tools.Contact;
import com.elderex.tools.Generator;
import com.elderex.tools.Nav;

import java.util.ArrayList;
import java.util.List;

public class FollowFragment extends Fragment {
	/**
	 * Marker userids for rows that are not real users; the item click handler tells the invite and
	 * import rows apart from real users by these ids.
	 */
	public static final String HEADER = "-778";
	public static final String IMPORT = "-779";
	public static final String INVITE = "-777";
	public static final String NORESULTS = "-776";
	
	public interface OnBackPressedListener {           
	    public void OnBackPressed();
	} 
	private OnBackPressedListener mOnBackPressedListener;
	
	private ListView mlistView;
	private FollowAdapter mAdapter;
	/**
	 * The list the adapter shows. On a circle page it is the same list object as the offline
	 * followers or following list, so removing rows here also changes that offline list.
	 */
	private List<User> users;
	/**
	 * Whose circle is shown; compared with the signed-in user's id to pick the empty-page texts
	 * and the flag passed to RetrieveCircle.
	 */
	private String mUserID;
	private String mUsername;
	private boolean isFollowers;
	/**
	 * True when the rows are already given or the page is a search; onCreateView then skips the
	 * offline lists and the server fetch.
	 */
	private boolean dontPopulate;
	private boolean isSearch = false;
	private boolean isImported = false;
	/**
	 * Becomes true only after a search answers with users and no error, and stays true until
	 * onCreateView or onResume resets it. While it is true, an empty list gets the no-results row.
	 */
	private boolean searchPerformed;
	/**
	 * Latest text passed to updateSearch; search callbacks compare their own text with it.
	 */
	private String query;
	private View root;

	private List<Contact> inviteContacts;
	
	
	public FollowFragment() {}
	
	/**
	 * Create a Fragment Page - Load data from server
	 */
	public static FollowFragment newInstance(String userID, String userName,
			boolean isFollowers) {
		// Circle page: users stays null until onCreateView assigns the offline list, and later the
		// Get_Circle answer replaces it.
		FollowFragment frament = new FollowFragment();
		frament.mUserID = userID;
		frament.mUsername = userName;
		frament.isFollowers = isFollowers;

		return frament;
	}
	
	/**
	 * Create a Fragment Search Page
	 */
	public static FollowFragment newSearchInstance(String userID) {
		// Search page: users stays null until Populate creates a fresh list in onCreateView, so
		// updateSearch must not run before the view exists.
		FollowFragment frament = new FollowFragment();
		frament.mUserID = userID;
		frament.isFollowers = false;
		frament.isSearch = true;
		frament.dontPopulate = true;

		return frament;
	}
	public static FollowFragment newImportInstance(List<User> users) {
		// Import page: the signed-in user's id is used, and the given list is shown through
		// PopulateImported.
		FollowFragment frament = new FollowFragment();
		frament.mUserID = User.self.userid;
		frament.isFollowers = false;
		frament.isSearch = false;
		frament.dontPopulate = true;
		frament.isImported = true;
		frament.users = users;

		return frament;
	}

	/**
	 * Create a Fragment and populate with already loaded data
	 */
	public static FollowFragment newInstance(String userID, String userName,
			List<User> listFollowers, boolean isFollowers) {

		// Page with preloaded rows: listFollowers is shown as given and no server fetch is made.
		FollowFragment frament = new FollowFragment();
		frament.users = listFollowers;
		frament.dontPopulate = true;
		frament.mUserID = userID;
		frament.mUsername = userName;
		frament.isFollowers = isFollowers;
		return frament;
	}

	/**
	 * On a search page this sends the text to Search_People. Otherwise it only filters the current
	 * adapter. For example, if "an" and then "ann" are typed and the "an" answer arrives last,
	 * that answer is dropped because query is now "ann".
	 */
	public void updateSearch(String newText) {
		query = newText;
		if (isSearch) {
			// Clearing before the request empties the list the current adapter holds, so old
			// results disappear while the answer loads.
			users.clear();
			Generator.setContentLoading(root, true);
			RestAPI api = new RestAPI(getActivity());
			APIListener listen = new APIListener() {

				@Override
				public void APICallback(RResponse responce) {
					// Dropped after detach, and when a later query has been typed since; the list
					// holds only the latest query's answer.
					if (getActivity() == null || !newText.equals(query))
						return;
					users.clear();
					// An error or an empty answer leaves users empty, so only the extra rows are
					// shown.
					if (!responce.Responce.isEmpty()
							&& responce.Error == ResponceError.NoError) {
						searchPerformed = true;
						users.addAll(ResponceInter.RetrieveUsers(responce));
					}

					// The extras are appended after the results, so the "more" header and the
					// invite rows follow them.
					addSearchUserExtras();
					Generator.setContentLoading(root, false);
					// A new adapter and OnFollowListener are built for each answer instead of
					// notifying the old adapter.
					if (mlistView != null)
						mlistView.setAdapter(mAdapter = new FollowAdapter(
								getActivity(), users, new OnFollowListener()));
				}

			};
			api.Search_People(newText, listen);
		} else {
			if (mAdapter != null) {
				mAdapter.getFilter().filter(newText);
			}
		}
	} 

	public void setOnBackPressedListener(OnBackPressedListener listener) {
	    mOnBackPressedListener = listener;
	} 
	
	
	/**
	 * Shared callback for circle loads. On success it takes the list that matches isFollowers and
	 * saves offline data. On error it falls back to the offline lists, so the page still shows the
	 * last known users. A search page only saves the circle and keeps its rows.
	 */
	APIListener listen = new APIListener() {

		@Override
		public void APICallback(RResponse responce) {
			if (responce.Error == ResponceError.NoError) {
				// The second argument is true when the circle belongs to the signed-in user; the
				// offline data is saved before the search page returns.
				ResponceInter.InterCircle circle = ResponceInter
						.RetrieveCircle(responce, UserData.getUser().userid
								.equals(mUserID));
				UserData.getOfflineData().saveData();
				if (isSearch)
					return;

				if (isFollowers) {
					users = circle.Followers;
				} else {
					users = circle.Following;
				}

				// Populate rebuilds the adapter over the new list before the loading view is
				// hidden.
				Populate();
				Generator.setContentLoading(root, false);
			} else if (!isSearch) {
				if (isFollowers) {
					users = UserData.getOfflineData().followers;
				} else {
					users = UserData.getOfflineData().following;
				}

				Populate();
				Generator.setContentLoading(root, false);
			}
		}

	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Reset each time the view is created, so a new page never starts with the no-results row.
		searchPerformed = false;
		root = inflater.inflate(R.layout.layout_listview, container, false);

		mlistView = (ListView) root.findViewById(R.id.lv_transfers);
		mlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rows are told apart by userid: the invite row opens a share chooser with the
				// invite text, the import row asks PeopleActivity to attach its import fragment,
				// and any other row opens ItemPage as a profile with the id and the user as JSON.
				User user = (User) mAdapter.getItem(position);
				if (user.userid == INVITE) {
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.putExtra(Intent.EXTRA_TEXT, getResources()
							.getString(R.string.invite_to_elderex));
					sendIntent.setType("text/plain");
					startActivity(Intent.createChooser(sendIntent,
							getResources().getText(R.string.invite_others)));
				} else if (user.userid == IMPORT) {
					// This is an exact class check, so a subclass of PeopleActivity does not match
					// and the tap does nothing.
					if (getActivity().getClass() == PeopleActivity.class) {
						PeopleActivity p = (PeopleActivity) getActivity();

						p.attachImportFragment();
					}
				} else {
					Intent intent = new Intent(getActivity(), ItemPage.class);
					Bundle b = new Bundle();
					b.putInt(Nav.Data_ITEMTYPE, Nav.ITEMPAGETYPE_PROFILE);
					b.putString("Profile_Data_id", user.userid);
					b.putString("Profile_Data", new Gson().toJson(user));
					intent.putExtras(b);
					getActivity().startActivity(intent);
				}
			}
		});

		// Show Loading
		Generator.setContentLoading(root, true);

		// On a circle page Populate runs twice: first on the offline list, then again when the
		// shared listener gets the server answer. The loading view stays on until that answer.
		if (!dontPopulate) {
			if (isFollowers) {
				users = UserData.getOfflineData().followers;
			} else {
				users = UserData.getOfflineData().following;
			}

			// Pre-Populate with offline data if exists
			Populate();

			// Populate from server in the background
			RestAPI api = new RestAPI(getActivity());
			api.Get_Circle(mUserID, listen);
			
		} else {
			// Pages with given rows are drawn at once and the loading view is hidden right away.
			if (isImported) {
				PopulateImported();
			} else
				Populate();
			
			Generator.setContentLoading(root, false);
		}

		
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// On resume the rows are redrawn from the current list, and the no-results row is off
		// until the next successful search.
		searchPerformed = false;
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	/**
	 * Called by the adapter with the user, the wanted follow state and the tapped button. It sends
	 * Follow or Unfollow, and the callback applies the result.
	 */
	private class OnFollowListener implements FollowAdapter.OnFollowClickListener {

		@Override
		public void onClick(final User u, boolean followNow,
				final Button button) {
			final boolean follow = followNow;

			APIListener call = new APIListener() {

				@Override
				public void APICallback(RResponse responce) {
					// Answers that arrive after the fragment is detached are ignored.
					if (getActivity() == null)
						return;

					if (responce.Error == ResponceError.NoError) {
						Log.i("elderex", "OnFollowListener " + follow);
						// Inside PeopleActivity, pager pages 0 and 1 must be FollowFragments with
						// adapters, or the casts and field reads fail.
						if (getActivity().getClass() == PeopleActivity.class) {
							PeopleActivity p = (PeopleActivity) getActivity();							
							
							((FollowFragment) p.getmPageAdapter().getFragment(0)).mAdapter.updateUser(u, follow);						
							
							if (follow) {
								// Insert before the first user with a greater id, or at the end
								int index = UserData.getOfflineData().following.size();
								for (int i = 0; i < UserData.getOfflineData().following
										.size(); i++) {
									User us = UserData.getOfflineData().following
											.get(i);
									if (u.userid.compareTo(us.userid) < 0)

									{
										index = i;
										break;
									}
								}
								UserData.getOfflineData().following.add(index,
										u);
								UserData.getOfflineData().updateLists();
							} else {
								// Removes the first element that equals u, then refreshes the
								// offline lists.
								UserData.getOfflineData().following.remove(u);
								UserData.getOfflineData().updateLists();
							}
							
							
							Log.i("elderex", "Follow Update");
							// Page 1 shows the signed-in user's following list only on their own screen.
							if (mUserID.equals(UserData.getUser().userid))
								((FollowFragment) p.getmPageAdapter().getFragment(1)).mAdapter.setItems(UserData.getOfflineData().following);
							else
								((FollowFragment) p.getmPageAdapter().getFragment(1)).mAdapter.updateUser(u, follow);
							((FollowFragment) p.getmPageAdapter().getFragment(1)).mAdapter.notifyDataSetChanged();
						}
						
						// Set on every successful answer, also outside PeopleActivity, so the row
						// shows the new state.
						u.Follow = follow;
						if (Contact.SuggestedUser.class.isInstance(u)) {
							Log.i("elderex", "SuggestedUser");
							Contact.SuggestedUser sU = (Contact.SuggestedUser)u;
							// A suggested user is marked 1 after an unfollow and 2 after a follow.
							sU.isSuggested = !follow ? 1 : 2; 	
							if (follow) {
								UserData.getNewUsers().remove(u);
								// This row itself: a search result for the same user equals it too.
								for (int i = users.size() - 1; i >= 0; i--)
									if (users.get(i) == u) users.remove(i);
								if (MoreFragment.instance != null)
									MoreFragment.instance.setSuggestedNotification();
								if (getActivity().getClass() == PeopleActivity.class) {
									PeopleActivity p = (PeopleActivity) getActivity();		
									p.updateAddNotification();
								}
							}
							// The loaded users are saved after any change to a suggested user,
							// followed or not.
							Contact.saveUserList(getActivity(), UserData.getLoadedUsers());
							
							if (mAdapter != null)
								mAdapter.notifyDataSetChanged();
							// Reloads the circle so the offline lists match the server after the change; a
							// search page keeps its rows.
							RestAPI api = new RestAPI(getActivity());
							api.Get_Circle(mUserID, listen);
						}
					} else {
						// On failure the button is set back to the previous state and a toast
						// names the action that failed.
						mAdapter.setFollowButton(button, !follow);
						if (follow)
							Toast.makeText(getActivity(),
									R.string.cannot_follow_user_at_this_time,
									Toast.LENGTH_SHORT).show();
						else
							Toast.makeText(getActivity(),
									R.string.cannot_unfollow_user_at_this_time,
									Toast.LENGTH_SHORT).show();
					}

				}

			};
			// followNow picks the endpoint; both share the callback above.
			if (followNow) {
				RestAPI api = new RestAPI(getActivity());
				api.Follow(UserData.getUser(), u.userid, call);
			} else {
				RestAPI api = new RestAPI(getActivity());
				api.Unfollow(UserData.getUser(), u.userid, call);
			}
		}
	}
	
	/**
	 * Shows the given list without the swipe-to-dismiss listener that Populate adds.
	 * newImportInstance sets isFollowers false, so no empty view is set for it.
	 */
	private void PopulateImported() {
		
		mlistView.setAdapter(mAdapter = new FollowAdapter(getActivity(),
				users, new OnFollowListener()));
		
		if (isFollowers) {
			Generator.setNoContent(root, mlistView,
					-2,
					R.string.no_results,
					-2);
		}		
	}

	private void Populate() {
		// Returns before touching any view when the fragment is detached, for example when a
		// circle answer arrives late.
		if (getActivity() == null)
			return;

		// A search page starts from a new list that holds only the extra rows; updateSearch adds
		// the results later.
		if (isSearch) {
			users = new ArrayList<User>();
			addSearchUserExtras();
		}

		mlistView.setAdapter(mAdapter = new FollowAdapter(getActivity(),
				users, new OnFollowListener()));

		mlistView.setDivider(null);
		SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(
				mlistView, new SwipeDismissListViewTouchListener.DismissCallbacks() {

					@Override
					public boolean canDismiss(int position) {
						return Contact.SuggestedUser.class.isInstance(mAdapter.getItem(position));
					}

					@Override
					public void onDismiss(ListView listView,
							int[] reverseSortedPositions) {
						// Each dismissed suggestion is dropped from this list by its position (a
						// search result for the same user equals it too) and from new users, then
						// marked 2 in the loaded users. If one position fails, for example because
						// indexOf returns -1, it is logged and the rest still run.
						for (int position : reverseSortedPositions) {
							try {
							Contact.SuggestedUser u = (Contact.SuggestedUser)mAdapter.getItem(position);
							// reverseSortedPositions lists positions highest first, so removing by
							// index leaves the lower positions pointing at the same rows.
							users.remove(position);
							UserData.getNewUsers().remove(u);
							int index = UserData.getLoadedUsers().indexOf(u);
							Contact.SuggestedUser loadedUser = (Contact.SuggestedUser) UserData.getLoadedUsers().get(index);
							
							loadedUser.isSuggested = 2;
							} catch(Exception ex) {
								Log.e("Cannot remove User", ex.getMessage());
							}							
						}
						mAdapter.notifyDataSetChanged();
					}
				});
		// The scroll listener from the same touch listener stops swipes while the list scrolls.
		mlistView.setOnTouchListener(touchListener);
		mlistView.setOnScrollListener(touchListener.makeScrollListener());
		
		
		// The empty view depends on the page: the user's own pages use fixed texts, while another
		// person's page puts their username before the message.
		if (isFollowers) {
			if (mUserID.equals(UserData.getUser().userid))
				Generator.setNoContent(root, mlistView,
					R.drawable.ic_unhappy_large,
					R.string.it_seems_you_have_no_followers,
					R.string.click__to_find_fellow_neebblers);
			else
				Generator.setNoContent(root, mlistView,
						R.drawable.ic_unhappy_large,
						mUsername + " " + Text.t(getActivity(),R.string._has_no_followers),
						"");			
		} else {
			if (mUserID.equals(UserData.getUser().userid))
				Generator.setNoContent(root, mlistView,
					R.drawable.ic_sharingarcon_large,
					R.string.you_are_not_following_anyone,
					R.string.click__to_find_others_and_share_your_experience);
			else
				Generator.setNoContent(root, mlistView,
						R.drawable.ic_unhappy_large,
						mUsername + " " + Text.t(getActivity(), R.string._is_not_following_anyone),
						"");			
		}
	}

	/**
	 * Appends rows in this order. First comes a "more" header after the results, or a no-results
	 * row if a search ran and found nothing. Then the invite and import rows. If the "recommend_friends"
	 * preference is on (default true), a suggestions header follows, then the new users marked as
	 * suggestions.
	 */
	private void addSearchUserExtras() {
		
		// The preference is read from the application context, so it works even when the fragment
		// has no activity.
		SharedPreferences settings =  PreferenceManager.getDefaultSharedPreferences(ElderexApplication.getInstance());
		boolean sugg = true;
		
		if(settings != null) {
			sugg = settings.getBoolean("recommend_friends", true);
		}
		// Example: a search with 2 results gives 2 users, the "more" header, invite, import, the
		// suggestions header and the new users. With no results and no earlier successful search,
		// the list starts at the invite row.
		if (!users.isEmpty()) {
			User header = new User();
			header.userid = HEADER;
			header.profilename = Text.t(this.getActivity(), R.string.more);		
			users.add(header);
		} else if (searchPerformed) {
			User noResults = new User();
			// The no-results row carries the HEADER id, so code that checks ids sees it as a
			// header.
			noResults.userid = HEADER;
			noResults.profilename = "No result";
			users.add(noResults);
		}

		User user = new User();
		user.userid = INVITE;
		user.profilename = Text.t(this.getActivity(), R.string.invite_others);
		users.add(user);

		User importRow = new User();
		importRow.userid = IMPORT;
		importRow.profilename = Text.t(this.getActivity(), R.string.import_contacts_from_phone);
		users.add(importRow);

		// The suggestions header is always built but added only when the preference is on.
		User headerS = new User();
		headerS.userid = HEADER;
		headerS.profilename = Text.t(this.getActivity(), R.string.suggestions);	
		
		if (sugg) {
			users.add(headerS);
			
			for (Contact.SuggestedUser user1 : UserData.getNewUsers()) {
				// Every new user is marked 1 before being added. These are the same objects as in
				// UserData's list, so later changes in OnFollowListener reach that list too.
				user1.isSuggested = 1;
			}
			
			users.addAll(UserData.getNewUsers());

			// The cast runs before the null check, so the host must be PeopleActivity, or the
			// fragment must be detached.
			PeopleActivity p = (PeopleActivity) getActivity();
			if (p != null) 
				p.updateAddNotification();
		}
	}
}
