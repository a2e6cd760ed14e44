/*
 * Stand-in for the deployment host's checkpointed artifact: a package binary kept under a
 * checkpoint id, with its ACDL where one was kept.
 */
package com.zallador.deployer.common.persistence;

import java.io.InputStream;
import java.util.Properties;

public class CheckpointedArtifact {

	private final String checkpointId;
	private final boolean missingArtifact;
	private final InputStream artifactBinary;
	private final Properties extendedProperties;
	private InputStream acdl;

	public CheckpointedArtifact(String checkpointId, boolean missingArtifact, InputStream artifactBinary, Properties extendedProperties) {
		this.checkpointId = checkpointId;
		this.missingArtifact = missingArtifact;
		this.artifactBinary = artifactBinary;
		this.extendedProperties = extendedProperties;
	}

	public boolean isMissingArtifact() {
		return missingArtifact;
	}

	public InputStream getArtifactBinary() {
		return artifactBinary;
	}

	public Properties getExtendedProperties() {
		return extendedProperties;
	}

	public InputStream getACDL() {
		return acdl;
	}

	public void setACDL(InputStream acdl) {
		this.acdl = acdl;
	}
}
