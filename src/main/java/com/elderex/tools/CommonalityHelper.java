/*
 * Builds Commonality records that link places and dishes to users through shared reviews, Neebbles
 * and fridge membership. For places and dishes it checks every followed user against each item.
 * The fridge paths fetch a user's fridge restaurants and then dishes from the REST API one after
 * the other, compute matches in an AsyncTask's doInBackground, and hand the list to an
 * OnCompareFridgeListener from onPostExecute. Results are written into shared state: the current
 * user from UserData, the offline data of ElderexApplication, and fields of the passed users,
 * places and dishes.
 */
package com.elderex.tools;

import android.os.AsyncTask;

import com.elderex.android.ElderexApplication;
import com.elderex.library.APIListener;
import com.elderex.library.Commonality;
import com.elderex.library.Dish;
import com.elderex.library.Place;
import com.elderex.library.RResponse;
import com.elderex.library.ResponceError;
import com.elderex.library.ResponceInter;
import com.elderex.library.RestAPI;
import com.elderex.library.Review;
import com.elderex.library.User;
import com.elderex.library.UserData;

import java.util.ArrayList;
import java.util.List;

public class CommonalityHelper
{
	/**
	 * Reports the current user's fridge commonalities. When both cached fridge lists on the user
	 * are non-empty, it computes on the calling thread and calls the listener at once; otherwise
	 * it reloads restaurants, then dishes, then computes in the background. On both paths the
	 * listener receives the accumulated offline fridgeCommonalities, not only this run's matches,
	 * and a null listener is allowed.
	 */
	public static void getMyFridgeCommonalities(final OnCompareFridgeListener listener)
	{
		final User user = UserData.getUser();

        if(user.fridgeDishes != null && user.fridgeRestuarant != null && user.fridgeDishes.size() != 0 && user.fridgeRestuarant.size() != 0)
        {
            setMyCommonalities();
            if(listener != null )listener.compareFridgeCount(UserData.getOfflineData(ElderexApplication.getInstance()).fridgeCommonalities);
            return;
        }

        new RestAPI().GetFridgeRestaurants(user.userid, new APIListener()
		{
			@Override
			public void APICallback(RResponse responce)
			{
				// A failed request leaves the earlier list in place and the chain still goes on to
				// the next step, so the result can mix fresh and cached data.
				if(responce.Error == ResponceError.NoError)
				{
					// The chained assignment stores the same list in the offline data, which
					// setMyCommonalities reads, and on the user, which the fast path checks.
					UserData.getOfflineData(ElderexApplication.getInstance()).restaurantsInFridge = user.fridgeRestuarant = ResponceInter.RetrievePlacesFromFridge(responce);
				}

				new RestAPI().GetFridgeDishes(user.userid, new APIListener()
				{
					@Override
					public void APICallback(RResponse responce)
					{
						if(responce.Error == ResponceError.NoError)
						{
							UserData.getOfflineData(ElderexApplication.getInstance()).dishesInFridge = user.fridgeDishes = ResponceInter.RetrieveDishesFromFridge(responce);
						}

						// The listener is called only from onPostExecute, so it sees the list
						// after setMyCommonalities has finished.
						new AsyncTask<Void, Void, Void>()
						{
							@Override
							protected Void doInBackground(Void... params)
							{
								setMyCommonalities();
								return null;
							}

                            @Override
                            protected void onPostExecute(Void aVoid)
                            {
                                super.onPostExecute(aVoid);
                                if(listener != null )listener.compareFridgeCount(UserData.getOfflineData(ElderexApplication.getInstance()).fridgeCommonalities);
                            }
                        }.execute();
					}
				});
			}
		});
	}

	public interface OnCompareFridgeListener
	{
		void compareFridgeCount(List<Commonality> list);
	}

	/**
	 * Same fetch chain as getMyFridgeCommonalities, but for any user and with no cache check. The
	 * fetched lists go only onto that user, and the listener gets user.FridgeCommonalities: the
	 * items in that user's fridge that the current user has also added.
	 */
	public static void getFridgeCommonalities(final User user,final OnCompareFridgeListener listener)
	{
		new RestAPI().GetFridgeRestaurants(user.userid, new APIListener()
		{
			@Override
			public void APICallback(RResponse responce)
			{
				if(responce.Error == ResponceError.NoError)
				{
					user.fridgeRestuarant = ResponceInter.RetrievePlacesFromFridge(responce);
				}

				new RestAPI().GetFridgeDishes(user.userid, new APIListener()
				{
					@Override
					public void APICallback(RResponse responce)
					{
						if(responce.Error == ResponceError.NoError)
						{
							user.fridgeDishes = ResponceInter.RetrieveDishesFromFridge(responce);
						}

						new AsyncTask<Void, Void, Void>()
						{
							@Override
							protected Void doInBackground(Void... params)
							{
								setFridgeCommonalities(user);
								return null;
							}

							@Override
                            protected void onPostExecute(Void aVoid)
							{
								if(listener != null )listener.compareFridgeCount(user.FridgeCommonalities);
						}
                        }.execute();
					}
				});
			}
		});
	}

	/**
	 * Recomputes fridge-only matches for the stored fridge dishes and restaurants and merges them
	 * into the offline fridgeCommonalities. The merge only adds: entries already found by contains
	 * are skipped, so repeated calls add no duplicates, and entries that no longer match are kept.
	 * Each newly added entry also goes into newCommonalities unless it is already there.
	 */
	public static void setMyCommonalities()
	{
        // Both lists are created on first use so the contains checks below never see null.
        if(UserData.getOfflineData(ElderexApplication.getInstance()).fridgeCommonalities==null)UserData.getOfflineData(ElderexApplication.getInstance()).fridgeCommonalities = new ArrayList<>();
        if(UserData.getOfflineData(ElderexApplication.getInstance()).newCommonalities==null)UserData.getOfflineData(ElderexApplication.getInstance()).newCommonalities = new ArrayList<>();

		// Dish matches come before place matches, and a null stored list contributes nothing.
		List<Commonality> commons = new ArrayList<>();

		//Get the commonalities
		if(UserData.getOfflineData(ElderexApplication.getInstance()).dishesInFridge != null) commons.addAll(getFridgeDishCommonalities(UserData.getOfflineData(ElderexApplication.getInstance()).dishesInFridge));
		if(UserData.getOfflineData(ElderexApplication.getInstance()).restaurantsInFridge != null)commons.addAll(getFridgePlaceCommonalities(UserData.getOfflineData(ElderexApplication.getInstance()).restaurantsInFridge));

        UserData.getUser().FridgeCommonalities = commons;

        for(int i = 0;i< commons.size();i++)
        {
            if(!UserData.getOfflineData(ElderexApplication.getInstance()).fridgeCommonalities.contains(commons.get(i)))
            {
                UserData.getOfflineData(ElderexApplication.getInstance()).fridgeCommonalities.add(commons.get(i));
                if(!UserData.getOfflineData(ElderexApplication.getInstance()).newCommonalities.contains(commons.get(i)))
                {
                    UserData.getOfflineData(ElderexApplication.getInstance()).newCommonalities.add(commons.get(i));
                }
            }
        }
        // The user ends up holding the same list object as the offline data, so later merges show
        // through user.FridgeCommonalities too.
        UserData.getUser().FridgeCommonalities = UserData.getOfflineData(ElderexApplication.getInstance()).fridgeCommonalities;

	}

	/**
	 * Finds the items in the given user's fridge that the current user has also added, walking
	 * dishes and places side by side. Example: 3 dishes and 1 place give length 3 and the check
	 * order dish0, place0, dish1, dish2. Null fridge lists are replaced with empty ones on the
	 * user.
	 */
	public static void setFridgeCommonalities(User user)
	{
		List<Commonality> commons = new ArrayList<>();

		if(user.fridgeDishes == null) user.fridgeDishes = new ArrayList<>();
		if(user.fridgeRestuarant == null) user.fridgeRestuarant = new ArrayList<>();

		int length = user.fridgeDishes.size();
		length = Math.max(length,user.fridgeRestuarant.size());

		user.FridgeCommonalities = new ArrayList<>();
		Commonality c;

		for(int i = 0 ; i < length ; i++)
		{
			//Get the commonalities
			if(i < user.fridgeDishes.size())
			{
				c = hasFridgeCommonality(user.fridgeDishes.get(i), user);

				if (c != null)
				{
					commons.add(c);
				}
			}

			if(i < user.fridgeRestuarant.size())
			{
				c = hasFridgeCommonality(user.fridgeRestuarant.get(i), user);

				if (c != null)
				{
					commons.add(c);
				}
			}
		}

		user.FridgeCommonalities = commons;
	}

	/**
	 * Matches when the current user's id, not the passed user's, is in the place's FridgeIDs, and
	 * returns null otherwise. The record carries the passed user's id, picture and name.
	 */
	public static Commonality hasFridgeCommonality(Place place, User user)
	{
		Commonality cF = null;
		if (place.FridgeIDs.indexOf(UserData.getUser().userid) != -1)
		{
			cF = new Commonality();
			cF.IsDish = false;
			cF.ItemOfInterest = place.getName();
			cF.IsAddedToFridge = true;
			cF.UserId = user.userid;
			cF.UserImageUrl = user.urlProfilePic;
			cF.UserName = user.getProfileName();
		}
		return cF;
	}

	/**
	 * Dish counterpart of the place overload, with IsDish set and the dish Name as the item.
	 */
	public static Commonality hasFridgeCommonality(Dish dish, User user)
	{
		Commonality cF = null;
		if (dish.FridgeIDs.indexOf(UserData.getUser().userid) != -1)
		{
			cF = new Commonality();
			cF.IsDish = true;
			cF.ItemOfInterest = dish.Name;
			cF.IsAddedToFridge = true;
			cF.UserId = user.userid;
			cF.UserImageUrl = user.urlProfilePic;
			cF.UserName = user.getProfileName();
		}
		return cF;
	}

	/**
	 * Returns at most one record per followed user, merging that user's review, Neebble and fridge
	 * activity on the place into one entry's flags. With fridgeOnly true only fridge membership
	 * counts, so a user who only reviewed is left out. A null place gives an empty list.
	 */
	public static List<Commonality> getCommonalities(Place place, boolean fridgeOnly)
	{
		List<Commonality> commons = new ArrayList<>();

		if (place != null)
		{
			// followingID() and following are read at the same index i, so they must list the same
			// users in the same order.
			int length = UserData.getOfflineData(ElderexApplication.getInstance()).followingID().length;

			for (int i = 0; i < length; i++)
			{
				String id = UserData.getOfflineData(ElderexApplication.getInstance()).followingID()[i];

				boolean AddMe = false;
				Commonality cR = new Commonality();
				cR.IsDish = false;
				cR.ItemOfInterest = place.getName();
				cR.UserImageUrl = UserData.getOfflineData(ElderexApplication.getInstance()).following.get(i).urlProfilePic;
				cR.UserId = id;
				cR.UserName = UserData.getOfflineData(ElderexApplication.getInstance()).following.get(i).getProfileName();

				// List.indexOf calls the IDFinder's equals with each review, so this finds the
				// first review whose UserId is the followed id.
				int index = place.reviews.indexOf(new IDFinder(id));

				if (index != -1 && !fridgeOnly)
				{
					Review r = place.reviews.get(index);
					cR.Rating = r.Rating;
					cR.IsReviewed = true;
					AddMe = true;
				}


				if (place.Neebbles.indexOf(id) != -1 && !fridgeOnly)
				{
					cR.IsNeebbled = true;
					AddMe = true;
				}
				//Fridge Activity

				if (place.FridgeIDs.indexOf(id) != -1)
				{
					cR.IsAddedToFridge = true;
					AddMe = true;
				}
				// Example: a followed user who rated the place 4 and also added it to their fridge
				// yields a single record with Rating 4 and both IsReviewed and IsAddedToFridge
				// set.
				if (AddMe) commons.add(cR);
			}
		}
		return commons;
	}

	/**
	 * Both counters start equal to the number of matches, so every match counts as new here.
	 */
	public static void setCommonalities(Place place)
	{
		place.commos = getCommonalities(place,false);
		place.Commonalities = place.commos.size();
		place.NewCommonalities = place.commos.size();
	}

	public static void setCommonalities(List<Place> places)
	{
		for(Place p:places)
		{
			p.commos = getCommonalities(p,false);
			p.Commonalities = p.commos.size();
			p.NewCommonalities = p.commos.size();
		}
	}

	/**
	 * Dish version of the place lookup; dish must be non-null, since it is read without the null
	 * check the place overload has.
	 */
	public static List<Commonality> getCommonalities(Dish dish, boolean fridgeOnly)
	{
		List<Commonality> commons = new ArrayList<>();

		int length = UserData.getOfflineData(ElderexApplication.getInstance()).followingID().length;

		for(int i = 0 ; i < length ; i++)
		{
			String id = UserData.getOfflineData(ElderexApplication.getInstance()).followingID()[i];

			boolean AddMe = false;
			Commonality cR = new Commonality();
			cR.IsDish = true;
			cR.ItemOfInterest = dish.Name;
			cR.UserImageUrl = UserData.getOfflineData(ElderexApplication.getInstance()).following.get(i).urlProfilePic;
			cR.UserId = id;
			cR.UserName = UserData.getOfflineData(ElderexApplication.getInstance()).following.get(i).getProfileName();

			int index = dish.reviews.indexOf(new IDFinder(id));

			if(index != -1 && !fridgeOnly)
			{
				Review r = dish.reviews.get(index);
				cR.Rating = r.Rating;
				cR.IsReviewed = true;
				AddMe = true;
			}


			if(dish.Neebbles.indexOf(id) != -1 && !fridgeOnly)
			{
				cR.IsNeebbled = true;
				AddMe = true;
			}
			//Fridge Activity

			if(dish.FridgeIDs.indexOf(id) != -1)
			{
				cR.IsAddedToFridge = true;
				AddMe = true;
			}
			if(AddMe) commons.add(cR);
		}
		return commons;
	}

	public static void setCommonalities(Dish dish)
	{
		dish.commos = getCommonalities(dish,false);
		dish.Commonalities = dish.commos.size();
		dish.NewCommonalities = dish.commos.size();
	}

	public static void setDishCommonalities(List<Dish> dishes)
	{
		for(Dish p:dishes)
		{
			p.commos = getCommonalities(p,false);
			p.Commonalities = p.commos.size();
			p.NewCommonalities = p.commos.size();
		}
	}

	/**
	 * Concatenates fridge-only matches per place, so a followed user appears once for each listed
	 * place that is also in their fridge.
	 */
	public static List<Commonality> getFridgePlaceCommonalities(List<Place> places)
	{
		List<Commonality> commons = new ArrayList<>();

		for(Place place:places)
		{
			commons.addAll(getCommonalities(place,true));
		}
		return commons;
	}

	public static List<Commonality> getFridgeDishCommonalities(List<Dish> dishes)
	{
		List<Commonality> commons = new ArrayList<>();

		for(Dish dish:dishes)
		{
			commons.addAll(getCommonalities(dish,true));
		}
		return commons;
	}

	/**
	 * Groups commonalities of one user. The getters read the first entry, so they throw
	 * IndexOutOfBoundsException on an empty list. As a non-static inner class it needs a
	 * CommonalityHelper instance to be created.
	 */
	public class Combinality
	{
		List<Commonality> commonalities = new ArrayList<>();

		public String getUserID()
		{
			return commonalities.get(0).UserId;
		}

		public String getUserName()
		{
			return commonalities.get(0).UserName;
		}

		public String getUserUrl()
		{
			return commonalities.get(0).UserImageUrl;
		}

	}

	/**
	 * Probe for List.indexOf or contains that finds a Review, SuggestedUser or User by user id
	 * without building one of those objects.
	 */
	public static class IDFinder
	{
		public String id = "-1";

		public IDFinder(String id)
		{
			this.id = id;
		}

		@Override
		public boolean equals(Object o)
		{
			// Each later instanceof branch overwrites same, and a SuggestedUser also passes the
			// User check with the same result; any other type, or null, never matches.
			boolean same = false;
			if(o != null && o instanceof Review)
			{
				same = id.equals(((Review) o).UserId);
			}

			if(o != null && o instanceof Contact.SuggestedUser)
			{
				same = id.equals(((Contact.SuggestedUser) o).userid);
			}

			if(o != null && o instanceof User)
			{
				same = id.equals(((User) o).userid);
			}
			return same;
		}
	}

}
