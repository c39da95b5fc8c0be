/*
 * Holds one news row's id and title, read from a Cursor's "id" and "title" columns. The comparator
 * orders items by title.
 */
package com.velderex.TMZ_Den_Haag;

import android.database.Cursor;

import java.util.Comparator;

public class NewsItems implements Searchable
{
	private int _id;
   	private String _title;
	private String _category;
	
	//Default sort comparator
	public static Comparator<Object> newsItemsComparator = new Comparator<Object>() {
		// Both arguments must be NewsItems. String.compareTo is case-sensitive, so "Zebra" sorts
		// before "apple" because 'Z' (90) is less than 'a' (97).
		public int compare(Object lhs, Object rhs) {
			return ((NewsItems) lhs).getTitle().compareTo(((NewsItems) rhs).getTitle());
		}
	};
	
	public NewsItems(Cursor cursor) {
		_id = cursor.getInt(cursor.getColumnIndex("id"));
		_title = cursor.getString(cursor.getColumnIndex("title"));
	}
	
	public int getId() {
		return _id;
	}
	
	public String getTitle() {
		return _title;
	}
}
