/*
 * Stand-in for the integration host's IData document: an ordered key/value map.
 */
package com.wm.data;

import java.util.LinkedHashMap;

public class IData extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;
}
