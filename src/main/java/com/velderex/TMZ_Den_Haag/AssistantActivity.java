/*
 * Hosts the assistant list in the master frame; on extra-large screens it also puts a new
 * DetailsFragment in the detail frame. The inherited FragmentNavigationActivity keeps the fragment
 * history in fragmentTags and pushFragment. createFragment resets that history before pushing the
 * list. The Back key first steps a detail WebView back from an image page, then pops fragments,
 * and asks before finishing only when one fragment is left.
 */
package com.velderex.TMZ_Den_Haag;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import utils.FragmentNavigationActivity;

public class AssistantActivity extends FragmentNavigationActivity implements AssistantFragment.OnAssistantSelectedListener {
	private FrameLayout _masterFrameLayout;
	private FrameLayout _detailFrameLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sub_activity);

		_masterFrameLayout = (FrameLayout) this.findViewById(R.id.master_frame_layout);
		// The bitwise test against SCREENLAYOUT_SIZE_XLARGE decides whether the detail frame
		// exists in this layout.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) > 0) {
			_detailFrameLayout = (FrameLayout) this.findViewById(R.id.detail_frame_layout);
		}

		// Runs only on a fresh start, because after recreation the fragment manager restores the
		// fragments itself and creating them again would add duplicates.
		if (savedInstanceState == null) {
			createFragment();
		}
	}

	public void createFragment() {
		// Resets the inherited navigation state so that the list becomes the only recorded entry;
		// onKeyDown reads fragmentTags.size() to choose between popping a fragment and asking to
		// close.
		initialFragmentAdded = false;
		fragmentTags.clear();

		AssistantFragment assistantFragment = new AssistantFragment();
		pushFragment(assistantFragment, false, "assistantFragment");

		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) > 0) {
			DetailsFragment detailFragment = new DetailsFragment();
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.detail_frame_layout, detailFragment);
			fragmentTransaction.commit();
		}
	}

	@Override
	public int getFragmentContainerId() {
		return R.id.master_frame_layout;
	}

	@Override
	public void onAssistantSelectedListener(Object selectedObject) {

	}

	/**
	 * Returns true to consume the key. Example: Back while the WebView shows a page ending in
	 * ".png" and can go back moves the WebView back. Back on any other page with two recorded
	 * fragments runs the inherited handler. Back with one recorded fragment shows a yes/no dialog,
	 * and yes finishes the activity. The first suffix checked is "jpg" without a dot.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		// Null when the current layout has no view with this id; in that case Back goes straight
		// to fragment handling.
		WebView webView = (WebView) findViewById(R.id.detail_object_fragment);

		if (webView != null && keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			if (webView.getUrl().toLowerCase().endsWith("jpg") == true || webView.getUrl().toLowerCase().endsWith(".jpeg") == true
					|| webView.getUrl().toLowerCase().endsWith(".png") == true || webView.getUrl().toLowerCase().endsWith(".gif") == true
					|| webView.getUrl().toLowerCase().endsWith(".bmp") == true) {
				webView.goBack();
			} else if (fragmentTags.size() > 1) {
				result = super.onKeyDown(keyCode, event);
			} else {
				new AlertDialog.Builder(this).setMessage(R.string.close_text)
						.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								AssistantActivity.this.finish();

							}
						}).setNegativeButton(R.string.button_no, null).show();
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (fragmentTags.size() > 1) {
				result = super.onKeyDown(keyCode, event);
			} else {
				new AlertDialog.Builder(this).setMessage(R.string.close_text)
						.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								AssistantActivity.this.finish();

							}
						}).setNegativeButton(R.string.button_no, null).show();
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
