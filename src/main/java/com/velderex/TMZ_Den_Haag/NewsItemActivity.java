/*
 * Runs the news tab as a master list fragment in the master frame. On extra-large screens a
 * DetailsFragment also sits in a side frame. Selecting an item either updates that side fragment
 * or pushes a new DetailsFragment onto the master stack through the inherited pushFragment. The
 * back key first steps back inside an image shown in the detail WebView, then lets the superclass
 * handle back while more than one fragment tag is recorded. Otherwise it asks before closing.
 */
package com.velderex.TMZ_Den_Haag;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import utils.FragmentNavigationActivity;

public class NewsItemActivity extends FragmentNavigationActivity implements NewsItemFragment.OnNewsItemSelectedListener {

	private FrameLayout _masterFrameLayout;
	private FrameLayout _detailFrameLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sub_activity);

		_masterFrameLayout = (FrameLayout)findViewById(R.id.master_frame_layout);
		// The size bits of screenLayout are 1 to 4, and only extra-large (4) has this bit. Large
		// gives 3 & 4 = 0, while extra-large gives 4 & 4 = 4.
		if ( (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) > 0 ) {
			_detailFrameLayout = (FrameLayout)findViewById(R.id.detail_frame_layout); 
		}
		
		// Fragments are created only on a fresh start; a restored activity keeps its existing
		// ones.
		if (savedInstanceState == null) {
			createFragment();
		}
	}

	public void createFragment() {
		// Resets the inherited navigation state so the list becomes the first recorded fragment.
		initialFragmentAdded = false;
		fragmentTags.clear();

		Fragment newsItemFragment= new NewsItemFragment();
		pushFragment(newsItemFragment, false, "newsItemFragment");

		if ( (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) > 0 ) {
			Fragment detailFragment = new DetailsFragment();
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			// Fills the side frame with an empty DetailsFragment that later selections update in
			// place.
			fragmentTransaction.replace(R.id.detail_frame_layout,detailFragment);
			fragmentTransaction.commit();
		}
	}
	
	@Override
	public int getFragmentContainerId() {
		return R.id.master_frame_layout;
	}

	@Override
	public void onNewsItemSelectedListener(Object o) {
		DetailsFragment newFragment = new DetailsFragment();
		newFragment.setObject(o);
		// On extra-large screens the existing side fragment receives the object. Otherwise the new
		// fragment is pushed under the tag "detailsFragment".
		if ( (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) > 0 ) {
			DetailsFragment details = (DetailsFragment) getSupportFragmentManager().findFragmentById(R.id.detail_frame_layout);
			details.setObject(o);
		}
		else {
			pushFragment(newFragment, true, "detailsFragment");
		}
	}
	
	/**
	 * This method is overridden because otherwise the onBackButtonPressed wouldn't work properly in the webview of the news items
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        // The detail WebView exists only while a detail fragment is shown, so view is null on the
        // bare list.
        WebView view = (WebView)findViewById(R.id.detail_object_fragment);
        if ((view != null) && (keyCode == KeyEvent.KEYCODE_BACK) && view.canGoBack()) {
	        //For image URLs the back button navigates back inside the webview itself
	        if (view.getUrl().toLowerCase().endsWith("jpg") || view.getUrl().toLowerCase().endsWith(".jpeg") || view.getUrl().toLowerCase().endsWith(".png") || view.getUrl().toLowerCase().endsWith(".gif") || view.getUrl().toLowerCase().endsWith(".bmp")){ 
	        	view.goBack();
	        }
	        else {
		    	// With more than one recorded fragment tag, the superclass handles back. With only
		    	// the list left, the user is asked before finishing.
		    	if (fragmentTags.size() > 1){
        			ret = super.onKeyDown(keyCode, event);
	        	}
		    	else{
		            new AlertDialog.Builder(this)
		            .setMessage(R.string.close_text)
		            .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener(){
		                public void onClick(DialogInterface dialog, int which) {
		                    finish();
		                }
		            })
		            .setNegativeButton(R.string.button_no, null)
		            .show();	        			
		    	}
	        }
        }
		else if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	if (fragmentTags.size() > 1){
    			ret = super.onKeyDown(keyCode, event);
        	}
	    	else {
	            new AlertDialog.Builder(this)
	            .setMessage(R.string.close_text)
	            .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener(){
	                public void onClick(DialogInterface dialog, int which) {
	                    finish();
	                }
	            })
	            .setNegativeButton(R.string.button_no, null)
	            .show();	        			
	    	}
	    }
        else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
}
