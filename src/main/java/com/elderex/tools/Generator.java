/*
 * Fills in a shared empty-list panel and a loading panel inside a given view, and builds fixed
 * in-memory sample lists of crumbs, commonalities, users, bookings, reviews and dishes. The three
 * setNoContent overloads look up the same five child views and apply the same rules to them. Those
 * views are the panel android.R.id.empty, the header and footer text views, and a regular and a
 * wide image. A resource id of zero or more is set, EMPTYVIEW_HIDE hides the view, and
 * EMPTYVIEW_DEFAULT or any other negative value keeps what the layout already holds. The overloads
 * differ only in where the root view comes from and how the panel's visibility is decided.
 * getCrumbs builds on getUsers and needs the current user already loaded in User and UserData.
 */
package com.elderex.tools;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elderex.adapters.RecentChatsAdapter;
import com.elderex.android.R;
import com.elderex.library.Booking;
import com.elderex.library.Commonality;
import com.elderex.library.Crumb;
import com.elderex.library.Dish;
import com.elderex.library.Review;
import com.elderex.library.User;
import com.elderex.library.UserData;
import com.elderex.media.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Generator
{
	/**
	 * Passed in place of a resource id to keep the layout's own image or text; any negative value
	 * other than EMPTYVIEW_HIDE behaves the same way.
	 */
	public static final int EMPTYVIEW_DEFAULT = -1;
	/**
	 * Passed in place of a resource id to set that image or text view to GONE.
	 */
	public static final int EMPTYVIEW_HIDE = -2;
	/**
	 * Inflates the shared empty layout without a parent and configures it against the list's
	 * current adapter. It registers the view with the list only after that, so the view's first
	 * visibility comes from setNoContent. After that, ListView itself toggles the empty view as
	 * the adapter's contents change.
	 */
	public static void SetEmptyView(ListView list, int resImage, int resHeader, int resFooter)
	{
		View emptyView = LayoutInflater.from(list.getContext()).inflate(R.layout.view_emptylist, null, false);
		Generator.setNoContent(emptyView, list, resImage, resHeader, resFooter);
		list.setEmptyView(emptyView);
	}
	
	/**
	 * FragmentActivity is an Activity, so this resolves to the Activity overload of setNoContent.
	 * That overload always shows the panel, because there is no list to test.
	 */
	public static void SetEmptyView(FragmentActivity activity, int resImage, int resHeader, int resFooter)
	{
		Generator.setNoContent(activity, resImage, resHeader, resFooter);
	}
	
	
	/**
	 * Shows or hides the rl_progress child of rootView. The root must contain that view, or
	 * findViewById returns null and setVisibility fails.
	 */
	public static void setContentLoading(View rootView, boolean loading)
	{
		View pnlLoading = rootView.findViewById(R.id.rl_progress);
		pnlLoading.setVisibility(loading ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * String variant: an empty header or footer hides its text view, a non-empty one is shown as
	 * given, and a null throws from isEmpty. Unlike the resource-id overload it has no chat-list
	 * case, so the panel shows only when the adapter is null or has no rows.
	 */
	public static void setNoContent(View rootView, ListView list, int resImage, String header, String footer)
	{
		boolean noResults = list.getAdapter() == null || (list.getAdapter() != null && list.getAdapter().getCount() == 0);
		RelativeLayout paneEmpty = (RelativeLayout)rootView.findViewById(android.R.id.empty);
		TextView tvHeader = (TextView)rootView.findViewById(R.id.tv_no_content_header);
		TextView tvFooter = (TextView)rootView.findViewById(R.id.tv_no_content_footer);
		ImageView siv = (ImageView)rootView.findViewById(R.id.siv_no_content_image);
		ImageView sivW = (ImageView)rootView.findViewById(R.id.siv_no_content_image_wide);
		
		// Zero or above is taken as a drawable id and set on both images, so the switch below only
		// has to choose which of the two stays visible.
		if (resImage > -1) { siv.setImageResource(resImage); sivW.setImageResource(resImage); }
		else if (resImage == EMPTYVIEW_HIDE) { siv.setVisibility(View.GONE); sivW.setVisibility(View.GONE); }
				
		if (! header.isEmpty()) tvHeader.setText(header);
		else tvHeader.setVisibility(View.GONE);
		
		if (! footer.isEmpty()) tvFooter.setText(footer);
		else tvFooter.setVisibility(View.GONE);

		// For these three drawables the regular image is hidden and the wide one shown. Every
		// other id leaves both visibilities as the layout or the hide branch set them.
		switch (resImage)
		{
			case R.drawable.ic_sharingarcon:
			case R.drawable.ic_sharingarcon_large:
			case R.drawable.ic_dream: 
				if (resImage != EMPTYVIEW_HIDE) { siv.setVisibility(View.GONE); sivW.setVisibility(View.VISIBLE); }
				break;
		}
		
		// The panel goes GONE as soon as the adapter has at least one row.
		paneEmpty.setVisibility(noResults ? View.VISIBLE : View.GONE);		
	}
	
	
	/**
	 * Resource-id variant used by SetEmptyView(ListView). rootView may be the inflated empty
	 * layout itself rather than a screen root, as long as it contains the five child ids.
	 */
	public static void setNoContent(View rootView, ListView list, int resImage, int resHeader, int resFooter)
	{
		// Empty means no adapter or zero rows. A RecentChatsAdapter also counts as empty whenever
		// the offline chat list reports empty. Example: a chat adapter holding 3 rows with an
		// empty offline chat list gives noResults true, so the panel is VISIBLE.
		boolean noResults = list.getAdapter() == null || (list.getAdapter() != null && list.getAdapter().getCount() == 0);
	
		//do chatlist special..
		if (list.getAdapter() instanceof RecentChatsAdapter && UserData.getOfflineData().isChatsListEmpty()) noResults = true;
		
		RelativeLayout paneEmpty = (RelativeLayout)rootView.findViewById(android.R.id.empty);
		TextView tvHeader = (TextView)rootView.findViewById(R.id.tv_no_content_header);
		TextView tvFooter = (TextView)rootView.findViewById(R.id.tv_no_content_footer);
		ImageView siv = (ImageView)rootView.findViewById(R.id.siv_no_content_image);
		ImageView sivW = (ImageView)rootView.findViewById(R.id.siv_no_content_image_wide);
		
		if (resImage > -1) { siv.setImageResource(resImage); sivW.setImageResource(resImage); }
		else if (resImage == EMPTYVIEW_HIDE) { siv.setVisibility(View.GONE); sivW.setVisibility(View.GONE); }
		
		// Example: resHeader EMPTYVIEW_HIDE (-2) hides the header, while EMPTYVIEW_DEFAULT (-1)
		// matches neither branch and leaves the layout's header text in place.
		if (resHeader > -1) tvHeader.setText(resHeader);
		else if (resHeader == EMPTYVIEW_HIDE) tvHeader.setVisibility(View.GONE);
		
		if (resFooter > -1) tvFooter.setText(resFooter);
		else if (resFooter == EMPTYVIEW_HIDE) tvFooter.setVisibility(View.GONE);

		switch (resImage)
		{
			case R.drawable.ic_sharingarcon:
			case R.drawable.ic_sharingarcon_large:
			case R.drawable.ic_dream: 
				if (resImage != EMPTYVIEW_HIDE) { siv.setVisibility(View.GONE); sivW.setVisibility(View.VISIBLE); }
				break;
		}
		
		paneEmpty.setVisibility(noResults ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Activity variant: it searches under android.R.id.content, so the panel must be part of the
	 * activity's layout. It always sets the panel VISIBLE, since noResults is fixed to true.
	 */
	public static void setNoContent(Activity activity, int resImage, int resHeader, int resFooter)
	{
		View rootView = activity.findViewById(android.R.id.content);
		boolean noResults = true;
		RelativeLayout paneEmpty = (RelativeLayout)rootView.findViewById(android.R.id.empty);
		TextView tvHeader = (TextView)rootView.findViewById(R.id.tv_no_content_header);
		TextView tvFooter = (TextView)rootView.findViewById(R.id.tv_no_content_footer);
		ImageView siv = (ImageView)rootView.findViewById(R.id.siv_no_content_image);
		ImageView sivW = (ImageView)rootView.findViewById(R.id.siv_no_content_image_wide);
		
		if (resImage > -1) { siv.setImageResource(resImage); sivW.setImageResource(resImage); }
		else if (resImage == EMPTYVIEW_HIDE) { siv.setVisibility(View.GONE); sivW.setVisibility(View.GONE); }
		
		if (resHeader > -1) tvHeader.setText(resHeader);
		else if (resHeader == EMPTYVIEW_HIDE) tvHeader.setVisibility(View.GONE);
		
		if (resFooter > -1) tvFooter.setText(resFooter);
		else if (resFooter == EMPTYVIEW_HIDE) tvFooter.setVisibility(View.GONE);

		switch (resImage)
		{
			case R.drawable.ic_sharingarcon:
			case R.drawable.ic_sharingarcon_large:
			case R.drawable.ic_dream: 
				if (resImage != EMPTYVIEW_HIDE) { siv.setVisibility(View.GONE); sivW.setVisibility(View.VISIBLE); }
				break;
		}
		
		
		paneEmpty.setVisibility(noResults ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Builds seven entries from only two Crumb objects: c is the current user's check-in, and c2
	 * is a picture crumb from the first sample user. The same instances repeat in the list, so
	 * changing a field through one entry changes every entry that shares that object. User.self
	 * and UserData.getUser() must be set before this is called.
	 */
	public static List<Crumb> getCrumbs(Context context)
	{
		List<Crumb> crumbList = new ArrayList<Crumb>();
		
		Crumb c = new Crumb();
		c.CrumbId = "1";
		c.HasUserNeebbled = false;
		c.ImageUrl = "";
		c.Message = "";
		c.NoOfNeebbles = 2;
		c.RestaurantID = "1";
		c.RestaurantName = "Wagamama";
		c.RestaurantVicinity = "Coventry, UK";
		// Both crumbs are stamped with the time of the call.
		c.TimeStamp = Calendar.getInstance().getTime();
		c.Type = com.elderex.library.Crumb.CrumbType.CheckIn;
		c.UserId = User.self.userid;
		// c gets a loaded image through ImageLoader with the given context, while c2 below carries
		// only UserImageUrl.
		c.UserImage = ImageLoader.LoadUserImage(context);
		c.Username = UserData.getUser().getFullname();
		crumbList.add(c);
		
		
		// An empty selfUserId with followersOnly false filters nothing out, so index 0 is the user
		// with id 1.
		User u = getUsers("", false).get(0);
		Crumb c2 = new Crumb();
		c2.CrumbId = "1";
		c2.HasUserNeebbled = true;
		c2.ImageUrl = "http://www.wepridefest.com/default/assets/Image/Per%20Bacco.jpg";
		c2.Message = "True lover of speghetti bolognaise";
		c2.NoOfNeebbles = 22;
		c2.RestaurantID = "1";
		c2.RestaurantName = "Sorrento";
		c2.RestaurantVicinity = "Formby, Liverpool, UK";
		c2.TimeStamp = Calendar.getInstance().getTime();
		c2.Type = com.elderex.library.Crumb.CrumbType.Picture;
		c2.UserId = u.userid;
		c2.UserImageUrl = u.urlProfilePic;
		c2.Username = u.profilename;
		
		crumbList.add(c2);
		crumbList.add(c);
		crumbList.add(c);
		crumbList.add(c2);
		crumbList.add(c);
		crumbList.add(c2);
		
		
		return crumbList;
	}
	
	/**
	 * Returns four fixed entries, each carrying the isDish flag passed in. Only the third sets
	 * Rating; the others keep that field's default.
	 */
	public static List<Commonality> getCommonalities(boolean isDish)
	{
		List<Commonality> commonalities = new ArrayList<Commonality>();
		
		Commonality c = new Commonality();
		c.UserId = "1";
		c.UserImageUrl = "http://www.nerdlikeyou.com/wp-content/uploads/2013/02/zachary_levi-chuck-nerd.jpg";
		c.UserName = "Zach Levi";
		c.IsDish = isDish;
		
		commonalities.add(c);
		
		Commonality c2 = new Commonality();
		c2.UserId = "3";
		c2.UserImageUrl = "http://www.liveforfilms.com/wp-content/uploads/2011/11/Yvonne-Strahovski-0184.jpg";
		c2.UserName = "Yvonne Strahovski";
		c2.IsDish = isDish;
		
		commonalities.add(c2);
		
		Commonality c3 = new Commonality();
		c3.UserId = "1";
		c3.UserImageUrl = "http://www.nerdlikeyou.com/wp-content/uploads/2013/02/zachary_levi-chuck-nerd.jpg";
		c3.UserName = "Zach Levi";
		c3.Rating = 4;
		c3.IsDish = isDish;
		
		commonalities.add(c3);
		
		Commonality c4 = new Commonality();
		c4.UserId = "1";
		c4.UserImageUrl = "http://www.nerdlikeyou.com/wp-content/uploads/2013/02/zachary_levi-chuck-nerd.jpg";
		c4.UserName = "Zach Levi";
		c4.IsDish = isDish;
		
		commonalities.add(c4);
		
		return commonalities;
	}
	
	/**
	 * Returns up to five fixed users with ids 1 to 5, in that order. A user whose id equals
	 * selfUserId is left out. With followersOnly, the users whose Follow is false (ids 2 and 5)
	 * are left out too. Example: getUsers("3", true) returns ids 1 and 4, and an empty selfUserId
	 * matches no id.
	 */
	public static List<User> getUsers(String selfUserId, boolean followersOnly)
	{
		List<User> userList = new ArrayList<User>();
		
		User u = new User();
		u.userid ="1";
		u.city = "New York";
		u.country ="US";
		
		u.profilename ="Zach Levi";
		u.Follow =true;
		u.username ="TheZachLevi";
		u.age ="36";
		u.email ="2@gmail.com";
		u.firstname ="Zach";
		u.Followers =120000;
		u.Following =13;
		u.FridgeCount =65;
		u.FridgeNewCommonalities =1;
		u.isExtraInfoLoaded =true;
		u.lastname ="Levi";
		u.urlBannerPic ="http://images2.fanpop.com/images/photos/3400000/Chuck-cast-chuck-3437145-1280-800.jpg";
		u.urlProfilePic ="http://www.nerdlikeyou.com/wp-content/uploads/2013/02/zachary_levi-chuck-nerd.jpg";

		if (!u.userid.equals(selfUserId))
			userList.add(u);
		
		u = new User();
		u.userid ="2";
		u.city = "New York";
		u.country ="US";
		u.profilename ="Joshua Gomez";
		u.Follow =false;
		u.username ="Gomez23";
		u.age ="34";
		u.email ="2@gmail.com";
		u.firstname ="Joshua";
		u.Followers =150000;
		u.Following =67;
		u.FridgeCount =99;
		u.FridgeNewCommonalities =0;
		u.isExtraInfoLoaded =true;
		u.lastname ="Gomez";
		u.urlBannerPic ="http://images2.fanpop.com/images/photos/3400000/Chuck-cast-chuck-3437145-1280-800.jpg";
		u.urlProfilePic ="http://static.tvgcdn.net/MediaBin/Galleries/Shows/A_F/Ca_Ch/chuck/season2/chuck133.jpg";
		
		if (!u.userid.equals(selfUserId) && !followersOnly)
			userList.add(u);
		
		u = new User();
		u.userid ="3";
		u.city = "New York";
		u.country ="US";
		u.profilename ="Yvonne Strahovski";
		u.Follow =true;
		u.username ="YvonneS43";
		u.age ="36";
		u.email ="2@gmail.com";
		u.firstname ="Yvonne";
		u.Followers =120000;
		u.Following =13;
		u.FridgeCount =65;
		u.FridgeNewCommonalities =1;
		u.isExtraInfoLoaded =true;
		u.lastname ="Strahovski";
		u.urlBannerPic ="http://cdn.wegotthiscovered.com/wp-content/uploads/yvonne-strahovski-wallpaper-640x360.jpg";
		u.urlProfilePic ="http://www.liveforfilms.com/wp-content/uploads/2011/11/Yvonne-Strahovski-0184.jpg";
		
		if (!u.userid.equals(selfUserId))
			userList.add(u);
		
		u = new User();
		u.userid ="4";
		u.city = "New York";
		u.country ="US";
		u.profilename ="Kate Beckinsale";
		u.Follow =true;
		u.username ="KateBeckinsale";
		u.age ="36";
		u.email ="2@gmail.com";
		u.firstname ="Kate";
		u.Followers =1240000;
		u.Following =167;
		u.FridgeCount =45;
		u.FridgeNewCommonalities =1;
		u.isExtraInfoLoaded =true;
		u.lastname ="beckinsale";
		u.urlBannerPic ="http://www.craveonline.com/images/stories/2011/2012/July/KateBeckinsaleRecallHeader.jpg";
		u.urlProfilePic ="http://3.bp.blogspot.com/-q60RBODZf8g/T0rtHSzZBgI/AAAAAAAAAqI/acHKvNaL2AI/s400/kate-beckinsale-simple-wallpaper.jpg";
		
		if (!u.userid.equals(selfUserId))
			userList.add(u);
		
		u = new User();
		u.userid ="5";
		u.city = "New York";
		u.country ="US";
		u.profilename ="Tyrece Gibson";
		u.Follow =false;
		u.username ="Tyrece23";
		u.age ="36";
		u.email ="2@gmail.com";
		u.firstname ="Tyrece";
		u.Followers =110000;
		u.Following =13;
		u.FridgeCount =1242;
		u.FridgeNewCommonalities =1;
		u.isExtraInfoLoaded =true;
		u.lastname ="Gibson";
		u.urlBannerPic ="http://www.upcoming-movies.com/ashx/WFTCRMImageFetch.aspx?DType=ArticleImage%26ImageType=ArticleImg%26PhotoName=3556f840-b9cd-4bca-9569-f42646c72604.jpg";
		u.urlProfilePic ="http://4.bp.blogspot.com/-f0HTRla-Els/TrxBoSYg2RI/AAAAAAAAA2w/nH-XgKSEzew/s1600/Tyrese01.bmp";
		
		if (!u.userid.equals(selfUserId) && !followersOnly)
			userList.add(u);
		
		return userList;
	}
	
	/**
	 * Returns a new empty list on every call.
	 */
	public static List<Booking> getBookings()
	{
		List<Booking> bookings = new ArrayList<Booking>();
		
		
		
		return bookings;
	}
	
	/**
	 * Two fixed reviews built through Review.Instansiate, in the same order on every call.
	 */
	public static List<Review> getReviews()
	{
		List<Review> reviewList = new ArrayList<Review>();
	
		reviewList.add(Review.Instansiate("Yvonne Strahovski", "http://www.liveforfilms.com/wp-content/uploads/2011/11/Yvonne-Strahovski-0184.jpg" , 4, "Never had better!", "The food is Fantastic, Always Hot, fresh and tasty. One of my favourite restaurants, and my children seem to love it too, Servies is exellent and they make you feel very welcome."));
		reviewList.add(Review.Instansiate("Zach Levi", "http://www.nerdlikeyou.com/wp-content/uploads/2013/02/zachary_levi-chuck-nerd.jpg", 5, "Still as good as ever", "We thought we'd have another family evening at the Sorrento in lovely Formby. The restaurant was full with 3 birthday parties, but this didn't infringe on our enjoyment whatsoever.The food and service were all first class and despite the amount of people we still got a good and personal service from our waiters. The other good news is that the prices are very reasonable especially if you go for an early bird. One of our favourite restaurants in Formby with free parking either opposite or at the rear."));
		
		return reviewList;
	}
	
	/**
	 * One fixed dish. DietTags is appended to directly, so Dish must create that list itself or
	 * add throws.
	 */
	public static List<Dish> getDishes()
	{
		List<Dish> dishes = new ArrayList<Dish>();
	
		Dish dish = new Dish();
		dish.AcorniCost = 800;
		dish.Cost = 8;
		dish.Commonalities = 12;
		dish.NewCommonalities = 4;
		dish.Description = "1/2 Chicken";
		dish.DietTags.add("Chicken");
		dish.Id = 89;
		dish.InFridge = true;
		dish.IsPromotion = true;
		dish.Name = "1/2 Chicken";
		
		dishes.add(dish);
		
		return dishes;
	}

}
