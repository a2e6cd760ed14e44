/*
 * Stand-in for the outside IDataMap utility: a Map view over an IData document.
 */
package com.zallador.util;

import com.wm.data.IData;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Set;

public class IDataMap extends AbstractMap<String, Object> {

	private final IData data;

	public IDataMap() {
		this(null);
	}

	public IDataMap(IData data) {
		this.data = data == null ? new IData() : data;
	}

	public IData getIData() {
		return data;
	}

	@Override
	public Set<Entry<String, Object>> entrySet() {
		return data.entrySet();
	}

	@Override
	public Object put(String key, Object value) {
		return data.put(key, value);
	}

	public String getAsString(String key) {
		Object value = data.get(key);
		return value == null ? null : String.valueOf(value);
	}

	public Integer getAsInteger(String key) {
		Object value = data.get(key);
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		return value == null ? null : Integer.valueOf(value.toString().trim());
	}

	public IData getAsIData(String key) {
		Object value = data.get(key);
		return value instanceof IData ? (IData) value : null;
	}

	public IDataMap getAsIDataMap(String key) {
		IData value = getAsIData(key);
		return value == null ? null : new IDataMap(value);
	}

	/**
	 * An IData[] as it is, or an Object[] whose elements are all IData.
	 */
	public IData[] getAsIDataArray(String key) {
		Object value = data.get(key);
		if (value instanceof Object[]) {
			Object[] values = (Object[]) value;
			return value instanceof IData[] ? (IData[]) value : Arrays.copyOf(values, values.length, IData[].class);
		}
		return null;
	}

	/**
	 * Follows the keys through nested IData documents; null when one is missing.
	 */
	public Object getNested(Object... keys) {
		Object value = data;
		for (Object key : keys) {
			if (!(value instanceof IData)) {
				return null;
			}
			value = ((IData) value).get(key);
		}
		return value;
	}
}
