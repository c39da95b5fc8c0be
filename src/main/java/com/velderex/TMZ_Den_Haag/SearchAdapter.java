/*
 * Backs the search list with Searchable results kept sorted by title. Each result is drawn as a
 * single title row, grey for the selected object and white for the rest.
 */
package com.velderex.TMZ_Den_Haag;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

public class SearchAdapter extends BaseAdapter {
	Context _context;
	LayoutInflater _layoutInflater;
	private ArrayList<Searchable> _results;
	private Object selectedObject;

	public SearchAdapter(Context context) {
		_context = context;
		_layoutInflater = LayoutInflater.from(context);
		_results = new ArrayList<Searchable>();
	}
	
	public void setResults(ArrayList<Searchable> results) {
		_results = results;
		// Sorts the given list in place, so the caller's list object is reordered too. The sort is
		// stable, so ties keep their incoming order.
		Collections.sort(_results, Searchable.searchComparator);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return _results.size();
	}

	@Override
	public Object getItem(int position) {
		return _results.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever the results are replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Searchable result = _results.get(position);
		View view = _layoutInflater.inflate(R.layout.search_list_item, null);
			
		TextView textView = (TextView)view.findViewById(R.id.title);
		textView.setText(result.getTitle());
		
		// This is a reference comparison, so only the exact instance passed to setSelectedObject
		// is highlighted, not an equal copy.
		if(result == selectedObject) {
			textView.setBackgroundColor(_context.getResources().getColor(R.color.gray));
		} else {
			textView.setBackgroundColor(_context.getResources().getColor(R.color.white));
		}
		

		return view;
	}

	public void setSelectedObject(Object object) {
		selectedObject = object;
		notifyDataSetChanged();
	}
}
