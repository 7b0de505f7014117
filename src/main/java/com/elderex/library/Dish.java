package com.elderex.library;

import com.elderex.tools.CommonalityHelper;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an element on a virtual menu in the elderex library.
 */
public class Dish implements Promotion.IPromotions, Serializable {

	/**
	 * Sets only these fields; Id stays 0 and the lists start empty.
	 */
	public static Dish Instantiate(String name, double cost, double acorniCost, int rating,
	                               String section) {
		Dish v = new Dish();
		v.Name = name;
		v.Cost = cost;
		v.AcorniCost = acorniCost;
		v.Rating = rating;
		v.Section = section;

		return v;
	}

	/**
	 * This is the url for the image of the dish
	 */
	public String ImageUrl = "";

	/**
	 * The name for the dish being described.
	 */
	public String Name = "";

	/**
	 * The ID of the dish or sub-type
	 */
	public int Id = 0;

	/**
	 * The physical currency cost for the dish
	 */
	public double Cost = 0;

	/**
	 * Rating out of five
	 */
	public int Rating = 0;

	/**
	 * This is true if there are any promotions associated with the Dish
	 */
	public Boolean IsPromotion = false;
	/**
	 * Indicates if the Dish has any commonalities. ie it may have been neebbled, reviewed, etc
	 */
	public int Commonalities = 0;
	/**
	 * This is the number of new commonalities on this dish.
	 */
	public int NewCommonalities = 0;
	/**
	 * This is a list of dietary tags that are associated with this dish
	 */
	public List<String> DietTags = new ArrayList<String>();

	/**
	 * The description for the Dish being described
	 */
	public String Description = "";

	public String Promotion = "";

	/**
	 * The current menu section that the Dish belongs to
	 */
	public String Section = "";

	/**
	 * The price (in Acornis) associated with the Dish
	 */
	public double AcorniCost = 0;

	/**
	 * List of reviews for the Dish being described
	 */
	public List<Review> reviews = new ArrayList<Review>();

	/**
	 * List of promotions for the Dish
	 */
	public List<Promotion> promos = new ArrayList<Promotion>();

	/**
	 * The list of commonalities for the Dish being described
	 */
	public List<Commonality> commos = new ArrayList<Commonality>();

	/**
	 * The list of user ids that have neebbled on the Dish being described
	 */
	public List<String> Neebbles = new ArrayList<String>();

	public List<String> FridgeIDs = new ArrayList<String>();

	/**
	 * The number of times the Dish has been ordered
	 */
	public int count = 0;

	/**
	 * Indicates if the Dish is sitting in my fridge
	 */
	public Boolean InFridge = false;
	/**
	 * The id for the google Place object that is associated with the Dish being described
	 */
	public String ResturantId = "";


	/**
	 * The name of the place that the Dish is associated with
	 */
	public String ResturantName = "";

	public String Currency = "";

	/**
	 * Defaults to false until a parse or caller sets it.
	 */
	private boolean inStock;

	/**
	 * Returns true if the dish is in stock and false otherwise.
	 *
	 * @return True if it is in stock, false otherwise
	 */
	public boolean isInStock() {
		return this.inStock;
	}

	public void setInStock(boolean inStock) {
		this.inStock = inStock;
	}

	@Override
	public List<Promotion> getPromotions() {
		return this.promos;
	}

	@SuppressWarnings("unused")
	public int elderexCount() {
		return Neebbles.size();
	}

	@SuppressWarnings("unused")
	public int fridgeCount() {
		return FridgeIDs.size();
	}

	/**
	 * UserData.getUser() must return a user here.
	 */
	@SuppressWarnings("unused")
	public boolean isNeebbled() {
		return Neebbles.contains(UserData.getUser().userid);
	}

	/**
	 * reviews, promotions, likes and fridges arrays are required, as are each review's last_name
	 * and each promotion's headline and end_date. A missing one logs a JSONException and the
	 * method returns null. User.self must be set.
	 */
	public static Dish jsonToDish(JSONObject json) {
		try {
			Dish result = new Dish();
			result.Id = json.optInt("id");
			// Score is truncated, so 4.7 gives 4. A missing score is NaN, which casts to 0.
			result.Rating = (int) json.optDouble("score");
			if (json.has("price")) {
				result.Cost = json.getDouble("price");
			}
			result.Name = json.optString("name", "");
			result.ResturantId = json.optString("google_id");
			result.Section = json.optString("category", "");
			result.ResturantName = json.optString("restaurant_name", "");
			// Always adds one tag, which is "" when diet is absent.
			result.DietTags.add(json.optString("diet"));
			result.Description = json.optString("description", "");
			// Only in_stock 1 counts as in stock; a missing value gives 0.
			result.setInStock((json.optInt("in_stock") == 1));
			result.Currency = json.optString("currency", "");
			if (!"".equals(json.optString("image", ""))) {
				result.ImageUrl = RestAPI.ENDPOINT + json.getString("image");
			}
			JSONArray revs = json.getJSONArray("reviews");
			for (int i = 0; i < revs.length(); i++) {
				Review rev = new Review();
				rev.UserId = revs.optJSONObject(i).optString("id");
				if (!"".equals(revs.getJSONObject(i).optString("image", ""))) {
					rev.UserImageUrl = RestAPI.ENDPOINT + revs.getJSONObject(i).optString("image");
				}
				rev.UserName =
						(revs.getJSONObject(i).optString("first_name") + " " + revs.getJSONObject(i).getString("last_name"));
				rev.Title = revs.getJSONObject(i).optString("headline");
				rev.Review = revs.getJSONObject(i).optString("body");
				rev.Rating = revs.getJSONObject(i).optInt("rating");

				result.reviews.add(rev);
			}
			JSONArray promos = json.getJSONArray("promotions");
			for (int i = 0; i < promos.length(); i++) {
				Promotion promo = new Promotion();
				promo.RestaurantId = result.ResturantId;
				promo.RestaurantName = result.ResturantName;
				promo.DishId = result.Id;
				promo.Title = promos.getJSONObject(i).getString("headline");
				promo.Description = promos.getJSONObject(i).optString("body");
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// An unparseable end_date leaves Expiry null, but the promotion is still added.
				try {
					promo.Expiry = df.parse(promos.getJSONObject(i).getString("end_date"));
				} catch (ParseException e) {
					e.printStackTrace();
				}


				result.promos.add(promo);
			}
			result.IsPromotion = result.promos.size() > 0;
			JSONArray likes = json.getJSONArray("likes");
			for (int i = 0; i < likes.length(); i++) {
				result.Neebbles.add(likes.getString(i));
			}
			JSONArray fridges = json.getJSONArray("fridges");
			for (int i = 0; i < fridges.length(); i++) {
				result.FridgeIDs.add(fridges.getString(i));
				if (fridges.getString(i).equals(User.self.userid)) {
					result.InFridge = true;
				}
			}
			// Called last, once reviews, promotions, likes and fridges are filled in.
			CommonalityHelper.setCommonalities(result);

			return result;
		} catch (JSONException ex) {
			Logger.getLogger(Dish.class.getName()).log(Level.SEVERE, null, ex);
		}
		return null;

	}

	/**
	 * Matches on Id and ResturantId, where two null ResturantIds count as equal. A non-Dish falls
	 * back to identity.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof Dish) {
			return ((Dish) o).Id == Id && (ResturantId == null ? ((Dish) o).ResturantId == null
					: ResturantId.equals(((Dish) o).ResturantId));
		}
		return super.equals(o);
	}
}
