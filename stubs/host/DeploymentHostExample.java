/*
 * Stand-in for the deployment host: plays the host's part and no more. It creates the deployment
 * manager with the connection map, hands it the in-memory persistence and calls each of its
 * methods on the generator's .acdl and .zip pairs in FOLDER, printing each result.
 *
 * java -cp "target/classes:target/lib/*" host.DeploymentHostExample http://127.0.0.1:PORT/ USER PASSWORD FOLDER
 */
package host;

import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlCompositeAsset;
import com.webmethods.deployer.common.acdl.AcdlManager;
import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.zallador.agileapps.deployer.AgileAppsDeploymentManagerImpl;
import com.zallador.agileapps.deployer.acdl.AgileAppsAbstractAssetGenerator;
import com.zallador.agileapps.deployer.asset.AgileAppsAsset;
import com.zallador.agileapps.deployer.asset.AgileAppsAssetType;
import com.zallador.deployer.common.persistence.DeliveredArtifact;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class DeploymentHostExample {

	public static void main(String[] args) throws Exception {
		Map<String, String> connection = new HashMap<String, String>();
		connection.put("serverURL", args[0]);
		connection.put("userName", args[1]);
		connection.put("password", args[2]);
		AgileAppsDeploymentManagerImpl manager = new AgileAppsDeploymentManagerImpl(connection);
		manager.setPersistenceManager(new InMemoryPersistenceManager());

		List<DeliveredArtifact> artifacts = new ArrayList<DeliveredArtifact>();
		List<IData> packages = new ArrayList<IData>();
		Set<Integer> typeCodes = new LinkedHashSet<Integer>();
		for (File acdl : new File(args[3]).listFiles((folder, name) -> name.endsWith(".acdl"))) {
			File zip = new File(acdl.getParentFile(), acdl.getName().replace(".acdl", ".zip"));
			artifacts.add(new DeliveredArtifact(new FileInputStream(acdl), new FileInputStream(zip), new Properties()));
			AcdlCompositeAsset composite = new AcdlManager().loadFromFile(acdl.getPath());
			packages.add(IDataFactory.create(new Object[][] { { "name", composite.getName() } }));
			for (AcdlAsset asset : composite.getAssets()) {
				typeCodes.add(AgileAppsAbstractAssetGenerator.mapOfAssetTypes_ACDL2AA.get(asset.getImplementation().getType()));
			}
		}
		List<AgileAppsAssetType> types = new ArrayList<AgileAppsAssetType>();
		for (AgileAppsAssetType type : AgileAppsAssetType.values()) {
			if (typeCodes.contains(type.getTypeAsInt())) {
				types.add(type);
			}
		}

		System.out.println("ping: " + manager.ping());
		manager.deliverArtifact("deployment-1", artifacts);
		System.out.println("deliverArtifact: " + artifacts.size() + " artifact(s) delivered");
		print("activateDeployment", manager.activateDeployment("deployment-1", false));
		List<AgileAppsAsset> assets = manager.listAssets(types);
		printAssets("listAssets " + types, assets);
		System.out.println("listAssets []: " + manager.listAssets(null).size() + " asset folder(s)");
		printAssets("getAssetReferences", manager.getAssetReferences(assets));
		print("createCheckpoint", manager.createCheckpoint("checkpoint-1", packages.toArray(new IData[0])));
		print("deleteAssets", manager.deleteAssets(assets));
		printAssets("listAssets after deleteAssets", manager.listAssets(types));
		print("activateCheckpoint", manager.activateCheckpoint("checkpoint-1"));
		printAssets("listAssets after activateCheckpoint", manager.listAssets(types));
		printAssets("verifyAssets", manager.verifyAssets(assets));
		manager.deleteCheckpoint("checkpoint-1");
		System.out.println("deleteCheckpoint: checkpoint-1 deleted");
		manager.deleteDeliveredArtifact("deployment-1");
		System.out.println("deleteDeliveredArtifact: deployment-1 deleted");
	}

	private static void print(String call, List<AcdlReportMessage> messages) {
		System.out.println(call + ":");
		messages.forEach(message -> System.out.println("  " + message));
	}

	private static void printAssets(String call, List<AgileAppsAsset> assets) throws Exception {
		System.out.println(call + ":" + (assets == null ? " null" : ""));
		for (AgileAppsAsset asset : assets == null ? new ArrayList<AgileAppsAsset>() : assets) {
			System.out.println("  " + asset.getType() + " " + asset.getId() + " " + asset.getName() + (asset.exists() ? " (exists)" : ""));
		}
	}
}
