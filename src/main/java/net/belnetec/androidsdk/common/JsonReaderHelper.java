package net.belnetec.androidsdk.common;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.Reader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Builds org.json trees from a streaming android.util.JsonReader. The reader passed in is never
 * closed here; the caller owns it.
 */
public class JsonReaderHelper {
	/** Read json object from stream
	 * @param stream Stream
	 * @return JSONObject or JSONArray
	 * @throws IOException Exception on read
	 * @throws JSONException Exception on parsing
	 */
	public static Object readJson(Reader stream) throws IOException, JSONException {
		JsonReader reader = new JsonReader(stream);
		JsonToken token = reader.peek();
		switch (token) {
			case BEGIN_OBJECT:
				return readObject(reader);
				
			case BEGIN_ARRAY:
				return readArray(reader);
		
			// Null is returned only when the first peek reports END_DOCUMENT.
			case END_DOCUMENT:
				return null;
				
			default:
				// Top-level scalars are rejected; only an object or array is accepted.
				throw new JSONException("Unexpected token: " + token);
		}
	}
	
	/** Read json object from stream
	 * @param stream Stream
	 * @return JSONObject
	 * @throws IOException Exception on read
	 * @throws JSONException Exception on parsing
	 */
	public static JSONObject readJsonObject(Reader stream) throws IOException, JSONException {
		JsonReader reader = new JsonReader(stream);
		// beginObject throws IllegalStateException if the input does not start with an object.
		return readObject(reader);
	}
	
	
	/** Read json array from stream
	 * @param stream Stream
	 * @return JSONArray
	 * @throws IOException Exception on read
	 * @throws JSONException Exception on parsing
	 */
	public static JSONArray readJsonArray(Reader stream) throws IOException, JSONException {
		JsonReader reader = new JsonReader(stream);
		return readArray(reader);
	}
	
	
	public static JSONObject readObject(JsonReader reader) throws IOException, JSONException {
		JSONObject object = new JSONObject();
		
		reader.beginObject();
		
		// Each pass consumes exactly one name and its value, so the peek always moves forward
		// until END_OBJECT.
		while (true) {
			JsonToken token = reader.peek();
			if (token == JsonToken.END_OBJECT) {
				break;
			}
			
			if (token == JsonToken.NAME) {
				String name = reader.nextName();
		
				switch (reader.peek()) {
					case BEGIN_OBJECT:
						object.put(name, readObject(reader));
						break;
						
					case BEGIN_ARRAY:
						object.put(name, readArray(reader));
						break;
						
					case STRING:
						object.put(name, reader.nextString());
						break;
				
					case NUMBER:
						// Read as org.json reads a number: Integer, Long beyond int range, Double
						// with a fraction or exponent.
						object.put(name, new JSONTokener(reader.nextString()).nextValue());
						break;
				
					case BOOLEAN:
						object.put(name, reader.nextBoolean());
						break;
					
					case NULL:
						reader.nextNull();
						// The cast selects put(String, Object). With a null value, org.json
						// removes the key, so JSON nulls end up as absent keys.
						object.put(name, (Object) null);
						break;
				
					default:
						throw new JSONException("Unexpected token: " + token);
				}
			} else {
				throw new JSONException("Unexpected token instead NAME: " + token);
			}
		}
		
		// Consumes the END_OBJECT token that the loop peeked.
		reader.endObject();
		
		return object;
	}
	
	public static JSONArray readArray(JsonReader reader) throws IOException, JSONException {
		JSONArray array = new JSONArray();
		
		reader.beginArray();
		
		while (true) {
			JsonToken token = reader.peek();
			if (token == JsonToken.END_ARRAY) {
				break;
			}
			
			switch (token) {
				case BEGIN_OBJECT:
					array.put(readObject(reader));
					break;
					
				case BEGIN_ARRAY:
					array.put(readArray(reader));
					break;
					
				case STRING:
					array.put(reader.nextString());
					break;
			
				case NUMBER:
					array.put(new JSONTokener(reader.nextString()).nextValue());
					break;
			
				case BOOLEAN:
					array.put(reader.nextBoolean());
					break;
				
				case NULL:
					reader.nextNull();
					// Unlike the object case, this keeps a slot, so later indices stay aligned
					// with the input.
					array.put((Object) null);
					break;
			
				default:
					throw new JSONException("Unexpected token: " + token);
			}
		}
		
		reader.endArray();
		
		return array;
	}
}
