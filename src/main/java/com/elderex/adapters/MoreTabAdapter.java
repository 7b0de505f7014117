/*
 * Backs the list on a "more" tab: each row is an Item pairing a label, an icon (resource id or
 * bitmap) and an eNav target, and navigateToActivity turns the tapped row's target into an
 * activity launch or a dialog. setNotification stores per-target counts, which getView renders as
 * row badges and getNotifications folds into one tab flag. The first constructor fills the fixed
 * menu and creates a ComingSoonAdapter over the comingSoonItems list. The second constructor, used
 * by that subclass, adopts a given list as its rows, and getView greys out every row when it runs
 * in the subclass.
 */
package com.elderex.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elderex.android.BookingsActivity;
import com.elderex.android.DailyElderexActivity;
import com.elderex.android.FridgeActivity;
import com.elderex.android.ItemPage;
import com.elderex.android.PeopleActivity;
import com.elderex.android.PreferencesActivity;
import com.elderex.android.R;
import com.elderex.android.WalletActivity;
import com.elderex.controls.PagerSlidingTabStrip;
import com.elderex.library.ElderexDialogs;
import com.elderex.library.User;
import com.elderex.library.UserData;
import com.elderex.media.Colorer;
import com.elderex.media.ImageLoader;
import com.elderex.tools.Nav;

import java.util.ArrayList;
import java.util.List;

public class MoreTabAdapter extends BaseAdapter {
	
	public enum eNav {
		MYPROFILE, 
		PEOPLE,
		DAILYNEEBBLE,
		WALLET,
		BOOKINGS,
        FRIDGE,
		CAMERA,
		SETTINGS,
		MESSAGE
	}
	
	private List<Item> items=new ArrayList<Item>();
	private List<Item> comingSoonItems = new ArrayList<Item>();
	
	private Context context;
	private LayoutInflater inflater;
	private ComingSoonAdapter mComingSoonAdapter;
	
	/**
	 * One icon source is used per item: the int constructor leaves draw null, the bitmap
	 * constructor sets drawableId to -1, and getView picks the source by checking draw.
	 */
	private class Item {
		final String name;
	    final int drawableId;
	    final eNav nav;
        final Bitmap draw;
        /**
         * Count shown as the row badge; 0 hides the badge.
         */
        private int notification=0;
	    
	    Item(String name, int drawableId, eNav nav) {
	        this.name = name;
	        this.drawableId = drawableId;
	        this.nav = nav;
	        this.draw=null;
	    }
        Item(String name, Bitmap drawable, eNav nav) {
            this.name = name;
            this.drawableId = -1;
            this.nav = nav;
            this.draw=drawable;
        }

        public int getNotification() {
            return notification;
        }

        public void setNotification(int notification) {
            this.notification = notification;
        }
    }
	
	public MoreTabAdapter(Context context) {
		this.context=context;
		inflater = LayoutInflater.from(context);
        // A stored profile picture becomes the bitmap icon; without one, the row falls back to the
        // default avatar resource for the user's display name.
        Bitmap userimg= ImageLoader.LoadUserImage(context);
        if (userimg==null)
            items.add(new Item(context.getResources().getString(R.string.my_profile),User.getDefaultAvatar(User.self.getDisplayName()), eNav.MYPROFILE));
        else
            items.add(new Item(context.getResources().getString(R.string.my_profile),userimg, eNav.MYPROFILE));
        items.add(new Item(context.getResources().getString(R.string.people),R.drawable.ic_people, eNav.PEOPLE));
		items.add(new Item(context.getResources().getString(R.string.bookings),R.drawable.ic_booking, eNav.BOOKINGS));
		items.add(new Item(context.getResources().getString(R.string.fridge),R.drawable.ic_fridge,eNav.FRIDGE));
		items.add(new Item(context.getResources().getString(R.string.camera),R.drawable.ic_camera, eNav.CAMERA));
		items.add(new Item(context.getResources().getString(R.string.settings),R.drawable.ic_settings,eNav.SETTINGS));
		// The coming-soon adapter receives the comingSoonItems list itself, so items added to that
		// list become its rows.
		mComingSoonAdapter = new ComingSoonAdapter(context, comingSoonItems);
	}
	
	public MoreTabAdapter(Context context, List<Item> comingSoonList) {
		this.context=context;
		inflater = LayoutInflater.from(context);
		// Replaces the rows with the given list; no default menu entries are added and
		// mComingSoonAdapter stays null.
		items = comingSoonList;
	}

    public void setNotification(MoreTabAdapter.eNav item,int notCount){
        // Every row with the given target gets the count, and notifyDataSetChanged redraws the
        // badges.
        for (Item i : items)
            if (i.nav==item)
                i.setNotification(notCount);
        notifyDataSetChanged();
    }
    public int getNotifications(){
        int result=0;
        for (Item i : items)
                result+=   i.getNotification();
        // Example: counts 3 and 0 sum to 3, giving TAB_EXCLAMATION; all zeros give 0.
        return (result>0)?PagerSlidingTabStrip.TAB_EXCLAMATION:0;
    }
	public ComingSoonAdapter getComingSoonAdapter(){
		return mComingSoonAdapter;
	}
	
	public class ComingSoonAdapter extends MoreTabAdapter {
		
		public ComingSoonAdapter(Context context, List<Item> comingSoonList) {
			super(context, comingSoonList);
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int i) {
		return items.get(i);
	}

	// The profile and people rows inflate their own layouts, so each layout is its own view type.
	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public int getItemViewType(int i) {
		// Matches the three layouts inflated in getView, so a recycled row always has the layout
		// of the row it is reused for.
		return items.get(i).nav == eNav.MYPROFILE ? 0 : items.get(i).nav == eNav.PEOPLE ? 1 : 2;
	}

	@Override
	public long getItemId(int i) {
		// Bitmap rows report -1 here, since their drawableId is -1.
		return items.get(i).drawableId;
	}

	@Override
	public View getView(final int i, View v, ViewGroup viewGroup) {
		View rowView=v;
		final Item item = (Item)getItem(i);
		if(rowView == null) {
			if (item.nav == eNav.MYPROFILE){
				rowView=inflater.inflate(R.layout.item_profile_moreview, viewGroup, false);
			}
			else if (item.nav == eNav.PEOPLE) {
				rowView=inflater.inflate(R.layout.item_people_moreview, viewGroup, false);
			}
			else {	
				rowView=inflater.inflate(R.layout.item_moreview, viewGroup, false);
			}
			// The child views are cached as tags keyed by their own ids, so a recycled row skips
			// findViewById; the tv_notify lookup can yield null, hence the null check below.
			rowView.setTag(R.id.picture, rowView.findViewById(R.id.picture));
			rowView.setTag(R.id.text, rowView.findViewById(R.id.text));
			rowView.setTag(R.id.tv_notify, rowView.findViewById(R.id.tv_notify));
		}
		ImageView picture = (ImageView) rowView.getTag(R.id.picture);
		TextView name = (TextView) rowView.getTag(R.id.text);
		TextView notify=(TextView) rowView.getTag(R.id.tv_notify);
		if (notify!=null){
			// INVISIBLE keeps the badge's space; counts above 9 show as "9+", so 12 shows "9+" and
			// 4 shows "4".
			notify.setVisibility(item.notification>0?View.VISIBLE:View.INVISIBLE);
			if (item.notification>9)
				notify.setText("9+");
			else if (item.notification>0)
				notify.setText(String.valueOf(item.notification));
		}
		if (item.draw==null) {
			picture.setImageResource(item.drawableId);
            // Position 0 is the profile row in the default menu; it takes this path only when it
            // uses the default avatar resource, which is then tinted dark grey.
            if (i==0)
                picture.setColorFilter(Colorer.DarkGreyFilter);
        }
		else {
			picture.setImageBitmap(item.draw);
		}
		name.setText(item.name);
		// The exact class check limits the greyed-out look to ComingSoonAdapter instances.
		if (getClass() == ComingSoonAdapter.class) {
			picture.setColorFilter(Colorer.LightGreyFilter);
			name.setTextColor(context.getResources().getColor(R.color.greyedout));
			rowView.setBackgroundColor(context.getResources().getColor(R.color.whitechalk));
		}
		return rowView;
	}
	/**
	 * index is a row position in items; a target without a case here, such as MESSAGE, does
	 * nothing.
	 */
	public void navigateToActivity(int index) {
        // The extras are put under these literal strings, so a receiving activity reads them under
        // the same keys.
        final String PROFILE_DATA_NAME = "Profile_Data_Name", PROFILE_DATA_ID = "Profile_Data_id";
		Item item = items.get(index);
		switch (item.nav) {
			case MYPROFILE:
				Intent intent = new Intent(context,ItemPage.class);
				Bundle args = new Bundle();

                args.putInt(Nav.Data_ITEMTYPE, Nav.ITEMPAGETYPE_PROFILE);
                args.putString(PROFILE_DATA_ID,UserData.getUser().userid);
                intent.putExtras(args);

                context.startActivity(intent);
				break;

            case PEOPLE:
                PeopleActivity.Launch(context, UserData.getUser().getProfileName(), UserData.getUser().userid, "PEOPLE_TAB_FOLLOWERS");
                break;
			case DAILYNEEBBLE:
				Intent inttent2 = new Intent(context,DailyElderexActivity.class);
				context.startActivity(inttent2);
				break;
			case WALLET:
				Intent inttent3 = new Intent(context,WalletActivity.class);
				context.startActivity(inttent3);
				break;     		
			case BOOKINGS:
				Intent inttent4 = new Intent(context,BookingsActivity.class);
				Bundle args4 = new Bundle();
				// Bookings gets the static UserData.ProfileName, while the fridge case below puts
				// the user's full name under the same key.
				args4.putString(PROFILE_DATA_NAME,UserData.ProfileName);
				args4.putString(PROFILE_DATA_ID,UserData.getUser().userid);
				inttent4.putExtras(args4);
				context.startActivity(inttent4);
				break;
				
			case FRIDGE:
				Intent inttent5 = new Intent(context,FridgeActivity.class);
				Bundle args5 = new Bundle();
				args5.putString(PROFILE_DATA_NAME,UserData.getUser().getFullname());
				args5.putString(PROFILE_DATA_ID,UserData.getUser().userid);
				inttent5.putExtras(args5);
				context.startActivity(inttent5);
				break;
	
			case CAMERA:
				ElderexDialogs ndp = new ElderexDialogs();
				// Camera opens an image-picking dialog instead of starting an activity.
				ndp.getSeletImageDialog(context,context.getResources().getString(R.string.upload_image));
				break;
				
			case SETTINGS:
				Intent inttent7 = new Intent(context,PreferencesActivity.class);
				context.startActivity(inttent7);
				break;
				
			default:
				break;
		}
	}
}
