/*
 * These tests check the updator that writes property values from an ACDL back into a package's
 * descriptor. It is run once through its main in a child JVM, which rewrites a generated zip in
 * place, and once through its stream method for a checkpointed artifact. That second run must
 * leave no files in the working directory.
 */
package com.zallador.agileapps.deployer.acdl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.agileapps.deployer.PackageFixtures;
import com.zallador.agileapps.deployer.PackageFixtures.Result;
import com.zallador.deployer.common.persistence.CheckpointedArtifact;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgileAppsPackageUpdatorTest {

	@TempDir
	File dir;

	private static String entry(File zip, String name) throws IOException {
		try (ZipFile zipFile = new ZipFile(zip)) {
			return new String(zipFile.getInputStream(zipFile.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void mainRewritesTheGeneratedTestPackageInPlaceWithTheSubstitutedAssetProperties() throws Exception {
		PackageFixtures.zip(new File(dir, "in"), "test", PackageFixtures.orders("1"));
		// main gets no options here, so the generated output is placed at the path
		// C:/AA_ABE_TEST/output inside dir, the folder the child JVM runs in, and test.zip is
		// expected to be rewritten there.
		File output = new File(dir, "C:/AA_ABE_TEST/output");
		assertEquals(0, PackageFixtures.generate(new File(dir, "in"), output).exit);
		File acdl = new File(output, "AgileApps/test.acdl");
		// This adds a package asset named 77 with override 0 to the ACDL, matching the type 23
		// item in the fixture, whose override is 1.
		Files.writeString(acdl.toPath(), Files.readString(acdl.toPath()).replace("</composite>", "<asset name=\"77\" type=\"AgileApps_PACKAGE\">"
				+ "<property name=\"override\" secured=\"false\"><value>0</value></property></asset></composite>"));

		Result result = PackageFixtures.run(dir, AgileAppsPackageUpdator.class);

		// A successful run prints nothing at all.
		assertEquals("", result.output);
		File zip = new File(output, "AgileApps/test.zip");
		String descriptor = entry(zip, "test.xml");
		// The package-level override stays 1, while the item for package 77 changes from 1 to 0.
		assertTrue(descriptor.contains("<name>Orders</name>") && descriptor.contains("<override>1</override><roleUpgradeOption>"), descriptor);
		assertTrue(descriptor.contains("<dependent_id>2</dependent_id><override>0</override>"), descriptor);
		// Entries other than the descriptor are copied unchanged.
		assertEquals("payload of test", entry(zip, "data/readme.txt"));
	}

	@Test
	void checkpointedPackageCopyCarriesTheOverrideOfItsAcdl() throws Exception {
		File in = new File(dir, "in");
		PackageFixtures.zip(in, "orders", PackageFixtures.orders("1"));
		PackageFixtures.zip(in, "ordersKept", PackageFixtures.orders("0"));
		assertEquals(0, PackageFixtures.generate(in, new File(dir, "out")).exit);
		// The zip comes from orders (override 1) but the ACDL comes from ordersKept (override
		// false), so an override of 0 in the result can only have come from the ACDL.
		CheckpointedArtifact artifact = new CheckpointedArtifact("cp", false, new FileInputStream(new File(in, "orders.zip")), new Properties());
		artifact.setACDL(new FileInputStream(new File(dir, "out/AgileApps/ordersKept.acdl")));
		File workingDirectory = new File(System.getProperty("user.dir"));
		// Snapshots the working directory so the test can check that the method leaves no
		// temporary files in it.
		Set<String> before = new HashSet<String>(Arrays.asList(workingDirectory.list()));

		File written = new File(dir, "written.zip");
		Files.copy(AgileAppsPackageUpdator.updatePackageInpustStreamWithSubstitutedValues(artifact), written.toPath());

		assertEquals(before, new HashSet<String>(Arrays.asList(workingDirectory.list())));
		String descriptor = entry(written, "orders.xml");
		assertTrue(descriptor.contains("<override>0</override>"), descriptor);
		assertEquals("payload of orders", entry(written, "data/readme.txt"));
		assertEquals("<notes />", entry(written, "data/notes.xml"));
	}
}
