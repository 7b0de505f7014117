/*
 * Shows one restaurant's dishes, either as a menu page or as the user's own saved list, and keeps
 * that saved list as Gson JSON in per-restaurant SharedPreferences. Each edit (add, remove, set
 * quantity) reloads the stored array, changes it and writes it back whole, then refreshPages makes
 * the my-list page reload and asks the host menu to update its pages. The my-list fragment
 * registers itself in a static field so menu pages can reach it for saving, totals and
 * context-menu membership. Long-press context menus and 0–99 number pickers drive the edits, and
 * picking 0 removes the dish.
 */
package com.elderex.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.doomonafireball.betterpickers.numberpicker.NumberPickerBuilder;
import com.doomonafireball.betterpickers.numberpicker.NumberPickerDialogFragment;
import com.google.gson.Gson;
import com.elderex.adapters.DishAdapter;
import com.elderex.android.ItemPage;
import com.elderex.android.R;
import com.elderex.android.interfaces.IPredicate;
import com.elderex.android.interfaces.IRestaurantMenu;
import com.elderex.library.Currency;
import com.elderex.library.Dish;
import com.elderex.media.Text;
import com.elderex.tools.Generator;
import com.elderex.tools.ListTools;
import com.elderex.tools.Nav;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DishMenuFragment extends Fragment {

	/**
	 * Context-menu item ids. CLEARMYLIST below has the same value as ADD_TO_LIST, so the
	 * options-menu item added with ADD_TO_LIST is matched by the CLEARMYLIST case.
	 */
	private static final int ADD_TO_LIST = 12;
	private static final int REMOVE_FROM_LIST = 13;
	private static final int SET_AMOUNT_LIST = 14;
	private IRestaurantMenu restaurantMenu;
	/**
	 * For a menu page this is the array given to newInstance; for the my-list page it is reloaded
	 * from preferences in onCreateView and UpdateList.
	 */
	private Dish[] Dishes;
	private boolean isMyDishes;
	/**
	 * Set by newMyList; menu pages route saving, totals, refreshes and membership checks through
	 * this instance.
	 */
	public static DishMenuFragment MyDishInstance = null;
	/**
	 * Used both as the file-name prefix, with the restaurant id appended (id "7" gives file
	 * "MYLISTPREF7"), and as the key inside that file.
	 */
	private static final String MYLISTPREF = "MYLISTPREF";
	private DishAdapter mAdapter;
	private TextView vItem, vTotalTitle;
	private TextView vTotal;
	/**
	 * Set at the end of onCreateView; UpdateList checks it so it never touches views that are not
	 * yet found.
	 */
	private boolean isCreated;
	private ListView mlistView;
	private AdapterView.OnItemClickListener changeAmountItemClickListener;
	/**
	 * Captured in onCreateContextMenu and read when a context item is picked.
	 */
	private Dish selectedDish;
	private View selectedView;
	private View vDishTotal;
	private final int CLEARMYLIST = ADD_TO_LIST;

	public static DishMenuFragment newInstance(IRestaurantMenu restaurantMenu,
			Dish[] dishes) {
		DishMenuFragment fragment = new DishMenuFragment();
		fragment.restaurantMenu = restaurantMenu;
		fragment.Dishes = dishes;
		return fragment;
	}

	/**
	 * Dishes stays null here; onCreateView loads it from preferences.
	 */
	public static DishMenuFragment newMyList(Context context,
			IRestaurantMenu restaurantMenu) {
		DishMenuFragment fragment = new DishMenuFragment();
		fragment.restaurantMenu = restaurantMenu;
		fragment.isMyDishes = true;
		MyDishInstance = fragment;
		return fragment;
	}

	/**
	 * With a null context the data stays empty, Gson returns null for it and an empty array is
	 * returned. Null entries in the stored JSON are dropped.
	 */
	public static Dish[] loadMyList(Context context, String restaurantID) {
		Dish[] preDishes = null;
		String data = "";
		if (context != null) {
			SharedPreferences mPrefs = context.getSharedPreferences(MYLISTPREF
					+ restaurantID, Context.MODE_PRIVATE);
			data = mPrefs.getString(MYLISTPREF, "");
		}
		preDishes = new Gson().fromJson(data, Dish[].class);
		if (preDishes == null)
			preDishes = new Dish[0];
		List<Dish> list = new ArrayList<Dish>();
		for (Dish s : preDishes) {
			if (s != null) {
				list.add(s);
			}
		}
		return list.toArray(new Dish[list.size()]);
	}

	/**
	 * apply updates the in-memory preferences at once, so a following loadMyList already sees the
	 * new array.
	 */
	private void saveMyDishes(Context context, Dish[] dishes) {
		Context appContext = context.getApplicationContext();
		SharedPreferences mPrefs = appContext.getSharedPreferences(MYLISTPREF
				+ restaurantMenu.getRestaurantID(), Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = mPrefs.edit();
		Gson gson = new Gson();
		String json = gson.toJson(dishes);
		prefsEditor.putString(MYLISTPREF, json);
		prefsEditor.apply();
	}

	/**
	 * Returns 0 when the dish is not stored; a stored dish whose count is 0 reports 1, matching
	 * how refreshDishTotal counts it.
	 */
	public int getDishQuantity(Dish singleDish) {
		Dish[] dishes = loadMyList(getActivity(), restaurantMenu
				.getRestaurantID());
		for (int i = 0; i < dishes.length; i++) {
			if (String.valueOf(dishes[i].Id).equals(String.valueOf(singleDish.Id))) {
				return Math.max(1, dishes[i].count);
			}
		}
		return 0;
	}
	/**
	 * Copies the count onto every stored entry with the same Id, then rewrites the whole array.
	 */
	private void setDishQuantity(Dish singleDish) {
		Dish[] dishes = loadMyList(getActivity(), restaurantMenu
				.getRestaurantID());
		for (int i = 0; i < dishes.length; i++) {
			if (String.valueOf(dishes[i].Id).equals(String.valueOf(singleDish.Id))) {
				dishes[i].count = singleDish.count;
			}
		}
		saveMyDishes(getActivity(), dishes);
	}

	public boolean isInMyDishList(Dish singleDish) {
		Dish[] dishes = loadMyList(getActivity(), restaurantMenu
				.getRestaurantID());
		for (int i = 0; i < dishes.length; i++) {
			if (String.valueOf(dishes[i].Id).equals(String.valueOf(singleDish.Id))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Appends to the end without checking for an existing entry; the context menu offers Add only
	 * when the my-list array lacks the dish.
	 */
	private void addToMyDish(Dish singleDish) {
		Dish[] dishes = loadMyList(getActivity(), restaurantMenu
				.getRestaurantID());
		if (dishes == null)
			dishes = new Dish[0];
		Dish[] newList = new Dish[dishes.length + 1];
		for (int i = 0; i < dishes.length; i++) {
			newList[i] = dishes[i];
		}
		newList[dishes.length] = singleDish;
		saveMyDishes(getActivity(), newList);
	}

	/**
	 * The passed dish's count is reset before removal. The result is one shorter than the stored
	 * array, filled with entries whose Id differs until it is full; stored [A,B,C] minus B gives
	 * [A,C]. An empty stored list returns an empty array and saves nothing.
	 */
	private Dish[] removeFromMyDish(Dish singleDish) {
		singleDish.count = 0;
		Dish[] dishes = loadMyList(getActivity(), restaurantMenu
				.getRestaurantID());
		if (dishes != null && dishes.length != 0) {
			Dish[] newList = new Dish[dishes.length - 1];
			int newPosition = 0;
			for (Dish s : dishes) {
				if (((s.Id != singleDish.Id) || (s.ResturantId != s.ResturantId))
						&& newPosition < newList.length) {
					newList[newPosition++] = s;
				}
			}
			saveMyDishes(getActivity(), newList);
			return newList;
		} else {
			return new Dish[0];
		}
	}

	/**
	 * Writes the my-list page's in-memory array; called on a menu page it delegates to the
	 * registered my-list instance.
	 */
	public void saveMyDishes() {
		if (isMyDishes) {
			saveMyDishes(getActivity(), Dishes);
		} else if (MyDishInstance != null) {
			MyDishInstance.saveMyDishes();
		}
	}

	private void clearMyDishes() {
		saveMyDishes(getActivity(), new Dish[0]);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.layout_listview, container, false);
		vItem = (TextView) v.findViewById(R.id.tv_items);
		vTotalTitle = (TextView) v.findViewById(R.id.tv_total);
		vTotal = (TextView) v.findViewById(R.id.tv_total_price);
		vDishTotal = v.findViewById(R.id.l_total);
		mlistView = (ListView) v.findViewById(R.id.lv_transfers);
		// The my-list page reads its content from preferences before the emptiness check and
		// populateList.
		if (isMyDishes) {
			Dishes = loadMyList(getActivity(), restaurantMenu.getRestaurantID());
		}
		if(Dishes==null||Dishes.length==0){
			Generator.setNoContent(v, mlistView, R.drawable.ic_sharingarcon, R.string.no_items_in_menu, ListView.LayoutParams.WRAP_CONTENT);
		}
		populateList();
		// Long-pressing a row now calls onCreateContextMenu, which builds the Add/Remove/Set
		// quantity items.
		registerForContextMenu(mlistView);
		mlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Dish dish = (Dish) mAdapter.getItem(position);
				Intent intent = new Intent(getActivity(), ItemPage.class);
				Bundle bundle = new Bundle();
				bundle.putInt(Nav.Data_ITEMTYPE, Nav.ITEMPAGETYPE_DISH);
				bundle.putInt("Dish_Data_id", dish.Id);
				// Only the id goes in the bundle; the Dish object itself is handed over through
				// DishFragment's static field.
				DishFragment.dish = dish;

				intent.putExtras(bundle);

				getActivity().startActivity(intent);
			}
		});
		// Only the my-list page shows the options menu with the clear item.
		setHasOptionsMenu(isMyDishes);
		isCreated = true;
		return v;
	}

	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.home, menu);
		menu.add(0, ADD_TO_LIST, 1, Text.t(getActivity(),R.string.clear_my_list));
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Clears the stored list, then refreshPages reloads the my-list page and updates the other
		// pages.
		case CLEARMYLIST:
			clearMyDishes();
			refreshPages();
			return false;
		case android.R.id.home:
			getActivity().finish();
			return true;
		default:
			return false;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Every page of the pager is offered the pick; only the page on screen owns its menu.
		if (!getUserVisibleHint()) return false;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		// Null when no context menu was built on this fragment's list.
		if (selectedDish == null) {
			Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_SHORT).show();
			return false;
		}

		switch (item.getItemId()) {

		case ADD_TO_LIST:
			addToMyDish(selectedDish);
			refreshPages();
			break;
		case REMOVE_FROM_LIST:
			removeFromMyDish(selectedDish);
			refreshPages();
			break;
		case SET_AMOUNT_LIST:
			// The picker allows 0 to 99; 0 removes the dish from the stored list instead of
			// setting a count.
			NumberPickerBuilder npb = new NumberPickerBuilder()
					.setFragmentManager(getFragmentManager()).setMaxNumber(99)
					.setMinNumber(0).setPlusMinusVisibility(View.INVISIBLE)
					.setDecimalVisibility(View.INVISIBLE)
					.setLabelText("Set Dish Amount")
					.setStyleResId(R.style.BetterPickersDialogFragment_Light)
					.addNumberPickerDialogHandler(
							new NumberPickerDialogFragment.NumberPickerDialogHandler() {

								@Override
								public void onDialogNumberSet(
										int reference,
										int number,
										double decimal,
										boolean isNegative,
										double fullNumber) {
									// Searches the my-list page's in-memory array for the selected
									// dish; a positive number updates that entry, redraws its row
									// and persists the count.
									for (Dish d : MyDishInstance.Dishes) {
										if (d.Id == selectedDish.Id) {
											if (number > 0) {
												d.count = number;
												mAdapter.updateView(selectedView,
														d);
												mAdapter.notifyDataSetChanged();
												setDishQuantity(d);
											} else {
												removeFromMyDish(d);
											}
											refreshPages();
										}
									}
								}
							});
			npb.show();
			break;
		default:
			return super.onContextItemSelected(item);
		}
		// Handled here, so no other page runs it with its own selected dish.
		return true;
	}

	/**
	 * The my-list page reloads from preferences first, then the host refreshes the pages, so
	 * counts and Add/Remove choices reflect the saved list.
	 */
	private void refreshPages() {
		if (MyDishInstance != null) {
			MyDishInstance.UpdateList();
		}
		if (restaurantMenu != null) {
			restaurantMenu.requestPageUpdate();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Only long presses on this fragment's list view get items.
		if (mlistView.getId() == v.getId()) {
			AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
			selectedDish = (Dish) mlistView.getItemAtPosition(acmi.position);
			selectedView = acmi.targetView;
			// Membership is judged against the my-list page's in-memory array, not preferences;
			// without a registered my-list page or its array, only Add is offered.
			if (MyDishInstance != null && MyDishInstance.Dishes != null) {
				List<Dish> list = Arrays.asList(MyDishInstance.Dishes);
				if (!ListTools.contains(list, new IPredicate<Dish>() {

					@Override
					public boolean is(Dish other) {
						return (other.Id == selectedDish.Id);
					}

				})) {
					menu.add(0, ADD_TO_LIST, 0, Text.t(getActivity(),R.string.add_to_my_list));
				} else {
					menu.add(0, REMOVE_FROM_LIST, 0,
							 Text.t(getActivity(),R.string.remove_from_my_list));
					// Quantity editing is offered only on the my-list page, where the handler
					// updates its in-memory array.
					if (isMyDishes) {
						menu.add(0, SET_AMOUNT_LIST, 0, Text.t(getActivity(),R.string.set_quantity));
					}
				}
			} else {
				menu.add(0, ADD_TO_LIST, 0, Text.t(getActivity(),R.string.add_to_my_list));
			}

		}
	}

	public void UpdateList() {
		// Skipped until onCreateView has found the views this touches. The my-list page reloads
		// what the other pages saved.
		if (isCreated) {
			if (isMyDishes)
				Dishes = loadMyList(getActivity(), restaurantMenu.getRestaurantID());
			populateList();
			refreshDishTotal();
		}
	}
	/**
	 * Counts each dish at least once: costs 4.5 with count 2 and 3.0 with count 0 give 4.5*2 +
	 * 3.0*1 = 12.0 and itemCount 3, shown as "3 items"; one dish gives "1 item". On a menu page it
	 * delegates to the my-list instance.
	 */
	public void refreshDishTotal(){
		if (isMyDishes){
			double total_cost = 0;
			int itemCount = 0;
			for (Dish d : Dishes) {
				int quantity = Math.max(1, d.count);
				total_cost += d.Cost * quantity;
				itemCount+=quantity;
			}
			vTotal.setText(Currency.getPrice(total_cost, restaurantMenu.getCurrency()));
			vItem.setText(new StringBuilder(
					String.valueOf(itemCount)).append(" ").append(
							 Text.t(getActivity(),itemCount>1?R.string.items
							 :R.string.item)).toString());
		}
		else if(MyDishInstance!=null){
			MyDishInstance.refreshDishTotal();
		}
	}

	/**
	 * Builds a new adapter over Dishes on every call; the my-list page also shows the total bar
	 * and recomputes the totals.
	 */
	public void populateList() {

		if (isMyDishes) {
			vDishTotal.setVisibility(View.VISIBLE);
			vTotalTitle.setText(new StringBuilder(String.valueOf(Text.t(getActivity(),R.string.total))).append(":")
					.toString());
			refreshDishTotal();
		}
		mlistView
				.setAdapter(mAdapter = new DishAdapter(getActivity(), Dishes,
						true).setIsMyDishAdapter(isMyDishes)
						.setAddAmendBasketClickListener(
								changeAmountItemClickListener = new AdapterView.OnItemClickListener() {

									@Override
									public void onItemClick(AdapterView<?> parent,
											View view, int position, long id) {
										// Dish, position and list view are captured as finals so
										// the picker callback can use them after this method
										// returns.
										final Dish dish = (Dish) mAdapter
												.getItem(position);
										final int pos = position;
										final ListView list = mlistView;
										NumberPickerBuilder npb = new NumberPickerBuilder()
												.setFragmentManager(
														getFragmentManager())
												.setMaxNumber(99)
												.setMinNumber(0)
												.setPlusMinusVisibility(
														View.INVISIBLE)
												.setDecimalVisibility(
														View.INVISIBLE)
												.setLabelText(
														"Set Dish Amount")
												.setStyleResId(
														R.style.BetterPickersDialogFragment_Light)
												.addNumberPickerDialogHandler(
														new NumberPickerDialogFragment.NumberPickerDialogHandler() {

															@Override
															public void onDialogNumberSet(
																	int reference,
																	int number,
																	double decimal,
																	boolean isNegative,
																	double fullNumber) {
																// A positive number sets the count, redraws that row
																// and saves it; 0 removes the dish from the stored
																// list. Either way all pages are refreshed.
																if (number > 0) {
																	dish.count = number;
																	mAdapter.update(
																			list,
																			pos);
																	mAdapter.notifyDataSetChanged();
																	setDishQuantity(dish);
																} else {
																	removeFromMyDish(dish);
																}
																refreshPages();
															}
														});
										npb.show();
									}

								}));
	}

	/**
	 * Sets fixed values on the dish's Commonalities, NewCommonalities and InFridge fields.
	 */
	private void setupDish(Dish dish) {
		dish.Commonalities = 3;
		dish.NewCommonalities = 1;
		dish.InFridge = true;
	}

}
