/*
 * Shows a list screen whose PromotionAdapter is given a new, empty promotion list; this class adds
 * no items and handles no taps.
 */
package com.elderex.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elderex.adapters.PromotionAdapter;
import com.elderex.android.R;
import com.elderex.library.Promotion;

import java.util.ArrayList;
import java.util.List;

public class MyVouchersFragment extends Fragment
{
	public static MyVouchersFragment newInstance(int position)
	{
		return new MyVouchersFragment();
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) 
    {            
        // Inflate the layout for this fragment
    	View mRoot = inflater.inflate(R.layout.layout_listview, container, false);  

        // Created empty and never filled here, so the adapter shows no rows.
        final List<Promotion> items = new ArrayList<Promotion>();
        ListView mlistView = (ListView)mRoot.findViewById(R.id.lv_transfers);
        mlistView.setAdapter(new PromotionAdapter(getActivity(),items));
        
		return mRoot;
	}
}
