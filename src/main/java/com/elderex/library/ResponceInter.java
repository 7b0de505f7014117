package com.elderex.library;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponceInter {
	
	/**
	 * 
	 * Returns true if the login was successful
	 * Has no error
	 * 
	 * @param responce the responce from the server
	 */
	public static boolean IsLoginSuccessful (RResponse responce) {
		// Only the error code is checked. The response body is not examined.
		return responce.Error   == ResponceError.NoError;
	}
	

	/**
	 * 
	 * Retrieves all the places from the server responce
	 * 
	 * @param responce the server responce
	 * @return the ArrayList<Place> containing all the places
	 */
	public static ArrayList<Place> RetrievePlacesFromFridge (RResponse responce) {		
		ArrayList<Place> places = new ArrayList<Place>();
		
		try {
			JSONArray array = new JSONArray(responce.Responce);
			//this array - in JSON language -> same as List
			for (int i = 0; i < array.length(); i++) {
				
				try {
					// A malformed element is skipped, and the others are still returned. An
					// unparsable body yields an empty list, never null.
					places.add(Place.jsonToPlace((JSONObject)array.get(i)));
				}
				catch (Exception e) {
					e.printStackTrace(); //quiet exception handling, on debug view must check everything
				}
			}
		} catch (JSONException e) {
			e.printStackTrace(); //quiet exception handling, on debug view must check everything
		}
		
		return places;
	}
	
	/**
	 * 
	 * Retrieves all the dishes from the server responce
	 * 
	 * @param responce the server responce
	 * @return the ArrayList<Dish> containing all the dishes
	 */
	public static ArrayList<Dish> RetrieveDishesFromFridge (RResponse responce) {		
		ArrayList<Dish> dishes = new ArrayList<Dish>();
		
		try {
			JSONArray array = new JSONArray(responce.Responce);
			//this array - in JSON language -> same as List
			for (int i = 0; i < array.length(); i++) {
				
				try {
					dishes.add(Dish.jsonToDish((JSONObject)array.get(i)));
				}
				catch (Exception e) {
					e.printStackTrace(); //quiet exception handling, on debug view must check everything
				}
			}
		} catch (JSONException e) {
			e.printStackTrace(); //quiet exception handling, on debug view must check everything
		}
		
		return dishes;
	}
	
public static List<Booking> RetrieveBookings (RResponse responce){
		
		List<Booking> bookingList = new ArrayList<Booking>();
		try{
			JSONArray array = new JSONArray(responce.Responce);
			//this array - in JSON language -> same as List
			for (int i = 0; i < array.length(); i++){
				try{
					JSONObject book = (JSONObject)array.get(i);
					
					String timeString = book.optString("visit_time");
					//Change Date String into java time standards
				    SimpleDateFormat format= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					// A visit_time not in "yyyy-MM-dd HH:mm:ss" throws ParseException, and the
					// per-item catch drops only that booking. Parsing uses the device's default
					// time zone.
					Date date = format.parse(timeString);
					SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm");
					
					Calendar cal = Calendar.getInstance();
					cal.setTime(date);
					
					int state = 0; //Pending by default
					
					// Status codes map as P→0, R→-1, C→-2 and A→1. Any other or missing code keeps
					// the pending value 0.
					if(book.optString("status").equals("P"))
						state = 0;
					else if(book.optString("status").equals("R"))
						state = -1;
					else if(book.optString("status").equals("C"))
						state = -2;
					else if(book.optString("status").equals("A"))
						state = 1;
					

					//Create booking to be added to list
					Booking bookToAdd = Booking.create(book.optString("google_id"), book.optInt("id"), book.optString("restaurant_name"), book.optString("address"), book.optInt("guests"), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR), formatTime.format(date), state);
					// Inserting at index 0 reverses the server order, so the last entry in the
					// array comes first in the list.
					bookingList.add(0,bookToAdd);
					
				}catch(Exception e) {
					e.printStackTrace();  //quiet exception handling, on debug view must check everything
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();  //quiet exception handling, on debug view must check everything
		}
		
		return bookingList;
	}
	
	public static User RetrieveUser(RResponse responce){
		
		User retUser;
		try{
			JSONObject obj = new JSONObject(responce.Responce);
			retUser = User.jsonToUser(obj, new User());
			
		}catch (JSONException e) {
			e.printStackTrace();  //quiet exception handling, on debug view must check everything
			// A parse failure yields a blank User instead of null.
			retUser = new User();
		}
		
		return retUser;
	}
	
	public static List<User> RetrieveUsers (RResponse responce){
		
		List<User> userList = new ArrayList<User>();
		try{
			JSONArray array = new JSONArray(responce.Responce);
			//this array - in JSON language -> same as List
			for (int i = 0; i < array.length(); i++){
				try{
					User user = User.jsonToUser((JSONObject)array.get(i), new User());
					userList.add(user);					
				}catch(Exception e) {
					e.printStackTrace();  //quiet exception handling, on debug view must check everything
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();  //quiet exception handling, on debug view must check everything
		}
		
		return userList;
	}
	
	public static InterCircle RetrieveCircle (RResponse responce, boolean localUser){
		
		InterCircle retCircle = new InterCircle();
		try{
			JSONObject holder = new JSONObject(responce.Responce);
	
			JSONArray followers = holder.optJSONArray("followers");
			if(followers == null){
				followers = new JSONArray();
			}
			JSONArray following = holder.optJSONArray("following");
			if(following == null){
				following = new JSONArray();
			}
			int max = Math.max(followers.length(), following.length());
			for (int i = 0; i < max; i++){
				// One try covers both lists. A failure on follower i, or the continue below, also
				// skips following entry i.
				try{
					//Process User Followers
					if(i < followers.length()){
						User follower = User.jsonToUser((JSONObject)followers.get(i), new User());
						if(follower == null){
							continue;
						}
						if(!localUser){
							// For another user's circle, Follow reflects whether the local user
							// follows this person, per the cached list.
							follower.Follow = UserData.getOfflineData().following.contains(follower);
						}
						retCircle.Followers.add(follower);	
					}
					
					//Process User Following
					if(i < following.length()){
						User followed = User.jsonToUser((JSONObject)following.get(i), new User());
						if(localUser){
							//Followed by default if localUser is owned by the app
							followed.Follow = true;
						}else{
							followed.Follow = UserData.getOfflineData().following.contains(followed);
						}
						retCircle.Following.add(followed);	
					}
				}catch(Exception e) {
					e.printStackTrace();  //quiet exception handling, on debug view must check everything
				}
			}	
			//Only update if it's local user updateing
			if(localUser){
			//Update who is following those who follow the localuser
			for (int i = 0; i < retCircle.Followers.size(); i++){
				User follower = retCircle.Followers.get(i);
				follower.Follow = retCircle.Following.contains(follower);
			}
			// The cached lists become the same objects as this circle's lists, so later changes to
			// either are shared. If the body cannot be parsed, the cache is left untouched and an
			// empty circle is returned.
			UserData.getOfflineData().followers = retCircle.Followers;
			UserData.getOfflineData().following = retCircle.Following;
			UserData.getOfflineData().updateLists();
			}
		}catch (JSONException e) {
			e.printStackTrace();  //quiet exception handling, on debug view must check everything
		}
		
		return retCircle;
	}
	
	public static String RetrieveUserId(RResponse responce){
		
		// The body is returned as-is, without JSON parsing.
		return responce.Responce;
	}
	
	public static String RetrieveUserAvatar(RResponse responce){
		String retStr = "";
		try{
			JSONArray array = new JSONArray(responce.Responce);
			//this array - in JSON language -> same as List
			for (int i = 0; i < array.length(); i++){
				JSONObject o = (JSONObject)array.get(i);
				// The first entry of type "A" wins. An entry without "type" throws and ends the
				// whole scan, giving "".
				if(o.getString("type").compareTo("A")==0){
					retStr = RestAPI.ENDPOINT+o.getString("filename");
					return retStr;
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();  //quiet exception handling, on debug view must check everything
		}
		return retStr;
	}
	
	public static String RetrieveUserBanner(RResponse responce){
		String retStr = "";
		try{
			JSONArray array = new JSONArray(responce.Responce);
			//this array - in JSON language -> same as List
			for (int i = 0; i < array.length(); i++){
				JSONObject o = (JSONObject)array.get(i);
				// The first entry of type "B" wins, with the same early-abort behaviour as the
				// avatar lookup.
				if(o.getString("type").compareTo("B")==0){
					retStr = RestAPI.ENDPOINT+o.getString("filename");
					return retStr;
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();  //quiet exception handling, on debug view must check everything
		}
		return retStr;
	}
	
	public static ArrayList<String> RetrieveUserPictures(RResponse responce, boolean includeAvatarAndBanner){
		ArrayList<String> retList = new ArrayList<String>();
		try{
			JSONArray array = new JSONArray(responce.Responce);
			//this array - in JSON language -> same as List
			for (int i = 0; i < array.length(); i++){
				JSONObject o = (JSONObject)array.get(i);
				// With the flag set, every entry is kept whatever its type. Filenames are returned
				// without the ENDPOINT prefix that the avatar and banner get.
				if(o.getString("type").compareTo("P")==0||includeAvatarAndBanner){
					retList.add(o.getString("filename"));
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();  //quiet exception handling, on debug view must check everything
		}
		return retList;
	}
	public static class InterCircle{
		public List<User> Followers = new ArrayList<User>();
		public List<User> Following = new ArrayList<User>();
		
		public InterCircle(){
			this.Followers = new ArrayList<User>();
			this.Following = new ArrayList<User>();
		}
	}
}
