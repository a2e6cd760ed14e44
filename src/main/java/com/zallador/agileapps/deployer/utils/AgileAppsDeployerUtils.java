/*
 * Builds deployer report messages for the AgileApps composite type.
 */
package com.zallador.agileapps.deployer.utils;

import com.zallador.agileapps.deployer.asset.AgileAppsAssetType;
import com.zallador.agileapps.deployer.asset.AgileAppsCompositeType;
import com.webmethods.deployer.common.acdl.AcdlReportMessage;

public class AgileAppsDeployerUtils {

	public static AcdlReportMessage constructReportMsg(AcdlReportMessage.MessageType msgType, String msg,
			String compName, String assetName, AgileAppsAssetType type, Exception e) {
		// A null asset type becomes an empty string, and the composite type is always AGILEAPPS.
		String assetType = "";
		if (type != null)
			assetType = type.getType();

		return new AcdlReportMessage(msgType, msg, compName, AgileAppsCompositeType.AGILEAPPS.getType(), assetName,
				assetType, e);

	}

}
