/*
 * Binds Dish objects to list rows through a holder-cached layout and filters them by text and by
 * diet tags. getView fills each row from getItem, which reads FilteredDishes once a filter has
 * published and the list given to the constructor before that. ItemFilter searches the null-free
 * Dishes copy on the filter's worker thread, can narrow the result to chosen diet tags, and
 * publishResults swaps the new list in and refreshes the view. update and updateView redraw only
 * the basket counter and add button of a row that is already bound, after a dish's count changes.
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
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elderex.android.R;
import com.elderex.controls.SquareImageView;
import com.elderex.controls.UrlImageView;
import com.elderex.fragments.DishMenuFragment;
import com.elderex.library.Currency;
import com.elderex.library.Dish;
import com.elderex.media.Colorer;
import com.elderex.tools.ImageSize;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DishAdapter extends ArrayAdapter<Dish> implements Filterable {
    /**
     * Switches the counter rule: in my-dish mode a count of 1 keeps the counter hidden, otherwise
     * any count above 0 shows it.
     */
    private boolean isMyDish;
    Context context;
    /**
     * Null-free copy built by the constructors; the filter always searches this list, never the
     * results of an earlier filter.
     */
    List<Dish> Dishes = null;
    /**
     * Stays null until the first publishResults; from then on getCount and getItem read only this
     * list.
     */
    List<Dish> FilteredDishes = null;
    private ItemFilter mFilter = new ItemFilter();
    private boolean showPrice = true;
    private boolean showAcorniPrice = false;

    /**
     * Captured per row in getView, so setting a new listener only reaches rows bound after the
     * change.
     */
    private AdapterView.OnItemClickListener mAmendBasketListener;

    /**
     * Dishes keeps only the non-null items and is the list the filter searches. The rows shown
     * come from the list passed to super until a filter publishes FilteredDishes.
     */
    public DishAdapter(Context context, List<Dish> items, boolean showPrice) {
        super(context, android.R.layout.simple_dropdown_item_1line, items);
        this.context = context;
        Dishes = new ArrayList<>();
        for (Dish d : items) {
            if (d != null) {
                Dishes.add(d);
            }
        }
        this.showPrice = showPrice;
        this.showAcorniPrice = false;
    }

    /**
     * Array form of the list constructor, with the same null-skipping copy into Dishes.
     */
    public DishAdapter(Context context, Dish[] items, boolean showPrice) {
        super(context, android.R.layout.simple_dropdown_item_1line, items);
        this.context = context;
        Dishes = new ArrayList<>();
        for (Dish d : items) {
            if (d != null) {
                Dishes.add(d);
            }
        }
        this.showPrice = showPrice;
        this.showAcorniPrice = false;
    }

    public DishAdapter setAddAmendBasketClickListener(AdapterView.OnItemClickListener mListener)
    {
        mAmendBasketListener = mListener;
        return this;
    }

    public DishAdapter setIsMyDishAdapter(boolean myDish){
        isMyDish = myDish;
        return this;
    }

    /**
     * Works only on a view that getView has already tagged with a ViewHolder. Example: count 1
     * shows the add button, and shows the counter only outside my-dish mode; count 2 hides the add
     * button.
     */
    public void updateView(View view, Dish dish) {
        ViewHolder holder = (ViewHolder) view.getTag();

        holder.txtAdd.setText( String.valueOf(dish.count));
        holder.ibAdd.setVisibility(dish.count < 2 ? View.VISIBLE : View.INVISIBLE);

        if(isMyDish)
            holder.txtAdd.setVisibility(dish.count <= 1 ? View.INVISIBLE : View.VISIBLE);
        else
            holder.txtAdd.setVisibility(dish.count <= 0 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Unlike updateView, the rule here ignores isMyDish: count 0 shows only the add button and any
     * other count shows only the counter.
     */
    public void update(AdapterView<?> parent, int pos) {
        final Dish dish = getItem(pos);
        // child views are indexed relative to the first visible row
        final View v = parent.getChildAt(pos - parent.getFirstVisiblePosition());
        // A row scrolled out of view has no child, and it is redrawn by getView when it comes
        // back.
        if (v == null) {
            return;
        }
        final ViewHolder holder = (ViewHolder) v.getTag();
        holder.txtAdd.setText(String.valueOf(dish.count));
        holder.ibAdd.setVisibility(dish.count == 0 ? View.VISIBLE : View.INVISIBLE);
        holder.txtAdd.setVisibility(dish.count == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Dish rowItem = getItem(position);
        ViewHolder holder = null;

        // Inflating and finding views happens only for a new row; recycled rows reuse the holder
        // stored in the tag.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.item_dish, null);
            holder = new ViewHolder();
            holder.fl_root_layout = (LinearLayout) convertView.findViewById(R.id.linear_layout);
            holder.txtEnter = (TextView) convertView.findViewById(R.id.enterSymbol);
            holder.txtTitle = (TextView) convertView.findViewById(R.id.title);
            holder.txtSubTitle = (TextView) convertView.findViewById(R.id.subtitle);
            holder.Progress = (ProgressBar) convertView.findViewById(R.id.progress);
            holder.txtCuisine = (TextView) convertView.findViewById(R.id.tv_cuisine);
            holder.txtCallout = (TextView) convertView.findViewById(R.id.tv_callout);
            holder.uivImage = (UrlImageView) convertView.findViewById(R.id.uiv_image);
            holder.noImage = (UrlImageView) convertView.findViewById(R.id.no_image);
            holder.ivPromo = (SquareImageView) convertView.findViewById(R.id.iv_promotions);
            holder.ivSocialLink = (ImageView) convertView.findViewById(R.id.iv_social_links);
            holder.ivPrice = (ImageView) convertView.findViewById(R.id.iv_price);
            holder.ivIsInFridge = (ImageView) convertView.findViewById(R.id.iv_inFridge);
            holder.ivRating = new ImageView[5];
            holder.txtCost = (TextView) convertView.findViewById(R.id.tv_cost);
            holder.txtAcorniCost = (TextView) convertView.findViewById(R.id.tv_acorni_cost);
            holder.ibAdd = (ImageView) convertView.findViewById(R.id.bt_add);
            holder.txtAdd = (TextView) convertView.findViewById(R.id.tv_add);
            holder.FL_Unavailable = (FrameLayout) convertView.findViewById(R.id.fl_unavailable);
            holder.ivRating[0] = (ImageView) convertView.findViewById(R.id.SquareImageView001);
            holder.ivRating[1] = (ImageView) convertView.findViewById(R.id.SquareImageView002);
            holder.ivRating[2] = (ImageView) convertView.findViewById(R.id.SquareImageView003);
            holder.ivRating[3] = (ImageView) convertView.findViewById(R.id.SquareImageView004);
            holder.ivRating[4] = (ImageView) convertView.findViewById(R.id.squareImageView005);
            holder.imageLayout = (RelativeLayout) convertView.findViewById(R.id.rl_image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.txtTitle.setText(rowItem.Name);
        holder.txtSubTitle.setText(rowItem.Description);

        // The section names are compared exactly, so the case must match for a placeholder
        // drawable to be set.
        if ("starter".equals(rowItem.Section))
            holder.noImage.setImageDrawable(context.getResources().getDrawable(R.drawable.starter));
        if ("main".equals(rowItem.Section))
            holder.noImage.setImageDrawable(context.getResources().getDrawable(R.drawable.main));
        if ("side".equals(rowItem.Section))
            holder.noImage.setImageDrawable(context.getResources().getDrawable(R.drawable.side));
        if ("dessert".equals(rowItem.Section))
            holder.noImage.setImageDrawable(context.getResources().getDrawable(R.drawable.dessert));
        if ("drink".equals(rowItem.Section))
            holder.noImage.setImageDrawable(context.getResources().getDrawable(R.drawable.drink));

        if (rowItem.DietTags != null && rowItem.DietTags.size()!=0) {
            holder.txtCuisine.setText(TextUtils.join(", ", rowItem.DietTags));
        } else {
            holder.txtCuisine.setText("");
        }

        // The null check lets the row work with a layout that has no fridge icon.
        if (holder.ivIsInFridge != null) {
            holder.ivIsInFridge.setVisibility(rowItem.InFridge ? View.VISIBLE : View.INVISIBLE);
            holder.ivIsInFridge.setColorFilter(Colorer.c(context, R.color.neebbletheme_color), PorterDuff.Mode.SRC_ATOP);
        }

        // Clearing first keeps a recycled row from showing the previous dish's bitmap while the
        // new one downloads.
        holder.uivImage.setImageBitmap(null);

        if (rowItem.ImageUrl != null && !rowItem.ImageUrl.isEmpty()) {
            // The width parameter is joined with '&', which assumes ImageUrl already carries a
            // query string.
            holder.uivImage.downloadImage(rowItem.ImageUrl + "&width=128", holder.Progress, ImageSize.TYPE_IMAGE_CACHE);
        } else {
            holder.Progress.setVisibility(View.GONE);
            holder.uivImage.setImageBitmap(null);
            holder.uivImage.setVisibility(View.GONE);
        }

        holder.txtCallout.setText(String.valueOf(rowItem.Commonalities));
        Drawable calloutdrawable = context.getResources().getDrawable(rowItem.NewCommonalities > 0 ? R.drawable.callout_new : R.drawable.callout_old);
        // setBackground exists only from Jelly Bean on; the older setBackgroundDrawable covers
        // earlier releases, which is why NewApi is suppressed on this method.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            holder.txtCallout.setBackgroundDrawable(calloutdrawable);
        else
            holder.txtCallout.setBackground(calloutdrawable);

        holder.txtCallout.setVisibility(rowItem.Commonalities != 0 ? View.VISIBLE : View.INVISIBLE);

        // The social icon is drawn in greyscale when there are no commonalities, and the promo
        // icon is greyed out when the dish is not a promotion.
        holder.ivSocialLink.setColorFilter(rowItem.Commonalities != 0 ? null : Colorer.getBWColorFilter(1));
        holder.ivPromo.setColorFilter(rowItem.IsPromotion ? null : Colorer.LightGreyFilter);
        holder.ivPrice.setVisibility(View.GONE);

        holder.ibAdd.setVisibility(View.GONE);

        holder.txtCost.setText(com.elderex.library.Currency.getPrice(rowItem.Cost, rowItem.Currency));
        holder.txtAcorniCost.setText(com.elderex.library.Currency.getAcorni(rowItem.AcorniCost, context));

        // Copied into a final local so the anonymous click listener can use it; the click passes a
        // null parent, this row's position and id 0, and does nothing for out-of-stock dishes.
        final AdapterView.OnItemClickListener tempAmendBasketListener = mAmendBasketListener;

        int color = context.getResources().getColor(R.color.darkgrey);
        holder.ibAdd.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        View.OnClickListener cListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tempAmendBasketListener != null && rowItem.isInStock())
                    tempAmendBasketListener.onItemClick(null, v, position, 0);
            }
        };

        // The count is written into the shared Dish object from the static my-dish list each time
        // the row binds, and reset to 0 when the dish is not in that list, so update and
        // updateView see the same value later.
        if(DishMenuFragment.MyDishInstance != null && DishMenuFragment.MyDishInstance.isInMyDishList(rowItem))
            rowItem.count = DishMenuFragment.MyDishInstance.getDishQuantity(rowItem);
        else
            rowItem.count = 0;

            holder.ibAdd.setOnClickListener(cListener);
            holder.txtAdd.setOnClickListener(cListener);
            holder.txtAdd.setText(String.valueOf(rowItem.count));
            holder.txtAdd.setSelected(true);
            holder.ibAdd.setVisibility(rowItem.count < 2 ? View.VISIBLE : View.INVISIBLE);

        // Same threshold as updateView: in my-dish mode a count of 1 keeps the counter hidden.
        if(isMyDish)
            holder.txtAdd.setVisibility(rowItem.count > 1 ? View.VISIBLE : View.INVISIBLE);
        else
            holder.txtAdd.setVisibility(rowItem.count > 0 ? View.VISIBLE : View.INVISIBLE);


        // A star is lit when Rating is above its index. Example: Rating 3 lights stars 0, 1 and 2
        // and greys out stars 3 and 4.
        for (int i = 0; i < 5; i++) {
            if (rowItem.Rating > i) {
                holder.ivRating[i].setColorFilter(null);
            } else {
                holder.ivRating[i].setColorFilter(Colorer.LightGreyFilter);
            }
        }
        // This line sets the add button's final visibility from showAcorniPrice and replaces the
        // count-based choice made above.
        holder.ibAdd.setVisibility(showAcorniPrice ? View.VISIBLE : View.GONE);
        holder.txtAcorniCost.setVisibility(View.GONE);

        holder.txtCost.setVisibility(showPrice ? View.VISIBLE : View.GONE);

        // The unavailable overlay covers a row whose dish is out of stock, matching the stock
        // check in the click listener.
        holder.FL_Unavailable.setVisibility(rowItem.isInStock() ? View.GONE : View.VISIBLE);

        convertView.requestFocus();
        return convertView;
    }

    private void setNullImage(ImageView image) {
        image.setColorFilter(Colorer.c(image.getContext(),R.color.light_gray), PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public int getCount() {
        // Positions given to getView, update and updateView index this list, so after filtering
        // they refer to the filtered order.
        return FilteredDishes != null ? FilteredDishes.size() : super.getCount();
    }

    @Override
    public Dish getItem(int position) {
        return FilteredDishes != null ? FilteredDishes.get(position) : super.getItem(position);
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    /**
     * Changing diets re-runs the filter at once, with no need for a fresh call to
     * getFilter().filter.
     */
    public void setDiet(String[] dietTags, boolean turnOn){
        if(mFilter != null) {
            mFilter.setDiet(dietTags, turnOn);
        }
    }

    private class ViewHolder {
        LinearLayout fl_root_layout;
        TextView txtEnter;
        TextView txtTitle;
        TextView txtSubTitle;
        TextView txtCuisine;
        TextView txtCost;
        TextView txtAcorniCost;
        TextView txtCallout;
        UrlImageView uivImage;
        RelativeLayout imageLayout;
        UrlImageView noImage;
        ImageView ivPromo;
        ImageView[] ivRating;
        ImageView ivSocialLink;
        ImageView ivPrice;
        public ImageView ivIsInFridge;
        public ProgressBar Progress;
        ImageView ibAdd;
        TextView txtAdd;
        public FrameLayout FL_Unavailable;
    }

    private class ItemFilter extends Filter {

        /**
         * Used only while useDiets is true and this array is non-null, both set together by
         * setDiet.
         */
        private String[] dietTags = null;
        private String currentFilter = "";
        private boolean useDiets;

        public void setDiet(String[] dietTags, boolean turnOn){
            this.useDiets = turnOn;
            this.dietTags = dietTags;
            // Filter.filter runs performFiltering on a worker thread and publishResults later on
            // the UI thread, so the list does not change within this call.
            filter(currentFilter);
        }

        /**
         * Keeps a dish when its DietTags holds one of the chosen tags, lower-cased, so the stored
         * tags have to be lower case to match. Each dish must have non-null DietTags.
         */
        private FilterResults performDishFiltering(List<Dish> list) {
            final FilterResults results = new FilterResults();

            final int count = list.size();
            final ArrayList<Dish> nlist = new ArrayList<Dish>(count);

            Dish dish;

            for (int i = 0; i < count; i++) {
                dish = list.get(i);
                for(String tag : dietTags){
                    String filterString = tag.toLowerCase(Locale.US);
                    if (dish.DietTags.contains(filterString)) {
                        nlist.add(dish);
                    }
                }
            }
            results.values = nlist;
            results.count = nlist.size();

            return results;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // The query, Name and Description are lower-cased, so the match ignores case. Every dish
            // must have non-null DietTags, Name and Description here.
            final String filterString = constraint.toString().toLowerCase(Locale.US);

            FilterResults results = new FilterResults();

            // Reading Dishes from the worker thread relies on the adapter not changing that list
            // while a filter runs.
            final List<Dish> list = Dishes;

            final int count = list.size();
            final ArrayList<Dish> nlist = new ArrayList<Dish>(count);

            Dish dish;

            for (int i = 0; i < count; i++) {
                dish = list.get(i);
                if (dish.DietTags.contains(filterString)) {
                    nlist.add(dish);
                    // Each continue stops after the first match, so a dish is added at most once
                    // in this pass.
                    continue;
                }
                if (dish.Name.toLowerCase(Locale.US).contains(filterString)) {
                    nlist.add(dish);
                    continue;
                }
                if (dish.Description.toLowerCase(Locale.US).contains(filterString)) {
                    nlist.add(dish);
                    continue;
                }
            }
            // The diet pass is applied to the text matches, so a dish has to meet both the query
            // and a chosen diet.
            if(dietTags != null && useDiets) {
                results = performDishFiltering(nlist);
            } else {
                results.values = nlist;
                results.count = nlist.size();
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread; notifyDataSetChanged makes the list view ask getCount and
            // getView again against the new list.
            FilteredDishes= (ArrayList<Dish>) results.values;
            notifyDataSetChanged();
        }

    }
}
