/*
 * These tests run the deployment manager against a local tenant server that is started fresh for
 * each test, with a new in-memory persistence manager each time. The package pairs they use (an
 * ACDL beside its zip) are built once per class by running the ACDL generator in a child JVM. The
 * tests follow the full cycle: delivered pairs are stored under a deployment id, activation
 * installs them on the tenant, and the asset calls list, link, verify and delete what was
 * installed. Checkpoints store installed zips and reinstall them. A few tests swap in a scripted
 * loopback HTTP server to force an error reply or a multipart reply.
 */
package com.zallador.agileapps.deployer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.webmethods.deployer.common.acdl.AcdlReportMessage.MessageType;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.zallador.agileapps.deployer.asset.AgileAppsAsset;
import com.zallador.agileapps.deployer.asset.AgileAppsAssetType;
import com.zallador.agileapps.deployer.exception.AgileAppsDeployerRuntimeException;
import com.zallador.deployer.common.persistence.CheckpointedArtifact;
import com.zallador.deployer.common.persistence.DeliveredArtifact;

import com.sun.net.httpserver.HttpServer;

import host.InMemoryPersistenceManager;
import tenant.TenantServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgileAppsDeploymentManagerImplTest {

	/**
	 * These are the types installed() passes to listAssets, and every expected list puts items in
	 * the same order: objects, then functions, then components.
	 */
	private static final List<AgileAppsAssetType> ITEM_TYPES = List.of(AgileAppsAssetType.OBJECT, AgileAppsAssetType.FUNCTION, AgileAppsAssetType.COMPONENT);

	@TempDir
	static File dir;

	/**
	 * The generator writes each package's .acdl beside a copy of its .zip here, and artifacts()
	 * reads each pair back by its base name.
	 */
	private static File generated;

	private TenantServer tenant;
	private InMemoryPersistenceManager persistence;
	private AgileAppsDeploymentManagerImpl manager;

	@BeforeAll
	static void generatePackages() throws Exception {
		// ordersKept holds the same Orders package as orders but with override 0, so delivering it
		// after orders is installed reproduces the "already installed" refusal.
		File in = new File(dir, "in");
		PackageFixtures.zip(in, "orders", PackageFixtures.orders("1"));
		PackageFixtures.zip(in, "billing", PackageFixtures.BILLING);
		PackageFixtures.zip(in, "ordersKept", PackageFixtures.orders("0"));
		// The generator exits 1 if any package fails, so a zero exit means all three pairs exist
		// for the tests.
		assertEquals(0, PackageFixtures.generate(in, new File(dir, "out")).exit);
		generated = new File(dir, "out/AgileApps");
		// This is set before any manager is built in @BeforeEach.
		System.setProperty("packages.dir", new File(dir, "packages").getPath());
	}

	@BeforeEach
	void startTenant() throws Exception {
		// The tenant accepts only admin with the password secret, which is why manager("wrong")
		// fails at login; the manager URL is built from getPort() rather than a fixed port.
		tenant = new TenantServer(0, "admin", "secret");
		tenant.start();
		// A new persistence manager for each test keeps deliveries and checkpoints from one test
		// out of the next.
		persistence = new InMemoryPersistenceManager();
		manager = manager("secret");
		manager.setPersistenceManager(persistence);
	}

	@AfterEach
	void stopTenant() {
		tenant.stop();
	}

	private AgileAppsDeploymentManagerImpl manager(String password) {
		// This URL ends in /networking; the ping test shows that a URL without that path reaches
		// the tenant as well.
		return manager("http://127.0.0.1:" + tenant.getPort() + "/networking", password);
	}

	private static AgileAppsDeploymentManagerImpl manager(String serverURL, String password) {
		// The manager reads its connection from these three keys, and the user name is always
		// admin here.
		Map<String, String> connection = new HashMap<String, String>();
		connection.put("serverURL", serverURL);
		connection.put("userName", "admin");
		connection.put("password", password);
		return new AgileAppsDeploymentManagerImpl(connection);
	}

	/** A server on loopback that logs anyone in and out and gives every other call this reply. */
	private static HttpServer scripted(int status, String contentType, String body) throws IOException {
		// Port 0 lets the system pick a free port, which manager(HttpServer, ...) reads back
		// through getAddress(); a backlog of 0 means the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// The request body is drained before the reply is sent, so an upload from the manager
			// finishes even though its content is ignored.
			exchange.getRequestBody().readAllBytes();
			String path = exchange.getRequestURI().getPath();
			// Login and logout are matched by path suffix, so any URL prefix the manager uses
			// still gets a session.
			boolean session = path.endsWith("/login") || path.endsWith("/logout");
			// ISO-8859-1 maps each character of these ASCII replies to one byte, so reply.length
			// is the exact Content-Length.
			byte[] reply = (session ? "{\"platform\":{\"login\":{\"cookieString\":\"c\",\"platformVersion\":\"10.7.0\"}}}" : body).getBytes(StandardCharsets.ISO_8859_1);
			exchange.getResponseHeaders().set("Content-Type", session ? "application/json" : contentType);
			// Session calls always get 200, so only the calls after login see the scripted status.
			exchange.sendResponseHeaders(session ? 200 : status, reply.length);
			// Closing the response body ends the exchange.
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
		return server;
	}

	private static AgileAppsDeploymentManagerImpl manager(HttpServer server, InMemoryPersistenceManager persistence) {
		// This URL has a trailing slash and no /networking path.
		AgileAppsDeploymentManagerImpl scriptedManager = manager("http://127.0.0.1:" + server.getAddress().getPort() + "/", "secret");
		scriptedManager.setPersistenceManager(persistence);
		return scriptedManager;
	}

	private static List<DeliveredArtifact> artifacts(String... names) throws Exception {
		List<DeliveredArtifact> artifacts = new ArrayList<DeliveredArtifact>();
		for (String name : names) {
			// Each name gives one pair, name.acdl and name.zip, with empty extended properties.
			artifacts.add(new DeliveredArtifact(new FileInputStream(new File(generated, name + ".acdl")), new FileInputStream(new File(generated, name + ".zip")), new Properties()));
		}
		return artifacts;
	}

	private void deploy(String deploymentId, String... names) throws Exception {
		manager.deliverArtifact(deploymentId, artifacts(names));
		// Activating with false is the call that installs; the activate test shows that passing
		// true leaves the tenant empty.
		manager.activateDeployment(deploymentId, false);
	}

	private List<String> installed() throws Exception {
		List<String> names = new ArrayList<String>();
		for (AgileAppsAsset asset : manager.listAssets(ITEM_TYPES)) {
			// Each entry has the form "TYPE id name", for example "FUNCTION fn1 Utils".
			names.add(asset.getType() + " " + asset.getId() + " " + asset.getName());
		}
		return names;
	}

	private static String causes(Throwable e) {
		// Joins the message of the exception and of each cause; for a message "a" with cause "b"
		// it gives "a / b / ", so a tenant reason held in a nested cause is still found.
		return e == null ? "" : e.getMessage() + " / " + causes(e.getCause());
	}

	private static IData packageNamed(String name) {
		// createCheckpoint picks packages by this single "name" entry.
		return IDataFactory.create(new Object[][] { { "name", name } });
	}

	@Test
	void pingReturnsTheMajorAndMinorVersionAndAWrongPasswordFailsAtLogin() throws Exception {
		assertEquals("10.7", manager.ping());
		// The same version comes back when the server URL has no /networking path.
		assertEquals("10.7", manager("http://127.0.0.1:" + tenant.getPort(), "secret").ping());

		AgileAppsDeployerRuntimeException e = assertThrows(AgileAppsDeployerRuntimeException.class, () -> manager("wrong").ping());
		// The failure must say both that logging in failed and what the tenant replied.
		assertTrue(causes(e).contains("logging in") && causes(e).contains("Invalid user name or password."), causes(e));
	}

	@Test
	void deliverArtifactPersistsEachPairAndRefusesABlankIdOrAnEmptyList() throws Exception {
		manager.deliverArtifact("d1", artifacts("orders", "billing"));

		List<DeliveredArtifact> kept = persistence.retrieveDeliveredArtifacts("d1");
		// One stored artifact per delivered pair, kept in delivery order, so index 1 is billing.
		assertEquals(2, kept.size());
		assertArrayEquals(Files.readAllBytes(new File(generated, "billing.zip").toPath()), kept.get(1).getArtifactBinary().readAllBytes());
		assertArrayEquals(Files.readAllBytes(new File(generated, "billing.acdl").toPath()), kept.get(1).getACDL().readAllBytes());
		// A blank id (here a single space) is refused, just as an empty artifact list is for d2.
		assertThrows(AgileAppsDeployerRuntimeException.class, () -> manager.deliverArtifact(" ", artifacts("orders")));
		assertThrows(AgileAppsDeployerRuntimeException.class, () -> manager.deliverArtifact("d2", new ArrayList<DeliveredArtifact>()));
	}

	@Test
	void activateDeploymentInstallsTheDeliveredPackagesAndListAssetsShowsTheirItems() throws Exception {
		manager.deliverArtifact("d1", artifacts("orders", "billing"));
		manager.activateDeployment("d1", true);
		// Activating with true installs nothing, yet d1 stays delivered and is activated again
		// below.
		assertEquals(List.of(), installed());

		// One SUCCESS message comes back per delivered package, here orders and billing.
		assertEquals(List.of(MessageType.SUCCESS, MessageType.SUCCESS), manager.activateDeployment("d1", false).stream().map(m -> m.getMessageType()).collect(Collectors.toList()));

		// The Orders items come first, then billing's cmp2, because listing is grouped by the
		// order of ITEM_TYPES.
		assertEquals(List.of("OBJECT obj1 Orders_Main", "FUNCTION fn1 Utils", "COMPONENT cmp1 Comp", "COMPONENT cmp2 Invoice"), installed());
	}

	@Test
	void anAcdlWithOverrideFalseAgainstAnInstalledPackageFailsWithTheTenantsReason() throws Exception {
		deploy("d1", "orders");
		manager.deliverArtifact("d2", artifacts("ordersKept"));

		// Orders is already installed from d1, and ordersKept asks not to override it.
		AgileAppsDeployerRuntimeException e = assertThrows(AgileAppsDeployerRuntimeException.class, () -> manager.activateDeployment("d2", false));

		assertTrue(causes(e).contains("Package Orders is already installed"), causes(e));

		// Every non-session call now gets a 500 with an empty JSON body; d2 is still in the shared
		// persistence, so activation reaches the server and must fail there.
		HttpServer failing = scripted(500, "application/json", "{}");
		try {
			assertThrows(AgileAppsDeployerRuntimeException.class, () -> manager(failing, persistence).activateDeployment("d2", false));
		} finally {
			// stop(0) shuts the server down without waiting, and being in finally frees its port
			// even when the assertion fails.
			failing.stop(0);
		}
	}

	@Test
	void listAssetsWithoutTypesGivesOnePlaceholderPerAssetFolderWithoutCallingTheTenant() throws Exception {
		// With the tenant stopped, any call to it would fail, so a passing listAssets proves that
		// no call was made.
		tenant.stop();

		List<AgileAppsAsset> placeholders = manager.listAssets(null);

		// A null type list gives one placeholder per entry in the asset folder map.
		assertEquals(AgileAppsAssetType.getAssetFolderMap().size(), placeholders.size());
		AgileAppsAsset object = placeholders.stream().filter(a -> a.getType() == AgileAppsAssetType.OBJECT).findFirst().get();
		// A placeholder's id is the folder name, here "Object", and it reports having children.
		assertEquals("Object", object.getId());
		assertTrue(object.hasChildren());
	}

	@Test
	void getAssetReferencesReturnsTheDependenciesOrNullWhenThereAreNone() throws Exception {
		deploy("d1", "orders");

		List<AgileAppsAsset> references = manager.getAssetReferences(List.of(new AgileAppsAsset("obj1", AgileAppsAssetType.OBJECT)));

		// cmp1 names obj1's item id 12 as its dependent_id in the orders fixture, so it is
		// returned as a reference of obj1.
		assertEquals(List.of(new AgileAppsAsset("cmp1", AgileAppsAssetType.COMPONENT)), references);
		// The name is filled in from the tenant; the asset passed in had only an id and a type.
		assertEquals("Comp", references.get(0).getName());
		// A function with no references gives null, not an empty list.
		assertNull(manager.getAssetReferences(List.of(new AgileAppsAsset("fn1", AgileAppsAssetType.FUNCTION))));
	}

	@Test
	void deleteAssetsRemovesTheItemsFromTheTenant() throws Exception {
		deploy("d1", "orders");

		manager.deleteAssets(List.of(new AgileAppsAsset("fn1", AgileAppsAssetType.FUNCTION), new AgileAppsAsset("cmp1", AgileAppsAssetType.COMPONENT)));

		// Only the object is left after fn1 and cmp1 are deleted.
		assertEquals(List.of("OBJECT obj1 Orders_Main"), installed());
	}

	@Test
	void createCheckpointPersistsTheInstalledZipUnderItsNameAndFailsForAPackageNotInstalled() throws Exception {
		deploy("d1", "orders");

		assertEquals(MessageType.SUCCESS, manager.createCheckpoint("c1", new IData[] { packageNamed("Orders") }).get(0).getMessageType());

		List<CheckpointedArtifact> kept = persistence.retrieveCheckpointedArtifacts("c1");
		assertEquals(1, kept.size());
		// The stored artifact keeps the package name in the compositeName extended property.
		assertEquals("Orders", kept.get(0).getExtendedProperties().getProperty("compositeName"));
		// The checkpoint stores the same bytes that were installed.
		assertArrayEquals(Files.readAllBytes(new File(generated, "orders.zip").toPath()), kept.get(0).getArtifactBinary().readAllBytes());
		AgileAppsDeployerRuntimeException e = assertThrows(AgileAppsDeployerRuntimeException.class, () -> manager.createCheckpoint("c2", new IData[] { packageNamed("Billing") }));
		// Billing was never delivered in this test, so the tenant reports it as not installed.
		assertTrue(causes(e).contains("Package Billing is not installed."), causes(e));

		String part = "--B\r\nContent-Type: application/octet-stream\r\n\r\n";
		// The Content-Type puts charset after the boundary; each of the three parts must be stored
		// as its own artifact, in order.
		HttpServer threeParts = scripted(200, "multipart/mixed; boundary=B;charset=UTF-8", part + "one\r\n" + part + "two\r\n" + part + "three\r\n--B--\r\n");
		try {
			manager(threeParts, persistence).createCheckpoint("c3", new IData[] { packageNamed("Orders") });
		} finally {
			threeParts.stop(0);
		}
		List<String> parts = new ArrayList<String>();
		for (CheckpointedArtifact artifact : persistence.retrieveCheckpointedArtifacts("c3")) {
			parts.add(new String(artifact.getArtifactBinary().readAllBytes(), StandardCharsets.UTF_8));
		}
		assertEquals(List.of("one", "two", "three"), parts);
	}

	@Test
	void activateCheckpointReinstallsTheCheckpointedPackages() throws Exception {
		deploy("d1", "orders");
		manager.createCheckpoint("c1", new IData[] { packageNamed("Orders") });
		// fn1 is removed after the checkpoint so that reactivating it has something to restore.
		manager.deleteAssets(List.of(new AgileAppsAsset("fn1", AgileAppsAssetType.FUNCTION)));

		assertEquals(MessageType.SUCCESS, manager.activateCheckpoint("c1").get(0).getMessageType());

		// fn1 is back, so the checkpointed zip was installed again.
		assertEquals(List.of("OBJECT obj1 Orders_Main", "FUNCTION fn1 Utils", "COMPONENT cmp1 Comp"), installed());
	}

	@Test
	void deleteCheckpointAndDeleteDeliveredArtifactDropWhatWasKept() throws Exception {
		// c1 carries a binary, while c2 has a null binary and the flag set to true; deletion
		// removes both kinds.
		persistence.persistCheckpointedArtifacts("c1", List.of(new CheckpointedArtifact("c1", false, new FileInputStream(new File(generated, "orders.zip")), new Properties())));
		persistence.persistCheckpointedArtifacts("c2", List.of(new CheckpointedArtifact("c2", true, null, new Properties())));
		manager.deliverArtifact("d1", artifacts("orders"));
		manager.deliverArtifact("d2", artifacts("billing"));

		manager.deleteCheckpoint("c1");
		manager.deleteDeliveredArtifact("d1");
		assertEquals(List.of(), persistence.retrieveCheckpointedArtifacts("c1"));
		// Deleting by id drops only that id; c2 and d2 stay until "ALL" is used.
		assertEquals(1, persistence.retrieveCheckpointedArtifacts("c2").size());
		assertEquals(List.of(), persistence.retrieveDeliveredArtifacts("d1"));
		assertEquals(1, persistence.retrieveDeliveredArtifacts("d2").size());

		// "ALL" clears every checkpoint and every delivery, whatever their ids.
		manager.deleteCheckpoint("ALL");
		manager.deleteDeliveredArtifact("ALL");
		assertEquals(List.of(), persistence.retrieveCheckpointedArtifacts("c2"));
		assertEquals(List.of(), persistence.retrieveDeliveredArtifacts("d2"));

		assertThrows(AgileAppsDeployerRuntimeException.class, () -> manager.deleteCheckpoint(" "));
		// Both a blank id and a null id are refused.
		assertThrows(AgileAppsDeployerRuntimeException.class, () -> manager.deleteDeliveredArtifact(null));
	}

	@Test
	void callsThatNeedPersistenceFailWithoutAPersistenceManager() throws Exception {
		// This manager never gets setPersistenceManager.
		AgileAppsDeploymentManagerImpl unset = manager("secret");

		for (org.junit.jupiter.api.function.Executable call : List.<org.junit.jupiter.api.function.Executable>of(
				() -> unset.deliverArtifact("d1", artifacts("orders")), () -> unset.activateDeployment("d1", false),
				() -> unset.activateCheckpoint("c1"), () -> unset.deleteCheckpoint("c1"), () -> unset.deleteDeliveredArtifact("d1"))) {
			AgileAppsDeployerRuntimeException e = assertThrows(AgileAppsDeployerRuntimeException.class, call);
			// Each call fails with the same reason in its cause chain.
			assertTrue(causes(e).contains("Persistence Manager is not set."), causes(e));
		}
	}

	@Test
	void verifyAssetsReturnsTheGivenAssetsThatAreInstalledMarkedAsExisting() throws Exception {
		deploy("d1", "orders");
		// Removing cmp1 leaves it in the list passed below without being installed.
		manager.deleteAssets(List.of(new AgileAppsAsset("cmp1", AgileAppsAssetType.COMPONENT)));
		AgileAppsAsset object = new AgileAppsAsset("obj1", AgileAppsAssetType.OBJECT);
		AgileAppsAsset function = new AgileAppsAsset("fn1", AgileAppsAssetType.FUNCTION);

		List<AgileAppsAsset> existing = manager.verifyAssets(List.of(object, function, new AgileAppsAsset("cmp1", AgileAppsAssetType.COMPONENT)));

		// Only the installed assets come back, as the same instances and in the given order.
		assertEquals(List.of(object, function), existing);
		// verifyAssets marks the caller's own objects as existing.
		assertTrue(object.exists() && function.exists());
		// Unlike getAssetReferences, a null input here gives an empty list rather than null.
		assertEquals(List.of(), manager.verifyAssets(null));
	}
}
