/*
 * Binds a list of crumbs to list rows. For each crumb it inflates the check-in or picture layout
 * and keeps that row's subviews in a ViewHolder stored as the view's tag. getView fills the
 * avatar, name, a tappable restaurant link, time, vicinity and elderex count, then gives the row
 * one ClickListener that picks its action by comparing the tapped view with the holder's views.
 * Elderex toggles, reports, removals and unfollows call RestAPI, and the row changes only inside
 * each callback. The "more" footer can show only on the last row, and tapping it calls the
 * MoreListener.
 */
package com.elderex.adapters;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elderex.android.R;
import com.elderex.controls.CircularImageView;
import com.elderex.controls.UrlImageView;
import com.elderex.library.APIListener;
import com.elderex.library.Crumb;
import com.elderex.library.RResponse;
import com.elderex.library.RestAPI;
import com.elderex.library.User;
import com.elderex.library.UserData;
import com.elderex.media.Colorer;
import com.elderex.media.ImageLoader;
import com.elderex.media.Text;
import com.elderex.tools.CrumbHelper;
import com.elderex.tools.ImageSize;
import com.elderex.tools.Nav;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter for a list of crumbs (check-ins and pictures). It binds each row and handles taps on the
 * avatar, name, picture, elderex icon, overflow menu and the "more" footer.
 */
public class CrumbAdapter extends ArrayAdapter<Crumb> implements Filterable
{
	/**
	 * With the list constructor this is the same list the ArrayAdapter holds, so removals change
	 * its size. With the array constructor it is a fixed view over the array and keeps its length.
	 */
	List<Crumb>	Crumbs	= null;

	Context		context;

	/**
	 * Subviews of one row, cached so that findViewById runs only when a row is inflated.
	 * txtCaption, progress and imPicture are looked up only for picture rows and stay null for
	 * check-in rows.
	 */
	private class ViewHolder
	{
		CircularImageView	civUser;
		TextView			txtUserName;
		TextView			txtMessage;
		TextView			txtTimeStamp;
		TextView			txtVicinity;
		TextView			txtElderexCount;

		ImageView			Overflow;
		ImageView			Elderex;

		UrlImageView		imPicture;
		ProgressBar			progress;

		LinearLayout		Root;

		Boolean				hasExtraView;
		TextView			txtCaption;

		Crumb.CrumbType		type;

		View				vmore;
		TextView			btMore;
		RelativeLayout		rl_more;
		ProgressBar			moreprogress;

	}

	private boolean							showPrice	= false;

	/**
	 * When true, the footer stays hidden even on the last row. A change shows only when rows are
	 * next bound.
	 */
	private boolean							hideMore;

	private boolean							stillAdding;

	private String							currentUserId;
	/**
	 * Maps user id to full name, filled with the current user, then followers, then following. A
	 * repeated id keeps the name put last.
	 */
	private Map<String, String>				users		= new HashMap<String, String>();

	private DateFormat						timeFormat;
	private DateFormat						dateFormat;

	/**
	 * Called when the footer button is tapped. The unfollow action casts it to CrumbHelper, so
	 * only a CrumbHelper can be used there.
	 */
	private MoreListener					morelistener;

	public interface MoreListener
	{
		public void morePressed();
	}

	/**
	 * Passes the caller's list straight to ArrayAdapter, so later remove calls change the caller's
	 * list too.
	 */
	public CrumbAdapter(Context context, List<Crumb> resource)
	{
		super(context, android.R.layout.simple_dropdown_item_1line, resource);
		this.context = context;
		this.Crumbs = resource;
		this.users = new HashMap<String, String>();
		this.users.put(UserData.getUser().userid, UserData.getUser().getFullname());
		for (User user : UserData.getOfflineData(context).followers)
			this.users.put(user.userid, user.getFullname());

		for (User user : UserData.getOfflineData(context).following)
			this.users.put(user.userid, user.getFullname());
	}

	public CrumbAdapter(Context context, Crumb[] resource)
	{
		super(context, android.R.layout.simple_dropdown_item_1line, new ArrayList<Crumb>(Arrays.asList(resource)));
		this.context = context;
		// The rows are a copy of the array, so a reported or removed crumb can leave them; the
		// field keeps a fixed-size view over the array itself.
		this.Crumbs = Arrays.asList(resource);
		this.users = new HashMap<String, String>();
		this.users.put(UserData.getUser().userid, UserData.getUser().getFullname());
		for (User user : UserData.getOfflineData(context).followers)
			this.users.put(user.userid, user.getFullname());

		for (User user : UserData.getOfflineData(context).following)
			this.users.put(user.userid, user.getFullname());
	}

	private int	Offset	= 0;

	/**
	 * Stores the offset and redraws every row through notifyDataSetChanged.
	 */
	public void setOffset(ListView li, int offset)
	{
		this.Offset = offset;
		update(li, 0);
		notifyDataSetChanged();
	}

	public void setCurrentUserId(String userid)
	{
		this.currentUserId = userid;
	}

	/**
	 * Returns the size of Crumbs and sets nothing. After the array constructor, this stays the
	 * array's original length even when rows are removed.
	 */
	public int setTotalCnt()
	{
		return this.Crumbs.size();
	}

	public void setMoreListener(MoreListener ml)
	{
		this.morelistener = ml;
	}

	public void update(ListView listView, int itemIndex)
	{

	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

		Crumb rowItem = getItem(position);
		ViewHolder holder = null;

		for (User u : UserData.getOfflineData(context).following)
		{
			if (u.userid.equals(rowItem.UserId))
			{
			}
		}

		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A new row is inflated when there is no view to reuse, or when the reused holder's type
		// differs from the crumb's type.
		if (convertView == null || ((ViewHolder) (convertView.getTag())).type != rowItem.Type)
		{

			if (rowItem.Type == Crumb.CrumbType.CheckIn)
			{
				convertView = mInflater.inflate(R.layout.item_crumb_checkin, null);
			}

			if (rowItem.Type == Crumb.CrumbType.Picture)
			{
				convertView = mInflater.inflate(R.layout.item_crumb_picture, null);
			}

			holder = new ViewHolder();

			holder.Root = (LinearLayout) convertView.findViewById(R.id.ll_crumb_root);

			holder.civUser = (CircularImageView) convertView.findViewById(R.id.user_pic);
			holder.txtUserName = (TextView) convertView.findViewById(R.id.user_name);
			holder.txtMessage = (TextView) convertView.findViewById(R.id.crumb_message);
			holder.txtTimeStamp = (TextView) convertView.findViewById(R.id.crumb_time_tag);
			holder.txtVicinity = (TextView) convertView.findViewById(R.id.tv_vicinity);
			holder.txtElderexCount = (TextView) convertView.findViewById(R.id.tv_elderex_count);

			holder.Overflow = (ImageView) convertView.findViewById(R.id.ib_overflow);
			holder.Elderex = (ImageView) convertView.findViewById(R.id.ib_elderex);

			holder.vmore = convertView.findViewById(R.id.v_more);
			holder.btMore = (TextView) convertView.findViewById(R.id.btn_more);
			holder.rl_more = (RelativeLayout) convertView.findViewById(R.id.rl_more);
			holder.moreprogress = (ProgressBar) convertView.findViewById(R.id.pb_more);

			if (rowItem.Type == Crumb.CrumbType.Picture)
			{
				holder.txtCaption = (TextView) convertView.findViewById(R.id.crumb_caption);
				holder.progress = (ProgressBar) convertView.findViewById(R.id.progressBar1);
				holder.imPicture = (UrlImageView) convertView.findViewById(R.id.ib_image);
			}

			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		// A reported or removed crumb's row was hidden; the view may now show another crumb.
		holder.Root.setVisibility(View.VISIBLE);

		// The default avatar is set first, so a recycled row never shows the previous crumb's user
		// while the new image loads.
		holder.civUser.setImageResource(User.getDefaultAvatar(rowItem.DisplayName));

		// The current user's own crumbs use the locally loaded image. Other users use their cached
		// bitmap if present; otherwise the small profile image is downloaded.
		if (rowItem.UserId.contentEquals(UserData.getUser().userid))
		{
			Bitmap bmp = ImageLoader.LoadUserImage(context);
			holder.civUser.setImageBitmap(bmp);
		} else if (rowItem.UserImage == null)
		{
			String ImageUrl = ImageSize.getImageUrl(ImageSize.TYPE_IMAGE_PROFILE, rowItem.UserImageUrl, ImageSize.IMAGE_SIZE_SMALL);
			holder.civUser.downloadImage(ImageUrl);
		} else
		{
			holder.civUser.setImageBitmap(rowItem.UserImage);
		}

		holder.txtUserName.setText(rowItem.DisplayName);

		// splength is the length of the prefix alone, and each span starts at splength + 1 to skip
		// the space. For example, with prefix "at" and restaurant "Cafe", the text "at Cafe" has
		// length 7 and the spans cover indices 3 to 7, which is just "Cafe".
		int splength = (rowItem.Type == Crumb.CrumbType.Picture) ? Text.t(context, R.string.taken_at).length() : Text.t(context, R.string.at).length();

		SpannableString sp;

		if (rowItem.Type == Crumb.CrumbType.Picture)
		{
			sp = new SpannableString(Text.t(context, R.string.taken_at) + " " + rowItem.RestaurantName);
		}
		else
		{
			sp = new SpannableString(Text.t(context, R.string.at) + " " + rowItem.RestaurantName);
		}

		// The restaurant line is hidden when the name is empty. The span is still built in that
		// case.
		holder.txtMessage.setVisibility(rowItem.RestaurantName.isEmpty() ? View.GONE : View.VISIBLE);

		if (rowItem.Type == Crumb.CrumbType.Picture)
		{
			// The caption is hidden for a null or empty message.
			holder.txtCaption.setVisibility(rowItem.Message == null || rowItem.Message.isEmpty() ? View.GONE : View.VISIBLE);
		}

		// Copied into a final local so the anonymous span can capture it.
		final String restId = rowItem.RestaurantID;

		sp.setSpan(new ClickableSpan()
		{
			@Override
			public void onClick(View widget)
			{
				Nav.LaunchRestaurantPage(getContext(), restId, null);
			}
		}, splength + 1, sp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		sp.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), splength + 1, sp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		sp.setSpan(new ForegroundColorSpan(Colorer.c(context, R.color.orangetheme)), splength + 1, sp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		holder.txtMessage.setText(sp);

		// Without LinkMovementMethod, taps on the ClickableSpan would not reach its onClick.
		holder.txtMessage.setMovementMethod(LinkMovementMethod.getInstance());
		holder.txtMessage.setSingleLine();
		holder.txtVicinity.setText(rowItem.RestaurantVicinity);

		if (rowItem.Type == Crumb.CrumbType.Picture)
		{
			if (rowItem.Message != null)
			{
				// The caption is wrapped in quotes. When Message is null the old text stays, but
				// the caption was hidden above.
				holder.txtCaption.setText("\"" + rowItem.Message + "\"");
			}

			String ImageUrl = ImageSize.getImageUrl(ImageSize.TYPE_IMAGE_THUMBNAIL, rowItem.ImageUrl, ImageSize.IMAGE_SIZE_SMALL);
			// The small thumbnail is downloaded, with the row's progress bar passed in alongside
			// it.
			holder.imPicture.downloadImage(ImageUrl, holder.progress, ImageSize.TYPE_IMAGE_CACHE);
		}

		holder.txtTimeStamp.setText(rowItem.getTimeStamp(context));
		// A count of 0 shows blank, and more than 99 shows "99+". For example, 42 gives "42" and
		// 150 gives "99+".
		holder.txtElderexCount.setText(rowItem.NoOfNeebbles == 0 ? "" :

		rowItem.NoOfNeebbles > 99 ? "99+"

		: String.valueOf(rowItem.NoOfNeebbles));

		// The icon is orange when the current user has already elderexed this crumb, and grey
		// otherwise.
		if (rowItem.HasUserNeebbled)
		{
			holder.Elderex.setColorFilter(Colorer.c(context, R.color.orangetheme), PorterDuff.Mode.SRC_ATOP);
		}
		else
		{
			holder.Elderex.setColorFilter(Colorer.LightGreyFilter);
		}

		holder.Overflow.setColorFilter(Colorer.c(context, R.color.whitesmoke), PorterDuff.Mode.SRC_ATOP);

		// A new listener is made on each bind, capturing this bind's holder and crumb.
		ClickListener cl = new ClickListener(holder, rowItem, position);

		holder.Elderex.setOnClickListener(cl);
		holder.Overflow.setOnClickListener(cl);

		holder.txtUserName.setClickable(true);
		holder.civUser.setClickable(true);

		holder.txtUserName.setOnClickListener(cl);
		holder.civUser.setOnClickListener(cl);

		holder.btMore.setOnClickListener(cl);

		// The footer is visible only on the last position and only when hideMore is false. For
		// example, with 10 rows only position 9 can show it.
		int visibility = (position == getCount() - 1 && !hideMore) ? View.VISIBLE : View.GONE;

		holder.rl_more.setVisibility(visibility);
		holder.vmore.setVisibility(visibility);

		// Each bind resets the footer to its loading look, with the spinner shown and the button
		// hidden.
		holder.btMore.setVisibility(View.INVISIBLE);
		holder.moreprogress.setVisibility(View.VISIBLE);

		if (rowItem.Type == Crumb.CrumbType.Picture)
		{
			holder.imPicture.setOnClickListener(cl);
		}

		return convertView;
	}

	/**
	 * Handles every tappable view of one row. It uses separate if checks against the holder's
	 * views rather than one listener per view.
	 */
	class ClickListener implements View.OnClickListener
	{
		final ViewHolder	h;
		final Crumb			itemCrumb;
		final int			pos;

		public ClickListener(ViewHolder holder, Crumb item, int pos)
		{
			this.h = holder;
			this.itemCrumb = item;
			this.pos = pos;
		}

		@Override
		public void onClick(View view)
		{
			// The full image opens only once a thumbnail drawable exists. The cast assumes the
			// loaded drawable is a BitmapDrawable.
			if (view == h.imPicture)
			{
				if (h.imPicture.getDrawable() == null)
				{
					// image isn't downloaded yet
					return;
				}

				Bitmap bmap = ((BitmapDrawable) h.imPicture.getDrawable()).getBitmap();
				if (bmap == null)
				{
					return;
				}

				// Asks for the large size of the same image URL used for the thumbnail.
				String ImageUrl = ImageSize.getImageUrl(ImageSize.TYPE_IMAGE_THUMBNAIL, itemCrumb.ImageUrl, ImageSize.IMAGE_SIZE_LARGE);
				Nav.LaunchImageInstance(CrumbAdapter.this.context, ImageUrl, false, true);

			}

			if (view == h.Elderex)
			{

				// Toggles the elderex state. Flag, count and colour change only inside the
				// callback, and the response is not inspected.
				if (itemCrumb.HasUserNeebbled == false)
				{
					new RestAPI(context).Elderex(User.self, "0", "0", itemCrumb.CrumbId, new APIListener()
					{
						@Override
						public void APICallback(RResponse responce)
						{
							itemCrumb.HasUserNeebbled = true;
							// The local count moves by exactly one, whatever the server reports.
							// The text then follows the same blank and "99+" rules as getView.
							itemCrumb.NoOfNeebbles++;
							h.Elderex.setColorFilter(Colorer.c(context, R.color.orangetheme), PorterDuff.Mode.SRC_ATOP);
							h.txtElderexCount.setText(itemCrumb.NoOfNeebbles == 0 ? "" :

							itemCrumb.NoOfNeebbles > 99 ? "99+"

							: String.valueOf(itemCrumb.NoOfNeebbles));
						}
					});
				}
				else
				{
					new RestAPI(context).Unneebble(User.self, "0", "0", itemCrumb.CrumbId, new APIListener()
					{
						@Override
						public void APICallback(RResponse responce)
						{
							itemCrumb.HasUserNeebbled = false;
							itemCrumb.NoOfNeebbles--;
							h.Elderex.setColorFilter(Colorer.LightGreyFilter);
							h.txtElderexCount.setText(itemCrumb.NoOfNeebbles == 0 ? "" :

							itemCrumb.NoOfNeebbles > 99 ? "99+"

							: String.valueOf(itemCrumb.NoOfNeebbles));
						}
					});
				}

			}

			// Switches the footer to its spinner before notifying the listener. Nothing here
			// switches it back.
			if (view == h.btMore)
			{
				h.btMore.setVisibility(View.INVISIBLE);
				h.moreprogress.setVisibility(View.VISIBLE);
				h.moreprogress.setIndeterminate(true);
				if (morelistener != null)
					morelistener.morePressed();
			}

			if (view == h.Overflow)
			{
				final String[] Categories =
				{
						Text.t(context, R.string.report_crumb), Text.t(context, R.string.remove_crumb)
				};

				PopupMenu menu = new PopupMenu(context, h.Overflow);

				// The menu item ids drive the switch below. Other users' crumbs get report (0) and
				// unfollow (2); the user's own crumbs get remove (1).
				if (!itemCrumb.UserId.equals(UserData.getUser().userid))
				{
					menu.getMenu().add(0, 0, 0, Categories[0]);
					menu.getMenu().add(0, 2, 2, Text.t(context, R.string.unfollow_user));
				}
				else
				{
					menu.getMenu().add(0, 1, 1, Categories[1]);
				}

				menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
				{

					@Override
					public boolean onMenuItemClick(MenuItem item)
					{

						switch (item.getItemId())
						{
							case 0:

								// Reporting asks for confirmation first, while removal in case 1
								// calls the API right away.
								new AlertDialog.Builder(context).setTitle(R.string.warning).setPositiveButton(R.string.report, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										// CrumbId is parsed as an int, so a non-numeric id throws
										// NumberFormatException before any request is made.
										new RestAPI(context).Report_Crumb(User.self, Integer.valueOf(itemCrumb.CrumbId), new APIListener()
										{
											@Override
											public void APICallback(RResponse responce)
											{
												// The row is hidden at once, and the crumb is then
												// removed from the adapter's list. getView makes the
												// root visible again when the view is reused.
												h.Root.setVisibility(View.GONE);
												getAdapter().remove(itemCrumb);
												getAdapter().notifyDataSetChanged();
												Toast.makeText(context, R.string.reported_crumb, Toast.LENGTH_SHORT).show();

											}
										});
									}
								}).setNegativeButton(R.string.cancel, null).setMessage(R.string.are_you_sure_you_want_to_report_this_crumb).show();

								break;

							case 1:

								new RestAPI(context).Remove_Crumb(User.self, Integer.valueOf(itemCrumb.CrumbId), new APIListener()
								{
									@Override
									public void APICallback(RResponse responce)
									{
										h.Root.setVisibility(View.GONE);
										getAdapter().remove(itemCrumb);
										getAdapter().notifyDataSetChanged();
									}
								});

								break;

							case 2: //Unfollow

								// The feed's CrumbHelper drops the user's crumbs; a profile's rows
								// have no more listener.
								new RestAPI(context).Unfollow(User.self, itemCrumb.UserId, new APIListener()
								{
									@Override
									public void APICallback(RResponse responce)
									{
										Log.i("elderex", "Unfollow");
										if (morelistener != null)
											((CrumbHelper) morelistener).removeUserCrembs(itemCrumb.UserId);

									}
								});
								break;
						}

						// Returns false for every item, including the handled ones.
						return false;
					}
				});

				menu.show();
			}

			// Both the name and the avatar open the crumb author's profile.
			if (view == h.txtUserName || view == h.civUser)
			{
				Nav.LaunchUserProfile(context, itemCrumb.UserId);
			}
		}
	}

	/**
	 * Returns the outer adapter, for use inside anonymous callbacks where "this" means the
	 * callback.
	 */
	private CrumbAdapter getAdapter()
	{
		return this;
	}

	public boolean isHideMore()
	{
		return hideMore;
	}

	/**
	 * Only stores the flag and does not redraw. Call notifyDataSetChanged for the footer to
	 * update.
	 */
	public void setHideMore(boolean hideMore)
	{
		this.hideMore = hideMore;
	}

	public boolean isStillAdding()
	{
		return stillAdding;
	}

	/**
	 * Only stored here and returned by isStillAdding.
	 */
	public void setStillAdding(boolean stillAdding)
	{
		this.stillAdding = stillAdding;
	}
}
