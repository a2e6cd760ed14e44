/*
 * Enumerates the asset kinds a deployment handles, each carrying a display string and an integer
 * code, and converts back from either form. getAssetType matches the display string and
 * getAgileAppsAssetTypeFromAssetTypeAsItem matches the code; both throw the deployer's runtime
 * exception for anything unlisted rather than returning null. getAssetFolderMap pairs every
 * constant with its display string, and getDeletableAssets turns that map's keys into a list. A
 * new constant therefore has to be added to both switches and the map as well.
 */
package com.zallador.agileapps.deployer.asset;

import com.zallador.agileapps.deployer.exception.AgileAppsDeployerRuntimeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum AgileAppsAssetType {
	/**
	 * Codes are not contiguous, e.g. 6, 7, 21 and 204 belong to no constant, so the numeric lookup
	 * rejects them; each display string here is repeated verbatim as a case label in getAssetType
	 * and must stay identical to it.
	 */
	APPLICATION("Application", 1), OBJECT("Object", 2), REPORT("Report", 3), WIDGETS_PAGE(
			"Widgets Page", 4), DOCUMENT("Document", 5), FUNCTION("Function", 8), COMPONENT(
			"Component", 9), PAGE("Page", 10), CLASS("Class", 11), RESOURCE(
			"Resource", 12), WEB_TAB("Web Tab", 13), DATABASE_VIEW(
			"Database View", 14), ROLES("Roles", 17), TEAMS("Teams", 18), TEAM_DATA_SHARING(
			"Team Data Sharing", 19), MAPPING_PROFILE("Mapping Profile", 20), SITE(
			"Site", 22), PACKAGE("Package", 23), PACKAGE_DATA_ITEM(
			"Package Data Item", 25), BUSINESS_HOURS_CALENDAR(
			"Business Hours Calendar", 26), WEB_AND_REST_SERVICES(
			"Web and REST Services", 27), SCHEDULED_REPORTS("Scheduled Reports",
			201), REPORT_MARKETING_CAMPAIGNS("Report Marketing Campaign Items",
			202), WORKFLOW_MANAGEMENT_ITEM("WorkFlow Management Items", 203), CASE_TYPE_ACTIVITY_ITEM(
			"CaseType Activities", 205), ACTION_EVENT_ITEM("Action Events", 206), CASE_ACTIVITY_RECORD_ITEM(
			"Case Activities", 207), SCHEDULED_RULE_ITEM("Scheduled Rules", 209), TIMER_RULE_ITEM(
			"Timer Rules", 210), POLICY_RULE_ITEM("Policy Rules", 211), MACRO_RULE_ITEM(
			"Macro Rules", 212), APPLICATION_PROCESS_ITEM(
			"Application Processes", 213), SNAP_SHOT_ITEM("Snap Shots", 214), OBJECT_FIELD_ITEM(
			"Object Fields", 215), NETWORK_EVENT_ITEM("Network Events", 216);

	/**
	 * Display string returned by getType, matched by getAssetType and used as the value in the
	 * folder map.
	 */
	private String _type;
	/**
	 * Integer code returned by getTypeAsInt, inverted by the numeric lookup, e.g. WEB_TAB carries
	 * 13 and code 13 maps back to WEB_TAB.
	 */
	private int _typeAsInt;

	private AgileAppsAssetType(String type, int typeAsInt) {
		this._type = type;
		this._typeAsInt = typeAsInt;
	}

	public String getType() {
		return _type;
	}

	public int getTypeAsInt() {
		return _typeAsInt;
	}

	/**
	 * Resolves a display string by exact, case-sensitive match, e.g. "Web Tab" gives WEB_TAB while
	 * "web tab" or "WEB_TAB" reaches the default and throws. A null argument makes the String
	 * switch throw NullPointerException before any case is tried. Unlike valueOf, it expects the
	 * display string, not the constant name.
	 */
	public static AgileAppsAssetType getAssetType(String enumString)
			throws AgileAppsDeployerRuntimeException {
		switch (enumString) {
		case "Application":
			return APPLICATION;
		case "Object":
			return OBJECT;
		case "Report":
			return REPORT;
		case "Widgets Page":
			return WIDGETS_PAGE;
		case "Document":
			return DOCUMENT;
		case "Function":
			return FUNCTION;
		case "Component":
			return COMPONENT;
		case "Page":
			return PAGE;
		case "Class":
			return CLASS;
		case "Resource":
			return RESOURCE;
		case "Web Tab":
			return WEB_TAB;
		case "Database View":
			return DATABASE_VIEW;
		case "Roles":
			return ROLES;
		case "Teams":
			return TEAMS;
		case "Team Data Sharing":
			return TEAM_DATA_SHARING;
		case "Mapping Profile":
			return MAPPING_PROFILE;
		case "Site":
			return SITE;
		case "Package":
			return PACKAGE;
		case "Package Data Item":
			return PACKAGE_DATA_ITEM;
		case "Business Hours Calendar":
			return BUSINESS_HOURS_CALENDAR;
		case "Web and REST Services":
			return WEB_AND_REST_SERVICES;
		case "Scheduled Reports":
			return SCHEDULED_REPORTS;
		case "Report Marketing Campaign Items":
			return REPORT_MARKETING_CAMPAIGNS;
		case "WorkFlow Management Items":
			return WORKFLOW_MANAGEMENT_ITEM;
		case "CaseType Activities":
			return CASE_TYPE_ACTIVITY_ITEM;
		case "Action Events":
			return ACTION_EVENT_ITEM;
		case "Case Activities":
			return CASE_ACTIVITY_RECORD_ITEM;
		case "Scheduled Rules":
			return SCHEDULED_RULE_ITEM;
		case "Timer Rules":
			return TIMER_RULE_ITEM;
		case "Policy Rules":
			return POLICY_RULE_ITEM;
		case "Macro Rules":
			return MACRO_RULE_ITEM;
		case "Application Processes":
			return APPLICATION_PROCESS_ITEM;
		case "Snap Shots":
			return SNAP_SHOT_ITEM;
		case "Object Fields":
			return OBJECT_FIELD_ITEM;
		case "Network Events":
			return NETWORK_EVENT_ITEM;
		default:
			throw new AgileAppsDeployerRuntimeException("Asset type "
					+ enumString + " is invalid.");
		}
	}

	/**
	 * Resolves an integer code the same way, e.g. 201 gives SCHEDULED_REPORTS while 204 throws
	 * because no constant carries it. The Integer argument is unboxed by the switch, so null
	 * throws NullPointerException.
	 */
	public static AgileAppsAssetType getAgileAppsAssetTypeFromAssetTypeAsItem(
			Integer assetTypeAsItem) throws AgileAppsDeployerRuntimeException {
		switch (assetTypeAsItem) {
		case 1:
			return APPLICATION;
		case 2:
			return OBJECT;
		case 3:
			return REPORT;
		case 4:
			return WIDGETS_PAGE;
		case 5:
			return DOCUMENT;
		case 8:
			return FUNCTION;
		case 9:
			return COMPONENT;
		case 10:
			return PAGE;
		case 11:
			return CLASS;
		case 12:
			return RESOURCE;
		case 13:
			return WEB_TAB;
		case 14:
			return DATABASE_VIEW;
		case 17:
			return ROLES;
		case 18:
			return TEAMS;
		case 19:
			return TEAM_DATA_SHARING;
		case 20:
			return MAPPING_PROFILE;
		case 22:
			return SITE;
		case 23:
			return PACKAGE;
		case 25:
			return PACKAGE_DATA_ITEM;
		case 26:
			return BUSINESS_HOURS_CALENDAR;
		case 27:
			return WEB_AND_REST_SERVICES;
		case 201:
			return SCHEDULED_REPORTS;
		case 202:
			return REPORT_MARKETING_CAMPAIGNS;
		case 203:
			return WORKFLOW_MANAGEMENT_ITEM;
		case 205:
			return CASE_TYPE_ACTIVITY_ITEM;
		case 206:
			return ACTION_EVENT_ITEM;
		case 207:
			return CASE_ACTIVITY_RECORD_ITEM;
		case 209:
			return SCHEDULED_RULE_ITEM;
		case 210:
			return TIMER_RULE_ITEM;
		case 211:
			return POLICY_RULE_ITEM;
		case 212:
			return MACRO_RULE_ITEM;
		case 213:
			return APPLICATION_PROCESS_ITEM;
		case 214:
			return SNAP_SHOT_ITEM;
		case 215:
			return OBJECT_FIELD_ITEM;
		case 216:
			return NETWORK_EVENT_ITEM;

		default:
			throw new AgileAppsDeployerRuntimeException("Asset type "
					+ assetTypeAsItem + " is invalid.");
		}
	}

	/**
	 * Builds a fresh HashMap on each call, so a caller may modify its copy without affecting later
	 * calls. Every constant is entered with its own display string, e.g. DATABASE_VIEW maps to
	 * "Database View". A constant left out here would also be missing from getDeletableAssets.
	 */
	public static Map<AgileAppsAssetType, String> getAssetFolderMap() {
		Map<AgileAppsAssetType, String> map = new HashMap<AgileAppsAssetType, String>();
		map.put(APPLICATION, APPLICATION.getType());
		map.put(OBJECT, OBJECT.getType());
		map.put(REPORT, REPORT.getType());
		map.put(WIDGETS_PAGE, WIDGETS_PAGE.getType());
		map.put(DOCUMENT, DOCUMENT.getType());
		map.put(FUNCTION, FUNCTION.getType());
		map.put(COMPONENT, COMPONENT.getType());
		map.put(PAGE, PAGE.getType());
		map.put(CLASS, CLASS.getType());
		map.put(RESOURCE, RESOURCE.getType());
		map.put(WEB_TAB, WEB_TAB.getType());
		map.put(DATABASE_VIEW, DATABASE_VIEW.getType());
		map.put(ROLES, ROLES.getType());
		map.put(TEAMS, TEAMS.getType());
		map.put(TEAM_DATA_SHARING, TEAM_DATA_SHARING.getType());
		map.put(MAPPING_PROFILE, MAPPING_PROFILE.getType());
		map.put(SITE, SITE.getType());
		map.put(PACKAGE, PACKAGE.getType());
		map.put(PACKAGE_DATA_ITEM, PACKAGE_DATA_ITEM.getType());
		map.put(BUSINESS_HOURS_CALENDAR, BUSINESS_HOURS_CALENDAR.getType());
		map.put(WEB_AND_REST_SERVICES, WEB_AND_REST_SERVICES.getType());
		map.put(SCHEDULED_REPORTS, SCHEDULED_REPORTS.getType());
		map.put(REPORT_MARKETING_CAMPAIGNS,
				REPORT_MARKETING_CAMPAIGNS.getType());
		map.put(WORKFLOW_MANAGEMENT_ITEM, WORKFLOW_MANAGEMENT_ITEM.getType());
		map.put(CASE_TYPE_ACTIVITY_ITEM, CASE_TYPE_ACTIVITY_ITEM.getType());
		map.put(ACTION_EVENT_ITEM, ACTION_EVENT_ITEM.getType());
		map.put(CASE_ACTIVITY_RECORD_ITEM,
				CASE_ACTIVITY_RECORD_ITEM.getType());
		map.put(SCHEDULED_RULE_ITEM, SCHEDULED_RULE_ITEM.getType());
		map.put(TIMER_RULE_ITEM, TIMER_RULE_ITEM.getType());
		map.put(POLICY_RULE_ITEM, POLICY_RULE_ITEM.getType());
		map.put(MACRO_RULE_ITEM, MACRO_RULE_ITEM.getType());
		map.put(APPLICATION_PROCESS_ITEM, APPLICATION_PROCESS_ITEM.getType());
		map.put(SNAP_SHOT_ITEM, SNAP_SHOT_ITEM.getType());
		map.put(OBJECT_FIELD_ITEM, OBJECT_FIELD_ITEM.getType());
		map.put(NETWORK_EVENT_ITEM, NETWORK_EVENT_ITEM.getType());
		return map;
	}

	/**
	 * Copies the folder map's key set into a new ArrayList, so each constant appears once, in
	 * HashMap iteration order rather than declaration order; code needing a stable order must sort
	 * the list.
	 */
	public static List<AgileAppsAssetType> getDeletableAssets() {
		// return asset folder map as a list
		return new ArrayList<AgileAppsAssetType>(getAssetFolderMap().keySet());
	}
}
