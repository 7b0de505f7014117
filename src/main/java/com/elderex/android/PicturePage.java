/*
 * Hosts the caption screen for a picture, whose content is a CaptionFragment declared in the
 * layout. onCreate reads read-only and view-only flags and a default-image value from the intent
 * extras, or from the saved state when there are no extras. It uses these to choose between a
 * full-screen window with no title and a tinted status bar. The activity forwards its start and
 * stop to the fragment, so the fragment must be found in onCreate before those run.
 */
package com.elderex.android;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.elderex.fragments.CaptionFragment;
import com.elderex.media.SystemBarTintManager;

public class PicturePage extends FragmentActivity {
	public static Bitmap Image;
	public static String imgUrl;
	public static int pos;
	public static int total;
    private CaptionFragment mFragment;

    private boolean mReadOnly;
    private boolean mViewOnly;
    private String mCrumbYn;
	/**
	 * Each flag is saved only when true, under the keys that onCreate tests with containsKey, so a
	 * false flag is simply absent.
	 */
	@Override
    public void onSaveInstanceState(Bundle bundle){
    	super.onSaveInstanceState(bundle);
    	if (bundle != null){
    		if (mReadOnly)
    			bundle.putString("PICTURECAPTION_REQ_READONLY", "true");
    		if (mViewOnly)
    			bundle.putString("PICTURECAPTION_REQ_VIEWONLY", "true");
    		bundle.putString("Data_IMAGEDEFAULT", mCrumbYn);
    	}
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle bundle = getIntent().getExtras();
    	bundle = bundle == null ? savedInstanceState : bundle;

    	if (bundle != null){
    		if (bundle.containsKey("PICTURECAPTION_REQ_READONLY"))
    			mReadOnly = (bundle.getString("PICTURECAPTION_REQ_READONLY", "") != "");
			if (bundle.containsKey("PICTURECAPTION_REQ_VIEWONLY"))
				mViewOnly = (bundle.getString("PICTURECAPTION_REQ_VIEWONLY", "") != "");
    		if (bundle.containsKey("Data_IMAGEDEFAULT"))
    			mCrumbYn = bundle.getString("Data_IMAGEDEFAULT", "");
    	}

        // requestWindowFeature must be called before setContentView, which is why the window setup
        // runs ahead of the layout below.
        if (mViewOnly || mReadOnly){
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	}else{
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		        SystemBarTintManager mTint = new SystemBarTintManager(this);
		        mTint.setStatusBarTintEnabled(true);
		        mTint.setStatusBarTintColor(this.getResources().getColor(R.color.neebbletheme_color));
	        }
    	}
        
        // Lets the page rotate to any orientation the sensor reports, including reverse portrait
        // and reverse landscape.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		
        this.setContentView(R.layout.activity_picture_page);
        // getActionBar returns null when the title bar was removed above, so every action-bar call
        // is guarded.
        if (this.getActionBar() != null){
           	getActionBar().setIcon(R.drawable.ic_squirrel_light);
        	ColorDrawable dc = new ColorDrawable(this.getResources().getColor(R.color.orangetheme));
            this.getActionBar().setBackgroundDrawable(dc);
            this.getActionBar().setTitle(this.getResources().getString(R.string.set_caption));
        }
        
        // Caption fragment declared in the layout
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragment exists only after setContentView has inflated the layout; onStart and
        // onStop depend on this field.
        mFragment = (CaptionFragment) fragmentManager.findFragmentById(R.id.main_content);
        
        if (this.getActionBar() != null)
        	getActionBar().setDisplayHomeAsUpEnabled(true);
     
    }    
    
	@Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);

        return true;
    }
	
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean defReturn = false;

        switch (item.getItemId()) {
	        case android.R.id.home:
	        	finish();
	        	defReturn = true;
	        	break;
            default:
            	defReturn = super.onOptionsItemSelected(item);
        }

        return defReturn;
    }
    
    
    @Override
    protected void onStart() {
       super.onStart();
       
       // The fragment's onStart is called by hand after the activity's own start.
       mFragment.onStart();
    }

    @Override
    protected void onStop() {
       // The fragment is stopped before the activity, the reverse of the start order.
       mFragment.onStop();
       super.onStop();
    }

}
