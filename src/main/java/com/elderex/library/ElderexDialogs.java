/*
 * Builds the app's pop-up dialogs: a two-row camera or gallery picker (one version started from an
 * Activity, one from a support Fragment), lists of promotions, nearby places, commonalities and
 * breadcrumb entries, and a five-star review form. The camera path writes its target file into the
 * static UserData.TempPhotoLocation and TempPhotoLocationString fields before launching the
 * camera, so whatever handles the result reads them after the picker has run. Picker results
 * return through onActivityResult under the Nav request codes. The list dialogs report choices
 * through the listener interfaces declared here. The promotion dialog loads a dish over RestAPI
 * and hands it to ItemPage through the static DishFragment.dish field.
 */
package com.elderex.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.elderex.adapters.CommonalityAdapter;
import com.elderex.adapters.PromotionAdapter;
import com.elderex.android.ItemPage;
import com.elderex.android.R;
import com.elderex.fragments.DishFragment;
import com.elderex.media.Colorer;
import com.elderex.media.Text;
import com.elderex.tools.Nav;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ElderexDialogs {
	
	/**
	 * Creates an empty file in the shared Pictures directory named "PNG_" plus a yyyyMMdd_HHmmss
	 * stamp, random digits added by createTempFile, and ".jpg", so two calls in the same second
	 * still get distinct files. It records the location in both UserData fields, with the string
	 * form prefixed by "file:". An IOException from createTempFile reaches the caller before
	 * either field is set.
	 */
	private File createPublicImageFile(Context con) throws IOException  {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    String imageFileName = "PNG_" + timeStamp + "_";
	    File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
	    File image = File.createTempFile(
	        imageFileName,  /* prefix */
	        ".jpg",         /* suffix */
	        storageDir      /* directory */
	        );
	    UserData.TempPhotoLocationString = "file:" + image.getAbsolutePath();
	    UserData.TempPhotoLocation = Uri.fromFile(image);
	    return image;
	}
	
	/**
	 * This always uses the same picture.jpg in app storage, so each call reuses one path. The
	 * stored string has no "file:" prefix, unlike createPublicImageFile.
	 */
	private File createImageFile(Context con) {
		final String filePath = con.getFilesDir().getAbsolutePath() + "/picture.jpg";
		File imageFile = new File(filePath);
		UserData.TempPhotoLocation = Uri.fromFile(imageFile);
		UserData.TempPhotoLocationString = filePath;
		return imageFile;
	}

	/**
	 * Row 0 opens the camera and row 1 the gallery. The context is cast to Activity to start them,
	 * so it must be an Activity, and results arrive in that Activity's onActivityResult.
	 */
	public void getSeletImageDialog(final Context context, String header) {
		final String text[] = { context.getResources().getString(R.string.take_a_photo),
				context.getResources().getString(R.string.select_from_gallery), };
		final Item items[] = { new Item(text[0], android.R.drawable.ic_menu_camera),
				new Item(text[1], android.R.drawable.ic_menu_gallery), };
		ListAdapter adapter = new ArrayAdapter<Item>(context, android.R.layout.select_dialog_item, android.R.id.text1,
				items) {
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView tv = (TextView) v.findViewById(android.R.id.text1);
				// Overrides the text ArrayAdapter set from Item.toString, which Item does not
				// override, with the plain label.
				tv.setText(text[position]);
				tv.setCompoundDrawablesWithIntrinsicBounds(items[position].drawableId, 0, 0, 0);
				// Converts 5dp to pixels with rounding: density 2.0 gives (int) 10.5 = 10, and
				// density 1.5 gives (int) 8.0 = 8.
				int dp5 = (int) (5 * context.getResources().getDisplayMetrics().density + 0.5f);
				tv.setCompoundDrawablePadding(dp5);
				return v;
			}
		};
		// alert
		new AlertDialog.Builder(context).setTitle(header).setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// A null result means no app handles image capture, and the tap then does
					// nothing.
					if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
						File photoFile = null;
						// Cleared first, so if file creation throws, the string stays null instead
						// of naming an earlier photo. The Uri field keeps its old value.
						UserData.TempPhotoLocationString = null;
						try {
							photoFile = createPublicImageFile(context);
						} catch (IOException ex) {
							ex.printStackTrace();
							photoFile = null;
							Toast.makeText (context, "Cannot save image, please check SD card", 10000).show(); 
						}
						// Continue only if the File was successfully created
						if (photoFile != null) {
							// The camera writes the full image to this file, the same path just
							// stored in UserData.
							takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(photoFile));
							((Activity) context).startActivityForResult(takePictureIntent, Nav.REQUEST_IMAGE_CAPTURE);
						}
					}
				}
				if (item == 1) {
					// Below API 19 this uses ACTION_GET_CONTENT inside a chooser. From API 19 it
					// uses ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE. Each path has its own
					// request code so the result handler can tell them apart. This version accepts
					// only image/jpeg.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
						Intent intent = new Intent();
						intent.setType("image/jpeg");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						((Activity) context).startActivityForResult(Intent.createChooser(intent,
								context.getResources().getString(R.string.select_picture)),
								Nav.RESULT_LOAD_IMAGE);
					} else {
						Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
						intent.addCategory(Intent.CATEGORY_OPENABLE);
						intent.setType("image/jpeg");
						((Activity) context).startActivityForResult(intent, Nav.RESULT_LOAD_IMAGE_KITKAT);
					}
				}
			}
		}).show();
	}

	public void getSeletImageDialog(final Fragment fragment, String header) {
		final String text[] = { fragment.getResources().getString(R.string.take_a_photo),
				fragment.getResources().getString(R.string.select_from_gallery), };
		final Item items[] = { new Item(text[0], android.R.drawable.ic_menu_camera),
				new Item(text[1], android.R.drawable.ic_menu_gallery), };
		ListAdapter adapter = new ArrayAdapter<Item>(fragment.getActivity(), android.R.layout.select_dialog_item, android.R.id.text1,
				items) {
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView tv = (TextView) v.findViewById(android.R.id.text1);
				tv.setText(text[position]);
				tv.setCompoundDrawablesWithIntrinsicBounds(items[position].drawableId, 0, 0, 0);
				int dp5 = (int) (5 * fragment.getResources().getDisplayMetrics().density + 0.5f);
				tv.setCompoundDrawablePadding(dp5);
				return v;
			}
		};
		// alert
		new AlertDialog.Builder(fragment.getActivity()).setTitle(header).setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					if (takePictureIntent.resolveActivity(fragment.getActivity().getPackageManager()) != null) {
						File photoFile = null;
						UserData.TempPhotoLocationString = null;
						try {
							photoFile = createPublicImageFile(fragment.getActivity());
						} catch (IOException ex) {
							ex.printStackTrace();
							photoFile = null;
							Toast.makeText (fragment.getActivity(), "Cannot save image, please check SD card", 10000).show(); 
						}
						// Continue only if the File was successfully created
						if (photoFile != null) {
							takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(photoFile));
							fragment.startActivityForResult(takePictureIntent, Nav.REQUEST_IMAGE_CAPTURE);
						}
					}
				}
				if (item == 1) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
						Intent intent = new Intent();
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						fragment.startActivityForResult(Intent.createChooser(intent,
								fragment.getActivity().getResources().getString(R.string.select_picture)),
								Nav.RESULT_LOAD_IMAGE);
					} else {
						Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
						intent.addCategory(Intent.CATEGORY_OPENABLE);
						intent.setType("image/*");
						fragment.startActivityForResult(intent, Nav.RESULT_LOAD_IMAGE_KITKAT);
					}
				}
			}
		}).show();
	}

	/**
	 * Pairs a row label with a drawable resource id. It is a non-static inner class, so instances
	 * need an enclosing ElderexDialogs, which the instance methods above provide.
	 */
	private class Item {
		final String name;
		final int drawableId;

		Item(String name, int icon) {
			this.name = name;
			this.drawableId = icon;
		}
	}

	/**
	 * Ensures a ".temp" folder exists directly under the app's files directory. mkdir creates only
	 * that one level. Returns a new empty file named part, random digits, then ext in that folder,
	 * and passes any failure on as an Exception.
	 */
	private static File createTemporaryFile(Context context, String part, String ext) throws Exception {
		File tempDir = context.getFilesDir();
		tempDir = new File(tempDir.getAbsolutePath() + "/.temp/");
		tempDir.setWritable (true, false);
		if (!tempDir.exists()) {
			tempDir.mkdir();
		}
		return File.createTempFile(part, ext, tempDir);
	}

	/**
	 * The tapped index selects from the list read at 219, while the adapter is built from a second
	 * getPromotions call, so both calls must return promotions in the same order. Each tap starts
	 * an asynchronous Get_Dish request for that promotion's DishId.
	 */
	public static void showPromotionsDialog(Context context , Promotion.IPromotions restaurant)
	{
		// Use PromotionAdapter to show promos in a dialog
		// On click, go to Dish

		final Context fcontext = context;
		final List<Promotion> items = restaurant.getPromotions();
		new AlertDialog.Builder(context).setAdapter(new PromotionAdapter(context, restaurant.getPromotions()), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int idx) {
				new RestAPI(fcontext).Get_Dish(items.get(idx).DishId, new APIListener() {
					@Override
					public void APICallback(RResponse responce) {
						System.out.println("DISH ");
						Dish dish = new Dish();
						try {
							// With several entries, the last one that parses wins. If none parse,
							// dish stays a fresh Dish and the page is not opened.
							JSONArray array = new JSONArray(responce.Responce);
							for (int i = 0; i < array.length(); i++) {
								try {
									dish = Dish.jsonToDish((JSONObject) array.get(i));
									System.out.println("DISH " + array.get(i).toString());
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// An Id of 0 is treated as no dish parsed, and the raw response text is
						// shown instead of opening a page.
						if (dish.Id == 0) {
							Toast.makeText(fcontext, responce.Responce, Toast.LENGTH_SHORT).show();
							return;
						}
						// The dish object travels through this static field. The bundle carries
						// only the page type and dish id.
						DishFragment.dish = dish;
						Intent intent = new Intent(fcontext, ItemPage.class);
						Bundle bundle = new Bundle();
						bundle.putInt(Nav.Data_ITEMTYPE, Nav.ITEMPAGETYPE_DISH);
						bundle.putInt(Nav.Data_Dish_ID, dish.Id);
						intent.putExtras(bundle);
						fcontext.startActivity(intent);
					}
				});
			}
		}).show();

	}

	/**
	 * Lists places with the chosen one's icon tinted in the theme color and the others dark gray.
	 * Tapping a row reports that Place, and the negative button reports null.
	 */
	public static void showClosestRestaurants (final Context context, final List<Place> restaurants , final Place selected,final OnRestaurantClickListener listener)
	{
		// Shows the restaurants in a dialog, highlighting the selected one

		LayoutInflater inflater = LayoutInflater.from(context);
		ListAdapter adapter = new ArrayAdapter<Place>(context,R.layout.item_at_restaurant_location,R.id.tv_location_main,
			restaurants){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Inflates a fresh row on every call instead of reusing convertView. The layout
				// and text ids passed to the constructor only matter to ArrayAdapter's own
				// getView, which is not called here.
				View v = inflater.inflate(R.layout.item_at_restaurant_location, parent,false);
				TextView tv_header = (TextView) v.findViewById(R.id.tv_location_main);
				TextView tv_sub = (TextView) v.findViewById(R.id.tv_header);
				ImageView iv = (ImageView) v.findViewById(R.id.imageView1);
				tv_header.setText(restaurants.get(position).getName());

				// Compared by reference, so only the same Place object in the list is highlighted,
				// not an equal copy.
				int color = selected==restaurants.get(position) ? R.color.neebbletheme_color : R.color.dark_gray;
				iv.setColorFilter(Colorer.c(context, color));
				tv_sub.setText(restaurants.get(position).getVicinity());
				return v;
			}

		};
		AlertDialog alertDialog = new AlertDialog.Builder(context)
				.setNegativeButton(Text.t(context, R.string.none),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						if (listener != null)listener.OnRestaurantClick(null);
					}}).setAdapter(adapter,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (listener != null)listener.OnRestaurantClick(restaurants.get(item));
			}})
				.create();
		// getListView returns the list only after create(), which is why the dialog is created,
		// adjusted, then shown, rather than shown straight from the builder.
		alertDialog.getListView().setDividerHeight(0);
		alertDialog.show();

	}

	/**
	 * The listener is passed both to the adapter and to the row click handler below, so the
	 * adapter can use it for its own row views as well.
	 */
	public static void showCommonalities(Context context,
			final List<Commonality> commonList, final boolean showItemOfInterest,
			final OnCommonalityClickedListener listener) {
		final Context fcontext = context;
		ListAdapter adapter = new CommonalityAdapter(context,
				android.R.layout.select_dialog_item, android.R.id.text1,
				commonList, showItemOfInterest, fcontext, listener);
		new AlertDialog.Builder(context)
				.setNegativeButton(Text.t(fcontext, R.string.close), null)
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int idx) {
						// getItem returns Object, so the cast relies on CommonalityAdapter
						// returning Commonality entries.
						if (listener != null)
							listener.OnCommonalityClicked((Commonality) adapter.getItem(idx));
					}
				}).show();
	}

	public interface OnCommonalityClickedListener {
		void OnCommonalityClicked(Commonality commonality);
	}

	public interface OnRestaurantClickListener {
		void OnRestaurantClick(Place p);
	}
	
	public static void showCrumbMenu(Context context,
			List<String> crumbList, final AdapterView.OnItemClickListener listener) {
		ListAdapter adapter = new ArrayAdapter<String>(context, android.R.layout.select_dialog_item, android.R.id.text1, crumbList);
		new AlertDialog.Builder(context).setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int idx) {
				// Only the position is real. The parent, view and id arguments are null and 0, so
				// the listener must go by position alone.
				if (listener != null)listener.onItemClick(null, null, idx, 0);
			}
		}).show();
	}

	public interface OnSubmitReview {
		public void OnSubmit(Review review);
	}

	/**
	 * The submit button stays disabled until a star is tapped. Submitting copies the title and
	 * comment into the Review and passes it to the listener. Cancel passes nothing.
	 */
	public void getSubmitReviewDialog(final Context context, final OnSubmitReview listener) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View d = inflater.inflate(R.layout.fragment_review_dialog, null);
		final ImageView[] ratings = new ImageView[] { 
				(ImageView) d.findViewById(R.id.SquareImageView001),
				(ImageView) d.findViewById(R.id.SquareImageView002), 
				(ImageView) d.findViewById(R.id.SquareImageView003),
				(ImageView) d.findViewById(R.id.SquareImageView004), 
				(ImageView) d.findViewById(R.id.squareImageView005) }; 
		final TextView mRating = (TextView) d.findViewById(R.id.tv_rating);
		final TextView charCount = (TextView) d.findViewById(R.id.tv_char_count);
		final EditText eTitle = (EditText) d.findViewById(R.id.et_title);
		final EditText eReview = (EditText) d.findViewById(R.id.et_comment);
		mRating.setText(Text.t(context, R.string.unrated));
		final Review review = new Review();
		// Shows the current length as "n/ 350" and refreshes it after every edit. It does not
		// limit the length itself.
		charCount.setText(String.valueOf(eReview.getText().length()) + "/ 350");
		eReview.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				charCount.setText(String.valueOf(eReview.getText().length()) + "/ 350");
			}
		});
		AlertDialog.Builder db = new AlertDialog.Builder(context)
				.setView(d)
				.setTitle(Text.t(context, R.string.submit_review))
				.setNegativeButton(Text.t(context, R.string.cancel), null)
				.setPositiveButton(Text.t(context, R.string.submit),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								review.Title = eTitle.getText().toString();
								review.Review = eReview.getText().toString();
								if (listener != null)listener.OnSubmit(review);
							}
						});
		final AlertDialog dialog = db.show();
		// getButton returns the button only once the dialog is shown, so this must follow
		// db.show().
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		for (int i = 0; i < 5; i++) {
			final int index = i;
			ratings[i].setClickable(true);
			// Star i is greyed whenever Rating is at most i, so every star at or above the current
			// rating appears grey.
			ratings[i].setColorFilter(review.Rating <= i ? Colorer.LightGreyFilter : null);
			ratings[i].setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// Tapping the third star (index 2) sets Rating to 3. Stars 0 to 2 lose their
					// grey filter, stars 3 and 4 keep it, and the label becomes ratings[2].
					review.Rating = index + 1 ;
					for (int j = 0 ; j < 5 ; j ++) {
						ratings[j].setColorFilter(review.Rating <= j ? Colorer.LightGreyFilter : null);
					}
					if (review.Rating > 0) mRating.setText(context.getResources().getStringArray(R.array.ratings)[index]);
					else mRating.setText(Text.t(context, R.string.unrated));
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
				}
			});
		}
	}
}
