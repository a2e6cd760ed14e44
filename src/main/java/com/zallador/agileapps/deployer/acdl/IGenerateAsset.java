/*
 * Contract for a generation pass that turns package item elements into assets, adds them to the
 * composite and reads or fills the id-keyed asset map shared between passes.
 */
package com.zallador.agileapps.deployer.acdl;

import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlCompositeAsset;

import java.util.List;
import java.util.Map;

import org.jdom2.Element;

public interface IGenerateAsset {
	void generateAsset(List<Element> packageItemsList, Map<String, AcdlAsset> mapOfAssetComponents,
			AcdlCompositeAsset packageComposite) throws Exception;
}
