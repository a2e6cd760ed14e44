package com.zallador.agileapps.deployer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Package zips made for the tests, and the programs' mains run in a child JVM.
 */
public final class PackageFixtures {

	/** An object with a DBO process, a Function, a component depending on the object and a dependent package. */
	public static String orders(String override) {
		return "<package><id>42</id><name>Orders</name><current_version>3</current_version><lj_version>10.7</lj_version>"
				+ "<override>" + override + "</override><roleUpgradeOption>merge</roleUpgradeOption>"
				+ "<package_item><type>2</type><item_id>obj1</item_id><id>12</id><object><object_id>obj1</object_id>"
				+ "<display_title>Orders/Main</display_title><dbo_processes><dbo_process><id>7</id>"
				+ "<additional_info>{\"process_model_id\":\"proj:Model:1\"}</additional_info></dbo_process></dbo_processes></object></package_item>"
				+ "<package_item><type>8</type><item_id>fn1</item_id><id>13</id><function_library><name>Utils</name></function_library></package_item>"
				+ "<package_item><type>9</type><item_id>cmp1</item_id><id>14</id><flag_dependent>1</flag_dependent><dependent_id>12</dependent_id>"
				+ "<custom_component><name>Comp</name></custom_component></package_item>"
				+ "<package_item><type>23</type><item_id>77</item_id><flag_dependent>1</flag_dependent><dependent_id>2</dependent_id><override>1</override></package_item>"
				+ "</package>";
	}

	/** No override and no role upgrade option. */
	public static final String BILLING = "<package><id>77</id><name>Billing</name><current_version>2</current_version><lj_version>10.7</lj_version>"
			+ "<package_item><type>9</type><item_id>cmp2</item_id><id>5</id><custom_component><name>Invoice</name></custom_component></package_item>"
			+ "</package>";

	/** Writes a zip whose first entry is the descriptor named after the zip, then two data entries. */
	public static File zip(File folder, String name, String descriptor) throws IOException {
		folder.mkdirs();
		File file = new File(folder, name + ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			out.putNextEntry(new ZipEntry(name + ".xml"));
			out.write(descriptor.getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("data/readme.txt"));
			out.write(("payload of " + name).getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("data/notes.xml"));
			out.write("<notes />".getBytes(StandardCharsets.UTF_8));
		}
		return file;
	}

	public static final class Result {
		public final int exit;
		public final String output;

		Result(int exit, String output) {
			this.exit = exit;
			this.output = output;
		}
	}

	/** Runs a main class in a child JVM in the folder, with the -D options given. */
	public static Result run(File folder, Class<?> mainClass, String... systemProperties) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + "/bin/java");
		for (String property : systemProperties) {
			command.add("-D" + property);
		}
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(mainClass.getName());
		Process process = new ProcessBuilder(command).directory(folder).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new Result(process.waitFor(), output);
	}

	/** Runs the ACDL generator over the source folder into the output folder. */
	public static Result generate(File source, File output) throws Exception {
		return run(source, com.zallador.agileapps.deployer.acdl.ACDLGenerator.class, "source.dir=" + source, "build.output.dir=" + output);
	}
}
