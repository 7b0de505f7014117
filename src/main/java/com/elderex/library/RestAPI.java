/*
 * Client for a set of server scripts. Each public call method names a script, packs its parameters
 * as Arg name/value pairs and starts one ExecuteAPI task. On a background thread that task posts
 * the pairs, joined by GenerateArgs, to GenerateUrl(method) through getUrlContents. It then reads
 * the JSON reply's "code" and "response" fields into an RResponse, and onPostExecute passes that
 * to the caller's APIListener on the main thread. The Context given to the constructor, or its
 * absence, decides whether the callback runs and whether it is synchronized on that Context. Calls
 * return at once, and results arrive only through the listener.
 */
package com.elderex.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.elderex.android.SignInActivity;
import com.elderex.media.ImageLoader;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class RestAPI {

	/**
	 * Public and not final, and GenerateUrl reads it each time a task runs, so assigning a new
	 * base address redirects every request built afterwards, including tasks queued but not yet
	 * started.
	 */
	public static String ENDPOINT = "https://api.service.example";
	/**
	 * Null when built with the no-argument constructor; when set, onPostExecute locks on it around
	 * the listener callback.
	 */
	private Context context;
	/**
	 * Records which constructor was used, so a Context passed as null can be told apart from no
	 * Context at all. That combination makes doInBackground skip the network and onPostExecute
	 * skip the listener.
	 */
	private boolean contextSet = false;

	/**
	 * One instance per request, because an AsyncTask can be executed only once, so every call
	 * method creates a fresh one. Its Arg parameters are the request fields, and the RResponse it
	 * returns is what the listener receives.
	 */
	private class ExecuteAPI extends AsyncTask<Arg, Void, RResponse> {

		/**
		 * May be null, in which case the request still runs but its result is dropped.
		 */
		private APIListener listener;
		private String methodName;
		private boolean upload;
		
		public ExecuteAPI(APIListener listener, String methodName) {
			this.listener = listener;
			this.methodName = methodName;
		}

		/**
		 * Runs on the main thread. With no Context (no-argument constructor) the listener is
		 * called directly. With a non-null Context it is called while holding that Context's
		 * monitor, so it cannot overlap other code synchronized on the same object. A RestAPI
		 * built with a null Context matches neither branch, and the listener is never called.
		 */
		@Override
		protected void onPostExecute(RResponse result) {
			super.onPostExecute(result);
			if (listener != null) {
				if(!contextSet && context == null) {
					listener.APICallback(result);
				} else if(contextSet && context != null) {
					synchronized (context) {
						listener.APICallback(result);
					}
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Returns a non-null RResponse in each case; network and parse failures are caught here or
		 * in getUrlContents and surface only as ResponceError.Error.
		 */
		@Override
		protected RResponse doInBackground(Arg... args) {
			RResponse responce = null;
			// A Context passed as null yields an Error response without any request being sent.
			if(contextSet && context == null) {
				responce = new RResponse();
				responce.Error = ResponceError.Error;
			}
			else {
				// Starts empty so that a failed request falls through to the no-response check
				// below.
				String json = "";
				try {
					if(upload) {
						getHttpResponce(methodName, args);
					} else {
						// getUrlContents catches its own exceptions and returns the text read so
						// far, which is usually empty on failure.
						json = getJSON(GenerateUrl(methodName), GenerateArgs(args));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				System.out.println("RESPONSE " + json);
				// Error starts as NoError and Responce as the raw body; the branches below
				// overwrite them.
				responce = new RResponse();
				responce.Error = ResponceError.NoError;
				responce.Responce = json;
				// An empty body covers a failed connection, write or read, an empty reply, and any
				// 4xx or 5xx status. HttpURLConnection throws when reading the input of such a
				// reply, and getUrlContents then returns "".
				if(json == null || json.isEmpty()) {
					System.out.println("Method name = " + methodName + ": No Responce");
					responce.Error = ResponceError.Error;
				} else {
					try {
						// Expects an object such as {"code":0,"response":{"id":5}}. The code is
						// mapped through ResponceError.ToEnum, and the response replaces the raw
						// body, so listeners see only the inner payload. getString coerces a
						// nested object or array to its JSON text, so this example leaves Responce
						// as the string {"id":5}, which the listener must parse again.
						JSONObject object = new JSONObject(json);
						int cde = object.getInt("code");
						System.out.println(cde);
						responce.Error = ResponceError.ToEnum(cde);
						responce.Responce = object.getString("response");
						System.out.println("Method name = " + methodName);
						System.out.println("RESP " + responce.Responce);
					} catch (Exception e) {
						System.out.println("Method name = " + methodName);
						System.out.println("Responce = " + json);
						responce.Error = ResponceError.Error;
						e.printStackTrace();
					}
				}
			}
			return responce;
		}
	}


	/**
	 * Context-bound mode: callbacks are synchronized on this Context. Passing null here makes
	 * every request return Error without a network call, and no callback runs.
	 */
	public RestAPI(Context context) {
		this.context = context;
		this.contextSet = true;
	}
	
	/**
	 * Context-free mode: callbacks run unsynchronized on the main thread.
	 */
	public RestAPI() {
		this.context = null;
		this.contextSet = false;
	}
	
	/**
	 * Null or empty values are dropped by GenerateArgs, so a login without a social token sends no
	 * fb_token field at all.
	 */
	public void Login_User(Context context, String userName, String password,
			String facebookToken, String devideId, APIListener listener) {
		ExecuteAPI api = new ExecuteAPI(listener, "login");
		api.execute(new Arg("username", userName), new Arg("password", password),
				new Arg("fb_token", facebookToken), new Arg("device", devideId));
	}
	
	/**
	 * The User's current password goes out as password and the new one as new_password. The User
	 * object itself is not changed here.
	 */
	public void Change_Password(Context context, User user, String newPassword, APIListener listener) {
		ExecuteAPI api = new ExecuteAPI(listener, "change_password");
		api.execute(new Arg("username", user.username), new Arg("password", user.password),
				new Arg("fb_token", user.fb_token), 
				new Arg("twitter_token", user.tw_token), 
				new Arg("instagram_token", user.inst_token), 
				new Arg("instagram_token", user.inst_token),
				new Arg("new_password", newPassword));
	}
	
	public void Delete_User(Context context, User user, APIListener listener) {
		ExecuteAPI api = new ExecuteAPI(listener, "delete_user");
		api.execute(new Arg("username", user.username), new Arg("password", user.password),
				new Arg("fb_token", user.fb_token), 
				new Arg("twitter_token", user.tw_token), 
				new Arg("instagram_token", user.inst_token));
	}

	public void Forgot_Password(Context context, String userName, APIListener listener) {
		ExecuteAPI api = new ExecuteAPI(listener, "forgot_password");
		api.execute(new Arg("username", userName));
	}
	
	public void Login_FB(String facebookID, String facebookToken, String devideId, APIListener listener) {
		ExecuteAPI api = new ExecuteAPI(listener, "login_fb");
		api.execute(new Arg("fb_id", facebookID), new Arg("fb_token", facebookToken), new Arg("device", devideId));
	}

	/**
	 * city and country are URL-encoded before being wrapped and use the three-argument Arg form;
	 * the remaining fields are wrapped as they are.
	 */
	public void Update_User(User user, APIListener listener) {
		ExecuteAPI api = new ExecuteAPI(listener, "update_user");
		api.execute(new Arg("username", user.username), new Arg("password", user.password),
				new Arg("fb_token", user.fb_token), 
				new Arg("twitter_token", user.tw_token), 
				new Arg("instagram_token", user.inst_token), 
				new Arg("first_name", user.firstname),
				new Arg("last_name", user.lastname),
				new Arg("city", URLEncoder.encode(user.city), true),
				new Arg("country", URLEncoder.encode(user.country), true),
				new Arg("email", user.email),
				new Arg("phone", user.phone),
				new Arg("age", user.age),
				new Arg("gender", user.gender));
	}
	
	public void Update_Diet(Context context, User user, String diet, APIListener listener) {
		ExecuteAPI api = new ExecuteAPI(listener, "update_diet");
		api.execute(new Arg("username", user.username), new Arg("password", user.password),
				new Arg("fb_token", user.fb_token), 
				new Arg("twitter_token", user.tw_token), 
				new Arg("instagram_token", user.inst_token), 
				new Arg("instagram_token", user.inst_token), 
				new Arg("diet", diet));
	}
	
	public void Get_Restaurant(String placeID, APIListener listener) {
		ExecuteAPI api = new ExecuteAPI(listener, "get_restaurant");
		api.execute(new Arg("restaurant_id", placeID));
	}

	public void Check_Username(String userName, APIListener listener) {
		ExecuteAPI api = new ExecuteAPI(listener, "check_username");
		api.execute(new Arg("username", userName));
	}
	
	/**
	 * Queues the registration, then immediately writes the User as JSON under the "USERUSER" key
	 * with a synchronous commit. The write happens before, and regardless of, the server's reply.
	 */
	public void Register_User(Context context, User user, String deviceID, APIListener listener) {
		ExecuteAPI api = new ExecuteAPI(listener, "add_user");
		api.execute(new Arg("username", user.username), new Arg("password", user.password),
				new Arg("fb_token", user.fb_token), 
				new Arg("twitter_token", user.tw_token), 
				new Arg("instagram_token", user.inst_token), 
				new Arg("first_name", user.firstname),
				new Arg("last_name", user.lastname),
				new Arg("city", URLEncoder.encode(user.city), true),
				new Arg("country", URLEncoder.encode(user.country), true),
				new Arg("email", user.email),
				new Arg("phone", user.phone),
				new Arg("age", user.age),
				new Arg("gender", user.gender),
				new Arg("device", deviceID));
		SharedPreferences.Editor edit = SignInActivity.Preferences.GetSettings(context).edit();
		edit.putString("USERUSER", user.toJSONString());
		edit.commit();
	}

	/**
	 * The credentials here and in most calls below are fb_token, username and password; any of
	 * them that is null or empty is simply omitted from the request.
	 */
	public void Get_User_Crumb(User user, String friendId, APIListener listener) {
		ExecuteAPI api = new ExecuteAPI(listener, "get_friend_crumb");
		api.execute(new Arg("fb_token", user.fb_token), 
				new Arg("username", user.username),
				new Arg("password", user.password),
				new Arg("friend_id", friendId));
	}
	
	public void Get_Bookings(User user, APIListener listener) {
		ExecuteAPI api = new ExecuteAPI(listener, "get_bookings");
		api.execute(new Arg("fb_token", user.fb_token), 
				new Arg("username", user.username),
				new Arg("password", user.password));
	}
	
	public void Add_Review(User user, Review review, APIListener listener) {
		ExecuteAPI api = new ExecuteAPI(listener, "add_review");
		api.execute(new Arg("fb_token", user.fb_token), 
				new Arg("username", user.username),
				new Arg("password", user.password),
				new Arg("restaurant_google_id", review.RestaurantId),
				new Arg("dish_id", new Integer(review.DishId).toString()),
				new Arg("headline", URLEncoder.encode(review.Title), true),
				new Arg("body", URLEncoder.encode(review.Review), true),
				new Arg("rating", new Integer(review.Rating).toString()));
	}
	
	/**
	 * Name and vicinity are URL-encoded up front; lat and lon are sent in their toString form.
	 */
	public void Check_In(User user, Place restaurant, APIListener listener) {
		ExecuteAPI api = new ExecuteAPI(listener, "check_in");
		api.execute(new Arg("fb_token", user.fb_token), 
				new Arg("username", user.username),
				new Arg("password", user.password),
				new Arg("restaurant_google_id", restaurant.getId()),
				new Arg("name", URLEncoder.encode(restaurant.getName()), true),
				new Arg("address", URLEncoder.encode(restaurant.getVicinity()), true),
				new Arg("lat", restaurant.getLatitude().toString()),
				new Arg("lon", restaurant.getLongitude().toString()));
	}

	public void Get_Circle(String userId, APIListener listener) {
		ExecuteAPI api = new ExecuteAPI(listener, "get_circle");

		api.execute(new Arg("user_id", userId));
	}

	public void Follow(User user, String userId, APIListener listener) {
		ExecuteAPI api = new ExecuteAPI(listener, "follow");
		api.execute(new Arg("fb_token", user.fb_token), 
				new Arg("username", user.username),
				new Arg("password", user.password),
				new Arg("user_id", userId));
	}

	/**
	 * Runs on AsyncTask's thread pool instead of the serial executor used by execute(). It does
	 * not wait behind other queued requests, and a like and a following unlike can complete in
	 * either order.
	 */
	public void Elderex(User user, String restaurantId, String dishId, String crumbId, APIListener listener) {
		ExecuteAPI api = new ExecuteAPI(listener, "like");
		api.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
		new Arg("fb_token", user.fb_token), 
				new Arg("username", user.username),
				new Arg("password", user.password),
				new Arg("restaurant_id", restaurantId),
				new Arg("dish_id", dishId),
				new Arg("crumb_id", crumbId));
	}

	/**
	 * Uses the thread pool like Elderex with the same parameters, so the two differ only in the
	 * script name.
	 */
	public void Unneebble(User user, String restaurantId, String dishId, String crumbId, APIListener listener) {
		ExecuteAPI api = new ExecuteAPI(listener, "unlike");
		api.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
		new Arg("fb_token", user.fb_token), 
				new Arg("username", user.username),
				new Arg("password", user.password),
				new Arg("restaurant_id", restaurantId),
				new Arg("dish_id", dishId),
				new Arg("crumb_id", crumbId));
	}
	
	public void Unfollow(User user, String userId, APIListener listener) {
		ExecuteAPI api = new ExecuteAPI(listener, "unfollow");
		api.execute(new Arg("fb_token", user.fb_token), 
				new Arg("username", user.username),
				new Arg("password", user.password),
				new Arg("user_id", userId));
	}
	
	public void AddRestaurantToFridge(User user, Place restaurant, APIListener listener) {
		ExecuteAPI api = new ExecuteAPI(listener, "add_restaurant_to_fridge");
		api.execute(new Arg("fb_token", user.fb_token), 
				new Arg("username", user.username),
				new Arg("password", user.password),
				new Arg("restaurant_google_id", restaurant.getId()),
				new Arg("name", URLEncoder.encode(restaurant.getName()), true),
				new Arg("address", URLEncoder.encode(restaurant.getVicinity()), true),
				new Arg("lat", restaurant.getLatitude().toString()),
				new Arg("lon", restaurant.getLongitude().toString()));
	}
	
	public void AddDishToFridge(User user, Dish dish, APIListener listener) {
		ExecuteAPI api = new ExecuteAPI(listener, "add_dish_to_fridge");
		api.execute(new Arg("fb_token", user.fb_token), 
				new Arg("username", user.username),
				new Arg("password", user.password),
				new Arg("dish_id", new Integer(dish.Id).toString()));
	}
	
	public void CleanupFridge(User user, APIListener listener) {
		ExecuteAPI api = new ExecuteAPI(listener, "cleanup_fridge");
		api.execute(new Arg("fb_token", user.fb_token), 
				new Arg("username", user.username),
				new Arg("password", user.password));
	}
	
	public void RemoveRestaurantFromFridge(User user, Place restaurant, APIListener listener) {
		ExecuteAPI api = new ExecuteAPI(listener, "remove_restaurant_from_fridge");
		api.execute(new Arg("fb_token", user.fb_token), 
				new Arg("username", user.username),
				new Arg("password", user.password),
				new Arg("restaurant_google_id", restaurant.getId()));
	}
	
	public void RemoveDishFromFridge(User user, Dish dish, APIListener listener) {
		ExecuteAPI api = new ExecuteAPI(listener, "remove_dish_from_fridge");
		api.execute(new Arg("fb_token", user.fb_token), 
				new Arg("username", user.username),
				new Arg("password", user.password),
				new Arg("dish_id", new Integer(dish.Id).toString()));
	}
	
	public void GetFridgeRestaurants(String userId, APIListener listener) {
		ExecuteAPI api = new ExecuteAPI(listener, "get_fridge_restaurants");
		api.execute(new Arg("user_id", userId));
	}

	public void GetFridgeDishes(String userId, APIListener listener) {
		ExecuteAPI api = new ExecuteAPI(listener, "get_fridge_dishes");
		api.execute(new Arg("user_id", userId));
	}
	
	/**
	 * Numeric arguments are sent as decimal text: peopleCount 4, isSmoking 0 and isOutside 1
	 * become guests=4, smoking=0 and outdoor=1. The restaurant is identified by getElderexId, not
	 * by getId as in Check_In.
	 */
	public void Add_Booking(User user, Place restaurant, String dateTime, int peopleCount, int isOutside, int isSmoking, APIListener listener) {
		ExecuteAPI api = new ExecuteAPI(listener, "add_booking");
		api.execute(new Arg("fb_token", user.fb_token), 
				new Arg("username", user.username),
				new Arg("password", user.password),
				new Arg("visit_time", dateTime),
				new Arg("guests", new Integer(peopleCount).toString()),
				new Arg("smoking", new Integer(isSmoking).toString()),
				new Arg("outdoor", new Integer(isOutside).toString()),
				new Arg("restaurant_id", new Integer(restaurant.getElderexId()).toString()));
	}
	
	public void Cancel_Booking(User user, Booking booking, APIListener listener) {
		ExecuteAPI api = new ExecuteAPI(listener, "cancel_booking");
		api.execute(new Arg("fb_token", user.fb_token), 
				new Arg("username", user.username),
				new Arg("password", user.password),
				new Arg("booking_id", String.valueOf(booking.BookingID)));
	}
	
	/**
	 * Identifies the restaurant by getElderexId, like Add_Booking.
	 */
	public void Get_Menu(Place restaurant, APIListener listener) {
		ExecuteAPI api = new ExecuteAPI(listener, "get_menu");
		api.execute(new Arg("restaurant_id", new Integer(restaurant.getElderexId()).toString()));
	}
	
	public void Get_Dish(int dishId, APIListener listener) {
		ExecuteAPI api = new ExecuteAPI(listener, "get_dish");
		api.execute(new Arg("id", new Integer(dishId).toString()));
	}

	/**
	 * Does nothing for a null user, so in that case the listener is never called. offset and rows
	 * are sent as decimal text.
	 */
	public void Get_Crumb(User user, int offset, int rows,
			APIListener listener) {
		if(user != null) {
			ExecuteAPI api = new ExecuteAPI(listener, "get_crumb");
			api.execute(new Arg("fb_token", user.fb_token), 
					new Arg("username", user.username),
					new Arg("offset", String.valueOf(offset)),
					new Arg("rows", String.valueOf(rows)),
					new Arg("password", user.password));
		}
	}
	public void Remove_Crumb(User user, int crumbid, APIListener listener) {
		ExecuteAPI api = new ExecuteAPI(listener, "remove_crumb");
		api.execute(new Arg("fb_token", user.fb_token), 
				new Arg("username", user.username),
				new Arg("password", user.password),
				new Arg("crumb_id", new Integer(crumbid).toString()));
	}
	
	public void Report_Crumb(User user, int crumbid, APIListener listener) {
		ExecuteAPI api = new ExecuteAPI(listener, "report_crumb");
		api.execute(new Arg("fb_token", user.fb_token), 
				new Arg("username", user.username),
				new Arg("password", user.password),
				new Arg("crumb_id", new Integer(crumbid).toString()));
	}
	
	public void Get_User(String userID, APIListener listener) {
		ExecuteAPI api = new ExecuteAPI(listener, "get_user");
		api.execute(new Arg("user_id", userID));
	}
	
	/**
	 * Get_People and Search_People both call the get_people script and differ only in the single
	 * field they send, phones or name.
	 */
	public void Get_People(String contacts, APIListener listener) {
		ExecuteAPI api = new ExecuteAPI(listener, "get_people");
		api.execute(new Arg("phones", contacts));
	}
	public void Search_People(String name, APIListener listener) {
		ExecuteAPI api = new ExecuteAPI(listener, "get_people");
		api.execute(new Arg("name", name));
	}
	public void Get_User_Pictures(String userID, APIListener listener) {
		ExecuteAPI api = new ExecuteAPI(listener, "get_user_pictures");
		api.execute(new Arg("user_id", userID));
	}
	/**
	 * The extension check is case-sensitive: only exactly "PNG" compresses as PNG, and any other
	 * value, including "png", compresses as JPEG. A null profile image leaves the picture empty,
	 * and GenerateArgs then omits the picture field.
	 */
	public void Set_User_Avatar(User user, String extension, APIListener listener) {
		String sUserPicture = "";
		if (user.profileImage != null) {
			sUserPicture = ImageLoader.ConverttoBase64(user.profileImage, 
					(extension.equals("PNG")) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG);
		}		
		ExecuteAPI api = new ExecuteAPI(listener, "set_avatar");
		api.execute(new Arg("username", user.username), new Arg("password", user.password),
					new Arg("fb_token", user.fb_token), 
					new Arg("twitter_token", user.tw_token), 
					new Arg("instagram_token", user.inst_token), 
					new Arg("picture", sUserPicture, true),
					new Arg("extension", extension));
	}
	/**
	 * The banner is always compressed and labelled as PNG. A null bitmap sends no picture field.
	 */
	public void Set_User_Banner(User user, Bitmap userBanner, String extension, APIListener listener) {
		String sUserBanner = "";
		if(userBanner != null) {
			sUserBanner = ImageLoader.ConverttoBase64(userBanner, Bitmap.CompressFormat.PNG);
		}
		ExecuteAPI api = new ExecuteAPI(listener, "set_user_banner");
		api.execute(new Arg("username", user.username), new Arg("password", user.password),
					new Arg("fb_token", user.fb_token), 
					new Arg("twitter_token", user.tw_token), 
					new Arg("instagram_token", user.inst_token), 
					new Arg("picture", sUserBanner, true),
					new Arg("extension", "PNG"));
	}
	/**
	 * The extension is compared case-insensitively, so "PNG" and "png" both give PNG data and
	 * anything else gives JPEG. Spaces are stripped from the restaurant id, so "ab 12" becomes
	 * "ab12".
	 */
	public void Upload_Picture(User user, Bitmap picture, String title, String extension, String restaurant, String dish, APIListener listener) {
		String pic = "";
		if(picture != null) {
			pic = ImageLoader.ConverttoBase64(picture, 
					(extension.toLowerCase().equals("png")) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG);
		}
		ExecuteAPI api = new ExecuteAPI(listener, "add_picture");
		api.execute(new Arg("username", user.username), new Arg("password", user.password),
					new Arg("fb_token", user.fb_token), 
					new Arg("twitter_token", user.tw_token), 
					new Arg("instagram_token", user.inst_token), 
					new Arg("restaurant_id", restaurant.replaceAll(" ", "")),
					new Arg("order_id", dish),
					new Arg("caption", title),
					new Arg("extension", extension),
					new Arg("picture", pic, true));
	}
	
	public void Call_Waiter(User user, Place restaurant, int tableId, APIListener listener) {
		ExecuteAPI api = new ExecuteAPI(listener, "call_waiter");
		api.execute(new Arg("fb_token", user.fb_token), 
				new Arg("username", user.username),
				new Arg("password", user.password),
				new Arg("restaurant_id", restaurant.getId()),
				new Arg("table_id", (new Integer(tableId).toString())));
	}
	
	public void Cancel_Waiter_Call(User user, Place restaurant, int tableId, APIListener listener) {
		ExecuteAPI api = new ExecuteAPI(listener, "cancel_waiter_call");
		api.execute(new Arg("fb_token", user.fb_token), 
				new Arg("username", user.username),
				new Arg("password", user.password),
				new Arg("restaurant_id", restaurant.getId()),
				new Arg("table_id", (new Integer(tableId).toString())));
	}

	public void Get_Chats(User user, APIListener listener) {
		ExecuteAPI api = new ExecuteAPI(listener, "get_chats");
		api.execute(new Arg("fb_token", user.fb_token), 
				new Arg("username", user.username),
				new Arg("password", user.password));
	}
	
	/**
	 * A null or empty lastMessageId omits last_id from the request entirely.
	 */
	public void Get_Messages(User user, String namelistId, String lastMessageId, APIListener listener) {
		ExecuteAPI api = new ExecuteAPI(listener, "get_messages");
		api.execute(new Arg("fb_token", user.fb_token), 
				new Arg("username", user.username),
				new Arg("password", user.password),
				new Arg("receiver_id", namelistId),
				new Arg("last_id", lastMessageId));
	}
	
	/**
	 * is_image is sent as Y or N. image_string is URL-encoded first, and an empty one stays empty
	 * and is dropped by GenerateArgs.
	 */
	public void Send_Message(User user, Message message, APIListener listener) {
		ExecuteAPI api = new ExecuteAPI(listener, "send_message");
		api.execute(new Arg("fb_token", user.fb_token), 
				new Arg("username", user.username),
				new Arg("password", user.password),
				new Arg("receiver_id", message.getReceiverId()),
				new Arg("body", message.getBody()),
				new Arg("is_image", (message.isImage() ? "Y" : "N")),
				new Arg("image_string", URLEncoder.encode(message.getImageString()), true));
	}
	
	/**
	 * Protected hook between doInBackground and the connection code. A subclass can override it to
	 * supply the reply text, and whatever it returns goes through the same JSON parsing.
	 */
	protected String getJSON(String url, String params) {
		return getUrlContents(url, params);
	}
	
	/**
	 * Sends params as the POST body to theUrl and returns the reply, with each line ended by "\n".
	 * Any exception is printed and swallowed, including the IOException HttpURLConnection raises
	 * when reading a 4xx or 5xx reply, leaving whatever was read so far, usually "".
	 */
	private String getUrlContents(String theUrl, String params) {
	    StringBuilder content = new StringBuilder();
	    // The parameters carry passwords and tokens, so only the URL is logged
	    System.out.println("REQUEST " + theUrl);
	    try
	    {
	        URL url = new URL(theUrl);
	        HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
	        urlConnection.setDoInput(true);
	        urlConnection.setRequestMethod("POST");
	        urlConnection.setDoOutput(true);
	        // Both the header and the body use params.getBytes() with the platform default
	        // charset, so the declared length matches the bytes written below.
	        urlConnection.setRequestProperty("Content-Length", Integer.toString(params.getBytes().length));
	        urlConnection.connect();
	        DataOutputStream wr = new DataOutputStream (urlConnection.getOutputStream ());
	        wr.write( params.getBytes());
	        wr.flush ();
	        wr.close ();

	        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
	        
	        String line;
	        while ((line = bufferedReader.readLine()) != null) 
	        {
	          // readLine strips line terminators, so each line gets "\n" back; the trailing
	          // newline does not disturb the JSON parser.
	          content.append(line + "\n");
	        }
	        bufferedReader.close();
	    }
	    catch (Exception e)
	    {
	        e.printStackTrace();
	    }
	    return content.toString();
	}
	
	private String getHttpResponce(String method, Arg... args) {
		StringBuilder responce = new StringBuilder();
		StringBuilder url = new StringBuilder(ENDPOINT + "/" + method + ".php");
		
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		for(int i = 0; i < args.length; i++) {
			nameValuePairs.add(new BasicNameValuePair(args[i].Name, args[i].Value));
		}
		
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(url.toString());
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpClient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
			String responseLine;
			while ((responseLine = reader.readLine()) != null) {
				responce.append(responseLine + "\n");
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return responce.toString();
	}
	
	/**
	 * Joins args into a form query string, skipping null or empty values. Values not marked
	 * preSafe have whitespace runs collapsed to one space, are form-encoded, and then have "+"
	 * turned into "%20": "New  York" becomes "New York", then "New+York", then "New%20York". A
	 * literal plus is already "%2B" after encoding, so only encoded spaces are rewritten. preSafe
	 * values are appended untouched and must already be encoded by the caller.
	 */
	public String GenerateArgs(Arg... args) {
		StringBuilder str = new StringBuilder();
		for (int i = 0; i < args.length; i++) {
			if(args[i].Value == null || args[i].Value.isEmpty()) 
				continue;
			if (i > 0) {
				str.append("&");
			}
			str.append(args[i].Name + "=");
			if (args[i].preSafe) {
				str.append(args[i].Value);
			} else {
				str.append(URLEncoder.encode(args[i].Value
						.replaceAll("\\s+", " "))
						.replace("+", "%20"));
			}
		}
		return str.toString();
	}
	
	/**
	 * For "login" this yields ENDPOINT followed by "/login.php".
	 */
	public String GenerateUrl(String method) {
		return ENDPOINT + "/" + method + ".php";
	}
	

	/**
	 * Builds a GET-style address carrying the same query string that the POST requests send as
	 * their body, such as GenerateUrl(method) followed by "?a=1&b=2".
	 */
	public String GenerateMethod(String method, Arg... args) {
		return GenerateUrl(method) + "?" + GenerateArgs(args);
	}
	
}
