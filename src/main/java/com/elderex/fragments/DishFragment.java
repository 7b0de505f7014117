/*
 * Shows one dish's detail page under a fading action bar. onAttach builds the helper, and
 * onCreateView then inflates through it, reads a dish id and a from-fridge flag, binds the widgets
 * and calls Populate to fill them from the shared static dish. Click handlers change the dish and
 * the widgets at once, then call RestAPI; the neebble, fridge and review handlers undo or skip the
 * local change when the callback reports an error. Reviews are drawn by asking a ReviewAdapter for
 * each row view and adding it to a LinearLayout. onAttach must run before onCreateView, because it
 * creates mFadingHelper.
 */
package com.elderex.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elderex.adapters.ReviewAdapter;
import com.elderex.android.R;
import com.elderex.controls.FadingActionBarHelper;
import com.elderex.controls.SquareImageView;
import com.elderex.controls.UrlImageView;
import com.elderex.library.APIListener;
import com.elderex.library.Currency;
import com.elderex.library.Dish;
import com.elderex.library.ElderexDialogs;
import com.elderex.library.Place;
import com.elderex.library.Promotion;
import com.elderex.library.RResponse;
import com.elderex.library.ResponceError;
import com.elderex.library.RestAPI;
import com.elderex.library.Review;
import com.elderex.library.User;
import com.elderex.library.UserData;
import com.elderex.media.Colorer;
import com.elderex.media.Text;
import com.elderex.tools.ImageSize;
import com.elderex.tools.MathOps;
import com.elderex.tools.Nav;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class DishFragment extends Fragment{
	
	/**
	 * Every instance reads this one shared object, so it must hold the dish to show before the
	 * view is created. Each page keeps its own in mDish and puts it back here when it resumes, so
	 * a page returned to acts on its own dish again.
	 */
	public static Dish dish = new Dish();
	private Dish mDish;
	private TextView mDishName,mDishTags,mPromotionTitle,mDescriptionTitle,mPrice,mAcorniPrice;
	private TextView mPromotionContent,mDescriptionContent,mRatingTitle,mElderexCount,mSocialLinkText;
	private UrlImageView mImage;
	private ImageView mElderex,mPromotions,mSocialLink;
	private ImageButton mAmendBasket;
	private ImageView[] ivRating;
	private ProgressBar mProgressImage;
	private Button mReview, mRestaurant, mFridge, mPromotionsButton;
	private ReviewAdapter mReviewAdapter;
	private ListView mReviewList;
	private RelativeLayout mPriceLayout;
	private FrameLayout mGenInfo,mGenInfo2;
	private LinearLayout mReviewLL;
	private View mSepGenInfo, mSepStatusInfo,mSepPrice,mSepPromo;
	private FragmentActivity mActivity;
	private Bundle mArguments;
	private FadingActionBarHelper mFadingHelper;
	/**
	 * Read from the bundle in onCreateView; the view-restaurant button is shown only when this is
	 * true.
	 */
	private Boolean fromFridge = false;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){

		
		// mFadingHelper is created in onAttach, which the fragment lifecycle runs before
		// onCreateView, so it is set here.
		View view = mFadingHelper.createView(inflater);
		
		mActivity = this.getActivity();
		Bundle extra = mActivity.getIntent().getExtras();
		Bundle data = savedInstanceState;
		// Intent extras win over saved state whenever they exist, even if they lack these keys, in
		// which case the saved values are not read at all.
		if(extra!=null)
			data = extra;
		
		if(data!=null){
			// The containsKey checks keep the defaults, 0 and false, when a key is absent.
			if(data.containsKey("Dish_Data_id"))
				DishId = data.getInt("Dish_Data_id", 0);
			if(data.containsKey("Data_From_Frigde"))
				fromFridge = data.getBoolean("Data_From_Frigde");
		}
		
		// Keeps this page's own reference so onResume can put it back into the shared field.
		mDish = dish;
		mFadingHelper.initActionBarTitle(dish.Name);
		
		mImage = (UrlImageView) view.findViewById(R.id.image_header);
		mElderex = (ImageView) view.findViewById(R.id.iv_elderex);
		mProgressImage =(ProgressBar) view.findViewById(R.id.pr_image);
		
		
		mDishName = (TextView) view.findViewById(R.id.tv_dish_title);
		mDishTags = (TextView) view.findViewById(R.id.tv_dish_tags);
		mReviewLL = (LinearLayout) view.findViewById(R.id.ll_review); 
		
		mElderexCount = (TextView) view.findViewById(R.id.tv_neebbles);
		
		mSocialLink = (SquareImageView) view.findViewById(R.id.siv_messages);
		mSocialLinkText = (TextView) view.findViewById(R.id.tv_message_common);
		
		ivRating = new ImageView[5];
		ivRating[0] = (ImageView) view.findViewById(R.id.SquareImageView001);
		ivRating[1] = (ImageView) view.findViewById(R.id.SquareImageView002);
		ivRating[2] = (ImageView) view.findViewById(R.id.SquareImageView003);
		ivRating[3] = (ImageView) view.findViewById(R.id.SquareImageView004);
		ivRating[4] = (ImageView) view.findViewById(R.id.squareImageView005);
		
		mFridge = (Button) view.findViewById(R.id.bt_add_to_fridge);
		mRestaurant = (Button) view.findViewById(R.id.bt_view_restaurant);
		
		mPromotions = (ImageView) view.findViewById(R.id.promo_ic);

		mPrice = (TextView) view.findViewById(R.id.tv_price);
		mAcorniPrice = (TextView) view.findViewById(R.id.tv_acorni_price);
		mAmendBasket = (ImageButton) view.findViewById(R.id.bt_amend_basket);

		mDescriptionTitle = (TextView) view.findViewById(R.id.tv_description_title);
		mDescriptionContent = (TextView) view.findViewById(R.id.tv_description);

		mPromotionTitle = (TextView) view.findViewById(R.id.tv_promotions_title);
		mPromotionContent = (TextView) view.findViewById(R.id.tv_promotions);
		mPromotionsButton = (Button) view.findViewById(R.id.bt_go_to_promotions);

		mRatingTitle = (TextView) view.findViewById(R.id.tv_review);

		mReview  = (Button) view.findViewById(R.id.bt_review);
		mReviewList = (ListView) view.findViewById(R.id.lv_crumbtrail);

		//Seperators
		mSepPromo = view.findViewById(R.id.v_seperator4);
		mSepPrice = view.findViewById(R.id.v_seperator3);
		//Layouts
		mPriceLayout = (RelativeLayout) view.findViewById(R.id.rl_price);
		// Must come after every findViewById above, since Populate dereferences these widgets
		// without null checks.
		Populate();
		
		return view;
	}
	
	/**
	 * Posting the scroll defers it to a later message on the handler's looper, so the title's
	 * bottom is read after the pending layout work instead of immediately.
	 */
	private final void focusOnPromotion(){
		Handler handler = new Handler();
		handler.post(new Runnable(){
			public void run(){
				mFadingHelper.getScrollView().scrollTo(0, mPromotionTitle.getBottom());
			}
		});
	}
	
	/**
	 * Negative means the restaurant distance has not been computed yet; once it is set,
	 * showPromotions opens the dialog without another request.
	 */
	private double mDistance = -1;
	public void showPromotions(){
		// The first call fetches the restaurant, computes its distance from the user's stored
		// position, stamps it on every promotion of the dish and then shows the dialog.
		if(mDistance < 0 ){
			
			
			final ProgressDialog d = ProgressDialog.show(getActivity(), "", Text.t(getActivity(), R.string.fetching_restaurant)+"..", true);
			new RestAPI(getActivity()).Get_Restaurant(DishFragment.dish.ResturantId, new APIListener(){
				@Override
				public void APICallback(RResponse responce) {
					if(responce.Error==ResponceError.NoError){
						Place resturant = null;
						try {
							// The response body is a JSON array and only its first object is
							// parsed; a parse failure leaves resturant null, so mDistance stays -1
							// and the next call fetches again.
							resturant = Place.jsonToPlace(new JSONArray(responce.Responce).getJSONObject(0));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if(resturant!=null){
							// The distance is in miles, and the same value is copied to each
							// promotion because they all belong to one restaurant.
							mDistance = MathOps.distFrom(UserData.getLatitude(),UserData.getLongitude(),resturant.getLatitude(), resturant.getLongitude(),MathOps.eUnits.miles);
							
							for(Promotion p : DishFragment.dish.getPromotions()){
								p.Distance = mDistance;
							}
						}
					}
					// Runs for success and failure alike, so the dialog always opens; on failure
					// the promotions keep whatever Distance they had.
					d.dismiss();
					ElderexDialogs.showPromotionsDialog(mActivity,dish);
				}});
		}else{
			ElderexDialogs.showPromotionsDialog(mActivity,dish);
		}
	}
	
	/**
	 * Only read from the bundle and written back in onSaveInstanceState; the shown code does not
	 * use it to load the dish.
	 */
	private int DishId=0;
	@SuppressLint("NewApi")
	private void Populate(){
		// ImageUrl must be non-null; an empty URL skips the download and leaves the header as laid
		// out.
		if(!dish.ImageUrl.isEmpty())
			mImage.downloadImage(dish.ImageUrl, mProgressImage, ImageSize.TYPE_IMAGE_LOADER);
		mDishName.setText(dish.Name);
		mDishTags.setText(TextUtils.join(",", dish.DietTags));

		// Star i is greyed when Rating <= i; with Rating 3, stars 0 to 2 stay coloured and stars 3
		// and 4 turn grey, and a Rating of 0 greys all five.
		for(int i=0;i<5;i++)
			ivRating[i].setColorFilter(dish.Rating<=i?Colorer.LightGreyFilter:null);
		updateElderex();
		mElderex.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Whether the user's id is in Neebbles decides the action; the list is changed
				// first and the request follows, and on error the id is put back, a toast is shown
				// and the icon re-tinted.
				if(dish.Neebbles.contains(UserData.getUser().userid)){
					dish.Neebbles.remove(UserData.getUser().userid);
					new RestAPI(mActivity).Unneebble(UserData.getUser(),"", String.valueOf(dish.Id), "", new APIListener(){
						@Override
						public void APICallback(RResponse responce) {
							if(responce.Error!=ResponceError.NoError){
								dish.Neebbles.add(UserData.getUser().userid);
								Toast.makeText(getActivity(), R.string.cannot_unneebble_at_this_time, Toast.LENGTH_SHORT).show();
								mElderex.setColorFilter(dish.isNeebbled()?null:Colorer.LightGreyFilter);
							}
							updateElderex();
						}});
				}else{
					dish.Neebbles.add(UserData.getUser().userid);
					new RestAPI(mActivity).Elderex(UserData.getUser(),"", String.valueOf(dish.Id), "", new APIListener(){
						@Override
						public void APICallback(RResponse responce) {
							if(responce.Error!=ResponceError.NoError){
								dish.Neebbles.remove(UserData.getUser().userid);
								Toast.makeText(getActivity(), R.string.cannot_elderex_at_this_time, Toast.LENGTH_SHORT).show();
								mElderex.setColorFilter(dish.isNeebbled()?null:Colorer.LightGreyFilter);
							}
							updateElderex();
						}});
				}
				// Runs right after the request is issued, before any callback, so the icon shows
				// the new state at once.
				mElderex.setColorFilter(dish.isNeebbled()?null:Colorer.LightGreyFilter);
			}});
		mSocialLinkText.setText(String.valueOf(dish.Commonalities));
		// The "new" callout is used whenever there is at least one new commonality.
		Drawable calloutdrawable = mActivity.getResources().getDrawable(dish.NewCommonalities>0?R.drawable.callout_new:R.drawable.callout_old);
		// setBackground exists only from API 16, so older devices use setBackgroundDrawable; the
		// NewApi suppression on Populate covers this branch.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN)
			mSocialLinkText.setBackgroundDrawable(calloutdrawable);
		else
			mSocialLinkText.setBackground(calloutdrawable);
		// INVISIBLE rather than GONE keeps the space the count takes in the layout.
		mSocialLinkText.setVisibility(dish.Commonalities==0?View.INVISIBLE:View.VISIBLE);
		mSocialLink.setColorFilter(dish.Commonalities==0?Colorer.getBWColorFilter(1):null);
		mRestaurant.setVisibility(fromFridge? View.VISIBLE : View.GONE);
		mRestaurant.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Nav.LaunchRestaurantPage(mActivity, dish.ResturantId,null);

			}});
		// The label follows InFridge; the selected state and white text are applied only when the
		// dish is already in the fridge at load.
		String fridge = mActivity.getResources().getString(dish.InFridge?R.string.in_your_fridge:R.string.add_to_fridge);
		mFridge.setText(fridge);
		if(dish.InFridge){
			mFridge.setSelected(true);
			mFridge.setTextColor(mActivity.getResources().getColor(R.color.White));
		}
		mFridge.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// InFridge is flipped only in a successful callback, so a failed request leaves
				// the button as it was and toasts the response body.
				if(!dish.InFridge){
				new RestAPI(mActivity).AddDishToFridge(User.self,dish, new APIListener(){

					@Override
					public void APICallback(RResponse responce) {
						if(responce.Error == ResponceError.NoError){
							Toast.makeText(getActivity(), "Added to the fridge successfully", Toast.LENGTH_SHORT).show();
							dish.InFridge=true;
							String fridge = mActivity.getResources().getString(R.string.in_your_fridge);
							mFridge.setText(fridge);
							mFridge.setBackgroundColor(mActivity.getResources().getColor(R.color.orangetheme));
							mFridge.setTextColor(Colorer.c(mActivity, R.color.white));
							mFridge.setTypeface(null, android.graphics.Typeface.BOLD);
						}else{
							Toast.makeText(getActivity(), responce.Responce, Toast.LENGTH_SHORT).show();
						}
					}});} else {
						new RestAPI(mActivity).RemoveDishFromFridge(User.self,dish, new APIListener(){

							@Override
							public void APICallback(RResponse responce) {
								if(responce.Error == ResponceError.NoError){
									Toast.makeText(getActivity(), "Removed from the fridge successfully", Toast.LENGTH_SHORT).show();
									dish.InFridge=false;
									String fridge = mActivity.getResources().getString(R.string.add_to_fridge);
									mFridge.setText(fridge);
									// keep the padding, setting a background drawable resets it
									int pL = mFridge.getPaddingLeft();
									int pT = mFridge.getPaddingTop();
									int pR = mFridge.getPaddingRight();
									int pB = mFridge.getPaddingBottom();
									mFridge.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.btn));
									mFridge.setPadding(pL,pT,pR,pB);
									mFridge.setTextColor(Colorer.c(mActivity, R.color.dark_gray));
									mFridge.setTypeface(null, android.graphics.Typeface.NORMAL);
									
								}else{
									Toast.makeText(getActivity(), responce.Responce, Toast.LENGTH_SHORT).show();
								}
							}});
						
					}
			}});
		
		
		mSocialLink.setClickable(dish.Commonalities==0?false:true);
		mSocialLink.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(dish.commos != null && dish.commos.size() != 0){
					ElderexDialogs.showCommonalities(mActivity, dish.commos, false,null);
				}else{
					ElderexDialogs.showCommonalities(mActivity, dish.commos, false,null);
				}
			}
		});
		
		// Shared by the promotion icon and the promotions button; it opens the dialog only when
		// promos is non-null and not empty.
		View.OnClickListener showPromotion = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(dish.promos != null && dish.promos.size() != 0){
					showPromotions();
				}
			}
		};
		
		mPromotions.setColorFilter(dish.IsPromotion?null:Colorer.LightGreyFilter);
		// Without a promotion the icon stays greyed and gets no listener.
		if(dish.IsPromotion){
			mPromotions.setOnClickListener(showPromotion);
		}
		
		mPrice.setText(Currency.getPrice(dish.Cost));
		mAcorniPrice.setText(Currency.getAcorni(dish.AcorniCost,mActivity));
		mPromotionsButton.setVisibility(dish.IsPromotion?View.VISIBLE:View.GONE);
		mPromotionsButton.setClickable(dish.IsPromotion?true:false);
		mPromotionsButton.setOnClickListener(showPromotion);
		
		mAmendBasket.setColorFilter(mActivity.getResources().getColor(R.color.darkgrey), PorterDuff.Mode.SRC_ATOP);
		// The price row and its separator are hidden whatever the price texts set above contain.
		mSepPrice.setVisibility(View.GONE);
		mPriceLayout.setVisibility(View.GONE);
		
		
		mDescriptionContent.setText(dish.Description);
		mPromotionContent.setText(dish.Promotion);

		mReview.setText(Text.getReviewText(mActivity.getResources().getString(R.string.review), mActivity));
		mReview.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The submitted review is tagged with this dish, sent, and added to the list
				// locally in the same call; the callback may arrive after that local add.
				new ElderexDialogs().getSubmitReviewDialog(getActivity(), new ElderexDialogs.OnSubmitReview(){
					@Override
					public void OnSubmit(final Review review) {
						review.DishId = dish.Id;
						new RestAPI(mActivity).Add_Review(User.self, review, new APIListener(){
							@Override
							public void APICallback(RResponse responce) {
								// Only ResponceError.Error removes the review again; the same
								// Review object is removed from the adapter's items and the rows
								// are rebuilt.
								if(responce.Error==ResponceError.Error){
									List<Review> listReviews = mReviewAdapter.getItems();
									listReviews.remove(review);
									mReviewAdapter.updateData(listReviews);
									mReviewAdapter.notifyDataSetChanged();
									refreshReviews();
									Toast.makeText(mActivity, R.string.cannot_submit_review_at_this_time, Toast.LENGTH_SHORT).show();
								}
							}});
						// show the review right away, it is removed again if the request fails
						List<Review> listReviews = mReviewAdapter.getItems();
						// Author fields come from User.self so the new row can show who wrote it
						// before the server answers.
						review.UserId = User.self.userid;
						review.UserName = User.self.firstname+" "+User.self.lastname;
						listReviews.add(review);
						mReviewAdapter.updateData(listReviews);
						mReviewAdapter.notifyDataSetChanged();
						refreshReviews();
					}});

			}
		});


		// The separator, title and text of the promotion section are shown or hidden together, by
		// IsPromotion.
		mSepPromo.setVisibility(dish.IsPromotion?View.VISIBLE:View.GONE);
		mPromotionTitle.setVisibility(dish.IsPromotion?View.VISIBLE:View.GONE);
		mPromotionContent.setVisibility(dish.IsPromotion?View.VISIBLE:View.GONE);

		setUpReviews();
		
	}
	/**
	 * Called at load and after each neebble callback; a count of zero shows blank text, and the
	 * icon is grey unless the user's id is in Neebbles.
	 */
	private void updateElderex(){
		if(dish.elderexCount()>0){
			mElderexCount.setText(Text.toCountFormat(dish.elderexCount()));
		}else{
			mElderexCount.setText("");	
		}
		if(!dish.isNeebbled()){
			mElderex.setColorFilter(Colorer.LightGreyFilter);
		}else{
			mElderex.clearColorFilter();
		}
		
	}
	@Override
	public void onResume(){
		super.onResume();
		// mDish is null until onCreateView runs; restoring it makes the static dish point at this
		// page's dish, so the handlers and dialogs that read dish act on it again.
		if(mDish!=null)
			dish = mDish;
	}
	@Override
	public void onSaveInstanceState(Bundle data){
		// Only the dish id and the from-fridge flag are stored; the dish object itself is not.
		if(data!=null){
			data.putInt("Dish_Data_id", DishId);
			data.putBoolean("Data_From_Frigde", fromFridge);
		}
	}
	private void refreshReviews(){
		// Rebuilds all rows: each adapter item gets a fresh view, since a null convertView gives
		// nothing to reuse, and is added in adapter order.
		if(mReviewLL.getChildCount() > 0)
			mReviewLL.removeAllViews();
		for(int i = 0; i < mReviewAdapter.getCount(); i++){
			View v = mReviewAdapter.getView(i, null, null);
			mReviewLL.addView(v);
		}
	}
	private void setUpReviews(){
		// The adapter is built over the dish's own review list; refreshReviews then draws it.
		List<Review> reviews = dish.reviews;
		mReviewAdapter = new ReviewAdapter(mActivity, reviews);
		refreshReviews();
	}
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		// Sets the action bar background, the header layout with the image and the dish content
		// layout; createView in onCreateView inflates from this configuration.
		mFadingHelper = new FadingActionBarHelper()
		.actionBarBackground(R.drawable.ab_bottom_solid_neebbletheme)
		.headerLayout(R.layout.header_url)
		.contentLayout(R.layout.fragment_dish).lightActionBar(false);

		// Binds the helper to the host activity's action bar before any view exists.
		mFadingHelper.initActionBar(activity);


	}
}
