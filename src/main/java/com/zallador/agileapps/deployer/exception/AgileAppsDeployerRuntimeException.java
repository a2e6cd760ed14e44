/*
 * Checked exception the deployer uses to report failures, carrying a message, a wrapped cause, or
 * both.
 */
package com.zallador.agileapps.deployer.exception;

public class AgileAppsDeployerRuntimeException extends Exception {

	private static final long serialVersionUID = 3805698150992348051L;

	public AgileAppsDeployerRuntimeException(Exception e) {
		super(e);
	}
	
	public AgileAppsDeployerRuntimeException(String msg) {
		super(msg);
	}
	
	public AgileAppsDeployerRuntimeException(String msg, Exception e) {
		super(msg, e);
	}
	
}
