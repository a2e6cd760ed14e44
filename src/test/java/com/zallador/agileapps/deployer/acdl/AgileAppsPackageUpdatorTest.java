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
	void mainRewritesTheGeneratedTestPackageInPlace() throws Exception {
		PackageFixtures.zip(new File(dir, "in"), "test", PackageFixtures.orders("1"));
		File output = new File(dir, "C:/AA_ABE_TEST/output");
		assertEquals(0, PackageFixtures.generate(new File(dir, "in"), output).exit);

		Result result = PackageFixtures.run(dir, AgileAppsPackageUpdator.class);

		assertEquals("", result.output);
		File zip = new File(output, "AgileApps/test.zip");
		assertTrue(entry(zip, "test.xml").contains("<name>Orders</name>"));
		assertEquals("payload of test", entry(zip, "data/readme.txt"));
	}

	@Test
	void checkpointedPackageCopyCarriesTheOverrideOfItsAcdl() throws Exception {
		File in = new File(dir, "in");
		PackageFixtures.zip(in, "orders", PackageFixtures.orders("1"));
		PackageFixtures.zip(in, "ordersKept", PackageFixtures.orders("0"));
		assertEquals(0, PackageFixtures.generate(in, new File(dir, "out")).exit);
		CheckpointedArtifact artifact = new CheckpointedArtifact("cp", false, new FileInputStream(new File(in, "orders.zip")), new Properties());
		artifact.setACDL(new FileInputStream(new File(dir, "out/AgileApps/ordersKept.acdl")));
		File workingDirectory = new File(System.getProperty("user.dir"));
		Set<String> before = new HashSet<String>(Arrays.asList(workingDirectory.list()));

		AgileAppsPackageUpdator.updatePackageInpustStreamWithSubstitutedValues(artifact);

		File[] written = workingDirectory.listFiles((folder, name) -> name.startsWith("temp") && !before.contains(name));
		assertEquals(1, written.length);
		try {
			String descriptor = entry(written[0], "orders.xml");
			assertTrue(descriptor.contains("<override>0</override>"), descriptor);
			assertEquals("payload of orders", entry(written[0], "data/readme.txt"));
		} finally {
			written[0].delete();
		}
	}
}
