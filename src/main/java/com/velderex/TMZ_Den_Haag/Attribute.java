/*
 * Holds an attribute's id, label, value type and value list, read through getters. AttributeValue
 * matches its package-visible idAttribute against a JSON attribute_id.
 */
package com.velderex.TMZ_Den_Haag;

import android.database.Cursor;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Attribute {
	public String label;
	public String valueType;
	int idAttribute;
	ArrayList<String> values;

	public Attribute(JSONObject object) throws JSONException {
	  }

	public Attribute(Cursor cursor) {
	}

	public int getIdAttribute() {
		return idAttribute;
	}

	public String getValueType() {
		return valueType;
	}

	public String getLabel() {
		return label;
	}

	public ArrayList<String> getValues() {
		return values;
	}

}
