/*
 * Shows the dishes in a user's fridge, either the signed-in user's or another profile's given by
 * id and name. For one's own profile the offline fridge copy is shown first, then a server fetch
 * replaces it. If the fetch fails, one's own profile falls back to the offline copy. Populate
 * rebuilds the adapter from dishList, which also backs item taps and the remove menu, and removal
 * changes the list only after the server confirms.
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

import com.elderex.adapters.DishAdapter;
import com.elderex.android.ItemPage;
import com.elderex.android.R;
import com.elderex.library.APIListener;
import com.elderex.library.Dish;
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

public class MyDishFragment extends Fragment {

    /*Used to identify the Arguments that go to this fragment*/
    private String mID = "";
    /**
     * Display name used in the empty-state text when viewing another user's fridge.
     */
    private String mUsername = "";
    private ListView mDishList;
    private View root;
    /**
     * The list the adapter shows; taps and the context menu index into it, so it must be the same
     * list passed to DishAdapter. It stays null until first loaded.
     */
    private List<Dish> dishList;

    /**
     * Sets fields directly instead of arguments; onSaveInstanceState stores them so a recreated
     * fragment still knows which profile it shows.
     */
    public static MyDishFragment newInstance(String userID, String userName) {
        MyDishFragment mFragment = new MyDishFragment();
        mFragment.mID = userID;
        mFragment.mUsername = userName;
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
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.layout_listview, container, false);

        // Check saved instance
        if (savedInstanceState != null) {
            // Saved values win; the current field value is the fallback when a key is missing.
            mUsername = savedInstanceState.getString("Profile_Data_Name", mUsername);
            mID = savedInstanceState.getString("Profile_Data_id", mID);
        }

        // Initialize other Views
        mDishList = (ListView) root.findViewById(R.id.lv_transfers);
        mDishList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes dishList, which matches the adapter set by the last
                // Populate.
                Dish dish = dishList.get(position);
                Intent i = new Intent(getActivity(), ItemPage.class);
                Bundle b = new Bundle();
                b.putInt(Nav.Data_ITEMTYPE, Nav.ITEMPAGETYPE_DISH);
                b.putInt("Dish_Data_id", dish.Id);
                // The full dish is handed over through static DishFragment.dish; only its id
                // travels in the bundle.
                DishFragment.dish = dish;
                // Tells the item page it was opened from a fridge.
                b.putBoolean("Data_From_Frigde", true);
                i.putExtras(b);
                getActivity().startActivity(i);
            }
        });

        this.registerForContextMenu(mDishList);
        // The loading indicator stays on until the server replies.
        Generator.setContentLoading(root, true);

        // Check if this is my profile
        if (mID.equals(UserData.getUser().userid)) {
            // Populate the list with offline data
            dishList = new ArrayList<Dish>(UserData.getOfflineData().dishesInFridge);
        }
        // When first created for another profile dishList is still null, so Populate shows an
        // empty list until the reply.
        Populate();

        // Check if we have new dishes from our server.
        new RestAPI(getActivity()).GetFridgeDishes(mID, new APIListener() {
            @Override
            public void APICallback(RResponse responce) {
                // Replies that arrive after the fragment is detached are ignored.
                if (getActivity() != null) {
                    // Stop infinite progress bar
                    Generator.setContentLoading(root, false);
                    if (responce.Error == ResponceError.NoError) {
                        // Create a new List
                        dishList = new ArrayList<>();
                        try {
                            JSONArray response = new JSONArray(responce.Responce);

                            for (int i = 0; i < response.length(); i++) {
                                try {
                                    // A dish that fails to convert is skipped; a reply that is not
                                    // a JSON array leaves the new list empty.
                                    Dish dish = Dish.jsonToDish((JSONObject) response.get(i));
                                    dishList.add(dish);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (mID.equals(UserData.getUser().userid)) {
                        // We had an error get offline Data
                        dishList = new ArrayList<Dish>(UserData.getOfflineData().dishesInFridge);
                    }

                    // Every outcome redraws; on an error for another profile the previous list is
                    // shown again. The offline dish list is not updated from the server reply.
                    Populate();
                }
            }
        });

        return root;
    }

    /**
     * Builds a new adapter on each call. A null list becomes an empty one so taps and the
     * empty-state view still work, and the empty-state text differs for one's own fridge and
     * someone else's.
     */
    private void Populate() {
        if (getActivity() != null) {
            if (dishList == null)
                dishList = new ArrayList<>();

            mDishList.setAdapter(new DishAdapter(getActivity(), dishList, false));
            if (mID.equals(UserData.getUser().userid)) {
                Generator.setNoContent(root, mDishList, R.drawable.ic_dream, R.string.no_dishes_in_your_fridge, R.string.add_dishes_to_your_fridge_for_later_or_for_others_to_see);
            } else {
                Generator.setNoContent(root, mDishList, R.drawable.ic_dream, mUsername + " " + Text.t(getActivity(), R.string._has_no_dishes_in_their_fridge), "");
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Single menu entry, using the list view's id as its item id.
        menu.add(0, v.getId(), 0, Text.t(getActivity(), R.string.remove_from_fridge)); //groupId, itemId, order, title);
    }

    /**
     * The position indexes dishList. The dish leaves the list only after the server confirms.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu selections are offered to every fragment; returning false here leaves the
        // choice to the fragment that is visible.
        if (!getUserVisibleHint()) return false;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final Dish dish = dishList.get(info.position);
        new RestAPI(getActivity()).RemoveDishFromFridge(UserData.getUser(), dish, new APIListener() {
            @Override
            public void APICallback(RResponse r) {
                if (r.Error == ResponceError.NoError) {
                    // Removes by object rather than the saved position, so it still removes the
                    // right dish if the list was reloaded meanwhile.
                    dishList.remove(dish);
                    Populate();
                }
            }
        });
        // Handled here, so the other fridge page does not run it too.
        return true;
    }
}
