/*
 * Builds one assistant entry (id, title, file) from a database cursor row and provides a
 * comparator that orders assistants by title.
 */
package com.velderex.TMZ_Den_Haag;

import android.database.Cursor;

import java.util.Comparator;

public class Assistant implements Searchable {
	private int _id;
	private String _title;
	private String _file;

	/**
	 * The cursor must already be on a row that has id, title and file columns.
	 */
	public Assistant(Cursor cursor) {
		_id = cursor.getInt(cursor.getColumnIndex("id"));
		_title = cursor.getString(cursor.getColumnIndex("title"));
		_file = cursor.getString(cursor.getColumnIndex("file"));
	}

	public int getId() {
		return _id;
	}

	@Override
	public String getTitle() {
		return _title;
	}

	public String getFile() {
		return _file;
	}

	/**
	 * Casts both arguments to Assistant and compares titles with String.compareTo, so the order is
	 * case-sensitive and a non-Assistant argument throws.
	 */
	public static Comparator<Object> assistantComparator = new Comparator<Object>() {

		@Override
		public int compare(Object lhs, Object rhs) {
			return ((Assistant) lhs).getTitle().compareTo(((Assistant) rhs).getTitle());
		}

	};
}
