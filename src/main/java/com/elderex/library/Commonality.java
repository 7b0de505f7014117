/*
 * Records one user's tie to a dish or restaurant, such as having neebbled, reviewed or stored it,
 * and turns a type code into a localized sentence for display. Equality looks only at the user id,
 * the dish flag and the item of interest.
 */
package com.elderex.library;

import android.content.Context;

import com.elderex.android.R;
import com.elderex.media.Text;

import java.io.Serializable;

/**
 * Represents an Instance of Commonality.
 */
public class Commonality implements Serializable {

	public static final int NEEBBLED = 0;
	public static final int REVIEW = 1;
	public static final int ADDED_TO_FRIDGE = 2;

	private static final long serialVersionUID = 2L;
	public String UserId;

	public String ItemOfInterest;

	public String UserName;

	public String UserImageUrl;

	public boolean IsDish = false;

	/**
	 * Unknown type codes fall through to the neebbled wording, chosen like the others by IsDish.
	 */
	public String getMessage(Context c, int type) {
		String s;
		switch (type) {
			case Commonality.REVIEW:
				s = Text.t(c, IsDish ? R.string.rated_this_dish : R.string.rated_this_restaurant);
				break;
			case Commonality.ADDED_TO_FRIDGE:
				s = Text.t(c, R.string.has_this_in_their_fridge);
				break;
			case Commonality.NEEBBLED:
			default:
				s = Text.t(c, IsDish ? R.string.neebbled_this_dish : R.string.neebbled_this_restaurant);
				break;
		}
		return s;
	}

	/**
	 * The rating that a user gave to this item
	 */
	public int Rating = 3;
	public boolean IsNeebbled = false;
	public boolean IsReviewed = false;
	public boolean IsAddedToFridge = false;

	/**
	 * Skipped by Java serialization, so it is null after an instance is read back.
	 */
	public transient Object Tag;

	@Override
	public boolean equals(Object o) {
		boolean same = false;
		if (o instanceof Commonality) {
			Commonality c = (Commonality) o;
			return c.UserId.equals(UserId) && c.IsDish == IsDish && c.ItemOfInterest.equals(ItemOfInterest);
		}
		return same;
	}
}
