/*
 * Shows a filterable list of contacts, each with picture, name, username and location, and opens a
 * conversation when a row is tapped. rosterEntries holds the full list and filterableItems the
 * shown subset; both start as the caller's list and the filter swaps in a new subset. getView
 * picks a picture from, in order, the bitmap saved on disk for the user, the bitmap held on the
 * user object, and a download, and each download result is stored on the user and saved to disk
 * for later binds.
 */
package com.elderex.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elderex.android.ConversationActivity;
import com.elderex.android.R;
import com.elderex.controls.CircularImageView;
import com.elderex.fragments.FollowFragment;
import com.elderex.library.User;
import com.elderex.library.UserData;
import com.elderex.media.ImageLoader;
import com.elderex.tools.ImageCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FriendsAdapter extends BaseAdapter implements Filterable {

    private ArrayList<User> rosterEntries = new ArrayList<User>();
    private ArrayList<User> filterableItems = new ArrayList<User>();
    private ItemFilter mFilter = new ItemFilter();

    private Activity context;

    public FriendsAdapter(Activity cntxt, ArrayList<User> userobject) {
        context = cntxt;
        this.rosterEntries = userobject;
        this.filterableItems = rosterEntries;
    }

    /**
     * Records the URL on the user, then on download stores the bitmap on the user and saves it
     * under the user's id, so the next bind finds it on disk.
     */
    public void downloadImage(final CircularImageView picture, final User item, String userImageUrl) {
        item.urlProfilePic = userImageUrl;
        picture.downloadImage(userImageUrl, new ImageCache.OnImageDownloadedListener() {
            public void OnImageDownloaded(Bitmap img) {
                item.setImage(img);
                ImageLoader.SaveOtherUserImage(context, item.userid, img);
            }
        });
    }

    /**
     * Linear search of the offline followers by exact username; returns the first match, or null
     * when none matches.
     */
    public User getUser(User entry) {
        for (int i = 0; i < UserData.getOfflineData().followers.size(); i++) {
            if (UserData.getOfflineData().followers.get(i).username
                    .equals(entry.username))
                return UserData.getOfflineData().followers.get(i);
        }
        return null;
    }
    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        View v = view;
        LayoutInflater inflater = context.getLayoutInflater();
        final User item = filterableItems.get(position);

        // Views are reused whenever one is recycled; every row uses the same person layout, whose
        // child views are kept as tags keyed by their own ids.
        if (v == null) {
            v = inflater.inflate(R.layout.item_people_follow, parent, false);

            v.setTag(R.id.user_pic, v.findViewById(R.id.user_pic));
            v.setTag(R.id.user_pic2, v.findViewById(R.id.user_pic2));
            v.setTag(R.id.followersNameTextView, v.findViewById(R.id.followersNameTextView));
            v.setTag(R.id.aliasTextView, v.findViewById(R.id.aliasTextView));
            v.setTag(R.id.user_location, v.findViewById(R.id.user_location));
            v.setTag(R.id.followersButton, v.findViewById(R.id.followersButton));

        }
        final CircularImageView picture = (CircularImageView) v.getTag(R.id.user_pic);
        final ImageView picture2 = (ImageView)v.getTag(R.id.user_pic2);
        final TextView name = (TextView) v.getTag(R.id.followersNameTextView);
        final TextView alias = (TextView) v.getTag(R.id.aliasTextView);
        final TextView vicinity = (TextView) v.getTag(R.id.user_location);
        final Button followButton = (Button) v.getTag(R.id.followersButton);

        View ptrBufferView = v.findViewById(R.id.ptr_id_buffer);
        View ptrBufferView_full = v.findViewById(R.id.ptr_id_buffer_full);
        LinearLayout ll_person = (LinearLayout) v.findViewById(R.id.ll_person);

        if (ptrBufferView_full != null && ptrBufferView != null)
        {
            ptrBufferView_full.setVisibility(View.VISIBLE);
            ptrBufferView.setVisibility(View.GONE);
        }
        // The default avatar is set first so a recycled view never shows the previous user's
        // picture while loading.
        picture.setImageResource(item.getDefaultAvatar());

        Bitmap localImage = ImageLoader.LoadOtherUserImage(item.userid, context);

        // A bitmap held in memory is shown and, if nothing is saved on disk yet, written there.
        if (item.getImage() != null) {
            picture.setImageBitmap(item.getImage());
            if (localImage == null)
                ImageLoader.SaveOtherUserImage(context, item.userid, item.getImage());
        }

        // Verify cached image
        if (localImage != null) {
            // A bitmap found on disk wins over the in-memory one and replaces it on the user
            // object.
            item.setImage(localImage);
            picture.setImageBitmap(localImage);
        } else {
            // With no saved bitmap, the stored profile URL is downloaded, and the callback saves
            // the result for later binds. With no URL, an avatar is requested by username.
            if (!"".equals(item.urlProfilePic))
            {
                downloadImage(picture, item, item.urlProfilePic);
            }
            else if (item != null && item.username == null) {
                downloadImage(picture, item, item.urlProfilePic);

            } else if (item.username != null) {
                String userImageUrl = "http://api.avatars.example/avatar.php?username=" + item.username;

                System.out.println("CHV " + userImageUrl);

                if (picture != null && userImageUrl != null) {
                    picture.downloadImage(userImageUrl, new ImageCache.OnImageDownloadedListener() {
                        public void OnImageDownloaded(Bitmap img) {
                            System.out.println("CHV downloaded");
                            if (img == null) {
                                picture.setImageResource(item.getDefaultAvatar());
                            }
                        }
                    });
                } else
                    picture.setImageResource(item.getDefaultAvatar());
            }
        }

        name.setText(item.getProfileName());
        alias.setText(item.username);
        // Shows city and country joined by a comma, as stored on the user.
        vicinity.setText(item.city + ", " + item.country);

        // This list never offers follow actions, so the button is hidden on every row.
        followButton.setVisibility(View.GONE);
        int infoVisibility;
        // Invite, import and no-results ids hide the username and location lines.
        if (!FollowFragment.INVITE.equals(item.userid) && !FollowFragment.IMPORT.equals(item.userid) && !FollowFragment.NORESULTS.equals(item.userid)) {
            infoVisibility = View.VISIBLE;
        } else {
            infoVisibility = View.GONE;
        }

        name.setTextColor(context.getResources().getColor(R.color.dark_gray));
        picture.setVisibility(View.VISIBLE);
        picture2.setVisibility(View.GONE);

        // Clears any tint a recycled view may carry.
        picture2.setColorFilter(null);

        name.setVisibility(View.VISIBLE);
        alias.setVisibility(infoVisibility);
        vicinity.setVisibility(infoVisibility);

        // A row tap opens a conversation, passing username, full name and id as extras; the
        // picture goes through a static field on the activity, not the intent.
        v.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ConversationActivity.class);
                intent.putExtra("name", item.username);
                intent.putExtra("fullname", item.getFullname());
                intent.putExtra("id", item.userid);

                ConversationActivity.Image = item.getImage();

                context.startActivity(intent);
            }

        });


        return v;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    @Override
    public int getCount() {
        return filterableItems.size();
    }

    @Override
    public Object getItem(int position) {
        return filterableItems.get(position);

    }

    private class ItemFilter extends Filter {
        private String currentFilter = "";

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            String filterString = constraint.toString().toLowerCase(Locale.US);

            FilterResults results = new FilterResults();

            final List<User> list = rosterEntries;

            int count = list.size();
            final ArrayList<User> nlist = new ArrayList<User>(count);

            User user;

            for (int i = 0; i < count; i++) {
                user = list.get(i);
                if (user.username.toLowerCase(Locale.US).startsWith(filterString)                        // username
                        || anyContains(user.getFullname().split(" "), filterString)       // fullname
                        )
                    nlist.add(user);
            }

            results.values = nlist;
            results.count = nlist.size();

            return results;
        }

        private boolean anyContains(String[] items, String compare) {
            boolean ret = false;
            for (String item : items) {
                ret = item.toLowerCase(Locale.US).startsWith(compare.toLowerCase(Locale.US));
                if (ret)
                    break;
            }
            return ret;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Unlike the follow list, an empty result adds no placeholder row, so the list simply
            // shows nothing.
            filterableItems = (ArrayList<User>) results.values;
            notifyDataSetChanged();
        }
    }

}
