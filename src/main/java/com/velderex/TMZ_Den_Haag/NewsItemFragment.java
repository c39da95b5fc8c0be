/*
 * Lists news items from the application's loaded data and reacts to taps. The adapter is rebuilt
 * in onStart from the application's collections, so it reflects the current data each time. The
 * same onStart is run again when MainActivity reports reloaded package data, through registration
 * in onCreateView and removal in onDestroyView. The host activity must implement
 * OnNewsItemSelectedListener, which onAttach enforces.
 */
package com.velderex.TMZ_Den_Haag;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import utils.FragmentNavigationActivity;

public class NewsItemFragment extends ListFragment implements MainActivity.OnReloadUpdatePackageDataListener{

	private View _view;
	CustomAdapter _adapter;
	private OnNewsItemSelectedListener _callBack;
		
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		_view = inflater.inflate(R.layout.news_fragment_item, null);
		((WerkafsprakenApplication) getActivity().getApplication()).registerOnReloadUpdatePackageDataListener(this);
		TextView titleTextView = (TextView) _view.findViewById(R.id.titleTextApplication);
		// Both branches set the same size, so the screen check has no visible effect here.
		if ( (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) > 0 ) {
			titleTextView.setTextSize(22);
		}
		else{
			titleTextView.setTextSize(22);
		}				
		return _view;
	}

	@Override
	public void onStart() {
		super.onStart();
		WerkafsprakenApplication application = (WerkafsprakenApplication)getActivity().getApplication();
		// Each call builds a new adapter from all five application collections, then switches it
		// to news items.
		_adapter = new CustomAdapter(getActivity(), application.getCategories(),application.getGuidelines(),application.getProtocols(),application.getNewsItems(),application.getAssistant());
		ListView listView = getListView();		
		listView.setAdapter(_adapter);
		_adapter.setDisplayMode(CustomAdapter.DisplayMode.NewsItems);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			_callBack = (OnNewsItemSelectedListener)activity;
		} catch (ClassCastException e) {
			// A host that lacks the interface fails at attach time with a message naming the
			// activity.
			throw new ClassCastException(activity.toString() + " must implement OnNewsItemSelectedListener");
		}
	}

	public interface OnNewsItemSelectedListener {
		public void onNewsItemSelectedListener(Object o);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// On extra-large screens the side DetailsFragment is updated and the row is marked
		// selected. Otherwise a new DetailsFragment is pushed and a view is recorded in
		// statistics.
		Object row = _adapter.getRow(position);
		DetailsFragment details;
		if ( (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) > 0 ) {
			details = (DetailsFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.detail_frame_layout);
			details.setObject(row);
			_adapter.setSelectedObject(row);			
		}
		else {
			details = new DetailsFragment();
			details.setObject(row);
			WerkafsprakenApplication application = (WerkafsprakenApplication)getActivity().getApplication();
			// Casts the row to NewsItems, so on smaller screens every clicked row must be a
			// NewsItems.
			application.getStatistics().addViewForResourceWithType(((NewsItems) row).getId(), "newsItem", "news tab", -1, "", "");
			((FragmentNavigationActivity)getActivity()).pushFragment(details, true, "detailsFragment");			
		}
		
		// The news title is set only for a NewsItems row while the adapter is in news mode.
		if ( row instanceof NewsItems && _adapter.getDisplayMode() == CustomAdapter.DisplayMode.NewsItems) {
			details.setTitle(getString(R.string.news));
		}
	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();
		((WerkafsprakenApplication) getActivity().getApplication()).unregisterOnReloadUpdatePackageDataListener(this);	
	}

	/**
	 * Re-runs onStart directly, which rebuilds and reattaches the adapter with the reloaded data.
	 */
	@Override
	public void onReloadUpdatePackageDataListener() {
		//Refresh data
		onStart();
	}	
}
