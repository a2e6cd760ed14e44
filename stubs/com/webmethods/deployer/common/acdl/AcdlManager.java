/*
 * Stand-in for the outside ACDL library's manager: writes a composite as plain XML with JDOM and
 * reads it back.
 */
package com.webmethods.deployer.common.acdl;

import com.webmethods.deployer.common.acdl.AcdlConstants.SAGApplicationNs;
import com.webmethods.deployer.common.acdl.AcdlConstants.SAGAssetType;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class AcdlManager {

	public void saveToFile(String fileName, AcdlCompositeAsset composite) throws IOException {
		Element root = writeAsset(new Element("composite"), composite);
		set(root, "targetNamespace", composite.getTargetNamespace() == null ? null : composite.getTargetNamespace().name());
		set(root, "runtimeVersion", composite.getRuntimeVersion());
		for (AcdlCompositeAssetBuildDatum datum : composite.getBuildData()) {
			root.addContent(set(set(new Element("buildDatum"), "name", datum.getName()), "value", datum.getValue()));
		}
		for (AcdlAsset asset : composite.getAssets()) {
			root.addContent(writeAsset(new Element("asset"), asset));
		}
		try (OutputStream out = new FileOutputStream(fileName)) {
			new XMLOutputter(Format.getPrettyFormat()).output(new Document(root), out);
		}
	}

	public AcdlCompositeAsset loadFromFile(String fileName) throws IOException, JDOMException {
		try (InputStream in = new FileInputStream(fileName)) {
			return loadFromInputStream(in);
		}
	}

	public AcdlCompositeAsset loadFromInputStream(InputStream in) throws IOException, JDOMException {
		Element root = new SAXBuilder().build(in).getRootElement();
		AcdlCompositeAsset composite = readAsset(root, new AcdlCompositeAsset());
		String namespace = root.getAttributeValue("targetNamespace");
		composite.setTargetNamespace(namespace == null ? null : SAGApplicationNs.valueOf(namespace));
		composite.setRuntimeVersion(root.getAttributeValue("runtimeVersion"));
		for (Element datum : root.getChildren("buildDatum")) {
			composite.applyBuildDatum(new AcdlCompositeAssetBuildDatum(datum.getAttributeValue("name"), datum.getAttributeValue("value")));
		}
		for (Element asset : root.getChildren("asset")) {
			composite.addAsset(readAsset(asset, new AcdlAsset(null, null, Boolean.parseBoolean(asset.getAttributeValue("composite")))));
		}
		return composite;
	}

	private static Element writeAsset(Element element, AcdlAsset asset) {
		set(element, "name", asset.getName());
		set(element, "displayName", asset.getDisplayName());
		set(element, "composite", String.valueOf(asset.composite));
		set(element, "type", asset.getType() == null ? null : asset.getType().name());
		set(element, "implementation", asset.getImplementation() == null ? null : asset.getImplementation().getType());
		for (AcdlAssetProperty property : asset.getProperties()) {
			Element propertyElement = set(set(new Element("property"), "name", property.getName()), "type", property.getType());
			set(propertyElement, "secured", String.valueOf(property.secured));
			property.getValues().forEach(value -> propertyElement.addContent(new Element("value").setText(value)));
			element.addContent(propertyElement);
		}
		for (AcdlAssetDependency dependency : asset.getDependencies()) {
			element.addContent(set(set(new Element("dependency"), "name", dependency.getName()), "namespace", dependency.getNamespace().name()));
		}
		return element;
	}

	private static <T extends AcdlAsset> T readAsset(Element element, T asset) {
		asset.setName(element.getAttributeValue("name"));
		asset.setDisplayName(element.getAttributeValue("displayName"));
		String type = element.getAttributeValue("type");
		asset.setType(type == null ? null : SAGAssetType.valueOf(type));
		asset.setImplementation(element.getAttributeValue("implementation"));
		for (Element propertyElement : element.getChildren("property")) {
			AcdlAssetProperty property = new AcdlAssetProperty(propertyElement.getAttributeValue("name"));
			property.setType(propertyElement.getAttributeValue("type"));
			property.secured = Boolean.parseBoolean(propertyElement.getAttributeValue("secured"));
			propertyElement.getChildren("value").forEach(value -> property.addValue(value.getText()));
			asset.applyProperty(property);
		}
		for (Element dependency : element.getChildren("dependency")) {
			asset.applyDependency(new AcdlAssetDependency(dependency.getAttributeValue("name"), SAGApplicationNs.valueOf(dependency.getAttributeValue("namespace"))));
		}
		return asset;
	}

	/**
	 * A null value leaves the attribute out, so it reads back as null.
	 */
	private static Element set(Element element, String attribute, String value) {
		return value == null ? element : element.setAttribute(attribute, value);
	}
}
