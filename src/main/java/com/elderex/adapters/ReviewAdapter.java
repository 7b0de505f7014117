/*
 * Shows a list of Review rows inflated from item_review. Instead of a holder object, each child
 * view is stored on the row under its own resource id with setTag(key, view), and read back with
 * getTag on every bind. getView sets the reviewer's avatar, five rating stars, the name, and a
 * bold title line followed by the review body. updateData swaps the backing list in place.
 */
package com.elderex.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elderex.android.R;
import com.elderex.controls.CircularImageView;
import com.elderex.library.Review;
import com.elderex.library.User;
import com.elderex.library.UserData;
import com.elderex.media.Colorer;
import com.elderex.media.ImageLoader;
import com.elderex.tools.ImageSize;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReviewAdapter extends BaseAdapter {

    private List<Review> items = new ArrayList<Review>();
    private Context context;
    private View[] views = new View[0];
    private LayoutInflater inflater;
    private DateFormat dateFormat, timeFormat;

    public ReviewAdapter(Context context, List<Review> items) {
        this.context = context;
        this.items = items;
        views = new View[items.size()];
        inflater = LayoutInflater.from(context);
        // Android's DateFormat helpers return formats that follow the device locale; the time
        // format also follows its 12/24-hour setting.
        dateFormat = android.text.format.DateFormat.getDateFormat(context);
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);
    }

    /**
     * Only the reference is replaced; the caller has to call notifyDataSetChanged for the list to
     * redraw with the new data.
     */
    public void updateData(List<Review> items) {
        this.items = items;
    }

    public List<Review> getItems() {
        return this.items;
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
    public long getItemId(int position) {
        // The row id is just the position, so ids do not stay stable when the list changes.
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new star array is built on every call; its entries come from the row's tags, not from
        // fresh lookups.
        ImageView[] ivRating = new ImageView[5];

        View v = view;
        if (v == null) {
            v = inflater.inflate(R.layout.item_review, viewGroup, false);

            // Keyed tags need app resource ids as keys. Storing each child under its own id lets
            // recycled rows skip findViewById.
            v.setTag(R.id.user_pic, v.findViewById(R.id.user_pic));
            v.setTag(R.id.user_name, v.findViewById(R.id.user_name));
            v.setTag(R.id.user_review_content, v.findViewById(R.id.user_review_content));
            v.setTag(R.id.message_time_tag, v.findViewById(R.id.message_time_tag));
            v.setTag(R.id.SquareImageView001, v.findViewById(R.id.SquareImageView001));
            v.setTag(R.id.SquareImageView002, v.findViewById(R.id.SquareImageView002));
            v.setTag(R.id.SquareImageView003, v.findViewById(R.id.SquareImageView003));
            v.setTag(R.id.SquareImageView004, v.findViewById(R.id.SquareImageView004));
            v.setTag(R.id.squareImageView005, v.findViewById(R.id.squareImageView005));
        }

        final CircularImageView picture = (CircularImageView) v.getTag(R.id.user_pic);
        final TextView name = (TextView) v.getTag(R.id.user_name);
        final TextView message = (TextView) v.getTag(R.id.user_review_content);
        ivRating[0] = (ImageView) v.getTag(R.id.SquareImageView001);
        ivRating[1] = (ImageView) v.getTag(R.id.SquareImageView002);
        ivRating[2] = (ImageView) v.getTag(R.id.SquareImageView003);
        ivRating[3] = (ImageView) v.getTag(R.id.SquareImageView004);
        ivRating[4] = (ImageView) v.getTag(R.id.squareImageView005);

        Review item = (Review) getItem(i);
        // The default avatar is set first, so the row shows something while a download runs, and a
        // recycled row never keeps another user's picture.
        picture.setImageResource(User.getDefaultAvatar(item.UserName));
        // The signed-in user's own review uses the locally loaded image rather than a download.
        // item.UserId must be non-null because equals is called on it.
        if (item.UserId.equals(UserData.getUser().userid)) {
            picture.setImageBitmap(ImageLoader.LoadUserImage(context));
        }
        else {
            String userImageUrl = ImageSize.getImageUrl(ImageSize.TYPE_IMAGE_PROFILE, item.UserImageUrl, ImageSize.IMAGE_SIZE_MEDIUM);
            picture.downloadImage(userImageUrl);
        }

        for (int ir = 0; ir < 5; ir++) {
            // Same star rule as elsewhere: with Rating 2, stars 0 and 1 stay plain and stars 2 to
            // 4 are greyed.
            ivRating[ir].setColorFilter(item.Rating <= ir ? Colorer.LightGreyFilter : null);
        }

        name.setText(item.UserName);

        String cMessage = item.Review;
        // The bold span covers the title and its trailing newline. TextUtils.concat keeps that
        // span, so "Great\n" shows bold above the unstyled body.
        SpannableString titleString = new SpannableString(item.Title + "\n");
        titleString.setSpan(new StyleSpan(Typeface.BOLD), 0, titleString.length(), 0);
        message.setText(TextUtils.concat(titleString, cMessage));

        return v;
    }

    private class Item {
        final String name;
        final String Message;
        final Bitmap UserPic;
        final Date TimeTag;
        boolean hasNewMssage;

        Item(String name, String message, Bitmap pic, Date time, boolean newmessage) {
            this.name = name;
            Message = message;
            UserPic = pic;
            TimeTag = time;
            hasNewMssage = newmessage;
        }
    }
}
