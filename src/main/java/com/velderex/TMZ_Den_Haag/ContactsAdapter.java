/*
 * Supplies a contacts list that shows either category headers, each followed by its contacts, or
 * one flat list of contacts. Rows are rebuilt from the data, the display mode and the search term
 * each time getCount runs; getView, getItem and getItemViewType then read that row list by
 * position, so they depend on getCount having run first. Setting the mode, search term or selected
 * contact calls notifyDataSetChanged, so the list asks for the count again and the rows are
 * rebuilt.
 */
package com.velderex.TMZ_Den_Haag;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ContactsAdapter extends BaseAdapter {
	public enum DisplayMode {
		Categorized, Alphabetized
	}
	
	/**
	 * Categorized applies until setDisplayMode is called.
	 */
	private DisplayMode _displayMode = DisplayMode.Categorized;
	
	/**
	 * Category and Contact objects in display order; created on first rebuild and cleared on later
	 * ones.
	 */
	ArrayList<Object> _rows;
	
	ArrayList<Category> _categories;
	ArrayList<Contact> _contacts;

	/**
	 * Compared by identity in getView to highlight the chosen contact.
	 */
	private Object selectedObject;

	/**
	 * Stored lower-cased; null or empty means no filtering.
	 */
	private String _searchTerm;
	Context _context;
	LayoutInflater _inflater;
	
	public ContactsAdapter(Context context, ArrayList<Category> categories, ArrayList<Contact> contacts) {
		_context = context;
		_inflater = LayoutInflater.from(context);

		_categories = categories;
		_contacts = contacts;
	}
	
	/**
	 * Example in Categorized mode with the term "an": a category that has a contact whose name
	 * contains "an" adds its header, plus that contact if the category is expanded. A category
	 * with no matches is left out, header included.
	 */
	private void updateRows() {
		if(_rows == null){
			_rows = new ArrayList<Object>();
		}else{
			_rows.clear();
		}

		ArrayList<Object> contacts;

		switch (_displayMode) {
			case Categorized:
				for (Category category : _categories) {
					if (_searchTerm != null && _searchTerm.length() != 0) {
						ArrayList<Object> originalContacts = category.getItems();
						contacts = new ArrayList<Object>();
						for (Object object : originalContacts) {
							boolean isSearched = false;
							// A contact is checked against its attribute values only when its name
							// did not match. The loop stops at the first match, so no contact is
							// added twice.
							if (((Contact) object).getFullName().toLowerCase().contains(_searchTerm)) {
								contacts.add(object);
								isSearched = true;
							}
							if(isSearched == false){
								Contact contactFull = (Contact) object;
								for (AttributeValue attValue : contactFull.attributeValues) {
									// Only attribute values with attributeID 4 are searched; their
									// value must be non-null or toLowerCase throws.
									if(attValue.attributeID == 4 
											&& attValue.value.toLowerCase().contains(_searchTerm)){
										contacts.add(object);
										break;
									}
								}
							}
						}
					} else {
						contacts = category.getItems();
					}

					// Categories left with no contacts are skipped; a collapsed category still
					// shows its header row.
					if (contacts.size() > 0) {
						_rows.add(category);
						if(category.expanded){
							_rows.addAll(contacts);
						}
					}
				}
				break;
				
			case Alphabetized:
				if (_searchTerm != null && _searchTerm.length() != 0) {
					contacts = new ArrayList<Object>();
					for (Object object : _contacts) {
						boolean isSearched = false;
						if (((Contact) object).getFullName().toLowerCase().contains(_searchTerm)) {
							contacts.add(object);
							isSearched = true;
						}
						if(isSearched == false){
							Contact contactFull = (Contact) object;
							for (AttributeValue attValue : contactFull.attributeValues) {
								if(attValue.attributeID == 4 
										&& attValue.value.toLowerCase().contains(_searchTerm)){
									contacts.add(object);
									break;
								}
							}
						}
					}
				} else {
					// Copies the contacts in their given order; the adapter does no sorting.
					contacts = new ArrayList<Object>(_contacts);
				}
				
				if (contacts.size() > 0) {
					_rows.addAll(contacts);
				}

				break;
		}
	}

	/**
	 * Reads the rows from the last rebuild without rebuilding them.
	 */
	public Object getRow(int position) {
		return _rows.get(position);
	}

	public DisplayMode getDisplayMode() {
		return _displayMode;
	}

	public void setDisplayMode(DisplayMode displayMode) {
		_displayMode = displayMode;
		notifyDataSetChanged();
	}

	public void setSearchTerm(String searchTerm) {
		// searchTerm must be non-null; it is lower-cased to match the lower-cased names and values
		// in updateRows.
		_searchTerm = searchTerm.toLowerCase();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Rebuilding here makes each list refresh recompute rows from the current data and
		// filters.
		updateRows();
		return _rows.size();
	}

	@Override
	public Object getItem(int position) {
		return _rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// getItemViewType keeps reused views to rows of the same type, so a recycled category view
		// is not cast to ContactListItem.
		Object row = _rows.get(position);

		if (row instanceof Category) {
			Category category = (Category) row;

			if (convertView == null) {
				convertView = _inflater.inflate(R.layout.category_list_item, null);
			}

			ImageView imgArrow = (ImageView) convertView.findViewById(R.id.imgArrow);
			if(category.expanded){
				imgArrow.setImageResource(R.drawable.collapse);
			}else{
				imgArrow.setImageResource(R.drawable.expand);
			}
			
			TextView titleTextView = (TextView) convertView.findViewById(R.id.title);
			titleTextView.setText(category.getTitle());
		} else if (row instanceof Contact) {
			Contact contact = (Contact) row;
			if (convertView == null) {
				convertView = _inflater.inflate(R.layout.contact_list_item, null);
			}

			ContactListItem listItem = (ContactListItem) convertView;
			listItem.setContact(contact);
			
			LinearLayout backgroundLayout = (LinearLayout) convertView.findViewById(R.id.contactListItemBackgroundColor);
			
			// The highlight uses reference identity, so only the exact object passed to
			// setSelectedObject is shown as selected.
			if (row == selectedObject) {
				backgroundLayout.setBackgroundColor(_context.getResources().getColor(R.color.gray));
			}else{
				backgroundLayout.setBackgroundColor(_context.getResources().getColor(R.color.primary_color_background_item));
			}
		}
		
		return convertView;
	}

	
	public void setSelectedObject(Object selectedObject) {
		this.selectedObject = selectedObject;
		notifyDataSetChanged();		
	}

	@Override
	public int getItemViewType(int position) {
		// Returns 0 for category headers and 1 for contacts; both values must stay below the 2
		// returned by getViewTypeCount.
		Object row = _rows.get(position);

		if (row instanceof Category){
			return 0;
		}else{
			return 1;
		}
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	/**
	 * Every row, header rows included, accepts taps.
	 */
	@Override
	public boolean isEnabled(int position) {
		return true;
	}
	
}
