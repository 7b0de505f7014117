/*
 * Opens the item page for a tapped promotion, handing the promotion over through static
 * VoucherFragment.promotion and its ID in the bundle under VOUCHERID. The restaurant id comes from
 * saved state when present, otherwise from the arguments, and stays -1 if neither supplies it.
 */
package com.elderex.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elderex.adapters.PromotionAdapter;
import com.elderex.android.ItemPage;
import com.elderex.android.R;
import com.elderex.library.Promotion;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the promotions given to newInstance. They are held only in a field, so a fragment
 * recreated by the system, or made with new, starts with no items.
 */
public class PromotionsFragment extends Fragment 
{
	/**
	 * Key used for both the arguments bundle and the saved state.
	 */
	public static String RESTAURANTID = "RESTAURANTID";
	/**
	 * -1 means no restaurant id was found.
	 */
	private int RestaurantId = -1;
	private List <Promotion> items = new ArrayList<Promotion>();
	
	public class ItemClickListener implements AdapterView.OnItemClickListener 
	{
		Context context;
		
		public ItemClickListener( Context context) 
		{
			this.context = context;
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int idx, long id) 
		{
			Intent i = new Intent(context, ItemPage.class);

			Bundle b = new Bundle();
	        // idx indexes items, the same list the adapter was built from.
	        b.putInt("VOUCHERID", items.get(idx).ID);
	        VoucherFragment.promotion = items.get(idx);
	        i.putExtras(b);
	        
			context.startActivity(i);	
		}
	}
	
    public static PromotionsFragment newInstance(String rid,List<Promotion> promo) 
    {
    	PromotionsFragment f = new PromotionsFragment();
    	Bundle args = new Bundle();
        args.putString(RESTAURANTID, rid);
        f.setArguments(args);
        // Assigns the caller's list itself, so later changes the caller makes to it show in this
        // fragment.
        f.items = promo;
        return f;    	
    }
    
    @Override
	public void onSaveInstanceState(Bundle outstate)
	{
		if(outstate != null)
		{
			outstate.putInt(RESTAURANTID, RestaurantId);
		}	
	}
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) 
    {            
        // Inflate the layout for this fragment
    	View root = inflater.inflate(R.layout.layout_listview, container, false);               
    	ListView mlistView = (ListView)root.findViewById(R.id.lv_transfers);
    	mlistView.setAdapter(new PromotionAdapter(getActivity(), items));   

        if(savedInstanceState != null)
        {
        	// Saved state takes precedence over the arguments; -1 is the fallback when the key is
        	// missing.
        	RestaurantId = savedInstanceState.getInt(RESTAURANTID, -1);  
        }
        else if(getArguments() != null)
        {
        	RestaurantId = getArguments().getInt(RESTAURANTID, -1);
        }
        
        mlistView.setOnItemClickListener(new ItemClickListener(getActivity()));
    	
    	return root;
    }
}
