/*
 * Shows a user's profile: onCreateView reads the user from the hosting activity's extras or saved
 * state, onResume fetches it by id when no copy exists, and Populate fills in names, counts,
 * images, fridge and message badges, the crumb trail and every click handler. Picture changes run
 * as a chain: a click sets CurrentREQ and opens the image picker dialog, onActivityResult hands
 * the picked image to cropimageUri, and the SELECT_CROP result is resized and uploaded by
 * CurrentREQ. Follow state changes only in followListener, after the server answers. onAttach
 * builds mFadingHelper, which onCreateView needs.
 */
package com.elderex.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.elderex.adapters.CrumbAdapter;
import com.elderex.android.ConversationActivity;
import com.elderex.android.FridgeActivity;
import com.elderex.android.ElderexApplication;
import com.elderex.android.PeopleActivity;
import com.elderex.android.R;
import com.elderex.controls.CircularImageView;
import com.elderex.controls.FadingActionBarHelper;
import com.elderex.controls.UrlImageView;
import com.elderex.library.APIListener;
import com.elderex.library.Commonality;
import com.elderex.library.Crumb;
import com.elderex.library.ElderexDialogs;
import com.elderex.library.RResponse;
import com.elderex.library.ResponceError;
import com.elderex.library.ResponceInter;
import com.elderex.library.RestAPI;
import com.elderex.library.User;
import com.elderex.library.UserData;
import com.elderex.media.Blur;
import com.elderex.media.Colorer;
import com.elderex.media.ImageLoader;
import com.elderex.media.Text;
import com.elderex.tools.AndroidMenu;
import com.elderex.tools.CommonalityHelper;
import com.elderex.tools.FileHelper;
import com.elderex.tools.ImageCache;
import com.elderex.tools.ImageSize;
import com.elderex.tools.Nav;
import com.elderex.tools.ValueConverter;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment {
	private static final int CLEARFRIDGE = 523;
	private CircularImageView mUserPic;
	private ImageView mFridge, mMessage;
	private TextView mFullName, mUsername, mLocation;
	private TextView mFridgeCount, mFridge_Social_Links, mMessage_New;
	private ProgressBar mProgressImage;
	private UrlImageView mImage;
	private Button mFollowers, mFollowing, mFollow,mDietPreferences;
	private FrameLayout mContentHeader, mFridge_Layout, mMessage_Layout;
	private LinearLayout mCrumbTrail;
	/**
	 * The profile being shown. It stays null until it is restored from the extras or saved state,
	 * or fetched in onResume, and onResume uses that null to decide whether to fetch.
	 */
	private User user = null;
	/**
	 * Profile id from the extras or saved state. It is used for Get_User and Get_User_Crumb, and
	 * it is compared with the local user's id to detect the own profile.
	 */
	private String UserId;
	/**
	 * Extension of the last picked image, set in cropimageUri and sent along with the avatar or
	 * banner upload.
	 */
	private String imageExt;
    /**
     * Request code for the cropper activity. Its result is handled in onActivityResult.
     */
    protected static final int SELECT_CROP = 1011; 

	private FadingActionBarHelper mFadingHelper;
	private Bundle mArguments;
	private FragmentActivity mActivity;

	/**
	 * Adds the report-user item. The framework calls this only after updateFollowButton has called
	 * setHasOptionsMenu(true), which happens when the profile is someone else's.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		AndroidMenu.createReportUser(mActivity, menu, -1);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning true consumes the report item. Any other item goes to the superclass.
		switch (item.getItemId()) {
		case AndroidMenu.MENU_REPORTUSER:
			new AlertDialog.Builder(mActivity)
					.setTitle(R.string.warning)
					.setPositiveButton(R.string.report,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							})
					.setNegativeButton(R.string.cancel, null)
					.setMessage(R.string.are_you_sure_you_want_to_report_this_user)
					.show();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	private final int REQ_USERPIC = 13213;
	private final int REQ_USERBANNER = 2123321;
	/**
	 * Which image the next crop is for, either REQ_USERPIC or REQ_USERBANNER. The click handlers
	 * set it, cropimageUri reads it for the crop size and aspect, the SELECT_CROP branch reads it
	 * to pick the upload, and it returns to -1 afterwards.
	 */
	private int CurrentREQ = -1;
	
	public ProfileFragment() {
		
	}
	
	/**
	 * The switch holds only a default branch, so the only effect is to reset CurrentREQ to -1.
	 */
	public void PerformRequest() {
		switch (CurrentREQ) {
			default: break;
		}
		CurrentREQ = -1;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Uri imageUrl;

		// For codes 1 and 3 the picked image's Uri comes in the result Intent. For code 2 it is
		// read from UserData.TempPhotoLocation. A result that isn't RESULT_OK changes nothing and
		// leaves CurrentREQ as it was.
		switch (requestCode) {
			case 1:
			case 3: {
				if (resultCode == Activity.RESULT_OK) {
					imageUrl = data.getData();
					cropimageUri(imageUrl);
				}
			} break;
		    case 2: {
				if (resultCode == Activity.RESULT_OK) {
					imageUrl = UserData.TempPhotoLocation;
					cropimageUri(imageUrl);
				}
			} break;
			case SELECT_CROP: {
				if (resultCode == Activity.RESULT_OK) {
					Bundle extras = data.getExtras();
				    try {
						// The cropper puts its bitmap under "data" because cropimageUri sets
						// return-data to true.
						Bitmap b = extras.getParcelable("data");
						// The size argument is 128 for the avatar and 341 for the banner, where
						// 341 matches the banner crop width.
						final Bitmap yourSelectedImage = ImageLoader.getResizedBitmap(
								b, CurrentREQ == REQ_USERPIC ? 128 : 341);

						// The upload callback dismisses this dialog in both its success branch and
						// its failure branch.
						final ProgressDialog dialog = ProgressDialog.show(mActivity, 
								"", Text.t(mActivity, R.string.uploading) + "...", true);
						switch (CurrentREQ) {
							case REQ_USERPIC: {
								// The previous avatar is kept so that a failed upload can put it
								// back. The new bitmap goes on user before the call because only
								// user and imageExt are passed to Set_User_Avatar.
								final Bitmap oldBitmap = user.profileImage;
								user.profileImage = yourSelectedImage;
								new RestAPI(getActivity()).Set_User_Avatar(user,
										imageExt,
										new APIListener() {
											@Override
											public void APICallback(RResponse responce) {
												if (responce.Error ==
														ResponceError.NoError) {
													mUserPic.setImageBitmap(yourSelectedImage);
													ImageLoader.SaveUserImage(getActivity(),
															yourSelectedImage, false);
													// With no saved banner, refreshBanner replaces the
													// header with a blur of the newly saved avatar.
													refreshBanner();
													// Re-renders the rows of the mAdapter built by
													// createCrumbtrail. These dividers use a raw 1 px
													// height, where createCrumbtrail uses 1 dp.
													mCrumbTrail.removeAllViews();
													int count = mAdapter.getCount();
													for (int x = 0; x < count; x++) {
														mCrumbTrail.addView(mAdapter.getView(x, null, null));
														View divider = new View(mActivity);
														LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
																LinearLayout.LayoutParams.MATCH_PARENT, 1);
														lp.setMargins(0, 1, 0, 0);
														divider.setLayoutParams(lp);
														divider.setBackgroundColor(
																Colorer.c(mActivity, R.color.drawerdivider));
														mCrumbTrail.addView(divider);
													}
												}
												else {
													user.profileImage = oldBitmap;
													Toast.makeText(mActivity, R.string.upload_failed, Toast.LENGTH_SHORT).show();
												}
												dialog.dismiss();
											};
								});
							}; break;
							case REQ_USERBANNER: {
								Bitmap oldBitmap = user.profileImage;
								new RestAPI(getActivity()).Set_User_Banner(
										user, yourSelectedImage, imageExt,
										new APIListener() {
											@Override
											public void APICallback(RResponse responce) {
												if (responce.Error ==
														ResponceError.NoError) {
													mImage.setImageBitmap(yourSelectedImage);
													ImageLoader.SaveUserBanner(getActivity(),
															yourSelectedImage);
												}
												else {
													Toast.makeText(mActivity, R.string.upload_failed, Toast.LENGTH_SHORT).show();
												}
												dialog.dismiss();
											};
								});
							}; break;
							default: break;
						}
						// Cleared once both uploads are dispatched. Neither callback reads
						// CurrentREQ.
						CurrentREQ = -1;
					}
					catch( Exception e ) {
						e.printStackTrace();
					}
				}	
			}
		}
	}

    /**
     * Turns the picked file upright in place from its EXIF orientation, then starts CropImage from
     * the hosting activity. The crop size and aspect depend on CurrentREQ, and the result returns
     * under SELECT_CROP. When any step of the rotation fails, the crop still starts with the
     * untouched Uri.
     */
    public void cropimageUri(Uri photoUri) {
    	String path = "";
    	// The extension comes from the original Uri string and is kept in imageExt for the upload
    	// that follows the crop.
    	imageExt = FileHelper.GetImageExtension(photoUri.toString());
		Intent photoPickerIntent;
		try {
	    	// For example, "file:/sdcard/a.jpg" becomes "/sdcard/a.jpg". A Uri without "file:"
	    	// stays unchanged, and if it is no readable file the stream below throws an
	    	// IOException, which skips straight to the crop.
	    	path = photoUri.toString().replace("file:", "");
	    	File f = new File(path);
	            
			System.out.println("CROP P " + path);
			System.out.println("CROP L " + f.length());

			ExifInterface exif = new ExifInterface(path);
			// Defaults to ORIENTATION_NORMAL, which leaves the matrix as identity.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			// Undo the EXIF rotation/mirroring so the cropper gets an upright image
			Matrix matrix = new Matrix();
			// Example: with ROTATE_90 the matrix rotates by 90 degrees, so a 400x300 photo is
			// rewritten as 300x400.
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90: {
					matrix.setRotate(90);
				} break;
				case ExifInterface.ORIENTATION_ROTATE_180: {
					matrix.setRotate(180);
				} break;
				case ExifInterface.ORIENTATION_ROTATE_270: {
					matrix.setRotate(-90);
				} break;
				case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: {
					matrix.setScale(-1, 1);
				} break;
				// setRotate replaces the matrix and postScale then mirrors after the rotation, so
				// the order of the two calls matters.
				case ExifInterface.ORIENTATION_TRANSPOSE: {
					matrix.setRotate(90);
					matrix.postScale(-1, 1);
				} break;
				case ExifInterface.ORIENTATION_TRANSVERSE: {
					matrix.setRotate(-90);
					matrix.postScale(-1, 1);
				} break;
				case ExifInterface.ORIENTATION_FLIP_VERTICAL: {
					matrix.setRotate(180);
					matrix.postScale(-1, 1);
				} break;
				default: break;
			}
			System.out.println("CROP " + orientation);
			
			BitmapFactory.Options options = new BitmapFactory.Options();
	        // Decodes at full size. An OutOfMemoryError is caught below, and cropping goes on with
	        // the untouched file, as it does with a file that is no image (decodeStream gives null).
	        options.inSampleSize = 1;
	        FileInputStream in = new FileInputStream(f);
	        Bitmap b = BitmapFactory.decodeStream(in, null, options);
	        in.close();
	        if (b != null) {
			// Applies the matrix with filtering. An identity matrix keeps the size, but the file
			// is still re-encoded below.
			b = Bitmap.createBitmap(b, 0, 0, b.getWidth(),
					b.getHeight(), matrix, true);
	        FileOutputStream out = new FileOutputStream(f);
	        // The format is picked by whether ".png" appears anywhere in the path. Quality 80
	        // affects only JPEG, because PNG is lossless and ignores it.
	        b.compress(path.contains(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 80, out);
	        out.close();
	        }
	        System.out.println("CROP L " + f.length());
		}
		catch(IOException e) {
			System.out.println("CROP -- Error in setting image " + e.getMessage());
		}
		catch(OutOfMemoryError oom) {
			System.out.println("CROP -- Memory Error in setting image");
		}
		// This is reached after success, an IOException or an OutOfMemoryError alike, so a crop is
		// always attempted.
		photoPickerIntent = new Intent(getActivity(), CropImage.class);
		photoPickerIntent.setData(photoUri);
		photoPickerIntent.putExtra("crop", "true");
		// The banner output of 341x256 matches its 4:3 aspect below (341 / 256 ≈ 1.33). The avatar
		// output is 256x256, cropped square.
		photoPickerIntent.putExtra("outputX", CurrentREQ == REQ_USERPIC ? 256 : 341);
		if (CurrentREQ == REQ_USERPIC) photoPickerIntent.putExtra("outputY", 256);
		else photoPickerIntent.putExtra("outputY", 256);
		photoPickerIntent.putExtra("scale", "true");
		// A 1:1 aspect gives a square avatar, and 4:3 is used for the banner.
		photoPickerIntent.putExtra("aspectX", CurrentREQ == REQ_USERPIC ? 1 : 4);
		photoPickerIntent.putExtra("aspectY", CurrentREQ == REQ_USERPIC ? 1 : 3);
		photoPickerIntent.putExtra("return-data", true);
		mActivity.startActivityForResult(photoPickerIntent, SELECT_CROP);
    }
	
	/**
	 * Writes the id and a JSON copy of the user under the same keys that onCreateView reads. A
	 * recreated fragment can then rebuild the user without calling Get_User, but only when the
	 * activity's intent has no extras.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		if (bundle != null) {
			bundle.putString("Profile_Data_id", UserId);
			bundle.putString("Profile_Data", new Gson().toJson(user));
		}
	}

	/**
	 * Built in createCrumbtrail's callback and reused by the avatar upload callback to redraw the
	 * trail.
	 */
	protected CrumbAdapter mAdapter;
	/**
	 * Follow and Unfollow share this listener. On success it flips user.Follow, adds the user to
	 * or removes it from the offline following list, and calls updateLists. On failure user.Follow
	 * is unchanged, so a false value means a follow failed and true means an unfollow failed,
	 * which picks the toast. The button is refreshed in both cases.
	 */
	APIListener followListener = new APIListener() {
		@Override
		public void APICallback(RResponse responce) {
			if (responce.Error == ResponceError.NoError) {
				user.Follow = !user.Follow;
				if (user.Follow) UserData.getOfflineData().following.add(user);
				else UserData.getOfflineData().following.remove(user);
				UserData.getOfflineData().updateLists();
			} else {
				if (!user.Follow) Toast.makeText(getActivity(),
						R.string.cannot_follow_user_at_this_time, Toast.LENGTH_SHORT).show();
				else Toast.makeText(getActivity(),
						R.string.cannot_unfollow_user_at_this_time,	Toast.LENGTH_SHORT).show();
			}
			updateFollowButton();
		}
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Needs mFadingHelper, which onAttach creates.
		View view = mFadingHelper.createView(inflater);

		mActivity = getActivity();
		
		// Reads the activity intent's extras, not the fragment's arguments. savedInstanceState is
		// used only when the intent has no extras at all. This local variable shadows the field of
		// the same name.
		Bundle mArguments = mActivity.getIntent().getExtras();
		if (mArguments == null) mArguments = savedInstanceState;
		if (mArguments != null) {
			if (mArguments.containsKey("Profile_Data_id")) {
				UserId = mArguments.getString("Profile_Data_id", "");
			}
			if (mArguments.containsKey("Profile_Data")) {
				user = new Gson().fromJson(mArguments.getString("Profile_Data"), User.class);
			}
		}
		// On the own profile the deserialized copy is replaced by the shared object from
		// UserData.getUser(), so later edits go to that instance.
		if (UserId != null && UserId.equals(UserData.getUser().userid)) user = UserData.getUser();

		mContentHeader = (FrameLayout) view.findViewById(R.id.content_header); 
		mImage = (UrlImageView) view.findViewById(R.id.image_header);
		mFullName = (TextView) view.findViewById(R.id.tv_name);
		mUsername = (TextView) view.findViewById(R.id.tv_username);
		mLocation = (TextView) view.findViewById(R.id.tv_location);
		mUserPic = (CircularImageView) view.findViewById(R.id.civ_user);
		mProgressImage = (ProgressBar) view.findViewById(R.id.pr_image);
		mFollowing = (Button) view.findViewById(R.id.bt_following);
		mFollowers = (Button) view.findViewById(R.id.bt_followers);
		mFollow = (Button) view.findViewById(R.id.bt_follow);
		mFridge_Layout = (FrameLayout) view.findViewById(R.id.fl_fridge_content);
		mFridgeCount = (TextView) view.findViewById(R.id.tv_fridge_amount);
		mFridge = (ImageView) view.findViewById(R.id.siv_fridge);
		mFridge_Social_Links = (TextView) view.findViewById(R.id.tv_fridge_common);
		mDietPreferences = (Button)view.findViewById(R.id.bt_diet_preferences);
		mMessage_Layout = (FrameLayout) view.findViewById(R.id.fl_message);
		mMessage = (ImageView) view.findViewById(R.id.siv_messages);
		mMessage_New = (TextView) view.findViewById(R.id.tv_message_common);
		mCrumbTrail = (LinearLayout) view.findViewById(R.id.ll_crumbtrail);
		
		// Placeholder banner that stays until setUserProfileImage sets a real one.
		mImage.setImageResource(R.drawable.profile_empty);
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (user == null) { 
			new RestAPI(getActivity()).Get_User(UserId, new APIListener() {
				@Override
				public void APICallback(RResponse responce) {
					// An Error response, or a user whose userid is empty, shows a toast and
					// finishes the activity. Anything else populates the view.
					if (responce.Error == ResponceError.Error) {
						Toast.makeText(mActivity, Text.t(mActivity, R.string.user_does_not_exist),
								Toast.LENGTH_SHORT).show();
						getActivity().finish();
					}
					else {
						user = ResponceInter.RetrieveUser(responce);
						if("".equals(user.userid)) {
							Toast.makeText(mActivity, Text.t(mActivity, R.string.user_does_not_exist),
									Toast.LENGTH_SHORT).show();
							getActivity().finish();
						}
						else Populate();
					}
				}
			});
		} else Populate();
	}
	
	@SuppressLint("NewApi") private void Populate() {
		// Decides whether the counts come from the local offline lists or from the server.
		final boolean isLocalUser = user.userid.equals(UserData.getUser().userid);
		
		mFadingHelper.initActionBarTitle(user.getFullname());
		
		mFullName.setText(user.getFullname());
		mUsername.setText(user.getDisplayLocation());
		mLocation.setText("");
		
		createCrumbtrail();
		setUserProfileImage();
		mDietPreferences.setText(mActivity.getResources().getString(R.string.diet_preferences));
		// For another user, a zero in either count triggers a Get_Circle call. For example,
		// Followers 12 with Following 0 fetches both counts again. The own profile skips the call
		// because updateFollowers reads the offline lists.
		if ((user.Followers == 0 || user.Following == 0) && !isLocalUser) {
			new RestAPI(getActivity()).Get_Circle(
					user.userid, new APIListener() {
						@Override
						public void APICallback(RResponse responce) {
							if (responce.Error == ResponceError.NoError) {
								ResponceInter.InterCircle circle = ResponceInter.RetrieveCircle(responce, isLocalUser);
								user.Followers = circle.Followers.size();
								user.Following = circle.Following.size();
								updateFollowers(isLocalUser);
							}
						}
					});
		} else updateFollowers(isLocalUser);
		
		updateFollowButton();
		
		updateFridge();
		
		// For another user, FridgeCount is recomputed from the user's dish and restaurant lists
		// once the comparison calls back. For the own profile it is the size of the offline fridge
		// lists.
		if (!isLocalUser) CommonalityHelper.getFridgeCommonalities(user,
				new CommonalityHelper.OnCompareFridgeListener() {
					public void compareFridgeCount(List<Commonality> commons) {
						user.FridgeCount = 
								user.fridgeDishes.size() + user.fridgeRestuarant.size();
						updateFridge();
					};
				});
		else {
			user.FridgeCount = UserData.getOfflineData().restaurantsInFridge.size()
					+ UserData.getOfflineData().dishesInFridge.size();
			updateFridge();
		}
		
		mFridge_Layout.setClickable(true);
		mFridge_Layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The fridge opens only on the own profile or when the user is in both the offline
				// following and followers lists, a mutual follow. contains relies on User.equals.
				if (!((UserData.getOfflineData().following.contains(user)
						&& UserData.getOfflineData().followers.contains(user))
						|| user.userid.equals(UserData.getUser().userid))) {
					Toast.makeText(getActivity(),
							getString(R.string.notmutualfridge), Toast.LENGTH_SHORT).show();
			    } else {
			    	Intent intent = new Intent(mActivity, FridgeActivity.class);
			    	Bundle b = new Bundle();
					b.putString("Profile_Data_Name", user.getProfileName());
					b.putString("Profile_Data_id", user.userid);
			    	intent.putExtras(b);
			    	mActivity.startActivity(intent);
			    }
			}
		});
        
		mMessage.setColorFilter(Colorer.LightGreyFilter);
        // INVISIBLE hides a zero badge but keeps its space in the layout.
        mMessage_New.setVisibility(user.NewMessages != 0 ? View.VISIBLE : View.INVISIBLE);
        mMessage_New.setText(String.valueOf(user.NewMessages));
        
		mMessage.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View view) {
				// Tapping messages does nothing on the own profile. For others it needs a mutual
				// follow, and the avatar reaches ConversationActivity through its static Image
				// field.
				if (!isLocalUser) {
					if (((UserData.getOfflineData().following.contains(user)
							&& UserData.getOfflineData().followers.contains(user)))) {
						Intent intent = new Intent(getActivity(), ConversationActivity.class);
						intent.putExtra("name", user.username);
						intent.putExtra("id", user.userid);
						intent.putExtra("fullname", user.getFullname());
						ConversationActivity.Image = user.profileImage;
						getActivity().startActivity(intent);
					} else Toast.makeText(getActivity(),
							getString(R.string.notmutualchat), Toast.LENGTH_SHORT).show();
				}
			}
		});
		setupCallbacks();
	}
	
	/**
	 * Builds two labels, each a count followed by a word. The count is capped at "99+", coloured
	 * in the theme colour and bold, and the word is dark grey. Example: 150 following gives "99+
	 * following", with spans over 0 to 3 and from 4 to the end, which skips the space at index 3.
	 */
	private void updateFollowers(boolean isLocalUser) {
		// The own profile counts the offline lists, while others use the numbers on user.
		int ff = isLocalUser ?
				UserData.getOfflineData().following.size() :
				user.Following;
		String text = ff > 99 ? "99+" : String.valueOf(ff);
		int stringlength = text.length();
		SpannableString following = new SpannableString(text +
							" " + mActivity.getResources().getString(R.string.following)
							);
		following.setSpan(new ForegroundColorSpan(
								mActivity.getResources().getColor(R.color.neebbletheme_color)), 0,
									stringlength, 0);
		following.setSpan(new StyleSpan(Typeface.BOLD), 0, stringlength, 0);
		following.setSpan(new ForegroundColorSpan(
								mActivity.getResources().getColor(R.color.darkgrey)), stringlength + 1,
									following.length(), 0);
		mFollowing.setText(following);

		ff = isLocalUser ?
				UserData.getOfflineData().followers.size()
				: user.Followers;
		text = ff > 99 ? "99+" : String.valueOf(ff);
		stringlength = text.length();
		SpannableString followers = new SpannableString(text +
							" " + mActivity.getResources().getString(R.string.followers)
							);
		followers.setSpan(new ForegroundColorSpan(
								mActivity.getResources().getColor(R.color.neebbletheme_color)), 0,
									stringlength, 0);
		followers.setSpan(new StyleSpan(Typeface.BOLD), 0, stringlength, 0);
		followers.setSpan(new ForegroundColorSpan(
								mActivity.getResources().getColor(R.color.darkgrey)), stringlength + 1,
									followers.length(), 0);
		mFollowers.setText(followers);
	}
	
	/**
	 * Shows the fridge count capped at "99+" and the number of shared fridge items. The callout
	 * background is callout_new when anything is shared and callout_old otherwise, and the badge
	 * is hidden at zero.
	 */
	@SuppressLint("NewApi") public void updateFridge() {
		mFridgeCount.setText(user.FridgeCount > 99 ? "99+" :
			String.valueOf(user.FridgeCount));
		mFridge_Social_Links.setText(String.valueOf(user.FridgeCommonalities.size()));
		Drawable callouts = mActivity.getResources().getDrawable(
				user.FridgeCommonalities.size() > 0 ?
						R.drawable.callout_new : R.drawable.callout_old);
		// setBackground exists from Jelly Bean on. Older versions need the older
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			mFridge_Social_Links.setBackgroundDrawable(callouts);
		else mFridge_Social_Links.setBackground(callouts);
		mFridge_Social_Links.setVisibility(
				user.FridgeCommonalities.size() != 0 ?  View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * The selected state, text and colour all follow user.Follow. On the own profile the button is
	 * hidden, and otherwise the options menu with the report item is turned on.
	 */
	private void updateFollowButton() {
		mFollow.setText(mActivity.getResources()
			.getString(user.Follow ? R.string.following : R.string.follow));
		mFollow.setSelected(user.Follow);
		mFollow.setTextColor(mActivity.getResources().getColor(
				user.Follow ? R.color.White : R.color.darkgrey));
		if (UserData.getUser() != null && user.userid.contentEquals(UserData.getUser().userid)) {
			mFollow.setVisibility(View.GONE);
		} else setHasOptionsMenu(true);
	}
	
	/**
	 * When no banner is saved, a radius-5 blur of the saved avatar stands in as the header image.
	 */
	private void refreshBanner() {
		if (ImageLoader.LoadUserBanner(mActivity) == null) {
			if (mImage != null) {
				mImage.setImageBitmap(Blur.fastblur(
						mActivity, ImageLoader.LoadUserImage(mActivity), 5));
			}
		}
	}
	
	/**
	 * On the own profile it uses the saved avatar, then for the banner tries the saved banner,
	 * then the banner URL, then a blurred avatar. For another user it uses the avatar already on
	 * user or downloads it. When the download fails or the URL is empty, it falls back to the
	 * default avatar for the display name, and it blurs whichever avatar results into the header
	 * when there is no banner URL.
	 */
	private void setUserProfileImage() {
		if (user.userid.equals(UserData.getUser().userid)) {
        	mUserPic.setImageBitmap(ImageLoader.LoadUserImage(mActivity));
        	if (ImageLoader.LoadUserBanner(mActivity) != null) {
        		mImage.setImageBitmap(ImageLoader.LoadUserBanner(mActivity));
        		mProgressImage.setVisibility(View.GONE);
        	}
        	else {
	        	if (!user.urlBannerPic.isEmpty()) {
					String userImageUrl = ImageSize.getImageUrl(
							ImageSize.TYPE_IMAGE_BANNER, user.urlBannerPic,
							ImageSize.IMAGE_SIZE_LARGE);
					mImage.downloadImage(userImageUrl, mProgressImage, ImageSize.TYPE_IMAGE_LOADER);
				}
				else {
					Bitmap bmp = ImageLoader.LoadUserImage(mActivity);
					if (bmp != null) mImage.setImageBitmap(Blur.fastblur(
	    						mActivity, bmp, 5));
					mProgressImage.setVisibility(View.GONE);
				}
        	}
		}
		else {
			if (user.profileImage != null) {
				mUserPic.setImageBitmap(user.profileImage);
			}
			else {
				String userImageUrl = ImageSize.getImageUrl(ImageSize.TYPE_IMAGE_PROFILE, user.urlProfilePic, ImageSize.IMAGE_SIZE_LARGE);
				// An empty avatar URL skips the download and uses the default avatar and its blur
				// at once.
				if(!"".equals(userImageUrl)) {
					mUserPic.downloadImage(userImageUrl,
						new ImageCache.OnImageDownloadedListener() {
							public void OnImageDownloaded(Bitmap bitmap) {
				        		if(bitmap == null) {
				        			mUserPic.setImageResource(
				        					User.getDefaultAvatar(user.getDisplayName()));
				        			if (user.urlBannerPic.isEmpty()) {
				        				Bitmap bm = BitmapFactory.decodeResource(
												getResources(), User.getDefaultAvatar(user.getDisplayName()));
				        				mImage.setImageBitmap(Blur.fastblur(
				        						mActivity, bm, 5));
				        			}
				        		} else {
				        			if (user.urlBannerPic.isEmpty()) {
					        			mImage.setImageBitmap(Blur.fastblur(
					        					mActivity, bitmap, 5));
				        			}
				        		}
				        		mProgressImage.setVisibility(View.GONE);
							}
						});
				} else {
					mUserPic.setImageResource(
							User.getDefaultAvatar(user.getDisplayName()));
					Bitmap bm = BitmapFactory.decodeResource(
							getResources(), User.getDefaultAvatar(user.getDisplayName()));
					mImage.setImageBitmap(Blur.fastblur(
							mActivity, bm, 5));
					mProgressImage.setVisibility(View.GONE);
				}
				// Load Banner
				if (!user.urlBannerPic.isEmpty()) {
					String bannerUrl = ImageSize.getImageUrl(ImageSize.TYPE_IMAGE_BANNER, user.urlBannerPic, ImageSize.IMAGE_SIZE_LARGE);
					mImage.downloadImage(bannerUrl, mProgressImage, ImageSize.TYPE_IMAGE_LOADER);
				}
			}
		}
	}
	
	private void setupCallbacks() {
		mDietPreferences.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
										
						String[] text = {mActivity.getResources().getString(R.string.vegetarian)
								,mActivity.getResources().getString(R.string.vegan)
								,mActivity.getResources().getString(R.string.seafood)
								,mActivity.getResources().getString(R.string.weight_watcher)
								,mActivity.getResources().getString(R.string.other)};
						
						// user.diet holds one letter per chosen diet, in the same order as the
						// labels above. For example, "VS" checks vegetarian and seafood.
						boolean V = user.diet.indexOf("V") != -1;  
						boolean N = user.diet.indexOf("N") != -1;
						boolean S = user.diet.indexOf("S") != -1;  
						boolean W = user.diet.indexOf("W") != -1;
						boolean O = user.diet.indexOf("O") != -1;
						
						final String[] diets = {"V", "N", "S", "W", "O"};
						final boolean[] checked = {V, N, S, W, O};
						
						// Captures the user shown when the dialog opened, so the toggles edit that
						// object.
						final User usr = user;
					
						AlertDialog preference = new AlertDialog.Builder(mActivity)
							.setTitle(mActivity.getResources().getString(R.string.diet_preferences))
							.setMultiChoiceItems(text, checked, new DialogInterface.OnMultiChoiceClickListener() {

								@Override
								public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
									
									// Each letter is removed first and added again only if it is
									// checked, so letters never repeat. Unchecking V in "VS" gives
									// "S", and checking it again gives "SV". Each toggle also
									// copies the result to User.self and sends it at once with no
									// listener.
									usr.diet = usr.diet.replace(diets[which], "");
		
									if(isChecked)
										usr.diet+= diets[which];
									
									User.self.diet = usr.diet;
									
									System.out.println("CHV " + User.self.diet);
									new RestAPI().Update_Diet(ElderexApplication.getInstance(), User.self, User.self.diet, null);
									
								}}).setCancelable(true).setNegativeButton(mActivity.getResources().getString(R.string.close), null).create();
						
						// Disabling the list makes the checks read-only unless the profile belongs
						// to User.self.
						preference.getListView().setEnabled(user.userid.equals(User.self.userid));
						preference.show();
					}
			
		});
		
		mUserPic.setClickable(true);
		mUserPic.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Anyone may view the photo, but the change option is added only when the profile
				// id equals User.self's trimmed id.
				if(user != null && user.userid != null && User.self != null && User.self.userid != null) {

					String[] ss = user.userid.equals(User.self.userid.trim()) ? 
							new String[]{ mActivity.getResources().getString(R.string.view_photo),mActivity.getResources().getString(R.string.change_picture) } :
							new String[]{mActivity.getResources().getString(R.string.view_photo)}; 
					new AlertDialog.Builder(mActivity).setItems(
							ss
							, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Set for either choice, but only the change path reaches
								// cropimageUri and the SELECT_CROP upload, which read it.
								CurrentREQ = REQ_USERPIC;
								if (which == 0) { 
									BitmapDrawable d = (BitmapDrawable) mUserPic.getDrawable();
									if (d != null) {
										Bitmap bmap = d.getBitmap();
										Nav.LaunchImageInstance(mActivity, bmap, false, true);
									}
								}
								else {
									// Opens the image picker dialog. Its result arrives in
									// onActivityResult.
									if (which == 1) new ElderexDialogs().getSeletImageDialog(mActivity, 
											mActivity.getResources().getString(R.string.change_picture));
								}
							}
						}
					).show();
				}
			}
		});
		
		mContentHeader.setClickable(true);
		mContentHeader.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Same menu as the avatar's, but it targets the banner and compares against
				// UserData.getUser() instead of User.self.
				String[] ss = user.userid.equals(UserData.getUser().userid.trim()) ? 
					new String[]{mActivity.getResources().getString(R.string.view_photo),mActivity.getResources().getString(R.string.change_banner) } :
					new String[]{mActivity.getResources().getString(R.string.view_photo)};
				
				new AlertDialog.Builder(mActivity).setItems(
								ss, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							CurrentREQ = REQ_USERBANNER;
							if (which == 0) { 
								Drawable d = mImage.getDrawable();
								if (d != null) {
									Bitmap bmap = ((BitmapDrawable) d).getBitmap();
									Nav.LaunchImageInstance(mActivity, bmap, false, true);
								}
							}
							else {
								if (which == 1) new ElderexDialogs().getSeletImageDialog(
										mActivity, mActivity.getResources().getString(R.string.change_banner));
							}
						}
					}).show();
			}
		});
		
		// Both count buttons open PeopleActivity for this user, and the last argument names the
		// tab to show.
		mFollowers.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				PeopleActivity.Launch(mActivity,
						user.getFullname(), user.userid, "PEOPLE_TAB_FOLLOWERS");
			}
		});
		
		mFollowing.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				PeopleActivity.Launch(mActivity,
						user.getFullname(), user.userid, "PEOPLE_TAB_FOLLOWING");
			}
		});
		
        mFollow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The current user.Follow decides between Follow and Unfollow. The state itself
				// changes only in followListener once the server replies.
				if (!user.Follow) {
					new RestAPI(getActivity()).Follow(
							UserData.getUser(), user.userid, followListener);
				} else {
					new RestAPI(getActivity()).Unfollow(
							UserData.getUser(), user.userid, followListener);
				}
			}
		});
	}
	
	/**
	 * Fetches the crumbs for UserId as seen by User.self, and skips the fetch when User.self is
	 * null. The getActivity check drops replies that arrive after the fragment detaches. A bad
	 * entry is skipped on its own, an unparsable or empty reply yields an empty list, and the
	 * trail is cleared and rebuilt in every case.
	 */
	private void createCrumbtrail() {
		if (User.self != null) {
			new RestAPI(getActivity()).Get_User_Crumb(
					User.self, UserId, new APIListener() {
						@Override
						public void APICallback(RResponse responce) {
							if (getActivity() != null) {
								ArrayList<Crumb> crumbs = new ArrayList<Crumb>();
								if (!responce.Responce.isEmpty()) {
									JSONArray jsonCrumbs;
									try {
										jsonCrumbs = new JSONArray(responce.Responce);
										for (int x = 0; x < jsonCrumbs.length(); x++) {
											try {
												Crumb crumb = Crumb.jsonToCrumb(
														(JSONObject)jsonCrumbs.get(x));
												crumbs.add(crumb);
											} catch (Exception e) { e.printStackTrace(); }
										}
									} catch (JSONException e) { e.printStackTrace(); }
								}

								mAdapter = new CrumbAdapter(getActivity(), crumbs);
								int count = mAdapter.getCount();
								mCrumbTrail.removeAllViews();
								for (int x = 0; x < count; x++) {
									View item = mAdapter.getView(x, null, null);
									mCrumbTrail.addView(item);
									
									View divider = new View(mActivity);
									// The divider is 1 dp converted to pixels, full width, with a
									// 1 px top margin.
									LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
											LinearLayout.LayoutParams.MATCH_PARENT,
											(int) ValueConverter.getPixelFromDp(mActivity, 1.0F));
									lp.setMargins(0, 1, 0, 0);
									divider.setLayoutParams(lp);
									divider.setBackgroundColor(
											Colorer.c(mActivity, R.color.drawerdivider));
									mCrumbTrail.addView(divider);
								}
							}
						}
					});
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Sets up the header, its overlay, the content layout and the action-bar background that
		// createView inflates in onCreateView, and binds the action bar to the activity being
		// attached.
		mFadingHelper = new FadingActionBarHelper()
							.actionBarBackground(R.drawable.ab_bottom_solid_neebbletheme)
							.headerLayout(R.layout.header_url)
							.headerOverlayLayout(R.layout.header_profile)
							.contentLayout(R.layout.fragment_profile)
				            .lightActionBar(false);
		mFadingHelper.initActionBar(activity);
	}
}
