/*
 * Two-pane host for searching: SearchFragment sits in the master frame as the root of the
 * navigation stack, and on extra-large screens a DetailsFragment fills the detail frame.
 * Selections reported through onSearchSelectedListener either update that side pane in place or,
 * on smaller screens, push a new DetailsFragment. Back-key handling matches RemainderActivity:
 * image pages in the detail WebView step back, deeper stacks go to the base class, and the root
 * asks before finishing.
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

public class SearchActivity extends FragmentNavigationActivity implements SearchFragment.OnSearchSelectedListener {
	private FrameLayout _masterFrameLayout;
	private FrameLayout _detailFrameLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sub_activity);
		
		_masterFrameLayout = (FrameLayout)findViewById(R.id.master_frame_layout);
		
		if ((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) > 0 ) {
		    _detailFrameLayout = (FrameLayout)findViewById(R.id.detail_frame_layout);

		}
		
		// Skipped when restoring, since the fragment manager brings back both the list and the
		// detail fragment itself.
		if (savedInstanceState == null) {
			createFragment();
		}
	}
	
	public void createFragment() {
		// Clears the inherited tag list that onKeyDown counts, so the stack restarts at the
		// fragment tagged "searchFragment".
		initialFragmentAdded = false;
		fragmentTags.clear();
		Fragment fragment = new SearchFragment();
		this.pushFragment(fragment, false, "searchFragment");
		
		// The detail pane is created empty here and filled later through setObject. The
		// findFragmentById cast in onSearchSelectedListener relies on this pane being a
		// DetailsFragment.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) > 0 ) {
			Fragment newFragment = new DetailsFragment();
			
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransactionTablet = fragmentManager.beginTransaction();
			
			fragmentTransactionTablet.replace(R.id.detail_frame_layout, newFragment);
			fragmentTransactionTablet.commit();
		}
	}
	
	@Override
	public void onSearchSelectedListener(Object selectedObject) {
		DetailsFragment newFragment = new DetailsFragment();
		newFragment.setObject(selectedObject);
		
		// On extra-large screens the existing pane is reused so the list stays visible. Otherwise
		// the new fragment replaces the list under the tag "detailsFragment", and back returns to
		// the list.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) > 0 ) {
			DetailsFragment detailFragment = (DetailsFragment)getSupportFragmentManager().findFragmentById(R.id.detail_frame_layout);
			detailFragment.setObject(selectedObject);
		} else {
			this.pushFragment(newFragment, true, "detailsFragment");
		}
	
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		WebView webView = (WebView)this.findViewById(R.id.detail_object_fragment);
		// Image pages are found by URL suffix after lowercasing, and for them back moves within
		// the WebView instead of the fragment stack.
		if(webView != null && keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()){
			if(webView.getUrl().toLowerCase().endsWith("jpg") || webView.getUrl().toLowerCase().endsWith(".jpeg") || webView.getUrl().toLowerCase().endsWith(".png") || webView.getUrl().toLowerCase().endsWith(".gif") || webView.getUrl().toLowerCase().endsWith(".bmp")){
				webView.goBack(); 
			}
			else if (fragmentTags.size() > 1) {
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
		}else if (keyCode == KeyEvent.KEYCODE_BACK) {
    		// With only the root recorded there is nothing to pop, so a yes/no dialog decides
    		// whether finish() closes the activity.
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
	
	@Override
	public int getFragmentContainerId() {
		return R.id.master_frame_layout;
	}
	
	
	
}
