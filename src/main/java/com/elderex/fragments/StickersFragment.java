/*
 * One page of a sticker grid that holds up to eight stickers. setStickers copies the page's slice
 * out of the full list, and it must be called before onCreateView, because init hands that slice
 * to StickersAdapter. The adapter gets ConversationActivity.instance as its context.
 */
package com.elderex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.elderex.adapters.StickersAdapter;
import com.elderex.android.ConversationActivity;
import com.elderex.android.R;
import com.elderex.library.Sticker;

import java.util.ArrayList;

public class StickersFragment extends Fragment {

	private GridView gv_stickers;
	private View view;
	private Context context;
	private StickersAdapter stickeradapter;
	ArrayList<Sticker> stickerObjects;
	int position;
	public void setStickers(ArrayList<Sticker> stickerObjects, int pos) {
		this.stickerObjects = new ArrayList<Sticker>();
		this.position = pos;
		// Page pos covers indices pos*8 up to pos*8+7, stopping at the list end; with 20 stickers,
		// page 2 holds indices 16 to 19, so four stickers.
		for(int i = pos * 8; i < (pos+1) *8 && i < stickerObjects.size(); i++) {
		    this.stickerObjects.add(stickerObjects.get(i));		
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		context = getActivity();
		view = inflater.inflate(R.layout.frag_stickers, container, false);
		init(view);
		setUpListeners();
		return view;
	}

	private void init(View view) {

		gv_stickers = (GridView) view.findViewById(R.id.gv_stickers);
		
		stickeradapter = new StickersAdapter(ConversationActivity.instance,stickerObjects);
		gv_stickers.setAdapter(stickeradapter);
		
	}

	private void setUpListeners() {

	}

}
