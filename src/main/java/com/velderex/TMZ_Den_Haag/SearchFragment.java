/*
 * Runs the search screen: each edit of the search field queries the database through
 * searchResultsForTerm, maps the matching rows to the application's in-memory protocols,
 * guidelines, news items and assistants, and hands them to SearchAdapter, which orders them by
 * title. A tapped result opens as a PDF or in a DetailsFragment depending on its kind and the
 * screen size, is logged in the application's statistics and closes the soft keyboard. While its
 * view exists the fragment is registered for data reloads, and a reload reruns onStart so the
 * current term is searched again.
 */
package com.velderex.TMZ_Den_Haag;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import utils.FragmentNavigationActivity;

public class SearchFragment extends ListFragment implements  MainActivity.OnReloadUpdatePackageDataListener {
	private View _view;
	private EditText _searchTerm;
	SearchAdapter _adapter;
	DatabaseHelper _databaseHelper;
	
    // Container Activity must implement this interface
    public interface OnSearchSelectedListener {
        /**
         * Implemented by SearchActivity. onAttach stores the host under this type and throws if
         * the host does not implement it.
         */
        public void onSearchSelectedListener(Object selectedObject);
    }
	
    private OnSearchSelectedListener _callBack;
    /**
     * Kept in a field so onStart can detach the previous watcher before adding a new one.
     */
    private TextWatcher _searchTermWatcher;

    
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
    	super.onCreateView(layoutInflater, container, savedInstanceState);
    	
    	// The layout must contain a ListView with id android.R.id.list, which ListFragment uses as
    	// its list.
    	_view = layoutInflater.inflate(R.layout.search_fragment, container, false);
    	WerkafsprakenApplication application = (WerkafsprakenApplication)getActivity().getApplication();
    	// Paired with the unregister call in onDestroyView, so reloads reach this fragment only
    	// while its view exists.
    	application.registerOnReloadUpdatePackageDataListener(this);
    	
    	((TextView)_view.findViewById(R.id.titleTextApplication)).setTextSize(22f);
    
    	
    	_searchTerm = (EditText)_view.findViewById(R.id.search_term);
    
    	_adapter = new SearchAdapter(getActivity());
    	ListView listView = (ListView) _view.findViewById(android.R.id.list);
    	listView.setAdapter(_adapter);
    	// searchResultsForTerm uses this helper, so searching works only after onCreateView has
    	// run.
    	_databaseHelper = application.getDatabaseHelper();
    	
    	return _view;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Configuration c = getResources().getConfiguration();
        // Portrait and landscape both turn on retained-instance mode, and other orientation values
        // leave it unchanged.
        if(c.orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.setRetainInstance(true);
        } else if(c.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.setRetainInstance(true);
        } 
    }
    
    @Override
    public void onStart() {
    	super.onStart();

    	String term = _searchTerm.getText().toString();
    	
    	// The watcher reacts only to edits, so text already in the field, for example after a
    	// reload, is searched again here. With an empty field the previous results stay.
    	if(term.length() > 0) {
	        ArrayList<Searchable> results = searchResultsForTerm(term);
	        _adapter.setResults(results);
    	}
    	
    	// onStart also runs from onReloadUpdatePackageDataListener, so the watcher of an earlier
    	// call is removed before the new one is added.
    	_searchTerm.removeTextChangedListener(_searchTermWatcher);
    	_searchTermWatcher = new TextWatcher() {
			    	@Override  
			    	public void beforeTextChanged(CharSequence s, int start,  
			    			int count, int after) {  
			    	}  
			  
			    	@Override  
			    	public void onTextChanged(CharSequence s,  
			    			                  int start,  
			    			                  int before,  
			    			                  int count) { 
			            // Every edit runs a new database query. Text shorter than two characters
			            // gives an empty list, which clears the display.
			            ArrayList<Searchable> results = searchResultsForTerm(s.toString());
			            _adapter.setResults(results);
			    	}  
			  
			    	@Override  
			    	public void afterTextChanged(Editable s) {  
			    	}  
			    };
    	_searchTerm.addTextChangedListener(_searchTermWatcher);
    }
    
    public ArrayList<Searchable> searchResultsForTerm(String term) {
    	ArrayList<Searchable> results = new ArrayList<Searchable>();
    	
    	// Terms under two characters skip the database: for example, "a" returns an empty list.
    	if(term.length() >= 2) {
	    	WerkafsprakenApplication application = ((WerkafsprakenApplication)getActivity().getApplication());
	        
	        ArrayList<Protocol> protocols = new ArrayList<Protocol>();
	        ArrayList<Guidelines> guidelines = new ArrayList<Guidelines>();
	        ArrayList<NewsItems> newsItems = new ArrayList<NewsItems>();
	        ArrayList<Assistant> assistants = new ArrayList<Assistant>();
	        
	        SQLiteDatabase db = _databaseHelper.getDatabase(getActivity());
	        
	        // The simplified form of the term is what gets compared with search_terms.term.
	        term = StringSimplifier.simplifiedString(term);
	        
	        String[] params = {term};
	        // No wildcards are added, so LIKE matches whole stored terms only (case-insensitive
	        // for ASCII in SQLite), unless the term itself contains % or _.
	        Cursor cursor = db.rawQuery("SELECT st.occurrences, sc.content_type, sc.content_id FROM search_terms st LEFT JOIN searchable_content sc ON sc.id = st.searchable_content_id WHERE term LIKE ? ORDER BY st.occurrences DESC", params);
	
	        // On an empty result moveToFirst leaves the cursor after the last row, so the loop
	        // body never runs.
	        cursor.moveToFirst();
	        while (!cursor.isAfterLast()) {
	        	String contentType = cursor.getString(cursor.getColumnIndex("content_type"));
	        	Integer contentID = cursor.getInt(cursor.getColumnIndex("content_id"));
	
	        	// protocols
	        	if(contentType.equals("protocol")) {
	        		// Each row scans the whole in-memory list for its id. When several term rows
	        		// point at the same content, that item is added once per row.
	        		ArrayList<Protocol> allProtocols = application.getProtocols();
	                for(Protocol protocol : allProtocols) {
	                	if(protocol.getId() == contentID) {
	                		protocols.add(protocol);
	                	}
	                }
	        	}
	        	
	        	// guideline
	        	if(contentType.equals("guideline")) {
	        		ArrayList<Guidelines> allGuidelines = application.getGuidelines();
	                for(Guidelines guideline  : allGuidelines) {
	                	if(guideline.getId() == contentID) {
	                		guidelines.add(guideline);
	                	}
	                }
	        	}
	        	
	        	// news item
	        	if(contentType.equals("news_item")) {
	        		ArrayList<NewsItems> allNewsItems = application.getNewsItems();
	                for(NewsItems newsItem : allNewsItems) {
	                	if(newsItem.getId() == contentID) {
	                		newsItems.add(newsItem);
	                	}
	                }
	        	}
	        	// assistant
	        	if(contentType.equals("assistant")) {
	        		ArrayList<Assistant> allAssistants = application.getAssistant();
	                for(Assistant assistant : allAssistants) {
	                	if(assistant.getId() == contentID) {
	                		assistants.add(assistant);
	                	}
	                }
	        	}
	            cursor.moveToNext();
	        }
	        cursor.close();
	
	        // Results are grouped by type in this order. The adapter's stable title sort keeps
	        // this order, and the SQL occurrence order, only among equal titles.
	        results.addAll(protocols);
	        results.addAll(guidelines);
	        results.addAll(newsItems);
	        results.addAll(assistants);
	        
	        // The helper is closed after each search, and the next search gets the database again
	        // through getDatabase.
	        _databaseHelper.close();
	        
    	}
        return results;
    }
    
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
        	// The cast fails for a host without OnSearchSelectedListener, and the rethrown
        	// exception names that activity.
        	_callBack = (OnSearchSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnSearchSelectedListener");
        }
    }
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		Object row = _adapter.getItem(position);
		
		if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) > 0 ) {
			
			if(row instanceof Assistant) {
				((WerkafsprakenApplication)getActivity().getApplication()).loadPDF("file:///" + getActivity().getApplicationContext().getFilesDir() + "/html/" + ((Assistant)row).getFile());
			} else {
				
				DetailsFragment detailsFragment = (DetailsFragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.detail_frame_layout);
			
				if( row instanceof Protocol && ((Protocol)row).getType().equals("file")){
					((WerkafsprakenApplication)getActivity().getApplication()).loadPDF("file:///" + getActivity().getApplicationContext().getFilesDir() + "/html/" + ((Protocol)row).getFile());
				} else {
					detailsFragment.setObject(row);
				}
				
				_adapter.setSelectedObject(row);
				
			}


		} else {
			// On smaller screens the same PDF rules apply, and any other row opens in a new
			// DetailsFragment pushed under the tag "detailsFragment".
			if(row instanceof Assistant) {
				((WerkafsprakenApplication)getActivity().getApplication()).loadPDF("file:///" + getActivity().getApplicationContext().getFilesDir() + "/html/" + ((Assistant)row).getFile());
			} else if( row instanceof Protocol && ((Protocol)row).getType().equals("file")){
				((WerkafsprakenApplication)getActivity().getApplication()).loadPDF("file:///" + getActivity().getApplicationContext().getFilesDir() + "/html/" + ((Protocol)row).getFile());
			} else {
			
				DetailsFragment detailsFragment= new DetailsFragment();
						
				detailsFragment.setObject(row);
				
	    		((FragmentNavigationActivity)getActivity()).pushFragment(detailsFragment, true, "detailsFragment");
			}
		}
		
		// A view is recorded for every click on either screen size, with the item kind, "search
		// tab", "search" and the current search text.
		WerkafsprakenApplication application = (WerkafsprakenApplication)getActivity().getApplication();
		if(row instanceof Assistant) {
			application.getStatistics().addViewForResourceWithType(((Assistant)row).getId(), "assistant", "search tab", -1, "search", _searchTerm.getText().toString());
		} else if(row instanceof Protocol) {
			application.getStatistics().addViewForResourceWithType(((Protocol)row).getId(), "protocol", "search tab", -1, "search", _searchTerm.getText().toString());
		} else if(row instanceof NewsItems) {
			application.getStatistics().addViewForResourceWithType(((NewsItems)row).getId(), "newsItem", "search tab", -1, "search", _searchTerm.getText().toString());
		} else if(row instanceof Guidelines) {
			application.getStatistics().addViewForResourceWithType(((Guidelines)row).getId(), "guideline", "search tab", -1, "search", _searchTerm.getText().toString());
		}
		
		// Hides the keyboard through the clicked row's window token.
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
		    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}
	
	@Override
    public void onDestroyView() {
        super.onDestroyView();
        ((WerkafsprakenApplication)getActivity().getApplication()).unregisterOnReloadUpdatePackageDataListener(this);
	}
	
	// OnReloadUpdatePackageDataListener
	@Override 
	public void onReloadUpdatePackageDataListener() {
		// Rerunning onStart searches the current term again against the reloaded data and replaces
		// the text watcher.
		onStart();
	}
}
