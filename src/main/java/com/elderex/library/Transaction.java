/*
 * Holds one money entry, either a charge or an income, with title, cost, description, user and
 * restaurant ids, and the date stored as text in the default locale's date format.
 */
package com.elderex.library;

import android.content.Context;

import java.text.DateFormat;
import java.util.Date;

public class Transaction {
	
	public CharSequence Title;
	public String Date;
	public double Cost;
	public String Description;
	public eTransactionType Type;
	
	public int UserId;
	public int RestaurantId;
	
	/**
	 * Stores formatted text, not the Date object, so the string depends on the device locale.
	 */
	public void setDate(Context c, Date d){
		DateFormat df = DateFormat.getDateInstance();
		
		Date = df.format(d);
	}

	public enum eTransactionType{
		CHARGE,
		INCOME,
	}
	
	public Transaction() {
		
	}

	/**
	 * Sets every field in one call; the date is formatted last through setDate.
	 */
	public static Transaction Instantiate(Context c, String title, int restaurantId, int userId, double cost, String desc, Date date, eTransactionType type){
		Transaction t = new Transaction();
		t.Title = title;
		t.RestaurantId = restaurantId;
		t.UserId = userId;
		t.Cost = cost;
		t.Description = desc;
		t.Type = type;
		t.setDate(c, date);
		return t;
	}
	
}
