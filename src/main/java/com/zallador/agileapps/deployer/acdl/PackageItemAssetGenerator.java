/*
 * Creates one ACDL asset per package item other than the package itself, adds it to the composite,
 * records it under the item's id for later passes and reports each addition. An asset's name joins
 * the item id and id, its display name comes from a per-type XPath when one matches, and its type
 * is mapped from the item's numeric type.
 */
package com.zallador.agileapps.deployer.acdl;

import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlCompositeAsset;
import com.webmethods.deployer.common.acdl.AcdlConstants;
import com.webmethods.deployer.common.acdl.AcdlReportMessage;

import java.util.List;
import java.util.Map;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.xpath.XPath;

public class PackageItemAssetGenerator extends AgileAppsAbstractAssetGenerator implements IGenerateAsset {

	@Override
	public void generateAsset(List<Element> packageItemsList, Map<String, AcdlAsset> mapOfAssetComponents,AcdlCompositeAsset packageComposite) throws Exception {
		generatePackageItemAsset(packageItemsList, mapOfAssetComponents, packageComposite);

	}

	/**
	 * Generates assets for all package items except the package itself and registers them by id
	 *
	 * @param packageItemsList
	 * @param mapOfAssetComponents
	 * @param packageComposite
	 * @throws JDOMException
	 */
	private static void generatePackageItemAsset(List<Element> packageItemsList,
			Map<String, AcdlAsset> mapOfAssetComponents, AcdlCompositeAsset packageComposite) throws JDOMException {
		AcdlAsset assetComponent;
		for (Element packageItem : packageItemsList) {
			// Items of the package type are skipped; a later item with the same id replaces the
			// earlier map entry, though both assets stay in the composite.
			if (getIntValue(packageItem, AgileAppsPackageConstants.AgileAppsPackageElement.TYPE.getValue())
					!= mapOfAssetTypes_ACDL2AA
							.get(AcdlConstants.SAGAssetType.AgileApps_PACKAGE.getImplType()).intValue()) {

				assetComponent = createAssetFromPackageItem(packageItem);
				packageComposite.addAsset(assetComponent);
				mapOfAssetComponents.put(getStringValue(packageItem,
						AgileAppsPackageConstants.AgileAppsPackageElement.ID.getValue()), assetComponent);
				messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.ADD, "", assetComponent.getName(),
						assetComponent.getImplementation().getType()));
			}
		}

	}

	/**
	 * Creates an asset from the package item node
	 * 
	 * @param packageItem
	 * @return the created asset
	 * @throws JDOMException
	 */
	private static AcdlAsset createAssetFromPackageItem(Element packageItem) throws JDOMException {
		int packageItemType = getIntValue(packageItem,
				AgileAppsPackageConstants.AgileAppsPackageElement.TYPE.getValue());
		String itemId = getStringValue(packageItem,
				AgileAppsPackageConstants.AgileAppsPackageElement.ITEM_ID.getValue());
		String displayName = itemId;
		String id = getStringValue(packageItem, AgileAppsPackageConstants.AgileAppsPackageElement.ID.getValue());
		if (id != null && !"".equals(id)) {
			// Example: item_id abc and id 12 give asset name abc_12 with display name abc; an
			// empty or missing id leaves the name as abc.
			itemId = itemId + "_" + id;
		}

		AcdlAsset assetComponent;
		// The lookup key is the numeric type followed by the name-element suffix, so each item
		// type can point at its own display-name element; with no key or no matching node the item
		// id stays the display name.
		String xPathForNameElement = mapOfXPaths
				.get(packageItemType + AgileAppsPackageConstants.AgileAppsPackageElement.NAME_ELEMENT.getValue());
		if (xPathForNameElement != null) {
			Element displayNameNode = (Element) XPath.selectSingleNode(packageItem, xPathForNameElement);
			if (displayNameNode != null) {
				displayName = displayNameNode.getValue();
			}
		}
		// The type map must hold this item's type, since its implementation type is read right
		// away.
		AcdlConstants.SAGAssetType assetType = mapOfAssetTypes_AA2ACDL.get(Integer.valueOf(packageItemType));
		assetComponent = new AcdlAsset(itemId, displayName, false);
		assetComponent.setType(assetType);
		assetComponent.setImplementation(assetType.getImplType());
		// Adding Substitutable properties
		assignSubstitutablePropertiesToAssets(null, assetComponent, packageItem);

		return assetComponent;
	}

}
