/*
 * Feeds a filterable list view of users, showing each entry as a follow row, a section header, a
 * no-results notice or an empty placeholder row. The caller's full list is kept as items, and
 * filteredItems is what the list shows; both point at the same list until the filter publishes a
 * new one. getView picks the row kind from the entry's id and type, reuses a recycled view only
 * when its header tag matches that kind, and binds picture, texts and follow button. A follow tap
 * goes to the caller's listener, then the button is redrawn through setFollowButton.
 */
package com.elderex.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.preference.PreferenceManager;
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

import com.elderex.android.R;
import com.elderex.controls.CircularImageView;
import com.elderex.fragments.FollowFragment;
import com.elderex.library.User;
import com.elderex.library.UserData;
import com.elderex.media.Colorer;
import com.elderex.media.Text;
import com.elderex.tools.Contact;
import com.elderex.tools.ImageCache;
import com.elderex.tools.ImageSize;
import com.elderex.tools.ValueConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FollowAdapter extends BaseAdapter implements Filterable {
    /**
     * Full, unfiltered list; the filter always searches this one, so a narrowed view can be
     * widened again by a shorter query.
     */
    private List<User> items = new ArrayList<User>();
    /**
     * Entries actually shown; getCount, getItem and getView all read this list, and it may end
     * with a no-results placeholder the filter adds.
     */
    List<User> filteredItems = new ArrayList<User>();
    private ItemFilter mFilter = new ItemFilter();
    private final OnFollowClickListener followClickListener;
    private LayoutInflater inflater;
    /**
     * Tag key under which a row view records its kind: true for header or no-results layouts,
     * false for person rows.
     */
    private static final int tagKey_isHeader = R.layout.item_location_header;
    private Context context;

    private String DIVIDERID = "divider";

    public interface OnFollowClickListener {
        /**
         * toFollow is the state the tap asks for, the inverse of the button's selected state
         * before the tap.
         */
        public void onClick(User user, boolean toFollow, final Button followButton);
    }

    /**
     * Both lists start as the caller's own list, so later edits to it show up here after
     * notifyDataSetChanged.
     */
    public FollowAdapter(Context context, List<User> users, OnFollowClickListener followClickListener) {
        super();
        this.context = context;
        this.items = users;
        this.filteredItems = users;
        this.followClickListener = followClickListener;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Resets any filter result: both lists become the new list until the next query is published.
     */
    public void setItems(List<User> items) {
        this.items = items;
        this.filteredItems = items;
        notifyDataSetChanged();
    }

    /**
     * The lookup runs on the full list, so a user hidden by the current filter is updated too; the
     * list is refreshed even when the user is not found.
     */
    public void updateUser(User u, boolean isFollowing) {
        int index = items.indexOf(u);
        if (index > -1)
            items.get(index).Follow = isFollowing;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return filteredItems.size();
    }

    @Override
    public Object getItem(int position) {
        return filteredItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Header rows are shown but cannot be tapped; person rows, invite rows and the no-results
     * notice are enabled.
     */
    @Override
    public boolean isEnabled(int position) {
        User item = (User) getItem(position);
        // A null entry is an empty row and takes no tap.
        if (item != null && item.userid != FollowFragment.HEADER)
            return true;
        else
            return false;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {

        View v = convertView;
        final User item;
        // Null entries and two kinds of suggested users below all get the empty row_null layout,
        // which keeps the position in the list but shows nothing.
        if (getItem(position) == null) {
            v = inflater.inflate(R.layout.row_null, viewGroup, false);
        } else {
            final CircularImageView picture;
            final ImageView picture2;
            final TextView name;
            final TextView alias;
            final TextView vicinity;
            final Button followButton;
            final View ptrBufferView;
            final View ptrBufferView_full;

            item = (User) getItem(position);
            // A suggested user who is already followed during the suggesting stage is dropped from
            // view this way.
            if (Contact.SuggestedUser.class.isInstance(item) && ((Contact.SuggestedUser) getItem(position)).isSuggested == Contact.SUGGESTED_SUGGESTING && item.Follow == true) {
                v = inflater.inflate(R.layout.row_null, viewGroup, false);
            } else {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                // Every suggested user is hidden when the recommend_friends preference is off; a
                // missing preference counts as on.
                if (Contact.SuggestedUser.class.isInstance(item) && settings != null && !settings.getBoolean("recommend_friends", true)) {
                    v = inflater.inflate(R.layout.row_null, viewGroup, false);
                } else {
                    LinearLayout ll_person;
                    boolean allowSelect;
                    // allowSelect ends up true exactly for header and no-results entries, which
                    // take the header-style branch below.
                    if (item.userid != FollowFragment.HEADER && item.userid != FollowFragment.NORESULTS) {
                        allowSelect = false;

                    } else {
                        allowSelect = true;
                    }
                    if (allowSelect) {

                        // Header and no-results views are both tagged true under the same key, so
                        // a recycled view of one kind can be bound for the other. A recycled
                        // row_null has no tag and is replaced too.
                        if (v == null || v != null && !Boolean.TRUE.equals(v.getTag(R.layout.item_location_header)) || v == null) {
                            if (item.userid == FollowFragment.NORESULTS)
                                v = inflater.inflate(R.layout.item_no_results, viewGroup, false);
                            else
                                v = inflater.inflate(R.layout.item_location_header, viewGroup, false);

                            v.setTag(R.layout.item_location_header, true);
                        }

                        TextView text = (TextView) v.findViewById(R.id.tv_header);
                        text.setText(item.getProfileName());
                        text.setTextColor(context.getResources().getColor(R.color.orangetheme));

                        // A trailing header with nothing under it is hidden; the no-results
                        // placeholder is built with Blocked set to true, so it stays visible even
                        // though it is always the last row.
                        if (position == getCount() - 1 && item.Blocked == false) {
                            v.setVisibility(View.GONE);
                        } else {
                            v.setVisibility(View.VISIBLE);
                        }

                    } else {
                        // Only a view tagged false is a person row; a null tag from row_null or a
                        // true tag from a header both force a fresh inflate.
                        if (v == null || !Boolean.FALSE.equals(v.getTag(R.layout.item_location_header))) {
                            v = inflater.inflate(R.layout.item_people_follow, viewGroup, false);

                            // Child views are stored as tags keyed by their own ids so later binds
                            // skip the findViewById lookups.
                            v.setTag(R.id.user_pic, v.findViewById(R.id.user_pic));
                            v.setTag(R.id.user_pic2, v.findViewById(R.id.user_pic2));
                            v.setTag(R.id.followersNameTextView, v.findViewById(R.id.followersNameTextView));
                            v.setTag(R.id.aliasTextView, v.findViewById(R.id.aliasTextView));
                            v.setTag(R.id.user_location, v.findViewById(R.id.user_location));
                            v.setTag(R.id.followersButton, v.findViewById(R.id.followersButton));

                            v.setTag(R.layout.item_location_header, false);

                        }
                        picture = (CircularImageView)v.getTag(R.id.user_pic);
                        picture2 = (ImageView)v.getTag(R.id.user_pic2);
                        name = (TextView)v.getTag(R.id.followersNameTextView);
                        alias = (TextView)v.getTag(R.id.aliasTextView);
                        vicinity = (TextView)v.getTag(R.id.user_location);
                        followButton = (Button)v.getTag(R.id.followersButton);

                        ptrBufferView = v.findViewById(R.id.ptr_id_buffer);
                        ptrBufferView_full = v.findViewById(R.id.ptr_id_buffer_full);
                        ll_person = (LinearLayout) v.findViewById(R.id.ll_person);


                        // Invite and import rows use the short buffer and show only the name;
                        // other rows drop the full-width buffer when a header follows, so a
                        // divider does not sit on top of the next section.
                        if (ptrBufferView_full != null && ptrBufferView != null) {
                            if (item.userid.equals(FollowFragment.INVITE) || item.userid.equals(FollowFragment.IMPORT)) {
                                ptrBufferView.setVisibility(View.VISIBLE);
                                ptrBufferView_full.setVisibility(View.GONE);
                                alias.setVisibility(View.GONE);
                                vicinity.setVisibility(View.GONE);
                            } else {
                                // The position check keeps the lookahead from reading past the
                                // last row; a null next entry is no header.
                                if (position < getCount() - 1 && getItem(position + 1) != null && ((User) getItem(position + 1)).userid == FollowFragment.HEADER)
                                    ptrBufferView_full.setVisibility(View.GONE);
                                else
                                    ptrBufferView_full.setVisibility(View.VISIBLE);
                                ptrBufferView.setVisibility(View.GONE);
                            }

                        }

                        View rl;
                        // Example: invite or import rows get top 0 and bottom 5dp, every other row
                        // gets top 7dp and bottom 0, all converted to pixels for this device.
                        int padding_value = (int) ValueConverter.getPixelFromDp(context, 7);
                        int padding_value_bottom = (int) ValueConverter.getPixelFromDp(context, 5);
                        int padding_value_top = padding_value;

                        if ((rl = v.findViewById(R.id.RelativeLayout1)) != null) {
                            padding_value_top = (item.userid.equals(FollowFragment.INVITE) ||   item.userid.equals(FollowFragment.IMPORT) ? 0 : padding_value );
                            padding_value_bottom = (item.userid.equals(FollowFragment.INVITE) ||   item.userid.equals(FollowFragment.IMPORT) ? padding_value_bottom : 0);
                            rl.setPadding(0, padding_value_top, 0, padding_value_bottom);
                        }

                        // With no profile URL the default avatar is set straight away; otherwise a
                        // medium-size image URL is built and downloaded, and a failed download
                        // falls back to the same avatar.
                        if (item.urlProfilePic == null || item.urlProfilePic.isEmpty()) {
                            if (picture != null && item != null) {
                                picture.setImageResource(item.getDefaultAvatar());
                            }
                        } else {
                            String userImageUrl = ImageSize.getImageUrl(ImageSize.TYPE_IMAGE_PROFILE, item.urlProfilePic, ImageSize.IMAGE_SIZE_MEDIUM);
                            if (picture != null && userImageUrl != null) {
                                picture.downloadImage(userImageUrl, new ImageCache.OnImageDownloadedListener() {
                                    public void OnImageDownloaded(Bitmap img) {
                                        if (img == null) {
                                            picture.setImageResource(item.getDefaultAvatar());
                                        }
                                    }
                                });
                            }
                        }

                        if (name != null && item != null) {
                            name.setText(item.getProfileName());
                            alias.setText(item.getDisplayLocation());
                            vicinity.setText("");

                            // The button's selected state carries the current follow flag, which
                            // the click handler reads back to decide what to ask for.
                            followButton.setSelected(item.Follow);
                            int color = context.getResources().getColor(item.Follow ? R.color.White : R.color.darkgrey);
                            String text = item.Follow ? context.getResources().getString(R.string.following) : context.getResources().getString(R.string.follow);
                            followButton.setTextColor(color);
                            followButton.setText(text);

                            followButton.setClickable(true);
                            // The listener is called first, then the button is redrawn from
                            // item.Follow as it reads after the listener returns.
                            followButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (followClickListener != null)
                                        followClickListener.onClick(item, !followButton.isSelected(), followButton);

                                    setFollowButton(followButton, item.Follow ? false : true);
                                }
                            });

                            int infoVisibility;
                            // Invite, import and no-results rows hide the location texts and the
                            // follow button.
                            if (item.userid != FollowFragment.INVITE && item.userid != FollowFragment.IMPORT && item.userid != FollowFragment.NORESULTS) {
                                infoVisibility = View.VISIBLE;
                            } else {
                                infoVisibility = View.GONE;
                            }

                            // Invite and import rows swap the round picture for a tinted links
                            // icon; plain rows clear that tint, since a recycled view may still
                            // carry it.
                            if (item.userid == FollowFragment.INVITE) {
                                picture2.setImageResource(R.drawable.ic_social_links);
                                picture2.setColorFilter(Colorer.c(context, R.color.light_gray), PorterDuff.Mode.SRC_ATOP);
                                picture2.setVisibility(View.VISIBLE);
                                picture.setVisibility(View.GONE);
                            } else if (item.userid == FollowFragment.IMPORT) {
                                picture2.setImageResource(R.drawable.ic_social_links);
                                picture2.setColorFilter(Colorer.c(context, R.color.light_gray), PorterDuff.Mode.SRC_ATOP);
                                picture2.setVisibility(View.VISIBLE);
                                picture.setVisibility(View.GONE);
                            } else if (item.userid == FollowFragment.NORESULTS) {
                                picture.setVisibility(View.GONE);
                                name.setTextColor(context.getResources().getColor(R.color.orangetheme));
                            } else {
                                name.setTextColor(context.getResources().getColor(R.color.dark_gray));
                                picture.setVisibility(View.VISIBLE);
                                picture2.setVisibility(View.GONE);
                                picture2.setColorFilter(null);
                            }

                            name.setVisibility(View.VISIBLE);
                            alias.setVisibility(infoVisibility);
                            vicinity.setVisibility(infoVisibility);

                           // The follow button is always hidden on the signed-in user's own row.
                           followButton.setVisibility(item.userid.equals(UserData.getUser().userid) ? View.GONE :  infoVisibility  );

                        }
                    }
                }
            }
        }
        return v;
    }



    /**
     * Draws the follow button for a given state: selected with white text reading following, or
     * unselected with dark grey text reading follow.
     */
    public void setFollowButton(Button followButton, boolean follow) {
        followButton.setSelected(follow);
        int color = context.getResources().getColor(follow ? R.color.White : R.color.darkgrey);
        String text = follow ? context.getResources().getString(R.string.following) : context.getResources().getString(R.string.follow);
        followButton.setTextColor(color);
        followButton.setText(text);
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    private class ItemFilter extends Filter {
        private String currentFilter = "";

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Matching ignores case; Locale.US keeps lowercasing the same on every device
            // language.
            String filterString = constraint.toString().toLowerCase(Locale.US);

            FilterResults results = new FilterResults();

            final List<User> list = items;

            int count = list.size();
            final ArrayList<User> nlist = new ArrayList<User>(count);

            User user;

            for (int i = 0; i < count; i++) {
                user = list.get(i);
                // A user matches when the username starts with the query or any space-separated
                // word of the full name does. Example: query "jo" keeps username "jonas" and full
                // name "Mary Johnson". An empty query keeps everyone.
                if (user.username.toLowerCase(Locale.US).startsWith(filterString)                        // username
                        || anyContains(user.getFullname().split(" "), filterString)       // fullname
                        )
                    nlist.add(user);
            }

            results.values = nlist;
            results.count = nlist.size();

            return results;
        }

        /**
         * Returns true on the first word that starts with compare, both lowercased; an empty array
         * gives false.
         */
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
            // The shown list is replaced by a new list, so the caller's list is not changed by the
            // placeholder added below.
            filteredItems = (ArrayList<User>) results.values;
            // The no-results notice is added only for a non-empty query that matched nothing while
            // there were entries to search.
            if (constraint.length() > 0 && results.count == 0 && items.size() > 0) {
                User u = new User();
                u.userid = FollowFragment.NORESULTS;
                u.Blocked = true;
                u.profilename = Text.t(context, R.string.no_results);
                filteredItems.add(u);
            }
            notifyDataSetChanged();
        }
    }
}
