/*
 * Stand-in for the integration host's IData factory.
 */
package com.wm.data;

public class IDataFactory {

	public static IData create() {
		return new IData();
	}

	/**
	 * Each row is a key followed by its value.
	 */
	public static IData create(Object[][] rows) {
		IData data = new IData();
		for (Object[] row : rows) {
			data.put((String) row[0], row[1]);
		}
		return data;
	}
}
