/*
 * Streams org.json trees into an android JsonWriter, recursing through writeValue so nested
 * objects and arrays are written in place, in key or index order.
 */
package net.belnetec.androidsdk.common;

import android.util.JsonWriter;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonWriterHelper {
	public static void writeJsonObject(JSONObject object, JsonWriter writer) throws IOException {
		writer.beginObject();
	
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String name = keys.next();
			Object value = object.opt(name);
		
			writer.name(name);
			writeValue(value, writer);
		}
	
		writer.endObject();
	}
	
	public static void writeJsonArray(JSONArray array, JsonWriter writer) throws IOException {
		writer.beginArray();
	
		int length = array.length();
		for (int i = 0; i < length; ++i) {
			Object value = array.opt(i);
			writeValue(value, writer);
		}
	
		writer.endArray();
	}
	
	private static void writeValue(Object value, JsonWriter writer) throws IOException {
		// Both Java null and JSONObject.NULL become JSON null.
		if (value == null || value == JSONObject.NULL) {
			writer.nullValue();
		} else if (value instanceof JSONArray) {
			writeJsonArray((JSONArray) value, writer);
		} else if (value instanceof JSONObject) {
			writeJsonObject((JSONObject) value, writer);
		} else if (value instanceof Boolean) {
			writer.value((Boolean) value);
		} else if (value instanceof Number) {
			writer.value((Number) value);
		} else {
			// Any other value, such as a String, is written as its toString text.
			writer.value(value.toString());
		}

	}
	
}
