/*
 * Shows the table of contents as a list built from the application's categories, guidelines,
 * protocols, news items and assistant data. A segmented control switches the adapter between
 * categorized, alphabetical and guidelines modes. Tapping a category toggles its expansion; any
 * other row opens a file protocol as a PDF or shows the item in a DetailsFragment. That is the
 * fragment in the detail frame on extra-large screens, or a new one pushed onto the navigation
 * stack. Protocol and guideline views are recorded through the application's statistics helper,
 * and a package reload rebuilds the list by rerunning onStart.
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
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import segmented.SegmentedRadioGroup;

import utils.FragmentNavigationActivity;

public class TOCFragment extends ListFragment implements MainActivity.OnReloadUpdatePackageDataListener {

	private WerkafsprakenApplication application;
	CustomAdapter _adapter;
	private View _view;
	
	
    public interface OnTocSelectedListener {
    	public void onTocSelectedListener(Object selectedObject);
    }
    
	private OnTocSelectedListener _callBack;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		// Inflated without a parent; the returned view becomes the fragment's root and is searched
		// in onStart.
		_view = inflater.inflate(R.layout.toc_fragment, null);
				
		((WerkafsprakenApplication) getActivity().getApplication()).registerOnReloadUpdatePackageDataListener(this);
		application = ((WerkafsprakenApplication) getActivity().getApplication());

				
		return _view;
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// A new adapter is made on every start and every reload, so it reflects the application's
		// current data; expansion state lives in the Category objects, not the adapter.
		_adapter = new CustomAdapter(getActivity(), application.getCategories(), 
													application.getGuidelines(), 
													application.getProtocols(), 
													application.getNewsItems(),
													application.getAssistant());
		
		ListView lv = getListView();
		lv.setAdapter(_adapter);
		
		// add segmented buttons 
        SegmentedRadioGroup segmentedButton 		= (SegmentedRadioGroup) _view.findViewById(R.id.segmentText);
        RadioGroup.OnCheckedChangeListener onCheckedListener   = new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                if (checkedId == R.id.button_one) {
                    _adapter.setDisplayMode(CustomAdapter.DisplayMode.Categorized);                    
                } else if (checkedId == R.id.button_two) {
                _adapter.setDisplayMode(CustomAdapter.DisplayMode.Alphabetized);    
                } else if (checkedId == R.id.button_three) {
                	_adapter.setDisplayMode(CustomAdapter.DisplayMode.Guidelines); 
                }
            }
        }   ;
        segmentedButton.setOnCheckedChangeListener(onCheckedListener);
        // Applies the currently checked button once by hand, since setting a listener does not
        // fire it; if nothing is checked the id is -1 and no mode is set.
        onCheckedListener.onCheckedChanged(segmentedButton, segmentedButton.getCheckedRadioButtonId());
	}
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		
		try {
			// The activity must implement OnTocSelectedListener; otherwise attaching fails with a
			// ClassCastException naming the activity.
			_callBack = (OnTocSelectedListener) activity;
		} catch (final ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnTocSelectedListener");
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		DetailsFragment detailsFragment = null;
		Object selectedObject = _adapter.getRow(position);
		
		if(selectedObject instanceof Category){
			Category category = (Category) selectedObject;
			// Expansion is stored on the Category itself, so the adapter is notified to redraw its
			// rows.
			category.expanded = !category.expanded;
			      
			_adapter.notifyDataSetChanged();
		}
		else{
				if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) > 0){
					// On extra-large screens the details fragment already in the detail frame is
					// reused.
					detailsFragment = (DetailsFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.detail_frame_layout);
					if (selectedObject instanceof Protocol && ((Protocol)selectedObject).getType().equals("file")) {
						// Protocol files are opened as PDF
						application.loadPDF("file:///" +
		                          getActivity().getApplicationContext().getFilesDir()+"/html/"+((Protocol)selectedObject).getFile());
					}
					else {
						detailsFragment.setObject(selectedObject);
					}
		        	_adapter.setSelectedObject(selectedObject);
		        }
		        else {
		        	if  (selectedObject instanceof Protocol && ((Protocol)selectedObject).getType().equals("file")) {
		        		application.loadPDF("file:///" +
	                              getActivity().getApplicationContext().getFilesDir()+"/html/"+((Protocol)selectedObject).getFile());
		        	}
		        	else {
		        		detailsFragment = new DetailsFragment();
		        		detailsFragment.setObject(selectedObject);
		        		((FragmentNavigationActivity)getActivity()).pushFragment(detailsFragment, true, "detailsFragment");
		        	}
		        }
				// statistics
					// Alphabetical lists
				if(selectedObject instanceof Protocol) {
					// Alphabetical views are logged with referrer id -1 and type alphabetic, since
					// no category applies.
					if(_adapter.getDisplayMode() == CustomAdapter.DisplayMode.Alphabetized) {
						int resourceId = ((Protocol) selectedObject).getId();
						application.getStatistics().addViewForResourceWithType(resourceId, "protocol", "protocol tab", -1, "alphabetic", "");
					}
				}
				else if (selectedObject instanceof Guidelines) {
					if(_adapter.getDisplayMode() == CustomAdapter.DisplayMode.Alphabetized) {
						int resourceId = ((Guidelines) selectedObject).getId();
						application.getStatistics().addViewForResourceWithType(resourceId, "guideline", "protocol tab", -1, "alphabetic", "");
					}	
				}
					// Categorized lists: log the protocol together with its category
					if( (detailsFragment != null) && (selectedObject instanceof Protocol) ) {
						// Reached only with a non-null detailsFragment, so PDF protocols on
						// smaller screens are not logged here.
						if(_adapter.getDisplayMode() == CustomAdapter.DisplayMode.Categorized) {
							ArrayList<Object> fullRowList = _adapter._rows;
							// The nearest category above the tapped row is found by reversing the
							// rows before it; e.g. rows [CatA, P1, CatB, P2] with position 3 give
							// [CatB, P1, CatA] and pick CatB.
							List<Object> itemsUntilSelectedItem= new ArrayList<Object>(fullRowList.subList(0, position)); 
							Collections.reverse(itemsUntilSelectedItem);
							Category categoryOfSelectedProtocol = null;
							for(int i = 0; i < itemsUntilSelectedItem.size(); i++ ){
								Class classOfElement = itemsUntilSelectedItem.get(i).getClass();
								// Only the first match is kept, and the getClass equality does not
								// match subclasses of Category.
								if ((classOfElement == Category.class) && (categoryOfSelectedProtocol == null) ) {
									categoryOfSelectedProtocol = (Category) itemsUntilSelectedItem.get(i);
								}
							}
							int resourceId = ((Protocol) selectedObject).getId();
							// Nothing is logged when no category precedes the protocol.
							if(categoryOfSelectedProtocol != null) application.getStatistics().addViewForResourceWithType(
									resourceId, "protocol", "protocol tab", categoryOfSelectedProtocol.getId(), "category", "");
							// search list for title
							for(int ii=(position-1); ii>=0; ii--) {
								// Walks upward to the nearest category to use its title for the
								// details view.
								Object obj = _adapter.getRow(ii);
								if (obj instanceof Category)  {
									detailsFragment.setTitle(((Category)obj).getTitle());
									break;
								}
							}

						}
					}
				// Title for alphabetic lists 
				if( (detailsFragment != null) && ( (selectedObject instanceof Protocol) || 
						(selectedObject instanceof Guidelines) ) && (_adapter.getDisplayMode() == CustomAdapter.DisplayMode.Alphabetized) ) {
					detailsFragment.setTitle(getString(R.string.segment_a_z));
				}
				// Title for guidelines lists
				if ( (selectedObject instanceof Guidelines) && (_adapter.getDisplayMode() == CustomAdapter.DisplayMode.Guidelines) ) {
					detailsFragment.setTitle(getString(R.string.segment_guidelines));
				}
		}
	}
	
	@Override
	public void onDestroyView()
	{
		// Pairs with the registration in onCreateView, so a destroyed view no longer receives
		// reload callbacks.
		super.onDestroyView();
		
		((WerkafsprakenApplication) getActivity().getApplication()).unregisterOnReloadUpdatePackageDataListener(this);
	}

	@Override
	public void onReloadUpdatePackageDataListener() {
		// Rerunning onStart rebuilds the adapter from the reloaded application data and reapplies
		// the selected mode.
		onStart();	
	}
}
