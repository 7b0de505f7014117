/*
 * Renders rows that show what another user has in common with an item: a downloaded picture, a
 * name, and three optional messages for review, fridge and the neebbled flag. It also shows an
 * optional item text and five rating icons. Each message's visibility follows its own flag. The
 * fridge and neebbled messages get an icon scaled to a 15dp line height. Rows are enabled only
 * when a click listener was supplied. Inflation, message text and resources use fcontext, while
 * ArrayAdapter gets the other context.
 */
package com.elderex.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elderex.android.R;
import com.elderex.controls.CircularImageView;
import com.elderex.library.Commonality;
import com.elderex.library.ElderexDialogs;
import com.elderex.media.Colorer;
import com.elderex.tools.ValueConverter;

import java.util.List;

public final class CommonalityAdapter extends ArrayAdapter<Commonality> {
	private final Context fcontext;
	/**
	 * When false, the item text is set to an empty string, and the view stays visible.
	 */
	private final boolean showItem;
	/**
	 * This class only checks the listener for null; both enablement methods depend on that check.
	 */
	private final ElderexDialogs.OnCommonalityClickedListener clickListener;

	public CommonalityAdapter(final Context context, final int resource,
			final int textViewResourceId, final List<Commonality> objects,
			boolean showItem, Context fcontext,
			ElderexDialogs.OnCommonalityClickedListener clickListener) {

		super(context, resource, textViewResourceId, objects);

		this.showItem = showItem;
		this.fcontext = fcontext;
		this.clickListener = clickListener;
	}

	@Override
	public boolean areAllItemsEnabled() {

		// With no listener, this method and isEnabled both return false, so the list treats every
		// row as not clickable.
		return clickListener != null;
	}

	@Override
	public long getItemId(final int position) {

		return position;
	}

	@Override
	public boolean isEnabled(final int position) {

		return clickListener != null;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup viewGroup) {

		// A fresh row is inflated every time; convertView is not reused.
		View view = null;
		ImageView[] ivRating = new ImageView[5];
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(fcontext);
			view = inflater.inflate(R.layout.item_commonality, viewGroup, false);

			// Each child is stored as a tag keyed by its own id, so the lookups below read the
			// children through getTag.
			view.setTag(R.id.user_pic, view.findViewById(R.id.user_pic));
			view.setTag(R.id.user_name, view.findViewById(R.id.user_name));
			view.setTag(R.id.commonality_message, view.findViewById(R.id.commonality_message));
			view.setTag(R.id.commonality_item, view.findViewById(R.id.commonality_item));
			view.setTag(R.id.tv_infridge, view.findViewById(R.id.tv_infridge));
			view.setTag(R.id.tv_neebbled, view.findViewById(R.id.tv_neebbled));
			view.setTag(R.id.ll_message, view.findViewById(R.id.ll_message));
			view.setTag(R.id.SquareImageView001, view.findViewById(R.id.SquareImageView001));
			view.setTag(R.id.SquareImageView002, view.findViewById(R.id.SquareImageView002));
			view.setTag(R.id.SquareImageView003, view.findViewById(R.id.SquareImageView003));
			view.setTag(R.id.SquareImageView004, view.findViewById(R.id.SquareImageView004));
			view.setTag(R.id.squareImageView005, view.findViewById(R.id.squareImageView005));
		}

		final CircularImageView picture = (CircularImageView) view
				.getTag(R.id.user_pic);
		final TextView name = (TextView) view.getTag(R.id.user_name);
		final TextView ratingMessage = (TextView) view
				.getTag(R.id.commonality_message);
		final TextView elderexMessage = (TextView) view
				.getTag(R.id.tv_neebbled);
		final TextView fridgeMessage = (TextView) view
				.getTag(R.id.tv_infridge);
		final TextView itemOfInterest = (TextView) view
				.getTag(R.id.commonality_item);
		final View ratingLayout = (View) view.getTag(R.id.ll_message);
		ivRating[0] = (ImageView) view.getTag(R.id.SquareImageView001);
		ivRating[1] = (ImageView) view.getTag(R.id.SquareImageView002);
		ivRating[2] = (ImageView) view.getTag(R.id.SquareImageView003);
		ivRating[3] = (ImageView) view.getTag(R.id.SquareImageView004);
		ivRating[4] = (ImageView) view.getTag(R.id.squareImageView005);

		final Commonality item = getItem(position);
		picture.downloadImage(item.UserImageUrl);
		name.setText(item.UserName);

		// The review text and its cleared drawables are set only for reviewed items. Otherwise the
		// whole rating layout is hidden, so stale text cannot show.
		if (item.IsReviewed) {
			ratingMessage.setText(item.getMessage(fcontext, Commonality.REVIEW));
			ratingMessage.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
		ratingLayout.setVisibility(item.IsReviewed ? View.VISIBLE : View.GONE);

		if (item.IsAddedToFridge) {
			fridgeMessage.setText(item.getMessage(fcontext, Commonality.ADDED_TO_FRIDGE));
			
			Drawable icon = fcontext.getResources().getDrawable(R.drawable.ic_fridge);
			// Height is 15dp in pixels, and width is that height times the icon's intrinsic
			// width-to-height ratio. At density 2, a square icon gets 30 by 30 px. Bounds must be
			// set before setCompoundDrawables, which draws using them.
			float trueFontSize = ValueConverter.getPixelFromDp(fcontext, 15.0F);
			float heightToWidthRatio = (float) icon.getIntrinsicWidth() / (float) icon.getIntrinsicHeight();
			icon.setBounds(0, 0, (int) (trueFontSize * heightToWidthRatio), (int) trueFontSize);
			fridgeMessage.setCompoundDrawables(icon, null, null, null);
		}
		// Visibility is set on every call, whatever the flag, so a row without the flag hides the
		// message.
		fridgeMessage.setVisibility(item.IsAddedToFridge ? View.VISIBLE : View.GONE);

		if(item.IsNeebbled) {
			elderexMessage.setText(item.getMessage(fcontext, Commonality.NEEBBLED));
			
			Drawable icon = fcontext.getResources().getDrawable(R.drawable.ic_acorn_highlight);
			float trueFontSize = ValueConverter.getPixelFromDp(fcontext, 15.0F);
			float heightToWidthRatio = (float) icon.getIntrinsicWidth() / (float) icon.getIntrinsicHeight();
			icon.setBounds(0, 0, (int) (trueFontSize * heightToWidthRatio), (int) trueFontSize);
			elderexMessage.setCompoundDrawables(icon, null, null, null);
		}
		elderexMessage.setVisibility(item.IsNeebbled ? View.VISIBLE : View.GONE);

		// Relies on showItem alone, not on whether ItemOfInterest has content.
		itemOfInterest.setText(showItem ? item.ItemOfInterest : "");
		
		// Icon ir is greyed when Rating <= ir. Rating 3 leaves icons 0 to 2 plain and greys 3 and
		// 4. Rating 0 greys all five, and Rating 5 or more greys none. A null filter clears any
		// earlier grey.
		for(int ir = 0; ir < 5; ir++)
			ivRating[ir].setColorFilter(item.Rating <= ir ? Colorer.LightGreyFilter : null);

		return view;
	}

}
