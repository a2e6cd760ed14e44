package com.zallador.agileapps.deployer;

import com.zallador.agileapps.deployer.asset.AgileAppsAsset;
import com.zallador.agileapps.deployer.asset.AgileAppsAssetType;
import com.zallador.agileapps.deployer.exception.AgileAppsDeployerRuntimeException;
import com.zallador.deployer.common.persistence.DeliveredArtifact;
import com.zallador.deployer.common.persistence.PersistenceManager;
import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.wm.data.IData;

import java.util.List;

/**
 * This interface defines the methods needed for deploying artifacts
 * into an AgileApps tenant.
 *
 */
public interface AgileAppsDeploymentManager {

    /**
     * Sets the currently active persistence manager.
     *
     * @param persistenceManager
     */
    public void setPersistenceManager(PersistenceManager persistenceManager);

    /**
     * Creates a checkpoint for deployment.
     *
     * @param checkpointId
     * @param checkpointData
     * @return a list of ACDL report
     * @throws AgileAppsDeployerRuntimeException
     */
    public List<AcdlReportMessage> createCheckpoint(String checkpointId, IData[] checkpointData) throws AgileAppsDeployerRuntimeException;

    /**
     * Deletes a checkpoint
     *
     * @param checkpointId
     * @throws AgileAppsDeployerRuntimeException
     */
    public void deleteCheckpoint(String checkpointId) throws AgileAppsDeployerRuntimeException;

    /**
     * Activates a checkpoint.
     *
     * @param checkpointId id of the checkpoint
     * @return a list of ACDL report
     * @throws AgileAppsDeployerRuntimeException
     */
    public List<AcdlReportMessage> activateCheckpoint(String checkpointId) throws AgileAppsDeployerRuntimeException;

    /**
     * Delivers the given artifacts for deployment.
     *
     * @param deploymentId
     * @param artifacts
     * @throws AgileAppsDeployerRuntimeException
     */
    public void deliverArtifact(String deploymentId, List<DeliveredArtifact> artifacts) throws AgileAppsDeployerRuntimeException;

    /**
     * Deletes the delivered artifacts of the given deployment.
     *
     * @param deploymentId
     * @throws AgileAppsDeployerRuntimeException
     */
    public void deleteDeliveredArtifact(String deploymentId) throws AgileAppsDeployerRuntimeException;

    /**
     * Activates the delivered artifacts.
     *
     * @throws AgileAppsDeployerRuntimeException
     */
    public List<AcdlReportMessage> activateDeployment(String deploymentId, boolean simulate) throws AgileAppsDeployerRuntimeException;

    /**
     * @throws AgileAppsDeployerRuntimeException
     * @return a string to indicate the deployment service status
     */
    public String ping() throws AgileAppsDeployerRuntimeException;

    /**
     * Verifies the existence of the given assets.
     *
     * @param assets list of assets to verify
     * @return the assets that actually exist on the runtime
     * @throws AgileAppsDeployerRuntimeException
     */
    public List<AgileAppsAsset> verifyAssets(List<AgileAppsAsset> assets) throws AgileAppsDeployerRuntimeException;

    /**
     * Deletes assets from the tenant
     *
     * @param assets the assets to delete.
     * @return a list of ACDL report
     * @throws AgileAppsDeployerRuntimeException
     */
    public List<AcdlReportMessage> deleteAssets(List<AgileAppsAsset> assets) throws AgileAppsDeployerRuntimeException;

    /**
     * Retrieves the list of installed assets
     *
     * @return the list of assets
     * @throws AgileAppsDeployerRuntimeException
     */
    public List<AgileAppsAsset> listAssets(List<AgileAppsAssetType> assetTypes) throws AgileAppsDeployerRuntimeException;

    /**
     * This method returns the list of asset references found on the given
     * tenant for the given assets
     *
     * @param assets the assets whose references are requested
     * @return the asset references
     * @throws AgileAppsDeployerRuntimeException
     */
    public List<AgileAppsAsset> getAssetReferences(List<AgileAppsAsset> assets) throws AgileAppsDeployerRuntimeException;
}
