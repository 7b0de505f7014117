/*
 * Builds and styles action-bar content: it recolours SearchView icons, inflates a custom search
 * field, and adds menu items with fixed ids. Items whose action view is a custom view route clicks
 * back to the activity's onOptionsItemSelected with the item, so one handler serves both plain and
 * custom items. setAddIconNotification only has an effect after the four-argument createAddIcon
 * has put an ActionImage on the add item.
 */
package com.elderex.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.elderex.android.R;
import com.elderex.controls.ActionImage;
import com.elderex.media.Colorer;
import com.elderex.media.Text;

import java.lang.reflect.Field;

public class AndroidMenu {
	/**
	 * Ids run from 132 to 138 with no repeats. A new id must not collide with these, since items
	 * are looked up again by id with findItem.
	 */
	public static final int MENU_ADD = 133; 
	public static final int MENU_COMMONALITY = 132; 
	public static final int MENU_CALLWAITER = MENU_COMMONALITY + 3;
	public static final int MENU_DONE = MENU_COMMONALITY + 2;
	public static final int MENU_BLOCKUSER = MENU_COMMONALITY + 4;
	public static final int MENU_REPORTUSER = MENU_COMMONALITY + 5;
	public static final int MENU_INVITE = MENU_COMMONALITY + 6;
	
	public static void OverrideSearchIcon(SearchView searchView){
		//search
        int searchIconId = searchView.getContext().getResources().getIdentifier("android:id/search_button", null, null);
        ImageView searchIcon = (ImageView) searchView.findViewById(searchIconId);
        searchIcon.setImageResource(R.drawable.ic_search_holo_light);
        // SRC_ATOP with white paints every non-transparent pixel of the icon white while keeping
        // its shape.
        searchIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        
      //search hint (left icon)
        int searchHintIconId = searchView.getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null);
        ImageView searchHintIcon = (ImageView) searchView.findViewById(searchHintIconId);
        searchHintIcon.setImageResource(R.drawable.ic_search_holo_light);
        searchHintIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        
      //remove search (x icon)
        try {
            // The close button is reached by reflection through the private field mCloseButton. If
            // the field is missing or inaccessible, the stack trace is printed and the button
            // keeps its default image.
            Field searchField = SearchView.class.getDeclaredField("mCloseButton"); 
            searchField.setAccessible(true); 
            ImageView closeBtn = (ImageView) searchField.get(searchView); 
            closeBtn.setImageResource(R.drawable.ic_action_cancel);
            closeBtn.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        } catch (NoSuchFieldException e) {
          e.printStackTrace(); 
        } catch (IllegalAccessException e) {
          e.printStackTrace(); 
        } catch (IllegalArgumentException e) {
          e.printStackTrace();
        }
	}
	
	/**
	 * Expects menu_search to contain an item with id search whose action view holds txt_search and
	 * bt_clear. The watcher is attached to the field, and the clear button empties it, which also
	 * passes through that watcher.
	 */
	public static void setupSearchActionView(final FragmentActivity context, Menu menu, int textHint, TextWatcher watcher) {
		context.getMenuInflater().inflate(R.menu.menu_search, menu);
		
		final View view = menu.findItem(R.id.search).getActionView();
		final EditText txtSearch = (EditText) view
				.findViewById(R.id.txt_search);
		
		// The hint gets the search icon in front of it at three quarters of the icon's intrinsic
		// size.
		SpannableString sp = Text.getTextWithSymbol(context.getResources().getString(textHint), R.drawable.ic_action_search, context, 0.75, true);
		txtSearch
				.setHint(sp);
		txtSearch.setGravity(Gravity.CENTER_VERTICAL);
		
		ImageButton mKeyClear = (ImageButton) view.findViewById(R.id.bt_clear);
		mKeyClear.setColorFilter(context.getResources().getColor(R.color.White), PorterDuff.Mode.SRC_ATOP);
		
		txtSearch.addTextChangedListener(watcher);
		
		mKeyClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				txtSearch.setText("");

			}
		});
		
		// Focus is requested last, after the hint, the listener and the clear handler are in
		// place.
		txtSearch.requestFocus();
	}

	public static void createAddIcon(Context context, Menu menu, int addpos) {
		// addpos is passed as the group id, with negatives clamped to 0, and
		// Menu.CATEGORY_SECONDARY is passed as the order.
		menu.add(addpos < 0 ? 0 : addpos, MENU_ADD,
				Menu.CATEGORY_SECONDARY, "Add");

		final MenuItem cItem = menu.findItem(MENU_ADD);
		cItem.setIcon(context.getResources().getDrawable(
				R.drawable.ic_action_new));
		cItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
	
	public static void createDoneIcon(Context context, Menu menu, int addpos) {
		menu.add(addpos < 0 ? 0 : addpos, MENU_DONE,
				Menu.CATEGORY_SECONDARY, "Done");

		final MenuItem cItem = menu.findItem(MENU_DONE);
		cItem.setIcon(context.getResources().getDrawable(
				R.drawable.ic_action_accept));
		cItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
	
	
	public static void createInviteIcon(Context context, Menu menu, int addpos) {
		menu.add(addpos < 0 ? 0 : addpos, MENU_INVITE,
				Menu.CATEGORY_SECONDARY, Text.t(context, R.string.invite).toUpperCase());

		final MenuItem cItem = menu.findItem(MENU_INVITE);
		cItem.setIcon(context.getResources().getDrawable(
				R.drawable.ic_action_accept));
		// Uses SHOW_AS_ACTION_WITH_TEXT alone, without the ALWAYS flag that the add and done items
		// use.
		cItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}
	
	public static void createCallWaiter(Context context, Menu menu, int addpos) {
		// Call waiter, report and block items get order 0 and no show-as-action flag, unlike the
		// icon items.
		menu.add(addpos < 0 ? 0 : addpos, MENU_CALLWAITER, 0, Text.t(context, R.string.call_waiter));

		menu.findItem(MENU_CALLWAITER);
	}
	
	public static void createReportUser(Context context, Menu menu, int addpos) {
		menu.add(addpos < 0 ? 0 : addpos, MENU_REPORTUSER, 0, Text.t(context, R.string.report_user));

		menu.findItem(MENU_REPORTUSER);
	}
	
	public static void createBlockUser(Context context, Menu menu, int addpos) {
		menu.add(addpos < 0 ? 0 : addpos, MENU_BLOCKUSER, 0, Text.t(context, R.string.block_user));

		menu.findItem(MENU_BLOCKUSER);
	}

	/**
	 * Shows a notice count on the add icon. With a custom action view the item's normal click
	 * dispatch no longer applies, so the ActionImage forwards clicks to onOptionsItemSelected with
	 * the same item.
	 */
	public static void createAddIcon(final FragmentActivity context, Menu menu, int addpos, int notices) {
		menu.add(addpos < 0 ? 0 : addpos, MENU_ADD,
				Menu.CATEGORY_SECONDARY, "Add");

		final MenuItem cItem = menu.findItem(MENU_ADD);

		final ActionImage image = new ActionImage(context);

		image.setIcon(context.getResources().getDrawable(
				R.drawable.ic_action_new));
		image.setNotices(notices);
		image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				context.onOptionsItemSelected(cItem);
			}

		});

		cItem.setActionView(image);
		cItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
	
	/**
	 * Does nothing for a null menu or a menu without the add item. It also does nothing for an add
	 * item made by the three-argument createAddIcon, whose action view is not an ActionImage.
	 */
	public static void setAddIconNotification(final Menu menu, int notices) {
		if (menu != null) {
			final MenuItem cItem = menu.findItem(MENU_ADD);

			if (cItem != null && cItem.getActionView() instanceof ActionImage) {
				ActionImage image = (ActionImage) cItem.getActionView();
				image.setNotices(notices);
			}
		}
	}


	@SuppressLint("NewApi")
	public static MenuItem CreateFridgeMenu(final FragmentActivity context, Menu menu, int numberofCommonalities) {
		menu.add(0,MENU_COMMONALITY, 0, "FridgeActivity");
		final MenuItem cItem = menu.getItem(0); 

		cItem.setActionView(new RelativeLayout(context));
		cItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		final RelativeLayout rl = (RelativeLayout)cItem.getActionView();
        final TextView textView = new TextView(context);

        int sdk = android.os.Build.VERSION.SDK_INT;
        Drawable calloutdrawable = context.getResources().getDrawable(R.drawable.callout_action);
        Drawable rLdrawable = context.getResources().getDrawable(R.drawable.action_btn);
               
        
        // setBackground exists only from Jelly Bean (API 16), so older devices use the deprecated
        // setBackgroundDrawable. SuppressLint NewApi silences the lint check for this branch.
        if(sdk<android.os.Build.VERSION_CODES.JELLY_BEAN) {
            textView.setBackgroundDrawable(calloutdrawable);
            rl.setBackgroundDrawable(rLdrawable);
    	} else {
            textView.setBackground(calloutdrawable);
            rl.setBackground(rLdrawable);
        }
        
        textView.setTextColor(Colorer.c(context, R.color.white));
        
        textView.setText(String.valueOf(numberofCommonalities));
        textView.setGravity(Gravity.CENTER);
        rl.setGravity(Gravity.CENTER);
        
        int pxMargin = (int) ValueConverter.getPixelFromDp(context, 10);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        textView.setLayoutParams(lp);
        
         lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        rl.setLayoutParams(lp);

        textView.setWidth((int)ValueConverter.getPixelFromDp(context, 30));
        textView.setHeight((int)ValueConverter.getPixelFromDp(context, 30));

        rl.setMinimumWidth((int)ValueConverter.getPixelFromDp(context, 50));

        rl.addView(textView);
	    rl.setClickable(true);

	    rl.setOnClickListener(new View.OnClickListener() {
	    	
	    	@Override
	    	public void onClick(View v) {
	    		
	    		context.onOptionsItemSelected(cItem);
	    	}
	    });
		
		return cItem;
	}
}
