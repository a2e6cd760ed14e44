/*
 * Plain holder that pairs a composite name and composite type with a list of assets. Every field
 * starts null until its setter runs, and the list reference is stored and returned exactly as
 * given.
 */
package com.zallador.agileapps.deployer.asset;

import java.util.List;

public class AgileAppsArtifact {

	private String _compositeName;
	private AgileAppsCompositeType _compositeType;
	private List<AgileAppsAsset> _assetList;

	public String getCompositeName() {
		return _compositeName;
	}

	public void setCompositeName(String compositeName) {
		_compositeName = compositeName;
	}

	public AgileAppsCompositeType getCompositeType() {
		return _compositeType;
	}

	public void setCompositeType(AgileAppsCompositeType compositeType) {
		_compositeType = compositeType;
	}

	public List<AgileAppsAsset> getAssetList() {
		return _assetList;
	}

	public void setAssetList(List<AgileAppsAsset> assetList) {
		_assetList = assetList;
	}
}
