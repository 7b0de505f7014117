/*
 * Renders a list of strings as spinner rows that subclasses restyle through two abstract hooks,
 * one for the collapsed view and one for the drop-down list. getView and getDropDownView follow
 * the same path. Each reuses the recycled row or inflates item_spinner, then wraps the item in a
 * SpannableString and passes it to its hook. If the hook returns a span, that span is applied in
 * dark grey, and then an overridable setup method runs.
 */
package com.elderex.adapters;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elderex.android.R;

import java.util.List;

public abstract class AdvSpinnerAdapter extends ArrayAdapter<String> {
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
	
		View view = convertView;
		
		if(view == null) {
			final LayoutInflater layoutInflater 
				= (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = layoutInflater.inflate(R.layout.item_spinner, parent, false);
		}
		
		Spanned spanned = new SpannableString(getItem(position));
		// A null result skips the text, colour and setup steps, so a recycled row keeps whatever
		// it showed before.
		spanned = OnAmendTextView(spanned);
		
		if(spanned != null) {
			final TextView tv = (TextView)view.findViewById(R.id.text1);
			tv.setTextColor(_context.getResources().getColor(R.color.darkgrey));
			tv.setText(spanned);
			
			// Runs after the text and colour are set, so an override can change either one. It is
			// not called when the hook returned null.
			setupTextView(tv);
		}
		
		return view;
	}
	
	@Override
	public View getDropDownView(final int position, View convertView, ViewGroup parent) {
	
		View view = convertView;
		
		if(view == null) {
			final LayoutInflater layoutInflater 
				= (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = layoutInflater.inflate(R.layout.item_spinner, parent, false);
		}
		
		Spanned spanned = new SpannableString(getItem(position));
		spanned = OnAmendTextDropDownView(spanned);
		
		if(spanned != null) {
			final TextView tv = (TextView)view.findViewById(R.id.text1);
			tv.setTextColor(_context.getResources().getColor(R.color.darkgrey));
			tv.setText(spanned);
			
			setupDropDownTextView(tv);
		}
		
		return view;
	}
	
	/**
	 * Empty by default. Override it to adjust the collapsed row's TextView.
	 */
	public void setupTextView(final TextView textview) {
		
	}
	
	public void setupDropDownTextView(final TextView textview) {
		
	}
	
	private Context _context;
	
	public AdvSpinnerAdapter(Context context, List<String> objects) {
		
		// Both view methods here inflate item_spinner themselves, so they never use this layout.
		super(context,
				android.R.layout.simple_dropdown_item_1line,
				objects);
		
		_context = context;
		
	}
	
	public abstract Spanned OnAmendTextView(Spanned spanned);
	
	public abstract Spanned OnAmendTextDropDownView(Spanned spanned);
	
}
