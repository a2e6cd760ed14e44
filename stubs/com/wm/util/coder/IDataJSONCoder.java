/*
 * Stand-in for the integration host's JSON coder: IData to JSON and back, through org.json.
 * Nested IData become objects, arrays stay arrays (an array of objects decodes to IData[]).
 */
package com.wm.util.coder;

import com.wm.data.IData;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class IDataJSONCoder {

	public byte[] encodeToBytes(IData data) {
		return new JSONObject(data).toString().getBytes(StandardCharsets.UTF_8);
	}

	public IData decode(InputStream input) throws IOException, InvalidDatatypeException {
		try {
			return (IData) fromJSON(new JSONObject(new JSONTokener(input)));
		} catch (JSONException e) {
			throw new InvalidDatatypeException("Not a JSON document: " + e.getMessage());
		}
	}

	private static Object fromJSON(Object value) {
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			IData data = new IData();
			for (String key : object.keySet()) {
				data.put(key, fromJSON(object.get(key)));
			}
			return data;
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			boolean allObjects = true;
			Object[] values = new Object[array.length()];
			for (int i = 0; i < values.length; i++) {
				values[i] = fromJSON(array.get(i));
				allObjects &= values[i] instanceof IData;
			}
			return allObjects ? Arrays.copyOf(values, values.length, IData[].class) : values;
		}
		return value == JSONObject.NULL ? null : value;
	}
}
