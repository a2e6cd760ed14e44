/*
 * Stand-in for the outside ACDL library's dependency: the name of the asset depended on and its
 * namespace.
 */
package com.webmethods.deployer.common.acdl;

import com.webmethods.deployer.common.acdl.AcdlConstants.SAGApplicationNs;

public class AcdlAssetDependency {

	private final String name;
	private final SAGApplicationNs namespace;

	public AcdlAssetDependency(String name, SAGApplicationNs namespace) {
		this.name = name;
		this.namespace = namespace;
	}

	public String getName() {
		return name;
	}

	public SAGApplicationNs getNamespace() {
		return namespace;
	}
}
