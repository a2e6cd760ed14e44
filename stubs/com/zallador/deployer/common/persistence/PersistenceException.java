/*
 * Stand-in for the deployment host's persistence exception.
 */
package com.zallador.deployer.common.persistence;

public class PersistenceException extends Exception {

	private static final long serialVersionUID = 1L;

	public PersistenceException(String message, Throwable cause) {
		super(message, cause);
	}
}
