/*
 * Stand-in for the outside ACDL library's asset: name, display name, type, implementation,
 * properties and dependencies.
 */
package com.webmethods.deployer.common.acdl;

import com.webmethods.deployer.common.acdl.AcdlConstants.SAGAssetType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AcdlAsset {

	/**
	 * The implementation of an asset, named by its implementation type.
	 */
	public static class Implementation {
		private final String type;

		Implementation(String type) {
			this.type = type;
		}

		public String getType() {
			return type;
		}
	}

	private String name;
	private String displayName;
	final boolean composite;
	private SAGAssetType type;
	private Implementation implementation;
	private final List<AcdlAssetProperty> properties = new ArrayList<AcdlAssetProperty>();
	private final List<AcdlAssetDependency> dependencies = new ArrayList<AcdlAssetDependency>();

	public AcdlAsset() {
		this(null, null, false);
	}

	public AcdlAsset(String name, String displayName, boolean composite) {
		this.name = name;
		this.displayName = displayName;
		this.composite = composite;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public SAGAssetType getType() {
		return type;
	}

	public void setType(SAGAssetType type) {
		this.type = type;
	}

	public Implementation getImplementation() {
		return implementation;
	}

	public void setImplementation(String implementationType) {
		this.implementation = implementationType == null ? null : new Implementation(implementationType);
	}

	public List<AcdlAssetProperty> getProperties() {
		return properties;
	}

	public void applyProperty(AcdlAssetProperty property) {
		properties.add(property);
	}

	public void applyProperty(String propertyName, boolean secured, String[] values) {
		AcdlAssetProperty property = new AcdlAssetProperty(propertyName);
		property.secured = secured;
		Arrays.stream(values).forEach(property::addValue);
		properties.add(property);
	}

	public List<AcdlAssetDependency> getDependencies() {
		return dependencies;
	}

	public void applyDependency(AcdlAssetDependency dependency) {
		dependencies.add(dependency);
	}
}
