/*
 * Links a value to its Attribute by id; the value is either parsed from JSON or copied from
 * another AttributeValue.
 */
package com.velderex.TMZ_Den_Haag;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AttributeValue {
	public Attribute attribute;
	String value;
	int attributeID;
	
	/**
	 * Takes the first attribute whose id equals attribute_id, and reads value only when one
	 * matches. With no match, attribute and value stay null. A missing attribute_id throws
	 * JSONException.
	 */
	public AttributeValue(JSONObject jsonObject, ArrayList<Attribute> attributes) throws JSONException {
		attributeID	= jsonObject.getInt("attribute_id");
		for (Attribute attribute : attributes) 
		{
			if(attribute.idAttribute == attributeID){
				this.attribute = attribute;
				this.value = jsonObject.getString("value");
				break;
			}
		}
	}

	public AttributeValue(AttributeValue attributeValue) {
		this.value = attributeValue.value;
		this.attribute = attributeValue.attribute;
		this.attributeID = attributeValue.attributeID;
	}

	public AttributeValue() {
		
	}

}
