/*
 * Stand-in for the deployment host's persistence interface, which the host hands to the
 * deployment manager.
 */
package com.zallador.deployer.common.persistence;

import java.util.List;

public interface PersistenceManager {

	void persistCheckpointedArtifacts(String checkpointId, List<CheckpointedArtifact> artifacts) throws PersistenceException;

	List<CheckpointedArtifact> retrieveCheckpointedArtifacts(String checkpointId) throws PersistenceException;

	/**
	 * "ALL" deletes every checkpoint.
	 */
	void deleteCheckpointedArtifacts(String checkpointId) throws PersistenceException;

	void persistDeliveredArtifacts(String deploymentId, List<DeliveredArtifact> artifacts) throws PersistenceException;

	List<DeliveredArtifact> retrieveDeliveredArtifacts(String deploymentId) throws PersistenceException;

	/**
	 * "ALL" deletes every delivery.
	 */
	void deleteDeliveredArtifacts(String deploymentId) throws PersistenceException;
}
