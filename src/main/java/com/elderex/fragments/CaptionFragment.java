/*
 * Shows one picture with a caption field and a nearby-restaurant picker, then uploads the resized
 * picture with its caption and chosen place. onCreateView reads options from the intent extras, or
 * from the saved state when the intent has none. It then picks the picture from, in order of
 * priority, the shared PicturePage.Image bitmap, a byte-array extra, a URI, or the temporary
 * camera photo. FindRestaurants, invoked through the base class, keeps only close places and
 * unlocks the restaurant button. The done menu item starts the upload and finishes the activity
 * once the server reports success.
 */
package com.elderex.fragments;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.elderex.android.PicturePage;
import com.elderex.android.R;
import com.elderex.controls.UrlImageView;
import com.elderex.library.APIListener;
import com.elderex.library.ElderexDialogs;
import com.elderex.library.Place;
import com.elderex.library.RResponse;
import com.elderex.library.ResponceError;
import com.elderex.library.RestAPI;
import com.elderex.library.UserData;
import com.elderex.media.Colorer;
import com.elderex.media.ImageLoader;
import com.elderex.media.Text;
import com.elderex.tools.AndroidMenu;
import com.elderex.tools.FileHelper;
import com.elderex.tools.GalleryUtil;
import com.elderex.tools.ImageSize;

import java.io.FileNotFoundException;
import java.util.ArrayList;

public class CaptionFragment extends BaseRestaurantFinderFragment {
    
	private ImageView image;
	private UrlImageView image2;
	private EditText editField;
	private FragmentActivity mActivity;
	private ProgressBar progress;
	private Uri imageUrl = null;
	private String mCrumbYn;
	private Uri imageLocalUrl = null;
	private Bitmap imageBitmap = null;
	private boolean mReadOnly = false;
	private boolean mViewOnly = false;
	private ImageButton restaurantButton;
	private Place restaurant = null;
	/**
	 * Stays true until FindRestaurants has run; meanwhile the button is drawn at half alpha and
	 * taps on it do nothing.
	 */
	private boolean findingResturants = true;	
	
	public CaptionFragment(){
		
	}
	
	@Override
    public void onStart() {
        super.onStart();

        // Connect the client.
        if(mLocationClient != null){
        	mLocationClient.connect();
        }
    }
	
	/**
	 * Alpha shows whether the search has finished, and the tint shows whether a place is chosen:
	 * gray with none, theme color once one is picked.
	 */
	private void refreshRestaurantButton(){
		if(findingResturants) restaurantButton.setAlpha(0.5f);
		else restaurantButton.setAlpha(1f);
		int color = (restaurant == null ? Colorer.c(mActivity, R.color.light_gray) : Colorer.c(mActivity, R.color.neebbletheme_color));
		restaurantButton.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
	}
	
	@Override
	public void FindRestaurants(boolean closest){
		super.FindRestaurants(closest);
		
		// Copies the list filled by the base class, then refills it in place so the same list
		// object is what the click dialog shows.
		ArrayList<Place> Restaurants = new ArrayList<Place>(topRestaurants);
		topRestaurants.clear();
		
		for(Place p: Restaurants){
			// The test is strict: a place at distance 1.5 is kept, one at exactly 2 is dropped.
			if(p.getDistance() < 2){
				topRestaurants.add(p);
			}
		}
		findingResturants = false;
		refreshRestaurantButton();
	}	
		
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View root = inflater.inflate(R.layout.fragment_caption, container, false);
    	 mActivity = getActivity();

    	// Intent extras win; savedInstanceState is consulted only when the intent carries no
    	// extras at all.
    	Bundle bdle = mActivity.getIntent().getExtras();
    	if(bdle == null){
    		bdle = savedInstanceState;
    	}
    	
    	if(bdle != null){
    		// IMAGEURL is read only when the intent itself has that extra, even when bdle came
    		// from saved state.
    		if(mActivity.getIntent().hasExtra("IMAGEURL")){
	    		imageUrl = Uri.parse(bdle.getString("IMAGEURL", ""));
				Log.e("IMAGE IS WRONG","MLOH");
    		}
    		
    		if(bdle.containsKey("Data_IMAGELOCALURL")) imageLocalUrl = Uri.parse(bdle.getString("Data_IMAGELOCALURL", ""));
    		if(bdle.containsKey("PICTURECAPTION_REQ_READONLY")) mReadOnly = bdle.getString("PICTURECAPTION_REQ_READONLY", "") != "";
    		if(bdle.containsKey("PICTURECAPTION_REQ_VIEWONLY")) mViewOnly = bdle.getString("PICTURECAPTION_REQ_VIEWONLY", "") != "";
    		if(bdle.containsKey("Data_IMAGEDEFAULT")) mCrumbYn = bdle.getString("Data_IMAGEDEFAULT", "");
    		if(bdle.containsKey("IMAGEBITMAP")) imageBitmap = bdle.getParcelable("IMAGEBITMAP");
    	}
    	
		ColorDrawable db = new ColorDrawable(mActivity.getResources().getColor(R.color.transparent));
		
		if(mActivity.getActionBar() != null) mActivity.getActionBar().setBackgroundDrawable(db);
        
		image = (ImageView)root.findViewById(R.id.imageView1);
		image2 = (UrlImageView)root.findViewById(R.id.ib_image);
		progress = (ProgressBar)root.findViewById(R.id.progressBar1);
		// "Y" loads PicturePage.imgUrl into the downloading view with the spinner shown; any other
		// value, including null, uses the plain image view.
		if("Y".equals(mCrumbYn)){
			image.setVisibility(View.GONE);
			image2.setVisibility(View.VISIBLE);
			progress.setVisibility(View.VISIBLE);
			image2.downloadImage(PicturePage.imgUrl, progress, ImageSize.TYPE_IMAGE_LOADER);
		}else{
			image.setVisibility(View.VISIBLE);
			image2.setVisibility(View.GONE);
			progress.setVisibility(View.GONE);
		}
		editField = ((EditText)root.findViewById(R.id.et_fullname));
		
		restaurantButton = (ImageButton)root.findViewById(R.id.ImageButton1);
		restaurantButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A tap before the search finishes is ignored; an empty result gives a toast;
				// otherwise the dialog opens with the current choice, and a pick is stored and
				// recolours the button.
				if(!findingResturants){
					if(topRestaurants.size() == 0){
						Toast.makeText(mActivity, R.string.no_restaurants_nearby, Toast.LENGTH_SHORT).show();
					}else{
						ElderexDialogs.showClosestRestaurants(mActivity, topRestaurants, restaurant, new ElderexDialogs.OnRestaurantClickListener() {
							
							@Override
							public void OnRestaurantClick(Place place) {
								restaurant = place;
								refreshRestaurantButton();
							}
						});
					}
				}
			}
		});
	
		// A restored bitmap goes through PicturePage.Image so the branch below handles it; that
		// static is cleared afterwards, so it is used only once.
		if(imageBitmap != null){
			PicturePage.Image = imageBitmap;
		}
		
		if(PicturePage.Image != null){
			imageBitmap = PicturePage.Image;
			image.setImageBitmap(PicturePage.Image);
	    	// Clearing both URIs keeps the URI branches below from replacing this bitmap.
	    	imageUrl = null;
	    	imageLocalUrl = null;
	    	PicturePage.Image = null;
		}else if(mActivity.getIntent().hasExtra("IMAGEBITMAP") && mActivity.getIntent().getByteArrayExtra("IMAGEBITMAP") != null) {
			// This decoded bitmap is not kept in imageBitmap, so onSaveInstanceState does not
			// store it.
			Bitmap b = BitmapFactory.decodeByteArray(mActivity.getIntent().getByteArrayExtra("IMAGEBITMAP"), 0, mActivity.getIntent().getByteArrayExtra("IMAGEBITMAP").length);
		 	image.setImageBitmap(b);
	    	imageUrl = null;
	    	imageLocalUrl = null;
	    }
    	
	    if(imageUrl != null){
			image.setImageURI(imageUrl);
	    }
	    
	    // imageLocalUrl only switches this branch on; the pixels come from
	    // UserData.TempPhotoLocation. Sampling at 4 decodes a 4000x3000 photo as 1000x750, then
	    // the bitmap is rotated by the image's stored orientation. Any failure is printed and the
	    // view is left without this image.
	    if(imageLocalUrl != null){
	    	try {
	    		Uri imgUri = UserData.TempPhotoLocation;
	    		String path = GalleryUtil.getPath(mActivity, imgUri);
	    		int orientation = GalleryUtil.getImageOrientation(mActivity, path);
	    		
	    		BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inSampleSize = 4;
				
	    		Bitmap captureBmp = BitmapFactory.decodeFile( path,opt);
	    		captureBmp = GalleryUtil.rotateBitmap(captureBmp, orientation);
	    		
	    		image.setImageBitmap(captureBmp);
	    		
	        } catch (FileNotFoundException e) {
	        	e.printStackTrace();
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
	    }
	    

        
        // Read-only disables the caption; view-only hides the caption, the restaurant button and
        // the options menu; either mode hides the action bar.
        if(!mReadOnly){
         	editField.requestFocus();
        }else{
        	editField.setEnabled(false);
        }
       
        editField.setVisibility(mViewOnly ? View.GONE : View.VISIBLE);
        restaurantButton.setVisibility(mViewOnly ? View.GONE : View.VISIBLE);
		
		setHasOptionsMenu((!mViewOnly));
		
		if((mViewOnly || mReadOnly) && mActivity.getActionBar() != null) mActivity.getActionBar().hide();
		
		refreshRestaurantButton();
		
    	return root;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Writes the keys that onCreateView reads back when the intent has no extras.
        if(imageUrl != null) outState.putString("IMAGEURL", imageUrl.toString());
     	if(imageLocalUrl != null) outState.putString("Data_IMAGELOCALURL", imageLocalUrl.toString());
     	outState.putBoolean("PICTURECAPTION_REQ_READONLY", mReadOnly);
     	outState.putBoolean("PICTURECAPTION_REQ_VIEWONLY", mViewOnly);
        if(mCrumbYn != null) outState.putString("Data_IMAGEDEFAULT", mCrumbYn);
        if(imageBitmap != null) outState.putParcelable("IMAGEBITMAP",imageBitmap);
    }
    
    @Override
    public void setLocation(String result){
    	super.setLocation(result);
    }
    
    @Override
	public void onConnected(Bundle dataBundle) {
		super.onConnected(dataBundle);
	}
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	AndroidMenu.createDoneIcon(getActivity(), menu, -1);
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // Handle item selection
        switch (item.getItemId()) 
        {
            case android.R.id.home:
			{
				getActivity().finish();
			}break;
		
            // done icon
            case AndroidMenu.MENU_DONE:           
            {
				// The dialog opens first, so each exit path below has to dismiss it.
				final ProgressDialog dialog = ProgressDialog.show(mActivity, "",Text.t(mActivity,R.string.uploading) + "...", true);

				editField.getText().toString().replace(" ", "").isEmpty();
				
				// Without a drawable there is nothing to upload, so the user gets a toast and the
				// menu event is still consumed.
				if(image == null || image.getDrawable() == null) 
				{
					dialog.dismiss();
					Toast.makeText(mActivity, "Unable to upload photo at this time", Toast.LENGTH_SHORT).show();
					return true;
				}
				
				// Expects the drawable to be a BitmapDrawable, which every setImageBitmap path
				// above gives; the bitmap is then passed through ImageLoader.getResizedBitmap with
				// 640.
				Bitmap bmap = ((BitmapDrawable)image.getDrawable()).getBitmap();
				
				if(bmap != null) bmap = ImageLoader.getResizedBitmap(bmap, 640);
				
				Uri url;
				
				// The URL is used only to derive the file extension sent with the upload. imageUrl
				// is preferred; a bitmap with neither URL goes as JPG.
				if(imageUrl != null) url = imageUrl;
				else url = imageLocalUrl;
				
				if(bmap != null){
					// Sends the user, bitmap, caption, extension from the URL (empty string when
					// there is none) and the chosen place's GoogleId, or an empty string.
					new RestAPI(mActivity).Upload_Picture(UserData.getUser(), bmap, editField.getText().toString(), FileHelper.GetImageExtension(url == null ? "" : url.toString()), (restaurant == null ? "" : restaurant.GoogleId), "", new APIListener() {
						
						@Override
						public void APICallback(RResponse responce) {
							dialog.dismiss();
							
							// On error the screen stays open so the user can try again; on success
							// the activity closes.
							if(responce.Error == ResponceError.Error) 
							{
								Toast.makeText(mActivity, Text.t(mActivity,R.string.upload_failed), Toast.LENGTH_SHORT).show();
							}
							else
							{
								getActivity().finish();
							}
						}
					});
				}else dialog.dismiss();
			}break;
			default:{
				return super.onOptionsItemSelected(item);
			}
        }
        // Both handled items end here, so they report the event as consumed.
        return true;
    }

}
