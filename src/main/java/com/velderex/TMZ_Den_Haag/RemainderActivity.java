/*
 * Hosts RemainderFragment as the root of a fragment navigation stack in the master frame of the
 * sub_activity layout, and on extra-large screens also looks up the detail frame. The back key is
 * handled here. It steps back inside an image page shown in the detail WebView. Otherwise it hands
 * over to the base class while more than one fragment tag is recorded, and on the last fragment it
 * asks before finishing the activity.
 */
package com.velderex.TMZ_Den_Haag;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import utils.FragmentNavigationActivity;

public class RemainderActivity extends FragmentNavigationActivity implements ContactsFragment.OnContactListener {
	private FrameLayout _masterFrameLayout;
	private FrameLayout _detailFrameLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sub_activity);
		
		_masterFrameLayout = (FrameLayout)findViewById(R.id.master_frame_layout);
		
		// The extra-large test works on bits: SIZE_XLARGE is 4, so a LARGE screen (3) gives 3 & 4
		// = 0 and takes the phone path, while XLARGE gives 4.
		if ((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) > 0 ) {
		    _detailFrameLayout = (FrameLayout)findViewById(R.id.detail_frame_layout);

		}
		
		// Runs only on a fresh start, because after recreation the fragment manager restores the
		// fragments itself and pushing again would add a second root.
		if (savedInstanceState == null) {
			createFragment();
		}
	}
	
	public void createFragment() {
		// Resets the inherited navigation state, including the tag list whose size onKeyDown
		// checks, so the stack restarts at the fragment tagged "remainderFragment".
		initialFragmentAdded = false;
		fragmentTags.clear();
		Fragment fragment = new RemainderFragment();
		this.pushFragment(fragment, false, "remainderFragment");	
	}
	
	public void onContactListener(Object selectedObject)
	{
	}
	
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    		boolean result = true;
    		WebView webView = (WebView)this.findViewById(R.id.detail_object_fragment);
    		
    		// Image pages are found by URL suffix after lowercasing, so "photo.JPG" steps back
    		// within the WebView. Other pages leave the WebView history alone and are treated as a
    		// fragment-stack back.
    		if(webView != null && keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()){
    			if(webView.getUrl().toLowerCase().endsWith("jpg") || webView.getUrl().toLowerCase().endsWith(".jpeg") || webView.getUrl().toLowerCase().endsWith(".png") || webView.getUrl().toLowerCase().endsWith(".gif") || webView.getUrl().toLowerCase().endsWith(".bmp")){
    				webView.goBack(); 
    			}
    			else if (fragmentTags.size() > 1) {
		    		result = super.onKeyDown(keyCode, event);
		    	} else {
		    		// On the root fragment the key does not leave directly: "yes" in this dialog
		    		// finishes the activity, and "no" only closes the dialog.
		    		new AlertDialog.Builder(this)
		            .setMessage(R.string.close_text)
		            .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		                    finish();
		                } })
		            .setNegativeButton(R.string.button_no, null)
		            .show();
		    	}
    		}else if (keyCode == KeyEvent.KEYCODE_BACK) {
	    		if (fragmentTags.size() > 1) {
		    		result = super.onKeyDown(keyCode, event);
		    	} else {
		    		new AlertDialog.Builder(this)
		            .setMessage(R.string.close_text)
		            .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		                    finish();
		                } })
		            .setNegativeButton(R.string.button_no, null)
		            .show();
		    	}
		    }
		    else {
		    	result = super.onKeyDown(keyCode, event);
		    }
	    
	    return result;
	}
	
	/**
	 * Names the master frame as the container for the inherited fragment navigation.
	 */
	@Override
	public int getFragmentContainerId() {
		return R.id.master_frame_layout;
	}
}
