/*
 * Holds one restaurant promotion. Initialise fills the display fields, and Details adds quantity
 * limits, dish restrictions and vouchers.
 */
package com.elderex.library;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class Promotion implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public String Title, RestaurantId, RestaurantName, Description;
	public int ID, Remaining, DishId;
	public double Distance;
	public Date Expiry;
	public Details Detail = new Details();
	
	/**
	 * ID, DishId and Description keep their defaults here. The caller sets them afterwards when
	 * needed.
	 */
	public static Promotion Initialise(String t, String venueId, String venue, double distance, int remaining, Date expiry) {
		Promotion p = new Promotion();
		p.Title = t;
		p.RestaurantId = venueId;
		p.RestaurantName = venue;
		p.Distance = distance;
		p.Remaining = remaining;
		p.Expiry = expiry;
		return p;
	}
	
	public interface IPromotions {
		public List<Promotion> getPromotions();
	}
	
	/**
	 * An inner non-static class, so each Details refers to its Promotion, and both serialize
	 * together.
	 */
	public class Details implements Serializable {
		public int MaxQuantity;
		public int MinQuantity;
		public boolean ExclusiveToDishes;
		public int[] ExclusiveDishIds;
		public String Description;
		public Voucher[] Vouchers;
	}
}
