/*
 * Holds one titled group of list items: the cursor constructor reads id and title from the
 * cursor's current row, addItem appends items in call order, and categoryComparator orders groups
 * by title.
 */
package com.velderex.TMZ_Den_Haag;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * A list header holding protocols (from the table categories) or contacts (built empty and titled
 * by the caller). Categories start collapsed.
 */
public class Category
{
	private int _id;
   	private String _title;
	private ArrayList<Object> _items = new ArrayList<Object>();
	public boolean expanded = false;
	
	//Default sort comparator
	public static Comparator<Object> categoryComparator = new Comparator<Object>() {
		public int compare(Object lhs, Object rhs) {
			// Uses plain String.compareTo, so the order is case-sensitive and by UTF-16 code unit.
			// A Category made with the no-argument constructor and never given a title makes this
			// throw NullPointerException.
			return ((Category) lhs).getTitle().compareTo(((Category) rhs).getTitle());
		}
	};
	
	public Category() {
	}
	
	public Category(Cursor cursor) {
		_id = cursor.getInt(cursor.getColumnIndex("id"));
		_title = cursor.getString(cursor.getColumnIndex("title"));
	}
	
	public int getId() {
		return _id;
	}
	
	public String getTitle() {
		return _title;
	}
	
	public void setTitle(String title) {
		_title = title;
	}
	
	public void addItem(Object item) {
		_items.add(item);
	}
	
	public ArrayList<Object> getItems() {
		return _items;
	}
}
