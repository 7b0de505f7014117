/*
 * Renders a list of Promotion objects as rows showing title, description, distance, remaining
 * count and expiry. getView inflates item_promotion only when no recycled row is given and caches
 * its text views as tags. It then fills them from the promotion at that position, using the locale
 * date and time formats built in the constructor.
 */
package com.elderex.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elderex.android.R;
import com.elderex.library.Promotion;
import com.elderex.tools.DateUtils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class PromotionAdapter extends BaseAdapter {
	private List<Promotion> items = new ArrayList<Promotion>();
	
	private Context context;
	private LayoutInflater inflater;
	private DateFormat dateFormat;
	private DateFormat timeFormat;
	
	public PromotionAdapter(Context context, List<Promotion> items) {
		// The list reference is kept as given, so changes made to it show after
		// notifyDataSetChanged.
		this.items = items;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		dateFormat = android.text.format.DateFormat.getDateFormat(context);
		timeFormat = android.text.format.DateFormat.getTimeFormat(context);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int i) {
		return items.get(i);
	}

	@Override
	public long getItemId(int i) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int i, View v, ViewGroup viewGroup) {
		View rowView=v;
		//get ui references and put in tag
		if (rowView==null) {
			rowView=inflater.inflate(R.layout.item_promotion, viewGroup, false);
			rowView.setTag(R.id.title, rowView.findViewById(R.id.title));
			rowView.setTag(R.id.restaurant, rowView.findViewById(R.id.restaurant));
			rowView.setTag(R.id.distance, rowView.findViewById(R.id.distance));
			rowView.setTag(R.id.remaining, rowView.findViewById(R.id.remaining));
			rowView.setTag(R.id.expiry_date, rowView.findViewById(R.id.expiry_date));
		}
		//fill data from items
		TextView title = (TextView) rowView.getTag(R.id.title);
		TextView restaurant = (TextView) rowView.getTag(R.id.restaurant);
		TextView distance = (TextView) rowView.getTag(R.id.distance);
		TextView remaining = (TextView) rowView.getTag(R.id.remaining);
		TextView expiry = (TextView) rowView.getTag(R.id.expiry_date);
		
		Promotion item = (Promotion) getItem(i);
		title.setText(item.Title);
		restaurant.setText(item.Description);
		restaurant.setEllipsize(TextUtils.TruncateAt.END);
		restaurant.setSingleLine(true);
		
		// The # before the point makes the leading digit optional: 2.36 prints "2.4" and 0.5
		// prints ".5".
		DecimalFormat sf = new DecimalFormat("#.0");
		distance.setText(sf.format(item.Distance) + " " + "miles");
		
		// A Remaining of -1 shows the unlimited text; any other value shows as the number followed
		// by the remaining string.
		if (item.Remaining != -1)
			remaining.setText(String.valueOf(item.Remaining) + " " + context.getResources().getText(R.string.remaining));
		else
			remaining.setText(R.string.unlimited);
		
		// A count of exactly 0 hides the text while keeping its space.
		remaining.setVisibility(item.Remaining==0?View.INVISIBLE:View.VISIBLE);
				
		String dateString;
		// An expiry falling today shows only the time; any other day shows only the date.
		boolean isToday = DateUtils.isToday(item.Expiry);
		if (!isToday)
			dateString = dateFormat.format(item.Expiry);
		else 
			dateString = timeFormat.format(item.Expiry);
		expiry.setText(context.getResources().getText(R.string.expiry) + ": " + dateString);
		
		
		// Unlimited promotions show the remaining text in dark green and limited ones in the
		// orange theme colour; every other field uses dark grey.
		int color=context.getResources().getColor(item.Remaining==-1?android.R.color.holo_green_dark:R.color.orangetheme);
		int mcolor=context.getResources().getColor(R.color.darkgrey);
		remaining.setTextColor(color);
		title.setTextColor(mcolor);
		expiry.setTextColor(mcolor);
		restaurant.setTextColor(mcolor);
		distance.setTextColor(mcolor);
		return rowView;
	}
}
