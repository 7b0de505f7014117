/*
 * Shows a user's followers and following lists as two swipeable tabs, with an action-bar search
 * that swaps a separate search list in over the tabs. onCreate reads the name, user id and
 * starting tab from the launch intent extras. It falls back to the saved state only when there are
 * no extras, then builds the pager, whose adapter creates one list fragment per tab. Query text
 * from the search view goes through setFilterString: while isSearching is set it reaches the
 * search fragment, otherwise both tab fragments. attachSearchFragment and detachSearchFragment
 * switch isSearching and the action-bar state together, and both need onCreateOptionsMenu to have
 * stored the menu items and search view first.
 */
package com.elderex.android;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.SearchView;

import com.elderex.controls.PagerSlidingTabStrip;
import com.elderex.fragments.FollowFragment;
import com.elderex.fragments.ImportContactFragment;
import com.elderex.library.UserData;
import com.elderex.media.SystemBarTintManager;
import com.elderex.media.Text;
import com.elderex.tools.AndroidMenu;
import com.elderex.tools.Contact;
import com.elderex.tools.ValueConverter;

public class PeopleActivity extends FragmentActivity {

	private String mName = "";
	private String mUserId = "";
	private PeoplePageAdapter mPageAdapter;
    /**
     * Index of the tab to open first, 0 for followers and 1 for following; it is passed to
     * setCurrentItem and written back to the saved state as one of the two tab keys.
     */
    private int ForceTab = 0;
    private FollowFragment searchPeopleFragment;
    /**
     * True while the search fragment replaces the main content; it decides where setFilterString
     * sends text, what the home button does and what onBackPressed undoes first.
     */
    private boolean isSearching = false;
    private boolean isImporting = false;

    /**
     * Stays null until onCreateOptionsMenu stores it; the add-icon badge updates are given this
     * reference.
     */
    private Menu mMenu;
    private MenuItem searchMenuItem;
    private MenuItem addMenuItem;
    private SearchView searchView;

	public PeoplePageAdapter getmPageAdapter() {
		return mPageAdapter;
	}


	/**
	 * Sets the add-icon badge from the recommend_friends preference, which counts as on when
	 * unset: on shows the number of unseen new users, off shows 0. Unlike onResume, it does not
	 * check whether the shown profile is the signed-in user's.
	 */
	public void updateAddNotification(){
		boolean sugg = PreferenceManager.getDefaultSharedPreferences(ElderexApplication.getInstance()).getBoolean("recommend_friends", true);
		if (sugg){
			//Show friend suggestions
			AndroidMenu.setAddIconNotification(mMenu, Contact.getUnseenCount(UserData.getNewUsers()));		
		}else{
			//Hide all friend suggestions
			AndroidMenu.setAddIconNotification(mMenu, 0);
		}
	}
	
    /**
     * Starts this screen for a profile; the name and id both end up in the intent extras under the
     * keys onCreate reads. A tab argument is used as a key with the value "true", so passing
     * PEOPLE_TAB_FOLLOWING opens the following tab, because onCreate only tests whether the key is
     * present.
     */
    public static void Launch(Context context, String userName, String userId, String Tab){
 
    	Intent intent = new Intent(context, PeopleActivity.class);
    	Bundle args = new Bundle();
    	intent.putExtra("Profile_Data_Name", userName);
    	System.out.println("ATTT " + userId);
    	args.putString("Profile_Data_id", userId);
    	if (Tab != null && Tab != ""){
    		args.putString(Tab, "true");
    	}
    	intent.putExtras(args);
    	context.startActivity(intent);
    }

    /**
     * Saves the profile and the forced tab under the same keys Launch uses, so onCreate reads both
     * sources the same way; these values are only read when the intent carries no extras.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle){
    	if (bundle != null){
    		bundle.putString("Profile_Data_Name", mName);
    		bundle.putString("Profile_Data_id", mUserId);
    		if (ForceTab == 0)
    			bundle.putString("PEOPLE_TAB_FOLLOWERS", "true");
    		if (ForceTab == 1)
    			bundle.putString("PEOPLE_TAB_FOLLOWING", "true");
    	}
    }
	
	/**
	 * Fades out on the way out, matching the fade that onCreate sets on the way in.
	 */
	@Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// The incoming fade is set before the content is built.
    	overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tabbed);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	        SystemBarTintManager mTint = new SystemBarTintManager(this);
	        mTint.setStatusBarTintEnabled(true);
	        mTint.setStatusBarTintColor(this.getResources().getColor(R.color.neebbletheme_color));
        }
        
    	Bundle bundle = getIntent().getExtras();
    	// Intent extras win: the saved state is used only when the intent has no extras, so a
    	// recreated activity normally reads its original launch values again.
    	bundle = bundle == null ? savedInstanceState : bundle;

    	if (bundle != null){
    		if (bundle.containsKey("Profile_Data_Name"))
    			mName = bundle.getString("Profile_Data_Name", "");
    		if (bundle.containsKey("Profile_Data_id"))
    			mUserId = bundle.getString("Profile_Data_id", "");
    		// If both tab keys are present, the following tab wins because it is checked last.
    		if (bundle.containsKey("PEOPLE_TAB_FOLLOWERS"))
    			ForceTab = 0;
    		if (bundle.containsKey("PEOPLE_TAB_FOLLOWING"))
    			ForceTab = 1;
    	}

    	getActionBar().setIcon(R.drawable.ic_squirrel_light);
    	
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // The adapter is kept in mPageAdapter so setFilterString can reach the tab fragments
        // later.
        pager.setAdapter(mPageAdapter = new PeoplePageAdapter(getSupportFragmentManager()));

        int pageMargin = (int) ValueConverter.getPixelFromDp(this, 1f);
        pager.setPageMargin(pageMargin);
        pager.setPageMarginDrawable(R.color.whitechalk);
        // Opens on the tab chosen by ForceTab: 0 is followers and 1 is following.
        pager.setCurrentItem(ForceTab);
        
        // Converts 4 dp to pixels for the screen density, for example 8 px at density 2.0; this
        // replaces the page margin set above.
        pageMargin = (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 4f, getResources()
                .getDisplayMetrics());
        pager.setPageMargin(pageMargin);
        
        FollowFragment.OnBackPressedListener backListener = new FollowFragment.OnBackPressedListener(){

			@Override
			public void OnBackPressed() {			
			}
        	
        };
        // The search list is built once for the shown user and reused each time search mode is
        // entered; its back listener does nothing.
        searchPeopleFragment = FollowFragment.newSearchInstance(mUserId);
        searchPeopleFragment.setOnBackPressedListener(backListener);
        
        tabs.setViewPager(pager);
        tabs.setOnPageChangeListener(new PageChangeListener(this));
        getActionBar().setTitle(mName); 
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }
        
    public class PageChangeListener implements ViewPager.OnPageChangeListener{

    	private Activity context;
    	
    	public PageChangeListener(Activity context){
    		this.context = context;
    	}
    	
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int indx) {
		}
    	
    }
    
    @Override
    protected void onResume(){
        super.onResume(); 
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean sugg = prefs.getBoolean("recommend_friends", true);
		if (sugg){
			if (mUserId != null && mUserId.equals(UserData.getUser().userid))
				AndroidMenu.setAddIconNotification(mMenu, Contact.getUnseenCount(UserData.getNewUsers()));
			else
				//Hide all friend suggestions
				AndroidMenu.setAddIconNotification(mMenu, 0);
		}else{
			//Hide all friend suggestions
			AndroidMenu.setAddIconNotification(mMenu, 0);
		}
    }

    /**
     * Supplies the two tabs and records each fragment it creates by position, so getFragment can
     * hand them to setFilterString.
     */
    public class PeoplePageAdapter extends FragmentPagerAdapter {
        /**
         * Tab title resources by position; the count of 2 returned by getCount must match this
         * array's length.
         */
        int[] Headers = new int[] { 
                R.string.followers,
                R.string.following
            };
        
        /**
         * Maps position to fragment: getItem fills it and destroyItem empties it, so it holds only
         * pages the pager currently keeps.
         */
        private SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
        
        public PeoplePageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override 
        public CharSequence getPageTitle (int position) {
        		return getResources().getString(Headers[position]);
        }
        
        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int idx) {

        	Fragment fragment;
        	switch (idx){
		        case 0: { // Followers
		        	fragment = FollowFragment.newInstance(mUserId, mName, true); 
		        	break;
		        }
		        default: { // Following
		        	fragment = FollowFragment.newInstance(mUserId, mName, false);  
		        	break;
		        }
        	}
            
            registeredFragments.put(idx, fragment);
            return registeredFragments.get(idx);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        	registeredFragments.remove(position);
        	super.destroyItem(container, position, object);
        }
        @SuppressWarnings("unchecked")
        public <T extends FollowFragment> T getFragment(int position){
            return (T) registeredFragments.get(position);
        }        
    }

    
    @Override
    public void onBackPressed(){	
   		if (isImporting)
			detachImportFragment();
    	else if (isSearching){
    		detachSearchFragment();
    	}
    	
    	super.onBackPressed();
    }

    /**
     * Replaces main_content with the search list and records the change on the back stack, so the
     * next back press removes it. It then sets isSearching, retitles the bar, hides the add item
     * and expands the search view, using the menu references that onCreateOptionsMenu stored.
     */
    private void attachSearchFragment()
    {
    	
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction().replace(R.id.main_content, searchPeopleFragment).addToBackStack("").commit();  
        isSearching = true;
     	getActionBar().setTitle(Text.t(this, R.string.search) + "..."); 
     	
     	addMenuItem.setVisible(false);
     	searchMenuItem.expandActionView();
     	searchView.setIconified(false);  
     	
     	// Closing the search view while searching goes through onBackPressed, so the fragment is
     	// popped and the action bar restored along the same path.
     	searchView.setOnCloseListener(new android.widget.SearchView.OnCloseListener()
     	{

			@Override
			public boolean onClose() {
				if (isSearching)
					forceBackPressed();
				return false;
			}     		
     	});
     	
 		
 		// The hint is wrapped in a font tag so it draws in light grey; detachSearchFragment puts
 		// back the shorter search hint.
 		searchView.setQueryHint(Html.fromHtml("<font color = #dddddd>" + Text.t(this, R.string.search_for_users) + "</font>"));
    }
    
    /**
     * Leaves search mode, popping the search fragment, before opening the import screen. The
     * listener clears the import flag when Invite is called.
     */
    public void attachImportFragment()
    {
    	// detachSearchFragment runs even when search was not open, so the title, add item and
    	// search view are reset in both cases.
    	if (isSearching)
    		getSupportFragmentManager().popBackStack();
    	detachSearchFragment();

    	ImportContactFragment.InviteContactsListener listener = new ImportContactFragment.InviteContactsListener() {
			@Override
			public void Invite() {
				detachImportFragment();
			}
    	};
    	ImportUsersActivity.Launch(this, listener);
    }
    
    /**
     * Lets the search view's close listener reuse the full back handling.
     */
    private void forceBackPressed()
    {
    	onBackPressed();
    }
    
    /**
     * Restores the non-search action bar: the profile name as title, the add item shown, the
     * search view collapsed and the plain hint. It leaves the back stack alone; onBackPressed pops
     * it through the base class and attachImportFragment pops it directly.
     */
    private void detachSearchFragment()
    {
    	isSearching = false;
    	getActionBar().setTitle(mName); 
     	addMenuItem.setVisible(true);
     	searchView.setIconified(true);
     	searchMenuItem.collapseActionView();
     	searchView.setQueryHint(Html.fromHtml("<font color = #dddddd>" + Text.t(this, R.string.search) + "</font>"));
    }
    
    private void detachImportFragment()
    {
    	isImporting = false;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
	        case android.R.id.home:
	    		// While searching, home acts as back, so only the search list is dismissed instead
	    		// of the whole screen.
	    		if (!this.isSearching)
	    			finish();
	    		else
	    			onBackPressed();
	            return true;
	        // MENU_ADD is the same id onCreateOptionsMenu looks up for addMenuItem.
	        case AndroidMenu.MENU_ADD:
	        		// Enters search mode, then still passes the item on to the base class.
	        		attachSearchFragment();
	        	return super.onOptionsItemSelected(item);
	        default:
	            return super.onOptionsItemSelected(item);
        }
    }
   
   
   
    
    /**
     * Routes query text: in search mode only the search list gets it, otherwise each of the
     * adapter's getCount() tab fragments gets it through the registered map.
     */
    public void setFilterString(String filterString){
    	if (isSearching){
    		   if (searchPeopleFragment != null)
    			   searchPeopleFragment.updateSearch(filterString);
    	}else{
	    	if (mPageAdapter != null){
				for(int i = 0; i < mPageAdapter.getCount(); i++){
					FollowFragment fragment = mPageAdapter.getFragment(i);
					fragment.updateSearch(filterString);
		        }
	    	}
    	}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	
    	// Stores the menu, search item and search view that the search-mode methods and badge
    	// updates use later.
    	mMenu = menu;
        getMenuInflater().inflate(R.menu.neeble, menu);
        
    	SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
     	searchMenuItem = menu.findItem(R.id.search);
       	searchView = (SearchView) searchMenuItem.getActionView();
      	searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
     	searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      	searchView.setIconifiedByDefault(true);
    	searchView.setQueryHint(Html.fromHtml("<font color = #dddddd>" + Text.t(this, R.string.search) + "</font>"));
    	searchView.setOnQueryTextListener(
    		new SearchView.OnQueryTextListener()
    		{
				@Override
				public boolean onQueryTextChange(String query) {
					
					// In search mode a non-empty change is ignored, so typing "an" does nothing
					// until submit, while clearing the text still resets the filter. Outside
					// search mode every keystroke filters both tabs. Returning false keeps the
					// search view's default handling.
					if (isSearching && !query.isEmpty())
						return false;
					setFilterString(query);
					return false;
				}
				@Override
				public boolean onQueryTextSubmit(String query) {
					// Submit only filters in search mode; outside it, the text has already been
					// applied on each change.
					if (isSearching)
						setFilterString(query);
					return false;
				}
    		});
        
    	AndroidMenu.OverrideSearchIcon(searchView);
    	
    	// The add icon and addMenuItem are set up only when the shown profile is the signed-in
    	// user's own.
    	if (mUserId.equals(UserData.getUser().userid)){

        	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    		boolean sugg = prefs.getBoolean("recommend_friends", true);
    		if (sugg){
    			if (mUserId != null && mUserId.equals(UserData.getUser().userid))
    				AndroidMenu.createAddIcon(this, mMenu, 3, Contact.getUnseenCount(UserData.getNewUsers()));
    			else
    				AndroidMenu.createAddIcon(this, mMenu, 3, 0);
    		}else{
				//Hide all friend suggestions
    			AndroidMenu.createAddIcon(this, mMenu, 3, 0);
    		}
    		addMenuItem = menu.findItem(AndroidMenu.MENU_ADD);
    	}    	    	
        
        return super.onCreateOptionsMenu(menu);
    }
    
}
