/*
 * Profile of one user: account, social tokens, personal details, counters and cached fridge data.
 * The static self holds the current user. Gson converts it to and from JSON, and transient fields
 * (the bitmap, the fridge lists and the loaded flag) are left out of both Gson and Java
 * serialization. jsonToUser fills a user from server JSON, defaulting missing keys and setting the
 * follow flag from offline data; equals compares by userid.
 */
package com.elderex.library;

import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.elderex.android.ElderexApplication;
import com.elderex.android.R;
import com.elderex.tools.CommonalityHelper;
import com.elderex.tools.Contact;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class User implements Serializable {

	static final long serialVersionUID = 0;

	/**
	 * A single shared instance, changed in place by callers.
	 */
	public static User self = new User();

	public String userid = "";
	public String username = "";
	public String password = "";

	public String tw_token = "";
	public String fb_id = "";
	public String fb_token = "";
	public String inst_token = "";

	public String profilename = "";
	public String firstname = "";
	public String lastname = "";
	public String city = "";
	public String country = "";
	public String email = "";

	public String phone = "";
	public String age = "";
	public String gender = "";
	public String diet = "";

	/**
	 * Transient, so the bitmap is never written with the user and must be set again after loading.
	 */
	public transient Bitmap profileImage = null;
	public transient boolean isExtraInfoLoaded = false;

	public int Followers = 0;
	public int Following = 0;

	public boolean Follow = false;
	public boolean Blocked;

	public int FridgeCount = 0;
	public transient List<Commonality> FridgeCommonalities = new ArrayList<Commonality>();
	public int FridgeNewCommonalities = 0;

	public int NewMessages = 0;

	public transient List<Place> fridgeRestuarant = new ArrayList<Place>();

	public transient List<Dish> fridgeDishes = new ArrayList<Dish>();
	
	public String urlProfilePic = "";
	public String urlBannerPic = "";

	/**
	 * Gson skips transient fields, so the image and the fridge lists are not in the output.
	 */
	public String toJSONString() {
		Gson g = new Gson();
		String json = g.toJson(this);
		return json;
	}

	public static User fromJSONString(String s) {
		Gson g = new Gson();
		return g.fromJson(s, User.class);
	}

	/**
	 * Picks a letter drawable from the first character of the lower-cased name. For example,
	 * "Maria" gives "maria", whose indexOf("m") is 0, so R.drawable.m is used. A null name, an
	 * empty name, or a name that starts with anything outside a to z gets the default icon.
	 */
	public static int getDefaultAvatar(String firstname) {
		int findpos = R.drawable.default_user_icon;

		if (firstname != null) {
			if (firstname.toLowerCase().indexOf("a") == 0) {
				findpos = R.drawable.a;
			} else if (firstname.toLowerCase().indexOf("b") == 0) {
				findpos = R.drawable.b;
			} else if (firstname.toLowerCase().indexOf("c") == 0) {
				findpos = R.drawable.c;
			} else if (firstname.toLowerCase().indexOf("d") == 0) {
				findpos = R.drawable.d;
			} else if (firstname.toLowerCase().indexOf("e") == 0) {
				findpos = R.drawable.e;
			} else if (firstname.toLowerCase().indexOf("f") == 0) {
				findpos = R.drawable.f;
			} else if (firstname.toLowerCase().indexOf("g") == 0) {
				findpos = R.drawable.g;
			} else if (firstname.toLowerCase().indexOf("h") == 0) {
				findpos = R.drawable.h;
			} else if (firstname.toLowerCase().indexOf("i") == 0) {
				findpos = R.drawable.i;
			} else if (firstname.toLowerCase().indexOf("j") == 0) {
				findpos = R.drawable.j;
			} else if (firstname.toLowerCase().indexOf("k") == 0) {
				findpos = R.drawable.k;
			} else if (firstname.toLowerCase().indexOf("l") == 0) {
				findpos = R.drawable.l;
			} else if (firstname.toLowerCase().indexOf("m") == 0) {
				findpos = R.drawable.m;
			} else if (firstname.toLowerCase().indexOf("n") == 0) {
				findpos = R.drawable.n;
			} else if (firstname.toLowerCase().indexOf("o") == 0) {
				findpos = R.drawable.o;
			} else if (firstname.toLowerCase().indexOf("p") == 0) {
				findpos = R.drawable.p;
			} else if (firstname.toLowerCase().indexOf("q") == 0) {
				findpos = R.drawable.q;
			} else if (firstname.toLowerCase().indexOf("r") == 0) {
				findpos = R.drawable.r;
			} else if (firstname.toLowerCase().indexOf("s") == 0) {
				findpos = R.drawable.s;
			} else if (firstname.toLowerCase().indexOf("t") == 0) {
				findpos = R.drawable.t;
			} else if (firstname.toLowerCase().indexOf("u") == 0) {
				findpos = R.drawable.u;
			} else if (firstname.toLowerCase().indexOf("v") == 0) {
				findpos = R.drawable.v;
			} else if (firstname.toLowerCase().indexOf("w") == 0) {
				findpos = R.drawable.w;
			} else if (firstname.toLowerCase().indexOf("x") == 0) {
				findpos = R.drawable.x;
			} else if (firstname.toLowerCase().indexOf("y") == 0) {
				findpos = R.drawable.y;
			} else if (firstname.toLowerCase().indexOf("z") == 0) {
				findpos = R.drawable.z;
			}

		}

		return findpos;
	}

	/**
	 * Uses the display name, so the letter comes from the first name, or from the username when no
	 * full name is set.
	 */
	public int getDefaultAvatar() {
		return getDefaultAvatar(this.getDisplayName());
	}

	public String getFullname() {
		return getFirstname() + " " + getLastname();
	}

	public String getFirstname() {
		// Upper-cases only the first character and leaves the rest as is: "anna" becomes "Anna",
		// "a" becomes "A", and null becomes "".
		return firstname == null ? "" : firstname.length() > 1 ? (firstname.substring(0, 1).toUpperCase() + firstname.substring(1)) : firstname.toUpperCase();
	}

	public String getLastname() {
		return lastname == null ? "" : lastname.length() > 1 ? (lastname.substring(0, 1).toUpperCase() + lastname.substring(1)) : lastname.toUpperCase();
	}

	/**
	 * profilename must be non-null. When it is empty and both names are empty, the result is " "
	 * from getFullname.
	 */
	public String getProfileName() {
		return profilename.isEmpty() ? getFullname() : profilename;
	}

	/**
	 * Returns the raw names without capitalization. It falls back to the username only when the
	 * username contains no "@"; otherwise it returns "".
	 */
	public String getDisplayName() {
		if (firstname != null && lastname != null && !"".equals(firstname) && !"".equals(lastname)) {
			return firstname + " " + lastname;
		} else if (username != null && !"".equals(username) && username.indexOf("@") == -1) {
			return username;
		} else {
			return "";
		}

	}

	/**
	 * For example, city "Leeds" and country "UK" give "Leeds, UK". An empty city gives "UK", and
	 * an empty country gives "Leeds" with no comma.
	 */
	public String getDisplayLocation() {
		String res = "";
		res += city;

		if (!"".equals(res) && country != null && !"".equals(country)) {
			res += ", ";
		}

		res += country;

		return res;
	}

	public User() {

	}

	public Bitmap getImage() {
		return this.profileImage;
	}

	public void setImage(Bitmap img) {
		this.profileImage = img;
	}

	/**
	 * Generic, so a subclass instance is filled in place and returned as its own type. Missing
	 * string keys become "" and missing counts become 0. Image paths get RestAPI.ENDPOINT
	 * prepended after every backslash-slash pair is removed.
	 */
	public static <T extends User> T jsonToUser(JSONObject json, T user) {
		user.userid = json.optString("id", "");
		user.username = json.optString("username", "");
		user.firstname = json.optString("first_name", "");
		user.lastname = json.optString("last_name", "");

		user.city = json.optString("city", "");
		user.country = json.optString("country", "");
		user.email = json.optString("email", "");

		user.phone = json.optString("phone", "");
		user.age = json.optString("age", "");

		user.gender = json.optString("gender", "");
		user.diet = json.optString("diet", "");

		if (!json.optString("image", "").isEmpty()) {
			user.urlProfilePic = RestAPI.ENDPOINT +  json.optString("image", "").replace("\\/", "");
		}
		if (!json.optString("banner", "").isEmpty()) {
			user.urlBannerPic = RestAPI.ENDPOINT +  json.optString("banner", "").replace("\\/", "");
		}

		user.Followers = json.optInt("followers_count");
		user.Following = json.optInt("following_count");

		// Follow is set only when offline data exists; otherwise it keeps its current value, which
		// is false on a new User. Membership is tested with an IDFinder built from the user id.
		if(UserData.getOfflineData(ElderexApplication.getInstance()) != null)
			user.Follow = UserData.getOfflineData(ElderexApplication.getInstance()).following.contains(new CommonalityHelper.IDFinder(user.userid)) ? true : false;

		return user;
	}

	/**
	 * Matches a User or a Contact.SuggestedUser with the same userid; null or any other type gives
	 * false.
	 */
	@Override
	public boolean equals(Object o) {
		boolean same = false;

		if (o != null && o instanceof User) {
			same = this.userid.equals(((User) o).userid); 
		}
		
		if (o != null && o instanceof Contact.SuggestedUser) {
			same = this.userid.equals(((Contact.SuggestedUser) o).userid); 
		}

		return same;
	}
}
