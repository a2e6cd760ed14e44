/*
 * Moves AgileApps packages between a deployer and an AgileApps server over its REST package
 * operations, using the Integration Server pub.mime services to build multipart uploads.
 * Checkpoints are fetched from the server and handed to the inherited persistence manager, and
 * activating one uploads them back with the rollback flag set. Delivered artifacts are stored
 * first and uploaded later by activateDeployment, which reads override and role-upgrade settings
 * from each artifact's ACDL. Listing, verifying, deleting and dependency lookup each send one
 * request per call or per asset type, and every method that talks to the server opens its own
 * connection from the shared connection properties.
 */
package com.zallador.agileapps.deployer;

import com.zallador.agileapps.deployer.asset.AgileAppsAsset;
import com.zallador.agileapps.deployer.asset.AgileAppsAssetType;
import com.zallador.agileapps.deployer.exception.AgileAppsDeployerRuntimeException;
import com.zallador.agileapps.deployer.utils.AgileAppsConnection;
import com.zallador.agileapps.deployer.utils.AgileAppsDeployerUtils;
import com.zallador.deployer.common.persistence.CheckpointedArtifact;
import com.zallador.deployer.common.persistence.DeliveredArtifact;
import com.zallador.util.IDataMap;
import com.webmethods.deployer.common.acdl.AcdlAssetProperty;
import com.webmethods.deployer.common.acdl.AcdlCompositeAsset;
import com.webmethods.deployer.common.acdl.AcdlManager;
import com.webmethods.deployer.common.acdl.AcdlReportMessage;
import com.webmethods.deployer.common.acdl.AcdlReportMessage.MessageType;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.fileupload.MultipartStream;

/**
 * Holds no state of its own beyond the inherited _connProperties and _persistenceMgr, so each
 * public method is independent and opens and closes its own AgileAppsConnection inside
 * try-with-resources.
 */
public class AgileAppsDeploymentManagerImpl extends AgileAppsAbstractDeployementManager implements AgileAppsDeploymentManager {
    
    /*
    * The constructor.
    */
    public AgileAppsDeploymentManagerImpl(Map<String, String> connProperties) {
        // The map is kept by the base class as _connProperties; its "serverURL" entry is only read
        // here to build error messages.
        super(connProperties);
    }
    
    /**
     * Query parameter name used both as the upload URL parameter and as the ACDL property name
     * that activateDeployment looks for.
     */
    public static final String ROLE_UPGRADE_OPTION = "roleUpgradeOption";
    /**
     * Query parameter sent on uploadMultiple; activateCheckpoint sends true and activateDeployment
     * sends false.
     */
    public static final String IS_ROLLBACK = "isRollback";
    /**
     * Query parameter carrying the numeric item type on the getItems request in listAssets.
     */
    public static final String ITEM_TYPE = "itemType";
    
    /*Provides implementation for createCheckpoint(). Sends each artifact to 
     * the service '/networking/rest/package/operation/createCheckpoint/checkpointId' of agileapps server to fetch the checkpoint of the package.
     * 
     */    
    @Override
    public List<AcdlReportMessage> createCheckpoint(String checkpointId, IData[] artifacts) throws AgileAppsDeployerRuntimeException {
	// One SUCCESS message per octet-stream part received, across all artifacts.
	List<AcdlReportMessage> messages = new ArrayList<AcdlReportMessage>();
	// Declared outside the loops so the catch blocks can name the artifact being processed when
	// the failure happened; it stays null if no part was read yet.
	String compositeName = null;
        try (AgileAppsConnection connection = new AgileAppsConnection(_connProperties)) {
	    connection.open();
	    
	    // Each artifact is checkpointed with its own request and persisted with its own
	    // persistCheckpointedArtifacts call, so a failure on a later artifact leaves earlier ones
	    // already persisted.
	    for (IData oneArtifact : artifacts) {
		List<InputStream> checkpointPackageStreamList = null;
		// The artifact is wrapped as platform/package/<artifact> and posted to
		// createCheckpoint/<checkpointId>; the raw response stream is read here instead of being
		// parsed as IData.
		try (InputStream checkpointedPackageStream = connection.executeServiceAndReturnStream("/networking/rest/package/operation/createCheckpoint/" + checkpointId, "post", false, IDataFactory.create(new Object[][] { { "platform", IDataFactory.create(new Object[][] { { "package", oneArtifact } }) } }), null) ) {

		    // Only the octet-stream parts of the multipart response are kept.
		    checkpointPackageStreamList = getOctetStreamPartFromInputStream(checkpointedPackageStream, connection.getInputMultipartBoundary()); 
		    // Fresh list per artifact, so each persist call carries only the parts returned for
		    // this artifact.
		    List<CheckpointedArtifact> artifactsToBeCheckpointed = new ArrayList<CheckpointedArtifact>();
		    for (InputStream checkpointInputStream : checkpointPackageStreamList) {
			IDataMap oneArtifactMap = new IDataMap(oneArtifact);
			// Every part of the same artifact gets the same "name" value; it is stored as the
			// compositeName property that activateCheckpoint later uses as the attachment file
			// name.
			compositeName = oneArtifactMap.getAsString("name");
			Properties extendedProperties = new Properties();
			// An empty or missing name is left out of the properties rather than stored as an
			// empty string.
			if(compositeName != null && !compositeName.isEmpty()) extendedProperties.setProperty("compositeName", compositeName);
			artifactsToBeCheckpointed.add(new CheckpointedArtifact(checkpointId, false, checkpointInputStream, extendedProperties));
			messages.add(AgileAppsDeployerUtils.constructReportMsg(MessageType.SUCCESS, "Checkpoint created successfully.", compositeName, null, AgileAppsAssetType.PACKAGE, null)); 
		    }
		    
		    // Checked only after the server call, so a missing persistence manager still costs one
		    // request before failing.
		    if (_persistenceMgr == null) throw new AgileAppsDeployerRuntimeException("Persistence Manager is not set.");
		    _persistenceMgr.persistCheckpointedArtifacts(checkpointId, artifactsToBeCheckpointed);
		} finally {
		    // The part streams are closed only after persisting, so the persistence manager has to
		    // read each stream during the persist call.
		    if(checkpointPackageStreamList != null) 
			for(InputStream inputStream : checkpointPackageStreamList){
			    inputStream.close();
		    }
		}
	    }
	} catch (AgileAppsDeployerRuntimeException e) {
	    messages.add(AgileAppsDeployerUtils.constructReportMsg(MessageType.ERROR, "Error creating checkpoint.", compositeName, null, AgileAppsAssetType.PACKAGE, null));
	    // The error message goes into the local list but the method ends by throwing, so callers
	    // see only the exception.
	    throw e;
	} catch (Exception e) {
	    messages.add(AgileAppsDeployerUtils.constructReportMsg(MessageType.ERROR, "Error creating checkpoint.", compositeName, null, AgileAppsAssetType.PACKAGE, null));
	    // Any other failure, including I/O while reading parts, is wrapped with the server URL for
	    // context.
	    throw new AgileAppsDeployerRuntimeException("An exception occurred while creating the checkpoint AgileApps server with URL " + _connProperties.get("serverURL"), e);
	}
	return messages;
    }

    /* Provides implementation for activateCheckpoint(). 
     * Uploads the checkpointed artifacts as a multipart rollback.
     */
    @Override
    public List<AcdlReportMessage> activateCheckpoint(String checkpointId) throws AgileAppsDeployerRuntimeException {
	List<AcdlReportMessage> messages = new ArrayList<AcdlReportMessage>();
	try (AgileAppsConnection connection = new AgileAppsConnection(_connProperties)) {
	    connection.open();
	    
	    if (_persistenceMgr == null) throw new AgileAppsDeployerRuntimeException("Persistence Manager is not set.");
	    // All artifacts stored under this checkpoint ID are read back and sent together in one
	    // multipart upload.
	    List<CheckpointedArtifact> retrieveCheckpointedArtifacts = _persistenceMgr.retrieveCheckpointedArtifacts(checkpointId);
	    
	    // createMimeData returns an empty MIME container; each addBodyPart call below returns the
	    // updated container, which replaces mimeData so the parts accumulate.
	    IData mimeData = new IDataMap(Service.doInvoke("pub.mime", "createMimeData", IDataFactory.create())).getAsIData("mimeData");
	    String contentType = "application/octet-stream; charset=UTF-8";
	    // Rollback always uses fixed options, unlike activateDeployment which can take them from
	    // the ACDL.
	    String override = "1";
	    String roleUpgradeOption = "override";
            
	    for (CheckpointedArtifact oneCheckpointedArtifact : retrieveCheckpointedArtifacts) {
		try (InputStream binaryStream = oneCheckpointedArtifact.getArtifactBinary()) {
		    IDataMap mimeDataIDataMap = new IDataMap();
		    mimeDataIDataMap.put("mimeData", mimeData);
		    mimeDataIDataMap.put("content", binaryStream);
		    mimeDataIDataMap.put("contenttype", contentType);
		    mimeDataIDataMap.put("encoding", "binary");
		    mimeDataIDataMap.put("multipart", "yes");
		    mimeDataIDataMap.put("isEnvStream", "no");
		    // The file name of each part comes from the compositeName property written by
		    // createCheckpoint; if that property was not stored, the header reads "filename=null".
		    IData mimeHeader = IDataFactory.create(new String[][] { { "Content-Disposition", "attachment; filename=" + oneCheckpointedArtifact.getExtendedProperties().getProperty("compositeName") } });
		    mimeDataIDataMap.put("mimeHeader", mimeHeader);
		    mimeData = new IDataMap(Service.doInvoke("pub.mime", "addBodyPart", mimeDataIDataMap.getIData())).getAsIData("mimeData");
		}
	    }
	    
	    // getEnvelopeStream with createMultipart set turns the accumulated parts into one
	    // multipart body, returned under "envStream".
	    IDataMap artifactsInputStreamMap = new IDataMap(Service.doInvoke("pub.mime", "getEnvelopeStream", IDataFactory.create(new Object[][] { { "mimeData", mimeData }, { "createMultipart", "yes" } })));
	    // Example result:
	    // /networking/rest/package/operation/uploadMultiple?roleUpgradeOption=override&overrideOption=1&isRollback=true.
	    String servicePath = "/networking/rest/package/operation/uploadMultiple" + "?" + ROLE_UPGRADE_OPTION + "=" + roleUpgradeOption + "&" + "overrideOption" + "=" + override + "&" + IS_ROLLBACK + "=true";
	    // The response stream is not read; success is taken to mean the call returned without
	    // throwing.
	    connection.executeServiceAndReturnStream(servicePath, "post", true, null, (InputStream) artifactsInputStreamMap.get("envStream"));
	    
	    // One SUCCESS message per checkpointed artifact, named by its stored compositeName.
	    for (CheckpointedArtifact oneCheckpointedArtifact : retrieveCheckpointedArtifacts) messages.add(AgileAppsDeployerUtils.constructReportMsg(MessageType.SUCCESS, "Checkpoint with ID " + checkpointId + " activated successfully.", oneCheckpointedArtifact.getExtendedProperties().getProperty("compositeName"), null, AgileAppsAssetType.PACKAGE, null));
	} catch (AgileAppsDeployerRuntimeException e) {
	    messages.add(AgileAppsDeployerUtils.constructReportMsg(MessageType.ERROR, "Error activating Checkpoint with ID " + checkpointId, null, null, AgileAppsAssetType.PACKAGE, null));
	    throw e;
	} catch (Exception e) {
	    messages.add(AgileAppsDeployerUtils.constructReportMsg(MessageType.ERROR, "Error activating Checkpoint with ID " + checkpointId, null, null, AgileAppsAssetType.PACKAGE, null));
	    throw new AgileAppsDeployerRuntimeException("An exception occurred while activating the checkpoint in AgileApps server with URL " + _connProperties.get("serverURL"), e);
	}
	return messages;
    }
    
    /*Provides implementation for deliverArtifact(). 
     * Persists each delivered artifact for the given deployment ID.
     */
    @Override
    public void deliverArtifact(String deploymentId, List<DeliveredArtifact> artifactList) throws AgileAppsDeployerRuntimeException {
	// A blank ID such as "  " is rejected as well as null, since the ID is the persistence key.
	if(deploymentId == null || deploymentId.trim().isEmpty()) throw new AgileAppsDeployerRuntimeException("The deployment ID for delivered artifact is null or empty");
	if(artifactList == null || artifactList.isEmpty()) throw new AgileAppsDeployerRuntimeException("The list containing the assets to be delivered is empty.");
	try{    
	    for(DeliveredArtifact artifact : artifactList){
		// Both streams are opened from the incoming artifact and closed when this iteration ends,
		// so they stay open only while persistDeliveredArtifacts runs.
		try (InputStream acdlInputStream = artifact.getACDL(); InputStream binaryInputStream = artifact.getArtifactBinary();){
		    List<DeliveredArtifact> delArtifactsList = new ArrayList<DeliveredArtifact>();
		    // The new artifact is built with an empty Properties, so any extended properties of
		    // the incoming artifact are not carried into storage.
		    Properties properties = new Properties();
		    DeliveredArtifact delArtifact = new DeliveredArtifact(acdlInputStream, binaryInputStream, properties);
		    // Each artifact is persisted in its own call with a one-element list rather than as
		    // one batch.
		    delArtifactsList.add(delArtifact);
		    
		    if (_persistenceMgr == null) throw new AgileAppsDeployerRuntimeException("Persistence Manager is not set.");
		    _persistenceMgr.persistDeliveredArtifacts(deploymentId, delArtifactsList);
		}
	    }
	} catch (Exception e) {
	    // Every failure, including the persistence-manager check above, is wrapped with the
	    // original message appended.
	    throw new AgileAppsDeployerRuntimeException("An exception occurred while delivering assets. Reason: " + e.getLocalizedMessage(), e);
	}
    }

    /*Provides implementation for activateDeployment(). 
     * Uploads the delivered artifacts as a multipart upload, using the override and role upgrade options from the ACDL.
     * With simulate set, nothing is uploaded.
     */    
    @Override
    public List<AcdlReportMessage> activateDeployment(String deploymentId, boolean simulate) throws AgileAppsDeployerRuntimeException {
        List<AcdlReportMessage> messages = new ArrayList<AcdlReportMessage>();
        try (AgileAppsConnection connection = new AgileAppsConnection(_connProperties)) {
            connection.open();

            if (_persistenceMgr == null) throw new AgileAppsDeployerRuntimeException("Persistence Manager is not set.");

            // Same MIME accumulation as in activateCheckpoint: each addBodyPart result replaces
            // mimeData.
            IData mimeData = new IDataMap(Service.doInvoke("pub.mime", "createMimeData", IDataFactory.create())).getAsIData("mimeData");

            String contentType = "application/octet-stream; charset=UTF-8";
            List<DeliveredArtifact> retrieveDeliveredArtifacts = _persistenceMgr.retrieveDeliveredArtifacts(deploymentId);
            // Defaults used when no ACDL sets them; the values are shared across all artifacts, so
            // an artifact whose ACDL sets them overrides what earlier artifacts set, and the last
            // such artifact decides the options for the whole upload.
            String override = "1";
            String roleUpgradeOption = "override";
            for (DeliveredArtifact oneDeliveredArtifact : retrieveDeliveredArtifacts) {
                // The ACDL stream is parsed only to read the composite's properties; a null
                // property list keeps the current options.
                AcdlCompositeAsset assetComposite = new AcdlManager().loadFromInputStream(oneDeliveredArtifact.getACDL());
                if (assetComposite.getProperties() != null) {
                    List<AcdlAssetProperty> compositeProperties = assetComposite.getProperties();
                    for (AcdlAssetProperty oneProperty : compositeProperties) {
                        if (oneProperty.getName().equals("override")) {
                            // Only the first value counts: "true" gives overrideOption=1 and any
                            // other value gives 0.
                            override = oneProperty.getValues().get(0).equals("true") ? "1" : "0";
                        } else if (oneProperty.getName().equals(ROLE_UPGRADE_OPTION)) {
                            // Taken as given, with no check on its value, and placed unencoded in
                            // the query string.
                            roleUpgradeOption = (String) oneProperty.getValues().get(0);
                        }
                    }
                } 
                
                // Parts here get no Content-Disposition header, unlike the checkpoint upload.
                try(InputStream binaryStream = oneDeliveredArtifact.getArtifactBinary()){
                    IDataMap mimeDataIDataMap = new IDataMap();
                    mimeDataIDataMap.put("mimeData", mimeData);
                    mimeDataIDataMap.put("content", binaryStream);
                    mimeDataIDataMap.put("contenttype", contentType);
                    mimeDataIDataMap.put("encoding", "binary");
                    mimeDataIDataMap.put("multipart", "yes");
                    mimeDataIDataMap.put("isEnvStream", "no");
                    mimeData = new IDataMap(Service.doInvoke("pub.mime", "addBodyPart", mimeDataIDataMap.getIData())).getAsIData("mimeData");
                }
            }
            // A simulation reads every artifact as above but sends nothing to the server.
            if (!simulate) {
                IDataMap artifactsInputStreamMap = new IDataMap(Service.doInvoke("pub.mime", "getEnvelopeStream", IDataFactory.create(new Object[][] { { "mimeData", mimeData }, { "createMultipart", "yes" } })));
                // Example with an ACDL override value of "false" and no role option:
                // ...uploadMultiple?roleUpgradeOption=override&overrideOption=0&isRollback=false.
                String servicePath = "/networking/rest/package/operation/uploadMultiple" + "?" + ROLE_UPGRADE_OPTION + "=" + roleUpgradeOption + "&" + "overrideOption" + "=" + override + "&" + IS_ROLLBACK + "=false";
                connection.executeServiceAndReturnStream(servicePath, "post", true, null, (InputStream) artifactsInputStreamMap.get("envStream"));
            }
            
            // One identical SUCCESS message per delivered artifact, worded "simulated" or
            // "activated" according to the flag; no artifact name is attached.
            for (DeliveredArtifact oneDeliveredArtifact : retrieveDeliveredArtifacts) messages.add(AgileAppsDeployerUtils.constructReportMsg(MessageType.SUCCESS, "Deployment with ID " + deploymentId + (simulate ? " simulated" : " activated") + " successfully.", null, null, AgileAppsAssetType.PACKAGE, null));
        } catch (AgileAppsDeployerRuntimeException e) {
            messages.add(AgileAppsDeployerUtils.constructReportMsg(MessageType.ERROR, "Error activating Deplyment with ID " + deploymentId, null, null, AgileAppsAssetType.PACKAGE, null));
            throw e;
        } catch (Exception e) {
            messages.add(AgileAppsDeployerUtils.constructReportMsg(MessageType.ERROR, "Error activating Deplyment with ID " + deploymentId, null, null, AgileAppsAssetType.PACKAGE, null));
            throw new AgileAppsDeployerRuntimeException("An exception occurred while activating the deployment in AgileApps server with URL " + _connProperties.get("serverURL"), e);
        }
        return messages;
    }

    /*Provides implementation for ping(). Returns the AgileApps platform version.
     */
    @Override
    public String ping() throws AgileAppsDeployerRuntimeException{
        // Replaced by the server's version on success; on any failure the method throws instead of
        // returning it.
        String platformVersion = "";
	try (AgileAppsConnection connection = new AgileAppsConnection(_connProperties)){
	    connection.open();
	    // Opening the connection and reading the version are what make the server reachability
	    // test here.
	    platformVersion = connection.getPlatformVersion();
	} catch(Exception e){
	    throw new AgileAppsDeployerRuntimeException("An exception occurred while pinging AgileApps server with URL " + _connProperties.get("serverURL"), e);
	}
	return platformVersion;
    }

    
    /* Provides implementation for verifyAssets() method.
     * Returns the given assets that the tenant lists for their types, each marked as existing.
     */
    @Override
    public List<AgileAppsAsset> verifyAssets(List<AgileAppsAsset> assetList) throws AgileAppsDeployerRuntimeException {
	List<AgileAppsAsset> existingAssets = new ArrayList<AgileAppsAsset>();
	// Returns an empty list without contacting the server when there is nothing to check.
	if(assetList == null || assetList.isEmpty()) return existingAssets;
	// LinkedHashSet removes duplicate types while keeping their first-seen order, so each type is
	// listed once. For example, assets of types A, B and A give one listAssets call covering A
	// then B.
	Set<AgileAppsAssetType> types = new LinkedHashSet<AgileAppsAssetType>();
	for(AgileAppsAsset oneAsset : assetList) types.add(oneAsset.getType());
	// Every type must be supported by listAssets, otherwise that call throws and no asset is
	// verified.
	List<AgileAppsAsset> installedAssets = listAssets(new ArrayList<AgileAppsAssetType>(types));
	for(AgileAppsAsset oneAsset : assetList){
	    // Matching uses AgileAppsAsset's equals against the server's list; matched inputs are
	    // marked in place and returned, and unmatched ones are left unchanged and left out.
	    if(installedAssets.contains(oneAsset)){
		oneAsset.setExists(true);
		existingAssets.add(oneAsset);
	    }
	}
	return existingAssets;
    }
    
    /* Provides implementation for deleteAssets(). 
    * Sends the asset types and ids to the service /networking/rest/package/operation/deleteItems.
    * 
    * @param - assetList
    */
   @Override
   public List<AcdlReportMessage> deleteAssets(List<AgileAppsAsset> assetList) throws AgileAppsDeployerRuntimeException {
       List<AcdlReportMessage> message = new ArrayList<AcdlReportMessage>();
       List<IData> deleteAssetsList = new ArrayList<IData>();
       
       // A null list sends a request with an empty item array rather than skipping the server
       // call.
       if(assetList!=null){
           for(AgileAppsAsset oneAsset : assetList){
               IDataMap oneAssetMap = new IDataMap();
               // The type is sent as an integer here, while getAssetReferences sends it as a
               // string.
               oneAssetMap.put("type", oneAsset.getType().getTypeAsInt());
               oneAssetMap.put("id", oneAsset.getId());
               deleteAssetsList.add(oneAssetMap.getIData());
           }
       }
       
       IDataMap packageIDataMap = new IDataMap();
       packageIDataMap.put("packageItems", IDataFactory.create(new Object[][] { { "packageItem", deleteAssetsList.toArray() } }));
       
       try (AgileAppsConnection connection = new AgileAppsConnection(_connProperties)) {
           connection.open();
           // The response is not inspected; the success message below only means the call did not
           // throw.
           connection.executeService("/networking/rest/package/operation/deleteItems", "post", IDataFactory.create(new Object[][] { { "platform", IDataFactory.create(new Object[][] { { "package", packageIDataMap.getIData() } }) } }));
       }
       
       message.add(AgileAppsDeployerUtils.constructReportMsg(MessageType.SUCCESS, "Selected Assets deleted successfully." , "dummy", "dummy", AgileAppsAssetType.PACKAGE, null));
       return message;
   }
    
    /* Provides implementation for listAssets() method.
     * Returns the agileapps assets of the specified agileapps asset types sent as the input.
     * @param : assetTypeList
     */
    @Override
    public List<AgileAppsAsset> listAssets(List<AgileAppsAssetType> assetTypeList) throws AgileAppsDeployerRuntimeException {
	// A null list is treated the same as an empty one.
	if(assetTypeList == null || assetTypeList.isEmpty()) assetTypeList = new ArrayList<AgileAppsAssetType>();
	List<AgileAppsAsset> assetList = new ArrayList<AgileAppsAsset>();

	// With no types requested, no server call is made: one placeholder asset per entry of the
	// asset folder map is returned, each marked as having children.
	if(assetTypeList.isEmpty()) {
	    Map<AgileAppsAssetType, String> map = AgileAppsAssetType.getAssetFolderMap();
	    Set<AgileAppsAssetType> types = map.keySet();
	    
	    for(AgileAppsAssetType type : types){
		assetList.add(createDummyAsset(type, map.get(type)));
	    }
	} else {
	    try(AgileAppsConnection connection = new AgileAppsConnection(_connProperties)){
		connection.open();	    
		// Only types listed by getDeletableAssets can be queried; the first unsupported type
		// throws and discards assets already collected.
		List<AgileAppsAssetType> validTypes = AgileAppsAssetType.getDeletableAssets();
		
		for(AgileAppsAssetType type : assetTypeList){
		    if(validTypes.contains(type)){
			IDataMap itemsIdataMap = new IDataMap(connection.executeService("/networking/rest/package/operation/getItems" + "?" + ITEM_TYPE + "=" + type.getTypeAsInt(), "get", IDataFactory.create()));
			// The items sit under platform/package/packageItems in the parsed response.
			IDataMap packageMap = new IDataMap((IData)itemsIdataMap.getNested(new Object[]{"platform", "package", "packageItems"}));
			
			// Several items come back as an IData array under "packageItem"; when that lookup
			// yields nothing, the single-object form is tried below.
			IData[] assets = packageMap.getAsIDataArray("packageItem");
			if(assets != null && assets.length > 0){
			    for(IData oneAsset : assets){
				IDataMap oneAssetMap = new IDataMap(oneAsset);
				AgileAppsAsset agileAppsAsset = new AgileAppsAsset(oneAssetMap.getAsString("id"), type);
				// Slashes in names become underscores, e.g. "Sales/Orders" becomes "Sales_Orders";
				// the path is the type's name string.
				agileAppsAsset.setName(oneAssetMap.getAsString("name").replace("/", "_"));
				agileAppsAsset.setPath(type.getType());
				assetList.add(agileAppsAsset);
			    }
			} else {
			    // A single item is returned as an IData rather than an array.
			    IData asset = packageMap.getAsIData("packageItem");
			    if(asset != null){
				IDataMap oneAssetMap = new IDataMap(asset); 
				AgileAppsAsset agileAppsAsset = new AgileAppsAsset(oneAssetMap.getAsString("id"), type);
				agileAppsAsset.setName(oneAssetMap.getAsString("name").replace("/", "_"));
				agileAppsAsset.setPath(type.getType());
				assetList.add(agileAppsAsset);
			    }
			}
		    } else throw new AgileAppsDeployerRuntimeException("The operation is not supported for the asset type " +type);
		}
	    } 
	}
	return assetList;
    }

    /* Provides implementation for getAssetReferences() method.
     * Returns the list of dependent assets of the specified agileapps asset sent as the input. Returns null if no dependent asset is found.
     * @param : assetList
     */
    @Override
    public List<AgileAppsAsset> getAssetReferences(List<AgileAppsAsset> assetList) throws AgileAppsDeployerRuntimeException {
	List<IData> assetsIDataList = new ArrayList<IData>();
	if(assetList!=null){
	    for(AgileAppsAsset oneAsset : assetList){
		IDataMap oneAssetMap = new IDataMap();
		// Unlike deleteAssets, the type is sent as a string, e.g. type 5 is sent as "5".
		oneAssetMap.put("type", String.valueOf(oneAsset.getType().getTypeAsInt()));
		oneAssetMap.put("id", oneAsset.getId());
		assetsIDataList.add(oneAssetMap.getIData());
	    }
	}
	
	List<AgileAppsAsset> agileAppsDependentAssetList = new ArrayList<AgileAppsAsset>();
	
	IDataMap packageIDataMap = new IDataMap();
	// A null or empty input list still sends a request with an empty item array.
	packageIDataMap.put("packageItems", IDataFactory.create(new Object[][] { { "packageItem", assetsIDataList.toArray() } }));
	
	try(AgileAppsConnection connection = new AgileAppsConnection(_connProperties)){
	    connection.open();
	    // One POST covers all input assets; the response lists their dependencies under
	    // platform/package/packageItems.
	    IDataMap dependentItemsIdataMap = new IDataMap(connection.executeService("/networking/rest/package/operation/getItemDependencies", "post", IDataFactory.create(new Object[][] { { "platform", IDataFactory.create(new Object[][] { { "package", packageIDataMap.getIData() } }) } })));
	    IDataMap dependentItemsPackageMap =  new IDataMap((IData)dependentItemsIdataMap.getNested(new Object[]{"platform", "package", "packageItems"}));
	    IData[] dependentAssetsList = dependentItemsPackageMap.getAsIDataArray("packageItem");
	    if(dependentAssetsList != null && dependentAssetsList.length > 0){
		for(IData oneAsset: dependentAssetsList){
		    IDataMap oneAssetMap = new IDataMap(oneAsset);
		    // Each dependency's type comes from its integer "type" field, mapped back to an
		    // AgileAppsAssetType; the path is that type's name string.
		    AgileAppsAsset agileAppsAsset = new AgileAppsAsset(oneAssetMap.getAsString("id"), AgileAppsAssetType.getAgileAppsAssetTypeFromAssetTypeAsItem(oneAssetMap.getAsInteger("type")));
		    // Names are kept as returned, without the slash replacement done in listAssets.
		    agileAppsAsset.setName(oneAssetMap.getAsString("name"));
		    agileAppsAsset.setPath(AgileAppsAssetType.getAgileAppsAssetTypeFromAssetTypeAsItem(oneAssetMap.getAsInteger("type")).getType());
		    agileAppsDependentAssetList.add(agileAppsAsset);
		}
	    } else {
		// A single dependency arrives as one IData instead of an array, so it is read separately.
		IData dependentAsset = dependentItemsPackageMap.getAsIData("packageItem");
		if(dependentAsset != null){
		    IDataMap oneAssetMap = new IDataMap(dependentAsset);
		    AgileAppsAsset agileAppsAsset = new AgileAppsAsset(oneAssetMap.getAsString("id"), AgileAppsAssetType.getAgileAppsAssetTypeFromAssetTypeAsItem(oneAssetMap.getAsInteger("type")));
		    agileAppsAsset.setName(oneAssetMap.getAsString("name"));
		    agileAppsAsset.setPath(AgileAppsAssetType.getAgileAppsAssetTypeFromAssetTypeAsItem(oneAssetMap.getAsInteger("type")).getType());
		    agileAppsDependentAssetList.add(agileAppsAsset);
		}
	    }
	}
	// Callers must expect null, not an empty list, when the server reports no dependencies.
	return agileAppsDependentAssetList.isEmpty() ? null : agileAppsDependentAssetList;
    }
    
    /* Private utility method that converts the response of multipart response into octet stream and 
     * return a list of InputStreams.
     * @param : bodyStream , boundaryString
     */
    private List<InputStream> getOctetStreamPartFromInputStream(InputStream bodyStream, String boundaryString) throws FileNotFoundException, AgileAppsDeployerRuntimeException, IOException {
	List<InputStream> returnStreamList = new ArrayList<InputStream>();
	// Parts are written to files under the WmAgileAppsDeployer package's resources folder, which
	// is created below if missing.
	File resourcesFolder = new File(new File(PackageManager.getPackageDir(), "WmAgileAppsDeployer"), "resources");
	// System.nanoTime() in the name gives each call its own files, so concurrent checkpoint
	// requests do not write to the same file.
	File tempFile = new File(resourcesFolder, "temp" + System.nanoTime());
	File tempFile1 =new File(resourcesFolder, "1temp" + System.nanoTime());
		
	if (!resourcesFolder.exists()) resourcesFolder.mkdirs();
	// The boundary comes from the connection's response content type and is needed to split the
	// body into parts.
	MultipartStream multipartStream = new MultipartStream(bodyStream, boundaryString.getBytes());
	try (OutputStream outStream = new FileOutputStream(tempFile);
             OutputStream outStream1 = new FileOutputStream(tempFile1)){
	    int partCount = 0;
	    // skipPreamble reports whether a first part exists and readBoundary whether another
	    // follows, so the loop visits each part once and ends after the closing boundary.
	    for (boolean nextPart = multipartStream.skipPreamble(); nextPart; nextPart = multipartStream.readBoundary()) {
		String header = multipartStream.readHeaders();
		if (header != null) {
		    // Only parts whose headers mention application/octet-stream are kept; others are
		    // skipped without being read.
		    if (header.contains("application/octet-stream")) {
			partCount++;
			// The first octet-stream part is written to tempFile, the second to tempFile1 and each
			// later one to a file of its own, so the returned list holds one stream per octet-stream part.
			if (partCount == 1) {
			    multipartStream.readBodyData(outStream);
			    // Closed before reopening for reading so all written bytes are in the file when
			    // the FileInputStream starts.
			    outStream.close();
			    returnStreamList.add(new FileInputStream(tempFile));
			} else if (partCount == 2) {
			    multipartStream.readBodyData(outStream1);
			    outStream1.close();
			    returnStreamList.add(new FileInputStream(tempFile1));
			} else {
			    // The part number prefix keeps these names apart from the first two files, e.g.
			    // the third part goes to a file starting with "3temp".
			    File partFile = new File(resourcesFolder, partCount + "temp" + System.nanoTime());
			    try (OutputStream partStream = new FileOutputStream(partFile)) {
				multipartStream.readBodyData(partStream);
			    }
			    returnStreamList.add(new FileInputStream(partFile));
			    partFile.delete();
			}
		    }
		}
		// Skips any body data left in the current part, such as a non-octet part's body, so
		// readBoundary starts at the next delimiter.
		multipartStream.discardBodyData();
	    }
	} catch (Exception e) {
	    // Any failure while reading parts or writing files ends here, and the returned streams are
	    // not built.
	    throw new AgileAppsDeployerRuntimeException("An exception occurred while Fetching multipart data from the output of AgileApps");
	} finally {
	    // The two temp files are deleted on every path, including when one of them was never used
	    // because fewer parts arrived.
	    if (tempFile != null && tempFile.exists()) tempFile.delete();
	    if (tempFile1 != null && tempFile1.exists()) tempFile1.delete();
	}
	return returnStreamList;
    }
    
    /**
     * Builds the top-level placeholder that listAssets returns for each folder when no types are
     * requested; the folder name is used as both ID and name, and hasChildren marks it as a folder
     * to expand.
     */
    private AgileAppsAsset createDummyAsset(AgileAppsAssetType type, String name){
	AgileAppsAsset asset = new AgileAppsAsset(name, type); 
	asset.setHasChildren(true);
	asset.setName(name);
	return asset;
    }
}
