/*
 * Holds one person's name parts, photo URLs, categories and attribute values, and builds display
 * and sort names from the name parts. The list row and the search use getFullName, and the
 * comparator orders contacts by getSortName, which puts the last name first.
 */
package com.velderex.TMZ_Den_Haag;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONObject;

public class Contact {
	public int id;
	
	public String firstName;
	public String middleName;
	public String lastName;
	public String suffix;
	public String prefix;
	
	public String photoURL;
	public String photoThumbnailURL;

	public boolean allowEdit = false;

	public ArrayList<HashMap<String, String>> fields;
	public ArrayList<Category> categories;
	public ArrayList<AttributeValue> attributeValues;
	public ArrayList<Attribute> attributes;
	
	public String _type;

	/**
	 * Starts with four empty lists, so code that loops over them, such as the adapter's attribute
	 * search, does not meet null right after construction.
	 */
	public Contact(JSONObject jsonObject) {
		this.fields 		= new ArrayList<HashMap<String,String>>();
		this.categories 	= new ArrayList<Category>();
		this.attributeValues= new ArrayList<AttributeValue>();
		this.attributes 	= new ArrayList<Attribute>();
	}

	/**
	 * Names and photo URLs are copied by reference. The attribute list is new but holds the same
	 * Attribute objects. Each AttributeValue is duplicated, so changing a value on the copy leaves
	 * the source's values as they were.
	 */
	public Contact(Contact contact) {
		this.firstName = contact.firstName;
		this.middleName = contact.middleName;
		this.lastName = contact.lastName;
		this.photoURL = contact.photoURL;
		this.photoThumbnailURL = contact.photoThumbnailURL;
		this.suffix = contact.suffix;
		this.prefix = contact.prefix;
		this.attributes = new ArrayList<Attribute>();
		for (Attribute attribute : contact.attributes) {
			this.attributes.add(attribute);
		}
		
		this.attributeValues = new ArrayList<AttributeValue>();
		for (AttributeValue attributeValue : contact.attributeValues) {
			this.attributeValues.add(new AttributeValue(attributeValue));
		}

	}

	/**
	 * middleName and suffix must be non-null. With first F, middle M, last L and suffix S the
	 * result is "F M L (S)". An empty middle gives "F L (S)", an empty suffix gives "F M L", and
	 * both empty give "F L".
	 */
	public String getFullName() {
		if(this.middleName.length() > 0 && this.suffix.length() > 0){
			return String.format("%s %s %s %s", this.firstName, this.middleName, this.lastName, "("+this.suffix+")");
		}else if(this.middleName.length() > 0 && this.suffix.length() == 0){
			return String.format("%s %s %s", this.firstName, this.middleName, this.lastName);	
		}else if(this.middleName.length() == 0 && this.suffix.length() > 0){
			return String.format("%s %s %s", this.firstName, this.lastName, "("+this.suffix+")");
		}
			return String.format("%s %s", this.firstName, this.lastName);	
	}
	
	public boolean getAllowEdit(){
		return this.allowEdit;
	}

	/**
	 * middleName must be non-null; with middle M this gives "L, M F", and otherwise "L, F".
	 */
	public String getSortName() {
		if(this.middleName.length() > 0){
			return String.format("%s, %s %s", this.lastName, this.middleName, this.firstName);
		}else{
			return String.format("%s, %s", this.lastName, this.firstName);	
		}
	}
	
	public String getPhotoURL() {
		return this.photoURL;
	}

	/**
	 * Casts both arguments to Contact and compares their sort names case-sensitively with
	 * String.compareTo.
	 */
	public static Comparator<Object> contactComparator = new Comparator<Object>() {

		@Override
		public int compare(Object lhs, Object rhs) {
			return ((Contact) lhs).getSortName().compareTo(((Contact) rhs).getSortName());
		}

	};

}
