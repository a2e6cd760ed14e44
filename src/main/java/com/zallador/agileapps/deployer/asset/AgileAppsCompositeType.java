/*
 * Names the composite kinds: a single AGILEAPPS constant whose display string is also the only
 * text getCompositeType accepts.
 */
package com.zallador.agileapps.deployer.asset;

import com.zallador.agileapps.deployer.exception.AgileAppsDeployerRuntimeException;

public enum AgileAppsCompositeType {
	AGILEAPPS("AgileApps");

	private String _type;

	private AgileAppsCompositeType(String type) {
		this._type = type;
	}

	public String getType() {
		return _type;
	}

	public static AgileAppsCompositeType getCompositeType(String enumString)
			throws AgileAppsDeployerRuntimeException {
		// Exact, case-sensitive match; null or any other string, e.g. "agileapps", throws the
		// deployer exception instead of returning null.
		if ("AgileApps".equals(enumString)) {
			return AGILEAPPS;
		}
		throw new AgileAppsDeployerRuntimeException("Composite type "
				+ enumString + " is invalid.");
	}
}
