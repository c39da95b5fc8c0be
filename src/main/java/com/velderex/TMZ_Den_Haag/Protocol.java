/*
 * Holds one protocol row read from a Cursor: id, trimmed title, and optional type and file
 * columns. The comparator orders protocols by title.
 */
package com.velderex.TMZ_Den_Haag;

import android.database.Cursor;

import java.util.Comparator;

public class Protocol implements Searchable
{
	private int _id;
   	private String _title;
	private String _type;
	private String _file;
	
	//Default sort comparator
	public static Comparator<Object> protocolComparator = new Comparator<Object>() {
		public int compare(Object lhs, Object rhs) {
			// Both arguments must be Protocol. The titles were trimmed in the constructor, so
			// leading spaces do not affect the order.
			return ((Protocol) lhs).getTitle().compareTo(((Protocol) rhs).getTitle());
		}
	};
	
	public Protocol(Cursor cursor) {
		_id = cursor.getInt(cursor.getColumnIndex("id"));
		_title =  cursor.getString(cursor.getColumnIndex("title")).trim();
		// getColumnIndex returns -1 for a missing column. A cursor without "type" therefore gets
		// "fields", and one without "file" leaves _file null.
		if (cursor.getColumnIndex("type") >= 0)
        	_type = cursor.getString(cursor.getColumnIndex("type"));
		else	// DEFAULT!
			_type = "fields";
		if (cursor.getColumnIndex("file") >= 0)
        	_file = cursor.getString(cursor.getColumnIndex("file"));		
	}
	
	public int getId() {
		return _id;
	}
	
	public String getTitle() {
		return _title;
	}
	
	public String getType(){
		return _type;
	}
	
	public String getFile(){
		return _file;
	}
}
