/*
 * Stand-in for the outside ACDL library's build datum: a name and a value, which may be null.
 */
package com.webmethods.deployer.common.acdl;

public class AcdlCompositeAssetBuildDatum {

	private final String name;
	private final String value;

	public AcdlCompositeAssetBuildDatum(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
