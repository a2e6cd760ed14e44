/*
 * Partial deployment manager that holds connection properties and a persistence manager, and
 * implements deletion of stored checkpoints and delivered artifacts plus checkpoint lookup. Each
 * persistence-backed method first checks that setPersistenceManager has been called, so that call
 * must come before them. Before deleting a specific id, the stored artifacts are fetched and their
 * open streams closed, and only then does the persistence manager remove the records. A
 * PersistenceException from the store is rewrapped as AgileAppsDeployerRuntimeException with the
 * original kept as cause.
 */
package com.zallador.agileapps.deployer;

import com.zallador.agileapps.deployer.exception.AgileAppsDeployerRuntimeException;
import com.zallador.deployer.common.persistence.CheckpointedArtifact;
import com.zallador.deployer.common.persistence.DeliveredArtifact;
import com.zallador.deployer.common.persistence.PersistenceException;
import com.zallador.deployer.common.persistence.PersistenceManager;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * This class represents a partial implementation of the AgileAppsDeploymentManager
 * interface. It contains the persistence manager and the map of the
 * connection properties.
 *
 */
public abstract class AgileAppsAbstractDeployementManager
        implements AgileAppsDeploymentManager {

    /**
     * Null until setPersistenceManager runs; each method below throws rather than proceed without
     * it.
     */
    protected PersistenceManager _persistenceMgr;
    protected Map<String, String> _connProperties;


    /**
     * Keeps the caller's map reference as given, for use by subclasses.
     */
    public AgileAppsAbstractDeployementManager(Map<String, String> connProperties) {
        _connProperties = connProperties;
    }

    @Override
    public void setPersistenceManager(PersistenceManager persistenceManager) {
        _persistenceMgr = persistenceManager;
    }

    @Override
    public void deleteCheckpoint(String checkpointId) throws AgileAppsDeployerRuntimeException {
        // A null, empty or whitespace-only id, such as "  ", goes to the else branch and throws.
        if ((checkpointId != null) && !checkpointId.trim().isEmpty()) {
            try {
                if (_persistenceMgr == null) {
                    throw new AgileAppsDeployerRuntimeException("Persistence Manager is not set.");
                }
                // The literal "ALL" skips the stream-closing pass and is handed straight to the
                // delete call.
                if (!"ALL".equals(checkpointId)) {
                    List<CheckpointedArtifact> artifacts = _persistenceMgr.retrieveCheckpointedArtifacts(checkpointId);
                    if ((artifacts != null) && (!artifacts.isEmpty())) {
                        for (CheckpointedArtifact artifact : artifacts) {
                            // Artifacts flagged as missing are skipped, so their binary is never
                            // closed.
                            if (artifact.isMissingArtifact()) {
                                continue;
                            }

                            try {
                                artifact.getArtifactBinary().close();
                            } catch (IOException closeException) {
                                // A failed close is only printed; the loop goes on and the
                                // checkpoint is still deleted.
                                closeException.printStackTrace();
                            }
                        }
                    }
                }
                // Reached both for a specific id and for "ALL", after any streams have been
                // closed.
                _persistenceMgr.deleteCheckpointedArtifacts(checkpointId);
            } catch (PersistenceException e) {
                // Appends the store's localized message and keeps its exception as the cause.
                throw new AgileAppsDeployerRuntimeException("Persistence Manager threw an exception:" + e.getLocalizedMessage(), e);
            }
        } else {
            throw new AgileAppsDeployerRuntimeException("The checkpoint ID is null or empty");
        }
    }

    @Override
    public void deleteDeliveredArtifact(String deploymentId) throws AgileAppsDeployerRuntimeException {
        if ((deploymentId != null) && !deploymentId.trim().isEmpty()) {
            try {
                if (_persistenceMgr == null) {
                    throw new AgileAppsDeployerRuntimeException("Persistence Manager is not set.");
                }
                // Same "ALL" rule as deleteCheckpoint, but every artifact here has both an ACDL
                // and a binary closed.
                if (!"ALL".equals(deploymentId)) {
                    List<DeliveredArtifact> artifacts = _persistenceMgr.retrieveDeliveredArtifacts(deploymentId);
                    if ((artifacts != null) && (!artifacts.isEmpty())) {
                        for (DeliveredArtifact artifact : artifacts) {
                            // close failures are ignored
                            try {
                                // Separate try blocks mean a failure closing the ACDL still lets
                                // the binary be closed.
                                artifact.getACDL().close();
                            } catch (IOException acdlCloseException) {
                            }
                            try {
                                artifact.getArtifactBinary().close();
                            } catch (IOException binaryCloseException) {
                            }
                        }
                    }
                }
                // Deletion runs even when some streams failed to close, since those failures are
                // swallowed above.
                _persistenceMgr.deleteDeliveredArtifacts(deploymentId);
            } catch (PersistenceException e) {
                throw new AgileAppsDeployerRuntimeException("Persistence Manager threw an exception:" + e.getLocalizedMessage(), e);
            }
        } else {
            throw new AgileAppsDeployerRuntimeException("The deployment ID for delivered artifact is null or empty");
        }
    }

    /**
     * Gives subclasses the stored artifacts for a checkpoint without the id validation done in
     * deleteCheckpoint; a null result from the store is returned unchanged.
     */
    protected List<CheckpointedArtifact> getCheckpointedArtifacts(String checkpointId) throws AgileAppsDeployerRuntimeException {
        try {
            if (_persistenceMgr == null) {
                throw new AgileAppsDeployerRuntimeException("Persistence Manager is not set.");
            }
            return _persistenceMgr.retrieveCheckpointedArtifacts(checkpointId);
        } catch (PersistenceException e) {
            throw new AgileAppsDeployerRuntimeException("Persistence Manager threw an exception:" + e.getLocalizedMessage(), e);
        }
    }
}
