package com.zallador.agileapps.deployer.acdl;

import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlAssetProperty;
import com.webmethods.deployer.common.acdl.AcdlCompositeAsset;
import com.webmethods.deployer.common.acdl.AcdlConstants.SAGAssetType;
import com.webmethods.deployer.common.acdl.AcdlReportMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.xpath.XPath;

/*****************************************************************************
 * Convert AgileApps variable asset type names into constants. 
 *****************************************************************************/
@SuppressWarnings("nls")
public abstract class AgileAppsAbstractAssetGenerator {
	
	// Map storing hardcoded mapping between Agile apps Asset types and ACDL asset types. 
	protected static final Map<Integer, SAGAssetType> mapOfAssetTypes_AA2ACDL = new HashMap<Integer, SAGAssetType>();
	// Reverse maapping of mapOfAssetTypes_AA2ACDL
	public static final Map<String, Integer> mapOfAssetTypes_ACDL2AA = new HashMap<String, Integer>();
	// Map storing association of asset type with substitutable properties
	protected static final Map<SAGAssetType, Map<String, AssetPath>> mapOfAssetProperties = new HashMap<SAGAssetType, Map<String, AssetPath>>();
	// Map storing all the Xpaths of asset items of the metadata_adapter.xml
	protected static final Map<String, String> mapOfXPaths = new HashMap<String, String>();
	// List of role upgrade options for a roles asset. 
	protected static List<String> roleUpgradeOptionsList = new ArrayList<String>();
	/**
	 * This list and the other static collections are shared by every subclass and call, and they
	 * are never cleared here.
	 */
	protected static List<AcdlReportMessage> messages = new ArrayList<AcdlReportMessage>();
	
	
	
	static {
		// Agile Apps Asset Types specified by numbers
		mapOfAssetTypes_AA2ACDL.put(Integer.valueOf(1), SAGAssetType.AgileApps_APPLICATION);
		mapOfAssetTypes_AA2ACDL.put(Integer.valueOf(2), SAGAssetType.AgileApps_OBJECT);
		mapOfAssetTypes_AA2ACDL.put(Integer.valueOf(3), SAGAssetType.AgileApps_REPORT);
		mapOfAssetTypes_AA2ACDL.put(Integer.valueOf(4), SAGAssetType.AgileApps_WIDGETS_PAGE);
		mapOfAssetTypes_AA2ACDL.put(Integer.valueOf(5), SAGAssetType.AgileApps_DOCUMENT);
		mapOfAssetTypes_AA2ACDL.put(Integer.valueOf(6), SAGAssetType.AgileApps_LETTER_HEAD);
		mapOfAssetTypes_AA2ACDL.put(Integer.valueOf(7), SAGAssetType.AgileApps_EMAIL_TEMPLATES);
		mapOfAssetTypes_AA2ACDL.put(Integer.valueOf(8), SAGAssetType.AgileApps_FUNCTION);
		mapOfAssetTypes_AA2ACDL.put(Integer.valueOf(9), SAGAssetType.AgileApps_COMPONENT);
		mapOfAssetTypes_AA2ACDL.put(Integer.valueOf(10), SAGAssetType.AgileApps_PAGE);
		mapOfAssetTypes_AA2ACDL.put(Integer.valueOf(11), SAGAssetType.AgileApps_CLASS);
		mapOfAssetTypes_AA2ACDL.put(Integer.valueOf(12), SAGAssetType.AgileApps_RESOURCE);
		mapOfAssetTypes_AA2ACDL.put(Integer.valueOf(13), SAGAssetType.AgileApps_WEB_TAB);
		mapOfAssetTypes_AA2ACDL.put(Integer.valueOf(14), SAGAssetType.AgileApps_DATABASE_VIEW);
		// There is no type 15, so get(15) returns null, and types 21, 23 and 25 have no name XPath
		// in mapOfXPaths.
		mapOfAssetTypes_AA2ACDL.put(Integer.valueOf(16), SAGAssetType.AgileApps_SIDEBAR);
		mapOfAssetTypes_AA2ACDL.put(Integer.valueOf(17), SAGAssetType.AgileApps_ROLES);
		mapOfAssetTypes_AA2ACDL.put(Integer.valueOf(18), SAGAssetType.AgileApps_TEAMS);
		mapOfAssetTypes_AA2ACDL.put(Integer.valueOf(19), SAGAssetType.AgileApps_TEAM_DATA_SHARING);
		mapOfAssetTypes_AA2ACDL.put(Integer.valueOf(20), SAGAssetType.AgileApps_MAPPING_PROFILE);
		mapOfAssetTypes_AA2ACDL.put(Integer.valueOf(21), SAGAssetType.AgileApps_TRANSLATION_WORKBENCH);
		mapOfAssetTypes_AA2ACDL.put(Integer.valueOf(22), SAGAssetType.AgileApps_SITE);
		mapOfAssetTypes_AA2ACDL.put(Integer.valueOf(23), SAGAssetType.AgileApps_PACKAGE);
		mapOfAssetTypes_AA2ACDL.put(Integer.valueOf(24), SAGAssetType.AgileApps_CUSTOM);
		mapOfAssetTypes_AA2ACDL.put(Integer.valueOf(25), SAGAssetType.AgileApps_PACKAGE_DATA_ITEM);
		mapOfAssetTypes_AA2ACDL.put(Integer.valueOf(26), SAGAssetType.AgileApps_BUSINESS_HOURS_CALENDAR);
		mapOfAssetTypes_AA2ACDL.put(Integer.valueOf(27), SAGAssetType.AgileApps_WEB_AND_REST_SERVICES);
		// Type 28 maps to a BPM type rather than an AgileApps one, and its name XPath searches all
		// descendants with //.
		mapOfAssetTypes_AA2ACDL.put(Integer.valueOf(28),SAGAssetType.BPM_PROCESS);

		// Reverse mapping of map mapOfAssetTypes_AA2ACDL
		mapOfAssetTypes_ACDL2AA.put(SAGAssetType.AgileApps_APPLICATION.getImplType(), Integer.valueOf(1));
		// Keyed by the implementation type string, this map must stay the exact inverse of
		// mapOfAssetTypes_AA2ACDL, so a new type needs an entry in both maps.
		mapOfAssetTypes_ACDL2AA.put(SAGAssetType.AgileApps_OBJECT.getImplType(), Integer.valueOf(2));
		mapOfAssetTypes_ACDL2AA.put(SAGAssetType.AgileApps_REPORT.getImplType(), Integer.valueOf(3));
		mapOfAssetTypes_ACDL2AA.put(SAGAssetType.AgileApps_WIDGETS_PAGE.getImplType(), Integer.valueOf(4));
		mapOfAssetTypes_ACDL2AA.put(SAGAssetType.AgileApps_DOCUMENT.getImplType(), Integer.valueOf(5));
		mapOfAssetTypes_ACDL2AA.put(SAGAssetType.AgileApps_LETTER_HEAD.getImplType(), Integer.valueOf(6));
		mapOfAssetTypes_ACDL2AA.put(SAGAssetType.AgileApps_EMAIL_TEMPLATES.getImplType(), Integer.valueOf(7));
		mapOfAssetTypes_ACDL2AA.put(SAGAssetType.AgileApps_FUNCTION.getImplType(), Integer.valueOf(8));
		mapOfAssetTypes_ACDL2AA.put(SAGAssetType.AgileApps_COMPONENT.getImplType(), Integer.valueOf(9));
		mapOfAssetTypes_ACDL2AA.put(SAGAssetType.AgileApps_PAGE.getImplType(), Integer.valueOf(10));
		mapOfAssetTypes_ACDL2AA.put(SAGAssetType.AgileApps_CLASS.getImplType(), Integer.valueOf(11));
		mapOfAssetTypes_ACDL2AA.put(SAGAssetType.AgileApps_RESOURCE.getImplType(), Integer.valueOf(12));
		mapOfAssetTypes_ACDL2AA.put(SAGAssetType.AgileApps_WEB_TAB.getImplType(), Integer.valueOf(13));
		mapOfAssetTypes_ACDL2AA.put(SAGAssetType.AgileApps_DATABASE_VIEW.getImplType(), Integer.valueOf(14));
		mapOfAssetTypes_ACDL2AA.put(SAGAssetType.AgileApps_SIDEBAR.getImplType(), Integer.valueOf(16));
		mapOfAssetTypes_ACDL2AA.put(SAGAssetType.AgileApps_ROLES.getImplType(), Integer.valueOf(17));
		mapOfAssetTypes_ACDL2AA.put(SAGAssetType.AgileApps_TEAMS.getImplType(), Integer.valueOf(18));
		mapOfAssetTypes_ACDL2AA.put(SAGAssetType.AgileApps_TEAM_DATA_SHARING.getImplType(), Integer.valueOf(19));
		mapOfAssetTypes_ACDL2AA.put(SAGAssetType.AgileApps_MAPPING_PROFILE.getImplType(), Integer.valueOf(20));
		mapOfAssetTypes_ACDL2AA.put(SAGAssetType.AgileApps_TRANSLATION_WORKBENCH.getImplType(), Integer.valueOf(21));
		mapOfAssetTypes_ACDL2AA.put(SAGAssetType.AgileApps_SITE.getImplType(), Integer.valueOf(22));
		mapOfAssetTypes_ACDL2AA.put(SAGAssetType.AgileApps_PACKAGE.getImplType(), Integer.valueOf(23));
		mapOfAssetTypes_ACDL2AA.put(SAGAssetType.AgileApps_CUSTOM.getImplType(), Integer.valueOf(24));
		mapOfAssetTypes_ACDL2AA.put(SAGAssetType.AgileApps_PACKAGE_DATA_ITEM.getImplType(), Integer.valueOf(25));
		mapOfAssetTypes_ACDL2AA.put(SAGAssetType.AgileApps_BUSINESS_HOURS_CALENDAR.getImplType(), Integer.valueOf(26));
		mapOfAssetTypes_ACDL2AA.put(SAGAssetType.AgileApps_WEB_AND_REST_SERVICES.getImplType(), Integer.valueOf(27));
		mapOfAssetTypes_ACDL2AA.put(SAGAssetType.BPM_PROCESS.getImplType(), Integer.valueOf(28));
		
		// fill the Xpaths of all asset items in the pkg.metadata_adapter.xml
		// 1. Application
		mapOfXPaths.put("1.name", "application/name");

		// 2. Object
		mapOfXPaths.put("2.name", "object/display_title");

		// 3. Reports
		mapOfXPaths.put("3.name", "reports/report/name");

		// 4. Dashboard
		mapOfXPaths.put("4.name", "dashboard/name");

		// 5. Document
		mapOfXPaths.put("5.name", "document/title");

		// 6. Letterhead
		mapOfXPaths.put("6.name", "letterhead/name");

		// 7. Email Templates
		mapOfXPaths.put("7.name", "email_template/title");

		// 8. Function Libraries
		mapOfXPaths.put("8.name", "function_library/name | function_library/title");

		// 9. Custom Components
		mapOfXPaths.put("9.name", "custom_component/name");

		// 10. Custom Page
		mapOfXPaths.put("10.name", "custom_page/name");

		// 11. Custom Class
		mapOfXPaths.put("11.name", "custom_class/name");

		// 12. Static Resource
		mapOfXPaths.put("12.name", "static_resource/resource_file/title");

		// 13. Web Tab
		mapOfXPaths.put("13.name", "object/name");

		// 14. Database View
		mapOfXPaths.put("14.name", "custom_report_category/view/name");

		// 16. Sidebar
		mapOfXPaths.put("16.name", "object/name");

		// 17. Roles
		mapOfXPaths.put("17.name", "role_record/name");

		// 18. Teams
		mapOfXPaths.put("18.name", "team_record/name");

		// 19. Team Data Sharing
		mapOfXPaths.put("19.name", "data_sharing_policy/permission");

		// 20. Mapping profile
		mapOfXPaths.put("20.name", "import_mapping_profile/name");

		// 22. Site
		mapOfXPaths.put("22.name", "sites_record/name");

		// 24. Custom
		mapOfXPaths.put("24.name", "listener/name");

		// 26. Business Hours Calendar
		mapOfXPaths.put("26.name", "business_calendar/name");

		// 27. Web and REST services
		mapOfXPaths.put("27.name", "ws_connector/name");
		
		// 28. BPM_Process
		mapOfXPaths.put("28.name", "object/dboo_processes//dbo_process/id");

		// Role Upgrade Options available
		roleUpgradeOptionsList.add("override");
		roleUpgradeOptionsList.add("merge");
		roleUpgradeOptionsList.add("ignore");

		// For package asset there are two properties: 
		Map<String, AssetPath>properties = new HashMap<String, AssetPath>();
		// "override"
		AssetPath overridePath = new AssetPath("override", false);
		// Each path is a child element name relative to the package item, and neither property is
		// marked as secured.
		properties.put("override", overridePath);
		// "roleUpgradeOption"
		AssetPath roleUpgradeOption = new AssetPath("roleUpgradeOption", false);
		// The composite branch matches this key with ==, which works only because both sides are
		// the same interned string literal; a key built at runtime would fall through both
		// branches.
		properties.put("roleUpgradeOption", roleUpgradeOption);
		
		// Put the properties map against the package asset type
		mapOfAssetProperties.put(SAGAssetType.AgileApps_PACKAGE, properties);
		
	}
	
	// wrapper class for asset's property values
	protected static class AssetPath {
		// XPath of the element value
		private String path;
		// A boolean flag to indicate if the property value is secured
		private boolean isSecured;
		
		/**
		 * path is an XPath relative to the metadata element passed to
		 * assignSubstitutablePropertiesToAssets.
		 */
		public AssetPath(String path, boolean isSecured) {
			this.path = path;
			this.isSecured = isSecured;
		}

		public String getPath() {
			return path;
		}

		public boolean isSecured() {
			return isSecured;
		}
	}

	
	
	/*
	 * method to get the string value for the given select xpath.
	 * returns the default value when there is no element or its value is empty.
	 */
	@SuppressWarnings("unchecked")
	protected static String getStringValue(Element node, String xpath,String defaultValue) throws JDOMException {
		// Both a missing element and an empty one yield defaultValue.
		String returnValue = getStringValue(node, xpath);
		if(returnValue == null || returnValue.isEmpty()) {
			return defaultValue;
		}
		return returnValue;		
	}

	protected static String getStringValue(Element node, String xpath) throws JDOMException {
		// The result is cast to Element, so an XPath that selects an attribute, text or a non-node
		// value throws ClassCastException.
		Element nodeElement = (Element) XPath.selectSingleNode(node, xpath);
		if (nodeElement != null) {
			// getValue concatenates the text of all descendants, so a nested element returns the
			// combined text of its children.
			return nodeElement.getValue();
		}
		// A missing element gives an empty string, never null, so callers cannot tell it apart
		// from an empty element.
		return "";
	}

	/*
	 * Given an Element object and the xpath of a tag that points to int value, return the int value
	 * returns 0 when there is no element.
	 */
	protected static int getIntValue(Element node, String xpath) throws JDOMException {
		String stringValue = getStringValue(node, xpath, "0");
		// Text that is not a plain integer, including surrounding spaces, throws
		// NumberFormatException; a missing or empty element parses the "0" default.
		return Integer.parseInt(stringValue);
	}

	
	/**
	 * Assign properties specific to the particular type of asset (for example, the override for package
	 * assets).
	 * @param packageComposite - The composite to apply the properties to, or null to apply them to the asset. 
	 * @param assetComponent - The asset in the ACDL implementation. 
	 * @param packageItem - Basic metadata for this asset from the package metadata XML. 
	 * @throws JDOMException 
	 */
	@SuppressWarnings("unchecked")
	protected static void assignSubstitutablePropertiesToAssets(AcdlCompositeAsset packageComposite, AcdlAsset assetComponent, Element packageItem) throws JDOMException {
		// Traverse the list of property for the current asset type and apply them. 
		Map<String, AssetPath>mapOfProperties = mapOfAssetProperties.get(assetComponent != null? assetComponent.getType() : SAGAssetType.AgileApps_PACKAGE);
		// Only the package type has an entry in mapOfAssetProperties, so every other asset type
		// has no properties and is left untouched here.
		if(mapOfProperties != null && !mapOfProperties.isEmpty()) {
			// HashMap key order is unspecified, so the properties are applied in no fixed order.
			for (String propName : mapOfProperties.keySet()) {
				AssetPath assetPath = mapOfProperties.get(propName);
				String xPathForNameElement = assetPath.getPath();
				// Traverse the metadata adapter.xml to retrieve the property value
				if(packageComposite == null) {
					if(xPathForNameElement != null) {
						Element propertyNode = (Element) XPath.selectSingleNode(packageItem, xPathForNameElement);
						if (propertyNode != null)
							assetComponent.applyProperty(propName, assetPath.isSecured(), new String[] {propertyNode.getValue()});									
		
					}
				}
				else { // Composite Assets
					// Unlike the asset branch, this branch does not skip a null path.
					Element propertyNode = (Element) XPath.selectSingleNode(packageItem, xPathForNameElement);
					// Init the property object
					AcdlAssetProperty compProperty = null;
					/*Special case, if this is the override property of a package, check the value.  If it says 1, then it should be set to true,
					 * but otherwise it is set to false.  If the element is missing, override defaults to true.  
					 */
					if(propName == "override") {
						// Retrieve the property
						compProperty = new AcdlAssetProperty(propName);
						compProperty.setType("boolean");
						// Only the exact text "1" yields true; "true", "0" or " 1" all yield
						// false, while a missing element yields true.
						if(propertyNode !=null) compProperty.addValue((propertyNode.getValue().equals("1")?"true":"false"));
						else compProperty.addValue("true");
					}
					else if(propName == "roleUpgradeOption") {
						// Retrieve the property
						compProperty = new AcdlAssetProperty(propName);
						if(propertyNode !=null) {
							// The value is passed on as read; a missing element falls back to
							// "override", the first entry of roleUpgradeOptionsList.
							compProperty.addValue(propertyNode.getValue());
							}
						else compProperty.addValue("override");// Default to 'override' option when property value is not specified
					}
                

					// compProperty is non-null only because the package map holds just the
					// override and roleUpgradeOption keys, so any new key added there needs its
					// own branch above.
					packageComposite.applyProperty(compProperty);
				
				}
				
			}
		}
		
	}
}
