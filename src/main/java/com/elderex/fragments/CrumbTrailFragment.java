/*
 * Shows a pull-to-refresh list of the current user's crumbs, with CrumbHelper owning the loading
 * and the adapter. onCreateView builds the helper and binds the list. onResume asks for new crumbs
 * and shows the refreshing header. All scroll events pass through one listener, which first drives
 * paging and then forwards to an optional listener from the host. The tab height sets the list
 * offsets, and Progress fades the list header as HomeActivity reports a transition.
 */
package com.elderex.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elderex.adapters.CrumbAdapter;
import com.elderex.android.HomeActivity;
import com.elderex.android.R;
import com.elderex.library.APIListener;
import com.elderex.library.Crumb;
import com.elderex.library.RResponse;
import com.elderex.library.RestAPI;
import com.elderex.library.User;
import com.elderex.library.UserData;
import com.elderex.tools.CrumbHelper;

import eu.erikw.PullToRefreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrumbTrailFragment extends HomeFragment implements HomeActivity.OnProgressListener {
	
	private CrumbHelper crumbHelper;
	private PullToRefreshListView mCrumbList;
	private CrumbAdapter mAdapter;
	private boolean isPopulated;
	private View root;
	private boolean setAdapter;
	/**
	 * The list takes only one scroll listener, so this one fans out: paging first, then the host's
	 * listener.
	 */
	private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if(subScrollListener != null) subScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			if(homeScrollListener != null){
				homeScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
		}
		
	};
	
	private AbsListView.OnScrollListener homeScrollListener;
	/**
	 * Item count at the last "load more" request; it keeps one list size from asking twice.
	 */
	private int totalItems = 0;
	private final AbsListView.OnScrollListener subScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
			if(totalItemCount >= 1) {
				// Fires when the last visible row reaches one before the end: first 15 plus 4
				// visible is 19, total 20, so more crumbs are requested and totalItems becomes 20.
				// Later scrolls ask again only after the list grows.
				if(firstVisibleItem+visibleItemCount == totalItemCount-1 && totalItems != totalItemCount){
					crumbHelper.GetMoreCrumbs();
					totalItems = totalItemCount;
				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
		}
		
	};
	private int _tabHeight = 0;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.layout_refreshable_listview, container, false);
		mCrumbList = ((PullToRefreshListView)root.findViewById(R.id.lv_transfers));
		
		crumbHelper = new CrumbHelper(System.currentTimeMillis(), 0, getActivity(), root, mCrumbList, UserData.getUser());
		
		mCrumbList.setOnScrollListener(scrollListener);
		mCrumbList.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
				public void onRefresh() {
					// A pull asks the helper for new crumbs with the same false flag as the first
					// load.
					crumbHelper.getNewCrumbs(false);
				}
			});
		mCrumbList.setAdapter(mAdapter = crumbHelper.getAdapter());
	
		Log.i("elderex", "CrumbTrailFragment onCreateView end");
		
		return root;
	}
	
	@Override
	public void onResume() {
		super.onResume();

		if(mAdapter != null) mAdapter.notifyDataSetChanged();
		
		if(mCrumbList != null){
			mCrumbList.setTopOffset(_tabHeight);
			mCrumbList.setHeaderOffset(_tabHeight);
			
			// The first resume loads with false and marks the list populated; later resumes pass
			// true. Either way, the header is then put in the refreshing state.
			if(isPopulated){
				crumbHelper.getNewCrumbs(true);
			}else{
				crumbHelper.getNewCrumbs(false);
				mCrumbList.setOnScrollListener(scrollListener);
				isPopulated = true;
			}
			mCrumbList.setState(PullToRefreshListView.State.REFRESHING);
		}	
	}
	
	@SuppressWarnings("unused")
	private void getCrumbs(final Boolean isRefresh) {
		System.out.println("CRUMB "+(User.self==null));
		if(User.self != null)
			System.out.println("CRUMB "+User.self.userid);
		
			new RestAPI(getActivity()).Get_Crumb( 
				User.self, 0, 0, new APIListener() 
					{
						@Override
						public void APICallback(RResponse responce) 
						{
							final ArrayList<Crumb> crumbs = new ArrayList<Crumb>();
							// A bad element is skipped on its own; an unparsable array leaves the
							// list empty, so the no-content view shows.
							try {
								JSONArray ja = new JSONArray(responce.Responce);
								 for(int i = 0 ; i<ja.length(); i++)
								 {
									 try
									 {
										 Crumb c = Crumb.jsonToCrumb((JSONObject)ja.get(i));
										 crumbs.add(c);
									 }
									 catch(Exception e)
									 {
										 e.printStackTrace();
									 }
								 }
							} 
							catch (JSONException e) 
							{	
								e.printStackTrace();
							}
							
							// Views are touched only while the fragment is still attached to an
							// activity.
							if(getActivity() != null)
							{
								mCrumbList.setAdapter(mAdapter = new CrumbAdapter(getActivity(), crumbs));
								mCrumbList.setSelector(R.drawable.transparent);
								setNoContent(root, crumbs.size() == 0, -1, -1, -1);
								mCrumbList.setOnScrollListener(scrollListener);
								
								// The refresh spinner is stopped and the tab offset applied only
								// for refreshes or when setAdapter was set; the flag is then
								// cleared.
								if(isRefresh || setAdapter){
									mCrumbList.onRefreshComplete();
									mAdapter.setOffset(mCrumbList, _tabHeight);
									if(setAdapter) setAdapter = false;
								}
								
								isPopulated = true;
							}
						}
					});
		}
	
	/**
	 * Only one host listener is kept; a new call replaces the old one.
	 */
	public void addOnScrollListener(AbsListView.OnScrollListener l){
		homeScrollListener = l;
		if(mCrumbList != null){
			mCrumbList.setOnScrollListener(scrollListener);
		}
	}
	
	@Override
	public void setListViewSize(int tabheight){
		// Stored so that onResume applies it again if the list does not exist yet.
		_tabHeight = tabheight;
		if(mCrumbList != null){
			mCrumbList.setTopOffset(_tabHeight);
			mCrumbList.setHeaderOffset (tabheight);
		}	
	}
	
	private void setNoContent(View view, boolean setVisible, int resId, int headerTextID, int footerTextID){
		RelativeLayout mLayout = (RelativeLayout)view.findViewById(android.R.id.empty);
		TextView header = ((TextView) view.findViewById(R.id.tv_no_content_header));
		TextView footer = ((TextView) view.findViewById(R.id.tv_no_content_footer));
		ImageView siv = ((ImageView) view.findViewById(R.id.siv_no_content_image));
		
		// -1 leaves the layout's own image or text in place.
		if(resId != -1) siv.setImageResource(resId);
		if(headerTextID != -1) header.setText(headerTextID);
		if(footerTextID != -1) footer.setText(footerTextID);
		mLayout.setVisibility(setVisible ? View.VISIBLE : View.GONE);
	}

	@Override
	public void Progress(float zoom, int _direction) {
		if(mCrumbList != null && mCrumbList.getHeaderView() != null){
			float alpha = 0;
		
			// Direction 0 fades the header in with zoom, any other value fades it out.
			if(_direction == 0) alpha = zoom;
			else alpha = 1 - zoom;
			
			// The lower half of the range keeps the header hidden, and the upper half maps to
			// 0..1: zoom 0.75 with direction 0 gives 0.5, with direction 1 gives 0.25 and thus 0.
			if(alpha < 0.5f){
				alpha = 0;
			}else{
				alpha = (alpha - 0.5f) * 2;
			}
			
			mCrumbList.getHeaderView().setAlpha(alpha);
		}			
	}
}
