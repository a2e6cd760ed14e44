/*
 * Builds assets for AgileApps package items in two passes, delegating to generators that share the
 * caller's asset map and composite.
 */
package com.zallador.agileapps.deployer.acdl;

import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlCompositeAsset;

import java.util.List;
import java.util.Map;

import org.jdom2.Element;

public class AssetGenerator implements IGenerateAsset {

	@Override
	public void generateAsset(List<Element> packageItemsList, Map<String, AcdlAsset> mapOfAssetComponents,
			AcdlCompositeAsset packageComposite) throws Exception {
		// Must run first: the DBO pass finds object assets in mapOfAssetComponents by id and does
		// nothing for an id this pass did not register.
		generateAssetforPackageItems(packageItemsList, mapOfAssetComponents, packageComposite);
		generateAssetforDBO(packageItemsList, mapOfAssetComponents, packageComposite);

	}

	private static void generateAssetforPackageItems(List<Element> packageItemsList,
			Map<String, AcdlAsset> mapOfAssetComponents, AcdlCompositeAsset packageComposite) throws Exception {
		new PackageItemAssetGenerator().generateAsset(packageItemsList, mapOfAssetComponents, packageComposite);

	}

	private static void generateAssetforDBO(List<Element> packageItemsList, Map<String, AcdlAsset> mapOfAssetComponents,
			AcdlCompositeAsset packageComposite) throws Exception {
		new DBOProcessAssetGeneration().generateAsset(packageItemsList, mapOfAssetComponents, packageComposite);

	}

}
