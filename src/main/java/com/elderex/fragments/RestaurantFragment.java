/*
 * Loads one restaurant from RestAPI when the view is created, then fills a fading-action-bar
 * layout with its details, rating stars, map marker, promotions and reviews, and wires the action
 * buttons. onAttach builds the FadingActionBarHelper that onCreateView uses to inflate the view,
 * so attach has to come first. The static place and placeId fields are shared with other classes:
 * placeId, when set, overrides the id from the intent and is cleared once read, and place is
 * replaced by the fetched result. Populate runs only inside the fetch callback, and it is what
 * enables the options menu, so the call-waiter item appears only after data arrives. Map lifecycle
 * calls are passed on to the MapView from the matching fragment callbacks.
 */
package com.elderex.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.doomonafireball.betterpickers.numberpicker.NumberPickerBuilder;
import com.doomonafireball.betterpickers.numberpicker.NumberPickerDialogFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.elderex.adapters.ReviewAdapter;
import com.elderex.android.BookingFormActivity;
import com.elderex.android.CallWaiterActivity;
import com.elderex.android.MenuActivity;
import com.elderex.android.R;
import com.elderex.controls.FadingActionBarHelper;
import com.elderex.controls.SquareImageView;
import com.elderex.controls.UrlImageView;
import com.elderex.library.APIListener;
import com.elderex.library.ElderexDialogs;
import com.elderex.library.ElderexDialogs.OnSubmitReview;
import com.elderex.library.Place;
import com.elderex.library.RResponse;
import com.elderex.library.ResponceError;
import com.elderex.library.RestAPI;
import com.elderex.library.Review;
import com.elderex.library.User;
import com.elderex.library.UserData;
import com.elderex.media.Colorer;
import com.elderex.media.Text;
import com.elderex.tools.AndroidMenu;
import com.elderex.tools.ImageSize;
import com.elderex.tools.MathOps;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Shows one restaurant: details, map, reviews and promotions, with elderex, fridge, check-in,
 * menu, booking and call-waiter actions. The content stays hidden until the restaurant has been
 * fetched and Populate has run.
 */
public class RestaurantFragment extends Fragment {
	public static String REST_DISTANCE = "REST_DISTANCE";
	public static String PLACE_OBJ = "PLACE_OBJ";
	/**
	 * Static, so every instance shares it. When non-null, its GoogleId decides which restaurant
	 * onCreateView fetches, and the fetch callback replaces it with the loaded restaurant.
	 */
	public static Place place = new Place();
	/**
	 * One-shot id that other code can set before this fragment opens; onCreateView copies it into
	 * RestaurantId and resets it to null so it is not reused.
	 */
	public static String placeId = null;
	private FragmentActivity mActivity;
	private SquareImageView mElderexRestaurant;
	private Button mCheckIn;
	private Button mFridge;
	private Button mViewMenu;
	private Button mBook;
	private Button mReview;
	private UrlImageView mImage;
	private FrameLayout mGenInfo;
	private FrameLayout mGenInfo2;
	private TextView mTitle;
	private TextView mVicinity;
	private TextView mOpeningTime;
	private TextView mPhoneNumber;
	private TextView mCuisine;
	private TextView mDescriptionTitle;
	private TextView mDescriptionContent;
	private TextView mPromotionTitle;
	private TextView mPromotionContent;
	private Button mPromotionsButton;
	private TextView mRatingTitle;
	private ImageView mElderex;
	/**
	 * The five rating star images, filled in index order; star i is greyed when the restaurant
	 * score is at most i.
	 */
	private ImageView[] ivRating;
	/**
	 * Distance from the user's stored location to the restaurant, in miles, computed in Populate.
	 */
	private double mDist;
	private ListView mReviewList;
	private ProgressBar mProgressImage;
	private LinearLayout mRoot_Layout;
	private ImageView mNeebbled;
	private TextView mElderexCount;
	private ImageView mPricing;
	private ImageView mPromotions;
	private TextView mLocation;
	private TextView mDistance;
	private View mSepStatusInfo;
	private View mSepGenInfo;
	private View mSepMap;
	private View mSepPromo;
	private View mSepRatings;
	private FadingActionBarHelper mFadingHelper;
	private ReviewAdapter mReviewAdapter;
	private View MainView;
	/**
	 * Read from the intent extras or the saved state under the key "RESTAURANTID", and forwarded
	 * to MenuActivity in the same key.
	 */
	private String RestaurantId;
	private Bundle mArguments;
	private static final int REVIEWVIEW = 56;
	/**
	 * After the fetch this is the same object as the static place, so changes made by the click
	 * handlers (fridge flag, neebble list) show through both references.
	 */
	private Place restaurant = new Place();
	private LinearLayout mReviewLL;
	private ImageView mSocialLink;
	private TextView mSocialLinkText;
	private GoogleMap map;
	private MapView mapView;
	private Bundle bundle;
	private String pDistance;
	/**
	 * Null until onCreateOptionsMenu runs; refreshCallWaiter checks for that before touching it.
	 */
	private MenuItem mCallWaiterMenu;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (outState != null) {
			outState.putString("RESTAURANTID", RestaurantId);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflates the header, overlay and content layouts set up in onAttach; mFadingHelper must
		// already exist at this point.
		View view = mFadingHelper.createView(inflater);
		MainView = view;
		mActivity = getActivity();
		// Intent extras take precedence; the saved state is consulted only when the intent carries
		// no extras at all.
		Bundle bundle = mActivity.getIntent().getExtras();
		if (bundle == null)
			bundle = savedInstanceState;

		if (bundle != null) {
			if (bundle.containsKey("RESTAURANTID"))
				RestaurantId = bundle.getString("RESTAURANTID", "");
		}
		// The static place may still hold an earlier restaurant or an empty Place here, so this
		// title is provisional; the fetch callback sets it again.
		mFadingHelper.initActionBarTitle(place != null ? place.getName() : "");
		mImage = (UrlImageView) view.findViewById(R.id.image_header);
		mTitle = (TextView) view.findViewById(R.id.tv_name);
		mVicinity = (TextView) view.findViewById(R.id.tv_username);
		mCuisine = (TextView) view.findViewById(R.id.tv_location);
		mElderex = (SquareImageView) view.findViewById(R.id.siv_tag_elderex);
		mProgressImage = (ProgressBar) view.findViewById(R.id.pr_image);
		mRoot_Layout = (LinearLayout) view.findViewById(R.id.ll_root);
		mElderexCount = (TextView) view.findViewById(R.id.tv_neebbles);
		mNeebbled = (ImageView) view.findViewById(R.id.iv_elderex);
		mSocialLink = (SquareImageView) view.findViewById(R.id.siv_messages);
		mSocialLinkText = (TextView) view.findViewById(R.id.tv_message_common);
		// Everything under the root layout starts fully transparent and is revealed by the fade-in
		// after Populate.
		mRoot_Layout.setAlpha(0);

		ivRating = new ImageView[5];
		ivRating[0] = (ImageView) view
				.findViewById(R.id.SquareImageView001);
		ivRating[1] = (ImageView) view
				.findViewById(R.id.SquareImageView002);
		ivRating[2] = (ImageView) view
				.findViewById(R.id.SquareImageView003);
		ivRating[3] = (ImageView) view
				.findViewById(R.id.SquareImageView004);
		ivRating[4] = (ImageView) view
				.findViewById(R.id.squareImageView005);

		mFridge = (Button) view.findViewById(R.id.bt_follow);
		mCheckIn = (Button) view.findViewById(R.id.bt_check_in);
		mPhoneNumber = (TextView) view.findViewById(R.id.tv_dish_tags);
		mOpeningTime = (TextView) view.findViewById(R.id.tv_opening_times);
		mPricing = (SquareImageView) view.findViewById(R.id.siv_price);
		mPromotions = (SquareImageView) view.findViewById(R.id.iv_promotions);

		mViewMenu = (Button) view.findViewById(R.id.bt_view_view);
		mBook = (Button) view.findViewById(R.id.bt_book);
		mGenInfo = (FrameLayout) view.findViewById(R.id.fl_info);
		mGenInfo2 = (FrameLayout) view.findViewById(R.id.FrameLayout01);
		mLocation = (TextView) view.findViewById(R.id.tv_fridge_count);
		mDistance = (TextView) view.findViewById(R.id.tv_distance);

		mReviewLL = (LinearLayout) view.findViewById(R.id.ll_review);

		// Seperators
		mSepStatusInfo = view.findViewById(R.id.v_seperator1);
		mSepGenInfo = view.findViewById(R.id.v_sperator2);
		mSepMap = view.findViewById(R.id.v_seperator3);
		mSepPromo = view.findViewById(R.id.v_seperator4);
		mSepRatings = view.findViewById(R.id.v_seperator5);

		mapView = (MapView) view.findViewById(R.id.location_map);

		// MapView needs onCreate with the saved state before getMap; the other lifecycle calls are
		// forwarded further down.
		mapView.onCreate(savedInstanceState);
		// map can be null, so every later use in this class checks it first.
		map = mapView.getMap();
		if (map != null) {
			map.getUiSettings().setZoomControlsEnabled(false);
			map.getUiSettings().setCompassEnabled(false);
			// With all gestures off the map acts as a static preview; taps are handled by the
			// listeners set in Populate, which open an external map app.
			map.getUiSettings().setAllGesturesEnabled(false);
			map.setMyLocationEnabled(false);
		}
		mDescriptionTitle = (TextView) view
				.findViewById(R.id.tv_description_title);
		mDescriptionContent = (TextView) view
				.findViewById(R.id.tv_description);
		mPromotionTitle = (TextView) view.findViewById(R.id.tv_promotions_title);
		mPromotionContent = (TextView) view.findViewById(R.id.tv_promotions);
		mPromotionsButton = (Button) view.findViewById(R.id.bt_go_to_promotions);
		mRatingTitle = (TextView) view.findViewById(R.id.tv_review);
		mReview = (Button) view.findViewById(R.id.bt_review);
		mReviewList = (ListView) view.findViewById(R.id.lv_crumbtrail);

		// Initialising the maps library here lets Populate use BitmapDescriptorFactory when it
		// adds the marker.
		MapsInitializer.initialize(getActivity());
		// A placeId set by other code replaces whatever id came from the intent or saved state.
		if (placeId != null) {
			RestaurantId = placeId;
			placeId = null;
		}

		// The map stays hidden behind the blocking progress dialog and is shown again in the fetch
		// callback.
		mapView.setVisibility(View.GONE);
		final ProgressDialog pd = new ProgressDialog(getActivity());
		pd.setTitle("Retreiving restaurant...");
		pd.setMessage("Please wait.");
		// Not cancelable, so the user cannot interact until the callback dismisses it; the
		// callback dismisses it on success and on error alike.
		pd.setCancelable(false);
		pd.setIndeterminate(true);
		pd.show();
		// The request uses place.GoogleId whenever the static place is non-null; RestaurantId is
		// sent only when place is null.
		new RestAPI(getActivity()).Get_Restaurant(place == null ? RestaurantId
				: place.GoogleId, new APIListener() {
			@Override
			public void APICallback(RResponse responce) {
				pd.dismiss();
				mapView.setVisibility(View.VISIBLE);
				System.out.println("REST RESPONSE " + responce.Responce);
				// The response is parsed as a JSON array and only its first object is used. On an
				// error or a JSONException, place keeps its previous value.
				if (responce.Error == ResponceError.NoError) {
					try {
						place = Place.jsonToPlace(new JSONArray(
								responce.Responce).getJSONObject(0));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				// Ensures place is never null before Populate dereferences it; an empty Place is
				// used as the fallback.
				if (place == null) {
					place = new Place();
				}
				restaurant = place;
				mFadingHelper.initActionBarTitle(restaurant.getName());
				
				// Populate fills every view and wires the handlers; it must run before the fade-in
				// so the content is ready when it becomes visible.
				Populate();
				// Content stays transparent until the fade-in has finished
				final Animation fadeInAnimation = AnimationUtils
						.loadAnimation(mActivity, R.anim.fadein);
				fadeInAnimation.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						mRoot_Layout.setAlpha(1f);
					}
				});
				// The fade runs on the root layout while its alpha is still 0; onAnimationEnd then
				// makes it permanently opaque.
				mRoot_Layout.setAnimation(fadeInAnimation);
			}
		});

		return view;
	}

	private final void focusOnPromotion() {
	    // Posted to the main thread queue so the scroll happens after the next layout pass, when
	    // the promotion title's getBottom is valid.
	    new Handler().post(new Runnable() {
	        @Override
	        public void run() {
	        	mFadingHelper.getScrollView().scrollTo(0, mPromotionTitle.getBottom());
	        }
	    });
	}
	
	/**
	 * With true, reports a waiter call only if one is active and it belongs to this restaurant's
	 * id; with false, reports any active call.
	 */
	private boolean isCallingWaiter(boolean thisRestaurant) {
		return thisRestaurant ? CallWaiterActivity.CheckCheckCallingWaiter
				&& CallWaiterActivity.CurrentResturantID.equals(restaurant.getId())
				: CallWaiterActivity.CheckCheckCallingWaiter;
	}

	/**
	 * Called from Populate, onResume and onCreateOptionsMenu. It sets the title to show whether a
	 * call is running and shows the item for member restaurants, or for any restaurant that owns
	 * the active call.
	 */
	private void refreshCallWaiter() {
		if (mCallWaiterMenu != null && place != null && restaurant != null) {
			mCallWaiterMenu.setTitle(isCallingWaiter(true) ? R.string.calling_waiter : R.string.call_waiter);
			MathOps.distFrom(UserData.getLatitude(),
					UserData.getLongitude(), place.getLatitude().doubleValue(),
					place.getLongitude().doubleValue(), MathOps.eUnits.miles);
			mCallWaiterMenu
					.setVisible(restaurant.isElderexRestaurant() || (CallWaiterActivity.CurrentResturantID.equals(restaurant
							.getId()) && CallWaiterActivity.CheckCheckCallingWaiter));
		}
	}

	@SuppressLint("NewApi")
	private void Populate() {
		// Enabling the menu here means onCreateOptionsMenu runs only once the restaurant data
		// exists.
		setHasOptionsMenu(true);
		refreshCallWaiter();
		// The current scroll offsets are saved here and restored at the end, because the text and
		// visibility changes below can move the content.
		int x = MainView.getScrollX();
		int y = MainView.getScrollY();

		// Reads the image URL from the static place, which is the same object as restaurant. With
		// no URL, the spinner is hidden instead of waiting for a download.
		if (!place.getRestaurantImageUrl().isEmpty()) {
			mImage.downloadImage(place.getRestaurantImageUrl(), mProgressImage, ImageSize.TYPE_IMAGE_LOADER);
		} else {
			mProgressImage.setVisibility(View.GONE);
		}

		mTitle.setText(restaurant.getName());

		if (restaurant.getVicinity() != null
				&& !restaurant.getVicinity().isEmpty())
		{
			// only the part before the first comma is shown
			String[] result = restaurant.getVicinity().split(",");
			mVicinity.setText(result[0]);
		} else
			mVicinity.setText("");
		// Cuisine tags take precedence over the single cuisine string; for example, tags Thai and
		// Vegan display as "Thai, Vegan".
		if (restaurant.CuisineTags != null && restaurant.CuisineTags.size() != 0)
			mCuisine.setText(TextUtils.join(", ", restaurant.CuisineTags));
		else
			mCuisine.setText(restaurant.getCuisine());

		// For score 3, stars 0 to 2 keep their colour (3 <= i is false) and stars 3 and 4 are
		// greyed; a score of 0 greys all five.
		for (int i = 0; i < 5; i++) {
			ivRating[i]
					.setColorFilter(restaurant.score <= i ? Colorer.LightGreyFilter
							: null);
		}

		updateNeeble();

		// The toggle is optimistic: the user id is added to or removed from Neebbles, and the icon
		// is recoloured at once. Each callback reverts the list and shows a toast on failure, and
		// calls updateNeeble in every case to refresh the count.
		mNeebbled.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (restaurant.Neebbles.contains(UserData.getUser().userid)) {
					restaurant.Neebbles.remove(UserData.getUser().userid);
					new RestAPI(getActivity()).Unneebble(UserData.getUser(),
							restaurant.GoogleId, "", "", new APIListener() {
								@Override
								public void APICallback(RResponse responce) {
									if (responce.Error != ResponceError.NoError) {
										restaurant.Neebbles.add(UserData
												.getUser().userid);
										Toast.makeText(
												getActivity(),
												R.string.cannot_unneebble_at_this_time,
												Toast.LENGTH_SHORT).show();
										mNeebbled
												.setColorFilter(restaurant
														.isNeebbled() ? null
														: Colorer.LightGreyFilter);
									}
									updateNeeble();
								}

							});
				} else {
					restaurant.Neebbles.add(UserData.getUser().userid);
					new RestAPI(getActivity()).Elderex(UserData.getUser(),
							restaurant.GoogleId, "", "", new APIListener() {
								@Override
								public void APICallback(RResponse responce) {
									if (responce.Error != ResponceError.NoError) {
										restaurant.Neebbles
												.remove(UserData.getUser().userid);
										Toast.makeText(
												getActivity(),
												R.string.cannot_elderex_at_this_time,
												Toast.LENGTH_SHORT).show();
										mNeebbled
												.setColorFilter(restaurant
														.isNeebbled() ? null
														: Colorer.LightGreyFilter);
									}
									updateNeeble();
								}

							});
				}
				// This runs right after the request is sent and before any response, so the icon
				// reflects the optimistic state.
				mNeebbled.setColorFilter(restaurant.isNeebbled() ? null
						: Colorer.LightGreyFilter);
			}
		});

		// Shows the commonalities count in a callout; a positive NewCommonalities picks the "new"
		// callout drawable.
		mSocialLinkText.setText(String.valueOf(restaurant.Commonalities));
		Drawable calloutdrawable = mActivity.getResources().getDrawable(
				restaurant.NewCommonalities > 0 ? R.drawable.callout_new
						: R.drawable.callout_old);

		// setBackground exists only from API 16, so older devices use the deprecated
		// setBackgroundDrawable.
		int sdk = Build.VERSION.SDK_INT;
		if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
			mSocialLinkText.setBackgroundDrawable(calloutdrawable);
		} else {
			mSocialLinkText.setBackground(calloutdrawable);
		}

		mSocialLinkText
				.setVisibility(restaurant.Commonalities != 0 ? View.VISIBLE
						: View.INVISIBLE);
		mSocialLink
				.setColorFilter(restaurant.Commonalities != 0 ? null : Colorer
						.getBWColorFilter(1.0f));
		String fridge = mActivity.getResources()
				.getString(
						restaurant.InFridge ? R.string.in_your_fridge
								: R.string.add_to_fridge);
		mFridge.setText(fridge);
		// Only the in-fridge styling is applied here; otherwise the button keeps its layout
		// defaults.
		if (restaurant.InFridge) {
			mFridge.setBackgroundColor(mActivity.getResources().getColor(
					R.color.orangetheme));
			mFridge.setTextColor(Colorer.c(mActivity, R.color.white));
			mFridge.setTypeface(null, Typeface.BOLD);
		}
		mFridge.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the neebble toggle, the fridge change is not optimistic: the flag, text
				// and styling change only after a successful response.
				if (!restaurant.InFridge) {
					new RestAPI(getActivity()).AddRestaurantToFridge(
							User.self, restaurant, new APIListener() {
								@Override
								public void APICallback(RResponse responce) {
									if (responce.Error == ResponceError.NoError) {
										Toast.makeText(getActivity(),
												"Added to fridge successfully",
												Toast.LENGTH_SHORT).show();
										restaurant.InFridge = true;
										String fridge = mActivity
												.getResources()
												.getString(
														R.string.in_your_fridge);
										mFridge.setText(fridge);
										mFridge.setBackgroundColor(mActivity
												.getResources().getColor(
														R.color.orangetheme));
										mFridge.setTextColor(Colorer.c(
												mActivity, R.color.white));
										mFridge.setTypeface(null, Typeface.BOLD);
									} else {
										Toast.makeText(
												getActivity(),
												R.string.cannot_add_restaurant_to_fridge_at_this_time,
												Toast.LENGTH_SHORT).show();
									}
								}
							});
				} else {
					new RestAPI(getActivity()).RemoveRestaurantFromFridge(
							User.self, restaurant, new APIListener() {
								@Override
								public void APICallback(RResponse responce) {
									if (responce.Error == ResponceError.NoError) {
										Toast.makeText(getActivity(),
												"Removed from fridge successfully",
												Toast.LENGTH_SHORT).show();
										restaurant.InFridge = false;
										String fridge = mActivity
												.getResources()
												.getString(R.string.add_to_fridge);
										mFridge.setText(fridge);
										// setting the background drawable resets the padding
										final int pL = mFridge
												.getPaddingLeft();
										final int pT = mFridge
												.getPaddingTop();
										final int pR = mFridge
												.getPaddingRight();
										final int pB = mFridge
												.getPaddingBottom();
										mFridge.setBackgroundDrawable(mActivity
												.getResources().getDrawable(
														R.drawable.btn));
										mFridge.setPadding(pL, pT, pR, pB);
										mFridge.setTextColor(Colorer.c(
												mActivity, R.color.dark_gray));
										mFridge.setTypeface(null, Typeface.NORMAL);
									} else {
										Toast.makeText(
												getActivity(),
												R.string.cannot_remove_restaurant_from_fridge,
												Toast.LENGTH_SHORT).show();
									}
								}
							});
				}
			}
		});
		// Check-in changes no local state; only a toast reports the outcome.
		mCheckIn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new RestAPI(getActivity()).Check_In(User.self, restaurant,
						new APIListener() {
							@Override
							public void APICallback(RResponse responce) {
								if (responce.Error == ResponceError.NoError) {
									Toast.makeText(getActivity(),
											R.string.checked_in, Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(
											getActivity(),
											R.string.unable_to_check_in_at_this_time,
											Toast.LENGTH_SHORT).show();
								}
							}
						});
			}
		});

		// Clickable only when the count is non-zero, and the dialog additionally requires a
		// non-empty commos list.
		mSocialLink.setClickable(restaurant.Commonalities != 0);
		mSocialLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (restaurant.commos != null
						&& restaurant.commos.size() != 0) {
					ElderexDialogs.showCommonalities(mActivity,
							restaurant.commos, false, null);
				}
			}
		});

		mPhoneNumber.setText(Text.getPhoneNumber(restaurant.PhoneNumber, mActivity));
		// Opening and closing times are joined before formatting; for example, "09:00" and "22:00"
		// become "09:00 - 22:00".
		mOpeningTime.setText(Text.getOpeningTimes(restaurant.OpeningTimes + " - "
				+ restaurant.ClosureTimes, mActivity));
		mPromotions
				.setColorFilter(!restaurant.hasPromotions() ? Colorer.LightGreyFilter
						: null);
		mPromotions.setClickable(restaurant.hasPromotions());
		// Shared by the promotions icon and button. The dialog opens only for member restaurants
		// that have at least one promotion.
		View.OnClickListener ShowPromotion = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (restaurant.isElderexRestaurant() && restaurant.promos != null
						&& restaurant.promos.size() != 0) {
					ElderexDialogs.showPromotionsDialog(mActivity, restaurant);
				}
			}
		};
		mPromotions.setOnClickListener(ShowPromotion);
		mPromotionsButton.setVisibility(restaurant.hasPromotions() ? View.VISIBLE
				: View.GONE);
		mPromotionsButton.setClickable(restaurant.hasPromotions());
		if (restaurant.hasPromotions()) {
			mPromotionsButton.setOnClickListener(ShowPromotion);
		}

		mPhoneNumber.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_DIAL opens the dialer with the number filled in rather than placing the
				// call; the number is trimmed first.
				String uri = "tel:" + restaurant.PhoneNumber.trim();
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse(uri));

				// Verify that the intent will resolve to an activity
				if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
					startActivity(intent);
				}
			}
		});
		// Price 1 shows the low-price icon and 3 the high-price icon; any other value, including 0
		// and 2, shows the medium icon.
		switch (restaurant.getPrice()) {
		case (1):
			mPricing.setImageDrawable(mActivity.getResources().getDrawable(
					R.drawable.ic_low_price));
			break;
		case (3):
			mPricing.setImageDrawable(mActivity.getResources().getDrawable(
					R.drawable.ic_high_price));
			break;
		default:
			mPricing.setImageDrawable(mActivity.getResources().getDrawable(
					R.drawable.ic_medium_price));

		}

		// The restaurant reaches MenuActivity through its static field, with only the id in the
		// extras.
		mViewMenu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (!restaurant.isElderexRestaurant()) {
					Toast.makeText(getActivity(),
							"This restaurant is not Elderex member", Toast.LENGTH_SHORT).show();
				} else {
					Intent mMenuActivity = new Intent(mActivity,
							MenuActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("RESTAURANTID", RestaurantId);
					MenuActivity.restaurant = restaurant;
					mMenuActivity.putExtras(bundle);
					mActivity.startActivity(mMenuActivity);
				}
			}
		});

		mBook.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!restaurant.isElderexRestaurant()) {
					Toast.makeText(getActivity(),
							"This restaurant is not Elderex member", Toast.LENGTH_SHORT).show();
				} else {
					Intent mReservationActivity = new Intent(mActivity,
							BookingFormActivity.class);
					Bundle bundle = new Bundle();
					// BookingFormActivity receives the restaurant only through its static field;
					// the bundle attached to the intent is empty.
					BookingFormActivity.restaurant = restaurant;
					mReservationActivity.putExtras(bundle);
					mActivity.startActivity(mReservationActivity);
				}
			}
		});

		mLocation.setText(restaurant.getVicinity());
		// Uses the user's stored coordinates; one decimal is shown, so 2.345 miles displays as
		// "2.3 miles".
		mDist = MathOps.distFrom(UserData.getLatitude(),
				UserData.getLongitude(), place.getLatitude().doubleValue(),
				place.getLongitude().doubleValue(), MathOps.eUnits.miles);
		mDistance.setText(String.format("%.1f miles", mDist));

		if (map != null) {
			// The marker is kept on the restaurant object, and its info window is hidden once the
			// camera move is requested.
			restaurant.setMarker(map.addMarker(new MarkerOptions()
					.title(restaurant.getName()).position(
							new LatLng(restaurant.getLatitude(), restaurant
									.getLongitude()))
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.ic_action_place))));
			CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(new LatLng(restaurant.getLatitude(), restaurant
							.getLongitude())).zoom(15).tilt(0).build();
			// Animates to zoom 15, centred on the restaurant, over 10 milliseconds with no
			// completion callback.
			map.animateCamera(
					CameraUpdateFactory.newCameraPosition(cameraPosition), 10,
					null);
			restaurant.getMarker().hideInfoWindow();
		}
		mapView.setWillNotDraw(false);
		if (map != null) {
			// Returning true consumes the marker tap so the map's default marker handling does not
			// run; a geo URI is opened instead.
			map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

				@Override
				public boolean onMarkerClick(Marker marker) {
					String encodeName;
					try {
						// The name is URL-encoded for the geo query label; if the encoding is
						// rejected, quotes are stripped and ampersands escaped by hand.
						encodeName = URLEncoder
								.encode(restaurant.getName(), "utf8");
					} catch (UnsupportedEncodingException e) {
						encodeName = restaurant.getName()
								.replace("'", "").replace("&", "%26");
					}

					// Locale.US keeps a dot as the decimal separator; %f gives six decimals, so
					// latitude 51.5 becomes "51.500000".
					Uri mapUri = Uri.parse(String.format(Locale.US,
							"geo:0,0?q=%f,%f(%s)", restaurant.getLatitude(),
							restaurant.getLongitude(), encodeName));
					Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapUri);
					if (mapIntent.resolveActivity(mActivity.getPackageManager()) != null) {
						startActivity(mapIntent);
					}
					return true;
				}
			});

			// A tap anywhere on the map opens the same geo URI as a marker tap.
			map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

				@Override
				public void onMapClick(LatLng point) {
					String encodeName;
					try {
						encodeName = URLEncoder
								.encode(restaurant.getName(), "utf8");
					} catch (UnsupportedEncodingException e) {
						encodeName = restaurant.getName()
								.replace("'", "").replace("&", "%26");
					}

					Uri mapUri = Uri.parse(String.format(Locale.US,
							"geo:0,0?q=%f,%f(%s)", restaurant.getLatitude(),
							restaurant.getLongitude(), encodeName));
					Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapUri);
					if (mapIntent.resolveActivity(mActivity.getPackageManager()) != null) {
						startActivity(mapIntent);
					}
				}
			});
		}

		mDescriptionContent.setText(restaurant.getDescription());
		if (restaurant.hasPromotions()) {
			// Only the first promotion's title is shown in the summary text.
			mPromotionContent.setText(restaurant.promos.get(0).Title);
		}
		System.out.println("RESTAURANT ID " + restaurant.getId());
		mReview.setText(Text.getReviewText(
				mActivity.getResources().getString(R.string.review), mActivity));
		// The review is added to the list before the server answers. The callback removes it again
		// only when the error value is ResponceError.Error.
		mReview.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new ElderexDialogs().getSubmitReviewDialog(getActivity(),
						new OnSubmitReview() {
							@Override
							public void OnSubmit(final Review review) {
								review.RestaurantId = restaurant.getId();
								new RestAPI(getActivity()).Add_Review(
										User.self, review, new APIListener() {
											@Override
											public void APICallback(
													RResponse responce) {
												// roll back the optimistically added review
												if (responce.Error == ResponceError.Error) {
													List<Review> listReviews = mReviewAdapter
															.getItems();
													listReviews.remove(review);
													mReviewAdapter
															.updateData(listReviews);
													mReviewAdapter
															.notifyDataSetChanged();
													refreshReviews();
													Toast.makeText(
															mActivity,
															R.string.cannot_submit_review_at_this_time,
															Toast.LENGTH_SHORT).show();
												}
											}
										});

								// This runs right after the request is issued: the review gets the
								// current user's id, full name and picture, and the list is
								// rebuilt.
								List<Review> listReviews = mReviewAdapter
										.getItems();
								review.UserId = User.self.userid;
								review.UserName = User.self.firstname + " "
										+ User.self.lastname;
								review.UserImageUrl = UserData.getUser().urlProfilePic;
								listReviews.add(review);
								mReviewAdapter.updateData(listReviews);
								mReviewAdapter.notifyDataSetChanged();
								refreshReviews();
							}
						});
			}
		});

		List<Review> reviews = restaurant.reviews;
		// The adapter is used only to produce row views; refreshReviews copies them into
		// mReviewLL.
		mReviewAdapter = new ReviewAdapter(mActivity, reviews);
		refreshReviews();

		// GONE for non-member restaurants; used below for the member-only sections.
		final int visible = restaurant.isElderexRestaurant() ? View.VISIBLE
				: View.GONE;

		mElderex.setVisibility(visible);
		mDescriptionTitle.setVisibility(visible);
		mDescriptionContent.setVisibility(visible);
		// The promotions section shows only when the restaurant is a member and has promotions.
		mSepPromo.setVisibility(restaurant.hasPromotions() ? visible : View.GONE);
		mPromotionTitle.setVisibility(restaurant.hasPromotions() ? visible
				: View.GONE);
		mPromotionContent.setVisibility(restaurant.hasPromotions() ? visible
				: View.GONE);
		mSepRatings.setVisibility(View.VISIBLE);
		mRatingTitle.setVisibility(View.VISIBLE);
		mReviewList.setVisibility(View.VISIBLE);
		mReview.setVisibility(View.VISIBLE);

		// Non-member restaurants get greyed menu and booking buttons with their click listeners
		// removed.
		if (!restaurant.isElderexRestaurant()) {
			final int bgColor = mActivity.getResources().getColor(
					R.color.whitechalk);
			mViewMenu.setBackgroundColor(bgColor);
			mViewMenu.setOnClickListener(null);
			mBook.setBackgroundColor(bgColor);
			mBook.setOnClickListener(null);
		}

		// First hides every general-info view for non-members; the block below then re-shows each
		// piece that actually has data, so these two blocks must stay in this order.
		if (!restaurant.isElderexRestaurant()) {
			mPhoneNumber.setVisibility(visible);
			mOpeningTime.setVisibility(visible);
			mPricing.setVisibility(visible);
			mPromotions.setVisibility(visible);
			mBook.setVisibility(visible);
			mSepStatusInfo.setVisibility(visible);
			mGenInfo.setVisibility(visible);
			mGenInfo2.setVisibility(visible);
		}

		if (!restaurant.isElderexRestaurant()) {
			int descVisible = "".equals(restaurant.getDescription()) ? View.GONE : View.VISIBLE;
			mDescriptionTitle.setVisibility(descVisible);
			mDescriptionContent.setVisibility(descVisible);
			// The general info box is hidden only when all four are blank: price 0, empty phone,
			// and both times "00:00". For price 2 with an empty phone and "00:00" times, it stays
			// visible with only the pricing icon.
			int genVisible = restaurant.getPrice() == 0
					&& "".equals(restaurant.PhoneNumber)
					&& "00:00".equals(restaurant.OpeningTimes)
					&& "00:00".equals(restaurant.ClosureTimes) ? View.GONE : View.VISIBLE;
			mGenInfo.setVisibility(genVisible);
			mSepStatusInfo.setVisibility(genVisible);
			if (restaurant.getPrice() != 0) {
				mPricing.setVisibility(View.VISIBLE);
			} else {
				mPricing.setVisibility(View.GONE);
			}
			if (!"".equals(restaurant.PhoneNumber)) {
				mPhoneNumber.setVisibility(View.VISIBLE);
			} else {
				mPhoneNumber.setVisibility(View.GONE);
			}
			if ("00:00".equals(restaurant.OpeningTimes)
					&& "00:00".equals(restaurant.ClosureTimes)) {
				mOpeningTime.setVisibility(View.GONE);
			} else {
				mOpeningTime.setVisibility(View.VISIBLE);
			}
		}
		
		// Restores the offsets saved at the start of Populate.
		MainView.setScrollX(x);
		MainView.setScrollY(y);
	}

	/**
	 * Shows the neebble count, or blank text when it is zero, and greys the icon unless the
	 * current user has neebbled.
	 */
	private void updateNeeble() {
		if (restaurant.elderexCount() > 0)
			mElderexCount.setText(Text.toCountFormat(restaurant
					.elderexCount()));
		else
			mElderexCount.setText("");
		mNeebbled.setColorFilter(restaurant.isNeebbled() ? null
				: Colorer.LightGreyFilter);
	}

	/**
	 * Rebuilds every row: the existing views are removed and a new view is inflated for each
	 * adapter item, with no convertView reused.
	 */
	private void refreshReviews() {
		if (mReviewLL.getChildCount() > 0) {
			mReviewLL.removeAllViews();
		}
		for (int i = 0; i < mReviewAdapter.getCount(); i++) {
			View v = mReviewAdapter.getView(i, null, null);
			mReviewLL.addView(v);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Configured here because onCreateView calls mFadingHelper.createView and would fail
		// without it.
		mFadingHelper = new FadingActionBarHelper()
				.actionBarBackground(R.drawable.ab_bottom_solid_neebbletheme)
				.headerLayout(R.layout.header_url)
				.headerOverlayLayout(R.layout.header_restaurant)
				.contentLayout(R.layout.fragment_restaurant)
				.lightActionBar(false);

		mFadingHelper.initActionBar(activity);

	}

	@Override
	public void onResume() {
		super.onResume();
		if (mapView != null) {
			mapView.onResume();
		}
		// Refreshed on resume in case a waiter call started or ended while another screen was in
		// front.
		refreshCallWaiter();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mapView != null) {
			mapView.onPause();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mapView != null) {
			mapView.onDestroy();
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mapView != null) {
			mapView.onLowMemory();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		AndroidMenu.createCallWaiter(getActivity(), menu, -1);
		// Item id MENU_CALLWAITER is the one handled in onOptionsItemSelected.
		mCallWaiterMenu = menu.findItem(AndroidMenu.MENU_CALLWAITER);
		refreshCallWaiter();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case AndroidMenu.MENU_CALLWAITER:
			// If this restaurant already has an active call, that call reopens with the stored
			// table. Otherwise a picker asks for a table number from 1 to 99 and starts a new call
			// with it.
			if (isCallingWaiter(true)) {
				CallWaiterActivity.launch(getActivity(), restaurant.getName(),
						restaurant.getId(), restaurant.getVicinity(),
						CallWaiterActivity.CurrentTable);
			} else {
				NumberPickerBuilder npb = new NumberPickerBuilder()
						.setFragmentManager(getFragmentManager())
						.setMaxNumber(99).setMinNumber(1)
						.setPlusMinusVisibility(View.INVISIBLE)
						.setDecimalVisibility(View.INVISIBLE)
						.setLabelText(
								Text.t(getActivity(),
										R.string.enter_table_number))
						.setStyleResId(
								R.style.BetterPickersDialogFragment_Light)
						.addNumberPickerDialogHandler(
								new NumberPickerDialogFragment.NumberPickerDialogHandler() {
									@Override
									public void onDialogNumberSet(int reference,
											int number, double decimal,
											boolean isNegative,
											double fullNumber) {
										CallWaiterActivity.launch(
												getActivity(),
												restaurant.getName(),
												restaurant.getId(),
												restaurant.getVicinity(),
												number);
									}
								});
				npb.show();
			}
			break;
		// The home button closes the host activity.
		case android.R.id.home:
			getActivity().finish();
			break;
		default:
			// Other item ids are passed on to the default handling.
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
}
