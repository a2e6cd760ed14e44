/*
 * Stand-in for the deployment host's delivered artifact: an ACDL, its package binary and
 * properties.
 */
package com.zallador.deployer.common.persistence;

import java.io.InputStream;
import java.util.Properties;

public class DeliveredArtifact {

	private final InputStream acdl;
	private final InputStream artifactBinary;
	private final Properties properties;

	public DeliveredArtifact(InputStream acdl, InputStream artifactBinary, Properties properties) {
		this.acdl = acdl;
		this.artifactBinary = artifactBinary;
		this.properties = properties;
	}

	public InputStream getACDL() {
		return acdl;
	}

	public InputStream getArtifactBinary() {
		return artifactBinary;
	}

	public Properties getProperties() {
		return properties;
	}
}
