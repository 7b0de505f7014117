/*
 * Models a restaurant as received from the server. jsonToPlace fills it from a JSON object,
 * including its reviews, promotions, likes and fridge membership, and returns null when a required
 * key is missing. A reduced form (id, icon, name, vicinity, coordinates, distance and promotion
 * flag) round-trips as a flat string through toParcebleString and fromString. The class is
 * Serializable, so places can sit in the offline cache, and it exposes its promotions through
 * IPromotions.
 */
package com.elderex.library;

import com.google.android.gms.maps.model.Marker;
import com.elderex.tools.CommonalityHelper;
import com.elderex.tools.MathOps;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Place implements Promotion.IPromotions, Serializable {

	private String id = "";
	private Integer elderex_id = 0;
	private Integer price = 2;
	private String icon = "";
	private String name = "";
	private String cuisine = "";
	private String vicinity = "";
	private Double latitude = 0d;
	private Double longitude = 0d;
	private Double distance = 0d;
	private String stringDistance = "";
	private Marker marker;
	private boolean hasPromotion;
	private String RestaurantImageUrl = "";
	private String description = "";
	public List<Review> reviews = new ArrayList<Review>();
	public List<Promotion> promos = new ArrayList<Promotion>();
	public List<Commonality> commos = new ArrayList<Commonality>();
	public List<String> CuisineTags = new ArrayList<String>();
	/**
	 * User ids of those who liked the place. elderexCount and isNeebbled read this list.
	 */
	public List<String> Neebbles = new ArrayList<String>();
	/**
	 * User ids whose fridge holds the place. jsonToPlace sets InFridge when the current user's id
	 * is among them.
	 */
	public List<String> FridgeIDs = new ArrayList<String>();
	public int score = 3;
	public String GoogleId = "";
	public int Commonalities = 0;
	public int NewCommonalities = 0;
	public boolean InFridge = false;
	public String PhoneNumber = "";
	public String OpeningTimes = "";
	public String ClosureTimes = "";
	
	public int elderexCount() {
		return (Neebbles == null? 0 : Neebbles.size());
	}
	
	public int fridgeCount() {
		return FridgeIDs.size();
	}
	
	public boolean isNeebbled() {
		return (Neebbles == null? false : Neebbles.contains(UserData.getUser().userid));
	}
	
	private boolean isElderexResturant = false;
	
	public void setElderexResturant(boolean isElderexResturant) {
		this.isElderexResturant = isElderexResturant;
	}

	//Characteristics
	public boolean booking_outdoor = false;
	public boolean booking_indoor = false;
	public boolean booking_non_smoking = false;
	public boolean booking_smoking = false;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public Marker getMarker() {
		return marker;
	}

	public void setMarker(Marker marker) {
		this.marker = marker;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVicinity() {
		return vicinity;
	}

	public void setVicinity(String vicinity) {
		this.vicinity = vicinity;
	}

	/**
	 * Keys read with get (lat, lon, id, reviews, promotions, likes, fridges, and per-item review
	 * and promotion fields) are required. Any missing one throws JSONException, which is logged,
	 * and the method returns null. Keys read with opt fall back to defaults.
	 */
	public static Place jsonToPlace(JSONObject json) {
		Place place = new Place();
		try {
			place.setLatitude(json.getDouble("lat"));
			place.setLongitude(json.getDouble("lon"));
			
			place.setVicinity(json.optString("address", ""));
			place.setId(json.optString("google_id", ""));
			place.setDescription(json.optString("description", ""));
			place.GoogleId = json.optString("google_id", "");
			place.setCuisine(json.optString("cuisine", ""));
			// A score of 3.5 rounds to 4. A missing score gives 3.
			place.score = (int) Math.round(json.optDouble("score", 3));
			place.price = json.optInt("price_range", 2);
			// A price range of 0 is treated like a missing one and becomes 2.
			if(place.price == 0) place.price = 2;
			
			place.setElderexId(json.getInt("id"));
			place.setName(json.optString("name", ""));
			place.setElderexResturant(json.optString("is_elderex","").equals("Y"));
			place.OpeningTimes = json.optString("opening", "");
			place.ClosureTimes = json.optString("closure", "");
			// Eight-character times such as 18:30:00 are cut to 18:30. Other lengths stay as sent.
			if(place.OpeningTimes.length() == 8) place.OpeningTimes = place.OpeningTimes.substring(0,5);
			if(place.ClosureTimes.length() == 8) place.ClosureTimes = place.ClosureTimes.substring(0,5);
			place.PhoneNumber = json.optString("phone","");
			
			// The server sends relative image paths, so RestAPI.ENDPOINT is prefixed. An empty
			// image leaves the URL empty.
			if(!"".equals(json.optString("image", ""))) place.RestaurantImageUrl = RestAPI.ENDPOINT + json.getString("image");
			
			JSONArray revs = json.getJSONArray("reviews");
			for(int i = 0; i < revs.length(); i++) {
				Review r = new Review();
				r.UserId = revs.optJSONObject(i).getString("user_id");
				if(!"".equals(revs.getJSONObject(i).optString("image", ""))) r.UserImageUrl = RestAPI.ENDPOINT + revs.getJSONObject(i).optString("image");
				r.UserName = revs.getJSONObject(i).getString("first_name") + " " + revs.getJSONObject(i).getString("last_name");
				r.Title = revs.getJSONObject(i).getString("headline");
				r.Review = revs.getJSONObject(i).getString("body");
				r.Rating = revs.getJSONObject(i).getInt("rating");
				r.DisplayName = revs.getJSONObject(i).optString("displayname");
				place.reviews.add(r);
			}
			
			JSONArray promos = json.getJSONArray("promotions");
			for(int i = 0; i < promos.length(); i++) {
				Promotion promo = new Promotion();
				// Promotions carry the Google id as their restaurant id, not the numeric server
				// id.
				promo.RestaurantId = place.GoogleId;
				promo.RestaurantName = place.getName();
				promo.DishId = promos.getJSONObject(i).getInt("meal_id");
				promo.Title = promos.getJSONObject(i).getString("headline");
				promo.Description = promos.getJSONObject(i).optString("body");
				// Distance is measured in miles from the user's stored position to this place.
				promo.Distance = MathOps.distFrom(UserData.getLatitude(), UserData.getLongitude(), place.getLatitude(), place.getLongitude(), MathOps.eUnits.miles);
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					// A bad end date is printed and leaves Expiry null while the promotion is
					// still added.
					promo.Expiry = df.parse(promos.getJSONObject(i).getString("end_date"));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				place.promos.add(promo);
			}
			
			JSONArray likes = json.getJSONArray("likes");
			place.Neebbles.clear();
			for(int i = 0; i < likes.length(); i++) {
				place.Neebbles.add(likes.getString(i));
			}
			
			JSONArray fridges = json.getJSONArray("fridges");
			place.FridgeIDs.clear();
			for(int i = 0; i < fridges.length(); i++) {
				place.FridgeIDs.add(fridges.getString(i));
				// Matches the current user's id, so User.self must be set before parsing.
				if(fridges.getString(i).equals(User.self.userid)){
					place.InFridge = true;
				}
			}
			
			//Each place may have a list of photos, get the first one.
			if(json.has("photos")){
				JSONArray photo = (JSONArray) json.get("photos");
				if(photo.length()>0){
					String ref = ((JSONObject)photo.get(0)).getString("photo_reference");
					
					RestaurantFinder finder = new RestaurantFinder("YOUR_GOOGLE_API_KEY");
					String url = finder.returnPhoto(ref);
					place.setIcon(url);
				}
			}
			
			// Runs once reviews, promotions, likes and fridges are filled, before the booking
			// attributes are set.
			CommonalityHelper.setCommonalities(place);
		
			//Set Place attributes
			place.booking_outdoor = json.optInt("outdoor") == 1;
			place.booking_indoor = json.optInt("indoor") == 1;
			place.booking_non_smoking = json.optInt("nonsmoking") == 1;
			place.booking_smoking = json.optInt("smoking") == 1;
		} catch (JSONException e) {
			Logger.getLogger(Place.class.getName()).log(Level.SEVERE, null, e);
			return null;
		}
		
		return place;
	}

	@Override
	public String toString() {
		return "Place{" +
				"id=" + id +
				"; icon=" + icon + 
				"; name=" + name + 
				"; latitude=" + latitude + 
				"; longitude=" + longitude + "}";
	}
	
	/**
	 * Writes exactly the keys fromString reads, as "; "-separated key=value pairs. Reviews,
	 * promotions and other lists are not carried.
	 */
	public String toParcebleString() {
		return "id=" + id + 
			"; icon=" + icon + 
			"; name=" + name +
			"; vicinity=" + vicinity +
			"; latitude=" + latitude + 
			"; longitude=" + longitude + 
			"; distance=" + distance +
			"; haspromotion=" + String.valueOf(hasPromotion);
	}
	
	public Double getDistance() {
		return distance;
	}

	public void setDistance(Double distance) {
		this.distance = distance;
	}
	
	/**
	 * Values must not contain "; " or "=", since a value like a?x=1 keeps only a?x. A key with
	 * nothing after "=" maps to an empty string. The latitude, longitude and distance keys must be
	 * present and numeric, or Double.valueOf throws.
	 */
	public static Place fromString(String in) {
		Place p = new Place();
		String[] Fields = in.split("; ");
		Map<String, String> map = new HashMap<String, String>();
		for(int i = 0; i < Fields.length; i++) {
			String[] keyValue = Fields[i].split("=");
			if(keyValue.length>1) map.put(keyValue[0], keyValue[1]);
			else map.put(keyValue[0], "");
		}
		p.setId(map.get("id"));
		p.setIcon(map.get("icon"));
		p.setName(map.get("name"));
		p.setLatitude(Double.valueOf(map.get("latitude")));
		p.setLongitude(Double.valueOf(map.get("longitude")));
		p.setVicinity(map.get("vicinity"));
		p.setDistance(Double.valueOf(map.get("distance")));
		p.setHasPromotion(Boolean.valueOf(map.get("haspromotion")));
		return p;
	}

	@Override
	public List<Promotion> getPromotions() {
		return promos;
	}

	/**
	 * Checks the parsed list, not the hasPromotion flag that fromString sets.
	 */
	public boolean hasPromotions() {
		return (promos != null && promos.size() > 0);
	}

	public void setHasPromotion(boolean hasPromotion) {
		this.hasPromotion = hasPromotion;
	}

	public String getCuisine() {
		return cuisine;
	}

	public void setCuisine(String cuisine) {
		this.cuisine = cuisine;
	}

	public int getElderexId() {
		return elderex_id;
	}

	public void setElderexId(int elderex_id) {
		this.elderex_id = elderex_id;
	}

	public boolean isElderexRestaurant() {
		return isElderexResturant;
	}

	public String getRestaurantImageUrl() {
		return RestaurantImageUrl;
	}

	public void setRestaurantImageUrl(String restaurantImageUrl) {
		RestaurantImageUrl = restaurantImageUrl;
	}

	public String getStringDistance() {
		return stringDistance;
	}

	public void setStringDistance(String stringDistance) {
		this.stringDistance = stringDistance;
	}

	public Integer getPrice() {
		return price;
	}

	public void setPrice(Integer price) {
		this.price = price;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
