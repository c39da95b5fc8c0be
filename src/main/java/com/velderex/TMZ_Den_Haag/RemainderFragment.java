/*
 * Builds a screen with a title, a contact row and a smoelenboek row, and routes taps through the
 * hosting FragmentNavigationActivity, which the casts require. On non-extra-large screens the
 * contact row pushes an InfoFragment. On extra-large screens that row gets no listener, and
 * onBecomeActiveFragment puts an InfoFragment in the detail frame instead. The smoelenboek row
 * pushes a ContactsFragment on every screen size.
 */
package com.velderex.TMZ_Den_Haag;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import utils.FragmentNavigationActivity;

public class RemainderFragment extends Fragment implements FragmentNavigationActivity.FragmentNavigationFragment {
	private View _view;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_view = inflater.inflate(R.layout.remainder_fragment, null);
		((TextView)_view.findViewById(R.id.titleTextApplication)).setTextSize(22f);
		
		// The listener is attached only on smaller screens, because on extra-large screens the
		// info is already shown beside this fragment.
		if(!((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) > 0 )){
			LinearLayout contactLayout = (LinearLayout)_view.findViewById(R.id.contact);
			contactLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(v != null)
					{
						// The screen changes through the activity's pushFragment, which gets the
						// new fragment with true as its second argument.
						FragmentManager fragmentManager = getFragmentManager();
						FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
						Fragment newFragment = new InfoFragment();
						((FragmentNavigationActivity) getActivity()).pushFragment(newFragment, true); 
						fragmentTransaction.commit();					
					}
					
				}
			});
		}

		
		LinearLayout smoelenboekLayout = (LinearLayout)_view.findViewById(R.id.smoelenboek);
		smoelenboekLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(v != null)
				{
					FragmentManager fragmentManager = getFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					Fragment newFragment = new ContactsFragment();
					if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) > 0 ) {
						((FragmentNavigationActivity)getActivity()).pushFragment(newFragment, true);
					} else {
						((FragmentNavigationActivity)getActivity()).pushFragment(newFragment, true);
					}
					fragmentTransaction.commit();
				}
				
			}
		});
		
		return _view;
	}
	
	@Override
	public void onBecomeActiveFragment() {
		// Each call replaces the content of detail_frame_layout, which exists only in the
		// extra-large layout, with a new InfoFragment.
		if ((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) > 0 ) {
			Fragment newFragment = new InfoFragment();
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransactionTablet = fragmentManager.beginTransaction();
			
			fragmentTransactionTablet.replace(R.id.detail_frame_layout, newFragment);
			fragmentTransactionTablet.commit();
		}
		
	}
}
