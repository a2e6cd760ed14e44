package com.zallador.agileapps.deployer.acdl;

import com.zallador.agileapps.deployer.acdl.AgileAppsPackageConstants.AgileAppsPackageElement;
import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlAssetDependency;
import com.webmethods.deployer.common.acdl.AcdlCompositeAsset;
import com.webmethods.deployer.common.acdl.AcdlCompositeAssetBuildDatum;
import com.webmethods.deployer.common.acdl.AcdlConstants;
import com.webmethods.deployer.common.acdl.AcdlConstants.SAGApplicationNs;
import com.webmethods.deployer.common.acdl.AcdlConstants.SAGAssetType;
import com.webmethods.deployer.common.acdl.AcdlManager;
import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.webmethods.deployer.common.acdl.AcdlReportMessage.MessageType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.xpath.XPath;

public class ACDLGenerator extends AgileAppsAbstractAssetGenerator {

	/**
	 * One builder is shared by validation and generation, so both parse descriptors with the same
	 * disabled external-entity and DTD features set in the static block below.
	 */
	private static SAXBuilder saxBuilder = new SAXBuilder("org.apache.xerces.parsers.SAXParser");

	static {
		// keep external entities and external DTDs out of the parsed package descriptors
		saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	}
	
	private static final String AGILE_APPS_RUNTIME = AcdlConstants.SAGApplicationNs.AgileApps.getDisplayName();
	
	private static final String XPATH_PACKAGE = AgileAppsPackageElement.AAXPATH_PACKAGE.getValue();
	
	private static final String XPATH_PACKAGE_ITEM = AgileAppsPackageElement.PACKAGE_ITEM.getValue();
	
	private static File sourceFolder; // folder containing Agile Apps package
										// from which ACDL must be generated
	private static File targetFolder; // folder to save packages and generated
										// ACDL

	/**
	 * This is the main method and a starting point of this Utility.
	 * 
	 * @param args
	 */
	public static void main(String args[]) {

		// Perform all necessary initialization
		initialize();

		// check if there is any error or not
		if (hasErrorOccurred())
			System.exit(1);

		// generate repository
		generateRepository();

		// check if there is any error or not
		if (hasErrorOccurred())
			System.exit(1);

		// Exit with success
		System.exit(0);

	}

	/**
	 * Generates Repository and generates corresponding loggers output
	 */
	private static void generateRepository() {

		List<File> allZipFiles = getAllZipFilesFromDirectory(sourceFolder);

		if (allZipFiles == null || allZipFiles.size() == 0) {
			messages.add(new AcdlReportMessage(MessageType.MESSAGE,
					"Skipped processing the source directory \"" + sourceFolder.getAbsolutePath() + "\" as no Agile Apps packages were found in it."));
			return;
		}

		messages.add(new AcdlReportMessage(MessageType.MESSAGE, "Started generating composites for Agile Apps packages in the source directory \"" + sourceFolder.getAbsolutePath() + "\" into the output directory \"" + targetFolder.getAbsolutePath() + "\""));

		for (File onePackageFile : allZipFiles) {

			File packageZipFileinTargetFolder = new File(targetFolder, onePackageFile.getName());
			// Starts as failed and is cleared only once the zip is copied, so the finally block
			// removes the copied zip whenever a later step fails. The output folder then keeps a
			// zip only if its ACDL was attempted without error.
			boolean isACDLGenerationFailed = true;
			try {
				FileUtils.copyFile(onePackageFile, packageZipFileinTargetFolder, true);
				isACDLGenerationFailed = false;
			} catch (IOException ioe) {
				messages.add(new AcdlReportMessage(MessageType.ERROR,
						"Error while copying the package named \"" + onePackageFile.getName() + "\" to the output directory.", ioe));
				messages.add(new AcdlReportMessage(MessageType.ERROR,
						"Skipped processing the package named \"" + onePackageFile.getName() + "\" due to preceeding error."));
				continue;
			}

			try (ZipFile packageZip = new ZipFile(onePackageFile)) {
				
				messages.add(new AcdlReportMessage(MessageType.MESSAGE,
						"Started processing the Agile Apps Package file " + onePackageFile.getAbsolutePath()));

				AcdlCompositeAsset packageComposite = null;
				// Every ".zip" in the name is removed, not only the suffix. For example
				// "orders.zip" gives "orders", which is later saved as "orders.acdl".
				String acdlFileName = onePackageFile.getName().replace(".zip", "");
				String packageName = getPackageXmlName(packageZip);

				try {
					// Validation already ensured this entry exists and holds the package node, so
					// the entry and packageElement are not null here.
					InputStream packageDescriptionStream = packageZip.getInputStream(packageZip.getEntry(packageName + ".xml"));
					Document packageDescriptionDocument = saxBuilder.build(packageDescriptionStream);
					Element packageElement = (Element) XPath.selectSingleNode(packageDescriptionDocument, XPATH_PACKAGE);
					// For example, an ID of 42 with a current version of 3 gives "42 Version:3".
					// Dependencies on other packages are named in the same "id Version:x" form so
					// they can match this id.
					String packageId = getStringValue(packageElement, AgileAppsPackageElement.ID.getValue()) + " Version:" + getStringValue(packageElement, AgileAppsPackageElement.CURRENT_VERSION.getValue());
					String packageDisplayName = getStringValue(packageElement, AgileAppsPackageElement.NAME.getValue()) + " Version:" + getStringValue(packageElement, AgileAppsPackageElement.CURRENT_VERSION.getValue());
					// package id and display name both carry the current version
					// make a composite asset for package
					packageComposite = new AcdlCompositeAsset();
					packageComposite.setName(getStringValue(packageElement, AgileAppsPackageElement.NAME.getValue()));
					packageComposite.setDisplayName(packageDisplayName);
					packageComposite.setTargetNamespace(SAGApplicationNs.AgileApps);
					packageComposite.setRuntimeVersion(getStringValue(packageElement, AgileAppsPackageElement.LJ_VERSION.getValue()));
					packageComposite.setImplementation(SAGAssetType.AgileApps_PACKAGE.getImplType());
					// adding all package level properties & values
					assignSubstitutablePropertiesToAssets(packageComposite, null, packageElement);
					/*
					 * adding build timestamp and build version as
					 * custom ACDL properties
					 */
					setBuildInformation(packageComposite);

					// make entry of the package in the model
					AcdlAsset packageAsset = new AcdlAsset(packageId,
							packageDisplayName, true);
					// type asset
					packageAsset.setType(SAGAssetType.AgileApps_PACKAGE);
					// implementaation type
					packageAsset.setImplementation(SAGAssetType.AgileApps_PACKAGE.getImplType());
					// adding at composite level
					packageComposite.addAsset(packageAsset);
					// logging add Package at root composite.
					messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.ADD, "", packageAsset.getName(), packageAsset.getImplementation().getType()));

					// We have now successfully created the root composite of
					// this zip file.

					// now create composite & components from package xml
					Map<String, AcdlAsset> mapOfAssetComponents = new HashMap<String, AcdlAsset>();
					@SuppressWarnings("unchecked")
					List<Element> packageItemsList = (List<Element>) XPath.selectNodes(packageElement, XPATH_PACKAGE_ITEM);
					if (packageItemsList != null && !packageItemsList.isEmpty()) {
						AssetGenerator assetGenerator = new AssetGenerator();
						// This fills mapOfAssetComponents, which the dependency loop below reads,
						// so it must run before that loop.
						assetGenerator.generateAsset(packageItemsList,	mapOfAssetComponents, packageComposite);

						// create ACDL composites & components dependency
						for (Element packageItem : packageItemsList) {
							// a dependent flag of 1 marks an item with a dependency
							if (getIntValue(packageItem, AgileAppsPackageElement.DEPENDENT_FLAG.getValue()) == 1) {
								// An item whose type is the package type records a dependency of
								// this package on another package. Any other item records a
								// dependency of one component on another.
								if (getIntValue(packageItem, AgileAppsPackageElement.TYPE.getValue()) == mapOfAssetTypes_ACDL2AA.get(SAGAssetType.AgileApps_PACKAGE.getImplType()).intValue()) { // for internal
											// packages
									AcdlAsset dependentPackageAsset = new AcdlAsset();
									// The name is built as ITEM_ID + " Version:" + DEPENDENT_ID,
									// mirroring the packageId format above.
									dependentPackageAsset.setName(getStringValue(packageItem, AgileAppsPackageElement.ITEM_ID.getValue()) + " Version:" + getStringValue(packageItem, AgileAppsPackageElement.DEPENDENT_ID.getValue()));
									dependentPackageAsset.setType(SAGAssetType.AgileApps_PACKAGE);
									packageAsset.applyDependency(new AcdlAssetDependency(dependentPackageAsset.getName(), SAGApplicationNs.AgileApps));
								} else {
									AcdlAsset dependentAsset = new AcdlAsset();
									// For example, ITEM_ID 7 and ID 12 give "7_12".
									dependentAsset.setName(getStringValue(packageItem, AgileAppsPackageElement.ITEM_ID.getValue()) + "_" + getStringValue(packageItem, AgileAppsPackageElement.ID.getValue()));
									dependentAsset.setType(mapOfAssetTypes_AA2ACDL.get(Integer.valueOf(getIntValue(packageItem, AgileAppsPackageElement.TYPE.getValue()))));
									// now get the dependency asset.
									AcdlAsset acdlAsset = mapOfAssetComponents.get(getStringValue(packageItem, AgileAppsPackageElement.DEPENDENT_ID.getValue()));
									if (acdlAsset != null) {
										acdlAsset.applyDependency(new AcdlAssetDependency(dependentAsset.getName(), SAGApplicationNs.AgileApps));
									}
								}
							}
						}
					} else {
						// The finally block still runs. The flag stays false, so the copied zip is
						// kept and no ACDL file is written for this package.
						continue;
					}

				} catch (Exception e) {
					isACDLGenerationFailed = true;
					messages.add(new AcdlReportMessage(MessageType.ERROR,
							"Error while constructing ACDL element nodes from AgileApps xml nodes for package named \""	+ onePackageFile.getName() + "\"", e));
					messages.add(new AcdlReportMessage(MessageType.ERROR,
							"Skipped processing the package named \"" + onePackageFile.getName() + "\" due to preceeding error."));
					continue;
				}

				// This is reached only when the composite was built without an exception.
				try {
					// save the composite
					File acdlFile = new File(targetFolder, acdlFileName + ".acdl");
					AcdlManager model = new AcdlManager();
					model.saveToFile(acdlFile.getAbsolutePath(), packageComposite);

				} catch (IOException ioe) {
					isACDLGenerationFailed = true;
					messages.add(new AcdlReportMessage(MessageType.ERROR,
							"Error while writing the acdl file for package named \"" + onePackageFile.getName() + "\" to the output directory.", ioe));
					messages.add(new AcdlReportMessage(MessageType.ERROR,
							"Skipped processing the package named \"" + onePackageFile.getName() + "\" due to preceeding error."));
				}

			} catch (Exception e) {
				isACDLGenerationFailed = true;
				messages.add(new AcdlReportMessage(MessageType.ERROR,
						"Error while reading the package named \"" + onePackageFile.getName() + "\" from the source directory.", e));
				messages.add(new AcdlReportMessage(MessageType.ERROR,
						"Skipped processing the package named \"" + onePackageFile.getName() + "\" due to preceeding error."));
			} finally {
				if (isACDLGenerationFailed) {
					packageZipFileinTargetFolder.delete();
				}
				messages.add(new AcdlReportMessage(MessageType.MESSAGE,
						"Ended processing the Agile Apps Package file \"" + onePackageFile.getAbsolutePath() + "\""));
			}
		} // end for loop

		messages.add(new AcdlReportMessage(MessageType.MESSAGE, "Ended generating composites for Agile Apps packages in the source directory \"" + sourceFolder.getAbsolutePath() + "\""));

	}

	/**
	 * 
	 * This method includes custom ACDL properties BuildTimestamp and
	 * BuildVersion
	 * 
	 * @param packageComposite
	 */
	private static void setBuildInformation(AcdlCompositeAsset packageComposite) {
		// The timestamp uses the default time zone and carries no offset.
		packageComposite.applyBuildDatum(new AcdlCompositeAssetBuildDatum("BuildTimestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date())));
		// The value is null when the build.version system property is not set.
		packageComposite.applyBuildDatum(new AcdlCompositeAssetBuildDatum("BuildVersion", System.getProperty("build.version")));
	}

	/**
	 * Validate the packageFile by following logic
	 * 
	 * 1) checks if the zip package has a package descriptor for AgileApps Also
	 * to make sure that the assumptions in generateRepository are correct
	 * 
	 * @param packageFile
	 * @return isValid
	 */

	private static boolean validateAgileAppsPackageXML(File packageFile) {
		try (ZipFile packageZip = new ZipFile(packageFile)) {
			String packageName = getPackageXmlName(packageZip);
			ZipEntry xmlFileEntry = packageZip.getEntry(packageName + ".xml");
			if (xmlFileEntry == null) {
				return false;
			}
			try (InputStream xmlFileStream = packageZip.getInputStream(xmlFileEntry)) {
				Document document = saxBuilder.build(xmlFileStream);
				return XPath.selectSingleNode(document, XPATH_PACKAGE) != null;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns the name of the first entry of the package zip, without its
	 * .xml extension if it has one.
	 * 
	 * @param packageZip
	 * @return string
	 */
	private static String getPackageXmlName(ZipFile packageZip) {
		// get the first entry
		Enumeration<? extends ZipEntry> zipEntries = packageZip.entries();
		// Only the first zip entry is taken as the package descriptor, so a package whose
		// descriptor is not stored first fails validation. An empty zip throws here, and
		// validation turns that into a rejected package.
		ZipEntry zipEntry = zipEntries.nextElement();
		String xmlFileName = zipEntry.getName();
		// A first entry without the .xml suffix is returned unchanged, and callers then look up
		// that name plus ".xml".
		if (xmlFileName != null && xmlFileName.endsWith(".xml")) {
			xmlFileName = xmlFileName.substring(0, xmlFileName.lastIndexOf("."));
		}
		return xmlFileName;
	}

	/**
	 * @param dir
	 * @return the valid Agile Apps package zip files found under dir
	 */
	private static List<File> getAllZipFilesFromDirectory(File dir) {

		// The search goes into subfolders and matches the "zip" extension. Packages that fail
		// validation are removed from this list in place.
		List<File> agileAppsPackageFiles = (List<File>) FileUtils.listFiles(dir, new String[] { "zip" }, true);
		// lets validate the package
		Iterator<File> agileAppsPackageFilesItr = agileAppsPackageFiles.iterator();
		while (agileAppsPackageFilesItr.hasNext()) {
			File onePackageFile = agileAppsPackageFilesItr.next();
			if (!validateAgileAppsPackageXML(onePackageFile)) {
				agileAppsPackageFilesItr.remove();
			}
		}
		return agileAppsPackageFiles;
	}

	/**
	 * Perform initial distribution check, check the input folders For property
	 * specific operations get the source directory get the target output
	 * directory check if the directory is a valid directory
	 */
	private static void initialize() {

		String sourceFolderString = System.getProperty("source.dir");
		// validate the source directory
		if (sourceFolderString != null) {
			sourceFolder = new File(sourceFolderString);
			// A missing or non-directory source does not return here, so the output directory is
			// still checked and both errors can be reported together.
			if (!sourceFolder.exists()) {
				messages.add(new AcdlReportMessage(MessageType.ERROR,
						"Provided source directory path \"" + sourceFolderString + "\" does not exist."));
			} else if (!sourceFolder.isDirectory()) {
				messages.add(new AcdlReportMessage(MessageType.ERROR,
						"Provided source directory path \"" + sourceFolderString + "\" is not a directory."));
			}
		} else {
			// source does not exist
			messages.add(new AcdlReportMessage(MessageType.ERROR, "Source directory path is not provided."));
			return;
		}

		// validate the target folder path
		String targetFolderString = System.getProperty("build.output.dir");
		if (targetFolderString != null) {
			targetFolder = new File(targetFolderString);
			// does this target folder exists
			if (!targetFolder.exists()) {

				messages.add(new AcdlReportMessage(MessageType.WARNING,
						"Provided output directory path \"" + targetFolderString + "\" does not exist, so creating a new one."));

				// tries creating the folder path
				boolean foldersCreated = targetFolder.mkdirs();

				if (!foldersCreated) {
					messages.add(new AcdlReportMessage(MessageType.ERROR,
							"Could not create a folder for output directory path \"" + targetFolderString + "\""));
					return;
				} else {
					messages.add(new AcdlReportMessage(MessageType.MESSAGE,
							"Successfully created folder for output directory path \"" + targetFolderString + "\""));
				}
			} else {
				// exists and is not a directory
				if (!targetFolder.isDirectory()) {
					messages.add(new AcdlReportMessage(MessageType.ERROR,
							"Provided output directory path \"" + targetFolderString + "\" is not a directory."));
					return;
				}
			}

			// Change the target folder to a sub folder named after the Agile
			// Apps runtime
			if (!AGILE_APPS_RUNTIME.equals(targetFolder.getName())) {
				targetFolder = new File(targetFolder, AGILE_APPS_RUNTIME);

				if (!targetFolder.exists()) {
					messages.add(new AcdlReportMessage(MessageType.MESSAGE,
							"Creating a new folder \"" + AGILE_APPS_RUNTIME + "\" under the provided output directory path \"" + targetFolderString + "\""));

					boolean foldersCreated = targetFolder.mkdirs();

					if (!foldersCreated) {
						messages.add(new AcdlReportMessage(MessageType.ERROR,
								"Could not create a new folder \"" + AGILE_APPS_RUNTIME + "\" under the provided output directory path \"" + targetFolderString + "\""));
						return;
					} else {
						messages.add(new AcdlReportMessage(MessageType.MESSAGE,
								"Successfully created a new folder \"" + AGILE_APPS_RUNTIME + "\" under the provided output directory path \"" + targetFolderString + "\""));
					}
				} else {
					// exists and is not a directory
					if (!targetFolder.isDirectory()) {
						messages.add(new AcdlReportMessage(MessageType.ERROR,
								"File named \"" + AGILE_APPS_RUNTIME + "\" already exists under the provided output directory path \"" + targetFolderString + "\", so can not create a new \"" + AGILE_APPS_RUNTIME + "\" folder."));
						return;
					}
				}
			}

		} else {
			// target does not exist
			messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.ERROR, "Output directory path is not provided."));
			return;
		}

	}

	/**
	 * Prints all collected messages, clears them and tells whether any of
	 * them was an error.
	 * 
	 * @return true if an error message was collected
	 */
	private static boolean hasErrorOccurred() {
		
		boolean isError = false;

		// All collected messages are printed before the result is returned, including warnings and
		// plain messages that come after an error.
		for (AcdlReportMessage message : messages) {
			System.out.println(message.toString());
			// One error message is enough to mark the run failed. In main this gives exit code 1
			// even when other packages were written.
			if (isError || message.getMessageType().equals(AcdlReportMessage.MessageType.ERROR)) {
				isError = true;
			}
		}
		// Clearing the list makes the second check in main report only messages from generation.
		messages.clear();
		return isError;
	}

}
