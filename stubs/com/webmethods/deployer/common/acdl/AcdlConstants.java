/*
 * Stand-in for the outside ACDL library's constants: application namespaces and asset types.
 */
package com.webmethods.deployer.common.acdl;

public class AcdlConstants {

	public enum SAGApplicationNs {
		AgileApps, BPM;

		public String getDisplayName() {
			return name();
		}
	}

	/**
	 * Each type's implementation type is its own name.
	 */
	public enum SAGAssetType {
		AgileApps_APPLICATION, AgileApps_OBJECT, AgileApps_REPORT, AgileApps_WIDGETS_PAGE, AgileApps_DOCUMENT,
		AgileApps_LETTER_HEAD, AgileApps_EMAIL_TEMPLATES, AgileApps_FUNCTION, AgileApps_COMPONENT, AgileApps_PAGE,
		AgileApps_CLASS, AgileApps_RESOURCE, AgileApps_WEB_TAB, AgileApps_DATABASE_VIEW, AgileApps_SIDEBAR,
		AgileApps_ROLES, AgileApps_TEAMS, AgileApps_TEAM_DATA_SHARING, AgileApps_MAPPING_PROFILE,
		AgileApps_TRANSLATION_WORKBENCH, AgileApps_SITE, AgileApps_PACKAGE, AgileApps_CUSTOM,
		AgileApps_PACKAGE_DATA_ITEM, AgileApps_BUSINESS_HOURS_CALENDAR, AgileApps_WEB_AND_REST_SERVICES, BPM_PROCESS;

		public String getImplType() {
			return name();
		}
	}
}
