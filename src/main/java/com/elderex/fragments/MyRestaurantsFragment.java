/*
 * Lists the restaurants in a user's fridge, either the signed-in user's or another profile's given
 * by id and name. Populate records whatever list it is given as restaurantList, so the adapter,
 * row taps and the remove menu all use one list. A good server reply replaces that list and, for
 * one's own profile, the offline copy too. On an error the offline copy is shown for one's own
 * profile and an empty list otherwise. Removal changes the list only after the server confirms.
 */
package com.elderex.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elderex.adapters.RestaurantAdapter;
import com.elderex.android.ItemPage;
import com.elderex.android.R;
import com.elderex.library.APIListener;
import com.elderex.library.Place;
import com.elderex.library.RResponse;
import com.elderex.library.ResponceError;
import com.elderex.library.RestAPI;
import com.elderex.library.UserData;
import com.elderex.media.Text;
import com.elderex.tools.Generator;
import com.elderex.tools.Nav;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyRestaurantsFragment extends Fragment {

    /*Used to identify the Arguments that go to this fragment*/
    private String mID = "";
    /**
     * Display name used in the empty-state text when viewing another user's fridge.
     */
    private String mUsername = "";
    private ListView mRestaurantList;
    /**
     * Kept in a field so Populate can give each new adapter the same handler for picture taps.
     */
    private AdapterView.OnItemClickListener mRestaurantClick;
    private View root;

    /**
     * Assigned only in Populate, so it always matches the adapter currently set.
     */
    private List<Place> restaurantList;

    /**
     * Sets fields directly instead of arguments; onSaveInstanceState stores them so a recreated
     * fragment keeps the profile.
     */
    public static MyRestaurantsFragment newInstance(String userID, String Username) {
        MyRestaurantsFragment mFragment = new MyRestaurantsFragment();
        mFragment.mID = userID;
        mFragment.mUsername = Username;
        return mFragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back under the same keys in onCreateView.
        if (outState != null) {
            outState.putString("Profile_Data_Name", mUsername);
            outState.putString("Profile_Data_id", mID);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.layout_listview, container, false);

        // Check saved instance
        if (savedInstanceState != null) {
            // Saved values win; the current field value is the fallback when a key is missing.
            mUsername = savedInstanceState.getString("Profile_Data_Name", mUsername);
            mID = savedInstanceState.getString("Profile_Data_id", mID);
        }

        // Initialize other Views
        mRestaurantList = (ListView) root.findViewById(R.id.lv_transfers);
        mRestaurantClick = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(view.getContext(), ItemPage.class);
                Bundle b = new Bundle();
                // The place is passed both through static RestaurantFragment.place and as a string
                // under PLACE_OBJ in the bundle.
                Place p = restaurantList.get(position);
                RestaurantFragment.place = p;
                b.putInt(Nav.Data_ITEMTYPE, Nav.ITEMPAGETYPE_RESTAURANT);
                b.putString(RestaurantFragment.PLACE_OBJ, p.toParcebleString());
                i.putExtras(b);
                view.getContext().startActivity(i);
            }
        };
        mRestaurantList.setOnItemClickListener(mRestaurantClick);

        this.registerForContextMenu(mRestaurantList);

        // The loading indicator stays on until the server replies.
        Generator.setContentLoading(root, true);
        // Populate the List with the loaded Data from offline
        Populate(mID.equals(UserData.getUser().userid) ? new ArrayList<Place>(UserData.getOfflineData().restaurantsInFridge) : new ArrayList<Place>());

        // Check if we have new Data in the server
        new RestAPI(getActivity()).GetFridgeRestaurants(mID, new APIListener() {
            @Override
            public void APICallback(RResponse responce) {
                // Stop infinite progress bar
                Generator.setContentLoading(root, false);

                // This reply has no attached-check of its own; Populate does nothing once
                // detached, but the offline update below still applies.
                if (responce.Error == ResponceError.NoError) {
                    // Create a new List
                    ArrayList<Place> locals = new ArrayList<>();
                    try {
                        JSONArray response = new JSONArray(responce.Responce);

                        for (int i = 0; i < response.length(); i++) {
                            try {
                                // A place that fails to convert is skipped; a reply that is not a
                                // JSON array leaves the list empty.
                                Place place = Place.jsonToPlace((JSONObject) response.get(i));
                                locals.add(place);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The offline copy becomes this same list object, which Populate also makes
                    // restaurantList, so a later removal also reaches the offline data.
                    if (mID.equals(UserData.getUser().userid)) {
                        // This is my own profile, update my offline Data
                        UserData.getOfflineData().restaurantsInFridge = locals;
                    }
                    // Update the list with this new Data
                    Populate(locals);
                } else {
                    // We had an error, go to offline and see what happens
                    Populate(mID.equals(UserData.getUser().userid) ? new ArrayList<Place>(UserData
                            .getOfflineData().restaurantsInFridge) : new ArrayList<Place>());
                }
            }
        });

        return root;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, v.getId(), 0, Text.t(getActivity(), R.string.remove_from_fridge)); //groupId, itemId, order, title);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu selections are offered to every fragment; returning false leaves the choice
        // to the visible one.
        if (!getUserVisibleHint()) return false;
        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final Place p = restaurantList.get(acmi.position);
        new RestAPI(getActivity()).RemoveRestaurantFromFridge(UserData.getUser(),
                p, new APIListener() {
                    @Override
                    public void APICallback(RResponse r) {
                        if (r.Error == ResponceError.NoError) {
                            // Removes by object rather than position, so it still removes the
                            // right place if the list was reloaded meanwhile.
                            restaurantList.remove(p);
                            Populate(restaurantList);
                        }
                    }
                }
        );
        // Handled here, so the other fridge page does not run it too.
        return true;
    }

    /**
     * Builds a new adapter on each call, records the list as restaurantList and sets the
     * empty-state view. While detached it does nothing, so restaurantList keeps its old value.
     */
    private void Populate(List<Place> arrayList) {
        if (getActivity() != null) {
            RestaurantAdapter adapter = new RestaurantAdapter(getActivity(),
                    R.layout.item_restaurant, arrayList);
            adapter.setPictureClickListener(mRestaurantClick);
            mRestaurantList.setAdapter(adapter);
            restaurantList = arrayList;
            // The empty-state text differs for one's own fridge and someone else's.
            if (mID.equals(UserData.getUser().userid))
                Generator.setNoContent(root, mRestaurantList, R.drawable.ic_dream, R.string.no_restaurants_in_your_fridge, R.string.add_restaurants_to_your_fridge_for_later_or_for_others_to_see);
            else
                Generator.setNoContent(root, mRestaurantList, R.drawable.ic_dream, mUsername + " " + Text.t(getActivity(), R.string._has_no_restaurants_in_their_fridge), "");
        }
    }
}
