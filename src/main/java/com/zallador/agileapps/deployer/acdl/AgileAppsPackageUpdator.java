/*
 * Rewrites an AgileApps package zip so its XML descriptor carries property values taken from an
 * ACDL document. The file-based path reads the descriptor named after the zip, loads the ACDL from
 * disk, writes each package asset's property values into the matching package_item element, then
 * rebuilds the zip through a temp file that replaces the original. The stream-based path takes
 * both inputs from a checkpointed artifact, derives an override flag from the composite's
 * properties, stamps it into each XML entry holding a package element and returns the rebuilt zip
 * from memory. Both paths share one static parser and the per-type table of substitutable
 * properties.
 */
package com.zallador.agileapps.deployer.acdl;

import com.zallador.deployer.common.persistence.CheckpointedArtifact;
import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlAssetProperty;
import com.webmethods.deployer.common.acdl.AcdlCompositeAsset;
import com.webmethods.deployer.common.acdl.AcdlConstants;
import com.webmethods.deployer.common.acdl.AcdlManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.jdom2.xpath.XPath;

public class AgileAppsPackageUpdator {

	/**
	 * Selects the first package element anywhere in a descriptor; both update paths start from it.
	 */
	private static final String XPATH_PACKAGE = "//package";
	/**
	 * Filled with an asset name, suffixed with a property path and evaluated relative to the
	 * package element: name 42 and path override give package_item[item_id/text() =
	 * '42']/override.
	 */
	private static final String XPATH_PACKAGE_ITEM = "package_item[item_id/text() = '%s']/";
	private static SAXBuilder saxBuilder = new SAXBuilder("org.apache.xerces.parsers.SAXParser");
	private static final Map<Integer, AcdlConstants.SAGAssetType> mapOfAssetTypes = new HashMap<Integer, AcdlConstants.SAGAssetType>();
	/**
	 * Per asset type, the substitutable property names and the relative XPath of each inside a
	 * package_item; only the package type has entries, so assets of other types are passed over.
	 */
	private static final Map<AcdlConstants.SAGAssetType, Map<String, AssetPath>> mapOfAssetProperties = new HashMap<AcdlConstants.SAGAssetType, Map<String, AssetPath>>();

	static {
		// Keep external entities and DTDs out of parsed package descriptors
		saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		// A package asset has the same two properties as in the ACDL generator.
		Map<String, AssetPath> packageProperties = new HashMap<String, AssetPath>();
		packageProperties.put("override", new AssetPath("override", false));
		packageProperties.put("roleUpgradeOption", new AssetPath("roleUpgradeOption", false));
		mapOfAssetProperties.put(AcdlConstants.SAGAssetType.AgileApps_PACKAGE, packageProperties);
	}

	/**
	 * Relative XPath of one substitutable property plus the secured flag passed on when the
	 * property is applied to an asset.
	 */
	private static class AssetPath {
		private String path;
		private boolean isSecured;

		public AssetPath(String path, boolean isSecured) {
			super();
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

	public static void main(String[] args) {
		try {
			updatePackageWithSubstitutedValues(new File("C:/AA_ABE_TEST/output/AgileApps/test.acdl"),
					new File("C:/AA_ABE_TEST/output/AgileApps/test.zip"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses, edits and rewrites in that order; the edited descriptor lives only in memory until
	 * the last call writes it back into the zip.
	 */
	public static void updatePackageWithSubstitutedValues(File acdlFile, File packageZipFile) throws Exception {
		// Building package.xml
		String packageName = packageZipFile.getName().replace(".zip", "");
		// The descriptor entry is named after the zip: test.zip gives package name test and entry
		// test.xml; every .zip occurrence in the name is removed, not only a trailing one.
		String packageXMLFileName = packageName + ".xml";
		Document packageDescriptionDocument = null;

		try (ZipFile packageZip = new ZipFile(packageZipFile)) {
			InputStream packageDescriptionStream = packageZip.getInputStream(packageZip.getEntry(packageXMLFileName));
			packageDescriptionDocument = saxBuilder.build(packageDescriptionStream);
		}

		// Parsing the ACDL document
		AcdlManager oneAcdlManager = new AcdlManager();
		AcdlCompositeAsset assetComposite = oneAcdlManager.loadFromFile(acdlFile.getAbsolutePath());

		updateSubstitutableProperties(packageDescriptionDocument, assetComposite);
		updatePackageZipFileWithNewPackageXMLContents(packageZipFile, packageDescriptionDocument, packageXMLFileName);

	}

	/**
	 * Copies the artifact zip into a temp file, writing the override flag into every package
	 * descriptor found; other entries are copied as they are. Returns the new zip and deletes the
	 * temp file.
	 */
	public static InputStream updatePackageInpustStreamWithSubstitutedValues(CheckpointedArtifact oneCheckpointedArtifact)
			throws Exception {
		InputStream acdlInputStream = oneCheckpointedArtifact.getACDL();
		InputStream binaryInputStream = oneCheckpointedArtifact.getArtifactBinary();
		AcdlManager oneAcdlManager = new AcdlManager();
		// The ACDL stream is consumed here and the binary stream by the zip loop below; both come
		// from the same artifact.
		AcdlCompositeAsset assetComposite = oneAcdlManager.loadFromInputStream(acdlInputStream);

		// Created relative to the working directory and named from nanoTime, so repeated calls get
		// different names; a leftover file with that name is deleted first.
		String tempPackageZipFileName = "temp" + System.nanoTime();
		File tempPackageZipFile = new File(tempPackageZipFileName);
		if (tempPackageZipFile.exists()) {
			tempPackageZipFile.delete();
		}
		// Defaults used when the composite lacks these properties; an override value of true
		// becomes 1 and any other value 0, and only the first value of each property is read.
		String overrideFlag = "1";
		String roleUpgradeOption = "override";
		if (assetComposite.getProperties() != null) {
			List<AcdlAssetProperty> compositeProperties = assetComposite.getProperties();
			for (AcdlAssetProperty oneProperty : compositeProperties) {
				if (oneProperty.getName().equals("override")) {
					overrideFlag = "true".equals(oneProperty.getValues().get(0)) ? "1" : "0";
				} else if (oneProperty.getName().equals("roleUpgradeOption")) {
					roleUpgradeOption = (String) oneProperty.getValues().get(0);
				}
			}
		}

		try (ZipInputStream packageZipInputStream = new ZipInputStream(binaryInputStream);) {
			try (ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(tempPackageZipFile))) {
				for (ZipEntry oneZipEntry = packageZipInputStream
						.getNextEntry(); oneZipEntry != null; oneZipEntry = packageZipInputStream.getNextEntry()) {

					boolean isPackageXml = false;

					// A fresh ZipEntry carries only the name, so the source entry's other metadata
					// is not copied.
					zipOutputStream.putNextEntry(new ZipEntry(oneZipEntry.getName()));
					if (oneZipEntry.getName().endsWith(".xml")) {
						// Building package.xml from the entry read into memory, so that an XML entry
						// with no package element can still be written as it was.
						byte[] xmlBytes = IOUtils.toByteArray(packageZipInputStream);
						Document packageDescriptionDocument = saxBuilder.build(new ByteArrayInputStream(xmlBytes));

						Element packageElement = (Element) XPath.selectSingleNode(packageDescriptionDocument,
								XPATH_PACKAGE);
						if (packageElement != null) {
							isPackageXml = true;
							Element overrideElement = packageElement.getChild("override");
							if (overrideElement != null) {
								overrideElement.setText(overrideFlag);
							} else {
								overrideElement = new Element("override");
								overrideElement.setText(overrideFlag);
								packageElement.addContent(overrideElement);
							}

							// Writing the package XML file
							new XMLOutputter(Format.getRawFormat()).output(packageDescriptionDocument,
									zipOutputStream);
						} else {
							// Written from the buffered bytes because toByteArray already drained
							// the zip stream for this entry.
							zipOutputStream.write(xmlBytes);
						}
					}
					// Package descriptors are not closed here; the next putNextEntry or closing
					// the output stream closes them. For other XML entries the copy adds nothing,
					// since their stream was already read to the end.
					if (!isPackageXml) {
						IOUtils.copy(packageZipInputStream, zipOutputStream);
						zipOutputStream.closeEntry();
					}
				}
			}
			// The temp zip is read fully into memory before the finally block deletes it, because
			// the return value is computed first.
			return new ByteArrayInputStream(Files.readAllBytes(tempPackageZipFile.toPath()));
		} finally {
			tempPackageZipFile.delete();
		}
	}

	/**
	 * For each property of each asset in the composite, looks up the configured path for the
	 * asset's type and sets that element's text to the property's first value; the element is
	 * expected to exist under the package element.
	 */
	private static void updateSubstitutableProperties(Document packageDescriptionDocument,
			AcdlCompositeAsset assetComposite) throws JDOMException {
		Element packageElement = (Element) XPath.selectSingleNode(packageDescriptionDocument, XPATH_PACKAGE);
		Map<String, AssetPath> mapOfProperties = null;
		for (AcdlAsset oneAsset : assetComposite.getAssets()) {
			mapOfProperties = mapOfAssetProperties.get(oneAsset.getType());
			Element propElement;
			for (AcdlAssetProperty oneProperty : oneAsset.getProperties()) {
				if (mapOfProperties != null && mapOfProperties.containsKey(oneProperty.getName())) {
					AssetPath assetPropPath = mapOfProperties.get(oneProperty.getName());
					if (assetPropPath != null) {
						// The path is built from the asset's name, so an asset matches the
						// package_item whose item_id equals that name.
						propElement = (Element) XPath.selectSingleNode(packageElement,
								String.format(XPATH_PACKAGE_ITEM, oneAsset.getName()) + assetPropPath.getPath());
						propElement.setText((String) oneProperty.getValues().get(0));
					}
				}
			}
		}
	}

	/**
	 * Builds the new zip in the original's directory, copying every entry and swapping in the
	 * serialized descriptor for the entry named packageXMLFileName, then deletes the original and
	 * renames the temp over it; if either step fails an IOException is thrown and the temp file
	 * stays.
	 */
	private static void updatePackageZipFileWithNewPackageXMLContents(File packageZipFile,
			Document packageDescriptionDocument, String packageXMLFileName)
					throws IOException, ZipException, FileNotFoundException {
		// Preparing the new zipfile
		ZipEntry oneZipEntry;
		String tempPackageZipFileName = "temp" + packageZipFile.getName() + System.nanoTime();
		File tempPackageZipFile = new File(packageZipFile.getParentFile(), tempPackageZipFileName);
		if (tempPackageZipFile.exists()) {
			tempPackageZipFile.delete();
		}
		try (ZipInputStream packageZipInputStream = new ZipInputStream(new FileInputStream(packageZipFile));) {
			try (ZipOutputStream tempPackageZipOutputStream = new ZipOutputStream(new FileOutputStream(tempPackageZipFile));) {
				// Copying the contents to the output stream
				for (oneZipEntry = packageZipInputStream.getNextEntry(); oneZipEntry != null; oneZipEntry = packageZipInputStream
						.getNextEntry()) {
					if (!packageXMLFileName.equals(oneZipEntry.getName())) {
						// Other entries reuse the source ZipEntry, keeping its metadata, and their
						// bytes are copied unchanged.
						tempPackageZipOutputStream.putNextEntry(oneZipEntry);
						IOUtils.copy(packageZipInputStream, tempPackageZipOutputStream);
					} else {
						// Writing the package XML file
						tempPackageZipOutputStream.putNextEntry(new ZipEntry(packageXMLFileName));
						new XMLOutputter(Format.getRawFormat()).output(packageDescriptionDocument,
								tempPackageZipOutputStream);
					}
					tempPackageZipOutputStream.closeEntry();
				}
			}
		}
		// Replacing the existing zip file with the new zip file
		if (!packageZipFile.delete() || !tempPackageZipFile.renameTo(packageZipFile))
			throw new IOException("Could not replace " + packageZipFile + " with " + tempPackageZipFile + ".");
	}

	/**
	 * Reads each configured property's element under a package item and applies its text to the
	 * asset as a single value with the configured secured flag; properties whose element is absent
	 * are skipped.
	 */
	private static void assignSubstitutablePropertiesToAssets(AcdlAsset assetComponent, Element packageItem)
			throws JDOMException {
		Map<String, AssetPath> mapOfProperties = mapOfAssetProperties.get(assetComponent.getType());
		if (mapOfProperties != null && !mapOfProperties.isEmpty()) {
			String propName;
			Element propertyNode;
			for (Iterator<String> iterator = mapOfProperties.keySet().iterator(); iterator.hasNext();) {
				propName = iterator.next();
				AssetPath assetPath = mapOfProperties.get(propName);
				String xPathForNameElement = assetPath.getPath();
				if (xPathForNameElement != null) {
					propertyNode = (Element) XPath.selectSingleNode(packageItem, xPathForNameElement);
					if (propertyNode == null) {
						continue;
					}
					assetComponent.applyProperty(propName, assetPath.isSecured(), new String[] { propertyNode.getValue() });
				}
			}
		}
	}

}
