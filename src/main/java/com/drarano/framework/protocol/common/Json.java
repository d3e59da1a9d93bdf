/*
 * Converts between nested HashMap and List structures and JSON using org.json. Serialising writes
 * a HashMap depth-first into a single JSONStringer, opening a nested object or array wherever a
 * map or list value appears. Parsing tokenises the text and, for a top-level object, rebuilds it
 * recursively: objects become HashMaps, arrays become ArrayLists, and strings, integers, longs,
 * booleans and doubles are kept as they are.
 */
package com.drarano.framework.protocol.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONTokener;

public class Json {
	/**
	 * Returns null for null or non-HashMap input.
	 */
	public static JSONStringer ObjectToJsonObject(Object obj){
		JSONStringer jStringer = null;
		try {
			if(obj == null)
				return null;
			if(HashMap.class.isInstance(obj)){
				jStringer = new JSONStringer();
				jStringer = convertObjectToJsonObject(obj, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jStringer;
	}
	
	/**
	 * A non-null parent receives the output directly, which is how nested maps end up inside the
	 * enclosing object or array. Keys are cast to String.
	 */
	private static JSONStringer convertObjectToJsonObject(Object obj,
			JSONStringer parent) {
		JSONStringer jStringer;
	    if(parent==null)
	    	jStringer = new JSONStringer();
	    else
	    	jStringer = parent;
		try {
			HashMap<String, Object> hashMap = (HashMap<String, Object>) obj;
			jStringer.object();
			for (Object key : hashMap.keySet()) {
				Object object = hashMap.get(key);
				if(HashMap.class.isInstance(object)){
					jStringer.key((String) key);
					convertObjectToJsonObject(object, jStringer);
				} else if(List.class.isInstance(object)){
					jStringer.key((String) key);
					jStringer.array();
					List<Object> list = (List<Object>) object;
					for(Object subObj : list){
						if(HashMap.class.isInstance(subObj)){
							// A map inside a list becomes an object element; any other element is
							// written through value().
							convertObjectToJsonObject(subObj, jStringer);
						}else{
							jStringer.value(subObj);
						}
					}
					jStringer.endArray();
				} else {
					jStringer.key((String) key);
					jStringer.value(object);
				}
			}
			jStringer.endObject();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return jStringer;
	}
	
	/**
	 * Only a top-level object yields a result: "[1,2]" gives null, while {"a":[1,{"b":true}]}
	 * gives a map from "a" to [1, {b=true}].
	 */
	public static Object parserJSON(String jsonString){
		if(jsonString == null || jsonString.length() == 0)
			return null;
		Object ret = null; 
		try {
			JSONTokener jsonParser = new JSONTokener(jsonString);
			Object obj = jsonParser.nextValue();
			if(JSONObject.class.isInstance(obj)) {
				ret = convertJSONtoObject(obj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	private static Object convertJSONtoObject(Object obj) {
		Object ret = null;
		try {
			if(JSONArray.class.isInstance(obj)){
				JSONArray value = (JSONArray)obj;
				if(value == null)
					return ret;
				List<Object> retList = new ArrayList<Object>();
				ret = retList;
				int len = value.length();
				for(int i=0;i<len;i++){
					 retList.add(convertJSONtoObject(value.get(i)));
				}
			}
			else if (JSONObject.class.isInstance(obj)) {
				JSONObject jObj = (JSONObject) obj;
				if(jObj == null)
					return ret;
				HashMap<String,Object> jMap = new HashMap<String,Object>();
				ret = jMap;
				JSONArray nameArray = jObj.names();
				if(nameArray==null)	
					return ret;

				int len = nameArray.length();
				for (int i = 0; i < len; i++) {
					Object nameObj = nameArray.get(i);
					// JSONObject names are strings, so this only skips anything else.
					if (String.class.isInstance(nameObj)){
						Object o = convertJSONtoObject(jObj.get(nameObj.toString()));
						jMap.put(nameObj.toString(), o);
					}
				}
			}else{
				// Values of any other type, such as JSONObject.NULL, map to null.
				if(String.class.isInstance(obj)){
					ret = obj.toString();
				}
				else if(Integer.class.isInstance(obj)){
					ret = (Integer)obj;
				}
				else if(Long.class.isInstance(obj)){
					ret = (Long)obj;
				}
				else if(Boolean.class.isInstance(obj)){
					ret = (Boolean)obj;
				}
				else if(Double.class.isInstance(obj))
				{
					ret = (Double)obj;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
}
