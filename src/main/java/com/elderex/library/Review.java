/*
 * Serializable record of one user's review of a restaurant or dish, with rating, title and text.
 * Equality depends only on UserId and also accepts a CommonalityHelper.IDFinder holding an id.
 */
package com.elderex.library;

import com.elderex.tools.CommonalityHelper;

import java.io.Serializable;

public class Review implements Serializable {

	private static final long serialVersionUID = 1L;

	public String UserId;
	public String UserName;
	public String UserImageUrl;
	
	public String RestaurantId;
	public String DisplayName;

	public int Rating;
	public String Title;
	public String Review;

	public int DishId;
	
	
	public Review() {
		
	}
	
	/**
	 * Fills only the display fields; UserId stays null, and equals needs it to be non-null on the
	 * receiver.
	 */
	public static Review Instansiate(String username, String imageurl, int rating, String title, String review) {
		Review dd = new Review();
		
		dd.UserName = username;
		dd.UserImageUrl = imageurl;
		
		dd.Rating = rating;
		dd.Title = title;
		dd.Review = review;
		
		return dd;
	}
	
	/**
	 * Matches a Review or an IDFinder with the same UserId; any other type, or null, gives false.
	 */
	@Override
	public boolean equals(Object o) {
		boolean same = false;
		
		if (o != null && o instanceof Review) {
			same = this.UserId.equals(((Review) o).UserId);
		}
		
		if (o != null && o instanceof CommonalityHelper.IDFinder) {
			same = this.UserId.equals(((CommonalityHelper.IDFinder) o).id);
		}

		
		return same;
	}
	
	
}
