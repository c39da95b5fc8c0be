/*
 * Holds an id and a trimmed title read from the current cursor row, and supplies a comparator that
 * orders such objects by title.
 */
package com.velderex.TMZ_Den_Haag;

import android.database.Cursor;

import java.util.Comparator;

public class Guidelines implements Searchable
{

	private String _title;
	private int _id;

	// constructor
	public Guidelines(Cursor cursor) {

		this._id = cursor.getInt(cursor.getColumnIndex("id"));
		this._title = cursor.getString(cursor.getColumnIndex("title"));
		// Trimming makes titles with stray leading spaces sort by their visible text.
		this._title = this._title.trim();
	}

	// getter ID
	public int getId() {

		return _id;
	}

	// getter title
	@Override
	public String getTitle() {

		return _title;
	}

	// sorteren op titel
	public static Comparator<Object> guidelinesComparator = new Comparator<Object>() {

		// Compares with String.compareTo, so the order is case-sensitive: "Zorg" sorts before
		// "aanpak". Both arguments must be Guidelines, or the casts fail.
		public int compare(Object o1, Object o2) {

			String guidelinesName1 = ((Guidelines) o1).getTitle();
			String guidelinesName2 = ((Guidelines) o2).getTitle();

			return guidelinesName1.compareTo(guidelinesName2);
		}
	};

}
