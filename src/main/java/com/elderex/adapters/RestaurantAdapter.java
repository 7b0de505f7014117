/*
 * Binds each Place to a restaurant row inflated from item_restaurant. It caches the row's child
 * views in a ViewHolder stored as the row's tag, so a recycled row skips the findViewById lookups.
 * getView then fills the name, vicinity, distance and cuisine, and sets the fridge marker, a
 * downloaded picture, the commonalities callout, icon filters, a price icon and five rating stars.
 * setPictureClickListener stores a listener that taps on a row's image area forward to, along with
 * that row's position.
 */
package com.elderex.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elderex.android.R;
import com.elderex.controls.UrlImageView;
import com.elderex.library.Place;
import com.elderex.media.Colorer;
import com.elderex.tools.ImageSize;

import java.util.List;

public class RestaurantAdapter extends ArrayAdapter<Place> {
    /**
     * Context used to get the inflater, resources, drawables and theme colours on every bind.
     */
    Context context;

    public RestaurantAdapter(Context context, int resourceId, List<Place> items) {
        super(context, resourceId, items);
        this.context = context;
    }

    /* private view holder class */
    private class ViewHolder {
        public ProgressBar Progress;
        RelativeLayout imageLayout;
        UrlImageView uivImage;
        TextView txtTitle;
        TextView txtSubTitle;
        TextView txtDistance;
        TextView txtCallout;
        TextView txtEnter;
        TextView txtCuisine;
        ImageView ivPrice, ivSocialLink, ivPromo, ivIsElderex;
        ImageView ivRating[];
        public ImageView ivIsInFridge;
    }


    AdapterView.OnItemClickListener mListener;
    /**
     * Returns this so it can be chained after construction. getView reads the listener when it
     * binds a row, so rows already on screen keep the previous listener until they are bound
     * again.
     */
    public RestaurantAdapter setPictureClickListener(AdapterView.OnItemClickListener listener){
        mListener = listener;
        return this;
    }

    @Override
    @SuppressLint("NewApi")
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        Place rowItem = getItem(position);

        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            // Inflated with a null parent, so layout attributes on the XML root are not resolved
            // against the list.
            convertView = mInflater.inflate(R.layout.item_restaurant, null);
            holder = new ViewHolder();
            holder.txtEnter = (TextView) convertView.findViewById(R.id.enterSymbol);
            holder.txtTitle = (TextView) convertView.findViewById(R.id.title);
            holder.txtSubTitle = (TextView) convertView.findViewById(R.id.subtitle);
            holder.txtDistance = (TextView) convertView.findViewById(R.id.distance);
            holder.Progress = (ProgressBar) convertView.findViewById(R.id.progress);
            holder.txtCuisine = (TextView) convertView.findViewById(R.id.tv_cuisine);
            holder.txtCallout = (TextView) convertView.findViewById(R.id.tv_callout);
            holder.uivImage = (UrlImageView) convertView.findViewById(R.id.uiv_image);
            holder.ivPromo = (ImageView) convertView.findViewById(R.id.iv_promotions);
            holder.ivSocialLink = (ImageView) convertView.findViewById(R.id.iv_social_links);
            holder.ivPrice = (ImageView) convertView.findViewById(R.id.iv_price);
            holder.ivIsElderex = (ImageView) convertView.findViewById(R.id.iv_elderex);
            holder.ivIsInFridge = (ImageView)convertView.findViewById(R.id.iv_inFridge);
            // The five stars are kept in display order so that star i can be greyed by comparing
            // it with the score.
            holder.ivRating = new ImageView[5];
            holder.ivRating[0] = (ImageView) convertView.findViewById(R.id.SquareImageView001);
            holder.ivRating[1] = (ImageView) convertView.findViewById(R.id.SquareImageView002);
            holder.ivRating[2] = (ImageView) convertView.findViewById(R.id.SquareImageView003);
            holder.ivRating[3] = (ImageView) convertView.findViewById(R.id.SquareImageView004);
            holder.ivRating[4] = (ImageView) convertView.findViewById(R.id.squareImageView005);
            holder.imageLayout = (RelativeLayout) convertView.findViewById(R.id.rl_image);

                // The holder is stored as the tag so that a recycled convertView reuses these
                // references on the else branch.
                convertView.setTag(holder);
        }
        else
            holder = (ViewHolder) convertView.getTag();

        holder.txtTitle.setText(rowItem.getName());
            holder.txtSubTitle.setText(rowItem.getVicinity());
            holder.txtDistance.setText(rowItem.getStringDistance());
        // Cuisine text is chosen in this order: a non-empty tag list joined with ", "
        // (["Thai","Vegan"] gives "Thai, Vegan"), then the plain cuisine string, then an empty
        // string. Clearing the text keeps a recycled row from showing the previous restaurant's
        // cuisine.
        if (rowItem.CuisineTags != null && rowItem.CuisineTags.size() != 0)
            holder.txtCuisine.setText(TextUtils.join(", ", rowItem.CuisineTags));
        else if (!rowItem.getCuisine().isEmpty())
            holder.txtCuisine.setText(rowItem.getCuisine());
        else
            holder.txtCuisine.setText("");

            // This view is null-checked because the inflated layout may not contain it. It is
            // hidden with INVISIBLE rather than GONE, so the row keeps its spacing either way.
            if(holder.ivIsInFridge != null) {
                holder.ivIsInFridge.setVisibility(rowItem.InFridge ? View.VISIBLE : View.INVISIBLE);
                holder.ivIsInFridge.setColorFilter(Colorer.c(context, R.color.neebbletheme_color), PorterDuff.Mode.SRC_ATOP);
            }

        // The download URL gets "&width=128" appended, and the progress bar is passed to the
        // download along with the cache type.
        if (rowItem.getRestaurantImageUrl() != null && !rowItem.getRestaurantImageUrl().isEmpty())
            holder.uivImage.downloadImage(rowItem.getRestaurantImageUrl() + "&width=128", holder.Progress, ImageSize.TYPE_IMAGE_CACHE);
        else
        {
            // With no URL, the spinner is hidden and the bitmap cleared, so a recycled row does
            // not keep another restaurant's picture.
            holder.Progress.setVisibility(View.GONE);
                holder.uivImage.setImageBitmap(null);
        }

        holder.txtCallout.setText(String.valueOf(rowItem.Commonalities));
        // The callout background is callout_new when NewCommonalities is positive and callout_old
        // otherwise.
        Drawable calloutdrawable = context.getResources().getDrawable(rowItem.NewCommonalities > 0 ? R.drawable.callout_new : R.drawable.callout_old);
        // setBackground exists only from API 16; older devices use setBackgroundDrawable. The
        // NewApi lint suppression on getView covers this branch.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            holder.txtCallout.setBackgroundDrawable(calloutdrawable);
        else
            holder.txtCallout.setBackground(calloutdrawable);
        // The count is hidden when it is zero, but INVISIBLE keeps its space in the layout.
        holder.txtCallout.setVisibility(rowItem.Commonalities != 0 ? View.VISIBLE : View.INVISIBLE);
        // A null filter is passed explicitly so that a recycled row drops the black-and-white
        // filter a previous item may have set.
        holder.ivSocialLink.setColorFilter(rowItem.Commonalities != 0 ? null : Colorer.getBWColorFilter(1));
        holder.ivPromo.setColorFilter(!rowItem.hasPromotions() ? Colorer.LightGreyFilter : null);
        holder.ivIsElderex.setVisibility(rowItem.isElderexRestaurant() ? View.VISIBLE : View.INVISIBLE);

        // Price 1 shows the low icon and 3 the high icon; 2, 0 and any other value fall to the
        // medium icon.
        switch (rowItem.getPrice()) {
            case 1:
                holder.ivPrice.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_low_price));
                break;
            case 3:
                holder.ivPrice.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_high_price));
                break;
            default:
                holder.ivPrice.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_medium_price));
                break;
        }

        // A star is greyed when score <= i. With score 3, stars 0 to 2 stay coloured and stars 3
        // and 4 are grey; a score of 0 or less greys all five.
        for (int i = 0; i < 5; i++) {
            holder.ivRating[i].setColorFilter(rowItem.score <= i ? Colorer.LightGreyFilter : null);
        }

        // The listener and position are copied into finals for the anonymous class. The callback
        // receives a null parent and id 0, so receivers can rely only on the view and position.
        final AdapterView.OnItemClickListener tempListener = mListener;
        final int pos = position;
        holder.imageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(tempListener != null)
                    tempListener.onItemClick(null, v, pos, 0);
            }
        });

        return convertView;
    }

    /**
     * Tints the given image light grey with SRC_ATOP, which keeps the image's own shape and alpha.
     */
    private void setNullImage(ImageView image) {
        image.setColorFilter(Colorer.c(image.getContext(), R.color.light_gray), PorterDuff.Mode.SRC_ATOP);
    }
}
