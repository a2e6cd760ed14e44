/*
 * Supplies the tag names and XPath fragments for reading package metadata XML through one enum
 * whose constants each return their literal string from getValue.
 */
package com.zallador.agileapps.deployer.acdl;

public class AgileAppsPackageConstants {
	
	public enum AgileAppsPackageElement {
		
		/**
		 * The leading double slash selects package elements at any depth, while the other values
		 * are relative names.
		 */
		AAXPATH_PACKAGE("//package"),
		PACKAGE_ITEM("package_item"),
		DEPENDENT_FLAG("flag_dependent"),
		TYPE("type"),
		ITEM_ID("item_id"),
		DEPENDENT_ID("dependent_id"),
		ID("id"),
		/**
		 * Matches the suffix of mapOfXPaths keys such as 1.name.
		 */
		NAME_ELEMENT(".name"),
		OBJECT("object"),
		OBJECT_ID("object_id"),
		DBO_PROCESSES("dbo_processes"),
		DBO_PROCESS("dbo_process"),
		ADDITIONAL_INFO("additional_info"),
		PROCESS_MODEL_ID("process_model_id"),
		CURRENT_VERSION("current_version"),
		LJ_VERSION("lj_version"),
		NAME("name"),
		;
		
		private final String elementtag;
		
		AgileAppsPackageElement(String elementtag) {
			this.elementtag = elementtag;			
		}
		
		public String getValue() {
			return elementtag;
		}
		
	}

}
