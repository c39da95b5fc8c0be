/*
 * Gives each kind of search result a title and provides the comparator SearchAdapter uses to sort
 * results by it.
 */
package com.velderex.TMZ_Den_Haag;

import java.util.Comparator;

public interface Searchable {
	public static Comparator<Object> searchComparator = new Comparator<Object>() {
		public int compare(Object lhs, Object rhs) {
			Searchable lhsSearchable = (Searchable)lhs;
			Searchable rhsSearchable = (Searchable)rhs;
			
	        // The comparison is case-sensitive, so "Zebra" sorts before "apple". A non-Searchable
	        // element throws ClassCastException.
	        return lhsSearchable.getTitle().compareTo(rhsSearchable.getTitle());
	    }
	};
	
	public String getTitle();
}
