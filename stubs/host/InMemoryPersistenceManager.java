/*
 * Stand-in for the deployment host's persistence: keeps each artifact's bytes in memory. The
 * streams are read before a persist call returns and fresh ones are handed out on retrieve.
 */
package host;

import com.zallador.deployer.common.persistence.CheckpointedArtifact;
import com.zallador.deployer.common.persistence.DeliveredArtifact;
import com.zallador.deployer.common.persistence.PersistenceException;
import com.zallador.deployer.common.persistence.PersistenceManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class InMemoryPersistenceManager implements PersistenceManager {

	/** One kept artifact: ACDL and binary bytes (either may be null), properties, missing flag. */
	private static final class Kept {
		final byte[] acdl;
		final byte[] binary;
		final Properties properties;
		final boolean missing;

		Kept(InputStream acdl, InputStream binary, Properties properties, boolean missing) throws PersistenceException {
			this.acdl = read(acdl);
			this.binary = read(binary);
			this.properties = properties;
			this.missing = missing;
		}
	}

	private final Map<String, List<Kept>> checkpointed = new HashMap<String, List<Kept>>();
	private final Map<String, List<Kept>> delivered = new HashMap<String, List<Kept>>();

	private static byte[] read(InputStream in) throws PersistenceException {
		try {
			return in == null ? null : in.readAllBytes();
		} catch (IOException e) {
			throw new PersistenceException("Could not read the artifact: " + e.getMessage(), e);
		}
	}

	private static InputStream stream(byte[] bytes) {
		return bytes == null ? null : new ByteArrayInputStream(bytes);
	}

	private static void delete(Map<String, List<Kept>> store, String id) {
		if ("ALL".equals(id)) {
			store.clear();
		} else {
			store.remove(id);
		}
	}

	@Override
	public synchronized void persistCheckpointedArtifacts(String checkpointId, List<CheckpointedArtifact> artifacts) throws PersistenceException {
		for (CheckpointedArtifact artifact : artifacts) {
			checkpointed.computeIfAbsent(checkpointId, id -> new ArrayList<Kept>())
					.add(new Kept(artifact.getACDL(), artifact.getArtifactBinary(), artifact.getExtendedProperties(), artifact.isMissingArtifact()));
		}
	}

	@Override
	public synchronized List<CheckpointedArtifact> retrieveCheckpointedArtifacts(String checkpointId) {
		List<CheckpointedArtifact> artifacts = new ArrayList<CheckpointedArtifact>();
		for (Kept kept : checkpointed.getOrDefault(checkpointId, new ArrayList<Kept>())) {
			CheckpointedArtifact artifact = new CheckpointedArtifact(checkpointId, kept.missing, stream(kept.binary), kept.properties);
			artifact.setACDL(stream(kept.acdl));
			artifacts.add(artifact);
		}
		return artifacts;
	}

	@Override
	public synchronized void deleteCheckpointedArtifacts(String checkpointId) {
		delete(checkpointed, checkpointId);
	}

	@Override
	public synchronized void persistDeliveredArtifacts(String deploymentId, List<DeliveredArtifact> artifacts) throws PersistenceException {
		for (DeliveredArtifact artifact : artifacts) {
			delivered.computeIfAbsent(deploymentId, id -> new ArrayList<Kept>())
					.add(new Kept(artifact.getACDL(), artifact.getArtifactBinary(), artifact.getProperties(), false));
		}
	}

	@Override
	public synchronized List<DeliveredArtifact> retrieveDeliveredArtifacts(String deploymentId) {
		List<DeliveredArtifact> artifacts = new ArrayList<DeliveredArtifact>();
		for (Kept kept : delivered.getOrDefault(deploymentId, new ArrayList<Kept>())) {
			artifacts.add(new DeliveredArtifact(stream(kept.acdl), stream(kept.binary), kept.properties));
		}
		return artifacts;
	}

	@Override
	public synchronized void deleteDeliveredArtifacts(String deploymentId) {
		delete(delivered, deploymentId);
	}
}
