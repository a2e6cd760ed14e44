/*
 * These tests run the ACDL generator as a child JVM over zips built by PackageFixtures. Each
 * checks the exit code, the printed output and the files written under out/AgileApps, and reads
 * the ACDL back through AcdlManager. They cover a package in a subfolder, a zip that is not a
 * package, a package whose process data cannot be parsed, missing or wrong folder options, and a
 * folder with no packages.
 */
package com.zallador.agileapps.deployer.acdl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlAssetProperty;
import com.webmethods.deployer.common.acdl.AcdlCompositeAsset;
import com.webmethods.deployer.common.acdl.AcdlCompositeAssetBuildDatum;
import com.webmethods.deployer.common.acdl.AcdlConstants.SAGApplicationNs;
import com.webmethods.deployer.common.acdl.AcdlManager;
import com.zallador.agileapps.deployer.PackageFixtures;
import com.zallador.agileapps.deployer.PackageFixtures.Result;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ACDLGeneratorTest {

	/**
	 * This is an instance field, so each test gets its own empty folder.
	 */
	@TempDir
	File dir;

	private static Map<String, AcdlAsset> assetsByName(AcdlCompositeAsset composite) {
		// toMap throws on duplicate keys, so two assets with the same name fail the test.
		return composite.getAssets().stream().collect(Collectors.toMap(AcdlAsset::getName, Function.identity()));
	}

	private static Map<String, List<String>> properties(AcdlCompositeAsset composite) {
		return composite.getProperties().stream().collect(Collectors.toMap(AcdlAssetProperty::getName, AcdlAssetProperty::getValues));
	}

	@Test
	void writesAnAcdlBesideEachCopiedPackageAndLeavesOutOtherZips() throws Exception {
		File in = new File(dir, "in");
		PackageFixtures.zip(in, "orders", PackageFixtures.orders("0"));
		// billing sits in a subfolder but still ends up directly in out/AgileApps, next to orders.
		PackageFixtures.zip(new File(in, "more"), "billing", PackageFixtures.BILLING);
		// This zip's descriptor is not a package, so neither it nor an ACDL for it should be
		// written.
		PackageFixtures.zip(in, "notes", "<notes/>");

		Result result = PackageFixtures.generate(in, new File(dir, "out"));

		assertEquals(0, result.exit, result.output);
		File target = new File(dir, "out/AgileApps");
		// The names are sorted because File.list gives no fixed order.
		assertEquals(List.of("billing.acdl", "billing.zip", "orders.acdl", "orders.zip"), List.of(target.list()).stream().sorted().collect(Collectors.toList()));
		// An item's asset name joins its item_id and id, here fn1 and 13.
		assertTrue(result.output.contains("ADD:  [asset fn1_13 (AgileApps_FUNCTION)]"), result.output);

		AcdlCompositeAsset orders = new AcdlManager().loadFromFile(new File(target, "orders.acdl").getPath());
		assertEquals("Orders", orders.getName());
		// The display name joins the package name and its current_version, 3.
		assertEquals("Orders Version:3", orders.getDisplayName());
		assertEquals("10.7", orders.getRuntimeVersion());
		// The fixture's override 0 becomes "false", and roleUpgradeOption merge is kept as it is.
		assertEquals(Map.of("override", List.of("false"), "roleUpgradeOption", List.of("merge")), properties(orders));
		assertEquals(List.of("BuildTimestamp", "BuildVersion"), orders.getBuildData().stream().map(AcdlCompositeAssetBuildDatum::getName).collect(Collectors.toList()));

		Map<String, AcdlAsset> assets = assetsByName(orders);
		// The package asset is named from its id 42 and version 3; the process model id
		// "proj:Model:1" with process id 7 gives "proj_Model. (1)_7", and the type 23 item does
		// not appear as an asset of its own.
		assertEquals(java.util.Set.of("42 Version:3", "obj1_12", "fn1_13", "cmp1_14", "proj_Model. (1)_7"), assets.keySet());
		assertEquals("Utils", assets.get("fn1_13").getDisplayName());
		assertEquals("Orders/Main", assets.get("obj1_12").getDisplayName());
		assertEquals("BPM_PROCESS", assets.get("proj_Model. (1)_7").getImplementation().getType());
		// The package depends on "77 Version:2", which is billing's id and current_version.
		assertEquals(List.of("77 Version:2"), assets.get("42 Version:3").getDependencies().stream().map(d -> d.getName()).collect(Collectors.toList()));
		// obj1 depends on its process in the BPM namespace and on cmp1, the item that names obj1
		// as its dependent.
		assertEquals(List.of("proj_Model. (1):BPM", "cmp1_14:AgileApps"), assets.get("obj1_12").getDependencies().stream()
				.map(d -> d.getName() + ":" + d.getNamespace()).collect(Collectors.toList()));

		// a package that names neither option gets override true and roleUpgradeOption override
		AcdlCompositeAsset billing = new AcdlManager().loadFromFile(new File(target, "billing.acdl").getPath());
		assertEquals(Map.of("override", List.of("true"), "roleUpgradeOption", List.of("override")), properties(billing));
		assertEquals(SAGApplicationNs.AgileApps, billing.getTargetNamespace());
	}

	@Test
	void aPackageThatFailsIsRemovedFromTheOutputAndTheRunExitsOne() throws Exception {
		File in = new File(dir, "in");
		// Replacing the additional_info JSON with text that is not JSON makes this package fail
		// while billing still succeeds.
		PackageFixtures.zip(in, "broken", PackageFixtures.orders("1").replace("{\"process_model_id\":\"proj:Model:1\"}", "not json"));
		PackageFixtures.zip(in, "billing", PackageFixtures.BILLING);

		Result result = PackageFixtures.generate(in, new File(dir, "out"));

		assertEquals(1, result.exit, result.output);
		assertTrue(result.output.contains("ERROR: Skipped processing the package named \"broken.zip\" due to preceeding error."), result.output);
		// No file is left for broken, while billing's pair is still written.
		assertEquals(List.of("billing.acdl", "billing.zip"), List.of(new File(dir, "out/AgileApps").list()).stream().sorted().collect(Collectors.toList()));
	}

	@Test
	void missingOrWrongFoldersPrintAnErrorAndExitOne() throws Exception {
		// Each run leaves out or misnames one option and must print its own error and exit 1.
		Result noSource = PackageFixtures.run(dir, ACDLGenerator.class, "build.output.dir=" + dir);
		assertEquals(1, noSource.exit);
		assertTrue(noSource.output.contains("ERROR: Source directory path is not provided."), noSource.output);

		Result missingSource = PackageFixtures.run(dir, ACDLGenerator.class, "source.dir=" + new File(dir, "nowhere"), "build.output.dir=" + dir);
		assertEquals(1, missingSource.exit);
		// The message quotes the missing path, which ends in /nowhere.
		assertTrue(missingSource.output.contains("/nowhere\" does not exist."), missingSource.output);

		Result noOutput = PackageFixtures.run(dir, ACDLGenerator.class, "source.dir=" + dir);
		assertEquals(1, noOutput.exit);
		assertTrue(noOutput.output.contains("ERROR: Output directory path is not provided."), noOutput.output);
	}

	@Test
	void aFolderWithoutPackagesIsSkippedWithAMessage() throws Exception {
		File in = new File(dir, "in");
		in.mkdirs();
		Files.writeString(new File(in, "readme.txt").toPath(), "no packages here");

		Result result = PackageFixtures.generate(in, new File(dir, "out"));

		// A folder with no packages is not an error; the run exits 0 after printing why it skipped
		// the folder.
		assertEquals(0, result.exit, result.output);
		assertTrue(result.output.contains("as no Agile Apps packages were found in it."), result.output);
	}
}
