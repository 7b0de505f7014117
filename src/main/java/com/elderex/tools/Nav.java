/*
 * Holds the Intent extra keys, tab, item-type and request codes, along with the routines that
 * start the item and picture screens. Each Launch routine builds a Bundle tagged with an
 * ITEMPAGETYPE_ code under Data_ITEMTYPE and then starts ItemPage or PicturePage. Some also write
 * static fields on RestaurantFragment or PicturePage before starting, so the opened screen
 * receives shared state as well as extras. Such state persists until a later launch overwrites it.
 */
package com.elderex.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.gson.Gson;
import com.elderex.android.ItemPage;
import com.elderex.android.PicturePage;
import com.elderex.fragments.RestaurantFragment;
import com.elderex.library.Place;
import com.elderex.library.User;
import com.elderex.library.UserData;

public class Nav {

    // KEYS

    // Intent Data Keys
    public static final String Data_Dish = "Dish_Data";

    public static final String Data_Dish_ID = "Dish_Data_id";

    public static final String Data_Profile = "Profile_Data";

    public static final String Data_Profile_Name = "Profile_Data_Name";

    public static final String Data_Profile_USERID = "Profile_Data_id";

    public static final String Data_DISHID = "DISHID";

    public static final String Data_IMAGEURL = "IMAGEURL";

    public static final String Data_FROM_FRIDGE = "Data_From_Frigde";

    /**
     * Key under which every Launch routine stores an ITEMPAGETYPE_ code.
     */
    public static final String Data_ITEMTYPE = "4";

    public static final String Data_IMAGELOCALURL = "Data_IMAGELOCALURL";

    public static final String Data_Caption_Caption = "Data_Caption_Capt";

    /**
     * Set to "Y" when the image comes through PicturePage.imgUrl and "N" when a bitmap is carried
     * in the extras.
     */
    public static final String Data_IMAGE_DEFAULT = "Data_IMAGEDEFAULT";

    public static final String Data_Restaurant = "Data_Restaurant";

    public static final String Data_RESTAURANTID = "RESTAURANTID";

    public static final String Data_VOUCHERID = "VOUCHERID";

    public static final String Data_HOMETAB = "Home_Tab";

    /**
     * Both flags are only put, as "true", when requested, and are absent otherwise.
     */
    public static final String PICTURECAPTION_REQ_READONLY = "PICTURECAPTION_REQ_READONLY";

    public static final String PICTURECAPTION_REQ_VIEWONLY = "PICTURECAPTION_REQ_VIEWONLY";

    // Tab enum

    public static final int HOMETAB_CRUMBTRAIL = 0;

    public static final int HOMETAB_FINDER = 1;

    public static final int HOMETAB_MESSAGE = 2;

    public static final int HOMETAB_MORE = 3;

    // Item Type Enum

    public static final int ITEMPAGETYPE_VOUCHER = 0;

    public static final int ITEMPAGETYPE_RESTAURANT = 1;

    /**
     * Of these codes, the routines below use only RESTAURANT, IMAGECAPTION and PROFILE.
     */
    public static final int ITEMPAGETYPE_DISH = 2;

    public static final int ITEMPAGETYPE_IMAGECAPTION = 3;

    public static final int ITEMPAGETYPE_PROFILE = 4;

    /**
     * Key for the Bitmap parcelable put by the bitmap LaunchImageInstance.
     */
    public static final String Data_IMAGE_BITMAP = "IMAGEBITMAP";

    // Values

    public static final String PEOPLE_TAB_FOLLOWING = "PEOPLE_TAB_FOLLOWING";

    public static final String PEOPLE_TAB_FOLLOWERS = "PEOPLE_TAB_FOLLOWERS";


    // Request codes

    public static final int RESULT_LOAD_IMAGE = 1;
    public static final int REQUEST_IMAGE_CAPTURE = 2;
    public static final int RESULT_LOAD_IMAGE_KITKAT = 3;

    // Navigation routines


    public static void LaunchImageInstance(Context context,Bundle bundle)
    {
        Intent intent = new Intent(context,PicturePage.class);
        // Writes into the caller's own Bundle, so the caller's object gains this key.
        bundle.putInt(Data_ITEMTYPE, ITEMPAGETYPE_IMAGECAPTION);
        intent.putExtras(bundle);
        context.startActivity(intent);
        // Only this overload finishes the caller, removing it from the back stack. A non-Activity
        // context is left running.
        if(context instanceof Activity) ((Activity)context).finish();
    }

    public static void LaunchUserProfile(Context context,String UserId)
    {

        Intent intent = new Intent(context,ItemPage.class);
        Bundle args = new Bundle();
        args.putInt(Data_ITEMTYPE, ITEMPAGETYPE_PROFILE);
        // UserId is stored even when null, and the check below guards equals against null.
        args.putString(Data_Profile_USERID, UserId);

        // Own profile: pass the local user data along
        if(UserId!=null && UserId.equals(User.self.userid)){
            // Serializes the local user to a JSON string with Gson under Data_Profile.
            args.putString(Data_Profile, new Gson().toJson(UserData.getUser()));
        }

        intent.putExtras(args);

        context.startActivity(intent);

    }

    public static void LaunchRestaurantPage(Context context, String RestaurantId, Place place)
    {

        Intent intent = new Intent(context,ItemPage.class);
        Bundle args = new Bundle();

        RestaurantFragment.place = place;
        // These statics are set before the start. placeId keeps its previous value when
        // RestaurantId is null, but place is always replaced, even by null.
        RestaurantFragment.placeId = RestaurantId != null ? RestaurantId : RestaurantFragment.placeId;

        args.putInt(Data_ITEMTYPE, ITEMPAGETYPE_RESTAURANT);
        args.putString(Data_RESTAURANTID, RestaurantId);
        // The place is also sent as a string, but only when it is non-null.
        if(place!=null) args.putString(RestaurantFragment.PLACE_OBJ,place.toParcebleString());
        intent.putExtras(args);

        context.startActivity(intent);

    }

    public static void LaunchRestaurantPage(Context context,String RestaurantId, Place place,int Flags){

        Intent intent = new Intent(context,ItemPage.class);
        Bundle args = new Bundle();

        // Unlike the overload above, this one leaves RestaurantFragment.placeId untouched.
        RestaurantFragment.place = place;

        args.putInt(Data_ITEMTYPE, ITEMPAGETYPE_RESTAURANT);
        args.putString(Data_RESTAURANTID, RestaurantId);
        if(place!=null) args.putString(RestaurantFragment.PLACE_OBJ,place.toParcebleString());
        intent.putExtras(args);
        // setFlags replaces whatever flags the intent had with the caller's value.
        intent.setFlags(Flags);
        context.startActivity(intent);
    }

    public static void LaunchImageInstance(Context context,String uri, boolean readOnly, boolean viewOnly)
    {
        Intent intent = new Intent(context,PicturePage.class);
        Bundle data = new Bundle();
        data.putInt(Data_ITEMTYPE, ITEMPAGETYPE_IMAGECAPTION);
        // The URI passes through a static field rather than the extras, so the next call
        // overwrites it, and the bitmap overload does not clear it.
        PicturePage.imgUrl = uri;
        data.putString(Data_IMAGE_DEFAULT,"Y");
        if(readOnly) data.putString(PICTURECAPTION_REQ_READONLY,"true");
        if(viewOnly) data.putString(PICTURECAPTION_REQ_VIEWONLY, "true");
        intent.putExtras(data);
        context.startActivity(intent);

    }

    public static void LaunchImageInstance(Context context,Bitmap image, boolean readOnly, boolean viewOnly)
    {
        Intent intent = new Intent(context,PicturePage.class);
        Bundle data = new Bundle();
        data.putInt(Data_ITEMTYPE, ITEMPAGETYPE_IMAGECAPTION);
        // The bitmap travels inside the Intent, so its size counts against the platform limit on
        // Intent data.
        data.putParcelable(Data_IMAGE_BITMAP,image);
        data.putString(Data_IMAGE_DEFAULT,"N");
        if (readOnly) data.putString(PICTURECAPTION_REQ_READONLY,"true");
        if (viewOnly) data.putString(PICTURECAPTION_REQ_VIEWONLY, "true");
        intent.putExtras(data);

        context.startActivity(intent);

    }

}
