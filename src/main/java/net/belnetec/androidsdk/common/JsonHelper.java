/*
 * Static accessors for org.json objects: the get methods demand a present, non-null value and turn
 * parse failures into ClassCastException, while the opt methods return a caller default when the
 * key is absent or JSON null. toJsonArray maps a collection through a Converter into a new
 * JSONArray.
 */
package net.belnetec.androidsdk.common;

import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Helper class for unwrapping JSON objects
 */
public class JsonHelper {
	public static <T, R> JSONArray toJsonArray(Collection<T> collection, Converter<T, R> converter) {
		JSONArray array = new JSONArray();
		for (T element : collection) {
			// Elements are converted in the collection's iteration order.
			array.put(converter.convert(element));
		}
		return array;
	}
	
	public static Date getDate(JSONObject object, String name) {
		// isNull is true for both a missing key and JSON null, so both end at the
		// NullPointerException below.
		if (!object.isNull(name)) {
			// optString turns non-string values into text, e.g. the number 5 becomes "5" before
			// parsing.
			String dateString = object.optString(name);
			try {
				return DateHelper.dateFromStringUnsafe(dateString);
			} catch (ParseException e) {
				throw new ClassCastException("Can't parse date from '" + dateString + "'");
			}
		}
		
		throw new NullPointerException("Name '" + name + "' doesn't have any mapping in JSON");
	}
	
	public static UUID getUuid(JSONObject object, String name) {
		if (!object.isNull(name)) {
			String uuidString = object.optString(name);
			try {
				return UUID.fromString(uuidString);
			} catch (IllegalArgumentException e) {
				throw new ClassCastException("Can't parse UUID from '" + uuidString + "'");
			}
		}
		
		throw new NullPointerException("Name '" + name + "' doesn't have any mapping in JSON");
	}

	public static Date optDate(JSONObject object, String name, Date defaultValue) {
		if (object.isNull(name)) {
			return defaultValue;
		}
		// No exception is caught here, so parse failures are left to DateHelper.dateFromString.
		return DateHelper.dateFromString(object.optString(name));
	}
	
	public static int optInt(JSONObject object, String name, int defaultValue) {
		if (object.isNull(name)) {
			return defaultValue;
		}
		// Coerces rather than rejects: "12" gives 12, while a non-numeric value gives 0, not
		// defaultValue.
		return object.optInt(name);
	}
	
	public static Integer optInteger(JSONObject object, String name) {
		if (object.isNull(name)) {
			return null;
		}
		// A non-numeric value gives 0 here, not null.
		return object.optInt(name);
	}
	
	public static boolean optBoolean(JSONObject object, String name, boolean defaultValue) {
		if (object.isNull(name)) {
			return defaultValue;
		}
		// The string "true" counts as true; any other non-boolean gives false.
		return object.optBoolean(name);
	}
	
	public static String optString(JSONObject object, String name, String defaultValue) {
		if (object.isNull(name)) {
			return defaultValue;
		}
		return object.optString(name);
	}
	
	public static String[] optStringArray(JSONObject object, String name, boolean emptyIfNull) {
		JSONArray array = object.optJSONArray(name);
		// Absent keys, JSON null and non-array values all land here.
		if (array == null) {
			return emptyIfNull ? new String[0] : null;
		}

		String[] stringArray = new String[array.length()];
		for (int i = 0; i < stringArray.length; ++i) {
			stringArray[i] = array.optString(i);
		}
		return stringArray;
	}
	
	public static UUID optUuid(JSONObject object, String name, UUID defaultValue) {
		if (object.isNull(name)) {
			return defaultValue;
		}
		
		String uuidString = object.optString(name);
		try {
			return UUID.fromString(uuidString);
		} catch (IllegalArgumentException e) {
			// Same mapping as getUuid; only an absent or null key gives the default.
			throw new ClassCastException("Can't parse UUID from '" + uuidString + "'");
		}
	}
	
	public static JSONObject optJsonObject(JSONObject object, String name, JSONObject defaultValue) throws JSONException {
		if (object.isNull(name)) {
			return defaultValue;
		}
		// A present value that is not an object gives null, not defaultValue.
		return object.optJSONObject(name);
	}
	
	public abstract class Converter<T, R> {
		public abstract R convert(T element);
	}
}
