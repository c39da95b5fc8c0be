/*
 * Hosts the table of contents as the first fragment in the master frame. When the screen layout
 * has the extra-large size bit set, it also puts an initially empty DetailsFragment in the detail
 * frame. Back-key handling chooses between navigating a web view inside the details, popping the
 * fragment stack through the base class, and asking the user to confirm leaving.
 */
package com.velderex.TMZ_Den_Haag;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import utils.FragmentNavigationActivity;

public class TOCActivity extends FragmentNavigationActivity implements TOCFragment.OnTocSelectedListener {
	/**
	 * _detailFrameLayout stays null unless the extra-large check in onCreate passes.
	 */
	private FrameLayout _masterFrameLayout, _detailFrameLayout; 
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sub_activity);

        
        _masterFrameLayout = (FrameLayout) findViewById(R.id.master_frame_layout);

        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) > 0)
        {
        	_detailFrameLayout = (FrameLayout) findViewById(R.id.detail_frame_layout);
        }

        // Fragments are created only on a fresh start; after recreation the fragment manager
        // restores them itself.
        if (savedInstanceState == null)
        {
        	createFragment();
        }
    }
    
    public void createFragment()
    {
    	// Clears the inherited navigation state before the push, so fragmentTags, which onKeyDown
    	// counts, starts empty.
    	initialFragmentAdded = false;
    	fragmentTags.clear();

        Fragment fragment = new TOCFragment();
        pushFragment(fragment, false, "tocFragment");
        	        	                	        
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) > 0)
        {
        	// add an empty details fragment to the detail side
	        	Fragment detailsFragment = new DetailsFragment();
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				// replace rather than add, so a repeated call swaps out any details fragment
				// already in the frame.
				transaction.replace(R.id.detail_frame_layout, detailsFragment);
				transaction.commit();        
        }
    }
	
	@Override
	public int getFragmentContainerId()
    {
        return R.id.master_frame_layout;
    }

	@Override
	public void onTocSelectedListener(Object selectedObject) {
	}
	
	/* Catch the back key event and display a confirm exit dialog.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {	
		// Returns null when no view with this id is in the current layout, which sends control to
		// the plain back-key branch.
		WebView webView = (WebView)findViewById(R.id.detail_object_fragment);
		// With a web view that has history, a URL not ending in one of the listed image endings
		// goes to the fragment-or-exit branch, while an image URL makes the web view go back one
		// page.
		if (webView!= null && keyCode == KeyEvent.KEYCODE_BACK && 
				webView.canGoBack()){
			// Go back if we clicked on a link and it's not an image
			if( ! (webView.getUrl().toLowerCase().endsWith("jpg") || 
				webView.getUrl().toLowerCase().endsWith(".jpeg") || 
				webView.getUrl().toLowerCase().endsWith(".png") || 
				webView.getUrl().toLowerCase().endsWith(".gif") || 
				webView.getUrl().toLowerCase().endsWith(".bmp") ) )  {
				// With more than one tag the base class handles the back press; with one, the user
				// must confirm before finish is called.
				if (fragmentTags.size() > 1) {
					return super.onKeyDown(keyCode, event);
				} 
				else {
				    new AlertDialog.Builder(this).setMessage(R.string.close_text).setPositiveButton(R.string.button_yes, 
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
						
					}).setNegativeButton(R.string.button_no, null)
					.show();
				}
			}
			else {
				webView.goBack();
			}
		}
		
		else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (fragmentTags.size() > 1) {
				return super.onKeyDown(keyCode, event);
			}
			else {		
			    new AlertDialog.Builder(this).setMessage(R.string.close_text).setPositiveButton(R.string.button_yes, 
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
					
				}).setNegativeButton(R.string.button_no, null)
				.show();
			}
		}					
		else {
			return super.onKeyDown(keyCode, event);
		}
		// Consumed in the dialog and goBack paths, so the system does not also close the activity.
		return true;
	}
}
