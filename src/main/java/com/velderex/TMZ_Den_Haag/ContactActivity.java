/*
 * Hosts the contacts list in the master frame of the sub-activity layout. The inherited
 * FragmentNavigationActivity keeps the fragment history. createFragment resets that history and
 * pushes a ContactsFragment as the first entry. The Back key first steps a detail WebView back
 * from an image page, then pops fragments, and asks before finishing only when one fragment is
 * left.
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

public class ContactActivity extends FragmentNavigationActivity implements ContactsFragment.OnContactListener {
	private FrameLayout _masterFrameLayout;
	private FrameLayout _detailFrameLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sub_activity);
		
		_masterFrameLayout = (FrameLayout) this.findViewById(R.id.master_frame_layout);
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) > 0){
			_detailFrameLayout = (FrameLayout) this.findViewById(R.id.detail_frame_layout);
		}
		// Skipped after recreation, because the fragment manager has already restored the
		// fragments.
		if(savedInstanceState == null){
			createFragment();
		}
	}

	public void createFragment() {
		// Resets the inherited flag and tag list so that the contacts list is the only recorded
		// entry, which onKeyDown counts through fragmentTags.size().
		initialFragmentAdded = false;
		fragmentTags.clear();

		Fragment objectsFragment = new ContactsFragment();
		pushFragment(objectsFragment, false, "contactFragment");

	}

	@Override
	public int getFragmentContainerId() {
		return R.id.master_frame_layout;
	}

	@Override
	public void onContactListener(Object selectedObject) {
		
	}
	/**
	 * Returns true to consume the key. Example: Back while the WebView shows a URL ending in
	 * ".gif" and can go back moves the WebView back. Back on a non-image page with two or more
	 * recorded fragments runs the inherited handler. Back with one fragment shows a yes/no dialog,
	 * and only yes finishes the activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean result = true;
		
		WebView webView = (WebView) findViewById(R.id.detail_object_fragment);
		// Null when the layout has no such view, and then Back falls through to fragment handling.
		if (webView != null && (keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()){
			if(webView.getUrl().toLowerCase().endsWith("jpg") == true
					|| webView.getUrl().toLowerCase().endsWith(".jpeg") == true
					|| webView.getUrl().toLowerCase().endsWith(".png") == true
					|| webView.getUrl().toLowerCase().endsWith(".gif") == true
					|| webView.getUrl().toLowerCase().endsWith(".bmp") == true){
				webView.goBack();
			}else if (fragmentTags.size() > 1){
				result = super.onKeyDown( keyCode, event);
			}else{
				new AlertDialog.Builder(this).setMessage(R.string.close_text)
				.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ContactActivity.this.finish();
						
					}
				}).setNegativeButton(R.string.button_no, null).show();
			}
			
		}else if (keyCode == KeyEvent.KEYCODE_BACK){
			if (fragmentTags.size() > 1){
				result = super.onKeyDown( keyCode, event);
			}else{
				new AlertDialog.Builder(this).setMessage(R.string.close_text)
				.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ContactActivity.this.finish();
						
					}
				}).setNegativeButton(R.string.button_no, null).show();
			}
		}else {
			result = super.onKeyDown( keyCode, event); 
		}
		return result;
	}

}
