/*
 * Adds BPM process assets for the dbo processes declared under AgileApps object package items and
 * makes each object's asset depend on them. For every item of the object type, the asset already
 * registered under the item's id is looked up; the item's object element is scanned for dbo
 * processes, each becomes a new BPM process asset that is added to the composite and reported, and
 * the object's asset gains a BPM-namespace dependency on each by display name. Object items with
 * no registered asset are skipped before any process asset is created.
 */
package com.zallador.agileapps.deployer.acdl;

import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlAssetDependency;
import com.webmethods.deployer.common.acdl.AcdlCompositeAsset;
import com.webmethods.deployer.common.acdl.AcdlConstants;
import com.webmethods.deployer.common.acdl.AcdlReportMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.json.JSONException;
import org.json.JSONObject;

public class DBOProcessAssetGeneration extends AgileAppsAbstractAssetGenerator implements IGenerateAsset {
	@Override
	public void generateAsset(List<Element> packageItemsList, Map<String, AcdlAsset> mapOfAssetComponents,
			AcdlCompositeAsset packageComposite) throws JDOMException, IOException, JSONException {
		for (Element packageItem : packageItemsList) {

			// Type codes come from the base generator's ACDL-to-AgileApps map and are compared as
			// ints.
			if (getIntValue(packageItem,
					AgileAppsPackageConstants.AgileAppsPackageElement.TYPE.getValue())
					== mapOfAssetTypes_ACDL2AA
							.get(AcdlConstants.SAGAssetType.AgileApps_OBJECT.getImplType()).intValue()) {

				manageAssetforDBO(packageItem, mapOfAssetComponents, packageComposite);
			}
		}
	}

	private static void manageAssetforDBO(Element packageItem, Map<String, AcdlAsset> mapOfAssetComponents,
			AcdlCompositeAsset packageComposite) throws JDOMException, IOException, JSONException {
		AcdlAsset assetComponent;
		assetComponent = mapOfAssetComponents
				.get(getStringValue(packageItem,
						AgileAppsPackageConstants.AgileAppsPackageElement.ID.getValue()));
		if (assetComponent == null) {
			return;
		}
		AcdlAsset dbo_process_asset;

		Element objElement = packageItem.getChild(AgileAppsPackageConstants.AgileAppsPackageElement.OBJECT.getValue());

		ArrayList<AcdlAsset> dbo_process_asset_list = createAssetForDBO(objElement, packageComposite);

		for (Iterator<AcdlAsset> i = dbo_process_asset_list.iterator(); i.hasNext();) {
			dbo_process_asset = i.next();

			// The dependency names the process asset by its display name, not by its unique asset
			// name.
			assetComponent.applyDependency(new AcdlAssetDependency(dbo_process_asset.getDisplayName(),
					AcdlConstants.SAGApplicationNs.BPM));

		}

	}

	private static ArrayList<AcdlAsset> createAssetForDBO(Element objectItem, AcdlCompositeAsset packageComposite)
			throws JDOMException, JSONException {

		// Every process asset takes the BPM process type, looked up once through the type maps.
		int packageItemType = mapOfAssetTypes_ACDL2AA
				.get(AcdlConstants.SAGAssetType.BPM_PROCESS.getImplType()).intValue();
		AcdlAsset assetComponent;
		ArrayList<AcdlAsset> dbo_process_list = new ArrayList<AcdlAsset>();
		String dbo_process_model_id = null;
		String objectId = getStringValue(objectItem,
				AgileAppsPackageConstants.AgileAppsPackageElement.OBJECT_ID.getValue());
		// displayName and itemId start as the object id and empty, and carry over between
		// iterations: a process with an empty id or model id reuses the previous process's value.
		String displayName = objectId;
		String itemId = "";

		Element dboprocess = objectItem
				.getChild(AgileAppsPackageConstants.AgileAppsPackageElement.DBO_PROCESSES.getValue());
		if (dboprocess != null) {
			List<Element> dboProcessList = dboprocess
					.getChildren(AgileAppsPackageConstants.AgileAppsPackageElement.DBO_PROCESS.getValue());
			for (Element dbo_process : dboProcessList) {
				String id = getStringValue(dbo_process, AgileAppsPackageConstants.AgileAppsPackageElement.ID.getValue());
				if (id != null && !"".equals(id)) {
					itemId = id;
				}

				dbo_process_model_id = getDBOProcessModel(dbo_process);
				if (dbo_process_model_id != null && !"".equals(dbo_process_model_id)) {
					// A model id a:b:c gives display name a_b. (c); one with fewer than three
					// parts gives null, and that process is skipped.
					displayName = modifyDBOProcessModelId(dbo_process_model_id);

				}

				if (displayName == null)
					continue;

				// Example: display name a_b. (c) and id 17 give asset name a_b. (c)_17.
				String assetName = displayName + "_" + itemId;

				AcdlConstants.SAGAssetType assetType = mapOfAssetTypes_AA2ACDL.get(Integer.valueOf(packageItemType));
				assetComponent = new AcdlAsset(assetName, displayName, false);
				assetComponent.setType(assetType);
				assetComponent.setImplementation(assetType.getImplType());
				messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.ADD, "", assetComponent.getName(),
						assetComponent.getImplementation().getType()));
				packageComposite.addAsset(assetComponent);
				dbo_process_list.add(assetComponent);
			}
		}
		return dbo_process_list;
	}

	/**
	 * Parses the process's additional info as a JSON object and returns its process model id
	 * member; org.json throws JSONException when the text is not a JSON object or the member is
	 * missing.
	 */
	private static String getDBOProcessModel(Element dbo_process) throws JSONException, JDOMException {
		String dbo_process_model_id = null;
		String dbo_additionalInfo = getStringValue(dbo_process,
				AgileAppsPackageConstants.AgileAppsPackageElement.ADDITIONAL_INFO.getValue());
		JSONObject dbo_aditionalinfo_obj = new JSONObject(dbo_additionalInfo);
		if (dbo_aditionalinfo_obj != null) {
			dbo_process_model_id = dbo_aditionalinfo_obj
					.getString(AgileAppsPackageConstants.AgileAppsPackageElement.PROCESS_MODEL_ID.getValue());
		}
		return dbo_process_model_id;
	}

	/**
	 * Only the first three colon-separated parts are used; any further parts are ignored.
	 */
	private static String modifyDBOProcessModelId(String dbo_process_model_id) {
		String deployer_dbo_process_id = null;
		String[] dbo_process_model_details_Array = dbo_process_model_id.split(":");
		if (dbo_process_model_details_Array.length > 2) {
			deployer_dbo_process_id = dbo_process_model_details_Array[0] + "_" + dbo_process_model_details_Array[1]
					+ ". (" + dbo_process_model_details_Array[2] + ")";
		}
		return deployer_dbo_process_id;
	}
}
