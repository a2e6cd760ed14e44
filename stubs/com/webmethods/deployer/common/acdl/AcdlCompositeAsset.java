/*
 * Stand-in for the outside ACDL library's composite: an asset with a namespace, a runtime version,
 * build data and the assets it holds.
 */
package com.webmethods.deployer.common.acdl;

import com.webmethods.deployer.common.acdl.AcdlConstants.SAGApplicationNs;

import java.util.ArrayList;
import java.util.List;

public class AcdlCompositeAsset extends AcdlAsset {

	private SAGApplicationNs targetNamespace;
	private String runtimeVersion;
	private final List<AcdlCompositeAssetBuildDatum> buildData = new ArrayList<AcdlCompositeAssetBuildDatum>();
	private final List<AcdlAsset> assets = new ArrayList<AcdlAsset>();

	public SAGApplicationNs getTargetNamespace() {
		return targetNamespace;
	}

	public void setTargetNamespace(SAGApplicationNs targetNamespace) {
		this.targetNamespace = targetNamespace;
	}

	public String getRuntimeVersion() {
		return runtimeVersion;
	}

	public void setRuntimeVersion(String runtimeVersion) {
		this.runtimeVersion = runtimeVersion;
	}

	public List<AcdlCompositeAssetBuildDatum> getBuildData() {
		return buildData;
	}

	public void applyBuildDatum(AcdlCompositeAssetBuildDatum buildDatum) {
		buildData.add(buildDatum);
	}

	public List<AcdlAsset> getAssets() {
		return assets;
	}

	public void addAsset(AcdlAsset asset) {
		assets.add(asset);
	}
}
