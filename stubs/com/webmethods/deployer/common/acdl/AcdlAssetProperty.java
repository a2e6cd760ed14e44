/*
 * Stand-in for the outside ACDL library's asset property: a name, a type and its values.
 */
package com.webmethods.deployer.common.acdl;

import java.util.ArrayList;
import java.util.List;

public class AcdlAssetProperty {

	private final String name;
	private String type;
	boolean secured;
	private final List<String> values = new ArrayList<String>();

	public AcdlAssetProperty(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void addValue(String value) {
		values.add(value);
	}

	public List<String> getValues() {
		return values;
	}
}
